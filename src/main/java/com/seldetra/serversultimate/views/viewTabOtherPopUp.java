/*
 * Lets the user create or edit one entry in a server's list of extra items, such as a domain,
 * proxy, module, stream, queue or port map. The form shown depends on the server's type string.
 * onCreate reads the entry and its server from the launching intent, builds every type's form from
 * the entry's current values, and shows only the form matching general_servertype. Saving first
 * runs validateInput, which returns true on error; saveChanges then copies the visible form into
 * the entry and returns it as a result extra. Closing through back or home first calls
 * hasUnsavedChanges, which compares every form against the entry.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * The activity's only output is its result: RESULT_OK with the edited DataSaveServersOther under
 * "_DataSaveServersOther", or result code 0 with no data when the user disregards changes or
 * nothing changed. Every widget field below is created in onCreate before any listener or menu
 * action can read it.
 */
public class viewTabOtherPopUp extends AppCompatActivity {
    /**
     * Builds every layout, label, spacer, spinner and input here. Range edits get their min and
     * max bounds at creation, but the values are still parsed with a fallback when read back.
     */
    ViewFactory viewFactory = new ViewFactory();
    /**
     * One browser instance is shared by the three browse listeners. Each listener reads
     * getCurrentDir() or its lists from this single object when the user confirms or taps an item.
     */
    ServerBrowser fileBrowser = new ServerBrowser();
    /**
     * Holds the most recently shown browse dialog, and stays null until the first Browse press.
     * Cancel buttons, and a file tap in the source browser, dismiss whichever dialog it currently
     * holds.
     */
    AlertDialog dialog;

    /**
     * Non-null only when the extras carried "_DataSaveServersConnectInfo". When set, it switches
     * off local file and content checks, makes new default paths "/", disables the two path edits,
     * and is handed to every file browser dialog.
     */
    DataSaveServers connectInfo = null;
    /**
     * The server that owns the entry. Its general_servertype picks the form, and its
     * general_data_other and general_data_users lists are scanned for duplicates. A fresh
     * DataSaveServers replaces it when the extras lack one.
     */
    DataSaveServers server = null;
    /**
     * Taken from the extras or created fresh, so it is never null once onCreate has run.
     */
    DataSaveSettings settings = null;
    /**
     * The entry being edited. Widgets are seeded from it, hasUnsavedChanges compares against it,
     * and saveChanges writes into it and returns it. Its general_uniqueid lets each duplicate scan
     * skip the entry itself.
     */
    DataSaveServersOther other = null;

    /**
     * Each *Layout field is the vertical container for one server type's form. Each build method
     * hides its own container, and onCreate then reveals exactly one.
     */
    LinearLayout emailLayout;
    EditText emailDomain;

    /**
     * Despite its name, this container holds the "socks1" proxy fields. The "ogg1" stream form
     * lives in oggSectionLayout.
     */
    LinearLayout oggLayout;
    EditText socksHost;
    EditText socksPort;
    EditText socksUsername;
    EditText socksPassword;

    LinearLayout rsyncLayout;
    EditText rsyncName;
    EditText rsyncPath;
    EditText rsyncComment;
    EditText rsyncLogins;
    EditText rsyncExclude;
    EditText rsyncInclude;
    EditText rsyncHostsAllow;
    EditText rsyncHostsDeny;
    CheckBox rsyncReadOnly;
    CheckBox rsyncAllowListing;
    EditText rsyncTimeout;
    EditText rsyncMaxConnections;

    LinearLayout oggSectionLayout;
    EditText oggSource;
    EditText oggLocalMount;
    CheckBox oggSendOverUdp;
    EditText oggUdpBroadcastAddress;
    EditText oggUdpPort;
    EditText oggUdpMount;
    CheckBox oggSendToShout;
    EditText shoutHost;
    EditText shoutPort;
    EditText shoutMount;
    EditText shoutPassword;
    /**
     * Sub-panels nested inside the "ogg1" form. Each is visible only while its enabling check box
     * is ticked.
     */
    LinearLayout udpLayout;
    LinearLayout shoutLayout;

    LinearLayout gitLayout;
    EditText gitRepositoryName;
    EditText gitDescription;

    LinearLayout icecastLayout;
    EditText icecastQueueName;
    EditText icecastMountPoint;
    EditText icecastPath;
    CheckBox icecastIncludeSubFolders;
    CheckBox icecastLoopPlaylist;
    EditText icecastMaxClients;

    LinearLayout napsterLayout;
    EditText napsterName;
    EditText napsterDescription;
    EditText napsterUserLimit;
    /**
     * The spinner shows napsterLevelLabels, and its selected position indexes napsterLevelValues,
     * the strings stored in _napster_level. Both arrays must keep the same length and order.
     */
    Spinner napsterLevelSpinner;
    String[] napsterLevelLabels;
    String[] napsterLevelValues;

    LinearLayout loadBalancerLayout;
    EditText loadBalancerHost;
    EditText loadBalancerPort;

    LinearLayout gopherLayout;
    /**
     * Same label/value pairing as the level spinner: the position selected among the labels picks
     * the stored _gopher_transaction string.
     */
    Spinner gopherTransactionSpinner;
    String[] gopherTransactionLabels;
    String[] gopherTransactionValues;
    EditText gopherType;
    EditText gopherRegex;

    LinearLayout upnpLayout;
    EditText upnpExternalPort;
    EditText upnpInternalPort;
    EditText upnpToIp;
    /**
     * Labels and stored _upnpportmapper_protocol strings are paired by index, as with the other
     * spinners.
     */
    Spinner protocolSpinner;
    String[] protocolLabels;
    String[] protocolValues;

    LinearLayout multicastDnsLayout;
    EditText multicastDnsKey;
    EditText multicastDnsValue;

    LinearLayout dhcpLayout;
    Spinner dhcpOptionSpinner;
    /**
     * Parallel lists for the DHCP option spinner, filled in pairs by buildDhcpSection. Index 0 is
     * a placeholder that validation refuses.
     */
    ArrayList<String> dhcpOptionLabels = new ArrayList<String>();
    ArrayList<String> dhcpOptionValues = new ArrayList<String>();
    EditText dhcpValue;

    LinearLayout dnsLayout;
    EditText dnsHost;
    EditText dnsIp;

    LinearLayout webLayout;
    EditText webExtension;
    EditText webMime;

    /**
     * Order matters here. Extras are read and defaults filled before any build method, because
     * every build method seeds its widgets from other. Containers are created before the builds,
     * which add into them. setContentView comes last, after one section has been made visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        try {
            // A failed read or cast is swallowed and leaves later fields at null. The null checks
            // below then supply defaults.
            if (getIntent().getExtras() != null) {
                other = (DataSaveServersOther) getIntent().getExtras().getSerializable("_DataSaveServersOther");
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                server = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        if (server == null) {
            server = new DataSaveServers();
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }
        // An absent entry means a new item: it inherits the server's type and gets type-specific
        // defaults. An entry passed in keeps its values.
        if (other == null) {
            other = new DataSaveServersOther();
            other.general_servertype = server.general_servertype;
            if (server.general_servertype.equals("rsync1")) {
                // Without connectInfo, the default module path is the external storage root plus a
                // trailing "/". With connectInfo it is "/". If reading external storage throws,
                // general_path keeps its class default.
                if (connectInfo == null) {
                    try {
                        other.general_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } catch (Exception ex) {
                    }
                } else other.general_path = "/";
            } else if (server.general_servertype.equals("icecast1")) {
                // Same default rule as the rsync path, applied to the icecast folder.
                if (connectInfo == null) {
                    try {
                        other._icecast_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } catch (Exception ex) {
                    }
                } else other._icecast_folder = "/";
            } else if (server.general_servertype.equals("loadbalancer1")) {
                // New "loadbalancer1" entries start at port 80. This is set before
                // buildLoadBalancerSection seeds its port edit from general_port1.
                other.general_port1 = 80;
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Chooses an "Add …" caption per type, prefixed with ThemeUtils.getActivityGap(this). An
        // unrecognised type passes no caption at all.
        if (server.general_servertype.equals("email1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Domain");
        } else if (server.general_servertype.equals("socks1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Proxy");
        } else if (server.general_servertype.equals("rsync1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Module");
        } else if (server.general_servertype.equals("ogg1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Stream");
        } else if (server.general_servertype.equals("git1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Repository");
        } else if (server.general_servertype.equals("icecast1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Queue");
        } else if (server.general_servertype.equals("napster1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Channel");
        } else if (server.general_servertype.equals("loadbalancer1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Server");
        } else if (server.general_servertype.equals("gopher1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Extension");
        } else if (server.general_servertype.equals("upnpportmapper1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Port Map");
        } else if (server.general_servertype.equals("multicastdns1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Property");
        } else if (server.general_servertype.equals("dhcpnativeipv41")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Option");
        } else if (server.general_servertype.equals("dnsnative1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add Host");
        } else if (server.general_servertype.equals("webnative1")) {
            getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this) + "Add MIME");
        }

        // View tree: ll2 wraps ll, which holds a ScrollView whose single child lo receives every
        // section. Long forms such as the "rsync1" one can therefore scroll.
        LinearLayout ll = viewFactory.createVerticalLayout(this);

        ScrollView sv = viewFactory.createScrollView(this);
        LinearLayout lo = viewFactory.createVerticalLayout(this);
        // 10dp of left and right padding on the scrolled content only, converted to pixels by
        // NetworkUtils.dpToPx.
        lo.setPadding(com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0, com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0);
        sv.addView(lo);
        ll.addView(sv);

        LinearLayout ll2 = viewFactory.createVerticalLayout(this);
        ll2.addView(ll);

        // These containers must exist before the build calls below, which add into them. udpLayout
        // and shoutLayout are filled by buildOggSection and nested inside oggSectionLayout there.
        emailLayout = viewFactory.createVerticalLayout(this);
        oggLayout = viewFactory.createVerticalLayout(this);
        rsyncLayout = viewFactory.createVerticalLayout(this);
        oggSectionLayout = viewFactory.createVerticalLayout(this);
        gitLayout = viewFactory.createVerticalLayout(this);
        icecastLayout = viewFactory.createVerticalLayout(this);
        napsterLayout = viewFactory.createVerticalLayout(this);
        loadBalancerLayout = viewFactory.createVerticalLayout(this);
        gopherLayout = viewFactory.createVerticalLayout(this);
        upnpLayout = viewFactory.createVerticalLayout(this);
        multicastDnsLayout = viewFactory.createVerticalLayout(this);
        dhcpLayout = viewFactory.createVerticalLayout(this);
        dnsLayout = viewFactory.createVerticalLayout(this);
        webLayout = viewFactory.createVerticalLayout(this);
        udpLayout = viewFactory.createVerticalLayout(this);
        shoutLayout = viewFactory.createVerticalLayout(this);

        // Every section is built whatever the type. As a result, hasUnsavedChanges and the
        // listeners can dereference any widget without null checks.
        buildEmailSection();
        buildSocksSection();
        buildRsyncSection();
        buildOggSection();
        buildGitSection();
        buildIcecastSection();
        buildNapsterSection();
        buildLoadBalancerSection();
        buildGopherSection();
        buildUpnpSection();
        buildMulticastDnsSection();
        buildDhcpSection();
        buildDnsSection();
        buildWebSection();

        // Only the top-level containers are attached here. udpLayout and shoutLayout are already
        // inside oggSectionLayout.
        lo.addView(emailLayout);
        lo.addView(oggLayout);
        lo.addView(rsyncLayout);
        lo.addView(oggSectionLayout);
        lo.addView(gitLayout);
        lo.addView(icecastLayout);
        lo.addView(napsterLayout);
        lo.addView(loadBalancerLayout);
        lo.addView(gopherLayout);
        lo.addView(upnpLayout);
        lo.addView(multicastDnsLayout);
        lo.addView(dhcpLayout);
        lo.addView(dnsLayout);
        lo.addView(webLayout);

        // At most one container is shown. With an unrecognised type the form stays empty,
        // validateInput returns false, and saveChanges returns the entry unchanged.
        if (server.general_servertype.equals("email1")) {
            emailLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("socks1")) {
            oggLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("rsync1")) {
            rsyncLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("ogg1")) {
            oggSectionLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("git1")) {
            gitLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("icecast1")) {
            icecastLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("napster1")) {
            napsterLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("loadbalancer1")) {
            loadBalancerLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("gopher1")) {
            gopherLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("upnpportmapper1")) {
            upnpLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("multicastdns1")) {
            multicastDnsLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("dhcpnativeipv41")) {
            dhcpLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("dnsnative1")) {
            dnsLayout.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("webnative1")) {
            webLayout.setVisibility(View.VISIBLE);
        }

        // With connectInfo set, the two path edits can only be changed through their Browse
        // buttons, which set the text directly.
        if (connectInfo != null) {
            rsyncPath.setEnabled(false);
            icecastPath.setEnabled(false);
        }

        // Attached only after all sections exist and the right one is visible.
        setContentView(ll2);
    }

    /**
     * A single domain field seeded from general_domain. validateInput requires it to be non-empty
     * and unique, ignoring case.
     */
    public void buildEmailSection() {
        emailLayout.addView(viewFactory.createSectionHeader(this, "Domain name"));
        emailDomain = viewFactory.createEditText(this, other.general_domain);
        emailLayout.addView(emailDomain);

        emailLayout.setVisibility(View.GONE);
    }

