/*
 * Edits the settings of one MongoDB server entry on a five-tab screen and hands the result back to
 * the caller. onCreate takes the server record, its connection info, the list of other servers and
 * the settings from the intent extras or, on recreation, from saved state, and gives the same
 * bundle to every tab fragment. Validation, change detection and saving all look up the five
 * fragments by pager position, so the tab order set in onCreate must stay fixed. Saving copies
 * each tab's fields into servers, stamps the times and finishes with RESULT_OK, while closing
 * without changes or choosing Disregard finishes with RESULT_CANCELED.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerMongoDB extends AppCompatActivity {

    PrefsStore prefs;
    ViewPager pager;
    TabPagerAdapter tabHelper;
    String title = "MongoDB Server";
    /**
     * Written into a new record's general_servertype and returned to the caller as the _servertype
     * extra.
     */
    String serverType = "mongodb1";

    /**
     * The same instance must both build the info dialog and be read in its Continue listener,
     * because dontShowAgainBox comes from that dialog.
     */
    ServerBrowser dialogs = new ServerBrowser();

    /**
     * May stay null; it is passed on unchanged to ServerTypes.initDefaults and to the tabs.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited. saveServers writes every tab's values into this object and returns
     * it.
     */
    DataSaveServers servers = null;
    DataSaveSettings serverSettings = null;
    /**
     * Never null once onCreate has finished, because of the fallback below.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Fetches the fragments at pager indexes 0 to 4 and returns true at the first check that
     * returns true, so later tabs are not checked. Any exception also counts as an error and shows
     * a dialog, which blocks saving. This includes a ClassCastException if the tab order changes,
     * or a NullPointerException if a fragment is not found.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MongoDBSpecificFragment frag2 = (MongoDBSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment frag4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment frag5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            if (frag1.validateForm())
                return true;
            if (frag2.hasErrors())
                return true;
            if (frag3.isRestricted())
                return true;
            if (frag4.hasErrors())
                return true;
            if (frag5.checkRequirements())
                return true;
        } catch (Exception ei) { NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ei.getMessage()); return true; }
        return false;
    }

    /**
     * Uses the same lookups as hasValidationErrors. Here an exception is swallowed and read as no
     * changes, so confirmClose then closes straight away with RESULT_CANCELED.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MongoDBSpecificFragment frag2 = (MongoDBSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment frag4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment frag5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            if (frag1.hasFormChanges())
                return true;
            if (frag2.hasChanges())
                return true;
            if (frag3.isDataChanged())
                return true;
            if (frag4.isModified())
                return true;
            if (frag5.hasChanges())
                return true;
        } catch (Exception e) { }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back never reaches super.onBackPressed. Finishing happens only through confirmClose.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView for it to take
        // effect.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);
        try {
            // If a cast throws, any object not yet assigned stays null and is filled in by the
            // fallbacks below.
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                serverSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}
        // On recreation, saved state overrides the extras with the objects written in
        // onSaveInstanceState.
        if (savedInstanceState!=null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                serverSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) { }
        }
        // These fallbacks make sure none of the four objects is null before they are put into the
        // tab bundle.
        if (miniServers==null)
            miniServers = new ArrayList<DataSaveServersMini>();
        if (servers==null) {
            servers = new DataSaveServers();
            // The type is set before the new record is handed to ServerTypes.initDefaults.
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if (serverSettings==null)
            serverSettings = new DataSaveSettings();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager = new ViewPager(this);
        // This id must match the one passed to NetworkUtils.getSwitcherTag, or every fragment
        // lookup fails.
        pager.setId(R.id.pager);
        // A limit well above five pages keeps every tab's fragment created, so the lookups also
        // find tabs the user never opened.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabHelper = new TabPagerAdapter(this, pager);
        // One bundle is shared by all five tabs, so each fragment starts from the same servers,
        // connectInfo, miniServers and settings.
        Bundle data = new Bundle();
        data.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        data.putSerializable("_DataSaveServers", servers);
        data.putSerializable("_DataSaveServersMini_Array", miniServers);
        data.putSerializable("_DataSaveSettings", serverSettings);
        // The order of addTab calls sets pager indexes 0 to 4, which the lookups cast to fixed
        // fragment classes.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, ServerGeneralFragment.class, data);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabHelper.addTab(specificTab, MongoDBSpecificFragment.class, data);
        ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        tabHelper.addTab(allowedIpTab, IpFilterFragment.class, data);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabHelper.addTab(startStopTab, StartStopListFragment.class, data);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabHelper.addTab(notificationsTab, NotificationsFragment.class, data);
        if (savedInstanceState != null) {
            try {
                // Reselects the tab saved in onSaveInstanceState. A failure is ignored and leaves
                // the default tab selected.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Show the in-memory storage notice until the user opts out
            if (!prefs.getBoolean("mongodb1_eaf34r3", false)) {
                AlertDialog.Builder dialog1 = dialogs.createMessageDialog(this, "Information", "The MongoDB server will store all data into the memory so after stopping the server all data will be lost. This server should mainly be used for testing purposes.");
                dialog1.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checkbox is read only when Continue is pressed, so closing the
                        // dialog any other way stores nothing and the notice appears again on the
                        // next fresh start. It never reappears after a rotation, because this
                        // branch runs only when savedInstanceState is null.
                        boolean val = dialogs.dontShowAgainBox.isChecked();
                        prefs.putBoolean("mongodb1_eaf34r3", val);
                    }
                });
                dialog1.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the one handled as Save in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 3:
                // When validation fails the activity stays open, and hasValidationErrors may
                // already have shown an error dialog.
                if (!hasValidationErrors())
                    saveServers();
                return true;
            case android.R.id.home:
                // The up button follows the same path as back.
                confirmClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only these objects are kept. Widget edits not yet copied into servers by saveServers
            // are not added to the record here.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", serverSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs only after validation has passed, from the Save menu item or the Save button in
     * confirmClose.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            MongoDBSpecificFragment frag2 = (MongoDBSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment frag3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment frag4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment frag5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            // Each tab copies its fields into the same servers object, in tab order.
            frag1.applyFormTo(servers);
            frag2.applyTo(servers);
            frag3.copyAllowedIps(servers);
            frag4.shareStartStopRules(servers);
            frag5.attachNotifications(servers);
            // A new record still has statistics_created below 1, for example 0, so it gets the
            // current time. An existing record with a value such as 1000 keeps it, while
            // statistics_edited is always set to now.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();
            Intent result = new Intent();
            result.putExtra("_DataSaveServers", servers);
            result.putExtra("_servertype", serverType);
            setResult(android.app.Activity.RESULT_OK, result);
            finish();
        } catch (Exception e) {
            // No result is set and finish is not called, so the user stays on the form with the
            // edits still in the widgets.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Asks only when some tab reports changes, so an unchanged form closes with no dialog.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If validation fails here, the dialog closes and the activity stays
                            // open for corrections.
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(android.app.Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(android.app.Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * The Specific tab shows three checkboxes tied to servers._mongodb_readonly,
     * _mongodb_enablepinglog and _mongodb_enableextensivelog.
     */
    public static class MongoDBSpecificFragment extends Fragment {
        ViewFactory formBuilder = new ViewFactory();
        /**
         * Filled from the fragment's own bundle and used only to set the initial checkbox states
         * and as the baseline in hasChanges. applyTo writes to its parameter, not to this field.
         */
        DataSaveServers servers = null;
        CheckBox readOnlyBox;
        CheckBox pingLogBox;
        CheckBox extensiveLogBox;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the layout from the outside in: an outer vertical layout, then a scroll view,
            // then an inner form layout with 10 dp of horizontal padding.
            LinearLayout view = formBuilder.createVerticalLayout(getActivity());
            ScrollView scroll = formBuilder.createScrollView(getActivity());
            LinearLayout formview = formBuilder.createVerticalLayout(getActivity());
            formview.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scroll.addView(formview);
            view.addView(scroll);

            formview.addView(formBuilder.createSectionHeader(getActivity(), "Read only"));
            // This reads servers, so it must already be set when the view is built, or this line
            // throws.
            readOnlyBox = formBuilder.createCheckBox(getActivity(), "Set to read only", servers._mongodb_readonly);
            formview.addView(readOnlyBox);

            formview.addView(formBuilder.createSpacer(getActivity()));
            formview.addView(formBuilder.createSectionHeader(getActivity(), "Log"));
            pingLogBox = formBuilder.createCheckBox(getActivity(), "Enable PING log", servers._mongodb_enablepinglog);
            formview.addView(pingLogBox);
            extensiveLogBox = formBuilder.createCheckBox(getActivity(), "Enable extensive log", servers._mongodb_enableextensivelog);
            formview.addView(extensiveLogBox);

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null)
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
            } catch (Exception e) { }
            if (servers==null)
                servers = new DataSaveServers();
        }

        /**
         * Always returns false, because the three checkboxes cannot hold an invalid value.
         */
        public boolean hasErrors() {
            return false;
        }

        /**
         * Compares each box with the stored flag. For example, a stored readonly of false with the
         * box checked returns true. If the view was never built, the null checkboxes throw and the
         * result is false.
         */
        public boolean hasChanges() {
            try {
                if (readOnlyBox.isChecked()!=servers._mongodb_readonly)
                    return true;
                if (pingLogBox.isChecked()!=servers._mongodb_enablepinglog)
                    return true;
                if (extensiveLogBox.isChecked()!=servers._mongodb_enableextensivelog)
                    return true;
            } catch (Exception e) { }
            return false;
        }

        /**
         * Writes the checkbox states into the record passed by the activity and returns that same
         * object. An exception stops the copy, leaving any remaining fields unchanged.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                servers._mongodb_readonly = readOnlyBox.isChecked();
                servers._mongodb_enablepinglog = pingLogBox.isChecked();
                servers._mongodb_enableextensivelog = extensiveLogBox.isChecked();
            } catch (Exception e) { }
            return servers;
        }
    }

}
