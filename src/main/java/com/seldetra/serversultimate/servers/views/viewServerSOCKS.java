/*
 * Edits the settings of one SOCKS server record across eight tab fragments hosted in a ViewPager,
 * then returns the edited record to the caller. The record arrives through the launching Intent or
 * the saved state and is handed to every tab in one shared Bundle. Validation, change detection
 * and saving all reach the tab fragments by pager index 0–7, so the order in which tabs are added
 * in onCreate must match those indices. Saving asks each tab to write its fields into the record,
 * stamps timestamps, and finishes with RESULT_OK. Closing with unsaved changes asks whether to
 * save or discard first.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerSOCKS extends AppCompatActivity {

    /**
     * Used only to remember whether the first-run information dialog should stay hidden.
     */
    PrefsStore preferences;

    /**
     * Written into new records as general_servertype and returned to the caller as the
     * "_servertype" extra on save.
     */
    String serverType = "socks1";
    String defaultTitle = "Socks Server";

    /**
     * These four values are filled from the Intent extras or the saved state in onCreate. All
     * except connectInfo get non-null defaults there before any tab is built.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> serversMini = null;


    /**
     * Returns true when something is wrong, not when the form is valid, so callers save only on
     * false. Each tab's check shows its own alert, and the first failing tab stops the chain, so
     * only one problem is reported per attempt.
     */
    public boolean validate() {
        try {

            // Each fragment is located by its pager position via NetworkUtils.getSwitcherTag.
            // Positions must follow the addTab order in onCreate, or a cast fails and the catch
            // below reports it as a validation error.
            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment frag4 = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag5 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment frag6 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment frag7 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment frag8 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            if (frag1.validateForm()) return true;
            if (frag2.validateInputs()) return true;
            if (frag3.validateSslSettings()) return true;
            if (frag4.checkRequirements()) return true;
            if (frag5.validateUsers()) return true;
            if (frag6.isRestricted()) return true;
            if (frag7.hasErrors()) return true;
            if (frag8.checkRequirements()) return true;

        } catch (Exception e) {
            // Any lookup, cast or check failure is shown to the user and counted as invalid, which
            // blocks saving.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Reports whether any tab differs from the values it was loaded with. The tabs are asked in
     * pager order and the first true answer is returned.
     */
    public boolean hasUnsavedChanges() {
        try {

            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment frag4 = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag5 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment frag6 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment frag7 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment frag8 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            if (frag1.hasFormChanges()) return true;
            if (frag2.hasChanges()) return true;
            if (frag3.hasSslSettingsChanged()) return true;
            if (frag4.hasChanges()) return true;
            if (frag5.isModified()) return true;
            if (frag6.isDataChanged()) return true;
            if (frag7.isModified()) return true;
            if (frag8.hasChanges()) return true;

        } catch (Exception e) {
        }
        // Also reached when a lookup or check throws. A failure therefore counts as "no changes",
        // and closeScreen exits without prompting.
        return false;
    }


    /*
      Fragment for the 'Specific' tab
     */
    public static class SpecificFragment extends Fragment {

        /**
         * Builds every widget of this tab in code, since no layout resource is used.
         */
        ViewFactory viewBuilder = new ViewFactory();
        /**
         * The record copied from the fragment's arguments. It supplies initial widget values,
         * serves as the baseline for hasChanges, and is the fallback when a field can't be parsed.
         */
        DataSaveServers servers = null;
        /**
         * Counts spinner callbacks so the first one, fired when the saved selection is applied,
         * shows no alert.
         */
        int selectionCount = 0;

        /**
         * Assigned only while the view is built. Until then they are null, and validateInputs or
         * hasChanges would land in their catch blocks.
         */
        Spinner authTypeSpinner;
        EditText idleTimeoutInput;
        EditText acceptTimeoutInput;
        EditText udpTimeoutInput;
        EditText datagramSizeInput;
        String[] authTypeNames;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        /**
         * Builds a padded vertical list inside a ScrollView. It reads servers, so c(...) must
         * already have set that field, or these reads throw.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = viewBuilder.createVerticalLayout(getActivity());
            ScrollView sv = viewBuilder.createScrollView(getActivity());
            LinearLayout tmain = viewBuilder.createVerticalLayout(getActivity());
            // Adds 10dp of padding on the left and right only, converted to pixels for the current
            // screen.
            tmain.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(tmain);
            layout.addView(sv);


            // Auth type
            tmain.addView(viewBuilder.createSectionHeader(getActivity(), "Authentication type"));
            tmain.addView(viewBuilder.createTextView(getActivity(), "To disable authentication remove all users."));
            authTypeSpinner = new Spinner(getActivity());
            // The array index is the stored auth type: 0 for username/password, 1 for ident.
            // Reordering these entries changes the meaning of saved records.
            authTypeNames = new String[]{"Username / Password authenticator",
                    "Ident authenticator"
            };
            ArrayAdapter adapterWD = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, authTypeNames);
            adapterWD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            authTypeSpinner.setAdapter(adapterWD);
            authTypeSpinner.setSelection(0);
            tmain.addView(authTypeSpinner);
            authTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Skips the first callback so that restoring the saved auth type doesn't pop
                    // up an information alert. Every later user choice shows the matching hint.
                    if (selectionCount == 0) {
                        selectionCount++;
                        return;
                    }

                    // 0 - creds
                    // 1 - ident
                    if(position == 0) {
                        NetworkUtils.showAlert(getActivity(), "Information", "The username/password authenticator will normally only work for SOCKS5.");
                    } else if(position == 1) {
                        NetworkUtils.showAlert(getActivity(), "Information", "The ident authenticator will contact the identd daemon on the remote machine (running on port 113) for authentication and normally only works for SOCKS4. Only the username will be verified with ident authentication, the passworld is never used as according to the protocol.");
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Applies the stored auth type after the listener is attached. The stored value must
            // be 0 or 1 to be a valid spinner position.
            authTypeSpinner.setSelection(servers._socks_authtype);

            tmain.addView(viewBuilder.createSpacer(getActivity()));
            tmain.addView(viewBuilder.createSectionHeader(getActivity(), "Idle timeout (sec)"));
            // Bounds 0 and 999999 are passed to the factory along with the stored value. The
            // datagram field below passes a larger upper bound of 9999999.
            idleTimeoutInput = viewBuilder.createRangeIntEdit(getActivity(), servers._socks_idletimeout, 0, 999999);
            tmain.addView(idleTimeoutInput);

            tmain.addView(viewBuilder.createSpacer(getActivity()));
            tmain.addView(viewBuilder.createSectionHeader(getActivity(), "Accept timeout (sec)"));
            acceptTimeoutInput = viewBuilder.createRangeIntEdit(getActivity(), servers._socks_accepttimeout, 0, 999999);
            tmain.addView(acceptTimeoutInput);

            tmain.addView(viewBuilder.createSpacer(getActivity()));
            tmain.addView(viewBuilder.createSectionHeader(getActivity(), "UDP timeout (sec)"));
            udpTimeoutInput = viewBuilder.createRangeIntEdit(getActivity(), servers._socks_udptimeout, 0, 999999);
            tmain.addView(udpTimeoutInput);

            tmain.addView(viewBuilder.createSpacer(getActivity()));
            tmain.addView(viewBuilder.createSectionHeader(getActivity(), "Datagram size (bytes)"));
            datagramSizeInput = viewBuilder.createRangeIntEdit(getActivity(), servers._socks_datagramsize, 0, 9999999);
            tmain.addView(datagramSizeInput);


            return layout;
        }

        /**
         * Loads the record from the fragment's arguments. A missing or unreadable entry is
         * ignored, so the tab falls back to a fresh DataSaveServers with that class's own
         * defaults.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }

            if (servers == null) servers = new DataSaveServers();
        }

        /**
         * Like validate, returns true on a problem. It rejects only fields that are blank after
         * trimming. Text that Integer.parseInt can't read passes here and is replaced later by the
         * stored value in applyTo.
         */
        public boolean validateInputs() {
            try {
                if (idleTimeoutInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid idle timeout on the 'Specific' tab.");
                    return true;
                }

                if (acceptTimeoutInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid accept timeout on the 'Specific' tab.");
                    return true;
                }

                if (udpTimeoutInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid udp timeout on the 'Specific' tab.");
                    return true;
                }

                if (datagramSizeInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid datagram timeout on the 'Specific' tab.");
                    return true;
                }

            } catch (Exception e) {
                // For example, an exception when the fields were never created leads here, and
                // saving is blocked.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Parses each field and keeps the stored value when parsing fails, so unreadable text
         * never counts as a change. Example: stored idle timeout 300 with field "300" means
         * unchanged, "abc" means unchanged, and "600" means changed.
         */
        public boolean hasChanges() {
            try {
                int _socks_idletimeout = servers._socks_idletimeout;
                try {
                    _socks_idletimeout = Integer.parseInt(idleTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _socks_accepttimeout = servers._socks_accepttimeout;
                try {
                    _socks_accepttimeout = Integer.parseInt(acceptTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _socks_udptimeout = servers._socks_udptimeout;
                try {
                    _socks_udptimeout = Integer.parseInt(udpTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _socks_datagramsize = servers._socks_datagramsize;
                try {
                    _socks_datagramsize = Integer.parseInt(datagramSizeInput.getText().toString());
                } catch (Exception e) {
                }

                // A difference in any one of the five values, including the spinner position, is
                // enough. An exception anywhere makes the method return false.
                if (authTypeSpinner.getSelectedItemPosition() != servers._socks_authtype ||
                        _socks_idletimeout != servers._socks_idletimeout ||
                        _socks_accepttimeout != servers._socks_accepttimeout ||
                        _socks_udptimeout != servers._socks_udptimeout ||
                        _socks_datagramsize != servers._socks_datagramsize) return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes the five values into connInfo using the same rule as hasChanges: a field that
         * fails to parse keeps the value from this fragment's own servers copy, not from connInfo.
         */
        public DataSaveServers applyTo(DataSaveServers connInfo) {
            try {
                int _ftp_idletimeout = servers._socks_idletimeout;
                try {
                    _ftp_idletimeout = Integer.parseInt(idleTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _ftp_accepttimeout = servers._socks_accepttimeout;
                try {
                    _ftp_accepttimeout = Integer.parseInt(acceptTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _socks_udptimeout = servers._socks_udptimeout;
                try {
                    _socks_udptimeout = Integer.parseInt(udpTimeoutInput.getText().toString());
                } catch (Exception e) {
                }

                int _socks_datagramsize = servers._socks_datagramsize;
                try {
                    _socks_datagramsize = Integer.parseInt(datagramSizeInput.getText().toString());
                } catch (Exception e) {
                }

                // The spinner position is stored as-is, as 0 or 1, matching the order of
                // authTypeNames.
                connInfo._socks_authtype = authTypeSpinner.getSelectedItemPosition();
                connInfo._socks_idletimeout = _ftp_idletimeout;
                connInfo._socks_accepttimeout = _ftp_accepttimeout;
                connInfo._socks_udptimeout = _socks_udptimeout;
                connInfo._socks_datagramsize = _socks_datagramsize;
            } catch (Exception e) {
            }
            // Returns the same object it was given, after changing it in place. saveServers relies
            // on that change and ignores the return value.
            return connInfo;
        }
    }


    /*
      Main server activity code
     */
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    /**
     * Creates the first-run dialog and owns the dontShowAgainBox that the dialog's button reads.
     */
    ServerBrowser dialogHelper = new ServerBrowser();

    @Override
    public void onBackPressed() {
        // Sends the back button through the same unsaved-changes prompt as the home button.
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the first inflation already uses it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        preferences = new PrefsStore(this);

        // Intent extras are read first. A failed read leaves the remaining fields null, and the
        // defaults below take over.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // On recreation the saved state overrides the Intent extras, so edits from the previous
        // instance survive.
        if (savedInstanceState != null) {
            try {
                serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (serversMini == null) serversMini = new ArrayList<DataSaveServersMini>();
        // A record that doesn't exist yet is created as a SOCKS server, and its port settings come
        // from ServerTypes using connectInfo and the existing servers list.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
        }
        if (settings == null) settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(defaultTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is above the seven offscreen pages that eight tabs need. All tab fragments
        // therefore stay created, so validate, hasUnsavedChanges and saveServers can reach every
        // one of them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        pagerAdapter = new TabPagerAdapter(this, pager);

        // Setup tabs
        Bundle bundle = new Bundle();
        // All eight tabs receive this same Bundle, so each tab starts from the same record.
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", serversMini);
        bundle.putSerializable("_DataSaveSettings", settings);

        // Tab order sets the pager indices: General 0, Specific 1, SSL 2, Proxies 3, Users 4,
        // Allowed IP 5, Start/Stop 6, Notifications 7. The fragment lookups elsewhere hard-code
        // these indices.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Proxies"), OtherFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);

        // On recreation the index saved under "tab" is restored, and the information dialog is not
        // shown again.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // The hint is shown on a fresh start unless the stored flag is true. The flag stays
            // false until the user ticks the box and presses Continue.
            if (!preferences.getBoolean("sock1_fe43r", false)) {
                {
                    AlertDialog.Builder dialogInfo = this.dialogHelper.createMessageDialog(this, "Information", "You can allow only certain IP's to connect, set users, and set multiple proxies which will be used to create a proxy chain through which this socks server will connect.\n\nNOTE: If you have a lot of connections it could happen that the logging can't keep up and crash the app, if that happens please disable logging for the server. The logging is disabled by default, so when you enable it only do so for testing.");
                    dialogInfo.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the checkbox state even when it is unticked, so the hint
                            // appears again next time.
                            boolean isDontShow = dialogHelper.dontShowAgainBox.isChecked();
                            preferences.putBoolean("sock1_fe43r", isDontShow);
                        }
                    });
                    dialogInfo.show();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id that onOptionsItemSelected checks to trigger a save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                        .setIcon(R.drawable.icon_menu_save_dark)
                , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Saving runs only when validate reports no problem. On failure the alert from the failing
        // tab stays and the screen remains open.
        if (item.getItemId() == 3) {
            if (!validate()) saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            closeScreen();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the current tab and all four data objects so that onCreate can rebuild the screen
     * from them.
     */
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Collects every tab's values into servers, stamps timestamps, and returns the record with
     * RESULT_OK. It should run only after validate has returned false.
     */
    public void saveServers() {
        try {

            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment frag4 = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment frag5 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment frag6 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment frag7 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment frag8 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            // Each tab changes servers in place. Because they run in this order, a later tab that
            // writes the same field would overwrite an earlier one.
            frag1.applyFormTo(servers);
            frag2.applyTo(servers);
            frag3.applySslSettings(servers);
            frag4.attachOther(servers);
            frag5.shareUsers(servers);
            frag6.copyAllowedIps(servers);
            frag7.shareStartStopRules(servers);
            frag8.attachNotifications(servers);

            // A value below 1 means the record was never saved. For example, 0 becomes the current
            // time in milliseconds, while an existing timestamp is kept.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            // The caller receives the full edited record plus the server type string.
            setResult(RESULT_OK, intent);
            finish();
            return;

        } catch (Exception e) {
            // If any tab fails to write, the error is shown and the activity stays open without
            // setting a result.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Prompts only when some tab reports unsaved changes. Otherwise it finishes with
     * RESULT_CANCELED straight away.
     */
    public void closeScreen() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If validation fails, the dialog closes and the screen stays open so
                            // the user can correct the input.
                            if (!validate()) saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Discarding returns RESULT_CANCELED with no data, so the caller keeps
                            // its previous record.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true).create().show();
            return;
        }

        setResult(RESULT_CANCELED, null);
        finish();
    }

}
