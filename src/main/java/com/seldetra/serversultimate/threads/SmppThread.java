/*
 * Declares a server launcher that only overrides the thread class name and the pack name "packb",
 * so starting and stopping come from ServerLauncher unchanged.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class SmppThread extends ServerLauncher {
	public SmppThread(Context context, DataSaveSettings datasavesettings, DataSaveServers datasaveservers) {
		super(context, datasavesettings, datasaveservers);
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadSMPP";
	}
	
	@Override
	public String getPackName() {
		return "packb";
	}
}
