/*
 * Builds, checks and saves the general settings form of one server configuration inside an Android
 * fragment. onCreate takes the configuration, optional remote connection info, the other saved
 * servers and the app settings from the fragment arguments. onCreateView must run after onCreate,
 * because it reads servers to create every widget; it then adds only the sections that the server
 * type string calls for. Background threads fill the interface and UPnP gateway spinners, either
 * locally or from a remote device over HTTP, and hand their results to the main thread through
 * uiHandler. validateForm, hasFormChanges and applyFormTo are public; they read the widgets back
 * and skip those whose isShown() is false.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.UpnpInterface;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.net.URLEncoder;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * Keeps its widgets as fields so the public check and save methods can read them after
 * onCreateView. Each of those methods reads widget fields that stay null until onCreateView has
 * run.
 */
public class ServerGeneralFragment extends Fragment {


    /**
     * Creates the layouts, labels, spacers, edits, buttons and checkboxes used throughout
     * onCreateView; spinners are the only widgets built with plain constructors.
     */
    ViewFactory viewFactory = new ViewFactory();
    /**
     * Checkboxes whose checked state hasFormChanges compares with, and applyFormTo copies into,
     * the boolean general_* fields of servers. Several of them carry listeners that show or hide a
     * dependent layout.
     */
    CheckBox vibrateCheck, startOnBootCheck, startOnTileCheck, respawnCheck, startOnCleanStartCheck, wifiLockCheck, multicastLockCheck, portForwardCheck, multicastDnsCheck;
    /**
     * logToFileCheck and upnpEnableCheck toggle their own option layouts; the other two are plain
     * flags.
     */
    CheckBox partialWakeLockCheck, logToFileCheck, upnpEnableCheck, upnpOverwriteCheck;
    /**
     * Text inputs. The numeric ones are read with Integer.parseInt, and text that fails to parse
     * falls back to the stored value in servers instead of raising an error.
     */
    EditText serverNameInput, port1Input, port2Input, port3Input, port4Input, logFileInput, maxLogSizeInput, maxLogFilesInput, backlogInput, forwardPort1Input, forwardPort2Input, forwardPort3Input, forwardPort4Input, multicastTypeInput;

    /**
     * Container layouts are created before any section so that listeners and background threads
     * can toggle them. Through isShown(), their visibility also decides which fields the check and
     * save methods look at.
     */
    LinearLayout interfaceLayout, logToFileLayout, portForwardLayout, upnpProgressLayout, upnpLayout, upnpGatewayLayout, multicastDnsLayout;
    /**
     * Each spinner is paired with a Names array for its labels and a Values array for what gets
     * stored; the selected position indexes into the Values array.
     */
    Spinner interfaceSpinner, iptablesSpinner, busyboxSpinner, loggingSpinner, loggingTypeSpinner, runPieSpinner, upnpGatewaySpinner, multicastTypeSpinner;

    /**
     * Parallel label and value arrays: index i of a Names array is shown in the spinner, and the
     * same index of the matching Values array is what gets saved. Each pair must stay equal in
     * length and order, or a position maps to the wrong value or to none.
     */
    String[] loggingNames, loggingValues, loggingTypeNames, loggingTypeValues, iptablesNames, iptablesValues, busyboxNames, busyboxValues, runPieNames, runPieValues, upnpGatewayNames, upnpGatewayValues,
            multicastTypeNames, multicastTypeValues;

    /**
     * File chooser that builds the save dialog for the log file; its filename field and current
     * directory are read when Save is pressed.
     */
    ServerBrowser fileChooser = new ServerBrowser();
    /**
     * Kept so the Cancel handler can dismiss the dialog that show() returned.
     */
    AlertDialog browseDialog;

    /**
     * Set only when the edited server lives on another device. When it is non-null, the local
     * root, port and path checks are skipped, and interface and UPnP data come from that device's
     * HTTP endpoint, using its general_ip, general_port1 and credentials.
     */
    DataSaveServers connectInfo = null;
    /**
     * The configuration being edited. It seeds every widget, supplies the fallback when a number
     * doesn't parse, and is the baseline hasFormChanges compares against; onCreate replaces a
     * missing one with a new DataSaveServers.
     */
    DataSaveServers servers = null;
    /**
     * App-wide settings, read for the start-on-boot hint and for the log file clash check.
     */
    DataSaveSettings settings = null;
    /**
     * Summaries of all saved servers. The name, port and log file clash checks skip the entry
     * whose general_uniqueid equals that of servers, so a server never clashes with itself.
     */
    ArrayList<DataSaveServersMini> miniServers = null;
    /**
     * Worker threads for the network lookups. Each is created and started by its fetch or discover
     * method, and its result reaches the UI only through uiHandler.
     */
    Thread remoteInterfacesThread, upnpThread, upnpDiscoverThread;
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate. Workers post every widget
     * change and alert through it, because views may only be touched on that thread.
     */
    public Handler uiHandler;

    /**
     * Raw results set by worker threads and read back inside the Runnables they post; upnpData is
     * shared by the local and the remote UPnP lookups.
     */
    Object upnpData = null, remoteInterfaceData = null;

    /**
     * Interface spinner labels and stored values, empty until an enumeration succeeds;
     * fetchRemoteInterfaces replaces both with the remote device's list.
     */
    String[] interfaceNames = new String[0];
    String[] interfaceValues = new String[0];


    /**
     * Builds the whole form in two passes. First every widget is created and preset from servers;
     * then the sections are added to contentInput in display order, each guarded by a list of
     * server type strings. Widgets that are never added stay detached, so their isShown() is false
     * and the check and save methods treat them as absent. Requires servers to be non-null, which
     * onCreate guarantees. As a side effect it starts the interface and UPnP lookups.
     */
    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        // Outer vertical layout. The variable ll is reused below, so llParent keeps a handle on
        // this first one.
        LinearLayout ll = viewFactory.createVerticalLayout(getActivity());
        LinearLayout llParent = ll;

        // The scroll view lets the long form scroll; it holds a single padded column that becomes
        // contentInput.
        ScrollView sv = viewFactory.createScrollView(getActivity());
        ll.addView(sv);

        ll = viewFactory.createVerticalLayout(getActivity());
        // Ten density-independent pixels of side padding, converted to pixels for this device's
        // screen.
        ll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
        sv.addView(ll);
        LinearLayout contentInput = ll;

        // The containers are created before any section for two reasons: the listeners set up
        // below capture them and toggle their visibility, and the sections add children to them
        // before they are attached to contentInput.
        interfaceLayout = viewFactory.createVerticalLayout(getActivity());
        logToFileLayout = viewFactory.createVerticalLayout(getActivity());
        portForwardLayout = viewFactory.createVerticalLayout(getActivity());
        upnpProgressLayout = viewFactory.createVerticalLayout(getActivity());
        upnpLayout = viewFactory.createVerticalLayout(getActivity());
        upnpGatewayLayout = viewFactory.createVerticalLayout(getActivity());
        multicastDnsLayout = viewFactory.createVerticalLayout(getActivity());


        //-main--------------
        LinearLayout llRoot = viewFactory.createVerticalLayout(getActivity());
        // llRoot wraps llParent and is the view handed back to the fragment.
        llRoot.addView(llParent);


        //-servername--------------
        TextView infServerNameLabel = viewFactory.createSectionHeader(getActivity(), "Server name");
        // All widgets are created from the stored values, whether or not their section is added
        // later.
        serverNameInput = viewFactory.createEditText(getActivity(), servers.general_name);



        //-port1--------------
        TextView infPort1Space = viewFactory.createSpacer(getActivity());
        TextView infPort1Label = viewFactory.createSectionHeader(getActivity(), "Port");
        // All four port inputs are created for every type. Only the ones a type needs get added,
        // and only added ones take part in the isShown() checks.
        port1Input = viewFactory.createNumberEdit(getActivity(), servers.general_port1, 6);

        // Fills the matching port input with a port from NetworkUtils.findFreePort; see
        // RandomPort1Listener.
        Button genPort1 = viewFactory.createWeightedButton(getActivity());
        genPort1.setText("Get random port");
        genPort1.setOnClickListener(new RandomPort1Listener());



        //-port2--------------
        TextView infPort2Space = viewFactory.createSpacer(getActivity());
        TextView infPort2Label = viewFactory.createSectionHeader(getActivity(), "Port");
        port2Input = viewFactory.createNumberEdit(getActivity(), servers.general_port2, 6);

        Button genPort2 = viewFactory.createWeightedButton(getActivity());
        genPort2.setText("Get random port");
        genPort2.setOnClickListener(new RandomPort2Listener());



        //-port3--------------
        TextView infPort3Space = viewFactory.createSpacer(getActivity());
        TextView infPort3Label = viewFactory.createSectionHeader(getActivity(), "Port");
        port3Input = viewFactory.createNumberEdit(getActivity(), servers.general_port3, 6);

        Button genPort3 = viewFactory.createWeightedButton(getActivity());
        genPort3.setText("Get random port");
        genPort3.setOnClickListener(new RandomPort3Listener());



        //-port4--------------
        TextView infPort4Space = viewFactory.createSpacer(getActivity());
        TextView infPort4Label = viewFactory.createSectionHeader(getActivity(), "Port");
        port4Input = viewFactory.createNumberEdit(getActivity(), servers.general_port4, 6);

        Button genPort4 = viewFactory.createWeightedButton(getActivity());
        genPort4.setText("Get random port");
        genPort4.setOnClickListener(new RandomPort4Listener());



        //-backlog--------------
        TextView infBacklogSpace = viewFactory.createSpacer(getActivity());
        TextView infBacklogLabel = viewFactory.createSectionHeader(getActivity(), "Backlog");
        // The range edit limits the backlog to 1 to 999999.
        backlogInput = viewFactory.createRangeIntEdit(getActivity(), servers.general_backlog, 1, 999999);



        // interface spinner
        try {
            ArrayList<DataOther> data = new ArrayList<DataOther>();
            for (NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(netint.getInetAddresses())) {
                    String ia = inetAddress.getHostAddress();

                    // An Inet4Address counts as IPv4; every other address is treated as IPv6.
                    boolean ipv4 = false;
                    if (inetAddress instanceof Inet4Address)
                        ipv4 = true;

                    if (!ipv4) {
                        //ipv6
                        int delim = ia.indexOf('%'); // drop ip6 zone suffix
                        // Keeps the text before the first '%', so an address such as fe80::1%wlan0
                        // is stored as fe80::1; an address with no '%' is kept whole.
                        ia = delim < 0 ? ia : ia.substring(0, delim);
                    }

                    // One record per address, so an interface with one IPv4 and two IPv6 addresses
                    // gives three records.
                    DataOther dso = new DataOther();
                    dso._interfacelist_name = netint.getName();
                    dso._interfacelist_hostaddress = ia;
                    dso._interfacelist_isipv4 = ipv4;
                    dso._interfacelist_isloopback = inetAddress.isLoopbackAddress();
                    data.add(dso);

                }
            }

