package com.seldetra.serversultimate.threads;

import android.util.Log;

public class DnsServerThread extends ServerLauncher {

    com.seldetra.serversultimate.dns.DnsServer dnsServer=null;

    public DnsServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDNS";
    }

    @Override
    public boolean start3() {
        logger.status( "Starting server", "starting");
        this.running=true;

        serverThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch(Exception e) {}

                try {
                    dnsServer=new com.seldetra.serversultimate.dns.DnsServer( serverData.general_port1, DnsServerThread.this);
                    dnsServer.start();

                    helper.open();
                    helper.activate();
                    helper.prepare();

                    while (running) { try { Thread.sleep(500); } catch (InterruptedException ignored) { } }

                    helper.closeSockets();
                    helper.releaseSessions();
                    helper.finish();
                } catch (Exception e) {
                    stopWithLog( "Error: "+e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        logger.status( "Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.status( "Stopping server", "stopping");
        running=false;

        try {  dnsServer.close(); } catch (Exception e) { Log.e("stopThread","1",e); }

        logger.status( "Server stopped", "stopped");
        return true;
    }
}
