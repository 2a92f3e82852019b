/*
 * Hosts the editor screen for an X11 server entry, using six tabs: General, the nested
 * SpecificFragment for version data, SSL, Allowed IP, Start/Stop and Notifications. onCreate takes
 * the record, the list of other servers, the settings and the connect info from the intent or
 * saved state, fills in defaults, and hands one Bundle with them to every tab through
 * TabPagerAdapter. Validation, change checks and saving fetch the fragments again by pager
 * position. Because Specific sits at index 1, the later tabs are at 2 to 5. A saved record returns
 * to the caller with RESULT_OK and the server type; leaving without saving returns
 * RESULT_CANCELED.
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
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerX11 extends AppCompatActivity {

    ViewPager mViewPager;
    TabPagerAdapter mTabsAdapter;

    String title = "X11 Server";
    /**
     * Written into every newly built record, and returned to the caller as the "_servertype" extra
     * when saving.
     */
    String serverType = "x111";
    /**
     * Stays null when no connect info was passed, and is handed as is to
     * ServerTypes.applyPortSettings.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when saving must be blocked. The six fragments are fetched by pager tag and
     * asked in tab order, and the first true answer stops the chain. Any exception, such as a null
     * fragment under a tag, shows an alert and also blocks saving.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            // Position 1 is the Specific tab, so SSL, Allowed IP, Start/Stop and Notifications sit
            // at 2 to 5. These indices must follow the addTab order in onCreate, here and in
            // hasUnsavedChanges and saveServers.
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragmentGeneral.validateForm()) {
                return true;
            } else if (fragmentSpecific.hasErrors()) {
                return true;
            } else if (fragmentSsl.validateSslSettings()) {
                return true;
            } else if (fragmentIpFilter.isRestricted()) {
                return true;
            } else if (fragmentStartStopList.hasErrors()) {
                return true;
            } else if (fragmentNotification.checkRequirements()) {
                return true;
            }

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Returns true at the first fragment that reports a change, asked in tab order. An exception
     * is swallowed and gives false, so confirmAndClose then closes without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragmentGeneral.hasFormChanges()) {
                return true;
            } else if (fragmentSpecific.hasChanges()) {
                return true;
            } else if (fragmentSsl.hasSslSettingsChanged()) {
                return true;
            } else if (fragmentIpFilter.isDataChanged()) {
                return true;
            } else if (fragmentStartStopList.isModified()) {
                return true;
            } else if (fragmentNotification.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through confirmAndClose, so unsaved edits always lead to the
        // save-or-disregard dialog.
        confirmAndClose();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, ahead of any view being built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // check if there are setings given
        try {
            // Intent extras give the first values. A failed read or cast is ignored, leaving
            // fields null for the defaults below.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state, when present, replaces the intent values with the copies
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            // restore last state
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        // The list must not be null, since it is passed to applyPortSettings and put into the tab
        // Bundle.
        if (miniServers == null) {
            miniServers = new ArrayList<DataSaveServersMini>();
        }
        // A new record gets only its type and whatever ServerTypes.applyPortSettings fills in from
        // connectInfo and the other servers. No root path is set here, so general_root keeps the
        // DataSaveServers value.
        if (servers == null) {
            // set the standards
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        // An offscreen limit of 20 exceeds the six tabs, so pages the pager has created are kept
        // and the fragment lookups can still find them.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);

        mTabsAdapter = new TabPagerAdapter(this, mViewPager);

        // Every tab receives this one Bundle, holding the four objects under the same keys
        // onCreate and onSaveInstanceState use.
        Bundle bundlex = new Bundle();
        bundlex.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundlex.putSerializable("_DataSaveServers", servers);
        bundlex.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundlex.putSerializable("_DataSaveSettings", settings);
        ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        mTabsAdapter.addTab(tabGeneral, ServerGeneralFragment.class, bundlex);
        // Adding Specific second is what places it at pager position 1, the index the lookups use.
        ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
        tabSpecific.setText("Specific");
        mTabsAdapter.addTab(tabSpecific, SpecificFragment.class, bundlex);
        ActionBar.Tab tabSsl = getSupportActionBar().newTab();
        tabSsl.setText("SSL");
        mTabsAdapter.addTab(tabSsl, SslSettingsFragment.class, bundlex);
        ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
        tabAllowedIp.setText("Allowed IP");
        mTabsAdapter.addTab(tabAllowedIp, IpFilterFragment.class, bundlex);
        ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
        tabStartStop.setText("Start/Stop");
        mTabsAdapter.addTab(tabStartStop, StartStopListFragment.class, bundlex);
        ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        mTabsAdapter.addTab(tabNotifications, NotificationsFragment.class, bundlex);

        // Only on recreation is the stored "tab" index passed to setSelectedNavigationItem; a first start opens on the
        // default tab.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int order = 0;
        // The Save item gets id 3, the value onOptionsItemSelected checks.
        MenuItemCompat.setShowAsAction(menu.add(0, 3, order++, "Save")
                        .setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when hasValidationErrors finds nothing. Home goes through
        // confirmAndClose, and any other item is left to the superclass.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors())
                saveServers();
        } else if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the index from getSelectedNavigationIndex and the four objects under the keys onCreate reads back.
        // Failures are ignored, so the superclass call still runs.
        try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
            savedInstanceState.putSerializable("_DataSaveServersMini_Array", miniServers);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each fragment writes its fields into servers in tab order. The dates are then set and the
     * record goes back as the result. If any step throws, an alert is shown and the activity stays
     * open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragmentIpFilter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStopList = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotification = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            fragmentGeneral.applyFormTo(servers);
            // applyTo returns the record it receives, so servers still refers to the object the
            // later tabs then fill.
            servers = fragmentSpecific.applyTo(servers);
            fragmentSsl.applySslSettings(servers);
            fragmentIpFilter.copyAllowedIps(servers);
            fragmentStartStopList.shareStartStopRules(servers);
            fragmentNotification.attachNotifications(servers);

            //creation/edit dates
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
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
     * With no changes, this finishes at once with RESULT_CANCELED. Otherwise Save runs the
     * validate-then-save path and stays open on errors, and Disregard cancels and finishes.
     * Dismissing the dialog keeps editing.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    if (!hasValidationErrors())
                                        saveServers();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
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
     * Shows one text field for the record's _x11_versiondata, inside a padded column that scrolls.
     * onCreate loads the record through getArguments().getSerializable("_DataSaveServers"), or builds a fresh one
     * when none is found. onCreateView pre-fills the field from that record and hasChanges
     * compares against it. applyTo copies the trimmed text into whatever record the activity
     * passes in.
     */
    public static class SpecificFragment extends Fragment {

        ViewFactory viewFactory = new ViewFactory();
        /**
         * Set only in onCreate. onCreateView reads _x11_versiondata from it directly, so the view cannot
         * be built while this is still null.
         */
        DataSaveServers servers = null;
        /**
         * Null until onCreateView runs. Before that, hasChanges and applyTo catch the resulting
         * exception: the first reports no change, and the second returns the record untouched.
         */
        EditText versionField;


        public SpecificFragment() {
            super();
            new ServerBrowser();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An outer vertical layout holds a ScrollView, which holds the main column, so the
            // content can scroll. The 10 dp side padding is turned into pixels by
            // NetworkUtils.dpToPx.
            LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
            ScrollView scrollView = viewFactory.createScrollView(getActivity());

            LinearLayout main = viewFactory.createVerticalLayout(getActivity());
            main.setPadding(NetworkUtils.dpToPx(this.getActivity(), 10), 0, NetworkUtils.dpToPx(this.getActivity(), 10), 0);

            scrollView.addView(main);
            mainLayout.addView(scrollView);

            main.addView(viewFactory.createSectionHeader(getActivity(), "Version data"));
            // The field starts with the stored value, so an untouched field usually reports no
            // change. The exception is a stored value with outer spaces: hasChanges trims the
            // text, so " 1.0" becomes "1.0" and counts as changed.
            versionField = viewFactory.createEditText(getActivity(), servers._x11_versiondata);
            main.addView(versionField);

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A failed read is ignored. If nothing is found, the null check below supplies an
            // empty record, so servers is never left null after this method.
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
                // set the standards
                servers = new DataSaveServers();
            }

        }

        /**
         * Returns true only when the trimmed text differs from the stored value. Any exception,
         * such as versionField not yet built, yields false.
         */
        public boolean hasChanges() {
            try {
                String versionValue = versionField.getText().toString().trim();
                if (!versionValue.equals(servers._x11_versiondata))
                    return true;

            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes into the record passed in, not into this fragment's own copy, and returns that
         * same record. The trimmed text replaces any previous version data.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                servers._x11_versiondata = versionField.getText().toString().trim();
            } catch (Exception e) {
            }
            return servers;
        }

        /**
         * Nothing on this tab is ever treated as invalid, so it never blocks a save.
         */
        public boolean hasErrors() {
            return false;
        }
    }
}
