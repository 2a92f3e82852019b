/*
 * The SMS gateway: sends SMS through the phone's SmsManager and email through MailSender (the
 * app's email settings, or the server's own mail server when set). With HTTP access on it serves
 * the gateway's web page: every connection the allow list accepts goes to an SmsRequestThread,
 * which calls sendSms and sendEmail. stop closes the listening socket, which ends the accept loop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.telephony.SmsManager;

import com.seldetra.serversultimate.classes.MailSender;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;

import java.net.Socket;

public class SmsServer extends ServerLauncher {

    public SmsServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadSMS";
    }

    @Override
    public boolean startServer() {
        if (servers._sms_starthttp)
            return startAccepting(new ClientHandler() {
                public void serve(Socket socket) throws Exception {
                    new SmsRequestThread(socket, SmsServer.this).start();
                }
            });
        logger.sendStatus("Starting server", "starting");
        running = true;
        logger.sendStatus("Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running = false;
        try {
            listenSocket.close();
        } catch (Exception e) {
        }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    /**
     * Sends an SMS to one number; [0] is "okmaybe" once the phone has taken it (delivery is not
     * confirmed) or "error", [1] the message.
     */
    public String[] sendSms(Context context, String to, String from, String body, String subject, String reference, int part, String id, long date, String showdate) {
        if (!settings.settings_sms_enable)
            return new String[]{"error", "SMS has been disabled on the settings page."};
        if (to.trim().equals("") || body.equals(""))
            return new String[]{"error", "No number or message given."};
        try {
            SmsManager sms = SmsManager.getDefault();
            int parts = 1;
            try { parts = sms.divideMessage(body).size(); } catch (Exception e) { } // not on every phone/host
            if (parts > 1)
                sms.sendMultipartTextMessage(to.trim(), null, sms.divideMessage(body), null, null);
            else
                sms.sendTextMessage(to.trim(), null, body, null, null);
            logger.logUpdate("SMS sent to " + to.trim() + " (" + showdate + ")", null);
            return new String[]{"okmaybe", "SMS handed to the phone for " + to.trim()};
        } catch (Exception e) {
            logger.logError("SMS sending error: " + e.getMessage(), null);
            return new String[]{"error", "" + e.getMessage()};
        }
    }

    /**
     * Sends an email to the given recipients (";"-separated); "ok" or the error.
     */
    public String sendEmail(String to, String subject, String body, String from, String reference, int part, String id, long date, String showdate) {
        MailSender sender = servers._sms_usecustomemailserver
                ? new MailSender(servers._sms_mail_host, servers._sms_mail_port, servers._sms_mail_username, servers._sms_mail_password)
                : new MailSender(settings);
        if (subject.equals(""))
            subject = AppInfo.getAppName(context, "") + " - " + servers.general_name + " (" + showdate + ")";
        if (from.equals(""))
            from = servers._sms_usecustomemailserver ? servers._sms_mail_username : settings.settings_email_username;
        String result = sender.sendMail(subject, body, from, to);
        if (result.equals("ok"))
            logger.logUpdate("Email sent to " + to, null);
        else
            logger.logError("Email sending error: " + result, null);
        return result;
    }
}
