/*
 * Edits the settings of one RADIUS server entry in a six-tab pager and hands the result back to
 * the calling screen. The server data, connection info, list of other servers and app settings
 * arrive as serializable extras. After recreation they are rebuilt from saved state, and every tab
 * receives them under the same keys. Saving and closing both walk the six tab fragments, found by
 * pager position, to validate input, detect changes or copy fields into the shared
 * DataSaveServers. The activity finishes with RESULT_OK and the updated data, or with
 * RESULT_CANCELED when changes are discarded or none exist.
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
import android.widget.TextView;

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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the four data objects for the whole edit session; the tab fragments read them from their
 * arguments, and their edits reach serverData only when saveServers collects them.
 */
public class viewServerRadius extends androidx.appcompat.app.AppCompatActivity {

	ViewPager viewPager;
	
	TabPagerAdapter pagerAdapter;
	
	
	String title = "Radius Server";
	/**
	 * Stored as general_servertype on a newly created server and returned as '_servertype' with
	 * the saved result.
	 */
	String serverType = "radius1";
	
	/**
	 * May stay null; it is only passed on to applyPortSettings and to the tabs.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers serverData = null;
	DataSaveSettings settings = null;
	/**
	 * Never null after onCreate, since an empty list replaces a missing one.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
			// Extras are read first so that, after recreation, the saved-instance values below
			// overwrite them; a failed lookup or cast leaves fields null for the defaults further
			// down.
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				serverData = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
        if (savedInstanceState!=null) {
        	try {
        		miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
        		connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
        		serverData = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
        		settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
        	} catch (Exception e) {}
        }
        
        // Defaults make every field non-null before the tabs are built; only a server created here
        // gets its type set and applyPortSettings applied, so an existing server keeps its own
        // values.
        if (miniServers==null)
        	miniServers = new ArrayList<DataSaveServersMini>();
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
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
    	// A limit of 20 covers all six tabs from any page, so none is destroyed off screen; the
    	// validation, change and save methods look each tab up by tag and call it directly.
    	viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);


        // One bundle carries all four objects to every tab, so each fragment starts from the same
        // server data.
        Bundle arguments = new Bundle();
        arguments.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
        arguments.putSerializable("_DataSaveServers", this.serverData);
        arguments.putSerializable("_DataSaveServersMini_Array", this.miniServers);
        arguments.putSerializable("_DataSaveSettings", this.settings);
        // Tab order matters: the positions 0 to 5 passed to getSwitcherTag below assume exactly
        // this order, and the casts fail if it changes.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, arguments);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), RadiusSpecificTab.class, arguments);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, arguments);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, arguments);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, arguments);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, arguments);

        // Reads back the value stored under 'tab' in onSaveInstanceState; any failure is ignored.
        if (savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {}
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the one onOptionsItemSelected treats as the save action.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving runs only when no tab reports a problem.
        if(item.getItemId()==3) {
        	if (!hasValidationErrors())
        		saveServers();
        } else if (item.getItemId()==android.R.id.home) {
        	handleClose();
        } else {
        	return super.onOptionsItemSelected(item);
        }
		return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

	        // Saved under the same keys onCreate reads, so a recreated activity takes these values
	        // over the original intent extras.
	        savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
	        savedInstanceState.putSerializable("_DataSaveServers", serverData);
	        savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
	        savedInstanceState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
        super.onSaveInstanceState(savedInstanceState);
    }

    // Returns true when any tab reports invalid input.
    public boolean hasValidationErrors() {
    	try {
    		// Each fragment is found by a tag built from the pager id and its position, which must
    		// match the addTab order in onCreate.
    		ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    		RadiusSpecificTab specificTab = (RadiusSpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    		UsersListFragment usersTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    		StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
    		// Checks stop at the first tab returning true, so one problem is reported per attempt;
    		// RadiusSpecificTab.validate shows its own alert before returning true.
    		if (generalTab.validateForm())
    			return true;
    		if (specificTab.validate())
    			return true;
    		if (usersTab.validateUsers())
    			return true;
    		if (allowedIpTab.isRestricted())
    			return true;
    		if (startStopTab.hasErrors())
    			return true;
    		if (notificationsTab.checkRequirements())
    			return true;
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    	}
    	return false;
    }
    
    // Returns true when any tab differs from the stored server data.
    public boolean hasUnsavedChanges() {
    	try {
    		ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    		RadiusSpecificTab specificTab = (RadiusSpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    		UsersListFragment usersTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    		StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
    		// Stops at the first tab reporting a change.
    		if (generalTab.hasFormChanges())
    			return true;
    		if (specificTab.hasChanges())
    			return true;
    		if (usersTab.isModified())
    			return true;
    		if (allowedIpTab.isDataChanged())
    			return true;
    		if (startStopTab.isModified())
    			return true;
    		if (notificationsTab.hasChanges())
    			return true;
    	} catch (Exception e) {}  	
    	return false;
    }
    
    
    @Override
    public void onBackPressed() {
    	handleClose();
    }
    
    /**
     * Callers run hasValidationErrors first, since nothing here checks the input; the tabs write
     * into serverData in tab order.
     */
    public void saveServers() {
    	try {
    		ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    		RadiusSpecificTab specificTab = (RadiusSpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    		UsersListFragment usersTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    		StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
    		
    		generalTab.applyFormTo(serverData);
    		// Only this tab returns the object, and it returns the same instance it was given, so
    		// the later tabs keep writing to it.
    		serverData = specificTab.saveTo(serverData);
    		usersTab.shareUsers(serverData);
    		allowedIpTab.copyAllowedIps(serverData);
    		startStopTab.shareStartStopRules(serverData);
    		notificationsTab.attachNotifications(serverData);
    		
    		// The creation time is set only while it is still below 1, that is on the first save;
    		// the edit time is refreshed on every save, so a new server saved twice keeps its
    		// first creation time.
    		if (serverData.statistics_created < 1)
    			serverData.statistics_created = new Date().getTime();
    		serverData.statistics_edited = new Date().getTime();
			
			// On an exception the alert is shown and the activity stays open with its edits
			// intact.
			Intent result = new Intent();
	        result.putExtra("_DataSaveServers",serverData);
	        result.putExtra("_servertype",serverType);
	        
	        setResult(RESULT_OK, result);
	        finish();
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
    	}
    }
    
    public void handleClose() {
    	// With changes, Save still validates and leaves the screen open when a tab fails, while
    	// Disregard cancels; cancelling the dialog itself leaves the screen open.
    	if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(this).setTitle("Save").
            setMessage("Do you want to save or disregard all the made changes and close?")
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
        	// Nothing changed, so the caller gets RESULT_CANCELED with no data.
        	setResult(RESULT_CANCELED, null);
			finish();
        }
    }
    
    
    