    /**
     * Proxy host, port, username and password, all seeded from general_* fields. The
     * "loadbalancer1" form reuses general_host and general_port1, so both forms start from the
     * same values.
     */
    public void buildSocksSection() {
        oggLayout.addView(viewFactory.createSectionHeader(this, "Proxy host name"));
        socksHost = viewFactory.createEditText(this, other.general_host);
        oggLayout.addView(socksHost);

        oggLayout.addView(viewFactory.createSpacer(this));

        oggLayout.addView(viewFactory.createSectionHeader(this, "Proxy port"));
        // The factory bounds this edit to 1..65535. On save the text is parsed again with
        // Integer.parseInt, falling back to the stored port.
        socksPort = viewFactory.createRangeIntEdit(this, other.general_port1, 1, 65535);
        oggLayout.addView(socksPort);

        oggLayout.addView(viewFactory.createSpacer(this));

        oggLayout.addView(viewFactory.createSectionHeader(this, "Proxy username"));
        socksUsername = viewFactory.createEditText(this, other.general_username);
        oggLayout.addView(socksUsername);

        oggLayout.addView(viewFactory.createSpacer(this));

        oggLayout.addView(viewFactory.createSectionHeader(this, "Proxy password"));
        socksPassword = viewFactory.createEditText(this, other.general_password);
        // Masks the characters while typing. The value is still stored and compared as plain
        // trimmed text.
        socksPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        oggLayout.addView(socksPassword);

        oggLayout.addView(viewFactory.createSpacer(this));

        Button helpButton = viewFactory.createWeightedButton(this);
        helpButton.setText("Help");
        helpButton.setOnClickListener(new ProxyHelpListener());
        oggLayout.addView(helpButton);

        oggLayout.setVisibility(View.GONE);
    }

    /**
     * Queue name, mount point, mp3 folder, client limit and two options. The folder edit can also
     * be filled by BrowseFolderListener, which refuses folders without .mp3 files when browsing
     * locally.
     */
    public void buildIcecastSection() {
        icecastLayout.addView(viewFactory.createSectionHeader(this, "Name"));
        icecastQueueName = viewFactory.createEditText(this, other._icecast_queuename);
        icecastLayout.addView(icecastQueueName);

        icecastLayout.addView(viewFactory.createSpacer(this));

        icecastLayout.addView(viewFactory.createSectionHeader(this, "Mount point"));
        icecastLayout.addView(viewFactory.createTextView(this, "You will need to enter this as the path of the playlist inside the client you use."));
        icecastMountPoint = viewFactory.createEditText(this, other._icecast_mountpoint);
        icecastLayout.addView(icecastMountPoint);

        icecastLayout.addView(viewFactory.createSpacer(this));

        icecastLayout.addView(viewFactory.createSectionHeader(this, "Path"));
        icecastLayout.addView(viewFactory.createTextView(this, "Enter here the path with mp3 files."));
        // Starts at _icecast_folder, which onCreate sets to the storage root, or to "/" for new
        // entries when connectInfo is present.
        icecastPath = viewFactory.createEditText(this, other._icecast_folder);
        icecastLayout.addView(icecastPath);

        Button browseButton = viewFactory.createWeightedButton(this);
        browseButton.setText("Browse");
        browseButton.setOnClickListener(new BrowseFolderListener());
        icecastLayout.addView(browseButton);

        icecastLayout.addView(viewFactory.createSpacer(this));

        icecastLayout.addView(viewFactory.createSectionHeader(this, "Maximum allowed connected clients"));
        // Allowed range is 1..99999, one digit shorter than the port edits.
        icecastMaxClients = viewFactory.createRangeIntEdit(this, other._icecast_maxallowedclients, 1, 99999);
        icecastLayout.addView(icecastMaxClients);

        icecastLayout.addView(viewFactory.createSpacer(this));

        icecastLayout.addView(viewFactory.createSectionHeader(this, "More"));
        icecastIncludeSubFolders = viewFactory.createCheckBox(this, "Include sub-folders for path", other._icecast_folder_inclsubfold);
        icecastLayout.addView(icecastIncludeSubFolders);
        icecastLoopPlaylist = viewFactory.createCheckBox(this, "Loop playlist", other._icecast_loopplay);
        icecastLayout.addView(icecastLoopPlaylist);

        icecastLayout.setVisibility(View.GONE);
    }

    /**
     * Channel form: name, description, user limit and required level. validateInput later rejects
     * a name that contains a space.
     */
    public void buildNapsterSection() {
        napsterLayout.addView(viewFactory.createSectionHeader(this, "Name"));
        napsterName = viewFactory.createEditText(this, other.general_name);
        napsterLayout.addView(napsterName);

        napsterLayout.addView(viewFactory.createSpacer(this));

        napsterLayout.addView(viewFactory.createSectionHeader(this, "Description"));
        napsterDescription = viewFactory.createEditText(this, other._napster_description);
        napsterLayout.addView(napsterDescription);

        napsterLayout.addView(viewFactory.createSpacer(this));

        napsterLayout.addView(viewFactory.createSectionHeader(this, "Maximum allowed users"));
        napsterLayout.addView(viewFactory.createTextView(this, "Set to 0 for no limit."));
        // The lower bound is 0, matching the hint that 0 means no limit.
        napsterUserLimit = viewFactory.createRangeIntEdit(this, other._napster_userlimit, 0, 99999);
        napsterLayout.addView(napsterUserLimit);

        napsterLayout.addView(viewFactory.createSpacer(this));

        napsterLayout.addView(viewFactory.createSectionHeader(this, "Required user level"));
        // Labels are shown and values are stored. Position i in one array matches position i in
        // the other.
        napsterLevelLabels = new String[]{"Leech", "User", "Moderator", "Admin", "Elite"};
        napsterLevelValues = new String[]{"leech", "user", "moderator", "admin", "elite"};
        napsterLevelSpinner = viewFactory.createSpinner(this, napsterLevelLabels);
        napsterLayout.addView(napsterLevelSpinner);
        // Selects the stored level. If _napster_level matches none of the values, the spinner
        // keeps its initial position, normally the first item, and that value is what a save
        // stores.
        for (int i = 0; i < napsterLevelValues.length; i++) {
            if (napsterLevelValues[i].equals(other._napster_level)) {
                napsterLevelSpinner.setSelection(i);
                break;
            }
        }

        napsterLayout.setVisibility(View.GONE);
    }

    /**
     * Shares general_host and general_port1 with the socks form. A new entry shows port 80, set in
     * onCreate.
     */
    public void buildLoadBalancerSection() {
        loadBalancerLayout.addView(viewFactory.createSectionHeader(this, "Proxy host name"));
        loadBalancerHost = viewFactory.createEditText(this, other.general_host);
        loadBalancerLayout.addView(loadBalancerHost);

        loadBalancerLayout.addView(viewFactory.createSpacer(this));

        loadBalancerLayout.addView(viewFactory.createSectionHeader(this, "Proxy port"));
        loadBalancerPort = viewFactory.createRangeIntEdit(this, other.general_port1, 1, 65535);
        loadBalancerLayout.addView(loadBalancerPort);

        loadBalancerLayout.setVisibility(View.GONE);
    }

