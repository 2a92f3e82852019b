/*
 * Builds the editor screen for one HTTP proxy server entry. onCreate collects the server record,
 * the settings and the list of existing servers from the launching Intent or from saved state,
 * then shows five tab fragments in a ViewPager that all receive the same argument bundle. The Save
 * and close actions find those fragments by pager position and ask each one in turn for errors or
 * changes. On save, the record is passed through every fragment so each writes its own fields into
 * it, and it goes back to the caller with RESULT_OK; closing without saving returns
 * RESULT_CANCELED.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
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

public class viewServerHTTPProxy extends AppCompatActivity {

    // General stuff:
    String title = "HTTP Proxy Server";
    /**
     * Written into a new record's general_servertype and returned to the caller under
     * "_servertype" on save.
     */
    String serverType = "httpproxy1";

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
            // A missing extra gives null and a wrongly typed one throws into the empty catch;
            // either way the null checks below supply defaults.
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
            // This runs after the Intent read, so after re-creation the saved values replace the
            // Intent's values, nulls included.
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
            // ServerTypes.applyPortSettings receives it together with connectInfo and miniServers,
            // and the object that call returns replaces servers.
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
        // This id is passed with each page position to NetworkUtils.getSwitcherTag in every
        // fragment lookup below, so the two must stay in step.
        pager.setId(R.id.pager);
        // A limit of 20 keeps all five pages alive instead of letting distant ones be destroyed,
        // so the lookups in hasErrors, hasUnsavedChanges and saveServers can reach every fragment
        // and its fields.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabAdapter = new TabPagerAdapter(this, pager);

        // Creating the main Tabs
        Bundle mArgs;
        // One bundle is shared by every tab, so each fragment reads the same record, connectInfo,
        // miniServers and settings under these keys.
        mArgs = new Bundle();
        mArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        mArgs.putSerializable("_DataSaveServers", servers);
        mArgs.putSerializable("_DataSaveServersMini_Array", miniServers);
        mArgs.putSerializable("_DataSaveSettings", settings);
        // The order of addTab fixes each fragment's pager position: General 0, Specific 1, Allowed
        // IP 2, Start/Stop 3, Notifications 4. The casts in the lookup methods assume exactly this
        // order.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, mArgs);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, mArgs);

        // After the rotation:
        if (savedInstanceState != null) {
            try {
                // Reapplies the position stored under "tab" by onSaveInstanceState, and only after
                // all tabs exist; any failure is ignored.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    // Checkup
    public boolean hasErrors() {
        // True means invalid, matching each fragment method, which also returns true when
        // something is wrong. Tabs are checked in page order and the first failure stops the rest,
        // so at most one tab shows its alert.
        try {
            // A fragment that is not found (null, then a NullPointerException on use) or a
            // position holding another class lands in the catch. The catch shows the message and
            // counts it as an error, so nothing is saved.
            ServerGeneralFragment frag1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificFragment frag2 = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            IpFilterFragment frag3 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment frag4 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment frag5 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            if (frag1.validateForm())
                return true;

            if (frag2.validate())
                return true;

            if (frag3.isRestricted()) {
                return true;
            }

            if (frag4.hasErrors()) {
                return true;
            }

            if (frag5.checkRequirements())
                return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    // Check unsaved changes
    public boolean hasUnsavedChanges() {
        // One changed tab is enough. Unlike hasErrors, an exception here is swallowed and yields
        // false, so confirmClose then finishes without asking.
        try {
            ServerGeneralFragment frag1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificFragment frag2 = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            IpFilterFragment frag3 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment frag4 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment frag5 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            if (frag1.hasFormChanges()) {
                return true;
            }
            if (frag2.hasChanges()) {
                return true;
            }
            if (frag3.isDataChanged()) {
                return true;
            }
            if (frag4.isModified()) {
                return true;
            }

            if (frag5.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The superclass is never called, so back closes the screen only through the finish calls in
     * confirmClose.
     */
    @Override
    public void onBackPressed() {
        // Asking if you want to save the changes?
        confirmClose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 3 is the Save item that onOptionsItemSelected matches.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving is attempted only when hasErrors finds nothing; when it does, the tab's alert is
        // already showing and the event is still consumed.
        if (item.getItemId() == 3) {
            if (hasErrors()) {
                return true;
            }
            saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            // Asking if you want to save the changes?
            confirmClose();
        } else {
            // Unhandled ids go to the superclass, while the two handled cases fall through to
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the activity's own fields are stored. servers changes only in saveServers, so
            // after re-creation onCreate gets back the record as it was loaded or built, plus the
            // selected tab.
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
            SpecificFragment frag2 = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            IpFilterFragment frag3 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment frag4 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment frag5 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            // Apply all the data from the fields
            servers = frag1.applyFormTo(servers);
            // Each tab receives the record and returns it with its own fields written in, starting
            // with frag1.applyFormTo. The returned object replaces servers at every step, so the
            // next tab works on whatever the previous one returned.
            servers = frag2.saveTo(servers);
            servers = frag3.copyAllowedIps(servers);
            servers = frag4.shareStartStopRules(servers);
            servers = frag5.attachNotifications(servers);

            // Special:
            if (servers.statistics_created < 1)
                servers.statistics_created = new java.util.Date().getTime();
            // The created time is stamped only while it is below 1, so a new record gets it once
            // and later edits keep it. The edited time is refreshed on every save, and both are
            // milliseconds since the epoch.
            servers.statistics_edited = new java.util.Date().getTime();

            // Creating the Intent and finishing the Activity
            Intent in = new Intent();
            // The caller gets the filled record and the type string. finish is reached only if
            // every step above succeeded; otherwise the catch shows an alert and the screen stays
            // open.
            in.putExtra("_DataSaveServers", servers);
            in.putExtra("_servertype", serverType);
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
                            // Validation runs again here; on failure the dialog has already closed
                            // and the screen stays open with the failing tab's alert.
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

    //#########################################
    // Specific Tab
    //#########################################
    public static class SpecificFragment extends Fragment {

        /**
         * Supplies the starting values for Host and Port and the port fallback when parsing fails.
         * onCreate takes it from the arguments, or else sets a new DataSaveServers.
         */
        DataSaveServers servers;

        ViewFactory layoutFactory = new ViewFactory();

        /**
         * Created only in onCreateView. Before that, validate, hasChanges and saveTo throw on
         * these fields and end in their catch blocks.
         */
        EditText hostField;
        EditText portField;

        public SpecificFragment() {
            new ServerBrowser();
            servers = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // An outer linear layout holds a scroll view, which holds the labels and fields in a
            // column with 10dp side padding converted by NetworkUtils.dpToPx, so a tall form
            // scrolls.
            LinearLayout linTotal = layoutFactory.createVerticalLayout(getActivity());

            ScrollView scr = layoutFactory.createScrollView(getActivity());

            LinearLayout _hp = layoutFactory.createVerticalLayout(getActivity());
            _hp.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            scr.addView(_hp);
            linTotal.addView(scr);

            // Getting the views:
            _hp.addView(layoutFactory.createTextView(getActivity(), "Host"));

            // Reads the stored host and port directly, so servers must be non-null here; onCreate never
            // leaves it null.
            hostField = layoutFactory.createEditText(getActivity(), servers._httpproxy_remote_host);
            _hp.addView(hostField);
            _hp.addView(layoutFactory.createSpacer(getActivity()));
            // Getting the views:
            _hp.addView(layoutFactory.createTextView(getActivity(), "Port"));
            portField = layoutFactory.createRangeIntEdit(getActivity(), servers._httpproxy_remote_port, 1, 65535);
            _hp.addView(portField);

            return linTotal;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    // Takes the record from the bundle the activity built. A missing bundle or a
                    // failed cast leaves servers null for the fallback below.
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
                servers = new DataSaveServers();
            }
        }

        /**
         * Returns true when invalid, after an alert that names this tab. Only emptiness after
         * trimming is checked, host before port, so a host of spaces fails while any non-blank
         * text passes.
         */
        public boolean validate() {
            try {
                if (hostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid host on the 'Specific' tab.");
                    return true;
                } else if (portField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid port on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        public boolean hasChanges() {
            try {
                // Port text that does not parse as an int (empty, letters, too large) keeps the
                // stored port, so on its own it never counts as a change. For example, with stored
                // 3128, a field of "8080" gives true, while a field of "" gives false unless the
                // host differs.
                int cport = servers._httpproxy_remote_port;
                try {
                    cport = Integer.parseInt(portField.getText().toString());
                } catch (Exception e) {
                }
                // The field is trimmed but the stored host is not, so a stored host with
                // surrounding spaces always reads as changed.
                if (!hostField.getText().toString().trim().equals(servers._httpproxy_remote_host))
                    return true;
                if ((cport != servers._httpproxy_remote_port))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        public DataSaveServers saveTo(DataSaveServers _servers) {
            try {
                // Writes into the record passed in, but the port fallback comes from this
                // fragment's own servers; for example, a field of "abc" with stored port 3128
                // saves 3128. The host is saved trimmed, and on an exception the record is
                // returned as far as it was written.
                int cport = servers._httpproxy_remote_port;
                try {
                    cport = Integer.parseInt(portField.getText().toString());
                } catch (Exception e) {
                }

                _servers._httpproxy_remote_host = hostField.getText().toString().trim();
                _servers._httpproxy_remote_port = cport;
            } catch (Exception e) {
            }
            return _servers;
        }
    }

}
