/*
 * Tests the raw socket tool. In TCP mode it reads a greeting from a one-shot loopback server,
 * sends a line, sees the echo and then the close notice. In UDP mode it listens on a free port,
 * receives a datagram and shows a sent command. The third test covers the empty-host alert and a
 * refused connection.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class viewSocketRawTest {

	@Test
	public void exchangesTcpLinesWithALocalServer() throws Exception {
		// Backlog 1 on loopback is enough, since the tool makes the only connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The server thread sends "welcome", reads one line and answers "echo " plus that line. It
		// then holds the connection for 2 s before try-with-resources closes it. Any exception
		// just ends the thread.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getOutputStream().write("welcome\n".getBytes());
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write(("echo " + line + "\n").getBytes());
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}).start();
		viewSocketRaw raw = open(viewSocketRaw.class);
		raw.hostField.setText("127.0.0.1");
		raw.portField.setText("" + server.getLocalPort());
		shadowOf(raw).clickMenuItem(14);
		waitFor(() -> raw.outputText, "welcome", 20000);
		raw.commandField.setText("hello");
		click(raw, "Send command");
		String out = waitFor(() -> raw.outputText, "echo hello", 20000);
		// ">hello" is the tool's own record of the sent command, next to the server's echo.
		assertTrue(out, out.contains(">hello"));
		// "Socket closed..." appears only after the server thread's 2 s pause ends and the socket
		// is closed.
		waitFor(() -> raw.outputText, "Socket closed...", 20000);
		server.close();
	}

	@Test
	public void receivesAndSendsUdpDatagrams() throws Exception {
		// Opening and closing a datagram socket on port 0 gives a free UDP port for the tool to
		// use.
		DatagramSocket free = new DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		viewSocketRaw raw = open(viewSocketRaw.class);
		raw.hostField.setText("127.0.0.1");
		raw.portField.setText("" + port);
		// The second send type selects UDP, and the tool reports that it has started sending UDP
		// packets before the datagram is sent.
		raw.sendTypeSpinner.setSelection(1);
		shadowOf(raw).clickMenuItem(14);
		waitFor(() -> raw.outputText, "Start sending UDP packets...", 20000);
		try (DatagramSocket client = new DatagramSocket()) {
			// The length 9 is the byte count of "from test".
			client.send(new DatagramPacket("from test".getBytes(), 9, InetAddress.getLoopbackAddress(), port));
		}
		waitFor(() -> raw.outputText, "from test", 20000);
		raw.commandField.setText("to self");
		click(raw, "Send command");
		waitFor(() -> raw.outputText, ">to self", 20000);
		// disconnect ends the UDP session, since no peer will close it.
		raw.disconnect();
	}

	@Test
	public void reportsAnUnreachablePortAndAnEmptyHost() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewSocketRaw raw = open(viewSocketRaw.class);
		shadowOf(raw).clickMenuItem(14);
		assertEquals("You need to enter a valid socket host.", lastAlert());

		raw.hostField.setText("127.0.0.1");
		raw.portField.setText("" + closed.getLocalPort());
		shadowOf(raw).clickMenuItem(14);
		String out = waitFor(() -> raw.outputText, "Error: ", 20000);
		// The word "refused" is taken from the connection error, which shows no listener was on
		// the port.
		assertTrue(out, out.contains("refused"));
	}
}
