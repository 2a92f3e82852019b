/*
 * Registers the Telnet server type on top of ServerLauncher, supplying only its thread class name
 * and pack name; all start and stop behavior is inherited.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class TelnetThread extends ServerLauncher {
	
	public TelnetThread(Context context1, DataSaveSettings settings1, DataSaveServers servers1) {
		super(context1, settings1, servers1);
	}
	
	 @Override
	 public String getThreadClassName() {
         return "ClassThreadTelnet";
    }
	 
	 @Override
	 public String getPackName() {
         return "packe";
	 }
}
