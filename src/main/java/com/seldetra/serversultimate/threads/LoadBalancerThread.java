/*
 * Declares this server type to ServerLauncher only by name: the three constructor arguments go
 * straight to the base class, and the two overrides return the constant thread class name and the
 * pack "packb".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class LoadBalancerThread extends ServerLauncher {
    public LoadBalancerThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadLoadBalancer";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
