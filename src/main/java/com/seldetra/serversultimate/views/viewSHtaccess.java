/*
 * The web server's .shtaccess manager, started from viewServerWeb. The user picks a folder, may
 * load the .shtaccess already there, sets the directory settings and saves them as the properties
 * file web/ShtaccessConfig reads: each three-way option is left out (default) or written as
 * "true"/"false", the lists are comma separated.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Builds its whole form in code and keeps the form's state only in the views; loadFile and
 * saveFile convert between those views and a Properties file at getConfigFile().
 */
public class viewSHtaccess extends AppCompatActivity {

    ViewFactory viewFactory = new ViewFactory();
    /**
     * Kept as a field because selectFolder's positive button reads getCurrentDir() from this same
     * browser after the user has moved around in it.
     */
    ServerBrowser fileChooser = new ServerBrowser();

    /** The three-way options, in the order of their spinners; 0 = default, 1 = true, 2 = false. */
    static final String[] OPTION_KEYS = {"_auth_enabled", "_dir_disablelisting", "_file_enablessi", "_dir_enabledirdownload", "_dir_enabledirupload", "_file_enabledelete", "_file_enablegzipcompression", "_file_disablemimetype", "_file_encryption_enable"};
    /**
     * Must keep the same length and order as OPTION_KEYS, because onCreate uses one index i for
     * both arrays.
     */
    static final String[] OPTION_LABELS = {"Authentication", "Disable directory listing", "Server side includes (SSI)", "Download directories", "Upload files", "Delete files", "Gzip compression", "Disable mime types", "Encryption"};
    /** The text settings, in the order of their fields. */
    static final String[] TEXT_KEYS = {"_auth_username", "_auth_password", "_file_encryption_type", "_file_encryption_iterations", "_file_encryption_salt", "_file_encryption_password", "_dir_allowedip", "_dir_blockedip", "_dir_defaultindex"};
    /**
     * Indexed in parallel with TEXT_KEYS, as is TEXT_DEFAULTS below.
     */
    static final String[] TEXT_LABELS = {"Usernames (comma separated)", "Passwords (comma separated)", "Encryption type (AES or DES)", "Encryption iterations", "Encryption salt", "Encryption password", "Allowed IPs (comma separated)", "Blocked IPs (comma separated)", "Default index files (comma separated)"};
    /**
     * Fills the new fields in onCreate, and is the fallback in loadFile for any key the file
     * lacks.
     */
    static final String[] TEXT_DEFAULTS = {"", "", "AES", "100", "This is a long constant phrase used as salt to create PBE key", "", "", "", ""};

    EditText folderInput;
    /**
     * Sized from the key arrays and filled in onCreate; loadFile and saveFile rely on every slot
     * being set by then.
     */
    Spinner[] optionSpinners = new Spinner[OPTION_KEYS.length];
    EditText[] textInputs = new EditText[TEXT_KEYS.length];
    CheckBox digestCheck;
    /**
     * The last folder dialog shown; the Cancel handler dismisses it through this reference.
     */
    AlertDialog activeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the action bar and the views built
        // afterwards are created with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + ".shtaccess");

        String folder = "/";
        // The form starts at the external storage root with a trailing slash; if that lookup
        // throws, "/" stays.
        try { folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"; } catch (Exception e) { }

        LinearLayout form = viewFactory.createVerticalLayout(this);
        form.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);

