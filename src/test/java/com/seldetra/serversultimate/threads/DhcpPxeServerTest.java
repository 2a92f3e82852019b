/*
 * Runs one pxe1 server end to end, with DHCP on two UDP ports and TFTP on a third. A temporary
 * folder serves as the TFTP root and holds pxelinux.0. A PXE DISCOVER sent to the second port must
 * bring an OFFER, and a PXE REQUEST sent to the third must bring an ACK. The boot file named in
 * the ACK is then read from the first port and compared with the bytes written, and stopping the
 * server must release all three ports.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

/** pxe1: the proxy OFFER names the boot file, which the client then fetches over the server's TFTP. */
@RunWith(RobolectricTestRunner.class)
public class DhcpPxeServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void offersTheBootFileAndServesItOverTftp() throws Exception {
        serviceAll service = ServiceHost.start();
        File root = tmp.newFolder("tftp");
        Files.write(new File(root, "pxelinux.0").toPath(), "boot loader".getBytes());
        DataSaveServers s = ServerEngineTest.addServer(service, "pxe1", "pxe1");
        // Each port gets its own free UDP port: the first is the TFTP port read below, the second
        // takes the DISCOVER and the third takes the REQUEST.
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s.general_port2 = ServerEngineTest.freeUdpPort();
        s.general_port3 = ServerEngineTest.freeUdpPort();
        DhcpProxyServerTest.bootServer(s);
        // These are set after bootServer, so these TFTP values win over anything it may put in the
        // same fields; read and write share the temporary root.
        s._tftp_path_read = s._tftp_path_write = root.getPath();
        s._tftp_servermode = "getonly";
        service.startServer("pxe1");

        DHCPPacket offer = DhcpV4ThreadTest.exchange(s.general_port2, DhcpProxyServerTest.pxe(DHCPConstants.DHCPDISCOVER));
        assertEquals(DHCPConstants.DHCPOFFER, (byte) offer.getDHCPMessageType());
        // The ACK's file field is the name the TFTP read below asks for, so the read returns "boot
        // loader" only if that name resolves to the file written under the root.
        DHCPPacket ack = DhcpV4ThreadTest.exchange(s.general_port3, DhcpProxyServerTest.pxe(DHCPConstants.DHCPREQUEST));
        assertEquals(DHCPConstants.DHCPACK, (byte) ack.getDHCPMessageType());
        // the TFTP port is bound before the DHCP ports, so it listens once DHCP has answered
        assertEquals("boot loader", new String(TftpThreadTest.read(s.general_port1, ack.getFile())));

        service.stopServer("pxe1");
        // The true flag matches the other UDP port probes here; the TCP listeners in these tests
        // are probed with false.
        for (int port : new int[]{s.general_port1, s.general_port2, s.general_port3})
            assertTrue(InAppClients.freed(port, true));
    }
}
