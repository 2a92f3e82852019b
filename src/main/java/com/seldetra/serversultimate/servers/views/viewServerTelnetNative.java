/*
 * Editor for a Telnet Native server entry (catalogue type "telnetnative1"), the sibling of
 * viewServerTelnet: the same shell options on the Specific tab (viewServerTelnet.SpecificFragment),
 * without the SSL, users and allowed-IP tabs, which the native server does not use. Tabs are found
 * by their pager tag at positions 0 to 3; saving returns the record with RESULT_OK.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerTelnetNative extends AppCompatActivity {

    /**
     * Shown as the action bar title.
     */
    String title = "Telnet Native Server";
    /**
     * Stamped on new records and returned as "_servertype" in the result.
     */
    String serverType = "telnetnative1";

    /**
     * Records passed in by the caller. Each of the four tabs receives all of them through the
     * shared arguments.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers serverData = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    TabPagerAdapter tabAdapter;
    ViewPager viewPager;

    /**
     * Back behaves like the Up button: it closes at once or prompts about unsaved changes.
     */
    @Override
    public void onBackPressed() {
        closeWithPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme applies to the views created afterwards.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // The intent first, then the saved state, under the keys every editor uses.
        Bundle in = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // A missing key or a failed cast leaves a field null; the defaults below then fill it.
        try {
            if (in != null) {
                connectInfo = (DataSaveServers) in.getSerializable("_DataSaveServersConnectInfo");
                serverData  = (DataSaveServers) in.getSerializable("_DataSaveServers");
                miniServers = (ArrayList) in.getSerializable("_DataSaveServersMini_Array");
                settings    = (DataSaveSettings) in.getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();
        // A new record gets this editor's type and is passed to ServerTypes.applyPortSettings
        // together with connectInfo and the other servers.
        if (serverData == null) {
            DataSaveServers server_new = new DataSaveServers();
            server_new.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, server_new);
            serverData = server_new;
        }
        // Ensures the Specific tab never receives a null shell type.
        if (serverData.general_shell_type == null)
            serverData.general_shell_type = "";
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // Keeps up to 20 pages alive on each side of the current one, more than the four tabs, so
        // fragments are not destroyed when the user switches tabs.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        tabAdapter = new TabPagerAdapter(this, viewPager);

        // One Bundle is shared by all four tabs.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", serverData);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);

        // This order fixes the page indexes 0 to 3 used by the lookups below.
        addTab("General", ServerGeneralFragment.class, args);
        addTab("Specific", viewServerTelnet.SpecificFragment.class, args);
        addTab("Start/Stop", StartStopListFragment.class, args);
        addTab("Notifications", NotificationsFragment.class, args);

        // Restores the tab that was selected; a bad or missing index is ignored.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
    }

    void addTab(String name, Class<?> fragment, Bundle args) {
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText(name);
        tabAdapter.addTab(tab, fragment, args);
    }

    /**
     * Looks a tab's fragment up by the tag the pager gives it. If none is found, the caller's cast
     * and method call fail and its catch handles the error.
     */
    Object tab(int position) {
        return getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, position));
    }

    /** True when a tab reports a problem (that tab shows it); an exception also counts. */
    public boolean hasValidationErrors() {
        // Checks run in tab order and stop at the first one that reports a problem. A true result
        // from a tab means an error.
        try {
            if (((ServerGeneralFragment) tab(0)).validateForm()) return true;
            if (((viewServerTelnet.SpecificFragment) tab(1)).hasValidationErrors()) return true;
            if (((StartStopListFragment) tab(2)).hasErrors()) return true;
            if (((NotificationsFragment) tab(3)).checkRequirements()) return true;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * An exception counts as no changes, so closeWithPrompt then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            if (((ServerGeneralFragment) tab(0)).hasFormChanges()) return true;
            if (((viewServerTelnet.SpecificFragment) tab(1)).hasChanges()) return true;
            if (((StartStopListFragment) tab(2)).isModified()) return true;
            if (((NotificationsFragment) tab(3)).hasChanges()) return true;
        } catch (Exception e) {}
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the selected tab index, which onCreate restores.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", serverData);
            outState.putSerializable("_DataSaveServersMini_Array", miniServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action tested in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Saving happens only when no tab reports an error; otherwise the editor stays open.
            if (!hasValidationErrors()) saveServer();
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else {
            // Items other than Save and Up are left to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void saveServer() {
        // Each tab writes its fields into serverData in turn. An exception in any tab stops the
        // save and keeps the editor open with an alert.
        try {
            ((ServerGeneralFragment) tab(0)).applyFormTo(serverData);
            ((viewServerTelnet.SpecificFragment) tab(1)).applyValues(serverData);
            ((StartStopListFragment) tab(2)).shareStartStopRules(serverData);
            ((NotificationsFragment) tab(3)).attachNotifications(serverData);

            // A new record still has 0 here, so the creation time is set only once; the edit time
            // is updated on every save.
            if (serverData.statistics_created < 1)
                serverData.statistics_created = new Date().getTime();
            serverData.statistics_edited = new Date().getTime();

            Intent data = new Intent();
            data.putExtra("_DataSaveServers", serverData);
            data.putExtra("_servertype", serverType);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /** Closes at once when nothing changed; otherwise asks whether to save or disregard. */
    public void closeWithPrompt() {
        if (hasUnsavedChanges())
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // With validation errors the dialog closes but the editor stays open.
                            if (!hasValidationErrors())
                                saveServer();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Discarding returns RESULT_CANCELED with no data, so the caller gets
                            // no record.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
