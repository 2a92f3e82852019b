/*
 * Lets the user create or edit one rule for a server and hands the finished rule back to the
 * calling screen. onCreate reads the rule, the server, the server list, the settings and an
 * optional connection from the intent extras and fills in defaults for whatever is missing. It
 * then builds a form section for every server type but shows only the one that matches the
 * server's type. The Save menu item calls validateInput, which returns true after it has already
 * shown an error, and then saveRule, which copies the visible section's widgets into the rule and
 * finishes with RESULT_OK. Back and Home go through confirmClose, which uses hasUnsavedChanges to
 * decide whether to ask before the activity finishes with RESULT_CANCELED. The trigger section
 * swaps its input rows as its two spinners change, and its pickers share dialogHelper and the
 * dialog field.
 */
package com.seldetra.serversultimate.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import it.sauronsoftware.cron4j.SchedulingPattern;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fields below are shared by every method: rule is the object being edited, serverInfo
 * supplies the type and the sibling rules, and the widget fields are assigned by the build methods
 * and later read by validateInput, hasUnsavedChanges and saveRule.
 */
public class viewTabRulesPopUp extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Creates every layout, label, field, checkbox, spinner and button on this screen, so all form
     * widgets come from one place.
     */
    ViewFactory viewFactory = new ViewFactory();
    /**
     * Used only to remember whether the one-time port forwarding example dialog should be shown
     * again.
     */
    PrefsStore preferences;
    /**
     * Stays null unless the caller passes a connection. When it is set, the browse-only fields are
     * disabled, local file-existence checks are skipped, and it is passed to every picker dialog.
     */
    DataSaveServers connectInfo = null;
    /**
     * Its general_servertype decides which section is shown and checked, and its
     * general_data_rules list is scanned for duplicate hosts, ports and names.
     */
    DataSaveServers serverInfo = null;
    /**
     * Lists the servers a trigger or action can refer to; the server pickers are built from it and
     * validateInput checks typed unique ids against it.
     */
    ArrayList<DataSaveServersMini> serverList = null;
    DataSaveSettings settings = null;
    /**
     * The rule being edited; saveRule writes into this same object and returns it in the result
     * intent.
     */
    DataSaveServersRules rule = null;
    /**
     * One helper builds every picker dialog. The click handlers read its lists (mainList,
     * fileItems, filePaths, serverKeys, packageNames, ssids, bssids) after the dialog is built, so
     * they always see the lists of the most recent picker.
     */
    ServerBrowser dialogHelper = new ServerBrowser();
    /**
     * Holds the picker dialog shown last, so the list click handlers can dismiss it after a
     * selection has been written into a field.
     */
    AlertDialog dialog;
    /**
     * Top-level sections, one per server type; hideAllSections hides all of them and onCreate then
     * shows the single one that applies.
     */
    LinearLayout triggerSection, hostSection, pfSection, smsSection, radiusSection;

    /**
     * Back goes through the same unsaved-changes check as the Home button, instead of finishing at
     * once.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * The order of steps matters: extras first, then defaults, then every section is built from
     * the rule, and only then is the content view set and the optional hint dialog shown.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place for the window and for
        // the views built below.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        preferences = new PrefsStore(this);

        // Any failure while reading or casting the extras is swallowed; fields read before the
        // failure keep their values, and the rest stay null and are filled with defaults below.
        try {
            if (getIntent().getExtras() != null) {
                rule = (DataSaveServersRules) (getIntent().getExtras().getSerializable("_DataSaveServersRules"));
                connectInfo = (DataSaveServers) (getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo"));
                serverInfo = (DataSaveServers) (getIntent().getExtras().getSerializable("_DataSaveServers"));
                serverList = (ArrayList<DataSaveServersMini>) (getIntent().getExtras().getSerializable("_DataSaveServersMini_Array"));
                settings = (DataSaveSettings) (getIntent().getExtras().getSerializable("_DataSaveSettings"));
            }
        } catch (Exception e) {
        }

        // Missing extras get empty objects so that the later code can read fields without null
        // checks; connectInfo is the only one left null, which means no connection.
        if (serverInfo == null) {
            serverInfo = new DataSaveServers();
        }
        if (serverList == null) {
            serverList = new ArrayList<DataSaveServersMini>();
        }
        if (settings == null) {
            settings = new DataSaveSettings();
        }
        // A new rule takes the server's type, so the duplicate checks and the pf1 hint below see
        // the same type as the server.
        if (rule == null) {
            rule = new DataSaveServersRules();
            rule.general_servertype = serverInfo.general_servertype;

            // For a new port forwarding rule the custom commands start with a worked pair that
            // redirects port 21 to 2121 and removes that again, matching the explanation shown
            // above the custom fields.
            if (rule.general_servertype.equals("pf1")) {
                rule._pf_customcommandadd = "-A PREROUTING -t nat -p tcp --dport 21 -j REDIRECT --to-port 2121\n-A INPUT -p tcp --dport 21 -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT";
                rule._pf_customcommandrem = "-D PREROUTING -t nat -p tcp --dport 21 -j REDIRECT --to-port 2121\n-D INPUT -p tcp --dport 21 -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT";
            }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add Rule");

        //layout
        LinearLayout llMain = viewFactory.createVerticalLayout(this);

        //main scrollview
        ScrollView scrollView = viewFactory.createScrollView(this);

        //main layout
        LinearLayout layout = viewFactory.createVerticalLayout(this);
        // Ten density-independent pixels of side padding, converted to pixels for the current
        // screen.
        layout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        // The views nest as wrapper, then llMain, then the scroll view, then layout, which holds
        // all the sections so long forms can scroll.
        scrollView.addView(layout);
        llMain.addView(scrollView);


        //wrapper
        LinearLayout wrapper = viewFactory.createVerticalLayout(this);
        wrapper.addView(llMain);


        // All eight layouts must exist before any build method runs, because buildPfSection fills
        // easySection, customSection and externalSection and nests them inside pfSection.
        hostSection = viewFactory.createVerticalLayout(this);
        pfSection = viewFactory.createVerticalLayout(this);
        radiusSection = viewFactory.createVerticalLayout(this);
        easySection = viewFactory.createVerticalLayout(this);
        customSection = viewFactory.createVerticalLayout(this);
        smsSection = viewFactory.createVerticalLayout(this);
        triggerSection = viewFactory.createVerticalLayout(this);
        externalSection = viewFactory.createVerticalLayout(this);
        // Every section is built no matter what the server type is, because hasUnsavedChanges and
        // the picker handlers read widgets from all sections; a skipped builder would leave those
        // fields null.
        buildHostSection();
        buildPfSection();
        buildSmsSection();
        buildTriggerSection();
        buildRadiusSection();
        // Only the five top-level sections go into the scrolling layout; the easy, custom and
        // external layouts live inside pfSection.
        layout.addView(hostSection);
        layout.addView(pfSection);
        layout.addView(smsSection);
        layout.addView(triggerSection);
        layout.addView(radiusSection);

        // Everything is hidden first and at most one section is then shown; a server type not
        // listed here leaves the form empty.
        hideAllSections();
        if (serverInfo.general_servertype.equals("pf1")) {
            pfSection.setVisibility(View.VISIBLE);
        } else if (serverInfo.general_servertype.equals("dns1")) {
            hostSection.setVisibility(View.VISIBLE);
        } else if (serverInfo.general_servertype.equals("sms1")) {
            smsSection.setVisibility(View.VISIBLE);
        } else if (serverInfo.general_servertype.equals("proxy1")) {
            hostSection.setVisibility(View.VISIBLE);
        } else if (serverInfo.general_servertype.equals("trigger1")) {
            triggerSection.setVisibility(View.VISIBLE);
        } else if (serverInfo.general_servertype.equals("radiusproxy1")) {
            radiusSection.setVisibility(View.VISIBLE);
        }


        // The content view is set only after all sections are built and their visibility is
        // decided.
        setContentView(wrapper);


        // The example is shown for port forwarding rules until the user leaves the
        // don't-show-again box checked and presses Continue. Pressing Continue with the box
        // unchecked stores false, so the example appears again next time.
        if (rule.general_servertype.equals("pf1") && !preferences.getBoolean("pf1_rth45y5yy", false)) {
            AlertDialog.Builder builder = dialogHelper.createMessageDialog(this, "Information", "An example to help you:\n\n" +
                    "When you have a server running on your device on port 8080 and want to access it from the outside using port 80 " +
                    "you can set the source port to 80 and the destination port to 8080. That will forward all incoming traffic " +
                    "on port 80 to port 8080.\n\n" +
                    "Make sure the source port is not already in use since it otherwise might conflict.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The checkbox belongs to the dialog built by
                    // dialogHelper.createMessageDialog, so it is read only when the button is
                    // pressed.
                    boolean ds_res = dialogHelper.dontShowAgainBox.isChecked();
                    preferences.putBoolean("pf1_rth45y5yy", ds_res);
                }
            });
            builder.show();
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 13 is the id onOptionsItemSelected treats as Save; the item gets the title Save
        // and the save icon.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), 5);
        return true;
    }

    /**
     * Save only continues to saveRule when validateInput returns false; on true an error has
     * already been shown and the screen stays open. Home takes the same path as Back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 13:
                if (!this.validateInput())
                    this.saveRule();
                return true;
            case android.R.id.home:
                confirmClose();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true when the input is rejected, after showing an alert that says why, and false
     * when the rule may be saved. Only the fields of the current server type are checked, and any
     * exception thrown while checking is reported and also counts as rejected.
     */
    public boolean validateInput() {
        try {
            // sms
            if (serverInfo.general_servertype.equals("sms1")) {
                // An SMS rule must either forward somewhere or delete the message. For example,
                // with all three forward fields blank and the delete box unchecked the rule is
                // rejected; checking the delete box alone lets it through.
                if (!deleteSmsBox.isChecked() && forwardSmsField.getText().toString().trim().equals("") && forwardMailField.getText().toString().trim().equals("") && forwardUrlField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "You need to fill in at least one forward rule.");
                    return true;
                }
            }
            // radius proxy
            else if (serverInfo.general_servertype.equals("radiusproxy1")) {
                // The RADIUS IP is required. A destination port, if one is entered, only has to
                // parse as an int; no range is checked, so "70000" passes and "abc" fails.
                if (radiusIpField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter an IP.");
                    return true;
                } else if (!radiusDestPortField.getText().toString().trim().equals("")) {
                    try {
                        Integer.parseInt(radiusDestPortField.getText().toString().trim());
                    } catch (Exception ex) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid destination port.");
                        return true;
                    }
                }
                if ((!radiusDestHostField.getText().toString().trim().equals("") && radiusDestPortField.getText().toString().trim().equals(""))
                        || (!radiusDestPortField.getText().toString().trim().equals("") && radiusDestHostField.getText().toString().trim().equals(""))) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid destination host and port or leave both fields empty.");
                    return true;
                }
            }
            // host
            else if (serverInfo.general_servertype.equals("dns1") || serverInfo.general_servertype.equals("proxy1")) {
                // A host rule needs a host. Unless the request is blocked it also needs a reply IP
                // and a reply port; with the block box checked those two fields are ignored.
                boolean matchfound = false;

                if (hostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a value for the host.");
                    return true;
                } else if (!blockBox.isChecked() && replyHostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a reply IP.");
                    return true;
                } else if (!blockBox.isChecked() && replyPortField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a reply port.");
                    return true;
                }

                // check if already exist
                for (DataSaveServersRules serverRules : serverInfo.general_data_rules) {
                    if (!serverRules.general_uniqueid.equals(rule.general_uniqueid)) {
                        if (serverRules.general_hostname.equals(hostField.getText().toString().trim())) {
                            matchfound = true;
                        }
                    }
                }
                if (matchfound) {
                    NetworkUtils.showAlert(this, "Error", "You already have a rule for this host.");
                    return true;
                }
            }
            // pf
            else if (serverInfo.general_servertype.equals("pf1")) {
                // The port fields are not parsed, because the help text allows lists such as
                // "80,82" and ranges such as "80:90"; they only have to be non-empty. A host is
                // required only when an easy rule forwards to an external host.
                boolean matchfound = false;
                if (typeValues[typeSpinner.getSelectedItemPosition()].equals("easy") && (sourcePortField.getText().toString().trim().equals("") || destPortField.getText().toString().trim().equals(""))) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid port.");
                    return true;
                } else if (typeValues[typeSpinner.getSelectedItemPosition()].equals("easy") && forwardExternalBox.isChecked() && destHostField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid host.");
                    return true;
                } else if (typeValues[typeSpinner.getSelectedItemPosition()].equals("custom") && (customAddField.getText().toString().trim().equals("") || customRemoveField.getText().toString().trim().equals(""))) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid command.");
                    return true;
                }

                // check if already exist
                for (DataSaveServersRules serverRules : serverInfo.general_data_rules) {
                    if (!serverRules.general_uniqueid.equals(rule.general_uniqueid)) {
                        if ((typeValues[typeSpinner.getSelectedItemPosition()].equals("easy") && serverRules.general_type.equals("easy") && serverRules._pf_source_port.equals(sourcePortField.getText().toString().trim()))
                                || (typeValues[typeSpinner.getSelectedItemPosition()].equals("custom") && serverRules.general_type.equals("custom") && serverRules._pf_customcommandadd.equals(customAddField.getText().toString().trim()) && serverRules._pf_customcommandrem.equals(customRemoveField.getText().toString().trim()))
                        ) {
                            matchfound = true;
                        }
                    }
                }
                if (matchfound) {
                    NetworkUtils.showAlert(this, "Error", "You already added a rule like this.");
                    return true;
                }
            }
            // trigger
            else if (serverInfo.general_servertype.equals("trigger1")) {
                // A trigger rule must have a name. The checks after it form three else-if chains,
                // and in each only the first branch whose condition matches the selected trigger runs.
                if (ruleNameField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid rule name.");
                    return true;
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("folderlistenercreate") && (triggerLine1.getText().toString().trim().equals("") || (!FileUtils.fileExists(triggerLine1.getText().toString().trim()) && connectInfo == null))) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid folder.");
                    return true;
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("cronjobtimer")) {
                    // A SchedulingPattern is built only to test the expression; its constructor throws on
                    // bad input, and that message is shown to the user.
                    try {
                        new SchedulingPattern(triggerLine1.getText().toString().trim());
                    } catch (Exception ex) {
                        NetworkUtils.showAlert(this, "Error", "Cronjob format error: " + ex.getMessage());
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("executexminutes") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("executexhours")
                        || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("executexdays") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("internetconnected") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("internetdisconnected")
                        || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("publicipchanged") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("publicipchangedto") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostonline") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostoffline")
                        || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpageavailable") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpageunavailable") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpagecontains")) {
                    // the interval has to be a number of at least 1
                    boolean invalidNumber;
                    try {
                        // The number must parse and be at least 1: "0" and "abc" are rejected, "5"
                        // is accepted.
                        invalidNumber = Integer.parseInt(triggerLine1.getText().toString().trim()) < 1;
                    } catch (Exception ex) {
                        invalidNumber = true;
                    }
                    if (invalidNumber) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid number.");
                        return true;
                    }
                }
                if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostonline") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostoffline")) {
                    boolean invalidNumber;
                    try {
                        invalidNumber = Integer.parseInt(triggerLine3.getText().toString().trim()) < 1;
                    } catch (Exception ex) {
                        invalidNumber = true;
                    }
                    if (invalidNumber) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid number.");
                        return true;
                    }
                }
                if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostonline") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("hostoffline") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpagecontains")) {
                    if (triggerLine1.getText().toString().trim().equals("") || triggerLine2.getText().toString().trim().equals("") || triggerLine3.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter valid data.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpageavailable") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("webpageunavailable")) {
                    if (triggerLine1.getText().toString().trim().equals("") || triggerLine2.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter valid data.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("urlrequest")) {
                    // A URL request trigger only needs a non-empty path.
                    if (triggerLine1.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid path.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("publicipchangedto")) {
                    if (triggerLine2.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid IP.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("logcontains")) {
                    // A log trigger only needs a non-empty keyword.
                    if (triggerLine1.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid keyword.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("serverstarted") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("serverstopped")) {
                    // The typed unique id must equal the id of one of the passed servers, compared
                    // exactly after trimming; with an empty server list this always fails.
                    boolean match = false;
                    for (DataSaveServersMini serverMini : serverList) {
                        if (serverMini.general_uniqueid.equals(triggerLine1.getText().toString().trim())) {
                            match = true;
                        }
                    }
                    if (!match) {
                        NetworkUtils.showAlert(this, "Error", "The server couldn't be found.");
                        return true;
                    }
                } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("wifinetworkconnected") || triggerValues[triggerSpinner.getSelectedItemPosition()].equals("wifinetworkdisconnected")) {
                    if (triggerLine1.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this, "Error", "Please enter a valid WIFI network.");
                    return true;
                    }
                }

                // The action checks run only after every trigger check has passed, and form their
                // own else-if chain keyed on the selected action.
                if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("appstart") || doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("appstop")) {
                    // The trimmed package name must be reported as installed by
                    // NetworkUtils.isPackageInstalled; an empty name is handed to that check as
                    // well.
                    if (!NetworkUtils.isPackageInstalled(this, dowhatLine1.getText().toString().trim())) {
                        NetworkUtils.showAlert(this, "Error", "The app entered couldn't be found.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("email")) {
                    // An email action needs all three lines: receiver, subject and text.
                    if (dowhatLine1.getText().toString().trim().equals("") || dowhatLine2.getText().toString().trim().equals("") || dowhatLine3.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid receiver and text.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("runcommandnoroot") || doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("runcommandroot")) {
                    // Both command actions need a non-empty command line.
                    if (dowhatLine1.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid command.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("notification")) {
                    // A notification needs both of its lines.
                    if (dowhatLine1.getText().toString().trim().equals("") || dowhatLine2.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter both lines for the notification.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverstart") || doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverstop")) {
                    // Start and stop actions must name a server from the passed list, checked the
                    // same way as the server triggers.
                    boolean match = false;
                    for (DataSaveServersMini serverMini : serverList) {
                        if (serverMini.general_uniqueid.equals(dowhatLine1.getText().toString().trim())) {
                            match = true;
                        }
                    }
                    if (!match) {
                        NetworkUtils.showAlert(this, "Error", "The server couldn't be found.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverswitch") || doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverrestart")) {
                    // Switch and restart use the same server-id check as start and stop.
                    boolean match = false;
                    for (DataSaveServersMini serverMini : serverList) {
                        if (serverMini.general_uniqueid.equals(dowhatLine1.getText().toString().trim())) {
                            match = true;
                        }
                    }
                    if (!match) {
                        NetworkUtils.showAlert(this, "Error", "The server couldn't be found.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("sms")) {
                    // An SMS action needs a receiver and a text.
                    if (dowhatLine1.getText().toString().trim().equals("") || dowhatLine2.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid receiver and text.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("toast")) {
                    // A toast needs a text.
                    if (dowhatLine1.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid text for the toast.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("urlrequest")) {
                    // A URL request action needs a URL; its format is not checked.
                    if (dowhatLine1.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid URL.");
                        return true;
                    }
                } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("sound")) {
                    // The sound path is required, and it is checked on this device only when there
                    // is no connection, like the folder trigger.
                    if (dowhatLine1.getText().toString().trim().equals("") || (!FileUtils.fileExists(dowhatLine1.getText().toString().trim()) && connectInfo == null)) {
                        NetworkUtils.showAlert(this, "Error", "Please enter a valid file.");
                        return true;
                    }
                }

                // check if already exist
                boolean matchfound = false;
                for (DataSaveServersRules serverRules : serverInfo.general_data_rules) {
                    if (!serverRules.general_uniqueid.equals(rule.general_uniqueid)) {
                        if (serverRules.general_name.equals(ruleNameField.getText().toString().trim())) {
                            matchfound = true;
                        }
                    }
                }
                if (matchfound) {
                    NetworkUtils.showAlert(this, "Error", "You already have a rule with the same name.");
                    return true;
                }
            }
            // all ok, lets save
            return false;
        } catch (Exception ex) {
            // Any unexpected exception while checking, such as a null field or a spinner index
            // outside its array, is shown with its message and treated as rejected.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
    }

    /**
     * Compares every widget of every section against the rule, whatever the server type, and
     * returns true at the first difference. Text is trimmed before comparing. If anything throws,
     * the result is false, so the screen closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            // A reply port that doesn't parse falls back to the stored port, so a blank or
            // non-numeric field never counts as a change on its own.
            int forward_port = rule.general_forward_port;
            try {
                // The text is parsed without trimming, so a value with spaces around it, such as "
                // 80", fails to parse and is treated as unchanged.
                forward_port = Integer.parseInt(replyPortField.getText().toString());
            } catch (Exception ex) {
            }

            // Both the host checkbox and the SMS checkbox are compared with the same
            // general_matchonlowercase value. A spinner whose stored value was not in its values
            // array stays on its first entry, so that comparison reports a change even if the user
            // touched nothing.
            return (!radiusIpField.getText().toString().trim().equals(rule._radiusproxy_ip) ||
                    !radiusPacketTypeValues[radiusPacketTypeSpinner.getSelectedItemPosition()].equals(rule._radiusproxy_packettype) ||
                    !radiusSecretField.getText().toString().trim().equals(rule._radiusproxy_sharedsecret) ||
                    !radiusDestHostField.getText().toString().trim().equals(rule._radiusproxy_dest_host) ||
                    !radiusDestPortField.getText().toString().trim().equals(rule._radiusproxy_dest_port) ||
                    !hostField.getText().toString().trim().equals(rule.general_hostname) ||
                    matchLowercaseBox.isChecked() != rule.general_matchonlowercase ||
                    blockBox.isChecked() != rule.general_block ||
                    !replyHostField.getText().toString().trim().equals(rule.general_forward_host) ||
                    forward_port != rule.general_forward_port ||
                    !typeValues[typeSpinner.getSelectedItemPosition()].equals(rule.general_type) ||
                    !sourcePortField.getText().toString().trim().equals(rule._pf_source_port) ||
                    !destPortField.getText().toString().trim().equals(rule._pf_dest_port) ||
                    forwardExternalBox.isChecked() != rule._pf_dest_doexternal ||
                    !destHostField.getText().toString().trim().equals(rule._pf_dest_host) ||
                    !customAddField.getText().toString().trim().equals(rule._pf_customcommandadd) ||
                    !customRemoveField.getText().toString().trim().equals(rule._pf_customcommandrem) ||
                    smsMatchLowercaseBox.isChecked() != rule.general_matchonlowercase ||
                    !smsFromField.getText().toString().trim().equals(rule._sms_contains_from) ||
                    !smsBodyField.getText().toString().trim().equals(rule._sms_contains_body) ||
                    deleteSmsBox.isChecked() != rule._sms_deletefromphone ||
                    !forwardSmsField.getText().toString().trim().equals(rule._sms_forward_to_sms) ||
                    !forwardMailField.getText().toString().trim().equals(rule._sms_forward_to_mail) ||
                    !forwardUrlField.getText().toString().trim().equals(rule._sms_forward_to_url) ||
                    !triggerValues[triggerSpinner.getSelectedItemPosition()].equals(rule._trigger_on) ||
                    !triggerLine1.getText().toString().trim().equals(rule._trigger_on_line1) ||
                    !triggerLine2.getText().toString().trim().equals(rule._trigger_on_line2) ||
                    !triggerLine3.getText().toString().trim().equals(rule._trigger_on_line3) ||
                    !triggerLine4.getText().toString().trim().equals(rule._trigger_on_line4) ||
                    !doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals(rule._trigger_dowhat) ||
                    !dowhatLine1.getText().toString().trim().equals(rule._trigger_dowhat_line1) ||
                    !dowhatLine2.getText().toString().trim().equals(rule._trigger_dowhat_line2) ||
                    !dowhatLine3.getText().toString().trim().equals(rule._trigger_dowhat_line3) ||
                    !dowhatLine4.getText().toString().trim().equals(rule._trigger_dowhat_line4) ||
                    !ruleNameField.getText().toString().trim().equals(rule.general_name)
            );
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Copies only the current server type's widgets into the rule; fields belonging to other types
     * keep the values they arrived with. On success it returns the rule with RESULT_OK and
     * finishes; if anything throws, the error is shown and the screen stays open.
     */
    public void saveRule() {
        try {
            if (serverInfo.general_servertype.equals("sms1")) {
                rule.general_matchonlowercase = smsMatchLowercaseBox.isChecked();
                rule._sms_contains_from = smsFromField.getText().toString().trim();
                rule._sms_contains_body = smsBodyField.getText().toString().trim();
                rule._sms_deletefromphone = deleteSmsBox.isChecked();
                rule._sms_forward_to_sms = forwardSmsField.getText().toString().trim();
                rule._sms_forward_to_mail = forwardMailField.getText().toString().trim();
                rule._sms_forward_to_url = forwardUrlField.getText().toString().trim();
            } else if (serverInfo.general_servertype.equals("radiusproxy1")) {
                rule._radiusproxy_ip = radiusIpField.getText().toString().trim();
                rule._radiusproxy_packettype = radiusPacketTypeValues[radiusPacketTypeSpinner.getSelectedItemPosition()];
                rule._radiusproxy_sharedsecret = radiusSecretField.getText().toString().trim();
                rule._radiusproxy_dest_host = radiusDestHostField.getText().toString().trim();
                rule._radiusproxy_dest_port = radiusDestPortField.getText().toString().trim();
            } else if (serverInfo.general_servertype.equals("dns1") || serverInfo.general_servertype.equals("proxy1")) {
                // As in hasUnsavedChanges, an unparsable or untrimmed reply port keeps the stored
                // port instead of failing the save.
                int forward_port = rule.general_forward_port;
                try {
                    forward_port = Integer.parseInt(replyPortField.getText().toString());
                } catch (Exception ex) {

                }

                rule.general_hostname = hostField.getText().toString().trim();
                rule.general_matchonlowercase = matchLowercaseBox.isChecked();
                rule.general_block = blockBox.isChecked();
                rule.general_forward_host = replyHostField.getText().toString().trim();
                rule.general_forward_port = forward_port;
            } else if (serverInfo.general_servertype.equals("pf1")) {
                // The type comes from the spinner position, and both the easy and the custom
                // fields are stored, so switching the type later still shows the values entered
                // under the other type.
                rule.general_type = typeValues[typeSpinner.getSelectedItemPosition()];
                rule._pf_source_port = sourcePortField.getText().toString().trim();
                rule._pf_dest_port = destPortField.getText().toString().trim();
                rule._pf_dest_doexternal = forwardExternalBox.isChecked();
                rule._pf_dest_host = destHostField.getText().toString().trim();
                rule._pf_customcommandadd = customAddField.getText().toString().trim();
                rule._pf_customcommandrem = customRemoveField.getText().toString().trim();
            } else if (serverInfo.general_servertype.equals("trigger1")) {
                // The name, the trigger value and all four trigger lines are saved even when the
                // selected trigger shows fewer lines; hidden lines hold whatever
                // updateTriggerFields last put in them.
                rule.general_name = ruleNameField.getText().toString().trim();
                rule._trigger_on = triggerValues[triggerSpinner.getSelectedItemPosition()];
                rule._trigger_on_line1 = triggerLine1.getText().toString().trim();
                rule._trigger_on_line2 = triggerLine2.getText().toString().trim();
                rule._trigger_on_line3 = triggerLine3.getText().toString().trim();
                rule._trigger_on_line4 = triggerLine4.getText().toString().trim();
                rule._trigger_dowhat = doWhatValues[doWhatSpinner.getSelectedItemPosition()];
                rule._trigger_dowhat_line1 = dowhatLine1.getText().toString().trim();
                rule._trigger_dowhat_line2 = dowhatLine2.getText().toString().trim();
                rule._trigger_dowhat_line3 = dowhatLine3.getText().toString().trim();
                rule._trigger_dowhat_line4 = dowhatLine4.getText().toString().trim();
            }

            // The rule goes back under the same extra key it was read from in onCreate, so the
            // caller reads it back with that key.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_DataSaveServersRules", rule);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * With no changes the screen simply finishes as cancelled. Otherwise Save validates and saves
     * as the menu item does, so a rejected rule keeps the screen open; Disregard finishes as
     * cancelled; cancelling the dialog leaves the screen as it was.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateInput()) {
                                saveRule();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, (Intent) null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, (Intent) null);
            finish();
        }
    }

    /**
     * Widgets of the host section, used by both the dns1 and proxy1 server types.
     */
    EditText hostField;
    CheckBox matchLowercaseBox, blockBox;
    TextView replyIpLabel, replyPortLabel;
    EditText replyHostField, replyPortField;

    /**
     * Builds the host match field, the lowercase and block options, and the reply target. The
     * reply widgets are hidden while blocking is on, both at build time and whenever the block box
     * is toggled.
     */
    public void buildHostSection() {
        hostSection.addView(viewFactory.createSectionHeader(this, "Host contains"));
        hostField = this.viewFactory.createEditText(this, rule.general_hostname);
        hostSection.addView(hostField);

        matchLowercaseBox = this.viewFactory.createCheckBox(this, "Match on lowercase", rule.general_matchonlowercase);
        hostSection.addView(matchLowercaseBox);
        hostSection.addView(this.viewFactory.createSpacer(this));

        hostSection.addView(viewFactory.createSectionHeader(this, "Do this"));
        blockBox = this.viewFactory.createCheckBox(this, "Block request", rule.general_block);
        hostSection.addView(blockBox);
        // The listener refers to the reply widgets assigned further down; that works because it
        // only runs when the user toggles the box, after this method has finished.
        blockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    replyIpLabel.setVisibility(View.GONE);
                    replyHostField.setVisibility(View.GONE);
                    replyPortLabel.setVisibility(View.GONE);
                    replyPortField.setVisibility(View.GONE);
                } else {
                    replyIpLabel.setVisibility(View.VISIBLE);
                    replyHostField.setVisibility(View.VISIBLE);
                    replyPortLabel.setVisibility(View.VISIBLE);
                    replyPortField.setVisibility(View.VISIBLE);
                }
            }
        });

        replyIpLabel = viewFactory.createTextView(this, "Reply with this IP");
        hostSection.addView(replyIpLabel);
        replyHostField = this.viewFactory.createEditText(this, rule.general_forward_host);
        hostSection.addView(replyHostField);

        replyPortLabel = viewFactory.createTextView(this, "And this port");
        // The reply port field is created for every host-type server, because saveRule and
        // hasUnsavedChanges read it, but it is added to the screen only for proxy1, where 1 to
        // 65535 is passed as its range.
        replyPortField = this.viewFactory.createRangeIntEdit(this, rule.general_forward_port, 1, 65535);
        if (serverInfo.general_servertype.equals("proxy1")) {
            hostSection.addView(replyPortLabel);
            hostSection.addView(replyPortField);
        }

        // The listener covers only later toggles, so the initial hidden state for a blocked rule
        // is set here from the stored value.
        if (rule.general_block) {
            replyIpLabel.setVisibility(View.GONE);
            replyHostField.setVisibility(View.GONE);
            replyPortLabel.setVisibility(View.GONE);
            replyPortField.setVisibility(View.GONE);
        }
    }

    /**
     * The label and value arrays are parallel: the spinner shows the labels, and the value at the
     * same index is what gets stored and compared.
     */
    String[] triggerLabels, doWhatLabels, typeLabels;
    String[] triggerValues, doWhatValues, typeValues;
    Spinner triggerSpinner, doWhatSpinner, typeSpinner;
    TextView triggerDivider1, triggerDivider2, triggerDivider3, triggerDivider4;
    TextView triggerLabel1, triggerLabel2, triggerLabel3, triggerLabel4;
    TextView dowhatPrompt, dowhatLabel1, dowhatLabel2, dowhatLabel3, dowhatLabel4;
    TextView dowhatLine2Prompt, dowhatLine3Prompt, dowhatLine4Prompt;
    EditText triggerLine1, triggerLine2, triggerLine3, triggerLine4;
    EditText dowhatLine1, dowhatLine2, dowhatLine3, dowhatLine4;
    Button triggerActionButton, dowhatButton;
    /**
     * Counts type spinner callbacks so the first one, caused by the initial selection, can be
     * ignored.
     */
    int typeSelectCount = 0;

    LinearLayout easySection;
    LinearLayout customSection;
    EditText sourcePortField, destPortField, destHostField, customAddField, customRemoveField;
    /**
     * Reused as the list for the SSID/BSSID choice; the WiFi picker overwrites both entries on
     * every tap.
     */
    String[] wifiLabels = new String[]{"SSID", "BSSID"};
    CheckBox forwardExternalBox;
    LinearLayout externalSection;

    /**
     * Builds the port forwarding form: a type spinner choosing between the easy section (source
     * port, destination port and an optional external host) and the custom section (raw add and
     * remove command lists), followed by a help button.
     */
    public void buildPfSection() {
        this.typeLabels = new String[]{"Easy", "Custom"};
        this.typeValues = new String[]{"easy", "custom"};

        pfSection.addView(viewFactory.createSectionHeader(this, "Type"));
        this.typeSpinner = this.viewFactory.createSpinner(this, this.typeLabels);
        pfSection.addView(this.typeSpinner);
        // Later selections swap the easy and custom sections by the selected value; the starting
        // visibility is set further down from the stored type.
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // the first call comes from the initial selection
                if (typeSelectCount++ == 0) {
                } else {
                    if (typeValues[i].equals("easy")) {
                        easySection.setVisibility(View.VISIBLE);
                        customSection.setVisibility(View.GONE);
                    } else if (typeValues[i].equals("custom")) {
                        easySection.setVisibility(View.GONE);
                        customSection.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Selects the spinner entry whose value equals the stored type; with no match the spinner
        // keeps its default entry.
        int i = 0;
        while (true) {
            if (i >= this.typeValues.length) {
                break;
            } else if (this.typeValues[i].equals(rule.general_type)) {
                this.typeSpinner.setSelection(i);
                break;
            } else {
                i++;
            }
        }
        pfSection.addView(viewFactory.createSpacer(this));

        // Starting visibility follows the stored type; a type that is neither easy nor custom
        // leaves both sections visible.
        if (rule.general_type.equals("easy")) {
            customSection.setVisibility(View.GONE);
        } else if (rule.general_type.equals("custom")) {
            easySection.setVisibility(View.GONE);
        }

        easySection.addView(viewFactory.createSectionHeader(this, "Source port"));
        sourcePortField = this.viewFactory.createEditText(this, rule._pf_source_port);
        easySection.addView(sourcePortField);
        easySection.addView(viewFactory.createSpacer(this));

        easySection.addView(viewFactory.createSectionHeader(this, "Destination port"));
        destPortField = this.viewFactory.createEditText(this, rule._pf_dest_port);
        easySection.addView(destPortField);
        easySection.addView(viewFactory.createSpacer(this));

        // Toggling the box shows or hides the external host block; its starting state is set just
        // below from the stored flag.
        forwardExternalBox = this.viewFactory.createCheckBox(this, "Forward to external host", rule._pf_dest_doexternal);
        forwardExternalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    externalSection.setVisibility(View.VISIBLE);
                } else {
                    externalSection.setVisibility(View.GONE);
                }
            }
        });
        easySection.addView(forwardExternalBox);

        if (!rule._pf_dest_doexternal) {
            externalSection.setVisibility(View.GONE);
        }
        externalSection.addView(viewFactory.createSpacer(this));

        TextView text = viewFactory.createSectionHeader(this, "Forward to host/IP");
        externalSection.addView(text);
        text = viewFactory.createTextView(this, "The host/IP needs to be on the internal network.");
        externalSection.addView(text);
        destHostField = this.viewFactory.createEditText(this, rule._pf_dest_host);
        externalSection.addView(destHostField);
        easySection.addView(externalSection);

        // The explanation refers to the sample commands that onCreate puts into a new pf1 rule.
        customSection.addView(viewFactory.createTextView(this, "Every command needs to be added on a new line. In the example below the source port 21 and destination port 2121 is being used."));
        customSection.addView(viewFactory.createSpacer(this));
        customSection.addView(viewFactory.createSectionHeader(this, "Custom command to add"));
        customAddField = this.viewFactory.createMultilineEdit(this, rule._pf_customcommandadd, 5);
        customSection.addView(customAddField);
        customSection.addView(viewFactory.createSpacer(this));

        customSection.addView(viewFactory.createSectionHeader(this, "Custom command to remove"));
        customRemoveField = this.viewFactory.createMultilineEdit(this, rule._pf_customcommandrem, 5);
        customSection.addView(customRemoveField);

        pfSection.addView(easySection);
        pfSection.addView(customSection);
        pfSection.addView(viewFactory.createSpacer(this));


        // Opens a dialog explaining port lists, ranges and the meaning of the source and
        // destination ports.
        Button button = viewFactory.createWeightedButton(this);
        button.setText("Help");
        button.setOnClickListener(new PortHelpListener());
        pfSection.addView(button);
    }

    EditText radiusIpField, radiusDestHostField, radiusDestPortField, radiusSecretField;
    String[] radiusPacketTypeLabels;
    String[] radiusPacketTypeValues;
    Spinner radiusPacketTypeSpinner;

    /**
     * Builds the RADIUS proxy form: the client IP pattern with a help button, a packet type
     * spinner, the shared secret, and an optional destination host and port.
     */
    public void buildRadiusSection() {
        radiusSection.addView(viewFactory.createSectionHeader(this, "IP"));

        radiusSection.addView(viewFactory.createTextView(this, "Enter an IP or a range below."));

        radiusIpField = this.viewFactory.createEditText(this, rule._radiusproxy_ip);
        radiusSection.addView(radiusIpField);
        Button button = viewFactory.createWeightedButton(this);
        button.setText("Help");
        button.setOnClickListener(new IpHelpListener());
        radiusSection.addView(button);
        radiusSection.addView(viewFactory.createSpacer(this));

        radiusSection.addView(viewFactory.createSectionHeader(this, "Packet type"));
        // "All" is stored as an empty value, so a rule with an empty packet type matches index 0
        // and selects All.
        radiusPacketTypeLabels = new String[]{"All", "Accounting", "Access", "Coa"};
        radiusPacketTypeValues = new String[]{"", "accounting", "access", "coa"};
        radiusPacketTypeSpinner = this.viewFactory.createSpinner(this, radiusPacketTypeLabels);
        radiusSection.addView(radiusPacketTypeSpinner);
        // Selects the stored packet type; an unknown value leaves the default entry selected.
        for (int i = 0; i < this.radiusPacketTypeValues.length; i++)
            if (this.radiusPacketTypeValues[i].equals(rule._radiusproxy_packettype)) {
                this.radiusPacketTypeSpinner.setSelection(i);
                break;
            }
        radiusSection.addView(viewFactory.createSpacer(this));

        radiusSection.addView(viewFactory.createSectionHeader(this, "Shared secret"));
        radiusSecretField = this.viewFactory.createEditText(this, rule._radiusproxy_sharedsecret);
        radiusSection.addView(radiusSecretField);
        radiusSection.addView(viewFactory.createSpacer(this));

        radiusSection.addView(viewFactory.createSectionHeader(this, "Destination"));
        radiusSection.addView(viewFactory.createSpacer(this));
        radiusSection.addView(viewFactory.createTextView(this, "Host"));
        radiusDestHostField = this.viewFactory.createEditText(this, rule._radiusproxy_dest_host);
        radiusSection.addView(radiusDestHostField);
        radiusSection.addView(viewFactory.createSpacer(this));
        radiusSection.addView(viewFactory.createTextView(this, "Port"));
        radiusDestPortField = this.viewFactory.createEditText(this, rule._radiusproxy_dest_port);
        radiusSection.addView(radiusDestPortField);
    }

    /**
     * Widgets of the SMS section; saveRule stores them only for the sms1 server type.
     */
    EditText smsFromField, smsBodyField, forwardSmsField, forwardMailField, forwardUrlField;
    CheckBox smsMatchLowercaseBox, deleteSmsBox;

    /**
     * Builds the SMS match filters, the lowercase and delete options, the three forward targets
     * and a help button listing the placeholders available in the forward URL.
     */
    public void buildSmsSection() {
        smsSection.addView(viewFactory.createTextView(this, "When you leave the following two fields empty all text messages will be parsed accoring to this rule."));
        smsSection.addView(viewFactory.createSpacer(this));
        smsSection.addView(viewFactory.createSectionHeader(this, "From contains"));
        smsFromField = this.viewFactory.createEditText(this, rule._sms_contains_from);
        smsSection.addView(smsFromField);
        smsSection.addView(viewFactory.createSpacer(this));

        smsSection.addView(viewFactory.createSectionHeader(this, "Body contains"));
        smsBodyField = this.viewFactory.createEditText(this, rule._sms_contains_body);
        smsSection.addView(smsBodyField);
        smsSection.addView(viewFactory.createSpacer(this));

        // This box and the host section's lowercase box are both loaded from, and saved to,
        // general_matchonlowercase.
        smsMatchLowercaseBox = this.viewFactory.createCheckBox(this, "Match the containing fields on lowercase", rule.general_matchonlowercase);
        smsSection.addView(smsMatchLowercaseBox);
        deleteSmsBox = this.viewFactory.createCheckBox(this, "Do not store the received message on the phone", rule._sms_deletefromphone);
        smsSection.addView(deleteSmsBox);
        smsSection.addView(viewFactory.createSpacer(this));


        smsSection.addView(viewFactory.createSectionHeader(this, "Forward to SMS"));
        forwardSmsField = this.viewFactory.createEditText(this, rule._sms_forward_to_sms);
        smsSection.addView(forwardSmsField);
        smsSection.addView(viewFactory.createSpacer(this));

        smsSection.addView(viewFactory.createSectionHeader(this, "Forward to email"));
        forwardMailField = this.viewFactory.createEditText(this, rule._sms_forward_to_mail);
        smsSection.addView(forwardMailField);
        smsSection.addView(viewFactory.createSpacer(this));

        smsSection.addView(viewFactory.createSectionHeader(this, "Forward to URL"));
        forwardUrlField = this.viewFactory.createEditText(this, rule._sms_forward_to_url);
        smsSection.addView(forwardUrlField);

        Button button = viewFactory.createWeightedButton(this);
        button.setText("Help");
        button.setOnClickListener(new VariablesHelpListener());
        smsSection.addView(button);
    }

    /**
     * Shows the placeholder names that are replaced in the forward URL; it only displays text.
     */
    final class VariablesHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            NetworkUtils.showAlert(viewTabRulesPopUp.this, "Information", "The following variables in the URL will be replaced with their corresponding values:" +
                    "\n\n%from%" +
                    "\n%body%" +
                    "\n%timestring%" +
                    "\n%time%" +
                    "\n%timenowstring%" +
                    "\n%timenow%" +
                    "\n%pseudosubject%" +
                    "\n%servicecenteraddress%" +
                    "\n%devicemodel%" +
                    "\n%device%");
        }
    }

    EditText ruleNameField;
    /**
     * These counters let each spinner listener ignore its first callback, because
     * buildTriggerSection already sets up the rows for the stored trigger and action.
     */
    int triggerSelectCount = 0;
    int doWhatSelectCount = 0;

    /**
     * Builds the trigger form: a rule name, a trigger spinner with four labelled input rows and an
     * action button, then an action spinner with four more rows and its own button. Which rows are
     * shown and how they are labelled is decided by updateTriggerFields and updateDoWhatFields.
     */
    public void buildTriggerSection() {
        triggerSection.addView(viewFactory.createSectionHeader(this, "Rule name"));
        ruleNameField = this.viewFactory.createEditText(this, rule.general_name);
        triggerSection.addView(ruleNameField);
        triggerSection.addView(viewFactory.createSpacer(this));

        triggerSection.addView(viewFactory.createSectionHeader(this, "Trigger"));

        // Both trigger arrays hold 48 entries in the same order; an entry added to one must be
        // added at the same index in the other, or a label would store the wrong value.
        this.triggerLabels = new String[]{"Battery low", "Battery ok", "Bluetooth connected", "Bluetooth disconnected", "Call received", "Camera button pressed", "Cronjob timer", "Dock connected",
                "Dock disconnected", "Execute every x minutes", "Execute every x hours", "Execute every x days", "External apps available", "External apps unavailable", "Folder listener create", "Gtalk online", "Gtalk offline",
                "Headset plugged", "Headset unplugged", "Host online", "Host offline", "Intent received (broadcast)", "Internet connected", "Internet disconnected", "IP public changed", "IP public changed to",
                "Log contains", "Media mounted", "Media unmounted", "Power connected", "Power disconnected", "Screen off", "Screen on", "Server started", "Server stopped", "SMS received",
                "Storage low", "Storage ok", "This server started", "This server stopped", "URL request", "Webpage available", "Webpage unavailable", "Webpage contains", "WIFI connected",
                "WIFI disconnected", "WIFI network connected", "WIFI network disconnected"};
        this.triggerValues = new String[]{"batterylow", "batteryok", "bluetoothconnected", "bluetoothdisconnected", "callreceived", "camerabuttonpressed", "cronjobtimer", "dockconnected",
                "dockdisconnected", "executexminutes", "executexhours", "executexdays", "extappavailable", "extappsunavailable", "folderlistenercreate", "gtalkonline", "gtalkoffline",
                "headsetplugged", "headsetunplugged", "hostonline", "hostoffline", "intentreceivedbroadcast", "internetconnected", "internetdisconnected", "publicipchanged", "publicipchangedto",
                "logcontains", "mediamounted", "mediaunmounted", "powerconnected", "powerdisconnected", "screenoff", "screenon", "serverstarted", "serverstopped", "smsreceived",
                "storagelow", "storageok", "thisserverstarted", "thisserverstopped", "urlrequest", "webpageavailable", "webpageunavailable", "webpagecontains", "wificonnected",
                "wifidisconnected", "wifinetworkconnected", "wifinetworkdisconnected"};
        this.triggerSpinner = this.viewFactory.createSpinner(this, this.triggerLabels);
        triggerSection.addView(this.triggerSpinner);

        // After the first callback, each selection hides all trigger rows and then shows the ones
        // the new trigger needs, clearing or restoring their text.
        this.triggerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (triggerSelectCount++ == 0) {

                } else {
                    hideTriggerFields();
                    updateTriggerFields(triggerValues[i]);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Selects the stored trigger; with no match the spinner stays on its first entry.
        for (int i = 0; i < this.triggerValues.length; i++)
            if (this.triggerValues[i].equals(rule._trigger_on)) {
                this.triggerSpinner.setSelection(i);
                break;
            }

        triggerDivider1 = viewFactory.createSpacer(this);
        triggerSection.addView(triggerDivider1);
        // The Loading... texts are placeholders; updateTriggerFields replaces them with real
        // labels for the rows it shows.
        triggerLabel1 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(triggerLabel1);
        triggerLine1 = this.viewFactory.createEditText(this, rule._trigger_on_line1);
        triggerSection.addView(triggerLine1);

        triggerDivider2 = viewFactory.createSpacer(this);
        triggerSection.addView(triggerDivider2);
        triggerLabel2 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(triggerLabel2);
        triggerLine2 = this.viewFactory.createEditText(this, rule._trigger_on_line2);
        triggerSection.addView(triggerLine2);

        triggerDivider3 = viewFactory.createSpacer(this);
        triggerSection.addView(triggerDivider3);
        triggerLabel3 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(triggerLabel3);
        triggerLine3 = this.viewFactory.createEditText(this, rule._trigger_on_line3);
        triggerSection.addView(triggerLine3);

        triggerDivider4 = viewFactory.createSpacer(this);
        triggerSection.addView(triggerDivider4);
        triggerLabel4 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(triggerLabel4);
        triggerLine4 = this.viewFactory.createEditText(this, rule._trigger_on_line4);
        triggerSection.addView(triggerLine4);

        // The same button serves Browse, Select and Select network; TriggerButtonListener chooses
        // the picker from the trigger selected when it is pressed.
        triggerActionButton = viewFactory.createWeightedButton(this);
        triggerActionButton.setText("Loading...");
        triggerActionButton.setOnClickListener(new TriggerButtonListener());
        triggerSection.addView(triggerActionButton);
        triggerSection.addView(viewFactory.createSpacer(this));

        // do what
        triggerSection.addView(viewFactory.createSectionHeader(this, "Do what"));

        // Both action arrays hold 19 entries in the same order and must stay aligned by index,
        // like the trigger arrays.
        this.doWhatLabels = new String[]{"App start", "App stop", "Email", "Intent send (broadcast)", "Intent send (activity)", "Intent send (service)",
                "Notification", "Run command (no root)", "Run command (root)", "Screen on", "Screen off", "Server start", "Server stop",
                "Server switch status", "Server restart", "Sound", "Toast", "URL request", "Vibrate"};
        this.doWhatValues = new String[]{"appstart", "appstop", "email", "intentsendbroadcast", "intentsendactivity", "intentsendservice",
                "notification", "runcommandnoroot", "runcommandroot", "screenon", "screenoff", "serverstart", "serverstop",
                "serverswitch", "serverrestart", "sound", "toast", "urlrequest", "vibrate"};

        this.doWhatSpinner = this.viewFactory.createSpinner(this, this.doWhatLabels);
        triggerSection.addView(this.doWhatSpinner);

        // Works like the trigger listener: the first callback is ignored, and later ones rebuild
        // the action rows for the new value.
        this.doWhatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (doWhatSelectCount++ == 0) {

                } else {
                    hideDoWhatFields();
                    updateDoWhatFields(doWhatValues[i]);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Selects the stored action; an unknown value leaves the first entry selected.
        for (int i = 0; i < this.doWhatValues.length; i++)
            if (this.doWhatValues[i].equals(rule._trigger_dowhat)) {
                this.doWhatSpinner.setSelection(i);
                break;
            }

        // As with the trigger rows, the labels start as placeholders and the button's text and
        // meaning depend on the selected action.
        dowhatPrompt = viewFactory.createSpacer(this);
        triggerSection.addView(dowhatPrompt);
        dowhatLabel1 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(dowhatLabel1);
        dowhatLine1 = this.viewFactory.createEditText(this, rule._trigger_dowhat_line1);
        triggerSection.addView(dowhatLine1);

        dowhatLine2Prompt = viewFactory.createSpacer(this);
        triggerSection.addView(dowhatLine2Prompt);
        dowhatLabel2 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(dowhatLabel2);
        dowhatLine2 = this.viewFactory.createEditText(this, rule._trigger_dowhat_line2);
        triggerSection.addView(dowhatLine2);

        dowhatLine3Prompt = viewFactory.createSpacer(this);
        triggerSection.addView(dowhatLine3Prompt);
        dowhatLabel3 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(dowhatLabel3);
        dowhatLine3 = this.viewFactory.createEditText(this, rule._trigger_dowhat_line3);
        triggerSection.addView(dowhatLine3);

        dowhatLine4Prompt = viewFactory.createSpacer(this);
        triggerSection.addView(dowhatLine4Prompt);
        dowhatLabel4 = viewFactory.createTextView(this, "Loading...");
        triggerSection.addView(dowhatLabel4);
        dowhatLine4 = this.viewFactory.createEditText(this, rule._trigger_dowhat_line4);
        triggerSection.addView(dowhatLine4);

        dowhatButton = viewFactory.createWeightedButton(this);
        dowhatButton.setText("Loading...");
        dowhatButton.setOnClickListener(new DoWhatButtonListener());
        triggerSection.addView(dowhatButton);


        // The starting rows are set up here, after all widgets exist, because hideTriggerFields
        // and hideDoWhatFields touch every row and would fail on unassigned fields.
        this.hideTriggerFields();
        this.updateTriggerFields(rule._trigger_on);

        this.hideDoWhatFields();
        this.updateDoWhatFields(rule._trigger_dowhat);

    }

    /**
     * Used once in onCreate before the matching section is made visible.
     */
    public void hideAllSections() {
        pfSection.setVisibility(View.GONE);
        smsSection.setVisibility(View.GONE);
        hostSection.setVisibility(View.GONE);
        triggerSection.setVisibility(View.GONE);
        radiusSection.setVisibility(View.GONE);
    }

    /**
     * Resets every trigger row and the action button to hidden, so updateTriggerFields only needs
     * to turn on what the new trigger uses.
     */
    public void hideTriggerFields() {
        triggerDivider1.setVisibility(View.GONE);
        triggerLabel1.setVisibility(View.GONE);
        triggerLine1.setVisibility(View.GONE);
        triggerDivider2.setVisibility(View.GONE);
        triggerLabel2.setVisibility(View.GONE);
        triggerLine2.setVisibility(View.GONE);
        triggerDivider3.setVisibility(View.GONE);
        triggerLabel3.setVisibility(View.GONE);
        triggerLine3.setVisibility(View.GONE);
        triggerDivider4.setVisibility(View.GONE);
        triggerLabel4.setVisibility(View.GONE);
        triggerLine4.setVisibility(View.GONE);
        triggerActionButton.setVisibility(View.GONE);
    }

    /**
     * The action counterpart of hideTriggerFields, always called before updateDoWhatFields.
     */
    public void hideDoWhatFields() {
        dowhatPrompt.setVisibility(View.GONE);
        dowhatLabel1.setVisibility(View.GONE);
        dowhatLine1.setVisibility(View.GONE);
        dowhatLine2Prompt.setVisibility(View.GONE);
        dowhatLabel2.setVisibility(View.GONE);
        dowhatLine2.setVisibility(View.GONE);
        dowhatLine3Prompt.setVisibility(View.GONE);
        dowhatLabel3.setVisibility(View.GONE);
        dowhatLine3.setVisibility(View.GONE);
        dowhatLine4Prompt.setVisibility(View.GONE);
        dowhatLabel4.setVisibility(View.GONE);
        dowhatLine4.setVisibility(View.GONE);
        dowhatButton.setVisibility(View.GONE);
    }

    /**
     * Fills the four trigger lines and then shows and labels the rows for trigger s. When s is the
     * stored trigger its saved lines come back; any other trigger starts blank. For example, with
     * a stored executexminutes rule whose line one is "5", switching to callreceived clears the
     * line, and switching back restores "5".
     */
    public void updateTriggerFields(String s) {
        if (!s.equals(rule._trigger_on)) {
            triggerLine1.setText("");
            triggerLine2.setText("");
            triggerLine3.setText("");
            triggerLine4.setText("");
        } else {
            triggerLine1.setText(rule._trigger_on_line1);
            triggerLine2.setText(rule._trigger_on_line2);
            triggerLine3.setText(rule._trigger_on_line3);
            triggerLine4.setText(rule._trigger_on_line4);
        }

        triggerLine1.setEnabled(true);
        // Triggers without a branch here, such as batterylow or screenon, need no input and leave
        // all rows hidden.
        if (s.equals("cronjobtimer")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Cronjob");
        } else if (s.equals("callreceived")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Number contains");
        } else if (s.equals("folderlistenercreate")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerActionButton.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Folder");
            triggerActionButton.setText("Browse");
            // With a connection, the folder cannot be typed and is set through the Browse picker
            // instead.
            if (connectInfo != null) triggerLine1.setEnabled(false);
        } else if (s.equals("logcontains")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Log contains (seperate multiple with ;)");
        } else if (s.equals("urlrequest")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("The path requested");
        } else if (s.equals("executexminutes")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Execute every (minutes)");
        } else if (s.equals("executexhours")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Execute every (hours)");
        } else if (s.equals("executexdays")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Execute every (days)");
        } else if (s.equals("publicipchangedto")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Check every (minutes)");
            triggerLabel2.setText("IP changed to");
        } else if (s.equals("hostonline") || s.equals("hostoffline")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerDivider3.setVisibility(View.VISIBLE);
            triggerLabel3.setVisibility(View.VISIBLE);
            triggerLine3.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Check every (minutes)");
            triggerLabel2.setText("Host");
            triggerLabel3.setText("Port");
        } else if (s.equals("webpageavailable") || s.equals("webpageunavailable")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Check every (minutes)");
            triggerLabel2.setText("Webpage");
        } else if (s.equals("webpagecontains")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerDivider3.setVisibility(View.VISIBLE);
            triggerLabel3.setVisibility(View.VISIBLE);
            triggerLine3.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Check every (minutes)");
            triggerLabel2.setText("Webpage");
            triggerLabel3.setText("Contains (seperate multiple with ;)");
        } else if (s.equals("intentreceivedbroadcast")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerDivider3.setVisibility(View.VISIBLE);
            triggerLabel3.setVisibility(View.VISIBLE);
            triggerLine3.setVisibility(View.VISIBLE);

            triggerDivider4.setVisibility(View.VISIBLE);
            triggerLabel4.setVisibility(View.VISIBLE);
            triggerLine4.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Action equals");
            triggerLabel2.setText("Extra equals (example: key1:value1;key2:value2;key3:value3)");
            triggerLabel3.setText("Package equals");
            triggerLabel4.setText("Class equals");
        } else if (s.equals("internetconnected")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Check every (minutes)");
        } else if (s.equals("internetdisconnected")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Check every (minutes)");
        } else if (s.equals("publicipchanged")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerLabel1.setText("Check every (minutes)");
        } else if (s.equals("serverstarted") || s.equals("serverstopped")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerActionButton.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Server unique id.");
            triggerActionButton.setText("Select");
            if (connectInfo != null) triggerLine1.setEnabled(false);
        } else if (s.equals("smsreceived")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);

            triggerDivider2.setVisibility(View.VISIBLE);
            triggerLabel2.setVisibility(View.VISIBLE);
            triggerLine2.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Number contains");
            triggerLabel2.setText("Message contains");
        } else if (s.equals("wifinetworkconnected") || s.equals("wifinetworkdisconnected")) {
            triggerDivider1.setVisibility(View.VISIBLE);
            triggerLabel1.setVisibility(View.VISIBLE);
            triggerLine1.setVisibility(View.VISIBLE);
            triggerActionButton.setVisibility(View.VISIBLE);

            triggerLabel1.setText("Fill in the WIFI BSSID or SSID.");
            triggerActionButton.setText("Select network");
        }
    }

    /**
     * The action counterpart of updateTriggerFields: the stored action gets its saved lines back
     * and any other action starts blank, and the branches below decide which rows and buttons
     * appear.
     */
    public void updateDoWhatFields(String s) {
        if (!s.equals(rule._trigger_dowhat)) {
            dowhatLine1.setText("");
            dowhatLine2.setText("");
            dowhatLine3.setText("");
            dowhatLine4.setText("");
        } else {
            dowhatLine1.setText(rule._trigger_dowhat_line1);
            dowhatLine2.setText(rule._trigger_dowhat_line2);
            dowhatLine3.setText(rule._trigger_dowhat_line3);
            dowhatLine4.setText(rule._trigger_dowhat_line4);
        }

        dowhatLine1.setEnabled(true);
        if (s.equals("appstart")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatButton.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("Package name");
            dowhatButton.setText("Select");
            // With a connection, the package name can only be set through the Select button's app
            // picker.
            if (connectInfo != null) dowhatLine1.setEnabled(false);
        } else if (s.equals("appstop")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatButton.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("Package name");
            dowhatButton.setText("Select");

            // The toast is only a warning, so a failure to show it is ignored and does not stop
            // the rows from being set up.
            try {
                Toast.makeText(this, "Stopping an app will only work if the specified app is not in the foreground when the rule is applied.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
            if (connectInfo != null) dowhatLine1.setEnabled(false);
        } else if (s.equals("intentsendbroadcast") || s.equals("intentsendactivity") || s.equals("intentsendservice")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);

            dowhatLine2Prompt.setVisibility(View.VISIBLE);
            dowhatLabel2.setVisibility(View.VISIBLE);
            dowhatLine2.setVisibility(View.VISIBLE);

            dowhatLine3Prompt.setVisibility(View.VISIBLE);
            dowhatLabel3.setVisibility(View.VISIBLE);
            dowhatLine3.setVisibility(View.VISIBLE);

            dowhatLine4Prompt.setVisibility(View.VISIBLE);
            dowhatLabel4.setVisibility(View.VISIBLE);
            dowhatLine4.setVisibility(View.VISIBLE);

            dowhatLabel1.setText("Action equals");
            dowhatLabel2.setText("Extra equals (example: key1:value1;key2:value2;key3:value3)");
            dowhatLabel3.setText("Package equals");
            dowhatLabel4.setText("Class equals (example: packagename:classname)");
        } else if (s.equals("sound")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatButton.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("Sound file location (or empty for default)");
            dowhatButton.setText("Select");
            if (connectInfo != null) dowhatLine1.setEnabled(false);
        } else if (s.equals("runcommandnoroot") || s.equals("runcommandroot")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("Command to run (seperate multiple with ;)");
        } else if (s.equals("email")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);

            dowhatLine2Prompt.setVisibility(View.VISIBLE);
            dowhatLabel2.setVisibility(View.VISIBLE);
            dowhatLine2.setVisibility(View.VISIBLE);

            dowhatLine3Prompt.setVisibility(View.VISIBLE);
            dowhatLabel3.setVisibility(View.VISIBLE);
            dowhatLine3.setVisibility(View.VISIBLE);

            dowhatLabel1.setText("Email to");
            dowhatLabel2.setText("Subject");
            dowhatLabel3.setText("Text");
        } else if (s.equals("notification")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);

            dowhatLine2Prompt.setVisibility(View.VISIBLE);
            dowhatLabel2.setVisibility(View.VISIBLE);
            dowhatLine2.setVisibility(View.VISIBLE);

            dowhatLabel1.setText("Line 1");
            dowhatLabel2.setText("Line 2");
        } else if (s.equals("serverstart") || s.equals("serverstop") || s.equals("serverswitch") || s.equals("serverrestart")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatButton.setVisibility(View.VISIBLE);

            dowhatLabel1.setText("Server unique id.");
            dowhatButton.setText("Select");
            if (connectInfo != null) dowhatLine1.setEnabled(false);
        } else if (s.equals("sms")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);

            dowhatLine2Prompt.setVisibility(View.VISIBLE);
            dowhatLabel2.setVisibility(View.VISIBLE);
            dowhatLine2.setVisibility(View.VISIBLE);

            dowhatLabel1.setText("SMS to");
            dowhatLabel2.setText("Text");
        } else if (s.equals("toast")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("Text");
        } else if (s.equals("urlrequest")) {
            dowhatPrompt.setVisibility(View.VISIBLE);
            dowhatLabel1.setVisibility(View.VISIBLE);
            dowhatLine1.setVisibility(View.VISIBLE);
            dowhatLabel1.setText("URL to request");
        }
    }

    /**
     * Explains the port list and range syntax and the direction of forwarding; it only displays
     * text.
     */
    final class PortHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            NetworkUtils.showAlert(viewTabRulesPopUp.this, "Help", "Enter multiple ports like this:\n" +
                    "80,82,85,60\n\n" +
                    "Enter a port range like this:\n" +
                    "80:90\n\n" +
                    "The source port is where the data is being received and the destination port is where the data should be forwarded to. " +
                    "If you have an FTP server running on port 2121 but want to use it on port 21 you set the source port to 21 and " +
                    "destination port to 2121.\n\n" +
                    "For more help please contact us at support@contact.example");
        }
    }

    /**
     * Shows the accepted IP formats for the RADIUS rule: a single address, a semicolon list, a
     * range, a wildcard and CIDR notation.
     */
    final class IpHelpListener implements View.OnClickListener {
        public void onClick(View v) {
            NetworkUtils.showAlert(viewTabRulesPopUp.this, "Information", "You can add a single IP like this:\n" +
                    "\n" +
                    "192.168.1.42\n" +
                    "\n" +
                    "Or add multiple like this:\n" +
                    "\n" +
                    "192.168.1.40;192.168.1.41;192.168.1.42\n" +
                    "\n" +
                    "Or you can add a range like this:\n" +
                    "\n" +
                    "192.168.1.20-192.168.1.60\n" +
                    "\n" +
                    "Or you can use a * for all options like this:\n" +
                    "\n" +
                    "192.168.*.2\n" +
                    "\n" +
                    "Or you can add a CIDR range like this:\n" +
                    "\n" +
                    "192.168.1.0/24\n" +
                    "\n" +
                    "IPv6 is also supported if your Android version supports it, just give it a try!");
        }
    }

    /**
     * Opens a file browser that starts at the current sound path and lists only mp3, ogg and wav
     * files. Tapping a folder browses into it inside the same dialog, and tapping a file writes
     * its path into action line one and closes the dialog.
     */
    public void showSoundPicker() {
        String[] soundExtensions = new String[]{".mp3", ".ogg", ".wav"};

        AlertDialog.Builder builder = dialogHelper.createFolderDialog(this, "Select sound", soundExtensions, dowhatLine1.getText().toString().trim(), connectInfo);

        // The listener is attached to the list the builder just created, and it relies on
        // fileItems and filePaths having the same order as the list rows.
        dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataOther data = dialogHelper.fileItems.get(position);
                if (data._filelist_file_isfile == false) {
                    try {
                        // If browsing by the item's own path throws, the path at the same position
                        // in filePaths is used instead.
                        dialogHelper.browseFolder(data._filelist_file_path);
                    } catch (Exception ex) {
                        dialogHelper.browseFolder(dialogHelper.filePaths.get(position));
                    }
                } else {
                    String filePath = dialogHelper.filePaths.get(position);
                    dowhatLine1.setText(filePath);
                    if (dialog != null) dialog.dismiss();
                }

            }
        });

        // The dialog is stored so the click handler can dismiss it; rows can only be tapped after
        // show has returned, so the field is set by then.
        dialog = builder.show();
    }

    /**
     * Opens a folder browser that starts at the current trigger path; Select folder stores
     * whichever folder is open at that moment, not a tapped row.
     */
    public void showFolderPicker() {
        AlertDialog.Builder builder = dialogHelper.createFileBrowserDialog(this, "Select folder", null, triggerLine1.getText().toString().trim(), connectInfo);

        builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                String path = dialogHelper.getCurrentDir();
                triggerLine1.setText(path);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (dialog != null) dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

    /**
     * Shared by the server pickers and the app picker; it holds the last tapped row index only
     * long enough to look up the matching key.
     */
    int selectedServerIndex = 0;

    /**
     * Builds three lists in the same server order: names, unique ids, and row maps with a title,
     * an ID line and an icon. Tapping a row writes that server's id into action line one and
     * closes the dialog.
     */
    public void showServerPicker() {
        List<String> serverNames = new ArrayList<>();
        List<String> serverKeys = new ArrayList<>();
        ArrayList serverData = new ArrayList<>();
        for (DataSaveServersMini serverMini : serverList) {
            serverNames.add(serverMini.general_name);
            serverKeys.add(serverMini.general_uniqueid);
            HashMap<String, Object> serverItem = new HashMap<String, Object>();
            serverItem.put("line1", serverMini.general_name);
            serverItem.put("line2", "ID: " + serverMini.general_uniqueid);

            int serverIcon = R.drawable.ic_launcher_white;
            // The icon comes from the server type's definition when one exists; otherwise the
            // default launcher icon is kept.
            if (ServerTypes.getServerDefinitions(this).get(serverMini.general_servertype) != null) {
                serverIcon = ServerTypes.getServerDefinitions(this).get(serverMini.general_servertype).icon;
            }
            try {
                // If the drawable cannot be loaded, the row is added without an image rather than
                // dropped.
                serverItem.put("img", getResources().getDrawable(serverIcon));
            } catch (Exception ex) {
            }
            serverData.add(serverItem);
        }

        AlertDialog.Builder builder = dialogHelper.createServerListDialog(this, "Select a server", serverData, serverNames, serverKeys);

        dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedServerIndex = position;
                try {
                    // The key is taken from dialogHelper.serverKeys at the tapped position; any
                    // lookup failure leaves the field unchanged, and the dialog still closes.
                    String serverKey = dialogHelper.serverKeys.get(selectedServerIndex);
                    dowhatLine1.setText(serverKey);
                } catch (Exception ex) {
                }
                if (dialog != null) dialog.dismiss();
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (dialog != null) dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

    /**
     * Same list as showServerPicker, but the chosen unique id goes into trigger line one for the
     * server started and stopped triggers.
     */
    public void showTriggerServerPicker() {
        List<String> serverNames = new ArrayList<>();
        List<String> serverKeys = new ArrayList<>();
        ArrayList serverData = new ArrayList<>();
        for (DataSaveServersMini serverMini : serverList) {
            serverNames.add(serverMini.general_name);
            serverKeys.add(serverMini.general_uniqueid);
            HashMap<String, Object> serverItem = new HashMap<String, Object>();
            serverItem.put("line1", serverMini.general_name);
            serverItem.put("line2", "ID: " + serverMini.general_uniqueid);

            int serverIcon = R.drawable.ic_launcher_white;
            if (ServerTypes.getServerDefinitions(this).get(serverMini.general_servertype) != null) {
                serverIcon = ServerTypes.getServerDefinitions(this).get(serverMini.general_servertype).icon;
            }
            try {
                serverItem.put("img", getResources().getDrawable(serverIcon));
            } catch (Exception ex) {
            }
            serverData.add(serverItem);
        }

        AlertDialog.Builder builder = dialogHelper.createServerListDialog(this, "Select a server", serverData, serverNames, serverKeys);

        dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedServerIndex = position;
                try {
                    String serverKey = dialogHelper.serverKeys.get(selectedServerIndex);
                    triggerLine1.setText(serverKey);
                } catch (Exception ex) {
                }
                if (dialog != null) dialog.dismiss();
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (dialog != null) dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

    int selectedWifiIndex = 0;

    /**
     * Lists nearby WiFi networks so the user can fill trigger line one with a network's SSID or
     * BSSID. It stops early, with a message, when WiFi is off, and on API 23 and later it first
     * requests coarse location access and returns, so the list only opens on a later call.
     */
    public void showWifiPicker() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            NetworkUtils.showAlert(this, "Information", "It looks like your WIFI is disabled. Please enable it and try again.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                List<String> listPermissionsNeeded = new ArrayList<>();
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (listPermissionsNeeded.size() > 0) {
                    // Request code 9 identifies this location request when its result comes back;
                    // nothing else happens in this method after the request.
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 9);
                    return;
                }
            }
        }

        AlertDialog.Builder builder = dialogHelper.createWifiDialog(this, connectInfo, "Select a WIFI network");

        // Tapping a network opens a second small list that asks whether to store its SSID or its
        // BSSID.
        dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedWifiIndex = position;

                // The labels are reset first so that, if the lookup below throws, the choice list
                // still shows plain SSID and BSSID.
                wifiLabels[0] = "SSID";
                wifiLabels[1] = "BSSID";
                try {
                    wifiLabels[0] = "SSID (" + dialogHelper.ssids.get(selectedWifiIndex) + ")";
                    wifiLabels[1] = "BSSID (" + dialogHelper.bssids.get(selectedWifiIndex) + ")";
                } catch (Exception ex) {
                }

                AlertDialog.Builder ak_builder = new AlertDialog.Builder(viewTabRulesPopUp.this);
                ak_builder.setItems(wifiLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            if (which == 0) {
                                // The chosen value is read again by the stored index, so it
                                // matches the network that was tapped even if the label lookup
                                // failed.
                                triggerLine1.setText(dialogHelper.ssids.get(selectedWifiIndex));
                            } else if (which == 1) {
                                triggerLine1.setText(dialogHelper.bssids.get(selectedWifiIndex));
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // Unregistering dialogHelper.wifiReceiver is wrapped because it throws
                            // when the receiver is not registered; Close and cancel do the same
                            // below.
                            unregisterReceiver(dialogHelper.wifiReceiver);
                        } catch (Exception ex) {
                        }
                        if (dialog != null) dialog.dismiss();
                    }
                });
                AlertDialog ak_alert = ak_builder.create();
                ak_alert.show();
            }
        });
        // Refresh closes this dialog and calls showWifiPicker again, which repeats the WiFi and
        // permission checks before building a new list.
        builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (dialog != null) dialog.dismiss();
                showWifiPicker();
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                try {
                    unregisterReceiver(dialogHelper.wifiReceiver);
                } catch (Exception ex) {
                }
                if (dialog != null) dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    unregisterReceiver(dialogHelper.wifiReceiver);
                } catch (Exception ex) {
                }
            }
        });

        dialog = builder.show();
    }

    /**
     * Chooses the picker for the action button from the action selected when the button is
     * pressed; for actions that have no picker nothing happens.
     */
    final class DoWhatButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("appstart") ||
                    doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("appstop")) {
                showAppPicker();
            } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverstart") ||
                    doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverstop") ||
                    doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverswitch") ||
                    doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("serverrestart")) {
                showServerPicker();
            } else if (doWhatValues[doWhatSpinner.getSelectedItemPosition()].equals("sound")) {
                showSoundPicker();
            }
        }
    }

    /**
     * Chooses the picker for the trigger button from the trigger selected at click time: a folder
     * browser, a server list or the WiFi list.
     */
    final class TriggerButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("folderlistenercreate")) {
                showFolderPicker();
            } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("serverstarted") ||
                    triggerValues[triggerSpinner.getSelectedItemPosition()].equals("serverstopped")) {
                showTriggerServerPicker();
            } else if (triggerValues[triggerSpinner.getSelectedItemPosition()].equals("wifinetworkconnected") ||
                    triggerValues[triggerSpinner.getSelectedItemPosition()].equals("wifinetworkdisconnected")) {
                showWifiPicker();
            }
        }
    }

    /**
     * Lists apps through dialogHelper, passing the connection, and writes the tapped app's package
     * name into action line one. The tapped index goes through selectedServerIndex, the same field
     * the server pickers use.
     */
    public void showAppPicker() {
        AlertDialog.Builder builder = dialogHelper.createAppListDialog(this, connectInfo, "Select an app");

        dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedServerIndex = position;
                try {
                    String packageName = dialogHelper.packageNames.get(selectedServerIndex);
                    dowhatLine1.setText(packageName);
                } catch (Exception ex) {
                }
                if (dialog != null) dialog.dismiss();
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                if (dialog != null) dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

}
