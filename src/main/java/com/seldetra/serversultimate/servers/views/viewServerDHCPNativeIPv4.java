/*
 * Edits one native IPv4 DHCP server entry across five tabs and returns the edited record to the
 * calling activity. onCreate takes the server record, connection info, server list and settings
 * from intent extras, or from saved state after recreation, and fills defaults for a new record:
 * root flag, forwarded port and a lease range derived from the local IPv4 address. All four
 * objects go to every tab fragment in one shared bundle, and the fragments own the form state. On
 * Save the activity validates each tab in order, lets each tab write its fields into the same
 * DataSaveServers, stamps times and returns it with RESULT_OK. Back or home asks about saving only
 * when some tab reports changes; otherwise it returns RESULT_CANCELED.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerDHCPNativeIPv4 extends AppCompatActivity {
    PrefsStore prefs;

    ViewPager pager;
    TabPagerAdapter pagerAdapter;

    String title = "DHCP Native Server";
    /**
     * Written into general_servertype for a new record and sent back as the "_servertype" extra
     * beside the saved record.
     */
    String serverType = "dhcpnativeipv41";

    /**
     * Builds the not-rooted message dialog in onCreate; the Continue handler reads
     * dontShowAgainBox from this same instance, so the two must stay paired.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    /**
     * When non-null, its _info_isrooted decides the root default instead of RootUtils, and the
     * lease range is left untouched instead of derived from this device's address.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited. The same object goes into every tab's bundle, and saveServers
     * overwrites it field by field from each tab before returning it.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Second tab: lease range, root, lease deletion, foreground and custom config file options.
     * Widgets are built in onCreateView from servers, and the activity calls validateSpecificTab,
     * hasChanges and applyTo. Called before the view exists, those hit null widgets: validation
     * then reports an error, hasChanges returns false and applyTo returns the record unchanged.
     */
    public static class SpecificTabFragment extends Fragment {
        EditText rangeBeginField;
        EditText rangeEndField;
        CheckBox rootCheckBox;
        CheckBox deleteLeaseCheckBox;
        CheckBox foregroundCheckBox;
        LinearLayout customLocationLayout;
        CheckBox customLocationCheckBox;
        EditText customLocationField;
        ViewFactory viewFactory = new ViewFactory();
        ServerBrowser dialogHelper = new ServerBrowser();
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        /**
         * Kept so the list-item and Cancel handlers, created before the dialog is shown, can
         * dismiss it later; null until Browse is first clicked.
         */
        AlertDialog browseDialog=null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Outer vertical layout holds a scroll view, which holds the content column padded 10
            // dp on the left and right.
            LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
            ScrollView scrollView = viewFactory.createScrollView(getActivity());
            LinearLayout contentLayout = viewFactory.createVerticalLayout(getActivity());
            contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            scrollView.addView(contentLayout);
            mainLayout.addView(scrollView);

            // Created before the checkbox listener that toggles it, filled further down, then
            // appended last so it sits below the custom-location checkbox.
            customLocationLayout = viewFactory.createVerticalLayout(getActivity());

            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "IP lease block"));

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            contentLayout.addView(viewFactory.createTextView(getActivity(), "IP range begin"));
            // Prefilled straight from servers fields, so servers must already be non-null here; onCreate
            // installs an empty record when none was passed.
            rangeBeginField = viewFactory.createEditText(getActivity(), servers._dhcp_iprange_begin);
            contentLayout.addView(rangeBeginField);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            contentLayout.addView(viewFactory.createTextView(getActivity(), "IP range end"));
            rangeEndField = viewFactory.createEditText(getActivity(), servers._dhcp_iprange_end);
            contentLayout.addView(rangeEndField);


            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Config"));
            rootCheckBox = viewFactory.createCheckBox(getActivity(), "Enable root", servers.general_useroot);
            contentLayout.addView(rootCheckBox);
            // Only warns; the box stays checked even when no root is found.
            rootCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // No warning when connectInfo is null and the device is rooted, or
                        // connectInfo reports _info_isrooted. A non-null connectInfo
                        // short-circuits the local RootUtils check. Every other case falls through
                        // to the alert.
                        if (connectInfo != null || RootUtils.isDeviceRooted(getActivity()))
                            if (connectInfo==null || connectInfo._info_isrooted)
                                return;
                        NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
                    }
                }
            });

            deleteLeaseCheckBox = viewFactory.createCheckBox(getActivity(), "Delete lease file when stopped", servers._dhcp_lease_delete);
            contentLayout.addView(deleteLeaseCheckBox);

            // foreground
            foregroundCheckBox = viewFactory.createCheckBox(getActivity(), "Run in foreground", servers._dhcpnative_runinforeground);
            contentLayout.addView(foregroundCheckBox);

            // customConfig
            customLocationCheckBox = viewFactory.createCheckBox(getActivity(), "Set custom location config file", servers.general_customlocationconfig_enable);
            contentLayout.addView(customLocationCheckBox);
            // Shows an explanation on every toggle, then shows or hides the location field and
            // Browse button to match.
            customLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\n" +
                                "When this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n" +
                                "\nListen on network interface" +
                                "\nAll specific settings" +
                                "\nOptions");
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    }

                    if (isChecked)
                        customLocationLayout.setVisibility(View.VISIBLE);
                    else
                        customLocationLayout.setVisibility(View.GONE);
                }
            });


            customLocationLayout.addView(viewFactory.createSpacer(getActivity()));

            customLocationLayout.addView(viewFactory.createTextView(getActivity(), "Config location"));
            customLocationField = viewFactory.createEditText(getActivity(), servers.general_customlocationconfig_location);
            customLocationLayout.addView(customLocationField);

            Button bSave = viewFactory.createWeightedButton(getActivity());
            bSave.setText("Browse");
            bSave.setOnClickListener(new BrowseClickListener());
            customLocationLayout.addView(bSave);

            contentLayout.addView(customLocationLayout);
            // The checkbox is created with its stored value before its listener is attached, so
            // the listener never runs for the starting state; this sets the matching initial
            // visibility.
            if (!servers.general_customlocationconfig_enable)
                customLocationLayout.setVisibility(View.GONE);

            return mainLayout;
        }

        /**
         * Reads the server record and connection info under the same keys the activity uses for
         * bundle0. Cast or lookup failures are swallowed, leaving the fields null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {}

            // Empty fallback so onCreateView can read fields without a null check.
            if (servers==null) {
                servers = new DataSaveServers();
            }

        }






        /**
         * Opens a file dialog for picking or naming the custom config file and writes the chosen
         * path into customLocationField; the stored record is not changed until applyTo.
         */
        final class BrowseClickListener implements View.OnClickListener  {

            @Override
            public void onClick(View v) {
                // Passes the stored location from servers, not the field's current text, together
                // with "udhcpd.conf" and connectInfo.
                AlertDialog.Builder ad = dialogHelper.createSaveFileDialog(getActivity(), "Save", "udhcpd.conf", null, servers.general_customlocationconfig_location, connectInfo);
                // Replaces the helper's own item handling. fileItems and filePaths are both read
                // at the clicked position, so they must stay aligned with the list rows.
                dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DataOther fileItem = dialogHelper.fileItems.get(position);
                        // A folder opens in place and the dialog stays up; a file fills the field
                        // and closes the dialog.
                        if (!fileItem._filelist_file_isfile) {
                            try {
                                dialogHelper.browseFolder(fileItem._filelist_file_path);
                            }
                            catch (Exception e) {
                                // If browsing by the item's own path throws, it retries with the
                                // path at the same position in filePaths.
                                dialogHelper.browseFolder(dialogHelper.filePaths.get(position));
                            }
                        } else {
                            String file_path = dialogHelper.filePaths.get(position);
                            customLocationField.setText(file_path);
                            if (browseDialog!=null)
                                browseDialog.dismiss();
                        }
                    }
                });




                // The typed filename is appended directly to getCurrentDir() with no separator
                // added here; an empty filename yields just the directory string.
                ad.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filename = dialogHelper.filenameField.getText().toString();
                        String file_path = dialogHelper.getCurrentDir() + filename;
                        customLocationField.setText(file_path);
                    }
                });

                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (browseDialog!=null)
                            browseDialog.dismiss();
                    }
                });

                // Stored so the handlers above can dismiss this exact dialog.
                browseDialog = ad.show();
            }
        }




        /**
         * Returns true when an error was found and shown, false when the tab is acceptable. Only
         * blank values are rejected; the range text is not checked as an IP address, and the
         * location is required only while its checkbox is on.
         */
        public boolean validateSpecificTab() {
            try {
                if (rangeBeginField.getText().toString().trim().equals(""))
                    { NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid IP range on the 'Specific' tab."); return true; }
                if (rangeEndField.getText().toString().trim().equals(""))
                    { NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid IP range on the 'Specific' tab."); return true; }

                if (customLocationCheckBox.isChecked() && customLocationField.getText().toString().trim().equals(""))
                    { NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid config location on the 'Specific' tab."); return true; }

            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage()); return true;
            }
            return false;
        }

        /**
         * Compares each widget with the stored record, using trimmed text as applyTo does, so
         * whitespace-only edits don't count. Any exception, such as widgets not yet built, yields
         * false.
         */
        public boolean hasChanges() {
            try {
                if (deleteLeaseCheckBox.isChecked() != servers._dhcp_lease_delete) return true;
                if (!rangeBeginField.getText().toString().trim().equals(servers._dhcp_iprange_begin)) return true;
                if (!rangeEndField.getText().toString().trim().equals(servers._dhcp_iprange_end)) return true;
                if (foregroundCheckBox.isChecked()!=servers._dhcpnative_runinforeground) return true;
                if (rootCheckBox.isChecked()!=servers.general_useroot) return true;
                if (customLocationCheckBox.isChecked()!=servers.general_customlocationconfig_enable) return true;
                if (!customLocationField.getText().toString().trim().equals(servers.general_customlocationconfig_location)) return true;
            } catch (Exception e) {}
            return false;
        }

        /**
         * Mutates and returns the same object it receives. If an exception occurs midway, the
         * fields already assigned stay changed and the rest keep their old values.
         */
        public DataSaveServers applyTo(DataSaveServers data) {
            try {
                data._dhcp_lease_delete = deleteLeaseCheckBox.isChecked();
                data.general_useroot = rootCheckBox.isChecked();
                data._dhcp_iprange_begin = rangeBeginField.getText().toString().trim();
                data._dhcp_iprange_end = rangeEndField.getText().toString().trim();
                data._dhcpnative_runinforeground = foregroundCheckBox.isChecked();
                data.general_customlocationconfig_enable = customLocationCheckBox.isChecked();
                data.general_customlocationconfig_location = customLocationField.getText().toString().trim();
            } catch (Exception e) {}
            return data;
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before any view is built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // Get any info from the calling activity if there is any //
        try {
            // Intent extras are read first; saved state below overrides them after recreation.
            // Failed casts are swallowed and leave nulls.
            if (this.getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}
        // Get any info from the calling activity if there is any //

        // Get information back from this activity if we have recreated //
        if (savedInstanceState!=null) {
            // Restores the objects saved in onSaveInstanceState, so a recreated screen keeps its
            // record instead of rebuilding defaults.
            try {
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }
        // Get information back from this activity if we have recreated //

        if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
        // Defaults are filled only for a brand-new record; an existing record passed in is never
        // altered here.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype=serverType;
            // Called before the fields below are set, so the explicit values that follow take
            // precedence over anything it assigns to them.
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            servers.general_bindtointerface = "wlan0##ipv4";

            // port forwarding
            servers.general_ports_portforwarding=true;
            try {
                // Takes the first forwarded port of this server type's definition; a missing
                // definition or empty array throws, is swallowed, and leaves the port as it was.
                servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(this).get(servers.general_servertype).forwardedPorts[0];
            } catch (Exception e) { }

            // root
            if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
                // Same decision as the Specific tab's checkbox warning: root defaults on for a
                // rooted local device or a connection reporting root, otherwise off.
                if (connectInfo==null || connectInfo._info_isrooted)
                    servers.general_useroot = true;
                else
                    servers.general_useroot = false;
            } else
                servers.general_useroot = false;

            // dhcp lease block
            if (connectInfo==null) {
                try {
                    String ip = NetworkUtils.getLocalIpAddressString(this);
                    if (NetworkUtils.isIpv4Address(ip)) {
                        String[] parts = ip.split("\\.");
                        String ipbegin = "";
                        for (int i = 0; i < parts.length-1 ; i++) { ipbegin += parts[i]+"."; }
                        ipbegin = ipbegin+"20";
                        String ipend = "";
                        for (int i = 0; i < parts.length-1 ; i++) { ipend += parts[i]+"."; }
                        ipend = ipend+"255";
                        servers._dhcp_iprange_begin = ipbegin;
                        servers._dhcp_iprange_end = ipend;
                    } else  {
                        // Fixed range used when the local address is not IPv4 or cannot be read.
                        servers._dhcp_iprange_begin = "192.168.1.20";
                        servers._dhcp_iprange_end = "192.168.1.255";
                    }
                } catch (Exception eme) {
                    servers._dhcp_iprange_begin = "192.168.1.20";
                    servers._dhcp_iprange_end = "192.168.1.255";
                }
            }
        }

        // Defaults last, so the bundle below never carries a null settings object.
        if (settings==null) settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);


        // tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 keeps all five tab fragments alive, which the tag lookups in validation,
        // change checks and saving rely on; a destroyed tab would come back null.
        pager.setOffscreenPageLimit(20);

        setContentView(pager);


            // One bundle is shared by every tab, so all fragments start from the same servers
            // object.
            pagerAdapter = new TabPagerAdapter(this, pager);

            Bundle bundle0 = new Bundle();
            bundle0.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            bundle0.putSerializable("_DataSaveServers", servers);
            bundle0.putSerializable("_DataSaveServersMini_Array", miniServers);
            bundle0.putSerializable("_DataSaveSettings", settings);
            // This order fixes the tab indices 0 to 4 used with getSwitcherTag later; reordering
            // tabs makes those casts fail.
            pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle0);
            pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, bundle0);
            pagerAdapter.addTab(getSupportActionBar().newTab().setText("Options"), OtherFragment.class, bundle0);
            pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle0);
            pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle0);

            // After recreation only the selected tab is restored and the not-rooted notice is not
            // shown again.
            if (savedInstanceState!=null) {
                try {
                    getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
                } catch (Exception e) {}
            } else {
                // see if root
                if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
                    // Rooted, locally or per connectInfo: leave onCreate without the notice.
                    if (connectInfo==null || connectInfo._info_isrooted)
                        return;
                }

                // The stored flag is turned into text and compared with "false", so the notice
                // appears only until the user ticks don't-show-again.
                String disabled = prefs.getBoolean("dhcpnativeipv41_df34", false)+"";
                if (disabled.equals("false")) {
                    AlertDialog.Builder adb = dialogHelper.createMessageDialog(this, "Information", "This server will only work on a rooted device and it appears your device is not rooted. You can try running the server but it probably won't work.");
                    adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the checkbox state under the same key read above, so a ticked
                            // box suppresses the notice on later visits.
                            boolean disabled = dialogHelper.dontShowAgainBox.isChecked();
                            prefs.putBoolean("dhcpnativeipv41_df34", disabled);
                            return;
                        }
                    });
                    adb.show();
                    return;
                }
            }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 must match the Save check in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Validation errors are already shown to the user, so the item is consumed and the
            // screen stays open.
            if (hasValidationErrors()) return true;
            saveServers();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the selected tab together with the four data objects that onCreate restores.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }



    /**
     * Returns true on the first tab reporting an error, checked in tab order, so only one tab's
     * problem is shown at a time. A missing or mismatched fragment throws, is reported, and also
     * counts as an error.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment fragment_general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragment_specific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragment_opts = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment_startstop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment_notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragment_general.validateForm())
                { return true; }
            if (fragment_specific.validateSpecificTab())
                { return true; }
            if (fragment_opts.checkRequirements())
                { return true; }
            if (fragment_startstop.hasErrors())
                { return true; }
            if (fragment_notifications.checkRequirements())
                { return true; }
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * True if any tab reports edits. An exception is swallowed and treated as no changes, which
     * lets closeScreen finish without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragment_general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragment_specific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragment_opts = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment_startstop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment_notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragment_general.hasFormChanges())
                return true;
            if (fragment_specific.hasChanges())
                return true;
            if (fragment_opts.hasChanges())
                return true;
            if (fragment_startstop.isModified())
                return true;
            if (fragment_notifications.hasChanges())
                return true;
        } catch (Exception eu) {}

        return false;
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    /**
     * Each tab writes into the same servers object in tab order, so a later tab overwrites any
     * field an earlier one also set.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragment_general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fragment_specific = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment fragment_opts = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment_startstop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment_notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            servers = fragment_general.applyFormTo(servers);
            servers = fragment_specific.applyTo(servers);
            servers = fragment_opts.attachOther(servers);
            servers = fragment_startstop.shareStartStopRules(servers);
            servers = fragment_notifications.attachNotifications(servers);

            // The creation time is set only while it is still below 1, i.e. on first save; the
            // edited time is refreshed on every save.
            if (servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent(); 	// use an intent to return the info back to the calling activity
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            // The caller gets the updated record and server type; on any exception the screen
            // stays open and shows the error instead.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void closeScreen() {
        // Asks only when some tab reports changes; with none it cancels and closes straight away.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // With errors the prompt closes but the screen stays, so the user can correct
                    // the form.
                    if (hasValidationErrors()) return;
                    saveServers();
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Discarding returns RESULT_CANCELED with no data, so the caller keeps its
                    // previous record.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
