/*
 * An Android screen that imports a serialized export file into the running background service. It
 * can import managed servers, remote control servers and app settings. onCreate builds one
 * scrolling column that holds both an options form and a progress log, restores the checkbox
 * choices from PrefsStore, and binds to serviceAll. The file chooser fills the path field, and
 * refreshSections then shows only the sections the chosen file can supply. The Start menu item
 * runs startImport and runImport on a worker thread, which edits the service's lists and writes
 * progress through addLog and messageHandler. The shared importing flag lets the UI stop that
 * thread between items, and leaveImport saves the checkbox choices when the screen closes.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The form (fileSection) and the log (progressSection) share one scrolling column and are swapped
 * by visibility, not by separate screens, so the back key and menu logic decide which one is
 * current by checking fileSection's visibility.
 */
public class viewImport extends androidx.appcompat.app.AppCompatActivity {

    /**
     * serversOptions holds the two sub-options and is hidden whenever importServersBox is
     * unchecked. The remote control group below follows the same pattern.
     */
    LinearLayout serversSection;
    LinearLayout serversOptions;
    CheckBox importServersBox, removeAllServersBox, overwriteServersBox;

    LinearLayout settingsSection;
    LinearLayout settingsOptions;
    CheckBox importSettingsBox;

    LinearLayout remoteControlSection;
    LinearLayout remoteControlOptions;
    CheckBox importRemoteControlBox, removeAllRemoteControlBox, overwriteRemoteControlBox;

    /**
     * fileSection and progressSection are both children of the same parent, and at any time only
     * one of them is visible. logLayout lives inside progressSection and collects the log lines.
     */
    LinearLayout fileSection, progressSection, logLayout;

    /**
     * Saves and restores the checkbox states under the "import_*" keys. They are read in onCreate
     * and written only when leaveImport finishes the activity.
     */
    PrefsStore settings;
    /**
     * The field is disabled, so its text comes only from the intent data (initialPath) or from the
     * file chooser. Both runImport and refreshSections read the import path from here.
     */
    EditText filePathEdit;

    ViewFactory viewFactory = new ViewFactory();

    /**
     * Supplies the file-picking dialog. Its filePaths list is indexed by the same position as the
     * rows of its mainList.
     */
    ServerBrowser fileChooser = new ServerBrowser();

    /**
     * Set by serviceConnection once the bind completes, and null until then. runImport aborts with
     * a log line if it is still null when the import starts.
     */
    serviceAll service = null;
    /**
     * onCreate fills this from the intent extras first. If savedInstanceState is non-null, its
     * "_DataSaveSettings" value replaces that result, and a new DataSaveSettings is used when both
     * end up null.
     */
    DataSaveSettings dataSettings = null;

    /**
     * This flag is read and written by both the UI thread and the import thread. The import loops
     * check it after each item so they can stop early, and onCreateOptionsMenu uses it to choose
     * between the Stop and Start items.
     */
    boolean importing = false;

    /**
     * Comes from the launching intent's data URI path, and is reset to blank in onCreate when no
     * file exists at that path.
     */
    String initialPath = "";

