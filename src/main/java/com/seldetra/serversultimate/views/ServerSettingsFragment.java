/*
 * Shows and edits the app-wide settings held by the running serviceAll service. onCreate starts
 * the service if needed and binds to it, and onCreateView builds only empty containers. When the
 * connection arrives, onServiceConnected takes the service's DataSaveSettings object and
 * buildSettingsViews fills the form with sections of checkboxes and inputs, preset from that
 * object. The Save menu item runs validateSettings and then saveSettings, which copies the widget
 * states back onto the same object and asks the service to apply and persist them. The Backup
 * buttons export the serialized app data by share intent or to a chosen file, or open the import
 * screen, subject to the trial limits.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.AesCrypto;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.Calendar;

/**
 * Every form widget is a field so that buildSettingsViews can create it and validateSettings and
 * saveSettings can read it later. All of them stay null until the service has connected and the
 * form has been built.
 */
public class ServerSettingsFragment extends Fragment {
    // Services
    serviceAll service = null;
    /**
     * Set in onServiceConnected to the very object the service's settings field refers to, so the
     * assignments in saveSettings change the service's state directly. It is null until then.
     */
    DataSaveSettings settings = null;

    /**
     * Created in onCreate. It supplies the encryption checkbox state and password, and remembers
     * the last export folder under "serversrcdefault_exportsaveloc".
     */
    PrefsStore settingsStore;
    /**
     * Filled from the "_url_data_string" argument in onCreate and forced to "" there when missing,
     * so it is never null after onCreate.
     */
    String urlData = "";

    // Layouts / Displays
    LinearLayout contentLayout;
    /**
     * Sub-sections whose visibility follows their enabling checkbox. Each starts hidden in
     * buildSettingsViews when its setting is off, and the checkbox listeners show or hide it
     * afterwards.
     */
    LinearLayout emailLayout;
    LinearLayout passwordLayout;
    LinearLayout encryptLayout;
    LinearLayout logFileLayout;

    // Form fields - Theme
    Spinner themeSpinner;
    /**
     * Display labels for the theme spinner, parallel to themeValues: the label at index i stands
     * for the value at index i.
     */
    String[] themeNames;
    /**
     * Stored theme identifiers. saveSettings indexes this array with the spinner position, so both
     * arrays must keep the same length and order.
     */
    String[] themeValues;

    // Form fields - General
    CheckBox keepAliveCheck, keepScreenOnCheck, wifiLockCheck, startOnBootCheck;

    // Form fields - Backup
    CheckBox saveToSdcardCheck;

    // Form fields - Service icon
    CheckBox serviceIconCheck, serviceIconPackACheck, serviceIconPackBCheck,
            serviceIconPackCCheck, serviceIconPackDCheck, serviceIconPackECheck, serviceIconPackFCheck;

    // Form fields - Log
    EditText maxLogItemsInput;
    /**
     * Controls the visibility of emailHintText and limitEmailsInput, and on save becomes
     * settings_log_limitreachemail.
     */
    CheckBox emailLogCheck;
    TextView emailHintText;
    /**
     * Holds the ';'-separated address list saved as settings_log_limitreachemail_data. Validation
     * only requires it to be non-empty when emailLogCheck is on.
     */
    EditText limitEmailsInput;
    CheckBox logToFileCheck;
    /**
     * Log file location, maximum size in kB and maximum number of files. All three live inside
     * logFileLayout.
     */
    EditText logFilePathInput, logFileSizeInput, logFileCountInput;

    // Form fields - Email
    CheckBox emailEnableCheck;
    /**
     * SMTP-style mail details. validateSettings requires only host and port, and only when
     * emailEnableCheck is on.
     */
    EditText emailHostInput, emailPortInput, emailUsernameInput, emailPasswordInput;

    // Form fields - SMS (placeholder)
    CheckBox smsEnableCheck;

    // Form fields - Password
    CheckBox passwordEnableCheck;
    /**
     * App login password, saved trimmed as settings_protect_password.
     */
    EditText passwordInput;

    // Form fields - Encryption
    CheckBox encryptEnableCheck;
    /**
     * Shows the decrypted encryption password. saveSettings stores it back through
     * AesCrypto.encryptString.
     */
    EditText encryptPasswordInput;

    // Dialogs / state
    AlertDialog currentDialog = null;

    // Utilities
    ViewFactory viewFactory = new ViewFactory();
    /**
     * A single browser instance shared by the export save dialog and the log file dialog. Their
     * Save handlers read whatever filenameField and getCurrentDir this one instance holds at that
     * moment.
     */
    ServerBrowser fileBrowser = new ServerBrowser();

    /**
     * Puts the argument in the fragment's arguments Bundle, where the framework keeps it across
     * fragment re-creation. onCreate reads it back under the same key.
     */
    static ServerSettingsFragment newInstance(String _url_data) {
        ServerSettingsFragment fragment = new ServerSettingsFragment();

        Bundle args = new Bundle();
        args.putString("_url_data_string", _url_data);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Unbinds again as a last step. Any Exception or Error is swallowed because onStop may already
     * have unbound, and the framework throws when asked to unbind a connection that is not bound.
     */
    @Override
    public void onDestroy() {
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception | Error e2) {
        }
        super.onDestroy();

    }