        form.addView(viewFactory.createSectionHeader(this, "Folder"));
        folderInput = viewFactory.createEditText(this, folder);
        form.addView(folderInput);
        Button browse = viewFactory.createWeightedButton(this);
        browse.setText("Select folder");
        browse.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { selectFolder(); } });
        form.addView(browse);
        Button load = viewFactory.createWeightedButton(this);
        load.setText("Load existing .shtaccess");
        load.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadFile(); } });
        form.addView(load);

        form.addView(viewFactory.createSectionHeader(this, "Settings"));
        for (int i = 0; i < OPTION_KEYS.length; i++) {
            form.addView(viewFactory.createTextView(this, OPTION_LABELS[i]));
            // Spinner positions 0, 1 and 2 are Default, Yes and No, which is the 0/1/2 encoding
            // that loadFile and saveFile use.
            optionSpinners[i] = viewFactory.createSpinner(this, new String[]{"Default", "Yes", "No"});
            form.addView(optionSpinners[i]);
        }
        // Unlike the three-way options, digest is a plain checkbox, and saveFile always writes it
        // as true or false.
        digestCheck = viewFactory.createCheckBox(this, "Digest authentication", false);
        form.addView(digestCheck);
        for (int i = 0; i < TEXT_KEYS.length; i++) {
            form.addView(viewFactory.createTextView(this, TEXT_LABELS[i]));
            textInputs[i] = viewFactory.createEditText(this, TEXT_DEFAULTS[i]);
            form.addView(textInputs[i]);
        }

        ScrollView sv = viewFactory.createScrollView(this);
        sv.addView(form);
        setContentView(sv);
    }

    /** The .shtaccess file in the chosen folder. */
    File getConfigFile() {
        // Reads the text field on every call, so a hand edit or selectFolder moves both load and
        // save; for example "/sdcard/www/" gives "/sdcard/www/.shtaccess".
        return new File(new File(folderInput.getText().toString()), ".shtaccess");
    }

    void selectFolder() {
        // The browser opens at whatever folderInput currently holds.
        AlertDialog.Builder builder = fileChooser.createFileBrowserDialog(this, "Select folder", null, folderInput.getText().toString(), null);
        builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the folder text changes here; the settings are not reloaded until the user
                // taps Load.
                folderInput.setText(fileChooser.getCurrentDir());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (activeDialog != null)
                    activeDialog.dismiss();
            }
        });
        // show() returns the dialog, and it is stored so the Cancel handler can dismiss it.
        activeDialog = builder.show();
    }

    /** Fills the form from the folder's .shtaccess. */
    void loadFile() {
        Properties p = new Properties();
        // A missing or unreadable file shows an alert and returns before any field is touched, so
        // the form keeps its current values.
        try (FileInputStream in = new FileInputStream(getConfigFile())) {
            p.load(in);
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "Could not read " + getConfigFile().getPath() + ": " + e.getMessage());
            return;
        }
        for (int i = 0; i < OPTION_KEYS.length; i++) {
            String v = p.getProperty(OPTION_KEYS[i], "");
            // The match is case-sensitive: "true" selects Yes (1), "false" selects No (2), and
            // anything else, including "TRUE" or a missing key, selects Default (0).
            optionSpinners[i].setSelection(v.equals("true") ? 1 : v.equals("false") ? 2 : 0);
        }
        // parseBoolean accepts "true" in any case and treats everything else as false.
        digestCheck.setChecked(Boolean.parseBoolean(p.getProperty("_auth_digest", "false")));
        for (int i = 0; i < TEXT_KEYS.length; i++)
            textInputs[i].setText(p.getProperty(TEXT_KEYS[i], TEXT_DEFAULTS[i]));
    }

    /** Writes the form to the folder's .shtaccess; returns false after showing the error. */
    boolean saveFile() {
        Properties p = new Properties();
        for (int i = 0; i < OPTION_KEYS.length; i++) {
            // Default (0) writes nothing, so the key is absent and the reader's own default
            // applies; for example, No on Gzip writes _file_enablegzipcompression=false.
            int sel = optionSpinners[i].getSelectedItemPosition();
            if (sel > 0)
                p.setProperty(OPTION_KEYS[i], sel == 1 ? "true" : "false");
        }
        p.setProperty("_auth_digest", Boolean.toString(digestCheck.isChecked()));
        // Every text key is written even when empty, for example "_auth_username=" with no value.
        for (int i = 0; i < TEXT_KEYS.length; i++)
            p.setProperty(TEXT_KEYS[i], textInputs[i].getText().toString());
        try (FileOutputStream out = new FileOutputStream(getConfigFile())) {
            // The write replaces any existing file; Properties.store adds the ".shtaccess" comment
            // line and escapes the values.
            p.store(out, ".shtaccess");
            return true;
        } catch (Exception e) {
            // The activity stays open after this alert, so the entered settings are not lost.
            NetworkUtils.showAlert(this, "Error", "Could not write " + getConfigFile().getPath() + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 13 is the value onOptionsItemSelected checks for Save.
        MenuItem item = menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            // Only a successful write sets RESULT_OK and closes the screen; after a failure,
            // saveFile has already shown the alert and the form stays open.
            if (saveFile()) {
                Toast.makeText(this, "Saved " + getConfigFile().getPath(), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up closes the screen without saving, and the result is left as the activity default,
            // canceled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
