/*
 * Edits one IRC server entry in a five-tab pager and returns it to the calling activity. Position
 * 1 holds an SslSettingsFragment, so validation, change detection and saving all consult the SSL
 * tab at that position. State comes from the intent or the saved instance state, gets defaults
 * when missing, and is shared with every tab through one argument bundle. It is written into the
 * servers record only when Save succeeds.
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

public class viewServerIRC extends AppCompatActivity
{
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	/**
	 * serverType "irc1" is assigned to newly created records and echoed back as "_servertype" on
	 * save.
	 */
	String title="IRC Server";
    String serverType="irc1";

	/**
	 * These objects are loaded in onCreate, shared with the tabs and saved under matching keys in
	 * onSaveInstanceState; only servers is changed, and only by saveServers.
	 */
	DataSaveServers connectInfo=null;
	DataSaveServers servers=null;
    DataSaveSettings settings=null;
	ArrayList<DataSaveServersMini> serversMini=null;

    /**
     * A true result means stop: the five tabs, found by pager position through getSwitcherTag, are
     * asked in order, and the first one that answers true ends the check. Position 1 must be the
     * SSL tab added in onCreate, or the cast throws and the catch reports the failure.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalTab.validateForm())
                return true;
            if (sslTab.validateSslSettings())
                return true;
            if (ipFilterTab.isRestricted())
                return true;
            if (startStopTab.hasErrors())
                return true;
            if (notificationsTab.checkRequirements())
                return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true as soon as any tab, including the SSL tab, reports edits compared with the
     * loaded record.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalTab.hasFormChanges())
                return true;
            if (sslTab.hasSslSettingsChanged())
                return true;
            if (ipFilterTab.isDataChanged())
                return true;
            if (startStopTab.isModified())
                return true;
            if (notificationsTab.hasChanges())
                return true;

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Routes Back into confirmClose instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so views created afterwards use it.
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		// Intent extras are read first; failures are ignored, and the null checks below supply
		// defaults.
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}		
		
		// Saved state replaces the intent values after recreation; keys it lacks become null and
		// fall back to the defaults.
		if(savedInstanceState != null) {
			try {				
				serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		if (serversMini==null)
			serversMini = new ArrayList<DataSaveServersMini>();
		// Only a brand-new record gets the "irc1" type and goes through
		// ServerTypes.applyPortSettings; records passed in keep their settings.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype=serverType;
			ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
		}
        if (settings == null) {
            settings = new DataSaveSettings();
        }

		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The id R.id.pager feeds the tags used to find the tabs, and the offscreen limit of 20
		// exceeds the five pages, so no tab fragment is dropped before save or validation looks it
		// up.
		viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
		this.pagerAdapter = new TabPagerAdapter(this, viewPager);
		
		// Create args for the fragments
		Bundle addArgs = new Bundle();
		// All tabs receive this single bundle, so they all start from the same record and lists.
		addArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		addArgs.putSerializable("_DataSaveServers", servers);
		addArgs.putSerializable("_DataSaveServersMini_Array", serversMini);
        addArgs.putSerializable("_DataSaveSettings", settings);

		// The order in which tabs are added fixes the positions 0 to 4 that the lookups rely on:
		// General, SSL, Allowed IP, Start/Stop, Notifications.
		ActionBar.Tab generalTabHeader = getSupportActionBar().newTab();
		generalTabHeader.setText("General");
		pagerAdapter.addTab(generalTabHeader, ServerGeneralFragment.class, addArgs);
		ActionBar.Tab sslTabHeader = getSupportActionBar().newTab();
		sslTabHeader.setText("SSL");
		pagerAdapter.addTab(sslTabHeader, SslSettingsFragment.class, addArgs);
		ActionBar.Tab ipFilterTabHeader = getSupportActionBar().newTab();
		ipFilterTabHeader.setText("Allowed IP");
        pagerAdapter.addTab(ipFilterTabHeader, IpFilterFragment.class, addArgs);
		ActionBar.Tab startStopTabHeader = getSupportActionBar().newTab();
		startStopTabHeader.setText("Start/Stop");
        pagerAdapter.addTab(startStopTabHeader, StartStopListFragment.class, addArgs);
		ActionBar.Tab notificationsTabHeader = getSupportActionBar().newTab();
		notificationsTabHeader.setText("Notifications");
        pagerAdapter.addTab(notificationsTabHeader, NotificationsFragment.class, addArgs);

		// The saved "tab" value is applied only after the tabs are in place.
		if(savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 3 here is the id that onOptionsItemSelected treats as Save.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save requires every tab to pass; Home shares the Back prompt; other items go to the
		// superclass.
		if (item.getItemId()==3) {
            if (!hasValidationErrors()) {
				saveServers();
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
		// Stores the state under the same keys that onCreate reads, and "tab" is restored there;
		// exceptions are dropped so the superclass still saves its own state.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
	    super.onSaveInstanceState(outState);
	}	

	/**
	 * Runs after validation has passed: each tab, including sslTab.applySslSettings, copies its
	 * fields into servers, the timestamps are set, and the record goes back to the caller.
	 */
	public void saveServers() {
		// Pull out the fragments.
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            generalTab.applyFormTo(servers);
            sslTab.applySslSettings(servers);
            ipFilterTab.copyAllowedIps(servers);
            startStopTab.shareStartStopRules(servers);
            notificationsTab.attachNotifications(servers);

            // Example: a record with statistics_created 0 gets the current time now and keeps it
            // on later saves, while statistics_edited changes on every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = (new Date()).getTime();
            servers.statistics_edited = (new Date()).getTime();

			// RESULT_OK together with "_DataSaveServers" and "_servertype" tells the caller which
			// record and which type to store.
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
	}

    /**
     * Closes immediately with RESULT_CANCELED when nothing has changed; otherwise it asks first.
     * Save validates again and may keep the screen open, Disregard cancels and finishes, and
     * dismissing the dialog returns the user to editing.
     */
    public void confirmClose() {
		if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
