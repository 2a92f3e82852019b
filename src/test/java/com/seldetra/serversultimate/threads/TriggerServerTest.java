package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** trigger1: three rules on one URL request each act with their own lines (broadcast, toast, notification). */
@RunWith(RobolectricTestRunner.class)
public class TriggerServerTest {

    @Test
    public void urlRequestRulesEachActWithTheirOwnLines() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "trigger1", "trig");
        s.general_port1 = FtpServerThreadTest.freePort();
        DataSaveServersRules rule = new DataSaveServersRules();
        rule.general_uniqueid = "r1";
        rule._trigger_on = "urlrequest";
        rule._trigger_on_line1 = "/fire";
        rule._trigger_dowhat = "intentsendbroadcast";
        rule._trigger_dowhat_line1 = "com.example.FIRED";
        // "who:trigger" is expected to become an extra named "who" with the value "trigger", as
        // the broadcast check looks for.
        rule._trigger_dowhat_line2 = "who:trigger";
        s.general_data_rules.add(rule);
        s.general_data_rules.add(rule("toast", "toasted"));
        s.general_data_rules.add(rule("notification", "noted"));
        service.startServer("trig");
        String body = null;
        // Retries on ConnectException while the server is starting, up to 52 attempts 100 ms
        // apart, and stops as soon as a body has been read.
        for (int i = 0; body == null; i++) {
            try (InputStream in = new URL("http://127.0.0.1:" + s.general_port1 + "/fire").openStream()) {
                body = new String(in.readAllBytes());
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        // A request that matches the rules is answered with the literal body "triggerserver".
        assertEquals("triggerserver", body);
        // The actions may run after the HTTP reply, so the broadcast is polled for.
        assertTrue(ServerEngineTest.waitFor(() -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("com.example.FIRED".equals(i.getAction()) && "trigger".equals(i.getStringExtra("who"))) return true;
            return false;
        }, null));
        assertEquals("toasted", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("noted", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("line 2", n.extras.getString(Notification.EXTRA_TEXT));
        service.stopServer("trig");
    }

    @Test
    public void intentRuleWithClassFiresForBroadcastToThatClass() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "trigger1", "trig");
        s.general_port1 = FtpServerThreadTest.freePort();
        DataSaveServersRules r = rule("toast", "got it");
        r._trigger_on = "intentreceivedbroadcast";
        r._trigger_on_line1 = "com.example.PING";
        r._trigger_on_line4 = "com.example.Target";
        r.general_uniqueid = "r1";
        DataSaveServersRules other = rule("toast", "other");
        other._trigger_on = r._trigger_on;
        other._trigger_on_line1 = "com.example.OTHER";
        other.general_uniqueid = "r2";
        // The rule for another action is added first, so a wrong match would show the toast
        // "other".
        s.general_data_rules.add(other);
        s.general_data_rules.add(r);
        service.startServer("trig");
        Intent ping = new Intent("com.example.PING").setClassName(RuntimeEnvironment.getApplication(), "com.example.Target");
        // The broadcast is sent through waitFor's second argument, after the server has started.
        assertTrue(ServerEngineTest.waitFor(() -> "got it".equals(ShadowToast.getTextOfLatestToast()),
                () -> RuntimeEnvironment.getApplication().sendBroadcast(ping)));
        // A count of 1 means only the PING rule showed a toast and the OTHER rule never did.
        assertEquals(1, ShadowToast.shownToastCount());
        service.stopServer("trig");
    }

    static DataSaveServersRules rule(String dowhat, String line1) {
        DataSaveServersRules r = new DataSaveServersRules();
        r._trigger_on = "urlrequest";
        r._trigger_on_line1 = "/fire";
        r._trigger_dowhat = dowhat;
        r._trigger_dowhat_line1 = line1;
        r._trigger_dowhat_line2 = "line 2";
        return r;
    }
}