    /**
     * Transaction type spinner, type, and regex. The regex field can hold several patterns joined
     * by ";;" and is stored exactly as typed, after trimming.
     */
    public void buildGopherSection() {
        gopherLayout.addView(viewFactory.createSectionHeader(this, "Transaction type"));
        gopherTransactionLabels = new String[]{"Binary", "Program", "Text"};
        gopherTransactionValues = new String[]{"binary", "program", "text"};
        gopherTransactionSpinner = viewFactory.createSpinner(this, gopherTransactionLabels);
        gopherLayout.addView(gopherTransactionSpinner);
        // Selects the first value equal to _gopher_transaction. With no match, the initial
        // selection is kept.
        for (int i = 0; i < gopherTransactionValues.length; i++) {
            if (gopherTransactionValues[i].equals(other._gopher_transaction)) {
                gopherTransactionSpinner.setSelection(i);
                break;
            }
        }

        gopherLayout.addView(viewFactory.createSpacer(this));

        gopherLayout.addView(viewFactory.createSectionHeader(this, "Type"));
        gopherType = viewFactory.createEditText(this, other._gopher_type);
        gopherLayout.addView(gopherType);

        gopherLayout.addView(viewFactory.createSpacer(this));

        gopherLayout.addView(viewFactory.createSectionHeader(this, "Regex"));
        // The ";;" separator is only explained to the user here. This activity never splits the
        // regex text.
        gopherLayout.addView(viewFactory.createTextView(this, "Seperate multiple regex values with ;;"));
        gopherRegex = viewFactory.createEditText(this, other._gopher_regex);
        gopherLayout.addView(gopherRegex);

        gopherLayout.setVisibility(View.GONE);
    }

    /**
     * Ports use plain text edits rather than range edits because they accept lists and ranges such
     * as "60;62;80" or "100-120". validateInput counts the ports they describe.
     */
    public void buildUpnpSection() {
        upnpLayout.addView(viewFactory.createSectionHeader(this, "External port"));
        upnpExternalPort = viewFactory.createEditText(this, other._upnpportmapper_port_external);
        upnpLayout.addView(upnpExternalPort);

        upnpLayout.addView(viewFactory.createSpacer(this));

        upnpLayout.addView(viewFactory.createSectionHeader(this, "Internal port"));
        upnpInternalPort = viewFactory.createEditText(this, other._upnpportmapper_port_internal);
        upnpLayout.addView(upnpInternalPort);
        Button helpbutton = viewFactory.createWeightedButton(this);
        helpbutton.setText("Help");
        helpbutton.setOnClickListener(new PortHelpListener());
        upnpLayout.addView(helpbutton);

        upnpLayout.addView(viewFactory.createSpacer(this));

        upnpLayout.addView(viewFactory.createSectionHeader(this, "To IP"));
        // Accepts an address or a placeholder variable from the help text, so validateInput only
        // checks that it is not empty.
        upnpToIp = viewFactory.createEditText(this, other._upnpportmapper_toip);
        upnpLayout.addView(upnpToIp);
        Button helpbutton2 = viewFactory.createWeightedButton(this);
        helpbutton2.setText("Help");
        helpbutton2.setOnClickListener(new IpHelpListener());
        upnpLayout.addView(helpbutton2);

        upnpLayout.addView(viewFactory.createSpacer(this));

        upnpLayout.addView(viewFactory.createSectionHeader(this, "Protocol type"));
        // Stored protocol strings are "both", "tcp" and "udp", paired with the labels by index.
        protocolLabels = new String[]{"TCP and UDP", "TCP", "UDP"};
        protocolValues = new String[]{"both", "tcp", "udp"};
        protocolSpinner = viewFactory.createSpinner(this, protocolLabels);
        upnpLayout.addView(protocolSpinner);
        for (int i = 0; i < protocolValues.length; i++) {
            if (protocolValues[i].equals(other._upnpportmapper_protocol)) {
                protocolSpinner.setSelection(i);
                break;
            }
        }

        upnpLayout.setVisibility(View.GONE);
    }

    /**
     * A key/value property. Keys must be unique among the server's entries; values are not checked
     * at all.
     */
    public void buildMulticastDnsSection() {
        multicastDnsLayout.addView(viewFactory.createSectionHeader(this, "Key"));
        multicastDnsKey = viewFactory.createEditText(this, other._multicastdns_key);
        multicastDnsLayout.addView(multicastDnsKey);

        multicastDnsLayout.addView(viewFactory.createSpacer(this));

        multicastDnsLayout.addView(viewFactory.createSectionHeader(this, "Value"));
        multicastDnsValue = viewFactory.createEditText(this, other._multicastdns_value);
        multicastDnsLayout.addView(multicastDnsValue);

        multicastDnsLayout.setVisibility(View.GONE);
    }

    /**
     * Refills the option lists from scratch; the clear calls make a repeated call safe. It then
     * builds a spinner over the labels and a free-text value. Each label names the option with its
     * expected value kind in brackets. The value list holds the bare key that is stored in
     * general_key.
     */
    public void buildDhcpSection() {
        try {
            dhcpOptionLabels.clear();
            dhcpOptionValues.clear();
            // This placeholder is what a new entry shows unless general_key matches a real option.
            // validateInput rejects it as "no option selected".
            dhcpOptionLabels.add("--Select--");
            dhcpOptionValues.add("");
            dhcpOptionLabels.add("lease (NUM)");
            dhcpOptionValues.add("lease");
            dhcpOptionLabels.add("subnet (IP)");
            dhcpOptionValues.add("subnet");
            dhcpOptionLabels.add("broadcast (IP)");
            dhcpOptionValues.add("broadcast");
            dhcpOptionLabels.add("router (IP_LIST)");
            dhcpOptionValues.add("router");
            dhcpOptionLabels.add("ipttl (NUM)");
            dhcpOptionValues.add("ipttl");
            dhcpOptionLabels.add("mtu (NUM)");
            dhcpOptionValues.add("mtu");
            dhcpOptionLabels.add("hostname (STRING) - client's hostname");
            dhcpOptionValues.add("hostname");
            dhcpOptionLabels.add("domain (STRING) - client's domain suffix");
            dhcpOptionValues.add("domain");
            dhcpOptionLabels.add("search (STRING_LIST) - search domains");
            dhcpOptionValues.add("search");
            dhcpOptionLabels.add("nisdomain (STRING)");
            dhcpOptionValues.add("nisdomain");
            dhcpOptionLabels.add("timezone (NUM) - (localtime - UTC_time) in seconds. signed");
            dhcpOptionValues.add("timezone");
            dhcpOptionLabels.add("tftp (STRING) - tftp server name");
            dhcpOptionValues.add("tftp");
            dhcpOptionLabels.add("bootfile (STRING) - tftp file to download (e.g. kernel image)");
            dhcpOptionValues.add("bootfile");
            dhcpOptionLabels.add("bootsize (NUM) - size of that file");
            dhcpOptionValues.add("bootsize");
            dhcpOptionLabels.add("rootpath (STRING) - (NFS) path to mount as root fs");
            dhcpOptionValues.add("rootpath");
            dhcpOptionLabels.add("wpad (STRING)");
            dhcpOptionValues.add("wpad");
            dhcpOptionLabels.add("serverid (IP) - default: server's IP");
            dhcpOptionValues.add("serverid");
            dhcpOptionLabels.add("message (STRING) - error message (udhcpd sends it on success too)");
            dhcpOptionValues.add("message");
            dhcpOptionLabels.add("vlanid (NUM) - 802.1P VLAN ID");
            dhcpOptionValues.add("vlanid");
            dhcpOptionLabels.add("vlanpriority (NUM) - 802.1Q VLAN priority");
            dhcpOptionValues.add("vlanpriority");
            dhcpOptionLabels.add("dns (IP_LIST)");
            dhcpOptionValues.add("dns");
            dhcpOptionLabels.add("wins (IP_LIST)");
            dhcpOptionValues.add("wins");
            dhcpOptionLabels.add("nissrv (IP_LIST)");
            dhcpOptionValues.add("nissrv");
            dhcpOptionLabels.add("ntpsrv (IP_LIST)");
            dhcpOptionValues.add("ntpsrv");
            dhcpOptionLabels.add("lprsrv (IP_LIST)");
            dhcpOptionValues.add("lprsrv");
            dhcpOptionLabels.add("swapsrv (IP)");
            dhcpOptionValues.add("swapsrv");
            dhcpOptionLabels.add("routes (IP_PAIR_LIST)");
            dhcpOptionValues.add("routes");
            dhcpOptionLabels.add("staticroutes (STATIC_ROUTES) - RFC 3442 classless static route option");
            dhcpOptionValues.add("staticroutes");
            dhcpOptionLabels.add("msstaticroutes (STATIC_ROUTES) - same, using MS option number");
            dhcpOptionValues.add("msstaticroutes");
            dhcpOptionLabels.add("logsrv (IP_LIST) - 704/UDP log server (not syslog)");
            dhcpOptionValues.add("logsrv");
            dhcpOptionLabels.add("namesrv (IP_LIST) - IEN 116 name server");
            dhcpOptionValues.add("namesrv");
            dhcpOptionLabels.add("cookiesrv (IP_LIST) - RFC 865 \"quote of the day\" server");
            dhcpOptionValues.add("cookiesrv");
            dhcpOptionLabels.add("timesrv (IP_LIST) - RFC 868 time server");
            dhcpOptionValues.add("timesrv");
            dhcpOptionLabels.add("userclass (STRING) - RFC 3004. set of LASCII strings. \"I am a printer\" etc");
            dhcpOptionValues.add("userclass");
            dhcpOptionLabels.add("sipserv (STRING_LIST) - RFC 3361. flag byte, then: 0: domain names, 1: IP addrs");
            dhcpOptionValues.add("sipserv");
        } catch (Exception e) {
        }

        dhcpLayout.addView(viewFactory.createSectionHeader(this, "Key"));
        // The spinner gets an array copy of the labels. dhcpOptionValues remains the lookup by
        // selected position, so both lists must always be appended in pairs.
        dhcpOptionSpinner = viewFactory.createSpinner(this, dhcpOptionLabels.toArray(new String[0]));
        dhcpLayout.addView(dhcpOptionSpinner);
        // A stored key selects its position. Otherwise the placeholder at index 0 stays selected.
        for (int i = 0; i < dhcpOptionValues.size(); i++) {
            if (dhcpOptionValues.get(i).equals(other.general_key)) {
                dhcpOptionSpinner.setSelection(i);
                break;
            }
        }

        dhcpLayout.addView(viewFactory.createSpacer(this));

        dhcpLayout.addView(viewFactory.createSectionHeader(this, "Value"));
        dhcpValue = viewFactory.createEditText(this, other.general_value);
        dhcpLayout.addView(dhcpValue);

        dhcpLayout.setVisibility(View.GONE);
    }

