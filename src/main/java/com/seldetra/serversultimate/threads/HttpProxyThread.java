/*
 * Declares the HTTP proxy server as a ServerLauncher that adds no behaviour of its own, overriding
 * only the fixed thread class name and pack name strings it returns.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class HttpProxyThread extends ServerLauncher {
    public HttpProxyThread(Context c, DataSaveSettings dsc, DataSaveServers dscs) {
        super(c, dsc, dscs);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadHTTPProxy";
    }

    @Override
    public String getPackName() {
        return "packb";
    }
}
