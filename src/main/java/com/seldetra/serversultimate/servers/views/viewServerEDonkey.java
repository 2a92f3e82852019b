/*
 * Edits one eDonkey server entry, with General, SSL, Allowed IP, Start/Stop and Notifications tabs
 * in a ViewPager. onCreate merges intent extras with saved state, fills in defaults, and hands
 * every tab one shared argument bundle. Validation, change detection and saving each look up the
 * fragments by pager index, so those indices must match the addTab order. Saving folds each tab's
 * input into the record, stamps the times and returns it with RESULT_OK. Closing with edits asks
 * whether to save or disregard, and otherwise returns RESULT_CANCELED.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerEDonkey extends AppCompatActivity {
	ViewPager pager;
    TabPagerAdapter tabAdapter;

	String title = "eDonkey Server"; 
	/**
	 * serverType is written into new records and is sent back in the result intent.
	 */
	String serverType = "ed2k1";
	

	DataSaveServers connectInfo = null;
	DataSaveServers serverData = null;
	DataSaveSettings settings = null; 
	ArrayList<DataSaveServersMini> miniServers = null; 

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

	    // Extras are read first and saved state second, so after a recreation the saved copies
	    // win. Any failed cast leaves the remaining fields null for the defaults below.
	    try{if(getIntent().getExtras()!=null){
	    	connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
	    	serverData = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
	    	miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
	    	settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
	    }}catch(Exception e){}
	    if(savedInstanceState!= null) try{
	    	miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
	    	connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
	    	serverData = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
	    	settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
	    }catch(Exception e) {}
	    
	    
	    
	    if(miniServers==null)
	    	miniServers = new ArrayList<DataSaveServersMini>();
	    if(serverData==null) {
			// A new record is built only when none arrived. Its type is set before
			// ServerTypes.applyPortSettings gets it, and the returned record replaces it.
			serverData = new DataSaveServers();
			serverData.general_servertype = serverType;
			serverData = ServerTypes.applyPortSettings(this, connectInfo, miniServers, serverData);
	    }
	    if(settings==null)
	    	settings = new DataSaveSettings();
	    
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
	    // The id must be R.id.pager because the lookup tags are built from it. A limit of 20 keeps
	    // all five pages created, so every lookup can find its fragment.
	    pager = new ViewPager(this); 
	    pager.setId(R.id.pager);
	    pager.setOffscreenPageLimit(20);
	    
	    setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);
        // The same bundle is given to every tab, and each fragment reads the keys it needs.
        Bundle args0 = new Bundle();
        args0.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args0.putSerializable("_DataSaveServers", serverData);
        args0.putSerializable("_DataSaveServersMini_Array", miniServers);
        args0.putSerializable("_DataSaveSettings", settings);
        // This order fixes the indices 0 to 4 cast in the lookup methods below. Moving a tab means
        // changing those casts as well.
        tabAdapter.addTab(getSupportActionBar()
                        .newTab().setText("General"), ServerGeneralFragment.class, args0);
        tabAdapter.addTab(getSupportActionBar()
                        .newTab().setText("SSL"), SslSettingsFragment.class, args0);
        tabAdapter.addTab(getSupportActionBar()
                        .newTab().setText("Allowed IP"), IpFilterFragment.class, args0);
        tabAdapter.addTab(getSupportActionBar()
                        .newTab().setText("Start/Stop"), StartStopListFragment.class, args0);
        tabAdapter.addTab(getSupportActionBar()
                        .newTab().setText("Notifications"), NotificationsFragment.class, args0);

	    // The tab chosen before recreation is restored from the "tab" value. A missing value is
	    // ignored.
	    if(savedInstanceState!= null) try{
	    	getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
	    }catch(Exception e) {
	    	// no tab selected yet
	    }

	}
	
	/* ============================================================ */

	public boolean hasValidationErrors() {
		try{
			// A lookup that finds no fragment leaves a null, and the call on it throws. That lands
			// in the catch, which raises an alert and counts as a validation error.
			ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
   			SslSettingsFragment ff1 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
   			IpFilterFragment ff2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
   			StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
   			NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

   			if(ff0.validateForm()) return true; 
   			if(ff1.validateSslSettings()) return true; 
   			if(ff2.isRestricted()) return true;
   			if(ff3.hasErrors()) return true;
   			if(ff4.checkRequirements()) return true;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	public boolean hasUnsavedChanges() {
		try{
			// Returns true at the first tab with edits. Any exception yields false, so closeView
			// closes without prompting.
			ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 0));
   			SslSettingsFragment ff1 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 1));
   			IpFilterFragment ff2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 2));
   			StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 3));
   			NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 4));

   			if(ff0.hasFormChanges()) return true; 
   			if(ff1.hasSslSettingsChanged()) return true; 
   			if(ff2.isDataChanged()) return true;
   			if(ff3.isModified()) return true;
   			if(ff4.hasChanges()) return true;
		} catch (Exception e) {
		}
		return false;
	}
	

	
	@Override
	public void onBackPressed() {
	        // Back goes through closeView so unsaved edits are not lost silently.
	        closeView();
	      
	}
	
	/* ============================================================ */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 3 is matched in onOptionsItemSelected to start a validated save.
		MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Save runs only when validation passes. Home is routed through closeView, the same as
		// back.
		if(item.getItemId()==3) {
			if(!hasValidationErrors()) {
				saveServer();
			}
		} else if(item.getItemId() == android.R.id.home) {
			closeView();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/* ============================================================ */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		try{		
			// Stored under the keys onCreate reads, so a recreated screen rebuilds its tabs from
			// these objects.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", serverData);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		}catch (Exception e){
			
		}
		
	    super.onSaveInstanceState(outState);
	}

	/* ============================================================ */

	public void saveServer() {
		try{		
			ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 0));
   			SslSettingsFragment ff1 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 1));
   			IpFilterFragment ff2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 2));
   			StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 3));
   			NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			
			// The tabs write into the record in tab order, and a later tab overwrites any field an
			// earlier one set.
			serverData = ff0.applyFormTo(serverData);
   			serverData = ff1.applySslSettings(serverData);
   			serverData = ff2.copyAllowedIps(serverData);
   			serverData = ff3.shareStartStopRules(serverData);
   			serverData = ff4.attachNotifications(serverData);
			

			// The creation time is stamped only when it is below 1, as on a new record holding 0.
			// The edit time is set on every save.
			if(serverData.statistics_created <  1)
				serverData.statistics_created = (new Date()).getTime();
			serverData.statistics_edited = (new Date()).getTime();
			
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", serverData);
			intent.putExtra("_servertype", serverType);
	
			setResult(android.app.Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// If any step fails, the alert is shown and the activity stays open with no result.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/* ============================================================ */

	public void closeView() {
		// The dialog appears only when some tab reports edits. If validation fails after pressing
		// Save, the editor stays open.
		if ( hasUnsavedChanges()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Save");
			alertDialog.setMessage("Do you want to save or disregard all the made changes and close?");
			alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!hasValidationErrors()) {
						saveServer();
					}
				}
			});
			alertDialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					setResult(android.app.Activity.RESULT_CANCELED, null);
	   	   			finish();
	            } 
			});
			// A cancelable dialog lets the user dismiss it, which keeps the editor open and saves
			// nothing.
			alertDialog.setCancelable(true);
			alertDialog.create().show();
		} else {
			setResult(android.app.Activity.RESULT_CANCELED, null);
   			finish();
		}
	}
  

}
