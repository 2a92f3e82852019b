/*
 * Lists the servers configured on a remote device and lets the user manage them over HTTP. The
 * arguments carry the remote connection record and a URL string; onActivityCreated reads them,
 * binds the local service and calls loadServers. loadServers downloads a serialized server list on
 * a background thread and hands it to refreshServerList on the UI thread for sorting and display.
 * Row taps, long presses, row buttons and options-menu items lead to start, stop, remove, upload,
 * clone and export actions. Each network action runs on its own thread, sets the shared busy flag
 * and reloads the list on success, while the connected flag, the servers list and selectedindex
 * are shared between these threads and the dialog callbacks.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerListAdapter;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.StringIntCallback;
import com.seldetra.serversultimate.classes.IntCallback;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.store.AdManager;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.serviceAll;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * List fragment whose rows come from the servers field. The host activity is cast to
 * AppCompatActivity for the action bar and the interstitial setup.
 */
public class RemoteControlServersFragment extends androidx.fragment.app.ListFragment {
	
	/**
	 * Remote device address, port, credentials and display name used to build every request URL.
	 * It is replaced with an empty record when no argument is supplied, so later string building
	 * never sees a null record.
	 */
	DataSaveServers connectInfo=null;

	PrefsStore prefs;
	
	/**
	 * Builds the type picker, save-file, trial and limit dialogs; its columnWidth, filenameField
	 * and current directory are read back after those dialogs are shown.
	 */
	ServerBrowser dialogHelper = new ServerBrowser();
	
	/**
	 * Passed on unchanged to the log screen; it is set to an empty string when the argument is
	 * missing.
	 */
	String urlData="";
	/**
	 * Position of the row last acted on. Dialog callbacks read it when the user confirms, not when
	 * the dialog opens, so it must still point at the same row at that time.
	 */
	int selectedindex=0;
	
	/**
	 * Set by serviceConnection once binding completes and cleared in onPause. Its settings object
	 * is passed to the editor and information screens, so those paths need a bound service.
	 */
	serviceAll service=null;
	/**
	 * Request code for the editor screens; onActivityResult only handles results that carry this
	 * same value.
	 */
	int requestCode=5;
	AdManager adManager;
	/**
	 * Receives row button events from the list adapter; created in onActivityCreated before the
	 * first adapter is built.
	 */
	StringIntCallback actionListener;
	
	/**
	 * Sort key chosen in the sort dialog and saved under serversrcdefault_sort. refreshServerList
	 * compares it against these exact strings, and any other value falls back to name ascending.
	 */
	String sort_on="nameasc";
	
