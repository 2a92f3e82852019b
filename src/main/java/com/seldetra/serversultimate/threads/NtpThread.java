/*
 * Registers the NTP server type with the shared launcher by giving only its class name and pack
 * key; starting and stopping are inherited from ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class NtpThread extends ServerLauncher {

    public NtpThread(Context context, DataSaveSettings _settings, DataSaveServers _servers) {
        super(context, _settings, _servers);

    }


    @Override
    public String getThreadClassName() {
        return "ClassThreadNTP";
    }

    /**
     * Fixed key, different from the Styx launcher's "packb", returned the same on every call.
     */
    @Override
    public String getPackName() {
        return "packe";
    }

}
