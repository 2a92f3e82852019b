/*
 * Edits the settings of one syslog server across five tabs (General, Specific, Allowed IP,
 * Start/Stop, Notifications) and returns the result to the calling activity. onCreate restores the
 * server, its connection info, a list of other servers and the app settings from the intent or
 * from saved state, fills in defaults for a new server, and gives all four to every tab in one
 * argument bundle. Saving and closing both find the live tab fragments by pager position: isValid
 * and hasUnsavedChanges poll each tab in order, and save has each tab write its fields into
 * servers before returning it with RESULT_OK.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerSyslog extends AppCompatActivity {
	
	String title = "Syslog Server";
	/**
	 * Written into general_servertype for a new server and sent back as the "_servertype" extra on
	 * save.
	 */
	String serverType = "syslog1";

    /**
     * When null, a new server's log file defaults to a path under external storage; otherwise it
     * defaults to a root-relative path.
     */
    DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	
	ViewPager viewPager;
	TabPagerAdapter tabAdapter;

	

	//"Specific" tab: syslog logging options
	public static class SpecificFragment extends Fragment {
		/**
		 * Loaded from the "_DataSaveServers" argument; it is both the checkbox's initial value and
		 * the baseline for hasUnsavedChanges.
		 */
		DataSaveServers servers = null;

		//controls
		ViewFactory viewFactory = new ViewFactory();

		CheckBox logToLogCheckBox;

		public SpecificFragment() {
			new ServerBrowser();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout content = viewFactory.createVerticalLayout(getActivity());

			ScrollView scrollView = viewFactory.createScrollView(getActivity());

			//Setup other
			LinearLayout margin = viewFactory.createVerticalLayout(getActivity());
			margin.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(margin);

			content.addView(scrollView);


			//Setup log to log
			margin.addView(viewFactory.createSectionHeader(getActivity(), "Log to log"));
			// The checkbox starts from the stored flag, so an untouched tab reports no changes.
			logToLogCheckBox = viewFactory.createCheckBox(getActivity(), "Enable logging to log if enabled for this server", servers._syslog_logtolog);
			margin.addView(logToLogCheckBox);


			return content;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Missing or unreadable arguments are ignored; the null check below supplies a fresh
			// object instead.
			try {
				if (getArguments()!=null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}

			if (servers==null)
				servers = new DataSaveServers();
		}
		
		
		
		/**
		 * Returns true when the tab is invalid, not when it is valid, matching how the activity's
		 * isValid treats every tab.
		 */
		public boolean isSpecificInvalid() {
			try {
				// Log-to-log is the only logging method offered here, so unchecking it leaves no
				// method enabled.
				if (!logToLogCheckBox.isChecked()) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one logging method on the 'Specific' tab.");
					return true;
				}
				return false;
			} catch (Exception e) {
				// Any exception, such as the checkbox not yet created, is reported and counted as
				// invalid.
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
		}
		
		public boolean hasUnsavedChanges() {
			try {
				// Compares the current checkbox state with the value loaded from the arguments; an
				// exception counts as no change.
				if (logToLogCheckBox.isChecked()!=servers._syslog_logtolog)
					return true;
			} catch (Exception e) {}
			
			return false;
		}
		
		/**
		 * Mutates and returns the same object it receives, so the caller can use either reference.
		 */
		public DataSaveServers applyTo(DataSaveServers servers) {
			try {
				servers._syslog_logtolog = logToLogCheckBox.isChecked();
			} catch (Exception e) {}
			return servers;
		}
	}
	
	
	
	
	/**
	 * Returns true when any tab reports a problem; callers save only when this returns false.
	 */
	public boolean isValid() {
		try {
			// Positions 0 to 4 follow the order of the addTab calls in onCreate, so reordering
			// tabs means changing these indices in all three lookup methods.
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			// Checks stop at the first tab that reports a problem, so later tabs are not checked
			// in that pass.
			if (general.validateForm())
				return true;

			if (specific.isSpecificInvalid())
				return true;

			if (ipfilter.isRestricted())
				return true;
			
			if (startstop.hasErrors())
				return true;
			
			if (notifications.checkRequirements())
				return true;
		} catch(Exception e) {
			// Any exception, such as a fragment lookup returning null, blocks saving and is shown
			// to the user.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}

		return false;
	}
	
	/**
	 * True when any tab differs from its loaded values; an exception ends the check with false, so
	 * the screen then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			if (general.hasFormChanges())
				return true;
			
			if (specific.hasUnsavedChanges())
				return true;
			
			if (ipfilter.isDataChanged())
				return true;
			
			if (startstop.isModified())
				return true;
			
			if (notifications.hasChanges())
				return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}


	@Override
	public void onBackPressed() {
		// Routes the back key through the unsaved-changes prompt instead of finishing at once.
		confirmClose();
	}
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and before any view is created.
		ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		try {
			if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}

		// Read after the intent extras, so on recreation the saved values replace those from the
		// intent.
		if (savedInstanceState!=null) {
			try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}

		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();

		// A new server gets its type, port settings from ServerTypes and a default log file
		// location.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			if (connectInfo==null)
				try { servers._syslog_logtofile_fileloc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/serversultimatesyslog.log"; } catch (Exception e) {}
			else
				servers._syslog_logtofile_fileloc = "/serversultimatesyslog.log";
		}
		if (settings==null)
			settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// The limit of 20 exceeds the five tabs, so every tab fragment stays created, which the
		// lookups by position rely on.
		viewPager.setOffscreenPageLimit(20);
		// The pager uses R.id.pager as its id, the same id used when building each tab's lookup
		// tag.
		setContentView(viewPager);
		
		
		
		tabAdapter = new TabPagerAdapter(this, viewPager);

		//all tabs share the same arguments
		Bundle bd = new Bundle();
		bd.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bd.putSerializable("_DataSaveServers", servers);
		bd.putSerializable("_DataSaveServersMini_Array", miniServers);
		bd.putSerializable("_DataSaveSettings", settings);

		//GENERAL
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bd);

		//SPECIFIC
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, bd);

		//IP FILTER
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bd);

		//START/STOP
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bd);

		//NOTIFICATIONS
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bd);

		// Restores the tab index that onSaveInstanceState stored under "tab".
		if (savedInstanceState!=null) {
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
		}
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the Save action matched in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
			// Save runs only when no tab reports a problem; otherwise the screen stays open.
			if (!isValid())
				save();
        } else if (item.getItemId() == android.R.id.home) {
        	// The Up button gets the same unsaved-changes handling as the back key.
        	confirmClose();
		} else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    	 
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			// servers still holds what onCreate loaded, since form values are written into it only
			// by save, which then finishes.
			savedInstanceState.putSerializable("_DataSaveServers", servers);
			savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
			savedInstanceState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		
		super.onSaveInstanceState(savedInstanceState);
	}





	/**
	 * Each tab copies its form values into servers in tab order; any exception shows an alert and
	 * keeps the screen open without a result.
	 */
	public void save() {
		try {
			ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			
			IpFilterFragment ipfilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			general.applyFormTo(servers);
			
			servers = specific.applyTo(servers);

			ipfilter.copyAllowedIps(servers);

			startstop.shareStartStopRules(servers);
			
			notifications.attachNotifications(servers);

			// The creation time is stamped only when unset, e.g. 0 for a new server, while the
			// edit time is updated on every save, both in milliseconds.
			if (servers.statistics_created<1) {
				servers.statistics_created = new Date().getTime();
			}
			servers.statistics_edited = new Date().getTime();

			// The caller receives the edited server and its type with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);

			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/**
	 * Finishes with RESULT_CANCELED at once when nothing changed; otherwise asks whether to save
	 * or discard.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
				 	.setTitle("Save")
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// Uses the same validation as the Save menu item; if a tab is invalid
				        	// the dialog closes and editing continues.
				        	if (!isValid())
			    				save();
				        }
				    })
				    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// Discarding returns no intent, so the caller gets only the cancel
				        	// code.
				        	setResult(Activity.RESULT_CANCELED, null);
			    			finish();
				        }
				    })
					.setCancelable(true)
					.create().show();
		} else {
			// With nothing changed there is nothing to return, so the caller gets RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
