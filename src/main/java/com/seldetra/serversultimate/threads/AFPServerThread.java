/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadAFP. Not in the catalogue; the pack letter is assumed. */
package com.seldetra.serversultimate.threads;

public class AFPServerThread extends ServerLauncher {

    public AFPServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadAFP"; }

    @Override
    public String getPackName() { return "packb"; }
}
