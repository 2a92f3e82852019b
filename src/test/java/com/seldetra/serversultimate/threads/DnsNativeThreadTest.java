/*
 * Starts busybox dnsd through the dnsnative1 server on a free port with one host entry. It polls
 * with DNS queries until the answer ends in that entry's address. It then stops the server and
 * polls until queries go unanswered.
 */
package com.seldetra.serversultimate.threads;

import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** dnsnative1: busybox dnsd answering from the server's host entries. */
@RunWith(RobolectricTestRunner.class)
public class DnsNativeThreadTest {

	@Test
	public void answersFromItsHostsUntilStopped() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "dnsnative1", "dn1");
		s.general_port1 = port;
		DataSaveServersOther host = new DataSaveServersOther();
		host._dnsnative_host = "h5.test";
		host._dnsnative_ip = "10.9.8.7";
		s.general_data_other.add(host);
		service.startServer("dn1");
		byte[] ip = {10, 9, 8, 7};
		NativeTestUtil.await(service, () -> {
			byte[] a = NativeTestUtil.dnsQuery(port, "h5.test");
			// The null check comes first because dnsQuery yields null while nothing answers, the
			// same signal the stop check below waits for; otherwise the last four bytes are
			// compared with 10.9.8.7.
			return a != null && Arrays.equals(Arrays.copyOfRange(a, a.length - 4, a.length), ip);
		});
		service.stopServer("dn1");
		NativeTestUtil.await(service, () -> NativeTestUtil.dnsQuery(port, "h5.test") == null);
	}
}
