package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerListAdapter;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RemoteServersFragment extends ListFragment {

	ServerBrowser serverConnector = new ServerBrowser();
	
	String urlData = "";
	
	DataSaveServers selectedServer = null;
	serviceAll service = null;
	int requestCode = 5;
	String sortOrder = "nameasc";
	PrefsStore settings;
	int appVersionCode = 0;

	static RemoteServersFragment newInstance(String _urlData) {
		RemoteServersFragment frag = new RemoteServersFragment();
		Bundle args = new Bundle();
		args.putString("_url_data_string", _urlData);
		frag.setArguments(args);
		return frag;
    }
	
	@Override
	public void onDestroy() {
		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {} catch (Error e) {}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {} catch (Error e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {            
            //check and create service if nessesary
            try {
            	if (!NetworkUtils.isServiceRunning(getActivity())) {
            		try {
            			getActivity().startService(new Intent(getActivity(), serviceAll.class));
            		} catch (Exception e) {} catch (Error e) {}
            	}        	
            	
            	if (service!=null) {
            		refreshList();
            	}
            	try {
            		getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            	} catch (Exception e) {} catch (Error e) {}
            } catch (Exception e) {}
        } catch (Exception e) {}
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((serviceAll.LocalBinder) binder).getService();
        	refreshList();
         }
		 public void onServiceDisconnected(ComponentName className) {
        	service = null;
         }
    };
    
    
    public void openServerEditor(DataSaveServers connectInfo) {
        try {
        	Intent myIntent = new Intent(getActivity(), viewRCServer.class);
        	myIntent.putExtra("_DataSaveServersConnectInfo", connectInfo);
        	myIntent.putExtra("_DataSaveServersConnectInfo_Array", service.remoteServers);
        	myIntent.putExtra("_DataSaveSettingsConnectInfo", service.settings);
        	startActivityForResult(myIntent, requestCode);
        } catch (Exception e) {}
    }
    
    String[] actionNames = {"Connect", "Edit", "Remove", "Copy"};    
    String[] copyNames = {"Unique ID"};
    
    int selectedIndex = 0;
    public void showServerActions(final int index) {
    	selectedIndex = index;    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setItems(actionNames, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if(actionNames[which].equals("Edit")) {
    				openServerEditor(service.remoteServers.get(selectedIndex));
    			} else if(actionNames[which].equals("Connect")) {
    				if(!AppInfo.isUnlocked() && TrialManager.isTrialExpired(getActivity())) {
						serverConnector.showTrialEndedDialog(getActivity());
				    } else {
				    	selectedServer = service.remoteServers.get(selectedIndex);
		    			checkServerStatus();
				    }
    			} else if(actionNames[which].equals("Remove")) {    				
    				new AlertDialog.Builder(getActivity())
    							.setTitle("Remove")
    							.setMessage("Are you sure you want to remove this remote control server? This cannot be undone!")
    							.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int which) {    									
    									try {
    										service.remoteServers.remove(selectedIndex);
    	    								service.saveData();
    	    								refreshList();
    	    								Toast.makeText(getActivity(), "Removed!", Toast.LENGTH_SHORT).show();
    									} catch (Exception e) {}
    								}})
    							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int which) {
    									
    								}})
    							.setCancelable(true)
    							.create()
    							.show();    				
    			} else if(actionNames[which].equals("Copy")) {
    				AlertDialog.Builder subbuilder = new AlertDialog.Builder(getActivity());
    		    	subbuilder.setItems(copyNames, new DialogInterface.OnClickListener() {
    		    		@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int which) {    		    			
    		    			String copyValue = "";
    		    			if(copyNames[which].equals("Unique ID")) {
    		    				copyValue = service.remoteServers.get(selectedIndex).general_uniqueid;
    		    			}    	
    		    			
    		    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    		    				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
    		    				clipboard.setText(copyValue);
    		    			} else {
    		    				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
    		    				android.content.ClipData clip = android.content.ClipData.newPlainText("Copied data",copyValue);
    		    				clipboard.setPrimaryClip(clip);
    		    			}
    		    			
    		    			try {
    		    				Toast.makeText(getActivity(), "Copied: '"+copyValue+"'!", Toast.LENGTH_SHORT).show();
    		    			} catch (Exception e) {}
    		    		}});
    		    	
    		    	subbuilder.setTitle("Copy");
    		    	subbuilder.create().show();
    			}
    		}
    	});
    	builder.create().show();
    }
       
    String[] sortNames = new String[] {"Name Asc.", "Name Desc.", "Created Asc.", "Created Desc.", "Edited Asc.", "Edited Desc.", "Running Asc.", "Running Desc."};
    
    public boolean handleMenuItem(MenuItem item) {
	    if(item.getItemId() == 13) {
	    	addServer();
	    	return true;
	    } else if(item.getItemId() == 14) {
	    	new AlertDialog.Builder(getActivity())
	    			.setTitle("Remove all")
	    			.setMessage("Are you sure you want to remove all the remote control servers? This cannot be undone!")
	    			.setPositiveButton("Remove all", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {    									
	    					try {
	    						service.remoteServers.clear();
	    						service.saveData();
	    						refreshList();
	    						Toast.makeText(getActivity(), "All removed!", Toast.LENGTH_SHORT).show();
	    					} catch (Exception e) {}
	    			}})
	    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    			}})
	    			.setCancelable(true)
	    			.create()
	    			.show();   
	    	return true;
	    } else if(item.getItemId() == 15) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setItems(sortNames, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			if (sortNames[which].equals("Name Asc.")) { sortOrder = "nameasc"; }
        			else if (sortNames[which].equals("Name Desc.")) { sortOrder = "namedesc"; }
        			else if (sortNames[which].equals("Created Asc.")) { sortOrder = "createdasc"; }
        			else if (sortNames[which].equals("Created Desc.")) { sortOrder = "createddesc"; }
        			else if (sortNames[which].equals("Edited Asc.")) { sortOrder = "editedasc"; }
        			else if (sortNames[which].equals("Edited Desc.")) { sortOrder = "editeddesc"; }
        			else if (sortNames[which].equals("Running Asc.")) { sortOrder = "runningasc"; }
        			else if (sortNames[which].equals("Running Desc.")) { sortOrder = "runningdesc"; }
        			settings.putString("serversrcdefault_sort", sortOrder);
        			refreshList();
        		}
        	});
        	builder.create().show();
	    	return true;
	    } else {
	    	return false;
	    }
	}
    
    public void addServer() {
    	if(!AppInfo.isUnlocked() && TrialManager.isTrialExpired(getActivity())) {
			serverConnector.showTrialEndedDialog(getActivity());
	    } else {
	    	try {
	        	Intent myIntent = new Intent(getActivity(), viewRCServer.class);
	        	myIntent.putExtra("_DataSaveServersConnectInfo_Array", service.remoteServers);
	        	myIntent.putExtra("_DataSaveSettingsConnectInfo", service.settings);
	        	startActivityForResult(myIntent, requestCode);
	        } catch (Exception e) {}
	    }
    }
    
    Thread loadThread;
    
    public void checkServerStatus() {
		// Ask the selected server whether it is online and which version it runs
		final DataSaveServers selectedServer = this.selectedServer;
		loadThread = new Thread(new Runnable(){
	        public void run(){
	        	try {
	        		String urladd = "http://"+selectedServer.general_ip+":"+selectedServer.general_port1+"/general/action/?action=isonline&username="+URLEncoder.encode(selectedServer.general_username, "UTF-8")+"&password="+URLEncoder.encode(selectedServer.general_password, "UTF-8")+"&conntype=app";
	        		String urladdtolog = ">"+urladd+"<";
	        		String readHtml = "";
					readHtml = LocationClient.requestPost(urladd, null, null, null).getRawBody();
					String readHtmltolog = ">"+readHtml+"<";
					JSONObject parsedJson = null;
					try {
						parsedJson = new JSONObject(readHtml);
					} catch (Exception e) {}					
					final JSONObject statusJson = parsedJson;
					
					if (statusJson.getString("status").equals("ok")) {	
						if(!statusJson.getString("version").equals(appVersionCode+"")) {
							getActivity().runOnUiThread(new Runnable(){
						        public void run(){
									NetworkUtils.showAlert(getActivity(), "Error", "The version of this app and the one you try to connect to don't correspond. Please update the server and this client app to the latest version from "+StoreLinks.getStoreName(getActivity())+".");
						        }
							});
						} else {
							try {
								JSONObject info_data = statusJson.getJSONObject("data");
								selectedServer._info_isrooted = info_data.getBoolean("_info_isrooted");
								selectedServer._info_cpuabi = info_data.getString("_info_cpuabi");
								selectedServer._info_sufoundsinglelocation = info_data.getString("_info_sufoundsinglelocation");
							} catch (Exception e) {}
														
							getActivity().runOnUiThread(new Runnable(){
						        public void run(){
						        	try {
										Intent myIntent = new Intent(getActivity(), viewRCConnected1.class);
									    myIntent.putExtra("_DataSaveServersConnectInfo", selectedServer);
									    myIntent.putExtra("_DataSaveSettingsConnectInfo", service.settings);
									    startActivity(myIntent);
						        	} catch (Exception e) {}
						        }
							});
						}
					} else {
						getActivity().runOnUiThread(new Runnable(){
					        public void run(){
					        	try {
					        		NetworkUtils.showAlert(getActivity(), "Information", statusJson.getString("message"));
					        	} catch (Exception e) {}
					        }
						});
					}
	        	} catch(Exception e) {
	        		try {
	        			getActivity().runOnUiThread(new Runnable(){
					        public void run(){
					        	try {
					        		NetworkUtils.showAlert(getActivity(), "Error", "We could not connect to the server. Do you have a stable internet connection for this device and the server? And is the 'Remote Control App' server running?");
					        	} catch (Exception e) {} catch (Error e) {}
					        }
						});
		        	} catch (Exception er) {
		        	} catch (Error er) {}
	        	} 
	        }
	    });
		loadThread.start();
    }
    
    JSONObject statusJson = null;
    
    public void refreshList () {
    	try {
    		setListShown(false);
        	if(service!=null) {
        		ArrayList<DataSaveServers> tmperlaArray = service.remoteServers;
        				
        		Collections.sort(tmperlaArray, new Comparator<DataSaveServers>() {
        	        public int compare(DataSaveServers emp1, DataSaveServers emp2) {    	        	
        	        	if (sortOrder.equals("nameasc")){
        	        		return String.valueOf(emp1.general_name).compareToIgnoreCase(String.valueOf(emp2.general_name));
        	        	} else if (sortOrder.equals("namedesc")){
        	        		return String.valueOf(emp2.general_name).compareToIgnoreCase(String.valueOf(emp1.general_name));        	        	
        	        	} else if (sortOrder.equals("createdasc")){
        	        		return String.valueOf(emp1.statistics_created).compareTo(String.valueOf(emp2.statistics_created));
        	        	} else if (sortOrder.equals("createddesc")){
        	        		return String.valueOf(emp2.statistics_created).compareTo(String.valueOf(emp1.statistics_created));
        	        	} else if (sortOrder.equals("editedasc")){
        	        		return String.valueOf(emp1.statistics_edited).compareTo(String.valueOf(emp2.statistics_edited));
        	        	} else if (sortOrder.equals("editeddesc")){
        	        		return String.valueOf(emp2.statistics_edited).compareTo(String.valueOf(emp1.statistics_edited));
        	        	} else if (sortOrder.equals("runningasc")) {
        	        		if ((emp1.general_is_started) && (emp2.general_is_started)) {
        	        			return 0;
        	        		} else if ((!emp1.general_is_started) && (!emp2.general_is_started)) {
        	        			return 0;
        	        		} else if ((emp1.general_is_started) && (!emp2.general_is_started)) {
        	        			return -1;
        	        		} else if ((!emp1.general_is_started) && (emp2.general_is_started)) {
        	        			return 1;
        	        		} else {
        	        			return 0;
        	        		} 
        	        	} else if (sortOrder.equals("runningdesc")) {
        	        		if ((emp1.general_is_started) && (emp2.general_is_started)) {
        	        			return 0;
        	        		} else if ((!emp1.general_is_started) && (!emp2.general_is_started)) {
        	        			return 0;
        	        		} else if ((emp1.general_is_started) && (!emp2.general_is_started)) {
        	        			return 1;
        	        		} else if ((!emp1.general_is_started) && (emp2.general_is_started)) {
        	        			return -1;
        	        		} else {
        	        			return 0;
        	        		}
        	        	} else {
        	        		return String.valueOf(emp1.general_name).compareToIgnoreCase(String.valueOf(emp2.general_name));
        	        	}
        	        }
        	    });

        		ServerListAdapter sla = new ServerListAdapter(getActivity(), R.layout.list_item1, tmperlaArray, "viewStart", null);
            	setListAdapter (sla);
        	}
        	setListShown(true);
        } catch(Exception e) {}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	try {
    		if(getArguments()!=null) {
    			urlData = getArguments().getString("_url_data_string");
    		}
    	} catch (Exception e) {}
    	if(urlData==null) { urlData = ""; }
    	if (!NetworkUtils.isServiceRunning(getActivity())) { getActivity().startService(new Intent(getActivity(), serviceAll.class)); }
    	
    	settings = new PrefsStore(getActivity());
		sortOrder = settings.getString("serversrcdefault_sort", "nameasc");
		
    	try {
    		appVersionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
    	} catch(Exception e) {}
    	
    	((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("" + ThemeUtils.getFragmentGap(this) + "Remote Control Servers");
    	setEmptyText("No remote control servers yet");
    	setHasOptionsMenu(true);
    	setListShown(false);
    	
		if(service==null) {
			try {
				getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {} catch (Error e) {}
    	} else {
    		refreshList();
    	}
    	
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	showServerActions(position);
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Add").setIcon(R.drawable.icon_menu_new_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Delete all").setIcon(R.drawable.icon_menu_remove_dark),MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Sort").setIcon(R.drawable.icon_menu_importexport_dark),MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == this.requestCode) {
			if (resultCode != Activity.RESULT_CANCELED) {
				try {
					DataSaveServers returnServer = (DataSaveServers)data.getSerializableExtra("_DataSaveServersConnectInfo");
					if(returnServer==null) { return; }
										
					for(Iterator<DataSaveServers> iterator = service.remoteServers.iterator(); iterator.hasNext(); ) {
					    DataSaveServers iSetting = iterator.next();
					    if(iSetting.general_uniqueid.equals(returnServer.general_uniqueid)) {
					        iterator.remove();
					    }
					}
					
					ArrayList<DataSaveServersMini> tmpServerArray = NetworkUtils.toMiniList(service.remoteServers);
					if(returnServer.general_uniqueid==null || returnServer.general_uniqueid.trim().length()<3) {
						returnServer.general_uniqueid = DataSaveUtils.generateMiniId(tmpServerArray);
					}
					if(returnServer.general_uniqueid_short==null || returnServer.general_uniqueid_short.trim().length()<2) {
						returnServer.general_uniqueid_short = DataSaveUtils.generateMiniShortId(tmpServerArray);
					}
					if(returnServer.general_uniqueid_number==0) {
						returnServer.general_uniqueid_number = DataSaveUtils.nextMiniNumber(tmpServerArray);
					}
					
					service.remoteServers.add(returnServer);
					service.saveData();
					refreshList();
				} catch (Exception e) {}
			}
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
