/*
 * Edits one server entry of the UPnP port-mapper type in a five-tab pager, then returns the edited
 * record to the calling activity. onCreate restores the connection info, server record,
 * mini-server list and settings from the intent or saved state, and passes them to every tab
 * through one shared Bundle. Saving asks each tab fragment, found by its pager tag position 0–4,
 * to validate and then write its fields into the record. The record is returned with RESULT_OK.
 * The nested Specific tab lists UPnP gateways, found locally with weupnp or fetched over HTTP from
 * a remote device, in a spinner backed by parallel label and id arrays.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.UpnpInterface;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * The four data fields declared further down are filled in onCreate, written out by
 * onSaveInstanceState and returned by save.
 */
public class viewServerUPnPPortMapper extends androidx.appcompat.app.AppCompatActivity
{

    /**
     * Shown as the action bar title.
     */
    String title = "UPnP Port Mapper";
    /**
     * Stored as general_servertype in newly created records and returned as the "_servertype"
     * result extra.
     */
    String serverType = "upnpportmapper1";
    /**
     * Given the id R.id.pager in onCreate; the fragment tags looked up through
     * NetworkUtils.getSwitcherTag are derived from that id plus the page position.
     */
    ViewPager pager;
    TabPagerAdapter tabAdapter;

    /**
     * The same ServerBrowser instance must build the first-run dialog and later read its
     * dontShowAgainBox in the click handler.
     */
    ServerBrowser dialogs = new ServerBrowser();

    /**
     * Returns true when the form is invalid, so callers save only on false. Tabs are checked in
     * page order and the first failure stops the chain. For example, if the Specific spinner sits
     * on "None", validateSpecific alerts and returns true, and the Start/Stop and Notifications
     * tabs are never checked.
     */
    public boolean validateAll()
    {
        try
        {
            // Positions 0–4 must match the addTab order in onCreate. A fragment that has not been
            // created yet gives null, and the call on it throws into the catch below.
            ServerGeneralFragment _ServerGeneralFragment = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment _SpecificTabFragment = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            OtherFragment _OtherFragment = ((OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment _StartStopListFragment = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment _NotificationsFragment = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            /*TABS*/
            if (_ServerGeneralFragment.validateForm())
                return true;
            else if (_SpecificTabFragment.validateSpecific())
                return true;
            else if (_OtherFragment.checkRequirements())
                return true;
            else if (_StartStopListFragment.hasErrors())
                return true;
            else if (_NotificationsFragment.checkRequirements())
                return true;

            return false;
        }
        catch (Exception ex)
        {
            // Any exception, such as a missing fragment, is reported and then falls through to
            // return true, so save is blocked.
            NetworkUtils.showAlert(viewServerUPnPPortMapper.this, "Error", "An error occured during the validation: " + ex.getMessage());
        }
        return true;
    }

    /**
     * Returns true as soon as any tab differs from the loaded record. An exception during lookup
     * or comparison is swallowed and gives false, so confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges()
    {
        try
        {
            ServerGeneralFragment _ServerGeneralFragment = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment _SpecificTabFragment = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            OtherFragment _OtherFragment = ((OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment _StartStopListFragment = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment _NotificationsFragment = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            /*TABS*/
            if (_ServerGeneralFragment.hasFormChanges())
                return true;
            else if (_SpecificTabFragment.hasSpecificChanges())
                return true;
            else if (_OtherFragment.hasChanges())
                return true;
            else if (_StartStopListFragment.isModified())
                return true;
            else if (_NotificationsFragment.hasChanges())
                return true;

        }
        catch (Exception e){}
        return false;
    }

    /**
     * Back goes through confirmClose so unsaved edits trigger the save prompt instead of closing
     * immediately.
     */
    @Override
    public void onBackPressed()
    {
        confirmClose();
    }

    /**
     * Created in onCreate and used only for the first-run information dialog flag.
     */
    PrefsStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so the views created afterwards use it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(viewServerUPnPPortMapper.this);