    /**
     * A host name and IP pair. Both must be non-empty, and duplicates are not checked.
     */
    public void buildDnsSection() {
        dnsLayout.addView(viewFactory.createSectionHeader(this, "Host"));
        dnsHost = viewFactory.createEditText(this, other._dnsnative_host);
        dnsLayout.addView(dnsHost);

        dnsLayout.addView(viewFactory.createSpacer(this));

        dnsLayout.addView(viewFactory.createSectionHeader(this, "IP"));
        dnsIp = viewFactory.createEditText(this, other._dnsnative_ip);
        dnsLayout.addView(dnsIp);

        dnsLayout.setVisibility(View.GONE);
    }

    /**
     * An extension and a MIME type. validateInput blocks the save if either one equals the same
     * field of another entry.
     */
    public void buildWebSection() {
        webLayout.addView(viewFactory.createSectionHeader(this, "Extension"));
        webExtension = viewFactory.createEditText(this, other._webnative_ext);
        webLayout.addView(webExtension);

        webLayout.addView(viewFactory.createSpacer(this));

        webLayout.addView(viewFactory.createSectionHeader(this, "MIME"));
        webMime = viewFactory.createEditText(this, other._webnative_mime);
        webLayout.addView(webMime);

        webLayout.setVisibility(View.GONE);
    }

    /**
     * The repository name maps to _git_mapping and must be unique, ignoring case. The description
     * is free text and unchecked.
     */
    public void buildGitSection() {
        gitLayout.addView(viewFactory.createSectionHeader(this, "Repository name"));
        gitRepositoryName = viewFactory.createEditText(this, other._git_mapping);
        gitLayout.addView(gitRepositoryName);

        gitLayout.addView(viewFactory.createSpacer(this));

        gitLayout.addView(viewFactory.createSectionHeader(this, "Description"));
        gitDescription = viewFactory.createEditText(this, other._git_description);
        gitLayout.addView(gitDescription);

        gitLayout.setVisibility(View.GONE);
    }

