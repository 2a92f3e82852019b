/*
 * The simple test services on the first port, over TCP and/or UDP as _test_enabletcp and
 * _test_enableudp say. _test_servertype picks the service: 0 Echo (RFC 862, sends back what it
 * gets), 1 Discard (RFC 863, drops it), 2 Character Generator (RFC 864, rotating lines of printable
 * characters) or 3 Quote of the Day (RFC 865).
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class TestServer extends ServerLauncher {
    /**
     * Indexed by _test_servertype only to name the service in the "Listening for connections" log
     * line.
     */
    static final String[] SERVICES = {"echo", "discard", "chargen", "qotd"};
    /**
     * Each quote ends in CR LF. In qotd mode one is picked at random for each TCP connection or
     * UDP datagram.
     */
    static final String[] QUOTES = {
            "\"The only thing we have to fear is fear itself.\" Franklin D. Roosevelt\r\n",
            "\"Simplicity is prerequisite for reliability.\" Edsger W. Dijkstra\r\n",
            "\"Well done is better than well said.\" Benjamin Franklin\r\n"};

    /**
     * Stays null when TCP is off or fails to open; the accept loop and stop both allow for that.
     */
    ServerSocket serverSocket;
    DatagramSocket datagramSocket;
    Random random = new Random();

    public TestServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!servers._test_enabletcp && !servers._test_enableudp) {
                        stopWithLog("Error, neither TCP nor UDP is enabled.", null);
                        return;
                    }
                    // && binds tighter than ||, so each socket is opened only when its protocol is
                    // enabled. If the TCP open fails, the UDP one is never tried. Example: TCP on,
                    // UDP off opens only serverSocket.
                    if (servers._test_enabletcp && (serverSocket = socketHelper.openPrimaryServerSocket()) == null
                            || servers._test_enableudp && (datagramSocket = socketHelper.openDefaultDatagramSocket()) == null) {
                        stopWithLog("Error, no server could be created.", null);
                        return;
                    }
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    // UDP gets its own thread so that datagrams are answered while this thread
                    // blocks in accept.
                    if (datagramSocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveUdp();
                            }
                        }).start();
                    }
                    logger.logUpdate("Listening for connections (" + SERVICES[servers._test_servertype] + ")...", "");
                    int errors = 0;
                    // With UDP only, serverSocket is null. The loop then sleeps in 500 ms steps
                    // until stop clears running, which keeps this thread alive for the cleanup
                    // after it.
                    while (running) {
                        if (serverSocket == null) {
                            try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                            continue;
                        }
                        try {
                            // Blocks until a client connects. When stop closes the socket this
                            // throws, but running is already false, so nothing is logged and the
                            // loop ends.
                            final Socket socket = serverSocket.accept();
                            socketHelper.vibrateOnConnect();
                            if (!socketHelper.isAddressAllowed(socket)) {
                                logger.logError("IP not allowed", socket);
                                socket.close();
                            } else {
                                // Each client gets its own thread, because chargen writes until
                                // the server stops and would otherwise hold up accept.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        serveTcp(socket);
                                    }
                                }).start();
                            }
                            // Counts consecutive failures only. An eleventh failure in a row ends
                            // the loop, and endServing then respawns or stops because running is
                            // still true.
                            errors = 0;
                        } catch (Exception e) {
                            errors++;
                            if (running)
                                logger.logError("Error socket: " + e.toString(), "");
                        }
                        if (errors > 10)
                            break;
                    }

                    // Reached after stop or after repeated errors. endServing removes the port
                    // forwarding, UPnP and networking, and only respawns or stops if running is
                    // still set.
                    try { serverSocket.close(); } catch (Exception ignored) { } // stop may have run before the sockets were open
                    try { datagramSocket.close(); } catch (Exception ignored) { }
                    endServing();
                } catch (Exception e) {
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();
        logger.sendStatus("Server started", "started");
        return true;
    }

    /**
     * Runs on its own thread for one connection and always closes the socket in finally, whatever
     * the mode.
     */
    void serveTcp(Socket socket) {
        logger.logUpdate("New connection.", socket);
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            switch (servers._test_servertype) {
                case 0:
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    break;
                case 1:
                    while (in.read(buffer) != -1) ;
                    break;
                case 2:
                    // The start index wraps at 95, so each line begins one character later than
                    // the one before. Writing stops when the server stops or a write throws after
                    // the client leaves.
                    for (int line = 0; running; line = (line + 1) % 95) out.write(chargenLine(line));
                    break;
                default:
                    // Covers 3 and any other value: one quote is sent, then the connection is
                    // closed.
                    out.write(QUOTES[random.nextInt(QUOTES.length)].getBytes());
            }
            out.flush();
        } catch (Exception e) {
            logger.logUpdate("Connection ended: " + e.getMessage(), socket);
        } finally {
            try { socket.close(); } catch (Exception ignored) { }
        }
    }

    void serveUdp() {
        // Ends when stop clears running or closes the socket; the receive it interrupts throws,
        // and that is not logged because running is false.
        while (running && !datagramSocket.isClosed()) {
            try {
                // A new buffer for each datagram. Longer datagrams are cut to 2048 bytes by
                // receive.
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                datagramSocket.receive(packet);
                socketHelper.vibrateOnConnect();
                if (!socketHelper.isAddressAllowed(packet)) {
                    logger.logError("IP not allowed", packet);
                    // Senders that are not allowed get no reply.
                    continue;
                }
                logger.logUpdate("New datagram.", packet);
                byte[] reply;
                if (servers._test_servertype == 0) {
                    // Copies only the received length, not the whole 2048-byte buffer.
                    reply = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                } else if (servers._test_servertype == 2) {
                    java.io.ByteArrayOutputStream lines = new java.io.ByteArrayOutputStream();
                    // Six lines make 444 bytes, so seven lines (518 bytes) are built. nextInt(513)
                    // then cuts the reply to a random length from 0 to 512 bytes.
                    for (int line = 0; lines.size() < 512; line++) lines.write(chargenLine(line));
                    reply = java.util.Arrays.copyOf(lines.toByteArray(), random.nextInt(513));
                } else if (servers._test_servertype == 3) {
                    reply = QUOTES[random.nextInt(QUOTES.length)].getBytes();
                } else {
                    // Discard (type 1) and any other type send nothing back.
                    continue;
                }
                // Replies to the address and port the datagram came from.
                datagramSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (running)
                    logger.logError("Error datagram socket: " + e.toString(), "");
            }
        }
    }

    /** Line n of the RFC 864 pattern: 72 printable characters starting n places into them, CR LF. */
    static byte[] chargenLine(int n) {
        // Example: n = 94 starts with '~', then wraps to ' ' at i = 1, because each byte is 32
        // plus (n + i) mod 95.
        byte[] line = new byte[74];
        for (int i = 0; i < 72; i++) line[i] = (byte) (' ' + (n + i) % 95);
        line[72] = '\r';
        line[73] = '\n';
        return line;
    }

    /**
     * Clears running before closing the sockets, so the exceptions that wake accept and receive
     * are not logged as errors.
     */
    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running = false;
        try { serverSocket.close(); } catch (Exception ignored) { }
        try { datagramSocket.close(); } catch (Exception ignored) { }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        // Also used as the "from" name on this server's log and status messages.
        return "ClassThreadTest";
    }
}
