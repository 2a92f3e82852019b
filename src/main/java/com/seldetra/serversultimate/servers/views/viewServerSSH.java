/*
 * Hosts a six-tab editor for one SSH server record. The activity takes a DataSaveServers record
 * from its Intent or saved state, fills in defaults for a new record, and hands one shared bundle
 * to six tab fragments in a ViewPager. On save it runs each tab's check in tab order, then passes
 * the record through each tab's write-back method and returns it with RESULT_OK; on close it
 * prompts only when a tab reports edits. The nested SshSettingsFragment builds the 'Specific' tab
 * from the record, validates it, detects edits by comparing widgets with the record, and copies
 * widget values back.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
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
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the record under edit in servers. connectInfo, miniServers and settings are passed
 * unchanged to every tab and into saved state. Tab fragments are looked up by pager id and
 * position, so the order tabs are added in onCreate fixes which index each lookup must use.
 */
public class viewServerSSH extends androidx.appcompat.app.AppCompatActivity {

    /**
     * serverTitle is set as the title text. serverType is written into new records and returned
     * under "_servertype". The Specific tab shows its protocol and shell sections only for records
     * whose type equals "ssh1".
     */
    String serverTitle = "SSH Server";
    String serverType = "ssh1";
    /**
     * When connectInfo is non-null, defaults and checks use the values it carries (_info_cpuabi,
     * _info_isrooted, _info_sufoundsinglelocation) instead of the local device's, and the default
     * docroot becomes "/".
     */
    DataSaveServers connectInfo = null, servers = null;
    /**
     * Given to ServerTypes.applyPortSettings when a new record is built, and forwarded to every
     * tab. onCreate replaces null with an empty list, so it is never null afterwards.
     */
    ArrayList<DataSaveServersMini> miniServers = null;
    DataSaveSettings settings = null;
    TabPagerAdapter pagerAdapter;
    ViewPager pagerView;
    ServerBrowser fileChooser = new ServerBrowser();


