/*
 * Checks how ServerTypes chooses ports and formats addresses. A new ftpproxy1 server must avoid
 * both the default port held by an existing server and the next port, which is held open by a
 * local socket. The address text must list only the ports each type actually serves.
 */
package com.seldetra.serversultimate.classes;

import static org.junit.Assert.*;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerTypesTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void newServerGetsAPortNoOtherServerUses() throws Exception {
		// The default port comes from the ftpproxy1 definition. The existing server takes it in
		// the mini list that applyPortSettings consults.
		int defaultPort = ServerTypes.getServerDefinitions(context).get("ftpproxy1").ports[0];
		DataSaveServers existing = new DataSaveServers();
		existing.general_uniqueid = "EXISTING1";
		existing.general_servertype = "ftpproxy1";
		existing.general_port1 = defaultPort;
		ArrayList<DataSaveServers> servers = new ArrayList<DataSaveServers>();
		servers.add(existing);
		ArrayList<DataSaveServersMini> minis = NetworkUtils.toMiniList(servers);
		ServerSocket busy = null;
		// If the bind fails, the port is left to whatever already holds it and the test goes on.
		try { busy = new ServerSocket(defaultPort + 1); } catch (Exception e) { } // taken by another program

		DataSaveServers added = new DataSaveServers();
		added.general_servertype = "ftpproxy1";
		ServerTypes.applyPortSettings(context, null, minis, added);

		// The socket only has to be held while applyPortSettings picks a port, so it is closed
		// before the assertions.
		if (busy != null) busy.close();
		assertNotEquals(defaultPort, added.general_port1);
		assertNotEquals(defaultPort + 1, added.general_port1);
		assertTrue(added.general_port1 > 0);
		// A port counts as taken only when a server with another id uses it. The chosen port is
		// free, the default is not, and EXISTING1's own port counts as free for EXISTING1.
		assertTrue(NetworkUtils.isPortFreeForServers(minis, added.general_uniqueid, added.general_port1));
		assertFalse(NetworkUtils.isPortFreeForServers(minis, added.general_uniqueid, defaultPort));
		assertTrue(NetworkUtils.isPortFreeForServers(minis, "EXISTING1", defaultPort)); // a server's own port
	}

	@Test
	public void addressShowsTheServersOwnPorts() {
		DataSaveServers dnsmasq = new DataSaveServers();
		dnsmasq.general_servertype = "dnsmasq1";
		dnsmasq.general_port1 = 5353;
		dnsmasq.general_port2 = 6767;
		dnsmasq.general_port3 = 6996;
		// dnsmasq1 shows all three of its ports, comma-separated after the IP and " - ".
		assertEquals("10.0.0.2 - 5353,6767,6996", ServerTypes.getServerAddress(dnsmasq, "10.0.0.2"));

		DataSaveServers php = new DataSaveServers();
		php.general_servertype = "phplighttpd1";
		php.general_port1 = 8080;
		php.general_port2 = 9000;
		php._php_enable = true;
		php._lighttpd_enable = false;
		// With PHP on and lighttpd off, only port2, 9000, is shown, and port1, 8080, is left out.
		assertEquals("10.0.0.2 - 9000", ServerTypes.getServerAddress(php, "10.0.0.2"));
	}
}
