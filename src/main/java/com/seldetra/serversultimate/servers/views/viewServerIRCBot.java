/*
 * Edits one IRC bot server entry on a four-tab pager screen: General, Specific, Start/Stop and
 * Notifications. The activity takes the DataSaveServers record, the mini-server list, the
 * connection info and the settings from the launching intent or from saved state, and creates
 * defaults for any that are missing. It then hands one shared argument bundle to every tab
 * fragment. On Save, each tab is validated in tab order, then each writes its fields into the
 * shared record, timestamps are set, and the record is returned as the activity result together
 * with the server type.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerIRCBot extends androidx.appcompat.app.AppCompatActivity {
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    /**
     * Written into general_servertype of a newly created record and returned in the "_servertype"
     * result extra.
     */
    String serverType = "ircbot1";
    String title = "IRC Bot";
    /**
     * These four objects are the screen's whole state: they are restored in onCreate, saved in
     * onSaveInstanceState and passed to every tab as arguments.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Shows and edits the bot-specific fields of the record found in its arguments. The activity
     * locates this fragment by its pager tag at index 1 and calls validateFields, hasChanged and
     * saveFields on it.
     */
    public static class SpecificFragment extends Fragment {
        EditText channelField;
        EditText hostField;
        EditText keyField;
        EditText nickField;
        EditText passwordField;
        EditText portField;
        DataSaveServers servers;
        /**
         * typeLabels and typeValues are parallel arrays: spinner position i shows typeLabels[i]
         * and stores typeValues[i], so both must keep the same length and order.
         */
        String[] typeLabels;
        Spinner typeSpinner;
        String[] typeValues;
        ViewFactory uiHelper = new ViewFactory();

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        public SpecificFragment() {
            new ServerBrowser();
            this.servers = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    this.servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }
            if (this.servers == null) {
                this.servers = new DataSaveServers();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout rootLayout = this.uiHelper.createVerticalLayout(getActivity());
            ScrollView scrollView = this.uiHelper.createScrollView(getActivity());
            LinearLayout contentLayout = this.uiHelper.createVerticalLayout(getActivity());
            contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(contentLayout);
            rootLayout.addView(scrollView);
            contentLayout.addView(this.uiHelper.createSectionHeader(getActivity(), "Type"));
            this.typeLabels = new String[]{"Log Bot", "Reminder Bot"};
            this.typeValues = new String[]{"logbot", "reminderbot"};
            this.typeSpinner = this.uiHelper.createSpinner(getActivity(), this.typeLabels);
            contentLayout.addView(this.typeSpinner);
            // Preselect the stored bot type
            for (int i = 0; i < this.typeValues.length; i++) {
                if (this.typeValues[i].equals(this.servers._ircbot_type)) {
                    this.typeSpinner.setSelection(i);
                    break;
                }
            }
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createSectionHeader(getActivity(), "Nick"));
            this.nickField = this.uiHelper.createEditText(getActivity(), this.servers._ircbot_nick);
            contentLayout.addView(this.nickField);
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createSectionHeader(getActivity(), "Server"));
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createTextView(getActivity(), "Host"));
            this.hostField = this.uiHelper.createEditText(getActivity(), this.servers._ircbot_server_host);
            contentLayout.addView(this.hostField);
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createTextView(getActivity(), "Port"));
            this.portField = this.uiHelper.createRangeIntEdit(getActivity(), this.servers._ircbot_server_port, 1, 65535);
            contentLayout.addView(this.portField);
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createTextView(getActivity(), "Password (leave empty if not used)"));
            this.passwordField = this.uiHelper.createEditText(getActivity(), this.servers._ircbot_server_password);
            contentLayout.addView(this.passwordField);
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createSectionHeader(getActivity(), "Channel"));
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createTextView(getActivity(), "Name"));
            this.channelField = this.uiHelper.createEditText(getActivity(), this.servers._ircbot_channel_chann);
            contentLayout.addView(this.channelField);
            contentLayout.addView(this.uiHelper.createSpacer(getActivity()));
            contentLayout.addView(this.uiHelper.createTextView(getActivity(), "Key (leave empty if not used)"));
            this.keyField = this.uiHelper.createEditText(getActivity(), this.servers._ircbot_channel_key);
            contentLayout.addView(this.keyField);
            return rootLayout;
        }

        /**
         * Returns true when the tab is invalid, after showing an alert for the first empty field
         * in the order nick, host, port, channel. Only one alert is shown per call. Values are
         * trimmed, so a host of "   " counts as empty. Password and key are never checked and may
         * stay empty.
         */
        public boolean validateFields() {
            try {
                if (this.nickField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid nick on the 'Specific' tab.");
                    return true;
                } else if (this.hostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid server host on the 'Specific' tab.");
                    return true;
                } else if (this.portField.getText().toString().trim().equals("") || Long.parseLong(this.portField.getText().toString().trim()) > 65535) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid server port on the 'Specific' tab.");
                    return true;
                } else if (!this.channelField.getText().toString().trim().equals("")) {
                    return false;
                } else {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid channel name on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Reports true as soon as any trimmed field differs from the stored value. The port is
         * compared as a number, so "6667" typed against a stored 6667 is no change. Because of the
         * trim, a stored value with surrounding spaces always counts as changed. Any exception
         * yields false.
         */
        public boolean hasChanged() {
            try {
                // An unparsable port falls back to the stored one
                int tport = this.servers._ircbot_server_port;
                try {
                    // If the port text is empty or not a number, tport keeps the stored port, so
                    // clearing the port field alone never counts as a change.
                    tport = Integer.parseInt(this.portField.getText().toString());
                } catch (Exception e) {
                }
                return !this.typeValues[this.typeSpinner.getSelectedItemPosition()].equals(this.servers._ircbot_type) || !this.nickField.getText().toString().trim().equals(this.servers._ircbot_nick) || !this.hostField.getText().toString().trim().equals(this.servers._ircbot_server_host) || tport != this.servers._ircbot_server_port || !this.passwordField.getText().toString().trim().equals(this.servers._ircbot_server_password) || !this.channelField.getText().toString().trim().equals(this.servers._ircbot_channel_chann) || !this.keyField.getText().toString().trim().equals(this.servers._ircbot_channel_key);
            } catch (Exception e2) {
                return false;
            }
        }

        /**
         * Writes into the record passed in and returns that same object. The fallback port is
         * still taken from this fragment's own record. An exception partway leaves the fields
         * already written in place and the rest unchanged.
         */
        public DataSaveServers saveFields(DataSaveServers servers) {
            try {
                int tport = this.servers._ircbot_server_port;
                try {
                    tport = Integer.parseInt(this.portField.getText().toString());
                } catch (Exception e) {
                }
                // The spinner position indexes typeValues directly, so the selection must stay
                // within the two entries built in the view code.
                servers._ircbot_type = this.typeValues[this.typeSpinner.getSelectedItemPosition()];
                servers._ircbot_nick = this.nickField.getText().toString().trim();
                servers._ircbot_server_host = this.hostField.getText().toString().trim();
                servers._ircbot_server_port = tport;
                servers._ircbot_server_password = this.passwordField.getText().toString().trim();
                servers._ircbot_channel_chann = this.channelField.getText().toString().trim();
                servers._ircbot_channel_key = this.keyField.getText().toString().trim();
            } catch (Exception e2) {
            }
            return servers;
        }
    }

    /**
     * Returns true if any tab reports an error, checking them in tab order and stopping at the
     * first failure so the user sees only one alert. If a fragment is not found, its null
     * reference throws, and that is reported in an alert as a validation error.
     */
    public boolean hasErrors() {
        try {
            ServerGeneralFragment generalFragments = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            if (generalFragments.validateForm()) {
                return true;
            }
            if (specificFragment.validateFields()) {
                return true;
            }
            if (startstopFragment.hasErrors()) {
                return true;
            }
            if (notificationsFragment.checkRequirements()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns true if any tab reports edits, stopping at the first one that does. An exception
     * here yields false, which makes confirmClose finish without asking.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment generalFragments = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            if (generalFragments.hasFormChanges()) {
                return true;
            }
            if (specificFragment.hasChanged()) {
                return true;
            }
            if (startstopFragment.isModified()) {
                return true;
            }
            if (notificationsFragment.hasChanges()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window is built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            if (getIntent().getExtras() != null) {
                this.connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                this.servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                this.miniServers = (ArrayList) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                this.settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state is read after the intent extras, so after recreation it overrides them, and
        // a failed read keeps what the extras gave.
        if (savedInstanceState != null) {
            try {
                this.miniServers = (ArrayList) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                this.connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                this.servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                this.settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e2) {
            }
        }
        if (this.miniServers == null) {
            this.miniServers = new ArrayList<>();
        }
        // Only a brand-new record gets the server type and the port setup from ServerTypes. An
        // existing record passed in keeps its own values.
        if (this.servers == null) {
            this.servers = new DataSaveServers();
            this.servers.general_servertype = this.serverType;
            ServerTypes.applyPortSettings(this, this.connectInfo, this.miniServers, this.servers);
        }
        if (this.settings == null) {
            this.settings = new DataSaveSettings();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(this.title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
        this.pager = new ViewPager(this);
        this.pager.setId(R.id.pager);
        // With an offscreen page limit of 20, the pager keeps all four tab fragments created, and
        // the tag lookups in hasErrors, hasChanges and saveServers depend on that.
        this.pager.setOffscreenPageLimit(20);
        setContentView(this.pager);
        this.pagerAdapter = new TabPagerAdapter(this, this.pager);
        // All four tabs receive this one bundle, so each reads the same record, list, connection
        // info and settings.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
        args.putSerializable("_DataSaveServers", this.servers);
        args.putSerializable("_DataSaveServersMini_Array", this.miniServers);
        args.putSerializable("_DataSaveSettings", this.settings);
        // The order of the addTab calls fixes the pager indexes 0 to 3 that the tag lookups below
        // use.
        this.pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
        this.pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, args);
        this.pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
        this.pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);
        // Restores the tab index that onSaveInstanceState stored under "tab".
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e3) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action; onOptionsItemSelected matches it by this id.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Saving happens only when validation passes. Otherwise the alert from hasErrors is
            // shown and the screen stays open.
            if (!hasErrors()) {
                saveServers();
            }
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The current tab index is stored so onCreate can reselect it after recreation. The
            // four objects are stored so the tabs get the same arguments again.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
            outState.putSerializable("_DataSaveServers", this.servers);
            outState.putSerializable("_DataSaveServersMini_Array", this.miniServers);
            outState.putSerializable("_DataSaveSettings", this.settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Collects every tab into this.servers in tab order, stamps the record, and returns it as the
     * result. The fragments are found by the same pager tags as in hasErrors, so callers run
     * hasErrors first. An exception shows an alert and keeps the screen open, and any tabs already
     * applied stay written into the record.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalFragments = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            generalFragments.applyFormTo(this.servers);
            specificFragment.saveFields(this.servers);
            startstopFragment.shareStartStopRules(this.servers);
            notificationsFragment.attachNotifications(this.servers);
            // A creation time below 1 means the record was never saved before, so it is stamped
            // only once. The edit time is set on every save.
            if (this.servers.statistics_created < 1) {
                this.servers.statistics_created = new Date().getTime();
            }
            this.servers.statistics_edited = new Date().getTime();
            Intent intentnew = new Intent();
            intentnew.putExtra("_DataSaveServers", this.servers);
            intentnew.putExtra("_servertype", this.serverType);
            // -1 is Activity.RESULT_OK; the caller receives the updated record and the server
            // type.
            setResult(RESULT_OK, intentnew);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Closes at once with result 0 (Activity.RESULT_CANCELED) when no tab reports changes;
     * otherwise it first asks whether to save or discard.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Save in the dialog goes through the same validation as the menu item. On an
                    // error the dialog closes and the screen stays open for correction.
                    if (!viewServerIRCBot.this.hasErrors()) {
                        viewServerIRCBot.this.saveServers();
                    }
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Discard returns RESULT_CANCELED with no data, so the caller keeps its
                    // previous record.
                    viewServerIRCBot.this.setResult(RESULT_CANCELED, null);
                    viewServerIRCBot.this.finish();
                }
            }).setCancelable(true).create().show();
            return;
        }
        setResult(RESULT_CANCELED, null);
        finish();
    }
}
