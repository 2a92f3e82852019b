/*
 * Runs the network side of one configured server, reading every choice from the shared
 * DataSaveServers object and reporting progress through ServerLogger. It keeps Android wake, Wi-Fi
 * and multicast locks and an mDNS responder in fields; startNetworking acquires them and
 * stopNetworking releases them in reverse order. It opens plain or TLS server, client and datagram
 * sockets, bound either to all interfaces or to one configured address. It expands time and server
 * placeholders in text, looks up saved users, and checks client addresses against the saved allow
 * and block list, with optional alerts. Port forwarding runs iptables commands through a generated
 * shell script, using helper binaries it extracts and picks by CPU type, and UPnP mappings are
 * added to or removed from a discovered gateway.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.viewStart1;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * One instance serves one server's data. Every method reads the serverData fields at call time, so
 * changing a field affects the next lock, socket, rule or mapping built here rather than ones
 * already open.
 */
public class NetworkManager {

    /**
     * Used for system services (power, Wi-Fi, vibrator), for the app's files directory where tools
     * and scripts are written, and for raw resources such as the built-in keystore.
     */
    Context context;
    ServerLogger logger;
    DataSaveSettings settings;

    /**
     * This class also writes to it. The three create...ExecInfo methods replace a null tool type
     * with an empty string, createBusyboxExecInfo can switch the busybox type to "disable1", and
     * createSslContext fills in a default context type and key algorithm.
     */
    public DataSaveServers serverData;

    public NetworkManager(Context context, DataSaveSettings settings, DataSaveServers data, ServerLogger logger) {
        this.context = context;
        this.logger = logger;
        this.serverData = data;
        this.settings = settings;
    }

    /**
     * Replaces each %token% with its current value by plain string replacement. Tokens with no
     * match are left as they are, and unknown tokens pass through untouched.
     */
    public String expandPlaceholders(String input) {
        try {
            // One Calendar instance in the default time zone feeds every date token, so all of
            // them describe the same moment even when a call crosses a second boundary.
            Calendar cal = Calendar.getInstance();

            input = input.replace("%year%", NetworkUtils.padLeft(cal.get(Calendar.YEAR) + "", "0", 4));
            // Calendar.MONTH counts from zero, so March is 2 and the +1 turns it into 3 before it
            // goes to padLeft with fill "0" and width 2.
            input = input.replace("%month%", NetworkUtils.padLeft((cal.get(Calendar.MONTH) + 1) + "", "0", 2));
            input = input.replace("%day%", NetworkUtils.padLeft(cal.get(Calendar.DAY_OF_MONTH) + "", "0", 2));
            input = input.replace("%hour%", NetworkUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY) + "", "0", 2));
            input = input.replace("%minute%", NetworkUtils.padLeft(cal.get(Calendar.MINUTE) + "", "0", 2));
            input = input.replace("%second%", NetworkUtils.padLeft(cal.get(Calendar.SECOND) + "", "0", 2));
            // Day of year (up to 366) and milliseconds (up to 999) get width 3, and the year gets
            // width 4.
            input = input.replace("%dayofyear%", NetworkUtils.padLeft(cal.get(Calendar.DAY_OF_YEAR) + "", "0", 3));
            input = input.replace("%millisecond%", NetworkUtils.padLeft(cal.get(Calendar.MILLISECOND) + "", "0", 3));
            input = input.replace("%weekofyear%", NetworkUtils.padLeft(cal.get(Calendar.WEEK_OF_YEAR) + "", "0", 2));

