/*
 * Runs a bundled mysql-monitor command-line client inside a shell (plain sh, or su when root is
 * chosen), sends it the user's commands and shows its output, newest line first. connect() checks
 * the form, swaps the connection panel for the monitor panel and calls startMonitor, whose
 * background thread unpacks the tools, starts the shell, writes the client command line and then
 * reads output lines until the running flag is cleared. Every output path goes through
 * appendOutput and outputHandler, so worker threads never touch views directly. processWriter,
 * running and outputText are shared by the reader thread, the per-command sender threads and
 * stopMonitor, which sends exit and then runs killall on the client. Connection settings can be
 * saved as profiles tagged with profileType and loaded back into the form through a spinner.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkManager;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimate.serviceAll;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has two panels that are never visible together: connectLayout holds the form and the profiles,
 * and monitorLayout holds the command entry and output. handleBack and onCreateOptionsMenu read
 * connectLayout's visibility, together with running, to tell which of the three screen states is
 * active.
 */
public class viewMySQLMonitor extends AppCompatActivity {

    /**
     * Builds every widget in onCreate and loadProfiles, so layout parameters such as the
     * RelativeLayout params used for the profile buttons come from its factory methods.
     */
    ViewFactory viewFactory = new ViewFactory();

    /**
     * Visible at start, and again after handleBack returns from a stopped session.
     */
    LinearLayout connectLayout;
    /**
     * Hidden in onCreate and shown only by connect().
     */
    LinearLayout monitorLayout;
    /**
     * Receives the single output TextView, which outputHandler creates lazily on the first
     * message.
     */
    LinearLayout outputLayout;
    /**
     * The host, port, username and password fields are read by the monitor thread when it builds
     * the command line, and are filled from a profile when one is selected in the spinner.
     */
    EditText hostField;
    EditText portField;
    EditText usernameField;
    EditText passwordField;
    /**
     * Read twice: startMonitor picks su or sh from it, and rootMode stores its value for
     * stopMonitor's killall.
     */
    CheckBox rootCheck;
    /**
     * When checked, startMonitor uses customCommandField's text in place of its built-in argument
     * template.
     */
    CheckBox customCommandCheck;
    EditText customCommandField;

    /**
     * Text typed here is sent to the client's stdin by SendCommandListener.
     */
    EditText commandField;
    /**
     * Starts checked, so the command field is cleared after each successful send.
     */
    CheckBox clearCommandCheck;


    /**
     * Set and cleared only by serviceConnection; onResume binds again only while it is null.
     */
    serviceAll boundService = null;
    /**
     * Supplies createMessageDialog and the dontShowAgainBox checkbox that the information dialogs
     * read in their Continue handlers.
     */
    com.seldetra.serversultimate.classes.ServerBrowser dialogHelper = new com.seldetra.serversultimate.classes.ServerBrowser();