    /*
     * Specific tabs
     */
    
    public static class RadiusSpecificTab extends Fragment {
    	/**
    	 * The five controls below are set only once the view is created, so validate, hasChanges
    	 * and saveTo throw before that and fall into their catch blocks.
    	 */
    	ViewFactory viewHelper = new ViewFactory();
		CheckBox listenAuthCheck;
		CheckBox listenAcctCheck;
		EditText sharedSecretField;
		EditText socketTimeoutField;
		EditText duplicateIntervalField;
		
		/**
		 * Baseline for hasChanges and the fallback for unparsable numbers in saveTo.
		 */
		DataSaveServers serverData = null;

        @Override
        public void onDestroy() {
        	super.onDestroy();
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Takes the server entry from the arguments and falls back to a new object, so the
            // view code never reads a null.
            try {
            	if (getArguments()!=null)
            		serverData = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
    		} catch (Exception e) {}
            if (serverData==null)
            	serverData = new DataSaveServers();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
        	// A scroll view with dpToPx(10) side padding holds the two listen checkboxes, the
        	// shared secret field and the two number fields, each filled from serverData.
        	LinearLayout main = viewHelper.createVerticalLayout(getActivity());
			
			ScrollView s1 = viewHelper.createScrollView(getActivity());
			LinearLayout ll1 = viewHelper.createVerticalLayout(getActivity());
			ll1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			s1.addView(ll1);
			main.addView(s1);
			
			TextView listenOn = viewHelper.createSectionHeader(getActivity(), "Listen");
			ll1.addView(listenOn);
			listenAuthCheck = viewHelper.createCheckBox(getActivity(), "Enable listen auth", serverData._radius_listen_auth);
			ll1.addView(listenAuthCheck);
			listenAcctCheck = viewHelper.createCheckBox(getActivity(), "Enable listen acct", serverData._radius_listen_acct);
			ll1.addView(listenAcctCheck);
			
			TextView sharedSecret = viewHelper.createSpacer(getActivity());
			ll1.addView(sharedSecret);
			
			TextView sharedSecretTitle = viewHelper.createSectionHeader(getActivity(), "Shared secret");
			ll1.addView(sharedSecretTitle);
			sharedSecretField = viewHelper.createEditText(getActivity(), serverData._radius_sharedsecret);
			ll1.addView(sharedSecretField);
			
			TextView socketTimeout = viewHelper.createSpacer(getActivity());
			ll1.addView(socketTimeout);
			
			TextView socketTimeoutTitle = viewHelper.createSectionHeader(getActivity(), "Socket timeout (ms)");
			ll1.addView(socketTimeoutTitle);
			socketTimeoutField = viewHelper.createRangeIntEdit(getActivity(), serverData._radius_connection_sockettimeout, 1, 999999);
			ll1.addView(socketTimeoutField);
			
			TextView duplicateInterval = viewHelper.createSpacer(getActivity());
			ll1.addView(duplicateInterval);
			
			TextView duplicateIntervalTitle = viewHelper.createSectionHeader(getActivity(), "Duplicate interval (sec)");
			ll1.addView(duplicateIntervalTitle);
			duplicateIntervalField = viewHelper.createRangeIntEdit(getActivity(), serverData._radius_connection_duplicateinterval, 1, 999999);
			ll1.addView(duplicateIntervalField);
			
            return main;
        }

