/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadRTMPProxy. */
package com.seldetra.serversultimate.threads;

/**
 * Pack type: with a non-empty pack name, the inherited stop and restart broadcast commands to
 * com.seldetra.serversultimate.packb rather than stopping anything in this process.
 */
public class RTMPProxyServerThread extends ServerLauncher {

    public RTMPProxyServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    /**
     * Sent as thread_class in every command and used to filter the pack's status broadcasts, so
     * the pack must report under exactly this name.
     */
    @Override
    public String getThreadClassName() { return "ClassThreadRTMPProxy"; }

    @Override
    public String getPackName() { return "packb"; }
}
