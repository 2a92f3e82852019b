/*
 * Does the SOCKS handshake on a new connection: for SOCKS 5 the method negotiation (this base
 * offers "no authentication"; UserPassAuthenticator user/password) and the request, for SOCKS 4
 * and 4a the request with its user id. authenticate returns the request, or null to refuse; the
 * request read on the current thread stays available through lastRequest so the server can reply
 * in the client's version.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocksAuthenticator extends SocksAuthResult {

    static final ThreadLocal<SocksRequest> LAST = new ThreadLocal<SocksRequest>();

    public SocksAuthenticator() {
    }

    public SocksAuthenticator(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.username = user;
        SocksRequest last = LAST.get();
        if (last != null) {
            version = last.version;
            command = last.command;
        }
    }

    public static SocksRequest lastRequest() {
        return LAST.get();
    }

    public SocksAuthResult authenticate(Socket socket) throws IOException {
        LAST.remove();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        SocksRequest req = new SocksRequest();
        req.version = in.readUnsignedByte();
        if (req.version == 5) {
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            if (!negotiate(methods, in, out, socket, req) || in.readUnsignedByte() != 5)
                return null;
            req.command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] addr = new byte[type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : 0];
            in.readFully(addr);
            req.host = type == 3 ? new String(addr, "ISO-8859-1") : InetAddress.getByAddress(addr).getHostAddress();
            req.port = in.readUnsignedShort();
        } else if (req.version == 4) {
            req.command = in.readUnsignedByte();
            req.port = in.readUnsignedShort();
            byte[] addr = new byte[4];
            in.readFully(addr);
            req.username = readString(in);
            // SOCKS 4a: 0.0.0.x means the host name follows
            req.host = addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] != 0 ? readString(in) : InetAddress.getByAddress(addr).getHostAddress();
            LAST.set(req);
            if (!acceptsSocks4())
                return null;
        } else {
            return null;
        }
        LAST.set(req);
        return req;
    }

    /**
     * Picks the SOCKS 5 method; this one requires "no authentication" (0).
     */
    protected boolean negotiate(byte[] methods, DataInputStream in, OutputStream out, Socket socket, SocksRequest req) throws IOException {
        boolean offered = contains(methods, 0);
        out.write(new byte[]{5, (byte) (offered ? 0 : 0xFF)});
        out.flush();
        return offered;
    }

    protected boolean acceptsSocks4() {
        return true;
    }

    static boolean contains(byte[] methods, int method) {
        for (byte m : methods)
            if (m == method)
                return true;
        return false;
    }

    static String readString(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.readUnsignedByte()) != 0)
            bytes.write(b);
        return bytes.toString("ISO-8859-1");
    }
}
