/*
 * Provides an Android screen that opens a raw TCP connection, or a local UDP listener, for a host
 * and port the user enters, sends typed lines, and shows everything received as a log with the
 * newest entry first. A form with host, port, timeout, send type and saved profiles is shown
 * first. validateAndConnect swaps it for the command pane, and startConnection starts a worker
 * thread that runs runTcp or runUdp. Background threads never touch the output views directly:
 * they call appendOutput, which posts to uiHandler, and uiHandler prepends the text to outputText
 * and the output TextView. The shared connected flag is the loop condition of both workers, and
 * disconnect clears it and closes the sockets to stop them.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class viewSocketRaw extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Builds every widget on this screen, for both onCreate and loadProfiles.
     */
    ViewFactory viewBuilder = new ViewFactory();
    /**
     * Set by serviceConnection when the bind completes and cleared when the service disconnects
     * or onPause unbinds; onCreate and onResume bind only while this is null.
     */
    serviceAll boundService = null;
    /**
     * Taken from the "_DataSaveSettings" extra, then replaced by saved instance state when
     * present, and otherwise a fresh default object.
     */
    DataSaveSettings settings = null;

    /**
     * Written by the UI thread, the worker thread and send threads. The runTcp and runUdp loops
     * poll it, so clearing it in disconnect ends them at their next check. onCreateOptionsMenu and
     * goBack also branch on it.
     */
    boolean connected = false;

    EditText hostField;
    EditText portField;
    EditText timeoutField;
    EditText commandField;
    CheckBox clearCommandCheckBox;

    /**
     * Its selected position indexes sendTypeValues, so the labels and values arrays must stay in
     * the same order.
     */
    Spinner sendTypeSpinner = null;
    /**
     * Created by runUdp. Send threads also use it for outgoing UDP packets, and disconnect closes
     * it to unblock a pending receive.
     */
    DatagramSocket datagramSocket = null;
    /**
     * Created by runTcp. disconnect closes it, which makes a blocked read in runTcp throw.
     */
    Socket tcpSocket = null;
    /**
     * Both streams come from tcpSocket once it connects; socketOutput stays null until then, which
     * the TCP send path checks.
     */
    InputStream socketInput = null;
    OutputStream socketOutput = null;

    /**
     * Holds the single output TextView, which uiHandler creates when the first message arrives.
     */
    LinearLayout outputLayout;

    //Saved profiles
    Spinner savedProfilesSpinner;
    Button saveProfileButton, removeProfileButton;
    EditText profileNameField;
    /**
     * Parallel to profileIdItems: spinner position i shows profileNameItems[i] and identifies
     * profileIdItems[i]. Position 0 is always the "--Select--" placeholder with an empty id.
     */
    String[] profileNameItems;
    String[] profileIdItems;
    /**
     * Tags the profiles this screen saves, and filters the shared profile list so only these are
     * listed, matched or removed.
     */
    String profileType = "viewSocketRaw";
    LinearLayout savedProfilesLayout;
    /**
     * Holds every stored profile of every type. Saves write the whole list back, so entries of
     * other types are kept.
     */
    ArrayList<DataSaveProfiles> profiles;
    String[] sendTypeLabels;
    String[] sendTypeValues;
    /**
     * Exactly one of these is visible at a time: the connect form before connecting, the command
     * pane after.
     */
    LinearLayout connectFormLayout, commandLayout;

    /**
     * Replaced by a new thread on every Send click; earlier send threads are not joined.
     */
    Thread sendThread = null;

    /**
     * Can be called from any thread. It wraps the text in a message with what 0 and key "_data"
     * and posts it to uiHandler, so the view update runs on the main thread. Exceptions are
     * swallowed and the return value is always false.
     */
    public boolean appendOutput(String appendText) {
        try {
            final Message msg = new Message();
            msg.what = 0;
            final Bundle b = new Bundle();
            b.putString("_data", appendText);
            msg.setData(b);
            this.uiHandler.sendMessage(msg);
        } catch (Exception e) {
            String error = "Error 2: " + e.getMessage();
        }
        return false;
    }

    /**
     * Handles three states. While connected, a confirm dialog offers disconnect. After
     * disconnecting with the command pane still showing, it returns to the form. From the form, it
     * closes the activity. After a failed connection, for example, the first back press shows the
     * form again and the second one finishes.
     */
    public void goBack() {
        if (connected == true) {
            new AlertDialog.Builder(viewSocketRaw.this).setTitle("Stop")
                    .setMessage("Are you sure you want to stop the request?")
                    .setPositiveButton("Stop", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                        }
                    }).setNegativeButton("Continue", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setCancelable(true).create().show();
        } else if (connectFormLayout.getVisibility() == View.GONE) {
            commandLayout.setVisibility(View.GONE);
            connectFormLayout.setVisibility(View.VISIBLE);
            // Rebuilds the menu so Connect replaces Copy and Email.
            invalidateOptionsMenu();
            getSupportActionBar().setSubtitle(null);
        } else {
            finish();
        }
    }

    /**
     * Binding only records the service instance; none of the socket work below goes through the
     * service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceAll.LocalBinder binder = (serviceAll.LocalBinder) service;
            boundService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            boundService = null;
        }
    };

    /**
     * Replaced by each startConnection call.
     */
    Thread workerThread = null;

    /**
     * Checks only that host and port are non-blank. Number parsing happens later in runTcp and
     * runUdp, which fall back to defaults. connected is set before the worker starts, so the menu
     * rebuilt at the end already shows Disconnect.
     */
    public void validateAndConnect() {
        if (hostField.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(this, "Error", "You need to enter a valid socket host.");
            return;
        }
        if (portField.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(this, "Error", "You need to enter a valid socket port.");
            return;
        }

        connectFormLayout.setVisibility(View.GONE);
        commandLayout.setVisibility(View.VISIBLE);

        connected = true;
        startConnection();

        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Starting the service as well as binding it keeps it alive after this activity unbinds in
        // onPause or onDestroy.
        if (!NetworkUtils.isServiceRunning(this)) {
            Intent serviceIntent = new Intent(this, serviceAll.class);
            startService(serviceIntent);
        }

        // Intent extras are read first and saved instance state overrides them. Failed casts are
        // ignored, leaving the default object created below.
        try {
            if (getIntent().getExtras() != null)
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch (Exception e) {
        }
        if (savedInstanceState != null) {
            try {
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (settings == null)
            settings = new DataSaveSettings();


        if (boundService == null) {
            try {
                Intent serviceIntent = new Intent(this, serviceAll.class);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Raw socket");
        getSupportActionBar().setSubtitle(null);

        setSupportProgressBarIndeterminateVisibility(false);

        // View tree: rootlayout2, then layout, then rootscroller, then rootlayout, which holds
        // connectFormLayout and commandLayout, so both panes scroll.
        LinearLayout layout = viewBuilder.createVerticalLayout(this);

        ScrollView rootscroller = viewBuilder.createScrollView(this);
        LinearLayout rootlayout = viewBuilder.createVerticalLayout(this);
        rootlayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        rootscroller.addView(rootlayout);
        layout.addView(rootscroller);

        LinearLayout rootlayout2 = viewBuilder.createVerticalLayout(this);
        rootlayout2.addView(layout);

        savedProfilesLayout = viewBuilder.createVerticalLayout(this);
        connectFormLayout = viewBuilder.createVerticalLayout(this);
        commandLayout = viewBuilder.createVerticalLayout(this);
        outputLayout = viewBuilder.createVerticalLayout(this);

        connectFormLayout.addView(savedProfilesLayout);
        connectFormLayout.addView(viewBuilder.createSpacer(this));
        connectFormLayout.addView(viewBuilder.createTextView(this, "Host"));
        hostField = viewBuilder.createEditText(this, "");
        connectFormLayout.addView(hostField);
        connectFormLayout.addView(viewBuilder.createSpacer(this));
        connectFormLayout.addView(viewBuilder.createTextView(this, "Host port"));
        portField = viewBuilder.createRangeIntEdit(this, 80, 1, 999999);
        connectFormLayout.addView(portField);
        connectFormLayout.addView(viewBuilder.createSpacer(this));
        connectFormLayout.addView(viewBuilder.createTextView(this, "TCP timeout (ms)"));
        timeoutField = viewBuilder.createRangeIntEdit(this, 3000, 1, 999999);
        connectFormLayout.addView(timeoutField);

        // The values, not the labels, are compared in startConnection, the send listener and
        // profile saving; "tcp" and "udp" must stay spelled exactly like this.
        sendTypeLabels = new String[]{"TCP", "UDP"};
        sendTypeValues = new String[]{"tcp", "udp"};
        connectFormLayout.addView(viewBuilder.createSpacer(this));
        connectFormLayout.addView(viewBuilder.createTextView(this, "Send type"));
        sendTypeSpinner = viewBuilder.createSpinner(this, sendTypeLabels);
        connectFormLayout.addView(sendTypeSpinner);
        connectFormLayout.addView(viewBuilder.createSpacer(this));

        commandField = viewBuilder.createEditText(this, "");
        commandLayout.addView(commandField);
        clearCommandCheckBox = viewBuilder.createCheckBox(this, "Clear command field", true);
        commandLayout.addView(clearCommandCheckBox);
        Button sendcommandButton = viewBuilder.createWeightedButton(this);
        sendcommandButton.setText("Send command");
        sendcommandButton.setOnClickListener(new SendCommandClickListener());
        commandLayout.addView(sendcommandButton);
        // The output sits inside the command pane, so the log is visible only while that pane is
        // shown.
        commandLayout.addView(outputLayout);

        rootlayout.addView(connectFormLayout);
        rootlayout.addView(commandLayout);

        // The screen opens on the form; validateAndConnect and goBack swap the panes later.
        commandLayout.setVisibility(View.GONE);

        this.setContentView(rootlayout2);

        // Must run after the host, port, timeout and send type widgets exist, because the profile
        // selection listener writes into them.
        loadProfiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 13 Disconnect, 14 Connect, 15 Copy and 16 Email must match the dispatch in
        // onOptionsItemSelected. The three branches mirror the states in goBack.
        if (connected == true) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Disconnect").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark), 5);
        } else if (connectFormLayout.getVisibility() != View.GONE) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Connect").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark), 5);
        } else {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_copy_dark), 5);
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_email_dark), 5);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        disconnect();
        // unbindService throws when the connection is no longer bound, which happens after onPause
        // has already unbound, so failures are swallowed.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the same ids that onCreateOptionsMenu assigns; the home button behaves
        // like back.
        if (item.getItemId() == 14) {
            validateAndConnect();
        } else if (item.getItemId() == 13) {
            goBack();
        } else if (item.getItemId() == 15) {

            // Devices below API 11 only have the older text clipboard class; newer ones take a
            // ClipData labelled "Raw socket".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(outputText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Raw socket", outputText);
                clipboard.setPrimaryClip(clip);
            }
            try {
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        } else if (item.getItemId() == 16) {
            try {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                // Sends an empty recipient so the user fills it in. The message/rfc822 type steers
                // the chooser toward email apps.
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                i.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Raw socket");
                // outputText holds the newest line first, so the mailed log reads in reverse order
                // of arrival.
                i.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + outputText);
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "How to send"));
            } catch (Exception e) {
            }
        } else if (item.getItemId() == android.R.id.home)
            goBack();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinds while paused; onResume binds again only when boundService is null.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }
        boundService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Restarts the service if it stopped while paused, before binding.
            if (!NetworkUtils.isServiceRunning(this)) {
                try {
                    Intent serviceIntent = new Intent(this, serviceAll.class);
                    startService(serviceIntent);
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
            if (boundService == null) {
                try {
                    Intent serviceIntent = new Intent(this, serviceAll.class);
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the log text; the existing TextView keeps its old content until the next message
     * replaces it. On any exception from runTcp or runUdp, each handle is closed in its own try
     * because the handles of the unused mode are null. The message is then passed through
     * lastError to a UI-thread runnable that logs it and calls disconnect.
     */
    public void startConnection() {
        outputText = "";
        connected = true;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connected = true;
                    // The mode is read from the spinner on the worker thread. If neither value
                    // matches, the thread ends without connecting.
                    if (sendTypeValues[sendTypeSpinner.getSelectedItemPosition()].equals("tcp")) {
                        runTcp();
                    } else if (sendTypeValues[sendTypeSpinner.getSelectedItemPosition()].equals("udp")) {
                        runUdp();
                    }
                } catch (Exception e) {
                    try {
                        datagramSocket.close();
                    } catch (Exception ee) {
                    }
                    try {
                        tcpSocket.close();
                    } catch (Exception ee) {
                    }
                    try {
                        socketInput.close();
                    } catch (Exception ee) {
                    }
                    try {
                        socketOutput.close();
                    } catch (Exception ee) {
                    }


                    try {
                        lastError = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    connected = false;
                                    appendOutput(lastError);
                                    disconnect();
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception ee) {
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * Clearing connected stops the worker loops. Closing the sockets makes a blocked read or
     * receive throw into startConnection's catch, which calls this again. Each close has its own
     * try because the socket of the other mode is null. It must run on the UI thread because it
     * rebuilds the menu.
     */
    public void disconnect() {
        connected = false;
        try {
            tcpSocket.close();
        } catch (Exception e) {
        }
        try {
            datagramSocket.close();
        } catch (Exception e) {
        }

        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the whole profiles section from storage each time: a placeholder plus this screen's
     * profiles, a new spinner, name field and buttons. The name field is recreated empty, so
     * callers that need its text set it again afterwards.
     */
    public void loadProfiles() {

        savedProfilesLayout.removeAllViews();

        ArrayList<String> profileNameItems1 = new ArrayList<String>();
        ArrayList<String> profileNameId1 = new ArrayList<String>();

        profileNameItems1.add("--Select--");
        profileNameId1.add("");

        profiles = DataSaveUtils.loadProfiles(this);
        for (DataSaveProfiles rr : profiles) {
            if (rr.general_profiletype.equals(profileType)) {
                profileNameItems1.add(rr.general_name);
                profileNameId1.add(rr.general_uniqueid);
            }
        }

        profileNameItems = profileNameItems1.toArray(new String[0]);
        profileIdItems = profileNameId1.toArray(new String[0]);

        savedProfilesLayout.addView(viewBuilder.createTextView(this, "Saved profiles"));
        savedProfilesSpinner = new Spinner(this);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, profileNameItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        savedProfilesSpinner.setAdapter(adapter);
        savedProfilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // An empty id means the placeholder was chosen, so nothing is filled in. The null
                // check covers a selection event that arrives before the remove button exists.
                if (profileIdItems[arg2].equals("")) {
                    if (removeProfileButton != null) {
                        try {
                            removeProfileButton.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                    return;
                }

                // Finds the selected profile by type and id and copies its host, port, timeout and
                // send type into the form.
                for (DataSaveProfiles rr : profiles) {
                    if (rr.general_profiletype.equals(profileType) && rr.general_uniqueid.equals(profileIdItems[arg2])) {

                        try {
                            profileNameField.setText(rr.general_name);
                        } catch (Exception e) {
                        }

                        //fill the rest
                        try {
                            removeProfileButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }

                        hostField.setText(rr._socketraw_host);
                        // Port and timeout are stored as ints and shown as text. A port saved from
                        // an unparsable field comes back as 0.
                        portField.setText("" + rr._socketraw_port);
                        timeoutField.setText("" + rr._socketraw_timeout);
                        String sendTypeSelect = rr._socketraw_type;
                        // Matches the stored value against sendTypeValues; an unknown value leaves
                        // the spinner where it was.
                        for (int b = 0; b < sendTypeValues.length; b++) {
                            if (sendTypeValues[b].equals(sendTypeSelect)) {
                                sendTypeSpinner.setSelection(b);
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        savedProfilesLayout.addView(savedProfilesSpinner);
        // Selects the placeholder. It is always at index 0 because it is added before any profile.
        for (int x = 0; x < profileIdItems.length; x++) {
            if (profileIdItems[x].equals("")) {
                savedProfilesSpinner.setSelection(x);
                break;
            }
        }

        profileNameField = viewBuilder.createEditText(this, "");
        savedProfilesLayout.addView(profileNameField);
        RelativeLayout savedProfilesButtonLayout = viewBuilder.createRelativeLayout(this);
        saveProfileButton = viewBuilder.createRelativeButton(this);
        saveProfileButton.setText("Save current");
        saveProfileButton.setOnClickListener(new SaveProfileClickListener());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) saveProfileButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveProfileButton.setLayoutParams(params);
        removeProfileButton = viewBuilder.createRelativeButton(this);
        removeProfileButton.setText("Remove");
        removeProfileButton.setOnClickListener(new RemoveProfileClickListener());
        params = (RelativeLayout.LayoutParams) removeProfileButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeProfileButton.setLayoutParams(params);

        savedProfilesButtonLayout.addView(saveProfileButton);
        savedProfilesButtonLayout.addView(removeProfileButton);
        savedProfilesLayout.addView(savedProfilesButtonLayout);

        // Stays hidden until the listener sees a real profile selected.
        removeProfileButton.setVisibility(View.GONE);

    }

    /**
     * Removes every entry whose type and id match the selected one, writes the full list back, and
     * rebuilds the section so the spinner returns to the placeholder.
     */
    final class RemoveProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (profileIdItems[savedProfilesSpinner.getSelectedItemPosition()].equals("")) {
                removeProfileButton.setVisibility(View.GONE);
                return;
            }

            for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext(); ) {
                DataSaveProfiles rr = iterator.next();
                if (rr.general_profiletype.equals(profileType) && rr.general_uniqueid.equals(profileIdItems[savedProfilesSpinner.getSelectedItemPosition()]))
                    iterator.remove();
            }
            DataSaveUtils.saveProfiles(viewSocketRaw.this, profiles);

            loadProfiles();
            try {
                Toast.makeText(viewSocketRaw.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Requires a name first. With the placeholder selected, it rejects a name already used by this
     * screen's profiles and then saves a new entry. With a saved profile selected, it asks:
     * Overwrite drops that entry from the in-memory list before saving, so reusing its own name
     * passes the duplicate check, while New keeps it, so saveProfile rejects the same name.
     */
    final class SaveProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (profileNameField.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewSocketRaw.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            if (profileIdItems[savedProfilesSpinner.getSelectedItemPosition()].equals("")) {
                for (DataSaveProfiles rr : profiles) {
                    if (rr.general_profiletype.equals(profileType) && rr.general_name.equals(profileNameField.getText().toString().trim())) {
                        NetworkUtils.showAlert(viewSocketRaw.this, "Information", "There is already another profile with the same name.");
                        return;
                    }
                }
                saveProfile();
            } else {
                new AlertDialog.Builder(viewSocketRaw.this).setTitle("Overwrite")
                        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                        .setPositiveButton("Overwrite", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String selectedId = profileIdItems[savedProfilesSpinner.getSelectedItemPosition()];
                                for (DataSaveProfiles rr : profiles) {
                                    if (rr.general_profiletype.equals(profileType) && !rr.general_uniqueid.equals(selectedId) && rr.general_name.equals(profileNameField.getText().toString().trim())) {
                                        NetworkUtils.showAlert(viewSocketRaw.this, "Information", "There is already another profile with the same name.");
                                        return;
                                    }
                                }
                                for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext(); ) {
                                    DataSaveProfiles rr = iterator.next();
                                    if (rr.general_profiletype.equals(profileType) && rr.general_uniqueid.equals(profileIdItems[savedProfilesSpinner.getSelectedItemPosition()]))
                                        iterator.remove();
                                }
                                saveProfile();
                            }
                        }).setNegativeButton("New", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile();
                    }
                }).setCancelable(true).create().show();
            }
        }
    }

    /**
     * Checks again for duplicate names, because the overwrite and New paths reach here without the
     * earlier check. An unparsable port becomes 0 and an unparsable timeout becomes 3000. The new
     * ids are generated from the current list. The entry is appended, the whole list is saved, and
     * the section is reloaded; the name is then restored because the reload clears the field.
     */
    public void saveProfile() {

        for (DataSaveProfiles rr : profiles) {
            if (rr.general_profiletype.equals(profileType) && rr.general_name.equals(profileNameField.getText().toString().trim())) {
                NetworkUtils.showAlert(this, "Information", "There is already another profile with the same name.");
                return;
            }
        }

        int portField1 = 0;
        try {
            portField1 = Integer.parseInt(portField.getText().toString());
        } catch (Exception ex) {
        }
        int timeoutField1 = 3000;
        try {
            timeoutField1 = Integer.parseInt(timeoutField.getText().toString());
        } catch (Exception ex) {
        }

        DataSaveProfiles rn = new DataSaveProfiles();
        rn.general_profiletype = profileType;
        rn.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        rn.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        rn.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        rn.general_name = profileNameField.getText().toString().trim();

        rn._socketraw_host = hostField.getText().toString().trim();
        rn._socketraw_port = portField1;
        rn._socketraw_timeout = timeoutField1;
        rn._socketraw_type = sendTypeValues[sendTypeSpinner.getSelectedItemPosition()];

        profiles.add(rn);
        DataSaveUtils.saveProfiles(this, profiles);

        loadProfiles();

        try {
            profileNameField.setText(rn.general_name);
        } catch (Exception e) {
        }
        try {
            Toast.makeText(viewSocketRaw.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the worker thread. An unparsable port falls back to 80 and an unparsable timeout to
     * 300 ms, and the timeout applies only to connect. Each outer pass collects the data that is
     * immediately available into one log entry, then sleeps 500 ms. For example, with 2500 chars
     * waiting, reads of 1024, 1024 and 452 chars end at the short read and append one 2500-char
     * entry.
     */
    public void runTcp() throws Exception {
        connected = true;

        int port2 = 80;
        try {
            port2 = Integer.parseInt(portField.getText().toString().trim());
        } catch (Exception e) {
        }

        int timeout2 = 300;
        try {
            timeout2 = Integer.parseInt(timeoutField.getText().toString().trim());
        } catch (Exception e) {
        }

        appendOutput("Connecting to socket ('" + hostField.getText().toString().trim() + "' - '" + port2 + "' - '" + timeout2 + "')...");

        // The first read blocks until data arrives, so this loop mostly waits inside reader.read.
        // disconnect closing the socket makes that read throw, which ends the method through
        // startConnection's catch.
        tcpSocket = new java.net.Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(hostField.getText().toString().trim(), port2);
        tcpSocket.connect(socketAddress, timeout2);

        socketOutput = tcpSocket.getOutputStream();
        socketInput = tcpSocket.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(socketInput));
        char[] buffer = new char[1024];
        int n = 0;
        appendOutput("Connected...");
        while (connected == true && tcpSocket.isClosed() == false) {
            StringWriter writer = new StringWriter();
            // keep reading only while full buffers come in and more data is ready
            while ((n = reader.read(buffer)) != -1 && connected == true && tcpSocket.isClosed() == false) {
                writer.write(buffer, 0, n);
                if (n < buffer.length || reader.ready() == false)
                    break;
            }
            try {
                writer.flush();
            } catch (Exception e) {
            }
            try {
                writer.close();
            } catch (Exception e) {
            }
            // Skips an empty chunk so no blank lines are logged.
            if (!writer.toString().equals(""))
                appendOutput(writer.toString());
            // the remote side closed the connection
            if (n == -1)
                break;
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }

        try {
            reader.close();
        } catch (Exception e) {
        }
        try {
            socketInput.close();
        } catch (Exception e) {
        }
        try {
            socketOutput.close();
        } catch (Exception e) {
        }

        // connected is still true only when the peer closed the stream; false means disconnect
        // cleared it.
        if (connected == true)
            appendOutput("Socket closed...");
        else
            appendOutput("Stopped...");

        // disconnect rebuilds the menu, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });


    }

    /**
     * Binds a local UDP socket on the entered port and logs every datagram that arrives; the host
     * is used only by the send listener. Ports below 1024 are replaced by local port 1025, and a
     * bind failure ends the listener with an error. The timeout is parsed but not applied to the
     * socket.
     */
    public void runUdp() throws Exception {
        connected = true;

        int port2 = 80;
        try {
            port2 = Integer.parseInt(portField.getText().toString().trim());
        } catch (Exception e) {
        }

        int timeout2 = 300;
        try {
            timeout2 = Integer.parseInt(timeoutField.getText().toString().trim());
        } catch (Exception e) {
        }

        appendOutput("Setting up listening for UDP on socket ('" + port2 + "')...");

        datagramSocket = DatagramChannel.open().socket();

        try {
            // Address reuse has to be set before bind to take effect; it lets a new listener take
            // the port right after a previous one closes.
            datagramSocket.setReuseAddress(true);
        } catch (Exception e) {
        }

        if (port2 < 1024) {
            appendOutput("Can't bind on port below 1024...");
            try {
                datagramSocket.bind(new InetSocketAddress(1025));
            } catch (Exception ee) {
                throw ee;
            }
        } else {
            try {
                datagramSocket.bind(new InetSocketAddress(port2));
            } catch (Exception ee) {
                throw ee;
            }
        }

        if (datagramSocket == null) {
            appendOutput("Error, no server (UDP) could be created.");
            return;
        }

        // One 255-byte packet is reused for every receive. Under DatagramPacket's rules, bytes of
        // a longer datagram beyond the buffer are discarded.
        DatagramPacket datagramPacket = new DatagramPacket(new byte[255], 255);
        appendOutput("Start sending UDP packets...");
        while (connected == true && datagramSocket.isClosed() == false) {
            // Blocks until a datagram arrives. Closing the socket in disconnect makes this throw,
            // ending the loop through startConnection's catch. The data is decoded with the
            // platform default charset.
            datagramSocket.receive(datagramPacket);
            appendOutput(new String(datagramPacket.getData(), 0, datagramPacket.getLength()));
        }

        try {
            datagramSocket.close();
        } catch (Exception e) {
        }

        if (connected == true)
            appendOutput("UDP listening stopped...");
        else
            appendOutput("Stopped...");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });


    }

    /**
     * Created on the first message; later messages only replace its text.
     */
    TextView outputView = null;
    /**
     * Carries an error message from a background thread to the runnable that logs it on the UI
     * thread.
     */
    String lastError = "";
    /**
     * The full log, newest line first; Copy and Email read it.
     */
    String outputText = "";

    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    Bundle messageData = msg.getData();
                    String messageText = messageData.getString("_data");
                    outputText = messageText + "\n" + outputText;

                    if (outputView == null) {

                        outputView = viewBuilder.createTextView(viewSocketRaw.this, outputText);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            outputView.setTextIsSelectable(true);

                        outputLayout.addView(outputView);
                    } else {
                        outputView.setText(outputText);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Each click starts its own thread so that DNS lookup and socket writes stay off the main
     * thread. UDP sends the trimmed text with no newline; TCP adds "\n". Sent text is logged with
     * a ">" prefix, and the field is cleared on the UI thread when the checkbox is ticked.
     */
    final class SendCommandClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sendTypeValues[sendTypeSpinner.getSelectedItemPosition()].equals("udp")) {
                            try {
                                String sending = commandField.getText().toString().trim() + "";
                                byte[] res = sending.getBytes();
                                // Resolves the host name on every send, so a host that cannot be
                                // resolved is reported through the catch below.
                                InetAddress ipaddress = InetAddress.getByName(hostField.getText().toString().trim());
                                int port32 = 80;
                                try {
                                    port32 = Integer.parseInt(portField.getText().toString().trim());
                                } catch (Exception e) {
                                }

                                // Sent from the listening socket, so replies addressed back to its
                                // local port show up in runUdp's receive loop. An unparsable port
                                // falls back to 80.
                                DatagramPacket datagramPacket = new DatagramPacket(res, res.length, ipaddress, port32);
                                datagramSocket.send(datagramPacket);
                                appendOutput(">" + sending);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (clearCommandCheckBox.isChecked())
                                            commandField.setText("");
                                    }
                                });
                            } catch (Exception e) {
                                try {
                                    appendOutput("Error sending, check the host: " + e.getMessage());
                                } catch (Exception ee) {
                                }
                            }
                        } else {

                            // socketOutput is non-null only after runTcp has connected, so this
                            // also covers a send in TCP mode before connecting.
                            if (socketOutput != null && connected == true && tcpSocket.isClosed() == false) {
                                try {
                                    String sending = commandField.getText().toString().trim() + "\n";
                                    socketOutput.write(sending.getBytes(), 0, sending.getBytes().length);
                                    socketOutput.flush();
                                    appendOutput(">" + sending);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (clearCommandCheckBox.isChecked())
                                                commandField.setText("");
                                        }
                                    });
                                } catch (Exception e) {
                                    appendOutput("Error sending: " + e.getMessage());
                                }
                            } else {
                                NetworkUtils.showAlert(viewSocketRaw.this, "Error", "It seems like the socket is closed, please reconnect.");
                            }
                        }
                    } catch (Exception ee) {
                        // Errors that escape the inner catches are passed through lastError and
                        // logged on the UI thread.
                        try {
                            lastError = "Error: " + ee.getMessage();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        appendOutput(lastError);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            });
            sendThread.start();
        }

    }
}
