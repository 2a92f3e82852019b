/*
 * Turns device events, interval timers, cron schedules, folder changes, incoming broadcasts and
 * HTTP requests into rule executions taken from servers.general_data_rules. startServer starts a
 * worker thread that registers only the receivers, observers, cron jobs and timers for which some
 * rule has a matching _trigger_on value, fires the start rules and then idles while running is
 * true; stop reverses all of it. Events enter through triggerNow/triggerNowWithArg, which match
 * every rule by trigger name plus a per-trigger filter, or through triggerRule/triggerRuleWithArg,
 * which also require one rule's unique id. Both paths end in runRule, which performs the rule's
 * _trigger_dowhat action, mostly by posting to the handler made in the constructor. Several
 * receivers and every timer task keep last-seen state so that state-style triggers fire on changes
 * rather than on every broadcast or poll.
 */
package com.seldetra.serversultimate.threads;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.MailSender;
import com.seldetra.serversultimate.classes.NotificationHelper;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.scheduler.CronJob;
import com.seldetra.serversultimate.store.AppInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rule-driven server whose only work is reacting to events; the receiver fields, the timer, cron,
 * observer and receiver lists, and the sound fields are shared between startServer, stop and
 * runRule.
 */
public class TriggerServer extends ServerLauncher {
	/**
	 * Replaced on every sound action and stopped in stop, so it holds only the most recent sound;
	 * it stays null until the first sound rule runs, and the calls on it sit in try blocks that
	 * absorb that.
	 */
	SoundPool soundPool = null;
	int soundId = 0;
	
	/**
	 * These four lists hold everything created per rule in startServer and startFolderListeners so
	 * that stop can cancel, stop or unregister each item and then clear the list.
	 */
	ArrayList<Timer> timers = new ArrayList<Timer>();
	ArrayList<CronJob> cronJobs = new ArrayList<CronJob>();
	ArrayList<FileObserver> fileObservers = new ArrayList<FileObserver>();
	ArrayList<BroadcastReceiver> intentReceivers= new ArrayList<BroadcastReceiver>();
	
