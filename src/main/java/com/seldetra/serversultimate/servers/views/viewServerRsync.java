/*
 * Edits one rsync server entry on a six-tab screen and returns the result to the activity that
 * opened it. onCreate takes the entry, an optional connectInfo describing the target device, the
 * list of other servers and the settings, either from the launching intent or from saved state. It
 * then gives all six tab fragments one shared argument bundle. The Specific tab,
 * SpecificTabFragment, holds the root, custom start command and custom config location options.
 * Saving runs hasInvalidInput over the tabs, then saveAndClose has every tab write into the same
 * servers object and returns it with RESULT_OK, while back and home go through confirmClose.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the entry being edited and its context; the tab fragments are looked up by pager position
 * whenever the activity validates, checks for changes or saves.
 */
public class viewServerRsync extends AppCompatActivity {
    String serverTitle = "Rsync Server";
    /**
     * Used as general_servertype for a new entry, as the prefix of both warning preference keys,
     * and as the _servertype result extra.
     */
    String serverType = "rsync1";

    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    PrefsStore preferences;
    /**
     * Builds the warning dialogs; each Continue handler reads its dontShowAgainBox to store the
     * user's choice.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    /**
     * When non-null, its _info_isrooted and _info_cpuabi flags replace the local root and CPU
     * checks; null means the local device is checked.
     */
    DataSaveServers connectInfo = null;
    /**
     * The entry under edit. The tabs write into it only in saveAndClose, so until then it keeps
     * the values the screen was opened with.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Summaries of the other servers, passed to ServerTypes.applyPortSettings for a new entry and
     * forwarded to the tabs; never null after onCreate.
     */
    ArrayList<DataSaveServersMini> serversMini = null;

    /**
     * Specific tab: builds its form from the servers copy in its arguments and reports back
     * through validate, hasChanges and saveTo, which the activity calls after finding this
     * fragment by pager position.
     */
    public static class SpecificTabFragment extends Fragment {
        ViewFactory viewBuilder = new ViewFactory();
        ServerBrowser fileBrowser = new ServerBrowser();
        CheckBox useRootCheckBox, customStartCheckBox, customConfigCheckBox;
        EditText startCommandEdit, configPathEdit;
        LinearLayout startCommandLayout, configPathLayout, configHintLayout;

        /**
         * Both are read from the fragment arguments in onCreate before the view is built; servers falls
         * back to a new DataSaveServers so onCreateView can always read its fields.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        /**
         * Kept so the file list handler and Cancel can close the dialog that bui.show() returned.
         */
        AlertDialog browseDialog = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Initialize layout
            LinearLayout topLayout = viewBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = viewBuilder.createScrollView(getActivity());
            LinearLayout contentLayout = viewBuilder.createVerticalLayout(getActivity());
            // Only horizontal padding of 10 dp is set; top and bottom stay 0.
            contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            scrollView.addView(contentLayout);
            topLayout.addView(scrollView);

            // The containers that get shown and hidden are created before any listener that
            // toggles them is attached.
            configPathLayout = viewBuilder.createVerticalLayout(getActivity());
            configHintLayout = viewBuilder.createVerticalLayout(getActivity());
            startCommandLayout = viewBuilder.createVerticalLayout(getActivity());

