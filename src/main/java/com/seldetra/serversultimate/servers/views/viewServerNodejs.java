/*
 * Lets the user create or edit one Node.js server entry across four tabs and hands the result back
 * to the calling activity. onCreate rebuilds the DataSaveServers record, the connect info, the
 * server list and the settings from the launching intent or from saved state, and fills in
 * defaults. It then passes the same four objects to every tab fragment in one Bundle. Saving
 * validates the tabs in order, lets each tab's applyTo write its fields into the record, stamps
 * the times and returns the record with RESULT_OK. Closing with unsaved edits first asks whether
 * to save or disregard them.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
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
import android.widget.Button;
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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerNodejs extends AppCompatActivity {

    /**
     * The pager holds the four tabs. Its id R.id.pager is also the first argument when the tab
     * fragments are looked up by tag, so the two must agree.
     */
    ViewPager pager;
    TabPagerAdapter pagerAdapter;

    String serverName = "Node.js Server";
    /**
     * Written into general_servertype of a new record and returned as "_servertype" in the result
     * intent.
     */
    String serverType = "nodejs1";
    /**
     * Builds the first-run information dialog; its dontShowAgainBox is read when that dialog's
     * Continue button is pressed.
     */
    ServerBrowser dialogs = new ServerBrowser();

    PrefsStore prefs;

    /**
     * A null connectInfo means none was passed in; the root default and whether the script field
     * can be typed into both branch on that.
     */
    DataSaveServers connectInfo = null, servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> serversMini = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // Intent extras are read first. A missing key leaves the field null and a failed cast is
        // swallowed, so the null checks below fill in defaults.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {

        }

        // On recreation the saved state replaces whatever the intent supplied, so the objects as
        // they stood at onSaveInstanceState win.
        if (savedInstanceState != null) {
            try {
                serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {

            }
        }

        if (serversMini == null)
            serversMini = new ArrayList<DataSaveServersMini>();

        // Only a new record gets defaults. Its port settings come from
        // ServerTypes.applyPortSettings, which also sees connectInfo and serversMini, and its
        // return value replaces the record. An existing record keeps its own root choice.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(viewServerNodejs.this, connectInfo, serversMini, servers);

            // Root default: no connectInfo on an unrooted device gives false, and no connectInfo
            // on a rooted device gives true. With connectInfo present, the value copies
            // _info_isrooted; for example, _info_isrooted false reaches the inner else and sets
            // false.
            if (connectInfo == null && !RootUtils.isDeviceRooted(viewServerNodejs.this)) {
                servers.general_useroot = false;
            } else {
                if (connectInfo == null || connectInfo._info_isrooted)
                    servers.general_useroot = true;
                else
                    servers.general_useroot = false;
            }
        }

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverName);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager is built in code and given a fixed id before setContentView, so its fragments
        // can be found again by tag.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the four tabs, so every tab fragment is created and kept even
        // while unseen. hasErrors, hasChanges and saveServer fetch all four and fail on a missing
        // one.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        pagerAdapter = new TabPagerAdapter(this, pager);

        // One Bundle feeds all four tabs, so each fragment reads the same keys this activity
        // writes.
        Bundle pager_params = new Bundle();
        pager_params.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        pager_params.putSerializable("_DataSaveServers", servers);
        pager_params.putSerializable("_DataSaveServersMini_Array", serversMini);
        pager_params.putSerializable("_DataSaveSettings", settings);
        // Tab order fixes the fragment positions 0 to 3 used by hasErrors, hasChanges and
        // saveServer; reordering these lines means changing those indexes too.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, pager_params);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, pager_params);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, pager_params);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, pager_params);

        // Restores the tab index stored under "tab" by onSaveInstanceState; a failure here is
        // ignored.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ex) {

            }
        } else {
            // The first-run notice shows only on a fresh start, never after recreation, and only
            // while the "nodejs1_foweff" preference is false.
            if (!prefs.getBoolean("nodejs1_foweff", false)) {
                final AlertDialog.Builder dialog = dialogs.createMessageDialog(this, "Information", "The Node.js server is quite basic for now and doesn't support NPM yet.");
                dialog.setPositiveButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the checkbox state as it is, so pressing Continue without
                                // ticking writes false and the notice appears again next time.
                                boolean do_disable = dialogs.dontShowAgainBox.isChecked();
                                prefs.putBoolean("nodejs1_foweff", do_disable);
                            }
                        }
                );
                dialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single Save item with id 3; onOptionsItemSelected matches on that same number.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                .setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and back both go through confirmClose. Save proceeds only when hasErrors finds
        // nothing; otherwise the failing check's alert shows and the activity stays open.
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmClose();
                return true;
            case 3:
                if (!hasErrors())
                    saveServer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the selected tab and the four shared objects under the keys onCreate reads
            // back. Exceptions are swallowed so that the superclass call always runs.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Tab for the Node.js-only options. It builds its views in code, reads the record from its
     * Bundle, and exposes hasSpecificErrors, hasSpecificChanges and applyTo for the activity to
     * call at save and close time. Its servers and connectInfo fields are its own, apart from the
     * activity's fields.
     */
    public static class SpecificFragment extends Fragment {
        Spinner serverTypeSpinner;

        ViewFactory viewFactory = new ViewFactory();

        public SpecificFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
            // An outer vertical layout holds a scroll view, and the scroll view's padded vertical
            // container receives every section in the order below.
            LinearLayout globalContainer = viewFactory.createVerticalLayout(getActivity());

            ScrollView scrollView = viewFactory.createScrollView(getActivity());
            LinearLayout container = viewFactory.createVerticalLayout(getActivity());
            container.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(container);
            globalContainer.addView(scrollView);

            // Created before the start-command section so the checkbox listener there can toggle
            // its visibility.
            customCommandLayout = viewFactory.createVerticalLayout(getActivity());

            container.addView(viewFactory.createSectionHeader(getActivity(), "Root"));
            // Starts from the record's general_useroot; applyTo later writes the box back into the
            // same field.
            rootCheckBox = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers.general_useroot);
            container.addView(rootCheckBox);
            rootCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Uses the same rule as onCreate's root default. No connectInfo on an unrooted
                    // device, or connectInfo with _info_isrooted false, shows the warning;
                    // otherwise nothing happens.
                    if (!isChecked)
                        return;
                    if (connectInfo == null && !RootUtils.isDeviceRooted(getActivity())) {
                        NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                    } else {
                        if (connectInfo == null || connectInfo._info_isrooted) {

                        } else {
                            NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                        }
                    }
                }
            });

            container.addView(viewFactory.createSpacer(getActivity()));
            container.addView(viewFactory.createSectionHeader(getActivity(), "Server type"));
            // Labels and values are parallel arrays: spinner position i shows serverTypeLabels[i]
            // and stands for serverTypeValues[i].
            serverTypeSpinner = viewFactory.createSpinner(getActivity(), serverTypeLabels);
            container.addView(serverTypeSpinner);
            // Selects the position whose value equals the stored type; "type2-pie-arm" selects
            // index 2, shown as "Type 2 - PIE (ARM)". A stored value matching none leaves the
            // spinner's initial selection, and applyTo then writes that position's value.
            for (int i = 0; i < serverTypeValues.length; i++) {
                if (serverTypeValues[i].equals(servers._nodejs_servertype)) {
                    serverTypeSpinner.setSelection(i);
                    break;
                }
            }

            container.addView(viewFactory.createSpacer(getActivity()));
            container.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));
            customCommandCheckBox = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._nodejs_customstartcommand_enable);
            container.addView(customCommandCheckBox);
            customCommandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Ticking warns and reveals the command field. Unticking hides the field but
                    // keeps its text, which applyTo still saves.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
                        customCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        customCommandLayout.setVisibility(View.GONE);
                    }
                }
            });
            customCommandField = viewFactory.createEditText(getActivity(), servers._nodejs_customstartcommand_data);
            customCommandLayout.addView(customCommandField);
            container.addView(customCommandLayout);
            // Hidden at start unless the record already has the custom command enabled.
            if (!servers._nodejs_customstartcommand_enable) {
                customCommandLayout.setVisibility(View.GONE);
            }


            container.addView(viewFactory.createSpacer(getActivity()));
            container.addView(viewFactory.createSectionHeader(getActivity(), "Script location"));
            scriptLocationField = viewFactory.createEditText(getActivity(), servers._nodejs_scriptlocation);
            container.addView(scriptLocationField);
            Button bbrowse = viewFactory.createWeightedButton(getActivity());
            bbrowse.setText("Browse");
            bbrowse.setOnClickListener(new BrowseClickListener());
            container.addView(bbrowse);
            // With connectInfo present the path cannot be typed. It can only be set through the
            // Browse dialog, whose button stays enabled.
            if (connectInfo != null)
                scriptLocationField.setEnabled(false);

            return globalContainer;
        }

        /**
         * Reads "_DataSaveServers" and "_DataSaveServersConnectInfo" from the Bundle that getArguments()
         * returns. When no record is found, an empty DataSaveServers is used so that onCreateView
         * can still read its fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception ex) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Checks in order and stops at the first failure with an alert. First, an enabled custom
         * command must be non-blank; then the script path must be non-blank. Text is trimmed, so "
         * " counts as empty. Any exception shows an alert and counts as an error.
         */
        public boolean hasSpecificErrors() {
            try {
                if (customCommandCheckBox.isChecked() && customCommandField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Specific' tab.");
                    return true;
                }

                if (scriptLocationField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid config location on the 'Specific' tab.");
                    return true;
                }

                return false;
            } catch (Exception ex) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
                return true;
            }
        }

        /**
         * Returns true at the first field that differs from the stored record. Text is trimmed
         * before comparing, so "/sdcard/a.js " against a stored "/sdcard/a.js" is no change. An
         * exception ends the checks and reports no change.
         */
        public boolean hasSpecificChanges() {
            try {
                if (!serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._nodejs_servertype))
                    return true;

                if (rootCheckBox.isChecked() != servers.general_useroot)
                    return true;

                if (customCommandCheckBox.isChecked() != servers._nodejs_customstartcommand_enable)
                    return true;
                if (!customCommandField.getText().toString().trim().equals(servers._nodejs_customstartcommand_data))
                    return true;
                if (!scriptLocationField.getText().toString().trim().equals(servers._nodejs_scriptlocation))
                    return true;
            } catch (Exception ex) {
            }
            return false;
        }

        /**
         * Writes the tab's values into the given record and returns that same object, so the
         * activity can chain the tabs. Text is stored trimmed, matching how hasSpecificChanges
         * compares it. An exception silently stops the remaining assignments, and the partly
         * updated record is returned.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                servers._nodejs_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];

                servers.general_useroot = rootCheckBox.isChecked();

                servers._nodejs_customstartcommand_enable = customCommandCheckBox.isChecked();
                servers._nodejs_customstartcommand_data = customCommandField.getText().toString().trim();

                servers._nodejs_scriptlocation = scriptLocationField.getText().toString().trim();

            } catch (Exception ex) {
            }

            return servers;
        }

        /**
         * Both arrays pair up position for position, so they must keep the same length and order.
         */
        String[] serverTypeLabels = new String[]{"Auto", "Type 1 - No PIE (ARM)", "Type 2 - PIE (ARM)"};
        String[] serverTypeValues = new String[]{"auto", "type1-nopie-arm", "type2-pie-arm"};
        LinearLayout customCommandLayout;
        CheckBox customCommandCheckBox;
        EditText customCommandField;
        CheckBox rootCheckBox;

        EditText scriptLocationField;

        /**
         * A browser separate from the activity's dialogs. Its mainList, fileItems, filePaths and
         * filenameField are read by the handlers after the dialog is built.
         */
        ServerBrowser fileBrowser = new ServerBrowser();
        DataSaveServers connectInfo = null, servers = null;
        /**
         * Set from dialog.show() so the list and Cancel handlers can close the dialog; null until
         * Browse is first pressed.
         */
        AlertDialog fileDialog = null;

        final class BrowseClickListener implements View.OnClickListener {
            public void onClick(final View v) {
                // Opens a save-file dialog that suggests "script.js", starts from the current
                // script path and receives connectInfo. The list listener is attached after this
                // call, on the mainList of the same browser.
                android.app.AlertDialog.Builder dialog = fileBrowser.createSaveFileDialog(getActivity(), "Save", "script.js", null, servers._nodejs_scriptlocation, connectInfo);
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DataOther fs = fileBrowser.fileItems.get(position);

                        // A folder entry is browsed into, falling back to that position's entry in
                        // filePaths if its own path throws. A file entry fills the path field and
                        // closes the dialog.
                        if (!fs._filelist_file_isfile) {
                            try {
                                fileBrowser.browseFolder(fs._filelist_file_path);
                            } catch (Exception ex1) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String chosenFile = fileBrowser.filePaths.get(position);
                            scriptLocationField.setText(chosenFile);
                            if (fileDialog != null)
                                fileDialog.dismiss();
                        }
                    }
                });
                dialog.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String filename = fileBrowser.filenameField.getText().toString();
                        // Directory and typed name are joined with no separator added, so
                        // "/sdcard/" plus "app.js" gives "/sdcard/app.js". The field is set even
                        // when the name is empty.
                        String m_chosen = fileBrowser.getCurrentDir() + filename;

                        scriptLocationField.setText(m_chosen);
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileDialog != null)
                            fileDialog.dismiss();
                    }
                });
                fileDialog = dialog.show();
            }
        }
    }

    /**
     * Looks up the four tab fragments by pager tag for positions 0 to 3 and stops at the first one
     * reporting errors; each failing check shows its own alert. A lookup giving null or a wrong
     * type throws, which shows an alert and counts as an error.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (general.validateForm())
                return true;
            if (specific.hasSpecificErrors())
                return true;
            if (startstop.hasErrors())
                return true;
            if (notifications.checkRequirements())
                return true;
        } catch (Exception ex) {
            NetworkUtils.showAlert(viewServerNodejs.this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Uses the same lookup and returns true as soon as any tab differs from its record. Any
     * exception is swallowed, and the method falls through to false.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (general.hasFormChanges())
                return true;
            if (specific.hasSpecificChanges())
                return true;
            if (startstop.isModified())
                return true;
            if (notifications.hasChanges())
                return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Runs every tab's applyTo in tab order on the activity's record, each tab receiving the
     * previous result. Callers run hasErrors first.
     */
    public void saveServer() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            servers = general.applyFormTo(servers);
            servers = specific.applyTo(servers);
            servers = startstop.shareStartStopRules(servers);
            servers = notifications.attachNotifications(servers);

            // statistics_created is set only while it is below 1, which means on the first save;
            // statistics_edited is refreshed on every save. Both hold milliseconds since the
            // epoch.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            // The caller receives the record under "_DataSaveServers" and the type under
            // "_servertype" with RESULT_OK. An exception instead shows an alert and leaves the
            // activity open.
            Intent in = new Intent();
            in.putExtra("_DataSaveServers", servers);
            in.putExtra("_servertype", serverType);
            setResult(RESULT_OK, in);
            finish();
        } catch (Exception ex) {
            NetworkUtils.showAlert(viewServerNodejs.this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * With changes present, asks Save or Disregard. Save validates and finishes only when there
     * are no errors. Disregard, like the no-change path, finishes with RESULT_CANCELED and no
     * data. The dialog is cancelable, so dismissing it keeps editing.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(viewServerNodejs.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (!hasErrors()) {
                                        saveServer();
                                    }
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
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
