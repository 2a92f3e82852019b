/*
 * Configures ServerLauncher for this server type purely through overrides: the constructor hands
 * context, settings, the server record and the DataSaveServersMini list to the base, and the
 * overrides supply fixed names.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class LighttpdThread extends ServerLauncher {
    /**
     * The mini-server list goes straight to the base constructor.
     */
    public LighttpdThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers, ArrayList<DataSaveServersMini> serversMini) {
        super(context, dataSaveSettings, servers, serversMini);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadLighttpd";
    }

    @Override
    public String getPackName() {
        return "packc";
    }
}
