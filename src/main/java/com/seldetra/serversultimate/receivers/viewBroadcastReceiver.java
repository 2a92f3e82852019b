/*
 * Starts serviceAll after the device finishes booting, but only when the saved start-on-boot
 * setting is on and the service is not already running. Other broadcast actions do nothing, and
 * any exception in the handler is caught and discarded.
 */
package com.seldetra.serversultimate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.serviceAll;

public class viewBroadcastReceiver extends BroadcastReceiver {
		
	@Override
	public void onReceive(Context context, Intent intent) {
		try {					

			String action = "";
			try {
				action = intent.getAction();
			} catch (Exception e) {}
			
			
			if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {					
								
				// Settings are read from saved data on each boot broadcast.
				boolean startOnBoot = DataSaveUtils.loadDataSaveAll(context)._data_settings.settings_startonboot;				
				
				if(startOnBoot && !NetworkUtils.isServiceRunning(context)) {					
					Intent ss1 = new Intent(context, serviceAll.class);
					// The extras type=boot and what=startstop mark this start as a boot request.
					ss1.putExtra("type", "boot");
					ss1.putExtra("what", "startstop");
					context.startService(ss1);					
				}
				
			}	
		
		} catch (Exception e) {				
			String test = "err:" + e.getMessage();
		}
			
	}
	
}
