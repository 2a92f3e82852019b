/*
 * Supplies a fixed thread class name and pack name to ServerLauncher and inherits start and stop.
 * It returns the same pack name as SshServerThread.
 */
package com.seldetra.serversultimate.threads;

public class TelnetServerThread extends ServerLauncher {

    public TelnetServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadTelnet"; }

    @Override
    public String getPackName() { return "packe"; }
}
