/*
 * Registers nothing but names with ServerLauncher: the constructor forwards context, settings and
 * server record, and the overrides return "ClassThreadWebDAV" and "packb", leaving start and stop
 * to the base class.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class WebDavThread extends ServerLauncher {
    public WebDavThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadWebDAV";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
