/*
 * Provides the editor screen for one Caddy server entry. The activity receives the server record,
 * optional remote-connection info, the list of other servers and the settings through Intent
 * extras, passes them to four tabbed fragments, and returns the edited record as its result. The
 * fragments live in a ViewPager and are found again by their pager tags at indexes 0 to 3, so the
 * addTab order in onCreate must match the indexes used in hasValidationErrors, hasUnsavedChanges
 * and saveServers. SpecificFragment builds the Caddy form from the record's _caddy_ fields, checks
 * it, detects edits and copies the widgets back into a record. Saving validates every tab, lets
 * each tab write into the same record, stamps the times and finishes with RESULT_OK.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class viewServerCaddy extends AppCompatActivity {

	String serverTitle = "Caddy Server";
	/**
	 * Type id written into general_servertype of a new record and returned under _servertype with
	 * the saved record.
	 */
	String serverType = "caddy1";
	TabPagerAdapter tabAdapter;
	ViewPager pager;

	/**
	 * Builds the CPU warning dialog; its dontShowAgainBox is read when that dialog is confirmed.
	 */
	ServerBrowser fileDialogs = new ServerBrowser();
	PrefsStore prefs;
	/**
	 * connectInfo stays null when the server runs on this device and is set when a remote server
	 * is edited; the default document root, the CPU check, the root warning and which fields are
	 * editable all branch on it. servers is the record being edited and the one returned on save.
	 */
	DataSaveServers connectInfo = null, servers = null;
	DataSaveSettings settings = null;
	/**
	 * Summaries of the other servers, used by SpecificFragment to list PHP servers the Caddy
	 * server can use.
	 */
	ArrayList<DataSaveServersMini> serversMini = null;

	/**
	 * Returns true if any tab reports a problem or if checking throws, and false only when all
	 * four checks pass. The tab checks run in pager order and the first one that returns true
	 * stops the rest, so only one tab shows its alert per attempt.
	 */
	public boolean hasValidationErrors() {
		try {
			// Tags come from NetworkUtils.getSwitcherTag with the pager id and the tab index; if a
			// fragment was never created, findFragmentByTag returns null and the call below throws
			// into the catch.
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			// Each call is treated as "true means an error was found", whatever its name suggests.
			if (generalFragment.validateForm()) return true;
			if (specificFragment.hasStartValidationErrors()) return true;
			if (startStopFragment.hasErrors()) return true;
			if (notificationsFragment.checkRequirements()) return true;
		} catch (Exception e) {
			// A failure during checking counts as an error so that saveServers is never reached
			// with a half-read form.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}

	/**
	 * Asks each tab whether its widgets differ from the stored record, stopping at the first tab
	 * that reports a change.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			if (generalFragment.hasFormChanges()) return true;
			if (specificFragment.hasUnsavedChanges()) return true;
			if (startStopFragment.isModified()) return true;
			if (notificationsFragment.hasChanges()) return true;
		} catch (Exception ignored) {
		}
		// Also reached when a lookup or check throws, so a failure is read as "no changes" and
		// confirmClose then closes without asking.
		return false;
	}

	/**
	 * Back goes through the same save-or-discard prompt as the Up button, so unsaved edits are not
	 * lost silently.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it affects the views created afterwards.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(this);

		// Reads the four objects from the launching Intent; a missing or mistyped extra leaves the
		// field null and the defaults below take over.
		try {
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ignored) {
		}
		// On recreation the saved copies replace the Intent values, which keeps the objects
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			try {
				serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ignored) {
			}
		}
		// Guarantees non-null state for the fragments: an empty server list and, further down, a
		// new record and default settings.
		if (serversMini==null)
			serversMini = new ArrayList<DataSaveServersMini>();
		// A missing record means a new server, so it gets the Caddy type, port settings from
		// ServerTypes.applyPortSettings and the Caddy defaults.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
			// For a local server the default document root is the external storage root with a
			// trailing slash; if that lookup throws, the field keeps the value DataSaveServers
			// gave it. A remote server gets "/" because local storage paths mean nothing there.
			if (connectInfo == null) {
				try {
					servers._caddy_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";	//default = root of sdcard
				} catch (Exception ignored) {
				}
			} else {
				servers._caddy_documentroot = "/";
			}
			servers._caddy_enable = true;
			// %locationconfig% is kept as literal text in the stored command.
			servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
			// "disabled" is phpTypeValues[0] in SpecificFragment, so a new record opens with the
			// PHP type spinner on its first entry.
			servers._caddy_php_type = "disabled";
		}
		if (settings==null)
			settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The pager gets the fixed id R.id.pager because that same id is passed to
		// NetworkUtils.getSwitcherTag to find the fragments.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// This also ensures all four fragments exist when hasValidationErrors, hasUnsavedChanges
		// and saveServers look them up by tag.
		pager.setOffscreenPageLimit(20);	//keep all tabs loaded so entered data is kept when switching tabs
		setContentView(pager);
		tabAdapter = new TabPagerAdapter(this, pager);

		// One bundle is shared by all tabs, so every fragment starts from the same record,
		// connection info, server list and settings.
		Bundle tabBundle = new Bundle();
		tabBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		tabBundle.putSerializable("_DataSaveServers", servers);
		tabBundle.putSerializable("_DataSaveServersMini_Array", serversMini);
		tabBundle.putSerializable("_DataSaveSettings", settings);

		// Tab order sets the tag indexes: General is 0, Specific 1, Start/Stop 2 and Notifications
		// 3.
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, tabBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, tabBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, tabBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, tabBundle);

		// The CPU check only runs on first creation, so rotating the screen neither repeats the
		// warning nor changes the tab selection restored here.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ignored) {
			}
		} else {
			// Older Android versions expose one ABI string; newer ones list the supported ABIs
			// with the preferred one first.
			String deviceCpuAbi;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				deviceCpuAbi = Build.CPU_ABI;
			else
				deviceCpuAbi = Build.SUPPORTED_ABIS[0];
			deviceCpuAbi = deviceCpuAbi.toLowerCase();
			// Returns before warning when the ABI that matters contains "arm": the remote device's
			// ABI when connectInfo is set, else this device's. Example: a local x86 device with
			// connectInfo null fails both tests and reaches the warning; a remote ARM device
			// returns early even if this phone is x86.
			if (connectInfo != null || deviceCpuAbi.contains("arm"))
				if (connectInfo == null || connectInfo._info_cpuabi.toLowerCase().contains("arm")) {
					return;
				}
			// The warning is skipped once the user has confirmed it with its dont-show-again box
			// ticked.
			if (!prefs.getBoolean("caddy1_fwef4343g", false)) {
				AlertDialog.Builder dialog = fileDialogs.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : deviceCpuAbi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
				dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The box state is stored only when Continue is pressed, so dismissing the
						// dialog another way leaves the preference unchanged.
						boolean checked = fileDialogs.dontShowAgainBox.isChecked();
						prefs.putBoolean("caddy1_fwef4343g", checked);
					}
				});
				dialog.show();
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the Save action under item id 3, the id onOptionsItemSelected checks.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save only proceeds when every tab passes validation; otherwise the tab's alert is left
        // showing and the activity stays open.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors())
                saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            // The action bar Up button uses the same close prompt as Back.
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
			savedInstanceState.putSerializable("_DataSaveServers", servers);
			savedInstanceState.putSerializable("_DataSaveServersMini_Array", serversMini);
			savedInstanceState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ignored) {
		}
        super.onSaveInstanceState(savedInstanceState);
    }

	/**
	 * Writes all four tabs into the one servers record in pager order, stamps it and returns it to
	 * the caller. The caller must have run hasValidationErrors first; this method does no checking
	 * of its own.
	 */
	public void saveServers() {
		try {
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			// Each tab writes only its own fields into the shared record, so the order of these
			// calls matters only if two tabs set the same field.
			generalFragment.applyFormTo(servers);
			specificFragment.applyToServers(servers);
			startStopFragment.shareStartStopRules(servers);
			notificationsFragment.attachNotifications(servers);
			// statistics_created is set only while it is still below 1, so it records the first
			// save; statistics_edited is refreshed on every save.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			// The result carries the whole record and the server type; the caller sees RESULT_OK
			// only on this path.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			// Any failure keeps the activity open and the record may already hold some values
			// written before the failure.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/**
	 * When a tab reports changes, the user chooses between saving (with validation) and
	 * discarding; with no changes the activity closes straight away as cancelled.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges())
			new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Failed validation leaves the activity open, with the tab's alert showing,
					// once the dialog has closed.
					if (!hasValidationErrors())
						saveServers();
				}
			})
					.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Discarding returns RESULT_CANCELED with no data, so the caller keeps
							// its previous record.
							setResult(RESULT_CANCELED, null);
							finish();
						}
					})
					.setCancelable(true).create().show();
		else {
			// Nothing changed, so closing is reported as cancelled, just as when changes are
			// discarded.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * The Caddy settings tab. It builds its form from the record it received, hides or shows
	 * sections as options change, and offers three checks to the activity:
	 * hasStartValidationErrors, hasUnsavedChanges and applyToServers, all reading the same
	 * widgets. Every check dereferences widgets created in onCreateView, so they depend on the
	 * view having been built; a throw is answered by each method's own fallback.
	 */
	public static class SpecificFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();
		ServerBrowser fileDialogs = new ServerBrowser();
		/**
		 * Same meaning as in the activity: connectInfo is null for a local server, servers is the
		 * record whose values fill the widgets and serve as the baseline for change detection.
		 */
		DataSaveServers connectInfo = null, servers = null;
		ArrayList<DataSaveServersMini> serversMini = null;
		
		LinearLayout generalLayout, settingsLayout, configLayout, startCommandLayout, logPathLayout;
		CheckBox useRootCheck, extensiveLogCheck, cleanStartCheck, enableCaddyCheck, customConfigCheck, customStartCheck, phpMyAdminCheck, phpSysInfoCheck, phpFileManagerCheck, dirListingCheck, customLogCheck, novncCheck;
		EditText startCommandField, docRootField, logPathField, configPathField;
		LinearLayout phpLayout, phpServerLayout, phpCgiLayout, phpPackagesLayout;
		EditText phpHostField, phpPortField;
		/**
		 * phpTypeLabels and phpTypeValues are parallel arrays, as are phpServerNames and
		 * phpServerIds: spinner position i shows the label at i and stores the value at i.
		 */
		String[] phpTypeLabels, phpTypeValues, phpServerNames, phpServerIds;
		Spinner phpTypeSpinner, phpServerSpinner;
		/**
		 * Counts spinner callbacks so the first onItemSelected, fired when the spinner is first
		 * laid out, can be ignored.
		 */
		int spinnerInitCount = 0;
		/**
		 * Holds the most recently shown browse dialog so list clicks and Cancel can close it; all
		 * three browse buttons share it.
		 */
		AlertDialog browseDialog = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		/**
		 * Reads the record, connection info and server list under the activity's tab bundle keys,
		 * then falls back to empty objects so onCreateView can read fields without null checks.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
                if (getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
					serversMini = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                }
			} catch (Exception ignored) {
			}
			if (servers==null)
				servers = new DataSaveServers();
			if (serversMini==null)
				serversMini = new ArrayList<DataSaveServersMini>();
		}

		/**
		 * Builds the whole form in code and returns it; every widget field is assigned here, which
		 * the checks below rely on.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The outer layout holds one ScrollView with a padded vertical layout, into which the
			// general and settings sections are added.
			LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView scroll = viewFactory.createScrollView(getActivity());
			LinearLayout scrollLayout = viewFactory.createVerticalLayout(getActivity());
			scrollLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scroll.addView(scrollLayout);
			mainLayout.addView(scroll);
			
			// All section layouts are created before any widget so the change listeners can show
			// or hide sections that are filled in later.
			generalLayout = viewFactory.createVerticalLayout(getActivity());
			configLayout = viewFactory.createVerticalLayout(getActivity());
			startCommandLayout = viewFactory.createVerticalLayout(getActivity());
			logPathLayout = viewFactory.createVerticalLayout(getActivity());
			settingsLayout = viewFactory.createVerticalLayout(getActivity());
			phpLayout = viewFactory.createVerticalLayout(getActivity());
			phpServerLayout = viewFactory.createVerticalLayout(getActivity());
			phpCgiLayout = viewFactory.createVerticalLayout(getActivity());
			phpPackagesLayout = viewFactory.createVerticalLayout(getActivity());
			
			generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "General"));
			
			// This box decides whether the settings section is visible, both now and whenever it
			// is toggled.
			enableCaddyCheck = viewFactory.createCheckBox(getActivity(), "Enable Caddy server", servers._caddy_enable);
			generalLayout.addView(enableCaddyCheck);
			enableCaddyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						settingsLayout.setVisibility(LinearLayout.GONE);
					} else {
						settingsLayout.setVisibility(LinearLayout.VISIBLE);
					}
				}
			});
			if (!servers._caddy_enable) {
				settingsLayout.setVisibility(LinearLayout.GONE);
			}
			
			generalLayout.addView(viewFactory.createSpacer(getActivity()));
			// The general section is always hidden, so the enable box cannot be changed here, but
			// its value is still compared and saved.
			generalLayout.setVisibility(View.GONE);
			scrollLayout.addView(generalLayout);

			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Settings"));

			// Changing this box warns when root looks unavailable: for a remote server the warning
			// depends on connectInfo._info_isrooted, for a local one on RootUtils.isDeviceRooted.
			// The warning appears whether the box is being ticked or cleared.
			useRootCheck = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._caddy_useroot);
			settingsLayout.addView(useRootCheck);
			useRootCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) return;
					if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
						if (connectInfo == null || connectInfo._info_isrooted) {
							return;
						}
					}
					NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
				}
			});

			cleanStartCheck = viewFactory.createCheckBox(getActivity(), "Clean all during start (log, temp, etc)", servers._caddy_cleanallduringstart);
			settingsLayout.addView(cleanStartCheck);
			cleanStartCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "With this option enabled the server will remove all temporary files automatically when the server is started This includes sessions, log, etc.");
				}
			});
			
			dirListingCheck = viewFactory.createCheckBox(getActivity(), "Enable dir listing", servers._caddy_dirlisting_enable);
			settingsLayout.addView(dirListingCheck);
			
			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));
			
			// Ticking shows a warning and the command field; clearing hides the field, which keeps
			// its text.
			customStartCheck = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._caddy_customstartcommand_enable);
			settingsLayout.addView(customStartCheck);
			customStartCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
						startCommandLayout.setVisibility(LinearLayout.VISIBLE);
					} else
						startCommandLayout.setVisibility(LinearLayout.GONE);
				}
			});
			// The field is always created with the stored command, so the default with
			// %locationconfig% is there when the box is first ticked.
			startCommandField = viewFactory.createEditText(getActivity(), servers._caddy_customstartcommand_data);
			startCommandLayout.addView(startCommandField);
			settingsLayout.addView(startCommandLayout);
			// The custom-command, log-path and config sections start hidden unless their stored
			// enable flag is set, matching what their listeners do on toggle.
			if (!servers._caddy_customstartcommand_enable)
				startCommandLayout.setVisibility(LinearLayout.GONE);

			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));
			
			extensiveLogCheck = viewFactory.createCheckBox(getActivity(), "Enable extensive access log", servers._caddy_enableextensivelog_access);
			settingsLayout.addView(extensiveLogCheck);
			
			customLogCheck = viewFactory.createCheckBox(getActivity(), "Set custom location access log file", servers._caddy_customlocationlogfile_access_enable);
			settingsLayout.addView(customLogCheck);
			customLogCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						logPathLayout.setVisibility(LinearLayout.VISIBLE);
					else
						logPathLayout.setVisibility(LinearLayout.GONE);
				}
			});
			// Log path text plus a Browse button that opens the save-file dialog in
			// BrowseLogFileListener.
			logPathField = viewFactory.createEditText(getActivity(), servers._caddy_customlocationlogfile_access_data);
			logPathLayout.addView(logPathField);						
			Button browseButton = viewFactory.createWeightedButton(getActivity());
			browseButton.setText("Browse");
			browseButton.setOnClickListener(new BrowseLogFileListener());
			logPathLayout.addView(browseButton);
			settingsLayout.addView(logPathLayout);									
			if (!servers._caddy_customlocationlogfile_access_enable)
				logPathLayout.setVisibility(LinearLayout.GONE);

			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Document root"));
			// The document root has no enable box; it is always shown and, unless a custom config
			// is used, must be non-empty.
			docRootField = viewFactory.createEditText(getActivity(), servers._caddy_documentroot);			
			settingsLayout.addView(docRootField);									
			Button browseRootButton = viewFactory.createWeightedButton(getActivity());
			browseRootButton.setText("Browse");
			browseRootButton.setOnClickListener(new BrowseDocRootListener());
			settingsLayout.addView(browseRootButton);
			
			settingsLayout.addView(viewFactory.createSpacer(getActivity()));
			settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Config"));

			// Toggling shows an explanation for either state and then shows or hides the config
			// path section.
			customConfigCheck = viewFactory.createCheckBox(getActivity(), "Set custom location config file Caddy", servers._caddy_customlocationconfig_enable);
			settingsLayout.addView(customConfigCheck);
			customConfigCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPort\nBacklog\nListen on network interface\nUse root for internal port forwarding\nLog location\nDir listing\nPHPMyAdmin\nPHPSysInfo\nPHPFileManager\nServer tag\nDocument root");
					else
						NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
					if (isChecked)
						configLayout.setVisibility(LinearLayout.VISIBLE);
					else
						configLayout.setVisibility(LinearLayout.GONE);
				}
			});
			
			configLayout.addView(viewFactory.createSpacer(getActivity()));
			configLayout.addView(viewFactory.createTextView(getActivity(), "Caddy config location"));
			configPathField = viewFactory.createEditText(getActivity(), servers._caddy_customlocationconfig_data);
			configLayout.addView(configPathField);						
			Button browseConfigButton = viewFactory.createWeightedButton(getActivity());
			browseConfigButton.setText("Browse");
			browseConfigButton.setOnClickListener(new BrowseConfigFileListener());
			configLayout.addView(browseConfigButton);			
			settingsLayout.addView(configLayout);
			if (!servers._caddy_customlocationconfig_enable)
				configLayout.setVisibility(LinearLayout.GONE);

			phpLayout.addView(viewFactory.createSpacer(getActivity()));
			phpLayout.addView(viewFactory.createSectionHeader(getActivity(), "Use PHP CGI"));
			// The three PHP sub-panels start hidden; the loop after the spinner setup shows the
			// ones the stored type needs.
			phpServerLayout.setVisibility(LinearLayout.GONE);
			phpCgiLayout.setVisibility(LinearLayout.GONE);
			phpPackagesLayout.setVisibility(LinearLayout.GONE);
			// Each label pairs with the value at the same index in phpTypeValues, which is what is
			// stored in _caddy_php_type.
			phpTypeLabels = new String[]{
					"Disabled",
					"Use first created PHP server",
					"Use last created PHP server",
					"Use first modified PHP server",
					"Use last modified PHP server",
					"Use first started PHP server",
					"Use last started PHP server",
					"Select PHP server",
					"Custom"
			};
			phpTypeValues = new String[]{
					"disabled",
					"php_server_created_first",
					"php_server_created_last",
					"php_server_modified_first",
					"php_server_modified_last",
					"php_server_started_first",
					"php_server_started_last",
					"php_server_selected",
					"custom"
			};
			phpTypeSpinner = viewFactory.createSpinner(getActivity(), phpTypeLabels);						
			phpLayout.addView(phpTypeSpinner);
			// Shows the panels for the chosen PHP type: the server picker and packages for
			// php_server_selected, the host/port fields and packages for custom, only packages for
			// the other automatic choices, and nothing for disabled.
			phpTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The first callback is the spinner's initial selection; it is skipped
						// because the loop below has already set the panels for the stored type.
						if (spinnerInitCount==0) {
							spinnerInitCount++;
							return;
						}
					} catch (Exception ignored) {
					}
					try {
						if (phpTypeValues[position].equals("php_server_selected")) {
							phpServerLayout.setVisibility(LinearLayout.VISIBLE);
							phpCgiLayout.setVisibility(LinearLayout.GONE);
							phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
						} else if (phpTypeValues[position].equals("custom")) {
							phpServerLayout.setVisibility(LinearLayout.GONE);
							phpCgiLayout.setVisibility(LinearLayout.VISIBLE);
							phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
						} else {
							phpServerLayout.setVisibility(LinearLayout.GONE);
							phpCgiLayout.setVisibility(LinearLayout.GONE);
							if (phpTypeValues[position].equals("disabled"))
								phpPackagesLayout.setVisibility(LinearLayout.GONE);
							else
								phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
						}
					} catch (Exception ignored) {
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				} 
			});
			// Selects the stored PHP type and applies the same panel rules as the listener. If the
			// stored value matches no entry, the spinner stays on "Disabled" and all three panels
			// stay hidden.
			for (int i = 0; i < phpTypeValues.length; i++) {
				if (phpTypeValues[i].equals(servers._caddy_php_type)) {
					phpTypeSpinner.setSelection(i);
					if (phpTypeValues[i].equals("php_server_selected")) {
						phpServerLayout.setVisibility(LinearLayout.VISIBLE);
						phpCgiLayout.setVisibility(LinearLayout.GONE);
						phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
					} else if (phpTypeValues[i].equals("custom")) {
						phpServerLayout.setVisibility(LinearLayout.GONE);
						phpCgiLayout.setVisibility(LinearLayout.VISIBLE);
						phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
					} else {
						phpServerLayout.setVisibility(LinearLayout.GONE);
						phpCgiLayout.setVisibility(LinearLayout.GONE);
						if (phpTypeValues[i].equals("disabled"))
							phpPackagesLayout.setVisibility(LinearLayout.GONE);
						else
							phpPackagesLayout.setVisibility(LinearLayout.VISIBLE);
					}
					break;
				}
			}

			phpServerLayout.addView(viewFactory.createSpacer(getActivity()));
			phpServerLayout.addView(viewFactory.createTextView(getActivity(), "Select PHP server"));
			// Builds the PHP server choices: "None" (id "none") always comes first, then "This
			// server" when this record is itself a PHP type, then every other PHP server in
			// serversMini.
			ArrayList<String> phpServerNamesArray = new ArrayList<String>();
			ArrayList<String> phpServerIdsArray = new ArrayList<String>();
			phpServerNamesArray.add("None");
			phpServerIdsArray.add("none");
			if (servers.general_servertype.contains("php")) {
				phpServerNamesArray.add("This server");
				phpServerIdsArray.add("server_this");
			}
			for (DataSaveServersMini d : serversMini)
				if (d.general_servertype.contains("php") && !d.general_uniqueid.equals(servers.general_uniqueid)) {	//hide current server
					phpServerNamesArray.add(d.general_name);
					phpServerIdsArray.add(d.general_uniqueid);
				}
			phpServerNames = phpServerNamesArray.toArray(new String[0]);
			phpServerIds = phpServerIdsArray.toArray(new String[0]);
			phpServerSpinner = viewFactory.createSpinner(getActivity(), phpServerNames);
			phpServerLayout.addView(phpServerSpinner);
			// Preselects the stored server id; an id no longer in the list leaves "None" selected,
			// which validation rejects when the type is php_server_selected.
			for (int i = 0; i < phpServerIds.length; i++) {
				if (phpServerIds[i].equals(servers._caddy_php_server)) {
					phpServerSpinner.setSelection(i);
					break;
				}
			}
			phpLayout.addView(phpServerLayout);
			
			phpCgiLayout.addView(viewFactory.createSpacer(getActivity()));
			phpCgiLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server host"));
			phpHostField = viewFactory.createEditText(getActivity(), servers._caddy_php_custom_host);
			phpCgiLayout.addView(phpHostField);

			phpCgiLayout.addView(viewFactory.createSpacer(getActivity()));
			phpCgiLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server port"));
			phpPortField = viewFactory.createNumberEdit(getActivity(), servers._caddy_php_custom_port, 6);
			phpCgiLayout.addView(phpPortField);						
			phpLayout.addView(phpCgiLayout);			
			// A server whose own type contains "php" does not show the PHP CGI section at all,
			// although its saved values are still read and written.
			if (servers.general_servertype.contains("php"))
				phpLayout.setVisibility(LinearLayout.GONE);
			settingsLayout.addView(phpLayout);
			
			// The packages section is added to settingsLayout directly, not to phpLayout, so its
			// visibility depends only on the PHP type rules above.
			phpPackagesLayout.addView(viewFactory.createSpacer(getActivity()));
			phpPackagesLayout.addView(viewFactory.createSectionHeader(getActivity(), "PHP Packages"));
			phpMyAdminCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPMyAdmin", servers._caddy_phpmyadmin_enable);
			phpPackagesLayout.addView(phpMyAdminCheck);
			phpMyAdminCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPMyAdmin on the current server port + 2001, like:\n\nhttp://IP:2081/\n\nWarning, enabling this option will take a lot of space since the package will be installed on your internal memory.");
				}
			});
			
			phpSysInfoCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPSysInfo", servers._caddy_phpsysinfo_enable);
			phpPackagesLayout.addView(phpSysInfoCheck);
			phpSysInfoCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPSysInfo on the current server port + 2002, like:\n\nhttp://IP:2082/\n\nWarning, enabling this option will take a lot of space since the package will be installed on your internal memory.");
				}
			});
			
			phpFileManagerCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPFileManager", servers._caddy_phpfilemanager_enable);
			phpPackagesLayout.addView(phpFileManagerCheck);
			phpFileManagerCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPFileManager on the current server port + 2003, like:\n\nhttp://IP:2083/\n\nWarning, enabling this option will take a lot of space since the package will be installed on your internal memory.");
				}
			});
			
			novncCheck = viewFactory.createCheckBox(getActivity(), "Enable noVNC web client", servers._caddy_novncwebclient_enable);
			phpPackagesLayout.addView(novncCheck);
			novncCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access noVNC web client on the current server port + 2004, like:\n\nhttp://IP:2084/\n\nWarning, enabling this option will take a lot of space since the package will be installed on your internal memory.");
				}
			});
			
			settingsLayout.addView(phpPackagesLayout);
			
			scrollLayout.addView(settingsLayout);
			// For a remote server the path fields are read-only, though their Browse buttons are
			// still added.
			if (connectInfo != null) {	//disable document root and others when editing remote
				configPathField.setEnabled(false);
				docRootField.setEnabled(false);
				logPathField.setEnabled(false);
			}
			return mainLayout;
		}

		/**
		 * Checks the form in a fixed order, shows an alert for the first problem and returns true;
		 * returns false when everything passes. A throw, for example from an unbuilt view, also
		 * counts as an error.
		 */
		public boolean hasStartValidationErrors() {
			try {
				// The start command must be non-blank only when the server is enabled and the
				// custom command is on; "   " trims to "" and fails.
				if (enableCaddyCheck.isChecked() && customStartCheck.isChecked() && startCommandField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Caddy' specific tab.");
					return true;
				}
				// With a custom config file, the document root and PHP choices are not checked,
				// because the config file supplies those settings.
				if (!customConfigCheck.isChecked()) {
					if (docRootField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Caddy' specific tab.");
						return true;
					}
					// Whether the folder exists is tested only for a local server, since a remote
					// path cannot be checked with FileUtils on this device.
					if (!FileUtils.fileExists(docRootField.getText().toString().trim()) && connectInfo==null) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Caddy' specific tab.");
						return true;
					}
					// Choosing "Select PHP server" needs a real server; position 0 ("none") is
					// rejected.
					if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("php_server_selected") && phpServerIds[phpServerSpinner.getSelectedItemPosition()].equals("none")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid PHP server on the 'Caddy' specific tab.");
						return true;
					}
					if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("custom") && phpHostField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP host on the 'Caddy' specific tab.");
						return true;
					}
					if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("custom") && phpPortField.getText().toString().trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP port on the 'Caddy' specific tab.");
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Caddy' specific tab: " + e.getMessage());
				return true;
			}
		}

		/**
		 * Compares every widget with the stored record and returns true at the first difference.
		 * Text fields are trimmed before comparing, so added spaces alone do not count as a
		 * change. A throw returns false.
		 */
		public boolean hasUnsavedChanges() {
			try {
				// The port falls back to the stored value when the field does not parse, so "" or
				// "abc" counts as unchanged. Example: stored 9000 and field "abc" give 9000 and no
				// change.
				int currentPhpPort = servers._caddy_php_custom_port;
				try {
					currentPhpPort = Integer.parseInt(phpPortField.getText().toString());
				} catch (Exception ignored) {
				}
				if (useRootCheck.isChecked() != servers._caddy_useroot
					|| extensiveLogCheck.isChecked() != servers._caddy_enableextensivelog_access
					|| enableCaddyCheck.isChecked() != servers._caddy_enable
					|| customConfigCheck.isChecked() != servers._caddy_customlocationconfig_enable
					|| !configPathField.getText().toString().trim().equals(servers._caddy_customlocationconfig_data)
					|| customStartCheck.isChecked() != servers._caddy_customstartcommand_enable
					|| !startCommandField.getText().toString().trim().equals(servers._caddy_customstartcommand_data)
					|| !docRootField.getText().toString().trim().equals(servers._caddy_documentroot)
					|| phpMyAdminCheck.isChecked() != servers._caddy_phpmyadmin_enable
					|| phpSysInfoCheck.isChecked() != servers._caddy_phpsysinfo_enable
					|| phpFileManagerCheck.isChecked() != servers._caddy_phpfilemanager_enable
					|| novncCheck.isChecked() != servers._caddy_novncwebclient_enable
					|| dirListingCheck.isChecked() != servers._caddy_dirlisting_enable
					|| customLogCheck.isChecked() != servers._caddy_customlocationlogfile_access_enable
					|| !logPathField.getText().toString().trim().equals(servers._caddy_customlocationlogfile_access_data)
					|| cleanStartCheck.isChecked() != servers._caddy_cleanallduringstart
					|| !phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals(servers._caddy_php_type)
					|| !phpServerIds[phpServerSpinner.getSelectedItemPosition()].equals(servers._caddy_php_server)
					|| !phpHostField.getText().toString().trim().equals(servers._caddy_php_custom_host)
					|| currentPhpPort != servers._caddy_php_custom_port
				)
					return true;
			} catch (Exception ignored) {
			}
			return false;
		}

		/**
		 * Copies every widget into target and returns that same object. A throw stops the copy at
		 * that field, leaving earlier fields updated and the later ones as they were, and target
		 * is still returned.
		 */
		public DataSaveServers applyToServers(DataSaveServers target) {
			try {
				// Same fallback as in hasUnsavedChanges: a port that does not parse keeps the
				// stored value instead of failing the save.
				int currentPhpPort = servers._caddy_php_custom_port;
				try {
					currentPhpPort = Integer.parseInt(phpPortField.getText().toString());
				} catch (Exception ignored) {
				}
				target._caddy_useroot = useRootCheck.isChecked();
				target._caddy_enableextensivelog_access = extensiveLogCheck.isChecked();
				target._caddy_cleanallduringstart = cleanStartCheck.isChecked();
				target._caddy_enable = enableCaddyCheck.isChecked();
				target._caddy_customlocationconfig_enable = customConfigCheck.isChecked();
				target._caddy_customlocationconfig_data = configPathField.getText().toString().trim();
				target._caddy_customstartcommand_enable = customStartCheck.isChecked();
				target._caddy_customstartcommand_data = startCommandField.getText().toString().trim();
				target._caddy_documentroot = docRootField.getText().toString().trim();
				target._caddy_phpmyadmin_enable = phpMyAdminCheck.isChecked();
				target._caddy_phpsysinfo_enable = phpSysInfoCheck.isChecked();
				target._caddy_phpfilemanager_enable = phpFileManagerCheck.isChecked();
				target._caddy_novncwebclient_enable = novncCheck.isChecked();
				target._caddy_dirlisting_enable = dirListingCheck.isChecked();
				target._caddy_customlocationlogfile_access_enable = customLogCheck.isChecked();
				target._caddy_customlocationlogfile_access_data = logPathField.getText().toString().trim();
				// The stored PHP type and server are the value strings at the spinners' positions,
				// not the labels shown.
				target._caddy_php_type = phpTypeValues[phpTypeSpinner.getSelectedItemPosition()];
				target._caddy_php_server = phpServerIds[phpServerSpinner.getSelectedItemPosition()];
				target._caddy_php_custom_host = phpHostField.getText().toString().trim();
				target._caddy_php_custom_port = currentPhpPort;
			} catch (Exception  ignored) {
			}
			return target;
		}

		/**
		 * Opens a save-file browser for the access log path, starting from the stored log location
		 * and using connectInfo, so a remote server is browsed remotely.
		 */
		final class BrowseLogFileListener implements OnClickListener {
			public void onClick(View v) {
				AlertDialog.Builder builder = fileDialogs.createSaveFileDialog(getActivity(), "Save", "lighthttpddata.log", null, servers._caddy_customlocationlogfile_access_data, connectInfo);
				// Replaces the browser's list click handling: folders are opened, and a file puts
				// its path into the log field and closes the dialog.
				fileDialogs.mainList.setOnItemClickListener(new OnItemClickListener()  {
					@Override
				   	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				    	DataOther sci = fileDialogs.fileItems.get(position);
				    	if (!sci._filelist_file_isfile) {
				    		try {
				    			// The folder path comes from the item's own data; if that throws,
				    			// the parallel filePaths entry at the same position is used.
				    			fileDialogs.browseFolder(sci._filelist_file_path);
				    		} catch (Exception ignored) {
				    			fileDialogs.browseFolder(fileDialogs.filePaths.get(position));
				    		}
				    	} else {
					    	String name = fileDialogs.filePaths.get(position);
				    		logPathField.setText(name);
				    		// List clicks do not close an AlertDialog by themselves, so the shown
				    		// dialog is dismissed through browseDialog.
				    		if (browseDialog!=null) {
				    			browseDialog.dismiss();
				    		}
				        }
				    }
				});				  
				// Joins the current folder and the typed file name as they are, with no separator
				// added, so the result depends on getCurrentDir's ending.
				builder.setPositiveButton("Save here", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which)  {
						String filename = fileDialogs.filenameField.getText().toString();
						String folder = fileDialogs.getCurrentDir();
						String name = folder + filename;
						logPathField.setText(name);
					}
				});
				builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						if (browseDialog!=null)
							browseDialog.dismiss();
					}
				});
				// The shown dialog is kept so the list handler above can close it when a file is
				// picked.
				browseDialog = builder.show();
			}
		}
		
		/**
		 * Same flow as BrowseLogFileListener, but for the config file path and starting from the
		 * stored config location.
		 */
		final class BrowseConfigFileListener implements OnClickListener {
			public void onClick(View v) {
				AlertDialog.Builder builder = fileDialogs.createSaveFileDialog(getActivity(), "Save", "lighthttpdconfig.conf", null, servers._caddy_customlocationconfig_data, connectInfo);
				fileDialogs.mainList.setOnItemClickListener(new OnItemClickListener()  {
					@Override
				   	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				    	DataOther sci = fileDialogs.fileItems.get(position);
				    	if (!sci._filelist_file_isfile) {
				    		try {
				    			fileDialogs.browseFolder(sci._filelist_file_path);
				    		} catch (Exception ignored) {
				    			fileDialogs.browseFolder(fileDialogs.filePaths.get(position));
				    		}
				    	} else {
					    	String name = fileDialogs.filePaths.get(position);
				    		configPathField.setText(name);
				    		if (browseDialog!=null) {
				    			browseDialog.dismiss();
				    		}
				        }
				    }
				});				  
				builder.setPositiveButton("Save here", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which)  {
						String filename = fileDialogs.filenameField.getText().toString();
						String folder = fileDialogs.getCurrentDir();
						String name = folder + filename;
						configPathField.setText(name);
					}
				});
				builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						if (browseDialog!=null)
							browseDialog.dismiss();
					}
				});
				browseDialog = builder.show();
			}
		}

		/**
		 * Opens a folder browser starting at the stored document root; only a folder can be
		 * chosen, through the positive button.
		 */
		final class BrowseDocRootListener implements OnClickListener {
			public void onClick(View v) {
				AlertDialog.Builder builder = fileDialogs.createFileBrowserDialog(getActivity(), "Select folder", null, servers._caddy_documentroot, connectInfo);
				builder.setPositiveButton("Select folder", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which)  {
						// The document root becomes whatever folder the browser is in when the
						// button is pressed.
						docRootField.setText(fileDialogs.getCurrentDir());
					}
				});
				builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						if (browseDialog!=null) 
							browseDialog.dismiss();
					}
				});
				browseDialog = builder.show();
			}
		}

	}
}
