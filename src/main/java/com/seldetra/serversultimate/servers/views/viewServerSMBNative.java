/*
 * Edits one native SMB server entry in a seven-tab pager activity and hands the result back to the
 * caller. onCreate takes the server, the mini server list, the settings and the connection info
 * from the launching intent or from saved state. For a new server it fills in defaults, then gives
 * all four objects to every tab through one arguments bundle and may warn about root access or CPU
 * type. Save and back both run validateAll, which asks each tab in turn, and then saveAll, which
 * lets each tab write its fields into the DataSaveServers and returns it with RESULT_OK.
 * ServerSpecificFragment holds the SMB-only fields with their own validation, change and save
 * checks.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import android.widget.Spinner;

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
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the edited server state for the life of the activity; the four serializable fields below
 * round-trip through the intent, the tab arguments and onSaveInstanceState under the same string
 * keys.
 */
public class viewServerSMBNative extends AppCompatActivity  {

    String title = "SMB Native Server";
    /**
     * Written into general_servertype of a new server and sent back as "_servertype" in the
     * result, so it must match the type key that ServerTypes.getServerDefinitions uses.
     */
    String serverType = "smbnative1";
    /**
     * Builds the warning dialogs; its dontShowAgainBox is read in the Continue handlers, after the
     * dialog it belongs to has been created.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    PrefsStore settingsStore;
    ViewPager pager;
    TabPagerAdapter tabAdapter;
    /**
     * When non-null, its _info_isrooted and _info_cpuabi replace the local root and CPU checks in
     * onCreate and checkArchitecture.
     */
    DataSaveServers connectInfo = null;

    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        settingsStore = new PrefsStore(this);

        // Any failure reading the extras is swallowed, leaving fields null so the defaults below
        // fill them.
        try {
            if(getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Saved state is read after the extras, so on recreation the edited copy overrides what
        // the intent first delivered.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) { }
        }

        if (miniServers==null)  miniServers = new ArrayList<>();
        // Defaults apply only to a brand-new server; an existing server passed in keeps all its
        // values.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;

            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            servers.general_ports_portforwarding = true;
            try {
                // Copies the first four forwarded ports of this type's definition; if the
                // definition is missing or has fewer entries, the exception stops the copying and
                // ports assigned before the failing index keep their new values.
                servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(this).get(servers.general_servertype).forwardedPorts[0];
                servers.general_port2_portforwarding = ServerTypes.getServerDefinitions(this).get(servers.general_servertype).forwardedPorts[1];
                servers.general_port3_portforwarding = ServerTypes.getServerDefinitions(this).get(servers.general_servertype).forwardedPorts[2];
                servers.general_port4_portforwarding = ServerTypes.getServerDefinitions(this).get(servers.general_servertype).forwardedPorts[3];
            } catch (Exception ex) { }

            servers._smb_serverstring="Android "+Build.MODEL;
            // NetBIOS name: device model without spaces, at most 14 characters
            String modelName = android.os.Build.MODEL;
            // A null or blank model falls back to "Android". Example: model "Model ABC 1234 Plus"
            // loses its spaces to become "ModelABC1234Plus" (16 chars), which is cut to
            // "ModelABC1234Pl".
            if (modelName==null || modelName.trim().equals(""))
                modelName="Android";
            modelName=modelName.replace(" ", "");
            if (modelName.length()>14)
                modelName=modelName.substring(0, 14);
            servers._smb_netbiosname=modelName;

            servers._smb_smbd_enable=true;
            servers._smb_nmbd_enable=true;
        }
        // Runs for loaded servers too: a server with both daemons off is switched back to both on,
        // keeping the rule hasValidationErrors enforces that at least one is enabled.
        if (!servers._smb_smbd_enable && !servers._smb_nmbd_enable) {
            servers._smb_smbd_enable=true;
            servers._smb_nmbd_enable=true;
        }

