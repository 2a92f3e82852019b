/*
 * Watches one configured host and raises alerts when it is found online or offline. After startServer
 * runs, a background thread may do one check at once and then schedules repeated checks on a
 * Timer. Each check (performCheck) probes the host by HTTP, ICMP-style reachability or a plain TCP
 * connect, and passes a single online or offline result to notifyStatus. notifyStatus sends email,
 * system notifications, vibration and toasts according to per-server flags. The running flag and
 * checkTimer are shared between the start thread, the timer thread and stop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.os.Vibrator;

import com.seldetra.serversultimate.classes.MailSender;
import com.seldetra.serversultimate.classes.NotificationHelper;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.viewStart1;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ServerMonitorThread extends ServerLauncher {

    public ServerMonitorThread(Context context1, DataSaveSettings settings2, DataSaveServers servers2) {
        super(context1, settings2, servers2);
    }

    /**
     * Created only once the start thread runs, so it is null until then; every cancel on it is
     * wrapped in a try so a null timer is ignored.
     */
    Timer checkTimer;
    /**
     * Last result that produced alerts, "online" or "offline". It starts empty, so the first
     * result always notifies even when only-once mode is on.
     */
    String lastStatus = "";

    // Returns whether the response body means the server counts as online
    public boolean matchesCheckText(String body) {
        boolean ok = true;

        if (servers._servermonitor_text_type.equals("nothing")) {
            ok = true;
            return ok;
        } else if (servers._servermonitor_text_type.equals("textfound_online")) {
            if (body.contains(servers._servermonitor_text_value))
                ok = true;
            else
                ok = false;
        } else if (servers._servermonitor_text_type.equals("textfound_offline")) {
            if (body.contains(servers._servermonitor_text_value))
                ok = false;
            else
                ok = true;
        } else if (servers._servermonitor_text_type.equals("textnotfound_online")) {
            if (!body.contains(servers._servermonitor_text_value))
                ok = true;
            else
                ok = false;
        } else if (servers._servermonitor_text_type.equals("textnotfound_offline")) {
            if (!body.contains(servers._servermonitor_text_value))
                ok = false;
            else
                ok = true;
        } else if (servers._servermonitor_text_type.equals("regexok_online")) {
            Pattern pattern = Pattern.compile(servers._servermonitor_text_value);
            if (pattern.matcher(body).matches())
                ok = true;
            else
                ok = false;
        } else if (servers._servermonitor_text_type.equals("regexok_offline")) {
            Pattern pattern = Pattern.compile(servers._servermonitor_text_value);
            if (pattern.matcher(body).matches())
                ok = false;
            else
                ok = true;
        } else if (servers._servermonitor_text_type.equals("regexnotok_online")) {
            Pattern pattern = Pattern.compile(servers._servermonitor_text_value);
            if (!pattern.matcher(body).matches())
                ok = true;
            else
                ok = false;
        } else if (servers._servermonitor_text_type.equals("regexnotok_offline")) {
            Pattern pattern = Pattern.compile(servers._servermonitor_text_value);
            if (!pattern.matcher(body).matches())
                ok = false;
            else
                ok = true;
        }
        return ok;
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;

        serverThread = new Thread(new Runnable() {
            public void run() {
                try {

                    if (servers._servermonitor_check_afterstartcheck)
                        performCheck();

                    // stop may have run while the first check was in progress; in that case no
                    // timer is scheduled.
                    if (running) {
                        //start the timer
                        try {
                            // Cancels any timer left from an earlier start so two schedules never
                            // run at once; on the first start the field is null and the exception
                            // is ignored.
                            checkTimer.cancel();
                        } catch (Exception e) {
                        }
                        checkTimer = new Timer();
                        // Delay and period are both the configured minutes converted to
                        // milliseconds, for example 5 gives 5 * 60 * 1000 = 300000 ms. A value of
                        // zero or less makes Timer throw IllegalArgumentException, which the outer
                        // catch turns into stopWithLog.
                        checkTimer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                performCheck();
                                // performCheck may have cleared running, for example through the
                                // stop-after-check option. Calling stop here cancels this timer
                                // from inside its own task.
                                if (!running)
                                    stop();
                            }
                        }, servers._servermonitor_check_timeout * 60 * 1000, servers._servermonitor_check_timeout * 60 * 1000);
                        logger.logUpdate("Timeout checking minutes set: " + servers._servermonitor_check_timeout, null);
                    }

                } catch (Exception e) {
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        // Logged as soon as the thread is launched, before any check has run, and startServer always
        // reports success. Failures inside the thread surface later through stopWithLog.
        logger.sendStatus("Server started", "started");

        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        // Clearing running makes any pending or in-progress check stop at its next test of the
        // flag.
        running = false;

        try {
            checkTimer.cancel();
        } catch (Exception e) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }


    /**
     * Called from the start thread and from the timer thread. Each branch catches its own errors
     * and reports them as offline, so exactly one notifyStatus call is made per check.
     */
    public void performCheck() {
        if (!running) {
            stop();
            return;
        }

        try {
            // The port is logged for every type but only the plain connect branch uses it.
            logger.logUpdate("Checking host: '" + servers._servermonitor_host + "' - '" + servers._servermonitor_port + "'", null);

            if (servers._servermonitor_type.equals("http")) {

                try {
                    okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
                    builder.connectTimeout(servers._servermonitor_timeout, TimeUnit.MILLISECONDS);
                    builder.writeTimeout(servers._servermonitor_timeout, TimeUnit.MILLISECONDS);
                    builder.readTimeout(servers._servermonitor_timeout, TimeUnit.MILLISECONDS);
                    okhttp3.OkHttpClient client = builder.build();

                    okhttp3.Request.Builder request = new okhttp3.Request.Builder();
                    request.url(servers._servermonitor_host);
                    request.post(okhttp3.RequestBody.create(null, new byte[0]));

                    // The host setting is used unchanged as the request target. A null result and
                    // a body that fails matchesCheckText are both treated as offline.
                    String html = client.newCall(request.build()).execute().body().string();

                    if (html != null) {
                        if (matchesCheckText(html)) {
                            notifyStatus(true);
                        } else {
                            notifyStatus(false);
                        }
                    } else {
                        notifyStatus(false);
                    }
                } catch (Exception e2) {
                    logger.logError("Error check: '" + e2.getMessage() + "'", null);
                    notifyStatus(false);
                }

            } else if (servers._servermonitor_type.equals("isreachable")) {

                try {
                    // The timeout is in milliseconds. A name that cannot be resolved throws and
                    // counts as offline, the same as a false result.
                    boolean rc = InetAddress.getByName(servers._servermonitor_host).isReachable(servers._servermonitor_timeout);
                    notifyStatus(rc);
                } catch (Exception e2) {
                    logger.logError("Error check: '" + e2.getMessage() + "'", null);
                    notifyStatus(false);
                }

            } else {
                try {
                    // Any probe type other than "http" or "isreachable" falls through to this TCP
                    // connect. A completed connect within the timeout counts as online; with a
                    // timeout of 0 the connect waits with no limit.
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(InetAddress.getByName(servers._servermonitor_host), servers._servermonitor_port), servers._servermonitor_timeout);
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception e3) {
                        }
                    }
                    notifyStatus(true);
                } catch (Exception e2) {
                    logger.logError("Error check: '" + e2.getMessage() + "'", null);
                    notifyStatus(false);
                }

            }
        } catch (Exception e) {
            logger.logError("Error: '" + e.getMessage() + "'", null);
        }

        // When this option is set, the monitor stops after this single check, whether it came from
        // the start thread or the timer.
        if (servers._servermonitor_check_aftercheckstop)
            stop();

    }

    /**
     * The result is always logged, but alerts can be suppressed. In only-once mode the results
     * online, online, offline alert on the first and third only, because an unchanged status
     * returns early.
     */
    public void notifyStatus(boolean live) {
        if (live)
            logger.logUpdate("Server online...", null);
        else
            logger.logError("Server offline...", null);

        if (live && lastStatus.equals("online") && servers._servermonitor_notif_onlyonce)
            return;
        if (!live && lastStatus.equals("offline") && servers._servermonitor_notif_onlyonce)
            return;

        // This is updated only after the early returns, so lastStatus always holds the last status
        // that actually produced alerts.
        if (live)
            lastStatus = "online";
        else
            lastStatus = "offline";

        // do the notifications ---------------------------
        if (servers._servermonitor_notif_emailonline && live) {
            //EMAIL
            MailSender sendToMail = new MailSender(settings);
            // The address list is split on semicolons and one mail is sent per entry: "a@x;b@y"
            // gives two sends. A failed send is logged and the loop continues with the next
            // address.
            for (String to_item : servers._servermonitor_notif_emailonline_data.split("\\;")) {
                // The sender address passed in is the configured email username from the settings.
                String result = sendToMail.sendMail(AppInfo.getAppName(context, "") + " - " + servers.general_name + " online", servers.general_name + " is online...", settings.settings_email_username, to_item);
                if (!result.equals("ok")) {
                    logger.logError("Email notification error: " + result + "...", null);
                }
            }
        }
        if (servers._servermonitor_notif_emailoffline && !live) {
            //EMAIL
            MailSender sendToMail = new MailSender(settings);
            for (String to_item : servers._servermonitor_notif_emailoffline_data.split("\\;")) {
                String result = sendToMail.sendMail(AppInfo.getAppName(context, "") + " - " + servers.general_name + " offline", servers.general_name + " is offline...", settings.settings_email_username, to_item);
                if (!result.equals("ok")) {
                    logger.logError("Email notification error: " + result + "...", null);
                }
            }
        }
        // For SMS, the only action here is logging an error when SMS is switched off in settings.
        if (servers._servermonitor_notif_smsonline && live) {
            //SMS
            if (!settings.settings_sms_enable) {
                logger.logError("SMS has been disabled on the settings page.", null);
            }
        }
        if (servers._servermonitor_notif_smsoffline && !live) {
            //SMS
            if (!settings.settings_sms_enable) {
                logger.logError("SMS has been disabled on the settings page.", null);
            }
        }
        if (servers._servermonitor_notif_notifonline && live) {
            // The system notification opens viewStart1 and is titled with the server name.
            NotificationHelper.showSimpleNotification(context, viewStart1.class, servers.general_name, "Online...", null);
        }
        if (servers._servermonitor_notif_notifoffline && !live) {
            NotificationHelper.showSimpleNotification(context, viewStart1.class, servers.general_name, "Offline...", null);
        }


        if (servers._servermonitor_notif_vibrateonline && live) {
            // Errors from vibration and toasts are swallowed, so a failing alert does not block
            // the alerts that come after it.
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            } catch (Exception e) {
            }
        }
        if (servers._servermonitor_notif_vibrateoffline && !live) {
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            } catch (Exception e) {
            }
        }


        if (servers._servermonitor_notif_toastonline && live) {
            try {
                NotificationHelper.showToast(context, servers.general_name + " online...");
            } catch (Exception e) {
            }
        }
        if (servers._servermonitor_notif_toastoffline && !live) {
            try {
                NotificationHelper.showToast(context, servers.general_name + " offline...");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getThreadClassName() {
        // Fixed identifier string for this thread type, returned on every call.
        return "ClassThreadServerMonitor";
    }

}
