/*
 * Edits the settings of one AFP server entry and returns the edited record to the calling screen.
 * The record, the other servers' summaries and the app settings come from the intent extras, or
 * from saved state when the activity is recreated. All four go into one bundle that is shared by
 * eight tab fragments. Validation, change detection and saving look up every tab by a tag built
 * from the pager id and a position from 0 to 7, so the order of the addTab calls in onCreate must
 * match those indices. The nested SpecificTab holds the AFP-only fields.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerAFP extends AppCompatActivity {
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    String title = "AFP Server";
    /**
     * Written into a newly created record and returned in the result under "_servertype".
     */
    String serverTypeId = "afp1";

    /**
     * Passed unchanged to applyPortSettings and to the tab bundle; nothing in this activity edits
     * it.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; saveServers replaces it with whatever each tab's write-back method
     * returns.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * The other servers' summaries, handed to applyPortSettings when a new record is built.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * True means invalid. The tabs are checked in pager order and the first one that reports a
     * problem stops the check. Any exception, such as a tab that cannot be found and so gives a
     * null, shows a message and also counts as an error, so a save never goes ahead after a failed
     * lookup.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslSettingsTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RootsFragment rootsTab = (RootsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersListTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment ipfilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notifyTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 7));

            if (generalTab.validateForm())
                return true;
            if (specificTab.validateHddName())
                return true;
            if (sslSettingsTab.validateSslSettings())
                return true;
            if (rootsTab.validateRoots())
                return true;
            if (usersListTab.validateUsers())
                return true;
            if (ipfilterTab.isRestricted())
                return true;
            if (startstopTab.hasErrors())
                return true;
            if (notifyTab.checkRequirements())
                return true;
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error",
                    "An error occured during the validation: " + ex.getMessage());
            return true;
        }

        return false;
    }

    /**
     * True as soon as any tab reports a change. An exception is swallowed and gives false, so a
     * failed lookup lets closeWithPrompt close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslSettingsTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RootsFragment rootsTab = (RootsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersListTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment ipfilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notifyTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 7));

            if (generalTab.hasFormChanges())
                return true;
            if (specificTab.hasChanges())
                return true;
            if (sslSettingsTab.hasSslSettingsChanged())
                return true;
            if (rootsTab.isChanged())
                return true;
            if (usersListTab.isModified())
                return true;
            if (ipfilterTab.isDataChanged())
                return true;
            if (startstopTab.isModified())
                return true;
            if (notifyTab.hasChanges())
                return true;
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-discard prompt as the home button instead of closing
        // at once.
        closeWithPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is created.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Each cast that fails is swallowed, leaving that field null for the fallbacks below.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {
        }

        // Saved state overrides the extras, so a record that was created and given ports on the
        // first run is reused rather than built again.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A missing record means a new server. Its type is set before applyPortSettings, and the
        // record that call returns replaces the new one.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverTypeId;
            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        if (settings == null)
            settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        // tabbed navigation
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        // The fragment tags come from this id plus the tab position, so the pager needs this exact
        // id for the lookups in hasErrors, hasUnsavedChanges and saveServers.
        pager.setId(R.id.pager);
        // The limit of 20 is above the eight tabs, which keeps every tab fragment alive; the
        // validation and save paths query all eight, including tabs the user never opened.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        pagerAdapter = new TabPagerAdapter(this, pager);

        // One bundle serves every tab; SpecificTab, for example, reads its initial record from the
        // "_DataSaveServers" key.
        Bundle b = new Bundle();
        b.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        b.putSerializable("_DataSaveServers", servers);
        b.putSerializable("_DataSaveServersMini_Array", miniServers);
        b.putSerializable("_DataSaveSettings", settings);
        // The order of these calls fixes the positions 0 to 7 used by the tag lookups.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTab.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Roots"), RootsFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, b);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, b);

        // Restores the tab index stored under "tab" in onSaveInstanceState; a missing key or a
        // failure is ignored.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id 3 given here is the one onOptionsItemSelected checks for the save action.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves only when validation passes; otherwise the error message stays and the editor
        // stays open. Handled items return true.
        if (item.getItemId() == 3) {
            if (!hasErrors())
                saveServers();
        } else if (item.getItemId() == android.R.id.home)
            closeWithPrompt();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the current tab and the four data objects so onCreate can prefer them over
            // the intent extras.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ex) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each tab writes its fields into the record and hands it on to the next, in pager order. A
     * tab that fails to find its fragment throws, so the error message appears and nothing is
     * returned.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslSettingsTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RootsFragment rootsTab = (RootsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersListTab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment ipfilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notifyTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 7));

            servers = generalTab.applyFormTo(servers);
            servers = specificTab.saveTo(servers);
            servers = sslSettingsTab.applySslSettings(servers);
            servers = rootsTab.applyRoots(servers);
            servers = usersListTab.shareUsers(servers);
            servers = ipfilterTab.copyAllowedIps(servers);
            servers = startstopTab.shareStartStopRules(servers);
            servers = notifyTab.attachNotifications(servers);

            // A value below 1 counts as never set, so the creation time is stamped once and kept
            // on later edits. The edited time is refreshed on every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            // The caller gets the whole edited record and the type id; finish only runs after the
            // result is set.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverTypeId);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error",
                    "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * Without changes it closes at once with RESULT_CANCELED. With changes it asks first; the
     * dialog can be cancelled, which leaves the editor open.
     */
    public void closeWithPrompt() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // Save still validates here, so on an error the dialog closes
                                    // and the editor stays open.
                                    if (!hasErrors())
                                        saveServers();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // Disregard returns no data, so the caller keeps its previous
                                    // record.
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
     * Shows the HDD name and the clear-text password flag, compares them with the record it
     * loaded, and writes them into the record that saveServers hands it.
     */
    public static class SpecificTab extends Fragment {
        ViewFactory layoutHelper = new ViewFactory();
        /**
         * The tab's own copy from the bundle, used only for initial values and change comparison;
         * saveTo writes to the record passed in, not to this field.
         */
        DataSaveServers servers = null;
        EditText hddNameField;
        CheckBox clearTextCheckBox;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // An outer layout wraps a scroll view, which wraps an inner layout padded 10dp on each
            // side, so long content scrolls.
            LinearLayout layout = layoutHelper.createVerticalLayout(getActivity());

            ScrollView scrool = layoutHelper.createScrollView(getActivity());
            LinearLayout scrool_layout = layoutHelper.createVerticalLayout(getActivity());
            scrool_layout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0,
                    NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrool.addView(scrool_layout);
            layout.addView(scrool);

            scrool_layout.addView(layoutHelper.createTextView(getActivity(), "HDD name"));
            // Reads servers directly, so servers must already be non-null, which onCreate guarantees by
            // falling back to a new record.
            hddNameField = layoutHelper.createEditText(getActivity(), servers._afp_hddname);
            scrool_layout.addView(hddNameField);
            scrool_layout.addView(layoutHelper.createSpacer(getActivity()));

            scrool_layout.addView(layoutHelper
                    .createTextView(getActivity(), "Clear text password"));
            clearTextCheckBox = layoutHelper.createCheckBox(getActivity(),
                    "Enable clear text passwords for the server",
                    servers.general_hascleartxtpasswords);
            scrool_layout.addView(clearTextCheckBox);

            return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Loads the record from the bundle that getArguments() returns; a missing bundle or a failed cast
            // leaves servers null for the fallback below.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable(
                            "_DataSaveServers");
                }
            } catch (Exception ex) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * True means invalid. A name of only spaces, such as "   ", trims to "" and is rejected.
         */
        public boolean validateHddName() {
            try {
                // An exception, for example fields that do not exist yet, shows a message and also
                // returns true, so saving is blocked.
                if (hddNameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid HDD name on the 'Specific' tab.");
                    return true;
                }

                return false;
            } catch (Exception ex) {
                NetworkUtils.showAlert(getActivity(),
                        "Error",
                        "An error occured during the validation of the 'Specific' tab: "
                                + ex.getMessage());
                return true;
            }
        }

        /**
         * Names are compared after trimming, so adding only trailing spaces does not count as a
         * change. A null stored name never equals the text, so it always counts as changed.
         */
        public boolean hasChanges() {
            try {

                // Exceptions are swallowed and give false.
                if (!hddNameField.getText().toString().trim()
                        .equals(servers._afp_hddname))
                    return true;

                if (clearTextCheckBox.isChecked() != servers.general_hascleartxtpasswords)
                    return true;

            } catch (Exception ex) {
            }

            return false;
        }

        /**
         * Trims the name the same way validateHddName does, so the stored value is the one that
         * was checked. If an exception is swallowed, the fields not yet written keep their
         * previous values, and the same record is returned either way.
         */
        public DataSaveServers saveTo(DataSaveServers servers) {
            try {

                servers._afp_hddname = hddNameField.getText().toString().trim();

                servers.general_hascleartxtpasswords = clearTextCheckBox
                        .isChecked();

            } catch (Exception ex) {
            }

            return servers;
        }
    }
}