        if (settings==null) settings = new DataSaveSettings();

        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(title);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the seven tabs, so the pager never destroys a page; saveAll,
        // validateAll and hasUnsavedChanges need every tab's fragment to exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);
        // Every tab gets the same arguments bundle holding the same four objects under the keys
        // onCreate reads.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        // Tab order fixes positions 0 to 6, which saveAll, validateAll and hasUnsavedChanges use
        // to find each fragment; any reordering here must be repeated there.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), ServerSpecificFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Roots"), RootsFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);

        // On recreation only the selected tab is restored and no warnings appear again; the root
        // and CPU checks run only on first creation.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ex) {}
        } else {
            // Chooses the root source: with no connectInfo the local device is tested, otherwise
            // only connectInfo._info_isrooted counts. Example: connectInfo null and device rooted
            // gives true and false-or-true, so the dialog is skipped.
            if ((connectInfo!=null || RootUtils.isDeviceRooted(this)) && (connectInfo==null || connectInfo._info_isrooted)) {
                checkArchitecture();
            } else {
                // The dialog is skipped once the stored preference is true, and the architecture
                // check then runs at once.
                if (!settingsStore.getBoolean("smbnative1_df34", false)) {
                    AlertDialog.Builder d = dialogHelper.createMessageDialog(this, "Information", "This server will only work on a rooted device and it appears your device is not rooted. You can try running the server but it probably won't work.");
                    d.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference takes the checkbox state, so ticking it suppresses
                            // this dialog next time; the architecture check waits until Continue
                            // is pressed.
                            boolean dontCheck = dialogHelper.dontShowAgainBox.isChecked();
                            settingsStore.putBoolean("smbnative1_df34", dontCheck);
                            checkArchitecture();
                        }
                    });
                    d.show();
                } else {
                    checkArchitecture();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                .setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 3 is the Save item added in onCreateOptionsMenu; validateAll returns true on failure,
        // so saving happens only when every tab passes.
        if (item.getItemId() == 3) {
            if(!validateAll()) {
                saveAll();
            }
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            // Stores the current tab and the four objects under the keys onCreate reads back from
            // savedInstanceState.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ex) {}

        super.onSaveInstanceState(outState);
    }

    /**
     * Each tab fragment receives the server object in turn and returns it, so later tabs write
     * over the same instance. The creation time is set only on first save (still below 1), while
     * the edit time is refreshed every time. Any exception, including a tab fragment that cannot
     * be found, shows an alert and keeps the activity open without a result.
     */
    public void saveAll() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerSpecificFragment fragmentOptions = (ServerSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment fragmentRoots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentLogins = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragmentHosts = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            servers = fragmentGeneral.applyFormTo(servers);
            servers = fragmentOptions.saveTo(servers);
            servers = fragmentRoots.applyRoots(servers);
            servers = fragmentLogins.shareUsers(servers);
            servers = fragmentHosts.copyAllowedIps(servers);
            servers = fragmentStartStop.shareStartStopRules(servers);
            servers = fragmentNotifications.attachNotifications(servers);

            if (servers.statistics_created<1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            Intent mIntentMessage = new Intent();
            mIntentMessage.putExtra("_DataSaveServers", servers);
            mIntentMessage.putExtra("_servertype", serverType);
            setResult(RESULT_OK, mIntentMessage);
            finish();
        } catch (Exception ex) {
            NetworkUtils.showAlert(viewServerSMBNative.this, "Error", "An error occured during the saving: "+ex.getMessage());
        }
    }

    public void closeWithPrompt() {
        // With changes, Save validates first and leaves the activity open if a tab reports an
        // error; Disregard and the unchanged path both finish with RESULT_CANCELED. Dismissing the
        // cancelable dialog keeps editing.
        if(hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if(!validateAll()) {
                                saveAll();
                            }
                        }
                    }).setNegativeButton("Disregard",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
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
     * Returns true when any tab reports a problem. Tabs are asked in tab order and the first true
     * stops the chain, so only that tab's alert appears. An exception is also treated as failure
     * so nothing is saved.
     */
    public boolean validateAll() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerSpecificFragment fragmentOptions = (ServerSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment fragmentRoots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentLogins = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragmentHosts = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if(fragmentGeneral.validateForm()) { return true; }
            if(fragmentOptions.hasValidationErrors()) { return true; }
            if(fragmentRoots.validateRoots()) { return true; }
            if(fragmentLogins.validateUsers()) { return true; }
            if(fragmentHosts.isRestricted()) { return true; }
            if(fragmentStartStop.hasErrors()) { return true; }
            if(fragmentNotifications.checkRequirements())  { return true; }
        } catch (Exception ex) {
            NetworkUtils.showAlert(viewServerSMBNative.this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Reports true on the first tab that says its values differ. An exception yields false, which
     * lets closeWithPrompt close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            ServerSpecificFragment fragmentOptions = (ServerSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment fragmentRoots = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentLogins = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment fragmentHosts = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if(fragmentGeneral.hasFormChanges()) { return true; }
            if(fragmentOptions.hasChanges()) { return true; }
            if(fragmentRoots.isChanged()) { return true; }
            if(fragmentLogins.isModified()) { return true; }
            if(fragmentHosts.isDataChanged()) { return true; }
            if(fragmentStartStop.isModified()) { return true; }
            if(fragmentNotifications.hasChanges())  { return true; }
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        closeWithPrompt();
    }

    @SuppressLint("NewApi")
    public void checkArchitecture() {
        String cpuAbi;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cpuAbi =  Build.CPU_ABI;
        else
            cpuAbi =  Build.SUPPORTED_ABIS[0];
        cpuAbi=cpuAbi.toLowerCase();

        // Like the root check, connectInfo's ABI replaces the local one when present. Example: no
        // connectInfo and local "x86_64" fails the first clause, so the warning path runs;
        // connectInfo with "arm64-v8a" passes both clauses.
        if ((connectInfo!=null || cpuAbi.contains("arm")) && (connectInfo==null || connectInfo._info_cpuabi.toLowerCase().contains("arm"))) {
            //do nothing, is supported
        } else {
            // Warns only until the user ticks the do-not-show box and presses Continue; the
            // activity stays usable either way.
            if (!settingsStore.getBoolean("smbnative1_ehnie4r3", false)) {
                AlertDialog.Builder d = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '"+(connectInfo!=null ? connectInfo._info_cpuabi.toLowerCase() : cpuAbi)+"' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                d.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean dontCheck = dialogHelper.dontShowAgainBox.isChecked();
                        settingsStore.putBoolean("smbnative1_ehnie4r3", dontCheck);
                    }
                });
                d.show();
            }
        }
    }

    /**
     * Builds the SMB-specific tab and converts between its widgets and the DataSaveServers fields;
     * the activity calls hasValidationErrors, hasChanges and saveTo on it by tab position 1.
     */
    public static class ServerSpecificFragment extends Fragment {

        ViewFactory viewFactory = new ViewFactory();
        ServerBrowser dialogHelper = new ServerBrowser();

        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        /**
         * Used only by the NMB check in hasValidationErrors to look at the other configured
         * servers.
         */
        ArrayList<DataSaveServersMini> miniServers = null;


        CheckBox rootCheck;
        CheckBox smbEnableCheck;
        CheckBox nmbEnableCheck;
        EditText workgroupField;
        EditText serverStringField;
        EditText netbiosNameField;
        EditText deadtimeField;
        Spinner protocolSpinner;
        CheckBox guestsCheck;
        CheckBox customLocationCheck;
        LinearLayout customLocationLayout;
        EditText customLocationField;
        /**
         * Parallel lists: the spinner shows protocolNames while position i maps to
         * protocolValues[i], the value stored in _smb_protocol; "Auto" maps to an empty value.
         */
        ArrayList<String> protocolNames = new ArrayList<>();
        ArrayList<String> protocolValues = new ArrayList<>();

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Dereferences servers for every initial value, so it relies on onCreate having filled
            // servers from the arguments before it runs.
            LinearLayout LL = viewFactory.createVerticalLayout(getActivity());

            ScrollView SW = viewFactory.createScrollView(getActivity());

            LinearLayout page = viewFactory.createVerticalLayout(getActivity());
            page.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            SW.addView(page);

            LL.addView(SW);

            customLocationLayout = viewFactory.createVerticalLayout(getActivity());

            page.addView(viewFactory.createSectionHeader(getActivity(), "General"));
            rootCheck = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._smb_useroot);
            page.addView(rootCheck);
            // The listener is attached after the box is built, so only later toggles react. It
            // warns when the box is checked whenever the root source (connectInfo if
            // present, else the local device) is not rooted.
            rootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) return;
                    if (connectInfo==null && !RootUtils.isDeviceRooted(getActivity()) || connectInfo!=null && !connectInfo._info_isrooted) {
                        NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                    }
                }});
            smbEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable SMB", servers._smb_smbd_enable);
            smbEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When disabled the SMB data server will not be able to serve your files, so only continue if you know what you are doing.");
                    }
                }});
            page.addView(smbEnableCheck);
            nmbEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable NMB", servers._smb_nmbd_enable);
            nmbEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When disabled the Netbios server will not make the server visible in your network, so only continue if you know what you are doing.");
                    }
                }});
            page.addView(nmbEnableCheck);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Workgroup"));
            workgroupField = viewFactory.createEditText(getActivity(), servers._smb_workgroup);
            page.addView(workgroupField);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Server string"));
            serverStringField = viewFactory.createEditText(getActivity(), servers._smb_serverstring);
            page.addView(serverStringField);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Netbios name"));
            netbiosNameField = viewFactory.createEditText(getActivity(), servers._smb_netbiosname);
            page.addView(netbiosNameField);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Deadtime (minutes)"));
            deadtimeField = viewFactory.createRangeIntEdit(getActivity(), servers._smb_deadtime, 0, 99999);
            page.addView(deadtimeField);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Protocol"));
            try {
                protocolNames.clear();
                protocolValues.clear();
                protocolNames.add("Auto");
                protocolValues.add("");
                protocolNames.add("CORE");
                protocolValues.add("CORE");
                protocolNames.add("COREPLUS");
                protocolValues.add("COREPLUS");
                protocolNames.add("LANMAN1");
                protocolValues.add("LANMAN1");
                protocolNames.add("LANMAN2");
                protocolValues.add("LANMAN2");
                protocolNames.add("NT1/CIFS");
                protocolValues.add("NT1");
            } catch (Exception | Error ex) {}
            protocolSpinner = viewFactory.createSpinner(getActivity(), protocolNames.toArray(new String[0]));
            page.addView(protocolSpinner);
            // Selects the position whose stored value equals the saved protocol; with no match,
            // including a null protocol, the spinner keeps its initial position.
            for (int i=0; i<protocolValues.size(); i++)
                if (protocolValues.get(i).equals(servers._smb_protocol))
                    protocolSpinner.setSelection(i);
            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "General"));
            guestsCheck = viewFactory.createCheckBox(getActivity(), "Allow guests", servers._smb_anonymous_enable);
            page.addView(guestsCheck);

            page.addView(viewFactory.createSpacer(getActivity()));
            page.addView(viewFactory.createSectionHeader(getActivity(), "Config"));
            customLocationCheck = viewFactory.createCheckBox(getActivity(), "Set custom location config file", servers._smb_customlocationconfig_enable);
            page.addView(customLocationCheck);
            customLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nListen on network interface\nAll specific settings\nRoots\nAllowed IP");
                    else
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    if (isChecked)
                        customLocationLayout.setVisibility(View.VISIBLE);
                    else
                        customLocationLayout.setVisibility(View.GONE);
                }});
            customLocationLayout.addView(viewFactory.createSpacer(getActivity()));
            customLocationLayout.addView(viewFactory.createTextView(getActivity(), "Config location"));
            customLocationField = viewFactory.createEditText(getActivity(), servers._smb_customlocationconfig_data);
            customLocationLayout.addView(customLocationField);
            Button customLocationBrowse = viewFactory.createWeightedButton(getActivity());
            customLocationBrowse.setText("Browse");
            customLocationBrowse.setOnClickListener(new BrowseClickListener());
            customLocationLayout.addView(customLocationBrowse);
            page.addView(customLocationLayout);
            if (!servers._smb_customlocationconfig_enable)
                customLocationLayout.setVisibility(View.GONE);

            return LL;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    // Reads the same keys the activity put into the tab bundle; settings is not
                    // taken here. Missing values become empty objects so the later field reads do
                    // not hit null.
                    servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
                    miniServers = (ArrayList<DataSaveServersMini>)getArguments().getSerializable("_DataSaveServersMini_Array");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception ex) { }

            if (servers==null) servers = new DataSaveServers();
            if (miniServers==null) miniServers = new ArrayList<>();
        }

        /**
         * Checks the fields in a fixed order and stops at the first failure, showing one alert and
         * returning true. Name rules: example "My Server" fails on the space; a 15-character name
         * fails the length test, which runs before the space test.
         */
        public boolean hasValidationErrors() {
            try {
                if(workgroupField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a workgroup name for the server on the 'Specific' tab.");
                    return true;
                }
                if(serverStringField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a server string for the server on the 'Specific' tab.");
                    return true;
                }
                if(netbiosNameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a netbios name for the server on the 'Specific' tab.");
                    return true;
                }
                if(netbiosNameField.getText().toString().trim().length()>14) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a netbios name not longer than 14 characters for the server on the 'Specific' tab.");
                    return true;
                }
                if(netbiosNameField.getText().toString().trim().contains(" ")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a netbios name without spaces for the server on the 'Specific' tab.");
                    return true;
                }
                if(deadtimeField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a deadtime for the server on the 'Specific' tab.");
                    return true;
                }

                if(customLocationCheck.isChecked() && customLocationField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid config location on the 'Specific' tab.");
                    return true;
                }

                //at least one of SMB and NMB must be enabled
                if (!smbEnableCheck.isChecked() && !nmbEnableCheck.isChecked()) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Please enable SMB and/or NMB on the 'Specific' tab.");
                    return true;
                }
                //NMB should not be checked if there are other SMB servers that have NMB enabled
                if (nmbEnableCheck.isChecked()) {
                    // Another entry counts only if it has the same server type and a different
                    // uniqueid, so the entry being edited never blocks itself.
                    for (DataSaveServersMini tempService : miniServers) {
                        if(tempService.general_servertype.equals(servers.general_servertype) && !tempService.general_uniqueid.equals(servers.general_uniqueid)) {
                            if (tempService._smb_nmbd_enable) {
                                NetworkUtils.showAlert(getActivity(), "Error", "Please disable NMB on the 'Specific' tab since there is already another server with NMB enabled and only one can exist at the same time.");
                                return true;
                            }
                        }
                    }
                }

                } catch (Exception ex) {
                    NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+ex.getMessage());
                    return true;
                }

            return false;
        }

        public boolean hasChanges() {
            try {
                // Unparsable deadtime text falls back to the stored value, so it does not count as
                // a change here. Text fields are compared after trimming, so added spaces alone
                // are not a change. Any exception reports no changes.
                int varDeadtime = servers._smb_deadtime; try {varDeadtime = Integer.parseInt(deadtimeField.getText().toString()); } catch (Exception ex) {}

                if (rootCheck.isChecked()!=servers._smb_useroot
                        || smbEnableCheck.isChecked()!=servers._smb_smbd_enable
                        || nmbEnableCheck.isChecked()!=servers._smb_nmbd_enable
                        || !workgroupField.getText().toString().trim().equals(servers._smb_workgroup)
                        || !serverStringField.getText().toString().trim().equals(servers._smb_serverstring)
                        || !netbiosNameField.getText().toString().trim().equals(servers._smb_netbiosname)
                        || (varDeadtime != servers._smb_deadtime)
                        || !protocolValues.get(protocolSpinner.getSelectedItemPosition()).equals(servers._smb_protocol)
                        || guestsCheck.isChecked()!=servers._smb_anonymous_enable
                        || customLocationCheck.isChecked()!=servers._smb_customlocationconfig_enable
                        || !customLocationField.getText().toString().trim().equals(servers._smb_customlocationconfig_data)
                        ) {
                    return true; }
                } catch (Exception ex) {}

            return false;
        }

        /**
         * Writes the widget values into the passed object and returns it. The deadtime fallback
         * reads the fragment's own field copy, not the parameter. Example: text "abc" with a
         * stored deadtime of 15 saves 15. An exception partway leaves the assignments made so far.
         */
        public DataSaveServers saveTo(DataSaveServers servers) {
            try {

                int varDeadtime = this.servers._smb_deadtime; try {varDeadtime = Integer.parseInt(deadtimeField.getText().toString()); } catch (Exception ex) {}

                servers._smb_useroot = rootCheck.isChecked();
                servers._smb_smbd_enable = smbEnableCheck.isChecked();
                servers._smb_nmbd_enable = nmbEnableCheck.isChecked();
                servers._smb_workgroup = workgroupField.getText().toString().trim();
                servers._smb_serverstring = serverStringField.getText().toString().trim();
                servers._smb_netbiosname = netbiosNameField.getText().toString().trim();
                servers._smb_deadtime = varDeadtime;
                servers._smb_protocol = protocolValues.get(protocolSpinner.getSelectedItemPosition());
                servers._smb_anonymous_enable = guestsCheck.isChecked();
                servers._smb_customlocationconfig_enable = customLocationCheck.isChecked();
                servers._smb_customlocationconfig_data = customLocationField.getText().toString().trim();

                } catch (Exception ex) {}

            return servers;
        }

        /**
         * Opens a file dialog starting from the current config location: tapping a folder browses
         * into it, tapping a file puts its path in the field and closes the dialog.
         */
        final class BrowseClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alert = dialogHelper.createSaveFileDialog(getActivity(), "Save", "smb.conf", null, servers._smb_customlocationconfig_data , connectInfo);
                dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View arg1, int index,
                                            long arg3) {

                        DataOther conTypeItem = dialogHelper.fileItems.get(index);
                        if (!conTypeItem._filelist_file_isfile) {
                            try {
                                // If browsing the item's own path throws, the path at the same
                                // index in filePaths is tried instead.
                                dialogHelper.browseFolder(conTypeItem._filelist_file_path);
                            } catch (Exception e) {
                                dialogHelper.browseFolder(dialogHelper.filePaths.get(index));
                            }
                        } else {
                            String selectedFilePath = dialogHelper.filePaths.get(index);
                            customLocationField.setText(selectedFilePath);
                            if (browseDialog!=null)
                                browseDialog.dismiss();
                        }
                    }
                });
                alert.setPositiveButton("Save here",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int whichButton){
                                String selectedFilePath = dialogHelper.filenameField.getText().toString();
                                // The file name typed in the dialog is appended straight to the
                                // current directory string to form the path written into the
                                // field.
                                String selectedFilePath2 = dialogHelper.getCurrentDir()+selectedFilePath;

                                customLocationField.setText(selectedFilePath2);
                            }
                        });
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int whichButton){
                                if (browseDialog!=null)
                                    browseDialog.dismiss();
                            }
                        });
                browseDialog = alert.show();
            }
        }
        /**
         * Set from alert.show() after all listeners are attached, so the file-tap and Cancel
         * handlers can dismiss the dialog; null until Browse is first used.
         */
        AlertDialog browseDialog = null;




    }

}
