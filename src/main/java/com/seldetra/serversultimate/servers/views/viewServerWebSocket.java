/*
 * Hosts the editor screen for a WebSocket server entry. onCreate takes the server record, the list
 * of other servers, the settings and the connect info from the launch intent or from saved state,
 * and fills in defaults for anything missing. It then passes one Bundle holding these to five tab
 * fragments, which TabPagerAdapter places inside a ViewPager. The save, validation and close paths
 * each look the fragments up again by pager position. They ask every fragment first for errors,
 * then for changes, then to write its fields into servers. The finished record goes back to the
 * caller with RESULT_OK, and leaving without saving returns RESULT_CANCELED.
 */
package com.seldetra.serversultimate.servers.views;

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

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerWebSocket extends AppCompatActivity {

    ViewPager mViewPager;

    /**
     * Holds the flag that controls whether the information dialog in onCreate is shown again.
     */
    PrefsStore prefs;
    TabPagerAdapter mTabsAdapter;

    /**
     * Builds the information dialog. The Continue listener later reads dontShowAgainBox from this
     * same instance, so both steps must use this one object.
     */
    ServerBrowser settingsHolder = new ServerBrowser();
    String title = "WebSocket Server";
    /**
     * Written into every newly built record, and returned to the caller as the "_servertype" extra
     * when saving.
     */
    String serverType = "websocket1";
    /**
     * Stays null when no connect info was passed. onCreate uses that to choose the default root,
     * and it is also handed to ServerTypes.applyPortSettings.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when saving must be blocked. Each fragment is fetched by the tag
     * NetworkUtils.getSwitcherTag builds from the pager id and a position. Their checks run in tab
     * order and stop at the first one that answers true. Any exception also counts as an error and
     * shows an alert; this includes a NullPointerException when no fragment sits under a tag. So a
     * failed lookup never lets saveServers run.
     */
    public boolean hasValidationErrors() {
        try {
            // Positions 0 to 4 must match the order of the addTab calls in onCreate. Inserting a
            // tab shifts the indices used here, in hasUnsavedChanges and in saveServers.
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // A true answer from any of these methods is read as a problem, whatever the method is
            // called. For example, if the general form answers true, the SSL tab is never asked.
            if (fragmentGeneral.validateForm()) {
                return true;
            } else if (fragmentSsl.validateSslSettings()) {
                return true;
            } else if (fragmentIpFilter.isRestricted()) {
                return true;
            } else if (fragmentStartStopList.hasErrors()) {
                return true;
            } else if (fragmentNotification.checkRequirements()) {
                return true;
            }

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Asks the same five fragments, in the same order, whether their fields differ, and returns
     * true at the first yes. An exception is swallowed and gives false, so confirmAndClose then
     * closes without asking the user.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragmentGeneral.hasFormChanges()) {
                return true;
            } else if (fragmentSsl.hasSslSettingsChanged()) {
                return true;
            } else if (fragmentIpFilter.isDataChanged()) {
                return true;
            } else if (fragmentStartStopList.isModified()) {
                return true;
            } else if (fragmentNotification.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through confirmAndClose, so edits are never dropped without the
        // save-or-disregard dialog.
        confirmAndClose();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, ahead of any view being built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);

        // check if there are setings given
        try {
            // Intent extras give the first values. A failed read or cast is ignored and leaves the
            // rest as they are, possibly null.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state, when present, replaces the intent values with the copies
        // onSaveInstanceState stored, so edits made before the activity was recreated survive.
        if (savedInstanceState != null) {
            // restore last state
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        // The list is never left null, because it is passed to applyPortSettings and put into the
        // tab Bundle.
        if (miniServers == null) {
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        // With no record from either source, a new one is built. Its type is set first, then
        // ServerTypes.applyPortSettings receives the connect info, the other servers and the
        // record to fill.
        if (servers == null) {
            // set the standards
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            // Without connect info, the root is the external storage path plus a slash; for
            // example, a storage directory of /sdcard gives /sdcard/. If that lookup throws,
            // general_root keeps whatever DataSaveServers set. With connect info, the root is just
            // "/".
            if (connectInfo == null) {
                try {
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
            } else {
                servers.general_root = "/";
            }
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        // An offscreen limit of 20 is far above the five tabs, so the pager keeps every page it
        // has created instead of destroying those off screen. This lets the fragment lookups find
        // them.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);

        mTabsAdapter = new TabPagerAdapter(this, mViewPager);

        // All five fragments receive this same Bundle, holding the four objects under the keys
        // onCreate and onSaveInstanceState also use.
        Bundle bundlex = new Bundle();
        bundlex.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundlex.putSerializable("_DataSaveServers", servers);
        bundlex.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundlex.putSerializable("_DataSaveSettings", settings);
        // Tabs are added as General, SSL, Allowed IP, Start/Stop, Notifications. These become
        // pager positions 0 to 4, which every lookup in this class relies on.
        ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        mTabsAdapter.addTab(tabGeneral, ServerGeneralFragment.class, bundlex);
        ActionBar.Tab tabSsl = getSupportActionBar().newTab();
        tabSsl.setText("SSL");
        mTabsAdapter.addTab(tabSsl, SslSettingsFragment.class, bundlex);
        ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
        tabAllowedIp.setText("Allowed IP");
        mTabsAdapter.addTab(tabAllowedIp, IpFilterFragment.class, bundlex);
        ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
        tabStartStop.setText("Start/Stop");
        mTabsAdapter.addTab(tabStartStop, StartStopListFragment.class, bundlex);
        ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        mTabsAdapter.addTab(tabNotifications, NotificationsFragment.class, bundlex);

        // On recreation, the stored "tab" index is passed back to setSelectedNavigationItem. On a first start, the
        // information dialog is shown instead unless the preference flag reads true.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // The flag defaults to false, so the dialog keeps appearing until the box is ticked
            // and Continue is pressed. Pressing Continue with the box clear stores false, and the
            // dialog shows again next time.
            if (!prefs.getBoolean("websockets1_fe4t4", false)) {
                AlertDialog.Builder adb = settingsHolder.createMessageDialog(this, "Information",
                        "The WebSocket server will implement a simple chat protocol. " +
                                "All messages sent by a connected client will also be sent to all already connected clients.");
                adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    // remember the don't-show-again choice
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        boolean dontshow = settingsHolder.dontShowAgainBox.isChecked();
                        prefs.putBoolean("websockets1_fe4t4", dontshow);
                    }
                });
                adb.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int order = 0;
        // The Save item gets id 3, the value onOptionsItemSelected matches.
        MenuItemCompat.setShowAsAction(menu.add(0, 3, order++, "Save")
                        .setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when hasValidationErrors finds nothing; otherwise the activity stays
        // open. The home item takes the same confirmation path as the back key. Other items go to
        // the superclass, and its answer is returned.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors())
                saveServers();

        } else if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the index from getSelectedNavigationIndex under "tab" and the four objects under the keys onCreate
        // reads back. Any failure is ignored, so the superclass call still runs.
        try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
            savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each fragment writes its own fields into servers in tab order. The record then gets its
     * dates and is returned as the result before the activity finishes. If any step throws, an
     * alert is shown and the activity stays open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            fragmentGeneral.applyFormTo(servers);
            fragmentSsl.applySslSettings(servers);
            fragmentIpFilter.copyAllowedIps(servers);
            fragmentStartStopList.shareStartStopRules(servers);
            fragmentNotification.attachNotifications(servers);

            //creation/edit dates
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = (new Date()).getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * With nothing changed, this finishes at once with RESULT_CANCELED. Otherwise a dialog offers
     * Save, which repeats the validate-then-save path and stays open on errors, or Disregard,
     * which cancels and finishes. Dismissing the dialog keeps the editor open.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    if (!hasValidationErrors())
                                        saveServers();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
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
