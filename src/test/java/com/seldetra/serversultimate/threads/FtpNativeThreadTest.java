/*
 * Tests busybox tcpsvd with ftpd through the ftpnative1 server, using Apache Commons Net FTP
 * clients on loopback. list and putGet log in anonymously in passive mode and turn every failure
 * into null. This lets the tests poll both for the server coming up and for it going away. The
 * first test also checks that a file uploaded into the docroot can be downloaded again, and that
 * an absolute path outside the docroot cannot be fetched. The second test only checks that the
 * server still starts and lists with a per-IP limit and a limit message of several words.
 */
package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** ftpnative1: busybox tcpsvd + ftpd. */
@RunWith(RobolectricTestRunner.class)
public class FtpNativeThreadTest {

	static String[] list(int port) {
		FTPClient ftp = new FTPClient();
		// Two seconds for connect and reads keeps each poll attempt short against a server that is
		// stopped or still starting.
		ftp.setDefaultTimeout(2000);
		try {
			ftp.connect("127.0.0.1", port);
			// A refused login also gives null, the same as when no server is listening.
			if (!ftp.login("anonymous", "h5@example.com"))
				return null;
			ftp.enterLocalPassiveMode();
			// listNames itself returns null when the listing fails.
			return ftp.listNames();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// disconnect is attempted even after a failed connect, and its errors are ignored
				// so they cannot replace the result.
				ftp.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/** Logs in as list does, stores text at path unless text is null, and returns what a get of path brings back, or null. */
	static String putGet(int port, String path, String text) {
		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(2000);
		try {
			ftp.connect("127.0.0.1", port);
			// The login result is not checked; a failed login shows up as a failed store or
			// retrieve.
			ftp.login("anonymous", "h5@example.com");
			ftp.enterLocalPassiveMode();
			if (text != null && !ftp.storeFile(path, new ByteArrayInputStream(text.getBytes())))
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The downloaded text is returned only when retrieveFile reports success, so a refused
			// get gives null, not an empty string.
			return ftp.retrieveFile(path, out) ? out.toString() : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				ftp.disconnect();
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void logsInAndListsUntilStopped() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "ftpnative1", "fn1");
		s.general_port1 = port;
		s.general_docroot = NativeTestUtil.docroot("native.txt", "ftp").getPath();
		s.general_allowupload = true;
		service.startServer("fn1");
		NativeTestUtil.await(service, () -> {
			String[] names = list(port);
			return names != null && Arrays.asList(names).contains("native.txt");
		});
		// A put lands in the served folder and is got back; nothing outside it is served.
		assertEquals("put", putGet(port, "up.txt", "put"));
		// Null text makes this a plain get, which must fail for a path outside the docroot.
		assertNull(putGet(port, "/etc/passwd", null));
		service.stopServer("fn1");
		NativeTestUtil.await(service, () -> list(port) == null);
	}

	@Test
	public void servesWithAPerIpLimitMessageOfSeveralWords() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "ftpnative1", "fn2");
		s.general_port1 = port;
		s.general_docroot = NativeTestUtil.docroot("native.txt", "ftp").getPath();
		s.general_connections_perip_max = 2;
		s.general_connections_perip_max_message = "Too many connections";
		service.startServer("fn2");
		NativeTestUtil.await(service, () -> {
			String[] names = list(port);
			return names != null && Arrays.asList(names).contains("native.txt");
		});
		service.stopServer("fn2");
		NativeTestUtil.await(service, () -> list(port) == null);
	}
}
