/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadTorrentDownloader. */
package com.seldetra.serversultimate.threads;

/**
 * Adds nothing to ServerLauncher except the two names below; the constructor hands context,
 * settings and server data to the base unchanged.
 */
public class TorrentDownloaderServer extends ServerLauncher {

    public TorrentDownloaderServer(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadTorrentDownloader"; }

    /**
     * "packb" is also returned by WebSocketServer, so both launchers name the same pack.
     */
    @Override
    public String getPackName() { return "packb"; }
}
