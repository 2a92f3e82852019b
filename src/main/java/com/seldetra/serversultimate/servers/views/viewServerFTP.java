/*
 * Edits one FTP server record across seven tabs and returns it to the caller as the activity
 * result. The activity gets the record, a connect-info record, a list of other servers and the
 * settings from its intent extras or saved state. It builds a default record when none arrives and
 * gives all four objects to every tab in one shared argument bundle. The Specific tab, defined
 * here, fills its form from the record and later writes the form back into it. Validation, change
 * detection and saving each find the seven tab fragments by pager tag and query them in tab order;
 * saving passes one record through every tab's saveToServers and then finishes with RESULT_OK.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

public class viewServerFTP extends androidx.appcompat.app.AppCompatActivity {

    String title = "FTP Server";
    /**
     * Stored as general_servertype of a newly created record, and sent back under the _servertype
     * extra by saveServers.
     */
    String serverType = "ftp1";

    /**
     * Null unless the caller supplies one. When present, the default document root becomes "/"
     * instead of the external storage path, and the Specific tab skips its FileUtils.fileExists
     * check of the document root.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; saveServers replaces it with the value that each tab's
     * saveToServers returns in turn.
     */
    DataSaveServers currentServer = null;
    /**
     * Never null once onCreate has run, because an empty list is put in its place, so
     * ServerTypes.applyPortSettings and the tab bundle always get a list.
     */
    ArrayList<DataSaveServersMini> allServers = null;
    DataSaveSettings settings = null;

    /**
     * Form for the FTP-specific part of the record: server type, passive ports, encoding, media
     * scan, banner, authentication limits, socket timeout and document root. onCreateView builds every widget
     * from currentServer, so onCreate must have filled currentServer first. The activity later calls
     * hasInvalidInput, hasUnsavedChanges and saveToServers, which all read those widgets, so they
     * depend on onCreateView having run.
     */
    public static class SpecificFragment extends Fragment {

        ViewFactory formHelper = new ViewFactory();
        /**
         * One instance serves both steps of BrowseButtonListener: it builds the folder dialog and
         * later reports the chosen folder through getSelectedFolder.
         */
        ServerBrowser folderPicker = new ServerBrowser();

        /**
         * Non-null after onCreate, which falls back to an empty DataSaveServers. The form starts from it
         * and is compared against it, but saveToServers writes into the record it is given, not
         * into this one.
         */
        DataSaveServers currentServer = null;
        /**
         * When non-null, the document root is not checked with FileUtils.fileExists, and this
         * record is passed to the folder dialog.
         */
        DataSaveServers connectinfo = null;

        EditText passivePortsEdit;
        /**
         * Parallel arrays: the label at index i is what the spinner shows, and the value at the
         * same index is what gets stored. serverTypeValues and serverTypeSpinner are public
         * because the activity's SSL cross-check reads them.
         */
        String[] serverTypeLabels;
        public String[] serverTypeValues;
        public Spinner serverTypeSpinner;
        /**
         * Holds the FTPES-only option; it is visible only while the stored or selected type is
         * ftpes.
         */
        LinearLayout encryptionLayout;
        CheckBox allowUnencryptedCheck;
        CheckBox mediaScanCheck;
        EditText welcomeBannerEdit;
        EditText maxTriesEdit;
        EditText failedTimeoutEdit;
        EditText socketTimeoutEdit;
        /**
         * Index 0 pairs the label Automatic with the empty value; every other index holds the same
         * charset name in both arrays.
         */
        String[] encodingLabels;
        String[] encodingValues;
        Spinner encodingSpinner;
        EditText docRootEdit;
        CheckBox forceStayCheck;
        CheckBox allowWriteCheck;

        /**
         * Kept so the Cancel button can dismiss the dialog it belongs to.
         */
        AlertDialog folderdialog = null;

        public SpecificFragment() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        // the first selection event comes from the initial setup and is skipped
        int selectionCount = 0;

        /**
         * Builds the scrollable form section by section, seeding each widget from currentServer,
         * and returns the outer layout. Each input widget is kept in a field because validation,
         * change detection and saving read it later.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout mainEmailLayout = formHelper.createVerticalLayout(getActivity());

            ScrollView scrollView = formHelper.createScrollView(getActivity());

            LinearLayout mainLayout = formHelper.createVerticalLayout(getActivity());
            mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            scrollView.addView(mainLayout);
            mainEmailLayout.addView(scrollView);


            // Created before the type spinner because the spinner's listener toggles its
            // visibility.
            encryptionLayout = formHelper.createVerticalLayout(getActivity());

            // Server type
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Server type"));
            serverTypeLabels = new String[]{
                    "FTP", "FTPS (implicit)", "FTPES (explicit)"
            };

            serverTypeValues = new String[]{
                    "ftp", "ftps", "ftpes"
            };
            serverTypeSpinner = formHelper.createSpinner(getActivity(), serverTypeLabels);
            mainLayout.addView(serverTypeSpinner);
            // After the skipped first event, each pick toggles the encryption section and shows a
            // note for that mode. Example: choosing FTPES (position 2, value ftpes) makes the
            // section visible and warns that SSL must be enabled on the SSL tab.
            serverTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        if (selectionCount == 0) {
                            selectionCount++;
                            return;
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (serverTypeValues[pos].equals("ftpes")) {
                            encryptionLayout.setVisibility(View.VISIBLE);
                        } else {
                            encryptionLayout.setVisibility(View.GONE);
                        }
                        if (serverTypeValues[pos].equals("ftpes")) {
                            NetworkUtils.showAlert(getActivity(), "Information", "By using the FTPES mode clients will be able to negotiate an encrypted connection using the AUTH command (FTPS Explicit). However, clients connecting using plain FTP (and not negotiating encryption) are also able to connect. Make sure you enable SSL on the 'SSL' tab.");
                        } else if (serverTypeValues[pos].equals("ftps")) {
                            NetworkUtils.showAlert(getActivity(), "Information", "By using the FTPS mode clients will need to connect using encryption from the beginning. Unencrypted client connections do not work. Make sure you enable SSL on the 'SSL' tab.");
                        } else if (serverTypeValues[pos].equals("ftp")) {
                            NetworkUtils.showAlert(getActivity(), "Information", "By using the FTP mode clients will be able to connect using plain FTP without encryption. Make sure you disable SSL on the 'SSL' tab.");
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selects the stored type. When _ftp_servertype is null, or is not one of ftp, ftps or
            // ftpes, no position is set and the spinner stays on its first entry, FTP.
            for (int i = 0; i < serverTypeValues.length; i++) {
                if (currentServer._ftp_servertype != null && serverTypeValues[i].equals(currentServer._ftp_servertype)) {
                    serverTypeSpinner.setSelection(i);
                    break;
                }
            }
            encryptionLayout.addView(formHelper.createSpacer(getActivity()));
            encryptionLayout.addView(formHelper.createSectionHeader(getActivity(), "Encryption"));
            allowUnencryptedCheck = formHelper.createCheckBox(getActivity(), "Allow unencrypted connections", currentServer._ftp_ftpes_allowunencryptedconn);
            encryptionLayout.addView(allowUnencryptedCheck);
            // Initial visibility follows the stored type, because the first selection event is
            // skipped and does not apply it.
            if (currentServer._ftp_servertype != null && currentServer._ftp_servertype.equals("ftpes")) {
                encryptionLayout.setVisibility(View.VISIBLE);
            } else {
                encryptionLayout.setVisibility(View.GONE);
            }


            // Passive ports
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Passive ports range"));
            // Free text, kept as stored. hasInvalidInput only requires it to be non-blank, and the
            // Help button explains the accepted forms.
            passivePortsEdit = formHelper.createEditText(getActivity(), currentServer.general_portrange1);
            mainLayout.addView(passivePortsEdit);
            Button helpButton0 = formHelper.createWeightedButton(getActivity());
            helpButton0.setText("Help");
            helpButton0.setOnClickListener(new HelpButtonListener());
            mainLayout.addView(helpButton0);


            // Encoding
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Encoding"));

            encodingSpinner = new Spinner(getActivity());
            ArrayList<String> al1 = new ArrayList<String>();

            // Charset.availableCharsets returns a map sorted by canonical name, so every choice
            // after Automatic appears in alphabetical order.
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            // The leading empty entry reserves index 0 for the Automatic choice.
            al1.add("");
            for (String key1 : charsets.keySet()) {
                al1.add(key1);
            }

            // Both arrays are copied from the same list, so positions line up. Only index 0
            // differs, and only in its label.
            encodingLabels = al1.toArray(new String[0]);
            encodingValues = al1.toArray(new String[0]);
            encodingLabels[0] = "Automatic";
            encodingValues[0] = "";

            ArrayAdapter<String> tempaa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, encodingLabels);
            tempaa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(tempaa);
            // A null stored encoding, or one that is not in this runtime's charset list, matches
            // nothing and leaves the spinner at index 0, Automatic.
            for (int i = 0; i < encodingValues.length; i++) {
                if (encodingValues[i].equals(currentServer._ftp_encoding)) {
                    encodingSpinner.setSelection(i);
                    break;
                }
            }

            mainLayout.addView(encodingSpinner);


            // Media scan
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Media scan"));
            mediaScanCheck = formHelper.createCheckBox(getActivity(), "Enable media scan after changes", currentServer._ftp_mediascan_enable);
            mainLayout.addView(mediaScanCheck);


            // Welcome banner
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Welcome banner"));
            welcomeBannerEdit = formHelper.createEditText(getActivity(), currentServer._ftp_welcomebanner);
            mainLayout.addView(welcomeBannerEdit);


            // Authorization
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Authorization"));
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createTextView(getActivity(), "Max tries"));
            // createRangeIntEdit is given the bounds 1 to 999999; hasInvalidInput separately
            // rejects a blank field.
            maxTriesEdit = formHelper.createRangeIntEdit(getActivity(), currentServer._ftp_auth_failed_max, 1, 999999);
            mainLayout.addView(maxTriesEdit);
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createTextView(getActivity(), "Failed timeout (ms)"));
            failedTimeoutEdit = formHelper.createRangeIntEdit(getActivity(), currentServer._ftp_auth_failed_timeout, 1, 999999);
            mainLayout.addView(failedTimeoutEdit);


            // Socket timeout
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Socket timeout (ms)"));
            socketTimeoutEdit = formHelper.createRangeIntEdit(getActivity(), currentServer._ftp_socket_timeout, 1, 999999);
            mainLayout.addView(socketTimeoutEdit);


            // Default docroot
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createSectionHeader(getActivity(), "Default document root"));
            forceStayCheck = formHelper.createCheckBox(getActivity(), "Force stay in document root", currentServer.general_forcestayindocroot);
            mainLayout.addView(forceStayCheck);
            allowWriteCheck = formHelper.createCheckBox(getActivity(), "Allow write access", currentServer.general_allowwrite);
            mainLayout.addView(allowWriteCheck);
            mainLayout.addView(formHelper.createSpacer(getActivity()));
            mainLayout.addView(formHelper.createTextView(getActivity(), "Document root"));
            // Starts from the stored root; Browse replaces the text with the folder picked in the
            // dialog.
            docRootEdit = formHelper.createEditText(getActivity(), currentServer.general_docroot);
            mainLayout.addView(docRootEdit);
            Button browseButton = formHelper.createWeightedButton(getActivity());
            browseButton.setText("Browse");
            browseButton.setOnClickListener(new BrowseButtonListener());
            mainLayout.addView(browseButton);

            return mainEmailLayout;
        }

        /**
         * Loads the record and the connect info from the argument keys that the activity writes in
         * onCreate. A missing or wrongly typed value is swallowed, and the record falls back to an
         * empty DataSaveServers so the form builder never sees null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    currentServer = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    connectinfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) {
            }

            if (currentServer == null)
                currentServer = new DataSaveServers();
        }

        /**
         * Shows one alert for the first failed check and returns true. Checks run in form order:
         * blank passive ports, blank max tries, blank failed timeout, blank socket timeout, then a
         * non-blank document root that FileUtils.fileExists rejects while no connect info is
         * present. Text is trimmed, so whitespace-only input counts as blank. An exception, for
         * example from a widget that was never built, is reported and also counts as invalid.
         */
        public boolean hasInvalidInput() {
            try {
                if (passivePortsEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a passive ports range on the 'Specific' tab.");
                    return true;
                } else if (maxTriesEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum authentication retries on the 'Specific' tab.");
                    return true;
                } else if (failedTimeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum failed authentication timeout on the 'Specific' tab.");
                    return true;
                } else if (socketTimeoutEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid socket timeout on the 'Specific' tab.");
                    return true;
                } else if (!docRootEdit.getText().toString().trim().equals("") && !FileUtils.fileExists(docRootEdit.getText().toString().trim()) && connectinfo == null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid root.");
                    return true;
                }
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }

            return false;
        }

        /**
         * Reports whether any form value differs from currentServer. A number that does not parse
         * falls back to the stored value, so a blank field alone never counts as a change.
         * Example: with max tries stored as 3 and the field empty, _fmax stays 3 and matches. Any
         * exception yields false.
         */
        public boolean hasUnsavedChanges() {
            try {
                int _fmax = currentServer._ftp_auth_failed_max;
                try {
                    _fmax = Integer.parseInt(maxTriesEdit.getText().toString());
                } catch (Exception e) {
                }
                int _ftimeout = currentServer._ftp_auth_failed_timeout;
                try {
                    _ftimeout = Integer.parseInt(failedTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }
                int _ntimeout = currentServer._ftp_socket_timeout;
                try {
                    _ntimeout = Integer.parseInt(socketTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                // Text is compared trimmed. A stored text field that is null never equals the form
                // text, so such a field always reports a change.
                if (!passivePortsEdit.getText().toString().trim().equals(currentServer.general_portrange1) ||
                        !encodingValues[encodingSpinner.getSelectedItemPosition()].equals(currentServer._ftp_encoding) ||
                        !serverTypeValues[serverTypeSpinner.getSelectedItemPosition()].equals(currentServer._ftp_servertype) ||
                        allowUnencryptedCheck.isChecked() != currentServer._ftp_ftpes_allowunencryptedconn ||
                        mediaScanCheck.isChecked() != currentServer._ftp_mediascan_enable ||
                        !welcomeBannerEdit.getText().toString().trim().equals(currentServer._ftp_welcomebanner) ||
                        _fmax != currentServer._ftp_auth_failed_max ||
                        _ftimeout != currentServer._ftp_auth_failed_timeout ||
                        _ntimeout != currentServer._ftp_socket_timeout ||
                        !docRootEdit.getText().toString().trim().equals(currentServer.general_docroot) ||
                        forceStayCheck.isChecked() != currentServer.general_forcestayindocroot ||
                        allowWriteCheck.isChecked() != currentServer.general_allowwrite) {
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        /**
         * Copies every form value into the given record and returns that same object, so the
         * activity can pass it on to the next tab. A number that does not parse keeps this
         * fragment's currentServer value, not the one already in _currentServer2. An exception
         * stops the copying where it happens, and the partly updated record is still returned.
         */
        public DataSaveServers saveToServers(DataSaveServers _currentServer2) {
            try {

                int _fmax = currentServer._ftp_auth_failed_max;
                try {
                    _fmax = Integer.parseInt(maxTriesEdit.getText().toString());
                } catch (Exception e) {
                }
                int _ftimeout = currentServer._ftp_auth_failed_timeout;
                try {
                    _ftimeout = Integer.parseInt(failedTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }
                int _ntimeout = currentServer._ftp_socket_timeout;
                try {
                    _ntimeout = Integer.parseInt(socketTimeoutEdit.getText().toString());
                } catch (Exception e) {
                }

                // Text values are stored trimmed, matching the trimmed comparisons in
                // hasUnsavedChanges.
                _currentServer2.general_portrange1 = passivePortsEdit.getText().toString().trim();
                // The selected position indexes the value array, so the Automatic choice is saved
                // as the empty string.
                _currentServer2._ftp_encoding = encodingValues[encodingSpinner.getSelectedItemPosition()];
                _currentServer2._ftp_servertype = serverTypeValues[serverTypeSpinner.getSelectedItemPosition()];
                _currentServer2._ftp_ftpes_allowunencryptedconn = allowUnencryptedCheck.isChecked();
                _currentServer2._ftp_mediascan_enable = mediaScanCheck.isChecked();
                _currentServer2._ftp_welcomebanner = welcomeBannerEdit.getText().toString().trim();
                _currentServer2._ftp_auth_failed_max = _fmax;
                _currentServer2._ftp_auth_failed_timeout = _ftimeout;
                _currentServer2._ftp_socket_timeout = _ntimeout;
                _currentServer2.general_docroot = docRootEdit.getText().toString().trim();
                _currentServer2.general_forcestayindocroot = forceStayCheck.isChecked();
                _currentServer2.general_allowwrite = allowWriteCheck.isChecked();

            } catch (Exception e) {
            }

            return _currentServer2;
        }

        /**
         * Opens a folder dialog that starts at the stored document root, not at the field's
         * current text, and passes connectinfo along. On confirm it writes the chosen folder into
         * the document root field.
         */
        final class BrowseButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = folderPicker.createFolderDialog(getActivity(), "Select folder", null, currentServer.general_docroot, connectinfo);
                builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the selection from the same folderPicker that built the dialog.
                        docRootEdit.setText(folderPicker.getCurrentDir());
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderdialog != null) folderdialog.dismiss();
                    }
                });

                // Keeps the shown dialog so the Cancel handler can dismiss it.
                folderdialog = builder.show();
            }
        }

        /**
         * Explains the three accepted forms of the passive ports field: a single port, ports
         * separated by semicolons, or a range with a hyphen.
         */
        final class HelpButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                NetworkUtils.showAlert(getActivity(), "Information", "You can add a single port like this:\n\n" +
                        "6\n\n" +
                        "Or add multiple like this:\n\n" +
                        "6;7\n\n" +
                        "Or you can add a range like this:\n\n" +
                        "6-9");
            }
        }

    }

    /**
     * Closes at once with RESULT_CANCELED when no tab reports changes; otherwise it asks whether
     * to save or disregard. Save runs the same validation as the menu item. Invalid input shows an
     * alert and leaves the activity open, while a valid save finishes with RESULT_OK from
     * saveServers. Dismissing the dialog by cancelling it does nothing.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (!hasInvalidInput()) {
                                saveServers();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Disregard drops all tab edits and returns no data to the caller.
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Save");
            builder.setMessage("Do you want to save or disregard all the made changes and close?");
            builder.setPositiveButton("Save", dialogClickListener);
            builder.setNegativeButton("Disregard", dialogClickListener);
            builder.setCancelable(true);
            builder.create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    TabPagerAdapter mTabsAdapter;
    ViewPager mViewPager;

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes prompt as the up arrow.
        confirmClose();
    }

    /**
     * Resolves the four inputs, intent extras first and then saved state, fills in defaults, and
     * builds the seven-tab pager that shares one argument bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate so the theme is in effect when the activity creates its
        // views.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // check for passed info
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                currentServer = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                allServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state overrides the extras, so after recreation each object is the one
        // onSaveInstanceState stored, not the original intent value.
        if (savedInstanceState != null) {
            try {
                allServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                currentServer = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        if (allServers == null) allServers = new ArrayList<>();


        // check or we need to create a default
        if (currentServer == null) {
            // A fresh record gets the ftp1 type and forced stay in document root.
            // ServerTypes.applyPortSettings is called on it with the other servers and the connect
            // info.
            currentServer = new DataSaveServers();
            currentServer.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, allServers, currentServer);

            currentServer.general_forcestayindocroot = true;
            // Without connect info, the root is the external storage directory plus a trailing
            // slash; with connect info it is just "/". If the storage lookup throws,
            // general_docroot keeps the value a new DataSaveServers starts with.
            if (connectInfo == null) {
                try {
                    currentServer.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                } catch (Exception e) {
                }
            } else {
                currentServer.general_docroot = "/";
            }
        }
        if (settings == null) settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        // The pager keeps this many pages alive on each side of the current one. Because 20
        // exceeds the seven tabs, no tab fragment is destroyed once created, so the tag lookups in
        // hasInvalidInput, hasUnsavedChanges and saveServers can find them.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);

        mTabsAdapter = new TabPagerAdapter(this, mViewPager);


        // Every tab receives this same bundle and so reads the same four objects, under the keys
        // that SpecificFragment.onCreate and onSaveInstanceState also use.
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", currentServer);
        args.putSerializable("_DataSaveServersMini_Array", allServers);
        args.putSerializable("_DataSaveSettings", settings);

        // The order of these tabs fixes indexes 0 to 6, which the NetworkUtils.getSwitcherTag
        // lookups use. Adding or reordering a tab means updating all three lookup blocks and their
        // casts.
        androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        mTabsAdapter.addTab(generalTab, ServerGeneralFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        mTabsAdapter.addTab(specificTab, SpecificFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        mTabsAdapter.addTab(sslTab, SslSettingsFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        mTabsAdapter.addTab(usersTab, UsersListFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab allowedIpTab = getSupportActionBar().newTab();
        allowedIpTab.setText("Allowed IP");
        mTabsAdapter.addTab(allowedIpTab, IpFilterFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab startStopTab = getSupportActionBar().newTab();
        startStopTab.setText("Start/Stop");
        mTabsAdapter.addTab(startStopTab, StartStopListFragment.class, args);
        androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        mTabsAdapter.addTab(notificationsTab, NotificationsFragment.class, args);

        // Restore the previously selected tab
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the value onOptionsItemSelected matches for Save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow prompts like Back. Save validates every tab and saves only when all of them
        // pass.
        switch (item.getItemId()) {

            case android.R.id.home:  //'up' arrow
                confirmClose();
                return true;

            case 3:  //save
                if (!hasInvalidInput()) {
                    saveServers();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back, plus the tab index under "tab". Failures
        // are ignored so that the super call always runs.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            outState.putSerializable("_DataSaveServers", currentServer);
            outState.putSerializable("_DataSaveServersMini_Array", allServers);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the seven tabs by pager tag and asks each one to validate, in tab order, stopping
     * at the first that reports a problem; that tab shows its own alert. A tab that is not found
     * leaves its variable null, and the resulting exception is reported and treated as invalid.
     */
    public boolean hasInvalidInput() {
        ServerGeneralFragment frag1 = null;
        SpecificFragment frag2 = null;
        SslSettingsFragment frag3 = null;
        UsersListFragment frag4 = null;
        IpFilterFragment frag5 = null;
        StartStopListFragment frag6 = null;
        NotificationsFragment frag7 = null;
        try {
            frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            frag5 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            frag6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            frag7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (frag1.validateForm()) {
                return true;
            } else if (frag2.hasInvalidInput()) {
                return true;
            } else if (frag3.validateSslSettings()) {
                return true;
            } else if (frag4.validateUsers()) {
                return true;
            } else if (frag5.isRestricted()) {
                return true;
            } else if (frag6.hasErrors()) {
                return true;
            } else if (frag7.checkRequirements()) {
                return true;
            }
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }

        // the server type on the 'Specific' tab has to match the SSL setting
        try {
            // A type of ftps or ftpes with SSL off is rejected, and so is ftp with SSL on.
            // Example: type ftpes with enableSslCheck unchecked gives the first alert. An
            // exception in this cross-check is ignored and the input counts as valid.
            if (!frag2.serverTypeValues[frag2.serverTypeSpinner.getSelectedItemPosition()].equals("ftp") && !frag3.enableSslCheck.isChecked()) {
                NetworkUtils.showAlert(this, "Error", "You need to enable SSL on the 'SSL' tab if you set the FTP server type to FTPS or FTPES on the 'Specific' tab.");
                return true;
            } else if (frag2.serverTypeValues[frag2.serverTypeSpinner.getSelectedItemPosition()].equals("ftp") && frag3.enableSslCheck.isChecked()) {
                NetworkUtils.showAlert(this, "Error", "You can't enable SSL on the 'SSL' tab if you set the FTP server type to normal FTP on the 'Specific' tab.");
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Uses the same lookups as hasInvalidInput and returns true at the first tab with changes. Any
     * exception, including a tab that is not found, gives false, and confirmClose then closes
     * without asking.
     */
    public boolean hasUnsavedChanges() {
        ServerGeneralFragment frag1 = null;
        SpecificFragment frag2 = null;
        SslSettingsFragment frag3 = null;
        UsersListFragment frag4 = null;
        IpFilterFragment frag5 = null;
        StartStopListFragment frag6 = null;
        NotificationsFragment frag7 = null;
        try {
            frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            frag5 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            frag6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            frag7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));

            if (frag1.hasFormChanges()) {
                return true;
            } else if (frag2.hasUnsavedChanges()) {
                return true;
            } else if (frag3.hasSslSettingsChanged()) {
                return true;
            } else if (frag4.isModified()) {
                return true;
            } else if (frag5.isDataChanged()) {
                return true;
            } else if (frag6.isModified()) {
                return true;
            } else if (frag7.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Passes the record through every tab's saveToServers in tab order, each returning it for the
     * next, so a field written by two tabs ends with the later tab's value. It then stamps the
     * times and returns the record with RESULT_OK. Any exception shows an alert and keeps the
     * activity open without a result.
     */
    public void saveServers() {
        ServerGeneralFragment frag1 = null;
        SpecificFragment frag2 = null;
        SslSettingsFragment frag3 = null;
        UsersListFragment frag4 = null;
        IpFilterFragment frag5 = null;
        StartStopListFragment frag6 = null;
        NotificationsFragment frag7 = null;

        try {
            frag1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            frag2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 1));
            frag3 = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            frag4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 3));
            frag5 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            frag6 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));
            frag7 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 6));

            currentServer = frag1.applyFormTo(currentServer);
            currentServer = frag2.saveToServers(currentServer);
            currentServer = frag3.applySslSettings(currentServer);
            currentServer = frag4.shareUsers(currentServer);
            currentServer = frag5.copyAllowedIps(currentServer);
            currentServer = frag6.shareStartStopRules(currentServer);
            currentServer = frag7.attachNotifications(currentServer);

            // statistics_created is set only while it is below 1, for example 0 on a new record,
            // so it keeps its first value. statistics_edited is refreshed on every save, and both
            // hold milliseconds since the epoch from Date.getTime.
            if (currentServer.statistics_created < 1) {
                currentServer.statistics_created = new Date().getTime();
            }
            currentServer.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", currentServer);
            // The caller receives the ftp1 type along with the record.
            returnIntent.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

}
