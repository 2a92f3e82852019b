package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;

/** dhcpproxy1: a PXE client's DISCOVER gets a proxy OFFER with the boot file, its REQUEST on the PXE port the ACK; others are left alone. */
@RunWith(RobolectricTestRunner.class)
public class DhcpProxyServerTest {

    /**
     * Builds a message through DhcpV4ThreadTest and adds the PXEClient vendor class that marks a
     * PXE client.
     */
    static DHCPPacket pxe(byte type) {
        DHCPPacket p = DhcpV4ThreadTest.message("0a1b2c3d4e5f", type);
        p.setOptionAsString(DHCPConstants.DHO_VENDOR_CLASS_IDENTIFIER, "PXEClient:Arch:00000:UNDI:002001");
        return p;
    }

    /**
     * Fills in the PXE settings that the offer and the ack are checked against.
     */
    static void bootServer(DataSaveServers s) {
        s._dhcp_pxe_ownip = "127.0.0.1";
        s._dhcp_pxe_nextserverip = "127.0.0.1";
        s._dhcp_pxe_file = "pxelinux.0";
        s._dhcp_pxe_vendorname = "PXEServer";
    }

    @Test
    public void pointsPxeClientsAtTheBootFile() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dhcpproxy1", "proxydhcp");
        // Two separate free UDP ports: port1 receives the DISCOVER and port2, the PXE port,
        // receives the REQUEST.
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s.general_port2 = ServerEngineTest.freeUdpPort();
        bootServer(s);
        service.startServer("proxydhcp");

        DHCPPacket offer = DhcpV4ThreadTest.exchange(s.general_port1, pxe(DHCPConstants.DHCPDISCOVER));
        assertEquals(DHCPConstants.DHCPOFFER, (byte) offer.getDHCPMessageType());
        assertEquals("0.0.0.0", offer.getYiaddr().getHostAddress());
        assertEquals("pxelinux.0", offer.getFile());
        assertEquals("127.0.0.1", offer.getSiaddr().getHostAddress());
        DHCPPacket ack = DhcpV4ThreadTest.exchange(s.general_port2, pxe(DHCPConstants.DHCPREQUEST));
        assertEquals(DHCPConstants.DHCPACK, (byte) ack.getDHCPMessageType());
        assertEquals("pxelinux.0", ack.getFile());

        // A message without the vendor class must get no reply; the 1 s timeout ending in
        // SocketTimeoutException is the passing outcome.
        try (DatagramSocket plain = new DatagramSocket()) {
            plain.setSoTimeout(1000);
            byte[] b = DhcpV4ThreadTest.message("0a1b2c3d4e61", DHCPConstants.DHCPDISCOVER).serialize();
            plain.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getLoopbackAddress(), s.general_port1));
            plain.receive(new java.net.DatagramPacket(new byte[1024], 1024));
            fail("a client that is not a PXE client got a proxy offer");
        } catch (java.net.SocketTimeoutException expected) {
        }

        service.stopServer("proxydhcp");
        // InAppClients.freed must report both UDP ports released after stopServer.
        assertTrue(InAppClients.freed(s.general_port1, true));
        assertTrue(InAppClients.freed(s.general_port2, true));
    }
}
