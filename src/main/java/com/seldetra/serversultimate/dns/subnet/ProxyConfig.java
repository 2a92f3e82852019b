/*
 * The FTP proxy's settings, read from the properties FtpProxyThread assembles: masquerade host,
 * transparent gateway (auto_host/auto_port/only_auto), active/passive host lists towards the
 * servers, bind port lists, URL syntax, debug output, the allow/deny lists and the reply texts.
 * Host lists are comma-separated addresses or subnets (IpSubnet); port lists are comma-separated
 * ports or "first-last" ranges.
 */
package com.seldetra.serversultimate.dns.subnet;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyConfig {

    public String masqueradeHost;
    public String autoHost;
    public int autoPort = 21;
    public boolean onlyAuto;
    public List<IpSubnet> useActive, usePassive, denyTo, denyFrom, allowTo, allowFrom;
    public List<Integer> serverBindPorts, clientBindPorts;
    public boolean enableUrlSyntax, debug;
    public String msgConnect, msgOriginAccessDenied, msgDestinationAccessDenied, msgIncorrectSyntax, msgInternalError, msgMasqueradeHostnameDnsError;

    public ProxyConfig(Properties p) {
        masqueradeHost = blankToNull(p.getProperty("masquerade_host"));
        autoHost = blankToNull(p.getProperty("auto_host"));
        try {
            autoPort = Integer.parseInt(p.getProperty("auto_port", "21").trim());
        } catch (Exception e) {
        }
        if (autoPort <= 0)
            autoPort = 21;
        onlyAuto = autoHost != null && "1".equals(p.getProperty("only_auto"));
        // an empty active or passive list still counts as set (see the editor's help)
        useActive = subnets(p.getProperty("use_active"));
        usePassive = subnets(p.getProperty("use_passive"));
        serverBindPorts = ports(p.getProperty("server_bind_ports"));
        clientBindPorts = ports(p.getProperty("client_bind_ports"));
        enableUrlSyntax = "1".equals(p.getProperty("enable_url_syntax"));
        debug = "1".equals(p.getProperty("output_debug_info"));
        denyTo = subnets(blankToNull(p.getProperty("deny_to")));
        denyFrom = subnets(blankToNull(p.getProperty("deny_from")));
        allowTo = subnets(blankToNull(p.getProperty("allow_to")));
        allowFrom = subnets(blankToNull(p.getProperty("allow_from")));
        msgConnect = message(p, "msg_connect", "220 FTP proxy ready, log in with USER user@host[:port]");
        msgOriginAccessDenied = message(p, "msg_origin_access_denied", "531 Access denied, you may not use this proxy");
        msgDestinationAccessDenied = message(p, "msg_destination_access_denied", "531 Access denied, you may not connect to this host");
        msgIncorrectSyntax = message(p, "msg_incorrect_syntax", "531 Incorrect syntax, use USER user@host[:port]");
        msgInternalError = message(p, "msg_internal_error", "421 Internal error, closing connection");
        msgMasqueradeHostnameDnsError = message(p, "msg_masqerade_hostname_dns_error", "421 Masquerade host name could not be resolved");
    }

    public boolean isAllowedFrom(InetAddress address) {
        return isAllowed(allowFrom, denyFrom, address);
    }

    public boolean isAllowedTo(InetAddress address) {
        return isAllowed(allowTo, denyTo, address);
    }

    /**
     * Whether the proxy uses passive mode towards this server: active when neither list is set,
     * else passive except for the hosts the lists leave active.
     */
    public boolean usePassiveTo(InetAddress server) {
        if (useActive == null && usePassive == null)
            return false;
        if (useActive == null)
            return contains(usePassive, server);
        if (usePassive == null)
            return !contains(useActive, server);
        return !contains(useActive, server) || contains(usePassive, server);
    }

    static boolean isAllowed(List<IpSubnet> allow, List<IpSubnet> deny, InetAddress address) {
        if (allow != null && !contains(allow, address))
            return false;
        return deny == null || !contains(deny, address);
    }

    static boolean contains(List<IpSubnet> list, InetAddress address) {
        for (IpSubnet subnet : list)
            if (subnet.contains(address))
                return true;
        return false;
    }

    static String blankToNull(String s) {
        return s == null || s.trim().equals("") ? null : s.trim();
    }

    static List<IpSubnet> subnets(String s) {
        if (s == null)
            return null;
        List<IpSubnet> list = new ArrayList<IpSubnet>();
        for (String item : s.split(","))
            if (!item.trim().equals(""))
                list.add(new IpSubnet(item.trim()));
        return list;
    }

    static List<Integer> ports(String s) {
        if (blankToNull(s) == null)
            return null;
        List<Integer> list = new ArrayList<Integer>();
        for (String item : s.split(",")) {
            String[] range = item.trim().split("-");
            int first = Integer.parseInt(range[0].trim());
            int last = range.length > 1 ? Integer.parseInt(range[1].trim()) : first;
            for (int port = first; port <= last; port++)
                list.add(port);
        }
        return list;
    }

    static String message(Properties p, String key, String standard) {
        String text = blankToNull(p.getProperty(key));
        if (text == null)
            return standard;
        // a custom text without a reply code gets the standard one
        return text.matches("^\\d{3}[ -].*") ? text : standard.substring(0, 4) + text;
    }
}