        public boolean validate() {
        	try {
        		// Returns true for a problem, matching hasValidationErrors: at least one of auth
        		// and acct listening must be on.
        		if (!listenAuthCheck.isChecked() && !listenAcctCheck.isChecked()) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enable listen on auth and/or acct on the 'Specific' tab.");
    				return true;
        		}
        		
        		// Only empty or blank text is rejected; text that does not parse as an int passes,
        		// and saveTo then keeps the stored number.
        		if (socketTimeoutField.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid socket timeout on the 'Specific' tab.");
    				return true;
        		}
        		
        		if (duplicateIntervalField.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid duplicate interval on the 'Specific' tab.");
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
        		// A field that does not parse falls back to the stored value, so clearing it
        		// counts as no change: stored 5000 with an empty field gives 5000, equal to the
        		// stored value.
        		int socketTimeout = serverData._radius_connection_sockettimeout;
        		try {
        			socketTimeout = Integer.parseInt(socketTimeoutField.getText().toString());
        		} catch (Exception e) {}
        		int duplicateInterval = serverData._radius_connection_duplicateinterval;
        		try {
        			duplicateInterval = Integer.parseInt(duplicateIntervalField.getText().toString());
        		} catch (Exception e) {}
        		
        		if (listenAuthCheck.isChecked()!=serverData._radius_listen_auth)
        			return true;
        		if (listenAcctCheck.isChecked()!=serverData._radius_listen_acct)
        			return true;
        		// The secret is compared trimmed, so added surrounding spaces are not a change,
        		// matching the trimmed value saveTo stores; a null stored secret always counts as
        		// changed.
        		if (!sharedSecretField.getText().toString().trim().equals(serverData._radius_sharedsecret))
        			return true;
        		if (socketTimeout!=serverData._radius_connection_sockettimeout)
        			return true;
        		if (duplicateInterval!=serverData._radius_connection_duplicateinterval)
        			return true;
        	} catch (Exception e) {}
			
        	return false;
        }
        
        /**
         * Writes into the passed object, not the tab's own copy, and returns it; the parameter
         * hides the field, hence this.serverData for the fallbacks.
         */
        public DataSaveServers saveTo(DataSaveServers serverData) {
        	try {
        		// Unparsable input falls back to the values this tab was opened with.
        		int socketTimeout = this.serverData._radius_connection_sockettimeout;
        		try {
        			socketTimeout = Integer.parseInt(socketTimeoutField.getText().toString());
        		} catch (Exception e) {}
        		int duplicateInterval = this.serverData._radius_connection_duplicateinterval;
        		try {
        			duplicateInterval = Integer.parseInt(duplicateIntervalField.getText().toString());
        		} catch (Exception e) {}
        		
    			// If an exception occurs part way, the object is returned with only the fields
    			// assigned up to that point.
    			serverData._radius_listen_auth = listenAuthCheck.isChecked();
    			serverData._radius_listen_acct = listenAcctCheck.isChecked();
    			serverData._radius_sharedsecret = sharedSecretField.getText().toString().trim();
    			serverData._radius_connection_sockettimeout = socketTimeout;
    			serverData._radius_connection_duplicateinterval = duplicateInterval;
        	} catch (Exception e) {}
			return serverData;
        }

    }
    
}
