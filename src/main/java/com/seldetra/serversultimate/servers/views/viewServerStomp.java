/*
 * Edits the settings of one server record of type stomp1 across six tabbed fragment pages and
 * returns the edited record to the caller as the activity result. The record, the connection info,
 * the list of mini server entries and the settings arrive as serializable extras, are kept across
 * recreation through the saved state bundle, and are handed to every tab in one shared argument
 * bundle. Validation, change detection and saving all find the six fragments by pager index 0 to
 * 5, so they depend on the tab order set up in onCreate. Saving copies each fragment's values into
 * serverData, stamps it and finishes with RESULT_OK; leaving by back or home finishes with
 * RESULT_CANCELED unless the user chooses to save.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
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
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerStomp extends AppCompatActivity {

	ViewPager viewPager;
	TabPagerAdapter tabAdapter;
	
	String title = "Stomp Server";
	/**
	 * Written into a newly created record and also returned as the "_servertype" extra on save.
	 */
	String serverType = "stomp1";
	
	DataSaveServers connectInfo = null;
	/**
	 * The record being edited; saveServer fills it in and returns it, so all tabs share this one
	 * object through their arguments.
	 */
	DataSaveServers serverData = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	/**
	 * Returns true if any tab reports a problem: each fragment check runs in tab order and the
	 * first one that returns true stops the chain. A failed lookup or check counts as an error,
	 * and the user sees an alert.
	 */
	public boolean hasValidationErrors() {
		try { 
			// The indexes 0 to 5 must match the order in which onCreate adds the tabs; a wrong
			// cast here throws and lands in the catch.
			ServerGeneralFragment fG = ((ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			SslSettingsFragment fSS = ((SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			UsersListFragment fUl = ((UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
			IpFilterFragment fIF = ((IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			StartStopListFragment fSSL = ((StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
			NotificationsFragment fNo = ((NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
			
			if (fG.validateForm())
				return true;
			else if (fSS.validateSslSettings())
				return true;
			else if (fUl.validateUsers())
				return true;
			else if (fIF.isRestricted())
				return true;
			else if (fSSL.hasErrors())
				return true;
			else if (fNo.checkRequirements())
				return true;
		}
		catch (Exception e) { 
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true; 
		}
		return false;
	}
	
	/**
	 * Same lookup and short-circuit order as hasValidationErrors, but an exception is swallowed
	 * and yields false, so closeWithConfirmation then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try { 
			ServerGeneralFragment fG = ((ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			SslSettingsFragment fSS = ((SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			UsersListFragment fUl = ((UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
			IpFilterFragment fIF = ((IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			StartStopListFragment fSSL = ((StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
			NotificationsFragment fNo = ((NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
			
			if (fG.hasFormChanges())
				return true;
			else if (fSS.hasSslSettingsChanged())
				return true;
			else if (fUl.isModified())
				return true;
			else if (fIF.isDataChanged())
				return true;
			else if (fSSL.isModified())
				return true;
			else if (fNo.hasChanges())
				return true;
		}
		catch (Exception e) {  }
		return false;
	}
	
    @Override
    public void onBackPressed() {
    	// Super is not called, so back never closes the screen directly; it always goes through
    	// the unsaved-changes check.
    	closeWithConfirmation();
    	return;
    }
    
	@Override
	protected void onCreate(Bundle b) {
		// Runs before super.onCreate so that the theme is in place before the window and views are
		// created.
		ThemeUtils.applyTheme(this);
        super.onCreate(b);
        
        // Missing or wrongly typed extras are ignored, leaving the fields null for the defaults
        // below.
        try { if (getIntent().getExtras()!=null) {
        	connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo"); 
        	serverData = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
        	miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
        	settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        } } catch (Exception e) { }
        // On recreation the saved bundle wins over the intent extras because it is read second; a
        // missing key sets the field back to null.
        if (b!=null) {
        	try {
        		miniServers = (ArrayList<DataSaveServersMini>) b.getSerializable("_DataSaveServersMini_Array");
        		connectInfo = (DataSaveServers) b.getSerializable("_DataSaveServersConnectInfo");
        		serverData = (DataSaveServers) b.getSerializable("_DataSaveServers");
        		settings = (DataSaveSettings) b.getSerializable("_DataSaveSettings");
        	} catch (Exception e) { }
        }
        if (miniServers==null)
        	miniServers = new ArrayList<DataSaveServersMini>();
        // A null record means a new server: it gets this screen's type, and
        // ServerTypes.applyPortSettings is given the connection info and the mini server list to
        // fill in its port settings.
        if (serverData==null) {
        	serverData = new DataSaveServers();
        	serverData.general_servertype = serverType;
        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, serverData);
        }
        if (settings==null)
        	settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); // tab navigation mode
		
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		
		// Twenty exceeds the six tabs, so no tab's page is destroyed when it scrolls out of view
		// and the index lookups can reach all of them.
		viewPager.setOffscreenPageLimit(20); //number of offscreen pages kept loaded
		setContentView(viewPager);

		tabAdapter = new TabPagerAdapter(this, viewPager);
		// One bundle shared by all tabs, so every fragment gets the same serverData instance
		// rather than its own copy.
		Bundle args = new Bundle();
		args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		args.putSerializable("_DataSaveServers", serverData);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		tabAdapter.addTab(generalTab, ServerGeneralFragment.class, args);
		ActionBar.Tab sslTab = getSupportActionBar().newTab();
		sslTab.setText("SSL");
		tabAdapter.addTab(sslTab, SslSettingsFragment.class, args);
		ActionBar.Tab usersTab = getSupportActionBar().newTab();
		usersTab.setText("Users");
		tabAdapter.addTab(usersTab, UsersListFragment.class, args);
		ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
		allowedIpTab.setText("Allowed IP");
		tabAdapter.addTab(allowedIpTab, IpFilterFragment.class, args);
		ActionBar.Tab startStopTab = getSupportActionBar().newTab();
		startStopTab.setText("Start/Stop");
		tabAdapter.addTab(startStopTab, StartStopListFragment.class, args);
		ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		tabAdapter.addTab(notificationsTab, NotificationsFragment.class, args);

		// Restores the tab index saved in onSaveInstanceState; a missing or bad value leaves the
		// default tab.
		if (b!=null) {
			try { getSupportActionBar().setSelectedNavigationItem(b.getInt("tab")); } catch (Exception e) {  }
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int bt = MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM;
    	// Item id 3 is the one onOptionsItemSelected treats as Save.
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), bt);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true even when validation fails, so the activity stays open for the user to
		// correct the form.
		if (item.getItemId()==3) {
			if (!hasValidationErrors())
				saveServer();
			return true;
		} else if (item.getItemId()==android.R.id.home) {
			closeWithConfirmation();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// The current tab index is stored under "tab" for onCreate to restore, next to the
			// four data objects it reads back.
			savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			savedInstanceState.putSerializable("_DataSaveServers", serverData);
			savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
			savedInstanceState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) { }
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void saveServer() {
		try {
			ServerGeneralFragment fG = ((ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			SslSettingsFragment fSS = ((SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			UsersListFragment fUl = ((UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
			IpFilterFragment fIF = ((IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			StartStopListFragment fSSL = ((StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
			NotificationsFragment fNo = ((NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
			
			// Each tab writes its part into the same serverData object in tab order; an exception
			// partway shows an alert and leaves the activity open with the record partly updated.
			fG.applyFormTo(serverData);
			fSS.applySslSettings(serverData);
			fUl.shareUsers(serverData);
			fIF.copyAllowedIps(serverData);
			fSSL.shareStartStopRules(serverData);
			fNo.attachNotifications(serverData);

			// The creation time is set only while it is still below 1, as for a new record; for
			// example, a new record with created 0 gets created and edited set to the same moment,
			// while an existing record keeps its creation time and only edited changes.
			if (serverData.statistics_created<1)
				serverData.statistics_created = new Date().getTime(); //creation timestamp
			serverData.statistics_edited = new Date().getTime(); //edit timestamp (update)
			
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", serverData);
			intent.putExtra("_servertype", serverType);
			// The caller receives the updated record and the type string; finish follows only
			// after the whole save succeeds.
			setResult(Activity.RESULT_OK, intent);
			finish();
        } catch (Exception e) {
        	NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
		
	}

	/**
	 * With no unsaved changes the screen closes at once; otherwise a dialog offers to save or
	 * discard.
	 */
	public void closeWithConfirmation() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// If validation fails, the dialog closes but the activity stays open, so
		        	// nothing is lost.
		        	if (!hasValidationErrors()) 
		        		saveServer();
		        }
		    })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Discarding returns RESULT_CANCELED with no data, so the caller gets no
		        	// record back.
		        	setResult(Activity.RESULT_CANCELED, null);
		    		finish();
		        }
		    })
		    .setCancelable(true)
		    .create()
		    .show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
    
}
