package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Issue 9, trigger1: a URL-request rule fires its broadcast action. */
@RunWith(RobolectricTestRunner.class)
public class TriggerServerTest {

    @Test
    public void urlRequestRuleSendsItsBroadcast() throws Exception {
        serviceAll service = ServiceHost.start();
        DataSaveServers s = ServerEngineTest.addServer(service, "trigger1", "trig");
        s.general_port1 = FtpServerThreadTest.freePort();
        DataSaveServersRules rule = new DataSaveServersRules();
        rule.general_uniqueid = "r1";
        rule._trigger_on = "urlrequest";
        rule._trigger_on_line1 = "/fire";
        rule._trigger_dowhat = "intentsendbroadcast";
        rule._trigger_dowhat_line1 = "com.example.FIRED";
        rule._trigger_dowhat_line2 = "who:trigger";
        s.general_data_rules.add(rule);
        service.startServer("trig");
        String body = null;
        for (int i = 0; body == null; i++) {
            try (InputStream in = new URL("http://127.0.0.1:" + s.general_port1 + "/fire").openStream()) {
                body = new String(in.readAllBytes());
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        assertEquals("triggerserver", body);
        assertTrue(ServerEngineTest.waitFor(() -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("com.example.FIRED".equals(i.getAction()) && "trigger".equals(i.getStringExtra("who"))) return true;
            return false;
        }, null));
        service.stopServer("trig");
    }
}
