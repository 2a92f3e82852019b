/*
 * Declares a server launcher with no logic of its own beyond its thread class name and the pack
 * name "packb"; everything else comes from ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class MemcachedServer extends ServerLauncher {


    public MemcachedServer(Context context, DataSaveSettings data_settings, DataSaveServers servers) {
		super(context, data_settings, servers);
    }


	@Override
	public String getThreadClassName() {
		return "ClassThreadMemcached";
	}


	@Override
	public String getPackName() {
		return "packb";
	}

}