            // Root section
            contentLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Root"));
            useRootCheckBox = viewBuilder.createCheckBox(getActivity(), "Force use root to start the server", servers.general_useroot);
            contentLayout.addView(useRootCheckBox);
            useRootCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The warning appears only when the box is checked. Without connectInfo the
                    // local device is tested with RootUtils; with it, the stored _info_isrooted
                    // flag decides.
                    if (isChecked && connectInfo == null && !RootUtils.isDeviceRooted(getActivity())) {
                        NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                    } else if (isChecked && connectInfo != null && !connectInfo._info_isrooted) {
                        NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                    }
                }
            });

            contentLayout.addView(viewBuilder.createSpacer(getActivity()));

            // Custom start command section
            contentLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Start command"));
            customStartCheckBox = viewBuilder.createCheckBox(getActivity(), "Set custom start command", servers._rsync_customstartcommand_enable);
            contentLayout.addView(customStartCheckBox);
            customStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The alert says %-wrapped variables are replaced; the default command set
                        // in onCreate uses %port% and %locationconfig%.
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
                        startCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        startCommandLayout.setVisibility(View.GONE);
                    }
                }
            });

            startCommandEdit = viewBuilder.createEditText(getActivity(), servers._rsync_customstartcommand_data);
            startCommandLayout.addView(startCommandEdit);
            contentLayout.addView(startCommandLayout);

            // The listener fires only on later changes, so the starting visibility must be set
            // here from the stored flag.
            if (!servers._rsync_customstartcommand_enable) {
                startCommandLayout.setVisibility(View.GONE);
            }

            contentLayout.addView(viewBuilder.createSpacer(getActivity()));

            // Custom config section
            contentLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Config location"));
            customConfigCheckBox = viewBuilder.createCheckBox(getActivity(), "Set custom location config file", servers._rsync_customlocationconfig_enable);
            contentLayout.addView(customConfigCheckBox);
            customConfigCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The message names the options on other tabs that stop applying once a
                        // custom config file is used.
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPort\nBacklog\nListen on network interface\nUse root for internal port forwarding\nModules\nUsers");
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    }
                    // The path row and the hint row swap, so exactly one of them is visible after
                    // each toggle.
                    if (isChecked) {
                        configPathLayout.setVisibility(View.VISIBLE);
                        configHintLayout.setVisibility(View.GONE);
                    } else {
                        configPathLayout.setVisibility(View.GONE);
                        configHintLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            configPathEdit = viewBuilder.createEditText(getActivity(), servers._rsync_customlocationconfig_data);
            configPathLayout.addView(configPathEdit);

            // Opens the file dialog from BrowseButtonListener, which writes the chosen path into
            // configPathEdit.
            Button browseButton = viewBuilder.createWeightedButton(getActivity());
            browseButton.setText("Browse");
            browseButton.setOnClickListener(new BrowseButtonListener());
            configPathLayout.addView(browseButton);

            contentLayout.addView(configPathLayout);

            // Same rule as the start command: the starting state is set once from the stored flag,
            // and the hint row is hidden while the custom path is on.
            if (!servers._rsync_customlocationconfig_enable) {
                configPathLayout.setVisibility(View.GONE);
            } else {
                configHintLayout.setVisibility(View.GONE);
            }

            // With connectInfo present, the path field cannot be typed into, which leaves the
            // Browse dialog to set it.
            if (connectInfo != null) {
                configPathEdit.setEnabled(false);
                configPathEdit.setEnabled(false);
            }

            // Return the top layout
            return topLayout;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null){
                    servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {}
            if (servers == null) servers = new DataSaveServers();
        }

        /**
         * Returns true when the tab is invalid, the same convention as the other tabs' checks in
         * hasInvalidInput. The start command is checked first, so with both boxes on and both
         * fields blank only the start command error is shown. A field holding '   ' trims to ''
         * and fails.
         */
        public boolean validate(){
            try {
                if (customStartCheckBox.isChecked() && startCommandEdit.getText().toString().trim().equals("")){
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Specific' tab.");
                    return true;
                }
                if (customConfigCheckBox.isChecked() && configPathEdit.getText().toString().trim().equals("")){
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid config location on the 'Specific' tab.");
                    return true;
                }
                return false;
            }catch (Exception e){
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares each view with the stored entry, using trimmed text the way saveTo stores it,
         * and returns true at the first difference. If a view is missing, the exception is
         * swallowed and the tab reports no changes.
         */
        public boolean hasChanges(){
            try {
                if (useRootCheckBox.isChecked() != servers.general_useroot)
                    return true;
                if (customStartCheckBox.isChecked() != servers._rsync_customstartcommand_enable)
                    return true;
                if (!startCommandEdit.getText().toString().trim().equals(servers._rsync_customstartcommand_data))
                    return true;
                if (customConfigCheckBox.isChecked() != servers._rsync_customlocationconfig_enable)
                    return true;
                if (!configPathEdit.getText().toString().trim().equals(servers._rsync_customlocationconfig_data))
                    return true;
            }catch (Exception e){}
            return false;
        }

        /**
         * Writes the five form values into the given object and returns that same object; the
         * activity passes its own servers, so the update happens in place. Text is trimmed, so '
         * /sdcard/rsync.conf ' is stored as '/sdcard/rsync.conf'. If a step throws, the fields
         * after it keep their earlier values.
         */
        public DataSaveServers saveTo(DataSaveServers servers){
            try {
                servers.general_useroot = useRootCheckBox.isChecked();
                servers._rsync_customstartcommand_enable = customStartCheckBox.isChecked();
                servers._rsync_customstartcommand_data = startCommandEdit.getText().toString().trim();
                servers._rsync_customlocationconfig_enable = customConfigCheckBox.isChecked();
                servers._rsync_customlocationconfig_data = configPathEdit.getText().toString().trim();
            }catch (Exception e){}
            return servers;
        }

        /**
         * Shows a save-file dialog that starts from the current custom config path with the
         * suggested name rsyncconfig.conf, passing connectInfo along. A path is chosen either by
         * tapping a file in the list or by typing a name and pressing Save here.
         */
        final class BrowseButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Show alert
                AlertDialog.Builder bui = fileBrowser.createSaveFileDialog(getActivity(), "Save", "rsyncconfig.conf", null, servers._rsync_customlocationconfig_data, connectInfo);

                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // fileItems and filePaths share the list position as their index.
                        DataOther fileItem = fileBrowser.fileItems.get(position);
                        // Folders open in place; if browsing by the item's path throws, the path
                        // string at the same position is tried instead.
                        if (!fileItem._filelist_file_isfile){
                            try {
                                fileBrowser.browseFolder(fileItem._filelist_file_path);
                            }catch (Exception e){
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            // Tapping a file takes its full path and closes the dialog at once.
                            String filepath = fileBrowser.filePaths.get(position);

                            // Set filename
                            configPathEdit.setText(filepath);

                            if (browseDialog != null) browseDialog.dismiss();
                        }
                    }
                });

                bui.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The path is the current directory joined directly to the typed name,
                        // with no separator added here. A current dir of '/sdcard/' and the name
                        // 'rsyncconfig.conf' give '/sdcard/rsyncconfig.conf'.
                        String filename = fileBrowser.filenameField.getText().toString();
                        String filepath =  fileBrowser.getCurrentDir() + filename;

                        // Set filename
                        configPathEdit.setText(filepath);
                    }
                });

                bui.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (browseDialog != null) browseDialog.dismiss();
                    }
                });

                // Stored in browseDialog so the handlers above can dismiss it.
                browseDialog = bui.show();
            }
        }
    }

    /**
     * Returns true when any tab has an error. Tabs are checked in pager order and the check stops
     * at the first failure, so only that tab's message is shown. Each tab is found in the fragment
     * manager by the tag NetworkUtils.getSwitcherTag builds from the pager id and position.
     */
    public boolean hasInvalidInput(){
        try{
            ServerGeneralFragment tab1 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment tab2 = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment tab3 = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment tab4 = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment tab5 = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment tab6 = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // General
            if (tab1.validateForm()){
                return true;
            }
            // Specific
            if (tab2.validate()){
                return true;
            }
            // Modules
            if (tab3.checkRequirements()){
                return true;
            }
            // Users
            if (tab4.validateUsers()){
                return true;
            }
            // Start/stop
            if (tab5.hasErrors()){
                return true;
            }
            // Notifications
            if (tab6.checkRequirements()){
                return true;
            }

        }catch (Exception e){
            // A missing tab or any other failure shows the error and counts as invalid, so nothing
            // is saved.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as one tab reports a change. Failures are swallowed and end in false,
     * and the screen then closes without asking.
     */
    public boolean hasUnsavedChanges(){
        try{
            ServerGeneralFragment tab1 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment tab2 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment tab3 = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment tab4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if(tab1.hasFormChanges()) return true;
            if(tab2.hasChanges()) return true;
            if(tab3.hasChanges()) return true;
            if(tab4.isModified()) return true;
            if(tab5.isModified()) return true;
            if(tab6.hasChanges()) return true;
        }catch (Exception e){}
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-disregard prompt as the home button.
        confirmClose();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the views created afterwards use it.
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

        preferences = new PrefsStore(this);

        try{
            // Intent extras are read first; saved state, if present, overwrites them below, so a
            // recreated activity keeps its own copies. Read failures are ignored and the null
            // checks below fill in defaults.
            if (getIntent().getExtras()!=null){
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        }catch (Exception e){}

        if (savedInstanceState!=null){
            try{
                serversMini = (ArrayList)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            }catch (Exception e){}
        }

        if (serversMini == null) serversMini = new ArrayList<DataSaveServersMini>();

        // A new entry gets this screen's server type and port settings from
        // ServerTypes.applyPortSettings, based on connectInfo and the other servers. It also gets
        // a default start command whose %port% and %locationconfig% markers the Specific tab's
        // alert says are replaced automatically.
        if (servers== null){
            servers = new DataSaveServers();
            servers.general_servertype = this.serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
            servers._rsync_customstartcommand_data = "--daemon --port %port% --config %locationconfig%";
        }

        if (settings== null) settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(this.serverTitle);
        // Tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager takes the fixed id R.id.pager, which the tab lookups use when building each
        // fragment tag.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 covers all six pages, so every tab fragment stays attached while another
        // tab is shown, and the lookups in the validate, change and save methods can find it.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        this.pagerAdapter = new TabPagerAdapter(this, pager);

        // One bundle serves as the arguments of all six tabs, and each tab reads the same four
        // keys.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
        bundle.putSerializable("_DataSaveServers", this.servers);
        bundle.putSerializable("_DataSaveServersMini_Array", this.serversMini);
        bundle.putSerializable("_DataSaveSettings", this.settings);

        // General
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, bundle);
        // Specific
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        pagerAdapter.addTab(specificTab, SpecificTabFragment.class, bundle);
        // Modules
        ActionBar.Tab modulesTab = getSupportActionBar().newTab();
        modulesTab.setText("Modules");
        pagerAdapter.addTab(modulesTab, OtherFragment.class, bundle);
        // Users
        ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        pagerAdapter.addTab(usersTab, UsersListFragment.class, bundle);
        // Start/stop
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        pagerAdapter.addTab(startStopTab, StartStopListFragment.class, bundle);
        // Notifications
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, bundle);


        // On recreation only the selected tab is restored, from the 'tab' value stored in
        // onSaveInstanceState; the ABI and root warnings appear only on first creation.
        if (savedInstanceState!=null){
            try{
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            }catch (Exception e){}
        } else {
            String detdeviceabi;
            // Build.CPU_ABI is used below API 21; from 21 the first entry of SUPPORTED_ABIS is the
            // preferred ABI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                detdeviceabi = Build.CPU_ABI;
            } else {
                detdeviceabi = Build.SUPPORTED_ABIS[0];
            }
            // Lowercased so 'arm' matches: 'arm64-v8a' or 'armeabi-v7a' go straight to
            // showRootWarning, while 'x86_64' leads to the information dialog.
            detdeviceabi = detdeviceabi.toLowerCase();
            // With connectInfo present, the connected device's _info_cpuabi decides whether the
            // dialog appears, instead of the local ABI.
            if (connectInfo!= null || detdeviceabi.contains("arm")){
                if (connectInfo!= null && !connectInfo._info_cpuabi.toLowerCase().contains("arm")){
                    final String detdeviceabi_final = connectInfo._info_cpuabi;
                    // The dialog is skipped once the stored flag is true; Continue sets the flag
                    // to the state of the don't-show-again box.
                    if (!preferences.getBoolean(serverType + "_df4r", false)){
                        AlertDialog.Builder builder1 = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '"+detdeviceabi_final+"' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                        builder1.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                boolean dontaskagain = dialogHelper.dontShowAgainBox.isChecked();
                                preferences.putBoolean(serverType + "_df4r", dontaskagain);
                                // The root warning follows only after Continue is pressed, so the
                                // two dialogs never appear together.
                                showRootWarning();
                            }
                        });
                        builder1.show();
                    } else {
                        showRootWarning();
                    }
                } else {
                    showRootWarning();
                }
            } else {
                final String detdeviceabi_final = detdeviceabi;
                if (!preferences.getBoolean(serverType + "_df4r", false)){
                    AlertDialog.Builder builder1 = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '"+detdeviceabi_final+"' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                    builder1.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            boolean dontaskagain = dialogHelper.dontShowAgainBox.isChecked();
                            preferences.putBoolean(serverType + "_df4r", dontaskagain);
                            showRootWarning();
                        }
                    });
                    builder1.show();
                } else {
                    showRootWarning();
                }
            }
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adds the Save item with id 3, which case 3 below handles.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case 3:
                // Saves only if every tab passes validation; otherwise the failing tab's error
                // stays on screen and the activity stays open.
                if (!hasInvalidInput()) saveAndClose();
                return true;
            // The up button in the action bar uses the same prompt as Back.
            case android.R.id.home:
                confirmClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab and the four objects that onCreate reads back; edits in the tab
        // views are not copied into servers here.
        try{
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
            outState.putSerializable("_DataSaveServers", this.servers);
            outState.putSerializable("_DataSaveServersMini_Array", this.serversMini);
            outState.putSerializable("_DataSaveSettings", this.settings);
        }catch (Exception e){}

		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Collects every tab into servers and returns it with RESULT_OK. The tabs write in pager order
	 * into the same object. Any exception shows an error and keeps the activity open, and servers
	 * may then be partly updated.
	 */
	public void saveAndClose() {
        try{
            ServerGeneralFragment tab1 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment tab2 = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment tab3 = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment tab4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            tab1.applyFormTo(this.servers);
            tab2.saveTo(this.servers);
            tab3.attachOther(this.servers);
            tab4.shareUsers(this.servers);
            tab5.shareStartStopRules(this.servers);
            tab6.attachNotifications(this.servers);


            // statistics_created is set only while still below 1, such as 0 for a new entry, so
            // later edits keep the first save time; statistics_edited is updated on every save.
            if (this.servers.statistics_created < 1) this.servers.statistics_created = (new Date()).getTime();
            this.servers.statistics_edited = (new Date()).getTime();

		    Intent i = new Intent();
            // The caller receives the whole entry together with this screen's serverType.
            i.putExtra("_DataSaveServers", this.servers);
            i.putExtra("_servertype", serverType);
		    setResult(Activity.RESULT_OK, i);
		    finish();
        }catch (Exception e){
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
	}
	
	/**
	 * When there are changes, Save validates and saves like the menu item, and Disregard closes
	 * with RESULT_CANCELED and no data. Cancelling the dialog keeps the screen open. Without
	 * changes the screen closes at once with RESULT_CANCELED.
	 */
	public void confirmClose(){
	    if (hasUnsavedChanges()){
			new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			if (!hasInvalidInput()) saveAndClose();
	    		}
	    	}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			setResult(Activity.RESULT_CANCELED, null);
	    			finish();
	    		}
	    	}).setCancelable(true).create().show();
	    } else {
	    	setResult(Activity.RESULT_CANCELED, null);
	    	finish();
	    }
    }

    /**
     * Shows a warning, at most until the user opts out, that writing files to the server may fail
     * without root.
     */
    public void showRootWarning(){

        // Only warn when the device (or the connected one) is not rooted
        if (connectInfo == null ? RootUtils.isDeviceRooted(this) : connectInfo._info_isrooted) {
            return;
        }

        // Continue stores the don't-show-again box under serverType plus a fixed suffix; once the
        // stored value is true, this dialog is not shown again.
        if (!preferences.getBoolean(serverType+"_wer345r4", false)) {
            AlertDialog.Builder builder1 = dialogHelper.createMessageDialog(this, "Information", "It seems like your device isn't rooted so the writing of files to the rsync server will probably not work.");
            builder1.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    boolean dontaskagain = dialogHelper.dontShowAgainBox.isChecked();
                    preferences.putBoolean(serverType+"_wer345r4", dontaskagain);
                }
            });
            builder1.show();
        }
    }

}
