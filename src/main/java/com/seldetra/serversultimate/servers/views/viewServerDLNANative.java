/*
 * Hosts a five-tab editor for one DLNA server entry and returns the edited entry to the caller.
 * onCreate loads the entry from the launching intent or from saved state, fills in defaults when
 * there is none, and hands one shared bundle to every tab fragment. Saving and closing both look
 * the five fragments up by pager tag, in the same tab order used when adding them. Each fragment
 * validates, reports changes and writes its own fields back into the shared servers object. The
 * finished entry goes back as the activity result.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the entry being edited plus its connection info, settings and mini list as fields, so that
 * onSaveInstanceState can write them out and onCreate can read them back.
 */
public class viewServerDLNANative extends androidx.appcompat.app.AppCompatActivity {

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    ServerBrowser serverBrowser = new ServerBrowser();

    String title = "DLNA Native Server";
    /**
     * Written into general_servertype for a new entry and returned under "_servertype" in the save
     * result.
     */
    String serverType = "dlnanative1";
    /**
     * Stays null when editing for the local device, and the root checks branch on that; when set,
     * its _info_isrooted flag decides instead of a local root test.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Holds the DLNA-specific fields (server type, friendly name, root use) for tab index 1; the
     * activity calls validateFriendlyName, hasChanges and saveToServers on it.
     */
    public static class SpecificTabFragment extends Fragment {

        /**
         * Two parallel arrays: a spinner position indexes both, so entries must stay aligned in
         * count and order or the stored type would not match the shown label.
         */
        String[] serverTypeLabels;
        String[] serverTypeValues;

        ViewFactory vf = new ViewFactory();
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        ArrayList<DataSaveServersMini> serversMini = null;
        CheckBox useRootCheckBox;
        Spinner serverTypeSpinner;
        EditText friendlyNameField;

        public SpecificTabFragment() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout mainLayout = vf.createVerticalLayout(getActivity());
            ScrollView scrollView = vf.createScrollView(getActivity());
            LinearLayout formLayout = vf.createVerticalLayout(getActivity());
            formLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(formLayout);
            mainLayout.addView(scrollView);

            formLayout.addView(vf.createSectionHeader(getActivity(), "Server type"));
            serverTypeLabels = new String[]{"Auto", "Type 1", "Type 2", "Type 2 - armeabi", "Type 2 - armeabi-v7a", "Type 2 - arm64-v8a", "Type 2 - mips", "Type 2 - mips64", "Type 2 - x86", "Type 2 - x86_64"};
            serverTypeValues = new String[]{"auto", "type1", "type2", "type2-armeabi", "type2-armeabi-v7a", "type2-arm64-v8a", "type2-mips", "type2-mips64", "type2-x86", "type2-x86_64"};
            serverTypeSpinner = vf.createSpinner(getActivity(), serverTypeLabels);
            formLayout.addView(serverTypeSpinner);
            // Selects the spinner row whose value equals the stored type, e.g. "type2-x86" selects
            // position 8; with no match setSelection is never called and the spinner keeps its
            // initial choice.
            for (int i = 0; i < serverTypeValues.length; i++)
                if (serverTypeValues[i].equals(servers._dlna_servertype)) {
                    serverTypeSpinner.setSelection(i);
                    break;
                }
            formLayout.addView(vf.createSpacer(getActivity()));

            formLayout.addView(vf.createSectionHeader(getActivity(), "Friendly name"));
            friendlyNameField = vf.createEditText(getActivity(), servers._dlna_friendlyname);
            formLayout.addView(friendlyNameField);
            formLayout.addView(vf.createSpacer(getActivity()));