    /**
     * Releases the binding on every stop. The service field is not cleared here, because
     * onServiceDisconnected is not called for a deliberate unbind.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception | Error e2) {
        }
    }

    /**
     * Makes sure the service is running and, if no service reference is held yet, binds to it. The
     * inner and outer catches keep any failure from reaching the lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // The service is started explicitly as well as bound, so that it keeps running after
            // this fragment unbinds in onStop or onDestroy.
            if (!NetworkUtils.isServiceRunning(getActivity())) {
                try {
                    getActivity().startService(new Intent(getActivity(), serviceAll.class));
                } catch (Exception | Error e) {
                }
            }

            // Returns before binding once a reference has been delivered, so the bind only runs
            // while service is null, for example after onServiceDisconnected.
            if (service != null)
                return;

            try {
                // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
                // then fires asynchronously on the main thread.
                getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception | Error e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds only the empty scrolling container. Its contents depend on the service's settings, so
     * buildSettingsViews adds them later into contentLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout l1 = viewFactory.createVerticalLayout(getActivity());
        ScrollView location = viewFactory.createScrollView(getActivity());
        contentLayout = viewFactory.createVerticalLayout(getActivity());
        // Converts 10 dp to pixels for the current screen density and applies it to all four
        // sides.
        contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));
        // The four sub-section layouts are created here but stay empty until buildSettingsViews
        // fills them and inserts them into contentLayout.
        emailLayout = viewFactory.createVerticalLayout(getActivity());
        passwordLayout = viewFactory.createVerticalLayout(getActivity());
        logFileLayout = viewFactory.createVerticalLayout(getActivity());
        encryptLayout = viewFactory.createVerticalLayout(getActivity());

        // The nesting is outer layout, then l1, then the ScrollView, then contentLayout. Only
        // contentLayout receives form views.
        location.addView(contentLayout);


        l1.addView(location);

        // Wrap the scrolling layout in an outer layout
        LinearLayout content = viewFactory.createVerticalLayout(getActivity());
        content.addView(l1);

        return content;
    }

    /**
     * Reads the argument, starts the service, sets the title, enables the menu and binds. The bind
     * here and the one in onStart both use serviceConnection, so either may deliver the service
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load settings
        settingsStore = new PrefsStore(getActivity());

        // When there are no arguments, urlData keeps its "" initializer. Any exception while
        // reading them is ignored.
        try {
            if (getArguments() != null)
                urlData = getArguments().getString("_url_data_string");
        } catch (Exception e) {
        }

        // Bundle.getString returns null for a missing key, so this restores the empty default.
        if (urlData == null)
            urlData = "";

        // Unlike onStart, this call is not wrapped in a try, so a failure to start the service
        // propagates out of onCreate.
        if (!NetworkUtils.isServiceRunning(getActivity())) {
            getActivity().startService(new Intent(getActivity(), serviceAll.class));
        }

        // The title is set only when an action bar exists and the activity has no
        // R.id.fragment_right view. In the other case the title is left as the activity has it.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // set the header
            if (getActivity().findViewById(R.id.fragment_right) == null)
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getFragmentGap(this) + "Settings");
        }
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the Save item
        // would not appear.
        setHasOptionsMenu(true);


        // service connect
        try {
            // This first bind lets the form appear as soon as the fragment is created. onStart's
            // own bind is skipped once service is set.
            getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception | Error e) {
        }
    }

    // ── Service connection ──────────────────────────────────────────────────
    ServiceConnection serviceConnection = new ServiceConnection() {
        // Casts the binder to serviceAll.ServiceBinder, which only works when the service runs in
        // this process and hands out that binder type.
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            service = ((serviceAll.LocalBinder) arg1).getService();
            // Takes the service's settings reference, not a copy. The widgets are preset from it,
            // and saveSettings writes into it.
            settings = service.settings;

            // The form is built only here because every widget's starting value comes from
            // settings. Before this point contentLayout is empty and the form fields are null.
            buildSettingsViews();
        }

        // Called only when the service process dies unexpectedly. Clearing service lets the next
        // onStart bind again.
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    // ── Settings save ───────────────────────────────────────────────────────
    public boolean validateSettings() {
        // Returns true when a problem was found and an alert was shown, and false when saving may
        // proceed. The checks run in order and the first failure wins. If the form was never
        // built, the null widgets throw, and the catch below reports that as an error and also
        // returns true.
        try {
            // Saving to the sdcard is refused when external storage is not mounted at the moment
            // of saving, whatever the state was when the box was ticked.
            if (saveToSdcardCheck.isChecked() && !FileUtils.isExternalStorageMounted()) {
                NetworkUtils.showAlert(getActivity(), "Error", "We couldn't find an available sdcard, please try again later.");
                return true;
            }

            // If parsing fails, for example on empty or non-numeric text, the value falls back to
            // 500 and passes. "abc" passes as 500, while "50" fails the range check below.
            int maxLogItems = 500;
            try {
                maxLogItems = Integer.parseInt(maxLogItemsInput.getText().toString());
            } catch (Exception e) {
            }
            // Accepts 100 to 1000000 inclusive. The input widget itself was created with bounds 1
            // and 999999.
            if (maxLogItems < 100 || maxLogItems > 1000000) {
                NetworkUtils.showAlert(getActivity(), "Error", "Please enter a value between 100-1000000 for the maximum amount of log items.");
                return true;
            }

            // The path must be non-empty and must name a file whose parent directory already
            // exists. A bare "app.log" has no parent and is rejected. For "/x/y/app.log", the
            // folder "/x/y" must already exist.
            if (logToFileCheck.isChecked() && (logFilePathInput.getText().toString().trim().equals("") || new File(logFilePathInput.getText().toString().trim()).getParentFile() == null || !new File(logFilePathInput.getText().toString().trim()).getParentFile().exists())) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location.");
                return true;
            }
            // Also requires that the parent directory is writable according to
            // FileUtils.canWriteFile.
            if (logToFileCheck.isChecked() && !FileUtils.canWriteFile(new File(logFilePathInput.getText().toString().trim()).getParent())) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location.");
                return true;
            }
            // Only emptiness is checked here. Non-numeric text passes and is dropped in
            // saveSettings, which then keeps the previous stored size.
            if (logToFileCheck.isChecked() && (logFileSizeInput.getText().toString().trim().equals(""))) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum log file size.");
                return true;
            }
            // Same rule as the size: the count must be non-empty, and saveSettings falls back to
            // the old value if it does not parse.
            if (logToFileCheck.isChecked() && (logFileCountInput.getText().toString().trim().equals(""))) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid amount of maximum log files.");
                return true;
            }

            // The addresses themselves are not parsed or checked. Any non-empty trimmed text
            // passes.
            if (emailLogCheck.isChecked() && limitEmailsInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one email for the automatic sending of the log.");
                return true;
            }

            // Host and port are required only when app email is enabled. The username and password
            // may stay empty.
            if (emailEnableCheck.isChecked()) {
                if (emailHostInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email host.");
                    return true;
                }
                if (emailPortInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email port.");
                    return true;
                }
            }

            // Rejects enabling login protection with an empty or whitespace-only password.
            if (passwordEnableCheck.isChecked() && passwordInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a password.");
                return true;
            }

            // Rejects enabling encryption with an empty or whitespace-only password.
            if (encryptEnableCheck.isChecked() && encryptPasswordInput.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an encryption password.");
                return true;
            }
        } catch (Exception e) {
            // Any unexpected exception counts as a validation failure and shows its message.
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the settings: " + e.getMessage());
            return true;
        }
        // Reached only when every check passed.
        return false;
    }

    public void saveSettings() {
        // Must run after validateSettings has returned false. If anything throws partway through,
        // the catch at the end swallows it silently. Fields already assigned then stay on the
        // shared settings object, but applySettings and saveData are not called.
        try {
            // The notice toasts compare the widgets with the still-unchanged settings values, so
            // they must run before the assignments further down overwrite those values.
            if (saveToSdcardCheck.isChecked() != settings.settings_saveloc_tosdcard) {
                if (saveToSdcardCheck.isChecked()) {
                    try {
                        Toast.makeText(getActivity(), "Data now saved to SDCard.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Toast.makeText(getActivity(), "Data now saved to internal storage.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
            // Compares with settings.settings_encrypt_enabled, even though the checkbox was preset
            // from settingsStore.
            if (encryptEnableCheck.isChecked() != settings.settings_encrypt_enabled) {
                if (encryptEnableCheck.isChecked()) {
                    try {
                        Toast.makeText(getActivity(), "Data is encrypted.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Toast.makeText(getActivity(), "Data is not encrypted.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }

            // A theme change only produces a long toast asking for a restart. Nothing here
            // restyles the current screen.
            if (!themeValues[themeSpinner.getSelectedItemPosition()].equals(settings.settings_layout_type)) {
                try {
                    Toast.makeText(getActivity(), "You changed the theme, please restart the app for the changes to be applied.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            // Each numeric field starts from its stored value and replaces it only when the text
            // parses. For example, an empty port field keeps the old port instead of failing the
            // save.
            int settings_log_maxlogkeep = settings.settings_log_maxlogkeep;
            try {
                settings_log_maxlogkeep = Integer.parseInt(maxLogItemsInput.getText().toString());
            } catch (Exception e) {
            }

            int settings_email_port = settings.settings_email_port;
            try {
                settings_email_port = Integer.parseInt(emailPortInput.getText().toString());
            } catch (Exception e) {
            }

            int settings_log_logtofile_maxfilesize = settings.settings_log_logtofile_maxfilesize;
            try {
                settings_log_logtofile_maxfilesize = Integer.parseInt(logFileSizeInput.getText().toString());
            } catch (Exception e) {
            }

            int settings_log_logtofile_maxfiles = settings.settings_log_logtofile_maxfiles;
            try {
                settings_log_logtofile_maxfiles = Integer.parseInt(logFileCountInput.getText().toString());
            } catch (Exception e) {
            }


            // From here on, every widget state is written into the shared settings object. The
            // text fields are trimmed before they are stored.
            settings.settings_keepwifilock = wifiLockCheck.isChecked();
            settings.settings_keepdevicealive = keepAliveCheck.isChecked();
            settings.settings_keepdevicealive_full = keepScreenOnCheck.isChecked();
            settings.settings_startonboot = startOnBootCheck.isChecked();
            settings.settings_showserviceicon = serviceIconCheck.isChecked();
            settings.settings_showserviceicon_packa = serviceIconPackACheck.isChecked();
            settings.settings_showserviceicon_packb = serviceIconPackBCheck.isChecked();
            settings.settings_showserviceicon_packc = serviceIconPackCCheck.isChecked();
            settings.settings_showserviceicon_packd = serviceIconPackDCheck.isChecked();
            settings.settings_showserviceicon_packe = serviceIconPackECheck.isChecked();
            settings.settings_showserviceicon_packf = serviceIconPackFCheck.isChecked();
            settings.settings_log_maxlogkeep = settings_log_maxlogkeep;
            settings.settings_log_limitreachemail = emailLogCheck.isChecked();
            settings.settings_log_limitreachemail_data = limitEmailsInput.getText().toString().trim();
            settings.settings_log_logtofile = logToFileCheck.isChecked();
            settings.settings_log_logtofile_maxfilesize = settings_log_logtofile_maxfilesize;
            settings.settings_log_logtofile_maxfiles = settings_log_logtofile_maxfiles;
            settings.settings_log_logtofile_fileloc = logFilePathInput.getText().toString().trim();
            settings.settings_saveloc_tosdcard = saveToSdcardCheck.isChecked();
            settings.settings_email_enable = emailEnableCheck.isChecked();
            settings.settings_email_host = emailHostInput.getText().toString().trim();
            settings.settings_email_port = settings_email_port;
            settings.settings_email_username = emailUsernameInput.getText().toString().trim();
            // The mail password is stored as typed, after trimming. Unlike the encryption
            // password, it does not go through AesCrypto.
            settings.settings_email_password = emailPasswordInput.getText().toString().trim();
            // The SMS checkbox is never created, so keep the stored value in that case
            if (smsEnableCheck != null)
                settings.settings_sms_enable = smsEnableCheck.isChecked();
            settings.settings_protect_enable = passwordEnableCheck.isChecked();
            settings.settings_protect_password = passwordInput.getText().toString().trim();
            // Assigns the same trimmed value a second time.
            settings.settings_protect_password = passwordInput.getText().toString().trim();
            // Uses the spinner position as an index into themeValues. A position from the matching
            // themeNames list always stays within bounds.
            settings.settings_layout_type = themeValues[themeSpinner.getSelectedItemPosition()];
            settings.settings_encrypt_enabled = encryptEnableCheck.isChecked();
            // When enabled, the password is stored only in the form returned by
            // AesCrypto.encryptString. When disabled, it is cleared to "".
            if (encryptEnableCheck.isChecked())
                settings.settings_encrypt_password = AesCrypto.encryptString(encryptPasswordInput.getText().toString().trim());
            else
                settings.settings_encrypt_password = "";

            // The assignment writes back the reference the service already holds. applySettings
            // runs before saveData, so the running service acts on the new values before they are
            // persisted.
            service.settings = settings;
            service.applySettings();
            service.saveData();

            try {
                Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }

            // In a single-pane layout, with no fragment_right view, a successful save leaves the
            // screen through the back action. In a two-pane layout the form stays visible.
            if (getActivity().findViewById(R.id.fragment_right) == null)
                getActivity().onBackPressed();
        } catch (Exception e) {
        }
    }

    // ── Build settings views ────────────────────────────────────────────────
    public void buildSettingsViews() {
        // Appends every section to contentLayout in a fixed order and wires each checkbox's
        // listener. Any exception stops the build at that point and leaves the sections added so
        // far. Most widgets are preset from settings, but the encryption section reads
        // settingsStore instead.
        try {
            // Normalizes a missing encryption password to "" before any widget reads from
            // settings.
            if (settings.settings_encrypt_password == null)
                settings.settings_encrypt_password = "";

            // ── Theme section ───────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Theme"));

            // Names and values are rebuilt on every call, so themeValues always matches the
            // adapter this spinner uses.
            themeSpinner = new Spinner(getActivity());
            themeNames = new String[]{
                    "Default (blue)", "Dark grey", "Blue", "Red",
                    "Green", "Orange", "Black and White"
            };
            themeValues = new String[]{
                    "default", "dark_grey_1", "light_blue_1", "light_red_1",
                    "light_green_1", "light_orange_1", "light_bw_1"
            };

            // Uses the platform's standard spinner row layouts for the closed spinner and for the
            // drop-down list.
            ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, themeNames);
            themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            themeSpinner.setAdapter(themeAdapter);
            contentLayout.addView(themeSpinner);

            // Set selected theme
            for (int i = 0; i < themeValues.length; i++) {
                // Selects the entry whose value equals the stored theme. If nothing matches,
                // including a null stored value, the spinner stays at position 0, "default", and
                // saving will then store "default".
                if (themeValues[i].equals(settings.settings_layout_type)) {
                    themeSpinner.setSelection(i);
                    break;
                }
            }

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── General section ─────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "General"));

            wifiLockCheck = viewFactory.createCheckBox(getActivity(), "Keep a WIFI lock", settings.settings_keepwifilock);
            contentLayout.addView(wifiLockCheck);

            // The listener refers to keepScreenOnCheck, which is assigned only further down. This
            // works because the listener fires only on later user toggles, after the whole form
            // has been built.
            keepAliveCheck = viewFactory.createCheckBox(getActivity(), "Keep the device alive", settings.settings_keepdevicealive);
            // Toggle visibility of screen-on
            keepAliveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        keepScreenOnCheck.setVisibility(View.VISIBLE);
                    else
                        keepScreenOnCheck.setVisibility(View.GONE);
                }
            });
            contentLayout.addView(keepAliveCheck);

            keepScreenOnCheck = viewFactory.createCheckBox(getActivity(), "Keep the device screen on", settings.settings_keepdevicealive_full);
            contentLayout.addView(keepScreenOnCheck);
            // "Keep the device screen on" is shown only while "Keep the device alive" is on. Its
            // own checked state is still saved even while it is hidden.
            if (!settings.settings_keepdevicealive) {
                keepScreenOnCheck.setVisibility(View.GONE);
            }

            startOnBootCheck = viewFactory.createCheckBox(getActivity(), "Start the app on boot", settings.settings_startonboot);
            contentLayout.addView(startOnBootCheck);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Backup section ──────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Backup"));

            // Warns whenever storage is unmounted, in either direction of the toggle. When storage
            // is mounted, the longer notice appears only on checking.
            saveToSdcardCheck = viewFactory.createCheckBox(getActivity(), "Save all the data default to the sdcard", settings.settings_saveloc_tosdcard);
            saveToSdcardCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!FileUtils.isExternalStorageMounted()) {
                        NetworkUtils.showAlert(getActivity(), "Information", "It looks like your device does not have an sdcard or the sdcard is in use. If you continue this might give an error when saving or adding new servers.");
                    } else if (isChecked) {
                        NetworkUtils.showAlert(getActivity(), "Information", "If the sdcard is in use or not available it might be possible the servers cannot be loaded correctly. If that happens please make the sdcard available and restart the app (by using the exit button on the main page).\n\nAlso, if you ever install an update and all your settings/servers disappeared you can use the import function from the 'Settings' page to import the saved file from your SDCard.");
                    }
                }
            });
            contentLayout.addView(saveToSdcardCheck);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            {
                // Export sits on the left and Import on the right of one row. The casts expect
                // createRelativeButton to give RelativeLayout.LayoutParams; any other type would
                // throw and end the build here.
                RelativeLayout ll = viewFactory.createRelativeLayout(getActivity());
                Button exportBtn = viewFactory.createRelativeButton(getActivity());
                exportBtn.setText("Export");
                exportBtn.setOnClickListener(new ExportClickListener());
                RelativeLayout.LayoutParams exportParams = (RelativeLayout.LayoutParams) exportBtn.getLayoutParams();
                exportParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                exportBtn.setLayoutParams(exportParams);

                Button importBtn = viewFactory.createRelativeButton(getActivity());
                importBtn.setText("Import");
                importBtn.setOnClickListener(new ImportClickListener());
                RelativeLayout.LayoutParams importParams = (RelativeLayout.LayoutParams) importBtn.getLayoutParams();
                importParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                importBtn.setLayoutParams(importParams);

                ll.addView(exportBtn);
                ll.addView(importBtn);
                contentLayout.addView(ll);
            }

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Service icon section ────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Service icon"));

            // Warns only when the icon is switched off. Switching it back on shows nothing.
            serviceIconCheck = viewFactory.createCheckBox(getActivity(), "Show service icon", settings.settings_showserviceicon);
            serviceIconCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option this app will not be stable!");
                }
            });
            contentLayout.addView(serviceIconCheck);

            // Each pack checkbox uses the same warn-on-uncheck listener and maps to its own
            // settings_showserviceicon_pack field in saveSettings.
            serviceIconPackACheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack A", settings.settings_showserviceicon_packa);
            serviceIconPackACheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackACheck);

            // Packs B to F repeat pack A's wiring exactly, differing only in their label and in
            // the settings field they preset from and save to.
            serviceIconPackBCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack B", settings.settings_showserviceicon_packb);
            serviceIconPackBCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackBCheck);

            serviceIconPackCCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack C", settings.settings_showserviceicon_packc);
            serviceIconPackCCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackCCheck);

            serviceIconPackDCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack D", settings.settings_showserviceicon_packd);
            serviceIconPackDCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackDCheck);

            serviceIconPackECheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack E", settings.settings_showserviceicon_packe);
            serviceIconPackECheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackECheck);

            serviceIconPackFCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack F", settings.settings_showserviceicon_packf);
            serviceIconPackFCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
                }
            });
            contentLayout.addView(serviceIconPackFCheck);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Log section ─────────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));

            contentLayout.addView(viewFactory.createTextView(getActivity(), "Maximum amount of log items to keep"));
            // Preset from settings_log_maxlogkeep with the bounds 1 and 999999. Acceptance on save
            // is decided separately by validateSettings' 100 to 1000000 check.
            maxLogItemsInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_maxlogkeep, 1, 999999);
            contentLayout.addView(maxLogItemsInput);

            emailLogCheck = viewFactory.createCheckBox(getActivity(), "Email log automatically", settings.settings_log_limitreachemail);
            // Toggles the hint and the address field, which are created just below. Like the
            // keep-alive listener, it relies on user toggles happening only after the whole build.
            emailLogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        emailHintText.setVisibility(View.VISIBLE);
                        limitEmailsInput.setVisibility(View.VISIBLE);
                        NetworkUtils.showAlert(getActivity(), "Information", "The log will automatically be emailed and cleared when the limit has been reached.");
                    } else {
                        emailHintText.setVisibility(View.GONE);
                        limitEmailsInput.setVisibility(View.GONE);
                    }
                }
            });
            contentLayout.addView(emailLogCheck);

            emailHintText = viewFactory.createTextView(getActivity(), "Fill in multiple emails seperated with ';'");
            contentLayout.addView(emailHintText);

            limitEmailsInput = viewFactory.createEditText(getActivity(), settings.settings_log_limitreachemail_data);
            contentLayout.addView(limitEmailsInput);
            // Hides the address entry initially unless automatic log email was already enabled.
            if (!settings.settings_log_limitreachemail) {
                emailHintText.setVisibility(View.GONE);
                limitEmailsInput.setVisibility(View.GONE);
            }

            // The listener is attached after the checkbox is created with its stored state, so
            // that initial state does not fire it.
            logToFileCheck = viewFactory.createCheckBox(getActivity(), "Enable logging to file", settings.settings_log_logtofile);
            contentLayout.addView(logToFileCheck);
            logToFileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        logFileLayout.setVisibility(View.GONE);
                    } else {
                        logFileLayout.setVisibility(View.VISIBLE);
                        NetworkUtils.showAlert(getActivity(), "Information", "If you have a lot of lof items and you enable this option the app might become slow. If that happens please disable the logging to a file.");
                    }
                }
            });
            // logFileLayout is placed before it is filled. The child views added below appear
            // inside it in the order they are added.
            contentLayout.addView(logFileLayout);

            // Log file sub-section
            logFileLayout.addView(viewFactory.createSpacer(getActivity()));
            logFileLayout.addView(viewFactory.createTextView(getActivity(), "Log file"));

            // Preset with the stored path. The Browse dialog can overwrite this text, and
            // validateSettings checks it on save.
            logFilePathInput = viewFactory.createEditText(getActivity(), settings.settings_log_logtofile_fileloc);
            logFileLayout.addView(logFilePathInput);

            Button browseLogFile = viewFactory.createWeightedButton(getActivity());
            browseLogFile.setText("Browse");
            // Opens a file browser that only fills in logFilePathInput. No file is written.
            browseLogFile.setOnClickListener(new BrowseLogFileListener());
            logFileLayout.addView(browseLogFile);

            logFileLayout.addView(viewFactory.createSpacer(getActivity()));
            logFileLayout.addView(viewFactory.createTextView(getActivity(), "Maximum log file size (kB)"));

            // Size in kB, preset from settings with the bounds 0 and 999999.
            logFileSizeInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_logtofile_maxfilesize, 0, 999999);
            logFileLayout.addView(logFileSizeInput);

            logFileLayout.addView(viewFactory.createSpacer(getActivity()));
            logFileLayout.addView(viewFactory.createTextView(getActivity(), "Maximum log files"));

            // Maximum number of log files, with the same bounds as the size.
            logFileCountInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_logtofile_maxfiles, 0, 999999);
            logFileLayout.addView(logFileCountInput);

            // The whole log-file block starts hidden while logging to file is off.
            if (!settings.settings_log_logtofile) {
                logFileLayout.setVisibility(View.GONE);
            }

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Email section ───────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Email"));

            // Toggling either way also shows an information alert, besides showing or hiding the
            // mail details.
            emailEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable app sending email", settings.settings_email_enable);
            emailEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        emailLayout.setVisibility(View.GONE);
                        NetworkUtils.showAlert(getActivity(), "Information", "When you disable this option, all email sending rules you have set for servers will not work.");
                    } else {
                        emailLayout.setVisibility(View.VISIBLE);
                        NetworkUtils.showAlert(getActivity(), "Information", "Fill in the email server details so this app can send email.");
                    }
                }
            });
            contentLayout.addView(emailEnableCheck);

            // Email sub-section
            emailLayout.addView(viewFactory.createTextView(getActivity(), "Mail host"));
            emailHostInput = viewFactory.createEditText(getActivity(), settings.settings_email_host);
            emailLayout.addView(emailHostInput);

            emailLayout.addView(viewFactory.createTextView(getActivity(), "Mail port"));
            // The port is a numeric range edit preset from settings_email_port. It is parsed again
            // in saveSettings.
            emailPortInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_email_port, 0, 65535);
            emailLayout.addView(emailPortInput);

            emailLayout.addView(viewFactory.createTextView(getActivity(), "Username"));
            emailUsernameInput = viewFactory.createEditText(getActivity(), settings.settings_email_username);
            emailLayout.addView(emailUsernameInput);

            emailLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
            emailPasswordInput = viewFactory.createEditText(getActivity(), settings.settings_email_password);
            // The password input type masks the characters on screen. It does not change what is
            // stored.
            emailPasswordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            emailLayout.addView(emailPasswordInput);

            // The mail block is inserted after its children, then hidden if app email is off.
            contentLayout.addView(emailLayout);
            if (!settings.settings_email_enable) {
                emailLayout.setVisibility(View.GONE);
            }

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Protect section ─────────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Protect"));

            // Only shows or hides the password block. No alert is attached to this toggle.
            passwordEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable password login for app", settings.settings_protect_enable);
            passwordEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        passwordLayout.setVisibility(View.GONE);
                    } else {
                        passwordLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            contentLayout.addView(passwordEnableCheck);

            // Password sub-section
            passwordLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
            passwordInput = viewFactory.createEditText(getActivity(), settings.settings_protect_password);
            passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordLayout.addView(passwordInput);

            // The login password block follows the same pattern: add the filled block, then hide
            // it when protection is off.
            contentLayout.addView(passwordLayout);
            if (!settings.settings_protect_enable)
                passwordLayout.setVisibility(View.GONE);

            contentLayout.addView(viewFactory.createSpacer(getActivity()));

            // ── Encryption section ──────────────────────────────────────
            contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "Encryption"));

            // The initial state comes from settingsStore's "settings_encryption_enabled" and not
            // from settings. saveSettings writes settings.settings_encrypt_enabled.
            encryptEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable encryption for your settings", settingsStore.getBoolean("settings_encryption_enabled", false));
            encryptEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        encryptLayout.setVisibility(View.GONE);
                    } else {
                        encryptLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            contentLayout.addView(encryptEnableCheck);

            // Encryption sub-section
            encryptLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
            // Reads the stored encrypted password from settingsStore and shows its
            // AesCrypto.decryptString result in the field.
            String encryptPass = AesCrypto.decryptString(settingsStore.getString("settings_encryption_password", ""));
            encryptPasswordInput = viewFactory.createEditText(getActivity(), encryptPass);
            encryptPasswordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            encryptLayout.addView(encryptPasswordInput);

            contentLayout.addView(encryptLayout);
            // Visibility also follows settingsStore, which keeps it consistent with how the
            // checkbox was preset.
            if (!settingsStore.getBoolean("settings_encryption_enabled", false))
                encryptLayout.setVisibility(View.GONE);

        } catch (Exception e) {
        }
    }

    // ── Options menu ────────────────────────────────────────────────────────
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Id 13 is the Save item added in onCreateOptionsMenu. The event is consumed even when
        // validation fails, so a failed save shows only the validation alert.
        switch (item.getItemId()) {
            // SAVE button
            case 13:
                if (!validateSettings()) {
                    saveSettings();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Save item with the same id 13 that onOptionsItemSelected checks for.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // ── Export / Import ─────────────────────────────────────────────────────
    String[] exportOptions = {"Email", "Save"};
    /**
     * Holds the data to export so that the dialog handlers can serialize it after the user
     * chooses. Each showExportDialog call replaces it.
     */
    DataSaveAll pendingData = null;

