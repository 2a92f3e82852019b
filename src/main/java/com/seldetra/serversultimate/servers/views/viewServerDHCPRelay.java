/*
 * Edits one DHCP relay server entry through four action-bar tabs (General, Specific, Start/Stop,
 * Notifications) hosted in a ViewPager, and hands the finished entry back to the caller as the
 * activity result. The entry and its context come from intent extras or saved state, and defaults
 * are built when they are missing. Validation, change detection and saving each look up the four
 * tab fragments by a tag derived from the pager id and tab position, so those positions must match
 * the order the tabs are added. On save, one DataSaveServers object passes through each tab's
 * writer in turn, gets its timestamps, and is returned. The nested Specific tab fills client and
 * server interface spinners from this device's network interfaces, or, when a remote connection
 * record is present, fetches them over HTTP on a worker thread and posts the UI updates back
 * through a Handler.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.net.URLEncoder;

public class viewServerDHCPRelay extends AppCompatActivity {

    String title = "DHCP Relay Server";
    /**
     * Written into new entries as general_servertype and returned with the result under
     * "_servertype".
     */
    String serverType = "dhcprelaynative1";

    ViewPager pager;
    com.seldetra.serversultimate.classes.TabPagerAdapter tabAdapter;
    /**
     * The same instance must build the non-root notice and later be asked for its dontShowAgainBox
     * state in the Continue handler.
     */
    com.seldetra.serversultimate.classes.ServerBrowser dialogHelper = new com.seldetra.serversultimate.classes.ServerBrowser();

    /**
     * When non-null, the entry is set up for a remote device: its root flag decides the root
     * default and its address and credentials drive the remote interface lookup.
     */
    com.seldetra.serversultimate.library.dataserializable.DataSaveServers connectInfo = null;
    com.seldetra.serversultimate.library.dataserializable.DataSaveServers servers = null;
    com.seldetra.serversultimate.library.dataserializable.DataSaveSettings settings = null;
    /**
     * Passed to applyPortSettings and to every tab; replaced with an empty list when neither the
     * intent nor the saved state supplies one.
     */
    ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini> miniServers = null;

    PrefsStore preferenceStore;

    /**
     * A true result means saving must stop. Tabs are checked in order (general, specific,
     * start/stop, notifications), and the first tab reporting a problem ends the check, so only
     * that tab's alert appears. Any exception, such as a fragment lookup returning null, is shown
     * as an alert and also counts as invalid, so saving is blocked.
     */
    public boolean hasInvalidInput() {
        try {
            // Positions 0 to 3 must match the order in which onCreate adds the tabs, or the casts
            // below fail.
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (generalTab.validateForm()) return true;
            if (specificTab.validateSpecific()) return true;
            if (startStopTab.hasErrors()) return true;
            if (notificationsTab.checkRequirements()) return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerDHCPRelay.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any tab reports an edit. Exceptions are swallowed and give false, so
     * confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (generalTab.hasFormChanges()) return true;
            if (specificTab.hasSpecificChanges()) return true;
            if (startStopTab.isModified()) return true;
            if (notificationsTab.hasChanges()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through confirmClose so unsaved edits lead to a prompt rather than a silent
        // discard.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is set before any view is created.
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(viewServerDHCPRelay.this);
        super.onCreate(savedInstanceState);
        preferenceStore = new PrefsStore(viewServerDHCPRelay.this);

        // Each extra is read only if its key is present; a failing cast is swallowed and leaves
        // that field null, to be filled with a default below.
        try {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("_DataSaveServersConnectInfo")) {
                    connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                }
                if (getIntent().getExtras().containsKey("_DataSaveServers")) {
                    servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                }
                if (getIntent().getExtras().containsKey("_DataSaveServersMini_Array")) {
                    miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                }
                if (getIntent().getExtras().containsKey("_DataSaveSettings")) {
                    settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
                }
            }
        } catch (Exception e) {
        }

        // On recreation the saved state replaces the intent values, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (miniServers == null) {
            miniServers = new ArrayList<>();
        }
        // A null entry means a new server: set its type, let applyPortSettings fill port values,
        // then choose the root default.
        if (servers == null) {
            servers = new com.seldetra.serversultimate.library.dataserializable.DataSaveServers();
            servers.general_servertype = serverType;

            com.seldetra.serversultimate.classes.ServerTypes.applyPortSettings(viewServerDHCPRelay.this, connectInfo, miniServers, servers);

            // Traced cases: no remote record on a rooted device gives true; a remote record with
            // _info_isrooted true gives true; a remote record with it false gives false; no remote
            // record on an unrooted device gives false. isDeviceRooted only runs when connectInfo
            // is null.
            if (connectInfo != null || com.seldetra.serversultimate.classes.RootUtils.isDeviceRooted(viewServerDHCPRelay.this)) {
                if (connectInfo == null || connectInfo._info_isrooted) {
                    servers.general_useroot = true;
                } else {
                    servers.general_useroot = false;
                }
            } else {
                servers.general_useroot = false;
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

        pager = new ViewPager(viewServerDHCPRelay.this);
        // The id is needed because the fragment tags used for lookups are derived from R.id.pager.
        pager.setId(R.id.pager);
        // A limit far above the four tabs keeps every tab fragment created and alive, so the tag
        // lookups in validation and saving find all four even if the user never opened some tabs.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabAdapter = new com.seldetra.serversultimate.classes.TabPagerAdapter(this, pager);

        // Every tab starts from the same four values under the same keys the activity itself uses.
        Bundle startBundle = new Bundle();
        startBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        startBundle.putSerializable("_DataSaveServers", servers);
        startBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        startBundle.putSerializable("_DataSaveSettings", settings);

        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), com.seldetra.serversultimate.views.ServerGeneralFragment.class, startBundle);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), com.seldetra.serversultimate.servers.views.viewServerDHCPRelay.SpecificTabFragment.class, startBundle);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, startBundle);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), com.seldetra.serversultimate.views.NotificationsFragment.class, startBundle);

        // On recreation, restore the selected tab; on a first launch, consider showing the root
        // notice instead.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Same conditions as the root default above: the notice appears when there is no
            // remote record and this device is not rooted, or when the remote record reports no
            // root.
            if ((connectInfo == null && !com.seldetra.serversultimate.classes.RootUtils.isDeviceRooted(viewServerDHCPRelay.this))
                    || (connectInfo != null && !connectInfo._info_isrooted)) {
                // This preference stores the don't-show-again choice. It defaults to false, so the
                // notice keeps appearing until the box is ticked when Continue is pressed.
                if (!preferenceStore.getBoolean("dhcpnativerelay1_df34", false)) {
                    AlertDialog.Builder builder = dialogHelper.createMessageDialog(
                            viewServerDHCPRelay.this,
                            "Information",
                            "This server will only work on a rooted device and it appears your device is not rooted. You can try running the server but it probably won't work."
                    );
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            boolean isChecked = dialogHelper.dontShowAgainBox.isChecked();
                            preferenceStore.putBoolean("dhcpnativerelay1_df34", isChecked);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the case matched in onOptionsItemSelected to start saving.
        MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save");
        saveItem.setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmClose();
                return true;

            case 3:
                // If a tab reports a problem, its alert stays up and the activity remains open for
                // correction.
                if (!hasInvalidInput()) {
                    saveServers();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The tab index saved under "tab" is read back by onCreate to reselect the same tab.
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
     * Each tab's writer takes the entry and returns it for the next one, in the order general,
     * specific, start/stop, notifications, so a later tab can overwrite fields set by an earlier
     * one. Any exception shows an alert and returns without setting a result, so the activity
     * stays open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            servers = generalTab.applyFormTo(servers);
            servers = specificTab.saveTo(servers);
            servers = startStopTab.shareStartStopRules(servers);
            servers = notificationsTab.attachNotifications(servers);

            // The creation time is set only when it is below 1, so an existing entry keeps its
            // original creation time while the edit time is refreshed on every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();
            // The caller receives the updated entry together with the server type string.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerDHCPRelay.this, "Error", "An error occured during the saving: " + e.getMessage());
            return;
        }
    }

    /**
     * Asks before discarding only when some tab reports changes; otherwise it cancels and finishes
     * immediately.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewServerDHCPRelay.this);
            alertDialog.setTitle("Save");
            alertDialog.setMessage("Do you want to save or disregard all the made changes and close?");
            alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Runs the same validation as the menu Save; if it fails, the dialog closes
                    // and the activity stays open.
                    if (!hasInvalidInput()) {
                        saveServers();
                    }
                }
            });
            alertDialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                    return;
                }
            });
            // Dismissing the dialog with back or an outside tap leaves the activity open with the
            // edits intact.
            alertDialog.setCancelable(true);
            alertDialog.create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
    }

    /**
     * The Specific tab edits three relay fields: the client binding interface, the server binding
     * interface and the server IP. Each spinner is backed by two parallel arrays, one of labels
     * and one of stored values.
     */
    public static class SpecificTabFragment extends Fragment {
        com.seldetra.serversultimate.classes.ViewFactory layoutBuilder = new com.seldetra.serversultimate.classes.ViewFactory();

        DataSaveServers servers = null;
        DataSaveServers connectInfo = null;
        LinearLayout clientLayout;
        LinearLayout serverLayout;
        Spinner clientSpinner;

        /**
         * Labels and stored values are parallel: index i of one matches index i of the other. Both
         * start empty, so a spinner shows nothing if interface enumeration fails.
         */
        String[] clientSpinnerList = new String[]{};
        String[] clientSpinnerValuesList = new String[]{};

        Spinner serverSpinner;
        EditText ipEdit;

        String[] serverSpinnerList = new String[]{};
        String[] serverSpinnerValuesList = new String[]{};

        /**
         * Created in onCreate on the main thread; the worker thread in loadInterfaces posts every
         * alert and spinner update through it.
         */
        Handler handler;
        Thread thread;
        /**
         * Holds the decoded remote reply. It is written on the worker thread and read inside the
         * runnable that thread posts.
         */
        Object fetchedObject = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout mainLayout = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scroller = layoutBuilder.createScrollView(getActivity());
            LinearLayout scrollLayout = layoutBuilder.createVerticalLayout(getActivity());
            scrollLayout.setPadding(
                    NetworkUtils.dpToPx(getActivity(), 10),
                    0,
                    NetworkUtils.dpToPx(getActivity(), 10),
                    0
            );
            scroller.addView(scrollLayout);
            mainLayout.addView(scroller);

            // The spinners sit in their own layouts so they can be hidden while a remote list is
            // loading and shown again afterwards.
            clientLayout = layoutBuilder.createVerticalLayout(getActivity());
            serverLayout = layoutBuilder.createVerticalLayout(getActivity());

            scrollLayout.addView(layoutBuilder.createSectionHeader(getActivity(), "Client"));

            // Each address of each local interface becomes one DataOther entry, so an interface
            // with both IPv4 and IPv6 addresses contributes several entries.
            try {
                ArrayList<com.seldetra.serversultimate.library.dataserializable.DataOther> interfaceList = new ArrayList<>();
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        String sAddr = inetAddress.getHostAddress();

                        boolean isIPv4 = inetAddress instanceof Inet4Address;
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            if (delim >= 0)
                                sAddr = sAddr.substring(0, delim);
                        }

                        com.seldetra.serversultimate.library.dataserializable.DataOther data = new com.seldetra.serversultimate.library.dataserializable.DataOther();
                        data._interfacelist_name = intf.getName();
                        data._interfacelist_hostaddress = sAddr;
                        data._interfacelist_isipv4 = isIPv4;
                        data._interfacelist_isloopback = inetAddress.isLoopbackAddress();
                        interfaceList.add(data);
                    }
                }
                // Index 0 holds the label list and index 1 the value list, kept in parallel.
                Object[] allListArray = ServerGeneralFragment.buildInterfaceLists(interfaceList);

                ArrayList<String> test1 = (ArrayList<String>) allListArray[0];
                ArrayList<String> test2 = (ArrayList<String>) allListArray[1];
                // The first builder entry is replaced by a "--Select--" label with an empty value;
                // validateSpecific rejects that empty value.
                test1.remove(0);
                test2.remove(0);
                test1.add(0, "--Select--");
                test2.add(0, "");
                clientSpinnerList = test1.toArray(new String[0]);
                clientSpinnerValuesList = test2.toArray(new String[0]);
            } catch (Exception e) {
            }


            try {
                clientSpinner = new Spinner(getActivity());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item, clientSpinnerList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                clientSpinner.setAdapter(adapter);

                // Preselects the saved interface; if no value matches, the spinner stays at
                // position 0, the placeholder.
                for (int i = 0; i < clientSpinnerValuesList.length; i++) {
                    if (clientSpinnerValuesList[i].equals(servers._dhcprelay_client_bindtointerface)) {
                        clientSpinner.setSelection(i);
                        break;
                    }
                }

                clientLayout.addView(clientSpinner);
                scrollLayout.addView(clientLayout);

                // For a remote device the local list is hidden and replaced once the remote list
                // arrives.
                if (connectInfo != null) {
                    clientLayout.setVisibility(View.GONE);
                    loadInterfaces("client");
                }
            } catch (Exception e) {
            }

            scrollLayout.addView(layoutBuilder.createSpacer(getActivity()));

            scrollLayout.addView(layoutBuilder.createSectionHeader(getActivity(), "Server"));

            try {
                ArrayList<com.seldetra.serversultimate.library.dataserializable.DataOther> interfaceList = new ArrayList<>();
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        String sAddr = inetAddress.getHostAddress();

                        boolean isIPv4 = inetAddress instanceof Inet4Address;
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            if (delim >= 0)
                                sAddr = sAddr.substring(0, delim);
                        }

                        com.seldetra.serversultimate.library.dataserializable.DataOther data = new com.seldetra.serversultimate.library.dataserializable.DataOther();
                        data._interfacelist_name = intf.getName();
                        data._interfacelist_hostaddress = sAddr;
                        data._interfacelist_isipv4 = isIPv4;
                        data._interfacelist_isloopback = inetAddress.isLoopbackAddress();
                        interfaceList.add(data);
                    }
                }
                Object[] allListArray = ServerGeneralFragment.buildInterfaceLists(interfaceList);

                ArrayList<String> test1 = (ArrayList<String>) allListArray[0];
                ArrayList<String> test2 = (ArrayList<String>) allListArray[1];
                // The server list drops two leading builder entries instead of one. For example,
                // builder labels [a, b, c, d] give the client [--Select--, b, c, d] and the server
                // [--Select--, c, d].
                test1.remove(0);
                test2.remove(0);
                test1.remove(0);
                test2.remove(0);
                test1.add(0, "--Select--");
                test2.add(0, "");
                serverSpinnerList = test1.toArray(new String[0]);
                serverSpinnerValuesList = test2.toArray(new String[0]);
            } catch (Exception e) {
            }

            try {
                serverSpinner = new Spinner(getActivity());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item, serverSpinnerList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                serverSpinner.setAdapter(adapter);

                for (int i = 0; i < serverSpinnerValuesList.length; i++) {
                    if (serverSpinnerValuesList[i].equals(servers._dhcprelay_server_bindtointerface)) {
                        serverSpinner.setSelection(i);
                        break;
                    }
                }

                serverLayout.addView(serverSpinner);
                scrollLayout.addView(serverLayout);

                if (connectInfo != null) {
                    serverLayout.setVisibility(View.GONE);
                    loadInterfaces("server");
                }
            } catch (Exception e) {
            }


            scrollLayout.addView(layoutBuilder.createSpacer(getActivity()));
            scrollLayout.addView(layoutBuilder.createTextView(getActivity(), "IP"));

            // Prefilled with the saved server IP; hasSpecificChanges and saveTo compare or store
            // its trimmed text.
            ipEdit = layoutBuilder.createEditText(getActivity(), servers._dhcprelay_server_ip);
            scrollLayout.addView(ipEdit);


            return mainLayout;
        }

        /**
         * Fetches the remote device's interface list on a new thread. The type argument picks the
         * spinner to refill: "server" fills the server spinner and any other value fills the
         * client spinner. onCreateView calls it for the client and then for the server, and each
         * call replaces the thread field.
         */
        public void loadInterfaces(final String type) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Username and password are URL-encoded as UTF-8 so that characters such
                        // as & or spaces do not break the query string.
                        String responseInfo = "http://"
                                + connectInfo.general_ip
                                + ":"
                                + connectInfo.general_port1
                                + "/other/download/?action=interfaceslist"
                                + "&username=" + URLEncoder.encode(connectInfo.general_username, "UTF-8")
                                + "&password=" + URLEncoder.encode(connectInfo.general_password, "UTF-8")
                                + "&conntype=app";

                        URL urlInfo = new URL(responseInfo);

                        try {
                            // A separate connect attempt comes first. On failure it posts the
                            // connection alert and ends the thread, leaving the spinner layout
                            // hidden.
                            urlInfo.openConnection().connect();
                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                public void run() {
                                    NetworkUtils.showAlert(
                                            getActivity(),
                                            "Error",
                                            "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? (internet information)"
                                    );
                                    return;
                                }
                            });
                            return;
                        }


                        // Reads the whole reply in 1024-byte chunks until read returns -1, then
                        // hands the bytes to the deserializer.
                        InputStream in = new BufferedInputStream(urlInfo.openStream());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int n = 0;
                        while (true) {
                            n = in.read(buf);
                            if (n == -1) {
                                break;
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        byte[] response = out.toByteArray();
                        in.close();
                        out.close();

                        fetchedObject = com.seldetra.serversultimate.classes.DataSaveUtils.deserialize(response);

                        // Accepted only if the result is a non-null ArrayList whose first element,
                        // when there is one, is a DataOther; an empty list is accepted.
                        if (fetchedObject == null || !(fetchedObject instanceof ArrayList) || (((ArrayList) fetchedObject).size() != 0 && !(((ArrayList) fetchedObject).get(0) instanceof com.seldetra.serversultimate.library.dataserializable.DataOther))) {
                            handler.post(new Runnable() {
                                public void run() {
                                    NetworkUtils.showAlert(
                                            getActivity(),
                                            "Error",
                                            "The public internet information data returned is not valid. Do you have a stable internet connection for this device and the server?"
                                    );
                                    return;
                                }
                            });
                            return;
                        } else {
                            // Spinner changes are posted to the main thread, because views may
                            // only be changed there.
                            handler.post(new Runnable() {
                                public void run() {
                                    Object[] allListArray = ServerGeneralFragment.buildInterfaceLists((ArrayList<DataOther>) fetchedObject);

                                    // The remote lists are used as the builder returns them,
                                    // without the placeholder replacement applied to the local
                                    // lists.
                                    if (type.equals("server")) {
                                        serverSpinnerList = ((ArrayList<String>) allListArray[0]).toArray(new String[0]);
                                        serverSpinnerValuesList = ((ArrayList<String>) allListArray[1]).toArray(new String[0]);
                                        try {
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                                    getActivity(), android.R.layout.simple_spinner_item, serverSpinnerList);
                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            serverSpinner.setAdapter(adapter);

                                            for (int i = 0; i < serverSpinnerValuesList.length; i++) {
                                                if (serverSpinnerValuesList[i].equals(servers._dhcprelay_server_bindtointerface)) {
                                                    serverSpinner.setSelection(i);
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        // The layout becomes visible only after a successful
                                        // fetch, so validation and change checks skip this spinner
                                        // until then.
                                        serverLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        clientSpinnerList = ((ArrayList<String>) allListArray[0]).toArray(new String[0]);
                                        clientSpinnerValuesList = ((ArrayList<String>) allListArray[1]).toArray(new String[0]);
                                        try {
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                                    getActivity(), android.R.layout.simple_spinner_item, clientSpinnerList);
                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            clientSpinner.setAdapter(adapter);

                                            for (int i = 0; i < clientSpinnerValuesList.length; i++) {
                                                if (clientSpinnerValuesList[i].equals(servers._dhcprelay_client_bindtointerface)) {
                                                    clientSpinner.setSelection(i);
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        clientLayout.setVisibility(View.VISIBLE);
                                    }
                                    return;
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        final String errorMsg = "Error:" + e.getMessage();
                        // Any other failure while building the URL, reading or decoding shows the
                        // same invalid-data alert on the main thread.
                        handler.post(new Runnable() {
                            public void run() {
                                NetworkUtils.showAlert(
                                        getActivity(),
                                        "Error",
                                        "The public internet information data returned is not valid. Do you have a stable internet connection for this device and the server?"
                                );
                            }
                        });
                    }
                }
            });
            thread.start();
        }

        /**
         * Reads the entry and the remote record from the bundle shared by the activity, then
         * creates the Handler that loadInterfaces needs.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }
            // An empty entry stands in when none arrives, because onCreateView reads its relay
            // fields directly.
            if (servers == null) {
                servers = new DataSaveServers();
            }
            try {
                handler = new Handler();
            } catch (Exception e) {
            }
        }

        /**
         * A true result means a problem. A spinner is checked only while isShown, so hidden
         * spinners, such as remote lists still loading, pass; a shown spinner fails when its
         * selected value is the empty placeholder.
         */
        public boolean validateSpecific() {
            try {
                if (clientSpinner.isShown() && clientSpinnerValuesList[clientSpinner.getSelectedItemPosition()].equals("")) {
                    NetworkUtils.showAlert(
                            getActivity(),
                            "Error",
                            "You need to select a valid client network interface on the 'Specific' tab."
                    );
                    return true;
                }

                if (serverSpinner.isShown() && serverSpinnerValuesList[serverSpinner.getSelectedItemPosition()].equals("")) {
                    NetworkUtils.showAlert(
                            getActivity(),
                            "Error",
                            "You need to select a valid server network interface on the 'Specific' tab."
                    );
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Hidden spinners are ignored and the IP text is trimmed before comparing. Any exception
         * is swallowed and reported as no change.
         */
        public boolean hasSpecificChanges() {
            try {
                if (
                        (clientSpinner.isShown() && !clientSpinnerValuesList[clientSpinner.getSelectedItemPosition()].equals(servers._dhcprelay_client_bindtointerface))
                                || (serverSpinner.isShown() && !serverSpinnerValuesList[serverSpinner.getSelectedItemPosition()].equals(servers._dhcprelay_server_bindtointerface))
                                || (!ipEdit.getText().toString().trim().equals(servers._dhcprelay_server_ip))
                ) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes the current selections whether or not the spinners are visible. If a step throws,
         * the assignments already made are kept and the entry is still returned to the activity's
         * save chain.
         */
        public DataSaveServers saveTo(DataSaveServers servers) {
            try {
                servers._dhcprelay_client_bindtointerface = clientSpinnerValuesList[clientSpinner.getSelectedItemPosition()];
                servers._dhcprelay_server_bindtointerface = serverSpinnerValuesList[serverSpinner.getSelectedItemPosition()];
                servers._dhcprelay_server_ip = ipEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return servers;
        }
    }
}
