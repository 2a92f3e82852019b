/*
 * Checks the connectability tool against the vendor web service stub. A port list is scanned with
 * menu item 22, and resultText is read once it says Done. A port taken from a just-closed
 * ServerSocket serves as a free one, and a listening ServerSocket as an open one. The tests cover
 * the HTTP setup option, a mix of open and closed ports, a closed port alone and an empty list.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.seldetra.serversultimate.stubs.VendorWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class viewConnectabilityTest {

	@Test
	public void listsThePortsTheWebServiceCanReach() throws Exception {
		VendorWebService.start();
		// Port 0 picks a free port, and closing it leaves a port that nothing listens on.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		viewConnectability check = open(viewConnectability.class);
		check.portsInput.setText("" + port);
		// With the HTTP setup box checked, the scan below reports this free port open, although
		// nothing listened on it before the scan.
		check.setupHttpCheckBox.setChecked(true);
		shadowOf(check).clickMenuItem(22);
		// "Done..." is shown before the scan's end is posted to the main looper; a new scan waits for that end
		String out = waitFor(() -> check.scanning ? "" : check.resultText, "Done...", 20000);
		assertTrue(out, out.contains("Port " + port + " is open"));
		assertFalse(out, out.contains("No connections could be made"));

		// An open port of this machine, then a closed one: the open one still counts.
		ServerSocket listening = new ServerSocket(0);
		check.onBackPressed();
		check.setupHttpCheckBox.setChecked(false);
		// Two ports joined by a semicolon: the listening one, then the free one.
		check.portsInput.setText(listening.getLocalPort() + ";" + port);
		shadowOf(check).clickMenuItem(22);
		out = waitFor(() -> check.resultText, "Done...", 20000);
		assertTrue(out, out.contains("Port " + listening.getLocalPort() + " is open"));
		assertFalse(out, out.contains("Port " + port + " is open"));
		assertFalse(out, out.contains("No connections could be made"));
		listening.close();
	}

	@Test
	public void reportsAClosedPortAndRefusesAnEmptyList() throws Exception {
		VendorWebService.start();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewConnectability check = open(viewConnectability.class);
		shadowOf(check).clickMenuItem(22);
		// An empty port field is refused with an alert before any scan starts.
		assertEquals("You need to enter a valid port.", lastAlert());
		check.portsInput.setText("" + closed.getLocalPort());
		shadowOf(check).clickMenuItem(22);
		String out = waitFor(() -> check.resultText, "Done...", 20000);
		// A lone closed port makes the result report that no connection could be made.
		assertTrue(out, out.contains("No connections could be made"));
	}
}
