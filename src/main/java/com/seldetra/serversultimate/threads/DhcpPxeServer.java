/*
 * PXE boot server: a TFTP server on the first port (read and write roots and mode from the _tftp_
 * settings) and a proxyDHCP server that points PXE clients at it, answering DISCOVERs on the second
 * port (the DHCP port) and DISCOVERs and REQUESTs on the third (the PXE port, 4011), each through a
 * DhcpReplyThread. stop closes all three sockets and the running transfers.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.server.lib.tftp.AcceptedConnection;
import com.seldetra.serversultimate.server.lib.tftp.ClientSession;
import com.seldetra.serversultimate.server.lib.tftp.ConnectionAcceptor;
import com.seldetra.serversultimate.threads.handlers.dhcp.DhcpReplyThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashSet;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

public class DhcpPxeServer extends ServerLauncher {
    /**
     * Accepts TFTP connections; it is assigned on the server thread, so it stays null until that
     * thread runs.
     */
    ConnectionAcceptor tftpServer;
    /**
     * Either DHCP socket may still be null when stop runs, if opening failed or the thread has not
     * got that far; stop copes through its per-call catches.
     */
    DatagramSocket dhcpSocket;
    DatagramSocket proxySocket;
    /**
     * Sessions still running, shared by the accept loop, each session's own thread and stop, so
     * every access locks on the set.
     */
    HashSet<ClientSession> clients = new HashSet<ClientSession>();

    public DhcpPxeServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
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
                    tftpServer = new ConnectionAcceptor();
                    tftpServer.open(socketHelper);
                    dhcpSocket = socketHelper.openDatagramSocket(servers.general_port2);
                    proxySocket = socketHelper.openDatagramSocket(servers.general_port3);
                    // A null socket stops the server before any networking is set up or any DHCP
                    // listener starts.
                    if (dhcpSocket == null || proxySocket == null) {
                        stopWithLog("Error, no datagramsocket server could be created.", null);
                        return;
                    }
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    // Each call starts its own receive thread and returns at once, so the TFTP
                    // accept loop below runs alongside both.
                    listenDhcp(dhcpSocket, false);
                    listenDhcp(proxySocket, true);
                    logger.logUpdate("Listening for connections.", null);
                    // Counts consecutive failed accepts: any successful accept, even from a
                    // refused address, resets it, and the eleventh failure in a row (errors
                    // reaching 11) leaves the loop.
                    int errors = 0;
                    while (running) {
                        try {
                            AcceptedConnection connection = tftpServer.accept();
                            socketHelper.vibrateOnConnect();
                            // A refused client gets no session.
                            if (!socketHelper.isAddressAllowed(connection.getAddress())) {
                                logger.logError("IP not allowed...", connection.getAddress());
                            } else {
                                final ClientSession session = new ClientSession(connection, servers, logger);
                                synchronized (clients) {
                                    clients.add(session);
                                }
                                // Each session runs on its own daemon thread, so a slow transfer
                                // does not hold up accepting the next one; the finally removes the
                                // session from the set even when run throws.
                                Thread sessionThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            session.run();
                                        } finally {
                                            synchronized (clients) {
                                                clients.remove(session);
                                            }
                                        }
                                    }
                                });
                                sessionThread.setDaemon(true);
                                sessionThread.start();
                            }
                            errors = 0;
                        } catch (Exception e) {
                            errors++;
                            // After stop closes the acceptor, accept fails; running is already
                            // false then, so those failures are not logged.
                            if (running)
                                logger.logError("Error accepting/binding socket: " + e.toString(), "");
                        }
                        if (errors > 10)
                            break;
                    }

                    // Reached when running turns false or after too many failures in a row.
                    endServing();
                } catch (Exception e) {
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();
        // Started is reported as soon as the thread is launched, before any socket is open;
        // failures surface later through stopWithLog.
        logger.sendStatus("Server started", "started");
        return true;
    }

    /** Hands DISCOVERs (and, with requests, REQUESTs) from allowed clients to a DhcpReplyThread. */
    void listenDhcp(final DatagramSocket socket, final boolean requests) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when stop clears running or the socket is closed; a receive blocked at stop
                // time fails with an exception that goes unlogged because running is already
                // false.
                while (running && !socket.isClosed()) {
                    try {
                        // A fresh 2048-byte buffer per datagram, because the DhcpReplyThread keeps
                        // the packet and runs concurrently with the next receive.
                        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                        socket.receive(packet);
                        socketHelper.vibrateOnConnect();
                        if (!socketHelper.isAddressAllowed(packet.getAddress())) {
                            logger.logError("IP not allowed on '" + socket.getLocalPort() + "'.", packet);
                            continue;
                        }
                        DHCPPacket request = DHCPPacket.getPacket(packet);
                        Byte type = request.getDHCPMessageType();
                        // && binds tighter than ||, so a REQUEST passes only when requests is
                        // true: a REQUEST on the DHCP port socket is dropped, one on the PXE port
                        // socket is answered; BOOTREPLY packets and packets without a message type
                        // are ignored.
                        if (request.getOp() == DHCPConstants.BOOTREQUEST && type != null
                                && (type == DHCPConstants.DHCPDISCOVER || requests && type == DHCPConstants.DHCPREQUEST)) {
                            // The reply thread answers through the same socket the request arrived
                            // on.
                            DhcpReplyThread reply = new DhcpReplyThread(context, logger, servers);
                            reply.setSocket(socket);
                            reply.setPacket(packet);
                            reply.start();
                        }
                    } catch (Exception e) {
                        // Unparsable packets end up here and are logged; the loop carries on with
                        // the next datagram.
                        if (running)
                            logger.logError("Error on '" + socket.getLocalPort() + "': " + e.toString(), "");
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        // Cleared first, so the loops above stop and the errors caused by the closes below go
        // unlogged.
        running = false;
        synchronized (clients) {
            // session.stop runs under the lock, so session threads finishing now wait to remove
            // themselves until this loop is done.
            for (ClientSession session : clients)
                session.stop();
        }
        // Each close has its own try, so a null or already-closed field does not skip the
        // remaining ones.
        try { tftpServer.close(); } catch (Exception ignored) { }
        try { dhcpSocket.close(); } catch (Exception ignored) { }
        try { proxySocket.close(); } catch (Exception ignored) { }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadPXE";
    }
}
