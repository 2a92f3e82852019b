/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadRadiusProxy. Not in the catalogue; the pack letter is assumed. */
package com.seldetra.serversultimate.threads;

public class RadiusProxyServerThread extends ServerLauncher {

    public RadiusProxyServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadRadiusProxy"; }

    @Override
    public String getPackName() { return "packb"; }
}
