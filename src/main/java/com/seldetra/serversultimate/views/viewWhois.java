/*
 * Runs a whois lookup screen: the user enters a whois server, a port and a query, and a worker
 * thread sends the query through WhoisClient and streams the result lines into a text view through
 * a Handler. The screen switches between an input state and a results state by toggling two
 * layouts, while the `running` flag and the visible layout together decide which options menu
 * items appear and what Back does. Host, port and query can be stored as named profiles of type
 * "viewWhois" in the shared profile list that DataSaveUtils loads and saves. The activity also
 * starts serviceAll if needed and binds to it for its whole visible life.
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
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import org.apache.commons.net.whois.WhoisClient;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds all screen state in fields: inputLayout and runningLayout are never both visible, and
 * running is true only between startRequest and stopRequest.
 */
public class viewWhois extends AppCompatActivity {
    ViewFactory viewFactory = new ViewFactory();

    /**
     * Set only through serviceConnection; onResume skips rebinding while this is non-null.
     */
    serviceAll service = null;
    DataSaveSettings settings = null;

    /**
     * Read by the menu, by handleBack and by the worker thread to choose between "Done..." and
     * "Stopped...".
     */
    boolean running = false;
    WhoisClient whoisClient = null;

    /**
     * Tag stored in general_profiletype, so this screen lists, overwrites and removes only its own
     * profiles in the shared list.
     */
    String profileType = "viewWhois";
    /**
     * profileNames and profileIds are parallel arrays indexed by spinner position; index 0 is
     * always the "--Select--" entry whose id is the empty string.
     */
    String[] profileNames;
    String[] profileIds;
    ArrayList<DataSaveProfiles> profiles;
    LinearLayout profileContainer;
    Spinner profileSpinner;
    EditText profileNameEdit;
    Button saveButton;
    Button removeButton;

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Keeps the bound service in the outer field so other code can tell whether a binding is live.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            com.seldetra.serversultimate.serviceAll.LocalBinder binder = (com.seldetra.serversultimate.serviceAll.LocalBinder) service;
            viewWhois.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Starts the service on its own as well as binding to it, so it keeps running after this
        // activity unbinds.
        if (!NetworkUtils.isServiceRunning(this)) {
            Intent startServiceIntent = new Intent(this, serviceAll.class);
            startService(startServiceIntent);
        }

