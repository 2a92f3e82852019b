/*
 * One client of the FTP proxy. After the greeting the client logs in with USER user@host[:port]
 * (or just USER user towards the transparent gateway); the thread connects to that server, if the
 * allow/deny lists let it, and from then on relays the control connection line by line. PASV,
 * EPSV and PORT are answered by the proxy itself: each sets up a DataRelay that joins the client's
 * data connection (passive or active, as the client chose) to one towards the server (passive or
 * active, as ProxyConfig.usePassiveTo says) and copies both ways.
 */
package com.seldetra.serversultimate.dns.subnet;

import com.seldetra.serversultimate.threads.FtpProxyThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Each instance serves one client connection on its own thread; the control sockets, readers,
 * writers and the current DataRelay are fields so that close and the relay can reach them.
 */
public class FtpConnectionThread extends Thread {

    ProxyConfig config;
    Socket client, server;
    FtpProxyThread proxy;
    BufferedReader clientIn, serverIn;
    Writer clientOut, serverOut;
    /**
     * At most one data relay exists at a time; starting a new one or closing the connection closes
     * the previous one.
     */
    DataRelay relay;

    public FtpConnectionThread(ProxyConfig config, Socket client, FtpProxyThread proxy) {
        this.config = config;
        this.client = client;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        try {
            clientIn = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            clientOut = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
            // The client's address is checked before any greeting is sent, so a refused client
            // only sees the access-denied message.
            if (!config.isAllowedFrom(client.getInetAddress())) {
                proxy.logger.logError("Client not allowed", client);
                send(clientOut, config.msgOriginAccessDenied);
                close();
                return;
            }
            send(clientOut, config.msgConnect);
            String line;
            // Before a server is connected only USER and QUIT are accepted; the loop ends as soon
            // as connectServer has set server.
            while (server == null && (line = clientIn.readLine()) != null) {
                String verb = line.split(" ")[0].toUpperCase();
                // substring(4) drops the verb. A bare "USER" gives an empty argument, which
                // connectServer answers with the syntax error message.
                if (verb.equals("USER"))
                    connectServer(line.substring(4).trim());
                else if (verb.equals("QUIT")) {
                    send(clientOut, "221 Goodbye");
                    break;
                } else
                    send(clientOut, "530 Log in with USER first");
            }
            // From here on lines go to the server, except the data-connection commands that the
            // proxy answers itself.
            while (server != null && (line = clientIn.readLine()) != null) {
                String verb = line.split(" ")[0].toUpperCase();
                if (config.debug)
                    proxy.logger.logUpdate("Client: " + (verb.equals("PASS") ? "PASS ***" : line), client);
                if (verb.equals("PASV") || verb.equals("EPSV"))
                    clientPassive(verb.equals("EPSV"));
                else if (verb.equals("PORT"))
                    clientActive(line.substring(4).trim());
                else {
                    send(serverOut, line);
                    String reply;
                    // A preliminary 1xx reply is relayed and another read, so for RETR the client
                    // gets "150 ..." and then, once the transfer ends, the final "226 ...".
                    do {
                        // a preliminary reply (1xx, e.g. before a transfer) is followed by the final one
                        reply = readReply(serverIn);
                        send(clientOut, reply);
                    } while (reply.startsWith("1"));
                    // QUIT ends the loop only after the server's reply has been relayed.
                    if (verb.equals("QUIT"))
                        break;
                }
            }
        } catch (Exception e) {
            if (client != null)
                proxy.logger.logError("FTP proxy connection error: " + e.getMessage(), client);
            // clientOut may still be null if the failure came before it was made; the resulting
            // exception is swallowed here.
            try {
                send(clientOut, config.msgInternalError);
            } catch (Exception e2) {
            }
        }
        close();
    }

