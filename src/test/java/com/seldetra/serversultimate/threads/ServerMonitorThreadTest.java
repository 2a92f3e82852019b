/*
 * Runs a servermonitor1 record that checks an embedded web server by HTTP and counts it as online
 * when the body contains "up". After the online log entry and its toast appear, the web server is
 * stopped and a check is forced with performCheck, so the test does not wait for the next
 * scheduled check. An offline error entry must follow, along with a notification whose title is
 * the record's name.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/** servermonitor1: a monitored local web server going down raises the offline alert; coming up, its toast. */
@RunWith(RobolectricTestRunner.class)
public class ServerMonitorThreadTest {

    @Test
    public void localServerGoingDownRaisesOfflineAlert() throws Exception {
        serviceAll service = ServiceHost.start();
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            // The declared length of 2 matches the two bytes of "up".
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("up".getBytes());
            x.close();
        });
        web.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "servermonitor1", "mon");
        s._servermonitor_type = "http";
        s._servermonitor_host = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        s._servermonitor_timeout = 3000;
        s._servermonitor_check_timeout = 1;
        // A check right after start lets the online state appear without waiting for the interval.
        s._servermonitor_check_afterstartcheck = true;
        s._servermonitor_text_type = "textfound_online";
        s._servermonitor_text_value = "up";
        s._servermonitor_notif_notifoffline = true;
        s._servermonitor_notif_toastonline = true;
        service.startServer("mon");
        assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "update", "Server online"), null));
        // The toast text is the record's name followed by " online...".
        assertTrue(ServerEngineTest.waitFor(() -> "mon online...".equals(ShadowToast.getTextOfLatestToast()), null));

        web.stop(0);
        // performCheck runs on the test thread, and the log entry is then awaited by idling the
        // main looper.
        service.runners.get(0).serverMonitorServer.performCheck();
        assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "error", "Server offline"), null));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is expected to be the offline alert, since only
        // notifoffline is enabled.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("mon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Offline...", n.extras.getString(Notification.EXTRA_TEXT));
        service.stopServer("mon");
    }
}
