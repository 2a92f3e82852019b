/*
 * Presents a one-tap screen for creating and running preconfigured servers: a spinner of server
 * kinds, a line listing the simple servers already running, and Start, Stop, Log and Connect
 * buttons. The fragment starts and binds to serviceAll, and every action goes through the bound
 * serverService, whose servers list and runners are the shared state; until onServiceConnected
 * assigns it, most handlers return early or fail silently inside their catch blocks. Start builds
 * a DataSaveServers entry in startSelectedServer, keyed by serverIdPrefix plus the spinner id,
 * saves it and asks the service to run it. The service's status broadcasts refresh the buttons,
 * open the connect dialog when the selected server starts, and warn when it stops without the user
 * pressing Stop. The connect dialog gathers public, Wi-Fi and Ethernet addresses, fetching the
 * public one on a worker thread, and hands them to the share dialog.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AdManager;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.threads.ServerManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.servers.views.viewServerWebNative;
import com.seldetra.serversultimate.serviceAll;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Create instances through newInstance so the URL data arrives in the arguments. The lifecycle
 * order matters: onCreate assigns settings, webLoader and adManager, and onCreateView reads
 * settings, so the view cannot be built before onCreate has run.
 */
public class SimpleServersFragment extends Fragment {

	/**
	 * Used only by loadExternalIp to fetch the "internet.info" location data. It is created in
	 * onCreate, so it is null until then.
	 */
	LocationClient webLoader;
	/**
	 * Holds the "simple_lastselserver" preference, which stores the spinner choice by id rather
	 * than by position so it still matches when the list length changes.
	 */
	PrefsStore settings;
	/**
	 * Created in onCreate, started and stopped in onStart and onStop, and released in onDestroy.
	 * The Stop button uses it to show an interstitial, which is only set up when onCreate finds
	 * enough free heap.
	 */
	AdManager adManager;
	
	/**
	 * Raw JSON text from the fragment arguments. onCreate turns null into an empty string and
	 * otherwise re-serializes it, and LogClickListener passes it on to the log screen unchanged.
	 */
	String urlDataString = "";
	/**
	 * Parsed form of urlDataString. It stays null when the text is empty or is not a valid JSON
	 * object.
	 */
	JSONObject urlData = null;
	
	/**
	 * Builds every view and dialog widget here. The RelativeLayout casts in onCreateView rely on
	 * its createRelativeButton returning a button that already carries RelativeLayout params.
	 */
	ViewFactory viewFactory = new ViewFactory();
	/**
	 * Shows the trial-expired and server-limit dialogs that StartClickListener raises for
	 * non-premium users.
	 */
	ServerBrowser premiumDialogs = new ServerBrowser();
	/**
	 * Bound service instance. Only onServiceConnected sets it and only onServiceDisconnected
	 * clears it, and the spinner listener and onStart test it to decide whether to refresh the
	 * screen or bind first.
	 */
	serviceAll serverService = null;
	
	/**
	 * Prefix that marks servers created by this screen. Each spinner id maps to exactly one stored
	 * server, for example "simple1" plus "ftp1_ftps" gives the uniqueid "simple1ftp1_ftps".
	 * updateRunningStatus also uses it to pick the simple servers out of all runners.
	 */
	String serverIdPrefix = "simple1";
	
	/**
	 * Stores the URL data under "_url_data_string", the key that onCreate reads back. Fragment
	 * arguments are kept by the framework when the fragment is recreated, so the value survives
	 * configuration changes.
	 */
	static SimpleServersFragment newInstance(String urlDataString) {
    	SimpleServersFragment f = new SimpleServersFragment();
        Bundle args = new Bundle();
        args.putString("_url_data_string", urlDataString);
        f.setArguments(args);
        
        return f;
    }
	
	/**
	 * Each teardown step sits in its own try block so that one failure does not skip the rest. For
	 * example, unbindService throws when nothing is bound, and unregisterReceiver throws when the
	 * receiver was never registered.
	 */
	@Override
	public void onDestroy() {
		try {
			getActivity().unbindService(serviceConnection);
		} catch(Exception | Error e1) {}

		try {
			getActivity().unregisterReceiver(statusReceiver);
		} catch(Exception | Error e1) {}

		try {
			if(adManager!=null) adManager.release();
		} catch(Exception e) {}
		
		// An Error thrown by destroy goes straight to super.onDestroy and returns, so the null
		// assignment below is skipped in that case only. A null adManager makes destroy throw a
		// NullPointerException, which the Exception catch absorbs.
		try {
			adManager.destroy();
		} catch(Exception e) {} 
		catch(Error e1) {
			super.onDestroy();
			return;
		}
		
		try {
			adManager = null;
		} catch(Exception e) {} 
		catch(Error e1) {}
		
	    super.onDestroy();
	}
	
	/**
	 * The ad manager is paused before super.onStop. Unbinding here does not trigger
	 * onServiceDisconnected, so serverService keeps its reference and onStart takes the refresh
	 * branch instead of binding again.
	 */
	@Override
	public void onStop() {
		try {
			if(adManager!=null) adManager.stop();
		} catch(Exception e) {}
		super.onStop();
		
		try {
			getActivity().unbindService(serviceConnection);
		} catch(Exception | Error e1) {}
	}

	
	/**
	 * Mirrors onStop: resume ads, make sure the service is running, then either refresh from the
	 * existing service reference or bind and let onServiceConnected do the refresh.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			if(adManager!=null) adManager.start();
		} catch(Exception e) {}
		
		try {
			// The service is also started with startService, not only bound, so it keeps running
			// and keeps serving after the fragment unbinds.
			if(!NetworkUtils.isServiceRunning(getActivity()))
				try {getActivity().startService(new Intent(getActivity(), serviceAll.class));} catch(Exception | Error e1) {}

			// Binding happens only while serverService is null. Otherwise the screen is brought up
			// to date immediately because it may have missed broadcasts while stopped.
			if(serverService!=null)
				updateRunningStatus();
			else
				try {getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch(Exception | Error e1) {}
		} catch(Exception e) {} 
		catch(Error e1) {}
	}
	
	/*** METHODS ***/
	LinearLayout contentLayout, runningButtons, startButtons;	
	/**
	 * Shows the comma-separated names of the running simple servers, or a hint when none are
	 * running. updateRunningStatus overwrites its initial "Loading..." text.
	 */
	TextView runningText;
	/**
	 * Its positions index serverNames and serverIds, and every handler reads the current selection
	 * from it instead of caching it.
	 */
	Spinner serverSpinner;
	/**
	 * Parallel arrays: serverNames[i] is the label shown and serverIds[i] is the type id for the
	 * same row. Index 0 is a placeholder with the empty id "".
	 */
	String[] serverNames, serverIds;
	