    /**
     * Returns true when any tab reports a problem. Tabs are checked in pager order 0 to 5 and the
     * check stops at the first true result; each tab raises its own alert, as hasSpecificTabErrors
     * does. A fragment that cannot be found makes the cast or the call throw. That shows a
     * validation alert and also counts as an error, so saving never proceeds on a partial set of
     * tabs.
     */
    public boolean hasValidationErrors() {
        try {
            // Each tab fragment is fetched with the tag that NetworkUtils.getSwitcherTag builds
            // from R.id.pager and the tab position. Positions 0 to 5 must match the order of the
            // tab additions in onCreate, or the casts below throw ClassCastException.
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SshSettingsFragment specificFragment = (SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIpFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Because the checks short-circuit, later tabs are not examined and show no alert once
            // an earlier tab fails. The user therefore sees one error at a time, starting from the
            // leftmost tab.
            if (generalFragment.validateForm())
                return true;
            if (specificFragment.hasSpecificTabErrors())
                return true;
            if (usersFragment.validateUsers())
                return true;
            if (allowedIpFragment.isRestricted())
                return true;
            if (startStopFragment.hasErrors())
                return true;
            if (notificationsFragment.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerSSH.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Same lookups and tab order as hasValidationErrors, but it stops at the first tab that
     * reports a change. Any exception, such as a fragment that cannot be found, is swallowed and
     * gives false, so closeWithPrompt then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SshSettingsFragment specificFragment = (SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIpFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (generalFragment.hasFormChanges())
                return true;
            if (specificFragment.hasSpecificTabChanges())
                return true;
            if (usersFragment.isModified())
                return true;
            if (allowedIpFragment.isDataChanged())
                return true;
            if (startStopFragment.isModified())
                return true;
            if (notificationsFragment.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same path as the home button, so edited values are never dropped
        // without the Save/Disregard prompt.
        closeWithPrompt();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyTheme runs before super.onCreate, ahead of every view and fragment this method
        // creates.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        PrefsStore _prefsStore = new PrefsStore(this);

        //get arguments from bundle
        try {
            // The Intent extras supply the starting objects. A failed read or cast is swallowed
            // and leaves the fields null, which the default handling below covers.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        //get arguments from savedInstanceState
        if (savedInstanceState != null) {
            // Saved state is read after the extras. On recreation, the objects written in
            // onSaveInstanceState therefore replace those the Intent carried, keeping the record
            // as it was before recreation.
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        //initialize arguments if not done yet
        if (miniServers == null) {
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        // A null record means a new server. It is created with type "ssh1" and passed through
        // ServerTypes.applyPortSettings; the returned object replaces it, so the defaults that
        // follow are set on that returned record. Doc-root confinement starts on and all four
        // forwarding flags start off.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;

            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            servers.general_forcestayindocroot = true;
            servers._ssh_enable_x11forwarding = false;
            servers._ssh_enable_agentforwarding = false;
            servers._ssh_enable_listenforinbound = false;
            servers._ssh_enable_createoutbound = false;

            // From API 21 on, the first entry of Build.SUPPORTED_ABIS is the device's preferred
            // ABI and replaces the older single Build.CPU_ABI value.
            String tmp_cpuabi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
            // Both shell modes are switched off when the ABI string contains none of "arm", "x86"
            // or "mips", compared in lower case. With no connectInfo the local ABI decides;
            // otherwise the ABI stored in connectInfo decides. For example, "arm64-v8a" contains
            // "arm" and leaves both shell flags at their record defaults.
            if (connectInfo == null && !tmp_cpuabi.toLowerCase().contains("arm") && !tmp_cpuabi.toLowerCase().contains("x86") && !tmp_cpuabi.toLowerCase().contains("mips")) {
                servers._ssh_enable_shell_interactive = false;
                servers._ssh_enable_shell_direct = false;
            } else {
                if (connectInfo != null && !connectInfo._info_cpuabi.toLowerCase().contains("arm") && !connectInfo._info_cpuabi.toLowerCase().contains("x86") && !connectInfo._info_cpuabi.toLowerCase().contains("mips")) {
                    servers._ssh_enable_shell_interactive = false;
                    servers._ssh_enable_shell_direct = false;
                }
            }

            // A local server starts in external storage with a slash appended, so
            // "/storage/emulated/0" becomes "/storage/emulated/0/". If that lookup throws, the
            // record keeps its own docroot value. With connectInfo the docroot is "/".
            if (connectInfo == null) {
                try {
                    servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception ex) {
                }
            } else {
                servers.general_docroot = "/";
            }
        }
        // Normalised because the Specific tab calls equals on general_shell_type directly. ""
        // matches none of that tab's shell type values, so its spinner stays on "Auto".
        if (servers.general_shell_type == null) {
            servers.general_shell_type = "";
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }


        //setup actionbar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The pager is created in code and given R.id.pager; the tag lookups in
        // hasValidationErrors, hasUnsavedChanges and saveServer are built from that id.
        pagerView = new ViewPager(this);
        pagerView.setId(R.id.pager);
        // A limit of 20 covers all six tabs, so every tab fragment is created and kept alive.
        // Validation, change checks and saving can then find each tab even if the user never
        // opened it.
        pagerView.setOffscreenPageLimit(20);
        setContentView(pagerView);

        //setup pagerAdapter
        pagerAdapter = new TabPagerAdapter(viewServerSSH.this, pagerView);

        //setup tabs and pagerAdapter
        Bundle tmpBundle = new Bundle();
        tmpBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        tmpBundle.putSerializable("_DataSaveServers", servers);
        tmpBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        tmpBundle.putSerializable("_DataSaveSettings", settings);

        // Tabs are added in the positions the lookups assume: 0 General, 1 Specific, 2 Users, 3
        // Allowed IP, 4 Start/Stop, 5 Notifications. Reordering these lines requires the same
        // change to every getSwitcherTag index.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, tmpBundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SshSettingsFragment.class, tmpBundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, tmpBundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, tmpBundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, tmpBundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, tmpBundle);

        //select correct tab
        if (savedInstanceState != null) {
            try {
                // If "tab" was never stored, Bundle.getInt returns 0 and the first tab is
                // selected.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 3 is this screen's only custom menu item and must stay in step with the case 3 branch
        // of onOptionsItemSelected.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home asks before closing, exactly as back does. Save validates first and saves only when
        // no tab reports an error. The method returns true even when validation fails, so the item
        // counts as handled and the activity stays open showing the tab's alert.
        switch (item.getItemId()) {
            case android.R.id.home:
                closeWithPrompt();
                return true;

            case 3:
                if (!hasValidationErrors()) {
                    saveServer();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Every object read back in onCreate is written under the same key, plus the open tab
            // index. A failure while writing is swallowed so super.onSaveInstanceState still runs.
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
     * Passes the record through each tab's write-back method in pager order; each returns the
     * record used by the next, so a later tab writing the same field wins. This method does not
     * validate: both callers run hasValidationErrors first. An exception shows an alert and leaves
     * the activity open with no result set.
     */
    public void saveServer() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SshSettingsFragment specificFragment = (SshSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment usersFragment = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowedIpFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            servers = generalFragment.applyFormTo(servers);
            servers = specificFragment.saveSpecificTab(servers);
            servers = usersFragment.shareUsers(servers);
            servers = allowedIpFragment.copyAllowedIps(servers);
            servers = startStopFragment.shareStartStopRules(servers);
            servers = notificationsFragment.attachNotifications(servers);

            // statistics_created is set only while it is still below 1, so a record saved before
            // keeps its first timestamp; statistics_edited changes on every save. Both are epoch
            // milliseconds from Date.getTime.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            // The caller gets the finished record under "_DataSaveServers" and serverType under
            // "_servertype", together with RESULT_OK.
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerSSH.this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * With no reported changes the activity closes at once with RESULT_CANCELED. Otherwise a
     * dialog offers two choices. Save validates first and, on any tab error, leaves the activity
     * open with that tab's alert. Disregard closes with RESULT_CANCELED. Because the dialog is
     * cancelable, dismissing it keeps the activity open.
     */
    public void closeWithPrompt() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewServerSSH.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors()) {
                                saveServer();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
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


    /**
     * Builds the 'Specific' tab. Every SSH option becomes a widget initialised from servers, and
     * optional groups sit in LinearLayouts whose visibility follows a controlling checkbox.
     * hasSpecificTabErrors, hasSpecificTabChanges and saveSpecificTab read the widget fields
     * directly, so they work only after onCreateView has built the view. Spinners pair a label array shown to
     * the user with a value array stored in the record, index for index.
     */
    public static class SshSettingsFragment extends Fragment {

        ViewFactory formBuilder = new ViewFactory();

        ServerBrowser fileChooser = new ServerBrowser();
        DataSaveServers connectInfo = null, servers = null;
        /**
         * Call counters for the two spinner listeners. While a counter is 0, the next selection
         * callback only increments it and returns, so the callback that arrives for the initial
         * selection has no effect.
         */
        int shellArch_initi = 0;
        int shellType_initi = 0;
        /**
         * The last browse dialog shown. Either browse listener's Cancel button uses it to dismiss
         * that dialog; it is replaced each time a new one is shown.
         */
        AlertDialog currentDialog = null;

        CheckBox enableShell, enableSftp, enableScp, enableInteractiveShell, enableDirectShellOption;
        Spinner shellArchSpinner;
        String[] shellArchLabels, shellArchValues;
        Spinner shellTypeSpinner;
        String[] shellTypeLabels, shellTypeValues;
        EditText customShellEdit, mainCommandEdit, interactiveArgsEdit, directArgsEdit;
        CheckBox enableCustomCommand;
        CheckBox enableCustomHostKey;
        Spinner hostKeyTypeSpinner, hostKeyAlgorithmSpinner;
        String[] hostKeyTypeLabels, hostKeyTypeValues, hostKeyAlgorithmLabels, hostKeyAlgorithmValues;
        EditText hostKeySizeEdit, hostKeyLocationEdit;
        CheckBox enableCustomKeyExchange;
        CheckBox enableDirectShell, enableDhgex1, enableEcdhP256, enableEcdhP384, enableEcdhP521, enableDhg1, enableDhg14;
        CheckBox enableCustomRandomGenerator;
        Spinner randomTypeSpinner;
        String[] randomTypeLabels, randomTypeValues;
        CheckBox enableCustomCiphers;
        CheckBox enableAes128Ctr, enableAes256Ctr, enableArcfour128, enableArcfour256, enableAes128Cbc, enableTripleDesCbc, enableBlowfishCbc, enableAes192Cbc, enableAes256Cbc;
        CheckBox enableCompression, enableCustomCompression, enableCompressionNone, enableCompressionZlib, enableCompressionDelayedZlib;
        CheckBox enableCustomMac;
        CheckBox enableHmacSha256, enableHmacSha512, enableHmacSha1, enableHmacMd5, enableHmacSha196, enableHmacMd596;
        CheckBox enableCustomSignature;
        CheckBox enableEcdsaP256, enableEcdsaP384, enableEcdsaP521, enableDsa, enableSignatureRsa;
        CheckBox enableGlobalRequests, enableCustomGlobalRequests;
        CheckBox enableGlobalKeepAlive, enableGlobalNoMoreSessions, enableGlobalTcpipForward, enableGlobalCancelTcpipForward;
        EditText authTimeoutEdit, idleTimeoutEdit, maxAuthRequestsEdit, maxSessionsEdit, exitTimeoutEdit, welcomeBannerEdit;
        CheckBox forceStayInDocRoot, allowWrite;
        EditText docRootEdit;
        CheckBox allowX11Forwarding;
        CheckBox allowAgentForwarding;
        CheckBox allowListenInbound;
        CheckBox allowCreateOutbound;


        /**
         * Containers for optional groups. Each is hidden or shown by its controlling checkbox, and
         * by the stored flag when the form is built. customCompressionLayout sits inside
         * compressionLayout and globalRequestOptionsLayout inside globalRequestLayout, so hiding
         * an outer group also hides the inner one.
         */
        LinearLayout shellOptionsLayout, commandLayout, hostKeyLayout, keyExchangeLayout, randomGeneratorLayout, cipherLayout, compressionLayout, customCompressionLayout, globalRequestOptionsLayout, globalRequestLayout, macLayout, signatureLayout;

        /**
         * Builds the form as a padded vertical layout inside a ScrollView and returns the outer
         * layout. Every widget is read from a servers field, so servers must be non-null here; onCreate
         * substitutes a new DataSaveServers when none was passed.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout mainListLayout = formBuilder.createVerticalLayout(getActivity());

            ScrollView scrollView = formBuilder.createScrollView(getActivity());
            LinearLayout mainLayout = formBuilder.createVerticalLayout(getActivity());
            int tmp_padding = NetworkUtils.dpToPx(getActivity(), 10);
            mainLayout.setPadding(tmp_padding, 0, tmp_padding, 0);
            scrollView.addView(mainLayout);
            mainListLayout.addView(scrollView);

            shellOptionsLayout = formBuilder.createVerticalLayout(getActivity());
            commandLayout = formBuilder.createVerticalLayout(getActivity());
            hostKeyLayout = formBuilder.createVerticalLayout(getActivity());
            keyExchangeLayout = formBuilder.createVerticalLayout(getActivity());
            randomGeneratorLayout = formBuilder.createVerticalLayout(getActivity());
            cipherLayout = formBuilder.createVerticalLayout(getActivity());
            compressionLayout = formBuilder.createVerticalLayout(getActivity());
            customCompressionLayout = formBuilder.createVerticalLayout(getActivity());
            globalRequestLayout = formBuilder.createVerticalLayout(getActivity());
            globalRequestOptionsLayout = formBuilder.createVerticalLayout(getActivity());
            macLayout = formBuilder.createVerticalLayout(getActivity());
            signatureLayout = formBuilder.createVerticalLayout(getActivity());


            //protocols
            enableShell = formBuilder.createCheckBox(getActivity(), "Enable shell", servers._ssh_enable_shell);
            // Checking shell on an ABI outside arm, x86 and mips only warns and does not block.
            // The same rule as the activity's defaults picks the local ABI or the one in
            // connectInfo. Unchecking warns that access is then limited to SFTP and SCP. In both
            // cases the shell options group is shown or hidden to match.
            enableShell.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String tmp_abi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]).toLowerCase();
                    if ((connectInfo == null && !tmp_abi.contains("arm") && !tmp_abi.contains("x86") && !tmp_abi.contains("mips"))
                            || (connectInfo != null && !connectInfo._info_cpuabi.toLowerCase().contains("arm") && !connectInfo._info_cpuabi.toLowerCase().contains("x86") && !connectInfo._info_cpuabi.toLowerCase().contains("mips"))) {
                        if (isChecked)
                            NetworkUtils.showAlert(getActivity(), "Information", "It looks like your device is not 'ARM'/'X86'/'MIPS' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : tmp_abi) + "' based, which means that shell will probably not work on your device. If you continue you might get errors and/or crashes.");
                    }
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "By disabling this option you cannot access the shell of the server and only access through SFTP or SCP.");

                    if (isChecked) {
                        shellOptionsLayout.setVisibility(View.VISIBLE);
                    } else {
                        shellOptionsLayout.setVisibility(View.GONE);
                    }
                }
            });

            enableSftp = formBuilder.createCheckBox(getActivity(), "Enable SFTP (FTP over SSH)", servers._ssh_enable_sftp);
            // Only checking SFTP shows the notice about the base directory; unchecking shows
            // nothing.
            enableSftp.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "You might want to give your users access to the base dir '/mnt/sdcard/', otherwise you might see an empty directory (depending on your device). You can use your own SFTP client to connect and transfer files.");
                }
            });

            enableScp = formBuilder.createCheckBox(getActivity(), "Enable SCP (Secure Copy)", servers._ssh_enable_scp);

            ///////////////////////////

            shellOptionsLayout.addView(formBuilder.createSectionHeader(getActivity(), "Shell options"));

            enableInteractiveShell = formBuilder.createCheckBox(getActivity(), "Enable interactive shell", servers._ssh_enable_shell_interactive);
            shellOptionsLayout.addView(enableInteractiveShell);

            enableDirectShellOption = formBuilder.createCheckBox(getActivity(), "Enable direct shell", servers._ssh_enable_shell_direct);
            shellOptionsLayout.addView(enableDirectShellOption);

            shellOptionsLayout.addView(formBuilder.createSpacer(getActivity()));

            shellOptionsLayout.addView(formBuilder.createSectionHeader(getActivity(), "Shell architecture"));

            // Labels and values are paired by index: "Automatic" stores "", "x86" stores "x86_v1"
            // and "Echo" stores "echo1". Editing one array without the other shifts every stored
            // value, and both arrays must keep the same length for the spinner lookups.
            shellArchLabels = new String[]{"Automatic", "arm64-v8a", "armeabi", "armeabi-v7a", "mips", "mips64", "x86", "x86_64", "ARM type 1", "ARM type 2", "X86 type 1", "Echo"};
            shellArchValues = new String[]{"", "arm64-v8a_v1", "armeabi_v1", "armeabi-v7a_v1", "mips_v1", "mips64_v1", "x86_v1", "x86_64_v1", "arm1", "arm2", "x861", "echo1"};
            shellArchSpinner = formBuilder.createSpinner(getActivity(), shellArchLabels);
            shellOptionsLayout.addView(shellArchSpinner);
            shellArchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The first callback, which reflects the selection set while the form is
                        // built, is skipped. Opening a record that already uses Echo therefore
                        // shows no notice; choosing Echo later does.
                        if (shellArch_initi == 0) {
                            shellArch_initi = shellArch_initi + 1;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (shellArchValues[position].equals("echo1")) {
                            NetworkUtils.showAlert(getActivity(), "Information", "The 'Echo' shell architecture should only be used for testing. It echos back the commands that it receives.");
                        }
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Restores the stored architecture by value. "x86_v1" stops the loop at index 6. A
            // value with no match leaves position 0, so a later save writes "".
            for (int i = 0; i < shellArchValues.length; i++) {
                if (shellArchValues[i].equals(servers._ssh_execlibuse_architecture)) {
                    shellArchSpinner.setSelection(i);
                    break;
                }
            }
            // A record with shell disabled starts with the shell options collapsed; the
            // enableShell listener expands them when the box is checked.
            if (!servers._ssh_enable_shell) {
                shellOptionsLayout.setVisibility(View.GONE);
            }


            shellTypeLabels = new String[]{"Auto", "/system/bin/sh", "/system/bin/ash", "/system/bin/hush", "/system/bin/su (root)", "/system/xbin/sh", "/system/xbin/ash", "/system/xbin/hush", "/system/xbin/su (root)", "BusyBox sh", "BusyBox ash", "BusyBox hush", "BusyBox su (root)", "Custom"};
            // Paired by index with the labels: "auto" is index 0 and "custom_1" is index 13.
            // custom_1 is the only value that reveals the custom shell field, both here and in the
            // validation of that field.
            shellTypeValues = new String[]{"auto", "internal_systembin_sh_1", "internal_systembin_ash_1", "internal_systembin_hush_1", "internal_systembin_su_1", "internal_systemxbin_sh_1", "internal_systemxbin_ash_1", "internal_systemxbin_hush_1", "internal_systemxbin_su_1", "busybox_sh_1", "busybox_ash_1", "busybox_hush_1", "busybox_su_1", "custom_1"};

            shellOptionsLayout.addView(formBuilder.createSpacer(getActivity()));
            shellOptionsLayout.addView(formBuilder.createSectionHeader(getActivity(), "Shell type"));

            shellTypeSpinner = formBuilder.createSpinner(getActivity(), shellTypeLabels);
            shellOptionsLayout.addView(shellTypeSpinner);
            shellTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Skipping the first callback keeps the custom field's visibility as set
                        // from the stored type below, rather than from the spinner's initial
                        // state. Later changes toggle the field for "custom_1".
                        if (shellType_initi == 0) {
                            shellType_initi = shellType_initi + 1;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (shellTypeValues[position].equals("custom_1"))
                            customShellEdit.setVisibility(View.VISIBLE);
                        else
                            customShellEdit.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Restores the stored shell type by value. A stored "" (the activity's normalised
            // default) matches nothing, so the spinner stays on "Auto".
            for (int i = 0; i < shellTypeValues.length; i++) {
                if (shellTypeValues[i].equals(servers.general_shell_type)) {
                    shellTypeSpinner.setSelection(i);
                    break;
                }
            }
            customShellEdit = formBuilder.createEditText(getActivity(), servers.general_shell_custom);
            shellOptionsLayout.addView(customShellEdit);
            // The custom shell field starts visible only for a stored "custom_1". This call needs
            // general_shell_type to be non-null, which the activity's onCreate ensures for the
            // record it passes in.
            if (!servers.general_shell_type.equals("custom_1"))
                customShellEdit.setVisibility(View.GONE);


            shellOptionsLayout.addView(formBuilder.createSpacer(getActivity()));
            shellOptionsLayout.addView(formBuilder.createSectionHeader(getActivity(), "Custom shell"));

            enableCustomCommand = formBuilder.createCheckBox(getActivity(), "Set custom shell start commands (advanced)", servers._ssh_command_custom);
            shellOptionsLayout.addView(enableCustomCommand);
            enableCustomCommand.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        commandLayout.setVisibility(View.GONE);
                    else {
                        // The hint names an su path only when the target is rooted. Locally,
                        // RootUtils decides and the listed directories are probed in order, with
                        // the last existing one winning: with both /sbin/su and /system/xbin/su
                        // present, the hint names /system/xbin/su, and with none found it keeps
                        // /system/bin/su. With connectInfo, its rooted flag and stored su location
                        // are used instead.
                        if ((connectInfo == null && RootUtils.isDeviceRooted(getActivity())) || (connectInfo != null && connectInfo._info_isrooted)) {
                            String tmp_su = "/system/bin/su";
                            if (connectInfo == null) {
                                String[] dirs = new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                                for (String dir : dirs) {
                                    if (new File(dir + "su").exists())
                                        tmp_su = dir + "su";
                                }
                            } else {
                                tmp_su = connectInfo._info_sufoundsinglelocation;
                            }

                            NetworkUtils.showAlert(getActivity(), "Information", "Here you can customize the commands used to request a shell on connection. When you want all users have root immediately on login you can change the main command '/system/bin/sh' to '" + tmp_su + "'.");
                        } else {
                            NetworkUtils.showAlert(getActivity(), "Information", "Here you can customize the commands used to request a shell on connection.");
                        }

                        commandLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The custom command fields start hidden unless the record already uses custom
            // commands; the listener above reveals them later.
            if (!servers._ssh_command_custom) {
                commandLayout.setVisibility(View.GONE);
            }
            shellOptionsLayout.addView(commandLayout);

            shellOptionsLayout.addView(formBuilder.createSpacer(getActivity()));


            //add it to the main layout
            if (servers.general_servertype.equals("ssh1")) {
                mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Protocols"));
                mainLayout.addView(enableShell);
                mainLayout.addView(enableSftp);
                mainLayout.addView(enableScp);

                mainLayout.addView(formBuilder.createSpacer(getActivity()));
                mainLayout.addView(shellOptionsLayout);
            }

            // commandLayout is already inside shellOptionsLayout, so the fields added to it here
            // still appear under the Custom shell heading.
            commandLayout.addView(formBuilder.createSpacer(getActivity()));
            commandLayout.addView(formBuilder.createTextView(getActivity(), "Main command"));
            mainCommandEdit = formBuilder.createEditText(getActivity(), servers._ssh_command_main);
            commandLayout.addView(mainCommandEdit);

            commandLayout.addView(formBuilder.createSpacer(getActivity()));
            commandLayout.addView(formBuilder.createTextView(getActivity(), "Arguments interactive"));
            interactiveArgsEdit = formBuilder.createEditText(getActivity(), servers._ssh_command_arguments_interactive);
            commandLayout.addView(interactiveArgsEdit);

            commandLayout.addView(formBuilder.createSpacer(getActivity()));
            commandLayout.addView(formBuilder.createTextView(getActivity(), "Arguments direct"));
            directArgsEdit = formBuilder.createEditText(getActivity(), servers._ssh_command_arguments_direct);
            commandLayout.addView(directArgsEdit);


            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Host key"));

            enableCustomHostKey = formBuilder.createCheckBox(getActivity(), "Set custom host key", servers._ssh_hostkeyprovider_enablecustom);
            mainLayout.addView(enableCustomHostKey);
            // The notice shown on checking explains the empty-location case: the key is then
            // generated on each server start, and a key missing at start is created.
            enableCustomHostKey.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        hostKeyLayout.setVisibility(View.GONE);
                    else {
                        NetworkUtils.showAlert(getActivity(), "Information", "If you leave the location of the host key empty it will be generated every time the server starts. If the host key doesn't exist during start it will be created.");
                        hostKeyLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (!servers._ssh_hostkeyprovider_enablecustom) {
                hostKeyLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(hostKeyLayout);

            hostKeyLayout.addView(formBuilder.createSpacer(getActivity()));
            hostKeyLayout.addView(formBuilder.createTextView(getActivity(), "Type"));
            hostKeyTypeLabels = new String[]{"Simple", "PEM"};
            hostKeyTypeValues = new String[]{"simple", "pem"};
            hostKeyTypeSpinner = formBuilder.createSpinner(getActivity(), hostKeyTypeLabels);
            hostKeyLayout.addView(hostKeyTypeSpinner);
            // Type and algorithm selections are restored by value. An unmatched stored value
            // leaves index 0, which saves as "simple" and "DSA".
            for (int i = 0; i < hostKeyTypeValues.length; i++) {
                if (hostKeyTypeValues[i].equals(servers._ssh_hostkeyprovider_type)) {
                    hostKeyTypeSpinner.setSelection(i);
                    break;
                }
            }

            hostKeyLayout.addView(formBuilder.createSpacer(getActivity()));
            hostKeyLayout.addView(formBuilder.createTextView(getActivity(), "Algorithm"));
            hostKeyAlgorithmLabels = new String[]{"DSA", "RSA"};
            hostKeyAlgorithmValues = new String[]{"DSA", "RSA"};
            hostKeyAlgorithmSpinner = formBuilder.createSpinner(getActivity(), hostKeyAlgorithmLabels);
            hostKeyLayout.addView(hostKeyAlgorithmSpinner);
            for (int i = 0; i < hostKeyAlgorithmValues.length; i++) {
                if (hostKeyAlgorithmValues[i].equals(servers._ssh_hostkeyprovider_algorithm)) {
                    hostKeyAlgorithmSpinner.setSelection(i);
                    break;
                }
            }

            hostKeyLayout.addView(formBuilder.createSpacer(getActivity()));
            hostKeyLayout.addView(formBuilder.createTextView(getActivity(), "Key size"));
            // The key size is kept as a string in the record. The validator requires only that
            // non-empty text parses as an int, and saving writes the re-stringified number.
            hostKeySizeEdit = formBuilder.createEditText(getActivity(), servers._ssh_hostkeyprovider_keysize);
            hostKeyLayout.addView(hostKeySizeEdit);

            hostKeyLayout.addView(formBuilder.createSpacer(getActivity()));
            hostKeyLayout.addView(formBuilder.createTextView(getActivity(), "Location"));
            hostKeyLocationEdit = formBuilder.createEditText(getActivity(), servers._ssh_hostkeyprovider_location);
            hostKeyLayout.addView(hostKeyLocationEdit);

            Button hostKeyLocationBrowseBtn = formBuilder.createWeightedButton(getActivity());
            hostKeyLocationBrowseBtn.setText("Browse");
            // Opens a save-file dialog that fills hostKeyLocationEdit with the chosen directory
            // plus file name.
            hostKeyLocationBrowseBtn.setOnClickListener(new HostKeyBrowseListener());
            hostKeyLayout.addView(hostKeyLocationBrowseBtn);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Key exchange"));

            enableCustomKeyExchange = formBuilder.createCheckBox(getActivity(), "Set custom key exchange algorithm", servers._ssh_keyexchangealgorithm_enablecustom);
            mainLayout.addView(enableCustomKeyExchange);
            // Key exchange checkboxes are shown only when a custom set is enabled, but they are
            // compared and saved whatever the group's visibility.
            enableCustomKeyExchange.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        keyExchangeLayout.setVisibility(View.GONE);
                    else
                        keyExchangeLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_keyexchangealgorithm_enablecustom) {
                keyExchangeLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(keyExchangeLayout);

            keyExchangeLayout.addView(formBuilder.createSpacer(getActivity()));

            // The checkbox held in enableDirectShell is bound to
            // _ssh_keyexchangealgorithm_enable_dhgex256 here, in hasSpecificTabChanges and in
            // saveSpecificTab. The shell-mode checkbox is enableDirectShellOption.
            enableDirectShell = formBuilder.createCheckBox(getActivity(), "Enable 'diffie-hellman-group-exchange-sha256'", servers._ssh_keyexchangealgorithm_enable_dhgex256);
            keyExchangeLayout.addView(enableDirectShell);

            enableDhgex1 = formBuilder.createCheckBox(getActivity(), "Enable 'diffie-hellman-group-exchange-sha1'", servers._ssh_keyexchangealgorithm_enable_dhgex1);
            keyExchangeLayout.addView(enableDhgex1);

            enableEcdhP256 = formBuilder.createCheckBox(getActivity(), "Enable 'ecdh-sha2-nistp256'", servers._ssh_keyexchangealgorithm_enable_ecdhp256);
            keyExchangeLayout.addView(enableEcdhP256);

            enableEcdhP384 = formBuilder.createCheckBox(getActivity(), "Enable 'ecdh-sha2-nistp384'", servers._ssh_keyexchangealgorithm_enable_ecdhp384);
            keyExchangeLayout.addView(enableEcdhP384);

            enableEcdhP521 = formBuilder.createCheckBox(getActivity(), "Enable 'ecdh-sha2-nistp521'", servers._ssh_keyexchangealgorithm_enable_ecdhp521);
            keyExchangeLayout.addView(enableEcdhP521);

            enableDhg1 = formBuilder.createCheckBox(getActivity(), "Enable 'diffie-hellman-group1-sha1'", servers._ssh_keyexchangealgorithm_enable_dhg1);
            keyExchangeLayout.addView(enableDhg1);

            enableDhg14 = formBuilder.createCheckBox(getActivity(), "Enable 'diffie-hellman-group14-sha1'", servers._ssh_keyexchangealgorithm_enable_dhg14);
            keyExchangeLayout.addView(enableDhg14);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Random key generator"));

            enableCustomRandomGenerator = formBuilder.createCheckBox(getActivity(), "Set custom random key generator", servers._ssh_randomnumbgen_enablecustom);
            mainLayout.addView(enableCustomRandomGenerator);
            enableCustomRandomGenerator.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        randomGeneratorLayout.setVisibility(View.GONE);
                    else
                        randomGeneratorLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_randomnumbgen_enablecustom) {
                randomGeneratorLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(randomGeneratorLayout);

            randomGeneratorLayout.addView(formBuilder.createSpacer(getActivity()));
            randomGeneratorLayout.addView(formBuilder.createTextView(getActivity(), "Type"));
            randomTypeLabels = new String[]{"Auto", "Bouncy castle", "JCE"};
            randomTypeValues = new String[]{"", "bouncycastle", "jce"};
            // Paired by index with the labels; "Auto" stores "", so an empty or unmatched stored
            // type restores position 0.
            randomTypeSpinner = formBuilder.createSpinner(getActivity(), randomTypeLabels);
            randomGeneratorLayout.addView(randomTypeSpinner);
            for (int i = 0; i < randomTypeValues.length; i++) {
                if (randomTypeValues[i].equals(servers._ssh_randomnumbgen_type)) {
                    randomTypeSpinner.setSelection(i);
                    break;
                }
            }


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Ciphers"));

            enableCustomCiphers = formBuilder.createCheckBox(getActivity(), "Set custom ciphers", servers._ssh_ciphers_enablecustom);
            mainLayout.addView(enableCustomCiphers);
            enableCustomCiphers.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        cipherLayout.setVisibility(View.GONE);
                    else
                        cipherLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_ciphers_enablecustom) {
                cipherLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(cipherLayout);

            cipherLayout.addView(formBuilder.createSpacer(getActivity()));

            // Each cipher checkbox maps to one _ssh_ciphers_enable_ field. When custom ciphers are
            // on, hasSpecificTabErrors requires at least one of these nine to be checked.
            enableAes128Ctr = formBuilder.createCheckBox(getActivity(), "Enable 'aes128-ctr'", servers._ssh_ciphers_enable_aes128ctr);
            cipherLayout.addView(enableAes128Ctr);

            enableAes256Ctr = formBuilder.createCheckBox(getActivity(), "Enable 'aes256-ctr'", servers._ssh_ciphers_enable_aes256ctr);
            cipherLayout.addView(enableAes256Ctr);

            enableArcfour128 = formBuilder.createCheckBox(getActivity(), "Enable 'arcfour128'", servers._ssh_ciphers_enable_arcfour128);
            cipherLayout.addView(enableArcfour128);

            enableArcfour256 = formBuilder.createCheckBox(getActivity(), "Enable 'arcfour256'", servers._ssh_ciphers_enable_arcfour256);
            cipherLayout.addView(enableArcfour256);

            enableAes128Cbc = formBuilder.createCheckBox(getActivity(), "Enable 'aes128-cbc'", servers._ssh_ciphers_enable_aes128cbc);
            cipherLayout.addView(enableAes128Cbc);

            enableTripleDesCbc = formBuilder.createCheckBox(getActivity(), "Enable '3des-cbc'", servers._ssh_ciphers_enable_tripledescbc);
            cipherLayout.addView(enableTripleDesCbc);

            enableBlowfishCbc = formBuilder.createCheckBox(getActivity(), "Enable 'blowfish-cbc'", servers._ssh_ciphers_enable_blowfishcbc);
            cipherLayout.addView(enableBlowfishCbc);

            enableAes192Cbc = formBuilder.createCheckBox(getActivity(), "Enable 'aes192-cbc'", servers._ssh_ciphers_enable_aes192cbc);
            cipherLayout.addView(enableAes192Cbc);

            enableAes256Cbc = formBuilder.createCheckBox(getActivity(), "Enable 'aes256-cbc'", servers._ssh_ciphers_enable_aes256cbc);
            cipherLayout.addView(enableAes256Cbc);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Compression"));

            enableCompression = formBuilder.createCheckBox(getActivity(), "Enable compression", servers._ssh_compression_enable);
            mainLayout.addView(enableCompression);
            // Only the outer group is hidden here. The custom-compression checkbox keeps its
            // state, so re-enabling compression shows the custom list again if that box is still
            // checked.
            enableCompression.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        compressionLayout.setVisibility(View.GONE);
                    else
                        compressionLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_compression_enable) {
                compressionLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(compressionLayout);

            enableCustomCompression = formBuilder.createCheckBox(getActivity(), "Set custom compression", servers._ssh_compression_enablecustom);
            compressionLayout.addView(enableCustomCompression);
            enableCustomCompression.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        customCompressionLayout.setVisibility(View.GONE);
                    else
                        customCompressionLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_compression_enablecustom) {
                customCompressionLayout.setVisibility(View.GONE);
            }
            compressionLayout.addView(customCompressionLayout);

            customCompressionLayout.addView(formBuilder.createSpacer(getActivity()));

            // When compression is on and custom compression is set, hasSpecificTabErrors requires
            // at least one of these three types.
            enableCompressionNone = formBuilder.createCheckBox(getActivity(), "Enable 'none'", servers._ssh_compression_enable_none);
            customCompressionLayout.addView(enableCompressionNone);

            enableCompressionZlib = formBuilder.createCheckBox(getActivity(), "Enable 'zlib'", servers._ssh_compression_enable_zlib);
            customCompressionLayout.addView(enableCompressionZlib);

            enableCompressionDelayedZlib = formBuilder.createCheckBox(getActivity(), "Enable 'delayed zlib'", servers._ssh_compression_enable_delayedzlib);
            customCompressionLayout.addView(enableCompressionDelayedZlib);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Message Authentication Code"));

            enableCustomMac = formBuilder.createCheckBox(getActivity(), "Set custom MAC", servers._ssh_mac_enablecustom);
            mainLayout.addView(enableCustomMac);
            enableCustomMac.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        macLayout.setVisibility(View.GONE);
                    else
                        macLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_mac_enablecustom) {
                macLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(macLayout);

            macLayout.addView(formBuilder.createSpacer(getActivity()));

            // When custom MAC is set, hasSpecificTabErrors requires at least one of these six to
            // be checked.
            enableHmacSha256 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-sha2-256'", servers._ssh_mac_enable_hmacsha256);
            macLayout.addView(enableHmacSha256);

            enableHmacSha512 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-sha2-512'", servers._ssh_mac_enable_hmacsha512);
            macLayout.addView(enableHmacSha512);

            enableHmacSha1 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-sha1'", servers._ssh_mac_enable_hmacsha1);
            macLayout.addView(enableHmacSha1);

            enableHmacMd5 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-md5'", servers._ssh_mac_enable_hmacmd5);
            macLayout.addView(enableHmacMd5);

            enableHmacSha196 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-sha1-96'", servers._ssh_mac_enable_hmacsha196);
            macLayout.addView(enableHmacSha196);

            enableHmacMd596 = formBuilder.createCheckBox(getActivity(), "Enable 'hmac-md5-96'", servers._ssh_mac_enable_hmacmd596);
            macLayout.addView(enableHmacMd596);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Signature"));

            enableCustomSignature = formBuilder.createCheckBox(getActivity(), "Set custom signature", servers._ssh_signature_enablecustom);
            mainLayout.addView(enableCustomSignature);
            enableCustomSignature.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        signatureLayout.setVisibility(View.GONE);
                    else
                        signatureLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_signature_enablecustom) {
                signatureLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(signatureLayout);

            signatureLayout.addView(formBuilder.createSpacer(getActivity()));

            // When custom signature is set, hasSpecificTabErrors requires at least one of these
            // five to be checked.
            enableEcdsaP256 = formBuilder.createCheckBox(getActivity(), "Enable 'SHA256withECDSA'", servers._ssh_signature_enable_ecdsa_nistp256);
            signatureLayout.addView(enableEcdsaP256);

            enableEcdsaP384 = formBuilder.createCheckBox(getActivity(), "Enable 'SHA384withECDSA'", servers._ssh_signature_enable_ecdsa_nistp384);
            signatureLayout.addView(enableEcdsaP384);

            enableEcdsaP521 = formBuilder.createCheckBox(getActivity(), "Enable 'SHA512withECDSA'", servers._ssh_signature_enable_ecdsa_nistp521);
            signatureLayout.addView(enableEcdsaP521);

            enableDsa = formBuilder.createCheckBox(getActivity(), "Enable 'SHA1withDSA'", servers._ssh_signature_enable_dsa);
            signatureLayout.addView(enableDsa);

            enableSignatureRsa = formBuilder.createCheckBox(getActivity(), "Enable 'SHA1withRSA'", servers._ssh_signature_enable_rsa);
            signatureLayout.addView(enableSignatureRsa);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Global request"));

            enableGlobalRequests = formBuilder.createCheckBox(getActivity(), "Enable global requests", servers._ssh_globalrequest_enable);
            mainLayout.addView(enableGlobalRequests);
            // Same nesting as compression: hiding global requests hides the custom options too,
            // while the inner checkbox keeps its state.
            enableGlobalRequests.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        globalRequestLayout.setVisibility(View.GONE);
                    else
                        globalRequestLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_globalrequest_enable) {
                globalRequestLayout.setVisibility(View.GONE);
            }
            mainLayout.addView(globalRequestLayout);

            enableCustomGlobalRequests = formBuilder.createCheckBox(getActivity(), "Set custom global requests", servers._ssh_globalrequest_enablecustom);
            globalRequestLayout.addView(enableCustomGlobalRequests);
            enableCustomGlobalRequests.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        globalRequestOptionsLayout.setVisibility(View.GONE);
                    else
                        globalRequestOptionsLayout.setVisibility(View.VISIBLE);
                }
            });
            if (!servers._ssh_globalrequest_enablecustom) {
                globalRequestOptionsLayout.setVisibility(View.GONE);
            }
            globalRequestLayout.addView(globalRequestOptionsLayout);

            globalRequestOptionsLayout.addView(formBuilder.createSpacer(getActivity()));

            enableGlobalKeepAlive = formBuilder.createCheckBox(getActivity(), "Enable 'Keep Alive'", servers._ssh_globalrequest_enable_keepalive);
            globalRequestOptionsLayout.addView(enableGlobalKeepAlive);

            enableGlobalNoMoreSessions = formBuilder.createCheckBox(getActivity(), "Enable 'No More Sessions'", servers._ssh_globalrequest_enable_nomoresession);
            globalRequestOptionsLayout.addView(enableGlobalNoMoreSessions);

            enableGlobalTcpipForward = formBuilder.createCheckBox(getActivity(), "Enable 'TCP/IP Forward'", servers._ssh_globalrequest_enable_tcpipforward);
            globalRequestOptionsLayout.addView(enableGlobalTcpipForward);

            enableGlobalCancelTcpipForward = formBuilder.createCheckBox(getActivity(), "Enable 'Cancel TCP/IP Forward'", servers._ssh_globalrequest_enable_canceltcpipforward);
            globalRequestOptionsLayout.addView(enableGlobalCancelTcpipForward);


            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "More"));
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Authorization timeout (sec)"));
            // Each numeric field is created with the bounds 1 and 999999. hasSpecificTabErrors
            // rejects only empty text. When saving, text that does not parse falls back to the
            // stored number.
            authTimeoutEdit = formBuilder.createRangeIntEdit(getActivity(), servers._ssh_timeout_auth, 1, 999999);
            mainLayout.addView(authTimeoutEdit);
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Idle timeout (sec)"));
            idleTimeoutEdit = formBuilder.createRangeIntEdit(getActivity(), servers._ssh_timeout_idle, 1, 999999);
            mainLayout.addView(idleTimeoutEdit);
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Maximum auth requests"));
            maxAuthRequestsEdit = formBuilder.createRangeIntEdit(getActivity(), servers._ssh_max_authrequests, 1, 999999);
            mainLayout.addView(maxAuthRequestsEdit);
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Maximum conc sessions (per user)"));
            maxSessionsEdit = formBuilder.createRangeIntEdit(getActivity(), servers._ssh_max_concurrentsessions, 1, 999999);
            mainLayout.addView(maxSessionsEdit);
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Exit timeout (sec)"));
            exitTimeoutEdit = formBuilder.createRangeIntEdit(getActivity(), servers._ssh_timeout_exit, 1, 999999);
            mainLayout.addView(exitTimeoutEdit);
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createTextView(getActivity(), "Welcome banner"));
            welcomeBannerEdit = formBuilder.createEditText(getActivity(), servers._ssh_welcome_banner);
            mainLayout.addView(welcomeBannerEdit);

            // document root controls are created but not shown on this tab
            forceStayInDocRoot = formBuilder.createCheckBox(getActivity(), "Force stay in document root", servers.general_forcestayindocroot);
            allowWrite = formBuilder.createCheckBox(getActivity(), "Allow write access", servers.general_allowwrite);

            // These widgets are never added to the layout, but hasSpecificTabChanges and
            // saveSpecificTab still read them. The stored docroot (trimmed), confinement and write
            // flags are therefore written back as they were loaded.
            docRootEdit = formBuilder.createEditText(getActivity(), servers.general_docroot);

            Button docRootBrowseButton = formBuilder.createWeightedButton(getActivity());
            docRootBrowseButton.setText("Browse");
            // This listener is attached to a button that is never placed in the layout.
            docRootBrowseButton.setOnClickListener(new DocRootBrowseListener());


            //more default
            mainLayout.addView(formBuilder.createSpacer(getActivity()));
            mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Default other"));
            // For new records the activity sets all four flags to false, so these boxes start
            // unchecked unless a loaded record says otherwise.
            allowX11Forwarding = formBuilder.createCheckBox(getActivity(), "Allow X11 forwarding", servers._ssh_enable_x11forwarding);
            mainLayout.addView(allowX11Forwarding);
            allowAgentForwarding = formBuilder.createCheckBox(getActivity(), "Allow agent forwarding", servers._ssh_enable_agentforwarding);
            mainLayout.addView(allowAgentForwarding);
            allowListenInbound = formBuilder.createCheckBox(getActivity(), "Allow listen for inbound connections", servers._ssh_enable_listenforinbound);
            mainLayout.addView(allowListenInbound);
            allowCreateOutbound = formBuilder.createCheckBox(getActivity(), "Allow create outbound connections", servers._ssh_enable_createoutbound);
            mainLayout.addView(allowCreateOutbound);


            return mainListLayout;
        }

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

            if (servers == null)
                servers = new DataSaveServers();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Returns true at the first problem after showing one alert for it. Shell and
         * custom-command checks come first, then each optional group, the numeric fields, and
         * finally the protocol and shell-mode choices. Text is trimmed, so a field of spaces
         * counts as empty. Any exception, such as a widget not yet built, is reported and also
         * counts as an error.
         */
        public boolean hasSpecificTabErrors() {
            try {
                //protocols
                if (enableShell.isChecked() && enableCustomCommand.isChecked() && mainCommandEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid main command on the 'Specific' tab.");
                    return true;
                }

                if (enableShell.isChecked() && enableCustomCommand.isChecked() && (interactiveArgsEdit.getText().toString().trim().equals("") || directArgsEdit.getText().toString().trim().equals(""))) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid custom interactive and direct argument on the 'Specific' tab.");
                    return true;
                }

                //host key
                if (enableCustomHostKey.isChecked()) {
                    // An empty key size is allowed. "2048" passes; "2k" or a number too large for
                    // int fails Integer.parseInt and is reported.
                    if (!hostKeySizeEdit.getText().toString().trim().equals("")) {
                        try {
                            Integer.parseInt(hostKeySizeEdit.getText().toString().trim());
                        } catch (Exception e) {
                            NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid host key size on the 'Specific' tab.");
                            return true;
                        }
                    }

                    // Checked only for a local server: a path with no parent directory is
                    // rejected. "/sdcard/hostkey.ser" passes, while "hostkey.ser" has a null
                    // parent and fails. With connectInfo any non-empty text passes.
                    if (!hostKeyLocationEdit.getText().toString().trim().equals("") && new File(hostKeyLocationEdit.getText().toString().trim()).getParentFile() == null && connectInfo == null) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid location for the host key on the 'Specific' tab.");
                        return true;
                    }
                }

                //key exchange
                if (enableCustomKeyExchange.isChecked()) {
                    if (!enableDirectShell.isChecked() && !enableDhgex1.isChecked() && !enableEcdhP256.isChecked() && !enableEcdhP384.isChecked() && !enableEcdhP521.isChecked() && !enableDhg1.isChecked() && !enableDhg14.isChecked()) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one key exchange algorithm on the 'Specific' tab.");
                        return true;
                    }
                }

                //cipher
                if (enableCustomCiphers.isChecked()) {
                    if (!enableAes128Ctr.isChecked() && !enableAes256Ctr.isChecked() && !enableArcfour128.isChecked() && !enableArcfour256.isChecked() && !enableAes128Cbc.isChecked() && !enableTripleDesCbc.isChecked() && !enableBlowfishCbc.isChecked() && !enableAes192Cbc.isChecked() && !enableAes256Cbc.isChecked()) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one cipher on the 'Specific' tab.");
                        return true;
                    }
                }

                //compression
                if (enableCompression.isChecked()) {
                    // The compression types are validated only when compression and custom
                    // compression are both checked, matching the nested visibility.
                    if (enableCustomCompression.isChecked()) {
                        if (!enableCompressionNone.isChecked() && !enableCompressionZlib.isChecked() && !enableCompressionDelayedZlib.isChecked()) {
                            NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one compression type on the 'Specific' tab.");
                            return true;
                        }
                    }
                }

                //mac
                if (enableCustomMac.isChecked()) {
                    if (!enableHmacSha256.isChecked() && !enableHmacSha512.isChecked() && !enableHmacSha1.isChecked() && !enableHmacMd5.isChecked() && !enableHmacSha196.isChecked() && !enableHmacMd596.isChecked()) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one MAC type on the 'Specific' tab.");
                        return true;
                    }
                }

                //signature
                if (enableCustomSignature.isChecked()) {
                    if (!enableEcdsaP256.isChecked() && !enableEcdsaP384.isChecked() && !enableEcdsaP521.isChecked() && !enableDsa.isChecked() && !enableSignatureRsa.isChecked()) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one signature type on the 'Specific' tab.");
                        return true;
                    }
                }

                //global request
                if (enableGlobalRequests.isChecked() && enableCustomGlobalRequests.isChecked()) {
                    if (!enableGlobalKeepAlive.isChecked() && !enableGlobalNoMoreSessions.isChecked() && !enableGlobalTcpipForward.isChecked() && !enableGlobalCancelTcpipForward.isChecked()) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one global request type on the 'Specific' tab.");
                        return true;
                    }
                }

                //more
                if (authTimeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid timeout on the 'Specific' tab.");
                    return true;
                }
                if (idleTimeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid timeout on the 'Specific' tab.");
                    return true;
                }
                if (exitTimeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid timeout on the 'Specific' tab.");
                    return true;
                }
                if (maxAuthRequestsEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum authorization requests value on the 'Specific' tab.");
                    return true;
                }
                if (maxSessionsEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum concurrent sessions per user value on the 'Specific' tab.");
                    return true;
                }

                //other
                if (!enableShell.isChecked() && !enableSftp.isChecked() && !enableScp.isChecked() && servers.general_servertype.equals("ssh1")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one way to access the server. Like Shell, SFTP and/or SCP on the 'Specific' tab.");
                    return true;
                }

                if (enableShell.isChecked() && !enableInteractiveShell.isChecked() && !enableDirectShellOption.isChecked() && servers.general_servertype.equals("ssh1")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one shell type if shell is enabled on the 'Specific' tab.");
                    return true;
                }

                // The custom shell text is required only when shell is on and the selected shell
                // type is "custom_1", found by indexing the value array with the spinner position.
                if (enableShell.isChecked() && shellTypeValues[shellTypeSpinner.getSelectedItemPosition()].equals("custom_1") && customShellEdit.getText().toString().trim().equals("")) {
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
         * Compares every widget with the record it was built from and returns true on the first
         * difference. Text is trimmed before comparing, and numbers are parsed with a fallback to
         * the stored value. Any exception, such as widgets not yet built, gives false.
         */
        public boolean hasSpecificTabChanges() {
            try {
                int tmp_authtimeout = servers._ssh_timeout_auth;
                try {
                    // Text that does not parse, such as an empty field or "abc", keeps the stored
                    // number, so it does not count as a change. "120" against a stored 60 does.
                    tmp_authtimeout = Integer.parseInt(authTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_idletimeout = servers._ssh_timeout_idle;
                try {
                    tmp_idletimeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_maxauthrequests = servers._ssh_max_authrequests;
                try {
                    tmp_maxauthrequests = Integer.parseInt(maxAuthRequestsEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_maxconcsessions = servers._ssh_max_concurrentsessions;
                try {
                    tmp_maxconcsessions = Integer.parseInt(maxSessionsEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_exittimeout = servers._ssh_timeout_exit;
                try {
                    tmp_exittimeout = Integer.parseInt(exitTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                String tmp_keysize = servers._ssh_hostkeyprovider_keysize;
                try {
                    // The key size is normalised through int: "02048" becomes "2048" and matches a
                    // stored "2048". Empty or unparseable text keeps the stored string.
                    tmp_keysize = "" + Integer.parseInt(hostKeySizeEdit.getText().toString());
                } catch (Exception e) {
                }


                return (enableShell.isChecked() != servers._ssh_enable_shell ||
                        enableSftp.isChecked() != servers._ssh_enable_sftp ||
                        enableScp.isChecked() != servers._ssh_enable_scp ||
                        enableInteractiveShell.isChecked() != servers._ssh_enable_shell_interactive ||
                        enableDirectShellOption.isChecked() != servers._ssh_enable_shell_direct ||
                        !shellArchValues[shellArchSpinner.getSelectedItemPosition()].equals(servers._ssh_execlibuse_architecture) ||
                        !shellTypeValues[shellTypeSpinner.getSelectedItemPosition()].equals(servers.general_shell_type) ||
                        enableCustomCommand.isChecked() != servers._ssh_command_custom ||
                        !mainCommandEdit.getText().toString().trim().equals(servers._ssh_command_main) ||
                        !interactiveArgsEdit.getText().toString().trim().equals(servers._ssh_command_arguments_interactive) ||
                        !directArgsEdit.getText().toString().trim().equals(servers._ssh_command_arguments_direct) ||
                        enableCustomHostKey.isChecked() != servers._ssh_hostkeyprovider_enablecustom ||
                        !hostKeyTypeValues[hostKeyTypeSpinner.getSelectedItemPosition()].equals(servers._ssh_hostkeyprovider_type) ||
                        !hostKeyAlgorithmValues[hostKeyAlgorithmSpinner.getSelectedItemPosition()].equals(servers._ssh_hostkeyprovider_algorithm) ||
                        !tmp_keysize.equals(servers._ssh_hostkeyprovider_keysize) ||
                        !hostKeyLocationEdit.getText().toString().trim().equals(servers._ssh_hostkeyprovider_location) ||
                        enableCustomKeyExchange.isChecked() != servers._ssh_keyexchangealgorithm_enablecustom ||
                        enableDirectShell.isChecked() != servers._ssh_keyexchangealgorithm_enable_dhgex256 ||
                        enableDhgex1.isChecked() != servers._ssh_keyexchangealgorithm_enable_dhgex1 ||
                        enableEcdhP256.isChecked() != servers._ssh_keyexchangealgorithm_enable_ecdhp256 ||
                        enableEcdhP384.isChecked() != servers._ssh_keyexchangealgorithm_enable_ecdhp384 ||
                        enableEcdhP521.isChecked() != servers._ssh_keyexchangealgorithm_enable_ecdhp521 ||
                        enableDhg1.isChecked() != servers._ssh_keyexchangealgorithm_enable_dhg1 ||
                        enableDhg14.isChecked() != servers._ssh_keyexchangealgorithm_enable_dhg14 ||
                        enableCustomRandomGenerator.isChecked() != servers._ssh_randomnumbgen_enablecustom ||
                        !randomTypeValues[randomTypeSpinner.getSelectedItemPosition()].equals(servers._ssh_randomnumbgen_type) ||
                        enableCustomCiphers.isChecked() != servers._ssh_ciphers_enablecustom ||
                        enableAes128Ctr.isChecked() != servers._ssh_ciphers_enable_aes128ctr ||
                        enableAes256Ctr.isChecked() != servers._ssh_ciphers_enable_aes256ctr ||
                        enableArcfour128.isChecked() != servers._ssh_ciphers_enable_arcfour128 ||
                        enableArcfour256.isChecked() != servers._ssh_ciphers_enable_arcfour256 ||
                        enableAes128Cbc.isChecked() != servers._ssh_ciphers_enable_aes128cbc ||
                        enableTripleDesCbc.isChecked() != servers._ssh_ciphers_enable_tripledescbc ||
                        enableBlowfishCbc.isChecked() != servers._ssh_ciphers_enable_blowfishcbc ||
                        enableAes192Cbc.isChecked() != servers._ssh_ciphers_enable_aes192cbc ||
                        enableAes256Cbc.isChecked() != servers._ssh_ciphers_enable_aes256cbc ||
                        enableCompression.isChecked() != servers._ssh_compression_enable ||
                        enableCustomCompression.isChecked() != servers._ssh_compression_enablecustom ||
                        enableCompressionNone.isChecked() != servers._ssh_compression_enable_none ||
                        enableCompressionZlib.isChecked() != servers._ssh_compression_enable_zlib ||
                        enableCompressionDelayedZlib.isChecked() != servers._ssh_compression_enable_delayedzlib ||
                        enableCustomMac.isChecked() != servers._ssh_mac_enablecustom ||
                        enableHmacSha256.isChecked() != servers._ssh_mac_enable_hmacsha256 ||
                        enableHmacSha512.isChecked() != servers._ssh_mac_enable_hmacsha512 ||
                        enableHmacSha1.isChecked() != servers._ssh_mac_enable_hmacsha1 ||
                        enableHmacMd5.isChecked() != servers._ssh_mac_enable_hmacmd5 ||
                        enableHmacSha196.isChecked() != servers._ssh_mac_enable_hmacsha196 ||
                        enableHmacMd596.isChecked() != servers._ssh_mac_enable_hmacmd596 ||
                        enableCustomSignature.isChecked() != servers._ssh_signature_enablecustom ||
                        enableEcdsaP256.isChecked() != servers._ssh_signature_enable_ecdsa_nistp256 ||
                        enableEcdsaP384.isChecked() != servers._ssh_signature_enable_ecdsa_nistp384 ||
                        enableEcdsaP521.isChecked() != servers._ssh_signature_enable_ecdsa_nistp521 ||
                        enableDsa.isChecked() != servers._ssh_signature_enable_dsa ||
                        enableSignatureRsa.isChecked() != servers._ssh_signature_enable_rsa ||
                        enableGlobalRequests.isChecked() != servers._ssh_globalrequest_enable ||
                        enableCustomGlobalRequests.isChecked() != servers._ssh_globalrequest_enablecustom ||
                        enableGlobalKeepAlive.isChecked() != servers._ssh_globalrequest_enable_keepalive ||
                        enableGlobalNoMoreSessions.isChecked() != servers._ssh_globalrequest_enable_nomoresession ||
                        enableGlobalTcpipForward.isChecked() != servers._ssh_globalrequest_enable_tcpipforward ||
                        enableGlobalCancelTcpipForward.isChecked() != servers._ssh_globalrequest_enable_canceltcpipforward ||
                        tmp_authtimeout != servers._ssh_timeout_auth ||
                        tmp_idletimeout != servers._ssh_timeout_idle ||
                        tmp_maxauthrequests != servers._ssh_max_authrequests ||
                        tmp_maxconcsessions != servers._ssh_max_concurrentsessions ||
                        tmp_exittimeout != servers._ssh_timeout_exit ||
                        !welcomeBannerEdit.getText().toString().trim().equals(servers._ssh_welcome_banner) ||
                        !docRootEdit.getText().toString().trim().equals(servers.general_docroot) ||
                        forceStayInDocRoot.isChecked() != servers.general_forcestayindocroot ||
                        allowWrite.isChecked() != servers.general_allowwrite ||
                        allowX11Forwarding.isChecked() != servers._ssh_enable_x11forwarding ||
                        allowAgentForwarding.isChecked() != servers._ssh_enable_agentforwarding ||
                        allowListenInbound.isChecked() != servers._ssh_enable_listenforinbound ||
                        allowCreateOutbound.isChecked() != servers._ssh_enable_createoutbound
                );
            } catch (Exception e) {
            }

            // Reached only when the comparison throws.
            return false;
        }

        /**
         * Writes every widget value into the record passed in and returns that record. The parse
         * fallbacks come from this fragment's own servers. Assignments run in order inside one
         * try, so an exception keeps the fields already written, leaves the later ones as they
         * were, and still returns the record.
         */
        public DataSaveServers saveSpecificTab(DataSaveServers tmp_servers) {
            try {
                // Text that does not parse keeps the number from servers: "abc" in the auth
                // timeout field saves the stored timeout, and "300" saves 300.
                int tmp_authtimeout = servers._ssh_timeout_auth;
                try {
                    tmp_authtimeout = Integer.parseInt(authTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_idletimeout = servers._ssh_timeout_idle;
                try {
                    tmp_idletimeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_maxauthrequests = servers._ssh_max_authrequests;
                try {
                    tmp_maxauthrequests = Integer.parseInt(maxAuthRequestsEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_maxconcsessions = servers._ssh_max_concurrentsessions;
                try {
                    tmp_maxconcsessions = Integer.parseInt(maxSessionsEdit.getText().toString());
                } catch (Exception e) {
                }

                int tmp_exittimeout = servers._ssh_timeout_exit;
                try {
                    tmp_exittimeout = Integer.parseInt(exitTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                String tmp_keysize = servers._ssh_hostkeyprovider_keysize;
                try {
                    tmp_keysize = "" + Integer.parseInt(hostKeySizeEdit.getText().toString());
                } catch (Exception e) {
                }


                tmp_servers._ssh_enable_shell = enableShell.isChecked();
                tmp_servers._ssh_enable_sftp = enableSftp.isChecked();
                tmp_servers._ssh_enable_scp = enableScp.isChecked();
                tmp_servers._ssh_enable_shell_interactive = enableInteractiveShell.isChecked();
                tmp_servers._ssh_enable_shell_direct = enableDirectShellOption.isChecked();
                // Spinner positions index the value arrays, so the record receives the stored
                // value paired with the selected label, never the label itself.
                tmp_servers._ssh_execlibuse_architecture = shellArchValues[shellArchSpinner.getSelectedItemPosition()];
                tmp_servers.general_shell_type = shellTypeValues[shellTypeSpinner.getSelectedItemPosition()];
                tmp_servers.general_shell_custom = customShellEdit.getText().toString().trim();
                tmp_servers._ssh_command_custom = enableCustomCommand.isChecked();
                tmp_servers._ssh_command_main = mainCommandEdit.getText().toString().trim();
                tmp_servers._ssh_command_arguments_interactive = interactiveArgsEdit.getText().toString().trim();
                tmp_servers._ssh_command_arguments_direct = directArgsEdit.getText().toString().trim();
                tmp_servers._ssh_hostkeyprovider_enablecustom = enableCustomHostKey.isChecked();
                tmp_servers._ssh_hostkeyprovider_type = hostKeyTypeValues[hostKeyTypeSpinner.getSelectedItemPosition()];
                tmp_servers._ssh_hostkeyprovider_algorithm = hostKeyAlgorithmValues[hostKeyAlgorithmSpinner.getSelectedItemPosition()];
                tmp_servers._ssh_hostkeyprovider_keysize = tmp_keysize;
                tmp_servers._ssh_hostkeyprovider_location = hostKeyLocationEdit.getText().toString().trim();
                tmp_servers._ssh_keyexchangealgorithm_enablecustom = enableCustomKeyExchange.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_dhgex256 = enableDirectShell.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_dhgex1 = enableDhgex1.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_ecdhp256 = enableEcdhP256.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_ecdhp384 = enableEcdhP384.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_ecdhp521 = enableEcdhP521.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_dhg1 = enableDhg1.isChecked();
                tmp_servers._ssh_keyexchangealgorithm_enable_dhg14 = enableDhg14.isChecked();
                tmp_servers._ssh_randomnumbgen_enablecustom = enableCustomRandomGenerator.isChecked();
                tmp_servers._ssh_randomnumbgen_type = randomTypeValues[randomTypeSpinner.getSelectedItemPosition()];
                tmp_servers._ssh_ciphers_enablecustom = enableCustomCiphers.isChecked();
                tmp_servers._ssh_ciphers_enable_aes128ctr = enableAes128Ctr.isChecked();
                tmp_servers._ssh_ciphers_enable_aes256ctr = enableAes256Ctr.isChecked();
                tmp_servers._ssh_ciphers_enable_arcfour128 = enableArcfour128.isChecked();
                tmp_servers._ssh_ciphers_enable_arcfour256 = enableArcfour256.isChecked();
                tmp_servers._ssh_ciphers_enable_aes128cbc = enableAes128Cbc.isChecked();
                tmp_servers._ssh_ciphers_enable_tripledescbc = enableTripleDesCbc.isChecked();
                tmp_servers._ssh_ciphers_enable_blowfishcbc = enableBlowfishCbc.isChecked();
                tmp_servers._ssh_ciphers_enable_aes192cbc = enableAes192Cbc.isChecked();
                tmp_servers._ssh_ciphers_enable_aes256cbc = enableAes256Cbc.isChecked();
                tmp_servers._ssh_compression_enable = enableCompression.isChecked();
                tmp_servers._ssh_compression_enablecustom = enableCustomCompression.isChecked();
                tmp_servers._ssh_compression_enable_none = enableCompressionNone.isChecked();
                tmp_servers._ssh_compression_enable_zlib = enableCompressionZlib.isChecked();
                tmp_servers._ssh_compression_enable_delayedzlib = enableCompressionDelayedZlib.isChecked();
                tmp_servers._ssh_mac_enablecustom = enableCustomMac.isChecked();
                tmp_servers._ssh_mac_enable_hmacsha256 = enableHmacSha256.isChecked();
                tmp_servers._ssh_mac_enable_hmacsha512 = enableHmacSha512.isChecked();
                tmp_servers._ssh_mac_enable_hmacsha1 = enableHmacSha1.isChecked();
                tmp_servers._ssh_mac_enable_hmacmd5 = enableHmacMd5.isChecked();
                tmp_servers._ssh_mac_enable_hmacsha196 = enableHmacSha196.isChecked();
                tmp_servers._ssh_mac_enable_hmacmd596 = enableHmacMd596.isChecked();
                tmp_servers._ssh_signature_enablecustom = enableCustomSignature.isChecked();
                tmp_servers._ssh_signature_enable_ecdsa_nistp256 = enableEcdsaP256.isChecked();
                tmp_servers._ssh_signature_enable_ecdsa_nistp384 = enableEcdsaP384.isChecked();
                tmp_servers._ssh_signature_enable_ecdsa_nistp521 = enableEcdsaP521.isChecked();
                tmp_servers._ssh_signature_enable_dsa = enableDsa.isChecked();
                tmp_servers._ssh_signature_enable_rsa = enableSignatureRsa.isChecked();
                tmp_servers._ssh_globalrequest_enable = enableGlobalRequests.isChecked();
                tmp_servers._ssh_globalrequest_enablecustom = enableCustomGlobalRequests.isChecked();
                tmp_servers._ssh_globalrequest_enable_keepalive = enableGlobalKeepAlive.isChecked();
                tmp_servers._ssh_globalrequest_enable_nomoresession = enableGlobalNoMoreSessions.isChecked();
                tmp_servers._ssh_globalrequest_enable_tcpipforward = enableGlobalTcpipForward.isChecked();
                tmp_servers._ssh_globalrequest_enable_canceltcpipforward = enableGlobalCancelTcpipForward.isChecked();
                tmp_servers._ssh_timeout_auth = tmp_authtimeout;
                tmp_servers._ssh_timeout_idle = tmp_idletimeout;
                tmp_servers._ssh_max_authrequests = tmp_maxauthrequests;
                tmp_servers._ssh_max_concurrentsessions = tmp_maxconcsessions;
                tmp_servers._ssh_timeout_exit = tmp_exittimeout;
                tmp_servers._ssh_welcome_banner = welcomeBannerEdit.getText().toString().trim();
                // The docroot and its two flags come from widgets that are never displayed, so
                // they carry the loaded values back, with the docroot trimmed.
                tmp_servers.general_docroot = docRootEdit.getText().toString().trim();
                tmp_servers.general_forcestayindocroot = forceStayInDocRoot.isChecked();
                tmp_servers.general_allowwrite = allowWrite.isChecked();
                tmp_servers._ssh_enable_x11forwarding = allowX11Forwarding.isChecked();
                tmp_servers._ssh_enable_agentforwarding = allowAgentForwarding.isChecked();
                tmp_servers._ssh_enable_listenforinbound = allowListenInbound.isChecked();
                tmp_servers._ssh_enable_createoutbound = allowCreateOutbound.isChecked();
            } catch (Exception e) {
            }

            return tmp_servers;
        }


        /**
         * Opens a save-file dialog titled "Host key" with "hostkey.ser" as the suggested name,
         * starting from the location currently typed, and browsing through connectInfo when one is
         * given.
         */
        final class HostKeyBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder tmpAlert = fileChooser.createSaveFileDialog(getActivity(), "Host key", "hostkey.ser", null, hostKeyLocationEdit.getText().toString().trim(), connectInfo);

                tmpAlert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String tmpFilename = fileChooser.filenameField.getText().toString();
                        // The directory and file name are joined with no separator added, so a
                        // directory "/sdcard/" and the name "hostkey.ser" give
                        // "/sdcard/hostkey.ser".
                        String tmpFull = fileChooser.getCurrentDir() + tmpFilename;

                        // Writability is tested only for a local server. An unwritable directory
                        // shows an error and leaves the location field unchanged.
                        if ((!FileUtils.canWriteFile(fileChooser.getCurrentDir()) && connectInfo == null)) {
                            NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
                            return;
                        }

                        hostKeyLocationEdit.setText(tmpFull);
                    }
                });
                tmpAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentDialog != null)
                            currentDialog.dismiss();
                    }
                });
                // The dialog is kept in currentDialog so the Cancel handler above can dismiss it.
                currentDialog = tmpAlert.show();
            }
        }

        final class DocRootBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Browsing starts from the docroot stored in the record, not from the text
                // currently in docRootEdit.
                AlertDialog.Builder tmpAlert = fileChooser.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_docroot, connectInfo);
                tmpAlert.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The directory open in the browser when the button is pressed becomes the
                        // docroot text exactly as getCurrentDir returns it.
                        docRootEdit.setText(fileChooser.getCurrentDir());
                    }
                });
                tmpAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentDialog != null)
                            currentDialog.dismiss();
                    }
                });
                currentDialog = tmpAlert.show();
            }
        }
    }

}
