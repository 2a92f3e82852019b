/*
 * Edits the settings of one DLNA server entry across five tabs and returns the edited entry to the
 * calling screen. onCreate takes the entry, a list of the other saved servers, connection info and
 * app settings from the intent extras or from saved state. It fills in defaults for a new entry
 * and hands all four objects to every tab through one shared bundle. On save, hasValidationErrors
 * checks each tab in turn; saveServers then passes the entry through each tab's apply method and
 * returns it with RESULT_OK. Back and Up both go through confirmClose, which asks before
 * discarding unsaved edits.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerDLNA extends AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter tabAdapter;

    /**
     * Written into general_servertype of a new entry and returned under "_servertype" in the
     * result intent. isServerTypeInUse also compares entries by general_servertype, so it only
     * counts other entries of this same type.
     */
    String title = "DLNA Server";
    String serverType = "dlna1";

    /**
     * servers is the entry being edited; saveServers replaces it with the result of each tab's
     * apply method just before finishing. connectInfo is used only when building a new entry and
     * when forwarding it to the tabs.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> serversMiniList = null;

    public viewServerDLNA() {
        new ServerBrowser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so that it is in place before any view or
        // restored fragment is created.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        new PrefsStore(this);

        // Intent extras are read first. Any failure, such as a wrong type under a key, is
        // swallowed and leaves the fields null so the defaults below take over.
        try {
            if (this.getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMiniList = (ArrayList<DataSaveServersMini>) this.getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) this.getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state is read after the extras, so after recreation its values replace the ones
        // from the intent.
        try {
            if (savedInstanceState != null) {
                serversMiniList = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");

            }
        } catch (Exception e) {
        }
        // An empty list means isServerTypeInUse finds no conflicting server.
        if (serversMiniList == null) {
            serversMiniList = new ArrayList<DataSaveServersMini>();
        }
        // A missing entry means a new server. The type is set before applyPortSettings, which
        // receives connectInfo and the list. _dlna_servertype is set after that call so it always
        // ends up as "type1", and the Specific tab then opens on Type 1.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this, connectInfo, serversMiniList, servers);

            servers._dlna_servertype = "type1";
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        final ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(title);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager gets the id R.id.pager because the fragments are later found by a tag built
        // from this id and a tab position. An offscreen limit of 20 is above the five tabs, so
        // every tab fragment is created and kept, and those lookups can find tabs that were never
        // opened.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabAdapter = new TabPagerAdapter(this, viewPager);

        // One bundle under the same four keys is shared by all five tabs, so each tab starts from
        // the same entry object.
        Bundle bundle = new Bundle();

        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", serversMiniList);
        bundle.putSerializable("_DataSaveSettings", settings);

        // The order of these calls fixes positions 0 to 4. hasValidationErrors, hasUnsavedChanges
        // and saveServers cast the fragments by those positions, so any reordering must be matched
        // there.
        tabAdapter.addTab(bar.newTab().setText("General"), ServerGeneralFragment.class, bundle);
        tabAdapter.addTab(bar.newTab().setText("Specific"), SpecificFragment.class, bundle);
        tabAdapter.addTab(bar.newTab().setText("Roots"), RootsFragment.class, bundle);
        tabAdapter.addTab(bar.newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
        tabAdapter.addTab(bar.newTab().setText("Notifications"), NotificationsFragment.class, bundle);

        // Reselects the tab stored under "tab" in onSaveInstanceState. If that fails, the first
        // tab stays selected.
        if (savedInstanceState != null) {
            try {
                bar.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action that onOptionsItemSelected checks for.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves only when no tab reports an error. Either way it returns true so the event is
        // consumed; on an error the activity stays open with the alert shown.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors()) {
                saveServers();
            }
            return true;

        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * Besides the tab index, this stores the four fields, and these still hold the entry as it was
     * loaded. servers changes only inside saveServers, which finishes the activity right away.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serversMiniList);
            outState.putSerializable("_DataSaveSettings", settings);

        } catch (Exception ex) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Tab for the DLNA-only options. Each option is shown as a spinner of labels, with a parallel
     * array of values stored on the entry; the spinner position is the index into both arrays.
     */
    public static class SpecificFragment extends Fragment {

        ViewFactory viewBuilder = new ViewFactory();

        DataSaveServers servers = null;
        ArrayList<DataSaveServersMini> serversMiniList = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Each labels array and its values array must have the same length and order. hasChanges
         * and applyValues index the values array by the spinner position, so a mismatch maps a
         * choice to the wrong value or throws.
         */
        Spinner serverTypeSpinner;
        String[] serverTypeLabels;
        String[] serverTypeValues;
        Spinner deviceSpinner;
        String[] deviceLabels;
        String[] deviceValues;

        Spinner mimeSpinner;
        String[] mimeLabels;
        String[] mimeValues;

        CheckBox samsungCheckBox;

        /**
         * Builds a padded scroll view and preselects each spinner by finding the stored value in
         * its values array. If nothing matches, for instance a null or unknown value, the spinner
         * keeps its first item. Example: _dlna_mimetypes "predefined" is found at index 2, so the
         * mime spinner opens on "Found on predefined list".
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {
            LinearLayout proxyTab = viewBuilder.createVerticalLayout(getActivity());

            final ScrollView scrollView = viewBuilder.createScrollView(getActivity());
            final LinearLayout vertical = viewBuilder.createVerticalLayout(getActivity());
            vertical.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(vertical);

            proxyTab.addView(scrollView);

            vertical.addView(viewBuilder.createSectionHeader(getActivity(), "Server type"));
            vertical.addView(viewBuilder.createTextView(getActivity(), "If you have problems with the DLNA server being detected by your devices you can change this setting."));
            serverTypeLabels = new String[]{"Type 1", "Type 2"};
            serverTypeValues = new String[]{"type1", "type2"};
            serverTypeSpinner = viewBuilder.createSpinner(getActivity(), serverTypeLabels);
            vertical.addView(serverTypeSpinner);

            for (int i = 0; i < serverTypeValues.length; i++) {
                // equals is called on the array entry, not on the stored value, so a null
                // _dlna_servertype just matches nothing and never throws.
                if (serverTypeValues[i].equals(servers._dlna_servertype)) {
                    serverTypeSpinner.setSelection(i);
                    break;
                }
            }


            vertical.addView(viewBuilder.createSpacer(getActivity()));

            vertical.addView(viewBuilder.createSectionHeader(getActivity(), "Server device"));
            deviceLabels = new String[]{"Default", "Windows Media Player", "Test 1", "Test 2", "Test 3"};
            deviceValues = new String[]{"default", "wmp1", "test1", "test2", "test3"};
            deviceSpinner = viewBuilder.createSpinner(getActivity(), deviceLabels);
            vertical.addView(deviceSpinner);

            for (int i = 0; i < deviceValues.length; i++) {
                if (deviceValues[i].equals(servers._dlna_devicedetails)) {
                    deviceSpinner.setSelection(i);
                    break;
                }
            }

            vertical.addView(viewBuilder.createSpacer(getActivity()));

            vertical.addView(viewBuilder.createSectionHeader(getActivity(), "Mime types"));
            mimeLabels = new String[]{"Automatically", "Found on Android", "Found on predefined list", "Always octet/stream"};
            mimeValues = new String[]{"auto", "android", "predefined", "alwaysoctetstream"};
            mimeSpinner = viewBuilder.createSpinner(getActivity(), mimeLabels);
            vertical.addView(mimeSpinner);

            for (int i = 0; i < mimeValues.length; i++) {
                if (mimeValues[i].equals(servers._dlna_mimetypes)) {
                    mimeSpinner.setSelection(i);
                    break;
                }
            }

            vertical.addView(viewBuilder.createSpacer(getActivity()));

            vertical.addView(viewBuilder.createSectionHeader(getActivity(), "More"));
            // The checkbox starts from the stored _dlna_extrasamsung flag; hasChanges compares
            // against that same flag.
            samsungCheckBox = viewBuilder.createCheckBox(getActivity(), "Enable specifically for Samsung devices", servers._dlna_extrasamsung);
            vertical.addView(samsungCheckBox);

            return proxyTab;
        }

        /**
         * Reads the entry and the server list from getArguments() under the same keys the activity put into
         * the tab bundle. Missing or unreadable values become an empty entry and an empty list, so
         * the view code and the checks never dereference null fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    serversMiniList = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                }
            } catch (Exception e) {
            }
            if (servers == null) {
                servers = new DataSaveServers();
            }
            if (serversMiniList == null) {
                serversMiniList = new ArrayList<DataSaveServersMini>();
            }
        }

        /**
         * Returns true when validation fails, after showing an alert. It only checks when Type 1
         * is selected. A conflict is another entry of the same general_servertype whose trimmed
         * _dlna_servertype equals "type1" ignoring case; an entry stored as " Type1 " counts. The
         * entry being edited is skipped by general_uniqueid, so re-saving an existing Type 1
         * server does not clash with itself.
         */
        public boolean isServerTypeInUse() {

            try {
                // Only one DLNA server of type 1 may exist at a time
                if (serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals("type1")) {
                    boolean exists = false;

                    for (DataSaveServersMini other : serversMiniList) {
                        if (other._dlna_servertype.trim().equalsIgnoreCase(serverTypeValues[serverTypeSpinner.getSelectedItemPosition()]) &&
                                !other.general_uniqueid.equals(servers.general_uniqueid) &&
                                other.general_servertype.equals(servers.general_servertype)
                        ) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists) {
                        NetworkUtils.showAlert(getActivity(), "Error", "The server type 1 you entered on the 'Specific' tab is already in use by another DLNA server. Unfortunately only one DLNA server with server type 1 can be run at the same time so please change the server type to type 2 on the 'Specific' tab.");
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception, for example a list entry with a null field, is treated as a
                // failed check so the save is blocked.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Returns true at the first widget whose value differs from the entry. If anything throws,
         * it returns false, which the activity treats as no change.
         */
        public boolean hasChanges() {
            try {

                if (!serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._dlna_servertype)) {
                    return true;
                } else if (!deviceValues[deviceSpinner.getSelectedItemPosition()].equals(servers._dlna_devicedetails)) {
                    return true;
                } else if (!mimeValues[mimeSpinner.getSelectedItemPosition()].equals(servers._dlna_mimetypes)) {
                    return true;
                } else if (samsungCheckBox.isChecked() != servers._dlna_extrasamsung) {
                    return true;
                }

            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Writes the four widget values onto the given object and returns that same object. If one
         * step throws, the fields written before it keep their new values and the later ones keep
         * their old values.
         */
        public DataSaveServers applyValues(DataSaveServers servers) {
            try {
                servers._dlna_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];
                servers._dlna_devicedetails = deviceValues[deviceSpinner.getSelectedItemPosition()];
                servers._dlna_mimetypes = mimeValues[mimeSpinner.getSelectedItemPosition()];
                servers._dlna_extrasamsung = samsungCheckBox.isChecked();
            } catch (Exception e) {
            }
            return servers;
        }
    }

    /**
     * Returns true if saving must be blocked. The tab fragments are found by pager tag at
     * positions 0 to 4, and the checks stop at the first tab that fails, so only one alert
     * appears. If a lookup returns null, the call on it throws; that is caught, shown as an alert
     * and counted as an error.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootFragment = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalFragment.validateForm()) return true;
            if (specificFragment.isServerTypeInUse()) return true;
            if (rootFragment.validateRoots()) return true;
            if (startstopFragment.hasErrors()) return true;
            if (notificationsFragment.checkRequirements()) return true;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true if any tab reports an edit. An exception returns false, so confirmClose then
     * closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootFragment = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalFragment.hasFormChanges()) return true;
            if (specificFragment.hasChanges()) return true;
            if (rootFragment.isChanged()) return true;
            if (startstopFragment.isModified()) return true;
            if (notificationsFragment.hasChanges()) return true;

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The entry passes through the tabs in tab order, each apply method receiving the previous
     * result. If anything throws, an alert is shown and the activity stays open with nothing
     * returned.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specificFragment = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootFragment = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            servers = generalFragment.applyFormTo(servers);
            servers = specificFragment.applyValues(servers);
            servers = rootFragment.applyRoots(servers);
            servers = startstopFragment.shareStartStopRules(servers);
            servers = notificationsFragment.attachNotifications(servers);

            // The creation time is set only once. A value below 1, as on a new entry, becomes the
            // current time in milliseconds, while the edit time is refreshed on every save.
            if (servers.statistics_created < 1) {
                servers.statistics_created = new Date().getTime();
            }
            servers.statistics_edited = new Date().getTime();

            // The result carries the edited entry and the server type "dlna1" with RESULT_OK, and
            // finish closes the editor.
            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Without edits, it closes at once with RESULT_CANCELED. With edits, it asks the user. "Save"
     * runs the same validation as the menu action, and on failure the activity stays open behind
     * the alert. "Disregard" closes with RESULT_CANCELED and no data. Cancelling the dialog keeps
     * the activity open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create();
            dialog.show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