    // Adds log lines to the top of the progress view on the UI thread
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only what == 0 is handled, which is the code addLog sends, and the text travels
                // under the "_data" key. Any exception is swallowed, so a line that fails to
                // display is dropped silently.
                if (msg.what == 0) {
                    String line = msg.getData().getString("_data");
                    logLayout.addView(viewFactory.createTextView(viewImport.this, line), 0);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * This can be called from the worker thread. It never touches views itself; it posts a message
     * to messageHandler, which was created with the activity and so runs its handleMessage on the
     * main looper.
     */
    public boolean addLog(String msg) {
        try {
            Message msgObj = new Message();
            msgObj.what = 0;
            Bundle data = new Bundle();
            data.putString("_data", msg);
            msgObj.setData(data);
            messageHandler.sendMessage(msgObj);
        } catch (Exception e) {
            try {
                String ll = "Error 2: " + e.getMessage();
            } catch (Exception e2) {

            }
        }
        // The result is always false, whether or not the message was posted.
        return false;
    }

    /**
     * Handles back, home and Stop, with three cases. During an import it asks for confirmation; on
     * the finished log view it returns to the form; on the form it saves the choices and closes.
     */
    public void leaveImport() {
        try {
            if (importing) {

                // Choosing Stop only clears the importing flag through stopImport. The worker
                // thread notices the flag at its next check, so the item currently being imported
                // still completes.
                new AlertDialog.Builder(this)
                        .setTitle("Stop")
                        .setMessage("Are you sure you want to stop the import?")
                        .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                stopImport();
                            }
                        })
                        .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {

                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
            } else if (fileSection.getVisibility()==View.GONE) {
                // This is reached after an import has ended while the log is still showing. It
                // swaps back to the form and rebuilds the menu so Start reappears, instead of
                // closing the screen.
                progressSection.setVisibility(View.GONE);
                fileSection.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
                getSupportActionBar().setSubtitle(null);
            } else {
                // The checkbox choices are persisted only on this path, just before finish().
                // Leaving the screen any other way does not save them.
                settings.putBoolean("import_doservers", importServersBox.isChecked());
                settings.putBoolean("import_doservers_removeallfirst", removeAllServersBox.isChecked());
                settings.putBoolean("import_doservers_overwriteexisting", overwriteServersBox.isChecked());

                settings.putBoolean("import_dorcservers", importRemoteControlBox.isChecked());
                settings.putBoolean("import_dorcservers_removeallfirst", removeAllRemoteControlBox.isChecked());
                settings.putBoolean("import_dorcservers_overwriteexisting", overwriteRemoteControlBox.isChecked());

                settings.putBoolean("import_dosettings", importSettingsBox.isChecked());

                finish();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Clears the previous log, swaps to the progress view, and starts the worker thread. It is
     * called only from the Start menu item.
     */
    public void startImport() {
        try {

            logLayout.removeAllViews();
            fileSection.setVisibility(View.GONE);
            progressSection.setVisibility(View.VISIBLE);

            // The flag is set before the thread starts, so the menu rebuilt below already shows
            // Stop rather than Start.
            importing = true;
            runImport();
        } catch (Exception e) {

        }
        // This sits outside the try so the menu is rebuilt even if one of the view steps above
        // throws.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        leaveImport();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, and the theme must be
        // applied before super.onCreate so that it takes effect for this activity.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Starting the service, not just binding to it, keeps it running after this screen unbinds
        // in onPause or onDestroy.
        if (!NetworkUtils.isServiceRunning(this))
            startService(new Intent(this, serviceAll.class));

        // A launch without data makes getData() return null, and the resulting exception leaves
        // initialPath blank.
        try {initialPath = getIntent().getData().getPath();} catch (Exception e) {}
        if (!FileUtils.fileExists(initialPath))
            initialPath = "";

        settings = new PrefsStore(this);

        try {
            if (getIntent().getExtras()!=null)
                dataSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch (Exception e) {}

        // A non-null savedInstanceState overrides the extras value, even when it has no
        // "_DataSaveSettings" entry.
        if (savedInstanceState != null) {
            try {
                dataSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        if (dataSettings==null)
            dataSettings = new DataSaveSettings();

        // Enables the home/up arrow, which onOptionsItemSelected routes to leaveImport like the
        // back key. The indeterminate spinner starts hidden.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Import");
        getSupportActionBar().setSubtitle(null);
        setSupportProgressBarIndeterminateVisibility(false);

        // The nesting here is scrollMasterLayout, then a ScrollView, then mainMasterLayout with
        // 10dp side padding. Every section is added to mainMasterLayout further down.
        LinearLayout scrollMasterLayout = viewFactory.createVerticalLayout(this);

            ScrollView mainScroll = viewFactory.createScrollView(this);

                LinearLayout mainMasterLayout = viewFactory.createVerticalLayout(this);
                mainMasterLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);

                mainScroll.addView(mainMasterLayout);

            scrollMasterLayout.addView(mainScroll);





        // The indentation only shows the intended nesting. The actual addView calls that attach
        // these layouts to one another come later.
        fileSection = viewFactory.createVerticalLayout(this);
            serversSection = viewFactory.createVerticalLayout(this);
                serversOptions = viewFactory.createVerticalLayout(this);
            settingsSection = viewFactory.createVerticalLayout(this);
                settingsOptions = viewFactory.createVerticalLayout(this);
            remoteControlSection = viewFactory.createVerticalLayout(this);
                remoteControlOptions = viewFactory.createVerticalLayout(this);
        progressSection = viewFactory.createVerticalLayout(this);
            logLayout = viewFactory.createVerticalLayout(this);



        fileSection.addView(viewFactory.createSectionHeader(this, "Import file"));
            filePathEdit = viewFactory.createEditText(this, initialPath);
            filePathEdit.setEnabled(false);
            fileSection.addView(filePathEdit);


            // This layout becomes the root passed to setContentView, wrapping the whole scrolling
            // column.
            LinearLayout mainButtonRowLayout = viewFactory.createVerticalLayout(this);
            mainButtonRowLayout.addView(scrollMasterLayout);

                Button loadFileButton = viewFactory.createWeightedButton(this);
                loadFileButton.setText("Load file");
                loadFileButton.setOnClickListener(new LoadFileClickListener());
                fileSection.addView(loadFileButton);


        serversSection.addView(viewFactory.createSpacer(this));
        serversSection.addView(viewFactory.createSectionHeader(this, "Servers"));
            // Each checkbox starts from its saved preference, defaulting to false when the key is
            // absent.
            importServersBox = viewFactory.createCheckBox(this, "Import servers", settings.getBoolean("import_doservers", false));
            // The listener is attached after the box is created with its initial state, so it does
            // not fire for that initial value. This is why the explicit hide below is needed.
            importServersBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {

                        if (isChecked)
                            serversOptions.setVisibility(View.VISIBLE);
                        else
                            serversOptions.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
            serversSection.addView(importServersBox);

            removeAllServersBox = viewFactory.createCheckBox(this, "Remove all current servers first", settings.getBoolean("import_doservers_removeallfirst", false));
            serversOptions.addView(removeAllServersBox);

            overwriteServersBox = viewFactory.createCheckBox(this, "Overwite existing servers with the same name", settings.getBoolean("import_doservers_overwriteexisting", false));
            serversOptions.addView(overwriteServersBox);

        // Sections are attached to fileSection in the order servers, remote control, settings,
        // each one below the file path and the Load button. The options group is added after its
        // checkbox so it appears beneath it.
        fileSection.addView(serversSection);
        serversSection.addView(serversOptions);

        // This applies the starting visibility that the change listener cannot set, because the
        // listener only reacts to later toggles.
        if (!settings.getBoolean("import_doservers", false))
            serversOptions.setVisibility(View.GONE);


        remoteControlSection.addView(viewFactory.createSpacer(this));
        remoteControlSection.addView(viewFactory.createSectionHeader(this, "Remote control"));
            // This mirrors the servers group, with its own preference keys and its own options
            // group toggled by the checkbox.
            importRemoteControlBox = viewFactory.createCheckBox(this, "Import remote control servers", settings.getBoolean("import_dorcservers", false));
            importRemoteControlBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {

                        if (isChecked)
                            remoteControlOptions.setVisibility(View.VISIBLE);
                        else
                            remoteControlOptions.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
            remoteControlSection.addView(importRemoteControlBox);

            removeAllRemoteControlBox = viewFactory.createCheckBox(this, "Remove all current remote control servers first", settings.getBoolean("import_dorcservers_removeallfirst", false));
            remoteControlOptions.addView(removeAllRemoteControlBox);

            overwriteRemoteControlBox = viewFactory.createCheckBox(this, "Overwite existing remote control servers with the same name", settings.getBoolean("import_dorcservers_overwriteexisting", false));
            remoteControlOptions.addView(overwriteRemoteControlBox);

        fileSection.addView(remoteControlSection);
        remoteControlSection.addView(remoteControlOptions);

        if (!settings.getBoolean("import_dorcservers", false))
            remoteControlOptions.setVisibility(View.GONE);


        // The settings section has a single checkbox with no sub-options, so settingsOptions stays
        // empty and is never hidden.
        settingsSection.addView(viewFactory.createSpacer(this));
        settingsSection.addView(viewFactory.createSectionHeader(this, "Settings"));
            importSettingsBox = viewFactory.createCheckBox(this, "Import settings", settings.getBoolean("import_dosettings", false));
            settingsSection.addView(importSettingsBox);
        fileSection.addView(settingsSection);
        settingsSection.addView(settingsOptions);


        progressSection.addView(logLayout);




        // Both views are added to the column, but the progress log starts hidden so the form is
        // what the user sees first.
        mainMasterLayout.addView(fileSection);
        mainMasterLayout.addView(progressSection);
        progressSection.setVisibility(View.GONE);




        setContentView(mainButtonRowLayout);



        // In onCreate the service field is still null, so this always starts a bind. The result
        // arrives later through serviceConnection.
        if (service==null) {
            try {
                Intent intent = new Intent(this, serviceAll.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e3) {

            } catch (Error e4) {

            }
        }

        // When the screen was opened with a file, this narrows the visible sections to those that
        // file can provide.
        refreshSections();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (importing) {
                androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, 0, "Stop import").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark), 5);
            } else if (fileSection.getVisibility()!=View.GONE) {
                androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, 0, "Start import").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark), 5);
            }
        } catch (Exception e) {}

        return true;
    }

