/*
 * Round-trips a Locale plug-in setting. viewLocale opens from an EDIT_SETTING intent carrying a
 * previously saved bundle, and menu item 1 returns RESULT_OK with a result intent and a blurb.
 * That result, fired at listenerLocale as a FIRE_SETTING intent, must start a service with the
 * same action and server list.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seldetra.serversultimate.receivers.listenerLocale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class viewLocaleTest {

	@Test
	public void editedActionIsReturnedAndFired() {
		// Locale opens the editor with the action it saved before.
		Bundle saved = new Bundle();
		saved.putString("SETT_DOWHAT", "startserver");
		saved.putStringArrayList("SETT_LOCALSERVERS_SERVERS", new ArrayList<>(Arrays.asList("web1")));
		// The saved bundle travels in the Locale EXTRA_BUNDLE extra, the same place the editor
		// reads it from.
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved);
		viewLocale editor = open(viewLocale.class, edit);
		shadowOf(editor).clickMenuItem(1);

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		// The blurb is the action's title and the count of selected servers, here one.
		assertEquals("Start server\nSelected: 1", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

		// putExtras copies every extra of the result, including its bundle, into the fire intent.
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtras(result);
		new listenerLocale().onReceive(RuntimeEnvironment.getApplication(), fire);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Started services are taken in order until one whose "type" extra is "action", skipping
		// any other services started along the way.
		while (started != null && !"action".equals(started.getStringExtra("type")))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("startserver", started.getStringExtra("what"));
		assertEquals(Arrays.asList("web1"), started.getStringArrayListExtra("servers"));
	}
}
