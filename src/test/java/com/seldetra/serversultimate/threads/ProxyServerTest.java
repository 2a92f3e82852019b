/*
 * Starts a JDK HttpServer on loopback that answers every path with "page " plus the request URI,
 * and a proxy1 record with two rules: one blocks blocked.test, and one forwards forwarded.test to
 * the web server. Clients fetch through the proxy with HttpURLConnection: first the web server by
 * its address, then the blocked host, then a subdomain of the forwarded host. Finally the proxy's
 * port must be free after stop.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.serviceAll;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;

/** proxy1: a page fetched through the proxy, and a host its rules block. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {

    @Test
    public void fetchesPagesAndBlocksRuledHosts() throws Exception {
        serviceAll service = ServiceHost.start();
        // Port 0 lets the OS choose the port, and a backlog of 0 takes the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", e -> {
            // The echoed URI shows whether the proxy passed on the absolute URL or only the path.
            byte[] b = ("page " + e.getRequestURI()).getBytes();
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        web.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "proxy1", "proxy1");
        s.general_port1 = FtpServerThreadTest.freePort();
        // The proxy's connection timeout is set to 10, read as the record field stands.
        s._proxy_connectiontimeout = 10;
        DataSaveServersRules block = new DataSaveServersRules();
        block.general_hostname = "blocked.test";
        block.general_block = true;
        s.general_data_rules.add(block);
        DataSaveServersRules forward = new DataSaveServersRules();
        forward.general_hostname = "forwarded.test";
        forward.general_forward_host = "127.0.0.1";
        forward.general_forward_port = web.getAddress().getPort();
        s.general_data_rules.add(forward);
        service.startServer("proxy1");
        // Opening and closing a socket waits until the proxy listens, since HttpURLConnection
        // would fail at once on a refused port.
        InAppClients.tcp(s.general_port1).close();

        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), s.general_port1));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/index.html").openConnection(proxy);
        c.setReadTimeout(10000);
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes()).matches("page (http://127.0.0.1:\\d+)?/index.html"));
        // A blocked host must end in an IOException. If the proxy answered with any HTTP status
        // instead, getResponseCode would return it, and the test would fail.
        try {
            ((HttpURLConnection) new URL("http://blocked.test/").openConnection(proxy)).getResponseCode();
            fail("blocked host fetched");
        } catch (IOException expected) {
        }

        // a rule names a part of the host: www.forwarded.test goes to the rule's forward host
        c = (HttpURLConnection) new URL("http://www.forwarded.test/fwd.html").openConnection(proxy);
        // The read timeout keeps a hung proxy from blocking the test past 10 s.
        c.setReadTimeout(10000);
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes()).matches("page (http://www.forwarded.test)?/fwd.html"));

        service.stopServer("proxy1");
        // After stop the proxy's port must become bindable again.
        assertTrue(InAppClients.freed(s.general_port1, false));
        web.stop(0);
    }
}
