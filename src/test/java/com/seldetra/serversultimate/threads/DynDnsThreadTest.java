/*
 * Checks the dydns1 update against a local HTTP endpoint that queues each request it receives. The
 * first test expects the URL placeholders to be replaced by the hostname and the custom IP, and
 * the login to arrive as an Authorization header. It then waits for the success log. The second
 * test answers 500 and checks that no success is logged and that the next update sends the same IP
 * again rather than skipping it.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** dydns1: the update reaches the provider (a local endpoint that records it). */
@RunWith(RobolectricTestRunner.class)
public class DynDnsThreadTest {

    @Test
    public void updateReachesTheProviderWithHostIpAndLogin() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(5);
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/", x -> {
            // Each entry joins the request URI and the Authorization header, so one string checks
            // path, query and login together.
            requests.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization"));
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("good".getBytes());
            x.close();
        });
        provider.start();
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dydns1", "ddns");
        s._dydns_url = "http://127.0.0.1:" + provider.getAddress().getPort() + "/nic/update?hostname=%hostname%&myip=%ip%";
        s._dydns_hostname = "home.example.org";
        s._dydns_username = "user";
        s._dydns_password = "pass";
        // A custom IP makes the value of %ip% known to the test, without relying on address
        // detection.
        s._dydns_custom_enablecustip = true;
        s._dydns_custom_ip = "192.0.2.7";
        service.startServer("ddns");
        // runners.get(0) is the only runner started here; update is called directly so the test
        // need not wait for any schedule.
        service.runners.get(0).dydnsServer.update();
        // poll waits at most ten seconds and returns null if no request came, which fails the
        // comparison.
        assertEquals("/nic/update?hostname=home.example.org&myip=192.0.2.7 Basic dXNlcjpwYXNz", requests.poll(10, TimeUnit.SECONDS));
        assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "update", "Done - Code: 200"), null));
        service.stopServer("ddns");
        provider.stop(0);
    }

    @Test
    public void refusedUpdateIsAnErrorAndIsSentAgain() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(5);
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/", x -> {
            requests.add(x.getRequestURI().toString());
            // The provider sends a 500 status with a body, so the client sees a refused update
            // rather than a dropped connection.
            x.sendResponseHeaders(500, 5);
            x.getResponseBody().write("error".getBytes());
            x.close();
        });
        provider.start();
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "dydns1", "ddns");
        s._dydns_url = "http://127.0.0.1:" + provider.getAddress().getPort() + "/nic/update?myip=%ip%";
        s._dydns_custom_enablecustip = true;
        s._dydns_custom_ip = "192.0.2.7";
        service.startServer("ddns");
        DynDnsThread t = service.runners.get(0).dydnsServer;
        t.update();
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        // busy must clear before the log check; otherwise a missing success log could only mean
        // the update had not finished.
        assertTrue(ServerEngineTest.waitFor(() -> !t.busy, null));
        assertFalse(ServerEngineTest.logged(service, "update", "Done - Code: 500"));
        t.update();
        assertNotNull("the same IP must be sent again after a refused update", requests.poll(10, TimeUnit.SECONDS));
        service.stopServer("ddns");
        provider.stop(0);
    }
}
