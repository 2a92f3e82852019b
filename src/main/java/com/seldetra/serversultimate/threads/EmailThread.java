/*
 * Declares a server launcher that reports the thread class name "ClassThreadEmail" and the pack
 * name "packa"; all other behaviour comes from ServerLauncher.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class EmailThread extends ServerLauncher {
	
	public EmailThread(Context context, DataSaveSettings ds, DataSaveServers srv) {
		super(context, ds, srv);
	}
	
	@Override
	public String getThreadClassName() {
		return "ClassThreadEmail";
	}

	@Override
	public String getPackName() {
		return "packa";
	}
}
