/*
 * Serves a cross-domain socket policy document over TCP. startServer's worker opens a server socket
 * through socketHelper and accepts clients until running is cleared or accept errors run past the
 * limit. Clients socketHelper refuses are closed; the rest go to a fixed pool of ten threads. Each
 * PolicyConnection reads a short zero-terminated request and, if it starts with the configured
 * request text, replies with the zero-terminated policy. stop clears running, closes the server
 * socket so the blocking accept fails, and shuts the pool down.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FlashPolicyThread extends ServerLauncher {

    /**
     * Core and maximum size are both 10 and the queue is unbounded, so at most ten clients are
     * handled at once and later ones wait in the queue rather than being rejected.
     */
    ThreadPoolExecutor connectionPool = new ThreadPoolExecutor(10, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Held as a field so stop() can close it from another thread and unblock accept().
     */
    ServerSocket serverSocket;

    public FlashPolicyThread(Context context, DataSaveSettings _dss, DataSaveServers _ds) {
        super(context, _dss, _ds);

    }

    /**
     * The configured file is used only when the built-in setting is off and the file exists; otherwise a
     * built-in policy allowing any domain on any port is returned. It is rebuilt on every matching
     * request, so file edits apply without a restart.
     */
    private String buildPolicyFile() throws Exception
    {
        String s = "";

        if (!servers._flashpolicy_usebuiltinpolicyfile && FileUtils.fileExists(servers._flashpolicy_policyfile)) {
            s = FileUtils.readFileText(servers._flashpolicy_policyfile);
        } else {
            s+= "";
            s+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            s+= "\t<cross-domain-policy xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.adobe.com/xml/schemas/PolicyFileSocket.xsd\">\n";
            s+= "\t<allow-access-from domain=\"*\" to-ports=\"*\" secure=\"false\" />\n";
            s+= "</cross-domain-policy>\n";
        }

        return s;
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        if (connectionPool.isShutdown())
            connectionPool = new ThreadPoolExecutor(10, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // A null socket stops the server with an error before any lifecycle callback
                    // fires.
                    serverSocket = FlashPolicyThread.this.socketHelper.openPrimaryServerSocket();

                    if (serverSocket==null) {
                        stopWithLog("Error, no server could be created.", null);
                        return;
                    }

                    FlashPolicyThread.this.socketHelper.addPortForwardingRules();
                    FlashPolicyThread.this.socketHelper.applyUpnpMappings();
                    FlashPolicyThread.this.socketHelper.startNetworking();

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    FlashPolicyThread.this.logger.logUpdate("Listening for connections...", "");

                    // stop accepting after more than 10 errors in a row
                    int errors = 0;
                    while (running) {
                        try {
                            Socket connection = serverSocket.accept();
                            // The setting is in seconds, e.g. 30 becomes 30000 ms, which bounds
                            // how long readRequest blocks on a silent client.
                            connection.setSoTimeout(servers._flashpolicy_connectiontimeout*1000);

                            socketHelper.vibrateOnConnect();

                            // Refused clients are closed on the accept thread and never reach the
                            // pool.
                            if (!socketHelper.isAddressAllowed(connection)) {
                                FlashPolicyThread.this.logger.logError("IP not allowed.", connection);

                                try {
                                    connection.close();
                                } catch (Exception e1) {
                                }
                            } else {
                                try {
                                    connectionPool.execute(new PolicyConnection(connection));
                                } catch (RuntimeException e1) {
                                    try {
                                        connection.close();
                                    } catch (Exception e2) {
                                    }
                                    throw e1;
                                }
                            }

                            // Any accepted connection, allowed or not, resets the streak, so only
                            // errors with no success between them count.
                            errors = 0;
                        } catch (Exception e) {
                            errors++;
                            // After stop() closes the socket, accept throws; with running false
                            // that error is not logged.
                            if (running)
                                FlashPolicyThread.this.logger.logError("Error socket: " + e.toString(), "");
                        }

                        if (errors > 10)
                            break;
                    }

                    try { serverSocket.close(); } catch (Exception e) { } // stop may have run before the socket was open
                    FlashPolicyThread.this.socketHelper.removePortForwardingRules();
                    FlashPolicyThread.this.socketHelper.removeUpnpMappings();
                    FlashPolicyThread.this.socketHelper.stopNetworking();

                    // running is still true here only when the error limit ended the loop. The
                    // server then respawns if configured, or else stops itself.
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
        // Clearing running before closing the socket makes the accept loop exit quietly rather
        // than log, respawn or stop again.
        running = false;

        try {
            // Closing while accept() blocks makes it throw, which ends the loop. If no socket was
            // ever created, the null goes to the ignored catch.
            serverSocket.close();
        } catch (Exception e) {
        }

        try {
            // Interrupts running handlers; queued connections are discarded without being run.
            connectionPool.shutdownNow();
        } catch (Exception e) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadFlashPolicy";
    }

    /**
     * Handles one accepted client on a pool thread: run opens the streams, handleConnection does
     * one request and reply, and close releases everything.
     */
    class PolicyConnection implements Runnable {
        private Socket socket;

        private BufferedReader reader;
        private PrintWriter writer;

        public PolicyConnection(Socket socket) {
            this.socket = socket;
        }

        // reads up to a zero byte or end of stream, at most 100 characters
        private String readRequest() throws Exception {
            StringBuffer request = new StringBuffer();

            for (;;) {
                // Characters are decoded with the platform default charset. The zero terminator
                // and end of stream both end the request without being stored.
                int b = reader.read();
                if (b == 0 || b == -1) {
                    break;
                }

                request.appendCodePoint(b);
                // A 150-character request stops at 100; startsWith still matches when the
                // configured request text is shorter than the cap.
                if (request.length() >= 100)
                    break;
            }

            // Trimming removes surrounding whitespace such as a trailing newline, so a request
            // sent with a line ending still matches.
            return request.toString().trim();
        }

        private void handleConnection() {
            try {
                String request = readRequest();

                logger.logUpdate("New connection: '" + request + "'.",socket);

                // Non-matching requests are logged but get no reply; the connection then closes.
                if (request.startsWith(servers._flashpolicy_policyrequestdata))
                    sendLine(buildPolicyFile());
            } catch (Exception e) {
                logger.logError("Error: '" + e.getMessage() + "'.",socket);
            }
        }

        public void sendLine(String line) {
            // The reply ends with a zero byte, mirroring the terminator readRequest expects;
            // println then adds a line separator after it.
            writer.println(line + "\0");
            writer.flush();
        }

        public void run() {
            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Autoflush is on, and sendLine also flushes explicitly after each reply.
                writer = new PrintWriter(socket.getOutputStream(), true);
                handleConnection();
            } catch (Exception e) {
                logger.logError("Error: '" + e.getMessage() + "'.",socket);
            } finally {
                // Runs on every path, so the socket is released even when reading or writing
                // fails.
                close();
            }
        }

        public void close() {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
            }

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }

            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
            }

            // Nulling the fields makes a second close() a no-op.
            reader = null;
            writer = null;
            socket = null;
        }
    }

}
