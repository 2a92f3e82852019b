/*
 * Adds an xmpp1 server to a running service and opens the servers section in viewStart2. It
 * chooses Edit on that server and accepts the dialog that follows. The activity then started has
 * to point at the pack's store page, not the type's editor.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.threads.ServerEngineTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A pack type whose pack is not installed offers the pack's store page instead of its editor. */
@RunWith(RobolectricTestRunner.class)
public class MissingPackTest {

	@Test
	public void editingAPackTypeWithoutItsPackOffersItsStorePage() {
		// The record only has to exist in the service for the servers list to show it.
		ServerEngineTest.addServer(ServiceHost.start(), "xmpp1", "xmpp");
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "servers")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// ServersFragmentTest.action runs the Edit action on the list's server.
		ServersFragmentTest.action((ServersFragment) host.getSupportFragmentManager().findFragmentByTag("servers"), "Edit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The started activity is read from the application's shadow, and only its data string is
		// compared.
		assertEquals("market://details?id=com.seldetra.serversultimate.packe", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