    /**
     * Connects to the server named by the USER argument and sends it the user name.
     */
    void connectServer(String arg) throws IOException {
        // Without a host in the name, the configured auto host and port are used, which is the
        // transparent gateway case.
        String user = arg, host = config.autoHost;
        int port = config.autoPort;
        // The last '@' separates user from host, or the last '*' when URL syntax is on and it
        // comes later: "user@host:2121" gives user "user", host "host", port 2121.
        int at = Math.max(arg.lastIndexOf('@'), config.enableUrlSyntax ? arg.lastIndexOf('*') : -1);
        // at > 0 requires a non-empty user part; "@host" is not split and is passed on whole as
        // the user. With onlyAuto set the host in the name is ignored.
        if (!config.onlyAuto && at > 0) {
            user = arg.substring(0, at);
            String[] hostPort = arg.substring(at + 1).split(":");
            host = hostPort[0];
            port = hostPort.length > 1 ? Integer.parseInt(hostPort[1].trim()) : 21;
        }
        // No host (no auto host set and none in the name) or an empty user gets the syntax error
        // message; server stays null, so the client can try USER again.
        if (host == null || user.equals("")) {
            send(clientOut, config.msgIncorrectSyntax);
            return;
        }
        InetAddress address = InetAddress.getByName(host);
        if (!config.isAllowedTo(address)) {
            proxy.logger.logError("Destination not allowed: " + host, client);
            send(clientOut, config.msgDestinationAccessDenied);
            return;
        }
        proxy.logger.logUpdate("Connecting to " + host + ":" + port, client);
        server = new Socket(address, port);
        serverIn = new BufferedReader(new InputStreamReader(server.getInputStream(), "ISO-8859-1"));
        serverOut = new OutputStreamWriter(server.getOutputStream(), "ISO-8859-1");
        String greeting = readReply(serverIn);
        // A refusing greeting (anything but 2xx) is passed on to the client as it is and the
        // connection is shut.
        if (!greeting.startsWith("2")) {
            send(clientOut, greeting);
            close();
            return;
        }
        send(serverOut, "USER " + user);
        // The reply to USER (usually asking for the password) goes back to the client; PASS then
        // passes through the relay loop.
        send(clientOut, readReply(serverIn));
    }