	/**
	 * Builds the whole screen in code: a padded scroll area holding the running text, the server
	 * spinner, and two button rows that start out hidden. onCreate must already have run because
	 * the spinner setup reads settings.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout tmpLinear = viewFactory.createVerticalLayout(getActivity());
		ScrollView tmpScrollView = viewFactory.createScrollView(getActivity());
		
		contentLayout  = viewFactory.createVerticalLayout(getActivity());
		// Ten density-independent pixels on every side, converted to pixels for the current screen
		// by NetworkUtils.dpToPx.
		contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));		
		runningButtons = viewFactory.createVerticalLayout(getActivity());		
		startButtons = viewFactory.createVerticalLayout(getActivity());		
		
		tmpScrollView.addView(contentLayout);
		tmpLinear.addView(tmpScrollView);
		
		contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Running simple servers"));
		runningText = viewFactory.createTextView(getActivity(), "Loading...");
		contentLayout.addView(runningText);
		contentLayout.addView(viewFactory.createSpacer(getActivity()));	
		contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Server"));
		// The two lists are filled in lockstep, so a label and its id must always be added
		// together or every later row maps to the wrong id.
		ArrayList<String> serverNamesL = new ArrayList<String>();
		ArrayList<String> serverIdsL = new ArrayList<String>();
		
		// Placeholder row. Its empty id makes updateRunningStatus hide both button rows, so Start
		// cannot be pressed with no server chosen.
		serverNamesL.add("--Select Server--"); serverIdsL.add("");
		serverNamesL.add("Caddy Server"); serverIdsL.add("caddy1");
		serverNamesL.add("Caddy + PHP Server"); serverIdsL.add("caddyphp1");
		serverNamesL.add("Caddy + PHP + MySQL Server"); serverIdsL.add("caddyphpmysql1");
		serverNamesL.add("CVS Server"); serverIdsL.add("cvs1");
		serverNamesL.add("DC Hub Server"); serverIdsL.add("dchub1");
		serverNamesL.add("DHCP Server (IPv4)"); serverIdsL.add("dhcpipv41");
		serverNamesL.add("DHCP Native Server (IPv4)"); serverIdsL.add("dhcpnativeipv41");
		serverNamesL.add("DHCP Server Listener"); serverIdsL.add("dhcpipv41_listen");
		serverNamesL.add("DLNA Server"); serverIdsL.add("dlna1");
		serverNamesL.add("DLNA Native Server"); serverIdsL.add("dlnanative1");
		serverNamesL.add("DNS Server"); serverIdsL.add("dns1");
		serverNamesL.add("DNS Native Server"); serverIdsL.add("dnsnative1");
		serverNamesL.add("DNSMasq Server"); serverIdsL.add("dnsmasq1");
		serverNamesL.add("eDonkey Server"); serverIdsL.add("ed2k1");
		serverNamesL.add("Email Server"); serverIdsL.add("email1");
		serverNamesL.add("FTP Server"); serverIdsL.add("ftp1");
		serverNamesL.add("FTP Native Server"); serverIdsL.add("ftpnative1");
		serverNamesL.add("FTP Proxy Server"); serverIdsL.add("ftpproxy1");
		// Ids with an underscore suffix are variants. startSelectedServer and StartClickListener
		// cut the suffix off to get the base server type, so "ftp1_ftps" runs as type "ftp1" with
		// FTPS options.
		serverNamesL.add("FTPS Server"); serverIdsL.add("ftp1_ftps");
		serverNamesL.add("FTPES Server"); serverIdsL.add("ftp1_ftpes");
		serverNamesL.add("Flash Policy Server"); serverIdsL.add("flashpolicy1");
		serverNamesL.add("Git Server"); serverIdsL.add("git1");
		serverNamesL.add("Gopher Server"); serverIdsL.add("gopher1");
		serverNamesL.add("HTTP Snoop Server"); serverIdsL.add("httpsnoop1");
		serverNamesL.add("ICAP Server"); serverIdsL.add("icap1");
		serverNamesL.add("Icecast Server"); serverIdsL.add("icecast1");
		serverNamesL.add("IRC Server"); serverIdsL.add("irc1");
		serverNamesL.add("ISCSI Server"); serverIdsL.add("iscsi1");		
		serverNamesL.add("Lighttpd Server"); serverIdsL.add("lighttpd1");
		serverNamesL.add("Lighttpd + PHP Server"); serverIdsL.add("lighttpdphp1");
		serverNamesL.add("Lighttpd + PHP + MySQL Server"); serverIdsL.add("lighttpdphpmysql1");
		serverNamesL.add("LPD Server"); serverIdsL.add("lpd1");
		serverNamesL.add("Memcached Server"); serverIdsL.add("memcached1");
		serverNamesL.add("MongoDB Server"); serverIdsL.add("mongodb1");
		serverNamesL.add("MQTT Server"); serverIdsL.add("mqtt1");
		serverNamesL.add("MySQL Server"); serverIdsL.add("mysql1");
		// Several labels share one id, for example "Caddy + PHP + MySQL Server" and "MySQL + Caddy
		// + PHP Server" both map to "caddyphpmysql1". Both rows therefore control the same stored
		// server, and its name comes from whichever label was selected when it was first created.
		serverNamesL.add("MySQL + Caddy + PHP Server"); serverIdsL.add("caddyphpmysql1");
		serverNamesL.add("MySQL + Lighttpd + PHP Server"); serverIdsL.add("lighttpdphpmysql1");
		serverNamesL.add("MySQL + Nginx + PHP Server"); serverIdsL.add("nginxphpmysql1");
		serverNamesL.add("Napster Server"); serverIdsL.add("napster1");
		serverNamesL.add("NFS Server"); serverIdsL.add("nfs1");
		serverNamesL.add("Nginx Server"); serverIdsL.add("nginx1");
		serverNamesL.add("Nginx + PHP Server"); serverIdsL.add("nginxphp1");
		serverNamesL.add("Nginx + PHP + MySQL Server"); serverIdsL.add("nginxphpmysql1");		
		serverNamesL.add("Node.js"); serverIdsL.add("nodejs1");
		serverNamesL.add("NTP Server"); serverIdsL.add("ntp1");
		serverNamesL.add("PHP + Caddy Server"); serverIdsL.add("caddyphp1");
		serverNamesL.add("PHP + Caddy + MySQL Server"); serverIdsL.add("caddyphpmysql1");
		serverNamesL.add("PHP + Lighttpd Server"); serverIdsL.add("lighttpdphp1");
		serverNamesL.add("PHP + Lighttpd + MySQL Server"); serverIdsL.add("lighttpdphpmysql1");
		serverNamesL.add("PHP + Nginx Server"); serverIdsL.add("nginxphp1");
		serverNamesL.add("PHP + Nginx + MySQL Server"); serverIdsL.add("nginxphpmysql1");
		serverNamesL.add("Proxy Server"); serverIdsL.add("proxy1");
		serverNamesL.add("PXE Server"); serverIdsL.add("pxe1");
		serverNamesL.add("Remote Control App"); serverIdsL.add("rcapp1");
		serverNamesL.add("Rsync Server"); serverIdsL.add("rsync1");
		serverNamesL.add("RTMP Server"); serverIdsL.add("rtmp1");
		
		serverNamesL.add("SCP Server"); serverIdsL.add("ssh1_scp");
		serverNamesL.add("SFTP Server"); serverIdsL.add("ssh1_sftp");
		serverNamesL.add("SIP Registrar Server"); serverIdsL.add("sip1_registrar");
		serverNamesL.add("SIP Redirect Server"); serverIdsL.add("sip1_redirect");
		serverNamesL.add("SIP Proxy Server"); serverIdsL.add("sip1_proxy");		
		serverNamesL.add("SIP Stateful Proxy Server"); serverIdsL.add("sip1_statefulproxy");
		serverNamesL.add("SMB Server"); serverIdsL.add("smb1");
		serverNamesL.add("SMB Native Server"); serverIdsL.add("smbnative1");
		serverNamesL.add("SMPP Server"); serverIdsL.add("smpp1");
		serverNamesL.add("SMS Gateway"); serverIdsL.add("sms1");
		serverNamesL.add("SOCKS Server"); serverIdsL.add("socks1");
		serverNamesL.add("SSH Server"); serverIdsL.add("ssh1");
		serverNamesL.add("Stomp Server"); serverIdsL.add("stomp1");
		serverNamesL.add("Styx Server"); serverIdsL.add("styx1");
		serverNamesL.add("Syslog Server"); serverIdsL.add("syslog1");
		serverNamesL.add("Telnet Server"); serverIdsL.add("telnet1");
		serverNamesL.add("Telnet Native Server"); serverIdsL.add("telnetnative1");
		serverNamesL.add("Test Server (ECHO)"); serverIdsL.add("test1_echo");
		serverNamesL.add("Test Server (DISCARD)"); serverIdsL.add("test1_discard");
		serverNamesL.add("Test Server (CHARGEN)"); serverIdsL.add("test1_chargen");
		serverNamesL.add("Test Server (QOTD)"); serverIdsL.add("test1_qotd");
		serverNamesL.add("TFTP Server"); serverIdsL.add("tftp1");
		serverNamesL.add("TFTP Native Server"); serverIdsL.add("tftpnative1");
		serverNamesL.add("Time Server"); serverIdsL.add("time1");
		// The torrent rows are left out for the "amazon" flavor. This shifts every later index,
		// which is one reason the last selection is saved by id and not by position.
		if(!AppInfo.getFlavor().equals("amazon")) {
			serverNamesL.add("Torrent Downloader Client"); serverIdsL.add("torrentdownloader1");
			serverNamesL.add("Torrent Tracker Server"); serverIdsL.add("tt1");
		}
		serverNamesL.add("Unison Server"); serverIdsL.add("unison1");
		serverNamesL.add("USB/IP Server"); serverIdsL.add("usbip1");
		serverNamesL.add("VNC Server"); serverIdsL.add("vnc1");
		serverNamesL.add("VPN Server"); serverIdsL.add("vpn1");
		serverNamesL.add("Web Server"); serverIdsL.add("web1");
		serverNamesL.add("Web Server over SSL"); serverIdsL.add("web1_ssl");
		serverNamesL.add("Web Native Server"); serverIdsL.add("webnative1");
		serverNamesL.add("WebDAV Server"); serverIdsL.add("webdav1");
		serverNamesL.add("WebDAV Server over SSL"); serverIdsL.add("webdav1_ssl");
		serverNamesL.add("WebSocket Server"); serverIdsL.add("websocket1");
		serverNamesL.add("WebSocket Server over SSL"); serverIdsL.add("websocket1_ssl");
		serverNamesL.add("X11 Server"); serverIdsL.add("x111");
		serverNamesL.add("XMPP Server"); serverIdsL.add("xmpp1");

		// The arrays are fixed from here on. The spinner adapter and every handler index into them
		// by spinner position.
		serverNames = serverNamesL.toArray(new String[0]);
		serverIds = serverIdsL.toArray(new String[0]);

		serverSpinner = viewFactory.createSpinner(getActivity(), serverNames);		
		contentLayout.addView(serverSpinner);		
		// The spinner reports the initial selection through this listener as well. While the
		// service is still unbound the listener returns before saving, so the stored preference is
		// not overwritten with the default row.
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> av, View arg1, int arg2, long arg3) {
		    	if (serverService==null) return;	    	
		    	updateRunningStatus();		    	
		    	// Saves the id, not the index. Restoring by id therefore still works when the
		    	// flavor filter changes the list length.
		    	settings.putString("simple_lastselserver", serverIds[arg2]);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {                

		    }
		});		
		// Restores the last chosen server by its id. Because of the duplicate ids, an alias row
		// such as "MySQL + Caddy + PHP Server" is restored as the first row with that id. An empty
		// or unknown stored id matches the placeholder or nothing, which leaves position 0
		// selected.
		for(int i = 0; i < serverIds.length; i++) {
			if(serverIds[i].equals(settings.getString("simple_lastselserver", ""))) {
				serverSpinner.setSelection(i);
				break;				
			}
		}
				
		contentLayout.addView(viewFactory.createSpacer(getActivity()));		
		// Start and Log share one row, pinned to the left and right edges of a RelativeLayout.
		RelativeLayout tmpRelative = viewFactory.createRelativeLayout(getActivity());
		Button tmpButton = viewFactory.createRelativeButton(getActivity());
		tmpButton.setText("Start");
		tmpButton.setOnClickListener(new StartClickListener());
		// The cast requires createRelativeButton to give the button RelativeLayout params; addRule then
		// aligns it to the parent edge.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tmpButton.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tmpButton.setLayoutParams(params);
		Button tmpButton2 = viewFactory.createRelativeButton(getActivity());
		tmpButton2.setText("Log");
		tmpButton2.setOnClickListener(new LogClickListener());
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) tmpButton2.getLayoutParams();
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tmpButton2.setLayoutParams(params2);
		tmpRelative.addView(tmpButton);
		tmpRelative.addView(tmpButton2);		
		// startButtons is shown only when the selected server exists as a real type but is not
		// running.
		startButtons.addView(tmpRelative);
		
		tmpRelative = viewFactory.createRelativeLayout(getActivity());
		Button tmpButton3 = viewFactory.createRelativeButton(getActivity());
		tmpButton3.setText("Stop");
		tmpButton3.setOnClickListener(new StopClickListener());
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) tmpButton3.getLayoutParams();
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tmpButton3.setLayoutParams(params3);
		Button tmpButton4 = viewFactory.createRelativeButton(getActivity());
		tmpButton4.setText("Log");
		tmpButton4.setOnClickListener(new LogClickListener());
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) tmpButton4.getLayoutParams();
		params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tmpButton4.setLayoutParams(params4);		
		tmpRelative.addView(tmpButton3);
		tmpRelative.addView(tmpButton4);
		runningButtons.addView(tmpRelative);
		
		// The connect-information button sits on its own row below Stop and Log and is part of
		// runningButtons, so it appears only while the selected server runs.
		tmpRelative = viewFactory.createRelativeLayout(getActivity());
		Button tmpButton5 = viewFactory.createRelativeButton(getActivity());
		tmpButton5.setText("Connect information");
		tmpButton5.setOnClickListener(new ConnectInfoClickListener());
		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) tmpButton5.getLayoutParams();
		params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tmpButton5.setLayoutParams(params5);
		tmpRelative.addView(tmpButton5);
		runningButtons.addView(tmpRelative);
		
		// runningButtons is added before startButtons, but only one of them is visible at a time,
		// so the order only matters for a moment's layout.
		contentLayout.addView(runningButtons);
		contentLayout.addView(startButtons);
		
		// Both rows stay hidden until updateRunningStatus runs with a bound service and decides
		// which one to show.
		runningButtons.setVisibility(View.GONE);
		startButtons.setVisibility(View.GONE);
		
		tmpLinear.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);
		
		return tmpLinear;	
	}
	
	/**
	 * The server shown by the connect dialog. ConnectInfoClickListener and the "started" broadcast
	 * set it, and showConnectInfo and loadExternalIp pass it to ServerTypes.getServerAddress to
	 * format each address.
	 */
	DataSaveServers selectedServer = null;
	
