/*
 * Runs an FTP server in Java: a background thread opens a listening socket through socketHelper,
 * accepts connections and hands each one to a SessionThread given the root directories, the server
 * settings and a back reference to this launcher. Live sessions are kept in a list guarded by this
 * object's monitor. addSession prunes finished sessions as new ones arrive, and closeSessions
 * shuts all of them down during stop. stop clears running and closes the listening socket, which
 * makes accept throw so the loop ends; if the loop ends while running is still set, the server
 * respawns or stops.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.servers.data.ftpserver.NormalDataSocketFactory;
import com.seldetra.serversultimate.servers.data.ftpserver.SessionThread;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FtpServerThread extends ServerLauncher {

    ServerSocket serverSocket;

    List<SessionThread> sessions = new ArrayList<SessionThread>();

    public FtpServerThread(Context cont, DataSaveSettings _ss, DataSaveServers _servers) {
        super(cont, _ss, _servers);
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;

        serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // For FTPES the listening socket is made with SSL turned off, and the SSL flag
                    // is set back to true afterwards.
                    if (servers._ftp_servertype != null && servers._ftp_servertype.equals("ftpes")) {
                        // FTPES: the listening socket is created without SSL
                        socketHelper.serverData.general_ssl_enablessl = false;
                        serverSocket = socketHelper.openPrimaryServerSocket();
                        socketHelper.serverData.general_ssl_enablessl = true;
                    } else {
                        //normal setup
                        serverSocket = socketHelper.openPrimaryServerSocket();
                    }

                    if (serverSocket == null) {
                        stopWithLog("Error, no server could be created.", null);
                        return;
                    }

                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    try {
                        Thread.sleep(200);
                    } catch (Exception ex) {
                    }

                    logger.logUpdate("Listening for connections.", null);

                    // Counts consecutive accept failures and resets on each success, so the 11th
                    // failure in a row ends the loop.
                    int errorAccept = 0;
                    while (running) {
                        try {
                            Socket socket = serverSocket.accept();

                            socketHelper.vibrateOnConnect();

                            SessionThread ClientThreadInstance = new SessionThread(
                                    socket, new NormalDataSocketFactory(FtpServerThread.this), SessionThread.Source.LOCAL
                            );
                            // The encoding is applied only if it is set and Charset.forName
                            // accepts it; an unknown name throws, is ignored, and the session
                            // keeps its default.
                            if (!servers._ftp_encoding.equals("")) {
                                try {
                                    if (Charset.forName(servers._ftp_encoding) != null) {
                                        ClientThreadInstance.setEncoding(servers._ftp_encoding);
                                    }
                                } catch (Exception Ex) {
                                }
                            }
                            // Every session starts at "/" with no user name.
                            ClientThreadInstance.chrootDir = new File("/");
                            ClientThreadInstance.workingDir = new File("/");
                            ClientThreadInstance._DataSaveServers = servers;
                            ClientThreadInstance.username = "";
                            ClientThreadInstance._ClassThreadFTP = FtpServerThread.this;
                            ClientThreadInstance.start();
                            addSession(ClientThreadInstance);
                            errorAccept = 0;
                        } catch (Exception ex2) {
                            errorAccept++;
                            // After stop closes the socket, accept throws while running is false,
                            // so nothing is logged and the loop exits.
                            if (running) {
                                logger.logError("Error accepting/binding socket: " + ex2.toString(), null);
                            }

                            if (errorAccept > 10) {
                                break;
                            }

                        }

                    }

                    try { serverSocket.close(); } catch (Exception e) { } // stop may have run before the socket was open
                    socketHelper.removePortForwardingRules();

                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    // Reaching here with running still true means accept failed too often.
                    if (running && servers.general_respawnonerror) {
                        logger.logUpdate("Respawning...", "");
                        restart();
                    } else {
                        if (running) {
                            stop();
                        }
                    }

                } catch (Exception ex) {
                    stopWithLog("Error: " + ex.getMessage(), null);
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
            // Closing the socket unblocks accept; if no socket was ever created, the exception is
            // swallowed.
            serverSocket.close();
        } catch (Exception ex) {
        }

        try {
            //shutting down session threads
            closeSessions();
        } catch (Exception ex) {
        }

        logger.logUpdate("Listening stopped...", "");

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    private void closeSessions() {
        // Uses the same monitor as addSession, so the list cannot change during iteration.
        synchronized (this) {
            for (SessionThread thread : sessions) {
                if (thread != null) {
                    thread.closeDataSocket();
                    thread.closeSocket();
                }
            }
        }
    }

    /**
     * Sessions that are no longer alive are joined, which returns at once, have their sockets
     * closed and are removed before the new session is added. This keeps the list from growing
     * with dead threads.
     */
    public void addSession(SessionThread ct) {
        synchronized (this) {
            List<SessionThread> dead_sessions = new ArrayList<SessionThread>();
            for (SessionThread thread : sessions) {
                if (!thread.isAlive()) {
                    try {
                        thread.join();
                        dead_sessions.add(thread);
                        thread.closeSocket();
                    } catch (InterruptedException e) {
                    }
                }
            }
            for (SessionThread thread : dead_sessions) {
                sessions.remove(thread);
            }
            sessions.add(ct);
        }
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadFTP";
    }

}
