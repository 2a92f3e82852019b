/*
 * Starts the host's dnsmasq through the dnsmasq1 server with DNS and TFTP enabled, no resolv file
 * and root not used. It polls until a query for a plain name gets a well-formed name-error reply.
 * It then checks the logged TFTP refusal, stops the server and polls until queries go unanswered.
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

/** dnsmasq1: the host's dnsmasq with the config the app writes. */
@RunWith(RobolectricTestRunner.class)
public class DnsmasqThreadTest {

	@Test
	public void answersUntilStoppedAndRefusesTftpWithoutRoot() throws Exception {
		serviceAll service = ServiceHost.start();
		int port = NativeTestUtil.freePort();
		DataSaveServers s = addServer(service, "dnsmasq1", "dm1");
		s.general_port1 = port;
		s._dnsmasq_dns_enable = true;
		s._dnsmasq_resolv_noresolv = true;
		s._dnsmasq_tftp_enable = true;
		s.general_useroot = false;
		service.startServer("dm1");
		// a plain name is answered here (NXDOMAIN, domain-needed), never sent upstream
		NativeTestUtil.await(service, () -> {
			byte[] a = NativeTestUtil.dnsQuery(port, "h5");
			// A null reply means not yet up. Otherwise bytes 0 and 1 must be 0x12 and 0x34, the
			// top bit of byte 2 must mark a response, and the low four bits of byte 3 must be
			// response code 3.
			return a != null && a[0] == 0x12 && a[1] == 0x34 && (a[2] & 0x80) != 0 && (a[3] & 0x0f) == 3;
		});
		assertTrue(logged(service, "error", "TFTP server can't be started since it requires root"));
		service.stopServer("dm1");
		NativeTestUtil.await(service, () -> NativeTestUtil.dnsQuery(port, "h5") == null);
	}
}
