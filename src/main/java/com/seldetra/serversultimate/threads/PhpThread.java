/*
 * Extends ServerLauncher without start or stop logic of its own. Unlike the single-server
 * variants, it passes a list of DataSaveServersMini entries to the four-argument base constructor,
 * and reports "ClassThreadPHP" and pack "packc".
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

public class PhpThread extends ServerLauncher {
	
	public PhpThread(Context context, DataSaveSettings _dss, DataSaveServers _dsm, ArrayList<DataSaveServersMini> _dsml) {
		super(context, _dss, _dsm, _dsml);
	}
	
	@Override
	public String getThreadClassName() {
		return "ClassThreadPHP";
	}

	@Override
	public String getPackName() {
		return "packc";
	}

}
