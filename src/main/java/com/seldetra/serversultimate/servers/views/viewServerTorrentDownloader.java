/*
 * Provides the settings screen for a torrent downloader entry kept in the servers list. An
 * activity shows four tabs (general, torrent-specific, start/stop rules, notifications) in a
 * ViewPager and returns the edited DataSaveServers as its result. onCreate takes the server
 * objects from the launching intent or from saved state, fills defaults for a new entry, and hands
 * one Bundle of them to every tab fragment. Save, close and back all look the four fragments up by
 * pager index and validate them in tab order. Saving then passes one DataSaveServers through each
 * fragment's apply method and finishes with RESULT_OK. The nested SpecificTabFragment builds the
 * torrent form from stored values and reports validity, changes and the applied values back to the
 * activity.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the working server objects in fields so they survive recreation through
 * onSaveInstanceState, and finishes either with RESULT_OK plus the edited entry or with
 * RESULT_CANCELED and no data.
 */
public class viewServerTorrentDownloader extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The pager's id, R.id.pager, is part of every fragment lookup name built with
     * NetworkUtils.getSwitcherTag, so it must stay the id set on this pager in onCreate.
     */
    ViewPager pager;
    TabPagerAdapter tabAdapter;
    String title = "Torrent Downloader";
    /**
     * Written into general_servertype of a new entry and sent back as "_servertype" in the result
     * intent, so both carry the same value.
     */
    String serverType = "torrentdownloader1";
    PrefsStore prefs;
    /**
     * The same ServerBrowser instance builds the introduction dialog and is later asked for its
     * dontShowAgainBox, so the dialog and the checkbox read must come from this one object.
     */
    ServerBrowser dialogs = new ServerBrowser();

    /**
     * When non-null, a new entry gets "/" as both folder paths, the Specific tab disables its path
     * fields and its local folder-existence checks are skipped.
     */
    DataSaveServers connectInfo = null;
    /**
     * The entry being edited: taken from the intent or saved state, or built with defaults in
     * onCreate, and replaced by the chain of apply calls in saveServers.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Passed to ServerTypes.applyServerDefaults and to every tab; onCreate replaces null with an
     * empty list.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true if any tab fails, checking General, Specific, Start/Stop and Notifications in
     * that order and stopping at the first failure. Every fragment method called here is treated
     * as true meaning a problem, whatever its name. A fragment that is not found comes back null,
     * and the resulting exception is caught, shown as a generic error dialog and turned into true,
     * so saving is blocked rather than done with a tab missing.
     */
    public boolean hasInvalidInput() {

        try {
            // Each fragment is fetched by passing the name built from the pager id and its tab
            // index to findFragmentByTag and casting it to the class registered at that index in onCreate;
            // indices 0 to 3 must follow the tab order there.
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (generalFrag.validateForm())
                return true;

            if (specificFrag.hasInvalidInput())
                return true;

            if (startstopFrag.hasErrors())
                return true;

            if (notificationsFrag.checkRequirements())
                return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * True as soon as any tab reports a change, checked in tab order. Any exception, a missing
     * fragment included, is swallowed and the result is false, so confirmClose then closes without
     * asking.
     */
    public boolean hasUnsavedChanges() {

        try {
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (generalFrag.hasFormChanges())
                return true;

            if (specificFrag.hasUnsavedChanges())
                return true;

            if (startstopFrag.isModified())
                return true;

            if (notificationsFrag.hasChanges())
                return true;

        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Routes back through confirmClose, so pending edits bring up the save-or-disregard prompt
        // instead of a plain finish.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so it is in effect when the window and its
        // views are set up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        try {
            // Intent extras supply the initial objects; a failed read or cast is ignored and
            // leaves the fields null for the defaults below.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the extras and overwrites them, so after recreation the
        // objects stored in onSaveInstanceState are used, not the intent's originals; a key
        // missing there leaves that field null.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // Only a new entry is built here; an entry passed in keeps its own values, paths and port
        // range included.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            // Set after applyServerDefaults so it replaces any port range that call wrote; 6881
            // through 6900 is 20 ports, and per the Help text each torrent takes one port.
            servers.general_portrange1 = "6881-6900";

            // A local entry starts loading from the external storage root with a trailing slash
            // and saves to FileUtils's default path; each sits in its own try so a failure leaves
            // only that path at its default.
            if (connectInfo == null) {

                try {
                    servers._torrentdownloader_folder_loadpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
                try {
                    servers._torrentdownloader_folder_savepath = FileUtils.getStoragePath(this);
                } catch (Exception e) {
                }
            } else {
                // With a remote connection both paths start at the root "/", because local storage
                // paths do not apply there.
                servers._torrentdownloader_folder_loadpath = "/";
                servers._torrentdownloader_folder_savepath = "/";
            }
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);

        // Passes the tab navigation constant from android.app.ActionBar to setNavigationMode.
        getSupportActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is above the four pages, so every tab stays within the offscreen range and
        // its views stay built while another tab is shown; the validate, change and save passes
        // read those views.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);
        // One Bundle holds all four objects and is handed to every tab, so each fragment starts
        // from the same connectInfo, servers, miniServers and settings.
        Bundle cic = new Bundle();
        cic.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        cic.putSerializable("_DataSaveServers", servers);
        cic.putSerializable("_DataSaveServersMini_Array", miniServers);
        cic.putSerializable("_DataSaveSettings", settings);

        // Tabs are added in pager order 0 General, 1 Specific, 2 Start/Stop, 3 Notifications;
        // reordering them here means changing the index lookups in hasInvalidInput,
        // hasUnsavedChanges and saveServers too.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, cic);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificTabFragment.class, cic);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, cic);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, cic);

        // On recreation the stored "tab" value is passed back to setSelectedNavigationItem and the introduction is
        // skipped; a failure there is ignored and leaves the starting tab.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // introduction is shown until the user ticks the "don't show again" box
            if (!prefs.getBoolean("torrentdownloader1_ef32r3r", false)) {
                AlertDialog.Builder dialog = dialogs.createMessageDialog(this, "Information", "The Torrent Downloader is not really a server, but for easy " +
                        "management we listed it in the servers list.\n\nWhen you start the " +
                        "server it will load torrents from the given folder and will start " +
                        "downloading them.\n\n" +
                        "When you load a torrent for a big file the starting of the Torrent " +
                        "Downloader might take a little while.");

                dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The box state is stored whether ticked or not, so Continue with the box
                        // clear writes false and the dialog keeps appearing.
                        boolean dontshowagain = dialogs.dontShowAgainBox.isChecked();
                        prefs.putBoolean("torrentdownloader1_ef32r3r", dontshowagain);
                    }
                });
                dialog.show();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu item id 3 is the value onOptionsItemSelected matches to run the save.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Save runs validation first; when a tab fails, its error dialog stays up and the activity
        // remains open with no result set.
        if (item.getItemId() == 3) {
            if (!hasInvalidInput())
                saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Stores the value from getSelectedNavigationIndex() under "tab", which onCreate hands back to setSelectedNavigationItem, plus the four
     * objects under the keys onCreate reads. Form edits not yet applied by saveServers are not
     * part of servers at this point.
     */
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

    /**
     * Collects every tab into servers, stamps the times, and returns it with RESULT_OK. Callers
     * run hasInvalidInput first, since nothing here validates.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));

            // Each tab receives the object the previous one returned, in tab order, so a field
            // written by more than one tab ends with the later tab's value.
            servers = generalFrag.applyFormTo(servers);
            servers = specificFrag.applyToServers(servers);
            servers = startstopFrag.shareStartStopRules(servers);
            servers = notificationsFrag.attachNotifications(servers);

            // The creation time is set only while it is still below 1. A new entry at 0 gets the
            // current milliseconds on its first save and keeps that on later saves, while
            // statistics_edited is refreshed every time.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            // The caller reads the edited entry from "_DataSaveServers" and its kind from
            // "_servertype".
            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);

            setResult(Activity.RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            // On any exception no result is set and the activity stays open behind the error
            // dialog.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Closes straight away with RESULT_CANCELED when nothing changed; otherwise asks whether to
     * save or disregard. Cancelling the prompt leaves the screen open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Save in the prompt validates the same way as the menu item;
                                    // on failure the prompt closes but the activity remains,
                                    // showing the tab's error.
                                    if (!hasInvalidInput())
                                        saveServers();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Disregard drops every edit and returns RESULT_CANCELED
                                    // without data.
                                    setResult(Activity.RESULT_CANCELED, null);
                                    finish();
                                }
                            })
                    .setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Builds the torrent-specific form from its servers object and gives the activity three entry
     * points: hasInvalidInput, hasUnsavedChanges and applyToServers. All three read the widget
     * fields, so they rely on onCreateView having run; with null widgets they fall into their
     * catch blocks.
     */
    public static class SpecificTabFragment extends Fragment {

        /**
         * Creates every widget and layout of this form.
         */
        ViewFactory formBuilder = new ViewFactory();
        ServerBrowser dialogs = new ServerBrowser();

        EditText loadPathInput;
        EditText savePathInput;
        EditText refreshTimeoutInput;
        EditText portRangeInput;
        EditText torrentExtensionInput;
        EditText logUpdateTimeoutInput;
        EditText shareMaxTimeInput;
        CheckBox logDetailedCheck;
        CheckBox includeSubfoldersCheck;
        CheckBox folderListenerCheck;
        CheckBox checkTimeoutCheck;
        CheckBox duringStartStopCheck;
        CheckBox shareEnabledCheck;
        CheckBox removeAfterDoneCheck;
        /**
         * Each holds an optional group shown only while its checkbox is ticked: the check interval
         * for the timer, the share time for sharing.
         */
        LinearLayout refreshTimeoutLayout;
        LinearLayout shareLayout;

        DataSaveServers connectInfo = null;
        /**
         * The baseline the form is filled from and compared against in hasUnsavedChanges; the
         * parse fallbacks also read it, while applyToServers writes only to the object passed in.
         */
        DataSaveServers servers = null;

        /**
         * Both browse buttons store their last shown folder dialog here, so a Cancel dismisses
         * whichever of them was opened last.
         */
        AlertDialog folderDialog = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // An outer linear layout holds a scroll view that holds the padded base column, with
            // 10 dp converted to pixels on the left and right.
            LinearLayout layout = formBuilder.createVerticalLayout(getActivity());
            ScrollView scroll = formBuilder.createScrollView(getActivity());
            LinearLayout base = formBuilder.createVerticalLayout(getActivity());
            base.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0,
                    NetworkUtils.dpToPx(getActivity(), 10), 0);
            scroll.addView(base);
            layout.addView(scroll);

            // Created before the checkboxes so the change listeners below already have them to
            // show or hide.
            refreshTimeoutLayout = formBuilder.createVerticalLayout(getActivity());
            shareLayout = formBuilder.createVerticalLayout(getActivity());

            base.addView(formBuilder.createSectionHeader(getActivity(), "Load folder"));
            loadPathInput = formBuilder.createEditText(getActivity(), servers._torrentdownloader_folder_loadpath);
            base.addView(loadPathInput);
            Button browseButton = formBuilder.createWeightedButton(getActivity());
            browseButton.setText("Browse");
            browseButton.setOnClickListener(new BrowseLoadPathClickListener());
            base.addView(browseButton);
            includeSubfoldersCheck = formBuilder.createCheckBox(getActivity(), "Include sub-folders",
                    servers._torrentdownloader_folder_inclsubfolders);
            base.addView(includeSubfoldersCheck);
            folderListenerCheck = formBuilder.createCheckBox(getActivity(), "Enable folder listener",
                    servers._torrentdownloader_folder_folderlistener);
            base.addView(folderListenerCheck);

            checkTimeoutCheck = formBuilder.createCheckBox(getActivity(), "Enable timer to check for new files",
                    servers._torrentdownloader_folder_checktimeout);
            base.addView(checkTimeoutCheck);
            checkTimeoutCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // GONE both hides the interval row and frees its space;
                            // hasInvalidInput uses isShown to skip the interval while it is
                            // hidden.
                            if (isChecked)
                                refreshTimeoutLayout.setVisibility(View.VISIBLE);
                            else
                                refreshTimeoutLayout.setVisibility(View.GONE);
                        }
                    });
            refreshTimeoutLayout.addView(formBuilder.createSpacer(getActivity()));
            refreshTimeoutLayout.addView(formBuilder.createTextView(getActivity(),
                    "Check every (seconds)"));
            // ViewFactory gets 1 and 999999 as bounds for the interval, while the share time and
            // log interval below get 0 as their lower bound.
            refreshTimeoutInput = formBuilder.createRangeIntEdit(getActivity(),
                    servers._torrentdownloader_folder_refreshtimeout, 1, 999999);
            refreshTimeoutLayout.addView(refreshTimeoutInput);
            base.addView(refreshTimeoutLayout);
            // Initial visibility follows the stored flag, because the listener only runs when the
            // box changes later.
            if (!servers._torrentdownloader_folder_checktimeout)
                refreshTimeoutLayout.setVisibility(View.GONE);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "Save folder"));
            savePathInput = formBuilder.createEditText(getActivity(), servers._torrentdownloader_folder_savepath);
            base.addView(savePathInput);
            Button browseSaveButton = formBuilder.createWeightedButton(getActivity());
            browseSaveButton.setText("Browse");
            browseSaveButton.setOnClickListener(new BrowseSavePathClickListener());
            base.addView(browseSaveButton);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "Share"));
            shareEnabledCheck = formBuilder.createCheckBox(getActivity(), "Enable sharing",
                    servers._torrentdownloader_share_enabled);
            base.addView(shareEnabledCheck);
            shareEnabledCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked)
                                shareLayout.setVisibility(View.VISIBLE);
                            else
                                shareLayout.setVisibility(View.GONE);
                        }
                    });
            shareLayout.addView(formBuilder.createSpacer(getActivity()));
            shareLayout.addView(formBuilder.createTextView(getActivity(),
                    "Share after download complete for (seconds)"));
            shareMaxTimeInput = formBuilder.createRangeIntEdit(getActivity(),
                    servers._torrentdownloader_share_maxtime, 0, 999999);
            shareLayout.addView(shareMaxTimeInput);
            base.addView(shareLayout);
            // Same pattern as the timer row: the share time is hidden unless sharing is stored as
            // enabled.
            if (!servers._torrentdownloader_share_enabled)
                shareLayout.setVisibility(View.GONE);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "Torrent extension"));
            torrentExtensionInput = formBuilder.createEditText(getActivity(),
                    servers._torrentdownloader_torrentextension);
            base.addView(torrentExtensionInput);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "Log"));
            logDetailedCheck = formBuilder.createCheckBox(getActivity(),
                    "Enable detailed download status log",
                    servers._torrentdownloader_log_enabledetailed);
            base.addView(logDetailedCheck);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder
                    .createTextView(getActivity(), "Show download status in log every (seconds)"));
            logUpdateTimeoutInput = formBuilder.createRangeIntEdit(getActivity(),
                    servers._torrentdownloader_log_updatetimeout, 0, 999999);
            base.addView(logUpdateTimeoutInput);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "Ports range"));
            // Edits general_portrange1, the field onCreate sets to 6881-6900 for a new entry.
            portRangeInput = formBuilder.createEditText(getActivity(), servers.general_portrange1);
            base.addView(portRangeInput);
            Button helpButton = formBuilder.createWeightedButton(getActivity());
            helpButton.setText("Help");
            helpButton.setOnClickListener(new HelpClickListener());
            base.addView(helpButton);

            base.addView(formBuilder.createSpacer(getActivity()));
            base.addView(formBuilder.createSectionHeader(getActivity(), "More"));
            duringStartStopCheck = formBuilder.createCheckBox(getActivity(),
                    "During start, stop torrents that already have been completed.",
                    servers._torrentdownloader_duringstartstopcompleted);
            base.addView(duringStartStopCheck);
            removeAfterDoneCheck = formBuilder.createCheckBox(getActivity(),
                    "Remove torrent after successfully downloaded.",
                    servers._torrentdownloader_removetorrentafterdone);
            base.addView(removeAfterDoneCheck);

            // paths of a remote connection cannot be edited here
            if (connectInfo != null) {
                // Only the text fields are disabled; the browse buttons stay active and can still
                // fill them through the folder dialog, which receives connectInfo.
                loadPathInput.setEnabled(false);
                savePathInput.setEnabled(false);
            }

            return layout;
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

        /**
         * Checks the fields in screen order and stops at the first problem, showing its message
         * and returning true; true means invalid, false means everything passed.
         */
        public boolean hasInvalidInput() {

            try {
                if (loadPathInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Fill in a valid load path on the 'Specific' tab.");
                    return true;
                }
                // Folder existence is checked only on this device: with a remote connection any
                // non-empty path passes, for example "/".
                if (!FileUtils.fileExists(loadPathInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid load path on the 'Specific' tab.");
                    return true;
                }
                // With the timer unticked the interval row is GONE, isShown is false, and an empty
                // interval passes; applyToServers then keeps the stored value.
                if (refreshTimeoutInput.isShown()
                        && refreshTimeoutInput.getText().toString().trim()
                        .equals("")) {
                    NetworkUtils.showAlert(
                            getActivity(),
                            "Error",
                            "You need to enter a valid refresh timeout on the 'Specific' tab.");
                    return true;
                }
                if (savePathInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Fill in a valid save path on the 'Specific' tab.");
                    return true;
                }
                if (!FileUtils.fileExists(savePathInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid save path on the 'Specific' tab.");
                    return true;
                }
                if (shareMaxTimeInput.isShown()
                        && shareMaxTimeInput.getText().toString().trim()
                        .equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid maximum share time on the 'Specific' tab.");
                    return true;
                }
                // The extension, log interval and port range are only checked for being non-empty;
                // their format is not parsed here.
                if (torrentExtensionInput.getText().toString().trim()
                        .equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid torrent extension on the 'Specific' tab.");
                    return true;
                }
                if (logUpdateTimeoutInput.getText().toString().trim()
                        .equals("")) {
                    NetworkUtils.showAlert(
                            getActivity(),
                            "Error",
                            "You need to enter a valid log update timeout on the 'Specific' tab.");
                    return true;
                }
                if (portRangeInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "You need to enter a valid ports range on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                // A failure while reading the widgets counts as invalid and shows the exception
                // message.
                NetworkUtils.showAlert(getActivity(), "Error",
                        "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Returns true if any widget differs from the stored entry. Any exception is swallowed and
         * the result is false.
         */
        public boolean hasUnsavedChanges() {
            try {
                // Text that is not a plain integer falls back to the stored value and so does not
                // count as a change. With 60 stored, clearing the field or typing " 60" makes
                // parseInt fail, leaving 60 and no change.
                int refreshTimeout = servers._torrentdownloader_folder_refreshtimeout;
                try {
                    refreshTimeout = Integer.parseInt(refreshTimeoutInput
                            .getText().toString());
                } catch (Exception e) {
                }
                int shareMaxTime = servers._torrentdownloader_share_maxtime;
                try {
                    shareMaxTime = Integer.parseInt(shareMaxTimeInput.getText()
                            .toString());
                } catch (Exception e) {
                }
                int logUpdateTimeout = servers._torrentdownloader_log_updatetimeout;
                try {
                    logUpdateTimeout = Integer.parseInt(logUpdateTimeoutInput
                            .getText().toString());
                } catch (Exception e) {
                }

                // Text fields are trimmed before the exact comparison with the stored strings, so
                // added leading or trailing spaces alone do not count as edits.
                if (logDetailedCheck.isChecked() != servers._torrentdownloader_log_enabledetailed
                        || logUpdateTimeout != servers._torrentdownloader_log_updatetimeout
                        || !loadPathInput
                        .getText()
                        .toString()
                        .trim()
                        .equals(servers._torrentdownloader_folder_loadpath)
                        || includeSubfoldersCheck.isChecked() != servers._torrentdownloader_folder_inclsubfolders
                        || folderListenerCheck.isChecked() != servers._torrentdownloader_folder_folderlistener
                        || checkTimeoutCheck.isChecked() != servers._torrentdownloader_folder_checktimeout
                        || refreshTimeout != servers._torrentdownloader_folder_refreshtimeout
                        || !torrentExtensionInput
                        .getText()
                        .toString()
                        .trim()
                        .equals(servers._torrentdownloader_torrentextension)
                        || !savePathInput
                        .getText()
                        .toString()
                        .trim()
                        .equals(servers._torrentdownloader_folder_savepath)
                        || duringStartStopCheck.isChecked() != servers._torrentdownloader_duringstartstopcompleted
                        || shareEnabledCheck.isChecked() != servers._torrentdownloader_share_enabled
                        || shareMaxTime != servers._torrentdownloader_share_maxtime
                        || !portRangeInput
                        .getText()
                        .toString()
                        .trim()
                        .equals(servers.general_portrange1)
                        || removeAfterDoneCheck.isChecked() != servers._torrentdownloader_removetorrentafterdone
                )
                    return true;

            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Copies every widget value into serversnew and returns it. Fields this tab does not own
         * keep whatever serversnew held.
         */
        public DataSaveServers applyToServers(DataSaveServers serversnew) {

            try {
                // Unparsable numbers keep this fragment's stored value. With the timer unticked
                // and its interval cleared, validation skips the hidden field and the stored
                // interval is written back unchanged.
                int refreshTimeout = servers._torrentdownloader_folder_refreshtimeout;
                try {
                    refreshTimeout = Integer.parseInt(refreshTimeoutInput
                            .getText().toString());
                } catch (Exception e) {
                }
                int shareMaxTime = servers._torrentdownloader_share_maxtime;
                try {
                    shareMaxTime = Integer.parseInt(shareMaxTimeInput.getText()
                            .toString());
                } catch (Exception e) {
                }
                int logUpdateTimeout = servers._torrentdownloader_log_updatetimeout;
                try {
                    logUpdateTimeout = Integer.parseInt(logUpdateTimeoutInput
                            .getText().toString());
                } catch (Exception e) {
                }

                // Strings are written trimmed, matching what hasUnsavedChanges compares.
                serversnew._torrentdownloader_log_enabledetailed = logDetailedCheck.isChecked();
                serversnew._torrentdownloader_log_updatetimeout = logUpdateTimeout;
                serversnew._torrentdownloader_folder_loadpath = loadPathInput.getText().toString().trim();
                serversnew._torrentdownloader_folder_inclsubfolders = includeSubfoldersCheck.isChecked();
                serversnew._torrentdownloader_folder_folderlistener = folderListenerCheck.isChecked();
                serversnew._torrentdownloader_folder_checktimeout = checkTimeoutCheck.isChecked();
                serversnew._torrentdownloader_folder_refreshtimeout = refreshTimeout;
                serversnew._torrentdownloader_torrentextension = torrentExtensionInput.getText().toString().trim();
                serversnew._torrentdownloader_folder_savepath = savePathInput.getText().toString().trim();
                serversnew._torrentdownloader_duringstartstopcompleted = duringStartStopCheck.isChecked();
                serversnew._torrentdownloader_share_enabled = shareEnabledCheck.isChecked();
                serversnew._torrentdownloader_share_maxtime = shareMaxTime;
                serversnew.general_portrange1 = portRangeInput.getText().toString().trim();
                serversnew._torrentdownloader_removetorrentafterdone = removeAfterDoneCheck.isChecked();
            } catch (Exception e) {
            }

            // If a widget access throws, the fields written before it keep their new values, the
            // rest keep serversnew's old ones, and the object is still returned.
            return serversnew;
        }

        final class HelpClickListener implements View.OnClickListener {
            public void onClick(View v) {
                // Explains the single, list and range forms the port range field accepts, and that
                // each torrent needs its own port.
                NetworkUtils.showAlert(
                        getActivity(),
                        "Information",
                        "You can add a single port like this:\n\n6\n\nOr add multiple like this:\n\n6;7\n\nOr you can add a range like this:\n\n6-9\n\nMake sure enough ports are available since every torrent takes up one port.");
            }
        }

        final class BrowseLoadPathClickListener implements View.OnClickListener {
            public void onClick(View v) {
                // The dialog opens at the stored load path, not at the text currently typed in the
                // field.
                AlertDialog.Builder dfldialog = dialogs.createFolderDialog(getActivity(),
                        "Select folder", null, servers._torrentdownloader_folder_loadpath, connectInfo);
                dfldialog.setPositiveButton("Select folder",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Copies the dialog's chosen folder into the field; the path is
                                // stored only when the entry is saved.
                                loadPathInput.setText(dialogs.getCurrentDir());
                            }
                        });
                dfldialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismisses the dialog kept in folderDialog, which is set once
                                // show returns.
                                if (folderDialog != null)
                                    folderDialog.dismiss();
                            }
                        });
                folderDialog = dfldialog.show();
            }
        }

        final class BrowseSavePathClickListener implements View.OnClickListener {
            public void onClick(View v) {
                // Same flow as the load folder browser, starting from the stored save path and
                // writing to the save path field.
                AlertDialog.Builder dfldialog = dialogs.createFolderDialog(getActivity(),
                        "Select folder", null, servers._torrentdownloader_folder_savepath, connectInfo);
                dfldialog.setPositiveButton("Select folder",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                savePathInput.setText(dialogs.getCurrentDir());
                            }
                        });
                dfldialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (folderDialog != null)
                                    folderDialog.dismiss();
                            }
                        });
                folderDialog = dfldialog.show();
            }
        }
    }

}
