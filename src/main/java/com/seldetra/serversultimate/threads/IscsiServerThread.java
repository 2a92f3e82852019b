/*
 * Supplies a fixed thread class name and pack name to ServerLauncher and otherwise inherits its
 * behaviour, including starting and stopping, unchanged.
 */
package com.seldetra.serversultimate.threads;

public class IscsiServerThread extends ServerLauncher {

    public IscsiServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadiSCSI"; }

    @Override
    public String getPackName() { return "packb"; }
}
