/*
 * Stand-in for a UPnP Internet Gateway Device (a home router), for the UPnP port mapper and the
 * UPnP tool. It answers SSDP searches for an IGD / WANIPConnection on this machine's multicast
 * interfaces (UDP 1900, group 239.255.255.250) with the URL of its description, serves that
 * description over HTTP, and carries out the WANIPConnection SOAP actions weupnp 0.1.4 calls:
 * GetExternalIPAddress, GetStatusInfo, AddPortMapping, GetGenericPortMappingEntry,
 * GetSpecificPortMappingEntry, GetPortMappingNumberOfEntries and DeletePortMapping, keeping the
 * mapping table in memory (UPnP error codes 713, 714 and 718 as a router gives them). The external
 * address it reports is the address the request reached it on.
 */
package com.seldetra.serversultimate.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpGateway {
    static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final String CIF = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /** The port mappings, each as its SOAP argument names (NewExternalPort, NewProtocol, ...). */
    public final ArrayList<Map<String, String>> mappings = new ArrayList<Map<String, String>>();
    private final HttpServer http;
    private final MulticastSocket ssdp;

    public UpnpGateway() throws Exception {
        http = HttpServer.create(new InetSocketAddress(0), 0);
        // This stub serves only the description. The SCPD and event URLs it lists get HttpServer's
        // 404, whereas a real gateway serves them.
        http.createContext("/rootDesc.xml", this::description);
        // Every path under /ctl reaches control, including the WANCommonInterfaceConfig control
        // URL. That service's own actions therefore get error 401 here, while a real gateway
        // carries them out.
        http.createContext("/ctl", this::control);
        http.start();
        ssdp = new MulticastSocket(1900);
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback() && ni.supportsMulticast()) {
                try {
                    ssdp.joinGroup(group, ni);
                } catch (Exception ignored) {
                }
            }
        }
        Thread listener = new Thread(this::answerSearches, "UpnpGateway-ssdp");
        listener.setDaemon(true);
        listener.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1536], 1536);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
                if (!search.startsWith("M-SEARCH") || !st.find() || !(st.group(1).equals(IGD) || st.group(1).equals(WANIP) || st.group(1).equals("ssdp:all")))
                    continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + st.group(1)
                        + "\r\nUSN: uuid:gateway-standin::" + st.group(1) + "\r\nSERVER: Linux UPnP/1.0 gateway-standin\r\nLOCATION: http://"
                        + packet.getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/rootDesc.xml\r\n\r\n";
                byte[] data = reply.getBytes("UTF-8");
                ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    private void description(HttpExchange exchange) {
        respond(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + IGD + "</deviceType>"
                + "<friendlyName>Gateway stand-in</friendlyName><manufacturer>stubs</manufacturer><modelDescription>UPnP IGD stand-in</modelDescription>"
                + "<modelName>StandinGateway</modelName><modelNumber>1</modelNumber><UDN>uuid:gateway-standin</UDN><serviceList>"
                + "<service><serviceType>" + CIF + "</serviceType><serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId>"
                + "<controlURL>/ctl/cif</controlURL><eventSubURL>/evt/cif</eventSubURL><SCPDURL>/cif.xml</SCPDURL></service>"
                + "<service><serviceType>" + WANIP + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
                + "<controlURL>/ctl/ipconn</controlURL><eventSubURL>/evt/ipconn</eventSubURL><SCPDURL>/ipconn.xml</SCPDURL></service>"
                + "</serviceList></device></root>");
    }

    private void control(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            String soap = body.toString("UTF-8");
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
            action = action.substring(action.indexOf('#') + 1);
            Map<String, String> args = new LinkedHashMap<String, String>();
            Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>|<(New\\w+)\\s*/>").matcher(soap);
            while (m.find()) args.put(m.group(1) != null ? m.group(1) : m.group(3), m.group(1) != null ? m.group(2) : "");

            Map<String, String> out = new LinkedHashMap<String, String>();
            synchronized (mappings) {
                Map<String, String> entry = find(args.get("NewExternalPort"), args.get("NewProtocol"));
                if (action.equals("GetExternalIPAddress")) {
                    // A real gateway reports its WAN address. This stub returns the local address
                    // the HTTP request arrived on, which is usually a LAN or loopback address.
                    out.put("NewExternalIPAddress", exchange.getLocalAddress().getAddress().getHostAddress());
                } else if (action.equals("GetStatusInfo")) {
                    out.put("NewConnectionStatus", "Connected");
                    out.put("NewLastConnectionError", "ERROR_NONE");
                    out.put("NewUptime", "0");
                } else if (action.equals("AddPortMapping")) {
                    if (entry != null && !entry.get("NewInternalClient").equals(args.get("NewInternalClient"))) {
                        fault(exchange, 718, "ConflictInMappingEntry");
                        return;
                    }
                    mappings.remove(entry);
                    // NewLeaseDuration is stored but never counted down. Mappings therefore stay
                    // until deleted or the gateway stops, unlike leased mappings on a real
                    // gateway, which expire.
                    mappings.add(args);
                } else if (action.equals("GetGenericPortMappingEntry")) {
                    int index = Integer.parseInt(args.get("NewPortMappingIndex"));
                    if (index < 0 || index >= mappings.size()) {
                        fault(exchange, 713, "SpecifiedArrayIndexInvalid");
                        return;
                    }
                    out.putAll(mappings.get(index));
                } else if (action.equals("GetSpecificPortMappingEntry") || action.equals("DeletePortMapping")) {
                    if (entry == null) {
                        fault(exchange, 714, "NoSuchEntryInArray");
                        return;
                    }
                    if (action.equals("DeletePortMapping")) mappings.remove(entry);
                    else out.putAll(entry);
                } else if (action.equals("GetPortMappingNumberOfEntries")) {
                    out.put("NewPortMappingNumberOfEntries", "" + mappings.size());
                } else {
                    fault(exchange, 401, "Invalid Action");
                    return;
                }
            }
            StringBuilder xml = new StringBuilder();
            for (Map.Entry<String, String> e : out.entrySet())
                xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
            respond(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + WANIP + "\">" + xml + "</u:" + action + "Response>"));
        } catch (Exception e) {
            fault(exchange, 501, "Action Failed");
        }
    }

    private Map<String, String> find(String externalPort, String protocol) {
        for (Map<String, String> mapping : mappings)
            if (mapping.get("NewExternalPort").equals(externalPort) && mapping.get("NewProtocol").equalsIgnoreCase(protocol))
                return mapping;
        return null;
    }

    private void fault(HttpExchange exchange, int code, String description) {
        respond(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void respond(HttpExchange exchange, int status, String xml) {
        try {
            byte[] data = xml.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.sendResponseHeaders(status, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } catch (Exception ignored) {
        }
    }
}
