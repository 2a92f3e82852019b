/*
 * Runs the HTTP proxy: accepts clients on the first port and gives each allowed one its own
 * ProxyHandler, which applies the server's forwarding rules and relays the traffic. stop closes the
 * server socket, which ends the accept loop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.proxy.ProxyHandler;

import java.net.ServerSocket;
import java.net.Socket;

public class ProxyServer extends ServerLauncher {
    ServerSocket serverSocket;

    public ProxyServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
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
                        try {
                            Socket socket = serverSocket.accept();
                            socketHelper.vibrateOnConnect();
                            if (!socketHelper.isAddressAllowed(socket)) {
                                logger.logError("IP not allowed", socket);
                                socket.close();
                            } else {
                                new ProxyHandler(ProxyServer.this, servers, socket).start();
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
        return "ClassThreadProxy";
    }
}
