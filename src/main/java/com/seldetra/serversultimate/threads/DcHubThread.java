/*
 * Adapts ServerLauncher to this server type with no behaviour of its own: the constructor forwards
 * context, settings and server record, and the overrides return "ClassThreadDCHub" and pack
 * "packb".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class DcHubThread extends ServerLauncher {
    public DcHubThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDCHub";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
