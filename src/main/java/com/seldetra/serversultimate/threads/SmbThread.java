/*
 * Supplies ServerLauncher with the fixed thread class name "ClassThreadSMB" and pack name "packb";
 * the constructor only forwards context, settings and the server record, so all start and stop
 * behaviour comes from the base class.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class SmbThread extends ServerLauncher {
    public SmbThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadSMB";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
