/*
 * Tests the whois screen against a one-shot loopback server that echoes the query back as a Domain
 * Name line. It checks that the chosen port survives a profile save and pick. It also checks the
 * alerts for an empty host and for a connection that is refused.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class viewWhoisTest {

	@Test
	public void asksALocalWhoisServer() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The thread serves exactly one connection. It reads the first line of the query and
		// writes two CRLF-ended lines, and closing the socket ends the reply.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				String query = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write(("Domain Name: " + query + "\r\nStatus: active\r\n").getBytes());
			} catch (Exception e) {
			}
		}).start();
		viewWhois whois = open(viewWhois.class);
		whois.hostEdit.setText("127.0.0.1");
		whois.portEdit.setText("" + server.getLocalPort());
		whois.requestEdit.setText("example.test");
		shadowOf(whois).clickMenuItem(14);
		String out = waitFor(() -> whois.output, "Done...", 20000);
		assertTrue(out, out.contains("Domain Name: example.test"));
		saveProfile(whois, whois.profileNameEdit);
		whois.portEdit.setText("43");
		pickProfile(whois.profileSpinner);
		assertEquals("" + server.getLocalPort(), whois.portEdit.getText().toString());
		server.close();
	}

	@Test
	public void reportsAnUnreachablePortAndAnEmptyHost() throws Exception {
		// Binding port 0 and then closing the socket yields a port that is very likely unused, so
		// connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewWhois whois = open(viewWhois.class);
		whois.hostEdit.setText("");
		shadowOf(whois).clickMenuItem(14);
		assertEquals("You need to enter a valid whois host.", lastAlert());

		whois.hostEdit.setText("127.0.0.1");
		whois.portEdit.setText("" + closed.getLocalPort());
		whois.requestEdit.setText("example.test");
		shadowOf(whois).clickMenuItem(14);
		String out = waitFor(() -> whois.output, "Error: ", 20000);
		assertTrue(out, out.contains("refused"));
	}
}
