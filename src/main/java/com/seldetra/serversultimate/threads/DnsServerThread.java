/*
 * Runs a DnsServer on the configured primary port from a worker thread and keeps it alive until
 * stop clears the running flag. startServer reports the server as started at once, before the
 * worker has created anything. The worker then opens the server, sets up port forwarding, UPnP and
 * networking, and polls the flag; on exit it undoes those three steps. dnsLock keeps creation and
 * shutdown from overlapping.
 */
package com.seldetra.serversultimate.threads;

import android.util.Log;

public class DnsServerThread extends ServerLauncher {

    com.seldetra.serversultimate.dns.DnsServer dnsServer=null;
    private final Object dnsLock=new Object();

    public DnsServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDNS";
    }

    @Override
    public boolean startServer() {
        logger.sendStatus( "Starting server", "starting");
        this.running=true;

        serverThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch(Exception e) {}

                try {
                    // Checking running again under the lock means a stop that lands during the 200
                    // ms delay prevents the server from being created at all.
                    synchronized (dnsLock) {
                        if (!running) return;
                        dnsServer=new com.seldetra.serversultimate.dns.DnsServer( servers.general_port1, DnsServerThread.this);
                        dnsServer.start();
                    }

                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    while (running) { try { Thread.sleep(500); } catch (InterruptedException ignored) { } }

                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();
                } catch (Exception e) {
                    stopWithLog( "Error: "+e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        logger.sendStatus( "Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus( "Stopping server", "stopping");
        // Holding dnsLock waits out any creation in progress, so the server just built is the one
        // that gets closed.
        synchronized (dnsLock) {
            running=false;

            try {  dnsServer.close(); } catch (Exception e) { Log.e("stopThread","1",e); }
        }

        logger.sendStatus( "Server stopped", "stopped");
        return true;
    }
}
