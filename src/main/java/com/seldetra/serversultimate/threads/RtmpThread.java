/*
 * Declares the RTMP server as a ServerLauncher with no behaviour of its own, overriding only the
 * fixed thread class name and pack name strings it returns.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class RtmpThread extends ServerLauncher {
    public RtmpThread(Context c, DataSaveSettings dsc, DataSaveServers dscs) {
        super(c, dsc, dscs);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadRTMP";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
