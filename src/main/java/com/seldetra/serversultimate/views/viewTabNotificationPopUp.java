/*
 * Activity that edits one server notification entry and hands it back to its caller. It reads a
 * serialized notification, server and settings from the launching intent, then builds a scrolling
 * form with two spinners and one field group per action. The rule spinner drives showSection,
 * which keeps at most one group visible, and validateInput checks only that visible group. Save
 * copies every field into the same notification object and finishes with RESULT_OK, returning it
 * under "_DataSaveServersNotification". Back, home and Disregard finish with RESULT_CANCELED. The
 * sound group's Browse button opens an audio picker whose result arrives in onActivityResult and
 * fills the path field.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class viewTabNotificationPopUp extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Request code that SoundPickerListener passes to startActivityForResult and that
     * onActivityResult matches. Any other code falls through to the superclass handler.
     */
    static int REQUEST_PICK_SOUND = 1002;

    // --- Spinner options ---
    public static final String[] TYPE_LABELS  = {"Started", "Stopped"};
    /**
     * TYPE_LABELS and TYPE_VALUES are parallel: one spinner position indexes both the label shown
     * and the value stored, so the two arrays must keep the same length and order.
     * setupTypeSpinner maps a stored value back to a position through this array.
     */
    public static final String[] TYPE_VALUES  = {"started", "stopped"};
    /**
     * Same parallel rule for the rule arrays, e.g. position 4 shows "Sound" and stores "sound".
     * Position 2 stores "vibrate", for which showSection has no group, so picking it hides every
     * group and validateInput checks nothing.
     */
    public static final String[] RULE_LABELS  = {"Email", "Notification", "Vibrate", "Toast", "Sound"};
    public static final String[] RULE_VALUES  = {"email",  "notification", "vibrate", "toast", "sound"};

    /**
     * Creates every layout, title, label, spacer, text field and button in the form except the
     * inflated sound path row.
     */
    ViewFactory viewFactory = new ViewFactory();

    // The instance is not kept
    {
        new ServerBrowser();
    }

    /**
     * Set from intent extras in onCreate, or replaced there by a default instance, so code after
     * onCreate never sees these null.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * The object being edited. It keeps the values loaded at open until saveSettings overwrites
     * them just before finishing, which is why hasUnsavedChanges can compare the form against it.
     */
    DataSaveServersNotification notification = null;

    /**
     * Children appear in the order the setup methods append them: type spinner, rule spinner, then
     * the five groups.
     */
    LinearLayout contentLayout;

    Spinner typeSpinner;
    Spinner ruleSpinner;

    /**
     * Created in onCreate before the setup methods fill them. Each setup method hides its group
     * and appends it to contentLayout, and showSection switches visibility afterwards.
     */
    LinearLayout emailSection;
    LinearLayout smsSection;
    LinearLayout notificationSection;
    LinearLayout toastSection;
    LinearLayout soundSection;

    EditText emailToField;
    EditText emailSubjectField;
    EditText emailBodyField;

    EditText smsToField;
    EditText smsBodyField;

    EditText notifLine1Field;
    EditText notifLine2Field;

    EditText toastTextField;

    EditText pathField;

    // Guard against spurious onItemSelected on attach
    int typeInitialized = 0;
    /**
     * Each counter starts at 0; the first selection callback raises it to 1 and returns without
     * acting, and later callbacks act normally.
     */
    int ruleInitialized = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode==REQUEST_PICK_SOUND) {
                // A picker closed without a choice delivers null data; returning here keeps the
                // path field's current text.
                if (data==null) { return; } //no data present

                Uri selectedFileUri = data.getData();
                // GeneralUtils turns the picked content URI into a path string; validateInput
                // later requires that this path exists.
                String selectedFilePath = NetworkUtils.getPathFromURI(this, selectedFileUri);

                pathField.setText(selectedFilePath);
                return;
            }

        } catch(Exception | Error e) {
            NetworkUtils.showAlert(this, "Error", "An error occured while reading the selected file: " + e.getMessage());
            return;
        }

        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch(Exception | Error e) {}
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same confirm flow as the toolbar home button.
        closeWithConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view of this screen is created.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        new PrefsStore(this);

        try {
            // Extras are optional. A failed read or cast is caught below and leaves the fields
            // null, so the defaults that follow apply.
            if (getIntent().getExtras() != null) {
                notification = (DataSaveServersNotification) getIntent().getExtras().getSerializable("_DataSaveServersNotification");
                DataSaveServers servers_connect = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");

                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        }
        catch(Exception e) {}

        if(servers == null) servers = new DataSaveServers();
        if(settings == null) settings = new DataSaveSettings();
        // A new notification takes its server type from servers, which is itself a default
        // instance when no server was passed.
        if(notification == null) {
            notification = new DataSaveServersNotification();
            notification.general_servertype = servers.general_servertype;
            notification.general_rule = RULE_VALUES[0];
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        String toolbarGap = ThemeUtils.getActivityGap(this);
        getSupportActionBar().setTitle(toolbarGap + "Add Notification");

        // View tree is mainLayout > scrollView > contentLayout, so a long form scrolls. Only the
        // left and right padding are set: 10 dp converted to pixels.
        LinearLayout mainLayout = viewFactory.createVerticalLayout(this);
        ScrollView scrollView = viewFactory.createScrollView(this);
        contentLayout = viewFactory.createVerticalLayout(this);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        contentLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);

        // Create all sections before the setup* methods fill them
        emailSection        = viewFactory.createVerticalLayout(this);
        smsSection          = viewFactory.createVerticalLayout(this);
        notificationSection = viewFactory.createVerticalLayout(this);
        toastSection        = viewFactory.createVerticalLayout(this);
        soundSection        = viewFactory.createVerticalLayout(this);

        // The spinners go first so they sit above the groups, and they read notification, which
        // must already be non-null here. The group setup order fixes their on-screen order, which
        // is independent of the order of RULE_VALUES.
        setupTypeSpinner();
        setupRuleSpinner();

        setupEmailSection();
        setupSmsSection();
        setupNotificationSection();
        setupToastSection();
        setupSoundSection();

        // Show the section for the stored rule
        showSection(notification.general_rule);

        // Once the tree is attached to the window, isShown can return true for the visible group,
        // and validateInput relies on that.
        setContentView(mainLayout);
    }

    // ----------------------------------------------------------------
    // Menu
    // ----------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 1 is the id that onOptionsItemSelected tests for Save.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == 1) {
            // validateInput returns true when it found a problem, and it has already shown an
            // alert, so saving happens only when it returns false.
            if (!validateInput()) {
                saveSettings();
            }
        } else if (itemId == android.R.id.home) {
            closeWithConfirm();
        } else {
            // Ids not handled here go to the superclass; handled ids return true.
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    // ----------------------------------------------------------------
    // Save / Close
    // ----------------------------------------------------------------

    public void saveSettings() {
        try {
            // Spinner positions index the value arrays. Every text field is trimmed and written,
            // including those in hidden groups, so text typed under another rule is kept in the
            // object.
            notification.general_type               = TYPE_VALUES[typeSpinner.getSelectedItemPosition()];
            notification.general_rule               = RULE_VALUES[ruleSpinner.getSelectedItemPosition()];
            notification.general_email_to           = emailToField.getText().toString().trim();
            notification.general_email_subject      = emailSubjectField.getText().toString().trim();
            notification.general_email_body         = emailBodyField.getText().toString().trim();
            notification.general_sms_to             = smsToField.getText().toString().trim();
            notification.general_sms_body           = smsBodyField.getText().toString().trim();
            notification.general_notif_line1        = notifLine1Field.getText().toString().trim();
            notification.general_notif_line2        = notifLine2Field.getText().toString().trim();
            notification.general_toast_text         = toastTextField.getText().toString().trim();
            notification.general_path               = pathField.getText().toString().trim();

            // The same notification instance, now modified, travels back in the result intent.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServersNotification", notification);
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {
            // On any failure the activity stays open and shows the exception message.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void closeWithConfirm() {
        // When the form matches the loaded values, the activity closes at once as cancelled
        // without asking.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If validation fails, the alert appears and the activity stays open
                            // with all edits intact.
                            if (!validateInput()) { saveSettings(); }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disregard returns RESULT_CANCELED with no data, so the caller's
                            // notification is left as it was.
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    // ----------------------------------------------------------------
    // Spinner setup
    // ----------------------------------------------------------------

    public void setupTypeSpinner() {
        // Appends a title, then the spinner, to contentLayout.
        contentLayout.addView(viewFactory.createSectionHeader(this, "Type"));

        typeSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, TYPE_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        contentLayout.addView(typeSpinner);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Type changes need no view update here; the selected position is read only by
                // saveSettings and hasUnsavedChanges.
                if (typeInitialized == 0) { typeInitialized++; return; }
                // type change requires no layout update
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Selects the stored type. If no value matches, for example a null type, the spinner stays
        // at position 0, "Started".
        for (int i = 0; i < TYPE_VALUES.length; i++) {
            if (TYPE_VALUES[i].equals(notification.general_type)) {
                typeSpinner.setSelection(i);
                break;
            }
        }
    }

    public void setupRuleSpinner() {
        contentLayout.addView(viewFactory.createSpacer(this));
        contentLayout.addView(viewFactory.createSectionHeader(this, "Rule"));

        ruleSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, RULE_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ruleSpinner.setAdapter(adapter);
        contentLayout.addView(ruleSpinner);

        ruleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback is skipped because onCreate already calls showSection with
                // the stored rule. After that, a pick such as position 3, "Toast", calls
                // showSection("toast").
                if (ruleInitialized == 0) { ruleInitialized++; return; }
                showSection(RULE_VALUES[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Selects the stored rule. When nothing matches, the spinner stays at position 0, "Email".
        for (int i = 0; i < RULE_VALUES.length; i++) {
            if (RULE_VALUES[i].equals(notification.general_rule)) {
                ruleSpinner.setSelection(i);
                break;
            }
        }
    }

    // ----------------------------------------------------------------
    // Section setup
    // ----------------------------------------------------------------

    public void setupEmailSection() {
        // Each field starts with the stored value taken from notification.
        emailSection.addView(viewFactory.createSpacer(this));
        emailSection.addView(viewFactory.createTextView(this, "To"));
        emailToField = viewFactory.createEditText(this, notification.general_email_to);
        emailSection.addView(emailToField);

        emailSection.addView(viewFactory.createSpacer(this));
        emailSection.addView(viewFactory.createTextView(this, "Subject"));
        emailSubjectField = viewFactory.createEditText(this, notification.general_email_subject);
        emailSection.addView(emailSubjectField);

        emailSection.addView(viewFactory.createSpacer(this));
        emailSection.addView(viewFactory.createTextView(this, "Body"));
        emailBodyField = viewFactory.createEditText(this, notification.general_email_body);
        emailSection.addView(emailBodyField);

        emailSection.addView(viewFactory.createSpacer(this));
        // All four Help buttons show the same getVariablesHelp text in an alert.
        Button helpBtn = viewFactory.createWeightedButton(this);
        helpBtn.setText("Help");
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { NetworkUtils.showAlert(viewTabNotificationPopUp.this, "Information", getVariablesHelp()); }
        });
        emailSection.addView(helpBtn);

        // The group starts hidden; showSection decides what becomes visible.
        emailSection.setVisibility(View.GONE);
        contentLayout.addView(emailSection);
    }

    /**
     * Two text lines, both required by validateInput when this group is visible.
     */
    public void setupNotificationSection() {
        notificationSection.addView(viewFactory.createSpacer(this));
        notificationSection.addView(viewFactory.createTextView(this, "Line 1"));
        notifLine1Field = viewFactory.createEditText(this, notification.general_notif_line1);
        notificationSection.addView(notifLine1Field);

        notificationSection.addView(viewFactory.createSpacer(this));
        notificationSection.addView(viewFactory.createTextView(this, "Line 2"));
        notifLine2Field = viewFactory.createEditText(this, notification.general_notif_line2);
        notificationSection.addView(notifLine2Field);

        notificationSection.addView(viewFactory.createSpacer(this));
        Button helpBtn = viewFactory.createWeightedButton(this);
        helpBtn.setText("Help");
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { NetworkUtils.showAlert(viewTabNotificationPopUp.this, "Information", getVariablesHelp()); }
        });
        notificationSection.addView(helpBtn);

        notificationSection.setVisibility(View.GONE);
        contentLayout.addView(notificationSection);
    }

    /**
     * Recipient and body fields, with the To field required by validateInput when this group is
     * visible.
     */
    public void setupSmsSection() {
        smsSection.addView(viewFactory.createSpacer(this));
        smsSection.addView(viewFactory.createTextView(this, "To"));
        smsToField = viewFactory.createEditText(this, notification.general_sms_to);
        smsSection.addView(smsToField);

        smsSection.addView(viewFactory.createSpacer(this));
        smsSection.addView(viewFactory.createTextView(this, "Body"));
        smsBodyField = viewFactory.createEditText(this, notification.general_sms_body);
        smsSection.addView(smsBodyField);

        smsSection.addView(viewFactory.createSpacer(this));
        Button helpBtn = viewFactory.createWeightedButton(this);
        helpBtn.setText("Help");
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { NetworkUtils.showAlert(viewTabNotificationPopUp.this, "Information", getVariablesHelp()); }
        });
        smsSection.addView(helpBtn);

        smsSection.setVisibility(View.GONE);
        contentLayout.addView(smsSection);
    }

    public void setupSoundSection() {
        soundSection.addView(viewFactory.createSpacer(this));
        soundSection.addView(viewFactory.createTextView(this, "Path"));

        LayoutInflater inflater = LayoutInflater.from(this);
        // This row is inflated from a layout resource holding EditText01 and Button01 rather than
        // built by viewFactory. It is inflated with no parent and then appended to soundSection
        // below.
        View pathRow = inflater.inflate(com.seldetra.serversultimatepro.R.layout.part_edittextbutton1, null, false);
        pathField = (EditText) pathRow.findViewById(com.seldetra.serversultimatepro.R.id.EditText01);
        pathField.setText(notification.general_path);
        ((Button) pathRow.findViewById(com.seldetra.serversultimatepro.R.id.Button01)).setText("Browse");
        ((Button) pathRow.findViewById(com.seldetra.serversultimatepro.R.id.Button01)).setOnClickListener(new SoundPickerListener());
        soundSection.addView(pathRow);

        soundSection.setVisibility(View.GONE);
        contentLayout.addView(soundSection);
    }

    /**
     * One text field for the toast message, required by validateInput when this group is visible.
     */
    public void setupToastSection() {
        toastSection.addView(viewFactory.createSpacer(this));
        toastSection.addView(viewFactory.createTextView(this, "Text"));
        toastTextField = viewFactory.createEditText(this, notification.general_toast_text);
        toastSection.addView(toastTextField);

        toastSection.addView(viewFactory.createSpacer(this));
        Button helpBtn = viewFactory.createWeightedButton(this);
        helpBtn.setText("Help");
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { NetworkUtils.showAlert(viewTabNotificationPopUp.this, "Information", getVariablesHelp()); }
        });
        toastSection.addView(helpBtn);

        toastSection.setVisibility(View.GONE);
        contentLayout.addView(toastSection);
    }

    // ----------------------------------------------------------------
    // Show / hide section
    // ----------------------------------------------------------------

    public void showSection(String section) {
        // Hides every group first so that at most one is visible. An unrecognised value leaves all
        // of them hidden.
        emailSection.setVisibility(View.GONE);
        smsSection.setVisibility(View.GONE);
        notificationSection.setVisibility(View.GONE);
        toastSection.setVisibility(View.GONE);
        soundSection.setVisibility(View.GONE);

        if (section.equals("email")) {
            emailSection.setVisibility(View.VISIBLE);
        } else if (section.equals("sms")) {
            smsSection.setVisibility(View.VISIBLE);
        } else if (section.equals("notification")) {
            notificationSection.setVisibility(View.VISIBLE);
        } else if (section.equals("toast")) {
            toastSection.setVisibility(View.VISIBLE);
        } else if (section.equals("sound")) {
            soundSection.setVisibility(View.VISIBLE);
        }
    }

    // ----------------------------------------------------------------
    // Validation / dirty check
    // ----------------------------------------------------------------

    public boolean validateInput() {
        try {
            // Only the visible group is checked, so leftover text in hidden groups never blocks
            // saving.
            if (emailSection.isShown()) {
                if (emailToField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in at least one email.");
                    // Returns on the first failing check, so only one alert is shown.
                    return true;
                }
            }
            if (smsSection.isShown()) {
                if (smsToField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in at least one number.");
                    return true;
                }
            }
            if (notificationSection.isShown()) {
                // Both lines must be non-empty after trimming; "Up" with a second line of " "
                // fails.
                if (notifLine1Field.getText().toString().trim().equals("") || notifLine2Field.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in at least some text.");
                    return true;
                }
            }
            if (toastSection.isShown()) {
                if (toastTextField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in at least some text.");
                    return true;
                }
            }
            if (soundSection.isShown()) {
                // The trimmed path must be non-empty, and FileUtils.fileExists must report true
                // for it.
                if (pathField.getText().toString().trim().equals("") || !FileUtils.fileExists(pathField.getText().toString().trim())) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in valid sound path.");
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception during checking counts as invalid input, so the caller does not save.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    public boolean hasUnsavedChanges() {
        try {
            // Fields are trimmed the same way saveSettings trims them, so adding only surrounding
            // spaces does not count as a change. A stored null never equals the field text, so it
            // counts as changed. The first difference found returns true.
            if (!TYPE_VALUES[typeSpinner.getSelectedItemPosition()].equals(notification.general_type)) return true;
            if (!RULE_VALUES[ruleSpinner.getSelectedItemPosition()].equals(notification.general_rule)) return true;
            if (!emailToField.getText().toString().trim().equals(notification.general_email_to)) return true;
            if (!emailSubjectField.getText().toString().trim().equals(notification.general_email_subject)) return true;
            if (!emailBodyField.getText().toString().trim().equals(notification.general_email_body)) return true;
            if (!smsToField.getText().toString().trim().equals(notification.general_sms_to)) return true;
            if (!smsBodyField.getText().toString().trim().equals(notification.general_sms_body)) return true;
            if (!notifLine1Field.getText().toString().trim().equals(notification.general_notif_line1)) return true;
            if (!notifLine2Field.getText().toString().trim().equals(notification.general_notif_line2)) return true;
            if (!toastTextField.getText().toString().trim().equals(notification.general_toast_text)) return true;
            if (!pathField.getText().toString().trim().equals(notification.general_path)) return true;
        } catch (Exception e) {}
        // A swallowed exception ends up here as well, so the screen closes without prompting.
        return false;
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    public String getVariablesHelp() {
        // Text shown by the Help buttons; it only lists the placeholder names a user can type into
        // the fields.
        return "You can use the following variables:\n" +
                "%year%\n" +
                "%month%\n" +
                "%day%\n" +
                "%hour%\n" +
                "%minute%\n" +
                "%second%\n" +
                "%dayofyear%\n" +
                "%millisecond%\n" +
                "%weekofyear%\n" +
                "%server_name%\n" +
                "%server_uniqueid%\n" +
                "%server_startedtimes%\n" +
                "%server_created%\n" +
                "%server_edited%\n" +
                "%server_runningtimetotal%\n" +
                "%server_started_time%\n";
    }

    // ----------------------------------------------------------------
    // Inner picker listener
    // ----------------------------------------------------------------

    final class SoundPickerListener implements
            android.view.View.OnClickListener {

        /**
         * Holds no state; it relies on the enclosing activity for startActivityForResult.
         */
        public SoundPickerListener() { }

        @Override
        public void onClick(View v) {

            // Picks from external audio media when external storage is mounted, otherwise from
            // internal media. Both paths use REQUEST_PICK_SOUND, so the result reaches the same
            // branch of onActivityResult.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_SOUND);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_SOUND);
            }
            return;
        }
    }

}
