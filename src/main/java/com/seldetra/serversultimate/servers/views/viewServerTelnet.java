/*
 * Lets the user create or edit one Telnet server entry through seven tabbed fragments and returns
 * the edited entry to the caller as an activity result. onCreate gathers the server record,
 * connection info, list of other servers and settings from the intent or the saved state, fills in
 * defaults, and gives every tab the same argument bundle. Saving first asks every tab for errors,
 * then lets each tab write its fields into serverData, stamps the times and finishes with
 * RESULT_OK. Closing asks the tabs for unsaved changes and offers save or discard, and the nested
 * SpecificFragment holds the Telnet-only shell and start command options.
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
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Editor activity for the settings of a Telnet server, shown as tabs.
 */
public class viewServerTelnet extends AppCompatActivity {

    /**
     * title is the label used when the screen is set up; serverType is stored in a new record's
     * general_servertype and is also returned with the saved result under "_servertype".
     */
    String title = "Telnet Server";
    String serverType = "telnet1";

    /**
     * connectInfo is read by SpecificFragment for root status and su location; it stays null when
     * no such extra or saved value is present, and code below branches on that null.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers serverData = null;
    DataSaveSettings settings = null;
    /**
     * miniServers is passed to ServerTypes.applyPortSettings for a new record and handed to every
     * tab; onCreate never leaves it null.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * tabAdapter binds tabs to viewPager pages in the order they are added, and that order fixes
     * the page indexes 0 to 6 used by every getSwitcherTag lookup below.
     */
    TabPagerAdapter tabAdapter;
    ViewPager viewPager;

