/*
 * Runs as a long-lived Android service that owns the local server records, the remote-control
 * connections and the settings, and starts or stops one ServerManager runner per local server.
 * Control reaches it through start commands (widget, boot, tile, action), broadcast receivers for
 * log, status, action, connectivity, battery and phone-state events, cron schedules and a periodic
 * trial timer, and most of these paths end in startServer, stopServer or restartServer followed by
 * saveData. The runners list and each record's general_is_started flag describe running state
 * together, so the methods that change one also change the other. Messages go through logMessage
 * and recordLog into an in-memory list that may also be written to a rotating file and mailed once
 * a size limit is passed. Remote commands run on background threads that send an HTTP request to
 * another device and report back through toasts posted to the main handler.
 */
package com.seldetra.serversultimate;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.DataUpgrader;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.MailSender;
import com.seldetra.serversultimate.classes.NetworkManager;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.NotificationHelper;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.scheduler.CronJob;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.threads.ServerManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.widget.providerWidget;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.net.URLEncoder;

/**
 * onStartCommand returns START_STICKY, so after the process is killed the system may recreate the
 * service, which reruns onCreate, reloads the data and resets every server to stopped before the
 * clean-start servers are started again.
 */
public class serviceAll extends Service {
    /**
     * Live runners, one per started server id in normal use: startServer stops and removes any
     * older runner with the same id before adding a new one, and stopServers(null) empties the
     * list. The widget, restart and status code look servers up here by general_uniqueid and by
     * isRunning().
     */
    public ArrayList<ServerManager> runners = new ArrayList<ServerManager>();
    /**
     * In-memory log, one map per entry with the keys time, from, server_uniqueid, server_name,
     * server_type, connection_ip, data_type and data_message, as filled by recordLog.
     * trimLogEntries keeps its size near settings_log_maxlogkeep and mailLog empties it after
     * building the mail body.
     */
    public ArrayList<HashMap<String, String>> logEntries = new ArrayList<HashMap<String, String>>();

    /**
     * Local server records, replaced by the loaded list in loadData. Their general_is_started
     * flags and statistics fields are kept in step with runners by the start and stop methods and
     * written to storage by saveData.
     */
    public ArrayList<DataSaveServers> servers = new ArrayList<DataSaveServers>();
    /**
     * Connections to other devices, looked up by general_uniqueid when a remote action or remote
     * widget command names one; none of them ever gets a local runner.
     */
    public ArrayList<DataSaveServers> remoteServers = new ArrayList<DataSaveServers>();
    /**
     * Defaults used until loadData replaces them; note that the first logMessage in onCreate runs
     * before loadData, so it sees these defaults.
     */
    public DataSaveSettings settings = new DataSaveSettings();

    /**
     * Created in onCreate, so it is bound to the looper of the thread running onCreate. Background
     * threads and the trial timer post their toasts, notifications and checkTrial calls through
     * it.
     */
    public Handler handler;
    /**
     * Handed out by onBind so that clients in the same process get this service instance through
     * LocalBinder.getService().
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Created first in onCreate; syncPreferences mirrors settings into it and the widget code
     * reads the data_widgets entry from it.
     */
    PrefsStore prefs = null;
    /**
     * Left null if the NotificationHelper constructor throws; every use of it below sits inside a
     * try block, so a missing helper only skips the notification.
     */
    public NotificationHelper notifications;

    /**
     * One entry per scheduled cronjob trigger, holding its scheduler and the server record it
     * belongs to; scheduleCronjobs rebuilds the whole list and updateServerCronjobs replaces only
     * the entries whose server id matches.
     */
    ArrayList<CronEntry> cronJobs = new ArrayList<CronEntry>();

    /**
     * Created only when the app is not the full version; the timer from startPeriodicCheck posts
     * it to handler, so checkTrial runs on the handler's thread.
     */
    public Runnable trialCheckTask;

    /**
     * Fills in missing identifiers on every local and remote server record and on the settings,
     * renames one old server type, defaults the shell type, then lets DataUpgrader upgrade the
     * data if it reports a need. The records are changed in place and the same object is returned,
     * so passing the live lists (as saveNormalizedData does) also changes the live records. A null
     * argument skips the three blocks and is passed on to DataUpgrader.needsUpgrade as it is.
     */
    public DataSaveAll normalizeData(DataSaveAll data) {
        if (data != null && data._data_servers != null) {
            // Built once before the loop; every id generator in the loop receives this same mini
            // list of the local servers.
            ArrayList<DataSaveServersMini> serversMini = NetworkUtils.toMiniList(data._data_servers);
            for (DataSaveServers item : data._data_servers) {
                // An id counts as missing when it is null or shorter than 3 characters after
                // trimming; for example " ab " trims to "ab", length 2, and is replaced with a
                // generated id.
                if (item.general_uniqueid == null || item.general_uniqueid.trim().length() < 3)
                    item.general_uniqueid = DataSaveUtils.generateMiniId(serversMini);

                // The short id has a lower bar of 2 characters: "x" is replaced, while "xy" is
                // kept.
                if (item.general_uniqueid_short == null || item.general_uniqueid_short.trim().length() < 2)
                    item.general_uniqueid_short = DataSaveUtils.generateMiniShortId(serversMini);

                // A number of 0 marks an unset record number, so it gets the next number from the
                // mini list.
                if (item.general_uniqueid_number == 0)
                    item.general_uniqueid_number = DataSaveUtils.nextMiniNumber(serversMini);

                // Records stored with the old type name "phplighttpd1" are rewritten to
                // "lighttpdphp1", so later code comparing server types sees only the new name.
                if (item.general_servertype.equals("phplighttpd1"))
                    item.general_servertype = "lighttpdphp1";

                // A null shell type becomes "auto".
                if (item.general_shell_type == null)
                    item.general_shell_type = "auto";
            }
        }
        // Remote records get the same id filling, but measured against a mini list of the remote
        // servers only; the type rename and shell default are not applied to them.
        if (data != null && data._data_remotecontrol_servers != null) {
            ArrayList<DataSaveServersMini> serversRemoteMini = NetworkUtils.toMiniList(data._data_remotecontrol_servers);
            for (DataSaveServers item : data._data_remotecontrol_servers) {
                if (item.general_uniqueid == null || item.general_uniqueid.trim().length() < 3)
                    item.general_uniqueid = DataSaveUtils.generateMiniId(serversRemoteMini);

                if (item.general_uniqueid_short == null || item.general_uniqueid_short.trim().length() < 2)
                    item.general_uniqueid_short = DataSaveUtils.generateMiniShortId(serversRemoteMini);

                if (item.general_uniqueid_number == 0)
                    item.general_uniqueid_number = DataSaveUtils.nextMiniNumber(serversRemoteMini);
            }
        }
        // Settings ids are random upper-case alphanumeric strings, 9 characters for the id and 3
        // for the short id, and the record number defaults to 1. These lengths meet the 3- and
        // 2-character checks above.
        if (data != null && data._data_settings != null) {
            if (data._data_settings.general_uniqueid == null || data._data_settings.general_uniqueid.trim().length() < 3)
                data._data_settings.general_uniqueid = NetworkUtils.randomUpperAlphaNumeric(9);

            if (data._data_settings.general_uniqueid_short == null || data._data_settings.general_uniqueid_short.trim().length() < 2)
                data._data_settings.general_uniqueid_short = NetworkUtils.randomUpperAlphaNumeric(3);

            if (data._data_settings.general_uniqueid_number == 0)
                data._data_settings.general_uniqueid_number = 1;
        }
        // Runs after the id filling, so the upgrader receives records whose ids are already set.
        if (DataUpgrader.needsUpgrade(data))
            DataUpgrader.upgradeAll(data);
        return data;
    }

