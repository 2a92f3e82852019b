/*
 * Builds the editor screen for one PHP server record. An activity hosts five tabs in a ViewPager,
 * and two nested fragments build the PHP and MSMTP forms in code. The activity takes a
 * DataSaveServers record, plus connection info, a server list and settings, from the intent or
 * saved state. It fills defaults for a new record and hands the same bundle to every tab. Each
 * form fragment copies the record into widgets and offers validate, hasChanges and saveTo. On
 * save, the activity finds each tab's fragment by pager position, validates all of them, has each
 * write into its record, and returns that record as the activity result.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * The record under edit lives in servers. Fragments receive it through their arguments bundle, and
 * edits stay in the form widgets until save() has every tab write back into this activity's
 * servers.
 */
public class viewServerPHP extends androidx.appcompat.app.AppCompatActivity {
    PrefsStore prefs;
    TabPagerAdapter tabAdapter;
    ViewPager pager;
    /**
     * serverTitle is passed to setTitle in onCreate. serverType is stamped onto a newly created
     * record and returned with the result under _servertype.
     */
    String serverTitle = "PHP Server";
    String serverType = "php1";

    /**
     * Used only for the architecture warning in onCreate, whose dialog exposes the
     * dontShowAgainBox that the Continue button reads.
     */
    ServerBrowser fileBrowser = new ServerBrowser();

    /**
     * Form for the PHP tab. Data flows one way at build time, from the servers record into
     * widgets, and back only through saveTo. validate and hasChanges read the widgets and compare
     * them with the record captured in onCreate.
     */
    public static class PhpConfigFragment extends Fragment {
        ViewFactory formFactory = new ViewFactory();
        /**
         * This browser instance belongs to this fragment; BrowsePhpConfigClick rewires its
         * mainList each time the dialog is opened.
         */
        ServerBrowser fileBrowser = new ServerBrowser();

        /**
         * Holds the dialog returned by show() so the list click and Cancel handlers can dismiss
         * it; each Browse click replaces it.
         */
        AlertDialog browseDialog = null;

        /**
         * A non-null connectInfo switches the root warning to its _info_isrooted flag, disables
         * the config path field, and is passed on to the file browser.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        /**
         * List of other saved servers, used only to build the MySQL server picker.
         */
        ArrayList<DataSaveServersMini> miniServers = null;

        /**
         * detailsLayout holds only the enable checkbox and is never made visible in this class.
         * The checkbox value still round-trips through validate, hasChanges and saveTo, while
         * settingsLayout holds every other section.
         */
        LinearLayout detailsLayout;
        CheckBox enablePhpCheck;

        LinearLayout settingsLayout;
        CheckBox useRootCheck;
        CheckBox cleanStartCheck;
        CheckBox customConfigCheck;
        EditText configPathField;
        LinearLayout configLayout;
        CheckBox customCommandCheck;
        EditText commandField;
        LinearLayout commandLayout;
        CheckBox dnsCustomCheck;
        EditText dns1Field, dns2Field;
        LinearLayout dnsLayout;

        LinearLayout mysqlLayout;
        Spinner mysqlTypeSpinner;
        /**
         * mysqlTypeValues and mysqlTypeLabels are parallel: spinner position i shows label i and
         * stores value i.
         */
        String[] mysqlTypeValues;
        String[] mysqlTypeLabels;

        LinearLayout mysqlServerLayout;
        Spinner mysqlServerSpinner;
        /**
         * Parallel arrays built in onCreateView; index 0 is always the none entry.
         */
        String[] mysqlServerLabels;
        String[] mysqlServerIds;

        LinearLayout socketLayout;
        EditText socketPathField;

        // the first selection callback comes from setting up the spinner and is skipped
        int selectionSkips = 0;

