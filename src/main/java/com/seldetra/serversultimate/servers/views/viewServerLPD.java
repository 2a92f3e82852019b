/*
 * Lets the user create or edit the settings of one LPD print server across six tabs in a swipeable
 * pager, then returns the edited record to the caller. The activity gathers its data from the
 * launch intent or restored state, fills in defaults for a new server, and hands one shared
 * argument bundle to every tab. Validation, change detection and saving each look up all six tab
 * fragments by pager index and ask them in tab order. Only the "Specific" tab, which holds the
 * print-job save folder and the queue name, is defined here; the other five come from shared
 * fragment classes.
 */
package com.seldetra.serversultimate.servers.views;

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
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerLPD extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Shown as the action-bar title.
     */
    String title = "LPD Server";
    /**
     * Written into general_servertype for a new server and returned to the caller as
     * "_servertype".
     */
    String serverType = "lpd1";
    /**
     * connectInfo stays null unless the launcher or restored state supplies it; a non-null value
     * makes the save-path field read-only and skips the folder-existence check. servers is the
     * record being edited, and saving overwrites it in place.
     */
    DataSaveServers connectInfo = null, servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    ViewPager pager;
    TabPagerAdapter tabAdapter;

    /**
     * Holds the LPD-specific settings. The activity calls validate, hasChanges and applyTo on it
     * by pager index 1, so it must stay the second tab added in onCreate.
     */
    public static class SpecificTab extends Fragment {
        ViewFactory viewBuilder = new ViewFactory();
        ServerBrowser folderPicker = new ServerBrowser();
        DataSaveServers connectInfo = null, servers = null;
        EditText savePathField, queueNameField;
        /**
         * Kept so the Cancel button can dismiss the folder dialog that was shown last.
         */
        AlertDialog folderDialog = null;

        /**
         * Opens the folder browser at the stored save path, servers._lpd_path_save, not at the
         * text now in the field. Only "Select folder" copies the browser's current directory into
         * the field, and nothing is written to servers until applyTo runs.
         */
        final class BrowseListener implements View.OnClickListener {
            public void onClick(View v) {
                AlertDialog.Builder folrsBuilder = folderPicker.createFileBrowserDialog(getActivity(), "Select folder", null, servers._lpd_path_save, connectInfo);
                folrsBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        savePathField.setText(folderPicker.getCurrentDir());
                    }
                });
                folrsBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderDialog != null) folderDialog.dismiss();
                    }
                });
                folderDialog = folrsBuilder.show();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            LinearLayout mainLayout = viewBuilder.createVerticalLayout(getActivity());

            ScrollView mainScrollView = viewBuilder.createScrollView(getActivity());
            LinearLayout scrollLayout = viewBuilder.createVerticalLayout(getActivity());
            // Adds 10 dp of padding on the left and right only, converted to pixels for the
            // current screen.
            scrollLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            mainScrollView.addView(scrollLayout);
            mainLayout.addView(mainScrollView);

            LinearLayout verticalLayout = viewBuilder.createVerticalLayout(getActivity());

            scrollLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Save print jobs"));

            // Both fields start out holding the stored values, which hasChanges later compares
            // against.
            savePathField = viewBuilder.createEditText(getActivity(), servers._lpd_path_save);
            scrollLayout.addView(savePathField);
            Button browseBtn = viewBuilder.createWeightedButton(getActivity());
            browseBtn.setText("Browse");
            browseBtn.setOnClickListener(new BrowseListener());
            scrollLayout.addView(browseBtn);

            scrollLayout.addView(viewBuilder.createSpacer(getActivity()));
            scrollLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Queue name"));
            queueNameField = viewBuilder.createEditText(getActivity(), servers._lpd_queuename);
            scrollLayout.addView(queueNameField);

            // With connectInfo set, a new server's path defaults to "/" in the activity, and
            // disabling the field keeps that value from being edited here.
            if (connectInfo != null) {
                savePathField.setEnabled(false);
            }

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle instance) {
            super.onCreate(instance);

            // Reads the same bundle the activity built in onCreate. Any failure is ignored, and
            // the null check below still provides a blank record.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            // Ensures a, which reads servers._lpd_path_save and servers._lpd_queuename directly,
            // never dereferences null.
            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Returns true when a problem was found and has already been shown to the user in an
         * alert. It stops at the first failing check, in the order save path, folder existence,
         * then queue name.
         */
        public boolean validate() {
            try {
                if (savePathField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid save location on the 'Specific' tab.");
                    return true;
                }
                // The existence test uses the untrimmed text, while the emptiness test above it
                // trims. It is skipped entirely when connectInfo is set.
                if (!FileUtils.fileExists(savePathField.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid save location on the 'Specific' tab.");
                    return true;
                }
                if (queueNameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid queue name on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Compares the trimmed text with the stored value, so a field holding " jobs " against a
         * stored "jobs" counts as unchanged. If anything throws, it reports no changes.
         */
        public boolean hasChanges() {
            try {
                if (!savePathField.getText().toString().trim().equals(servers._lpd_path_save))
                    return true;
                if (!queueNameField.getText().toString().trim().equals(servers._lpd_queuename))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes the trimmed values into the given record and returns that same object so the
         * activity can chain the tabs' apply calls. For example, " /data/lpd " is stored as
         * "/data/lpd". On an exception the record is returned unchanged.
         */
        public DataSaveServers applyTo(DataSaveServers savetosave) {
            try {
                savetosave._lpd_path_save = savePathField.getText().toString().trim();
                savetosave._lpd_queuename = queueNameField.getText().toString().trim();
            } catch (Exception e) {
            }

            return savetosave;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action and must match the case 3 in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any content view is set.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Read after the intent extras, so values restored from a recreated activity replace those
        // from the launch intent.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // Only a brand-new server gets defaults: its type, port settings chosen by ServerTypes
        // from connectInfo and the existing mini list, and a save path. That path is the app's
        // storage path when connectInfo is null, or "/" otherwise. If the storage path lookup
        // fails, the path stays at the record's own default.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            if (connectInfo == null) {
                try {
                    servers._lpd_path_save = FileUtils.getStoragePath(this);
                } catch (Exception e) {
                }
            } else
                servers._lpd_path_save = "/";
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        // The same R.id.pager value is passed to getSwitcherTag when the tabs are looked up later,
        // so the two must stay in step.
        pager.setId(R.id.pager);
        // A limit of 20 is well above the six tabs, so ViewPager keeps every tab's fragment alive
        // and the index lookups in hasErrors, hasUnsavedChanges and saveServers can find all of
        // them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // One bundle is shared by all tabs, so each fragment starts from the same servers,
        // connectInfo, mini list and settings objects.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        // The order in which tabs are added sets indices 0 to 5. That order must match the indices
        // used in hasErrors, hasUnsavedChanges and saveServers.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTab.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);

        // Restores the tab saved under "tab" in onSaveInstanceState. A failure simply leaves the
        // default tab showing.
        if (savedInstanceState != null)
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // A failed check leaves the activity open, and the failing tab has already shown
                // its own message.
                if (hasErrors())
                    break;
                saveServers();
                break;
            case android.R.id.home:
                confirmClose();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns true if any tab reports a problem, checking in tab order and stopping at the first.
     * If a fragment cannot be found, the cast or call throws, which shows an alert and also
     * returns true.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment serverGenFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab serverSpecFrag = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment serverSslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment serverIpFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment servStartStopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment servNotFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (serverGenFrag.validateForm())
                return true;
            if (serverSpecFrag.validate())
                return true;
            if (serverSslFrag.validateSslSettings())
                return true;
            if (serverIpFrag.isRestricted())
                return true;
            if (servStartStopFrag.hasErrors())
                return true;
            if (servNotFrag.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any tab reports an edit. If an exception occurs it returns false,
     * and confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment serverGenFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab serverSpecFrag = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment serverSslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment serverIpFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment servStartStopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment servNotFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (serverGenFrag.hasFormChanges())
                return true;
            if (serverSpecFrag.hasChanges())
                return true;
            if (serverSslFrag.hasSslSettingsChanged())
                return true;
            if (serverIpFrag.isDataChanged())
                return true;
            if (servStartStopFrag.isModified())
                return true;
            if (servNotFrag.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Passes the record through each tab's apply method in turn, each receiving the result of the
     * one before. It then stamps the times and returns the record to the caller with RESULT_OK. On
     * any exception it shows an alert and the activity stays open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment serverGenFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab serverSpecFrag = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment serverSslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment serverIpFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment servStartStopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment servNotFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            servers = serverGenFrag.applyFormTo(servers);
            servers = serverSpecFrag.applyTo(servers);
            servers = serverSslFrag.applySslSettings(servers);
            servers = serverIpFrag.copyAllowedIps(servers);
            servers = servStartStopFrag.shareStartStopRules(servers);
            servers = servNotFrag.attachNotifications(servers);

            // The created time is set only once, when it is still below 1 (for example 0 on a new
            // record). The edited time is refreshed on every save.
            if (servers.statistics_created < 1)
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

    public void confirmClose() {
        // The prompt appears only when some tab reports an edit. Otherwise the activity closes at
        // once with RESULT_CANCELED and no data.
        if (hasUnsavedChanges()) {
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Runs validation again. If it fails, the dialog closes but the
                            // activity stays open, so the user can correct the problem.
                            if (hasErrors()) return;
                            saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding returns RESULT_CANCELED with no intent, so the caller
                            // receives no record.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create();
            ad.show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
