/*
 * Edits a single Lighttpd, PHP and MySQL server entry across seven tabs and hands the finished
 * record back to the calling activity. The four data objects come from the intent extras, or from
 * saved state, which overrides them. Missing objects are created, and a new servers record gets
 * this server type's defaults. The same objects go to every tab as arguments. Saving runs
 * hasErrors over all tabs, then saveServers lets each tab write into the shared servers object
 * before returning it with RESULT_OK. Back and home go through confirmClose, which asks only when
 * hasUnsavedChanges reports edits.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerLighttpdPHPMySQL extends AppCompatActivity {

    /**
     * Stores the flag from the "don't show again" box of the CPU warning dialog.
     */
    PrefsStore prefs;
	String title = "Lighttpd + PHP + MySQL Server";
	/**
	 * Written into newly created records and returned as the "_servertype" extra, so it must stay
	 * in step with the rest of the app.
	 */
	String serverType = "lighttpdphpmysql1";

	ViewPager pager;
	TabPagerAdapter tabAdapter;

	ServerBrowser dialogs = new ServerBrowser();

	/**
	 * Null when the server runs on this device; otherwise holds the remote target, whose
	 * _info_cpuabi is read in onCreate.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Other stored servers, passed to applyPortSettings and to every tab; never left null after
	 * onCreate.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;

	/**
	 * Returns true if any tab reports a problem, stopping at the first. The validate-style calls
	 * return true on error, so false means every tab passed.
	 */
	public boolean hasErrors() {
		try {
			// The indices 0 to 6 must match the addTab order in onCreate; hasUnsavedChanges and
			// saveServers repeat this lookup, so a reordered tab needs all three changed.
			ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage fragment2 = (com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment fragment3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment fragment4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage fragment5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragment6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment fragment7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

			if(fragment1.validateForm())
				return true;
			else if(fragment2.validate())
				return true;
			else if(fragment3.validate())
				return true;
			else if(fragment4.validate())
				return true;
			else if(fragment5.validateInputs())
				return true;
            else if(fragment6.hasErrors())
				return true;
			else if(fragment7.checkRequirements())
				return true;
		} catch(Exception e) { NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage()); return true; }

		return false;
	}

	/**
	 * Same tab order as hasErrors, stopping at the first tab with edits.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage fragment2 = (com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment fragment3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment fragment4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage fragment5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment fragment6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment fragment7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

			if(fragment1.hasFormChanges())
				return true;
			else if(fragment2.hasChanges())
				return true;
			else if(fragment3.hasChanges())
				return true;
			else if(fragment4.hasChanges())
				return true;
            else if(fragment5.hasChanges())
				return true;
			else if(fragment6.isModified())
				return true;
			else if(fragment7.hasChanges())
				return true;
		} catch(Exception e) { }

		return false;
	}


	@Override
	public void onBackPressed() {
		// Replaces the default finish so unsaved edits trigger the save/disregard prompt.
		confirmClose();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the theme is set before the window and views are built.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);

		try {
			// Extras come first; the saved state read below overwrites them, so after recreation
			// the activity keeps its own copies and not the caller's originals.
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) { }
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");

			} catch (Exception e) { }
		}
		if(miniServers==null)
			miniServers = new ArrayList<>();
		// Defaults apply only to a brand-new entry; an existing record passed in is left as it is.
		if(servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			// Receives the remote target and the other servers, and runs after the server type is
			// set and before the component fields below.
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			// A local server gets the external storage path plus "/". If that lookup throws, the
			// document root stays unset. A remote server gets "/".
			if(connectInfo==null) {
				try { servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"; } catch(Exception e) { }
			} else {
				servers._lighttpd_documentroot = "/";
			}

			servers._lighttpd_enable = true;
			// Placeholders such as %locationconfig% and %port% are kept literally in these command
			// templates.
			servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
			servers._lighttpd_php_type = "php_server_selected";
			// PHP and MySQL both point at "server_this", so the bundled components are linked to
			// this same entry and not to another stored server.
			servers._lighttpd_php_server = "server_this";

			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type = "mysql_server_selected";
			servers._php_mysql_server = "server_this";
			servers._msmtp_type = "gmail";
			servers._mysql_enable = true;
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";
		}
		if(settings==null)
			settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager = new ViewPager(this);
		// This id feeds NetworkUtils.getSwitcherTag in every fragment lookup, so it must be set
		// before the adapter adds tabs.
		pager.setId(R.id.pager);
		// A limit of 20 is above the seven tabs, so ViewPager keeps every tab's fragment alive and
		// the index lookups can reach tabs the user never opened.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabAdapter = new TabPagerAdapter(this, pager);

		// One bundle with the same four objects is given to every tab.
		Bundle args = new Bundle();
		args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		args.putSerializable("_DataSaveServers", servers);
		args.putSerializable("_DataSaveServersMini_Array", miniServers);
		args.putSerializable("_DataSaveSettings", settings);

		androidx.appcompat.app.ActionBar.Tab tab;
		tab = getSupportActionBar().newTab();
		tab.setText("General");
		tabAdapter.addTab(tab, ServerGeneralFragment.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("Lighttpd");
		tabAdapter.addTab(tab, com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("PHP");
		tabAdapter.addTab(tab, com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("MSMTP");
		tabAdapter.addTab(tab, com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("MySQL");
		tabAdapter.addTab(tab, com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("Start/Stop");
        tabAdapter.addTab(tab, StartStopListFragment.class, args);
		tab = getSupportActionBar().newTab();
		tab.setText("Notifications");
		tabAdapter.addTab(tab, NotificationsFragment.class, args);

		// On recreation the selected tab index saved in onSaveInstanceState is restored, and the
		// CPU warning is shown only on first creation.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) { }
        } else {
            String cpuabi;
            // Before API 21 only the single CPU_ABI value exists; newer releases use the first and
            // preferred entry of SUPPORTED_ABIS.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                cpuabi = android.os.Build.CPU_ABI;
            else
                cpuabi = android.os.Build.SUPPORTED_ABIS[0];
            cpuabi = cpuabi.toLowerCase();

            // local device is checked when no remote connection is set, otherwise the remote one
            if((connectInfo==null && !cpuabi.contains("arm") && !cpuabi.contains("x86")) || (connectInfo!=null && !connectInfo._info_cpuabi.toLowerCase().contains("arm") && !connectInfo._info_cpuabi.toLowerCase().contains("x86"))) {
                // The flag is written only when Continue is pressed, and it takes the checkbox
                // state, so leaving the box unticked keeps the warning on.
                if(!prefs.getBoolean("lighttpdphpmysql1_fewe3re3", false)) {
                    AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information","It looks like your device is not 'ARM' or 'x86' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : cpuabi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean dbc0 = dialogs.dontShowAgainBox.isChecked();
                            prefs.putBoolean("lighttpdphpmysql1_fewe3re3", dbc0);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 3 is the one that onOptionsItemSelected treats as Save.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
				.setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When validation fails, the activity stays open with the tabs as they were.
		if(item.getItemId() == 3) {
			if (!hasErrors())
                saveServers();
		} else if(item.getItemId() == android.R.id.home) {
            confirmClose();
		} else {
			// Other ids fall through to the superclass, and only that path can return false.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Saves the current tab and the four objects under the same keys onCreate reads, so
			// recreation restores them ahead of the intent extras.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch(Exception e) { }
		super.onSaveInstanceState(outState);
	}


    /**
     * Each tab writes into the one shared servers object in tab order, so a later tab can
     * overwrite a field an earlier one set. If an exception is thrown partway, servers is left
     * partly updated and the activity stays open with an alert.
     */
    public void saveServers() {
        try {
			ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage fragment2 = (com.seldetra.serversultimate.servers.views.viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment fragment3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment fragment4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage fragment5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment fragment6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment fragment7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

			fragment1.applyFormTo(servers);
			fragment2.fillServers(servers);
            fragment3.saveTo(servers);
            fragment4.saveTo(servers);
            fragment5.applySettings(servers);
			fragment6.shareStartStopRules(servers);
			fragment7.attachNotifications(servers);

			// A new record has 0 here, so it gets the current time once; later saves keep it and
			// update only statistics_edited.
			if(servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();

			// The caller gets the whole updated record and the server type string with RESULT_OK.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK,returnIntent);
			finish();

		} catch(Exception e) { NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage()); }
    }

	/**
	 * With no detected changes it closes at once with RESULT_CANCELED; otherwise it asks first.
	 */
	public void confirmClose() {
		if(hasUnsavedChanges()) {
			new android.app.AlertDialog.Builder(this)
					.setTitle("Save")
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// Save still passes through hasErrors. On a validation error
									// the dialog closes but the activity stays, so the user can
									// fix the tab.
									if (!hasErrors())
                                        saveServers();

								}
							})
					.setNegativeButton("Disregard",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Disregard returns no data, and any edits in the tabs are dropped.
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

}
