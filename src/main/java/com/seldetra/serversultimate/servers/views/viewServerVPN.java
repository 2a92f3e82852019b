/*
 * Lets the user edit one VPN server record and hand it back to the caller. The activity loads the
 * record, summaries of the other servers, connection info and settings from the Intent or from
 * saved state. It fills in defaults for a new record and shows five tab fragments in a ViewPager,
 * all given one shared Bundle. Saving validates the tabs in a fixed order, passes the record
 * through each tab so it can copy in its fields, and returns it with RESULT_OK. The nested
 * Specific tab builds the VPN form, detects changes, copies values back, and exports a client
 * config and keys to a zip on a worker thread.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class viewServerVPN extends AppCompatActivity {

	String title = "VPN Server";
	/**
	 * Type tag written into a newly created record and returned beside the saved record under
	 * '_servertype'. The Specific tab's subnet clash check compares general_servertype, so only
	 * servers of this same type count as clashes.
	 */
	String serverType = "vpn1";
	
	/**
	 * Builds the message dialogs used in the startup chain. Its dontShowAgainBox is read when
	 * Continue is pressed, and that value is stored as the matching don't-show-again preference.
	 */
	ServerBrowser dialogs = new ServerBrowser();
	/**
	 * When non-null, the root and CPU checks use its _info_isrooted and _info_cpuabi instead of
	 * probing this device. The Specific tab then takes the server IP from its general_ip and does
	 * not offer the client export section.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The record being edited. saveServer replaces it with each tab's returned object in turn, and
	 * onSaveInstanceState stores it so a recreated activity resumes from it.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Summaries of the stored servers, passed to every tab. The Specific tab scans them to reject
	 * a subnet already used by another server of the same type. The field is never null once
	 * onCreate has run.
	 */
	ArrayList<DataSaveServersMini> serversMini = null;

	ViewPager pager;
	TabPagerAdapter pagerAdapter;
	/**
	 * Holds the three don't-show-again flags for the startup dialogs.
	 */
	PrefsStore prefs;
	
	/* (non-Javadoc)
	 * Validate all forms and tabs before saving.
	 */
	public boolean hasValidationErrors() {
		// Asks the tabs in the order General, Specific, Users, Start/Stop, Notifications and stops
		// at the first one that reports an error, so only that tab's alert appears. True means
		// saving must not go ahead. Any exception thrown while fetching or casting a tab, or
		// inside a check, is shown in an alert and also counts as an error, so a failing tab
		// blocks the save rather than being skipped.
		try {
			// Each tab is fetched by the tag that NetworkUtils.getSwitcherTag builds from the
			// pager id and a position. Positions 0 to 4 must match the addTab order in onCreate,
			// and the same mapping is repeated in hasUnsavedChanges and saveServer, so reordering
			// tabs means changing all three.
			ServerGeneralFragment frag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment ser = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment serc = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment frag1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment frag2 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			if (frag.validateForm())
				return true;
			if (ser.validateSpecificTab())
				return true;
			if (serc.validateUsers())
				return true;
			if (frag1.hasErrors())
				return true;
			if (frag2.checkRequirements())
				return true;
			return false;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	/* (non-Javadoc)
	 * Check whether user has made unsaved changes to tabs.
	 */
	public boolean hasUnsavedChanges() {
		// Returns true as soon as any tab reports a change, checking in the same tab order as
		// validation. An exception here yields false, so closeScreen then finishes with
		// RESULT_CANCELED without asking.
		try {
			ServerGeneralFragment frag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment ser = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment serc = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment frag1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment frag2 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			if (frag.hasFormChanges())
				return true;
			if (ser.hasUnsavedChanges())
				return true;
			if (serc.isModified())
				return true;
			if (frag1.isModified())
				return true;
			if (frag2.hasChanges())
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * Navigate Android Back-Button.
	 */
	@Override
	public void onBackPressed() {
		// Routes the back key through closeScreen so that unsaved edits bring up the
		// Save/Disregard prompt instead of leaving at once.
		closeScreen();
	}
	
	/* (non-Javadoc)
	 * Bind data to activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(this);
		
		try {
			// Intent extras are read first. A missing key yields null, and a value of the wrong
			// type throws a ClassCastException that the empty catch swallows, leaving the defaults
			// further down to fill the gap.
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		try {
			// Saved state is read second and overrides the extras, so after recreation the objects
			// stored by onSaveInstanceState win over the ones originally passed in. A key missing
			// from the saved state sets its field back to null, and the defaults below then apply.
			if (savedInstanceState!=null) {
				serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		if (serversMini==null)
			serversMini = new ArrayList<DataSaveServersMini>();
		// A null record means a new server. It gets this screen's type, port values from
		// ServerTypes.applyPortSettings (which is given the connection info and the other
		// servers), and a root default.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
			// The root default follows connectInfo when present and the local device otherwise.
			// Traces: connectInfo null and device rooted gives true; connectInfo null and not
			// rooted gives false; connectInfo present with _info_isrooted false gives false;
			// present and true gives true. Because of short-circuiting, isDeviceRooted runs only
			// when connectInfo is null.
			if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
				if (connectInfo==null || connectInfo._info_isrooted)
					servers.general_useroot = true;
				else
					servers.general_useroot = false;
			} else
				servers.general_useroot = false;
		}
		// Settings default to a fresh object so the tab Bundle never carries null for them.
		if (settings==null)
			settings = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The pager is created in code and given R.id.pager because the tags used to fetch the tab
		// fragments are built from this id. A different id would no longer match those tags.
		pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is more than the five tabs, so every tab fragment and its views stay
        // alive. Validation, change detection and saving read the views of all tabs, including
        // tabs the user never opened.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        
        pagerAdapter = new TabPagerAdapter(this, pager);
		
		// One Bundle is handed to all five tabs, and each reads the same four keys under the names
		// used for the Intent extras.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", serversMini);
		bundle.putSerializable("_DataSaveSettings", settings);
        
		// The tab order here fixes positions 0 to 4, which the lookups in hasValidationErrors,
		// hasUnsavedChanges and saveServer rely on.
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);
        
		// On recreation the 'tab' value stored by onSaveInstanceState is applied and the startup
		// warning dialogs are not shown again. Any failure while applying it is ignored.
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception p) {}
		} else {
			// First open only. A rooted target, judged by the same rule as the useroot default,
			// goes straight to the architecture check. Otherwise a non-root warning is shown
			// unless its don't-show-again flag is set.
			if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
				if (connectInfo==null || connectInfo._info_isrooted) {
					checkArchitecture();
					return;
				}
			}
			if (!prefs.getBoolean("vpn1_edf43t", false)) {
				AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "It seems like your device isn't rooted so the VPN server will probably not work. Only continue if you know what you are doing.");
		        // Only the Continue button stores the check box state as the flag and leads on to
		        // checkArchitecture. Dismissing the dialog any other way ends the chain there.
		        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean value = dialogs.dontShowAgainBox.isChecked();
						prefs.putBoolean("vpn1_edf43t", value);
						checkArchitecture();
					}
		        });
		        alert.show();
			} else
				checkArchitecture();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        	// Adds a single Save action with item id 3, shown in the bar with its text when there
        	// is room. onOptionsItemSelected matches the same id.
        	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs the full cross-tab validation first and saves only when nothing failed. The
		// home arrow uses closeScreen, just like the back key. Any other item goes to the
		// superclass, whose result is returned unchanged.
		if (item.getItemId()==3) {
			if (!hasValidationErrors())
				saveServer();
		} else if (item.getItemId()==android.R.id.home) {
			closeScreen();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stores the 'tab' value and the four objects under the keys onCreate reads back. Any
			// exception while storing is ignored so that the superclass call still happens.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", serversMini);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch(Exception e) {}
        super.onSaveInstanceState(outState);
	}
	
	public void saveServer() {
		try {
			// Order matters here. The record passes through General, Specific, Users, Start/Stop
			// and Notifications, and each tab receives the object the previous one returned, so a
			// later tab's write to a shared field wins. Validation is expected to have run
			// already; this method itself is guarded only by the catch.
			ServerGeneralFragment frag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment ser = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment serc = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment frag1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment frag2 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			servers = frag.applyFormTo(servers);
			servers = ser.copySettingsTo(servers);
			servers = serc.shareUsers(servers);
			servers = frag1.shareStartStopRules(servers);
			servers = frag2.attachNotifications(servers);
			// statistics_created is set only once: a value below 1, such as 0, counts as never set
			// and receives the current epoch milliseconds, while an existing record keeps its
			// earlier value. statistics_edited is refreshed on every save.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			// The result carries the updated record and this screen's type, and the caller reads
			// them together with RESULT_OK. finish runs only when every step above succeeded.
			Intent intent = new Intent();
	        intent.putExtra("_DataSaveServers", servers);
	        intent.putExtra("_servertype", serverType);
	        setResult(RESULT_OK, intent);  
	        finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	public void closeScreen() {
		// With unsaved edits the user chooses. Save re-validates and saves, leaving the screen
		// open if validation fails. Disregard returns RESULT_CANCELED and finishes. Cancelling the
		// dialog keeps the user editing. With no edits the screen closes at once as cancelled.
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
            .setMessage("Do you want to save or disregard all the made changes and close?")
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!hasValidationErrors())
						saveServer();
                }
            })
            .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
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
	
	/* (non-Javadoc)
	 * Warn if the device isn't ARM based.
	 */
	@SuppressLint("NewApi")
	public void checkArchitecture() {
		// Uses Build.CPU_ABI before API 21 and, from 21 on, the first and most preferred entry of
		// Build.SUPPORTED_ABIS; the SuppressLint covers that guarded newer field. Lowercasing lets
		// 'armeabi-v7a' or 'arm64-v8a' match 'arm', while 'x86' or 'x86_64' do not.
		String abi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]).toLowerCase();
		// Same pattern as the root rule: when connectInfo is set, only its _info_cpuabi decides,
		// and otherwise the local ABI does. A match skips the warning and goes straight to
		// showVpnInformation.
		if (connectInfo!=null || abi.contains("arm")) {
			if (connectInfo==null || connectInfo._info_cpuabi.toLowerCase().contains("arm")) {
				showVpnInformation();
				return;
			}
		}
		// Non-ARM path: warn unless the flag is set, with a message that names the local ABI
		// string. Continue stores the flag and moves on to the information dialog.
		if (!prefs.getBoolean("vpn1_fi34urrt4t", false)) {
			AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '"+(connectInfo!=null ? connectInfo._info_cpuabi.toLowerCase() : abi)+"' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
	        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					boolean value = dialogs.dontShowAgainBox.isChecked();
					prefs.putBoolean("vpn1_fi34urrt4t", value);
					showVpnInformation();
				}
	        });
	        alert.show();
		} else
			showVpnInformation();
	}
	
	/* (non-Javadoc)
	 * Show general information about running the VPN server.
	 */
	public void showVpnInformation() {
		// Last step of the startup chain. The notice repeats on every new open until it is
		// confirmed with don't-show-again checked, because the flag is written with the check box
		// value only when Continue is pressed.
		if (!prefs.getBoolean("vpn1_dfhiueh4", false)) {
			AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "When running a VPN server you will need a configuration file and keys that the VPN client can use. On the bottom of the 'Specific' tab you can save those files, however, if you change server settings you need to save the client files again since they will have changed as well.\n\nAlso, the VPN Server requires 'ifconfig' to be installed on your device. If you don't have it you can install busybox from Play which will install 'ifconfig' automatically.\n\nFor more help have a look inside the app at Help>VPN Server or contact us.");
	        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					boolean value = dialogs.dontShowAgainBox.isChecked();
					prefs.putBoolean("vpn1_dfhiueh4", value);
				}
	        });
	        alert.show();
		}
	}
	
	/**
	 * Tab with all the specific server settings.
	 */
	static public class SpecificTabFragment extends Fragment {

		ViewFactory viewFactory = new ViewFactory();
		/**
		 * Builds the folder browser and save dialogs. After a dialog is confirmed, its
		 * getCurrentDir and filenameField supply the chosen location.
		 */
		ServerBrowser dialogHelper = new ServerBrowser();
		/**
		 * Holds the most recent browse or save dialog so that the Cancel buttons can dismiss it.
		 */
		AlertDialog activeDialog = null;
		
		/**
		 * These are filled in the override below from the shared tab Bundle. servers and
		 * serversMini fall back to empty objects, while connectInfo stays null when it is absent.
		 */
		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
		ArrayList<DataSaveServersMini> serversMini = null;
		
		// Layouts
		LinearLayout sectionsLayout;
		/**
		 * Each of these layouts holds the controls of one optional section and is shown only while
		 * its enabling check box is on. sectionsLayout instead holds all the secondary settings
		 * and is hidden while a custom directory is enabled. Visibility matters beyond looks,
		 * because validateSpecificTab checks only fields that are currently shown.
		 */
		LinearLayout redirectLayout;
		LinearLayout managementLayout;
		LinearLayout logLevelLayout;
		LinearLayout winsLayout;
		LinearLayout dnsLayout;
		LinearLayout muteLayout;
		LinearLayout maxClientsLayout;
		LinearLayout keepaliveLayout;
		LinearLayout customDirLayout;
		LinearLayout iptablesLayout;
		LinearLayout customStartLayout;
		LinearLayout ipForwardLayout;
		LinearLayout customRulesLayout;
		
		// Main controls
		Spinner ifconfigSpinner;
		/**
		 * Label and value arrays are parallel. The spinner shows the labels, and the selected
		 * position indexes the value array to get the string stored in the record. The protocol,
		 * tunnel type and password encryption spinners follow the same pattern.
		 */
		String[] ifconfigLabels;
		String[] ifconfigValues;
		
		Spinner protocolSpinner;
		String[] protocolLabels;
		String[] protocolValues;

		Spinner tunnelTypeSpinner;
		String[] tunnelTypeLabels;
		String[] tunnelTypeValues;
		
		EditText customDir;
		CheckBox customDirEnable;
		
		CheckBox useRootCheckBox;
		CheckBox ipForwardEnable;
		CheckBox ipForwardRemoveOnStop;
		CheckBox customStartEnable;
		CheckBox customIptablesEnable;
		CheckBox iptablesEnable;
		CheckBox iptablesRemoveOnStop;
		CheckBox deleteFilesOnStop;
		CheckBox compression;
		CheckBox clientCertNotNeeded;
		CheckBox duplicateCn;
		CheckBox clientToClient;
		CheckBox ifconfigPoolPersist;
		CheckBox reducePrivileges;
		CheckBox persistentKey;
		CheckBox hmacFirewall;
		CheckBox redirectGateway;
		CheckBox redirectBypassDhcp;
		CheckBox redirectLocal;
		CheckBox managementEnable;
		CheckBox managementLocalhost;
		
		EditText customStartCommand;
		EditText customIptablesRules;
		
		EditText clientServerIp;
		
		EditText subnetNetwork;
		EditText subnetMask;
		
		Spinner passwordEncryptionSpinner;
		String[] passwordEncryptionLabels;
		String[] passwordEncryptionValues;
		int encryptionSelections = 0;
		
		CheckBox keepaliveEnable;
		EditText keepalivePing;
		EditText keepaliveDownAfter;
		
		CheckBox maxClientsEnable;
		EditText maxClientsAmount;
		
		CheckBox muteEnable;
		EditText muteAmount;
		
		CheckBox pushDnsEnable;
		EditText dnsAddress1;
		EditText dnsAddress2;
		
		CheckBox pushWinsEnable;
		EditText winsAddress;
		
		CheckBox logLevelEnable;
		EditText logLevel;
		
		// Exporting data
		String zipFilePath = "";
		/**
		 * These paths are derived inside the export thread: the parent of getFilesDir, then
		 * 'vpnclient/' and 'vpnclient/temp/' under it. Each ends in a slash so file names can be
		 * appended directly.
		 */
		String baseDir = "";
		String vpnClientDir = "";
		String tempDir = "";
		/**
		 * Carries the failure text from the worker thread to the UI runnable that shows it.
		 */
		String errorMessage;
		Thread exportThread = null;
		/**
		 * True while an export runs, and SaveClickListener refuses a new export while it is set.
		 * It is cleared on failure in the worker, on success in the UI runnable, and by
		 * hideProgress.
		 */
		boolean exporting = false;		
		
		/* (non-Javadoc)
		 * Read the arguments and initialize variables.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The body reads the servers record, the server summaries and the connection info
			// under the keys the activity put in the shared tab Bundle. The fallbacks afterwards
			// let onCreateView read fields of servers and iterate serversMini without null checks.
			super.onCreate(savedInstanceState);
			try {
				if (getArguments()!=null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					serversMini = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}
			if (servers==null)
				servers = new DataSaveServers();
			if (serversMini==null)
				serversMini = new ArrayList<DataSaveServersMini>();			
			((viewServerVPN)getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		}
		
	    /**
	     * Validate all specific tab data.
	     * @return True on error.
	     * */
		public boolean validateSpecificTab() {
			// A field is checked only when isShown is true, which requires the field and all of
			// its ancestors to be visible, so hidden sections are skipped. For example, with a
			// custom directory enabled sectionsLayout is gone, so empty subnet, keepalive, client
			// limit, mute, DNS, WINS and log fields all pass. The first empty visible field shows
			// its alert and returns true. Text is trimmed, so whitespace alone counts as empty.
			try {
				
				// Custom start command
				if (customStartCommand.isShown() && customStartCommand.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom start command on the 'Specific' tab.");
					return true;
				}
				
				// Custom directory
				if (customDir.isShown() && customDir.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom directory on the 'Specific' tab.");
					return true;
				}
				
				// Subnet address
				if (subnetNetwork.isShown() && subnetNetwork.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid subnet network address on the 'Specific' tab.");
					return true;
				}
				if (subnetMask.isShown() && subnetMask.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid subnet mask address on the 'Specific' tab.");
					return true;
				}

				// Keepalive
				if (keepalivePing.isShown() && keepalivePing.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid keepalive ping value on the 'Specific' tab.");
					return true;
				}
				if (keepaliveDownAfter.isShown() && keepaliveDownAfter.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid keepalive down after value on the 'Specific' tab.");
					return true;
				}
				
				// Maximum allowed clients
				if (maxClientsAmount.isShown() && maxClientsAmount.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum amount of clients on the 'Specific' tab.");
					return true;
				}
				
				// Mute
				if (muteAmount.isShown() && muteAmount.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum log mute amount on the 'Specific' tab.");
					return true;
				}

				// DNS
				if (dnsAddress1.isShown() && dnsAddress1.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid dns address on the 'Specific' tab.");
					return true;
				}
				
				// WINS
				if (winsAddress.isShown() && winsAddress.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid wins address on the 'Specific' tab.");
					return true;
				}
				
				// IPTables rules
				if (customIptablesRules.isShown() && customIptablesRules.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter valid IPTables rules on the 'Specific' tab.");
					return true;
				}
				
				// Logging
				if (logLevel.isShown() && logLevel.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log level on the 'Specific' tab.");
					return true;
				}
				
				// Client server ip
				if (clientServerIp.isShown() && clientServerIp.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid client server IP on the 'Specific' tab.");
					return true;
				}
				
				// Subnet already used by another VPN server
				boolean nameInUse = false;
				for(int i=0; i<serversMini.size(); i++) {
					DataSaveServersMini serversMini_ = serversMini.get(i);
					if (serversMini_._vpn_subnet_network.trim().equalsIgnoreCase(subnetNetwork.getText().toString().trim()) && !serversMini_.general_uniqueid.equals(servers.general_uniqueid) && serversMini_.general_servertype.equals(servers.general_servertype)) {
						nameInUse = true;
						break;
					}
				}
				if (nameInUse) {
					NetworkUtils.showAlert(getActivity(), "Error", "The network you entered is already in use by another VPN server on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
				// Any exception during these checks is reported in an alert and treated as a
				// validation error, which blocks the save.
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
				return true;
			}
			return false;
		}
		
	    /**
	     * Check if any specific tab data has changed.
	     * @return True if has changes.
	     * */
		public boolean hasUnsavedChanges() {
			
			// The five numeric fields are parsed with the stored value as the fallback, so empty
			// or non-numeric text counts as unchanged. Example: with a stored ping of 10, an empty
			// field keeps 10 and reports no change, while ' 15 ' parses to 15 after trimming and
			// reports a change. copySettingsTo uses the same fallback, so what is compared matches
			// what would be saved.
			int _vpn_keepalive_pingevery_ = servers._vpn_keepalive_pingevery;
			try {
				_vpn_keepalive_pingevery_ = Integer.parseInt(keepalivePing.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_keepalive_downafter_ = servers._vpn_keepalive_downafter;
			try {
				_vpn_keepalive_downafter_ = Integer.parseInt(keepaliveDownAfter.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_maxclients_amount_ = servers._vpn_maxclients_amount;
			try {
				_vpn_maxclients_amount_ = Integer.parseInt(maxClientsAmount.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_mute_amount_ = servers._vpn_mute_amount;
			try {
				_vpn_mute_amount_ = Integer.parseInt(muteAmount.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_loglevel_level_ = servers._vpn_loglevel_level;
			try {
				_vpn_loglevel_level_ = Integer.parseInt(logLevel.getText().toString().trim()); } catch (Exception e) {}
			
			// Actually comparing everything.
			try {
				// Text fields are trimmed before comparing because copySettingsTo saves them
				// trimmed, so typing only surrounding spaces is not a change. Spinners compare the
				// value string at the selected position. Any exception while comparing is
				// swallowed and the method reports no change.
				if (	useRootCheckBox.isChecked()!=servers.general_useroot ||
						customStartEnable.isChecked()!=servers._vpn_customstartcommand_enable ||
						!customStartCommand.getText().toString().trim().equals(servers._vpn_customstartcommand_data) ||
						ipForwardEnable.isChecked()!=servers._vpn_ipforwarding_enable ||
						ipForwardRemoveOnStop.isChecked()!=servers._vpn_ipforwarding_removeonstop_enable ||
						iptablesEnable.isChecked()!=servers._vpn_iptables_enable ||
						customIptablesEnable.isChecked()!=servers._vpn_customiptables_enable ||
						!customIptablesRules.getText().toString().trim().equals(servers._vpn_customiptables_data_start) ||
						iptablesRemoveOnStop.isChecked()!=servers._vpn_iptables_data_removeonstop_enable ||
						customDirEnable.isChecked()!=servers._vpn_dir_custom_enable ||
						!customDir.getText().toString().trim().equals(servers._vpn_dir_custom_location) ||
						!ifconfigValues[ifconfigSpinner.getSelectedItemPosition()].equals(servers._vpn_ifconfig_location_type) ||
						!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(servers._vpn_protocol_type) ||
						!tunnelTypeValues[tunnelTypeSpinner.getSelectedItemPosition()].equals(servers._vpn_tunnel_type) ||
						!subnetNetwork.getText().toString().trim().equals(servers._vpn_subnet_network) ||
						!subnetMask.getText().toString().trim().equals(servers._vpn_subnet_subnetmask) ||
						keepaliveEnable.isChecked()!=servers._vpn_keepalive_enable ||
						_vpn_keepalive_pingevery_!=servers._vpn_keepalive_pingevery ||
						_vpn_keepalive_downafter_!=servers._vpn_keepalive_downafter ||
						maxClientsEnable.isChecked()!=servers._vpn_maxclients_enable ||
						_vpn_maxclients_amount_!=servers._vpn_maxclients_amount ||
						muteEnable.isChecked()!=servers._vpn_mute_enable ||
						_vpn_mute_amount_!=servers._vpn_mute_amount ||
						pushDnsEnable.isChecked()!=servers._vpn_push_dns_enable ||
						!dnsAddress1.getText().toString().trim().equals(servers._vpn_push_dns_address1) ||
						!dnsAddress2.getText().toString().trim().equals(servers._vpn_push_dns_address2) ||
						pushWinsEnable.isChecked()!=servers._vpn_push_wins_enable ||
						!winsAddress.getText().toString().trim().equals(servers._vpn_push_wins_address) ||
						!passwordEncryptionValues[passwordEncryptionSpinner.getSelectedItemPosition()].equals(servers._vpn_authentication_passwordencryption_type) ||
						managementEnable.isChecked()!=servers._vpn_management_enable ||
						managementLocalhost.isChecked()!=servers._vpn_management_localhost_enable ||
						redirectGateway.isChecked()!=servers._vpn_redirectgateway_enable ||
						redirectBypassDhcp.isChecked()!=servers._vpn_redirectgateway_bypassdhcp_enable ||
						redirectLocal.isChecked()!=servers._vpn_redirectgateway_local_enable ||
						logLevelEnable.isChecked()!=servers._vpn_loglevel_enable ||
						_vpn_loglevel_level_!=servers._vpn_loglevel_level ||
						clientToClient.isChecked()!=servers._vpn_clienttoclient_enable ||
						duplicateCn.isChecked()!=servers._vpn_duplicatecn_enable ||
						compression.isChecked()!=servers._vpn_compression_enable ||
						reducePrivileges.isChecked()!=servers._vpn_reducepriv_enable ||
						persistentKey.isChecked()!=servers._vpn_persistent_enable ||
						hmacFirewall.isChecked()!=servers._vpn_hmacfirewall_enable ||
						ifconfigPoolPersist.isChecked()!=servers._vpn_ifconfigpoolpersist_enable ||
						clientCertNotNeeded.isChecked()!=servers._vpn_clientcertnotneeded_enable ||
						deleteFilesOnStop.isChecked()!=servers._vpn_deletetempfilesafterstop_enable ||
						!clientServerIp.getText().toString().trim().equals(servers._vpn_client_server_ip)
						)
					return true;
			} catch (Exception e) {}
			
			return false;
		}
		
		/* (non-Javadoc)
		 * Recursively adds all files of a folder to the zip, relative to the base folder.
		 */
		private static final void addFolderToZip(File folder, File baseFolder, ZipOutputStream zip) throws Exception {
		    // Walks the tree depth first. Subdirectories get no entry of their own, only their
		    // files, and each entry name is the file's path with the base folder's path and one
		    // separator removed. Example: base '/d/vpnclient/temp' and file
		    // '/d/vpnclient/temp/sub/a.key' give 'sub/a.key'. The base File is built from a path
		    // ending in '/', which File normalises away, so the +1 skips exactly the separator.
		    File[] files = folder.listFiles();
		    byte[] buffer = new byte[8192];
		    int len;
		    for (int i = 0, length = files.length; i < length; i++) {
		        if (files[i].isDirectory()) {
		            addFolderToZip(files[i], baseFolder, zip);
		        } else {
		            FileInputStream in = new FileInputStream(files[i]);
		            try {
		            ZipEntry entry = new ZipEntry(files[i].getPath().substring(baseFolder.getPath().length() + 1));
		            zip.putNextEntry(entry);
		            // Copies the file through one 8 KB buffer that is reused for every file in
		            // this call. read returns -1 at end of file, which ends the loop before the
		            // stream is closed.
		            while (-1 != (len = in.read(buffer)))
		            	zip.write(buffer, 0, len);
		            } finally {
		            in.close();
		            }
		        }
		    }
		}
		
		private static DataSaveServers copyOf(DataSaveServers src) throws Exception {
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    ObjectOutputStream out = new ObjectOutputStream(bytes);
		    out.writeObject(src);
		    out.close();
		    return (DataSaveServers) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		
		/* (non-Javadoc)
		 * Start exporting all the client data to a zip file.
		 */
		public void exportClientData() {
			// Runs on the UI thread: it raises the busy flag and the indeterminate progress
			// indicator, then does all file work on a new thread. The thread fills the config from
			// the form's current values, so the zip reflects unsaved edits too.
			exporting = true;
			((viewServerVPN)getActivity()).setProgressBarIndeterminateVisibility(true);
			exportThread = new Thread(new Runnable() {
				public void run() {
					try {
						
						// Paths are rebuilt on every export. The version check looks for a file
						// named by DataStatic._version_vpnclient inside vpnclient/, so a missing
						// config.conf or a missing file for the current name causes
						// R.raw.datavpnclient to be unpacked again.
						baseDir = getActivity().getFilesDir().getParent()+"/";
						vpnClientDir = baseDir+"vpnclient/";
						tempDir = vpnClientDir+"temp/";
						
						// Extract the vpn client files if they are missing or outdated.
						if (!new File(vpnClientDir+"config.conf").exists() || !new File(vpnClientDir+DataStatic._version_vpnclient).exists())
							FileUtils.restoreBackup(getActivity(), R.raw.datavpnclient, "vpnclient", DataStatic._version_vpnclient);
						
						
						// The temp folder is created and then passed to deleteRecursive before the
						// keys are copied in, so files left by an earlier export are removed
						// before the new ones are written. The call after zipping passes false
						// instead of true.
						new File(tempDir).mkdirs();
						FileUtils.deleteRecursive(new File(tempDir), true);
						
						// Copy keys to temp
						FileUtils.copyFile(new File(vpnClientDir+"keys/"), new File(tempDir));
						
						// servers_ is a copy of servers, so copySettingsTo writes the form's
						// current values into the copy only, and the template below is filled
						// from them. The user count is read from this tab's record.
						DataSaveServers servers_ = copyOf(servers);
						servers_ = copySettingsTo(servers_);
						
						// Get generic client.conf
						String data = FileUtils.readFileText(vpnClientDir+"config.conf");
						// Generate client file
						
						// Authentication
						if (servers.general_data_users.size()>0)
							data = data.replaceAll("%authuserpass%", "auth-user-pass");
						else
							data = data.replaceAll("%authuserpass%", "");
						
						// Port
						if (servers_.general_ports_portforwarding && servers_.general_port1_portforwarding!=0)
							data = data.replaceAll("%port%", servers_.general_port1_portforwarding+"");
						else
							data = data.replaceAll("%port%", servers_.general_port1+"");
						
						
						// IP
						if (connectInfo==null) {
							String defaultip_ = NetworkUtils.getLocalIpAddressString(getActivity());
							if (defaultip_.equals(""))
								defaultip_ = "[IP]";							
							data = data.replaceAll("%defaultip%", servers_._vpn_client_server_ip.replace("%defaultlocalip%", defaultip_));
						} else {
							String defaultip_ = connectInfo.general_ip;
							if (defaultip_.equals(""))
								defaultip_ = "[IP]";							
							data = data.replaceAll("%defaultip%", servers_._vpn_client_server_ip.replace("%defaultlocalip%", defaultip_));
						}
						
						// Protocol type
						if (servers_._vpn_protocol_type.equals("tcp"))
							data = data.replaceAll("%protocoltype%", "proto tcp");
						else
							data = data.replaceAll("%protocoltype%", "proto udp");
						
						// Tunnel type
						if (servers_._vpn_tunnel_type.equals("tap"))
							data = data.replaceAll("%tunneltype%", "dev tap");
						else
							data = data.replaceAll("%tunneltype%", "dev tun");
						
						// HMAC firewall
						if (servers_._vpn_hmacfirewall_enable)
							data = data.replaceAll("%hmacfirewall%", "tls-auth static.key 1");
						else
							data = data.replaceAll("%hmacfirewall%", "");
						
						// Logging mute
						if (servers_._vpn_mute_enable)
							data = data.replaceAll("%logmute%", "mute "+servers_._vpn_mute_amount);
						else
							data = data.replaceAll("%logmute%", "");
						
						// Logging level
						if (servers_._vpn_loglevel_enable)
							data = data.replaceAll("%loglevel%", "verb "+servers_._vpn_loglevel_level);
						else
							data = data.replaceAll("%loglevel%", "");
						
						// Compression
						if (servers_._vpn_compression_enable)
							data = data.replaceAll("%compression%", "comp-lzo");
						else
							data = data.replaceAll("%compression%", "");
						
						// Reduce privileges
						if (servers_._vpn_reducepriv_enable)
							data = data.replaceAll("%reducepriv%", "user nobody\ngroup nobody");
						else
							data = data.replaceAll("%reducepriv%", "");
						
						// Persistent key & tun
						if (servers_._vpn_persistent_enable)
							data = data.replaceAll("%persistent%", "persist-key\npersist-tun");
						else
							data = data.replaceAll("%persistent%", "");
						
						// By this point each placeholder of config.conf has been replaced.
						// auth-user-pass appears only when the record has users. The port is the
						// port-forwarding port when forwarding is on and that port is not 0, and
						// general_port1 otherwise. 'proto tcp' is used only for 'tcp', else udp,
						// and 'dev tap' only for 'tap', else tun. The HMAC, mute, verb,
						// compression, nobody user/group and persist lines appear only when their
						// option is on, and become an empty string otherwise. Example: forwarding
						// on with a forwarding port of 0 falls back to general_port1.
						FileUtils.writeFileText(tempDir+"client.conf", data);
						// The same text is written again as client.ovpn, so the zip holds two
						// identical configs under different extensions.
						FileUtils.writeFileText(tempDir+"client.ovpn", data);
						
						// The temp folder is both the source and the base, so zip entry names are
						// relative to temp. Closing the stream finishes the archive before temp is
						// removed.
						File fromFolder = new File(tempDir);
						File zipFile = new File(zipFilePath);
						ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
						try {
							addFolderToZip(fromFolder, fromFolder, zip);
						} finally {
							zip.close();
						}
						
						// Delete the temp folder
						FileUtils.deleteRecursive(new File(tempDir), false);
						
					} catch (Exception e) {
						// Failure path: the flag is cleared right away and the exception is
						// logged. The message is then shown on the UI thread after the progress
						// indicator is hidden, and return skips the success dialog.
						exporting = false;
						Log.e("run error", "error", e);
						try {
							errorMessage = "Error: "+e.getMessage();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									try {
										hideProgress();
										NetworkUtils.showAlert(getActivity(), "Error", errorMessage);
									} catch (Exception e1) {}
								}
							});
						} catch (Exception e1) {}
						return;
					}
					
					try {
						// Success path: the flag is still set here, since only the failure path
						// clears it inside this thread. The UI runnable clears it, hides the
						// progress indicator and shows the explanation.
						if (exporting) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									exporting = false;
									
									hideProgress();
									
									try {
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle("Information");
										alert.setMessage("Your client data has been saved inside the ZIP. But please read the following.\n\n"+
												"If you change server settings you will most probably also need to edit the client config file or save it again this way.\n\n"+
												"Please make sure the IP of the server is set correctly on the line that starts with \"remote \" " +
												"or set it correctly under the client server IP text field on the 'Specific' tab.\n\n"+
												"Please go into this app to Help>VPN Server to read more on how to setup your client.\n\n" +
												"The used certificates and keys are default ones, please also go to Help>VPN Server to read on how you can create your own.\n\n"+
												"If you click Ok you will be able to share the saved ZIP file.");
										// Ok offers the zip to other apps through an ACTION_SEND
										// intent, with the file Uri as EXTRA_STREAM. Any exception
										// while doing so is ignored.
										alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												try {
													Intent shareIntent = new Intent();
													shareIntent.setAction(Intent.ACTION_SEND);
													shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new  File(zipFilePath)));
													shareIntent.setType("text/plain");
													startActivity(shareIntent);
												} catch (Exception e) {}
											}
										});
										alert.create().show();
									} catch (Exception e) {}
									
								}
							});
						}
					} catch (Exception e) {}
				}
			});
			exportThread.start();
		}
		
		/* (non-Javadoc)
		 * Set all progressbars to invisible.
		 */
		public void hideProgress() {
			// Called on the UI thread from both outcomes of the export. It clears the busy flag
			// and hides the activity's indeterminate progress indicator, and any exception is
			// ignored.
			try {
				exporting = false;
				((viewServerVPN)getActivity()).setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {}
		}
		
		/* (non-Javadoc)
		 * Build the UI of the specific tab.
		 */
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Builds the tab as a vertical layout holding a ScrollView whose inner layout has 10
			// dp side padding. Every optional section follows one pattern: a check box seeded from
			// the record, a listener that toggles a child layout, and the child's initial
			// visibility set from the same stored flag. View state and record therefore agree on
			// first display.
			LinearLayout linLayout = viewFactory.createVerticalLayout(getActivity());

			ScrollView mainScrollView = viewFactory.createScrollView(getActivity());
			LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
			mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			mainScrollView.addView(mainLayout);
			linLayout.addView(mainScrollView);
			
			// All the toggled layouts are created before any listener is attached, because the
			// listeners and the custom directory branch refer to them before they are added to the
			// tree.
			sectionsLayout = viewFactory.createVerticalLayout(getActivity());
			keepaliveLayout = viewFactory.createVerticalLayout(getActivity());
			ipForwardLayout = viewFactory.createVerticalLayout(getActivity());
			customRulesLayout = viewFactory.createVerticalLayout(getActivity());
			customStartLayout = viewFactory.createVerticalLayout(getActivity());
			maxClientsLayout = viewFactory.createVerticalLayout(getActivity());
			muteLayout = viewFactory.createVerticalLayout(getActivity());
			dnsLayout = viewFactory.createVerticalLayout(getActivity());
			winsLayout = viewFactory.createVerticalLayout(getActivity());
			iptablesLayout = viewFactory.createVerticalLayout(getActivity());
			customDirLayout = viewFactory.createVerticalLayout(getActivity());
			redirectLayout = viewFactory.createVerticalLayout(getActivity());
			logLevelLayout = viewFactory.createVerticalLayout(getActivity());
			managementLayout = viewFactory.createVerticalLayout(getActivity());
			
			// Set ifconfig location
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Ifconfig location"));
			// The selection is found by matching the stored value. If no value matches, the
			// spinner keeps its first position, here 'auto'. Example: a stored 'xbin' selects
			// position 3.
			ifconfigLabels = new String[] {"Auto", "/system/bin/ifconfig", "/system/xbin/busybox ifconfig", "/system/xbin/ifconfig", "/system/xbin/bb/ifconfig", "PIE"};
			ifconfigValues = new String[] {"auto", "bin", "busyboxinxbin", "xbin", "xbinbb", "pie1"};
			ifconfigSpinner = viewFactory.createSpinner(getActivity(), ifconfigLabels);
			mainLayout.addView(ifconfigSpinner);
			for(int i=0; i<ifconfigValues.length; i++) {
				if (ifconfigValues[i].equals(servers._vpn_ifconfig_location_type)) {
					ifconfigSpinner.setSelection(i);
					break;
				}
			}
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			
			// Use root when starting
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Root"));
			// Seeded from general_useroot, which onCreate defaults from the root rule. The
			// listener is attached after creation, so only the user's changes raise alerts.
			// Turning it on without detected root, judged by connectInfo or the device, gives a
			// warning; turning it off always explains the consequences.
			useRootCheckBox = viewFactory.createCheckBox(getActivity(), "Use root when starting", servers.general_useroot);
			mainLayout.addView(useRootCheckBox);
			useRootCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if ((connectInfo!=null || RootUtils.isDeviceRooted(getActivity())) && (connectInfo==null || connectInfo._info_isrooted))
							return;
						NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
					} else
						NetworkUtils.showAlert(getActivity(), "Information", "Root has been disabled. However, if you enabled using root for port forwarding on the 'General' tab root will be used.\n\nWarning, the server will probably not be able to create a TUN/TAP interface without root, so it might not work.");
				}
			});
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			
			
			// Custom start command
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));
			// Turning this on shows the command field, which validation then requires to be
			// non-empty. Turning it off only hides the field; its text stays and is still saved.
			customStartEnable = viewFactory.createCheckBox(getActivity(), "Enable custom start command", servers._vpn_customstartcommand_enable);
			mainLayout.addView(customStartEnable);
			customStartEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
						customStartLayout.setVisibility(View.VISIBLE);
					}
					else
						customStartLayout.setVisibility(View.GONE);
				}
			});
			customStartLayout.addView(viewFactory.createSpacer(getActivity()));
			customStartLayout.addView(viewFactory.createTextView(getActivity(), "Custom start command"));
			customStartCommand = viewFactory.createEditText(getActivity(), servers._vpn_customstartcommand_data);
			customStartLayout.addView(customStartCommand);
			if (servers._vpn_customstartcommand_enable)
				customStartLayout.setVisibility(View.VISIBLE);
			else
				customStartLayout.setVisibility(View.GONE);
			mainLayout.addView(customStartLayout);
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			
			
			// IP forwarding - Allow your device to forward IP packets. Something which is necessary so your VPN clients can access the internet through this device.
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "IP forwarding"));
			// The remove-on-stop option sits in ipForwardLayout, so it is visible only while
			// forwarding is on, though its value is saved either way.
			ipForwardEnable = viewFactory.createCheckBox(getActivity(), "Enable IP forwarding on your device", servers._vpn_ipforwarding_enable);
			mainLayout.addView(ipForwardEnable);
			ipForwardEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "Enabling this option will allow your device to forward IP packets. Something which is necessary so your VPN clients can access the internet through this device.\n\nAfter a reboot Android will disable IP forwarding automatically.");
						ipForwardLayout.setVisibility(View.VISIBLE);
					} else {
						NetworkUtils.showAlert(getActivity(), "Information", "Without IP forwarding enabled your connected VPN clients will probably not be able to access the internet.\n\nIf enabled Android will disable IP forwarding automatically after a reboot.");
						ipForwardLayout.setVisibility(View.GONE);
					}
				}
			});
			ipForwardRemoveOnStop = viewFactory.createCheckBox(getActivity(), "Remove IP forwarding after stopping", servers._vpn_ipforwarding_removeonstop_enable);
			ipForwardLayout.addView(ipForwardRemoveOnStop);
			ipForwardRemoveOnStop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "Removing the IP forwarding after stopping the server will cause problems if you have multiple VPN servers running.");
					}
				}
			});
			if (servers._vpn_ipforwarding_enable)
				ipForwardLayout.setVisibility(View.VISIBLE);
			else
				ipForwardLayout.setVisibility(View.GONE);
			mainLayout.addView(ipForwardLayout);
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			
			
			// IPTables - Allow your device to add rules to the IPTables. Something which is necessary so your VPN clients can access the internet through this device.
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "IP tables"));
			// iptablesLayout holds the remove-on-stop option and the custom rules switch.
			// customRulesLayout is nested inside it, so with IP tables off the rules field is
			// hidden and skipped by validation even when custom rules are checked.
			iptablesEnable = viewFactory.createCheckBox(getActivity(), "Enable IPTable rules", servers._vpn_iptables_enable);
			mainLayout.addView(iptablesEnable);
			iptablesEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "Enabling this option will allow your device to add rules to the IPTables. Something which is necessary so your VPN clients can access the internet through this device.");
						iptablesLayout.setVisibility(View.VISIBLE);
					}
					else {
						NetworkUtils.showAlert(getActivity(), "Information", "Without IPTables enabled your connected VPN clients will probably not be able to access the internet.");
						iptablesLayout.setVisibility(View.GONE);
					}
				}
			});
			iptablesRemoveOnStop = viewFactory.createCheckBox(getActivity(), "Remove rules after stopping", servers._vpn_iptables_data_removeonstop_enable);
			iptablesLayout.addView(iptablesRemoveOnStop);
			iptablesRemoveOnStop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "Removing the IPTables rules after stopping the server will cause problems if you have multiple VPN servers running.");
					}
				}
			});
			if (servers._vpn_iptables_enable)
				iptablesLayout.setVisibility(View.VISIBLE);
			else
				iptablesLayout.setVisibility(View.GONE);
			// iptablesLayout joins the tree before its remaining children are created; views
			// appended to it afterwards still appear inside it.
			mainLayout.addView(iptablesLayout);
			customIptablesEnable = viewFactory.createCheckBox(getActivity(), "Set custom rules", servers._vpn_customiptables_enable);
			iptablesLayout.addView(customIptablesEnable);
			customIptablesEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						customRulesLayout.setVisibility(View.VISIBLE);
					else
						customRulesLayout.setVisibility(View.GONE);
				}
			});
			customRulesLayout.addView(viewFactory.createSpacer(getActivity()));
			customRulesLayout.addView(viewFactory.createTextView(getActivity(), "Custom rules"));
			customIptablesRules = viewFactory.createMultilineEdit(getActivity(), servers._vpn_customiptables_data_start, 5);
			customRulesLayout.addView(customIptablesRules);
			if (servers._vpn_customiptables_enable)
				customRulesLayout.setVisibility(View.VISIBLE);
			else
				customRulesLayout.setVisibility(View.GONE);
			iptablesLayout.addView(customRulesLayout);
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			
			
			// Custom directory
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Custom directory"));
			// Enabling a custom directory shows the directory field and hides the whole secondary
			// settings block. Because validation relies on isShown, those hidden fields are no
			// longer checked, but hasUnsavedChanges and copySettingsTo still read and save them.
			customDirEnable = viewFactory.createCheckBox(getActivity(), "Set a custom configuration directory", servers._vpn_dir_custom_enable);
			mainLayout.addView(customDirEnable);
			customDirEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						customDirLayout.setVisibility(View.VISIBLE);
						sectionsLayout.setVisibility(View.GONE);
						NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration directory and the VPN configuration file doesn't exist yet it will be created when the server is started (including all keys and certificates).\n\nRemember that if you want to change settings like the port,etc you will need to change it inside the configuration file which will be located inside the custom configuration directory.");
					} else {
						customDirLayout.setVisibility(View.GONE);
						sectionsLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			customDirLayout.addView(viewFactory.createSpacer(getActivity()));
			customDirLayout.addView(viewFactory.createTextView(getActivity(), "Directory"));
			customDir = viewFactory.createEditText(getActivity(), servers._vpn_dir_custom_location);
			customDirLayout.addView(customDir);
			// Opens the folder browser handled by BrowseClickListener, and the chosen folder
			// replaces the directory text.
			Button browseCustomDirButton = viewFactory.createWeightedButton(getActivity());
			browseCustomDirButton.setText("Browse");
			browseCustomDirButton.setOnClickListener(new BrowseClickListener());
			customDirLayout.addView(browseCustomDirButton);
			if (servers._vpn_dir_custom_enable) {
				customDirLayout.setVisibility(View.VISIBLE);
				sectionsLayout.setVisibility(View.GONE);
			} else {
				customDirLayout.setVisibility(View.GONE);
				sectionsLayout.setVisibility(View.VISIBLE);
			}
			mainLayout.addView(customDirLayout);
			
			// Secondary settings
			mainLayout.addView(sectionsLayout);
			
			// Protocol type
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Protocol type"));
			// Only 'tcp' makes the exported config say 'proto tcp'; any other value exports as
			// udp.
			protocolLabels = new String[] {"UDP", "TCP"};
			protocolValues = new String[] {"udp", "tcp"};
			protocolSpinner = viewFactory.createSpinner(getActivity(), protocolLabels);
			sectionsLayout.addView(protocolSpinner);
			for(int i=0; i<protocolValues.length; i++) {
				if (protocolValues[i].equals(servers._vpn_protocol_type)) {
					protocolSpinner.setSelection(i);
					break;
				}
			}
			
			// Tunnel type
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Tunnel type"));
			// Only 'tap' makes the exported config say 'dev tap'; any other value exports as tun.
			tunnelTypeLabels = new String[] {"Routed IP tunnel (TUN)", "Ethernet tunnel (TAP)"};
			tunnelTypeValues = new String[] {"tun", "tap"};
			tunnelTypeSpinner = viewFactory.createSpinner(getActivity(), tunnelTypeLabels);
			sectionsLayout.addView(tunnelTypeSpinner);
			for(int i=0; i<tunnelTypeValues.length; i++) {
				if (tunnelTypeValues[i].equals(servers._vpn_tunnel_type)) {
					tunnelTypeSpinner.setSelection(i);
					break;
				}
			}
			
			// Subnet
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Subnet"));
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createTextView(getActivity(), "Network"));
			// During validation, the subnet text is trimmed and compared, ignoring case, with
			// other servers of the same type.
			subnetNetwork = viewFactory.createEditText(getActivity(), servers._vpn_subnet_network);
			sectionsLayout.addView(subnetNetwork);
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createTextView(getActivity(), "Subnet mask"));
			subnetMask = viewFactory.createEditText(getActivity(), servers._vpn_subnet_subnetmask);
			sectionsLayout.addView(subnetMask);
			
			// Keepalive
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Keepalive"));
			keepaliveEnable = viewFactory.createCheckBox(getActivity(), "Enable keepalive", servers._vpn_keepalive_enable);
			sectionsLayout.addView(keepaliveEnable);
			keepaliveEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						keepaliveLayout.setVisibility(View.VISIBLE);
					else
						keepaliveLayout.setVisibility(View.GONE);
				}
			});
			keepaliveLayout.addView(viewFactory.createSpacer(getActivity()));
			keepaliveLayout.addView(viewFactory.createTextView(getActivity(), "Ping every (sec)"));
			// Whatever text these fields end up holding, hasUnsavedChanges and copySettingsTo fall
			// back to the stored number when it does not parse as an int.
			keepalivePing = viewFactory.createRangeIntEdit(getActivity(), servers._vpn_keepalive_pingevery, 1, 999999);
			keepaliveLayout.addView(keepalivePing);
			keepaliveLayout.addView(viewFactory.createSpacer(getActivity()));
			keepaliveLayout.addView(viewFactory.createTextView(getActivity(), "Down after (sec)"));
			keepaliveDownAfter = viewFactory.createRangeIntEdit(getActivity(), servers._vpn_keepalive_downafter, 1, 999999);
			keepaliveLayout.addView(keepaliveDownAfter);
			if (servers._vpn_keepalive_enable)
				keepaliveLayout.setVisibility(View.VISIBLE);
			else
				keepaliveLayout.setVisibility(View.GONE);
			sectionsLayout.addView(keepaliveLayout);
			
			// Maximum allowed clients
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Maximum clients"));
			maxClientsEnable = viewFactory.createCheckBox(getActivity(), "Enable maximum amount of connected clients", servers._vpn_maxclients_enable);
			sectionsLayout.addView(maxClientsEnable);
			maxClientsEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						maxClientsLayout.setVisibility(View.VISIBLE);
					else
						maxClientsLayout.setVisibility(View.GONE);
				}
			});
			maxClientsLayout.addView(viewFactory.createSpacer(getActivity()));
			maxClientsLayout.addView(viewFactory.createTextView(getActivity(), "Amount"));
			maxClientsAmount = viewFactory.createRangeIntEdit(getActivity(), servers._vpn_maxclients_amount, 1, 999999);
			maxClientsLayout.addView(maxClientsAmount);
			if (servers._vpn_maxclients_enable)
				maxClientsLayout.setVisibility(View.VISIBLE);
			else
				maxClientsLayout.setVisibility(View.GONE);
			sectionsLayout.addView(maxClientsLayout);
			
			// Log mute
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log mute"));
			muteEnable = viewFactory.createCheckBox(getActivity(), "Enable suppressing repeating messages", servers._vpn_mute_enable);
			sectionsLayout.addView(muteEnable);
			muteEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						muteLayout.setVisibility(View.VISIBLE);
					else
						muteLayout.setVisibility(View.GONE);
				}
			});
			muteLayout.addView(viewFactory.createSpacer(getActivity()));
			muteLayout.addView(viewFactory.createTextView(getActivity(), "Amount"));
			muteAmount = viewFactory.createRangeIntEdit(getActivity(), servers._vpn_mute_amount, 1, 999999);
			muteLayout.addView(muteAmount);
			if (servers._vpn_mute_enable)
				muteLayout.setVisibility(View.VISIBLE);
			else
				muteLayout.setVisibility(View.GONE);
			sectionsLayout.addView(muteLayout);
			
			// DNS
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "DNS"));
			// Only the first address is required while the section is shown. The second may be
			// left empty and is saved as typed.
			pushDnsEnable = viewFactory.createCheckBox(getActivity(), "Enable push DNS address", servers._vpn_push_dns_enable);
			sectionsLayout.addView(pushDnsEnable);
			pushDnsEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						dnsLayout.setVisibility(View.VISIBLE);
					else
						dnsLayout.setVisibility(View.GONE);
				}
			});
			dnsLayout.addView(viewFactory.createSpacer(getActivity()));
			dnsLayout.addView(viewFactory.createTextView(getActivity(), "Address 1"));
			dnsAddress1 = viewFactory.createEditText(getActivity(), servers._vpn_push_dns_address1);
			dnsLayout.addView(dnsAddress1);
			dnsLayout.addView(viewFactory.createSpacer(getActivity()));
			dnsLayout.addView(viewFactory.createTextView(getActivity(), "Address 2"));
			dnsAddress2 = viewFactory.createEditText(getActivity(), servers._vpn_push_dns_address2);
			dnsLayout.addView(dnsAddress2);
			if (servers._vpn_push_dns_enable)
				dnsLayout.setVisibility(View.VISIBLE);
			else
				dnsLayout.setVisibility(View.GONE);
			sectionsLayout.addView(dnsLayout);
			
			// WINS
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "WINS"));
			pushWinsEnable = viewFactory.createCheckBox(getActivity(), "Enable push WINS address", servers._vpn_push_wins_enable);
			sectionsLayout.addView(pushWinsEnable);
			pushWinsEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						winsLayout.setVisibility(View.VISIBLE);
					else
						winsLayout.setVisibility(View.GONE);
				}
			});
			winsLayout.addView(viewFactory.createSpacer(getActivity()));
			winsLayout.addView(viewFactory.createTextView(getActivity(), "Address"));
			winsAddress = viewFactory.createEditText(getActivity(), servers._vpn_push_wins_address);
			winsLayout.addView(winsAddress);
			if (servers._vpn_push_wins_enable)
				winsLayout.setVisibility(View.VISIBLE);
			else
				winsLayout.setVisibility(View.GONE);
			sectionsLayout.addView(winsLayout);
			
			// Authentication
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Authentication"));
			clientCertNotNeeded = viewFactory.createCheckBox(getActivity(), "Enable client certificate not needed (client-cert-not-required)", servers._vpn_clientcertnotneeded_enable);
			sectionsLayout.addView(clientCertNotNeeded);
			clientCertNotNeeded.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "If enabled, clients are not forced to have a client certificate. This will only work in combination with users.");
				}
			});
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createTextView(getActivity(), "Password encryption"));
			// Stored as 'none' or 'md5', depending on the selected position.
			passwordEncryptionLabels = new String[] {"None", "MD5"};
			passwordEncryptionValues = new String[] {"none", "md5"};
			passwordEncryptionSpinner = viewFactory.createSpinner(getActivity(), passwordEncryptionLabels);
			sectionsLayout.addView(passwordEncryptionSpinner);
			passwordEncryptionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {		
				@Override
				public void onItemSelected(android.widget.AdapterView<?> vv, android.view.View vvv, int arg2, long arg3) {
					try {
						if (encryptionSelections==0)
							encryptionSelections++;
					} catch (Exception e) {}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> vv) {}
			});
			for(int i=0; i<passwordEncryptionValues.length; i++) {
				if (passwordEncryptionValues[i].equals(servers._vpn_authentication_passwordencryption_type)) {
					passwordEncryptionSpinner.setSelection(i);
					break;
				}
			}
			
			// Management
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Management"));
			// The localhost option lives in managementLayout and is visible only while management
			// is on; its value is saved either way.
			managementEnable = viewFactory.createCheckBox(getActivity(), "Enable management over telnet", servers._vpn_management_enable);
			sectionsLayout.addView(managementEnable);
			managementEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						managementLayout.setVisibility(View.VISIBLE);
					else
						managementLayout.setVisibility(View.GONE);
				}
			});
			managementLocalhost = viewFactory.createCheckBox(getActivity(), "Enable running only on localhost", servers._vpn_management_localhost_enable);
			managementLayout.addView(managementLocalhost);
			if (servers._vpn_management_enable)
				managementLayout.setVisibility(View.VISIBLE);
			else
				managementLayout.setVisibility(View.GONE);
			sectionsLayout.addView(managementLayout);
			
			// Redirect gateway
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Redirect gateway"));
			// Both redirect-gateway sub-options are visible only while redirect-gateway is on.
			// Turning the main option on or off shows an explanation each time.
			redirectGateway = viewFactory.createCheckBox(getActivity(), "Enable force all traffic through VPN (redirect-gateway)", servers._vpn_redirectgateway_enable);
			sectionsLayout.addView(redirectGateway);
			redirectGateway.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "If enabled, this will configure all clients to redirect their default network gateway through the VPN, causing all IP traffic such as web browsing and and DNS lookups to go through the VPN.\n\nWarning: May break client's network config if client's local DHCP server packets get routed through the tunnel. If this happens make sure client's local DHCP server is reachable via a more specific route than the default route of 0.0.0.0/0.0.0.0.");
						redirectLayout.setVisibility(View.VISIBLE);
					} else {
						NetworkUtils.showAlert(getActivity(), "Information", "If disabled all connected clients are not forced to put all traffic through the VPN. So disabling this might be a security breach if you want to put all of your internet traffic through the VPN server.");
						redirectLayout.setVisibility(View.GONE);
					}
				}
			});
			redirectBypassDhcp = viewFactory.createCheckBox(getActivity(), "Enable bypass-dhcp for redirect-gateway", servers._vpn_redirectgateway_bypassdhcp_enable);
			redirectLayout.addView(redirectBypassDhcp);
			redirectLocal = viewFactory.createCheckBox(getActivity(), "Enable local for redirect-gateway", servers._vpn_redirectgateway_local_enable);
			redirectLayout.addView(redirectLocal);
			if (servers._vpn_redirectgateway_enable)
				redirectLayout.setVisibility(View.VISIBLE);
			else
				redirectLayout.setVisibility(View.GONE);
			sectionsLayout.addView(redirectLayout);
			
			// Log level
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));
			logLevelEnable = viewFactory.createCheckBox(getActivity(), "Enable set custom log level", servers._vpn_loglevel_enable);
			sectionsLayout.addView(logLevelEnable);
			logLevelEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						logLevelLayout.setVisibility(View.VISIBLE);
					else
						logLevelLayout.setVisibility(View.GONE);
				}
			});
			logLevelLayout.addView(viewFactory.createSpacer(getActivity()));
			logLevelLayout.addView(viewFactory.createTextView(getActivity(), "Level"));
			// When enabled, this number is exported as the 'verb' line of the client config.
			logLevel = viewFactory.createRangeIntEdit(getActivity(), servers._vpn_loglevel_level, 0, 99999);
			logLevelLayout.addView(logLevel);
			if (servers._vpn_loglevel_enable)
				logLevelLayout.setVisibility(View.VISIBLE);
			else
				logLevelLayout.setVisibility(View.GONE);
			sectionsLayout.addView(logLevelLayout);
			
			// Other
			sectionsLayout.addView(viewFactory.createSpacer(getActivity()));
			sectionsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Other"));
			// The explanation appears when duplicate-cn is turned off, not when it is turned on.
			duplicateCn = viewFactory.createCheckBox(getActivity(), "Enable multiple clients with same certificate (duplicate-cn)", servers._vpn_duplicatecn_enable);
			sectionsLayout.addView(duplicateCn);
			duplicateCn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "If disabled, the server will require a unique client certificate for every client that connects. So with the default client certificate you can only connect 1 client, for more you will need to generate the certificates yourself.");
				}
			});
			// Compression, the HMAC firewall, reduced privileges and persistent key also drive
			// lines of the exported client config. The remaining options in this block are not
			// used by the export.
			compression = viewFactory.createCheckBox(getActivity(), "Enable compression (comp-lzo)", servers._vpn_compression_enable);
			sectionsLayout.addView(compression);
			hmacFirewall = viewFactory.createCheckBox(getActivity(), "Enable HMAC firewall", servers._vpn_hmacfirewall_enable);
			sectionsLayout.addView(hmacFirewall);
			hmacFirewall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When enabled this will create an \"HMAC firewall\" to help block DoS attacks and UDP port flooding.");
				}
			});
			clientToClient = viewFactory.createCheckBox(getActivity(), "Enable client to client communication (client-to-client)", servers._vpn_clienttoclient_enable);
			sectionsLayout.addView(clientToClient);
			ifconfigPoolPersist = viewFactory.createCheckBox(getActivity(), "Enable persistent IP's for clients (ifconfig-pool-persist)", servers._vpn_ifconfigpoolpersist_enable);
			sectionsLayout.addView(ifconfigPoolPersist);
			ifconfigPoolPersist.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "If enabled, this will maintain a record of client virtual IP address associations in a file. If the VPN goes down or is restarted, reconnecting clients can be assigned the same virtual IP address from the pool that was previously assigned.\n\nWarning, this will not work if 'duplicate-cn' is also enabled.");
				}
			});
			reducePrivileges = viewFactory.createCheckBox(getActivity(), "Enable reduce privileges after start", servers._vpn_reducepriv_enable);
			sectionsLayout.addView(reducePrivileges);
			persistentKey = viewFactory.createCheckBox(getActivity(), "Enable persistent key and tun", servers._vpn_persistent_enable);
			sectionsLayout.addView(persistentKey);
			persistentKey.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "If enabled, this will try to avoid accessing certain resources on restart that may no longer be accessible because of the privilege downgrade.");
				}
			});
			// Created but not shown; its value is still compared and saved.
			deleteFilesOnStop = viewFactory.createCheckBox(getActivity(), "Enable delete all files on stop server", servers._vpn_deletetempfilesafterstop_enable);
			
			
			// Client server IP
			mainLayout.addView(viewFactory.createSpacer(getActivity()));
			// Always shown, so it is always required to be non-empty. The export replaces
			// '%defaultlocalip%' in it with the local or connection IP.
			mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Client server IP"));
			clientServerIp = viewFactory.createEditText(getActivity(), servers._vpn_client_server_ip);
			mainLayout.addView(clientServerIp);
			
			
			// The client data export is offered only when connectInfo is null, so exports started
			// from this button always take the local-device branch for the IP.
			if (connectInfo==null) {
				
				// Save files
				mainLayout.addView(viewFactory.createSpacer(getActivity()));
				mainLayout.addView(viewFactory.createSectionHeader(getActivity(), "Client data"));

				mainLayout.addView(viewFactory.createTextView(getActivity(), "Use the button below to save all client configuration, certificate and key files to a given zip file. Read on the Help>VPN Server how you can setup a client to connect to this VPN Server."));
				
				Button saveDataClient = viewFactory.createWeightedButton(getActivity());
				saveDataClient.setText("Save");
				saveDataClient.setOnClickListener(new SaveClickListener());
				mainLayout.addView(saveDataClient);
				
			}
			
			return linLayout;
		}
		
		/* (non-Javadoc)
		 * Called by main server activity if user clicks "Save".
		 */
		public DataSaveServers copySettingsTo(DataSaveServers servers_) {
			
			// Called by the activity's saveServer and by the export. Numeric fields fall back to
			// this tab's own record (servers), not the argument, when they do not parse; for
			// example, a client limit field holding 'abc' keeps servers._vpn_maxclients_amount.
			// Every field is copied whether or not its section is visible. The object passed in is
			// modified and returned, and an exception part-way stops copying the rest but the
			// object is still returned.
			int _vpn_keepalive_pingevery_ = servers._vpn_keepalive_pingevery;
			try {
				_vpn_keepalive_pingevery_ = Integer.parseInt(keepalivePing.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_keepalive_downafter_ = servers._vpn_keepalive_downafter;
			try {
				_vpn_keepalive_downafter_ = Integer.parseInt(keepaliveDownAfter.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_maxclients_amount_ = servers._vpn_maxclients_amount;
			try {
				_vpn_maxclients_amount_ = Integer.parseInt(maxClientsAmount.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_mute_amount_ = servers._vpn_mute_amount;
			try {
				_vpn_mute_amount_ = Integer.parseInt(muteAmount.getText().toString().trim()); } catch (Exception e) {}
			
			int _vpn_loglevel_level_ = servers._vpn_loglevel_level;
			try {
				_vpn_loglevel_level_ = Integer.parseInt(logLevel.getText().toString().trim()); } catch (Exception e) {}
			
			// Copy all values.
			try {
				
				servers_.general_useroot = useRootCheckBox.isChecked();
				servers_._vpn_customstartcommand_enable = customStartEnable.isChecked();
				servers_._vpn_customstartcommand_data = customStartCommand.getText().toString().trim();
				servers_._vpn_ipforwarding_enable = ipForwardEnable.isChecked();
				servers_._vpn_ipforwarding_removeonstop_enable = ipForwardRemoveOnStop.isChecked();
				servers_._vpn_iptables_enable = iptablesEnable.isChecked();
				servers_._vpn_customiptables_enable = customIptablesEnable.isChecked();
				servers_._vpn_customiptables_data_start = customIptablesRules.getText().toString().trim();
				servers_._vpn_iptables_data_removeonstop_enable = iptablesRemoveOnStop.isChecked();
				servers_._vpn_dir_custom_enable = customDirEnable.isChecked();
				servers_._vpn_dir_custom_location = customDir.getText().toString().trim();
				// Spinner values are taken by selected position from the parallel value arrays
				// built in onCreateView.
				servers_._vpn_ifconfig_location_type = ifconfigValues[ifconfigSpinner.getSelectedItemPosition()];
				servers_._vpn_protocol_type = protocolValues[protocolSpinner.getSelectedItemPosition()];
				servers_._vpn_tunnel_type = tunnelTypeValues[tunnelTypeSpinner.getSelectedItemPosition()];
				servers_._vpn_subnet_network = subnetNetwork.getText().toString().trim();
				servers_._vpn_subnet_subnetmask = subnetMask.getText().toString().trim();
				servers_._vpn_keepalive_enable = keepaliveEnable.isChecked();
				servers_._vpn_keepalive_pingevery = _vpn_keepalive_pingevery_;
				servers_._vpn_keepalive_downafter = _vpn_keepalive_downafter_;
				servers_._vpn_maxclients_enable = maxClientsEnable.isChecked();
				servers_._vpn_maxclients_amount = _vpn_maxclients_amount_;
				servers_._vpn_mute_enable = muteEnable.isChecked();
				servers_._vpn_mute_amount = _vpn_mute_amount_;
				servers_._vpn_push_dns_enable = pushDnsEnable.isChecked();
				servers_._vpn_push_dns_address1 = dnsAddress1.getText().toString().trim();
				servers_._vpn_push_dns_address2 = dnsAddress2.getText().toString().trim();
				servers_._vpn_push_wins_enable = pushWinsEnable.isChecked();
				servers_._vpn_push_wins_address = winsAddress.getText().toString().trim();
				servers_._vpn_authentication_passwordencryption_type = passwordEncryptionValues[passwordEncryptionSpinner.getSelectedItemPosition()];
				servers_._vpn_management_enable = managementEnable.isChecked();
				servers_._vpn_management_localhost_enable = managementLocalhost.isChecked();
				servers_._vpn_redirectgateway_enable = redirectGateway.isChecked();
				servers_._vpn_redirectgateway_bypassdhcp_enable = redirectBypassDhcp.isChecked();
				servers_._vpn_redirectgateway_local_enable = redirectLocal.isChecked();
				servers_._vpn_loglevel_enable = logLevelEnable.isChecked();
				servers_._vpn_loglevel_level = _vpn_loglevel_level_;
				servers_._vpn_clienttoclient_enable = clientToClient.isChecked();
				servers_._vpn_duplicatecn_enable = duplicateCn.isChecked();
				servers_._vpn_compression_enable = compression.isChecked();
				servers_._vpn_reducepriv_enable = reducePrivileges.isChecked();
				servers_._vpn_persistent_enable = persistentKey.isChecked();
				servers_._vpn_hmacfirewall_enable = hmacFirewall.isChecked();
				servers_._vpn_ifconfigpoolpersist_enable = ifconfigPoolPersist.isChecked();
				servers_._vpn_clientcertnotneeded_enable = clientCertNotNeeded.isChecked();
				servers_._vpn_deletetempfilesafterstop_enable = deleteFilesOnStop.isChecked();
				servers_._vpn_client_server_ip = clientServerIp.getText().toString().trim();
				
			} catch (Exception e) {}
			
			return servers_;
		}
		
		/* (non-Javadoc)
		 * User browses for custom directory.
		 */
		final class BrowseClickListener implements OnClickListener {
			public void onClick(View v) {
				// The browser opens at the stored custom location, not at the text currently in
				// the field, and it receives connectInfo. Select folder copies
				// dialogHelper.getCurrentDir into the field, and Cancel dismisses the dialog
				// remembered in activeDialog.
				AlertDialog.Builder b = dialogHelper.createFileBrowserDialog(getActivity(), "Select folder", null, servers._vpn_dir_custom_location, connectInfo);
				b.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						customDir.setText(dialogHelper.getCurrentDir());
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (activeDialog!=null)
							activeDialog.dismiss();
					}
				});
				
				// Remembered so that the Cancel handler can dismiss it.
				activeDialog = b.show();
			}
		}
		
		/* (non-Javadoc)
		 * User Saves exported client files.
		 */
		final class SaveClickListener implements OnClickListener {
			public void onClick(View v) {
				
				// Only one export runs at a time: while the previous worker has not cleared the
				// flag, a second request is refused.
				if (exporting) {
					NetworkUtils.showAlert(getActivity(), "Error", "Your previous request is still executing, please wait.");
					return;
				}

				// The form must pass this tab's validation before a zip is made, because the
				// export fills the config from these fields.
				if (validateSpecificTab())
					return;
				
				// Create folder browser
				String path = "";
				// In the local case the browser starts in the external storage root, with a
				// trailing slash added. If that lookup throws, the path stays empty.
				if (connectInfo==null) {
					try {
						path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
					} catch (Exception e) {}
				}
				
				// Offers 'vpnclientdata.zip' as the default file name.
				AlertDialog.Builder b = dialogHelper.createSaveFileDialog(getActivity(), "Save to ZIP", "vpnclientdata.zip", null, path, connectInfo);
				b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = dialogHelper.filenameField.getText().toString();
						
						// The chosen directory and file name are joined without adding a
						// separator; for example, '/sdcard/' and 'vpnclientdata.zip' give
						// '/sdcard/vpnclientdata.zip'.
						zipFilePath = dialogHelper.getCurrentDir()+value;
						
						// Existing files are never overwritten. The user gets an error and must
						// pick another name, and no export starts.
						if (FileUtils.fileExists(zipFilePath)) {
							NetworkUtils.showAlert(getActivity(), "Error", "The file already exists. Please try again with another name.");
							return;
						}
						
						// zipFilePath is set before the worker starts, so the thread and the later
						// share action both use this path.
						exportClientData();
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Dismisses the save dialog remembered in activeDialog, when there is one.
						if (activeDialog!=null)
							activeDialog.dismiss();
					}
				});
 				
				activeDialog = b.show();
				
			}
		}
		
	}
	
}
