/*
 * Lets the user create or edit one memcached server record across five tabs: general settings,
 * memcached-specific options, allowed IPs, start/stop rules and notifications. The activity
 * gathers the record and its related data from the launching intent or from saved state, and hands
 * all of them to every tab in one shared bundle. The menu's save item, the home button and the
 * back key all run the same path. That path asks each tab whether it has errors or changes, lets
 * each tab write its values into the record, and returns the record to the caller. The nested
 * fragment builds the memcached tab, checks it and copies its values back.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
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
import java.util.Date;

/**
 * Activity that hosts the tabs; validation, change checks and saving all find the tab fragments
 * through the pager, so they depend on the tab order set up in onCreate.
 */
public class viewServerMemcached extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Pager created in code, and its id R.id.pager is also what the fragment lookup tags are built
     * from.
     */
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * Shown as the screen title.
     */
    String title = "Memcached Server";
    /**
     * Stamped on a newly created record and sent back with the result as "_servertype".
     */
    String serverType = "memcached1";

    /**
     * The record being edited; every tab receives it and saveServers writes into it before
     * returning it.
     */
    DataSaveServers servers = null;
    DataSaveServers connectInfo = null;
    DataSaveSettings settings = null;
    /**
     * Defaulted to an empty list in onCreate, so later code never sees it null.
     */
    ArrayList<DataSaveServersMini> serversMini = null;


    /**
     * Returns true as soon as one tab reports a problem, so at most one tab's alert is shown per
     * call. A true result from any tab method counts as an error here.
     */
    public boolean hasValidationErrors() {
        try {

            // Positions 0 to 4 in these tags must match the order tabs are added in onCreate; a
            // mismatch makes a cast fail, which the catch below reports.
            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MemcachedSpecificTabFragment memcachedSpecificTabFragment = (MemcachedSpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Tabs are checked in display order, so the earliest failing tab decides which message
            // the user sees.
            if (serverGeneralFragment.validateForm()) {
                return true;
            }
            if (memcachedSpecificTabFragment.hasSpecificErrors()) {
                return true;
            }
            if (ipFilterFragment.isRestricted()) {
                return true;
            }
            if (startStopListFragment.hasErrors()) {
                return true;
            }
            if (notificationsFragment.checkRequirements()) {
                return true;
            }

        } catch (Exception ex) {
            // Any failure, including a cast or a missing fragment, is shown to the user and
            // treated as an error, so a broken lookup never leads to a save.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Checks all tabs for unsaved changes.
     *
     * @return Whether there are unsaved changes (true) or not (false).
     */
    public boolean hasUnsavedChanges() {
        try {

            // Uses the same position-based lookup as hasValidationErrors.
            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MemcachedSpecificTabFragment memcachedSpecificTabFragment = (MemcachedSpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Stops at the first tab that reports a change; the later tabs are not asked.
            if (serverGeneralFragment.hasFormChanges()) {
                return true;
            }
            if (memcachedSpecificTabFragment.hasSpecificChanges()) {
                return true;
            }
            if (ipFilterFragment.isDataChanged()) {
                return true;
            }
            if (startStopListFragment.isModified()) {
                return true;
            }
            if (notificationsFragment.hasChanges()) {
                return true;
            }

        } catch (Exception ex) {
        }

        // Reached when no tab reports a change or when any lookup or check threw, so the caller
        // then closes without prompting.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-disregard prompt as the home button.
        confirmClose();
    }

    /**
     * Initializing variables of this class.
     *
     * @param savedInstanceState The last saved instance state of this Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme is applied before super.onCreate so that it affects the views the activity
        // creates.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Reads the four values from the intent first, and saved state below overwrites them, so
        // after recreation the edited copy wins over what the caller passed in.
        try {
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) { }
        if (savedInstanceState != null) {
            try {
                serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) { }
        }

        // Defaulted before the servers check below, so applyPortSettings always receives a
        // non-null list.
        if (serversMini==null)
            serversMini = new ArrayList<DataSaveServersMini>();

        // With no record from the intent or saved state, a new one is built, tagged with this
        // screen's server type and passed with connectInfo and the list to
        // ServerTypes.applyPortSettings.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = this.serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
        }

        if (settings==null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(this.title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        this.viewPager = new ViewPager(this);
        this.viewPager.setId(R.id.pager);
        // A limit of 20 is above the five tabs, so once created every page stays in memory and
        // each tab fragment is there when the save and check methods look it up.
        this.viewPager.setOffscreenPageLimit(20);
        setContentView(this.viewPager);

        this.pagerAdapter = new TabPagerAdapter(this, this.viewPager);

        // One bundle is shared by all five tabs; each fragment reads the keys it needs from it.
        Bundle bu = new Bundle();
        bu.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bu.putSerializable("_DataSaveServers", servers);
        bu.putSerializable("_DataSaveServersMini_Array", serversMini);
        bu.putSerializable("_DataSaveSettings", settings);

        // Tabs are added in the order the lookups expect: General 0, Specific 1, Allowed IP 2,
        // Start/Stop 3, Notifications 4.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        this.pagerAdapter.addTab(
                generalTab,
                ServerGeneralFragment.class, bu);

        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        this.pagerAdapter.addTab(
                specificTab,
                MemcachedSpecificTabFragment.class, bu);

        androidx.appcompat.app.ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        this.pagerAdapter.addTab(
                allowedIpTab,
                IpFilterFragment.class, bu);

        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        this.pagerAdapter.addTab(
                startStopTab,
                StartStopListFragment.class, bu);

        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        this.pagerAdapter.addTab(
                notificationsTab,
                NotificationsFragment.class, bu);


        // Restores the tab index written under "tab" in onSaveInstanceState, and only after all
        // tabs exist, so the index points at a real tab.
        if (savedInstanceState != null)
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ex) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        // Item id 3 is what onOptionsItemSelected checks for as the save action.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is consumed even when validation fails; the screen then stays open with the
        // tab's alert showing.
        if (item.getItemId() == 3) {
            if(!hasValidationErrors()) {
                saveServers();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving data from this class.
     *
     * @param outState The current state of the Activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Keys here must match those read back in onCreate; the record in its current state is
            // stored, not a copy from the tabs.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ex) { }
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks each tab to write its fields into the shared record, stamps the times, returns the
     * record with RESULT_OK and closes. Callers run hasValidationErrors first.
     */
    public void saveServers() {
        try {

            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MemcachedSpecificTabFragment memcachedSpecificTabFragment = (MemcachedSpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Each tab writes into the same record in turn, so a field set by two tabs would keep
            // the later tab's value.
            serverGeneralFragment.applyFormTo(servers);
            memcachedSpecificTabFragment.applyTo(servers);
            ipFilterFragment.copyAllowedIps(servers);
            startStopListFragment.shareStartStopRules(servers);
            notificationsFragment.attachNotifications(servers);

            // do the saving

            if (servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();
            // The creation time set just above is filled only while it is below 1, so a new record
            // (0) gets the current milliseconds once and later edits keep it; the edit time is
            // refreshed on every save.
            servers.statistics_edited = new Date().getTime();

            // save
            Intent resultIntent = new Intent();
            // The caller gets the whole record plus the server type string and is left to store
            // it.
            resultIntent.putExtra("_DataSaveServers", servers);
            resultIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        } catch (Exception ex) {
            // On failure the activity stays open and returns no result.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * Method that will prompt the user if all the unsaved changes should be saved or disregarded.
     */
    public void confirmClose() {
        // With no reported changes it closes at once with RESULT_CANCELED and shows no dialog.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If validation fails here, the dialog closes but the activity stays
                            // open and the tab's alert is shown.
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        }

                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Drops all edits; the caller gets no record.
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }

            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }



    /**
     * Tab at position 1: builds the memcached inputs from the record, checks that they are filled
     * in, detects edits and copies the values into a given record.
     */
    public static class MemcachedSpecificTabFragment extends Fragment {

        /**
         * Input widgets, assigned when the view is built; the check, compare and copy methods read
         * them.
         */
        EditText version;
        EditText idleTimeout;
        EditText maxItems;
        EditText maxBytes;
        EditText sendReceiveBufferSize;
        CheckBox useBinary;
        CheckBox enableConnectionLog;

        ViewFactory uiHelper = new ViewFactory();

        /**
         * Record the inputs start from and compare against; null from the constructor until onCreate
         * sets it from the arguments bundle, or to a new record if none is found.
         */
        DataSaveServers servers;

        public MemcachedSpecificTabFragment() {
            servers = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds a padded scrolling column with a header and input for each setting. servers must
         * already be set when this runs, since every input's starting value is read from it.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout tmplayoutA = uiHelper.createVerticalLayout(getActivity());

            ScrollView tmpScrollv = uiHelper.createScrollView(getActivity());
            LinearLayout tmplayout = uiHelper.createVerticalLayout(getActivity());
            tmplayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            tmpScrollv.addView(tmplayout);
            tmplayoutA.addView(tmpScrollv);



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "Version"));

            version = uiHelper.createEditText(getActivity(), servers._memcached_version);
            tmplayout.addView(version);

            // spacer
            tmplayout.addView(uiHelper.createSpacer(getActivity()));



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "Idle timeout (seconds)"));

            // Bounds passed for idle timeout and the buffer size are 0 to 999999; item count goes
            // up to 999999999, which still fits in an int.
            idleTimeout = uiHelper.createRangeIntEdit(getActivity(), servers._memcached_idletimeout, 0, 999999);
            tmplayout.addView(idleTimeout);

            // spacer
            tmplayout.addView(uiHelper.createSpacer(getActivity()));



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "Maximum amount of items"));

            maxItems = uiHelper.createRangeIntEdit(getActivity(), servers._memcached_maxitems, 0, 999999999);
            tmplayout.addView(maxItems);

            // spacer
            tmplayout.addView(uiHelper.createSpacer(getActivity()));



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "Maximum amount of bytes"));

            // The byte limit uses a long input because its upper bound, 99999999999999999, is far
            // above the int range.
            maxBytes = uiHelper.createRangeLongEdit(getActivity(), servers._memcached_maxbytes, 0L, 99999999999999999L);
            tmplayout.addView(maxBytes);

            // spacer
            tmplayout.addView(uiHelper.createSpacer(getActivity()));



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "Send/receive buffer size"));

            sendReceiveBufferSize = uiHelper.createRangeIntEdit(getActivity(), servers._memcached_sendreceivebuffersize, 0, 999999);
            tmplayout.addView(sendReceiveBufferSize);

            // spacer
            tmplayout.addView(uiHelper.createSpacer(getActivity()));



            tmplayout.addView(uiHelper.createSectionHeader(getActivity(), "More"));

            // Checkboxes start from the record's two boolean flags.
            useBinary = uiHelper.createCheckBox(getActivity(), "Use binary protocol mode", servers._memcached_usebinary);
            tmplayout.addView(useBinary);

            enableConnectionLog = uiHelper.createCheckBox(getActivity(), "Enable logging opened and closed connections", servers._memcached_enableconnectionlog);
            tmplayout.addView(enableConnectionLog);



            return tmplayoutA;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    // Reads the record from the arguments under "_DataSaveServers". The connect
                    // info read next is kept only in a local.
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception ex) { }

            // Makes sure the other methods never dereference a null record.
            if (servers == null) {
                servers = new DataSaveServers();
            }
        }

        public boolean hasSpecificErrors() {
            // Checks only that each text input is non-empty after trimming, in display order; "  "
            // trims to "" and fails, while non-numeric text such as "abc" passes here.
            try {
                // do the checking


                if (version.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid version on the 'Specific' tab.");
                    return true;
                }
                else if (idleTimeout.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid idle timeout on the 'Specific' tab.");
                    return true;
                }
                else if (maxItems.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid maximum amount of items on the 'Specific' tab.");
                    return true;
                }
                else if (maxBytes.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid maximum amount of bytes on the 'Specific' tab.");
                    return true;
                }
                else if (sendReceiveBufferSize.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid send/receive buffer on the 'Specific' tab.");
                    return true;
                }



            } catch (Exception ex) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Returns true if any input differs from the record. A failed or thrown check returns
         * false, so the activity treats it as unchanged.
         */
        public boolean hasSpecificChanges() {
            try {

                // do the checking

                int _memcached_idletimeout = servers._memcached_idletimeout;
                // Each number falls back to the stored value when parsing fails. Integer.parseInt
                // does not trim, so " 60" or "abc" leave the stored 60 in place and count as no
                // change for that input.
                try {
                    _memcached_idletimeout = Integer.parseInt(idleTimeout.getText().toString());
                } catch (Exception ex) { }

                int _memcached_maxitems = servers._memcached_maxitems;
                try {
                    _memcached_maxitems = Integer.parseInt(maxItems.getText().toString());
                } catch (Exception ex) { }

                long _memcached_maxbytes = servers._memcached_maxbytes;
                try {
                    _memcached_maxbytes = Long.parseLong(maxBytes.getText().toString());
                } catch (Exception ex) { }

                int _memcached_sendreceivebuffersize = servers._memcached_sendreceivebuffersize;
                try {
                    _memcached_sendreceivebuffersize = Integer.parseInt(sendReceiveBufferSize.getText().toString());
                } catch (Exception ex) { }



                // The version is compared after trimming, so only adding spaces around it is not a
                // change. The checkboxes are compared directly with the stored flags.
                if (
                        !version.getText().toString().trim().equals(servers._memcached_version)
                                || _memcached_idletimeout != servers._memcached_idletimeout
                                || _memcached_maxitems != servers._memcached_maxitems
                                || _memcached_maxbytes != servers._memcached_maxbytes
                                || _memcached_sendreceivebuffersize != servers._memcached_sendreceivebuffersize
                                || useBinary.isChecked() != servers._memcached_usebinary
                                || enableConnectionLog.isChecked() != servers._memcached_enableconnectionlog
                ) {
                    return true;
                }

            } catch (Exception ex) {
            }

            return false;
        }

        /**
         * Copies the inputs into the given record and returns that same record. The parsing
         * fallbacks come from this fragment's own record, not from the argument.
         */
        public DataSaveServers applyTo(DataSaveServers _servers) {
            try {

                // do the saving

                int _memcached_idletimeout = servers._memcached_idletimeout;
                // Same fallback as hasSpecificChanges: an empty or unparsable input keeps the
                // stored number, so "" for idle timeout writes back the old value rather than
                // failing.
                try {
                    _memcached_idletimeout = Integer.parseInt(idleTimeout.getText().toString());
                } catch (Exception ex) { }

                int _memcached_maxitems = servers._memcached_maxitems;
                try {
                    _memcached_maxitems = Integer.parseInt(maxItems.getText().toString());
                } catch (Exception ex) { }

                long _memcached_maxbytes = servers._memcached_maxbytes;
                try {
                    _memcached_maxbytes = Long.parseLong(maxBytes.getText().toString());
                } catch (Exception ex) { }

                int _memcached_sendreceivebuffersize = servers._memcached_sendreceivebuffersize;
                try {
                    _memcached_sendreceivebuffersize = Integer.parseInt(sendReceiveBufferSize.getText().toString());
                } catch (Exception ex) { }



                // Version is stored trimmed, matching how hasSpecificChanges compares it.
                _servers.

                        _memcached_version = version.getText().toString().trim();
                _servers._memcached_idletimeout = _memcached_idletimeout;
                _servers._memcached_maxitems = _memcached_maxitems;
                _servers._memcached_maxbytes = _memcached_maxbytes;
                _servers._memcached_sendreceivebuffersize = _memcached_sendreceivebuffersize;
                _servers._memcached_usebinary = useBinary.isChecked();
                _servers._memcached_enableconnectionlog = enableConnectionLog.isChecked();

                // The passed-in record is returned whether or not the copy finished; if an input
                // was missing, the fields set before the failure stay written.
                return _servers;
            } catch (Exception ex) {
            }
            return _servers;
        }
    }
}
