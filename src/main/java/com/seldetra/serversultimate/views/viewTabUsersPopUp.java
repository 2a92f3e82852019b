/*
 * Android screen for adding or editing one user of a server, which returns the edited user to the
 * screen that started it. onCreate reads the user, server, settings and optional connectInfo from
 * the intent extras, fills in defaults, builds one form section per server type, and shows only
 * the section for server.general_servertype. Save runs validateInput and then saveUser, which
 * copies the visible section's widgets into the user and finishes with RESULT_OK. Back and home go
 * through confirmAndClose, which uses hasUnsavedChanges to decide whether to ask first. A non-null
 * connectInfo switches off the local file checks, key verification, key generation and doc-root
 * editing.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.serversultimate.ssh.auth.keys.PublicKeyLoader;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.security.PublicKey;

/**
 * The form's widgets are fields so that validateInput, hasUnsavedChanges and saveUser can read
 * them long after onCreate has built them.
 */
public class viewTabUsersPopUp extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Builds the layouts, edit texts, check boxes, spinners and buttons that make up every section
     * of the form.
     */
    ViewFactory viewFactory = new ViewFactory();

    /**
     * Holds the "don't show again" flags for the XMPP notice and the public-key notice, read
     * before each notice is shown and written when Continue is pressed.
     */
    PrefsStore dontShowStore;

    /**
     * One browser object serves the doc-root pickers, the public-key picker and the message
     * dialogs; its dontShowAgainBox, getCurrentDir(), mainList, fileItems and filePaths are read
     * back after its dialogs are built.
     */
    ServerBrowser fileBrowser = new ServerBrowser();

    /**
     * Null unless the caller passed "_DataSaveServersConnectInfo". When it is set, paths are not
     * checked on this device, keys are not verified, the Generate button is left out and the
     * doc-root and key-path fields are disabled; it is also passed to every file browser dialog.
     */
    DataSaveServers connectInfo = null;

    /**
     * Whichever of these is missing from the extras is replaced in onCreate, so after onCreate
     * none of them is null.
     */
    DataSaveServers server = null;
    DataSaveSettings settings = null;
    DataSaveServersUsers user = null;


    LinearLayout cvsSection;
    EditText cvsUsername;
    EditText cvsPassword;
    CheckBox cvsAllowWrite;

    LinearLayout ftpSection;
    EditText ftpUsername;
    EditText ftpPassword;
    EditText ftpDocRoot;
    CheckBox ftpForceStayInDocRoot;
    CheckBox ftpAllowWrite;
    CheckBox ftpAllowCustomCommand;

    LinearLayout rcSection;
    EditText rcUsername;
    EditText rcPassword;
    CheckBox rcAllowServersStart;
    CheckBox rcAllowServersStop;
    CheckBox rcAllowServersAddEdit;
    CheckBox rcAllowServersRemove;
    CheckBox rcAllowViewLog;
    CheckBox rcAllowViewInfo;
    CheckBox rcAllowClearLog;
    CheckBox rcAllowViewSettings;
    CheckBox rcAllowSaveSettings;

    LinearLayout smsSection;
    EditText smsUsername;
    EditText smsPassword;
    EditText smsMaxPerMonth;
    CheckBox smsAllowEmail;


    LinearLayout sshSection;
    EditText sshUsername;
    CheckBox sshEnablePassword;
    EditText sshPassword;
    CheckBox sshEnablePublicKey;

    LinearLayout sshPasswordSection;
    LinearLayout sshPublicKeySection;
    EditText pubKeyLocation;
    Spinner pubKeyTypeSpinner;
    /**
     * Labels are what the spinner shows and values are what gets stored; both arrays use the same
     * index, so the selected position picks the value.
     */
    String[] pubKeyTypeLabels;
    String[] pubKeyTypeValues;
    EditText sshDocRoot;

    CheckBox sshForceStayInDocRoot;
    CheckBox sshAllowWrite;
    CheckBox sshAllowX11Forwarding;
    CheckBox agentForwardingCheck;
    CheckBox listenInboundCheck;
    CheckBox createOutboundCheck;

    Spinner gitPushPullSpinner;
    /**
     * Same label and value pairing as the key-type arrays; "pushpull", "push" and "pull" are the
     * stored values.
     */
    String[] gitPushPullLabels;
    String[] gitPushPullValues;


    LinearLayout napsterSection;
    EditText napsterUsername;
    EditText napsterPassword;
    EditText napsterEmail;
    Spinner napsterLevelSpinner;
    String[] napsterLevelLabels;
    String[] napsterLevelValues;


    LinearLayout dcHubSection;
    EditText dcHubUsername;
    EditText dcHubPassword;
    CheckBox dcHubIsAdmin;


    LinearLayout genericSection;
    EditText genericUsername;
    EditText genericPassword;


    /**
     * Request code for the key generator screen; onActivityResult acts only on results that carry
     * this code.
     */
    int keyGenRequestCode = 8;


    /**
     * The browser dialog shown most recently. Cancel buttons and the public-key file pick dismiss
     * it through this field, so each browse action must store its shown dialog here.
     */
    AlertDialog dialog = null;

    /**
     * Set only in addSshFields; the doc-root Browse buttons are locals of the same name and never
     * reach this field.
     */
    Button browsePubKeyButton = null;
    Button generateKeyButton = null;

    /**
     * Back goes through the same unsaved-changes check as the home button.
     */
    @Override
    public void onBackPressed() {
        confirmAndClose();
    }

    /**
     * Steps run in a fixed order: theme, extras, defaults, widgets, section visibility, content
     * view, XMPP notice. The add*Fields methods read user, server and connectInfo, so the extras
     * and defaults have to be in place before they run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before the activity sets itself
        // up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        this.dontShowStore = new PrefsStore(this);

        // Any exception here, such as an extra of the wrong type, is swallowed, and the fields not
        // yet read stay null and get the defaults below.
        try {
            if (getIntent().getExtras() != null) {
                user = (DataSaveServersUsers) getIntent().getExtras().getSerializable("_DataSaveServersUsers");

                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");

                server = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }


        if (server == null)
            server = new DataSaveServers();
        if (settings == null)
            settings = new DataSaveSettings();


        // A new user starts with the server's type, a doc root on external storage ending in "/",
        // and the "RSA" key type, which is the first entry of the key-type spinner.
        if (user == null) {
            user = new DataSaveServersUsers();

            user.general_servertype = server.general_servertype;

            try {
                // If the storage path cannot be read, the exception is swallowed and
                // general_docroot keeps the value it got from the constructor.
                user.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            } catch (Exception e) {
            }

            user.general_pubkeytype = "RSA";
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add User");


        // mainV holds the scroll view, and scrollV1 inside it holds every section with 10dp of
        // padding on the left and right; newlayout wraps mainV and becomes the content view.
        LinearLayout mainV = viewFactory.createVerticalLayout(this);

        ScrollView scrollV = viewFactory.createScrollView(this);
        LinearLayout scrollV1 = viewFactory.createVerticalLayout(this);
        scrollV.addView(scrollV1);
        scrollV1.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        mainV.addView(scrollV);


        LinearLayout newlayout = viewFactory.createVerticalLayout(this);
        newlayout.addView(mainV);




        // All sections are created before any add*Fields call fills them. addSshFields also puts
        // sshPasswordSection and sshPublicKeySection inside sshSection, so those two must exist
        // first.
        genericSection = viewFactory.createVerticalLayout(this);
        cvsSection = viewFactory.createVerticalLayout(this);
        ftpSection = viewFactory.createVerticalLayout(this);
        rcSection = viewFactory.createVerticalLayout(this);
        smsSection = viewFactory.createVerticalLayout(this);
        sshSection = viewFactory.createVerticalLayout(this);
        sshPasswordSection = viewFactory.createVerticalLayout(this);
        sshPublicKeySection = viewFactory.createVerticalLayout(this);
        napsterSection = viewFactory.createVerticalLayout(this);
        dcHubSection = viewFactory.createVerticalLayout(this);
        // Every section is built, even the hidden ones, because hasUnsavedChanges reads the
        // widgets of all sections and needs them to be non-null.
        addGenericFields();
        addCvsFields();
        addFtpFields();
        addRcFields();
        addSmsFields();
        addSshFields();
        addNapsterFields();
        addDcHubFields();


        // Each add*Fields call hid its own section, so until the chain below runs all of them are
        // GONE.
        scrollV1.addView(genericSection);
        scrollV1.addView(cvsSection);
        scrollV1.addView(ftpSection);
        scrollV1.addView(rcSection);
        scrollV1.addView(smsSection);
        scrollV1.addView(sshSection);
        scrollV1.addView(napsterSection);
        scrollV1.addView(dcHubSection);


        // Exactly one section is made visible. ssh1 and git1 share sshSection, and any type not
        // listed here, such as mqtt1 or xmpp1, gets the generic username and password section.
        if (server.general_servertype.equals("sms1")) {
            smsSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("cvs1")) {
            cvsSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("ftp1")) {
            ftpSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("ssh1") || server.general_servertype.equals("git1")) {
            sshSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("rcapp1")) {
            rcSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("napster1")) {
            napsterSection.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("dchub1")) {
            dcHubSection.setVisibility(View.VISIBLE);
        } else {
            genericSection.setVisibility(View.VISIBLE);
        }




        setContentView(newlayout);


        // For XMPP servers an information notice is shown until the user ticks the browser's
        // "don't show again" box; the box state is saved only when Continue is pressed.
        if (server.general_servertype.equals("xmpp1")) {
            if (!this.dontShowStore.getBoolean("xmpp1_fe43t4r5y", false)) {
                AlertDialog.Builder bobble = fileBrowser.createMessageDialog(this,
                        "Information",
                        "The username for an XMPP server should be in the name@domain.com format.");
                bobble.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean isChecked = fileBrowser.dontShowAgainBox.isChecked();
                        dontShowStore.putBoolean("xmpp1_fe43t4r5y", isChecked);
                    }
                });
                bobble.show();
            }
        }
    }

    /**
     * Item id 13 is the value onOptionsItemSelected checks to run Save.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(
                0,                                                                          // int groupId,
                13,                                                                                 // int itemId,
                0,                                                                        // int order,
                "Save")                                                                               // CharSequence title
                        .setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark),
                5
        );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateInput returns true when it found a problem and has already shown an alert, so
        // the user is saved only when it returns false; a failed check leaves the screen open.
        if (item.getItemId() == 13) {
            //save and return
            if (!validateInput())
                saveUser();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }


    /**
     * Returns true when the input is rejected, after showing an alert that names the first problem
     * found, and false when saving may go ahead. Only the rules for the current server type run,
     * and each type checks the widgets of its own section. Any exception is reported and counts as
     * a rejection.
     */
    public boolean validateInput() {
        try {
            // Duplicate check, used in every branch: trimmed input is compared case-insensitively
            // with the other users of the server. The entry whose general_uniqueid matches this
            // user is skipped, so editing a user never clashes with itself. For example, an
            // existing "Alice" and new input " alice " trim to "alice", which matches and is
            // rejected.
            if (server.general_servertype.equals("sms1")) {
                if (smsUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }
                if (smsPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                if (smsMaxPerMonth.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the amount of sms for every month.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(smsUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("rcapp1")) {
                if (rcUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }
                if (rcPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(rcUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("cvs1")) {
                if (cvsUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }
                if (cvsPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(cvsUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("ftp1")) {
                if (ftpUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }
                if (ftpPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                if (ftpDocRoot.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Fill in a valid root.");
                    return true;
                }
                // The root must exist on this device. When connectInfo is set, the existence check
                // is skipped and only the empty check applies.
                if (!FileUtils.fileExists(ftpDocRoot.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(ftpUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("ssh1")) {
                if (sshUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }

                if (sshEnablePassword.isChecked() && sshPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                if (sshDocRoot.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Fill in a valid root.");
                    return true;
                }
                if (!FileUtils.fileExists(sshDocRoot.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root.");
                    return true;
                }

                if (sshEnablePublicKey.isChecked() && pubKeyLocation.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You did not select a valid public key location, please select a valid file.");
                    return true;
                }
                if (sshEnablePublicKey.isChecked() && !FileUtils.fileExists(pubKeyLocation.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "You did not select a valid public key location, please select a valid file.");
                    return true;
                }

                if (!sshEnablePublicKey.isChecked() && !sshEnablePassword.isChecked()) {
                    NetworkUtils.showAlert(this, "Error", "You need to enable at least one type of authentication.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(sshUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("git1")) {
                if (sshUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }

                if (sshEnablePassword.isChecked() && sshPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                if (sshEnablePublicKey.isChecked() && pubKeyLocation.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You did not select a valid public key location, please select a valid file.");
                    return true;
                }
                if (sshEnablePublicKey.isChecked() && !FileUtils.fileExists(pubKeyLocation.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "You did not select a valid public key location, please select a valid file.");
                    return true;
                }

                if (!sshEnablePublicKey.isChecked() && !sshEnablePassword.isChecked()) {
                    NetworkUtils.showAlert(this, "Error", "You need to enable at least one type of authentication.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(sshUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("napster1")) {
                if (napsterUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid username.");
                    return true;
                }
                if (napsterPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid password.");
                    return true;
                }
                if (napsterEmail.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid email.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(napsterUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("mqtt1")) {
                if (genericUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(genericUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else if (server.general_servertype.equals("dchub1")) {
                if (dcHubUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(dcHubUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            } else {
                if (genericUsername.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the username.");
                    return true;
                }
                if (genericPassword.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the password.");
                    return true;
                }

                boolean error = false;

                for (DataSaveServersUsers dc : server.general_data_users)
                    if (!dc.general_uniqueid.equals(user.general_uniqueid))
                        if (dc.general_username.equalsIgnoreCase(genericUsername.getText().toString().trim()))
                            error = true;

                if (error) {
                    NetworkUtils.showAlert(this, "Error", "You already added this username.");
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Compares the widgets of every section, hidden ones included, with the stored user, and
     * returns true on the first difference. All sections were filled from the same user, so a
     * field differs only when it was edited or its stored value differs from the widget's start
     * value. Any exception returns false, which lets the screen close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            // Text that does not parse as an int, such as an empty field, keeps the stored count,
            // so an empty field alone does not count as a change; for example, a stored 100 with
            // the text "" gives 100 on both sides.
            int _sms_max_smsmonth = user._sms_max_smsmonth;
            try {
                _sms_max_smsmonth = Integer.parseInt(smsMaxPerMonth.getText().toString());
            } catch (Exception e) {
            }


            if (
                !genericUsername.getText().toString().trim().equals(user.general_username)
                || !genericPassword.getText().toString().trim().equals(user.general_password)

                || !cvsUsername.getText().toString().trim().equals(user.general_username)
                || !cvsPassword.getText().toString().trim().equals(user.general_password)
                || cvsAllowWrite.isChecked() != user.general_allowwrite

                || !ftpUsername.getText().toString().trim().equals(user.general_username)
                || !ftpPassword.getText().toString().trim().equals(user.general_password)
                || !ftpDocRoot.getText().toString().trim().equals(user.general_docroot)
                || ftpForceStayInDocRoot.isChecked() != user.general_forcestayindocroot
                || ftpAllowWrite.isChecked() != user.general_allowwrite
                || ftpAllowCustomCommand.isChecked() != user.general_allowcustomcommand

                || !smsUsername.getText().toString().trim().equals(user.general_username)
                || !smsPassword.getText().toString().trim().equals(user.general_password)
                || _sms_max_smsmonth != user._sms_max_smsmonth
                || smsAllowEmail.isChecked() != user._sms_allowsendemail

                || !sshUsername.getText().toString().trim().equals(user.general_username)
                || sshEnablePassword.isChecked() != user.general_enable_password
                || !sshPassword.getText().toString().trim().equals(user.general_password)
                || sshEnablePublicKey.isChecked() != user.general_enable_publickey
                || !pubKeyLocation.getText().toString().trim().equals(user.general_pubkeyloc)
                || !pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()].equals(user.general_pubkeytype)
                || !sshDocRoot.getText().toString().trim().equals(user.general_docroot)
                || sshForceStayInDocRoot.isChecked() != user.general_forcestayindocroot
                || sshAllowWrite.isChecked() != user.general_allowwrite
                || sshAllowX11Forwarding.isChecked() != user._ssh_enable_x11forwarding
                || agentForwardingCheck.isChecked() != user._ssh_enable_agentforwarding
                || listenInboundCheck.isChecked() != user._ssh_enable_listenforinbound
                || createOutboundCheck.isChecked() != user._ssh_enable_createoutbound
                || !gitPushPullValues[gitPushPullSpinner.getSelectedItemPosition()].equals(user.general_pushpull)

                || !rcUsername.getText().toString().trim().equals(user.general_username)
                || !rcPassword.getText().toString().trim().equals(user.general_password)
                || rcAllowServersStart.isChecked() != user._rc_allow_serversstart
                || rcAllowServersStop.isChecked() != user._rc_allow_serversstop
                || rcAllowServersAddEdit.isChecked() != user._rc_allow_serversaddedit
                || rcAllowServersRemove.isChecked() != user._rc_allow_serversremove
                || rcAllowViewLog.isChecked() != user._rc_allow_logview
                || rcAllowClearLog.isChecked() != user._rc_allow_logclear
                || rcAllowViewInfo.isChecked() != user._rc_allow_generalinfoview
                || rcAllowViewSettings.isChecked() != user._rc_allow_settingsview
                || rcAllowSaveSettings.isChecked() != user._rc_allow_settingssave

                || !napsterUsername.getText().toString().trim().equals(user.general_username)
                || !napsterPassword.getText().toString().trim().equals(user.general_password)
                || !napsterEmail.getText().toString().trim().equals(user.general_email)
                || !napsterLevelValues[napsterLevelSpinner.getSelectedItemPosition()].equals(user._napster_level)

                || !dcHubUsername.getText().toString().trim().equals(user.general_username)
                || !dcHubPassword.getText().toString().trim().equals(user.general_password)
                    || dcHubIsAdmin.isChecked() != user.general_isadmin

                ) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Fills the public-key fields from the user object that the key generator sends back. A result
     * code of 0 (RESULT_CANCELED) changes nothing, and so does a result without a user object.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == keyGenRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // Any exception while reading the result, including one from missing data, is reported
            // in an alert instead of being thrown.
            try {
                DataSaveServersUsers generated = (DataSaveServersUsers) data.getSerializableExtra("_DataSaveServersUsers");

                if (generated == null) {
                    return;
                }

                // Selects the spinner entry whose value matches the generated key type; if no
                // entry matches, the current selection stays.
                for (int i = 0; i < pubKeyTypeValues.length; i++)
                    if (pubKeyTypeValues[i].equals(generated.general_pubkeytype)) {
                        pubKeyTypeSpinner.setSelection(i);
                        break;
                    }

                pubKeyLocation.setText(generated.general_pubkeyloc);

                NetworkUtils.showAlert(viewTabUsersPopUp.this, "Information", "The generated key has been loaded!");
            } catch (Exception e) {
                NetworkUtils.showAlert(viewTabUsersPopUp.this, "Error", "An error occured while loading the generated key: " + e.getMessage());
            }
        }


    }

    /**
     * Opens the key generator, seeded with the currently chosen key type and the current key path,
     * and tagged "_loadedfrom_id" = "sshuser". The result comes back in onActivityResult under
     * keyGenRequestCode. The button is only added when connectInfo is null.
     */
    final class GenerateKeyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DataSaveServersUsers dc = new DataSaveServersUsers();
            dc.general_pubkeytype = pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()];
            dc.general_pubkeyloc = pubKeyLocation.getText().toString().trim();

            Intent intent = new Intent(viewTabUsersPopUp.this, viewGenerateKeys.class);
            intent.putExtra("_loadedfrom_id", "sshuser");
            intent.putExtra("_DataSaveServersUsers", dc);
            startActivityForResult(intent, keyGenRequestCode);
        }
    }


    /**
     * Browsing starts at the stored user.general_docroot, not at the text being edited. "Select
     * folder" copies the browser's current directory into the SFTP doc-root field.
     */
    final class SshBrowseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = fileBrowser.createFileBrowserDialog(viewTabUsersPopUp.this, "Select folder", null, user.general_docroot, connectInfo);

            alert.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sshDocRoot.setText(fileBrowser.getCurrentDir());
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    // The parameter here is named dialogInterface, so dialog refers to the
                    // activity field holding this browser dialog.
                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            // The shown dialog is stored so the Cancel handler above can dismiss it.
            dialog = alert.show();
        }
    }

    /**
     * Same as the SSH browse listener, but writes the chosen folder into the FTP doc-root field.
     */
    final class FtpBrowseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = fileBrowser.createFileBrowserDialog(viewTabUsersPopUp.this, "Select folder", null, user.general_docroot, connectInfo);

            alert.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ftpDocRoot.setText(fileBrowser.getCurrentDir());
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            dialog = alert.show();
        }
    }

    /**
     * Shows a notice that the key file must stay on the device, unless the user has opted out, and
     * then opens the file picker. The opt-out is read from the browser's "don't show again" box
     * when Continue is pressed, and the picker opens right after.
     */
    final class PublicKeyBrowseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!dontShowStore.getBoolean("mssg_settingsbrowsepubkeyadf", false)) {
                AlertDialog.Builder bobble = fileBrowser.createMessageDialog(viewTabUsersPopUp.this,
                        "Information",
                        "Make sure you don't remove the public key on your device. When the user tries to authenticate we will check whether the public key's correspond and for that we will need to load the public key from the path given.");
                bobble.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean isChecked = fileBrowser.dontShowAgainBox.isChecked();
                        dontShowStore.putBoolean("mssg_settingsbrowsepubkeyadf", isChecked);
                        pickPublicKeyFile();
                    }
                });
                bobble.show();
            } else
                pickPublicKeyFile();
        }
    }

    /**
     * Opens a browser at the current key path and takes over its item clicks. A file click fills
     * in the path, closes the dialog and tries to load the key; a folder click moves into that
     * folder. Cancelling the dialog shows an alert asking the user to try again.
     */
    public void pickPublicKeyFile() {
        AlertDialog.Builder alert = fileBrowser.createFolderDialog(
                viewTabUsersPopUp.this,
                "Select file",
                null,
                pubKeyLocation.getText().toString().trim(),
                connectInfo
        );
        fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DataOther filelistItem = fileBrowser.fileItems.get(position);

                // Only a plain file ends the pick; folder entries go to the else branch and move
                // the browser into them.
                if (filelistItem._filelist_file_isfile) {
                    final String selected_item = fileBrowser.filePaths.get(position);

                    pubKeyLocation.setText(selected_item);

                    // dialog is the field set at the end of this method, so the pick closes this
                    // picker.
                    if (dialog != null)
                        dialog.dismiss();


                    // With connectInfo set, the path refers to the remote side, so the path is
                    // kept but the key is not loaded here.
                    if (connectInfo != null) {
                        NetworkUtils.showAlert(viewTabUsersPopUp.this, "Information", "Since you're connected through remote control we can't verify the public key.");
                        return;
                    }


                    // The algorithm is "RSA" unless the selected spinner value is exactly "DSA".
                    // For example, position 1 gives "DSA" and position 0 gives "RSA".
                    String algorithm = "RSA";
                    if (!pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()].equals("RSA"))
                        if (pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()].equals("DSA"))
                            algorithm = "DSA";

                    try {
                        // A successful load shows the key's algorithm, format and encoded length
                        // in bytes. A failure is only reported, and the chosen path stays in the
                        // field either way.
                        PublicKey key = new PublicKeyLoader().loadPublicKey(selected_item, algorithm);
                        NetworkUtils.showAlert(viewTabUsersPopUp.this, "Information", "The key is valid! Algorithm \"" + key.getAlgorithm() + "\", format \"" + key.getFormat() + "\", size \"" + key.getEncoded().length + "\"");
                    } catch (Exception e) {
                        NetworkUtils.showAlert(viewTabUsersPopUp.this, "Error", "The key is not a valid '" + algorithm + "' key. Error: " + e.getMessage() + ". For help importing/generating public keys you can contact us at support@apps.example");
                    }
                } else {
                    // Moves into the entry's _filelist_file_path; if that throws, it tries the
                    // same position's entry in filePaths instead.
                    try {
                        fileBrowser.browseFolder(filelistItem._filelist_file_path);
                    } catch (Exception e) {
                        fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                    }
                }
            }
        });
        // Fires when the dialog is dismissed by back or by touching outside it, not by picking a
        // file.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NetworkUtils.showAlert(viewTabUsersPopUp.this, "Canceled", "You canceled, try again.");
            }
        });

        // Stored in the shared field so the item click handler can dismiss this picker.
        dialog = alert.show();
    }


    /**
     * Copies the visible section's widgets into user, using the same type chain as onCreate and
     * validateInput. It returns the user under "_DataSaveServersUsers" with RESULT_OK and
     * finishes. Fields of other sections are left as they were on user. Any exception shows an
     * alert and keeps the screen open.
     */
    public void saveUser() {
        try {
            // Same parse as in hasUnsavedChanges: text that is not an int keeps the previous
            // count. It is used only in the sms1 branch.
            int _sms_max_smsmonth = user._sms_max_smsmonth;
            try {
                _sms_max_smsmonth = Integer.parseInt(smsMaxPerMonth.getText().toString());
            } catch (Exception e) {
            }


            if (server.general_servertype.equals("sms1")) {
                user.general_username = smsUsername.getText().toString().trim();
                user.general_password = smsPassword.getText().toString().trim();

                user._sms_max_smsmonth = _sms_max_smsmonth;
                user._sms_allowsendemail = smsAllowEmail.isChecked();
            } else if (server.general_servertype.equals("rcapp1")) {
                user.general_username = rcUsername.getText().toString().trim();
                user.general_password = rcPassword.getText().toString().trim();

                user._rc_allow_serversstart = rcAllowServersStart.isChecked();
                user._rc_allow_serversstop = rcAllowServersStop.isChecked();
                user._rc_allow_serversaddedit = rcAllowServersAddEdit.isChecked();
                user._rc_allow_serversremove = rcAllowServersRemove.isChecked();
                user._rc_allow_logview = rcAllowViewLog.isChecked();
                user._rc_allow_logclear = rcAllowClearLog.isChecked();
                user._rc_allow_generalinfoview = rcAllowViewInfo.isChecked();
                user._rc_allow_settingsview = rcAllowViewSettings.isChecked();
                user._rc_allow_settingssave = rcAllowSaveSettings.isChecked();
            } else if (server.general_servertype.equals("cvs1")) {
                user.general_username = cvsUsername.getText().toString().trim();
                user.general_password = cvsPassword.getText().toString().trim();

                user.general_allowwrite = cvsAllowWrite.isChecked();
            } else if (server.general_servertype.equals("ftp1")) {
                user.general_username = ftpUsername.getText().toString().trim();
                user.general_password = ftpPassword.getText().toString().trim();

                user.general_docroot = ftpDocRoot.getText().toString().trim();
                user.general_forcestayindocroot = ftpForceStayInDocRoot.isChecked();
                user.general_allowwrite = ftpAllowWrite.isChecked();
                user.general_allowcustomcommand = ftpAllowCustomCommand.isChecked();
            } else if (server.general_servertype.equals("ssh1")) {
                user.general_username = sshUsername.getText().toString().trim();

                user.general_enable_password = sshEnablePassword.isChecked();
                user.general_password = sshPassword.getText().toString().trim();

                user.general_enable_publickey = sshEnablePublicKey.isChecked();
                user.general_pubkeyloc = pubKeyLocation.getText().toString().trim();
                user.general_pubkeytype = pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()];

                user.general_docroot = sshDocRoot.getText().toString().trim();
                user.general_forcestayindocroot = sshForceStayInDocRoot.isChecked();
                user.general_allowwrite = sshAllowWrite.isChecked();

                user._ssh_enable_x11forwarding = sshAllowX11Forwarding.isChecked();
                user._ssh_enable_agentforwarding = agentForwardingCheck.isChecked();
                user._ssh_enable_listenforinbound = listenInboundCheck.isChecked();
                user._ssh_enable_createoutbound = createOutboundCheck.isChecked();
            } else if (server.general_servertype.equals("git1")) {
                // git1 stores the login settings and the push/pull choice but no doc root or
                // forwarding flags, matching the widgets addSshFields attaches for git1.
                user.general_username = sshUsername.getText().toString().trim();

                user.general_enable_password = sshEnablePassword.isChecked();
                user.general_password = sshPassword.getText().toString().trim();

                user.general_enable_publickey = sshEnablePublicKey.isChecked();
                user.general_pubkeyloc = pubKeyLocation.getText().toString().trim();
                user.general_pubkeytype = pubKeyTypeValues[pubKeyTypeSpinner.getSelectedItemPosition()];

                user.general_pushpull = gitPushPullValues[gitPushPullSpinner.getSelectedItemPosition()];
            } else if (server.general_servertype.equals("napster1")) {
                user.general_username = napsterUsername.getText().toString().trim();
                user.general_password = napsterPassword.getText().toString().trim();
                user.general_email = napsterEmail.getText().toString().trim();
                // The chosen level is written to both _napster_level and general_level.
                user._napster_level = napsterLevelValues[napsterLevelSpinner.getSelectedItemPosition()];
                user.general_level = napsterLevelValues[napsterLevelSpinner.getSelectedItemPosition()];
            } else if (server.general_servertype.equals("dchub1")) {
                user.general_username = dcHubUsername.getText().toString().trim();
                user.general_password = dcHubPassword.getText().toString().trim();
                user.general_isadmin = dcHubIsAdmin.isChecked();
            } else {
                user.general_username = genericUsername.getText().toString().trim();
                user.general_password = genericPassword.getText().toString().trim();
            }


            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServersUsers", user);
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }


    /**
     * With unsaved changes, asks whether to save or discard. Save goes through validateInput, and
     * a rejection leaves the screen open with the alert showing. Disregard, or having no changes,
     * finishes with RESULT_CANCELED and no data.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges())
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage(
                            "Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    if (!validateInput())
                                        saveUser();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    setResult(RESULT_CANCELED, null);
                                    finish();
                                }
                            })
                    .setCancelable(true).create().show();
        else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }






    /**
     * Like every add*Fields method, this fills its section from user and then hides it; onCreate
     * shows the one section that matches the server type.
     */
    public void addCvsFields() {
        cvsSection.addView(viewFactory.createSectionHeader(this, "Username"));
        cvsUsername = viewFactory.createEditText(this, user.general_username);
        cvsSection.addView(cvsUsername);

        cvsSection.addView(viewFactory.createSpacer(this));
        cvsSection.addView(viewFactory.createSectionHeader(this, "Password"));
        cvsPassword = viewFactory.createEditText(this, user.general_password);
        cvsPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cvsSection.addView(cvsPassword);

        cvsSection.addView(viewFactory.createSpacer(this));
        cvsSection.addView(viewFactory.createSectionHeader(this, "More"));
        cvsAllowWrite = viewFactory.createCheckBox(this, "Allow write access", user.general_allowwrite);
        cvsSection.addView(cvsAllowWrite);

        cvsSection.setVisibility(View.GONE);
    }


    public void addDcHubFields() {
        dcHubSection.addView(viewFactory.createSectionHeader(this, "Username"));
        dcHubUsername = viewFactory.createEditText(this, user.general_username);
        dcHubSection.addView(dcHubUsername);

        dcHubSection.addView(viewFactory.createSpacer(this));
        dcHubSection.addView(viewFactory.createSectionHeader(this, "Password"));
        dcHubPassword = viewFactory.createEditText(this, user.general_password);
        dcHubPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dcHubSection.addView(dcHubPassword);

        dcHubSection.addView(viewFactory.createSpacer(this));
        dcHubIsAdmin = viewFactory.createCheckBox(this, "User is admin", user.general_isadmin);
        dcHubSection.addView(dcHubIsAdmin);

        dcHubSection.setVisibility(View.GONE);
    }


    public void addGenericFields() {
        genericSection.addView(viewFactory.createSectionHeader(this, "Username"));
        genericUsername = viewFactory.createEditText(this, user.general_username);
        genericSection.addView(genericUsername);

        genericSection.addView(viewFactory.createSpacer(this));
        genericSection.addView(viewFactory.createSectionHeader(this, "Password"));
        genericPassword = viewFactory.createEditText(this, user.general_password);
        genericPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        genericSection.addView(genericPassword);

        genericSection.setVisibility(View.GONE);
    }


    public void addFtpFields() {
        ftpSection.addView(viewFactory.createSectionHeader(this, "Username"));
        ftpUsername = viewFactory.createEditText(this, user.general_username);
        ftpSection.addView(ftpUsername);

        ftpSection.addView(viewFactory.createSpacer(this));
        ftpSection.addView(viewFactory.createSectionHeader(this, "Password"));
        ftpPassword = viewFactory.createEditText(this, user.general_password);
        ftpPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ftpSection.addView(ftpPassword);

        ftpSection.addView(viewFactory.createSectionHeader(this, "Document root"));
        ftpDocRoot = viewFactory.createEditText(this, user.general_docroot);
        ftpSection.addView(ftpDocRoot);
        // This local button shadows the browsePubKeyButton field, so the field is not changed
        // here.
        Button browsePubKeyButton = viewFactory.createWeightedButton(this);
        browsePubKeyButton.setText("Browse");
        browsePubKeyButton.setOnClickListener(new FtpBrowseClickListener());
        ftpSection.addView(browsePubKeyButton);

        ftpSection.addView(viewFactory.createSpacer(this));
        ftpSection.addView(viewFactory.createSectionHeader(this, "More"));
        ftpForceStayInDocRoot = viewFactory.createCheckBox(this, "Force stay in document root", user.general_forcestayindocroot);
        ftpSection.addView(ftpForceStayInDocRoot);
        ftpAllowWrite = viewFactory.createCheckBox(this, "Allow write access", user.general_allowwrite);
        ftpSection.addView(ftpAllowWrite);
        ftpAllowCustomCommand = viewFactory.createCheckBox(this, "Allow custom FTP commands", user.general_allowcustomcommand);
        ftpSection.addView(ftpAllowCustomCommand);
        // The listener is attached after the box is created with its stored value, so the
        // custom-command list is shown only when the user ticks the box, not when the form is
        // built.
        ftpAllowCustomCommand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NetworkUtils.showAlert(viewTabUsersPopUp.this, "Information", "Custom commands are:\n\n\"CUSTOM SENDLOG\"\n\"CUSTOM STOP\"\n\"CUSTOM VIBRATE\"\n.");
                }
            }
        });


        // With connectInfo set, the FTP doc root cannot be typed in, although the Browse button
        // still works and can change it.
        if (connectInfo != null) {
            ftpDocRoot.setEnabled(false);
        }

        ftpSection.setVisibility(View.GONE);
    }


    public void addNapsterFields() {
        napsterSection.addView(viewFactory.createSectionHeader(this, "Username"));
        napsterUsername = viewFactory.createEditText(this, user.general_username);
        napsterSection.addView(napsterUsername);

        napsterSection.addView(viewFactory.createSpacer(this));
        napsterSection.addView(viewFactory.createSectionHeader(this, "Password"));
        napsterPassword = viewFactory.createEditText(this, user.general_password);
        napsterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        napsterSection.addView(napsterPassword);

        napsterSection.addView(viewFactory.createSpacer(this));
        napsterSection.addView(viewFactory.createSectionHeader(this, "Email"));
        napsterEmail = viewFactory.createEditText(this, user.general_email);
        napsterSection.addView(napsterEmail);

        napsterSection.addView(viewFactory.createSpacer(this));
        napsterSection.addView(viewFactory.createSectionHeader(this, "User level"));
        napsterLevelLabels = new String[] { "Leech", "User", "Moderator", "Admin", "Elite" };
        napsterLevelValues = new String[] { "leech", "user", "moderator", "admin", "elite" };
        // The stored level selects the matching spinner entry; if none matches, such as for a new
        // user, the spinner keeps its initial selection.
        napsterLevelSpinner = viewFactory.createSpinner(this, napsterLevelLabels);
        napsterSection.addView(napsterLevelSpinner);
        for (int i = 0; i < napsterLevelValues.length; i++)
            if (napsterLevelValues[i].equals(user._napster_level)) {
                napsterLevelSpinner.setSelection(i);
                break;
            }

        napsterSection.setVisibility(View.GONE);
    }


    public void addRcFields() {
        rcSection.addView(viewFactory.createSectionHeader(this, "Username"));
        rcUsername = viewFactory.createEditText(this, user.general_username);
        rcSection.addView(rcUsername);

        rcSection.addView(viewFactory.createSpacer(this));
        rcSection.addView(viewFactory.createSectionHeader(this, "Password"));
        rcPassword = viewFactory.createEditText(this, user.general_password);
        rcPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        rcSection.addView(rcPassword);

        rcSection.addView(viewFactory.createSpacer(this));
        rcSection.addView(viewFactory.createSectionHeader(this, "More"));
        rcAllowServersStart = viewFactory.createCheckBox(this, "Allow starting servers", user._rc_allow_serversstart);
        rcSection.addView(rcAllowServersStart);
        rcAllowServersStop = viewFactory.createCheckBox(this, "Allow stop servers", user._rc_allow_serversstop);
        rcSection.addView(rcAllowServersStop);
        rcAllowServersAddEdit = viewFactory.createCheckBox(this, "Allow add/edit servers", user._rc_allow_serversaddedit);
        rcSection.addView(rcAllowServersAddEdit);
        rcAllowServersRemove = viewFactory.createCheckBox(this, "Allow remove servers", user._rc_allow_serversremove);
        rcSection.addView(rcAllowServersRemove);
        rcAllowViewLog = viewFactory.createCheckBox(this, "Allow view log", user._rc_allow_logview);
        rcSection.addView(rcAllowViewLog);
        rcAllowClearLog = viewFactory.createCheckBox(this, "Allow clear log", user._rc_allow_logclear);
        rcSection.addView(rcAllowClearLog);
        rcAllowViewInfo = viewFactory.createCheckBox(this, "Allow view general information", user._rc_allow_generalinfoview);
        rcSection.addView(rcAllowViewInfo);
        rcAllowViewSettings = viewFactory.createCheckBox(this, "Allow view settings", user._rc_allow_settingsview);
        rcSection.addView(rcAllowViewSettings);
        rcAllowSaveSettings = viewFactory.createCheckBox(this, "Allow save settings", user._rc_allow_settingssave);
        rcSection.addView(rcAllowSaveSettings);

        rcSection.setVisibility(View.GONE);
    }

    public void addSmsFields() {
        smsSection.addView(viewFactory.createSectionHeader(this, "Username"));
        smsUsername = viewFactory.createEditText(this, user.general_username);
        smsSection.addView(smsUsername);

        smsSection.addView(viewFactory.createSpacer(this));
        smsSection.addView(viewFactory.createSectionHeader(this, "Password"));
        smsPassword = viewFactory.createEditText(this, user.general_password);
        smsPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        smsSection.addView(smsPassword);

        smsSection.addView(viewFactory.createSpacer(this));
        smsAllowEmail = viewFactory.createCheckBox(this, "Allow user to send email as well", user._sms_allowsendemail);
        smsSection.addView(smsAllowEmail);

        smsSection.addView(viewFactory.createSpacer(this));
        smsSection.addView(viewFactory.createSectionHeader(this, "Max allowed SMS per month"));
        smsSection.addView(viewFactory.createTextView(this, "Set to zero for unlimited."));
        // Numeric input limited to 0 through 999999, with 0 meaning unlimited as the label above
        // says.
        smsMaxPerMonth = viewFactory.createRangeIntEdit(this, user._sms_max_smsmonth, 0, 999999);
        smsSection.addView(smsMaxPerMonth);

        smsSection.setVisibility(View.GONE);
    }


    public void addSshFields() {
        sshSection.addView(viewFactory.createSectionHeader(this, "Username"));
        sshUsername = viewFactory.createEditText(this, user.general_username);
        sshSection.addView(sshUsername);

        sshSection.addView(viewFactory.createSpacer(this));
        sshSection.addView(viewFactory.createSectionHeader(this, "Password"));
        sshEnablePassword = viewFactory.createCheckBox(this, "Enable password", user.general_enable_password);
        sshSection.addView(sshEnablePassword);
        // Ticking or clearing the box shows or hides the password field. The stored flag sets the
        // starting visibility below, because the listener does not fire for the value the box was
        // created with.
        sshEnablePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sshPasswordSection.setVisibility(View.VISIBLE);
                else
                    sshPasswordSection.setVisibility(View.GONE);
            }
        });
        if (!user.general_enable_password) {
            sshPasswordSection.setVisibility(View.GONE);
        }
        // sshPasswordSection is added here so it sits right under its check box; its own children
        // are added afterwards.
        sshSection.addView(sshPasswordSection);

        sshPasswordSection.addView(viewFactory.createSpacer(this));
        sshPasswordSection.addView(viewFactory.createTextView(this, "Password"));
        sshPassword = viewFactory.createEditText(this, user.general_password);
        sshPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sshPasswordSection.addView(sshPassword);

        sshSection.addView(viewFactory.createSpacer(this));
        sshSection.addView(viewFactory.createSectionHeader(this, "Public key"));
        sshEnablePublicKey = viewFactory.createCheckBox(this, "Enable public key", user.general_enable_publickey);
        sshSection.addView(sshEnablePublicKey);
        // Shows or hides the key type, location and generate controls in the same way as the
        // password toggle.
        sshEnablePublicKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    sshPublicKeySection.setVisibility(View.VISIBLE);
                else
                    sshPublicKeySection.setVisibility(View.GONE);
            }
        });
        if (!user.general_enable_publickey) {
            sshPublicKeySection.setVisibility(View.GONE);
        }
        sshSection.addView(sshPublicKeySection);

        sshPublicKeySection.addView(viewFactory.createSpacer(this));
        sshPublicKeySection.addView(viewFactory.createTextView(this, "Type"));
        // Built directly with an ArrayAdapter instead of through viewFactory. If the stored key
        // type matches neither value, the spinner stays at position 0, "RSA".
        pubKeyTypeSpinner = new Spinner(this);
        pubKeyTypeLabels = new String[]{"RSA", "DSA"};
        pubKeyTypeValues = new String[]{"RSA", "DSA"};
        ArrayAdapter<String> pubKeyTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pubKeyTypeLabels);
        pubKeyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pubKeyTypeSpinner.setAdapter(pubKeyTypeAdapter);
        sshPublicKeySection.addView(pubKeyTypeSpinner);
        for (int i = 0; i < pubKeyTypeValues.length; i++)
            if (pubKeyTypeValues[i].equals(user.general_pubkeytype)) {
                pubKeyTypeSpinner.setSelection(i);
                break;
            }


        sshPublicKeySection.addView(viewFactory.createSpacer(this));
        sshPublicKeySection.addView(viewFactory.createTextView(this, "Location"));
        pubKeyLocation = viewFactory.createEditText(this, user.general_pubkeyloc);
        sshPublicKeySection.addView(pubKeyLocation);
        browsePubKeyButton = viewFactory.createWeightedButton(this);
        browsePubKeyButton.setText("Browse");
        browsePubKeyButton.setOnClickListener(new PublicKeyBrowseClickListener());
        sshPublicKeySection.addView(browsePubKeyButton);


        // Key generation only works on the local device
        if (connectInfo == null) {
            sshPublicKeySection.addView(viewFactory.createSpacer(this));
            sshPublicKeySection.addView(viewFactory.createTextView(this, "Generate"));
            generateKeyButton = viewFactory.createWeightedButton(this);
            generateKeyButton.setText("Generate");
            generateKeyButton.setOnClickListener(new GenerateKeyClickListener());
            sshPublicKeySection.addView(generateKeyButton);
        }


        // The doc-root, write and forwarding widgets are always created, even for git1 where they
        // are never attached, so hasUnsavedChanges and saveUser can read them without a null
        // check.
        sshDocRoot = viewFactory.createEditText(this, user.general_docroot);
        sshForceStayInDocRoot = viewFactory.createCheckBox(this, "Force stay in document root", user.general_forcestayindocroot);
        sshAllowWrite = viewFactory.createCheckBox(this, "Allow write access", user.general_allowwrite);

        sshAllowX11Forwarding = viewFactory.createCheckBox(this, "Allow X11 forwarding", user._ssh_enable_x11forwarding);
        agentForwardingCheck = viewFactory.createCheckBox(this, "Allow agent forwarding", user._ssh_enable_agentforwarding);
        listenInboundCheck = viewFactory.createCheckBox(this, "Allow listen for inbound connections", user._ssh_enable_listenforinbound);
        createOutboundCheck = viewFactory.createCheckBox(this, "Allow create outbound connections", user._ssh_enable_createoutbound);

        // Always created for the same reason; only git1 attaches it and restores the stored
        // choice, so for other types it stays at position 0, "pushpull".
        gitPushPullSpinner = new Spinner(this);
        gitPushPullLabels = new String[]{"Allow push and pull", "Only allow push", "Only allow pull"};
        gitPushPullValues = new String[]{"pushpull", "push", "pull"};
        ArrayAdapter<String> gitPushPullAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gitPushPullLabels);
        gitPushPullAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gitPushPullSpinner.setAdapter(gitPushPullAdapter);

        // ssh1 attaches the SFTP doc root, the browse button and the forwarding options; git1
        // attaches only the push/pull choice.
        if (server.general_servertype.equals("ssh1")) {
            sshSection.addView(viewFactory.createSpacer(this));
            sshSection.addView(viewFactory.createSectionHeader(this, "SFTP document root"));
            sshSection.addView(sshAllowWrite);
            sshSection.addView(sshForceStayInDocRoot);
            sshSection.addView(sshDocRoot);
            // Another local that shadows the browsePubKeyButton field; this one opens the SFTP
            // doc-root browser.
            Button browsePubKeyButton = viewFactory.createWeightedButton(this);
            browsePubKeyButton.setText("Browse");
            browsePubKeyButton.setOnClickListener(new SshBrowseClickListener());
            sshSection.addView(browsePubKeyButton);

            sshSection.addView(viewFactory.createSpacer(this));
            sshSection.addView(viewFactory.createSectionHeader(this, "More"));
            sshSection.addView(sshAllowX11Forwarding);
            sshSection.addView(agentForwardingCheck);
            sshSection.addView(listenInboundCheck);
            sshSection.addView(createOutboundCheck);
        } else if (server.general_servertype.equals("git1")) {
            sshSection.addView(viewFactory.createSpacer(this));
            sshSection.addView(viewFactory.createSectionHeader(this, "Push / Pull"));
            sshSection.addView(gitPushPullSpinner);
            for (int i = 0; i < gitPushPullValues.length; i++)
                if (gitPushPullValues[i].equals(user.general_pushpull)) {
                    gitPushPullSpinner.setSelection(i);
                    break;
                }
        }


        // With connectInfo set, the doc root and the key path cannot be typed in; their Browse
        // buttons still work and can change them.
        if (connectInfo != null) {
            sshDocRoot.setEnabled(false);
            pubKeyLocation.setEnabled(false);
        }

        sshSection.setVisibility(View.GONE);
    }
}
