/*
 * Gives ServerLauncher just a thread class name and a pack name; all other behaviour, including
 * start and stop, is inherited unchanged.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class TtServerThread extends ServerLauncher {

    public TtServerThread(Context cont, DataSaveSettings _ss, DataSaveServers _servers) {
        super(cont, _ss, _servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadTT";
    }

    /**
     * The returned key is used by the inherited launcher logic.
     */
    @Override
    public String getPackName() {
        return "packb";
    }

}
