/*
 * Builds the SSL settings form for one server configuration and moves those settings between the
 * stored DataSaveServers object and the on-screen widgets. onCreate reads the server, the global
 * settings and an optional connect-info server from the fragment arguments. onCreateView builds
 * the widgets and sets them from the stored values, so onCreate must run first. The host then
 * calls validateSslSettings, hasSslSettingsChanged and applySslSettings, which read the live
 * widgets and only work after the view exists. A separate key-generation activity can fill the
 * keystore fields through onActivityResult.
 */
package com.seldetra.serversultimate.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.security.Security;
import java.util.ArrayList;

/**
 * Fragment holding the SSL tab of a server editor; the widget fields are assigned in onCreateView
 * and read back later by the public check and apply methods.
 */
public class SslSettingsFragment extends Fragment {

    ViewFactory uiFactory = new ViewFactory();
    /**
     * One ServerBrowser instance is kept for the fragment, because the file chooser's click
     * handler reads its mainList, fileItems and filePaths after the dialog is built.
     */
    ServerBrowser fileBrowser = new ServerBrowser();

    /**
     * When non-null, the keystore file cannot be edited by hand, the Generate section is hidden,
     * the file existence check is skipped and this object is passed to the file browser dialog.
     */
    DataSaveServers connectInfoServers = null;

    /**
     * Set in onCreate and replaced with a new DataSaveServers if the argument is missing, so
     * onCreateView can read it without a null check.
     */
    DataSaveServers serverSettings = null;
    DataSaveSettings globalSettings = null;

    /**
     * Container for every SSL option below the enable checkbox; it is shown or hidden as a whole
     * by that checkbox.
     */
    LinearLayout sslDetailsLayout;
    /**
     * Public so other code can read or change the SSL switch directly.
     */
    public CheckBox enableSslCheck;
    CheckBox useOurCertCheck;

    /**
     * Each Labels array runs parallel to its Values array: a spinner shows the labels, and its
     * selected position indexes the values array to get the stored string.
     */
    String[] sslProtocolLabels;
    String[] sslProtocolValues;

    // KEYSTORE
    LinearLayout keystoreLayout;

    EditText keystorePasswordEdit;
    EditText keystoreFileEdit;
    String[] keystoreTypeLabels;
    String[] keystoreTypeValues;

    // KEY
    EditText keyManagerPasswordEdit;
    /**
     * Index 0 is the "Auto" entry, whose stored value is the empty string; provider names follow
     * from index 1.
     */
    String[] keyManagerLabels;
    String[] keyManagerValues;

    Spinner sslProtocolSpinner = null;
    Spinner keystoreTypeSpinner = null;
    Spinner keyManagerSpinner = null;
    /**
     * Set from show() in showKeystoreFileChooser so the list click handler can close the dialog
     * once a file is picked.
     */
    AlertDialog fileChooserDialog = null;

    /**
     * Request code used to start the key generation activity and checked again in
     * onActivityResult.
     */
    int keyGenerateRequestCode = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds a nested layout: rootView wraps rootLayout, which holds a scroll view around a
        // padded vertical container that gets all the controls.
        LinearLayout rootLayout = uiFactory.createVerticalLayout(getActivity());

        final ScrollView topScrollView = uiFactory.createScrollView(getActivity());
        LinearLayout topContainer = uiFactory.createVerticalLayout(getActivity());
        topContainer.setPadding(
                NetworkUtils.dpToPx(getActivity(), 10),
                0,
                NetworkUtils.dpToPx(getActivity(), 10),
                0
        );
        topScrollView.addView(topContainer);
        rootLayout.addView(topScrollView);

        LinearLayout rootView = uiFactory.createVerticalLayout(getActivity());
        rootView.addView(rootLayout);

        sslDetailsLayout = uiFactory.createVerticalLayout(getActivity());

        keystoreLayout = uiFactory.createVerticalLayout(getActivity());

        // For the "xmpp1" server type SSL is forced on in the stored settings, and the enable
        // checkbox is left out of the layout so the user cannot turn it off.
        if (serverSettings.general_servertype.equals("xmpp1"))
            serverSettings.general_ssl_enablessl=true;

        topContainer.addView(uiFactory.createSectionHeader(getActivity(), "General"));

