/*
 * Declares a launcher subclass that only supplies a fixed thread class name and pack name.
 * Construction passes straight to ServerLauncher, and starting and stopping are inherited
 * unchanged.
 */
package com.seldetra.serversultimate.threads;

public class DlnaServerThread extends ServerLauncher {

    public DlnaServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDLNA";
    }

    @Override
    public String getPackName() {
        return "packa";
    }

}
