/*
 * Tests the service's server lifecycle and holds helpers that the other tests use. addServer adds
 * an unstarted record with full logging. logged searches logEntries by type and text. waitFor
 * polls a condition while idling Robolectric's main looper, so broadcasts from server threads
 * reach the service. The tests cover a syslog server that receives a packet and stops, a port it
 * cannot bind, a respawn after its socket is closed from outside, a server type run by an
 * installed package, and the error when no package is installed.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.stubs.ServerPackStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

/** Servers started and stopped through serviceAll, respawn, the pack path. */
@RunWith(RobolectricTestRunner.class)
public class ServerEngineTest {

    serviceAll service;

    @Before
    public void setUp() {
        service = ServiceHost.start();
        // The limit on kept log entries is raised to 1000, since the tests find their messages by
        // searching logEntries.
        service.settings.settings_log_maxlogkeep = 1000;
    }

    /** A server record as the editors save it, added to the service. */
    public static DataSaveServers addServer(serviceAll service, String type, String id) {
        DataSaveServers s = new DataSaveServers();
        s.general_servertype = type;
        s.general_uniqueid = id;
        s.general_name = id;
        // "all" logging makes the started, stopped and received messages show up in logEntries,
        // which the tests check.
        s.general_logging = "all";
        service.servers.add(s);
        return s;
    }

    /** Installs the pack stand-in as the host installs a pack: the package, and its receiver. */
    public static void installPack(String pack) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.seldetra.serversultimate." + pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Robolectric's package manager now reports the package as installed, and register then
        // sets up its receiver.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ServerPackStandIn.register(RuntimeEnvironment.getApplication(), info.packageName);
    }

    public static boolean logged(serviceAll service, String type, String text) {
        // This reads the live list without copying it.
        for (HashMap<String, String> e : service.logEntries)
            if (type.equals(e.get("data_type")) && e.get("data_message").contains(text))
                return true;
        return false;
    }

    /** Lets the main looper deliver broadcasts until cond holds (5 s at most). */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, Runnable each) throws Exception {
        // The loop runs at most 100 rounds with 50 ms sleeps, about 5 s. each runs before every
        // check, so an action such as sending a UDP packet repeats until it takes effect, for
        // example once the server has bound.
        for (int i = 0; i < 100; i++) {
            if (each != null) each.run();
            // Idling runs the tasks posted to the main looper, which is how broadcasts get
            // delivered under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static Runnable sendSyslog(int port, String text) {
        return () -> {
            try (DatagramSocket c = new DatagramSocket()) {
                byte[] b = text.getBytes();
                c.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so send failures are wrapped.
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * This is the UDP version of freePort: the OS picks the port, and it is free but not held once
     * the method returns.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket d = new DatagramSocket(0)) {
            return d.getLocalPort();
        }
    }

    @Test
    public void syslogServerStartsReceivesAndStopsThroughService() throws Exception {
        DataSaveServers s = addServer(service, "syslog1", "sys1");
        s.general_port1 = freeUdpPort();
        s._syslog_logtolog = true;
        service.startServer("sys1");
        assertTrue(s.general_is_started);
        // The packet "<13>hello" is sent again every round, so one sent before the bind, or lost,
        // does not fail the test.
        assertTrue(waitFor(() -> logged(service, "update", "<13>hello"), sendSyslog(s.general_port1, "<13>hello")));

        service.stopServer("sys1");
        assertTrue(waitFor(() -> logged(service, "update", "Server stopped"), null));
        assertFalse(s.general_is_started);
        // After stop the service must hold no runner for the record.
        assertTrue(service.runners.isEmpty());
    }

    @Test
    public void serverThatCannotBindIsReportedStopped() throws Exception {
        DataSaveServers s = addServer(service, "syslog1", "sys2");
        // taken keeps the port bound through startServer and waitFor, so the server's bind must
        // fail.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            s.general_port1 = taken.getLocalPort();
            service.startServer("sys2");
            assertTrue(waitFor(() -> !s.general_is_started, null));
        }
        assertTrue(logged(service, "error_stop", "Error"));
        assertTrue(service.runners.isEmpty());
    }

    @Test
    public void respawnOnErrorRestartsWithoutServiceMarkingItStopped() throws Exception {
        DataSaveServers s = addServer(service, "syslog1", "sys3");
        s.general_port1 = freeUdpPort();
        s._syslog_logtolog = true;
        s.general_respawnonerror = true;
        service.startServer("sys3");
        // The first runner's syslog handler is read directly, and the test waits until its socket
        // is bound before closing it.
        SyslogThread handler = service.runners.get(0).syslogServer;
        assertTrue(waitFor(() -> handler.socket != null && handler.socket.isBound(), null));
        DatagramSocket first = handler.socket;
        // Closing the socket from outside makes the handler's receive fail, and with
        // respawnonerror set that failure triggers a restart.
        first.close();

        assertTrue(waitFor(() -> logged(service, "update", "Respawning"), null));
        assertTrue(waitFor(() -> logged(service, "update", "<13>again"), sendSyslog(s.general_port1, "<13>again")));
        // A new socket after the respawn shows a restart, not a reuse, while the record stays
        // started and there is still just one runner.
        assertNotSame(first, handler.socket);
        assertTrue(s.general_is_started);
        assertEquals(1, service.runners.size());
        service.stopServer("sys3");
    }

    @Test
    public void packTypeRunsOnTheStandInAndStops() throws Exception {
        // installPack registers the package com.seldetra.serversultimate.packb, which this test
        // expects to run the iscsi1 type.
        installPack("packb");
        DataSaveServers s = addServer(service, "iscsi1", "pk1");
        service.startServer("pk1");
        assertTrue(waitFor(() -> logged(service, "update", "Server started"), null));
        // The last log entry must come from ClassThreadiSCSI, the class the package reports as
        // running the server.
        assertEquals("ClassThreadiSCSI", service.logEntries.get(service.logEntries.size() - 1).get("from"));
        assertTrue(s.general_is_started && service.runners.get(0).isRunning());

        service.restartServer("pk1");
        // After the restart, one idle of the looper delivers the pending broadcasts before the
        // state is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.general_is_started && service.runners.get(0).isRunning());

        service.stopServer("pk1");
        assertTrue(waitFor(() -> logged(service, "update", "Server stopped"), null));
        assertFalse(s.general_is_started);
    }

    @Test
    public void missingPackIsReported() throws Exception {
        DataSaveServers s = addServer(service, "xmpp1", "pk2");
        service.startServer("pk2");
        // With no package installed for xmpp1, the error must name
        // com.seldetra.serversultimate.packe and leave nothing started.
        assertTrue(waitFor(() -> logged(service, "error_stop", "com.seldetra.serversultimate.packe"), null));
        assertFalse(s.general_is_started);
        assertTrue(service.runners.isEmpty());
    }
}
