/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadIceCast. */
package com.seldetra.serversultimate.threads;

/**
 * Inherits the default startServer, stop and restart from ServerLauncher, so this server runs in
 * the pack app and this object only sends it broadcasts and follows its status.
 */
public class IceCastServerThread extends ServerLauncher {

    public IceCastServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    /**
     * Sent to the pack as thread_class, and compared with the "from" extra of each status
     * broadcast, so it must match the name the pack reports.
     */
    @Override
    public String getThreadClassName() { return "ClassThreadIceCast"; }

    @Override
    public String getPackName() { return "packb"; }
}
