/*
 * The next SOCKS 5 proxies connections go through ("host[:port[:user[:pass]]]", port 1080 by
 * default). connect opens a connection to a destination through this proxy and the ones after it.
 */
package com.seldetra.serversultimate.servers.engines.socks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ProxyChain {

    /**
     * Address of this hop. parse leaves the defaults below when the text has fewer fields, and an
     * empty user makes handshake offer only the no-authentication method.
     */
    String host;
    int port = 1080;
    String user = "", pass = "";
    /**
     * The hop after this one, or null for the last. connect follows these links from the instance
     * it is called on.
     */
    ProxyChain next;

    /**
     * Returns null for blank text or for a port that is not a number, because the parse exception
     * is caught. Example: "proxyhost:1081:bob" gives port 1081, user bob and an empty password.
     */
    public static ProxyChain parse(String data) {
        try {
            String[] parts = data.trim().split(":");
            if (parts[0].equals(""))
                return null;
            ProxyChain pc = new ProxyChain();
            pc.host = parts[0];
            if (parts.length > 1)
                pc.port = Integer.parseInt(parts[1]);
            if (parts.length > 2)
                pc.user = parts[2];
            if (parts.length > 3)
                pc.pass = parts[3];
            return pc;
        } catch (Exception e) {
            return null;
        }
    }

    public void setNext(ProxyChain next) {
        this.next = next;
    }

    public Socket connect(String destHost, int destPort, int timeout) throws IOException {
        List<ProxyChain> hops = new ArrayList<ProxyChain>();
        // Collects the hops in order. The contains check stops at a link that points back to a hop
        // already taken, so a looped chain is walked only once.
        for (ProxyChain pc = this; pc != null && !hops.contains(pc); pc = pc.next)
            hops.add(pc);
        // Only the first hop is dialled directly. Every later hop, and the destination, is reached
        // through this same socket.
        Socket s = new Socket(host, port);
        s.setSoTimeout(timeout);
        try {
            for (int i = 0; i < hops.size(); i++) {
                boolean last = i == hops.size() - 1;
                // Each hop is asked to connect to the next hop's host and port, and the last hop
                // to the destination. Example: for chain A then B and destination d:80, A is asked
                // for B, then B is asked, over A's tunnel, for d:80.
                hops.get(i).handshake(s, last ? destHost : hops.get(i + 1).host, last ? destPort : hops.get(i + 1).port);
            }
        } catch (IOException e) {
            // A failed hop closes the whole tunnel before the error is passed up.
            s.close();
            throw e;
        }
        return s;
    }

    /**
     * Asks this proxy, over s, for a SOCKS 5 connection to host:port.
     */
    void handshake(Socket s, String destHost, int destPort) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // The greeting is version 5 with one method (0, none) or, when a user is set, two methods
        // (0 and 2, user/password).
        out.write(user.equals("") ? new byte[]{5, 1, 0} : new byte[]{5, 2, 0, 2});
        out.flush();
        if (in.readUnsignedByte() != 5)
            throw new IOException("Proxy " + host + " is no SOCKS 5 proxy");
        int method = in.readUnsignedByte();
        if (method == 2) {
            byte[] u = user.getBytes("UTF-8"), p = pass.getBytes("UTF-8");
            out.write(1);
            out.write(u.length);
            out.write(u);
            out.write(p.length);
            out.write(p);
            out.flush();
            // Skips the version byte of the RFC 1929 reply; the status byte that follows is 0 on
            // success.
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0)
                throw new IOException("Proxy " + host + " refused the user");
        } else if (method != 0) {
            throw new IOException("Proxy " + host + " accepts no offered method");
        }
        byte[] h = destHost.getBytes("ISO-8859-1");
        // CONNECT request with the address sent as a domain name (type 3), so each hop resolves
        // the name itself.
        out.write(new byte[]{5, 1, 0, 3, (byte) h.length});
        out.write(h);
        // Port in network order: 8080 is sent as 0x1F then 0x90.
        out.write(new byte[]{(byte) (destPort >> 8), (byte) destPort});
        out.flush();
        in.readUnsignedByte();
        int rep = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        // Discards the bound address in the reply: 4 bytes for IPv4, 16 for IPv6, or a length byte
        // then that many bytes for a name, plus 2 port bytes. This leaves the socket at the start
        // of the relayed data.
        in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
        if (rep != 0)
            throw new IOException("Proxy " + host + " could not connect to " + destHost + " (" + rep + ")");
    }
}
