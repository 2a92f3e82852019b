/*
 * A small STOMP 1.0-1.2 broker on the server's port: clients CONNECT (checked by the
 * StompAuthHandler), SUBSCRIBE to destinations, SEND to them (each message is delivered to every
 * current subscriber of that destination), UNSUBSCRIBE and DISCONNECT; a receipt header gets a
 * RECEIPT. A refused login or destination gets an ERROR frame.
 */
package com.seldetra.serversultimate.server.impl.stomp;

import com.seldetra.serversultimate.threads.StompThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The constructor starts the accept loop on its own thread, so the broker runs as soon as it is
 * built.
 */
public class StompServer implements Runnable {
    private final ServerSocket serverSocket;
    private final StompAuthHandler auth;
    private final StompThread server;
    /**
     * A copy-on-write list lets deliver iterate over all sessions while sessions are added or
     * removed on other threads.
     */
    private final CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<Session>();
    /**
     * One counter is shared by all sessions, so message ids are unique per broker and start at 1.
     */
    private final AtomicLong messageIds = new AtomicLong();

    public StompServer(int port, StompAuthHandler auth, StompThread server) throws Exception {
        this.auth = auth;
        this.server = server;
        serverSocket = server.socketHelper.openServerSocket(port);
        // This throws before any thread starts, so a broker without a socket never runs.
        if (serverSocket == null) throw new IOException("no server socket could be created");
        new Thread(this).start();
    }

