/*
 * Hosts the editor screen for a DHCP proxy server entry. The activity takes a DataSaveServers
 * record and its companion data from the launching Intent or from saved state, and shares them in
 * one Bundle with five tab fragments inside a ViewPager. On Save it asks each tab to validate,
 * then has each tab write its fields back into the record. Validation, change detection and saving
 * all find the tabs by pager position, so the tab order set in onCreate must stay fixed. A saved
 * record goes back to the caller with RESULT_OK; discarding, or closing without changes, returns
 * RESULT_CANCELED.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class viewServerDHCPProxy extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Both are created in onCreate; the adapter registers five tabs whose positions 0–4 are what
	 * hasErrors, hasChanges and save use to find the fragments.
	 */
	ViewPager viewPager; TabPagerAdapter tabsAdapter;
	
	String title = "DHCP Proxy Server";
	/**
	 * Written into general_servertype of a newly created record and returned to the caller as the
	 * _servertype extra on save.
	 */
	String serverType = "dhcpproxy1";
	/**
	 * connectInfo and miniServers are only forwarded: to ServerTypes.applyPortSettings for a new
	 * record and to every tab through the shared Bundle.
	 */
	DataSaveServers connectInfo=null;
	/**
	 * The record being edited; onCreate fills it from extras, saved state or a fresh default, and
	 * save() has the tabs write into it before returning it.
	 */
	DataSaveServers servers=null;
	DataSaveSettings settings=null;
	ArrayList<DataSaveServersMini> miniServers = null;

	/**
	 * Back goes through the same change check as the home button, so unsaved edits bring up a
	 * dialog instead of closing silently.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
    	// Extras are read first; any lookup or cast failure is swallowed and leaves the affected
    	// fields null, to be defaulted below.
    	try { if (getIntent().getExtras() != null ) {
	    	connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
	    	servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
			miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
			settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings"); }
    	} catch (Exception e) {}
    	
    	// Saved state is applied after the extras, so after recreation the objects stored in
    	// onSaveInstanceState replace the originally launched ones.
    	if (savedInstanceState != null) {
	    	try { miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
	    	connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
			servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
			settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings"); } catch (Exception e) {} }
    	
		if (miniServers==null) { miniServers = new ArrayList<>(); }
    	
    	// A null record means a new server: it gets the DHCP proxy type and is passed with
    	// connectInfo and miniServers to ServerTypes.applyPortSettings before any tab sees it.
    	if (servers==null) { 
    		servers = new DataSaveServers();
    		servers.general_servertype = serverType;
    		ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
    		
    		// Starting the boot file empty means validateFields rejects a new record until the
    		// user enters one.
    		servers._dhcp_pxe_file = "";
		}
    	if (settings==null) { settings = new DataSaveSettings(); }
    	
        
    	getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tabs navigation mode
    	getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

    	viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
    	// A limit of 20 exceeds the five tabs, so the ViewPager keeps every tab fragment attached,
    	// which the position-based lookups in hasErrors, hasChanges and save depend on.
    	viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        
        tabsAdapter = new TabPagerAdapter(this, viewPager);
        
        // One Bundle carries all four objects to every tab; each fragment picks out the entries it
        // needs.
        Bundle paramsGeneral = new Bundle();
        paramsGeneral.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        paramsGeneral.putSerializable("_DataSaveServers", servers);
        paramsGeneral.putSerializable("_DataSaveServersMini_Array", miniServers);
        paramsGeneral.putSerializable("_DataSaveSettings", settings);
        
        // The order of these addTab calls fixes positions 0–4 used with getSwitcherTag in
        // hasErrors, hasChanges and save; reordering tabs needs matching changes there.
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, paramsGeneral);
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, paramsGeneral);
		tabsAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, paramsGeneral);
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, paramsGeneral);
        tabsAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, paramsGeneral);

        // Restores the index stored under "tab" by onSaveInstanceState; a missing or failing value
        // is ignored and the default tab stays selected.
        if (savedInstanceState != null) {
            try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {} }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the edited objects so onCreate can rebuild the screen from them after recreation;
        // a failure skips the remaining puts, but super is still called.
        try { outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        outState.putSerializable("_DataSaveServers", servers);
        outState.putSerializable("_DataSaveServersMini_Array", miniServers);
        outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	confirmClose();
            	return true;
            // Id 3 is the Save item added in onCreateOptionsMenu. Saving proceeds only when no tab
            // reports an error; otherwise the screen stays open showing that tab's alert.
            case 3:
    			if (!hasErrors())
    				save();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Adds the Save item with id 3, the id that onOptionsItemSelected matches.
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
   		return true;
   	}
    
    /**
     * Returns true as soon as any tab reports a problem, checking tabs in pager order so the user
     * sees only the first tab's alert. Each tab method's true is treated as an error. A lookup or
     * cast failure lands in the catch, shows an alert and also counts as an error, so save is not
     * reached.
     */
    public boolean hasErrors() {
    	try {
    		ServerGeneralFragment general_t = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
    		SpecificTabFragment specific_t = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			IpFilterFragment as_t = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		StartStopListFragment starstop_t = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			NotificationsFragment notification_t = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		
    		if (general_t.validateForm())
    			return true;
    		
    		if (specific_t.validateFields())
    			return true;

			if (as_t.isRestricted())
				return true;
    		
    		if (starstop_t.hasErrors())
    			return true;

			if (notification_t.checkRequirements())
				return true;

    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
    		return true; }
    	return false;
    }
    
    /**
     * Reports unsaved edits by asking each tab in turn and stopping at the first true. Any
     * exception is swallowed and yields false, which makes confirmClose close without asking.
     */
    public boolean hasChanges() {
    	try {
    		ServerGeneralFragment general_t = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
    		SpecificTabFragment specific_t = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			IpFilterFragment as_t = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		StartStopListFragment starstop_t = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			NotificationsFragment notification_t = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		
    		if (general_t.hasFormChanges())
    			return true;
    		
    		if (specific_t.hasChanges())
    			return true;

			if (as_t.isDataChanged())
				return true;
    		
    		if (starstop_t.isModified())
    			return true;

			if (notification_t.hasChanges())
				return true;

    	} catch (Exception e) { }
    	return false;
    }
    
    /**
     * Each tab writes its own fields into the shared record in pager order. A failure in any tab
     * shows an alert and leaves the activity open without setting a result.
     */
    public void save() {
    	try {
    		ServerGeneralFragment general_t = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
    		SpecificTabFragment specific_t = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			IpFilterFragment as_t = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		StartStopListFragment starstop_t = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			NotificationsFragment notification_t = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

    		general_t.applyFormTo(servers);
    		specific_t.applyTo(servers);
			as_t.copyAllowedIps(servers);
    		starstop_t.shareStartStopRules(servers);
    		notification_t.attachNotifications(servers);

			// statistics_created is set only when below 1, i.e. on the first save of a new record,
			// while statistics_edited is refreshed on every save; both hold epoch milliseconds
			// from Date.getTime.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
    		
    		// The caller receives the updated record and the server type; finish() then closes the
    		// editor.
    		Intent intent = new Intent();
    		intent.putExtra("_DataSaveServers", servers);
    		intent.putExtra("_servertype", serverType);
    		setResult(Activity.RESULT_OK, intent);
    		
    		finish();
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
    	}
    }
    
    public void confirmClose() {
    	// Without changes the editor closes at once as cancelled. With changes, a dialog offers
    	// Save or Disregard. Save still validates and leaves the editor open if any tab fails.
    	// Disregard drops the edits and returns RESULT_CANCELED.
    	if (hasChanges()) {
    	    new AlertDialog.Builder(this).setTitle("Save")
    	    .setMessage("Do you want to save or disregard all the made changes and close?")
    	    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int button) {
	    			if (!hasErrors())
	    				save();
	    		}
	    	})
    	    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int button) {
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
    
    /**
     * Edits four fields of the record: own IP, next server IP, boot file and vendor name. It reads
     * their initial values from the record and writes trimmed text back in applyTo.
     */
    public static class SpecificTabFragment extends Fragment {
    	ViewFactory viewBuilder = new ViewFactory();
    	/**
    	 * The fragment's own record, read from its arguments; it supplies the initial field text
    	 * and is the baseline for hasChanges.
    	 */
    	DataSaveServers servers = null;
    	
    	EditText ownIpField;
    	EditText nextServerIpField;
    	EditText bootFileField;
    	EditText vendorNameField;
    	
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // A failure reading the arguments leaves servers null, and the fallback below then
            // supplies an empty record so that method a does not read fields from null.
            try { if(getArguments() != null) {
            	servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers"); } 
            } catch (Exception e) {}
            if (servers==null)
            	servers = new DataSaveServers();
        }
        
        @Override
        public void onDestroy() {
        	super.onDestroy();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The outer layout holds a ScrollView whose single child, mainlayout, takes all rows
			// with 10 dp horizontal padding.
			LinearLayout layout = viewBuilder.createVerticalLayout(getActivity());
			ScrollView sv = viewBuilder.createScrollView(getActivity());
			LinearLayout mainlayout= viewBuilder.createVerticalLayout(getActivity());
        	mainlayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            sv.addView(mainlayout);
			layout.addView(sv);

			mainlayout.addView(viewBuilder.createSectionHeader(getActivity(), "DHCP Proxy"));

			mainlayout.addView(viewBuilder.createSpacer(getActivity()));

            mainlayout.addView(viewBuilder.createTextView(getActivity(), "Own IP"));
            // Each field starts with the record's stored value. validateFields, hasChanges and
            // applyTo later read these same fields, so the view must be built before those run.
            ownIpField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_ownip);
            mainlayout.addView(ownIpField);
            Button o_help = viewBuilder.createWeightedButton(getActivity());
            o_help.setText("Help");
            // Both IP fields share one help listener, since both accept the same placeholder
            // variables.
            o_help.setOnClickListener(new HelpClickListener());
            mainlayout.addView(o_help);

			mainlayout.addView(viewBuilder.createSpacer(getActivity()));

            mainlayout.addView(viewBuilder.createTextView(getActivity(), "Next server IP"));
            nextServerIpField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_nextserverip);
            mainlayout.addView(nextServerIpField);
            Button n_help = viewBuilder.createWeightedButton(getActivity());
            n_help.setText("Help");
            n_help.setOnClickListener(new HelpClickListener());
            mainlayout.addView(n_help);

			mainlayout.addView(viewBuilder.createSpacer(getActivity()));

            mainlayout.addView(viewBuilder.createTextView(getActivity(), "Boot file"));
            bootFileField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_file);
            mainlayout.addView(bootFileField);

			mainlayout.addView(viewBuilder.createSpacer(getActivity()));

            mainlayout.addView(viewBuilder.createTextView(getActivity(), "Vendor name"));
            vendorNameField = viewBuilder.createEditText(getActivity(), servers._dhcp_pxe_vendorname);
            mainlayout.addView(vendorNameField);

            return layout;
        }

        /**
         * Follows the activity's convention of returning true for an error. Each field is checked,
         * in on-screen order, only for being blank after trimming, and only the first blank one is
         * reported. Example: own IP "  " trims to "" and triggers the first alert. An exception,
         * such as a field not yet created, also reports an error with its message.
         */
        public boolean validateFields() {
        	try {
        		if (ownIpField.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid own IP on the 'Specific' tab.");
        			return true; }

        		if (nextServerIpField.getText().toString().trim().equals("")) {
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid next server IP on the 'Specific' tab.");
        			return true; }

				if (bootFileField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid boot file on the 'Specific' tab.");
					return true; }

				if (vendorNameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid vendor name on the 'Specific' tab.");
					return true; }

         	} catch (Exception e) {
        		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
        		return true; }
        	return false;
        }

        public boolean hasChanges() {
        	try {
        		if (!ownIpField.getText().toString().trim().equals(servers._dhcp_pxe_ownip))
        			return true;
        		if (!nextServerIpField.getText().toString().trim().equals(servers._dhcp_pxe_nextserverip))
        			return true;
				if (!bootFileField.getText().toString().trim().equals(servers._dhcp_pxe_file))
					return true;
				if (!vendorNameField.getText().toString().trim().equals(servers._dhcp_pxe_vendorname))
					return true;
         	} catch (Exception e) { }
        	return false;
        }

        /**
         * Writes trimmed text into the record passed in, not the fragment's own servers field, and
         * returns that same object. If a field read throws, earlier fields stay written and later
         * ones keep their old values.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
        	try {
        		servers._dhcp_pxe_ownip = ownIpField.getText().toString().trim();
        		servers._dhcp_pxe_nextserverip = nextServerIpField.getText().toString().trim();
				servers._dhcp_pxe_file = bootFileField.getText().toString().trim();
				servers._dhcp_pxe_vendorname = vendorNameField.getText().toString().trim();
         	} catch (Exception e) { }
        	return servers;
        }

		/**
		 * Shows the variables that may be typed instead of a literal IP address.
		 */
		final class HelpClickListener implements View.OnClickListener {   
		    public void onClick(View v) {
				NetworkUtils.showAlert(getActivity(), "Information", "You can enter an IP or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%");
		    }   
		}
    	
    }

}
