/*
 * Tests the dns1 server over loopback UDP with DNS messages built by hand: query encodes a
 * one-question request and address reads the last answer's address. The first test runs a one-shot
 * upstream thread that records the first label it is asked for and answers with a fixed address.
 * It checks that a redirect rule, a block rule and a forwarded name each get the expected address,
 * and that only the forwarded name reached upstream. The other tests check that an immediate stop
 * frees the port, and that names resolve by scraping a web page between two markers.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/** dns1: answers from its rules and forwards the rest to the upstream its settings name (a stand-in on loopback). */
@RunWith(RobolectricTestRunner.class)
public class DnsServerThreadTest {

    /** An A query for name, as a stub resolver sends it. */
    static byte[] query(String name) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The header is an id, then a flags word asking for recursion, then one question and zero
        // answer, authority and additional records.
        out.writeShort(0x1234);
        out.writeShort(0x0100);
        out.writeShort(1);
        out.writeShort(0);
        out.writeInt(0);
        // Each label is written with its length first, so printer.lan becomes 7 printer 3 lan,
        // then the zero byte on the next line; labels must be ASCII and shorter than 64 bytes.
        for (String label : name.split("\\.")) {
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0);
        // Type and class of the single question, both 1.
        out.writeInt(0x00010001);
        return b.toByteArray();
    }

    /** The address of the reply's last answer (each answer ends with its 4 address bytes). */
    static String address(byte[] reply) throws Exception {
        // Byte 7 is the low byte of the answer count, so at least one answer must be present
        // before the tail is read as an address.
        assertTrue(reply[7] > 0);
        return InetAddress.getByAddress(Arrays.copyOfRange(reply, reply.length - 4, reply.length)).getHostAddress();
    }

    @Test
    public void answersFromItsRulesAndForwardsTheRestUpstream() throws Exception {
        serviceAll service = ServiceHost.start();
        DatagramSocket upstream = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A one-element array lets the resolver lambda hand the asked label back to the test
        // thread.
        String[] asked = new String[1];
        Thread resolver = new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[512], 512);
                upstream.receive(p);
                byte[] q = Arrays.copyOf(p.getData(), p.getLength());
                // The question starts at byte 12 with the first label's length, so for
                // forwarded.test this reads 9 bytes from byte 13 and gives forwarded.
                asked[0] = new String(q, 13, q[12]);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);
                // The reply keeps the query's id, then sets response flags, one question, one
                // answer and no other records.
                out.write(q, 0, 2);
                out.writeShort(0x8180);
                out.writeInt(0x00010001);
                out.writeInt(0);
                // The question section is copied unchanged, followed by one answer record whose
                // last four bytes are 192.0.2.7.
                out.write(q, 12, q.length - 12);
                out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 7});
                // The thread receives and answers just once, so a second query reaching upstream
                // would get no reply.
                upstream.send(new DatagramPacket(b.toByteArray(), b.size(), p.getSocketAddress()));
            } catch (Exception e) {
            }
        });
        resolver.start();

        DataSaveServers s = ServerEngineTest.addServer(service, "dns1", "dns1");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._dns_usedefaultdnsserver = true;
        s._dns_defaultdnsserver = "127.0.0.1:" + upstream.getLocalPort();
        s._dns_defaultdnsservertimeoutrequest = 5;
        DataSaveServersRules redirect = new DataSaveServersRules();
        redirect.general_hostname = "printer.lan";
        redirect.general_forward_host = "10.1.2.3";
        DataSaveServersRules block = new DataSaveServersRules();
        block.general_hostname = "ads.";
        block.general_block = true;
        s.general_data_rules.add(redirect);
        s.general_data_rules.add(block);
        service.startServer("dns1");

        assertEquals("10.1.2.3", address(InAppClients.udp(s.general_port1, query("printer.lan"))));
        // The block rule's hostname ads. matches ads.example.test, and the blocked name is
        // answered with 127.0.0.1.
        assertEquals("127.0.0.1", address(InAppClients.udp(s.general_port1, query("ads.example.test"))));
        assertEquals("192.0.2.7", address(InAppClients.udp(s.general_port1, query("forwarded.test"))));
        // The upstream saw only forwarded, so the two names handled by rules never left the
        // server; had printer.lan been forwarded first, this would read printer.
        assertEquals("forwarded", asked[0]);

        service.stopServer("dns1");
        assertTrue(InAppClients.freed(s.general_port1, true));
        upstream.close();
    }

    @Test
    public void stopRightAfterStartFreesItsPort() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dns1", "dnsquick");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        service.startServer("dnsquick");
        service.stopServer("dnsquick");
        // The one-second pause lets the stop finish before the port is probed.
        Thread.sleep(1000);
        assertTrue(InAppClients.freed(s.general_port1, true));
    }

    @Test
    public void resolvesThroughTheWebDnsPageItsSettingsName() throws Exception {
        serviceAll service = ServiceHost.start();
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", x -> {
            // The page shows an address only for the query host=web.test; any other host gets a
            // page without the b markers.
            byte[] b = ("host=web.test".equals(x.getRequestURI().getQuery()) ? "<p>Address: <b>192.0.2.9</b></p>\n" : "<p>No such host</p>\n").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        page.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dns1", "dnsweb");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._dns_usedefaultdnsserver = s._dns_usedefaultwebdnsserver = true;
        // %host% is where the queried name goes, and the answer is the text between the left and
        // right split markers.
        s._dns_defaultwebdnsserver = "http://127.0.0.1:" + page.getAddress().getPort() + "/ip?host=%host%";
        s._dns_defaultwebdnsserver_split_left = "<b>";
        s._dns_defaultwebdnsserver_split_right = "</b>";
        s._dns_defaultdnsservertimeoutrequest = 5;
        service.startServer("dnsweb");

        assertEquals("192.0.2.9", address(InAppClients.udp(s.general_port1, query("web.test"))));
        // a page without the address markers is a name error, not 0.0.0.0
        byte[] reply = InAppClients.udp(s.general_port1, query("unknown.test"));
        // The response code sits in the low four bits of byte 3, and byte 7 below checks that the
        // answer count is zero.
        assertEquals(3, reply[3] & 0x0f);
        assertEquals(0, reply[7]);
        service.stopServer("dnsweb");
        page.stop(0);
    }
}