        enableSslCheck = uiFactory.createCheckBox(getActivity(), "Enable SSL", serverSettings.general_ssl_enablessl);
        if (!serverSettings.general_servertype.equals("xmpp1"))
            topContainer.addView(enableSslCheck);
        // When SSL is turned on, the details are shown and a notice for the current server type
        // may appear; types not listed get no notice. Turning it off hides the details.
        enableSslCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    sslDetailsLayout.setVisibility(View.VISIBLE);
                    if (serverSettings.general_servertype.equals("ftp1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you will need to set the server type on the 'Specific' tab to 'FTPS' or 'FTPES'.");
                    else if (serverSettings.general_servertype.equals("tftp1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the server needs to be accessed by using implicit TFTPS instead of the normal TFTP protocol.");
                    else if (serverSettings.general_servertype.equals("ftpproxy1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the server needs to be accessed by using implicit FTPS instead of the normal FTP protocol.");
                    else if (serverSettings.general_servertype.equals("irc1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on the client you use.");
                    else if (serverSettings.general_servertype.equals("proxy1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on the client you use.");
                    else if (serverSettings.general_servertype.equals("rcapp1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "The SSL will be applied if only the 'Enable access from the web' on the 'Specific' tab is selected, not if the 'Enable access from the remote control client' is also enabled. If enabled you need to access it using HTTPS.");
                    else if (serverSettings.general_servertype.equals("sms1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "The SSL will only be applied to the HTTP server, if enabled. If you enable the HTTP server and enable SSL you will need to connect using HTTPS.");
                    else if (serverSettings.general_servertype.equals("socks1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the client must also support socks over SSL, otherwise it won't work.");
                    else if (serverSettings.general_servertype.equals("telnet1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("test1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "SSL only works for TCP requests, not for UDP requests.");
                    else if (serverSettings.general_servertype.equals("tt1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the torrent tracker URL needs to be accessed by using implicit HTTPS instead of the normal HTTP protocol.");
                    else if (serverSettings.general_servertype.equals("web1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the server needs to be accessed by using HTTPS instead of the normal HTTP protocol.");
                    else if (serverSettings.general_servertype.equals("webdav1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL the server needs to be accessed by using HTTPS instead of the normal HTTP protocol.");
                    else if (serverSettings.general_servertype.equals("x111"))
                        NetworkUtils.showAlert(getActivity(), "Information", "By using this option you need to access the server using SSL.");
                    else if (serverSettings.general_servertype.equals("stomp1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "By using this option you need to access the server using SSL.");
                    else if (serverSettings.general_servertype.equals("styx1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "By using this option you need to access the server using SSL.");
                    else if (serverSettings.general_servertype.equals("websocket1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "By using this option you need to access the server using SSL.");
                    else if (serverSettings.general_servertype.equals("lpd1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("flashpolicy1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("icecast1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("napster1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("ed2k1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");
                    else if (serverSettings.general_servertype.equals("usbip1"))
                        NetworkUtils.showAlert(getActivity(), "Information", "If you use SSL you might not be able to connect, depending on your client.");

                } else {
                    sslDetailsLayout.setVisibility(View.GONE);
                }
            }
        });

        // The checkbox listener only reacts to later changes, so the first visibility is set here
        // from the stored flag.
        if (!serverSettings.general_ssl_enablessl)
            sslDetailsLayout.setVisibility(View.GONE);

        useOurCertCheck = uiFactory.createCheckBox(getActivity(), "Use our SSL certificate", serverSettings.general_ssl_useourcert);
        // Checking "Use our SSL certificate" hides the keystore section, because a built-in
        // certificate needs no keystore details.
        useOurCertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    keystoreLayout.setVisibility(View.GONE);
                } else {
                    keystoreLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        sslDetailsLayout.addView(useOurCertCheck);

        // Starting visibility of the keystore section, taken from the stored flag for the same
        // reason as the SSL details above.
        if (serverSettings.general_ssl_useourcert)
            keystoreLayout.setVisibility(View.GONE);

        // The protocol list is filled from the installed security providers' SSLContext
        // algorithms, and each name is used as both label and value.
        ArrayList<String> tempSslProtocolLabels = new ArrayList<String>();
        ArrayList<String> tempSslProtocolValues = new ArrayList<String>();
        try {
            String[] temp = Security.getAlgorithms("SSLContext").toArray(new String[0]);
            for (String temp00 : temp) {
                tempSslProtocolLabels.add(temp00);
                tempSslProtocolValues.add(temp00);
            }
        } catch (Exception e) {
            tempSslProtocolLabels.add("TLS");
            tempSslProtocolValues.add("TLS");
            tempSslProtocolLabels.add("SSL");
            tempSslProtocolValues.add("SSL");
        }
        sslProtocolLabels = tempSslProtocolLabels.toArray(new String[0]);
        sslProtocolValues = tempSslProtocolValues.toArray(new String[0]);

        sslDetailsLayout.addView(uiFactory.createSpacer(getActivity()));
        sslDetailsLayout.addView(uiFactory.createSectionHeader(getActivity(), "SSL protocol type"));
        sslProtocolSpinner = uiFactory.createSpinner(getActivity(), sslProtocolLabels);
        sslDetailsLayout.addView(sslProtocolSpinner);
        // Selects the entry whose value matches the stored protocol. For example, a stored "TLS"
        // found at index 2 selects position 2. If nothing matches, the spinner keeps its default
        // first position.
        for (int pos = 0; pos < sslProtocolValues.length; pos++) {
            if (sslProtocolValues[pos].equals(serverSettings.general_ssl_sslcontexttype)) {
                sslProtocolSpinner.setSelection(pos);
                break;
            }
        }

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createSectionHeader(getActivity(), "Keystore"));

        // Keystore types come from the providers' KeyStore algorithms, with BKS and PKCS12 as the
        // fallback when the lookup throws.
        ArrayList<String> tempLabels1 = new ArrayList<String>();
        ArrayList<String> tempValues1 = new ArrayList<String>();
        try {
            String[] temp = Security.getAlgorithms("KeyStore").toArray(new String[0]);
            for (String temp00 : temp) {
                tempLabels1.add(temp00);
                tempValues1.add(temp00);
            }
        } catch (Exception e) {
            tempLabels1.add("BKS");
            tempValues1.add("BKS");
            tempLabels1.add("PKCS12");
            tempValues1.add("PKCS12");
        }
        keystoreTypeLabels = tempLabels1.toArray(new String[0]);
        keystoreTypeValues = tempValues1.toArray(new String[0]);

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createTextView(getActivity(), "Type"));
        keystoreTypeSpinner = uiFactory.createSpinner(getActivity(), keystoreTypeLabels);
        keystoreLayout.addView(keystoreTypeSpinner);
        for (int pos = 0; pos < keystoreTypeValues.length; pos++) {
            if (keystoreTypeValues[pos].equals(serverSettings.general_ssl_keystoretype)) {
                keystoreTypeSpinner.setSelection(pos);
                break;
            }
        }

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createTextView(getActivity(), "Password"));
        keystorePasswordEdit = uiFactory.createEditText(getActivity(), serverSettings.general_ssl_keystorepassword);
        // The password input type only hides the typed characters; the value is still saved as
        // plain text in the settings object.
        keystorePasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        keystoreLayout.addView(keystorePasswordEdit);

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createTextView(getActivity(), "File"));
        keystoreFileEdit = uiFactory.createEditText(getActivity(), serverSettings.general_ssl_keystorefile);
        keystoreLayout.addView(keystoreFileEdit);
        // Opens the file chooser. The path the user picks is written into keystoreFileEdit.
        Button browseButton = uiFactory.createWeightedButton(getActivity());
        browseButton.setText("Browse");
        browseButton.setOnClickListener(new BrowseButtonListener());
        keystoreLayout.addView(browseButton);

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createSectionHeader(getActivity(), "Keymanager"));

        // "Auto" is added before the provider lookup, so it stays at index 0 with an empty value
        // even when the fallback is used. For example, a stored algorithm of "" selects Auto, and
        // a stored "PKIX" selects whatever position PKIX has after Auto.
        ArrayList<String> tempLabels2 = new ArrayList<String>();
        ArrayList<String> tempValues2 = new ArrayList<String>();
        tempLabels2.add("Auto");
        tempValues2.add("");
        try {
            String[] temp = Security.getAlgorithms("KeyManagerFactory").toArray(new String[0]);
            for (String temp00 : temp) {
                tempLabels2.add(temp00);
                tempValues2.add(temp00);
            }
        } catch (Exception e) {
            tempLabels2.add("PKIX");
            tempValues2.add("PKIX");
        }
        keyManagerLabels = tempLabels2.toArray(new String[0]);
        keyManagerValues = tempValues2.toArray(new String[0]);

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createTextView(getActivity(), "Algorithm"));
        keyManagerSpinner = uiFactory.createSpinner(getActivity(), keyManagerLabels);
        keystoreLayout.addView(keyManagerSpinner);
        // Same matching as the protocol spinner, so an algorithm no longer offered leaves the
        // spinner on Auto.
        for (int pos = 0; pos < keyManagerValues.length; pos++) {
            if (keyManagerValues[pos].equals(serverSettings.general_ssl_keymanagementalgo)) {
                keyManagerSpinner.setSelection(pos);
                break;
            }
        }

        keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
        keystoreLayout.addView(uiFactory.createTextView(getActivity(), "Password"));
        keyManagerPasswordEdit = uiFactory.createEditText(getActivity(), serverSettings.general_ssl_keymanagerpassword);
        keyManagerPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        keystoreLayout.addView(keyManagerPasswordEdit);

        // The generate option is offered only when there is no connect-info server.
        if (connectInfoServers==null) {
            keystoreLayout.addView(uiFactory.createSpacer(getActivity()));
            keystoreLayout.addView(uiFactory.createSectionHeader(getActivity(), "Generate"));
            keystoreLayout.addView(uiFactory.createTextView(getActivity(), "Use the button below to generate your own self-signed keystore."));
            Button generateButton = uiFactory.createRelativeButton(getActivity());
            generateButton.setText("Generate");
            generateButton.setOnClickListener(new GenerateButtonListener());
            keystoreLayout.addView(generateButton);
        }

        sslDetailsLayout.addView(keystoreLayout);

        topContainer.addView(sslDetailsLayout);

        // With a connect-info server the path can only be set through the browse dialog, not
        // typed.
        if (connectInfoServers != null) {
            keystoreFileEdit.setEnabled(false);
        }
        return rootView;
    }

    /**
     * Reads the three serialized arguments; a cast or read failure is ignored, and a missing
     * server or global settings object is replaced with a fresh default so later code never sees
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getArguments() != null) {
                connectInfoServers = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                serverSettings = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                globalSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        if (serverSettings == null) {
            serverSettings = new DataSaveServers();
        }
        if (globalSettings == null) {
            globalSettings = new DataSaveSettings();
        }
    }

    /**
     * Click handler for the Browse button.
     */
    final class BrowseButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            showKeystoreFileChooser();
        }
    }

    /**
     * Opens the browser dialog starting at the current keystore path, then replaces its list click
     * handler. Tapping a file puts its path into the keystore field and closes the dialog. Tapping
     * a folder moves into it through browseFolder. fileItems and filePaths are read by the same
     * list position, so they must stay in step with the list. Cancelling shows a notice only.
     */
    public void showKeystoreFileChooser() {
        AlertDialog.Builder dialogBuilder = fileBrowser.createFolderDialog(getActivity(), "Select file", null, keystoreFileEdit.getText().toString().trim(), connectInfoServers);
        fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataOther fileObject = fileBrowser.fileItems.get(position);
                if (fileObject._filelist_file_isfile) {
                    keystoreFileEdit.setText(fileBrowser.filePaths.get(position));
                    if (fileChooserDialog != null)
                        fileChooserDialog.dismiss();
                } else {
                    try {
                        // Browses to the entry's own path first; if that throws, it tries again
                        // with the path held in filePaths at the same position.
                        fileBrowser.browseFolder(fileObject._filelist_file_path);
                    } catch (Exception e) {
                        fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
                    }
                }
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NetworkUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
            }
        });
        // The field is assigned only after show() returns, which is before any item can be tapped,
        // so the click handler can dismiss the dialog.
        fileChooserDialog = dialogBuilder.show();
    }

    /**
     * Copies the current keystore type, password, file, key manager password and algorithm into a
     * fresh DataSaveServers and starts viewGenerateKeys with it. The protocol and the two
     * checkboxes are not copied. The result comes back through onActivityResult with
     * keyGenerateRequestCode.
     */
    final class GenerateButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            DataSaveServers serverTemplate = new DataSaveServers();

            serverTemplate.general_ssl_keystoretype = keystoreTypeValues[keystoreTypeSpinner.getSelectedItemPosition()];
            serverTemplate.general_ssl_keystorepassword = keystorePasswordEdit.getText().toString().trim();
            serverTemplate.general_ssl_keystorefile = keystoreFileEdit.getText().toString().trim();
            serverTemplate.general_ssl_keymanagerpassword = keyManagerPasswordEdit.getText().toString().trim();
            serverTemplate.general_ssl_keymanagementalgo = keyManagerValues[keyManagerSpinner.getSelectedItemPosition()];

            Intent i = new Intent(getActivity(), viewGenerateKeys.class);
            i.putExtra("_loadedfrom_id", "tabsslfrag");
            i.putExtra("_DataSaveServers", serverTemplate);
            startActivityForResult(i, keyGenerateRequestCode);
        }
    }


    /**
     * Returns true when the tab is invalid, after showing an alert, and false when it passes.
     * Checks apply only when SSL is on and the built-in certificate is off. For example, SSL on,
     * built-in certificate off and a blank file field gives the "Fill in" alert and returns true.
     * Any exception is also reported and treated as invalid.
     */
    public boolean validateSslSettings() {
        try {
            if (enableSslCheck.isChecked() && !useOurCertCheck.isChecked()) {
                if (keystoreFileEdit.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid keystore location on the 'SSL' tab.");
                    return true;
                } else if (!FileUtils.fileExists(keystoreFileEdit.getText().toString().trim())&&connectInfoServers==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "The keystore file could not be found on the 'SSL' tab, please select a valid keystore.");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'SSL' tab: " + e.getMessage());
            return true;
        }
    }


    /**
     * Compares every widget with the stored settings, using trimmed text and the spinner values
     * rather than labels, and returns true on the first difference. If any read throws, for
     * example when the views are not built yet or a spinner reports no selection, the method
     * returns false.
     */
    public boolean hasSslSettingsChanged() {
        try {
            if (enableSslCheck.isChecked() != serverSettings.general_ssl_enablessl ||
                useOurCertCheck.isChecked() != serverSettings.general_ssl_useourcert ||
                !keystoreFileEdit.getText().toString().trim().equals(serverSettings.general_ssl_keystorefile) ||
                !sslProtocolValues[sslProtocolSpinner.getSelectedItemPosition()].equals(serverSettings.general_ssl_sslcontexttype) ||
                !keystoreTypeValues[keystoreTypeSpinner.getSelectedItemPosition()].equals(serverSettings.general_ssl_keystoretype) ||
                !keystorePasswordEdit.getText().toString().trim().equals(serverSettings.general_ssl_keystorepassword) ||
                !keyManagerPasswordEdit.getText().toString().trim().equals(serverSettings.general_ssl_keymanagerpassword) ||
                !keyManagerValues[keyManagerSpinner.getSelectedItemPosition()].equals(serverSettings.general_ssl_keymanagementalgo))
                return true;
        } catch (Exception e) {
        }
        return false;
    }



    /**
     * Handles only the key generation request. A result code of 0, which is
     * Activity.RESULT_CANCELED, or a missing returned object leaves the form as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == keyGenerateRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED)
                return;// Do nothing.
            try {
                DataSaveServers tempServer = (DataSaveServers) intent.getSerializableExtra("_DataSaveServers");
                if (tempServer == null)
                    return;

                // Selects the returned keystore type if it is in the list; otherwise the spinner
                // keeps its current selection.
                for (int pos = 0; pos < keystoreTypeValues.length; pos++) {
                    if (keystoreTypeValues[pos].equals(tempServer.general_ssl_keystoretype)) {
                        keystoreTypeSpinner.setSelection(pos);
                        break;
                    }
                }

                // Only the keystore and key manager fields are filled in. The SSL switch, the
                // certificate checkbox and the protocol are left alone, and nothing is saved until
                // applySslSettings runs.
                keystorePasswordEdit.setText(tempServer.general_ssl_keystorepassword);
                keystoreFileEdit.setText(tempServer.general_ssl_keystorefile);

                for (int pos = 0; pos < keyManagerValues.length; pos++) {
                    if (keyManagerValues[pos].equals(tempServer.general_ssl_keymanagementalgo)) {
                        keyManagerSpinner.setSelection(pos);
                        break;
                    }
                }
                keyManagerPasswordEdit.setText(tempServer.general_ssl_keymanagerpassword);

                NetworkUtils.showAlert(getActivity(), "Information", "The generated key has been loaded!");

            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured while loading the generated key: "+e.getMessage());
            }
        }
    }



    /**
     * Writes the widget values into the given object and returns that same object. If a step
     * throws, for example when a spinner has no selection and the index is -1, the fields written
     * before that step keep their new values and the rest keep their old ones.
     */
    public DataSaveServers applySslSettings(DataSaveServers serverTemplate00) {
        try {
            serverTemplate00.general_ssl_enablessl = enableSslCheck.isChecked();
            serverTemplate00.general_ssl_useourcert = useOurCertCheck.isChecked();
            serverTemplate00.general_ssl_keystorefile = keystoreFileEdit.getText().toString().trim();
            serverTemplate00.general_ssl_sslcontexttype = sslProtocolValues[sslProtocolSpinner.getSelectedItemPosition()];
            serverTemplate00.general_ssl_keystoretype = keystoreTypeValues[keystoreTypeSpinner.getSelectedItemPosition()];
            serverTemplate00.general_ssl_keystorepassword = keystorePasswordEdit.getText().toString().trim();
            serverTemplate00.general_ssl_keymanagerpassword = keyManagerPasswordEdit.getText().toString().trim();
            serverTemplate00.general_ssl_keymanagementalgo = keyManagerValues[keyManagerSpinner.getSelectedItemPosition()];
        } catch (Exception e) {

        }
        return serverTemplate00;
    }

}
