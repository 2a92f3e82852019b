/*
 * Registers the Styx server type with the shared launcher by giving only its class name and pack
 * key; starting and stopping are inherited from ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class StyxThread extends ServerLauncher {

    public StyxThread(Context context, DataSaveSettings _settings, DataSaveServers _servers) {
        super(context, _settings, _servers);

    }


    @Override
    public String getThreadClassName() {
        return "ClassThreadStyx";
    }

    /**
     * Fixed key, different from the NTP launcher's "packe", returned the same on every call.
     */
    @Override
    public String getPackName() {
        return "packb";
    }

}
