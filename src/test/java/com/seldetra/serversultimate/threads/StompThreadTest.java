/*
 * Starts a STOMP server with one user and opens three raw TCP clients: a subscriber, a publisher,
 * and a client that gives a wrong passcode. frame optionally sends a frame with its NUL terminator
 * and then reads one frame back up to its NUL, so write and read alternate on each socket. The
 * publisher's SEND gets no reply and is written directly; the subscriber then reads the MESSAGE
 * that the server pushes. After stopServer the TCP port must be free again.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** stomp1: a message sent to a destination is delivered to its subscriber; a wrong login is refused. */
@RunWith(RobolectricTestRunner.class)
public class StompThreadTest {

    static String frame(Socket c, String frame) throws Exception {
        // A null frame means read only, for frames the server sends unprompted, such as MESSAGE.
        if (frame != null) c.getOutputStream().write((frame + "\0").getBytes());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop stops on the NUL that ends a STOMP frame or on -1 at end of stream; reading
        // byte by byte consumes nothing past the terminator.
        for (int b; (b = in.read()) > 0; ) out.write(b);
        return out.toString();
    }

    @Test
    public void deliversToSubscribersAndRefusesWrongLogins() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "stomp1", "stomp1");
        s.general_port1 = FtpServerThreadTest.freePort();
        DataSaveServersUsers user = new DataSaveServersUsers();
        user.general_username = "alice";
        user.general_password = "secret";
        user.general_uniqueid = "u1";
        s.general_data_users.add(user);
        service.startServer("stomp1");

        try (Socket sub = InAppClients.tcp(s.general_port1); Socket pub = InAppClients.tcp(s.general_port1); Socket bad = InAppClients.tcp(s.general_port1)) {
            assertTrue(frame(sub, "CONNECT\naccept-version:1.2\nlogin:alice\npasscode:secret\n\n").startsWith("CONNECTED\nversion:1.2"));
            // Waiting for the RECEIPT makes sure the subscription is registered before the
            // publisher sends.
            assertTrue(frame(sub, "SUBSCRIBE\nid:0\ndestination:/queue/a\nreceipt:r1\n\n").startsWith("RECEIPT\nreceipt-id:r1"));
            assertTrue(frame(pub, "CONNECT\nlogin:alice\npasscode:secret\n\n").startsWith("CONNECTED"));
            // SEND carries no receipt header and gets no reply, so it is not sent through frame,
            // which would block waiting for one.
            pub.getOutputStream().write("SEND\ndestination:/queue/a\n\nhello stomp\0".getBytes());
            String message = frame(sub, null);
            // The body follows the blank line that ends the headers, and the frame's NUL has
            // already been dropped by frame.
            assertTrue(message, message.startsWith("MESSAGE\n") && message.contains("subscription:0\n") && message.endsWith("\n\nhello stomp"));

            assertTrue(frame(bad, "CONNECT\nlogin:alice\npasscode:wrong\n\n").startsWith("ERROR"));
            // After the ERROR frame the server closes the connection.
            assertEquals(-1, bad.getInputStream().read());
        }
        service.stopServer("stomp1");
        assertTrue(InAppClients.freed(s.general_port1, false));
    }
}
