/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadWebSocket. */
package com.seldetra.serversultimate.threads;

/**
 * Only the thread class name and pack name differ from ServerLauncher; the constructor forwards
 * its three arguments unchanged.
 */
public class WebSocketServer extends ServerLauncher {

    public WebSocketServer(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadWebSocket"; }

    /**
     * "packb" is also returned by TorrentDownloaderServer.
     */
    @Override
    public String getPackName() { return "packb"; }
}
