/*
 * Stand-in for the vendor's web service that LocationClient calls (its real address is a
 * placeholder). A small HTTP server on loopback that serves the index document LocationClient reads
 * first (data.locations: key -> URL) and the keys the app asks for, doing the work itself:
 * help.all (categories, articles, adding an article, votes; kept in memory), internet.info (the
 * caller's address as this service sees it), internet.lookuphost (host->IP, IP->host, DNS through
 * the resolver of this machine; MAC->vendor through the IEEE registry of Debian's ieee-data package),
 * internet.connectability (connects back to the caller on the port
 * asked about) and internet.ddnsservices (URL templates of dynamic-DNS providers).
 * start() runs it once and sets the system property location.api.base that LocationClient reads.
 */
package com.seldetra.serversultimate.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorWebService {
    static HttpServer server;
    static String base;
    static final String[][] CATEGORIES = {{"1", "General"}, {"2", "Servers"}, {"3", "Tools"}};
    static final String[][] DDNS = {
            {"DynDNS", "https://members.dyndns.org/nic/update?hostname=%hostname%&myip=%ip%"},
            {"No-IP", "https://dynupdate.no-ip.com/nic/update?hostname=%hostname%&myip=%ip%"},
            {"HE.net", "http://dyn.dns.he.net/nic/update?hostname=%hostname%&myip=%ip%"}};
    /** Articles added through help.all, each a map of the data_* fields plus uniqueid and votes. */
    static final ArrayList<Map<String, String>> articles = new ArrayList<>();

    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", VendorWebService::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("location.api.base", base);
        }
        return base;
    }

    static void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String key = ex.getRequestURI().getPath().substring(1);
            Object data = null;
            String error = null;
            if (key.equals("v1/apps/locations_v1.html")) {
                JSONObject loc = new JSONObject();
                for (String k : new String[]{"help.all", "internet.info", "internet.lookuphost", "internet.connectability", "internet.ddnsservices"})
                    loc.put(k, base + k);
                data = new JSONObject().put("locations", loc);
            } else if (key.equals("internet.info")) {
                data = new JSONArray().put(new JSONObject().put("key", "public_ip").put("value", ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (key.equals("internet.lookuphost")) {
                String in = p.getOrDefault("lookup_data", ""), type = p.getOrDefault("lookup_type", "");
                StringBuilder r = new StringBuilder();
                try {
                    if (type.equals("hosttoip") || type.equals("dnslookup")) {
                        for (InetAddress a : InetAddress.getAllByName(in))
                            r.append(type.equals("dnslookup") ? a.getCanonicalHostName() + "\t" + (a.getAddress().length == 4 ? "A" : "AAAA") + "\t" : "").append(a.getHostAddress()).append('\n');
                    } else if (type.equals("iptohost")) {
                        r.append(InetAddress.getByName(in).getCanonicalHostName());
                    } else if (type.equals("mactovendor")) {
                        r.append(vendor(in));
                    } else {
                        error = "Lookup type not supported: " + type;
                    }
                    data = new JSONObject().put("readable", r.toString().trim());
                } catch (Exception e) {
                    error = "Could not look up '" + in + "': " + e.getMessage();
                }
            } else if (key.equals("internet.connectability")) {
                int port = Integer.parseInt(p.get("load_port"));
                boolean open;
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ex.getRemoteAddress().getAddress(), port), 3000);
                    open = true;
                } catch (Exception e) {
                    open = false;
                }
                data = new JSONObject().put("socketopen", open).put("readable", open ? "Port " + port + " is open" : "");
            } else if (key.equals("internet.ddnsservices")) {
                JSONArray a = new JSONArray();
                for (String[] d : DDNS) a.put(new JSONObject().put("key", d[0]).put("value", d[1]));
                data = a;
            } else if (key.equals("help.all")) {
                String what = p.getOrDefault("load_what", ""), id = p.getOrDefault("load_what_data", "");
                if (what.equals("getitem")) {
                    Map<String, String> a = article(id);
                    reply(ex, a == null ? "<html><body>Not found</body></html>" : "<html><body><h2>" + esc(a.get("data_title")) + "</h2><h4>" + esc(a.get("data_subtitle")) + "</h4><p>" + a.get("data_text") + "</p></body></html>", "text/html");
                    return;
                }
                try {
                    data = help(what, id, p);
                } catch (IllegalArgumentException e) {
                    error = e.getMessage();
                }
            } else {
                error = "Unknown location: " + key;
            }
            JSONObject out = new JSONObject().put("status", new JSONObject().put("code", error == null ? 0 : 1).put("message", error == null ? "" : error));
            if (data instanceof String) out.getJSONObject("status").put("message", data);
            else if (data != null) out.put("data", data);
            reply(ex, out.toString(), "application/json");
        } catch (Exception e) {
            try {
                reply(ex, "{\"status\":{\"code\":1,\"message\":\"" + e.getClass().getSimpleName() + "\"}}", "application/json");
            } catch (Exception ignored) {
            }
        }
    }

    /** help.all: categories and their rows, adding an article, likes and dislikes. A String result is a message. */
    static synchronized Object help(String what, String id, Map<String, String> p) throws Exception {
        JSONArray a = new JSONArray();
        if (what.equals("getallcategories")) {
            for (String[] c : CATEGORIES) a.put(new JSONObject().put("name", c[1]).put("uniqueid", c[0]));
        } else if (what.equals("getcategory") && id.isEmpty()) {
            for (String[] c : CATEGORIES) a.put(row("category", c[0], c[1], ""));
            a.put(row("email", "", "Contact", "Ask a question by email"));
        } else if (what.equals("getcategory")) {
            a.put(row("back", "", "Back", ""));
            for (Map<String, String> m : articles)
                if (id.equals(m.get("data_category"))) a.put(row("item", m.get("uniqueid"), m.get("data_title"), m.get("data_subtitle")));
        } else if (what.equals("adddata")) {
            if (p.getOrDefault("data_title", "").isEmpty() || p.getOrDefault("data_text", "").isEmpty()) throw new IllegalArgumentException("Title and text are required");
            Map<String, String> m = new HashMap<>(p);
            m.put("uniqueid", "" + (articles.size() + 1));
            articles.add(m);
            return "Your help article has been added.";
        } else if (what.equals("addlikedislike")) {
            Map<String, String> m = article(id);
            if (m == null) throw new IllegalArgumentException("Help item not found");
            for (String k : new String[]{"likes", "dislikes"})
                m.put(k, "" + (Integer.parseInt(m.getOrDefault(k, "0")) + Integer.parseInt(p.getOrDefault("data_" + k + "_add", "0"))));
            return "Thank you for your vote.";
        } else {
            throw new IllegalArgumentException("Unknown request: " + what);
        }
        return a;
    }

    /** The IEEE registry entry (ieee-data: MA-S, MA-M, then MA-L assignments) whose prefix the MAC address has. */
    static String vendor(String mac) throws Exception {
        String hex = mac.replaceAll("[-:. ]", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{6,12}")) throw new IllegalArgumentException("not a MAC address");
        for (String file : new String[]{"oui36.csv", "mam.csv", "oui.csv"})
            for (String line : Files.readAllLines(Paths.get("/usr/share/ieee-data", file))) {
                String[] f = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                if (f.length > 3 && hex.startsWith(f[1]))
                    return (f[2] + "\n" + f[3]).replace("\"", "").trim();
            }
        throw new IllegalArgumentException("no vendor is registered for it");
    }

    static Map<String, String> article(String id) {
        for (Map<String, String> m : articles) if (m.get("uniqueid").equals(id)) return m;
        return null;
    }

    static JSONObject row(String type, String id, String line1, String line2) throws Exception {
        return new JSONObject().put("type", type).put("uniqueid", id).put("line1", line1).put("line2", line2);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Query parameters, then the fields of a multipart/form-data body (what LocationClient posts). */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String kv : q.split("&")) {
                String[] s = kv.split("=", 2);
                p.put(URLDecoder.decode(s[0], "UTF-8"), s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
            }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            String body = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            Pattern name = Pattern.compile("name=\"([^\"]*)\"");
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(split < 0 ? "" : part.substring(0, split));
                if (!m.find()) continue;
                String v = part.substring(split + 4);
                if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
                p.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static void reply(HttpExchange ex, String body, String type) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