    void clientPassive(boolean extended) throws IOException {
        // The data port is opened on the address the client reached us on, but a masquerade host,
        // when set, is what the client is told, for example the public address in front of a NAT.
        InetAddress announce = client.getLocalAddress();
        if (config.masqueradeHost != null) {
            try {
                announce = InetAddress.getByName(config.masqueradeHost);
            } catch (Exception e) {
                send(clientOut, config.msgMasqueradeHostnameDnsError);
                return;
            }
        }
        ServerSocket listen = bind(client.getLocalAddress(), config.clientBindPorts);
        // The relay is set up and started before the reply, so the server side is ready when the
        // client connects.
        if (listen == null || !startRelay(listen, null)) {
            send(clientOut, "425 Can't open data connection");
            return;
        }
        int port = listen.getLocalPort();
        byte[] ip = announce.getAddress();
        if (extended)
            send(clientOut, "229 Entering Extended Passive Mode (|||" + port + "|)");
        else
            send(clientOut, "227 Entering Passive Mode (" + (ip[0] & 0xff) + "," + (ip[1] & 0xff) + "," + (ip[2] & 0xff) + "," + (ip[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff) + ")");
    }

    void clientActive(String arg) throws IOException {
        InetSocketAddress target = parseHostPort(arg);
        // The address in PORT must be the client's own control address, so the proxy never opens a
        // data connection to any other host.
        if (target == null)
            send(clientOut, "501 Syntax error in PORT");
        else if (!client.getInetAddress().equals(target.getAddress()))
            send(clientOut, "501 PORT address must be the client's own");
        else if (!startRelay(null, target))
            send(clientOut, "425 Can't open data connection");
        else
            send(clientOut, "200 PORT command successful");
    }

    /**
     * Sets up the server side of the next data connection and starts the relay; false on failure.
     */
    boolean startRelay(ServerSocket clientListen, InetSocketAddress clientTarget) throws IOException {
        if (relay != null)
            relay.close();
        relay = new DataRelay();
        relay.clientListen = clientListen;
        relay.clientTarget = clientTarget;
        // Which side opens the server's data connection depends on the server address, not on what
        // the client chose; either client mode can pair with either server mode.
        if (config.usePassiveTo(server.getInetAddress())) {
            send(serverOut, "PASV");
            String reply = readReply(serverIn);
            if (!reply.startsWith("227"))
                return false;
            // The address and port come from between the parentheses of the 227 reply.
            relay.serverTarget = parseHostPort(reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')));
        } else {
            // In active mode the proxy listens on the address it uses towards the server and tells
            // the server that address and port with PORT.
            relay.serverListen = bind(server.getLocalAddress(), config.serverBindPorts);
            if (relay.serverListen == null)
                return false;
            byte[] ip = server.getLocalAddress().getAddress();
            int port = relay.serverListen.getLocalPort();
            send(serverOut, "PORT " + (ip[0] & 0xff) + "," + (ip[1] & 0xff) + "," + (ip[2] & 0xff) + "," + (ip[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff));
            // On a non-2xx reply the relay is not started; it stays as relay until the next
            // startRelay or close closes it.
            if (!readReply(serverIn).startsWith("2"))
                return false;
        }
        relay.start();
        return true;
    }

    static InetSocketAddress parseHostPort(String s) {
        try {
            String[] p = s.trim().split(",");
            return new InetSocketAddress(p[0] + "." + p[1] + "." + p[2] + "." + p[3], Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    static ServerSocket bind(InetAddress local, List<Integer> ports) {
        // No configured ports means one try on port 0, that is any free port the system picks.
        if (ports == null)
            ports = java.util.Collections.singletonList(0);
        // The ports are tried in list order; the first that binds wins and a failed socket is
        // closed before the next try.
        for (int port : ports) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                // Backlog 1 and a 30-second accept timeout: each data connection takes one peer,
                // and a relay whose peer never connects ends with a timeout instead of waiting
                // forever.
                ss.bind(new InetSocketAddress(local, port), 1);
                ss.setSoTimeout(30000);
                return ss;
            } catch (IOException e) {
                try {
                    if (ss != null)
                        ss.close();
                } catch (IOException e2) {
                }
            }
        }
        return null;
    }

    /**
     * One FTP reply, all lines of a multi-line one.
     */
    static String readReply(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null)
            throw new IOException("Server closed the connection");
        StringBuilder reply = new StringBuilder(line);
        // A dash after the code opens a multi-line reply, which ends at the line starting with the
        // same code and a space: "230-Welcome" ... "230 Done".
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            do {
                line = in.readLine();
                if (line == null)
                    break;
                // The lines are joined with CRLF so that send passes the reply on in its FTP line
                // form; an end of stream inside the reply returns what was read so far.
                reply.append("\r\n").append(line);
            } while (!line.startsWith(end));
        }
        return reply.toString();
    }

    static void send(Writer out, String text) throws IOException {
        // Every line gets the FTP CRLF ending and is flushed at once, so the peer sees each
        // command or reply without waiting.
        out.write(text + "\r\n");
        out.flush();
    }

    public void close() {
        // The relay is closed first so its data sockets go before the control sockets.
        if (relay != null)
            relay.close();
        for (Socket s : new Socket[]{client, server}) {
            try {
                if (s != null)
                    s.close();
            } catch (Exception e) {
            }
        }
        client = null;
    }

    /**
     * Joins one data connection of the client with one to the server and copies both ways.
     */
    class DataRelay extends Thread {
        ServerSocket clientListen, serverListen;
        InetSocketAddress clientTarget, serverTarget;
        Socket clientData, serverData;

        @Override
        public void run() {
            try {
                if (clientListen != null) {
                    clientData = clientListen.accept();
                    // A data connection from any address other than the client's is dropped and
                    // the listener waits again, until the client connects or the accept times out.
                    while (!clientData.getInetAddress().equals(client.getInetAddress())) {
                        clientData.close();
                        clientData = clientListen.accept();
                    }
                } else
                    clientData = new Socket(clientTarget.getAddress(), clientTarget.getPort());
                // The server side is joined only after the client side is connected.
                serverData = serverListen != null ? serverListen.accept() : new Socket(serverTarget.getAddress(), serverTarget.getPort());
                Thread up = pipe(clientData, serverData);
                // Both directions are copied at the same time; the relay waits for both to end
                // before it closes its sockets.
                pipe(serverData, clientData).join();
                up.join();
            } catch (Exception e) {
                proxy.logger.logError("FTP proxy data connection error: " + e.getMessage(), null);
            }
            close();
        }

        Thread pipe(final Socket from, final Socket to) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                        // At end of stream only the output is shut, so the other direction can
                        // still finish; the server reading EOF on an upload then sends its final
                        // reply.
                        to.shutdownOutput();
                    } catch (IOException e) {
                        try {
                            // On an error the target is closed, which also makes the pipe in the
                            // other direction fail and end.
                            to.close();
                        } catch (IOException e2) {
                        }
                    }
                }
            });
            t.start();
            return t;
        }

        void close() {
            // Listeners and data sockets are closed alike, and fields that were never set are
            // skipped, so this can be called on a relay that never started.
            for (java.io.Closeable c : new java.io.Closeable[]{clientListen, serverListen, clientData, serverData}) {
                try {
                    if (c != null)
                        c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
