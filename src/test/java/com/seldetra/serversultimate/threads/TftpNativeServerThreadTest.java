/*
 * Starts the native TFTP server on a free port with a document root that holds boot.txt, polls
 * until a TFTP read returns its content, then stops the server and polls until reads fail. The
 * second test binds the server to an interface name that does not exist and still expects the file
 * to be served. read turns any failure into null, so null stands for "not answering" in the stop
 * checks.
 */
package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** tftpnative1: busybox udpsvd + tftpd. */
@RunWith(RobolectricTestRunner.class)
public class TftpNativeServerThreadTest {

	static String read(int port) {
		TFTPClient tftp = new TFTPClient();
		try {
			// A 500 ms timeout with one retry keeps each failed probe short, since await calls
			// read again and again.
			tftp.setDefaultTimeout(java.time.Duration.ofMillis(500));
			tftp.setMaxTimeouts(1);
			tftp.open();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Binary mode returns the bytes unchanged for the comparison with "tftp data".
			tftp.receiveFile("boot.txt", TFTP.BINARY_MODE, out, "127.0.0.1", port);
			return out.toString();
		} catch (Exception e) {
			return null;
		} finally {
			// Each probe opens its own client, and closing it in finally releases its UDP socket
			// on success and failure alike.
			tftp.close();
		}
	}

	@Test
	public void servesFileUntilStopped() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "tftpnative1", "tn1");
		s.general_port1 = port;
		s.general_docroot = NativeTestUtil.docroot("boot.txt", "tftp data").getPath();
		service.startServer("tn1");
		NativeTestUtil.await(service, () -> "tftp data".equals(read(port)));
		service.stopServer("tn1");
		// After stopServer, a read that times out or errors returns null and ends the wait.
		NativeTestUtil.await(service, () -> read(port) == null);
	}

	@Test
	public void servesWhenItsInterfaceHasNoAddress() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "tftpnative1", "tn2");
		s.general_port1 = port;
		s.general_docroot = NativeTestUtil.docroot("boot.txt", "tftp data").getPath();
		s.general_bindtointerface = "wlan0##ipv4"; // no such interface here, as with Wi-Fi off
		service.startServer("tn2");
		NativeTestUtil.await(service, () -> "tftp data".equals(read(port)));
		service.stopServer("tn2");
		NativeTestUtil.await(service, () -> read(port) == null);
	}
}