    /**
     * Linear search by exact, case-sensitive id over the local servers only; remote servers are
     * not searched.
     */
    public boolean containsServerId(String id) {
        for (DataSaveServers item : servers) {
            if (item.general_uniqueid.equals(id))
                return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one local server has exactly the given type string.
     */
    public boolean hasServerType(String type) {
        for (DataSaveServers item : servers) {
            if (item.general_servertype.equals(type))
                return true;
        }
        return false;
    }

    /**
     * Becomes true on the first check that finds the trial expired, so the toast and the log line
     * appear once, while the servers are still stopped and saved on every later check.
     */
    boolean trialEnded = false;

    /**
     * Starts the local server with the given id unless a runner for it is running and its record
     * is already flagged started. Otherwise it stops and removes any runner with that id, then
     * creates, starts and registers a new ServerManager for the matching record, flags it started
     * and updates its start statistics. An unknown id changes nothing, and every exception is
     * swallowed, so a failed start leaves the state as far as it got.
     */
    public void startServer(String serverid) {
        try {
            // check already running
            boolean _started_already = false;
            // Set only when a running runner was found and the record also says started; both must
            // hold for the early return below.
            boolean _started_already_real = false;
            for (ServerManager item : runners) {
                try {
                    if (item.servers.general_uniqueid.equals(serverid)) {
                        if (item.isRunning()) {
                            _started_already = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // A running runner whose record is not flagged started (or the reverse) counts as out
            // of step, so it falls through and is torn down and rebuilt instead of being left
            // alone.
            if (_started_already) {
                // check if the server object is running
                for (DataSaveServers itemg : servers) {
                    try {
                        if (itemg.general_uniqueid.equals(serverid) && itemg.general_is_started) {
                            _started_already_real = true;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (_started_already && _started_already_real)
                return;

            // remove old entry
            for (Iterator<ServerManager> it = runners.iterator(); it.hasNext(); ) {
                // Removal goes through the iterator because removing from runners inside a
                // for-each would throw ConcurrentModificationException.
                ServerManager item = it.next();
                if (item.servers.general_uniqueid.equals(serverid)) {
                    try {
                        if (item.isRunning())
                            item.stop();
                    } catch (Exception e) {
                    }
                    try {
                        it.remove();
                    } catch (Exception e) {
                    }
                }
            }

            // add to list
            for (DataSaveServers itemg : servers) {
                try {
                    if (itemg.general_uniqueid.equals(serverid)) {
                        // Each runner receives the shared settings, its own record and a mini list
                        // of all local servers built at the moment of the start.
                        ServerManager item = new ServerManager(this, settings, itemg, NetworkUtils.toMiniList(servers));
                        item.start();
                        runners.add(item);
                        itemg.general_is_started = true;
                        itemg.statistics_startedtimes++;
                        // Start time in epoch milliseconds; stopServer and stopServers add the
                        // time since this value to statistics_runningtime_total and then reset it
                        // to 0.
                        itemg.statistics_startedlast = new Date().getTime();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and removes every runner with the given id, then marks the matching record stopped and
     * adds the time since its last start to its total running time. Example:
     * statistics_startedlast 1,000,000 and a current time of 1,600,000 add 600,000 ms. An unknown
     * id changes nothing, and each step's exceptions are swallowed so one bad runner does not
     * block the others.
     */
    public void stopServer(String serverid) {
        try {
            // remove from list
            for (Iterator<ServerManager> it = runners.iterator(); it.hasNext(); ) {
                ServerManager item = it.next();
                try {
                    if (item.servers.general_uniqueid.equals(serverid)) {
                        try {
                            if (item.isRunning()) {
                                item.stop();
                            }
                        } catch (Exception e) {
                        }
                        // Removal is through the iterator for the same
                        // ConcurrentModificationException reason as in startServer.
                        it.remove();
                    }
                } catch (Exception e) {
                }
            }

            // set server object state to stopped
            for (DataSaveServers itemg : servers) {
                try {
                    if (itemg.general_uniqueid.equals(serverid)) {
                        itemg.general_is_started = false;

                        // A start time of 0 or 1 means no start was recorded, so nothing is added;
                        // this keeps a second stop of the same server from counting time twice
                        // once the value below is reset.
                        if (itemg.statistics_startedlast > 1)
                            itemg.statistics_runningtime_total = itemg.statistics_runningtime_total + (new Date().getTime() - itemg.statistics_startedlast);

                        // Cleared so that a later stop without a new start adds nothing.
                        itemg.statistics_startedlast = 0;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces servers, settings and remoteServers with the stored and normalized data. If loading
     * or normalizing throws, or the result has no data, the catch keeps the fields as they were,
     * and the null checks after it guarantee that none of the three is left null.
     */
    public void loadData() {
        try {
            DataSaveAll data = DataSaveUtils.loadDataSaveAll(this);
            data = normalizeData(data);
            servers = data._data_servers;
            settings = data._data_settings;
            remoteServers = data._data_remotecontrol_servers;
        } catch (Exception e) {

        }

        // A stored null list becomes an empty list, so the many for-each loops over servers can
        // run without null checks.
        if (servers == null)
            servers = new ArrayList<DataSaveServers>();

        // A fresh settings object gets ids by the same rules as normalizeData; loaded settings
        // skip this because normalizeData has already filled them.
        if (settings == null) {
            settings = new DataSaveSettings();

            if (settings.general_uniqueid == null || settings.general_uniqueid.trim().length() < 3)
                settings.general_uniqueid = NetworkUtils.randomUpperAlphaNumeric(9);

            if (settings.general_uniqueid_short == null || settings.general_uniqueid_short.trim().length() < 2)
                settings.general_uniqueid_short = NetworkUtils.randomUpperAlphaNumeric(3);

            if (settings.general_uniqueid_number == 0)
                settings.general_uniqueid_number = 1;
        }

        // Same guarantee for the remote list, which the remote lookups iterate without checks.
        if (remoteServers == null)
            remoteServers = new ArrayList<DataSaveServers>();
    }

    /**
     * onCreate calls this right after loadData, while runners is still empty, so any record saved
     * as started would not match a runner; clearing the flags and start times restores the
     * pairing. It then fills the package names in settings, each lookup in its own try so one
     * failure keeps the others.
     */
    public void initPackageNames() {
        // always set all to non started since started==closed
        for (DataSaveServers item : servers) {
            item.general_is_started = false;
            item.statistics_startedlast = 0;
        }

        try {
            settings.general_packagename = AppInfo.getPackageNameFor(this, "");
        } catch (Exception e) {
        }
        try {
            settings.general_packagename_free = AppInfo.getPackageNameFor(this, "free");
        } catch (Exception e) {
        }
        try {
            settings.general_packagename_paid = AppInfo.getPackageNameFor(this, "paid");
        } catch (Exception e) {
        }
        try {
            // The service package name is looked up with the "free" variant, the same argument as
            // general_packagename_free above.
            settings.general_packagename_service = AppInfo.getPackageNameFor(this, "free");
        } catch (Exception e) {
        }
    }

    /**
     * Writes the current three fields through DataSaveUtils as they are, with no normalization;
     * most state-changing paths call this right after changing runners or flags.
     */
    public void saveData() {
        DataSaveAll data = new DataSaveAll();
        data._data_servers = servers;
        data._data_settings = settings;
        data._data_remotecontrol_servers = remoteServers;
        DataSaveUtils.saveDataSaveAll(this, data);
    }

    /**
     * Same as saveData but runs normalizeData first, which fills missing ids on the live records
     * themselves because the wrapper holds the same lists.
     */
    public void saveNormalizedData() {
        DataSaveAll data = new DataSaveAll();
        data._data_servers = servers;
        data._data_settings = settings;
        data._data_remotecontrol_servers = remoteServers;
        DataSaveUtils.saveDataSaveAll(this, normalizeData(data));
    }

    /**
     * Returns at once in the full version or while the trial is still valid. After expiry it shows
     * the toast and logs the error once (guarded by trialEnded), then stops all servers and saves
     * on every run. The 30-minute timer from startPeriodicCheck posts it to handler, so the Toast
     * call runs on the handler's thread.
     */
    public void checkTrial() {
        if (AppInfo.isFullVersion())
            return;
        try {
            // trial still valid, return;
            if (!TrialManager.isTrialExpired(this))
                return;
            // trial has ended
            if (!trialEnded) {
                try {
                    Toast.makeText(serviceAll.this, "All servers stopped: your trial of " + AppInfo.getAppName(this, "") + " has ended, please buy the full version.", Toast.LENGTH_LONG).show();
                } catch (Exception eeee) {
                }
            }
            if (!trialEnded) {
                logMessage("Stopping all, trial ended...", "system", "error");
            }
            trialEnded = true;
            try {
                // stopServers(null) can throw from a runner's stop, so it has its own try, and
                // saveData still runs afterward.
                stopServers(null);
            } catch (Exception t) {
            }
            ;
            saveData();
        } catch (Exception e) {
        }
    }

    /**
     * Copies three settings into the preferences store, writing each one only when it differs from
     * the stored value. Each copy is in its own try, so a null prefs or a null setting only skips
     * that copy.
     */
    public void syncPreferences() {
        try {
            if (settings.settings_saveloc_tosdcard != prefs.getBoolean("settings_savesettingstosd", false))
                prefs.putBoolean("settings_savesettingstosd", settings.settings_saveloc_tosdcard);
        } catch (Exception rr) {
        }

        try {
            // The encryption password is written only together with a change of the enabled flag;
            // a changed password with an unchanged flag is not copied here.
            if (settings.settings_encrypt_enabled != prefs.getBoolean("settings_encryption_enabled", false)) {
                prefs.putBoolean("settings_encryption_enabled", settings.settings_encrypt_enabled);
                prefs.putString("settings_encryption_password", settings.settings_encrypt_password);
            }
        } catch (Exception rr) {
        }

        try {
            if (!settings.settings_layout_type.equals(prefs.getString("settings_themetype", "light")))
                prefs.putString("settings_themetype", settings.settings_layout_type);
        } catch (Exception rr) {
        }
    }

    /**
     * Reapplies the current settings: preferences, the service notification, the wake and Wi-Fi
     * locks, then the log file. The lock methods release before acquiring, so calling this again
     * does not stack locks.
     */
    public void applySettings() {
        syncPreferences();
        updateForegroundNotification();
        acquireWakeLock();
        acquireWifiLock();
        setupLogFile();
    }

    /**
     * Writes only the record's message and a newline, with no level or logger prefix; recordLog
     * puts its own timestamp and server name into the message.
     */
    private static class LogFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            StringBuffer text = new StringBuffer();
            text.append(record.getMessage()).append("\n");
            return text.toString();
        }
    }

    /**
     * Null until setupLogFile runs; recordLog's file write sits inside a try, so a logger that was
     * never set up only skips the file line.
     */
    Logger logger;

    /**
     * Attaches a rotating FileHandler to the class-named logger, but only when that logger has no
     * handlers yet. Logger.getLogger returns the same logger for the same name within the process,
     * so later calls leave the existing handler and its file location and size in place.
     */
    public void setupLogFile() {
        try {
            logger = Logger.getLogger(serviceAll.class.getName());
            java.util.logging.Handler[] handlers = logger.getHandlers();
            if (handlers.length == 0) {
                java.util.logging.Handler[] handlers2 = logger.getHandlers();
                for (java.util.logging.Handler handler : handlers2) {
                    logger.removeHandler(handler);
                }
                // The size setting is in kilobytes: 512 becomes 524,288 bytes per file, rotating
                // across settings_log_logtofile_maxfiles files, and the final true appends to
                // files already there.
                FileHandler _handler = new FileHandler(settings.settings_log_logtofile_fileloc, settings.settings_log_logtofile_maxfilesize * 1024, settings.settings_log_logtofile_maxfiles, true);
                _handler.setFormatter(new LogFormatter());
                logger.addHandler(_handler);
                // Keeps log lines out of the parent handlers, so they are written only to this
                // file.
                logger.setUseParentHandlers(false);
            }
        } catch (Exception ew) {
        }
    }

    /**
     * Removes any current foreground notification first, then shows the "Running..." notification
     * through NotificationHelper only when showserviceicon is set, so turning the setting off
     * leaves no notification.
     */
    public void updateForegroundNotification() {
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
        if (settings.settings_showserviceicon) {
            try {
                notifications.showNotification(AppInfo.getAppName(this, ""), "Running...", false);
            } catch (Exception ew) {
            }
        }
    }

    /**
     * Returns the same binder to every client; its getService gives direct access to this instance
     * and all its public fields.
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * In-process binder; callers cast the IBinder to LocalBinder and call getService to reach the
     * service object.
     */
    public class LocalBinder extends Binder {
        public serviceAll getService() {
            return serviceAll.this;
        }
    }

    /**
     * Sets the service up in a fixed order: the preferences and notification helper, fresh runners
     * and logEntries before the first logMessage, loadData before initPackageNames and
     * applySettings so both see the stored settings, the receivers, the handler before the trial
     * timer posts to it, then clean-start servers and cron schedules.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before anything else because syncPreferences and the widget code read it.
        prefs = new PrefsStore(this);

        try {
            notifications = new NotificationHelper(this);
        } catch (Exception ew) {
        }

        // generate new id
        try {
            // A fresh notification id on each service creation; this fails quietly when the helper
            // could not be built.
            notifications.generateNotificationId();
        } catch (Exception ew) {
        }

        Intent serviceIntent = new Intent(AppInfo.getPackageNameFor(this, "") + ".log");
        // Reset before logging, because logMessage appends to logEntries through recordLog.
        runners = new ArrayList<ServerManager>();
        logEntries = new ArrayList<HashMap<String, String>>();
        // The logger is still null at this point, so this entry is kept in memory only and never
        // reaches the log file.
        logMessage("Service starting...", "system", "update");

        loadData();
        initPackageNames();

        // setup
        try {
            // The log, status and action receivers listen on actions formed from the package name
            // plus ".log", ".status" or ".action"; each registration has its own try, so one
            // failure does not block the others.
            registerReceiver(logReceiver, new IntentFilter(AppInfo.getPackageNameFor(this, "") + ".log"));
        } catch (Exception r) {
        }
        ;
        try {
            registerReceiver(statusReceiver, new IntentFilter(AppInfo.getPackageNameFor(this, "") + ".status"));
        } catch (Exception r) {
        }
        ;
        try {
            registerReceiver(actionReceiver, new IntentFilter(AppInfo.getPackageNameFor(this, "") + ".action"));
        } catch (Exception r) {
        }
        ;

        try {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception r) {
        }
        ;
        try {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state right away; because powerState starts empty, that first call always
            // passes the repeat check and runs the matching power rules.
            registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        } catch (Exception r) {
        }
        ;

        IntentFilter k = new IntentFilter();
        k.addAction("android.intent.action.PHONE_STATE");
        // A priority of 999 places this receiver ahead of lower-priority receivers when the
        // broadcast is delivered in order.
        k.setPriority(999);
        try {
            registerReceiver(phoneStateReceiver, k);
        } catch (Exception fd) {
        }

        try {
            // The no-argument Handler binds to the looper of the thread that runs onCreate, so
            // work posted to it later runs there.
            handler = new Handler();
        } catch (Exception e) {
        }

        // Only the non-full version creates the trial task and starts the 30-minute timer; in the
        // full version trialCheckTask stays null and the timer is never created.
        if (!AppInfo.isFullVersion()) {
            try {
                trialCheckTask = new Runnable() {
                    public void run() {
                        checkTrial();
                    }
                };
            } catch (Exception e) {
            }

            startPeriodicCheck();
        }

        // Applied after loadData so the locks, notification and log file follow the stored
        // settings.
        applySettings();

        // Starts the clean-start servers first, so their running state is set before the cron
        // schedules are built from the same records.
        startCleanStartServers();
        scheduleCronjobs();
        // Records the service start time in epoch milliseconds under stats_servicestarted.
        prefs.putLong("stats_servicestarted", new Date().getTime());
        logMessage("Service started...", "system", "update");
    }

    /**
     * Stops every server and saves before tearing down, so the running times added by the stop are
     * part of the saved data. It then removes the trial callback, cancels the timer, unregisters
     * each receiver in its own try, and releases both locks last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            stopServers(null);
        } catch (Exception e) {
        }

        try {
            saveData();
        } catch (Exception e) {
        }

        try {
            runners.clear();
        } catch (Exception eee) {
        }

        try {
            stopForeground(true);
        } catch (Exception e) {
        }

        try {
            // Removing the callback only drops a check that is waiting on the handler; the timer
            // is cancelled separately below so that no new posts arrive.
            handler.removeCallbacks(trialCheckTask);
        } catch (Exception e) {
        }
        ;
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        ;

        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(logReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(ignoredReceiver);
        } catch (Exception ew) {
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception rr) {
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }

        // stop locks
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Every exception from handleStartCommand is swallowed, including a restart with a null
     * intent, which START_STICKY allows when no start is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleStartCommand(intent, flags, startId);
        } catch (Exception ef) {
        }
        return Service.START_STICKY;
    }

    // locks wake and wifi
    String wakeLockTag = "Ice Cold Apps";
    /**
     * Held while settings_keepdevicealive is set; it is not reference counted, so one release
     * frees it however often it was acquired.
     */
    PowerManager.WakeLock wakeLock = null;

    /**
     * Safe to call when no lock is held; the field is cleared so acquireWakeLock builds a new
     * lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Always releases first, so the null check below always passes and the lock type follows the
     * current settings: FULL_WAKE_LOCK when the full option is set, otherwise PARTIAL_WAKE_LOCK.
     * With keepdevicealive off, the method only releases.
     */
    public void acquireWakeLock() {
        releaseWakeLock();
        if (settings.settings_keepdevicealive) {
            if (wakeLock == null) {
                if (settings.settings_keepdevicealive_full)
                    logMessage("Full keep alive lock set...", "system", "update");
                else
                    logMessage("Keep alive lock set...", "system", "update");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (settings.settings_keepdevicealive_full)
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                else
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                wakeLock.setReferenceCounted(false);
            }
            // Acquired without a timeout, so it stays held until the next applySettings or
            // onDestroy releases it.
            wakeLock.acquire();
        }
    }

    /**
     * Held while settings_keepwifilock is set; not reference counted, same as the wake lock.
     */
    WifiManager.WifiLock wifiLock = null;
    String wifiLockTag = "Ice Cold Apps";

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Releases and, when the setting is on, creates and acquires a new lock; the one-argument
     * createWifiLock makes a WIFI_MODE_FULL lock. The WifiManager is taken from the application
     * context.
     */
    public void acquireWifiLock() {
        releaseWifiLock();
        if (settings.settings_keepwifilock) {
            if (wifiLock == null) {
                logMessage("Wifi lock set...", "system", "update");
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(wifiLockTag);
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }
    }

    /**
     * With null, each local record not flagged started gets a new runner directly, without the
     * runner check that startServer does; with a list, each id goes through startServer, which
     * does that check.
     */
    public void startServers(ArrayList<DataSaveServers> list) {
        if (list == null) {
            for (DataSaveServers item : servers) {
                if (!item.general_is_started) {
                    ServerManager item2 = new ServerManager(this, settings, item, NetworkUtils.toMiniList(servers));
                    item2.start();
                    runners.add(item2);
                    item.general_is_started = true;
                    item.statistics_startedtimes++;
                    item.statistics_startedlast = new Date().getTime();
                }
            }
        } else {
            for (DataSaveServers item : list) {
                startServer(item.general_uniqueid);
            }
        }
    }

    /**
     * With null, stops every running runner, empties runners, adds the running time of started
     * records and clears every started flag. Unlike stopServer, an exception from a runner's stop
     * here leaves the method and reaches the caller; onDestroy and checkTrial wrap the call, and
     * handleActionBroadcast logs it. With a list, each id goes through stopServer.
     */
    public void stopServers(ArrayList<DataSaveServers> list) {
        if (list == null) {
            // stop all
            for (ServerManager item : runners) {
                if (item.isRunning()) {
                    item.stop();
                }
            }

            runners.clear();

            for (DataSaveServers item : servers) {
                if (item.general_is_started) {
                    // Same rule as in stopServer: a recorded start time above 1 adds now minus
                    // that time to the total.
                    if (item.statistics_startedlast > 1) {
                        item.statistics_runningtime_total = item.statistics_runningtime_total + (new Date().getTime() - item.statistics_startedlast);
                    }
                    item.statistics_startedlast = 0;
                }
                item.general_is_started = false;
            }
        } else {
            for (DataSaveServers item : list) {
                stopServer(item.general_uniqueid);
            }
        }
    }

    /**
     * Receives status broadcasts on the package-name ".status" action.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handleStatusBroadcast(intent);
        }
    };

    /**
     * Handles a runner status broadcast in three separate try blocks: a "stopped" status marks the
     * record stopped and saves, "started" or "stopped" refreshes any home-screen widgets, and the
     * same two statuses fire the server's notifications. A missing data_type makes each block
     * throw and do nothing.
     */
    public void handleStatusBroadcast(Intent intent) {
        // stopped and remove
        try {
            // Going through stopServer also removes the runner and adds the running time, so the
            // record, runners and statistics stay in step.
            if (intent.getStringExtra("data_type").equals("stopped")) {
                String _server_uniqueid = intent.getStringExtra("server_uniqueid");
                for (DataSaveServers item : servers) {
                    if (item.general_uniqueid.equals(_server_uniqueid)) {
                        // set als stopped
                        stopServer(item.general_uniqueid);
                    }
                }
                //save all data
                saveData();
            }
        } catch (Exception r) {
        }
        ;

        // widget support
        try {
            // Skipped when the data_widgets preference is empty, meaning no widget has been saved.
            if (intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started")) {
                if (!prefs.getString("data_widgets", "").equals("")) {
                    String _server_uniqueid = intent.getStringExtra("server_uniqueid");
                    // Ids of all running runners joined by the separator; with runners s1 and s2
                    // running this becomes "#XX#s1#XX#s2#XX#".
                    String _servers_started = "#XX#";
                    for (ServerManager _run : runners) {
                        if (_run.isRunning())
                            _servers_started = _servers_started + _run.servers.general_uniqueid + "#XX#";
                    }

                    if (intent.getStringExtra("data_type").equals("stopped") && !prefs.getString("data_widgets", "").equals(""))
                        providerWidget.updateWidgetState(this, _servers_started, _server_uniqueid, false);
                    else if (intent.getStringExtra("data_type").equals("started") && !prefs.getString("data_widgets", "").equals(""))
                        providerWidget.updateWidgetState(this, _servers_started, _server_uniqueid, true);
                }
            }
        } catch (Exception r) {
        }
        ;

        try {
            // Walks the local servers and handles only the record whose id matches the broadcast.
            if ((intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started"))) {
                String _server_uniqueid = intent.getStringExtra("server_uniqueid");
                for (DataSaveServers item : servers) {
                    if (item.general_uniqueid.equals(_server_uniqueid)) {

                        // simple notification settings
                        if (item.general_data_notifications == null) {
                            if (item.general_notif_emailstart && intent.getStringExtra("data_type").equals("started")) {
                                MailSender sender = new MailSender(settings);
                                // Recipients are separated by ';', so two addresses joined by ';'
                                // produce two mails.
                                String[] _sends = item.general_notif_emailstart_data.split("\\;");
                                for (String _send1 : _sends) {
                                    String _sending = sender.sendMail(AppInfo.getAppName(this, "") + " - " + item.general_name + " started", item.general_name + " has started...", settings.settings_email_username, _send1);

                                    // sendMail returns "ok" on success; any other string is logged
                                    // as the error text.
                                    if (!_sending.equals("ok"))
                                        logMessage("Email notification error: " + _sending + "...", "mail", "error");
                                }
                            }

                            if (item.general_notif_emailstop && intent.getStringExtra("data_type").equals("stopped")) {
                                MailSender sender = new MailSender(settings);
                                String[] _sends = item.general_notif_emailstop_data.split("\\;");
                                for (String _send1 : _sends) {
                                    String _sending = sender.sendMail(AppInfo.getAppName(this, "") + " - " + item.general_name + " stopped", item.general_name + " has stopped...", settings.settings_email_username, _send1);

                                    if (!_sending.equals("ok"))
                                        logMessage("Email notification error: " + _sending + "...", "mail", "error");
                                }
                            }

                            // With SMS disabled in settings, these flags only log the disabled
                            // message.
                            if (item.general_notif_smsstart && intent.getStringExtra("data_type").equals("started") && !settings.settings_sms_enable) {
                                logMessage("SMS has been disabled on the settings page", "sms", "error");
                            }

                            if (item.general_notif_smsstop && intent.getStringExtra("data_type").equals("stopped") && !settings.settings_sms_enable) {
                                logMessage("SMS has been disabled on the settings page", "sms", "error");
                            }

                            if (item.general_notif_notifstart && intent.getStringExtra("data_type").equals("started")) {
                                NotificationHelper.showSimpleNotification(this, viewStart1.class, item.general_name, "Started...", null);
                            }

                            if (item.general_notif_notifstop && intent.getStringExtra("data_type").equals("stopped")) {
                                NotificationHelper.showSimpleNotification(this, viewStart1.class, item.general_name, "Stopped...", null);
                            }

                            // A fixed 300 ms vibration, in its own try so a missing vibrator only
                            // skips it.
                            if (item.general_notif_vibratestart && intent.getStringExtra("data_type").equals("started")) {
                                try {
                                    Vibrator x = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    x.vibrate(300);
                                } catch (Exception r) {
                                }
                            }

                            if (item.general_notif_vibratestop && intent.getStringExtra("data_type").equals("stopped")) {
                                try {
                                    Vibrator x = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    x.vibrate(300);
                                } catch (Exception r) {
                                }
                            }

                            if (item.general_notif_toaststart && intent.getStringExtra("data_type").equals("started")) {
                                try {
                                    Toast.makeText(serviceAll.this, "" + item.general_name + " started...", Toast.LENGTH_SHORT).show();
                                } catch (Exception m) {
                                }
                            }

                            if (item.general_notif_toaststop && intent.getStringExtra("data_type").equals("stopped")) {
                                try {
                                    Toast.makeText(serviceAll.this, "" + item.general_name + " stopped...", Toast.LENGTH_SHORT).show();
                                } catch (Exception m) {
                                }
                            }
                        } else {
                            // Built only to expand placeholders in the rule texts for this server.
                            NetworkManager manager = new NetworkManager(this, settings, item, null);
                            String _status = intent.getStringExtra("data_type");
                            for (DataSaveServersNotification _item : item.general_data_notifications) {
                                // Each rule fires only for its own event: a rule whose
                                // general_type is "started" is skipped on a "stopped" broadcast,
                                // and the reverse.
                                if (!_status.equals(_item.general_type))
                                    continue;

                                if (_item.general_rule.equals("email")) {
                                    String _to = _item.general_email_to;
                                    String _subject = _item.general_email_subject;
                                    String _body = _item.general_email_body;

                                    _subject = manager.expandPlaceholders(_subject);
                                    _body = manager.expandPlaceholders(_body);

                                    MailSender sender = new MailSender(settings);
                                    // Same ';' split as the simple email setting, with the subject
                                    // and body already expanded.
                                    String[] _sends = _to.split("\\;");
                                    for (String _send1 : _sends) {
                                        String _sending = sender.sendMail(_subject, _body, settings.settings_email_username, _send1);
                                        if (!_sending.equals("ok"))
                                            logMessage("Email notification error: " + _sending + "...", "email", "error");
                                    }
                                } else if (_item.general_rule.equals("sms")) {
                                    String _to = _item.general_sms_to;
                                    String _body = _item.general_sms_body;

                                    _body = manager.expandPlaceholders(_body);

                                    if (!settings.settings_sms_enable) {
                                        logMessage("SMS has been disabled on the settings page...", "sms", "error");
                                    }
                                } else if (_item.general_rule.equals("notification")) {
                                    final String _line1 = manager.expandPlaceholders(_item.general_notif_line1);
                                    final String _line2 = manager.expandPlaceholders(_item.general_notif_line2);
                                    // The notification, vibration, sound and toast rules are
                                    // posted to handler and run on its thread after the current
                                    // work there.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotificationHelper.showSimpleNotification(serviceAll.this, viewStart1.class, _line1, _line2, null);

                                        }
                                    });
                                } else if (_item.general_rule.equals("vibrate")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Vibrator x = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                x.vibrate(300);
                                            } catch (Exception r) {
                                            }
                                        }
                                    });
                                } else if (_item.general_rule.equals("sound")) {
                                    final String soundPath = _item.general_path;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Plays only when a path is set and the file exists;
                                                // the SoundPool allows one stream on the
                                                // notification stream.
                                                if (!soundPath.equals("") && new File(soundPath).exists()) {
                                                    SoundPool mSoundPool = null;
                                                    try {
                                                        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
                                                    } catch (Exception e) {
                                                    }
                                                    mSoundPool.play(mSoundPool.load(soundPath, 0), 1, 1, 0, 0, 1f);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                } else if (_item.general_rule.equals("toast")) {
                                    final String toastText = manager.expandPlaceholders(_item.general_toast_text);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(serviceAll.this, toastText, Toast.LENGTH_LONG).show();
                                            } catch (Exception r) {
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception r) {
        }
        ;
    }

    /**
     * Rebuilds the cron schedules of one server through updateServerCronjobs.
     */
    public void refreshServerCronjobs(DataSaveServers pp) {
        updateServerCronjobs(pp);
    }

    /**
     * Starts every local server marked start-on-boot that is not already flagged started, then
     * saves.
     */
    public void handleBootCompleted(Bundle bundle) throws Exception {
        logMessage("Device booted...", "system", "update");
        //get all start in list on boot
        for (DataSaveServers item : servers) {
            if (item.general_startonboot && !item.general_is_started)
                startServer(item.general_uniqueid);
        }
        // save
        saveData();
    }


    /**
     * A what_sub of "start" starts each tile-enabled server that is stopped, and "stop" stops each
     * one that is started; any other value changes nothing but still saves.
     */
    public void handleTileClick(Bundle bundle) throws Exception {
        logMessage("Tile clicked...", "system", "update");
        String what = bundle.getString("what_sub");
        for (DataSaveServers item : servers) {
            if (item.general_startontile1 && !item.general_is_started && what.equals("start"))
                startServer(item.general_uniqueid);
            else if (item.general_startontile1 && item.general_is_started && what.equals("stop"))
                stopServer(item.general_uniqueid);
        }
        // save
        saveData();
    }

    /**
     * Acts on the first record with the id only and picks the action from its general_is_started
     * flag, not from the runners.
     */
    public void toggleServer(String server_id) {
        for (DataSaveServers item : servers) {
            if (item.general_uniqueid.equals(server_id)) {
                if (item.general_is_started)
                    stopServer(item.general_uniqueid);
                else
                    startServer(item.general_uniqueid);
                break;
            }
        }
    }

    /**
     * Receives phone-state broadcasts, registered with priority 999 in onCreate.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handlePhoneState(intent);
        }
    };

    /**
     * Acts only on a RINGING state. For each local server's "call" rules, a rule matches when its
     * number filter is empty or appears inside the incoming number, and its action runs:
     * startserver only on a stopped server, stopserver only on a started one, switchserver
     * toggles, and restartserver only on a started one. The data is saved only if some rule
     * matched.
     */
    public void handlePhoneState(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (state == null)
                return;

            if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                return;
            String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            boolean changedd = false;
            for (DataSaveServers item : servers) {
                if (item.general_data_startstop.size() > 0) {
                    for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                        if (item_2.general_type.equals("call")) {
                            // The filter is a substring test: a filter "123" matches an incoming
                            // "0012345", and an empty filter matches every call.
                            if (!item_2.general_call_contains_from.equals("") && !phoneNumber.contains(item_2.general_call_contains_from))
                                continue;
                            // Set for every matching rule even when its action ends up doing
                            // nothing, for example startserver on a server already started, so
                            // such a call still saves.
                            changedd = true;
                            logMessage("Call has been received: " + phoneNumber + "...", "call", "update");
                            if (item_2.general_call_dostartstop.equals("startserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_call_dostartstop.equals("stopserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_call_dostartstop.equals("switchserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_call_dostartstop.equals("switchserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_call_dostartstop.equals("restartserver") && item.general_is_started)
                                restartServer(item.general_uniqueid);
                        }
                    }
                }
            }
            // save
            if (changedd)
                saveData();
        } catch (Exception retsd) {
        }
    }

    /**
     * Toggles each record in the list by its started flag; null means all local servers.
     */
    public void switchServers(ArrayList<DataSaveServers> list) {
        if (list == null) {
            // switch all
            list = servers;
        }

        for (DataSaveServers item : list) {
            if (item.general_is_started)
                stopServer(item.general_uniqueid);
            else
                startServer(item.general_uniqueid);
        }
    }

    /**
     * Receives the system connectivity-change broadcast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handleConnectivityChange(intent);
        }
    };

    /**
     * The last Wi-Fi network seen; "-" before any event, so the first connect always differs, and
     * "" after a disconnect, which the disconnect branch uses to skip repeats.
     */
    String lastSsid = "-";
    String lastBssid = "-";

    /**
     * On a Wi-Fi connect to a network other than the last one seen, runs the "connect" rules
     * naming the new BSSID or SSID and also the "disconnect" rules naming the previous network, so
     * switching networks counts as leaving the old one. On a disconnect not already handled, it
     * runs the "disconnect" rules for the last network and clears it. The actions follow the same
     * start, stop, switch and restart table as the phone rules.
     */
    public void handleConnectivityChange(Intent in) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();

            boolean changedd = false;
            if (networkInfo.isConnected()) {
                String BSSID = wifiInfo.getBSSID();
                if (BSSID == null)
                    BSSID = "";
                String SSID = wifiInfo.getSSID();
                if (SSID == null)
                    SSID = "";
                // Strips the quotes Android puts around a plain SSID, so "\"Home\"" becomes Home
                // and can be compared with the rule text.
                if (SSID.startsWith("\"") && SSID.startsWith("\"") && SSID.length() >= 2)
                    SSID = SSID.substring(1, SSID.length() - 1);

                // Repeated broadcasts for the same network are ignored, so rules fire once per
                // network change.
                if (lastSsid.equals(SSID) && lastBssid.equals(BSSID))
                    return;

                logMessage("Wifi connected to network \"" + SSID + "\" (" + BSSID + ")...", "wifi", "update");
                for (DataSaveServers item : servers) {
                    // run all
                    for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                        if (item_2.general_type.equals("wifi") && item_2.general_wifi_onconndisconn.equals("connect") && (item_2.general_wifi_wifinetwork.equals(BSSID) || item_2.general_wifi_wifinetwork.equals(SSID))) {
                            changedd = true;
                            if (item_2.general_wifi_dostartstop.equals("startserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("stopserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("restartserver") && item.general_is_started)
                                restartServer(item.general_uniqueid);
                        } else if (item_2.general_type.equals("wifi") && item_2.general_wifi_onconndisconn.equals("disconnect") && (item_2.general_wifi_wifinetwork.equals(lastBssid) || item_2.general_wifi_wifinetwork.equals(lastSsid))) {
                            changedd = true;
                            if (item_2.general_wifi_dostartstop.equals("startserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("stopserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("restartserver") && item.general_is_started)
                                restartServer(item.general_uniqueid);
                        }
                    }
                }
                // Updated only after the rules ran, so the disconnect rules above still saw the
                // previous network.
                lastBssid = BSSID;
                lastSsid = SSID;
            } else {
                // DISconnected
                if (lastSsid.equals("") && lastBssid.equals(""))
                    return;

                logMessage("Wifi connection was lost...", "wifi", "update");
                for (DataSaveServers item : servers) {
                    // run all
                    for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                        if (item_2.general_type.equals("wifi") && item_2.general_wifi_onconndisconn.equals("disconnect") && (item_2.general_wifi_wifinetwork.equals(lastBssid) || item_2.general_wifi_wifinetwork.equals(lastSsid))) {
                            changedd = true;
                            if (item_2.general_wifi_dostartstop.equals("startserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("stopserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && !item.general_is_started)
                                startServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("switchserver") && item.general_is_started)
                                stopServer(item.general_uniqueid);
                            else if (item_2.general_wifi_dostartstop.equals("restartserver") && item.general_is_started)
                                restartServer(item.general_uniqueid);
                        }
                    }
                }

                lastBssid = "";
                lastSsid = "";
            }
            // save
            if (changedd)
                saveData();
        } catch (Exception r) {
        }
        ;
    }

    /**
     * Receives log broadcasts on the package-name ".log" action.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            recordLog(intent);
        }
    };

    /**
     * Adds one entry to logEntries from the intent extras, writes a formatted line to the log file
     * when file logging is on, then trims the list. Missing string extras are stored as null
     * values, a missing time as "0". logMessage calls this directly, so the service's own messages
     * follow the same path.
     */
    public void recordLog(Intent intent) {
        try {
            HashMap<String, String> log = new HashMap<String, String>();

            log.put("time", intent.getLongExtra("time", 0) + "");
            log.put("from", intent.getStringExtra("from"));
            log.put("server_uniqueid", intent.getStringExtra("server_uniqueid"));
            log.put("server_name", intent.getStringExtra("server_name"));
            log.put("server_type", intent.getStringExtra("server_type"));
            log.put("connection_ip", intent.getStringExtra("connection_ip"));
            log.put("data_type", intent.getStringExtra("data_type"));
            log.put("data_message", intent.getStringExtra("data_message"));

            logEntries.add(log);
        } catch (Exception ew) {
        }

        try {
            if (settings.settings_log_logtofile) {

                long _dt = 0;
                try {
                    _dt = intent.getLongExtra("time", 0);
                } catch (Exception ed) {
                }
                // Formatted with the device's default time zone; the line reads as the time, the
                // server name in brackets, and the message.
                String _datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_dt);
                String _message = "";
                // An empty connection_ip leaves out the IP part; logMessage always passes "", so
                // the service's own lines never carry one.
                if (intent.getStringExtra("connection_ip").equals(""))
                    _message = _datetime + " [" + intent.getStringExtra("server_name") + "] - " + intent.getStringExtra("data_message");
                else
                    _message = _datetime + " [" + intent.getStringExtra("server_name") + "] - " + intent.getStringExtra("connection_ip") + " - " + intent.getStringExtra("data_message");

                // Lines of type error or error_stop are wrapped in ** so they stand out in the
                // file.
                if (intent.getStringExtra("data_type").equals("error") || intent.getStringExtra("data_type").equals("error_stop"))
                    _message = "**" + _message + "**";

                logger.info(_message);

            }
        } catch (Exception eew) {
        }

        // trim size
        trimLogEntries();
    }

    /**
     * Once the list exceeds settings_log_maxlogkeep, the log is first mailed if both the
     * limit-mail and email settings are on (mailLog empties the list), then the oldest entries are
     * dropped until at most the limit minus 10 remain. Example: a limit of 100 and 101 entries
     * removes 11, leaving 90; a limit below 10 empties the list.
     */
    public void trimLogEntries() {
        if (logEntries.size() > settings.settings_log_maxlogkeep && settings.settings_log_limitreachemail && settings.settings_email_enable) {
            mailLog();
        }
        if (logEntries.size() > settings.settings_log_maxlogkeep) {
            // drop the oldest entries one by one
            while (logEntries.size() > Math.max(settings.settings_log_maxlogkeep - 10, 0)) {
                Iterator<HashMap<String, String>> it = logEntries.iterator();
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Looks up this widget's saved entry in the data_widgets preference, splits it into its fields
     * and sends the stored inputs either to a remote device or to the local start and stop toggle.
     * Entries with fewer than four fields, or no entry, return silently.
     */
    public void handleWidgetUpdate(Bundle bundle) throws Exception {
        int appWidgetId = bundle.getInt("appWidgetId");
        // saved widgets: id#a#key#a#name#a#inputs, separated by #XX#
        String[] _saved_ = prefs.getString("data_widgets", "").split("#XX#");
        String _current = "";
        for (int in = 0; in < _saved_.length; in++) {
            // The id must be followed by the field separator, so widget 1 does not match an entry
            // that begins "12#a#".
            if (_saved_[in].startsWith(appWidgetId + "#a#") && !_saved_[in].trim().equals("")) {
                _current = _saved_[in];
                break;
            }
        }
        if (_current.equals(""))
            return;
        String[] _current_ = _current.split("#a#");
        if (_current_.length <= 3)
            return;
        String widgetIdFull = _current_[1];
        String widgetName = _current_[2];
        String widgetInputs = _current_[3];
        // check 'local' or remote
        if (widgetInputs.contains("#rc#"))
            sendRemoteWidgetCommand(appWidgetId, widgetIdFull, widgetName, widgetInputs);
        else
            handleWidgetStartStop(appWidgetId, widgetIdFull, widgetName, widgetInputs);
    }

    /**
     * Starts each server marked start-on-clean-start that is not flagged started; since
     * initPackageNames cleared every flag during onCreate, this starts all of them there. It
     * always saves, then logs how many were started.
     */
    public void startCleanStartServers() {
        logMessage("Checking for clean start servers...", "system", "update");
        int started = 0;
        for (DataSaveServers item : servers) {
            if (item.general_startoncleanstart && !item.general_is_started) {
                startServer(item.general_uniqueid);
                started++;
            }
        }
        saveData();
        if (started > 0)
            logMessage("Clean started servers: " + started, "system", "update");
        else
            logMessage("No servers clean started.", "system", "update");
    }

    /**
     * Sends a start command to its handler by the "type" and "what" extras: widget, boot and tile
     * need what "startstop", and action leaves "what" to handleAction. A null intent or missing
     * extras throw out to onStartCommand, which swallows the exception.
     */
    public void handleStartCommand(Intent intent, int flags, int startId) throws Exception {
        Bundle bundle = intent.getExtras();
        String type = bundle.getString("type");
        String what = bundle.getString("what");

        if (type != null && type.equals("widget") && what.equals("startstop")) {

            handleWidgetUpdate(bundle);

        } else if (type != null && type.equals("boot") && what.equals("startstop")) {

            handleBootCompleted(bundle);

        } else if (type != null && type.equals("tile") && what.equals("startstop")) {

            handleTileClick(bundle);

        } else if (type != null && type.equals("action")) {

            handleAction(bundle);

        }
    }

    /**
     * The most recent remote threads started; each new request replaces the reference without
     * waiting for the previous thread.
     */
    Thread remoteWidgetThread = null;
    Thread remoteActionThread = null;
    /**
     * Shared with the remote threads, which read this field when they run rather than a value
     * fixed at call time; handleActionBroadcast, postRemoteAction and getRemoteAction all set it.
     */
    DataSaveServers remoteServer = null;

    /**
     * Receives action broadcasts on the package-name ".action" action.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            handleActionBroadcast(intent);

        }
    };

    /**
     * Takes a command, a local server id and an optional remote connection id, either from the one
     * data_singleline extra or from three separate extras. A non-empty remote id forwards the
     * command to that device, and otherwise the command runs locally and the state is saved. Any
     * exception is logged as an action error.
     */
    public void handleActionBroadcast(Intent intent) {
        try {
            String _data_type = "";
            String _server_uniqueid = "";
            String _remoteserver_uniqueid = "";

            if (intent.getStringExtra("data_singleline") != null) {
                //data_singleline=(A)data_type(B)stopserver(A)server_uniqueid(B)wzbda4c(A)remoteserver_uniqueid(B)(A)
                String _data_singleline = intent.getStringExtra("data_singleline");
                logMessage("Action broadcast - data_singleline: '" + _data_singleline + "'.", "action", "update");
                // The single-line form is key(B)value pairs separated by (A). Splitting the
                // commented example gives an empty first piece, skipped, and
                // "remoteserver_uniqueid(B)" splits to one element, since String.split drops
                // trailing empty strings, so it is skipped and the remote id stays empty.
                String[] _len = _data_singleline.split("\\(A\\)");
                for (String _len1 : _len) {
                    String[] _len_2_re = _len1.split("\\(B\\)");
                    if (_len_2_re.length != 2)
                        continue;

                    if (_len_2_re[0].equals("data_type"))
                        _data_type = _len_2_re[1];
                    else if (_len_2_re[0].equals("server_uniqueid"))
                        _server_uniqueid = _len_2_re[1];
                    else if (_len_2_re[0].equals("remoteserver_uniqueid"))
                        _remoteserver_uniqueid = _len_2_re[1];
                }
            } else {
                _data_type = intent.getStringExtra("data_type");
                _server_uniqueid = intent.getStringExtra("server_uniqueid");
                _remoteserver_uniqueid = intent.getStringExtra("remoteserver_uniqueid");
            }

            // Missing values become empty strings, so the equals checks below cannot hit null.
            if (_data_type == null)
                _data_type = "";
            if (_server_uniqueid == null)
                _server_uniqueid = "";
            if (_remoteserver_uniqueid == null)
                _remoteserver_uniqueid = "";

            logMessage("Action broadcast - data split: '" + _data_type + "'/'" + _server_uniqueid + "'/'" + _remoteserver_uniqueid + "'.", "action", "update");

            if (!_remoteserver_uniqueid.equals("")) {
                logMessage("Action for remote server.", "action", "update");

                remoteServer = null;
                for (DataSaveServers sf : remoteServers) {
                    if (sf.general_uniqueid.equals(_remoteserver_uniqueid)) {
                        remoteServer = sf;
                        break;
                    }
                }

                if (remoteServer == null) {
                    logMessage("Remote client connection with ID '" + _remoteserver_uniqueid + "' not found.", "action", "error");
                    return;
                }

                // Seven commands are forwarded to a remote device by name; any other command, such
                // as switchallservers, is logged as not found.
                if (_data_type.equals("startserver"))
                    getRemoteAction(remoteServer, _server_uniqueid, "start");
                else if (_data_type.equals("stopserver"))
                    getRemoteAction(remoteServer, _server_uniqueid, "stop");
                else if (_data_type.equals("restartserver"))
                    getRemoteAction(remoteServer, _server_uniqueid, "restart");
                else if (_data_type.equals("switchserver"))
                    getRemoteAction(remoteServer, _server_uniqueid, "switch");
                else if (_data_type.equals("startallservers"))
                    getRemoteAction(remoteServer, _server_uniqueid, "startall");
                else if (_data_type.equals("stopallservers"))
                    getRemoteAction(remoteServer, _server_uniqueid, "stopall");
                else if (_data_type.equals("sendlog"))
                    getRemoteAction(remoteServer, _server_uniqueid, "sendlog");
                else
                    logMessage("Action command '" + _data_type + "' not found.", "action", "error");
                return;
            }
            // Each local command that changes state saves right after; sendlog mails and empties
            // the log without saving.
            if (_data_type.equals("stopserver")) {
                stopServer(_server_uniqueid);
                saveData();
            } else if (_data_type.equals("startserver")) {
                startServer(_server_uniqueid);
                saveData();
            } else if (_data_type.equals("restartserver")) {
                restartServer(_server_uniqueid);
                saveData();
            } else if (_data_type.equals("switchserver")) {
                toggleServer(_server_uniqueid);
                saveData();
            } else if (_data_type.equals("switchallservers")) {
                switchServers(null);
                saveData();
            } else if (_data_type.equals("startallservers")) {
                startServers(null);
                saveData();
            } else if (_data_type.equals("stopallservers")) {
                stopServers(null);
                saveData();
            } else if (_data_type.equals("restartallservers")) {
                restartServers(null);
                saveData();
            } else if (_data_type.equals("sendlog")) {
                mailLog();
            } else
                logMessage("Action command '" + _data_type + "' not found.", "action", "error");

        } catch (Exception e) {
            logMessage("Action command error: '" + e.getMessage() + "'.", "action", "error");
        }
    }

    /**
     * Restarts the first running runner with the id and stops there; a stopped or unknown server
     * is ignored, and the record's flag and statistics are left unchanged.
     */
    public void restartServer(String server_id) {
        for (ServerManager item : runners) {
            if (!item.servers.general_uniqueid.equals(server_id) || !item.isRunning())
                continue;
            try {
                item.restart();
            } catch (Exception t) {
            }
            ;
            break;
        }
    }

    /**
     * With null, every running runner is restarted; each restart has its own try so one failure
     * does not stop the rest.
     */
    public void restartServers(ArrayList<DataSaveServers> list) {
        if (list == null) {
            for (ServerManager item : runners) {
                if (item.isRunning()) {
                    try {
                        item.restart();
                    } catch (Exception t) {
                    }
                    ;
                }
            }
        } else {
            for (DataSaveServers item : list) {
                restartServer(item.general_uniqueid);
            }
        }
    }

    /**
     * Refuses with an error entry when email is off. Otherwise it formats and empties the log,
     * mails the text to each ';'-separated address in settings_log_limitreachemail_data, logs each
     * failed send, and logs completion whether or not the sends succeeded. The entries logged here
     * land in the emptied list.
     */
    public void mailLog() {
        if (!settings.settings_email_enable) {
            logMessage("The log can't be mailed since email is disabled inside the settings..", "mail", "error");
            return;
        }

        // mail the log
        String _data = NetworkUtils.formatLogEntries(logEntries);
        // cleared before sending: an error logged below must not find the log still over its limit
        logEntries.clear();
        MailSender sender = new MailSender(settings);
        String[] _sends = settings.settings_log_limitreachemail_data.split("\\;");
        for (String _send1 : _sends) {
            String _sending = sender.sendMail(AppInfo.getAppName(this, "") + " - LOG", _data, settings.settings_email_username, _send1);
            if (!_sending.equals("ok"))
                logMessage("Email log error: " + _sending + "...", "mail", "error");
        }
        logMessage("The log has been emailed and cleared..", "mail", "update");
    }

    /**
     * State shared with the thread started by sendRemoteWidgetCommand: the target connection, the
     * joined commands, the widget key and the widget id.
     */
    DataSaveServers widgetRemoteServer = null;
    String pendingWidgetCommands = "";
    String widgetKey = "";
    int widgetId = 0;

    /**
     * Parses the widget inputs into a remote connection id and a command list, looks the
     * connection up in remoteServers, and sends the commands from a background thread. A missing
     * id or connection shows a toast asking to add the widget again. On success, the widget's
     * state is set from the reply's "started" value and the status message is shown.
     */
    public void sendRemoteWidgetCommand(int appWidgetId, String widgetIdFull, String widgetName, String widgetInputs) {
        widgetId = appWidgetId;
        widgetKey = widgetIdFull;

        // inputs: remoteServerId#rc#command, separated by #b#
        pendingWidgetCommands = "";

        String _url = "";
        // Example: "R1#rc#s1#b#R1#rc#s2" gives _url "R1" and, after the trailing separator is cut
        // below, pendingWidgetCommands "s1#b#s2"; when the pieces name different connections, the
        // last one wins.
        String[] _remoteServerRemote = widgetInputs.split("#b#");
        for (int a = 0; a < _remoteServerRemote.length; a++) {
            if (_remoteServerRemote[a].equals(""))
                continue;
            String[] _remoteServerRemote_both = _remoteServerRemote[a].split("#rc#");
            if (_remoteServerRemote_both.length > 1) {
                _url = _remoteServerRemote_both[0];
                pendingWidgetCommands = pendingWidgetCommands + _remoteServerRemote_both[1] + "#b#";
            }
        }
        if (pendingWidgetCommands.endsWith("#b#"))
            pendingWidgetCommands = pendingWidgetCommands.substring(0, pendingWidgetCommands.length() - "#b#".length());

        // No piece had both a connection id and a command.
        if (_url.equals("")) {
            // remove and add widget again
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(serviceAll.this, "Please remove and add the widget again (2).", Toast.LENGTH_LONG).show();
                    } catch (Exception t) {
                    }
                }
            });
            return;
        }

        widgetRemoteServer = null;
        for (DataSaveServers sf : remoteServers) {
            if (sf.general_uniqueid.equals(_url)) {
                widgetRemoteServer = sf;
                break;
            }
        }

        if (widgetRemoteServer == null) {
            // remove and add widget again
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(serviceAll.this, "Please remove and add the widget again (3).", Toast.LENGTH_LONG).show();
                    } catch (Exception t) {
                    }
                }
            });
            return;
        }


        // The request runs off the main thread, and every toast is posted back to handler. The
        // username and password are URL-encoded into the query, and the serialized command string
        // is sent as the one POST body field.
        remoteWidgetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://" + widgetRemoteServer.general_ip + ":" + widgetRemoteServer.general_port1 + "/widgets/upload/?action=startstop&serveruniqueid=" + "" + "&username=" + URLEncoder.encode(widgetRemoteServer.general_username, "UTF-8") + "&password=" + URLEncoder.encode(widgetRemoteServer.general_password, "UTF-8") + "&conntype=app";

                    byte[] _b = DataSaveUtils.serialize(pendingWidgetCommands);
                    HashMap<String, byte[]> postbody = new HashMap<String, byte[]>();
                    postbody.put("data.servrsult", _b);

                    final LocationClient.ApiResponse response = LocationClient.requestPost(url, null, postbody, null);
                    // A failed reply that still parses as JSON shows the server's own status
                    // message; a reply that does not parse shows the connection help text.
                    if (!response.isSuccess()) {
                        if (response.parseJson() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_LONG).show();
                                    } catch (Exception r) {
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, "No connection could be made to the 'Remote Control App' server. Check whether the server is running and you have a working internet connection.", Toast.LENGTH_LONG).show();
                                    } catch (Exception fv) {
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // Reads the "started" boolean from the reply data; a reply without it throws
                    // into the catch, which shows the invalid-data toast.
                    providerWidget.updateWidgetState(serviceAll.this, widgetId, widgetKey, response.getDataObject().getBoolean("started"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception r) {
                            }
                        }
                    });
                } catch (Exception r) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, "Error: The data returned is not valid. Do you have a stable internet connection for this device and the server?", Toast.LENGTH_LONG).show();
                            } catch (Exception fv) {
                            }
                        }
                    });
                }
            }
        });
        remoteWidgetThread.start();
    }

