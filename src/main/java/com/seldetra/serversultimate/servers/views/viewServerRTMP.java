/*
 * Edits the settings of one RTMP server across five tabs and hands the edited DataSaveServers back
 * to the caller. onCreate takes the connection info, server, server list and settings from the
 * launching intent or, after recreation, from the saved state, and fills in defaults for any that
 * are missing. It then gives every tab fragment one bundle holding all four objects. Save and back
 * both go through hasInvalidInput and hasUnsavedChanges, which find the five fragments by pager
 * tag and ask each one in tab order. saveServers then lets each fragment write its fields into the
 * server object and returns that object with RESULT_OK.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.FileUtils;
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
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerRTMP extends androidx.appcompat.app.AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    String defaultTitle = "RTMP Server";

    /**
     * Written into general_servertype of a newly created server, and sent back to the caller as
     * the "_servertype" extra on save.
     */
    String serverType = "rtmp1";
    /**
     * When non-null, a new server gets "/" as its root, and the Specific tab locks the root field
     * and skips the local path check.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Passed to ServerTypes.setDefaults and put into the tab bundle; after onCreate it is never
     * null.
     */
    ArrayList<DataSaveServersMini> serversMini = null;

    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Intent extras are read first; a failed cast is swallowed, so any field not yet assigned
        // stays null and gets a default below.
        try {
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");

                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");

                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Saved state is read after the intent, so a recreated activity uses the objects stored in
        // onSaveInstanceState instead of the launching extras.
        if (savedInstanceState!=null) {
            try {
                serversMini = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");

                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        if (serversMini==null) {
            serversMini = new ArrayList<DataSaveServersMini>();
        }

        // The server type is set before setDefaults runs, and the root is assigned after it, so
        // this root replaces any root setDefaults left in place.
        if (servers==null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);

            if (connectInfo==null) {
                try {
                    // If the storage path call throws, the root stays as setDefaults left it.
                    servers.general_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtmpserver/";
                } catch (Exception e) {

                }
            } else {
                servers.general_root = "/";
            }
        }

        if (settings==null) {
            settings = new DataSaveSettings();
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(defaultTitle);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The fixed id is part of the tags that getSwitcherTag rebuilds. A limit of 20 is above
        // the five tabs, so every tab's fragment stays attached for those tag lookups.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        // Every tab gets the same four entries under the keys SpecificFragment reads back in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", serversMini);
        bundle.putSerializable("_DataSaveSettings", settings);

        // The order of these addTab calls sets pager positions 0 to 4, which the lookups in
        // hasInvalidInput, hasUnsavedChanges and saveServers hard-code; reordering tabs means
        // changing those indices too.
        androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        pagerAdapter.addTab(tabGeneral, ServerGeneralFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
        tabSpecific.setText("Specific");
        pagerAdapter.addTab(tabSpecific, SpecificFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
        tabAllowedIp.setText("Allowed IP");
        pagerAdapter.addTab(tabAllowedIp, IpFilterFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
        tabStartStop.setText("Start/Stop");
        pagerAdapter.addTab(tabStartStop, StartStopListFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        pagerAdapter.addTab(tabNotifications, NotificationsFragment.class, bundle);

        // Reselects the tab index stored under "tab" by onSaveInstanceState.
        if (savedInstanceState!=null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
    }

    /**
     * Returns true when any tab reports bad input, and returns false only when all five pass. A
     * missing fragment or another exception counts as invalid after a message, so saving is
     * blocked rather than done with partial data.
     */
    public boolean hasInvalidInput() {
        boolean invalid = false;
        try {
            // the tab fragments are looked up by the tags the pager gives them
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentFilters = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Each fragment method returns true to mean a problem, whatever its name. The else-if
            // chain stops at the first failing tab, so only that tab's message appears.
            if (fragmentGeneral.validateForm()) invalid = true;
            else if (fragmentSpecific.isInputInvalid()) invalid = true;
            else if (fragmentFilters.isRestricted()) invalid = true;
            else if (fragmentStartStop.hasErrors()) invalid = true;
            else if (fragmentNotifications.checkRequirements()) invalid = true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            invalid = true;
        }

        return invalid;
    }

    /**
     * Any exception here, such as a fragment not found, leaves the result false, and
     * confirmAndClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        boolean unsaved = false;

        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentFilters = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragmentGeneral.hasFormChanges()) unsaved = true;
            else if (fragmentSpecific.hasChanges()) unsaved = true;
            else if (fragmentFilters.isDataChanged()) unsaved = true;
            else if (fragmentStartStop.isModified()) unsaved = true;
            else if (fragmentNotifications.hasChanges()) unsaved = true;
        } catch (Exception e) {
        }

        return unsaved;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-discard prompt as the home button.
        confirmAndClose();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected checks to trigger a save.
        MenuItemCompat.setShowAsAction(menu.add(
                0, 3, 0, "Save")
                .setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );
        return true;
    }

    /**
     * Home and Save are consumed here; any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
        } else if (item.getItemId() == 3) {
            // Nothing is saved when a tab reports invalid input; the tab has already shown its
            // message and the activity stays open.
            if (!hasInvalidInput()) {
                saveServers();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The objects stored here are the activity's fields; edits still sitting in the tab views are
     * not merged into servers at this point.
     */
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Each applyTo receives the previous one's result, so a tab later in the chain wins if two
     * tabs write the same field. On any exception a message is shown and the activity stays open
     * without a result.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment fragmentFilters = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragmentStartStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragmentNotifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            servers = fragmentGeneral.applyFormTo(servers);
            servers = fragmentSpecific.applyTo(servers);
            servers = fragmentFilters.copyAllowedIps(servers);
            servers = fragmentStartStop.shareStartStopRules(servers);
            servers = fragmentNotifications.attachNotifications(servers);

            // A value below 1 means the creation time was never set. For example, a new server
            // with 0 gets the current time, while an existing server keeps its original creation
            // time. The edit time is refreshed on every save.
            if (servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Closes at once with RESULT_CANCELED when nothing changed. Otherwise it asks whether to save
     * or discard, and closing the dialog by cancelling leaves the activity open.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // When validation fails the dialog is already gone, and the activity
                            // stays open showing the failing tab's message.
                            if (!hasInvalidInput()) {
                                saveServers();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * The Specific tab, which holds the root folder and the timer tick in milliseconds. Its fields
     * are read back by isInputInvalid, hasChanges and applyTo on the activity's request.
     */
    public static class SpecificFragment extends Fragment {
        ViewFactory viewFactory = new ViewFactory();
        ServerBrowser folderPicker = new ServerBrowser();

        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;

        /**
         * Kept so the Cancel button can dismiss the dialog built in BrowseClickListener.
         */
        AlertDialog folderDialog = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        EditText rootEditText;
        EditText timerTickEditText;

        /**
         * Builds a scrolling form filled from servers, so servers must be non-null before this
         * runs; onCreate supplies an empty one when the bundle lacks it.
         */
        @Override
        public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
            LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
            ScrollView scrollView = viewFactory.createScrollView(getActivity());

            LinearLayout contentLayout = viewFactory.createVerticalLayout(getActivity());
            contentLayout.setPadding(
                    NetworkUtils.dpToPx(getActivity(), 10),
                    0,
                    NetworkUtils.dpToPx(getActivity(), 10),
                    0);
            scrollView.addView(contentLayout);
            mainLayout.addView(scrollView);

            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Root"));

            rootEditText = viewFactory.createEditText(getActivity(), servers.general_root);
            contentLayout.addView(rootEditText);

            Button buttonBrowse = viewFactory.createWeightedButton(getActivity());
            buttonBrowse.setText("Browse");
            buttonBrowse.setOnClickListener(new BrowseClickListener());
            contentLayout.addView(buttonBrowse);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Timer tick (ms)"));

            // The field is created with bounds 1 and 999999 and starts at the stored tick value.
            timerTickEditText = viewFactory.createRangeIntEdit(getActivity(), servers._rtmp_timerticksize, 1, 999999);
            contentLayout.addView(timerTickEditText);

            // With connection info present the root cannot be typed, though the Browse button is
            // still added.
            if (connectInfo!=null) {
                rootEditText.setEnabled(false);
            }

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            if (servers==null) servers = new DataSaveServers();
        }

        /**
         * Checks run in order: empty root, then path validity, then empty tick. For example, a
         * root of "  " trims to "" and fails the first check. An invalid local path fails the
         * second check only when connectInfo is null, so remote roots skip it. The tick is checked
         * only for being non-empty.
         */
        public boolean isInputInvalid() {
            try {
                if (rootEditText.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
                    return true;
                } else if (!FileUtils.fileExists(rootEditText.getText().toString().trim()) && connectInfo==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
                    return true;
                } else if (timerTickEditText.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid timer tick on the 'Specific' tab.");
                    return true;
                }

            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * An unparsable tick falls back to the stored value and so never counts as a change. For
         * example, text "abc" with a stored 500 compares 500 to 500. The root is trimmed before it
         * is compared with the stored, untrimmed value.
         */
        public boolean hasChanges() {
            boolean changes = false;
            try {
                int _rtmp_timerticksize = servers._rtmp_timerticksize;
                try {
                    _rtmp_timerticksize = Integer.parseInt(timerTickEditText.getText().toString());
                } catch (Exception e) {}

                if (!rootEditText.getText().toString().trim().equals(servers.general_root)) changes = true;
                else if (_rtmp_timerticksize!=servers._rtmp_timerticksize) changes = true;
            } catch (Exception e) {
                changes = false;
            }

            return changes;
        }

        /**
         * Writes into the object passed in and returns it. The tick fallback comes from this
         * fragment's own servers, not from the parameter, so unparsable text keeps the value the
         * tab was loaded with.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                int _rtmp_timerticksize = this.servers._rtmp_timerticksize;
                try {
                    _rtmp_timerticksize = Integer.parseInt(timerTickEditText.getText().toString());
                } catch (Exception e) {}

                servers.general_root = rootEditText.getText().toString().trim();
                servers._rtmp_timerticksize = _rtmp_timerticksize;

            } catch (Exception e) {
            }

            return servers;
        }

        final class BrowseClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The picker starts from the stored root, not from what is currently typed in the
                // field.
                AlertDialog.Builder builder = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
                builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked path only goes into the text field; it reaches the server
                        // object when applyTo runs on save.
                        rootEditText.setText(folderPicker.getCurrentDir());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderDialog!=null)
                            folderDialog.dismiss();
                    }
                });
                folderDialog = builder.show();
            }
        };
    }
}
