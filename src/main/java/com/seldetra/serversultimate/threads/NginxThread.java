/*
 * Declares a server launcher that reports the thread class name "ClassThreadNginx" and the pack
 * name "packc", and passes its extra list of DataSaveServersMini entries to the four-argument
 * ServerLauncher constructor; everything else is inherited.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class NginxThread extends ServerLauncher {
	
	public NginxThread(Context context, DataSaveSettings ds, DataSaveServers srv, ArrayList<DataSaveServersMini> psvr) {
		super(context, ds, srv, psvr);
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadNginx";
	}

	@Override
	public String getPackName() {
		return "packc";
	}

}
