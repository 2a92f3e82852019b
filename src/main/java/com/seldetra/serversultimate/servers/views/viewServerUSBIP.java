/*
 * Edits one USB/IP server record in a six-tab screen and returns it to the caller. The record, the
 * connection info, the list of known servers and the settings come from the launching intent or
 * saved state, and missing ones get defaults. All six tab fragments receive the same bundle.
 * Saving, validating and change detection look up each fragment by its tab position, so the order
 * tabs are added must match the indices used there. Save validates every tab, lets each one write
 * its fields into the record in turn, stamps the times and finishes with RESULT_OK. Back and home
 * ask first when any tab reports changes.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerUSBIP extends androidx.appcompat.app.AppCompatActivity {

    String serverTitle = "USB/IP Server";
    /**
     * Written into general_servertype of a new record and returned as the "_servertype" extra, so
     * the caller learns which kind of server was edited.
     */
    String serverType = "usbip1";

    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * Passed to the port defaults when a new record is built and handed unchanged to every tab
     * through the shared bundle.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> serversMini = null;

    public viewServerUSBIP() {
        new ServerBrowser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        new PrefsStore(this);

        // Any failed read or cast here is swallowed and leaves the field null, and the null checks
        // below then supply defaults.
        try{
            if (getIntent().getExtras()!=null){
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        }catch (Exception e1) {}

        // Runs after the intent extras, so after a recreation the saved copies replace whatever
        // the intent carried.
        if (savedInstanceState!=null){
            try{
                serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }catch (Exception e1) {}
        }

        if (serversMini==null)
            serversMini = new ArrayList<DataSaveServersMini>();
        // A null record means a new server: it gets this type, port settings worked out from
        // connectInfo and the known servers, and both wifi and partial wake locks switched on.
        // Records passed in keep their own flags.
        if (servers==null){
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            servers = ServerTypes.applyPortSettings(this,connectInfo,serversMini,servers);
            servers.general_wifilock_enable = true;
            servers.general_partialwakelock_enable = true;
        }
        if (settings==null)
            settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // View Pager
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // Twenty is more than the six tabs, so every page stays alive while the screen is open and
        // the tag lookups in hasErrors, hasUnsavedChanges and saveServer can find all of them.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        // One bundle instance goes to all six tabs, so each fragment starts from the same record
        // and context objects.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", serversMini);
        bundle.putSerializable("_DataSaveSettings", settings);

        // The add order sets the positions 0 to 5 that the tag lookups below depend on; reordering
        // or inserting a tab means changing every index there too.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        pagerAdapter.addTab(specificTab, SpecificFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        pagerAdapter.addTab(sslTab, SslSettingsFragment.class, bundle);

        androidx.appcompat.app.ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        pagerAdapter.addTab(allowedIpTab, IpFilterFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        pagerAdapter.addTab(startStopTab, StartStopListFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, bundle);

        // Restores the tab that was selected when state was saved; if "tab" is missing or invalid
        // the exception is ignored and the default tab stays.
        if (savedInstanceState!=null)
            try{
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            }catch(Exception ex){}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected matches to start a save.
        MenuItem btn_save= menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(btn_save, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                // Saving is skipped when any tab reports a problem, and the screen stays open.
                if (!hasErrors())
                    saveServer();
                return true;
            case android.R.id.home:
                closeWithConfirmation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true at the first tab whose check returns true, scanning positions 0 to 5 in order,
     * so later tabs are not checked once one fails. A fragment that cannot be found or cast raises
     * an exception, which shows an alert and also counts as an error, so saving is blocked rather
     * than done with missing data.
     */
    public boolean hasErrors(){
        try{
            ServerGeneralFragment fragment0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragment1 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragment2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragment3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragment0.validateForm())
                return true;
            if (fragment1.isValid())
                return true;
            if (fragment2.validateSslSettings())
                return true;
            if (fragment3.isRestricted())
                return true;
            if (fragment4.hasErrors())
                return true;
            if (fragment5.checkRequirements())
                return true;
        }catch(Exception e1){
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e1.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Unlike hasErrors, an exception here is swallowed and reads as "no changes", so the screen
     * then closes without asking.
     */
    public boolean hasUnsavedChanges(){
        try{
            ServerGeneralFragment fragment0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragment1 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragment2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragment3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragment0.hasFormChanges())
                return true;
            if (fragment1.hasChanges())
                return true;
            if (fragment2.hasSslSettingsChanged())
                return true;
            if (fragment3.isDataChanged())
                return true;
            if (fragment4.isModified())
                return true;
            if (fragment5.hasChanges())
                return true;
        }catch(Exception ex){}
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try{
            // Stores the selected tab and the four objects; the record stored is the one in this
            // activity, which tab edits reach only when saveServer runs.
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            savedInstanceState.putSerializable("_DataSaveServers", servers);
            savedInstanceState.putSerializable("_DataSaveServersMini_Array", serversMini);
            savedInstanceState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {}
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each tab writes its own fields into the record, in tab order, and passes it on, so when two
     * tabs set the same field the later tab wins. If any step throws, an alert is shown, the
     * activity stays open, and the record may already carry the changes of the tabs that ran
     * before it.
     */
    public void saveServer(){
        try{
            ServerGeneralFragment fragment0 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragment1 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragment2 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment fragment3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

            servers = fragment0.applyFormTo(servers);
            servers = fragment1.applyTo(servers);
            servers = fragment2.applySslSettings(servers);
            servers = fragment3.copyAllowedIps(servers);
            servers = fragment4.shareStartStopRules(servers);
            servers = fragment5.attachNotifications(servers);
            // A new record has statistics_created at 0, so it gets the current time once; an
            // existing record keeps its creation time, while the edit time is renewed on every
            // save.
            if (servers.statistics_created<1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);

            finish();//close
        }catch(Exception e1){NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e1.getMessage());}

    }

    /**
     * With changes, the dialog offers Save, which still runs hasErrors and leaves the screen open
     * on failure, or Disregard, which closes with RESULT_CANCELED. Without changes it closes at
     * once.
     */
    public void closeWithConfirmation(){
        if (hasUnsavedChanges()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Save");
            alert.setMessage("Do you want to save or disregard all the made changes and close?");

            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!hasErrors()){
                        saveServer();
                    }
                }
            });
            alert.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(RESULT_CANCELED, null);
                    finish();//close
                }
            });
            // Dismissing the dialog by back or an outside tap neither saves nor closes; the screen
            // stays as it was.
            alert.setCancelable(true);
            AlertDialog aTextDialog = alert.create();
            aTextDialog.show();
        }else{
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through the same confirmation as the home button, so back never drops edits
        // silently.
        closeWithConfirmation();
    }



    /**
     * Holds the USB/IP-only option, the extensive-log flag, shown as one checkbox under a "Log"
     * header.
     */
    public static class SpecificFragment extends Fragment{
        ViewFactory viewBuilder = new ViewFactory();
        /**
         * Filled from the "_DataSaveServers" argument in onCreate, or a blank record if that fails; it
         * is the baseline for hasChanges.
         */
        DataSaveServers serversData = null;

        CheckBox	enableExtensiveLogCheckBox;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The outer layout holds a scroll view around a padded inner column, 10 dp on the left
            // and right, where the options are added.
            LinearLayout ll =  viewBuilder.createVerticalLayout(getActivity());
            ScrollView sv =  viewBuilder.createScrollView(getActivity());
            LinearLayout lin1 =  viewBuilder.createVerticalLayout(getActivity());
            lin1.setPadding(NetworkUtils.dpToPx(getActivity(),10), 0, NetworkUtils.dpToPx(getActivity(),10), 0);
            sv.addView(lin1);
            ll.addView(sv);

            lin1.addView(viewBuilder.createSectionHeader(getActivity(),"Log"));
            // The checkbox starts from the stored flag, so serversData must already hold the
            // record when the view is built.
            enableExtensiveLogCheckBox = viewBuilder.createCheckBox(getActivity(),"Enable extensive log",serversData._usbip_enableextensivelog);
            lin1.addView(enableExtensiveLogCheckBox);

            return ll;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try{
                if (getArguments()!=null)
                    serversData = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
            }catch(Exception e1){}
            if (serversData==null)
                serversData = new DataSaveServers();
        }

        public boolean hasChanges(){
            try{
                // If the view has not been built yet the checkbox is null, the exception is
                // swallowed and the tab reports no changes.
                if (enableExtensiveLogCheckBox.isChecked()!=serversData._usbip_enableextensivelog)
                    return true;
            }catch(Exception ex){}
            return false;
        }

        /**
         * The parameter hides the field, so the flag is written into the record passed in, not
         * into the baseline copy. If the checkbox does not exist, the record is returned
         * untouched.
         */
        public DataSaveServers applyTo(DataSaveServers serversData){
            try{
                serversData._usbip_enableextensivelog = enableExtensiveLogCheckBox.isChecked();
            }catch(Exception ex){}
            return serversData;
        }

        public boolean isValid(){
            // Always false, so in hasErrors this tab never blocks a save.
            return false;
        }
    }
}
