/*
 * An Android screen that runs a traceroute for a typed host and keeps named profiles of its
 * settings. startRequest checks the input, hides the options, sets running and calls
 * runTraceroute. runTraceroute builds a shell command on a worker thread, runs it through
 * ShellCommand and sends each text line to the UI thread through appendOutput and handler, which
 * puts it at the top of the shown output. stopTraceroute clears running, kills the process and
 * rebuilds the menu, whose items depend on running and on whether the options are showing.
 * refreshProfiles, SaveProfileListener, saveProfile and RemoveProfileListener load, save and
 * delete profiles of type "viewTraceroute" and copy their fields into the inputs.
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

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkManager;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The screen has three states, read from running and optionsLayout: options showing (Start), a run
 * in progress (Stop), and a finished run with only output showing (Copy and Email).
 */
public class viewTraceroute extends AppCompatActivity {
    EditText customCommandInput;
    ViewFactory uiBuilder;
    LinearLayout profileLayout, optionsLayout, progressLayout, outputLayout;
    Spinner profileSpinner;
    Button removeButton, saveButton;
    /**
     * These arrays run in parallel and index the spinner: profileNames[i] is shown and
     * profileIds[i] is its profile id, with index 0 always the "--Select--" entry whose id is "".
     */
    String[] profileNames, profileIds;
    ArrayList<DataSaveProfiles> profiles;
    EditText hostInput, profileNameInput;
    CheckBox useRootCheck, customCommandCheck;
    /**
     * Loaded profiles are filtered on this type, so profiles from other screens in the same store
     * are ignored and left untouched.
     */
    String profileType = "viewTraceroute";
    /**
     * Set by the worker thread in runTraceroute. execPath is also read by stopTraceroute to build
     * its kill command.
     */
    String execFilename, execPath, filesPath;
    DataSaveSettings settings = null;
    /**
     * Written by the UI thread and by the worker thread. It picks the menu items and lets the
     * worker tell a normal finish ("Done...") from a user stop ("Stopped...").
     */
    boolean running = false;
    /**
     * Copied from the checkbox when a run starts, so stopTraceroute kills with the same root
     * setting that launched the process.
     */
    boolean useRoot = false;
    String lastError;
    /**
     * All output text so far, newest line first, because handler puts each new line in front. Copy
     * and Email send this string.
     */
    String output;
    /**
     * Handle to the running process. stopTraceroute calls stopProcess on it, and the exception
     * guard there covers the case where it is still null.
     */
    ShellCommand commandResult;
    serviceAll service = null;
    /**
     * The binding completes asynchronously, so service stays null until onServiceConnected runs.
     * onServiceDisconnected and onPause set it back to null.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, android.os.IBinder binder) {
            com.seldetra.serversultimate.serviceAll.LocalBinder serviceBinder = (com.seldetra.serversultimate.serviceAll.LocalBinder) binder;
            service = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    public viewTraceroute() {
        uiBuilder = new ViewFactory();
        new ServerBrowser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, and the theme must be set
        // before super.onCreate builds the window, so these two calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Starting the service keeps it alive on its own terms. The bindService below only ties it
        // to this screen while the screen is bound.
        if (!NetworkUtils.isServiceRunning(this)) {
            startService(new Intent(this, serviceAll.class));
        }


        new PrefsStore(this);

        // Settings come from the launching intent, are replaced by the saved state when it holds
        // them, and fall back to a new DataSaveSettings. Cast or lookup failures are ignored, so
        // settings is never null after this block.
        try {
            if (this.getIntent() != null && this.getIntent().getExtras() != null) {
                this.settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {
        }

        if (savedInstanceState != null) {
            try {
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception serversAndSettings) {
            }
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }

        if (service == null) {
            try {
                bindService(new Intent(this, serviceAll.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Traceroute");
        getSupportActionBar().setSubtitle(null);
        // The indeterminate progress indicator requested above starts hidden.
        setSupportProgressBarIndeterminateVisibility(false);

        LinearLayout layoutNew = uiBuilder.createVerticalLayout(this);
        ScrollView scrollNew = uiBuilder.createScrollView(this);
        LinearLayout layoutinner = uiBuilder.createVerticalLayout(this);
        // Only horizontal padding of 10dp, converted to pixels, is applied to the scrolled
        // content.
        layoutinner.setPadding(NetworkUtils.dpToPx(this, 10)
                , 0
                , NetworkUtils.dpToPx(this, 10)
                , 0);
        scrollNew.addView(layoutinner);
        layoutNew.addView(scrollNew);

        LinearLayout layoutMain = uiBuilder.createVerticalLayout(this);
        layoutMain.addView(layoutNew);

        profileLayout = uiBuilder.createVerticalLayout(this);
        optionsLayout = uiBuilder.createVerticalLayout(this);
        progressLayout = uiBuilder.createVerticalLayout(this);
        outputLayout = uiBuilder.createVerticalLayout(this);

        // The profile controls sit inside optionsLayout, so they hide along with the options while
        // a run or its output is shown.
        optionsLayout.addView(profileLayout);

        optionsLayout.addView(uiBuilder.createSpacer(this));
        optionsLayout.addView(uiBuilder.createSectionHeader(this, "Host"));
        hostInput = uiBuilder.createEditText(this, "");
        optionsLayout.addView(hostInput);

        useRootCheck = uiBuilder.createCheckBox(this, "Use root", false);
        optionsLayout.addView(useRootCheck);
        // This listener also fires when a loaded profile sets the box to checked through
        // setChecked, so the warning can appear without the user touching the box.
        useRootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!RootUtils.isDeviceRooted(viewTraceroute.this) && isChecked) {
                    NetworkUtils.showAlert(viewTraceroute.this, "Warning", "It seems like your device isn't rooted, so by enabling this option you might start to see errors. Only enable this if you know what you are doing.");
                }
            }
        });

        optionsLayout.addView(uiBuilder.createSpacer(this));
        optionsLayout.addView(uiBuilder.createSectionHeader(this, "Advanced"));

        customCommandCheck = uiBuilder.createCheckBox(this, "Custom command", false);
        optionsLayout.addView(customCommandCheck);
        customCommandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customCommandInput.setVisibility(View.VISIBLE);
                } else {
                    customCommandInput.setVisibility(View.GONE);
                }
            }
        });
        // The default text is the same argument template runTraceroute uses when this box is
        // unchecked. %IP% is replaced with the host, and the executable path is put in front, so
        // only arguments belong here.
        customCommandInput = uiBuilder.createEditText(this, "%IP% -n -m 30 -q 3 -p 33434");
        optionsLayout.addView(customCommandInput);
        customCommandInput.setVisibility(View.GONE);

        optionsLayout.addView(uiBuilder.createSpacer(this));

        // progressLayout holds outputLayout, where handler adds the output TextView on the first
        // line it receives.
        progressLayout.addView(outputLayout);

        layoutinner.addView(optionsLayout);
        layoutinner.addView(progressLayout);

        progressLayout.setVisibility(View.GONE);

        setContentView(layoutMain);

        // refreshProfiles needs profileLayout and the input widgets above to exist, so it runs
        // last.
        refreshProfiles();
        useRoot = false;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * While running, asks before stopping. When a finished run's output is showing, goes back to
     * the options and rebuilds the menu so Start returns. Otherwise closes the screen. Both Back
     * and the action bar home button come here.
     */
    public void handleBack() {
        if (running) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Stop")
                    .setMessage("Are you sure you want to stop the request?")
                    .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stopTraceroute();
                        }
                    })
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create();
            alertDialog.show();
        } else if (optionsLayout.getVisibility() == View.GONE) {
            progressLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
            getSupportActionBar().setSubtitle(null);
        } else {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (running) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Stop")
                            .setIcon(R.drawable.icon_menu_stop_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (optionsLayout.getVisibility() != View.GONE) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Start")
                            .setIcon(R.drawable.icon_menu_play_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy")
                            .setIcon(R.drawable.icon_menu_copy_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email")
                            .setIcon(R.drawable.icon_menu_email_dark),
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    /**
     * An empty host, or an empty custom command while that box is checked, shows an alert and
     * leaves the screen unchanged.
     */
    public void startRequest() {
        if (hostInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewTraceroute.this, "Error", "You need to enter a valid host.");
            return;
        }
        if (customCommandCheck.isChecked() && customCommandInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewTraceroute.this, "Error", "You need to enter a valid advanced command.");
            return;
        }

        optionsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // running is set before the thread starts so that invalidateOptionsMenu right after
        // already shows Stop.
        running = true;
        runTraceroute();
        invalidateOptionsMenu();
    }

    /**
     * Puts the line in a message with what = 0 and key "_data" for handler. This lets the worker
     * thread add output without touching views. It returns false in every case, and send failures
     * are swallowed.
     */
    public boolean appendOutput(String newoutput) {
        try {
            Message msg = new Message();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("_data", newoutput);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
            String error = "Error 2: " + e.getMessage();
        }
        return false;
    }

    /**
     * Kept only as a reference to the last started worker. Nothing joins or interrupts it, and
     * stopping is done by killing the process.
     */
    Thread workerThread = null;

    /**
     * Clears the collected output, then does all the slow work on a new thread: DNS lookup,
     * copying files, and a shell command that can run up to the timeout. Each step reports through
     * appendOutput. Whatever the outcome, stopTraceroute runs on the UI thread unless the user
     * already stopped the run.
     */
    public void runTraceroute() {
        output = "";

        workerThread = new Thread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                try {
                    running = true;

                    String requestcommand = "%IP% -n -m 30 -q 3 -p 33434";
                    if (customCommandCheck.isChecked()) {
                        requestcommand = customCommandInput.getText().toString().trim();
                    }

                    String hostinput = hostInput.getText().toString().trim();
                    // Resolves a name to an address here on the worker thread, because Android
                    // rejects network calls on the main thread. A literal address passes through
                    // unchanged, and a failed lookup keeps the typed text, so the command still
                    // runs and the tool reports the error.
                    try {
                        hostinput = InetAddress.getByName(hostinput).getHostAddress();
                    } catch (Exception ex) {
                    }

                    requestcommand = requestcommand.replace("%IP%", hostinput);

                    String[] command = new String[]{
                            requestcommand,
                    };
                    appendOutput("Traceroute ('" + requestcommand + "')...");
                    appendOutput("");

                    useRoot = useRootCheck.isChecked();

                    // Only the exec filename and the escaped exec path are used from this result.
                    // The path, including its trailing space handling, becomes the prefix for the
                    // non-ARM traceroute and for killall.
                    DataOther dataOtherBusybox = new NetworkManager(viewTraceroute.this, settings, new DataSaveServers(), new ServerLogger(viewTraceroute.this, settings, new DataSaveServers(), "MySQL Monitor")).createBusyboxExecInfo();
                    execFilename = dataOtherBusybox._exec_filename;
                    execPath = dataOtherBusybox._exec_path_escaped_inclspace;
                    // filesPath is the parent of getFilesDir() plus a separator, where the raw
                    // resource datatoolsmore1 is unpacked into "toolsmore1".
                    filesPath = getFilesDir().getParent() + File.separator;


                    //########## copy files
                    if (!new File(filesPath + "toolsmore1/traceroute").exists() || !new File(filesPath + "toolsmore1/" + DataStatic._version_toolsmore1).exists()) {
                        // Runs when the traceroute binary or the marker file named by
                        // DataStatic._version_toolsmore1 is missing, so a new marker name leads to
                        // a fresh copy. chmod 777 makes both unpacked tools executable.
                        appendOutput("Copying tools more 1 data.");
                        FileUtils.restoreBackup(viewTraceroute.this, R.raw.datatoolsmore1, "toolsmore1", DataStatic._version_toolsmore1);
                        FileUtils.chmod(filesPath + "toolsmore1/traceroute", "777");
                        FileUtils.chmod(filesPath + "toolsmore1/mysql-monitor", "777");
                    }

                    String myArch = "";

                    // Before Lollipop only CPU_ABI exists. Later, SUPPORTED_ABIS[0] is the
                    // preferred ABI. The value is lowercased before the "arm" check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        myArch = Build.CPU_ABI;
                    } else {
                        myArch = Build.SUPPORTED_ABIS[0];
                    }
                    myArch = myArch.toLowerCase();

                    // the bundled traceroute binary is only used on ARM devices
                    String executablePath = filesPath + "toolsmore1/traceroute";
                    // For example, "arm64-v8a" and "armeabi-v7a" keep the bundled binary, while
                    // "x86_64" switches to traceroute under execPath.
                    if (!myArch.contains("arm")) {
                        executablePath = execPath + "traceroute";
                    }

                    for (int i = 0; i < command.length; i++) {
                        command[i] = executablePath + " " + command[i];
                    }

                    appendOutput("Loading...");
                    appendOutput("");

                    // The root flag is read again from the checkbox, and 120000 (1000*60*2) is
                    // passed as the timeout. This call blocks the worker thread until the command
                    // ends, times out, or is stopped.
                    commandResult = ShellCommand.startWithTimeout(command, useRootCheck.isChecked(), true, 1000 * 60 * 2);
                    String error = commandResult.errorMessage;
                    int exitCode = commandResult.exitCode;
                    String ret = commandResult.outputText;

                    // Success needs both no error message and exit code 0. Otherwise the error
                    // text is added to the exit-code line.
                    if (error == null && exitCode == 0) {
                        ret += "\n(Exit code: " + exitCode + ")";
                        appendOutput(ret);
                    } else {
                        ret += "\n(Exit code: " + exitCode + "/ Error: " + error + ")";
                        appendOutput(ret);
                    }

                    // running is false here only if stopTraceroute ran during the command, so the
                    // last line tells a user stop from a normal end.
                    if (running) {
                        appendOutput("Done...");
                    } else {
                        appendOutput("Stopped...");
                    }

                    // On a normal end, cleanup and the menu switch to Copy/Email must happen on
                    // the UI thread. After a user stop, stopTraceroute has already run, so it is
                    // not repeated.
                    if (running) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopTraceroute();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any failure in the steps above lands here. The message is kept in lastError
                    // so the UI-thread runnable can add it, clear running and run the same cleanup
                    // as a normal end.
                    try {
                        lastError = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    running = false;
                                    appendOutput(lastError);
                                    stopTraceroute();
                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * Called from the Stop dialog, from the worker after it finishes, and from the error path. It
     * clears running first so the worker's later checks see the stop. It then runs the kill and
     * the process stop one after the other on the calling thread.
     */
    public void stopTraceroute() {
        running = false;

        try {
            // Built from execPath, so it relies on runTraceroute having set that field. With
            // useRoot as set at launch, it can kill a traceroute started as root.
            String executablePath = execPath + "killall traceroute";

            ShellCommand shellCommand = ShellCommand.start(new String[]{executablePath}, useRoot, true);

            String error = shellCommand.errorMessage;
            int code = shellCommand.exitCode;
            String ret = shellCommand.outputText;
            if (error == null && code == 0) {
                appendOutput("Quit command ok, returned: \"" + ret + "\"");
            } else if (ret.contains("no process killed")) {
                appendOutput("Quit command ok.");
            } else {
                appendOutput("Quit command error: \"" + error + "\" - Exit code: " + code + " - Returned: \"" + ret + "\"");
            }


        } catch (Exception e) {
        }
        // Also stops the process through its ShellCommand handle. Failures, including a null
        // handle before any run, are ignored.
        try {
            commandResult.stopProcess();
        } catch (Exception ex) {
        }
        // running is now false and the options stay hidden, so the rebuilt menu shows Copy and
        // Email.
        invalidateOptionsMenu();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stop (13) goes through handleBack so the user confirms before the process is killed.
        if (item.getItemId() == 14) {
            startRequest();
        } else if (item.getItemId() == 13) {
            handleBack();
        } else if (item.getItemId() == 15) {
            // Before Honeycomb only android.text.ClipboardManager exists. Later versions use
            // ClipData. Both copy output, newest line first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(output);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData data = android.content.ClipData.newPlainText("Traceroute", output);
                clipboard.setPrimaryClip(data);
            }
            try {
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        } else if (item.getItemId() == 16) {
            try {
                // The mail chooser gets an empty recipient, a subject from the app name, and
                // output after two blank lines. The "message/rfc822" type limits the chooser to
                // mail apps, and failures such as no matching app are ignored.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Traceroute");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + output);
                sendIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendIntent, "How to send"));
            } catch (Exception e) {
            }
        } else if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; goto parent activity.
            handleBack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // onPause may already have unbound, and unbinding twice throws
            // IllegalArgumentException. That is why the call is wrapped here and in onPause.
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unbinds on each pause and clears service, so onResume rebinds and onServiceConnected
        // sets it again.
        super.onPause();
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        } catch (Error e) {
        }
        service = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts the service if it has stopped, then rebinds because onPause dropped the
            // binding.
            if (!NetworkUtils.isServiceRunning(this)) {
                try {
                    startService(new Intent(this, serviceAll.class));
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
            if (service == null) {
                try {
                    bindService(new Intent(this, serviceAll.class), serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Created on the first output line and reused afterwards. A new run resets output but keeps
     * this view, so the next line replaces the old text.
     */
    TextView outputView = null;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the activity. Messages from the worker are therefore handled on the UI thread, where
     * views may be changed.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            try {
                //update view
                if (msg.what == 0) {
                    String data = msg.getData().getString("_data");
                    // New text goes in front. Example: with output empty, lines "A", "" and "B"
                    // give "A\n", then "\nA\n", then "B\n\nA\n", so the latest line is on top.
                    output = data + "\n" + output;


                    if (outputView == null) {
                        outputView = uiBuilder.createTextView(viewTraceroute.this, output);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // Selectable text exists from Honeycomb on. Older versions show the
                            // output read-only and rely on the Copy menu.
                            outputView.setTextIsSelectable(true);
                        }
                        outputLayout.addView(outputView);
                    } else {
                        outputView.setText(output);
                    }

                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Rebuilds the whole profile area from storage each time it is called. The old views go and
     * new ones replace them, including the spinner, the name field and both buttons, so any text
     * typed in the name field is lost.
     */
    public void refreshProfiles() {
        profileLayout.removeAllViews();

        ArrayList<String> profileNamesTemp = new ArrayList<String>();
        ArrayList<String> profileIdsTemp = new ArrayList<String>();

        // The "" id marks "no profile selected". The spinner listener, SaveProfileListener and
        // RemoveProfileListener all test for it.
        profileNamesTemp.add("--Select--");
        profileIdsTemp.add("");

        // profiles keeps every loaded profile of all types. Only the list shown is filtered, so
        // saving writes back the other types unchanged.
        profiles = DataSaveUtils.loadProfiles(this);
        for (DataSaveProfiles profile : profiles) {
            if (profile.general_profiletype.equals(this.profileType)) {
                profileNamesTemp.add(profile.general_name);
                profileIdsTemp.add(profile.general_uniqueid);
            }
        }

        profileNames = profileNamesTemp.toArray(new String[0]);
        profileIds = profileIdsTemp.toArray(new String[0]);

        profileLayout.addView(uiBuilder.createSectionHeader(this, "Saved profiles"));

        profileSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The remove button may not exist yet, because the buttons are built after the
                // spinner in refreshProfiles.
                if (profileIds[pos].equals("")) {
                    if (removeButton != null) {
                        try {
                            removeButton.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                    return;
                }

                // Finds the selected profile by type and id and copies its fields into the inputs.
                // Setting the custom-command box through setChecked shows or hides the command
                // field through its listener.
                for (DataSaveProfiles profile : profiles) {
                    if (profile.general_profiletype.equals(profileType)) {
                        if (profile.general_uniqueid.equals(profileIds[pos])) {
                            try {
                                profileNameInput.setText(profile.general_name);
                            } catch (Exception e) {
                            }
                            try {
                                removeButton.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }

                            hostInput.setText(profile._traceroute_host);
                            useRootCheck.setChecked(profile._traceroute_useroot);
                            customCommandCheck.setChecked(profile._traceroute_usecustomcommand);
                            customCommandInput.setText(profile._traceroute_customcommand);
                            break;
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        profileLayout.addView(profileSpinner);

        // The sentinel is always at index 0, so this selects the first entry and the form starts
        // with no profile chosen.
        for (int i = 0; i < profileIds.length; i++) {
            if (profileIds[i].equals("")) {
                profileSpinner.setSelection(i);
                break;
            }
        }


        // A new, empty name field replaces the old one on each refresh, so saveProfile writes the
        // name back after refreshing.
        profileNameInput = uiBuilder.createEditText(this, "");
        profileLayout.addView(profileNameInput);

        RelativeLayout buttons = uiBuilder.createRelativeLayout(this);
        saveButton = uiBuilder.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveProfileListener());
        RelativeLayout.LayoutParams saveButtonLayout = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        saveButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(saveButtonLayout);

        removeButton = uiBuilder.createRelativeButton(this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveProfileListener());
        RelativeLayout.LayoutParams removeButtonLayout = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        removeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(removeButtonLayout);

        buttons.addView(saveButton);
        buttons.addView(removeButton);

        profileLayout.addView(buttons);

        // Hidden until the spinner listener selects a real profile.
        removeButton.setVisibility(View.GONE);
    }

    /**
     * With "--Select--" chosen, saves a new profile unless a profile of this type already has the
     * name. With a profile chosen, asks whether to overwrite it or add a new one.
     */
    final class SaveProfileListener implements View.OnClickListener {
        public void onClick(View v) {
            if (profileNameInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewTraceroute.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            //check if is already selected, then show options
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {

                //create new
                //check if not already same name
                boolean isOk = false;
                // isOk becomes true when a same-type profile already has the typed name, and then
                // saving is refused.
                for (DataSaveProfiles profile : profiles) {
                    if (profile.general_profiletype.equals(profileType)) {
                        if (profile.general_name.equals(profileNameInput.getText().toString().trim())) {
                            isOk = true;
                            break;
                        }
                    }
                }
                if (isOk) {
                    NetworkUtils.showAlert(viewTraceroute.this, "Information", "There is already another profile with the same name.");
                } else {
                    saveProfile();
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(viewTraceroute.this)
                        .setTitle("Overwrite")
                        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                        .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Overwrite refuses only when a different same-type profile has
                                // the name. Keeping the selected profile's own name is allowed.
                                for (DataSaveProfiles other : profiles) {
                                    if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameInput.getText().toString().trim())) {
                                        NetworkUtils.showAlert(viewTraceroute.this, "Information", "There is already another profile with the same name.");
                                        return;
                                    }
                                }
                                // Removes the selected profile from memory only. saveProfile then
                                // adds the replacement, with new ids, and saves the list. The old
                                // profile's ids are not reused.
                                for (Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                                    DataSaveProfiles profile = iter.next();
                                    if (profile.general_profiletype.equals(profileType)) {
                                        if (profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                                            iter.remove();
                                        }
                                    }
                                }
                                saveProfile();
                            }
                        })
                        .setNegativeButton("New", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // saveProfile runs its own name check, so choosing New without
                                // changing the name of the selected profile only shows the
                                // duplicate message.
                                saveProfile();
                            }
                        })
                        .setCancelable(true)
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Rejects a name already used by a same-type profile. Otherwise it builds a profile from the
     * current inputs, with ids from DataSaveUtils based on the existing list, adds it, writes the
     * list and rebuilds the profile UI.
     */
    public void saveProfile() {
        //check if not already same name
        boolean isOk = false;
        for (DataSaveProfiles profile : profiles) {
            if (profile.general_profiletype.equals(profileType)) {
                if (profile.general_name.equals(profileNameInput.getText().toString().trim())) {
                    isOk = true;
                    break;
                }
            }
        }
        if (isOk) {
            NetworkUtils.showAlert(viewTraceroute.this, "Information", "There is already another profile with the same name.");
            return;
        }

        DataSaveProfiles profile = new DataSaveProfiles();
        profile.general_profiletype = profileType;
        profile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        profile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        profile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        profile.general_name = profileNameInput.getText().toString().trim();

        //all details
        profile._traceroute_host = hostInput.getText().toString().trim();
        profile._traceroute_useroot = useRootCheck.isChecked();
        profile._traceroute_usecustomcommand = customCommandCheck.isChecked();
        profile._traceroute_customcommand = customCommandInput.getText().toString().trim();

        // The list is changed in memory and saved in full. refreshProfiles then reloads it from
        // storage, which keeps the spinner arrays in step with what was written.
        profiles.add(profile);
        DataSaveUtils.saveProfiles(this, profiles);

        // After the refresh the spinner is back on "--Select--", while the saved name is written
        // back into the new name field.
        refreshProfiles();
        try {
            profileNameInput.setText(profile.general_name);
        } catch (Exception e) {
        }

        try {
            Toast.makeText(this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the same-type profile whose id matches the spinner's selection, saves the whole list
     * and rebuilds the profile UI. With "--Select--" chosen, it only hides the button.
     */
    final class RemoveProfileListener implements View.OnClickListener {
        public void onClick(View v) {
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
                return;
            }
            // The iterator's remove is used so the list can change during the loop without a
            // ConcurrentModificationException.
            for (Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                DataSaveProfiles profile = iter.next();
                if (profile.general_profiletype.equals(profileType)) {
                    if (profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                        iter.remove();
                    }
                }
            }
            DataSaveUtils.saveProfiles(viewTraceroute.this, profiles);

            refreshProfiles();
            try {
                Toast.makeText(viewTraceroute.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }
}
