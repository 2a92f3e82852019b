/*
 * Builds the editor screen for one combined Caddy, PHP and MySQL server entry and hands the edited
 * record back to whatever started the screen. onCreate loads the server record, connection info,
 * the list of small server records and settings: first from the launching intent, then from saved
 * state, which wins when both exist. A brand new record gets preset defaults. All four objects go
 * to seven tab fragments in one shared argument bundle. Saving, validation and change checks find
 * those fragments by their pager position, so the order of the addTab calls is a contract with
 * those three methods.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerCaddyPHPMySQL extends AppCompatActivity {
	String serverTitle		= "Caddy + PHP + MySQL Server";
	/**
	 * Stored in general_servertype on new records and sent back as "_servertype" when saving, so
	 * it has to match what the caller expects for this server kind.
	 */
	String serverType		= "caddyphpmysql1";
	
	/**
	 * Holds the dialog it builds, so the Continue handler can later read its dontShowAgainBox
	 * checkbox.
	 */
	ServerBrowser dialogHelper	= new ServerBrowser();
	ViewPager pager;
    TabPagerAdapter pagerAdapter;

	
    /**
     * Keeps the "don't show again" flag for the processor-type warning across launches.
     */
    PrefsStore prefs;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(this);

		//get incoming/bundle data

		try {
			// Any failure while reading extras, such as a failed cast, is swallowed, and the nulls
			// are dealt with after the saved-state read.
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}

		try {
			// This runs after the intent read, so after a recreation the saved copies replace
			// whatever the intent carried.
			if (savedInstanceState!=null) {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}

		//fix for if they are empty

		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();

		// A null record means a new server is being made, so defaults are filled in only here, and
		// an existing record is never changed by them.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this,connectInfo,miniServers,servers);
			
			// A null connectInfo is treated as a local server and gets the external storage root
			// with a trailing slash; otherwise the root is "/". If getting the storage path
			// throws, the document root is left at its default.
			if (connectInfo==null) {
				try {
					servers._caddy_documentroot	= Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception e) { }
			} else {
				servers._caddy_documentroot	= "/";
			}

			//right settings
			servers._caddy_enable = true;
			// The percent-wrapped tokens are stored as written, and nothing in this class expands
			// them.
			servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
			servers._caddy_php_type			= "php_server_selected";
			servers._caddy_php_server		= "server_this";
			
			servers._php_enable = true;
			servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type			= "mysql_server_selected";
			servers._php_mysql_server		= "server_this";
			servers._msmtp_type	= "gmail";
			
			servers._mysql_enable = true;
			// MySQL also starts as user root on a token-supplied port, and PHP points at this same
			// bundle's MySQL through "server_this".
			servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";
		}

		if (settings==null)
			settings = new DataSaveSettings();

		//--Load interface
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); //tab navigation mode
		
		// The pager id has to be R.id.pager, because the fragment lookups below build their names
		// from this id.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit of 20 covers all seven tabs, so none of the tab fragments is let go when the
		// user moves between tabs, and the lookups by position can still find each one at save
		// time.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		pagerAdapter = new TabPagerAdapter(this, pager);
		
		// One bundle is given to every tab, so each fragment starts from the same servers,
		// connectInfo, miniServers and settings objects.
		Bundle mArgs1 = new Bundle();
		mArgs1.putSerializable("_DataSaveServersConnectInfo",connectInfo);
		mArgs1.putSerializable("_DataSaveServers",servers);
		mArgs1.putSerializable("_DataSaveServersMini_Array",miniServers);
		mArgs1.putSerializable("_DataSaveSettings",settings);
		// Tabs are added in the order General 0, Caddy 1, PHP 2, MSMTP 3, MySQL 4, Start/Stop 5,
		// Notifications 6, and these are the indexes the lookups use.
		androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab caddyTab = getSupportActionBar().newTab();
		caddyTab.setText("Caddy");
		pagerAdapter.addTab(caddyTab, com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab phpTab = getSupportActionBar().newTab();
		phpTab.setText("PHP");
		pagerAdapter.addTab(phpTab, com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab msmtpTab = getSupportActionBar().newTab();
		msmtpTab.setText("MSMTP");
		pagerAdapter.addTab(msmtpTab, com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab mysqlTab = getSupportActionBar().newTab();
		mysqlTab.setText("MySQL");
		pagerAdapter.addTab(mysqlTab, com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
		startStopTab.setText("Start/Stop");
		pagerAdapter.addTab(startStopTab, StartStopListFragment.class, mArgs1);
		androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, mArgs1);

		// On a recreation the saved tab index is restored and the method returns early, so the
		// processor warning below is shown only the first time the screen is created.
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
			return;
		}

		// Before Lollipop only the single CPU_ABI field is read; from Lollipop on, the first entry
		// of SUPPORTED_ABIS is used.
		String cpu_abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
				? Build.CPU_ABI
				: Build.SUPPORTED_ABIS[0];

		// The result is lower-cased so the "arm" check matches any case. For example, "arm64-v8a"
		// and "armeabi-v7a" both pass and give no warning.
		cpu_abi = cpu_abi.toLowerCase();

		//warn when the local or remote device is not ARM based
		if ((connectInfo!=null || !cpu_abi.contains("arm")) &&
				(connectInfo==null || !connectInfo._info_cpuabi.toLowerCase().contains("arm")) &&
				!prefs.getBoolean("caddyphpmysql1_fewe3re3", false)) {
			// The condition tests the local ABI when connectInfo is null and
			// connectInfo._info_cpuabi when it is not. It also requires that the stored preference
			// is not set. For example, a local "x86_64" device with no connectInfo gets the
			// warning.
			AlertDialog.Builder altDialog = dialogHelper.createMessageDialog(this,"Information","It looks like your device is not 'ARM' based but '" + (connectInfo!=null ? connectInfo._info_cpuabi : cpu_abi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
			altDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The preference takes whatever the checkbox shows when Continue is pressed,
					// so leaving it unchecked writes false and the warning shows again next time.
					boolean dont_show_again = dialogHelper.dontShowAgainBox.isChecked();
					prefs.putBoolean("caddyphpmysql1_fewe3re3", dont_show_again);
				}
			});
			altDialog.show();
		}
	}
	
	//menu interface

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the id onOptionsItemSelected checks to mean Save.
		MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save");
		saveItem.setIcon(R.drawable.icon_menu_save_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button goes through the same unsaved-changes prompt as the back key.
		if (item.getItemId() == android.R.id.home) {
			confirmClose();
		} else if (item.getItemId() == 3) { //Save
			// If validation fails, nothing is saved and the screen stays open. hasValidationErrors
			// shows its own dialog only when a lookup or check throws.
			if (hasValidationErrors())
				return true;

			//done, saving now...
			saveServer();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The current tab index is written here and read back by onCreate on recreation. The
            // four data objects go into the same keys the intent uses, so both reads in onCreate
            // share one path.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo",connectInfo);
            outState.putSerializable("_DataSaveServers",servers);
            outState.putSerializable("_DataSaveServersMini_Array",miniServers);
            outState.putSerializable("_DataSaveSettings",settings);
        } catch (Exception e) { }
        
        super.onSaveInstanceState(outState);
    }

	
	//---------------- functions for completing the action, checking, close, save



	
	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; leaving always goes through confirmClose.
		confirmClose();
    }
	
	//checks
	public boolean hasValidationErrors() {
		try {
			// Each cast assumes the fragment at that index has the type added at that position in
			// onCreate. A missing fragment or wrong type throws, and the catch below handles it.
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment caddyFragment = (com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment phpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment msmtpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mysqlFragment = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			
			// Checks stop at the first tab reporting errors, so later tabs are not checked.
			if (generalFragment.validateForm()) return true;

			if (caddyFragment.hasStartValidationErrors()) return true;
			
			if (phpFragment.validate()) return true;
			
			if (msmtpFragment.validate()) return true;
			
			if (mysqlFragment.validateInputs()) return true;

			if (startStopFragment.hasErrors()) return true;
			
			if (notificationsFragment.checkRequirements()) return true;
		} catch (Exception e) {
			//give feedback/error
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			// An exception counts as a validation failure, so saving is blocked instead of going
			// ahead with unchecked data.
			return true;
		}
		return false;
	}
	
	//checks to see if anything has been edited
	public boolean hasUnsavedChanges() {
		// Any exception here, including a missing fragment, ends in false, which lets confirmClose
		// close the screen without asking.
		try {
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment caddyFragment = (com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment phpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment msmtpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mysqlFragment = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			
			//-> back, but give warning if some fields have been edited but not send.
			if (generalFragment.hasFormChanges()) return true;
	
			// The first tab reporting changes is enough for a true result; the rest are not asked.
			if (caddyFragment.hasUnsavedChanges()) return true;

			if (phpFragment.hasChanges()) return true;
			
			if (msmtpFragment.hasChanges()) return true;
			
			if (mysqlFragment.hasChanges()) return true;

			if (startStopFragment.isModified()) return true;
			
			if (notificationsFragment.hasChanges()) return true;
		} catch (Exception e) {}
		return false;
	}
	
	//close/save
	DataSaveServers servers				= null;

	/**
	 * These are filled in onCreate and are never null by the time the tabs are built. The
	 * exception is connectInfo, whose null marks a local server.
	 */
	DataSaveServers connectInfo					= null;
	DataSaveSettings settings					= null;
	ArrayList<DataSaveServersMini> miniServers	= null;
	/**
	 * Every tab writes into the same servers object in tab order, and the result goes back through
	 * the activity result. If anything throws, an error dialog is shown and the screen stays open.
	 */
	public void saveServer() {
		try {
			ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment caddyFragment = (com.seldetra.serversultimate.servers.views.viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment phpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment msmtpFragment = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mysqlFragment = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			
			generalFragment.applyFormTo(servers);
			caddyFragment.applyToServers(servers);
			phpFragment.saveTo(servers);
			msmtpFragment.saveTo(servers);
			mysqlFragment.applySettings(servers);
			startStopFragment.shareStartStopRules(servers);
			notificationsFragment.attachNotifications(servers);

			// The creation time is set only when it is below 1, so a new record, for example with
			// 0, gets the current time in milliseconds, while an edited record keeps its first
			// value. The edit time is updated on every save.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			// The caller gets the updated record under "_DataSaveServers" and the type string
			// under "_servertype", with RESULT_OK.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers",servers);
			returnIntent.putExtra("_servertype",serverType);
			setResult(Activity.RESULT_OK,returnIntent);
			finish();
		} catch (Exception e) {
			//give feedback/error
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
		
	public void confirmClose() {
		// With no changes the screen closes at once as cancelled and no data is returned.
		if (!hasUnsavedChanges()) {
			setResult(Activity.RESULT_CANCELED,null);
			finish();
		} else {
			// The dialog can be dismissed, which keeps the screen open with its edits.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On validation errors the dialog closes but the screen stays, so the user can
					// correct the tabs.
					if (hasValidationErrors())
						return;
					
					saveServer();
				}
			})
			.setNegativeButton("Disregard",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Disregard throws away every tab's edits, because the record is only written
					// in saveServer.
					setResult(Activity.RESULT_CANCELED,null);
					finish();
				}
			}).setCancelable(true).create().show();
		}
	}
}