        try
        {
            // These extra keys are the same ones written by onSaveInstanceState and placed in the
            // fragments' Bundle.
            if (getIntent().getExtras() != null)
            {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        }
        catch (Exception e) {}

        // Saved-state values are read after the intent extras and overwrite them when the activity
        // is recreated.
        if (savedInstanceState != null)
        {
            try
            {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }
            catch (Exception e)
            {
            }
        }

        // An empty list is substituted so that applyPortSettings and the tab fragments never
        // receive a null list.
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A missing record means a new server is being created. It gets this activity's type and
        // port settings from ServerTypes.applyPortSettings, which also receives the connection
        // info and the existing mini-server list.
        if (servers == null)
        {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(viewServerUPnPPortMapper.this, connectInfo, miniServers, servers);

            // For a local server the root is the external storage path with a trailing slash. For
            // a remote one (connectInfo set) it is "/". If the storage lookup throws, general_root
            // keeps the record's default.
            if (connectInfo == null)
            {
                try
                {
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                }
                catch (Exception e_22) {}
            }
            else
            {
                servers.general_root = "/";
            }

        }

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        // Tab navigation lets the TabPagerAdapter keep the action bar tabs and the pager pages in
        // step.
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the five pages, so the pager keeps every tab fragment
        // instantiated. validateAll, hasUnsavedChanges and save need this to find all tabs by tag.
        pager.setOffscreenPageLimit(20);

        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // One Bundle is shared by all five tabs; each fragment reads the keys it needs from it.
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        mBundle.putSerializable("_DataSaveServers", servers);
        mBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        mBundle.putSerializable("_DataSaveSettings", settings);

        // This tab order fixes pager positions 0–4. The index lookups in validateAll,
        // hasUnsavedChanges and save must change together with it.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, mBundle);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificTabFragment.class, mBundle);
        androidx.appcompat.app.ActionBar.Tab portMappingsTab = getSupportActionBar().newTab();
        portMappingsTab.setText("Port Mappings");
        tabAdapter.addTab(portMappingsTab, OtherFragment.class, mBundle);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, mBundle);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, mBundle);

        // On recreation only the selected tab is restored. The information dialog appears only on
        // a fresh start, and only until the user keeps its don't-show-again box ticked.
        if (savedInstanceState != null)
        {
            try
            {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            if (!prefs.getBoolean("upnpportmapper1_e67fr", false))
            {
                AlertDialog.Builder dialogs_builder = dialogs.createMessageDialog(viewServerUPnPPortMapper.this, "Information", "The UPnP Port Mapper is not really a server, but for easy management we listed it in the servers list.\n\nWhen you start the server it will add the UPnP port mappings and when you stop the server it will remove the UPnP port mappings.");
                dialogs_builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The box is stored only when Continue is pressed. Dismissing the dialog
                        // another way leaves the preference unchanged, so the dialog shows again
                        // on the next fresh start.
                        boolean neverShow = dialogs.dontShowAgainBox.isChecked();
                        prefs.putBoolean("upnpportmapper1_e67fr", neverShow);
                    }
                });
                dialogs_builder.show();

            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem mi;
        // Item id 3 is the Save case matched in onOptionsItemSelected.
        mi = menu.add(Menu.NONE, 3, Menu.NONE, "Save");
        mi.setIcon(R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Saves only when validateAll returns false. Otherwise the activity stays open showing
            // the failing tab's alert.
            case 3:
                if (!validateAll())
                    save();
                return true;
            // The action bar up button behaves like back, including the unsaved-changes prompt.
            case android.R.id.home:
                confirmClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the selected tab index and the four data objects under the keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        }
        catch (Exception e)
        {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A non-null value means the edited server runs on a remote device. This makes the root
     * default "/" and makes the Specific tab fetch gateways over HTTP.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Each tab writes its fields into the same record in page order. The record is stamped,
     * returned with RESULT_OK and the activity finishes. Any exception shows an alert and leaves
     * the activity open without a result.
     */
    public void save()
    {
        try
        {
            ServerGeneralFragment _ServerGeneralFragment = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment _SpecificTabFragment = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            OtherFragment _OtherFragment = ((OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            StartStopListFragment _StartStopListFragment = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            NotificationsFragment _NotificationsFragment = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));

            /*TABS*/
            _ServerGeneralFragment.applyFormTo(servers);
            _SpecificTabFragment.applySettings(servers);
            _OtherFragment.attachOther(servers);
            _StartStopListFragment.shareStartStopRules(servers);
            _NotificationsFragment.attachNotifications(servers);

            // The creation time is set only once; for example, a new record with 0 gets the
            // current milliseconds. The edit time is refreshed on every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, intent);
            finish();
        }
        catch (Exception ex)
        {
            NetworkUtils.showAlert(viewServerUPnPPortMapper.this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * Asks only when some tab reports a change. Its Save button runs the same validate-then-save
     * path as the menu, so invalid input closes the dialog but keeps the activity. Disregard, or
     * no changes, finishes with RESULT_CANCELED.
     */
    public void confirmClose()
    {
        if (hasUnsavedChanges())
        {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (!validateAll())
                                save();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        }
        else
        {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }



    /**
     * Specific tab: shows "Loading..." until a gateway list arrives, then shows the gateway
     * spinner and the overwrite checkbox. Spinner position i stands for label deviceNames[i] and
     * stored id deviceIds[i]. populateDevices must rebuild both arrays together.
     */
    public static class SpecificTabFragment extends Fragment
    {
        ViewFactory layoutFactory = new ViewFactory();
        LinearLayout contentLayout;
        LinearLayout loadingLayout;

        /**
         * Chooses the data source: non-null means remote HTTP listing, null means local UPnP
         * discovery.
         */
        DataSaveServers remoteConnectInfo = null;
        DataSaveServers servers = null;

        Spinner gatewaySpinner;
        /**
         * Parallel arrays rebuilt by populateDevices. Entries 0 and 1 are always "None" and
         * "Default".
         */
        String[] deviceNames;
        String[] deviceIds;
        /**
         * Its initial state comes from the record, and hasSpecificChanges compares against that
         * same field.
         */
        CheckBox overwriteCheckBox;

        ServerBrowser dialogs = new ServerBrowser();

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout layout = layoutFactory.createVerticalLayout(getActivity());

            ScrollView scrollView = layoutFactory.createScrollView(getActivity());
            LinearLayout layout_2 = layoutFactory.createVerticalLayout(getActivity());
            layout_2.setPadding(NetworkUtils.dpToPx(getActivity(),10), 0, NetworkUtils.dpToPx(getActivity(),10), 0);
            scrollView.addView(layout_2);
            layout.addView(scrollView);

            loadingLayout = layoutFactory.createVerticalLayout(getActivity());

            contentLayout = layoutFactory.createVerticalLayout(getActivity());

            layout_2.addView(layoutFactory.createSectionHeader(getActivity(), "Select UPnP gateway"));
            layout_2.addView(loadingLayout);
            layout_2.addView(contentLayout);

            loadingLayout.addView(layoutFactory.createTextView(getActivity(), "Loading..."));


            try
            {
                // Seeding with an empty list gives the spinner its two fixed entries before any
                // gateway list arrives.
                populateDevices(new ArrayList<DataOther>());
            }
            catch (Exception ex_2) {}

            /*Spinners*/
            try
            {
                gatewaySpinner = new Spinner(getActivity());
                // Application of the Array to the Spinner
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, deviceNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                gatewaySpinner.setAdapter(spinnerArrayAdapter);

                // Preselects the entry whose id equals the saved gateway. For example, a saved
                // "default" selects position 1. With no match the spinner stays at position 0,
                // "None".
                for (int _i = 0; _i < deviceIds.length; _i++)
                {
                    if (deviceIds[_i].equals(servers._upnpportmapper1_defaultgateway))
                    {
                        gatewaySpinner.setSelection(_i);
                        break;
                    }
                }
                contentLayout.addView(gatewaySpinner);
            }
            catch (Exception ex_2) {}

            /*---OVERWRITE SETTINGS---*/
            contentLayout.addView(layoutFactory.createSpacer(getActivity()));
            contentLayout.addView(layoutFactory.createSectionHeader(getActivity(), "Overwrite"));
            overwriteCheckBox = layoutFactory.createCheckBox(getActivity(), "Overwrite existing port mappings", servers._upnpportmapper1_overwriteexistingmappings);
            contentLayout.addView(overwriteCheckBox);


            // Both branches hide the content and show loading. Only a successful background result
            // reveals the content; on failure the loading text stays and the content stays hidden.
            if (remoteConnectInfo != null)
            {
                contentLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                startRemoteListing();
            }
            else
            {
                contentLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                startUpnpDiscovery();
            }

            return layout;
        }


        /**
         * Written by a worker thread and read in the runnable that thread posts to the main
         * thread.
         */
        Object foundDevices = null;
        Thread discoveryThread;
        Thread remoteListThread;
        /**
         * Handler() binds to the Looper of the creating thread. Built in onCreate on the main
         * thread, it lets workers post view updates to the UI thread. onCreate runs before
         * onCreateView starts any worker.
         */
        public Handler handler;

        @Override
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);


            try
            {
                if (getArguments() != null)
                {
                    servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
                    remoteConnectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            }
            catch (Exception ex) {}

            if (servers == null)
                servers = new DataSaveServers();

            try
            {
                handler = new Handler();
            }
            catch (Exception ex) {}
        }

        /**
         * Runs weupnp discovery off the main thread, turns each gateway into a DataOther, then on
         * the UI thread rebuilds the arrays and spinner adapter, reselects the saved gateway and
         * swaps loading for content.
         */
        public void startUpnpDiscovery()
        {
            discoveryThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ArrayList<DataOther> tempDeviceList = new ArrayList<DataOther>();

                        // Names the SAX driver class, which SAX's factory reads from this system
                        // property when creating an XML reader, before discovery parses gateway
                        // descriptions.
                        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
                        final GatewayDiscover d = new GatewayDiscover();
                        // discover blocks on network replies, which is why this runs on a separate
                        // thread.
                        Map<InetAddress, GatewayDevice> devices = d.discover();
                        if (!devices.isEmpty())
                        {
                            Iterator<GatewayDevice> iterator = devices.values().iterator();
                            while (iterator.hasNext())
                            {
                                GatewayDevice found = iterator.next();
                                DataOther single = new DataOther();
                                // UpnpInterface.of maps the gateway to the local interface name
                                // and IPv4 flag that populateDevices uses for labels and ids.
                                single._interfacelist_name = UpnpInterface.of(found)._interfaceListName;
                                single._interfacelist_hostaddress = found.getLocalAddress().getHostAddress();
                                single._interfacelist_isipv4 = UpnpInterface.of(found)._isipv4;

                                single._upnp_modelname = found.getModelName();
                                single._upnp_modelnumber = found.getModelNumber();
                                single._upnp_manufacturer = found.getManufacturer();

                                tempDeviceList.add(single);
                            }
                        }

                        // An empty result still reaches the UI, leaving only the "None" and
                        // "Default" entries.
                        foundDevices = tempDeviceList;
                        if (foundDevices instanceof ArrayList)
                        {
                            if (((ArrayList)foundDevices).size() == 0 || ((ArrayList)foundDevices).get(0) instanceof DataOther)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        populateDevices((ArrayList<DataOther>) foundDevices);

                                        try
                                        {
                                            // Application of the Array to the Spinner
                                            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, deviceNames);
                                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                                            gatewaySpinner.setAdapter(spinnerArrayAdapter);

                                            for (int _i = 0; _i < deviceIds.length; _i++)
                                            {
                                                if (deviceIds[_i].equals(servers._upnpportmapper1_defaultgateway))
                                                {
                                                    gatewaySpinner.setSelection(_i);
                                                    break;
                                                }
                                            }
                                        }
                                        catch (Exception ex_2) {}

                                        contentLayout.setVisibility(View.VISIBLE);
                                        loadingLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any discovery failure shows this alert; the loading text stays in place.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NetworkUtils.showAlert(getActivity(), "Error", "The data returned for the UPnP devices it not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });
                    }
                }
            });
            discoveryThread.start();
        }

        /**
         * Fetches the remote device's UPnP list over HTTP, reads the whole body and deserializes
         * it with DataSaveUtils. The result is used only if it is an ArrayList that is empty or
         * starts with a DataOther; then the UI update matches local discovery.
         */
        public void startRemoteListing()
        {
            remoteListThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The request goes to path /other/download/ with action=upnplist and
                        // conntype=app. URLEncoder keeps characters such as '&' or spaces in the
                        // username and password inside their query values.
                        String urlString = "http://" + remoteConnectInfo.general_ip + ":" + remoteConnectInfo.general_port1 + "/other/download/?action=upnplist&username=" + URLEncoder.encode(remoteConnectInfo.general_username, "UTF-8") + "&password=" + URLEncoder.encode(remoteConnectInfo.general_password, "UTF-8") + "&conntype=app";
                        URL url = new URL(urlString);

                        URLConnection connection;
                        // Connection failure has its own message. The return ends the thread with
                        // loading still shown.
                        try
                        {
                            connection = url.openConnection();
                            connection.connect();
                        }
                        catch (Exception ex_2)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? (UPnP)");
                                }
                            });
                            return;
                        }


                        // Reads the body in 1024-byte chunks until read returns -1. The finally
                        // block closes the input stream even if reading throws.
                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int n = 0;
                        try
                        {
                            while (-1 != (n = in.read(buf)))
                            {
                                out.write(buf, 0, n);
                            }
                        }
                        finally
                        {
                            in.close();
                        }
                        out.flush();
                        byte[] response = out.toByteArray();
                        out.close();

                        // Only the first element's type is checked; the later cast assumes every
                        // element is a DataOther.
                        foundDevices = DataSaveUtils.deserialize(response);
                        if (foundDevices instanceof ArrayList)
                        {
                            if (((ArrayList)foundDevices).size() == 0 || ((ArrayList)foundDevices).get(0) instanceof DataOther)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        populateDevices((ArrayList<DataOther>) foundDevices);

                                        try
                                        {
                                            // Application of the Array to the Spinner
                                            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, deviceNames);
                                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                                            gatewaySpinner.setAdapter(spinnerArrayAdapter);

                                            for (int _i = 0; _i < deviceIds.length; _i++)
                                            {
                                                if (deviceIds[_i].equals(servers._upnpportmapper1_defaultgateway))
                                                {
                                                    gatewaySpinner.setSelection(_i);
                                                    break;
                                                }
                                            }
                                        }
                                        catch (Exception ex_2) {}

                                        contentLayout.setVisibility(View.VISIBLE);
                                        loadingLayout.setVisibility(View.GONE);
                                    }
                                });
                                // Returning here skips the invalid-data alert below.
                                return;
                            }
                        }


                        // Reached when the deserialized object is not a list, or its first element
                        // is not a DataOther.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NetworkUtils.showAlert(getActivity(), "Error", "The UPnP data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });
                        return;
                    }
                    catch (Exception ex)
                    {
                        String errorString = "Error:" + ex.getMessage();

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NetworkUtils.showAlert(getActivity(), "Error", "The UPnP data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });
                    }

                }
            });
            remoteListThread.start();
        }

        /**
         * Returns true for invalid input. The "None" entry at position 0 has the empty id, so
         * leaving it selected fails validation. An exception, such as arrays or spinner not built
         * yet, also returns true after an alert.
         */
        public boolean validateSpecific()
        {
            try
            {
                if (deviceIds[gatewaySpinner.getSelectedItemPosition()].equals(""))
                {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid UPnP device on the 'Specific' tab.");
                    return true;
                }

                return false;
            }
            catch (Exception ex)
            {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
            }

            return true;
        }

        /**
         * Compares the checkbox and the selected id with the loaded record. If the saved gateway
         * is absent from the current list, the spinner shows "None", so the change is reported
         * unless the saved value matched that entry. For example, a saved "eth0##ipv4" that was
         * not discovered counts as a change.
         */
        public boolean hasSpecificChanges()
        {
            try
            {
                if (overwriteCheckBox.isChecked() != servers._upnpportmapper1_overwriteexistingmappings)
                    return true;
                else if (!deviceIds[gatewaySpinner.getSelectedItemPosition()].equals(servers._upnpportmapper1_defaultgateway))
                    return true;
            }
            catch (Exception e) {}
            return false;
        }

        /**
         * Builds the label and id arrays: the two fixed entries, then one per device. An IPv4
         * device on interface wlan0 gets the label "model - wlan0 - IPv4 (address)" and the id
         * "wlan0##ipv4". The id leaves out model and address, so two gateways on the same
         * interface and IP version share an id, and the first is preselected.
         */
        public void populateDevices(ArrayList<DataOther> UPnPDevices)
        {
            ArrayList<String> deviceNames_tmp = new ArrayList<String>();
            ArrayList<String> deviceIds_tmp = new ArrayList<String>();
            deviceNames_tmp.add("None");
            deviceIds_tmp.add("");
            deviceNames_tmp.add("Default");
            deviceIds_tmp.add("default");

            Iterator<DataOther> _singleinterface = UPnPDevices.iterator();
            while (_singleinterface.hasNext())
            {
                DataOther _single = _singleinterface.next();
                String single = "";
                if (_single._interfacelist_isipv4)
                    single = _single._upnp_modelname + " - " + _single._interfacelist_name + " - " + "IPv4" + " (" + _single._interfacelist_hostaddress + ")";
                else
                    single = _single._upnp_modelname + " - " + _single._interfacelist_name + " - " + "IPv6" + " (" + _single._interfacelist_hostaddress + ")";

                deviceNames_tmp.add(single);
                if (_single._interfacelist_isipv4)
                    deviceIds_tmp.add(_single._interfacelist_name + "##" + "ipv4");
                else
                    deviceIds_tmp.add(_single._interfacelist_name + "##" + "ipv6");
            }

            // Both arrays are replaced whole. Callers must also give the spinner a new adapter, as
            // the worker runnables do, or the spinner keeps the old labels.
            deviceNames = deviceNames_tmp.toArray( new String[0] );
            deviceIds = deviceIds_tmp.toArray( new String[0] );
        }


        /**
         * Writes the checkbox state and the selected id into ds and returns the same object. If
         * either read throws, the exception is swallowed, so ds may be only partly updated while
         * save continues.
         */
        public DataSaveServers applySettings(DataSaveServers ds)
        {
            try
            {
                ds._upnpportmapper1_overwriteexistingmappings = overwriteCheckBox.isChecked();
                ds._upnpportmapper1_defaultgateway = deviceIds[gatewaySpinner.getSelectedItemPosition()];
            }
            catch (Exception ex) {}

            return ds;
        }
    }

}