    /**
     * Starts the widget's servers when fewer of them are running than the widget lists, and stops
     * them all otherwise. Example: inputs "s1#b#s2" with only s1 running give a count of 1, which
     * is below 2, so s2 is started; with both running the count is 2 and both are stopped. It
     * saves and shows a short toast when anything changed.
     */
    public void handleWidgetStartStop(int appWidgetId, String widgetIdFull, String widgetName, String widgetInputs) {
        int _Done = 0;
        for (ServerManager item : runners) {
            // Counted with a substring test on the whole inputs string, not on the split entries.
            if (widgetInputs.contains(item.servers.general_uniqueid) && item.isRunning())
                _Done++;
        }

        String[] _widgetInputs_ = widgetInputs.split("#b#");
        boolean _notDone = false;
        if (_Done < _widgetInputs_.length)
            _notDone = true;

        if (_notDone) {
            boolean changedd = false;
            for (int a = 0; a < _widgetInputs_.length; a++) {
                if (_widgetInputs_[a].equals(""))
                    continue;

                // check if it's running, only then toggle
                String _server_uniqueid = _widgetInputs_[a];
                boolean _started_already = false;
                for (ServerManager item : runners) {
                    if (_server_uniqueid.equals(item.servers.general_uniqueid) && item.isRunning())
                        _started_already = true;
                }

                if (!_started_already) {
                    changedd = true;
                    startServer(_server_uniqueid);
                }
            }

            // Reached when no listed entry needed starting, so the saved widget entry no longer
            // fits the running state.
            if (!changedd) {
                try {
                    Toast.makeText(serviceAll.this, "Please remove and add the widget again (1).", Toast.LENGTH_LONG).show();
                } catch (Exception r) {
                }
            } else {
                saveData();
                try {
                    Toast.makeText(serviceAll.this, "Started.", Toast.LENGTH_SHORT).show();
                } catch (Exception r) {
                }
            }
        } else {
            boolean changedd = false;
            for (int a = 0; a < _widgetInputs_.length; a++) {
                if (_widgetInputs_[a].equals(""))
                    continue;
                String _server_uniqueid = _widgetInputs_[a];
                stopServer(_server_uniqueid);
                changedd = true;
            }
            // Only reached when every entry was empty.
            if (!changedd) {
                try {
                    Toast.makeText(serviceAll.this, "Please remove and add the widget again (0).", Toast.LENGTH_LONG).show();
                } catch (Exception r) {
                }
            } else {
                saveData();
                try {
                    Toast.makeText(serviceAll.this, "Stopped.", Toast.LENGTH_SHORT).show();
                } catch (Exception r) {
                }
            }
        }
    }

