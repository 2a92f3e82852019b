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
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class viewHTTPHeadersTest {

	@Test
	public void listsTheHeadersOfALocalPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().add("X-Tool-Test", "yes");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		viewHTTPHeaders headers = open(viewHTTPHeaders.class);
		headers.urlEditText.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		shadowOf(headers).clickMenuItem(24);
		String out = waitFor(() -> headers.headersText, "Done...", 20000);
		assertTrue(out, out.toLowerCase().contains("x-tool-test: yes"));
		server.stop(0);
	}

	@Test
	public void reportsAnUnreachablePortAndAnEmptyUrl() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewHTTPHeaders headers = open(viewHTTPHeaders.class);
		headers.urlEditText.setText("");
		shadowOf(headers).clickMenuItem(24);
		assertEquals("You need to enter a valid URL.", lastAlert());

		headers.urlEditText.setText("http://127.0.0.1:" + closed.getLocalPort() + "/");
		shadowOf(headers).clickMenuItem(24);
		waitFor(() -> headers.headersText, "Error: ", 20000);
	}
}
