/*
 * Starts the SMS server with its HTTP gateway page on a free port, requests the send page over
 * HTTP, and checks both the page that comes back and the message that Robolectric's SMS manager
 * shadow recorded. One test sends without credentials. The other logs in as a configured user
 * whose password contains a colon. Each test enables SMS in the service settings and sets the
 * port, the HTTP flag and any users on the object returned by addServer before it calls
 * startServer.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** sms1: an SMS sent from the gateway's web page. */
@RunWith(RobolectricTestRunner.class)
public class SmsServerTest {

    /** The gateway page's answer to a send to 5551234, once the server listens; login is "user:password" or null. */
    static String send(int port, String body, String login) throws Exception {
        // Only a ConnectException, meaning nothing listens yet, is retried: attempts run for i = 0
        // to 51, with a 100 ms sleep after each failure before the throw at i = 51, so about 5 s
        // in total; any other IOException propagates at once.
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/send.htm?smsto=5551234&" + body).openConnection();
                if (login != null)
                    c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(login.getBytes()));
                // Bounds the wait for the page once connected; getInputStream throws an
                // IOException on an HTTP error status, which the ConnectException branch does not
                // catch.
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes());
                }
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void smsFromTheGatewayPageIsSentAndAnswered() throws Exception {
        serviceAll service = ServiceHost.start();
        service.settings.settings_sms_enable = true;
        DataSaveServers s = ServerEngineTest.addServer(service, "sms1", "sms");
        s.general_port1 = FtpServerThreadTest.freePort();
        s._sms_starthttp = true;
        service.startServer("sms");
        // "hello+there" is form-encoded; the plus decodes to a space, which the assertion on the
        // sent text expects.
        String page = send(s.general_port1, "smsbody=hello+there", null);
        assertTrue(page, page.contains("The SMS has been sent!"));
        // The destination comes from the smsto parameter that send always puts in the URL.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals("hello there", sent.getText());
        service.stopServer("sms");
    }

    @Test
    public void userWhosePasswordHasAColonCanSend() throws Exception {
        serviceAll service = ServiceHost.start();
        service.settings.settings_sms_enable = true;
        DataSaveServers s = ServerEngineTest.addServer(service, "sms1", "sms");
        s.general_port1 = FtpServerThreadTest.freePort();
        s._sms_starthttp = true;
        DataSaveServersUsers u = new DataSaveServersUsers();
        u.general_username = "ann";
        u.general_password = "pa:ss";
        s.general_data_users.add(u);
        service.startServer("sms");
        String page = send(s.general_port1, "smsbody=hi", "ann:pa:ss");
        assertTrue(page, page.contains("The SMS has been sent!"));
        service.stopServer("sms");
    }
}
