/*
 * Checks the dhcprelaynative1 server with busybox tools in two network namespaces. The client
 * namespace runs udhcpc and the server namespace runs udhcpd, and the relay is bound to the host
 * end of each link. The first test waits for the relay's start log and obtains a lease through it.
 * After stopping, it waits until no process for the relay's client link is left. The second test
 * checks that a missing program stops the server with an error.
 */
package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.NativeTestUtil.sh;
import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** dhcprelaynative1: relays between two network namespaces of the test's own, a client and a DHCP server. */
@RunWith(RobolectricTestRunner.class)
public class DhcpRelayNativeServerTest {

	/**
	 * Both tests configure the relay this way and differ only in the server id; the interface
	 * values keep the form the settings use.
	 */
	static DataSaveServers relay(serviceAll service, String id) {
		DataSaveServers s = addServer(service, "dhcprelaynative1", id);
		s._dhcprelay_client_bindtointerface = "h5r0##ipv4";
		s._dhcprelay_server_bindtointerface = "h5s0##ipv4";
		s._dhcprelay_server_ip = "10.77.6.2";
		return s;
	}

	@Test
	public void relaysLeaseUntilStopped() throws Exception {
		NativeTestUtil.netns("h5rc", "h5r0", "10.77.5.1", "h5r1", "10.77.5.99");
		NativeTestUtil.netns("h5rs", "h5s0", "10.77.6.1", "h5s1", "10.77.6.2");
		File dir = Files.createTempDirectory("h5relay").toFile();
		Files.write(new File(dir, "udhcpd.conf").toPath(), ("start 10.77.5.50\nend 10.77.5.60\ninterface h5s1\nlease_file " + dir + "/leases\n").getBytes());
		new File(dir, "leases").createNewFile();
		sh("ip netns exec h5rs ip route add 10.77.5.0/24 via 10.77.6.1");
		Process dhcpServer = new ProcessBuilder("ip", "netns", "exec", "h5rs", "busybox", "udhcpd", "-f", dir + "/udhcpd.conf").start();
		try {
			serviceAll service = ServiceHost.start();
			relay(service, "dr1");
			service.startServer("dr1");
			NativeTestUtil.await(service, () -> logged(service, "update", "relay from 10.77.5.1 to 10.77.6.2"));
			// -s /bin/true keeps udhcpc from configuring the interface, -n and -q make it exit
			// after the attempt or the lease, -t 5 -T 1 allow five one-second tries, and 2>&1 puts
			// its messages into the captured text.
			String client = sh("ip netns exec h5rc busybox udhcpc -i h5r1 -n -q -f -t 5 -T 1 -s /bin/true 2>&1");
			assertTrue(client, client.matches("(?s).*lease of 10\\.77\\.5\\.(5\\d|60) obtained from 10\\.77\\.6\\.2.*"));
			service.stopServer("dr1");
			NativeTestUtil.await(service, () -> {
				try {
					// A failing ps counts as not yet stopped, never as a pass.
					return !sh("busybox ps").contains("dhcp-relay=10.77.5.1");
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			// This runs even when an assertion fails, so a later run can create namespaces with
			// the same names again.
			dhcpServer.destroy();
			NativeTestUtil.dropNetns("h5rc", "h5r0");
			NativeTestUtil.dropNetns("h5rs", "h5s0");
		}
	}

	@Test
	public void stopsWhenProgramMissing() throws Exception {
		serviceAll service = ServiceHost.start();
		DataSaveServers s = relay(service, "dr2");
		s.general_busybox_type = "disable1";
		service.startServer("dr2");
		// The await needs both the error_stop log and the started flag cleared, so logging alone
		// is not enough.
		NativeTestUtil.await(service, () -> logged(service, "error_stop", "not found") && !s.general_is_started);
	}
}