            // buildInterfaceLists returns an Object[] of two ArrayList<String>: index 0 holds the
            // labels and index 1 the stored values, and both start with the None and All entries.
            Object[] interfServer = buildInterfaceLists(data);
            interfaceNames = ((ArrayList<String>) interfServer[0]).toArray(new String[0]);
            interfaceValues = ((ArrayList<String>) interfServer[1]).toArray(new String[0]);

        } catch (Exception e) {
        }

        // Declared outside the try so they can be added to interfaceLayout later; if creating them
        // throws, they stay null.
        TextView infInterfaceSpace = null;
        TextView infInterfaceLabel = null;
        try {
            infInterfaceSpace = viewFactory.createSpacer(getActivity());
            infInterfaceLabel = viewFactory.createSectionHeader(getActivity(), "Listen on network interface");

            // The spinner is built from the local list even in remote mode; fetchRemoteInterfaces
            // swaps in a new adapter once the remote list arrives.
            interfaceSpinner = new Spinner(getActivity());
            ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, interfaceNames);
            lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            interfaceSpinner.setAdapter(lAdapter);

            // Selects the first entry whose value equals the stored general_bindtointerface. With
            // no match the spinner stays on position 0, the None entry, whose value is empty.
            for (int iii = 0; iii < interfaceValues.length; iii++) {
                if (interfaceValues[iii].equals(servers.general_bindtointerface)) {
                    interfaceSpinner.setSelection(iii);
                    break;
                }
            }
        } catch (Exception e) {
        }

        //-logging--------------
        TextView infLoggingSpace = viewFactory.createSpacer(getActivity());
        TextView infLoggingLabel = viewFactory.createSectionHeader(getActivity(), "Logging");

        // Three logging levels; the stored value is one of nothing, all or onlyerrors.
        loggingSpinner = new Spinner(getActivity());
        loggingNames = new String[]{"No logging", "Log all", "Only log errors"};
        loggingValues = new String[]{"nothing", "all", "onlyerrors"};
        ArrayAdapter<String> adapterLogging = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, loggingNames);
        adapterLogging.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loggingSpinner.setAdapter(adapterLogging);
        // If the stored level matches none of the values, the spinner stays on position 0.
        // hasFormChanges then reports a change, because nothing differs from the stored value.
        for (int iii = 0; iii < loggingValues.length; iii++) {
            if (loggingValues[iii].equals(servers.general_logging)) {
                loggingSpinner.setSelection(iii);
                break;
            }
        }

        logToFileCheck = viewFactory.createCheckBox(getActivity(), "Enable logging to file", servers.general_logtofile);
        // Turning logging to file on shows the file options and warns about slowness; turning it
        // off only hides them. The listener fires on changes only, so the starting visibility is
        // set separately further down.
        logToFileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    logToFileLayout.setVisibility(LinearLayout.GONE);
                } else {
                    logToFileLayout.setVisibility(LinearLayout.VISIBLE);
                    NetworkUtils.showAlert(getActivity(), "Information", "If you have a lot of log items and you enable this option the app might become slow. If that happens please disable the logging to a file.");
                }
            }
        });


        // The file options live in logToFileLayout, so one visibility switch hides or shows all of
        // them together.
        logToFileLayout.addView(viewFactory.createSpacer(getActivity()));
        logToFileLayout.addView(viewFactory.createTextView(getActivity(), "Log following type to file"));
        loggingTypeSpinner = new Spinner(getActivity());
        loggingTypeNames = new String[]{"Log all", "Only log errors"};
        loggingTypeValues = new String[]{"all", "onlyerrors"};
        ArrayAdapter<String> adapterLoggingType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, loggingTypeNames);
        adapterLoggingType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loggingTypeSpinner.setAdapter(adapterLoggingType);
        // Same selection rule as the logging spinner, over the two file logging values.
        for (int iii = 0; iii < loggingTypeValues.length; iii++) {
            if (loggingTypeValues[iii].equals(servers.general_loggingfiletype)) {
                loggingTypeSpinner.setSelection(iii);
                break;
            }
        }
        logToFileLayout.addView(loggingTypeSpinner);


        logToFileLayout.addView(viewFactory.createSpacer(getActivity()));
        logToFileLayout.addView(viewFactory.createTextView(getActivity(), "Log file"));
        // Path of the log file. validateForm checks its parent directory locally, but only checks
        // that it is present in remote mode.
        logFileInput = viewFactory.createEditText(getActivity(), servers.general_logtofile_fileloc);
        logToFileLayout.addView(logFileInput);

        // Opens the save dialog described in BrowseLogFileListener.
        Button browseLog = viewFactory.createWeightedButton(getActivity());
        browseLog.setText("Browse");
        browseLog.setOnClickListener(new BrowseLogFileListener());
        logToFileLayout.addView(browseLog);

        logToFileLayout.addView(viewFactory.createSpacer(getActivity()));
        logToFileLayout.addView(viewFactory.createTextView(getActivity(), "Maximum log file size (kB)"));
        // Size in kB and file count both accept 0 to 999999; validateForm only checks that they
        // aren't empty.
        maxLogSizeInput = viewFactory.createRangeIntEdit(getActivity(), servers.general_logtofile_maxfilesize, 0, 999999);
        logToFileLayout.addView(maxLogSizeInput);

        logToFileLayout.addView(viewFactory.createSpacer(getActivity()));
        logToFileLayout.addView(viewFactory.createTextView(getActivity(), "Maximum log files"));
        maxLogFilesInput = viewFactory.createRangeIntEdit(getActivity(), servers.general_logtofile_maxfiles, 0, 999999);
        logToFileLayout.addView(maxLogFilesInput);

        // The starting visibility follows the stored flag, since the checkbox listener doesn't run
        // for the initial state.
        if (!servers.general_logtofile)
            logToFileLayout.setVisibility(LinearLayout.GONE);

        // In remote mode the path can't be typed. It can still be set through the Browse dialog,
        // which receives connectInfo.
        if (connectInfo != null) {
            logFileInput.setEnabled(false);
        }


        //-more--------------
        TextView infMoreSpace = viewFactory.createSpacer(getActivity());
        TextView infMoreLabel = viewFactory.createSectionHeader(getActivity(), "More");

        // Plain checkboxes; each maps one-to-one to a boolean in servers.
        vibrateCheck = viewFactory.createCheckBox(getActivity(), "Vibrate on new connection", servers.general_vibrateonconn);
        startOnTileCheck = viewFactory.createCheckBox(getActivity(), "Start on tile clicked", servers.general_startontile1);
        startOnBootCheck = viewFactory.createCheckBox(getActivity(), "Start on boot", servers.general_startonboot);
        // Checking the box warns when the app-level start on boot setting is off, because this
        // option relies on it; unchecking shows nothing.
        startOnBootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!settings.settings_startonboot) {
                        NetworkUtils.showAlert(getActivity(), "Information", "In order for the starting of the server, when your device has been booted, to work you will need to enable the 'Start the app on boot' setting on the settings page first.");
                    }
                }
            }
        });
        // Each of these two listeners only shows an explanation when its box becomes checked.
        startOnCleanStartCheck = viewFactory.createCheckBox(getActivity(), "Start directly when app starts ", servers.general_startoncleanstart);
        startOnCleanStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NetworkUtils.showAlert(getActivity(), "Information", "This option will start the server directly when you open the app and the app wasn't open in the background yet.");
                }
            }
        });
        respawnCheck = viewFactory.createCheckBox(getActivity(), "Respawn", servers.general_respawnonerror);
        respawnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NetworkUtils.showAlert(getActivity(), "Information", "This option will start the server again after it crashed, the server will 'respawn'.");
                }
            }
        });


        //-root--------------
        TextView infRootSpace = viewFactory.createSpacer(getActivity());
        TextView infRootLabel = viewFactory.createSectionHeader(getActivity(), "Root");

        // The listener composes one message from up to two parts: a not-rooted warning, then an
        // explanation that names the suggested ports.
        portForwardCheck = viewFactory.createCheckBox(getActivity(), "Use root for internal port forwarding", servers.general_ports_portforwarding);
        portForwardCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String title = "Warning";
                String message = "";
                // Locally, the root state comes from RootUtils; in remote mode it comes from the
                // _info_isrooted flag carried by connectInfo.
                if (connectInfo == null && !RootUtils.isDeviceRooted(getActivity())) {
                    message += "It seems like your device isn't rooted, so by enabling this option the server might become unstable. Only enable this if you know what you are doing.\n\n";
                } else if (connectInfo != null && !connectInfo._info_isrooted) {
                    message += "It seems like your device isn't rooted, so by enabling this option the server might become unstable. Only enable this if you know what you are doing.\n\n";
                }

                // The suggested port list is built from the saved forwarding ports, not from the
                // edit fields. For example, email1 with saved ports 110 and 25 gives both numbers,
                // each in single quotes, joined by a comma.
                String ports = "'" + servers.general_port1_portforwarding + "'";
                if (servers.general_servertype.equals("email1"))
                    ports = "'" + servers.general_port1_portforwarding + "', '" + servers.general_port2_portforwarding + "'";
                else if (servers.general_servertype.equals("smb1") || servers.general_servertype.equals("smbnative1"))
                    ports = "'" + servers.general_port1_portforwarding + "', '" + servers.general_port2_portforwarding + "', '" + servers.general_port3_portforwarding + "', '" + servers.general_port4_portforwarding + "'";

                if (isChecked) {
                    portForwardLayout.setVisibility(LinearLayout.VISIBLE);

                    // A saved first forwarding port of 0 means no port was set yet, so the message
                    // leaves out the suggested ports.
                    if (servers.general_port1_portforwarding == 0) {
                        message += "By enabling this option you will be able to access the server on a port below '1024'. Only enable this option if you know what you are doing. If you want to enable the server on another port below '1024' using more custom commands you can use the server 'Port Forwarder'. If the port we are forwarding to is already in use you might see errors.";
                    } else {
                        message += "By enabling this option you will be able to access the server on a port below '1024', for which port " + ports + " is probably the best to get the service to work. Only enable this option if you know what you are doing. If you want to enable the server on another port below '1024' using more custom commands you can use the server 'Port Forwarder'. If the port we are forwarding to is already in use you might see errors.";
                    }

                    NetworkUtils.showAlert(getActivity(), title, message);
                } else {
                    // Unchecking hides the forwarding ports without any alert.
                    portForwardLayout.setVisibility(LinearLayout.GONE);
                }
            }
        });


        //-portroot--------------
        TextView infRootPortForwardSpace = viewFactory.createSpacer(getActivity());
        TextView infRootPortForward1Label = viewFactory.createTextView(getActivity(), "Port");
        // Forwarding ports accept 0 to 65535; validateForm treats 0 as no port entered.
        forwardPort1Input = viewFactory.createRangeIntEdit(getActivity(), servers.general_port1_portforwarding, 0, 65535);

        TextView infRootPortForward2Space = viewFactory.createSpacer(getActivity());
        TextView infRootPortForward2Label = viewFactory.createTextView(getActivity(), "Port");
        forwardPort2Input = viewFactory.createRangeIntEdit(getActivity(), servers.general_port2_portforwarding, 0, 65535);

        TextView infRootPortForward3Space = viewFactory.createSpacer(getActivity());
        TextView infRootPortForward3Label = viewFactory.createTextView(getActivity(), "Port");
        forwardPort3Input = viewFactory.createRangeIntEdit(getActivity(), servers.general_port3_portforwarding, 0, 65535);

        TextView infRootPortForward4Space = viewFactory.createSpacer(getActivity());
        TextView infRootPortForward4Label = viewFactory.createTextView(getActivity(), "Port");
        forwardPort4Input = viewFactory.createRangeIntEdit(getActivity(), servers.general_port4_portforwarding, 0, 65535);


        //-upnp--------------
        TextView infUPnPProgressLabel = viewFactory.createTextView(getActivity(), "Loading...");

        // The Loading label above sits in upnpProgressLayout and stays visible until a lookup
        // posts a successful result.
        TextView infUPnPSpace = viewFactory.createSpacer(getActivity());
        TextView infUPnPLabel = viewFactory.createSectionHeader(getActivity(), "UPnP");

        // Toggles the gateway options; their starting visibility is set when the section is added.
        upnpEnableCheck = viewFactory.createCheckBox(getActivity(), "Use UPnP for automatic port forwarding", servers.general_upnp_enable);
        upnpEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    upnpGatewayLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    upnpGatewayLayout.setVisibility(LinearLayout.GONE);
                }
            }
        });


        TextView infUPnPOverwriteSpace = viewFactory.createSpacer(getActivity());
        // The overwrite option lives in upnpGatewayLayout, so it is hidden together with the
        // gateway spinner while UPnP is off.
        upnpOverwriteCheck = viewFactory.createCheckBox(getActivity(), "Overwrite existing port mappings", servers.general_upnp_overwriteexistingmappings);


        // Called with an empty list so the spinner can be built now with just the None and Default
        // entries; a finished lookup calls it again with the gateways it found.
        try {
            populateUpnpGateways(new ArrayList<DataOther>());
        } catch (Exception e) {
        }
        TextView infUPnPGatewaySpace = null;
        TextView infUPnPGatewayLabel = null;
        try {
            infUPnPGatewaySpace = viewFactory.createSpacer(getActivity());
            infUPnPGatewayLabel = viewFactory.createTextView(getActivity(), "Select UPnP gateway");

            upnpGatewaySpinner = new Spinner(getActivity());
            ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, upnpGatewayNames);
            lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            upnpGatewaySpinner.setAdapter(lAdapter);

            // Selects the stored general_upnp_defaultgateway. Each lookup repeats this selection,
            // because setting a new adapter resets it.
            for (int iii = 0; iii < upnpGatewayValues.length; iii++) {
                if (upnpGatewayValues[iii].equals(servers.general_upnp_defaultgateway)) {
                    upnpGatewaySpinner.setSelection(iii);
                    break;
                }
            }
        } catch (Exception e) {
        }


        //-multicastdns--------------
        TextView infMulticastDnsSpace = viewFactory.createSpacer(getActivity());
        TextView infMulticastDnsLabel = viewFactory.createSectionHeader(getActivity(), "Multicast DNS");

        // Shows or hides the type picker and the type text field together.
        multicastDnsCheck = viewFactory.createCheckBox(getActivity(), "Enable multicast DNS broadcasting", servers.general_multicastdns_enable);
        multicastDnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    multicastDnsLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    multicastDnsLayout.setVisibility(LinearLayout.GONE);
                }
            }
        });


        TextView infMulticastDnsTypeSpace = viewFactory.createSpacer(getActivity());
        TextView infMulticastDnsTypeLabel = viewFactory.createTextView(getActivity(), "Type");

        // Spinner of predefined service types. It only writes into multicastTypeInput, and only
        // that text field is stored.
        multicastTypeSpinner = new Spinner(getActivity());
        // Index 0 of the returned lists holds the labels and index 1 the matching type strings.
        ArrayList<ArrayList<String>> predefinedServices = ServerTypes.getPredefinedServices(getActivity());
        multicastTypeNames = predefinedServices.get(0).toArray(new String[0]);
        multicastTypeValues = predefinedServices.get(1).toArray(new String[0]);
        ArrayAdapter<String> adapterMulticastType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, multicastTypeNames);
        adapterMulticastType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        multicastTypeSpinner.setAdapter(adapterMulticastType);
        // The spinner isn't preselected from servers, so it starts at position 0.
        multicastTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // the first call comes from the initial layout, not from the user
                try {
                    // Android calls onItemSelected once when the spinner is first laid out.
                    // Without skipping that call, the first predefined type would overwrite the
                    // stored text. selectionCount is the field declared further down.
                    if (selectionCount == 0) {
                        selectionCount++;
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    // Finds the entry by matching the shown label text rather than by position,
                    // then copies its value into the text field. The custom entry leaves the text
                    // alone so the user can type a type of their own.
                    TextView sss = (TextView) selectedItemView;
                    for (int iii = 0; iii < multicastTypeNames.length; iii++) {
                        if (multicastTypeNames[iii].equals(sss.getText())) {
                            String said = multicastTypeValues[iii];
                            if (!said.equals("custom"))
                                multicastTypeInput.setText(said);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Created after the listener is registered. The listener reads the field only when it
        // runs, which is after onCreateView has returned.
        multicastTypeInput = viewFactory.createEditText(getActivity(), servers.general_multicastdns_type);



        //-lock--------------
        TextView infLockSpace = viewFactory.createSpacer(getActivity());
        TextView infLockLabel = viewFactory.createSectionHeader(getActivity(), "Locks");

        // Three plain lock options that map directly to booleans in servers.
        wifiLockCheck = viewFactory.createCheckBox(getActivity(), "Enable WIFI lock", servers.general_wifilock_enable);
        multicastLockCheck = viewFactory.createCheckBox(getActivity(), "Enable multicast lock", servers.general_multicastlock_enable);
        partialWakeLockCheck = viewFactory.createCheckBox(getActivity(), "Enable partial wake lock (CPU)", servers.general_partialwakelock_enable);


        // A missing type is replaced by auto in servers itself, so the spinner finds a match and
        // hasFormChanges compares against auto.
        if (servers.general_iptables_type == null)
            servers.general_iptables_type = "auto";
        TextView infIPTablesSpace = viewFactory.createSpacer(getActivity());
        TextView infIPTablesLabel = viewFactory.createSectionHeader(getActivity(), "IPTables");
        iptablesSpinner = new Spinner(getActivity());
        // Labels and values must stay in step, nine entries each.
        iptablesNames = new String[]{
                "Auto", "Internal ipv4", "Internal ipv6",

                "IPTables ipv4 (arm)", "IPTables ipv4 (mips)", "IPTables ipv4 (x86)",
                "IPTables ipv6 (arm)", "IPTables ipv6 (mips)", "IPTables ipv6 (x86)",
        };
        iptablesValues = new String[]{
                "auto", "internal1-ipv4", "internal1-ipv6",

                "type1-ipv4-arm", "type1-ipv4-mips", "type1-ipv4-x86",
                "type1-ipv6-arm", "type1-ipv6-mips", "type1-ipv6-x86",
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, iptablesNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iptablesSpinner.setAdapter(adapter);
        for (int iii = 0; iii < iptablesValues.length; iii++) {
            if (iptablesValues[iii].equals(servers.general_iptables_type)) {
                iptablesSpinner.setSelection(iii);
                break;
            }
        }

        //-busybox--------------
        if (servers.general_busybox_type == null)
            servers.general_busybox_type = "auto";
        // Same null-to-auto rule as for IPTables, over eleven label and value pairs.
        TextView infBusyBoxSpace = viewFactory.createSpacer(getActivity());
        TextView infBusyBoxLabel = viewFactory.createSectionHeader(getActivity(), "BusyBox");
        busyboxSpinner = new Spinner(getActivity());
        busyboxNames = new String[]{
                "Auto", "Internal",
                "BusyBox (armv4l)", "BusyBox (armv4tl)", "BusyBox (armv5l)",
                "BusyBox (i686)",
                "BusyBox (mips)", "BusyBox (mipsel)",
                "BusyBox (powerpc)", "BusyBox (sparc)", "BusyBox (x86_64)",
        };
        busyboxValues = new String[]{
                "auto", "disable1",
                "type1-armv4l", "type1-armv4tl", "type1-armv5l",
                "type1-i686",
                "type1-mips", "type1-mipsel",
                "type1-powerpc", "type1-sparc", "type1-x86_64",
        };
        ArrayAdapter<String> adapterBusyBox = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busyboxNames);
        adapterBusyBox.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busyboxSpinner.setAdapter(adapterBusyBox);
        for (int iii = 0; iii < busyboxValues.length; iii++) {
            if (busyboxValues[iii].equals(servers.general_busybox_type)) {
                busyboxSpinner.setSelection(iii);
                break;
            }
        }


        //-runpie--------------
        if (servers.general_runpie_type == null)
            servers.general_runpie_type = "auto";
        // Same null-to-auto rule, over five label and value pairs. This spinner is added only when
        // the IPTables or the BusyBox section is.
        TextView infRunPieSpace = viewFactory.createSpacer(getActivity());
        TextView infRunPieLabel = viewFactory.createSectionHeader(getActivity(), "Run PIE");
        runPieSpinner = new Spinner(getActivity());
        runPieNames = new String[] {
                "Auto", "Disable",
                "Run Pie (arm)",
                "Run Pie (mips)",
                "Run Pie (x86)",
        };
        runPieValues = new String[] {
                "auto", "disable1",
                "type1-arm",
                "type1-mips",
                "type1-x86",
        };
        ArrayAdapter<String> adapterRunPie = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, runPieNames);
        adapterRunPie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        runPieSpinner.setAdapter(adapterRunPie);
        for (int iii=0;iii < runPieValues.length;iii++) {
            if (runPieValues[iii].equals(servers.general_runpie_type)) {
                runPieSpinner.setSelection(iii);
                break;
            }
        }



        // add items
        contentInput.addView(infServerNameLabel);
        // From here on, the order of the addView calls is the order on screen; the name field is
        // added for every type.
        contentInput.addView(serverNameInput);



        // Types in this list get no port section at all. Every other type gets port 1, and the
        // blocks below add ports 2 to 4 and rename the labels per type. Each label text is set
        // before its block adds it, and types not named keep the plain Port label.
        if (!(servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("multicastdns1")
                || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("servermonitor1"))) {
            contentInput.addView(infPort1Space);
            contentInput.addView(infPort1Label);
            contentInput.addView(port1Input);
            contentInput.addView(genPort1);

            // The blocks compare against distinct type strings, so any type matches at most one of
            // them.
            if (servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("nginxphp1")) {
                infPort1Label.setText("Web port");
                infPort2Label.setText("PHP fastcgi port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }

            if (servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("nginxphpmysql1")) {
                infPort1Label.setText("Web port");
                infPort2Label.setText("PHP fastcgi port");
                infPort3Label.setText("MySQL port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);
            }

            if (servers.general_servertype.equals("radius1")) {
                infPort1Label.setText("Auth port");
                infPort2Label.setText("Acct port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }


            if (servers.general_servertype.equals("radiusproxy1")) {
                infPort1Label.setText("Auth port");
                infPort2Label.setText("Acct port");
                infPort3Label.setText("Proxy port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);
            }


            if (servers.general_servertype.equals("ed2k1")) {
                infPort1Label.setText("Connect port");
                infPort2Label.setText("Messages port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }


            if (servers.general_servertype.equals("napster1")) {
                infPort1Label.setText("Napster port");
                infPort2Label.setText("Meta server port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }


            if (servers.general_servertype.equals("dhcpproxy1")) {
                infPort1Label.setText("DHCP port");
                infPort2Label.setText("DHCP Proxy port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }

            if (servers.general_servertype.equals("pxe1")) {
                infPort1Label.setText("TFTP port");
                infPort2Label.setText("DHCP port");
                infPort3Label.setText("DHCP Proxy port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);
            }

            if (servers.general_servertype.equals("email1")) {
                infPort1Label.setText("POP3 port");
                infPort2Label.setText("SMTP port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }

            if (servers.general_servertype.equals("vpn1")) {
                infPort1Label.setText("VPN port");
                infPort2Label.setText("Management port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);
            }


            if (servers.general_servertype.equals("smb1")) {
                infPort1Label.setText("TCP/IP port");
                infPort2Label.setText("Session port");
                infPort3Label.setText("Name server port");
                infPort4Label.setText("Datagram port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);

                contentInput.addView(infPort4Space);
                contentInput.addView(infPort4Label);
                contentInput.addView(port4Input);
                contentInput.addView(genPort4);
            }


            // smbnative1 shows all four ports without random buttons, and ports 3 and 4 are
            // disabled so they keep their stored values.
            if (servers.general_servertype.equals("smbnative1")) {
                infPort1Label.setText("TCP/IP port");
                infPort2Label.setText("Session port");
                infPort3Label.setText("Name server port");
                infPort4Label.setText("Datagram port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                port3Input.setEnabled(false);

                contentInput.addView(infPort4Space);
                contentInput.addView(infPort4Label);
                contentInput.addView(port4Input);
                port4Input.setEnabled(false);
            }


            if (servers.general_servertype.equals("nfs1")) {
                infPort1Label.setText("Portmapper port");
                infPort2Label.setText("Mount port");
                infPort3Label.setText("NFS port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);
            }

            if (servers.general_servertype.equals("dnsmasq1")) {
                infPort1Label.setText("DNS port");
                infPort2Label.setText("DHCP port");
                infPort3Label.setText("TFTP port");

                contentInput.addView(infPort2Space);
                contentInput.addView(infPort2Label);
                contentInput.addView(port2Input);
                contentInput.addView(genPort2);

                contentInput.addView(infPort3Space);
                contentInput.addView(infPort3Label);
                contentInput.addView(port3Input);
                contentInput.addView(genPort3);
            }
        }




        // The backlog is added only for types outside this list.
        if (!(servers.general_servertype.equals("caddy1") || servers.general_servertype.equals("dchub1") || servers.general_servertype.equals("dhcpipv41") || servers.general_servertype.equals("dhcpnativeipv41") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dhcpproxy1") || servers.general_servertype.equals("dlna1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dns1") || servers.general_servertype.equals("dnsmasq1") || servers.general_servertype.equals("dnsnative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("email1") || servers.general_servertype.equals("gopher1") || servers.general_servertype.equals("httpsnoop1") || servers.general_servertype.equals("httpproxy1") || servers.general_servertype.equals("icap1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("loadbalancer1") || servers.general_servertype.equals("memcached1") || servers.general_servertype.equals("mongodb1") || servers.general_servertype.equals("minecraft1") || servers.general_servertype.equals("mqtt1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("nfs1") || servers.general_servertype.equals("nginx1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("pxe1") || servers.general_servertype.equals("radius1") || servers.general_servertype.equals("radiusproxy1") || servers.general_servertype.equals("rtmp1") || servers.general_servertype.equals("rtmpproxy1") || servers.general_servertype.equals("servermonitor1") || servers.general_servertype.equals("smpp1") ||
                servers.general_servertype.equals("telnetnative1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("tftpnative1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("smb1") ||
                servers.general_servertype.equals("smbnative1") || servers.general_servertype.equals("syslog1") || servers.general_servertype.equals("styx1") || servers.general_servertype.equals("tftp1") || servers.general_servertype.equals("tt1") || servers.general_servertype.equals("unison1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("vpn1") || servers.general_servertype.equals("webdav1") || servers.general_servertype.equals("webnative1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("xmpp1"))) {
            contentInput.addView(infBacklogSpace);
            contentInput.addView(infBacklogLabel);
            contentInput.addView(backlogInput);
        }
        // Interface section for types outside this list; the spinner's value is saved only while
        // it is shown.
        if (!(servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("email1") ||
                servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("styx1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("webdav1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("servermonitor1")
                || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("xmpp1"))) {
            interfaceLayout.addView(infInterfaceSpace);
            interfaceLayout.addView(infInterfaceLabel);
            interfaceLayout.addView(interfaceSpinner);
            contentInput.addView(interfaceLayout);

            // In remote mode the section starts hidden, and fetchRemoteInterfaces shows it only
            // after a valid remote list arrives. Until then the stored interface is neither
            // checked nor changed.
            if (connectInfo != null) {
                interfaceLayout.setVisibility(LinearLayout.GONE);
                fetchRemoteInterfaces();
            }
        }

        // Logging and the file options are added for every type.
        contentInput.addView(infLoggingSpace);
        contentInput.addView(infLoggingLabel);
        contentInput.addView(loggingSpinner);
        contentInput.addView(logToFileCheck);
        contentInput.addView(logToFileLayout);


        contentInput.addView(infMoreSpace);
        contentInput.addView(infMoreLabel);

        // The vibrate option is added only for types outside this list. When it isn't added, the
        // checkbox still holds the stored value, which applyFormTo writes back unchanged.
        if (!(servers.general_servertype.equals("cvs1") || servers.general_servertype.equals("dlna1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dhcpnativeipv41") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dnsmasq1") || servers.general_servertype.equals("dnsnative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("email1") || servers.general_servertype.equals("ftpnative1") || servers.general_servertype.equals("ircbot1") ||
                servers.general_servertype.equals("mysql1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("lighttpd1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("php1") || servers.general_servertype.equals("rsync1") || servers.general_servertype.equals("smb1") ||
                servers.general_servertype.equals("sms1") || servers.general_servertype.equals("telnetnative1") || servers.general_servertype.equals("trigger1") || servers.general_servertype.equals("tftpnative1") || servers.general_servertype.equals("unison1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("vpn1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("servermonitor1") ||
                servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("webnative1") || servers.general_servertype.equals("xmpp1"))) {
            contentInput.addView(vibrateCheck);
        }
        // The start options are added for every type.
        contentInput.addView(startOnTileCheck);
        contentInput.addView(startOnBootCheck);
        contentInput.addView(startOnCleanStartCheck);

        // The respawn option is added for types outside this list.
        if (!(servers.general_servertype.equals("caddy1") || servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("cvs1") || servers.general_servertype.equals("dchub1") || servers.general_servertype.equals("dlna1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dhcpnativeipv41") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dnsmasq1") || servers.general_servertype.equals("dnsnative1") || servers.general_servertype.equals("ed2k1") || servers.general_servertype.equals("ftpnative1") || servers.general_servertype.equals("nfs1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("email1") || servers.general_servertype.equals("git1") || servers.general_servertype.equals("gopher1") || servers.general_servertype.equals("httpsnoop1") || servers.general_servertype.equals("httpproxy1") || servers.general_servertype.equals("icap1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("loadbalancer1") || servers.general_servertype.equals("memcached1")
                || servers.general_servertype.equals("mongodb1") || servers.general_servertype.equals("lighttpd1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("lpd1") || servers.general_servertype.equals("minecraft1") || servers.general_servertype.equals("mqtt1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("mysql1") || servers.general_servertype.equals("napster1") || servers.general_servertype.equals("nginx1") || servers.general_servertype.equals("nginxphp1") || servers.general_servertype.equals("nginxphplighttpd1") || servers.general_servertype.equals("nodejs1")
                || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("php1") || servers.general_servertype.equals("radius1") || servers.general_servertype.equals("radiusproxy1") || servers.general_servertype.equals("rsync1") || servers.general_servertype.equals("rtmp1") || servers.general_servertype.equals("rtmpproxy1") || servers.general_servertype.equals("servermonitor1") || servers.general_servertype.equals("sip1")
                || servers.general_servertype.equals("smpp1") || servers.general_servertype.equals("telnetnative1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("tftpnative1") || servers.general_servertype.equals("unison1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("smb1") || servers.general_servertype.equals("smbnative1") || servers.general_servertype.equals("ssh1") || servers.general_servertype.equals("styx1") || servers.general_servertype.equals("trigger1") || servers.general_servertype.equals("tt1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("vpn1") || servers.general_servertype.equals("wolc1")
                || servers.general_servertype.equals("webnative1") || servers.general_servertype.equals("webdav1") || servers.general_servertype.equals("websocket1") || servers.general_servertype.equals("xmpp1"))) {
            contentInput.addView(respawnCheck);
        }


        // Root forwarding section; its exclusion list has the same twelve types as the port
        // section.
        if (!(servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("servermonitor1"))) {

            // The starting visibility follows the stored flag; the checkbox listener handles later
            // changes.
            if (!servers.general_ports_portforwarding)
                portForwardLayout.setVisibility(LinearLayout.GONE);

            contentInput.addView(infRootSpace);
            contentInput.addView(infRootLabel);
            contentInput.addView(portForwardCheck);

            // Children are added after the layout is attached; only their order within
            // portForwardLayout affects what is shown.
            contentInput.addView(portForwardLayout);
            portForwardLayout.addView(infRootPortForwardSpace);
            portForwardLayout.addView(infRootPortForward1Label);
            portForwardLayout.addView(forwardPort1Input);

            // The same per-type labels and port counts as in the port section, applied to the
            // forwarding ports.
            if (servers.general_servertype.equals("email1")) {
                infRootPortForward1Label.setText("POP3 port");
                infRootPortForward2Label.setText("SMTP port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);
            }

            if (servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("nginxphp1")) {
                infRootPortForward1Label.setText("Web port");
                infRootPortForward2Label.setText("PHP fastcgi port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);
            }

            if (servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("nginxphpmysql1")) {
                infRootPortForward1Label.setText("Web port");
                infRootPortForward2Label.setText("PHP fastcgi port");
                infRootPortForward3Label.setText("MySQL port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
            }

            if (servers.general_servertype.equals("radius1")) {
                infRootPortForward1Label.setText("Auth port");
                infRootPortForward2Label.setText("Acct port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);
            }


            if (servers.general_servertype.equals("radiusproxy1")) {
                infRootPortForward1Label.setText("Auth port");
                infRootPortForward2Label.setText("Acct port");
                infRootPortForward3Label.setText("Proxy port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
            }


            if (servers.general_servertype.equals("dhcpproxy1")) {
                infRootPortForward1Label.setText("DHCP port");
                infRootPortForward2Label.setText("DHCP Proxy port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);
            }

            if (servers.general_servertype.equals("pxe1")) {
                infRootPortForward1Label.setText("TFTP port");
                infRootPortForward2Label.setText("DHCP port");
                infRootPortForward3Label.setText("DHCP Proxy port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
            }


            if (servers.general_servertype.equals("smb1")) {
                infRootPortForward1Label.setText("TCP/IP port");
                infRootPortForward2Label.setText("Session port");
                infRootPortForward3Label.setText("Name server port");
                infRootPortForward4Label.setText("Datagram port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);

                portForwardLayout.addView(infRootPortForward4Space);
                portForwardLayout.addView(infRootPortForward4Label);
                portForwardLayout.addView(forwardPort4Input);
            }


            if (servers.general_servertype.equals("smbnative1")) {
                infRootPortForward1Label.setText("TCP/IP port");
                infRootPortForward2Label.setText("Session port");
                infRootPortForward3Label.setText("Name server port");
                infRootPortForward4Label.setText("Datagram port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
                // As in the port section, the third and fourth forwarding ports of smbnative1 are
                // shown disabled.
                forwardPort3Input.setEnabled(false);

                portForwardLayout.addView(infRootPortForward4Space);
                portForwardLayout.addView(infRootPortForward4Label);
                portForwardLayout.addView(forwardPort4Input);
                forwardPort4Input.setEnabled(false);
            }


            if (servers.general_servertype.equals("nfs1")) {
                infRootPortForward1Label.setText("Portmapper port");
                infRootPortForward2Label.setText("Mount port");
                infRootPortForward3Label.setText("NFS port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
            }

            if (servers.general_servertype.equals("dnsmasq1")) {
                infRootPortForward1Label.setText("DNS port");
                infRootPortForward2Label.setText("DHCP port");
                infRootPortForward3Label.setText("TFTP port");

                portForwardLayout.addView(infRootPortForward2Space);
                portForwardLayout.addView(infRootPortForward2Label);
                portForwardLayout.addView(forwardPort2Input);

                portForwardLayout.addView(infRootPortForward3Space);
                portForwardLayout.addView(infRootPortForward3Label);
                portForwardLayout.addView(forwardPort3Input);
            }

            // For dhcpnativeipv41 the root option and its first port are shown but locked, so the
            // stored state is kept.
            if (servers.general_servertype.equals("dhcpnativeipv41")) {
                portForwardCheck.setEnabled(false);
                forwardPort1Input.setEnabled(false);
            }

            if (servers.general_servertype.equals("dhcprelaynative1")) {
                portForwardCheck.setEnabled(false);
                forwardPort1Input.setEnabled(false);
            }
        }


        // UPnP section, with the same exclusion list as the port section. It always starts in the
        // loading state: upnpLayout hidden and the progress label shown.
        if (!(servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("servermonitor1"))) {
            upnpProgressLayout.addView(infUPnPProgressLabel);
            contentInput.addView(infUPnPSpace);
            contentInput.addView(infUPnPLabel);
            contentInput.addView(upnpProgressLayout);
            contentInput.addView(upnpLayout);
            upnpLayout.addView(upnpEnableCheck);

            upnpGatewayLayout.addView(infUPnPOverwriteSpace);
            upnpGatewayLayout.addView(upnpOverwriteCheck);

            upnpGatewayLayout.addView(infUPnPGatewaySpace);
            upnpGatewayLayout.addView(infUPnPGatewayLabel);
            upnpGatewayLayout.addView(upnpGatewaySpinner);

            upnpLayout.addView(upnpGatewayLayout);


            // The starting visibility of the gateway options follows the stored flag.
            if (!servers.general_upnp_enable) {
                upnpGatewayLayout.setVisibility(LinearLayout.GONE);
            }

            // Remote mode asks the other device for its gateways; otherwise gateways are
            // discovered from this device. While upnpLayout is hidden, the check and save methods
            // skip every UPnP field, so a lookup that never succeeds leaves the stored UPnP
            // settings untouched.
            if (connectInfo != null) {
                upnpLayout.setVisibility(LinearLayout.GONE);
                upnpProgressLayout.setVisibility(LinearLayout.VISIBLE);
                fetchRemoteUpnp();
            } else {
                upnpLayout.setVisibility(LinearLayout.GONE);
                upnpProgressLayout.setVisibility(LinearLayout.VISIBLE);
                discoverUpnpGateways();
            }
        }


        // Multicast DNS section; its exclusion list is the port section's list plus smb1 and
        // smbnative1.
        if (!(servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("dydns1") ||
                servers.general_servertype.equals("pf1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("servermonitor1") ||
                servers.general_servertype.equals("smb1") || servers.general_servertype.equals("smbnative1"))) {
            contentInput.addView(infMulticastDnsSpace);
            contentInput.addView(infMulticastDnsLabel);
            contentInput.addView(multicastDnsCheck);

            multicastDnsLayout.addView(infMulticastDnsTypeSpace);
            multicastDnsLayout.addView(infMulticastDnsTypeLabel);
            multicastDnsLayout.addView(multicastTypeSpinner);
            multicastDnsLayout.addView(multicastTypeInput);
            contentInput.addView(multicastDnsLayout);

            if (!servers.general_multicastdns_enable) {
                multicastDnsLayout.setVisibility(LinearLayout.GONE);
            }
        }


        // The lock options are added for every type.
        contentInput.addView(infLockSpace);
        contentInput.addView(infLockLabel);

        contentInput.addView(wifiLockCheck);
        contentInput.addView(multicastLockCheck);
        contentInput.addView(partialWakeLockCheck);

        // Set when either the IPTables or the BusyBox spinner is added; in that case the Run PIE
        // spinner is added too.
        boolean showIPTablesBusyBox = false;
        // IPTables is added for types outside this list.
        if (!(servers.general_servertype.equals("caddy1") || servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("dhcpnativeipv41") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dnsmasq1") ||
                servers.general_servertype.equals("dnsnative1") || servers.general_servertype.equals("ftpnative1") || servers.general_servertype.equals("tftpnative1") || servers.general_servertype.equals("webnative1") || servers.general_servertype.equals("cvs1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("rsync1") ||
                servers.general_servertype.equals("unison1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("vpn1") || servers.general_servertype.equals("smbnative1") || servers.general_servertype.equals("mysql1") || servers.general_servertype.equals("php1") || servers.general_servertype.equals("lighttpd1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("telnetnative1") ||
                servers.general_servertype.equals("nodejs1") || servers.general_servertype.equals("multicastdns1") || servers.general_servertype.equals("dydns1") || servers.general_servertype.equals("pf1") || servers.general_servertype.equals("ircbot1") || servers.general_servertype.equals("wolc1") || servers.general_servertype.equals("dlnanative1") || servers.general_servertype.equals("torrentdownloader1") || servers.general_servertype.equals("upnpportmapper1") || servers.general_servertype.equals("nzbdownloader1") || servers.general_servertype.equals("servermonitor1")
        )) {
            showIPTablesBusyBox = true;
            contentInput.addView(infIPTablesSpace);
            contentInput.addView(infIPTablesLabel);
            contentInput.addView(iptablesSpinner);
        }
        // BusyBox uses the opposite style: it is added only for the types listed here.
        if (servers.general_servertype.equals("caddy1") || servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("dhcpnativeipv41") || servers.general_servertype.equals("dhcprelaynative1") || servers.general_servertype.equals("dnsmasq1") ||
                servers.general_servertype.equals("dnsnative1") || servers.general_servertype.equals("ftpnative1") || servers.general_servertype.equals("tftpnative1") || servers.general_servertype.equals("webnative1") || servers.general_servertype.equals("cvs1") || servers.general_servertype.equals("rsync1") ||
                servers.general_servertype.equals("unison1") || servers.general_servertype.equals("vnc1") || servers.general_servertype.equals("vpn1") || servers.general_servertype.equals("smbnative1") || servers.general_servertype.equals("mysql1") || servers.general_servertype.equals("nginx1") || servers.general_servertype.equals("nginxphp1") || servers.general_servertype.equals("nginxphpmysql1") || servers.general_servertype.equals("php1") || servers.general_servertype.equals("lighttpd1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("telnetnative1") ||
                servers.general_servertype.equals("nodejs1")
        ) {
            showIPTablesBusyBox = true;
            contentInput.addView(infBusyBoxSpace);
            contentInput.addView(infBusyBoxLabel);
            contentInput.addView(busyboxSpinner);
        }


        if (showIPTablesBusyBox) {
            contentInput.addView(infRunPieSpace);
            contentInput.addView(infRunPieLabel);
            contentInput.addView(runPieSpinner);
        }


        // The returned root holds the scroll view. Worker threads started above may still update
        // its widgets afterwards.
        return llRoot;
    }


    /**
     * Reads the four serialized arguments by key. Any exception while reading, such as an
     * unexpected type, is swallowed and leaves the remaining arguments unread. Missing servers,
     * miniServers and settings then get empty defaults. connectInfo may stay null, which selects
     * local mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (this.getArguments() != null) {
                connectInfo = (DataSaveServers) this.getArguments().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) this.getArguments().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) this.getArguments().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) this.getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // The defaults keep onCreateView from dereferencing null; with an empty miniServers, no
        // clash check can fail.
        if (servers == null)
            servers = new DataSaveServers();
        if (miniServers == null)
            miniServers = new ArrayList<>();
        if (settings == null)
            settings = new DataSaveSettings();

        try {
            // Created on the thread running onCreate, the main thread for fragment callbacks, so
            // posted Runnables run where views may be changed.
            uiHandler = new Handler();
        } catch (Exception e) {
        }
    }


    /**
     * Asks the remote device for its network interfaces and replaces the interface spinner's
     * content with them. Runs on a new thread, and every UI change goes through uiHandler. On any
     * failure an alert is posted and interfaceLayout stays hidden, since only the success path
     * makes it visible.
     */
    public void fetchRemoteInterfaces() {
        remoteInterfacesThread = new Thread(new Runnable() {
            public void run() {
                // The query string carries the action, the URL-encoded credentials of connectInfo
                // and conntype=app, and is sent to general_ip and general_port1 of that device.
                try {
                    // get the network interfaces of the remote device
                    String _urlsa = "http://" + connectInfo.general_ip + ":" + connectInfo.general_port1 + "/other/download/?action=interfaceslist&username=" + URLEncoder.encode(connectInfo.general_username, "UTF-8") + "&password=" + URLEncoder.encode(connectInfo.general_password, "UTF-8") + "&conntype=app";

                    URL url = new URL(_urlsa);
                    // A first connection only tests reachability and gives a specific alert;
                    // openStream below opens a new connection for the data.
                    try {
                        url.openConnection().connect();
                    } catch (Exception e) {
                        // A failed connection posts its own alert and returns, leaving the
                        // interface section hidden.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? (internet information)");
                            }
                        });
                        return;
                    }

                    // Reads the whole body into memory in 1024-byte chunks until read returns -1;
                    // the finally closes the input stream even if reading throws.
                    InputStream inputStream = new BufferedInputStream(url.openStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] _wrc;
                    try {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            byteArrayOutputStream.write(data, 0, count);
                        }
                        byteArrayOutputStream.flush();

                        _wrc = byteArrayOutputStream.toByteArray();
                        inputStream.close();
                        byteArrayOutputStream.close();
                    } finally {
                        inputStream.close();
                    }

                    // The body is a serialized object, expected to be an ArrayList of DataOther.
                    remoteInterfaceData = DataSaveUtils.deserialize(_wrc);

                    // Accepts an empty list or one whose first element is a DataOther; only the
                    // first element is inspected before the unchecked cast.
                    if (remoteInterfaceData instanceof ArrayList<?> && (((ArrayList<?>)remoteInterfaceData).size() == 0 || ((ArrayList<?>)remoteInterfaceData).get(0) instanceof DataOther)) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                // Rebuilds the labels and values with the same None and All
                                // entries as the local list, then sets a new adapter and restores
                                // the stored selection.
                                Object[] interfServer = buildInterfaceLists((ArrayList<DataOther>)remoteInterfaceData);
                                interfaceNames = ((ArrayList<String>) interfServer[0]).toArray(new String[0]);
                                interfaceValues = ((ArrayList<String>) interfServer[1]).toArray(new String[0]);

                                try {
                                    ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, interfaceNames);
                                    lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    interfaceSpinner.setAdapter(lAdapter);

                                    for (int iii = 0; iii < interfaceValues.length; iii++) {
                                        if (interfaceValues[iii].equals(servers.general_bindtointerface)) {
                                            interfaceSpinner.setSelection(iii);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // This is the only place that makes the section visible, so it
                                // appears only after a valid remote list.
                                interfaceLayout.setVisibility(LinearLayout.VISIBLE);
                            }
                        });
                    } else {
                        // Data of any other shape also leaves the section hidden.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                NetworkUtils.showAlert(getActivity(), "Error", "The public internet information data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any other failure, including a failed deserialize, ends in the same alert as
                    // invalid data.
                    final String eE = "Error:" + e.getMessage();
                    uiHandler.post(new Runnable() {
                        public void run() {
                            NetworkUtils.showAlert(getActivity(), "Error", "The public internet information data returned is not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
                }
            }
        });
        remoteInterfacesThread.start();
    }


    /**
     * Finds UPnP gateways from this device on a new thread and fills the gateway spinner. The
     * result list is built here from the discovered devices, so the type check below always holds
     * and there is no invalid-data branch. On an exception an alert is posted and the section
     * stays in the loading state.
     */
    public void discoverUpnpGateways() {
        upnpDiscoverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<DataOther> rrr = new ArrayList<DataOther>();

                    // SAX driver used for parsing the gateway descriptions
                    System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
                    // The property set above is JVM-wide and stays in force for the rest of the
                    // process.
                    GatewayDiscover gatewayDiscover = new GatewayDiscover();
                    // The result is keyed by InetAddress. An empty map leaves the spinner with
                    // only None and Default.
                    Map<InetAddress, GatewayDevice> eeed = gatewayDiscover.discover();

                    if (!eeed.isEmpty()) {
                        Collection<GatewayDevice> bbb = eeed.values();
                        Iterator<GatewayDevice> itttt = bbb.iterator();
                        while (itttt.hasNext()) {
                            GatewayDevice g = itttt.next();
                            DataOther tmpc = new DataOther();
                            // The interface name and address family come from UpnpInterface.of(g)
                            // and the address from the gateway's local address. The labels use the
                            // model name; the manufacturer and model number are stored but not
                            // shown here.
                            tmpc._interfacelist_name = UpnpInterface.of(g)._interfaceListName;
                            tmpc._interfacelist_hostaddress = g.getLocalAddress().getHostAddress();
                            tmpc._interfacelist_isipv4 = UpnpInterface.of(g)._isipv4;
                            tmpc._upnp_modelname = g.getModelName();
                            tmpc._upnp_modelnumber = g.getModelNumber();
                            tmpc._upnp_manufacturer = g.getManufacturer();
                            rrr.add(tmpc);
                        }
                    }

                    // Stored in the shared field so the posted Runnable can read it.
                    upnpData = rrr;


                    if (upnpData instanceof ArrayList<?> && (((ArrayList<?>)upnpData).size() == 0 || ((ArrayList<?>)upnpData).get(0) instanceof DataOther)) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                // Rebuilds the names and values, sets a new adapter and the stored
                                // selection, then swaps the loading label for the UPnP options.
                                populateUpnpGateways((ArrayList<DataOther>)upnpData);

                                try {
                                    ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, upnpGatewayNames);
                                    lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    upnpGatewaySpinner.setAdapter(lAdapter);

                                    for (int iii = 0; iii < upnpGatewayValues.length; iii++) {
                                        if (upnpGatewayValues[iii].equals(servers.general_upnp_defaultgateway)) {
                                            upnpGatewaySpinner.setSelection(iii);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Only success reveals the UPnP options and hides the loading
                                // label.
                                upnpLayout.setVisibility(LinearLayout.VISIBLE);
                                upnpProgressLayout.setVisibility(LinearLayout.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    // On an exception only the alert is posted; upnpLayout stays hidden.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            NetworkUtils.showAlert(getActivity(), "Error", "The data returned for the UPnP devices it not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
                }
            }
        });
        upnpDiscoverThread.start();
    }


    /**
     * Same flow as fetchRemoteInterfaces, with action=upnplist, but the result fills the UPnP
     * gateway spinner. Only success reveals upnpLayout and hides the loading label, so after a
     * failure the UPnP fields stay hidden and are skipped when checking and saving.
     */
    public void fetchRemoteUpnp() {
        upnpThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // get the UPnP gateways of the remote device
                    String _urlsa = "http://" + connectInfo.general_ip + ":" + connectInfo.general_port1 + "/other/download/?action=upnplist&username=" + URLEncoder.encode(connectInfo.general_username, "UTF-8") + "&password=" + URLEncoder.encode(connectInfo.general_password, "UTF-8") + "&conntype=app";

                    URL url = new URL(_urlsa);
                    try {
                        // Reachability probe, separate from the data request below.
                        url.openConnection().connect();
                    } catch (Exception e) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? (UPnP)");
                            }
                        });
                        return;
                    }

                    InputStream inputStream = new BufferedInputStream(url.openStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] _wrc;
                    try {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            byteArrayOutputStream.write(data, 0, count);
                        }
                        byteArrayOutputStream.flush();

                        _wrc = byteArrayOutputStream.toByteArray();
                        inputStream.close();
                        byteArrayOutputStream.close();
                    } finally {
                        inputStream.close();
                    }

                    // Expected to be an ArrayList of DataOther as sent by the other device; stored
                    // in the field it shares with local discovery.
                    upnpData = DataSaveUtils.deserialize(_wrc);

                    // Same shape check as for the interface list: empty, or a DataOther as the
                    // first element.
                    if (upnpData instanceof ArrayList<?> && (((ArrayList<?>)upnpData).size() == 0 || ((ArrayList<?>)upnpData).get(0) instanceof DataOther)) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                populateUpnpGateways((ArrayList<DataOther>)upnpData);

                                try {
                                    ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, upnpGatewayNames);
                                    lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    upnpGatewaySpinner.setAdapter(lAdapter);

                                    for (int iii = 0; iii < upnpGatewayValues.length; iii++) {
                                        if (upnpGatewayValues[iii].equals(servers.general_upnp_defaultgateway)) {
                                            upnpGatewaySpinner.setSelection(iii);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                upnpLayout.setVisibility(LinearLayout.VISIBLE);
                                upnpProgressLayout.setVisibility(LinearLayout.GONE);
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                NetworkUtils.showAlert(getActivity(), "Error", "The UPnP data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception ends in the invalid-data alert, and the section stays in the
                    // loading state.
                    final String eE = "Error:" + e.getMessage();
                    uiHandler.post(new Runnable() {
                        public void run() {
                            NetworkUtils.showAlert(getActivity(), "Error", "The UPnP data returned is not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
                }
            }
        });
        upnpThread.start();
    }


    /**
     * Counts onItemSelected calls of the multicast type spinner; only its zero value matters, to
     * skip the call made at first layout.
     */
    int selectionCount = 0;


    /**
     * Checks the form. It returns true when it finds a problem, after showing an alert that names
     * it, and false when every check passed, so the sense is inverted. Checks run in a fixed order
     * and stop at the first failure. Any exception thrown by a check is reported in an alert and
     * also returns true.
     */
    public boolean validateForm() {

        try {
            // A name made only of spaces counts as empty.
            if (serverNameInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a name for the server on the 'General' tab.");
                return true;
            }

            boolean tmp_d = false;
            for (int iii = 0; iii < miniServers.size(); iii++) {
                // Names are compared trimmed and without regard to case, so "Web" clashes with "
                // web " of another server. The entry with the same general_uniqueid is the server
                // itself and is skipped.
                if (miniServers.get(iii).general_name.trim().equalsIgnoreCase(serverNameInput.getText().toString().trim()) && !miniServers.get(iii).general_uniqueid.equals(servers.general_uniqueid)) {
                    tmp_d = true;
                    break;
                }
            }
            // When no other server has the name, DataSaveUtils.isNotInEmptyList is asked about the
            // trimmed, lowercased name, and a false result also rejects it.
            if (!tmp_d && !DataSaveUtils.isNotInEmptyList(serverNameInput.getText().toString().trim().toLowerCase())) {
                tmp_d = true;
            }
            if (tmp_d) {
                NetworkUtils.showAlert(getActivity(), "Error", "The name for the server is already in use or not allowed on the 'General' tab.");
                return true;
            }


            // Each port falls back to its stored value when the text doesn't parse; for example,
            // an empty port2Input is checked as servers.general_port2.
            int port1 = servers.general_port1;
            try {
                port1 = Integer.parseInt(port1Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int port2 = servers.general_port2;
            try {
                port2 = Integer.parseInt(port2Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int port3 = servers.general_port3;
            try {
                port3 = Integer.parseInt(port3Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int port4 = servers.general_port4;
            try {
                port4 = Integer.parseInt(port4Input.getText().toString());
            } catch (Exception wedw4434) {
            }

            // Only shown inputs are checked. Each must be free among the other servers, and
            // locally it must also pass NetworkUtils.isPortAvailable. In remote mode the port
            // belongs to the other device, so the local test is skipped.
            if ((port1Input.isShown() && (!NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, port1) || (connectInfo == null && !NetworkUtils.isPortAvailable(port1))))
                    ||
                            (port2Input.isShown() && (!NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, port2) || (connectInfo == null && !NetworkUtils.isPortAvailable(port2))))
                    ||
                            (port3Input.isShown() && (!NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, port3) || (connectInfo == null && !NetworkUtils.isPortAvailable(port3))))
                    ||
                            (port4Input.isShown() && (!NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, port4) || (connectInfo == null && !NetworkUtils.isPortAvailable(port4))))
                    ) {
                // The root hint depends only on port1: if port1 is below 1024, this message is
                // shown even when a different port failed.
                if (port1 < 1024) {
                    NetworkUtils.showAlert(getActivity(), "Error", "The port you entered on the 'General' tab is not valid, try another one. Android doesn't allow ports below 1024 because of security issues. In order to run a server on a port below 1024 you need root. If you have root you can enable the port forwarding on the 'General' tab or you can use the 'Port Forwarder' which is also included in this app.");
                    return true;
                }
                NetworkUtils.showAlert(getActivity(), "Error", "The port you entered on the 'General' tab is not valid, try another one. This normally happens because Android doesn't allow a server on that port or another app is using the port.");
                return true;
            }


            // Position 0 is None, whose value is empty, so a shown spinner left there is rejected;
            // All and the real interfaces pass.
            if (interfaceSpinner.isShown() && interfaceValues[interfaceSpinner.getSelectedItemPosition()].equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid network interface on the 'General' tab.");
                return true;
            }


            // The edit handles the range; only emptiness is checked here.
            if (backlogInput.isShown() && backlogInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid backlog on the 'General' tab.");
                return true;
            }


            //UPNP
            if (upnpLayout.isShown() && upnpGatewayLayout.isShown() && upnpGatewayValues[upnpGatewaySpinner.getSelectedItemPosition()].equals("")) {
                // Reached only when both UPnP layouts are shown, meaning a lookup succeeded and
                // UPnP is enabled, and the gateway is None with its empty value; Default passes.
                NetworkUtils.showAlert(getActivity(), "Error", "You need to select a valid UPnP device on the 'General' tab.");
                return true;
            }


            if (logToFileCheck.isChecked()) {
                // The path must not be empty. Locally its parent directory must also exist, so a
                // bare name like app.log, whose File has no parent, is rejected. In remote mode
                // only emptiness is checked.
                if (logFileInput.getText().toString().trim().equals("") || (connectInfo == null && (new File(logFileInput.getText().toString().trim()).getParentFile() == null || !new File(logFileInput.getText().toString().trim()).getParentFile().exists()))) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location on the 'General' tab.");
                    return true;
                } else if (connectInfo == null && !FileUtils.canWriteFile(new File(logFileInput.getText().toString().trim()).getParent())) {
                    // Locally, the parent directory must also be writable according to
                    // FileUtils.canWriteFile.
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location on the 'General' tab.");
                    return true;
                }

                // Size and count must not be empty; a value of 0 passes here.
                if (maxLogSizeInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum log file size on the 'General' tab.");
                    return true;
                }

                if (maxLogFilesInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid amount of maximum log files on the 'General' tab.");
                    return true;
                }


                // Log file paths of other servers are compared trimmed and without regard to case.
                boolean tmp_000 = false;
                for (int iii = 0; iii < miniServers.size(); iii++) {
                    if (miniServers.get(iii).general_logtofile_fileloc.trim().equalsIgnoreCase(logFileInput.getText().toString().trim()) && !miniServers.get(iii).general_uniqueid.equals(servers.general_uniqueid)) {
                        tmp_000 = true;
                        break;
                    }
                }
                if (tmp_000) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Another server is already using the log file you specified on the 'General' tab.");
                    return true;
                }


                // The app's own log file is compared exactly, case included.
                if (logFileInput.getText().toString().trim().equals(settings.settings_log_logtofile_fileloc)) {
                    NetworkUtils.showAlert(getActivity(), "Error", "The settings of this app are already using the log file you specified on the 'General' tab.");
                    return true;
                }
            }


            // Forwarding ports are checked only when the option is on. They fall back to the
            // stored values when their text doesn't parse, and all four parsed values take part in
            // the checks below, hidden inputs included.
            if (portForwardCheck.isChecked()) {
                int _port1 = servers.general_port1_portforwarding;
                try {
                    _port1 = Integer.parseInt(forwardPort1Input.getText().toString());
                } catch (Exception wedw4434) {
                }
                int _port2 = servers.general_port2_portforwarding;
                try {
                    _port2 = Integer.parseInt(forwardPort2Input.getText().toString());
                } catch (Exception wedw4434) {
                }
                int _port3 = servers.general_port3_portforwarding;
                try {
                    _port3 = Integer.parseInt(forwardPort3Input.getText().toString());
                } catch (Exception wedw4434) {
                }
                int _port4 = servers.general_port4_portforwarding;
                try {
                    _port4 = Integer.parseInt(forwardPort4Input.getText().toString());
                } catch (Exception wedw4434) {
                }

                // The first matching branch decides. The type-specific branches require at least
                // one non-zero port among those the type shows. The _port1 == 0 branch then still
                // rejects a zero first port for every type: email1 with 0 and 25, for example,
                // passes the email branch but fails on port 1.
                if (servers.general_servertype.equals("email1") && (_port1 == 0 && _port2 == 0)) {
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter at least one port on the 'General' tab.");
                    return true;
                } else if ((servers.general_servertype.equals("caddyphp1") || servers.general_servertype.equals("lighttpdphp1") || servers.general_servertype.equals("nginxphp1")) && (_port1 == 0 && _port2 == 0)) {
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter at least one port on the 'General' tab.");
                    return true;
                } else if ((servers.general_servertype.equals("nfs1") || servers.general_servertype.equals("caddyphpmysql1") || servers.general_servertype.equals("lighttpdphpmysql1") || servers.general_servertype.equals("nginxphpmysql1")) && (_port1 == 0 && _port2 == 0 && _port3 == 0)) {
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter at least one port on the 'General' tab.");
                    return true;
                } else if ((servers.general_servertype.equals("smb1") || servers.general_servertype.equals("smbnative1")) && (_port1 == 0 && _port2 == 0 && _port3 == 0 && _port4 == 0)) {
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter at least one port on the 'General' tab.");
                    return true;
                } else if (_port1 == 0) {
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter a valid port on the 'General' tab.");
                    return true;

                } else if ((_port1 >= 1024) || (_port2 >= 1024) || (_port3 >= 1024) || (_port4 >= 1024)) {
                    // Every forwarding port, shown or not, must be below 1024. A hidden input
                    // still holds its stored value, so a stored third port of 2000 fails even for
                    // a type that shows one port.
                    NetworkUtils.showAlert(getActivity(), "Error", "If you enable the use of root port forwarding you need to enter a port number below 1024 on the 'General' tab.");
                    return true;
                } else {
                    // Clash check against other servers for the non-zero shown ports; smbnative1
                    // checks only ports 1 and 2, since its ports 3 and 4 are locked.
                    if (servers.general_servertype.equals("smbnative1")) {
                        if ((forwardPort1Input.isShown() && (_port1 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port1)))
                                ||
                                        (forwardPort2Input.isShown() && (_port2 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port2)))
                        ) {
                            NetworkUtils.showAlert(getActivity(), "Error", "The port for root forwarding you entered on the 'General' tab is already in use by another server.");
                            return true;
                        }
                    } else {
                        if ((forwardPort1Input.isShown() && (_port1 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port1)))
                                ||
                                        (forwardPort2Input.isShown() && (_port2 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port2)))
                                ||
                                        (forwardPort3Input.isShown() && (_port3 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port3)))
                                ||
                                        (forwardPort4Input.isShown() && (_port4 != 0 && !NetworkUtils.isPortFreeForServers(miniServers, servers.general_uniqueid, _port4)))
                        ) {
                            NetworkUtils.showAlert(getActivity(), "Error", "The port for root forwarding you entered on the 'General' tab is already in use by another server.");
                            return true;
                        }
                    }
                }
            }


            // The type text must not be empty while multicast DNS is on; its content is otherwise
            // unchecked.
            if (multicastDnsCheck.isChecked()) {
                if (multicastTypeInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid type for multicast dns on the 'General' tab.");
                    return true;
                }
            }
        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
            return true;
        }


        // False means every check passed.
        return false;
    }


    /**
     * Reports whether any setting differs from servers. Numbers are parsed with the same fallbacks
     * as in validateForm, so unparseable text counts as unchanged. Text fields are trimmed first,
     * so " web " equals a stored "web". Returns false if an exception occurs.
     */
    public boolean hasFormChanges() {
        int port1 = servers.general_port1;
        try {
            port1 = Integer.parseInt(port1Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port2 = servers.general_port2;
        try {
            int_port2 = Integer.parseInt(port2Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port3 = servers.general_port3;
        try {
            int_port3 = Integer.parseInt(port3Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port4 = servers.general_port4;
        try {
            int_port4 = Integer.parseInt(port4Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int backlog = servers.general_backlog;
        try {
            backlog = Integer.parseInt(backlogInput.getText().toString());
        } catch (Exception wedw4434) {
        }

        int logtofile_maxsize = servers.general_logtofile_maxfilesize;
        try {
            logtofile_maxsize = Integer.parseInt(maxLogSizeInput.getText().toString());
        } catch (Exception wedw4434) {
        }

        int logtofile_maxfiles = servers.general_logtofile_maxfiles;
        try {
            logtofile_maxfiles = Integer.parseInt(maxLogFilesInput.getText().toString());
        } catch (Exception wedw4434) {
        }

        //ports root
        int int_port1_portforwarding = servers.general_port1_portforwarding;
        try {
            int_port1_portforwarding = Integer.parseInt(forwardPort1Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port2_portforwarding = servers.general_port2_portforwarding;
        try {
            int_port2_portforwarding = Integer.parseInt(forwardPort2Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port3_portforwarding = servers.general_port3_portforwarding;
        try {
            int_port3_portforwarding = Integer.parseInt(forwardPort3Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        int int_port4_portforwarding = servers.general_port4_portforwarding;
        try {
            int_port4_portforwarding = Integer.parseInt(forwardPort4Input.getText().toString());
        } catch (Exception wedw4434) {
        }

        try {
            // The || chain runs left to right and stops at the first difference. The interface and
            // UPnP terms count only while shown. Every other widget is compared even when its
            // section wasn't added, where it still holds its stored value.
            if (!serverNameInput.getText().toString().trim().equals(servers.general_name) ||

                    (port1 != servers.general_port1) ||
                    (int_port2 != servers.general_port2) ||
                    (int_port3 != servers.general_port3) ||
                    (int_port4 != servers.general_port4) ||
                    (vibrateCheck.isChecked() != servers.general_vibrateonconn) ||

                    (!loggingValues[loggingSpinner.getSelectedItemPosition()].equals(servers.general_logging)) ||

                    (logToFileCheck.isChecked() != servers.general_logtofile) ||
                    (!loggingTypeValues[loggingTypeSpinner.getSelectedItemPosition()].equals(servers.general_loggingfiletype)) ||

                    (!logFileInput.getText().toString().trim().equals(servers.general_logtofile_fileloc)) ||
                    (logtofile_maxsize != servers.general_logtofile_maxfilesize) ||
                    (logtofile_maxfiles != servers.general_logtofile_maxfiles) ||


                    (startOnTileCheck.isChecked() != servers.general_startontile1) ||
                    (startOnBootCheck.isChecked() != servers.general_startonboot) ||
                    (startOnCleanStartCheck.isChecked() != servers.general_startoncleanstart) ||
                    (respawnCheck.isChecked() != servers.general_respawnonerror) ||

                    (interfaceSpinner.isShown() && !interfaceValues[interfaceSpinner.getSelectedItemPosition()].equals(servers.general_bindtointerface)) ||


                    (upnpLayout.isShown() && (upnpEnableCheck.isChecked() != servers.general_upnp_enable)) ||
                    (upnpGatewayLayout.isShown() && (upnpOverwriteCheck.isChecked() != servers.general_upnp_overwriteexistingmappings)) ||
                    (upnpGatewayLayout.isShown() && (!upnpGatewayValues[upnpGatewaySpinner.getSelectedItemPosition()].equals(servers.general_upnp_defaultgateway))) ||


                    (backlog != servers.general_backlog) ||

                    (portForwardCheck.isChecked() != servers.general_ports_portforwarding) ||
                    (int_port1_portforwarding != servers.general_port1_portforwarding) ||
                    (int_port2_portforwarding != servers.general_port2_portforwarding) ||
                    (int_port3_portforwarding != servers.general_port3_portforwarding) ||
                    (int_port4_portforwarding != servers.general_port4_portforwarding) ||

                    (multicastDnsCheck.isChecked() != servers.general_multicastdns_enable) ||
                    (!multicastTypeInput.getText().toString().trim().equals(servers.general_multicastdns_type)) ||


                    (wifiLockCheck.isChecked() != servers.general_wifilock_enable) ||
                    (multicastLockCheck.isChecked() != servers.general_multicastlock_enable) ||
                    (partialWakeLockCheck.isChecked() != servers.general_partialwakelock_enable) ||

                    (!iptablesValues[iptablesSpinner.getSelectedItemPosition()].equals(servers.general_iptables_type)) ||
                    (!busyboxValues[busyboxSpinner.getSelectedItemPosition()].equals(servers.general_busybox_type)) ||
                    (!runPieValues[runPieSpinner.getSelectedItemPosition()].equals(servers.general_runpie_type))

            ) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Turns interface records into parallel label and value lists, starting with None (empty
     * value) and All (value all). Each label gets a kind prefix from the first matching name
     * prefix, then the address family and address, plus a Loopback suffix when flagged. Each value
     * is the interface name plus ##ipv4 or ##ipv6. Returns an Object[] of the two
     * ArrayList<String>, labels first.
     */
    public static Object[] buildInterfaceLists(ArrayList<DataOther> data) {
        ArrayList<String> interfaceNames = new ArrayList<String>();
        ArrayList<String> interfaceValues = new ArrayList<String>();

        // These two fixed entries always come first, so any list has at least two entries and None
        // sits at position 0.
        interfaceNames.add("None");
        interfaceValues.add("");
        interfaceNames.add("All");
        interfaceValues.add("all");

        for (DataOther ai : data) {
            String ll = "", llname = "", da = "";

            // Prefixes are tried in this order and the first match wins; a name that matches none
            // gets no prefix.
            if (ai._interfacelist_name.startsWith("eth")) {
                ll = "Ethernet";
            } else if (ai._interfacelist_name.startsWith("wlan")) {
                ll = "WLAN";
            } else if (ai._interfacelist_name.startsWith("rmnet")) {
                ll = "GPRS";
            } else if (ai._interfacelist_name.startsWith("tiwlan")) {
                ll = "WLAN";
            } else if (ai._interfacelist_name.startsWith("ppp")) {
                ll = "Point to Point Protocol";
            } else if (ai._interfacelist_name.startsWith("pdp")) {
                ll = "2.5G/3G";
            } else if (ai._interfacelist_name.startsWith("athwlan")) {
                ll = "WLAN";
            } else if (ai._interfacelist_name.startsWith("lo")) {
                ll = "Loopback";
            }


            // Values hold no address, so two IPv6 addresses on wlan0 both become wlan0##ipv6, and
            // the selection loops pick the first of them.
            if (ai._interfacelist_isipv4) {
                llname = ai._interfacelist_name + " - IPv4 (" + ai._interfacelist_hostaddress + ")";
                da = ai._interfacelist_name + "##ipv4";
            } else {
                llname = ai._interfacelist_name + " - IPv6 (" + ai._interfacelist_hostaddress + ")";
                da = ai._interfacelist_name + "##ipv6";
            }
            if (!ll.equals("")) llname = ll + " - " + llname;


            if (ai._interfacelist_isloopback) {
                llname = llname + " (Loopback)";
            }


            interfaceNames.add(llname);
            interfaceValues.add(da);
        }

        // Index 0 holds the labels and index 1 the values; callers cast each back to
        // ArrayList<String>.
        Object[] res = new Object[2];
        res[0] = interfaceNames;
        res[1] = interfaceValues;
        return res;
    }


    /**
     * Puts a port from NetworkUtils.findFreePort, given the other servers, into port1Input; a
     * result of -1 leaves the field as it was. The other three listeners differ only in the input
     * they fill.
     */
    final class RandomPort1Listener implements View.OnClickListener {
        public void onClick(View v) {
            int randomPort = NetworkUtils.findFreePort(miniServers, -1);

            if (randomPort != -1)
                port1Input.setText(randomPort + "");
        }
    }

    /**
     * Same as RandomPort1Listener, filling port2Input.
     */
    final class RandomPort2Listener implements View.OnClickListener {
        public void onClick(View v) {
            int randomPort = NetworkUtils.findFreePort(miniServers, -1);

            if (randomPort != -1)
                port2Input.setText(randomPort + "");
        }
    }

    /**
     * Same as RandomPort1Listener, filling port3Input.
     */
    final class RandomPort3Listener implements View.OnClickListener {
        public void onClick(View v) {
            int randomPort = NetworkUtils.findFreePort(miniServers, -1);

            if (randomPort != -1)
                port3Input.setText(randomPort + "");
        }
    }

    /**
     * Same as RandomPort1Listener, filling port4Input.
     */
    final class RandomPort4Listener implements View.OnClickListener {
        public void onClick(View v) {
            int randomPort = NetworkUtils.findFreePort(miniServers, -1);

            if (randomPort != -1)
                port4Input.setText(randomPort + "");
        }
    }

    /**
     * Opens a save-file dialog seeded with a default file name, the current path and connectInfo.
     * Save writes the chosen path into logFileInput; Cancel closes the dialog.
     */
    final class BrowseLogFileListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder aa = fileChooser.createSaveFileDialog(getActivity(), "Log file", "serversultimate.log", null, logFileInput.getText().toString().trim(), connectInfo);
            aa.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String tempNaam = fileChooser.filenameField.getText().toString();
                    // The chooser's current directory and the typed file name are joined as they
                    // are, with no separator added here.
                    String ff = fileChooser.getCurrentDir() + tempNaam;


                    // Locally, the directory must be writable, or an alert is shown and the field
                    // keeps its old text; in remote mode no check is made.
                    if ((connectInfo == null && !FileUtils.canWriteFile(fileChooser.getCurrentDir()))) {
                        NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
                        return;
                    }

                    logFileInput.setText(ff);
                }
            });
            aa.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (browseDialog != null)
                        browseDialog.dismiss();
                }
            });
            // show() returns the dialog, which is kept so the Cancel handler can dismiss it.
            browseDialog = aa.show();
        }
    }


    /**
     * Copies the form into _servers and returns that same object. Numbers fall back to the values
     * in servers, the fragment's own copy, when their text doesn't parse. The interface and UPnP
     * fields are written only while shown; otherwise _servers keeps what it had. An exception
     * stops the copying at that field, and _servers is returned with the fields set so far.
     */
    public DataSaveServers applyFormTo(DataSaveServers _servers){
        try {
            int port1 = servers.general_port1;
            try {
                port1 = Integer.parseInt(port1Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int int_port2 = servers.general_port2;
            try {
                int_port2 = Integer.parseInt(port2Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int int_port3 = servers.general_port3;
            try {
                int_port3 = Integer.parseInt(port3Input.getText().toString());
            } catch (Exception wedw4434) {
            }
            int int_port4 = servers.general_port4;
            try {
                int_port4 = Integer.parseInt(port4Input.getText().toString());
            } catch (Exception wedw4434) {
            }


            int backlog = servers.general_backlog;
            try {
                backlog = Integer.parseInt(backlogInput.getText().toString());
            } catch (Exception wedw4434) {
            }

            int logtofile_maxsize = servers.general_logtofile_maxfilesize;
            try {
                logtofile_maxsize = Integer.parseInt(maxLogSizeInput.getText().toString());
            } catch (Exception wedw4434) {
            }

            int logtofile_maxfiles = servers.general_logtofile_maxfiles;
            try {
                logtofile_maxfiles = Integer.parseInt(maxLogFilesInput.getText().toString());
            } catch (Exception wedw4434) {
            }


            //ports root
            int int_port1_portforwarding = servers.general_port1_portforwarding;
            try {
                int_port1_portforwarding = Integer.parseInt(forwardPort1Input.getText().toString());
            } catch (Exception wedw4434) {
            }

            int int_port2_portforwarding = servers.general_port2_portforwarding;
            try {
                int_port2_portforwarding = Integer.parseInt(forwardPort2Input.getText().toString());
            } catch (Exception wedw4434) {
            }

            int int_port3_portforwarding = servers.general_port3_portforwarding;
            try {
                int_port3_portforwarding = Integer.parseInt(forwardPort3Input.getText().toString());
            } catch (Exception wedw4434) {
            }

            int int_port4_portforwarding = servers.general_port4_portforwarding;
            try {
                int_port4_portforwarding = Integer.parseInt(forwardPort4Input.getText().toString());
            } catch (Exception wedw4434) {
            }


            // Text fields are stored trimmed, matching how hasFormChanges compares them.
            _servers.general_name = serverNameInput.getText().toString().trim();
            _servers.general_port1 = port1;
            _servers.general_port2 = int_port2;
            _servers.general_port3 = int_port3;
            _servers.general_port4 = int_port4;
            _servers.general_vibrateonconn = vibrateCheck.isChecked();

            _servers.general_logging = loggingValues[loggingSpinner.getSelectedItemPosition()];

            _servers.general_logtofile = logToFileCheck.isChecked();
            _servers.general_loggingfiletype = loggingTypeValues[loggingTypeSpinner.getSelectedItemPosition()];
            _servers.general_logtofile_fileloc = logFileInput.getText().toString().trim();
            _servers.general_logtofile_maxfilesize = logtofile_maxsize;
            _servers.general_logtofile_maxfiles = logtofile_maxfiles;


            _servers.general_startontile1 = startOnTileCheck.isChecked();
            _servers.general_startonboot = startOnBootCheck.isChecked();
            _servers.general_startoncleanstart = startOnCleanStartCheck.isChecked();
            _servers.general_respawnonerror = respawnCheck.isChecked();


            _servers.general_backlog = backlog;

            _servers.general_ports_portforwarding = portForwardCheck.isChecked();
            _servers.general_port1_portforwarding = int_port1_portforwarding;
            _servers.general_port2_portforwarding = int_port2_portforwarding;
            _servers.general_port3_portforwarding = int_port3_portforwarding;
            _servers.general_port4_portforwarding = int_port4_portforwarding;

            _servers.general_multicastdns_enable = multicastDnsCheck.isChecked();
            _servers.general_multicastdns_type = multicastTypeInput.getText().toString().trim();


            _servers.general_wifilock_enable = wifiLockCheck.isChecked();
            _servers.general_multicastlock_enable = multicastLockCheck.isChecked();
            _servers.general_partialwakelock_enable = partialWakeLockCheck.isChecked();


            // Skipped while the interface section is hidden, which includes remote mode before the
            // list arrives.
            if (interfaceSpinner.isShown()) {
                _servers.general_bindtointerface = interfaceValues[interfaceSpinner.getSelectedItemPosition()];
            }


            // Skipped while upnpLayout is hidden, which covers the loading state and failed
            // lookups. When it is shown, all three UPnP fields are written even if UPnP is off.
            if (upnpLayout.isShown()) {
                _servers.general_upnp_enable = upnpEnableCheck.isChecked();
                _servers.general_upnp_overwriteexistingmappings = upnpOverwriteCheck.isChecked();
                _servers.general_upnp_defaultgateway = upnpGatewayValues[upnpGatewaySpinner.getSelectedItemPosition()];
            }


            // Spinners are read whether or not their section was added; a spinner that wasn't
            // added still holds the selection made from the stored value.
            _servers.general_iptables_type = iptablesValues[iptablesSpinner.getSelectedItemPosition()];
            _servers.general_busybox_type = busyboxValues[busyboxSpinner.getSelectedItemPosition()];
            _servers.general_runpie_type = runPieValues[runPieSpinner.getSelectedItemPosition()];

        } catch (Exception e) {
        }
        return _servers;
    }


    /**
     * Rebuilds upnpGatewayNames and upnpGatewayValues as parallel arrays: None with an empty
     * value, Default with the value default, then one entry per gateway. Callers must set a new
     * adapter afterwards, because an existing adapter still holds the old array.
     */
    public void populateUpnpGateways(ArrayList<DataOther> data) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        names.add("None");
        values.add("");
        names.add("Default");
        values.add("default");

        for (DataOther teee : data) {
            if (teee._interfacelist_isipv4) {
                names.add(teee._upnp_modelname + " - " + teee._interfacelist_name + " - IPv4 (" + teee._interfacelist_hostaddress + ")");
            } else {
                names.add(teee._upnp_modelname + " - " + teee._interfacelist_name + " - IPv6 (" + teee._interfacelist_hostaddress + ")");
            }

            if (teee._interfacelist_isipv4) {
                values.add(teee._interfacelist_name + "##ipv4");
            } else {
                values.add(teee._interfacelist_name + "##ipv6");
            }
        }

        // The arrays are replaced rather than edited, so the selection loops must read them after
        // this call.
        upnpGatewayNames = names.toArray(new String[0]);
        upnpGatewayValues = values.toArray(new String[0]);
    }

}
