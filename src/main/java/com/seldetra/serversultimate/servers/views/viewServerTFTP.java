/*
 * Edits one TFTP server's configuration in a five-tab pager and hands the result back to the
 * calling screen. The activity gathers the server, connection, mini-server list and settings
 * objects from its launch extras or saved state, fills defaults for a new server, and passes all
 * four to every tab in one argument bundle. Save and close both look the tabs up by pager position
 * and ask each one for changes or errors. On save, each tab writes its fields into the shared
 * server object, which is returned with RESULT_OK. The nested SpecificFragment owns the TFTP-only
 * fields: mode, read and write roots, and timeout retries.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.ActionBar;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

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
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerTFTP extends androidx.appcompat.app.AppCompatActivity {


    /**
     * serverType is stamped on new servers and sent back in the result, so the caller knows which
     * kind was edited.
     */
    String serverTitle	= "TFTP Server";
    String serverType	= "tftp1";
    /**
     * A non-null connectInfo gives new servers "/" as both roots, and it makes the Specific tab
     * lock its path fields and skip the existence checks.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Only passed along to tabs and to saved state; replaced with an empty list if nothing was
     * supplied.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * The pager id and the tab order together form the key that hasUnsavedChanges,
     * hasValidationErrors and saveServers use to find each tab.
     */
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Extras are read first and the saved-state block below runs after, so after recreation
        // the saved copies replace whatever the launch intent carried. A failed cast or missing
        // extra is ignored and falls through to the null defaults below.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e)  {}
        try {
            if (savedInstanceState != null) {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception e)  {}
        if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
        // Defaults apply only to a brand-new server; an existing one keeps its stored roots. The
        // type is set before applyPortSettings, which receives this partly built object.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            // Without connection info both roots point to the external storage directory with a
            // trailing slash. If that lookup throws, the field keeps the value DataSaveServers
            // starts with.
            if (connectInfo==null) {
                try { servers._tftp_path_read = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; } catch (Exception e) {}
                try { servers._tftp_path_write = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; } catch (Exception e) {}
            } else {
                servers._tftp_path_read = "/";
                servers._tftp_path_write = "/";
            }
        }
        if (settings==null) settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // The id must be set because the tab fragments are later found by a tag built from
        // R.id.pager and the tab index. An offscreen limit of 20 keeps all five pages retained
        // once created, so the lookups can reach tabs not currently shown.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);


        // All five tabs receive this same bundle holding the same four objects.
        Bundle parameters = new Bundle();
        parameters.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        parameters.putSerializable("_DataSaveServers", servers);
        parameters.putSerializable("_DataSaveServersMini_Array", miniServers);
        parameters.putSerializable("_DataSaveSettings", settings);
        // This order fixes the indices 0 to 4 used in the lookups below; reordering these lines
        // means changing those indices too.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, parameters);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, parameters);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, parameters);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, parameters);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, parameters);

        // Restores the tab index written by onSaveInstanceState; a missing key or any failure
        // leaves the default tab.
        if (savedInstanceState != null) {
            try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected tests for Save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save proceeds only when every tab validates. On errors, the failing tab has already
        // shown its alert and the screen stays open. Either way the event is consumed.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServers();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same keys onCreate reads, so a recreated activity rebuilds from these
        // instead of from the intent.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }




    /**
     * Returns true as soon as any tab reports a change, checking the tabs in pager order. Any
     * exception while finding or querying a tab yields false, so the screen then closes without
     * prompting.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment ServerGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment SpecificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment IpFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment StartStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Check each fragment for changes directly
            if (ServerGeneralFragment.hasFormChanges()) return true;
            if (SpecificFragment.hasChanges()) return true;
            if (IpFilterFragment.isDataChanged()) return true;
            if (StartStopListFragment.isModified()) return true;
            if (NotificationsFragment.hasChanges()) return true;

            return false;
        } catch (Exception e) {}
        return false;
    }
    /**
     * Tabs are checked in order, and the first one reporting a problem stops the rest, so the user
     * sees at most one tab's alert. Here true means do not save. An exception also returns true,
     * after showing its own alert.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment ServerGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment SpecificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment IpFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment StartStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Validate each fragment
            if (ServerGeneralFragment.validateForm()) return true;
            if (SpecificFragment.validateSpecificTab()) return true;
            if (IpFilterFragment.isRestricted()) return true;
            if (StartStopListFragment.hasErrors()) return true;
            if (NotificationsFragment.checkRequirements()) return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }
    /**
     * Each tab writes its fields into the activity's servers object in pager order. A failure
     * partway shows an alert and leaves the activity open, with the earlier tabs' values already
     * written into servers.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment ServerGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment SpecificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment IpFilterFragment = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment StartStopListFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Let each fragment write its values into the server data
            ServerGeneralFragment.applyFormTo(servers);
            SpecificFragment.writeToServers(servers);
            IpFilterFragment.copyAllowedIps(servers);
            StartStopListFragment.shareStartStopRules(servers);
            NotificationsFragment.attachNotifications(servers);

            // The creation timestamp is set only while it is still below 1, that is on a new
            // server's first save; the edit timestamp is refreshed on every save.
            if (servers.statistics_created<1) servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();
            // The caller receives the updated server object and the type string, keyed as read by
            // whoever started this screen.
            Intent output = new Intent();
            output.putExtra("_DataSaveServers", servers);
            output.putExtra("_servertype", serverType);
            setResult(RESULT_OK, output);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }
    /**
     * With no changes, the screen closes at once with RESULT_CANCELED and no data.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Save");
            builder.setMessage("Do you want to save or disregard all the made changes and close?");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If validation fails here, the dialog still closes but the activity stays
                    // open on the form.
                    if (!hasValidationErrors()) {
                        saveServers();
                    }
                }
            });
            builder.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            });
            // Cancelling the dialog with back or an outside tap leaves the activity open with its
            // edits intact.
            builder.setCancelable(true);
            builder.create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        confirmClose();
    }






    public static class SpecificFragment extends Fragment {
        /**
         * Shared by both Browse listeners: folderPicker holds the last selected path, and dialog
         * holds the picker shown most recently so Cancel can dismiss it.
         */
        ViewFactory layoutHelper = new ViewFactory();
        ServerBrowser folderPicker = new ServerBrowser();
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        AlertDialog dialog = null;

        EditText readRootField;
        EditText writeRootField;
        EditText maxTimeoutRetriesField;
        Spinner serverModeSpinner;
        /**
         * Parallel arrays: one spinner position indexes both, mapping the label shown to the value
         * stored in _tftp_servermode.
         */
        String[] modeLabels;
        String[] modeValues;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds parent, then scroll view, then a padded inner layout; all fields go into the
            // inner layout with 10 dp side padding.
            LinearLayout parent = layoutHelper.createVerticalLayout(getActivity());
            ScrollView scroll = layoutHelper.createScrollView(getActivity());
            LinearLayout layout = layoutHelper.createVerticalLayout(getActivity());
            layout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scroll.addView(layout);
            parent.addView(scroll);

            // Server Mode
            modeLabels = new String[] {
                    "Get and Put",   // getandput
                    "Get only",      // getonly
                    "Put only"       // putonly
            };

            modeValues = new String[] {
                    "getandput",
                    "getonly",
                    "putonly"
            };
            layout.addView(layoutHelper.createTextView(getActivity(), "Server mode"));
            serverModeSpinner = layoutHelper.createSpinner(getActivity(), modeLabels);
            layout.addView(serverModeSpinner);

            // Set current selection
            for (int i = 0; i < modeValues.length; i++) {
                if (modeValues[i].equals(servers._tftp_servermode)) {
                    serverModeSpinner.setSelection(i);
                    break;
                }
            }

            layout.addView(layoutHelper.createSpacer(getActivity()));  
            
            // read server root
            layout.addView(layoutHelper.createTextView(getActivity(), "Read root"));
            // Fields start from the stored server values, and hasChanges compares against those
            // same values.
            readRootField = layoutHelper.createEditText(getActivity(), servers._tftp_path_read);
            layout.addView(readRootField);
            Button browse_read = layoutHelper.createWeightedButton(getActivity());
            browse_read.setText("Browse");
            browse_read.setOnClickListener(new ReadRootListener());
            layout.addView(browse_read);

            layout.addView(layoutHelper.createSpacer(getActivity()));  
            
            // write server root
            layout.addView(layoutHelper.createTextView(getActivity(), "Write root"));
            writeRootField = layoutHelper.createEditText(getActivity(), servers._tftp_path_write);
            layout.addView(writeRootField);
            Button browse_write = layoutHelper.createWeightedButton(getActivity());
            browse_write.setText("Browse");
            browse_write.setOnClickListener(new WriteRootListener());
            layout.addView(browse_write);

            layout.addView(layoutHelper.createSpacer(getActivity()));  
            layout.addView(layoutHelper.createTextView(getActivity(), "Max timeout retries"));
            // Numeric field seeded with the stored retry count, with 0 and 999999 passed to the
            // factory.
            maxTimeoutRetriesField = layoutHelper.createRangeIntEdit(getActivity(), servers.general_maxtimeoutretries, 0, 999999);
            layout.addView(maxTimeoutRetriesField);




            // With connection info the roots cannot be typed, only picked through Browse, which
            // receives connectInfo.
            if (connectInfo!=null) {
                readRootField.setEnabled(false);
                writeRootField.setEnabled(false);
            }
            return parent;
        }

        /**
         * Takes servers and connectInfo from the fragment's argument bundle; a missing or
         * unreadable bundle leaves servers as a fresh DataSaveServers. The view-building method
         * dereferences servers, so it relies on this having run first.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {}
            if (servers==null) servers = new DataSaveServers();
        }




        /**
         * Opens the folder picker at the stored read root, not at the text currently in the field.
         * Select copies the picker's chosen path into the field; nothing is stored until the
         * activity's Save.
         */
        final class ReadRootListener implements View.OnClickListener {
            public void onClick(View v) {
                AlertDialog.Builder builder = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers._tftp_path_read, connectInfo);
                builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        readRootField.setText(folderPicker.getCurrentDir());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // dialog is shared with WriteRootListener and holds whichever picker was
                        // shown last.
                        if (dialog!=null) dialog.dismiss();
                    }
                });
                dialog = builder.show();
            }
        }
        /**
         * Same as ReadRootListener, but for the write root field, starting from the stored write
         * root.
         */
        final class WriteRootListener implements View.OnClickListener {
            public void onClick(View v) {
                AlertDialog.Builder builder = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers._tftp_path_write, connectInfo);
                builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        writeRootField.setText(folderPicker.getCurrentDir());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialog!=null) dialog.dismiss();
                    }
                });
                dialog = builder.show();
            }
        }




        /**
         * Returns true when the tab has a problem, after showing an alert that names it. Because
         * && binds tighter than ||, an empty root always fails, while a root that does not exist
         * fails only when connectInfo is null; for example "/remote" with connectInfo set passes.
         */
        public boolean validateSpecificTab() {
            try {
                if (readRootField.getText().toString().trim().equals("") || !FileUtils.fileExists(readRootField.getText().toString().trim()) && connectInfo==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid read root on the 'Specific' tab.");
                    return true;
                }
                if (writeRootField.getText().toString().trim().equals("") || !FileUtils.fileExists(writeRootField.getText().toString().trim()) && connectInfo==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid write root on the 'Specific' tab.");
                    return true;
                }
                // Only emptiness is checked here. Text that is not an integer passes, and
                // writeToServers then keeps the stored count.
                if (maxTimeoutRetriesField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a maximum timeout retries on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the trimmed field text and the parsed retries with the values stored in
         * servers. An unparseable retry entry falls back to the stored count and counts as
         * unchanged: a stored 5 with text "abc" or " 7" (parseInt does not trim) gives 5. Any
         * exception yields false.
         */
        public boolean hasChanges() {
            try {
                int tmpint = servers.general_maxtimeoutretries;
                try { tmpint = Integer.parseInt(maxTimeoutRetriesField.getText().toString()); } catch (Exception e) {}
                return (!readRootField.getText().toString().trim().equals(servers._tftp_path_read)||
                        !writeRootField.getText().toString().trim().equals(servers._tftp_path_write)||
                        tmpint!=servers.general_maxtimeoutretries||
                        !modeValues[serverModeSpinner.getSelectedItemPosition()].equals(servers._tftp_servermode)
                );
            } catch (Exception e) {}
            return false;
        }

        /**
         * Writes into the object passed in and returns it. Steps run in order, so if the spinner
         * position is out of range, such as -1, the paths are already written but the mode and
         * retries are not, and the exception is swallowed.
         */
        public DataSaveServers writeToServers(DataSaveServers tmp_servers) {
            try {
                int tmpint = servers.general_maxtimeoutretries;
                try { tmpint = Integer.parseInt(maxTimeoutRetriesField.getText().toString()); } catch (Exception e) {}

                tmp_servers._tftp_path_read = readRootField.getText().toString().trim();
                tmp_servers._tftp_path_write = writeRootField.getText().toString().trim();
                tmp_servers._tftp_servermode = modeValues[serverModeSpinner.getSelectedItemPosition()];
                tmp_servers.general_maxtimeoutretries = tmpint;
            } catch (Exception e) {}
            return tmp_servers;
        }
    }




}