    /**
     * Runs an action start command. Local commands read the "servers" id list and save afterwards.
     * Remote commands look up the "remote_server" connection: whole-device commands go out as
     * requests with an empty server id, and per-server commands post a list of records holding
     * only the ids. An unknown command or connection does nothing.
     */
    public void handleAction(Bundle bundle) {
        String what = bundle.getString("what");
        logMessage("Action - " + what + ".", "action", "update");

        if (what.equals("switchserver") || what.equals("startserver") || what.equals("stopserver") || what.equals("restartserver") || what.equals("switchallservers") || what.equals("startallservers") || what.equals("stopallservers") || what.equals("restartallservers") || what.equals("sendlog")) {
            // Read for every local command but used only by the four per-server commands; the
            // all-server commands ignore it.
            ArrayList<String> _sers = bundle.getStringArrayList("servers");
            if (what.equals("switchserver")) {
                for (String server : _sers) {
                    toggleServer(server);
                }
            } else if (what.equals("startserver")) {
                for (String server : _sers) {
                    startServer(server);
                }
            } else if (what.equals("stopserver")) {
                for (String server : _sers) {
                    stopServer(server);
                }
            } else if (what.equals("restartserver")) {
                for (String server : _sers) {
                    restartServer(server);
                }
            } else if (what.equals("switchallservers")) {
                switchServers(null);
            } else if (what.equals("startallservers")) {
                startServers(null);
            } else if (what.equals("stopallservers")) {
                stopServers(null);
            } else if (what.equals("restartallservers")) {
                restartServers(null);
            } else if (what.equals("sendlog")) {
                mailLog();
            }
            saveData();
        } else if (what.equals("switchremoteserver") || what.equals("startremoteserver") || what.equals("stopremoteserver") || what.equals("restartremoteserver") || what.equals("switchallremoteservers") || what.equals("startallremoteservers") || what.equals("stopallremoteservers") || what.equals("restartallremoteservers") || what.equals("sendremotelog")) {
            DataSaveServers remote = null;
            String _settings_remote_server = "";
            // remote commands
            _settings_remote_server = bundle.getString("remote_server");
            ArrayList<DataSaveServers> _new_remoteServers = new ArrayList<DataSaveServers>();
            for (DataSaveServers item : remoteServers) {
                // No break, so when several connections share the id, the last one wins.
                if (item.general_uniqueid.equals(_settings_remote_server))
                    remote = item;
            }
            if (remote == null)
                return;

            if (what.equals("switchallremoteservers"))
                getRemoteAction(remote, "", "switchall");
            else if (what.equals("startallremoteservers"))
                getRemoteAction(remote, "", "startall");
            else if (what.equals("stopallremoteservers"))
                getRemoteAction(remote, "", "stopall");
            else if (what.equals("restartallremoteservers"))
                getRemoteAction(remote, "", "restartall");
            else if (what.equals("sendremotelog"))
                getRemoteAction(remote, "", "sendlog");
            else {
                ArrayList<String> _sers = bundle.getStringArrayList("remote_servers");
                _new_remoteServers = new ArrayList<DataSaveServers>();
                for (String server : _sers) {
                    // the ids name servers of the remote device, which acts on its own records
                    DataSaveServers item = new DataSaveServers();
                    item.general_uniqueid = server;
                    _new_remoteServers.add(item);
                }
                if (what.equals("switchremoteserver"))
                    postRemoteAction(remote, "switch", _new_remoteServers);
                else if (what.equals("startremoteserver"))
                    postRemoteAction(remote, "start", _new_remoteServers);
                else if (what.equals("stopremoteserver"))
                    postRemoteAction(remote, "stop", _new_remoteServers);
                else if (what.equals("restartremoteserver"))
                    postRemoteAction(remote, "restart", _new_remoteServers);
            }
        }
    }

