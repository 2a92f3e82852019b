/*
 * Keeps a dynamic DNS record current by working out an IP address on a schedule and sending it to
 * a configured update URL. startServer schedules update on a Timer, and when the setting is on, a
 * connectivity broadcast also calls update. update picks one of three resolvers; each one fills
 * currentIp on its own thread and then calls updateIfChanged, which decides whether sendUpdate
 * makes the HTTP GET. The busy flag spans this whole chain: update sets it, and sendUpdate,
 * updateIfChanged (when the IP is unchanged) or a failed public lookup clears it.
 */
package com.seldetra.serversultimate.threads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.seldetra.serversultimate.classes.Base64Util;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynDnsThread extends ServerLauncher {
	
	/**
	 * Created in startServer and cancelled in stop; it is null until the first start, which is why
	 * stop wraps cancel in a try.
	 */
	Timer timer;
	
	/**
	 * The receiver is registered here in the constructor, not in startServer, so broadcasts arrive
	 * from construction on, and onConnectivityChange ignores them while running is false.
	 * Registration failures are swallowed.
	 */
	public DynDnsThread(Context context, DataSaveSettings ds, DataSaveServers srv) {
		super(context, ds, srv);
		// Field initializers, including infoLoader's "= null", run right after super returns and
		// before this body, so this assignment is the value that remains.
		infoLoader = new LocationClient(context);
		if(servers._dydn_updateonwifichange) {
			try {this.context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));} catch (Exception e) { }
		}
	}
	
	/**
	 * Forwards each connectivity broadcast to onConnectivityChange.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	onConnectivityChange(intent);
	    }
	};

	/**
	 * Updates only when the setting is on and the server is running, and swallows every exception
	 * so the broadcast callback never throws.
	 */
	public void onConnectivityChange(Intent intent) {
		try {
			if(servers._dydn_updateonwifichange && running) {
				logger.logUpdate("Connectivity change...", "");
				update();
			}
		} catch (Exception e) { }
	}

	/**
	 * Supplies the public IP lookup used by resolvePublicIp.
	 */
	LocationClient infoLoader = null;
	
	/**
	 * IP found by the latest resolver run; each resolver first resets it to "", so a failed lookup
	 * leaves it empty.
	 */
	String currentIp = "";

	String lastIp = "";
	
	/**
	 * Volatile because the timer thread, the broadcast thread and the resolver threads all read or
	 * write it.
	 */
	volatile boolean busy = false;
	
	/**
	 * Time in milliseconds at which the latest update began; update uses it for its one-minute
	 * busy window.
	 */
	long lastUpdateTime = 0l;

	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;
		
		// The setting is in minutes and is raised to at least 1, then turned into milliseconds: 5
		// gives 300000 ms, and 0 or a negative gives 60000 ms. The first run comes one interval
		// after start, not right away.
		int interval = servers._dydns_timeout_min;
		if(interval<=0) interval = 1;
		interval = interval*60*1000;
		
		timer = new Timer();
		  timer.schedule(new TimerTask() {
		          @Override
		          public void run() {
		        	  update();
		          }
		      }, interval, interval);
		
		logger.sendStatus("Server started", "started");
		return true;
	}
	
	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server", "stopping");
		// Clearing running first makes onConnectivityChange ignore any broadcast that arrives
		// before the receiver is unregistered.
		running = false;

        try { timer.cancel(); } catch (Exception e) { }
		try {context.unregisterReceiver(connectivityReceiver);} catch (Exception e) { }
		
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}

	/**
	 * Synchronized so that the busy check and set happen as one step across the timer and
	 * broadcast threads. The lookup itself runs on a new thread, so the lock is held only briefly.
	 */
	public synchronized void update() {
		// A new update is refused only while busy and the previous one started at most 60000 ms
		// ago; after that, a stuck busy flag is overridden. For example, busy with a start 30 s
		// ago returns here, but 90 s ago proceeds.
		if(busy && (new Date()).getTime()-lastUpdateTime<=1000*60) {
			logger.logError("New update not started, still busy...", "");
			return;
		} else {
			busy = true;
		}
		lastUpdateTime = (new Date()).getTime();
		logger.logUpdate("Starting update...", "");
		// A custom IP takes priority over the local IP, which takes priority over the public IP
		// lookup.
		if(servers._dydns_custom_enablecustip) {
			resolveCustomIp();
		} else if(servers._dydn_uselocalip) {
			resolveLocalIp();
		} else {
			resolvePublicIp();
		}
	}

	public void updateIfChanged() {
		// With this setting on, a request goes out even when the IP is unchanged. Otherwise the IP
		// is compared with lastIp, which moves only on success, so a failed send is retried on the
		// next run.
		if(servers._dydn_updateevenwithoutchange) {
			sendUpdate();
		} else {
			if(!currentIp.equals(lastIp)) {
				sendUpdate();
			} else {
				logger.logUpdate("Still same IP - not updating", "");
				busy = false;
			}
		}
	}
	
	/**
	 * Builds the URL from the template, sends a GET with optional Basic auth, logs the response,
	 * and on a code below 400 records currentIp as lastIp. step gains one letter per stage
	 * reached, so the error log shows how far the request got; for example, an exception thrown by
	 * connect leaves step ending in "o".
	 */
	public void sendUpdate() {
		String step = "";
		HttpURLConnection connection = null;
		try {
			step = step + "a";
			String tempurl = servers._dydns_url;
			// Each placeholder is replaced on its own, so a failure such as a null setting leaves
			// only that placeholder untouched, and %ip% is skipped when currentIp is null.
			try { tempurl = tempurl.replace("%hostname%", servers._dydns_hostname); } catch (Exception e) { } catch (Error e) { }
			try { tempurl = tempurl.replace("%username%", servers._dydns_username); } catch (Exception e) { } catch (Error e) { }
			try { tempurl = tempurl.replace("%password%", servers._dydns_password); } catch (Exception e) { } catch (Error e) { }
			try { tempurl = tempurl.replace("%name%", servers.general_name); } catch (Exception e) { } catch (Error e) { }
			try { if(currentIp!=null) tempurl = tempurl.replace("%ip%", currentIp); } catch (Exception e) { } catch (Error e) { }
			//device details
			try { tempurl = tempurl.replace("%devicemodel%", android.os.Build.MODEL); } catch (Exception e) { } catch (Error e) { }
			try { tempurl = tempurl.replace("%device%", android.os.Build.DEVICE); } catch (Exception e) { } catch (Error e) { }
			
			step = step + "b";

			// hide the password in the log
			String logurl = tempurl;
			// Masks every occurrence of the password in the logged copy only. It is skipped for an
			// empty password, because replacing an empty string would insert the mask between
			// every character.
			try { if(!servers._dydns_password.equals("")) logurl = logurl.replace(servers._dydns_password, "***"); } catch (Exception e) { } catch (Error e) { }
			logger.logUpdate("Updating to URL: " + logurl + "...", "");

			step = step + "c";
			
			URL url = new URL(tempurl);
			step = step + "d";

			// Open a connection to the URL
	        if(!servers._dydn_enablesslverification) {
	        	try {

					step = step + "e";
					connection = (HttpsURLConnection) url.openConnection();
					step = step + "f";

					// Create a trust manager that does not validate certificate chains
					SSLContext SSL_CONTEXT = SSLContext.getInstance("TLS");

					SSL_CONTEXT.init(null, new TrustManager[] { new X509TrustManager() {
						@Override
					    public void checkClientTrusted(X509Certificate[] arg0, String arg1) { }
					    @Override
					    public void checkServerTrusted(X509Certificate[] arg0, String arg1) {}
					    @Override
					    public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
					    } }, null);

					// Create all-trusting host name verifier
					HostnameVerifier hv = new HostnameVerifier() {
	                    public boolean verify(String urlHostName, SSLSession session) {
	                        return true;
	                    }
					};
					
				    ((HttpsURLConnection)connection).setSSLSocketFactory(SSL_CONTEXT.getSocketFactory());
				    ((HttpsURLConnection)connection).setHostnameVerifier(hv);
					step = step + "g";

				} catch (Exception e) {
					step = step + "h";
					
					// For a plain http URL the cast to HttpsURLConnection fails, so this fallback
					// opens an ordinary connection instead.
					connection = (HttpURLConnection) url.openConnection();
				}
			} else {
				step = step + "i";
				connection = (HttpURLConnection) url.openConnection();
	        }
        step = step + "j";
	    
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setRequestProperty("User-Agent","SeldeTraDDNS");

			step = step + "k";
			
			// The Authorization header is added when either the username or the password is
			// non-empty; when both are empty, no header is sent.
			if(servers._dydns_username.equals("") && servers._dydns_password.equals("")){
				step = step + "l";

			} else {
				step = step + "m";

				// Basic scheme: the Base64 of "username:password".
				connection.setRequestProperty("Authorization", "Basic "+Base64Util.encode((servers._dydns_username + ":" + servers._dydns_password).getBytes()));
			}
			step = step + "n";
			
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			// A 5 s connect limit and an 8 s read limit bound how long one request can keep busy
			// set.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(8000);
			
			step = step + "o";

	        connection.connect();
			
			step = step + "p";
	        

	        String body = "";
	        BufferedReader rd = null;
	        
	        // HttpURLConnection throws here for 4xx and 5xx responses, so the body becomes "error
	        // reading..." while the status code is still read below.
	        try {
	            
		        //read the result from the server
				step = step + "q";
		        InputStream inputStream = connection.getInputStream();

				step = step + "r";

				rd = new BufferedReader(new InputStreamReader(inputStream), 4096);

				step = step + "s";
				
				StringBuilder theStringBuilder = new StringBuilder();
				String currentline = null;

				step = step + "t";

				// readLine drops line breaks, so a multi-line body is joined without separators.
				while ((currentline = rd.readLine()) != null)
					theStringBuilder.append(currentline); 

				step = step + "u";

				rd.close();

				step = step + "v";
				
				body = theStringBuilder.toString();

				step = step + "w";
				
	        } catch (Exception e) { 
				step = step + "x";

	        	body = "error reading...";
	        } finally {
	        	try { if(rd!=null) rd.close(); } catch (Exception e) { }
	        }
	        
			step = step + "y";

			String responsecode = "" + connection.getResponseCode();
			String responsemessage = connection.getResponseMessage();
			
			step = step + "z";

			//cut to make sure we'll display it later on...
			if(responsemessage.length()>30) responsemessage = responsemessage.substring(0, 30) + " (message truncated)..."; 
			if(body.length()>80) body = body.substring(0, 80) + " (data truncated)..."; 
			
			step = step + "1";

			// 401 and 404 get their own messages, any other code of 400 or more is a generic
			// error, and anything below 400 counts as success.
			if(responsecode.equals("401")) {
				step = step + "2";

				logger.logError("Error authentication - Code: " + responsecode + " - Message: " + responsemessage + " - Data: " + body, "");
			} else if(responsecode.equals("404")) {
				step = step + "3";

				logger.logError("Error not found - Code: " + responsecode + " - Message: " + responsemessage + " - Data: " + body, "");
			} else if(connection.getResponseCode()>=400) {
				logger.logError("Error - Code: " + responsecode + " - Message: " + responsemessage + " - Data: " + body, "");
			} else {
				step = step + "4";

				logger.logUpdate("Done - Code: " + responsecode + " - Message: " + responsemessage + " - Data: " + body, "");
				// Only a success moves lastIp, so updateIfChanged will resend the same IP after an
				// error.
				lastIp = currentIp;
			}
			step = step + "5";


		} catch (Exception e) {
			// A malformed URL or a connection failure lands here, and the message ends with the
			// step letters reached.
			logger.logError("Error updating: " + e.getMessage() + " - Code: " + step, "");
		} finally {
			if(connection!=null) connection.disconnect();
		} 
		// Reached after both success and a caught exception, which releases busy for the next
		// update.
		busy = false;
	}



	/**
	 * Interprets the custom IP setting on a new thread stored in serverThread. "%ip_default%" and
	 * "%ip_wifi%" both use the local address, "%ip_ipv4_NAME%" and "%ip_ipv6_NAME%" take NAME as
	 * an interface name, and any other text is used literally after trimming.
	 */
	public void resolveCustomIp() {
		currentIp = "";
		
		serverThread = new Thread(new Runnable() {
			
			public void run() {
				try {
	
					if(servers._dydns_custom_ip.trim().equals("%ip_default%")) {
						currentIp = NetworkUtils.getLocalIpAddressString(context);
					} else if(servers._dydns_custom_ip.trim().equals("%ip_wifi%")) {
						currentIp = NetworkUtils.getLocalIpAddressString(context);
					} else if(servers._dydns_custom_ip.trim().startsWith("%ip_ipv4_") && servers._dydns_custom_ip.trim().endsWith("%")) {
						// substring(9, length-1) strips the nine-character prefix and the trailing
						// "%": "%ip_ipv4_wlan0%" gives "wlan0".
						String interfacename = servers._dydns_custom_ip.trim().substring(9, servers._dydns_custom_ip.trim().length()-1);
						currentIp = NetworkUtils.getInterfaceAddressString(interfacename, true);
					} else if(servers._dydns_custom_ip.trim().startsWith("%ip_ipv6_") && servers._dydns_custom_ip.trim().endsWith("%")) {
						String interfacename = servers._dydns_custom_ip.trim().substring(9, servers._dydns_custom_ip.trim().length()-1);
						currentIp = NetworkUtils.getInterfaceAddressString(interfacename, false);
					} else {
						currentIp = servers._dydns_custom_ip.trim();
					}
	
				} catch (Exception ex) {
					logger.logError("Error getting custom IP: " + ex.getMessage(), "");
				}
				// Called even after an exception, so the comparison then uses whatever currentIp
				// holds, which is "" if nothing was assigned.
				updateIfChanged();
			}
		});
		serverThread.start();
	}

	/**
	 * Sets currentIp to the local address, or to "" when none is found, then hands over to
	 * updateIfChanged on a new thread.
	 */
	public void resolveLocalIp() {
		currentIp = "";
		
		serverThread = new Thread(new Runnable() {
			
			public void run() {
				try {
	
					if(!NetworkUtils.getLocalIpAddressString(context).equals("")) {
						currentIp = NetworkUtils.getLocalIpAddressString(context);
					} else {
						currentIp = "";
					}
	
				} catch (Exception ex) {
					logger.logError("Error getting local IP: " + ex.getMessage(), "");
				}
				updateIfChanged();
			}
		});
		serverThread.start();
	}

	/**
	 * Looks up the public IP through infoLoader and takes "value" from the first array entry whose
	 * "key" is "public_ip". If no entry matches, currentIp stays "" and updateIfChanged still
	 * runs.
	 */
	public void resolvePublicIp() {
		currentIp = "";
		
		serverThread = new Thread(new Runnable() {
			
			public void run() {
				try {
						LocationClient.ApiResponse response = infoLoader.fetchLocation("internet.info");
						if(response.isSuccess()) {
							JSONArray jsonArray = response.getDataArray();
							JSONObject obj = null;
							for(int x=0; x<jsonArray.length(); x++) {
								obj = jsonArray.getJSONObject(x);
								if(((String)obj.get("key")).equals("public_ip")) {
									currentIp = (String)obj.get("value");
									break;
								}
							}
						} else {
							// On a failed lookup, busy is cleared here and updateIfChanged is
							// skipped, so no request is sent.
							busy = false;
							if(response.parseJson()==null) {
								logger.logError("Error loading", "");
								return;
							} else {
								logger.logError(response.getStatusMessage(), "");
								return;
							}
						}	
				} catch (Exception ex) {
					logger.logError("Error getting public IP: " + ex.getMessage(), "");
					busy = false;
					return;
				}
				updateIfChanged();
			}
		});
		serverThread.start();
	}

	
	@Override
	public String getThreadClassName() {
		return "ClassThreadDyDNS";
	}
}