    /**
     * Stream form: a source (folder, playlist or URL), a local mount, and two optional outputs,
     * UDP and Shout. Each output sits in its own sub-panel, toggled by a check box.
     */
    public void buildOggSection() {
        oggSectionLayout.addView(viewFactory.createSectionHeader(this, "Source"));
        oggSectionLayout.addView(viewFactory.createTextView(this, "Folder, playlist or URL."));
        oggSource = viewFactory.createEditText(this, other._ogg_source);
        oggSectionLayout.addView(oggSource);

        // A relative layout places Browse at the left edge and Help at the right edge of one row.
        RelativeLayout r = viewFactory.createRelativeLayout(this);

        Button browseButton = viewFactory.createRelativeButton(this);
        browseButton.setText("Browse");
        browseButton.setOnClickListener(new BrowseSourceListener());
        // The cast relies on createRelativeButton having given the button RelativeLayout params.
        // The rule is added and the params set back before the button joins r.
        RelativeLayout.LayoutParams rBrowse = (RelativeLayout.LayoutParams) browseButton.getLayoutParams();
        rBrowse.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        browseButton.setLayoutParams(rBrowse);

        Button helpButton = viewFactory.createRelativeButton(this);
        helpButton.setText("Help");
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Help", "You can enter a folder which contains *.ogg files, or you can enter a playlist file which contains the location of an *.ogg file on every line. You can also specify an URL as source for the stream.");
            }
        });
        RelativeLayout.LayoutParams rHelp = (RelativeLayout.LayoutParams) helpButton.getLayoutParams();
        rHelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        helpButton.setLayoutParams(rHelp);

        r.addView(browseButton);
        r.addView(helpButton);
        oggSectionLayout.addView(r);

        oggSectionLayout.addView(viewFactory.createSpacer(this));

        oggSectionLayout.addView(viewFactory.createSectionHeader(this, "Mount on"));
        oggLocalMount = viewFactory.createEditText(this, other._ogg_local_mount);
        oggSectionLayout.addView(oggLocalMount);

        oggSectionLayout.addView(viewFactory.createSpacer(this));

        oggSectionLayout.addView(viewFactory.createSectionHeader(this, "UDP"));
        oggSendOverUdp = viewFactory.createCheckBox(this, "Enable send over UDP", other._ogg_sendoverudp);
        oggSectionLayout.addView(oggSendOverUdp);
        // Toggling only changes visibility. The sub-panel values are kept, and they are still
        // saved and compared while unchecked.
        oggSendOverUdp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) udpLayout.setVisibility(View.VISIBLE);
                else udpLayout.setVisibility(View.GONE);
            }
        });
        // udpLayout was created in onCreate. Its widgets are added here, before it is nested in
        // the form below.
        udpLayout.addView(viewFactory.createSpacer(this));
        udpLayout.addView(viewFactory.createTextView(this, "Broadcast address"));
        oggUdpBroadcastAddress = viewFactory.createEditText(this, other._ogg_sendoverudp_broadcastaddress);
        udpLayout.addView(oggUdpBroadcastAddress);

        udpLayout.addView(viewFactory.createSpacer(this));
        udpLayout.addView(viewFactory.createTextView(this, "Port"));
        oggUdpPort = viewFactory.createRangeIntEdit(this, other._ogg_sendoverudp_port, 1, 65535);
        udpLayout.addView(oggUdpPort);

        udpLayout.addView(viewFactory.createSpacer(this));
        udpLayout.addView(viewFactory.createTextView(this, "Mount"));
        oggUdpMount = viewFactory.createEditText(this, other._ogg_sendoverudp_mount);
        udpLayout.addView(oggUdpMount);

        // Initial visibility follows the stored flag, because the listener was attached after the
        // box got its initial state and only reacts to later changes.
        if (!other._ogg_sendoverudp) udpLayout.setVisibility(View.GONE);
        oggSectionLayout.addView(udpLayout);

        oggSectionLayout.addView(viewFactory.createSpacer(this));

        oggSectionLayout.addView(viewFactory.createSectionHeader(this, "Shout"));
        oggSendToShout = viewFactory.createCheckBox(this, "Enable send to Shout", other._ogg_sendtoshout);
        oggSectionLayout.addView(oggSendToShout);
        oggSendToShout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) shoutLayout.setVisibility(View.VISIBLE);
                else shoutLayout.setVisibility(View.GONE);
            }
        });
        shoutLayout.addView(viewFactory.createSpacer(this));
        shoutLayout.addView(viewFactory.createTextView(this, "Host"));
        shoutHost = viewFactory.createEditText(this, other._ogg_sendtoshout_host);
        shoutLayout.addView(shoutHost);

        shoutLayout.addView(viewFactory.createSpacer(this));
        shoutLayout.addView(viewFactory.createTextView(this, "Port"));
        shoutPort = viewFactory.createRangeIntEdit(this, other._ogg_sendtoshout_port, 1, 65535);
        shoutLayout.addView(shoutPort);

        shoutLayout.addView(viewFactory.createSpacer(this));
        shoutLayout.addView(viewFactory.createTextView(this, "Mount"));
        shoutMount = viewFactory.createEditText(this, other._ogg_sendtoshout_mount);
        shoutLayout.addView(shoutMount);

        shoutLayout.addView(viewFactory.createSpacer(this));
        shoutLayout.addView(viewFactory.createTextView(this, "Password"));
        shoutPassword = viewFactory.createEditText(this, other._ogg_sendtoshout_password);
        shoutLayout.addView(shoutPassword);

        // Same rule as the UDP panel: the stored _ogg_sendtoshout flag decides the starting
        // visibility.
        if (!other._ogg_sendtoshout) shoutLayout.setVisibility(View.GONE);
        oggSectionLayout.addView(shoutLayout);

        oggSectionLayout.setVisibility(View.GONE);
    }

    /**
     * Module form: name, path, comment, logins, four advanced filters, timeout, connection limit
     * and two flags. Name and path must each be unique among the server's modules.
     */
    public void buildRsyncSection() {
        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Name"));
        rsyncName = viewFactory.createEditText(this, other.general_name);
        rsyncLayout.addView(rsyncName);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Path"));
        // Seeded from general_path. Browse opens the browser at this stored path, not at the text
        // currently in the edit.
        rsyncPath = viewFactory.createEditText(this, other.general_path);
        rsyncLayout.addView(rsyncPath);
        Button browseButton = viewFactory.createWeightedButton(this);
        browseButton.setText("Browse");
        browseButton.setOnClickListener(new BrowsePathListener());
        rsyncLayout.addView(browseButton);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Comment"));
        rsyncComment = viewFactory.createEditText(this, other.general_comment);
        rsyncLayout.addView(rsyncComment);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Logins"));
        // Logins are typed as user:password pairs separated by ';'. validateInput checks both the
        // format and clashes with the server's users.
        rsyncLogins = viewFactory.createEditText(this, other._rsync_logins);
        rsyncLayout.addView(rsyncLogins);
        Button helpButton = viewFactory.createWeightedButton(this);
        helpButton.setText("Help");
        helpButton.setOnClickListener(new UsersHelpListener());
        rsyncLayout.addView(helpButton);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Exclude"));
        rsyncLayout.addView(viewFactory.createTextView(this, "Advanced rsync command"));
        // Exclude and include take ';'-separated paths. When browsing locally, every path must
        // exist.
        rsyncExclude = viewFactory.createEditText(this, other._rsync_exclude);
        rsyncLayout.addView(rsyncExclude);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Include"));
        rsyncLayout.addView(viewFactory.createTextView(this, "Advanced rsync command"));
        rsyncInclude = viewFactory.createEditText(this, other._rsync_include);
        rsyncLayout.addView(rsyncInclude);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Hosts allow"));
        rsyncLayout.addView(viewFactory.createTextView(this, "Advanced rsync command"));
        rsyncHostsAllow = viewFactory.createEditText(this, other._rsync_hosts_allow);
        rsyncLayout.addView(rsyncHostsAllow);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Hosts deny"));
        rsyncLayout.addView(viewFactory.createTextView(this, "Advanced rsync command"));
        rsyncHostsDeny = viewFactory.createEditText(this, other._rsync_hosts_deny);
        rsyncLayout.addView(rsyncHostsDeny);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Timeout"));
        // Timeout and maximum connections share the 1..999999 bounds. If the text cannot be parsed
        // on save, they fall back to the stored values.
        rsyncTimeout = viewFactory.createRangeIntEdit(this, other.general_timeout1, 1, 999999);
        rsyncLayout.addView(rsyncTimeout);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "Maximum connections"));
        rsyncMaxConnections = viewFactory.createRangeIntEdit(this, other.general_maxconnections, 1, 999999);
        rsyncLayout.addView(rsyncMaxConnections);

        rsyncLayout.addView(viewFactory.createSpacer(this));

        rsyncLayout.addView(viewFactory.createSectionHeader(this, "More"));
        // These check boxes write straight to general_readonly and general_allowlisting on save.
        rsyncReadOnly = viewFactory.createCheckBox(this, "Read only", other.general_readonly);
        rsyncLayout.addView(rsyncReadOnly);
        rsyncAllowListing = viewFactory.createCheckBox(this, "Allow listing", other.general_allowlisting);
        rsyncLayout.addView(rsyncAllowListing);

        rsyncLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true when input is rejected, after showing an alert for the first problem found, and
     * false when saving may proceed; callers must read it that way round. Only the branch for the
     * current type runs. Duplicate scans walk server.general_data_other but skip the entry whose
     * general_uniqueid equals the edited one, so re-saving an unchanged item passes. Any exception
     * becomes an error alert and a true result.
     */
    public boolean validateInput() {
        try {
            if (server.general_servertype.equals("ogg1")) {
                if (oggSource.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid source.");
                    return true;
                } else if (connectInfo == null && !oggSource.getText().toString().trim().startsWith("http") && !com.seldetra.serversultimate.classes.FileUtils.fileExists(oggSource.getText().toString().trim())) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid source.");
                    return true;
                } else if (oggLocalMount.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount on.");
                    return true;
                } else if (!oggLocalMount.getText().toString().trim().startsWith("/")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount on, it needs to start with a '/'.");
                    return true;
                } else if (oggSendOverUdp.isChecked()) {
                    if (oggUdpBroadcastAddress.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid broadcast address.");
                        return true;
                    } else if (oggUdpPort.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid port number.");
                        return true;
                    } else if (oggUdpMount.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount for the UDP.");
                        return true;
                    } else if (!oggUdpMount.getText().toString().trim().startsWith("/")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount for the UDP, it needs to start with a '/'.");
                        return true;
                    }
                }
                // Reached only after every earlier stream check has passed. The Shout fields are
                // checked only when that output is enabled.
                if (oggSendToShout.isChecked()) {
                    if (shoutHost.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid host.");
                        return true;
                    } else if (shoutPort.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid port number.");
                        return true;
                    } else if (shoutMount.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount for the Shout.");
                        return true;
                    } else if (!shoutMount.getText().toString().trim().startsWith("/")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount for the Shout, it needs to start with a '/'.");
                        return true;
                    }
                }
                // Mounts must be unique among the server's streams. The comparison is
                // case-sensitive, so "/Live" and "/live" are treated as different.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw._ogg_local_mount.equals(oggLocalMount.getText().toString().trim()))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have a stream on this mount address.");
                    return true;
                }
            } else if (server.general_servertype.equals("rsync1")) {
                if (rsyncName.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid name.");
                    return true;
                } else if (rsyncPath.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid path.");
                    return true;
                } else {
                    // Existence is checked only for local paths. With connectInfo set, any
                    // non-empty path passes.
                    if (connectInfo == null) {
                        if (!com.seldetra.serversultimate.classes.FileUtils.fileExists(rsyncPath.getText().toString().trim())) {
                            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid path.");
                            return true;
                        }
                    }

                    if (rsyncTimeout.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid timeout.");
                        return true;
                    } else if (rsyncMaxConnections.getText().toString().trim().equals("")) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid amount of maximum connections.");
                        return true;
                    }
                    // A clash on either name or path is enough to reject. Both comparisons are
                    // case-sensitive.
                    boolean found = false;
                    for (DataSaveServersOther sw : server.general_data_other) {
                        if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                            if (sw.general_name.equals(rsyncName.getText().toString().trim()) || sw.general_path.equals(rsyncPath.getText().toString().trim()))
                                found = true;
                        }
                    }
                    if (found) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have a module with this name and/or path.");
                        return true;
                    }
                    //logins
                    if (!rsyncLogins.getText().toString().trim().equals("")) {
                        // Each ';'-separated item must split on ':' into exactly two parts.
                        // "bob:pw" passes. "bob" and "bob:" both give one part, because split
                        // drops a trailing empty string, and "a:b:c" gives three; all three are
                        // rejected.
                        for (String u2 : rsyncLogins.getText().toString().trim().split("\\;")) {
                            //ok, split up again
                            String[] c2 = u2.split("\\:");
                            if (c2.length != 2) {
                                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "The '" + u2 + "' data should contain a username and password and should be separated with one ':' sign.");
                                return true;
                            }
                            // A login name must not already be a server user, compared ignoring
                            // case, so "Alice" clashes with an existing "alice".
                            for (DataSaveServersUsers u : server.general_data_users) {
                                if (u.general_username.equalsIgnoreCase(c2[0])) {
                                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "The user '" + u.general_username + "' already exists on the 'Users' tab.");
                                    return true;
                                }
                            }
                        }
                    }
                    //exclude
                    if (!rsyncExclude.getText().toString().trim().equals("")) {
                        // Only checked locally. The pieces are not trimmed after the split, so "a;
                        // b" tests "a" and " b".
                        if (connectInfo == null) {
                            for (String u : rsyncExclude.getText().toString().trim().split("\\;")) {
                                if (!com.seldetra.serversultimate.classes.FileUtils.fileExists(u)) {
                                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "The path '" + u + "' does not exist.");
                                    return true;
                                }
                            }
                        }
                    }
                    //include
                    if (!rsyncInclude.getText().toString().trim().equals("")) {
                        if (connectInfo == null) {
                            for (String u : rsyncInclude.getText().toString().trim().split("\\;")) {
                                if (!com.seldetra.serversultimate.classes.FileUtils.fileExists(u)) {
                                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "The path '" + u + "' does not exist.");
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else if (server.general_servertype.equals("socks1")) {
                if (socksHost.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the host name.");
                    return true;
                } else if (socksPort.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the port.");
                    return true;
                }
                // Port fallback: if the text does not parse, for example "12x", the stored port is
                // used in the comparison instead.
                int ik_general_port1 = other.general_port1;
                try {
                    ik_general_port1 = Integer.parseInt(socksPort.getText().toString());
                } catch (Exception ex) {
                }
                // A proxy counts as a duplicate only when host, port, username and password all
                // match another entry. A difference in any one of them is allowed.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw.general_host.equals(socksHost.getText().toString().trim())
                                && sw.general_port1 == ik_general_port1
                                && sw.general_username.equals(socksUsername.getText().toString().trim())
                                && sw.general_password.equals(socksPassword.getText().toString().trim())
                                )
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already added this proxy.");
                    return true;
                }
            } else if (server.general_servertype.equals("email1")) {
                if (emailDomain.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the domain name.");
                    return true;
                }
                // Domains are compared ignoring case, so "Example.com" and "example.com" clash.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw.general_domain.equalsIgnoreCase(emailDomain.getText().toString().trim()))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already added this domain name.");
                    return true;
                }
            } else if (server.general_servertype.equals("git1")) {
                if (gitRepositoryName.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a repository name.");
                    return true;
                }
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw._git_mapping.equalsIgnoreCase(gitRepositoryName.getText().toString().trim()))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already added this repository name.");
                    return true;
                }
            } else if (server.general_servertype.equals("icecast1")) {
                // Checks run in this order and stop at the first failure: name, mount point,
                // client limit, leading '/', path text, path existence, then mp3 content. The last
                // two run only when local.
                if (icecastQueueName.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid queue name.");
                    return true;
                } else if (icecastMountPoint.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid mount point.");
                    return true;
                } else if (icecastMaxClients.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid amount of allowed connections.");
                    return true;
                } else if (!icecastMountPoint.getText().toString().trim().startsWith("/")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "The mount point needs to start with a '/'.");
                    return true;
                } else if (icecastPath.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid path.");
                    return true;
                } else if (connectInfo == null && !com.seldetra.serversultimate.classes.FileUtils.fileExists(icecastPath.getText().toString().trim())) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid path.");
                    return true;
                } else if (connectInfo == null) {
                    //check for contents
                    if (icecastIncludeSubFolders.isChecked()) {
                        // With sub-folders included, the whole tree is counted recursively. At
                        // least one .mp3 is needed, matched regardless of the extension's letter
                        // case.
                        int files = countFilesWithExtension(new File(icecastPath.getText().toString().trim()), ".mp3");
                        if (files < 1) {
                            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "No MP3's found inside the given folder and sub-folders, please change the path.");
                            return true;
                        }
                    } else {
                        // Without sub-folders, only direct children whose lower-cased name ends in
                        // ".mp3" count. Sub-folder contents are ignored.
                        File[] listFile = new File(icecastPath.getText().toString().trim()).listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.toLowerCase().endsWith(".mp3");
                            }
                        });
                        if (listFile.length < 1) {
                            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "No MP3's found inside the given folder, please change the path.");
                            return true;
                        }
                    }
                }
                // A queue name or mount point matching another entry, either one ignoring case, is
                // rejected.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw._icecast_queuename.equalsIgnoreCase(icecastQueueName.getText().toString().trim())
                                || sw._icecast_mountpoint.equalsIgnoreCase(icecastMountPoint.getText().toString().trim()))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already added this queue name and/or mount point.");
                    return true;
                }
            } else if (server.general_servertype.equals("napster1")) {
                // The name must be non-empty and, once trimmed, contain no space: " chat " passes,
                // "my chat" fails. Description and user limit must also be filled in.
                if (napsterName.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid name.");
                    return true;
                } else if (napsterName.getText().toString().trim().contains(" ")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid name since the name isn't allowed to have spaces in it.");
                    return true;
                } else if (napsterDescription.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid description.");
                    return true;
                } else if (napsterUserLimit.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid user limit.");
                    return true;
                }
                // Channel names must be unique, ignoring case.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw.general_name.equalsIgnoreCase(napsterName.getText().toString().trim()))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have a channel with this name.");
                    return true;
                }
            } else if (server.general_servertype.equals("loadbalancer1")) {
                // Host and port text must both be non-empty before the duplicate scan runs.
                if (loadBalancerHost.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the host name.");
                    return true;
                } else if (loadBalancerPort.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the port.");
                    return true;
                }
                int ik_general_port1 = other.general_port1;
                try {
                    ik_general_port1 = Integer.parseInt(loadBalancerPort.getText().toString());
                } catch (Exception ex) {
                }
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw.general_host.equals(loadBalancerHost.getText().toString().trim())
                                && ik_general_port1 == sw.general_port1
                                )
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have added a server with this address.");
                    return true;
                }
            } else if (server.general_servertype.equals("gopher1")) {
                // Type and regex must be filled in. The transaction spinner always has a
                // selection, so it is not checked.
                if (gopherType.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the type.");
                    return true;
                } else if (gopherRegex.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the regex.");
                    return true;
                }
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (sw.general_host.equals(loadBalancerHost.getText().toString().trim())
                                && gopherTransactionValues[gopherTransactionSpinner.getSelectedItemPosition()].equals(sw._gopher_transaction)
                                && gopherType.getText().toString().trim().equals(sw._gopher_type)
                                && gopherRegex.getText().toString().trim().equals(sw._gopher_regex)
                                )
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have added an extension with the same information.");
                    return true;
                }
            } else if (server.general_servertype.equals("upnpportmapper1")) {
                // A field of exactly "0" is rejected like an empty one. Inputs such as "00" or
                // "0;0" are left to the counting below.
                if (upnpExternalPort.getText().toString().trim().equals("") || upnpExternalPort.getText().toString().trim().equals("0")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the external port.");
                    return true;
                } else if (upnpInternalPort.getText().toString().trim().equals("") || upnpInternalPort.getText().toString().trim().equals("0")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter the internal port.");
                    return true;
                } else if (upnpToIp.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid destination IP.");
                    return true;
                }
                // count the ports in the ";"-separated lists; a range "a-b" counts as b - a
                int ext_port_amount = 0;
                String ext_port = upnpExternalPort.getText().toString().trim();
                for (String u : ext_port.split("\\;")) {
                    u = u.trim();
                    // Worked example for "20;23;80;100-120;70": the four single ports add 1 each
                    // and the range adds 120 - 100 = 20, for a total of 24. An unparsable range
                    // end counts as 0, so "x-5" adds 5.
                    if (u.contains("-")) {
                        String[] p = u.split("\\-");
                        int i1 = 0;
                        try {
                            i1 = Integer.parseInt(p[0].trim());
                        } catch (Exception ex) {
                        }
                        int i2 = 0;
                        try {
                            i2 = Integer.parseInt(p[1].trim());
                        } catch (Exception ex) {
                        }
                        ext_port_amount = ext_port_amount + (i2 - i1);
                    } else {
                        // -1 marks a single value that did not parse, such as "abc", which then
                        // adds nothing. A real "0" inside a list still adds one.
                        int i1 = -1;
                        try {
                            i1 = Integer.parseInt(u);
                        } catch (Exception ex) {
                        }
                        if (i1 != -1) ext_port_amount = ext_port_amount + 1;
                    }
                }
                // A total of zero or less fails. This covers input that is all unparsable text, or
                // a reversed range such as "120-100", which adds -20.
                if (ext_port_amount <= 0) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "No valid external ports found.");
                    return true;
                }
                // Internal ports are counted exactly the same way as the external ones.
                int int_port_amount = 0;
                String int_port = upnpInternalPort.getText().toString().trim();
                for (String u : int_port.split("\\;")) {
                    u = u.trim();
                    if (u.contains("-")) {
                        String[] p = u.split("\\-");
                        int i1 = 0;
                        try {
                            i1 = Integer.parseInt(p[0].trim());
                        } catch (Exception ex) {
                        }
                        int i2 = 0;
                        try {
                            i2 = Integer.parseInt(p[1].trim());
                        } catch (Exception ex) {
                        }
                        int_port_amount = int_port_amount + (i2 - i1);
                    } else {
                        int i1 = -1;
                        try {
                            i1 = Integer.parseInt(u);
                        } catch (Exception ex) {
                        }
                        if (i1 != -1) int_port_amount = int_port_amount + 1;
                    }
                }
                if (int_port_amount <= 0) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "No valid internal ports found.");
                    return true;
                }
                // One internal port may receive any number of external ports; otherwise both
                // counts must be equal. External "60-100" (40) with internal "80" (1) passes.
                // External "1-3" (2) with internal "5;6;7" (3) fails.
                if (ext_port_amount > 1 && int_port_amount > 1 && ext_port_amount != int_port_amount) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Internal and external ports don't have the same amount of ports. You can also set the internal port to a single port.");
                    return true;
                }
                // A single external port cannot fan out to several internal ports.
                if (ext_port_amount == 1 && int_port_amount > 1) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Internal and external ports don't have the same amount of ports. You can also set the internal port to a single port.");
                    return true;
                }
                // Rejects only an exact duplicate: the same external text, internal text, target
                // and protocol. "80" and "80;" count as different because the texts are compared,
                // not the counts.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (ext_port.equals(sw._upnpportmapper_port_external)
                                && int_port.equals(sw._upnpportmapper_port_internal)
                                && upnpToIp.getText().toString().trim().equals(sw._upnpportmapper_toip)
                                && protocolValues[protocolSpinner.getSelectedItemPosition()].equals(sw._upnpportmapper_protocol)
                                )
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have added a port map with the same information.");
                    return true;
                }
            } else if (server.general_servertype.equals("multicastdns1")) {
                // The key must be non-empty, and it must not equal another entry's key, compared
                // case-sensitively.
                if (multicastDnsKey.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid key.");
                    return true;
                }
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (multicastDnsKey.getText().toString().trim().equals(sw._multicastdns_key))
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have added a property with the same key.");
                    return true;
                }
            } else if (server.general_servertype.equals("dhcpnativeipv41")) {
                // Requires both a value and a real option. There is no duplicate scan, so the same
                // option can appear in several entries.
                if (dhcpValue.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid value.");
                    return true;
                } else if (dhcpOptionValues.get(dhcpOptionSpinner.getSelectedItemPosition()).trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please select an option.");
                    return true;
                }
            } else if (server.general_servertype.equals("dnsnative1")) {
                // Host and IP must both be non-empty. No duplicate scan is done.
                if (dnsHost.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid host.");
                    return true;
                } else if (dnsIp.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid IP.");
                    return true;
                }
            } else if (server.general_servertype.equals("webnative1")) {
                // Both fields must be filled in before the duplicate scan.
                if (webExtension.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid extension.");
                    return true;
                } else if (webMime.getText().toString().trim().equals("")) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please enter a valid MIME.");
                    return true;
                }
                // The save is blocked if either the extension or the MIME type exactly matches
                // another entry's, so two extensions cannot share one MIME type here.
                boolean found = false;
                for (DataSaveServersOther sw : server.general_data_other) {
                    if (!sw.general_uniqueid.equals(other.general_uniqueid)) {
                        if (webExtension.getText().toString().trim().equals(sw._webnative_ext)
                                || webMime.getText().toString().trim().equals(sw._webnative_mime)
                                )
                            found = true;
                    }
                }
                if (found) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "You already have added a same extension/mime.");
                    return true;
                }
            }

            // Reached when the branch found nothing wrong, and also for types that have no branch.
            return false;
        } catch (Exception e) {
            // Any runtime failure, such as a NullPointerException from an entry field, is reported
            // and blocks the save.
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Counts files under dir, at any depth, whose lower-cased name ends with fileExtension, so the
     * extension must be passed in lower case. If dir cannot be listed, the loop throws inside the
     * try and the count is 0. Example: a.MP3 plus sub/b.mp3 gives 2.
     */
    public static int countFilesWithExtension(File dir, String fileExtension) {
        int count = 0;
        try {
            // Each sub-directory call catches its own failures, so one unreadable sub-folder
            // contributes 0 without stopping the count of its siblings.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    count += countFilesWithExtension(file, fileExtension);
                } else if (file.getName().toLowerCase().endsWith(fileExtension)) {
                    count++;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns true if any widget differs from the entry, across all sections, not only the visible
     * one. Hidden sections were seeded from the same entry, so they compare equal unless edited.
     * Text is trimmed before comparing. Numbers are parsed with the stored value as fallback, so
     * unparsable text counts as unchanged. Any exception gives false, which lets the activity
     * close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            // Parsed from the untrimmed text, so " 80" fails to parse and the stored port stands
            // in.
            int ik_general_port1 = other.general_port1;
            try {
                ik_general_port1 = Integer.parseInt(socksPort.getText().toString());
            } catch (Exception e) {
            }

            int ik_ogg_sendoverudp_port = other._ogg_sendoverudp_port;
            try {
                ik_ogg_sendoverudp_port = Integer.parseInt(oggUdpPort.getText().toString());
            } catch (Exception e) {
            }
            int ik_ogg_sendtoshout_port = other._ogg_sendtoshout_port;
            try {
                ik_ogg_sendtoshout_port = Integer.parseInt(shoutPort.getText().toString());
            } catch (Exception e) {
            }

            int ik_general_timeout1 = other.general_timeout1;
            try {
                ik_general_timeout1 = Integer.parseInt(rsyncTimeout.getText().toString());
            } catch (Exception e) {
            }
            int ik_general_maxconnections = other.general_maxconnections;
            try {
                ik_general_maxconnections = Integer.parseInt(rsyncMaxConnections.getText().toString());
            } catch (Exception e) {
            }

            int ik_icecast_maxallowedclients = other._icecast_maxallowedclients;
            try {
                ik_icecast_maxallowedclients = Integer.parseInt(icecastMaxClients.getText().toString());
            } catch (Exception e) {
            }

            int ik_napster_userlimit = other._napster_userlimit;
            try {
                ik_napster_userlimit = Integer.parseInt(napsterUserLimit.getText().toString());
            } catch (Exception e) {
            }


            // The load balancer port is parsed separately, but compared against the same
            // general_port1 as the socks port.
            int ik_loadbalancer_port1 = other.general_port1;
            try {
                ik_loadbalancer_port1 = Integer.parseInt(loadBalancerPort.getText().toString());
            } catch (Exception e) {
            }

            // A single OR chain over every section. Spinner selections are mapped back through
            // their value arrays before comparing, so the result depends on stored values, not on
            // labels.
            return
                    //ogg
                    !oggSource.getText().toString().trim().equals(other._ogg_source)
                            || !oggLocalMount.getText().toString().trim().equals(other._ogg_local_mount)
                            || oggSendOverUdp.isChecked() != other._ogg_sendoverudp
                            || !oggUdpBroadcastAddress.getText().toString().trim().equals(other._ogg_sendoverudp_broadcastaddress)
                            || ik_ogg_sendoverudp_port != other._ogg_sendoverudp_port
                            || !oggUdpMount.getText().toString().trim().equals(other._ogg_sendoverudp_mount)

                            || oggSendToShout.isChecked() != other._ogg_sendtoshout
                            || !shoutHost.getText().toString().trim().equals(other._ogg_sendtoshout_host)
                            || ik_ogg_sendtoshout_port != other._ogg_sendtoshout_port
                            || !shoutMount.getText().toString().trim().equals(other._ogg_sendtoshout_mount)
                            || !shoutPassword.getText().toString().trim().equals(other._ogg_sendtoshout_password)
                            //rsync
                            || !rsyncName.getText().toString().trim().equals(other.general_name)
                            || !rsyncPath.getText().toString().trim().equals(other.general_path)
                            || !rsyncComment.getText().toString().trim().equals(other.general_comment)
                            || !rsyncLogins.getText().toString().trim().equals(other._rsync_logins)

                            || !rsyncExclude.getText().toString().trim().equals(other._rsync_exclude)
                            || !rsyncInclude.getText().toString().trim().equals(other._rsync_include)
                            || !rsyncHostsAllow.getText().toString().trim().equals(other._rsync_hosts_allow)
                            || !rsyncHostsDeny.getText().toString().trim().equals(other._rsync_hosts_deny)

                            || rsyncReadOnly.isChecked() != other.general_readonly
                            || rsyncAllowListing.isChecked() != other.general_allowlisting
                            || ik_general_timeout1 != other.general_timeout1
                            || ik_general_maxconnections != other.general_maxconnections
                            //email
                            || !emailDomain.getText().toString().trim().equals(other.general_domain)
                            //git
                            || !gitRepositoryName.getText().toString().trim().equals(other._git_mapping)
                            || !gitDescription.getText().toString().trim().equals(other._git_description)
                            //socks
                            || !socksHost.getText().toString().trim().equals(other.general_host)
                            || ik_general_port1 != other.general_port1
                            || !socksUsername.getText().toString().trim().equals(other.general_username)
                            || !socksPassword.getText().toString().trim().equals(other.general_password)
                            //icecast
                            || !icecastQueueName.getText().toString().trim().equals(other._icecast_queuename)
                            || !icecastMountPoint.getText().toString().trim().equals(other._icecast_mountpoint)
                            || !icecastPath.getText().toString().trim().equals(other._icecast_folder)
                            || icecastIncludeSubFolders.isChecked() != other._icecast_folder_inclsubfold
                            || icecastLoopPlaylist.isChecked() != other._icecast_loopplay
                            || ik_icecast_maxallowedclients != other._icecast_maxallowedclients
                            //napster
                            || !napsterName.getText().toString().trim().equals(other.general_name)
                            || !napsterDescription.getText().toString().trim().equals(other._napster_description)
                            || ik_napster_userlimit != other._napster_userlimit
                            || !napsterLevelValues[napsterLevelSpinner.getSelectedItemPosition()].equals(other._napster_level)
                            //load balancer
                            || !loadBalancerHost.getText().toString().trim().equals(other.general_host)
                            || ik_loadbalancer_port1 != other.general_port1
                            //gopher
                            || !gopherTransactionValues[gopherTransactionSpinner.getSelectedItemPosition()].equals(other._gopher_transaction)
                            || !gopherType.getText().toString().trim().equals(other._gopher_type)
                            || !gopherRegex.getText().toString().trim().equals(other._gopher_regex)
                            //upnp
                            || !upnpExternalPort.getText().toString().trim().equals(other._upnpportmapper_port_external)
                            || !upnpInternalPort.getText().toString().trim().equals(other._upnpportmapper_port_internal)
                            || !upnpToIp.getText().toString().trim().equals(other._upnpportmapper_toip)
                            || !protocolValues[protocolSpinner.getSelectedItemPosition()].equals(other._upnpportmapper_protocol)
                            //multicast dns
                            || !multicastDnsKey.getText().toString().trim().equals(other._multicastdns_key)
                            || !multicastDnsValue.getText().toString().trim().equals(other._multicastdns_value)
                            //dhcp
                            || !dhcpOptionValues.get(dhcpOptionSpinner.getSelectedItemPosition()).equals(other.general_key)
                            || !dhcpValue.getText().toString().trim().equals(other.general_value)
                            //dns
                            || !dnsHost.getText().toString().trim().equals(other._dnsnative_host)
                            || !dnsIp.getText().toString().trim().equals(other._dnsnative_ip)
                            //web
                            || !webExtension.getText().toString().trim().equals(other._webnative_ext)
                            || !webMime.getText().toString().trim().equals(other._webnative_mime)
                    ;
        } catch (Exception e) {
        }
        // Reached only when the comparison threw an exception.
        return false;
    }

    /**
     * Used by both back and home. If there are changes, a Save/Disregard dialog appears; otherwise
     * the activity closes with result 0 and no data. The dialog is cancelable, and cancelling it
     * keeps the editor open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Follows the same path as the menu Save: an invalid form shows its
                            // alert and the editor stays open; a valid one finishes through
                            // saveChanges.
                            if (!validateInput()) saveChanges();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The result is cancelled and no data comes back, so the
                            // caller receives no entry.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Rsync Browse: opens the file browser at the stored general_path, with connectInfo, and on
     * confirm copies the browser's current folder into rsyncPath. No existence or content check is
     * made here; validateInput does that on save.
     */
    final class BrowsePathListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder ad = fileBrowser.createFileBrowserDialog(viewTabOtherPopUp.this, "Select folder", null, other.general_path, connectInfo);
            ad.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    rsyncPath.setText(fileBrowser.getCurrentDir());
                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    // Dismisses whatever dialog the shared field holds, which is this one unless
                    // another browse dialog was shown later.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // Stored so that the cancel handler can dismiss it.
            dialog = ad.show();
        }
    }

    /**
     * Works like the rsync browser, but starts at _icecast_folder. When local, it accepts only a
     * folder containing .mp3 files, using the same test validateInput applies for the current
     * sub-folder check box.
     */
    final class BrowseFolderListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder ad = fileBrowser.createFileBrowserDialog(viewTabOtherPopUp.this, "Select folder", null, other._icecast_folder, connectInfo);
            ad.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    //check for contents
                    if (connectInfo == null) {
                        // If the check fails, an alert is shown and the path field keeps its old
                        // text.
                        if (icecastIncludeSubFolders.isChecked()) {
                            int files = countFilesWithExtension(new File(fileBrowser.getCurrentDir()), ".mp3");
                            if (files < 1) {
                                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Error", "No MP3's found inside the given folder and sub-folders, please try again.");
                                return;
                            }
                        } else {
                            File[] listFile = new File(fileBrowser.getCurrentDir()).listFiles(new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return name.toLowerCase().endsWith(".mp3");
                                }
                            });
                            if (listFile.length < 1) {
                                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Error", "No MP3's found inside the given folder, please try again.");
                                return;
                            }
                        }
                    }
                    // Reached when browsing remotely, or when local mp3 files were found.
                    icecastPath.setText(fileBrowser.getCurrentDir());
                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            dialog = ad.show();
        }
    }

    /**
     * Ogg source browser. The user picks either a single file by tapping it, or the current folder
     * with the positive button; both write to oggSource.
     */
    final class BrowseSourceListener implements View.OnClickListener {
        public void onClick(View v) {
            // Starts at the text currently typed in oggSource, while the other browsers start at
            // stored values.
            AlertDialog.Builder ad = fileBrowser.createFolderDialog(viewTabOtherPopUp.this, "Select file or folder", null, oggSource.getText().toString().trim(), connectInfo);
            // setOnItemClickListener replaces any earlier handler on the list. From here on,
            // tapping a folder enters it and tapping a file chooses it.
            fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View listItemView, int position, long id) {
                    final DataOther _fileItem = fileBrowser.fileItems.get(position);
                    // Folder rows navigate. Browsing by the item's own path is tried first; if
                    // that throws, the path in filePaths at the same position is used.
                    if (!_fileItem._filelist_file_isfile) {
                        try {
                            fileBrowser.browseFolder(_fileItem._filelist_file_path);
                        } catch (Exception ex) {
                            fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                        }
                    } else {
                        // The file's path from filePaths at the tapped position becomes the
                        // source, and the stored dialog is closed.
                        final String currentFile = fileBrowser.filePaths.get(position);
                        oggSource.setText(currentFile);
                        if (dialog != null) dialog.dismiss();
                    }
                }
            });

            ad.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    oggSource.setText(fileBrowser.getCurrentDir());
                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            dialog = ad.show();
        }
    }

    /**
     * Shows a fixed help text about the proxy fields. It touches no state.
     */
    final class ProxyHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Help", "If only a host is supplied SOCKSv5 proxy is assumed, running on port 1080. If a user is supplied, but no password, SOCKSv4 is assumed. If both user and password is supplied, SOCKSv5 proxy is assumed, with user/password authentication.\n\nFor more help please contact us at support@mail.example");
        }
    }

    /**
     * Explains the port list syntax that validateInput counts, with examples matching its rules.
     */
    final class PortHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Information", "You can enter a single port, multiple ports or add a range. If you add multiple ports or a range make sure that the amount of external ports corresponds to the amount of internal ports. The internal port can also be a single port which will cause the external ports to forward to the single internal port. For example:\n\n80\nWill only apply to port 80.\n\n60-100\nWill apply to the ports range 60-100.\n\n60;62;80\nThis will apply to the given single ports separated with a ;.\n\n20;23;80;100-120;70\nThis shows a combination of single ports and a ports range.");
        }
    }

    /**
     * Lists the placeholder variables accepted in the To IP field, which validateInput only checks
     * for emptiness.
     */
    final class IpHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Information", "You can enter an IP or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%");
        }
    }

    /**
     * Explains the user:password;… login format that validateInput enforces.
     */
    final class UsersHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewTabOtherPopUp.this, "Help", "The users here will be added to the users you have added on the 'Users' tab and will only apply to this module.\n\nAdd users like this:\n\nuser1:password1;user2:password2");
        }
    }

    /**
     * Item 13 is the Save item added in onCreateOptionsMenu: a validation failure keeps the editor
     * open, and success saves and finishes. Home goes through confirmClose, and any other item is
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            if (validateInput()) return true;
            saveChanges();
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else return super.onOptionsItemSelected(item);
        // Both handled cases consume the event.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 13 must stay in step with the check in onOptionsItemSelected.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark), 5);
        return true;
    }

    /**
     * Back never closes directly; it always goes through the unsaved-changes prompt.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * Copies only the current type's widgets into other, leaving fields that belong to other types
     * untouched, then returns other with RESULT_OK and finishes. It does not validate; both
     * callers run validateInput first. Shared fields such as general_name or general_port1 are
     * written only from the visible type's widget.
     */
    public void saveChanges() {
        try {
            if (server.general_servertype.equals("ogg1")) {
                // Integer fields fall back to the stored value when the text does not parse, so an
                // emptied port keeps the old number.
                int ik_ogg_sendoverudp_port = other._ogg_sendoverudp_port;
                try {
                    ik_ogg_sendoverudp_port = Integer.parseInt(oggUdpPort.getText().toString());
                } catch (Exception e) {
                }
                int ik_ogg_sendtoshout_port = other._ogg_sendtoshout_port;
                try {
                    ik_ogg_sendtoshout_port = Integer.parseInt(shoutPort.getText().toString());
                } catch (Exception e) {
                }

                other._ogg_source = oggSource.getText().toString().trim();
                other._ogg_local_mount = oggLocalMount.getText().toString().trim();
                // Sub-panel values are saved whether or not their output is enabled, matching what
                // hasUnsavedChanges compares.
                other._ogg_sendoverudp = oggSendOverUdp.isChecked();
                other._ogg_sendoverudp_broadcastaddress = oggUdpBroadcastAddress.getText().toString().trim();
                other._ogg_sendoverudp_port = ik_ogg_sendoverudp_port;
                other._ogg_sendoverudp_mount = oggUdpMount.getText().toString().trim();

                other._ogg_sendtoshout = oggSendToShout.isChecked();
                other._ogg_sendtoshout_host = shoutHost.getText().toString().trim();
                other._ogg_sendtoshout_port = ik_ogg_sendtoshout_port;
                other._ogg_sendtoshout_mount = shoutMount.getText().toString().trim();
                other._ogg_sendtoshout_password = shoutPassword.getText().toString().trim();
            } else if (server.general_servertype.equals("rsync1")) {
                int ik_general_timeout1 = other.general_timeout1;
                try {
                    ik_general_timeout1 = Integer.parseInt(rsyncTimeout.getText().toString());
                } catch (Exception e) {
                }
                int ik_general_maxconnections = other.general_maxconnections;
                try {
                    ik_general_maxconnections = Integer.parseInt(rsyncMaxConnections.getText().toString());
                } catch (Exception e) {
                }

                // All rsync texts are trimmed. Logins, exclude and include keep their ';'
                // separators exactly as typed.
                other.general_name = rsyncName.getText().toString().trim();
                other.general_path = rsyncPath.getText().toString().trim();
                other.general_comment = rsyncComment.getText().toString().trim();
                other._rsync_logins = rsyncLogins.getText().toString().trim();
                other._rsync_exclude = rsyncExclude.getText().toString().trim();
                other._rsync_include = rsyncInclude.getText().toString().trim();
                other._rsync_hosts_allow = rsyncHostsAllow.getText().toString().trim();
                other._rsync_hosts_deny = rsyncHostsDeny.getText().toString().trim();
                other.general_readonly = rsyncReadOnly.isChecked();
                other.general_allowlisting = rsyncAllowListing.isChecked();
                other.general_timeout1 = ik_general_timeout1;
                other.general_maxconnections = ik_general_maxconnections;
            } else if (server.general_servertype.equals("socks1")) {
                int ik_general_port1 = other.general_port1;
                try {
                    ik_general_port1 = Integer.parseInt(socksPort.getText().toString());
                } catch (Exception e) {
                }

                // The host and credentials are stored trimmed. The port is the parsed number or
                // the previous value.
                other.general_host = socksHost.getText().toString().trim();
                other.general_port1 = ik_general_port1;
                other.general_username = socksUsername.getText().toString().trim();
                other.general_password = socksPassword.getText().toString().trim();
            } else if (server.general_servertype.equals("email1")) {
                other.general_domain = emailDomain.getText().toString().trim();
            } else if (server.general_servertype.equals("git1")) {
                other._git_mapping = gitRepositoryName.getText().toString().trim();
                other._git_description = gitDescription.getText().toString().trim();
            } else if (server.general_servertype.equals("icecast1")) {
                int ik_icecast_maxallowedclients = other._icecast_maxallowedclients;
                try {
                    ik_icecast_maxallowedclients = Integer.parseInt(icecastMaxClients.getText().toString());
                } catch (Exception e) {
                }

                other._icecast_queuename = icecastQueueName.getText().toString().trim();
                other._icecast_mountpoint = icecastMountPoint.getText().toString().trim();
                // The folder comes from the edit, which may have been set by BrowseFolderListener.
                other._icecast_folder = icecastPath.getText().toString().trim();
                other._icecast_folder_inclsubfold = icecastIncludeSubFolders.isChecked();
                other._icecast_loopplay = icecastLoopPlaylist.isChecked();
                other._icecast_maxallowedclients = ik_icecast_maxallowedclients;
            } else if (server.general_servertype.equals("napster1")) {
                int ik_napster_userlimit = other._napster_userlimit;
                try {
                    ik_napster_userlimit = Integer.parseInt(napsterUserLimit.getText().toString());
                } catch (Exception e) {
                }

                other.general_name = napsterName.getText().toString().trim();
                other._napster_description = napsterDescription.getText().toString().trim();
                other._napster_userlimit = ik_napster_userlimit;
                // Stores the value for the selected position; position 2, for example, stores
                // "moderator".
                other._napster_level = napsterLevelValues[napsterLevelSpinner.getSelectedItemPosition()];
            } else if (server.general_servertype.equals("loadbalancer1")) {
                int ik_general_port1 = other.general_port1;
                try {
                    ik_general_port1 = Integer.parseInt(loadBalancerPort.getText().toString());
                } catch (Exception e) {
                }

                other.general_host = loadBalancerHost.getText().toString().trim();
                other.general_port1 = ik_general_port1;
            } else if (server.general_servertype.equals("gopher1")) {
                other._gopher_transaction = gopherTransactionValues[gopherTransactionSpinner.getSelectedItemPosition()];
                other._gopher_type = gopherType.getText().toString().trim();
                other._gopher_regex = gopherRegex.getText().toString().trim();
            } else if (server.general_servertype.equals("upnpportmapper1")) {
                // Port texts are stored as typed (trimmed), not as the counted numbers, so lists
                // and ranges are kept.
                other._upnpportmapper_port_external = upnpExternalPort.getText().toString().trim();
                other._upnpportmapper_port_internal = upnpInternalPort.getText().toString().trim();
                other._upnpportmapper_toip = upnpToIp.getText().toString().trim();
                other._upnpportmapper_protocol = protocolValues[protocolSpinner.getSelectedItemPosition()];
            } else if (server.general_servertype.equals("multicastdns1")) {
                other._multicastdns_key = multicastDnsKey.getText().toString().trim();
                other._multicastdns_value = multicastDnsValue.getText().toString().trim();
            } else if (server.general_servertype.equals("dhcpnativeipv41")) {
                // Selecting the placeholder would store its empty key, but validateInput refuses
                // that before any save.
                other.general_key = dhcpOptionValues.get(dhcpOptionSpinner.getSelectedItemPosition());
                other.general_value = dhcpValue.getText().toString().trim();
            } else if (server.general_servertype.equals("dnsnative1")) {
                other._dnsnative_host = dnsHost.getText().toString().trim();
                other._dnsnative_ip = dnsIp.getText().toString().trim();
            } else if (server.general_servertype.equals("webnative1")) {
                other._webnative_ext = webExtension.getText().toString().trim();
                other._webnative_mime = webMime.getText().toString().trim();
            }

            // The whole entry goes back as an extra under the same key it arrived with.
            Intent i = new Intent();
            i.putExtra("_DataSaveServersOther", other);
            setResult(RESULT_OK, i);
            finish();
        } catch (Exception e) {
            // On failure the editor stays open with an alert, and no result is set.
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

}