    public viewServerTelnet() {
        new ServerBrowser();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the unsaved-changes check instead of finishing directly, since
        // super is not called.
        closeWithPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // --- Apply theme before anything else ---
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        new PrefsStore(this);

        // Values come from the intent first; any failure here is ignored and leaves the fields as
        // they were, so the null checks further down supply defaults.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo   = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                serverData    = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers   = (ArrayList)       getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings      = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        try {
            // Saved state is read after the intent, so after a recreation the edited copies kept
            // by onSaveInstanceState replace the ones the caller sent.
            if (savedInstanceState != null) {
                miniServers   = (ArrayList)        savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo   = (DataSaveServers)  savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                serverData    = (DataSaveServers)  savedInstanceState.getSerializable("_DataSaveServers");
                settings      = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A missing record means a new server: it gets this activity's server type and port
        // settings derived from connectInfo and miniServers before any tab sees it.
        if (serverData == null) {
            DataSaveServers server_new = new DataSaveServers();
            server_new.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, server_new);
            serverData = server_new;
        }

        // SpecificFragment calls equals on general_shell_type directly, so a null here would throw
        // when its view is built; a value that matches no shell entry simply leaves that spinner
        // on its first item.
        if (serverData.general_shell_type == null)
            serverData.general_shell_type = "";

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager gets the fixed id R.id.pager because the same id is passed to
        // NetworkUtils.getSwitcherTag when the tabs are looked up later.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // With seven tabs, a limit of 20 keeps every page's fragment alive once created, so
        // validation, change checks and saving can reach all seven tabs whichever one is showing.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        tabAdapter = new TabPagerAdapter(this, viewPager);

        // Every tab receives this same bundle, so each one reads serverData, connectInfo,
        // miniServers and settings under these keys.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", serverData);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        // Tabs must stay in this order: hasValidationErrors, hasUnsavedChanges and saveServer cast
        // the fragment at page 1 to SpecificFragment, page 2 to SslSettingsFragment and so on, and
        // a reorder would make those casts throw.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, args);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificFragment.class, args);
        ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        tabAdapter.addTab(sslTab, SslSettingsFragment.class, args);
        ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        tabAdapter.addTab(usersTab, UsersListFragment.class, args);
        ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        tabAdapter.addTab(allowedIpTab, IpFilterFragment.class, args);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, args);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, args);

        // The tab position written by onSaveInstanceState is reapplied; a missing or bad value is
        // ignored and the default tab stays.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
    }

    /**
     * Returns true when any tab reports a problem, checking tabs in page order and stopping at the
     * first, so at most one tab's complaint is raised per attempt. If a tab cannot be found or a
     * check throws, the exception text is shown and true is returned, which keeps saveServer from
     * running.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment    tab1 = (ServerGeneralFragment)    getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment         tab2 = (SpecificFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment      tab3 = (SslSettingsFragment)       getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment        tab4 = (UsersListFragment)         getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment         tab5 = (IpFilterFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment    tab6 = (StartStopListFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment    tab7 = (NotificationsFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            // Each method called here is treated as reporting a problem when it returns true,
            // whatever its name suggests.
            if (tab1.validateForm())                              return true;
            if (tab2.hasValidationErrors())                       return true;
            if (tab3.validateSslSettings())                return true;
            if (tab4.validateUsers())                             return true;
            if (tab5.isRestricted())                              return true;
            if (tab6.hasErrors())                                 return true;
            if (tab7.checkRequirements())                         return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one tab reports a difference from the stored record. Any exception
     * is swallowed and counts as no change, so closeWithPrompt then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment    tab1 = (ServerGeneralFragment)    getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment         tab2 = (SpecificFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment      tab3 = (SslSettingsFragment)       getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment        tab4 = (UsersListFragment)         getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment         tab5 = (IpFilterFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment    tab6 = (StartStopListFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment    tab7 = (NotificationsFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (tab1.hasFormChanges())                                          return true;
            if (tab2.hasChanges())                                              return true;
            if (tab3.hasSslSettingsChanged())                                   return true;
            if (tab4.isModified())                                              return true;
            if (tab5.isDataChanged())                                           return true;
            if (tab6.isModified())                                              return true;
            if (tab7.hasChanges())                                              return true;
        } catch (Exception e) {}
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current tab index and the four data objects are saved under the same keys onCreate
        // reads, so a recreated screen reopens on the same tab with the same data; failures are
        // ignored so super still runs.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", serverData);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Tab for the Telnet-specific options: library architecture, shell type with an optional
     * custom shell path, and optional custom start command and arguments. Values are loaded from
     * the shared arguments in onCreate, shown in onCreateView, and written back only when the activity
     * calls applyValues.
     */
    public static class SpecificFragment extends Fragment {

        /**
         * Each labels array is what its spinner shows and the values array at the same index is
         * what gets stored, so the two arrays of a pair must keep the same length and order.
         */
        EditText    mainCommandInput, argumentsInput, customShellInput;
        LinearLayout customCommandLayout;
        CheckBox    customCommandCheck;
        Spinner     architectureSpinner, shellTypeSpinner;
        String[]    architectureLabels, architectureValues;
        String[]    shellTypeLabels, shellTypeValues;

        ViewFactory viewFactory = new ViewFactory();

        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        /**
         * Counts shell spinner selection events so the first one, raised by the initial setup, can
         * be skipped.
         */
        int selectionCount = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Builds the whole form in code: a scroll view holding the sections, with the custom
            // command fields in their own layout so they can be shown or hidden as one block.
            LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());

            ScrollView sv = viewFactory.createScrollView(getActivity());
            LinearLayout svLayout = viewFactory.createVerticalLayout(getActivity());
            svLayout.setPadding(
                    NetworkUtils.dpToPx(getActivity(), 10), 0,
                    NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(svLayout);
            mainLayout.addView(sv);

            customCommandLayout = viewFactory.createVerticalLayout(getActivity());

            svLayout.addView(viewFactory.createSectionHeader(getActivity(), "Shell architecture"));

            architectureLabels = new String[]{
                    "Automatic", "arm64-v8a", "armeabi", "armeabi-v7a",
                    "mips", "mips64", "x86", "x86_64", "ARM type 1", "ARM type 2", "X86 type 1"};
            architectureValues = new String[]{
                    "", "arm64-v8a_v1", "armeabi_v1", "armeabi-v7a_v1",
                    "mips_v1", "mips64_v1", "x86_v1", "x86_64_v1", "arm1", "arm2", "x861"};
            architectureSpinner = viewFactory.createSpinner(getActivity(), architectureLabels);
            svLayout.addView(architectureSpinner);
            // Selects the entry whose stored value matches the record; for example "x86_v1" sits
            // at index 6, so the spinner shows "x86". A value not in the list leaves the spinner
            // on its first item.
            for (int i = 0; i < architectureValues.length; i++) {
                if (architectureValues[i].equals(servers._telnet_execlibuse_architecture)) {
                    architectureSpinner.setSelection(i);
                    break;
                }
            }

            shellTypeLabels = new String[]{
                    "Auto",
                    "/system/bin/sh", "/system/bin/ash", "/system/bin/hush", "/system/bin/su (root)",
                    "/system/xbin/sh", "/system/xbin/ash", "/system/xbin/hush", "/system/xbin/su (root)",
                    "BusyBox sh", "BusyBox ash", "BusyBox hush", "BusyBox su (root)", "Custom"};
            shellTypeValues = new String[]{
                    "auto",
                    "internal_systembin_sh_1", "internal_systembin_ash_1",
                    "internal_systembin_hush_1", "internal_systembin_su_1",
                    "internal_systemxbin_sh_1", "internal_systemxbin_ash_1",
                    "internal_systemxbin_hush_1", "internal_systemxbin_su_1",
                    "busybox_sh_1", "busybox_ash_1", "busybox_hush_1", "busybox_su_1", "custom_1"};

            svLayout.addView(viewFactory.createSpacer(getActivity()));
            svLayout.addView(viewFactory.createSectionHeader(getActivity(), "Shell type"));

            shellTypeSpinner = viewFactory.createSpinner(getActivity(), shellTypeLabels);
            svLayout.addView(shellTypeSpinner);
            // The listener is attached before the initial selection below, which is why its first
            // event is skipped; customShellInput is only created further down, and the try blocks
            // cover the case where it is not there yet.
            shellTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first event comes from the initial setup and is skipped
                    try {
                        if (selectionCount == 0) { selectionCount++; return; }
                    } catch (Exception e) {}
                    try {
                        // Only the "custom_1" value (label "Custom") reveals the custom shell
                        // field; any other choice hides it again while its text stays in place.
                        if (shellTypeValues[position].equals("custom_1"))
                            customShellInput.setVisibility(View.VISIBLE);
                        else
                            customShellInput.setVisibility(View.GONE);
                    } catch (Exception e) {}
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Same value-to-index lookup as for the architecture; for example "busybox_ash_1"
            // matches index 10, shown as "BusyBox ash".
            for (int i = 0; i < shellTypeValues.length; i++) {
                if (shellTypeValues[i].equals(servers.general_shell_type)) {
                    shellTypeSpinner.setSelection(i);
                    break;
                }
            }

            // The custom shell field is filled from general_shell_custom whether or not it is
            // visible, so switching back to "Custom" shows the stored path.
            customShellInput = viewFactory.createEditText(getActivity(), servers.general_shell_custom);
            svLayout.addView(customShellInput);
            // The starting visibility comes from the stored type rather than from the listener,
            // because the listener ignores its first event.
            if (!servers.general_shell_type.equals("custom_1"))
                customShellInput.setVisibility(View.GONE);

            svLayout.addView(viewFactory.createSpacer(getActivity()));
            svLayout.addView(viewFactory.createSectionHeader(getActivity(), "Custom shell"));

            customCommandCheck = viewFactory.createCheckBox(getActivity(),
                    "Set custom shell start commands (advanced)",
                    servers._telnet_command_custom);
            svLayout.addView(customCommandCheck);
            // Turning the option on shows a hint and reveals the command fields; turning it off
            // only hides them, and the typed commands remain and are still saved.
            customCommandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // && binds tighter than ||, so root is checked on this device through
                        // RootUtils when connectInfo is null, and otherwise taken from
                        // connectInfo._info_isrooted.
                        if (connectInfo == null && RootUtils.isDeviceRooted(getActivity()) || connectInfo != null && connectInfo._info_isrooted) {
                            // Check if su is available
                            String suLoc = "/system/bin/su";
                            if (connectInfo == null) {
                                // Every path is tried with no break, so the last one where su
                                // exists wins: if both /sbin/su and /system/xbin/su exist, suLoc
                                // ends as /system/xbin/su, and if none exists it stays
                                // "/system/bin/su".
                                String[] searchPaths = new String[]{
                                        "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                                        "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                                for (String path : searchPaths) {
                                    if (new File(path + "su").exists())
                                        suLoc = path + "su";
                                }
                            } else {
                                // When connectInfo is given, the su location comes from it instead
                                // of from a file search on this device.
                                suLoc = connectInfo._info_sufoundsinglelocation;
                            }
                            NetworkUtils.showAlert(getActivity(), "Information",
                                    "Here you can customize the commands used to request a shell on connection. When you want all users have root immediately on login you can change the main command '/system/bin/sh' to '" + suLoc + "'.");
                        } else {
                            NetworkUtils.showAlert(getActivity(), "Information", "Here you can customize the commands used to request a shell on connection.");
                        }
                        customCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        customCommandLayout.setVisibility(View.GONE);
                    }
                }
            });
            // The command block starts hidden unless the record already uses custom commands,
            // matching the check box's starting state.
            if (!servers._telnet_command_custom)
                customCommandLayout.setVisibility(View.GONE);
            svLayout.addView(customCommandLayout);

            customCommandLayout.addView(viewFactory.createSpacer(getActivity()));
            customCommandLayout.addView(viewFactory.createTextView(getActivity(), "Main command"));
            // Both command fields are filled from the record, so the current commands survive even
            // while the block is hidden.
            mainCommandInput = viewFactory.createEditText(getActivity(), servers._telnet_command_main);
            customCommandLayout.addView(mainCommandInput);

            customCommandLayout.addView(viewFactory.createSpacer(getActivity()));
            customCommandLayout.addView(viewFactory.createTextView(getActivity(), "Arguments"));
            argumentsInput = viewFactory.createEditText(getActivity(), servers._telnet_command_arguments);
            customCommandLayout.addView(argumentsInput);

            return mainLayout;
        }

        /**
         * Loads the shared record and connection info under the same keys the activity put in its
         * bundle, before the view is built; if no record can be read a new empty one is used, so
         * onCreateView does not dereference null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers      = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo  = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {}
            if (servers == null)
                servers = new DataSaveServers();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Checks run in a fixed order and stop at the first failure, which is shown as a message;
         * text is trimmed, so a field of only spaces counts as empty. The custom shell check looks
         * at the selected value, not at the field's visibility. An exception, such as a control
         * still being null, is reported and also counts as an error.
         */
        public boolean hasValidationErrors() {
            try {
                if (customCommandCheck.isChecked() && mainCommandInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid main command on the 'Specific' tab.");
                    return true;
                }
                if (customCommandCheck.isChecked() && argumentsInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom argument on the 'Specific' tab.");
                    return true;
                }
                if (shellTypeValues[shellTypeSpinner.getSelectedItemPosition()].equals("custom_1")
                        && customShellInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid custom shell on the 'Specific' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares each control with the stored record, using the selected value rather than its
         * label and trimmed text for the fields; the first difference returns true, and an
         * exception counts as no change.
         */
        public boolean hasChanges() {
            try {
                if (!architectureValues[architectureSpinner.getSelectedItemPosition()].equals(servers._telnet_execlibuse_architecture))
                    return true;
                if (!shellTypeValues[shellTypeSpinner.getSelectedItemPosition()].equals(servers.general_shell_type))
                    return true;
                if (!customShellInput.getText().toString().trim().equals(servers.general_shell_custom))
                    return true;
                if (customCommandCheck.isChecked() != servers._telnet_command_custom)
                    return true;
                if (!mainCommandInput.getText().toString().trim().equals(servers._telnet_command_main))
                    return true;
                if (!argumentsInput.getText().toString().trim().equals(servers._telnet_command_arguments))
                    return true;
                return false;
            } catch (Exception e) {}
            return false;
        }

        /**
         * Writes the current control values into the given record and returns that same object, so
         * saveServer can ignore the return value. If something throws partway, fields set before
         * that point keep their new values and the rest keep their old ones.
         */
        public DataSaveServers applyValues(DataSaveServers server) {
            try {
                server.general_shell_type      = shellTypeValues[shellTypeSpinner.getSelectedItemPosition()];
                server.general_shell_custom    = customShellInput.getText().toString().trim();
                server._telnet_execlibuse_architecture = architectureValues[architectureSpinner.getSelectedItemPosition()];
                server._telnet_command_custom  = customCommandCheck.isChecked();
                server._telnet_command_main    = mainCommandInput.getText().toString().trim();
                server._telnet_command_arguments = argumentsInput.getText().toString().trim();
            } catch (Exception e) {}
            return server;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the one onOptionsItemSelected treats as Save.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only after every tab passes validation; the home button takes the same path as
        // Back.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) saveServer();
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void saveServer() {
        try {
            // The seven fragments are found by pager id and page index, so each cast depends on
            // the tab order fixed in onCreate.
            ServerGeneralFragment    tab1 = (ServerGeneralFragment)    getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment         tab2 = (SpecificFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment      tab3 = (SslSettingsFragment)       getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment        tab4 = (UsersListFragment)         getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment         tab5 = (IpFilterFragment)          getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment    tab6 = (StartStopListFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment    tab7 = (NotificationsFragment)     getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            // Tabs write into serverData in page order, so if two tabs set the same field the
            // later tab's value is the one kept. On an exception the message is shown and the
            // activity stays open, with serverData possibly already partly updated.
            tab1.applyFormTo(serverData);
            tab2.applyValues(serverData);
            tab3.applySslSettings(serverData);
            tab4.shareUsers(serverData);
            tab5.copyAllowedIps(serverData);
            tab6.shareStartStopRules(serverData);
            tab7.attachNotifications(serverData);

            // Only a created time below 1, such as 0, is replaced with the current time in
            // milliseconds; any other value is kept, while statistics_edited is refreshed on every
            // save.
            if (serverData.statistics_created < 1)
                serverData.statistics_created = new Date().getTime();
            serverData.statistics_edited = new Date().getTime();

            // The caller receives the updated record together with the server type as the result.
            Intent data = new Intent();
            data.putExtra("_DataSaveServers", serverData);
            data.putExtra("_servertype", serverType);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
            return;
        }
    }

    /**
     * With no unsaved changes the activity closes at once as cancelled. Otherwise a dialog offers
     * Save, which still validates and leaves the activity open if a tab fails, or Disregard, which
     * closes as cancelled; dismissing the dialog keeps the editor open.
     */
    public void closeWithPrompt() {
        if (hasUnsavedChanges())
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors())
                                saveServer();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
