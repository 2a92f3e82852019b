/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packb runs ClassThreadLPD. */
package com.seldetra.serversultimate.threads;

/**
 * Runs in the pack app: the inherited startServer checks that the pack is installed, then
 * broadcasts a start command with the settings and the server record.
 */
public class LPDServerThread extends ServerLauncher {

    public LPDServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    /**
     * This name picks the class the pack runs, and the status receiver ignores any broadcast whose
     * "from" differs from it.
     */
    @Override
    public String getThreadClassName() { return "ClassThreadLPD"; }

    @Override
    public String getPackName() { return "packb"; }
}
