/*
 * Starts the time server, waits until it accepts TCP connections, then reads the time with
 * commons-net's RFC 868 client and compares it with the local clock. RFC 868 sends whole seconds
 * since 1900, so precision below one second is lost, and the 3000 ms tolerance covers that as well
 * as scheduling delay. After stopServer the TCP port must be free again.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.time.TimeTCPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/** time1: an RFC 868 client gets the current time. */
@RunWith(RobolectricTestRunner.class)
public class TimeServerTest {

    @Test
    public void tellsTheTime() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "time1", "time1");
        s.general_port1 = FtpServerThreadTest.freePort();
        service.startServer("time1");
        InAppClients.tcp(s.general_port1).close();

        TimeTCPClient client = new TimeTCPClient();
        client.setDefaultTimeout(10000);
        client.connect(InetAddress.getLoopbackAddress(), s.general_port1);
        // The difference is in milliseconds and is negative when the server's time is behind the
        // local clock.
        long difference = client.getDate().getTime() - System.currentTimeMillis();
        client.disconnect();
        assertTrue("off by " + difference + " ms", Math.abs(difference) < 3000);

        service.stopServer("time1");
        assertTrue(InAppClients.freed(s.general_port1, false));
    }
}
