/*
 * Starts a multicastdns1 record on the loopback interface. Its names, ports and types are parallel
 * lists split by ";", and entries in the same position go together: "Office printer" is _ipp._tcp
 * on 631, and "Files" is _http._tcp on 8080. A JmDNS client on loopback must find both services
 * while the server runs, and must no longer find the _ipp one after stopServer.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** multicastdns1: the services it announces (on the loopback interface) are found by an mDNS client, and gone after stop. */
@RunWith(RobolectricTestRunner.class)
public class MulticastDnsServerThreadTest {

    @Test
    public void announcesItsServices() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "multicastdns1", "mdns1");
        s.general_bindtointerface = "lo##ipv4";
        s._multicastdns_name = "Office printer;Files";
        s._multicastdns_port = "631;8080";
        s._multicastdns_type = "_ipp._tcp.local.;_http._tcp.local.";
        service.startServer("mdns1");

        JmDNS client = JmDNS.create(InetAddress.getLoopbackAddress(), "client");
        ServiceInfo[] found = null;
        // The client looks up to 10 times, 1 s each, and stops at the first result that is not
        // empty, since announcements can arrive after startServer returns.
        for (int i = 0; i < 10 && (found == null || found.length == 0); i++)
            found = client.list("_ipp._tcp.local.", 1000);
        assertEquals(1, found.length);
        assertEquals("Office printer", found[0].getName());
        assertEquals(631, found[0].getPort());
        assertEquals(8080, client.list("_http._tcp.local.", 2000)[0].getPort());

        service.stopServer("mdns1");
        // waitFor looks up in rounds of 200 ms each and idles the main looper between them, for up
        // to 100 rounds.
        assertTrue(ServerEngineTest.waitFor(() -> client.list("_ipp._tcp.local.", 200).length == 0, null));
        client.close();
    }
}