	/**
	 * Builds a fresh configuration for the selected spinner row and saves it into the service,
	 * replacing any stored entry with the same uniqueid. It relies on serverService being bound.
	 * StartClickListener calls it only when no entry with that uniqueid exists, and then starts
	 * the server itself.
	 */
	public void startSelectedServer() {
		// Lowercased name of the primary CPU ABI, from Build.CPU_ABI before API 21 and from the
		// first entry of Build.SUPPORTED_ABIS afterwards. Only the ssh1 and vnc1 branches read it.
		String cpuABI;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
        	cpuABI = Build.CPU_ABI.toLowerCase();
        else
        	cpuABI = Build.SUPPORTED_ABIS[0].toLowerCase();

		// The unsplit id is kept in new_uniqueid and in the branch tests below, so variants such
		// as "ssh1_sftp" keep both their own stored server and their own defaults.
		String serverType = serverIds[serverSpinner.getSelectedItemPosition()];
		String serverTypeSearchString = serverNames[serverSpinner.getSelectedItemPosition()];
		String new_uniqueid = serverIdPrefix+serverType;
		
		// Reduces a variant id to its base type, for example "dhcpipv41_listen" becomes
		// "dhcpipv41". Ids without an underscore pass through unchanged.
		try {
			if(serverType.contains("_"))
				serverType = serverType.split("_")[0];
		} catch(Exception e1) {}
		
		// A compact view of every existing server. The id helpers and the name check below use it
		// to avoid values that are already taken.
		ArrayList<DataSaveServersMini> servers__mini = NetworkUtils.toMiniList(serverService.servers);
		DataSaveServers servers = new DataSaveServers();
			
		servers.general_uniqueid = new_uniqueid;
		// The short id and the number are both computed from the existing servers before this one
		// is added, so this entry is not part of the list it is compared against.
		servers.general_uniqueid_short = DataSaveUtils.generateMiniShortId(servers__mini);
		servers.general_uniqueid_number = DataSaveUtils.nextMiniNumber(servers__mini);
		servers.general_servertype = serverType;
		// The display name combines "Simple " with the spinner label, for example "Simple FTPS
		// Server". It may get a numeric suffix at the end of this method if the name is empty or
		// already used by another server.
		servers.general_name = "Simple "+serverTypeSearchString;
		
		// Ports are assigned from the base type and the existing servers before any type-specific
		// branch runs. The branches that read forwardedPorts therefore see the same
		// general_servertype.
		ServerTypes.applyPortSettings(getActivity(), null, servers__mini, servers);

		// Each branch tests the original unsplit id. The document-root fields start as "/" and
		// then switch to the external storage root when that lookup succeeds, so a failing lookup
		// still leaves a usable value.
		if(serverIds[serverSpinner.getSelectedItemPosition()].equals("caddy1")) {
			servers._caddy_documentroot = "/";
			try {servers._caddy_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
			servers._caddy_enable = true;
			servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
			servers._caddy_php_type = "disabled";
		} else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("caddyphp1")) {
			servers._caddy_documentroot = "/";
			try {servers._caddy_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
			servers._caddy_enable = true;
			servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
			servers._caddy_php_type = "php_server_selected";
			servers._caddy_php_server = "server_this";
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "disabled";
			servers._msmtp_type = "none";   
		} else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("caddyphpmysql1")) {
			servers._caddy_documentroot = "/";
			try {servers._caddy_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
			servers._caddy_enable = true;
			servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
			servers._caddy_php_type = "php_server_selected";
			servers._caddy_php_server = "server_this";
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "mysql_server_selected";
			servers._php_mysql_server = "server_this";
			servers._msmtp_type = "none";
			servers._mysql_enable = true;
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";   
			
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("cvs1")) {
        	servers._cvs_path_temp = "/";
			try {servers._cvs_path_temp = FileUtils.getStoragePath(getActivity())+".cvstemp";} catch(Exception e1) {}
        	servers._cvs_servertype = "auto";
			
        	// Each user's ids are computed from general_data_users before the user is appended, so
        	// all three fields must be set before the add.
        	DataSaveServersUsers defaultuser = new DataSaveServersUsers();
        	defaultuser.general_servertype = servers.general_servertype;
			defaultuser.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
			defaultuser.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
			defaultuser.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);
        	defaultuser.general_username = "simple";
        	defaultuser.general_password = "simple";
        	servers.general_data_users.add(defaultuser);
        	
        	// Replaces general_data_roots with a new empty list, so the "SDCard" repository root
        	// is the only entry and its ids are computed against an empty list.
        	servers.general_data_roots = new ArrayList<DataSaveServersRoots>();
        	DataSaveServersRoots other = new DataSaveServersRoots();		
        	other.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
    		other.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
    		other.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
        	other.general_servertype = servers.general_servertype;
			other.general_docname = "SDCard";
			other.general_docroot = FileUtils.getStoragePath(getActivity())+".cvsrepo";			
        	servers.general_data_roots.add(other);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dchub1")) {
        	servers._dchub_bot_enable = true;
        	DataSaveServersUsers newUser = new DataSaveServersUsers();
        	newUser.general_servertype = servers.general_servertype;
        	newUser.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
        	newUser.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
        	newUser.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);
        	newUser.general_username = "admin";
        	newUser.general_password = "admin";
        	newUser.general_isadmin = true;
        	servers.general_data_users.add(newUser);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dhcpipv41")) {
        	try {
        		String tmpIP = NetworkUtils.getLocalIpAddressString(getActivity());
        		if(NetworkUtils.isIpv4Address(tmpIP)) {
        			String [] ips = tmpIP.split("\\.");
        			String newIP = "";
        			for(int i = 0; i < ips.length-1; i++)
        				newIP += ips[i]+".";
        			
        			servers._dhcp_iprange_begin = newIP+"20";
    				servers._dhcp_iprange_end = newIP+"255";
        		} else {
        			// Used when the local address is not IPv4; the catch below uses the same range
        			// when the lookup throws.
        			servers._dhcp_iprange_begin = "192.168.1.20";
            		servers._dhcp_iprange_end = "192.168.1.255";
        		}        		
        	} catch(Exception e1) {
        		servers._dhcp_iprange_begin = "192.168.1.20";
        		servers._dhcp_iprange_end = "192.168.1.255";
        	}        	
        	// Copies the gateway and netmask from the current Wi-Fi DHCP lease. If the Wi-Fi
        	// service or the lease is unavailable, the fields keep whatever defaults the new
        	// DataSaveServers had.
        	try {
            	WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            	DhcpInfo d = wm.getDhcpInfo();
            	servers._dhcp_gateway = NetworkUtils.ipIntToString(d.gateway);
            	servers._dhcp_mask = NetworkUtils.ipIntToString(d.netmask);
        	} catch(Exception e1) 
        	{}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dhcpnativeipv41")) {
        	servers.general_bindtointerface = "wlan0##ipv4";
        	servers.general_ports_portforwarding = true;
        	try {
				// forwardedPorts comes from the server definition for the base type. A missing
				// definition or an empty array leaves the forwarded port unchanged.
				servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[0];
			} catch(Exception e1) {}
        	
        	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}   
        	
        	try {
        		String tmpIP = NetworkUtils.getLocalIpAddressString(getActivity());
        		if(NetworkUtils.isIpv4Address(tmpIP)) {
        			String [] ips = tmpIP.split("\\.");
        			String newIP = "";
        			for(int i = 0; i < ips.length-1; i++)
        				newIP += ips[i]+".";
        			
        			servers._dhcp_iprange_begin = newIP+"20";
    				servers._dhcp_iprange_end = newIP+"255";
        		} else {
        			servers._dhcp_iprange_begin = "192.168.1.20";
            		servers._dhcp_iprange_end = "192.168.1.255";
        		}        		
        	} catch(Exception e1) {
        		servers._dhcp_iprange_begin = "192.168.1.20";
        		servers._dhcp_iprange_end = "192.168.1.255";
        	} 
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dhcpipv41_listen")) {
        	try {
        		String tmpIP = NetworkUtils.getLocalIpAddressString(getActivity());
        		if(NetworkUtils.isIpv4Address(tmpIP)) {
        			String [] ips = tmpIP.split("\\.");
        			String newIP = "";
        			for(int i = 0; i < ips.length-1; i++)
        				newIP += ips[i]+".";
        			
        			servers._dhcp_iprange_begin = newIP+"20";
    				servers._dhcp_iprange_end = newIP+"255";
        		} else {
        			servers._dhcp_iprange_begin = "192.168.1.20";
            		servers._dhcp_iprange_end = "192.168.1.255";
        		}        		
        	} catch(Exception e1) {
        		servers._dhcp_iprange_begin = "192.168.1.20";
        		servers._dhcp_iprange_end = "192.168.1.255";
        	}        	
        	try {
            	WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            	DhcpInfo d = wm.getDhcpInfo();
            	servers._dhcp_gateway = NetworkUtils.ipIntToString(d.gateway);
            	servers._dhcp_mask = NetworkUtils.ipIntToString(d.netmask);
        	} catch(Exception e1) 
        	{}
        	servers._dhcp_onlylisten = true;
        	servers.general_servertype = "dhcpipv41";
	        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dlna1")) {
	        	servers._dlna_servertype = "type1";

