/*
 * Declares a server launcher that reports the thread class name "ClassThreadNZBDownloader" and the
 * pack name "packb"; all other behaviour comes from ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class NzbDownloaderThread extends ServerLauncher {
	
	public NzbDownloaderThread(Context context, DataSaveSettings ds, DataSaveServers srv) {
		super(context, ds, srv);
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadNZBDownloader";
	}

	@Override
	public String getPackName() {
		return "packb";
	}
}
