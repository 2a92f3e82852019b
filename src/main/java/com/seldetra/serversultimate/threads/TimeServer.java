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
import java.net.Socket;

public class TimeServer extends ServerLauncher {
    /** Seconds from 1900-01-01 to 1970-01-01. */
    static final long SECONDS_1900_TO_1970 = 2208988800L;

    public TimeServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public boolean startServer() {
        return startAccepting(new ClientHandler() {
            public void serve(Socket socket) throws Exception {
                try (Socket client = socket) {
                    logger.logUpdate("Sending time.", client);
                    DataOutputStream out = new DataOutputStream(client.getOutputStream());
                    out.writeInt((int) (System.currentTimeMillis() / 1000 + SECONDS_1900_TO_1970));
                    out.flush();
                }
            }
        });
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running = false;
        try {
            listenSocket.close();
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
