/*
 * Edits the settings of one Napster server in an eight-tab pager and hands the result back to the
 * calling screen. onCreate loads the server, connection info, server list and settings from the
 * intent or from restored state, and gives every tab the same bundle holding them. The activity
 * finds each tab's fragment by its pager position and walks the tabs in one fixed order for three
 * jobs: checking input, detecting edits, and copying values into the shared server object on save.
 * The nested fragment holds the Napster-specific fields, pre-filled from the stored server, and
 * checks, compares and writes them back.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerNapster extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * The pager's id is set to R.id.pager in onCreate, and every fragment lookup builds its tag
	 * from that id, so the two must stay the same.
	 */
	ViewPager pager;
	TabPagerAdapter tabAdapter;
	
	String title = "Napster Server";
	/**
	 * Type key written into a newly created server and returned to the caller as _servertype along
	 * with the saved result.
	 */
	String serverType = "napster1";
	
	/**
	 * These four objects come from the intent, are replaced by saved state after a recreation, and
	 * go into both the tab bundle and the outgoing saved state under the same keys.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	//Returns true when any of the tabs holds invalid input
	public boolean hasInvalidInput() {
		// Each position from 0 to 7 must match the order in which onCreate adds the tabs,
		// otherwise a cast fails and the catch reports a validation error. Tabs are checked in
		// pager order and the first one that reports a problem ends the check, so only one error
		// alert is shown at a time.
		try {
			ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			NapsterSpecificFragment fragspec = (NapsterSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment frag3 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			OtherFragment fragchan = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			IpFilterFragment frag4 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			NotificationsFragment frag6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));
			
			// A true result from a tab's check counts as a problem; the Specific tab's
			// validateInput also shows its own alert before returning true.
			if (frag1.validateForm())
				return true;		

			if (fragspec.validateInput())
				return true;
			
			if (frag2.validateSslSettings())
				return true;
			
			if (frag3.validateUsers())
				return true;
			
			if (fragchan.checkRequirements())
				return true;
			
			if (frag4.isRestricted())
				return true;
			
			if (frag5.hasErrors())
				return true;
			
			if (frag6.checkRequirements())
				return true;
			
		} catch (Exception e2) {
			// Any failure, including a missing fragment or a wrong cast, counts as invalid, so the
			// callers do not save.
			NetworkUtils.showAlert(viewServerNapster.this, "Error", "An error occured during the validation: " + e2.getMessage());
			return true;
		}
		
		// Reached only when all eight tabs passed.
		return false;
	}
	
	//If there are any unsaved changes
	public boolean hasUnsavedChanges() {
		// Uses the same position-to-fragment mapping as hasInvalidInput, and the first tab that
		// reports a change returns true.
		try {
			ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			NapsterSpecificFragment fragspec = (NapsterSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment frag3 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			OtherFragment fragchan = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			IpFilterFragment frag4 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			NotificationsFragment frag6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));
			
			if (frag1.hasFormChanges())
				return true;		

			if (fragspec.hasChanges())
				return true;
			
			if (frag2.hasSslSettingsChanged())
				return true;		
			
			if (frag3.isModified())
				return true;
			
			if (fragchan.hasChanges())
				return true;
			
			if (frag4.isDataChanged())
				return true;
			
			if (frag5.isModified())
				return true;
			
			if (frag6.hasChanges())
				return true;
			
		} catch (Exception e2) {
			
		}
		
		// Reached when no tab reports a change, and also after any exception above, in which case
		// closeEditor closes without asking.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back takes the same path as the home button, so unsaved edits bring up the save prompt
		// instead of closing directly.
		closeEditor();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Called before super.onCreate so the theme is in place before the window is set up.
    	ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        try {
        	// Intent extras give the starting values; a failed lookup or cast leaves the fields
        	// null, and they are defaulted below.
        	if (getIntent().getExtras() != null) {
        		connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
        		servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
        		miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
        		settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
        } catch (Exception e) {}
        
        // After a recreation the saved copies replace the intent values, since onSaveInstanceState
        // wrote them from the current fields.
        if (savedInstanceState != null) {
            try {
            	miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
            	connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
            	servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
            	settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        if (miniServers == null)
        	miniServers = new ArrayList<DataSaveServersMini>();

        // A null server means a new one is being created: it gets this editor's type and is then
        // passed to ServerTypes.applyPortSettings together with the connection info and the
        // existing server list.
        if (servers == null) {
        	servers = new DataSaveServers();
        	servers.general_servertype = serverType;
    		ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        
        if (settings == null)
        	settings = new DataSaveSettings();
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);			//tab navigation mode
        
        // The pager is built in code and given R.id.pager as its id before the adapter is
        // attached.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is above the eight tabs, so every page is kept once created; the validate,
        // change and save methods look fragments up by position and need each one to exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabAdapter = new TabPagerAdapter(this, pager);
        
        // All tabs receive this one bundle; the Specific tab reads the server stored under
        // _DataSaveServers from it.
        Bundle b_switcher = new Bundle();
        b_switcher.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        b_switcher.putSerializable("_DataSaveServers", servers);
        b_switcher.putSerializable("_DataSaveServersMini_Array", miniServers);
        b_switcher.putSerializable("_DataSaveSettings", settings);

        // The order of adding fixes each tab's position (General 0, Specific 1, SSL 2, Users 3,
        // Channels 4, Allowed IP 5, Start/Stop 6, Notifications 7), which the lookups by position
        // depend on.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), NapsterSpecificFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Channels"), OtherFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, b_switcher);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, b_switcher);
        
        // The saved tab index is applied only after all tabs exist, so it refers to a tab that has
        // already been added.
        if (savedInstanceState != null) {
            try {
            	getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 3 is the value onOptionsItemSelected switches on for saving.
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
    			.setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Save runs only when every tab passes; otherwise the failing tab's alert is shown and the
        // editor stays open.
        case 3:
        	if (!hasInvalidInput())
        		saveServers();
            return true;
        // The home button takes the same close path as back.
        case android.R.id.home:
        	closeEditor();
            return true;
        default:
            // Not one of ours. Perform default menu processing
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
        	// Tab position and the four data objects are written under the keys onCreate reads
        	// back; an exception skips the remaining writes, but super is still called.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        	outState.putSerializable("_DataSaveServers", servers);
        	outState.putSerializable("_DataSaveServersMini_Array", miniServers);
        	outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
    
    public void saveServers() {
		try {
			// These positions match the tab order from onCreate.
			ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			NapsterSpecificFragment fragspec = (NapsterSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment frag3 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			OtherFragment fragchan = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			IpFilterFragment frag4 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			NotificationsFragment frag6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));
	
			// Each tab writes its values into the same servers object in pager order, so if two
			// tabs set the same field, the later one wins.
			frag1.applyFormTo(servers);
			fragspec.writeToServers(servers);
			frag2.applySslSettings(servers);
			frag3.shareUsers(servers);
			fragchan.attachOther(servers);
			frag4.copyAllowedIps(servers);
			frag5.shareStartStopRules(servers);
			frag6.attachNotifications(servers);
			
			// A creation time below 1 means the server was never saved, so it is stamped once;
			// later saves keep the original time.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			
			// The edit time is refreshed on every save, in milliseconds since the epoch.
			servers.statistics_edited = new Date().getTime();
			
	    	// The caller gets the whole updated server and this editor's type key, with RESULT_OK.
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("_DataSaveServers", servers);
	    	returnIntent.putExtra("_servertype", serverType);
	    	setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e2) {
			// On failure the editor stays open and nothing is returned.
			NetworkUtils.showAlert(viewServerNapster.this, "Error", "An error occured during the saving: " + e2.getMessage());
		}
    }
    
    public void closeEditor() {
		// With unsaved changes the user chooses; without any, the editor closes at once with
		// RESULT_CANCELED.
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Saving from the dialog goes through the same validation as the menu; if
			    	// validation fails, the dialog closes and the editor stays open.
			    	if (!hasInvalidInput())
			    		saveServers();
			    }
		    })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// Disregard returns no data, the same as closing without changes.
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
    
	/**
	 * Specific tab: keeps its own copy of the server read from the tab bundle, builds the form
	 * from that copy, and compares the form against it or writes the form out.
	 */
	public static class NapsterSpecificFragment extends Fragment {
		
		EditText motdInput;
		EditText sessionTimeoutInput;
		EditText initialSizeInput;
		EditText growthSpurtInput;
		CheckBox runMetaServerCheck;
		CheckBox runNapsterCheck;
		CheckBox openDoorCheck;
		EditText serverListInput;
		CheckBox includeCurrentCheck;
		
		ViewFactory viewBuilder = new ViewFactory();
		
		/**
		 * Baseline for pre-filling the fields, for change detection, and for fallback values when
		 * a number field cannot be parsed.
		 */
		DataSaveServers serverSettings = null;
		
		public NapsterSpecificFragment() {
			
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// serverSettings must already be set when this runs, since every field is pre-filled
			// from it. The layout is an outer vertical layout holding a scroll view, which holds
			// one padded column of all the fields.
			LinearLayout frag_ll_ver = viewBuilder.createVerticalLayout(getActivity());
			ScrollView frag_scrollview = viewBuilder.createScrollView(getActivity());
			
			LinearLayout frag_ll_specaut = viewBuilder.createVerticalLayout(getActivity());
			frag_ll_specaut.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			
			frag_scrollview.addView(frag_ll_specaut);
			frag_ll_ver.addView(frag_scrollview);

			frag_ll_specaut.addView(viewBuilder.createSectionHeader(getActivity(), "Message Of The Day"));
		        motdInput = viewBuilder.createEditText(getActivity(), serverSettings._napster_motd);
		        frag_ll_specaut.addView(motdInput);
			frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
	        frag_ll_specaut.addView(viewBuilder.createSectionHeader(getActivity(), "Session timeout"));
		        // The bounds 1 and 999999 are passed to the factory for the timeout, and the same
		        // bounds for both storage sizes below.
		        sessionTimeoutInput = viewBuilder.createRangeIntEdit(getActivity(), serverSettings._napster_sessiontimeout, 1, 999999);
		        frag_ll_specaut.addView(sessionTimeoutInput);
			frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
		        frag_ll_specaut.addView(viewBuilder.createSectionHeader(getActivity(), "Session storage"));
			frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
		        frag_ll_specaut.addView(viewBuilder.createTextView(getActivity(), "Initial size"));
		        initialSizeInput = viewBuilder.createRangeIntEdit(getActivity(), serverSettings._napster_storage_initialsize, 1, 999999);
		        frag_ll_specaut.addView(initialSizeInput);
			frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
		        frag_ll_specaut.addView(viewBuilder.createTextView(getActivity(), "Increase with"));
		        growthSpurtInput = viewBuilder.createRangeIntEdit(getActivity(), serverSettings._napster_storage_growthspurt, 1, 999999);
		        frag_ll_specaut.addView(growthSpurtInput);
		    frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
			frag_ll_specaut.addView(viewBuilder.createSectionHeader(getActivity(), "Meta list"));
				frag_ll_specaut.addView(viewBuilder.createTextView(getActivity(), "Comma-seperated list of servers which the meta server will hand out in rotation. Example: 192.168.0.1:8888,192.168.0.2:8888"));
		        // The meta list is kept as one comma-separated string; it is stored trimmed and is
		        // not split here.
		        serverListInput = viewBuilder.createEditText(getActivity(), serverSettings._napster_meta_serverlist);
		        frag_ll_specaut.addView(serverListInput);
		        includeCurrentCheck = viewBuilder.createCheckBox(getActivity(), "Add current server automatically to the list", serverSettings._napster_meta_includecurrentserver);
		        frag_ll_specaut.addView(includeCurrentCheck);
		    frag_ll_specaut.addView(viewBuilder.createSpacer(getActivity()));
		    	frag_ll_specaut.addView(viewBuilder.createSectionHeader(getActivity(), "More"));
		    	openDoorCheck = viewBuilder.createCheckBox(getActivity(), "Set policy to open door", serverSettings._napster_policyopendoor);
		    	frag_ll_specaut.addView(openDoorCheck);
		        runNapsterCheck = viewBuilder.createCheckBox(getActivity(), "Run the Napster server", serverSettings._napster_run_napster);
		        frag_ll_specaut.addView(runNapsterCheck);
		        runMetaServerCheck = viewBuilder.createCheckBox(getActivity(), "Run the Meta server", serverSettings._napster_run_metaserver);
		        frag_ll_specaut.addView(runMetaServerCheck);

			return frag_ll_ver;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
	        // Reads the server under the same key the activity uses in the tab bundle; if it is
	        // absent or of another type, an empty DataSaveServers is used so the form still
	        // builds.
	        try {
	        	if (getArguments() != null) {
	        		serverSettings = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
	        	}
	        } catch (Exception e) {}
	
	        if (serverSettings == null)
	        	serverSettings = new DataSaveServers();
		}
		
        // Make sure at least the minimum input is given in all required fields
        public boolean validateInput() {
        	// Returns true on the first problem, after showing an alert that names the Specific
        	// tab; false means all checks passed. Only emptiness is checked here, and a field of
        	// only spaces counts as empty because of the trim.
        	try {
        		if (motdInput.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid Message Of The Day on the 'Specific' tab.");
        			return true;
        		}
        		
        		if (sessionTimeoutInput.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid session timeout on the 'Specific' tab.");
        			return true;
        		}
        		
        		if (initialSizeInput.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid storage initial size on the 'Specific' tab.");
        			return true;
        		}
        		
        		if (growthSpurtInput.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid storage increase size on the 'Specific' tab.");
        			return true;
        		}
        		
        		// At least one of the two servers must be enabled; having both off is rejected.
        		if (!runMetaServerCheck.isChecked() && !runNapsterCheck.isChecked()) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one server, the Napster server and/or the Meta server, on the 'Specific' tab.");
        			return true;
        		}
        	} catch (Exception e) {
        		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
        		return true;
        	}
        	
        	return false;
        }
        
        public boolean hasChanges() {
        	try {
        		// Number fields that fail to parse fall back to the stored value, so a non-numeric
        		// entry counts as unchanged. Example: stored timeout 300 and field text "abc" give
        		// 300, which equals the stored value, so no change is seen.
        		int i_sessiontimeout = serverSettings._napster_sessiontimeout;
            	try {
            		i_sessiontimeout = Integer.parseInt(sessionTimeoutInput.getText().toString());
            	} catch (Exception e) {}
        		
        		int i_initialsize = serverSettings._napster_storage_initialsize;
            	try {
            		i_initialsize = Integer.parseInt(initialSizeInput.getText().toString());
            	} catch (Exception e) {}
        		
        		int i_growthspurt = serverSettings._napster_storage_growthspurt;
            	try {
            		i_growthspurt = Integer.parseInt(growthSpurtInput.getText().toString());
            	} catch (Exception e) {}
        		
        		
        		// Text fields are compared after trimming, matching how writeToServers stores
        		// them, so adding only spaces is not a change.
        		if (motdInput.getText().toString().trim().equals(serverSettings._napster_motd) &&
        				i_sessiontimeout==serverSettings._napster_sessiontimeout && 
        				i_initialsize==serverSettings._napster_storage_initialsize && 
        				i_growthspurt==serverSettings._napster_storage_growthspurt &&
        				runMetaServerCheck.isChecked()==serverSettings._napster_run_metaserver &&
        				runNapsterCheck.isChecked()==serverSettings._napster_run_napster &&
        				openDoorCheck.isChecked()==serverSettings._napster_policyopendoor &&
        				serverListInput.getText().toString().trim().equals(serverSettings._napster_meta_serverlist) &&
        				includeCurrentCheck.isChecked()==serverSettings._napster_meta_includecurrentserver) {
        			return false;
        		}
        		
        		return true;
        	} catch (Exception e) {}
        	
        	// An exception, for example from a field not yet created, counts as no change.
        	return false;
        }
        
        public DataSaveServers writeToServers(DataSaveServers servers) {
        	try {
        		// Uses the same parse-with-fallback as hasChanges, so an unparsable number keeps
        		// the stored value instead of failing the save.
        		int i_sessiontimeout = serverSettings._napster_sessiontimeout;
            	try {
            		i_sessiontimeout = Integer.parseInt(sessionTimeoutInput.getText().toString());
            	} catch (Exception e) {}
        		
        		int i_initialsize = serverSettings._napster_storage_initialsize;
            	try {
            		i_initialsize = Integer.parseInt(initialSizeInput.getText().toString());
            	} catch (Exception e) {}
        		
        		int i_growthspurt = serverSettings._napster_storage_growthspurt;
            	try {
            		i_growthspurt = Integer.parseInt(growthSpurtInput.getText().toString());
            	} catch (Exception e) {}
        		
        		// Text values are trimmed before they are stored.
        		servers._napster_motd = motdInput.getText().toString().trim();
        		servers._napster_sessiontimeout = i_sessiontimeout;
        		servers._napster_storage_initialsize = i_initialsize;
        		servers._napster_storage_growthspurt = i_growthspurt;
        		
        		servers._napster_run_metaserver = runMetaServerCheck.isChecked();
        		servers._napster_run_napster = runNapsterCheck.isChecked();
        		servers._napster_policyopendoor = openDoorCheck.isChecked();
        		servers._napster_meta_serverlist = serverListInput.getText().toString().trim();
        		servers._napster_meta_includecurrentserver = includeCurrentCheck.isChecked();
        	} catch (Exception e) {}
        	
        	// The same object that was passed in is returned after being filled; if an exception
        	// occurs part way, the fields already set stay set.
        	return servers;
        }
	}
}
