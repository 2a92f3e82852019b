/*
 * Inherits all launching behaviour from ServerLauncher and contributes only two constants, the
 * thread class name and the pack name "packb".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class SmbNativeThread extends ServerLauncher {
    /**
     * Unlike the plain SMB launcher, it accepts a DataSaveServersMini list and forwards it to the
     * base constructor.
     */
    public SmbNativeThread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers, ArrayList<DataSaveServersMini> serversmini) {
        super(context, dataSaveSettings, servers, serversmini);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadSMBNative";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
