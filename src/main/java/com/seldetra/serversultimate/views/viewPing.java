/*
 * Provides a ping screen: a form for host, timeout, repeat count and packet size, a result pane,
 * and a row for saving and reloading those form values as named profiles. startPing checks the
 * fields, swaps the form for the result pane and calls runPing. runPing does the ping on a worker
 * thread and sends each output line through appendOutput to the Handler, which adds it to output
 * and the result TextView on the main thread. The pinging flag and formLayout's visibility
 * together decide which menu actions appear and what the back action does. Profiles live in one
 * shared list loaded through DataSaveUtils, filtered by profileType, and rebuilt into the spinner
 * after every save or removal.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.ping.PingReply;
import com.seldetra.serversultimate.ping.PingResult;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Iterator;

public class viewPing extends AppCompatActivity {
    ViewFactory viewBuilder = new ViewFactory();
    /**
     * Set by serviceConnection once the bind completes and cleared on disconnect; onResume skips
     * rebinding while it is non-null.
     */
    serviceAll service = null;
    /**
     * Taken from saved state, else from the launching intent's extras, else a fresh instance, in
     * that order of precedence in onCreate.
     */
    DataSaveSettings settings = null;
    /**
     * True from startPing until stopPing. It drives the menu, the back confirmation and whether
     * the transcript ends with Done or Stopped.
     */
    boolean pinging = false;

    /**
     * Tag written into profiles saved here. Only profiles with this type are listed, matched or
     * removed, so profiles of other types in the same store are kept as they are.
     */
    String profileType = "viewPing";
    LinearLayout profilesLayout;
    LinearLayout formLayout;
    LinearLayout resultLayout;
    LinearLayout outputLayout;
    Button saveButton;
    Button removeButton;
    EditText profileNameInput;
    Spinner profileSpinner;
    /**
     * Parallel with profileIds: index i of both arrays describes spinner entry i, and entry 0 is
     * the placeholder whose id is empty.
     */
    String profileNames[];
    String profileIds[];
    /**
     * Every stored profile of all types, as loaded in buildProfileUi. Saves and removals edit this
     * list and then write it back whole.
     */
    ArrayList<DataSaveProfiles> profiles;

    //ping
    EditText urlInput;
    EditText timeoutInput;
    EditText repeatInput;
    EditText bytesInput;

    /**
     * Binding only fills in the service reference. The bind is started in onCreate and onResume
     * and released in onPause and onDestroy.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            com.seldetra.serversultimate.serviceAll.LocalBinder b = (com.seldetra.serversultimate.serviceAll.LocalBinder) binder;
            service = b.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    /**
     * Safe to call from the worker thread. The text travels in a Message bundle under the key
     * _data with what 0, and the Handler does the view update on the thread it was created on.
     * Both paths return false.
     */
    public boolean appendOutput(String temp) {
        Thread current = Thread.currentThread();
        if (current != pingThread && current != getMainLooper().getThread())
            return false;
        try {
            Message msg = new Message();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("_data", temp);
            msg.setData(bundle);
            handler.sendMessage(msg);
            return false;
        } catch (Exception ex) {
            temp = "Error 2: "+ex.getMessage();
            return false;
        }
    }

    /**
     * Has three outcomes. While pinging, it asks before stopping. When the result pane is showing,
     * it returns to the form and rebuilds the menu for the form. When the form is showing, it
     * closes the activity.
     */
    public void handleBack() {
        if (pinging) {
            new AlertDialog.Builder(viewPing.this)
                    .setTitle("Stop")
                    .setMessage("Are you sure you want to stop the request?")
                    .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopPing();
                        }
                    })
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).
                    setCancelable(true).create().show();
        } else {
            if (formLayout.getVisibility() == View.GONE) {
                resultLayout.setVisibility(View.GONE);
                formLayout.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
                getSupportActionBar().setSubtitle(null);
            } else {
                finish();
            }
        }
    }

    public void startPing() {
        // Each field is checked only for being blank after trimming. Text that is not blank but
        // won't parse as a number falls back to the defaults in runPing.
        if (urlInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewPing.this, "Error", "You need to enter a valid URL.");
            return;
        } else if (timeoutInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewPing.this, "Error", "You need to enter a valid timeout.");
            return;
        } else if (repeatInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewPing.this, "Error", "You need to enter a valid repeat amount.");
            return;
        } else if (bytesInput.getText().toString().trim().equals("")) {
            NetworkUtils.showAlert(viewPing.this, "Error", "You need to enter a valid amount of bytes.");
            return;
        }

        // The form is hidden and pinging set before the menu is rebuilt, so the rebuilt menu
        // offers Stop.
        formLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        pinging = true;
        runPing();
        invalidateOptionsMenu();
    }


    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Starting the service as well as binding it keeps it running after this activity unbinds.
        if (!NetworkUtils.isServiceRunning(viewPing.this)) {
            startService(new Intent(viewPing.this, serviceAll.class));
        }

        try {
            if (getIntent().getExtras() != null)
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch (Exception ex) {
        }

        // Saved state is read after the intent, so on recreation it wins. A failed cast in either
        // read is ignored and leaves the earlier value.
        if (savedInstanceState != null) {
            try {
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {
            }
        }

        if (settings == null)
            settings = new DataSaveSettings();

        // The reference arrives later through serviceConnection, so service stays null for the
        // rest of onCreate.
        if (service == null) {
            try {
                Intent intent = new Intent(viewPing.this, serviceAll.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
            } catch (Error e) {
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(viewPing.this) + "Ping");
        getSupportActionBar().setSubtitle(null);

        setSupportProgressBarIndeterminateVisibility(false);

        // Builds the nesting top, then topscroll, scroll and scroller. The form and result layouts
        // both sit inside scroller, with padding of 10 dp on the sides.
        LinearLayout topscroll = viewBuilder.createVerticalLayout(viewPing.this);
        ScrollView scroll = viewBuilder.createScrollView(viewPing.this);
        LinearLayout scroller = viewBuilder.createVerticalLayout(viewPing.this);
        scroller.setPadding(NetworkUtils.dpToPx(viewPing.this, 10), 0, NetworkUtils.dpToPx(viewPing.this, 10), 0);
        scroll.addView(scroller);
        topscroll.addView(scroll);

        LinearLayout top = viewBuilder.createVerticalLayout(viewPing.this);
        top.addView(topscroll);

        /* root */
        profilesLayout = viewBuilder.createVerticalLayout(viewPing.this);
        // profilesLayout sits at the top of the form, and outputLayout inside the result pane, so
        // each pane shows only its own part.
        formLayout = viewBuilder.createVerticalLayout(viewPing.this);
        resultLayout = viewBuilder.createVerticalLayout(viewPing.this);
        outputLayout = viewBuilder.createVerticalLayout(viewPing.this);

        /* profiles layout */
        formLayout.addView(profilesLayout);

        /* form */
        formLayout.addView(viewBuilder.createSpacer(viewPing.this));
        /* - url */
        formLayout.addView(viewBuilder.createTextView(viewPing.this, "URL"));
        urlInput = viewBuilder.createEditText(viewPing.this, "");
        formLayout.addView(urlInput);
        formLayout.addView(viewBuilder.createSpacer(viewPing.this));
        /* - timeout */
        formLayout.addView(viewBuilder.createTextView(viewPing.this, "Timeout (ms)"));
        // The defaults of 5000 ms, 2 repeats and 32 bytes, each limited to 1 to 999999, match the
        // fallbacks used when parsing in runPing and saveProfile.
        timeoutInput = viewBuilder.createRangeIntEdit(viewPing.this, 5000, 1, 999999);
        formLayout.addView(timeoutInput);
        formLayout.addView(viewBuilder.createSpacer(viewPing.this));
        /* - repeat */
        formLayout.addView(viewBuilder.createTextView(viewPing.this, "Repeat"));
        repeatInput = viewBuilder.createRangeIntEdit(viewPing.this, 2, 1, 999999);
        formLayout.addView(repeatInput);
        formLayout.addView(viewBuilder.createSpacer(viewPing.this));
        /* - bytes */
        formLayout.addView(viewBuilder.createTextView(viewPing.this, "Bytes"));
        bytesInput = viewBuilder.createRangeIntEdit(viewPing.this, 32, 1, 999999);
        formLayout.addView(bytesInput);
        formLayout.addView(viewBuilder.createSpacer(viewPing.this));


        /* form output */
        resultLayout.addView(outputLayout);

        /* root */
        scroller.addView(formLayout);
        scroller.addView(resultLayout);
        // Only the form shows at start; startPing and handleBack swap the two panes.
        resultLayout.setVisibility(View.GONE);

        /* display the view */
        setContentView(top);

        // This has to run after the inputs exist, because picking a saved profile writes into
        // urlInput and the three number fields.
        buildProfileUi();
    }

    /**
     * Item ids 13 to 16 are matched in onOptionsItemSelected. Stop shows while pinging, Start
     * shows on the form, and Copy and Email show on a finished result pane.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //start/stop
        if (pinging) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Stop").setIcon(R.drawable.icon_menu_stop_dark), 5);
        } else if (formLayout.getVisibility() != View.GONE) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Start").setIcon(R.drawable.icon_menu_play_dark), 5);
        } else {
            //copy
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
            //email
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), 5);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // The binding may already be released in onPause, and unbinding a connection that is
            // not bound throws, so any failure here is ignored.
            unbindService(serviceConnection);
        } catch (Exception ex) {
        } catch (Error ex) {
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            startPing();
            return true;
        } else if (item.getItemId() == 14) {
            // Stop goes through handleBack, so it gets the same confirmation dialog as the back
            // key.
            handleBack();
            return true;
        } else if (item.getItemId() == 15) {
            // Before API 11 only the text clipboard manager exists; later levels store a ClipData
            // labelled Ping holding the whole transcript.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(output);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Ping", output);
                clipboard.setPrimaryClip(clip);
            }
            try {
                Toast.makeText(viewPing.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
            return true;
        } else if (item.getItemId() == 16) {
            try {
                // The recipient is left blank for the user to fill in. The chooser offers any app
                // that handles message/rfc822, with the transcript after two blank lines.
                String sendto = "";
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendto});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(viewPing.this, "") + " - Ping");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + output);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "How to send"));
            } catch (Exception ex) {
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the bind in onResume. The service reference is cleared below, so
            // onResume binds again.
            unbindService(serviceConnection);
        } catch (Exception ex) {
        } catch (Error er) {
        }
        service = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The service is restarted if it stopped while the activity was in the background.
            if (!NetworkUtils.isServiceRunning(this)) {
                try {
                    startService(new Intent(this, serviceAll.class));
                } catch (Exception ex) {
                } catch (Error e) {
                }
            }
            if (service != null)
                return;
            try {
                bindService(new Intent(this, serviceAll.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
            } catch (Error e) {
            }
        } catch (Exception e) {
        }
    }

    /* functions */
    Thread pingThread = null;
    /**
     * Written by the worker thread and read by the runnable it posts, which is how the exception
     * text reaches the UI thread.
     */
    String errorMessage = "";

    /**
     * Clears the transcript and starts a new thread on each call. resultView is kept from any
     * earlier run, so the first new line replaces its old text.
     */
    public void runPing() {
        output = "";
        pingThread = new Thread(new Runnable() {
            public void run() {
                final Thread self = Thread.currentThread();
                try {
                    pinging = true;

                    //get data
                    int timeout = 5000;
                    try {
                        timeout = Integer.parseInt(timeoutInput.getText().toString().trim());
                    } catch (Exception ex) {
                    }
                    int repeat = 2;
                    try {
                        repeat = Integer.parseInt(repeatInput.getText().toString().trim());
                    } catch (Exception ex) {
                    }
                    int bytes = 32;
                    try {
                        bytes = Integer.parseInt(bytesInput.getText().toString().trim());
                    } catch (Exception ex) {
                    }

                    //message
                    appendOutput("Requesting ping ('" + urlInput.getText().toString().trim() + "' - '" + timeout + "' - '" + repeat + "' - '" + bytes + "')...");
                    //message
                    appendOutput("Please wait...");

                    //request
                    com.seldetra.serversultimate.ping.PingConfig.PingRequest pingRequest = new com.seldetra.serversultimate.ping.PingConfig.PingRequest();
                    pingRequest.setAddress(urlInput.getText().toString().trim());
                    pingRequest.setTimeout(timeout);
                    pingRequest.setCount(repeat);
                    pingRequest.setPacketSize(bytes);

                    // Blocks this worker thread until the ping returns; the call asks for the UNIX
                    // format.
                    PingResult pingResult = com.seldetra.serversultimate.ping.Pinger.ping(pingRequest.build(), com.seldetra.serversultimate.ping.Pinger.PingFormat.UNIX);
                    //message
                    appendOutput("");
                    // Any failure while reading the summary ends the whole block quietly, and the
                    // lines already sent stay in the transcript.
                    try {
                        appendOutput("**Average**");
                        //message
                        appendOutput("TTL: "+pingResult.getTtl());
                        //message
                        appendOutput("RTT Minimum: "+pingResult.getRttMin());
                        //message
                        appendOutput("Received: "+pingResult.getReceived());
                        //message
                        appendOutput("");
                        // Each reply has its own catch, so one failing reply is skipped and the
                        // loop moves on to the next.
                        for(PingReply pingReply : pingResult.getReplies()) {
                            try {
                                //message
                                appendOutput("");
                                //message
                                appendOutput("**Ping "+pingReply.getSequence()+"**");
                                //message
                                appendOutput("TTL: "+pingReply.getTtl());
                                //message
                                appendOutput("Time: "+pingReply.getTime());
                            } catch(Exception ex2) {} catch(Error er2) {}
                        }
                    } catch(Exception ex2) {} catch(Error er2) {}


                    //message
                    appendOutput("");
                    // This is the only place the thread reads the flag. Done is printed if it is
                    // still set; Stopped is printed if stopPing cleared it while the ping ran.
                    if (pinging)
                        appendOutput("Done...");
                    else {
                        appendOutput("Stopped...");
                    }

                    //destroy process
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (self != pingThread)
                                return;
                            try {
                                stopPing();
                            } catch(Exception ex) {} catch(Error er) {}
                        }
                    });

                } catch (Exception e) {
                    // An exception anywhere outside the inner catches lands here. The message
                    // line, the cleared flag and the menu rebuild all happen together on the UI
                    // thread.
                    errorMessage = "Error: "+e.getMessage();
                    try {
                        //message
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (self != pingThread)
                                    return;
                                try {
                                    pinging = false;
                                    appendOutput(errorMessage);
                                    stopPing();
                                } catch(Exception ex) {} catch(Error er) {}
                            }
                        });
                    } catch (Exception ex) {
                    } catch (Error er) {
                    }
                } catch (Error er) {
                }
            }
        });
        pingThread.start();
    }

    /**
     * Clears the flag and rebuilds the menu. The result pane stays visible, so the menu then
     * offers Copy and Email.
     */
    public void stopPing() {
        pinging = false;
        invalidateOptionsMenu();
    }

    /**
     * The whole transcript so far. Each message adds a newline before its line, so the text starts
     * with a newline.
     */
    String output = "";
    TextView resultView = null;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    String data = msg.getData().getString("_data");
                    output += "\n" + data;
                    if (resultView == null) {
                        resultView = viewBuilder.createTextView(viewPing.this, output);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            resultView.setTextIsSelectable(true);
                        outputLayout.addView(resultView);
                    } else {
                        resultView.setText(output);
                    }
                }
            } catch (Exception ex) {
            } catch (Error er) {
            }
        }
    };

    /* functions: profiles */
    public void buildProfileUi() {
        // Clears the old row so that repeated calls after a save or removal don't stack extra
        // spinners and buttons.
        this.profilesLayout.removeAllViews();
        ArrayList<String> local_profilenames = new ArrayList<String>();
        ArrayList<String> local_profileids = new ArrayList<String>();

        // The placeholder entry keeps position 0 in both arrays, and its empty id marks "no
        // profile".
        local_profilenames.add("--Select--");
        local_profileids.add("");

        profiles = DataSaveUtils.loadProfiles(this);
        for (DataSaveProfiles profile : profiles) {
            // Only profiles whose type equals profileType become spinner entries.
            if (profile.general_profiletype.equals(profileType)) {
                local_profilenames.add(profile.general_name);
                local_profileids.add(profile.general_uniqueid);
            }
        }

        profileNames = local_profilenames.toArray(new String[]{});
        profileIds = local_profileids.toArray(new String[]{});

        /* spinner chooser */
        this.profilesLayout.addView(viewBuilder.createTextView(this, "Saved profiles"));

        /* spinner */
        this.profileSpinner = new Spinner(this);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.profileNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.profileSpinner.setAdapter(spinnerArrayAdapter);
        this.profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Picking the placeholder hides Remove and leaves the form as it is.
                if (profileIds[position].equals("")) {
                    //no selected, disable the delete button
                    if (removeButton != null)
                        try {
                            removeButton.setVisibility(View.GONE);
                        } catch (Exception ex) {
                        }
                    return;
                }

                // Looks up the stored profile by id and copies its name and four ping values into
                // the form; the first match wins.
                for (DataSaveProfiles profile : profiles) {
                    if (!profile.general_profiletype.equals(profileType))
                        continue;
                    if (!profile.general_uniqueid.equals(profileIds[position]))
                        continue;

                    try {
                        profileNameInput.setText(profile.general_name);
                    } catch (Exception ex) {
                    }
                    try {
                        removeButton.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }

                    //site
                    urlInput.setText(profile._ping_url);
                    //site
                    timeoutInput.setText("" + profile._ping_timeout);
                    //site
                    repeatInput.setText("" + profile._ping_repeat);
                    //site
                    bytesInput.setText("" + profile._ping_bytes);

                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.profilesLayout.addView(this.profileSpinner);
        // The placeholder is always index 0, so this selects it, and a rebuild doesn't load any
        // profile into the form.
        for (int i = 0; i < this.profileIds.length; i++) {
            if (this.profileIds[i].equals("")) {
                this.profileSpinner.setSelection(i);
                break;
            }
        }

        /* will enter text to save for */
        this.profileNameInput = viewBuilder.createEditText(this, "");
        this.profilesLayout.addView(this.profileNameInput);

        /* save button */
        RelativeLayout d3 = viewBuilder.createRelativeLayout(this);

        saveButton = viewBuilder.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveProfileListener());
        // The cast needs createButton to have given the button RelativeLayout params. The rules
        // put Save on the left edge and Remove on the right edge of d3.
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(lp2);

        removeButton = viewBuilder.createRelativeButton(this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveProfileListener());
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(lp3);

        d3.addView(saveButton);
        d3.addView(removeButton);
        this.profilesLayout.addView(d3);

        // Remove stays hidden until onItemSelected sees a real profile.
        this.removeButton.setVisibility(View.GONE);
    }

    final class SaveProfileListener implements View.OnClickListener {
        SaveProfileListener() {
        }

        @Override
        public void onClick(View v) {
            // A blank name stops the save before any list is touched.
            if (profileNameInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewPing.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            // With the placeholder selected, a name already used by a ping profile is refused
            // before saveProfile runs, which then makes the same check again.
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                //new
                for (DataSaveProfiles profile : profiles) {
                    if (!profile.general_profiletype.equals(profileType))
                        continue;
                    if (!profile.general_name.equals(profileNameInput.getText().toString().trim()))
                        continue;
                    //currently existing
                    NetworkUtils.showAlert(viewPing.this, "Information", "There is already another profile with the same name.");
                    return;
                }

                saveProfile();
            } else {
                //existing
                new AlertDialog.Builder(viewPing.this)
                        .setTitle("Overwrite")
                        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                        .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Drops the selected profile from the in-memory list first. That
                                // lets saveProfile reuse its name: saving "a" over a selected "a"
                                // passes the duplicate check because the old entry is gone.
                                String selectedId = profileIds[profileSpinner.getSelectedItemPosition()];
                                for (DataSaveProfiles other : profiles) {
                                    if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(selectedId) && other.general_name.equals(profileNameInput.getText().toString().trim())) {
                                        NetworkUtils.showAlert(viewPing.this, "Information", "There is already another profile with the same name.");
                                        return;
                                    }
                                }
                                Iterator<DataSaveProfiles> itr = profiles.iterator();
                                while (itr.hasNext()) {
                                    DataSaveProfiles profile = itr.next();
                                    if (!profile.general_profiletype.equals(profileType))
                                        continue;
                                    if (!profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
                                        continue;
                                    itr.remove();
                                }
                                saveProfile();
                            }
                        })
                        .setNegativeButton("New", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // New keeps the selected profile, so saveProfile refuses the save
                                // unless the name field was changed.
                                saveProfile();
                            }
                        }).
                        setCancelable(true).create().show();
            }
        }
    }

    final class RemoveProfileListener implements View.OnClickListener {
        RemoveProfileListener() {
        }

        @Override
        public void onClick(View v) {
            // Remove should only be visible for a real profile, but an empty id is still checked
            // and the button hidden again.
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
                return;
            }

            // Every ping profile with the selected id is removed; profiles of other types are kept
            // even if they share that id.
            Iterator<DataSaveProfiles> itr = profiles.iterator();
            while (itr.hasNext()) {
                DataSaveProfiles profile = itr.next();
                if (!profile.general_profiletype.equals(profileType))
                    continue;
                if (!profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
                    continue;
                itr.remove();
            }

            // Writes the whole list back, then rebuilds the spinner, which returns to the
            // placeholder and hides Remove.
            DataSaveUtils.saveProfiles(viewPing.this, profiles);

            buildProfileUi();
            try {
                Toast.makeText(viewPing.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        }
    }

    public void saveProfile() {
        for (DataSaveProfiles existing : profiles) {
            // Names are compared exactly after trimming and only against ping profiles, so "Lab"
            // and "lab" count as different names.
            if (existing.general_profiletype.equals(profileType) && existing.general_name.equals(profileNameInput.getText().toString().trim())) {
                //currently existing
                NetworkUtils.showAlert(viewPing.this, "Information", "There is already another profile with the same name.");
                return;
            }
        }

        DataSaveProfiles profile;
        int timeout = 5000;
        try {
            // Unlike runPing, these texts are not trimmed, so a value with surrounding spaces
            // fails to parse and the default is stored.
            timeout = Integer.parseInt(timeoutInput.getText().toString());
        } catch (Exception ex) {
        }
        int repeat = 2;
        try {
            repeat = Integer.parseInt(repeatInput.getText().toString());
        } catch (Exception ex) {
        }
        int bytes = 32;
        try {
            bytes = Integer.parseInt(bytesInput.getText().toString());
        } catch (Exception ex) {
        }

        //new
        profile = new DataSaveProfiles();

        profile.general_profiletype = profileType;
        // The three ids are computed from the current list before the new profile is added to it.
        profile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        profile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        profile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        profile.general_name = profileNameInput.getText().toString().trim();

        //config
        profile._ping_url = urlInput.getText().toString().trim();
        profile._ping_timeout = timeout;
        profile._ping_repeat = repeat;
        profile._ping_bytes = bytes;

        //save it
        profiles.add(profile);

        // The new profile is added to the shared list and the whole list is saved, including
        // profiles of other types.
        DataSaveUtils.saveProfiles(viewPing.this, profiles);

        // The rebuild replaces the name field with an empty one, so the saved name is put back for
        // a follow-up overwrite.
        buildProfileUi();
        try {
            profileNameInput.setText(profile.general_name);
        } catch (Exception ex) {
        }
        try {
            Toast.makeText(viewPing.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }
}