            // "%server_uniqueid%" does not occur inside "%server_uniqueid_short%" or
            // "%server_uniqueid_number%", because the next character after "uniqueid" differs. The
            // replacement order among these three therefore does not change the result.
            input = input.replace("%server_name%", serverData.general_name);
            input = input.replace("%server_uniqueid%", serverData.general_uniqueid);
            input = input.replace("%server_uniqueid_short%", serverData.general_uniqueid_short);
            input = input.replace("%server_uniqueid_number%", serverData.general_uniqueid_number + "");
            input = input.replace("%server_startedtimes%", serverData.statistics_startedtimes + "");
            // The timestamps go through NetworkUtils.formatDateTime and the running time through
            // formatDuration. Appending "" turns each result into the String that replace needs.
            input = input.replace("%server_created%", NetworkUtils.formatDateTime(serverData.statistics_created) + "");
            input = input.replace("%server_edited%", NetworkUtils.formatDateTime(serverData.statistics_edited) + "");
            input = input.replace("%server_runningtimetotal%", NetworkUtils.formatDuration(serverData.statistics_runningtime_total) + "");
            input = input.replace("%server_started_time%", NetworkUtils.formatDateTime(serverData.statistics_startedlast) + "");
        } catch (Exception e) {
        } catch (Error e) {
        }
        // input is reassigned after every replace. If a step fails, for example because a server
        // field is null and String.replace rejects a null replacement, the text comes back with
        // only the tokens before that step expanded.
        return input;
    }

    /**
     * Scans the saved users in list order and returns the first whose username and password both
     * equal the arguments exactly, case included. Returns null when none match or the list is
     * empty.
     */
    public DataSaveServersUsers findUserByCredentials(String username, String password) {
        DataSaveServersUsers returnval = null;
        for (DataSaveServersUsers dataSUser : serverData.general_data_users) {
            if (dataSUser.general_username.equals(username) && dataSUser.general_password.equals(password)) {
                returnval = dataSUser;
                break;
            }
        }
        return returnval;
    }
    /**
     * Same linear scan as findUserByCredentials, keyed only on the user's unique id. The first
     * equal entry wins, so duplicate ids resolve to the earlier user.
     */
    public DataSaveServersUsers findUserByUniqueId(String userUniqueId) {
        DataSaveServersUsers returnval = null;
        for (DataSaveServersUsers dataSUser : serverData.general_data_users) {
            if (dataSUser.general_uniqueid.equals(userUniqueId)) {
                returnval = dataSUser;
                break;
            }
        }
        return returnval;
    }

    /* NETWORK SERVICES */
    // acquirePartialWakeLock, releasePartialWakeLock,
    // addWifiLock, releaseWifiLock,
    // acquireMulticastLock, releaseMulticastLock
    // startMulticastDns, stopMulticastDns
    // vibrateOnConnect -> just vibrate with the correct settings
    PowerManager.WakeLock partialWakeLock = null;
    /**
     * Each lock field is null while its lock is not held. The acquire methods release and replace
     * an existing lock, and the release methods set the field back to null.
     */
    WifiManager.MulticastLock multicastLock = null;
    WifiManager.WifiLock wifiLock = null;
    /**
     * Non-null only while the mDNS responder is running. stopMulticastDns closes it and clears it.
     */
    JmDNS jmDNS = null;

    /**
     * Order: mDNS first, then the Wi-Fi, multicast and partial wake locks. Each step returns at
     * once when its own enable flag is off, and a step that throws skips the steps after it.
     */
    public void startNetworking() throws Exception {
        startMulticastDns();
        addWifiLock();
        acquireMulticastLock();
        acquirePartialWakeLock();
    }

    /**
     * Releases in the reverse of the start order. Each release tolerates a lock that was never
     * taken because its field is still null.
     */
    public void stopNetworking() throws Exception {
        releasePartialWakeLock();
        releaseMulticastLock();
        releaseWifiLock();
        stopMulticastDns();
    }

    /**
     * Vibrates for 300 ms only when general_vibrateonconn is set. The result is true in every
     * case, so callers cannot use it to tell whether vibration happened.
     */
    public boolean vibrateOnConnect() {
        if (serverData.general_vibrateonconn) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }
        return true;
    }

    /**
     * Keeps the CPU running with the screen off, when enabled. A lock already held is released
     * first, and errors from that release are ignored so a fresh lock is always attempted.
     */
    public void acquirePartialWakeLock() throws Exception {
        if (!serverData.general_partialwakelock_enable) return;
        if (partialWakeLock != null) {
            try {
                releasePartialWakeLock();
            } catch (Exception e) {
            }
        }
        logger.logUpdate("Adding partial wake lock...", "");
        try {
            String wslockName = serverData.general_uniqueid;
            // Lock tag: the short unique id when it has at least two characters, otherwise the
            // full unique id. For example, a short id "ab" gives the tag "ab_partialwakelock". The
            // same rule names the Wi-Fi and multicast locks and the iptables script.
            if (serverData.general_uniqueid_short != null && serverData.general_uniqueid_short.length() >= 2)
                wslockName = serverData.general_uniqueid_short;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wslockName + "_partialwakelock");
            // Without reference counting, a single release() frees the lock however many times
            // acquire() ran. That keeps the release path simple.
            partialWakeLock.setReferenceCounted(false);
            partialWakeLock.acquire();
            logger.logUpdate("Added partial wake lock...", "");
        } catch (Exception e1) {
            logger.logError("Adding partial wake lock error: " + e1.getMessage() + "...", "");
            // If creation or acquire fails, the release routine clears whatever was stored in the
            // field, so the field never keeps a lock that was not acquired.
            releasePartialWakeLock();
        }
    }

    public void releasePartialWakeLock() throws Exception {
        // The enable flag is checked again here, so a lock is released only while its flag is
        // still on. Turning the flag off while the lock is held leaves the field and the lock
        // untouched.
        if (!serverData.general_partialwakelock_enable) return;
        if (partialWakeLock == null) return;
        logger.logUpdate("Removing partial wake lock...", "");
        try {
            // A failed release is only logged. The field is still cleared afterwards, so the next
            // acquire starts from a clean state.
            partialWakeLock.release();
        } catch (Exception e1) {
            logger.logError("Removing partial wake lock error: " + e1.getMessage() + "...", "");
        }
        try {
            partialWakeLock = null;
        } catch (Exception e) {
        }
        logger.logUpdate("Removed partial wake lock...", "");
    }

    /**
     * Android filters multicast packets on Wi-Fi unless a MulticastLock is held. Holding one lets
     * packets such as mDNS queries reach the app. The replace-then-acquire steps match
     * acquirePartialWakeLock.
     */
    public void acquireMulticastLock() throws Exception {
        if (!serverData.general_multicastlock_enable) return;
        if (multicastLock != null) {
            try {
                releaseMulticastLock();
            } catch (Exception e) {
            }
        }
        logger.logUpdate("Adding multicast lock...", "");
        try {
            String wslockName = serverData.general_uniqueid;
            if (serverData.general_uniqueid_short != null && serverData.general_uniqueid_short.length() >= 2)
                wslockName = serverData.general_uniqueid_short;
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wm.createMulticastLock(wslockName + "_multicastlock");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            logger.logUpdate("Added multicast lock...", "");
        } catch (Exception e1) {
            logger.logError("Adding multicast lock error: " + e1.getMessage() + "...", "");
            releaseMulticastLock();
        }
    }

    /**
     * Same flag-then-null guards and log-and-continue release as releasePartialWakeLock, applied
     * to the multicast lock.
     */
    public void releaseMulticastLock() throws Exception {
        if (!serverData.general_multicastlock_enable) return;
        if (multicastLock == null) return;
        logger.logUpdate("Removing multicast lock...", "");
        try {
            multicastLock.release();
        } catch (Exception e1) {
            logger.logError("Removing multicast lock error: " + e1.getMessage() + "...", "");
        }
        try {
            multicastLock = null;
        } catch (Exception e) {
        }
        logger.logUpdate("Removed multicast lock...", "");
    }

    /**
     * Keeps the Wi-Fi radio active while the server runs. The single-argument createWifiLock takes
     * the platform's default lock mode. The replace, tag and non-counted rules match the other
     * locks.
     */
    public void addWifiLock() throws Exception {
        if (!serverData.general_wifilock_enable) return;
        if (wifiLock != null) {
            try {
                releaseWifiLock();
            } catch (Exception e) {
            }
        }
        logger.logUpdate("Adding WIFI lock...", "");
        try {
            String wslockName = serverData.general_uniqueid;
            if (serverData.general_uniqueid_short != null && serverData.general_uniqueid_short.length() >= 2)
                wslockName = serverData.general_uniqueid_short;
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(wslockName + "_wifilock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            logger.logUpdate("Added WIFI lock...", "");
        } catch (Exception e1) {
            logger.logError("Adding WIFI lock error: " + e1.getMessage() + "...", "");
            releaseWifiLock();
        }
    }

    /**
     * Same guards and clearing behaviour as the other release methods, applied to the Wi-Fi lock.
     */
    public void releaseWifiLock() throws Exception {
        if (!serverData.general_wifilock_enable) return;
        if (wifiLock == null) return;
        logger.logUpdate("Removing WIFI lock...", "");
        try {
            wifiLock.release();
        } catch (Exception e1) {
            logger.logError("Removing WIFI lock error: " + e1.getMessage() + "...", "");
        }
        try {
            wifiLock = null;
        } catch (Exception e) {
        }
        logger.logUpdate("Removed WIFI lock...", "");
    }

    /**
     * Advertises the server over mDNS on general_port1. It does nothing when disabled or when
     * port1 is 0, since a service record needs a port. An existing responder is stopped first.
     */
    public void startMulticastDns() throws Exception {
        if (!serverData.general_multicastdns_enable) return;
        if (serverData.general_port1 == 0) return;
        if (jmDNS != null) {
            try {
                stopMulticastDns();
            } catch (Exception e) {
            }
        }
        try {
            logger.logUpdate("Starting multicast DNS...", "");
            // The responder is bound to the address from getBindAddress, so it follows the
            // interface choice used for the sockets. That method's fallbacks apply when no
            // interface is configured.
            jmDNS = JmDNS.create(getBindAddress());
            // multiple types, seperated by ;
            String[] multicastdnss = serverData.general_multicastdns_type.trim().split(";");
            int registered = 0;
            for (String currType : multicastdnss) {
                currType = currType.trim();
                if (currType.equals("")) continue;
                if (jmDNS == null) break;
                try {
                    // Every type is registered under the same service name (the server name) and
                    // port1, with empty text properties.
                    ServiceInfo serviceInfo1 = ServiceInfo.create(currType, serverData.general_name, serverData.general_port1, "");
                    jmDNS.registerService(serviceInfo1);
                    // Only successful registrations are counted. A type that fails, for example a
                    // malformed type string, is skipped silently and shows up only as a smaller
                    // count in the log.
                    registered++;
                } catch (Exception e) {
                }
            }
            logger.logUpdate("Started multicast DNS (" + registered + ")...", "");
        } catch (Exception e) {
            logger.logError("Multicast DNS error: " + e.getMessage() + "...", "");
            // Both Exception and Error lead to stopMulticastDns, which unregisters and closes
            // whatever part of the responder was created before the failure.
            stopMulticastDns();
        } catch (Error e) {
            logger.logError("Multicast DNS error: " + e.getMessage() + "...", "");
            stopMulticastDns();
        }
    }

    /**
     * Its guards match startMulticastDns, so the responder is shut down only while the flag is on
     * and port1 is non-zero.
     */
    public void stopMulticastDns() throws Exception {
        if (!serverData.general_multicastdns_enable) return;
        if (serverData.general_port1 == 0) return;
        if (jmDNS == null) return;
        logger.logUpdate("Stopping multicast DNS...", "");
        try {
            // Services are unregistered before the responder is closed. Each step has its own try,
            // so a failed unregister still lets close run, and the field is cleared in every case.
            jmDNS.unregisterAllServices();
        } catch (Exception e) {
            logger.logError("Multicast DNS unregister error: " + e.getMessage() + "...", "");
        }
        try {
            jmDNS.close();
        } catch (Exception e) {
            logger.logError("Multicast DNS close error: " + e.getMessage() + "...", "");
        }
        try {
            jmDNS = null;
        } catch (Exception e) {
        }
        logger.logUpdate("Stopped multicast DNS...", "");
    }

    /* TOOLS */
    // port forwarding, upnp mapping
    @SuppressLint("NewApi")
    public DataOther createRunPieExecInfo() {
        // pick the binary for this CPU
        if (serverData.general_runpie_type == null) serverData.general_runpie_type = "";
        // Chooses which run_pie helper, if any, prefixes iptables commands and returns its path.
        // It extracts the helper bundle on first use. The type "disable1" selects none;
        // "type1-arm", "type1-mips" and "type1-x86" force one; other values use API level and CPU
        // ABI.
        String runpiedirectory = "";
        String runpienameand = "";
        String CPUType11 = "";
        // Before Lollipop only Build.CPU_ABI exists; from Lollipop on, the first entry of
        // SUPPORTED_ABIS is the preferred ABI. The value is lower-cased so the contains checks
        // below ignore case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CPUType11 = Build.CPU_ABI;
        else CPUType11 = Build.SUPPORTED_ABIS[0];
        CPUType11 = CPUType11.toLowerCase();

        // The parent of the files directory is the app's data directory. The tools are extracted
        // into the "tools_runpie1" folder under it.
        runpiedirectory = context.getFilesDir().getParent() + File.separator;

        // Extraction happens for any type other than "disable1" and "auto", and for "auto" only
        // below Jelly Bean. Since selection below returns no helper for "auto" from Jelly Bean on,
        // the bundle is not extracted in that case.
        if ((serverData.general_runpie_type.equals("disable1") == false && serverData.general_runpie_type.equals("auto") == false) ||
                (serverData.general_runpie_type.equals("auto") == true && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
            // The folder is restored when it is missing or when it lacks the marker file named by
            // DataStatic._version_tools_runpie. A new bundle version therefore triggers a fresh
            // copy even if an older folder is present.
            if (new File(runpiedirectory + "tools_runpie1").exists() == false || new File(runpiedirectory + "tools_runpie1" + "/" + DataStatic._version_tools_runpie).exists() == false) {
                logger.logUpdate("Copying tools runpie data.", null);
                try {
                    // Each restore and chmod step has its own try, so one missing binary does not
                    // stop the others from being made executable. All failures here are silent.
                    FileUtils.restoreBackup(context, R.raw.tools_runpie1, "tools_runpie1", DataStatic._version_tools_runpie);
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(runpiedirectory + "tools_runpie1" + "/" + "run_pie_arm", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(runpiedirectory + "tools_runpie1" + "/" + "run_pie_mips", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(runpiedirectory + "tools_runpie1" + "/" + "run_pie_x86", "777");
                } catch (Exception e) {
                }
            }
        }
        // disable
        if (serverData.general_runpie_type.equals("disable1") == true) {
            // Selection order: the disable type first, then the three forced types, then "no
            // helper" on Jelly Bean or later, and only on older systems the ABI-based choice.
            CPUType11 = "";
        } else if (serverData.general_runpie_type.equals("type1-arm") == true) {
            CPUType11 = "run_pie_arm";
        } else if (serverData.general_runpie_type.equals("type1-mips") == true) {
            CPUType11 = "run_pie_mips";
        } else if (serverData.general_runpie_type.equals("type1-x86") == true) {
            CPUType11 = "run_pie_x86";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Any type not matched above, including "auto", selects no helper on Jelly Bean or
            // later.
            CPUType11 = "";
        } else if (CPUType11.contains("x86") == true) {
            // On older systems the ABI picks the helper. For example, an ABI of "x86" gives
            // run_pie_x86, one containing "mips" gives run_pie_mips, and anything else, such as
            // "armeabi", falls back to run_pie_arm.
            CPUType11 = "run_pie_x86";
        } else if (CPUType11.contains("mips") == true) {
            CPUType11 = "run_pie_mips";
        } else {
            CPUType11 = "run_pie_arm";
        }
        // The bare binary name is kept separately. A full path is built only when a helper was
        // chosen, so "no helper" yields an empty path.
        runpienameand = CPUType11;
        if (CPUType11.trim().equals("")) CPUType11 = "";
        else CPUType11 = runpiedirectory + "tools_runpie1" + "/" + CPUType11;

        // The result carries the full path, its escaped form, and the escaped form with a trailing
        // space. For example, ".../tools_runpie1/run_pie_arm" becomes the escaped path plus " ",
        // ready to be placed in front of a command. When no helper is chosen, all three stay
        // empty, so the prefix adds nothing.
        DataOther dat = new DataOther();
        dat._exec_path = CPUType11;
        dat._exec_path_escaped = FileUtils.escapeFilePath(dat._exec_path);
        dat._exec_path_escaped_inclspace = dat._exec_path_escaped;
        if (dat._exec_path_escaped_inclspace.equals("") == false)
            dat._exec_path_escaped_inclspace = dat._exec_path_escaped_inclspace + " ";
        dat._exec_filename = runpienameand;
        return dat;
    }

    /**
     * Chooses the busybox binary and returns its path. It extracts the bundle unless the type is
     * "disable1". Forced "type1-..." types pick a binary by name; any other value is matched
     * against the CPU ABI. If no binary fits, busybox is turned off in serverData.
     */
    @SuppressLint("NewApi")
    public DataOther createBusyboxExecInfo() {
        // pick the binary for this CPU
        if (serverData.general_busybox_type == null) serverData.general_busybox_type = "";
        String busyboxdirectory = "";
        String busyboxnameand = "";
        String CPUType12 = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CPUType12 = Build.CPU_ABI;
        else CPUType12 = Build.SUPPORTED_ABIS[0];
        CPUType12 = CPUType12.toLowerCase();

        busyboxdirectory = context.getFilesDir().getParent() + File.separator;

        // Unlike run_pie, extraction here does not depend on the API level. Every type except
        // "disable1" restores the bundle when the folder or its version marker file is missing.
        if (serverData.general_busybox_type.equals("disable1") == false) {
            if (new File(busyboxdirectory + "tools_busybox1").exists() == false || new File(busyboxdirectory + "tools_busybox1" + "/" + DataStatic._version_tools_busybox).exists() == false) {
                logger.logUpdate("Copying tools busybox data.", null);
                try {
                    FileUtils.restoreBackup(context, R.raw.tools_busybox1, "tools_busybox1", DataStatic._version_tools_busybox);
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-armv4l", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-armv4tl", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-armv5l", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-i686", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-mips", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-mipsel", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-powerpc", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-sparc", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(busyboxdirectory + "tools_busybox1" + "/" + "busybox-x86_64", "777");
                } catch (Exception e) {
                }
            }
        }
        // disable
        if (serverData.general_busybox_type.equals("disable1") == true) {
            CPUType12 = "";
        } else if (serverData.general_busybox_type.equals("type1-armv4l") == true) {
            CPUType12 = "busybox-armv4l";
        } else if (serverData.general_busybox_type.equals("type1-armv4tl") == true) {
            CPUType12 = "busybox-armv4tl";
        } else if (serverData.general_busybox_type.equals("type1-armv5l") == true) {
            CPUType12 = "busybox-armv5l";
        } else if (serverData.general_busybox_type.equals("type1-i686") == true) {
            CPUType12 = "busybox-i686";
        } else if (serverData.general_busybox_type.equals("type1-mips") == true) {
            // Both "type1-mips" and "type1-mipsel" select busybox-mipsel, so the plain
            // busybox-mips binary is reached only through ABI matching.
            CPUType12 = "busybox-mipsel";
        } else if (serverData.general_busybox_type.equals("type1-mipsel") == true) {
            CPUType12 = "busybox-mipsel";
        } else if (serverData.general_busybox_type.equals("type1-powerpc") == true) {
            CPUType12 = "busybox-powerpc";
        } else if (serverData.general_busybox_type.equals("type1-sparc") == true) {
            CPUType12 = "busybox-sparc";
        } else if (serverData.general_busybox_type.equals("type1-x86_64") == true) {
            CPUType12 = "busybox-x86_64";
        } else if (CPUType12.contains("armv4l") == true || (CPUType12.contains("arm") == true && CPUType12.contains("v4l") == true)) {
            CPUType12 = "busybox-armv4l";
        } else if (CPUType12.contains("armv4tl") == true || (CPUType12.contains("arm") == true && CPUType12.contains("v4tl") == true)) {
            CPUType12 = "busybox-armv4tl";
        } else if (CPUType12.contains("armv5l") == true || (CPUType12.contains("arm") == true && CPUType12.contains("v5l") == true)) {
            CPUType12 = "busybox-armv5l";
        } else if (CPUType12.contains("i686") == true) {
            CPUType12 = "busybox-i686";
        } else if (CPUType12.contains("x86") == true && CPUType12.contains("64") == true) {
            CPUType12 = "busybox-x86_64";
        } else if (CPUType12.contains("x86") == true && CPUType12.contains("64") == false) {
            CPUType12 = "busybox-i686";
        } else if (CPUType12.contains("mipsel") == true) {
            CPUType12 = "busybox-mipsel";
        } else if (CPUType12.contains("mips") == true) {
            CPUType12 = "busybox-mips";
        } else if (CPUType12.contains("powerpc") == true) {
            CPUType12 = "busybox-powerpc";
        } else if (CPUType12.contains("sparc") == true) {
            CPUType12 = "busybox-sparc";
        } else if (CPUType12.contains("armeabi-v7a") == true) {
            // Every remaining ARM name ends in busybox-armv5l. For example, "armeabi-v7a" matches
            // here and "arm64-v8a" reaches the plain "arm" test below.
            CPUType12 = "busybox-armv5l";
        } else if (CPUType12.contains("arm") == true && CPUType12.contains("v7a") == true) {
            CPUType12 = "busybox-armv5l";
        } else if (CPUType12.contains("arm") == true && CPUType12.contains("v7") == true) {
            CPUType12 = "busybox-armv5l";
        } else if (CPUType12.contains("armeabi") == true) {
            CPUType12 = "busybox-armv5l";
        } else if (CPUType12.contains("arm") == true) {
            CPUType12 = "busybox-armv5l";
        } else {
            // use the ARM build if any supported ABI is ARM, else disable busybox
            boolean hasArmAbi = false;
            // For an ABI none of the tests recognise, the whole SUPPORTED_ABIS list is searched
            // for "arm", without lower-casing. Before Lollipop this search is skipped, so such
            // devices always take the disable branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String currety : Build.SUPPORTED_ABIS) {
                    if (currety.contains("arm")) {
                        hasArmAbi = true;
                        break;
                    }
                }
            }
            if (hasArmAbi) {
                CPUType12 = "busybox-armv5l";
            } else {
                // The change is written into serverData itself, so every later call sees
                // "disable1", skips extraction and returns an empty path.
                serverData.general_busybox_type = "disable1";
                CPUType12 = "";
            }
        }
        busyboxnameand = CPUType12;
        // Any type that starts with "disable" yields an empty path, even when the ABI chain above
        // picked a bare name. In that case _exec_filename still holds the name while the paths are
        // empty.
        if (serverData.general_busybox_type.startsWith("disable")) CPUType12 = "";
        else CPUType12 = busyboxdirectory + "tools_busybox1" + "/" + CPUType12;

        DataOther dat = new DataOther();
        dat._exec_path = CPUType12;
        dat._exec_path_escaped = FileUtils.escapeFilePath(dat._exec_path);
        dat._exec_path_escaped_inclspace = dat._exec_path_escaped;
        if (dat._exec_path_escaped_inclspace.equals("") == false)
            dat._exec_path_escaped_inclspace = dat._exec_path_escaped_inclspace + " ";
        dat._exec_filename = busyboxnameand;
        return dat;
    }

    /**
     * Chooses the iptables binary and returns its path. Types starting with "internal" use the
     * bare command names "iptables" or "ip6tables" and skip extraction. Forced "type1-..." types
     * pick a bundled binary, and anything else picks the bundled IPv4 binary by ABI.
     */
    @SuppressLint("NewApi")
    public DataOther createIptablesExecInfo() {
        // pick the binary for this CPU
        if (serverData.general_iptables_type == null) serverData.general_iptables_type = "";
        String iptablesdirectory = "";
        String iptablesnameand = "";
        String CPUType13 = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CPUType13 = Build.CPU_ABI;
        else CPUType13 = Build.SUPPORTED_ABIS[0];
        CPUType13 = CPUType13.toLowerCase();

        iptablesdirectory = context.getFilesDir().getParent() + File.separator;

        // The bundle is restored only for non-internal types, under the same missing-folder or
        // missing-marker rule as the other tools.
        if (serverData.general_iptables_type.startsWith("internal") == false) {
            if (new File(iptablesdirectory + "tools_iptables1").exists() == false || new File(iptablesdirectory + "tools_iptables1" + "/" + DataStatic._version_tools_iptables).exists() == false) {
                logger.logUpdate("Copying tools iptables data.", null);
                try {
                    FileUtils.restoreBackup(context, R.raw.tools_iptables1, "tools_iptables1", DataStatic._version_tools_iptables);
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "ip6tables_arm", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "ip6tables_mips", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "ip6tables_x86", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "iptables_arm", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "iptables_mips", "777");
                } catch (Exception e) {
                }
                try {
                    FileUtils.chmod(iptablesdirectory + "tools_iptables1" + "/" + "iptables_x86", "777");
                } catch (Exception e) {
                }
            }
        }
        if (serverData.general_iptables_type.equals("internal1-ipv4") == true) {
            CPUType13 = "iptables";
        } else if (serverData.general_iptables_type.equals("internal1-ipv6") == true) {
            CPUType13 = "ip6tables";
        } else if (serverData.general_iptables_type.equals("type1-ipv4-arm") == true) {
            CPUType13 = "iptables_arm";
        } else if (serverData.general_iptables_type.equals("type1-ipv4-mips") == true) {
            CPUType13 = "iptables_mips";
        } else if (serverData.general_iptables_type.equals("type1-ipv4-x86") == true) {
            CPUType13 = "iptables_x86";
        } else if (serverData.general_iptables_type.equals("type1-ipv6-arm") == true) {
            CPUType13 = "ip6tables_arm";
        } else if (serverData.general_iptables_type.equals("type1-ipv6-mips") == true) {
            CPUType13 = "ip6tables_mips";
        } else if (serverData.general_iptables_type.equals("type1-ipv6-x86") == true) {
            CPUType13 = "ip6tables_x86";
        } else if (CPUType13.contains("x86") == true) {
            CPUType13 = "iptables_x86";
        } else if (CPUType13.contains("mips") == true) {
            CPUType13 = "iptables_mips";
        } else {
            CPUType13 = "iptables_arm";
        }
        iptablesnameand = CPUType13;
        // Internal types keep the bare name as the path. runIptablesRules compares the escaped
        // result plus a space with "iptables " to detect the internal IPv4 case.
        if (serverData.general_iptables_type.startsWith("internal") == false)
            CPUType13 = iptablesdirectory + "tools_iptables1" + "/" + CPUType13;

        DataOther dat = new DataOther();
        dat._exec_path = CPUType13;
        dat._exec_path_escaped = FileUtils.escapeFilePath(dat._exec_path);
        dat._exec_path_escaped_inclspace = dat._exec_path_escaped;
        if (dat._exec_path_escaped_inclspace.equals("") == false)
            dat._exec_path_escaped_inclspace = dat._exec_path_escaped_inclspace + " ";
        dat._exec_filename = iptablesnameand;
        return dat;
    }

    /**
     * Uses general_port1 and returns whatever openDatagramSocket returns, including null.
     */
    public DatagramSocket openDefaultDatagramSocket() throws Exception {
        return openDatagramSocket(serverData.general_port1);
    }

    /**
     * Opens a UDP socket through a DatagramChannel, so the socket also has a channel for
     * non-blocking use. It is bound to port on all interfaces or on the configured one. Returns
     * null, after logging and closing, when the configured interface cannot be resolved.
     */
    public DatagramSocket openDatagramSocket(int port) throws Exception {
        DatagramSocket newsock;
        DatagramChannel channel = DatagramChannel.open();
        newsock = channel.socket();
        try {
            // Address reuse must be set before bind to take effect, so that a restart can bind the
            // port again at once. A platform that rejects the option still gets an ordinary bind.
            newsock.setReuseAddress(true);
        } catch (Exception e) {
        }
        // "all" means the wildcard address. Any other value is parsed by
        // NetworkUtils.parseHostAddress into one local address.
        if (serverData.general_bindtointerface.equals("all") == false) {
            // find correct one and bind
            InetAddress bindToAddress = NetworkUtils.parseHostAddress(serverData.general_bindtointerface);
            if (bindToAddress == null) {
                String[] ttpp = serverData.general_bindtointerface.split("##");
                // Only the part before the first "##" goes into the message, as the interface
                // label the user picked.
                logger.logError("Error listening on interface '" + ttpp[0] + "', check the selected interface settings and whether it is available.", null);
                channel.close();
                // Null is returned instead of an exception, so callers must check for it before
                // use.
                return null;
            }
            newsock.bind(new InetSocketAddress(bindToAddress, port));
        } else {
            newsock.bind(new InetSocketAddress(port));
        }

        return newsock;
    }

    /**
     * Opens on general_port1 through openServerSocket, so the SSL setting applies.
     */
    public ServerSocket openPrimaryServerSocket() throws Exception {
        return openServerSocket(serverData.general_port1);
    }

    /**
     * Also opens on general_port1 through openServerSocket, so it gives the same kind of socket as
     * openPrimaryServerSocket.
     */
    public ServerSocket openFallbackServerSocket() throws Exception {
        return openServerSocket(serverData.general_port1);
    }

    /**
     * Always a plain TCP listener, whatever the SSL setting is. The reuse, interface and
     * null-return rules are those of openDatagramSocket, and the listen queue length comes from
     * general_backlog.
     */
    public ServerSocket openPlainServerSocket(int port) throws Exception {
        ServerSocket newsock = new ServerSocket();
        try {
            newsock.setReuseAddress(true);
        } catch (Exception e) {
        }
        if (serverData.general_bindtointerface.equals("all") == false) {
            // find correct one and bind
            InetAddress bindToAddress = NetworkUtils.parseHostAddress(serverData.general_bindtointerface);
            if (bindToAddress == null) {
                String[] ttpp = serverData.general_bindtointerface.split("##");
                logger.logError("Error listening on interface '" + ttpp[0] + "', check the selected interface settings and whether it is available.", null);
                newsock.close();
                return null;
            }
            newsock.bind(new InetSocketAddress(bindToAddress, port), serverData.general_backlog);
        } else {
            newsock.bind(new InetSocketAddress(port), serverData.general_backlog);
        }
        // getInetAddress gives the bound local address, or null if the bind did not happen. The
        // log line says which address and port the server listens on.
        InetAddress inetAddress = newsock.getInetAddress();

        if (inetAddress == null) {
            logger.logError("Created socket is unbound.", null);
        } else if (inetAddress.getHostAddress().equals("0.0.0.0")) {
            logger.logUpdate("Listening on port '" + newsock.getLocalPort() + "' and local address '" + inetAddress.getHostAddress() + "' (all IP's).", null);
        } else {
            logger.logUpdate("Listening on port '" + newsock.getLocalPort() + "' and local address '" + inetAddress.getHostAddress() + "'.", null);
        }

        return newsock;
    }

    /**
     * Creates the listening socket, as TLS when general_ssl_enablessl is set and plain otherwise,
     * then binds and logs it the same way as openPlainServerSocket.
     */
    public ServerSocket openServerSocket(int port) throws Exception {
        ServerSocket newsock;
        try {
            if (serverData.general_ssl_enablessl == true) {
                final SSLContext sslContext = createSslContext();

                final SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();
                SSLServerSocket tmp = (SSLServerSocket) ssf.createServerSocket();
                newsock = tmp;
                // Setting the enabled suites to the list the socket already has leaves the
                // provider's default suites in effect.
                tmp.setEnabledCipherSuites(tmp.getEnabledCipherSuites());
                // Server mode makes accepted connections perform the server side of the TLS
                // handshake, presenting the key set up in createSslContext.
                tmp.setUseClientMode(false);
            } else {
                newsock = new ServerSocket();
            }
        } catch (Exception e) {
            // When SSL is on, a setup failure such as a wrong keystore password is logged and
            // rethrown, so no plain listener is opened in its place. The plain retry is reached
            // only when SSL is off and creating the plain socket failed.
            if (serverData.general_ssl_enablessl == true) {
                logger.logError("SSL setup error: " + e.getMessage() + "...", "");
                throw e;
            }
            newsock = new ServerSocket();
        }
        try {
            newsock.setReuseAddress(true);
        } catch (Exception e) {
        }
        // The interface and bind steps are the same as in openPlainServerSocket, including closing
        // the socket and returning null when the configured address cannot be resolved.
        if (serverData.general_bindtointerface.equals("all") == false) {
            // find correct one and bind
            InetAddress bindToAddress = NetworkUtils.parseHostAddress(serverData.general_bindtointerface);
            if (bindToAddress == null) {
                String[] ttpp = serverData.general_bindtointerface.split("##");
                logger.logError("Error listening on interface '" + ttpp[0] + "', check the selected interface settings and whether it is available.", null);
                newsock.close();
                return null;
            }
            newsock.bind(new InetSocketAddress(bindToAddress, port), serverData.general_backlog);
        } else {
            newsock.bind(new InetSocketAddress(port), serverData.general_backlog);
        }
        InetAddress inetAddress = newsock.getInetAddress();

        if (inetAddress == null) {
            logger.logError("Created socket is unbound.", null);
        } else if (inetAddress.getHostAddress().equals("0.0.0.0")) {
            logger.logUpdate("Listening on port '" + newsock.getLocalPort() + "' and local address '" + inetAddress.getHostAddress() + "' (all IP's).", null);
        } else {
            logger.logUpdate("Listening on port '" + newsock.getLocalPort() + "' and local address '" + inetAddress.getHostAddress() + "'.", null);
        }

        return newsock;
    }

    /**
     * Connects out to ipAddress:port and returns the socket. It uses TLS when SSL is enabled, and
     * falls back to a plain connection on any failure.
     */
    public Socket openClientSocket(InetAddress ipAddress, int port) throws Exception {
        Socket newsock;
        try {
            if (serverData.general_ssl_enablessl == true) {
                final SSLContext sslContext = createSslContext();
                final SSLSocketFactory sf = sslContext.getSocketFactory();
                // createSocket with an address and port connects at once, so a refused connection
                // fails here and moves on to the plain retry below.
                SSLSocket socket = (SSLSocket) sf.createSocket(ipAddress, port);

                newsock = socket;
                // All supported suites are enabled, not just the defaults, so the peer can
                // negotiate any suite the provider knows.
                socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
                // The socket takes the TLS server role even though it opened the TCP connection.
                // The remote side must therefore act as the TLS client when the handshake starts.
                socket.setUseClientMode(false);
            } else {
                newsock = new Socket(ipAddress, port);
            }
        } catch (Exception e) {
            // Any failure, whether TLS setup or connect, leads to one plain connection attempt. If
            // that also fails, its exception reaches the caller.
            newsock = new Socket(ipAddress, port);
        }
        return newsock;
    }

    public InetAddress getBindAddress() {
        InetAddress returnval = null;
        if (serverData.general_bindtointerface.equals("all") == false) {
            // find correct one and bind
            try {
                InetAddress bindToAddress = NetworkUtils.parseHostAddress(serverData.general_bindtointerface);
                if (bindToAddress == null) {
                    String[] ttpp = serverData.general_bindtointerface.split("##");
                    // Unlike the socket methods, an unresolved interface here is only logged, and
                    // the fallback chain below still supplies an address.
                    logger.logError("Error getting IP for interface '" + ttpp[0] + "', check the selected interface settings and whether it is available.", null);
                } else {
                    returnval = bindToAddress;
                }
            } catch (Exception e) {
            }
        }
        if (returnval == null) {
            returnval = NetworkUtils.getLocalInetAddress(context);
            if (returnval == null) {
                try {
                    returnval = InetAddress.getLocalHost();
                } catch (Exception e) {
                    try {
                        returnval = InetAddress.getByName("127.0.0.1");
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return returnval;
    }

    /**
     * Builds the SSLContext for both server and client sockets. It uses either the keystore
     * bundled in the app's raw resources or one read from the configured file. Any failure is
     * thrown to the caller, which openServerSocket logs and rethrows.
     */
    public SSLContext createSslContext() throws Exception {
        logger.logUpdate("Preparing SSL connection (TCP)...", "");
        // Missing settings are filled with defaults and written back into serverData: "TLS" as the
        // context type and an empty key algorithm, which later means the platform default.
        if (serverData.general_ssl_sslcontexttype == null)
            serverData.general_ssl_sslcontexttype = "TLS";
        try {
            if (serverData.general_ssl_keymanagementalgo == null)
                serverData.general_ssl_keymanagementalgo = "";
        } catch (Exception e) {
        }

        SSLContext sslContext = SSLContext.getInstance(serverData.general_ssl_sslcontexttype);
        // The bundled keystore is BKS and is opened from a raw resource. One fixed password
        // unlocks both the store and its key.
        if (serverData.general_ssl_useourcert) {
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            char[] password = "wsuand".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(context.getResources().openRawResource(R.raw.wsukeystore), password);
            kmf.init(keyStore, password);
            // Only key managers are supplied. Passing null for trust managers and for the random
            // source lets the provider use its default trust store and random generator.
            sslContext.init(kmf.getKeyManagers(), null, null);
        } else {
            KeyManagerFactory kmf;
            // For a custom keystore, the key algorithm, keystore type, file path and both
            // passwords all come from serverData.
            if (serverData.general_ssl_keymanagementalgo.equals(""))
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            else kmf = KeyManagerFactory.getInstance(serverData.general_ssl_keymanagementalgo);
            char[] password = serverData.general_ssl_keystorepassword.toCharArray();
            char[] keyManPassword = serverData.general_ssl_keymanagerpassword.toCharArray();
            KeyStore keyStore = KeyStore.getInstance(serverData.general_ssl_keystoretype);
            // The stream is closed in finally, so a wrong password or corrupt file does not leave
            // the file open when load throws.
            FileInputStream keyStoreStream = new FileInputStream(serverData.general_ssl_keystorefile);
            try {
                keyStore.load(keyStoreStream, password);
            } finally {
                keyStoreStream.close();
            }
            // The key password can differ from the keystore password, which is why two separate
            // password fields are read.
            kmf.init(keyStore, keyManPassword);
            sslContext.init(kmf.getKeyManagers(), null, null);
        }
        return sslContext;
    }

    /**
     * Opens a plain TCP connection and retries once on any failure. If the second attempt also
     * fails, its exception propagates.
     */
    public Socket openPlainSocket(InetAddress ipAddress, int port) throws Exception {
        Socket newsock;
        try {
            newsock = new Socket(ipAddress, port);
        } catch (Exception e) {
            newsock = new Socket(ipAddress, port);
        }
        return newsock;
    }

    /**
     * Builds iptables arguments that forward each configured outside port to its server port, then
     * runs them through runIptablesRules. It does nothing unless general_ports_portforwarding is
     * set, and slots whose forwarding port is 0 are skipped.
     */
    public void addPortForwardingRules() {
        if (serverData.general_ports_portforwarding == false) return;

        ArrayList<String> addrules = new ArrayList<String>();

        String logrules = "";

        // The three policy lines come first, so the first entry has no " -D " and runIptablesRules
        // logs the run as an apply rather than a removal.
        addrules.add("-P INPUT ACCEPT");
        addrules.add("-P FORWARD ACCEPT");
        addrules.add("-P OUTPUT ACCEPT");
        // Example: port1 8080, forwarding port 80, type "tcp" adds "-t nat -A PREROUTING -p tcp
        // --dport 80 -j DNAT --to-destination :8080" and the matching INPUT accept rule. A type
        // other than "both", "tcp" or "udp" adds no rules, but the port still appears in the log
        // text.
        if (serverData.general_port1_portforwarding != 0) {
            logrules = logrules + serverData.general_port1_portforwarding;
            if (serverData.general_port1_type.equals("both") == true || serverData.general_port1_type.equals("tcp") == true) {
                addrules.add("-t nat -A PREROUTING -p tcp --dport " + serverData.general_port1_portforwarding + " -j DNAT --to-destination :" + serverData.general_port1);
                addrules.add("-t nat -A INPUT -p tcp --dport " + serverData.general_port1_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port1_type.equals("both") == true || serverData.general_port1_type.equals("udp") == true) {
                // For UDP, PREROUTING redirects incoming packets from the forwarding port to the
                // server port. The OUTPUT rule redirects packets this device sends to the server
                // port over to the forwarding port.
                addrules.add("-t nat -A PREROUTING -p udp --dport " + serverData.general_port1_portforwarding + " -j DNAT --to-destination :" + serverData.general_port1);
                addrules.add("-t nat -A OUTPUT -p udp --dport " + serverData.general_port1 + " -j DNAT --to-destination :" + serverData.general_port1_portforwarding);
            }
        }
        if (serverData.general_port2_portforwarding != 0) {
            // Later ports are joined with ";". If port1 has no forwarding port, the log text
            // starts with ";", for example ";81;82".
            logrules = logrules + ";" + serverData.general_port2_portforwarding;
            if (serverData.general_port2_type.equals("both") == true || serverData.general_port2_type.equals("tcp") == true) {
                addrules.add("-t nat -A PREROUTING -p tcp --dport " + serverData.general_port2_portforwarding + " -j DNAT --to-destination :" + serverData.general_port2);
                addrules.add("-t nat -A INPUT -p tcp --dport " + serverData.general_port2_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port2_type.equals("both") == true || serverData.general_port2_type.equals("udp") == true) {
                addrules.add("-t nat -A PREROUTING -p udp --dport " + serverData.general_port2_portforwarding + " -j DNAT --to-destination :" + serverData.general_port2);
                addrules.add("-t nat -A OUTPUT -p udp --dport " + serverData.general_port2 + " -j DNAT --to-destination :" + serverData.general_port2_portforwarding);
            }
        }
        if (serverData.general_port3_portforwarding != 0) {
            logrules = logrules + ";" + serverData.general_port3_portforwarding;
            if (serverData.general_port3_type.equals("both") == true || serverData.general_port3_type.equals("tcp") == true) {
                addrules.add("-t nat -A PREROUTING -p tcp --dport " + serverData.general_port3_portforwarding + " -j DNAT --to-destination :" + serverData.general_port3);
                addrules.add("-t nat -A INPUT -p tcp --dport " + serverData.general_port3_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port3_type.equals("both") == true || serverData.general_port3_type.equals("udp") == true) {
                addrules.add("-t nat -A PREROUTING -p udp --dport " + serverData.general_port3_portforwarding + " -j DNAT --to-destination :" + serverData.general_port3);
                addrules.add("-t nat -A OUTPUT -p udp --dport " + serverData.general_port3 + " -j DNAT --to-destination :" + serverData.general_port3_portforwarding);
            }
        }
        if (serverData.general_port4_portforwarding != 0) {
            logrules = logrules + ";" + serverData.general_port4_portforwarding;
            if (serverData.general_port4_type.equals("both") == true || serverData.general_port4_type.equals("tcp") == true) {
                addrules.add("-t nat -A PREROUTING -p tcp --dport " + serverData.general_port4_portforwarding + " -j DNAT --to-destination :" + serverData.general_port4);
                addrules.add("-t nat -A INPUT -p tcp --dport " + serverData.general_port4_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port4_type.equals("both") == true || serverData.general_port4_type.equals("udp") == true) {
                addrules.add("-t nat -A PREROUTING -p udp --dport " + serverData.general_port4_portforwarding + " -j DNAT --to-destination :" + serverData.general_port4);
                addrules.add("-t nat -A OUTPUT -p udp --dport " + serverData.general_port4 + " -j DNAT --to-destination :" + serverData.general_port4_portforwarding);
            }
        }
        // The rules are run as one script, so all four ports are applied in a single call to
        // runIptablesRules.
        logger.logUpdate("Applying forwarding rules (root, " + logrules + ")...", "");
        runIptablesRules(addrules);
    }

    /**
     * Maps the server ports on a UPnP gateway, and the forwarding ports too when forwarding is on.
     * It first checks for existing mappings and then adds each port. All failures are caught and
     * logged, so the method's own code does not propagate them.
     */
    public void applyUpnpMappings() throws Exception {
        try {
            if (serverData.general_upnp_enable == false) return;
            // An empty gateway setting means none was chosen. "default" means automatic discovery,
            // and any other value names an interface in findUpnpGateway.
            if (serverData.general_upnp_defaultgateway.equals("")) {
                logger.logError("Applying UPnP mapping error: no default gateway set...", "");
                return;
            }
            logger.logUpdate("Applying UPnP mapping...", "");
            GatewayDevice d = findUpnpGateway();
            if (d == null) {
                logger.logError("Applying UPnP mapping error: no gateway found...", "");
                return;
            }
            logger.logUpdate("UPnP device found: " + d.getModelName() + " (" + d.getModelNumber() + ") / " + d.getLocalAddress().getHostAddress(), "");
            // check if exist
            PortMappingEntry portMapping = new PortMappingEntry();
            String existingmappings = "";
            // Every slot is queried, but checkPortMappings skips ports that are 0, so unused slots
            // add nothing to the list.
            existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port1, serverData.general_port1_type);
            existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port2, serverData.general_port2_type);
            existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port3, serverData.general_port3_type);
            existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port4, serverData.general_port4_type);
            if (serverData.general_ports_portforwarding) {
                existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port1_portforwarding, serverData.general_port1_type);
                existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port2_portforwarding, serverData.general_port2_type);
                existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port3_portforwarding, serverData.general_port3_type);
                existingmappings = existingmappings + checkPortMappings(d, portMapping, serverData.general_port4_portforwarding, serverData.general_port4_type);
            }

            // Each entry ends in "/". Only the final slash is removed, so "TCP:8080/UDP:8080/"
            // becomes "TCP:8080/UDP:8080".
            if (existingmappings.endsWith("/")) existingmappings = existingmappings.substring(0, existingmappings.length() - 1);
            // With overwriting enabled, existing mappings are only logged and the adds go ahead.
            // Otherwise any single existing mapping aborts the run before anything is added,
            // leaving the gateway unchanged.
            if (existingmappings.equals("") == false && serverData.general_upnp_overwriteexistingmappings == true) {
                logger.logUpdate("Already existing mappings for " + existingmappings + ", overwriting...", "");
            }else if (existingmappings.equals("") == false) {
                logger.logError("Applying UPnP mapping error: already existing mappings for " + existingmappings + "...", "");
                return;
            }
            String mappedok = "";
            String errorok = "";
            // Each addPortMappings call returns {mapped, failed} lists in the "PROTO:port/" form,
            // and these are concatenated. For example, type "both" on port 8080 can give
            // "TCP:8080/UDP:8080/" in the first list.
            String[] result1 = addPortMappings(d, serverData.general_port1, serverData.general_port1_type);
            mappedok = mappedok + result1[0];
            errorok = errorok + result1[1];
            String[] result2 = addPortMappings(d, serverData.general_port2, serverData.general_port2_type);
            mappedok = mappedok + result2[0];
            errorok = errorok + result2[1];
            String[] result3 = addPortMappings(d, serverData.general_port3, serverData.general_port3_type);
            mappedok = mappedok + result3[0];
            errorok = errorok + result3[1];
            String[] result4 = addPortMappings(d, serverData.general_port4, serverData.general_port4_type);
            mappedok = mappedok + result4[0];
            errorok = errorok + result4[1];
            if (serverData.general_ports_portforwarding) {
                String[] result1_ = addPortMappings(d, serverData.general_port1_portforwarding, serverData.general_port1_type);
                mappedok = mappedok + result1_[0];
                errorok = errorok + result1_[1];
                String[] result2_ = addPortMappings(d, serverData.general_port2_portforwarding, serverData.general_port2_type);
                mappedok = mappedok + result2_[0];
                errorok = errorok + result2_[1];
                String[] result3_ = addPortMappings(d, serverData.general_port3_portforwarding, serverData.general_port3_type);
                mappedok = mappedok + result3_[0];
                errorok = errorok + result3_[1];
                String[] result4_ = addPortMappings(d, serverData.general_port4_portforwarding, serverData.general_port4_type);
                mappedok = mappedok + result4_[0];
                errorok = errorok + result4_[1];
            }
            if (errorok.endsWith("/")) errorok = errorok.substring(0, errorok.length() - 1);
            if (mappedok.endsWith("/")) mappedok = mappedok.substring(0, mappedok.length() - 1);

            // Errors and successes are logged separately, so a partly successful run produces both
            // an error line and an update line.
            if (errorok.equals("") == false) {
                logger.logError("Applying UPnP mapping error for: " + errorok + "...", "");
            }
            if (mappedok.equals("") == false) {
                logger.logUpdate("Applied UPnP mappings: " + mappedok + "...", "");
            }
        } catch (Exception e) {
            // Gateway discovery or lookup failures end up here, and the whole run is reported as
            // one error line.
            logger.logError("Applying UPnP mapping error: " + e.getMessage() + "...", "");
        }
    }

    /**
     * Removes the same forwarding rules that addPortForwardingRules adds, using -D instead of -A
     * with otherwise identical text. The three ACCEPT policies are not reset.
     */
    public void removePortForwardingRules() {
        if (serverData.general_ports_portforwarding == false) return;

        ArrayList<String> addrules = new ArrayList<String>();

        String logrules = "";
        if (serverData.general_port1_portforwarding != 0) {
            logrules = logrules + serverData.general_port1_portforwarding;
            if (serverData.general_port1_type.equals("both") == true || serverData.general_port1_type.equals("tcp") == true) {
                // iptables -D deletes the first rule that matches this exact specification. Any
                // change to the rule text in addPortForwardingRules must be mirrored here, or the
                // old rule stays in place.
                addrules.add("-t nat -D PREROUTING -p tcp --dport " + serverData.general_port1_portforwarding + " -j DNAT --to-destination :" + serverData.general_port1);
                addrules.add("-t nat -D INPUT -p tcp --dport " + serverData.general_port1_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port1_type.equals("both") == true || serverData.general_port1_type.equals("udp") == true) {
                addrules.add("-t nat -D PREROUTING -p udp --dport " + serverData.general_port1_portforwarding + " -j DNAT --to-destination :" + serverData.general_port1);
                addrules.add("-t nat -D OUTPUT -p udp --dport " + serverData.general_port1 + " -j DNAT --to-destination :" + serverData.general_port1_portforwarding);
            }
        }
        if (serverData.general_port2_portforwarding != 0) {
            logrules = logrules + ";" + serverData.general_port2_portforwarding;
            if (serverData.general_port2_type.equals("both") == true || serverData.general_port2_type.equals("tcp") == true) {
                addrules.add("-t nat -D PREROUTING -p tcp --dport " + serverData.general_port2_portforwarding + " -j DNAT --to-destination :" + serverData.general_port2);
                addrules.add("-t nat -D INPUT -p tcp --dport " + serverData.general_port2_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port2_type.equals("both") == true || serverData.general_port2_type.equals("udp") == true) {
                addrules.add("-t nat -D PREROUTING -p udp --dport " + serverData.general_port2_portforwarding + " -j DNAT --to-destination :" + serverData.general_port2);
                addrules.add("-t nat -D OUTPUT -p udp --dport " + serverData.general_port2 + " -j DNAT --to-destination :" + serverData.general_port2_portforwarding);
            }
        }
        if (serverData.general_port3_portforwarding != 0) {
            logrules = logrules + ";" + serverData.general_port3_portforwarding;
            if (serverData.general_port3_type.equals("both") == true || serverData.general_port3_type.equals("tcp") == true) {
                addrules.add("-t nat -D PREROUTING -p tcp --dport " + serverData.general_port3_portforwarding + " -j DNAT --to-destination :" + serverData.general_port3);
                addrules.add("-t nat -D INPUT -p tcp --dport " + serverData.general_port3_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port3_type.equals("both") == true || serverData.general_port3_type.equals("udp") == true) {
                addrules.add("-t nat -D PREROUTING -p udp --dport " + serverData.general_port3_portforwarding + " -j DNAT --to-destination :" + serverData.general_port3);
                addrules.add("-t nat -D OUTPUT -p udp --dport " + serverData.general_port3 + " -j DNAT --to-destination :" + serverData.general_port3_portforwarding);
            }
        }
        if (serverData.general_port4_portforwarding != 0) {
            logrules = logrules + ";" + serverData.general_port4_portforwarding;
            if (serverData.general_port4_type.equals("both") == true || serverData.general_port4_type.equals("tcp") == true) {
                addrules.add("-t nat -D PREROUTING -p tcp --dport " + serverData.general_port4_portforwarding + " -j DNAT --to-destination :" + serverData.general_port4);
                addrules.add("-t nat -D INPUT -p tcp --dport " + serverData.general_port4_portforwarding + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
            }
            if (serverData.general_port4_type.equals("both") == true || serverData.general_port4_type.equals("udp") == true) {
                addrules.add("-t nat -D PREROUTING -p udp --dport " + serverData.general_port4_portforwarding + " -j DNAT --to-destination :" + serverData.general_port4);
                addrules.add("-t nat -D OUTPUT -p udp --dport " + serverData.general_port4 + " -j DNAT --to-destination :" + serverData.general_port4_portforwarding);
            }
        }
        // If no forwarding port is set, the list is empty. runIptablesRules then cannot find " -D
        // " and logs the run as forwarding done rather than removal.
        logger.logUpdate("Removing forwarding rules (root, " + logrules + ")...", "");
        runIptablesRules(addrules);
    }

    /**
     * Deletes UPnP mappings for the same ports that applyUpnpMappings covers, without first
     * checking that they exist. A port that was never mapped therefore usually appears in the
     * error list.
     */
    public void removeUpnpMappings() throws Exception {
        try {
            if (serverData.general_upnp_enable == false) return;
            if (serverData.general_upnp_defaultgateway.equals("")) {
                logger.logError("Removing UPnP mapping error: no default gateway set...", "");
                return;
            }
            logger.logUpdate("Removing UPnP mapping...", "");
            GatewayDevice d = findUpnpGateway();
            if (d == null) {
                logger.logError("Removing UPnP mapping error: no gateway found...", "");
                return;
            }
            logger.logUpdate("UPnP device found:" + d.getModelName() + " (" + d.getModelNumber() + ") / " + d.getLocalAddress().getHostAddress(), "");
            String mappedok = "";
            String errorok = "";
            String[] result1 = deletePortMappings(d, serverData.general_port1, serverData.general_port1_type);
            mappedok = mappedok + result1[0];
            errorok = errorok + result1[1];
            String[] result2 = deletePortMappings(d, serverData.general_port2, serverData.general_port2_type);
            mappedok = mappedok + result2[0];
            errorok = errorok + result2[1];
            String[] result3 = deletePortMappings(d, serverData.general_port3, serverData.general_port3_type);
            mappedok = mappedok + result3[0];
            errorok = errorok + result3[1];
            String[] result4 = deletePortMappings(d, serverData.general_port4, serverData.general_port4_type);
            mappedok = mappedok + result4[0];
            errorok = errorok + result4[1];
            if (serverData.general_ports_portforwarding) {
                String[] result1_ = deletePortMappings(d, serverData.general_port1_portforwarding, serverData.general_port1_type);
                mappedok = mappedok + result1_[0];
                errorok = errorok + result1_[1];
                String[] result2_ = deletePortMappings(d, serverData.general_port2_portforwarding, serverData.general_port2_type);
                mappedok = mappedok + result2_[0];
                errorok = errorok + result2_[1];
                String[] result3_ = deletePortMappings(d, serverData.general_port3_portforwarding, serverData.general_port3_type);
                mappedok = mappedok + result3_[0];
                errorok = errorok + result3_[1];
                String[] result4_ = deletePortMappings(d, serverData.general_port4_portforwarding, serverData.general_port4_type);
                mappedok = mappedok + result4_[0];
                errorok = errorok + result4_[1];
            }
            if (errorok.endsWith("/")) errorok = errorok.substring(0, errorok.length() - 1);
            if (mappedok.endsWith("/")) mappedok = mappedok.substring(0, mappedok.length() - 1);

            if (errorok.equals("") == false) {
                logger.logError("Removing UPnP mapping error for: " + errorok + "...", "");
            }
            if (mappedok.equals("") == false) {
                logger.logUpdate("Removed UPnP mappings: " + mappedok + "...", "");
            }
        } catch (Exception e) {
            logger.logError("Removing UPnP mapping error: " + e.getMessage() + "...", "");
        }
    }

    /**
     * Finds the gateway to use. For "default", discovery returns its valid gateway. Otherwise the
     * setting is read as "interface##protocol" and the first discovered gateway on that interface
     * with a compatible IP version is chosen. Returns null when nothing matches.
     */
    public GatewayDevice findUpnpGateway() throws Exception {
        GatewayDevice activeGW = null;
        if (serverData.general_upnp_defaultgateway.equals("default")) {
            // org.xml.sax.driver names the SAX XMLReader class to load. It is set before each
            // discovery because weupnp reads the gateway descriptions as XML.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            GatewayDiscover gatewayDiscover = new GatewayDiscover();
            gatewayDiscover.discover();
            activeGW = gatewayDiscover.getValidGateway();
        } else {
            // "interface##protocol"
            String[] gg = serverData.general_upnp_defaultgateway.split("##");
            // A value without "##" splits into one part and leaves activeGW null, which the
            // callers log as "no gateway found".
            if (gg.length >= 2) {
                String currInterfaceName = gg[0];
                String currInterfaceProtocol = gg[1];
                System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
                GatewayDiscover gatewayDiscover = new GatewayDiscover();
                Map<InetAddress, GatewayDevice> gateways = gatewayDiscover.discover();
                if (gateways.isEmpty() == false) {
                    for (GatewayDevice dev : gateways.values()) {
                        // Interface names are compared after trimming both sides, for example
                        // "wlan0" against the name UpnpInterface.of reports for the device.
                        if (currInterfaceName.trim().equals(UpnpInterface.of(dev)._interfaceListName.trim())) {
                            // An IPv4 gateway is accepted unless "ipv6" was requested, and a
                            // non-IPv4 gateway unless "ipv4" was requested. Any other protocol
                            // text accepts both. Among several matches, the map's iteration order
                            // decides.
                            if ((UpnpInterface.of(dev)._isipv4 == true && currInterfaceProtocol.equals("ipv6") == false) || (UpnpInterface.of(dev)._isipv4 == false && currInterfaceProtocol.equals("ipv4") == false)) {
                                activeGW = dev;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return activeGW;
    }

    /**
     * Asks the gateway whether a mapping already exists for port, for each protocol in type. It
     * returns entries such as "TCP:21/UDP:21/". A port of 0 returns "", and a failed query counts
     * as no existing mapping.
     */
    public String checkPortMappings(GatewayDevice d, PortMappingEntry portMapping, int port, String type) throws Exception {
        String existingmappings = "";
        if (port != 0) {
            if (type.equals("both") == true || type.equals("tcp") == true) {
                try {
                    if (d.getSpecificPortMappingEntry(port, "TCP", portMapping) == true) {
                        existingmappings = existingmappings + "TCP:" + port + "/";
                    }
                } catch (Exception e) {
                }
            }
            if (type.equals("both") == true || type.equals("udp") == true) {
                try {
                    if (d.getSpecificPortMappingEntry(port, "UDP", portMapping) == true) {
                        existingmappings = existingmappings + "UDP:" + port + "/";
                    }
                } catch (Exception e) {
                }
            }
        }
        return existingmappings;
    }

    /**
     * Deletes the mapping of port for each protocol in type. It returns {deleted, failed}, each a
     * run of "PROTO:port/" entries. A false result and an exception both count as failed.
     */
    public String[] deletePortMappings(GatewayDevice d, int port, String type) throws Exception {
        String mappedok = "";
        String errorok = "";
        if (port != 0) {
            if (type.equals("both") == true || type.equals("tcp") == true) {
                try {
                    boolean felok = d.deletePortMapping(port, "TCP");
                    if (felok) mappedok = mappedok + "TCP:" + port + "/";
                    else errorok = errorok + "TCP:" + port + "/";
                } catch (Exception e) {
                    errorok = errorok + "TCP:" + port + "/";
                }
            }
            if (type.equals("both") == true || type.equals("udp") == true) {
                try {
                    boolean felok = d.deletePortMapping(port, "UDP");
                    if (felok) mappedok = mappedok + "UDP:" + port + "/";
                    else errorok = errorok + "UDP:" + port + "/";
                } catch (Exception e) {
                    errorok = errorok + "UDP:" + port + "/";
                }
            }
        }
        return new String[]{mappedok, errorok};
    }

    /**
     * Adds a mapping for each protocol in type, with the external port equal to the internal port.
     * The target host is the local address reported by d, and the description is the server name.
     * Results come back as {mapped, failed} in the same format as deletePortMappings.
     */
    public String[] addPortMappings(GatewayDevice d, int port, String type) throws Exception {
        String mappedok = "";
        String errorok = "";
        if (port != 0) {
            if (type.equals("both") == true || type.equals("tcp") == true) {
                try {
                    boolean felok = d.addPortMapping(port, port, d.getLocalAddress().getHostAddress(), "TCP", serverData.general_name);
                    if (felok) mappedok = mappedok + "TCP:" + port + "/";
                    else errorok = errorok + "TCP:" + port + "/";
                } catch (Exception e) {
                    errorok = errorok + "TCP:" + port + "/";
                }
            }
            if (type.equals("both") == true || type.equals("udp") == true) {
                try {
                    boolean felok = d.addPortMapping(port, port, d.getLocalAddress().getHostAddress(), "UDP", serverData.general_name);
                    if (felok) mappedok = mappedok + "UDP:" + port + "/";
                    else errorok = errorok + "UDP:" + port + "/";
                } catch (Exception e) {
                    errorok = errorok + "UDP:" + port + "/";
                }
            }
        }
        return new String[]{mappedok, errorok};
    }

    /**
     * Prefixes each argument line with the iptables command, plus the run_pie helper when needed,
     * writes the lines to a per-server script and runs it. The outcome is logged as an apply or a
     * removal. Errors are logged, never thrown.
     */
    public void runIptablesRules(final ArrayList<String> inputData) {
        boolean isdelete = false;
        try {
            // The mode is taken from the first line only. Removal lists start with a "-D" rule,
            // while apply lists start with "-P INPUT ACCEPT".
            if (inputData.size() > 0 && inputData.get(0).contains(" -D ") == true)
                isdelete = true;
        } catch (Exception e) {
        }
        try {
            String wslockName = serverData.general_uniqueid;
            if (serverData.general_uniqueid_short != null && serverData.general_uniqueid_short.length() >= 2)
                wslockName = serverData.general_uniqueid_short;
            // Script path: the files directory, then the server type, "_", the lock-style tag and
            // ".sh". For example, type "web" with short id "ab" gives ".../files/web_ab.sh". Each
            // server therefore reuses its own script file.
            String scriptlocation = context.getFilesDir().getAbsolutePath() + File.separator + serverData.general_servertype + "_" + wslockName + ".sh";

            // Both calls may extract their tool bundles on first use, as a side effect of
            // preparing the command prefix.
            DataOther runPie = createRunPieExecInfo();
            DataOther iptables = createIptablesExecInfo();

            String prepend = "";
            // Only when the iptables result is exactly "iptables " (the internal IPv4 choice) is
            // the bare command used. Every other choice, including internal ip6tables, is prefixed
            // with the run_pie path, which is empty when no helper was selected.
            if (iptables._exec_path_escaped_inclspace.equals("iptables ") == false) {
                prepend = prepend + runPie._exec_path_escaped_inclspace;
                prepend = prepend + iptables._exec_path_escaped_inclspace;
            } else {
                prepend = prepend + "iptables ";
            }

            // Prefixing works on a copied array, so the caller's list is not changed. For example,
            // "-P INPUT ACCEPT" becomes "<run_pie> <iptables> -P INPUT ACCEPT".
            String[] mmm = inputData.toArray(new String[0]);
            for (int i = 0; i < mmm.length; i++) {
                mmm[i] = prepend + mmm[i];
            }
            ShellCommand shellCommand = ShellCommand.startFromScript(scriptlocation, mmm, true, true);
            String error = null;
            int exit = -1;
            String result = "";
            error = shellCommand.errorMessage;
            exit = shellCommand.exitCode;
            result = shellCommand.outputText;
            // Success needs both no error message and exit code 0. Anything else is logged with
            // the error, the code and the captured output.
            if (error == null && exit == 0) {
                if (isdelete == true) {
                    logger.logUpdate("Removing forwarding ports done. Exit code: " + exit + " - Returned: \"" + result + "\"", "");
                } else {
                    logger.logUpdate("Forwarding ports done. Exit code: " + exit + " - Returned: \"" + result + "\"", "");
                }
            } else {
                if (isdelete == true) {
                    logger.logError("Removing forwarding rule error. Error: \"" + error + "\" - Exit code: " + exit + " - Returned: \"" + result + "\"", "");
                } else {
                    logger.logError("Applying forwarding rule error. Error: \"" + error + "\" - Exit code: " + exit + " - Returned: \"" + result + "\"", "");
                }
            }
        } catch (Exception e) {
            if (isdelete == true) {
                logger.logError("Deleting forwarding rule error: " + e.getMessage() + "...", "");
            } else {
                logger.logError("Applying forwarding rule error: " + e.getMessage() + "...", "");
            }
            return;
        }
    }

    /**
     * Decides whether a peer may connect. ip can be a String, Socket, ServerSocket,
     * DatagramPacket, InetAddress or InetSocketAddress. The rules are applied in list order: the
     * first matching "onlyallow" or "block" rule decides, and matching rules also fire their
     * alerts. With no rules, every peer is allowed.
     */
    public boolean isAddressAllowed(Object ip) {
        // An empty list returns before any matching, so no notification, email, vibration or toast
        // fires.
        if (serverData.general_data_allowedip.size() == 0) {
            return true;
        }

        String ipString = "";
        // null and unsupported types leave ipString as "". It then fails the validity check, is
        // logged, and matches only patterns that accept an empty string, such as "*".
        if (ip != null) {
            if (ip instanceof String) {
                ipString = (String) ip;
            } else if (ip instanceof Socket) {
                ipString = ((Socket) ip).getInetAddress().getHostAddress().toString();
            } else if (ip instanceof ServerSocket) {
                // For a ServerSocket this is its own local bound address, not a remote peer's.
                ipString = ((ServerSocket) ip).getInetAddress().getHostAddress().toString();
            } else if (ip instanceof DatagramPacket) {
                ipString = ((DatagramPacket) ip).getAddress().getHostAddress().toString();
            } else if (ip instanceof InetAddress) {
                ipString = ((InetAddress) ip).getHostAddress().toString();
            } else if (ip instanceof InetSocketAddress) {
                ipString = ((InetSocketAddress) ip).getAddress().getHostAddress().toString();
            }
        }

        // An invalid address is only logged and matching goes on, because wildcard and exact
        // patterns compare plain strings.
        if (NetworkUtils.isIpAddress(ipString) == false)
            logger.logError("IP does not seem to be a valid IPv4 or IPv6, still checking", ipString);

        boolean atLeast1Only = false;
        // Rules are checked in list order. A matching "donothing" rule still fires its alerts and
        // lets the loop continue, so several rules can alert for one connection.
        for (DataSaveServersAllowedIP dataServersAllowedIP : serverData.general_data_allowedip) {
            if (matchesAddressPattern(ipString, dataServersAllowedIP.general_ip)) {
                if (dataServersAllowedIP.general_emailconnip == true) {
                    // Mail is sent inside this call, once per ";"-separated recipient, from the
                    // configured account. Any result other than "ok" is logged and does not change
                    // the decision.
                    MailSender mail = new MailSender(settings);
                    String[] recipient = dataServersAllowedIP.general_emailconnip_data.split("\\;");
                    for (String rcpt : recipient) {
                        String sent = mail.sendMail(AppInfo.getAppName(context, "") + " - " + ipString + " connected", ipString + " has connected to " + serverData.general_name + "...", settings.settings_email_username, rcpt);
                        if (sent.equals("ok") == false) {
                            logger.logError("Email IP notification error: " + sent + "...", ipString);
                        }
                    }
                }
                if (dataServersAllowedIP.general_notifconnip == true) {
                    NotificationHelper.showSimpleNotification(context, viewStart1.class, ipString, "Connected to \"" + serverData.general_name + "\"...", null);
                }
                if (dataServersAllowedIP.general_vibrconnip == true) {
                    try {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(300);
                    } catch (Exception e) {
                    }
                }
                if (dataServersAllowedIP.general_toastconnip == true) {
                    try {
                        NotificationHelper.showToast(context, ipString + " connected to " + serverData.general_name + "...");
                    } catch (Exception e) {
                    }
                }
                // A matching "onlyallow" rule admits the peer and a matching "block" rule rejects
                // it, both at once, so later rules are never checked.
                if (dataServersAllowedIP.general_allowblockip.equals("onlyallow") == true) {
                    return true;
                } else if (dataServersAllowedIP.general_allowblockip.equals("block") == true) {
                    return false;
                } else if (dataServersAllowedIP.general_allowblockip.equals("donothing") == true) {
                    // continue
                }
            }
            // This runs for matching and non-matching rules alike. The presence of any "onlyallow"
            // rule switches the default for unmatched addresses from allow to deny.
            if (dataServersAllowedIP.general_allowblockip.equals("onlyallow") == true) {
                atLeast1Only = true;
            }
        }
        if (atLeast1Only == true) return false;
        else return true;
    }

    /**
     * Returns true if ipaddress matches any ";"-separated pattern. Each pattern is read as a CIDR
     * block if it contains "/", else a wildcard if it contains "*", else a range if it contains
     * "-", otherwise an exact string. The first match ends the search.
     */
    public boolean matchesAddressPattern(String ipaddress, String pattern) {
        boolean found = false;
        // patterns separated by ;, each CIDR, wildcard, range or exact address
        String[] patterns = pattern.split("\\;");
        for (String currpattern : patterns) {
            try {
                // A CIDR pattern compares numerically only when the pattern address and ipaddress
                // are both IPv4, or both IPv6. A mismatched pair never matches.
                if (currpattern.contains("/") == true) {
                    String[] split1 = currpattern.split("/");
                    if (NetworkUtils.isIpv4Address(split1[0]) == true
                            && NetworkUtils.isIpv4Address(ipaddress) == true) {
                        int range = Integer.parseInt(split1[1]);
                        int l1 = NetworkUtils.ipv4ToInt(split1[0]);
                        int mask = range == 0 ? 0 : -1 << (32 - range);
                        int l12 = l1 & mask;
                        int src = NetworkUtils.ipv4ToInt(ipaddress);
                        if ((src & mask) == l12) found = true;
                    } else if (NetworkUtils.isIpv6Address(split1[0]) == true
                            && NetworkUtils.isIpv6Address(ipaddress) == true
                            && com.googlecode.ipv6.IPv6Network.fromString(currpattern).contains(com.googlecode.ipv6.IPv6Address.fromString(ipaddress))) {
                        // IPv6 CIDR membership is left to the IPv6Network class of the ipv6
                        // library, built from the whole pattern text.
                        found = true;
                    }
                } else if (currpattern.contains("*") == true) {
                    // Wildcard matching: the literal pieces between the stars must appear in
                    // order, left to right. A lone "*" splits into an empty array, so the loop and
                    // both anchor checks pass and it matches any string.
                    String[] split1 = currpattern.split("\\*");
                    boolean allok = true;
                    int startsearch = 0;
                    for (String curr : split1) {
                        if (curr.equals("")) continue;
                        int foundd = ipaddress.indexOf(curr, startsearch);
                        // indexOf returns -1 when a piece is missing, and otherwise an index at or
                        // after startsearch. The next piece is then searched only after the end of
                        // this one, which keeps the pieces in order.
                        if (foundd >= startsearch) {
                            startsearch = foundd + curr.length();
                        } else {
                            allok = false;
                            break;
                        }
                    }
                    if (!currpattern.startsWith("*") && !ipaddress.startsWith(split1[0])) allok = false;
                    if (!currpattern.endsWith("*") && !ipaddress.endsWith(split1[split1.length - 1])) allok = false;
                    if (allok == true) found = true;
                } else if (currpattern.contains("-") == true) {
                    String[] split1 = currpattern.split("\\-");
                    if (NetworkUtils.isIpv4Address(split1[0]) == true
                            && NetworkUtils.isIpv4Address(split1[1]) == true
                            && NetworkUtils.isIpv4Address(ipaddress) == true) {
                        long long1 = NetworkUtils.hostToLong(split1[0]);
                        long long2 = NetworkUtils.hostToLong(split1[1]);
                        long longsrc = NetworkUtils.hostToLong(ipaddress);
                        if (longsrc >= long1 && longsrc <= long2) {
                            found = true;
                        }
                    } else if (NetworkUtils.isIpv6Address(split1[0]) == true
                            && NetworkUtils.isIpv6Address(split1[1]) == true
                            && NetworkUtils.isIpv6Address(ipaddress) == true
                            && com.googlecode.ipv6.IPv6AddressRange.fromFirstAndLast(com.googlecode.ipv6.IPv6Address.fromString(split1[0]), com.googlecode.ipv6.IPv6Address.fromString(split1[1])).contains(com.googlecode.ipv6.IPv6Address.fromString(ipaddress))) {
                        found = true;
                    }
                } else {
                    // An exact pattern is a plain, case-sensitive string comparison. Two spellings
                    // of the same IPv6 address, such as "::1" and a fully written form, do not
                    // match each other.
                    if (currpattern.equals(ipaddress)) found = true;
                }
            } catch (Exception e) {
                // invalid address
            }
            // An exception inside a pattern, such as a non-numeric prefix length, is caught above,
            // so only that pattern counts as not matching and the next one is tried.
            if (found == true) break;
        }
        return found;
    }

}
