/*
 * Runs a tabbed editor for a SIP server's settings and hands the edited DataSaveServers back to
 * its caller as the activity result. onCreate takes the server record, connection info,
 * mini-server list and settings from the launching intent, lets saved instance state override them
 * and fills in defaults. It then passes one shared bundle to five tab fragments held in a
 * ViewPager. Save, back and home all go through those fragments: each tab checks itself, writes
 * its fields into the record in a fixed order, or reports pending edits. SpecificTabFragment is
 * the SIP-only tab for server role, logging and a custom configuration folder.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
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

public class viewServerSIP extends AppCompatActivity {

	ViewPager viewPager;
	TabPagerAdapter tabAdapter;

	/**
	 * serverType is written into new records as general_servertype and returned with the result as
	 * the "_servertype" extra.
	 */
	String title = "SIP Server";
	String serverType = "sip1";

	/**
	 * connectInfo is never changed here; it is passed through the bundle to the tabs and kept
	 * across recreation.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	@Override
	public void onBackPressed() {		
		// Back never finishes the activity directly; confirmExit decides whether to prompt, save
		// or cancel.
		confirmExit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		// A failed cast or read is swallowed, which leaves the field null so the defaults below
		// take over.
		try {
			if (getIntent().getExtras()!=null) {				
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		
		// Saved state is read after the intent extras, so after recreation it overrides them.
		if (savedInstanceState!=null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) { }
		}
		
		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();
		
		// A fresh record is built only when neither source supplied one. Its type is set before
		// applyPortSettings receives it, and the returned object replaces the record.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		
		if (settings==null)
			settings = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The fragments are later looked up by tags built from R.id.pager and a tab index. An
		// offscreen limit of 20 is above the five tabs, so every tab fragment is kept for those
		// lookups.
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);
		
		tabAdapter = new TabPagerAdapter(this, viewPager);
		 
		// All five tabs get the same bundle. The order of the addTab calls below fixes the indexes
		// 0 to 4 that saveServer and the check methods pass to getSwitcherTag.
		Bundle myBundle = new Bundle();
		myBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		myBundle.putSerializable("_DataSaveServers", servers);
		myBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		myBundle.putSerializable("_DataSaveSettings", settings);
		
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, myBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, myBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, myBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, myBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, myBundle);

		// Restores the tab index that onSaveInstanceState stored under "tab".
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) { }
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
        // Item id 3 is the one onOptionsItemSelected treats as Save.
        MenuItemCompat.setShowAsAction(menu
        	.add(Menu.NONE, 3, Menu.NONE, "Save")
        	.setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Saving runs only when no tab reports a problem. The item counts as handled even when
		// validation stops the save.
		if (item.getItemId()==3) {
			if (!hasValidationErrors())
				saveServer();
			return true;
		} else if (item.getItemId()==android.R.id.home) {
			confirmExit();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {			
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) { }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Collects the edits from all five tabs into servers, stamps it and returns it with RESULT_OK.
	 * Any exception shows an alert and leaves the editor open with no result set.
	 */
	public void saveServer()
	{
		try
		{
			ServerGeneralFragment f1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment f2 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment f3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment f4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment f5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			// Each tab receives the record returned by the one before it and returns it again, so
			// the five calls form one chain in tab order.
			servers = f1.applyFormTo(servers);
			servers = f2.applyTo(servers);
			servers = f3.copyAllowedIps(servers);
			servers = f4.shareStartStopRules(servers);
			servers = f5.attachNotifications(servers);

			// The creation time is set only while it is still below 1, as on a new record, so
			// later saves keep the first value. The edit time is refreshed on every save, both in
			// milliseconds since the epoch.
			if (servers.statistics_created<1)
				servers.statistics_created=new Date().getTime();
			servers.statistics_edited=new Date().getTime();

			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
		}
		catch (Exception e)
		{
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Returns true at the first tab whose check returns true and skips the remaining tabs. An
	 * exception shows an alert and also returns true, so the save is blocked.
	 */
	public boolean hasValidationErrors() {		
		try {
			ServerGeneralFragment f1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment f2 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment f3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment f4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment f5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if (f1.validateForm())
				return true;
			if (f2.hasConfigErrors())
				return true;
			if (f3.isRestricted())
				return true;
			if (f4.hasErrors())
				return true;
			if (f5.checkRequirements())
				return true;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}		
		return false;
	}
	
	/**
	 * An exception here, for example from a tab that cannot be reached, returns false, and
	 * confirmExit then closes without asking.
	 */
	public boolean hasUnsavedChanges() {		
		try {
			ServerGeneralFragment f1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment f2 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment f3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment f4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment f5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if (f1.hasFormChanges())
				return true;
			if (f2.hasChanges())
				return true;
			if (f3.isDataChanged())
				return true;
			if (f4.isModified())
				return true;
			if (f5.hasChanges())
				return true;
		} catch (Exception e) { }		
		return false;
	}
	
	/**
	 * With pending edits the dialog offers Save, which saves only if validation passes and
	 * otherwise keeps the editor open, or Disregard, which returns RESULT_CANCELED. Without
	 * pending edits it cancels and closes at once.
	 */
	public void confirmExit() {
        if (hasUnsavedChanges()) {
        	 new AlertDialog.Builder(this)
                .setTitle("Save")
                .setMessage("Do you want to save or disregard all the made changes and close?")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (!hasValidationErrors())
							saveServer();
                    }
                })
                .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface arg0, int arg1) {
                        setResult(RESULT_CANCELED, null);
                        finish();
                    }
                }).setCancelable(true).create().show();

        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
		
	
	/**
	 * Shows the SIP-specific fields. onCreate loads servers and connectInfo from the "_DataSaveServers"
	 * and "_DataSaveServersConnectInfo" keys, and onCreateView then fills the widgets from
	 * servers. The activity reads the widgets through hasConfigErrors, hasChanges and applyTo.
	 */
	public static class SpecificTabFragment extends Fragment {

		LinearLayout logOptionsLayout;
		LinearLayout configOptionsLayout;
		
		/**
		 * Kept so the Cancel button of the folder browser can dismiss the dialog it belongs to.
		 */
		AlertDialog folderDialog = null;
		
		Spinner serverTypeSpinner;
		/**
		 * serverTypeLabels and serverTypeValues are parallel arrays, and the spinner position
		 * indexes both.
		 */
		String[] serverTypeLabels;
		String[] serverTypeValues;
		
		CheckBox loggingCheckBox;
		Spinner logLevelSpinner;
		String[] logLevelLabels;
		/**
		 * Parallel to logLevelLabels, so spinner position i stores logLevelValues[i].
		 */
		int[] logLevelValues;
		
		CheckBox customConfigCheckBox;
		EditText configRootEdit;
		
		ViewFactory viewFactory = new ViewFactory();
		ServerBrowser folderPicker = new ServerBrowser();
		
	    DataSaveServers connectInfo = null;
	    DataSaveServers servers = null;
		
		@Override
		public void onDestroy()
	    {
	        super.onDestroy();
	    }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
						
			LinearLayout view = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView s = viewFactory.createScrollView(getActivity());
			LinearLayout inlayout = viewFactory.createVerticalLayout(getActivity());
			inlayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			s.addView(inlayout);
			view.addView(s);
			
			logOptionsLayout = viewFactory.createVerticalLayout(getActivity());
			configOptionsLayout = viewFactory.createVerticalLayout(getActivity());
						
			inlayout.addView(viewFactory.createSectionHeader(getActivity(), "Server type"));
			
			serverTypeLabels = new String[] {"Registrar","Redirect","Proxy","Stateful proxy"};	
			serverTypeValues = new String[] {"registrar","redirect","proxy","statefulproxy"};			
			serverTypeSpinner = viewFactory.createSpinner(getActivity(), serverTypeLabels);
			inlayout.addView(serverTypeSpinner);
			
			// Selects the entry whose value equals the stored type. A stored value outside the
			// four leaves the spinner on its initial entry, and applyTo would then save that
			// entry.
			for (int i=0; i<serverTypeValues.length; i++) {
				if (serverTypeValues[i].equals(servers._sip_servertype)) {
					serverTypeSpinner.setSelection(i);
					break;
				}
			}
			
			
			inlayout.addView(viewFactory.createSpacer(getActivity()));
			inlayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));

			loggingCheckBox = viewFactory.createCheckBox(getActivity(), "Enable logging", servers._sip_log_enable);
			inlayout.addView(loggingCheckBox);
			
			// Shows or hides the log options as the box changes. The check below sets the starting
			// state, because the listener fires only on a change.
			loggingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            if (isChecked) {
		        		logOptionsLayout.setVisibility(View.VISIBLE);
		        	} else {
		        		logOptionsLayout.setVisibility(View.GONE);
		        	}					
				}
			});
			if (!servers._sip_log_enable) {
				logOptionsLayout.setVisibility(View.GONE);
			}
			inlayout.addView(logOptionsLayout);
			
			logOptionsLayout.addView(viewFactory.createSpacer(getActivity()));
			logOptionsLayout.addView(viewFactory.createTextView(getActivity(), "Log level"));

			// For example, a stored level of 5 matches index 2 and selects "Low level (5)". A
			// level outside {1, 3, 5, 9} matches nothing and keeps the initial selection.
			logLevelLabels = new String[] {"High level (1)","Medium level (3)","Low level (5)","Lowest level (9)"};
			logLevelValues = new int[] {1, 3, 5, 9};			
			logLevelSpinner = viewFactory.createSpinner(getActivity(), logLevelLabels);
			logOptionsLayout.addView(logLevelSpinner);
			
			for (int i=0; i<logLevelValues.length; i++) {
				if (logLevelValues[i]==servers._sip_log_level) {
					logLevelSpinner.setSelection(i);
					break;
				}
			}
			
			
			inlayout.addView(viewFactory.createSpacer(getActivity()));
			inlayout.addView(viewFactory.createSectionHeader(getActivity(), "Configuration"));
			inlayout.addView(viewFactory.createTextView(getActivity(), "Set the option below to get access to all the options you can set in the configuration file. After you start the server and the configuration file doesn't exist in the given folder it will be created."));

			customConfigCheckBox = viewFactory.createCheckBox(getActivity(), "Set custom configuration file location", servers._sip_conf_enablecustom);
			inlayout.addView(customConfigCheckBox);
			
			// Turning the option on reveals the folder field and shows an information alert each
			// time. Turning it off only hides the field.
			customConfigCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            if (isChecked) {
		        		configOptionsLayout.setVisibility(View.VISIBLE);
    				  NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location the configuration file will be created if it can't be found on the location. Also, changing the port, network interface, etc of this server will not work since you can now set it inside the configuration file (which will be created on startup if not existing).");
    			  } else {
		        		configOptionsLayout.setVisibility(View.GONE);
		        	}
				}
			});
			// The starting visibility must be set by hand, as for the log options above.
			if (!servers._sip_conf_enablecustom) {
				configOptionsLayout.setVisibility(View.GONE);
			}
			inlayout.addView(configOptionsLayout);
			
			configOptionsLayout.addView(viewFactory.createSpacer(getActivity()));
			configOptionsLayout.addView(viewFactory.createTextView(getActivity(), "Set configuration root folder"));

			configRootEdit = viewFactory.createEditText(getActivity(), servers._sip_conf_root);
			configOptionsLayout.addView(configRootEdit);
			Button configRootButton = viewFactory.createWeightedButton(getActivity());
			configRootButton.setText("Browse");
			// The Browse button opens the folder picker defined in FolderBrowseListener.
			configRootButton.setOnClickListener(new FolderBrowseListener());
			configOptionsLayout.addView(configRootButton);
						
			return view;
		}
	  	
	  	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        try {	        	
	        	if (getArguments()!=null) {	        		
		            servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
		            connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
	        	}
	        } catch (Exception e) { }
	        if (servers==null) {
	        	servers = new DataSaveServers();
	        }
	    }
	  	
	  	/**
	  	 * The browser starts at the stored _sip_conf_root, not at the text currently in the field.
	  	 * "Select folder" copies the picker's current directory into configRootEdit.
	  	 */
	  	final class FolderBrowseListener implements View.OnClickListener {
	        public void onClick(View v) {
	        	AlertDialog.Builder dialcd = folderPicker.createFileBrowserDialog(getActivity(), "Select folder", null, servers._sip_conf_root, connectInfo);
				dialcd.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						configRootEdit.setText(folderPicker.getCurrentDir());
					}
				});
				dialcd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (folderDialog!=null) { folderDialog.dismiss(); }
					}
				});
				folderDialog = dialcd.show();
	        }
	    }
	  	
		/**
		 * These checks apply only while the custom configuration box is ticked. A blank or
		 * space-only root always fails. A root for which FileUtils.fileExists is false fails only
		 * when connectInfo is null. Each failure shows its own alert and returns true.
		 */
		public boolean hasConfigErrors() {
			try
			{
	        	if (customConfigCheckBox.isChecked() && configRootEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid configuration root on the 'Specific' tab.");
					return true;
	        	}
				if (customConfigCheckBox.isChecked() && !FileUtils.fileExists(configRootEdit.getText().toString().trim()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid configuration root on the 'Specific' tab.");
					return true;
			    }
	        	return false;
			} catch (Exception e) { NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage()); return true; }		
		}
		
		/**
		 * Compares each widget with the value stored in this fragment's record, using the trimmed
		 * folder text. An exception counts as no change.
		 */
		public boolean hasChanges() {
			try
			{
				if (!serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._sip_servertype))
					return true;
				if (loggingCheckBox.isChecked()!=servers._sip_log_enable)
					return true;
				if (logLevelValues[logLevelSpinner.getSelectedItemPosition()]!=servers._sip_log_level)
					return true;
	        	if (customConfigCheckBox.isChecked()!=servers._sip_conf_enablecustom)
	        		return true;
	        	if (!configRootEdit.getText().toString().trim().equals(servers._sip_conf_root))
	        		return true;	    
			} catch (Exception e) { }
			return false;
		}
				
		/**
		 * Writes into the record passed in, not into this fragment's own servers, and trims the
		 * folder text. If an exception occurs, the record is returned with only the fields written
		 * before it.
		 */
		public DataSaveServers applyTo(DataSaveServers servers) {
			try
			{
				servers._sip_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];
				
				servers._sip_conf_enablecustom = customConfigCheckBox.isChecked();
				servers._sip_log_enable = loggingCheckBox.isChecked();
				servers._sip_log_level = logLevelValues[logLevelSpinner.getSelectedItemPosition()];
				servers._sip_conf_root = configRootEdit.getText().toString().trim();
			} catch (Exception e) { }
			return servers;
		}
	}
}
