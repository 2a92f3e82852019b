/*
 * Edits the settings of one Gopher server entry in a six-tab pager and returns the result to the
 * activity that started it. onCreate builds a DataSaveServers from the intent extras or saved
 * state, or a new default one with four preset extension rules, and hands the same argument bundle
 * to every tab fragment. The save path runs validate first, then save, which asks each tab in turn
 * to copy its fields into the shared servers object. The close path, from the back key or the home
 * button, goes through confirmClose, which offers saving only when some tab reports changes.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerGopher extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Title set as the action bar text in onCreate.
	 */
	String title = "Gopher Server";
	/**
	 * Server type written into new entries and returned under "_servertype" by save.
	 */
	String serverType = "gopher1";
	
	ViewPager pager;
    TabPagerAdapter pagerAdapter;
    
    /**
     * Passed to every tab; when non-null, the root check against local files is skipped and a new
     * entry's root defaults to "/".
     */
    DataSaveServers connectInfo = null;
	/**
	 * The entry being edited; save fills it from the tabs and returns it as the activity result.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Never left null after onCreate; an empty list is used when neither extras nor saved state
	 * hold one.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;

	/**
	 * Returns true when any tab reports a problem, so callers save only on false.
	 */
	public boolean validate() {
		try {
			int sigt = 0;
			// Tags come from the pager id plus a position counted up from 0, so these six lookups
			// must stay in the same order as the addTab calls in onCreate; a mismatch fails the
			// cast and lands in the catch below.
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));			
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));

			// The first tab that reports a problem stops the checks, so the user sees at most one
			// tab's alert per attempt.
			if (general.validateForm()) return true;			
			if (specific.hasErrors()) return true;
			if (other.checkRequirements()) return true;
			if (ipfilter.isRestricted()) return true;
			if (startstop.hasErrors()) return true;
			if (notifications.checkRequirements()) return true;			
		} catch (Exception e) {
			// Any exception, including a missing tab fragment, is treated as a failed validation,
			// so nothing gets saved.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
    }
	/**
	 * Returns true when any tab reports edits; it uses the same position-ordered lookups as
	 * validate.
	 */
	public boolean hasUnsavedChanges() {
		try {
			int sigt = 0;
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));			
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));

			if (general.hasFormChanges()) return true;			
			if (specific.hasChanges()) return true;
			if (other.hasChanges()) return true;
			if (ipfilter.isDataChanged()) return true;
			if (startstop.isModified()) return true;
			if (notifications.hasChanges()) return true;	
		} catch (Exception e) {
			// On an exception it reports no changes, so confirmClose closes without asking.
			return false;
		}		
		return false;
	}
	
	/**
	 * Tab at position 1, holding the root folder, the map name, the tag name and the selector
	 * hostname of the Gopher server.
	 */
	public static class SpecificFragment extends Fragment {
		
		/**
		 * Builds the layouts, headers, edit fields and buttons used on this tab.
		 */
		ViewFactory viewFactory = new ViewFactory();
		/**
		 * Folder picker behind the Browse button; after a choice, getSelectedFolder gives the path
		 * copied into rootEdit.
		 */
		ServerBrowser folderPicker = new ServerBrowser();
		/**
		 * Kept so the Cancel button can dismiss the dialog that show() returned.
		 */
		AlertDialog folderDialog = null;
		
		/**
		 * Both are read from the argument bundle in onCreate; servers is never null after onCreate runs.
		 */
		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
		
		EditText rootEdit, mapNameEdit, tagEdit, hostnameEdit;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Nests a padded vertical layout in a scroll view, so the four fields and their
			// buttons can scroll on small screens.
			LinearLayout contentView = viewFactory.createVerticalLayout(getActivity());
			ScrollView scrollView = viewFactory.createScrollView(getActivity());
			LinearLayout lin1 = viewFactory.createVerticalLayout(getActivity());
			lin1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(lin1);
			contentView.addView(scrollView);
			
			lin1.addView(viewFactory.createSectionHeader(getActivity(), "Root"));			
			
			// Each field starts with the value stored in servers; hasChanges later compares the
			// trimmed text against these same values.
			rootEdit = viewFactory.createEditText(getActivity(), servers.general_root);
        	lin1.addView(rootEdit);
			
			Button importButton = viewFactory.createWeightedButton(getActivity());
			importButton.setText("Browse");			    
			importButton.setOnClickListener(new BrowseListener());        	
        	lin1.addView(importButton);
        	
			lin1.addView(viewFactory.createSpacer(getActivity()));
        	
        	lin1.addView(viewFactory.createSectionHeader(getActivity(), "Gopher map name"));	
        	mapNameEdit = viewFactory.createEditText(getActivity(), servers._gopher_map);
        	lin1.addView(mapNameEdit);
        	
        	lin1.addView(viewFactory.createSpacer(getActivity()));
        	
        	lin1.addView(viewFactory.createSectionHeader(getActivity(), "Gopher tag name"));	
			tagEdit = viewFactory.createEditText(getActivity(), servers._gopher_tag);
        	lin1.addView(tagEdit);
        	
        	lin1.addView(viewFactory.createSpacer(getActivity()));
        	
        	lin1.addView(viewFactory.createSectionHeader(getActivity(), "Hostname of selectors"));	
			hostnameEdit = viewFactory.createEditText(getActivity(), servers._gopher_hostnameselectors);
        	lin1.addView(hostnameEdit);
        	
        	Button assistButton = viewFactory.createWeightedButton(getActivity());
        	assistButton.setText("Help");
        	assistButton.setOnClickListener(new HelpListener());
        	lin1.addView(assistButton);
			
			// With connectInfo set, the root can be changed only by typing is not possible here:
			// the field is disabled, and hasErrors also skips the local existence check in that
			// case.
			if (connectInfo!=null) rootEdit.setEnabled(false);
			return contentView;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments()!=null) { 
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}
			
			// Fallback so the view building in a can read servers fields without a null check.
			if (servers==null) servers = new DataSaveServers();
		}
		
		/**
		 * Returns true and shows one alert for the first failing check, in field order; every
		 * check uses the trimmed text.
		 */
		public boolean hasErrors() {
			try {
				if (rootEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
					return true;
				} 
				// The root must exist on this device only when connectInfo is null; otherwise any
				// non-blank path passes.
				if (!FileUtils.fileExists(rootEdit.getText().toString().trim()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
					return true;
				}
				if (mapNameEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid map name on the 'Specific' tab.");
					return true;
				}
				if (tagEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid tag name on the 'Specific' tab.");
					return true;
				}
				if (hostnameEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid hostname of the selectors on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Returns true when any trimmed field differs from the stored value. For example, a stored
		 * map name "gophermap" with the field holding " gophermap " counts as unchanged.
		 */
		public boolean hasChanges() {
			try {
				if (!rootEdit.getText().toString().trim().equals(servers.general_root)) return true;
				else if (!mapNameEdit.getText().toString().trim().equals(servers._gopher_map)) return true;
				else if (!tagEdit.getText().toString().trim().equals(servers._gopher_tag)) return true;
				else if (!hostnameEdit.getText().toString().trim().equals(servers._gopher_hostnameselectors)) return true;
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Writes the trimmed field values into the given object and returns that same object; save
		 * passes the activity's servers.
		 */
		public DataSaveServers saveTo(DataSaveServers servers) {
			try {
				servers.general_root = rootEdit.getText().toString().trim();
				servers._gopher_map = mapNameEdit.getText().toString().trim();
				servers._gopher_tag = tagEdit.getText().toString().trim();
				servers._gopher_hostnameselectors = hostnameEdit.getText().toString().trim();	
			} catch (Exception e) {}
			return servers;
		}
		
		@Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }
		
		final class BrowseListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {   
	        	// The picker opens at the stored root, not at the text now in rootEdit, and it
	        	// gets connectInfo.
	        	AlertDialog.Builder dialog = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
	            dialog.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Only the positive button copies the chosen folder into the field; the
	                    // entry itself changes only when save runs.
	                    rootEdit.setText(folderPicker.getCurrentDir());
	                }
	            });
	            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	if (folderDialog!=null) {
	                		folderDialog.dismiss();
	                	}
	                }
	            });  
	            folderDialog = dialog.show();	
	        }
	    }
		final class HelpListener implements View.OnClickListener {
	        @Override
	        public void onClick(View v) {   
	        	// Lists the placeholder variables accepted in the hostname field next to plain
	        	// host names.
	        	NetworkUtils.showAlert(getActivity(), "Information", "You can enter a hostname or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%");
	        }
	    }
		
	}
	
			
	/**
	 * Called when the activity is first created.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any view is created.
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        /*		
		 * activityresult variables
        */
        try {
        	Bundle extras = getIntent().getExtras();
        	if (extras!=null) {
        		// Intent extras are read first; saved state below replaces them, so a recreated
        		// activity keeps the objects from onSaveInstanceState.
        		connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
        		servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");       		
        		miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
        		settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");        		
        	}        	
        } catch (Exception e) {}
        if (savedInstanceState!=null) {
        	try {
        		miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
        		connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
        		servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");  
        		settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");        		
        	} catch (Exception e) {}
        }
        if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
        // A null servers means a new entry, so it gets defaults: the type, port settings, a root
        // and four extension rules.
        if (servers==null) {
        	servers = new DataSaveServers();
        	servers.general_servertype = serverType;
        	// Receives connectInfo and the list of existing entries along with the new object.
        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        	
        	if (connectInfo==null) {
        		// The local root is the external storage path with a trailing "/"; if that fails,
        		// the root keeps the default of DataSaveServers.
        		try {servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";} catch (Exception e) {}
        	} else {
        		servers.general_root = "/";
        	}
        	
        	try {        	
	        	DataSaveServersOther newDSSO = new DataSaveServersOther();
	        	newDSSO.general_servertype = servers.general_servertype;
	        	// The ids are computed from the list as it stands, and each rule is added before
	        	// the next one's ids are made, so each later rule is derived from a list that
	        	// already holds the earlier ones.
	        	newDSSO.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
	        	newDSSO.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
	        	newDSSO.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
	        	newDSSO.general_name = "Rule1";
	        	newDSSO._gopher_transaction = "text";
	        	newDSSO._gopher_type = "0";
	        	newDSSO._gopher_regex = "^.*\\.txt$";
	        	servers.general_data_other.add(newDSSO);
	        	
	        	newDSSO = new DataSaveServersOther();
	        	newDSSO.general_servertype = servers.general_servertype;
	        	newDSSO.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
	        	newDSSO.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
	        	newDSSO.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
	        	newDSSO.general_name = "Rule2";
	        	newDSSO._gopher_transaction = "binary";
	        	newDSSO._gopher_type = "9";
	        	newDSSO._gopher_regex = "^.*\\.zip$";
	        	servers.general_data_other.add(newDSSO);
	        	
	        	newDSSO = new DataSaveServersOther();
	        	newDSSO.general_servertype = servers.general_servertype;
	        	newDSSO.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
	        	newDSSO.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
	        	newDSSO.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
	        	newDSSO.general_name = "Rule3";
	        	newDSSO._gopher_transaction = "binary";
	        	newDSSO._gopher_type = "I";
	        	// This pattern string holds two regexes joined by ";;", one for each letter case
	        	// of the extension.
	        	newDSSO._gopher_regex = "^.*\\.jpg$;;^.*\\.JPG$";
	        	servers.general_data_other.add(newDSSO);
	        	
	        	newDSSO = new DataSaveServersOther();
	        	newDSSO.general_servertype = servers.general_servertype;
	        	newDSSO.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
	        	newDSSO.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
	        	newDSSO.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
	        	newDSSO.general_name = "Rule4";
	        	newDSSO._gopher_transaction = "program";
	        	newDSSO._gopher_type = "7";
	        	newDSSO._gopher_regex = "^.*cgi$;;^.*cgi\\.bat$";
	        	servers.general_data_other.add(newDSSO);        
        	} catch (Exception e) {}
        }
        if (settings==null) settings = new DataSaveSettings();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);      
        getSupportActionBar().setTitle(title);
        // Passed to the two-letter action bar calls above, which are shown only by name.
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit above the six tabs keeps every tab fragment alive, so the position-based lookups
        // in validate, hasUnsavedChanges and save can find all of them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);	
        
        // preparing the arguments
        pagerAdapter = new TabPagerAdapter(this, pager);

        // One bundle instance is shared by all six tabs, so each starts from the same servers,
        // connectInfo, list and settings.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);        
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);  

        // The order of these calls fixes each tab's position, which the lookups counted up from 0
        // in validate, hasUnsavedChanges and save depend on.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);              
	    pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, args);
	    pagerAdapter.addTab(getSupportActionBar().newTab().setText("Extensions"), OtherFragment.class, args);
	    pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
	    pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
	    pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);	        
	    
        if (savedInstanceState!=null) {
        	try {
        		// Restores the tab position that onSaveInstanceState stored under "tab".
        		try {getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));} catch (Exception e) {}
        	} catch (Exception e) {}
        }
        
    }
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 3 is the one onOptionsItemSelected treats as Save.
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
        if (item.getItemId() == 3) {   
        	// save runs only when validate reports no problem.
        	if (validate()==false) {
        		save();
        	}
        } else if (item.getItemId() == android.R.id.home) {
			// The home button takes the same path as the back key.
			confirmClose();
		} else {
    		return super.onOptionsItemSelected(item);
    	}
        return true;
    }
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the current tab position and the four data objects so onCreate can restore
			// them.
			int pos = getSupportActionBar().getSelectedNavigationIndex(); outState.putInt("tab", pos);
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Copies every tab into servers in tab order, stamps it, and returns it with RESULT_OK. Any
	 * exception, such as a missing tab, shows an alert and keeps the activity open.
	 */
	public void save() {
		try {
			int sigt = 0;
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, sigt++));			
			
			general.applyFormTo(servers);
			specific.saveTo(servers);
			other.attachOther(servers);
			ipfilter.copyAllowedIps(servers);
			startstop.shareStartStopRules(servers);
			notifications.attachNotifications(servers);
			
			// The creation time is set only while it is below 1, as in a new entry; the edit time
			// is set on every save.
			if (servers.statistics_created<1) servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers",servers);
			returnIntent.putExtra("_servertype",serverType);
			setResult(RESULT_OK, returnIntent);    		
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
    }
	
	/**
	 * Asks only when hasUnsavedChanges returns true; otherwise it finishes at once with
	 * RESULT_CANCELED.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()==true) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// The dialog's Save takes the same validate-then-save path as the menu item,
			    	// so a failed validation leaves the activity open.
			    	if (validate()==false) {
			    		save();
			    	}
			    }
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Disregard drops all tab edits and finishes with RESULT_CANCELED and no data.
					viewServerGopher.this.setResult(RESULT_CANCELED, null);
					viewServerGopher.this.finish();
				}
			})
			.setCancelable(true)
			.create()
			.show();
		} else {
			viewServerGopher.this.setResult(RESULT_CANCELED, null);
			viewServerGopher.this.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through confirmClose instead of finishing at once.
		confirmClose();
    }  
}
