/*
 * Hosts a tabbed editor for one Radius proxy server's settings. onCreate restores a
 * DataSaveServers record and related data from the launching intent or saved state, then hands one
 * shared bundle to six tab fragments. The Save item, back and home go through isInvalid,
 * hasUnsavedChanges and save, which each fetch the six fragments by pager index and query them in
 * the same fixed order. save has every fragment write its fields into the record in turn, stamps
 * times and returns the record with RESULT_OK; closing without saving returns RESULT_CANCELED. The
 * nested RadiusSpecificFragment builds the 'Specific' tab and supplies its own checks and
 * write-back.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;
import com.seldetra.serversultimate.views.ServerGeneralFragment;

import java.util.ArrayList;
import java.util.Date;

public class viewServerRadiusProxy extends AppCompatActivity {

    String serverTitle = "Radius Proxy Server";
    /**
     * Sent back as "_servertype" on save, and set as general_servertype when a fresh record is
     * made.
     */
    String serverType = "radiusproxy1";

    /**
     * The four data fields travel together under the same keys through the intent extras, the
     * fragment bundle and the saved instance state.
     */
    DataSaveServers connectInfo = null;
    ArrayList<DataSaveServersMini> miniServers = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;

    ViewPager viewPager;
    TabPagerAdapter tabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first; any exception here is ignored and leaves the fields as
            // they were.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the extras, so after a recreation it overrides what the intent
        // supplied.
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

        // A missing record means a new server: it gets this screen's type and is then passed
        // through ServerTypes.applyPortSettings together with connectInfo and miniServers.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 keeps all six pages' fragments created, which save, isInvalid and
        // hasUnsavedChanges need because they look every tab up by index; a missing fragment would
        // throw inside their try blocks.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabHelper = new TabPagerAdapter(this, viewPager);

        // One bundle instance is given to every tab, so each fragment reads the same four entries
        // as its arguments.
        Bundle data1 = new Bundle();
        data1.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        data1.putSerializable("_DataSaveServers", servers);
        data1.putSerializable("_DataSaveServersMini_Array", miniServers);
        data1.putSerializable("_DataSaveSettings", settings);

        // Tab order fixes the indexes 0 to 5 that save, isInvalid and hasUnsavedChanges pass to
        // NetworkUtils.getSwitcherTag; reordering tabs here means changing those casts too.
        tabHelper.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, data1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Specific"), RadiusSpecificFragment.class, data1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Rules"), RulesFragment.class, data1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, data1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, data1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, data1);

        if (savedInstanceState != null) {
            try {
                // Restores the int stored under "tab" by onSaveInstanceState; if the key is absent
                // getInt yields 0.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the one onOptionsItemSelected checks to trigger validation and saving.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                        .setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // save runs only when no tab reports a problem; otherwise the tab that failed has
            // already shown its alert and the screen stays open.
            if (isInvalid() == false) {
                save();
            }
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same prompt as the home button, so leaving never silently
        // drops edits.
        closeWithPrompt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the int from getSelectedNavigationIndex() under "tab" so onCreate can pass it back to setSelectedNavigationItem after
            // recreation.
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
     * Builds the final record by passing it through each tab's write method in tab order, each
     * returning the record the next one receives.
     */
    public void save() {
        try {
            // Each lookup uses the pager id and tab index; a cast to the wrong class or a missing
            // fragment throws and ends in the error alert below.
            ServerGeneralFragment general_cfs = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            RadiusSpecificFragment specific_cf = (RadiusSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rules_cf = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowed_ip_cf = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop_cf = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications_cf = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            servers = general_cfs.applyFormTo(servers);
            servers = specific_cf.applyTo(servers);

            servers = rules_cf.applyRules(servers);
            servers = allowed_ip_cf.copyAllowedIps(servers);
            servers = startstop_cf.shareStartStopRules(servers);
            servers = notifications_cf.attachNotifications(servers);

            // A creation time below 1 marks a record never saved before, so it is stamped only
            // once, while the edited time is refreshed on every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent resultdata = new Intent();
            resultdata.putExtra("_DataSaveServers", servers);
            resultdata.putExtra("_servertype", serverType);

            // The caller receives the updated record under "_DataSaveServers" and this screen's
            // type under "_servertype".
            setResult(RESULT_OK, resultdata);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Returns true as soon as one tab's check returns true, so checks stop at the first failing
     * tab and at most one tab alert appears.
     */
    public boolean isInvalid() {
        try {
            ServerGeneralFragment general_cfs = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            RadiusSpecificFragment specific_cf = (RadiusSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rules_cf = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowed_ip_cf = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop_cf = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications_cf = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (general_cfs.validateForm())
                return true;

            if (specific_cf.isInvalid())
                return true;

            if (rules_cf.validateRules())
                return true;

            if (allowed_ip_cf.isRestricted())
                return true;

            if (startstop_cf.hasErrors())
                return true;

            if (notifications_cf.checkRequirements())
                return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Any tab reporting a change makes the whole screen count as changed; an exception is ignored
     * and yields false, so closing then proceeds without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment general_cfs = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            RadiusSpecificFragment specific_cf = (RadiusSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RulesFragment rules_cf = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment allowed_ip_cf = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startstop_cf = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications_cf = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (general_cfs.hasFormChanges())
                return true;

            if (specific_cf.hasChanges())
                return true;

            if (rules_cf.isChanged())
                return true;

            if (allowed_ip_cf.isDataChanged())
                return true;

            if (startstop_cf.isModified())
                return true;

            if (notifications_cf.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void closeWithPrompt() {
        if (hasUnsavedChanges()) {
            // Save validates first and leaves the screen open if a tab fails; Disregard returns
            // RESULT_CANCELED; dismissing the cancelable dialog does neither and keeps editing.
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (isInvalid() == false) {
                                save();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            // With nothing changed the screen closes at once with no result data.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


    /**
     * Static and with an empty constructor, so the tab helper can create it from its class with
     * only the argument bundle.
     */
    public static class RadiusSpecificFragment extends Fragment {
        ViewFactory cf = new ViewFactory();
        /**
         * Loaded from the arguments, this record supplies the initial widget values, the baseline
         * for hasChanges and the fallback numbers in applyTo.
         */
        DataSaveServers servers = null;

        public RadiusSpecificFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // Reads "_DataSaveServers" from the bundle returned by getArguments(); any failure falls
                // through to an empty record so later code never sees null.
                if (getArguments() != null)
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
            } catch (Exception e) {

            }
            if (servers == null)
                servers = new DataSaveServers();
        }

        CheckBox c_radius_listen_auth, c_radius_listen_acct, c_radius_listen_proxy;
        EditText f_radius_sharedsecret, f_radius_connection_sockettimeout, f_radius_connection_duplicateinterval;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds a padded vertical list inside a scroll view, with one widget per setting, each
         * seeded from the loaded record.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // BUILD THE LAYOUT **********************************************************************************************************************************************************************************************
            LinearLayout l_Main = cf.createVerticalLayout(getActivity());

            LinearLayout main = cf.createVerticalLayout(getActivity());
            main.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            ScrollView v_ContentMenu = cf.createScrollView(getActivity());
            v_ContentMenu.addView(main);
            l_Main.addView(v_ContentMenu);

            main.addView(cf.createSectionHeader(getActivity(), "Listen"));

            c_radius_listen_auth = cf.createCheckBox(getActivity(), "Enable listen auth", servers._radius_listen_auth);
            main.addView(c_radius_listen_auth);

            c_radius_listen_acct = cf.createCheckBox(getActivity(), "Enable listen acct", servers._radius_listen_acct);
            main.addView(c_radius_listen_acct);

            c_radius_listen_proxy = cf.createCheckBox(getActivity(), "Enable listen proxy", servers._radius_listen_proxy);
            main.addView(c_radius_listen_proxy);

            main.addView(cf.createSpacer(getActivity()));

            main.addView(cf.createSectionHeader(getActivity(), "Default shared secret"));

            f_radius_sharedsecret = cf.createEditText(getActivity(), servers._radius_sharedsecret);
            main.addView(f_radius_sharedsecret);

            main.addView(cf.createSpacer(getActivity()));

            main.addView(cf.createSectionHeader(getActivity(), "Socket timeout (ms)"));

            // Both numeric fields are created with bounds 1 and 999999 passed to
            // ViewFactory.createRangeIntEdit.
            f_radius_connection_sockettimeout = cf.createRangeIntEdit(getActivity(), servers._radius_connection_sockettimeout, 1, 999999);
            main.addView(f_radius_connection_sockettimeout);

            main.addView(cf.createSpacer(getActivity()));

            main.addView(cf.createSectionHeader(getActivity(), "Duplicate interval (sec)"));

            f_radius_connection_duplicateinterval = cf.createRangeIntEdit(getActivity(), servers._radius_connection_duplicateinterval, 1, 999999);
            main.addView(f_radius_connection_duplicateinterval);

            return l_Main;
        }

        // CHECKING VALIDITY ****************************************************************************************

        public boolean isInvalid() {
            try {
                // Example: all three boxes unchecked fails here even when both numbers are filled
                // in.
                if (!c_radius_listen_auth.isChecked() && !c_radius_listen_acct.isChecked() && !c_radius_listen_proxy.isChecked()) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enable listen on auth, acct and/or proxy on the 'Specific' tab.");
                    return true;
                }

                // Only blankness is tested; the text is trimmed first, so a field of spaces counts
                // as empty.
                if (f_radius_connection_sockettimeout.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid socket timeout on the 'Specific' tab.");
                    return true;
                }

                if (f_radius_connection_duplicateinterval.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid duplicate interval on the 'Specific' tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the widgets against the loaded record and returns true on the first difference;
         * an exception yields false.
         */
        public boolean hasChanges() {
            try {
                int _radius_connection_sockettimeout, _radius_connection_duplicateinterval;

                // A field that fails to parse falls back to the stored value and so never counts
                // as a change. Example: stored 5000 and text "7000" give 7000 and a change; empty
                // text throws, stays 5000 and gives none.
                _radius_connection_sockettimeout = servers._radius_connection_sockettimeout;
                try {
                    _radius_connection_sockettimeout = Integer.parseInt(f_radius_connection_sockettimeout.getText().toString());
                } catch (Exception e) {
                }

                _radius_connection_duplicateinterval = servers._radius_connection_duplicateinterval;
                try {
                    _radius_connection_duplicateinterval = Integer.parseInt(f_radius_connection_duplicateinterval.getText().toString());
                } catch (Exception e) {
                }

                // The shared secret is compared after trimming, matching how applyTo stores it, so
                // added surrounding spaces alone do not count as a change.
                if (c_radius_listen_auth.isChecked() != servers._radius_listen_auth)
                    return true;
                else if (c_radius_listen_acct.isChecked() != servers._radius_listen_acct)
                    return true;
                else if (c_radius_listen_proxy.isChecked() != servers._radius_listen_proxy)
                    return true;

                else if (!f_radius_sharedsecret.getText().toString().trim().equals(servers._radius_sharedsecret))
                    return true;
                else if (_radius_connection_sockettimeout != servers._radius_connection_sockettimeout)
                    return true;
                else if (_radius_connection_duplicateinterval != servers._radius_connection_duplicateinterval)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes the widget values into the record passed in, which shadows the field; fallback
         * numbers come from this.servers, the copy loaded from the arguments.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                int _radius_connection_sockettimeout, _radius_connection_duplicateinterval;

                // Unparseable text keeps the loaded value. Example: stored 30 and text "abc" leave
                // 30; parseInt does not trim, so " 60" also throws and keeps 30.
                _radius_connection_sockettimeout = this.servers._radius_connection_sockettimeout;
                try {
                    _radius_connection_sockettimeout = Integer.parseInt(f_radius_connection_sockettimeout.getText().toString());
                } catch (Exception e) {
                }

                _radius_connection_duplicateinterval = this.servers._radius_connection_duplicateinterval;
                try {
                    _radius_connection_duplicateinterval = Integer.parseInt(f_radius_connection_duplicateinterval.getText().toString());
                } catch (Exception e) {
                }

                servers._radius_listen_auth = c_radius_listen_auth.isChecked();
                servers._radius_listen_acct = c_radius_listen_acct.isChecked();
                servers._radius_listen_proxy = c_radius_listen_proxy.isChecked();

                // The secret is saved trimmed, the same form hasChanges compares against.
                servers._radius_sharedsecret = f_radius_sharedsecret.getText().toString().trim();
                servers._radius_connection_sockettimeout = _radius_connection_sockettimeout;
                servers._radius_connection_duplicateinterval = _radius_connection_duplicateinterval;
            } catch (Exception e) {
            }
            return servers;
        }
    }
}
