/*
 * Builds the editor screen for one HTTP snoop server entry. onCreate collects the server record,
 * the settings and the list of existing servers from the launching Intent or from saved state,
 * then shows four tab fragments in a ViewPager that all receive the same argument bundle. The Save
 * and close actions find the fragments by pager position and ask each one for errors or changes.
 * On save, the record is passed through every fragment so each writes its fields into it, and it
 * returns to the caller with RESULT_OK; closing without saving gives RESULT_CANCELED.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class viewServerHTTPSnoop extends AppCompatActivity {

    // General stuff:
    String title = "HTTP Snoop Server";
    /**
     * Stored in a new record's general_servertype and sent back under "_servertype" on save.
     */
    String serverType = "httpsnoop1";

    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    TabPagerAdapter tabAdapter;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enabling the themes
        ThemeUtils.applyTheme(this);

        // Default creation
        super.onCreate(savedInstanceState);

        // Getting info from before:
        try {
            // A missing extra gives null and a wrongly typed one throws into the empty catch; the
            // null checks below then supply defaults.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Getting info from before:
        if (savedInstanceState != null) {
            // Read after the Intent, so after re-creation these values replace the Intent's, nulls
            // included.
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // General objects:
        if (miniServers == null)
            miniServers = new ArrayList<>();

        // Object new Server:
        if (servers == null) {
            // A record is built fresh only when neither source had one. Its type is set before
            // ServerTypes.applyPortSettings sees it, and the returned object replaces servers.
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        // Settings object
        if (settings == null)
            settings = new DataSaveSettings();

        // Action Bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); // tab navigation mode

        // ViewPager
        pager = new ViewPager(this);
        // The lookups pass this id with each page position to NetworkUtils.getSwitcherTag, so the
        // two must stay in step.
        pager.setId(R.id.pager);
        // A limit of 20 keeps all four pages alive, so the fragment lookups can always reach their
        // fields.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabAdapter = new TabPagerAdapter(this, pager);

        // Creating the main Tabs
        Bundle mArgs;
        // One bundle is shared by all tabs, so every fragment reads the same record, connectInfo,
        // miniServers and settings.
        mArgs = new Bundle();
        mArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        mArgs.putSerializable("_DataSaveServers", servers);
        mArgs.putSerializable("_DataSaveServersMini_Array", miniServers);
        mArgs.putSerializable("_DataSaveSettings", settings);
        // The order of addTab fixes the positions: General 0, Allowed IP 1, Start/Stop 2,
        // Notifications 3. The casts in every lookup method depend on this order.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, mArgs);

        // After the rotation:
        if (savedInstanceState != null) {
            try {
                // Reselects the position saved under "tab" once all tabs exist; any failure is
                // ignored.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    // Checkup
    public boolean hasErrors() {
        // True means invalid. Tabs are checked in page order and the first failure stops the rest,
        // so only one alert appears. A missing fragment or a wrong cast throws into the catch,
        // which alerts and returns true, so saving is blocked.
        try {
            ServerGeneralFragment frag1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            IpFilterFragment frag2 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment frag3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment frag4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            if (frag1.validateForm())
                return true;

            if (frag2.isRestricted()) {
                return true;
            }

            if (frag3.hasErrors()) {
                return true;
            }

            if (frag4.checkRequirements())
                return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    // Check unsaved changes
    public boolean hasUnsavedChanges() {
        // Any exception is swallowed and yields false, so confirmClose then closes without asking.
        try {
            ServerGeneralFragment frag1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            IpFilterFragment frag2 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment frag3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment frag4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            if (frag1.hasFormChanges()) {
                return true;
            }
            if (frag2.isDataChanged()) {
                return true;
            }

            if (frag3.isModified()) {
                return true;
            }

            if (frag4.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Without a call to the superclass, back closes the screen only through the finish calls in
     * confirmClose.
     */
    @Override
    public void onBackPressed() {
        // Asking if you want to save the changes?
        confirmClose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 3 is the Save item matched in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Saving runs only when hasErrors finds nothing; the event is consumed either way.
            if (hasErrors()) {
                return true;
            }
            saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            // Asking if you want to save the changes?
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the activity's fields are stored. servers changes only in saveServers, so
            // re-creation restores the record as loaded or built, plus the selected tab.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    public void saveServers() {
        try {
            // Collecting all the fragments:
            ServerGeneralFragment frag1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            IpFilterFragment frag2 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment frag3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment frag4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            // Apply all the data from the fields
            servers = frag1.applyFormTo(servers);
            // Each tab returns the record with its fields written in, and the next tab works on
            // that returned object.
            servers = frag2.copyAllowedIps(servers);
            servers = frag3.shareStartStopRules(servers);
            servers = frag4.attachNotifications(servers);

            // Special:
            if (servers.statistics_created < 1)
                servers.statistics_created = new java.util.Date().getTime();
            // The created time is stamped once, while it is below 1; the edited time is refreshed
            // on every save.
            servers.statistics_edited = new java.util.Date().getTime();

            // Creating the Intent and finishing the Activity
            Intent in = new Intent();
            in.putExtra("_DataSaveServers", servers);
            in.putExtra("_servertype", serverType);
            // finish is reached only after every step above succeeded; otherwise the catch alerts
            // and the screen stays open.
            setResult(Activity.RESULT_OK, in);
            finish();

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void confirmClose() {
        // With no changes the activity closes at once with RESULT_CANCELED and no data.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Validation runs again; on failure the dialog has closed and the
                            // screen stays open with the tab's alert.
                            if (hasErrors()) {
                                return;
                            }
                            saveServers();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Discart and go back to the main window
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            // Nothing changed: finish the Activity
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
