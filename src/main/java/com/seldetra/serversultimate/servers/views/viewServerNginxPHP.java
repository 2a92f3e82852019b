/*
 * Hosts the editor for an Nginx + PHP server entry as six tab fragments on one ViewPager, all
 * handed the same bundle holding the server record, connection info, mini-server list and
 * settings. onCreate restores those objects from saved state or the launching intent, or else
 * builds a new record with Nginx, PHP and MSMTP defaults. It then adds the tabs and, on a first
 * launch, may warn about a non-ARM CPU. Save runs hasValidationErrors and then saveAndExit, which
 * finds each fragment by its pager position and lets it write into the shared record before
 * returning that record as the result. Back and home both go through confirmClose, which asks the
 * user only when some tab reports changes.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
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
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerTypes;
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

public class viewServerNginxPHP extends AppCompatActivity {
	ViewPager pager;
	TabPagerAdapter tabAdapter;
	String title="Nginx + PHP Server";
	/**
	 * Type code stamped on a new record and returned as the _servertype extra, so the caller can
	 * tell which editor produced the result.
	 */
	String serverType="nginxphp1";
	
	PrefsStore preferences;
	ServerBrowser dialogHelper = new ServerBrowser();
	/**
	 * Non-null when editing for a connected remote device; it changes the document root default,
	 * and the CPU check then uses that device's ABI.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The record being edited; this same object goes into every tab's bundle and is what
	 * saveAndExit fills and returns.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Never null after onCreate; it is passed to the default port helper and to every tab.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		preferences = new PrefsStore(this);
		
		// Get intent extras
		try {
			// Intent extras are read first; any failure, such as a wrong cast, is swallowed and
			// leaves the fields null, so the defaults below take over.
			if (getIntent().getExtras()!=null)
			{
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers =(ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		try {
			// Saved state is read after the intent, so after a recreation its values replace the
			// intent's.
			if (savedInstanceState!=null)
			{
				// Get savedInstanceState extras
				miniServers =(ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}

		if (miniServers==null)
			miniServers=new ArrayList<>();

		// Only a record that came from neither source gets defaults; an existing record is left as
		// it is.
		if (servers==null)
		{
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			// temp points at the same object as servers, so the default port settings are written
			// into the new record in place.
			DataSaveServers temp = servers;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, temp);
			servers=temp;

			// With no remote device the root is the local external storage path plus a slash, for
			// example /storage/emulated/0/; if that lookup fails the field keeps whatever the new
			// record held. For a remote device the root is just a slash.
			if (connectInfo==null)
			{
				try {
					servers._nginx_documentroot=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception e) {}
			} else {
				servers._nginx_documentroot = "/";
			}
			servers._nginx_enable = true;
			// The %locationserver%, %locationconfig% and %port% placeholders are stored as literal
			// text; nothing in this class replaces them.
			servers._nginx_customstartcommand_data="-p %locationserver% -c %locationconfig%";
			servers._nginx_php_type="php_server_selected";
			servers._nginx_php_server="server_this";
			servers._nginx_useroot=false;

			servers._php_enable=true;
			servers._php_customstartcommand_data="-a -b 127.0.0.1:%port% -c %locationconfig%";
			servers._php_mysql_type="disabled";
			servers._msmtp_type="gmail";
		}
		
		if (settings==null)
			settings = new DataSaveSettings();


		// Set Action Bar
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		// Set Tabs
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit of 20 is above the six tabs, so every fragment stays created. The tag lookups in
		// the validate, change and save methods need this, because a fragment that does not exist
		// gives a null and throws there.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		tabAdapter = new TabPagerAdapter(this, pager);

		Bundle tempH;
		androidx.appcompat.app.ActionBar.Tab tab;

		// One bundle is shared by all six tabs, so they all get the same servers object. The
		// addTab order below fixes positions 0 to 5, which the tag lookups in the later methods
		// depend on.
		tempH = new Bundle();
		tempH.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		tempH.putSerializable("_DataSaveServers", servers);
        tempH.putSerializable("_DataSaveServersMini_Array", miniServers);
		tempH.putSerializable("_DataSaveSettings", settings);

		tab = getSupportActionBar().newTab();
		tab.setText("General");
		tabAdapter.addTab(tab, ServerGeneralFragment.class, tempH);

		tab = getSupportActionBar().newTab();
		tab.setText("Nginx");
		tabAdapter.addTab(tab, com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment.class, tempH);

		tab = getSupportActionBar().newTab();
		tab.setText("PHP");
		tabAdapter.addTab(tab, viewServerPHP.PhpConfigFragment.class, tempH);

		tab = getSupportActionBar().newTab();
		tab.setText("MSMTP");
		tabAdapter.addTab(tab, viewServerPHP.MsmtpConfigFragment.class, tempH);

		tab = getSupportActionBar().newTab();
		tab.setText("Start/Stop");
		tabAdapter.addTab(tab, StartStopListFragment.class, tempH);

		tab = getSupportActionBar().newTab();
		tab.setText("Notifications");
		tabAdapter.addTab(tab, NotificationsFragment.class, tempH);

		
		// Set Current Tab
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		} else {
			String cpu_info;
			// Before Lollipop only CPU_ABI exists; later, the first entry of SUPPORTED_ABIS is the
			// preferred ABI. A value like arm64-v8a contains arm and skips the warning, while
			// x86_64 shows it.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
				cpu_info=Build.CPU_ABI;
			else
				cpu_info=Build.SUPPORTED_ABIS[0];
            cpu_info=cpu_info.toLowerCase();


            // The local ABI is checked only when there is no remote device; otherwise the remote
            // device's _info_cpuabi decides.
            if (connectInfo==null && !cpu_info.contains("arm"))
            {
                // The warning is skipped once the user ticked the box and pressed Continue; both
                // branches read and write the same preference key.
                if(!preferences.getBoolean("nginxphp1_efwerewr", false))
                {
					AlertDialog.Builder alertDialogBuilder = dialogHelper
							.createMessageDialog(this, "Information",
									"It looks like your device is not 'ARM' based but '" +
											cpu_info + "' based, which means that this " +
											"server will probably not work on your device. If you continue you might " +
											"get errors and/or crashes.");
					alertDialogBuilder.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									boolean isChecked = dialogHelper.dontShowAgainBox.isChecked();
									// The box state is stored on every Continue, so unticking it
									// brings the warning back next time. Dismissing the dialog any
									// other way stores nothing.
									preferences.putBoolean("nginxphp1_efwerewr", isChecked);
								}
							});
					alertDialogBuilder.show();
                }
            } else if (connectInfo!=null && !connectInfo._info_cpuabi.toLowerCase().contains("arm"))
            {
                if(!preferences.getBoolean("nginxphp1_efwerewr", false)) {
					AlertDialog.Builder alertDialogBuilder = dialogHelper
							.createMessageDialog(this, "Information",
									"It looks like your device is not 'ARM' based but '" +
											connectInfo._info_cpuabi.toLowerCase() +
											"' based, which means that this " +
											"server will probably not work on your device. If you continue you might " +
											"get errors and/or crashes.");
					alertDialogBuilder.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									boolean isChecked = dialogHelper.dontShowAgainBox.isChecked();
									preferences.putBoolean("nginxphp1_efwerewr", isChecked);
								}
							});
					alertDialogBuilder.show();
                }
            }
		}
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the Save action that onOptionsItemSelected matches.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
				 .setIcon(R.drawable.icon_menu_save_dark),
				 	MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		// The activity closes only when no tab reports an error; otherwise it stays open.
		if (item.getItemId()==3)
		{
			// Store variable
			if (!hasValidationErrors())
				saveAndExit();
		} else if (item.getItemId() == android.R.id.home)
		{
			// Confirm before closing
			confirmClose();
		} else {
			// Returning true for ids 3 and home marks them handled; every other item goes to the
			// superclass.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// The selected tab index is saved under the same keys that onCreate reads back, and
			// any failure here is swallowed.
			savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
			savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
			savedInstanceState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
			
		super.onSaveInstanceState(savedInstanceState);
	}


	/**
	 * Returns true when any tab reports a problem. Tabs are checked in the order General, Nginx,
	 * PHP, MSMTP, Start/Stop, Notifications, stopping at the first hit. Each fragment is found by
	 * a tag built from the pager id and its position, so these positions must match the addTab
	 * order. Any exception, such as a missing fragment, is shown in a dialog and counts as an
	 * error, so a failed check never lets saving go ahead.
	 */
	public boolean hasValidationErrors() {
		try {
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment tab2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment tab3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment tab4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 5));
			if (tab1.validateForm())
				return true;
			if (tab2.hasSpecificErrors())
				return true;
			if (tab3.validate())
				return true;
			if (tab4.validate())
				return true;
			if (tab5.hasErrors())
				return true;
			if (tab6.checkRequirements())
				return true;

		} catch (Exception e) {
			NetworkUtils.showAlert(this,"Error","An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}

	/**
	 * Uses the same lookup as hasValidationErrors but returns true at the first tab with changes.
	 * An exception is swallowed and reported as no changes, and confirmClose then closes without
	 * asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment tab2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment tab3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment tab4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
					NetworkUtils.getSwitcherTag(R.id.pager, 5));
			if (tab1.hasFormChanges())
				return true;
			if (tab2.hasSpecificChanges())
				return true;
			if (tab3.hasChanges())
				return true;
			if (tab4.hasChanges())
				return true;
			if (tab5.isModified())
				return true;
			if (tab6.hasChanges())
				return true;

		} catch (Exception e) {}
		return false;
	}

    @Override
	public void onBackPressed() {
		confirmClose();
	}

	public void saveAndExit() {
		try {
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment tab2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment tab3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment tab4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			// Each call receives the same object as servers, so every tab's fields land in the one
			// record that is returned.
			DataSaveServers tempS = servers;
			tab1.applyFormTo(tempS);
			servers = tempS;
			tempS = servers;
			tab2.collectSettings(tempS);
			servers = tempS;
			tempS = servers;
			tab3.saveTo(tempS);
			servers = tempS;
			tempS = servers;
			tab4.saveTo(tempS);
			servers = tempS;
			tempS = servers;
			tab5.shareStartStopRules(tempS);
			servers = tempS;
			tempS = servers;
			tab6.attachNotifications(tempS);
			servers = tempS;

			// A created time below 1 means the record was never saved before, so it gets the
			// current time in milliseconds since the epoch. The edited time is refreshed on every
			// save.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();

			servers.statistics_edited = new Date().getTime();

			// The caller receives the full record and the type code under fixed keys. A failure
			// anywhere above shows the message and leaves the activity open with no result set.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error",
					"An error occured during the saving: " + e.getMessage());
		}
	}

	public void confirmClose() {
		// With no changes the activity closes at once as cancelled. Otherwise Save must still pass
		// validation before the activity closes, Disregard closes it as cancelled, and cancelling
		// the dialog keeps the editor open.
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
					.setTitle("Save")
					.setMessage(
							"Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Save and exit
									if (!hasValidationErrors()) {
										saveAndExit();
									}
								}
							})
					.setNegativeButton("Disregard",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Exit
									setResult(RESULT_CANCELED, null);
									finish();
								}
							}).setCancelable(true).create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

}
