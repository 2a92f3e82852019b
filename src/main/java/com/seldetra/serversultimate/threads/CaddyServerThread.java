/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packc runs ClassThreadCaddy. */
package com.seldetra.serversultimate.threads;

public class CaddyServerThread extends ServerLauncher {

    public CaddyServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss, java.util.ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini> hook_server_connect) {
        super(appContext, setd, dss, hook_server_connect);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadCaddy"; }

    @Override
    public String getPackName() { return "packc"; }
}
