/*
 * An activity edits one load balancer server entry in six swipeable tabs and returns it to its
 * caller. onCreate takes the connection info, the server record, the list of other servers and the
 * settings from the launching intent, or from saved state when the activity is recreated. It fills
 * in defaults for anything missing and gives one shared bundle to every tab fragment. On Save,
 * every tab is validated, each tab then writes its fields into the server record, the record gets
 * timestamps, and it is returned with RESULT_OK. Back and Home ask before dropping edits, but only
 * when some tab reports a change. The nested SpecificTabFragment holds the balancing mode, the
 * connection timeout and the periodic status check settings.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * The six tabs are looked up by position, 0 General to 5 Notifications, in the order onCreate adds
 * them; every lookup in this class depends on that order.
 */
public class viewServerLoadBalancer extends AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter tabsAdapter;
    String title = "Load Balancer Server";
    /**
     * Written into a new record's general_servertype and sent back as the _servertype result
     * extra, so the caller can tell which kind of server it got.
     */
    String serverType = "loadbalancer1";

    /**
     * These four objects are read from the intent or from saved state in onCreate, saved again in
     * onSaveInstanceState, and passed to the tabs through one bundle. servers is the record that
     * saveServers fills in and returns.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Never null after onCreate; it becomes an empty list when neither the intent nor saved state
     * supplies one.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when Save must not go ahead. The tabs are checked in tab order and the first
     * failing one stops the checks, so only one tab's problem is reported at a time. Any
     * exception, such as a tab that cannot be found or cast, is also shown in a dialog and counts
     * as an error.
     */
    public boolean hasValidationErrors() {
        try {
            // Each tag is built from R.id.pager and the tab's position. If a tab is reordered in
            // onCreate, the casts here fail and validation always reports an error.
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment serversTab = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Each tab's own check returns true when its input is unusable; the tab is expected to
            // have shown its own message before returning.
            if (generalTab.validateForm())
                return true;

            if (specificTab.hasValidationErrors())
                return true;

            if (serversTab.checkRequirements())
                return true;

            if (ipTab.isRestricted())
                return true;

            if (startStopTab.hasErrors())
                return true;

            if (notificationsTab.checkRequirements())
                return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error",
                    "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true as soon as any tab reports an edit. An exception skips the remaining tabs and
     * falls through to false, so the activity then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment serversTab = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (generalTab.hasFormChanges())
                return true;

            if (specificTab.hasChanges())
                return true;

            if (serversTab.hasChanges())
                return true;

            if (ipTab.isDataChanged())
                return true;

            if (startStopTab.isModified())
                return true;

            if (notificationsTab.hasChanges())
                return true;
        } catch (Exception e) {
        }
        // Also reached when no tab reports a change.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Sends Back through the same confirmation path as the Home button.
        closeWithConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        try {
            // Extras are read first; saved state, when present, replaces them below, so a
            // recreated activity keeps its own copies rather than the launching intent's.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable(
                        "_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable(
                        "_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras()
                        .getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable(
                        "_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // A failed cast or a missing key here leaves whatever values the intent supplied.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState
                        .getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState
                        .getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState
                        .getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState
                        .getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // The defaults below make servers, miniServers and settings non-null for the tabs and for
        // saving. connectInfo can still be null.
        if (miniServers == null) {
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            // A brand-new record gets its type set before its port defaults are applied, and that
            // step also receives the connection info and the other servers.
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is more than the six pages, so ViewPager keeps every tab's view alive, and
        // the fields that validation and saving read stay in place after the user swipes away from
        // a tab.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabsAdapter = new TabPagerAdapter(this, viewPager);

        // One bundle is shared by all six tabs. Every fragment receives the same four keys, and
        // each one reads what it needs.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle.putSerializable("_DataSaveSettings", settings);

        // Tabs are added in the order the position-based lookups expect: 0 General, 1 Specific, 2
        // Servers, 3 Allowed IP, 4 Start/Stop, 5 Notifications.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabsAdapter.addTab(generalTab, ServerGeneralFragment.class, bundle);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabsAdapter.addTab(specificTab, SpecificTabFragment.class, bundle);
        ActionBar.Tab serversTab = getSupportActionBar().newTab();
        serversTab.setText("Servers");
        tabsAdapter.addTab(serversTab, OtherFragment.class, bundle);
        ActionBar.Tab ipTab = getSupportActionBar().newTab();
        ipTab.setText("Allowed IP");
        tabsAdapter.addTab(ipTab, IpFilterFragment.class, bundle);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabsAdapter.addTab(startStopTab, StartStopListFragment.class, bundle);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabsAdapter.addTab(notificationsTab, NotificationsFragment.class, bundle);

        // Brings back the tab index that onSaveInstanceState stored under "tab". This is done
        // after all tabs exist, so the index refers to a tab that has already been added.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id onOptionsItemSelected checks to start saving.
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(
                        R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Validation must pass before saving. Otherwise the activity stays open, showing the
            // first error found.
            if (!hasValidationErrors())
                saveServers();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The Home button gets the same unsaved-changes prompt as the Back key.
            closeWithConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The current tab index is stored next to the four data objects so that onCreate can
            // restore both.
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
     * Each tab writes its fields into the activity's servers object in tab order, then the record
     * is returned to the caller and the activity closes. If any step throws, the error is shown
     * and the activity stays open; tabs that already ran may have written into servers.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            OtherFragment serversTab = (OtherFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Every tab receives the same servers instance, so a later tab overwrites any field an
            // earlier tab also set.
            generalTab.applyFormTo(servers);
            specificTab.applyValues(servers);
            serversTab.attachOther(servers);
            ipTab.copyAllowedIps(servers);
            startStopTab.shareStartStopRules(servers);
            notificationsTab.attachNotifications(servers);

            {
                // A created time below 1 means the record was never saved, so it is stamped only
                // once. The edited time is refreshed on every save. Both are epoch milliseconds.
                if (servers.statistics_created < 1)
                    servers.statistics_created = new Date().getTime();
                servers.statistics_edited = new Date().getTime();
            }

            // The caller gets the updated record and the server type; finish follows setResult so
            // the result goes with this close.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error",
                    "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Leaves with RESULT_CANCELED, and so without the edits, unless a tab reports changes; then
     * the user chooses Save or Disregard. Save goes through the same validation as the menu item.
     * If validation fails, the activity stays open.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A null intent with RESULT_CANCELED gives the caller no data, so the
                            // original record stays as it was.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * The "Specific" tab. Its widgets start from the servers record it reads from its arguments.
     * hasValidationErrors, hasChanges and applyValues read the widgets back, turning each spinner
     * position into a stored value through the parallel arrays.
     */
    public static class SpecificTabFragment extends Fragment {

        ViewFactory vb = new ViewFactory();
        /**
         * Read from the shared bundle under "_DataSaveServers", or a new empty record if absent.
         * It is the baseline for change detection and the fallback when a number field cannot be
         * parsed.
         */
        DataSaveServers servers = null;

        // SERVERSTYPE
        Spinner balanceType;
        EditText connectTimeout;
        Spinner testType;
        EditText testEverysec;
        EditText testChecktimeout;
        // SERVERSTYPE END

        String[] balanceTypeValues;
        /**
         * Each text array lines up with its values array: spinner position i shows Text[i] and
         * stores Values[i]. For example, position 1 of balanceType is "Random" and is saved as
         * "random".
         */
        String[] balanceTypeText;
        String[] testTypeValues;
        String[] testTypeText;

        /**
         * Counts the testType selection callbacks that were skipped. It is set to 1 by the first
         * callback and never reset.
         */
        int n_initialSelections = 0;

        /**
         * Holds the interval and check-timeout fields so that they can be hidden together when
         * checking is set to "never".
         */
        LinearLayout testEveryseconds;

        public SpecificTabFragment() {
            new ServerBrowser();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            LinearLayout allVi = vb.createVerticalLayout(getActivity());
            ScrollView allViSv = vb.createScrollView(getActivity());
            LinearLayout allViSv1 = vb.createVerticalLayout(getActivity());
            allViSv1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0,
                    NetworkUtils.dpToPx(getActivity(), 10), 0);
            allViSv.addView(allViSv1);
            allVi.addView(allViSv);

            testEveryseconds = vb.createVerticalLayout(getActivity());

            // Balance_type
            allViSv1.addView(vb.createTextView(getActivity(), "Balance type"));
            balanceTypeText = new String[] { "Round", "Random" };
            balanceTypeValues = new String[] { "round", "random" };
            balanceType = vb.createSpinner(getActivity(), balanceTypeText);
            allViSv1.addView(balanceType);
            // Selects the spinner entry whose value equals the stored balance type. If no value
            // matches, the spinner keeps its initial selection.
            for (int i = 0; i < balanceTypeValues.length; i++) {
                if (balanceTypeValues[i].equals(servers._loadbalancer_balancetype)) {
                    balanceType.setSelection(i);
                    break;
                }
            }
            allViSv1.addView(vb.createSpacer(getActivity()));

            // Connect_timeout
            allViSv1.addView(vb.createTextView(getActivity(), "Connection timeout (ms)"));
            connectTimeout = vb.createRangeIntEdit(getActivity(), servers._loadbalancer_connecttimeout, 1, 999999);
            allViSv1.addView(connectTimeout);
            allViSv1.addView(vb.createSpacer(getActivity()));

            // Test_type & Test_every_sec & Test_check_timeout
            allViSv1.addView(vb.createTextView(getActivity(), "Check status"));
            testTypeText = new String[] { "Never", "Every given seconds" };
            testTypeValues = new String[] { "never", "everyseconds" };
            testType = vb.createSpinner(getActivity(), testTypeText);
            allViSv1.addView(testType);
            // Shows or hides the interval fields to follow the user's choice. The starting
            // visibility is set further down from the stored test type, which is why the first
            // callback is skipped.
            testType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3) {
                    // the first call comes from the initial layout, not from the user
                    if (n_initialSelections == 0) {
                        n_initialSelections++;
                        return;
                    }
                    // For example, picking position 1 gives testTypeValues[1] = "everyseconds",
                    // which makes the interval fields visible; position 0 gives "never" and hides
                    // them.
                    if (testTypeValues[arg2].equals("never")) {
                        testEveryseconds.setVisibility(View.GONE);
                    } else {
                        testEveryseconds.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Matches the stored test type against testTypeValues the same way as the balance type
            // above.
            for (int i = 0; i < testTypeValues.length; i++) {
                if (testTypeValues[i].equals(servers._loadbalancer_test_type)) {
                    testType.setSelection(i);
                    break;
                }
            }

            testEveryseconds.addView(vb.createSpacer(getActivity()));
            testEveryseconds.addView(vb.createTextView(getActivity(), "Check interval (sec)"));
            testEverysec = vb.createRangeIntEdit(getActivity(), servers._loadbalancer_test_everysec, 1, 999999);
            testEveryseconds.addView(testEverysec);
            testEveryseconds.addView(vb.createSpacer(getActivity()));
            testEveryseconds.addView(vb.createTextView(getActivity(), "Check connection timeout (ms)"));
            testChecktimeout = vb.createRangeIntEdit(getActivity(), servers._loadbalancer_test_checktimeout, 1,
                    999999);
            testEveryseconds.addView(testChecktimeout);
            allViSv1.addView(testEveryseconds);
            // Sets the starting visibility from the stored record rather than from the spinner,
            // because the first selection callback is ignored.
            if (servers._loadbalancer_test_type.equals("never"))
                testEveryseconds.setVisibility(View.GONE);

            return allVi;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The connection info read here is not used further in this fragment.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable(
                            "_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }
            // Makes sure servers is not null even when the arguments are missing or fail to cast.
            if (servers == null) {
                servers = new DataSaveServers();
            }

        }

        /**
         * Returns true and shows a dialog for the first empty required field. Input that is only
         * whitespace counts as empty because of trim.
         */
        public boolean hasValidationErrors() {
            try {
                if (connectTimeout.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Fill in a valid connection timeout on the 'Specific' tab.");
                    return true;
                }
                // isShown is false while testEveryseconds is GONE. As a result, the interval and
                // check-timeout fields are required only when the check type is not "never".
                if (testEverysec.isShown()
                        && testEverysec.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Fill in a valid check interval on the 'Specific' tab.");
                    return true;
                }
                if (testChecktimeout.isShown()
                        && testChecktimeout.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Fill in a valid check connection timeout on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "An error occured during the validation of the 'Specific' tab: "
                                + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the widgets with the baseline record and returns true on the first difference.
         * A number field that cannot be parsed falls back to the stored value, so clearing a field
         * or typing non-digits does not count as a change. Any other exception gives false.
         */
        public boolean hasChanges() {
            try {
                // Example: if the stored timeout is 5000 and the field holds "5000", the parsed
                // value equals the stored one and nothing changed. An empty field fails to parse
                // and also keeps 5000.
                int tmp_int_connecttimeout = servers._loadbalancer_connecttimeout;
                try {
                    tmp_int_connecttimeout = Integer.parseInt(connectTimeout.getText()
                            .toString());
                } catch (Exception e) {
                }
                int tmp_int_teste = servers._loadbalancer_test_everysec;
                try {
                    tmp_int_teste = Integer.parseInt(testEverysec.getText().toString());
                } catch (Exception e) {
                }
                int tmp_int_testc = servers._loadbalancer_test_checktimeout;
                try {
                    tmp_int_testc = Integer.parseInt(testChecktimeout.getText()
                            .toString());
                } catch (Exception e) {
                }
                // Spinner positions are turned into stored strings through the values arrays
                // before comparing, so this depends on the arrays lining up with the spinner
                // entries.
                if (!balanceTypeValues[balanceType.getSelectedItemPosition()]
                        .equals(servers._loadbalancer_balancetype)
                        || tmp_int_connecttimeout != servers._loadbalancer_connecttimeout
                        || !testTypeValues[testType.getSelectedItemPosition()]
                                .equals(servers._loadbalancer_test_type)
                        || tmp_int_teste != servers._loadbalancer_test_everysec
                        || tmp_int_testc != servers._loadbalancer_test_checktimeout) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes this tab's five fields into the record it is given and returns that same record.
         * Number fields that cannot be parsed keep this fragment's baseline values, which come
         * from this.servers and not from the parameter. Any exception stops the writes partway and
         * returns the record unchanged from that point.
         */
        public DataSaveServers applyValues(DataSaveServers servers) {
            try {
                // "this." is needed because the servers parameter hides the field. The fallbacks
                // come from the baseline, while the writes below go to the parameter.
                int tmp_int_connecttimeout = this.servers._loadbalancer_connecttimeout;
                try {
                    tmp_int_connecttimeout = Integer.parseInt(connectTimeout.getText()
                            .toString());
                } catch (Exception e) {
                }
                int tmp_int_teste = this.servers._loadbalancer_test_everysec;
                try {
                    tmp_int_teste = Integer.parseInt(testEverysec.getText().toString());
                } catch (Exception e) {
                }
                int tmp_int_testc = this.servers._loadbalancer_test_checktimeout;
                try {
                    tmp_int_testc = Integer.parseInt(testChecktimeout.getText()
                            .toString());
                } catch (Exception e) {
                }

                // The spinner position is stored as its value string, for example "round" for
                // position 0, not as the displayed label.
                servers._loadbalancer_balancetype = balanceTypeValues[balanceType
                        .getSelectedItemPosition()];
                servers._loadbalancer_connecttimeout = tmp_int_connecttimeout;
                servers._loadbalancer_test_type = testTypeValues[testType
                        .getSelectedItemPosition()];
                servers._loadbalancer_test_everysec = tmp_int_teste;
                servers._loadbalancer_test_checktimeout = tmp_int_testc;
            } catch (Exception e) {
            }
            return servers;
        }

    }
}
