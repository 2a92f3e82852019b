package com.seldetra.serversultimate.threads;

public class MySqlServerThread extends ServerLauncher {

    public MySqlServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss, java.util.ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini> hook_server_connect) {
        super(appContext, setd, dss, hook_server_connect);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadMySQL"; }

    @Override
    public String getPackName() { return "packc"; }
}
