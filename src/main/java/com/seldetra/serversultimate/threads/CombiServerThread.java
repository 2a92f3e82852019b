/*
 * Binds a ServerLauncher to one server type by name: the constructor forwards everything to the
 * base class, and the overrides return the fixed thread class name and the pack name "packc".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class CombiServerThread extends ServerLauncher {
    /**
     * Takes a DataSaveServersMini list besides the single server record and passes both on.
     */
    public CombiServerThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers, ArrayList<DataSaveServersMini> serversMini) {
        super(context, dataSaveSettings, servers, serversMini);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadCombi1";
    }

    @Override
    public String getPackName() {
        return "packc";
    }
}