            formLayout.addView(vf.createSectionHeader(getActivity(), "Root"));
            // Starts from the stored flag; onCreate seeds that flag for a new entry from the same
            // root rule the listener below checks.
            useRootCheckBox = vf.createCheckBox(getActivity(), "Use root when starting", servers.general_useroot);
            formLayout.addView(useRootCheckBox);
            useRootCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only turning the box on can warn. The condition is the exact negation of the
                    // one onCreate uses to default general_useroot, so the warning appears in
                    // precisely the cases where that default would have been false.
                    if (isChecked) {
                        // warn unless root is known to be available (locally or on the connected device)
                        if (!(connectInfo != null || RootUtils.isDeviceRooted(getActivity())) || !(connectInfo == null || connectInfo._info_isrooted))
                            NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
                    }
                }
            });

            return mainLayout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    serversMini = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                }
            } catch (Exception e) {
            }
            if (servers == null)
                servers = new DataSaveServers();
            if (serversMini == null)
                serversMini = new ArrayList<DataSaveServersMini>();
        }

        /**
         * Returns true when there is an error, not when the name is valid; a blank or
         * whitespace-only name and any exception both count as errors and show an alert.
         */
        public boolean validateFriendlyName() {
            boolean errors = false;
            try {
                if (friendlyNameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a friendly name for the server on the 'Specific' tab.");
                    errors = true;
                }
            } catch (Exception e1) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e1.getMessage());
                errors = true;
            }
            return errors;
        }

        /**
         * Returns true at the first field that differs from the stored entry; any exception, such
         * as a control not yet built, yields false.
         */
        public boolean hasChanges() {
            try {
                if (!serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._dlna_servertype))
                    return true;
                // The field is trimmed but the stored name is not, so a stored name with
                // surrounding spaces reads as changed even when untouched.
                if (!friendlyNameField.getText().toString().trim().equals(servers._dlna_friendlyname))
                    return true;
                if (useRootCheckBox.isChecked() != servers.general_useroot)
                    return true;
            } catch (Exception e1) {
            }
            return false;
        }

        /**
         * Writes the three fields into the given object and returns that same object; an exception
         * stops the remaining assignments without reporting anything.
         */
        public DataSaveServers saveToServers(DataSaveServers servers) {
            try {
                servers._dlna_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];
                servers._dlna_friendlyname = friendlyNameField.getText().toString().trim();
                servers.general_useroot = useRootCheckBox.isChecked();
            } catch (Exception e1) {
            }
            return servers;
        }
    }

    /**
     * True means saving must not proceed. The checks stop at the first failing tab, and the
     * notifications tab's result is returned as is.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootsFragment = (RootsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            // Each index passed to getSwitcherTag must match the order in which onCreate adds the
            // tabs: General 0, Specific 1, Roots 2, Start/Stop 3, Notifications 4.
            if (generalFragment.validateForm()) return true;
            if (specificFragment.validateFriendlyName()) return true;
            if (rootsFragment.validateRoots()) return true;
            if (startStopFragment.hasErrors()) return true;
            return notificationsFragment.checkRequirements();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
        }
        // Reached only after an exception, and returns true, so a failed lookup or cast blocks
        // saving instead of letting it go ahead.
        return true;
    }

    /**
     * Any exception is swallowed and ends in false, which makes confirmClose close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootsFragment = (RootsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            if (generalFragment.hasFormChanges()) return true;
            if (specificFragment.hasChanges()) return true;
            if (rootsFragment.isChanged()) return true;
            if (startStopFragment.isModified()) return true;
            if (notificationsFragment.hasChanges()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * The theme is applied before super.onCreate so the views created afterwards use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        PrefsStore settingssss = new PrefsStore(viewServerDLNANative.this);

        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Runs after the intent extras, so on re-creation the saved state wins over the original
        // intent values.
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
        // Only a brand-new entry is seeded: its type, ports from ServerTypes.applyPortSettings,
        // both name fields from the device model, and root use.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;

            ServerTypes.applyPortSettings(viewServerDLNANative.this, connectInfo, miniServers, servers);

            servers._dlna_name = servers._dlna_friendlyname = Build.MODEL;

            // Locally (connectInfo null) root is used when RootUtils detects root; with a
            // connection the remote _info_isrooted flag alone decides.
            if ((connectInfo != null || RootUtils.isDeviceRooted(this)) && (connectInfo == null || connectInfo._info_isrooted))
                servers.general_useroot = true;
            else
                servers.general_useroot = false;
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(title);

        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is above the five tabs, so every tab's fragment stays created and all five
        // can be found by tag when validating, checking changes or saving.
        viewPager.setOffscreenPageLimit(20);

        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);
        // All five tabs get this same bundle, so each fragment reads its starting data from the
        // same four entries.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle.putSerializable("_DataSaveSettings", settings);

        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        pagerAdapter.addTab(specificTab, SpecificTabFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab rootsTab = getSupportActionBar().newTab();
        rootsTab.setText("Roots");
        pagerAdapter.addTab(rootsTab, RootsFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        pagerAdapter.addTab(startStopTab, StartStopListFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, bundle);

        // Restores the tab index that onSaveInstanceState stored under "tab"; a failure leaves the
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
        // Item id 3 is the value onOptionsItemSelected tests for saving.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
                .setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when hasValidationErrors returns false; the event counts as handled
        // either way.
        if (item.getItemId() == 3) {
            if (!hasValidationErrors())
                saveServers();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The keys match those read in onCreate, so a re-created activity reopens with the
            // same entry and the same tab.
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
     * Each fragment writes its part into the one servers object, and later writers overwrite any
     * field an earlier one also set; an exception anywhere shows an alert and keeps the activity
     * open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment generalFragment = (ServerGeneralFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            RootsFragment rootsFragment = (RootsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopFragment = (StartStopListFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager()
                    .findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            generalFragment.applyFormTo(servers);
            specificFragment.saveToServers(servers);
            rootsFragment.applyRoots(servers);
            startStopFragment.shareStartStopRules(servers);
            notificationsFragment.attachNotifications(servers);
            // The creation time is set only while it is still below 1, that is on the first save,
            // while the edit time is refreshed on every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();
            Intent myIntent = new Intent();
            myIntent.putExtra("_DataSaveServers", servers);
            myIntent.putExtra("_servertype", serverType);
            // -1 is Activity.RESULT_OK; the caller gets the updated entry and the type string.
            setResult(RESULT_OK, myIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Used by both Back and the home button: with unsaved changes it asks first, otherwise it
     * closes at once with a cancelled result.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing Save runs the same validation as the menu item, so failing
                            // input keeps the activity open after the dialog closes.
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 0 is Activity.RESULT_CANCELED, and no data is sent back, so the
                            // edits are dropped.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


}
