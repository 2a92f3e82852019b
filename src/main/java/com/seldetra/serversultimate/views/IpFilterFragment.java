/*
 * Edits the allowed-IP list of a DataSaveServers object received as serialized arguments. Add,
 * Edit and row clicks start viewTabAllowIPPopUp for a result. onActivityResult merges the returned
 * entry back by unique id, fills in missing ids and rebuilds the adapter with refreshList.
 * dataChanged records any change and is reported by isDataChanged, and copyAllowedIps hands the
 * edited list to another DataSaveServers. selectedPos is shared between the click handlers and the
 * popup menu.
 */
package com.seldetra.serversultimate.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.IpListAdapter;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.Iterator;

public class IpFilterFragment extends ListFragment {
	/**
	 * Shows the limit dialog when a free version reaches its entry cap in handleMenuAction.
	 */
	ServerBrowser limitHelper = new ServerBrowser();
	
	DataSaveServers connectInfo = null;
	DataSaveServers serverData = null;
	DataSaveSettings settingsData = null;
	
	/**
	 * Every startActivityForResult here uses this code; results with any other code are ignored.
	 */
	int RequestCode = 6;
	/**
	 * Set true on every merged result or removal and never reset in this class.
	 */
	boolean dataChanged = false;
	String[] menuArray = new String[] {
		"Edit", 
		"Remove" 
	};
	
