package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.NativeTestUtil.sh;
import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

/** pf1: an iptables redirect, reached from a network namespace of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardThreadTest {

	static boolean ruleFor(int port) {
		try {
			// The trailing space keeps a port such as 80 from matching a rule for 8080.
			return sh("iptables -t nat -S PREROUTING").contains("--dport " + port + " ");
		} catch (Exception e) {
			// A failed command counts as no rule, so await simply polls again.
			return false;
		}
	}

	@Test
	public void forwardsPortUntilStopped() throws Exception {
		NativeTestUtil.netns("h5pf", "h5p0", "10.77.4.1", "h5p1", "10.77.4.2");
		int source = NativeTestUtil.freePort();
		try (ServerSocket target = new ServerSocket(NativeTestUtil.freePort())) {
			serviceAll service = ServiceHost.start();
			DataSaveServers s = addServer(service, "pf1", "pf1");
			DataSaveServersRules rule = new DataSaveServersRules();
			rule.general_type = "easy";
			rule._pf_source_port = "" + source;
			rule._pf_dest_port = "" + target.getLocalPort();
			s.general_data_rules.add(rule);
			service.startServer("pf1");
			NativeTestUtil.await(service, () -> ruleFor(source));

			target.setSoTimeout(5000);
			// accept blocks the test thread, so nc runs on its own thread. timeout 3 ends it, and
			// its errors are ignored because accept is the real check.
			new Thread(() -> {
				try {
					sh("timeout 3 ip netns exec h5pf busybox nc 10.77.4.1 " + source + " </dev/null");
				} catch (Exception e) {
				}
			}).start();
			try (Socket reached = target.accept()) {
				// The peer is the namespace address, not loopback, which shows that the redirect
				// kept the client's source address.
				assertEquals("10.77.4.2", reached.getInetAddress().getHostAddress());
			}
			service.stopServer("pf1");
			NativeTestUtil.await(service, () -> !ruleFor(source));
		} finally {
			NativeTestUtil.dropNetns("h5pf", "h5p0");
		}
	}
}
