/*
 * Supplies a fixed thread class name and pack name to ServerLauncher and inherits start and stop.
 * The pack name is the same one TelnetServerThread returns.
 */
package com.seldetra.serversultimate.threads;

public class SshServerThread extends ServerLauncher {

    public SshServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadSSH"; }

    @Override
    public String getPackName() { return "packe"; }
}
