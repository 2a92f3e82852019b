/*
 * Turns a plugin "fire setting" broadcast into a command for serviceAll. It reads an options
 * bundle from the intent, fills any missing entry with a default, and branches on the action
 * string. Service actions start, stop or toggle serviceAll directly, while log and server actions
 * start serviceAll with an intent that carries the action and the chosen server lists. The fields
 * hold the values parsed from the latest broadcast, and each is reset to a non-null value before
 * use.
 */
package com.seldetra.serversultimate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.serviceAll;

import java.util.ArrayList;

public class listenerLocale extends BroadcastReceiver {

	String action = "";
	Bundle localeBundle = null;
	
	ArrayList<String> localServers = new ArrayList<String>();

	String remoteServer = "";
	ArrayList<String> remoteServers = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {

		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {

			// The bundle is only looked up when the intent has extras; any exception here leaves
			// localeBundle unchanged.
			if (intent.getExtras() != null) {
				try {
					localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
				} catch (Exception e) {
				}
			}
			
			// An empty bundle makes every lookup below return null, so each setting falls back to
			// its default instead of failing.
			if(localeBundle==null) {				
				localeBundle = new Bundle();
			}
			
			action = localeBundle.getString("SETT_DOWHAT");
			// With no stored action the default is startserver, which reaches the local-server
			// branch with a possibly empty server list.
			if(action==null) {
				action="startserver";
			}
			
			localServers = localeBundle.getStringArrayList("SETT_LOCALSERVERS_SERVERS");
			if(localServers==null) {				
				localServers = new ArrayList<String>();
			}
			
			remoteServer = localeBundle.getString("SETT_REMOTESERVERS_SERVER_REMOTE");
			if(remoteServer==null) {				
				remoteServer = "";
			}
			remoteServers = localeBundle.getStringArrayList("SETT_REMOTESERVERS_SERVERS");
			if(remoteServers==null) {				
				remoteServers = new ArrayList<String>();
			}
			
			// Exceptions from starting or stopping the service are swallowed, so a failed request
			// ends the broadcast quietly.
			if(action.equals("startservice")) {
				
				try {
					context.startService(new Intent(context, serviceAll.class));
				} catch (Exception e) {}
				
			} else if(action.equals("stopservice") || action.equals("exit")) {
				
				try {
					context.stopService(new Intent(context, serviceAll.class));
				} catch (Exception e) {}
				
			} else if(action.equals("switchservice")) {
				
				// switchservice toggles the service: stop it if it is running, otherwise start it.
				if(NetworkUtils.isServiceRunning(context)) {
					
					try {
						context.stopService(new Intent(context, serviceAll.class));
					} catch (Exception e) {}
					
				} else {
					
					try {
						context.startService(new Intent(context, serviceAll.class));
					} catch (Exception e) {}
					
				}
				
			} else if(action.equals("sendlog")) {
				
				// The log request carries no server list, unlike the server actions below.
				Intent intent2 = new Intent(context, serviceAll.class);
				intent2.putExtra("req_from", "locale");
				intent2.putExtra("type", "action");
				intent2.putExtra("what", "sendlog");				
				
				context.startService(intent2);
				
			} else if(action.equals("switchserver") || action.equals("startserver") || action.equals("stopserver") || action.equals("restartserver") || action.equals("switchallservers") || action.equals("startallservers") || action.equals("stopallservers") || action.equals("restartallservers") || action.equals("sendlog")) {
				
				// The action name is passed unchanged as "what", and the local server list (empty
				// if unset) goes under "servers".
				Intent intent2 = new Intent(context, serviceAll.class);
				intent2.putExtra("req_from", "locale");
				intent2.putExtra("type", "action");
				intent2.putExtra("what", action);
				intent2.putExtra("servers", localServers);
				context.startService(intent2);								
				
			} else if(action.equals("switchremoteserver") || action.equals("startremoteserver") || action.equals("stopremoteserver") || action.equals("restartremoteserver") || action.equals("switchallremoteservers") || action.equals("startallremoteservers") || action.equals("stopallremoteservers") || action.equals("restartallremoteservers") || action.equals("sendremotelog")) {
				
				// Remote actions send both the single remote server (empty string if unset) and
				// the remote server list; an action matching no branch does nothing.
				Intent intent2 = new Intent(context, serviceAll.class);
				intent2.putExtra("req_from", "locale");
				intent2.putExtra("type", "action");
				intent2.putExtra("what", action);
				intent2.putExtra("remote_server", remoteServer);
				intent2.putExtra("remote_servers", remoteServers);
				context.startService(intent2);								

			}
			
		}

	}
	
}
