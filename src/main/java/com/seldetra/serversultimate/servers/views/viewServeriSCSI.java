/*
 * Edits one iSCSI server entry as a six-tab form and hands the edited record back to the caller.
 * onCreate gathers the server record, connect info, the list of other servers and the settings
 * from the launching intent, replaces them with saved instance state on recreation, fills in
 * defaults, and passes one Bundle holding all four to every tab fragment. hasErrors, hasChanges
 * and save find each tab fragment by pager position 0 to 5 and treat the six as one form. Save
 * lets each tab write into the shared servers record, then returns it with RESULT_OK. Back and the
 * home item go through closeWithPrompt, which asks before closing only when some tab reports a
 * change.
 */
package com.seldetra.serversultimate.servers.views;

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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ViewFactory;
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
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServeriSCSI extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Its id, R.id.pager, is also the base of the tags used to find the tab fragments by position.
     */
    ViewPager pager;
    TabPagerAdapter tabAdapter;

    String title = "iSCSI Server";
    /**
     * Stamped onto newly created records and returned in the "_servertype" result extra, so the
     * caller knows which kind of server was edited.
     */
    String serverType = "iscsi1";
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; every tab writes into this same object in save before it is
     * returned.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Other configured servers; never null after onCreate, which substitutes an empty list.
     */
    ArrayList<DataSaveServersMini> miniServers = null;


    /**
     * Second tab (position 1), holding the single iSCSI-specific option as a checkbox bound to
     * _iscsi_sloppynegotiation.
     */
    public static class SpecificSettingsFragment extends Fragment {

        /**
         * Record read from the fragment arguments; it gives the checkbox its initial value and is
         * the baseline hasChanges compares against.
         */
        DataSaveServers servers = null;

        ViewFactory formBuilder = new ViewFactory();
        CheckBox sloppyCheckBox;

        public SpecificSettingsFragment() {
            new ViewFactory();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The checkbox sits in a padded inner layout inside a scroll view, inside the returned
            // outer layout.
            LinearLayout layout = formBuilder.createVerticalLayout(getActivity());

            ScrollView scrollView = formBuilder.createScrollView(getActivity());
            LinearLayout layoutIn = formBuilder.createVerticalLayout(getActivity());
            layoutIn.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(layoutIn);
            layout.addView(scrollView);

            // Reads servers, so onCreate must already have filled it; the fallback in onCreate keeps it non-null
            // after that.
            sloppyCheckBox = formBuilder.createCheckBox(getActivity(), "Enable sloppy negotiation", servers._iscsi_sloppynegotiation);
            layoutIn.addView(sloppyCheckBox);

            return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Any failure while reading the arguments is ignored, leaving servers null so the
            // default below applies.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            // Without arguments the tab starts from a fresh record, so the checkbox shows that
            // record's default.
            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Copies the checkbox into the given record and returns the same object. If the view was
         * never built, the null checkbox throws, which is swallowed, and the record comes back
         * unchanged.
         */
        public DataSaveServers saveTo(DataSaveServers _servers) {
            try {
                _servers._iscsi_sloppynegotiation = sloppyCheckBox.isChecked();
            } catch (Exception e) {
            }
            return _servers;
        }

        /**
         * Compares the checkbox with the value loaded in onCreate. If the view does not exist, the
         * exception is swallowed and no change is reported.
         */
        public boolean hasChanges() {
            try {
                if (sloppyCheckBox.isChecked() != servers._iscsi_sloppynegotiation)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * The single checkbox cannot hold an invalid value, so this tab never blocks saving.
         */
        public boolean hasErrors() {
            return false;
        }

    }

    /**
     * Returns true to block saving. The tabs are checked in position order and the first one
     * reporting a problem ends the check. Any exception, such as a tab fragment not being found,
     * shows an alert and also returns true, so save never runs on a form that could not be fully
     * checked.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificSettingsFragment specificSettings = (SpecificSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment roots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIP = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            if (general.validateForm()) return true;
            if (specificSettings.hasErrors()) return true;
            if (roots.validateRoots()) return true;
            if (allowedIP.isRestricted()) return true;
            if (startstop.hasErrors()) return true;
            if (notifications.checkRequirements()) return true;
            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
        }
        return true;
    }

    /**
     * True as soon as any tab reports an edit. If a lookup or check throws, this returns false, so
     * closeWithPrompt closes without asking.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificSettingsFragment specificSettings = (SpecificSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment roots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIP = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (general.hasFormChanges()) return true;
            if (specificSettings.hasChanges()) return true;
            if (roots.isChanged()) return true;
            if (allowedIP.isDataChanged()) return true;
            if (startstop.isModified()) return true;
            if (notifications.hasChanges()) return true;

            return false;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Back never closes directly; it goes through the same save-or-disregard prompt as the home
     * item.
     */
    @Override
    public void onBackPressed() {
        closeWithPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //check theme
        ThemeUtils.applyTheme(this);
        //check theme


        super.onCreate(savedInstanceState);

        //try get extra's
        try {
            // Intent extras come first; a missing extra leaves the field null and the defaults
            // below take over.
            if(getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}
        // On recreation the saved bundle replaces all four values. A key missing from it yields
        // null, which also falls through to the defaults below.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // Only a brand-new record gets the type and is passed to ServerTypes.applyPortSettings
        // with the connect info and the other servers; an existing record keeps its own values.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;

            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if (settings == null)
            settings = new DataSaveSettings();
        //try get extra's

        //setup view
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The id must be set before tabs are added, because fragment lookups build their tags from
        // R.id.pager and the tab position.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // 20 is well above the six tabs, so no tab fragment is released when off-screen;
        // hasErrors, hasChanges and save need all six to exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        //prep servers info
        Bundle serverInfo = new Bundle();
        // The same Bundle goes to all six tabs, so they all start from the same four values.
        serverInfo.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        serverInfo.putSerializable("_DataSaveServers", servers);
        serverInfo.putSerializable("_DataSaveServersMini_Array", miniServers);
        serverInfo.putSerializable("_DataSaveSettings", settings);

        // Add tabs
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        // The order in which tabs are added fixes their positions 0 to 5. Those positions are
        // hard-coded in hasErrors, hasChanges and save, so reordering or inserting a tab means
        // updating all three.
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, serverInfo);


        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificSettingsFragment.class, serverInfo);


        androidx.appcompat.app.ActionBar.Tab rootsTab = getSupportActionBar().newTab();
        rootsTab.setText("Roots");
        tabAdapter.addTab(rootsTab, RootsFragment.class, serverInfo);
        androidx.appcompat.app.ActionBar.Tab allowedIPTab = getSupportActionBar().newTab();
        allowedIPTab.setText("Allowed IP");
        tabAdapter.addTab(allowedIPTab, IpFilterFragment.class, serverInfo);

        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, serverInfo);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, serverInfo);

        //check last tab
        if (savedInstanceState != null) {
            try {
                // Reselects the tab index stored under "tab" in onSaveInstanceState; a failure
                // just leaves the default tab.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
        //setup view

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is what onOptionsItemSelected checks to recognise Save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when hasErrors reports none; otherwise the activity stays open.
        if (item.getItemId() == 3) {
            if (!hasErrors())
                save();
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // True marks Save and home as handled; other items go to the superclass.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // The tab index and the four records are saved under the same keys onCreate reads
            // back, so recreation restores them.
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
            savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(savedInstanceState);
    }


    //Functions and such
    public void save() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificSettingsFragment specificSettings = (SpecificSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment roots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIP = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            //save the server
            general.applyFormTo(servers);
            specificSettings.saveTo(servers);
            roots.applyRoots(servers);
            allowedIP.copyAllowedIps(servers);
            startstop.shareStartStopRules(servers);
            notifications.attachNotifications(servers);

            //update some other stuff too
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            // Milliseconds since the epoch, refreshed on every successful save.
            servers.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void closeWithPrompt() {
        // With no reported changes the activity closes at once as cancelled. Otherwise the
        // dialog's Save applies the same error check as the menu item. If that check fails, the
        // dialog closes and the activity stays open.
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //save the server settings
                                    if (!hasErrors())
                                        save();
                                }
                            }
                    )
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disregard returns RESULT_CANCELED with no data, so the
                                    // caller gets no record.
                                    setResult(Activity.RESULT_CANCELED, null);
                                    finish();
                                }
                            }
                    )
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }


}