	int selectedPos = 0;
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == RequestCode) {
				
				if (resultCode == Activity.RESULT_CANCELED) {
					// do nothing
				} else {
					// A result that is not canceled must carry the entry under
					// _DataSaveServersAllowedIP; without it an error shows and nothing changes.
					DataSaveServersAllowedIP tmp = (DataSaveServersAllowedIP)data.getSerializableExtra("_DataSaveServersAllowedIP");
				
					if (tmp == null) {
						NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
						return;
					}
				
					/* remove, because there might be a new one */
					dataChanged = true;
					// Every entry with the same general_uniqueid is removed, so an edited entry
					// replaces its old copy instead of appearing twice. Because the replacement is
					// appended, an edited row moves to the bottom.
					Iterator<DataSaveServersAllowedIP> iter = serverData.general_data_allowedip.iterator();
					while (iter.hasNext()) {
						DataSaveServersAllowedIP cur = iter.next();
						if (cur.general_uniqueid.equals(tmp.general_uniqueid)) {
							iter.remove();
						}
					}
					
					// Missing ids are generated from the list after the removal above. A trimmed
					// id under 3 characters, a short id under 2 characters, or a number of 0
					// counts as missing.
					if (tmp.general_uniqueid == null || tmp.general_uniqueid.trim().length() < 3)
						tmp.general_uniqueid = DataSaveUtils.generateAllowedIpId(serverData.general_data_allowedip);
					
					if (tmp.general_uniqueid_short == null || tmp.general_uniqueid_short.trim().length() < 2)
						tmp.general_uniqueid_short = DataSaveUtils.generateAllowedIpShortId(serverData.general_data_allowedip);
					
					if (tmp.general_uniqueid_number == 0)
						tmp.general_uniqueid_number = DataSaveUtils.nextAllowedIpNumber(serverData.general_data_allowedip);

					serverData.general_data_allowedip.add(tmp);
				    refreshList();
				}
				
			}		
		} catch (Exception e) {
			// Any exception, including a null intent, reports the same error.
			NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		try {
			// Each object has its own key. serverData and settingsData fall back to empty
			// instances, while connectInfo may stay null.
			if (getArguments() != null) {
				connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
				serverData = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
				settingsData = (DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }

		if (serverData == null)
			serverData = new DataSaveServers();
		
		if (settingsData == null)
			settingsData = new DataSaveSettings();
		
		setEmptyText("No IP's yet so IP filtering is disabled");
		setHasOptionsMenu(true);
		setListShown(false);
		refreshList();

		// Long press opens the Edit/Remove menu; returning true keeps a normal click from also
		// firing.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int which, long id) {
			showItemMenu(which);
			return true;
		} });

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() { public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
			openEditor(p3);
		} });
	}
	
	/* called to open the editor for the selected item */
	public void openEditor(int which) {
		// Sends the whole server data plus the chosen entry, and onActivityResult merges the
		// edited result. An out-of-range position throws and shows its message.
		try {
			selectedPos = which;
			Intent editip = new Intent(getActivity(), viewTabAllowIPPopUp.class);
			editip.putExtra("_DataSaveServersConnectInfo", connectInfo);
			editip.putExtra("_DataSaveServers", serverData);
			editip.putExtra("_DataSaveSettings", settingsData);
			editip.putExtra("_DataSaveServersAllowedIP", serverData.general_data_allowedip.get(selectedPos));
			startActivityForResult(editip, RequestCode);
		} catch (Exception e) {
			NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
		}
	}
	

	/* called to show a dialog with menu options for the selected item */
	public void showItemMenu(int which) {
		// Stored before the dialog opens so the option handler, which runs later, acts on this
		// row.
		selectedPos = which;		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setItems(menuArray, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int selectedOption) {
    	        try {
    	        	// Options are matched by their text in menuArray, so renaming an entry there
    	        	// changes which branch runs.
    	        	if (menuArray[selectedOption].equals("Edit")) {    	        		
    	        		Intent intent = new Intent(getActivity(), viewTabAllowIPPopUp.class);
    	    			intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
    	    			intent.putExtra("_DataSaveServers", serverData);
    	    			intent.putExtra("_DataSaveSettings", settingsData);
    	    			intent.putExtra("_DataSaveServersAllowedIP", serverData.general_data_allowedip.get(selectedPos));
    	        		startActivityForResult(intent, RequestCode);
    	        	} else if (menuArray[selectedOption].equals("Remove")) {
    	        		dataChanged = true;
    	        		// Removes by index with no confirmation.
    	        		serverData.general_data_allowedip.remove(selectedPos);
    	        		refreshList();
    	        	}
		        	
    	        } catch (Exception e) {
    	        	NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
    	        }
    	    }
    	});
    	builder.create().show();
	}
	

	public boolean isDataChanged() {
		try {
			if (dataChanged == true)
				return true;
		} catch (Exception e) { }
		return false;
	}
	

	public void refreshList() {
		// A fresh adapter over the live list each time, so direct changes to
		// general_data_allowedip show after this call.
		setListAdapter(new IpListAdapter(getActivity(), R.layout.list_item1, serverData.general_data_allowedip));
	}

	
	/**
	 * Handles only the "Add" title and returns false otherwise, so onOptionsItemSelected passes other items to super.
	 * Without pro, adding stops at TrialManager.getDataVersion() entries: with a limit of 3 and 3
	 * entries, the limit dialog shows instead.
	 */
	public boolean handleMenuAction(String item) {
		Intent intent;
		try {
			if (item.equals("Add")) {
				if (!AppInfo.isPro() && serverData.general_data_allowedip.size() >= TrialManager.getDataVersion() ) { 
					limitHelper.showLimitDialog(getActivity());
					return true;
				}
				
				intent = new Intent(getActivity(), viewTabAllowIPPopUp.class);
				intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
				intent.putExtra("_DataSaveServers", serverData);
    			intent.putExtra("_DataSaveSettings", settingsData);
    			startActivityForResult(intent, RequestCode);
				return true;
			} 
		} catch (Exception e) { }
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openEditor(position);
	}
	
	/* mostly the top menu items */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// onOptionsItemSelected dispatches by the title "Add", not by id 5.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, "Add").setIcon(R.drawable.icon_menu_new_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public DataSaveServers copyAllowedIps(DataSaveServers arrayConnectInfo) {
		
		try {
			// Assigns the same list object, so later edits here also appear in the returned
			// object. On failure the argument comes back unchanged.
			arrayConnectInfo.general_data_allowedip = serverData.general_data_allowedip;
		} catch (Exception e) { }
		
		return arrayConnectInfo;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String item_title = item.getTitle().toString();
		if (handleMenuAction(item_title)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isRestricted() {
		return false;
	}
}
