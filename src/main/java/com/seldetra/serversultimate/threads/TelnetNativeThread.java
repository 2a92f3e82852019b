/*
 * Extends ServerLauncher without start or stop logic of its own, overriding only the thread class
 * name "ClassThreadTelnetNative" and the pack name "packe".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class TelnetNativeThread extends ServerLauncher {
	
	public TelnetNativeThread(Context context, DataSaveSettings _dss, DataSaveServers _dsm) {
		super(context, _dss, _dsm);
	}
	
	@Override
	public String getThreadClassName() {
		return "ClassThreadTelnetNative";
	}

	@Override
	public String getPackName() {
		return "packe";
	}
}
