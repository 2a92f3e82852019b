/*
 * Registers the OGG server type on top of ServerLauncher, supplying only its thread class name and
 * pack name; all start and stop behavior is inherited.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class OggThread extends ServerLauncher {
	
	public OggThread(Context context1, DataSaveSettings settings1, DataSaveServers servers1) {
		super(context1, settings1, servers1);
	}
    
    @Override
    public String getThreadClassName() {
                return "ClassThreadOGG";
    }
    
    @Override
    public String getPackName() {
                return "packa";
    }
}
