/*
 * Declares a ServerLauncher subclass that adds no logic. The constructor forwards context,
 * settings and server data to the superclass, and the two overrides return constant identifier
 * strings.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class MongoDbServer extends ServerLauncher {

    public MongoDbServer(Context mcontext, DataSaveSettings msettings, DataSaveServers mservers) {
        super(mcontext, msettings, mservers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadMongoDB";
    }

    @Override
    public String getPackName() {
        return "packd";
    }

}
