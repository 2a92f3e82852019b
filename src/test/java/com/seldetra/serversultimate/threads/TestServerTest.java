/*
 * Starts two test-server instances on their own ports: type 0 echoes over TCP and UDP, and type 2
 * generates characters over TCP. Each port is first probed with a connection that is closed at
 * once, so the commons-net clients connect only after the servers listen. The echo check reads one
 * line back over TCP and one datagram over UDP. The chargen check reads the first two lines of its
 * rotating pattern.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.chargen.CharGenTCPClient;
import org.apache.commons.net.echo.EchoTCPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

/** test1: echo over TCP and UDP, and the character generator, with commons-net clients. */
@RunWith(RobolectricTestRunner.class)
public class TestServerTest {

    @Test
    public void echoesOverTcpAndUdpAndGeneratesCharacters() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers echo = ServerEngineTest.addServer(service, "test1", "echo");
        echo.general_port1 = FtpServerThreadTest.freePort();
        echo._test_servertype = 0;
        // The chained assignment sets both flags to true.
        echo._test_enabletcp = echo._test_enableudp = true;
        DataSaveServers chargen = ServerEngineTest.addServer(service, "test1", "chargen");
        chargen.general_port1 = FtpServerThreadTest.freePort();
        chargen._test_servertype = 2;
        chargen._test_enabletcp = true;
        service.startServer("echo");
        service.startServer("chargen");
        // The probe connections return only once each server accepts, then close straight away.
        InAppClients.tcp(echo.general_port1).close();
        InAppClients.tcp(chargen.general_port1).close();

        EchoTCPClient tcp = new EchoTCPClient();
        tcp.setDefaultTimeout(10000);
        tcp.connect(InetAddress.getLoopbackAddress(), echo.general_port1);
        tcp.getOutputStream().write("ping\n".getBytes());
        // The trailing newline lets readLine return as soon as the echo arrives.
        assertEquals("ping", new BufferedReader(new InputStreamReader(tcp.getInputStream())).readLine());
        tcp.disconnect();
        assertEquals("pong", new String(InAppClients.udp(echo.general_port1, "pong".getBytes())));

        CharGenTCPClient gen = new CharGenTCPClient();
        gen.setDefaultTimeout(10000);
        gen.connect(InetAddress.getLoopbackAddress(), chargen.general_port1);
        BufferedReader lines = new BufferedReader(new InputStreamReader(gen.getInputStream()));
        // The first line runs from space (ASCII 32) to 'g' (ASCII 103), 72 characters; each later
        // line starts one character further on, so the second starts with '!'.
        assertEquals(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefg", lines.readLine());
        assertTrue(lines.readLine().startsWith("!\"#$"));
        gen.disconnect();

        service.stopServer("echo");
        service.stopServer("chargen");
        assertTrue(InAppClients.freed(echo.general_port1, false));
        // The echo port is checked for UDP as well because echo had UDP enabled.
        assertTrue(InAppClients.freed(echo.general_port1, true));
    }
}
