/*
 * Registers the NFS server type with the ServerLauncher base, overriding only its thread class
 * name and the pack name "packb"; start and stop are not overridden here, so they come from
 * ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class NfsThread extends ServerLauncher {
    public NfsThread(Context contextt, DataSaveSettings settingss, DataSaveServers serverss) {
        super(contextt, settingss, serverss);
    }
    @Override
    public String getThreadClassName() {
        return "ClassThreadNFS";
    }
    @Override
    public String getPackName() { return "packb"; }

}