    @Override
    public void onDestroy() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {}

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId()==14)
                startImport();
            else if (item.getItemId()==13)
                leaveImport();
            else if (item.getItemId()==android.R.id.home)
                leaveImport();
            else
                return super.onOptionsItemSelected(item);
        } catch (Exception e) {}

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            unbindService(serviceConnection);
        } catch (Exception e3) {

        } catch (Error e4) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            if (!NetworkUtils.isServiceRunning(this)) {
                try {
                    startService(new Intent(this, serviceAll.class));
                } catch (Exception e) {

                } catch (Error e2) {}
            }

            if (service!=null) {
                return;
            }

            try {
                Intent intent = new Intent(this, serviceAll.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e3) {

            } catch (Error e) {

            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the chooser dialog. Tapping a folder descends into it; tapping a file takes its path
     * and closes the dialog.
     */
    final class LoadFileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The three null arguments are passed as given. The item listener is set on the
                // chooser's mainList, which replaces whatever handler the dialog would otherwise
                // use.
                AlertDialog.Builder builder = fileChooser.createFolderDialog(viewImport.this, "Select file", null, null, null);
                fileChooser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        try {
                            // The position of the tapped row indexes straight into filePaths, so
                            // both lists must stay aligned.
                            File selectedFile = new File(fileChooser.filePaths.get(position));
                            // A readable folder is browsed in place inside the same dialog. An
                            // unreadable one shows an alert and leaves the dialog open.
                            if (selectedFile.isDirectory()) {
                                if (selectedFile.canRead()) {
                                    fileChooser.browseFolder(fileChooser.filePaths.get(position));
                                } else {
                                    NetworkUtils.showAlert(viewImport.this, "Error", "\"" + selectedFile.getName() + "\" folder can't be read.");
                                }
                            } else {

                                // A file's full path goes into the disabled path field. The dialog
                                // is dismissed, and refreshSections re-reads the file to adjust
                                // which sections are visible.
                                String selectedstring = fileChooser.filePaths.get(position);
                                filePathEdit.setText(selectedstring);
                                // fileDialog is assigned by builder.show() at the end of onClick,
                                // so it is normally already set by the time a row can be tapped.
                                if (fileDialog!=null) {
                                    fileDialog.dismiss();
                                }
                                refreshSections();
                            }
                        } catch (Exception e) {

                        }

                    }
                });
                // Backing out of the chooser only shows a message. The path field keeps its
                // previous value.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            NetworkUtils.showAlert(viewImport.this, "Canceled", "You canceled, try again.");
                        } catch (Exception e) {

                        }
                    }
                });
                fileDialog = builder.show();
            } catch (Exception e) {
            }

        }
    }
    /**
     * Holds the chooser dialog that is currently showing so that the item click handler can
     * dismiss it.
     */
    AlertDialog fileDialog = null;



    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires that serviceAll's onBind returns its LocalBinder.
            viewImport.this.service = ((serviceAll.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            viewImport.this.service = null;
        }
    };

    Thread importThread = null;
    /**
     * Runs the whole import on a new thread. It validates the service, the file and its type, then
     * merges servers, remote control servers and settings as the checkboxes direct, saves through
     * the service and ends with stopImport.
     */
    public void runImport() {
        importThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Action bar changes must run on the UI thread, so the "Running..." subtitle
                    // is posted through runOnUiThread.
                    runOnUiThread(new Runnable() { public void run() {
                        try {
                            getSupportActionBar().setSubtitle(ThemeUtils.getActivityPadding(viewImport.this) + "Running...");
                        } catch (Exception e) {}
                    }});

                    importing = true;
                    // Each early exit below follows the same steps: log the reason, clear the
                    // flag, and post stopImport to the UI thread so the menu is rebuilt before the
                    // thread returns.
                    if (service==null) {
                        addLog("Error service connection...");
                        importing = false;
                        runOnUiThread(new Runnable() { public void run() {
                            stopImport();
                        }});
                        return;
                    }
                    addLog("Loading file...");
                    String path = filePathEdit.getText().toString().trim();
                    if (!FileUtils.fileExists(path)) {
                        addLog("File couldn't be found...");
                        importing = false;
                        runOnUiThread(new Runnable() { public void run() {
                            stopImport();
                        }});
                        return;
                    }
                    // An empty file is treated as having no data, so the thread stops before
                    // attempting to deserialize it.
                    byte[] importdata = FileUtils.readFileBytes(new File(path));
                    if (importdata.length==0) {
                        addLog("No data was found...");
                        importing = false;
                        runOnUiThread(new Runnable() { public void run() {
                            stopImport();
                        }});
                        return;
                    }
                    // Only two shapes are accepted. A DataSaveAll is a full export carrying lists
                    // and settings, and a DataSaveServers is a single server. Anything else stops
                    // with a message.
                    Object importdata_deserialize = DataSaveUtils.deserialize(importdata);
                    if (!(importdata_deserialize instanceof DataSaveAll) && !(importdata_deserialize instanceof DataSaveServers)) {
                        addLog("The file is not a Server Ultimate exported data file...");
                        importing = false;
                        runOnUiThread(new Runnable() { public void run() {
                            stopImport();
                        }});
                        return;
                    }
                    if (importdata_deserialize instanceof DataSaveAll) {
                        //We have a DataSaveAll
                        DataSaveAll importdata_object = (DataSaveAll)importdata_deserialize;
                        addLog("Version found: " + importdata_object._version + "...");
                        addLog("Servers found: " + importdata_object._data_servers.size() + "...");
                        if (importServersBox.isChecked()) {
                            //import servers
                            if (removeAllServersBox.isChecked()) {
                                addLog("Removing existing servers...");
                                service.stopServers((ArrayList)null);
                                service.servers.clear();
                            }
                            // Each imported server is compared against every existing entry before
                            // it is added.
                            for (DataSaveServers toImport : importdata_object._data_servers) {
                                boolean add = true;
                                Iterator<DataSaveServers> importServerList_Iter = service.servers.iterator();
                                while (importServerList_Iter.hasNext()) {
                                    DataSaveServers importServerList_Obj = importServerList_Iter.next();
                                    // Two entries match when the imported id is non-null and
                                    // equal, or when the names are equal ignoring case; for
                                    // example, an imported "Web" matches an existing "WEB". With
                                    // overwrite on, each match is stopped and removed and the
                                    // import goes ahead. With it off, add becomes false and the
                                    // entry is skipped.
                                    if ((toImport.general_uniqueid != null && toImport.general_uniqueid.equals(importServerList_Obj.general_uniqueid)) || toImport.general_name.equalsIgnoreCase(importServerList_Obj.general_name)) {
                                        if (overwriteServersBox.isChecked()) {
                                            service.stopServer(importServerList_Obj.general_uniqueid);
                                            importServerList_Iter.remove();
                                            add = true;
                                        } else {
                                            addLog("Server '" + toImport.general_name + "' skipped, already exists...");
                                            add = false;
                                        }
                                    }
                                    // This check runs after every compared entry, so a stop from
                                    // the UI ends the inner scan and then the outer loop.
                                    if (!importing)
                                        break;
                                }
                                if (add) {
                                    ArrayList<DataSaveServersMini> miniList = NetworkUtils.toMiniList(service.servers);
                                    // Missing or too-short identifiers are regenerated from a mini
                                    // list of the current entries. An id shorter than 3 characters
                                    // after trimming, a short id shorter than 2, or a number of 0
                                    // each get a new value; for example, an id of "ab" is
                                    // replaced.
                                    if (toImport.general_uniqueid ==null || toImport.general_uniqueid.trim().length()<3)
                                        toImport.general_uniqueid = DataSaveUtils.generateMiniId(miniList);
                                    if (toImport.general_uniqueid_short ==null || toImport.general_uniqueid_short.trim().length()<2)
                                        toImport.general_uniqueid_short = DataSaveUtils.generateMiniShortId(miniList);
                                    if (toImport.general_uniqueid_number==0)
                                        toImport.general_uniqueid_number = DataSaveUtils.nextMiniNumber(miniList);
                                    // Imported entries always arrive stopped, with their last
                                    // start time reset to 0.
                                    toImport.general_is_started = false;
                                    toImport.statistics_startedlast = 0;
                                    service.servers.add(toImport);
                                    addLog("Server '" + toImport.general_name + "' added...");
                                }
                                if (!importing)
                                    break;
                            }
                        }
                        if (importRemoteControlBox.isChecked()) {
                            //import remote control servers
                            if (removeAllRemoteControlBox.isChecked()) {
                                addLog("Removing existing servers...");
                                // Unlike the server branch, removing all remote control servers
                                // only clears the list without calling stopServers.
                                service.remoteServers.clear();
                            }
                            for (DataSaveServers toImport : importdata_object._data_remotecontrol_servers) {
                                boolean add = true;
                                Iterator<DataSaveServers> importServerList_Iter = service.remoteServers.iterator();
                                while (importServerList_Iter.hasNext()) {
                                    DataSaveServers importServerList_Obj = importServerList_Iter.next();
                                    if ((toImport.general_uniqueid != null && toImport.general_uniqueid.equals(importServerList_Obj.general_uniqueid)) || toImport.general_name.equalsIgnoreCase(importServerList_Obj.general_name)) {
                                        if (overwriteRemoteControlBox.isChecked()) {
                                            // When overwriting, the matched remote entry is passed
                                            // to the same stopServer call that is used for managed
                                            // servers.
                                            service.stopServer(importServerList_Obj.general_uniqueid);
                                            importServerList_Iter.remove();
                                            add = true;
                                        } else {
                                            addLog("Remote control server '" + toImport.general_name + "' skipped, already exists...");
                                            add = false;
                                        }
                                    }
                                    if (!importing)
                                        break;
                                }
                                if (add) {
                                    ArrayList<DataSaveServersMini> miniList = NetworkUtils.toMiniList(service.remoteServers);
                                    if (toImport.general_uniqueid ==null || toImport.general_uniqueid.trim().length()<3)
                                        toImport.general_uniqueid = DataSaveUtils.generateMiniId(miniList);
                                    if (toImport.general_uniqueid_short ==null || toImport.general_uniqueid_short.trim().length()<2)
                                        toImport.general_uniqueid_short = DataSaveUtils.generateMiniShortId(miniList);
                                    if (toImport.general_uniqueid_number==0)
                                        toImport.general_uniqueid_number = DataSaveUtils.nextMiniNumber(miniList);
                                    toImport.general_is_started = false;
                                    toImport.statistics_startedlast = 0;
                                    service.remoteServers.add(toImport);
                                    addLog("Remote control server '" + toImport.general_name + "' added...");
                                }
                                if (!importing)
                                    break;
                            }
                        }
                        // The imported settings replace the service's settings object wholesale.
                        // Afterwards the package name fields are set to this install's values, and
                        // each one is wrapped separately so a single failure leaves the others in
                        // place.
                        if (importSettingsBox.isChecked()) {
                            addLog("Importing settings...");
                            service.settings = importdata_object._data_settings;

                            try {
                                service.settings.general_packagename = AppInfo.getPackageNameFor(viewImport.this, "");
                            } catch (Exception e) {}

                            try {
                                service.settings.general_packagename_free = AppInfo.getPackageNameFor(viewImport.this, "free");
                            } catch (Exception e) {}

                            try {
                                service.settings.general_packagename_paid = AppInfo.getPackageNameFor(viewImport.this, "paid");
                            } catch (Exception e) {}

                            try {
                                service.settings.general_packagename_service = AppInfo.getPackageNameFor(viewImport.this, "free");
                            } catch (Exception e) {}

                            // The service applies the newly assigned settings object through its
                            // own applySettings.
                            service.applySettings();
                        }
                    } else if (importdata_deserialize instanceof DataSaveServers) {
                        //We have a single server

                        DataSaveServers importdata_object = (DataSaveServers)importdata_deserialize;
                        // The single-server branch runs the same match, overwrite and id-filling
                        // steps as the list branch, but once and with no outer loop. The remote
                        // control and settings checkboxes are ignored here.
                        addLog("Version found: " + importdata_object._version + "...");
                        addLog("Servers found: 1...");
                        if (importServersBox.isChecked()) {
                            //import servers
                            if (removeAllServersBox.isChecked()) {
                                addLog("Removing existing servers...");
                                service.stopServers((ArrayList)null);
                                service.servers.clear();
                            }

                            DataSaveServers toImport = importdata_object;
                                boolean add = true;
                                Iterator<DataSaveServers> importServerList_Iter = service.servers.iterator();
                                while (importServerList_Iter.hasNext()) {
                                    DataSaveServers importServerList_Obj = importServerList_Iter.next();
                                    if ((toImport.general_uniqueid != null && toImport.general_uniqueid.equals(importServerList_Obj.general_uniqueid)) || toImport.general_name.equalsIgnoreCase(importServerList_Obj.general_name)) {
                                        if (overwriteServersBox.isChecked()) {
                                            service.stopServer(importServerList_Obj.general_uniqueid);
                                            importServerList_Iter.remove();
                                            add = true;
                                        } else {
                                            addLog("Server '" + toImport.general_name + "' skipped, already exists...");
                                            add = false;
                                        }
                                    }
                                    if (!importing)
                                        break;
                                }
                                if (add) {
                                    ArrayList<DataSaveServersMini> miniList = NetworkUtils.toMiniList(service.servers);
                                    if (toImport.general_uniqueid ==null || toImport.general_uniqueid.trim().length()<3)
                                        toImport.general_uniqueid = DataSaveUtils.generateMiniId(miniList);
                                    if (toImport.general_uniqueid_short ==null || toImport.general_uniqueid_short.trim().length()<2)
                                        toImport.general_uniqueid_short = DataSaveUtils.generateMiniShortId(miniList);
                                    if (toImport.general_uniqueid_number==0)
                                        toImport.general_uniqueid_number = DataSaveUtils.nextMiniNumber(miniList);
                                    toImport.general_is_started = false;
                                    toImport.statistics_startedlast = 0;
                                    service.servers.add(toImport);
                                    addLog("Server '" + toImport.general_name + "' added...");
                                }
                        }
                    }

                    // The service saves its data even when the import was stopped partway, so
                    // whatever was merged before the stop is kept.
                    service.saveNormalizedData();
                    if (importing)
                        addLog("Done...");
                    else
                        addLog("Stopped...");
                    // Every normal finish ends by posting stopImport, which clears the flag and
                    // rebuilds the menu.
                    runOnUiThread(new Runnable() { public void run() {
                        stopImport();
                    }});
                } catch (Exception e) {
                    try {
                        // The message is stored in a field so the posted Runnable can read it.
                        // That Runnable clears the flag and rebuilds the menu itself, because
                        // stopImport is not reached on this path.
                        errorMessage = "Error: " + e.getMessage();
                        runOnUiThread(new Runnable() { public void run() {
                            try {
                                importing = false;
                                invalidateOptionsMenu();
                                addLog(errorMessage);
                            } catch (Exception e) {}
                        }});
                    } catch (Exception e2) {

                    }
                }

                // This runs after a normal finish or a caught exception. The early returns above
                // leave run() before reaching it.
                runOnUiThread(new Runnable() { public void run() { try {getSupportActionBar().setSubtitle(null);} catch (Exception e) {}}});
            }
        });
        importThread.start();
    }
    /**
     * Written by the worker thread just before it posts the error log line for the UI thread to
     * display.
     */
    String errorMessage = "";
    /**
     * Stopping only clears the flag and refreshes the menu. The worker thread ends at its next
     * flag check, and the views stay on the log until leaveImport swaps them back.
     */
    public void stopImport() {
            importing = false;
            invalidateOptionsMenu();
    }

    /**
     * Chooses which sections to show from the chosen file's type. A missing file, an empty file or
     * an unrecognised object shows all three sections, and a single-server file shows only the
     * servers section.
     */
    public void refreshSections() {
        String path = "";
        try {
            path = filePathEdit.getText().toString().trim();
            if (!FileUtils.fileExists(path)) {
                serversSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteControlSection.setVisibility(View.VISIBLE);

                return;
            }
        } catch (Exception e) {

        }

        // If reading the file throws, importdata stays null and is still passed on to deserialize
        // below.
        byte[] importdata = null;
        try {
            importdata = FileUtils.readFileBytes(new File(path));
            if (importdata.length==0) {
                serversSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteControlSection.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception e) {

        }
        try {
            Object importdata_deserialize = DataSaveUtils.deserialize(importdata);
            // A full export can carry all three parts, so all three sections are shown.
            if (importdata_deserialize instanceof DataSaveAll) {
                serversSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteControlSection.setVisibility(View.VISIBLE);
            } else if (importdata_deserialize instanceof DataSaveServers) {
                serversSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.GONE);
                remoteControlSection.setVisibility(View.GONE);
            } else {
                serversSection.setVisibility(View.VISIBLE);
                settingsSection.setVisibility(View.VISIBLE);
                remoteControlSection.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {

        }
    }
}
