/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packa runs ClassThreadVNC. */
package com.seldetra.serversultimate.threads;

/**
 * Only the thread class name and pack name differ from ServerLauncher; the constructor forwards
 * its three arguments unchanged.
 */
public class VNCServerThread extends ServerLauncher {

    public VNCServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadVNC"; }

    /**
     * "packa" is also returned by UnisonServerThread and VPNServerThread.
     */
    @Override
    public String getPackName() { return "packa"; }
}
