/*
 * Hosts an editing screen for one web-server record, split across six tabs in a pager: General,
 * Specific, SSL, Allowed IP, Start/Stop and Notifications. The record, its connection info, the
 * list of mini records and the settings arrive as serializable extras, survive recreation through
 * the saved state, and are handed to every tab in one shared bundle. Save, Up and Back all funnel
 * through validation and change checks that look up each tab by its pager position. On a
 * successful save every tab writes its fields into the record in a fixed order, and the record
 * goes back to the caller in the result intent with RESULT_OK.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.viewSHtaccess;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tab positions 0 to 5 are fixed by the order of addTab calls in onCreate, and validateInputs,
 * hasUnsavedChanges and saveServers all rely on that same numbering when they cast each looked-up
 * object.
 */
public class viewServerWeb extends androidx.appcompat.app.AppCompatActivity {

    String actionBarTitle = "Web Server";
    TabPagerAdapter pagerAdapter;
    ViewPager pager;

    /**
     * Stamped onto a newly created record as general_servertype and returned beside the record as
     * "_servertype" when saving.
     */
    String serverType = "web1";
    /**
     * When non-null, the root defaults to "/", the root field on the Specific tab is locked, and
     * the .shtaccess helper is not offered.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when a problem was found, which is the opposite of "valid"; callers save only
     * on false. Tabs are checked in pager order and the first failing one stops the chain, so the
     * user sees one error message at a time.
     */
    public boolean validateInputs() {
        try {
            // The tag is built from the pager id and the position, so this lookup only finds the
            // fragment if the tab at position 0 was added first in onCreate.
            String cTag = NetworkUtils.getSwitcherTag(R.id.pager, 0);
            ServerGeneralFragment gSFW = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(cTag);

            String cTag1 = NetworkUtils.getSwitcherTag(R.id.pager, 1);
            WebSpecificFragment wSFW = (WebSpecificFragment) getSupportFragmentManager().findFragmentByTag(cTag1);

            String cTag2 = NetworkUtils.getSwitcherTag(R.id.pager, 2);
            SslSettingsFragment sSFW = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(cTag2);

            String cTag3 = NetworkUtils.getSwitcherTag(R.id.pager, 3);
            IpFilterFragment iFW = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(cTag3);

            String cTag4 = NetworkUtils.getSwitcherTag(R.id.pager, 4);
            StartStopListFragment sSLFW = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(cTag4);

            String cTag5 = NetworkUtils.getSwitcherTag(R.id.pager, 5);
            NotificationsFragment nFW = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(cTag5);

            if (gSFW.validateForm())
                return true;

            if (wSFW.validateSpecificTab())
                return true;

            if (sSFW.validateSslSettings())
                return true;

            if (iFW.isRestricted())
                return true;

            if (sSLFW.hasErrors())
                return true;

            if (nFW.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Reports true as soon as any tab reports a difference from the stored record, in the same tab
     * order as validateInputs.
     */
    public boolean hasUnsavedChanges() {
        try {
            String cTag = NetworkUtils.getSwitcherTag(R.id.pager, 0);
            ServerGeneralFragment gSFW = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(cTag);

            String cTag1 = NetworkUtils.getSwitcherTag(R.id.pager, 1);
            WebSpecificFragment wSFW = (WebSpecificFragment) getSupportFragmentManager().findFragmentByTag(cTag1);

            String cTag2 = NetworkUtils.getSwitcherTag(R.id.pager, 2);
            SslSettingsFragment sSFW = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(cTag2);

            String cTag3 = NetworkUtils.getSwitcherTag(R.id.pager, 3);
            IpFilterFragment iFW = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(cTag3);

            String cTag4 = NetworkUtils.getSwitcherTag(R.id.pager, 4);
            StartStopListFragment sSLFW = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(cTag4);

            String cTag5 = NetworkUtils.getSwitcherTag(R.id.pager, 5);
            NotificationsFragment nFW = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(cTag5);

            if (gSFW.hasFormChanges())
                return true;

            if (wSFW.hasChanges())
                return true;

            if (sSFW.hasSslSettingsChanged())
                return true;

            if (iFW.isDataChanged())
                return true;

            if (sSLFW.isModified())
                return true;

            if (nFW.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-discard prompt as the Up button instead of closing
        // straight away.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before the superclass onCreate so the views built below pick it up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);


        //get intent data
        try {
            // Intent extras are read first; saved state below is read afterwards and so replaces
            // them after a recreation.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        //restore saved state
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        //extra stuff, if needed
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A brand-new record gets the web type, port settings from ServerTypes, and a default
        // root. For example, with no connection info and external storage at /storage/emulated/0,
        // general_root becomes "/storage/emulated/0/".
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            if (connectInfo == null) {
                // If the external storage path cannot be read, general_root keeps whatever default
                // DataSaveServers gives it.
                try {
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
            } else
                servers.general_root = "/";
        }

        if (settings == null)
            settings = new DataSaveSettings();

        //create our view
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(actionBarTitle);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is above the six tabs, so the pager keeps every tab's fragment alive; the
        // position-based lookups in validateInputs, hasUnsavedChanges and saveServers need all six
        // to exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerAdapter = new TabPagerAdapter(viewServerWeb.this, pager);

        // One bundle carries all four objects and is passed to every tab, so each fragment reads
        // the same keys.
        Bundle bundleTAB = new Bundle();
        bundleTAB.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundleTAB.putSerializable("_DataSaveServers", servers);
        bundleTAB.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundleTAB.putSerializable("_DataSaveSettings", settings);
        androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        pagerAdapter.addTab(tabGeneral,
                ServerGeneralFragment.class, bundleTAB);
        androidx.appcompat.app.ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
        tabSpecific.setText("Specific");
        pagerAdapter.addTab(tabSpecific,
                WebSpecificFragment.class, bundleTAB);
        androidx.appcompat.app.ActionBar.Tab tabSsl = getSupportActionBar().newTab();
        tabSsl.setText("SSL");
        pagerAdapter.addTab(tabSsl,
                SslSettingsFragment.class, bundleTAB);
        androidx.appcompat.app.ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
        tabAllowedIp.setText("Allowed IP");
        pagerAdapter.addTab(tabAllowedIp,
                IpFilterFragment.class, bundleTAB);
        androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
        tabStartStop.setText("Start/Stop");
        pagerAdapter.addTab(tabStartStop,
                StartStopListFragment.class, bundleTAB);
        androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        pagerAdapter.addTab(tabNotifications,
                NotificationsFragment.class, bundleTAB);

        // Restores the index written under "tab" in onSaveInstanceState; a failure leaves the
        // default tab selected.
        if (savedInstanceState != null)
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value matched in onOptionsItemSelected to trigger saving.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // validateInputs has already shown its own error on true, so the empty branch just
                // leaves the screen open for correction.
                if (validateInputs()) {

                } else
                    saveServers();
                return true;
            case android.R.id.home:
                confirmClose();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the selected tab and the same four objects under the keys onCreate reads back,
            // so a recreated screen rebuilds identical tabs.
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
     * Specific tab: edits the document root, connection timeout, forced login credentials and
     * .shtaccess parsing, and copies them into a record on save. validateSpecificTab, hasChanges
     * and applyTo all read the widgets built in onCreateView, so they work only after that view exists.
     */
    public static class WebSpecificFragment extends Fragment {
        ViewFactory viewFactory = new ViewFactory();
        ServerBrowser folderPicker = new ServerBrowser();

        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        EditText rootEdit;
        EditText bindHostnameEdit;
        EditText timeoutEdit;
        CheckBox directoryConfigCheck;
        CheckBox authEnableCheck;
        LinearLayout authLayout;
        EditText usernameEdit;
        EditText passwordEdit;
        CheckBox digestAuthCheck;

        /**
         * Kept so the Cancel button handler can dismiss the dialog that show() returned.
         */
        AlertDialog folderDialog = null;

        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
            // Every widget is seeded from the servers field, so servers must be non-null here; onCreate
            // replaces a missing record with a default one.
            LinearLayout Layout1 = viewFactory.createVerticalLayout(getActivity());

            ScrollView sv = viewFactory.createScrollView(getActivity());
            LinearLayout linlaHeaderProgress1 = viewFactory.createVerticalLayout(getActivity());
            linlaHeaderProgress1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(linlaHeaderProgress1);

            Layout1.addView(sv);

            authLayout = viewFactory.createVerticalLayout(getActivity());

            linlaHeaderProgress1.addView(viewFactory.createSectionHeader(getActivity(), "Document root"));
            rootEdit = viewFactory.createEditText(getActivity(), servers.general_root);
            linlaHeaderProgress1.addView(rootEdit);
            Button bPathBrowse = viewFactory.createWeightedButton(getActivity());
            bPathBrowse.setText("Browse");
            bPathBrowse.setOnClickListener(new FolderPickerListener());
            linlaHeaderProgress1.addView(bPathBrowse);

            //BIND
            bindHostnameEdit = viewFactory.createEditText(getActivity(), servers.general_bindhostname);
            linlaHeaderProgress1.addView(viewFactory.createSpacer(getActivity()));
            linlaHeaderProgress1.addView(viewFactory.createSectionHeader(getActivity(), "Connection timeout (seconds)"));
            // Bounds 0 to 999999 are given to the number field; hasChanges and applyTo still fall
            // back to the stored timeout when the text does not parse.
            timeoutEdit = viewFactory.createRangeIntEdit(getActivity(), servers._web_connectiontimeout, 0, 999999);
            linlaHeaderProgress1.addView(timeoutEdit);

            linlaHeaderProgress1.addView(viewFactory.createSpacer(getActivity()));
            linlaHeaderProgress1.addView(viewFactory.createSectionHeader(getActivity(), "Force login"));
            // Toggling this shows or hides the credential block, and each time it is switched on
            // it shows the note on comma-separated multiple logins.
            authEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable force login (will override the directory set logins)", servers._web_auth_enable);
            authEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        authLayout.setVisibility(View.VISIBLE);
                        NetworkUtils.showAlert(getActivity(), "Information", "You can set multiple logins by seperating the usernames and passwords with \",\" (with no extra spaces before or after the ,). If the amount of usernames and passwords seperated by a \",\" do not match they will be treated as one username and password.\n\nThe password is not hidden so you can add multiple passwords for multiple users.");
                    } else
                        authLayout.setVisibility(View.GONE);
                }
            });
            linlaHeaderProgress1.addView(authEnableCheck);
            // Sets the initial visibility to match the stored flag, because the listener only
            // reacts to later changes.
            if (!servers._web_auth_enable)
                authLayout.setVisibility(View.GONE);
            linlaHeaderProgress1.addView(authLayout);
            authLayout.addView(viewFactory.createSpacer(getActivity()));
            authLayout.addView(viewFactory.createTextView(getActivity(), "Username"));
            usernameEdit = viewFactory.createEditText(getActivity(), servers._web_auth_username);
            authLayout.addView(usernameEdit);
            authLayout.addView(viewFactory.createSpacer(getActivity()));
            authLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
            passwordEdit = viewFactory.createEditText(getActivity(), servers._web_auth_password);
            authLayout.addView(passwordEdit);
            digestAuthCheck = viewFactory.createCheckBox(getActivity(), "Enable HTTP Digest Authentication", servers._web_auth_usedigest);

            linlaHeaderProgress1.addView(viewFactory.createSpacer(getActivity()));
            linlaHeaderProgress1.addView(viewFactory.createSectionHeader(getActivity(), "Simple htaccess"));
            directoryConfigCheck = viewFactory.createCheckBox(getActivity(), "Enable .shtaccess parsing for directories", servers._web_enabledirectoryconfig);
            linlaHeaderProgress1.addView(directoryConfigCheck);
            directoryConfigCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "By disabling this, settings from .shtaccess files in directories will not be applied.");
                }
            });
            // The .shtaccess manager is offered only when there is no connection info.
            if (connectInfo == null) {
                linlaHeaderProgress1.addView(viewFactory.createSpacer(getActivity()));
                linlaHeaderProgress1.addView(viewFactory.createSectionHeader(getActivity(), "Simple htaccess help"));
                linlaHeaderProgress1.addView(viewFactory.createTextView(getActivity(), "Use our .shtaccess manager to create/edit a simple htaccess (.shtaccess) file to set directory settings or load the settings from an existing .shtaccess."));

                Button bShtaccess = viewFactory.createWeightedButton(getActivity());
                bShtaccess.setText("Create/Edit");
                bShtaccess.setOnClickListener(new ShtaccessButtonListener());
                linlaHeaderProgress1.addView(bShtaccess);
            }

