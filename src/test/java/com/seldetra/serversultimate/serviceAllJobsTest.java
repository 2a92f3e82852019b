/*
 * Exercises the background service's own jobs through the triggers that fire them in the app: the
 * boot broadcast, power, call and Wi-Fi broadcasts, cron ticks, start notifications and mail, log
 * file and log mail limits, locks taken from settings, the tile, action broadcasts, the Locale
 * plugin, remote actions over an rcapp server and the trial check. setUp starts a service through
 * ServiceHost and installs a pack, and helpers from ServerEngineTest add servers and poll with
 * waitFor. startMail points the email settings at a loopback GreenMail SMTPS server and replaces
 * the JVM default SSLContext, which tearDown restores.
 */
package com.seldetra.serversultimate;

import static com.seldetra.serversultimate.threads.ServerEngineTest.addServer;
import static com.seldetra.serversultimate.threads.ServerEngineTest.installPack;
import static com.seldetra.serversultimate.threads.ServerEngineTest.logged;
import static com.seldetra.serversultimate.threads.ServerEngineTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.receivers.listenerLocale;
import com.seldetra.serversultimate.receivers.viewBroadcastReceiver;
import com.seldetra.serversultimate.stubs.VendorWebService;
import com.seldetra.serversultimate.threads.NativeTestUtil;
import com.seldetra.serversultimate.tiles.serviceTile1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The service's own jobs, each from its real trigger. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SMTPS needs the JDK's TLS
public class serviceAllJobsTest {

