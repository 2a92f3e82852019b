/*
 * The SOCKS engine of SocksServerThread. The instance made with an authenticator alone holds the
 * listening socket; the thread makes one instance per accepted connection and runs it: the
 * authenticator does the handshake, then CONNECT opens the destination (directly or through the
 * proxy chain) and relays both ways, and UDP ASSOCIATE (SOCKS 5) relays datagrams for the client.
 * The static settings apply to the connections accepted after they are set.
 */
package com.seldetra.serversultimate.servers.engines.socks;

import com.seldetra.serversultimate.servers.engines.socks.auth.SocksAuthResult;
import com.seldetra.serversultimate.servers.engines.socks.auth.SocksAuthenticator;
import com.seldetra.serversultimate.servers.engines.socks.auth.SocksRequest;
import com.seldetra.serversultimate.threads.SocksServerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class SocksServer implements Runnable {

    /**
     * Local address that direct outgoing connections bind to; null lets the system choose.
     */
    static InetAddress localAddress;
    /**
     * Times are in milliseconds as passed to setSoTimeout, where 0 means no limit. datagramSize is
     * the UDP receive buffer, so longer datagrams are cut to this size.
     */
    static int idleTimeout, acceptTimeout, udpTimeout, datagramSize = 65535;
    static ProxyChain proxyChain;
    static int sessions;

    /**
     * Set only on the listening instance; per-connection instances leave it null.
     */
    public ServerSocket serverSocket;
    public SocksAuthenticator authenticator;
    SocksServerThread thread;
    Socket socket;
    String header;

    public SocksServer(SocksServerThread thread, SocksAuthenticator authenticator) {
        this.thread = thread;
        this.authenticator = authenticator;
    }

    public SocksServer(SocksServerThread thread, SocksAuthenticator authenticator, Socket socket, String header) {
        this(thread, authenticator);
        this.socket = socket;
        this.header = header;
    }

    public static void setLocalAddress(InetAddress address) {
        localAddress = address;
    }

    public static void setIdleTimeout(int ms) {
        idleTimeout = ms;
    }

    public static void setAcceptTimeout(int ms) {
        acceptTimeout = ms;
    }

    public static void setUdpTimeout(int ms) {
        udpTimeout = ms;
    }

    public static void setDatagramSize(int size) {
        datagramSize = size;
    }

    public static void setProxyChain(ProxyChain chain) {
        proxyChain = chain;
    }

    /**
     * A name for the next session, used in its log lines.
     */
    public synchronized String readHeader() {
        // Counts up from 1 across all instances, so the first session is named "session 1".
        return "session " + (++sessions);
    }

    public void close() {
        // the settings last until the listener closes; the next start sets them again
        if (serverSocket != null)
            proxyChain = null;
        for (java.io.Closeable c : new java.io.Closeable[]{serverSocket, socket}) {
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        SocksRequest req = null;
        try {
            // The idle timeout also bounds the handshake reads, so a client that stays silent ends
            // with a timeout error.
            socket.setSoTimeout(idleTimeout);
            SocksAuthResult result = authenticator.authenticate(socket);
            // Taken from the thread-local that authenticate set on this thread. It is null when
            // the version byte was neither 4 nor 5 or SOCKS 5 negotiation failed, and then no
            // reply is sent. A refused SOCKS 4 request still gets 0x5B.
            req = SocksAuthenticator.lastRequest();
            if (result == null) {
                thread.logger.logError("SOCKS request refused (" + header + ")", socket);
                // The refusal code follows the client's version: 0x5B (rejected) for SOCKS 4, 2
                // (not allowed by ruleset) for SOCKS 5.
                if (req != null)
                    reply(req, req.version == 4 ? 0x5B : 2, null);
            } else if (req.command == 1) {
                connect(req, result.username);
            } else if (req.command == 3 && req.version == 5) {
                associateUdp(req);
            } else {
                // Any other command, including UDP ASSOCIATE from a SOCKS 4 client, gets "command
                // not supported" (7) or 0x5B.
                reply(req, req.version == 4 ? 0x5B : 7, null);
            }
        } catch (Exception e) {
            thread.logger.logError("SOCKS error (" + header + "): " + e.getMessage(), socket);
            try {
                // A general failure (1) is attempted; if sending it also fails, that error is
                // dropped.
                if (req != null)
                    reply(req, req.version == 4 ? 0x5B : 1, null);
            } catch (Exception e2) {
            }
        }
        // Runs on every path and closes the client socket.
        close();
    }

    void connect(SocksRequest req, String user) throws Exception {
        thread.logger.logUpdate("CONNECT " + req.host + ":" + req.port + (user.equals("") ? "" : " for " + user) + " (" + header + ")", socket);
        Socket remote;
        if (proxyChain != null) {
            remote = proxyChain.connect(req.host, req.port, idleTimeout);
        } else {
            remote = new Socket();
            if (localAddress != null)
                remote.bind(new InetSocketAddress(localAddress, 0));
            // Direct connections get a 30 s connect limit.
            remote.connect(new InetSocketAddress(req.host, req.port), 30000);
            remote.setSoTimeout(idleTimeout);
        }
        // The success reply carries the local address and port of the outgoing socket as the bound
        // address.
        reply(req, req.version == 4 ? 0x5A : 0, new InetSocketAddress(remote.getLocalAddress(), remote.getLocalPort()));
        // One pump per direction. The session waits for both before closing the remote side, and
        // run then closes the client.
        Thread up = pipe(socket, remote);
        pipe(remote, socket).join();
        up.join();
        remote.close();
    }

    /**
     * Relays datagrams between the client and any host until the client's TCP connection ends.
     */
    void associateUdp(SocksRequest req) throws Exception {
        // Uses an ephemeral port on the interface the client reached; the reply tells the client
        // to send its datagrams there.
        final DatagramSocket udp = new DatagramSocket(0, socket.getLocalAddress());
        // A receive that waits longer than udpTimeout throws, which ends the loop and the
        // association.
        udp.setSoTimeout(udpTimeout);
        reply(req, 0, new InetSocketAddress(udp.getLocalAddress(), udp.getLocalPort()));
        thread.logger.logUpdate("UDP ASSOCIATE on port " + udp.getLocalPort() + " (" + header + ")", socket);
        // Watches the TCP connection. When it ends or fails, including on the idle timeout,
        // closing udp makes the blocked receive throw, so the relay loop stops.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (socket.getInputStream().read() != -1) ;
                } catch (IOException e) {
                }
                udp.close();
            }
        }).start();
        InetAddress clientAddr = socket.getInetAddress();
        SocketAddress clientUdp = null;
        byte[] buf = new byte[datagramSize];
        try {
            while (!udp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                // Datagrams from the client's IP are outgoing requests. Any other sender is
                // treated as a reply and sent back to the client's last UDP address; replies that
                // arrive before the client has sent anything are dropped.
                if (p.getAddress().equals(clientAddr)) {
                    clientUdp = p.getSocketAddress();
                    ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
                    // Skips the 2 reserved bytes. Fragmented datagrams (FRAG not 0) are dropped.
                    b.getShort();
                    if (b.get() != 0)
                        continue;
                    int type = b.get();
                    byte[] addr = new byte[type == 1 ? 4 : type == 4 ? 16 : b.get() & 0xff];
                    b.get(addr);
                    String host = type == 3 ? new String(addr, "ISO-8859-1") : InetAddress.getByAddress(addr).getHostAddress();
                    int port = b.getShort() & 0xffff;
                    // Sends only the payload after the header. For an IPv4 target the header is 10
                    // bytes: 2 reserved, FRAG, type, 4 address bytes and 2 port bytes.
                    udp.send(new DatagramPacket(buf, b.position(), b.remaining(), new InetSocketAddress(host, port)));
                } else if (clientUdp != null) {
                    byte[] ip = p.getAddress().getAddress();
                    // Builds a 4-byte header, the sender's address, 2 port bytes, then the
                    // payload: 10 plus the payload length for IPv4, 22 plus it for IPv6.
                    ByteBuffer b = ByteBuffer.allocate(6 + ip.length + p.getLength());
                    b.put(new byte[]{0, 0, 0, (byte) (ip.length == 4 ? 1 : 4)}).put(ip).putShort((short) p.getPort()).put(buf, 0, p.getLength());
                    udp.send(new DatagramPacket(b.array(), b.position(), clientUdp));
                }
            }
        } catch (IOException e) {
        }
        udp.close();
    }

    void reply(SocksRequest req, int code, InetSocketAddress bound) throws IOException {
        byte[] ip = bound == null ? new byte[4] : bound.getAddress().getAddress();
        int port = bound == null ? 0 : bound.getPort();
        // Sized for the largest case. Only the bytes up to position are written: 8 for SOCKS 4,
        // and 10 or 22 for SOCKS 5.
        ByteBuffer b = ByteBuffer.allocate(6 + ip.length + 2);
        // A SOCKS 4 reply has version 0, the code, then the port before the IPv4 address. It
        // cannot hold IPv6, so an IPv6 address becomes zeros.
        if (req.version == 4)
            b.put((byte) 0).put((byte) code).putShort((short) port).put(ip.length == 4 ? ip : new byte[4]);
        else
            b.put(new byte[]{5, (byte) code, 0, (byte) (ip.length == 4 ? 1 : 4)}).put(ip).putShort((short) port);
        OutputStream out = socket.getOutputStream();
        out.write(b.array(), 0, b.position());
        out.flush();
    }

    /**
     * Copies one socket to the other on a new thread. At end of input it half-closes the receiver
     * so the opposite pump keeps running; on an error it closes both sockets, which also ends the
     * other pump.
     */
    static Thread pipe(final Socket from, final Socket to) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        // Each chunk is flushed at once so interactive traffic is not held back.
                        out.flush();
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    try {
                        to.close();
                        from.close();
                    } catch (IOException e2) {
                    }
                }
            }
        });
        t.start();
        return t;
    }
}
