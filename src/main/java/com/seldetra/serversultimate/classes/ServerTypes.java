/*
 * Holds the static catalogue of server types and turns a saved server's settings into text and
 * defaults. getServerDefinitions builds a new map from type key to ServerDefinition on every call.
 * applyPortSettings and getServerIcon look a type up in that map to copy default ports, forwarded
 * ports, port protocols, the display name, the icon and the multicast DNS service type.
 * getConnectionInstructions, getServerDescription and getServerAddress each branch on
 * general_servertype through a long chain of equals tests and build user-facing strings from the
 * same DataSaveServers object; unmatched keys get an empty or generic result.
 * getPredefinedServices stands apart and returns two index-aligned lists of service labels and
 * keys, and no state is kept between calls.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.servers.views.viewServerCVS;
import com.seldetra.serversultimate.servers.views.viewServerCaddy;
import com.seldetra.serversultimate.servers.views.viewServerCaddyPHP;
import com.seldetra.serversultimate.servers.views.viewServerCaddyPHPMySQL;
import com.seldetra.serversultimate.servers.views.viewServerDCHub;
import com.seldetra.serversultimate.servers.views.viewServerDHCPIPv4;
import com.seldetra.serversultimate.servers.views.viewServerDHCPNativeIPv4;
import com.seldetra.serversultimate.servers.views.viewServerDHCPProxy;
import com.seldetra.serversultimate.servers.views.viewServerDHCPRelay;
import com.seldetra.serversultimate.servers.views.viewServerDLNA;
import com.seldetra.serversultimate.servers.views.viewServerDLNANative;
import com.seldetra.serversultimate.servers.views.viewServerDNS;
import com.seldetra.serversultimate.servers.views.viewServerDNSMasq;
import com.seldetra.serversultimate.servers.views.viewServerDNSNative;
import com.seldetra.serversultimate.servers.views.viewServerDyDNS;
import com.seldetra.serversultimate.servers.views.viewServerEDonkey;
import com.seldetra.serversultimate.servers.views.viewServerEmail;
import com.seldetra.serversultimate.servers.views.viewServerFTP;
import com.seldetra.serversultimate.servers.views.viewServerFTPNative;
import com.seldetra.serversultimate.servers.views.viewServerFTPProxy;
import com.seldetra.serversultimate.servers.views.viewServerFlashPolicy;
import com.seldetra.serversultimate.servers.views.viewServerGit;
import com.seldetra.serversultimate.servers.views.viewServerGopher;
import com.seldetra.serversultimate.servers.views.viewServerHTTPProxy;
import com.seldetra.serversultimate.servers.views.viewServerHTTPSnoop;
import com.seldetra.serversultimate.servers.views.viewServerICAP;
import com.seldetra.serversultimate.servers.views.viewServerIRC;
import com.seldetra.serversultimate.servers.views.viewServerIRCBot;
import com.seldetra.serversultimate.servers.views.viewServerIceCast;
import com.seldetra.serversultimate.servers.views.viewServerLPD;
import com.seldetra.serversultimate.servers.views.viewServerLighttpd;
import com.seldetra.serversultimate.servers.views.viewServerLighttpdPHP;
import com.seldetra.serversultimate.servers.views.viewServerLighttpdPHPMySQL;
import com.seldetra.serversultimate.servers.views.viewServerLoadBalancer;
import com.seldetra.serversultimate.servers.views.viewServerMQTT;
import com.seldetra.serversultimate.servers.views.viewServerMemcached;
import com.seldetra.serversultimate.servers.views.viewServerMongoDB;
import com.seldetra.serversultimate.servers.views.viewServerMulticastDNS;
import com.seldetra.serversultimate.servers.views.viewServerMySQL;
import com.seldetra.serversultimate.servers.views.viewServerNFS;
import com.seldetra.serversultimate.servers.views.viewServerNTP;
import com.seldetra.serversultimate.servers.views.viewServerNZBDownloader;
import com.seldetra.serversultimate.servers.views.viewServerNapster;
import com.seldetra.serversultimate.servers.views.viewServerNginx;
import com.seldetra.serversultimate.servers.views.viewServerNginxPHP;
import com.seldetra.serversultimate.servers.views.viewServerNginxPHPMySQL;
import com.seldetra.serversultimate.servers.views.viewServerNodejs;
import com.seldetra.serversultimate.servers.views.viewServerPF;
import com.seldetra.serversultimate.servers.views.viewServerPHP;
import com.seldetra.serversultimate.servers.views.viewServerPXE;
import com.seldetra.serversultimate.servers.views.viewServerProxy;
import com.seldetra.serversultimate.servers.views.viewServerRCApp;
import com.seldetra.serversultimate.servers.views.viewServerRTMP;
import com.seldetra.serversultimate.servers.views.viewServerRTMPProxy;
import com.seldetra.serversultimate.servers.views.viewServerRsync;
import com.seldetra.serversultimate.servers.views.viewServerSIP;
import com.seldetra.serversultimate.servers.views.viewServerSMB;
import com.seldetra.serversultimate.servers.views.viewServerSMBNative;
import com.seldetra.serversultimate.servers.views.viewServerSMPP;
import com.seldetra.serversultimate.servers.views.viewServerSOCKS;
import com.seldetra.serversultimate.servers.views.viewServerSSH;
import com.seldetra.serversultimate.servers.views.viewServerServerMonitor;
import com.seldetra.serversultimate.servers.views.viewServerStomp;
import com.seldetra.serversultimate.servers.views.viewServerStyx;
import com.seldetra.serversultimate.servers.views.viewServerSyslog;
import com.seldetra.serversultimate.servers.views.viewServerTFTP;
import com.seldetra.serversultimate.servers.views.viewServerTFTPNative;
import com.seldetra.serversultimate.servers.views.viewServerTT;
import com.seldetra.serversultimate.servers.views.viewServerTelnet;
import com.seldetra.serversultimate.servers.views.viewServerTelnetNative;
import com.seldetra.serversultimate.servers.views.viewServerTest;
import com.seldetra.serversultimate.servers.views.viewServerTime;
import com.seldetra.serversultimate.servers.views.viewServerTorrentDownloader;
import com.seldetra.serversultimate.servers.views.viewServerTrigger;
import com.seldetra.serversultimate.servers.views.viewServerUPnPPortMapper;
import com.seldetra.serversultimate.servers.views.viewServerUSBIP;
import com.seldetra.serversultimate.servers.views.viewServerUnison;
import com.seldetra.serversultimate.servers.views.viewServerVNC;
import com.seldetra.serversultimate.servers.views.viewServerVPN;
import com.seldetra.serversultimate.servers.views.viewServerWOLC;
import com.seldetra.serversultimate.servers.views.viewServerWeb;
import com.seldetra.serversultimate.servers.views.viewServerWebDAV;
import com.seldetra.serversultimate.servers.views.viewServerWebNative;
import com.seldetra.serversultimate.servers.views.viewServerWebSocket;
import com.seldetra.serversultimate.servers.views.viewServerX11;
import com.seldetra.serversultimate.servers.views.viewServerXMPP;
import com.seldetra.serversultimate.servers.views.viewServeriSCSI;
import com.seldetra.serversultimatepro.R;
import com.seldetra.serversultimate.store.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds static helpers only and keeps no instance or static state. Each method takes the settings
 * object, context or type key it needs as arguments, so calls may come in any order. The same type
 * key string links all of them: it is the map key in getServerDefinitions and the value every
 * equals chain compares against.
 */
public class ServerTypes {

    /**
     * Plain record of one server type's defaults. The constructor stores each argument directly,
     * so the arrays passed in become the definition's own arrays and no copy is made. ports,
     * portsForwarding and portTypes are read position by position in applyPortSettings: position 0
     * feeds the general_port1 fields, position 1 the general_port2 fields, and so on up to
     * position 3. Any entry past the fourth is ignored.
     */
    public static class ServerDefinition {
        /**
         * Must equal the key under which getServerDefinitions stores the definition, because
         * lookups go by map key while this field is the first constructor argument. A mismatch
         * would make the field and the key name different types.
         */
        public String name = "";                    // server type key
        public String fullName = "";                // display name
        /**
         * Read only by applyPortSettings. When it is true, that method sets
         * general_multicastdns_enable to true. When it is false, that method never clears the
         * flag, so a value already on stays on.
         */
        boolean multicastDnsEnable = false;         // multicastdns enable
        /**
         * Can hold several DNS-SD service types joined by ';', as in the email, VNC and XMPP
         * entries. An empty string is passed for types that advertise nothing. applyPortSettings
         * copies it verbatim into general_multicastdns_type, overwriting whatever was there.
         */
        String multicastDnsType = "";               // multicastdns type
        /**
         * Suggested listening ports, not final values. applyPortSettings passes each one, together
         * with the list of all servers, to NetworkUtils.findFreePort and stores what that returns,
         * so the saved port can differ from the number here. An empty array leaves every port
         * field untouched.
         */
        public int[] ports;                         // default ports
        /**
         * Aligned by position with ports. A 0 marks a slot with nothing to forward, and both
         * getServerAddress and the root check in applyPortSettings treat 0 as absent. Example:
         * caddyphp1 has ports {8084, 9009} and portsForwarding {80, 0}, so only the first slot
         * gets a forwarded value, 80.
         */
        public int[] forwardedPorts;                // default forwarded ports
        /**
         * Holds the labels 'tcp', 'udp' or 'both', aligned by position with ports. Some entries
         * give fewer labels than ports; for example, the combined web and PHP types list one label
         * for two or three ports. The port-type fields past the end of the array then keep their
         * earlier values.
         */
        public String[] portTypes;                  // ports type
        /**
         * Gates the only code that can switch general_ports_portforwarding on automatically. When
         * this is false, applyPortSettings leaves that flag exactly as it came in, even if
         * forwarded port numbers were copied.
         */
        public boolean portForwardingSupported;     // port forwarding is switched on automatically on rooted devices
        /**
         * Stored as a Class reference rather than an instance, so building the definitions map
         * creates no views and does not depend on any view being constructible.
         */
        public Class<?> viewClass = null;           // viewServer type
        /**
         * Drawable resource id that getServerIcon passes to getResources().getDrawable. -1 is only
         * the field initialiser; every entry in the table replaces it with a drawable id.
         */
        public int icon = -1;                       // icon resource
        /**
         * The table passes -1 for most types and 9, 12 or 14 for a few, such as the 'dlna1',
         * 'mqtt1', 'usbip1' and 'caddy1' entries.
         */
        public int minApiLevel = -1;
        /**
         * Empty for the types that list no pack. In the table, every non-empty value is paired
         * with a non-empty packageTitle, and empty values with an empty title.
         */
        public String packageName = "";             // package name of the server pack
        public String packName = "";               // friendly name of the server pack

        /**
         * The parameter order differs from the field order: the two multicast DNS values come
         * last, after packageTitle. Several arguments share a type (three arrays, two booleans,
         * many strings), so swapped arguments still compile. New table entries should be checked
         * against this order by position.
         */
        public ServerDefinition(String type, String fullName, int[] ports, int[] portsForwarding, String[] portTypes, boolean portForwardingSupported, Class<?> viewClass, int icon, int minApiLevel, String packageName, String packageTitle, boolean multicastDnsEnable, String multicastDnsType) {
            this.name = type;
            this.fullName = fullName;
            this.ports = ports;
            this.forwardedPorts = portsForwarding;
            this.portTypes = portTypes;
            this.portForwardingSupported = portForwardingSupported;
            this.viewClass = viewClass;
            this.icon = icon;
            this.minApiLevel = minApiLevel;
            this.packageName = packageName;
            this.packName = packageTitle;
            this.multicastDnsEnable = multicastDnsEnable;
            this.multicastDnsType = multicastDnsType;
        }

    }

