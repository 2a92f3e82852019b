/*
 * Edits the settings of one WebDAV server in seven tabbed fragments and returns the edited server
 * object to the calling activity. The server object, any connection info and the server lists come
 * from the intent extras or from saved state; defaults fill anything missing, and the same bundle
 * keys go to every tab. The Save menu item and the Save button of the close prompt both run
 * hasValidationErrors and then saveServers. saveServers has each tab write its fields into the
 * shared servers object, stamps timestamps and finishes with RESULT_OK. Tabs are looked up by
 * switcher tag at pager positions 0 to 6, so those indices must match the order of the addTab
 * calls in onCreate.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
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

public class viewServerWebDAV  extends androidx.appcompat.app.AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter tabsAdapter;
    String title = "WebDAV Server";

    /**
     * Form for the WebDAV-specific fields: the document root and three flags. onCreate reads servers and
     * connectInfo from the arguments, and onCreateView builds the form from them; onCreateView dereferences servers,
     * which only onCreate sets, so onCreate must have run first. The activity finds this fragment by tag and
     * calls hasRootError, hasChanges and saveToServers on it.
     */
    public static class SpecificTab extends Fragment {

        ViewFactory layoutFactory = new ViewFactory();
        ServerBrowser folderPicker= new ServerBrowser();

        /**
         * When non-null, the root field is disabled, the root is not checked on the local file
         * system, and the folder picker gets this value.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        /**
         * Kept so the Cancel button can dismiss the same dialog that Browse showed.
         */
        AlertDialog folderDialog = null;

        EditText rootField;
        CheckBox browseDirectoriesBox;
        CheckBox digestAuthBox;
        CheckBox expectContinueBox;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The outer layout holds a scroll view, which holds the padded column that every field
            // is added to.
            LinearLayout ll = layoutFactory.createVerticalLayout(getActivity());
            ScrollView sv = layoutFactory.createScrollView(getActivity());
            LinearLayout ll_padding = layoutFactory.createVerticalLayout(getActivity());
            // 10dp of horizontal padding on each side, converted to pixels for the current screen.
            ll_padding.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(ll_padding);
            ll.addView(sv);

            ll_padding.addView(layoutFactory.createSectionHeader(getActivity(), "Document root"));
            // Seeded from the stored root; hasChanges later compares the trimmed text against this
            // same value.
            rootField = layoutFactory.createEditText(getActivity(), servers.general_root);
            ll_padding.addView(rootField);
            Button browseRootButton = layoutFactory.createWeightedButton(getActivity());
            browseRootButton.setText("Browse");
            browseRootButton.setOnClickListener(new SpecificTab.BrowseClickListener());
            ll_padding.addView(browseRootButton);

            ll_padding.addView(layoutFactory.createSpacer(getActivity()));
            ll_padding.addView(layoutFactory.createSectionHeader(getActivity(), "More"));

            // Each box starts from its stored flag, and hasChanges and saveToServers read the same
            // three flags, so all three must stay in step.
            browseDirectoriesBox = layoutFactory.createCheckBox(getActivity(), "Enable directory browsing (on web version)", servers._webdav_allowdirectorybrowsing);
            ll_padding.addView(browseDirectoriesBox);

            digestAuthBox = layoutFactory.createCheckBox(getActivity(), "Enable HTTP digest authentication", servers._webdav_allowdigestauthentication);
            ll_padding.addView(digestAuthBox);
            expectContinueBox = layoutFactory.createCheckBox(getActivity(), "Enable expect-continue header", servers._webdav_enableexpectcontinue);
            ll_padding.addView(expectContinueBox);

            // The Browse button is still active, so with connectInfo set the root can only change
            // through the picker.
            if (connectInfo!=null)
                rootField.setEnabled(false);
            return ll;
        }

        // reads the server being edited from the fragment arguments
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Missing or wrongly typed arguments are swallowed; servers then falls back to a new
            // default object and connectInfo stays null.
            try {
                if (getArguments()!=null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {}
            if (servers==null)
                servers = new DataSaveServers();
        }

        /**
         * Returns true after showing an alert, so the caller stops at the first failing tab. A
         * root of "   " trims to "" and fails the first check. A non-empty path that does not
         * exist fails only when connectInfo is null. Any exception also counts as an error.
         */
        public boolean hasRootError() {
            try {
                if (rootField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
                    return true;
                }

                if (!FileUtils.fileExists(rootField.getText().toString().trim()) && connectInfo==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
                return true;
            }
        }

        /**
         * Stored root "/data/" with the field showing "/data/ " trims to the same value, so only a
         * flag change would count. Any exception reports no changes.
         */
        public boolean hasChanges() {
            try {
                return !rootField.getText().toString().trim().equals(servers.general_root) || browseDirectoriesBox.isChecked()!=servers._webdav_allowdirectorybrowsing || digestAuthBox.isChecked()!=servers._webdav_allowdigestauthentication || expectContinueBox.isChecked()!=servers._webdav_enableexpectcontinue;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Writes into the object it is passed, which shadows the field of the same name, and
         * returns that same object. An exception is swallowed, so the fields set before it stay
         * written.
         */
        public DataSaveServers saveToServers(DataSaveServers servers) {
            try {
                servers.general_root = rootField.getText().toString().trim();
                servers._webdav_allowdirectorybrowsing = browseDirectoriesBox.isChecked();
                servers._webdav_allowdigestauthentication = digestAuthBox.isChecked();
                servers._webdav_enableexpectcontinue = expectContinueBox.isChecked();
            } catch (Exception e) {}
            return servers;
        }

        final class BrowseClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The picker starts at the stored root, not at the text currently in the field.
                AlertDialog.Builder ad = folderPicker.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
                ad.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the field is updated here; the new root reaches the server object
                        // when saveToServers runs.
                        rootField.setText(folderPicker.getCurrentDir());
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        if (folderDialog!=null) {
                            folderDialog.dismiss();
                        }
                    }
                });
                // The shown dialog is kept so the Cancel handler above can dismiss it.
                folderDialog = ad.show();
            }
        }

    }

    // checks every tab; returns true if one of them can't be saved (the tab shows the alert itself)
    public boolean hasValidationErrors() {
        ServerGeneralFragment General_tab;
        SpecificTab Specific_tab;
        SslSettingsFragment Ssl_tab;
        UsersListFragment Users_tab;
        IpFilterFragment Allowed_ip_tab;
        StartStopListFragment Start_stop_tab;
        NotificationsFragment Notifications_tab;
        try {
            // Positions 0 to 6 must match the order of the addTab calls in onCreate; a wrong
            // position fails the cast or returns null, and either one lands in the catch below.
            General_tab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            Specific_tab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            Ssl_tab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            Users_tab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            Allowed_ip_tab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            Start_stop_tab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            Notifications_tab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            // Tabs are checked in pager order, so the user sees only the first failing tab's
            // alert.
            if (General_tab.validateForm())
                return true;
            if (Specific_tab.hasRootError())
                return true;
            if (Ssl_tab.validateSslSettings())
                return true;
            if (Users_tab.validateUsers())
                return true;
            if (Allowed_ip_tab.isRestricted())
                return true;
            if (Start_stop_tab.hasErrors())
                return true;
            if (Notifications_tab.checkRequirements())
                return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }
    }

    //check if there has been changes made
    public boolean hasUnsavedChanges() {
        // Stops at the first tab that reports changes; any exception counts as no changes, so
        // confirmClose then closes without asking.
        try {
            ServerGeneralFragment General_tab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab Specific_tab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment Ssl_tab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment Users_tab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment Allowed_ip_tab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment Start_stop_tab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment Notifications_tab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            if (General_tab.hasFormChanges())
                return true;
            if (Specific_tab.hasChanges())
                return true;
            if (Ssl_tab.hasSslSettingsChanged())
                return true;
            if (Users_tab.isModified())
                return true;
            if (Allowed_ip_tab.isDataChanged())
                return true;
            if (Start_stop_tab.isModified())
                return true;
            if (Notifications_tab.hasChanges())
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the unsaved-changes check instead of finishing directly.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before the superclass call so the views created afterwards use it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Saved state is read after the extras and replaces them; onSaveInstanceState writes all
        // four keys, so a recreated activity keeps its edited objects.
        if (savedInstanceState!=null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }
        if (miniServers==null) miniServers = new ArrayList<>();
        // A new server gets the WebDAV type and port settings from ServerTypes. Its root is the
        // external storage path plus "/" when local, so "/storage/emulated/0" becomes
        // "/storage/emulated/0/", and just "/" when connectInfo is set.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            if (connectInfo==null) {
                try {
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) { }
            } else {
                servers.general_root = "/";
            }

        }
        if (settings==null) settings = new DataSaveSettings();
        // setup action bar for tabs
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS); // tabs navigation mode

        // The id must be R.id.pager because the tab lookups build their tags from it. An offscreen
        // limit of 20 covers all seven pages, so every tab stays created even if the user never
        // opens it.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabsAdapter = new TabPagerAdapter(this, viewPager);

        // All tabs receive the same four keys, so each fragment starts from the same server,
        // connection info, lists and settings.
        Bundle BundleData = new Bundle();
        BundleData.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        BundleData.putSerializable("_DataSaveServers", servers);
        BundleData.putSerializable("_DataSaveServersMini_Array", miniServers);
        BundleData.putSerializable("_DataSaveSettings", settings);

        // Tabs are added in the order General, Specific, SSL, Users, Allowed IP, Start/Stop,
        // Notifications, which gives pager positions 0 to 6.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabsAdapter.addTab(generalTab, ServerGeneralFragment.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabsAdapter.addTab(specificTab, SpecificTab.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        tabsAdapter.addTab(sslTab, SslSettingsFragment.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        tabsAdapter.addTab(usersTab, UsersListFragment.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        tabsAdapter.addTab(allowedIpTab, IpFilterFragment.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabsAdapter.addTab(startStopTab, StartStopListFragment.class, BundleData);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabsAdapter.addTab(notificationsTab, NotificationsFragment.class, BundleData);

        if (savedInstanceState != null) {
            try {
                // Restores the tab index stored under "tab" in onSaveInstanceState.
                int currentTab = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(currentTab);
            } catch (Exception e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id that onOptionsItemSelected treats as Save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving happens only when every tab validates; otherwise the activity stays open with the
        // failing tab's alert.
        if(item.getItemId()==3) {
            if (!hasValidationErrors())
                saveServers();
        } else if(item.getItemId()==android.R.id.home) {
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The current tab and all four objects are stored so onCreate restores them instead of
            // building defaults.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    DataSaveServers servers = null;
    DataSaveServers connectInfo = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;
    /**
     * Stamped on new servers in onCreate and returned as "_servertype" with the result.
     */
    String serverType = "webdav1";

    /**
     * Each tab copies its fields into this.servers, in pager order, before the timestamps are set
     * and the result is returned.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment General_tab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab Specific_tab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment Ssl_tab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment Users_tab = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment Allowed_ip_tab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment Start_stop_tab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment Notifications_tab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            General_tab.applyFormTo(servers);
            Specific_tab.saveToServers(servers);
            Ssl_tab.applySslSettings(servers);
            Users_tab.shareUsers(servers);
            Allowed_ip_tab.copyAllowedIps(servers);
            Start_stop_tab.shareStartStopRules(servers);
            Notifications_tab.attachNotifications(servers);

            // statistics_created is set only while it is below 1, so a new server with 0 gets the
            // current time once. statistics_edited changes on every save.
            if (servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();

            servers.statistics_edited = new Date().getTime();

            // The caller receives the updated server under "_DataSaveServers" and the type under
            // "_servertype". If any step throws, the alert shows, no result is set and the
            // activity stays open.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    /**
     * With no changes, the activity finishes at once with RESULT_CANCELED. Otherwise the dialog
     * offers Save, which validates first and stays open on failure, or Disregard, which cancels
     * and finishes.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

}