            // With connection info the root is fixed, so the field cannot be edited and
            // validateSpecificTab skips its path check.
            if (connectInfo != null)
                rootEdit.setEnabled(false);

            return Layout1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //get intent data
            try {
                // Reads the record and connection info under the same keys the activity placed in
                // bundleTAB.
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            //extra stuff, if needed
            if (servers == null)
                servers = new DataSaveServers();

        }

        /**
         * Returns true on a problem, matching validateInputs. An all-space root fails the empty
         * check. The path check runs only without connection info, so with it any non-empty root
         * passes. A timeout is rejected only when it is blank here, not when it fails to parse.
         */
        public boolean validateSpecificTab() {
            try {
                if (rootEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
                    return true;
                } else if (!FileUtils.fileExists(rootEdit.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
                    return true;
                }

                if (timeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid server connection timeout on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares trimmed text and checkbox states with the stored record, so adding only leading
         * or trailing spaces does not count as a change.
         */
        public boolean hasChanges() {
            try {
                // Uses the same fallback as applyTo: text that does not parse counts as
                // "unchanged". For example "abc" or " 30" (parseInt is not given trimmed text)
                // leave timeout at the stored value, while "30" against a stored 60 reports a
                // change.
                int timeout = servers._web_connectiontimeout;
                try {
                    timeout = Integer.parseInt(timeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                if (!rootEdit.getText().toString().trim().equals(servers.general_root) || !bindHostnameEdit.getText().toString().trim().equals(servers.general_bindhostname) || timeout != servers._web_connectiontimeout || directoryConfigCheck.isChecked() != servers._web_enabledirectoryconfig || authEnableCheck.isChecked() != servers._web_auth_enable || !usernameEdit.getText().toString().trim().equals(servers._web_auth_username) || !passwordEdit.getText().toString().trim().equals(servers._web_auth_password) || digestAuthCheck.isChecked() != servers._web_auth_usedigest)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes into the record passed in, not into this fragment's own servers field; the field
         * is read only for the fallback timeout. Values are stored trimmed, as hasChanges compares
         * them.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                int timeout = this.servers._web_connectiontimeout;
                try {
                    timeout = Integer.parseInt(timeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                servers.general_root = rootEdit.getText().toString().trim();
                servers.general_bindhostname = bindHostnameEdit.getText().toString().trim();
                servers._web_connectiontimeout = timeout;
                servers._web_enabledirectoryconfig = directoryConfigCheck.isChecked();
                servers._web_auth_enable = authEnableCheck.isChecked();
                servers._web_auth_username = usernameEdit.getText().toString().trim();
                servers._web_auth_password = passwordEdit.getText().toString().trim();
                servers._web_auth_usedigest = digestAuthCheck.isChecked();
            } catch (Exception e) {
            }
            return servers;
        }

        final class FolderPickerListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The folder browser opens at the stored root rather than at the text currently in
                // the field.
                AlertDialog.Builder builderSingle = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
                builderSingle.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces whatever is typed in the root field with the chosen path; the
                        // record itself changes only on save.
                        rootEdit.setText(folderPicker.getCurrentDir());
                    }
                });
                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderDialog != null)
                            folderDialog.dismiss();
                    }
                });
                folderDialog = builderSingle.show();
            }
        }

        final class ShtaccessButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Either way the same viewSHtaccess intent is passed to startActivity; with parsing off, a
                // non-cancelable notice must be confirmed with OK first.
                if (directoryConfigCheck.isChecked()) {
                    Intent intent = new Intent(getActivity(), viewSHtaccess.class);
                    startActivity(intent);
                } else
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("You havn't enabled .shtaccess parsing for directories, so the .shtaccess file you will create will not work untill you enabled the parsing.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(getActivity(), viewSHtaccess.class);
                                    startActivity(intent);
                                }
                            })
                            .setCancelable(false)
                            .create().show();
            }
        }


    }

    /**
     * Each tab writes into the one record in pager order, so if two tabs set the same field the
     * later tab's value is kept. A failure shows an error and leaves the screen open with RESULT
     * unset, and tabs applied before the failure have already changed the record.
     */
    public void saveServers() {
        try {
            String cTag = NetworkUtils.getSwitcherTag(R.id.pager, 0);
            ServerGeneralFragment gSFW = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(cTag);

            String cTag1 = NetworkUtils.getSwitcherTag(R.id.pager, 1);
            WebSpecificFragment wSFW = (WebSpecificFragment) getSupportFragmentManager().findFragmentByTag(cTag1);

            String cTag2 = NetworkUtils.getSwitcherTag(R.id.pager, 2);
            SslSettingsFragment sSFW = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(cTag2);

            String cTag3 = NetworkUtils.getSwitcherTag(R.id.pager, 3);
            IpFilterFragment iFW = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(cTag3);

            String cTag4 = NetworkUtils.getSwitcherTag(R.id.pager, 4);
            StartStopListFragment sSLFW = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(cTag4);

            String cTag5 = NetworkUtils.getSwitcherTag(R.id.pager, 5);
            NotificationsFragment nFW = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(cTag5);

            DataSaveServers savecs = servers;
            gSFW.applyFormTo(savecs);
            wSFW.applyTo(savecs);
            sSFW.applySslSettings(savecs);
            iFW.copyAllowedIps(savecs);
            sSLFW.shareStartStopRules(savecs);
            nFW.attachNotifications(savecs);
            servers = savecs;

            // Only a record with no creation time (below 1) gets one now, so editing an existing
            // record keeps its original creation time.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();

            // The edit time is updated on every successful save, new or existing.
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            // The caller receives the updated record and the server type, and the screen closes
            // with RESULT_OK.
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            this.setResult(RESULT_OK, intent);
            this.finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
            return;
        }
    }

    /**
     * Closes right away with RESULT_CANCELED when nothing changed; otherwise asks whether to save
     * or discard. Dismissing the dialog leaves the screen open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A failed validation keeps the screen open after its error message
                            // instead of closing without saving.
                            if (validateInputs()) {

                            } else
                                saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Discarding returns RESULT_CANCELED with no data, so nothing typed
                            // reaches the caller.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true).create().show();
        } else {
            this.setResult(RESULT_CANCELED, null);
            this.finish();
        }
    }
}
