/*
 * Supplies a fixed thread class name and pack name to ServerLauncher. Unlike the other launchers
 * here, its constructor also forwards a list of DataSaveServersMini entries through the
 * four-argument parent constructor.
 */
package com.seldetra.serversultimate.threads;

public class MySqlServerThread extends ServerLauncher {

    public MySqlServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss, java.util.ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini> serversMini) {
        super(appContext, setd, dss, serversMini);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadMySQL"; }

    @Override
    public String getPackName() { return "packc"; }
}
