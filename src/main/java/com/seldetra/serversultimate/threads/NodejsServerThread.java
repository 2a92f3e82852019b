/*
 * Supplies only a thread class name and a pack name to ServerLauncher; starting, stopping and
 * everything else are inherited from it unchanged.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class NodejsServerThread extends ServerLauncher {

    public NodejsServerThread(Context cont, DataSaveSettings _ss, DataSaveServers _servers) {
        super(cont, _ss, _servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadNodejs";
    }

    /**
     * The returned key is passed back to the inherited launcher logic.
     */
    @Override
    public String getPackName() {
        return "packf";
    }


}
