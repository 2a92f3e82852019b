/*
 * Runs a listener-based server on the launcher's lifecycle. startServer spawns a worker thread
 * that sets up port forwarding, UPnP and networking, opens a ServerSocketListener on
 * general_port1, then sleeps in 500 ms steps until running turns false. The worker then removes
 * those three again. stop only clears running and stops the listener, so the teardown finishes
 * later on the worker, not inside stop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.server.core.listeners.ServerSocketListener;

public class X11Server extends ServerLauncher {
    public X11Server(Context mcontext, DataSaveSettings msettings, DataSaveServers mservers) {
        super(mcontext, msettings, mservers);
    }

    /**
     * Assigned only on the worker thread, so it stays null until that thread reaches the listener
     * setup. stop relies on its catch when it is still null.
     */
    ServerSocketListener listener = null;

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    listener = new ServerSocketListener(context, servers.general_port1, null, X11Server.this);
                    listener.startListening();

                    logger.logUpdate("Listening for connections...", "");

                    while (running)
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException interruptedexception) {
                        }
                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                } catch (Exception e) {
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        // Reported as soon as the worker is launched, before the listener is open. Setup failures
        // surface afterwards through stopWithLog with the exception message.
        logger.sendStatus("Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");

        running = false;
        try {
            listener.stopListening();
        } catch (Exception e) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadX11";
    }

}
