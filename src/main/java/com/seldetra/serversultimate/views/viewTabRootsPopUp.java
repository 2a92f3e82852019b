/*
 * Edits one storage root of a server in a form whose fields depend on the server type, and returns
 * the edited root to the caller as an activity result. onCreate reads the root, server, settings
 * and optional remote connection from the launching intent and fills in defaults. It then builds
 * one panel per server type (default, iSCSI, CVS, SMB, web) from the same root and shows only the
 * panel that matches server.general_servertype. Saving from the menu or from the exit prompt runs
 * validateInput first and calls saveRoot only when it reports no error; saveRoot copies the active
 * panel into root and finishes with RESULT_OK. Back and Home go through confirmExit, which uses
 * hasChanges to decide whether to ask before finishing with RESULT_CANCELED.
 */
package com.seldetra.serversultimate.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class viewTabRootsPopUp extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Builds every view on this screen; all the build*Section methods create their headers,
     * inputs, spacers and buttons through it.
     */
    ViewFactory viewFactory = new ViewFactory();

    /**
     * One browser instance shared by all five browse listeners. Each positive button reads
     * getCurrentDir (and, for the storage file, filenameField) from it, so the value read is the
     * folder that dialog was last left in.
     */
    ServerBrowser fileChooser = new ServerBrowser();
    /**
     * Remote connection passed in by the caller, or null. Null means paths are local: the default
     * root path is built from external storage and validateInput checks that the entered location
     * exists. When set, those local checks are skipped and the same object is passed to every file
     * dialog.
     */
    DataSaveServers connectInfo = null;
    /**
     * Server whose roots are being edited. Its general_servertype picks the visible panel, the
     * validation rules and the fields saveRoot writes, and its general_data_roots list is scanned
     * for duplicates. Replaced by an empty DataSaveServers if none arrives in the intent.
     */
    DataSaveServers server = null;
    DataSaveSettings settings = null;
    /**
     * The root being edited. Every panel is filled from it, hasChanges compares against it, and
     * saveRoot writes into this same object before returning it. Its general_uniqueid keeps it out
     * of its own duplicate checks in validateInput.
     */
    DataSaveServersRoots root = null;

    /**
     * Last file dialog shown by a browse listener, kept so its Cancel button can dismiss it; each
     * new Browse click overwrites it.
     */
    AlertDialog activeDialog = null;

    LinearLayout defaultPanel;
    EditText defaultNameInput;
    EditText defaultLocationInput;

    LinearLayout cvsPanel;
    EditText cvsNameInput;
    EditText cvsLocationInput;
    CheckBox cvsCustomUsersCheck;
    LinearLayout cvsUsersPanel;
    EditText cvsWriteUsersInput;
    EditText cvsReadUsersInput;

    LinearLayout smbPanel;
    EditText smbNameInput;
    EditText smbLocationInput;
    CheckBox smbReadOnlyCheck;
    CheckBox smbGuestsCheck;
    CheckBox smbAnnounceCheck;
    CheckBox smbHideDotFilesCheck;
    CheckBox smbDeleteReadOnlyCheck;
    CheckBox smbFollowSymlinksCheck;
    CheckBox smbFollowSymlinksWideCheck;
    EditText smbValidUsersInput;
    EditText smbInvalidUsersInput;
    EditText smbCommentInput;
    EditText smbMaxConnectionsInput;

    LinearLayout iscsiPanel;
    EditText iscsiNameInput;
    EditText iscsiAliasInput;
    EditText iscsiStorageLocationInput;
    EditText iscsiStorageLengthInput;
    Spinner iscsiStorageKindSpinner;
    /**
     * Parallel arrays filled in buildIscsiSection. The spinner shows storageKindLabels, and the
     * same index in storageKindValues is the value stored in root.general_storagekind, so both
     * arrays must keep the same order and length.
     */
    String[] storageKindLabels, storageKindValues;

    LinearLayout webPanel;
    EditText webUsernameInput;
    EditText webPasswordInput;
    EditText webPathInput;

    /**
     * Returns true when the form is invalid and false when it may be saved; callers save only on
     * false. The first failing check shows an alert and returns at once, so the user sees one
     * message at a time. Checks are chosen by server type, matching the panel shown in onCreate.
     * Any exception during validation is reported in an alert and also counts as invalid.
     */
    public boolean validateInput() {
        try {

            // Server types are matched by exact string. A type not named in the four branches
            // falls through to the default-panel checks at the end.
            if (server.general_servertype.equals("cvs1")) {
                // isShown is false when the field or any parent is GONE, so these emptiness checks
                // apply only to fields on the visible panel. Trimming means a value of only spaces
                // counts as empty. The existence check that follows runs only for local roots
                // (connectInfo null); a remote path is accepted as typed.
                if (cvsNameInput.isShown() && cvsNameInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root name.");
                    return true;

                } else if (cvsLocationInput.isShown() && cvsLocationInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root location.");
                    return true;

                } else if (cvsLocationInput.isShown() && !FileUtils.fileExists(cvsLocationInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root location.");
                    return true;

                } else if (cvsCustomUsersCheck.isChecked() && (cvsWriteUsersInput.getText().toString().trim().equals("") || cvsReadUsersInput.getText().toString().trim().equals(""))) {
                    // Reached when custom users are enabled and either list is empty after
                    // trimming. While the box is unchecked the lists are not checked at all,
                    // whatever they hold.
                    NetworkUtils.showAlert(this, "Error", "Please enter valid users.");
                    return true;

                } else {
                    // Duplicate scan: a clash is any other root in the server, meaning one with a
                    // different general_uniqueid, whose general_docroot matches the entered
                    // location ignoring case. Skipping the root's own entry lets an unchanged root
                    // be saved again. For example, an existing root at /Repo blocks a new one
                    // entered as /repo.
                    boolean t_boolean = false;
                    for (DataSaveServersRoots scur : server.general_data_roots) {
                        if (!scur.general_uniqueid.equals(root.general_uniqueid) && scur.general_docroot.equalsIgnoreCase(cvsLocationInput.getText().toString().trim())) t_boolean = true;
                    }
                    if (t_boolean) {
                        NetworkUtils.showAlert(this, "Error", "You already added a root with this name.");
                        return true;
                    }
                }

            } else

            if (server.general_servertype.equals("smbnative1")) {
                // SMB checks follow the same pattern without the user lists; here the duplicate
                // test is on the share name.
                if (smbNameInput.isShown() && smbNameInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root name.");
                    return true;

                } else if (smbLocationInput.isShown() && smbLocationInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root location.");
                    return true;

                } else if (smbLocationInput.isShown() && !FileUtils.fileExists(smbLocationInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root location.");
                    return true;

                } else {
                    // The clash test compares general_docname case-insensitively with the trimmed
                    // name and skips the root with the same unique id.
                    boolean t_boolean = false;
                    for (DataSaveServersRoots scur : server.general_data_roots) {
                        if (!scur.general_uniqueid.equals(root.general_uniqueid) && scur.general_docname.equalsIgnoreCase(smbNameInput.getText().toString().trim())) t_boolean = true;
                    }
                    if (t_boolean) {
                        NetworkUtils.showAlert(this, "Error", "You already added a root with this name.");
                        return true;
                    }
                }

            } else 

            if (server.general_servertype.equals("iscsi1")) {
                // These iSCSI checks do not use isShown, so all four fields must be filled.
                if (iscsiNameInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid name.");
                    return true;

                } else if (iscsiAliasInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid alias.");
                    return true;

                } else if (iscsiStorageLocationInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid storage location.");
                    return true;

                } else if (iscsiStorageLengthInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid storage length.");
                    return true;

                } else {
                    // Starts from the stored size, so text that Integer.parseInt rejects (for
                    // example "12a", or a number beyond the int range) leaves the stored value in
                    // place. The check then passes only if that stored value is at least 1. An
                    // entry of "0" parses to 0 and fails.
                    int t_int = root.general_storagelengthmb;
                    try {
                        t_int = Integer.parseInt(iscsiStorageLengthInput.getText().toString());
                    } catch (Exception ex) {}
                    if (t_int < 1) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid storage length.");
                        return true;
                    }


                    // Two separate scans follow. Names must be unique among the server's other
                    // roots, and so must storage file paths; both are compared ignoring case.
                    boolean t_boolean = false;
                    for (DataSaveServersRoots scur : server.general_data_roots) {
                        if (!scur.general_uniqueid.equals(root.general_uniqueid) && scur.general_docname.equalsIgnoreCase(iscsiNameInput.getText().toString().trim())) t_boolean = true;
                    }
                    if (t_boolean) {
                        NetworkUtils.showAlert(this, "Error", "You already added a root with this name.");
                        return true;
                    }

                    t_boolean = false;
                    for (DataSaveServersRoots scur : server.general_data_roots) {
                        if (!scur.general_uniqueid.equals(root.general_uniqueid) && scur.general_docroot.equalsIgnoreCase(iscsiStorageLocationInput.getText().toString().trim())) t_boolean = true;
                    }
                    if (t_boolean) {
                        NetworkUtils.showAlert(this, "Error", "You already added a root with this storage location.");
                        return true;
                    }

                }

            } else

            if (server.general_servertype.equals("webnative1")) {
                // Only the path depends on isShown and, for local roots, on existence; username
                // and password are always required for this type. No duplicate scan runs for web
                // roots.
                if (webPathInput.isShown() && webPathInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root location.");
                    return true;

                } else if (webPathInput.isShown() && !FileUtils.fileExists(webPathInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root location.");
                    return true;

                } else if (webUsernameInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid username.");
                    return true;

                } else if (webPasswordInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid password.");
                    return true;
                }

            } else {

                // Fallback for every other server type, all of which use the default name and
                // location panel.
                if (defaultNameInput.isShown() && defaultNameInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root name.");
                    return true;

                } else if (defaultLocationInput.isShown() && defaultLocationInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter the root location.");
                    return true;

                } else if (defaultLocationInput.isShown() && !FileUtils.fileExists(defaultLocationInput.getText().toString().trim()) && connectInfo == null) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid root location.");
                    return true;

                } else if ((server.general_servertype.equals("dlna1") | server.general_servertype.equals("dlnanative1")) && (defaultLocationInput.getText().toString().trim().equals("/") | defaultLocationInput.getText().toString().trim().equals("//"))) {
                    // Reached for the two DLNA types when the root is "/" or "//". The condition
                    // uses the non-short-circuit |, which evaluates both sides but gives the same
                    // result as ||.
                    NetworkUtils.showAlert(this, "Error", "You cannot set the main directory of your device as root since when the server will be started a list with all files will be created and loaded. If you set the root to the main directory there will be too many files and your device could take a while to load all of them (or crash).");
                    return true;

                } else {
                    boolean t_boolean = false;
                    for (DataSaveServersRoots scur : server.general_data_roots) {
                        if (!scur.general_uniqueid.equals(root.general_uniqueid) && scur.general_docname.equalsIgnoreCase(defaultNameInput.getText().toString().trim())) t_boolean = true;
                    }
                    if (t_boolean) {
                        NetworkUtils.showAlert(this, "Error", "You already added a root with this name.");
                        return true;
                    }
                }
            }

            // Reached only when no check in the matching branch failed.
            return false;

        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
    }

    /**
     * Reports whether any input differs from the value it was filled from. Every panel is
     * compared, not only the visible one; hidden panels were filled from the same root, so their
     * inputs normally still match. The first difference returns true. If any comparison throws,
     * the catch falls through to false, which confirmExit treats as no changes.
     */
    public boolean hasChanges() {
        try {
            // Numeric fields start from the stored value, so text that fails to parse counts as
            // unchanged rather than as a difference. For example, clearing the max connections box
            // leaves t_int1 equal to root.general_maxconnections.
            int t_int1 = root.general_maxconnections;
            try {
                t_int1 = Integer.parseInt(smbMaxConnectionsInput.getText().toString());
            } catch (Exception e) {}

            int t_int2 = root.general_storagelengthmb;
            try {
                t_int2 = Integer.parseInt(iscsiStorageLengthInput.getText().toString());
            } catch (Exception e) {}

            // Text inputs are compared after trimming, the same form saveRoot stores, so adding
            // only leading or trailing spaces is not a change.
            if (!cvsNameInput.getText().toString().trim().equals(root.general_docname)) return true;
            if (!cvsLocationInput.getText().toString().trim().equals(root.general_docroot)) return true;
            if (!(cvsCustomUsersCheck.isChecked() == root.general_readwrite_users_setcustom)) return true;
            if (!cvsWriteUsersInput.getText().toString().trim().equals(root.general_write_users)) return true;
            if (!cvsReadUsersInput.getText().toString().trim().equals(root.general_read_users)) return true;

            if (!smbNameInput.getText().toString().trim().equals(root.general_docname)) return true;
            if (!smbLocationInput.getText().toString().trim().equals(root.general_docroot)) return true;
            if (!(smbReadOnlyCheck.isChecked() == root.general_readonly)) return true;
            if (!(smbGuestsCheck.isChecked() == root.general_enableguests)) return true;
            if (!(smbAnnounceCheck.isChecked() == root.general_announcedinbrowselist)) return true;
            if (!(smbHideDotFilesCheck.isChecked() == root.general_hidedotfiles)) return true;
            if (!(smbDeleteReadOnlyCheck.isChecked() == root.general_deletereadonly)) return true;
            if (!(smbFollowSymlinksCheck.isChecked() == root.general_symlinks_follow)) return true;
            if (!(smbFollowSymlinksWideCheck.isChecked() == root.general_symlinks_wide)) return true;
            if (!smbValidUsersInput.getText().toString().trim().equals(root.general_validuserlist)) return true;
            if (!smbInvalidUsersInput.getText().toString().trim().equals(root.general_invaliduserlist)) return true;
            if (!(t_int1 == root.general_maxconnections)) return true;
            if (!smbCommentInput.getText().toString().trim().equals(root.general_comment)) return true;

            if (!iscsiNameInput.getText().toString().trim().equals(root.general_docname)) return true;
            if (!iscsiAliasInput.getText().toString().trim().equals(root.general_alias)) return true;
            if (!iscsiStorageLocationInput.getText().toString().trim().equals(root.general_docroot)) return true;
            if (!(t_int2 == root.general_storagelengthmb)) return true;
            // Maps the spinner position back to its stored value through storageKindValues before
            // comparing.
            if (!storageKindValues[iscsiStorageKindSpinner.getSelectedItemPosition()].equals(root.general_storagekind)) return true;

            if (!webUsernameInput.getText().toString().trim().equals(root.general_username)) return true;
            if (!webPasswordInput.getText().toString().trim().equals(root.general_password)) return true;
            if (!webPathInput.getText().toString().trim().equals(root.general_docroot)) return true;

            if (!defaultNameInput.getText().toString().trim().equals(root.general_docname)) return true;
            if (!defaultLocationInput.getText().toString().trim().equals(root.general_docroot)) return true;

        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Back goes through the same save-or-discard prompt as the Home button instead of finishing
     * directly.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Order matters here. The intent extras are read and missing objects defaulted first, root is
     * then guaranteed non-null, and only after that are the panels built, because every
     * build*Section method reads root's fields to fill its inputs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place when the activity sets up its
        // window and views.
        ThemeUtils.applyTheme(viewTabRootsPopUp.this);
        super.onCreate(savedInstanceState);

        // Each extra is cast from its Serializable, and a missing key leaves that field null. Any
        // exception here is swallowed, leaving whatever fields were already assigned.
        try {
            if (getIntent().getExtras() != null) {
                root = (DataSaveServersRoots) getIntent().getExtras().getSerializable("_DataSaveServersRoots");
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                server = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {
        }
        if (server == null)
            server = new DataSaveServers();
        if (settings == null)
            settings = new DataSaveSettings();

        // A null root means a new one is being added: it takes the server's type and a default
        // path. For iSCSI the default is a storage file; with external storage at /sdcard the path
        // becomes /sdcard/filestorage.dat, or just /filestorage.dat for a remote connection. Other
        // types get the storage directory with a trailing slash, or / remotely. If the external
        // storage lookup throws, general_docroot keeps the DataSaveServersRoots default.
        if (root == null) {
            root = new DataSaveServersRoots();
            root.general_servertype = server.general_servertype;
            if (root.general_servertype.equals("iscsi1")) {
                if (connectInfo == null) {
                    try {
                        root.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/filestorage.dat";
                    } catch (Exception e) {}
                } else {
                    root.general_docroot = "/filestorage.dat";
                }

            } else {
                if (connectInfo == null) {
                    try {
                        root.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } catch (Exception e) {}
                } else {
                    root.general_docroot = "/";
                }
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Only these three cases change the title. The ThemeUtils.getActivityGap output is put in
        // front of each title.
        if (server.general_servertype.equals("webnative1")) {
            getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add Authentication");
        } else if (server.general_servertype.equals("cvs1")) {
            getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add repository");
        } else {
            getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add Root");
        }

        // Build main layout
        LinearLayout mainLayout = viewFactory.createVerticalLayout(this);
        // The scroll view wraps a vertical layout padded 10 dp on the left and right, so all the
        // panels scroll together.
        ScrollView scrollView = viewFactory.createScrollView(this);
        LinearLayout contentLayout = viewFactory.createVerticalLayout(this);
        contentLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        // All panels must exist before the build methods run, because each one adds its views into
        // its panel field. cvsUsersPanel is filled by buildCvsSection and then nested inside
        // cvsPanel.
        defaultPanel = viewFactory.createVerticalLayout(this);
        iscsiPanel = viewFactory.createVerticalLayout(this);
        cvsPanel = viewFactory.createVerticalLayout(this);
        cvsUsersPanel = viewFactory.createVerticalLayout(this);
        smbPanel = viewFactory.createVerticalLayout(this);
        webPanel = viewFactory.createVerticalLayout(this);

        // Every section is built regardless of server type, so every input field is non-null;
        // hasChanges depends on this when it reads all of them.
        buildDefaultSection();
        buildIscsiSection();
        buildCvsSection();
        buildSmbSection();
        buildWebSection();

        contentLayout.addView(defaultPanel);
        contentLayout.addView(iscsiPanel);
        contentLayout.addView(cvsPanel);
        contentLayout.addView(smbPanel);
        contentLayout.addView(webPanel);

        // All panels start hidden and exactly one is then shown, so isShown in validateInput is
        // true only for fields on the active panel.
        defaultPanel.setVisibility(View.GONE);
        iscsiPanel.setVisibility(View.GONE);
        cvsPanel.setVisibility(View.GONE);
        smbPanel.setVisibility(View.GONE);
        webPanel.setVisibility(View.GONE);

        if (server.general_servertype.equals("iscsi1")) {
            iscsiPanel.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("cvs1")) {
            cvsPanel.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("smbnative1")) {
            smbPanel.setVisibility(View.VISIBLE);
        } else if (server.general_servertype.equals("webnative1")) {
            webPanel.setVisibility(View.VISIBLE);
        } else {
            defaultPanel.setVisibility(View.VISIBLE);
        }

        // With a remote connection, the default panel's location can be set only through Browse;
        // the location fields of the other panels stay editable.
        if (connectInfo != null) {
            defaultLocationInput.setEnabled(false);
        }

        setContentView(mainLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 13 is the value onOptionsItemSelected matches to save, so the two must change
        // together.
        MenuItem item = menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves only when validateInput returns false. On an error its alert is already showing
        // and the screen stays open.
        if (item.getItemId() == 13) {
            if (!validateInput()) {
                saveRoot();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The action bar's home button opens the same exit prompt as Back.
            confirmExit();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Copies the fields of the panel that matches the server type into root, returns root in the
     * result intent and finishes. Fields that belong to other types are left as they were in root.
     * An exception shows an alert and keeps the activity open, and root may already be partly
     * updated by then.
     */
    public void saveRoot() {
        try {

            if (server.general_servertype.equals("cvs1")) {
                // CVS stores the name, the location, the custom-users flag and both user lists;
                // the lists are saved even when the flag is off.
                root.general_docname = cvsNameInput.getText().toString().trim();
                root.general_docroot = cvsLocationInput.getText().toString().trim();
                root.general_readwrite_users_setcustom = cvsCustomUsersCheck.isChecked();
                root.general_write_users = cvsWriteUsersInput.getText().toString().trim();
                root.general_read_users = cvsReadUsersInput.getText().toString().trim();

            } else

            if (server.general_servertype.equals("smbnative1")) {
                // Max connections text that fails to parse keeps the stored value, the same
                // fallback hasChanges uses.
                int t_int1 = root.general_maxconnections;
                try {
                    t_int1 = Integer.parseInt(smbMaxConnectionsInput.getText().toString());
                } catch (Exception e) {}

                root.general_docname = smbNameInput.getText().toString().trim();
                root.general_docroot = smbLocationInput.getText().toString().trim();
                root.general_readonly = smbReadOnlyCheck.isChecked();
                root.general_enableguests = smbGuestsCheck.isChecked();
                root.general_announcedinbrowselist = smbAnnounceCheck.isChecked();
                root.general_hidedotfiles = smbHideDotFilesCheck.isChecked();
                root.general_deletereadonly = smbDeleteReadOnlyCheck.isChecked();
                root.general_symlinks_follow = smbFollowSymlinksCheck.isChecked();
                root.general_symlinks_wide = smbFollowSymlinksWideCheck.isChecked();
                root.general_validuserlist = smbValidUsersInput.getText().toString().trim();
                root.general_invaliduserlist = smbInvalidUsersInput.getText().toString().trim();
                root.general_maxconnections = t_int1;
                root.general_comment = smbCommentInput.getText().toString().trim();


            } else 

            if (server.general_servertype.equals("iscsi1")) {
                // Same fallback as validateInput: a size that fails to parse leaves
                // general_storagelengthmb unchanged.
                int t_int = root.general_storagelengthmb;
                try {
                    t_int = Integer.parseInt(iscsiStorageLengthInput.getText().toString());
                } catch (Exception e) {}
                root.general_docname = iscsiNameInput.getText().toString().trim();
                root.general_alias = iscsiAliasInput.getText().toString().trim();
                root.general_docroot = iscsiStorageLocationInput.getText().toString().trim();
                root.general_storagelengthmb = t_int;
                root.general_storagekind = storageKindValues[iscsiStorageKindSpinner.getSelectedItemPosition()];

            } else 

            if (server.general_servertype.equals("webnative1")) {
                // Web roots store only the path and the credentials; general_docname is not
                // touched in this branch.
                root.general_docroot = webPathInput.getText().toString().trim();
                root.general_username = webUsernameInput.getText().toString().trim();
                root.general_password = webPasswordInput.getText().toString().trim();

            } else {

                root.general_docname = defaultNameInput.getText().toString().trim();
                root.general_docroot = defaultLocationInput.getText().toString().trim();
            }

            // Return the edited root to the calling activity
            Intent resultIntent = new Intent();
            // Uses the same key onCreate reads, so the caller can read the root back the same way
            // it passed it in.
            resultIntent.putExtra("_DataSaveServersRoots", root);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * Finishes at once with RESULT_CANCELED when nothing changed. Otherwise it asks first. Save
     * runs the same validate-then-save path as the menu; if validation fails, the alert shows, the
     * prompt closes and the activity stays open. Disregard finishes with RESULT_CANCELED and drops
     * the edits, and cancelling the prompt leaves the screen as it was.
     */
    public void confirmExit() {
        if (hasChanges()) {
            new AlertDialog.Builder(viewTabRootsPopUp.this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!validateInput()) {
                        saveRoot();
                    }
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Builds the CVS form: a name, a repository location with Browse, and a custom-users switch
     * whose user lists live in cvsUsersPanel.
     */
    public void buildCvsSection() {
        cvsPanel.addView(viewFactory.createSectionHeader(this, "Name"));
        cvsNameInput = viewFactory.createEditText(this, root.general_docname);
        cvsPanel.addView(cvsNameInput);
        cvsPanel.addView(viewFactory.createSpacer(this));

        cvsPanel.addView(viewFactory.createSectionHeader(this, "Root"));
        cvsLocationInput = viewFactory.createEditText(this, root.general_docroot);
        cvsPanel.addView(cvsLocationInput);
        Button bcvsroot = viewFactory.createWeightedButton(this);
        bcvsroot.setText("Browse");
        bcvsroot.setOnClickListener(new BrowseCvsLocationListener());
        cvsPanel.addView(bcvsroot);
        cvsPanel.addView(viewFactory.createSpacer(this));

        cvsPanel.addView(viewFactory.createSectionHeader(this, "Read / Write"));
        cvsCustomUsersCheck = viewFactory.createCheckBox(this, "Set custom users", root.general_readwrite_users_setcustom);
        cvsPanel.addView(cvsCustomUsersCheck);
        // Toggling the box only shows or hides the user lists. Their text is kept either way, and
        // saveRoot stores it even when the box is off.
        cvsCustomUsersCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cvsUsersPanel.setVisibility(View.VISIBLE);
                } else {
                    cvsUsersPanel.setVisibility(View.GONE);
                }
            }
        });
        cvsUsersPanel.addView(viewFactory.createSpacer(this));
        // The hint asks for users separated by a colon; the text is stored as entered after
        // trimming, with no splitting done here.
        cvsUsersPanel.addView(viewFactory.createTextView(this, "Optional write users seperated by :"));
        cvsWriteUsersInput = viewFactory.createEditText(this, root.general_write_users);
        cvsUsersPanel.addView(cvsWriteUsersInput);
        cvsUsersPanel.addView(viewFactory.createSpacer(this));
        cvsUsersPanel.addView(viewFactory.createTextView(this, "Optional read only users seperated by :"));
        cvsReadUsersInput = viewFactory.createEditText(this, root.general_read_users);
        cvsUsersPanel.addView(cvsReadUsersInput);
        cvsPanel.addView(cvsUsersPanel);

        // Initial visibility follows the stored flag, because the listener fires only on later
        // changes.
        if (!root.general_readwrite_users_setcustom) {
            cvsUsersPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Name and location with Browse, used for every server type that has no panel of its own.
     */
    public void buildDefaultSection() {
        defaultPanel.addView(viewFactory.createSectionHeader(this, "Name"));
        defaultNameInput = viewFactory.createEditText(this, root.general_docname);
        defaultPanel.addView(defaultNameInput);
        defaultPanel.addView(viewFactory.createSpacer(this));

        defaultPanel.addView(viewFactory.createSectionHeader(this, "Root"));
        defaultLocationInput = viewFactory.createEditText(this, root.general_docroot);
        defaultPanel.addView(defaultLocationInput);
        Button bdocroot = viewFactory.createWeightedButton(this);
        bdocroot.setText("Browse");
        bdocroot.setOnClickListener(new BrowseDefaultLocationListener());
        defaultPanel.addView(bdocroot);
    }

    /**
     * Builds the SMB form: name and location, seven permission switches, valid and invalid user
     * lists, a comment and a per-user connection limit, each filled from the matching root field.
     */
    public void buildSmbSection() {
        smbPanel.addView(viewFactory.createSectionHeader(this, "Name"));
        smbNameInput = viewFactory.createEditText(this, root.general_docname);
        smbPanel.addView(smbNameInput);
        smbPanel.addView(viewFactory.createSpacer(this));

        smbPanel.addView(viewFactory.createSectionHeader(this, "Root"));
        smbLocationInput = viewFactory.createEditText(this, root.general_docroot);
        smbPanel.addView(smbLocationInput);
        Button bsmbroot = viewFactory.createWeightedButton(this);
        bsmbroot.setText("Browse");
        bsmbroot.setOnClickListener(new BrowseSmbLocationListener());
        smbPanel.addView(bsmbroot);

        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createSectionHeader(this, "Permissions"));
        smbReadOnlyCheck = viewFactory.createCheckBox(this, "Read only", root.general_readonly);
        smbPanel.addView(smbReadOnlyCheck);
        smbGuestsCheck = viewFactory.createCheckBox(this, "Allow guests", root.general_enableguests);
        smbPanel.addView(smbGuestsCheck);
        smbAnnounceCheck = viewFactory.createCheckBox(this, "Announce in browse list", root.general_announcedinbrowselist);
        smbPanel.addView(smbAnnounceCheck);
        smbHideDotFilesCheck = viewFactory.createCheckBox(this, "Hide dot files", root.general_hidedotfiles);
        smbPanel.addView(smbHideDotFilesCheck);
        smbDeleteReadOnlyCheck = viewFactory.createCheckBox(this, "Allow delete read only files", root.general_deletereadonly);
        smbPanel.addView(smbDeleteReadOnlyCheck);
        smbFollowSymlinksCheck = viewFactory.createCheckBox(this, "Allow follow symlinks", root.general_symlinks_follow);
        smbPanel.addView(smbFollowSymlinksCheck);
        smbFollowSymlinksWideCheck = viewFactory.createCheckBox(this, "Allow follow symlinks outside directory", root.general_symlinks_wide);
        smbPanel.addView(smbFollowSymlinksWideCheck);

        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createSectionHeader(this, "Users"));
        smbPanel.addView(viewFactory.createSpacer(this));
        // The hint asks for space-separated users; as with the other lists, the text is stored
        // trimmed but otherwise unchanged.
        smbPanel.addView(viewFactory.createTextView(this, "Optional valid users seperated by space"));
        smbValidUsersInput = viewFactory.createEditText(this, root.general_validuserlist);
        smbPanel.addView(smbValidUsersInput);
        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createTextView(this, "Optional invalid users seperated by space"));
        smbInvalidUsersInput = viewFactory.createEditText(this, root.general_invaliduserlist);
        smbPanel.addView(smbInvalidUsersInput);

        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createSectionHeader(this, "Other"));
        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createTextView(this, "Comment"));
        smbCommentInput = viewFactory.createEditText(this, root.general_comment);
        smbPanel.addView(smbCommentInput);
        smbPanel.addView(viewFactory.createSpacer(this));
        smbPanel.addView(viewFactory.createTextView(this, "Allowed connections per user"));
        // The range arguments 0 and 999999999 are passed to ViewFactory. hasChanges and saveRoot
        // still parse the text themselves and fall back to the stored value.
        smbMaxConnectionsInput = viewFactory.createRangeIntEdit(this, root.general_maxconnections, 0, 999999999);
        smbPanel.addView(smbMaxConnectionsInput);
    }

    public void buildWebSection() {
        webPanel.addView(viewFactory.createSectionHeader(this, "Login"));

        webPanel.addView(viewFactory.createSpacer(this));
        webPanel.addView(viewFactory.createTextView(this, "Username"));
        webUsernameInput = viewFactory.createEditText(this, root.general_username);
        webPanel.addView(webUsernameInput);

        webPanel.addView(viewFactory.createSpacer(this));
        webPanel.addView(viewFactory.createTextView(this, "Password"));
        webPasswordInput = viewFactory.createEditText(this, root.general_password);
        // The password variation masks the characters as they are typed.
        webPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        webPanel.addView(webPasswordInput);

        webPanel.addView(viewFactory.createSpacer(this));
        webPanel.addView(viewFactory.createSectionHeader(this, "Path"));
        webPathInput = viewFactory.createEditText(this, root.general_docroot);
        webPanel.addView(webPathInput);
        Button bwebroot = viewFactory.createWeightedButton(this);
        bwebroot.setText("Browse");
        bwebroot.setOnClickListener(new BrowseWebLocationListener());
        webPanel.addView(bwebroot);
    }

    public void buildIscsiSection() {
        iscsiPanel.addView(viewFactory.createSectionHeader(this, "Name"));
        iscsiNameInput = viewFactory.createEditText(this, root.general_docname);
        iscsiPanel.addView(iscsiNameInput);
        iscsiPanel.addView(viewFactory.createSpacer(this));

        iscsiPanel.addView(viewFactory.createSectionHeader(this, "Alias"));
        iscsiAliasInput = viewFactory.createEditText(this, root.general_alias);
        iscsiPanel.addView(iscsiAliasInput);
        iscsiPanel.addView(viewFactory.createSpacer(this));

        iscsiPanel.addView(viewFactory.createSectionHeader(this, "File storage"));
        iscsiStorageLocationInput = viewFactory.createEditText(this, root.general_docroot);
        iscsiPanel.addView(iscsiStorageLocationInput);
        Button IiscsiStorageLocationInputBrowse = viewFactory.createWeightedButton(this);
        IiscsiStorageLocationInputBrowse.setText("Browse");
        IiscsiStorageLocationInputBrowse.setOnClickListener(new StorageFileBrowseListener());
        iscsiPanel.addView(IiscsiStorageLocationInputBrowse);
        iscsiPanel.addView(viewFactory.createSpacer(this));

        iscsiPanel.addView(viewFactory.createSectionHeader(this, "Storage size (MB)"));
        iscsiPanel.addView(viewFactory.createTextView(this, "Will only be used if the storage needs to be created."));
        // Storage size in MB. validateInput rejects a value below 1 even though 0 is passed as the
        // lower bound here.
        iscsiStorageLengthInput = viewFactory.createRangeIntEdit(this, root.general_storagelengthmb, 0, 999999);
        iscsiPanel.addView(iscsiStorageLengthInput);
        iscsiPanel.addView(viewFactory.createSpacer(this));

        iscsiPanel.addView(viewFactory.createSectionHeader(this, "Storage kind"));
        iscsiStorageKindSpinner = new Spinner(this);
        // Labels and values are set here in matching order, so the label at index i corresponds to
        // the value at index i.
        storageKindLabels = new String[] { "Asynchronous", "Synchronous", };
        storageKindValues = new String[] { "async", "sync", };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, storageKindLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iscsiStorageKindSpinner.setAdapter(adapter);
        iscsiPanel.addView(iscsiStorageKindSpinner);

        // Selects the entry whose value equals the stored kind. If none matches, setSelection is
        // never called and the spinner keeps its initial position.
        for (int i = 0; i < storageKindValues.length; i++) {
            if (storageKindValues[i].equals(root.general_storagekind)) {
                iscsiStorageKindSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Opens a folder browser that starts at root.general_docroot and, through connectInfo, browses
     * the remote side when one is set. Select writes the browser's current directory into the
     * default location field; nothing is saved until the form itself is saved.
     */
    final class BrowseDefaultLocationListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder fileBrowserBuilder = fileChooser.createFileBrowserDialog(viewTabRootsPopUp.this, "Select folder", null, root.general_docroot, connectInfo);
            fileBrowserBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    defaultLocationInput.setText(fileChooser.getCurrentDir());
                }
            });
            fileBrowserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activeDialog != null)
                        activeDialog.dismiss();
                }
            });
            // show returns the created dialog, which is kept in activeDialog so Cancel can dismiss
            // it.
            activeDialog = fileBrowserBuilder.show();
        }
    }

    /**
     * Same flow as the default browser, but the chosen folder goes into the web path field.
     */
    final class BrowseWebLocationListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder fileBrowserBuilder = fileChooser.createFileBrowserDialog(viewTabRootsPopUp.this, "Select folder", null, root.general_docroot, connectInfo);
            fileBrowserBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    webPathInput.setText(fileChooser.getCurrentDir());
                }
            });
            fileBrowserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activeDialog != null)
                        activeDialog.dismiss();
                }
            });
            activeDialog = fileBrowserBuilder.show();
        }
    }

    /**
     * Same flow, writing the chosen folder into the SMB location field.
     */
    final class BrowseSmbLocationListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder fileBrowserBuilder = fileChooser.createFileBrowserDialog(viewTabRootsPopUp.this, "Select folder", null, root.general_docroot, connectInfo);
            fileBrowserBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    smbLocationInput.setText(fileChooser.getCurrentDir());
                }
            });
            fileBrowserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activeDialog != null)
                        activeDialog.dismiss();
                }
            });
            activeDialog = fileBrowserBuilder.show();
        }
    }

    /**
     * Same flow, writing the chosen folder into the CVS repository location field.
     */
    final class BrowseCvsLocationListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder fileBrowserBuilder = fileChooser.createFileBrowserDialog(viewTabRootsPopUp.this, "Select folder", null, root.general_docroot, connectInfo);
            fileBrowserBuilder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cvsLocationInput.setText(fileChooser.getCurrentDir());
                }
            });
            fileBrowserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activeDialog != null)
                        activeDialog.dismiss();
                }
            });
            activeDialog = fileBrowserBuilder.show();
        }
    }

    /**
     * Opens a save-file dialog that starts from the path currently typed in the storage field, not
     * from root.general_docroot, and offers filedata.dat as the file name.
     */
    final class StorageFileBrowseListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder fileBrowserBuilder = fileChooser.createSaveFileDialog(viewTabRootsPopUp.this, "Storage file", "filedata.dat", null, iscsiStorageLocationInput.getText().toString().trim(), connectInfo);
            fileBrowserBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String file = fileChooser.filenameField.getText().toString();
                    // Directory and name are joined by plain concatenation, so the result has a
                    // separator only if getCurrentDir ends with one.
                    String fullfile = fileChooser.getCurrentDir() + file;
                    // Locally, the chosen directory must be writable; with a remote connection the
                    // check is skipped and the path is accepted. An unwritable local directory
                    // leaves the field unchanged and shows an alert.
                    if (FileUtils.canWriteFile(fileChooser.getCurrentDir()) || connectInfo != null) {
                        iscsiStorageLocationInput.setText(fullfile);
                    } else {
                        NetworkUtils.showAlert(viewTabRootsPopUp.this, "Error", "It seems like the directory isn't writable.");
                    }
                }
            });
            fileBrowserBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activeDialog != null)
                        activeDialog.dismiss();
                }
            });
            activeDialog = fileBrowserBuilder.show();
        }
    }

}
