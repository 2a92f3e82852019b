/*
 * Edits one native DNS server entry. It collects the server record, connection info,
 * sibling-server list and settings from the launching intent or from saved state, fills in
 * defaults, and passes one argument bundle to five tabbed fragments in a ViewPager. Validation,
 * change detection and saving all find those fragments by their pager index, so the tab order set
 * in onCreate must stay in step with every later lookup. Saving folds each tab's input into the
 * record in tab order, stamps the times and returns the record as the activity result. Closing
 * without saving returns a cancel result, and the nested fragment edits the TTL, daemonize and
 * root options.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerDNSNative extends AppCompatActivity {
    private ServerBrowser sb = new ServerBrowser();

    ViewPager pager;
    TabPagerAdapter tabAdapter;

    /**
     * The title is shown in the action bar. serverType is written into new records and is also
     * sent back in the result intent under "_servertype".
     */
    String title = "DNS Native Server";
    String serverType = "dnsnative1";

    // data to pass on
    DataSaveServers connectInfo = null;
    /**
     * This is the record being edited. It is replaced only by the applyTo chain in saveServer, so
     * until a save it still holds the values the tabs were built from.
     */
    DataSaveServers serverData = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /* ============================================================ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // created.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        new PrefsStore(this);

        // give the data even to the fragments
        try {
            // Intent extras are read first. If a cast fails, the fields read so far keep their
            // values, the rest stay null, and the defaults below fill them in.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                serverData = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }

        // Saved state is read after the extras, so after a recreation the saved copies replace
        // what the intent carried. A missing key yields null and falls through to the defaults.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                serverData = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {

            }
        }

        // some defaults
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // must still default for the other fragments
        if (serverData == null) {
            // A fresh record is built only when none was passed. Its type is set first, then
            // ServerTypes.applyPortSettings receives it with the connection info and sibling list,
            // and the returned record replaces it.
            serverData = new DataSaveServers();
            serverData.general_servertype = serverType;
            serverData = ServerTypes.applyPortSettings(this, connectInfo, miniServers, serverData);

            // Root default, traced case by case: connection info that reports no root gives false;
            // connection info that reports root gives true; no connection info on a rooted device
            // gives true; no connection info on an unrooted device gives false.
            if (connectInfo != null || RootUtils.isDeviceRooted(this)) {
                // root only stays off when the connected device reports no root
                if (connectInfo != null && !connectInfo._info_isrooted) {
                    serverData.general_useroot = false;
                } else {
                    serverData.general_useroot = true;
                }
            } else {
                serverData.general_useroot = false;
            }

        }
        // must still default for the other fragments
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager's id must be R.id.pager, because every fragment lookup builds its tag from
        // that same id.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is above the five tabs, so ViewPager creates and keeps every page. The
        // lookups by tag rely on all five fragments existing, even those the user never opened.
        pager.setOffscreenPageLimit(20);

        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // All tabs share this one bundle, and each fragment reads the keys it needs from it.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", serverData);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);
        // The order of these addTab calls fixes the indices 0 to 4 that hasValidationErrors,
        // hasUnsavedChanges and saveServer pass to getSwitcherTag. Reordering the tabs means
        // changing those casts too.
        tabAdapter.addTab(getSupportActionBar()
                .newTab().setText("General"), ServerGeneralFragment.class, args);
        tabAdapter.addTab(getSupportActionBar()
                .newTab().setText("Specific"), DnsNativeConfigFragment.class, args);
        tabAdapter.addTab(getSupportActionBar()
                .newTab().setText("Hosts"), OtherFragment.class, args);
        tabAdapter.addTab(getSupportActionBar()
                .newTab().setText("Start/Stop"), StartStopListFragment.class, args);
        tabAdapter.addTab(getSupportActionBar()
                .newTab().setText("Notifications"), NotificationsFragment.class, args);

        // The selected tab is restored from the "tab" value written in onSaveInstanceState. A
        // missing or invalid value is ignored.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
                // no tab selected yet
            }
        }

    }

    /* ============================================================ */

    public boolean hasValidationErrors() {
        // Returns true at the first fragment whose validate reports a problem. Any exception, such
        // as a fragment not found and left null, raises an alert and also counts as an error, so
        // nothing gets saved.
        try {
            ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsNativeConfigFragment ff1 = (DnsNativeConfigFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment ff2 = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (ff0.validateForm())
                return true;
            if (ff1.validate())
                return true;
            if (ff2.checkRequirements())
                return true;
            if (ff3.hasErrors())
                return true;
            if (ff4.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "
                    + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first tab with edits. Any exception is swallowed and yields false, so
     * closeView then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsNativeConfigFragment ff1 = (DnsNativeConfigFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment ff2 = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (ff0.hasFormChanges())
                return true;
            if (ff1.hasChanges())
                return true;
            if (ff2.hasChanges())
                return true;
            if (ff3.isModified())
                return true;
            if (ff4.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeView, so unsaved edits trigger the same save-or-disregard prompt
        // as the home button.
        closeView();

    }

    /* ============================================================ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id onOptionsItemSelected checks to start a save.
        MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A save runs only when no tab reports a validation error. Otherwise the screen stays open
        // with the alert the fragment or hasValidationErrors raised.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServer();
            }
        } else if (item.getItemId() == android.R.id.home) {
            closeView();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /* ============================================================ */

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            // These values are stored under the same keys onCreate reads back, so a recreated
            // activity rebuilds its tabs from these objects rather than from the intent.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", serverData);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {

        }

        super.onSaveInstanceState(outState);
    }

    /* ============================================================ */

    public void saveServer() {
        try {
            ServerGeneralFragment ff0 = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsNativeConfigFragment ff1 = (DnsNativeConfigFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment ff2 = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment ff3 = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment ff4 = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Each tab writes its fields into the record in tab order. If two tabs write the same
            // field, the later one in this chain wins.
            serverData = ff0.applyFormTo(serverData);
            serverData = ff1.applyTo(serverData);
            serverData = ff2.attachOther(serverData);
            serverData = ff3.shareStartStopRules(serverData);
            serverData = ff4.attachNotifications(serverData);

            // The creation time is set only when it is below 1. For example, a new record holding
            // 0 gets the current milliseconds, while an existing record keeps its value. The edit
            // time is refreshed on every save.
            if (serverData.statistics_created < 1)
                serverData.statistics_created = (new Date()).getTime();
            serverData.statistics_edited = (new Date()).getTime();

            // The caller receives the updated record and the server type with RESULT_OK, and
            // finish closes the editor.
            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", serverData);
            intent.putExtra("_servertype", serverType);

            setResult(android.app.Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // On any failure the alert is shown and the activity stays open with no result set.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "
                    + e.getMessage());
        }
    }

    /* ============================================================ */

    public void closeView() {
        // Only when some tab reports edits does the user get a choice. Otherwise the screen closes
        // at once with RESULT_CANCELED.
        if (hasUnsavedChanges()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Save");
            alertDialog.setMessage("Do you want to save or disregard all the made changes and close?");
            alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If validation fails here, the dialog is already gone and the activity stays
                    // open, so the user can correct the input.
                    if (!hasValidationErrors()) {
                        saveServer();
                    }
                }
            });
            alertDialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(android.app.Activity.RESULT_CANCELED, null);
                    finish();
                }
            });
            // Because the dialog is cancelable, dismissing it saves nothing and leaves the editor
            // open.
            alertDialog.setCancelable(true);
            alertDialog.create().show();
        } else {
            setResult(android.app.Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /* ============================================================ */

    public static class DnsNativeConfigFragment extends Fragment {
        ViewFactory ui = new ViewFactory();

        CheckBox daemonizeCheck;
        CheckBox rootCheck;
        EditText ttlField;

        /**
         * serverData is this tab's baseline for hasChanges and the source of its initial field
         * values. connectInfo feeds the root warning.
         */
        DataSaveServers serverData = null;
        DataSaveServers connectInfo = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The record and connection info are read under the same keys the activity put in
                // its bundle. If none arrive, the tab falls back to an empty record, so the view
                // can still be built.
                if (getArguments() != null) {
                    serverData = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {

            }
            if (serverData == null)
                serverData = new DataSaveServers();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fields go into a vertical layout inside a scroll view, with 10dp side padding
            // converted to pixels.
            LinearLayout wrap = ui.createVerticalLayout(getActivity());
            ScrollView scroller = ui.createScrollView(getActivity());
            LinearLayout scrollContent = ui.createVerticalLayout(getActivity());
            scrollContent.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0,
                    NetworkUtils.dpToPx(getActivity(), 10), 0);

            scroller.addView(scrollContent);
            wrap.addView(scroller);

            scrollContent.addView(ui.createSectionHeader(getActivity(), "TTL (seconds)"));
            // The TTL field starts at the record's value, and the factory receives the bounds 0
            // and 99999999, both of which fit in an int.
            ttlField = ui.createRangeIntEdit(getActivity(),
                    serverData._dnsnative_ttlinseconds,
                    0,
                    99999999);
            scrollContent.addView(ttlField);

            scrollContent.addView(ui.createSpacer(getActivity()));
            scrollContent.addView(ui.createSectionHeader(getActivity(), "Config"));
            daemonizeCheck = ui.createCheckBox(getActivity(), "Daemonize", serverData._dnsnative_daemonize);
            scrollContent.addView(daemonizeCheck);

            rootCheck = ui.createCheckBox(getActivity(), "Enable root", serverData.general_useroot);
            scrollContent.addView(rootCheck);
            // The listener is attached after the checkbox is created with its stored value, so
            // that initial state does not trigger the warning.
            rootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // no warning when root is known to be present
                        if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
                            if (connectInfo == null || connectInfo._info_isrooted) {
                                return;
                            }
                        }

                        NetworkUtils.showAlert(getActivity(), "Error",
                                "No root was detected on your device so this might give an error.");
                    }
                }
            });

            return wrap;
        }

        /**
         * This tab has no checks of its own, so it never blocks a save.
         */
        public boolean validate() {
            return false;
        }

        public boolean hasChanges() {

            // Text that does not parse counts as 0. With a stored TTL of 3600, the text "3600"
            // shows no change, while empty text gives 0, which differs, so a change is reported.
            int ttlvalue = 0;
            try {
                ttlvalue = Integer.parseInt(ttlField.getText().toString());
            } catch (Exception e2) {

            }

            boolean haschanges = false;
            // If any view is missing, the exception is caught and the tab reports no changes.
            try {
                if (daemonizeCheck.isChecked() != serverData._dnsnative_daemonize
                        || rootCheck.isChecked() != serverData.general_useroot
                        || ttlvalue != serverData._dnsnative_ttlinseconds) {
                    haschanges = true;
                }
            } catch (Exception e) {
                haschanges = false;
            }
            return haschanges;
        }

        /**
         * The parameter shadows the field, so the writes go to the record the activity passes in,
         * not to this tab's baseline. Empty or non-numeric TTL text is stored as 0.
         */
        public DataSaveServers applyTo(DataSaveServers serverData) {

            int ttlvalue = 0;
            try {
                ttlvalue = Integer.parseInt(ttlField.getText().toString());
            } catch (Exception e2) {

            }

            try {
                serverData._dnsnative_daemonize = daemonizeCheck.isChecked();
                serverData.general_useroot = rootCheck.isChecked();

                serverData._dnsnative_ttlinseconds = ttlvalue;
            } catch (Exception e) {

            }
            return serverData;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

    }
}