    /**
     * Generates a connection arguments and instructions string.
     *
     * @param ds_servers The server settings.
     * @return A connection string.
     */
    public static String getConnectionInstructions(DataSaveServers ds_servers) {
        // Collects the message and stays empty when no branch matches, for example for 'dydns1',
        // 'pf1' or 'trigger1'. Callers therefore get an empty string, never null, for a type
        // without instructions.
        String return_ = "";

        // Branches are tested in order with String.equals on general_servertype, so that field
        // must be non-null or the first comparison throws NullPointerException. Most branches
        // build a lead sentence and append notes collected in a local error or addon string, each
        // note starting with a space.
        if (ds_servers.general_servertype.equals("afp1")) {
            // The no-users note is placed in return_ first, and the lead sentence is then put in
            // front of it. The note therefore always ends up after the connection hint, whichever
            // SSL sentence is chosen.
            if (ds_servers.general_data_users.size() == 0)
                return_ += " Since no users have been added authentication will be disabled. This means everyone can login.";

            // Only the lead sentence depends on the SSL flag; the note built just above is kept as
            // the tail in both cases.
            if (ds_servers.general_ssl_enablessl)
                return_ = "Use an AFP Client and connect using SSL." + return_;
            else
                return_ = "Connect using an AFP client." + return_;

        } else if (ds_servers.general_servertype.equals("caddy1")) {
            // Compared with the literal 'disabled'. Any other value, including an empty string,
            // takes the PHP branch, and a null _caddy_php_type would throw here.
            if (ds_servers._caddy_php_type.equals("disabled")) {
                return_ = "You're only running Caddy without PHP support so connect using a browser. " +
                        "Remember that PHP files will not be parsed and will be seen as text documents.";
            } else {
                // Each enabled add-on adds its name plus ', ', and the last two characters are
                // trimmed afterwards. Example: PHPMyAdmin and noVNC enabled gives 'PHPMyAdmin,
                // noVNC, ', which becomes 'PHPMyAdmin, noVNC'. The fixed order of the four ifs
                // decides the order of names in the text.
                String addon = "";
                if (ds_servers._caddy_phpmyadmin_enable)
                    addon += "PHPMyAdmin, ";
                if (ds_servers._caddy_phpsysinfo_enable)
                    addon += "PHPSysInfo, ";
                if (ds_servers._caddy_phpfilemanager_enable)
                    addon += "PHPFileManager, ";
                if (ds_servers._caddy_novncwebclient_enable)
                    addon += "noVNC, ";
                // The endsWith guard keeps an empty list from being cut. Without it, substring(0,
                // -2) on an empty string would throw StringIndexOutOfBoundsException.
                if (addon.endsWith(", "))
                    addon = addon.substring(0, addon.length() - 2);

                // The ternary adds the services sentence only when at least one add-on was listed;
                // otherwise it contributes an empty string, so no dangling sentence appears.
                return_ = "You're only running Caddy with a FastCGI connection with PHP. " +
                        "Remember that the PHP FastCGI server needs to be running in order to parse PHP files." +
                        (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");
            }

        } else if (ds_servers.general_servertype.equals("caddyphp1")) {
            // Builds the same add-on list as the PHP path of caddy1, but without the php-type
            // check, so the list is shown whenever any of the four flags is set.
            String addon = "";
            if (ds_servers._caddy_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._caddy_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._caddy_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._caddy_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Caddy with a PHP FastCGI server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("caddyphpmysql1")) {
            // Same add-on list again; only the lead sentence differs, also naming the database
            // server.
            String addon = "";
            if (ds_servers._caddy_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._caddy_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._caddy_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._caddy_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Caddy with a PHP FastCGI server and MySQL database server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("cvs1")) {
            // Spots the placeholder account by exact match: exactly one user whose username and
            // password are both 'simple'. Two users, or a single user with any other name or
            // password, produce no note.
            String addon = "";
            if (ds_servers.general_data_users.size() == 1 && ds_servers.general_data_users.get(0).general_username.equals("simple") && ds_servers.general_data_users.get(0).general_password.equals("simple"))
                addon = " Since the CVS server requires a minimum of one user we added a user with the username 'simple' and the password 'simple'.";

            // Shows general_port1, the listening port, even when forwarding is on. _cvs_path_rep
            // is inserted verbatim between quotes.
            return_ = "On Windows you can, for example, use TortoiseCVS to connect to the CVS server. " +
                    "Set the protocol to 'Password server :pserver:', the server ip to the above mentioned ip, " +
                    "the port to '" + ds_servers.general_port1 + "', " +
                    "the repository folder to '" + ds_servers._cvs_path_rep + "', " +
                    "the username to one of the usernames you added. " +
                    "After you press fetch list a popup will ask for the password corresponding to the user. " +
                    "After that you can use the server." + addon;

        } else if (ds_servers.general_servertype.equals("dchub1")) {
            // The lead sentence is fixed; only the admin-placeholder note below can extend it.
            return_ = "Use a Direct Connect Hub Client to connect to the Direct Connect Hub." +
                    " Use the ?help command to see all available commands for the logged in user.";

            // All four conditions must hold: one user, name 'admin', password 'admin' and the
            // general_isadmin flag. A matching name and password without the admin flag adds
            // nothing.
            if (ds_servers.general_data_users.size() == 1 && ds_servers.general_data_users.get(0).general_username.equals("admin") && ds_servers.general_data_users.get(0).general_password.equals("admin") && ds_servers.general_data_users.get(0).general_isadmin)
                return_ += " Since the DC Hub server requires a minimum of one admin we added an admin user with the username 'admin' and the password 'admin'.";

        } else if (ds_servers.general_servertype.equals("dhcpipv41")) {
            // Warnings are collected as lines starting with '- ' and separated by newlines. A
            // WARNING block is added only when at least one line exists, and a fixed line about
            // forwarding UDP always closes that block.
            String error = "";
            if (ds_servers._dhcp_onlylisten)
                error = "- The server has been set to listen only, so it will not reply to incoming DHCP requests, it will only log them.";
            // Fires when forwarding is off or the forwarded port is anything but 67. Example:
            // forwarding on with 67 adds nothing; forwarding off adds the line whatever the
            // listening port is.
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 67) {
                // Adds the separator only when a line already exists, so a single warning never
                // starts with a stray newline.
                if (!error.equals(""))
                    error += "\n";
                error += "- It looks like you're not using the default DHCP port 67 which might cause problems connecting.";
            }

            // When error is empty, the ternary appends error itself, the empty string, so the
            // result is just the first sentence with no WARNING block.
            return_ = "Wait for incoming DHCP requests to show up." + (!error.equals("") ? "\n\nWARNING\n" + error + "\n- If you forward the ports manually make sure you forward UDP." : error);

        } else if (ds_servers.general_servertype.equals("dhcpnativeipv41")) {
            String error = "";
            // Uses the same port test as dhcpipv41, but the warning is a plain sentence appended
            // inline rather than a WARNING block.
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 67) {
                error = " It looks like you're not using the default DHCP port 67 which might cause problems connecting.";
            }

            // The lead sentence is fixed; only the port warning above can extend it.
            return_ = "Set your device(s) to use the DHCP server." + error;

        } else if (ds_servers.general_servertype.equals("dhcprelaynative1")) {
            // Fixed text; no setting is read for the relay type.
            return_ = "Set your device(s) to use the DHCP relay server.";

        } else if (ds_servers.general_servertype.equals("dhcpproxy1")) {
            // Builds one warning from the forwarding state and the second listening port, then
            // formats it like the dhcpipv41 branch.
            String error = "";
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 67) {
                error = "- It looks like you're not using the default DHCP port 67 and/or DHCP Proxy port 4011 which might cause problems connecting.";
            }
            if (ds_servers.general_port2 != 4011) {
                if (!error.equals(""))
                    error += "\n";
                error += "- It looks like you're not using the default DHCP Proxy port 4011 which might cause problems connecting.";
            }

            // As in the dhcpipv41 branch, an empty warning leaves only the lead sentence, and a
            // non-empty one gets the WARNING header and the UDP reminder.
            return_ = "Wait for incoming DHCP Proxy requests to show up." + (!error.equals("") ? "\n\nWARNING\n" + error + "\n- If you forward the ports manually make sure you forward UDP." : error);

        } else if (ds_servers.general_servertype.equals("dlna1")) {
            // The next branches through 'dns1' set fixed text except where a forwarding flag is
            // checked.
            return_ = "When you start the DLNA server it will automatically show on all the DLNA clients which are on the same network as this device. You don't need to enter an IP address. If you have problems with the DLNA server being detected by your devices you can go to the settings 'Specific' tab and change the server type.";

        } else if (ds_servers.general_servertype.equals("dlnanative1")) {
            return_ = "When you start the DLNA server it will automatically show on all the DLNA clients which are on the same network as this device.";

        } else if (ds_servers.general_servertype.equals("dns1")) {
            return_ = "The 'Domain Name System' server will reply to DNS requests.";
            // Only the forwarding flag is checked here, not the forwarded port number, so a
            // forwarded port other than 53 gives no note.
            if (!ds_servers.general_ports_portforwarding)
                return_ += " It looks like you're not using root so you can't access the DNS server on the default port which might cause problems connecting / incoming DNS requests. If you forward the port manually make sure you forward TCP and UDP.";

        } else if (ds_servers.general_servertype.equals("dnsnative1")) {
            // At most one note is appended. The missing-hosts note can only appear when forwarding
            // is on, because it sits in the else-if after the forwarding check.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the DNS server on the default port which might cause problems connecting / incoming DNS requests. If you forward the port manually make sure you forward TCP and UDP.";
            else if (ds_servers.general_data_other.size() == 0)
                error += " No hosts have been added so the server might be able to give replies.";

            return_ = "The 'Domain Name System' server will reply to DNS requests." + error;

        } else if (ds_servers.general_servertype.equals("dnsmasq1")) {
            // The forwarding check and the TFTP root check are independent, so the result can
            // carry either note, both, or neither.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the DNS/DHCP/TFTP server on the default port which might cause problems connecting / receiving incoming requests. If you forward the port manually make sure you forward TCP and UDP.";
            // The TFTP root is probed only when the TFTP part is enabled; with it off, an
            // unwritable or missing _dnsmasq_tftp_root adds nothing.
            if (ds_servers._dnsmasq_tftp_enable) {
                File file = new File(ds_servers._dnsmasq_tftp_root);
                // File.canWrite also returns false when the path does not exist, so a missing
                // directory produces the same note as a read-only one.
                if (!file.canWrite())
                    error += " It seems that the TFTP root is not writable, this might be a problem if you try to write files.";
            }
            return_ = "The 'Domain Name System' server will reply to DNS requests." + error;

        } else if (ds_servers.general_servertype.equals("ed2k1")) {
            // Compares the listening port general_port1 with 4661 and ignores forwarding entirely.
            String error = "";
            if (ds_servers.general_port1 != 4661)
                error += " It looks like you're not using the default eDonkey server port 4661, so you might not be able to connect using a client.";
            // The SSL note is appended after the port note, so both can appear together.
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect using SSL.";
            return_ = "Connect to the eDonkey server using an eDonkey client." + error;

        } else if (ds_servers.general_servertype.equals("email1")) {
            // Up to three notes are added in this order: forwarding, no users, placeholder user.
            // The no-users test needs an empty list and the placeholder test needs exactly one
            // user, so at most one of those two appears.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the Email server on the default port which might cause problems connecting / incoming emails. If you forward the port manually make sure you forward TCP and UDP.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            // Same exact-match placeholder rule as the cvs1 branch: a single user with username
            // and password both 'simple'.
            if (ds_servers.general_data_users.size() == 1 && ds_servers.general_data_users.get(0).general_username.equals("simple") && ds_servers.general_data_users.get(0).general_password.equals("simple"))
                error += " Since the email server requires a minimum of one user we added a user with the username 'simple' and the password 'simple'.";
            return_ = "The SMTP and POP3 server will allow you to receive and send email if you have set all DNS data correctly. Also, in " +
                    "order to recieve email you will need to connect a domain to the IP of this device." + error;

        } else if (ds_servers.general_servertype.equals("flashpolicy1")) {
            String error = "";
            // Uses the same test as the DHCP branches: forwarding off, or a forwarded port other
            // than 843, adds the note.
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 843)
                error += " It looks like you're not using the default flash policy port 843, so you might not be able to connect.";
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect using SSL.";
            return_ = "Connect to the flash policy server." + error;

        } else if (ds_servers.general_servertype.equals("ftp1")) {
            // Notes are collected first and the mode sentence is chosen afterwards. The final text
            // reads: mode sentence, forwarding note, no-users note, then the root note added
            // below.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the FTP server on the default port 21 which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            // _ftp_servertype is null-checked before each comparison. Null, or any value other
            // than 'ftps' or 'ftpes', falls through to the plain sentence.
            if (ds_servers._ftp_servertype != null && ds_servers._ftp_servertype.equals("ftps"))
                return_ = "Use an FTP Client and make sure you connect using implicit FTPS.";
            else if (ds_servers._ftp_servertype != null && ds_servers._ftp_servertype.equals("ftpes"))
                return_ = "Use an FTP Client and make sure you connect using explicit FTPES or just use the normal FTP protocol.";
            else
                return_ = "Connect using an FTP client.";
            // The document root is checked on disk on every call. The note appears when the
            // directory is missing or not writable by this process.
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the FTP root is not writable, this might be a problem if you try to write files.";
            return_ += error;

        } else if (ds_servers.general_servertype.equals("ftpnative1")) {
            // Same checks as ftp1 except the user check, since the lead sentence already says
            // there is no authentication.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the FTP server on the default port 21 which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the FTP root is not writable, this might be a problem if you try to write files.";
            return_ = "Connect using an FTP client. This is a simple FTP Server so it does not contain any authentication." + error;

        } else if (ds_servers.general_servertype.equals("ftpproxy1")) {
            // Only the SSL flag changes the text; the proxying explanation is fixed.
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect to the proxy using implict FTPS (SSL).";
            return_ = "The server supports proxying of the type 'USERID=user@site' which you set inside the settings of your FTP client under the proxy settings. " +
                    "If your FTP client does not support that you will have to connect to the proxy machine on the predefined port using 'user@site:port' as login." + error;

        } else if (ds_servers.general_servertype.equals("git1")) {
            // Collects the forwarding and no-users notes like ssh1. The root check that follows
            // reads general_root, not general_docroot.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the SSH server on the default port 22 which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            // A missing general_root directory also yields the not-writable note, because
            // File.canWrite returns false for a path that does not exist.
            File file = new File(ds_servers.general_root);
            if (!file.canWrite())
                error += " It seems that the GIT root is not writable, this might be a problem if you try to write files.";
            // The bracketed words are literal placeholders for the reader and nothing is
            // substituted here. getServerAddress, by contrast, fills in the user and repository
            // when exactly one of each exists.
            return_ = "The git server is now available over SSH, however, interactive shell isn't supported yet. " +
                    "You can clone a hosted git repository using \"git clone ssh://[username]@[ip]:[port]/[repositoryname].git\", " +
                    "add this server to an existing repository using \"git remote add [shortname] ssh://[username]@[ip]:[port]/[repositoryname].git\" or " +
                    "push a repository into this server using \"git push [shortname] master\". On Windows you can, for example, use TortoiseGit." + error;

        } else if (ds_servers.general_servertype.equals("gopher1")) {
            // This branch and the next three set fixed text and read no setting other than the
            // type key.
            return_ = "The Gopher server can now be accessed using a gopher client.";

        } else if (ds_servers.general_servertype.equals("httpproxy1")) {
            return_ = "Access the HTTP Proxy server like a normal http server.";

        } else if (ds_servers.general_servertype.equals("httpsnoop1")) {
            return_ = "Access the server to see all the HTTP data the server received.";

        } else if (ds_servers.general_servertype.equals("icap1")) {
            return_ = "Access the ICAP server normally and you will see the request information in the log.";

        } else if (ds_servers.general_servertype.equals("icecast1")) {
            // The mount point is named only when exactly one other-data entry exists; with zero or
            // several, the generic sentence is used. The SSL note is appended in both cases.
            // getServerAddress uses the first mount point whenever at least one exists.
            String addon = "";
            if (ds_servers.general_ssl_enablessl)
                addon = " Also make sure you connect using SSL.";
            if (ds_servers.general_data_other.size() == 1)
                return_ = "You can now connect using your own Icecast client (or a web browser) to connect to the mount point '" + ds_servers.general_data_other.get(0)._icecast_mountpoint + "'. The Icecast server might give a frame load error on some MP3, that is caused by certain MP3 encoding so if that happens please try loading another MP3." + addon;
            else
                return_ = "You can now connect using your own Icecast client (or a web browser). The Icecast server might give a frame load error on some MP3, that is caused by certain MP3 encoding so if that happens please try loading another MP3." + addon;


        } else if (ds_servers.general_servertype.equals("irc1")) {
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect using SSL.";
            // Only the SSL flag can extend the fixed sentence.
            return_ = "Connect using an IRC client." + error;

        } else if (ds_servers.general_servertype.equals("ircbot1")) {
            // Fixed text for this branch and the iSCSI one that follows.
            return_ = "The IRC Bot has now connected to the server and channel. Just access the IRC bot like a normal bot on an IRC channel.";

        } else if (ds_servers.general_servertype.equals("iscsi1")) {
            return_ = "Connect using an iSCSI client.";

        } else if (ds_servers.general_servertype.equals("lighttpd1")) {
            // Mirrors the caddy1 branch exactly, reading the _lighttpd_ fields instead; a
            // non-'disabled' php type selects the add-on path.
            if (ds_servers._lighttpd_php_type.equals("disabled")) {
                return_ = "You're only running Lighttpd without PHP support so connect using a browser. " +
                        "Remember that PHP files will not be parsed and will be seen as text documents.";
            } else {
                // Same collect-then-trim add-on list as in the caddy1 branch; an empty list
                // suppresses the services sentence.
                String addon = "";
                if (ds_servers._lighttpd_phpmyadmin_enable)
                    addon += "PHPMyAdmin, ";
                if (ds_servers._lighttpd_phpsysinfo_enable)
                    addon += "PHPSysInfo, ";
                if (ds_servers._lighttpd_phpfilemanager_enable)
                    addon += "PHPFileManager, ";
                if (ds_servers._lighttpd_novncwebclient_enable)
                    addon += "noVNC, ";
                if (addon.endsWith(", "))
                    addon = addon.substring(0, addon.length() - 2);

                return_ = "You're only running Lighttpd with a FastCGI connection with PHP. " +
                        "Remember that the PHP FastCGI server needs to be running in order to parse PHP files." +
                        (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");
            }

        } else if (ds_servers.general_servertype.equals("lighttpdphp1")) {
            // Same add-on list as lighttpd1's PHP path, shown whenever any of the four _lighttpd_
            // flags is set.
            String addon = "";
            if (ds_servers._lighttpd_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._lighttpd_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._lighttpd_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._lighttpd_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Lighttpd with a PHP FastCGI server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("lighttpdphpmysql1")) {
            // Same list again; only the lead sentence differs, also naming the database server.
            String addon = "";
            if (ds_servers._lighttpd_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._lighttpd_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._lighttpd_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._lighttpd_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Lighttpd with a PHP FastCGI server and MySQL database server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("loadbalancer1")) {
            // Fixed text; the list of back-end servers is not read here.
            return_ = "When you access the load balancer it will forward your TCP connection to a server from the set servers list.";

        } else if (ds_servers.general_servertype.equals("lpd1")) {
            // Three independent notes are added in order: the forwarding or port-515 note, the SSL
            // note, and the write check on general_docroot below.
            String error = "";
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 515)
                error += " It looks like you're not using the default TCP/IP printer port 515, so you might not be able to connect.";
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect using SSL.";
            // Checks general_docroot; a missing directory counts as not writable.
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the LPD root is not writable, this might be a problem if you try to write files.";
            return_ = "Connect as a TCP/IP Printer." + error;

        } else if (ds_servers.general_servertype.equals("memcached1")) {
            return_ = "Connect using a Memcached client.";

        } else if (ds_servers.general_servertype.equals("minecraft1")) {
            // Checks general_port1 against 25565 and ignores forwarding, like the eDonkey branch.
            String error = "";
            if (ds_servers.general_port1 != 25565)
                error += " It looks like you're not using the default Minecraft server port 25565 which might cause problems connecting. If you forward the ports manually make sure you forward UDP and TCP.";
            return_ = "Connect to the Minecraft server." + error;

        } else if (ds_servers.general_servertype.equals("mongodb1")) {
            // Fixed text; the in-memory warning is part of the message and is not derived from a
            // setting.
            return_ = "Use a MongoDB client to access the servers. The server will store all information into the memory " +
                    "and should mainly be used for testing purposes. After a restart all data will be removed.";

        } else if (ds_servers.general_servertype.equals("multicastdns1")) {
            return_ = "Use a Multicast DNS client to see the broadcasting. You can use, for example, the tool 'Multicast DNS' inside this app to see the broadcasting.";

        } else if (ds_servers.general_servertype.equals("mqtt1")) {
            // The port note compares the listening port with 1883 and ignores forwarding.
            String error = "";
            if (ds_servers.general_port1 != 1883)
                error += " It looks like you're not using the default server port 1883 which might cause problems connecting. If you forward the ports manually make sure you forward UDP and TCP.";
            File file = new File(ds_servers._mqtt_storagefile);
            // getParentFile returns null when _mqtt_storagefile has no directory part, and
            // canWrite would then throw NullPointerException. This branch therefore needs a path
            // with a parent.
            if (!file.getParentFile().canWrite())
                error += " It seems that the MQTT storage file parent is not writable, this might be a problem if you try to write files.";
            return_ = "Connect to the MSQTT Broker server." + error;

        } else if (ds_servers.general_servertype.equals("mysql1")) {
            // Fixed text; no setting is read for the database type.
            return_ = "Connect to the MySQL server. However, you might need to enable access from all hosts if you get an error which says the host you're trying to connect from isn't allowed.";

        } else if (ds_servers.general_servertype.equals("napster1")) {
            // addon gathers account and channel notes, and error gathers port and SSL notes. addon
            // is placed first in the result, so account notes come before port notes.
            String error = "";
            String addon = "";
            // The placeholder-user test needs exactly one user and the no-users test needs none,
            // so at most one of these two notes is added.
            if (ds_servers.general_data_users.size() == 1 && ds_servers.general_data_users.get(0).general_username.equals("simple") && ds_servers.general_data_users.get(0).general_password.equals("simple"))
                addon += " Since the server requires a minimum of one user we added a user with the username 'simple' and the password 'simple'.";
            if (ds_servers.general_data_users.size() == 0)
                addon += " Since no users have been added authentication will be disabled. This means everyone can login.";
            // Spots the placeholder channel only when it is the single other-data entry and its
            // general_name is exactly 'simple'.
            if (ds_servers.general_data_other.size() == 1 && ds_servers.general_data_other.get(0).general_name.equals("simple"))
                addon += " Since the server needs at least one channel we added one with the name 'simple'.";

            // Compares the listening port with 8888 whatever the forwarding state.
            if (ds_servers.general_port1 != 8888)
                error += " It looks like you're not using the default Napster server port 8888, so you might not be able to connect using a client.";
            if (ds_servers.general_ssl_enablessl)
                error += " Also make sure you connect using SSL.";

            // Order of the result: lead sentence, account and channel notes, then port and SSL
            // notes.
            return_ = "Connect to the Napster server using a Napster client." + addon + error;

        } else if (ds_servers.general_servertype.equals("nfs1")) {
            // Only the forwarding flag adds a note; the large-file remark is part of the fixed
            // sentence.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the NFS server on the default port which might cause problems connecting. If you forward the port manually make sure you forward TCP and UDP.";
            return_ = "Connect or mount to the server using an NFS client. Keep in mind that this server might have some problems with large files, if that happens please restart the server." + error;

        } else if (ds_servers.general_servertype.equals("nginx1")) {
            // Mirrors the caddy1 and lighttpd1 branches, reading the _nginx_ fields. A null
            // _nginx_php_type would throw at this equals.
            if (ds_servers._nginx_php_type.equals("disabled")) {
                return_ = "You're only running Nginx without PHP support so connect using a browser. " +
                        "Remember that PHP files will not be parsed and will be seen as text documents.";
            } else {
                String addon = "";
                if (ds_servers._nginx_phpmyadmin_enable)
                    addon += "PHPMyAdmin, ";
                if (ds_servers._nginx_phpsysinfo_enable)
                    addon += "PHPSysInfo, ";
                if (ds_servers._nginx_phpfilemanager_enable)
                    addon += "PHPFileManager, ";
                if (ds_servers._nginx_novncwebclient_enable)
                    addon += "noVNC, ";
                if (addon.endsWith(", "))
                    addon = addon.substring(0, addon.length() - 2);

                return_ = "You're only running Nginx with a FastCGI connection with PHP. " +
                        "Remember that the PHP FastCGI server needs to be running in order to parse PHP files." +
                        (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");
            }

        } else if (ds_servers.general_servertype.equals("nginxphp1")) {
            // Same add-on list as nginx1's PHP path, shown whenever any _nginx_ add-on flag is
            // set.
            String addon = "";
            if (ds_servers._nginx_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._nginx_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._nginx_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._nginx_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Nginx with a PHP FastCGI server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("nginxphpmysql1")) {
            // Same list again; only the lead sentence differs, also naming the database server.
            String addon = "";
            if (ds_servers._nginx_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._nginx_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._nginx_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._nginx_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            return_ = "You're running Nginx with a PHP FastCGI server and MySQL database server, just connect using your browser." +
                    (!addon.equals("") ? " You can also access the following services on the server: " + addon : "");

        } else if (ds_servers.general_servertype.equals("nodejs1")) {
            // Fixed text; the script's address and port are not read here.
            return_ = "Your script has been executed and can be access on the port and address as specified in the script.";

        } else if (ds_servers.general_servertype.equals("ntp1")) {
            String error = "";
            // Only the forwarding flag is checked; the forwarded port number itself is not
            // compared with a default.
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the NTP server on the default port which might cause problems connecting / respond to requests. If you forward the port manually make sure you forward TCP and UDP.";
            return_ = "Connect computers so they will update their time from this server." + error;

        } else if (ds_servers.general_servertype.equals("php1")) {
            // Fixed text, the same wording as the PHP-only case of the phplighttpd1 branch.
            return_ = "You're only running the PHP CGI server. Only continue if you know what you are doing since it might be a bit complex to connect to this CGI server.";

        } else if (ds_servers.general_servertype.equals("phplighttpd1")) {
            // Builds the add-on list from the _lighttpd_ flags and trims it as elsewhere. The list
            // is only kept, with its lead-in, when both PHP and the web server are enabled;
            // otherwise it is cleared so the single-part sentences carry no list.
            String addon = "";
            if (ds_servers._lighttpd_phpmyadmin_enable)
                addon += "PHPMyAdmin, ";
            if (ds_servers._lighttpd_phpsysinfo_enable)
                addon += "PHPSysInfo, ";
            if (ds_servers._lighttpd_phpfilemanager_enable)
                addon += "PHPFileManager, ";
            if (ds_servers._lighttpd_novncwebclient_enable)
                addon += "noVNC, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            // With both parts on and at least one add-on, the lead-in is put in front here so the
            // final sentence can append addon directly.
            if (!addon.equals("") && ds_servers._php_enable && ds_servers._lighttpd_enable)
                addon = " You can also access the following services on the server: " + addon;
            else
                addon = "";

            // Chooses among PHP alone, the web server alone, and the remaining case, which uses
            // the combined sentence with whatever addon now holds.
            if (ds_servers._php_enable && !ds_servers._lighttpd_enable) {
                return_ = "You're only running the PHP CGI server. Only continue if you know what you are doing since it might be a bit complex to connect to this CGI server.";
            } else if (!ds_servers._php_enable && ds_servers._lighttpd_enable) {
                return_ = "You're only running Lighttpd without PHP support so connect using a browser. Remember that PHP files will not be parsed and will be seen as text documents.";
            } else {
                return_ = "You're running Lighttpd and PHP, so connect using your browser." + addon;
            }

        } else if (ds_servers.general_servertype.equals("proxy1")) {
            // Only the SSL flag picks between the two sentences.
            if (ds_servers.general_ssl_enablessl)
                return_ = "Connect using a proxy client which supports SSL.";
            else
                return_ = "Connect using a proxy client.";

        } else if (ds_servers.general_servertype.equals("pxe1")) {
            // Each failing check adds a '- ' line. The first two use the forwarding flag with
            // forwarded ports 69 and 67, which line up with the pxe1 table order TFTP, DHCP,
            // proxy.
            String error = "";
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 69)
                error += "- It looks like you're not using the default TFTP port 69 which might cause problems connecting.";
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port2_portforwarding != 67) {
                if (!error.equals(""))
                    error += "\n";
                error += "- It looks like you're not using the default DHCP port 67 which might cause problems connecting.";
            }
            // Compares the third listening port with 4011 directly, regardless of forwarding.
            if (ds_servers.general_port3 != 4011) {
                if (!error.equals(""))
                    error += "\n";
                error += "- It looks like you're not using the default DHCP Proxy port 4011 which might cause problems connecting.";
            }
            // The writability note goes right after the lead sentence, before any WARNING block,
            // and it checks _tftp_path_write rather than the document root.
            String writable = "";
            File file = new File(ds_servers._tftp_path_write);
            if (!file.canWrite())
                writable = " It seems that the TFTP write root is not writable, this might be a problem if you try to write files.";
            // Example: with forwarding off, the first two checks both fail, so the text ends with
            // WARNING, the TFTP and DHCP lines, and the TCP and UDP forwarding reminder.
            return_ = "Wait for incoming PXE (DHCP and TFTP) requests to show up." + writable + (!error.equals("") ? "\n\nWARNING\n" + error + "\n- If you forward the ports manually make sure you forward TCP and UDP." : error);

        } else if (ds_servers.general_servertype.equals("radius1")) {
            // Lists the enabled listeners joined with ', ' and trimmed as in the web branches.
            // Example: both flags on gives 'auth, acct', so the result starts 'Connect to: auth,
            // acct.'
            String addon = "";
            if (ds_servers._radius_listen_auth)
                addon += "auth, ";
            if (ds_servers._radius_listen_acct)
                addon += "acct, ";
            // The endsWith guard prevents trimming when no listener flag is set.
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            String error = "";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means every username and password combination will be accepted.";
            // The no-users note follows the listener list directly after its closing period.
            return_ = "Connect to: " + addon + "." + error;

        } else if (ds_servers.general_servertype.equals("radiusproxy1")) {
            // Same joining as radius1, with a third possible entry, 'proxy'.
            String addon = "";
            if (ds_servers._radius_listen_auth)
                addon += "auth, ";
            if (ds_servers._radius_listen_acct)
                addon += "acct, ";
            if (ds_servers._radius_listen_proxy)
                addon += "proxy, ";
            if (addon.endsWith(", "))
                addon = addon.substring(0, addon.length() - 2);

            String error = "";
            // Checks general_data_rules, not the user list, to decide whether to warn.
            if (ds_servers.general_data_rules.size() == 0)
                error += " No rules have been added to the proxy might not work.";
            return_ = "Connect to: " + addon + "." + error;

        } else if (ds_servers.general_servertype.equals("rcapp1")) {
            // ar1 and ar2 each describe one access path and stay empty when that path is off. The
            // SSL flag only changes the web wording.
            String error = "";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";

            String ar1 = "";
            if (ds_servers._rc_enableaccessweb) {
                if (ds_servers.general_ssl_enablessl)
                    ar1 = "a web browser over HTTPS";
                else
                    ar1 = "a web browser";
            }
            String ar2 = "";
            if (ds_servers._rc_enableaccessapp)
                ar2 = "the client under the tools category of this app";

            // Both paths set gives a sentence joined with 'or'. When neither path is set, no
            // branch assigns return_, so the result stays empty, not even the no-users note.
            if (!ar1.equals("") && !ar2.equals(""))
                return_ = "Connect using " + ar1 + " or " + ar2 + "." + error;
            else if (!ar1.equals(""))
                return_ = "Connect using " + ar1 + "." + error;
            else if (!ar2.equals(""))
                return_ = "Connect using " + ar2 + "." + error;


        } else if (ds_servers.general_servertype.equals("rsync1")) {
            // The short sentence is used only when forwarding is on and the forwarded port is 873.
            // Any other combination tells the user to give the port explicitly.
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding == 873)
                return_ = "Connect using an rsync client.";
            else
                return_ = "Connect using an rsync client, however, you're not using the default port 873 for rsync so you need to specify the port when you connect.";

        } else if (ds_servers.general_servertype.equals("rtmp1")) {
            // general_root is embedded verbatim so the user sees where to place media. The two
            // sample paths show the naming forms the text describes for each file type.
            return_ = "Connect using an RTMP client. You can place your FLV and F4V (H.264 AVC1, MP4A) files inside '" + ds_servers.general_root + "'. " +
                    "Play for example 'sample.flv' using '/sample' or 'sample.f4v' using '/mp4:sample.f4v'.";

        } else if (ds_servers.general_servertype.equals("rtmpproxy1")) {
            return_ = "Connect using an RTMP client. When connected a connection with the set host and port will be established.";

        } else if (ds_servers.general_servertype.equals("sip1")) {
            // Any _sip_servertype other than 'proxy', 'redirect' or 'statefulproxy' gets the
            // registrar sentence. A null value throws at the first equals.
            if (ds_servers._sip_servertype.equals("proxy")) {
                return_ = "Connect using a SIP client to the Proxy SIP Server.";
            } else if (ds_servers._sip_servertype.equals("redirect")) {
                return_ = "Connect using a SIP client to the Redirect SIP Server.";
            } else if (ds_servers._sip_servertype.equals("statefulproxy")) {
                return_ = "Connect using a SIP client to the Stateful Proxy SIP Server.";
            } else
                return_ = "Connect using a SIP client to the Registrar SIP Server.";

            // Two more sentences are always added, one chosen by the custom-config flag and one by
            // the logging flag, so every sip1 result has three sentences.
            if (ds_servers._sip_conf_enablecustom)
                return_ += " You enabled a custom configuration location, so if the configuration doesn't exist it will be created when the server starts.";
            else
                return_ += " You didn't enable a custom configuration location, so you can't change all advanced settings. Set a custom configuration location so you can change a lot of advanced settings.";
            // Independent of the configuration choice above; both flags can be in any combination.
            if (ds_servers._sip_log_enable)
                return_ += " Logging is enabled, so almost everything that happens will show in this app. If there is to much logging data you can lower the level or disable logging.";
            else
                return_ += " No logging is enabled, so you can't see when a user connects, etc.";

        } else if (ds_servers.general_servertype.equals("smb1")) {
            // Exactly one of the two forwarding sentences is always added, then the root note if
            // general_docroot is not writable.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " Without a rooted device you will not be able to connect to the SMB server from Windows and Linux. Connecting from a Mac will work. This is because Windows and Linux don't support a SMB server on a non normal port.";
            else
                error += " This server might not work out of the box, try 'SMB Native Server' instead.";
            // A missing document root is reported the same way as a read-only one.
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the SMB root is not writable, this might be a problem if you try to write files.";

            return_ = "Connect using a SMB/CIFS client. On a Mac the server will show up automatically in the finder if you're on the same network. However, on Windows you might need to take some additional steps before you can connect, have a look at the help inside this app." + error;

        } else if (ds_servers.general_servertype.equals("smbnative1")) {
            String error = "";
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the SMB root is not writable, this might be a problem if you try to write files.";
            // Fires when forwarding is off, or when any forwarded port differs from 445, 139, 137
            // and 138, checked in the order of the port1 to port4 fields.
            if (!ds_servers.general_ports_portforwarding || ds_servers.general_port1_portforwarding != 445 || ds_servers.general_port2_portforwarding != 139 || ds_servers.general_port3_portforwarding != 137 || ds_servers.general_port4_portforwarding != 138)
                error += " WARNING: You're not using the default SMB ports so you might not be able to access the server";

            // In Java source, '\\\\' is two backslashes and '\\' is one. A NetBIOS name of SERVER
            // therefore gives \\SERVER\ followed directly by any notes.
            return_ = "Connect using a SMB/CIFS client. You can use the IP to connect or use \\\\" + ds_servers._smb_netbiosname + "\\" + error;

        } else if (ds_servers.general_servertype.equals("smpp1")) {
            return_ = "Connect using a SMPP client.";

        } else if (ds_servers.general_servertype.equals("sms1")) {
            String error = "";
            // The HTTPS note needs both SSL and the HTTP interface on; SSL alone adds nothing.
            if (ds_servers.general_ssl_enablessl && ds_servers._sms_starthttp)
                error += " Make sure you connect to the web server using HTTPS (SSL).";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";

            return_ = "Connect and start sending SMS!" + error;

        } else if (ds_servers.general_servertype.equals("socks1")) {
            // The no-users note is built first and appended to whichever SSL sentence is chosen.
            String addon = "";
            if (ds_servers.general_data_users.size() == 0)
                addon += " Since no users have been added authentication will be disabled. This means everyone can login.";

            if (ds_servers.general_ssl_enablessl)
                return_ = "Connect using a SOCKS client and use SSL." + addon;
            else
                return_ = "Connect using a SOCKS client." + addon;

        } else if (ds_servers.general_servertype.equals("ssh1")) {
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the SSH server on the default port 22 which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";

            // The root is checked only when SFTP or SCP is enabled; with both off, no root note is
            // added even if general_docroot is unwritable.
            if ((ds_servers._ssh_enable_sftp || ds_servers._ssh_enable_scp)) {
                File file = new File(ds_servers.general_docroot);
                if (!file.canWrite())
                    error += " It seems that the SSH root is not writable, this might be a problem if you try to write files.";
            }

            // Result order: lead sentence, forwarding note, no-users note, root note.
            return_ = "Use an SSH client, for example, Putty to connect." + error;

        } else if (ds_servers.general_servertype.equals("stomp1")) {
            // Only the SSL flag picks the sentence; nothing else is read.
            if (ds_servers.general_ssl_enablessl)
                return_ = "Connect using a Stomp client and use SSL.";
            else
                return_ = "Connect using a Stomp client.";

        } else if (ds_servers.general_servertype.equals("styx1")) {
            // Notes are collected before the SSL choice, so both sentence variants end with the
            // same notes.
            String error = "";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";

            File file = new File(ds_servers.general_root);
            if (!file.canWrite())
                error += " It seems that the Styx root is not writable, this might be a problem if you try to write files.";

            // The notes in error are appended to both variants.
            if (ds_servers.general_ssl_enablessl)
                return_ = "Connect using a Styx client and use SSL." + error;
            else
                return_ = "Connect using a Styx client." + error;

        } else if (ds_servers.general_servertype.equals("websocket1")) {
            // Only the SSL flag changes the text; the chat-protocol description is identical in
            // both sentences.
            if (ds_servers.general_ssl_enablessl)
                return_ = "You can now connect to the WebSocket server and make sure to use SSL. The WebSocket server implements a simple chat protocol, so everything sent by a connected client will also be sent to all already connected clients.";
            else
                return_ = "You can now connect to the WebSocket server. The WebSocket server implements a simple chat protocol, so everything sent by a connected client will also be sent to all already connected clients.";

        } else if (ds_servers.general_servertype.equals("syslog1")) {
            // Only the forwarding flag adds a note; the authentication remark is part of the fixed
            // sentence.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the Syslog server on the default port which might cause problems connecting or receiving Syslog messages. If you forward the port manually make sure you forward UDP.";
            return_ = "Use a Syslog client to forward all Syslog messages to this server. Syslog does not support users so no athentication is used, this means that everyone can send syslog messages." + error;

        } else if (ds_servers.general_servertype.equals("telnet1")) {
            // Notes are added in this order: SSL, no users, forwarding.
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Make sure you connect using SSL.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the Telnet server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            return_ = "Use a Telnet client like, for example, Putty to connect." + error;

        } else if (ds_servers.general_servertype.equals("telnetnative1")) {
            // Same forwarding note as telnet1, with no SSL or user checks.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the Telnet server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            return_ = "Use a Telnet client like, for example, Putty to connect." + error;

        } else if (ds_servers.general_servertype.equals("test1")) {
            if (ds_servers.general_ssl_enablessl)
                return_ = "Start testing and make sure you connect using SSL.";
            else
                return_ = "Start testing and send requests to the server.";

        } else if (ds_servers.general_servertype.equals("tftp1")) {
            // The forwarding note reminds about UDP only, unlike the TCP-and-UDP wording of other
            // branches.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the TFTP server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward UDP.";

            // Checks _tftp_path_write, the write area, rather than the document root.
            File file = new File(ds_servers._tftp_path_write);
            if (!file.canWrite())
                error += " It seems that the TFTP write root is not writable, this might be a problem if you try to write files.";

            return_ = "Connect using a TFTP client. TFTP does not support users so no athentication is used, this means that everyone can login." + error;

        } else if (ds_servers.general_servertype.equals("tftpnative1")) {
            // Same forwarding note as tftp1.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the TFTP server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward UDP.";

            // The native variant checks general_docroot instead of _tftp_path_write.
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the TFTP root is not writable, this might be a problem if you try to write files.";

            return_ = "Connect using a TFTP client. TFTP does not support users so no athentication is used, this means that everyone can login." + error;

        } else if (ds_servers.general_servertype.equals("time1")) {
            // Notes are added in this order: SSL, then forwarding.
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Make sure you connect using SSL.";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the Time server on the default port which might cause problems connecting / respond to requests. If you forward the port manually make sure you forward TCP.";
            return_ = "Start connecting and request the time." + error;

        } else if (ds_servers.general_servertype.equals("torrentdownloader1")) {
            // The write check uses general_docroot while the sentence names
            // _torrentdownloader_folder_loadpath, so the two paths can differ and the note refers
            // to the first.
            String error = "";
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the torrent downloader save path is not writable, this might be a problem if you try to write files.";
            // The load path is shown verbatim inside quotes.
            return_ = "The 'server' is downloading torrents, you can't connect to it since it is not really a server. Just put torrents inside '" + ds_servers._torrentdownloader_folder_loadpath + "' and they will be downloaded automatically." + error;

        } else if (ds_servers.general_servertype.equals("nzbdownloader1")) {
            // Fixed text; no setting is read.
            return_ = "You can't connect to the NZB Downloader Client since it is not really a server. Use the 'server' to download your NZB files.";

        } else if (ds_servers.general_servertype.equals("tt1")) {
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Make sure you connect using SSL.";
            return_ = "Start connecting with torrent clients." + error;

        } else if (ds_servers.general_servertype.equals("upnpportmapper1")) {
            return_ = "The 'server' is not really a server since when started it will map the given ports and when stopped it will remove the mapped ports. " +
                    "You can verify whether the port mapping went ok inside your router after you login. Look for the UPnP tab. Also, if you always get an error inside the log you have to make sure you have a router which has UPnP enabled, verify that by logging into your router.";

        } else if (ds_servers.general_servertype.equals("unison1")) {
            // Checks general_useroot, not the forwarding flag, to decide on the note.
            String error = "";
            if (!ds_servers.general_useroot)
                error += " It looks like you're not using root so the Unison server might not have access to certain folders of your Android device.";
            return_ = "Connect using a Unison client (binary). Make sure that the version of this unison server corresponds to the unison client you are using, " +
                    "otherwise it might give problems." + error;

        } else if (ds_servers.general_servertype.equals("usbip1")) {
            return_ = "Connect using an USB/IP client. For example the client \"The USB/IP Project\" works with this USB/IP server, just use the IP of the server to connect.";

        } else if (ds_servers.general_servertype.equals("vnc1")) {
            // Same general_useroot test as unison1; the lead sentence is fixed.
            String error = "";
            if (!ds_servers.general_useroot)
                error += " It looks like you're not using root so the VNC server can probably not access your frame buffer (screen) for streaming to a VNC client.";
            return_ = "Connect using a VNC client, however, the server will probably not work since it still has some problems on most devices. If it doesn't work edit the server and on the specific page change the server type." + error;

        } else if (ds_servers.general_servertype.equals("vpn1")) {
            // Same general_useroot test again, with the note appended after the long fixed
            // instructions.
            String error = "";
            if (!ds_servers.general_useroot)
                error += " It looks like you're not using root so the VPN will probably not be able to create a TUN or TAP virtual device which causes it not to work.";
            return_ = "Connect using a VPN client like OpenVPN. Before you can connect you will need server keys and the connect config. " +
                "You can get it from the bottom of the 'Specific' page of the VPN Server when you edit it. Remember that if you change a setting on the VPN server you probably also have to edit the client configuration file. Read more on the Help>VPN Server page." + error;

        } else if (ds_servers.general_servertype.equals("web1")) {
            // Notes are added in this order: SSL, then forwarding.
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Make sure you connect using HTTPS (SSL).";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the HTTP server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            return_ = "Start connecting using a browser." + error;

        } else if (ds_servers.general_servertype.equals("webnative1")) {
            // Only the forwarding note applies; no SSL check for the native variant.
            String error = "";
            if (!ds_servers.general_ports_portforwarding)
                error += " It looks like you're not using root so you can't access the HTTP server on the default port which might cause problems connecting when using default settings. If you forward the port manually make sure you forward TCP.";
            return_ = "Start connecting using a browser." + error;

        } else if (ds_servers.general_servertype.equals("webdav1")) {
            // Notes are added in this order: SSL, no users, then the docroot check.
            String error = "";
            if (ds_servers.general_ssl_enablessl)
                error += " Make sure you connect using SSL.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            File file = new File(ds_servers.general_docroot);
            if (!file.canWrite())
                error += " It seems that the WebDAV root is not writable, this might be a problem if you try to write files.";
            // Result is the lead sentence followed by all collected notes.
            return_ = "Use a WebDAV client, like BitKinex, to connect." + error;

        } else if (ds_servers.general_servertype.equals("x111")) {
            // Only the SSL flag picks the sentence.
            if (ds_servers.general_ssl_enablessl)
                return_ = "Connect using a X11 client and use SSL. Only basic commands are supported.";
            else
                return_ = "Connect using a X11 server. Only basic commands are supported.";

        } else if (ds_servers.general_servertype.equals("xmpp1")) {
            // The local named error starts as the full lead sentence, and the no-users note is
            // appended to it before it becomes the result.
            String error = "Connect using a Jabber/XMPP client with SSL.";
            if (ds_servers.general_data_users.size() == 0)
                error += " Since no users have been added authentication will be disabled. This means everyone can login.";
            return_ = error;
        }

        // Single exit point: every branch only assigns or appends to return_, so no branch returns
        // early.
        return return_;
    }

    /**
     * Generates the server description.
     *
     * @param ds_servers The server settings.
     * @return A server description, or an empty string for an unknown server type.
     */
    public static String getServerDescription(DataSaveServers ds_servers) {
        // Holds fixed texts keyed by type. Several keys share one branch through ||, such as the
        // DHCP, DLNA, FTP, SMB, Telnet, TFTP and web pairs, so a native variant and its
        // counterpart always get identical text.
        String return_ = "";

        // As in getConnectionInstructions, general_servertype must be non-null, or this first
        // equals throws NullPointerException.
        if (ds_servers.general_servertype.equals("afp1")) {
            return_ = "The Apple Filing Protocol (AFP), formerly AppleTalk Filing Protocol, is a proprietary " +
                    "network protocol that offers file services for Mac OS X and original Mac OS. In Mac OS X, " +
                    "AFP is one of several file services supported, with others including Server Message Block " +
                    "(SMB), Network File System (NFS), File Transfer Protocol (FTP), and WebDAV. AFP currently " +
                    "supports Unicode file names, POSIX and access control list permissions, resource forks, " +
                    "named extended attributes, and advanced file locking. In Mac OS 9 and earlier, AFP was " +
                    "the primary protocol for file services.";
        } else if (ds_servers.general_servertype.equals("caddy1")) {
            return_ = "Caddy is an alternative web server that is easy to configure and use.";

        } else if (ds_servers.general_servertype.equals("caddyphp1")) {
            return_ = "This server combines the Caddy web server with PHP FastCGI.";

        } else if (ds_servers.general_servertype.equals("caddyphpmysql1")) {
            return_ = "This server combines the Caddy web server with PHP FastCGI and MySQL database server.";

        } else if (ds_servers.general_servertype.equals("cvs1")) {
            return_ = "Concurrent Versions System (CVS) is a program that lets a code developer save and " +
                    "retrieve different development versions of source code. It also lets a team of " +
                    "developers share control of different versions of files in a common repository of " +
                    "files. This kind of program is sometimes known as a version control system.";

        } else if (ds_servers.general_servertype.equals("dchub1")) {
            return_ = "Direct Connect hubs are central servers to which clients connect, thus the networks are not " +
                    "as decentralized as Gnutella or FastTrack. Hubs provide information about the clients, as well " +
                    "as file-searching and chat capabilities. File transfers are done directly between clients, in " +
                    "true peer-to-peer fashion.";

        } else if (ds_servers.general_servertype.equals("dhcpipv41") || ds_servers.general_servertype.equals("dhcpnativeipv41")) {
            // One branch serves both the plain and native IPv4 DHCP types.
            return_ = "The Dynamic Host Configuration Protocol (DHCP) is a network protocol used to assign IP " +
                    "addresses and provide configuration information to devices such as servers, desktops, or " +
                    "mobile devices, so they can communicate on a network using the Internet Protocol (IP). This " +
                    "server works only with IPv4 IP's.";

        } else if (ds_servers.general_servertype.equals("dhcpproxy1")) {
            return_ = "A proxy DHCP server is defined by the PXE specification as a server which sends auxiliary " +
                    "boot information to clients, like the boot filename, tftp server or rootpath, but leaves " +
                    "the task of IP leasing to the normal DHCP server.";

        } else if (ds_servers.general_servertype.equals("dhcprelaynative1")) {
            return_ = "A DHCP client is an Internet host using DHCP to obtain configuration parameters such as an IP " +
                    "address. A DHCP relay agent is any host that forwards DHCP packets between clients and servers. " +
                    "Relay agents are used to forward requests and replies between clients and servers when they are " +
                    "not on the same physical subnet.";

        } else if (ds_servers.general_servertype.equals("dlna1") || ds_servers.general_servertype.equals("dlnanative1")) {
            return_ = "DLNA stands for Digital Living Network Alliance. It's basically just a form of wireless connectivity " +
                    "that lets compatible devices speak to one another and share multimedia content with ease.";

        } else if (ds_servers.general_servertype.equals("dns1")) {
            // dns1 and dnsnative1 have separate branches with identical text, so editing one does
            // not change the other.
            return_ = "The most important function of DNS servers is the translation (resolution) of human-memorable " +
                    "domain names and hostnames into the corresponding numeric Internet Protocol (IP) addresses, the " +
                    "second principal name space of the Internet which is used to identify and locate computer systems " +
                    "and resources on the Internet.";

        } else if (ds_servers.general_servertype.equals("dnsnative1")) {
            return_ = "The most important function of DNS servers is the translation (resolution) of human-memorable " +
                    "domain names and hostnames into the corresponding numeric Internet Protocol (IP) addresses, the " +
                    "second principal name space of the Internet which is used to identify and locate computer systems " +
                    "and resources on the Internet.";

        } else if (ds_servers.general_servertype.equals("dnsmasq1")) {
            return_ = "Dnsmasq provides network infrastructure for small networks: DNS, DHCP, router advertisement and network boot.";

        } else if (ds_servers.general_servertype.equals("dydns1")) {
            return_ = "Dynamic DNS (DDNS or DynDNS) is a method of automatically updating a name server in the " +
                    "Domain Name System (DNS), often in real time, with the active DDNS configuration of its " +
                    "configured hostnames, addresses or other information.";

        } else if (ds_servers.general_servertype.equals("ed2k1")) {
            return_ = "The eDonkey Network (also known as the eDonkey2000 network or eD2k) is a decentralized, " +
                    "mostly server-based, peer-to-peer file sharing network best suited to share big files among " +
                    "users, and to provide long term availability of files.";

        } else if (ds_servers.general_servertype.equals("email1")) {
            return_ = "A mail server is a server that handles and delivers e-mail over a network, usually over the " +
                    "Internet. A mail server can receive e-mails from client computers and deliver them to other " +
                    "mail servers. A mail server can also deliver e-mails to client computers.";

        } else if (ds_servers.general_servertype.equals("flashpolicy1")) {
            return_ = "The Socket Policy File server is a light-weight TCP server that listens on port 843 " +
                    "for socket policy file requests made by Adobe Flash Player.";

        } else if (ds_servers.general_servertype.equals("ftp1") || ds_servers.general_servertype.equals("ftpnative1")) {
            // Shared by ftp1 and ftpnative1 through one condition.
            return_ = "The File Transfer Protocol (FTP) is a standard network protocol used to transfer computer files between a " +
                    "client and server on a computer network.";

        } else if (ds_servers.general_servertype.equals("ftpproxy1")) {
            return_ = "FTP Proxy is an application level gateway for FTP. It sits between a client and a server " +
                    "forwarding command and data streams supporting a subset of the file transfer protocol as described in RFC 959. ";

        } else if (ds_servers.general_servertype.equals("git1")) {
            return_ = "Git is a widely-used source code management system for software development. It is a " +
                    "distributed revision control system with an emphasis on speed, data integrity, and support " +
                    "for distributed, non-linear workflows.";

        } else if (ds_servers.general_servertype.equals("gopher1")) {
            return_ = "The Gopher protocol is a TCP/IP application layer protocol designed for distributing, " +
                    "searching, and retrieving documents over the Internet. The Gopher protocol was strongly " +
                    "oriented towards a menu-document design and presented an alternative to the World Wide Web " +
                    "in its early stages, but ultimately HTTP became the dominant protocol.";

        } else if (ds_servers.general_servertype.equals("httpproxy1")) {
            // The same generic proxy paragraph appears separately in the httpproxy1, proxy1,
            // radiusproxy1 and rtmpproxy1 branches, and each copy must be edited on its own.
            return_ = "A proxy or proxy server is basically another computer which serves as a " +
                    "hub through which internet requests are processed. By connecting through one " +
                    "of these servers, your computer sends your requests to the proxy server which " +
                    "then processes your request and returns what you were wanting.";

        } else if (ds_servers.general_servertype.equals("httpsnoop1")) {
            return_ = "A snoop server is a server that uses a packet sniffer program to capture " +
                    "network traffic for analysis.";

        } else if (ds_servers.general_servertype.equals("icap1")) {
            return_ = "The Internet Content Adaptation Protocol (ICAP) is a lightweight HTTP-like " +
                    "protocol specified in RFC 3507 which is used to extend transparent proxy servers, " +
                    "thereby freeing up resources and standardizing the way in which new features are " +
                    "implemented.";

        } else if (ds_servers.general_servertype.equals("icecast1")) {
            return_ = "Icecast is a streaming media server. It can be used to create an Internet " +
                    "radio station or a privately-running jukebox and many things in between.";

        } else if (ds_servers.general_servertype.equals("irc1")) {
            return_ = "Internet Relay Chat (IRC) is an application layer protocol that facilitates " +
                    "communication in the form of text. The chat process works on a client/server " +
                    "networking model. IRC clients are computer programs that a user can install on " +
                    "their system. These clients communicate with chat servers to transfer messages " +
                    "to other clients.";

        } else if (ds_servers.general_servertype.equals("ircbot1")) {
            return_ = "An IRC bot is a set of scripts or an independent program that connects to " +
                    "Internet Relay Chat as a client, and so appears to other IRC users as another " +
                    "user. An IRC bot differs from a regular client in that instead of providing " +
                    "interactive access to IRC for a human user, it performs automated functions.";

        } else if (ds_servers.general_servertype.equals("iscsi1")) {
            return_ = "In computing, iSCSI is an acronym for Internet Small Computer Systems " +
                    "Interface, an Internet Protocol (IP)-based storage networking standard for " +
                    "linking data storage facilities. By carrying SCSI commands over IP networks, " +
                    "iSCSI is used to facilitate data transfers over intranets and to manage " +
                    "storage over long distances. iSCSI can be used to transmit data over local " +
                    "area networks (LANs), wide area networks (WANs), or the Internet and can " +
                    "enable location-independent data storage and retrieval.";

        } else if (ds_servers.general_servertype.equals("lighttpd1")) {
            return_ = "Lighttpd is a web server optimized for speed-critical environments while " +
                    "remaining standards-compliant, secure and flexible.";

        } else if (ds_servers.general_servertype.equals("lighttpdphp1")) {
            return_ = "This server combines the Lighttpd web server with PHP FastCGI.";

        } else if (ds_servers.general_servertype.equals("lighttpdphpmysql1")) {
            return_ = "This server combines the Lighttpd web server with PHP FastCGI and MySQL database server.";

        } else if (ds_servers.general_servertype.equals("loadbalancer1")) {
            return_ = "In computing, load balancing distributes workloads across multiple " +
                    "computing resources, such as computers, a computer cluster, network links, " +
                    "central processing units or disk drives. Load balancing aims to optimize " +
                    "resource use, maximize throughput, minimize response time, and avoid overload " +
                    "of any single resource.";

        } else if (ds_servers.general_servertype.equals("lpd1")) {
            return_ = "The Line Printer Daemon protocol/Line Printer Remote protocol (or LPD, LPR) is a " +
                    "network protocol for submitting print jobs to a remote printer.";

        } else if (ds_servers.general_servertype.equals("nfs1")) {
            return_ = "NFS, or Network File System, is a distributed filesystem protocol that allows you to " +
                    "mount remote directories on your server.";

        } else if (ds_servers.general_servertype.equals("memcached1")) {
            return_ = "Memcached is a general-purpose distributed memory caching system. It is often used " +
                    "to speed up dynamic database-driven websites by caching data and objects in RAM to " +
                    "reduce the number of times an external data source (such as a database or API) must " +
                    "be read.";

        } else if (ds_servers.general_servertype.equals("minecraft1")) {
            return_ = "Allow multiple players to play Minecreaft on the running Minecraft server.";

        } else if (ds_servers.general_servertype.equals("mongodb1")) {
            return_ = "MongoDB is a cross-platform document-oriented database. Classified as " +
                    "a NoSQL database, MongoDB eschews the traditional table-based relational " +
                    "database structure in favor of JSON-like documents with dynamic schemas " +
                    "(MongoDB calls the format BSON), making the integration of data in certain " +
                    "types of applications easier and faster.";

        } else if (ds_servers.general_servertype.equals("mqtt1")) {
            return_ = "MQTT (formerly MQ Telemetry Transport) is a publish-subscribe based 'light weight' " +
                    "messaging protocol for use on top of the TCP/IP protocol. It is designed for " +
                    "connections with remote locations where a 'mall code footprint' is required or " +
                    "the network bandwidth is limited.";

        } else if (ds_servers.general_servertype.equals("multicastdns1")) {
            return_ = "In computer networking, the multicast Domain Name System (mDNS) resolves host " +
                    "names to IP addresses within small networks that do not include a local name server. " +
                    "It is a zero-configuration service, using essentially the same programming interfaces, " +
                    "packet formats and operating semantics as the unicast Domain Name System (DNS).";

        } else if (ds_servers.general_servertype.equals("mysql1")) {
            return_ = "MySQL is an open-source relational database management system (RDBMS). MySQL " +
                    "is a popular choice of database for use in web applications.";

        } else if (ds_servers.general_servertype.equals("napster1")) {
            return_ = "Napster is a different way to distribute MP3 files. Instead of storing the " +
                    "songs on a central computer, the songs live on users' machines. This is " +
                    "called peer-to-peer sharing, or P2P.";

        } else if (ds_servers.general_servertype.equals("nginx1")) {
            return_ = "Nginx is a high-performance HTTP server.";

        } else if (ds_servers.general_servertype.equals("nginxphp1")) {
            return_ = "This server combines the Nginx web server with PHP FastCGI.";

        } else if (ds_servers.general_servertype.equals("nginxphpmysql1")) {
            return_ = "This server combines the Nginx web server with PHP FastCGI and MySQL database server.";

        } else if (ds_servers.general_servertype.equals("nodejs1")) {
            return_ = "Node.js can be used for developing server-side Web applications. Many of its basic modules are written " +
                    "in JavaScript, and developers can write new modules in JavaScript. The runtime environment interprets JavaScript. " +
                    "Unfortunately NPM is not supported so other packages like express can't be installed.";

        } else if (ds_servers.general_servertype.equals("ntp1")) {
            return_ = "Network Time Protocol (NTP) is a networking protocol for clock synchronization between " +
                    "computer systems over packet-switched, variable-latency data networks.";

        } else if (ds_servers.general_servertype.equals("nzbdownloader1")) {
            return_ = "NZB is an XML-based file format for retrieving posts from NNTP (Usenet) servers.";

        } else if (ds_servers.general_servertype.equals("ogg1")) {
            return_ = "It is a streaming media server which currently supports Ogg";

        } else if (ds_servers.general_servertype.equals("pf1")) {
            return_ = "In computer networking, port forwarding or port mapping is an application of " +
                    "network address translation (NAT) that redirects a communication request from one " +
                    "address and port number combination to another while the packets are traversing " +
                    "a network gateway, such as a router or firewall.";

        } else if (ds_servers.general_servertype.equals("php1")) {
            return_ = "PHP is a server-side scripting language designed for web development " +
                    "but also used as a general-purpose programming language.";

        } else if (ds_servers.general_servertype.equals("proxy1")) {
            return_ = "A proxy or proxy server is basically another computer which serves as a " +
                    "hub through which internet requests are processed. By connecting through one " +
                    "of these servers, your computer sends your requests to the proxy server which " +
                    "then processes your request and returns what you were wanting.";

        } else if (ds_servers.general_servertype.equals("pxe1")) {
            return_ = "PXE was introduced as part of the Wired for Management framework by Intel, " +
                    "it's short for Preboot eXecution Environment or Pre-Execution Environment. " +
                    "Nutshell, PXE boot server is a combination of DHCP server and TFTP server.";

        } else if (ds_servers.general_servertype.equals("radius1")) {
            return_ = "Remote Authentication Dial-In User Service (RADIUS) is a networking protocol " +
                    "that provides centralized Authentication, Authorization, and Accounting (AAA " +
                    "or Triple A) management for users who connect and use a network service.";

        } else if (ds_servers.general_servertype.equals("radiusproxy1")) {
            return_ = "A proxy or proxy server is basically another computer which serves as a " +
                    "hub through which internet requests are processed. By connecting through one " +
                    "of these servers, your computer sends your requests to the proxy server which " +
                    "then processes your request and returns what you were wanting.";

        } else if (ds_servers.general_servertype.equals("rcapp1")) {
            return_ = "The remote control server allows to start and stop servers from this device " +
                    "through the remote control client (tools section) from another device.";

        } else if (ds_servers.general_servertype.equals("rsync1")) {
            return_ = "rsync is a widely-used utility to keep copies of a file on two computer " +
                    "systems the same.[3] It is commonly found on Unix-like systems and functions " +
                    "as both a file synchronization and file transfer program. The rsync algorithm, " +
                    "a type of delta encoding, is used to minimize network usage.";

        } else if (ds_servers.general_servertype.equals("rtmp1")) {
            return_ = "Real Time Messaging Protocol (RTMP) was initially a proprietary protocol " +
                    "developed by Macromedia for streaming audio, video and data over the Internet, " +
                    "between a Flash player and a server.";

        } else if (ds_servers.general_servertype.equals("rtmpproxy1")) {
            return_ = "A proxy or proxy server is basically another computer which serves as a " +
                    "hub through which internet requests are processed. By connecting through one " +
                    "of these servers, your computer sends your requests to the proxy server which " +
                    "then processes your request and returns what you were wanting.";

        } else if (ds_servers.general_servertype.equals("servermonitor1")) {
            return_ = "etwork monitoring is the use of a system that constantly monitors a computer " +
                    "network for slow or failing components and that notifies the network administrator " +
                    "in case of outages.";

        } else if (ds_servers.general_servertype.equals("sip1")) {
            return_ = "The Session Initiation Protocol (SIP) is a communications protocol for " +
                    "signaling and controlling multimedia communication sessions. The most common " +
                    "applications of SIP are in Internet telephony for voice and video calls, as " +
                    "well as instant messaging, over Internet Protocol (IP) networks.";

        } else if (ds_servers.general_servertype.equals("smb1") || ds_servers.general_servertype.equals("smbnative1")) {
            // Shared by smb1 and smbnative1.
            return_ = "In computer networking, Server Message Block (SMB), one version of which was also " +
                    "known as Common Internet File System, operates as an application-layer network " +
                    "protocol mainly used for providing shared access to files, printers, and serial " +
                    "ports and miscellaneous communications between nodes on a network.";

        } else if (ds_servers.general_servertype.equals("smpp1")) {
            return_ = "The Short Message Peer-to-Peer (SMPP) in the telecommunications industry is an " +
                    "open, industry standard protocol designed to provide a flexible data communication " +
                    "interface for the transfer of short message data between External Short Messaging " +
                    "Entities (ESME), Routing Entities (RE) and Message Centres.";

        } else if (ds_servers.general_servertype.equals("sms1")) {
            return_ = "An SMS gateway allows a computer to send or receive Short Message Service (SMS) " +
                    "transmissions to or from a telecommunications network.";

        } else if (ds_servers.general_servertype.equals("socks1")) {
            return_ = "A SOCKS server is a general purpose proxy server that establishes a TCP connection " +
                    "to another server on behalf of a client, then routes all the traffic back and forth " +
                    "between the client and the server. It works for any kind of network protocol on any port.";

        } else if (ds_servers.general_servertype.equals("ssh1")) {
            return_ = "An SSH server is a software program which uses the secure shell protocol to " +
                    "accept connections from remote computers. SFTP/SCP file transfers and remote " +
                    "terminal connections are popular use cases for an SSH server.";

        } else if (ds_servers.general_servertype.equals("stomp1")) {
            return_ = "Simple (or Streaming) Text Oriented Message Protocol (STOMP), formerly known as " +
                    "TTMP, is a simple text-based protocol, designed for working with message-oriented " +
                    "middleware (MOM). It provides an interoperable wire format that allows STOMP clients " +
                    "to talk with any message broker supporting the protocol.";

        } else if (ds_servers.general_servertype.equals("styx1")) {
            return_ = "9P (or the Plan 9 Filesystem Protocol or Styx) is a network protocol developed for " +
                    "the Plan 9 as the means of connecting the components of a Plan 9 system. Files are " +
                    "key objects in Plan 9. They represent windows, network connections, processes, and " +
                    "almost anything else available in the operating system.";

        } else if (ds_servers.general_servertype.equals("syslog1")) {
            return_ = "Syslog is a standard for sending log messages within a network. It is supported by " +
                    "a variety of devices. The syslog protocol provides a wide range of system info, thus " +
                    "syslog monitoring is an important part of network monitoring.";

        } else if (ds_servers.general_servertype.equals("telnet1") || ds_servers.general_servertype.equals("telnetnative1")) {
            return_ = "Telnet is an application layer protocol used on the Internet or local area " +
                    "networks to provide a bidirectional interactive text-oriented communication facility " +
                    "using a virtual terminal connection.";

        } else if (ds_servers.general_servertype.equals("test1")) {
            return_ = "The test server allows to setup a simple server on a socket port to which " +
                    "you can connect and test clients.";

        } else if (ds_servers.general_servertype.equals("tftp1") || ds_servers.general_servertype.equals("tftpnative1")) {
            // Shared by tftp1 and tftpnative1.
            return_ = "TFTP, or Trivial File Transfer Protocol, is a very basic file transfer protocol. " +
                    "It is very simple, doesn't have any security authentication, and usually used for " +
                    "transferring small files. It uses UDP, which doesn't have error checking like " +
                    "TCP does.";

        } else if (ds_servers.general_servertype.equals("time1")) {
            return_ = "A time server is a server computer that reads the actual time from a reference " +
                    "clock and distributes this information to its clients using a computer network.";

        } else if (ds_servers.general_servertype.equals("torrentdownloader1")) {
            return_ = "a torrent file is a computer file that contains metadata about files and folders to be " +
                    "distributed, and usually also a list of the network locations of trackers, which are " +
                    "computers that help participants in the system find each other and form efficient " +
                    "distribution groups called swarms. A torrent file does not contain the content to be " +
                    "distributed; it only contains information about those files, such as their names, sizes, " +
                    "folder structure, and cryptographic hash values for verifying file integrity. " +
                    "A Torrent downloader helps downloading those files.";

        } else if (ds_servers.general_servertype.equals("tt1")) {
            return_ = "A Torrent tracker is a special type of server, one that assists in the " +
                    "communication between peers using the Torrent protocol.";

        } else if (ds_servers.general_servertype.equals("trigger1")) {
            return_ = "Trigger server allows to trigger a specific rule.";

        } else if (ds_servers.general_servertype.equals("unison1")) {
            return_ = "Unison is a file synchronization program. It is used for synchronizing files " +
                    "between two directories, either on one computer, or between a computer and another " +
                    "storage device (e.g. another computer, or a removable disc).";

        } else if (ds_servers.general_servertype.equals("upnpportmapper1")) {
            return_ = "UPnP PortMapper is an easy to use program that manages the port mappings (port forwarding) " +
                    "of a UPnP enabled internet gateway device (router) in the local network.";

        } else if (ds_servers.general_servertype.equals("usbip1")) {
            return_ = "To share USB devices between computers with their full functionality, USB/IP encapsulates " +
                    "\"USB I/O messages\" into TCP/IP payloads and transmits them between computers. Clients like " +
                    "\"The USB/IP Project\" can be used to connect to the server.";

        } else if (ds_servers.general_servertype.equals("vnc1")) {
            return_ = "Virtual Network Computing (VNC) is a graphical desktop sharing system that uses the " +
                    "Remote Frame Buffer protocol (RFB) to remotely control another computer. It transmits " +
                    "the keyboard and mouse events from one computer to another, relaying the graphical " +
                    "screen updates back in the other direction, over a network.";

        } else if (ds_servers.general_servertype.equals("vpn1")) {
            return_ = "A virtual private network (VPN) extends a private network across a public " +
                    "network, such as the Internet. It enables users to send and receive data across " +
                    "shared or public networks as if their computing devices were directly connected " +
                    "to the private network, and thus are benefiting from the functionality, security " +
                    "and management policies of the private network.";

        } else if (ds_servers.general_servertype.equals("wolc1")) {
            return_ = "Wake-on-LAN (WoL) is an Ethernet or Token ring computer networking standard " +
                    "that allows a computer to be turned on or awakened by a network message.";

        } else if (ds_servers.general_servertype.equals("web1") || ds_servers.general_servertype.equals("webnative1")) {
            // Shared by web1 and webnative1.
            return_ = "A web server is an information technology that processes requests via " +
                    "HTTP, the basic network protocol used to distribute information on the World " +
                    "Wide Web. The term can refer either to the entire computer system, an appliance, " +
                    "or specifically to the software that accepts and supervises the HTTP requests.";

        } else if (ds_servers.general_servertype.equals("webdav1")) {
            return_ = "Web Distributed Authoring and Versioning (WebDAV) is an extension of the " +
                    "Hypertext Transfer Protocol (HTTP) that allows clients to perform remote Web " +
                    "content authoring operations. The WebDAV protocol provides a framework for " +
                    "users to create, change and move documents on a server, typically a web server " +
                    "or web share.";

        } else if (ds_servers.general_servertype.equals("websocket1")) {
            return_ = "WebSocket is a protocol providing full-duplex communication channels " +
                    "over a single TCP connection.";

        } else if (ds_servers.general_servertype.equals("x111")) {
            return_ = "The X Window System (X11, or shortened to simply X, and sometimes " +
                    "informally X-Windows) is a windowing system for bitmap displays, common " +
                    "on UNIX-like computer operating systems.";

        } else if (ds_servers.general_servertype.equals("xmpp1")) {
            return_ = "Extensible Messaging and Presence Protocol (XMPP) is a communications " +
                    "protocol for message-oriented middleware based on XML (Extensible Markup " +
                    "Language). It enables the near-real-time exchange of structured yet extensible " +
                    "data between any two or more network entities.";
        }

        // The result is empty for any key without a branch.
        return return_;
    }

    /**
     * Returns all known server types, keyed by their type.
     *
     * @return The server definitions.
     */
    public static HashMap<String, ServerDefinition> getServerDefinitions(Context c) {
        // A new map and new ServerDefinition objects are created on every call. Changes a caller
        // makes to a returned definition never reach later calls, and each lookup in
        // applyPortSettings rebuilds the whole table.
        HashMap<String, ServerDefinition> return_ = new HashMap<String, ServerDefinition>();

        // Each entry repeats its key as the first constructor argument, and the two must match.
        // Argument order: type, display name, ports, forwarded ports, port types, forwarding
        // supported, view class, icon, minimum API level, pack id, pack title, multicast enable,
        // multicast type.
        return_.put("caddy1", new ServerDefinition("caddy1", "Caddy Server", new int[]{8084}, new int[]{80}, new String[]{"both"}, true, viewServerCaddy.class, R.drawable.icon_server_caddy1, 14, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        // Combined types list the web port first, then the FastCGI port, then the database port in
        // the three-port variants. getServerAddress relies on this when it reads general_port3 as
        // the database port.
        return_.put("caddyphp1", new ServerDefinition("caddyphp1", "Caddy + PHP Server", new int[]{8084, 9009}, new int[]{80, 0}, new String[]{"both"}, true, viewServerCaddyPHP.class, R.drawable.icon_server_caddy1, 14, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("caddyphpmysql1", new ServerDefinition("caddyphpmysql1", "Caddy + PHP + MySQL Server", new int[]{8084, 9009, 3306}, new int[]{80, 0, 0}, new String[]{"both"}, true, viewServerCaddyPHPMySQL.class, R.drawable.icon_server_caddy1, 14, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        // A forwarded value of 0 together with portForwardingSupported false is the pattern for
        // types that only use their unprivileged listening port.
        return_.put("cvs1", new ServerDefinition("cvs1", "CVS Server", new int[]{2401}, new int[]{0}, new String[]{"both"}, false, viewServerCVS.class, R.drawable.icon_server_cvs1, -1, "com.seldetra.serversultimate.packa", "Servers Pack A", false, "_cvspserver._tcp.local."));
        return_.put("dchub1", new ServerDefinition("dchub1", "DC Hub Server", new int[]{4121}, new int[]{0}, new String[]{"tcp"}, false, viewServerDCHub.class, R.drawable.icon_server_dchub1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        // DHCP listens on 6767 and forwards to 67. getConnectionInstructions warns whenever the
        // forwarded port is not 67, so changing this default would make that warning appear.
        return_.put("dhcpipv41", new ServerDefinition("dhcpipv41", "DHCP Server (IPv4)", new int[]{6767}, new int[]{67}, new String[]{"udp"}, true, viewServerDHCPIPv4.class, R.drawable.icon_server_dhcp1, -1, "", "", false, ""));
        return_.put("dhcpnativeipv41", new ServerDefinition("dhcpnativeipv41", "DHCP Native Server (IPv4)", new int[]{6767}, new int[]{67}, new String[]{"udp"}, true, viewServerDHCPNativeIPv4.class, R.drawable.icon_server_dhcp1, -1, "", "", false, ""));
        // The second port has no forwarding (0). The dhcpproxy1 instructions compare general_port2
        // with 4011, which matches this default.
        return_.put("dhcpproxy1", new ServerDefinition("dhcpproxy1", "DHCP Proxy Server", new int[]{6767, 4011}, new int[]{67, 0}, new String[]{"udp", "udp"}, true, viewServerDHCPProxy.class, R.drawable.icon_server_dhcpproxy1, -1, "", "", false, ""));
        return_.put("dhcprelaynative1", new ServerDefinition("dhcprelaynative1", "DHCP Relay Server", new int[]{6767}, new int[]{67}, new String[]{"udp"}, true, viewServerDHCPRelay.class, R.drawable.icon_server_dhcprelay1, -1, "", "", false, ""));
        // Minimum API level 9 here and on the native DLNA entry below.
        return_.put("dlna1", new ServerDefinition("dlna1", "DLNA Server", new int[]{8086}, new int[]{0}, new String[]{"tcp"}, false, viewServerDLNA.class, R.drawable.icon_server_dlna1, 9, "com.seldetra.serversultimate.packa", "Servers Pack A", false, ""));
        // Empty arrays mean applyPortSettings changes no port, forwarding or port-type field for
        // this type. The same holds for every entry built with empty arrays.
        return_.put("dlnanative1", new ServerDefinition("dlnanative1", "DLNA Native Server", new int[]{}, new int[]{}, new String[]{}, false, viewServerDLNANative.class, R.drawable.icon_server_dlna1, 9, "com.seldetra.serversultimate.packa", "Servers Pack A", false, ""));
        // One UDP port forwarded to 53; the dns1 instructions check only the forwarding flag, not
        // this number.
        return_.put("dns1", new ServerDefinition("dns1", "DNS Server", new int[]{5353}, new int[]{53}, new String[]{"udp"}, true, viewServerDNS.class, R.drawable.icon_server_dns1, -1, "", "", false, "_dns._tcp.local."));
        // Three ports forwarded to 53, 67 and 69 in that order, filling the first three port field
        // groups.
        return_.put("dnsmasq1", new ServerDefinition("dnsmasq1", "DNSMasq Server", new int[]{5353, 6767, 6996}, new int[]{53, 67, 69}, new String[]{"udp", "udp", "udp"}, true, viewServerDNSMasq.class, R.drawable.icon_server_dnsmasq1, -1, "", "", false, "_dns._tcp.local."));
        return_.put("dnsnative1", new ServerDefinition("dnsnative1", "DNS Native Server", new int[]{5353}, new int[]{53}, new String[]{"udp"}, true, viewServerDNSNative.class, R.drawable.icon_server_dns1, -1, "", "", false, "_dns._tcp.local."));
        return_.put("dydns1", new ServerDefinition("dydns1", "Dynamic DNS Updater", new int[]{}, new int[]{}, new String[]{}, false, viewServerDyDNS.class, R.drawable.icon_server_ddns1, -1, "", "", false, ""));
        return_.put("ed2k1", new ServerDefinition("ed2k1", "EDonkey Server", new int[]{4661, 4665}, new int[]{0, 0}, new String[]{"tcp", "udp"}, false, viewServerEDonkey.class, R.drawable.icon_server_edonkey1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        // The last argument joins two service types with ';'.
        return_.put("email1", new ServerDefinition("email1", "Email Server", new int[]{1101, 2525}, new int[]{110, 25}, new String[]{"tcp", "tcp"}, true, viewServerEmail.class, R.drawable.icon_server_email1, -1, "com.seldetra.serversultimate.packa", "Servers Pack A", false, "_smtp._tcp.local.;_pop3._tcp.local."));
        return_.put("flashpolicy1", new ServerDefinition("flashpolicy1", "Flash Policy Server", new int[]{8433}, new int[]{843}, new String[]{"tcp"}, true, viewServerFlashPolicy.class, R.drawable.icon_server_flashpolicy1, -1, "", "", false, ""));
        return_.put("ftp1", new ServerDefinition("ftp1", "FTP Server", new int[]{2121}, new int[]{21}, new String[]{"tcp"}, true, viewServerFTP.class, R.drawable.icon_server_ftp1, -1, "", "", false, "_ftp._tcp.local."));
        return_.put("ftpnative1", new ServerDefinition("ftpnative1", "FTP Native Server", new int[]{2121}, new int[]{21}, new String[]{"tcp"}, true, viewServerFTPNative.class, R.drawable.icon_server_ftp1, -1, "", "", false, "_ftp._tcp.local."));
        return_.put("ftpproxy1", new ServerDefinition("ftpproxy1", "FTP Proxy Server", new int[]{8089}, new int[]{0}, new String[]{"tcp"}, false, viewServerFTPProxy.class, R.drawable.icon_server_ftpproxy1, -1, "", "", false, "_ftp._tcp.local."));
        return_.put("git1", new ServerDefinition("git1", "Git Server", new int[]{2222}, new int[]{22}, new String[]{"tcp"}, true, viewServerGit.class, R.drawable.icon_server_git, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_git._tcp.local."));
        return_.put("gopher1", new ServerDefinition("gopher1", "Gopher Server", new int[]{7000}, new int[]{70}, new String[]{"tcp"}, false, viewServerGopher.class, R.drawable.icon_server_gopher1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("httpproxy1", new ServerDefinition("httpproxy1", "HTTP Proxy Server", new int[]{8009}, new int[]{0}, new String[]{"tcp"}, false, viewServerHTTPProxy.class, R.drawable.icon_server_httpproxy1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("httpsnoop1", new ServerDefinition("httpsnoop1", "HTTP Snoop Server", new int[]{8008}, new int[]{0}, new String[]{"tcp"}, false, viewServerHTTPSnoop.class, R.drawable.icon_server_httpsnoop1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_http._tcp.local."));
        return_.put("icap1", new ServerDefinition("icap1", "ICAP Server", new int[]{1344}, new int[]{0}, new String[]{"tcp"}, false, viewServerICAP.class, R.drawable.icon_server_icap1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("icecast1", new ServerDefinition("icecast1", "Icecast Server", new int[]{8001}, new int[]{0}, new String[]{"tcp"}, false, viewServerIceCast.class, R.drawable.icon_server_icecast1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_shoutcast._tcp.local."));
        return_.put("irc1", new ServerDefinition("irc1", "IRC Server", new int[]{6667}, new int[]{0}, new String[]{"tcp"}, false, viewServerIRC.class, R.drawable.icon_server_irc1, -1, "", "", false, "_irc._tcp.local."));
        // A listening port of 0 is still a slot, so general_port1 is set from what findFreePort
        // returns for 0.
        return_.put("ircbot1", new ServerDefinition("ircbot1", "IRC Bot", new int[]{0}, new int[]{0}, new String[]{"tcp"}, false, viewServerIRCBot.class, R.drawable.icon_server_ircbot1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("iscsi1", new ServerDefinition("iscsi1", "ISCSI Server", new int[]{3260}, new int[]{0}, new String[]{"tcp"}, false, viewServeriSCSI.class, R.drawable.icon_server_iscsi1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_iscsi._tcp.local."));
        return_.put("lighttpd1", new ServerDefinition("lighttpd1", "Lighttpd Server", new int[]{8082}, new int[]{80}, new String[]{"both"}, true, viewServerLighttpd.class, R.drawable.icon_server_lighttpd1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("lighttpdphp1", new ServerDefinition("lighttpdphp1", "Lighttpd + PHP Server", new int[]{8082, 9009}, new int[]{80, 0}, new String[]{"both"}, true, viewServerLighttpdPHP.class, R.drawable.icon_server_lighttpd1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("lighttpdphpmysql1", new ServerDefinition("lighttpdphpmysql1", "Lighttpd + PHP + MySQL Server", new int[]{8082, 9009, 3306}, new int[]{80, 0, 0}, new String[]{"both"}, true, viewServerLighttpdPHPMySQL.class, R.drawable.icon_server_lighttpd1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("loadbalancer1", new ServerDefinition("loadbalancer1", "Load Balancer Server", new int[]{8088}, new int[]{0}, new String[]{"tcp"}, false, viewServerLoadBalancer.class, R.drawable.icon_server_loadbalancer1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("lpd1", new ServerDefinition("lpd1", "LPD Server", new int[]{5155}, new int[]{515}, new String[]{"tcp"}, true, viewServerLPD.class, R.drawable.icon_server_lpd1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_printer._tcp.local."));
        // Three ports, all labelled 'both', with only the first forwarded.
        return_.put("nfs1", new ServerDefinition("nfs1", "NFS Server", new int[]{1111, 4242, 2049}, new int[]{111, 0, 0}, new String[]{"both", "both", "both"}, true, viewServerNFS.class, R.drawable.icon_server_nfs1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_nfs._tcp.local."));
        return_.put("memcached1", new ServerDefinition("memcached1", "Memcached Server", new int[]{11211}, new int[]{0}, new String[]{"tcp"}, false, viewServerMemcached.class, R.drawable.icon_server_memcached1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("mongodb1", new ServerDefinition("mongodb1", "MongoDB Server", new int[]{27017}, new int[]{0}, new String[]{"tcp"}, false, viewServerMongoDB.class, R.drawable.icon_server_mongodb1, -1, "com.seldetra.serversultimate.packd", "Server Pack D", false, "_mongodb._tcp.local."));
        // Supports no forwarding and has minimum API level 9.
        return_.put("mqtt1", new ServerDefinition("mqtt1", "MQTT Server", new int[]{1883}, new int[]{0}, new String[]{"both"}, false, viewServerMQTT.class, R.drawable.icon_server_mqtt1, 9, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_mqtt._tcp.local."));
        return_.put("multicastdns1", new ServerDefinition("multicastdns1", "Multicast DNS Server", new int[]{}, new int[]{}, new String[]{}, false, viewServerMulticastDNS.class, R.drawable.icon_server_multicastdns1, -1, "", "", false, ""));
        return_.put("mysql1", new ServerDefinition("mysql1", "MySQL Server", new int[]{3306}, new int[]{0}, new String[]{"both"}, false, viewServerMySQL.class, R.drawable.icon_server_mysql1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_mysql._tcp.local."));
        return_.put("napster1", new ServerDefinition("napster1", "Napster Server", new int[]{8888, 8875}, new int[]{0, 0}, new String[]{"tcp", "tcp"}, false, viewServerNapster.class, R.drawable.icon_server_napster1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("nginx1", new ServerDefinition("nginx1", "Nginx Server", new int[]{8086}, new int[]{80}, new String[]{"both"}, true, viewServerNginx.class, R.drawable.icon_server_nginx1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("nginxphp1", new ServerDefinition("nginxphp1", "Nginx + PHP Server", new int[]{8086, 9009}, new int[]{80, 0}, new String[]{"both"}, true, viewServerNginxPHP.class, R.drawable.icon_server_nginx1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("nginxphpmysql1", new ServerDefinition("nginxphpmysql1", "Nginx + PHP + MySQL Server", new int[]{8086, 9009, 3306}, new int[]{80, 0, 0}, new String[]{"both"}, true, viewServerNginxPHPMySQL.class, R.drawable.icon_server_nginx1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, "_http._tcp.local."));
        return_.put("nodejs1", new ServerDefinition("nodejs1", "Node.js", new int[]{}, new int[]{}, new String[]{}, false, viewServerNodejs.class, R.drawable.icon_server_nodejs1, -1, "com.seldetra.serversultimate.packf", "Servers Pack F", false, ""));
        return_.put("ntp1", new ServerDefinition("ntp1", "NTP Server", new int[]{1233}, new int[]{123}, new String[]{"both"}, true, viewServerNTP.class, R.drawable.icon_server_ntp1, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_ntp._tcp.local."));
        return_.put("nzbdownloader1", new ServerDefinition("nzbdownloader1", "NZB Downloader Client", new int[]{}, new int[]{}, new String[]{}, false, viewServerNZBDownloader.class, R.drawable.icon_server_nzbdownloader1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("pf1", new ServerDefinition("pf1", "Port Forwarder", new int[]{}, new int[]{}, new String[]{}, false, viewServerPF.class, R.drawable.icon_server_pf1, -1, "", "", false, ""));
        return_.put("php1", new ServerDefinition("php1", "PHP Server", new int[]{9009}, new int[]{0}, new String[]{"both"}, false, viewServerPHP.class, R.drawable.icon_server_php1, -1, "com.seldetra.serversultimate.packc", "Server Pack C", false, ""));
        return_.put("proxy1", new ServerDefinition("proxy1", "Proxy Server", new int[]{8084}, new int[]{0}, new String[]{"tcp"}, false, viewServerProxy.class, R.drawable.icon_server_proxy1, -1, "", "", false, ""));
        // Port order is TFTP, DHCP, proxy. The pxe1 instructions test the forwarded port1 against
        // 69, the forwarded port2 against 67 and general_port3 against 4011, so reordering here
        // would break those checks.
        return_.put("pxe1", new ServerDefinition("pxe1", "PXE Server", new int[]{6996, 6767, 4011}, new int[]{69, 67, 0}, new String[]{"both", "udp", "udp"}, true, viewServerPXE.class, R.drawable.icon_server_pxe1, -1, "", "", false, ""));
        return_.put("rcapp1", new ServerDefinition("rcapp1", "Remote Control App", new int[]{8182}, new int[]{0}, new String[]{"tcp"}, false, viewServerRCApp.class, R.drawable.icon_server_rc1, -1, "", "", false, ""));
        return_.put("rsync1", new ServerDefinition("rsync1", "Rsync Server", new int[]{8733}, new int[]{873}, new String[]{"tcp"}, true, viewServerRsync.class, R.drawable.icon_server_rsync1, -1, "com.seldetra.serversultimate.packa", "Server Pack A", false, "_rsync._tcp.local."));
        return_.put("rtmp1", new ServerDefinition("rtmp1", "RTMP Server", new int[]{1935}, new int[]{0}, new String[]{"tcp"}, false, viewServerRTMP.class, R.drawable.icon_server_rtmp1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("rtmpproxy1", new ServerDefinition("rtmpproxy1", "RTMP Proxy Server", new int[]{1935}, new int[]{0}, new String[]{"tcp"}, false, viewServerRTMPProxy.class, R.drawable.icon_server_rtmpproxy1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("servermonitor1", new ServerDefinition("servermonitor1", "Server Monitor", new int[]{}, new int[]{}, new String[]{}, false, viewServerServerMonitor.class, R.drawable.icon_server_servermonitor1, -1, "", "", false, ""));
        // portsForwarding is empty while ports has one entry, so general_port1_portforwarding is
        // left untouched for this type.
        return_.put("sip1", new ServerDefinition("sip1", "SIP Server", new int[]{5060}, new int[]{}, new String[]{"both"}, false, viewServerSIP.class, R.drawable.icon_server_sip1, -1, "com.seldetra.serversultimate.packd", "Server Pack D", false, "_sip._tcp.local."));
        // Four ports fill all four field groups, the most applyPortSettings handles. The
        // smbnative1 instructions expect the forwarded values 445, 139, 137 and 138 in exactly
        // this order.
        return_.put("smb1", new ServerDefinition("smb1", "SMB Server", new int[]{4455, 1139, 1137, 1138}, new int[]{445, 139, 137, 138}, new String[]{"both", "both", "both", "both"}, true, viewServerSMB.class, R.drawable.icon_server_smb1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_smb._tcp.local."));
        return_.put("smbnative1", new ServerDefinition("smbnative1", "SMB Native Server", new int[]{4455, 1139, 1137, 1138}, new int[]{445, 139, 137, 138}, new String[]{"both", "both", "both", "both"}, true, viewServerSMBNative.class, R.drawable.icon_server_smb1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_smb._tcp.local."));
        return_.put("smpp1", new ServerDefinition("smpp1", "SMPP Server", new int[]{2755}, new int[]{0}, new String[]{"tcp"}, false, viewServerSMPP.class, R.drawable.icon_server_smpp1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("socks1", new ServerDefinition("socks1", "SOCKS Server", new int[]{1080}, new int[]{0}, new String[]{"tcp"}, false, viewServerSOCKS.class, R.drawable.icon_server_socks1, -1, "", "", false, ""));
        return_.put("ssh1", new ServerDefinition("ssh1", "SSH Server", new int[]{2222}, new int[]{22}, new String[]{"tcp"}, true, viewServerSSH.class, R.drawable.icon_server_ssh1, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_ssh._tcp.local."));
        return_.put("stomp1", new ServerDefinition("stomp1", "Stomp Server", new int[]{61613}, new int[]{0}, new String[]{"tcp"}, false, viewServerStomp.class, R.drawable.icon_server_stomp1, -1, "", "", false, ""));
        return_.put("styx1", new ServerDefinition("styx1", "Styx Server", new int[]{9876}, new int[]{0}, new String[]{"tcp"}, false, viewServerStyx.class, R.drawable.icon_server_styx1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        // UDP only, with 514 as the forwarded target.
        return_.put("syslog1", new ServerDefinition("syslog1", "Syslog Server", new int[]{5144}, new int[]{514}, new String[]{"udp"}, true, viewServerSyslog.class, R.drawable.icon_server_syslog1, -1, "", "", false, "_syslog._tcp.local."));
        return_.put("telnet1", new ServerDefinition("telnet1", "Telnet Server", new int[]{2323}, new int[]{23}, new String[]{"tcp"}, true, viewServerTelnet.class, R.drawable.icon_server_telnet1, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_telnet._tcp.local."));
        return_.put("telnetnative1", new ServerDefinition("telnetnative1", "Telnet Native Server", new int[]{2323}, new int[]{23}, new String[]{"tcp"}, true, viewServerTelnetNative.class, R.drawable.icon_server_telnet1, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_telnet._tcp.local."));
        return_.put("test1", new ServerDefinition("test1", "Test Server", new int[]{1919}, new int[]{0}, new String[]{"tcp"}, false, viewServerTest.class, R.drawable.icon_server_test1, -1, "", "", false, ""));
        return_.put("tftp1", new ServerDefinition("tftp1", "TFTP Server", new int[]{6996}, new int[]{69}, new String[]{"udp"}, true, viewServerTFTP.class, R.drawable.icon_server_tftp1, -1, "", "", false, "_tftp._udp.local."));
        return_.put("tftpnative1", new ServerDefinition("tftpnative1", "TFTP Native Server", new int[]{6996}, new int[]{69}, new String[]{"udp"}, true, viewServerTFTPNative.class, R.drawable.icon_server_tftp1, -1, "", "", false, "_tftp._udp.local."));
        return_.put("time1", new ServerDefinition("time1", "Time Server", new int[]{3737}, new int[]{37}, new String[]{"tcp"}, true, viewServerTime.class, R.drawable.icon_server_time1, -1, "", "", false, ""));

        // torrent servers are left out of the Amazon build
        if (!AppInfo.getStoreName().equals("amazon")) {
            // When the store check excludes these two entries, the keys 'torrentdownloader1' and
            // 'tt1' are absent. Lookups then return null, so applyPortSettings skips its steps and
            // getServerIcon falls back, as for any unknown key.
            return_.put("torrentdownloader1", new ServerDefinition("torrentdownloader1", "Torrent Downloader Client", new int[]{}, new int[]{}, new String[]{}, false, viewServerTorrentDownloader.class, R.drawable.icon_server_torrentdownloader1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
            return_.put("tt1", new ServerDefinition("tt1", "Torrent Tracker Server", new int[]{6969}, new int[]{0}, new String[]{"tcp"}, false, viewServerTT.class, R.drawable.icon_server_tt1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        }
        return_.put("trigger1", new ServerDefinition("trigger1", "Trigger Server", new int[]{}, new int[]{}, new String[]{}, false, viewServerTrigger.class, R.drawable.icon_server_trigger1, -1, "", "", false, ""));
        return_.put("unison1", new ServerDefinition("unison1", "Unison Server", new int[]{5555}, new int[]{0}, new String[]{"tcp"}, false, viewServerUnison.class, R.drawable.icon_server_unison1, -1, "com.seldetra.serversultimate.packa", "Servers Pack A", false, ""));
        return_.put("upnpportmapper1", new ServerDefinition("upnpportmapper1", "UPnP Port Mapper", new int[]{}, new int[]{}, new String[]{}, false, viewServerUPnPPortMapper.class, R.drawable.icon_server_upnpportmapper1, -1, "", "", false, ""));
        // Minimum API level 12.
        return_.put("usbip1", new ServerDefinition("usbip1", "USB/IP Server", new int[]{3240}, new int[]{0}, new String[]{"tcp"}, false, viewServerUSBIP.class, R.drawable.icon_server_usbip1, 12, "com.seldetra.serversultimate.packd", "Server Pack D", false, ""));
        return_.put("vnc1", new ServerDefinition("vnc1", "VNC Server", new int[]{5901}, new int[]{0}, new String[]{"tcp"}, false, viewServerVNC.class, R.drawable.icon_server_vnc1, -1, "com.seldetra.serversultimate.packa", "Servers Pack A", false, "_rfb._tcp.local.;_vnc._tcp.local."));
        // Two ports with different labels, 'both' and 'tcp', and neither forwarded.
        return_.put("vpn1", new ServerDefinition("vpn1", "VPN Server", new int[]{1194, 7505}, new int[]{0, 0}, new String[]{"both", "tcp"}, false, viewServerVPN.class, R.drawable.icon_server_vpn1, -1, "com.seldetra.serversultimate.packa", "Servers Pack A", false, ""));
        return_.put("wolc1", new ServerDefinition("wolc1", "Wake On LAN Client", new int[]{}, new int[]{}, new String[]{}, false, viewServerWOLC.class, R.drawable.icon_server_wol1, -1, "", "", false, ""));
        return_.put("web1", new ServerDefinition("web1", "Web Server", new int[]{8080}, new int[]{80}, new String[]{"tcp"}, true, viewServerWeb.class, R.drawable.icon_server_web1, -1, "", "", false, "_http._tcp.local."));
        return_.put("webnative1", new ServerDefinition("webnative1", "Web Native Server", new int[]{8080}, new int[]{80}, new String[]{"tcp"}, true, viewServerWebNative.class, R.drawable.icon_server_web1, -1, "", "", false, "_http._tcp.local."));
        return_.put("webdav1", new ServerDefinition("webdav1", "WebDAV Server", new int[]{8484}, new int[]{0}, new String[]{"tcp"}, false, viewServerWebDAV.class, R.drawable.icon_server_webdav1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, "_webdav._tcp.local."));
        // A forwarded value of 843 is stored, but portForwardingSupported is false, so
        // applyPortSettings never switches forwarding on for this type automatically.
        return_.put("websocket1", new ServerDefinition("websocket1", "WebSocket Server", new int[]{8887}, new int[]{843}, new String[]{"both"}, false, viewServerWebSocket.class, R.drawable.icon_server_websockets1, -1, "com.seldetra.serversultimate.packb", "Server Pack B", false, ""));
        return_.put("x111", new ServerDefinition("x111", "X11 Server", new int[]{6000}, new int[]{0}, new String[]{"tcp"}, false, viewServerX11.class, R.drawable.icon_server_x111, -1, "", "", false, "_x11._tcp.local."));
        // The last argument joins two service types with ';', like the email and VNC entries.
        return_.put("xmpp1", new ServerDefinition("xmpp1", "XMPP Server", new int[]{5222}, new int[]{0}, new String[]{"tcp"}, false, viewServerXMPP.class, R.drawable.icon_server_xmpp1, -1, "com.seldetra.serversultimate.packe", "Servers Pack E", false, "_xmpp-server._tcp.local.;_presence._tcp.local."));

        // HashMap iteration order is unspecified, so any list built from this map's values must be
        // sorted by the caller if order matters.
        return return_;
    }

    /**
     * Returns a connect string for display: a URL for protocols with a scheme, 'ip - port' forms
     * for the rest, or 'not needed'. Most branches use general_port1; some prefer the forwarded
     * port when forwarding is on and nonzero. ip must be non-null, since endsWith and startsWith
     * are called on it.
     */
    public static String getServerAddress(DataSaveServers ds_servers, String ip) {
        String return_;
        String servertype = ds_servers.general_servertype;

        // IPv6 addresses are wrapped in brackets
        if (!NetworkUtils.isIpv4Address(ip) && !ip.endsWith("]") && !ip.startsWith("[")) {
            // Example: an IPv6 literal becomes '[' + literal + ']', so a ':port' appended later
            // stays apart from the address's own colons. Input already starting with '[' or ending
            // with ']' is left as is.
            ip = "[" + ip + "]";
        }

        // These keys get the fixed text 'not needed' through exact matches; sms1 reaches the same
        // text when its HTTP interface is off.
        if (servertype.equals("dydns1") || servertype.equals("ircbot1") || servertype.equals("pf1") || servertype.equals("multicastdns1") || servertype.equals("trigger1") || servertype.equals("wolc1") || servertype.equals("torrentdownloader1") || servertype.equals("upnpportmapper1") || servertype.equals("nzbdownloader1") || servertype.equals("servermonitor1")) {
            return_ = "not needed";
        } else if (servertype.equals("cvs1")) {
            // The username is filled in only when exactly one user exists. Otherwise the
            // placeholder '[username]' stays.
            String addon = "[username]";
            DataSaveServersUsers temp = null;
            try {
                // On an empty list get(0) throws IndexOutOfBoundsException, which the empty catch
                // swallows, leaving temp null.
                temp = ds_servers.general_data_users.get(0);
            } catch (Exception e) {
            }
            // A non-null temp means at least one user, so together with size at most 1 this means
            // exactly one; two or more keep the placeholder.
            if (temp != null && ds_servers.general_data_users.size() <= 1)
                addon = temp.general_username;
            // Example: user 'simple', forwarding on with port 2401 and repository '/cvsroot' give
            // ':pserver:simple@[ip]:2401/cvsroot'. The path is appended with no separator, so it
            // needs its own leading slash. With forwarding on, the forwarded port is used even if
            // it is 0.
            return_ = ":pserver:" + addon + "@" + ip + ":" + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1) + ds_servers._cvs_path_rep;
        } else if (servertype.equals("email1")) {
            // Lists both listening ports separated by a comma; with the table defaults this is
            // '[ip] - 1101,2525'.
            return_ = ip + " - " + ds_servers.general_port1 + "," + ds_servers.general_port2;
        } else if (servertype.equals("radius1")) {
            return_ = ip + " - " + ds_servers.general_port1 + "," + ds_servers.general_port2;
        } else if (servertype.equals("radiusproxy1")) {
            // Lists three listening ports separated by commas.
            return_ = ip + " - " + ds_servers.general_port1 + "," + ds_servers.general_port2 + "," + ds_servers.general_port3;
        } else if (servertype.equals("ftp1")) {
            // The scheme follows the SSL flag, and the port is always the listening port
            // general_port1.
            if (ds_servers.general_ssl_enablessl)
                return_ = "ftps://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                return_ = "ftp://" + ip + ":" + ds_servers.general_port1 + "/";
        } else if (servertype.equals("ftpnative1")) {
            // Uses the forwarded port whenever forwarding is on, with no zero check, unlike the
            // web-server branches below.
            return_ = "ftp://" + ip + ":" + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1) + "/";
        } else if (servertype.equals("ftpproxy1")) {
            if (ds_servers.general_ssl_enablessl)
                return_ = "ftps://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                return_ = "ftp://" + ip + ":" + ds_servers.general_port1 + "/";
        } else if (servertype.equals("git1")) {
            // Same single-user rule as cvs1 for the user part.
            String addon = "[username]";
            DataSaveServersUsers temp = null;
            try {
                temp = ds_servers.general_data_users.get(0);
            } catch (Exception e) {
            }
            if (temp != null && ds_servers.general_data_users.size() <= 1)
                addon = temp.general_username;

            // The repository part comes from _git_mapping of the only other-data entry; with zero
            // or several entries, '[repository]' stays.
            String addon2 = "[repository]";
            DataSaveServersOther temp2 = null;
            try {
                temp2 = ds_servers.general_data_other.get(0);
            } catch (Exception e) {
            }
            // The same swallowed IndexOutOfBoundsException and exactly-one rule as for the user
            // list.
            if (temp2 != null && ds_servers.general_data_other.size() <= 1)
                addon2 = temp2._git_mapping;

            return_ = "ssh://" + addon + "@" + ip + ":" + ds_servers.general_port1 + "/" + addon2 + ".git";
        } else if (servertype.equals("gopher1")) {
            return_ = "gopher://" + ip + ":" + ds_servers.general_port1 + "/";
        } else if (servertype.equals("icecast1")) {
            // Starts from the base URL ending in '/', with the scheme chosen by the SSL flag.
            String addon = "";
            if (ds_servers.general_ssl_enablessl)
                addon = "https://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                addon = "http://" + ip + ":" + ds_servers.general_port1 + "/";

            // Appends only the first mount point whenever at least one exists, unlike the
            // instructions text, which needs exactly one.
            if (ds_servers.general_data_other.size() > 0) {
                String temp = ds_servers.general_data_other.get(0)._icecast_mountpoint;
                temp = temp.startsWith("/") ? temp.substring(1, temp.length()) : temp;
                addon += temp;
            }
            return_ = addon;
        } else if (servertype.equals("caddy1") || servertype.equals("lighttpd1") || servertype.equals("nginx1") || servertype.equals("caddyphp1") || servertype.equals("lighttpdphp1") || servertype.equals("nginxphp1")) {
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;
            return_ = "http://" + ip + ":" + port;
        } else if (servertype.equals("caddyphpmysql1") || servertype.equals("lighttpdphpmysql1") || servertype.equals("nginxphpmysql1")) {
            // Same web-port rule as the branch above.
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;

            // The database port is the third slot, matching the table order web, FastCGI,
            // database, with the same nonzero forwarding rule.
            int mysqlport = ds_servers.general_port3;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port3_portforwarding != 0)
                mysqlport = ds_servers.general_port3_portforwarding;

            return_ = "http://" + ip + ":" + port + " - " + mysqlport;
        } else if (servertype.equals("nfs1")) {
            // Uses general_port1 only, although the type has three ports.
            return_ = "nfs://" + ip + ":" + ds_servers.general_port1 + "/";
        } else if (servertype.equals("rcapp1")) {
            // Shows the bare 'ip - port' form whenever app access is on or web access is off. The
            // URL form is used only when web access is the sole path.
            if (!ds_servers._rc_enableaccessweb || ds_servers._rc_enableaccessapp) {
                return_ = ip + " - " + ds_servers.general_port1;
            } else {
                if (ds_servers.general_ssl_enablessl)
                    return_ = "https://" + ip + ":" + ds_servers.general_port1 + "/";
                else
                    return_ = "http://" + ip + ":" + ds_servers.general_port1 + "/";
            }
        } else if (servertype.equals("rtmp1") || servertype.equals("rtmpproxy1")) {
            // Shared by rtmp1 and rtmpproxy1, with the listening port.
            return_ = "rtmp://" + ip + ":" + ds_servers.general_port1 + "/";

        } else if (servertype.equals("smb1")) {
            // '\\\\' in the source is two backslashes, so the result is that prefix followed by
            // the address, with no port.
            return_ = "\\\\" + ip;

        } else if (servertype.equals("smbnative1")) {
            return_ = "\\\\" + ip;

        } else if (servertype.equals("sms1")) {
            // With the HTTP interface off, the same 'not needed' text as the non-server types is
            // returned; otherwise the SSL flag picks the scheme.
            if (!ds_servers._sms_starthttp)
                return_ = "not needed";
            else {
                if (ds_servers.general_ssl_enablessl)
                    return_ = "https://" + ip + ":" + ds_servers.general_port1 + "/";
                else
                    return_ = "http://" + ip + ":" + ds_servers.general_port1 + "/";
            }
        } else if (servertype.equals("ssh1")) {
            // The listening port is used, not the forwarded 22.
            return_ = "ssh://" + ip + ":" + ds_servers.general_port1;
        } else if (servertype.equals("telnet1")) {
            return_ = "telnet://" + ip + ":" + ds_servers.general_port1;
        } else if (servertype.equals("telnetnative1")) {
            // Uses the forwarded port whenever forwarding is on, with no zero check.
            return_ = "telnet://" + ip + ":" + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1);
        } else if (servertype.equals("tt1")) {
            // _tt_announceurl is appended after the slash as given, so a leading '/' in it would
            // produce '//'.
            if (ds_servers.general_ssl_enablessl)
                return_ = "https://" + ip + ":" + ds_servers.general_port1 + "/" + ds_servers._tt_announceurl;
            else
                return_ = "http://" + ip + ":" + ds_servers.general_port1 + "/" + ds_servers._tt_announceurl;
        } else if (servertype.equals("tftp1")) {
            // No trailing slash here, unlike the native variant below.
            return_ = "tftp://" + ip + ":" + ds_servers.general_port1;
        } else if (servertype.equals("tftpnative1")) {
            return_ = "tftp://" + ip + ":" + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1) + "/";
        } else if (servertype.equals("vnc1")) {
            // Same nonzero forwarded-port rule as the web servers.
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;
            return_ = "vnc://" + ip + ":" + port;

        } else if (servertype.equals("web1") || servertype.equals("httpproxy1") || servertype.equals("httpsnoop1")) {
            // Shared by three HTTP-based types; the SSL flag changes only the scheme.
            if (ds_servers.general_ssl_enablessl)
                return_ = "https://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                return_ = "http://" + ip + ":" + ds_servers.general_port1 + "/";

        } else if (servertype.equals("webnative1")) {
            // Uses the forwarded port whenever forwarding is on, with no zero check, and always
            // uses http.
            return_ = "http://" + ip + ":" + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1) + "/";

        } else if (servertype.equals("webdav1")) {
            if (ds_servers.general_ssl_enablessl)
                return_ = "https://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                return_ = "http://" + ip + ":" + ds_servers.general_port1 + "/";

        } else if (servertype.equals("websocket1")) {
            if (ds_servers.general_ssl_enablessl)
                return_ = "wss://" + ip + ":" + ds_servers.general_port1 + "/";
            else
                return_ = "ws://" + ip + ":" + ds_servers.general_port1 + "/";

        } else if (servertype.equals("php1")) {
            // Same nonzero forwarded-port rule, giving a URL with a trailing slash.
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;
            return_ = "http://" + ip + ":" + port + "/";

        } else if (servertype.equals("phplighttpd1")) {
            // port1 follows the usual nonzero forwarded-port rule.
            int port1 = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port1 = ds_servers.general_port1_portforwarding;

            int port2 = ds_servers.general_port2;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port2_portforwarding != 0)
                port2 = ds_servers.general_port2_portforwarding;

            // PHP alone shows the 'ip - port' form; any other combination shows the web URL on
            // port1.
            if (ds_servers._php_enable && !ds_servers._lighttpd_enable) {
                return_ = ip + " - " + port2;
            } else if (!ds_servers._php_enable && ds_servers._lighttpd_enable) {
                return_ = "http://" + ip + ":" + port1 + "/";
            } else {
                return_ = "http://" + ip + ":" + port1 + "/";
            }

        } else if (servertype.equals("mysql1") || servertype.equals("vpn1") || servertype.equals("unison1")) {
            // The bare 'ip - port' form for these three keys, using the forwarded port when it is
            // on and nonzero.
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;
            return_ = ip + " - " + port;

        } else if (servertype.equals("rsync1")) {
            int port = ds_servers.general_port1;
            if (ds_servers.general_ports_portforwarding && ds_servers.general_port1_portforwarding != 0)
                port = ds_servers.general_port1_portforwarding;
            // Same port rule, with the rsync scheme and no trailing slash.
            return_ = "rsync://" + ip + ":" + port;

        } else if (servertype.equals("afp1") || servertype.equals("dchub1") || servertype.equals("dhcpipv41") || servertype.equals("dhcpproxy1") || servertype.equals("ed2k1") || servertype.equals("memcached1") || servertype.equals("minecraft1") || servertype.equals("flashpolicy1") || servertype.equals("mongodb1") || servertype.equals("mqtt1") || servertype.equals("napster1") || servertype.equals("pxe1") || servertype.equals("dlna1") || servertype.equals("dns1") || servertype.equals("icap1") || servertype.equals("irc1") || servertype.equals("iscsi1") || servertype.equals("lpd1") || servertype.equals("loadbalancer1") || servertype.equals("ntp1") || servertype.equals("proxy1") || servertype.equals("proxy1") || servertype.equals("sip1") || servertype.equals("smpp1") || servertype.equals("socks1") || servertype.equals("stomp1") || servertype.equals("styx1") || servertype.equals("syslog1") || servertype.equals("test1") || servertype.equals("time1") || servertype.equals("x111") || servertype.equals("xmpp1") || servertype.equals("usbip1")) {
            // A plain 'ip - port1' for a long list of keys; this gives the same output as the
            // final else branch.
            return_ = ip + " - " + ds_servers.general_port1;

        } else if (servertype.equals("dlnanative1") || servertype.equals("nodejs1")) {
            // These types show just the address. Concatenating with an empty string turns ip into
            // a new String of the same text.
            return_ = "" + ip;

        } else if (servertype.equals("dhcpnativeipv41") || servertype.equals("dhcprelaynative1") || servertype.equals("dnsnative1")) {
            // Uses the forwarded port whenever forwarding is on, with no zero check, for these
            // three native types.
            return_ = "" + ip + " - " + (ds_servers.general_ports_portforwarding ? ds_servers.general_port1_portforwarding : ds_servers.general_port1) + "";

        } else if (servertype.equals("dnsmasq1")) {
            if (ds_servers.general_ports_portforwarding) {
                return_ = ip + " - " + ds_servers.general_port1_portforwarding + "," + ds_servers.general_port2_portforwarding + "," + ds_servers.general_port3_portforwarding;
            } else {
                return_ = ip + " - " + ds_servers.general_port1 + "," + ds_servers.general_port2 + "," + ds_servers.general_port3;
            }
        } else {
            // Fallback for any other key, including keys absent from getServerDefinitions, so the
            // method never returns null.
            return_ = ip + " - " + ds_servers.general_port1;
        }

        return return_;
    }

    /**
     * Copies a type's defaults from getServerDefinitions onto local_server and returns that same
     * object. local_server_saved is the stored copy, or null for a new server, and all_servers
     * feeds the port conflict checks. Each lookup has its own try/catch, so an unknown
     * general_servertype makes each step do nothing instead of throwing. The annotation silences
     * lint's API-level warning inside the method.
     */
    @SuppressLint("NewApi")
    public static DataSaveServers applyPortSettings(Context c, DataSaveServers local_server_saved, ArrayList<DataSaveServersMini> all_servers, DataSaveServers local_server) {

        // for the ports
        int[] temp1 = null;
        try {
            // For an unknown key, get returns null and reading .ports throws NullPointerException.
            // The empty catch swallows it and temp1 stays null.
            temp1 = getServerDefinitions(c).get(local_server.general_servertype).ports;
        } catch (Exception e) {
        }
        // Nothing is changed when the lookup failed.
        if (temp1 != null) {
            // Only the first four entries are used, one per port field, and each becomes whatever
            // NetworkUtils.findFreePort returns for it. Example: caddyphp1 {8084, 9009} sets
            // general_port1 and general_port2 and leaves general_port3 and general_port4 as they
            // were.
            for (int a = 0; a < temp1.length; a++) {
                if (a == 0)
                    local_server.general_port1 = NetworkUtils.findFreePort(all_servers, temp1[a]);
                else if (a == 1)
                    local_server.general_port2 = NetworkUtils.findFreePort(all_servers, temp1[a]);
                else if (a == 2)
                    local_server.general_port3 = NetworkUtils.findFreePort(all_servers, temp1[a]);
                else if (a == 3)
                    local_server.general_port4 = NetworkUtils.findFreePort(all_servers, temp1[a]);
            }
        }

        // for the ports (forwarding)
        int[] temp2 = null;
        try {
            temp2 = getServerDefinitions(c).get(local_server.general_servertype).forwardedPorts;
        } catch (Exception e) {
        }
        if (temp2 != null) {
            // Forwarded values are copied as given, with no free-port search. A 0 is stored too,
            // and later code reads it as no forwarded port.
            for (int a = 0; a < temp2.length; a++) {
                if (a == 0)
                    local_server.general_port1_portforwarding = temp2[a];
                else if (a == 1)
                    local_server.general_port2_portforwarding = temp2[a];
                else if (a == 2)
                    local_server.general_port3_portforwarding = temp2[a];
                else if (a == 3)
                    local_server.general_port4_portforwarding = temp2[a];
            }
        }

        // for the ports type
        String[] temp3 = null;
        try {
            temp3 = getServerDefinitions(c).get(local_server.general_servertype).portTypes;
        } catch (Exception e) {
        }
        if (temp3 != null) {
            // A portTypes array shorter than ports leaves the later type fields unchanged. For
            // caddyphp1, only general_port1_type is set to 'both'.
            for (int a = 0; a < temp3.length; a++) {
                if (a == 0)
                    local_server.general_port1_type = temp3[a];
                else if (a == 1)
                    local_server.general_port2_type = temp3[a];
                else if (a == 2)
                    local_server.general_port3_type = temp3[a];
                else if (a == 3)
                    local_server.general_port4_type = temp3[a];
            }
        }

        // port forwarding on/off (auto)
        try {
            // Forwarding can only be switched on here, never off. If any condition fails,
            // general_ports_portforwarding keeps its incoming value.
            if (getServerDefinitions(c).get(local_server.general_servertype).portForwardingSupported) {
                // Root status comes from a live check for a new server and from the stored
                // _info_isrooted for a saved one, so editing a saved server does not check the
                // device again.
                if ((local_server_saved == null && RootUtils.isDeviceRooted(c)) || (local_server_saved != null && local_server_saved._info_isrooted)) {
                    // Each of the four forwarded ports must be 0 or reported free by
                    // NetworkUtils.isPortFreeForServers, which also receives this server's unique
                    // id. The flag is assigned only if all four pass.
                    if (local_server.general_port1_portforwarding == 0 || NetworkUtils.isPortFreeForServers(all_servers, local_server.general_uniqueid, local_server.general_port1_portforwarding))
                        if (local_server.general_port2_portforwarding == 0 || NetworkUtils.isPortFreeForServers(all_servers, local_server.general_uniqueid, local_server.general_port2_portforwarding))
                            if (local_server.general_port3_portforwarding == 0 || NetworkUtils.isPortFreeForServers(all_servers, local_server.general_uniqueid, local_server.general_port3_portforwarding))
                                if (local_server.general_port4_portforwarding == 0 || NetworkUtils.isPortFreeForServers(all_servers, local_server.general_uniqueid, local_server.general_port4_portforwarding))
                                    local_server.general_ports_portforwarding = NetworkUtils.isPortFreeForServers(all_servers, local_server.general_uniqueid, local_server.general_port1_portforwarding);
                }
            }
        } catch (Exception e) {
        }

        // get the servertype name
        try {
            // An unknown key leaves general_servertype_fullname unchanged.
            local_server.general_servertype_fullname = getServerDefinitions(c).get(local_server.general_servertype).fullName;
        } catch (Exception e) {
        }

        // get the multicastdns
        try {
            // Sets the enable flag only to true, never to false, so a server that already had it
            // on keeps it.
            if (getServerDefinitions(c).get(local_server.general_servertype).multicastDnsEnable)
                local_server.general_multicastdns_enable = true;

            // The type string is overwritten on every successful lookup, possibly with an empty
            // string.
            local_server.general_multicastdns_type = getServerDefinitions(c).get(local_server.general_servertype).multicastDnsType;
        } catch (Exception e) {
        }

        // Returns the changed input object itself, not a copy.
        return local_server;
    }


    /**
     * Looks up the drawable for a type key, building the full definitions map for this one lookup.
     */
    public static Drawable getServerIcon(Context context, String servertype) {
        // The fallback id is used when the key has no definition, for example an excluded torrent
        // type or a key missing from the table.
        int icon = AppInfo.getIconResource("current");

        // No try/catch is needed here because a missing key only yields null, which the next check
        // handles.
        ServerDefinition definition = getServerDefinitions(context).get(servertype);
        if (definition != null)
            icon = definition.icon;

        // Resources.getDrawable(int) throws Resources.NotFoundException for an id that does not
        // exist, so both the fallback and the table must give valid drawable ids.
        return context.getResources().getDrawable(icon);
    }

    /**
     * Returns two parallel lists: position 0 holds display labels and position 1 holds DNS-SD
     * service keys of the form '_name._tcp.local.' or '_name._udp.local.'. Entry i in one list
     * always belongs to entry i in the other.
     */
    public static ArrayList<ArrayList<String>> getPredefinedServices(Context context) {
        ArrayList<String> sr_name = new ArrayList<String>();
        ArrayList<String> sr_key = new ArrayList<String>();

        // The first pair is a placeholder whose key 'custom' is not a service type, so position 0
        // never names a real service.
        sr_name.add("--Select predefined--");
        sr_key.add("custom");

        // Each label repeats its key in parentheses. Labels and keys must be added in pairs,
        // because one unpaired add shifts every later entry out of alignment.
        sr_name.add("Apple AFP (_afpovertcp._tcp.local.)");
        sr_key.add("_afpovertcp._tcp.local.");
        sr_name.add("Apple AirPlay (_airplay._tcp.local.)");
        sr_key.add("_airplay._tcp.local.");
        sr_name.add("Apple AirPort (_airport._tcp.local.)");
        sr_key.add("_airport._tcp.local.");
        sr_name.add("Apple AirVideo (_airvideoserver._tcp.local.)");
        sr_key.add("_airvideoserver._tcp.local.");
        sr_name.add("Apple DVD/CD sharing (_odisk._tcp.local.)");
        sr_key.add("_odisk._tcp.local.");
        sr_name.add("Apple EPPC (_eppc._tcp.local.)");
        sr_key.add("_eppc._tcp.local.");
        sr_name.add("Apple iChat (_ichat._tcp.local.)");
        sr_key.add("_ichat._tcp.local.");
        sr_name.add("Apple iTunes share library (_daap._tcp.local.)");
        sr_key.add("_daap._tcp.local.");
        sr_name.add("Apple iTunes sync over wifi (_apple-mobdev._tcp.local.)");
        sr_key.add("_apple-mobdev._tcp.local.");
        sr_name.add("Apple Net Assistant (_net-assistant._udp.local.)");
        sr_key.add("_net-assistant._udp.local.");
        sr_name.add("Apple Touch Able (_touch-able._tcp.local.)");
        sr_key.add("_touch-able._tcp.local.");
        sr_name.add("Apple TV type 1 (_appletv._tcp.local.)");
        sr_key.add("_appletv._tcp.local.");
        sr_name.add("Apple TV type 2 (_appletv-pair._tcp.local.)");
        sr_key.add("_appletv-pair._tcp.local.");
        sr_name.add("Apple TV type 3 (_raop._tcp.local.)");
        sr_key.add("_raop._tcp.local.");
        sr_name.add("Apple TV V2 (_appletv-v2._tcp.local.)");
        sr_key.add("_appletv-v2._tcp.local.");
        sr_name.add("Axis camera (_axis-video._tcp.local.)");
        sr_key.add("_axis-video._tcp.local.");
        sr_name.add("Cisco type 1 (_csco-sb._tcp.local.)");
        sr_key.add("_csco-sb._tcp.local.");
        sr_name.add("Cisco type 2 (_csco-config._tcp.local.)");
        sr_key.add("_csco-config._tcp.local.");
        sr_name.add("Cros P2P (_cros_p2p._tcp.local.)");
        sr_key.add("_cros_p2p._tcp.local.");
        sr_name.add("CVS PServer (_cvspserver._tcp.local.)");
        sr_key.add("_cvspserver._tcp.local.");
        sr_name.add("Device info (_device-info._tcp.local.)");
        sr_key.add("_device-info._tcp.local.");
        sr_name.add("Durus database (_durus._tcp.local.)");
        sr_key.add("_durus._tcp.local.");
        sr_name.add("DNS (_dns._tcp.local.)");
        sr_key.add("_dns._tcp.local.");
        sr_name.add("FTP (_ftp._tcp.local.)");
        sr_key.add("_ftp._tcp.local.");
        sr_name.add("GIT (_git._tcp.local.)");
        sr_key.add("_git._tcp.local.");
        sr_name.add("HTTP (_http._tcp.local.)");
        sr_key.add("_http._tcp.local.");
        sr_name.add("HTTPS (_https._tcp.local.)");
        sr_key.add("_https._tcp.local.");
        sr_name.add("HTTP Alt (_http-alt._tcp.local.)");
        sr_key.add("_http-alt._tcp.local.");

        // Entries run roughly in alphabetical order by label; the blank lines only split the list
        // into visual groups.
        sr_name.add("Hudson (_hudson._tcp.local.)");
        sr_key.add("_hudson._tcp.local.");
        sr_name.add("Intents (_intents._tcp.local.)");
        sr_key.add("_intents._tcp.local.");
        sr_name.add("IP printer (_ipp._tcp.local.)");
        sr_key.add("_ipp._tcp.local.");
        sr_name.add("IRC (_irc._tcp.local.)");
        sr_key.add("_irc._tcp.local.");
        sr_name.add("iSCSI (_iscsi._tcp.local.)");
        sr_key.add("_iscsi._tcp.local.");
        sr_name.add("Linux libvirt (_libvirt._tcp.local.)");
        sr_key.add("_libvirt._tcp.local.");
        sr_name.add("LPD (_lpd._tcp.local.)");
        sr_key.add("_lpd._tcp.local.");
        // This key is the DNS-SD meta-query name under _dns-sd._udp, which enumerates the service
        // types present rather than naming one service.
        sr_name.add("mDNS Services (_services._dns-sd._udp.local.)");
        sr_key.add("_services._dns-sd._udp.local.");

        sr_name.add("Minecraft (_minecraft._tcp.local.)");
        sr_key.add("_minecraft._tcp.local.");
        sr_name.add("MongoDB (_mongodb._tcp.local.)");
        sr_key.add("_mongodb._tcp.local.");
        sr_name.add("MQTT (_mqtt._tcp.local.)");
        sr_key.add("_mqtt._tcp.local.");
        sr_name.add("Music (_music._tcp.local.)");
        sr_key.add("_music._tcp.local.");
        sr_name.add("MySQL (_mysql._tcp.local.)");
        sr_key.add("_mysql._tcp.local.");
        sr_name.add("NAS Seagate type 1 (_blackarmor4dconfig._tcp.local.)");
        sr_key.add("_blackarmor4dconfig._tcp.local.");
        sr_name.add("NAS Seagate type 2 (_blackarmor4dinfo._udp.local.)");
        sr_key.add("_blackarmor4dinfo._udp.local.");
        sr_name.add("Netbios NS (_netbios-ns._udp.local.)");
        sr_key.add("_netbios-ns._udp.local.");
        sr_name.add("Netbios SSN (_netbios-ssn._tcp.local.)");
        sr_key.add("_netbios-ssn._tcp.local.");
        sr_name.add("NFS (_nfs._tcp.local.)");
        sr_key.add("_nfs._tcp.local.");
        sr_name.add("NTP (_ntp._tcp.local.)");
        sr_key.add("_ntp._tcp.local.");

        sr_name.add("POP3 (_pop3._tcp.local.)");
        sr_key.add("_pop3._tcp.local.");
        sr_name.add("Printer type 1 (_printer._tcp.local.)");
        sr_key.add("_printer._tcp.local.");
        sr_name.add("Printer type 2 (_pdl-datastream._tcp.local.)");
        sr_key.add("_pdl-datastream._tcp.local.");
        sr_name.add("Printer type 3 (_riousbprint._tcp.local.)");
        sr_key.add("_riousbprint._tcp.local.");
        // '_rfb._tcp.local.' appears twice, here and under the VNC type 1 label further down, so a
        // key-to-label lookup cannot tell the two apart.
        sr_name.add("Remote desktop (_rfb._tcp.local.)");
        sr_key.add("_rfb._tcp.local.");
        sr_name.add("Remote Jukebox (_remote-jukebox._tcp.local.)");
        sr_key.add("_remote-jukebox._tcp.local.");
        sr_name.add("Reveal (_reveal._tcp.local.)");
        sr_key.add("_reveal._tcp.local.");
        sr_name.add("RSYNC (_rsync._tcp.local.)");
        sr_key.add("_rsync._tcp.local.");
        sr_name.add("RTSP (_rtsp._tcp.local.)");
        sr_key.add("_rtsp._tcp.local.");
        sr_name.add("See (_see._tcp.local.)");
        sr_key.add("_see._tcp.local.");
        sr_name.add("SIP (_sip._tcp.local.)");
        sr_key.add("_sip._tcp.local.");

        sr_name.add("SFTP type 1 (_sftp._tcp.local.)");
        sr_key.add("_sftp._tcp.local.");
        sr_name.add("SFTP type 2 (_sftp-ssh._tcp.local.)");
        sr_key.add("_sftp-ssh._tcp.local.");
        sr_name.add("Shoutcast (_shoutcast._tcp.local.)");
        sr_key.add("_shoutcast._tcp.local.");
        sr_name.add("SMB (_smb._tcp.local.)");
        sr_key.add("_smb._tcp.local.");
        sr_name.add("SMTP (_smtp._tcp.local.)");
        sr_key.add("_smtp._tcp.local.");
        sr_name.add("SSH (_ssh._tcp.local.)");
        sr_key.add("_ssh._tcp.local.");
        sr_name.add("Syslog (_syslog._tcp.local.)");
        sr_key.add("_syslog._tcp.local.");
        sr_name.add("SMS (_sms._tcp.local.)");
        sr_key.add("_sms._tcp.local.");
        sr_name.add("Telnet (_telnet._tcp.local.)");
        sr_key.add("_telnet._tcp.local.");
        sr_name.add("Test (_test._tcp.local.)");
        sr_key.add("_test._tcp.local.");
        // TFTP is listed under both transport labels, tcp and udp, as two separate keys.
        sr_name.add("TFTP TCP (_tftp._tcp.local.)");
        sr_key.add("_tftp._tcp.local.");
        sr_name.add("TFTP UDP (_tftp._udp.local.)");
        sr_key.add("_tftp._udp.local.");
        sr_name.add("Udisk (_udisks-ssh._tcp.local.)");
        sr_key.add("_udisks-ssh._tcp.local.");
        sr_name.add("Unity Remote (_unityiphoneremote._tcp.local.)");
        sr_key.add("_unityiphoneremote._tcp.local.");
        sr_name.add("VNC type 1 (_rfb._tcp.local.)");
        sr_key.add("_rfb._tcp.local.");
        sr_name.add("VNC type 2 (_vnc._tcp.local.)");
        sr_key.add("_vnc._tcp.local.");
        sr_name.add("WebDAV (_webdav._tcp.local.)");
        sr_key.add("_webdav._tcp.local.");
        sr_name.add("WebDAV over SSL/TLS (_webdavs._tcp.local.)");
        sr_key.add("_webdavs._tcp.local.");

        sr_name.add("Windows home sharing (_home-sharing._tcp.local.)");
        sr_key.add("_home-sharing._tcp.local.");
        sr_name.add("Workstation (_workstation._tcp.local.)");
        sr_key.add("_workstation._tcp.local.");
        sr_name.add("X11 (_x11._tcp.local.)");
        sr_key.add("_x11._tcp.local.");
        sr_name.add("XMPP (_xmpp._tcp.local.)");
        sr_key.add("_xmpp._tcp.local.");
        sr_name.add("XMPP Client (_xmpp-client._tcp.local.)");
        sr_key.add("_xmpp-client._tcp.local.");
        sr_name.add("XMPP Presence (_presence._tcp.local.)");
        sr_key.add("_presence._tcp.local.");
        sr_name.add("XMPP Server (_xmpp-server._tcp.local.)");
        sr_key.add("_xmpp-server._tcp.local.");
        sr_name.add("Zookeeper (_zookeeper._tcp.local.)");
        sr_key.add("_zookeeper._tcp.local.");


        // Capacity 2 matches the two lists added. The outer list is read by position, so the order
        // labels-then-keys must be kept.
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>(2);
        result.add(sr_name);
        result.add(sr_key);

        // Each call builds new lists, so a caller may change the returned lists without affecting
        // later calls.
        return result;
    }
}
