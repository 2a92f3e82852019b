/*
 * Edits one VNC server entry on a screen with four tabs: General, Specific, Start/Stop and
 * Notifications. All four tabs receive one shared Bundle holding the server record, the optional
 * connected-device info, the mini server list and the settings. onCreate loads these objects from
 * the intent and then from saved state, fills defaults for a new record (server type by CPU ABI,
 * root use by root detection), builds the pager and shows first-start notices. SpecificTab is the
 * VNC page: it builds its controls from the record, then validates, detects changes and writes its
 * values back. Save and close find each tab by its pager position, so the tab order in onCreate
 * must match the indices 0 to 3 used later.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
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
 * The activity. Its fields servers, connectInfo, serversMini and settings are the state handed to
 * every tab and written back into saved state.
 */
public class viewServerVNC extends AppCompatActivity {

    /**
     * VNC-specific tab. Its controls are built from servers in a and read back by hasInvalidInput,
     * hasChanges and applyTo, which the activity calls after finding this fragment at pager
     * position 1.
     */
    public static class SpecificTab extends Fragment {
		
		ViewFactory viewBuilder = new ViewFactory();
		
        Spinner automaticTypeSpinner;
        CheckBox automaticRootEnabledCheckBox;
        LinearLayout automaticCustomCommandPanel;

        CheckBox manualCustomCommandEnabledCheckBox;
        EditText manualCustomCommandInput;

        /**
         * Record of a connected device, or null when none was passed. It decides rootedDevice in
         * onCreateView.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        /**
         * Counts initial spinner callbacks. The listener ignores a call while this is 0, then sets
         * it to 1.
         */
        int automaticTypeSpinnerInitCount = 0;

        /**
         * Display labels, parallel to automaticServerTypeValues: index i in one array matches
         * index i in the other, so both arrays must keep the same length and order.
         */
        String[] automaticServerTypeLabels = new String[] {
                "Server type 1 A (ARM)",
                "Server type 1 B (ARM)",
                "Server type 1 C (X86)",
                "Server type 1 D (X86)",
                "Server type 1 E (ARM)",
                "Server type 2 (ARM)",
                "Server type 3 (ARM)",
                "Server type 6 (ARMEABI)",
                "Server type 6 (ARMEABI-V7A)",
                "Server type 6 (MIPS)",
                "Server type 6 (x86)",
                "Server type 7 (x86)",
        };
        /**
         * Stored values for _vnc_servertype, indexed by spinner position. For example, position 2
         * gives androidvncserver3 for the label Server type 1 C (X86).
         */
        String[] automaticServerTypeValues = new String[] {
                "androidvncserver1",
                "androidvncserver2",
                "androidvncserver3",
                "androidvncserver4",
                "androidvncserver5",
                "fastdroidvnc1",
                "vncs1",
                "androidvncserver-type6-armeabi",
                "androidvncserver-type6-armeabi-v7a",
                "androidvncserver-type6-mips",
                "androidvncserver-type6-x86",
                "droidvnc7-x86"
        };

        /**
         * Whether the target device counts as rooted. It is set in a and used only to pick the
         * message in the root checkbox listener.
         */
        boolean rootedDevice = false;

        public SpecificTab ()
        {
            new ServerBrowser();
        }

        @Override
        public void onDestroy() {
            super.onDestroy ();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // mainLayout holds a ScrollView, which holds content with 10 dp side padding. Every
            // section below is added to content.
            LinearLayout mainLayout = viewBuilder.createVerticalLayout(getActivity());
            ScrollView mainPanel = viewBuilder.createScrollView(getActivity());
            LinearLayout content = viewBuilder.createVerticalLayout(getActivity());
            content.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            mainPanel.addView(content);
            mainLayout.addView(mainPanel);

            // Created early because the start-command listener toggles its visibility. It is
            // filled and added to content at the end of a.
            automaticCustomCommandPanel = viewBuilder.createVerticalLayout(getActivity());

            // With connected-device info, its _info_isrooted flag decides, and local root
            // detection is skipped by short-circuit. Without it, rootedDevice is true only when
            // RootUtils reports the local device rooted. onCreate uses the same rule for the
            // default of general_useroot.
            if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
                rootedDevice = connectInfo == null || connectInfo._info_isrooted;
            } else {
                rootedDevice = false;
            }

