/*
 * Edits the settings of one DNS server entry across six tabs in a pager and returns the result to
 * the calling screen. onCreate takes the server, its connect info, the mini server list and the
 * settings from the intent extras or the saved state, and builds defaults for any that are
 * missing. It then hands one shared bundle to every tab. Saving and leaving look up all six tab
 * fragments by pager position and call them in a fixed order: validate, check for changes, then
 * write each tab into the shared DataSaveServers and return it with RESULT_OK. DnsFragment is the
 * Specific tab, holding the DNS and web DNS fields.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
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
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that holds the server being edited. The four data fields below survive recreation
 * because onSaveInstanceState stores them and onCreate reads them back.
 */
public class viewServerDNS extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The title is set in onCreate. defaultServerType is given to new servers and is returned as
     * "_servertype" with the saved result.
     */
    String title = "DNS Server";
    String defaultServerType = "dns1";

    /**
     * These four objects are read from the same keys in the intent extras and in the saved state.
     * servers is the entry being edited and the one returned on save.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    ViewPager viewPager;
    TabPagerAdapter tabAdapter;

    /**
     * Override the back button to show dialog when changes were made.
     */
    @Override
    public void onBackPressed() {
        // show dialog
        confirmExit();
    } // end func: onBackPressed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set the theme before creating views
        ThemeUtils.applyTheme(this);
        
        super.onCreate(savedInstanceState);

        // Any failure reading or casting the extras is swallowed. The fields then stay null and
        // the checks below fill them with defaults.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }

        // restore any serialized state
        if (savedInstanceState != null) {
            // Saved state is read after the extras and replaces all four fields, so after
            // recreation the edited copy wins. A key missing here sets its field to null, which
            // the checks below replace with a new object.
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }

        }

        if (miniServers == null) {
            miniServers = new ArrayList<>();
        }

        // Only a brand-new entry gets the default type and is passed, with connectInfo and
        // miniServers, to ServerTypes.applyPortSettings. An existing server keeps its stored
        // values.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = defaultServerType;

            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        if (settings == null) {
            settings = new DataSaveSettings();
        }

        // configure the action bar
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);

        // set the title
        this.getSupportActionBar().setTitle(title);

        // tab navigation mode
        this.getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The pager is built in code and given R.id.pager because the tab fragments are later
        // found by tags built from that id and the page position.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // With six tabs, a limit of 20 makes every page get created and kept. The validate, change
        // and save methods need this, because each fetches all six fragments and fails if one is
        // absent.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabAdapter = new TabPagerAdapter(this, viewPager);

        // One bundle holds all four objects and is passed to every tab, so each fragment reads the
        // same state. DnsFragment reads only "_DataSaveServers" from it.
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle1.putSerializable("_DataSaveServers", servers);
        bundle1.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle1.putSerializable("_DataSaveSettings", settings);

        // Tab order fixes each page's position. hasValidationErrors, hasUnsavedChanges and
        // saveServers look pages up at positions 0 to 5 in this same order, so adding or moving a
        // tab means changing all three.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle1);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), DnsFragment.class, bundle1);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Rules"), RulesFragment.class, bundle1);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bundle1);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle1);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle1);

        // The int stored under "tab" in onSaveInstanceState is handed back here. A failure is
        // ignored and the starting tab stays selected.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ex) {
            }

        }

    } // end func: onCreate

    /**
     * Adds a single Save item with id 3, the id that onOptionsItemSelected matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    } // end func: onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Saving proceeds only when no tab reports an error. On an error, that tab's alert is
            // shown and the screen stays open.
            case 3: // save
                if (!hasValidationErrors()) {
                    saveServers();
                }
                return true;

            // The home button takes the same path as back, through confirmExit.
            case android.R.id.home: {
                // show dialog
                confirmExit();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    } // end func: onOptionsItemSelected

    /**
     * Stores the current tab and the four data objects under the keys onCreate reads. A failure
     * while storing is swallowed so that super still runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
            savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {

        }

        super.onSaveInstanceState(savedInstanceState);
    } // end func: onSaveInstanceState

    /**
     * Does the form have any validation errors?
     *
     * @return true if the form contains validation errors
     */
    public boolean hasValidationErrors() {
        // Stays false unless the catch below runs, because every failing check returns true
        // directly.
        boolean hasErrors = false;

        try {
            // Each fragment is found by the tag built from the pager id and its position. If a
            // page is absent or has another type, the cast or the call below throws, and the catch
            // reports it as a validation error.
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsFragment specificFragment  = (DnsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rulesFragment = (RulesFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipfilterFragment = (IpFilterFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstopFragment = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Tabs are checked in page order and the first failing one stops the rest, so only one
            // alert shows. For example, DnsFragment.validateInput returns true when the DNS box is
            // checked and the IP is blank.
            if (generalFragment.validateForm()) {
                return true;
            }
            if (specificFragment.validateInput()) {
                return true;
            }
            if (rulesFragment.validateRules()) {
                return true;
            }
            if (ipfilterFragment.isRestricted()) {
                return true;
            }
            if (startstopFragment.hasErrors()) {
                return true;
            }
            if (notificationsFragment.checkRequirements()) {
                return true;
            }

        } catch (Exception e) {
            NetworkUtils.showAlert(viewServerDNS.this, "Error", "An error occured during the validation: " + e.getMessage());
            hasErrors = true;
        }

        return hasErrors;
    } // end func: hasValidationErrors

    /**
     * Has the content changed from the original server?
     *
     * @return true if the server content has changed
     */
    public boolean hasUnsavedChanges() {
        // Uses the same lookups as hasValidationErrors, but here any exception is swallowed and
        // the method falls through to false. confirmExit then closes without asking.
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsFragment specificFragment  = (DnsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rulesFragment = (RulesFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipfilterFragment = (IpFilterFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstopFragment = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            // Returns true as soon as any tab reports a change, checking in page order.
            if (generalFragment.hasFormChanges()) {
                return true;
            }
            if (specificFragment.hasChanges()) {
                return true;
            }
            if (rulesFragment.isChanged()) {
                return true;
            }
            if (ipfilterFragment.isDataChanged()) {
                return true;
            }
            if (startstopFragment.isModified()) {
                return true;
            }
            if (notificationsFragment.hasChanges()) {
                return true;
            }

        } catch (Exception e) {
        }

        return false;
    } // end func: hasUnsavedChanges

    /**
     * Method to save the server and go back to the previous activity.
     */
    public void saveServers() {
        try {
            // Same position lookups as the two methods above. The tabs then write into servers one
            // after another.
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DnsFragment specificFragment  = (DnsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rulesFragment = (RulesFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment ipfilterFragment = (IpFilterFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstopFragment = (StartStopListFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notificationsFragment = (NotificationsFragment) this.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            generalFragment.applyFormTo(servers);
            // DnsFragment is the only tab whose result is assigned back. It returns the same
            // object it was given, so the chain keeps working on one DataSaveServers.
            servers = specificFragment.saveToServers(servers);
            rulesFragment.applyRules(servers);
            ipfilterFragment.copyAllowedIps(servers);
            startstopFragment.shareStartStopRules(servers);
            notificationsFragment.attachNotifications(servers);

            // The creation time is set only when it is below 1, so only on the first save. The
            // edit time is updated on every save. Both are milliseconds from Date.getTime.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            // The caller receives the updated server under "_DataSaveServers" and the type under
            // "_servertype", with RESULT_OK, before the activity closes.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", defaultServerType);

            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            // On any exception the alert shows and finish is not reached, so the activity stays
            // open for another try.
            NetworkUtils.showAlert(viewServerDNS.this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    } // end func: saveServers

    /**
     * Method to confirm exit if there are changes.
     */
    public void confirmExit() {

        // if there are changes, give the user the chance to save them.
        if (hasUnsavedChanges()) {

            // display a dialog to save
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        // Save runs the same validation as the menu item. If it fails, the dialog
                        // still closes but the activity stays open behind the alert.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // validate the input
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        } // end func: onClick
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                // Disregard closes with RESULT_CANCELED and no data, so nothing typed on any tab
                // is returned. Because the dialog is cancelable, dismissing it keeps the user
                // editing.
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                } // end func: onClick
            }).setCancelable(true).create().show();

        } else {
            // no changes; finish
            setResult(RESULT_CANCELED, null);
            // Without changes, the activity closes at once with RESULT_CANCELED.
            finish();
        }
    } // end func: confirmExit

    /**
     * The Specific tab. It shows the DNS server and web DNS fields for its servers field, compares
     * them to it in hasChanges, and copies them into a given server in saveToServers. The widget
     * fields are only set when the view is built, so the other methods need that view first.
     */
    public static class DnsFragment extends Fragment {
        LinearLayout dnsServerLayout;
        LinearLayout webDnsLayout;
        CheckBox useDnsServerCheck;
        EditText dnsServerIp;
        EditText dnsTimeout;
        CheckBox useWebDnsCheck;
        EditText webDnsUrl;
        EditText webSplitLeft;
        EditText webSplitRight;
        CheckBox allowCacheCheck;

        ViewFactory viewFactory = new ViewFactory();
        /**
         * The server read in onCreate. It is the baseline that hasChanges compares against and the source
         * of every field's starting value.
         */
        DataSaveServers servers = null;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the tab inside a scroll view. Every starting value is read from servers, so
            // servers must be non-null; onCreate makes sure of this by falling back to a new
            // DataSaveServers.
            LinearLayout mainLayout = viewFactory.createVerticalLayout(this.getActivity());
            ScrollView sview = viewFactory.createScrollView(this.getActivity());

            LinearLayout sviewLayout = viewFactory.createVerticalLayout(this.getActivity()); // main layout inside scrolview
            sviewLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

            sview.addView(sviewLayout);
            mainLayout.addView(sview);

            dnsServerLayout = viewFactory.createVerticalLayout(this.getActivity());
            webDnsLayout = viewFactory.createVerticalLayout(this.getActivity());

            sviewLayout.addView(viewFactory.createSectionHeader(this.getActivity(), "DNS Server"));

            // The checkbox gets its stored value before the listener is attached, so the listener
            // does not run for it. The visibility checks at the end of this method set the
            // starting state instead.
            useDnsServerCheck = viewFactory.createCheckBox(this.getActivity(), "Use a DNS Server for requests", servers._dns_usedefaultdnsserver);
            sviewLayout.addView(useDnsServerCheck);
            useDnsServerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                    // Checking shows the IP and timeout fields. Unchecking hides them with GONE so
                    // they take no space, but their text is kept and still saved.
                    if (isChecked)
                        dnsServerLayout.setVisibility(View.VISIBLE);
                    else
                        dnsServerLayout.setVisibility(View.GONE);
                } // end func: onCheckedChanged
            });

            sviewLayout.addView(dnsServerLayout);
            dnsServerLayout.addView(viewFactory.createSpacer(this.getActivity()));
            dnsServerLayout.addView(viewFactory.createTextView(this.getActivity(), "DNS server IP"));
            dnsServerIp  = viewFactory.createEditText(this.getActivity(), servers._dns_defaultdnsserver);
            dnsServerLayout.addView(dnsServerIp);
            dnsServerLayout.addView(viewFactory.createSpacer(this.getActivity()));
            dnsServerLayout.addView(viewFactory.createTextView(this.getActivity(), "Timeout (sec)"));
            dnsTimeout  = viewFactory.createRangeIntEdit(this.getActivity(), servers._dns_defaultdnsservertimeoutrequest, 1, 999999);
            dnsServerLayout.addView(dnsTimeout);

            sviewLayout.addView(viewFactory.createSpacer(this.getActivity()));
            sviewLayout.addView(viewFactory.createSectionHeader(this.getActivity(), "Web DNS Server"));

            useWebDnsCheck = viewFactory.createCheckBox(this.getActivity(), "Use a Web DNS Server for requests", servers._dns_usedefaultwebdnsserver);
            sviewLayout.addView(useWebDnsCheck);
            useWebDnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                    // The same show-and-hide rule applies to the web DNS URL and split fields.
                    if (isChecked)
                        webDnsLayout.setVisibility(View.VISIBLE);
                    else
                        webDnsLayout.setVisibility(View.GONE);
                } // end func: onCheckedChanged
            });

            sviewLayout.addView(webDnsLayout);
            webDnsLayout.addView(viewFactory.createSpacer(this.getActivity()));
            webDnsLayout.addView(viewFactory.createTextView(this.getActivity(), "Web DNS server URL"));
            webDnsUrl = viewFactory.createEditText(this.getActivity(), servers._dns_defaultwebdnsserver);
            webDnsLayout.addView(webDnsUrl);

            webDnsLayout.addView(viewFactory.createSpacer(this.getActivity()));
            webDnsLayout.addView(viewFactory.createTextView(this.getActivity(), "Response split left"));
            // The left and right split strings are saved trimmed and are not checked by
            // validateInput, so blank values are accepted.
            webSplitLeft = viewFactory.createEditText(this.getActivity(), servers._dns_defaultwebdnsserver_split_left);
            webDnsLayout.addView(webSplitLeft);

            webDnsLayout.addView(viewFactory.createSpacer(this.getActivity()));
            webDnsLayout.addView(viewFactory.createTextView(this.getActivity(), "Response split right"));
            webSplitRight = viewFactory.createEditText(this.getActivity(), servers._dns_defaultwebdnsserver_split_right);
            webDnsLayout.addView(webSplitRight);

            sviewLayout.addView(viewFactory.createSpacer(this.getActivity()));
            sviewLayout.addView(viewFactory.createSectionHeader(this.getActivity(), "Other"));

            allowCacheCheck = viewFactory.createCheckBox(this.getActivity(), "Allow DNS caching", servers._dns_allowcache);
            sviewLayout.addView(allowCacheCheck);

            // Starting visibility follows the stored flags. For example, a server with
            // _dns_usedefaultdnsserver false opens with the IP and timeout fields hidden.
            if (servers._dns_usedefaultdnsserver == false)
                dnsServerLayout.setVisibility(View.GONE);
            if (servers._dns_usedefaultwebdnsserver == false)
                webDnsLayout.setVisibility(View.GONE);

            return mainLayout;
        } // end func: onCreateView

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A null bundle from getArguments(), a missing key or a failed cast leaves servers null. The
            // fallback below then makes an empty DataSaveServers so the view can still be built.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }

            if (servers == null) {
                servers = new DataSaveServers();
            }
        }

        /**
         * Validates the input.
         *
         * @return true if the input is invalid
         */
        public boolean validateInput() {
            try {
                // Blank checks use trimmed text, so "   " counts as empty. The IP and timeout are
                // required only while the DNS box is checked, and the URL only while the web DNS
                // box is checked. The first failing field shows its alert and stops the checks.
                if (useDnsServerCheck.isChecked() == true && dnsServerIp.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a DNS IP on the 'Specific' tab.");
                    return true;
                }
                if (useDnsServerCheck.isChecked() == true && dnsTimeout.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a DNS timeout on the 'Specific' tab.");
                    return true;
                }

                if (useWebDnsCheck.isChecked() == true && webDnsUrl.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a web DNS IP on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                // Any exception, such as a widget that was never built, shows an alert and counts
                // as invalid input.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Has changes?
         *
         * @return true if there were any changes.
         */
        public boolean hasChanges() {
            // If the timeout text can't be parsed, for example when it is empty, 4536 is compared
            // instead. So an empty field counts as unchanged only when the stored timeout is also
            // 4536.
            int settmp_dns_defaultdnsservertimeoutrequest = 4536;
            try {
                settmp_dns_defaultdnsservertimeoutrequest = Integer.parseInt(dnsTimeout.getText().toString());
            } catch (Exception e) {

            }

            try {
                // if any of them changed, return true
                if (
                        useDnsServerCheck.isChecked() != servers._dns_usedefaultdnsserver
                                || !dnsServerIp.getText().toString().trim().equals(servers._dns_defaultdnsserver)
                                || settmp_dns_defaultdnsservertimeoutrequest != servers._dns_defaultdnsservertimeoutrequest

                                || useWebDnsCheck.isChecked() != servers._dns_usedefaultwebdnsserver
                                || !webDnsUrl.getText().toString().trim().equals(servers._dns_defaultwebdnsserver)
                                || !webSplitLeft.getText().toString().trim().equals(servers._dns_defaultwebdnsserver_split_left)
                                || !webSplitRight.getText().toString().trim().equals(servers._dns_defaultwebdnsserver_split_right)
                                || allowCacheCheck.isChecked() != servers._dns_allowcache
                        ) {
                    return true;
                }
            } catch (Exception e) {
                // do nothing
            }

            return false;
        }

        /**
         * Saves the changes.
         *
         * @param servers The server.
         * @return The updated server.
         */
        public DataSaveServers saveToServers(DataSaveServers servers) {
            // Writes into the server passed in, not the field, using the same parse and 4536
            // fallback as hasChanges. For example, "30" stores 30, while an empty timeout with the
            // DNS box unchecked passes validation and stores 4536.
            int settmp_dns_defaultdnsservertimeoutrequest = 4536;
            try {
                settmp_dns_defaultdnsservertimeoutrequest = Integer.parseInt(dnsTimeout.getText().toString());
            } catch (Exception e) {

            }

            // A failure stops the copy partway and is ignored. The given object is still returned,
            // with the fields set before the failure already changed.
            try {
                // Hidden sections are saved too, so unchecking a box keeps its IP, URL or split
                // text in the server.
                servers._dns_usedefaultdnsserver = useDnsServerCheck.isChecked();
                servers._dns_defaultdnsserver = dnsServerIp.getText().toString().trim();
                servers._dns_defaultdnsservertimeoutrequest = settmp_dns_defaultdnsservertimeoutrequest;

                servers._dns_usedefaultwebdnsserver = useWebDnsCheck.isChecked();
                servers._dns_defaultwebdnsserver = webDnsUrl.getText().toString().trim();

                servers._dns_defaultwebdnsserver_split_left = webSplitLeft.getText().toString().trim();
                servers._dns_defaultwebdnsserver_split_right = webSplitRight.getText().toString().trim();

                servers._dns_allowcache = allowCacheCheck.isChecked();
            } catch (Exception e) {
                // do nothing
            }

            return servers;
        }
    } // end class: DnsFragment
}
