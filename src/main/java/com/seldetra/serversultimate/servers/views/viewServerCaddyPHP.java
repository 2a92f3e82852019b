/*
 * Hosts the editor for one combined Caddy and PHP server record. It builds the record from intent
 * extras, saved state or defaults, then hands it to six tabbed fragments through a shared bundle.
 * Save and close actions ask every fragment to validate, report changes or write its fields back
 * into the same record. The finished record is returned to the caller as the activity result. The
 * tab order fixes the index each fragment is later found by, so adding, removing or reordering
 * tabs must be matched in every lookup method.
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

public class viewServerCaddyPHP extends AppCompatActivity {
    String serverTitle = "Caddy + PHP Server";
    /**
     * Written into new records as general_servertype and returned to the caller as the
     * "_servertype" extra, so the caller can tell which editor produced the result.
     */
    String serverType = "caddyphp1";

    /**
     * Null means the device's own CPU and storage are used. When it is set, the ABI check reads
     * its _info_cpuabi field and the default document root becomes "/".
     */
    DataSaveServers connectInfo = null;
    /**
     * The one record every fragment reads from and saveServers writes into. It is replaced only
     * while onCreate restores or builds it.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;

    /**
     * Never left null after onCreate, because the fragments and ServerTypes.applyPortSettings
     * receive it.
     */
    ArrayList<DataSaveServersMini> serversMini = null;

    TabPagerAdapter pagerAdapter;
    ViewPager pager;
    PrefsStore prefs;

    /**
     * The positive-button listeners read this helper's dontShowAgainBox, so it must be the same
     * instance that built the dialog.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // A missing or mistyped extra is swallowed, so any field it would have filled stays null
        // and falls through to the defaults below.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Read after the extras, so after recreation the saved copies win over the intent's
        // original values.
        if (savedInstanceState != null) {
            try {
                serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        {
            if (serversMini == null) {
                serversMini = new ArrayList<DataSaveServersMini>();
            }
            // Defaults apply only to a brand-new record. An existing record from extras or saved
            // state keeps all its values.
            if (servers == null) {
                servers = new DataSaveServers();
                servers.general_servertype = serverType;
                // Called after the server type is set and before the fields below, so those Caddy,
                // PHP and mail defaults are not overwritten by it.
                ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
                if (connectInfo == null) {
                    try {
                        // Failure to read external storage is swallowed, leaving the document root
                        // at whatever DataSaveServers gives it by default.
                        servers._caddy_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } catch (Exception e) {
                    }
                } else {
                    servers._caddy_documentroot = "/";
                }
                servers._caddy_enable = true;
                // Start-command templates are stored verbatim, with their %locationconfig% and
                // %port% placeholders left in place.
                servers._caddy_customstartcommand_data = "-agree -conf=\"%locationconfig%\"";
                servers._caddy_php_type = "php_server_selected";
                servers._caddy_php_server = "server_this";

                servers._php_enable = true;
                servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
                servers._php_mysql_type = "disabled";

                servers._msmtp_type = "gmail";
            }
            if (settings == null) {
                settings = new DataSaveSettings();
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the six tabs, so ViewPager keeps every page's fragment alive and
        // the tag lookups in the validation, change and save methods can find all of them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerAdapter = new TabPagerAdapter(this, pager);
        // One bundle holds all four objects under the same keys used for extras and saved state,
        // and every tab receives it.
        Bundle tabData = new Bundle();
        tabData.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        tabData.putSerializable("_DataSaveServers", servers);
        tabData.putSerializable("_DataSaveServersMini_Array", serversMini);
        tabData.putSerializable("_DataSaveSettings", settings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        // The order of these addTab calls sets the pager indexes 0 to 5 that the lookup methods
        // rely on.
        pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, tabData);
        ActionBar.Tab caddyTab = getSupportActionBar().newTab();
        caddyTab.setText("Caddy");
        pagerAdapter.addTab(caddyTab, viewServerCaddy.SpecificFragment.class, tabData);
        ActionBar.Tab phpTab = getSupportActionBar().newTab();
        phpTab.setText("PHP");
        pagerAdapter.addTab(phpTab, viewServerPHP.PhpConfigFragment.class, tabData);
        ActionBar.Tab msmtpTab = getSupportActionBar().newTab();
        msmtpTab.setText("MSMTP");
        pagerAdapter.addTab(msmtpTab, viewServerPHP.MsmtpConfigFragment.class, tabData);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        pagerAdapter.addTab(startStopTab, StartStopListFragment.class, tabData);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, tabData);

        // The CPU warning runs only on a fresh start, so rotation or other recreation restores the
        // selected tab instead of showing the dialog again.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Warn once when the server would run on a non-ARM CPU
            String abi;
            // SUPPORTED_ABIS[0] is the device's preferred ABI. CPU_ABI is used only below
            // Lollipop, where SUPPORTED_ABIS does not exist.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                abi = android.os.Build.CPU_ABI;
            else
                abi = android.os.Build.SUPPORTED_ABIS[0];
            abi = abi.toLowerCase();

            // The check is a lowercase substring match. For example, "arm64-v8a" contains "arm"
            // and shows nothing, while "x86_64" does not and triggers the dialog.
            if (connectInfo == null && !abi.contains("arm")) {
                // A stored true from an earlier "Continue" with the box ticked suppresses the
                // dialog. The same preference key is shared by the connectInfo branch below.
                if (!prefs.getBoolean("caddyphp1_efwerewr", false)) {
                    AlertDialog.Builder builder = dialogHelper.createMessageDialog(viewServerCaddyPHP.this, "Information", "It looks like your device is not 'ARM' based but '" + abi + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The checkbox state is saved only when "Continue" is pressed.
                                    // Dismissing the dialog any other way leaves the preference
                                    // unchanged.
                                    boolean boo = dialogHelper.dontShowAgainBox.isChecked();
                                    prefs.putBoolean("caddyphp1_efwerewr", boo);
                                }
                            }
                    );
                    builder.show();
                }
            } else if (connectInfo != null && !connectInfo._info_cpuabi.toLowerCase().contains("arm") && !prefs.getBoolean("caddyphp1_efwerewr", false)) {
                AlertDialog.Builder builder = dialogHelper.createMessageDialog(viewServerCaddyPHP.this, "Information", "It looks like your device is not 'ARM' based but '" + connectInfo._info_cpuabi.toLowerCase() + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                boolean boo = dialogHelper.dontShowAgainBox.isChecked();
                                prefs.putBoolean("caddyphp1_efwerewr", boo);
                            }
                        }
                );
                builder.show();
            }
        }
    }

    /**
     * Returns true when any fragment reports a problem and stops at the first one, so later
     * fragments are not asked.
     */
    public boolean hasValidationErrors() {
        try {
            // Each fragment is found by the tag derived from the pager id and its tab index. A
            // fragment that is missing or of another type throws, and the catch below handles it.
            ServerGeneralFragment _general = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            viewServerCaddy.SpecificFragment _caddy = (viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            viewServerPHP.PhpConfigFragment _php = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            viewServerPHP.MsmtpConfigFragment _msmtp = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment _startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment _notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Each call's true result is treated as "has errors", whatever the call is named.
            if (_general.validateForm()) {
                return true;
            }
            if (_caddy.hasStartValidationErrors()) {
                return true;
            }
            if (_php.validate()) {
                return true;
            }
            if (_msmtp.validate()) {
                return true;
            }
            if (_startstop.hasErrors()) {
                return true;
            }
            if (_notifications.checkRequirements()) {
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a missing fragment, is shown to the user and counted as an
            // error, so saving is blocked.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as any fragment reports a change. If a lookup or call throws, the
     * exception is swallowed and the result is false, so confirmClose closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment _general = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            viewServerCaddy.SpecificFragment _caddy = (viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            viewServerPHP.PhpConfigFragment _php = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            viewServerPHP.MsmtpConfigFragment _msmtp = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment _startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment _notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (_general.hasFormChanges()) {
                return true;
            }
            if (_caddy.hasUnsavedChanges()) {
                return true;
            }
            if (_php.hasChanges()) {
                return true;
            }
            if (_msmtp.hasChanges()) {
                return true;
            }
            if (_startstop.isModified()) {
                return true;
            }
            if (_notifications.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save, disregard or close decision as the home button.
        confirmClose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The selected tab index is saved beside the four objects, and onCreate restores it
            // after the tabs are rebuilt.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }

        // Called after the custom keys are written, so the default state is saved as well.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 3 matches the item added in onCreateOptionsMenu. The record is saved only when
        // hasValidationErrors returns false.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServers();
            }
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Both handled cases return true to consume the event. Anything else goes to the
        // superclass.
        return true;
    }

    /**
     * Fragment lookups repeat the same index-to-tab mapping as the validation and change methods.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment _general = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            viewServerCaddy.SpecificFragment _caddy = (viewServerCaddy.SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            viewServerPHP.PhpConfigFragment _php = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            viewServerPHP.MsmtpConfigFragment _msmtp = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment _startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment _notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Every fragment writes into the same servers object, in tab order, before the
            // timestamps are set.
            _general.applyFormTo(servers);
            _caddy.applyToServers(servers);
            _php.saveTo(servers);
            _msmtp.saveTo(servers);
            _startstop.shareStartStopRules(servers);
            _notifications.attachNotifications(servers);

            // A creation time below 1 means the record was never stamped, so it is set once, for
            // example from 0 to the current epoch milliseconds. The edit time is refreshed on
            // every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            // The caller receives the updated record and the server type. finish() follows
            // setResult so the result is delivered.
            Intent data = new Intent();
            data.putExtra("_DataSaveServers", servers);
            data.putExtra("_servertype", serverType);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            // On failure the activity stays open with the user's edits intact, and no result is
            // set.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void confirmClose() {
        // Without detected changes the activity closes at once with RESULT_CANCELED and no dialog.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "Save" still has to pass validation. If it fails, the dialog
                                    // closes but the activity stays open.
                                    if (!hasValidationErrors()) {
                                        saveServers();
                                    }
                                }
                            }
                    ).setNegativeButton("Disregard",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Disregarding returns RESULT_CANCELED with no data, so the caller
                            // gets no record back.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }
            ).setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
