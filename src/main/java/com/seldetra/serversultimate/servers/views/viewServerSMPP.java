/*
 * Provides the editor screen for one SMPP server entry: five tabs in a ViewPager edit a shared
 * DataSaveServers record, and Save hands the edited record back to the caller as the activity
 * result. onCreate gathers the record, the server list, settings and connection info from the
 * intent extras, then from saved state, and passes the same bundle of them to every tab fragment.
 * Save, Back and Up all go through the tabs in a fixed order: first each tab validates, then each
 * tab writes its fields into the activity's record. The nested SpecificTab holds the SMPP-only
 * fields and follows the same validate, compare and write contract as the other four tabs.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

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
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each tab fragment is found by its pager switcher tag and position (0 to 4), so the order of
 * addTab calls in onCreate must match the positions used in validateTabs, hasUnsavedChanges and
 * saveServer.
 */
public class viewServerSMPP extends AppCompatActivity {

    /**
     * Shown as the action bar title.
     */
    String title = "SMPP Server";
    /**
     * Type tag stored in general_servertype on a newly created record and returned as the
     * "_servertype" result extra.
     */
    String serverType = "smpp1";
    /**
     * These four values travel under the same bundle keys in the intent extras, the saved instance
     * state and each tab's arguments.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers server = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;
    /**
     * The pager and its adapter are built once in onCreate and hold the five tab fragments.
     */
    ViewPager viewPager;
    TabPagerAdapter tabHelper;

    /**
     * Tab with the SMPP-specific fields. It builds its form from the record in its arguments,
     * reports empty required fields, detects edits and copies the form back into a target record.
     */
    public static class SpecificTab extends Fragment {

        EditText nameField;
        EditText bindTimeoutField;
        EditText systemIdField;
        CheckBox autoNegotiateCheck;
        Spinner interfaceVersionSpinner;
        String[] interfaceVersionLabels;
        String[] interfaceVersionValues;
        EditText maxConnSizeField;
        CheckBox nonBlockingCheck;
        EditText windowSizeField;
        EditText windowWaitTimeoutField;
        EditText requestExpiryField;
        EditText windowMonitorField;
        CheckBox sessionCountersCheck;
        CheckBox slowCheck;

        /**
         * Record taken from the arguments in onCreate, or a fresh DataSaveServers when none is present.
         * It supplies the initial widget values and the fallbacks used when a number field cannot
         * be parsed.
         */
        DataSaveServers server = null;
        ViewFactory formBuilder = new ViewFactory();

