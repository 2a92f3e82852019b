/*
 * Hosts the editor for one MySQL server entry: four tabs in a ViewPager (general, MySQL-specific,
 * start/stop rules, notifications) all edit one shared DataSaveServers record. onCreate takes the
 * record, connection info, the mini server list and settings from the launching intent, then from
 * saved state, and builds a default record if none arrives. Each tab gets the same Bundle and is
 * later found again by its pager position. Save runs validation over all tabs first, then lets
 * each tab write into the record and returns it as the activity result. Back and Home go through
 * confirmClose, which asks before dropping unsaved edits.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity holding the four tab fragments and the record they edit; the nested MySqlPage is the
 * only tab whose code is shown.
 */
public class viewServerMySQL extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * serverName is used during onCreate; serverTypeId is stamped into general_servertype on a new
	 * record and is also returned as _servertype in the save result.
	 */
	String serverName = "MySQL Server";
	String serverTypeId = "mysql1";

	PrefsStore prefs;

	/**
	 * Supplies the architecture warning dialog in onCreate, and its dontShowAgainBox is read when
	 * that dialog is confirmed.
	 */
	ServerBrowser dialogHelper = new ServerBrowser();

	/**
	 * When non-null, the entry targets a connected device, so the ABI and root checks use its
	 * _info_ fields instead of the local device.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Always non-null after onCreate, because a missing list is replaced by an empty one before it
	 * is handed to port setup and the tabs.
	 */
	ArrayList<DataSaveServersMini> miniServerList = null;

	/**
	 * Tab order in the adapter fixes the positions 0 to 3 that the validation, change and save
	 * methods use to look up each fragment.
	 */
	TabPagerAdapter adapter;
	ViewPager pager;

	// *
	// * Check if form has validation errors
	// *
	public boolean hasValidationErrors() {
		// Returns true when anything is wrong, and false only when all four tabs pass; each tab's
		// check also returns true on error and is expected to show its own message.
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			MySqlPage specificTab = (MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopRules = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			// Checks stop at the first failing tab, so the user sees one error at a time, in tab
			// order General, Specific, Start/Stop, Notifications.
			if (generalTab.validateForm())
				return true;
			if (specificTab.validateInputs())
				return true;
			if (startStopRules.hasErrors())
				return true;
			if (notification.checkRequirements())
				return true;
		} catch (Exception e) {
			// Any exception, including a missing fragment that leaves a tab null, is treated as a
			// validation failure so saving is blocked instead of writing a partial record.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	// *
	// * Check if form has unsaved changes
	// *
	public boolean hasUnsavedChanges() {
		// Asks each tab whether its widgets differ from the record it was given, in the same
		// position order used by validation.
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			MySqlPage specificTab = (MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopRules = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if (generalTab.hasFormChanges())
				return true;
			if (specificTab.hasChanges())
				return true;
			if (startStopRules.isModified())
				return true;
			if (notification.hasChanges())
				return true;
		} catch (Exception e) {}
		// Also reached after any exception, so a lookup failure reads as no changes and
		// confirmClose will close without asking.
		return false;
	}
	
		
	@Override
	public void onBackPressed() {
		// Back never closes directly; it always goes through the unsaved-changes prompt.
		confirmClose();
		return;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any view is created, so the theme is in place when
		// the pager and tabs are built.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);

		// Intent extras are read first; a failed cast or missing extras leaves the fields null and
		// they are filled with defaults further down.
		try {
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServerList = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) {}
		
		// After recreation the saved state replaces the intent values, because onSaveInstanceState
		// writes all four objects under these same keys.
		if (savedInstanceState != null) {
			try {
				miniServerList = (ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (com.seldetra.serversultimate.library.dataserializable.DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}

		// Defaults run only for values still null after both sources, so an edited record from the
		// intent or saved state is never reset.
		if (miniServerList==null)
			miniServerList = new ArrayList<DataSaveServersMini>();
		if (servers == null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverTypeId;
			
			// A brand-new record gets its port settings from ServerTypes, which sees the
			// connection info and the existing mini server list.
			ServerTypes.applyPortSettings(this, connectInfo, miniServerList, servers);
		
			// *
			// * Specific start
			// *
			servers._mysql_enable = true;
			// Default start command template; the %...% tokens are the variables the custom start
			// command alert says are replaced automatically.
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";
			// *
			// * Specific end
			// *
		}
		// Settings default to a new object so the tabs always receive a non-null _DataSaveSettings
		// value.
		if (settings==null)
			settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverName);

		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

		// Create the view pager
		pager = new ViewPager(this);
		// The pager id feeds NetworkUtils.getSwitcherTag, which builds the tag used to find each
		// tab fragment again; changing the id breaks every lookup by position.
		pager.setId(R.id.pager);
		// With only four pages, a limit of 20 keeps every tab alive, so the validation, change and
		// save methods can reach all four fragments, not just the visible one.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		adapter = new TabPagerAdapter(this, pager);

		// Build a Bundle with the server data that will
		// be passed to the tab fragments.
		Bundle b = new Bundle();
		// Every tab receives the same Bundle with the same four keys; MySqlPage reads
		// _DataSaveServers and _DataSaveServersConnectInfo from it.
		b.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		b.putSerializable("_DataSaveServers", servers);
		b.putSerializable("_DataSaveServersMini_Array", miniServerList);
		b.putSerializable("_DataSaveSettings", settings);
		
		// Add frames to the ViewPager
		androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
		// Tabs are added in the order General, Specific, Start/Stop, Notifications, which gives
		// positions 0, 1, 2 and 3 to match the casts in the lookup methods.
		tabGeneral.setText("General");
		adapter.addTab(tabGeneral, ServerGeneralFragment.class, b);
		androidx.appcompat.app.ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
		tabSpecific.setText("Specific");
		adapter.addTab(tabSpecific, MySqlPage.class, b);
		androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
		tabStartStop.setText("Start/Stop");
		adapter.addTab(tabStartStop, StartStopListFragment.class, b);
		androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
		tabNotifications.setText("Notifications");
		adapter.addTab(tabNotifications, NotificationsFragment.class, b);
		
		// On recreation the previously selected tab index is restored and the architecture warning
		// is skipped; on a fresh start the warning check runs instead.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ex) {
			}
		} else {
			// Reads the primary ABI of the local device: CPU_ABI before Lollipop, otherwise the
			// first SUPPORTED_ABIS entry, then lowercases it so the substring tests are case-free.
			String abi2 = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? android.os.Build.CPU_ABI : android.os.Build.SUPPORTED_ABIS[0];
			abi2 = abi2.toLowerCase();
			
			// warn when the local device, or the connected device, is neither ARM nor x86
			if ((connectInfo==null && !abi2.contains("arm") && !abi2.contains("x86"))
					|| (connectInfo!=null && !connectInfo._info_cpuabi.toLowerCase().contains("arm") && !connectInfo._info_cpuabi.toLowerCase().contains("x86"))) {
				// Warns only for non-ARM, non-x86 targets, for example an ABI of "mips";
				// "arm64-v8a" and "x86_64" both pass the contains tests. A stored true under this
				// preference key suppresses the dialog.
				if (!prefs.getBoolean("mysql1_dfs4et4", false)) {
					AlertDialog.Builder builder = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' or 'X86' based but '" + (connectInfo==null ? abi2 : connectInfo._info_cpuabi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Continue saves the state of the don't-show-again box, so ticking it
							// keeps the warning from appearing on later fresh starts.
							Boolean checkBoxResult = dialogHelper.dontShowAgainBox.isChecked();
							prefs.putBoolean("mysql1_dfs4et4", checkBoxResult);
						}
					});
					builder.show();
				}
			}
		}
	}
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item id 3 is the Save action that onOptionsItemSelected matches below.
		MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save first runs all tab validation; on any error the tab has already shown an alert and
		// the activity stays open. The item is consumed either way.
		if (item.getItemId() == 3) {
			if (hasValidationErrors() == false)
				saveServers();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			confirmClose();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Stores the selected tab and the four shared objects under the keys onCreate reads back;
		// any failure is ignored so the superclass state is still saved.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServerList);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ex) {}
		super.onSaveInstanceState(outState);
	}

	
	
	
	// The fragment for the 'Specific' tab.
	public static class MySqlPage extends Fragment {
		/**
		 * MySqlPage builds the Specific tab from its own copy of servers and connectInfo, then
		 * checks, compares and writes back those widget values when the activity asks.
		 */
		ViewFactory viewFactory = new ViewFactory();
		
		/**
		 * Nested sections: generalLayout holds the enable box, settingsLayout holds everything
		 * else, and moreLayout groups the log location and networking options hidden by a custom
		 * config file.
		 */
		LinearLayout generalLayout, settingsLayout, startCommandLayout, configLocationLayout, moreLayout, tablesLocationLayout, errorLogLayout, dnsLayout;
		CheckBox enableServerCheck, useRootCheck, extensiveErrorLogCheck, federatedCheck, customStartCommandCheck, customConfigCheck, customTablesCheck, customErrorLogCheck, networkingCheck, cleanStartCheck, customDnsCheck;
		EditText startCommandInput, configPathInput, tablesPathInput, errorLogPathInput, dnsAddress1Input, dnsAddress2Input;
		
		/**
		 * One browser instance is shared by all three browse buttons; its mainList, fileItems,
		 * filePaths and filenameField are read by the listeners after each dialog is created.
		 */
		ServerBrowser fileDialogs = new ServerBrowser();
		
		/**
		 * connectInfo non-null means a connected device: path fields are then read-only and the
		 * browse dialogs receive it for their listing.
		 */
		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Creates every widget from the current servers values, so servers must already be set;
		 * each checkbox's starting state also sets the starting visibility of its sub-section.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Layout nesting is root, then a ScrollView, then an inner layout padded 10 dp left
			// and right, into which the sections are added.
			LinearLayout root = viewFactory.createVerticalLayout(getActivity());
			ScrollView rootScroll = viewFactory.createScrollView(getActivity());
			LinearLayout rootScrollInternal = viewFactory.createVerticalLayout(getActivity());

			rootScrollInternal.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			rootScroll.addView(rootScrollInternal);
			root.addView(rootScroll);
			
			generalLayout = viewFactory.createVerticalLayout(getActivity());
			settingsLayout = viewFactory.createVerticalLayout(getActivity());
			startCommandLayout = viewFactory.createVerticalLayout(getActivity());
			configLocationLayout = viewFactory.createVerticalLayout(getActivity());
			moreLayout = viewFactory.createVerticalLayout(getActivity());
			tablesLocationLayout = viewFactory.createVerticalLayout(getActivity());
			errorLogLayout = viewFactory.createVerticalLayout(getActivity());
			dnsLayout = viewFactory.createVerticalLayout(getActivity());
			
			
			// *
			// * General start
			// *
			generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "General"));
			// Unchecking the enable box hides the whole settings section, and the starting
			// visibility follows _mysql_enable the same way.
			enableServerCheck = viewFactory.createCheckBox(getActivity(), "Enable MySQL server", servers._mysql_enable);
			generalLayout.addView(enableServerCheck);
			enableServerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==false) {
						settingsLayout.setVisibility(View.GONE);
					} else {
						settingsLayout.setVisibility(View.VISIBLE);
					}

				}
			});
			if (servers._mysql_enable==false)
				settingsLayout.setVisibility(View.GONE);
			generalLayout.addView(viewFactory.createSpacer(getActivity()));
			// The general section, and with it the enable box, is always hidden; settingsLayout
			// visibility still follows the stored enable flag.
			generalLayout.setVisibility(View.GONE);
			rootScrollInternal.addView(generalLayout);
			// *
			// * General end
			// *
		

			// *
			// * Settings start
			// *
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Settings"));  
			useRootCheck = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._mysql_useroot);
			settingsLayout.addView(useRootCheck);
			// Warns when the box is checked when the target is not rooted: the
			// local device is tested when connectInfo is null, otherwise the connected device's
			// _info_isrooted flag.
			useRootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) return;
					// use root: the local device counts without connection info, otherwise the connected device
					if (!((connectInfo==null && RootUtils.isDeviceRooted(getActivity())) || (connectInfo!=null && connectInfo._info_isrooted==true))) {
						NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
					}
				}
			});
			// Only enabling shows the note that temporary files, sessions and logs are removed at
			// start; disabling is silent.
			cleanStartCheck = viewFactory.createCheckBox(getActivity(), "Clean all during start (log, temp, etc)", servers._mysql_cleanallduringstart);
			settingsLayout.addView(cleanStartCheck);
			cleanStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// clean all during start
					if (isChecked==true) {
						NetworkUtils.showAlert(getActivity(), "Information", "With this option enabled the server will remove all temporary files automatically when the server is started This includes sessions, log, etc.");
					}
				}
			});
			extensiveErrorLogCheck = viewFactory.createCheckBox(getActivity(), "Enable extensive error log", servers._mysql_enableextensivelog_error);
			settingsLayout.addView(extensiveErrorLogCheck);
			federatedCheck = viewFactory.createCheckBox(getActivity(), "Enable federated plugin", servers._mysql_federated_enable);
			settingsLayout.addView(federatedCheck);
			settingsLayout.addView(viewFactory.createSpacer(getActivity()));

			// *
			// * Start command start
			// *
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));

			// The custom start command field appears only while this box is checked; checking it
			// also shows the crash warning.
			customStartCommandCheck = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._mysql_customstartcommand_enable);
			settingsLayout.addView(customStartCommandCheck);
			customStartCommandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==true) {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
						startCommandLayout.setVisibility(View.VISIBLE);
					} else {
						startCommandLayout.setVisibility(View.GONE);
					}
				}
			});
			// The field starts with the stored command, which on a new record is the default
			// template set in onCreate.
			startCommandInput = viewFactory.createEditText(getActivity(), servers._mysql_customstartcommand_data);
			startCommandLayout.addView(startCommandInput);
			settingsLayout.addView(startCommandLayout);

			if (servers._mysql_customstartcommand_enable==false) {
				startCommandLayout.setVisibility(View.GONE);
			}
			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			// *
			// * Start command end
			// *
			


			// *
			// * DNS start
			// *
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "DNS settings"));
			// Both DNS address fields share one sub-layout shown only while custom DNS is on;
			// validateInputs requires both to be filled.
			customDnsCheck = viewFactory.createCheckBox(getActivity(), "Set custom DNS servers", servers._mysql_dnsgeneral_custom);
			settingsLayout.addView(customDnsCheck);
			customDnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==true) {
						dnsLayout.setVisibility(View.VISIBLE);
					} else {
						dnsLayout.setVisibility(View.GONE);
					}
				}
			});

			dnsAddress1Input = viewFactory.createEditText(getActivity(), servers._mysql_dnsgeneral_address1);
			dnsLayout.addView(dnsAddress1Input);
			dnsAddress2Input = viewFactory.createEditText(getActivity(), servers._mysql_dnsgeneral_address2);
			dnsLayout.addView(dnsAddress2Input);
			settingsLayout.addView(dnsLayout);
			
			if (servers._mysql_dnsgeneral_custom==false) {
				dnsLayout.setVisibility(View.GONE);
			}
			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			// *
			// * DNS end
			// *



			// *
			// * Config location start
			// *
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Config location"));

			// Checking shows the list of options a custom config file overrides; unchecking shows
			// a note that the app handles configuration again.
			customConfigCheck = viewFactory.createCheckBox(getActivity(), "Set custom location config file", servers._mysql_customlocationconfig_enable);
			settingsLayout.addView(customConfigCheck);
			customConfigCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==true) {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\n" +
								"When this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\n" +
								"Port\n" +
								"Backlog\n" +
								"Listen on network interface\n" +
								"Use root for internal port forwarding\n" +
								"Tables location\n" +
								"Log location\n" +
								"TCP/IP Networking");
					} else {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"When this option is disabled the app will handle the configuration in the background.");
					}
					
					// The config path and moreLayout are mutually exclusive: a custom config hides
					// the log location and networking options, since the alert says the config
					// file then controls them.
					if (isChecked==true) {
						configLocationLayout.setVisibility(View.VISIBLE);
						moreLayout.setVisibility(View.GONE);
					} else {
						configLocationLayout.setVisibility(View.GONE);
						moreLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			configPathInput = viewFactory.createEditText(getActivity(), servers._mysql_customlocationconfig_data);
			configLocationLayout.addView(configPathInput);
			Button configBrowse = viewFactory.createWeightedButton(getActivity());
			configBrowse.setText("Browse");
			configLocationLayout.addView(configBrowse);
			configBrowse.setOnClickListener(new ConfigBrowseListener());
			settingsLayout.addView(configLocationLayout);
			
			// Initial state mirrors the listener: when custom config is on at load time,
			// moreLayout starts hidden.
			if (servers._mysql_customlocationconfig_enable==false) {
				configLocationLayout.setVisibility(View.GONE);
			} else {
				moreLayout.setVisibility(View.GONE);
			}

			
			
			// Toggling explains where tables are kept, and the tables path field with its folder
			// browser is shown only while the box is checked.
			customTablesCheck = viewFactory.createCheckBox(getActivity(), "Set custom location tables", servers._mysql_customlocationdatabase_enable);
			moreLayout.addView(customTablesCheck);
			customTablesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==true) {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"When you set a custom tables location and there are no tables in the folder yet this app will copy all the default tables from the internal memory.");
					} else {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"When this option is disabled the tables are saved internally.");
					}
					
					if (isChecked==true) {
						tablesLocationLayout.setVisibility(View.VISIBLE);
					} else {
						tablesLocationLayout.setVisibility(View.GONE);
					}
				}
			});

			tablesPathInput = viewFactory.createEditText(getActivity(), servers._mysql_customlocationdatabase_data);
			tablesLocationLayout.addView(tablesPathInput);
			Button tablesBrowse = viewFactory.createWeightedButton(getActivity());
			tablesBrowse.setText("Browse");
			tablesLocationLayout.addView(tablesBrowse);
			tablesBrowse.setOnClickListener(new TablesBrowseListener());
			moreLayout.addView(tablesLocationLayout);
			
			if (servers._mysql_customlocationdatabase_enable==false) {
				tablesLocationLayout.setVisibility(View.GONE);
			}
			moreLayout.addView(viewFactory.createSpacer(getActivity()));
			// *
			// * Config location end
			// *



			// *
			// * Log location start
			// *
			moreLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log location"));

			// The error log path field and browse button are visible only while a custom error log
			// location is enabled.
			customErrorLogCheck = viewFactory.createCheckBox(getActivity(), "Set custom location error log file", servers._mysql_customlocationlogfile_error_enable);
			moreLayout.addView(customErrorLogCheck);
			customErrorLogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==true) {
						errorLogLayout.setVisibility(View.VISIBLE);
					} else {
						errorLogLayout.setVisibility(View.GONE);
					}
				}
			});

			errorLogPathInput = viewFactory.createEditText(getActivity(), servers._mysql_customlocationlogfile_error_data);
			errorLogLayout.addView(errorLogPathInput);
			Button errorLogBrowse = viewFactory.createWeightedButton(getActivity());
			errorLogBrowse.setText("Browse");
			errorLogLayout.addView(errorLogBrowse);
			errorLogBrowse.setOnClickListener(new ErrorLogBrowseListener());
			
			
			moreLayout.addView(errorLogLayout);
			if (servers._mysql_customlocationlogfile_error_enable==false) {
				errorLogLayout.setVisibility(View.GONE);
			}
			moreLayout.addView(viewFactory.createSpacer(getActivity()));
			// *
			// * Log location end
			// *



			// *
			// * More start
			// *
			moreLayout.addView(viewFactory.createSectionHeader(getActivity(), "More"));
			// Only disabling TCP/IP networking shows a notice; the checkbox value itself is saved
			// by applySettings.
			networkingCheck = viewFactory.createCheckBox(getActivity(), "Enable TCP/IP networking", servers._mysql_networking_enable);
			moreLayout.addView(networkingCheck);
			networkingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked==false) {
						NetworkUtils.showAlert(getActivity(), "Information", 
								"When you disable this option you will not be able to connect to server over the internet or any other TCP/IP method.");
					}
				}
			});
			
			// moreLayout sits inside settingsLayout, so hiding settings also hides these options
			// whatever the config checkbox state.
			settingsLayout.addView(moreLayout);
			// *
			// * More end
			// *
			
			rootScrollInternal.addView(settingsLayout);
			// *
			// * Settings end
			// *
			
			
			if (connectInfo!=null) {
				// For a connected device the three path fields are read-only, so paths can only be
				// set through the browse dialogs, which are given connectInfo.
				configPathInput.setEnabled(false);
				tablesPathInput.setEnabled(false);
				errorLogPathInput.setEnabled(false);
			}
			
			return root;
		}

		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
			
			try {
				if (getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception ex) {}
			// A missing or uncastable record falls back to an empty DataSaveServers so the view
			// code never reads fields of a null record.
			if (servers==null) {
				servers = new DataSaveServers();
			}

        }

		
		/**
		 * Same contract as the activity: true means an error was found and shown; false means the
		 * tab is fine.
		 */
		public boolean validateInputs() {
			// return true if there are errors and false if there are no errors
			try {
				// Empty checks trim first, so a value of only spaces counts as empty; the first
				// failing rule shows its message and stops the rest.
				if (customStartCommandCheck.isChecked() && startCommandInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'MySQL' specific tab.");
					return true;
				} else if (customConfigCheck.isChecked() && configPathInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid config location on the 'MySQL' specific tab.");
					return true;	
				} else if (customTablesCheck.isChecked() && tablesPathInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid tables location on the 'MySQL' specific tab.");
					return true;	
				} else if (customErrorLogCheck.isChecked() && errorLogPathInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid error log file location on the 'MySQL' specific tab.");
					return true;	
				} else if (customTablesCheck.isChecked() && FileUtils.fileExists(tablesPathInput.getText().toString().trim())==false && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid tables location on the 'MySQL' specific tab.");
					return true;	
				} else if (customDnsCheck.isChecked() && (dnsAddress1Input.getText().toString().trim().equals("") || dnsAddress2Input.getText().toString().trim().equals(""))) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid DNS server on the 'MySQL' specific tab.");
					return true;	
				}
			} catch (Exception ex) {
				// An exception, such as widgets not yet created, counts as a validation error so
				// the activity does not save.
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'MySQL' specific tab: " + ex.getMessage());
				return true;
			}
			return false;
		}
		
		
		// has changes
		public boolean hasChanges() {
			// Compares every widget with the record this tab was built from; text is trimmed
			// before comparing, just as applySettings trims it when saving.
			try {
				// A stored text value of null never equals the field text, because equals(null) is
				// false, so such a record always reports a change; any exception makes the method
				// return false.
				if (enableServerCheck.isChecked()!=servers._mysql_enable ||
						useRootCheck.isChecked()!=servers._mysql_useroot ||
						extensiveErrorLogCheck.isChecked()!=servers._mysql_enableextensivelog_error ||
						federatedCheck.isChecked()!=servers._mysql_federated_enable ||
						customStartCommandCheck.isChecked()!=servers._mysql_customstartcommand_enable ||
						startCommandInput.getText().toString().trim().equals(servers._mysql_customstartcommand_data)==false ||
						customConfigCheck.isChecked()!=servers._mysql_customlocationconfig_enable ||
						configPathInput.getText().toString().trim().equals(servers._mysql_customlocationconfig_data)==false ||
						customTablesCheck.isChecked()!=servers._mysql_customlocationdatabase_enable ||
						tablesPathInput.getText().toString().trim().equals(servers._mysql_customlocationdatabase_data)==false ||
						customErrorLogCheck.isChecked()!=servers._mysql_customlocationlogfile_error_enable ||
						errorLogPathInput.getText().toString().trim().equals(servers._mysql_customlocationlogfile_error_data)==false ||
						networkingCheck.isChecked()!=servers._mysql_networking_enable ||
						cleanStartCheck.isChecked()!=servers._mysql_cleanallduringstart ||
						customDnsCheck.isChecked()!=servers._mysql_dnsgeneral_custom ||
						dnsAddress1Input.getText().toString().trim().equals(servers._mysql_dnsgeneral_address1)==false ||
						dnsAddress2Input.getText().toString().trim().equals(servers._mysql_dnsgeneral_address2)==false
					) return true;
				
			} catch (Exception ex) {}
			return false;
		}
		
		
		// apply to server
		public com.seldetra.serversultimate.library.dataserializable.DataSaveServers applySettings(com.seldetra.serversultimate.library.dataserializable.DataSaveServers servers) {
			// Writes into the record passed in, which the activity gives as its own servers
			// object; if an exception occurs midway, the fields already written stay changed.
			try {
				servers._mysql_enable = enableServerCheck.isChecked();
				servers._mysql_useroot = useRootCheck.isChecked();
				servers._mysql_enableextensivelog_error = extensiveErrorLogCheck.isChecked();
				servers._mysql_federated_enable = federatedCheck.isChecked();
				
				servers._mysql_customstartcommand_enable = customStartCommandCheck.isChecked();
				servers._mysql_customstartcommand_data = startCommandInput.getText().toString().trim();
				
				servers._mysql_customlocationconfig_enable = customConfigCheck.isChecked();
				servers._mysql_customlocationconfig_data = configPathInput.getText().toString().trim();
				
				servers._mysql_customlocationdatabase_enable = customTablesCheck.isChecked();
				servers._mysql_customlocationdatabase_data = tablesPathInput.getText().toString().trim();
				
				servers._mysql_customlocationlogfile_error_enable = customErrorLogCheck.isChecked();
				servers._mysql_customlocationlogfile_error_data = errorLogPathInput.getText().toString().trim();
				
				servers._mysql_networking_enable = networkingCheck.isChecked();
				servers._mysql_cleanallduringstart = cleanStartCheck.isChecked();
				
				servers._mysql_dnsgeneral_custom = customDnsCheck.isChecked();
				servers._mysql_dnsgeneral_address1 = dnsAddress1Input.getText().toString().trim();
				servers._mysql_dnsgeneral_address2 = dnsAddress2Input.getText().toString().trim();
			
			} catch (Exception ex) {}
			
			// Returns the same object it was given, so the activity can ignore the result.
			return servers;
		}
		
		
        /**
         * Opens a save-file dialog starting at the current config path, with mysqlconfig.ini as
         * the suggested file name.
         */
        final class ConfigBrowseListener implements View.OnClickListener {
			public void onClick(View view) {
				AlertDialog.Builder builder = fileDialogs.createSaveFileDialog(getActivity(),"Save", "mysqlconfig.ini", null, servers._mysql_customlocationconfig_data, connectInfo);
				// The list handler is set on the browser's list after the dialog is built,
				// replacing whatever handler that list had before.
				fileDialogs.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos, long id) {
						DataOther tempitem = fileDialogs.fileItems.get(pos);
						
						// Tapping a folder browses into it, first by the item's own path and, if
						// that throws, by the parallel filePaths entry at the same position.
						if (tempitem._filelist_file_isfile==false) {
							try {
								fileDialogs.browseFolder(tempitem._filelist_file_path);
							} catch (Exception ex) {
								fileDialogs.browseFolder(fileDialogs.filePaths.get(pos));
							}
						} else {
							String source = "";
							source = fileDialogs.filePaths.get(pos);

							configPathInput.setText(source);
							
							// Tapping a file fills the path and closes the dialog through the
							// dialog field, which is set once show() returns.
							if(dialog != null)
								dialog.dismiss();
						}
					}
				});
				
				builder.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Save here joins the browser's current directory and the typed file name
						// directly, with no separator added between them.
						String s = fileDialogs.filenameField.getText().toString();
						
						String sourcepath =  fileDialogs.getCurrentDir() + s;
						configPathInput.setText(sourcepath);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int w) {
						if(dialog != null)
							dialog.dismiss();
					}
				});
				
				// The shown dialog is kept in the shared field so the item handler and the cancel
				// button can dismiss it.
				dialog = builder.show();
			}
		}

        /**
         * Folder picker for the tables location, starting at the stored tables path.
         */
        final class TablesBrowseListener implements View.OnClickListener {
			public void onClick(View view) {
				AlertDialog.Builder b = fileDialogs.createFolderDialog(getActivity(), "Select folder", null, servers._mysql_customlocationdatabase_data, connectInfo);
				b.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The chosen value is the browser's current directory at the moment the
						// button is pressed, not a tapped list item.
						tablesPathInput.setText(fileDialogs.getCurrentDir());
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int w) {
						if(dialog != null)
							dialog.dismiss();
					}
				});
				// Overwrites the shared dialog field, so after any browse only the most recent
				// dialog can be dismissed through it.
				dialog = b.show();
			}
		}

        /**
         * Same flow as the config browser, but for the error log path, with mysqldata.log as the
         * suggested file name.
         */
        final class ErrorLogBrowseListener implements View.OnClickListener {
			public void onClick(View view) {
				// Starts at the stored error log location and gives connectInfo so a connected
				// device's files can be listed.
				AlertDialog.Builder builder = fileDialogs.createSaveFileDialog(getActivity(),"Save", "mysqldata.log", null, servers._mysql_customlocationlogfile_error_data, connectInfo);
				fileDialogs.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos, long id) {
						DataOther tempitem = fileDialogs.fileItems.get(pos);
						
						if (tempitem._filelist_file_isfile==false) {
							try {
								fileDialogs.browseFolder(tempitem._filelist_file_path);
							} catch (Exception ex) {
								fileDialogs.browseFolder(fileDialogs.filePaths.get(pos));
							}
						} else {
							String source = "";
							source = fileDialogs.filePaths.get(pos);

							errorLogPathInput.setText(source);
							
							if(dialog != null)
								dialog.dismiss();
						}
					}
				});
				
				builder.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = fileDialogs.filenameField.getText().toString();
						
						String sourcepath =  fileDialogs.getCurrentDir() + s;
						errorLogPathInput.setText(sourcepath);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int w) {
						if(dialog != null)
							dialog.dismiss();
					}
				});
				
				// Shares the dialog field with the other two browse listeners.
				dialog = builder.show();
			}
		}

		/**
		 * Shared by all three browse listeners; null until the first dialog is shown, which is why
		 * every dismiss is guarded.
		 */
		AlertDialog dialog = null;

	}
	
    
	// collect the values of all tabs and return them as result
	public void saveServers() {
		// Each tab writes its part into the one servers object in position order; if any write
		// throws, the record may be partly updated and the activity stays open.
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			MySqlPage specificTab = (MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopRules = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			// Every tab writes into the same object, so when two tabs set the same field, the
			// later position wins.
			generalTab.applyFormTo(servers);
			specificTab.applySettings(servers);
			startStopRules.shareStartStopRules(servers);
			notification.attachNotifications(servers);
			
			// The creation time is set only while it is still below 1 and so never set; the edit
			// time is refreshed on every save.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			Intent resultIntent = new Intent();
			// The whole record goes back with its server type id under the keys the caller reads,
			// and RESULT_OK signals a completed edit.
			resultIntent.putExtra("_DataSaveServers", servers);
			resultIntent.putExtra("_servertype", serverTypeId);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} catch (Exception e) {
			// Shows the exception message and keeps the activity open so the user can retry.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	
	/**
	 * With no changes the activity closes right away as cancelled; otherwise the user picks Save
	 * or Disregard.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges())
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Save runs the same validation as the menu item; when errors are found the
					// dialog closes but the activity stays open with the edits.
					if (hasValidationErrors() == false)
						saveServers();
				}
			}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Disregard drops all edits and returns RESULT_CANCELED with no data.
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				}
			}).setCancelable(true).create().show();
		else {
			// If hasUnsavedChanges failed internally it returned false, so this path also closes
			// without prompting.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
	
	
	
}
