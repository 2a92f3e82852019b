/*
 * Shows the servers held by the bound serviceAll instance as a sortable list and lets the user
 * add, edit, start, stop, clone, export and remove them. The setup method below starts the service
 * if needed, registers a status receiver and binds. onServiceConnected stores the service and
 * calls refreshServerList, which sorts service.servers in place and builds a fresh adapter over
 * it. Click, dialog and result handlers index that same list with selectedPosition, so they depend
 * on the order refreshServerList last set. Editor screens return the changed server through the
 * result handler, which swaps it in by unique id, saves the list and refreshes it.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.IntCallback;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerListAdapter;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ServerTypes.ServerDefinition;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.StringIntCallback;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AdManager;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the bound service reference plus the UI state that the click handlers, dialogs and list
 * refresh all share. A position reported by the list is used as an index into service.servers.
 * This works because refreshServerList sorts that list itself rather than a copy.
 */
public class ServersFragment extends androidx.fragment.app.ListFragment {

	/**
	 * Gets the action strings imageright1_stop and imageright1_start, each with a row position,
	 * from the adapter. The setup method creates it as a ServerImageActionListener, and
	 * refreshServerList passes it to every new adapter.
	 */
	StringIntCallback actionListener;	
	/**
	 * Preference store that keeps the chosen sort order under serversdefault_sort and the last
	 * export folder under serversdefault_exportsaveloc.
	 */
	PrefsStore settings;	
	/**
	 * Shared helper for several dialogs: trial expired, server limit, the add-server list and the
	 * save-file dialog. The save handler reads the helper's filenameField and current directory
	 * after the user confirms, so this one instance must outlive the dialog.
	 */
	ServerBrowser fileDialog = new ServerBrowser();
	/**
	 * Created in the setup method. Teardown can set it back to null, so later calls are either
	 * guarded or wrapped in try blocks.
	 */
	AdManager adManager;
	
	/**
	 * Value of the _url_data_string argument, forwarded to the log screens. It is forced to an
	 * empty string when the argument is missing.
	 */
	String urlData = "";
	
	/**
	 * Null until onServiceConnected runs and null again after a disconnect. refreshServerList
	 * builds nothing while it is null. The handlers that read service.servers mostly run inside
	 * try blocks.
	 */
	serviceAll service = null;
	/**
	 * Request code passed when an editor screen is opened. The result handler ignores every result
	 * that carries a different code.
	 */
	int requestCode = 5;
	
	/**
	 * Filled with each definition's fullName, in the HashMap's iteration order, each time the
	 * add-server dialog is built.
	 */
	String[] serverNames;
	
	/**
	 * One of nameasc, namedesc, createdasc, createddesc, editedasc, editeddesc, runningasc or
	 * runningdesc. Any other value falls back to name ascending in refreshServerList. The setup
	 * method loads it from preferences.
	 */
	String sortOrder = "nameasc";
	
	/**
	 * Registered for the app id followed by .status. Only the data_type values stopped and started
	 * lead to a refresh; every other broadcast is ignored.
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			try {
				// getStringExtra returns null when data_type is missing, and equals on null then
				// throws. The outer catch swallows that, so such a broadcast changes nothing.
				if (intent.getStringExtra("data_type").equals("stopped") || intent.getStringExtra("data_type").equals("started")) {
					try {
						// Pauses 100 ms before the refresh. If the sleep is interrupted, the
						// exception is ignored and the refresh still runs.
						Thread.sleep(100);
					} catch (Exception ex) { }
					
					refreshServerList();
				}
			} catch (Exception ex) { }
		}
    };
	
    /**
     * Used by both bind calls and both unbind calls. On first creation the service is usually
     * null, so onServiceConnected is what first fills the list.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to LocalBinder, so this connection works only with serviceAll's
            // in-process binder. Any other binder type throws ClassCastException here.
            serviceAll.LocalBinder b = (serviceAll.LocalBinder)binder;
            service = b.getService();
            refreshServerList();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With service back at null, the next resume rebinds instead of refreshing, because
            // the resume method checks for null.
            service = null;
        }
    };
	
	
	
	
	/**
	 * Puts the given string in a fresh Bundle under _url_data_string. The setup method later reads
	 * the same key back into urlData, and null becomes an empty string there.
	 */
	static ServersFragment newInstance(String url_data_string) {
		ServersFragment serversfragment = new ServersFragment();
    	Bundle args = new Bundle();
    	args.putString("_url_data_string", url_data_string);
    	serversfragment.setArguments(args);
        return serversfragment;
    }
	
    @Override
	public void onDestroy() {
    	try { getActivity().unbindService(serviceConnection); } catch (Exception ex) { } catch (Error e) { }
    	try { getActivity().unregisterReceiver(statusReceiver); } catch (Exception ex) { }
    	
    	try { if (adManager != null) adManager.destroy(); } catch (Exception ex) { }
        try { adManager.release(); } catch (Exception ex) { } catch (Error e) { }
        try { adManager = null; } catch (Exception ex) { }
        
		super.onDestroy();
	}
    
    @Override
	public void onPause() {
    	try { if (adManager != null) adManager.pause(); } catch (Exception ex) { }
		super.onPause();

		try { getActivity().unbindService(serviceConnection); } catch (Exception ex) { } catch (Error e) { }
	}
	
