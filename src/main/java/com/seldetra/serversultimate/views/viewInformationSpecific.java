/*
 * Shows a read-only information screen for one server. It takes the server and settings records
 * from the launching intent and builds a scrolling list of local addresses, server help text, run
 * status, statistics and identifiers. It then starts a background thread that asks a remote
 * location service for the public address and, when the server is running, whether its first port
 * can be reached from outside. That thread fills in two placeholder text views made during layout
 * by posting updates to the UI thread, so onCreate must create those views before loadInternetInfo
 * runs. An options menu copies the server's unique ID to the clipboard.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class viewInformationSpecific extends AppCompatActivity {

    /**
     * Raw JSON text from the intent extra; onCreate sets it to "" when the extra is absent and
     * re-serializes it when it parses.
     */
    String urlDataString = "";
    /**
     * Parsed form of urlDataString; stays null when the extra is missing or is not valid JSON.
     */
    JSONObject urlJson = null;
    /**
     * Created in onCreate before anything else, and used only by the worker thread in
     * loadInternetInfo.
     */
    LocationClient api = null;


    ViewFactory viewBuilder = new ViewFactory();
    DataSaveSettings settings = null;
    DataSaveServers servers = null;
    /**
     * Both placeholders start as "Loading..." and are changed only through runOnUiThread from the
     * worker thread.
     */
    TextView externalIpText = null;
    TextView connectableText = null;
    /**
     * Holds a message written on the worker thread and read by the runnable it posts, so the text
     * outlives the local scope.
     */
    String statusText = "";
    /**
     * Set by the worker from the first response and read later inside a UI-thread runnable.
     */
    JSONArray infoArray = null;
    Thread worker = null;
    /**
     * Dialog labels; onClick finds the chosen entry by comparing this text, so renaming a label
     * means changing that comparison too.
     */
    String[] copyItems = { "Unique ID" };


    /**
     * Makes up to two sequential requests on one new thread: "internet.info" for the public
     * address, then "internet.connectability" for the server's first port. Any request failure or
     * exception ends the thread early, and the views that were not yet updated keep their
     * "Loading..." text.
     */
    public void loadInternetInfo() {
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    // The first request identifies the platform and the app; the second request
                    // later builds a fresh map holding only load_port.
                    java.util.HashMap<String, String> headers = new java.util.HashMap<String, String>();
                    headers.put("platform", "android");
                    headers.put("app", AppInfo.getAppId(viewInformationSpecific.this, ""));
                    api.setHeaders(headers);

                    LocationClient.ApiResponse loadResp = api.fetchLocation("internet.info");

                    // On failure, a body that does not parse as JSON shows a generic error,
                    // otherwise the service's own status message; the return also skips the port
                    // check.
                    if ((!loadResp.isSuccess())) {
                        if (loadResp.parseJson() == null) {
                            statusText = "Error loading";
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        externalIpText.setText(statusText);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            statusText = loadResp.getStatusMessage();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        externalIpText.setText(statusText);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        return;
                    }

                    infoArray = loadResp.getDataArray();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                boolean firstFound = false;

                                // Takes the first entry whose key is "public_ip". If formatting
                                // its value throws, firstFound is still set, so the view keeps
                                // "Loading..." rather than showing the error.
                                for (int nrr = 0; nrr < infoArray.length(); nrr++) {
                                    JSONObject curPlugin = infoArray.getJSONObject(nrr);
                                    String curPluinKey = (String) curPlugin.get("key");

                                    if (curPluinKey.equals("public_ip")) {
                                        try {
                                            externalIpText.setText(ServerTypes.getServerAddress(servers, (String) curPlugin.get("value")));
                                        } catch (Exception e) {
                                        }
                                        firstFound = true;
                                        break;
                                    }
                                }
                                if (!firstFound) {
                                    externalIpText.setText("Error loading");
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

                    // Same condition onCreate uses to add the "Public connectable" row, so the
                    // reachability check runs only when connectableText is actually on screen.
                    if ((!servers.general_is_started || servers.general_port1 == 1030)) {
                        return;
                    }

                    headers = new java.util.HashMap<String, String>();
                    headers.put("load_port", servers.general_port1 + "");
                    api.setHeaders(headers);
                    loadResp = api.fetchLocation("internet.connectability");
                    // A failed reachability request returns silently, leaving connectableText at
                    // "Loading...".
                    if ((!loadResp.isSuccess())) {
                        if (loadResp.parseJson() == null) {
                        }
                        return;
                    }

                    JSONObject curPlugin = loadResp.getDataObject();
                    // getBoolean throws when "socketopen" is missing; the outer catch then writes
                    // the error into externalIpText, not connectableText.
                    if (curPlugin.getBoolean("socketopen")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    connectableText.setText("Yes");
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    connectableText.setText("No");
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, for example from a null data array, replaces the external
                    // address text, even if an address was already shown.
                    try {
                        statusText = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    externalIpText.setText(statusText);
                                } catch (Exception e1) {
                                }
                            }
                        });
                    } catch (Exception ee) {
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Startup order matters: window features and theme before super.onCreate, intent data before
     * layout, layout before the worker starts.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content view is set, so it comes first.
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        api = new LocationClient(this);
        super.onCreate(savedInstanceState);

        try {
            // A missing extra or a wrong type leaves the field null, and the defaults below
            // replace it, so later code never sees null records.
            if (getIntent().getExtras() != null) {
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                urlDataString = getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception e) {
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }
        if (servers == null) {
            servers = new DataSaveServers();
        }
        if (urlDataString == null) {
            urlDataString = "";
        } else {
            // Round-tripping through JSONObject normalizes the text, e.g. {"a": 1} with spaces
            // becomes {"a":1}; invalid JSON is kept as it was.
            try {
                urlJson = new JSONObject(urlDataString);
                urlDataString = urlJson.toString();
            } catch (Exception e) {
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(ThemeUtils.getActivityPadding(this) + "Information");
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityGap(this) + servers.general_name);


        setSupportProgressBarIndeterminateVisibility(false);


        // Nesting is holderparentparent > starter > ScrollView > mainFrame; every row below is
        // added to mainFrame.
        LinearLayout starter = viewBuilder.createVerticalLayout(this);
        android.widget.ScrollView sv = viewBuilder.createScrollView(this);
        LinearLayout mainFrame = viewBuilder.createVerticalLayout(this);
        mainFrame.setPadding(NetworkUtils.dpToPx(this, 10), NetworkUtils.dpToPx(this, 10), NetworkUtils.dpToPx(this, 10), NetworkUtils.dpToPx(this, 10));
        sv.addView(mainFrame);
        starter.addView(sv);

        LinearLayout holderparentparent = viewBuilder.createVerticalLayout(this);
        holderparentparent.addView(starter);


        // connect with
        mainFrame.addView(viewBuilder.createSectionHeader(this, "Connect with"));

        externalIpText = viewBuilder.createTextView(this, "Loading...");
        // Weight 0.4 sets the share of the row that the value view takes inside the row built by
        // createRowWithView.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f);
        externalIpText.setLayoutParams(lp);
        mainFrame.addView(viewBuilder.createBoldLabelRow(this, "External network", externalIpText));


        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mWifi = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
        // A WiFi address is shown only when WiFi is connected or connecting and reports a non-zero
        // address; 0 means none is assigned, so "-" is shown.
        if (mWifi != null && mWifi.isAvailable() && mWifi.isConnectedOrConnecting()) {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ipNumber = wm.getConnectionInfo().getIpAddress();
            if (ipNumber != 0) {
                String ipAddress = NetworkUtils.intToInetAddress(ipNumber).getHostAddress().toString();
                ipAddress = ServerTypes.getServerAddress(servers, ipAddress);
                mainFrame.addView(viewBuilder.createRow(this, "WIFI network", ipAddress));
            } else {
                mainFrame.addView(viewBuilder.createRow(this, "WIFI network", "-"));
            }
        } else {
            mainFrame.addView(viewBuilder.createRow(this, "WIFI network", "-"));
        }


        // An empty result means eth0 has no address, which is shown as "-".
        String ipAddressE = NetworkUtils.getInterfaceAddressString("eth0", true);
        if (ipAddressE.equals("")) {
            mainFrame.addView(viewBuilder.createRow(this, "Ethernet network", "-"));
        } else {
            ipAddressE = ServerTypes.getServerAddress(servers, ipAddressE);
            mainFrame.addView(viewBuilder.createRow(this, "Ethernet network", ipAddressE));
        }


        // Each optional section, with its divider, appears only when its text is non-empty.
        if (!ServerTypes.getServerDescription(servers).equals("")) {
            mainFrame.addView(viewBuilder.createSpacer(this));
            // server information
            mainFrame.addView(viewBuilder.createSectionHeader(this, "Server information"));
            mainFrame.addView(viewBuilder.createTextView(this, ServerTypes.getServerDescription(servers)));
        }
        if (!ServerTypes.getConnectionInstructions(servers).equals("")) {
            mainFrame.addView(viewBuilder.createSpacer(this));
            // connect help
            mainFrame.addView(viewBuilder.createSectionHeader(this, "Connect help"));
            mainFrame.addView(viewBuilder.createTextView(this, ServerTypes.getConnectionInstructions(servers)));
        }


        // status
        connectableText = viewBuilder.createTextView(this, "Loading...");
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f);
        connectableText.setLayoutParams(lp);
        mainFrame.addView(viewBuilder.createSpacer(this));
        mainFrame.addView(viewBuilder.createSectionHeader(this, "Status"));
        if (servers.general_is_started) {
            mainFrame.addView(viewBuilder.createRow(this, "Running", "Yes"));
            // A start timestamp of 0 or 1 counts as unset. Otherwise uptime is now minus the last
            // start in milliseconds, e.g. a start 90,000 ms ago passes 90000 to formatDuration.
            if (servers.statistics_startedlast > 1) {
                long diff = new Date().getTime() - servers.statistics_startedlast;
                mainFrame.addView(viewBuilder.createRow(this, "Uptime", NetworkUtils.formatDuration(diff)));
            } else {
                mainFrame.addView(viewBuilder.createRow(this, "Uptime", "00:00:00"));
            }
            if (servers.general_is_started && !(servers.general_port1 == 1030)) {
                mainFrame.addView(viewBuilder.createBoldLabelRow(this, "Public connectable", connectableText));
            }
        } else {
            mainFrame.addView(viewBuilder.createRow(this, "Running", "No"));
        }


        // more
        mainFrame.addView(viewBuilder.createSpacer(this));
        mainFrame.addView(viewBuilder.createSectionHeader(this, "More"));
        mainFrame.addView(viewBuilder.createRow(this, "Started", servers.statistics_startedtimes + "x"));
        // The current run is added to the stored total only while running, e.g. 3,600,000 stored
        // plus 600,000 since the last start gives 4,200,000 ms.
        if (servers.general_is_started && servers.statistics_startedlast > 1) {
            Long now = new Date().getTime();
            mainFrame.addView(viewBuilder.createRow(this, "Total running time",
                    NetworkUtils.formatDuration(servers.statistics_runningtime_total + (now - servers.statistics_startedlast))));
        } else {
            mainFrame.addView(viewBuilder.createRow(this, "Total running time",
                    NetworkUtils.formatDuration(servers.statistics_runningtime_total)));
        }
        mainFrame.addView(viewBuilder.createRow(this, "Created", NetworkUtils.formatDateTime(servers.statistics_created)));
        mainFrame.addView(viewBuilder.createRow(this, "Edited", NetworkUtils.formatDateTime(servers.statistics_edited)));

        mainFrame.addView(viewBuilder.createRow(this, "ID Normal", servers.general_uniqueid));
        mainFrame.addView(viewBuilder.createRow(this, "ID Short", servers.general_uniqueid_short));
        mainFrame.addView(viewBuilder.createRow(this, "ID Number", servers.general_uniqueid_number + ""));

        // space at the sides
        holderparentparent.setPadding(NetworkUtils.dpToPx(this, 5), 0, NetworkUtils.dpToPx(this, 5), 0);

        // The layout is attached before loadInternetInfo starts, so the worker's updates land on
        // views that are already shown.
        setContentView(holderparentparent);

        loadInternetInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 13 is matched in onOptionsItemSelected; 5 combines SHOW_AS_ACTION_IF_ROOM (1) and
        // SHOW_AS_ACTION_WITH_TEXT (4).
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
        return true;
    }

    @android.annotation.SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setItems(copyItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String data = "";
                    if (copyItems[which].equals("Unique ID")) {
                        data = servers.general_uniqueid;
                    }

                    // API levels below 11 have only the older text clipboard; newer levels store a
                    // plain-text ClipData.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(data);
                    } else {
                        android.content.ClipboardManager clipboard2 = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = ClipData.newPlainText("Copied data", data);
                        clipboard2.setPrimaryClip(clip);
                    }
                    try {
                        Toast.makeText(viewInformationSpecific.this, "Copied: '" + data + "'!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            });
            alert.setTitle("Copy");
            alert.create().show();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            // Unhandled items are passed to the superclass; handled ones fall through and return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
