/*
 * Edits one Nginx server entry and hands the finished record back to the caller as the activity
 * result. The record comes from intent extras, saved state or fresh defaults. It is shared with
 * four tabs in a ViewPager: general, Nginx-specific, start/stop and notifications, and all four
 * receive the same argument bundle. Validation, change detection and saving all fetch the tab
 * fragments by the tag NetworkUtils.getSwitcherTag builds from R.id.pager and positions 0 to 3, so
 * the order tabs are added in onCreate must match those positions. On save, each tab copies its
 * widgets into the record in tab order, then timestamps are set and the record is returned with
 * the server type.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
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

/**
 * Owns the record under edit and the flow of closing the screen: validate, save, or discard. The
 * nested SpecificTabFragment owns the Nginx-only form.
 */
public class viewServerNginx extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Used only for the wrong-ABI warning; its dontShowAgainBox is read when the user presses
     * Continue.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    String title = "Nginx Server";
    /**
     * Stamped onto newly created records as general_servertype and returned in the "_servertype"
     * result extra, so the caller knows which editor produced the record.
     */
    String serverType = "nginx1";
    /**
     * When non-null, the defaults, the ABI check, the root warning and the path fields all use the
     * values it carries instead of this device's own.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited. saveServer replaces it with the value each tab returns, and
     * onSaveInstanceState stores it.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Summaries of other servers. They are passed to ServerTypes.applyPortSettings for new records
     * and to the Specific tab to fill its PHP server list.
     */
    ArrayList<DataSaveServersMini> miniServers = null;
    PrefsStore prefs;

    ViewPager pager;
    TabPagerAdapter tabAdapter;

    /**
     * Returns true when saving must not go ahead. Tabs are checked in order and the first one that
     * reports a problem stops the check. Any exception, for example a tab fragment not found so
     * the cast value is null, shows an alert and also returns true, so a broken lookup never lets
     * a save through.
     */
    public boolean hasInvalidInput() {
        try {
            // The lookups rely on every tab fragment existing. The offscreen page limit of 20 set
            // in onCreate keeps all four pages created, so none of these is null.
            ServerGeneralFragment fGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fStartstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            // Like the other three checks, a true result here means the tab found an error, not
            // that the form is valid.
            if (fGeneral.validateForm() == true)
                return true;

            if (fSpecific.hasSpecificErrors() == true)
                return true;

            if (fStartstop.hasErrors() == true)
                return true;

            if (fNotifications.checkRequirements() == true)
                return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as any tab reports that its widgets differ from the record. An
     * exception is swallowed and yields false, so confirmClose would then close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fStartstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (fGeneral.hasFormChanges() == true)
                return true;

            if (fSpecific.hasSpecificChanges() == true)
                return true;

            if (fStartstop.isModified() == true)
                return true;

            if (fNotifications.hasChanges() == true)
                return true;
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same prompt as the home button, so unsaved edits are never dropped
        // silently.
        confirmClose();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the theme is set before any view is
        // created.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);

        try {
            // A missing or wrongly typed extra lands in the empty catch and leaves fields null;
            // the defaults block below fills them.
            if (this.getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {
        }

        // After a restart the saved-state values replace the extras, because they hold this
        // activity's fields as they were when state was last saved.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        //set the defaults
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A missing record means a new server. It gets this editor's type, goes through
        // ServerTypes.applyPortSettings (the returned record is kept), and then receives Nginx
        // defaults.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            // With no connectInfo, the document root defaults to this device's external storage
            // directory plus a trailing "/". If that lookup throws, the record's own default
            // stays.
            if (connectInfo == null) {
                try {
                    servers._nginx_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception ex) {
                }
            } else {
                // With connectInfo present, this device's storage path is not used and the root
                // defaults to "/".
                servers._nginx_documentroot = "/";
            }

            servers._nginx_enable = true;
            // The %…% placeholders are left as text here; the custom start command alert in the
            // Specific tab says they are replaced automatically at start.
            servers._nginx_customstartcommand_data = "-p %locationserver% -c %locationconfig%";
            // "disabled" is the first entry of values_type in the Specific tab, so a new record
            // opens with the PHP spinner on "Disabled" and the PHP sub-sections hidden.
            servers._nginx_php_type = "disabled";
            servers._nginx_useroot = false;
        }
        // A missing settings record is replaced by a new one so the tabs always receive a non-null
        // value.
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The pager is built in code rather than from a layout. Giving it R.id.pager matters
        // because the fragment tags used for lookups are built from that id.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is well above the four tabs, so every tab fragment and its widgets stay
        // alive while the user switches tabs. The validation and save lookups depend on this.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);
        // One bundle is shared by all four tabs. Each fragment reads the keys it needs, and all
        // four start from the same record object in this bundle.
        Bundle mainArguments = new Bundle();
        mainArguments.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        mainArguments.putSerializable("_DataSaveServers", servers);
        mainArguments.putSerializable("_DataSaveServersMini_Array", miniServers);
        mainArguments.putSerializable("_DataSaveSettings", settings);
        // Tabs are added in the order general, specific, start/stop, notifications. That order
        // fixes positions 0 to 3 used by hasInvalidInput, hasUnsavedChanges and saveServer.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, mainArguments);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificTabFragment.class, mainArguments);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, mainArguments);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, mainArguments);
        // On restore, the previously selected tab index saved under "tab" is reapplied. Any
        // failure is ignored and the default tab stays.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // The ABI is read from CPU_ABI before API 21 and from the first, preferred, entry of
            // SUPPORTED_ABIS from 21 on. It is lowercased so contains("arm") matches values such
            // as "armeabi-v7a" and "arm64-v8a".
            String abi = "";
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                abi = android.os.Build.CPU_ABI.toLowerCase();
            else
                abi = android.os.Build.SUPPORTED_ABIS[0].toLowerCase();
            // Example with connectInfo null and abi "x86": the first clause gives !(true &&
            // false), which is true, and the second gives !(false), which is true, so the warning
            // is shown. With abi "arm64-v8a" the first clause becomes false and nothing is shown.
            // With connectInfo set and _info_cpuabi "armeabi-v7a", the second clause is false.
            // This branch runs only on a fresh start, so rotation does not repeat the dialog.
            if ((!(connectInfo == null && abi.contains("arm"))) && (!(connectInfo != null && connectInfo._info_cpuabi.toLowerCase().contains("arm")))) {
                // The stored preference flag is written only when Continue is pressed, using the
                // dont-show-again checkbox. Once it holds true, the warning is skipped on later
                // launches.
                if (prefs.getBoolean("nginx1_efwdsff3", false) == false) {
                    AlertDialog.Builder dialogArp = dialogHelper.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : abi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                    dialogArp.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean _marknotshowagain = dialogHelper.dontShowAgainBox.isChecked();
                            prefs.putBoolean("nginx1_efwdsff3", _marknotshowagain);
                        }
                    });
                    dialogArp.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 3 is the Save action, and onOptionsItemSelected matches on that id.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving happens only after every tab passes validation. When a check fails, the tab's
        // alert is shown and the editor stays open.
        if (item.getItemId() == 3) {
            if (!hasInvalidInput())
                saveServer();
        } else if (item.getItemId() == android.R.id.home) {
            // The up/home button follows the same unsaved-changes prompt as back.
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the tab index and the four records under the same keys onCreate reads back.
            // Only the servers field is stored, and it changes only inside saveServer.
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
     * Passes the record through each tab's copy method in tab order, stamps it, and returns it
     * with RESULT_OK. If any step throws, an alert is shown, no result is set and the activity
     * stays open.
     */
    public void saveServer() {
        try {
            ServerGeneralFragment fGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment fSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment fStartstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment fNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            // Each call returns the record that the next call receives, so a later tab writing the
            // same field as an earlier one would win.
            servers = fGeneral.applyFormTo(servers);
            servers = fSpecific.collectSettings(servers);
            servers = fStartstop.shareStartStopRules(servers);
            servers = fNotifications.attachNotifications(servers);

            // Example: a new record holds 0, so it receives the current epoch milliseconds. An
            // existing record keeps its creation time, while statistics_edited is refreshed on
            // every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = (new Date()).getTime();
            servers.statistics_edited = (new Date()).getTime();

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
     * Closes immediately with RESULT_CANCELED when nothing changed. Otherwise it asks whether to
     * save or disregard.
     */
    public void confirmClose() {
        if (hasUnsavedChanges() == true) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save in this dialog re-runs full validation. If validation fails,
                            // the dialog closes and the user stays in the editor with the alert
                            // shown.
                            if (!hasInvalidInput())
                                saveServer();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disregard returns RESULT_CANCELED with no data, so the caller keeps
                            // its earlier copy of the server.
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
     * Builds the Nginx-only form in code and seeds every widget from the record in its arguments.
     * It validates the form, reports whether any widget differs from that record, and copies
     * widget values into a record on save. Its widget fields are only set once the view has been
     * built, so the three public methods need the view to have been created first.
     */
    public static class SpecificTabFragment extends Fragment {

        /**
         * Created and wired to a warning listener below, and its checked state is compared and
         * saved like the others.
         */
        CheckBox useRootCheck;
        CheckBox errorExtensiveCheck;
        CheckBox accessExtensiveCheck;
        EditText docRootInput;
        CheckBox cleanStartCheck;
        CheckBox enableCheck;
        CheckBox customConfigCheck;
        EditText configPathInput;
        CheckBox customStartCheck;
        EditText startCommandInput;
        CheckBox phpMyAdminCheck;
        CheckBox phpSysInfoCheck;
        CheckBox phpFileManagerCheck;
        CheckBox dirListingCheck;
        CheckBox errorLogCustomCheck;
        EditText errorLogPathInput;
        CheckBox accessLogCustomCheck;
        EditText accessLogPathInput;
        CheckBox noVncCheck;

        /**
         * Groups whose visibility is switched as a unit by checkboxes and the PHP type spinner.
         */
        LinearLayout phpLayout;
        Spinner phpTypeSpinner;
        LinearLayout phpServerLayout;
        Spinner phpServerSpinner;
        LinearLayout customPhpLayout;
        EditText phpHostInput;
        EditText phpPortInput;
        LinearLayout phpPackagesLayout;

        /**
         * generalLayout holds only the enable checkbox. specificLayout holds everything else and
         * is hidden while that checkbox is unchecked.
         */
        LinearLayout generalLayout;
        LinearLayout specificLayout;
        LinearLayout configLayout;
        LinearLayout startCommandLayout;
        LinearLayout errorLogLayout;
        LinearLayout accessLogLayout;

        ViewFactory viewFactory = new ViewFactory();
        /**
         * A single browser instance is shared by all four browse buttons. Its list, filename field
         * and current directory belong to whichever browse dialog was opened last.
         */
        ServerBrowser fileBrowser = new ServerBrowser();
        /**
         * The last browse dialog shown. Item clicks and Cancel dismiss it through this field.
         */
        AlertDialog fileBrowserDialog = null;

        /**
         * The baseline record. Widgets are seeded from it, hasSpecificChanges compares against it,
         * and collectSettings falls back to its PHP port.
         */
        public DataSaveServers servers = null;
        public ArrayList<DataSaveServersMini> runningServers = null;
        public DataSaveServers connectInfo = null;

        /**
         * Reads the record, connectInfo and server list from the serializable entries of the
         * bundle getArguments() returns, ignoring failures. A null record or list is replaced with an empty
         * one, so view building never dereferences null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {

                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    runningServers = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                }
            } catch (Exception ex) {
            }

            if (servers == null)
                servers = new DataSaveServers();
            if (runningServers == null)
                runningServers = new ArrayList<DataSaveServersMini>();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds the whole form inside a scroll view with 10dp side padding. The order is general,
         * settings, start command, error log, access log, document root, config, PHP, PHP
         * packages. Each toggled group gets both a listener and an initial visibility from the
         * record, because the listeners fire only on later changes.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout parentLayout = viewFactory.createVerticalLayout(getActivity());

            ScrollView scrMain = viewFactory.createScrollView(getActivity());
            LinearLayout scrMainLayout = viewFactory.createVerticalLayout(getActivity());
            scrMainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrMain.addView(scrMainLayout);
            parentLayout.addView(scrMain);

            //general
            generalLayout = viewFactory.createVerticalLayout(getActivity());
            // All group layouts are created up front because listeners attached before a group is
            // filled already refer to it.
            configLayout = viewFactory.createVerticalLayout(getActivity());
            startCommandLayout = viewFactory.createVerticalLayout(getActivity());
            errorLogLayout = viewFactory.createVerticalLayout(getActivity());
            accessLogLayout = viewFactory.createVerticalLayout(getActivity());
            specificLayout = viewFactory.createVerticalLayout(getActivity());

            phpLayout = viewFactory.createVerticalLayout(getActivity());
            phpServerLayout = viewFactory.createVerticalLayout(getActivity());
            customPhpLayout = viewFactory.createVerticalLayout(getActivity());
            phpPackagesLayout = viewFactory.createVerticalLayout(getActivity());


            //GENERAL
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "General"));
            // Unchecking hides every Nginx setting; checking shows them again.
            enableCheck = viewFactory.createCheckBox(getActivity(), "Enable Nginx server", servers._nginx_enable);
            generalLayout.addView(enableCheck);
            enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == false)
                        specificLayout.setVisibility(View.GONE);
                    else
                        specificLayout.setVisibility(View.VISIBLE);
                }
            });
            // Matches the initial visibility to the stored flag, since the listener above does not
            // run for the initial value.
            if (servers._nginx_enable == false)
                specificLayout.setVisibility(View.GONE);
            generalLayout.addView(viewFactory.createSpacer(getActivity()));
            // The general group is hidden, so the enable checkbox is not shown and its value stays
            // as the record had it.
            generalLayout.setVisibility(View.GONE);
            scrMainLayout.addView(generalLayout);
            //END GENERAL

            //SPECIFIC
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Settings"));
            // Shows a warning when the box is checked. Example: connectInfo null on a
            // device RootUtils reports as rooted, so both conditions pass and the "normally does
            // not run when using root" message is shown. Example: connectInfo with _info_isrooted
            // false, so the inner test fails and the "isn't rooted" message is shown instead.
            useRootCheck = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._nginx_useroot);
            specificLayout.addView(useRootCheck);
            useRootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) return;
                    if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
                        if (connectInfo == null || connectInfo._info_isrooted == true) {
                            NetworkUtils.showAlert(getActivity(), "Warning", "Nginx normally does not run when using root on a normal rooted device, so make sure to check the log for errors and if needed disable this option.");
                            return;
                        }
                    }

                    NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                }
            });
            // Only checking the box shows the explanation; unchecking is silent.
            cleanStartCheck = viewFactory.createCheckBox(getActivity(), "Clean all during start (log, temp, etc)", servers._nginx_cleanallduringstart);
            specificLayout.addView(cleanStartCheck);
            cleanStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "With this option enabled the server will remove all temporary files automatically when the server is started This includes sessions, log, etc.");
                    }
                }
            });
            dirListingCheck = viewFactory.createCheckBox(getActivity(), "Enable dir listing", servers._nginx_dirlisting_enable);
            specificLayout.addView(dirListingCheck);

            specificLayout.addView(viewFactory.createSpacer(getActivity()));
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));
            // Checking shows a caution and reveals the command field; unchecking hides the field
            // but keeps its text.
            customStartCheck = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._nginx_customstartcommand_enable);
            specificLayout.addView(customStartCheck);
            customStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
                        startCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        startCommandLayout.setVisibility(View.GONE);
                    }
                }
            });
            // Prefilled with the stored command, which for new records is the placeholder form set
            // in onCreate.
            startCommandInput = viewFactory.createEditText(getActivity(), servers._nginx_customstartcommand_data);
            startCommandLayout.addView(startCommandInput);
            specificLayout.addView(startCommandLayout);
            if (servers._nginx_customstartcommand_enable == false) {
                startCommandLayout.setVisibility(View.GONE);
            }

            specificLayout.addView(viewFactory.createSpacer(getActivity()));
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Error log"));
            errorExtensiveCheck = viewFactory.createCheckBox(getActivity(), "Enable extensive error log", servers._nginx_enableextensivelog_error);
            specificLayout.addView(errorExtensiveCheck);
            // Reveals the path field and browse button only while a custom error log location is
            // enabled.
            errorLogCustomCheck = viewFactory.createCheckBox(getActivity(), "Set custom location error log file", servers._nginx_customlocationlogfile_error_enable);
            specificLayout.addView(errorLogCustomCheck);
            errorLogCustomCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        errorLogLayout.setVisibility(View.VISIBLE);
                    } else {
                        errorLogLayout.setVisibility(View.GONE);
                    }
                }
            });
            errorLogPathInput = viewFactory.createEditText(getActivity(), servers._nginx_customlocationlogfile_error_data);
            errorLogLayout.addView(errorLogPathInput);
            Button btnErrorLog = viewFactory.createWeightedButton(getActivity());
            btnErrorLog.setText("Browse");
            // Opens a save-file dialog whose chosen path is written into errorLogPathInput.
            btnErrorLog.setOnClickListener(new errorLogBrowseListener());
            errorLogLayout.addView(btnErrorLog);
            specificLayout.addView(errorLogLayout);
            if (servers._nginx_customlocationlogfile_error_enable == false) {
                errorLogLayout.setVisibility(View.GONE);
            }

            specificLayout.addView(viewFactory.createSpacer(getActivity()));
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Access log"));
            accessExtensiveCheck = viewFactory.createCheckBox(getActivity(), "Enable extensive access log", servers._nginx_enableextensivelog_access);
            specificLayout.addView(accessExtensiveCheck);
            // Same pattern as the error log: the checkbox controls whether accessLogLayout is
            // visible.
            accessLogCustomCheck = viewFactory.createCheckBox(getActivity(), "Set custom location access log file", servers._nginx_customlocationlogfile_access_enable);
            specificLayout.addView(accessLogCustomCheck);
            accessLogCustomCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        accessLogLayout.setVisibility(View.VISIBLE);
                    } else {
                        accessLogLayout.setVisibility(View.GONE);
                    }
                }
            });
            accessLogPathInput = viewFactory.createEditText(getActivity(), servers._nginx_customlocationlogfile_access_data);
            accessLogLayout.addView(accessLogPathInput);
            Button btnAccessLog = viewFactory.createWeightedButton(getActivity());
            btnAccessLog.setText("Browse");
            btnAccessLog.setOnClickListener(new accessLogBrowseListener());
            accessLogLayout.addView(btnAccessLog);
            specificLayout.addView(accessLogLayout);
            if (servers._nginx_customlocationlogfile_access_enable == false) {
                accessLogLayout.setVisibility(View.GONE);
            }

            specificLayout.addView(viewFactory.createSpacer(getActivity()));
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Document root"));
            // Validated in hasSpecificErrors only while no custom config is set.
            docRootInput = viewFactory.createEditText(getActivity(), servers._nginx_documentroot);
            specificLayout.addView(docRootInput);
            Button btnDocRoot = viewFactory.createWeightedButton(getActivity());
            btnDocRoot.setText("Browse");
            btnDocRoot.setOnClickListener(new docRootBrowseListener());
            specificLayout.addView(btnDocRoot);

            specificLayout.addView(viewFactory.createSpacer(getActivity()));
            specificLayout.addView(viewFactory.createSectionHeader(getActivity(), "Config"));
            customConfigCheck = viewFactory.createCheckBox(getActivity(), "Set custom location config file Nginx", servers._nginx_customlocationconfig_enable);
            specificLayout.addView(customConfigCheck);
            // Every toggle shows an explanation, the long list of options a custom config
            // overrides when checked, and separately toggles the config path group.
            customConfigCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPort\nBacklog\nListen on network interface\nUse root for internal port forwarding\nLog location\nDir listing\nPHPMyAdmin\nPHPSysInfo\nPHPFileManager\nServer tag\nDocument root");
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    }

                    if (isChecked) {
                        configLayout.setVisibility(View.VISIBLE);
                    } else {
                        configLayout.setVisibility(View.GONE);
                    }
                }
            });

            configLayout.addView(viewFactory.createSpacer(getActivity()));
            configLayout.addView(viewFactory.createTextView(getActivity(), "Nginx config location"));
            // Prefilled from the stored config path. The config browse dialog starts from the
            // stored path, not from what has been typed here.
            configPathInput = viewFactory.createEditText(getActivity(), servers._nginx_customlocationconfig_data);
            configLayout.addView(configPathInput);
            Button btnConfig = viewFactory.createWeightedButton(getActivity());
            btnConfig.setText("Browse");
            btnConfig.setOnClickListener(new ConfigBrowseListener());
            configLayout.addView(btnConfig);
            specificLayout.addView(configLayout);
            if (servers._nginx_customlocationconfig_enable == false) {
                configLayout.setVisibility(View.GONE);
            }


            phpLayout.addView(viewFactory.createSpacer(getActivity()));
            phpLayout.addView(viewFactory.createSectionHeader(getActivity(), "Use PHP CGI"));

            // All three PHP sub-groups start hidden. The matching loop further down reveals the
            // ones the stored type needs.
            phpServerLayout.setVisibility(View.GONE);
            customPhpLayout.setVisibility(View.GONE);
            phpPackagesLayout.setVisibility(View.GONE);
            // labels_type and values_type are parallel arrays: the spinner shows a label and the
            // same index picks the stored value. Both must keep the same order and length.
            labels_type = new String[]{"Disabled", "Use first created PHP server", "Use last created PHP server",
                    "Use first modified PHP server", "Use last modified PHP server", "Use last started PHP server",
                    "Use first started PHP server", "Select PHP server", "Custom"};
            values_type = new String[]{"disabled", "php_server_created_first", "php_server_created_last",
                    "php_server_modified_first", "php_server_modified_last", "php_server_started_last",
                    "php_server_started_first", "php_server_selected", "custom"};
            phpTypeSpinner = viewFactory.createSpinner(getActivity(), labels_type);
            phpLayout.addView(phpTypeSpinner);
            // Drives visibility of the PHP sub-groups from the chosen type: "php_server_selected"
            // shows the server picker and packages, "custom" shows host, port and packages,
            // "disabled" shows none, and every other type shows only packages.
            phpTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // the first call comes from the initial selection, not from the user
                    try {
                        // initCount moves from 0 to 1 on the first callback, so only that first
                        // call is ignored. The loop below applies the stored type's visibility
                        // directly instead.
                        if (initCount == 0) {
                            initCount++;
                            return;
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        if (values_type[pos].equals("php_server_selected")) {
                            phpServerLayout.setVisibility(View.VISIBLE);
                            customPhpLayout.setVisibility(View.GONE);
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                        } else if (values_type[pos].equals("custom")) {
                            phpServerLayout.setVisibility(View.GONE);
                            customPhpLayout.setVisibility(View.VISIBLE);
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            phpServerLayout.setVisibility(View.GONE);
                            customPhpLayout.setVisibility(View.GONE);
                            if (values_type[pos].equals("disabled"))
                                phpPackagesLayout.setVisibility(View.GONE);
                            else
                                phpPackagesLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Another interface callback
                }
            });
            // Selects the spinner entry equal to the stored PHP type and applies the same
            // visibility rules as the listener. If no value matches, the spinner stays on index 0,
            // "Disabled", with all groups hidden.
            for (int lp = 0; lp < values_type.length; lp++) {
                if (values_type[lp].equals(servers._nginx_php_type)) {
                    phpTypeSpinner.setSelection(lp);

                    if (values_type[lp].equals("php_server_selected")) {
                        phpServerLayout.setVisibility(View.VISIBLE);
                        customPhpLayout.setVisibility(View.GONE);
                        phpPackagesLayout.setVisibility(View.VISIBLE);
                    } else if (values_type[lp].equals("custom")) {
                        phpServerLayout.setVisibility(View.GONE);
                        customPhpLayout.setVisibility(View.VISIBLE);
                        phpPackagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        phpServerLayout.setVisibility(View.GONE);
                        customPhpLayout.setVisibility(View.GONE);
                        if (values_type[lp].equals("disabled"))
                            phpPackagesLayout.setVisibility(View.GONE);
                        else
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

            phpServerLayout.addView(viewFactory.createSpacer(getActivity()));
            phpServerLayout.addView(viewFactory.createTextView(getActivity(), "Select PHP server"));
            // Choices start with "none". "server_this" is added when this record's own type
            // contains "php". Then come every listed server whose type contains "php" except this
            // record itself, matched by unique id. Example: listed servers an nginx entry and a
            // PHP entry named X with id "a1" gives labels [None, X] and values [none, a1].
            ArrayList<String> p_labels = new ArrayList<String>();
            ArrayList<String> p_values = new ArrayList<String>();
            p_labels.add("None");
            p_values.add("none");
            if (servers.general_servertype.contains("php")) {
                p_labels.add("This server");
                p_values.add("server_this");
            }
            for (DataSaveServersMini miniServer : runningServers) {
                if (miniServer.general_servertype.contains("php") && miniServer.general_uniqueid.equals(servers.general_uniqueid) == false) {
                    p_labels.add(miniServer.general_name);
                    p_values.add(miniServer.general_uniqueid);
                }
            }
            labels = p_labels.toArray(new String[0]);
            values = p_values.toArray(new String[0]);
            phpServerSpinner = viewFactory.createSpinner(getActivity(), labels);
            phpServerLayout.addView(phpServerSpinner);
            // Preselects the stored PHP server. If it is no longer in the list, "None" stays
            // selected.
            for (int lp = 0; lp < values.length; lp++) {
                if (values[lp].equals(servers._nginx_php_server)) {
                    phpServerSpinner.setSelection(lp);
                    break;
                }
            }
            phpLayout.addView(phpServerLayout);

            customPhpLayout.addView(viewFactory.createSpacer(getActivity()));
            customPhpLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server host"));
            phpHostInput = viewFactory.createEditText(getActivity(), servers._nginx_php_custom_host);
            customPhpLayout.addView(phpHostInput);
            customPhpLayout.addView(viewFactory.createSpacer(getActivity()));
            customPhpLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server port"));
            // A numeric field prefilled with the stored custom PHP port. Its text is parsed back
            // to int in hasSpecificChanges and collectSettings.
            phpPortInput = viewFactory.createNumberEdit(getActivity(), servers._nginx_php_custom_port, 6);
            customPhpLayout.addView(phpPortInput);
            phpLayout.addView(customPhpLayout);

            // The whole PHP section is hidden when this record is itself a PHP-type server.
            if (servers.general_servertype.contains("php"))
                phpLayout.setVisibility(View.GONE);

            specificLayout.addView(phpLayout);

            phpPackagesLayout.addView(viewFactory.createSpacer(getActivity()));
            phpPackagesLayout.addView(viewFactory.createSectionHeader(getActivity(), "PHP Packages"));
            phpMyAdminCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPMyAdmin", servers._nginx_phpmyadmin_enable);
            phpPackagesLayout.addView(phpMyAdminCheck);
            phpMyAdminCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPMyAdmin by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpmyadmin/\n\nWarning, enabling this option will take a lot of space since PHPMyAdmin will be installed on your internal memory.");
                    }
                }
            });
            phpSysInfoCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPSysInfo", servers._nginx_phpsysinfo_enable);
            phpPackagesLayout.addView(phpSysInfoCheck);
            phpSysInfoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPSysInfo by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpsysinfo/");
                    }
                }
            });
            phpFileManagerCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPFileManager", servers._nginx_phpfilemanager_enable);
            phpPackagesLayout.addView(phpFileManagerCheck);
            phpFileManagerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPFileManager by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpfilemanager/");
                    }
                }
            });
            // Sits in the packages group, so it is visible only when a non-disabled PHP type is
            // chosen.
            noVncCheck = viewFactory.createCheckBox(getActivity(), "Enable noVNC web client", servers._nginx_novncwebclient_enable);
            phpPackagesLayout.addView(noVncCheck);
            noVncCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access noVNC web client by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/novncwebclient/");
                    }
                }
            });
            specificLayout.addView(phpPackagesLayout);

            scrMainLayout.addView(specificLayout);
            //END SPECIFIC

            if (connectInfo != null) {
                // With connectInfo set, the four path fields cannot be typed into directly.
                errorLogPathInput.setEnabled(false);
                docRootInput.setEnabled(false);
                accessLogPathInput.setEnabled(false);
                configPathInput.setEnabled(false);
            }

            return parentLayout;
        }

        /**
         * Returns true with an alert on the first failing rule. A custom start command must not be
         * blank while the server is enabled. Without a custom config, the document root must be
         * non-blank and, when connectInfo is null, must exist. A "php_server_selected" type needs
         * a server other than "none", and a "custom" type needs a non-blank host and port. With a
         * custom config, all document root and PHP checks are skipped. Any exception counts as an
         * error.
         */
        public boolean hasSpecificErrors() {
            try {
                if (enableCheck.isChecked() && customStartCheck.isChecked() && startCommandInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Nginx' specific tab.");
                    return true;
                }

                if (customConfigCheck.isChecked() == false) {
                    if (docRootInput.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Nginx' specific tab.");
                        return true;
                    } else if (FileUtils.fileExists(docRootInput.getText().toString().trim()) == false && connectInfo == null) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Nginx' specific tab.");
                        return true;
                    } else {
                        // Spinner positions index the parallel value arrays, so "none" here means
                        // the first entry of the server list is selected.
                        if (values_type[phpTypeSpinner.getSelectedItemPosition()].equals("php_server_selected") && values[phpServerSpinner.getSelectedItemPosition()].equals("none")) {
                            NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid PHP server on the 'Nginx' specific tab.");
                            return true;
                        }

                        if (values_type[phpTypeSpinner.getSelectedItemPosition()].equals("custom")) {
                            if (phpHostInput.getText().toString().trim().equals("")) {
                                NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP host on the 'Nginx' specific tab.");
                                return true;
                            }
                            if (phpPortInput.getText().toString().trim().equals("")) {
                                NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP port on the 'Nginx' specific tab.");
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' specific tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Compares each widget with the matching field of the baseline record and returns true at
         * the first difference. Text fields are trimmed before comparing. Any exception yields
         * false.
         */
        public boolean hasSpecificChanges() {
            try {
                // If the port text fails to parse, the stored port is kept, so the port does not
                // count as a change. Example: an empty field with stored port 9000 leaves
                // extras_port30 at 9000, and no change is reported. Leading spaces, as in " 9000",
                // also fail to parse because the text is not trimmed.
                int extras_port30 = servers._nginx_php_custom_port;
                try {
                    extras_port30 = Integer.parseInt(phpPortInput.getText().toString());
                } catch (Exception e) {
                }


                if (useRootCheck.isChecked() != servers._nginx_useroot)
                    return true;
                else if (errorExtensiveCheck.isChecked() != servers._nginx_enableextensivelog_error)
                    return true;
                else if (accessExtensiveCheck.isChecked() != servers._nginx_enableextensivelog_access)
                    return true;
                else if (enableCheck.isChecked() != servers._nginx_enable)
                    return true;
                else if (customConfigCheck.isChecked() != servers._nginx_customlocationconfig_enable)
                    return true;
                else if (configPathInput.getText().toString().trim().equals(servers._nginx_customlocationconfig_data) == false)
                    return true;
                else if (customStartCheck.isChecked() != servers._nginx_customstartcommand_enable)
                    return true;
                else if (startCommandInput.getText().toString().trim().equals(servers._nginx_customstartcommand_data) == false)
                    return true;
                else if (docRootInput.getText().toString().trim().equals(servers._nginx_documentroot) == false)
                    return true;
                else if (phpMyAdminCheck.isChecked() != servers._nginx_phpmyadmin_enable)
                    return true;
                else if (phpSysInfoCheck.isChecked() != servers._nginx_phpsysinfo_enable)
                    return true;
                else if (phpFileManagerCheck.isChecked() != servers._nginx_phpfilemanager_enable)
                    return true;
                else if (noVncCheck.isChecked() != servers._nginx_novncwebclient_enable)
                    return true;
                else if (dirListingCheck.isChecked() != servers._nginx_dirlisting_enable)
                    return true;
                else if (errorLogCustomCheck.isChecked() != servers._nginx_customlocationlogfile_error_enable)
                    return true;
                else if (errorLogPathInput.getText().toString().trim().equals(servers._nginx_customlocationlogfile_error_data) == false)
                    return true;
                else if (accessLogCustomCheck.isChecked() != servers._nginx_customlocationlogfile_access_enable)
                    return true;
                else if (accessLogPathInput.getText().toString().trim().equals(servers._nginx_customlocationlogfile_access_data) == false)
                    return true;
                else if (cleanStartCheck.isChecked() != servers._nginx_cleanallduringstart)
                    return true;
                else if (values_type[phpTypeSpinner.getSelectedItemPosition()].equals(servers._nginx_php_type) == false)
                    return true;
                else if (values[phpServerSpinner.getSelectedItemPosition()].equals(servers._nginx_php_server) == false)
                    return true;
                else if (phpHostInput.getText().toString().trim().equals(servers._nginx_php_custom_host) == false)
                    return true;
                else if (extras_port30 != servers._nginx_php_custom_port)
                    return true;

            } catch (Exception ex) {
            }
            return false;
        }

        /**
         * Writes every widget value into the record passed in and returns that same record. If a
         * step throws, fields already written keep their new values, later ones keep their old
         * values, and the record is still returned.
         */
        public DataSaveServers collectSettings(DataSaveServers servers) {
            try {
                // The fallback port comes from this fragment's baseline record, not from the
                // parameter, so an unparsable port field saves the port the editor started with.
                int extras_port30 = this.servers._nginx_php_custom_port;
                try {
                    extras_port30 = Integer.parseInt(phpPortInput.getText().toString());
                } catch (Exception e) {
                }

                servers._nginx_useroot = useRootCheck.isChecked();
                servers._nginx_enableextensivelog_error = errorExtensiveCheck.isChecked();
                servers._nginx_enableextensivelog_access = accessExtensiveCheck.isChecked();
                servers._nginx_cleanallduringstart = cleanStartCheck.isChecked();

                servers._nginx_enable = enableCheck.isChecked();
                servers._nginx_customlocationconfig_enable = customConfigCheck.isChecked();
                servers._nginx_customlocationconfig_data = configPathInput.getText().toString().trim();
                servers._nginx_customstartcommand_enable = customStartCheck.isChecked();
                servers._nginx_customstartcommand_data = startCommandInput.getText().toString().trim();
                servers._nginx_documentroot = docRootInput.getText().toString().trim();
                servers._nginx_phpmyadmin_enable = phpMyAdminCheck.isChecked();
                servers._nginx_phpsysinfo_enable = phpSysInfoCheck.isChecked();
                servers._nginx_phpfilemanager_enable = phpFileManagerCheck.isChecked();
                servers._nginx_novncwebclient_enable = noVncCheck.isChecked();
                servers._nginx_dirlisting_enable = dirListingCheck.isChecked();

                servers._nginx_customlocationlogfile_error_enable = errorLogCustomCheck.isChecked();
                servers._nginx_customlocationlogfile_error_data = errorLogPathInput.getText().toString().trim();

                servers._nginx_customlocationlogfile_access_enable = accessLogCustomCheck.isChecked();
                servers._nginx_customlocationlogfile_access_data = accessLogPathInput.getText().toString().trim();

                // The selected spinner positions are mapped through the parallel value arrays, so
                // the stored strings are values such as "custom" or a server's unique id, never
                // display labels.
                servers._nginx_php_type = values_type[phpTypeSpinner.getSelectedItemPosition()];
                servers._nginx_php_server = values[phpServerSpinner.getSelectedItemPosition()];
                servers._nginx_php_custom_host = phpHostInput.getText().toString().trim();
                servers._nginx_php_custom_port = extras_port30;
            } catch (Exception ex) {
            }

            return servers;
        }

        /**
         * Opens a save-file dialog starting at the stored config path. Tapping a folder opens it;
         * if the item's own path fails, the path at the same index in filePaths is used. Tapping a
         * file puts its path in the field and closes the dialog. "Save here" joins getCurrentDir()
         * with the typed name, with no separator added here.
         */
        final class ConfigBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder myAlertDialog = fileBrowser.createSaveFileDialog(getActivity(), "Save", "lighthttpdconfig.conf", null, servers._nginx_customlocationconfig_data, connectInfo);
                // The item click listener is set after the dialog is built, so it goes on the list
                // that belongs to this dialog.
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        DataOther fileItem = fileBrowser.fileItems.get(position);
                        if (fileItem._filelist_file_isfile == false) {
                            try {
                                fileBrowser.browseFolder(fileItem._filelist_file_path);
                            } catch (Exception ex) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String result = fileBrowser.filePaths.get(position);
                            configPathInput.setText(result);
                            if (fileBrowserDialog != null)
                                fileBrowserDialog.dismiss();
                        }

                    }
                });
                myAlertDialog.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String result = fileBrowser.filenameField.getText().toString();
                        result = fileBrowser.getCurrentDir() + result;
                        configPathInput.setText(result);
                    }
                });
                myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (fileBrowserDialog != null)
                            fileBrowserDialog.dismiss();
                    }
                });
                // Kept so the item click and Cancel handlers can dismiss the dialog that is
                // actually showing.
                fileBrowserDialog = myAlertDialog.show();
            }
        }

        /**
         * Same flow as the config browser, writing the chosen or typed path into
         * accessLogPathInput and starting at the stored access log path.
         */
        final class accessLogBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder myAlertDialog = fileBrowser.createSaveFileDialog(getActivity(), "Save", "lighthttpdaccessdata.log", null, servers._nginx_customlocationlogfile_access_data, connectInfo);
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        DataOther fileItem = fileBrowser.fileItems.get(position);
                        if (fileItem._filelist_file_isfile == false) {
                            try {
                                fileBrowser.browseFolder(fileItem._filelist_file_path);
                            } catch (Exception ex) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String result = fileBrowser.filePaths.get(position);
                            accessLogPathInput.setText(result);
                            if (fileBrowserDialog != null)
                                fileBrowserDialog.dismiss();
                        }

                    }
                });
                myAlertDialog.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String result = fileBrowser.filenameField.getText().toString();
                        result = fileBrowser.getCurrentDir() + result;
                        accessLogPathInput.setText(result);
                    }
                });
                myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (fileBrowserDialog != null)
                            fileBrowserDialog.dismiss();
                    }
                });
                fileBrowserDialog = myAlertDialog.show();
            }
        }

        /**
         * Same flow again for the error log path field, starting at the stored error log path.
         */
        final class errorLogBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder myAlertDialog = fileBrowser.createSaveFileDialog(getActivity(), "Save", "lighthttpderrordata.log", null, servers._nginx_customlocationlogfile_error_data, connectInfo);
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        DataOther fileItem = fileBrowser.fileItems.get(position);

                        if (fileItem._filelist_file_isfile == false) {
                            try {
                                fileBrowser.browseFolder(fileItem._filelist_file_path);
                            } catch (Exception ex) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String result = fileBrowser.filePaths.get(position);
                            errorLogPathInput.setText(result);
                            if (fileBrowserDialog != null)
                                fileBrowserDialog.dismiss();
                        }

                    }
                });
                myAlertDialog.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String result = fileBrowser.filenameField.getText().toString();
                        result = fileBrowser.getCurrentDir() + result;
                        errorLogPathInput.setText(result);
                    }
                });
                myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (fileBrowserDialog != null)
                            fileBrowserDialog.dismiss();
                    }
                });
                fileBrowserDialog = myAlertDialog.show();
            }
        }

        /**
         * Opens a folder browser at the stored document root. "Select folder" writes the browser's
         * current directory, not a tapped item, into the document root field.
         */
        final class docRootBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder myAlertDialog = fileBrowser.createFileBrowserDialog(getActivity(), "Select folder", null, servers._nginx_documentroot, connectInfo);
                myAlertDialog.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String result = fileBrowser.getCurrentDir();
                        docRootInput.setText(result);
                    }
                });
                myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (fileBrowserDialog != null)
                            fileBrowserDialog.dismiss();
                    }
                });
                fileBrowserDialog = myAlertDialog.show();
            }
        }

        /**
         * labels and values are the display text and stored values of the PHP server spinner,
         * filled when the view is built, with matching indices.
         */
        String[] labels;
        String[] values;
        /**
         * Display text and stored values for the PHP type spinner, assigned when the view is
         * built.
         */
        String[] labels_type;
        String[] values_type;
        /**
         * Counts PHP type spinner callbacks so the first one is skipped.
         */
        int initCount = 0;
    }
}
