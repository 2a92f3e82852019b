/*
 * Android screen for creating or editing one server entry that combines Nginx, PHP, MSMTP and
 * MySQL settings across seven tabs. onCreate loads the server, settings and target-device data
 * from the launching intent or saved state, fills defaults for a new server, and gives the same
 * argument bundle to every tab fragment. Validation, change detection and saving each reach the
 * seven fragments by pager id and tab position, so the tab order set in onCreate must match the
 * positions used there. Saving asks every tab to write into one shared DataSaveServers object and
 * returns it to the caller as RESULT_OK; closing without saving returns RESULT_CANCELED.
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
import androidx.core.view.MenuItemCompat;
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

public class viewServerNginxPHPMySQL extends AppCompatActivity {

    PrefsStore preferences;

    ViewPager pager;
    TabPagerAdapter pagerAdapter;

    /**
     * Used as the title set on the tabbed bar in onCreate.
     */
    String serverTitle = "Nginx + PHP + MySQL Server";
    /**
     * Written into general_servertype for new servers, used as the prefix of the preference key
     * for the non-ARM warning, and returned as the "_servertype" result extra.
     */
    String serverType = "nginxphpmysql1";
    ServerBrowser dialogHelper = new ServerBrowser();

    /**
     * Describes the device the server is set up for; null means this device, which selects
     * external storage as the document root and the local CPU ABI for the ARM check.
     */
    DataSaveServers connectInfo = null;
    /**
     * The one object all tabs write into on save; null after loading means a new server, which
     * triggers the defaults in onCreate.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;

    ArrayList<DataSaveServersMini> miniServers = null;

    public boolean hasValidationErrors() {
        try {
            // Positions 0 to 6 must follow the addTab order in onCreate, otherwise a cast here
            // fails and lands in the catch below.
            ServerGeneralFragment mSaveListener1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment mSaveListener2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment mSaveListener3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment mSaveListener4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mSaveListener5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment mSaveListener6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment mSaveListener7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            // Checks stop at the first tab that reports errors, so later tabs are not asked.
            if (mSaveListener1.validateForm())
                return true;
            if (mSaveListener2.hasSpecificErrors())
                return true;
            if (mSaveListener3.validate())
                return true;
            if (mSaveListener4.validate())
                return true;
            if (mSaveListener5.validateInputs())
                return true;
            if (mSaveListener6.hasErrors())
                return true;
            if (mSaveListener7.checkRequirements())
                return true;

        } catch (Exception e) {
            // Any failure while reaching or checking the tabs counts as an error, so the caller
            // never saves after an exception here.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Unlike hasValidationErrors, a failure here is swallowed and yields false, so confirmAndClose
     * then closes without asking to save.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment mSaveListener1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment mSaveListener2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment mSaveListener3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment mSaveListener4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mSaveListener5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment mSaveListener6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment mSaveListener7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (mSaveListener1.hasFormChanges())
                return true;
            if (mSaveListener2.hasSpecificChanges())
                return true;
            if (mSaveListener3.hasChanges())
                return true;
            if (mSaveListener4.hasChanges())
                return true;
            if (mSaveListener5.hasChanges())
                return true;
            if (mSaveListener6.isModified())
                return true;
            if (mSaveListener7.hasChanges())
                return true;

        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the home button, so unsaved changes always get the save or
        // disregard prompt.
        confirmAndClose();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        preferences = new PrefsStore(this);

        // Intent extras are read first; a missing bundle or a failed cast leaves the fields null
        // and falls through to the defaults below.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state replaces every value from the intent, including with null for a key that was
        // not stored, so after recreation the saved copies are used rather than the originals.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // Defaults are set only for a new server; applyDefaults runs first, so the fields assigned
        // after it override whatever it set for them.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            // With no target device, the root is this device's external storage path plus a slash,
            // for example /storage/emulated/0/; a failure there leaves the root as it was after
            // applyDefaults.
            if (connectInfo == null)
                try {
                    servers._nginx_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
            else
                servers._nginx_documentroot = "/";
            servers._nginx_enable = true;
            // The percent-delimited tokens are stored as literal text in the start command
            // strings; nothing in this class replaces them.
            servers._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
            servers._nginx_php_type = "php_server_selected";
            servers._nginx_php_server = "server_this";
            servers._nginx_useroot = false;
            servers._php_enable = true;
            servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
            servers._php_mysql_type = "mysql_server_selected";
            servers._php_mysql_server = "server_this";
            servers._msmtp_type = "gmail";
            servers._mysql_enable = true;
            servers._mysql_customstartcommand_data = "--defaults-file=%locationconfig% --port=%port% --user=root --language=%locationlanguage%";
        }
        if (settings == null)
            settings = new DataSaveSettings();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager = new ViewPager(this);
        // The same id is passed to getSwitcherTag everywhere fragments are looked up, so the two
        // must stay equal.
        pager.setId(R.id.pager);
        // A limit of 20 is above the seven tabs, so the ViewPager keeps every tab fragment alive
        // once created, which validation and save rely on when they reach all seven.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        pagerAdapter = new TabPagerAdapter(this, pager);

        // One bundle is shared by all tabs, so each fragment gets the same connectInfo, servers,
        // miniServers and settings references under the same keys the activity saves.
        Bundle mArgs = new Bundle();
        mArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        mArgs.putSerializable("_DataSaveServers", servers);
        mArgs.putSerializable("_DataSaveServersMini_Array", miniServers);
        mArgs.putSerializable("_DataSaveSettings", settings);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Nginx"), com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("PHP"), com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("MSMTP"), com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("MySQL"), com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, mArgs);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, mArgs);
        // On recreation only the previously selected tab is restored; getInt yields 0 when "tab"
        // is absent.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Before API 21 only the single CPU_ABI field exists; from 21 on, SUPPORTED_ABIS[0] is
            // the device's preferred ABI.
            String tmpcurrentabi = "";
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                tmpcurrentabi = Build.CPU_ABI.toLowerCase();
            else
                tmpcurrentabi = Build.SUPPORTED_ABIS[0].toLowerCase();
            // Warn once (unless dismissed for good) when the target device is not ARM based
            if ((connectInfo == null) && (tmpcurrentabi.contains("arm") == false) || (!(connectInfo == null) && connectInfo._info_cpuabi.toLowerCase().contains("arm") == false)) {
                // The warning is skipped only after the user ticked the don't-show-again box;
                // leaving it unticked stores false, so the warning returns on the next fresh
                // launch.
                if (preferences.getBoolean(serverType + "_fewe3re3", false) == false) {
                    AlertDialog.Builder adb = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '" + (connectInfo == null ? tmpcurrentabi : connectInfo._info_cpuabi.toLowerCase()) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                    adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean tmpdontshowagain = dialogHelper.dontShowAgainBox.isChecked();
                            preferences.putBoolean(serverType + "_fewe3re3", tmpdontshowagain);
                        }
                    });
                    adb.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected checks to trigger saving.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Save runs only when every tab passes validation; otherwise the activity stays open
            // for corrections.
            if (hasValidationErrors() == false)
                save();
        } else if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
        } else
            return super.onOptionsItemSelected(item);
        // Both handled items return true so the event is not passed on to the superclass.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same field references handed to the tabs, so recreation in onCreate reads
        // them back from here instead of from the intent.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);

        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every tab writes into the same servers object in tab order, so if two tabs set one field the
     * later tab wins.
     */
    public void save() {
        try {
            ServerGeneralFragment mSaveListener1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment mSaveListener2 = (com.seldetra.serversultimate.servers.views.viewServerNginx.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment mSaveListener3 = (com.seldetra.serversultimate.servers.views.viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment mSaveListener4 = (com.seldetra.serversultimate.servers.views.viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage mSaveListener5 = (com.seldetra.serversultimate.servers.views.viewServerMySQL.MySqlPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment mSaveListener6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment mSaveListener7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            mSaveListener1.applyFormTo(servers);
            mSaveListener2.collectSettings(servers);
            mSaveListener3.saveTo(servers);
            mSaveListener4.saveTo(servers);
            mSaveListener5.applySettings(servers);
            mSaveListener6.shareStartStopRules(servers);
            mSaveListener7.attachNotifications(servers);

            // The creation time is set only once, when it is still below 1, as it is for a new
            // server; the edit time is refreshed on every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();


            // The caller receives the updated server and its type with RESULT_OK, and the activity
            // then finishes.
            Intent mIntent = new Intent();
            mIntent.putExtra("_DataSaveServers", servers);
            mIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, mIntent);
            finish();
        } catch (Exception e) {
            // On failure the activity stays open, but tabs that ran before the failure have
            // already written into servers.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * With no unsaved changes the activity closes at once with RESULT_CANCELED; otherwise the user
     * picks between saving and discarding.
     */
    public void confirmAndClose() {

        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If validation fails the dialog closes but the activity stays open,
                            // so the user can fix the tab and try again.
                            if (hasValidationErrors() == false)
                                save();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding returns no data, so the caller gets only RESULT_CANCELED.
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
