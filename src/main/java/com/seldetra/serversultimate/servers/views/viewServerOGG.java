/*
 * Edits the settings of one server record of type "ogg1" in seven swiped tabs, then hands the
 * edited record back to the calling activity as its result. onCreate builds the record from the
 * launching intent or the saved state and gives it to every tab in one shared argument bundle.
 * validate, hasChanges and save each find the seven tab fragments by pager position and ask them
 * in turn; save has each fragment write its fields into the record. The Save menu item and the
 * close dialog both call validate first and call save only when it returns false. The nested
 * OggSpecificFragment fills the "Specific" tab with two password fields and a comment field.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the record being edited and its context, and keeps them across rebuilds through
 * onSaveInstanceState.
 */
public class viewServerOGG extends AppCompatActivity {
    TabPagerAdapter tabAdapter;
    ViewPager pager;

    String title = "OGG Server";
    /**
     * Written into a newly created record and returned to the caller under "_servertype".
     */
    String serverType = "ogg1";
    /**
     * Read from the "_DataSaveServersConnectInfo" extra and passed to
     * ServerTypes.applyPortSettings when a new record is built; may stay null.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record that every tab edits; save writes all fragment values into it before returning
     * it.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Never null after onCreate; an empty list is used when neither the intent nor the saved state
     * supplies one.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when the form must not be saved, so callers save only on false. Fragments are
     * looked up by the tag for their pager position, which must match the order of addTab in
     * onCreate: 0 General, 1 Specific, 2 SSL, 3 Streams, 4 Allowed IP, 5 Start/Stop, 6
     * Notifications. The first fragment that returns true stops the check.
     */
    public boolean validate() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            OggSpecificFragment specific = (OggSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment ssl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment filter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (general.validateForm())
                return true;

            if (specific.validate())
                return true;

            if (ssl.validateSslSettings())
                return true;

            if (other.checkRequirements())
                return true;

            if (filter.isRestricted())
                return true;

            if (startStop.hasErrors())
                return true;

            if (notifications.checkRequirements())
                return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Asks the fragments in the same pager order and returns true at the first one that reports an
     * edit.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            OggSpecificFragment specific = (OggSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment ssl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment filter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (general.hasFormChanges())
                return true;

            if (specific.hasChanges())
                return true;

            if (ssl.hasSslSettingsChanged())
                return true;

            if (other.hasChanges())
                return true;

            if (filter.isDataChanged())
                return true;

            if (startStop.isModified())
                return true;

            if (notifications.hasChanges())
                return true;

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Routed through confirmClose so unsaved edits prompt a dialog instead of being dropped.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the content view is set.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        //check if there is data given
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {

        }

        //restore saved state
        if (savedInstanceState != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {

            }
        }

        //defaults
        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A null record means a new server: it gets serverType and port settings derived from
        // connectInfo and miniServers.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }

        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);

        // tab navigation
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager is created in code and given R.id.pager because that id is the first argument
        // to every getSwitcherTag call that finds the tab fragments.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the seven tabs, so every fragment is kept once it has been created
        // and the lookups by position keep finding them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabAdapter = new TabPagerAdapter(this, pager);

        // One bundle holding the same four objects is the arguments for all seven tabs; the
        // fragments read their data from these keys.
        Bundle options = new Bundle();
        options.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        options.putSerializable("_DataSaveServers", servers);
        options.putSerializable("_DataSaveServersMini_Array", miniServers);
        options.putSerializable("_DataSaveSettings", settings);

        // The order of these calls sets each fragment's pager position and therefore the tag
        // validate, hasChanges and save look it up by.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), OggSpecificFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Streams"), OtherFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, options);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, options);

        // Restores the tab index stored under "tab" in onSaveInstanceState; failures are ignored
        // and the default tab stays.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id onOptionsItemSelected checks to run the save path.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button takes the same route as the back key.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId() == 3) {
            // validate returns true on a problem, so save runs only when it returns false;
            // otherwise the activity stays open with the fragments' own feedback.
            if (!validate())
                save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current tab and the four data objects under the keys onCreate reads back; the
        // state is written before super so it is in the bundle.
        try {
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
     * Each fragment copies its fields into servers, then the record is stamped and returned with
     * RESULT_OK. On any exception an alert is shown and the activity stays open, with earlier
     * fragments' values possibly already written into servers.
     */
    public void save() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            OggSpecificFragment specific = (OggSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment ssl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            OtherFragment other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            IpFilterFragment filter = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            NotificationsFragment notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

            general.applyFormTo(servers);
            specific.applyTo(servers);
            ssl.applySslSettings(servers);
            other.attachOther(servers);
            filter.copyAllowedIps(servers);
            startStop.shareStartStopRules(servers);
            notifications.attachNotifications(servers);

            // A created stamp below 1 marks a record never saved: a new record with 0 gets the
            // current time, while an existing record keeps its first stamp and only the edited
            // stamp changes.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();

            servers.statistics_edited = new Date().getTime();

            Intent mIntent = new Intent();
            mIntent.putExtra("_DataSaveServers", servers);
            mIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, mIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Without changes it closes at once with RESULT_CANCELED; with changes the user chooses Save,
     * which validates first and may leave the activity open, or Disregard, which closes with
     * RESULT_CANCELED. The dialog is cancelable, so a back press or an outside touch dismisses it
     * and keeps the activity.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!validate())
                        save();
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }


    /**
     * Edits three OGG fields of the record: the web password, the ICE password and a comment. It
     * takes the record from the "_DataSaveServers" argument, shows the stored values in fields,
     * and reports edits or writes the trimmed text back when the activity asks.
     */
    public static class OggSpecificFragment extends Fragment {
        EditText passwordWebField;
        EditText passwordIceField;
        EditText commentField;

        ViewFactory formBuilder = new ViewFactory();

        /**
         * Never null after onCreate; a blank record is used when the argument is missing or
         * unreadable.
         */
        DataSaveServers servers = null;

        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A vertical layout wraps a scroll view whose inner column, padded by 10 dp on the
            // left and right, holds a header and a field for each value.
            LinearLayout fullscreen = formBuilder.createVerticalLayout(getActivity());
            ScrollView sv = formBuilder.createScrollView(getActivity());
            LinearLayout lin = formBuilder.createVerticalLayout(getActivity());
            lin.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(lin);
            fullscreen.addView(sv);

            lin.addView(formBuilder.createSectionHeader(getActivity(), "Password web"));
            // The fields start from the record's current values, which hasChanges later compares
            // against.
            passwordWebField = formBuilder.createEditText(getActivity(), servers._ogg_passwordweb);
            lin.addView(passwordWebField);

            lin.addView(formBuilder.createSpacer(getActivity()));
            lin.addView(formBuilder.createSectionHeader(getActivity(), "Password ICE"));
            passwordIceField = formBuilder.createEditText(getActivity(), servers._ogg_passwordice);
            lin.addView(passwordIceField);

            lin.addView(formBuilder.createSpacer(getActivity()));
            lin.addView(formBuilder.createSectionHeader(getActivity(), "Comment"));
            commentField = formBuilder.createEditText(getActivity(), servers._ogg_comment);
            lin.addView(commentField);

            return fullscreen;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // Reading the argument is guarded; any failure leaves servers null so the fallback
                // below applies.
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }
            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Compares each field's trimmed text with the stored value. Because only the field text is
         * trimmed, a stored " abc" against field text " abc" counts as changed, and so does any
         * stored null. Exceptions, for example before the view exists, count as no change.
         */
        public boolean hasChanges() {
            try {
                if (!passwordWebField.getText().toString().trim().equals(servers._ogg_passwordweb))
                    return true;

                if (!passwordIceField.getText().toString().trim().equals(servers._ogg_passwordice))
                    return true;

                if (!commentField.getText().toString().trim().equals(servers._ogg_comment))
                    return true;

            } catch (Exception e) {
                return false;
            }
            return false;
        }
        /**
         * Writes the trimmed texts into the given record, not this fragment's own servers field,
         * and returns it; an exception stops the copy midway without being reported.
         */
        public DataSaveServers applyTo(DataSaveServers servers) {
            try {
                servers._ogg_passwordweb = passwordWebField.getText().toString().trim();
                servers._ogg_passwordice = passwordIceField.getText().toString().trim();
                servers._ogg_comment = commentField.getText().toString().trim();
            } catch (Exception e) {
            }
            return servers;
        }
        /**
         * Always returns false, so this tab never blocks a save.
         */
        public boolean validate() {
            return false;
        }
    }

}
