/*
 * Opens the host activity on its information section and waits until the device rows list an
 * Ethernet address and a Device line. It then presses Apps and expects the app's own package among
 * the listed package names.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.seldetra.serversultimate.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoFragmentTest {

	/** The main "Information" section (no connection): this device's own rows and its own installed apps. */
	@Test
	public void showsThisDevice() throws Exception {
		ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "information")).setup().get();
		ServerInfoFragment info = (ServerInfoFragment) host.getSupportFragmentManager().findFragmentByTag("information");
		// waitFor idles the main looper every 50 ms for up to 10 s until infoText contains the
		// text; it returns that text, or fails the test with what was shown.
		String text = waitFor(() -> info.infoText, "Ethernet IP", 10000);
		assertTrue(text, text.contains("\nDevice: "));
		click(host, "Apps");
		assertTrue(info.dialogHelper.packageNames.contains(host.getPackageName()));
	}
}