    /**
     * Passed to NetworkManager and ServerLogger in the monitor thread; onCreate fills it from the
     * intent extras, then from saved state, and otherwise creates a new one.
     */
    DataSaveSettings settings = null;
    /**
     * Controls the reader loop in the monitor thread and the menu choice; connect and startMonitor
     * set it, stopMonitor and the monitor thread's error path clear it, and SendCommandListener
     * refuses to send while it is false.
     */
    boolean running = false;
    /**
     * Holds the root choice made when the session started, so stopMonitor runs killall with the
     * same privileges even if the checkbox is changed later.
     */
    boolean rootMode = false;

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same state logic as the Disconnect item and the
        // home button.
        handleBack();
    }

    /**
     * Warns once per install when the primary ABI does not contain "arm" (lower-cased), since the
     * bundled tools are used as-is. Before Lollipop the ABI comes from CPU_ABI, otherwise from the
     * first SUPPORTED_ABIS entry. For example "x86_64" shows the dialog, while "arm64-v8a" and
     * "armeabi-v7a" do not.
     */
    @SuppressLint("NewApi")
    public void checkArchitecture() {
        String achistecture = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
        achistecture = achistecture.toLowerCase();
        if (!achistecture.contains("arm")) {
            if (!settingsStore.getBoolean("mysqlmonitor_dfwert", false)) {
                AlertDialog.Builder builder = dialogHelper.createMessageDialog(viewMySQLMonitor.this, "Information", "It looks like your device is not 'ARM' based but '" + achistecture + "' based, which means that this tool will probably not work on your device. If you continue you might get errors and/or crashes.");
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is stored as-is, so pressing Continue with the box
                        // unchecked keeps the warning for the next launch.
                        boolean dontshowagain = dialogHelper.dontShowAgainBox.isChecked();
                        settingsStore.putBoolean("mysqlmonitor_dfwert", dontshowagain);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Handles three states in order: while a session runs it asks before stopping; if the monitor
     * panel is showing it goes back to the form; otherwise it closes the activity. Stopping does
     * not switch panels, so a second back press is needed to return to the form.
     */
    public void handleBack() {
        if (running) {
            new AlertDialog.Builder(viewMySQLMonitor.this)
                    .setTitle("Stop")
                    .setMessage("Are you sure you want to stop the request?")
                    .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // stopMonitor clears running and calls invalidateOptionsMenu, so after
                            // this the menu shows Copy and Email for the output that remains.
                            stopMonitor();
                        }
                    })
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        // Does nothing on purpose, so the session keeps running and the dialog
                        // just closes.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else if (connectLayout.getVisibility()==View.GONE) {
            // The panels are switched before invalidateOptionsMenu so the rebuilt menu sees the
            // form as visible and offers Connect again.
            monitorLayout.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            getSupportActionBar().setSubtitle(null);
        } else {
            // Only reached when the form is showing and no session runs.
            finish();
        }
    }

    /**
     * Only checks that host and port are not blank after trimming; anything else in them goes
     * straight into the command line. running is set before the menu is rebuilt, so the menu shows
     * Disconnect.
     */
    public void connect() {
        if (hostField.getText().toString().trim().equals("")) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Error", "You need to enter a valid socket host.");
            return;
        }
        if (portField.getText().toString().trim().equals("")) {
            com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Error", "You need to enter a valid socket port.");
            return;
        }
        connectLayout.setVisibility(View.GONE);
        monitorLayout.setVisibility(View.VISIBLE);
        running = true;
        startMonitor();
        invalidateOptionsMenu();
    }

    /**
     * Sets up the whole UI in code, loads the settings object, starts and binds the background
     * service, builds the profile section and shows the first-run information dialog.
     */
    @Override
    protected void onCreate(Bundle icicle) {


        // Window features have to be requested before any content is set, so this comes before the
        // theme, super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);

        super.onCreate(icicle);


        // start the background service if it isn't running
        if (!com.seldetra.serversultimate.classes.NetworkUtils.isServiceRunning(viewMySQLMonitor.this))
            startService(new Intent(viewMySQLMonitor.this, serviceAll.class));


        // Created before anything that reads the "don't show again" flags later in this method.
        settingsStore = new PrefsStore(this);



        // A missing or unexpected extra is ignored, and settings stays null so the later fallbacks
        // apply.
        try {
            if (getIntent().getExtras()!=null) {
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // A saved instance state takes priority over the intent extra when both hold a settings
        // object.
        if (icicle!=null) {
            try {
                settings = (DataSaveSettings) icicle.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        // Makes sure settings is never null when the monitor thread passes it to NetworkManager.
        if(settings==null) {
            settings = new DataSaveSettings();
        }

        // boundService is always null at this point in a new activity, so this binds the first
        // time; onResume binds again later if needed.
        if (boundService==null) {
            try {
                bindService(new Intent(viewMySQLMonitor.this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(viewMySQLMonitor.this)+"MySQL Monitor");
        getSupportActionBar().setSubtitle(null);
        setSupportProgressBarIndeterminateVisibility(false);


        // Nesting is layoutMain1 > layoutMain > ScrollView > mainlay1, and mainlay1 holds both
        // panels, so the form and the output both scroll.
        LinearLayout layoutMain = viewFactory.createVerticalLayout(this);

        ScrollView scr = viewFactory.createScrollView(viewMySQLMonitor.this);
        LinearLayout mainlay1 = viewFactory.createVerticalLayout(this);
        // Adds 10dp of horizontal padding and no vertical padding.
        mainlay1.setPadding(com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0, com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0);
        scr.addView(mainlay1);
        layoutMain.addView(scr);

        LinearLayout layoutMain1 = viewFactory.createVerticalLayout(this);
        layoutMain1.addView(layoutMain);

        // Starts empty; loadProfiles clears and rebuilds it every time profiles change.
        profileLayout = viewFactory.createVerticalLayout(this);
        connectLayout = viewFactory.createVerticalLayout(this);
        monitorLayout = viewFactory.createVerticalLayout(this);
        outputLayout = viewFactory.createVerticalLayout(this);

        connectLayout.addView(profileLayout);
        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Host"));
        hostField = viewFactory.createEditText(viewMySQLMonitor.this, "127.0.0.1");
        connectLayout.addView(hostField);

        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Host port"));
        // Starts at 3306, with 1 and 999999 passed as bounds to the factory.
        portField = viewFactory.createRangeIntEdit(viewMySQLMonitor.this, 3306, 1, 999999);
        connectLayout.addView(portField);

        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Username"));
        usernameField = viewFactory.createEditText(viewMySQLMonitor.this, "root");
        connectLayout.addView(usernameField);

        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Password"));
        passwordField = viewFactory.createEditText(viewMySQLMonitor.this, "");
        connectLayout.addView(passwordField);

        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Root"));
        rootCheck = viewFactory.createCheckBox(viewMySQLMonitor.this, "Use root", false);
        connectLayout.addView(rootCheck);
        // Only warns when the box is checked on a device that does not look rooted; the box stays
        // checked either way.
        rootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!com.seldetra.serversultimate.classes.RootUtils.isDeviceRooted(viewMySQLMonitor.this) && isChecked) {
                    com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Warning", "It seems like your device isn't rooted, so by enabling this option you might start to see errors. Only enable this if you know what you are doing.");
                }
            }
        });

        connectLayout.addView(viewFactory.createSpacer(this));

        connectLayout.addView(viewFactory.createSectionHeader(viewMySQLMonitor.this, "Advanced"));
        customCommandCheck = viewFactory.createCheckBox(viewMySQLMonitor.this, "Custom start command", false);
        connectLayout.addView(customCommandCheck);
        customCommandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customCommandField.setVisibility(View.VISIBLE);
                } else {
                    customCommandField.setVisibility(View.GONE);
                }
            }
        });
        // The prefilled template uses the same %host%, %port%, %username% and %password%
        // placeholders that startMonitor replaces. It has -n where startMonitor's built-in default
        // has --unbuffered, and only this field's text is used when the custom box is checked.
        customCommandField = viewFactory.createEditText(viewMySQLMonitor.this, "-h %host% --port %port% -T -f -r -t -E --disable-pager -n --user=%username% --password=%password% --default-character-set=utf8 -L");
        connectLayout.addView(customCommandField);
        // Hidden until the custom command box is checked, in step with its change listener.
        customCommandField.setVisibility(View.GONE);

        connectLayout.addView(viewFactory.createSpacer(this));



        commandField = viewFactory.createEditText(viewMySQLMonitor.this, "");
        monitorLayout.addView(commandField);

        // Defaults to checked; SendCommandListener reads it on the UI thread after a write
        // succeeds.
        clearCommandCheck = viewFactory.createCheckBox(viewMySQLMonitor.this, "Clear command field", true);
        monitorLayout.addView(clearCommandCheck);

        Button sendCommandButton = viewFactory.createWeightedButton(viewMySQLMonitor.this);
        sendCommandButton.setText("Send command");
        // Each press starts a new thread, because writing to the process pipe can block.
        sendCommandButton.setOnClickListener(new SendCommandListener());
        monitorLayout.addView(sendCommandButton);

        monitorLayout.addView(outputLayout);


        mainlay1.addView(connectLayout);
        mainlay1.addView(monitorLayout);



        // The activity always opens on the connection form; connect() is the only place that shows
        // this panel.
        monitorLayout.setVisibility(View.GONE);


        setContentView(layoutMain1);



        // Has to run after profileLayout and all form fields exist, because it adds views to the
        // first and its spinner callback writes to the others.
        loadProfiles();
        rootMode = false;
        // First-run notice. checkArchitecture is chained to its Continue button so the two dialogs
        // do not stack; when the notice is already switched off, the check runs straight away.
        // Closing the notice without Continue skips the architecture check for this launch.
        if (!settingsStore.getBoolean("mysqlmonitor_435grt", false)) {
            AlertDialog.Builder builder = dialogHelper.createMessageDialog(viewMySQLMonitor.this, "Information", "On some devices the buffer from the MySQL monitor is not flushed automatically. If that happens you can type a command but you won't see the output from the command. At this moment you can type 'help;' which always flushes the output buffer and the return values can be found at the bottom of the help output. Apologies for the inconvenience.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean dontshowagain = dialogHelper.dontShowAgainBox.isChecked();
                    settingsStore.putBoolean("mysqlmonitor_435grt", dontshowagain);
                    checkArchitecture();
                }
            });
            builder.show();
        } else {
            checkArchitecture();
        }

    }

    /**
     * Rebuilt after each invalidateOptionsMenu call. Disconnect shows while running, Connect shows
     * on the form, and Copy and Email show on a stopped monitor panel. The ids 13 to 16 are the
     * ones matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (running) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Disconnect")
                            .setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark)
                    , 5);
        } else if (connectLayout.getVisibility() != View.GONE) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Connect")
                            .setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark)
                    , 5);
        } else {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy")
                            .setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_copy_dark)
                    , 5);
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email")
                            .setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_email_dark)
                    , 5);
        }
        return true;
    }

    /**
     * onPause has usually unbound already, and unbinding a connection that is no longer registered
     * throws, so every failure is swallowed here.
     */
    @Override
    public void onDestroy() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the fixed item ids from onCreateOptionsMenu; home and Disconnect both go
     * through handleBack so they get the same stop confirmation.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == 14) {
            connect();
        } else if (item.getItemId() == 13) {
            handleBack();
        } else if (item.getItemId() == 15) {
            // Uses the older text clipboard before Honeycomb and ClipData from then on; both copy
            // the full output text as it is stored, newest line first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(outputText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("MySQL Monitor", outputText);
                clipboard.setPrimaryClip(clip);
            }
            try {
                Toast.makeText(viewMySQLMonitor.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        } else if (item.getItemId() == 16) {
            try {
                String TO = "";
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{TO});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - MySQL Monitor");
                // The mail body is two blank lines followed by the output.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + outputText);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "How to send"));
            } catch (Exception e) {
            }
        } else if (item.getItemId() == android.R.id.home) {
            handleBack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Unbinds on every pause and clears boundService, so onResume binds again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }
        boundService = null;
    }

    /**
     * Restarts the background service if it has stopped, then binds only when no service reference
     * is held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!com.seldetra.serversultimate.classes.NetworkUtils.isServiceRunning(viewMySQLMonitor.this)) {
                try {
                    startService(new Intent(viewMySQLMonitor.this, serviceAll.class));
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
            if (boundService!=null) return;
            try {
                bindService(new Intent(viewMySQLMonitor.this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            } catch (Error e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the typed line to the running client on a fresh thread each time, echoing it into the
     * output with a leading '>'.
     */
    final class SendCommandListener implements View.OnClickListener {
        public void onClick (View view) {
            if (!running) {
                try {
                    Toast.makeText(viewMySQLMonitor.this, "The connection was lost, please reconnect.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                return;
            }
            commandThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The echo is queued before the write, so it appears above nothing and is
                        // followed by the client's reply lines, which are placed on top of it.
                        appendOutput(">" + commandField.getText().toString().trim());
                        // The trimmed text is sent with a CRLF ending; a command the client has
                        // not finished, such as one without ';' or \g, is not run until a later
                        // line completes it.
                        processWriter.write((commandField.getText().toString().trim() + "\r\n").toString().getBytes());
                        processWriter.flush();

                        // Clearing the field touches a view, so it runs on the UI thread and only
                        // after the write and flush have succeeded.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (clearCommandCheck.isChecked())
                                    commandField.setText("");
                            }
                        });
                    } catch (Exception e) {
                        try {
                            // Kept in a field so the UI runnable below can read it; a later error
                            // overwrites it.
                            errorText = "Error: " + e.getMessage();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        appendOutput(errorText);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception err) {
                        }
                    }
                }
            });
            commandThread.start();
        }
    }

    /**
     * Keeps boundService in step with the binding, so onResume can tell whether to bind again.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            boundService = ((serviceAll.LocalBinder) service).getService();
        }
        public void onServiceDisconnected(ComponentName className) {
            boundService = null;
        }
    };

    /**
     * Wraps the shell's stdin. It is null until the monitor thread starts a process, and every use
     * outside that thread is inside a try block that swallows failures.
     */
    DataOutputStream processWriter;
    Thread monitorThread = null;
    Thread commandThread = null;
    String executableName;
    /**
     * Shared between a worker thread and the UI runnable it posts, holding the last error message
     * to show.
     */
    String errorText = "";
    /**
     * Holds the whole output with the newest line first; startMonitor resets it, and the Copy and
     * Email items read it.
     */
    String outputText = "";
    /**
     * The busybox path prefix from NetworkManager, stored by the monitor thread and put in front
     * of killall in stopMonitor.
     */
    String executablePathEscaped = "";
    String filesPath = "";
    /**
     * Created on the first output message and reused after that, so there is only ever one output
     * view.
     */
    TextView outputView = null;


    /**
     * Created as a field of the activity, so it is bound to the main looper and handles messages
     * on the UI thread. This is what lets appendOutput be called from any thread.
     */
    @SuppressLint("HandlerLeak")
    Handler outputHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only message code 0 is handled; appendOutput is the only sender and always uses
                // it.
                if (msg.what==0) {
                    // newest output goes on top
                    String new_text = msg.getData().getString("_data");
                    // Places the new line in front of what is there. For example "Starting." gives
                    // "Starting.\n", and then "Connecting." gives "Connecting.\nStarting.\n".
                    outputText = new_text + "\n" + outputText;
                    // On later sessions the view already exists, so the text reset in startMonitor
                    // only shows up when the first new message replaces it.
                    if (outputView==null) {
                        outputView = viewFactory.createTextView(viewMySQLMonitor.this, outputText);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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
     * Puts the text in a Bundle under "_data" with code 0 and posts it to outputHandler, so the
     * view is updated later on the UI thread and in the order the calls were made. Returns false
     * on every path.
     */
    public boolean appendOutput(String text) {
        try {
            Message msg = new Message();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putString("_data", text);
            msg.setData(b);
            outputHandler.sendMessage(msg);
        } catch (Exception e) {
            String test = "Error 2: " + e.getMessage();
        }
        return false;
    }

    /** The field's trimmed text single-quoted for sh (a ' inside as '\''), so it stays one argument. */
    static String shellQuote(EditText field) {
        return "'" + field.getText().toString().trim().replace("'", "'\\''") + "'";
    }

    /**
     * Starts one session on a new thread. It clears the stored output, then starts the shell and
     * client and keeps reading their merged output until running becomes false. Each step posts a
     * status line through appendOutput.
     */
    public void startMonitor() {
        outputText = "";
        running = true;
        monitorThread = new Thread(new Runnable() {
            public void run() {
                Process process = null;
                BufferedReader mBufferedReader = null;
                try {
                    running = true;

                    appendOutput("Starting.");
                    // Stored for stopMonitor, which runs after the checkbox may have changed.
                    rootMode = rootCheck.isChecked();


                    // Built with empty server data only to get the busybox exec info below; its
                    // logger writes under the "MySQL Monitor" name.
                    NetworkManager newNetMan = new NetworkManager(viewMySQLMonitor.this, settings, new DataSaveServers(), new ServerLogger(viewMySQLMonitor.this, settings, new DataSaveServers(), "MySQL Monitor"));

                    // look up the executable path
                    DataOther _dataOther = newNetMan.createBusyboxExecInfo();
                    executableName = _dataOther._exec_filename;
                    executablePathEscaped = _dataOther._exec_path_escaped_inclspace;

                    // setup the files path
                    filesPath = getFilesDir().getParent() + File.separator;


                    // copy the tools to disk if they are missing or outdated
                    if (!new File(filesPath + "toolsmore1/traceroute").exists() || !new File(filesPath + "toolsmore1/" + DataStatic._version_toolsmore1).exists()) {
                        appendOutput("Copying tools more 1 data.");
                        com.seldetra.serversultimate.classes.FileUtils.restoreBackup(viewMySQLMonitor.this, com.seldetra.serversultimatepro.R.raw.datatoolsmore1, "toolsmore1", DataStatic._version_toolsmore1);
                        com.seldetra.serversultimate.classes.FileUtils.chmod(filesPath + "toolsmore1/traceroute", "777");
                        com.seldetra.serversultimate.classes.FileUtils.chmod(filesPath + "toolsmore1/mysql-monitor", "777");
                    }


                    String[] commandToExec = {filesPath + "toolsmore1/mysql-monitor " + (customCommandCheck.isChecked() ? customCommandField.getText().toString().trim() : "-h %host% --port %port% -T -f -r -t -E --disable-pager --unbuffered --user=%username% --password=%password% --default-character-set=utf8 -L")
                            .replace("%host%", shellQuote(hostField))
                            .replace("%port%", shellQuote(portField))
                            .replace("%username%", shellQuote(usernameField))
                            .replace("%password%", shellQuote(passwordField))
                    };
                    appendOutput("Connecting.");

                    // Under root the client runs inside "su -c sh", so it and its output have root
                    // privileges.
                    String[] proc = {"sh"};
                    if (rootCheck.isChecked()) {
                        proc = new String[]{"su", "-c", "sh"};
                    }
                    // stderr is merged into stdout so that client errors, such as the connect
                    // failure checked below, reach the same reader.
                    ProcessBuilder pBuilder = new ProcessBuilder().command(proc).redirectErrorStream(true);
                    process = pBuilder.start();
                    processWriter = new DataOutputStream(process.getOutputStream());
                    // Each entry ends with a newline so the shell runs it as its own command; the
                    // client then reads later input from this same stdin.
                    for (String tmpCmd : commandToExec) {
                        processWriter.writeBytes(tmpCmd + "\n");
                    }
                    // The process stream may be buffered, so the command is sent at once.
                    processWriter.flush();
                    // Posted as soon as the command is written, before any output is read, so it
                    // does not mean the server accepted the login.
                    appendOutput("Connected.");
                    appendOutput("Use 'help;' to get a list with available commands. Commands need to end with ; or with \\g.");

                    mBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // readLine blocks until the client prints a line, so after running is cleared
                    // the loop ends only once the next readLine returns. A null result means the
                    // shell's output has ended, so the loop stops.
                    while (running) {
                        String line = mBufferedReader.readLine();
                        if (line == null) break;
                        if (line != null) {
                            appendOutput(line);
                            // When this connection error text appears, stopMonitor is posted to
                            // the UI thread, which clears running so this loop ends.
                            if (line.contains("Can't connect to MySQL server on")) {
                                //stop here
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        stopMonitor();
                                    }
                                });
                            }
                        }
                    }

                } catch (Exception e) {
                    try {
                        processWriter.writeBytes("exit\n");
                        processWriter.flush();
                    } catch (Exception err) {
                    }
                    try {
                        processWriter.close();
                    } catch (Exception err) {
                    }
                    try {
                        mBufferedReader.close();
                    } catch (Exception err) {
                    }
                    try {
                        process.destroy();
                    } catch (Exception err) {
                    }
                    try {
                        errorText = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    running = false;
                                    appendOutput(errorText);
                                    stopMonitor();
                                } catch (Exception e) {
                                }
                            }
                        });
                        return;
                    } catch (Exception err) {
                        return;
                    }
                }
                // Normal shutdown after running was cleared. Each close sits in its own try so one
                // failure does not skip the rest, and process.destroy runs last.
                try {
                    mBufferedReader.close();
                } catch (Exception err) {
                }
                try {
                    processWriter.close();
                } catch (Exception err) {
                }
                try {
                    process.destroy();
                } catch (Exception err) {
                }
            }
        });
        monitorThread.start();
    }

    /**
     * Ends a session from the UI thread. running is cleared first so the reader loop ends, then
     * exit is sent to the shell and its stdin closed. Because the client may still be alive,
     * killall is also run on it with the privileges chosen at start. A null processWriter just
     * makes the first two steps fail silently.
     */
    public void stopMonitor() {
        running = false;
        try {
            processWriter.writeBytes("exit\n");
            processWriter.flush();
        } catch (Exception err) {
        }
        try {
            processWriter.close();
        } catch (Exception err) {
        }

        new Thread(new Runnable() {
            public void run() {
        try {
            // Uses the busybox prefix found by the monitor thread; if stopMonitor runs before that
            // was set, the prefix is still the empty default.
            ShellCommand shellCommand = ShellCommand.start(new String[]{executablePathEscaped + "killall mysql-monitor"}, rootMode, true);
            String error = shellCommand.errorMessage;
            int exitCode = shellCommand.exitCode;
            String output = shellCommand.outputText;
            // Three outcomes: no error and exit code 0 is reported with the command output; output
            // saying no process was killed still counts as a clean quit, because exit already
            // ended the client; anything else reports error, code and output.
            if (error == null && exitCode == 0) {
                appendOutput("Quit command ok, returned: \"" + output + "\"");
            } else if (output.contains("no process killed")) {
                appendOutput("Quit command ok.");
            } else {
                appendOutput("Quit command error: \"" + error + "\" - Exit code: " + exitCode + " - Returned: \"" + output + "\"");
            }
        } catch (Exception e) {
        }
            }
        }).start();
        // Rebuilds the menu now that running is false, so Disconnect is replaced.
        invalidateOptionsMenu();
    }

    /**
     * Tag stored in each saved profile; only profiles with this type are listed, matched, removed
     * or checked for duplicate names here.
     */
    String profileType = "viewMySQLMonitor";
    /**
     * Holds every profile DataSaveUtils loaded, including other types, so saving it writes back
     * the other tools' profiles unchanged.
     */
    ArrayList<DataSaveProfiles> profiles;
    LinearLayout profileLayout;
    /**
     * Parallel to profileIds and indexed by spinner position; index 0 is the "--Select--" entry
     * with an empty id.
     */
    String[] profileNames;
    String[] profileIds;
    Spinner profileSpinner;
    EditText profileNameField;
    Button saveButton;
    Button removeButton;
    PrefsStore settingsStore;

    /**
     * Reloads profiles from storage and rebuilds the whole profile section: spinner, name field,
     * and Save and Remove buttons. For two saved profiles A and B the arrays become names
     * ["--Select--","A","B"] and ids ["", idA, idB]. All widget references are replaced, so the
     * name field ends up empty and the placeholder selected.
     */
    public void loadProfiles() {
        profileLayout.removeAllViews();

        ArrayList<String> profileNamesT = new ArrayList<String>();
        ArrayList<String> profileIdsT = new ArrayList<String>();

        profileNamesT.add("--Select--");
        profileIdsT.add("");

        int t = 0;

        profiles = com.seldetra.serversultimate.classes.DataSaveUtils.loadProfiles(viewMySQLMonitor.this);
        for(DataSaveProfiles n: profiles) {
            if (n.general_profiletype.equals(profileType)) {
                profileNamesT.add(n.general_name);
                profileIdsT.add(n.general_uniqueid);
            }
        }
        profileNames = profileNamesT.toArray(new String[0]);
        profileIds = profileIdsT.toArray(new String[0]);

        profileLayout.addView(viewFactory.createSectionHeader(this, "Saved profiles"));

        profileSpinner = new Spinner(this);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(spinnerArrayAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Choosing the placeholder hides Remove; choosing a profile finds it by type and id,
            // then copies its name and connection settings into the form and shows Remove.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (profileIds[pos].equals("")) {
                    if (removeButton!=null)
                        try {removeButton.setVisibility(View.GONE); } catch (Exception e) {}
                } else {
                    for (DataSaveProfiles n : profiles) {
                        if (n.general_profiletype.equals(profileType) && n.general_uniqueid.equals(profileIds[pos])) {
                            try {profileNameField.setText(n.general_name); } catch (Exception e) {}
                            try {removeButton.setVisibility(View.VISIBLE); } catch (Exception e) {}

                            hostField.setText(n._mysqlmonitor_host);
                            // The port is stored as an int and turned back into text; other fields
                            // are joined with "" so a null stored value shows as the text "null".
                            portField.setText(n._mysqlmonitor_port+"");
                            usernameField.setText(n._mysqlmonitor_username+"");
                            passwordField.setText(n._mysqlmonitor_password+"");
                            rootCheck.setChecked(n._mysqlmonitor_useroot);
                            customCommandCheck.setChecked(n._mysqlmonitor_usecustomcommand);
                            customCommandField.setText(n._mysqlmonitor_customcommand+"");

                            break;
                        }
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        profileLayout.addView(profileSpinner);
        // Selects the first empty id, which is always index 0 because the placeholder is added
        // first.
        for(t=0; t < profileIds.length; t++) {
            if (profileIds[t].equals("")) {
                profileSpinner.setSelection(t);
                break;
            }
        }

        profileNameField = viewFactory.createEditText(viewMySQLMonitor.this, "");
        profileLayout.addView(profileNameField);

        RelativeLayout layout2 = viewFactory.createRelativeLayout(viewMySQLMonitor.this);

        saveButton = viewFactory.createRelativeButton(viewMySQLMonitor.this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveProfileListener());
        // The factory-made buttons carry RelativeLayout params, so Save is pinned left and Remove
        // right in the same row.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(p);

        removeButton = viewFactory.createRelativeButton(viewMySQLMonitor.this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveProfileListener());
        p = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(p);

        layout2.addView(saveButton);
        layout2.addView(removeButton);
        profileLayout.addView(layout2);

        // Hidden until a saved profile is selected in the spinner.
        removeButton.setVisibility(View.GONE);
    }

    /**
     * Deletes the selected profile, meaning every entry with this type and the selected id, then
     * saves the whole list and rebuilds the section. With the placeholder selected it only hides
     * the button.
     */
    final class RemoveProfileListener implements View.OnClickListener {
        public void onClick (View view) {
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
                return;
            }

            // An Iterator is used so entries can be removed while going through the list without a
            // ConcurrentModificationException.
            for (Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                DataSaveProfiles t = iter.next();
                if (t.general_profiletype.equals(profileType)) {
                    if (t.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                        iter.remove();
                    }
                }
            }
            com.seldetra.serversultimate.classes.DataSaveUtils.saveProfiles(viewMySQLMonitor.this, profiles);
            loadProfiles();

            try {
                Toast.makeText(viewMySQLMonitor.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the form as a profile under the typed name. With the placeholder selected it rejects a
     * name already used by a profile of this type. With a profile selected it asks whether to
     * overwrite that profile or add a new one.
     */
    final class SaveProfileListener implements View.OnClickListener {
        public void onClick (View view) {
            if (profileNameField.getText().toString().trim().equals("")) {
                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                for (DataSaveProfiles n : profiles) {
                    if (n.general_profiletype.equals(profileType) && n.general_name.equals(profileNameField.getText().toString().trim())) {
                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Information", "There is already another profile with the same name.");
                        return;
                    }
                }
                saveProfile();
            } else {
                new AlertDialog.Builder(viewMySQLMonitor.this)
                        .setTitle("Overwrite")
                        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                        .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                for (DataSaveProfiles other : profiles) {
                                    if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameField.getText().toString().trim())) {
                                        com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Information", "There is already another profile with the same name.");
                                        return;
                                    }
                                }
                                // Overwrite removes the selected profile before saveProfile runs
                                // its own name check. Keeping the same name therefore works, while
                                // "New" with the selected profile's name is rejected by that
                                // check.
                                for (Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                                    DataSaveProfiles n = iter.next();
                                    if (n.general_profiletype.equals(profileType)) {
                                        if (n.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                                            iter.remove();
                                        }
                                    }
                                }
                                saveProfile();
                            }
                        })
                        .setNegativeButton("New", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveProfile();
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Refuses a duplicate name within this type, then builds a profile from the trimmed form
     * values, with ids generated from the current list, appends it, saves the full list and
     * rebuilds the section.
     */
    public void saveProfile() {
        for (DataSaveProfiles n : profiles) {
            if (n.general_profiletype.equals(profileType) && n.general_name.equals(profileNameField.getText().toString().trim())) {
                com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewMySQLMonitor.this, "Information", "There is already another profile with the same name.");
                return;
            }
        }

        int port = 0;
        // A blank or non-numeric port is stored as 0; for example "" or "33a" gives 0.
        try { port = Integer.parseInt(portField.getText().toString()); } catch (Exception err) {}


        DataSaveProfiles profile = new DataSaveProfiles();
        profile.general_profiletype = profileType;
        profile.general_uniqueid = com.seldetra.serversultimate.classes.DataSaveUtils.generateProfileId(profiles);
        profile.general_uniqueid_short = com.seldetra.serversultimate.classes.DataSaveUtils.generateProfileShortId(profiles);
        profile.general_uniqueid_number = com.seldetra.serversultimate.classes.DataSaveUtils.nextProfileNumber(profiles);
        profile.general_name = profileNameField.getText().toString().trim();
        profile._mysqlmonitor_host = hostField.getText().toString().trim();
        profile._mysqlmonitor_port = port;
        profile._mysqlmonitor_username = usernameField.getText().toString().trim();
        profile._mysqlmonitor_password = passwordField.getText().toString().trim();
        profile._mysqlmonitor_useroot = rootCheck.isChecked();
        profile._mysqlmonitor_usecustomcommand = customCommandCheck.isChecked();
        profile._mysqlmonitor_customcommand = customCommandField.getText().toString().trim();


        profiles.add(profile);

        com.seldetra.serversultimate.classes.DataSaveUtils.saveProfiles(viewMySQLMonitor.this, profiles);
        // loadProfiles creates a new, empty name field, so the saved name is written back into it
        // afterwards.
        loadProfiles();

        try {
            profileNameField.setText(profile.general_name);
        } catch (Exception e) {
        }
        try {
            Toast.makeText(viewMySQLMonitor.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }
}
