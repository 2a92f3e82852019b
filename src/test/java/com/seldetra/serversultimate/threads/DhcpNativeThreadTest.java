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

/** dhcpnativeipv41: busybox udhcpd on an interface to a network namespace of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class DhcpNativeThreadTest {

	@Test
	public void offersLeaseUntilStopped() throws Exception {
		NativeTestUtil.netns("h5dhcp", "h5d0", "10.77.3.1", "h5d1", "10.77.3.250");
		try {
			serviceAll service = ServiceHost.start();
			DataSaveServers s = addServer(service, "dhcpnativeipv41", "dh1");
			s.general_bindtointerface = "h5d0##ipv4";
			s._dhcp_iprange_begin = "10.77.3.10";
			s._dhcp_iprange_end = "10.77.3.20";
			// Per-server config path, named by type and id, which identifies this udhcpd in the
			// busybox ps output.
			String config = service.getFilesDir().getParent() + "/configfiles/dhcpnativeipv41_dh1/udhcpd.conf";
			service.startServer("dh1");
			NativeTestUtil.await(service, () -> {
				try {
					return sh("busybox ps").contains(config);
				} catch (Exception e) {
					return false;
				}
			});
			// -n and -q make udhcpc give up if no lease comes and quit after obtaining one, -t 5
			// -T 1 allows five tries one second apart, and -s /bin/true leaves the interface
			// unchanged.
			String client = sh("ip netns exec h5dhcp busybox udhcpc -i h5d1 -n -q -f -t 5 -T 1 -s /bin/true 2>&1");
			// 1\d accepts .10 to .19 and the other branch accepts .20, which together cover the
			// configured range.
			assertTrue(client + NativeTestUtil.log(service), client.matches("(?s).*lease of 10\\.77\\.3\\.(1\\d|20) obtained from 10\\.77\\.3\\.1.*"));
			service.stopServer("dh1");
			NativeTestUtil.await(service, () -> {
				try {
					return !sh("busybox ps").contains(config);
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			NativeTestUtil.dropNetns("h5dhcp", "h5d0");
		}
	}
}
