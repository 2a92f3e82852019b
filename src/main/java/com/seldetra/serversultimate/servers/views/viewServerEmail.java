/*
 * Hosts the editor for one email server entry. It gathers a DataSaveServers record, a list of
 * DataSaveServersMini, connection info and settings from the launching intent or from saved state.
 * These go to six tab fragments in a ViewPager through one shared bundle. On Save, each tab is
 * asked for problems in tab order, then each writes its values into the same DataSaveServers
 * object, which goes back to the caller with RESULT_OK. Back and home both go through
 * confirmAndClose, which asks whether to save only when some tab reports changes. The nested
 * ConnectionsFragment edits the POP3 and SMTP connection counts.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every method that reaches the tabs looks them up by pager position 0 to 5, so those positions
 * must stay in the order onCreate adds the tabs; a reordered tab makes a cast fail and the action
 * falls into its catch block.
 */
public class viewServerEmail extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Returns true when a problem was found, so callers save only on false. Checking stops at the
     * first tab that reports a problem, so at most one tab's message is shown per attempt. Any
     * exception, such as a failed cast or a tab that does not exist yet, shows an alert and also
     * returns true, which blocks saving.
     */
    public boolean validateTabs() {
        try {
            Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerGeneralFragment vs0 = (ServerGeneralFragment) fragment1;
            Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            ConnectionsFragment vs1 = (ConnectionsFragment) fragment2;
            Fragment fragment3 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment vs2 = (OtherFragment) fragment3;
            Fragment fragment4 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment vs3 = (UsersListFragment) fragment4;
            Fragment fragment5 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment vs4 = (StartStopListFragment) fragment5;
            Fragment fragment6 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment vs5 = (NotificationsFragment) fragment6;

            if (vs0.validateForm())
                return true;
            if (vs1.validateConnections())
                return true;
            if (vs2.checkRequirements())
                return true;
            if (vs3.validateUsers())
                return true;
            if (vs4.hasErrors())
                return true;
            if (vs5.checkRequirements())
                return true;


            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Asks each tab in order whether its widgets differ from the stored record and returns true at
     * the first one that does. Any exception makes it return false, so confirmAndClose then closes
     * without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerGeneralFragment vs0 = (ServerGeneralFragment) fragment1;
            Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            ConnectionsFragment vs1 = (ConnectionsFragment) fragment2;
            Fragment fragment3 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment vs2 = (OtherFragment) fragment3;
            Fragment fragment4 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment vs3 = (UsersListFragment) fragment4;
            Fragment fragment5 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment vs4 = (StartStopListFragment) fragment5;
            Fragment fragment6 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment vs5 = (NotificationsFragment) fragment6;

            if (vs0.hasFormChanges())
                return true;
            if (vs1.hasChangedConnections())
                return true;
            if (vs2.hasChanges())
                return true;
            if (vs3.isModified())
                return true;
            if (vs4.isModified())
                return true;
            if (vs5.hasChanges())
                return true;

            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the first-run information dialog; its dontShowAgainBox is read when Continue is
     * pressed.
     */
    ServerBrowser browser = new ServerBrowser();
    PrefsStore preferences;

    /**
     * title is passed to setTitle in onCreate; serverType is set on a newly created record and sent
     * back under "_servertype" in the result intent.
     */
    String title = "Email Server";
    String serverType = "email1";

    TabPagerAdapter pagerAdapter;
    ViewPager pager;

    /**
     * These four objects travel under the same keys in the launch intent, the saved instance state
     * and the bundle given to every tab; servers is the record that saveAndFinish fills and
     * returns.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    ArrayList<DataSaveServersMini> miniServers = null;
    DataSaveSettings settings = null;

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the home button.
        confirmAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before the activity builds any
        // views.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        preferences = new PrefsStore(this);

        try {
            // Intent extras are read first. When the activity is recreated, the saved state below
            // replaces all four values, with null for any key that was not stored.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e1) {
        }
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e1) {
            }
        }
        // A null list is replaced by an empty one, so the tabs always receive a list under this
        // key.
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // With no record from the caller or saved state, a new one is created for this server
        // type. It is passed, with connectInfo (possibly null) and miniServers, to
        // ServerTypes.applyPortSettings before any tab sees it.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;

            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        if (settings == null) {
            settings = new DataSaveSettings();
        }

        // Specify that tabs should be displayed in the action bar.

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // Create a ViewPager and set it as the Activity's content view
        pager = new ViewPager(this);
        // This id is the one passed to NetworkUtils.getSwitcherTag in every tab lookup.
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the six tabs, so the pager keeps every tab's fragment alive; the
        // lookups in validateTabs, hasUnsavedChanges and saveAndFinish depend on all six existing.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        pagerAdapter = new TabPagerAdapter(this, pager);

        // One bundle is shared by all six tabs, so each reads the same serialized objects under
        // the same keys.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle.putSerializable("_DataSaveSettings", settings);

        // The order of these addTab calls defines pager positions 0 to 5 used by the lookups and
        // casts.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), ConnectionsFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Domains"), OtherFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);

        if (savedInstanceState != null) {
            try {
                // Hands back the value stored under "tab" in onSaveInstanceState; any failure
                // leaves the pager where it starts.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            //show information
            if (!preferences.getBoolean("email_ef34r", false)) {
                // The notice appears only on a fresh start, not on recreation, and only while
                // "email_ef34r" is false.
                AlertDialog.Builder builder = browser.createMessageDialog(this, "Information", "In order to get the email server working you will need to setup a domain which is connected with DNS to this device. It's quite advanced so make sure you know what you are doing.");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only pressing Continue writes the preference, storing the checkbox
                        // state; an unchecked box writes false, so the notice appears again on the
                        // next fresh start.
                        boolean dontshowagain = browser.dontShowAgainBox.isChecked();
                        preferences.putBoolean("email_ef34r", dontshowagain);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the one onOptionsItemSelected treats as Save.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return1 = false;

        if (item.getItemId() == 3) {
            return1 = true;
            // Saves only when validateTabs found no problem; otherwise the activity stays open
            // with that tab's alert showing.
            if (!validateTabs())
                saveAndFinish();
        } else if (item.getItemId() == android.R.id.home) {
            return1 = true;
            confirmAndClose();
        } else {
            return1 = super.onOptionsItemSelected(item);
        }

        return return1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the value of getSelectedNavigationIndex() under "tab", which onCreate passes back to setSelectedNavigationItem. All
            // four objects are stored too, so a recreated activity rebuilds the tabs from the same
            // data.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

    public void saveAndFinish() {
        try {
            Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerGeneralFragment vs0 = (ServerGeneralFragment) fragment1;
            Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            ConnectionsFragment vs1 = (ConnectionsFragment) fragment2;
            Fragment fragment3 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment vs2 = (OtherFragment) fragment3;
            Fragment fragment4 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment vs3 = (UsersListFragment) fragment4;
            Fragment fragment5 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment vs4 = (StartStopListFragment) fragment5;
            Fragment fragment6 = getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment vs5 = (NotificationsFragment) fragment6;

            // Each tab writes its widget values into the one servers object in tab order; an
            // exception in any tab skips the rest and the result.
            vs0.applyFormTo(servers);
            vs1.applyConnections(servers);
            vs2.attachOther(servers);
            vs3.shareUsers(servers);
            vs4.shareStartStopRules(servers);
            vs5.attachNotifications(servers);

            // created is set only while still below 1, for example 0 on a new record, so later
            // edits keep the first timestamp; edited is refreshed on every save. Both are
            // milliseconds from Date.getTime.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            // The caller receives the filled record and serverType with RESULT_OK, then the
            // activity closes.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_DataSaveServers", servers);
            resultIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            // On any exception the activity stays open and no result is set.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }

    }

    public void confirmAndClose() {
        // Without changes it closes at once with RESULT_CANCELED. Otherwise the dialog offers
        // Save, which runs the same validation as the menu item, or Disregard, which cancels.
        // Dismissing the dialog itself leaves the activity open.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!validateTabs())
                                saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
     * Edits the POP3 and SMTP connection counts of the record. servers starts null and only onCreate
     * assigns it, while onCreateView reads its fields, so onCreate must have run before onCreateView builds the view.
     */
    public static class ConnectionsFragment extends Fragment {
        ViewFactory viewFactory = new ViewFactory();
        DataSaveServers servers;

        //General
        EditText pop3Connections;
        EditText smtpConnections;

        public ConnectionsFragment() {
            new ServerBrowser();
            servers = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // An outer linear layout holds a scroll view, which holds the column of fields, padded
            // left and right by 10 dp converted to pixels with NetworkUtils.dpToPx.
            LinearLayout linmain = viewFactory.createVerticalLayout(getActivity());

            ScrollView scrollView = viewFactory.createScrollView(getActivity());

            LinearLayout layout = viewFactory.createVerticalLayout(getActivity());
            layout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(layout);
            linmain.addView(scrollView);

            //settings
            layout.addView(viewFactory.createSectionHeader(getActivity(), "POP3 connections"));
            // Each input starts from the value stored in servers and is created with the values 1
            // and 999999.
            pop3Connections = viewFactory.createRangeIntEdit(getActivity(), servers._mail_pop3_connections, 1, 999999);
            layout.addView(pop3Connections);

            layout.addView(viewFactory.createSpacer(getActivity()));
            layout.addView(viewFactory.createSectionHeader(getActivity(), "SMTP connections"));
            smtpConnections = viewFactory.createRangeIntEdit(getActivity(), servers._mail_smtp_connections, 1, 999999);
            layout.addView(smtpConnections);

            return linmain;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // Reads the record from the bundle getArguments() returns, which the activity fills under
                // "_DataSaveServers"; when it is missing or unreadable an empty DataSaveServers is
                // used instead.
                if (getArguments() != null)
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
            } catch (Exception e) {
            }
            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Returns true on a problem. Only blank input after trimming is rejected, and POP3 is
         * checked before SMTP, so only the POP3 message shows when both are blank. Text that is
         * not a number passes here; applyConnections then keeps the old value. An exception also
         * returns true after an alert.
         */
        public boolean validateConnections() {
            try {
                if (pop3Connections.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a amount of connections for POP3 on the 'Specific' tab.");
                    return true;
                }
                if (smtpConnections.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a amount of connections for SMTP on the 'Specific' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
            }
            return true;
        }

        public boolean hasChangedConnections() {
            try {
                int pops_connections = servers._mail_pop3_connections;
                // Text that does not parse leaves the stored value in place, so it counts as
                // unchanged. Example: stored 10 and field "12" give true; an empty field fails to
                // parse, keeps 10, and gives false.
                try {
                    pops_connections = Integer.parseInt(pop3Connections.getText().toString());
                } catch (Exception e1) {
                }
                int smtps_connections = servers._mail_smtp_connections;
                try {
                    smtps_connections = Integer.parseInt(smtpConnections.getText().toString());
                } catch (Exception e1) {
                }

                // Either count differing from the stored record is enough to report a change.
                if (pops_connections != servers._mail_pop3_connections || smtps_connections != servers._mail_smtp_connections)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        public DataSaveServers applyConnections(DataSaveServers servers1) {
            try {
                // Writes the parsed counts into servers1, the record passed by the activity. The
                // fallback when parsing fails comes from this fragment's own servers, not from
                // servers1: field "abc" with a stored 10 writes 10.
                int pops_connections = servers._mail_pop3_connections;
                try {
                    pops_connections = Integer.parseInt(pop3Connections.getText().toString());
                } catch (Exception e1) {
                }
                int smtps_connections = servers._mail_smtp_connections;
                try {
                    smtps_connections = Integer.parseInt(smtpConnections.getText().toString());
                } catch (Exception e1) {
                }

                servers1._mail_pop3_connections = pops_connections;
                servers1._mail_smtp_connections = smtps_connections;
            } catch (Exception e) {
            }
            // Returns the same object it was given; saveAndFinish ignores the return value.
            return servers1;
        }
    }
}
