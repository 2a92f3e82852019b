/*
 * Starts an x111 server on a free port and connects as an X client, sending a 12-byte connection
 * setup. The test reads an 8-byte reply and checks two of its bytes. It then waits for the update
 * log entry that names the X11 connection. Finally it stops the server and checks that the port is
 * released.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** x111: an X client's connection setup is accepted and logged, and answered (the display itself is a stand-in). */
@RunWith(RobolectricTestRunner.class)
public class X11ServerTest {

    @Test
    public void acceptsAndLogsAnXClient() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "x111", "x11");
        s.general_port1 = FtpServerThreadTest.freePort();
        service.startServer("x11");

        try (Socket c = InAppClients.tcp(s.general_port1)) {
            // The first byte is the character 'l' and the third is 11; the rest are zero.
            c.getOutputStream().write(new byte[]{'l', 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            byte[] reply = new byte[8];
            // readFully blocks until all 8 bytes arrive, so a shorter reply fails the test instead
            // of passing on a partial read.
            new DataInputStream(c.getInputStream()).readFully(reply);
            assertEquals(0, reply[0]);
            // The reply's first byte has to be 0 and its third has to echo the 11 sent in the
            // request.
            assertEquals(11, reply[2]);
        }
        // Logging happens on the server's side after the exchange, so the test polls rather than
        // checking once.
        assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "update", "X client connected (X11.0"), null));

        service.stopServer("x11");
        assertTrue(InAppClients.freed(s.general_port1, false));
    }
}
