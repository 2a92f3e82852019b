/*
 * Runs the SOCKS server in front of a local HTTP server that answers every request with status 200
 * and the body "socksok", and drives the SOCKS 4 and 5 handshakes byte by byte over raw sockets.
 * setUp creates the service, the web server and the server configuration. Each test then adds
 * users or IP rules before calling startServer, and tearDown stops both servers. exchange writes a
 * request and reads a reply of fixed length, and httpGet sends an HTTP request through the relayed
 * connection and reads until the peer closes. A read that returns -1 is how a refusal shows.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** socks1: HTTP requests to a local web server through the SOCKS server. */
@RunWith(RobolectricTestRunner.class)
public class SocksServerThreadTest {

    serviceAll service;
    DataSaveServers s;
    HttpServer web;

    @Before
    public void setUp() throws Exception {
        service = ServiceHost.start();
        // Port 0 lets the system pick a free port; socks5Connect and the SOCKS4 test read the
        // chosen port back from getAddress.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            // The length 7 matches the bytes of "socksok".
            x.sendResponseHeaders(200, 7);
            x.getResponseBody().write("socksok".getBytes());
            x.close();
        });
        web.start();
        s = ServerEngineTest.addServer(service, "socks1", "socks");
        s.general_port1 = FtpServerThreadTest.freePort();
    }

    @After
    public void tearDown() {
        service.stopServer("socks");
        web.stop(0);
    }

    /** A socket to the SOCKS server once it listens. */
    Socket open() throws Exception {
        return InAppClients.tcp(s.general_port1);
    }

    /**
     * readFully blocks until replyLength bytes arrive and throws EOFException if the stream ends
     * first, so a short reply fails the test instead of returning partial data.
     */
    static byte[] exchange(Socket c, byte[] send, int replyLength) throws Exception {
        c.getOutputStream().write(send);
        byte[] reply = new byte[replyLength];
        new DataInputStream(c.getInputStream()).readFully(reply);
        return reply;
    }

    String httpGet(Socket c) throws Exception {
        // HTTP/1.0 without keep-alive makes the web server close after the response, which ends
        // the read loop on -1.
        c.getOutputStream().write("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = c.getInputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toString();
    }

    byte[] socks5Connect() {
        int port = web.getAddress().getPort();
        return new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
    }

    @Test
    public void socks5WithUserAndPasswordRelaysHttp() throws Exception {
        DataSaveServersUsers u = new DataSaveServersUsers();
        u.general_username = "alice";
        u.general_password = "pw";
        s.general_data_users.add(u);
        service.startServer("socks");
        try (Socket c = open()) {
            // The greeting offers one method, 2 (user name and password), and the server's choice
            // of that method comes back as {5, 2}.
            assertArrayEquals(new byte[]{5, 2}, exchange(c, new byte[]{5, 1, 2}, 2));
            // Username/password sub-negotiation: version 1, length 5, "alice", length 2, "pw";
            // status 0 means accepted.
            assertArrayEquals(new byte[]{1, 0}, exchange(c, new byte[]{1, 5, 'a', 'l', 'i', 'c', 'e', 2, 'p', 'w'}, 2));
            // The CONNECT reply for an IPv4 address is 10 bytes long, and its second byte 0 means
            // the request succeeded.
            assertEquals(0, exchange(c, socks5Connect(), 10)[1]);
            assertTrue(httpGet(c).endsWith("socksok"));
        }
        try (Socket c = open()) {
            exchange(c, new byte[]{5, 1, 2}, 2);
            // The wrong password "no" gets status 1, and the server then closes the connection.
            assertArrayEquals(new byte[]{1, 1}, exchange(c, new byte[]{1, 5, 'a', 'l', 'i', 'c', 'e', 2, 'n', 'o'}, 2));
            assertEquals(-1, c.getInputStream().read());
        }
    }

    @Test
    public void socks4WithoutUsersRelaysHttp() throws Exception {
        service.startServer("socks");
        int port = web.getAddress().getPort();
        try (Socket c = open()) {
            byte[] reply = exchange(c, new byte[]{4, 1, (byte) (port >> 8), (byte) port, 127, 0, 0, 1, 'u', 0}, 8);
            assertEquals(0x5A, reply[1]);
            assertTrue(httpGet(c).endsWith("socksok"));
        }
    }

    @Test
    public void blockedAddressIsDisconnected() throws Exception {
        DataSaveServersAllowedIP ip = new DataSaveServersAllowedIP();
        ip.general_ip = "127.0.0.1";
        ip.general_allowblockip = "block";
        ip.general_toastconnip = true;
        s.general_data_allowedip.add(ip);
        service.startServer("socks");
        try (Socket c = open()) {
            // A CONNECT is sent without any greeting; the blocked client is dropped before any
            // reply, so the first read already returns -1.
            c.getOutputStream().write(socks5Connect());
            assertEquals(-1, c.getInputStream().read());
        }
        // The toast comes from general_toastconnip and must name the address and the server type.
        assertTrue(ServerEngineTest.waitFor(() -> "127.0.0.1 connected to socks...".equals(ShadowToast.getTextOfLatestToast()), null));
    }

    @Test
    public void blockRulesMatchTheWholeAddress() throws Exception {
        DataSaveServersAllowedIP other = new DataSaveServersAllowedIP();
        other.general_ip = "7.0.0.*"; // another network, not 127.0.0.1
        other.general_allowblockip = "block";
        s.general_data_allowedip.add(other);
        DataSaveServersUsers u = new DataSaveServersUsers();
        u.general_username = "alice";
        u.general_password = "pw";
        s.general_data_users.add(u);
        service.startServer("socks");
        try (Socket c = open()) {
            assertArrayEquals(new byte[]{5, 2}, exchange(c, new byte[]{5, 1, 2}, 2));
            assertArrayEquals(new byte[]{1, 0}, exchange(c, new byte[]{1, 5, 'a', 'l', 'i', 'c', 'e', 2, 'p', 'w'}, 2));
            assertEquals(0, exchange(c, socks5Connect(), 10)[1]);
            assertTrue(httpGet(c).endsWith("socksok"));
        }
        DataSaveServersAllowedIP all = new DataSaveServersAllowedIP();
        all.general_ip = "0.0.0.0/0"; // every address
        all.general_allowblockip = "block";
        // The rule is added to the running server's configuration without a restart, and the next
        // connection is expected to be refused.
        s.general_data_allowedip.add(all);
        try (Socket c = open()) {
            // Only the greeting is sent, and the connection is closed before any method reply
            // arrives.
            c.getOutputStream().write(new byte[]{5, 1, 2});
            assertEquals(-1, c.getInputStream().read());
        }
    }
}