            content.addView(viewBuilder.createSectionHeader(getActivity(), "Server type"));
            automaticTypeSpinner = viewBuilder.createSpinner(getActivity(), automaticServerTypeLabels);
            content.addView(automaticTypeSpinner);
            automaticTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {
                    // The first call comes from the initial selection, not from the user
                    try {
                        // Skips the first selection event, which comes from the initial selection,
                        // so the port notice below appears only for later changes.
                        if (automaticTypeSpinnerInitCount==0) {
                            automaticTypeSpinnerInitCount++;
                            return;
                        }
                    } catch (Exception e) {}

                    try {
                        // Position 5 maps to fastdroidvnc1, the only value that triggers the
                        // fixed-port 5901 notice. Errors such as a position outside the array are
                        // swallowed.
                        if (automaticServerTypeValues[arg2].equals("fastdroidvnc1")) {
                            NetworkUtils.showAlert(getActivity(), "Information", "This VNC server type does not allow setting of the port and will run by default on port 5901.");
                        }
                    } catch (Exception e) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Selects the stored server type. If _vnc_servertype matches no value, the loop ends
            // without a call and the spinner keeps its first item. This needs servers already set
            // by onCreate.
            for (int i = 0; i < automaticServerTypeValues.length; i++) {
                if (automaticServerTypeValues[i].equals(servers._vnc_servertype)) {
                    automaticTypeSpinner.setSelection(i);
                    break;
                }
            }

            content.addView(viewBuilder.createSpacer(getActivity()));

            content.addView(viewBuilder.createSectionHeader(getActivity(), "Root"));
            automaticRootEnabledCheckBox = viewBuilder.createCheckBox(getActivity(), "Execute as root", servers.general_useroot);
            content.addView(automaticRootEnabledCheckBox);
            // Shows a note on each toggle: switching on while rootedDevice is false warns that the
            // server may fail, and switching off warns about framebuffer access. Switching on with
            // a rooted device shows nothing.
            automaticRootEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !rootedDevice) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Your device does not appear to have been rooted so when you try to start the server with this option enabled it might not work.");
                    } else if (!isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information","The server might not be able to read your framebuffer without root enabled (you need a rooted device for that).");
                    }
                }
            });

            content.addView(viewBuilder.createSpacer(getActivity()));

            content.addView(viewBuilder.createSectionHeader(getActivity(), "Start command"));
            manualCustomCommandEnabledCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable custom start command", servers._vnc_customstartcommand_enable);
            content.addView(manualCustomCommandEnabledCheckBox);
            // Keeps the command panel's visibility in step with the checkbox. hasInvalidInput
            // depends on this through isShown.
            manualCustomCommandEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing."
                                +" The variables surrounded by % will be replaced automatically.");
                        automaticCustomCommandPanel.setVisibility(View.VISIBLE);
                    } else {
                        automaticCustomCommandPanel.setVisibility(View.GONE);
                    }
                }
            });
            automaticCustomCommandPanel.addView(viewBuilder.createSpacer(getActivity()));
            automaticCustomCommandPanel.addView(viewBuilder.createTextView(getActivity(), "Custom start command"));
            manualCustomCommandInput = viewBuilder.createEditText(getActivity(), servers._vnc_customstartcommand_data);
            automaticCustomCommandPanel.addView(manualCustomCommandInput);
            // Sets the initial visibility from the stored enable flag, since the listener runs
            // only on later changes.
            if (servers._vnc_customstartcommand_enable) { automaticCustomCommandPanel.setVisibility(View.VISIBLE); } else { automaticCustomCommandPanel.setVisibility(View.GONE); }
            
            content.addView(automaticCustomCommandPanel);

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    		
    		try {
	    		if (getArguments()!=null) {
	    			servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
    				connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
	    		}
    		} catch (Exception e) {}
            
            if (servers == null) {
            	servers = new DataSaveServers();
            }
        }

        /**
         * Returns true, after showing an error, when the custom command panel is shown and its
         * trimmed text is empty; for example, a command of three spaces fails. Any exception also
         * counts as invalid input.
         */
        public boolean hasInvalidInput() {
            try {
                if (manualCustomCommandInput.isShown() && manualCustomCommandInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom start command on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares each control with the loaded record in turn and returns true at the first
         * difference; the command text is trimmed before comparing. An exception, such as controls
         * not yet built, returns false.
         */
        public boolean hasChanges() {
            try {
                    if (!automaticServerTypeValues[automaticTypeSpinner.getSelectedItemPosition()].equals(servers._vnc_servertype))
                        return true;
                    else if (automaticRootEnabledCheckBox.isChecked()!=servers.general_useroot)
                        return true;
                    else if (manualCustomCommandEnabledCheckBox.isChecked()!=servers._vnc_customstartcommand_enable)
                        return true;
                    else if (!manualCustomCommandInput.getText().toString().trim().equals(servers._vnc_customstartcommand_data))
                        return true;
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Copies the four control values into target and returns the same object. If an exception
         * occurs midway, fields already written stay written and the rest keep their old values.
         */
        public DataSaveServers applyTo(DataSaveServers target) {
            try {
                target._vnc_servertype = automaticServerTypeValues[automaticTypeSpinner.getSelectedItemPosition()];
                target.general_useroot = automaticRootEnabledCheckBox.isChecked();
                target._vnc_customstartcommand_enable = manualCustomCommandEnabledCheckBox.isChecked();
                target._vnc_customstartcommand_data = manualCustomCommandInput.getText().toString().trim();
            } catch (Exception e) {}

            return target;
        }
    }

    /**
     * Holds the two do-not-show-again flags for the first-start notices.
     */
    PrefsStore preferences;

    String title = "VNC Server";
    /**
     * Written into general_servertype for new records and returned as the _servertype result
     * extra.
     */
    String serverType = "vnc1";
    
    /**
     * Builds the notice dialogs and exposes the dontShowAgainBox checkbox that the Continue
     * handlers read.
     */
    ServerBrowser dialogs = new ServerBrowser();
    
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> serversMini = null;
    
    ViewPager mViewPager;
    TabPagerAdapter mTabsAdapter;
    

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before any content view exists.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        preferences = new PrefsStore(this);

        // Load server data from intent.
        try {
            // Intent extras are read first. When saved state exists, the next block replaces them
            // with what onSaveInstanceState stored.
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}
        
        // Sometimes Android restores the activity with savedInstanceState. Load server
        // data from bundle
        try {
            if (savedInstanceState!=null) {
                serversMini= (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        if (serversMini == null) {
            serversMini = new ArrayList ();
        }

        // A null record means a new server. Defaults are filled in here, including port settings
        // from ServerTypes.applyPortSettings, which also receives connectInfo and the existing
        // mini list.
        if (servers==null) {
            servers = new DataSaveServers();

            String cpuAbi = "";
            // Primary ABI of this device: Build.CPU_ABI below Lollipop, and the first entry of
            // Build.SUPPORTED_ABIS from Lollipop on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;
            } else {
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }

            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);

            // Choose the VNC server type based on the architecture of the local or
            // connected device.
            if (connectInfo!=null || !cpuAbi.toLowerCase().contains("x86")) {
                // With a connected device, only its _info_cpuabi matters; for example, x86_64
                // contains x86 and selects androidvncserver3. Without one, the else branch does
                // the same for a local x86 ABI. Otherwise _vnc_servertype keeps the value a new
                // DataSaveServers holds.
                if (connectInfo != null && connectInfo._info_cpuabi.toLowerCase().contains("x86")) {
                    servers._vnc_servertype = "androidvncserver3";
                }
            } else {
                servers._vnc_servertype = "androidvncserver3";
            }

            // Enable root, if root is available
            if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
                if (connectInfo==null || connectInfo._info_isrooted) {
                    servers.general_useroot = true;
                } else {
                    servers.general_useroot = false;
                }
            } else {
                servers.general_useroot = false;
            }
        }

        // Missing settings are replaced by defaults, so the tabs always receive a non-null object.
        if (settings==null) {
            settings = new DataSaveSettings();
        }


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        // Tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mViewPager = new ViewPager(this);
        // The same id R.id.pager is passed to NetworkUtils.getSwitcherTag for the tab lookups,
        // so the two must stay equal.
        mViewPager.setId(R.id.pager);
        // A limit of 20 exceeds the four tabs, so every tab fragment stays created. This lets the
        // position lookups in hasValidationErrors, hasUnsavedChanges and saveServers find all of
        // them.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);

        mTabsAdapter = new TabPagerAdapter(this, mViewPager);

        // One Bundle is shared by all four tabs, and each tab reads the objects under these keys.
        Bundle bundler = new Bundle();
        bundler.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundler.putSerializable("_DataSaveServers", servers);
        bundler.putSerializable("_DataSaveServersMini_Array", serversMini);
        bundler.putSerializable("_DataSaveSettings", settings);

        // Setup all tabs for app bar
        mTabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundler);
        // General is position 0, this tab 1, Start/Stop 2 and Notifications 3. The lookups cast by
        // these positions, so reordering the tabs breaks those casts.
        mTabsAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), com.seldetra.serversultimate.servers.views.viewServerVNC.SpecificTab.class, bundler);
        mTabsAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundler);
        mTabsAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundler);

        // Re-select the last selected tab if possible, show the warnings on first start
        // otherwise.
        if (savedInstanceState != null) {
            try {
                // Restores the tab index stored by onSaveInstanceState. On restore the first-start
                // notices are skipped.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        } else {
            // A device counted as rooted, by the same rule used for the root default, goes
            // straight to the general VNC notice and skips the not-rooted notice.
            if (connectInfo!=null || RootUtils.isDeviceRooted(this)) {
                if (connectInfo==null || connectInfo._info_isrooted) {
                    showRootWarning();
                    return;
                }
            }

            // Shows the not-rooted notice unless its flag was set earlier. Continue stores the
            // checkbox state as the flag and then calls showRootWarning, so both notices appear in
            // sequence.
            if (!preferences.getBoolean("vnc1_ret4re4", false)) {
                AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "It seems like your device isn't rooted so the VNC server will probably not work. Only continue if you know what you are doing.");
                alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final boolean checkBoxResult = dialogs.dontShowAgainBox.isChecked();
                        preferences.putBoolean("vnc1_ret4re4", checkBoxResult);

                        showRootWarning();
                    }
                });
                alert.show();
            } else {
                showRootWarning();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action matched in onOptionsItemSelected.
        MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when all tabs validate, and the item is consumed either way. The home
        // button goes through the same confirmation as back.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServers();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            closeWithConfirmation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeWithConfirmation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /* Saves all the objects when the activity is stopped */
        try {
            // Keys match those read in onCreate, so a restored activity gets these objects back
            // along with the selected tab.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the general VNC compatibility notice unless its flag is set. Continue saves the dialog
     * checkbox state as that flag, so leaving the box unchecked shows the notice again next time.
     */
    public void showRootWarning() {
        if (!preferences.getBoolean("vnc1_wer322334", false)) {
            AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "The VNC server will probably not work on your device. It is hard to support all devices since access to the screen buffer is not really uniform.\n\nJust give it a try and if it doesn't work please go to the 'Specific' tab and try another server type.");
            alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    final boolean checkBoxResult = dialogs.dontShowAgainBox.isChecked();
                    preferences.putBoolean("vnc1_wer322334", checkBoxResult);
                }
            });
            alert.show();
        }
    }

    /**
     * Checks the tabs in order and returns true at the first one reporting a problem; each tab
     * shows its own message. A missing fragment throws an exception here, which is reported and
     * counts as an error, so saving is blocked.
     */
    public boolean hasValidationErrors() {
        // Query for already existing fragments
        try {
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab fragment2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fragment3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fragment4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (fragment1.validateForm())
                return true;
            else if (fragment2.hasInvalidInput())
                return true;
            else if (fragment3.hasErrors())
                return true;
            else if (fragment4.checkRequirements())
                return true;
        } catch (Exception e){
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true at the first tab reporting changes. Any exception, such as a fragment not
     * found, is swallowed and returns false, which lets closeWithConfirmation finish without
     * asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            // Query for already existing fragments
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab fragment2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fragment3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fragment4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (fragment1.hasFormChanges())
                return true;
            else if (fragment2.hasChanges())
                return true;
            else if (fragment3.isModified())
                return true;
            else if (fragment4.hasChanges())
                return true;

        } catch (Exception e) {}

        return false;
    }

    /**
     * Each tab writes its values into the shared servers record in tab order. Timestamps are then
     * set and the record is returned to the caller.
     */
    public void saveServers() {
        try {
            // Query for already existing fragments
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab fragment2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fragment3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fragment4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            fragment1.applyFormTo(servers);
            fragment2.applyTo(servers);
            fragment3.shareStartStopRules(servers);
            fragment4.attachNotifications(servers);

            // Set the creation time if not already set and update the edit time
            if (servers.statistics_created < 1) {
                servers.statistics_created = new java.util.Date().getTime();
            }
            servers.statistics_edited = new java.util.Date().getTime();

            // Return the created/modified server and finish this activity
            Intent resultIntent = null;
            resultIntent = new Intent();
            // The caller receives the record under _DataSaveServers and the type string vnc1 under
            // _servertype.
            resultIntent.putExtra("_DataSaveServers", servers);
            resultIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, resultIntent);

            finish();
        } catch (Exception e){
            // On failure the activity stays open, so the user can correct the input and save
            // again.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    /**
     * With changes, asks whether to Save or Disregard. Save validates first and stays open on
     * errors; Disregard finishes with RESULT_CANCELED. Without changes, it finishes at once with
     * RESULT_CANCELED.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