    /**
     * Receives battery-change broadcasts, starting with the sticky state delivered at
     * registration.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handleBatteryChanged(intent);
        }
    };

    /**
     * "conn" or "disconn" after the first event, empty before it; a repeat of the same state
     * returns early, so the power rules fire once per change of state.
     */
    String powerState = "";

    /**
     * Counts the device as connected when it is plugged into AC, USB or wireless, or reports
     * charging or full, and runs the matching "connect" or "disconnect" power rules only when that
     * state changed. Example: an AC intent while powerState is "disconn" sets "conn" and runs the
     * connect rules. Missing extras read as -1, which counts as not connected.
     */
    public void handleBatteryChanged(Intent intent) {
        boolean changedd = false;
        boolean connected = false;

        boolean _usb = false;
        boolean _ac = false;
        boolean _wireless = false;
        boolean _is_ching = false;
        try {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            _is_ching = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            _ac = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            _usb = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            // BATTERY_PLUGGED_WIRELESS exists from API 17, so older devices never count wireless
            // charging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                _wireless = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
        } catch (Exception r) {
        }
        ;

        if (_usb || _ac || _wireless || _is_ching) {
            if (powerState.equals("conn"))
                return;
            powerState = "conn";
            connected = true;
        } else {
            if (powerState.equals("disconn"))
                return;
            powerState = "disconn";
            connected = false;
        }

        try {
            if (connected == true) {
                logMessage("Power connected...", "power", "update");
                for (DataSaveServers item : servers) {
                    if (item.general_data_startstop.size() > 0) {
                        for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                            if (item_2.general_type.equals("power") && item_2.general_power_onconndisconn.equals("connect")) {
                                // Set for every matching rule even when its action does nothing,
                                // so the data is saved anyway.
                                changedd = true;
                                if (item_2.general_power_dostartstop.equals("startserver") && !item.general_is_started)
                                    startServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("stopserver") && item.general_is_started)
                                    stopServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("switchserver") && !item.general_is_started)
                                    startServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("switchserver") && item.general_is_started)
                                    stopServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("restartserver") && item.general_is_started)
                                    restartServer(item.general_uniqueid);
                            }
                        }
                    }
                }
            } else if (connected == false) {
                logMessage("Power disconnected...", "power", "update");
                for (DataSaveServers item : servers) {
                    if (item.general_data_startstop.size() > 0) {
                        for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                            if (item_2.general_type.equals("power") && item_2.general_power_onconndisconn.equals("disconnect")) {
                                changedd = true;
                                if (item_2.general_power_dostartstop.equals("startserver") && !item.general_is_started)
                                    startServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("stopserver") && item.general_is_started)
                                    stopServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("switchserver") && !item.general_is_started)
                                    startServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("switchserver") && item.general_is_started)
                                    stopServer(item.general_uniqueid);
                                else if (item_2.general_power_dostartstop.equals("restartserver") && item.general_is_started)
                                    restartServer(item.general_uniqueid);
                            }
                        }
                    }
                }
            }
            // save
            if (changedd)
                saveData();
        } catch (Exception r) {
        }
        ;
    }

    /**
     * Sends an action together with a serialized data object, here a list of id-only records, to
     * the remote connection from a background thread. It shares remoteServer with getRemoteAction,
     * sets it before starting the thread, and reports the outcome through toasts posted to
     * handler.
     */
    public void postRemoteAction(DataSaveServers remote, final String action, final Object data) {
        remoteServer = remote;

        remoteActionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The action and the URL-encoded username and password travel in the query
                    // string, and the data goes in the body.
                    String url = "http://" + remoteServer.general_ip + ":" + remoteServer.general_port1 + "/servers/action/post/?action=" + action + "&username=" + URLEncoder.encode(remoteServer.general_username, "UTF-8") + "&password=" + URLEncoder.encode(remoteServer.general_password, "UTF-8") + "&conntype=app";

                    byte[] _b = DataSaveUtils.serialize(data);
                    HashMap<String, byte[]> postbody = new HashMap<String, byte[]>();
                    postbody.put("data.servrsult", _b);

                    final LocationClient.ApiResponse response = LocationClient.requestPost(url, null, postbody, null);
                    // Same reply handling as the widget request: the server's message when the
                    // reply is JSON, the connection help text when it is not.
                    if (!response.isSuccess()) {
                        if (response.parseJson() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_LONG).show();
                                    } catch (Exception r) {
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, "No connection could be made to the 'Remote Control App' server. Check whether the server is running and you have a working internet connection.", Toast.LENGTH_LONG).show();
                                    } catch (Exception fv) {
                                    }
                                }
                            });
                        }
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception r) {
                            }
                        }
                    });
                } catch (Exception r) {
                    final String _error = "Error:" + r.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, "The data returned is not valid. Do you have a stable internet connection for this device and the server?", Toast.LENGTH_LONG).show();
                            } catch (Exception fv) {
                            }
                        }
                    });
                }
            }
        });
        remoteActionThread.start();
    }

    /**
     * Sends a whole-device or single-server action to the remote connection with no body, passing
     * the action and server id in the query, from a background thread; the outcome is reported the
     * same way as in postRemoteAction.
     */
    public void getRemoteAction(DataSaveServers remote, final String serveruniqueid, final String action) {
        remoteServer = remote;

        remoteActionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://" + remoteServer.general_ip + ":" + remoteServer.general_port1 + "/servers/action/get/?action=" + action + "&serveruniqueid=" + serveruniqueid + "&username=" + URLEncoder.encode(remoteServer.general_username, "UTF-8") + "&password=" + URLEncoder.encode(remoteServer.general_password, "UTF-8") + "&conntype=app";
                    final LocationClient.ApiResponse response = LocationClient.requestPost(url, null, null, null);
                    if (!response.isSuccess()) {
                        if (response.parseJson() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_LONG).show();
                                    } catch (Exception r) {
                                    }
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(serviceAll.this, "No connection could be made to the 'Remote Control App' server. Check whether the server is running and you have a working internet connection.", Toast.LENGTH_LONG).show();
                                    } catch (Exception fv) {
                                    }
                                }
                            });
                        }
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, response.getStatusMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception r) {
                            }
                        }
                    });
                } catch (Exception r) {
                    final String _error = "Error:" + r.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(serviceAll.this, "The data returned is not valid. Do you have a stable internet connection for this device and the server?", Toast.LENGTH_LONG).show();
                            } catch (Exception fv) {
                            }
                        }
                    });
                }
            }
        });
        remoteActionThread.start();
    }

    private BroadcastReceiver ignoredReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // ignored broadcast
            handleIgnoredReceive(this, intent);
        }
    };

    public void handleIgnoredReceive(BroadcastReceiver _ret, Intent intent) {
    }

    /**
     * Records a service message through recordLog without any broadcast. The second argument is
     * stored as server id and name, with "1" appended as the type; for example logMessage("Wifi
     * lock set...", "system", "update") gives server_name "system", server_type "system1", an
     * empty connection_ip and data_type "update".
     */
    public void logMessage(String link, String ip, String messageType) {
        Intent new_intent = new Intent();
        long _dt = new Date().getTime();
        new_intent.putExtra("time", _dt);
        new_intent.putExtra("from", "ClassThreadWeb");
        new_intent.putExtra("server_uniqueid", ip);
        new_intent.putExtra("server_name", ip);
        new_intent.putExtra("server_type", ip + "1");
        new_intent.putExtra("connection_ip", "");
        new_intent.putExtra("data_type", messageType);
        new_intent.putExtra("data_message", link);
        recordLog(new_intent);
    }

    /**
     * Created only by startPeriodicCheck; onDestroy cancels it, and a null timer there only throws
     * into its catch.
     */
    Timer timer = null;


    /**
     * Cancels any earlier timer, whose absence on the first call only throws into the catch, then
     * schedules the trial check to run at once and every 30 × 60 × 1000 = 1,800,000 ms. The timer
     * thread only posts trialCheckTask to handler, so checkTrial itself runs on the handler's
     * thread.
     */
    public void startPeriodicCheck() {
        if (AppInfo.isFullVersion())
            return;

        // cancel a previously scheduled timer
        try {
            timer.cancel();
        } catch (Exception e) {
        }

        try {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    handler.post(trialCheckTask);
                }
            }, 0, (30 * 60 * 1000L));
        } catch (Exception e) {
        }
    }

    // cronjobs part
    class CronEntry {
        public CronJob scheduler;
        public DataSaveServers server;
    }

    /**
     * Rebuilds every cron schedule through scheduleCronjobs.
     */
    public void rescheduleCronjobs() {
        scheduleCronjobs();
    }

    /**
     * Runs one cron trigger for one server: logs it, applies the trigger's action to the server by
     * id, then saves. Unlike the other rule handlers, startserver and stopserver here do not check
     * the started flag first, and switchserver goes through toggleServer.
     */
    abstract class CronJobTask implements Runnable {
        DataSaveServers server;
        DataSaveServersStartStop trigger;

        public CronJobTask(DataSaveServers ss, DataSaveServersStartStop cc) {
            server = ss;
            trigger = cc;
        }

        @Override
        public void run() {
            logMessage("Cronjob triggered '" + trigger.general_cronjob_rule + "' for server '" + server.general_name + "' ('" + trigger.general_cronjob_dostartstop + "')...", "system", "update");
            if (trigger.general_cronjob_dostartstop.equals("startserver"))
                startServer(server.general_uniqueid);
            else if (trigger.general_cronjob_dostartstop.equals("stopserver"))
                stopServer(server.general_uniqueid);
            else if (trigger.general_cronjob_dostartstop.equals("switchserver"))
                toggleServer(server.general_uniqueid);
            else if (trigger.general_cronjob_dostartstop.equals("restartserver"))
                restartServer(server.general_uniqueid);

            saveData();
        }
    }

    /**
     * Stops and removes every existing schedule, then creates one started CronJob per "cronjob"
     * trigger across all local servers. A rule the scheduler rejects is logged and skipped, so the
     * other triggers are still scheduled, and the number added is logged.
     */
    public void scheduleCronjobs() {
        // remove all current running
        if (cronJobs.size() > 0) {
            logMessage("Removing all cronjobs (" + cronJobs.size() + ").", "system", "update");
            for (Iterator<CronEntry> it = cronJobs.iterator(); it.hasNext(); ) {
                CronEntry item = it.next();
                try {
                    item.scheduler.stop();
                } catch (Exception e1) {
                }
                it.remove();
            }
        }

        // loop all
        logMessage("Checking cronjobs.", "system", "update");
        int _added = 0;
        for (DataSaveServers item : servers) {
            for (DataSaveServersStartStop item_2 : item.general_data_startstop) {
                if (!item_2.general_type.equals("cronjob"))
                    continue;
                String rule = item_2.general_cronjob_rule;
                try {
                    CronJobTask _task = new CronJobTask(item, item_2) {
                    };
                    CronJob scheduler = new CronJob();
                    // A bad rule throws here, before the entry is added, so cronJobs holds only
                    // schedulers that were scheduled and started.
                    scheduler.schedule(rule, _task);
                    scheduler.start();

                    CronEntry _new_item = new CronEntry();
                    _new_item.server = item;
                    _new_item.scheduler = scheduler;

                    cronJobs.add(_new_item);
                    _added++;
                } catch (Exception e) {
                    logMessage("Adding cronjob '" + rule + "' error: " + e.getMessage(), "system", "error");
                }
            }
        }
        if (_added > 0)
            logMessage("Added cronjobs: " + _added, "system", "update");
        else
            logMessage("No cronjobs added.", "system", "update");
    }

    /**
     * Stops and removes only the schedules whose server id matches, then schedules the "cronjob"
     * triggers of the given record; the new tasks act on that record, matched by id. A record with
     * no triggers only logs that none were added.
     */
    public void updateServerCronjobs(DataSaveServers server) {
        logMessage("Checking cronjobs for server '" + server.general_name + "'.", "system", "update");
        if (cronJobs.size() > 0) {
            for (Iterator<CronEntry> it = cronJobs.iterator(); it.hasNext(); ) {
                CronEntry item = it.next();
                if (!item.server.general_uniqueid.equals(server.general_uniqueid))
                    continue;
                try {
                    item.scheduler.stop();
                } catch (Exception e1) {
                    logMessage("Removing cronjob for server '" + server.general_name + "' error: " + e1.getMessage(), "system", "error");
                }
                it.remove();
            }
        }
        // An empty trigger list returns after the removal, so that server is left with no
        // schedules.
        if (server.general_data_startstop.size() == 0) {
            logMessage("No cronjobs added for server '" + server.general_name + "'.", "system", "update");
            return;
        }
        // loop all
        int _added = 0;
        for (DataSaveServersStartStop item_2 : server.general_data_startstop) {
            if (!item_2.general_type.equals("cronjob"))
                continue;
            String rule = item_2.general_cronjob_rule;
            try {
                CronJobTask _task = new CronJobTask(server, item_2) {
                };
                CronJob scheduler = new CronJob();
                scheduler.schedule(rule, _task);
                scheduler.start();

                CronEntry _new_item = new CronEntry();
                _new_item.server = server;
                _new_item.scheduler = scheduler;

                cronJobs.add(_new_item);
                _added++;
            } catch (Exception e) {
                logMessage("Adding cronjob '" + rule + "' for server '" + server.general_name + "' error: " + e.getMessage(), "system", "error");
            }
        }
        if (_added > 0)
            logMessage("Added cronjobs for server '" + server.general_name + "': " + _added, "system", "update");
        else
            logMessage("No cronjobs added for server '" + server.general_name + "'.", "system", "update");

    }
}
