/*
 * Drives the dhcpipv41 server over loopback UDP with hand-built client packets. The first test
 * walks DISCOVER, OFFER, REQUEST and ACK for one MAC. It checks that the address comes from a
 * three-address range and that the mask, router and lease time reach the client. A second MAC then
 * asks for the same address and must get a NAK. The second test checks that a repeated DISCOVER
 * from one MAC is offered the same address, and that another MAC in a two-address range still gets
 * a reply. exchange is also used by the PXE test.
 */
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
import java.net.InetAddress;

/** dhcpipv41: a DISCOVER gets an OFFER from the range, a REQUEST the ACK, another client's REQUEST for it a NAK (with a new record's lease time). */
@RunWith(RobolectricTestRunner.class)
public class DhcpV4ThreadTest {

    /** A client message as a DHCP client builds it. */
    static DHCPPacket message(String mac, byte type) {
        // Fields not set here keep the DHCPPacket defaults; BOOTREQUEST with an Ethernet hardware
        // type and a 6-byte address length marks the packet as sent by a client.
        DHCPPacket p = new DHCPPacket();
        p.setOp(DHCPConstants.BOOTREQUEST);
        p.setHtype(DHCPConstants.HTYPE_ETHER);
        p.setHlen((byte) 6);
        // The transaction id is fixed, so every message built here carries the same one.
        p.setXid(0x2a2a);
        // mac is 12 hex digits, as in 0a1b2c3d4e5f, which give the 6 bytes that hlen announces.
        p.setChaddrHex(mac);
        p.setDHCPMessageType(type);
        return p;
    }

    static DHCPPacket exchange(int port, DHCPPacket request) throws Exception {
        byte[] reply = InAppClients.udp(port, request.serialize());
        // The reply is parsed in strict mode, so a reply that is not a valid DHCP packet makes
        // getPacket throw and fails the test.
        return DHCPPacket.getPacket(reply, 0, reply.length, true);
    }

    @Test
    public void offersAndAcknowledgesALeaseFromItsRange() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dhcpipv41", "dhcp1");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._dhcp_iprange_begin = "10.0.0.10";
        s._dhcp_iprange_end = "10.0.0.12";
        s._dhcp_mask = "255.255.255.0";
        s._dhcp_gateway = "10.0.0.1";
        s._dhcp_dns1 = "10.0.0.2";
        service.startServer("dhcp1");

        DHCPPacket offer = exchange(s.general_port1, message("0a1b2c3d4e5f", DHCPConstants.DHCPDISCOVER));
        assertEquals(DHCPConstants.DHCPOFFER, (byte) offer.getDHCPMessageType());
        InetAddress leased = offer.getYiaddr();
        assertTrue(leased.getHostAddress().matches("10\\.0\\.0\\.1[0-2]"));
        assertEquals("255.255.255.0", offer.getOptionAsInetAddr(DHCPConstants.DHO_SUBNET_MASK).getHostAddress());

        DHCPPacket request = message("0a1b2c3d4e5f", DHCPConstants.DHCPREQUEST);
        // The REQUEST names the offered address and copies the server identifier from the offer,
        // as a client answering that OFFER does.
        request.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS, leased);
        request.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER, offer.getOptionAsInetAddr(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER));
        DHCPPacket ack = exchange(s.general_port1, request);
        assertEquals(DHCPConstants.DHCPACK, (byte) ack.getDHCPMessageType());
        assertEquals(leased, ack.getYiaddr());
        assertEquals("10.0.0.1", ack.getOptionAsInetAddrs(DHCPConstants.DHO_ROUTERS)[0].getHostAddress());
        assertEquals(86400, (int) ack.getOptionAsInteger(DHCPConstants.DHO_DHCP_LEASE_TIME));

        // This MAC differs from the first only in its last byte and asks for the address already
        // acknowledged to the first, so the server must refuse it.
        DHCPPacket other = message("0a1b2c3d4e60", DHCPConstants.DHCPREQUEST);
        other.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS, leased);
        assertEquals(DHCPConstants.DHCPNAK, (byte) exchange(s.general_port1, other).getDHCPMessageType());

        service.stopServer("dhcp1");
        assertTrue(InAppClients.freed(s.general_port1, true));
    }

    @Test
    public void offersTheSameAddressToARepeatedDiscover() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dhcpipv41", "dhcp2");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._dhcp_iprange_begin = "10.0.0.10";
        // Only two addresses exist, so the second MAC's DISCOVER can still find one besides the
        // first MAC's.
        s._dhcp_iprange_end = "10.0.0.11";
        s._dhcp_mask = "255.255.255.0";
        s._dhcp_gateway = "10.0.0.1";
        s._dhcp_dns1 = "10.0.0.2";
        service.startServer("dhcp2");

        InetAddress first = exchange(s.general_port1, message("0a1b2c3d4e5f", DHCPConstants.DHCPDISCOVER)).getYiaddr();
        // No REQUEST has been sent yet, so a matching address shows the offer stays with that MAC
        // without an ACK.
        assertEquals(first, exchange(s.general_port1, message("0a1b2c3d4e5f", DHCPConstants.DHCPDISCOVER)).getYiaddr());
        // Only the arrival of a reply is checked; its message type is not examined.
        assertNotNull(InAppClients.udp(s.general_port1, message("0a1b2c3d4e60", DHCPConstants.DHCPDISCOVER).serialize()));

        service.stopServer("dhcp2");
        assertTrue(InAppClients.freed(s.general_port1, true));
    }
}
