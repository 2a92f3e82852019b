/*
 * Serves a temporary root through the TFTP server, with the same folder for reads and writes, then
 * checks a download of several blocks, an upload, a read that climbs out of the root, and an
 * upload after the mode is switched to get-only. The mode field is changed on the live
 * configuration without a restart, and the test expects the next request to see it. secret.txt
 * sits in the temporary folder itself, one level above root, so "../secret.txt" names a real file
 * outside the root. After stopServer the UDP port must be free again.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

/** tftp1: a file read and a file written by a TFTP client; a path outside the root and a write in get-only mode refused. */
@RunWith(RobolectricTestRunner.class)
public class TftpThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static TFTPClient client() throws Exception {
        TFTPClient c = new TFTPClient();
        // Each wait lasts 300 ms, and up to 30 timeouts are tolerated before a transfer fails.
        c.setDefaultTimeout(Duration.ofMillis(300));
        c.setMaxTimeouts(30);
        c.open();
        return c;
    }

    static byte[] read(int port, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every read and every upload uses a fresh client from client().
        client().receiveFile(name, TFTP.BINARY_MODE, out, InetAddress.getLoopbackAddress(), port);
        return out.toByteArray();
    }

    @Test
    public void readsAndWritesFilesWithinItsRoots() throws Exception {
        serviceAll service = ServiceHost.start();
        File root = tmp.newFolder("root");
        // 1300 bytes is more than one 512-byte TFTP block, so the read spans three blocks (512 +
        // 512 + 276); the fixed seed 1 makes the content the same on every run.
        byte[] big = new byte[1300];
        new java.util.Random(1).nextBytes(big);
        Files.write(new File(root, "boot.img").toPath(), big);
        Files.write(tmp.newFile("secret.txt").toPath(), "secret".getBytes());
        DataSaveServers s = ServerEngineTest.addServer(service, "tftp1", "tftp1");
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._tftp_path_read = s._tftp_path_write = root.getPath();
        s._tftp_servermode = "getandput";
        service.startServer("tftp1");
        // commons-net's TFTP client never resends its request: send it only once the server's thread has bound the port
        InAppClients.awaitUdp(s.general_port1);

        assertArrayEquals(big, read(s.general_port1, "boot.img"));
        client().sendFile("up.txt", TFTP.BINARY_MODE, new ByteArrayInputStream("uploaded".getBytes()), InetAddress.getLoopbackAddress(), s.general_port1);
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "up.txt").toPath())));
        try {
            read(s.general_port1, "../secret.txt");
            fail("read outside the root");
        } catch (IOException expected) {
            // The refusal reaches the client as an IOException whose message must mention
            // "outside".
            assertTrue(expected.getMessage().contains("outside"));
        }
        s._tftp_servermode = "getonly";
        try {
            client().sendFile("no.txt", TFTP.BINARY_MODE, new ByteArrayInputStream("x".getBytes()), InetAddress.getLoopbackAddress(), s.general_port1);
            fail("write in get-only mode");
        } catch (IOException expected) {
        }
        // Any IOException is accepted for the refused write, so the file's absence is what proves
        // nothing was written.
        assertFalse(new File(root, "no.txt").exists());

        service.stopServer("tftp1");
        assertTrue(InAppClients.freed(s.general_port1, true));
    }
}