        // Settings come from the launch intent first; a saved instance state, if present,
        // overrides them, and a fresh DataSaveSettings is used when both are missing or
        // unreadable.
        try {
            if (getIntent().getExtras() != null) {
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        if (savedInstanceState != null) {
            try {
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        if (service == null) {
            try {
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected fills in the
                // service field later, not during this call.
                bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception | Error e) {
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Whois");
        getSupportActionBar().setSubtitle(null);
        setSupportProgressBarIndeterminateVisibility(false);

        // Builds mainlayout holding a padded, scrolling column; that column holds the input form
        // and the results area one after the other.
        LinearLayout mainlayout = viewFactory.createVerticalLayout(this);
        ScrollView mainlayoutSView = viewFactory.createScrollView(this);
        LinearLayout mainlayoutScroll = viewFactory.createVerticalLayout(this);
        mainlayoutScroll.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        mainlayoutSView.addView(mainlayoutScroll);
        mainlayout.addView(mainlayoutSView);

        LinearLayout sendLogsLayout = viewFactory.createVerticalLayout(this);
        sendLogsLayout.addView(mainlayout);

        // profileContainer is filled by refreshProfiles at the end of onCreate, and it is rebuilt
        // after every profile save or removal.
        profileContainer = viewFactory.createVerticalLayout(this);
        inputLayout = viewFactory.createVerticalLayout(this);
        runningLayout = viewFactory.createVerticalLayout(this);
        outputLayout = viewFactory.createVerticalLayout(this);

        //create input
        inputLayout.addView(profileContainer);

        inputLayout.addView(viewFactory.createSpacer(this));
        inputLayout.addView(viewFactory.createTextView(this, "Whois host"));
        hostEdit = viewFactory.createEditText(this, "whois.iana.org");
        inputLayout.addView(hostEdit);

        inputLayout.addView(viewFactory.createSpacer(this));
        inputLayout.addView(viewFactory.createTextView(this, "Whois host port"));
        // The port field starts at 43, the standard whois port, and is given the bounds 1 and
        // 999999.
        portEdit = viewFactory.createRangeIntEdit(this, 43, 1, 999999);
        inputLayout.addView(portEdit);

        inputLayout.addView(viewFactory.createSpacer(this));
        inputLayout.addView(viewFactory.createTextView(this, "Request for host"));
        requestEdit = viewFactory.createEditText(this, "");
        inputLayout.addView(requestEdit);

        inputLayout.addView(viewFactory.createSpacer(this));

        //create running
        runningLayout.addView(outputLayout);

        //layout
        mainlayoutScroll.addView(inputLayout);
        mainlayoutScroll.addView(runningLayout);

        // The results area starts hidden, so the first menu built shows "Start".
        runningLayout.setVisibility(View.GONE);

        setContentView(sendLogsLayout);

        // Must run after hostEdit, portEdit and requestEdit exist, because selecting a profile
        // writes into them.
        refreshProfiles();
    }

    LinearLayout inputLayout;
    LinearLayout runningLayout;
    LinearLayout outputLayout;

    EditText hostEdit, portEdit, requestEdit;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (running) {
            MenuItem menuItem1 = menu.add(Menu.NONE, 13, Menu.NONE, "Stop").setIcon(R.drawable.icon_menu_stop_dark);
            MenuItemCompat.setShowAsAction(menuItem1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (inputLayout.getVisibility() != View.GONE) {
            MenuItem menuItem0 = menu.add(Menu.NONE, 14, Menu.NONE, "Start").setIcon(R.drawable.icon_menu_play_dark);
            MenuItemCompat.setShowAsAction(menuItem0, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem menuItem15 = menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark);
            MenuItemCompat.setShowAsAction(menuItem15, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem menuItem16 = menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark);
            MenuItemCompat.setShowAsAction(menuItem16, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinding when no binding exists throws, which is why the call is wrapped; onPause
            // may already have unbound.
            unbindService(serviceConnection);
        } catch (Exception | Error e) {
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those given in onCreateOptionsMenu; the home button behaves like Back.
        if (item.getItemId() == 14) {
            //show running
            startRequest();
        } else if (item.getItemId() == 13) {
            //stop running/active
            handleBack();
        } else if (item.getItemId() == 15) {
            //copy
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(output);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Whois", output);
                clipboard.setPrimaryClip(clip);
            }
            try {
                Toast.makeText(viewWhois.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        } else if (item.getItemId() == 16) {
            //send output
            try {
                // Opens a chooser for any app that handles message/rfc822. The recipient list is
                // empty and the body is the whole output after two blank lines.
                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Whois");
                email.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + output);
                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, "How to send"));
            } catch (Exception e) {
            }
        } else if (item.getItemId() == android.R.id.home) {
            handleBack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unbinds whenever the activity leaves the foreground; onResume binds again.
            unbindService(serviceConnection);
        } catch (Exception | Error e) {
        }
        service = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts the service if it has stopped while the activity was in the background.
            if (!NetworkUtils.isServiceRunning(this)) {
                Intent startServiceIntent = new Intent(this, serviceAll.class);
                try {
                    startService(startServiceIntent);
                } catch (Exception | Error e) {
                }
            }
            if (service != null) {
                return;
            }
            try {
                bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception | Error ee) {
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Can be called from any thread: the text is sent as a what=0 message with a "_data" string to
     * the main-thread handler, which is the only code that touches the views. It always returns
     * false.
     */
    public boolean appendOutput(String data) {
        try {
            Message m = new Message();
            m.what = 0;
            Bundle b = new Bundle();
            b.putString("_data", data);
            m.setData(b);
            handler.sendMessage(m);
        } catch (Exception ee1) {
            String error = "Error 2: " + ee1.getMessage();
        }
        return false;
    }

    /**
     * Accumulated result text; runWhoisThread clears it before each request, and the Copy and
     * Email items read it.
     */
    String output = "";
    TextView outputView = null;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    Bundle b = msg.getData();
                    String table = b.getString("_data");
                    output = table + "\n" + output;
                    // The text view is made once, on the first line of the first request; later
                    // requests reuse it and only replace its text, which was cleared when output
                    // was reset.
                    if (outputView == null) {
                        outputView = viewFactory.createTextView(viewWhois.this, output);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            outputView.setTextIsSelectable(true);
                        }
                        outputLayout.addView(outputView);
                    } else {
                        outputView.setText(output);
                    }
                }
            } catch (Exception ee) {
            }
        }
    };

    /**
     * Shared by Back, the home button and Stop: while a request runs it asks for confirmation, in
     * the results view it returns to the input form, and in the input form it closes the activity.
     */
    public void handleBack() {
        if (running) {
            new AlertDialog.Builder(this)
                    .setTitle("Stop")
                    .setMessage("Are you sure you want to stop the request?")
                    .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Stop
                            stopRequest();
                        }
                    })
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).setCancelable(true).create().show();
        } else if (inputLayout.getVisibility() == View.GONE) {
            runningLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            getSupportActionBar().setSubtitle(null);
        } else {
            finish();
        }
    }

    /**
     * Checks that all three fields are non-blank after trimming and stops at the first empty one
     * with an alert. Only then does it switch to the results view and start the worker.
     */
    public void startRequest() {
        if (hostEdit.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(this, "Error", "You need to enter a valid whois host.");
            return;
        }
        if (portEdit.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(this, "Error", "You need to enter a valid whois port.");
            return;
        }
        if (requestEdit.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(this, "Error", "You need to enter a valid request.");
            return;
        }

        // The layouts switch and running is set before the menu is rebuilt, so the rebuilt menu
        // shows Stop.
        inputLayout.setVisibility(View.GONE);
        runningLayout.setVisibility(View.VISIBLE);
        running = true;
        runWhoisThread();
        invalidateOptionsMenu();
    }

    /**
     * Written by the worker thread in its catch block and read by the runnable it posts to the
     * main thread.
     */
    String errorMessage = "";
    Thread workerThread = null;

    /**
     * Starts one background thread per request: it connects, sends the query, disconnects and then
     * posts stopRequest to the main thread, or on any exception posts the error text and
     * stopRequest.
     */
    public void runWhoisThread() {
        output = "";
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    running = true;
                    // A port that cannot be parsed quietly falls back to 43. Example: "abc" gives
                    // 43 and "4343" gives 4343.
                    int port = 43;
                    try {
                        port = Integer.parseInt(portEdit.getText().toString().trim());
                    } catch (Exception e) {
                    }
                    // Because the handler puts each line in front of the last, this header line
                    // ends up at the bottom of the shown text, under the query result.
                    appendOutput("Requesting whois host ('" + hostEdit.getText().toString().trim() + "' - '" + port + "' - '" + requestEdit.getText().toString().trim() + "')...");
                    appendOutput("");
                    whoisClient = new WhoisClient();
                    whoisClient.connect(hostEdit.getText().toString().trim(), port);
                    // The whole response from query is added as one block of text.
                    appendOutput(whoisClient.query(requestEdit.getText().toString().trim()));
                    whoisClient.disconnect();
                    appendOutput("");
                    // running is still true unless stopRequest ran while the query was in
                    // progress, for example from the Stop dialog, so the last line tells whether
                    // the request finished or was stopped.
                    if (running) {
                        appendOutput("Done...");
                    } else {
                        appendOutput("Stopped...");
                    }
                    // stopRequest rebuilds the options menu, so it is posted to the main thread
                    // rather than called from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRequest();
                        }
                    });
                } catch (final Exception e) {
                    try {
                        errorMessage = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // running is cleared before the error text is added so the
                                    // menu rebuilt by stopRequest no longer shows Stop.
                                    running = false;
                                    appendOutput(errorMessage);
                                    stopRequest();
                                } catch (Exception ee) {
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
     * Stops a request from either the worker or the Stop dialog. Clearing running comes first so
     * the worker can see it, and the disconnect is wrapped because whoisClient may still be null
     * or its connection already closed. The layouts are left as they are, so the results stay on
     * screen.
     */
    public void stopRequest() {
        running = false;
        try {
            whoisClient.disconnect();
        } catch (Exception ee) {
        }
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the whole profile area from the stored list, keeping only profiles tagged with
     * profileType. Example: stored profiles A (viewWhois), B (another screen) and C (viewWhois)
     * give names ["--Select--", "A", "C"] and ids ["", idA, idC].
     */
    public void refreshProfiles() {
        profileContainer.removeAllViews();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();
        names.add("--Select--");
        ids.add("");

        profiles = DataSaveUtils.loadProfiles(this);
        // Profiles of other types are left out of the spinner, but they remain in profiles, so
        // later saves write them back unchanged.
        for (DataSaveProfiles prof : profiles) {
            if (prof.general_profiletype.equals(profileType)) {
                names.add(prof.general_name);
                ids.add(prof.general_uniqueid);
            }
        }

        profileNames = names.toArray(new String[0]);
        profileIds = ids.toArray(new String[0]);

        profileContainer.addView(viewFactory.createTextView(this, "Saved profiles"));

        profileSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The placeholder entry only hides Remove; the form fields keep their current
                // values.
                if (profileIds[pos].equals("")) {
                    if (removeButton != null) {
                        try {
                            removeButton.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Finds the profile by its unique id and copies its name, host, port and
                    // request into the form; the port is turned into text, so a stored 0 shows as
                    // "0".
                    for (DataSaveProfiles prof : profiles) {
                        if (prof.general_profiletype.equals(profileType) && prof.general_uniqueid.equals(profileIds[pos])) {
                            try {
                                profileNameEdit.setText(prof.general_name);
                            } catch (Exception e) {
                            }
                            try {
                                removeButton.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }

                            hostEdit.setText(prof._whois_host);
                            portEdit.setText(prof._whois_port + "");
                            requestEdit.setText(prof._whois_request + "");

                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        profileContainer.addView(profileSpinner);

        // Selects the first empty id, which is always index 0, the placeholder, so a rebuilt
        // spinner starts with nothing chosen.
        for (int i = 0; i < profileIds.length; i++) {
            if (profileIds[i].equals("")) {
                profileSpinner.setSelection(i);
                break;
            }
        }

        profileNameEdit = viewFactory.createEditText(this, "");
        profileContainer.addView(profileNameEdit);

        RelativeLayout buttonContainer = viewFactory.createRelativeLayout(this);

        saveButton = viewFactory.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveProfileListener());
        // Assumes createButton gives the button RelativeLayout parameters; Save is pinned to the
        // left edge and Remove to the right.
        RelativeLayout.LayoutParams saveButtonParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        saveButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(saveButtonParams);

        removeButton = viewFactory.createRelativeButton(this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveProfileListener());
        RelativeLayout.LayoutParams removeButtonParams = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(removeButtonParams);

        buttonContainer.addView(saveButton);
        buttonContainer.addView(removeButton);

        profileContainer.addView(buttonContainer);

        // Remove starts hidden and is shown only after a real profile is selected.
        removeButton.setVisibility(View.GONE);
    }

    /**
     * Adds the form's current values as a new profile with new ids from DataSaveUtils, saves the
     * whole list and rebuilds the spinner. A name already used by another profile of this type
     * stops it with an alert.
     */
    public void saveProfile() {
        for (DataSaveProfiles prof : profiles) {
            if (prof.general_profiletype.equals(profileType) && prof.general_name.equals(profileNameEdit.getText().toString().trim())) {
                NetworkUtils.showAlert(viewWhois.this, "Information", "There is already another profile with the same name.");
                return;
            }
        }

        // Unlike the worker, which falls back to 43, a port that cannot be parsed is stored here
        // as 0.
        int port = 0;
        try {
            port = Integer.parseInt(portEdit.getText().toString());
        } catch (Exception ep) {
        }

        DataSaveProfiles profile = new DataSaveProfiles();
        profile.general_profiletype = profileType;
        profile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        profile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        profile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        profile.general_name = profileNameEdit.getText().toString().trim();
        profile._whois_host = hostEdit.getText().toString().trim();
        profile._whois_port = port;
        profile._whois_request = requestEdit.getText().toString().trim();
        // The profile is added to the in-memory list first, and saveProfiles then writes the
        // entire list, including profiles of other types.
        profiles.add(profile);

        //UPDATE THE CONFIG
        DataSaveUtils.saveProfiles(viewWhois.this, profiles);

        // refreshProfiles makes a new empty name field, so the saved name is put back into it
        // afterwards.
        refreshProfiles();
        try {
            profileNameEdit.setText(profile.general_name);
        } catch (Exception e) {
        }
        try {
            Toast.makeText(viewWhois.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the profile chosen in the spinner, matched by unique id and type, then saves the
     * list and rebuilds the spinner. With the placeholder selected it only hides the button.
     */
    final class RemoveProfileListener implements View.OnClickListener {
        public void onClick(View v) {
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
            } else {
                // An Iterator is used so entries can be removed during the walk without a
                // ConcurrentModificationException.
                Iterator<DataSaveProfiles> ittemp = profiles.iterator();
                while (ittemp.hasNext()) {
                    DataSaveProfiles prof = ittemp.next();

                    if (prof.general_profiletype.equals(profileType) && prof.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                        ittemp.remove();
                        continue;
                    }
                }

                //UPDATE THE CONFIG
                DataSaveUtils.saveProfiles(viewWhois.this, profiles);

                refreshProfiles();
                try {
                    Toast.makeText(viewWhois.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Needs a non-blank name. With the placeholder selected it saves a new profile; with a real
     * profile selected it asks whether to overwrite that profile or add a new one.
     */
    final class SaveProfileListener implements View.OnClickListener {
        public void onClick(View v) {
            if (profileNameEdit.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewWhois.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                // This duplicate-name check runs again inside saveProfile; if it fails, the alert
                // appears before saveProfile is called.
                for (DataSaveProfiles prof : profiles) {
                    if (prof.general_profiletype.equals(profileType) && prof.general_name.equals(profileNameEdit.getText().toString().trim())) {
                        NetworkUtils.showAlert(viewWhois.this, "Information", "There is already another profile with the same name.");
                        return;
                    }
                }

                saveProfile();
            } else {
                new AlertDialog.Builder(viewWhois.this)
                        .setTitle("Overwrite")
                        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                        .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                for (DataSaveProfiles other : profiles) {
                                    if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameEdit.getText().toString().trim())) {
                                        NetworkUtils.showAlert(viewWhois.this, "Information", "There is already another profile with the same name.");
                                        return;
                                    }
                                }
                                // Overwrite deletes the selected profile and then adds a fresh
                                // one, so the profile gets new ids. Because the old entry is gone
                                // first, keeping its name passes the duplicate check in
                                // saveProfile.
                                Iterator<DataSaveProfiles> ittemp = profiles.iterator();
                                while (ittemp.hasNext()) {
                                    DataSaveProfiles prof = ittemp.next();

                                    if (prof.general_profiletype.equals(profileType) && prof.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                                        ittemp.remove();
                                        continue;
                                    }
                                }

                                saveProfile();
                            }
                        })
                        .setNegativeButton("New", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // "New" goes straight to saveProfile, which rejects a name already
                                // used by any profile of this type, including the selected one.
                                saveProfile();
                            }
                        }).setCancelable(true).create().show();
            }
        }
    }
}