	/**
	 * Like the other plain receivers below, it only forwards a fixed trigger name with no
	 * argument, so every rule with that _trigger_on runs; it is registered only when such a rule
	 * exists.
	 */
	private BroadcastReceiver batteryLowReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  triggerNow("batterylow");
	      }
	 };
	 
	 private BroadcastReceiver batteryOkReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  triggerNow("batteryok");
	      }
	 };
	 
	 private BroadcastReceiver bluetoothConnectedReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  triggerNow("bluetoothconnected");
	      }
	 };
	 
	 private BroadcastReceiver bluetoothDisconnectedReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  triggerNow("bluetoothdisconnected");
	      }
	 };
	 
	 /**
	  * Reacts only to the ringing phone state and passes the caller number, which
	  * triggerMatchingRulesSimple compares by substring against each rule's _trigger_on_line1.
	  */
	 private BroadcastReceiver callReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  try {
	    		  	Bundle extra = intent.getExtras();
	    		  	if (extra == null)
	    		  		return;
	    		  	
	    	        String state = extra.getString(TelephonyManager.EXTRA_STATE);
	    	        if (state == null)
	    	        	return;
	    	        if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING))
	    	        	return;
	            	
	    	        // If the number extra is absent, null reaches the callreceived branch, whose
	    	        // contains call throws; that exception is logged by
	    	        // triggerMatchingRulesSimple, not by the catch below.
	    	        triggerNowWithArg("callreceived", extra.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
	    	  } catch(Exception e) {
	        	  logger.logError("Call received error: "+e.getMessage(),"");
	          }
	      }
	 };
	 
	 private BroadcastReceiver cameraButtonReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  triggerNow("camerabuttonpressed");
	      }
	 };
	 
	 /**
	  * -1 means no dock broadcast seen yet, 0 undocked, 1 docked.
	  */
	 int dockState = -1;
	 private BroadcastReceiver dockReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  try {
				  // A missing extra defaults to -1, which differs from EXTRA_DOCK_STATE_UNDOCKED,
				  // so it counts as docked just like any car or desk dock state.
				  boolean connected = (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) != Intent.EXTRA_DOCK_STATE_UNDOCKED);

				  // Undocking fires only when the stored state is not already 0, while every
				  // docked broadcast fires dockconnected; for example the sequence docked,
				  // undocked, undocked, docked gives connected, disconnected, nothing, connected.
				  if (!connected && (connected ? 1 : 0) != dockState) {
					  dockState = (connected ? 1 : 0);
					  triggerNow("dockdisconnected");
				  } else if (connected) {
					  dockState = (connected ? 1 : 0);
					  triggerNow("dockconnected");
				  }
			  } catch(Exception e) {
				  logger.logError("Docked error: "+e.getMessage(),"");
			  }
		  }
	 };
	
	 private BroadcastReceiver extAppAvailableReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("extappavailable");
		  }
	 };

	 private BroadcastReceiver extAppUnavailableReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("extappsunavailable");
		  }
	 };
	 
	 private BroadcastReceiver gtalkOnlineReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("gtalkonline");
		  }
	 };
	 
	 private BroadcastReceiver gtalkOfflineReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("gtalkoffline");
		  }
	 };
	 
	 /**
	  * Starts at 0, the same value as unplugged, so an unplugged broadcast before any plugged one
	  * fires nothing.
	  */
	 int headsetState;
	 private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  try {
				  // A missing "state" extra reads as 0 (unplugged); any non-zero value fires
				  // headsetplugged on every broadcast, while unplugged fires only after a plugged
				  // state was stored.
				  int state = intent.getIntExtra("state", 0);
				  if (state == 0 && state != headsetState) {
					  headsetState = state;
					  triggerNow("headsetunplugged");
				  } else if (state != 0) {
					  headsetState = state;
					  triggerNow("headsetplugged");
				  }
			  } catch(Exception e) {
				  logger.logError("Headset error: "+e.getMessage(),"");
			  }
		  }
	 };
	 
	 private BroadcastReceiver mediaMountedReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("mediamounted");
		  }
	 };
	 
	 private BroadcastReceiver mediaUnmountedReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("mediaunmounted");
		  }
	 };
	 
	 /**
	  * Empty until the first battery broadcast, then "conn" or "disconn"; ACTION_BATTERY_CHANGED
	  * arrives often and is sticky, so registration delivers the current state at once and this
	  * string filters out repeats.
	  */
	 String powerState = "";
	 private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			 boolean isCharging = false;
			 boolean usbCharge = false;
			 boolean acCharge = false;
			 boolean wirelessCharge = false;
			 try {
				 // A charging or full status counts as power connected even when the plug extra
				 // reports no known source.
				 int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				 isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
						                      || status == BatteryManager.BATTERY_STATUS_FULL;

				 int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				 usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
				 acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
				 // BATTERY_PLUGGED_WIRELESS exists only from API 17, hence the version check
				 // before reading it.
				 try {
					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
						 wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
				 } catch(Exception e) {}
			 } catch(Exception e) {}
			 
			 try {
				 boolean connected = true;
				 // If reading the extras failed, all four flags stay false and the broadcast is
				 // treated as a disconnect.
				 if (!usbCharge && !acCharge && !wirelessCharge && !isCharging) {
					 // Returning when the stored state matches means an unchanged state fires
					 // nothing; only transitions reach the trigger calls below.
					 if (powerState.equals("disconn"))
						 return;
					 else
						 powerState = "disconn";
					 connected = false;
				 } else {
					 if (powerState.equals("conn"))
						 return;
					 else
						 powerState = "conn";
				 }
				 
			  
				 if (connected)
					triggerNow("powerconnected");
				 else
					triggerNow("powerdisconnected");
				} catch(Exception e) {
				  logger.logError("Power received error: "+e.getMessage(),"");
				}
		  }
	 };
	 
	
	 private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("screenoff");
		  }
	 };
	 
	 private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("screenon");
		  }
	 };
	 
	 /**
	  * Passes the unique id of the server that started or stopped; matching rules need an exact
	  * _trigger_on_line1 match. A missing data_type throws and lands in the catch.
	  */
	 private BroadcastReceiver serverStatusReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  try {
				  if (intent.getStringExtra("data_type").equals("stopped")) {
					  String server_uniqueId = intent.getStringExtra("server_uniqueid");
					  triggerNowWithArg("serverstopped", server_uniqueId);
				  } else if (intent.getStringExtra("data_type").equals("started")) {
					  String server_uniqueId = intent.getStringExtra("server_uniqueid");
					  triggerNowWithArg("serverstarted", server_uniqueId);
				  }
			  } catch(Exception e) {
				  logger.logError("Server status error: "+e.getMessage(),"");
			  }
		  }
	 };
	 
	 /**
	  * Rebuilds each server log entry as one text line and hands it to logcontains rules, which
	  * run only when the line contains every ';'-separated fragment of their _trigger_on_line1.
	  */
	 private BroadcastReceiver logReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  try {
				  String server_uniqueId = intent.getStringExtra("server_uniqueid");
				  String server_name = intent.getStringExtra("server_name");
				  String connection_ip = intent.getStringExtra("connection_ip");
				  String data_type = intent.getStringExtra("data_type");
				  String data_message = intent.getStringExtra("data_message");
				  long time = 0;
				  try {
					  // A missing time extra leaves 0, which formats as the epoch in the device
					  // time zone.
					  time = intent.getLongExtra("time", 0);
				  } catch(Exception e) {}
				  SimpleDateFormat sdf = null;				  
				  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				  String time_string = sdf.format(time);
				  
				  String log_string = "";
				  // Lines without a connection IP omit that segment, so fragments that include " -
				  // " around an IP only match connection-related entries.
				  if (connection_ip.equals(""))
		        		 log_string = time_string + " [" + server_uniqueId + "] [" + server_name + "] - " + data_message;
		          else
		        		 log_string = time_string + " [" + server_uniqueId + "] [" + server_name + "] - " + connection_ip + " - " + data_message;
				  
				  // The "err_" prefix lets a rule select error entries; for example fragments
				  // "err_;[abc]" match only error lines from the server with id abc.
				  if (data_type.equals("error") || data_type.equals("error_stop")) {
					  log_string = "err_"+log_string;
				  }

				  triggerNowWithArg("logcontains", log_string);
			  } catch(Exception e) {
				  logger.logError("Servers log status error: "+e.getMessage(),"");
			  }
		  }
	 };	 
	   
	 /**
	  * Registered with the same priority as the call receiver when an smsreceived rule exists, and
	  * unregistered in stop with the others.
	  */
	 private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  // received SMS messages are not handled
		  }
	 };
	 
	 private BroadcastReceiver storageLowReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("storagelow");
		  }
	 };
	 
	 private BroadcastReceiver storageOkReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  triggerNow("storageok");
		  }
	 };
	 
	 /**
	  * -1 means unknown, 0 disconnected, 1 connected; the "-" starting values differ from any real
	  * network and from the empty values stored after a disconnect, so the first broadcast always
	  * fires something.
	  */
	 int wifiState = -1;
	 String wifiSsid = "-";
	 String wifiBssid = "-";
	 private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
			  try {
				  	// Uses the server's own context rather than the receiver's, and reads live
				  	// Wi-Fi state instead of the broadcast extras.
				  	ConnectivityManager connManager = (ConnectivityManager) TriggerServer.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				  	NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				  	WifiManager wifiManager = (WifiManager) TriggerServer.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				  	WifiInfo wifiInf = wifiManager.getConnectionInfo();
				  	boolean connected = false;
				  	
		    		if (wifiInfo.isConnected()) {
		    			connected = true;
		    			
		    			String network_bssid = wifiInf.getBSSID();
		    			String network_ssid = wifiInf.getSSID();
		    					    			
		    			if (network_bssid == null)
		    				network_bssid = "";
		    			if (network_ssid == null)
		    				network_ssid = "";
		    			
		    			// WifiManager returns quoted SSIDs for UTF-8 names, so a name that starts
		    			// with a quote and has at least two characters loses its first and last
		    			// character, turning "\"Home\"" into Home.
		    			if (network_ssid.startsWith("\"") && network_ssid.startsWith("\"") && network_ssid.length()>=2)
		    				network_ssid = network_ssid.substring(1,network_ssid.length()-1);
		    			
		    			//check if we already connected to this network
		    			if (wifiSsid.equals(network_ssid) && wifiBssid.equals(network_bssid))
		    				return;	    			
		    				    			
		    			// Fires before the stored SSID and BSSID are updated; rules match when
		    			// _trigger_on_line1 equals either the SSID or the BSSID.
		    			triggerMatchingRulesSimple("wifinetworkconnected", network_ssid, network_bssid);
		    			
		    			wifiBssid = network_bssid;
		    			wifiSsid = network_ssid;
		    		} else {
		    			//check if we already disconnected from this network
		    			if (wifiSsid.equals("") && wifiBssid.equals(""))
		    				return;
		    			    			
		    			// Passes the last stored network, so disconnect rules can name the network
		    			// that was left; if Wi-Fi was already off at the first broadcast, the
		    			// stored values are still "-".
		    			triggerMatchingRulesSimple("wifinetworkdisconnected",wifiSsid,wifiBssid);
		    			
		    			wifiBssid = "";
		    			wifiSsid = "";
		    		}
		    		            

				  // The early returns above stop repeated broadcasts for the same network and for
				  // an already cleared disconnection, so this block is reached after a change:
				  // wificonnected when a different network is joined, wifidisconnected when the
				  // stored state is not already 0.
				  if (!connected && (connected ? 1 : 0) != wifiState) {
					  wifiState = (connected ? 1 : 0);
					  triggerNow("wifidisconnected");
				  } else {
					  wifiState = (connected ? 1 : 0);
					  triggerNow("wificonnected");
				  }
			  } catch(Exception e) {
				  logger.logError("Received WIFI status error: "+e.getMessage(),"");
			  }
		  }
	 };
	 
	 
	 /**
	  * Built on the constructing thread and used by runRule to post most actions, so those actions
	  * run on that thread's Looper; if construction throws, the field stays null and the later
	  * post calls throw into runRule's catch.
	  */
	 public Handler handler;

	public TriggerServer(Context context, DataSaveSettings in_settings, DataSaveServers in_servers) {
		super(context, in_settings, in_servers);
		
		// Used by checkPublicIp for its lookup; the other network checks call the static
		// requestPost instead.
		locationClient = new LocationClient(context);
		
		try {
			handler = new Handler();
		} catch (Exception e) {}
	}
	
	/**
	 * One instance per timer rule, made as an anonymous subclass; its public fields hold the last
	 * observed result for that rule, -1 or "" meaning not yet observed, and only the check methods
	 * read and write them.
	 */
	abstract class TimerTriggerTask extends TimerTask {
		DataSaveServersRules rules = null;
		
		public int internetState = -1;
		public String publicIp = "";
		public int hostState = -1;
		public int webState = -1;
		
		public TimerTriggerTask(DataSaveServersRules in_rules) {
			super();
			rules = in_rules;
		}
		
		public void run() {
			String isrunning = "passed:"+rules._trigger_on+"/"+rules.general_uniqueid;
			
			// Polling triggers go to a check method that decides whether anything changed; every
			// other timer trigger, such as executexminutes, fires its own rule on each tick.
			if (rules._trigger_on.equals("internetconnected") || rules._trigger_on.equals("internetdisconnected")) {
				//check if internet is connected or not
				checkInternet(this);
			} else if (rules._trigger_on.equals("publicipchanged") || rules._trigger_on.equals("publicipchangedto")) {
				checkPublicIp(this);
			} else if (rules._trigger_on.equals("hostonline") || rules._trigger_on.equals("hostoffline")) {
				//check if host is on/offline
				checkHostStatus(this);
			} else if (rules._trigger_on.equals("webpageavailable") || rules._trigger_on.equals("webpageunavailable")) {
				//check if webpage is available or not
				checkWebpageAvailable(this);
			} else if (rules._trigger_on.equals("webpagecontains")) {
				checkWebpageContains(this);				
			} else {
				// Uses the rule's unique id so one timer runs only its own rule, even when several
				// rules share the same trigger name.
				triggerRule(rules._trigger_on, rules.general_uniqueid);
			}
		}
	}

	/**
	 * Wraps a rule for a CronJob; each scheduled run fires just that rule by trigger name and
	 * unique id.
	 */
	abstract class RunnableTrigger implements Runnable {
		
		DataSaveServersRules rules = null;
		
		public RunnableTrigger(DataSaveServersRules in_rules) {
			super();
			rules = in_rules;
		}
		
		public void run() {
			String isrunning = "passed:"+rules._trigger_on+"/"+rules.general_uniqueid;
			triggerRule(rules._trigger_on, rules.general_uniqueid);
		}
		
	}
	
	
	/**
	 * Receiver for one intentreceivedbroadcast rule, registered for the action in
	 * _trigger_on_line1; _trigger_on_line2 holds required string extras as "key:value;key:value",
	 * _trigger_on_line3 a required package and _trigger_on_line4 a required component class, each
	 * skipped when empty.
	 */
	abstract class ReceiverTrigger extends BroadcastReceiver {
		
		DataSaveServersRules rules = null;
		
		public ReceiverTrigger(DataSaveServersRules in_rules) {
			super();
			rules = in_rules;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean passed = true;
			
			//check extras
			if (!rules._trigger_on_line2.equals("")) {
				String extras = rules._trigger_on_line2;
				// For line2 "mode:on;user:bob" the intent passes only if getStringExtra("mode") is
				// "on" and getStringExtra("user") is "bob"; a missing or non-string extra reads as
				// null and fails.
				String[] extras2 = extras.split("\\;");
				for (String extras3 : extras2) {
					String[] extras4 = extras3.split("\\:");
					// Entries without exactly one colon, such as "a:b:c" or "flag", are skipped,
					// as are entries with an empty key, so they never block a match.
					if (extras4.length==2) {
						if (extras4[0].equals(""))
							continue;
						
						if (!extras4[1].equals(intent.getStringExtra(extras4[0])))
							passed = false;
					}
				}
			}

			//check package
			if (!rules._trigger_on_line3.equals("")) {
				// getPackage returns null when the sender set no package, so a non-empty line3
				// then fails.
				if (!rules._trigger_on_line3.equals(intent.getPackage()))
					passed = false;
			}
			
			//check class name
			if (!rules._trigger_on_line4.equals("")) {
				// A broadcast without an explicit component fails any non-empty class filter.
				if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(rules._trigger_on_line4))
					passed = false;
			}
			
				
			if (passed)
				triggerRule(rules._trigger_on, rules.general_uniqueid);
		}		
	}


	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server","starting");
		
		// Set before the thread starts so its idle loop, and the web trigger loop, see true from
		// their first check.
		running = true;
		
		//Start server
		serverThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Each registration has its own try block, so one refused filter leaves the
					// others working and fails without a log entry.
					if (hasRuleFor("batterylow"))
						try { context.registerReceiver(batteryLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW)); } catch(Exception e) {}
					if (hasRuleFor("batteryok"))
						try { context.registerReceiver(batteryOkReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY)); } catch(Exception e) {}
				    if (hasRuleFor("bluetoothconnected"))
						try { context.registerReceiver(bluetoothConnectedReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED")); } catch(Exception e) {}
				    if (hasRuleFor("bluetoothdisconnected"))
						try { context.registerReceiver(bluetoothDisconnectedReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED")); } catch(Exception e) {}
				    if (hasRuleFor("callreceived")) {
				        IntentFilter f = new IntentFilter();
				        f.addAction("android.intent.action.PHONE_STATE"); 
				        // The priority only affects ordering for ordered broadcasts; for normal
				        // ones it changes nothing.
				        f.setPriority(999); 
				        try { context.registerReceiver(callReceiver, f); } catch(Exception e) {}
				    }
					if (hasRuleFor("camerabuttonpressed"))
						try { context.registerReceiver(cameraButtonReceiver, new IntentFilter(Intent.ACTION_CAMERA_BUTTON)); } catch(Exception e) {}
					// One receiver serves both dock triggers, since it decides in its own code
					// which name to fire.
					if (hasRuleFor("dockconnected") || hasRuleFor("dockdisconnected"))
						try { context.registerReceiver(dockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT)); } catch(Exception e) {}
					if (hasRuleFor("extappavailable")) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							try { context.registerReceiver(extAppAvailableReceiver, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)); } catch(Exception e) {}
						else
							logger.logError("Error starting external apps available, you need at least Android 2.2 to do this.","");
					}
					if (hasRuleFor("extappsunavailable")) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							try { context.registerReceiver(extAppUnavailableReceiver, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)); } catch(Exception e) {}
						else
							logger.logError("Error starting external apps unavailable, you need at least Android 2.2 to do this.","");
					}
					// The folder listeners are created only when at least one folderlistenercreate
					// rule exists; the method then builds one observer per such rule.
					if (hasRuleFor("folderlistenercreate"))
						startFolderListeners();
					if (hasRuleFor("gtalkonline"))
						try { context.registerReceiver(gtalkOnlineReceiver, new IntentFilter("android.intent.action.GTALK_CONNECTED")); } catch(Exception e) {}
					if (hasRuleFor("gtalkoffline"))
						try { context.registerReceiver(gtalkOfflineReceiver, new IntentFilter("android.intent.action.GTALK_DISCONNECTED")); } catch(Exception e) {}
					if (hasRuleFor("headsetplugged") || hasRuleFor("headsetunplugged"))
						try { context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG)); } catch(Exception e) {}
					if (hasRuleFor("mediamounted"))
						try { context.registerReceiver(mediaMountedReceiver, new IntentFilter(Intent.ACTION_MEDIA_MOUNTED)); } catch(Exception e) {}
					if (hasRuleFor("mediaunmounted"))
						try { context.registerReceiver(mediaUnmountedReceiver, new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED)); } catch(Exception e) {}
					if (hasRuleFor("powerconnected") || hasRuleFor("powerdisconnected"))
						try { context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); } catch(Exception e) {}
					if (hasRuleFor("screenoff"))
						try { context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF)); } catch(Exception e) {}
					if (hasRuleFor("screenon"))
						try { context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON)); } catch(Exception e) {}
					if (hasRuleFor("serverstarted") || hasRuleFor("serverstopped"))
						try { context.registerReceiver(serverStatusReceiver, new IntentFilter(AppInfo.getIntentPrefix(context, "")+".status")); } catch(Exception e) {}
					if (hasRuleFor("logcontains"))
						try { context.registerReceiver(logReceiver, new IntentFilter(AppInfo.getIntentPrefix(context, "")+".log")); } catch(Exception e) {}
					if (hasRuleFor("smsreceived")) {
						IntentFilter f = new IntentFilter();
						f.addAction("android.provider.Telephony.SMS_RECEIVED");
						f.setPriority(999); 
						try { context.registerReceiver(smsReceiver, f); } catch(Exception e) {}
					}
					if (hasRuleFor("storagelow"))
						try { context.registerReceiver(storageLowReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)); } catch(Exception e) {}
					if (hasRuleFor("storageok"))
						try { context.registerReceiver(storageOkReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK)); } catch(Exception e) {}
					if (hasRuleFor("wificonnected") || hasRuleFor("wifidisconnected") || hasRuleFor("wifinetworkconnected") || hasRuleFor("wifinetworkdisconnected"))
						try { context.registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")); } catch(Exception e) {}
					// The HTTP trigger runs on its own thread, so its blocking accept loop does
					// not hold up the registrations below.
					if (hasRuleFor("urlrequest"))
						startWebserverTrigger();
					
					//add the intent triggers
					try {
						// Each intentreceivedbroadcast rule gets its own receiver, added to
						// intentReceivers even when registration failed; unregistering it in stop
						// then throws and is ignored.
						for (DataSaveServersRules rule : servers.general_data_rules) {
							if (rule._trigger_on.equals("intentreceivedbroadcast")) {
								ReceiverTrigger receiverTrigger = new ReceiverTrigger(rule) {
								};
								try { context.registerReceiver(receiverTrigger, new IntentFilter(rule._trigger_on_line1)); } catch(Exception e) {}
								intentReceivers.add(receiverTrigger);
							}
						}
					} catch(Exception e) {
						logger.logError("Timer create error 1: "+e.getMessage(),"");
					}
					//add the cronjobs triggers
					try {
						for (DataSaveServersRules rule : servers.general_data_rules) {
							if (rule._trigger_on.equals("cronjobtimer")) {
								String cron_line_ = rule._trigger_on_line1;
								try {
									RunnableTrigger cronTrigger = new RunnableTrigger(rule) {
									};
									// One CronJob per rule; an unparsable cron line is logged with
									// the line text and only that rule is skipped.
									CronJob cj = new CronJob();
									cj.schedule(cron_line_, cronTrigger);
									cj.start();
									cronJobs.add(cj);
								} catch(Exception e) {
									logger.logError("Error starting cronjob '"+cron_line_+"': "+e.getMessage(),"");
								}
							}
						}
					} catch(Exception e) {
						logger.logError("Cronjob create error 1: "+e.getMessage(),"");
					}
					//add the timers
					try {
						for (DataSaveServersRules rule : servers.general_data_rules) {
							// The interval-based triggers; executex... rules run on each tick,
							// while the internet, IP, host and webpage rules poll and fire on
							// change.
							if (rule._trigger_on.equals("executexminutes") || rule._trigger_on.equals("executexhours") || rule._trigger_on.equals("executexdays") || rule._trigger_on.equals("internetconnected") || rule._trigger_on.equals("internetdisconnected") || rule._trigger_on.equals("publicipchanged") || rule._trigger_on.equals("publicipchangedto") || rule._trigger_on.equals("hostonline") || rule._trigger_on.equals("hostoffline") || rule._trigger_on.equals("webpageavailable") || rule._trigger_on.equals("webpageunavailable") || rule._trigger_on.equals("webpagecontains")) {
								
								//check if the number is valid or not
								long line1 = 1;
								try {
									// A non-numeric line1 keeps the default of 1 and a value below
									// 1 is raised to 1, so every interval is at least one unit.
									line1 = Integer.parseInt(rule._trigger_on_line1);
								} catch(Exception e) {}
								if (line1<1) {
									line1 = 1;
								}
								
								// Minutes are the unit for executexminutes and for every polling
								// trigger, so for the latter line1 is the poll interval in
								// minutes.
								if (rule._trigger_on.equals("internetconnected") || rule._trigger_on.equals("internetdisconnected") || rule._trigger_on.equals("publicipchanged") || rule._trigger_on.equals("publicipchangedto") || rule._trigger_on.equals("executexminutes") || rule._trigger_on.equals("hostonline") || rule._trigger_on.equals("hostoffline") || rule._trigger_on.equals("webpageavailable") || rule._trigger_on.equals("webpageunavailable") || rule._trigger_on.equals("webpagecontains")) {
									// line1 is a long, so the products are computed in long
									// arithmetic; for example executexhours with "5" gives
									// 5*60*60*1000 = 18,000,000 ms.
									line1 = line1*60*1000;
								} else if (rule._trigger_on.equals("executexhours")) {
									line1 = line1*60*60*1000;
								} else if (rule._trigger_on.equals("executexdays")) {
									line1 = line1*24*60*60*1000;
								}								
								if (line1<1000) {
									line1 = 1000;
								}
								
								//spread the timers by up to one second either way
								Random rand = new Random();
								// nextInt(2000) - 1000 lies in -1000..999, so a 60,000 ms interval
								// becomes 59,000 to 60,999 ms, which spreads rules with the same
								// interval.
								int randomNum = rand.nextInt(2000) - 1000;
								long total_time = line1+randomNum;
								
								
					    	    TimerTriggerTask triggerTask = new TimerTriggerTask(rule) {};
					    	    Timer timer = new Timer();
					    	    // The same value is the first delay and the period, so the first
					    	    // run comes one interval after start; each rule gets its own Timer
					    	    // thread, and fixed-rate scheduling catches up runs that were
					    	    // delayed.
					    	    timer.scheduleAtFixedRate(triggerTask, total_time, total_time);
					    	    timers.add(timer);
					    	    
					    	    String what = "value:"+total_time;
					    	    
							}
						}
					} catch(Exception e) {
						logger.logError("Timer create error 1: "+e.getMessage(),"");
					}
					
					//trigger the start rules
				    try { triggerNow("thisserverstarted"); } catch(Exception e) {}
					
					// Keeps serverThread alive until stop clears running; the 500 ms sleep bounds
					// how long the thread stays up after that.
					while (running) {
						try { Thread.sleep(500); } catch (InterruptedException ex) { }
					}
					
				} catch(Exception e) {
					stopWithLog("Error: "+e.getMessage(),"");
				}
			}
		});
		serverThread.start();
		
		logger.sendStatus("Server started","started");
		
		return true;
	}
	
	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server","stopping");
		
		running = false;
		
		//trigger the stop rules
		try { triggerNow("thisserverstopped"); } catch(Exception e) {}
		
		// Absorbs the null pool when no sound rule has run.
		try { soundPool.stop(soundId); } catch (Exception e) {}
		try { for(Timer task : timers) { try {task.cancel();} catch(Exception e2) {} } } catch (Exception e) {}
		try { timers.clear(); } catch (Exception e) {}
		try { for(CronJob cj : cronJobs) { try {cj.stop();} catch(Exception e2) {} } } catch (Exception e) {}
		try { cronJobs.clear(); } catch (Exception e) {}
		try { for(FileObserver folderListener : fileObservers) { folderListener.stopWatching(); } } catch (Exception e) {}
		try { fileObservers.clear(); } catch (Exception e) {}
		try {
			for (BroadcastReceiver rule : intentReceivers) {
				try { context.unregisterReceiver(rule); } catch(Exception e) {}
			}
		} catch(Exception e) {}
		try { intentReceivers.clear(); } catch (Exception e) {}
		
		// Closing the socket makes a blocked accept throw, which lets the web trigger thread leave
		// its loop now that running is false.
		try { serverSocket.close(); } catch (Exception e) {}
		
		// Every fixed receiver is unregistered whether or not it was registered; for one that was
		// never registered the call throws IllegalArgumentException, which is ignored.
		try { context.unregisterReceiver(batteryLowReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(batteryOkReceiver); } catch(Exception e) {}
	    try { context.unregisterReceiver(bluetoothConnectedReceiver); } catch(Exception e) {}
	    try { context.unregisterReceiver(bluetoothDisconnectedReceiver); } catch(Exception e) {}
	    try { context.unregisterReceiver(callReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(cameraButtonReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(dockReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(extAppAvailableReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(extAppUnavailableReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(gtalkOnlineReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(gtalkOfflineReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(headsetReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(mediaMountedReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(mediaUnmountedReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(powerReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(screenOffReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(screenOnReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(serverStatusReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(logReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(smsReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(storageLowReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(storageOkReceiver); } catch(Exception e) {}
		try { context.unregisterReceiver(wifiReceiver); } catch(Exception e) {}
		
		
		logger.sendStatus("Server stopped","stopped");
		
		return true;
	}
		
	
	/**
	 * Stops and drops any existing observers first, so calling it again does not watch a folder
	 * twice; each observer watches only CREATE events in the folder named by its rule's
	 * _trigger_on_line1.
	 */
	public void startFolderListeners() {
		try { for(FileObserver folderListener : fileObservers) { folderListener.stopWatching(); } } catch (Exception e) {}
		try { fileObservers.clear(); } catch (Exception e) {}
		
		try {
			for (DataSaveServersRules rule : servers.general_data_rules) {
				if (rule._trigger_on.equals("folderlistenercreate")) {
					final String folder = rule._trigger_on_line1;
					FileObserver fileObserver = new FileObserver(rule._trigger_on_line1, FileObserver.CREATE) {
			            public void onEvent(int event, String path) {
			                if (event == FileObserver.CREATE) {
			                	// FileObserver reports paths relative to the watched folder, so
			                	// the folder is joined back in to give a full path.
			                	triggerFolderCreate(folder + "/" + path);
			                }
			            }
			        };
			        fileObserver.startWatching();
			        // Kept in the list so the observer stays referenced and can be stopped in
			        // stop.
			        fileObservers.add(fileObserver);
				}
			}
		} catch(Exception e) {
			logger.logError("Folder listener create error 1: "+e.getMessage(),"");
		}
	}
	
	/**
	 * Picks the folder rule with the longest _trigger_on_line1 prefix of the path; with rules
	 * "/sdcard" and "/sdcard/DCIM", a new "/sdcard/DCIM/a.jpg" selects "/sdcard/DCIM".
	 */
	public void triggerFolderCreate(String in_path) {
		try {
			DataSaveServersRules currentRule = null;
			int current_location = 0;
			for (DataSaveServersRules rule : servers.general_data_rules) {
				if (rule._trigger_on.equals("folderlistenercreate")) {
					if (in_path.startsWith(rule._trigger_on_line1) && rule._trigger_on_line1.length()>current_location) {
						current_location = rule._trigger_on_line1.length();
						currentRule = rule;
					}
				}
			}
			// Passes the folder, not the created file, so every folderlistenercreate rule whose
			// line1 equals that folder runs, including duplicates of the selected one.
			if (currentRule!=null)
				triggerNowWithArg("folderlistenercreate", currentRule._trigger_on_line1);
		} catch(Exception e) {
			logger.logError("Folder listener create error 2: "+e.getMessage(),"");
		}
	}
	
	Thread webserverThread;
	ServerSocket serverSocket;
	/**
	 * Serves the urlrequest trigger: each accepted connection has its request header read, its
	 * path fired as the trigger argument, and gets a fixed 200 reply, until running turns false or
	 * more than ten errors occur in a row.
	 */
	public void startWebserverTrigger() {		
		webserverThread = new Thread(new Runnable() {
			public void run() {			
				try {
					//create the server socket
					serverSocket = socketHelper.openPrimaryServerSocket();
					if (serverSocket==null) {
						logger.logError("Error, no webserver trigger could be created.","");
						return;
					}
					
					// Port forwarding, UPnP and networking are set up here and undone in reverse
					// order after the accept loop ends.
					socketHelper.addPortForwardingRules();

					socketHelper.applyUpnpMappings();
					
					socketHelper.startNetworking();
					
					//now listen for incoming connections
					try { Thread.sleep(200); } catch (Exception e) {}
					
					logger.logUpdate("Webserver trigger listening for connections...", "");

					int socketerrors = 0;
					Socket socket = null;
	                while (running) {
	                    try {                    	

	                    	socket = serverSocket.accept();
	                    	// _web_connectiontimeout is in seconds; setSoTimeout takes
	                    	// milliseconds.
	                    	socket.setSoTimeout(servers._web_connectiontimeout*1000);
	                    	
	                    	//check IP
	                		socketHelper.vibrateOnConnect();
	                		
	                    	// A refused address is closed without reading the request, and the
	                    	// error counter is reset because this is not a socket failure.
	                    	if (!socketHelper.isAddressAllowed(socket)) {
	                    		logger.logError("Webserver trigger IP not allowed", socket);
	                    		
	                    		try { socket.close(); } catch(Exception e) {}
	                    		socketerrors = 0;
	                    		continue;
	                    	} 
	                    	
	                    	DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
	                		BasicHttpParams params = new BasicHttpParams();
		                 	conn.bind(socket, params);

		                 	// Only the request line and headers are read; any request body is left
		                 	// unread.
		                 	HttpRequest request = conn.receiveRequestHeader();
		                 	
		                 	Uri uri = Uri.parse(request.getRequestLine().getUri());
		                 	String uri_query = uri.getQuery();
		                 	String uri_path = uri.getPath();
		                 	if (uri_path == null) { uri_path = "/"; }
		                 	
							logger.logUpdate("New webserver trigger connection: '"+uri_path+"'", socket);
		                 	
		                 	//find which ones match and trigger
		                 	triggerNowWithArg("urlrequest", uri_path);
					 		
					 		// The same 200 reply is sent whether or not any rule matched, so a
					 		// client cannot tell from it that a rule ran.
					 		BasicHttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");    
					 		String cont = "triggerserver";
					 		response.addHeader("Content-Type", "text/html");
					 		// The body is plain ASCII, so its 13 characters are also its byte
					 		// length.
					 		response.addHeader("Content-Length", ""+cont.length());
					 		response.setEntity(new StringEntity(cont));
					 		conn.sendResponseHeader(response);
					 		conn.sendResponseEntity(response);

					 		try { conn.flush(); } catch(Exception e) {}

					 		try { conn.close(); } catch(Exception e) {}
					 		try { socket.close(); } catch(Exception e) {}
	        				
	        				socketerrors = 0;
	                    } catch(Exception e) {
                    		// Counts consecutive failures; a successful request resets it, and the
                    		// eleventh failure in a row ends the loop.
                    		socketerrors++;
                    		try { if (socket != null) socket.close(); } catch(Exception e2) {}
	        				// After stop closes the socket, accept throws with running already
	        				// false, so that expected error is not logged.
	        				if (running)
	        					logger.logError("Error trigger webserver socket: "+e.toString(),"");
	        			}
	                    
	        			if (socketerrors>10)
	        				break;
	                }
	                
	                try { serverSocket.close(); } catch (Exception e) {} // stop may have run before the socket was open
	                socketHelper.removePortForwardingRules();
					
					socketHelper.removeUpnpMappings();
					
					socketHelper.stopNetworking();
				} catch(Exception e) {
    				logger.logError("Error setting up webserver trigger: "+e.getMessage(),"");
    			}
            }
        });
        webserverThread.start();
	}
	

	
	/**
	 * Runs on every tick: fetches the URL in _trigger_on_line2 and passes the body to this rule,
	 * which runs when the body contains every ';'-separated fragment of _trigger_on_line3; a
	 * failed request passes "".
	 */
	public void checkWebpageContains(TimerTriggerTask triggerTask) {
		String response_string = "";
		try {
			LocationClient.ApiResponse response = LocationClient.requestPost(triggerTask.rules._trigger_on_line2, null,null,null);
			response_string = response.getRawBody();			
		} catch (Exception e) {}
		
		triggerRuleWithArg("webpagecontains", triggerTask.rules.general_uniqueid, response_string);
	}
	/**
	 * webState starts at -1, so the first poll fires either available or unavailable, and later
	 * polls fire only when the result changes.
	 */
	public void checkWebpageAvailable(TimerTriggerTask triggerTask) {
		boolean available = false;
		try {
			LocationClient.ApiResponse response = LocationClient.requestPost(triggerTask.rules._trigger_on_line2, null,null,null);
			available = response.isSuccess();	
		} catch (Exception e) {}
		
		if (!available && (available ? 1 : 0)!=triggerTask.webState) {
			triggerTask.webState = (available ? 1 : 0);
			triggerRule("webpageunavailable", triggerTask.rules.general_uniqueid);
		} else if (available && (available ? 1 : 0)!=triggerTask.webState) {
			triggerTask.webState = (available ? 1 : 0);
			triggerRule("webpageavailable", triggerTask.rules.general_uniqueid);
		}
	}
	/**
	 * _trigger_on_line2 is the host and _trigger_on_line3 the port, defaulting to 80 when empty or
	 * non-numeric; a connect timeout of 2 seconds or any other exception counts as offline.
	 */
	public void checkHostStatus(TimerTriggerTask triggerTask) {		
		int port =80;
		try {
			port = Integer.parseInt(triggerTask.rules._trigger_on_line3.toString().trim());
		} catch (Exception e) {}
		
		boolean available = false;
		try {
			InetSocketAddress sockaddr = new InetSocketAddress(triggerTask.rules._trigger_on_line2, port);
			Socket socket = new Socket();
			socket.connect(sockaddr, 2000);
			boolean connectable = false;
            if (socket.isConnected()) {
                socket.close();
            }
            connectable = true;
			available = connectable;
		} catch (Exception e) { }
		
		// Same change detection as the webpage check: hostState -1 makes the first poll fire,
		// later polls fire only on a change between 0 and 1.
		if (!available && (available ? 1 : 0)!=triggerTask.hostState) {
			triggerTask.hostState = (available ? 1 : 0);
			triggerRule("hostoffline", triggerTask.rules.general_uniqueid);
		} else if (available && (available ? 1 : 0)!=triggerTask.hostState) {
			triggerTask.hostState = (available ? 1 : 0);
			triggerRule("hostonline", triggerTask.rules.general_uniqueid);
		}
	}
	
	LocationClient locationClient;
	/**
	 * Looks up the public address through the location client, whose data is an array of key/value
	 * objects, and fires both IP triggers for this rule when the address differs from the one
	 * stored on the task.
	 */
	public void checkPublicIp(TimerTriggerTask triggerTask) {		
		try {
			String publicIp = "";
			
			LocationClient.ApiResponse response = locationClient.fetchLocation("internet.info");
			if (!response.isSuccess()) {
				// A failed lookup returns without changing the stored address; without a parseable
				// body only a generic message is logged, otherwise the service's status message.
				if (response.parseJson()==null) {
					logger.logError("Error loading","");
					return;
				} else
					logger.logError(response.getStatusMessage(),"");
				return;
			}
			JSONArray jArray = response.getDataArray();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				// Stops at the first public_ip entry; if none is present publicIp stays "", which
				// is then stored and compared like any other value.
				if ( ((String) jObject.get("key")).equals("public_ip")) {
					publicIp = (String) jObject.get("value");
					break;
				}
			}
			
			if (!triggerTask.publicIp.equals(publicIp) && !triggerTask.publicIp.equals("")) {
				triggerRule("publicipchanged", triggerTask.rules.general_uniqueid);
				triggerRuleWithArg("publicipchangedto", triggerTask.rules.general_uniqueid, publicIp);
			}
			triggerTask.publicIp = publicIp;
		} catch (Exception e) {
			logger.logError("Error getting public IP: "+e.getMessage(),"");
		}
	}
	
	/**
	 * Treats a successful request to a fixed public web page as internet available, and fires
	 * connected or disconnected only when that result differs from internetState, so the first
	 * poll always fires one of them.
	 */
	public void checkInternet(TimerTriggerTask triggerTask) {
		boolean internetAvailable = false;
		try {
			LocationClient.ApiResponse response = LocationClient.requestPost("http://www.google.com/", null,null,null);
			internetAvailable = response.isSuccess();
		} catch (Exception e) {}

		if (!internetAvailable && (internetAvailable ? 1 : 0)!=triggerTask.internetState) {
			triggerTask.internetState = (internetAvailable ? 1 : 0);
			triggerRule("internetdisconnected", triggerTask.rules.general_uniqueid);
		} else if (internetAvailable && (internetAvailable ? 1 : 0)!=triggerTask.internetState) {
			triggerTask.internetState = (internetAvailable ? 1 : 0);
			triggerRule("internetconnected", triggerTask.rules.general_uniqueid);
		}
	}
	
	
	/**
	 * Linear scan by trigger name; startServer calls it once per trigger type, so adding a trigger
	 * type also needs a check there.
	 */
	public boolean hasRuleFor(String runWhat) {
		for (DataSaveServersRules rule : servers.general_data_rules) {
			if (rule._trigger_on.equals(runWhat)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used by timer and cron paths: only the rule whose unique id matches and whose trigger name
	 * equals what can run, so one rule's poll result never runs another rule.
	 */
	public void triggerMatchingRules(String what, String servrule_uniqueId, String arg_1, String arg_2) {
		for (DataSaveServersRules rule : servers.general_data_rules) {
			if (!rule.general_uniqueid.equals(servrule_uniqueId))
				continue;
			if (rule._trigger_on.equals(what)) {
				if (what.equals("publicipchangedto")) {
					// publicipchangedto needs an exact match between line1 and the new address.
					if (rule._trigger_on_line1.equals(arg_1))
						runRule(rule);
				} else if (what.equals("webpagecontains")) {
					//arg_1 is actually the page content
					boolean passed1 = true;
					// Fragments come from _trigger_on_line3 and all must be present; an empty
					// line3 splits to one empty fragment, which contains always accepts.
					for (String line_match : rule._trigger_on_line3.split("\\;")) {
						if (!arg_1.contains(line_match))
							passed1 = false;
					}
					if (passed1)
						runRule(rule);
				} else
					runRule(rule);
			}
		}
	}
	
	public void triggerRuleWithArg(String what, String servrule_uniqueId, String arg_1) {
		triggerMatchingRules(what,servrule_uniqueId,arg_1,"");
	}
	
	public void triggerRule(String what, String servrule_uniqueId) {
		triggerMatchingRules(what,servrule_uniqueId,"","");
	}
	
	/**
	 * Event-style entry points run every rule with the trigger name, not one rule by id; the
	 * second argument is used only by the Wi-Fi network triggers.
	 */
	public void triggerNowWithArg(String what, String arg_1) {
		triggerMatchingRulesSimple(what,arg_1,"");
	}
	
	public void triggerNow(String what) {
		triggerMatchingRulesSimple(what,"","");
	}
	

	/**
	 * Scans every rule and applies a per-trigger filter on the arguments; an exception in any
	 * filter or in runRule ends the scan, so later rules in the list do not run for that event.
	 */
	public void triggerMatchingRulesSimple(String what, String arg_1, String arg_2) {
		try {
			for (DataSaveServersRules rule : servers.general_data_rules) {
				if (rule._trigger_on.equals(what)) {
					if (what.equals("callreceived")) {
						// The caller number needs only to contain the filter, so "555" matches
						// "+15551234"; an empty filter matches every call.
						if (arg_1.contains(rule._trigger_on_line1) || rule._trigger_on_line1.equals("")) {
							runRule(rule);
						}
					} else if (what.equals("folderlistenercreate")) {
						if (rule._trigger_on_line1.equals(arg_1)) {
							runRule(rule);
						}
					} else if (what.equals("logcontains")) {
						boolean passed1 = true;
						// Every ';'-separated fragment must appear in the log line; an empty line1
						// gives one empty fragment, which matches every line.
						for (String line_match : rule._trigger_on_line1.split("\\;")) {
							if (!arg_1.contains(line_match))
								passed1 = false;
						}
						if (passed1)
							runRule(rule);
					} else if (what.equals("serverstarted")) {
						if (rule._trigger_on_line1.equals(arg_1)) {
							runRule(rule);
						}
					} else if (what.equals("urlrequest")) {
						if (rule._trigger_on_line1.equals(arg_1)) {
							runRule(rule);
						}
					} else if (what.equals("serverstopped")) {
						if (rule._trigger_on_line1.equals(arg_1)) {
							runRule(rule);
						}
					} else if (what.equals("publicipchangedto")) {
						if (rule._trigger_on_line1.equals(arg_1))
							runRule(rule);
					} else if (what.equals("wifinetworkconnected")) {
						// A Wi-Fi rule can name either the SSID or the BSSID in line1.
						if (rule._trigger_on_line1.equals(arg_1) || rule._trigger_on_line1.equals(arg_2))
							runRule(rule);
					} else if (what.equals("wifinetworkdisconnected")) {
						if (rule._trigger_on_line1.equals(arg_1) || rule._trigger_on_line1.equals(arg_2))
							runRule(rule);
					} else if (what.equals("smsreceived")) {
						//arg_1 = caller.
						//arg_2 = sms_body.
						try {
							String arg2_info = arg_2;
							if (arg_2.length()>30)
								arg2_info = arg_2.substring(0, 30)+" (truncated)";
							
							String incomingNumber = arg_1;
                    		String filterNumber = rule._trigger_on_line1;
                    		String messageBody = arg_2;
                    		String filterBody = rule._trigger_on_line2;

                    		// _trigger_on_1 makes both filters case-insensitive by lowering all
                    		// four strings.
                    		if (rule._trigger_on_1) {
                    			filterNumber = filterNumber.toLowerCase();
                    			filterBody = filterBody.toLowerCase();
                        		incomingNumber = incomingNumber.toLowerCase();
                        		messageBody = messageBody.toLowerCase();
                    		}
                    		
                    		boolean passed = true;
							// An empty filter acts as a wildcard because contains("") is true;
							// filters "+49" and "open" pass only when the sender contains "+49"
							// and the body contains "open".
							if ( (filterNumber.equals("") && filterBody.equals("")) || (incomingNumber.contains(filterNumber) && filterBody.equals("")) || (messageBody.contains(filterBody) && filterNumber.equals("")) || (incomingNumber.contains(filterNumber) && messageBody.contains(filterBody)) )
								passed = true;
							else
								passed = false;
							
                    		if (passed)
                    			runRule(rule);
						} catch(Exception e) {
							logger.logError("SMS received error 2: "+e.getMessage(),"");
						}
					} else {
						// Triggers without a filter run every rule with that name.
						runRule(rule);
					}
				}
			}
		} catch (Exception e) {
			logger.logError("Error trigger now on: "+e.getMessage(),"");
		}
	}
	
	@SuppressLint("NewApi")
	public void runRule(DataSaveServersRules rule) {
		try {
			final DataSaveServersRules currentRule = rule; // each posted action reads its own rule
			
			logger.logUpdate("Rule matched: "+rule.general_name+" ("+rule._trigger_on+"/"+rule._trigger_dowhat+")","");
			
			if (rule._trigger_dowhat.equals("appstart")) {
				//start app by package
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		Intent sendIntent = new Intent();
		            		// getLaunchIntentForPackage returns null for a package without a
		            		// launcher activity, so the next call throws and the error is logged.
		            		Intent sendIntent3 = context.getPackageManager().getLaunchIntentForPackage(currentRule._trigger_dowhat_line1);
		            		
		            		sendIntent3.addCategory(Intent.CATEGORY_LAUNCHER);
		            		context.startActivity(sendIntent3);
		            	} catch(Exception e) {
		            		logger.logError("Error starting application: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("appstop")) {
				//stop app by package
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		            			try {
		            				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		            				// Only ends background processes of the package and needs the
		            				// KILL_BACKGROUND_PROCESSES permission; a foreground app is
		            				// not stopped.
		            				am.killBackgroundProcesses(currentRule._trigger_dowhat_line1);		            				
		            			} catch(Exception e) {
		            				logger.logError("Error stopping application: "+e.getMessage(),"");
		            			}
		            		} else
		            			logger.logError("Error stopping application, you need at least Android 2.2 to do this.","");
		            	} catch(Exception e) {
		            		logger.logError("Error stopping application: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("email")) {
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		MailSender sender = new MailSender(settings);
		                    String result = sender.sendMail(currentRule._trigger_dowhat_line2, currentRule._trigger_dowhat_line3, settings.settings_email_username, currentRule._trigger_dowhat_line1);
		                    // Any result other than "ok" is taken as error text and logged.
		                    if (!result.equals("ok"))
		                    	logger.logError("Email sending error: "+result+"...","");
		            	} catch(Exception e) {
		            		logger.logError("Error sending email: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("intentsendbroadcast") || rule._trigger_dowhat.equals("intentsendactivity") || rule._trigger_dowhat.equals("intentsendservice")) {
				//create the intent
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		        			// line1 is the action, line2 string extras as "key:value;key:value"
		        			// (entries without exactly one colon or with an empty key are
		        			// skipped), line3 a target package, and line4 "package:class" for an
		        			// explicit component.
		        			Intent intent = new Intent(currentRule._trigger_dowhat_line1);
		        			if (!currentRule._trigger_dowhat_line2.equals("")) {
		        				String[] todo_extras = currentRule._trigger_dowhat_line2.split("\\;");
		        				for (String el : todo_extras) {
		        					String[] el2 = el.split("\\:");
		        					if (el2.length==2) {
		        						if (el2[0].equals(""))
		        							continue;
		        						intent.putExtra(el2[0], el2[1]);
		        					}
		        				}
		        			}
		        			if (!currentRule._trigger_dowhat_line3.equals(""))
		        				intent.setPackage(currentRule._trigger_dowhat_line3);
		        			if (!currentRule._trigger_dowhat_line4.equals("")) {
		        				String[] package_info = currentRule._trigger_dowhat_line4.split("\\:");
		        				// A line4 without exactly one colon sets no component.
		        				if (package_info.length==2)
		        					intent.setClassName(package_info[0], package_info[1]);
		        			}	
		        			
		        			if (currentRule._trigger_dowhat.equals("intentsendbroadcast"))
		        				context.sendBroadcast(intent);
		        			else if (currentRule._trigger_dowhat.equals("intentsendactivity"))
		        				context.startActivity(intent);
		        			else if (currentRule._trigger_dowhat.equals("intentsendservice"))
		        				context.startService(intent);
		        			
		            	} catch(Exception e) {
		            		logger.logError("Sending intent error: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("notification")) {
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		// Shows line1 and line2 through the notification helper; failures are
		            		// not logged.
		            		NotificationHelper.showSimpleNotification(context, null, currentRule._trigger_dowhat_line1, currentRule._trigger_dowhat_line2, null);
		           	} catch(Exception e) {
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("runcommandnoroot")) {
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		String returnv = RootUtils.runShellCommands(false, currentRule._trigger_dowhat_line1);
		            		// The "err_" prefix marks a failed run, and substring(4) strips it
		            		// before logging.
		            		if (returnv.startsWith("err_"))
		            			logger.logError("Command execute errors: "+returnv.substring(4),"");
		            		else
		            			logger.logUpdate("Command executed: "+returnv,"");
		            	} catch(Exception e) {
		            		logger.logError("Error running command: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("runcommandroot")) {
				handler.post(new Runnable() {
		            public void run() {
		            	try {
		            		String returnv = RootUtils.runShellCommands(true, currentRule._trigger_dowhat_line1);
		            		if (returnv.startsWith("err_"))
		            			logger.logError("Command execute errors: "+returnv.substring(4),"");
		            		else
		            			logger.logUpdate("Command executed: "+returnv,"");
		            	} catch(Exception e) {
		            		logger.logError("Error running command: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("screenon")) {
				handler.post(new Runnable() {
		            public void run() {
		                try {
		                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired,
		                    // so releasing it right away still leaves the screen on under its
		                    // normal timeout.
		                    PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
		                    screenLock.acquire();
		                    screenLock.release();
		            	} catch(Exception e) {
		            		logger.logError("Error turning screen on: "+e.getMessage(),"");
		            	}
		            }
		        });	
			} else if (rule._trigger_dowhat.equals("screenoff")) {
				handler.post(new Runnable() {
		            public void run() {
		                try {
		                    PowerManager pm2 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		                    pm2.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "screenoff");
		            	} catch(Exception e) {
		            		logger.logError("Error turning screen off: "+e.getMessage(),"");
		            	}
		            }
		        });
			} else if (rule._trigger_dowhat.equals("serverstart") || rule._trigger_dowhat.equals("serverstop") || rule._trigger_dowhat.equals("serverswitch") || rule._trigger_dowhat.equals("serverrestart")) {
				//stop or start the server
				//line1 = server unique id
				try {
					// Starts, stops, switches or restarts another server by broadcasting to the
					// app's ".action" intent, with the target id from line1 and data_type naming
					// the request.
					Intent intent = new Intent(AppInfo.getIntentPrefix(context, "")+".action");
					
					intent.putExtra("time", new Date().getTime());
					// Identifies this server type as the sender, using the same name
					// getThreadClassName returns.
					intent.putExtra("from", getThreadClassName());
					
					intent.putExtra("server_uniqueid", rule._trigger_dowhat_line1);
					intent.putExtra("server_name", "");
					intent.putExtra("server_type", "");
					intent.putExtra("connection_ip", "");
				
					if (rule._trigger_dowhat.equals("serverstart")) {
						intent.putExtra("data_type", "startserver");
						intent.putExtra("data_message", "Start the server");
					} else if (rule._trigger_dowhat.equals("serverstop")) { 
						intent.putExtra("data_type", "stopserver");
						intent.putExtra("data_message", "Stop the server");
					} else if (rule._trigger_dowhat.equals("serverswitch")) { 
						intent.putExtra("data_type", "switchserver");
						intent.putExtra("data_message", "Switch status from the server");
					} else if (rule._trigger_dowhat.equals("serverrestart")) { 
						intent.putExtra("data_type", "restartserver");
						intent.putExtra("data_message", "Restart the server");
					} else
						return;
					
					context.sendBroadcast(intent);
				} catch(Exception e) {
					logger.logError("Server stop error: "+e.getMessage(),"");
				}
			
			} else if (rule._trigger_dowhat.equals("sms")) {
				//sending an SMS is not done
			
			} else if (rule._trigger_dowhat.equals("sound")) {
				//play a sound
				handler.post(new Runnable() {
		            public void run() {
		           	try {
		           		// The previous pool is stopped, unloaded and released before a new one is
		           		// made, so only one sound plays at a time; on the first sound these calls
		           		// throw on null and are ignored.
		           		try { soundPool.stop(soundId); } catch (Exception e) {}
		          		try { soundPool.unload(soundId); } catch (Exception e) {}
		          		try { soundPool.release(); } catch (Exception e) {}
		           		
		           		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		           		// SoundPool.load is asynchronous, so playback starts in this callback once
		           		// loading reports status 0.
		           		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		           			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
		           				if (status == 0)
		           					pool.play(sampleId, 1f, 1f, 0, 0, 1f);
		           			}
		           		});
		           		// A custom file in line1 is used only when it exists; otherwise the
		           		// bundled sound plays.
		           		if (FileUtils.fileExists(currentRule._trigger_dowhat_line1) && !currentRule._trigger_dowhat_line1.equals(""))
		           			soundId = soundPool.load(currentRule._trigger_dowhat_line1, 0);
		           		else
		           			soundId = soundPool.load(context, com.seldetra.serversultimatepro.R.raw.soundpeep, 0);
		           	} catch(Exception e) {
		           		logger.logError("Sound error: "+e.getMessage(),"");
		           	}
				        }
				    });
			} else if (rule._trigger_dowhat.equals("toast")) {
				handler.post(new Runnable() {
		            public void run() {
		           	try {
		           		Toast.makeText(context, currentRule._trigger_dowhat_line1, Toast.LENGTH_SHORT).show();
		           	} catch(Exception e) { }
		        }});
		            
			} else if (rule._trigger_dowhat.equals("urlrequest")) {
				try {
					// Runs synchronously on the caller's thread; the response body is logged, cut
					// to 30 characters plus " (truncated)" when longer, so a 100-character body
					// logs its first 30.
					LocationClient.ApiResponse response = LocationClient.requestPost(rule._trigger_dowhat_line1, null, null, null);
					if (!response.isSuccess()) {
						logger.logError("Error requesting: "+response.getStatusMessage(),"");
						return;
					}
					String response_string =response.getRawBody();
					if (response_string.length()>30)
						response_string = response_string.substring(0, 30)+" (truncated)";
					
					logger.logUpdate("URL requested: "+response_string,"");
				} catch (Exception e) {
					logger.logError("URL request error: "+e.getMessage(),"");
				}
			} else if (rule._trigger_dowhat.equals("vibrate")) {
				handler.post(new Runnable() {
		            public void run() {
		           	try {
		            		try {
		            			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		            			// Vibrates once for 300 ms.
		            			v.vibrate(300);
		            		} catch(Exception e) {}
		            	} catch(Exception e) {
		            	}
		            }
		        });
			}
		} catch(Exception e) {
			
		}
	}
	

	@Override
	public String getThreadClassName() {
		return "ClassThreadTrigger";
	}
}
