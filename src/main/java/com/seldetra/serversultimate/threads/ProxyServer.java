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

import java.net.Socket;

public class ProxyServer extends ServerLauncher {
    public ProxyServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public boolean startServer() {
        return startAccepting(new ClientHandler() {
            public void serve(Socket socket) {
                new ProxyHandler(ProxyServer.this, servers, socket).start();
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
        return "ClassThreadProxy";
    }
}
