/*
 * An Android screen for creating or editing a trigger server's configuration. It takes the server
 * record, connection info, mini-server list and settings from the launching intent, then from
 * saved state after recreation, and fills in defaults for anything still missing. The same data
 * bundle goes to four tab fragments in a pager. Saving collects each fragment's input into the one
 * server record, stamps its times and returns it as the activity result. Back and home both go
 * through a save-or-discard prompt whenever a fragment reports changes.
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

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerTrigger extends AppCompatActivity {
	String title = "Trigger Server";
	PrefsStore prefs;
	/**
	 * Written into a newly created server record and returned as "_servertype" in the result
	 * intent.
	 */
	String serverType = "trigger1";
	
	TabPagerAdapter pagerAdapter;
	ViewPager pager;
	
	// classes
	ServerBrowser dialogHelper							= new ServerBrowser();
	
	// info/settings we get
	DataSaveServers connectInfo = null;
	/**
	 * The record every tab writes into on save; it is never null once onCreate has run.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		
		// get the servers data
		try {			
			// Intent extras are read first. A malformed or wrongly typed extra is swallowed by the
			// empty catch, and the field left null then gets its default below.
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		
		// After recreation these values replace the intent values under the same keys. A key
		// missing from the saved state yields null, and the defaults below then apply.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) { }
		}

		if (miniServers == null)
			miniServers = new ArrayList<DataSaveServersMini>();
		// A fresh record is built only when none was passed in. Its type is set before
		// ServerTypes.applyPortSettings receives it.
		if (servers == null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}

		if (settings == null)
			settings = new DataSaveSettings();
		
		// setup the tabs
		getSupportActionBar().setHomeButtonEnabled(true); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tabs navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); 
		pager = new ViewPager(this);
		// Each fragment lookup tag is built from R.id.pager, so the pager needs this id for
		// validate, hasChanges and save to find the tabs.
		pager.setId(R.id.pager); 
        // With four pages and a limit of 20, no created page is dropped when another tab is
        // selected. This keeps all four fragments reachable for the lookups at save time.
        pager.setOffscreenPageLimit(20);
		setContentView(pager);  
		
        pagerAdapter = new TabPagerAdapter(this, pager);        
        
        // load bundle
        Bundle newBundle = new Bundle();
        newBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        newBundle.putSerializable("_DataSaveServers", servers);
        newBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        newBundle.putSerializable("_DataSaveSettings", settings);
        
        // load tabs
        androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        pagerAdapter.addTab(tabGeneral, ServerGeneralFragment.class, newBundle);
        androidx.appcompat.app.ActionBar.Tab tabRules = getSupportActionBar().newTab();
        tabRules.setText("Rules");
        pagerAdapter.addTab(tabRules, RulesFragment.class, newBundle);
        androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
        tabStartStop.setText("Start/Stop");
        pagerAdapter.addTab(tabStartStop, StartStopListFragment.class, newBundle);
        androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        pagerAdapter.addTab(tabNotifications, NotificationsFragment.class, newBundle);
		
		// On recreation the selected tab is restored from the "tab" index written in
		// onSaveInstanceState. Only a first launch can show the info dialog.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		} else {
			if (prefs.getBoolean("trigger1_e43t435", false) == false) {
				AlertDialog.Builder ad = dialogHelper.createMessageDialog(viewServerTrigger.this, "Information",
						"The port, backlog and listen on network interface option for the Trigger Server are used when you add a trigger rule for an URL request. When you add a trigger rule like that a simple HTTP webserver will be created on the port from the 'General' tab and will listen for the given request.");
				ad.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The stored flag follows the checkbox and is written only when Continue
						// is pressed. Closing the dialog any other way leaves it false, so the
						// dialog shows again on the next launch.
						prefs.putBoolean("trigger1_e43t435", dialogHelper.dontShowAgainBox.isChecked());
					}
				});
				ad.show();
			}
		}
	}	
		
	@Override
	public void onBackPressed()  {
		confirmClose();
		return;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the id that onOptionsItemSelected checks for.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			// validate returns true when a check fails, so save runs only when every tab passes.
			if (!validate()) {				
				save();
			}
		} else if (item.getItemId() == android.R.id.home) {
			confirmClose();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// The keys match those read in onCreate, so the same restore code handles both the
			// intent and the saved state.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}	
	
	// validate input of user
	public boolean validate() {
		try {
			ServerGeneralFragment fragGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			RulesFragment fragRules = (RulesFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment fragStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment fragNot = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if (fragGeneral.validateForm()) return true;
			if (fragRules.validateRules()) return true;
			if (fragRules.validateRules()) return true;
			if (fragStartStop.hasErrors()) return true;
			if (fragNot.checkRequirements()) return true;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	// check for changes
	public boolean hasChanges() {		
		// Any exception here is swallowed and the method returns false. In that case confirmClose
		// closes the screen without asking.
		try {
			ServerGeneralFragment fragGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			RulesFragment fragRules = (RulesFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment fragStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment fragNot = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if (fragGeneral.hasFormChanges()) return true;
			if (fragRules.isChanged()) return true;
			if (fragStartStop.isModified()) return true;
			if (fragNot.hasChanges()) return true;
		} catch (Exception e) {
		}
		return false;
	}	
	
	/**
	 * All four fragments write into the same servers object in tab order. When something throws,
	 * an alert is shown and the activity stays open without setting a result.
	 */
	public void save() {
		try {
			ServerGeneralFragment fragGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			RulesFragment fragRules = (RulesFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment fragStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment fragNot = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			fragGeneral.applyFormTo(servers);
			fragRules.applyRules(servers);
			fragStartStop.shareStartStopRules(servers);
			fragNot.attachNotifications(servers);
			
			// The creation time is set only once. For example, a new record has 0 here, so its
			// first save sets created and edited to the same moment. Later saves keep created and
			// change only edited.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			// The caller receives the updated record and the type string with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	public void confirmClose() {
		// When nothing has changed, the screen closes at once with RESULT_CANCELED and no data.
		if (hasChanges()) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// When validation fails, the dialog has already closed, so the user stays on
					// the screen with the validation alert. They can fix the input and close
					// again.
					if (!validate()) save();
					return;
				}})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Discarding returns RESULT_CANCELED with no intent, so the caller gets no
					// record back.
					setResult(RESULT_CANCELED, null);
					finish();
					return;
				}})
				.setCancelable(true)
				.create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
}
