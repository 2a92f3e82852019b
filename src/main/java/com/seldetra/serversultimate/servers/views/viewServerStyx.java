/*
 * Runs a tabbed editor for one Styx server entry. The activity takes a DataSaveServers record, the
 * DataSaveServersMini list, the settings and an optional connectInfo from the launching intent or
 * from saved state, and fills in defaults when no record came in. It then hands all four to seven
 * tab fragments through one argument bundle. Validation, change detection and saving each look
 * those fragments up by pager index through NetworkUtils.getSwitcherTag and query them in the same
 * fixed order. Saving copies every tab's fields into the record, stamps it and returns it with
 * RESULT_OK, while closing returns RESULT_CANCELED, after a prompt when any tab reports changes.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.FileUtils;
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
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerStyx extends androidx.appcompat.app.AppCompatActivity {

    ViewPager mViewPager;
    TabPagerAdapter mTabsAdapter;

    /**
     * Passed to setTitle in onCreate.
     */
    String name = "Styx Server";
    /**
     * Written into general_servertype of a newly built record, and returned next to the record
     * under "_servertype" when saving.
     */
    String type = "styx1";

    /**
     * When non-null, a new record gets root "/", the Specific tab locks its root field and skips
     * the local existence check, and the value is passed on to the folder browser.
     */
    DataSaveServers connectInfo = null;

    DataSaveServers servers = null;
    ArrayList<DataSaveServersMini> miniServers = null;
    DataSaveSettings settings = null;


    /**
     * Asks each tab in order from General to Notifications and returns true at the first check
     * that returns true, so only the first failing tab gets to show its alert. Any exception, such
     * as a tab fragment not found under its tag, shows one alert and also counts as an error, so
     * save is never reached.
     */
    public boolean hasErrors() {
        try {
            // Indexes 0 to 6 follow the order in which the tabs are added in onCreate; reordering
            // the tabs means updating these indexes and casts here, in hasUnsavedChanges and in
            // save.
            ServerGeneralFragment serverGeneral = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificFragment serverSpecific = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            SslSettingsFragment serverSSL = ((SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            UsersListFragment serverUsers = ((UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            IpFilterFragment serverAllowedIp = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
            StartStopListFragment serverStartStop = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
            NotificationsFragment serverNotifications = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6)));

            if (serverGeneral.validateForm())
                return true;
            if (serverSpecific.validate())
                return true;
            if (serverSSL.validateSslSettings())
                return true;
            if (serverUsers.validateUsers())
                return true;
            if (serverAllowedIp.isRestricted())
                return true;
            if (serverStartStop.hasErrors())
                return true;
            if (serverNotifications.checkRequirements())
                return true;
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true at the first tab that reports a change. An exception is swallowed and the
     * method falls through to false, so closing then goes ahead without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment serverGeneral = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificFragment serverSpecific = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            SslSettingsFragment serverSSL = ((SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            UsersListFragment serverUsers = ((UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            IpFilterFragment serverAllowedIp = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
            StartStopListFragment serverStartStop = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
            NotificationsFragment serverNotifications = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6)));

            if (serverGeneral.hasFormChanges())
                return true;
            if (serverSpecific.hasChanges())
                return true;
            if (serverSSL.hasSslSettingsChanged())
                return true;
            if (serverUsers.isModified())
                return true;
            if (serverAllowedIp.isDataChanged())
                return true;
            if (serverStartStop.isModified())
                return true;
            if (serverNotifications.hasChanges())
                return true;

        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back takes the same confirmation path as the home button in onOptionsItemSelected.
        closeWithConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first; all four keys match the ones written to args and to
            // the saved state below.
            if (getIntent().getExtras() != null) {
                this.connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                this.servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                this.miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                this.settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the intent, so after recreation its values replace the ones
        // from the intent, including edits already held in the record.
        if (savedInstanceState != null) {
            try {
                this.miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                this.connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");

                this.servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                this.settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // Only a missing record gets defaults. ServerTypes.applyPortSettings receives connectInfo
        // and the mini list, so both must already be loaded at this point. Authentication starts
        // enabled. If the external storage lookup throws, general_root keeps whatever value
        // DataSaveServers starts with.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = type;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            servers.general_enableuserpassauth = true;
            if (connectInfo == null) {
                try {
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception ex) {
                }
            } else {
                servers.general_root = "/";
            }
        }

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(name);

        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The pager is the whole content view; its id R.id.pager is the same id passed to
        // getSwitcherTag for every tab lookup.
        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        // A limit of 20 is larger than the seven tabs, so every tab fragment stays created and the
        // index lookups can find tabs the user never opened.
        mViewPager.setOffscreenPageLimit(20);

        setContentView(mViewPager);

        mTabsAdapter = new TabPagerAdapter(this, mViewPager);

        // One bundle serves all seven tabs, and each fragment reads only the keys it needs.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        mTabsAdapter.addTab(generalTab, ServerGeneralFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        mTabsAdapter.addTab(specificTab, SpecificFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        mTabsAdapter.addTab(sslTab, SslSettingsFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        mTabsAdapter.addTab(usersTab, UsersListFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        mTabsAdapter.addTab(allowedIpTab, IpFilterFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        mTabsAdapter.addTab(startStopTab, StartStopListFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        mTabsAdapter.addTab(notificationsTab, NotificationsFragment.class, args);


        // Restores the tab index stored under "tab" by onSaveInstanceState; if that fails, the
        // default tab remains.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected matches for Save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case 3:
                // Saves only when every tab passes; when one fails, hasErrors has already shown
                // why and the activity stays open.
                if (!hasErrors())
                    save();
                return true;
            case android.R.id.home:
                closeWithConfirmation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // These keys mirror the ones onCreate reads back, so a recreated activity keeps its
            // tab and its data.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
            outState.putSerializable("_DataSaveServers", this.servers);
            outState.putSerializable("_DataSaveServersMini_Array", this.miniServers);
            outState.putSerializable("_DataSaveSettings", this.settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each tab writes its own fields into this.servers, one after another in tab order, and the
     * updated record is then returned to the caller.
     */
    public void save() {
        try {
            DataSaveServers servers = viewServerStyx.this.servers;

            ServerGeneralFragment serverGeneral = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
            SpecificFragment serverSpecific = ((SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
            SslSettingsFragment serverSSL = ((SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
            UsersListFragment serverUsers = ((UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
            IpFilterFragment serverAllowedIp = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
            StartStopListFragment serverStartStop = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));
            NotificationsFragment serverNotifications = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6)));

            serverGeneral.applyFormTo(servers);
            serverSpecific.applyChanges(servers);
            serverSSL.applySslSettings(servers);
            serverUsers.shareUsers(servers);
            serverAllowedIp.copyAllowedIps(servers);
            serverStartStop.shareStartStopRules(servers);
            serverNotifications.attachNotifications(servers);

            // A record that was never saved has statistics_created below 1 (for example 0) and
            // gets the current time in milliseconds, while an existing creation time is kept;
            // statistics_edited is always refreshed.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra(("_DataSaveServers"), servers);
            returnIntent.putExtra(("_servertype"), type);
            setResult(android.app.Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            // On failure the activity stays open, so the user can retry or disregard.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Prompts only when hasUnsavedChanges reports a change; otherwise it finishes at once with
     * RESULT_CANCELED. The dialog can be cancelled, which leaves the editor open.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        // Runs validation again; if a tab fails, the dialog is already gone and
                        // the activity stays open with that tab's alert.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!hasErrors())
                                save();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Finishes with RESULT_CANCELED and no data, whatever was edited.
                            setResult(android.app.Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(android.app.Activity.RESULT_CANCELED, null);
            finish();
        }
    }


    /**
     * Tab at pager index 1. It edits general_root, general_root_readonly and
     * general_enableuserpassauth, and the activity calls validate, hasChanges and applyChanges on
     * it.
     */
    public static class SpecificFragment extends Fragment {

        /**
         * sf builds every view of this tab; fbc is the folder browser, whose getCurrentDir is
         * copied into the root field when the user confirms a folder.
         */
        ViewFactory sf = new ViewFactory();
        ServerBrowser fbc = new ServerBrowser();

        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        /**
         * Holds the browser dialog that is shown, so the Cancel button can dismiss it.
         */
        AlertDialog alertDialog6 = null;

        EditText rootEdit;
        CheckBox rootReadOnlyCheck, authCheck;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An outer vertical layout holds a scroll view, which holds a column with 10 dp of
            // side padding converted to pixels; every control is added to that column.
            LinearLayout fll = sf.createVerticalLayout(getActivity());
            ScrollView sv1 = sf.createScrollView(getActivity());
            LinearLayout ll = sf.createVerticalLayout(getActivity());
            ll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv1.addView(ll);
            fll.addView(sv1);


            ll.addView(sf.createSectionHeader(getActivity(), "Document root"));

            // Initial values come from servers, so the record must already be set (onCreate always leaves
            // it non-null) before this view is built.
            rootEdit = sf.createEditText(getActivity(), servers.general_root);
            ll.addView(rootEdit);

            Button rootBrowse = sf.createWeightedButton(getActivity());
            rootBrowse.setText("Browse");
            rootBrowse.setOnClickListener(new BrowseClickListener());
            ll.addView(rootBrowse);

            rootReadOnlyCheck = sf.createCheckBox(getActivity(), "Root read only", servers.general_root_readonly);
            ll.addView(rootReadOnlyCheck);


            ll.addView(sf.createSpacer(getActivity()));


            ll.addView(sf.createSectionHeader(getActivity(), "Authentication"));

            authCheck = sf.createCheckBox(getActivity(), "Allow authentication", servers.general_enableuserpassauth);
            ll.addView(authCheck);

            // Only warns when the box is unchecked; the change itself is kept.
            authCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "When you disable authentication the users you added will not be able to login with their login details.");
                }
            });


            // With connectInfo present, the root can be changed only through Browse, which still
            // writes into the disabled field.
            if (connectInfo != null)
                rootEdit.setEnabled(false);

            return fll;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception wow) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Opens the folder browser and copies the chosen directory into the root field; nothing
         * reaches the record until applyChanges runs.
         */
        final class BrowseClickListener implements View.OnClickListener {
            public void onClick(View v) {
                // Browsing starts at the stored general_root, not at whatever the root field holds
                // now.
                AlertDialog.Builder alertDialogBuilder = fbc.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
                alertDialogBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rootEdit.setText(fbc.getCurrentDir());
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { // define the 'Cancel' button
                    public void onClick(DialogInterface dialog, int which) {
                        if (alertDialog6 != null)
                            alertDialog6.dismiss();
                    }
                });
                // Keeps the shown dialog so the Cancel button can dismiss it.
                alertDialog6 = alertDialogBuilder.show();
            }
        }


        /**
         * Returns true on an error. For example, "  " trims to "" and fails the first check;
         * "/missing" fails the second only when connectInfo is null, because with connectInfo set
         * the path is not checked on the device at all.
         */
        public boolean validate() {
            try {
                if (rootEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
                    return true;
                }

                if (!FileUtils.fileExists(rootEdit.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception ex) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Compares the trimmed field text with the stored root, so "/sdcard/ " against a stored
         * "/sdcard/" is not a change. An exception, such as when the view was never built, counts
         * as no change.
         */
        public boolean hasChanges() {
            try {
                if (!rootEdit.getText().toString().trim().equals(servers.general_root))
                    return true;
                if (rootReadOnlyCheck.isChecked() != servers.general_root_readonly)
                    return true;
                if (authCheck.isChecked() != servers.general_enableuserpassauth)
                    return true;
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Writes the trimmed root and both flags into the given record and returns that same
         * object. An exception stops the remaining assignments, so the fields after the failing
         * one keep their old values.
         */
        public DataSaveServers applyChanges(DataSaveServers tempserver) {
            try {
                tempserver.general_root = rootEdit.getText().toString().trim();
                tempserver.general_root_readonly = rootReadOnlyCheck.isChecked();
                tempserver.general_enableuserpassauth = authCheck.isChecked();
            } catch (Exception e) {
            }

            return tempserver;
        }

    }


}
