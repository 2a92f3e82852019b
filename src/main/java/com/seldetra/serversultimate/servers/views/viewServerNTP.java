/*
 * Hosts the editor for one NTP server record as three tabs (general, start/stop, notifications),
 * each a fragment that gets the same bundle with the record, its connection info, the list of
 * other servers and the settings. The record comes from the intent extras, from saved state, or is
 * built new with the type "ntp1". On Save the tabs are found by pager position, checked, and the
 * record is passed through each in order and returned to the caller as the activity result. Back
 * and Up go through confirmClose, which offers to save or discard when any tab reports a change.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerNTP extends AppCompatActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        // Called ahead of super.onCreate and setContentView, so whatever theme it sets applies to
        // the pager and tabs built below.
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);

		// Intent extras first, then saved state, which overrides them; failed reads are swallowed,
		// leaving nulls that the defaults below replace.
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (com.seldetra.serversultimate.library.dataserializable.DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}

		if(savedInstanceState != null) {
			try {
				miniServers = (ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (com.seldetra.serversultimate.library.dataserializable.DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch(Exception e) {}
		}
		if (miniServers==null)
			miniServers = new ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>();
		// Only a newly built record is tagged "ntp1" and passed to applyPortSettings; a supplied
		// record keeps its own values.
		if (servers==null) {
			servers = new com.seldetra.serversultimate.library.dataserializable.DataSaveServers();
			servers.general_servertype = serverType;
			com.seldetra.serversultimate.classes.ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		if (settings==null)
			settings = new com.seldetra.serversultimate.library.dataserializable.DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The id feeds the getSwitcherTag lookups, and the limit of 20 keeps all three tab
        // fragments alive so the lookups can find them.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        pager.setOffscreenPageLimit(20);
        
        setContentView(pager);

        tabAdapter = new com.seldetra.serversultimate.classes.TabPagerAdapter(this, pager);

        Bundle b = new Bundle();
        b.putSerializable("_DataSaveServersConnectInfo",connectInfo);
        b.putSerializable("_DataSaveServers",servers);
        b.putSerializable("_DataSaveServersMini_Array",miniServers);
        b.putSerializable("_DataSaveSettings",settings);

        // Positions 0, 1 and 2 follow this order and are hard-coded with matching casts in
        // validateBeforeSave, hasUnsavedChanges and saveServers; changing the tabs means updating
        // all three.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), com.seldetra.serversultimate.views.ServerGeneralFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), com.seldetra.serversultimate.views.StartStopListFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), com.seldetra.serversultimate.views.NotificationsFragment.class, b);
        
        // Only the selected tab is restored; getInt gives 0 when the key is absent.
        if (savedInstanceState!=null) {
        	try {
	            int ind = savedInstanceState.getInt("tab");
	            getSupportActionBar().setSelectedNavigationItem(ind);
        	} catch(Exception e) {}
        }

	}
	
	
	ViewPager pager;
	TabPagerAdapter tabAdapter;
	String serverTitle = "NTP Server";
	String serverType = "ntp1";
	
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 3 is what onOptionsItemSelected matches for Save.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
        	.setIcon(R.drawable.icon_menu_save_dark),
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result from validateBeforeSave means a tab blocked the save, so only false
        // proceeds to saveServers.
        if (item.getItemId() == 3) {
        	if(!validateBeforeSave())
            	saveServers();
        } else if (item.getItemId() == android.R.id.home) {
			confirmClose();
			return true;
		} else
            return super.onOptionsItemSelected(item);

        return true;
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Saves the tab index and the four objects; edits still inside the tabs are not part of
		// servers until saveServers runs.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch(Exception e) {}
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * A true result means stop: the first tab that reports a problem ends the check, and an
	 * exception such as a missing tab shows an alert and also returns true.
	 */
	public boolean validateBeforeSave() {
        try {
			ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			StartStopListFragment f8 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			NotificationsFragment f9 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));

			if(f0.validateForm())
				return true;
			if(f8.hasErrors())
				return true;
			if(f9.checkRequirements())
				return true;
        }catch (Exception e) {
        	NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
        	return true;
        }
        return false;
    }

    /**
     * True at the first changed tab; an exception is swallowed and yields false, so the activity
     * then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
			ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			StartStopListFragment f8 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			NotificationsFragment f9 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));

			if(f0.hasFormChanges())
				return true;
			if(f8.isModified())
				return true;
			if(f9.hasChanges())
				return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
       
		confirmClose();
    }
	
	/**
	 * The record passes through general, start/stop and notifications in that order, each tab
	 * writing its fields into the record it receives.
	 */
	public void saveServers(){
		try {
			ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			StartStopListFragment f8 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			NotificationsFragment f9 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));

			servers = f0.applyFormTo(servers);
			servers = f8.shareStartStopRules(servers);
			servers = f9.attachNotifications(servers);
	
			// A record whose creation time is still 0 gets the current time; the edit time is
			// always refreshed.
			if (servers.statistics_created<1)
	            servers.statistics_created = (new Date()).getTime();
	        servers.statistics_edited = (new Date()).getTime();
	
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("_DataSaveServers",servers);
	        returnIntent.putExtra("_servertype",serverType);
	        setResult(RESULT_OK,returnIntent);
	        finish();
        }catch (Exception e) {
        	NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
	}
	
	/**
	 * With no reported changes the activity ends at once with RESULT_CANCELED; otherwise the
	 * dialog lets the user save through the normal checks or discard.
	 */
	public void confirmClose(){
		if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(this)
    		    .setTitle("Save")
    		    .setMessage("Do you want to save or disregard all the made changes and close?")
    		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int which) { 
    		            // If a tab blocks the save, the dialog is already gone and the activity
    		            // stays open with the edits.
    		            if(!validateBeforeSave()){
	    		        	saveServers();
    		            }
    		        }
    		     })
    		     .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
    		         public void onClick(DialogInterface dialog, int which) { 
    					setResult(RESULT_CANCELED, null);
    					finish();
    		        }
    		     })
    		    .setCancelable(true)
    		    .create()
    		    .show();
    	} else {
    			setResult(RESULT_CANCELED, null);
				finish();
    	}
	}
}
