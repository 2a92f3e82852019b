/*
 * Edits the settings of one time-server entry in four swipeable tabs and returns the edited entry
 * as an activity result. onCreate takes the entry, its connection info, the other entries and the
 * app settings from the intent or saved state, and hands them to every tab in one shared bundle.
 * Validation, change checks and saving look each fragment up by pager tag and position. Saving
 * then passes one DataSaveServers through the tabs' apply methods in tab order before stamping its
 * times.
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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Positions 0 to 3, used in every lookup, must match the addTab order in onCreate: General, SSL,
 * Start/Stop, Notifications.
 */
public class viewServerTime extends AppCompatActivity {

	ViewPager mViewPager;
    TabPagerAdapter mTabsAdapter;

    String defaultTitle="Time Server";
    /**
     * Given to a newly created entry as its type and returned as "_servertype" on every save.
     */
    String defaultServerType="time1";
    
    /**
     * The four values here are read in onCreate, shared with the tabs, and written back in
     * onSaveInstanceState under the same keys.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;
	
	
    /**
     * Returns true when any tab reports a problem, after that tab's own alert. Tabs are asked in
     * position order and the rest are skipped. An exception, for instance from a fragment not
     * found, shows an alert and also returns true, which blocks the save.
     */
    public boolean validateAll() {
    	try {
            	
	        	ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
	        	SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
	        	StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
	        	NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	        	
	            if(tempGene.validateForm())
	        		return true;
	            if(tempSSL.validateSslSettings())
	        		return true;
	        	if(tempStar.hasErrors())
	        		return true;
	        	if(tempNoti.checkRequirements())
	        		return true;
	        	
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    		}
    	return false;
    	}
    
    
    /**
     * Returns true at the first tab reporting a change. Any exception gives false, so confirmClose
     * then closes without asking.
     */
    public boolean hasUnsavedChanges() {

    	try {
    		

        	ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
        	SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
        	StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
        	NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
        	
           	if(tempGene.hasFormChanges())
        		return true;
           	if(tempSSL.hasSslSettingsChanged())
        		return true;
           	if(tempStar.isModified())
        		return true;
           	if(tempNoti.hasChanges())
        		return true;
        	
	    	return false;
    	} catch (Exception e) {
    		}
    	return false;

    	}
    
	
	/**
	 * Back goes through the same save-or-discard prompt as the home button.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so any theme it applies is set before the pager view exists.
		ThemeUtils.applyTheme(this);
		
        super.onCreate(savedInstanceState);

        try {
        	
        	if(getIntent().getExtras()!=null) {
	        	connectInfo=(DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
	        	servers=(DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
	        	miniServers=(ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
	        	settings=(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
        } catch (Exception e) {
        	}
        	
        // After a recreation, saved state replaces the launch extras, null values included; the
        // checks below then fill any null field.
        if(savedInstanceState!=null) {
        	try {
        		miniServers=(ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
        		connectInfo=(DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
        		servers=(DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
        		settings=(DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
        	} catch (Exception e) {
            	}
        }

        if(miniServers==null)
        	miniServers=new ArrayList<DataSaveServersMini>();
        // Only a new entry gets "time1" as its type and is passed to
        // ServerTypes.applyPortSettings with connectInfo and miniServers.
        if(servers==null) {
        	servers=new DataSaveServers();
        	servers.general_servertype=defaultServerType;
        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if(settings==null)
        	settings=new DataSaveSettings();
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(defaultTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);

        // Keeps up to 20 off-screen pages, more than the four tabs, so every tab fragment exists
        // for the lookups in validateAll, hasUnsavedChanges and saveServers.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);
        
        mTabsAdapter=new TabPagerAdapter(this, mViewPager);
        
        // The same bundle goes to all four tabs, so each starts from the same entry and settings.
        Bundle args=new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);
        
        androidx.appcompat.app.ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("General");
        mTabsAdapter.addTab(tab, ServerGeneralFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("SSL");
        mTabsAdapter.addTab(tab, SslSettingsFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Start/Stop");
        mTabsAdapter.addTab(tab, StartStopListFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Notifications");
        mTabsAdapter.addTab(tab, NotificationsFragment.class, args);
        
        // Passes the index saved under "tab" to setSelectedNavigationItem; failures are ignored.
        if(savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {
            	}
        }
        
    }

	/**
	 * The Save item's id 3 is the id onOptionsItemSelected tests.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem x=menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(x, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    
    /**
     * Save runs only when validateAll returns false, leaving the activity open otherwise; the home
     * button opens confirmClose.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if(item.getItemId() == 3) {
            	boolean hasErrors=validateAll();
            	if(!hasErrors) {
	            	saveServers();
            	}
                return true;
            } else if (item.getItemId() == android.R.id.home) {
            	confirmClose();
        		return true;
        	}
            return super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the tab index and the four fields; edits made in the tabs are not gathered here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	
        	outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        	outState.putSerializable("_DataSaveServers", servers);
        	outState.putSerializable("_DataSaveServersMini_Array", miniServers);
        	outState.putSerializable("_DataSaveSettings", settings);
    	} catch (Exception e) {
        	}
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Chains the four apply methods in tab order, each returning the object for the next. It sets
     * statistics_created only when it is below 1 (for example, 0 becomes the current time in
     * milliseconds) and always refreshes statistics_edited, then returns the entry with RESULT_OK.
     * It does not validate; its callers do.
     */
    public void saveServers() {
    	try {
	    		
    		ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    		SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    		StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    		
	    		servers=tempGene.applyFormTo(servers);
	    		servers=tempSSL.applySslSettings(servers);
	    		servers=tempStar.shareStartStopRules(servers);
	    		servers=tempNoti.attachNotifications(servers);
	    		if(servers.statistics_created<1)
	    			servers.statistics_created=new Date().getTime();
	    		servers.statistics_edited=new Date().getTime();
			
	    	Intent returnIntent = new Intent();
	        returnIntent.putExtra("_DataSaveServers", servers);
	        returnIntent.putExtra("_servertype", defaultServerType);
	        setResult(RESULT_OK, returnIntent);
	        finish();
	        
    	} catch (Exception e) {
            // On failure the activity stays open, and servers may hold values from the tabs
            // applied before it.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
    	}
    }
	
	/**
	 * With no changes it finishes at once with RESULT_CANCELED. Otherwise the dialog's Save
	 * validates first and saves only when no tab reports a problem, while Disregard finishes with
	 * RESULT_CANCELED and no data.
	 */
	public void confirmClose() {
    	if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(this)
            .setTitle("Save")
            .setMessage("Do you want to save or disregard all the made changes and close?")
            .setPositiveButton("Save", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) { 
                	
        			boolean hasErrors=validateAll();
        			if(!hasErrors) {
                    	saveServers();
                	}
                	
                } })
            .setNegativeButton("Disregard", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) { 

                	setResult(RESULT_CANCELED, null);
        	        finish();
                	
                } })
            .setCancelable(true)
            .create()
            .show();
    	} else {
    		setResult(RESULT_CANCELED, null);
            finish();
    	}
	}
	
}
