/*
 * Edits one RTMP proxy server entry and hands it back to the caller as an activity result. The
 * entry, connect info, mini server list and settings come from the launching Intent or from saved
 * state, then go in one argument bundle to five tab fragments in a ViewPager. Every tab is later
 * found again by its pager index 0–4, so the order of addTab calls must match the indices used in
 * the lookups. Saving runs every tab's check in order, then lets each tab write its fields into
 * the same DataSaveServers object. SpecificTab edits only the host and port the proxy connects to.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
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

public class viewServerRTMPProxy extends androidx.appcompat.app.AppCompatActivity
{

    /**
     * Its id must stay R.id.pager, because every tab lookup builds its tag from that id plus a
     * page index.
     */
    ViewPager pager;
    TabPagerAdapter tabAdapter;
    /**
     * Shown as the screen title.
     */
    String serverTitle = "RTMP Proxy Server";
    /**
     * Stored on a new entry and returned with the result under "_servertype".
     */
    String serverType = "rtmpproxy1";

    /**
     * All four objects below are filled from the Intent or saved state in onCreate and never stay
     * null after it ends.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true as soon as one tab reports a problem, checking General, Specific, Allowed IP,
     * Start/Stop and Notifications in that order, so at most one tab's alert is shown per call.
     * Any exception, such as a tab that cannot be found, is also treated as a failure and reported
     * in an alert.
     */
    public boolean hasValidationErrors() {
        boolean returnCode = false;
        try {
            ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tabSpecific = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tabAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tabStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tabNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if(tabGeneral.validateForm()) {
                returnCode = true;
            } else if(tabSpecific.hasInvalidInput()) {
                returnCode = true;
            } else if(tabAllowedIp.isRestricted()) {
                returnCode = true;
            } else if(tabStartStop.hasErrors()) {
                returnCode = true;
            } else if(tabNotifications.checkRequirements()) {
                returnCode = true;
            }
        } catch(Exception e) {
            returnCode = true;
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
        }
        return returnCode;
    }

    /**
     * Returns true when any tab reports a change. If anything throws, the exception is swallowed
     * and the result stays false, so the screen then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        boolean returnCode = false;
        try {
            ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tabSpecific = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tabAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tabStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tabNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if(tabGeneral.hasFormChanges()) {
                returnCode = true;
            } else if(tabSpecific.hasChanges()) {
                returnCode = true;
            } else if(tabAllowedIp.isDataChanged()) {
                returnCode = true;
            } else if(tabStartStop.isModified()) {
                returnCode = true;
            } else if(tabNotifications.hasChanges()) {
                returnCode = true;
            }
        } catch(Exception e) {}
        return returnCode;
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first; a saved state read below overwrites all four values,
            // including with null when a key is absent.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch(Exception e) {
        }

        if(savedInstanceState!=null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch(Exception e) {  }
        }

        // From here on every value falls back to a fresh object, so the tabs never receive null.
        if(miniServers==null) { miniServers = new ArrayList<DataSaveServersMini>(); }

        // No entry was passed in, so a new one is built: its type is set to rtmpproxy1 and it is
        // handed to ServerTypes.applyPortSettings together with the connect info and the mini
        // server list, which may be empty.
        if(servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if(settings==null) { settings = new DataSaveSettings(); }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // With a limit of 20 the pager keeps all five pages created, so the lookups by index find
        // every tab even if the user never opened it.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // One bundle is passed to all five tabs, so they all start from the same entry and
        // settings.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        // The order of these calls gives the indices 0 to 4 that hasValidationErrors,
        // hasUnsavedChanges and saveServers use.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTab.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);

        // Restores the index saved under "tab" in onSaveInstanceState; any failure leaves the
        // default selection.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected matches to start a save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                .setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // When validation fails the tab has already shown its alert, and the screen stays
                // open for correction.
                if(!hasValidationErrors()) {
                    saveServers();
                }
                return true;
            // The up button behaves like the back button and may ask before closing.
            case android.R.id.home:
                confirmClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            // This is the entry as it was received; edits still sitting in the tab fields are not
            // written into it until saveServers runs.
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch(Exception e) {  }
        super.onSaveInstanceState(outState);
    }

    public void saveServers() {
        try {
            ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tabSpecific = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tabAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tabStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tabNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Each applyTo changes the object in place and its return value is not used, so
            // servers and servers_add always point to the same instance. A later tab would
            // overwrite any field an earlier tab also set.
            DataSaveServers servers_add = servers;

            tabGeneral.applyFormTo(servers_add);
            servers = servers_add;

            servers_add = servers;
            tabSpecific.applyTo(servers_add);
            servers = servers_add;

            servers_add = servers;
            tabAllowedIp.copyAllowedIps(servers_add);
            servers = servers_add;

            servers_add = servers;
            tabStartStop.shareStartStopRules(servers_add);
            servers = servers_add;

            servers_add = servers;
            tabNotifications.attachNotifications(servers_add);
            servers = servers_add;

            // Only an entry without a creation time, such as a new one at 0, gets one; the edit
            // time is set on every save. Both are epoch milliseconds from Date.getTime.
            if(servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            // The caller receives the updated entry and the type "rtmpproxy1". The activity
            // finishes only on this path; an exception leaves it open with an alert and no result.
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * The dialog appears only when some tab reports a change; otherwise the screen closes at once
     * with RESULT_CANCELED.
     */
    public void confirmClose() {
        if(hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If validation fails the dialog is already gone and the activity
                            // stays open with the tab's alert.
                            if(!hasValidationErrors()) {
                                saveServers();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding returns no data, so the caller keeps its previous copy of
                            // the entry.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    public static class SpecificTab extends Fragment {

        /**
         * hostField and portField are assigned when onCreateView builds the view, and every check below reads
         * them.
         */
        ViewFactory formBuilder = new ViewFactory();
        EditText hostField, portField;
        DataSaveServers servers = null;

        public SpecificTab() {
            new ServerBrowser();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        @Override
        public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
            // Reads servers for the initial host and port, so servers must already be set when
            // this runs.
            LinearLayout layoutRoot = formBuilder.createVerticalLayout(getActivity());
            ScrollView scroll = formBuilder.createScrollView(getActivity());
            LinearLayout mainLayout = formBuilder.createVerticalLayout(getActivity());
            mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scroll.addView(mainLayout);
            layoutRoot.addView(scroll);

            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Connect to"));

            mainLayout.addView(formBuilder.createSpacer(getActivity()));

            mainLayout.addView(formBuilder.createTextView(getActivity(), "Host"));
            hostField = formBuilder.createEditText(getActivity(), servers._rtmpproxy_connect_host);
            mainLayout.addView(hostField);

            mainLayout.addView(formBuilder.createSpacer(getActivity()));

            mainLayout.addView(formBuilder.createTextView(getActivity(), "Port"));
            portField = formBuilder.createRangeIntEdit(getActivity(), servers._rtmpproxy_connect_port, 1, 65535);
            mainLayout.addView(portField);

            return layoutRoot;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Reads the entry from the bundle returned by getArguments() and falls back to an empty entry, so
            // the view code always has an object to read.
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers tmp = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {  }
            if(servers==null) {
                servers = new DataSaveServers();
            }
        }

        public boolean hasChanges() {
            boolean returnCode = false;
            try {
                int _rtmpproxy_connect_port = servers._rtmpproxy_connect_port;
                // A port that does not parse, such as an empty field, falls back to the stored
                // value and so never counts as a change.
                try { _rtmpproxy_connect_port = Integer.parseInt(portField.getText().toString()); } catch (Exception e) {}
                // The host is trimmed before comparing, so a field holding " a " against a stored
                // "a" counts as unchanged.
                String _rtmpproxy_connect_host = hostField.getText().toString().trim();

                if(!_rtmpproxy_connect_host.equals(servers._rtmpproxy_connect_host))
                    returnCode = true;
                else if(_rtmpproxy_connect_port != servers._rtmpproxy_connect_port)
                    returnCode = true;
            } catch(Exception e) {

            }
            return returnCode;
        }

        /**
         * Checks only that both fields are non-empty, host first. A port such as "abc" passes here
         * and is later replaced by the stored port in applyTo. An exception counts as invalid
         * input.
         */
        public boolean hasInvalidInput() {
            boolean returnCode = false;
            try {
                if(hostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid host on the 'Specific' tab.");
                    returnCode = true;
                } else if(portField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'Specific' tab.");
                    returnCode = true;
                }
            } catch(Exception e) {
                returnCode = true;
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
            }
            return returnCode;
        }

        /**
         * Writes the trimmed host and the parsed port into the given object and returns that same
         * object. If parsing fails, the port comes from this tab's own copy of the entry rather
         * than from servers_add; for example, "abc" with a stored 1935 writes 1935.
         */
        public DataSaveServers applyTo(DataSaveServers servers_add) {
            try {
                int _rtmpproxy_connect_port = servers._rtmpproxy_connect_port;
                try { _rtmpproxy_connect_port = Integer.parseInt(portField.getText().toString()); } catch (Exception e) {}
                String _rtmpproxy_connect_host = hostField.getText().toString().trim();

                servers_add._rtmpproxy_connect_host = _rtmpproxy_connect_host;
                servers_add._rtmpproxy_connect_port = _rtmpproxy_connect_port;
            } catch(Exception e) {

            }
            return servers_add;
        }
    }
}
