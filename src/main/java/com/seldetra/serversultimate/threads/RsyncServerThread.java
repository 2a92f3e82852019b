/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packa runs ClassThreadRsync. */
package com.seldetra.serversultimate.threads;

/**
 * Handled by the rsync pack, which is a different pack from the other types here; startServer
 * stops with a logged error when that package is not installed.
 */
public class RsyncServerThread extends ServerLauncher {

    public RsyncServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadRsync"; }

    /**
     * Decides the target package com.seldetra.serversultimate.packa for the start, stop and
     * restart broadcasts and for the installed check.
     */
    @Override
    public String getPackName() { return "packa"; }
}
