/*
 * Edits one web server entry and returns it to the caller. onCreate reads the record, connection
 * info, list of other servers and settings from saved state or intent extras, fills defaults for a
 * new record, and builds four tabs on a ViewPager, passing every tab one shared bundle. The nested
 * page fragment builds the server-specific form from the record, switches sub-sections on and off,
 * and offers validate, hasChanges and fillServers. The save item and the close prompt first run
 * validate across all four tabs in order. save then copies each tab into the record, stamps its
 * times and returns it as the result. Tabs are found by pager position 0 to 3, so that lookup must
 * keep the same order as the addTab calls in onCreate.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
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

public class viewServerLighttpd extends AppCompatActivity {

    /**
     * Passed to setTitle in onCreate before the tabs are built.
     */
    String serverTitle = "Lighttpd Server";
    /**
     * Written into general_servertype of a newly created record, and returned as the "_servertype"
     * extra by save.
     */
    String serverType = "lighttpd1";

    /**
     * Used here only for the architecture warning dialog and its don't-show-again box in onCreate.
     */
    ServerBrowser fileBrowser = new ServerBrowser();
    /**
     * When non-null, its _info_cpuabi replaces the local ABI in the architecture check, and a new
     * record's document root defaults to "/" instead of the external storage path.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited. save fills it from all four tabs and returns it;
     * onSaveInstanceState stores it as it was loaded, not the unsaved form contents.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Summaries of the other configured servers. The page fragment scans them to list the PHP
     * servers this one can use.
     */
    ArrayList<DataSaveServersMini> miniServers = null;

    //####################################################################################################
    // Layout
    //####################################################################################################

    ViewPager pager;
    /**
     * Adds the four tab fragments to the pager. The order of the addTab calls fixes the positions
     * that validate, hasChanges and save look up.
     */
    TabPagerAdapter tabPager;

    /**
     * The "Specific" tab. onCreate reads the record, connection info and server list from the arguments;
     * onCreateView builds the form from them; the activity then calls validate, hasChanges and
     * fillServers on it. onCreate must run before onCreateView, which dereferences servers and
     * miniServers without null checks.
     */
    public static class LighttpdPage extends Fragment {
        ViewFactory viewFactory = new ViewFactory();
        /**
         * Shared by the three browse listeners. Each one rebuilds its dialog on every click and
         * replaces the list's item click handler.
         */
        ServerBrowser fileBrowser = new ServerBrowser();
        DataSaveServers connectInfo = null;
        DataSaveServers servers = null;
        ArrayList<DataSaveServersMini> miniServers = null;
        /**
         * Counts spinner callbacks so that the first onItemSelected, which follows the initial
         * layout or setSelection rather than a user choice, is skipped.
         */
        int spinnerInitCount = 0;

        LinearLayout generalLayout;
        /**
         * Holds every setting below the General section; it is shown only while the enable
         * checkbox is ticked.
         */
        LinearLayout settingsLayout;
        /**
         * Visible only when the PHP type is "php_server_selected"; holds the server picker.
         */
        LinearLayout phpServerLayout;
        /**
         * Visible only when the PHP type is "custom"; holds the host and port fields.
         */
        LinearLayout phpCustomLayout;
        LinearLayout configLayout;
        LinearLayout startCommandLayout;
        LinearLayout errorLogLayout;
        LinearLayout dnsLayout;
        LinearLayout phpLayout;
        /**
         * Holds the package checkboxes; hidden for "disabled" and shown for every other PHP type.
         */
        LinearLayout phpPackagesLayout;

        CheckBox enableLighttpdCheck;
        CheckBox useRootCheck;
        CheckBox cleanStartCheck;
        CheckBox customConfigCheck;
        EditText configPathEdit;
        CheckBox customStartCheck;
        EditText startCommandEdit;
        EditText docRootEdit;
        EditText serverTagEdit;
        CheckBox extensiveErrorLogCheck;
        CheckBox errorLogCustomCheck;
        EditText errorLogPathEdit;
        CheckBox customDnsCheck;
        EditText dns1Edit;
        EditText dns2Edit;
        CheckBox phpMyAdminCheck;
        CheckBox phpSysInfoCheck;
        CheckBox phpFileManagerCheck;
        CheckBox novncCheck;
        CheckBox dirListingCheck;

        /**
         * Label and value arrays run in parallel: the spinner shows a label and the code stores
         * the value at the same index.
         */
        Spinner phpTypeSpinner;
        String[] phpTypeLabels;
        String[] phpTypeValues;
        /**
         * Built at runtime from "none", an optional "server_this" and the unique ids of other PHP
         * servers; the labels run in parallel.
         */
        Spinner phpServerSpinner;
        String[] phpServerLabels;
        String[] phpServerValues;
        EditText phpCustomHost;
        EditText phpCustomPort;

        /**
         * The last dialog shown by any browse listener; list clicks and Cancel dismiss this one.
         */
        AlertDialog browseDialog = null;

        /**
         * Overrides Q only to call the superclass; it adds no behaviour.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The outer layout returned to the framework; the scrollable column inside it holds
            // every section.
            LinearLayout finalLayout = viewFactory.createVerticalLayout(getActivity());

            ScrollView mainScroll = viewFactory.createScrollView(getActivity());
            LinearLayout mainView = viewFactory.createVerticalLayout(getActivity());
            // 10 dp of horizontal padding on both sides of the form column; no vertical padding.
            mainView.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            mainScroll.addView(mainView);
            finalLayout.addView(mainScroll);

            // All section layouts are created before any widget, because the listeners and the
            // initial visibility checks below refer to them.
            generalLayout = viewFactory.createVerticalLayout(getActivity());
            configLayout = viewFactory.createVerticalLayout(getActivity());
            startCommandLayout = viewFactory.createVerticalLayout(getActivity());
            errorLogLayout = viewFactory.createVerticalLayout(getActivity());
            settingsLayout = viewFactory.createVerticalLayout(getActivity());
            dnsLayout = viewFactory.createVerticalLayout(getActivity());
            phpLayout = viewFactory.createVerticalLayout(getActivity());
            phpServerLayout = viewFactory.createVerticalLayout(getActivity());
            phpCustomLayout = viewFactory.createVerticalLayout(getActivity());
            phpPackagesLayout = viewFactory.createVerticalLayout(getActivity());


            //Lighttpd.
            generalLayout.addView(viewFactory.createSectionHeader(getActivity(), "General"));
            // Each control starts from the matching field of the record; hasChanges later compares
            // the control against that same field.
            enableLighttpdCheck = viewFactory.createCheckBox(getActivity(), "Enable Lighttpd server", servers._lighttpd_enable);
            generalLayout.addView(enableLighttpdCheck);
            enableLighttpdCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        settingsLayout.setVisibility(View.VISIBLE);
                    } else {
                        settingsLayout.setVisibility(View.GONE);
                    }
                }
            });
            // The listener fires only on later changes, so the starting visibility has to be set
            // here from the stored flag.
            if (!servers._lighttpd_enable)
                settingsLayout.setVisibility(View.GONE);
            generalLayout.addView(viewFactory.createSpacer(getActivity()));
            // The General section, enable checkbox included, is always hidden. The box still keeps
            // the stored value and takes part in validate, hasChanges and fillServers.
            generalLayout.setVisibility(View.GONE);
            mainView.addView(generalLayout);

            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Settings"));

            useRootCheck = viewFactory.createCheckBox(getActivity(), "Force use root to start the server", servers._lighttpd_useroot);
            settingsLayout.addView(useRootCheck);
            useRootCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) return;
                    // The warning fires only on ticking. It stays silent only when
                    // there is no connectInfo and the local device reports root, or when
                    // connectInfo says the remote side is rooted. Example: connectInfo null and
                    // the device not rooted makes the outer test false, so the alert shows.
                    if (connectInfo != null || RootUtils.isDeviceRooted(getActivity())) {
                        if (connectInfo == null || connectInfo._info_isrooted) {
                            return;
                        }
                    }
                    NetworkUtils.showAlert(getActivity(), "Warning", "It seems like your device isn't rooted, so by enabling this option the server might not start. Only enable this if you know what you are doing.");
                }
            });

            cleanStartCheck = viewFactory.createCheckBox(getActivity(), "Clean all during start (log, temp, etc)", servers._lighttpd_cleanallduringstart);
            settingsLayout.addView(cleanStartCheck);
            cleanStartCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Informs only when the box is ticked; unticking shows nothing.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "With this option enabled the server will remove all temporary files automatically when the server is started This includes sessions, log, etc.");
                    }
                }
            });

            dirListingCheck = viewFactory.createCheckBox(getActivity(), "Enable dir listing", servers._lighttpd_dirlisting_enable);
            settingsLayout.addView(dirListingCheck);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Start command"));
            customStartCheck = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._lighttpd_customstartcommand_enable);
            settingsLayout.addView(customStartCheck);
            customStartCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Shows the warning on ticking and reveals the command field; unticking only
                    // hides the field, and the text is kept.
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
                        startCommandLayout.setVisibility(View.VISIBLE);
                    } else {
                        startCommandLayout.setVisibility(View.GONE);
                    }
                }
            });
            // Prefilled from the record; a new record starts with "-D -f %locationconfig%".
            startCommandEdit = viewFactory.createEditText(getActivity(), servers._lighttpd_customstartcommand_data);
            startCommandLayout.addView(startCommandEdit);
            settingsLayout.addView(startCommandLayout);
            // Matches the starting visibility to the stored flag, as for the other optional
            // sections.
            if (!servers._lighttpd_customstartcommand_enable)
                startCommandLayout.setVisibility(View.GONE);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));
            extensiveErrorLogCheck = viewFactory.createCheckBox(getActivity(), "Enable extensive error log", servers._lighttpd_enableextensivelog_error);
            settingsLayout.addView(extensiveErrorLogCheck);
            errorLogCustomCheck = viewFactory.createCheckBox(getActivity(), "Set custom location error log file", servers._lighttpd_customlocationlogfile_error_enable);
            settingsLayout.addView(errorLogCustomCheck);
            // Only switches visibility; the path text stays and is still saved when the box is
            // unticked.
            errorLogCustomCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        errorLogLayout.setVisibility(View.VISIBLE);
                    } else {
                        errorLogLayout.setVisibility(View.GONE);
                    }
                }
            });
            errorLogPathEdit = viewFactory.createEditText(getActivity(), servers._lighttpd_customlocationlogfile_error_data);
            errorLogLayout.addView(errorLogPathEdit);
            Button errorLogPathBrowse = viewFactory.createWeightedButton(getActivity());
            errorLogPathBrowse.setText("Browse");
            // Opens a save-file dialog that starts at the stored log path; the chosen path goes
            // into errorLogPathEdit.
            errorLogPathBrowse.setOnClickListener(new LogFileBrowseListener());
            errorLogLayout.addView(errorLogPathBrowse);
            settingsLayout.addView(errorLogLayout);
            if (!servers._lighttpd_customlocationlogfile_error_enable)
                errorLogLayout.setVisibility(View.GONE);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Document root"));
            docRootEdit = viewFactory.createEditText(getActivity(), servers._lighttpd_documentroot);
            settingsLayout.addView(docRootEdit);
            Button documentRootPathBrowse = viewFactory.createWeightedButton(getActivity());
            documentRootPathBrowse.setText("Browse");
            // Opens a folder picker that starts at the stored document root; the picked folder
            // goes into docRootEdit.
            documentRootPathBrowse.setOnClickListener(new FolderBrowseListener());
            settingsLayout.addView(documentRootPathBrowse);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Server tag"));
            serverTagEdit = viewFactory.createEditText(getActivity(), servers._lighttpd_servertag);
            settingsLayout.addView(serverTagEdit);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "Config"));
            customConfigCheck = viewFactory.createCheckBox(getActivity(), "Set custom location config file Lighttpd", servers._lighttpd_customlocationconfig_enable);
            settingsLayout.addView(customConfigCheck);
            // Both states show an alert, one for enabling and one for disabling, and visibility is
            // switched afterwards.
            customConfigCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n" +
                                "\n" +
                                "When this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n" +
                                "\n" +
                                "Port\n" +
                                "Backlog\n" +
                                "Listen on network interface\n" +
                                "Use root for internal port forwarding\n" +
                                "Log location\n" +
                                "Dir listing\n" +
                                "PHPMyAdmin\n" +
                                "PHPSysInfo\n" +
                                "PHPFileManager\n" +
                                "Server tag\n" +
                                "Document root");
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
            configLayout.addView(viewFactory.createSpacer(getActivity()));
            configLayout.addView(viewFactory.createTextView(getActivity(), "Lighttpd config location"));
            // Holds the custom config path; while the custom box is ticked, validate skips the
            // document root and PHP checks.
            configPathEdit = viewFactory.createEditText(getActivity(), servers._lighttpd_customlocationconfig_data);
            configLayout.addView(configPathEdit);
            Button configPathBrowse = viewFactory.createWeightedButton(getActivity());
            configPathBrowse.setText("Browse");
            configPathBrowse.setOnClickListener(new ConfigFileBrowseListener());
            configLayout.addView(configPathBrowse);
            settingsLayout.addView(configLayout);
            if (!servers._lighttpd_customlocationconfig_enable)
                configLayout.setVisibility(View.GONE);

            settingsLayout.addView(viewFactory.createSpacer(getActivity()));
            settingsLayout.addView(viewFactory.createSectionHeader(getActivity(), "DNS settings"));
            // Switches the two DNS fields; their text is saved whether the box is ticked or not.
            customDnsCheck = viewFactory.createCheckBox(getActivity(), "Set custom DNS servers", servers._lighttpd_dnsgeneral_custom);
            settingsLayout.addView(customDnsCheck);
            customDnsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        dnsLayout.setVisibility(View.VISIBLE);
                    } else {
                        dnsLayout.setVisibility(View.GONE);
                    }
                }
            });
            dns1Edit = viewFactory.createEditText(getActivity(), servers._lighttpd_dnsgeneral_address1);
            dnsLayout.addView(dns1Edit);
            dns2Edit = viewFactory.createEditText(getActivity(), servers._lighttpd_dnsgeneral_address2);
            dnsLayout.addView(dns2Edit);
            settingsLayout.addView(dnsLayout);
            if (!servers._lighttpd_dnsgeneral_custom)
                dnsLayout.setVisibility(View.GONE);

            //PHP.
            phpLayout.addView(viewFactory.createSpacer(getActivity()));
            // The three PHP sub-layouts start hidden; the loop after the spinner shows whichever
            // matches the stored type.
            phpLayout.addView(viewFactory.createSectionHeader(getActivity(), "Use PHP CGI"));
            phpServerLayout.setVisibility(View.GONE);
            phpCustomLayout.setVisibility(View.GONE);
            phpPackagesLayout.setVisibility(View.GONE);


            phpTypeLabels = new String[]{
                    "Disabled",
                    "Use first created PHP server",
                    "Use last created PHP server",
                    "Use first modified PHP server",
                    "Use last modified PHP server",
                    "Use first started PHP server",
                    "Use last started PHP server",
                    "Select PHP server",
                    "Custom",
            };
            // These values are what is stored in the record; validate, hasChanges and fillServers
            // index this array by the spinner position.
            phpTypeValues = new String[]{
                    "disabled",
                    "php_server_created_first",
                    "php_server_created_last",
                    "php_server_modified_first",
                    "php_server_modified_last",
                    "php_server_started_first",
                    "php_server_started_last",
                    "php_server_selected",
                    "custom",
            };

            phpTypeSpinner = viewFactory.createSpinner(getActivity(), phpTypeLabels);
            phpLayout.addView(phpTypeSpinner);

            phpTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The first call comes from the initial selection, not from the user
                    try {
                        // The try has no effect on the count; after the first call every later
                        // selection passes through to the visibility switch.
                        if (spinnerInitCount == 0) {
                            spinnerInitCount = spinnerInitCount + 1;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // Visibility by value: "php_server_selected" shows the picker and
                        // packages; "custom" shows host, port and packages; "disabled" hides all
                        // three; any automatic choice shows only packages.
                        if (phpTypeValues[position].equals("php_server_selected")) {
                            phpServerLayout.setVisibility(View.VISIBLE);
                            phpCustomLayout.setVisibility(View.GONE);
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                        } else if (phpTypeValues[position].equals("custom")) {
                            phpServerLayout.setVisibility(View.GONE);
                            phpCustomLayout.setVisibility(View.VISIBLE);
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                        } else {
                            phpServerLayout.setVisibility(View.GONE);
                            phpCustomLayout.setVisibility(View.GONE);
                            if (phpTypeValues[position].equals("disabled")) {
                                phpPackagesLayout.setVisibility(View.GONE);
                            } else {
                                phpPackagesLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            // Finds the stored type and applies the same visibility rules directly. If no value
            // matches, such as a null or unknown type, the spinner stays on index 0, "Disabled",
            // and all three sub-layouts stay hidden.
            for (int i = 0; i < phpTypeValues.length; i++) {
                if (phpTypeValues[i].equals(servers._lighttpd_php_type)) {
                    phpTypeSpinner.setSelection(i);
                    if (phpTypeValues[i].equals("php_server_selected")) {
                        phpServerLayout.setVisibility(View.VISIBLE);
                        phpCustomLayout.setVisibility(View.GONE);
                        phpPackagesLayout.setVisibility(View.VISIBLE);
                    } else if (phpTypeValues[i].equals("custom")) {
                        phpServerLayout.setVisibility(View.GONE);
                        phpCustomLayout.setVisibility(View.VISIBLE);
                        phpPackagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        phpServerLayout.setVisibility(View.GONE);
                        phpCustomLayout.setVisibility(View.GONE);
                        if (phpTypeValues[i].equals("disabled")) {
                            phpPackagesLayout.setVisibility(View.GONE);
                        } else {
                            phpPackagesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }

            phpServerLayout.addView(viewFactory.createSpacer(getActivity()));
            phpServerLayout.addView(viewFactory.createTextView(getActivity(), "Select PHP server"));

            // "None" is always first. "This server" is added only when this record's own type
            // contains "php". Then every listed server whose type contains "php" is added, except
            // the one sharing this record's unique id. Example: miniServers holding a PHP server
            // with id a1 and a non-PHP one gives values [none, a1] for a record of type
            // "lighttpd1".
            ArrayList<String> array_phpServerLabels = new ArrayList<String>();
            ArrayList<String> array_phpServerValues = new ArrayList<String>();
            array_phpServerLabels.add("None");
            array_phpServerValues.add("none");

            if (servers.general_servertype.contains("php")) {
                array_phpServerLabels.add("This server");
                array_phpServerValues.add("server_this");
            }

            for (DataSaveServersMini tempServer : miniServers) {
                if (tempServer.general_servertype.contains("php") && !tempServer.general_uniqueid.equals(servers.general_uniqueid)) {
                    array_phpServerLabels.add(tempServer.general_name);
                    array_phpServerValues.add(tempServer.general_uniqueid);
                }
            }
            phpServerLabels = array_phpServerLabels.toArray(new String[0]);
            phpServerValues = array_phpServerValues.toArray(new String[0]);
            phpServerSpinner = viewFactory.createSpinner(getActivity(), phpServerLabels);
            phpServerLayout.addView(phpServerSpinner);
            // Selects the stored server. If none matches, the spinner stays at "none", which
            // validate rejects while the type is "php_server_selected".
            for (int i = 0; i < phpServerValues.length; i++) {
                if (phpServerValues[i].equals(servers._lighttpd_php_server)) {
                    phpServerSpinner.setSelection(i);
                    break;
                }
            }
            phpLayout.addView(phpServerLayout);

            phpCustomLayout.addView(viewFactory.createSpacer(getActivity()));
            phpCustomLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server host"));
            phpCustomHost = viewFactory.createEditText(getActivity(), servers._lighttpd_php_custom_host);
            phpCustomLayout.addView(phpCustomHost);
            phpCustomLayout.addView(viewFactory.createSpacer(getActivity()));
            phpCustomLayout.addView(viewFactory.createTextView(getActivity(), "PHP CGI server port"));
            phpCustomPort = viewFactory.createNumberEdit(getActivity(), servers._lighttpd_php_custom_port, 6);
            phpCustomLayout.addView(phpCustomPort);
            phpLayout.addView(phpCustomLayout);

            // The whole PHP CGI section is hidden when this record is itself a PHP type. The
            // packages layout is added on its own below and is not affected.
            if (servers.general_servertype.contains("php"))
                phpLayout.setVisibility(View.GONE);
            settingsLayout.addView(phpLayout);

            phpPackagesLayout.addView(viewFactory.createSpacer(getActivity()));
            phpPackagesLayout.addView(viewFactory.createSectionHeader(getActivity(), "PHP Packages"));
            // The four package checkboxes only show an informational alert when ticked; their
            // values are read by hasChanges and fillServers.
            phpMyAdminCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPMyAdmin", servers._lighttpd_phpmyadmin_enable);
            phpPackagesLayout.addView(phpMyAdminCheck);
            phpMyAdminCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPMyAdmin by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpmyadmin/\n\nWarning, enabling this option will take a lot of space since PHPMyAdmin will be installed on your internal memory.");
                    }
                }
            });

            phpSysInfoCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPSysInfo", servers._lighttpd_phpsysinfo_enable);
            phpPackagesLayout.addView(phpSysInfoCheck);
            phpSysInfoCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPSysInfo by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpsysinfo/");
                    }
                }
            });
            phpFileManagerCheck = viewFactory.createCheckBox(getActivity(), "Enable PHPFileManager", servers._lighttpd_phpfilemanager_enable);
            phpPackagesLayout.addView(phpFileManagerCheck);
            phpFileManagerCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access PHPFileManager by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/phpfilemanager/");
                    }
                }
            });
            novncCheck = viewFactory.createCheckBox(getActivity(), "Enable noVNC web client", servers._lighttpd_novncwebclient_enable);
            phpPackagesLayout.addView(novncCheck);
            novncCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "When enabled you can access noVNC web client by appending the folder name to the base URL, like:\n\nhttp://IP:PORT/novncwebclient/");
                    }
                }
            });
            // Added last, so the packages appear after the PHP CGI section in the settings column.
            settingsLayout.addView(phpPackagesLayout);


            mainView.addView(settingsLayout);

            // With connectInfo present, the three path fields are read-only and only their browse
            // buttons can change them; those buttons pass connectInfo on to the browser.
            if (connectInfo != null) {
                configPathEdit.setEnabled(false);
                docRootEdit.setEnabled(false);
                errorLogPathEdit.setEnabled(false);
            }

            return finalLayout;
        }

        /**
         * Pulls the record, connection info and server list from the bundle returned by getArguments(). Any
         * failure leaves the fields at their current values.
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

            // Replaces missing data with empty objects, so onCreateView and the checks never meet
            // null here.
            if (servers == null)
                servers = new DataSaveServers();
            if (miniServers == null)
                miniServers = new ArrayList<DataSaveServersMini>();
        }

        /**
         * Returns true when a problem was found and an alert was shown, false when the tab is
         * fine. The first failing check wins. The start command is checked only while the server
         * is enabled and the custom command is ticked. All other checks run only when no custom
         * config file is set.
         */
        public boolean validate() {
            try {
                if (enableLighttpdCheck.isChecked()) {
                    if (customStartCheck.isChecked() && startCommandEdit.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Lighttpd' specific tab.");
                        return true;
                    }
                }

                if (!customConfigCheck.isChecked()) {
                    if (docRootEdit.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Lighttpd' specific tab.");
                        return true;
                    } else if (!FileUtils.fileExists(docRootEdit.getText().toString().trim()) && connectInfo == null) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid document root on the 'Lighttpd' specific tab.");
                        return true;
                    }
                    // Both PHP spinners are read by position into their parallel value arrays.
                    // Choosing a specific server while "none" is selected fails.
                    if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("php_server_selected") && phpServerValues[phpServerSpinner.getSelectedItemPosition()].equals("none")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid PHP server on the 'Lighttpd' specific tab.");
                        return true;
                    }
                    if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("custom") && phpCustomHost.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP host on the 'Lighttpd' specific tab.");
                        return true;
                    }
                    if (phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals("custom") && phpCustomPort.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to set a valid PHP port on the 'Lighttpd' specific tab.");
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as widgets that are not built yet, is reported and counted
                // as a failure, so nothing is saved.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' specific tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares every control with the record field it was filled from, trimming texts first.
         * Any difference gives true; an exception gives false.
         */
        public boolean hasChanges() {
            try {
                int phpCustomPort_int = servers._lighttpd_php_custom_port;
                try {
                    // An unparseable port keeps the stored value, so it is not seen as a change.
                    // Example: the stored port is 9000 and the field holds "abc"; parsing fails,
                    // 9000 is compared with 9000 and no change is reported.
                    phpCustomPort_int = Integer.parseInt(phpCustomPort.getText().toString());
                } catch (Exception e) {
                }

                return (
                        (useRootCheck.isChecked() != servers._lighttpd_useroot ||
                                extensiveErrorLogCheck.isChecked() != servers._lighttpd_enableextensivelog_error ||
                                enableLighttpdCheck.isChecked() != servers._lighttpd_enable ||
                                customConfigCheck.isChecked() != servers._lighttpd_customlocationconfig_enable ||
                                !configPathEdit.getText().toString().trim().equals(servers._lighttpd_customlocationconfig_data) ||
                                customStartCheck.isChecked() != servers._lighttpd_customstartcommand_enable ||
                                !startCommandEdit.getText().toString().trim().equals(servers._lighttpd_customstartcommand_data) ||
                                !docRootEdit.getText().toString().trim().equals(servers._lighttpd_documentroot) ||
                                !serverTagEdit.getText().toString().trim().equals(servers._lighttpd_servertag) ||
                                phpMyAdminCheck.isChecked() != servers._lighttpd_phpmyadmin_enable ||
                                phpSysInfoCheck.isChecked() != servers._lighttpd_phpsysinfo_enable ||
                                phpFileManagerCheck.isChecked() != servers._lighttpd_phpfilemanager_enable ||
                                novncCheck.isChecked() != servers._lighttpd_novncwebclient_enable ||
                                dirListingCheck.isChecked() != servers._lighttpd_dirlisting_enable ||
                                errorLogCustomCheck.isChecked() != servers._lighttpd_customlocationlogfile_error_enable ||
                                !errorLogPathEdit.getText().toString().trim().equals(servers._lighttpd_customlocationlogfile_error_data) ||
                                cleanStartCheck.isChecked() != servers._lighttpd_cleanallduringstart ||
                                customDnsCheck.isChecked() != servers._lighttpd_dnsgeneral_custom ||
                                !dns1Edit.getText().toString().trim().equals(servers._lighttpd_dnsgeneral_address1) ||
                                !dns2Edit.getText().toString().trim().equals(servers._lighttpd_dnsgeneral_address2) ||
                                !phpTypeValues[phpTypeSpinner.getSelectedItemPosition()].equals(servers._lighttpd_php_type) ||
                                !phpServerValues[phpServerSpinner.getSelectedItemPosition()].equals(servers._lighttpd_php_server) ||
                                !phpCustomHost.getText().toString().trim().equals(servers._lighttpd_php_custom_host) ||
                                phpCustomPort_int != servers._lighttpd_php_custom_port
                        )
                );
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Copies every control into the record passed in and returns that same object. The port
         * fallback reads this fragment's own servers, not data. If an exception hits midway, the
         * fields assigned before it stay written and the rest keep their old values.
         */
        public DataSaveServers fillServers(DataSaveServers data) {
            try {
                int phpCustomPort_int = servers._lighttpd_php_custom_port;
                try {
                    // Parses the untrimmed text; an empty or non-numeric field leaves the stored
                    // port in place.
                    phpCustomPort_int = Integer.parseInt(phpCustomPort.getText().toString());
                } catch (Exception e) {
                }

                data._lighttpd_useroot = useRootCheck.isChecked();
                data._lighttpd_enableextensivelog_error = extensiveErrorLogCheck.isChecked();
                data._lighttpd_cleanallduringstart = cleanStartCheck.isChecked();
                data._lighttpd_enable = enableLighttpdCheck.isChecked();
                data._lighttpd_customlocationconfig_enable = customConfigCheck.isChecked();
                data._lighttpd_customlocationconfig_data = configPathEdit.getText().toString().trim();
                data._lighttpd_customstartcommand_enable = customStartCheck.isChecked();
                data._lighttpd_customstartcommand_data = startCommandEdit.getText().toString().trim();
                data._lighttpd_documentroot = docRootEdit.getText().toString().trim();
                data._lighttpd_servertag = serverTagEdit.getText().toString().trim();
                data._lighttpd_phpmyadmin_enable = phpMyAdminCheck.isChecked();
                data._lighttpd_phpsysinfo_enable = phpSysInfoCheck.isChecked();
                data._lighttpd_phpfilemanager_enable = phpFileManagerCheck.isChecked();
                data._lighttpd_novncwebclient_enable = novncCheck.isChecked();
                data._lighttpd_dirlisting_enable = dirListingCheck.isChecked();
                data._lighttpd_customlocationlogfile_error_enable = errorLogCustomCheck.isChecked();
                data._lighttpd_customlocationlogfile_error_data = errorLogPathEdit.getText().toString().trim();
                data._lighttpd_dnsgeneral_custom = customDnsCheck.isChecked();
                data._lighttpd_dnsgeneral_address1 = dns1Edit.getText().toString().trim();
                data._lighttpd_dnsgeneral_address2 = dns2Edit.getText().toString().trim();
                // Stores the value string, not the label, at the spinner's position.
                data._lighttpd_php_type = phpTypeValues[phpTypeSpinner.getSelectedItemPosition()];
                data._lighttpd_php_server = phpServerValues[phpServerSpinner.getSelectedItemPosition()];
                data._lighttpd_php_custom_host = phpCustomHost.getText().toString().trim();
                data._lighttpd_php_custom_port = phpCustomPort_int;

            } catch (Exception e) {
            }
            return data;
        }

        /**
         * Opens a save dialog that starts at the stored config path with a default file name.
         * Folder rows navigate into the folder, file rows fill the config field and close the
         * dialog, and "Save here" joins the current directory with the typed name.
         */
        final class ConfigFileBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder d = fileBrowser.createSaveFileDialog(getActivity(), "Save", "lighthttpdconfig.conf", null, servers._lighttpd_customlocationconfig_data, connectInfo);
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parentView, View view, int position, long rowId) {
                        DataOther item = fileBrowser.fileItems.get(position);
                        if (!item._filelist_file_isfile) {
                            try {
                                // Navigates by the item's own path first; if that throws, it falls
                                // back to the path list entry at the same position.
                                fileBrowser.browseFolder(item._filelist_file_path);
                            } catch (Exception e) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            // A file row fills the field from the path list at the clicked
                            // position and closes the dialog without waiting for "Save here".
                            String itemPath = fileBrowser.filePaths.get(position);
                            configPathEdit.setText(itemPath);
                            if (browseDialog != null)
                                browseDialog.dismiss();
                        }
                    }
                });
                d.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        String myfile = fileBrowser.filenameField.getText().toString();
                        // The current directory and the typed name are joined without adding a
                        // separator.
                        String cpath = fileBrowser.getCurrentDir() + myfile;
                        configPathEdit.setText(cpath);
                    }
                });
                d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (browseDialog != null)
                            browseDialog.dismiss();
                    }
                });
                // Kept so that row clicks and Cancel can dismiss this dialog later.
                browseDialog = d.show();
            }
        }

        /**
         * Same flow as the config browser, but it fills the error log path and starts from the
         * stored log location with its own default file name.
         */
        final class LogFileBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder d = fileBrowser.createSaveFileDialog(getActivity(), "Save", "lighthttpddata.log", null, servers._lighttpd_customlocationlogfile_error_data, connectInfo);
                fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parentView, View view, int position, long rowId) {
                        DataOther item = fileBrowser.fileItems.get(position);
                        if (!item._filelist_file_isfile) {
                            try {
                                fileBrowser.browseFolder(item._filelist_file_path);
                            } catch (Exception e) {
                                fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                            }
                        } else {
                            String itemPath = fileBrowser.filePaths.get(position);
                            errorLogPathEdit.setText(itemPath);
                            if (browseDialog != null)
                                browseDialog.dismiss();
                        }
                    }
                });
                d.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        String myfile = fileBrowser.filenameField.getText().toString();
                        String cpath = fileBrowser.getCurrentDir() + myfile;
                        errorLogPathEdit.setText(cpath);
                    }
                });
                d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (browseDialog != null)
                            browseDialog.dismiss();
                    }
                });
                browseDialog = d.show();
            }
        }

        /**
         * Folder-only picker. It sets no row handler of its own, and "Select folder" puts the
         * browser's current directory into the document root field.
         */
        final class FolderBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder d = fileBrowser.createFileBrowserDialog(getActivity(), "Select folder", null, servers._lighttpd_documentroot, connectInfo);
                d.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        // Uses the directory the user has navigated to, not a clicked row.
                        docRootEdit.setText(fileBrowser.getCurrentDir());
                    }
                });
                d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (browseDialog != null)
                            browseDialog.dismiss();
                    }
                });
                // Stored in the same field as the other browsers, so Cancel dismisses whichever
                // dialog was shown last.
                browseDialog = d.show();
            }
        }


    }

    //####################################################################################################
    // Functions
    //####################################################################################################

    public boolean validate() {
        // Runs each tab's check in tab order and stops at the first one reporting a problem. Like
        // the fragment, it returns true on error and false when everything passes.
        try {
            // Each tab is found by the tag built from the pager id and its position. A missing
            // fragment would make the following call throw, which the catch reports as a failed
            // validation.
            ServerGeneralFragment serverGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            LighttpdPage lightHttpdPage = (LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            if (serverGeneral.validateForm()) {
                return true;
            }
            if (lightHttpdPage.validate()) {
                return true;
            }
            if (startStop.hasErrors()) {
                return true;
            }
            if (notificationFragment.checkRequirements()) {
                return true;
            }

            return false;
        } catch (Exception e) {
            // Any exception blocks the save and is shown to the user.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    public boolean hasChanges() {
        // True if any tab reports unsaved edits. An exception returns false, so the activity
        // closes without asking.
        try {
            ServerGeneralFragment serverGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            LighttpdPage lightHttpdPage = (LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            return (serverGeneral.hasFormChanges() ||
                    lightHttpdPage.hasChanges() ||
                    startStop.isModified() ||
                    notificationFragment.hasChanges());
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the same save-or-discard prompt as the home button.
        confirmClose();
    }

    //####################################################################################################
    // On start / close
    //####################################################################################################

    PrefsStore prefs;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate because Android reads the theme when the
        // window and views are first built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);

        //Default data.
        try {
            // Intent extras supply the starting data.
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // On recreation the saved state replaces the extras, so the record held at the last
        // onSaveInstanceState wins.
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
        // A missing record means a new server. It gets this type, port settings from ServerTypes,
        // the enable flag, the default start command and PHP type "disabled".
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            // Called after general_servertype is set, with the same connectInfo and server list
            // the tabs will see.
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
            if (connectInfo == null) {
                try {
                    // A local server defaults to the external storage root with a trailing slash;
                    // any failure there leaves the field as the new record had it.
                    servers._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
            } else {
                servers._lighttpd_documentroot = "/";
            }
            servers._lighttpd_enable = true;
            // The %locationconfig% placeholder is left for substitution when the server starts, as
            // the custom command alert describes.
            servers._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
            servers._lighttpd_php_type = "disabled";
        }
        if (settings == null)
            settings = new DataSaveSettings();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(serverTitle);
        // Tab navigation mode goes with the ActionBar.Tab objects created below.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20, above the four pages, keeps every tab fragment alive, so the tag lookups
        // in validate, hasChanges and save find all of them.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabPager = new TabPagerAdapter(this, pager);
        // One bundle is shared by all four tabs; each reads the entries it needs under the same
        // keys.
        Bundle savedTabBundle = new Bundle();
        savedTabBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        savedTabBundle.putSerializable("_DataSaveServers", servers);
        savedTabBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
        savedTabBundle.putSerializable("_DataSaveSettings", settings);
        // The order here sets pager positions 0 General, 1 Specific, 2 Start/Stop, 3
        // Notifications, which the tag lookups rely on.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabPager.addTab(generalTab, ServerGeneralFragment.class, savedTabBundle);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabPager.addTab(specificTab, LighttpdPage.class, savedTabBundle);
        ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        tabPager.addTab(startStopTab, StartStopListFragment.class, savedTabBundle);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabPager.addTab(notificationsTab, NotificationsFragment.class, savedTabBundle);

        if (savedInstanceState != null) {
            try {
                // Restores the tab the user was on; a missing or invalid index is ignored.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        } else {

            // The architecture warning is considered only on first creation, not after recreation.
            boolean showDdialog = true;

            String mCPU_ABI = "";
            // Before API 21 the single CPU_ABI field is read; from 21 on, the first of
            // SUPPORTED_ABIS is the preferred ABI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                mCPU_ABI = Build.CPU_ABI;
            else
                mCPU_ABI = Build.SUPPORTED_ABIS[0];
            mCPU_ABI = mCPU_ABI.toLowerCase();

            // The dialog is skipped when the ABI, local or taken from connectInfo, contains "arm"
            // or "x86". Example: "arm64-v8a" contains "arm" and shows nothing; "mips" matches
            // neither and triggers the warning.
            if (connectInfo == null && (mCPU_ABI.contains("arm") || mCPU_ABI.contains("x86")))
                showDdialog = false;
            else if (connectInfo != null && (connectInfo._info_cpuabi.toLowerCase().contains("arm") || connectInfo._info_cpuabi.toLowerCase().contains("x86")))
                showDdialog = false;

            // Shown only if the user has not ticked the don't-show-again box on an earlier run.
            if (showDdialog && !prefs.getBoolean("lighttpd1_efwdsff3", false)) {

                AlertDialog.Builder builder;
                builder = fileBrowser.createMessageDialog(this, "Information", "It looks like your device is not 'ARM' or 'x86' based but '" + (connectInfo != null ? connectInfo._info_cpuabi.toLowerCase() : mCPU_ABI) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");

                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the box state on Continue. Continuing with it unticked writes
                        // false, so the warning returns next time.
                        boolean dontshowagain = fileBrowser.dontShowAgainBox.isChecked();
                        prefs.putBoolean("lighttpd1_efwdsff3", dontshowagain);
                    }
                });

                builder.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save item with id 3, which onOptionsItemSelected checks.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Saving runs only when validate reports no problem; otherwise the alert is shown and
            // the activity stays open.
            if (!validate())
                save();
        } else if (item.getItemId() == android.R.id.home) {
            // Home goes through the same prompt as the back key.
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the selected tab and the four data objects that onCreate reads back when the
            // activity is recreated.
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
     * Lets each tab write into the same record in tab order, then stamps the times and returns the
     * record with RESULT_OK. Any exception shows an alert and leaves the activity open without a
     * result.
     */
    public void save() {
        try {
            ServerGeneralFragment serverGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            LighttpdPage lightHttpdPage = (LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            StartStopListFragment startStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

            serverGeneral.applyFormTo(servers);
            lightHttpdPage.fillServers(servers);
            startStop.shareStartStopRules(servers);
            notificationFragment.attachNotifications(servers);

            // The created time is set only once. Example: a new record with created 0 gets the
            // current time, while an existing record keeps its value; edited is always updated.
            if (servers.statistics_created < 1)
                servers.statistics_created = (new Date()).getTime();
            servers.statistics_edited = (new Date()).getTime();

            Intent returnIntent = new Intent();
            // The caller receives the filled record and the fixed server type.
            returnIntent.putExtra("_DataSaveServers", servers);
            returnIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    public void confirmClose() {
        // Without changes it closes straight away with RESULT_CANCELED. Otherwise the user picks
        // Save, which validates and stays open on error, or Disregard, which drops the edits.
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!validate())
                        save();
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }



}
