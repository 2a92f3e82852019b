/*
 * Serves TCP connections on a background thread. startServer builds the server socket through
 * socketHelper, runs its lifecycle callbacks, then loops on accept, dropping sockets whose address
 * is refused and giving each allowed one its own RequestHandler thread. stop clears running and
 * closes the socket, which breaks the blocked accept and ends the loop. If the loop ends while
 * still running, the launcher restarts or stops itself according to the respawn setting.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.web.RequestHandler;

import java.net.ServerSocket;
import java.net.Socket;

public class WebThread extends ServerLauncher {
    public WebThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    /**
     * Assigned on the accept thread and closed by stop from the caller's thread; if stop runs
     * first, the close fails on null and is ignored, and the accept thread closes it after its loop.
     */
    ServerSocket serverSocket;

    /**
     * Returns true once the thread is launched, before the socket exists, so a failed socket is
     * reported through stopWithLog, not the return value.
     */
    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");

        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = socketHelper.openPrimaryServerSocket();
                    if (serverSocket==null) {
                        stopWithLog("Error, no server could be created.", null);
                        return;
                    }

                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    try {
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }

                    logger.logUpdate("Listening for connections...", "");
                    // Counts consecutive failed accepts; any handled connection, allowed or
                    // refused, resets it, so only 11 errors in a row end the loop.
                    int socketErrors = 0;
                    while(running) {
                        try {
                            Socket socket = serverSocket.accept();
                            // The setting is in seconds, so 30 gives a 30000 ms read timeout; 0
                            // means reads never time out.
                            socket.setSoTimeout(servers._web_connectiontimeout * 1000);

                            socketHelper.vibrateOnConnect();

                            if (socketHelper.isAddressAllowed(socket)==false) {
                                logger.logError("IP not allowed", socket);
                                try {
                                    socket.close();
                                } catch (Exception ignored) {
                                }
                                socketErrors = 0;
                                continue;
                            }

                            RequestHandler handler = new RequestHandler(socket, WebThread.this);
                            handler.start();

                            socketErrors = 0;
                        } catch(Exception ew) {
                            // After stop closes the socket, accept throws with running false, so
                            // the error goes unlogged and the loop exits on its next check.
                            socketErrors++;
                            if (running)
                                logger.logError("Error socket: " + ew.toString(), "");
                        }

                        // give up after more than 10 consecutive failures
                        if (socketErrors>10)
                            break;
                    }

                    try {
                        serverSocket.close();
                    } catch (Exception ignored) {
                    }

                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    // Still running here means the loop gave up on repeated errors rather than
                    // being stopped.
                    if (running && servers.general_respawnonerror) {
                        logger.logUpdate("Respawning...", "");
                        restart();
                    } else {
                        if (running)
                            stop();
                    }
                } catch (Exception e) {
                    stopWithLog("Error: "+e.getMessage(), "");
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
        return "ClassThreadWeb";
    }
}
