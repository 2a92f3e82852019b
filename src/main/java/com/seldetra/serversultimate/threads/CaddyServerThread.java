/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packc runs ClassThreadCaddy. */
package com.seldetra.serversultimate.threads;

public class CaddyServerThread extends ServerLauncher {

    public CaddyServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss, java.util.ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini> serversMini) {
        // Uses the four-argument ServerLauncher constructor, which also receives the serversMini
        // list; this class keeps no reference of its own to it.
        super(appContext, setd, dss, serversMini);
    }

    /**
     * Both overrides return constants, so every instance names the same thread class and pack.
     */
    @Override
    public String getThreadClassName() { return "ClassThreadCaddy"; }

    @Override
    public String getPackName() { return "packc"; }
}