        /**
         * Builds the whole form in code: a root layout wraps a scroll view whose padded inner
         * layout receives the sections. Each optional block lives in its own layout so a checkbox
         * listener can toggle it with setVisibility. Each block's starting visibility is set by
         * hand from the matching servers flag, because the listeners are attached after the
         * widgets are created. servers and miniServers are dereferenced without checks, relying on
         * onCreate having replaced nulls with defaults.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout ll1 = formFactory.createVerticalLayout(getActivity());

            ScrollView sv1 = formFactory.createScrollView(getActivity());

            LinearLayout ll2 = formFactory.createVerticalLayout(getActivity());
            // 10 dp of left and right padding, converted to pixels by NetworkUtils.dpToPx; top and
            // bottom stay 0.
            ll2.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv1.addView(ll2);

            ll1.addView(sv1);

            // All section containers are created up front because the listeners registered below
            // refer to layouts that are only filled later.
            detailsLayout = formFactory.createVerticalLayout(getActivity());
            configLayout = formFactory.createVerticalLayout(getActivity());
            settingsLayout = formFactory.createVerticalLayout(getActivity());
            commandLayout = formFactory.createVerticalLayout(getActivity());
            dnsLayout = formFactory.createVerticalLayout(getActivity());
            mysqlLayout = formFactory.createVerticalLayout(getActivity());
            mysqlServerLayout = formFactory.createVerticalLayout(getActivity());
            socketLayout = formFactory.createVerticalLayout(getActivity());

            detailsLayout.addView(formFactory.createSectionHeader(getActivity(), "General"));

            // The checkbox starts at the stored value. Its listener only changes the visibility of
            // settingsLayout; nothing is written to servers until saveTo.
            enablePhpCheck = formFactory.createCheckBox(getActivity(), "Enable PHP server", servers._php_enable);
            detailsLayout.addView(enablePhpCheck);
            enablePhpCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        settingsLayout.setVisibility(View.GONE);
                    } else {
                        settingsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Mirrors the listener once at build time, since the stored state was applied before
            // the listener existed.
            if (!servers._php_enable)
                settingsLayout.setVisibility(View.GONE);

            detailsLayout.addView(formFactory.createSpacer(getActivity()));

            // Hidden here and never shown again, so the enable checkbox stays off screen.
            detailsLayout.setVisibility(View.GONE);
            ll2.addView(detailsLayout);

            settingsLayout.addView(formFactory.createSectionHeader(getActivity(), "Settings"));

            useRootCheck = formFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._php_useroot);
            settingsLayout.addView(useRootCheck);
            useRootCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) return;
                    // Returns without a warning in two cases: connectInfo is null and RootUtils
                    // reports the device rooted, or connectInfo is present with _info_isrooted
                    // true. For example, a null connectInfo on an unrooted device gives (false ||
                    // false), and the alert shows. Unchecking returns first, so unchecking
                    // never warns.
                    if ((connectInfo != null || RootUtils.isDeviceRooted(getActivity())) && (connectInfo == null || connectInfo._info_isrooted))
                        return;
                    NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                }
            });

            cleanStartCheck = formFactory.createCheckBox(getActivity(), "Clean all during start (log, temp, etc)", servers._php_cleanallduringstart);
            settingsLayout.addView(cleanStartCheck);
            cleanStartCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Informational only: the alert appears when the box is checked, and
                    // unchecking changes nothing but the box.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "With this option enabled the server will remove all temporary files automatically when the server is started This includes sessions, log, etc.");
                    }
                }
            });
            settingsLayout.addView(formFactory.createSpacer(getActivity()));

            settingsLayout.addView(formFactory.createSectionHeader(getActivity(), "Start command"));

            customCommandCheck = formFactory.createCheckBox(getActivity(), "Set custom start command", servers._php_customstartcommand_enable);
            settingsLayout.addView(customCommandCheck);
            customCommandCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The command field is shown only while the box is checked. Its text is kept
                    // while hidden and is still saved and compared.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
                        commandLayout.setVisibility(View.VISIBLE);
                    } else {
                        commandLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Starts from the stored command. New records carry the template set in the activity's
            // onCreate, with %port% and %locationconfig% placeholders.
            commandField = formFactory.createEditText(getActivity(), servers._php_customstartcommand_data);
            commandLayout.addView(commandField);
            settingsLayout.addView(commandLayout);
            if (!servers._php_customstartcommand_enable)
                commandLayout.setVisibility(View.GONE);


            settingsLayout.addView(formFactory.createSpacer(getActivity()));

            settingsLayout.addView(formFactory.createSectionHeader(getActivity(), "Config"));

            customConfigCheck = formFactory.createCheckBox(getActivity(), "Set custom location config file PHP", servers._php_customlocationconfig_enable);
            settingsLayout.addView(customConfigCheck);
            customConfigCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The alert text depends on the new state and appears on every change,
                    // unchecking included; the path block is toggled after it.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPort\nBacklog\nListen on network interface\nUse root for internal port forwarding\nLog location\nDir listing\nPHPMyAdmin\nPHPSysInfo\nPHPFileManager\nServer tag\nDocument root");
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    }

                    if (isChecked) {
                        configLayout.setVisibility(View.VISIBLE);
                    } else {
                        configLayout.setVisibility(View.GONE);
                    }
                }
            });
            configLayout.addView(formFactory.createSpacer(getActivity()));

            configLayout.addView(formFactory.createTextView(getActivity(), "PHP config location"));

            // Browse fills this field. When connectInfo is set, the field is disabled at the end
            // of onCreateView, and Browse then sets it through setText.
            configPathField = formFactory.createEditText(getActivity(), servers._php_customlocationconfig_data);
            configLayout.addView(configPathField);

            Button button5 = formFactory.createWeightedButton(getActivity());
            button5.setText("Browse");
            // BrowsePhpConfigClick is an inner class, so it reaches this fragment's servers,
            // connectInfo, fileBrowser and configPathField directly.
            button5.setOnClickListener(new BrowsePhpConfigClick());
            configLayout.addView(button5);

            settingsLayout.addView(configLayout);
            if (!servers._php_customlocationconfig_enable)
                configLayout.setVisibility(View.GONE);

            settingsLayout.addView(formFactory.createSpacer(getActivity()));

            settingsLayout.addView(formFactory.createSectionHeader(getActivity(), "DNS settings"));

            dnsCustomCheck = formFactory.createCheckBox(getActivity(), "Set custom DNS servers", servers._php_dnsgeneral_custom);
            settingsLayout.addView(dnsCustomCheck);
            dnsCustomCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        dnsLayout.setVisibility(View.VISIBLE);
                    } else {
                        dnsLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Two DNS fields; validate rejects an empty value in either one while the custom DNS
            // box is checked.
            dns1Field = formFactory.createEditText(getActivity(), servers._php_dnsgeneral_address1);
            dnsLayout.addView(dns1Field);

            dns2Field = formFactory.createEditText(getActivity(), servers._php_dnsgeneral_address2);
            dnsLayout.addView(dns2Field);

            settingsLayout.addView(dnsLayout);
            if (!servers._php_dnsgeneral_custom)
                dnsLayout.setVisibility(View.GONE);

            mysqlLayout.addView(formFactory.createSpacer(getActivity()));
            mysqlLayout.addView(formFactory.createSectionHeader(getActivity(), "Use MySQL socket"));

            // Both MySQL sub-blocks start hidden; the selection loop below reveals the one that
            // matches the stored type.
            mysqlServerLayout.setVisibility(View.GONE);
            socketLayout.setVisibility(View.GONE);

            // Position 7 maps the label Select MySQL server to mysql_server_selected, and position
            // 8 maps Custom to custom. Only these two values reveal a sub-block; every other value
            // hides both.
            mysqlTypeLabels = new String[]{"Disabled", "Use first created MySQL server", "Use last created MySQL server", "Use first modified MySQL server", "Use last modified MySQL server", "Use first started MySQL server", "Use last started MySQL server", "Select MySQL server", "Custom"};
            mysqlTypeValues = new String[]{"disabled", "mysql_server_created_first", "mysql_server_created_last", "mysql_server_modified_first", "mysql_server_modified_last", "mysql_server_started_first", "mysql_server_started_last", "mysql_server_selected", "custom"};
            mysqlTypeSpinner = formFactory.createSpinner(getActivity(), mysqlTypeLabels);

            mysqlLayout.addView(mysqlTypeSpinner);
            // Picks which MySQL sub-block is visible from the value at the chosen position. The
            // first callback, which the spinner delivers after setup, is dropped through
            // selectionSkips, so the visibility set by the loop below stands.
            mysqlTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    try {
                        // Only the first callback for this fragment instance is skipped; every
                        // later selection passes through.
                        if (selectionSkips == 0) {
                            selectionSkips++;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // mysql_server_selected shows the server picker, custom shows the socket
                        // path field, and anything else hides both.
                        if (mysqlTypeValues[position].equals("mysql_server_selected")) {
                            mysqlServerLayout.setVisibility(View.VISIBLE);
                            socketLayout.setVisibility(View.GONE);
                        } else if (mysqlTypeValues[position].equals("custom")) {
                            mysqlServerLayout.setVisibility(View.GONE);
                            socketLayout.setVisibility(View.VISIBLE);
                        } else {
                            mysqlServerLayout.setVisibility(View.GONE);
                            socketLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Finds the stored type in mysqlTypeValues and selects its position. Visibility is
            // applied here directly because the listener ignores the first callback. If the stored
            // type matches nothing, for example null, the spinner keeps position 0 (disabled) and
            // both sub-blocks stay hidden.
            for (int i = 0; i != mysqlTypeValues.length; i++) {
                if (!mysqlTypeValues[i].equals(servers._php_mysql_type))
                    continue;
                mysqlTypeSpinner.setSelection(i);
                if (mysqlTypeValues[i].equals("mysql_server_selected")) {
                    mysqlServerLayout.setVisibility(View.VISIBLE);
                    socketLayout.setVisibility(View.GONE);
                } else if (mysqlTypeValues[i].equals("custom")) {
                    mysqlServerLayout.setVisibility(View.GONE);
                    socketLayout.setVisibility(View.VISIBLE);
                } else {
                    mysqlServerLayout.setVisibility(View.GONE);
                    socketLayout.setVisibility(View.GONE);
                }
                break;
            }

            mysqlServerLayout.addView(formFactory.createSpacer(getActivity()));
            mysqlServerLayout.addView(formFactory.createTextView(getActivity(), "Select MySQL server"));

            // Labels and ids are appended in step so one picker position indexes both arrays.
            ArrayList<String> mysqlServerLabelsT = new ArrayList<String>();
            ArrayList<String> mysqlServerIdsT = new ArrayList<String>();

            // validate treats this none entry as no choice when the type is mysql_server_selected.
            mysqlServerLabelsT.add("None");
            mysqlServerIdsT.add("none");

            // A record whose own type contains mysql can point at itself through server_this.
            if (servers.general_servertype.contains("mysql")) {
                mysqlServerLabelsT.add("This server");
                mysqlServerIdsT.add("server_this");
            }
            // Adds every other MySQL-type server by name and unique id, skipping the entry that
            // has this record's id. Example: two MySQL servers A and B, plus this PHP record, give
            // the ids none, A, B.
            for (DataSaveServersMini mini : miniServers) {
                if (!mini.general_servertype.contains("mysql"))
                    continue;
                if (mini.general_uniqueid.equals(servers.general_uniqueid))
                    continue;
                mysqlServerLabelsT.add(mini.general_name);
                mysqlServerIdsT.add(mini.general_uniqueid);
            }
            // toArray with a zero-length array allocates a String[] of the right size.
            mysqlServerLabels = mysqlServerLabelsT.toArray(new String[0]);
            mysqlServerIds = mysqlServerIdsT.toArray(new String[0]);

            mysqlServerSpinner = formFactory.createSpinner(getActivity(), mysqlServerLabels);
            mysqlServerLayout.addView(mysqlServerSpinner);

            // Selects the stored server id. If that id is no longer listed, for example a removed
            // server, position 0 (none) stays selected, and hasChanges then reports a change
            // because none differs from the stored id.
            for (int i = 0; i != mysqlServerIds.length; i++) {
                if (!mysqlServerIds[i].equals(servers._php_mysql_server))
                    continue;
                mysqlServerSpinner.setSelection(i);
                break;
            }

            mysqlLayout.addView(mysqlServerLayout);

            socketLayout.addView(formFactory.createSpacer(getActivity()));
            socketLayout.addView(formFactory.createTextView(getActivity(), "MySQL socket path"));
            socketPathField = formFactory.createEditText(getActivity(), servers._php_mysql_custom_socketpath);
            socketLayout.addView(socketPathField);
            mysqlLayout.addView(socketLayout);

            // When this record's own type contains mysql, the whole MySQL socket section is
            // hidden, although its widgets are still built, compared and saved.
            if(servers.general_servertype.contains("mysql"))
                mysqlLayout.setVisibility(View.GONE);
            settingsLayout.addView(mysqlLayout);

            ll2.addView(settingsLayout);

            // With connectInfo present, the config path can't be typed; Browse still sets it
            // through setText.
            if (connectInfo != null) {
                configPathField.setEnabled(false);
            }

            return ll1;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Reads the record, connectInfo and server list from the bundle that getArguments() returns, under
         * the keys the activity writes, and casts each one. A missing key gives null and a failed
         * cast is swallowed. Afterwards servers and miniServers are replaced with empty defaults
         * so onCreateView never sees null, while connectInfo may stay null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    miniServers = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                }
            } catch (Exception e) {
            }

            if (servers == null)
                servers = new DataSaveServers();
            if (miniServers == null)
                miniServers = new ArrayList<DataSaveServersMini>();
        }

        /**
         * Returns true when a problem is found, after showing an alert that names it, and false
         * when the tab is valid; callers save only on false. Checks run in order and stop at the
         * first failure. Only the start command check depends on enablePhpCheck; the others apply
         * whatever its state. Any exception, such as a spinner position outside its array, is
         * shown and counts as invalid.
         */
        public boolean validate() {
            try {
                if (enablePhpCheck.isChecked() && customCommandCheck.isChecked() && commandField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command for php on the 'PHP' specific tab.");
                    return true;
                } else if (customConfigCheck.isChecked() && configPathField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location on the 'PHP' specific tab.");
                    return true;
                } else if (dnsCustomCheck.isChecked() && (dns1Field.getText().toString().trim().equals("") || dns2Field.getText().toString().trim().equals(""))) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid DNS server on the 'PHP' specific tab.");
                    return true;
                } else if (mysqlTypeValues[mysqlTypeSpinner.getSelectedItemPosition()].equals("mysql_server_selected") && mysqlServerIds[mysqlServerSpinner.getSelectedItemPosition()].equals("none")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid MySQL server on the 'PHP' specific tab.");
                    return true;
                } else if (mysqlTypeValues[mysqlTypeSpinner.getSelectedItemPosition()].equals("custom") && socketPathField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid MySQL socket path on the 'PHP' specific tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'PHP' specific tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares every widget with the field it was loaded from, trimming text first, and
         * returns true at the first difference. A stored null text value never equals the widget
         * text, so it always counts as a change. Any exception is swallowed and reported as no
         * change.
         */
        public boolean hasChanges() {
            try {
                if (
                        enablePhpCheck.isChecked() != servers._php_enable
                                || useRootCheck.isChecked() != servers._php_useroot
                                || cleanStartCheck.isChecked() != servers._php_cleanallduringstart
                                || customConfigCheck.isChecked() != servers._php_customlocationconfig_enable
                                || !configPathField.getText().toString().trim().equals(servers._php_customlocationconfig_data)
                                || customCommandCheck.isChecked() != servers._php_customstartcommand_enable
                                || !commandField.getText().toString().trim().equals(servers._php_customstartcommand_data)
                                || dnsCustomCheck.isChecked() != servers._php_dnsgeneral_custom
                                || !dns1Field.getText().toString().trim().equals(servers._php_dnsgeneral_address1)
                                || !dns2Field.getText().toString().trim().equals(servers._php_dnsgeneral_address2)
                                || !mysqlTypeValues[mysqlTypeSpinner.getSelectedItemPosition()].equals(servers._php_mysql_type)
                                || !mysqlServerIds[mysqlServerSpinner.getSelectedItemPosition()].equals(servers._php_mysql_server)
                                || !socketPathField.getText().toString().trim().equals(servers._php_mysql_custom_socketpath)
                        )
                    return true;
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Writes widget values into the record passed in, which shadows the fragment's own servers
         * field, and returns that same object. Text is trimmed so it matches what hasChanges
         * compares. An exception stops at the failing field, and fields set before it keep their
         * new values.
         */
        public DataSaveServers saveTo(DataSaveServers servers) {
            try {
                servers._php_enable = enablePhpCheck.isChecked();
                servers._php_useroot = useRootCheck.isChecked();
                servers._php_cleanallduringstart = cleanStartCheck.isChecked();
                servers._php_customlocationconfig_enable = customConfigCheck.isChecked();
                servers._php_customlocationconfig_data = configPathField.getText().toString().trim();
                servers._php_customstartcommand_enable = customCommandCheck.isChecked();
                servers._php_customstartcommand_data = commandField.getText().toString().trim();
                servers._php_dnsgeneral_custom = dnsCustomCheck.isChecked();
                servers._php_dnsgeneral_address1 = dns1Field.getText().toString().trim();
                servers._php_dnsgeneral_address2 = dns2Field.getText().toString().trim();

                servers._php_mysql_type = mysqlTypeValues[mysqlTypeSpinner.getSelectedItemPosition()];
                servers._php_mysql_server = mysqlServerIds[mysqlServerSpinner.getSelectedItemPosition()];
                servers._php_mysql_custom_socketpath = socketPathField.getText().toString().trim();
            } catch (Exception e) {
            }

            return servers;
        }

        /**
         * Opens this fragment's browser as a save-file dialog seeded with the default name
         * phpconfig.ini, and routes the chosen path into configPathField.
         */
        final class BrowsePhpConfigClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The start location comes from the stored record, not from the text currently in
                // configPathField.
                AlertDialog.Builder ad = fileBrowser.createSaveFileDialog(getActivity(), "Save", "phpconfig.ini", null, servers._php_customlocationconfig_data, connectInfo);

                // Replaces the list's click handler each time the dialog is built, so only the
                // latest dialog's behaviour applies.
                fileBrowser.mainList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DataOther des = fileBrowser.fileItems.get(position);

                        // A folder is entered in place and the dialog stays open.
                        if (!des._filelist_file_isfile) {
                            try {
                                // Navigates using the item's own path, and falls back to the
                                // filePaths entry at the same position if that throws.
                                fileBrowser.browseFolder(des._filelist_file_path);
                            } catch (Exception e) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            // Picking a file ends the browse: its path fills the field and the
                            // stored dialog is dismissed.
                            String file = fileBrowser.filePaths.get(position);

                            configPathField.setText(file);
                            if (browseDialog != null) browseDialog.dismiss();
                        }
                    }
                });

                ad.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The target path is the browser's current directory and the typed name
                        // joined as plain strings, with no separator inserted between them.
                        String n1 = fileBrowser.filenameField.getText().toString();
                        String oldPhpConfigLoc = fileBrowser.getCurrentDir() + n1;

                        configPathField.setText(oldPhpConfigLoc);
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (browseDialog != null) browseDialog.dismiss();
                    }
                });
                // show() returns the live AlertDialog, kept so the handlers above can dismiss it;
                // the Save here button closes the dialog through the usual AlertDialog behaviour.
                browseDialog = ad.show();
            }
        }
    }

    /**
     * Form for the mail-sending tab, with the same lifecycle as PhpConfigFragment: onCreate loads the
     * record, onCreateView builds the widgets and saveTo writes back. It has two Browse buttons,
     * for the log path and the config path, and a type spinner that shows or hides the
     * credentials.
     */
    public static class MsmtpConfigFragment extends Fragment {
        ViewFactory formFactory = new ViewFactory();
        ServerBrowser fileBrowser = new ServerBrowser();

        /**
         * When connectInfo is present it disables both path fields and is forwarded to the file
         * browser; unlike the PHP tab, this fragment reads no server list.
         */
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        // the first selection callback comes from setting up the spinner and is skipped
        int selectionSkips = 0;

        LinearLayout detailsLayout;
        CheckBox msmtpEnableCheck;
        CheckBox extensiveLogCheck;
        Spinner typeSpinner;
        String[] typeValues;
        String[] typeLabels;
        /**
         * The username, password and from fields live in credentialsLayout; validate checks them
         * only while they are visible on screen.
         */
        LinearLayout credentialsLayout;
        EditText usernameField, passwordField, fromField;

        CheckBox customLogCheck;
        EditText logPathField;
        LinearLayout logLayout;

        CheckBox customConfigCheck;
        EditText configPathField;
        LinearLayout configLayout;

        CheckBox dnsCustomCheck;
        EditText dns1Field, dns2Field;
        LinearLayout dnsLayout;

        /**
         * Shared by both Browse handlers; each open overwrites it with the dialog that handler
         * shows.
         */
        AlertDialog browseDialog = null;

        /**
         * The enable checkbox sits directly in the padded layout, and every other setting lives in
         * detailsLayout, which that checkbox shows or hides. Starting visibilities are copied from
         * the stored flags because the listeners are attached after the widgets exist.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout ll1 = formFactory.createVerticalLayout(getActivity());

            ScrollView sv1 = formFactory.createScrollView(getActivity());

            LinearLayout ll2 = formFactory.createVerticalLayout(getActivity());
            ll2.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            sv1.addView(ll2);

            ll1.addView(sv1);


            detailsLayout = formFactory.createVerticalLayout(getActivity());
            credentialsLayout = formFactory.createVerticalLayout(getActivity());
            configLayout = formFactory.createVerticalLayout(getActivity());
            logLayout = formFactory.createVerticalLayout(getActivity());
            dnsLayout = formFactory.createVerticalLayout(getActivity());

            ll2.addView(formFactory.createSectionHeader(getActivity(), "General"));

            msmtpEnableCheck = formFactory.createCheckBox(getActivity(), "Enable MSMTP (PHP mail() function)", servers._msmtp_enable);
            ll2.addView(msmtpEnableCheck);
            // Enabling shows a hint before revealing the details; disabling only hides them.
            msmtpEnableCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        detailsLayout.setVisibility(View.GONE);
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled set which smtp server to use at the bottom of this page (for example a gmail account) and use the PHP mail() function as you normally would.");
                        detailsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (!servers._msmtp_enable)
                detailsLayout.setVisibility(View.GONE);

            extensiveLogCheck = formFactory.createCheckBox(getActivity(), "Enable extensive log", servers._msmtp_enableextensivelog);
            detailsLayout.addView(extensiveLogCheck);
            detailsLayout.addView(formFactory.createSpacer(getActivity()));

            detailsLayout.addView(formFactory.createSectionHeader(getActivity(), "Email server"));

            // Starts hidden until the type loop below decides, from the stored type, whether
            // credentials apply.
            credentialsLayout.setVisibility(View.GONE);

            // typeLabels and typeValues are parallel; position 1 (none) hides the credentials and
            // any other position shows them.
            typeLabels = new String[]{"GMail", "None"};
            typeValues = new String[]{"gmail", "none"};

            detailsLayout.addView(formFactory.createTextView(getActivity(), "Type"));

            typeSpinner = formFactory.createSpinner(getActivity(), typeLabels);

            detailsLayout.addView(typeSpinner);
            // As on the PHP tab, the first callback is dropped through selectionSkips so the
            // visibility set by the loop below stands; later choices toggle credentialsLayout.
            typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    try {
                        if (selectionSkips == 0) {
                            selectionSkips++;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (typeValues[position].equals("none")) {
                            credentialsLayout.setVisibility(View.GONE);
                        } else {
                            credentialsLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Selects the stored type and sets the credentials visibility directly. An unmatched
            // type leaves position 0 selected and the credentials hidden.
            for (int i = 0; i != typeValues.length; i++) {
                if (!typeValues[i].equals(servers._msmtp_type))
                    continue;
                typeSpinner.setSelection(i);

                if (typeValues[i].equals("none")) {
                    credentialsLayout.setVisibility(View.GONE);
                } else {
                    credentialsLayout.setVisibility(View.VISIBLE);
                }
                break;
            }

            credentialsLayout.addView(formFactory.createSpacer(getActivity()));

            credentialsLayout.addView(formFactory.createTextView(getActivity(), "Username"));
            usernameField = formFactory.createEditText(getActivity(), servers._msmtp_type_username);
            credentialsLayout.addView(usernameField);

            credentialsLayout.addView(formFactory.createSpacer(getActivity()));

            credentialsLayout.addView(formFactory.createTextView(getActivity(), "Password"));
            passwordField = formFactory.createEditText(getActivity(), servers._msmtp_type_password);
            credentialsLayout.addView(passwordField);

            credentialsLayout.addView(formFactory.createSpacer(getActivity()));

            credentialsLayout.addView(formFactory.createTextView(getActivity(), "From email (should be same email as from account)"));
            fromField = formFactory.createEditText(getActivity(), servers._msmtp_type_from);
            credentialsLayout.addView(fromField);

            detailsLayout.addView(credentialsLayout);

            detailsLayout.addView(formFactory.createSpacer(getActivity()));
            detailsLayout.addView(formFactory.createSectionHeader(getActivity(), "Log"));

            // This checkbox toggles the log path block, which starts in the state stored in the
            // record.
            customLogCheck = formFactory.createCheckBox(getActivity(), "Set custom location log file", servers._msmtp_customlocationlogfile_enable);
            detailsLayout.addView(customLogCheck);
            customLogCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        logLayout.setVisibility(View.VISIBLE);
                    } else {
                        logLayout.setVisibility(View.GONE);
                    }
                }
            });

            logPathField = formFactory.createEditText(getActivity(), servers._msmtp_customlocationlogfile_data);
            logLayout.addView(logPathField);

            Button button4 = formFactory.createWeightedButton(getActivity());
            button4.setText("Browse");
            // BrowseMsmtpLogClick writes its result into logPathField.
            button4.setOnClickListener(new BrowseMsmtpLogClick());
            logLayout.addView(button4);

            detailsLayout.addView(logLayout);
            if (!servers._msmtp_customlocationlogfile_enable)
                logLayout.setVisibility(View.GONE);

            detailsLayout.addView(formFactory.createSpacer(getActivity()));

            detailsLayout.addView(formFactory.createSectionHeader(getActivity(), "Config"));

            customConfigCheck = formFactory.createCheckBox(getActivity(), "Set custom location config file MSMTP", servers._msmtp_customlocationconfig_enable);
            detailsLayout.addView(customConfigCheck);
            customConfigCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the MSMTP settings set here will not be applied anymore.");
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
                    }

                    if (isChecked) {
                        configLayout.setVisibility(View.VISIBLE);
                    } else {
                        configLayout.setVisibility(View.GONE);
                    }
                }
            });
            configLayout.addView(formFactory.createSpacer(getActivity()));

            configLayout.addView(formFactory.createTextView(getActivity(), "MSMTP config location"));

            configPathField = formFactory.createEditText(getActivity(), servers._msmtp_customlocationconfig_data);
            configLayout.addView(configPathField);

            Button button5 = formFactory.createWeightedButton(getActivity());
            button5.setText("Browse");
            button5.setOnClickListener(new BrowseMsmtpConfigClick());
            configLayout.addView(button5);

            detailsLayout.addView(configLayout);
            // Runs once, at build time. If custom config is off, the config block is hidden; if it
            // is on, the block stays visible and the credentials are hidden instead, overriding
            // what the type loop chose. Later toggles of the checkbox leave credentialsLayout
            // alone.
            if (!servers._msmtp_customlocationconfig_enable)
                configLayout.setVisibility(View.GONE);
            else
                credentialsLayout.setVisibility(View.GONE);

            detailsLayout.addView(formFactory.createSpacer(getActivity()));

            detailsLayout.addView(formFactory.createSectionHeader(getActivity(), "DNS settings"));

            dnsCustomCheck = formFactory.createCheckBox(getActivity(), "Set custom DNS servers", servers._msmtp_dnsgeneral_custom);
            detailsLayout.addView(dnsCustomCheck);
            dnsCustomCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        dnsLayout.setVisibility(View.VISIBLE);
                    } else {
                        dnsLayout.setVisibility(View.GONE);
                    }
                }
            });

            dns1Field = formFactory.createEditText(getActivity(), servers._msmtp_dnsgeneral_address1);
            dnsLayout.addView(dns1Field);

            dns2Field = formFactory.createEditText(getActivity(), servers._msmtp_dnsgeneral_address2);
            dnsLayout.addView(dns2Field);

            detailsLayout.addView(dnsLayout);
            if (!servers._msmtp_dnsgeneral_custom)
                dnsLayout.setVisibility(View.GONE);

            ll2.addView(detailsLayout);

            // With connectInfo present, both path fields are disabled; their Browse buttons still
            // fill them through setText.
            if (connectInfo != null) {
                logPathField.setEnabled(false);
                configPathField.setEnabled(false);
            }

            return ll1;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Loads only the record and connectInfo from the bundle returned by getArguments(). A missing record,
         * or one whose cast fails, becomes a new DataSaveServers so onCreateView can read its
         * fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * Same contract as the PHP tab: true means an alert was shown and saving must stop, and
         * every check first requires the enable box. The credential checks use isShown, which is
         * true only when the field and all its ancestors are visible. So hiding credentialsLayout,
         * through type none or a stored custom config, skips them; for example, type position 1
         * with an empty username passes.
         */
        public boolean validate() {
            try {
                if (msmtpEnableCheck.isChecked() && customConfigCheck.isChecked() && configPathField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid MSMTP configuration location on the 'MSMTP' specific tab.");
                    return true;
                } else if (msmtpEnableCheck.isChecked() && usernameField.isShown() && usernameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'MSMTP' specific tab.");
                    return true;
                } else if (msmtpEnableCheck.isChecked() && passwordField.isShown() && passwordField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'MSMTP' specific tab.");
                    return true;
                } else if (msmtpEnableCheck.isChecked() && fromField.isShown() && fromField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid from email on the 'MSMTP' specific tab.");
                    return true;
                } else if (msmtpEnableCheck.isChecked() && customLogCheck.isChecked() && logPathField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location on the 'MSMTP' specific tab.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'MSMTP' specific tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares each widget with its stored field, text trimmed, and returns true at the first
         * difference. It returns false when everything matches or when any exception is thrown.
         */
        public boolean hasChanges() {
            try {
                if (
                        msmtpEnableCheck.isChecked() != servers._msmtp_enable
                                || extensiveLogCheck.isChecked() != servers._msmtp_enableextensivelog
                                || !typeValues[typeSpinner.getSelectedItemPosition()].equals(servers._msmtp_type)
                                || !usernameField.getText().toString().trim().equals(servers._msmtp_type_username)
                                || !passwordField.getText().toString().trim().equals(servers._msmtp_type_password)
                                || !fromField.getText().toString().trim().equals(servers._msmtp_type_from)
                                || customLogCheck.isChecked() != servers._msmtp_customlocationlogfile_enable
                                || !logPathField.getText().toString().trim().equals(servers._msmtp_customlocationlogfile_data)
                                || customConfigCheck.isChecked() != servers._msmtp_customlocationconfig_enable
                                || !configPathField.getText().toString().trim().equals(servers._msmtp_customlocationconfig_data)
                                || dnsCustomCheck.isChecked() != servers._msmtp_dnsgeneral_custom
                                || !dns1Field.getText().toString().trim().equals(servers._msmtp_dnsgeneral_address1)
                                || !dns2Field.getText().toString().trim().equals(servers._msmtp_dnsgeneral_address2)
                        )
                    return true;
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Writes into the record passed in and returns it. Every field is written, hidden sections
         * included, so credentials typed before switching the type to none are still stored.
         */
        public DataSaveServers saveTo(DataSaveServers servers) {
            try {
                servers._msmtp_enable = msmtpEnableCheck.isChecked();
                servers._msmtp_enableextensivelog = extensiveLogCheck.isChecked();
                servers._msmtp_type = typeValues[typeSpinner.getSelectedItemPosition()];
                servers._msmtp_type_username = usernameField.getText().toString().trim();
                servers._msmtp_type_password = passwordField.getText().toString().trim();
                servers._msmtp_type_from = fromField.getText().toString().trim();
                servers._msmtp_customlocationlogfile_enable = customLogCheck.isChecked();
                servers._msmtp_customlocationlogfile_data = logPathField.getText().toString().trim();
                servers._msmtp_customlocationconfig_enable = customConfigCheck.isChecked();
                servers._msmtp_customlocationconfig_data = configPathField.getText().toString().trim();
                servers._msmtp_dnsgeneral_custom = dnsCustomCheck.isChecked();
                servers._msmtp_dnsgeneral_address1 = dns1Field.getText().toString().trim();
                servers._msmtp_dnsgeneral_address2 = dns2Field.getText().toString().trim();
            } catch (Exception e) {
            }

            return servers;
        }

        /**
         * Same flow as the PHP browse handler, with the default name msmtp.conf; it starts from
         * the stored config path and fills configPathField.
         */
        final class BrowseMsmtpConfigClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = fileBrowser.createSaveFileDialog(getActivity(), "Save", "msmtp.conf", null, servers._msmtp_customlocationconfig_data, connectInfo);

                fileBrowser.mainList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DataOther des = fileBrowser.fileItems.get(position);

                        if (!des._filelist_file_isfile) {
                            try {
                                fileBrowser.browseFolder(des._filelist_file_path);
                            } catch (Exception e) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String file = fileBrowser.filePaths.get(position);

                            configPathField.setText(file);
                            if (browseDialog != null) browseDialog.dismiss();
                        }
                    }
                });

                ad.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String n1 = fileBrowser.filenameField.getText().toString();
                        String oldMsmtpConfigLoc = fileBrowser.getCurrentDir() + n1;

                        configPathField.setText(oldMsmtpConfigLoc);
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (browseDialog != null) browseDialog.dismiss();
                    }
                });
                browseDialog = ad.show();
            }
        }

        /**
         * Same flow again for the log file, with the default name msmtpdata.log; it starts from
         * the stored log path and fills logPathField.
         */
        final class BrowseMsmtpLogClick implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = fileBrowser.createSaveFileDialog(getActivity(), "Save", "msmtpdata.log", null, servers._msmtp_customlocationlogfile_data, connectInfo);

                fileBrowser.mainList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DataOther des = fileBrowser.fileItems.get(position);

                        if (!des._filelist_file_isfile) {
                            try {
                                fileBrowser.browseFolder(des._filelist_file_path);
                            } catch (Exception e) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String file = fileBrowser.filePaths.get(position);

                            logPathField.setText(file);
                            if (browseDialog != null) browseDialog.dismiss();
                        }
                    }
                });

                ad.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String n1 = fileBrowser.filenameField.getText().toString();
                        // The directory and the typed name are joined with no separator inserted,
                        // and the result goes into logPathField.
                        String oldMsmtpConfigLoc = fileBrowser.getCurrentDir() + n1;

                        logPathField.setText(oldMsmtpConfigLoc);
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (browseDialog != null) browseDialog.dismiss();
                    }
                });
                browseDialog = ad.show();
            }
        }
    }

    /**
     * The activity's copies of the four objects it receives. They are written to saved state and
     * to every tab's bundle, and servers is the record that save() fills and returns.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Loads state, fills defaults, builds the tabbed pager and, on a first start only, may warn
     * about an unsupported CPU. Intent extras are read first. Saved state, when present, then
     * replaces all four objects, so a recreated activity resumes from what onSaveInstanceState
     * stored rather than from the original intent.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, the point before which Android expects any theme change to
        // be made.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // A key absent from savedInstanceState yields null here, which the default blocks below
        // then fill.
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
        // A null record means a new server. It is typed as serverType and given port settings by
        // ServerTypes.applyPortSettings, using connectInfo and the existing servers. It is then
        // seeded with PHP enabled and a start command template whose %port% and %locationconfig%
        // variables the UI says are replaced automatically. The MySQL type is set to
        // mysql_server_created_first and the MSMTP type to the value at index 0 of that tab's type
        // spinner.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

            servers._php_enable = true;
            servers._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
            servers._php_mysql_type = "mysql_server_created_first";

            servers._msmtp_type = "gmail";
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The same id is passed to getSwitcherTag in validate, hasChanges and save when locating
        // each page's fragment.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the five pages, so ViewPager keeps every page created around the
        // current one. The fragment lookups in validate, hasChanges and save need each page to
        // exist; a missing one would throw inside their try blocks.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // One bundle carries all four objects and is passed to every tab; the two form fragments
        // above read these same keys in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        bundle.putSerializable("_DataSaveServers", servers);
        bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        bundle.putSerializable("_DataSaveSettings", settings);

        // Tab order fixes the pager positions: 0 general, 1 PHP, 2 MSMTP, 3 start/stop, 4
        // notifications. validate, hasChanges and save cast the fragment at each position to the
        // matching class, so any reordering here must be mirrored there.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab phpTab = getSupportActionBar().newTab();
        phpTab.setText("PHP");
        tabAdapter.addTab(phpTab, PhpConfigFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab msmtpTab = getSupportActionBar().newTab();
        msmtpTab.setText("MSMTP");
        tabAdapter.addTab(msmtpTab, MsmtpConfigFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabAdapter.addTab(startStopTab, StartStopListFragment.class, bundle);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, bundle);

        // On recreation, the stored tab index is reapplied and the architecture warning is
        // skipped; only a fresh start checks the CPU.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {
            // Before API 21 only Build.CPU_ABI exists; later, the first entry of SUPPORTED_ABIS,
            // the preferred ABI, is used. The string is lowercased so ARM and arm match alike.
            String cpuABI = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
            cpuABI = cpuABI.toLowerCase();

            // With connectInfo present, the ABI recorded in connectInfo._info_cpuabi is tested
            // instead of the local one. Any string containing arm or x86 passes, for example
            // arm64-v8a or x86_64, while mips falls through to the warning.
            if ((connectInfo == null && (cpuABI.contains("arm") || cpuABI.contains("x86"))) || (connectInfo != null && (connectInfo._info_cpuabi.toLowerCase().contains("arm") || connectInfo._info_cpuabi.toLowerCase().contains("x86")))) {
                // supported architecture, no warning needed
            } else if (!prefs.getBoolean("php1_efwsdffd4t3", false)) {
                // The warning appears only while the stored preference flag is false.
                AlertDialog.Builder ad = fileBrowser.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' or 'x86' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : cpuABI) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
                ad.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stores the state of the don't-show-again box, so the warning is
                        // suppressed from then on only if the box was ticked; Continue with it
                        // unticked writes false.
                        boolean isDontDisplay = fileBrowser.dontShowAgainBox.isChecked();
                        prefs.putBoolean("php1_efwsdffd4t3", isDontDisplay);
                    }
                });
                ad.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected matches to start a save.
        MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through confirmClose so unsaved edits prompt before the screen closes.
        confirmClose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validate returns true on error, so save runs only when every tab passed. On failure, the
        // alert from validate is already showing and the activity stays open.
        if (item.getItemId() == 3) {
            // save
            if (!validate())
                save();

        } else if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked
            confirmClose();
            return true;

        } else {
            // Any other item is left to the superclass, whose return value is passed through.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab index, which onCreate reapplies, and the four objects for
        // onCreate's saved-state branch. The record stored is the activity's copy, which does not
        // yet include values still held in the form widgets.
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
     * Locates each tab's fragment by pager position and checks the tabs in order, stopping at the
     * first that reports a problem; true means invalid. If a lookup yields null or a cast fails,
     * the exception is shown as a validation error and also counts as invalid.
     */
    public boolean validate() {
        try {
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            PhpConfigFragment fragment2 = (PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            MsmtpConfigFragment fragment3 = (MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragment1.validateForm()) {
                return true;
            } else if (fragment2.validate()) {
                return true;
            } else if (fragment3.validate()) {
                return true;
            } else if (fragment4.hasErrors()) {
                return true;
            } else if (fragment5.checkRequirements()) {
                return true;
            }
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Uses the same lookup and returns true as soon as any tab reports an edit. An exception here
     * is swallowed and reported as no change, which lets confirmClose close without asking.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            PhpConfigFragment fragment2 = (PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            MsmtpConfigFragment fragment3 = (MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (fragment1.hasFormChanges()) {
                return true;
            } else if (fragment2.hasChanges()) {
                return true;
            } else if (fragment3.hasChanges()) {
                return true;
            } else if (fragment4.isModified()) {
                return true;
            } else if (fragment5.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Each tab writes its part into this activity's servers in tab order; the timestamps are then
     * set and the record is returned as the result with serverType. An exception shows an alert
     * and leaves the activity open with no result set.
     */
    public void save() {
        try {
            ServerGeneralFragment fragment1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            PhpConfigFragment fragment2 = (PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            MsmtpConfigFragment fragment3 = (MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment fragment4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment fragment5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            fragment1.applyFormTo(servers);
            fragment2.saveTo(servers);
            fragment3.saveTo(servers);
            fragment4.shareStartStopRules(servers);
            fragment5.attachNotifications(servers);

            // statistics_created is set only while it is below 1, for example 0 on a record that
            // has never been saved, whereas statistics_edited is refreshed on every save.
            // Date().getTime() gives milliseconds since the epoch.
            if (this.servers.statistics_created < 1)
                this.servers.statistics_created = new Date().getTime();
            this.servers.statistics_edited = new Date().getTime();

            // The caller receives the record under _DataSaveServers and the type string under
            // _servertype, with RESULT_OK.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_DataSaveServers", this.servers);
            resultIntent.putExtra("_servertype", this.serverType);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * With unsaved edits, asks the user what to do. Save runs the same validate-then-save path as
     * the menu item and stays open if validation fails; Disregard finishes with RESULT_CANCELED.
     * Without edits, it cancels and finishes straight away.
     */
    public void confirmClose() {
        if (hasChanges()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Save");
            ad.setMessage("Do you want to save or disregard all the made changes and close?");

            ad.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!validate())
                        save();
                }
            });

            ad.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            });

            // Cancelable, so pressing back just closes the prompt and keeps the editor open.
            ad.setCancelable(true);
            ad.create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }
}
