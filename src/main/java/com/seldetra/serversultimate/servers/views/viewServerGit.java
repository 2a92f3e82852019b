/*
 * Builds the editing screen for one Git server entry as a pager of eight tabs, collects the tab
 * fragments' edits into a DataSaveServers, and returns it to the calling activity. onCreate takes
 * the entry, connection info, sibling entries and settings from the intent or the restored state,
 * fills in defaults for a new entry, and passes one shared argument Bundle to every tab.
 * Validation, change detection and saving then look up each tab fragment by the pager id and its
 * tab position, so tab order and those positions must stay in step. GitSpecificFragment edits only
 * the root folder; saveServer chains every tab's writer over the same object.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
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
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerGit extends androidx.appcompat.app.AppCompatActivity {
	ViewPager viewPager;
	TabPagerAdapter tabAdapter;
	String title = "Git Server";
	String serverType = "git1";
	/**
	 * Used by the tabs in place of the local storage root when the entry is edited against a
	 * remote connection; null means local.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The entry being edited; onSaveInstanceState stores this activity-held copy and saveServer
	 * rebuilds it from the tabs.
	 */
	DataSaveServers servers = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	DataSaveSettings settings = null;

	public viewServerGit() {
		new ServerBrowser();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
  		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		new PrefsStore(this);
		
		//get data from start activity
		try { if (getIntent().getExtras()!=null) {
			connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
			servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
			miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
			settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
		} } catch (Exception e) {}
		//get data from bundle
		if (savedInstanceState!=null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ee) {}
		}
		
		if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
		// A null entry means a new server: its type and ports are set, and the root becomes the
		// device storage path for local use or "/" when connection info is present.
		if (servers==null) {
			servers = new DataSaveServers(); 
			servers.general_servertype = serverType; 
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			
			if (connectInfo==null) {
				try { servers.general_root = FileUtils.getStoragePath(this); } catch (Exception e) {}
			} else {
				servers.general_root = "/";
			}

			// The Git entry starts with the SSH shell, SFTP, SCP and custom-command options
			// switched off.
			servers._ssh_enable_shell = false;
			servers._ssh_enable_sftp = false;
			servers._ssh_enable_scp = false;
			servers._ssh_command_custom = false;
		}
		
		if (settings==null) settings = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
		
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// 20 is above the eight tabs, so no page is torn down when off screen; the tag lookups in
		// the methods below need every fragment to still exist.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);
		
		tabAdapter = new TabPagerAdapter(this, viewPager);
		
		// One Bundle is shared by all tabs, so they all start from the same entry, connection
		// info, sibling list and settings.
		Bundle arguments = new Bundle();
		arguments.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		arguments.putSerializable("_DataSaveServers", servers);
		arguments.putSerializable("_DataSaveServersMini_Array", miniServers);
		arguments.putSerializable("_DataSaveSettings", settings);
		
		// The order of these calls fixes positions 0 to 7, which the lookups in
		// hasValidationErrors, hasUnsavedChanges and saveServer hard-code.
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("GIT Specific"), GitSpecificFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("SSH Specific"), viewServerSSH.SshSettingsFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Repositories"), OtherFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, arguments);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, arguments);
		
		// Get saved values
		if (savedInstanceState != null) {
			// Restores the tab position saved under "tab"; 0 is the default when the key is
			// missing.
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0)); } catch (Exception ee){}
		}
		
	}
	
	/**
	 * Returns true when saving must be blocked: the checks run tab by tab in order and stop at the
	 * first that returns true.
	 */
	public boolean hasValidationErrors() {
	    try {
	        // Each fragment is found by a tag built from R.id.pager and its tab position, e.g.
	        // position 1 gives the GIT Specific tab.
	        ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
	        GitSpecificFragment gitFragment = (GitSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
	        viewServerSSH.SshSettingsFragment sshFragment = (viewServerSSH.SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
	        OtherFragment otherFragment = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	        UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
	        IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
	        StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
	        NotificationsFragment notifyFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

	        if (generalFragment.validateForm()) return true;
	        if (gitFragment.hasGitRootError()) return true;
	        if (sshFragment.hasSpecificTabErrors()) return true;
	        if (otherFragment.checkRequirements()) return true;
	        if (usersFragment.validateUsers()) return true;
	        if (ipFilterFragment.isRestricted()) return true;
	        if (startStopFragment.hasErrors()) return true;
	        if (notifyFragment.checkRequirements()) return true;

	    } catch (Exception exc) {			
	        NetworkUtils.showAlert(viewServerGit.this, "Error", "An error occured during the validation: " + exc.getMessage());
	        return true;
	    }
	    return false;
	}

	
	/**
	 * Returns true as soon as any tab reports a difference from its starting values.
	 */
	public boolean hasUnsavedChanges() {
	    try {
	        ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
	        GitSpecificFragment gitFragment = (GitSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
	        viewServerSSH.SshSettingsFragment sshFragment = (viewServerSSH.SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
	        OtherFragment otherFragment = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	        UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
	        IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
	        StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
	        NotificationsFragment notifyFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

	        if (generalFragment.hasFormChanges()) return true;
	        if (gitFragment.hasRootChanged()) return true;
	        if (sshFragment.hasSpecificTabChanges()) return true;
	        if (otherFragment.hasChanges()) return true;
	        if (usersFragment.isModified()) return true;
	        if (ipFilterFragment.isDataChanged()) return true;
	        if (startStopFragment.isModified()) return true;
	        if (notifyFragment.hasChanges()) return true;

	    } catch (Exception exc) {
	    }
	    return false;
	}



	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item id 3 is the Save action handled in onOptionsItemSelected.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			// Saving runs only when every tab passes validation; otherwise the tab that failed has
			// already shown its alert.
			if (!hasValidationErrors()) saveServer();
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
        	// Stores the current tab under "tab" and the four data objects under the same keys
        	// onCreate reads back.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		    outState.putSerializable("_DataSaveServers", servers);
		    outState.putSerializable("_DataSaveServersMini_Array", miniServers);
		    outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ee) {}
        super.onSaveInstanceState(outState);
	}

	
	
	/**
	 * Each tab writes its fields into servers in turn and hands back the object the next tab
	 * builds on; a failure in any step shows an alert and leaves the screen open without a result.
	 */
	public void saveServer() {
	    try {
	        ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
	        GitSpecificFragment gitFragment = (GitSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
	        viewServerSSH.SshSettingsFragment sshFragment = (viewServerSSH.SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
	        OtherFragment otherFragment = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	        UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
	        IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
	        StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
	        NotificationsFragment notifyFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

	        servers = generalFragment.applyFormTo(servers);
	        servers = gitFragment.saveGitRoot(servers);
	        servers = sshFragment.saveSpecificTab(servers);
	        servers = otherFragment.attachOther(servers);
	        servers = usersFragment.shareUsers(servers);
	        servers = ipFilterFragment.copyAllowedIps(servers);
	        servers = startStopFragment.shareStartStopRules(servers);
	        servers = notifyFragment.attachNotifications(servers);

	        // A created time below 1, such as 0 on a new entry, is replaced with the current time;
	        // an existing entry keeps its original value.
	        if (servers.statistics_created < 1) {
	            servers.statistics_created = (new Date()).getTime();
	        }
	        servers.statistics_edited = (new Date()).getTime();

	        Intent resultIntent = new Intent();
	        resultIntent.putExtra("_DataSaveServers", servers);
	        resultIntent.putExtra("_servertype", serverType);
	        // -1 is Activity.RESULT_OK; the result carries the rebuilt entry and the "git1" type.
	        setResult(RESULT_OK, resultIntent);
	        finish();

	    } catch (Exception exc) {
	        NetworkUtils.showAlert(viewServerGit.this, "Error", "An error occured during the saving: " + exc.getMessage());
	    }
	}


	
	/**
	 * With no unsaved changes the screen closes at once with result 0, Activity.RESULT_CANCELED,
	 * and no data.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(viewServerGit.this);
			dialog.setTitle("Save");
			dialog.setMessage("Do you want to save or disregard all the made changes and close?");
			dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// If validation fails the dialog still closes and the screen stays open so the
					// errors can be corrected.
					if (!hasValidationErrors()) {
						saveServer();
					}
				}
			});
			dialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			});
			// Cancelling by back press or touching outside only dismisses the dialog and keeps
			// editing.
			dialog.setCancelable(true);
			AlertDialog aDialog = dialog.create();
			aDialog.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	

	/**
	 * Holds the Git root folder field and supplies the GIT Specific tab's validation, change check
	 * and save step.
	 */
	public static class GitSpecificFragment extends Fragment {
	    ViewFactory viewFactory = new ViewFactory();
	    ServerBrowser folderPicker = new ServerBrowser();
	    DataSaveServers connectInfo = null;
	    DataSaveServers servers = null;
	    AlertDialog folderDialog = null;
	    EditText rootEdit;

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout container_design = viewFactory.createVerticalLayout(getActivity());
	        ScrollView scrollView = viewFactory.createScrollView(getActivity());
	        LinearLayout container_content = viewFactory.createVerticalLayout(getActivity());
	        container_content.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
	        scrollView.addView(container_content);
	        container_design.addView(scrollView);

	        container_content.addView(viewFactory.createSectionHeader(getActivity(), "Git root folder"));
	        
		    rootEdit = viewFactory.createEditText(getActivity(), servers.general_root);
	        container_content.addView(rootEdit);

	        Button browseFolder = viewFactory.createWeightedButton(getActivity());
	        browseFolder.setText("Browse");
	        browseFolder.setOnClickListener(new BrowseClickListener());
	        container_content.addView(browseFolder);

	        // With connection info present the field cannot be typed in, but the Browse button
	        // stays active and can still set its text.
	        if (connectInfo != null) rootEdit.setEnabled(false);

	        return container_design;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        try {
	            if (getArguments() != null) {
	                servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
	                connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
	            }
	        } catch (Exception e) {}

	        if (servers == null) servers = new DataSaveServers();
	    }

	    /**
	     * Shows an alert and returns true for an empty or, in local mode, non-existent root; the
	     * alert names the 'Specific' tab.
	     */
	    public boolean hasGitRootError() {
	        boolean hasError = false;
	        try {
	            // Check if Git root is empty
	            if (rootEdit.getText().toString().trim().equals("")) {
	                hasError = true;
	            }

	            // Check that the folder exists when there is no connect info
	            else if (!FileUtils.fileExists(rootEdit.getText().toString().trim()) && connectInfo == null) {
	                hasError = true;
	            }
	        } catch (Exception exc) {
	            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + exc.getMessage());
	            return true;
	        }

	        if (hasError) {
	            NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid Git root on the 'Specific' tab.");
	            return true;
	        }
	        return false;
	    }

	    /**
	     * Compares the trimmed text with the root the tab started with, so " /data " against
	     * "/data" is not a change; an unbuilt view makes this return false.
	     */
	    public boolean hasRootChanged() {
	        try {
	            if (!rootEdit.getText().toString().trim().equals(servers.general_root)) {
	                return true;
	            }
	        } catch (Exception exc) {
	        }
	        return false;
	    }

	    /**
	     * Writes the trimmed text into the given object, not the fragment's own copy; if that
	     * fails the root is left as it was.
	     */
	    public DataSaveServers saveGitRoot(DataSaveServers servers) {
	        try {
	            servers.general_root = rootEdit.getText().toString().trim();
	        } catch (Exception exc) {
	        }
	        return servers;
		}
		
		/**
		 * Opens the folder picker at the stored root rather than at the text currently typed,
		 * passing connection info so browsing follows the same local or remote mode.
		 */
		final class BrowseClickListener implements View.OnClickListener {
			public void onClick(View v) {
				AlertDialog.Builder dialog = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
				
				dialog.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the picker's choice is copied into the field; the entry changes
						// later, when saveServer calls saveGitRoot.
						rootEdit.setText(folderPicker.getCurrentDir());
					}
				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (folderDialog!=null) folderDialog.dismiss();
					}
				});
				// The shown dialog is kept so the Cancel handler can dismiss it.
				folderDialog = dialog.show();
			}
		}

	}
	
}
