/*
 * Builds the editor screen for one CVS server entry: six swipeable tabs that all share one
 * argument bundle, plus a Save menu item, a back-button guard and a saved-state round trip.
 * onCreate resolves the server record from intent extras, saved state or fresh defaults, then
 * hands the same record to every tab. On save, the activity finds each tab fragment by its pager
 * position, asks each in turn for errors, and lets each write its fields into the shared record.
 * The record then goes back to the caller as the activity result. The Specific tab is nested here
 * and holds the CVS-only settings: server type, temporary folder, connection limits and a custom
 * user id.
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
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity owns the record being edited and coordinates the six tab fragments, which are
 * looked up by position index 0 to 5 in the order onCreate adds them.
 */
public class viewServerCVS extends androidx.appcompat.app.AppCompatActivity {


    /**
     * The pager's view id is set to R.id.pager, and NetworkUtils.getSwitcherTag builds fragment
     * tags from that same id, so the two must stay in step.
     */
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    String title = "CVS Server";
    /**
     * This value is written into general_servertype for new records and returned as the
     * "_servertype" extra on save.
     */
    String serverType = "cvs1";

    /**
     * When present, the record is edited differently: the temporary path field is disabled, the
     * path existence check is skipped, and a new record gets _cvs_path_rep "/" instead of a local
     * temp folder.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * This list is passed to ServerTypes.applyPortSettings with the new record and is never left
     * null after onCreate.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    public viewServerCVS() {
        new ServerBrowser();
    }

    /**
     * The Specific tab edits the CVS-only fields of the record passed in its arguments. The
     * activity calls hasErrors, hasChanges and applyTo on it when validating, closing and saving.
     */
    public static class SpecificTabFragment extends Fragment {
        // Views
        CheckBox verboseCheckBox;
        Spinner serverTypeSpinner;
        EditText tempPathEdit;
        EditText simultaneousEdit;
        EditText perIpMaxEdit;
        EditText perIpMessageEdit;
        CheckBox customUserCheckBox;
        EditText userIdEdit;

        // Helpers
        ViewFactory viewHelper = new ViewFactory();
        /**
         * This chooser both builds the folder dialog and reports the folder picked in it through
         * getCurrentDir.
         */
        ServerBrowser folderChooser = new ServerBrowser();
        
        // Data
        DataSaveServers connectInfo = null;
        /**
         * This copy is read from the fragment arguments. It supplies the initial widget values and
         * is the baseline that hasChanges compares against.
         */
        DataSaveServers servers = null;
        
        /**
         * The two arrays are parallel, with seven entries each. Spinner position i shows
         * serverTypeLabels[i] and stores serverTypeValues[i], so an entry added to one must be
         * added to the other at the same index.
         */
        String[] serverTypeLabels = {"Auto", "Server type 1 (ARM)", "Server type 1 (MIPS)", "Server type 1 (X86)",
                "Server type 2 (ARM)", "Server type 2 (MIPS)", "Server type 2 (X86)"};
        String[] serverTypeValues = {"auto", "type1-arm", "type1-mips", "type1-x86",
                "type2-arm", "type2-mips", "type2-x86"};

        /**
         * The last dialog shown is kept here so the Cancel button's handler can dismiss it.
         */
        AlertDialog folderDialog = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds the form inside a padded scroll view. Every widget starts from the matching field
         * of servers, so that field must be non-null when this runs.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout rootLayout = viewHelper.createVerticalLayout(getActivity());
            ScrollView scrollView = viewHelper.createScrollView(getActivity());
            LinearLayout container2 = viewHelper.createVerticalLayout(getActivity());
            container2.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(container2);
            rootLayout.addView(scrollView);

            // General Section
            container2.addView(viewHelper.createSectionHeader(getActivity(), "General"));
            verboseCheckBox = viewHelper.createCheckBox(getActivity(), "Enable mode verbose", servers.general_mode_verbose);
            container2.addView(verboseCheckBox);

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createSectionHeader(getActivity(), "Server type"));

            serverTypeSpinner = viewHelper.createSpinner(getActivity(), serverTypeLabels);
            container2.addView(serverTypeSpinner);

