/*
 * Measures a download from a loopback HttpServer that returns a fixed-size body, started with menu
 * item 13, and checks the reported total size. The second test checks the alert for an empty URL.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class viewNetworkSpeedTest {

	@Test
	public void measuresALocalDownload() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Declaring 300000 as the length sends it as Content-Length, and the body written
			// below matches it, so the tool's total must read 300000.
			ex.sendResponseHeaders(200, 300000);
			ex.getResponseBody().write(new byte[300000]);
			ex.close();
		});
		server.start();
		viewNetworkSpeed speed = open(viewNetworkSpeed.class);
		// The "/" context matches every path starting with "/", so "/file" is served by the
		// handler above.
		speed.urlEdit.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/file");
		shadowOf(speed).clickMenuItem(13);
		String out = waitFor(() -> speed.outputText, "Done...", 20000);
		assertTrue(out, out.contains("Total size: 300000 bytes"));
		// Only the label is checked, because the measured speed depends on the machine.
		assertTrue(out, out.contains("Average speed: "));
		server.stop(0);
	}

	@Test
	public void refusesAnEmptyUrl() {
		viewNetworkSpeed speed = open(viewNetworkSpeed.class);
		speed.urlEdit.setText("");
		shadowOf(speed).clickMenuItem(13);
		assertEquals("You need to enter a valid URL.", lastAlert());
	}
}
