/*
 * Starts a wolc1 server through the service, aimed at two loopback UDP sockets, and checks that
 * each datagram it sends is a Wake-on-LAN magic packet for the configured MAC. The two ports go in
 * as one semicolon-separated list, and send-multiple is set to two, so four packets are expected
 * in all. After the last packet the server has to clear its started flag on its own, with no
 * stopServer call.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** wolc1 started as a server: it sends its magic packets to each port of the target, then reports itself stopped. */
@RunWith(RobolectricTestRunner.class)
public class WOLCServerThreadTest {

    @Test
    public void sendsTheMagicPacketsAndStops() throws Exception {
        serviceAll service = ServiceHost.start();
        // Port 0 lets the system pick a free port. The 10 second timeout turns a missing packet
        // into a failed receive instead of a hung test.
        DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        target.setSoTimeout(10000);
        DatagramSocket target2 = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        target2.setSoTimeout(10000);
        DataSaveServers s = ServerEngineTest.addServer(service, "wolc1", "wol1");
        s.general_mac = "00-11-22-AA-BB-CC";
        s.general_ip = "127.0.0.1";
        // Builds the list from both sockets' real ports, for example "40001;40002".
        s.general_port1_string = target.getLocalPort() + ";" + target2.getLocalPort(); // the list form
        s._wolc_sendmultiple = true;
        s._wolc_sendmultiple_amount = 2;
        s._wolc_sendmultiple_timeout = 50;
        service.startServer("wol1");

        // Each socket buffers its own datagrams, so alternating the receives only needs two
        // packets per port, not a strict send order.
        for (int i = 0; i < 4; i++) {
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            (i % 2 == 0 ? target : target2).receive(p);
            // 102 bytes is 6 bytes of 0xff followed by the 6-byte MAC repeated 16 times (6 + 16 ×
            // 6). So byte 6 is the MAC's first octet, 00, and byte 101 is its last, CC.
            assertEquals(102, p.getLength());
            assertEquals((byte) 0xff, p.getData()[0]);
            assertEquals((byte) 0x00, p.getData()[6]);
            assertEquals((byte) 0xcc, p.getData()[101]);
        }
        assertTrue(ServerEngineTest.waitFor(() -> !s.general_is_started, null));
        target.close();
        target2.close();
    }
}