        public SpecificTab() {
            // constructed but not stored
            new ServerBrowser();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The outer vertical layout holds a ScrollView, and all fields go into the padded
            // inner layout, so a long form scrolls instead of being clipped.
            LinearLayout pageLayout = formBuilder.createVerticalLayout(getActivity());

            ScrollView scrollView = formBuilder.createScrollView(getActivity());
            LinearLayout contentLayout = formBuilder.createVerticalLayout(getActivity());
            // The 10 dp is converted to pixels by NetworkUtils.dpToPx and applied to left and
            // right only, with no top or bottom padding.
            contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(contentLayout);
            pageLayout.addView(scrollView);

            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Name"));
            nameField = formBuilder.createEditText(getActivity(), server._smpp_name);
            contentLayout.addView(nameField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "System ID"));
            systemIdField = formBuilder.createEditText(getActivity(), server._smpp_systemid);
            contentLayout.addView(systemIdField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Interface version"));
            // The two arrays are parallel: spinner position i shows interfaceVersionLabels[i] and
            // stands for interfaceVersionValues[i]. Both hasChanges and writeToServer depend on
            // that match.
            interfaceVersionLabels = new String[]{"Version 3.4", "Version 3.3"};
            interfaceVersionValues = new String[]{"3_4", "3_3"};
            interfaceVersionSpinner = formBuilder.createSpinner(getActivity(), interfaceVersionLabels);
            contentLayout.addView(interfaceVersionSpinner);
            // Selects the spinner row whose value equals the stored version. For example, "3_3"
            // matches index 1, so setSelection(1) is called. If nothing matches, the spinner keeps
            // its default position.
            for (int i = 0; i < interfaceVersionValues.length; i++) {
                if (interfaceVersionValues[i].equals(server._smpp_interfaceversion)) {
                    interfaceVersionSpinner.setSelection(i);
                    break;
                }
            }

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Bind timeout"));
            // The stored int and the bounds 0 and 999999 are handed to formBuilder. The same
            // bounds are used for the next three numeric fields.
            bindTimeoutField = formBuilder.createRangeIntEdit(getActivity(), server._smpp_bindtimeout, 0, 999999);
            contentLayout.addView(bindTimeoutField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Maximum connection size"));
            maxConnSizeField = formBuilder.createRangeIntEdit(getActivity(), server._smpp_maxconnsize, 0, 999999);
            contentLayout.addView(maxConnSizeField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Window size"));
            windowSizeField = formBuilder.createRangeIntEdit(getActivity(), server._smpp_windowsize, 0, 999999);
            contentLayout.addView(windowSizeField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Window wait timeout"));
            windowWaitTimeoutField = formBuilder.createRangeIntEdit(getActivity(), server._smpp_windowwaittimeout, 0, 999999);
            contentLayout.addView(windowWaitTimeoutField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Request expiry timeout"));
            // Unlike the four range fields above, this field and the window monitor field are
            // plain edits filled with the int turned into a string. Input that does not parse
            // falls back to the stored value when it is read back.
            requestExpiryField = formBuilder.createEditText(getActivity(), "" + server._smpp_requestexpirytimeout);
            contentLayout.addView(requestExpiryField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Window monitor interval"));
            windowMonitorField = formBuilder.createEditText(getActivity(), "" + server._smpp_windowmonitorinterval);
            contentLayout.addView(windowMonitorField);

            contentLayout.addView(formBuilder.createSpacer(getActivity()));
            contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "More"));
            autoNegotiateCheck = formBuilder.createCheckBox(getActivity(), "Auto negotiate interface version", server._smpp_autonegotiateinterfaceversion);
            contentLayout.addView(autoNegotiateCheck);
            nonBlockingCheck = formBuilder.createCheckBox(getActivity(), "Use non-blocking sockets", server._smpp_nonblockingsocketsenabled);
            contentLayout.addView(nonBlockingCheck);
            sessionCountersCheck = formBuilder.createCheckBox(getActivity(), "Enable session counters", server._smpp_sessioncountersenabled);
            contentLayout.addView(sessionCountersCheck);
            slowCheck = formBuilder.createCheckBox(getActivity(), "Behave as a slow server", server._smpp_slowenabled);
            contentLayout.addView(slowCheck);

            return pageLayout;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    server = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {

            }
            // Ensures server is never null when onCreateView runs, since every widget's initial
            // value is read from it.
            if (server == null) {
                server = new DataSaveServers();
            }
        }

        /**
         * The result is true when the tab is invalid. Fields are checked in a fixed order, and
         * only the first empty one is reported in an alert. Only emptiness after trim is tested,
         * so text such as "abc" in a number field passes here.
         */
        public boolean validateSpecificTab() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid name on the 'Specific' tab.");
                    return true;
                } else if (bindTimeoutField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid bind timeout on the 'Specific' tab.");
                    return true;
                } else if (systemIdField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid system id on the 'Specific' tab.");
                    return true;
                } else if (maxConnSizeField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid maximum connection size on the 'Specific' tab.");
                    return true;
                } else if (windowSizeField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid window size on the 'Specific' tab.");
                    return true;
                } else if (windowWaitTimeoutField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid window wait timeout on the 'Specific' tab.");
                    return true;
                } else if (requestExpiryField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid request expiry timeout on the 'Specific' tab.");
                    return true;
                } else if (windowMonitorField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid window monitor interval on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                // Any exception, for example from widgets that are not yet created, is also
                // reported as a failed validation, which blocks saving.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares every widget with the stored record and returns true if any differs. Each
         * number field is parsed, and if parsing fails it takes the stored value. So a field
         * holding "abc" or "" counts as unchanged rather than as an edit.
         */
        public boolean hasChanges() {
            try {
                int newBindTimeout = server._smpp_bindtimeout;
                // For example, bind timeout stored as 30 with the field showing "45" gives 45, and
                // the field showing "" gives 30.
                try { newBindTimeout = Integer.parseInt(bindTimeoutField.getText().toString()); } catch (Exception e) { }
                int newMaxConnSize = server._smpp_maxconnsize;
                try { newMaxConnSize = Integer.parseInt(maxConnSizeField.getText().toString()); } catch (Exception e) { }
                int newWindowSize = server._smpp_windowsize;
                try { newWindowSize = Integer.parseInt(windowSizeField.getText().toString()); } catch (Exception e) { }
                int newWindowWaitTimeout = server._smpp_windowwaittimeout;
                try { newWindowWaitTimeout = Integer.parseInt(windowWaitTimeoutField.getText().toString()); } catch (Exception e) { }
                int newRequestExpiry = server._smpp_requestexpirytimeout;
                try { newRequestExpiry = Integer.parseInt(requestExpiryField.getText().toString()); } catch (Exception e) { }
                int newWindowMonitor = server._smpp_windowmonitorinterval;
                try { newWindowMonitor = Integer.parseInt(windowMonitorField.getText().toString()); } catch (Exception e) { }

                // Names and system IDs are compared after trim, so added surrounding spaces do not
                // count as a change. writeToServer trims in the same way, which keeps the two
                // methods consistent.
                return !(nameField.getText().toString().trim().equals(server._smpp_name)
                        && newBindTimeout == server._smpp_bindtimeout
                        && systemIdField.getText().toString().trim().equals(server._smpp_systemid)
                        && autoNegotiateCheck.isChecked() == server._smpp_autonegotiateinterfaceversion
                        && interfaceVersionValues[interfaceVersionSpinner.getSelectedItemPosition()].equals(server._smpp_interfaceversion)
                        && newMaxConnSize == server._smpp_maxconnsize
                        && nonBlockingCheck.isChecked() == server._smpp_nonblockingsocketsenabled
                        && newWindowSize == server._smpp_windowsize
                        && newWindowWaitTimeout == server._smpp_windowwaittimeout
                        && newRequestExpiry == server._smpp_requestexpirytimeout
                        && newWindowMonitor == server._smpp_windowmonitorinterval
                        && sessionCountersCheck.isChecked() == server._smpp_sessioncountersenabled
                        && slowCheck.isChecked() == server._smpp_slowenabled);
            } catch (Exception e) {
                // Any failure is treated as "no changes", so confirmExit closes the screen without
                // asking.
                return false;
            }
        }

        /**
         * Writes the form into target and returns that same object. The fallbacks for fields that
         * cannot be parsed come from this fragment's own server record, not from target.
         * Exceptions are swallowed, so a failure partway through leaves target partly updated.
         */
        public DataSaveServers writeToServer(DataSaveServers target) {
            DataSaveServers server1 = target;
            try {
                // The same parse-or-keep rule as hasChanges. For example, an empty window size
                // field leaves the stored window size in place instead of writing 0.
                int newBindTimeout = server._smpp_bindtimeout;
                try { newBindTimeout = Integer.parseInt(bindTimeoutField.getText().toString()); } catch (Exception e) { }
                int newMaxConnSize = server._smpp_maxconnsize;
                try { newMaxConnSize = Integer.parseInt(maxConnSizeField.getText().toString()); } catch (Exception e) { }
                int newWindowSize = server._smpp_windowsize;
                try { newWindowSize = Integer.parseInt(windowSizeField.getText().toString()); } catch (Exception e) { }
                int newWindowWaitTimeout = server._smpp_windowwaittimeout;
                try { newWindowWaitTimeout = Integer.parseInt(windowWaitTimeoutField.getText().toString()); } catch (Exception e) { }
                int newRequestExpiry = server._smpp_requestexpirytimeout;
                try { newRequestExpiry = Integer.parseInt(requestExpiryField.getText().toString()); } catch (Exception e) { }
                int newWindowMonitor = server._smpp_windowmonitorinterval;
                try { newWindowMonitor = Integer.parseInt(windowMonitorField.getText().toString()); } catch (Exception e) { }

                // Trimmed so that the saved value matches what hasChanges compares against.
                server1._smpp_name = nameField.getText().toString().trim();
                server1._smpp_bindtimeout = newBindTimeout;
                server1._smpp_systemid = systemIdField.getText().toString().trim();
                server1._smpp_autonegotiateinterfaceversion = autoNegotiateCheck.isChecked();
                // Stores the value string for the selected row, for example "3_4" for position 0,
                // never the label text.
                server1._smpp_interfaceversion = interfaceVersionValues[interfaceVersionSpinner.getSelectedItemPosition()];
                server1._smpp_maxconnsize = newMaxConnSize;
                server1._smpp_nonblockingsocketsenabled = nonBlockingCheck.isChecked();
                server1._smpp_windowsize = newWindowSize;
                server1._smpp_windowwaittimeout = newWindowWaitTimeout;
                server1._smpp_requestexpirytimeout = newRequestExpiry;
                server1._smpp_windowmonitorinterval = newWindowMonitor;
                server1._smpp_sessioncountersenabled = sessionCountersCheck.isChecked();
                server1._smpp_slowenabled = slowCheck.isChecked();
            } catch (Exception e) { }
            return server1;
        }
    }

    /**
     * Returns true when any tab is invalid, checking them in order General, Specific, Allowed IP,
     * Start/Stop and Notifications. It stops at the first tab that reports a problem, and that tab
     * shows its own alert.
     */
    public boolean validateTabs() {
        try {
            // The lookups depend on all five fragments existing. A null result makes the cast or
            // the method call fail, which the catch below turns into an alert and a true result.
            ServerGeneralFragment tab0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tab1 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tab2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tab3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tab4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            boolean b;
            b = tab0.validateForm();
            if (b == true) return true;
            b = tab1.validateSpecificTab();
            if (b == true) return true;
            b = tab2.isRestricted();
            if (b == true) return true;
            b = tab3.hasErrors();
            if (b == true) return true;
            b = tab4.checkRequirements();
            if (b == true) return true;
        } catch (Exception e) {
            // An exception counts as invalid, so saving is blocked rather than done with partial
            // data.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Asks each tab in the same order whether its fields differ from the stored record and returns
     * true on the first that does.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment tab0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tab1 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tab2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tab3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tab4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            boolean b;
            b = tab0.hasFormChanges();
            if (b == true) return true;
            b = tab1.hasChanges();
            if (b == true) return true;
            b = tab2.isDataChanged();
            if (b == true) return true;
            b = tab3.isModified();
            if (b == true) return true;
            b = tab4.hasChanges();
            if (b == true) return true;
        } catch (Exception e) {
            // A lookup or tab failure is treated as "no changes", so the exit goes ahead with no
            // prompt.
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same unsaved-changes prompt as the Up button.
        this.confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it takes effect for this activity.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras are read first. If the saved state exists, the block below then replaces
        // them, so a recreated activity keeps its own copy of the record.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                server = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) this.getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) this.getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }
        // Each value is overwritten even when its saved entry is absent, so the null checks that
        // follow supply defaults in that case.
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                server = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {

            }
        }
        if (miniServers == null) {
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        // A new record gets this screen's type tag and port settings from
        // ServerTypes.applyPortSettings, using the connection info and the list of existing
        // servers.
        if (server == null) {
            server = new DataSaveServers();
            server.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, server);
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // A page limit of 20 is above the five tabs, so ViewPager keeps every tab fragment alive.
        // validateTabs, hasUnsavedChanges and saveServer can then find each one by its tag even
        // when it has not been shown.
        viewPager = new ViewPager(this);
        // The fixed id R.id.pager is also the one passed to NetworkUtils.getSwitcherTag in the
        // fragment lookups.
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        tabHelper = new TabPagerAdapter(this, viewPager);
        // A single bundle is shared by all five tabs, so each reads the same record, list,
        // settings and connection info from its arguments.
        Bundle newbundle = new Bundle();
        newbundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        newbundle.putSerializable("_DataSaveServers", server);
        newbundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        newbundle.putSerializable("_DataSaveSettings", settings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, ServerGeneralFragment.class, newbundle);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabHelper.addTab(specificTab, SpecificTab.class, newbundle);
        ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        tabHelper.addTab(allowedIpTab, IpFilterFragment.class, newbundle);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabHelper.addTab(startStopTab, StartStopListFragment.class, newbundle);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabHelper.addTab(notificationsTab, NotificationsFragment.class, newbundle);

        // Passes the int saved under "tab" in onSaveInstanceState to setSelectedNavigationItem. A missing key yields
        // 0.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action handled in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // Saves only when validateTabs reports no problem. Otherwise the screen stays open
                // with the error alert shown.
                if (!validateTabs()) {
                    saveServer();
                }
                break;
            // The action bar's home button follows the same path as Back.
            case android.R.id.home:
                confirmExit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the int from getSelectedNavigationIndex() under "tab", along with the four data values, so that
            // onCreate can restore them.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", server);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {

        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Collects every tab's fields into the activity's record, stamps it, returns it with RESULT_OK
     * and closes. Callers run validateTabs first, because this method does not validate.
     */
    public void saveServer() {
        try {
            ServerGeneralFragment tab0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTab tab1 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment tab2 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment tab3 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment tab4 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            // Each tab writes into the same server object in turn. If a later tab throws, the
            // earlier writes stay in the record and the alert below is shown instead of finishing.
            tab0.applyFormTo(server);
            tab1.writeToServer(server);
            tab2.copyAllowedIps(server);
            tab3.shareStartStopRules(server);
            tab4.attachNotifications(server);

            // The creation time is set only while statistics_created is still below 1, that is, on
            // the first save. The edit time is updated on every save.
            if (server.statistics_created < 1)
                server.statistics_created = new Date().getTime();
            server.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", server);
            returnIntent.putExtra("_servertype", this.serverType);
            // -1 is Activity.RESULT_OK. The caller reads the record and the type tag from the
            // extras.
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * If hasUnsavedChanges is true, asks whether to save or discard. Otherwise it ends at once
     * with RESULT_CANCELED and no data.
     */
    public void confirmExit() {
        boolean b = this.hasUnsavedChanges();
        if (b) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int z) {
                            // Save validates first. On failure the dialog has already closed and
                            // the activity stays open with the tab's alert.
                            if (!viewServerSMPP.this.validateTabs()) {
                                viewServerSMPP.this.saveServer();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int z) {
                            // 0 is RESULT_CANCELED, and no intent is returned, so the caller
                            // receives nothing to store.
                            viewServerSMPP.this.setResult(RESULT_CANCELED, null);
                            viewServerSMPP.this.finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            this.setResult(RESULT_CANCELED, null);
            this.finish();
        }
    }

}