    Application app;
    serviceAll service;
    /**
     * Null unless a test called startMail, so tearDown stops it only then.
     */
    GreenMail mail;
    /**
     * The JVM default SSLContext saved by startMail before it was replaced; null means there is
     * nothing to restore.
     */
    SSLContext jdkDefault;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = ServiceHost.start();
        // A limit of 1000 entries keeps ordinary tests far from the trim and limit-reached paths;
        // the log test sets its own limits.
        service.settings.settings_log_maxlogkeep = 1000;
        installPack("packb");
    }

    @After
    public void tearDown() {
        if (mail != null) mail.stop();
        if (jdkDefault != null) SSLContext.setDefault(jdkDefault);
    }

    /** A local SMTPS server (loopback) that the mail settings point at; the test trusts its certificate. */
    void startMail() throws Exception {
        // dynamicPort picks a free port, and the real port is read back into the email settings
        // below.
        mail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        mail.start();
        mail.setUser("app@localhost", "app@localhost", "secret");
        // Accepts any certificate so that GreenMail's own certificate passes; installed as the JVM
        // default, it applies to every TLS client in the process until tearDown puts the saved
        // context back.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Must be read before setDefault, or tearDown would restore the trust-all context instead
        // of the original.
        jdkDefault = SSLContext.getDefault();
        SSLContext.setDefault(trustAll);
        service.settings.settings_email_enable = true;
        service.settings.settings_email_host = "127.0.0.1";
        service.settings.settings_email_port = mail.getSmtps().getPort();
        service.settings.settings_email_username = "app@localhost";
        service.settings.settings_email_password = "secret";
    }

    /** Keeps the last SoundPool the app loaded a sound into, so a test can ask what it played. */
    @Implements(SoundPool.class)
    public static class LastSoundPool extends ShadowSoundPool {
        /**
         * Static so a test can reach the shadow afterwards; each load overwrites it, so it holds
         * the most recent pool that loaded a path.
         */
        static ShadowSoundPool last;

        @Override
        @Implementation
        protected int load(String path, int priority) {
            last = this;
            return super.load(path, priority);
        }
    }

    /**
     * Appends a start/stop rule of the given type to the server and returns it; the rule stays in
     * the list, so the caller's later field writes take effect.
     */
    static DataSaveServersStartStop rule(DataSaveServers s, String type) {
        DataSaveServersStartStop r = new DataSaveServersStartStop();
        r.general_type = type;
        s.general_data_startstop.add(r);
        return r;
    }

    @Test
    public void bootBroadcastStartsBootServersAndServiceStartsCleanStartServers() throws Exception {
        service.settings.settings_startonboot = true;
        addServer(service, "iscsi1", "boot1").general_startonboot = true;
        addServer(service, "iscsi1", "clean1").general_startoncleanstart = true;
        addServer(service, "iscsi1", "idle1");
        // Saving and then destroying the service means the boot path must rebuild the servers from
        // stored data.
        service.saveData();
        service.onDestroy();

        new viewBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver is expected to start the service, and that intent is fed to a freshly built
        // service whose onStartCommand handles it as on boot.
        Intent start = shadowOf(app).getNextStartedService();
        serviceAll booted = Robolectric.buildService(serviceAll.class, start).create().startCommand(0, 1).get();
        // Every server must be started except idle1, which has neither flag; the unique id serves
        // as the assertion message.
        for (DataSaveServers s : booted.servers)
            assertEquals(s.general_uniqueid, !s.general_uniqueid.equals("idle1"), s.general_is_started);
    }

    @Test
    public void wifiCallPowerAndCronRulesStartAndStopTheirServers() throws Exception {
        DataSaveServers power = addServer(service, "iscsi1", "power1");
        DataSaveServersStartStop r = rule(power, "power");
        r.general_power_onconndisconn = "connect";
        r.general_power_dostartstop = "startserver";
        DataSaveServers call = addServer(service, "iscsi1", "call1");
        r = rule(call, "call");
        r.general_call_contains_from = "5551";
        r.general_call_dostartstop = "startserver";
        DataSaveServers wifi = addServer(service, "iscsi1", "wifi1");
        r = rule(wifi, "wifi");
        r.general_wifi_onconndisconn = "connect";
        r.general_wifi_wifinetwork = "homenet";
        r.general_wifi_dostartstop = "startserver";
        DataSaveServers cron = addServer(service, "iscsi1", "cron1");
        r = rule(cron, "cronjob");
        // Every minute matches and the rule stops its server, so cron1 is started first to give it
        // something to stop.
        r.general_cronjob_rule = "* * * * *";
        r.general_cronjob_dostartstop = "stopserver";
        service.startServer("cron1");
        // Registers cron1's rule in cronJobs; without this the tick loop below would find no
        // entry.
        service.refreshServerCronjobs(cron);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The incoming number 0205551234 contains 5551, the text the call rule looks for.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0205551234"));
        // A connected Wi-Fi network with SSID homenet is set up before the connectivity broadcast,
        // matching the rule's connect event and network name.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("homenet");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Ticks each scheduler at the current time instead of waiting for a minute boundary; with
        // * * * * * any time matches.
        for (serviceAll.CronEntry e : service.cronJobs)
            e.scheduler.tick(System.currentTimeMillis());

        // Handlers may finish on other threads, so all four server states are polled together.
        assertTrue(waitFor(() -> power.general_is_started && call.general_is_started && wifi.general_is_started && !cron.general_is_started, null));
    }

    @Test
    @Config(shadows = LastSoundPool.class)
    public void serverStartSendsItsEmailAndShowsItsNotification() throws Exception {
        startMail();
        DataSaveServers s = addServer(service, "iscsi1", "note1");
        DataSaveServersNotification n = new DataSaveServersNotification();
        n.general_type = "started";
        n.general_rule = "email";
        n.general_email_to = "admin@localhost";
        // %server_name% is replaced by the server name, so the subject becomes note1 is up.
        n.general_email_subject = "%server_name% is up";
        s.general_data_notifications.add(n);
        n = new DataSaveServersNotification();
        n.general_type = "started";
        n.general_rule = "notification";
        n.general_notif_line1 = "%server_name% started";
        s.general_data_notifications.add(n);
        // One temporary file gives the path for the sound rule, and the same path and toast text
        // are set on the sound, vibrate and toast rules alike.
        File sound = File.createTempFile("sound", ".ogg");
        for (String rule : new String[]{"sound", "vibrate", "toast"}) {
            n = new DataSaveServersNotification();
            n.general_type = "started";
            n.general_rule = rule;
            n.general_path = sound.getPath();
            n.general_toast_text = "%server_name% toast";
            s.general_data_notifications.add(n);
        }

        service.startServer("note1");
        assertTrue(waitFor(() -> mail.getReceivedMessages().length == 1, null));
        assertEquals("note1 is up", mail.getReceivedMessages()[0].getSubject());
        assertTrue(waitFor(() -> {
            for (Notification x : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                if ("note1 started".equals(x.extras.getString(Notification.EXTRA_TITLE))) return true;
            return false;
        }, null));
        // Reads the pool kept by the LastSoundPool shadow registered through @Config; the vibrator
        // is expected to have run for 300 ms.
        assertTrue(LastSoundPool.last.wasPathPlayed(sound.getPath()));
        assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("note1 toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logIsWrittenToFileAndMailedWhenItsLimitIsReached() throws Exception {
        startMail();
        File file = File.createTempFile("servicelog", ".txt");
        service.settings.settings_log_logtofile = true;
        service.settings.settings_log_logtofile_fileloc = file.getPath();
        // The file is capped at 100 bytes with one file kept, and with maxlogkeep at 20 the 21st
        // entry reaches the limit.
        service.settings.settings_log_logtofile_maxfilesize = 100;
        service.settings.settings_log_logtofile_maxfiles = 1;
        service.settings.settings_log_maxlogkeep = 20;
        service.settings.settings_log_limitreachemail = true;
        service.settings.settings_log_limitreachemail_data = "admin@localhost";
        service.applySettings();
        // Clears entries left by setUp and applySettings so counting starts at zero and entry 21
        // is the one that crosses 20.
        service.logEntries.clear();

        // Entries event 0 to event 20: the last one triggers the mail, whose body contains it, and
        // the list is then cleared down to one entry saying it was emailed and cleared.
        for (int i = 0; i < 21; i++)
            service.logMessage("event " + i, "system", "update");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("event 20"));
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("event 20"));
        assertTrue(service.logEntries.size() == 1 && logged(service, "update", "emailed and cleared"));

        // a limit below the trim margin of 10 still holds; a mail that fails is not retried on every entry
        service.settings.settings_log_maxlogkeep = 5;
        service.settings.settings_log_limitreachemail = false;
        for (int i = 0; i < 6; i++)
            service.logMessage("more " + i, "system", "update");
        assertTrue(service.logEntries.size() <= 5);
        // With GreenMail stopped the next limit-reached mail fails, and that failure must be
        // logged as an Email log error.
        mail.stop();
        service.settings.settings_log_limitreachemail = true;
        for (int i = 0; i < 6; i++)
            service.logMessage("again " + i, "system", "update");
        assertTrue(logged(service, "error", "Email log error"));
    }

    @Test
    public void settingsTakeTheLocksAndShowTheRunningNotification() {
        // applySettings must act on these flags at once, holding a wake lock and a Wi-Fi lock and
        // showing a foreground notification that reads Running....
        service.settings.settings_keepdevicealive = true;
        service.settings.settings_keepwifilock = true;
        service.settings.settings_showserviceicon = true;
        service.applySettings();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(service.wifiLock.isHeld());
        assertEquals("Running...", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tileStartsAndStopsItsServers() {
        DataSaveServers s = addServer(service, "iscsi1", "tile1");
        s.general_startontile1 = true;
        serviceTile1 tile = Robolectric.buildService(serviceTile1.class).create().get();
        // The tile sends a start intent instead of calling the service, so the intent is delivered
        // by hand to the service from setUp.
        tile.onClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(s.general_is_started);

        // Makes ActivityManager report the service as running, after which the second click is
        // expected to stop the tile server.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, serviceAll.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        tile.onClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertFalse(s.general_is_started);
    }

    @Test
    public void actionBroadcastAndLocalePluginStartAndStopServers() throws Exception {
        DataSaveServers s = addServer(service, "iscsi1", "act1");
        // The action name is the package name followed by .action.
        String action = service.settings.general_packagename + ".action";
        app.sendBroadcast(new Intent(action).putExtra("data_type", "startserver").putExtra("server_uniqueid", "act1"));
        assertTrue(waitFor(() -> s.general_is_started, null));

        Bundle b = new Bundle();
        b.putString("SETT_DOWHAT", "stopserver");
        b.putStringArrayList("SETT_LOCALSERVERS_SERVERS", new ArrayList<>(Arrays.asList("act1")));
        // The Locale FIRE_SETTING receiver turns the bundle into a service start intent, which is
        // delivered by hand on the next line.
        new listenerLocale().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertFalse(s.general_is_started);
        shadowOf(Looper.getMainLooper()).idle();

        // The single-line form packs key and value pairs between (A) and (B) markers, here
        // data_type switchserver and server_uniqueid act1, which starts the stopped server.
        app.sendBroadcast(new Intent(action).putExtra("data_singleline", "(A)data_type(B)switchserver(A)server_uniqueid(B)act1(A)"));
        assertTrue(waitFor(() -> s.general_is_started, null));
    }

    @Test
    public void actionsForAnotherDeviceReachItsApp() throws Exception {
        // the other device: the setUp's service with its rcapp1 server on loopback
        VendorWebService.start();
        DataSaveServers far = addServer(service, "iscsi1", "far1");
        DataSaveServers rc = addServer(service, "rcapp1", "rc1");
        // The rcapp server listens on a free port, and the saved connection below reuses the same
        // port.
        rc.general_port1 = NativeTestUtil.freePort();
        rc._rc_enableaccessapp = true;
        DataSaveServersUsers user = new DataSaveServersUsers();
        user.general_username = "admin";
        user.general_password = "secret";
        // The user needs both start and stop rights for the two remote actions in this test.
        user._rc_allow_serversstart = user._rc_allow_serversstop = true;
        rc.general_data_users.add(user);
        service.startServer("rc1");
        shadowOf(Looper.getMainLooper()).idle();
        // this device, with its saved connection to the other one
        serviceAll local = ServiceHost.start();
        assertFalse(local.containsServerId("far1"));
        DataSaveServers connection = new DataSaveServers();
        connection.general_uniqueid = "conn1";
        connection.general_ip = "127.0.0.1";
        connection.general_port1 = rc.general_port1;
        connection.general_username = "admin";
        connection.general_password = "secret";
        // The broadcast's remoteserver_uniqueid conn1 selects this saved connection.
        local.remoteServers.add(connection);

        app.sendBroadcast(new Intent(local.settings.general_packagename + ".action").putExtra("data_type", "startserver").putExtra("server_uniqueid", "far1").putExtra("remoteserver_uniqueid", "conn1"));
        assertTrue(waitFor(() -> far.general_is_started, null));

        Bundle b = new Bundle();
        b.putString("SETT_DOWHAT", "stopremoteserver");
        b.putString("SETT_REMOTESERVERS_SERVER_REMOTE", "conn1");
        b.putStringArrayList("SETT_REMOTESERVERS_SERVERS", new ArrayList<>(Arrays.asList("far1")));
        // Cleared so getNextStartedService returns the intent from the Locale receiver and not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        new listenerLocale().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b));
        local.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(waitFor(() -> !far.general_is_started, null));
        // Stops rc1 so its port is released after the test.
        service.stopServer("rc1");
    }

    @Test
    public void periodicTrialCheckStopsAllServersOnceTheTrialHasEnded() throws Exception {
        DataSaveServers s = addServer(service, "iscsi1", "trial1");
        service.startServer("trial1");
        // The trial start is set 8 days back; the periodic check is expected to stop the running
        // server and log an error saying the trial ended.
        new PrefsStore(app).putLong("_time_trialstarted", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        service.startPeriodicCheck();
        assertTrue(waitFor(() -> !s.general_is_started, null));
        assertTrue(logged(service, "error", "trial ended"));
    }
}
