/*
 * Hosts the editor for one DHCP server entry. It builds a five-tab pager (general, DHCP-specific,
 * allowed IP, start/stop, notifications) and gives every tab the same argument bundle. On save it
 * collects each tab's values into one DataSaveServers, which it returns to the caller as the
 * activity result. Incoming data comes from intent extras; after recreation, the saved instance
 * state replaces them. For a new entry with no connectInfo, it derives a default IP range, gateway
 * and mask from the device's network. Validation, change detection and saving all find the tabs by
 * pager position 0 to 4, so the tab order in onCreate and those indices must stay in step.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Editor activity whose state is the four data objects below plus the pager; it calls finish only
 * from saveServers, with RESULT_OK, or from closeEditor, with RESULT_CANCELED.
 */
public class viewServerDHCPIPv4 extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Given the id R.id.pager in onCreate; the tab fragments are later looked up through tags
	 * built from that id and a position, so the id must stay fixed.
	 */
	ViewPager viewPager;
    /**
     * Holds the tabs in the order they were added, which fixes the positions 0 to 4 that the
     * lookups cast to.
     */
    TabPagerAdapter tabPagerAdapter;

	/**
	 * Shown as the title through setTitle in onCreate.
	 */
	String serverTitle = "DHCP Server";
	/**
	 * Written to general_servertype of a new entry and returned as the '_servertype' extra on
	 * save, next to the edited entry.
	 */
	String serverType = "dhcpipv41";
	/**
	 * Read from the '_DataSaveServersConnectInfo' extra; for a new entry, a null value here is
	 * what triggers the network-derived DHCP defaults. Passed unchanged to every tab and to
	 * ServerTypes.applyPortSettings.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The entry being edited; created with defaults in onCreate when none was passed, and filled
	 * in place by saveServers before being returned.
	 */
	DataSaveServers servers = null;
	/**
	 * Never null after onCreate; an empty DataSaveSettings is used when none was passed.
	 */
	DataSaveSettings settings = null;
	/**
	 * Never null after onCreate; an empty list replaces a missing one.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;

    /* Helper functions */

	public boolean hasErrors() {
		// Returns true when anything blocks saving, so true means 'has errors'. Tabs are checked
		// in pager order, and the first failing tab stops the chain after showing its own alert.
		// Any exception, such as a failed cast or a tab that is not found, is shown in an alert
		// and also counts as an error, so a save never follows a partial check.
		try {
			// Find the fragments
			ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			// Position 1 must hold SpecificTabFragment, matching the second addTab call in
			// onCreate.
			SpecificTabFragment fragmentSpecific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragmentIpFilter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			// Validate
			if (fragmentGeneral.validateForm()) { return true; }
			// validate() uses the same convention: true means a problem was found.
			if (fragmentSpecific.validate()) { return true; }
			if (fragmentIpFilter.isRestricted()) { return true; }
			if (fragmentStartStop.hasErrors()) { return true; }
			if (fragmentNotifications.checkRequirements()) { return true; }
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Reports whether any tab differs from the data it was opened with, stopping at the first tab
	 * that does. Unlike hasErrors, an exception is swallowed and the result is false, so
	 * closeEditor then closes without asking.
	 */
	public boolean hasChanges() {
		try {
			// Find the fragments
			ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment fragmentSpecific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragmentIpFilter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			// Return changes
			if (fragmentGeneral.hasFormChanges()) { return true; }
			if (fragmentSpecific.hasChanges()) { return true; }
			if (fragmentIpFilter.isDataChanged()) { return true; }
			if (fragmentStartStop.isModified()) { return true; }
			if (fragmentNotifications.hasChanges()) { return true; }
		} catch (Exception e) {
		}
		return false;
	}

	/* System functions */
    
	@Override
	public void onBackPressed() {
		// Back goes through the same save-or-disregard prompt as the home button instead of
		// closing directly.
		closeEditor();
	}

    /**
     * Runs in a fixed order: theme first, so it is in place before any view is made; then
     * super.onCreate; then data from the extras; then saved state overriding it; then defaults for
     * anything still null. Only after that are the tabs built, because the tab argument bundle
     * captures the final objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set theme
        ThemeUtils.applyTheme(this);
        // Normal
        super.onCreate(savedInstanceState);
        // Get settings
        try {
            // Any failure while reading the extras, such as a cast error, is ignored and leaves
            // the fields null, to be defaulted below.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Restore the saved state
        if (savedInstanceState != null) {
        	try {
                // On recreation the copies stored by onSaveInstanceState replace whatever the
                // extras gave; the keys must match the ones used there.
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
        	} catch (Exception e) {
        	}
        }
        // Check servers and settings
        if (miniServers == null)
        	miniServers = new ArrayList<DataSaveServersMini>();
        // A null servers means a new entry: it gets the server type, port settings from
        // ServerTypes.applyPortSettings and an empty PXE boot file.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            // DHCP
            servers._dhcp_pxe_file = "";
            // Network defaults are derived only when connectInfo is null; otherwise the DHCP
            // fields are left as they are after applyPortSettings.
            if (connectInfo == null) {
	            try {
	            	String localIP = NetworkUtils.getLocalIpAddressString(this);
	            	if (NetworkUtils.isIpv4Address(localIP)) {
	            		String[] localIPSplit = localIP.split("\\.");
	            		String ipbase = "";
	            		for (int i=0; i<(localIPSplit.length-1); i++) { ipbase += localIPSplit[i] + "."; }
	            		servers._dhcp_iprange_begin = ipbase + "20";
	            		servers._dhcp_iprange_end = ipbase + "255";
	            	} else {
	            		servers._dhcp_iprange_begin = "192.168.1.20";
	            		servers._dhcp_iprange_end = "192.168.1.255";
	            	} 
	            } catch (Exception e0) {
	            	servers._dhcp_iprange_begin = "192.168.1.20";
            		servers._dhcp_iprange_end = "192.168.1.255";
	            }
	            
	            try {
	            	// Gateway and mask are taken from the Wi-Fi DhcpInfo as integers and turned
	            	// into text by NetworkUtils.ipIntToString; if anything fails, both fields stay
	            	// as they were.
	            	WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	            	DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
	            	servers._dhcp_gateway = NetworkUtils.ipIntToString(dhcpInfo.gateway);
	            	servers._dhcp_mask = NetworkUtils.ipIntToString(dhcpInfo.netmask);
	            } catch (Exception e1) {
	            }
            }
        }
        if (settings == null)
        	settings = new DataSaveSettings();
        // Setup action bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // Tabs navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
        // Setup view pager
        viewPager = new ViewPager(this);
        // The id is set before the tabs are added, because the fragments are later found by tags
        // derived from R.id.pager.
        viewPager.setId(R.id.pager);
        // A limit above the five tabs keeps every tab's fragment and views alive. This lets
        // hasErrors, hasChanges and saveServers read all tabs even if the user never opened some
        // of them.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        // Create pager adapter
        tabPagerAdapter = new TabPagerAdapter(this, viewPager);
        // Add any tabs
        Bundle tagArguments = new Bundle();
        // All five tabs get this one bundle, so they start from the same objects.
        tagArguments.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		tagArguments.putSerializable("_DataSaveServers", servers);
		tagArguments.putSerializable("_DataSaveServersMini_Array", miniServers);
		tagArguments.putSerializable("_DataSaveSettings", settings);
		// Tabs must be added in this order; positions 0 to 4 here are the positions that
		// hasErrors, hasChanges and saveServers cast to.
		androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
		tabGeneral.setText("General");
		tabPagerAdapter.addTab(tabGeneral, ServerGeneralFragment.class, tagArguments);
		androidx.appcompat.app.ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
		tabSpecific.setText("Specific");
		tabPagerAdapter.addTab(tabSpecific, SpecificTabFragment.class, tagArguments);
		androidx.appcompat.app.ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
		tabAllowedIp.setText("Allowed IP");
		tabPagerAdapter.addTab(tabAllowedIp, IpFilterFragment.class, tagArguments);
		androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
		tabStartStop.setText("Start/Stop");
		tabPagerAdapter.addTab(tabStartStop, StartStopListFragment.class, tagArguments);
		androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
		tabNotifications.setText("Notifications");
		tabPagerAdapter.addTab(tabNotifications, NotificationsFragment.class, tagArguments);
        // If we have a selected tab, load that tab
        if (savedInstanceState != null)
        	try {
        		// Reselects the tab index stored under 'tab' by onSaveInstanceState; a missing or
        		// invalid value is ignored.
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {
        	}
        
    }
    
    /**
     * Adds a single Save item with id 3, the id that onOptionsItemSelected checks for.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item_save = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(item_save, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Save runs only when hasErrors reports nothing; on errors the tabs' alerts are shown and
        // the editor stays open.
        case 3:
        	if (!hasErrors())
        		saveServers();
        	return true;
        // The home button takes the same path as back.
        case android.R.id.home:
        	closeEditor();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Stores the tab index from getSelectedNavigationIndex(), which onCreate restores, plus the four data
    		// objects under the keys onCreate reads. Failures are ignored, and the super call
    		// still runs.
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
	 * Every tab writes its values into the same servers object, in pager order. Any exception
	 * shows an alert and leaves the activity open with no result set.
	 */
	public void saveServers() {
		try {
			// Find the fragments
			ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment fragmentSpecific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragmentIpFilter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			// Update
			fragmentGeneral.applyFormTo(servers);
			fragmentSpecific.applyValues(servers);
			fragmentIpFilter.copyAllowedIps(servers);
			fragmentStartStop.shareStartStopRules(servers);
			fragmentNotifications.attachNotifications(servers);
			// Update statistics
			if (servers.statistics_created < 1)
				servers.statistics_created = (new Date()).getTime();
			// The creation time is set only while it is still below 1, so it is written on the
			// first save and kept afterwards; the edit time is refreshed on every save. Both are
			// milliseconds since the epoch from Date.getTime.
			servers.statistics_edited = (new Date()).getTime();
			// Return
			Intent result = new Intent();
			// The caller receives the edited entry and the server type; setResult comes before
			// finish so the result goes out with the close.
			result.putExtra("_DataSaveServers", servers);
			result.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, result);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/* Helper functions */
	
	public void closeEditor() {
        // With unsaved changes the user chooses between saving and discarding; without changes the
        // editor closes at once as cancelled.
        if (hasChanges()) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
			// Save still validates first. If hasErrors finds a problem, the dialog has already
			// closed and the editor stays open with the tabs' alerts shown.
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!hasErrors())
					saveServers();
		    }
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Discarding returns RESULT_CANCELED with no data intent.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
			})
			.setCancelable(true)
			.create().show();
        } else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}

	/* Classes */

    public static class SpecificTabFragment extends Fragment {
    	/**
    	 * Creates every view of this tab; each create call receives getActivity() and, for inputs, a
    	 * starting value taken from servers.
    	 */
    	ViewFactory viewBuilder = new ViewFactory();

    	/**
    	 * Baseline taken from the '_DataSaveServers' entry of the bundle returned by getArguments(). onCreateView
    	 * reads the initial widget values from it, hasChanges compares against it, and applyValues
    	 * falls back to its lease time. onCreateView dereferences it, so it must be set first; onCreate never
    	 * leaves it null.
    	 */
    	DataSaveServers servers = null;

    	/* General */
		CheckBox onlyListenCheck;
		/**
		 * These eleven inputs are assigned in onCreateView and read by the listeners, validate, hasChanges
		 * and applyValues; while they are still null, those methods end in their exception paths.
		 */
		EditText ipRangeBeginField;
		EditText ipRangeEndField;
		EditText maskField;
		EditText gatewayField;
		EditText dnsField;
		EditText leaseTimeField;
		CheckBox enableBootCheck;
		EditText pxeOwnIpField;
		EditText nextServerIpField;
		EditText bootFileField;
		EditText vendorNameField;


    	/**
    	 * Only delegates to the superclass.
    	 */
    	@Override
        public void onDestroy() {
            super.onDestroy();
        }
    	
    	/**
    	 * Builds an outer vertical layout holding a scroll view with a padded inner column, then
    	 * adds the DHCP inputs and the boot inputs, each preceded by a spacer and a label. Returns
    	 * the outer layout.
    	 */
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    	{
        	View myFragmentView;
        	LinearLayout ml = viewBuilder.createVerticalLayout(getActivity());
    		ScrollView fss = viewBuilder.createScrollView(getActivity());
    		LinearLayout fml = viewBuilder.createVerticalLayout(getActivity());
    		// 10 dp of horizontal padding, converted to pixels by NetworkUtils.dpToPx; no vertical
    		// padding.
    		fml.setPadding(NetworkUtils.dpToPx(getActivity(), 10),0,NetworkUtils.dpToPx(getActivity(), 10),0);
    		fss.addView(fml);

    		ml.addView(fss);
    		myFragmentView = ml;
    		
    		/* General */
   			fml.addView(viewBuilder.createSectionHeader(getActivity(), "DHCP"));

   			onlyListenCheck = viewBuilder.createCheckBox(getActivity(), "Only listen, don't respond", servers._dhcp_onlylisten);
   			fml.addView(onlyListenCheck);
   			// Only-listen disables every other input on the tab. Unchecking it re-enables the DHCP
   			// inputs and the boot checkbox, but the four boot fields come back only when the boot
   			// checkbox is checked, so the two checkboxes stay consistent.
   			onlyListenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
   	            @Override
   	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
   	                if (isChecked) {
   	                	ipRangeBeginField.setEnabled(false);
   	                	ipRangeEndField.setEnabled(false);
   	                	maskField.setEnabled(false);
   	                	gatewayField.setEnabled(false);
   	                	dnsField.setEnabled(false);
   	                	leaseTimeField.setEnabled(false);
   	                	enableBootCheck.setEnabled(false);
   	    				pxeOwnIpField.setEnabled(false);
   	    				nextServerIpField.setEnabled(false);
   	    				bootFileField.setEnabled(false);
   	    				vendorNameField.setEnabled(false);
   	                	
   	                	// This alert appears whenever the box is checked by the user, not for the
   	                	// starting state, since the listener reacts only to later changes.
   	                	NetworkUtils.showAlert(getActivity(), "Information", "This will cause the DHCP server to stop working as a DHCP server and only logging DHCP requests to the log without responding to it (if logging for this server is enabled).");
   	                } else {
   	                	ipRangeBeginField.setEnabled(true);
   	                	ipRangeEndField.setEnabled(true);
   	                	maskField.setEnabled(true);
   	                	gatewayField.setEnabled(true);
   	                	dnsField.setEnabled(true);
   	                	leaseTimeField.setEnabled(true);
   	                	enableBootCheck.setEnabled(true);
   	                	if (enableBootCheck.isChecked()) {
	   	    				pxeOwnIpField.setEnabled(true);
	   	    				nextServerIpField.setEnabled(true);
	   	    				bootFileField.setEnabled(true);
	   	    				vendorNameField.setEnabled(true);
   	                	}
   	                }
   	            }
   	        });

   			// General
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "IP range begin"));
	    	ipRangeBeginField = viewBuilder.createEditText(getActivity(), servers._dhcp_iprange_begin);
   			fml.addView(ipRangeBeginField);
   			
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "IP range end"));
	    	ipRangeEndField = viewBuilder.createEditText(getActivity(), servers._dhcp_iprange_end);
   			fml.addView(ipRangeEndField);
   			
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Mask"));
	    	maskField = viewBuilder.createEditText(getActivity(), servers._dhcp_mask);
   			fml.addView(maskField);

            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Gateway"));
	    	gatewayField = viewBuilder.createEditText(getActivity(), servers._dhcp_gateway);
   			fml.addView(gatewayField);

            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "DNS"));
	    	dnsField = viewBuilder.createEditText(getActivity(), servers._dhcp_dns1);
   			fml.addView(dnsField);

            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Leasetime"));
	    	// Lease time input created with the bounds 1 and 999999; its text is parsed back to an
	    	// int in hasChanges and applyValues.
	    	leaseTimeField = viewBuilder.createRangeIntEdit(getActivity(), servers._dhcp_leasetime, 1, 999999);
   			fml.addView(leaseTimeField);

            // Boot
            fml.addView(viewBuilder.createSpacer(getActivity()));
   			fml.addView(viewBuilder.createSectionHeader(getActivity(), "DHCP Boot"));
   			
            enableBootCheck = viewBuilder.createCheckBox(getActivity(), "Enable boot variables", servers._dhcp_enablebootvariables);
   			fml.addView(enableBootCheck);
   			// Toggles only the four boot fields; when only-listen is turned off, the listener
   			// above decides them instead.
   			enableBootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
   	            @Override
   	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
   	                if (isChecked) {
   	    				pxeOwnIpField.setEnabled(true);
   	    				nextServerIpField.setEnabled(true);
   	    				bootFileField.setEnabled(true);
   	    				vendorNameField.setEnabled(true);
   	                } else {
   	    				pxeOwnIpField.setEnabled(false);
   	    				nextServerIpField.setEnabled(false);
   	    				bootFileField.setEnabled(false);
   	    				vendorNameField.setEnabled(false);
   	                }
   	            }
   	        });
   			
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Own IP"));
	    	pxeOwnIpField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_ownip);
   			fml.addView(pxeOwnIpField);

            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Next server IP"));
	    	nextServerIpField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_nextserverip);
   			fml.addView(nextServerIpField);
   			
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Boot file"));
	    	bootFileField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_file);
   			fml.addView(bootFileField);
   			
            fml.addView(viewBuilder.createSpacer(getActivity()));
	    	fml.addView(viewBuilder.createTextView(getActivity(), "Vendor name"));
	    	vendorNameField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_vendorname);
   			fml.addView(vendorNameField);

   			// The listeners fire only on later clicks, so the starting enable state is set here
   			// from the stored values: the boot fields first, then only-listen, which overrides
   			// that by disabling everything.
   			if (!servers._dhcp_enablebootvariables) {
   				pxeOwnIpField.setEnabled(false);
   				nextServerIpField.setEnabled(false);
   				bootFileField.setEnabled(false);
   				vendorNameField.setEnabled(false);
   			}
   			
   			if (servers._dhcp_onlylisten) {
   				ipRangeBeginField.setEnabled(false);
   				ipRangeEndField.setEnabled(false);
   				maskField.setEnabled(false);
   				gatewayField.setEnabled(false);
   				dnsField.setEnabled(false);
   				leaseTimeField.setEnabled(false);
   				enableBootCheck.setEnabled(false);
				pxeOwnIpField.setEnabled(false);
				nextServerIpField.setEnabled(false);
				bootFileField.setEnabled(false);
				vendorNameField.setEnabled(false);
   			}
			
            // VIEW FINISHED - RETURN
	    	return myFragmentView;
    	}

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		// Loads servers from the bundle returned by getArguments() under '_DataSaveServers'. A missing
    		// key, a null bundle or a failed cast leaves a fresh DataSaveServers instead, so
    		// servers is never null afterwards.
    		super.onCreate(savedInstanceState);
            // Servers
            try {
                if (getArguments() != null) {
                	servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
            	servers = new DataSaveServers();
            }
    	}
    	
    	/* Helper functions */
    	public boolean validate() {
    		// Returns true on the first empty required field, after an alert naming it, so true
    		// means invalid. With only-listen checked nothing is required, and the four boot
    		// fields are required only when boot variables are enabled. A field holding only
    		// spaces counts as empty because of the trim. An exception also counts as invalid.
    		try {
    			if (!onlyListenCheck.isChecked()) {
					if (ipRangeBeginField.getText().toString().trim().equals("") || ipRangeEndField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid IP range on the 'Specific' tab.");
						return true;
					}
					if (maskField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid mask on the 'Specific' tab.");
						return true;
					}
					if (gatewayField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid gateway on the 'Specific' tab.");
						return true;
					}
					if (dnsField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid DNS on the 'Specific' tab.");
						return true;
					}
					if (leaseTimeField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid lease time on the 'Specific' tab.");
						return true;
					}
					if (enableBootCheck.isChecked()) {
						if (pxeOwnIpField.getText().toString().trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid own IP on the 'Specific' tab.");
							return true;
						}
						if (nextServerIpField.getText().toString().trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid next server IP on the 'Specific' tab.");
							return true;
						}
						if (bootFileField.getText().toString().trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid boot file on the 'Specific' tab.");
							return true;
						}
						if (vendorNameField.getText().toString().trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid vendor name on the 'Specific' tab.");
							return true;
						}
					}
    			}
				return false;
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
    	}
    	/**
    	 * Compares each input, trimmed, with the baseline in servers, so spaces added around a
    	 * value alone are not a change. Lease time text that does not parse as an int, such as
    	 * 'abc' or an empty field, falls back to the stored value and therefore counts as
    	 * unchanged. Any exception gives false.
    	 */
    	public boolean hasChanges() {
    		int _dhcp_leasetime = servers._dhcp_leasetime;
    		try { _dhcp_leasetime = Integer.parseInt(leaseTimeField.getText().toString()); } catch (Exception e) { }
			try {
	        	if (
					onlyListenCheck.isChecked() != servers._dhcp_onlylisten ||
	        		!ipRangeBeginField.getText().toString().trim().equals(servers._dhcp_iprange_begin) ||
					!ipRangeEndField.getText().toString().trim().equals(servers._dhcp_iprange_end) ||
					!maskField.getText().toString().trim().equals(servers._dhcp_mask) ||
					!gatewayField.getText().toString().trim().equals(servers._dhcp_gateway) ||
					!dnsField.getText().toString().trim().equals(servers._dhcp_dns1) ||
					_dhcp_leasetime != servers._dhcp_leasetime ||
					enableBootCheck.isChecked() != servers._dhcp_enablebootvariables ||
					!pxeOwnIpField.getText().toString().trim().equals(servers._dhcp_pxe_ownip) ||
					!nextServerIpField.getText().toString().trim().equals(servers._dhcp_pxe_nextserverip) ||
					!bootFileField.getText().toString().trim().equals(servers._dhcp_pxe_file) ||
					!vendorNameField.getText().toString().trim().equals(servers._dhcp_pxe_vendorname)
				) { return true; }
			} catch (Exception e) { }
			return false;
    	}
    	/**
    	 * Writes the tab's inputs, trimmed, into the given object and returns that same object. An
    	 * unparsable lease time keeps the stored value from servers; for example, an empty field
    	 * with a stored 3600 writes 3600. If a widget throws partway, the fields written before it
    	 * stay set, and the object is still returned.
    	 */
    	public DataSaveServers applyValues(DataSaveServers connect) {
    		int _dhcp_leasetime = servers._dhcp_leasetime;
    		try { _dhcp_leasetime = Integer.parseInt(leaseTimeField.getText().toString()); } catch (Exception e) { }
			try {
				connect._dhcp_onlylisten = onlyListenCheck.isChecked();
				connect._dhcp_iprange_begin = ipRangeBeginField.getText().toString().trim();
				connect._dhcp_iprange_end = ipRangeEndField.getText().toString().trim();
				connect._dhcp_mask = maskField.getText().toString().trim();
				connect._dhcp_gateway = gatewayField.getText().toString().trim();
				connect._dhcp_dns1 = dnsField.getText().toString().trim();
	    		connect._dhcp_leasetime = _dhcp_leasetime;
	    		connect._dhcp_enablebootvariables = enableBootCheck.isChecked();
	    		connect._dhcp_pxe_ownip = pxeOwnIpField.getText().toString().trim();
	    		connect._dhcp_pxe_nextserverip = nextServerIpField.getText().toString().trim();
	    		connect._dhcp_pxe_file = bootFileField.getText().toString().trim();
	    		connect._dhcp_pxe_vendorname = vendorNameField.getText().toString().trim();
			} catch (Exception e) {}
			return connect;
		}
    }
}