	       	 	DataSaveServersRoots newRoot = new DataSaveServersRoots(); 
	       	 	newRoot.general_servertype = servers.general_servertype;
	       	 	newRoot.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
	       	 	newRoot.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
	       	 	newRoot.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
	       	 	newRoot.general_docname = "SDCard";	
	       	 	newRoot.general_docroot = "/";
	       	 	try {newRoot.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
	       	 	servers.general_data_roots.add(newRoot);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dlnanative1")) {
        	servers._dlna_name = servers._dlna_friendlyname = Build.MODEL; 	 	
       	 	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}
        	
       	 	DataSaveServersRoots newRoot = new DataSaveServersRoots(); 
       	 	newRoot.general_servertype = servers.general_servertype;
       	 	newRoot.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
       	 	newRoot.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
       	 	newRoot.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
       	 	newRoot.general_docname = "SDCard";	
       	 	newRoot.general_docroot = "/";
       	 	try {newRoot.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
       	 	servers.general_data_roots.add(newRoot);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dns1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dnsmasq1")) {
        	try {
				servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[0];
				servers.general_port2_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[1];
				servers.general_port3_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[2];
			} catch(Exception e1) {}
        	
        	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        		servers.general_ports_portforwarding = false;
        	} else {
        		servers.general_useroot = true;
        		servers.general_ports_portforwarding = true;
        	}   
			// Without external storage the TFTP root keeps its default; the DHCP range then
			// follows the same subnet derivation as dhcpipv41.
			try {servers._dnsmasq_tftp_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
			
			try {
        		String tmpIP = NetworkUtils.getLocalIpAddressString(getActivity());
        		if(NetworkUtils.isIpv4Address(tmpIP)) {
        			String [] ips = tmpIP.split("\\.");
        			String newIP = "";
        			for(int i = 0; i < ips.length-1; i++)
        				newIP += ips[i]+".";
        			
        			servers._dnsmasq_dhcp_iprange_begin = newIP+"20";
    				servers._dnsmasq_dhcp_iprange_end = newIP+"255";
        		} else {
        			servers._dnsmasq_dhcp_iprange_begin = "192.168.1.20";
            		servers._dnsmasq_dhcp_iprange_end = "192.168.1.255";
        		}        		
        	} catch(Exception e1) {
        		servers._dnsmasq_dhcp_iprange_begin = "192.168.1.20";
        		servers._dnsmasq_dhcp_iprange_end = "192.168.1.255";
        	} 
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("dnsnative1")) {
        	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("email1")) {
        	DataSaveServersUsers defaultuserE = new DataSaveServersUsers();
        	defaultuserE.general_servertype = servers.general_servertype;
        	defaultuserE.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
        	defaultuserE.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
        	defaultuserE.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);
        	defaultuserE.general_username = "simple";
        	defaultuserE.general_password = "simple";
        	servers.general_data_users.add(defaultuserE);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ftp1")) {
        	servers.general_forcestayindocroot = true;
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ftpnative1")) {
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ftp1_ftps")) {
        	servers.general_forcestayindocroot = true;
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        	
        	servers.general_servertype = "ftp1";
        	servers._ftp_servertype = "ftps";
        	servers.general_multicastdns_type = "_ftp._tcp.local.;_ftps._tcp.local.";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ftp1_ftpes")) {
        	servers.general_forcestayindocroot = true;        	
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        	
        	servers.general_servertype = "ftp1";
        	servers._ftp_servertype = "ftpes";
        	servers.general_multicastdns_type = "_ftp._tcp.local.;_ftps._tcp.local.";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("tftp1")) {
        	servers._tftp_path_read = "/"; servers._tftp_path_write = "/";
			try {servers._tftp_path_read = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
			try {servers._tftp_path_write = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("tftpnative1")) {
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("git1")) {
        	servers.general_root = "/";
			try {servers.general_root = FileUtils.getStoragePath(getActivity());} catch(Exception e1) {}
			
        	servers._ssh_enable_shell = false;
        	servers._ssh_enable_sftp = false;
        	servers._ssh_enable_scp = false;
        	servers._ssh_command_custom = false;

        	// The repository entry is computed against general_data_other before it is appended.
        	DataSaveServersOther newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
        	newOther.general_name = "GitRepo";
        	newOther._git_mapping = "gitrepo";
        	newOther._git_description = "A simple git repository.";        	
        	servers.general_data_other.add(newOther);
        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("gopher1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	
        	DataSaveServersOther newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
        	newOther.general_name = "Rule1";
        	newOther._gopher_transaction = "text";
        	newOther._gopher_type = "0";
        	newOther._gopher_regex = "^.*\\.txt$";     	
        	servers.general_data_other.add(newOther);
        	
        	// Each rule is built after the previous one was appended, so its ids are computed from
        	// a list that already holds the earlier rules.
        	newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
			newOther.general_name = "Rule2";
        	newOther._gopher_transaction = "binary";
        	newOther._gopher_type = "9";
        	newOther._gopher_regex = "^.*\\.zip$";     	
        	servers.general_data_other.add(newOther);
        	
        	newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
        	newOther.general_name = "Rule3";
        	newOther._gopher_transaction = "binary";
        	newOther._gopher_type = "I";
        	newOther._gopher_regex = "^.*\\.jpg$;;^.*\\.JPG$";     	
        	servers.general_data_other.add(newOther);
        	
        	newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);newOther.general_name = "Rule4";
        	newOther._gopher_transaction = "program";
        	newOther._gopher_type = "7";
        	newOther._gopher_regex = "^.*cgi$;;^.*cgi\\.bat$";     	
        	servers.general_data_other.add(newOther);
        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("icecast1")) {
        	DataSaveServersOther tempOther = new DataSaveServersOther();
        	tempOther.general_servertype = servers.general_servertype;
			tempOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			tempOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			tempOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);	
        	tempOther.general_name = "Icecast";
        	tempOther._icecast_queuename = "icecast";
    		tempOther._icecast_mountpoint = "/media.mp3";
    		tempOther._icecast_folder_inclsubfold = true;
    		
        	// From Froyo on, the platform's public music directory is used, and both paths are
        	// skipped if it is null. Older versions build the path from the storage root plus
        	// "/Music/".
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        		try {
        			File musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    	    		if(musicFolder!=null)
    	    		{
    	    			servers.general_root = musicFolder.getAbsolutePath();
    	    			tempOther._icecast_folder = musicFolder.getAbsolutePath();
    	    		}
        		} catch(Exception e1) {}
    		} else {
				try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Music/";} catch(Exception e1) {}
				try {tempOther._icecast_folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Music/";} catch(Exception e1) {}
    		}
        	servers.general_data_other.add(tempOther);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("iscsi1")) {
        	DataSaveServersRoots tempRoots = new DataSaveServersRoots();
        	tempRoots.general_servertype = servers.general_servertype;
        	tempRoots.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
        	tempRoots.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
        	tempRoots.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
        	tempRoots.general_docname = "SDCard";
        	tempRoots.general_alias = "SDCardStorage";
        	tempRoots.general_docroot = "/filestorage.dat";
        	try {tempRoots.general_docroot = FileUtils.getStoragePath(getActivity())+"filestorage.dat";} catch(Exception e1) {}
        	servers.general_data_roots.add(tempRoots);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("lighttpd1")) {
        	servers._lighttpd_documentroot = "/";
			try {servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._lighttpd_enable = true;
			servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
			servers._lighttpd_php_type = "disabled";								
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("lighttpdphp1")) {
        	servers._lighttpd_documentroot = "/";
			try {servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._lighttpd_enable = true;
			servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
			servers._lighttpd_php_type = "php_server_selected";
			servers._lighttpd_php_server = "server_this";
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "disabled";
			servers._msmtp_type = "none";          
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("lighttpdphpmysql1")) {
        	servers._lighttpd_documentroot = "/";
			try {servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._lighttpd_enable = true;
			servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
			servers._lighttpd_php_type = "php_server_selected";
			servers._lighttpd_php_server = "server_this";
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "mysql_server_selected";
			servers._php_mysql_server = "server_this";
			servers._msmtp_type = "none";
			servers._mysql_enable = true;
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";   
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("lpd1")) {
        	try {servers._lpd_path_save = FileUtils.getStoragePath(getActivity())+"lpdserver/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("minecraft1")) {
        	try {servers._minecraft_savefolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/minecraftserver/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("mysql1")) {
        	servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";          	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("nfs1")) {
			DataSaveServersRoots newRoot = new DataSaveServersRoots(); 
		 	newRoot.general_servertype = servers.general_servertype;
		 	newRoot.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
		 	newRoot.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
		 	newRoot.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
		 	newRoot.general_docname = "SDCard";	
		 	newRoot.general_docroot = "/";
		 	try {newRoot.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
		 	servers.general_data_roots.add(newRoot);	        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("nginx1")) {
        	servers._nginx_documentroot = "/";
			try {servers._nginx_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._nginx_enable = true;
			servers._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
			servers._nginx_php_type = "disabled";								
			servers._nginx_useroot = false;					
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("nginxphp1")) {
        	servers._nginx_documentroot = "/";
			try {servers._nginx_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._nginx_enable = true;
			servers._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
			servers._nginx_php_type = "php_server_selected";
			servers._nginx_php_server = "server_this";	
			servers._nginx_useroot = false;	
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "disabled";
			servers._msmtp_type = "none";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("nginxphpmysql1")) {
        	servers._nginx_documentroot = "/";
			try {servers._nginx_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}		
        	servers._nginx_enable = true;
			servers._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
			servers._nginx_php_type = "php_server_selected";
			servers._nginx_php_server = "server_this";	
			servers._nginx_useroot = false;	
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "mysql_server_selected";
			servers._php_mysql_server = "server_this";
			servers._msmtp_type = "none";
			servers._mysql_enable = true;
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("nodejs1")) {
        	try {servers._nodejs_scriptlocation = Environment.getExternalStorageDirectory().getAbsolutePath()+"/nodejs_helloworld.js";} catch(Exception e1) {}
        	if(RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = true;
        	}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ntp1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("phplighttpd1")) {
        	servers._lighttpd_phpmyadmin_enable = false; 
			servers._lighttpd_phpsysinfo_enable = true; 
			servers._lighttpd_phpfilemanager_enable = true; 
			servers._lighttpd_novncwebclient_enable = false; 
			servers._lighttpd_dirlisting_enable = true; 
			servers._lighttpd_enable = true; 
			servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%"; 
			servers._lighttpd_php_type = "php_server_selected"; 
			servers._lighttpd_php_server = "server_this"; 
			servers._php_enable = true; 
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%"; 
			servers._php_mysql_type = "mysql_server_created_first"; 
			servers._msmtp_type = "gmail"; 
			servers._lighttpd_documentroot = "/";
			try {servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("pxe1")) {
       	 	servers._tftp_path_read = "/"; servers._tftp_path_write = "/";
			try {servers._tftp_path_read = Environment.getExternalStorageDirectory().getAbsolutePath()+"/pxeserver/";} catch(Exception e1) {}
			try {servers._tftp_path_write = Environment.getExternalStorageDirectory().getAbsolutePath()+"/pxeserver/";} catch(Exception e1) {}
       	 	
			servers._dhcp_pxe_ownip = "%ip_default%";
			servers._dhcp_pxe_nextserverip = "%ip_default%";
			servers._dhcp_pxe_file = "pxelinux.0";
			servers._dhcp_pxe_vendorname = "PXEServer";
			servers._dhcp_pxe_usebuiltinfiles = true;
        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("rtmp1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/rtmpserver/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("mqtt1")) {
        	try {servers._mqtt_storagefile = FileUtils.getStoragePath(getActivity())+"mqttsubscriptionstorage.temp";} catch(Exception e1) {}
        	
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("napster1")) {
        	DataSaveServersUsers defaultuserN = new DataSaveServersUsers();
        	defaultuserN.general_servertype = servers.general_servertype;
        	defaultuserN.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
        	defaultuserN.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
        	defaultuserN.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);
        	defaultuserN.general_username = "simple";
        	defaultuserN.general_password = "simple";
        	defaultuserN.general_email = "simple@simple.com";
        	defaultuserN.general_level = "leech";
        	defaultuserN._napster_level = "leech";
        	servers.general_data_users.add(defaultuserN);
        	
        	DataSaveServersOther newOtherN = new DataSaveServersOther();
        	newOtherN.general_servertype = servers.general_servertype;
			newOtherN.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOtherN.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOtherN.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
        	newOtherN.general_name = "simple";
        	// A user limit of 0 is stored as given; this code does not say how the server
        	// interprets it.
        	newOtherN._napster_userlimit = 0;
        	newOtherN._napster_level = "leech";
        	servers.general_data_other.add(newOtherN);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("rsync1")) {
        	DataSaveServersOther newOther = new DataSaveServersOther();
        	newOther.general_servertype = servers.general_servertype;
			newOther.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
			newOther.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
			newOther.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
        	newOther.general_name = "sdcard";
        	newOther.general_path = "/";
        	try {newOther.general_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	newOther.general_comment = "Device SDCard";
        	servers.general_data_other.add(newOther);
        	servers._rsync_customstartcommand_data = "--daemon --port %port% --config %locationconfig%";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("smb1")) {
        	servers._smb_hddname = "HDD "+servers.general_name;

        	DataSaveServersRoots tmpRootsN = new DataSaveServersRoots();
        	tmpRootsN.general_servertype = servers.general_servertype;
        	tmpRootsN.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
        	tmpRootsN.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
        	tmpRootsN.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
        	tmpRootsN.general_docname = "SDCard";
        	tmpRootsN.general_docroot = "/";
        	try {tmpRootsN.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers.general_data_roots.add(tmpRootsN);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("smbnative1")) {
        	servers.general_ports_portforwarding = true;
        	try {
				servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[0];
				servers.general_port2_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[1];
				servers.general_port3_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[2];
				servers.general_port4_portforwarding = ServerTypes.getServerDefinitions(getActivity()).get(servers.general_servertype).forwardedPorts[3];
			} catch(Exception e1) {}
        	
        	servers._smb_workgroup = "WORKGROUP";
        	servers._smb_serverstring = "Android "+Build.MODEL;
        	// The NetBIOS name is derived from the device model: a null or blank model becomes
        	// "Android", spaces are removed (the replace runs on every path), and the result is
        	// cut to 14 characters. For example "Model ABC 1234567890" becomes
        	// "ModelABC1234567890" (18 characters) and then "ModelABC123456".
        	String tmpSmbName = Build.MODEL; 
        	if(tmpSmbName==null || tmpSmbName.trim().equals("")) tmpSmbName = "Android"; tmpSmbName = tmpSmbName.replace(" ", "");
        	tmpSmbName = tmpSmbName.length()>14 ? tmpSmbName.substring(0,14) : tmpSmbName;
        	servers._smb_netbiosname = tmpSmbName;
        	servers._smb_customlocationconfig_enable = false;
        	servers._smb_anonymous_enable = true;

        	DataSaveServersRoots tmpRootsN = new DataSaveServersRoots();
        	tmpRootsN.general_servertype = servers.general_servertype;
        	tmpRootsN.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
        	tmpRootsN.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
        	tmpRootsN.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
        	tmpRootsN.general_docname = "SDCard";
        	tmpRootsN.general_docroot = "/";
        	try {tmpRootsN.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	tmpRootsN.general_enableguests = true;
        	servers.general_data_roots.add(tmpRootsN);
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("sms1")) {
        	servers.general_port1 = NetworkUtils.findFreePort(servers__mini, -1);
        	servers._sms_starthttp = true;
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ssh1")) {
        	servers.general_forcestayindocroot = true;
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers._ssh_enable_x11forwarding = false;
        	servers._ssh_enable_agentforwarding = false;
        	servers._ssh_enable_listenforinbound = false;
        	servers._ssh_enable_createoutbound = false;
        	// The shell is turned off only when the ABI name contains none of "arm", "x86" or
        	// "mips". For example "arm64-v8a" keeps the default shell setting.
        	if(cpuABI.contains("arm") == false && cpuABI.contains("x86") == false && cpuABI.contains("mips") == false) servers._ssh_enable_shell = false; 
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ssh1_sftp")) {
        	servers.general_forcestayindocroot = true;
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers._ssh_enable_x11forwarding = false;
        	servers._ssh_enable_agentforwarding = false;
        	servers._ssh_enable_listenforinbound = false;
        	servers._ssh_enable_createoutbound = false;
        	servers._ssh_enable_shell = false;
        	servers._ssh_enable_sftp = true;
        	servers._ssh_enable_scp = false;
        	servers.general_servertype = "ssh1";
        	servers.general_multicastdns_type = "_sftp._tcp.local.;_sftp-ssh._tcp.local.";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("ssh1_scp")) {
        	servers.general_forcestayindocroot = true;
        	try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers._ssh_enable_x11forwarding = false;
        	servers._ssh_enable_agentforwarding = false;
        	servers._ssh_enable_listenforinbound = false;
        	servers._ssh_enable_createoutbound = false;
        	servers._ssh_enable_shell = false;
        	servers._ssh_enable_sftp = false;
        	servers._ssh_enable_scp = true;
        	servers.general_servertype = "ssh1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("sip1_registrar")) {
        	servers._sip_servertype = "registrar";
        	servers.general_servertype = "sip1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("sip1_redirect")) {
        	servers._sip_servertype = "redirect";
        	servers.general_servertype = "sip1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("sip1_proxy")) {
        	servers._sip_servertype = "proxy";
        	servers.general_servertype = "sip1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("sip1_statefulproxy")) {
        	servers._sip_servertype = "statefulproxy";
        	servers.general_servertype = "sip1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("styx1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("syslog1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("telnet1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("telnetnative1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("test1_echo")) {
        	// The test variants share base type "test1": 0 is ECHO, 1 is DISCARD, 2 is CHARGEN and
        	// 3 is QOTD, following the spinner rows they come from.
        	servers._test_servertype = 0;
        	servers.general_servertype = "test1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("test1_discard")) {
        	servers._test_servertype = 1;
        	servers.general_servertype = "test1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("test1_chargen")) {
        	servers._test_servertype = 2;
        	servers.general_servertype = "test1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("test1_qotd")) {
        	servers._test_servertype = 3;
        	servers.general_servertype = "test1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("time1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("torrentdownloader1")) {
        	servers._torrentdownloader_folder_loadpath = "/";
			try {servers._torrentdownloader_folder_loadpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/torrentdownloader/torrents/";} catch(Exception e) {}
			servers._torrentdownloader_folder_savepath = "/";
			try {servers._torrentdownloader_folder_savepath = FileUtils.getStoragePath(getActivity())+"torrentdownloader/downloads/";} catch(Exception e) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("tt1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("unison1")) {
        	if(RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = true;
        	} 
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("usbip1")) {
        	servers.general_wifilock_enable = true;
        	servers.general_partialwakelock_enable = true;
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("vnc1")) {
        	if(cpuABI.contains("x86") == true) servers._vnc_servertype = "androidvncserver3";
        	if(RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = true;
        	} 
	        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("vpn1")) {
        	if(RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = true;
        	} 
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("web1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("web1_ssl")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        	
        	servers.general_servertype = "web1";
        	servers.general_multicastdns_type = "_https._tcp.local.";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("webnative1")) {
        	servers.general_daemonize = false;
        	servers.general_mode_inetd = false;
        	servers.general_mode_verbose = true;
    		servers.general_docroot = "/";
			try {servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}  
    		if(!RootUtils.isDeviceRooted(getActivity())) {
        		servers.general_useroot = false;
        	} else {
        		servers.general_useroot = true;
        	}
    		
    		
    		// Registers one file-extension-to-MIME mapping per entry, 22 in all. Each createOther
    		// call receives the server, so it can build its ids against the mappings already
    		// added.
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".htm", "text/html"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".html", "text/html"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".jpg", "image/jpeg"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".jpeg", "image/jpeg"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".gif", "image/gif"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".png", "image/png"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".txt", "text/plain"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".h", "text/plain"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".c", "text/plain"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".cc", "text/plain"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".cpp", "text/plain"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".css", "text/css"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".wav", "audio/wav"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".avi", "video/x-msvideo"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".qt", "video/quicktime"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".mov", "video/quicktime"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".mpe", "video/mpeg"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".mpeg", "video/mpeg"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".mid", "audio/midi"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".midi", "audio/midi"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".mp3", "audio/mpeg"));
    		servers.general_data_other.add(viewServerWebNative.createOther(servers, ".ipk", "application/octet-stream"));
    		
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("webdav1")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("webdav1_ssl")) {
        	servers.general_root = "/";
        	try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";} catch(Exception e1) {}
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        	
        	servers.general_servertype = "webdav1";
        	servers.general_multicastdns_type = "_webdavs._tcp.local.";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("websocket1")) {
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("websocket1_ssl")) {
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        	
        	servers.general_servertype = "websocket1";
        } else if(serverIds[serverSpinner.getSelectedItemPosition()].equals("xmpp1")) {
        	servers._xmpp_domainname = "domain.com";
        	servers.general_ssl_enablessl = true;
        	servers.general_ssl_useourcert = true;
        }
		
		// The created time is set only if it is still unset (below 1); the edited time is
		// refreshed on every build.
		if(servers.statistics_created<1) servers.statistics_created = new Date().getTime();
		servers.statistics_edited = new Date().getTime();

		// keep appending the counter until the name is valid and not used by another server
		String servers_general_name = servers.general_name;
		// The counter is appended to the growing name, not to the original. For example, if
		// "Simple FTP Server" is taken, i=1 tries "Simple FTP Server1", and if that is also taken,
		// i=2 tries "Simple FTP Server12". new_uniqueid is passed along with the name.
		for(int i = 1; ; i++) {
			if(!DataSaveUtils.isNotInEmptyList(servers_general_name) || DataSaveUtils.hasDuplicateMiniName(servers__mini, servers_general_name, new_uniqueid))
				servers_general_name = servers_general_name+i;
			else
				break;
		} servers.general_name = servers_general_name;
		
		// Stops any runner with this uniqueid before its stored entry is replaced, so a running
		// process is not left attached to a configuration that is being discarded.
		serverService.stopServer(new_uniqueid);
		// Removes through the iterator rather than the list, which avoids a
		// ConcurrentModificationException and drops every stored entry with this uniqueid, so at
		// most one remains after the add.
		Iterator<DataSaveServers> a = serverService.servers.iterator();
		while (a.hasNext()) {   
			DataSaveServers a_next = a.next();
            if(a_next.general_uniqueid.equals(new_uniqueid))
            	a.remove();
		}
		// The new entry is saved right away, and StartClickListener then starts it by the same
		// uniqueid.
		serverService.servers.add(servers); serverService.saveData();
	}
	
	/**
	 * Fetches public-address data on a new worker thread and writes the result into
	 * externalIpText, which must already exist; showConnectInfo creates it and calls this method.
	 * The finished thread is kept in the thread field.
	 */
	public void loadExternalIp() {
		thread = new Thread(new Runnable() {
			public void run() {					
					try {
						// Runs on the worker thread, so the network request does not block the UI.
						// Every text update is posted back with runOnUiThread.
						LocationClient.ApiResponse response = webLoader.fetchLocation("internet.info");
						
						// On failure the text shows "Error loading" when the response has no JSON
						// body, and otherwise the response's own status message.
						if(!response.isSuccess()) {
							if(response.parseJson()==null) {
								// The result is stored in a field before posting, so the UI-thread
								// runnable reads the value the worker wrote.
								externalIpResult = "Error loading";
								getActivity().runOnUiThread(new Runnable() {
		    		                public void run() {
		    		                	try {
		    		                		externalIpText.setText(externalIpResult);
		    		                	} catch(Exception e1) {}
		    		                }
		    	    			});
								return;
							}
							
							externalIpResult =  response.getStatusMessage();
							getActivity().runOnUiThread(new Runnable() {
	    		                public void run() {
	    		                	try {
	    		                		externalIpText.setText(externalIpResult);
	    		                	} catch(Exception e1) {}
	    		                }
	    	    			});
	    					return;
						}
						
						// The data array is final so the UI-thread runnable can capture it. The
						// scan happens on the UI thread.
						final JSONArray jsonData = response.getDataArray();
						getActivity().runOnUiThread(new Runnable() {
	    		       		public void run() {
	    		       			try {
		    		       	    	boolean found=false;
				                	// Each item is expected to have "key" and "value" strings. The
				                	// loop stops at the first "public_ip" item.
				                	for(int i = 0; i < jsonData.length(); i++) {
				                    	JSONObject jsonItem = jsonData.getJSONObject(i);
				                    	
				                    	// get PUBLIC IP
				                    	if(((String) jsonItem.get("key")).equals("public_ip")) {
				                    		// The raw address is passed through getServerAddress
				                    		// together with selectedServer, so the dialog and
				                    		// publicIp show the same formatted text the share
				                    		// dialog later copies.
				                    		try {externalIpText.setText(ServerTypes.getServerAddress(selectedServer, (String) jsonItem.get("value")));} catch(Exception e1) {}
				                    		try {publicIp = ServerTypes.getServerAddress(selectedServer, (String) jsonItem.get("value"));} catch(Exception e1) {}
				                    		found = true;
				                    		break;
				                    	}		                    	
				                    }
				                	// An array without a "public_ip" item leaves the dialog saying
				                	// "Error loading", and publicIp keeps its previous value.
				                	if(!found)
				                    	externalIpText.setText("Error loading");
				                } catch(Exception e) {}
	    		        }
	                });					
					} catch(Exception e) {
						// If the fragment is already detached, getActivity returns null here as
						// well, and the inner catch absorbs the resulting exception.
						try {
							externalIpResult = "Error: "+e.getMessage();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
			                		try {
			                			externalIpText.setText(externalIpResult);
			                		} catch(Exception e1) {}
			                    }
							});
							
						} catch(Exception e1) {}						
					}
				}
			});
		thread.start();
	}
	/**
	 * The latest lookup thread. Each new dialog replaces it without waiting for or stopping the
	 * previous one.
	 */
	Thread thread = null;
	/**
	 * Recreated by every showConnectInfo call, so a late result from a worker always lands in the
	 * most recent dialog's text view.
	 */
	TextView externalIpText;
	String externalIpResult = "";
	
	/**
	 * Stops a second connect dialog from stacking on the first, for example when the "started"
	 * broadcast and a button press both arrive. Only the Share, Close and cancel handlers clear
	 * it.
	 */
	boolean infoDialogShown = false;
	
	/**
	 * Builds and shows the connect dialog for selectedServer, which must already be set. It lists
	 * the external, Wi-Fi and Ethernet addresses and any connection help, and then starts the
	 * public-address lookup.
	 */
	public void showConnectInfo() {
		if(infoDialogShown) return;
		infoDialogShown = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Connect information");
		
		LinearLayout tmpLinear = viewFactory.createVerticalLayout(getActivity());
		LinearLayout tmpLinear2 = viewFactory.createVerticalLayout(getActivity());
		ScrollView tmpScrollView = viewFactory.createScrollView(getActivity());
		tmpScrollView.addView(tmpLinear2);
		tmpLinear.addView(tmpScrollView);
		
		TextView connectHeaderView = viewFactory.createSectionHeader(getActivity(), "Connect with");
		// Any theme other than "dark", including the default "light", gets the custom dialog text
		// style so the header matches the dialog.
		if(!new PrefsStore(getActivity()).getString("settings_themetype", "light").equals("dark"))
			connectHeaderView.setTextAppearance(getActivity(), com.seldetra.serversultimatepro.R.style.AlertDialogCustom);
		tmpLinear2.addView(connectHeaderView);
		
		externalIpText = viewFactory.createTextView(getActivity(), "Loading...");
		// The text view takes 0.4 of the row's weight next to its label.
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.4);
		externalIpText.setLayoutParams(params);
		tmpLinear2.addView(viewFactory.createBoldLabelRow(getActivity(), "External network", externalIpText));
		
		// The Wi-Fi address is shown only when the Wi-Fi network exists, is available and is
		// connected or connecting; otherwise the row shows "-".
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi!=null && mWifi.isAvailable() && mWifi.isConnectedOrConnecting()) {
			WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        int ip = wm.getConnectionInfo().getIpAddress();
	        
	        // An address integer of 0 means the connection has no address assigned, so the row
	        // shows "-" and wifiIp keeps its previous value.
	        if(ip==0) {
	        	tmpLinear2.addView(viewFactory.createRow(getActivity(), "WIFI network", "-"));
	        } else {
		        String ipString = NetworkUtils.intToInetAddress(ip).getHostAddress().toString();
		        // The formatted address is stored for the share dialog before the same text is put
		        // in the row.
		        wifiIp = ServerTypes.getServerAddress(selectedServer, ipString);
		        tmpLinear2.addView(viewFactory.createRow(getActivity(), "WIFI network", ServerTypes.getServerAddress(selectedServer, ipString)));
	        }
		} else {
			tmpLinear2.addView(viewFactory.createRow(getActivity(), "WIFI network", "-"));
		}
		
		// An empty string from the eth0 lookup means no Ethernet address, and ethernetIp then
		// keeps its previous value.
		String tmpEthernetIPString = NetworkUtils.getInterfaceAddressString("eth0", true);
		if(tmpEthernetIPString.equals("")) {
        	tmpLinear2.addView(viewFactory.createRow(getActivity(), "Ethernet network", "-"));
        } else {
        	ethernetIp = ServerTypes.getServerAddress(selectedServer, tmpEthernetIPString);
	        tmpLinear2.addView(viewFactory.createRow(getActivity(), "Ethernet network", ServerTypes.getServerAddress(selectedServer, tmpEthernetIPString)));
        }
		
		// The help section is added only when the server has instructions, so servers without any
		// get no empty header.
		if(!ServerTypes.getConnectionInstructions(selectedServer).equals("")) {
			tmpLinear2.addView(viewFactory.createSpacer(getActivity()));
			
			TextView instructionsHeaderView = viewFactory.createSectionHeader(getActivity(), "Connect help");
			if(!new PrefsStore(getActivity()).getString("settings_themetype", "light").equals("dark"))
				instructionsHeaderView.setTextAppearance(getActivity(), com.seldetra.serversultimatepro.R.style.AlertDialogCustom);
			tmpLinear2.addView(instructionsHeaderView);
			
			TextView instructionsView = viewFactory.createTextView(getActivity(), ServerTypes.getConnectionInstructions(selectedServer));
			if(!new PrefsStore(getActivity()).getString("settings_themetype", "light").equals("dark"))
				instructionsView.setTextAppearance(getActivity(), com.seldetra.serversultimatepro.R.style.AlertDialogCustom);
			tmpLinear2.addView(instructionsView);
		}
		
		tmpLinear.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);

		builder.setView(tmpLinear);
		
		// Every way of closing the dialog resets infoDialogShown; without that, the dialog could
		// never open again.
		builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		infoDialogShown = false;
                showShareDialog();
            }
        });
		
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		infoDialogShown = false;
            }
        });

		// Covers the back button and taps outside the dialog, which close it without calling
		// either button handler.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
        		infoDialogShown = false;
            }
        });	
		
		// The lookup starts only after the dialog and its externalIpText exist, so the worker
		// always has a view to update.
		builder.show();
		loadExternalIp();
	}
	
	/**
	 * The menu labels double as the values the handlers compare against, so renaming an entry here
	 * changes which branch runs.
	 */
	String[] shareActions = {"Copy", "Send"};
	String [] ipOptions = {"Public IP", "WIFI IP", "Ethernet IP", "All"}; 
	/**
	 * Filled by loadExternalIp and showConnectInfo. They hold the last successful values and start
	 * out empty.
	 */
	String publicIp = "";
	String ethernetIp = "";
	String wifiIp = "";
	
	/**
	 * Two-level menu: first choose Copy or Send, then which address. "All" joins the three
	 * addresses into three labelled lines.
	 */
	public void showShareDialog() {			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(shareActions, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               if(shareActions[which].equals("Copy")) {
	            	   	AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
	            	   	builder2.setItems(ipOptions, new DialogInterface.OnClickListener() {
	            	           @Override
	            	           @SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int which) {
	            	        	    String dataToCopy = "";
	            	        	    // An index that matches no label leaves the copied text empty.
	            	        	    if(ipOptions[which].equals("Public IP")) dataToCopy = publicIp;
	            	        	    else if(ipOptions[which].equals("WIFI IP")) dataToCopy = wifiIp;
	            	        	    else if(ipOptions[which].equals("Ethernet IP")) dataToCopy = ethernetIp;
	            	        	    else if(ipOptions[which].equals("All")) dataToCopy = "External network: "+publicIp+"\nWIFI network: "+wifiIp+"\nEthernet network: "+ethernetIp;
	            	        	    
	            	        	    // add it
	    	           	            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	    	           	                // Before Honeycomb only the older text clipboard exists,
	    	           	                // and it accepts a plain string.
	    	           	                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
	    	           	                clipboard.setText(dataToCopy);
	    	           	            } else {
	    	           	                // From Honeycomb on, the text is wrapped in a plain-text
	    	           	                // ClipData labelled "Information".
	    	           	                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
	    	           	                ClipData clip = ClipData.newPlainText("Information", dataToCopy);
	    	           	                clipboard.setPrimaryClip(clip);
	    	           	            }
	    	           	            
	    	           	            // The toast repeats the copied value, except for "All", whose
	    	           	            // three-line text would be too long for a toast.
	    	           	            boolean wasAll = false; if(ipOptions[which].equals("All")) wasAll = true; try {if(wasAll) Toast.makeText(getActivity(), "Copied!", Toast.LENGTH_SHORT).show(); else Toast.makeText(getActivity(), "Copied: '"+dataToCopy+"'!", Toast.LENGTH_SHORT).show();} catch(Exception e1) {}
	            	           }
	            	    }).setTitle("Copy");
	            	    AlertDialog dialog2 = builder2.create();
	            	    dialog2.show();
	            	    
	               } else if(shareActions[which].equals("Send")) {
	            	   	AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
	            	   	builder2.setItems(ipOptions, new DialogInterface.OnClickListener() {
	            	           public void onClick(DialogInterface dialog, int which) {
	            	        	   // Builds a mail-type send intent whose body starts with two
	            	        	   // blank lines followed by the chosen address or addresses, and
	            	        	   // lets the user pick an app through a chooser.
	            	        	   String dataToSend = "";
	            	        	    if(ipOptions[which].equals("Public IP")) dataToSend = publicIp;
	            	        	    else if(ipOptions[which].equals("WIFI IP")) dataToSend = wifiIp;
	            	        	    else if(ipOptions[which].equals("Ethernet IP")) dataToSend = ethernetIp;
	            	        	    else if(ipOptions[which].equals("All")) dataToSend = "External network: "+publicIp+"\nWIFI network: "+wifiIp+"\nEthernet network: "+ethernetIp;
	            	        	   
	            	        	   try {
				   	       		      // The "message/rfc822" type limits the chooser to mail apps,
				   	       		      // the recipient list contains one empty address, and the
				   	       		      // subject is the app name plus " - Information".
				   	       		      Intent emailIntent = new Intent(Intent.ACTION_SEND);
				   	       		      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				   	       		      emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(getActivity(), "")+" - Information");
				   	       		      emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"+dataToSend);
				   	       		      emailIntent.setType("message/rfc822");
				   	       		      startActivity(Intent.createChooser(emailIntent, "How to send"));
	            	        	   } catch(Exception e1) {}
	            	           }
	            	    }).setTitle("Send");
	            	    AlertDialog dialog2 = builder2.create();
	                    dialog2.show();
	               }
	           }
	    }).setTitle("Share");
		AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	
	
	
	
	
	/**
	 * The service hands back its binder, which is cast to serviceAll.ServiceBinder to get the
	 * service, and the buttons are refreshed as soon as it is available.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serverService = ((serviceAll.LocalBinder) service).getService();
			updateRunningStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serverService = null;
		}
	};
	
	/**
	 * The uniqueid the user just asked to stop. A matching "stopped" broadcast is then treated as
	 * expected and produces no warning. Start clears it, and either broadcast that refers to the
	 * selected server clears it as well.
	 */
	String stoppingServerId = "";
	/**
	 * Reacts to the service's "started" and "stopped" broadcasts. Other data types, or a missing
	 * extra (which throws on the null string), end in the outer catch.
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				if(intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started")) {
					
					// The short sleep runs on the thread delivering the broadcast, normally the
					// main thread, and lets the service update its runners before
					// updateRunningStatus reads them.
					try {Thread.sleep(100); } catch(Exception e11) {}
					updateRunningStatus();
					
					// Only events for the server behind the current spinner row lead to a dialog
					// or warning; events for other servers only refresh the running list.
					final String selected_type = serverIds[serverSpinner.getSelectedItemPosition()];
					final String selected_uniqueid = serverIdPrefix+selected_type;

					/*** WE RECEIVE A STARTED ***/
					if(intent.getStringExtra("data_type").equals("started") && intent.getStringExtra("server_uniqueid").equals(selected_uniqueid)) {
						// A start of the selected server looks up its stored entry, and if the
						// fragment is still attached, opens the connect dialog for it
						// automatically.
						stoppingServerId = "";
						DataSaveServers tmpServer = null;
						for(final DataSaveServers s : serverService.servers)
							if(s.general_uniqueid.equals(selected_uniqueid))
								tmpServer = s;
						if(tmpServer==null) return;
						if(!isAdded()) return;
						
						selectedServer = tmpServer;
						showConnectInfo();
					} else if (intent.getStringExtra("data_type").equals("stopped") && intent.getStringExtra("server_uniqueid").equals(selected_uniqueid)) {
						/*** WE RECEIVE A STOPPED ***/
						
						// if we stopped this instance, do nothing
						if(stoppingServerId.equals(intent.getStringExtra("server_uniqueid"))) {
							// The stop was requested through the Stop button, so the marker is
							// cleared and no warning is shown.
							stoppingServerId = "";	
							return;
						}						
						// An unexpected stop of the selected server shows a long toast pointing to
						// the log, but only when the entry still exists and the fragment is
						// attached.
						DataSaveServers tmpServer = null;
						for(final DataSaveServers s : serverService.servers)
							if(s.general_uniqueid.equals(selected_uniqueid))
								tmpServer = s;
						if(tmpServer==null) return;
						if(!isAdded()) return;
						stoppingServerId = "";

						// notify
						Toast.makeText(getActivity(), "\""+tmpServer.general_name+"\" has stopped, please check the log to see what happened.", Toast.LENGTH_LONG).show();
					}
				} 
			} catch(Exception e1) {}
		}
	};
	
	/**
	 * Refreshes the running list and picks which button row to show. Any failure, including a null
	 * service before binding, is swallowed and leaves the screen unchanged.
	 */
	public void updateRunningStatus() {
		try {
			String type = serverIds[serverSpinner.getSelectedItemPosition()];
			String uniqueid = serverIdPrefix+type;
			
			String tmpString = "";
			boolean right_runner_match = false;
			// One pass over the active runners both collects the names of all simple servers and
			// checks whether the selected one is among them.
			for(final ServerManager serverManager : serverService.runners) {
				if(serverManager.servers.general_uniqueid.startsWith(serverIdPrefix)) {
					tmpString += "\""+serverManager.servers.general_name+"\", ";
				}
				if(serverManager.servers.general_uniqueid.equals(uniqueid)) {
					right_runner_match = true;
				}				
			}
			// Drops the trailing separator. For example, runners named Simple FTP Server and
			// Simple Web Server give the quoted names joined by ", " with nothing after the last
			// quote.
			if(tmpString.endsWith(", ")) tmpString = tmpString.substring(0, tmpString.length()-2);
			
			if(!tmpString.equals("")) {
				runningText.setText(tmpString);
			} else {
				runningText.setText("No simple servers are running yet. Just select a server from below and press the start button.");
			}
			
			// Empty type means the placeholder row: neither row is shown. A running selected
			// server shows Stop, Log and Connect; otherwise Start and Log are shown.
			if(type.equals("")) {
				runningButtons.setVisibility(View.GONE);		
				startButtons.setVisibility(View.GONE);
			} else if(right_runner_match) {
				runningButtons.setVisibility(View.VISIBLE);		
				startButtons.setVisibility(View.GONE);
			} else {
				runningButtons.setVisibility(View.GONE);		
				startButtons.setVisibility(View.VISIBLE);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Opens the connect dialog for the selected server's stored entry. It does nothing when no
	 * entry exists, and it depends on a bound service.
	 */
	final class ConnectInfoClickListener implements Button.OnClickListener {
    	public void onClick(View v) {
    		String serverTypeString = serverIds[serverSpinner.getSelectedItemPosition()];
    		String uniqueid = serverIdPrefix+serverTypeString;
    		
    		DataSaveServers tmpServer = null;
    		for(DataSaveServers server : serverService.servers)
    			if(server.general_uniqueid.equals(uniqueid))
    				tmpServer = server;
    		if(tmpServer==null) return;
    		
    		selectedServer = tmpServer;
			showConnectInfo();
    	}
    }
	
	/**
	 * Starts the selected simple server: an existing stored entry is simply started again, while a
	 * new one is created only after the trial, limit, single-instance, API and helper-package
	 * checks pass.
	 */
	final class StartClickListener implements Button.OnClickListener {
    	public void onClick(View v) {
    		// Clears any leftover stop marker, so a later unexpected stop of this server still
    		// produces the warning.
    		stoppingServerId = "";
    		
    		String serverTypeString = serverIds[serverSpinner.getSelectedItemPosition()];
    		String uniqueid = serverIdPrefix+serverTypeString;

    		// The checks below use the base type, for example "dhcpipv41" for "dhcpipv41_listen",
    		// while uniqueid keeps the full variant id.
    		try {
				if(serverTypeString.contains("_"))
					serverTypeString = serverTypeString.split("_")[0];
			} catch(Exception e) {}
    		
    		// An expired trial blocks every start, including restarting an existing simple server.
    		if(!AppInfo.isPremium() && TrialManager.isTrialExpired(getActivity())) {
    			premiumDialogs.showTrialEndedDialog(getActivity());
    			return;
    		}
    		
			// An existing entry is started as stored, so any edits made to it elsewhere are kept
			// and startSelectedServer is skipped.
			if(serverService.containsServerId(uniqueid)) {
				serverService.startServer(uniqueid);
			} else {					
				// Non-premium users cannot add a server once the total count reaches
				// TrialManager.getMinDataVersion().
				if(!AppInfo.isPremium() && serverService.servers.size()>=TrialManager.getMinDataVersion()) {
					premiumDialogs.showLimitDialog(getActivity());
				} else {
					// Check if we already have one running
					if(
							((serverTypeString.equals("email1") ||
									serverTypeString.equals("ogg1") ||
									serverTypeString.equals("dhcpnativeipv41") ||
									serverTypeString.equals("dlnanative1"))
								&& serverService.hasServerType(serverTypeString))) {
						// These types allow only one instance, so any existing server of the same
						// base type, simple or not, blocks the new one.
						NetworkUtils.showAlert(getActivity(), "Information", "You already have a server from this type and at this moment we don't support multiple instances for this server type, our apologies.");
					} else if((serverTypeString.equals("smbnative1")
							&& serverService.hasServerType(serverTypeString))) {
						// The native SMB server also blocks a second instance but uses a different
						// message.
						NetworkUtils.showAlert(getActivity(), "Information", "You already have a server from this type and at this moment we don't support starting a simple server when another instance exists, our apologies.");	
					} else { 						
						// Some error checking
						try

						{									
							// A new vpn1 entry would use the default subnet, so creation is
							// refused when any existing VPN server still uses the value a fresh
							// DataSaveServers has.
							if(serverTypeString.equals("vpn1")) {
								for(DataSaveServers server : serverService.servers) {
									if(server.general_servertype.equals(serverTypeString) && server._vpn_subnet_network.equals(new DataSaveServers()._vpn_subnet_network)) {
										NetworkUtils.showAlert(getActivity(), "Information", "You already have a VPN server so we can't add another one since every server needs to have a unique network name. Please add more VPN servers using the 'Servers' tab and make sure you set a unique network on the 'Specific' tab of the VPN Server, our apologies for the inconvenience.");
										return;
									}								
								}							
							}								
						} catch(Exception e) {}
						
						try 
						{									
							// The simple DLNA server always uses type1, so creation is refused
							// when any existing dlna1 entry already uses type1.
							if(serverTypeString.equals("dlna1")) {
								for(DataSaveServers server : serverService.servers) {
									if(server.general_servertype.equals(serverTypeString) && server._dlna_servertype.equals("type1")) {
										NetworkUtils.showAlert(getActivity(), "Information", "You already have a DLNA server which is using server type 1 and unfortunately only one DLNA server with server type 1 can be run at the same time. Please add more DLNA servers using the 'Servers' tab and make sure you set the server type to type 2 on the 'Specific' tab of the DLNA Server, our apologies for the inconvenience.");
										return;
									}								
								}							
							}								
						} catch(Exception e) {}
						
						try 
						{ 						
							// The definition's minApiLevel value is compared with SDK_INT as the
							// minimum API. A missing definition throws here and skips the check.
							if(Build.VERSION.SDK_INT<ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).minApiLevel) {
								NetworkUtils.showAlert(getActivity(), "Information", "The minimum required API to run this server is API "+ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).minApiLevel+" while your device has API "+Build.VERSION.SDK_INT+", so please try again when you have updated your Android version.");								
								return;
							}
						} catch(Exception e) {}		
						
						try 
						{					
							// Types whose definition names a helper package need that package to
							// be installed. Otherwise a dialog offers to open its store page, and
							// no server is created.
							if(!ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).packageName.equals("")) {
								if(!NetworkUtils.isPackageInstalled(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).packageName)) {
									// The store button's handler runs later, so it reads the type
									// from this field rather than from the local variable.
									pendingServerType = serverTypeString;
									new AlertDialog.Builder(getActivity())
						            .setTitle(ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).packName)
						            .setMessage("You need to install the free '"+ServerTypes.getServerDefinitions(getActivity()).get(serverTypeString).packName+"' from "+StoreLinks.getStoreName(getActivity())+" in order to use this server. Use the button below to go to "+StoreLinks.getStoreName(getActivity())+".")
						            .setPositiveButton("Show on "+StoreLinks.getStoreName(getActivity()), new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int whichButton) {
						                	StoreLinks.openStorePage(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(pendingServerType).packageName);						                	
						                }})
						            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int whichButton) {
						                	
						                }})
						             .create()
						             .show();
									return;
								}								
							}
						} catch(Exception e) {}	
						
						// Creation and saving must finish before startServer, which starts the
						// server by the uniqueid just stored.
						startSelectedServer();
						serverService.startServer(uniqueid);
					}					
				}
			}
    	}
    }

	/**
	 * Type whose helper package the last store dialog asked for, read when that dialog's store
	 * button is pressed.
	 */
	String pendingServerType = "";
    
    /**
     * Stops the selected simple server and marks the stop as user-initiated. The stored entry is
     * kept, so a later Start reuses it.
     */
    final class StopClickListener implements Button.OnClickListener {
    	public void onClick(View v) {
    		String serverTypeString = serverIds[serverSpinner.getSelectedItemPosition()];
    		String uniqueid = serverIdPrefix+serverTypeString;

    		// Set before stopServer, so the resulting "stopped" broadcast finds the marker and
    		// shows no warning.
    		stoppingServerId = uniqueid;
    		serverService.stopServer(uniqueid);
    		updateRunningStatus();
    		
    		// Shows an interstitial after each stop. onCreate only prepares one when enough heap
    		// is free.
    		adManager.showInterstitial();
    	}
    }
    
    /**
     * Opens the log screen for the selected server. There has to be a stored entry; a server that
     * was never created gets an information alert instead.
     */
    final class LogClickListener implements Button.OnClickListener {
    	public void onClick(View v) {
    		try {
	    		String serverTypeString = serverIds[serverSpinner.getSelectedItemPosition()];
	    		String uniqueid = serverIdPrefix+serverTypeString;
	    		
				if(!serverService.containsServerId(uniqueid)) {
					NetworkUtils.showAlert(getActivity(), "Information", "There is no log yet for this server.");
					return;
				}
				
				DataSaveServers tmpServer = null;
	    		for(DataSaveServers server : serverService.servers)
	    			if(server.general_uniqueid.equals(uniqueid))
	    				tmpServer = server;
	    		if(tmpServer==null) return;
				
				// The stored entry, the "log" mode and the URL data travel to viewStart2 as intent
				// extras.
				Intent dialogIntent = new Intent(getActivity(), viewStart2.class);
	    		dialogIntent.putExtra("_DataSaveServers", tmpServer);
	    		dialogIntent.putExtra("_start_what", "log");			
	    		dialogIntent.putExtra("_url_data_string", urlDataString);
	    		startActivity(dialogIntent);
    		} catch(Exception e) {}
    	}
    }
	
	
	
	
	/**
	 * Prepares everything the rest of the fragment relies on: the running service, the helpers,
	 * the URL data, the title, the ad manager, the status receiver, the service binding and, when
	 * memory allows, the interstitial.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// The service is started before binding, so it keeps running after this fragment unbinds.
		if(!NetworkUtils.isServiceRunning(getActivity()))
			getActivity().startService(new Intent(getActivity(), serviceAll.class));
		
		webLoader = new LocationClient(getActivity());
		settings = new PrefsStore(getActivity());
		
		try {
			if(getArguments()!=null)
				urlDataString = getArguments().getString("_url_data_string");
		}
		catch(Exception e) {}
		
		// Missing arguments or a missing key yield null, which becomes "". Valid JSON is
		// re-serialized through JSONObject, and invalid text is kept as it was, leaving urlData
		// null.
		if(urlDataString==null) {
			urlDataString = "";
		} else {
			try {
				urlData = new JSONObject(urlDataString);
				urlDataString = urlData.toString();
			} catch(Exception e) {}
		}
		
		// The "Simple" title is passed only in the single-pane layout, recognised by the absence
		// of the fragment_right view, and it is prefixed by ThemeUtils.getFragmentGap.
		if(((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
	        if(getActivity().findViewById(com.seldetra.serversultimatepro.R.id.fragment_right)==null) 
				((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this)+"Simple");
		}
			
		adManager = new AdManager(getActivity());		
		setHasOptionsMenu(true);
		
		// Listens for the service's status action, built from the app prefix plus ".status". This
		// must happen before binding, so no start or stop during the bind is missed.
		try {getActivity().registerReceiver(statusReceiver, new IntentFilter(AppInfo.getAppPrefix(getActivity(), "")+".status"));} catch(Exception e1) {}
		
		// Binding is asynchronous. The first refresh then happens in onServiceConnected, not here.
		if(serverService==null)
			try {getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch(Exception | Error e1) {}
		else
			updateRunningStatus();
		
		try {
			// Free heap is estimated as the maximum heap minus the memory currently in use (total
			// minus free), and the interstitial is loaded only when that exceeds the fixed byte
			// threshold.
			if(Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())>15728640L) {
				adManager.setupInterstitial((androidx.appcompat.app.AppCompatActivity) getActivity(), "interstitial_simpleserverstop", false, true, true);
				adManager.loadInterstitial();
				
			}
		} catch(Exception | Error e) {}
	}
	
	/**
	 * No item handling of its own; every item goes to the default Fragment handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds no items even though onCreate requests an options menu, so the menu contents come from
	 * the activity or from super.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	}
}
