/*
 * Edits one Icecast server entry in seven tabs, one fragment per tab. onCreate takes the server
 * data from intent extras, or from saved state on a rebuild, and fills in defaults. It then hands
 * all tabs one shared argument bundle. Save runs hasErrors over every tab, then saveServers passes
 * the servers object through each tab in turn and returns it with RESULT_OK. Back and home both go
 * through closeWithConfirmation, which asks first only if some tab reports changes. Tabs are found
 * by a tag built from the pager id and the tab position, so the order of addTab calls must match
 * the indices 0 to 6 used in the lookups.
 */
package com.seldetra.serversultimate.servers.views;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerIceCast extends AppCompatActivity {

    /**
     * Only used as the title handed to the action bar.
     */
    String serverTitle = "Icecast Server";
    /**
     * Written into general_servertype of a newly built server and returned in the result under
     * "_servertype".
     */
    String serverType = "icecast1";

    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    PrefsStore prefs;

    /**
     * The dialog listener in onCreate reads dontShowAgainBox from this same instance, so it must
     * be the one that built the information dialog.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    /**
     * These four values travel under the same keys through the intent, the saved state and the tab
     * bundle.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when any tab reports a problem. Tabs are asked in tab order and the first true
     * stops the scan. Any exception counts as an error after an alert, so saving is blocked. One
     * such case is a lookup that gives null and then fails on the method call.
     */
    public boolean hasErrors() {
        try {
            // Indices 0 to 6 follow the addTab order in onCreate, so each cast matches the class
            // added at that position.
            ServerGeneralFragment fragGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragOther = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            SslSettingsFragment fragSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            if (fragGeneral.validateForm()) {
                return true;
            }
            if (fragSpecific.hasErrors()) {
                return true;
            }
            if (fragOther.checkRequirements()) {
                return true;
            }
            if (fragSsl.validateSslSettings()) {
                return true;
            }
            if (fragIpFilter.isRestricted()) {
                return true;
            }
            if (fragStartStop.hasErrors()) {
                return true;
            }
            if (fragNotifications.checkRequirements()) {
                return true;
            }
        } catch (Exception e2) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e2.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first tab that reports changes. Any exception is swallowed and gives
     * false, so closing then goes ahead without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragOther = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            SslSettingsFragment fragSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            if (fragGeneral.hasFormChanges()) {
                return true;
            }
            if (fragSpecific.hasChanges()) {
                return true;
            }
            if (fragOther.hasChanges()) {
                return true;
            }
            if (fragSsl.hasSslSettingsChanged()) {
                return true;
            }
            if (fragIpFilter.isDataChanged()) {
                return true;
            }
            if (fragStartStop.isModified()) {
                return true;
            }
            if (fragNotifications.hasChanges()) {
                return true;
            }
            return false;
        } catch (Exception e2) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation path as the home button.
        closeWithConfirmation();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so views created afterwards use it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // Intent extras come first; any value that is missing stays null and gets a default below.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e2) {
        }


        // On a rebuild, the values stored by onSaveInstanceState replace those read from the
        // intent.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e2) {
            }
        }
        // Defaults ensure that servers, miniServers and settings are never null when put into the
        // tab bundle.
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // A fresh server gets its type before applyPortSettings is called with connectInfo and
        // miniServers, and that call's result replaces servers.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // Instantiate a ViewPager and a PagerAdapter.
        pager = new ViewPager(this);
        // The same id is passed to NetworkUtils.getSwitcherTag in every lookup, so changing it
        // here breaks hasErrors, hasUnsavedChanges and saveServers.
        pager.setId(R.id.pager);
        // A limit of 20 is above the seven tabs, so ViewPager keeps every tab's fragment alive and
        // the tag lookups can find all of them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerAdapter = new TabPagerAdapter(this, pager);
        // One bundle instance is shared by all tabs, and each fragment reads only the keys it
        // needs.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle.putSerializable("_DataSaveSettings", settings);
        // The order here sets the positions 0 to 6 that the fragment lookups depend on.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Queues"), OtherFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);


        // A rebuild restores the stored tab index, and an exception keeps the default. A first
        // creation shows the information dialog unless the preference is already true.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else if (!prefs.getBoolean("icecast1_etr43", false)) {
            AlertDialog.Builder dialog = dialogHelper.createMessageDialog(this, "Information", "The Icecast server might give a frame load error on some MP3, that is caused by certain MP3 encoding so if that happens please try loading another MP3.");

            dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the Continue button writes the preference, with the checkbox state. If
                    // the box is left unchecked, false is stored and the dialog appears again next
                    // time.
                    boolean dontShowAgain = dialogHelper.dontShowAgainBox.isChecked();
                    prefs.putBoolean("icecast1_etr43", dontShowAgain);
                }
            });
            dialog.show();
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Id 3 is the value onOptionsItemSelected matches to start a save.
        MenuItem menuItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Saving runs only after every tab passes. On error the activity stays open, and the
            // menu event still counts as handled.
            if (!hasErrors()) {
                saveServers();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            closeWithConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The tab index and the four data values are stored under the keys onCreate reads
            // back. An exception is swallowed, so super.onSaveInstanceState always runs.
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
     * Each tab takes the current servers object and returns it with that tab's fields written in.
     * The result of one tab is the input to the next, in tab order, so a later tab wins if two
     * write the same field. Any exception shows an alert and returns with no result set, leaving
     * the activity open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragOther = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            SslSettingsFragment fragSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            servers = fragGeneral.applyFormTo(servers);
            servers = fragSpecific.saveTo(servers);
            servers = fragOther.attachOther(servers);
            servers = fragSsl.applySslSettings(servers);
            servers = fragIpFilter.copyAllowedIps(servers);
            servers = fragStartStop.shareStartStopRules(servers);
            servers = fragNotifications.attachNotifications(servers);
            // The created time is set only when it is below 1. For example, a new server with 0
            // gets the current time in milliseconds, while an existing value stays as it is.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            // The edited time is refreshed on every successful save.
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            // The caller gets the updated server and its type with RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e2) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e2.getMessage());
        }
    }

    /**
     * Finishes at once with RESULT_CANCELED when nothing changed. Otherwise it offers Save or
     * Disregard, and the dialog can also be dismissed to stay on the screen.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If validation fails, the dialog closes but the activity stays open
                            // so the user can correct the input.
                            if (!hasErrors()) {
                                saveServers();
                            }
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Disregard drops all edits and returns no data.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


    /**
     * Holds the single Icecast-specific setting, the maximum number of clients. It reads its
     * starting value from the "_DataSaveServers" entry of the shared bundle and writes the edited
     * value back in saveTo.
     */
    public static class SpecificTabFragment extends Fragment {

        /**
         * This fragment has its own helper instances, separate from the activity's.
         */
        ServerBrowser dialogHelper = new ServerBrowser();
        ViewFactory layoutHelper = new ViewFactory();
        DataSaveServers servers = null;

        /**
         * Read by hasErrors, hasChanges and saveTo; the first is the only one whose error handling
         * reports a problem.
         */
        EditText maxClientsField;

        public SpecificTabFragment() {
        }

        /**
         * Only delegates to the superclass.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An outer linear layout wraps a scroll view, which wraps a column padded 10 dp on the
            // left and right that holds the controls.
            LinearLayout ll0a = layoutHelper.createVerticalLayout(getActivity());

            ScrollView scr = layoutHelper.createScrollView(getActivity());
            LinearLayout ll1 = layoutHelper.createVerticalLayout(getActivity());
            ll1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scr.addView(ll1);
            ll0a.addView(scr);

            ll1.addView(layoutHelper.createSectionHeader(getActivity(), "Maximum allowed connected clients"));
            // The field starts from the stored maximum, which onCreate(Bundle) reads into servers, and
            // the range 1 to 999999 is passed to createNumberEditText.
            maxClientsField = layoutHelper.createRangeIntEdit(getActivity(), servers._icecast_maxallowedclients, 1, 999999);
            ll1.addView(maxClientsField);

            return ll0a;
        }

        /**
         * servers comes from "_DataSaveServers" in the bundle. If it is absent or unreadable, an
         * empty DataSaveServers is used, so the field reads above have an object to work with.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e2) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }


        //checks
        public boolean hasErrors() {
            try {
                if (maxClientsField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum allowed connections on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Text that cannot be parsed falls back to the stored value and so counts as unchanged.
         * For example, with 100 stored, "250" gives true while "" or "abc" leaves mc at 100 and
         * gives false.
         */
        public boolean hasChanges() {
            try {
                int mc = servers._icecast_maxallowedclients;
                try {
                    mc = Integer.parseInt(maxClientsField.getText().toString());
                } catch (Exception e) {
                }

                if (mc != servers._icecast_maxallowedclients)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        //save
        public DataSaveServers saveTo(DataSaveServers s) {
            try {
                int mc = servers._icecast_maxallowedclients;
                try {
                    mc = Integer.parseInt(maxClientsField.getText().toString());
                } catch (Exception e) {
                }
                s._icecast_maxallowedclients = mc;
            } catch (Exception e) {
            }

            return s;
        }

    }

}
