/*
 * Edits one server record for the "Remote Control App" screen across seven tabbed fragments and
 * returns the edited record to the launching activity. onCreate gathers the server record,
 * connection info, server list and settings from saved state or the intent, fills any gaps with
 * defaults, and gives all four to every tab in one shared bundle. The save and close paths find
 * each tab's fragment by its pager index and ask the tabs in order whether they hold errors or
 * changes. Saving has every tab write its part into the same record, stamps the times, and
 * finishes with RESULT_OK. The nested Specific tab owns the two access check boxes.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerRCApp extends AppCompatActivity {
    ViewPager viewPager;
    TabPagerAdapter tabAdapter;

    String title = "Remote Control App";
    /**
     * Stored as general_servertype only when a new record is created in onCreate, and always
     * returned as the "_servertype" extra on save.
     */
    String serverType = "rcapp1";

    /**
     * Connection info from the caller: passed to every tab and to ServerTypes.applyPortSettings,
     * and never changed in this class.
     */
    DataSaveServers connectInfo = null;

    /**
     * The record being edited. save has every tab write into this same object before it is
     * returned, so it must be non-null by the end of onCreate.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * List passed on to the tabs and to applyPortSettings. onCreate replaces null with an empty
     * list.
     */
    ArrayList<DataSaveServersMini> serversMiniList = null;

    /**
     * Tab at pager index 1. It keeps its own servers, read in onCreate, to seed and compare the check
     * boxes, and the activity calls validate, hasChanges and writeTo on it.
     */
    public static class SpecificTabFragment extends Fragment {
        ViewFactory uiHelper = new ViewFactory();
        CheckBox webAccessBox;
        CheckBox appAccessBox;
        DataSaveServers servers = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            // Builds a padded column inside a scroll view and seeds both boxes from servers.
            // servers must be non-null here, which onCreate ensures once it has run; otherwise the field
            // reads throw.
            LinearLayout root = uiHelper.createVerticalLayout(getActivity());
            ScrollView scrollView = uiHelper.createScrollView(getActivity());
            LinearLayout container = uiHelper.createVerticalLayout(getActivity());
            container.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(container);
            root.addView(scrollView);
            container.addView(uiHelper.createSectionHeader(getActivity(), "Server type"));
            webAccessBox = uiHelper.createCheckBox(getActivity(), "Enable access from the web", servers._rc_enableaccessweb);
            container.addView(webAccessBox);
            appAccessBox = uiHelper.createCheckBox(getActivity(), "Enable access from the remote control client", servers._rc_enableaccessapp);
            container.addView(appAccessBox);
            return root;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
                servers = new DataSaveServers();
            }
        }

        /**
         * Returns true when the tab is invalid, matching the other tabs' checks used by hasErrors.
         * For example, with web unchecked and app unchecked, an alert is shown and true is
         * returned; any one box checked gives false.
         */
        public boolean validate() {
            try {
                if (!webAccessBox.isChecked() && !appAccessBox.isChecked()) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one access type on the 'Specific' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                // Failures, such as boxes not created yet, also count as invalid so saving stops.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * True when either box differs from the value it was seeded with. If the boxes do not
         * exist yet, the exception is swallowed and false means no changes.
         */
        public boolean hasChanges() {
            try {
                if (webAccessBox.isChecked() != servers._rc_enableaccessweb || appAccessBox.isChecked() != servers._rc_enableaccessapp)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes both box states into the given object and returns that same object. If the boxes
         * are missing, data is returned unchanged.
         */
        public DataSaveServers writeTo(DataSaveServers data) {
            try {
                data._rc_enableaccessweb = webAccessBox.isChecked();
                data._rc_enableaccessapp = appAccessBox.isChecked();
            } catch (Exception e) {
            }
            return data;
        }
    }


    /**
     * Runs each tab's check in pager order and stops at the first that reports a problem; true
     * means do not save. The lookups need the tag indices 0 to 6 to match the order tabs are added
     * in onCreate. A missing fragment becomes a null cast and throws, which is reported and counts
     * as an error.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment frag0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag1 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            // The NotificationsFragment is stored as frag7 but is looked up at pager index 6.
            NotificationsFragment frag7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (frag0.validateForm())
                return true;
            if (frag1.validate())
                return true;
            if (frag2.validateSslSettings())
                return true;
            // A true result from isRestricted blocks saving, like the other checks.
            if (frag3.isRestricted())
                return true;
            if (frag4.validateUsers())
                return true;
            if (frag5.hasErrors())
                return true;
            if (frag7.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerRCApp.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * True as soon as any tab reports a change, checked in pager order. Any exception, for example
     * a missing fragment, is swallowed and the result is false, so the screen then closes without
     * asking.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment frag0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag1 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment frag6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (frag0.hasFormChanges())
                return true;
            if (frag1.hasChanges())
                return true;
            if (frag2.hasSslSettingsChanged())
                return true;
            if (frag3.isDataChanged())
                return true;
            if (frag4.isModified())
                return true;
            if (frag5.isModified())
                return true;
            if (frag6.hasChanges())
                return true;
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Sends back through the unsaved-changes prompt instead of finishing right away.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before the activity builds its
        // window.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMiniList = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the intent extras, so after a recreation it replaces them,
        // including any null values it holds.
        if (savedInstanceState != null) {
            try {
                serversMiniList = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (serversMiniList == null) {
            serversMiniList = new ArrayList<DataSaveServersMini>();
        }
        // A new record gets this screen's type and then port settings worked out from connectInfo
        // and the existing server list.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = this.serverType;

            ServerTypes.applyPortSettings(viewServerRCApp.this, connectInfo, serversMiniList, servers);
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is more than the seven tabs, so the pager keeps every tab's fragment
        // instead of dropping distant ones. The tag lookups in hasErrors, hasChanges and save
        // depend on all of them existing.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        tabAdapter = new TabPagerAdapter(this, viewPager);

        // One bundle shared by all tabs: each receives the same four objects under the same keys
        // that onCreate reads.
        Bundle serverData = new Bundle();
        serverData.putSerializable("_DataSaveServers", servers);
        serverData.putSerializable("_DataSaveServersMini_Array", serversMiniList);
        serverData.putSerializable("_DataSaveSettings", settings);
        serverData.putSerializable("_DataSaveServersConnectInfo", connectInfo);

        // The order of the addTab calls sets the pager indices 0 to 6, which the fragment lookups
        // by index rely on; reordering tabs means changing those indices too.
        ActionBar.Tab tab1 = getSupportActionBar().newTab();
        tab1.setText("General");
        tabAdapter.addTab(tab1, ServerGeneralFragment.class, serverData);
        ActionBar.Tab tab2 = getSupportActionBar().newTab();
        tab2.setText("Specific");
        tabAdapter.addTab(tab2, SpecificTabFragment.class, serverData);
        ActionBar.Tab tab3 = getSupportActionBar().newTab();
        tab3.setText("SSL");
        tabAdapter.addTab(tab3, SslSettingsFragment.class, serverData);
        ActionBar.Tab tab4 = getSupportActionBar().newTab();
        tab4.setText("Allowed IP");
        tabAdapter.addTab(tab4, IpFilterFragment.class, serverData);
        ActionBar.Tab tab5 = getSupportActionBar().newTab();
        tab5.setText("Users");
        tabAdapter.addTab(tab5, UsersListFragment.class, serverData);
        ActionBar.Tab tab6 = getSupportActionBar().newTab();
        tab6.setText("Start/Stop");
        tabAdapter.addTab(tab6, StartStopListFragment.class, serverData);
        ActionBar.Tab tab7 = getSupportActionBar().newTab();
        tab7.setText("Notifications");
        tabAdapter.addTab(tab7, NotificationsFragment.class, serverData);

        if (savedInstanceState != null) {
            try {
                // Passes the index saved under "tab" in onSaveInstanceState to setSelectedNavigationItem; any failure
                // is ignored.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Ask for the location permission on first start
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission checks apply only from API 23, so older versions skip this.
                // The request runs only on first creation, not after a recreation.
                if ((androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
                    ArrayList<String> permissionsResult = new ArrayList<String>();
                    permissionsResult.add("android.permission.ACCESS_COARSE_LOCATION");

                    if (permissionsResult.size() > 0) {
                        ActivityCompat.requestPermissions(this, permissionsResult.toArray(new String[0]), 9);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected tests for Save.
        MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when hasErrors returns false. The home button is routed through
        // confirmClose like back, and other items go to the superclass.
        if (item.getItemId() == 3) {
            if (!hasErrors())
                save();
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMiniList);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Has every tab write its fields into servers in pager order, then returns the record. This is
     * meant to run only after hasErrors returned false.
     */
    public void save() {
        try {
            ServerGeneralFragment frag0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag1 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment frag5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment frag7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            frag0.applyFormTo(servers);
            frag1.writeTo(servers);
            frag2.applySslSettings(servers);
            frag3.copyAllowedIps(servers);
            frag4.shareUsers(servers);
            frag5.shareStartStopRules(servers);
            frag7.attachNotifications(servers);

            // The creation time is set only while still below 1, as on a new record, so it keeps
            // its first value; the edit time is refreshed on every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = (new Date()).getTime();
            }
            servers.statistics_edited = (new Date()).getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerRCApp.this, "Error", "An error occured during the saving: " + e.getMessage());
            return;
        }
    }

    /**
     * With no changes the activity closes at once with RESULT_CANCELED. Otherwise a dialog offers
     * Save, which still runs hasErrors and leaves the screen open if a tab fails, or Disregard,
     * which closes without a result. Cancelling the dialog only dismisses it.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!hasErrors())
                                save();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
