/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadRadius. Not in the catalogue; the pack letter is assumed. */
package com.seldetra.serversultimate.threads;

public class RadiusServerThread extends ServerLauncher {

    public RadiusServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadRadius"; }

    @Override
    public String getPackName() { return "packb"; }
}