    /**
     * First shows a list of exportOptions. "Email" writes a timestamped temporary file and opens a
     * share chooser. "Save" opens a file browser, and its Save button writes the file into the
     * chosen folder.
     */
    public void showExportDialog(DataSaveAll _data) {
        pendingData = _data;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setItems(exportOptions, new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                // The branch is chosen by the item's label text, so renaming an entry in
                // exportOptions also needs the matching string changed here.
                if (exportOptions[which].equals("Email")) {
                    try {
                        Calendar now = Calendar.getInstance();
                        // Builds "serversultimate_", then year, month and day, then "_", then
                        // hour, minute and second, then ".servrsult". Each part goes through
                        // NetworkUtils.padLeft with "0" and width 4 for the year or 2 for the
                        // rest. Calendar.MONTH counts from 0, hence the +1.
                        String filename =
                                "serversultimate_" + NetworkUtils.padLeft("" + now.get(Calendar.YEAR), "0", 4)
                                        + NetworkUtils.padLeft("" + (now.get(Calendar.MONTH) + 1), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.DAY_OF_MONTH), "0", 2)
                                        + "_" + NetworkUtils.padLeft("" + now.get(Calendar.HOUR_OF_DAY), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.MINUTE), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.SECOND), "0", 2)
                                        + ".servrsult";

                        String fileloc;
                        // getExternalCacheDir exists only from API level 8 (FROYO). Older systems
                        // fall back to the internal files directory, and both variants use a
                        // "temp" subfolder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                            fileloc = getActivity().getExternalCacheDir() + "/temp/" + filename;
                        else
                            fileloc = getActivity().getFilesDir() + "/temp/" + filename;
                        File destFile = new File(fileloc);
                        File destParentFile = destFile.getParentFile();
                        // Creates the temp folder on first use. The result of mkdirs is not
                        // checked.
                        if (!destParentFile.exists())
                            destParentFile.mkdirs();

                        // Removes any earlier file with the same name, so the write starts from an
                        // empty file.
                        FileUtils.deleteFile(new File(fileloc));
                        FileUtils.writeFileBytes(destFile, DataSaveUtils.serialize(pendingData));

                        // A generic binary share with empty recipient, subject and body. The user
                        // picks the target app in the chooser, and the file travels as
                        // EXTRA_STREAM.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("application/octet-stream");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", destFile);
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(Intent.createChooser(emailIntent, "Send"));
                    } catch (Exception e) {
                    }
                } else if (exportOptions[which].equals("Save")) {
                    try {
                        Calendar now = Calendar.getInstance();
                        String filename =
                                "serversultimate_" + NetworkUtils.padLeft("" + now.get(Calendar.YEAR), "0", 4)
                                        + NetworkUtils.padLeft("" + (now.get(Calendar.MONTH) + 1), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.DAY_OF_MONTH), "0", 2)
                                        + "_" + NetworkUtils.padLeft("" + now.get(Calendar.HOUR_OF_DAY), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.MINUTE), "0", 2)
                                        + NetworkUtils.padLeft("" + now.get(Calendar.SECOND), "0", 2)
                                        + ".servrsult";

                        // Reuses the last export folder only while it still exists. Otherwise ""
                        // is passed as the start path.
                        String startpath = settingsStore.getString("serversrcdefault_exportsaveloc", "");
                        if (!FileUtils.fileExists(startpath))
                            startpath = "";

                        AlertDialog.Builder saveDialog = fileBrowser.createSaveFileDialog(getActivity(), "Save file", filename, null, startpath, null);
                        saveDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Appends ".servrsult" only when it is missing, so "backup"
                                // becomes "backup.servrsult" and "a.servrsult" stays unchanged.
                                String filename2 = fileBrowser.filenameField.getText().toString();
                                if (!filename2.endsWith(".servrsult"))
                                    filename2 += ".servrsult";
                                // The directory and the file name are joined by plain
                                // concatenation, with no separator added.
                                String fileloc = fileBrowser.getCurrentDir() + filename2;

                                // The folder is remembered before the checks below, so it is
                                // stored even when the write is then refused.
                                settingsStore.putString("serversrcdefault_exportsaveloc", fileBrowser.getCurrentDir());

                                // Refuses folders that FileUtils.canWriteFile rejects. It never
                                // overwrites: an existing file with that name produces an error,
                                // and the user must save again.
                                if (!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
                                    NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
                                } else if (FileUtils.fileExists(fileloc)) {
                                    NetworkUtils.showAlert(getActivity(), "Error", "There already exists a file with the same name in that folder. Please try again.");
                                } else {
                                    // Writes the bytes of DataSaveUtils.serialize for the pending
                                    // data, the same form the Email option attaches.
                                    FileUtils.writeFileBytes(new File(fileloc), DataSaveUtils.serialize(pendingData));

                                    try {
                                        Toast.makeText(getActivity(), "Saved!", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                        // Dismisses through currentDialog, the reference kept from show() below.
                        saveDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentDialog != null)
                                    currentDialog.dismiss();
                            }
                        });
                        // Keeping the shown dialog lets the Cancel handler reach it. The log-file
                        // browser assigns the same field.
                        currentDialog = saveDialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Shows the option list. The chosen branch runs later in the click handler above, using
        // pendingData.
        alertDialog.create().show();
    }

    // ── Inner click listeners ───────────────────────────────────────────────

    final class BrowseLogFileListener implements View.OnClickListener {
        /**
         * Opens the shared browser at the path currently typed, with "serversultimate.log" as the
         * suggested name. Pressing Save only copies the chosen path into logFilePathInput.
         */
        public void onClick(View v) {
            AlertDialog.Builder dialog = fileBrowser.createSaveFileDialog(getActivity(), "Log file", "serversultimate.log", null, logFilePathInput.getText().toString().trim(), null);
            dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String filename = fileBrowser.filenameField.getText().toString();
                    // The name is taken as typed, with no extension added, and is appended to the
                    // directory by plain concatenation.
                    String fileloc = fileBrowser.getCurrentDir() + filename;

                    // An unwritable folder leaves the path field unchanged. validateSettings
                    // repeats a writability check on save.
                    if (!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
                        NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
                        return;
                    }

                    // Only the text field changes here. settings picks it up when saveSettings
                    // runs.
                    logFilePathInput.setText(fileloc);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentDialog != null)
                        currentDialog.dismiss();
                }
            });
            currentDialog = dialog.show();
        }
    }

    /**
     * Reloads all app data from storage through DataSaveUtils.loadDataSaveAll at click time and
     * hands it to showExportDialog as the pending data.
     */
    final class ExportClickListener implements View.OnClickListener {
        public void onClick(View v) {
            DataSaveAll dataSave = DataSaveUtils.loadDataSaveAll(getActivity());
            showExportDialog(dataSave);
        }
    }

    final class ImportClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // In versions that are not full, an expired trial is checked first. Then the number of
            // servers is compared with TrialManager.getDataVersion(). Only when neither limit
            // applies does the import screen open.
            if (!AppInfo.isFullVersion() && TrialManager.isTrialExpired(getActivity())) {
                fileBrowser.showTrialEndedDialog(getActivity());
            } else if (!AppInfo.isFullVersion() && service.servers.size() >= TrialManager.getDataVersion()) {
                fileBrowser.showLimitDialog(getActivity());
            } else {
                // Starts the viewImport activity. This fragment takes no part in the import
                // itself.
                Intent i = new Intent(getActivity(), viewImport.class);
                startActivity(i);
            }
        }
    }
}
