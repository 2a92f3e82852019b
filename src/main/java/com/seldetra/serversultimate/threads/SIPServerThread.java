/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packd runs ClassThreadSIP. */
package com.seldetra.serversultimate.threads;

/**
 * Runs in the pack app; the launcher only marks it running and waits for the pack's "stopped"
 * status broadcast, which clears running and unregisters the receiver.
 */
public class SIPServerThread extends ServerLauncher {

    public SIPServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadSIP"; }

    /**
     * Not empty, so stop sends "stop" to com.seldetra.serversultimate.packd instead of reporting
     * the stop itself, as long as that pack is installed.
     */
    @Override
    public String getPackName() { return "packd"; }
}
