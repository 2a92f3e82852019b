/*
 * Runs the webnative1 server through the service against a throwaway document root and checks it
 * from outside over plain HTTP. The page must be served while the server runs, and the port must
 * stop answering after stopServer. A second case starts it on a port already held by a
 * ServerSocket. It then waits for an error log entry mentioning the port in use and for the
 * server's started flag to go false.
 */
package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** webnative1: busybox httpd through the app's shell. */
@RunWith(RobolectricTestRunner.class)
public class WebNativeServerTest {

	/**
	 * Returns the body of /index.html, or null on any failure. A server that is not yet listening
	 * and one that has stopped both read as null, which is what the awaits below poll on.
	 */
	static String get(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
			c.setReadTimeout(2000);
			return new String(c.getInputStream().readAllBytes());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void servesPageUntilStopped() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "webnative1", "wn1");
		s.general_port1 = port;
		s.general_docroot = NativeTestUtil.docroot("index.html", "native page").getPath();
		service.startServer("wn1");
		// Polls until the served body matches the text written into the document root, since the
		// server comes up asynchronously after startServer.
		NativeTestUtil.await(service, () -> "native page".equals(get(port)));
		service.stopServer("wn1");
		NativeTestUtil.await(service, () -> get(port) == null);
	}

	@Test
	public void portInUseStopsServer() throws Exception {
		serviceAll service = ServiceHost.start();
		// Try-with-resources keeps the port bound for the whole wait, so the server meets it in
		// use, and releases it afterwards.
		try (ServerSocket busy = new ServerSocket(0)) {
			DataSaveServers s = addServer(service, "webnative1", "wn2");
			s.general_port1 = busy.getLocalPort();
			s.general_docroot = NativeTestUtil.docroot("index.html", "x").getPath();
			service.startServer("wn2");
			NativeTestUtil.await(service, () -> logged(service, "error", "already in use") && !s.general_is_started);
		}
	}
}