    @Override
	public void onResume() {
		super.onResume();
        try { if (adManager != null) adManager.resume(); } catch (Exception ex) { }
        
        try {
	        if (!NetworkUtils.isServiceRunning(getActivity())) {
		        try { 
		        	getActivity().startService(new Intent(getActivity(), serviceAll.class)); 
		        } catch (Exception ex) { } catch (Error e) { }
	        }
	        
	        if (service != null) {
	        	refreshServerList();
	        } else {
		        try { 
		        	getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); 
		        } catch (Exception ex) { } catch (Error e) { } 
		    }
        } catch (Exception ex) { }
	}
    
	int selectedPosition = 0;
	
	/**
	 * Plain tap handler. A running server opens the action menu, whose running set is Stop,
	 * Information and Log. A stopped server goes straight to its editor without a menu.
	 */
	public void onServerSelected(int position) {
		selectedPosition = position;
		
	    if (service.servers.get(selectedPosition).general_is_started) {
	    	showServerActions(position);
	    } else {
	    	openServerView(service.servers.get(selectedPosition));
	    }
	}

	/**
	 * Actions shown for a running server. Edit, Export, Clone and Remove appear only in
	 * stoppedActions. The click handler matches these exact strings, so renaming a label means
	 * changing its branch as well.
	 */
	String[] runningActions = new String[]{"Stop", "Information", "Log"};
	String[] stoppedActions = new String[]{"Edit", "Start", "Information", "Log", "Export", "Clone", "Remove"};
	/**
	 * Set just before the dialog is built, so the click handler resolves the chosen index against
	 * the same array that was shown.
	 */
	String[] actionItems;
	
	/**
	 * Opened by a long press on any row and by a tap on a running server. The dialog branches on
	 * the label of the chosen item. Most branches then act on service.servers at selectedPosition
	 * and call refreshServerList afterwards.
	 */
	public void showServerActions(final int position) {
		selectedPosition = position;
		
	    if (service.servers.get(selectedPosition).general_is_started) {
	    	actionItems = runningActions;
	    } else {
	    	actionItems = stoppedActions;
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setItems(actionItems, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	
			    if (actionItems[which].equals("Edit")) {
			    	
			    	// Edit is refused for non-pro users whose trial has expired. Start and
			    	// Information repeat this check. Stop, Log, Export and Remove skip it, while
			    	// cloneServer runs its own copy.
			    	if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
						fileDialog.showTrialEndedDialog(getActivity());
						return;
					}
			    	
			    	// An empty packageName means the server type needs no extra package. Otherwise
			    	// the editor opens only when that package is installed. If it is missing, the
			    	// user gets a dialog whose positive button opens the package's store page.
			    	if (ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype) != null && !ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype).packageName.equals("")) {
				    	if(!NetworkUtils.isPackageInstalled(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype).packageName)) {
				    		
				    		new AlertDialog.Builder(getActivity())
				    		.setTitle(ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype).packName)
				    		.setMessage("You need to install the free '"+ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype).packName+"' from "+StoreLinks.getStoreName(getActivity())+" in order to use this server. Use the button below to go to "+StoreLinks.getStoreName(getActivity())+".")
				    		.setPositiveButton("Show on "+StoreLinks.getStoreName(getActivity()), 
				    	    new DialogInterface.OnClickListener() {
				    	    public void onClick(DialogInterface dialog, int whichButton) {

				    			StoreLinks.openStorePage(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(service.servers.get(selectedPosition).general_servertype).packageName);
				    	    }})
				    	    .setNegativeButton("Close", 
				    	    new DialogInterface.OnClickListener() {
				    	    public void onClick(DialogInterface dialog, int whichButton) {
				    	    }})
				    	    .create()
				    	    .show();
				    		
				    		return;
				    	}
			    	}
			    	
			    	// Opens the editor for the selected server. The result comes back to
			    	// onActivityResult under requestCode.
			    	openServerView(service.servers.get(selectedPosition));
			    } else if (actionItems[which].equals("Start")) {
			    	
			    	if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
						fileDialog.showTrialEndedDialog(getActivity());
						return;
					}
			    	
			    	try { 
		        		// The service is addressed by unique id, not by position. Start, refresh
		        		// and save run in that order. An exception at any step skips the remaining
		        		// steps, including the toast.
		        		service.startServer(service.servers.get(selectedPosition).general_uniqueid); 
		        		refreshServerList();
		        		service.saveData();
		        		Toast.makeText(getActivity(), "Started!", Toast.LENGTH_SHORT).show();
		            } catch (Exception ex) { }
			    } else if (actionItems[which].equals("Stop")) {
			    	try { 
		        		service.stopServer(service.servers.get(selectedPosition).general_uniqueid); 
		        		refreshServerList();
		        		service.saveData();
		        		Toast.makeText(getActivity(), "Stopped!", Toast.LENGTH_SHORT).show();
		            } catch (Exception ex) { }
			    } else if (actionItems[which].equals("Information")) {
			    	
			    	if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
						fileDialog.showTrialEndedDialog(getActivity());
						return;
					}
			    	
			        try {
			        	Intent intent = new Intent(getActivity(), viewInformationSpecific.class);
	                    // The information screen gets the server object and service.settings as
	                    // extras, under the same keys the editors use.
	                    intent.putExtra("_DataSaveServers", service.servers.get(selectedPosition));
	                    intent.putExtra("_DataSaveSettings", service.settings);
	                    
	                    startActivity(intent);
			        } catch (Exception ex) { }
			    } else if (actionItems[which].equals("Log")) {
			    	try {
	             	    Intent intent = new Intent(getActivity(), viewStart2.class);
	             	   // Per-server log. It sends the server plus _start_what=log and urlData,
	             	   // while the menu's Log item sends the same keys without a server.
	             	   intent.putExtra("_DataSaveServers", service.servers.get(selectedPosition));
	                    intent.putExtra("_start_what", "log");
	                    intent.putExtra("_url_data_string", urlData);
	                    startActivity(intent);
	         		} catch(Exception ex) { }
			    } else if (actionItems[which].equals("Export")) {
			    	
			    	// Export and Clone take the server object, not its position, so a refresh
			    	// during their dialogs does not change which server they act on.
			    	exportServer(service.servers.get(selectedPosition));
			    	
			    } else if (actionItems[which].equals("Clone")) {
			    	
			    	cloneServer(service.servers.get(selectedPosition));
			    } else if (actionItems[which].equals("Remove")) {
			    	
			    	new AlertDialog.Builder(getActivity())
		    		.setTitle("Remove")
		    		.setMessage("Are you sure you want to remove this server? This cannot be undone!")
		    		.setPositiveButton("Remove", 
		    	    new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int whichButton) {

		    	    	try {
		    	    		// Removes by position, which is the sorted display order. The list is
		    	    		// saved before rescheduleCronjobs runs, and only after that is the
		    	    		// view rebuilt.
		    	    		service.servers.remove(selectedPosition);
		    	    		service.saveData();
		    	    		service.rescheduleCronjobs();
		    	    		refreshServerList();
		    	    		Toast.makeText(getActivity(), "Removed!", Toast.LENGTH_SHORT).show();
		    	    	} catch (Exception ex) { }
		    	    }})
		    	    .setNegativeButton("Cancel", 
		    	    new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int whichButton) {
		    	    }})
		    	    .setCancelable(true)
		    	    .create()
		    	    .show();
			    	
			    }
	        }});
    	
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Checked state for the clone dialog, kept between calls so the last choices are shown again.
	 * Index 0 is Keep IP rules and starts checked; index 1 is Keep start/stop rules and starts
	 * unchecked.
	 */
	boolean[] cloneOptionChecked;
	/**
	 * Last clone dialog built. It is dismissed before a new one is created, so only one is open at
	 * a time.
	 */
	AlertDialog cloneDialog;
	
	/**
	 * Offers a clone of the given server and builds it when the user confirms. The clone gets
	 * fresh ids, a unique suffixed name and reassigned ports. It is then appended to
	 * service.servers, saved, and its cron jobs are refreshed.
	 */
	public void cloneServer(final DataSaveServers server) {
		
		try {
			
			if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
				fileDialog.showTrialEndedDialog(getActivity());
				return;
			}
			
			// Non-pro users cannot clone once the server count reaches the value from
			// TrialManager.getMinDataVersion(). For example, with a value of 2, two existing
			// servers block a third.
			if(!AppInfo.isPro() && service.servers.size()>=TrialManager.getMinDataVersion()) {
				fileDialog.showLimitDialog(getActivity());
				return;
			}
			
			if (server==null) { return; }
			
			if (cloneDialog!=null) {
				cloneDialog.dismiss();
		    }
			
			if (cloneOptionChecked==null) {
				cloneOptionChecked = new boolean[4];
				cloneOptionChecked[0]=true;
				cloneOptionChecked[1]=false;
			}
			CharSequence[] items = {"Keep IP rules", "Keep start/stop rules"};
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle("Clone");
		    // The listener writes into the same array the dialog was built from, so the Clone
		    // button reads the latest toggles.
		    builder.setMultiChoiceItems(items, cloneOptionChecked, new DialogInterface.OnMultiChoiceClickListener() {
		    	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		    		if (isChecked) {
		    			cloneOptionChecked[which] = true;
		    		} else {
		    			cloneOptionChecked[which] = false;
		    		}
		    	}
		    }).setPositiveButton("Clone", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	try {
		        		boolean keepIPrules = cloneOptionChecked[0];
		        		boolean keepCronjobs = cloneOptionChecked[1];
		        		
		        		// The mini list is taken before the clone is added, so the new ids, name
		        		// and ports are checked against the existing servers only.
		        		ArrayList<DataSaveServersMini> alldata = NetworkUtils.toMiniList(service.servers);
		        		DataSaveServers newserver = (DataSaveServers) server.clone();

		        		// All three id forms are generated against alldata, so the clone gets ids
		        		// of its own instead of keeping the source's. startServer, stopServer and
		        		// the result merge all find servers by general_uniqueid.
		        		newserver.general_uniqueid = DataSaveUtils.generateMiniId(alldata);
		        		newserver.general_uniqueid_short = DataSaveUtils.generateMiniShortId(alldata);
		        		newserver.general_uniqueid_number = DataSaveUtils.nextMiniNumber(alldata);
		        		if (!keepIPrules)
		        			newserver.general_data_allowedip.clear();
		        		if (!keepCronjobs)
		        			newserver.general_data_startstop.clear();
		        		
		        		// Appends the lowest free numeric suffix. For a source named Web where Web
		        		// - 1 already exists, the first check fails, i becomes 2 and the clone is
		        		// named Web - 2.
		        		int i = 1;
		        		String newname = newserver.general_name+" - "+i;
		        		while(DataSaveUtils.containsMiniName(alldata, newname)) {
		        			i++;
		        			newname = newserver.general_name+" - "+i;
		        		}
		        		newserver.general_name = newname;
		        		
		        		// A port of 0 is left at 0. Every other port slot gets a new value from
		        		// NetworkUtils.findFreePort, called with the existing servers plus the
		        		// clone as it stands so far, and -1.
		        		if (newserver.general_port1!=0) {
		        			newserver.general_port1 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port2!=0) {
			        		newserver.general_port2 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port3!=0) {
		        			newserver.general_port3 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port4!=0) {
		        			newserver.general_port4 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port5!=0) {
		        			newserver.general_port5 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port6!=0) {
		        			newserver.general_port6 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port7!=0) {
		        			newserver.general_port7 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port8!=0) {
		        			newserver.general_port8 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		if (newserver.general_port9!=0) {
		        			newserver.general_port9 = NetworkUtils.findFreePort(miniListWithClone(newserver), -1);
		        		}
		        		
		        		// The clone is appended at the end, saved, and its cron jobs registered.
		        		// The refresh that follows sorts it into its place under the current
		        		// order.
		        		service.servers.add(newserver);
		        		service.saveData();
		        		service.refreshServerCronjobs(newserver);
	                    refreshServerList();
	                    Toast.makeText(getActivity(), "Cloned!", Toast.LENGTH_SHORT).show();
		            } catch (Exception ex) { }
		        }
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            try {
		            	// cloneDialog holds the dialog created from this builder below, so Cancel
		            	// closes that dialog.
		            	cloneDialog.dismiss();
		            } catch (Exception ex) { }
		        }
		    });
		    
		    cloneDialog = builder.create();
		    cloneDialog.show();
			
        } catch (Exception e) { }
	
	}
	
	private ArrayList<DataSaveServersMini> miniListWithClone(DataSaveServers newserver) {
		ArrayList<DataSaveServers> list = new ArrayList<DataSaveServers>(service.servers);
		list.add(newserver);
		return NetworkUtils.toMiniList(list);
	}
	
	/**
	 * Labels for the Sort menu. Each one is mapped to a sortOrder key in handleMenuItem by exact
	 * string comparison.
	 */
	String[] sortLabels = new String[]{"Name Asc.", "Name Desc.", "Created Asc.", "Created Desc.", "Edited Asc.", "Edited Desc.", "Running Asc.", "Running Desc."};
	
	/**
	 * Set by the add-server callback. The store button listener reads it again at the moment it
	 * fires, not when its dialog was built.
	 */
	ServerDefinition selectedType = null;
	/**
	 * Rows for the add-server list. Each row is a map with type (the definition name), line1 (the
	 * full name) and img (the icon). The list is cleared and rebuilt on every call to
	 * showAddServerDialog.
	 */
	ArrayList<Map<String, Object>> typeList = new ArrayList<Map<String, Object>>();
	
	/**
	 * Labels for the export dialog. The handler branches on these exact strings.
	 */
	String[] exportOptions = {"Email", "Save"};
	
	/**
	 * Handles the ids added in onCreateOptionsMenu: 13 add, 14 start all, 15 stop all, 16 delete
	 * all, 17 refresh, 18 sort, 19 log. Any other id returns false, so onOptionsItemSelected falls back to
	 * the superclass.
	 */
	public boolean handleMenuItem(MenuItem item) {
		
		if (item.getItemId()==13) {
			
			showAddServerDialog();
			return true;
			
		} else if (item.getItemId()==14) {
			
			// Start all is gated by the trial check. Stop all and Remove all are not gated.
			if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
				fileDialog.showTrialEndedDialog(getActivity());
				return true;
			}
			
			new AlertDialog.Builder(getActivity())
    		.setTitle("Start all")
    		.setMessage("Are you sure you want to start all the servers?")
    		.setPositiveButton("Start all", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {

    	    	try {
    	    		service.startServers((ArrayList) null);
    	    		refreshServerList();
    	    		service.saveData();
    	    		Toast.makeText(getActivity(), "All started!", Toast.LENGTH_SHORT).show();
    	    	} catch (Exception ex) { }
    	    }})
    	    .setNegativeButton("Cancel", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    }})
    	    .setCancelable(true)
    	    .create()
    	    .show();
				
			return true;
			
		} else if (item.getItemId()==15) {
			
			new AlertDialog.Builder(getActivity())
    		.setTitle("Stop all")
    		.setMessage("Are you sure you want to stop all the servers?")
    		.setPositiveButton("Stop all", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {

    	    	try {
    	    		service.stopServers((ArrayList) null);
    	    		refreshServerList();
    	    		service.saveData();
    	    		Toast.makeText(getActivity(), "All stopped!", Toast.LENGTH_SHORT).show();
    	    	} catch (Exception ex) { }
    	    }})
    	    .setNegativeButton("Cancel", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    }})
    	    .setCancelable(true)
    	    .create()
    	    .show();
				
			return true;
			
		} else if (item.getItemId()==16) {
			
			new AlertDialog.Builder(getActivity())
    		.setTitle("Remove all")
    		.setMessage("Are you sure you want to remove all the servers? This cannot be undone!")
    		.setPositiveButton("Remove all", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {

    	    	try {
    	    		// Servers are stopped before the list is cleared, so stopServers still runs
    	    		// while every entry is present. rescheduleCronjobs then runs after the empty
    	    		// list has been saved.
    	    		service.stopServers((ArrayList) null);
    	    		service.servers.clear();
    	    		service.saveData();
    	    		service.rescheduleCronjobs();
    	    		refreshServerList();
    	    		Toast.makeText(getActivity(), "All removed!", Toast.LENGTH_SHORT).show();
    	    	} catch (Exception ex) { }
    	    }})
    	    .setNegativeButton("Cancel", 
    	    new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    }})
    	    .setCancelable(true)
    	    .create()
    	    .show();
			
			return true;
			
		} else if (item.getItemId()==17) {
			
			// Re-sorts and rebuilds the adapter without talking to the service.
			refreshServerList();
			
			return true;
			
		} else if (item.getItemId()==18) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setItems(sortLabels, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            if (sortLabels[which].equals("Name Asc.")) {
		            	sortOrder = "nameasc";
		            } else if (sortLabels[which].equals("Name Desc.")) {
		            	sortOrder = "namedesc";
		            } else if (sortLabels[which].equals("Created Asc.")) {
		            	sortOrder = "createdasc";
		            } else if (sortLabels[which].equals("Created Desc.")) {
		            	sortOrder = "createddesc";
		            } else if (sortLabels[which].equals("Edited Asc.")) {
		            	sortOrder = "editedasc";
		            } else if (sortLabels[which].equals("Edited Desc.")) {
		            	sortOrder = "editeddesc";
		            } else if (sortLabels[which].equals("Running Asc.")) {
		            	sortOrder = "runningasc";
		            } else if (sortLabels[which].equals("Running Desc.")) {
		            	sortOrder = "runningdesc";
		            }
		            // Saving the choice lets the setup method restore it the next time the
		            // fragment is created.
		            settings.putString("serversdefault_sort", sortOrder);
		            refreshServerList();
		        }
		    });
		    builder.create().show();
			
			return true;
		} else if (item.getItemId()==19) {
			
			try {
         	    // Global log view. It uses the same extras as the per-server Log action, minus
         	    // _DataSaveServers.
         	    Intent intent = new Intent(getActivity(), viewStart2.class);
                intent.putExtra("_start_what", "log");
                intent.putExtra("_url_data_string", urlData);
                startActivity(intent);
     		} catch(Exception ex) { }
				
			return true;
			
		}
		return false;

	}
	
	/**
	 * Builds the add-server type list from ServerTypes, sorted by full name. Picking a type runs
	 * these checks in order: unknown definition, trial, server limit, single-instance types,
	 * minimum API, required package. Only a pick that passes them all opens that type's editor.
	 * Every exit dismisses typeDialog.
	 */
	public void showAddServerDialog() {
		try {
			typeList.clear();
			HashMap<String, ServerDefinition> types = ServerTypes.getServerDefinitions(getActivity());
			serverNames = new String[types.size()];
			int i = 0;
			// HashMap iteration order is unspecified. serverNames keeps that order, while typeList
			// is sorted below.
			for (Map.Entry<String, ServerDefinition> entry : types.entrySet()){
				HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("type", entry.getValue().name);
		        map.put("line1", entry.getValue().fullName);
		        map.put("img", ServerTypes.getServerIcon(getActivity(), entry.getValue().name));
		        typeList.add(map);
		        serverNames[i] = entry.getValue().fullName;
		        i++;
		    }
	        
	        //sort the types by their display name
	        Collections.sort(typeList, new Comparator<Map<String, Object>>() {
	        	@Override
	        	public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
	        		String one = (String) lhs.get("line1");
	        		String two = (String) rhs.get("line1");
	        		
	        		// Lowercasing makes the order case-insensitive. For example, a full name
	        		// starting with ftp sorts before one starting with HTTP.
	        		return one.toLowerCase().compareTo(two.toLowerCase());
	        	}
	        });
	        
	        IntCallback typeCallback = new IntCallback() {
	            @Override
	            public void onIndexSelected(final int position) {
	            	for (Map.Entry<String, ServerDefinition> entry : ServerTypes.getServerDefinitions(getActivity()).entrySet()){
	        			if (entry.getValue().name.equals(typeList.get(position).get("type"))) {
	        				selectedType = entry.getValue();
			            }
	        	    }
                    if(null == selectedType) {
                        NetworkUtils.showAlert(getActivity(), "Error", "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
                        if (typeDialog != null)
				           	typeDialog.dismiss();
                    } else {
                    	if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
                    		fileDialog.showTrialEndedDialog(getActivity());
                    		if (typeDialog != null)
                    			typeDialog.dismiss();
                    		return;
                    	}

                    	if(!AppInfo.isPro() && service.servers.size()>=TrialManager.getMinDataVersion()) {
                    		fileDialog.showLimitDialog(getActivity());
                    		if (typeDialog != null)
                    			typeDialog.dismiss();
                    		return;
                    	}

                    	// These four type names allow only one instance. If service.hasServerType
                    	// reports that one exists, the add is refused.
                    	if (selectedType.name.equals("email1") || selectedType.name.equals("ogg1") || selectedType.name.equals("dhcpnativeipv41") || selectedType.name.equals("dlnanative1")) {
                    		if (service.hasServerType(selectedType.name)) {
                    			NetworkUtils.showAlert(getActivity(), "Information", "You already have a server from this type and at this moment we don't support multiple instances for this server type, our apologies.");
                    			if (typeDialog != null)
                    				typeDialog.dismiss();
                    			return;
                    		}
                    	}

                    	try {
                    		// The definition's minApiLevel is compared with the device API level as
                    		// a minimum. For example, a value of 21 on an API 19 device stops here
                    		// and shows both numbers.
                    		if (Build.VERSION.SDK_INT < selectedType.minApiLevel) {
                    			NetworkUtils.showAlert(getActivity(), "Information", "The minimum required API to run this server is API "+selectedType.minApiLevel+" while your device has API "+Build.VERSION.SDK_INT+", so please try again when you have updated your Android version.");
                    			if (typeDialog != null)
                    				typeDialog.dismiss();
                    			return;
                    		}
                    	} catch (Exception e) { }

                    	if (!selectedType.packageName.equals("")) {
                    		if(!NetworkUtils.isPackageInstalled(getActivity(), selectedType.packageName)) {

                    			new AlertDialog.Builder(getActivity())
                    			.setTitle(selectedType.packName)
                    			.setMessage("You need to install the free '"+selectedType.packName+"' from "+StoreLinks.getStoreName(getActivity())+" in order to use this server. Use the button below to go to "+StoreLinks.getStoreName(getActivity())+".")
                    			.setPositiveButton("Show on "+StoreLinks.getStoreName(getActivity()), 
                    			new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int whichButton) {

                    				// Reads selectedType when the button is pressed.
                    				StoreLinks.openStorePage(getActivity(), selectedType.packageName);

                    			}})
                    			.setNegativeButton("Close", 
                    			new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int whichButton) {
                    			}})
                    			.create()
                    			.show();

                    			if (typeDialog != null)
                    				typeDialog.dismiss();

                    			return;
                    		}
                    	}

                    	// A new server opens the type's viewClass with only the mini list and the
                    	// settings, and no _DataSaveServers. The result handler fills in any
                    	// missing ids before adding the returned server.
                    	Intent it = new Intent(getActivity(), selectedType.viewClass);
                    	it.putExtra("_DataSaveServersMini_Array", NetworkUtils.toMiniList(service.servers));
                    	it.putExtra("_DataSaveSettings", service.settings);
                    	startActivityForResult(it, requestCode);

                    	if (typeDialog != null)
                    		typeDialog.dismiss();
		           }
	            }
	        };
	        
	        // Passes a landscape flag to createListDialog. The shown dialog is kept in typeDialog
	        // so every branch of the callback can dismiss it.
	        typeDialog = fileDialog.createListDialog(getActivity(), "", null, getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE, typeList, typeCallback).show();
	        
	        // When the helper reports a columnWidth of 0, the dialog keeps its default size.
	        // Otherwise its width becomes 2.2 column widths; for example, 300 px columns give a
	        // 660 px dialog.
	        if (fileDialog.columnWidth==0) { return; }
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(typeDialog.getWindow().getAttributes());
			lp.width = (int) ((fileDialog.columnWidth*1.1)*2);
			typeDialog.getWindow().setAttributes(lp);
			
		} catch (Exception e) { }
	}
	
	/**
	 * Holds the open add-server dialog. The export save dialog also stores itself here, and its
	 * Cancel dismisses it.
	 */
	AlertDialog typeDialog = null;
	
	/**
	 * Re-sorts service.servers by sortOrder, installs a new ServerListAdapter over it and restores
	 * the previous scroll position. While service is null, no sorting or adapter work happens.
	 */
	public void refreshServerList() {
		try {
			setListShown(false);
	
			if (service!=null) {
			
	        	//index is the positon of list/gridview that is at top of list and top is the position or offset from top
	        	int index = 0;
	        	try {
	        		// If reading either position fails, it stays 0. In that case the restore below
	        		// scrolls to the top.
	        		index = getListView().getFirstVisiblePosition();
	        	} catch (Exception ex) { } catch (Error e) { }
	        	int top = 0;
	        	try {
	        		View v = getListView().getChildAt(0);
	                // top is the first child's offset measured from the padding. For example, a
	                // row 40 px above the top with 8 px of padding gives -48, which keeps a partly
	                // scrolled row in place after the restore.
	                top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
	        	} catch (Exception ex) { } catch (Error e) { }
	        	// This is the service's own list, not a copy, so sorting reorders service.servers
	        	// itself. Click positions, removal by index and selectedPosition all rely on that.
	        	ArrayList<DataSaveServers> _data = service.servers;
	     	    Collections.sort(_data, new Comparator<DataSaveServers>() {
	     	        public int compare(DataSaveServers p1, DataSaveServers p2) {
	     	        	
	     	        	if (sortOrder.equals("nameasc")) {
	     	        		// String.valueOf turns a null name into the text null, so the
	     	        		// comparison does not throw.
	     	        		return String.valueOf(p1.general_name).compareToIgnoreCase(String.valueOf(p2.general_name));
	     	        	} else if (sortOrder.equals("namedesc")) {
	     	        		return String.valueOf(p2.general_name).compareToIgnoreCase(String.valueOf(p1.general_name));
	     	        	} else if (sortOrder.equals("createdasc")) {
	     	        		// The created and edited values are compared as text, character by
	     	        		// character, after String.valueOf.
	     	        		return String.valueOf(p1.statistics_created).compareTo(String.valueOf(p2.statistics_created));
	     	        	} else if (sortOrder.equals("createddesc")) {
	     	        		return String.valueOf(p2.statistics_created).compareTo(String.valueOf(p1.statistics_created));
	     	        	} else if (sortOrder.equals("editedasc")) {
	     	        		return String.valueOf(p1.statistics_edited).compareTo(String.valueOf(p2.statistics_edited));
	     	        	} else if (sortOrder.equals("editeddesc")) {
	     	        		return String.valueOf(p2.statistics_edited).compareTo(String.valueOf(p1.statistics_edited));
	     	        	} else if (sortOrder.equals("runningasc")) {
	     	        		// Running ascending puts started servers first: a started p1 against a
	     	        		// stopped p2 returns -1. Two servers in the same state compare equal.
	     	        		// Collections.sort is stable, so they keep their previous relative
	     	        		// order.
	     	        		if (p1.general_is_started && p2.general_is_started) {
	     	        			return 0;
	     	        		} else if (!p1.general_is_started && !p2.general_is_started) {
	     	        			return 0;
	     	        		} else if (p1.general_is_started && !p2.general_is_started) {
	     	        			return -1;
	     	        		} else if (!p1.general_is_started && p2.general_is_started) {
	     	        			return 1;
	     	        		} else {
	     	        			return 0;
	     	        		}
	     	        	} else if (sortOrder.equals("runningdesc")) {
	     	        		// Same rule with the signs reversed, so stopped servers come first.
	     	        		if (p1.general_is_started && p2.general_is_started) {
	     	        			return 0;
	     	        		} else if (!p1.general_is_started && !p2.general_is_started) {
	     	        			return 0;
	     	        		} else if (p1.general_is_started && !p2.general_is_started) {
	     	        			return 1;
	     	        		} else if (!p1.general_is_started && p2.general_is_started) {
	     	        			return -1;
	     	        		} else {
	     	        			return 0;
	     	        		}
	     	        	} else {
	     	        		// Fallback for an unknown sortOrder value: name ascending.
	     	        		return String.valueOf(p1.general_name).compareToIgnoreCase(String.valueOf(p2.general_name));
	     	        	}
	     	        }
	     	    });
	            
	             // The adapter gets the row layout, the sorted list, the fixed string viewStart
	             // and actionListener. Start and stop taps inside a row reach
	             // ServerImageActionListener with that row's position.
	             ListAdapter adapter = new ServerListAdapter(getActivity(), R.layout.list_item_overview, _data, "viewStart", actionListener);
	             
	             setListAdapter(adapter);
	             
	             try {
	            	 // Restores the captured position and offset once the new adapter is in place.
	            	 getListView().setSelectionFromTop(index, top);
	             } catch (Exception ex) { } catch (Error e) { }
			}
			setListShown(true);
		} catch (Exception ex) { }
	}
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
        
        try {
    	    if(getArguments() != null){
    	    	urlData = getArguments().getString("_url_data_string");
    	    }
    	} catch(Exception e){}
        
        // A missing argument or a missing key leaves urlData null, so it is reset to an empty
        // string before it is forwarded.
        if (urlData==null)
        	urlData="";

        
        if (!NetworkUtils.isServiceRunning(getActivity())) {
	        
	        //start server if not running
	        	getActivity().startService(new Intent(getActivity(), serviceAll.class));
        }
        adManager = new AdManager(getActivity());
        
        settings = new PrefsStore(getActivity());
        // Restores the saved order, or nameasc when nothing has been stored.
        sortOrder = settings.getString("serversdefault_sort", "nameasc");
        
        actionListener = new ServerImageActionListener();
        
        // Sets the Servers title only when no fragment_right view exists in the host layout. The
        // text is prefixed by ThemeUtils.getFragmentGap.
        if (((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right)==null)
    		((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this)+"Servers");

        setEmptyText("No servers yet");
        
        setHasOptionsMenu(true);
        setListShown(false);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
    	
    	// A long press always opens the action menu, even for a stopped server. A plain tap on a
    	// stopped server goes straight to the editor.
    	getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	    @Override
    	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	    	showServerActions(position);
    	    	return true;
    	    }
    	});
    	    
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() { 
    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	        onServerSelected(position);
    	    }
    	});
    	
    	try {
    		// Broadcasts reach statusReceiver only when their action is the app id followed by
    		// .status.
    		getActivity().registerReceiver(statusReceiver, new IntentFilter(AppInfo.getAppId(getActivity(), "") + ".status"));
        } catch (Exception ex) { }
        
        // The list is filled here only if a service is already held. Otherwise it is filled from
        // onServiceConnected.
        if (service==null) {
		    try { 
		    	getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); 
		    } catch (Exception ex) { } catch (Error e) { } 
		} else {
        	refreshServerList();
		}
        
		try {
			// Free heap is measured as max heap minus used heap. For example, a 64 MiB maximum
			// with 40 MiB used leaves 24 MiB, above 15728640 bytes, so the interstitial loads;
			// with 50 MiB used it does not.
			long max_= Runtime.getRuntime().maxMemory();
			long used_ = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			//only load the interstitial when more than 15 MB of heap is free
			if ((max_-used_)>15728640) {
				adManager.setupInterstitial((androidx.appcompat.app.AppCompatActivity) getActivity(), "interstitial_serverstop", false, true, true);
	    		adManager.loadInterstitial();
			}
		} catch (Exception ex) { } catch (Error e) { }
    } 
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //add the menu items
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Add").setIcon(R.drawable.icon_menu_new_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Start all").setIcon(R.drawable.icon_menu_play_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Stop all").setIcon(R.drawable.icon_menu_stop_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Delete all").setIcon(R.drawable.icon_menu_remove_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 17, Menu.NONE, "Refresh").setIcon(R.drawable.icon_menu_refresh_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 18, Menu.NONE, "Sort").setIcon(R.drawable.icon_menu_importexport_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 19, Menu.NONE, "Log").setIcon(R.drawable.icon_menu_about_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges a server returned by an editor. Any old entry with the same unique id is stopped
        // and removed. Missing ids are then generated, and the server is appended, saved and given
        // fresh cron jobs before the list is refreshed.
        if (requestCode==this.requestCode) {
        	// Result code 0, Activity.RESULT_CANCELED, leaves the list unchanged.
        	if (resultCode == Activity.RESULT_CANCELED) { return; }
        	
        	try {
        		//get server
            	DataSaveServers server = (DataSaveServers)data.getSerializableExtra("_DataSaveServers");
                if (server==null) {return;}
                //stop the server
                service.stopServer(server.general_uniqueid);
                //remove the server from list
                Iterator<DataSaveServers> iterator = service.servers.iterator();
                // The iterator drops every entry with the returned id. A new server with no
                // matching id removes nothing and is only appended.
                while (iterator.hasNext()) {
                	DataSaveServers serv_ = iterator.next();
                	if (serv_.general_uniqueid.equals(server.general_uniqueid)) {
                		iterator.remove();
                	}
                }
                
                //fill in missing ids
                ArrayList<DataSaveServersMini> alldata = NetworkUtils.toMiniList(service.servers);
                // Ids are generated only when missing or too short: a unique id under 3 characters
                // after trimming, a short id under 2, or a number of 0. For example, a short id of
                // " a " trims to one character and is replaced.
                if (server.general_uniqueid==null || server.general_uniqueid.trim().length()<3) {
                	server.general_uniqueid = DataSaveUtils.generateMiniId(alldata);
                }
                if (server.general_uniqueid_short==null || server.general_uniqueid_short.trim().length()<2) {
                	server.general_uniqueid_short = DataSaveUtils.generateMiniShortId(alldata);
                }
                if (server.general_uniqueid_number==0) {
                	server.general_uniqueid_number = DataSaveUtils.nextMiniNumber(alldata);
                }
                
                // The server is appended at the end. The refresh below sorts it into place under
                // the current order.
                service.servers.add(server);
                service.saveData();
                service.refreshServerCronjobs(server);
                refreshServerList();
            } catch ( Exception e) { }
        }
    }
    
    /**
     * Server chosen for export. The Email and Save handlers serialize this field at the moment
     * they run.
     */
    DataSaveServers pendingExport = null;
    
    /**
     * Offers two ways to export a server: email or save. Email writes the serialized server to a
     * timestamped temp file and shares it through a send chooser. Save asks for a folder and a
     * file name, then writes the same bytes there.
     */
    public void exportServer(final DataSaveServers server) {
    	
    	pendingExport = server;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setItems(exportOptions, new DialogInterface.OnClickListener() {
	        @SuppressLint("NewApi")
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	if (exportOptions[which].equals("Email")) {
	        		
	        		try {
            			//create pacakge and attach to mail
            			String filename = "";
            	        // API 8 and later use the external cache directory, older versions the
            	        // internal files directory. Both get a temp/ subfolder, which is created
            	        // below if missing.
            	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            	            filename = getActivity().getExternalCacheDir() + "/temp/";
            	        } else {
            	            filename = getActivity().getFilesDir() + "/temp/";
            	        }
            	        
            	       	Calendar c = Calendar.getInstance();
            	       	// Each date and time part is left-padded with zeros to a fixed width.
            	       	// Calendar months start at 0, so month index 2 becomes 3 and then 03.
            	       	String year = NetworkUtils.padLeft(""+c.get(Calendar.YEAR), "0", 4);
            			String month = NetworkUtils.padLeft(""+(c.get(Calendar.MONTH)+1), "0", 2);
            			String day = NetworkUtils.padLeft(""+c.get(Calendar.DAY_OF_MONTH), "0", 2);
            			String hour = NetworkUtils.padLeft(""+c.get(Calendar.HOUR_OF_DAY), "0", 2);
            			String min = NetworkUtils.padLeft(""+c.get(Calendar.MINUTE), "0", 2);
            			String sec = NetworkUtils.padLeft(""+c.get(Calendar.SECOND), "0", 2);
            			
            			// The name is a fixed prefix, eight date digits, an underscore, six time
            			// digits and the .servrsult extension.
            			String fileloc_name = "serversultimate_"+year+month+day+"_"+hour+min+sec+".servrsult";
            			String fileloc = filename + fileloc_name;
            			File tempfile = new File(fileloc);
            			if(!tempfile.getParentFile().exists()) {
            				tempfile.getParentFile().mkdirs();
            			}
            			
            			// Any file with the same name is deleted before writing, so a second
            			// export in the same second replaces the first.
            			FileUtils.deleteFile(new File(fileloc));
            			FileUtils.writeFileBytes(new File(fileloc), DataSaveUtils.serialize(pendingExport));
            			
            			// Sends ACTION_SEND with type application/octet-stream, an empty
            			// recipient, subject and body, and the file as a FileProvider content stream
            			// through a chooser titled Send.
            			Intent emailIntent = new Intent(Intent.ACTION_SEND);
            			String to = "";
            			String subject = "";
            			String body = "";
            			emailIntent.setType("application/octet-stream");
            			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ to });
            			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(fileloc)));
            			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            			getActivity().startActivity(Intent.createChooser(emailIntent, "Send"));
            			
            		} catch(Exception ex) { } 
            		
	        	} else if (exportOptions[which].equals("Save")) {
	        		
	        		try {
	            	   	Calendar c = Calendar.getInstance();
	            	   	
	            	   	String year = NetworkUtils.padLeft(""+c.get(Calendar.YEAR), "0", 4);
	            			String month = NetworkUtils.padLeft(""+(c.get(Calendar.MONTH)+1), "0", 2);
	            			String day = NetworkUtils.padLeft(""+c.get(Calendar.DAY_OF_MONTH), "0", 2);
	            			String hour = NetworkUtils.padLeft(""+c.get(Calendar.HOUR_OF_DAY), "0", 2);
	            			String min = NetworkUtils.padLeft(""+c.get(Calendar.MINUTE), "0", 2);
	            			String sec = NetworkUtils.padLeft(""+c.get(Calendar.SECOND), "0", 2);
	            			
	            			String fileloc_name = "serversultimate_"+year+month+day+"_"+hour+min+sec+".servrsult";
	            			
	            	    // The last save folder is offered again only if it still exists. Otherwise
	            	    // the path is cleared before the dialog is built.
	            	    String path = settings.getString("serversdefault_exportsaveloc", "");
	            	    if (!FileUtils.fileExists(path))
	            	    	path = "";
	          			AlertDialog.Builder builder2 = fileDialog.createSaveFileDialog(getActivity(), "Save file", fileloc_name, null, path, null);
	          		    builder2.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	          		        public void onClick(DialogInterface dialog, int id) {
	          		        	// Adds .servrsult when the typed name lacks it; for example,
	          		        	// backup becomes backup.servrsult. The full path is the current
	          		        	// directory string with the name appended.
	          		        	String fileloc = fileDialog.filenameField.getText().toString();
	          		        	if (!fileloc.endsWith(".servrsult")) {
	          		        		fileloc = fileloc+".servrsult";
	          		        	}
	          		        	String fullpath = fileDialog.getCurrentDir()+fileloc;
	          		        	
	          		        	// The folder is remembered before the writable check, so it is
	          		        	// stored even when the write is refused.
	          		        	settings.putString("serversdefault_exportsaveloc", fileDialog.getCurrentDir());
	          		        	if (!FileUtils.canWriteFile(fileDialog.getCurrentDir())) {
	          		        		NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
	          		        		return;
	          		        	}
	          		        	// An existing file is never overwritten here. The user gets an
	          		        	// error and must pick another name.
	          		        	if (FileUtils.fileExists(fullpath)) {
	          		        		NetworkUtils.showAlert(getActivity(), "Error", "There already exists a file with the same name in that folder. Please try again.");
	          		        		return;
	          		        	}
	          		        	
	          		        	FileUtils.writeFileBytes(new File(fullpath), DataSaveUtils.serialize(pendingExport));
	          		        	
	          		        	try {
	          		        		Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_SHORT).show();
	          		        	} catch (Exception ex) { }
	          		        }
	          		    });
	          		    builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          		        public void onClick(DialogInterface dialog, int id) {
	          		           if (typeDialog != null)
				           	        	typeDialog.dismiss();
	          		        }
	          		    });
	          		    
	          		  // Stored in typeDialog so the Cancel button above can dismiss it.
	          		  typeDialog = builder2.show();
	        		} catch (Exception e) { }
	        		
	        	}
	        	
	        }
		});
	    builder.create().show();
    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    		
        if (handleMenuItem(item))
        	return true;
	  
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles the start and stop taps reported by the list adapter. The position indexes
	 * service.servers in its current sorted order, and the server is then addressed by its unique
	 * id.
	 */
	final class ServerImageActionListener implements StringIntCallback {
        @Override
        public void onStringIntEvent(String action, final int position) {
        	selectedPosition = position;
        	
        	// After a stop, an interstitial is shown. A start never shows one.
        	if (action.equals("imageright1_stop")) {
        	
	        	try { 
	        		service.stopServer(service.servers.get(selectedPosition).general_uniqueid);
	        		refreshServerList();
	        		service.saveData();
	        		try { 
	        			Toast.makeText(getActivity(), "Stopped!", Toast.LENGTH_SHORT).show();
	        		} catch (Exception ex) { }
	        		adManager.showInterstitial();
	            } catch (Exception ex) { }
        	
        	} else if (action.equals("imageright1_start")) {
        	
	        	try { 
	        		// Starting from a row is refused when a non-pro trial has expired, the same as
	        		// the menu's Start action.
	        		if(!AppInfo.isPro() && TrialManager.isTrialExpired(getActivity())) {
						fileDialog.showTrialEndedDialog(getActivity());
						return;
					}
	        		
	        		service.startServer(service.servers.get(selectedPosition).general_uniqueid);
					refreshServerList();
					service.saveData();
					Toast.makeText(getActivity(), "Started!", Toast.LENGTH_SHORT).show();
		        } catch (Exception ex) { }
        	
        	}
        }
	}
	
	/**
	 * Looks up the definition for general_servertype. An unknown type shows an error and returns.
	 * Otherwise the type's viewClass opens with the server, the mini list of all servers and the
	 * settings, under requestCode, so the result handler merges the edit back by id.
	 */
	public void openServerView(DataSaveServers server) {
    	try {
            if (ServerTypes.getServerDefinitions(getActivity()).get(server.general_servertype)==null) {
                NetworkUtils.showAlert(getActivity(), "Error", "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
                return;
            }
           
            Intent it = new Intent(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(server.general_servertype).viewClass);
            it.putExtra("_DataSaveServers", server);
            it.putExtra("_DataSaveServersMini_Array", NetworkUtils.toMiniList(service.servers));
            it.putExtra("_DataSaveSettings", service.settings);
            startActivityForResult(it, requestCode);
            
    	} catch (Exception ex) { }
    }

	
}
