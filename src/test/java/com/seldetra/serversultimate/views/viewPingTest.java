/*
 * Pings loopback twice with menu item 13, then checks the copy (15) and email (16) menu items.
 * Copy must place the exact output on the clipboard, and email must start an activity whose
 * wrapped intent's text ends with it. A saved profile must restore the host. The second test
 * checks that an empty host raises an alert and leaves pinging false.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewPingTest {

	@Test
	public void pingsLoopbackAndKeepsAProfile() throws Exception {
		viewPing ping = open(viewPing.class);
		ping.urlInput.setText("127.0.0.1");
		ping.repeatInput.setText("2");
		shadowOf(ping).clickMenuItem(13);
		// The output is read once "Done..." appears; both replies and a "**Ping 2**" section must
		// be in it.
		String out = waitFor(() -> ping.output, "Done...", 20000);
		assertTrue(out, out.contains("Received: 2"));
		assertTrue(out, out.contains("**Ping 2**"));
		shadowOf(ping).clickMenuItem(15);
		ClipboardManager clipboard = (ClipboardManager) ping.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(out, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(ping).clickMenuItem(16);
		// The started activity carries the email intent in EXTRA_INTENT; its text only has to end
		// with the output, so other text may come first.
		Intent email = shadowOf(ping).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(out));

		saveProfile(ping, ping.profileNameInput);
		ping.urlInput.setText("");
		// The host field is emptied first, so picking the saved profile must be what fills it
		// again.
		pickProfile(ping.profileSpinner);
		assertEquals("127.0.0.1", ping.urlInput.getText().toString());
	}

	@Test
	public void refusesAnEmptyHost() throws Exception {
		viewPing ping = open(viewPing.class);
		shadowOf(ping).clickMenuItem(13);
		assertEquals("You need to enter a valid URL.", lastAlert());
		// The empty host is refused before pinging begins, so the flag stays false.
		assertFalse(ping.pinging);
	}
}
