/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packa runs ClassThreadCVS. */
package com.seldetra.serversultimate.threads;

/**
 * Adds no fields or logic of its own; everything beyond the two names comes from ServerLauncher.
 */
public class CVSServerThread extends ServerLauncher {

    public CVSServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        // Hands the context, settings and server record to the three-argument ServerLauncher
        // constructor unchanged.
        super(appContext, setd, dss);
    }

    /**
     * Both overrides return constants, so every instance names the same thread class and pack.
     */
    @Override
    public String getThreadClassName() { return "ClassThreadCVS"; }

    @Override
    public String getPackName() { return "packa"; }
}
