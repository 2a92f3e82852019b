/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadMineCraft. Not in the catalogue; the pack letter is assumed. */
package com.seldetra.serversultimate.threads;

public class MinecraftServer extends ServerLauncher {

    public MinecraftServer(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadMineCraft"; }

    @Override
    public String getPackName() { return "packb"; }
}