    @Override
    public void run() {
        // stop closes the socket, accept then throws, and because isClosed is already true the
        // loop ends without logging.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                server.socketHelper.vibrateOnConnect();
                // Refused addresses are closed before any session exists for them.
                if (!server.socketHelper.isAddressAllowed(socket)) {
                    server.logger.logError("IP not allowed.", socket);
                    socket.close();
                    continue;
                }
                server.logger.logUpdate("New connection.", socket);
                Session session = new Session(socket);
                // The session is listed before its thread starts, so deliver and stop can reach it
                // from the start.
                sessions.add(session);
                session.start();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) server.logger.logError("Error accepting: " + e.getMessage(), "");
            }
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // close removes each session from the list, which is safe while iterating the
        // copy-on-write snapshot.
        for (Session session : sessions) session.close();
    }

    private class Session extends Thread {
        final Socket socket;
        /**
         * A subscription without an id header is stored under its destination as the id.
         */
        final Map<String, String> subscriptions = new ConcurrentHashMap<String, String>(); // id -> destination
        /**
         * The token stays null until CONNECT succeeds. That gates every other command and decides
         * how a body is read.
         */
        Object token = null;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    String command = readLine(in);
                    // A null command means the stream ended, which ends the session.
                    if (command == null) break;
                    if (command.isEmpty()) continue; // heart-beat
                    Map<String, String> headers = new LinkedHashMap<String, String>();
                    for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                        int colon = line.indexOf(':');
                        // When a header repeats, its first occurrence wins. Lines without a name
                        // before the colon are ignored.
                        if (colon > 0 && !headers.containsKey(line.substring(0, colon)))
                            headers.put(line.substring(0, colon), line.substring(colon + 1));
                    }
                    // Before login only an empty body is accepted: emptyBody consumes its NUL and
                    // yields an empty array. A CONNECT without content-length followed by NUL gets
                    // new byte[0]. Any body gives null.
                    byte[] body = token != null ? readBody(in, headers.get("content-length")) : emptyBody(in, headers.get("content-length")) ? new byte[0] : null;
                    // error always returns false, so a body sent before CONNECT sends an ERROR
                    // frame and ends the session.
                    if (body == null && !error("A frame body is not accepted before CONNECT")) break;
                    if (!handle(command, headers, body)) break;
                    // DISCONNECT answered its receipt itself and returned false, so it never
                    // reaches this line and gets only one RECEIPT.
                    if (headers.containsKey("receipt")) send("RECEIPT", new String[]{"receipt-id", headers.get("receipt")}, new byte[0]);
                }
            } catch (Exception e) {
                // Exceptions caused by this side closing the socket are not logged.
                if (!socket.isClosed()) server.logger.logError("Error: " + e.getMessage(), socket);
            }
            close();
        }

        /** Returns false when the connection is to end. */
        boolean handle(String command, Map<String, String> headers, byte[] body) throws IOException {
            String destination = headers.get("destination");
            if (command.equals("CONNECT") || command.equals("STOMP")) {
                try {
                    // A missing login or passcode is passed as "". Any exception from the handler
                    // refuses the login.
                    token = auth.authorize(headers.containsKey("login") ? headers.get("login") : "", headers.containsKey("passcode") ? headers.get("passcode") : "");
                } catch (Exception e) {
                    return error("Login refused: " + e.getMessage());
                }
                String accepted = headers.containsKey("accept-version") ? headers.get("accept-version") : "1.0";
                // The highest version named in accept-version is chosen, e.g. "1.0,1.1" gives 1.1.
                // A missing header means 1.0.
                send("CONNECTED", new String[]{"version", accepted.contains("1.2") ? "1.2" : accepted.contains("1.1") ? "1.1" : "1.0"}, new byte[0]);
            } else if (token == null) {
                return error("Not connected");
            } else if (command.equals("SUBSCRIBE")) {
                if (destination == null || !auth.authorizeSubscribe(token, destination))
                    return error("Subscribe refused: " + destination);
                subscriptions.put(headers.containsKey("id") ? headers.get("id") : destination, destination);
            } else if (command.equals("UNSUBSCRIBE")) {
                // Without an id, Collection.remove drops a single subscription whose destination
                // matches.
                if (headers.containsKey("id")) subscriptions.remove(headers.get("id"));
                else subscriptions.values().remove(destination);
            } else if (command.equals("SEND")) {
                if (destination == null || !auth.authorizeChannel(token, destination))
                    return error("Send refused: " + destination);
                deliver(destination, headers, body);
            } else if (command.equals("DISCONNECT")) {
                if (headers.containsKey("receipt")) send("RECEIPT", new String[]{"receipt-id", headers.get("receipt")}, new byte[0]);
                return false;
            } else if (!command.equals("ACK") && !command.equals("NACK") && !command.equals("BEGIN") && !command.equals("COMMIT") && !command.equals("ABORT")) {
                return error("Unknown command: " + command);
            }
            return true;
        }

        void deliver(String destination, Map<String, String> headers, byte[] body) {
            // Every copy of one SEND carries the same message-id.
            String id = "" + messageIds.incrementAndGet();
            // The sender's own session is included, so it also receives a message it subscribed
            // to.
            for (Session session : sessions) {
                for (Map.Entry<String, String> subscription : session.subscriptions.entrySet()) {
                    // Destinations must match exactly, with no wildcard matching.
                    if (!subscription.getValue().equals(destination)) continue;
                    ArrayList<String> out = new ArrayList<String>();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // The sender's receipt is not forwarded, and content-length is left out
                        // because send writes its own.
                        if (header.getKey().equals("receipt") || header.getKey().equals("content-length")) continue;
                        out.add(header.getKey());
                        out.add(header.getValue());
                    }
                    out.add("message-id");
                    out.add(id);
                    out.add("subscription");
                    // The subscription header carries the receiver's own id for that subscription.
                    out.add(subscription.getKey());
                    try {
                        session.send("MESSAGE", out.toArray(new String[0]), body);
                    } catch (IOException e) {
                        // A failed write closes only that receiver, and delivery to the others
                        // continues.
                        session.close();
                    }
                }
            }
            // The log line names the sender's socket, not the receivers'.
            server.logger.logUpdate("Message delivered to '" + destination + "'.", socket);
        }

        boolean error(String message) throws IOException {
            server.logger.logError(message, socket);
            // Returning false makes every caller end the connection after the ERROR frame.
            send("ERROR", new String[]{"message", message}, new byte[0]);
            return false;
        }

        /**
         * This is synchronized because other sessions' threads write MESSAGE frames to this socket
         * through deliver. The lock keeps frames from interleaving.
         */
        synchronized void send(String command, String[] headers, byte[] body) throws IOException {
            StringBuilder frame = new StringBuilder(command).append('\n');
            // Headers come as a flat key, value, key, value array.
            for (int i = 0; i < headers.length; i += 2) frame.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
            // content-length is always written, even for an empty body.
            frame.append("content-length:").append(body.length).append("\n\n");
            OutputStream out = socket.getOutputStream();
            out.write(frame.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            // The NUL byte ends the frame.
            out.write(0);
            out.flush();
        }

        void close() {
            // The session leaves the list first, so deliver stops picking it before the socket
            // closes.
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A line without its CR/LF, null at the end of the stream; a NUL between frames is skipped. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            // A partial line at end of stream is still returned. Only an empty one means the
            // stream ended.
            if (b == -1) return line.size() == 0 ? null : line.toString("UTF-8");
            // A NUL at the start of a line is skipped, so a frame's trailing NUL does not join the
            // next command.
            if (b != '\r' && !(b == 0 && line.size() == 0)) line.write(b);
        }
        return line.toString("UTF-8");
    }

    static byte[] readBody(InputStream in, String contentLength) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (contentLength != null) {
            byte[] data = new byte[Integer.parseInt(contentLength.trim())];
            // readFully throws EOFException if the stream ends before the stated length.
            new DataInputStream(in).readFully(data);
            body.write(data);
            // The single byte after a counted body is taken as the frame's NUL and discarded.
            in.read(); // the NUL after the body
        } else {
            // Without content-length the body runs until a NUL or until the stream ends.
            for (int b = in.read(); b > 0; b = in.read()) body.write(b);
        }
        return body.toByteArray();
    }

    /** Consumes an empty body and its NUL; false when the frame carries a body. */
    private static boolean emptyBody(InputStream in, String contentLength) throws IOException {
        // A non-zero length returns false without reading anything.
        if (contentLength != null && Integer.parseInt(contentLength.trim()) != 0) return false;
        // For length 0 or no length, the next byte is read: a NUL or end of stream means empty,
        // while any other byte means a body and has been consumed.
        return in.read() <= 0;
    }
}
