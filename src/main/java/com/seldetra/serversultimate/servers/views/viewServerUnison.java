/*
 * Lets the user edit the settings of one Unison server entry across four tabs, and returns the
 * edited record to the caller. On creation the activity reads the device info record, the server
 * record, the mini server list and the settings from the launch intent or from saved state. When
 * no server record is given it builds a new one with port and root defaults, and it may warn once
 * that the device is not ARM based. The same Bundle goes to the four tab fragments, which are
 * later found again by pager index to validate, detect changes and write their values into the
 * record. Saving stamps the statistics and returns the record with RESULT_OK; closing with unsaved
 * changes asks whether to save or discard.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Records are filled in onCreate, saved in onSaveInstanceState, and handed to every tab in one
 * Bundle; saveServers writes the tabs' values back into servers before returning it.
 */
public class viewServerUnison extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The same helper builds the non-ARM dialog and has its dontShowAgainBox read in the Continue
     * handler, so one instance must do both.
     */
    ServerBrowser dialogHelper = new ServerBrowser();
    TabPagerAdapter pagerAdapter;
    ViewPager pager;
    PrefsStore prefs;

    /**
     * Optional device info record; when non-null, its _info_isrooted and _info_cpuabi decide the
     * root default and ARM check in place of local detection.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; onCreate guarantees it is non-null before the tabs are added.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Passed to ServerTypes.applyPortSettings when a new record is built and to every tab; an
     * empty list replaces null.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    String serverTitle = "Unison Server";
    /**
     * Written into general_servertype of a newly built record and returned under "_servertype" on
     * save.
     */
    String serverType = "unison1";

    /**
     * The tab at pager index 1, holding the root, start command, version and temp file options;
     * its widgets are created in onCreateView, so hasChanges, hasInvalidCustomCommand and saveToServers
     * need onCreateView to have run.
     */
    public static class SpecificTabFragment extends Fragment {
        CheckBox useRootCheckBox;
        Spinner versionSpinner;
        CheckBox deleteTempFilesCheckBox;

        // Custom start command
        CheckBox customCommandEnabled;
        EditText customCommandInput;
        LinearLayout customCommandLayout;

        /**
         * Parallel arrays: spinner position i shows versionLabels[i] and stores versionValues[i],
         * so both must keep the same length and order.
         */
        String[] versionLabels;
        String[] versionValues;

        ServerBrowser dialogHelper = new ServerBrowser();
        ViewFactory viewFactory = new ViewFactory();
        /**
         * Filled from the fragment's Bundle in onCreate; onCreateView reads servers fields directly, so servers
         * must be non-null by then, which onCreate ensures once it has run.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        public SpecificTabFragment() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds totalLayout holding a ScrollView holding generalLayout, with 10 dp converted
            // to pixels as left and right padding.
            LinearLayout totalLayout = viewFactory.createVerticalLayout(getActivity());
            ScrollView scrollView = viewFactory.createScrollView(getActivity());
            LinearLayout generalLayout = viewFactory.createVerticalLayout(getActivity());
            generalLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(generalLayout);
            totalLayout.addView(scrollView);

            // Root
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "Root"));

            // The initial check state comes from the stored record, before any listener is
            // attached.
            useRootCheckBox = viewFactory.createCheckBox(getActivity(), "Use root when starting", servers.general_useroot);
            generalLayout.addView(useRootCheckBox);

            // Attached after the initial state, so building the view shows no alert. Checking
            // warns when connectInfo reports no root, or when there is no connectInfo and
            // RootUtils finds none; with connectInfo present, local detection is skipped.
            // Unchecking always shows the port forwarding note.
            useRootCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
                            if (connectInfo != null) {
                                if (!connectInfo._info_isrooted) {
                                    // Info taken and NOT rooted
                                    NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
                                }
                            }
                        } else {
                            // Root not detected
                            NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
                        }
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "Root has been disabled. However, if you enabled using root for port forwarding on the 'General' tab root will be used.");
                    }
                }
            });

            generalLayout.addView(viewFactory.createSpacer(getActivity()));

            // Custom start command
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));

            customCommandEnabled = viewFactory.createCheckBox(getActivity(), "Enable custom start command", servers._unison_customstartcommand_enable);
            generalLayout.addView(customCommandEnabled);

            // The listener refers to customCommandLayout, created a few lines below; it only runs
            // on a later change of check state, by which time the field is set.
            customCommandEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        customCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        customCommandLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Spacer, label and input sit in one layout so a single visibility switch shows or
            // hides them all.
            customCommandLayout = viewFactory.createVerticalLayout(getActivity());

            customCommandLayout.addView(viewFactory.createSpacer(getActivity()));
            customCommandLayout.addView(viewFactory.createTextView(getActivity(), "Custom start command"));
            customCommandInput = viewFactory.createEditText(getActivity(), servers._unison_customstartcommand_data);
            customCommandLayout.addView(customCommandInput);

            // Initial visibility mirrors the stored flag, matching what the listener would set.
            if (servers._unison_customstartcommand_enable) {
                customCommandLayout.setVisibility(View.VISIBLE);
            } else {
                customCommandLayout.setVisibility(View.GONE);
            }

            generalLayout.addView(customCommandLayout);

            generalLayout.addView(viewFactory.createSpacer(getActivity()));

            // Version
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "Version"));

            versionLabels = new String[]{
                    "Version 2.40.102",
            };
            versionValues = new String[]{
                    "2.40.102",
            };
            versionSpinner = viewFactory.createSpinner(getActivity(), versionLabels);
            generalLayout.addView(versionSpinner);

            // Selects the index whose value equals the stored version, e.g. "2.40.102" matches i =
            // 0. With no match nothing is selected explicitly, and saving then writes whatever
            // value the spinner's current position maps to.
            for (int i=0; i<versionValues.length; i++) {
                if (versionValues[i].equals(servers._unison_version_data)) {
                    // Selected
                    versionSpinner.setSelection(i);
                    break;
                }
            }

            generalLayout.addView(viewFactory.createSpacer(getActivity()));

            // Other
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "Other"));

            // Initial state is read from _unison_deletetempfilesafterstop_enable, which
            // saveToServers writes back.
            deleteTempFilesCheckBox = viewFactory.createCheckBox(getActivity(), "Enable delete all temporary files on stop server", servers._unison_deletetempfilesafterstop_enable);
            generalLayout.addView(deleteTempFilesCheckBox);

            return totalLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Any failure while reading the Bundle is swallowed and leaves the fields null;
            // servers is then replaced by a new record, connectInfo stays null.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
                servers = new DataSaveServers();
            }
        }

        /**
         * Returns true when the tab is invalid. The check uses isShown, so an empty command is
         * only rejected while the input is on screen; with the custom command disabled the layout
         * is GONE and any text passes. Example: box checked and text "   " trims to "", shows the
         * alert and returns true. Any exception also counts as invalid, with its message shown.
         */
        public boolean hasInvalidCustomCommand() {
            try {
                if (customCommandInput.isShown() && customCommandInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom start command on the 'Specific' tab.");

                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares each widget with the stored record and returns true at the first difference.
         * The text is trimmed before comparing, and saveToServers stores it trimmed, so adding
         * only surrounding spaces is not a change. An exception, such as widgets not yet created,
         * makes it report no changes.
         */
        public boolean hasChanges() {
            try {
                if (useRootCheckBox.isChecked() != servers.general_useroot) {
                    return true;
                }
                if (customCommandEnabled.isChecked() != servers._unison_customstartcommand_enable) {
                    return true;
                }
                if (!customCommandInput.getText().toString().trim().equals(servers._unison_customstartcommand_data)) {
                    return true;
                }
                if (!(versionValues[versionSpinner.getSelectedItemPosition()]).equals(servers._unison_version_data)) {
                    return true;
                }
                if (deleteTempFilesCheckBox.isChecked() != servers._unison_deletetempfilesafterstop_enable) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes into the record passed in and returns that same object. If a step throws, the
         * fields already written stay changed and the rest keep their old values.
         */
        public DataSaveServers saveToServers(DataSaveServers servers) {
            try {
                servers._unison_customstartcommand_enable = customCommandEnabled.isChecked();
                servers._unison_customstartcommand_data = customCommandInput.getText().toString().trim();
                servers.general_useroot = useRootCheckBox.isChecked();
                servers._unison_version_data = versionValues[versionSpinner.getSelectedItemPosition()];
                servers._unison_deletetempfilesafterstop_enable = deleteTempFilesCheckBox.isChecked();
            } catch (Exception e) {
            }

            return servers;
        }
    }

    /**
     * Finds the four tab fragments by pager id and index 0 to 3, casting each to the type added at
     * that position, and returns true at the first tab reporting an error, so later tabs are not
     * checked. If a lookup yields null or a cast fails, the exception is shown and counted as an
     * error.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment fragment1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment fragment2 = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment fragment3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment fragment4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            // Check for errors
            if (fragment1.validateForm()) {
                return true;
            }
            // Specific
            if (fragment2.hasInvalidCustomCommand()) {
                return true;
            }
            // Start/Stop
            if (fragment3.hasErrors()) {
                return true;
            }
            // Notifications
            if (fragment4.checkRequirements()) {
                return true;
            }
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Uses the same lookups and returns true at the first tab with changes. Exceptions are
     * swallowed and give false, so closeWithPrompt then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragment1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment fragment2 = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment fragment3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment fragment4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            // General
            if (fragment1.hasFormChanges()) {
                return true;
            }
            // Specific
            if (fragment2.hasChanges()) {
                return true;
            }
            // Start/Stop
            if (fragment3.isModified()) {
                return true;
            }
            // Notifications
            if (fragment4.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
            // No error
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes prompt as the Home button.
        closeWithPrompt();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the first layout already uses it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        try {
            // Intent extras are read first; saved state below overrides them, and each of its
            // assignments replaces the value even with null when a key is absent, which the null
            // checks after it then repair.
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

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
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        // Only a newly built record gets the server type, port settings and root default; a record
        // passed in keeps its own values.
        if (servers == null) {
            servers = new DataSaveServers();

            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            // Root default: connectInfo decides when present, otherwise local detection. Example:
            // no connectInfo and a rooted device gives true; connectInfo with _info_isrooted false
            // gives false whatever the device.
            if (connectInfo != null || RootUtils.isDeviceRooted(this)) {
                if (connectInfo != null) {
                    if (connectInfo._info_isrooted) {
                        // Info taken AND rooted
                        servers.general_useroot = true;
                    } else {
                        // Info taken and NOT rooted
                        servers.general_useroot = false;
                    }
                } else {
                    // Root detected
                    servers.general_useroot = true;
                }
            } else {
                servers.general_useroot = false;
            }
        }
        // Without a settings record, defaults are created and the ARM check below is skipped
        // entirely.
        if (settings == null) {
            settings = new DataSaveSettings();
        } else {
            // Check
            String platform_current = "";
            // The ABI name comes from Build.CPU_ABI below API 21 and the first of
            // Build.SUPPORTED_ABIS from then on, lowercased for the "arm" test.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                platform_current = Build.CPU_ABI;
            } else {
                platform_current = Build.SUPPORTED_ABIS[0];
            }
            platform_current = platform_current.toLowerCase();

            boolean isArm = true;
            // With connectInfo present its _info_cpuabi decides and the local ABI is ignored;
            // without it, e.g. "arm64-v8a" counts as ARM and "x86_64" does not.
            if (connectInfo != null || platform_current.contains("arm")) {
                // we have the info or this is an ARM device
                if (connectInfo != null) {
                    // we have the info, so check for ARM
                    if (!connectInfo._info_cpuabi.toLowerCase().contains("arm")) {
                        platform_current = connectInfo._info_cpuabi.toLowerCase();
                        isArm = false;
                    }
                }
            } else {
                isArm = false;
            }

            if (!isArm) {
                // The warning shows unless the stored flag is true; only Continue stores the
                // checkbox state, so dismissing the dialog another way asks again next time.
                if (!this.prefs.getBoolean("unison1_fhiu4t4", false)) {
                    AlertDialog.Builder dialog = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '" + platform_current + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");

                    dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean state = dialogHelper.dontShowAgainBox.isChecked();
                            prefs.putBoolean("unison1_fhiu4t4", state);
                        }
                    });
                    dialog.show();
                }
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        // The fragment lookups are built from R.id.pager, so the pager must carry this id; an
        // offscreen limit of 20 keeps all four tab fragments alive so those lookups can find them.
        pager.setId(R.id.pager);
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerAdapter = new TabPagerAdapter(this, pager);

        // All four tabs get the same Bundle; their add order fixes the indexes 0 to 3 that the
        // lookups and casts rely on.
        Bundle data = new Bundle();
        data.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        data.putSerializable("_DataSaveServers", servers);
        data.putSerializable("_DataSaveServersMini_Array", miniServers);
        data.putSerializable("_DataSaveSettings", settings);

        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, data);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, data);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, data);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, data);

        // Restores the tab index stored under "tab" in onSaveInstanceState; failures leave the
        // default tab.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {	
        // Item id 3 is the id onOptionsItemSelected matches for Save.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	
        // Saves only when no tab reports an error; each failing check has already shown its alert,
        // so the activity simply stays open.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServers();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Called when the action bar's Home button is pressed.
            closeWithPrompt();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {	
        try {
            // Stores the current tab and the four records that onCreate restores when the activity
            // is recreated.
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
     * The tabs write into servers in tab order, then statistics_created is set only when below 1,
     * i.e. on the first save, while statistics_edited is set every time. Example: created 0
     * becomes the current time in milliseconds. The record and server type go back with RESULT_OK;
     * any exception shows an alert and keeps the activity open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragment1 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificTabFragment fragment2 = ((SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            StartStopListFragment fragment3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            NotificationsFragment fragment4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));

            fragment1.applyFormTo(servers);
            // Specific
            fragment2.saveToServers(servers);
            // Start/Stop and notifications
            fragment3.shareStartStopRules(servers);
            fragment4.attachNotifications(servers);
            
            // Update statistics
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * With changes, Save runs validation and saves only when it passes, otherwise the activity
     * stays open; Disregard and the no-change path both finish with RESULT_CANCELED and no data.
     * The dialog is cancelable, so dismissing it keeps the activity open.
     */
    public void closeWithPrompt() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
