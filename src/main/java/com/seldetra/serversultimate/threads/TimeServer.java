/*
 * Time protocol server (RFC 868) over TCP: every allowed client that connects to the first port
 * gets the current time as a 32-bit count of seconds since 1900-01-01 00:00 UTC, and the connection
 * is closed.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TimeServer extends ServerLauncher {
    /** Seconds from 1900-01-01 to 1970-01-01. */
    static final long SECONDS_1900_TO_1970 = 2208988800L;

    ServerSocket serverSocket;

    public TimeServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public boolean start3() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = socketHelper.openPrimaryServerSocket();
                    if (serverSocket == null) {
                        stopWithLog("Error, no server could be created.", null);
                        return;
                    }
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    logger.logUpdate("Listening for connections...", "");
                    int errors = 0;
                    while (running) {
                        try (Socket socket = serverSocket.accept()) {
                            socketHelper.vibrateOnConnect();
                            if (!socketHelper.isAddressAllowed(socket)) {
                                logger.logError("IP not allowed", socket);
                            } else {
                                logger.logUpdate("Sending time.", socket);
                                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                                out.writeInt((int) (System.currentTimeMillis() / 1000 + SECONDS_1900_TO_1970));
                                out.flush();
                            }
                            errors = 0;
                        } catch (Exception e) {
                            errors++;
                            if (running)
                                logger.logError("Error socket: " + e.toString(), "");
                        }
                        if (errors > 10)
                            break;
                    }

                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    if (running && servers.general_respawnonerror) {
                        logger.logUpdate("Respawning...", "");
                        restart();
                    } else if (running)
                        stop();
                } catch (Exception e) {
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();
        logger.sendStatus("Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running = false;
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadTime";
    }
}
