/*
 * Lets the user create or edit one dynamic DNS updater server record and hands the edited record
 * back to the caller as the activity result. The activity takes the record, connection info, the
 * list of existing servers and settings from intent extras or saved state. It then gives them in
 * one Bundle to four tab fragments held in a ViewPager. Saving looks up each fragment by its pager
 * tag, runs every tab's validation, then passes the record through each tab's apply method in turn
 * before stamping timestamps and finishing with RESULT_OK. The nested Specific fragment edits the
 * update URL, interval, credentials and IP options, and fills a picker of URL templates from a
 * remote list with a built-in fallback. It can also run a one-off update whose log broadcasts
 * appear in a dialog.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.threads.DynDnsThread;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the four editing tabs and owns the record being edited. Back and home both go through
 * confirmClose, so a detected unsaved change prompts before the editor closes.
 */
public class viewServerDyDNS extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Built in code rather than from a layout; its id R.id.pager is also the value the tag lookups
     * in validation, change checks and saving are built from.
     */
    ViewPager viewPager;
    /**
     * Turns action bar tabs into pager pages; the order of addTab calls sets each fragment's
     * position.
     */
    TabPagerAdapter tabAdapter;

    String serverTitle = "Dynamic DNS Updater";
    /**
     * Stamped onto a new record's general_servertype and returned as the _servertype result extra.
     */
    String serverType = "dydns1";

    /**
     * Passed to applyPortSettings for a new record and to every tab; in the Specific tab a
     * non-null value keeps the Test button off the form.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; saveServers replaces it with the result of each tab's apply method
     * in turn.
     */
    DataSaveServers servers = null;
    /**
     * Given to the tabs; the Specific tab hands it to the test update thread.
     */
    DataSaveSettings settings = null;
    /**
     * Mini entries of the existing servers; the Specific tab uses them to give its test record a
     * short id and number.
     */
    ArrayList<DataSaveServersMini> serverMiniList = null;

    /**
     * Sends the system back key through the same unsaved-changes prompt as the home button instead
     * of closing at once.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate and setContentView, so whatever theme it sets is in place
        // before any view is built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        //get what we shoud have
        try {
            // Extras are read first; a failure, such as a value of the wrong type under a key, is
            // swallowed and leaves the fields holding whatever was read up to that point.
            if (getIntent().getExtras() == null) {
            } else {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                serverMiniList = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
                getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception e) {
        }
        // Read after the extras so that, on recreation, the copies stored by onSaveInstanceState
        // replace the ones from the launching intent.
        if (savedInstanceState != null) {
            try {
                serverMiniList = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");

                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        // No record passed means a new server: it gets this activity's type before
        // applyPortSettings runs with the other inputs.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, serverMiniList, servers);
        }
        // Empty defaults keep the tabs from receiving null for the list and settings.
        if (serverMiniList == null)
            serverMiniList = new ArrayList<>();
        if (settings == null)
            settings = new DataSaveSettings();
        //get what we shoud have


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Title is the fixed serverTitle, the same for new and existing records.
        getSupportActionBar().setTitle(serverTitle);

        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // With four tabs, a limit of 20 keeps every page alive once built, so the tag lookups in
        // validation, change checks and saving can find all four fragments.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        // Builds pages from the fragment classes and arguments given to addTab, bound to this
        // pager.
        tabAdapter = new TabPagerAdapter(this, viewPager);
        Bundle tbundle;

        //DEFINE TABS
        tbundle = new Bundle();
        // All four tabs receive the same arguments, so each starts from the same record,
        // connection info, server list and settings.
        tbundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        tbundle.putSerializable("_DataSaveServers", servers);
        tbundle.putSerializable("_DataSaveServersMini_Array", serverMiniList);
        tbundle.putSerializable("_DataSaveSettings", settings);
        // Tab order fixes the positions 0 to 3 that the fragment lookups rely on; reordering tabs
        // means changing those indices as well.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, tbundle);

        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), DdnsSpecificFragment.class, tbundle);

        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, tbundle);

        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, tbundle);
        //DEFINE TABS

        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a single Save action with item id 3, the id onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like back and goes through the same prompt.
            case android.R.id.home:
                confirmClose();
                return true;
            // Save runs only when no tab reports an error; otherwise the screen stays open so the
            // user can correct the form.
            case 3:
                //save
                if (!hasValidationErrors()) {
                    saveServers();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true when something blocks saving. Tabs are checked in the order General, Specific,
     * Start/Stop, Notifications, and the first one returning true ends the check. A fragment that
     * is not found, or any other exception, shows an alert and also counts as an error, so
     * saveServers is not called.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DdnsSpecificFragment ddnsSpecificFragment = (DdnsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            //GENERAL TAB
            if (serverGeneralFragment.validateForm())
                return true;
            //GENERAL TAB

            //SPECIFIC TAB
            if (ddnsSpecificFragment.validateSpecificTab())
                return true;
            //SPECIFIC TAB

            //START/STOP TAB
            if (startstopFragment.hasErrors())
                return true;
            //START/STOP TAB

            //NOTIFICATIONS TAB
            if (notificationFragment.checkRequirements())
                return true;
            //NOTIFICATIONS TAB

            return false;
        }catch(Exception e){
            NetworkUtils.showAlert(viewServerDyDNS.this, "Error", "An error occured during the validation: " +e.getMessage());
            return true;
        }
    }

    /**
     * Asks each tab in the same order whether its fields differ from the loaded record and returns
     * on the first true. Any exception, such as a fragment not found, makes it report no changes,
     * so confirmClose then closes without prompting.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DdnsSpecificFragment ddnsSpecificFragment = (DdnsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            //GENERAL TAB
            if (serverGeneralFragment.hasFormChanges())
                return true;
            //GENERAL TAB

            //SPECIFIC TAB
            if (ddnsSpecificFragment.hasSpecificChanges())
                return true;
            //SPECIFIC TAB

            //START/STOP TAB
            if (startstopFragment.isModified())
                return true;
            //START/STOP TAB

            //NOTIFICATIONS TAB
            if (notificationFragment.hasChanges())
                return true;
            //NOTIFICATIONS TAB

            return false;
        }catch(Exception e){}
        return false;
    }

    /**
     * Stores the selected tab and the four shared objects under the keys onCreate reads back; a
     * failure while putting them is ignored so super still runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", servers);
            outState.putSerializable("_DataSaveServersMini_Array", serverMiniList);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Folds every tab into the record in a fixed order, each apply call taking the record the
     * previous one returned. The creation time is set only while it is below 1, so it keeps the
     * value from the first save, while the edit time is updated on each save. If any step throws,
     * an alert is shown, no result is set and the activity stays open.
     */
    public void saveServers() {
        try {
            ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            DdnsSpecificFragment ddnsSpecificFragment = (DdnsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startstopFragment = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            //GENERAL TAB
            servers = serverGeneralFragment.applyFormTo(servers);
            //GENERAL TAB

            //SPECIFIC TAB
            servers = ddnsSpecificFragment.applySpecificSettings(servers);
            //SPECIFIC TAB

            //START/STOP TAB
            servers = startstopFragment.shareStartStopRules(servers);
            //START/STOP TAB

            //NOTIFICATIONS TAB
            servers = notificationFragment.attachNotifications(servers);
            //NOTIFICATIONS TAB

            if (servers.statistics_created < 1)
                servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();

            // The caller receives the edited record and its type together with RESULT_OK.
            Intent in = new Intent();
            in.putExtra("_DataSaveServers", servers);
            in.putExtra("_servertype", serverType);
            setResult(RESULT_OK, in);
            finish();
        }catch(Exception e){
            NetworkUtils.showAlert(viewServerDyDNS.this, "Error", "An error occured during the saving: " +e.getMessage());
        }
    }

    /**
     * With changes, asks whether to save or disregard. Save still validates first; on errors the
     * dialog goes away but the activity stays open. Disregard, or having no changes, finishes with
     * RESULT_CANCELED and no data. Because the dialog is cancelable, dismissing it keeps the
     * editor open.
     */
    public void confirmClose(){
        if(hasUnsavedChanges()) {
            (new AlertDialog.Builder(this))
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Same gate as the Save menu item, so a dialog save cannot skip
                            // validation.
                            if (!hasValidationErrors()) {
                                saveServers();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // No data goes back with a cancel, so the caller keeps its old record.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        }else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Edits the dynamic DNS fields of the record and offers a live test. The activity calls
     * hasSpecificChanges, validateSpecificTab and applySpecificSettings, all of which read widgets
     * built in onCreateView. Before that view exists those widget fields are null and each method
     * ends up in its catch.
     */
    public static class DdnsSpecificFragment extends Fragment {

        ViewFactory vf = new ViewFactory();

        /**
         * Record from the arguments; its values fill the widgets and serve as the baseline for
         * change detection and the interval fallback.
         */
        DataSaveServers servers = null;
        /**
         * Non-null hides the Test section in onCreateView.
         */
        DataSaveServers connectInfo = null;
        DataSaveSettings settings = null;
        ArrayList<DataSaveServersMini> serverMiniList = null;

        /**
         * Widget references set in onCreateView and read by the change, validation and apply
         * methods.
         */
        EditText url_EditText;
        EditText timeout_EditText;
        EditText hostname_EditText;
        EditText username_EditText;
        EditText password_EditText;
        CheckBox uselocalip_CheckBox;
        CheckBox enablesslverification_CheckBox;
        CheckBox updateevenwithoutchange_CheckBox;
        CheckBox updateonwifichange_CheckBox;
        CheckBox enablecustomip_CheckBox;
        EditText customip_EditText;

        /**
         * Set only when the _url_data_string argument parses as a JSON object.
         */
        JSONObject json = null;
        String dataUrl = "";

        // skips the selection event fired when the spinner is first set up
        int spinner_ignore_init_count = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built before the view so loadDdnsServices, called at the end of onCreateView, has it
            // ready.
            ddnsServiceLoader = new LocationClient(getContext());
            //load passed data
            try {
                // All argument reads share one try, so a failure leaves the later fields null; the
                // defaults below then fill them.
                if (getArguments() != null) {
                    serverMiniList = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                    dataUrl = getArguments().getString("_url_data_string");
                }
            } catch (Exception e) {
            }
            if (servers == null)
                servers = new DataSaveServers();
            if (settings == null)
                settings = new DataSaveSettings();
            if (serverMiniList == null)
                serverMiniList = new ArrayList<>();
            // A null string becomes empty. Any other value is parsed as a JSON object and replaced
            // by its re-serialized form, while text that is not valid JSON, including the empty
            // string, stays as it was with json left null.
            if (dataUrl == null)
                dataUrl = "";
            else
                try {
                    json = new JSONObject(dataUrl);
                    dataUrl = json.toString();
                } catch (Exception e) {
                }
            //load passed data
        }

        /**
         * Stops a running test and removes the log receiver when the fragment goes away;
         * unregisterReceiver throws if the receiver is not registered, hence the separate try.
         */
        @Override
        public void onDestroy() {
            try {
                if (testServer != null)
                    testServer.stop();
            } catch (Exception e) {
            }
            try {
                getActivity().unregisterReceiver(logReceiver);
            } catch (Exception e) {
            }
            super.onDestroy();
        }

        /**
         * Holds the test update most recently started by Test now; Close, cancel and onDestroy
         * stop it.
         */
        DynDnsThread testServer = null;
        /**
         * Fixed id given to the test record so the receiver can pick out the test's log broadcasts
         * from those of other servers.
         */
        String testUniqueId = "testdydnsewjri34";
        TextView testTextView;
        Dialog testDialog;

        /**
         * Listens to log broadcasts while the test dialog is open and adds each matching entry to
         * the top of the dialog text, so the newest line comes first. A missing server_uniqueid
         * extra throws inside the try and that broadcast is ignored.
         */
        private BroadcastReceiver logReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //GET VALUES
                try {
                    //GET DATA
                    if (!intent.getStringExtra("server_uniqueid").equals(testUniqueId))
                        return;

                    // A missing time falls back to 0, which still formats as a date instead of
                    // failing.
                    long time = 0;
                    try {
                        time = intent.getLongExtra("time", 0);
                    } catch (Exception e) {
                    }
                    String server_uniqueid = intent.getStringExtra("server_uniqueid");
                    String server_name = intent.getStringExtra("server_name");
                    String connection_ip = intent.getStringExtra("connection_ip");
                    String data_message = intent.getStringExtra("data_message");
                    // Uses the device's default time zone and locale with the pattern shown.
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(time));
                    //GET DATA

                    if (server_uniqueid.equals(testUniqueId)) {
                        String append = testTextView.getText().toString();

                        // An empty connection_ip leaves out that part. With name 'TEST DyDNS' and
                        // message 'm', the new line reads '<date> [TEST DyDNS] - m', or '<date>
                        // [TEST DyDNS] - <ip> - m' when an IP is present, followed by a newline
                        // and the earlier text.
                        if (connection_ip.equals(""))
                            testTextView.setText(date + " [" + server_name + "] - " + data_message + "\n" + append);
                        else
                            testTextView.setText(date + " [" + server_name + "] - " + connection_ip + " - " + data_message + "\n" + append);
                    }

                } catch (Exception e) {
                }
                //GET VALUES
            }
        };

        /**
         * Registers the receiver and opens the dialog. The Test button calls this before starting
         * the update, so the dialog is in place when the first log lines arrive.
         */
        public void showTestDialog(Context mContext) {
            try {
                // The action is the prefix from AppInfo.getActionPrefix followed by '.log'; the
                // registration failing is ignored and the dialog still opens.
                getActivity().registerReceiver(logReceiver, new IntentFilter(AppInfo.getActionPrefix(getActivity(), "") + ".log"));
            }catch(Exception e){}

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Dynamic DNS Updater Test");

            // The log text sits inside a scroll view so long output can scroll within the dialog.
            LinearLayout lltext = vf.createVerticalLayout(mContext);
            LinearLayout llmain = vf.createVerticalLayout(mContext);
            ScrollView scrollView = vf.createScrollView(mContext);
            scrollView.addView(lltext);
            llmain.addView(scrollView);

            testTextView = new TextView(mContext);
            PrefsStore ps = new PrefsStore(mContext);
            // Unless the saved theme preference is 'dark', with 'light' as the default, the custom
            // dialog text style is applied.
            if (!ps.getString("settings_themetype", "light").equals("dark"))
                testTextView.setTextAppearance(mContext, R.style.AlertDialogCustom);
            testTextView.setText("Starting test...");
            lltext.addView(testTextView);

            builder.setView(llmain);

            // Close and cancel run the same teardown: stop the test, unregister the receiver and
            // dismiss. Each step has its own try so one failure does not skip the rest.
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        testServer.stop();
                    } catch (Exception e) {
                    }
                    try {
                        getActivity().unregisterReceiver(logReceiver);
                    }catch(Exception e){}
                    try {
                        testDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        testServer.stop();
                    } catch (Exception e) {
                    }
                    try {
                        getActivity().unregisterReceiver(logReceiver);
                    }catch(Exception e){}
                    try {
                        testDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            // Create the alert dialog using the builder class
            testDialog = builder.show();
        }

        Thread thread;
        //predefined ddns services
        LocationClient ddnsServiceLoader;
        /**
         * Parallel arrays: values holds the labels shown in the picker and values2 the URL
         * template at the same index, with index 0 a placeholder whose template is 'custom'.
         * loadDdnsServices may replace both with the remote list.
         */
        String[] values;
        String[] values2;
        /**
         * Hidden while the list loads and loadingText is shown; populateServiceSpinner swaps the
         * two.
         */
        Spinner spinnerOfServices;
        LinearLayout addOwnIpLayout;
        TextView loadingText;
        //predefined ddns services

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The outer column holds a scroll view that holds the padded form column, so the long
            // form scrolls as one.
            LinearLayout ll1 = vf.createVerticalLayout(getActivity());
            ScrollView sv = vf.createScrollView(getActivity());
            LinearLayout ll = vf.createVerticalLayout(getActivity());
            // 10 dp of side padding converted to pixels for the device's density.
            ll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv.addView(ll);
            ll1.addView(sv);

            addOwnIpLayout = vf.createVerticalLayout(getActivity());
            ll.addView(vf.createSectionHeader(getActivity(), "Select Dynamic DNS url"));
            spinnerOfServices = new Spinner(getActivity());

            // Built-in list used until the remote one arrives, or instead of it; it must stay the
            // same length and order as values2.
            values = new String[]{
                    "--Select predefined--",
                    "ChangeIP",
                    "DNSdynamic",
                    "DNSexit",
                    "DNSMadeEasy",
                    "DNS-O-Matic",
                    "DNSPark",
                    "DtDNS",
                    "DynDNS",
                    "easyDNS",
                    "eNom",
                    "HE.net",
                    "Joker",
                    "Namecheap",
                    "No-IP",
                    "ZoneEdit"
            };

            // Templates use the %hostname%, %username%, %password% and %ip% tokens, which are
            // among the variables listed in the Help text.
            values2 = new String[]{
                    "custom",
                    "https://nic.changeip.com/nic/update?hostname=%hostname%&myip=%ip%&backupMX=", // ChangeIP
                    "https://www.dnsdynamic.org/api/?hostname=%hostname%&myip=%ip%", // DNSdynamic
                    "https://www.dnsexit.com/RemoteUpdate.sv?login=%username%&password=%password%&host=%hostname%&myip=%ip%", // DNSexit
                    "https://cp.dnsmadeeasy.com/servlet/updateip?username=%username%&password=%password%&id=%hostname%&ip=%ip%", // DNSMadeEasy
                    "https://updates.dnsomatic.com/nic/update?hostname=%hostname%&myip=%ip%&wildcard=NOCHG&mx=NOCHG&backmx=NOCHG", // DNS-O-Matic
                    "http://www.dnspark.com/visitors/update.html?mx=ON&mxpri=5&myip=%ip%&hostname=%hostname%", // DNSPark
                    "https://www.dtdns.com/api/autodns.cfm?id=%hostname%&pw=%password%&ip=%ip%&client=dd-wrt", // DtDNS
                    "https://members.dyndns.org/nic/update?hostname=%hostname%&myip=%ip%&wildcard=NOCHG&mx=NOCHG&backmx=NOCHG", // DynDNS
                    "https://members.easydns.com/dyn/dyndns.php?hostname=%hostname%&myip=%ip%", // easyDNS
                    "http://dynamic.name-services.com/interface.asp?command=setdnshost&zone=%hostname%&domainpassword=%password%&address=%ip%", // eNom
                    "http://dyn.dns.he.net/nic/update?hostname=%hostname%&myip=%ip%", // HE.net
                    "https://svc.joker.com/nic/update?username=%username%&password=%password%&myip=%ip%&hostname=%hostname%", // Joker
                    "https://dynamicdns.park-your-domain.com/update?host=%hostname%&domain=%hostname%&password=%password%&ip=%ip%", // Namecheap
                    "https://dynupdate.no-ip.com/nic/update?hostname=%hostname%&myip=%ip%", // No-IP
                    "https://dynamic.zoneedit.com/auth/dynamic.html?host=%hostname%&dnsto=%ip%" // ZoneEdit
            };

            // The picker starts with the built-in list but stays hidden until
            // populateServiceSpinner runs.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, values);
            adapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOfServices.setAdapter(adapter);
            spinnerOfServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the very first event is swallowed; every later selection event goes on
                    // to the lookup below.
                    if (spinner_ignore_init_count == 0) {
                        spinner_ignore_init_count++;
                        return;
                    }
                    // Matches on the label shown rather than the position, then reads the template
                    // at the matching index; for example, picking the entry at index 3 copies
                    // values2[3] into the URL field. The placeholder maps to 'custom' and leaves
                    // the URL as typed.
                    TextView thetextview = (TextView) view;
                    for (int x = 0; x < values.length; x++) {
                        if (values[x].equals(thetextview.getText())) {
                            if (!values2[x].equals("custom"))
                                url_EditText.setText(values2[x]);
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinnerOfServices.setVisibility(View.GONE);
            ll.addView(spinnerOfServices);

            loadingText = vf.createTextView(getActivity(), "loading...");
            loadingText.setVisibility(View.VISIBLE);
            ll.addView(loadingText);
            //predefined ddns services

            url_EditText = vf.createEditText(getActivity(), servers._dydns_url);
            ll.addView(url_EditText);

            Button bttn_h = vf.createWeightedButton(getActivity());
            bttn_h.setText("Help");
            bttn_h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NetworkUtils.showAlert(getActivity(), "Information", "Fill in your own dynamic dns update url or select one from the predefined list. If you know a dynamic dns service we havn't included yet just let us know through support@mail.example\n\nThe following variables will be replaced with their corresponding value in the URL:\n%hostname%\n%username%\n%password%\n%name%\n%ip%\n%devicemodel%\n%device%");
                }
            });
            ll.addView(bttn_h);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "Update every (minutes)"));
            // Interval field created with the bounds 1 and 999999 minutes and filled with the
            // saved value.
            timeout_EditText = vf.createRangeIntEdit(getActivity(), servers._dydns_timeout_min, 1, 999999);
            ll.addView(timeout_EditText);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "Hostname"));
            hostname_EditText = vf.createEditText(getActivity(), servers._dydns_hostname);
            ll.addView(hostname_EditText);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "Username"));
            username_EditText = vf.createEditText(getActivity(), servers._dydns_username);
            ll.addView(username_EditText);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "Password"));
            password_EditText = vf.createEditText(getActivity(), servers._dydns_password);
            // Masks the password as it is typed.
            password_EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ll.addView(password_EditText);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "More"));
            updateevenwithoutchange_CheckBox = vf.createCheckBox(getActivity(), "Send update even if IP did not change", servers._dydn_updateevenwithoutchange);
            ll.addView(updateevenwithoutchange_CheckBox);
            uselocalip_CheckBox = vf.createCheckBox(getActivity(), "Update with local IP instead of public IP", servers._dydn_uselocalip);
            ll.addView(uselocalip_CheckBox);
            enablesslverification_CheckBox = vf.createCheckBox(getActivity(), "Enable SSL certificate verification (when SSL is used)", servers._dydn_enablesslverification);
            // Shows an explanation on every toggle, whether the option is being turned on or off.
            enablesslverification_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        NetworkUtils.showAlert(getActivity(), "Information", "Enabling this option will cause your Android device to check the SSL certificate from the server. This is very secure, however, if your device does not have the certificate trusted or the server does not have a valid certificate this might give an error.");
                    else
                        NetworkUtils.showAlert(getActivity(), "Information", "Disabling this option is unsecure but will make sure that the connection cannot fail because of a wrong SSL certificate.");
                }
            });
            ll.addView(enablesslverification_CheckBox);
            updateonwifichange_CheckBox = vf.createCheckBox(getActivity(), "Update when connectivity changes (for example WIFI)", servers._dydn_updateonwifichange);
            ll.addView(updateonwifichange_CheckBox);
            ll.addView(vf.createSpacer(getActivity()));

            ll.addView(vf.createSectionHeader(getActivity(), "Custom IP"));
            enablecustomip_CheckBox = vf.createCheckBox(getActivity(), "Set a custom IP", servers._dydns_custom_enablecustip);
            ll.addView(enablecustomip_CheckBox);
            // Shows or hides the custom IP block; validateSpecificTab relies on this visibility to
            // decide whether the IP is required.
            enablecustomip_CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        addOwnIpLayout.setVisibility(View.VISIBLE);
                    else
                        addOwnIpLayout.setVisibility(View.GONE);
                }
            });

            addOwnIpLayout.addView(vf.createSpacer(getActivity()));

            TextView ll1_txt1 = vf.createTextView(getActivity(), "IP");
            addOwnIpLayout.addView(ll1_txt1);

            customip_EditText = vf.createEditText(getActivity(), servers._dydns_custom_ip);
            addOwnIpLayout.addView(customip_EditText);

            Button ll1_bttn_h = vf.createWeightedButton(getActivity());
            ll1_bttn_h.setText("Help");
            ll1_bttn_h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NetworkUtils.showAlert(getActivity(), "Information", "You can enter an IP or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%");
                }
            });
            addOwnIpLayout.addView(ll1_bttn_h);
            ll.addView(addOwnIpLayout);
            // Applies the saved flag on first build, because the listener only reacts to later
            // changes.
            if (!servers._dydns_custom_enablecustip)
                addOwnIpLayout.setVisibility(View.GONE);

            // Test now is always created but is only added to the form when there is no connection
            // info.
            Button bttn = vf.createWeightedButton(getActivity());
            bttn.setText("Test now");
            bttn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view2) {
                    // validateSpecificTab returns true on an error, after showing its alert, so
                    // the test is not started.
                    if (validateSpecificTab())
                        return;

                    // Dialog and receiver are set up before the update starts, so early log lines
                    // reach the dialog.
                    showTestDialog(getActivity());
                    // The test uses a separate record, so the edited one is not changed by
                    // testing; it logs everything and carries the fixed test id.
                    DataSaveServers ssss = new DataSaveServers();
                    ssss.general_servertype = servers.general_servertype;
                    ssss.general_logging = "all";
                    ssss.general_uniqueid = testUniqueId;
                    // Short id and number come from DataSaveUtils, which works from the existing
                    // servers list.
                    ssss.general_uniqueid_short = DataSaveUtils.generateMiniShortId(serverMiniList);
                    ssss.general_uniqueid_number = DataSaveUtils.nextMiniNumber(serverMiniList);
                    ssss.general_name = "TEST DyDNS";

                    // Fills the test record from the current form, not from the saved values.
                    ssss = applySpecificSettings(ssss);

                    // Each click builds a new test object, overwrites testServer and calls
                    // update() on it.
                    testServer = new DynDnsThread(getActivity(), settings, ssss);
                    testServer.update();
                }
            });

            if (connectInfo == null) {
                ll.addView(vf.createSpacer(getActivity()));
                ll.addView(vf.createSectionHeader(getActivity(), "Test"));
                ll.addView(bttn);
            }

            // Starts the fetch last, so every widget that populateServiceSpinner touches already
            // exists.
            loadDdnsServices();

            return ll1;
        }

        /**
         * Fetches the service list off the main thread. Each outcome ends by posting
         * populateServiceSpinner to the UI thread, using the built-in lists when the fetch fails.
         */
        public void loadDdnsServices() {
            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        LocationClient.ApiResponse response = ddnsServiceLoader.fetchLocation("internet.ddnsservices");
                        // On an unsuccessful response both branches keep the built-in lists,
                        // whether or not the body parses as JSON.
                        if (!response.isSuccess()) {
                            JSONObject jso = response.parseJson();
                            if (jso == null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        populateServiceSpinner();
                                    }
                                });
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    populateServiceSpinner();
                                }
                            });
                            return;
                        }
                        // The new lists start with the same placeholder pair, so index 0 still
                        // means no template.
                        JSONArray jsa = response.getDataArray();
                        //use the data in the response
                        ArrayList<String> valueList = new ArrayList<>();
                        ArrayList<String> valueList2 = new ArrayList<>();
                        valueList.add("--Select predefined--");
                        valueList2.add("custom");
                        // Each array entry gives its 'key' as the label and its 'value' as the
                        // template; a missing or non-string field throws and sends control to the
                        // catch.
                        for (int i = 0; i < jsa.length(); i++) {
                            JSONObject innerObj = jsa.getJSONObject(i);
                            valueList.add((String) innerObj.get("key"));
                            valueList2.add((String) innerObj.get("value"));
                        }
                        // The fields are replaced only after the whole array has parsed, so a bad
                        // entry leaves the built-in lists in place.
                        values = valueList.toArray(new String[0]);
                        values2 = valueList2.toArray(new String[0]);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                populateServiceSpinner();
                            }
                        });
                    } catch (Exception e) {
                        // If the fragment is already detached, getActivity() returns null and this
                        // nested try swallows the failure, which leaves the picker hidden.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        populateServiceSpinner();
                                    } catch (Exception | Error e3) {
                                    }
                                }
                            });
                        } catch (Exception | Error e2) {
                        }
                    }
                }
            });
            thread.start();
        }

        /**
         * Must run on the UI thread, and each caller posts it there. Rebinds the picker to the
         * current values and selects the placeholder, then shows the picker in place of the
         * loading text.
         */
        public void populateServiceSpinner() {
            // INIT ALL DDNS SERVICES IN SPINNER
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOfServices.setAdapter(adapter);

            spinnerOfServices.setSelection(0);
            // INIT ALL DDNS SERVICES IN SPINNER

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Already on the UI thread, so runOnUiThread runs this at once.
                    loadingText.setVisibility(View.GONE);
                    spinnerOfServices.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Compares trimmed field text and checkbox states with the loaded record and reports the
         * first difference. An unparsable interval falls back to the saved value, so a stored 5
         * with 'abc' in the field counts as unchanged; any exception reports no change.
         */
        public boolean hasSpecificChanges() {

            int timeout = servers._dydns_timeout_min;
            try {
                timeout = Integer.parseInt(timeout_EditText.getText().toString());
            } catch (Exception e) {
            }


            try {
                if (!url_EditText.getText().toString().trim().equals(servers._dydns_url) ||
                        timeout != servers._dydns_timeout_min ||
                        !hostname_EditText.getText().toString().trim().equals(servers._dydns_hostname) ||
                        !username_EditText.getText().toString().trim().equals(servers._dydns_username) ||
                        !password_EditText.getText().toString().trim().equals(servers._dydns_password) ||
                        uselocalip_CheckBox.isChecked() != servers._dydn_uselocalip ||
                        enablesslverification_CheckBox.isChecked() != servers._dydn_enablesslverification ||
                        updateevenwithoutchange_CheckBox.isChecked() != servers._dydn_updateevenwithoutchange ||
                        updateonwifichange_CheckBox.isChecked() != servers._dydn_updateonwifichange ||
                        enablecustomip_CheckBox.isChecked() != servers._dydns_custom_enablecustip ||
                        !customip_EditText.getText().toString().trim().equals(servers._dydns_custom_ip)
                ) {
                    return true;
                }
            } catch (Exception e2) {
            }

            return false;
        }

        /**
         * Returns true on the first problem, after showing its alert: an empty URL, an interval
         * below 1, or an empty custom IP while that field is shown. An unparsable interval takes
         * the loaded value, so an empty field passes when 10 is stored but fails when 0 is.
         */
        public boolean validateSpecificTab() {
            try{
                // VALIDATION GOES HERE
                if (url_EditText.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to add server url on the 'Specific' tab.");
                    return true;
                }

                int timeout = servers._dydns_timeout_min;
                try {
                    timeout = Integer.parseInt(timeout_EditText.getText().toString());
                } catch (Exception e) {
                }
                if (timeout < 1) {
                    NetworkUtils.showAlert(getActivity(), "Error", "The timeout needs to be at least one minute on the 'Specific' tab.");
                    return true;
                }

                // isShown is false while the custom IP block is hidden, so the IP is only required
                // when its checkbox is on.
                if (customip_EditText.isShown()) {
                    if (customip_EditText.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to add a custom IP on the 'Specific' tab.");
                        return true;
                    }
                }
                // VALIDATION GOES HERE
            }catch(Exception e){
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " +e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Writes the form into the record passed in, which is either the edited record or the test
         * record, and returns that same object. The parameter hides the field, hence the
         * this.servers fallback. All text is trimmed, the password included, and an exception part
         * way through leaves the earlier fields already written.
         */
        public DataSaveServers applySpecificSettings(DataSaveServers servers) {

            // falls back to this tab's loaded value, not the target's
            int timeout = this.servers._dydns_timeout_min;
            try {
                timeout = Integer.parseInt(timeout_EditText.getText().toString());
            } catch (Exception e) {
            }

            try {
                servers._dydns_url = url_EditText.getText().toString().trim();
                servers._dydns_timeout_min = timeout;
                servers._dydns_hostname = hostname_EditText.getText().toString().trim();
                servers._dydns_username = username_EditText.getText().toString().trim();
                servers._dydns_password = password_EditText.getText().toString().trim();
                servers._dydn_uselocalip = uselocalip_CheckBox.isChecked();
                servers._dydn_enablesslverification = enablesslverification_CheckBox.isChecked();
                servers._dydn_updateevenwithoutchange = updateevenwithoutchange_CheckBox.isChecked();
                servers._dydn_updateonwifichange = updateonwifichange_CheckBox.isChecked();
                servers._dydns_custom_enablecustip = enablecustomip_CheckBox.isChecked();
                servers._dydns_custom_ip = customip_EditText.getText().toString().trim();
            } catch (Exception e) {
            }

            return servers;
        }

    }
}
