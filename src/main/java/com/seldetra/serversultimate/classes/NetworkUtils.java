/*
 * Static helpers shared by the screens, the service and the servers: the tag under which a
 * TabPagerAdapter page is found, the plain alert dialog, dp conversion, free-port search against the
 * other servers, address helpers and small formatting helpers.
 */
package com.seldetra.serversultimate.classes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Each method is static and the class holds no state apart from the shared Random and the compiled
 * IPv4 pattern, so the methods can be called from any thread without setup.
 */
public class NetworkUtils {

    /**
     * One Random shared by findFreePort and randomFrom, so the random ports and the random strings
     * come from the same sequence.
     */
    private static final Random random = new Random();
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * The tag FragmentPagerAdapter gives the page at position of the pager with id viewId, so an
     * editor finds its tab fragments with findFragmentByTag.
     */
    public static String getSwitcherTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }

    public static void showAlert(Context context, String title, String message) {
        // Any exception from building or showing the dialog is swallowed, for example when the
        // context can no longer show a window, so the caller gets no sign that nothing appeared.
        try {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
        } catch (Exception e) {
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The result is truncated, not rounded: at a density of 1.5, 3 dp gives 4.5 and becomes 4
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Whether the app's service (serviceAll) runs; looked up by class name. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context) {
        // Any failure, including a missing ActivityManager, ends in false rather than an
        // exception.
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.seldetra.serversultimate.serviceAll".equals(service.service.getClassName()))
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The whole pad string is put in front on each pass, so a multi-character pad can overshoot:
     * padLeft("7", "ab", 4) gives "abab7". A string already at least length long comes back
     * unchanged.
     */
    public static String padLeft(String s, String pad, int length) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length)
            sb.insert(0, pad);
        return sb.toString();
    }

    public static String randomUpperAlphaNumeric(int length) {
        return randomFrom("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", length);
    }

    public static String randomAlphaNumeric(int length) {
        return randomFrom("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", length);
    }

    /**
     * Each character is drawn on its own from chars, so characters may repeat; a length of zero or
     * less gives "".
     */
    private static String randomFrom(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * A port that no server of servers uses and that can be opened here: the preferred port or the
     * next ones after it, or a random one for -1. 0 (no listening port) stays 0; -1 when none found.
     */
    public static int findFreePort(ArrayList<DataSaveServersMini> servers, int preferred) {
        // 0 means the server does not listen, so it is returned as it is and no port is searched.
        if (preferred == 0)
            return 0;
        // Up to 200 tries: for a positive preferred port the first 100 are preferred, preferred+1
        // and so on, and the rest are random. For 8080 that is 8080 to 8179 and then 100 random
        // ports; for -1 or any other negative value, all 200 tries are random.
        for (int i = 0; i < 200; i++) {
            // 1024 + nextInt(64511) lies between 1024 and 65534, so random picks never fall on
            // ports below 1024.
            int port = (preferred > 0 && i < 100) ? preferred + i : 1024 + random.nextInt(64511);
            // Candidates past 65535 (a preferred port near the top) are skipped. Checking the
            // other servers first avoids opening a socket for a port already claimed in settings.
            if (port <= 65535 && isPortFreeForServers(servers, null, port) && isPortAvailable(port))
                return port;
        }
        return -1;
    }

    /**
     * False when a server other than uniqueId listens on port or, with forwarding on, forwards it.
     */
    public static boolean isPortFreeForServers(ArrayList<DataSaveServersMini> servers, String uniqueId, int port) {
        // With no server list, only the socket check in the caller decides.
        if (servers == null)
            return true;
        for (DataSaveServersMini s : servers) {
            // A null uniqueId never equals a stored id, so then every server is checked;
            // findFreePort passes null for that reason.
            if (s.general_uniqueid.equals(uniqueId))
                continue;
            int[] ports = {s.general_port1, s.general_port2, s.general_port3, s.general_port4, s.general_port5, s.general_port6, s.general_port7, s.general_port8, s.general_port9};
            for (int p : ports)
                if (p != 0 && p == port) return false;
            // The four forwarded ports count only while forwarding is switched on for that server;
            // otherwise their values are ignored.
            if (s.general_ports_portforwarding) {
                int[] forwarded = {s.general_port1_portforwarding, s.general_port2_portforwarding, s.general_port3_portforwarding, s.general_port4_portforwarding};
                for (int p : forwarded)
                    if (p != 0 && p == port) return false;
            }
        }
        return true;
    }

    /** Whether a server socket can be opened on port on this device now. */
    public static boolean isPortAvailable(int port) {
        // Bounds check first, so 0 (which a ServerSocket would take as any free port) and
        // out-of-range values give false without opening anything.
        if (port < 1 || port > 65535)
            return false;
        try {
            // The socket is closed right away, so the answer only holds for this moment; another
            // process can take the port before the server binds it.
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The ports of a port field in the forms its editors' help gives: "6", "6;7" and "6-9". An
     * item that is no number gives port 0 (for a listener, any free port).
     */
    public static ArrayList<Integer> parsePorts(String text) {
        ArrayList<Integer> ports = new ArrayList<Integer>();
        // Items are split on ';', and each item on '-' for a range. "6;8-10" gives 6, 8, 9, 10.
        for (String item : text.trim().split(";")) {
            int first = 0, last = 0;
            try {
                String[] range = item.trim().split("-");
                first = Integer.parseInt(range[0].trim());
                // When the start parses but the end does not, first keeps its value and last stays
                // 0: "8-x" has first 8 and last 0, so the loop below adds nothing. A reversed
                // range such as "9-6" also adds nothing.
                last = range.length > 1 ? Integer.parseInt(range[1].trim()) : first;
            } catch (Exception e) {
            }
            // An item that fails to parse leaves first and last at 0 and adds a single 0; an empty
            // or blank text therefore gives [0].
            for (int port = first; port <= last; port++)
                ports.add(port);
        }
        return ports;
    }

    public static ArrayList<DataSaveServersMini> toMiniList(ArrayList<DataSaveServers> servers) {
        ArrayList<DataSaveServersMini> list = new ArrayList<DataSaveServersMini>();
        // Only the name, type, ids, log file path, the few type flags and the port fields are
        // copied; these are all that the port checks and the lists built from DataSaveServersMini
        // read.
        for (DataSaveServers s : servers) {
            DataSaveServersMini m = new DataSaveServersMini();
            m.general_name = s.general_name;
            m.general_servertype = s.general_servertype;
            m.general_uniqueid = s.general_uniqueid;
            m.general_uniqueid_short = s.general_uniqueid_short;
            m.general_uniqueid_number = s.general_uniqueid_number;
            m.general_logtofile_fileloc = s.general_logtofile_fileloc;
            m._dlna_servertype = s._dlna_servertype;
            m._vpn_subnet_network = s._vpn_subnet_network;
            m._smb_nmbd_enable = s._smb_nmbd_enable;
            m.general_port1 = s.general_port1;
            m.general_port2 = s.general_port2;
            m.general_port3 = s.general_port3;
            m.general_port4 = s.general_port4;
            m.general_port5 = s.general_port5;
            m.general_port6 = s.general_port6;
            m.general_port7 = s.general_port7;
            m.general_port8 = s.general_port8;
            m.general_port9 = s.general_port9;
            m.general_port1_portforwarding = s.general_port1_portforwarding;
            m.general_port2_portforwarding = s.general_port2_portforwarding;
            m.general_port3_portforwarding = s.general_port3_portforwarding;
            m.general_port4_portforwarding = s.general_port4_portforwarding;
            m.general_ports_portforwarding = s.general_ports_portforwarding;
            list.add(m);
        }
        return list;
    }

    public static boolean isIpv4Address(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    public static boolean isIpv6Address(String ip) {
        // A string with no colon is turned down before the library parse is tried; any parse
        // exception gives false.
        if (ip == null || !ip.contains(":"))
            return false;
        try {
            com.googlecode.ipv6.IPv6Address.fromString(ip.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIpAddress(String ip) {
        return isIpv4Address(ip) || isIpv6Address(ip);
    }

    /** The device's IPv4 address on Wi-Fi, else on its first other non-loopback interface; "" if none. */
    public static String getLocalIpAddressString(Context context) {
        try {
            // The Wi-Fi address is tried first; an int of 0 means no Wi-Fi address, and any
            // exception here also falls through to the interface scan.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifi.getConnectionInfo().getIpAddress();
            if (ip != 0)
                return ipIntToString(ip);
        } catch (Exception e) {
        }
        try {
            // Loopback and down interfaces are skipped, and interfaces with only IPv6 addresses
            // are passed over, so the first IPv4 address found on a live interface wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address)
                        return a.getHostAddress();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static InetAddress getLocalInetAddress(Context context) {
        try {
            String ip = getLocalIpAddressString(context);
            // An empty string from the lookup becomes null instead of being resolved.
            return ip.equals("") ? null : InetAddress.getByName(ip);
        } catch (Exception e) {
            return null;
        }
    }

    private static InetAddress interfaceAddress(String name, boolean ipv4) {
        try {
            // getByName returns null for an unknown interface; the NullPointerException that
            // follows is caught, so an unknown name gives null like an interface with no address
            // of that family.
            NetworkInterface ni = NetworkInterface.getByName(name);
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (ipv4 ? a instanceof Inet4Address : a instanceof Inet6Address)
                    return a;
        } catch (Exception e) {
        }
        return null;
    }

    /** The address of interface name (IPv4 or IPv6), without an IPv6 scope; "" if it has none. */
    public static String getInterfaceAddressString(String name, boolean ipv4) {
        InetAddress a = interfaceAddress(name, ipv4);
        if (a == null)
            return "";
        String s = a.getHostAddress();
        // A scoped IPv6 address such as "fe80::1%wlan0" becomes "fe80::1"; IPv4 addresses have no
        // '%' and pass through.
        return s.contains("%") ? s.substring(0, s.indexOf('%')) : s;
    }

    /** The address to bind to for a general_bindtointerface value "name##ipv4" / "name##ipv6"; null if absent. */
    public static InetAddress parseHostAddress(String bindTo) {
        // Only the first two parts are used. Any second part other than "ipv4" selects IPv6, and a
        // value without "##" gives null.
        String[] parts = bindTo.split("##");
        if (parts.length < 2)
            return null;
        return interfaceAddress(parts[0], parts[1].equals("ipv4"));
    }

    /** An IPv4 address held as an int in network order read little-endian (WifiInfo, DhcpInfo). */
    public static InetAddress intToInetAddress(int ip) {
        // The lowest byte is the first octet: 0x0101A8C0 gives 192.168.1.1.
        byte[] b = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(b);
        } catch (Exception e) {
            return null;
        }
    }

    public static String ipIntToString(int ip) {
        // This relies on intToInetAddress returning an address; getByAddress only fails for a byte
        // array of the wrong length, and here it always has four bytes.
        return intToInetAddress(ip).getHostAddress();
    }

    /** A dotted IPv4 address as an unsigned number, e.g. 10.0.0.1 -> 167772161. */
    public static long hostToLong(String ip) {
        long result = 0;
        // Each octet shifts the total left by 8 bits; no range check is done, so a malformed part
        // throws NumberFormatException.
        for (String part : ip.trim().split("\\."))
            result = (result << 8) | Integer.parseInt(part);
        return result;
    }

    public static int ipv4ToInt(String ip) {
        return (int) hostToLong(ip);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when WebViews can be shown: the WebView provider loads (a broken install throws). */
    public static boolean isWebViewAvailable(Context context) {
        try {
            // Any Throwable is caught, not only Exception, because a WebView provider that fails
            // to load can surface as an Error.
            CookieManager.getInstance();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A duration in milliseconds as [d days, ]HH:mm:ss. */
    public static String formatDuration(long millis) {
        // Hours are taken modulo 24 and whole days are put in front: 90061000 ms is 90061 s, which
        // gives "1 days, 01:01:01"; under a day only "HH:mm:ss" is shown.
        long s = millis / 1000;
        String hms = padLeft("" + (s / 3600 % 24), "0", 2) + ":" + padLeft("" + (s / 60 % 60), "0", 2) + ":" + padLeft("" + (s % 60), "0", 2);
        return s >= 86400 ? (s / 86400) + " days, " + hms : hms;
    }

    public static String formatDateTime(long time) {
        // A new formatter is made on each call, in the default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** The log entries of serviceAll (keys time, server_name, connection_ip, data_message...), one a line. */
    public static String formatLogEntries(ArrayList<HashMap<String, String>> entries) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> e : entries) {
            String time = "";
            // A missing or non-numeric time leaves the time part empty instead of dropping the
            // entry.
            try { time = formatDateTime(Long.parseLong(e.get("time"))); } catch (Exception ex) { }
            sb.append(time).append(" [").append(e.get("server_name")).append("] - ");
            // The address and its separator are left out when connection_ip is missing or empty,
            // so such entries read "time [name] - type: message".
            if (e.get("connection_ip") != null && !e.get("connection_ip").equals(""))
                sb.append(e.get("connection_ip")).append(" - ");
            sb.append(e.get("data_type")).append(": ").append(e.get("data_message")).append("\n");
        }
        return sb.toString();
    }

    /** The app and device facts sent as headers to the help service. */
    public static HashMap<String, String> buildAppInfoMap(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app", AppInfo.getAppId(context, ""));
        // When the package lookup fails, app_version is left out of the map instead of being set
        // to an empty value.
        try { map.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName); } catch (Exception e) { }
        map.put("android_version", "" + Build.VERSION.SDK_INT);
        map.put("lang", Locale.getDefault().getLanguage());
        return map;
    }

    /** The list icon for a file name ("folder" for a folder). */
    public static int getIconForFileName(String name) {
        // Matching is case-insensitive; only the exact name "folder" gets the folder icon.
        String n = name.toLowerCase(Locale.US);
        if (n.equals("folder"))
            return R.drawable.icon2_folder;
        // The tests run in order and only the last extension counts: "backup.tar.gz" matches via
        // "gz". Names that match no list get the report icon.
        if (n.matches(".*\\.(zip|tar|gz|tgz|bz2|7z|rar|apk|jar)$"))
            return R.drawable.icon2_package;
        if (n.matches(".*\\.(db|sql|sqlite)$"))
            return R.drawable.icon2_database;
        if (n.matches(".*\\.(htm|html|url|php)$"))
            return R.drawable.icon2_link;
        return R.drawable.icon2_report;
    }

    /** The width of the widest row of adapter. */
    public static int measureListWidth(Context context, SimpleAdapter adapter) {
        int width = 0;
        ViewGroup parent = new FrameLayout(context);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Each row is built fresh (no view to reuse) and measured without width limits, so the
        // cost grows with the row count; an empty adapter gives 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, parent);
            v.measure(spec, spec);
            width = Math.max(width, v.getMeasuredWidth());
        }
        return width;
    }

    public static Map<String, List<String>> parseQueryParams(URL url) throws java.io.UnsupportedEncodingException {
        // LinkedHashMap keeps the keys in the order they first appear, and a repeated key collects
        // all its values: "a=1&a=2&b" gives a=[1, 2] and b=[""].
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (url.getQuery() == null)
            return params;
        for (String pair : url.getQuery().split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            if (!params.containsKey(key))
                params.put(key, new ArrayList<String>());
            params.get(key).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return params;
    }

    /** The file path of a picked file's Uri. */
    public static String getPathFromURI(Context context, Uri uri) {
        // file: Uris carry the path directly; others are asked for the MediaStore DATA column.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
        }
        // Reached when the query returns no row, throws, or gives no cursor; the Uri's own path is
        // then used as it is.
        return uri.getPath();
    }
}