	/**
	 * Stores both values in the argument bundle so they survive re-creation of the fragment;
	 * onActivityCreated reads them back under the same two keys.
	 */
	static RemoteControlServersFragment newInstance(String urlData, DataSaveServers connectInfo) {
		RemoteControlServersFragment f = new RemoteControlServersFragment();
		Bundle args = new Bundle();
		args.putString("_url_data_string", urlData);
		args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onDestroy() {		
		// unbindService throws when this connection was never bound or is already unbound, for
		// example after onPause, so the call is wrapped and the failure is ignored.
		try {
			getActivity().unbindService(serviceConnection);
		} catch(Exception e) { }
		
		// The ad manager is destroyed, then released, then set to null so any later lifecycle call
		// skips it.
		try { if(adManager!=null) adManager.destroy(); } catch(Exception e) { }
		try {try{adManager.release();}catch(Exception e) { }adManager=null;} catch(Error e) { }
		
		super.onDestroy(); }
	
	@Override
	public void onPause() {
		// Ads are paused first, then the service is unbound and the reference cleared, so onResume
		// will bind again.
		try { if(adManager!=null) adManager.pause(); } catch(Exception e) { };
		super.onPause();
		try {
			getActivity().unbindService(serviceConnection);
		} catch(Exception e) { } catch(Error e) { }
		// Cleared here because onServiceDisconnected is not called for a normal unbind.
		service=null;
	}
	
	@Override
	public void onResume() {
		// Restarts the service if it is not running, then binds unless a service reference already
		// exists. An exception during the running check returns early and skips binding.
		super.onResume();
		
		try { if(adManager!=null) adManager.resume(); } catch(Exception e) { };
		
		try {
			if(!NetworkUtils.isServiceRunning(getActivity())) {
				try {
					getActivity().startService(new Intent(getActivity(), serviceAll.class));
				} catch(Exception e) { } catch(Error e) { }
			}
			// A non-null reference means the binding survived, so a second bind is not needed.
			if(service!=null)
				return;
		} catch(Exception e) {
			return;
		}
		try {
			// BIND_AUTO_CREATE creates the service if needed; the reference arrives later through
			// serviceConnection, not from this call.
			getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch(Exception e) { } catch(Error e) { }
		
	}
	
	/**
	 * Replaced as a whole by the load thread, then sorted in place and handed to the adapter by
	 * refreshServerList. Row positions from the list view index straight into it.
	 */
	public ArrayList<DataSaveServers> servers = new ArrayList<DataSaveServers>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Setup runs in this order: read the arguments, fill in defaults, make sure the service
		// runs, create the helpers, set up the list view, bind, prepare ads, then start the first
		// load.
		super.onActivityCreated(savedInstanceState);
		
		try {
	        if(getArguments() != null) {
	        	connectInfo=(DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
	        	urlData=getArguments().getString("_url_data_string");
	        }
        } catch(Exception e) {} 
		
		// Defaults keep the URL building and subtitle code from reading a null record or string.
		if(connectInfo==null) connectInfo=new DataSaveServers();
		if(urlData==null) urlData="";
				
		if(!NetworkUtils.isServiceRunning(getActivity()))
			getActivity().startService(new Intent(getActivity(), serviceAll.class));
		adManager=new AdManager(getActivity());
		prefs=new PrefsStore(getActivity());
		
		String filepathfull = AppInfo.getBasePath(getActivity(), "") + ".log";
		// Restores the last chosen sort; without a saved value the list sorts by name ascending.
		sort_on=prefs.getString("serversrcdefault_sort", "nameasc");
		actionListener=new ServerActionHandler();
		try {
			// The title is set only when the layout has no view with id fragment_right. The
			// subtitle with the connection's name is set in both cases.
			if(((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar()!=null && getActivity().findViewById(com.seldetra.serversultimatepro.R.id.fragment_right)==null)
				((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this)+"Servers");
			((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this)+connectInfo.general_name);
			// Shown by the list fragment when the adapter holds no rows.
			setEmptyText("No servers yet");		
			setHasOptionsMenu(true);
			// The list stays hidden until a load or sort completes and calls setListShown(true).
			setListShown(false);
			
			getListView().setDividerHeight(0);
			getListView().setDivider(null);
			
			// A long press always opens the action menu; returning true consumes the event so no
			// click follows.
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					showServerMenu(arg2);
					return true;
				}
			});
			// A plain tap goes through onServerClick, which opens the menu or the editor depending
			// on the server's state.
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					onServerClick(position);
				}
			});
		} catch(Exception e) { }
		
		try {
			// Binds only when no reference is held yet; the reference itself is set later by
			// serviceConnection.
			if(service==null)
				getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch(Exception e) { } catch(Error e) { }
		
		try {
			// Free heap is computed as maxMemory minus the used part (totalMemory minus
			// freeMemory), and the interstitial is prepared only when it exceeds 15 MB (15,728,640
			// bytes). Example: max 64 MB, total 48 MB, free 8 MB gives 40 MB used and 24 MB free,
			// so the ad loads.
			if(Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) > (1024*1024*15)) {
				adManager.setupInterstitial((androidx.appcompat.app.AppCompatActivity)getActivity(), "interstitial_rcserverstop", false, true, true);
				adManager.loadInterstitial();
			}
		} catch(Exception e) { } catch(Error e) { }
		
		// The first download; the list stays hidden and busy stays set until it finishes.
		loadServers();
		
	} 
	
	/**
	 * Casts the binder to serviceAll.LocalBinder to reach the service instance, and clears the
	 * reference when the service goes away.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service=(((serviceAll.LocalBinder) binder).getService());
		}
		public void onServiceDisconnected(ComponentName name) {
			service=null;
		}
	};
	
	/**
	 * A running server opens the action menu, which offers stop, information and log. A stopped
	 * server goes straight to its editor without the trial check that the menu's Edit item
	 * applies.
	 */
	public void onServerClick(int position) {
		selectedindex=position;
		if(servers.get(position).general_is_started==true) {
			showServerMenu(position);
		} else {
			editServer(servers.get(selectedindex));
		}

	}
	
	/**
	 * Menu labels for running and stopped servers. The click handler in showServerMenu dispatches
	 * on the label text, so a renamed label here needs the same change there.
	 */
	String[] runningActions={"Stop","Information","Log"};
	String[] stoppedActions={"Edit","Start","Information","Log","Export","Clone","Remove"};
	
	/**
	 * Holds the label array of the menu last opened; the click listener indexes it with the tapped
	 * position.
	 */
	String[] arraydata;
    /**
     * Opens the per-server action menu after the connection and busy checks.
     */
    public void showServerMenu(int position) {
    	
    	try {
    		// checkConnection starts a thread and returns at once, so the connected flag read next
    		// holds the outcome of an earlier check, load or action, not of this call.
    		checkConnection();
		    if(connected==false) {
		    	NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
				return;
		    }
		    // While a load or action is running, the menu is refused with a short toast.
		    if(busy==true) {
		    	try {Toast.makeText(getActivity(), "Still busy, please wait...", Toast.LENGTH_SHORT).show();} catch(Exception e) { }
		    	return;
		    }
    	} catch (Exception e) { }
		    
		try {
			selectedindex=position;
			// Picks the label set from the server's started flag; if the index is out of range,
			// arraydata keeps the previous menu's labels.
			if(servers.get(selectedindex).general_is_started) {
				arraydata=runningActions;
			} else {
				arraydata=stoppedActions;
			}
		} catch (Exception e) { }
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(arraydata, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
				    // Edit, Start and Information check the trial for non-pro builds before
				    // acting; Stop, Log, Export and Remove do not, and Clone checks inside
				    // cloneServer.
				    if(arraydata[which].equals("Edit")) {
					    // Edit
						if(AppInfo.isProVersion()==false) {
							if(TrialManager.isTrialExpired(getActivity())){
								dialogHelper.showTrialEndedDialog(getActivity());
								return;
							}
						}					
					    editServer(servers.get(selectedindex));
				    
				    } else if(arraydata[which].equals("Start")) {
				    	// start the server
						if(AppInfo.isProVersion()==false) {
							if(TrialManager.isTrialExpired(getActivity())){
								dialogHelper.showTrialEndedDialog(getActivity());
								return;
							}
						}
						
						startServer(servers.get(selectedindex));
				    	
				    } else if(arraydata[which].equals("Stop")) {
				    	// stop server
				    	stopServer(servers.get(selectedindex));
				    
				    } else if(arraydata[which].equals("Information")) {
				    	
						if(AppInfo.isProVersion()==false) {
							if(TrialManager.isTrialExpired(getActivity())){
								dialogHelper.showTrialEndedDialog(getActivity());
								return;
							}
						}					
				    	
				    	// Needs a bound service for its settings; if service is null the
				    	// surrounding catch ends the click and no screen opens.
				    	Intent intent = new Intent(getActivity(), viewRCConnectedInformationSpecific.class);
						intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
						intent.putExtra("_DataSaveServers", servers.get(selectedindex));
						intent.putExtra("_DataSaveSettings",service.settings);
						startActivity(intent);
					
				    } else if(arraydata[which].equals("Log")) {

				    	// Opens the log screen for this one server, passing the rclog start value,
				    	// the connection record and the URL string.
				    	Intent intent = new Intent(getActivity(), viewRCConnected2.class);
						intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
						intent.putExtra("_DataSaveServers", servers.get(selectedindex));
						intent.putExtra("_start_what", "rclog");
						intent.putExtra("_url_data_string",urlData );
						
						startActivity(intent);
						
				    } else if(arraydata[which].equals("Export")) {
				    	exportServer(servers.get(selectedindex));
				    	
				    } else if(arraydata[which].equals("Clone")) {
				    	cloneServer(servers.get(selectedindex));
				    	
				    } else if(arraydata[which].equals("Remove")) {
				    	
				    	// Removal asks for confirmation first; the confirm handler reads
				    	// selectedindex at that moment and sends the remove action for that row.
				    	AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
						dialog1.setTitle("Remove")
						.setMessage("Are you sure you want to remove this server? This cannot be undone!")
						.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									removeServer(servers.get(selectedindex));
								} catch (Exception e) { } 
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							} 
						})
						.setCancelable(true)
						.create().show();

				    } 
				} catch (Exception e) { }
			}
		});
		try {
			AlertDialog alert1 = builder.create();
			alert1.show();
		} catch (Exception e) { }
	}
    
    /**
     * Labels for the sort dialog; handleMenuItem maps each label text to a sort_on key.
     */
    String[] sortOptions=new String[]{"Name Asc.","Name Desc.","Created Asc.","Created Desc.","Edited Asc.","Edited Desc.","Running Asc.","Running Desc."};
    
	/**
	 * Handles the ids added in onCreateOptionsMenu. It returns true when it handled the item, and
	 * false when not connected, busy, the id is unknown or an exception occurs, so the caller
	 * falls back to the default handling.
	 */
	public boolean handleMenuItem(MenuItem item) {
		
    	try {
	        // Same asynchronous check as in showServerMenu: the flag tested next reflects an
	        // earlier request.
	        checkConnection();
	        if(connected==false) {
		    	NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
	        	return false;
	        }
	        if(busy==true) {
	        	try {Toast.makeText(getActivity(), "Still busy, please wait...", Toast.LENGTH_SHORT).show();} catch(Exception e) { }
	        	return false;
	        }
	        
			// Id 13 is Add; addServer applies its own trial and count limits.
			if (item.getItemId() == 13) { 
				
				// Add server
				addServer();
	            return true;
	        
			} else if (item.getItemId() == 14) { 
				// start all servers
				
				if(AppInfo.isProVersion()==false) {
					// Start all checks the trial for non-pro builds, then asks for confirmation
					// before sending startall.
					if(TrialManager.isTrialExpired(getActivity())){
						dialogHelper.showTrialEndedDialog(getActivity());
						return true;
					}
				}	
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("Start all")
				.setMessage("Are you sure you want to start all the servers?")
				.setPositiveButton("Start all", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							 startAllServers();
						} catch (Exception e) { }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					} 
				})
				.setCancelable(true)
				.create().show();
				
	            return true;
	            
			} else if (item.getItemId() == 15) { 
				// stop all servers
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				// Stop all has no trial check; it only asks for confirmation before sending
				// stopall.
				dialog.setTitle("Stop all")
				.setMessage("Are you sure you want to stop all the servers?")
				.setPositiveButton("Stop all", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							 stopAllServers();
						} catch (Exception e) { }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					} 
				})
				.setCancelable(true)
				.create().show();
				
	            return true;
	            
	        } else if (item.getItemId() == 16) {
				
				//remove all servers
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				// Remove all sends one removeall action after confirmation; the list is reloaded
				// only if the remote side reports success.
				dialog.setTitle("Remove all")
				.setMessage("Are you sure you want to remove all the servers? This cannot be undone!")
				.setPositiveButton("Remove all", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							 removeAllServers();
						} catch (Exception e) { }
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					} 
				})
				.setCancelable(true)
				.create().show();
	            return true;
	 
	        } else if (item.getItemId() == 17) { 
				
				// Refresh downloads the whole list again and resets busy when done.
				loadServers();				
	            return true;
				
	        } else if (item.getItemId() == 18) {
	        	// Sorting only changes the local order: the chosen key is saved and the current
	        	// list re-sorted without any network request.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(sortOptions[which].equals("Name Asc.")) {
							sort_on="nameasc";
						} else if(sortOptions[which].equals("Name Desc.")) {
							sort_on="namedesc";
						} else if(sortOptions[which].equals("Created Asc.")) {
							sort_on="createdasc";
						} else if(sortOptions[which].equals("Created Desc.")) {
							sort_on="createddesc";
						} else if(sortOptions[which].equals("Edited Asc.")) {
							sort_on="editedasc";
						} else if(sortOptions[which].equals("Edited Desc.")) {
							sort_on="editeddesc";
						} else if(sortOptions[which].equals("Running Asc.")) {
							sort_on="runningasc";
						} else if(sortOptions[which].equals("Running Desc.")) {
							sort_on="runningdesc";
						}
						// Saved so the next fragment instance starts with the same order.
						prefs.putString("serversrcdefault_sort", sort_on);
						refreshServerList();
					}
				});
				AlertDialog alert1 = builder.create();
				alert1.show();
	        	return true;
	        } else if (item.getItemId() == 19) {
	        	try {
					// Opens the log screen for the whole connection; unlike the per-server Log
					// item, no server record is passed.
					Intent intent = new Intent(getActivity(), viewRCConnected2.class);
					intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
					intent.putExtra("_start_what", "rclog");
					intent.putExtra("_url_data_string",urlData );
					startActivity(intent);
	        	} catch(Exception e) { }
				return true;
	        }
	    } catch(Exception e) {

		} 
	     
		// Reached when the id is unknown or an exception was caught.
		return false;
	}
	
	/**
	 * Start and stop send the server's unique id as the action target; the result arrives
	 * asynchronously through sendServerAction.
	 */
	public void startServer(DataSaveServers DataSaveServers_sel) {
		sendServerAction("start", DataSaveServers_sel.general_uniqueid);
	}
	
	public void stopServer(DataSaveServers DataSaveServers_sel) {
		sendServerAction("stop", DataSaveServers_sel.general_uniqueid);				    	
	}
	
	String[] serverNames;
	/**
	 * One map per server type for the picker, with keys type, line1 and img; rebuilt on each
	 * addServer call.
	 */
	ArrayList<Map<String, Object>> typeList = new ArrayList<Map<String, Object>>();
		
	/**
	 * The type picked in the dialog, kept in a field because the store button callback reads it
	 * after the picker callback has returned.
	 */
	ServerTypes.ServerDefinition selected_data = null;
	
	/**
	 * Lets the user pick a server type and opens that type's editor for a new server; the result
	 * comes back through onActivityResult.
	 */
	public void addServer() {
		
		if(AppInfo.isProVersion()==false) {
			if(TrialManager.isTrialExpired(getActivity())){
				dialogHelper.showTrialEndedDialog(getActivity());
				return;
			}
		}
		
		// Non-pro builds may hold fewer servers than TrialManager.getMinDataVersion() returns; for
		// example, if it returns 3 and three servers exist, the limit dialog is shown instead.
		if(AppInfo.isProVersion()==false && servers.size()>=TrialManager.getMinDataVersion()) {
			dialogHelper.showLimitDialog(getActivity());
			return;
		}

		try {
			
			typeList.clear();
			// The definitions come from a HashMap whose iteration order is unspecified, so the
			// rows are sorted by their full name, ignoring case, before display.
			HashMap<String, ServerTypes.ServerDefinition> serverList = ServerTypes.getServerDefinitions(getActivity());
			serverNames=new String[serverList.size()];

			int i=0;
			for (Map.Entry<String, ServerTypes.ServerDefinition> entry : serverList.entrySet()) {
				HashMap<String, Object> temp = new HashMap<String,Object>();
				temp.put("type", entry.getValue().name);
				temp.put("line1", entry.getValue().fullName);
				temp.put("img", ServerTypes.getServerIcon(getActivity(), entry.getValue().name));
				typeList.add(temp);
				serverNames[i]=entry.getValue().fullName;
				i++;
			}
			Collections.sort(typeList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					String s1 = (String) a.get("line1");
					String s2 = (String) b.get("line1");
					return s1.toLowerCase().compareTo(s2.toLowerCase());
				}
			});

	        // Maps the picked row back to a definition by matching the type name, because the
	        // picker index follows the sorted typeList, not the map order.
	        IntCallback callback = new IntCallback() {
	            @Override
				public void onIndexSelected(int index) {
					
					HashMap<String, ServerTypes.ServerDefinition> serverList_loop = ServerTypes.getServerDefinitions(getActivity());
					for (Map.Entry<String, ServerTypes.ServerDefinition> entry : serverList_loop.entrySet()) {
						if(entry.getValue().name.equals(typeList.get(index).get("type"))) selected_data = entry.getValue();
					}
					
					if(selected_data!=null) {
					
						// these server types can only exist once
	        			if(selected_data.name.equals("email1") || 
	        					selected_data.name.equals("ogg1") || 
	        					selected_data.name.equals("dhcpnativeipv41") || 
	        					selected_data.name.equals("dlnanative1")) {
	        				// Some types allow only one instance, so existing servers are scanned
	        				// for the same type before the editor opens.
	        				boolean foundit=false;
	        				for(DataSaveServers cs : servers)
	        					if(cs.general_servertype.equals(selected_data.name))
	        						foundit=true;
	        				if(foundit) {
	        					NetworkUtils.showAlert(getActivity(), "Information", "You already have a server from this type and at this moment we don't support multiple instances for this server type, our apologies.");
	        					return;
	        				}
	        			}
						try {
							// Types declare a minimum API level; on an older device the user gets
							// the two levels in a message and no editor.
							if(android.os.Build.VERSION.SDK_INT<selected_data.minApiLevel) {
								NetworkUtils.showAlert(getActivity(), "Information", "The minimum required API to run this server is API "+selected_data.minApiLevel+" while your device has API "+android.os.Build.VERSION.SDK_INT+", so please try again when you have updated your Android version.");
								return;
							}
						} catch (Exception e) { }
						
						// Types tied to a companion package require it to be installed; otherwise
						// the user is offered the store page, and nothing else happens.
						if(!selected_data.packageName.equals("") && NetworkUtils.isPackageInstalled(getActivity(), selected_data.packageName)==false) {
							new AlertDialog.Builder(getActivity())
							.setTitle(selected_data.packName)
							.setMessage("You need to install the free '"+selected_data.packName+"' from "+StoreLinks.getStoreName(getActivity())+" in order to use this server. Use the button below to go to "+StoreLinks.getStoreName(getActivity())+".")
							.setPositiveButton("Show on "+StoreLinks.getStoreName(getActivity()), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StoreLinks.openStorePage(getActivity(), selected_data.packageName);
								}
							})
							.setNegativeButton("Close", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								} 
							})
							.create().show();
							return;
							
						}
						
						// Returns without opening anything when the service is not bound, because
						// the editor needs its settings; the picker dismissal below is then
						// skipped too.
						if(service==null) return;
						// The editor gets the connection record, a compact list of existing
						// servers and the service settings. It is started with requestCode so its
						// result reaches onActivityResult.
						Intent intent = new Intent(getActivity(), selected_data.viewClass);
						intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
						intent.putExtra("_DataSaveServersMini_Array", NetworkUtils.toMiniList(servers));
						intent.putExtra("_DataSaveSettings",service.settings);
						RemoteControlServersFragment.this.startActivityForResult(intent, requestCode);
						
					} else {
						NetworkUtils.showAlert(getActivity(), "Error", "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
					}
					
					// Closes the picker after a type was handled; the early returns above leave it
					// open.
					if(dialog!=null) {
						dialog.dismiss();
					}
	            }
	        };
	        
	        // Shows the picker and keeps it in the dialog field so the callback can dismiss it;
	        // layout follows the current orientation.
	        dialog = dialogHelper.createListDialog(getActivity(), "", null, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, typeList, callback).show();
			
	        // A column width of zero leaves the picker at its default size.
	        if (dialogHelper.columnWidth == 0) {
	        	return;
	        }
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			// The width is 2.2 times the helper's column width, truncated to an int; for example,
			// 300 gives 330 and then 660 pixels.
			double dialogWidth = dialogHelper.columnWidth * 1.1;
			int dialogWidthInt = (int) (dialogWidth * 2.0D);		
			try {
				params.width=dialogWidthInt;
				dialog.getWindow().setAttributes(params);
			} catch (Exception e) { }
		} catch (Exception e) { }
		
	}
	
	/**
	 * Last picker or save dialog shown; callbacks dismiss it through this field.
	 */
	AlertDialog dialog = null;
    /**
     * Set true after the remote side answered and false after a failed probe or a response that
     * was not JSON; menu actions refuse to run while it is false.
     */
    boolean connected=false;
	
    /**
     * Set when a load or action starts and cleared on the UI thread when it ends; menus and row
     * actions are refused while it is set.
     */
    boolean busy=false;
    public void endBusy() { try { busy=false; } catch(Exception ex) { } }
    public void beginBusy() { try { busy=true; } catch(Exception ex) { } }
    
    /**
     * Hides the list, sets busy and downloads the full server list on a new thread; every path
     * ends busy on the UI thread.
     */
    public void loadServers() {
    	
    	beginBusy();
		setListShown(false);
		
		loadThread=new Thread(new Runnable(){
			public void run() {
				try { 
					String temp_f_url="";
					
					// Credentials are URL-encoded as UTF-8; the address and port are inserted
					// unchanged.
					temp_f_url= "http://"+connectInfo.general_ip+":"+connectInfo.general_port1+"/servers/download/?action=allservers&username="+URLEncoder.encode(connectInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(connectInfo.general_password, "UTF-8")+"&conntype=app";
					URL url = new URL(temp_f_url);
					
					try {
						// A bare connect comes first so that an unreachable host gets the
						// connection message and sets connected to false, instead of the generic
						// invalid-data message.
						url.openConnection().connect();
					} catch(Exception ex) {
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	connected=false;
						    	endBusy();
								setListShown(true);
						    	NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
						    } catch(Exception ex) { }
						}});
						return;
					}
					
					// The body is read into memory in 1024-byte chunks; the finally block closes
					// both streams even when the read fails.
					InputStream inputStream = new BufferedInputStream(url.openStream());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] data;
					try {
			
					byte[] buffer = new byte[1024];
			        int bytesRead = 0;
			        while ((bytesRead = inputStream.read(buffer)) != -1) {
			            outputStream.write(buffer, 0, bytesRead);
			        }
			        outputStream.flush();
					data = outputStream.toByteArray();
					} finally {
					
					inputStream.close();
					outputStream.close();
					}
					
					// Accepts an empty list or a list whose first element is a DataSaveServers;
					// only that first element is checked before the cast.
					Object dataRet = DataSaveUtils.deserialize(data);
					if(dataRet instanceof ArrayList && (((ArrayList)dataRet).size()==0 || (((ArrayList)dataRet).size()>0 && ((ArrayList)dataRet).get(0) instanceof DataSaveServers))) {
						// Assigned on the worker thread; the adapter is rebuilt from it only
						// later, on the UI thread.
						servers=(ArrayList<DataSaveServers>)dataRet;
					} else {
						// The server answered but sent something else, so connected becomes true
						// while the data is rejected and the old list stays.
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	connected=true;
						    	endBusy();		
						    	setListShown(true);
						    	NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");						    	
						    } catch(Exception ex) { }
						}});
						return;
					}
					
					// refreshServerList sorts, rebuilds the adapter and shows the list; busy is
					// cleared first.
					getActivity().runOnUiThread(new Runnable() { public void run() {
					    try {
					    	connected=true;
					    	endBusy();				    	
					    	refreshServerList();
					    } catch(Exception ex) { }
					}});
										
				} catch(Exception ex) { 
					// If the fragment is detached, getActivity returns null and the inner catch
					// drops the report.
					try {
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {						    	
						    	endBusy();				
								setListShown(true);
						    	NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
						    } catch(Exception ex) { }
						}});
					} catch(Exception ex2) { } catch(Error ex2) { };
					return;
				}
			}
		});
		loadThread.start();
    	
    }
    
    Thread loadThread;
    
    /**
     * Sorts servers by sort_on and rebuilds the adapter while keeping the scroll position. The
     * position is the first visible index plus that row's top minus the list's top padding; for
     * example, index 12, top -30 and padding 8 restore row 12 at -38.
     */
    public void refreshServerList() {
    	
    	try { 
		setListShown(false);
		
		int touchedIndex = 0;
		try { touchedIndex = getListView().getFirstVisiblePosition(); } catch(Exception ex) { } catch(Error ex) { }
		
		int touchedTop = 0;
		try {
		 View v = getListView().getChildAt(0);
		 if(v!=null) touchedTop = v.getTop() - getListView().getPaddingTop();
		} catch(Exception ex) { } catch(Error ex) { }
		
		// Created and edited values are compared as their String.valueOf text, so they order
		// character by character rather than by numeric value.
		Collections.sort(servers, new Comparator<DataSaveServers>() {
		    public int compare(DataSaveServers v1, DataSaveServers v2) {
		        try {
		        	if(sort_on.equals("nameasc")) {
				        return String.valueOf(v1.general_name).compareToIgnoreCase(String.valueOf(v2.general_name));
			        } else if(sort_on.equals("namedesc")) {
				        return String.valueOf(v2.general_name).compareToIgnoreCase(String.valueOf(v1.general_name));
			        } else if(sort_on.equals("createdasc")) {
				        return String.valueOf(v1.statistics_created).compareTo(String.valueOf(v2.statistics_created));
			        } else if(sort_on.equals("createddesc")) {
				        return String.valueOf(v2.statistics_created).compareTo(String.valueOf(v1.statistics_created));
			        } else if(sort_on.equals("editedasc")) {
				        return String.valueOf(v1.statistics_edited).compareTo(String.valueOf(v2.statistics_edited));
			        } else if(sort_on.equals("editeddesc")) {
				        return String.valueOf(v2.statistics_edited).compareTo(String.valueOf(v1.statistics_edited));
			        } else if(sort_on.equals("runningasc")) {
				        // Running ascending puts started servers first (started against stopped
				        // returns -1); equal states return 0, and Collections.sort is stable, so
				        // those rows keep their earlier order.
				        if(v1.general_is_started==true && v2.general_is_started==true) {
				        	return 0;
				        } else if(v1.general_is_started==false && v2.general_is_started==false) {
				        	return 0;
				        } else if(v1.general_is_started==true && v2.general_is_started==false) {
				        	return 1*(-1);
				        } else if(v1.general_is_started==false && v2.general_is_started==true) {
				        	return 1*1;
				        }
				        return 0;
			        } else if(sort_on.equals("runningdesc")) {
				        // Running descending is the reverse: stopped servers come first and
				        // started ones last.
				        if(v1.general_is_started==true && v2.general_is_started==true) {
				        	return 0;
				        } else if(v1.general_is_started==false && v2.general_is_started==false) {
				        	return 0;
				        } else if(v1.general_is_started==true && v2.general_is_started==false) {
				        	return 1*1;
				        } else if(v1.general_is_started==false && v2.general_is_started==true) {
				        	return 1*(-1);
				        }
				        return 0;
			        }
		            
		        } catch(Exception ex) { }
		        
		        // Reached for an unknown sort key or after an exception, and orders by name
		        // ascending, ignoring case.
		        return String.valueOf(v1.general_name).compareToIgnoreCase(String.valueOf(v2.general_name));
		    }
		});
    	
		// A new adapter is built each time from the same servers list; row button events go to
		// actionListener.
		setListAdapter(new ServerListAdapter(getActivity(), com.seldetra.serversultimatepro.R.layout.list_item_overview, servers, "viewStart",actionListener));
		
		try {  
			getListView().setSelectionFromTop(touchedIndex, touchedTop);
		} catch(Exception ex) { } catch(Error ex) { }

        setListShown(true);
        } catch(Exception ex) { 
        }
    }
	
	/**
	 * The worker thread reads the action and id from these fields rather than from the parameters
	 * when it builds the URL.
	 */
	String action_cur="";
	Thread actionThread;
    
    /**
     * Posts one action for one server id, or an empty id for the bulk actions. A failure without a
     * JSON body counts as lost connection, a failure with JSON shows the status message, and
     * success shows the status and reloads the list.
     */
    public void sendServerAction(final String action, String serverUniqueIdentifier) {
    	beginBusy();
    	action_cur = action;
    	action_curid = serverUniqueIdentifier;
		
    	actionThread=new Thread(new Runnable(){
			public void run() {
				try {
					LocationClient.ApiResponse response = LocationClient.requestPost("http://"+connectInfo.general_ip+":"+connectInfo.general_port1+"/servers/action/get/?action="+action_cur+"&serveruniqueid="+action_curid+"&username="+URLEncoder.encode(connectInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(connectInfo.general_password, "UTF-8")+"&conntype=app", null, null, null);
					// A failed response whose body does not parse as JSON is treated as the remote
					// app not being reachable.
					if(!response.isSuccess()) {
						JSONObject temp_o=response.parseJson();
						
						if(temp_o==null) {
							getActivity().runOnUiThread(new Runnable() { public void run() {
							    try {
							    	connected=false;
							    	setListShown(true);
							    	endBusy();
							    	NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
							    } catch(Exception ex) { }
							}});
							return;
						}
						
						// A failed response with a JSON body means the remote side answered, so
						// only busy is cleared and its status message is shown.
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	endBusy();
						    	Toast.makeText(getActivity(), response.getStatusMessage(), Toast.LENGTH_LONG).show();
						    } catch(Exception ex) { }
						}});
						return;
					} else {
						
						// On success busy stays set; the reload started below clears it when the
						// new list arrives.
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	Toast.makeText(getActivity(), response.getStatusMessage(), Toast.LENGTH_SHORT).show();
						    } catch(Exception ex) { }
						}});
						
						// Written from the worker thread before the reload is queued.
						connected=true;
						
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	loadServers();
						    } catch(Exception ex) { }
						}});
						
					}
					
				} catch(Exception ex) { 

					try {
					getActivity().runOnUiThread(new Runnable() { public void run() {
					    try {
							endBusy();
							setListShown(true);
							NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
					    } catch(Exception ex) { }
					}});
					} catch(Exception ex2) { } catch(Error ex2) { }
					return;
				}
			}
		});
    	actionThread.start();
    }
    
	String action_curid="";
    
    public void startAllServers() {
    	// Bulk start, stop and remove go through sendServerAction with an empty server id.
    	sendServerAction("startall","");
    }
    
    public void stopAllServers() {
    	sendServerAction("stopall","");
    }
    
    public void removeAllServers() {
    	sendServerAction("removeall","");
    }
    
    Thread connectionThread;
    
    // asks the remote server in the background whether it is online and updates 'connected'
    public void checkConnection() {
	    // Counts the device as online when the response body parses as any JSON object; the
	    // contents are not inspected. The method returns before the thread finishes.
	    connectionThread=new Thread(new Runnable(){
			public void run() {
				try {
					
					String temp_f_url= "http://"+connectInfo.general_ip+":"+connectInfo.general_port1+"/general/action/?action=isonline&username="+URLEncoder.encode(connectInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(connectInfo.general_password, "UTF-8")+"&conntype=app";
					JSONObject temp_o=null;
					String body = LocationClient.requestPost(temp_f_url, null, null, null).getRawBody();
					try {
						temp_o = new JSONObject(body);
					} catch (Exception e) { }
					if(temp_o==null) {
						connected=false;
						return;
					}

					connected=true;
					
				} catch(Exception ex) { 
					connected=false;
				}
			}
		});
	    connectionThread.start();
    }
    
    /**
     * Export targets: Email shares a temporary file, Save writes to a folder the user picks.
     */
    String[] exportMenuItems = {"Email","Save"};
    
    /**
     * Keeps the chosen server in exportServer because the menu and save callbacks run after this
     * method returns.
     */
    public void exportServer(DataSaveServers DataSaveServers_sel) {
    	
    	exportServer=DataSaveServers_sel;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(exportMenuItems, new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialogInterface, int which) { 
				
				if(exportMenuItems[which].equals("Email")) {
					try {
						
						Calendar c=Calendar.getInstance();
						// The name is serversultimate_ followed by year, month, day, an
						// underscore, then hour, minute and second. Calendar months start at 0,
						// hence the +1, and each part is left-padded with zeros to 4 or 2 digits,
						// so month 3 becomes 03.
						String filename="serversultimate_"+NetworkUtils.padLeft(c.get(Calendar.YEAR)+"", "0",4)+""+NetworkUtils.padLeft((c.get(Calendar.MONTH)+1)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.DAY_OF_MONTH)+"", "0",2)+"_"+NetworkUtils.padLeft(c.get(Calendar.HOUR_OF_DAY)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.MINUTE)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.SECOND)+"", "0",2)+".servrsult";
						
						String filepathfull="";
						// The external cache folder is used on API 8 and above, the internal files
						// folder otherwise; the temp subfolder is created when missing.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
							filepathfull=getActivity().getExternalCacheDir()+"/temp/"+filename;
						else
							filepathfull=getActivity().getFilesDir()+"/temp/"+filename;
						
						File file=new File(filepathfull);
						File parent=file.getParentFile();
						if(!parent.exists())
							parent.mkdirs();
						// Any file with the same name is deleted before the serialized server is
						// written.
						FileUtils.deleteFile(new File(filepathfull));
						FileUtils.writeFileBytes(file, DataSaveUtils.serialize(exportServer));
						
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	 			    	intent.setType("application/octet-stream");
	 			    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
	 			    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
	 			    	intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
	 	 				// FileProvider needs a provider declared with the package name plus
	 	 				// .fileprovider as authority, and the read grant lets the receiving app
	 	 				// open the URI.
	 	 				intent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file));
	 	 				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	 			    	getActivity().startActivity(Intent.createChooser(intent, "Send"));
						
					} catch (Exception e) { }
				} else if(exportMenuItems[which].equals("Save")) {
					try {
						
						Calendar c=Calendar.getInstance();
						String filename="serversultimate_"+NetworkUtils.padLeft(c.get(Calendar.YEAR)+"", "0",4)+""+NetworkUtils.padLeft((c.get(Calendar.MONTH)+1)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.DAY_OF_MONTH)+"", "0",2)+"_"+NetworkUtils.padLeft(c.get(Calendar.HOUR_OF_DAY)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.MINUTE)+"", "0",2)+""+NetworkUtils.padLeft(c.get(Calendar.SECOND)+"", "0",2)+".servrsult";
						
						// The last save folder is reused only while it still exists; otherwise the
						// helper starts from its default.
						String p=prefs.getString("serversrcdefault_exportsaveloc", "");
						if(FileUtils.fileExists(p)==false) p="";
						AlertDialog.Builder dialog1 = dialogHelper.createSaveFileDialog(getActivity(), "Save file", filename, null, p, null);
						dialog1.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int whichButton) {
								// The typed name gets the .servrsult extension when it lacks one.
								String filename = dialogHelper.filenameField.getText().toString();
								
								if(filename.endsWith(".servrsult")==false)
									filename=filename+".servrsult";
								String full_filename = dialogHelper.getCurrentDir()+filename;
								// The folder is remembered before the write check, so a read-only
								// folder is still offered next time.
								prefs.putString("serversrcdefault_exportsaveloc", dialogHelper.getCurrentDir());
								if(FileUtils.canWriteFile(dialogHelper.getCurrentDir())==false) {
									NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
									return;
								}
								
								// An existing file is never overwritten; the user has to choose
								// another name.
								if(FileUtils.fileExists(full_filename)==true) {
									NetworkUtils.showAlert(getActivity(), "Error", "There already exists a file with the same name in that folder. Please try again.");
									return;
								}

								FileUtils.writeFileBytes(new File(full_filename), DataSaveUtils.serialize(exportServer));

								try { Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_SHORT).show(); } catch(Exception ex) { }
							}
						});
						// dialog holds this save dialog, assigned just below, so Cancel closes it.
						dialog1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int whichButton) {
								if(dialog!=null)
									dialog.dismiss();
							}
						});
						dialog = dialog1.show();
						
					} catch (Exception e) { }
				}
			} 
		});
		try {
			AlertDialog alert1 = builder.create();
			alert1.show();
		} catch (Exception e) { }
		
    }
	
    /**
     * Adds items with ids 13 to 19, the same ids handleMenuItem checks; only Add is placed in the
     * action bar when room allows.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, 13, Menu.NONE, "Add").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_new_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 14, Menu.NONE, "Start all").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 15, Menu.NONE, "Stop all").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 16, Menu.NONE, "Delete all").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_remove_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 17, Menu.NONE, "Refresh").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_refresh_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 18, Menu.NONE, "Sort").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_importexport_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 19, Menu.NONE, "Log").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_about_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Falls back to the default handling when handleMenuItem reports the item as not handled.
    	if(handleMenuItem(item))
    		return true;
    	return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
	    if (requestCode == this.requestCode) {
	        // This is the standard resultCode that is sent back if the
	        // activity crashed or didn't return a result for any reason.
	        if (resultCode == android.app.Activity.RESULT_CANCELED) {
	            return;
	        }
	        // The editor returns the new or edited server under _DataSaveServers; a missing extra
	        // is ignored, otherwise the server is uploaded.
	        try {
				DataSaveServers temp=(DataSaveServers) data.getSerializableExtra("_DataSaveServers");
				if(temp==null) return;
				uploadServer(temp);
			} catch (Exception e) { }
	    }
		
	}
	
	/**
	 * Looks up the editor screen by the server's type; an unknown type shows an error. The editor
	 * needs the bound service's settings, and its result reaches onActivityResult through
	 * requestCode.
	 */
	public void editServer(DataSaveServers editinfo) {
		
		try {
			if(ServerTypes.getServerDefinitions(getActivity()).get(editinfo.general_servertype)!=null) {
				Intent intent = new Intent(getActivity(), ServerTypes.getServerDefinitions(getActivity()).get(editinfo.general_servertype).viewClass);
				intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
				intent.putExtra("_DataSaveServers", editinfo);
				intent.putExtra("_DataSaveServersMini_Array", NetworkUtils.toMiniList(servers));
				intent.putExtra("_DataSaveSettings",service.settings);
				startActivityForResult(intent, requestCode);
			}  else {
				NetworkUtils.showAlert(getActivity(), "Error", "Error, we could not start the view, do you have the latest version installed? Otherwise contact us.");
			}
		} catch (Exception ex) { }
	}
    
    /**
     * Server chosen for export, read by the Email and Save callbacks.
     */
    DataSaveServers exportServer=null;
    
    Thread uploadThread;
    DataSaveServers uploadServerData;
    
    /**
     * Serializes the server and posts it as the file part data.servrsult. The response is handled
     * like sendServerAction's, with the reload on success. The server is kept in a field because
     * the thread reads it from there.
     */
    public void uploadServer(DataSaveServers data) {
    	uploadServerData=data;
    	uploadThread=new Thread(new Runnable(){
			public void run() {
				try {
					final String targetUrl = "http://"+connectInfo.general_ip+":"+connectInfo.general_port1+"/servers/upload/?action=singleserver&serveruniqueid="+uploadServerData.general_uniqueid+"&username="+URLEncoder.encode(connectInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(connectInfo.general_password, "UTF-8")+"&conntype=app";	
					byte[] data=DataSaveUtils.serialize(uploadServerData);
					HashMap<String,byte[]> files = new HashMap<String,byte[]>();
					files.put("data.servrsult", data);
					LocationClient.ApiResponse responce=LocationClient.requestPost(targetUrl, null, files, null);
					
					// A failed upload with a JSON body only shows the status message.
					if(!responce.isSuccess()) {
						JSONObject temp_o=responce.parseJson();
						
						if(temp_o==null) {
							getActivity().runOnUiThread(new Runnable() { public void run() {
							    try {
							    	connected=false;
							    	setListShown(true);
							    	endBusy();
							    	NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
							    } catch(Exception ex) { }
							}});
							return;
						}
						
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	Toast.makeText(getActivity(), responce.getStatusMessage(), Toast.LENGTH_LONG).show();
						    } catch(Exception ex) { }
						}});
						return;
					} else {
						
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	Toast.makeText(getActivity(), responce.getStatusMessage(), Toast.LENGTH_SHORT).show();
						    } catch(Exception ex) { }
						}});
						
						connected=true;
						
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {
						    	loadServers();
						    } catch(Exception ex) { }
						}});
						
					}
										
				} catch(Exception ex) { 
					try {
						getActivity().runOnUiThread(new Runnable() { public void run() {
						    try {						    	
						    	endBusy();				
								setListShown(true);
						    	NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
						    } catch(Exception ex) { }
						}});
					} catch(Exception ex2) { } catch(Error ex2) { };
					return;
				}
			}
		});
		uploadThread.start();
    	
    }

	/**
	 * Checked states of the clone options, kept across dialogs so the last choices are shown
	 * again. By default IP rules are kept and start/stop rules are not.
	 */
	boolean[] cloneVal;
	AlertDialog dialogClone;
	
	/**
	 * Shows the clone options, then builds a copy with new ids, a free name and free ports, and
	 * uploads it as a new server.
	 */
	public void cloneServer(final DataSaveServers DataSaveServers_sel_clone) {
		try {
			
			if(AppInfo.isProVersion()==false) {
				if(TrialManager.isTrialExpired(getActivity())){
					dialogHelper.showTrialEndedDialog(getActivity());
					return;
				}
			}
			
			// Same count limit as addServer: non-pro builds cannot clone once the limit is
			// reached.
			if(AppInfo.isProVersion()==false && servers.size()>=TrialManager.getMinDataVersion()) {
				dialogHelper.showLimitDialog(getActivity());
				return;
			}
			
			if(DataSaveServers_sel_clone==null) return;
			
			// Closes a clone dialog still open from an earlier call before building a new one.
			if(dialogClone!=null) dialogClone.dismiss(); 
			
			if(cloneVal==null) {
				cloneVal = new boolean[4];
				cloneVal[0]=true;
				cloneVal[1]=false;
			}
			
			CharSequence[] cloneOptions={"Keep IP rules","Keep start/stop rules"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Clone");
			
				// The dialog writes each toggle into cloneVal, which the Clone button reads.
				builder.setMultiChoiceItems(cloneOptions, cloneVal, new DialogInterface.OnMultiChoiceClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					   if (isChecked) {
					   	cloneVal[which] = true;
					   } else {
						   cloneVal[which] = false;
					   }
				    }
				});			  
			 	builder.setPositiveButton("Clone", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	try {
			        		boolean ip_rules=false;
							boolean ss_rules=false;
							if(cloneVal[0]) ip_rules=true;
							if(cloneVal[1]) ss_rules=true;
			        		
				            // New unique id, short id and number are derived from the existing
				            // servers so the copy does not reuse theirs.
				            ArrayList<DataSaveServersMini> DataSaveServersMini_array_servers = NetworkUtils.toMiniList(servers);
				            DataSaveServers newserver = (DataSaveServers) DataSaveServers_sel_clone.clone();
				           
				            newserver.general_uniqueid=DataSaveUtils.generateMiniId(DataSaveServersMini_array_servers);
				            newserver.general_uniqueid_short=DataSaveUtils.generateMiniShortId(DataSaveServersMini_array_servers);
				            newserver.general_uniqueid_number=DataSaveUtils.nextMiniNumber(DataSaveServersMini_array_servers);
				            
				            // Rules the user chose not to keep are cleared on the copy only.
				            if(ip_rules==false)
				            	newserver.general_data_allowedip.clear();
				            if(ss_rules==false)
				            	newserver.general_data_startstop.clear();
							
				            // Appends the first free suffix; for example, with Web - 1 already
				            // taken, a copy of Web becomes Web - 2.
				            int i=1;
				            String temp=newserver.general_name+" - "+i;
				            while (DataSaveUtils.containsMiniName(DataSaveServersMini_array_servers, temp)) {
				            	i=i+1;
				            	temp=newserver.general_name+" - "+i;
				            }
				            newserver.general_name=temp;
				            	            
				            // Each nonzero port gets a free port from a list that includes the
				            // copy, so ports already reassigned on it are seen when choosing the
				            // next; zero ports stay zero.
				            if(newserver.general_port1!=0)
					        	newserver.general_port1=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port2!=0)
					        	newserver.general_port2=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port3!=0)
					        	newserver.general_port3=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port4!=0)
					        	newserver.general_port4=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port5!=0)
					        	newserver.general_port5=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port6!=0)
					        	newserver.general_port6=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port7!=0)
					        	newserver.general_port7=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port8!=0)
					        	newserver.general_port8=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				        	if(newserver.general_port9!=0)
					        	newserver.general_port9=NetworkUtils.findFreePort(miniListWithClone(newserver), (-1));
				            
				            // The toast appears right away, before the upload result; the list
				            // reloads only if the upload succeeds.
				            uploadServer(newserver);	
				           
				            Toast.makeText(getActivity(), "Cloned!", Toast.LENGTH_SHORT).show(); 
			        	} catch (Exception e) { }
				        
			        }
			    });
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	try {
			        		dialogClone.dismiss();
			        	} catch (Exception e) { } 
			        }
			    });
			    
	            dialogClone = builder.create();
			    dialogClone.show();		
			
		} catch (Exception e) { }
		
	}
	
	/**
	 * Works on a copy of servers with the clone appended, so the shared list itself is not
	 * changed.
	 */
	private ArrayList<DataSaveServersMini> miniListWithClone(DataSaveServers newserver) {
		ArrayList<DataSaveServers> list = new ArrayList<DataSaveServers>(servers);
		list.add(newserver);
		return NetworkUtils.toMiniList(list);
	}
	
	public void removeServer(final DataSaveServers DataSaveServers_sel) {
		// Sends the remove action for this server's id; the list reloads only after the remote
		// side confirms.
		sendServerAction("remove", DataSaveServers_sel.general_uniqueid);
	}
	
	/**
	 * Handles the start and stop buttons inside list rows. Stop also shows the interstitial; start
	 * checks the trial for non-pro builds.
	 */
	final class ServerActionHandler implements StringIntCallback {
		@Override
		public void onStringIntEvent(String eventName, int position) {
			selectedindex=position; 
			if(eventName.equals("imageright1_stop")) {
				try {					
					stopServer(servers.get(selectedindex));
					adManager.showInterstitial();
					
				} catch(Exception ex) { }
				
			} else if(eventName.equals("imageright1_start")) {
				try {
					
					if(AppInfo.isProVersion()==false) {
						if(TrialManager.isTrialExpired(getActivity())){
							dialogHelper.showTrialEndedDialog(getActivity());
							return;
						}
					}					
					startServer(servers.get(selectedindex));
					
				} catch(Exception ex) { }
				
			} 
		}
	}
	
}