            // Set selection based on value
            for (int i = 0; i < serverTypeValues.length; i++) {
                // Finds the stored type among the values and selects its index, so "type2-mips"
                // selects position 5. If the stored type matches no entry, no selection is made
                // and the spinner keeps whatever position it starts at.
                if (serverTypeValues[i].equals(servers._cvs_servertype)) {
                    serverTypeSpinner.setSelection(i);
                    break;
                }
            }

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createSectionHeader(getActivity(), "Temporary location"));

            tempPathEdit = viewHelper.createEditText(getActivity(), servers._cvs_path_temp);
            container2.addView(tempPathEdit);

            Button browseBtn = viewHelper.createWeightedButton(getActivity());
            browseBtn.setText("Browse");
            browseBtn.setOnClickListener(new BrowseClickListener());
            container2.addView(browseBtn);

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createSectionHeader(getActivity(), "Connections"));

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createTextView(getActivity(), "Simultaneous connections"));

            // Both count fields accept whole numbers from 0 to 999999, the bounds passed to
            // createRangeIntEdit.
            simultaneousEdit = viewHelper.createRangeIntEdit(getActivity(), servers.general_connections_simult, 0, 999999);
            container2.addView(simultaneousEdit);

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createSectionHeader(getActivity(), "Connections IP"));

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createTextView(getActivity(), "Maximum connections per IP"));

            perIpMaxEdit = viewHelper.createRangeIntEdit(getActivity(), servers.general_connections_perip_max, 0, 999999);
            container2.addView(perIpMaxEdit);

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createTextView(getActivity(), "Maximum connections per IP message"));

            perIpMessageEdit = viewHelper.createEditText(getActivity(), servers.general_connections_perip_max_message);
            container2.addView(perIpMessageEdit);

            container2.addView(viewHelper.createSpacer(getActivity()));
            container2.addView(viewHelper.createSectionHeader(getActivity(), "Current user"));

            customUserCheckBox = viewHelper.createCheckBox(getActivity(), "Set custom current user id (UID)", servers._cvs_userid_custom);
            container2.addView(customUserCheckBox);
            // Shows the user id field only while the custom-UID box is ticked. The field is
            // hidden, not cleared, so its text is kept and still saved by applyTo.
            customUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        userIdEdit.setVisibility(View.VISIBLE);
                    } else {
                        userIdEdit.setVisibility(View.GONE);
                    }
                }
            });

            userIdEdit = viewHelper.createEditText(getActivity(), servers._cvs_userid);
            container2.addView(userIdEdit);

            // The listener only reacts to later changes, so the initial visibility is set here
            // from the stored flag.
            if (!servers._cvs_userid_custom) {
                userIdEdit.setVisibility(View.GONE);
            }

            // With connectInfo present, the temporary path can't be typed in, but the Browse
            // button stays active.
            if (connectInfo != null) {
                tempPathEdit.setEnabled(false);
            }

            return rootLayout;
        }

        /**
         * Restores the two records from the arguments under the same keys the activity put into
         * args. Any cast or lookup failure is swallowed, leaving the fields null until the
         * fallback below.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception ignored) {
            }

            // An empty record stands in when none arrived, so later reads of servers' fields in
            // the view and comparison code find an object rather than null.
            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Returns true after showing an alert for the first problem found, and false when the tab
         * is acceptable. Any exception during the checks is also reported and counted as an error.
         */
        public boolean hasErrors() {
            // validate
            try {
                // A blank path always fails. A path that doesn't exist fails only when connectInfo
                // is null and the folder can't be created, so with connectInfo present any
                // non-blank path passes.
                if (tempPathEdit.getText().toString().trim().equals("") || (!FileUtils.fileExists(tempPathEdit.getText().toString().trim()) && connectInfo == null && !new File(tempPathEdit.getText().toString().trim()).mkdirs())) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid temporary path on the 'Specific' tab.");
                    return true;
                }
                // A user id is required only while the custom-UID box is ticked. Whitespace-only
                // text counts as blank.
                if (customUserCheckBox.isChecked() && userIdEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid user id on the 'Specific' tab.");
                    return true;
                }
                if (FileUtils.fileExists(tempPathEdit.getText().toString().trim()) || connectInfo != null) {
                    //ok, continue
                } else {
                    try {
                        new File(tempPathEdit.getText().toString().trim()).mkdirs();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Reports whether any widget differs from the stored record. An exception anywhere makes
         * it report no changes.
         */
        public boolean hasChanges() {
            try {
                int new_simult = servers.general_connections_simult;
                try {
                    // Count text that doesn't parse, such as "abc", an empty field or " 5" with a
                    // leading space, falls back to the stored value and so never counts as a
                    // change.
                    new_simult = Integer.parseInt(simultaneousEdit.getText().toString());
                } catch (Exception ignored) {
                }
                int new_perip_max = servers.general_connections_perip_max;
                try {
                    new_perip_max = Integer.parseInt(perIpMaxEdit.getText().toString());
                } catch (Exception ignored) {
                }
                // Text fields are compared after trimming, so "  /tmp " against a stored "/tmp" is
                // no change. The spinner is compared by its value string, not its label.
                return !serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._cvs_servertype)
                        || verboseCheckBox.isChecked() != servers.general_mode_verbose
                        || !tempPathEdit.getText().toString().trim().equals(servers._cvs_path_temp)
                        || new_simult != servers.general_connections_simult
                        || new_perip_max != servers.general_connections_perip_max
                        || !perIpMessageEdit.getText().toString().trim().equals(servers.general_connections_perip_max_message)
                        || customUserCheckBox.isChecked() != servers._cvs_userid_custom
                        || !userIdEdit.getText().toString().trim().equals(servers._cvs_userid);
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Writes the tab's values into the given record and returns that same object. Count fields
         * that don't parse keep this fragment's stored numbers, and an exception stops the copying
         * at that point, leaving any fields already written with their new values.
         */
        public DataSaveServers applyTo(DataSaveServers data) {
            try {
                int new_simult = servers.general_connections_simult;
                try {
                    new_simult = Integer.parseInt(simultaneousEdit.getText().toString());
                } catch (Exception ignored) {
                }
                int new_perip_max = servers.general_connections_perip_max;
                try {
                    new_perip_max = Integer.parseInt(perIpMaxEdit.getText().toString());
                } catch (Exception ignored) {
                }
                // The spinner position indexes serverTypeValues, turning the shown label back into
                // the stored code.
                data._cvs_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];
                data._cvs_path_temp = tempPathEdit.getText().toString().trim();
                data.general_mode_verbose = verboseCheckBox.isChecked();
                data.general_connections_simult = new_simult;
                data.general_connections_perip_max = new_perip_max;
                data.general_connections_perip_max_message = perIpMessageEdit.getText().toString().trim();
                data._cvs_userid_custom = customUserCheckBox.isChecked();
                data._cvs_userid = userIdEdit.getText().toString().trim();
            } catch (Exception ignored) {
            }
            return data;
        }

        final class BrowseClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

                // The browser starts at the stored temporary path rather than the text currently
                // in the field, and it receives connectInfo along with it.
                AlertDialog.Builder builder = folderChooser.createFileBrowserDialog(
                        SpecificTabFragment.this.getActivity(),
                        "Select folder", null,
                        SpecificTabFragment.this.servers._cvs_path_temp, SpecificTabFragment.this.connectInfo);
                builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies whatever folder the chooser is showing when Select is pressed
                        // into the path field. The record itself changes only later, through
                        // applyTo.
                        SpecificTabFragment.this.tempPathEdit.setText(folderChooser.getCurrentDir());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderDialog != null) {
                            folderDialog.dismiss();
                        }
                    }
                });
                // The shown dialog is stored so that the Cancel handler above can reach it.
                folderDialog = builder.show();

            }
        }
    }

    /**
     * Runs each tab's own check in tab order and stops at the first one that reports a problem,
     * returning true. A fragment not found by its tag makes the casts or calls throw, which is
     * reported in an alert and also treated as an error.
     */
    public boolean hasErrors() {
        try {
            // Tags come from the pager id and the position, so each index here must match the
            // order of the addTab calls in onCreate.
            ServerGeneralFragment frag1 = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag2 = (SpecificTabFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment frag3 = (RootsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment frag4 = (UsersListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment frag5 = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment frag6 = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            if (frag1.validateForm()) {
                return true;
            } else if (frag2.hasErrors()) {
                return true;
            } else if (frag3.validateRoots()) {
                return true;
            } else if (frag4.validateUsers()) {
                return true;
            } else if (frag5.hasErrors()) {
                return true;
            } else if (frag6.checkRequirements()) {
                return true;
            }
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any tab reports unsaved edits. Any exception, including a tab not
     * being found, makes it return false, which lets confirmClose finish without asking.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment frag1 = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag2 = (SpecificTabFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment frag3 = (RootsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment frag4 = (UsersListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment frag5 = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment frag6 = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (frag1.hasFormChanges()) {
                return true;
            } else if (frag2.hasChanges()) {
                return true;
            } else if (frag3.isChanged()) {
                return true;
            } else if (frag4.isModified()) {
                return true;
            } else if (frag5.isModified()) {
                return true;
            } else if (frag6.hasChanges()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Back goes through the same save-or-discard prompt as the home button.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * Resolves the record from intent extras first, then lets saved state replace it, fills in
     * defaults for anything still missing, and builds the six tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, ahead of any view creation.
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // inital vars
        new PrefsStore(this);

        // get bundle
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ignored) {
        }

        // from saved instance
        if (savedInstanceState != null) {
            // Saved state is read after the intent, so after a recreation the edited record
            // overrides the one the screen was opened with. Bundle.getSerializable returns null
            // for a missing key, so a key absent here also clears the intent value.
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ignored) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<>();

        // A missing record means a new server. It gets this screen's type, port settings derived
        // from connectInfo and the existing servers, and either a local temp folder or a
        // repository path of "/".
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            if (connectInfo == null) {
                // temppath
                try {
                    // The default temp folder is ".cvstemp" appended to FileUtils.getStoragePath.
                    // If that call throws, the field keeps whatever DataSaveServers set it to.
                    servers._cvs_path_temp = FileUtils.getStoragePath(this) + ".cvstemp";
                } catch (Exception ignored) {
                }
            } else {
                servers._cvs_path_rep = "/";
            }
        }

        if (settings == null)
            settings = new DataSaveSettings();

        // define actionbar things
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // define pager view
        this.viewPager = new ViewPager(this);
        this.viewPager.setId(R.id.pager);
        // ViewPager keeps this many pages on either side of the current one. A value of 20 is more
        // than six tabs, so every tab fragment stays alive and can be found by tag during
        // validation and saving.
        this.viewPager.setOffscreenPageLimit(20);
        setContentView(this.viewPager);

        this.pagerAdapter = new TabPagerAdapter(this, this.viewPager);

        // One bundle object is handed to every tab, so all six fragments start from the same
        // serialized copies of the four values.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);
        androidx.appcompat.app.ActionBar.Tab tab_temp;

        // The order of these calls fixes each tab's index, 0 to 5, which hasErrors, hasChanges and
        // saveServer rely on.
        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("General");
        this.pagerAdapter.addTab(tab_temp, com.seldetra.serversultimate.views.ServerGeneralFragment.class, args);

        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("Specific");
        this.pagerAdapter.addTab(tab_temp, SpecificTabFragment.class, args);

        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("Roots");
        this.pagerAdapter.addTab(tab_temp, RootsFragment.class, args);

        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("Users");
        this.pagerAdapter.addTab(tab_temp, UsersListFragment.class, args);

        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("Start/Stop");
        this.pagerAdapter.addTab(tab_temp, StartStopListFragment.class, args);

        tab_temp = getSupportActionBar().newTab();
        tab_temp.setText("Notifications");
        this.pagerAdapter.addTab(tab_temp, NotificationsFragment.class, args);

        // Select from savedinstance
        if (savedInstanceState != null) {
            // Reselects the tab index saved in onSaveInstanceState under "tab". A missing or
            // failing lookup leaves the default tab.
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save entry that onOptionsItemSelected handles.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Save is attempted only when validation passes. The item is reported as handled
            // either way, so on an error the screen stays open showing the alert.
            case 3: // save
                if (!hasErrors())
                    saveServer();
                return true;

            // The action bar's home button goes through the same unsaved-changes prompt as Back.
            case android.R.id.home:
                confirmClose();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The selected tab and all four records are stored under the keys onCreate reads back.
            // If any put fails, the remaining ones are skipped.
            outState.putInt("tab", this.getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ignored) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Collects every tab's values into servers and returns it as the activity result. It is called
     * only after hasErrors has passed.
     */
    public void saveServer() {
        try {
            ServerGeneralFragment frag1 = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment frag2 = (SpecificTabFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment frag3 = (RootsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment frag4 = (UsersListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment frag5 = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment frag6 = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            // Each tab writes its own fields into the same servers object in turn. A later tab
            // overwrites a field that an earlier one also set.
            frag1.applyFormTo(servers);
            frag2.applyTo(servers);
            frag3.applyRoots(servers);
            frag4.shareUsers(servers);
            frag5.shareStartStopRules(servers);
            frag6.attachNotifications(servers);

            // The creation time is stamped only while it is still below 1, that is, on the first
            // save. The edit time is refreshed on every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = (new Date()).getTime();
            }
            servers.statistics_edited = (new Date()).getTime();

            // The caller receives the full record and the type code "cvs1" with RESULT_OK. On an
            // exception, an alert is shown and the activity stays open.
            Intent intent1 = new Intent();
            intent1.putExtra("_DataSaveServers", servers);
            intent1.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, intent1);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Closes straight away with RESULT_CANCELED when nothing changed. Otherwise it asks whether to
     * save or discard.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If validation fails here, the dialog closes but the activity
                                    // stays open with the error alert, so the edits aren't lost.
                                    if (!hasErrors())
                                        saveServer();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Discard returns RESULT_CANCELED with no data, so the caller
                                    // gets nothing to store.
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
