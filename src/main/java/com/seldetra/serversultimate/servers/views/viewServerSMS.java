/*
 * Hosts the editor screen for one SMS server configuration. onCreate gathers a DataSaveServers
 * record and its companion data from the launching intent or from saved state, builds eight tabs
 * in a ViewPager, and gives every tab fragment the same argument bundle. Save, the home button and
 * back all go through validate, hasChanges and save, which look up the tab fragments by pager
 * position 0 to 7 and query each one in turn. On a valid save each fragment writes its values into
 * the shared servers object, the timestamps are set, and the record goes back to the caller with
 * RESULT_OK; discarding returns RESULT_CANCELED instead. The nested SpecificTabFragment holds the
 * SMS options: HTTP access and an optional custom email server.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * servers is the record handed to every tab in its arguments. It is also the object that save
 * fills in and returns to the caller.
 */
public class viewServerSMS extends AppCompatActivity {

    ViewPager pager;
    TabPagerAdapter tabAdapter;

    /**
     * Passed to setTitle in onCreate.
     */
    String title = "SMS Server";
    /**
     * Written into general_servertype of a freshly created record, and returned to the caller as
     * the _servertype extra after saving.
     */
    String serverType = "sms1";

    /**
     * All four are read from the intent, then overridden by saved state, and stored again by
     * onSaveInstanceState under the same keys. onCreate replaces a null miniServers, servers or
     * settings with a fresh object, but connectInfo may stay null.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    /**
     * Returns true when something is wrong, so callers save only on false. Each fragment is found
     * by the tag NetworkUtils.getSwitcherTag builds from the pager id and a position, so positions
     * 0 to 7 must keep matching the addTab order in onCreate.
     */
    public boolean validate() {
        try {
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RulesFragment rulesFrag = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersFrag = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment allowedFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            // Checking stops at the first tab that reports a problem, so at most one tab's message
            // appears per attempt. Every call here counts true as a problem, whatever its name
            // suggests.
            if (generalFrag.validateForm()) return true;
            if (specificFrag.validateTab()) return true;
            if (sslFrag.validateSslSettings()) return true;
            if (rulesFrag.validateRules()) return true;
            if (usersFrag.validateUsers()) return true;
            if (allowedFrag.isRestricted()) return true;
            if (startstopFrag.hasErrors()) return true;
            if (notificationsFrag.checkRequirements()) return true;

            return false;
        } catch (Exception e2) {
            // Any exception lands here, including the NullPointerException from a tag lookup that
            // found no fragment. The alert is shown and true is returned, so nothing is saved.
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e2.getMessage());
            return true;
        }
    }

    /**
     * Uses the same lookup as validate and returns true as soon as any tab reports a difference
     * from the values it was loaded with.
     */
    public boolean hasChanges() {
        try {
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RulesFragment rulesFrag = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersFrag = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment allowedFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            if (generalFrag.hasFormChanges()) return true;
            if (specificFrag.hasChanges()) return true;
            if (sslFrag.hasSslSettingsChanged()) return true;
            if (rulesFrag.isChanged()) return true;
            if (usersFrag.isModified()) return true;
            if (allowedFrag.isDataChanged()) return true;
            if (startstopFrag.isModified()) return true;
            if (notificationsFrag.hasChanges()) return true;

            return false;
        } catch (Exception e2) {
        }
        // An exception above is swallowed and reported as no changes, which makes closeWithPrompt
        // finish without asking.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save-or-discard prompt as the home button.
        closeWithPrompt();
    }

    @Override
    protected void onCreate(Bundle b) {
        ThemeUtils.applyTheme(this);
        super.onCreate(b);

        // Intent extras supply the initial values. A failed read or cast is ignored, and the
        // fields keep whatever was assigned before it.
        try {
            if (getIntent().getExtras() != null) {
                connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
                miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e2) {
        }

        // After recreation the saved-state bundle overrides the intent values. A key missing there
        // sets its field to null, even if the intent supplied it, and the null checks below then
        // fill in defaults.
        if (b != null) {
            try {
                miniServers = (ArrayList<DataSaveServersMini>) b.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers) b.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) b.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) b.getSerializable("_DataSaveSettings");
            } catch (Exception e2) {
            }
        }

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // Only a brand-new record gets the SMS type and the port settings from
        // ServerTypes.applyPortSettings. That call receives connectInfo and the other servers in
        // miniServers.
        if (servers == null) {
            servers = new DataSaveServers();
            servers.general_servertype = serverType;
            ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if (settings == null)
            settings = new DataSaveSettings();


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The pager is built in code, and its id must be R.id.pager because the fragment lookups
        // derive their tags from that id.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);

        // A limit of 20 covers all eight pages, so every tab fragment stays retained once created.
        // validate, hasChanges and save rely on this when they look the fragments up by tag.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabAdapter = new TabPagerAdapter(this, pager);

        // One bundle serves as the arguments of every tab, so each fragment reads servers and its
        // companions under the same keys.
        Bundle b2 = new Bundle();
        b2.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        b2.putSerializable("_DataSaveServers", servers);
        b2.putSerializable("_DataSaveServersMini_Array", miniServers);
        b2.putSerializable("_DataSaveSettings", settings);
        // Tabs must stay in this order. Positions 0 to 7 are what validate, hasChanges and save
        // use to find each fragment and cast it to its type.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabAdapter.addTab(generalTab, ServerGeneralFragment.class, b2);
        ActionBar.Tab specificTab = getSupportActionBar().newTab();
        specificTab.setText("Specific");
        tabAdapter.addTab(specificTab, SpecificTabFragment.class, b2);
        ActionBar.Tab sslTab = getSupportActionBar().newTab();
        sslTab.setText("SSL");
        tabAdapter.addTab(sslTab, SslSettingsFragment.class, b2);
        ActionBar.Tab rulesTab = getSupportActionBar().newTab();
        rulesTab.setText("Rules");
        tabAdapter.addTab(rulesTab, RulesFragment.class, b2);
        ActionBar.Tab usersTab = getSupportActionBar().newTab();
        usersTab.setText("Users");
        tabAdapter.addTab(usersTab, UsersListFragment.class, b2);
        ActionBar.Tab allowedTab = getSupportActionBar().newTab();
        allowedTab.setText("Allowed IP");
        tabAdapter.addTab(allowedTab, IpFilterFragment.class, b2);
        ActionBar.Tab startstopTab = getSupportActionBar().newTab();
        startstopTab.setText("Start/Stop");
        tabAdapter.addTab(startstopTab, StartStopListFragment.class, b2);
        ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
        notificationsTab.setText("Notifications");
        tabAdapter.addTab(notificationsTab, NotificationsFragment.class, b2);

        if (b != null) {
            try {
                // The saved tab index is handed back to setSelectedNavigationItem. If the key is missing, getInt
                // returns 0.
                getSupportActionBar().setSelectedNavigationItem(b.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Adds the Save item with id 3, the id that onOptionsItemSelected checks for.
        MenuItemCompat.setShowAsAction(m.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saves only when validate finds nothing wrong. Otherwise the activity stays open, showing
        // the alert from the failing tab.
        if (item.getItemId() == 3) {
            if (!validate())
                save();
        } else if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else {
            // Other items go to the superclass, and its result is returned; items handled here
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        try {
            // Stores the index from getSelectedNavigationIndex() and the four data objects under the keys that onCreate
            // reads back.
            b.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            b.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            b.putSerializable("_DataSaveServers", servers);
            b.putSerializable("_DataSaveServersMini_Array", miniServers);
            b.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(b);
    }

    /**
     * Callers in this class always run validate first, because the tabs copy their current input
     * into servers here. Fragments are found the same way as in validate.
     */
    public void save() {
        try {
            ServerGeneralFragment generalFrag = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificTabFragment specificFrag = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment sslFrag = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            RulesFragment rulesFrag = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            UsersListFragment usersFrag = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            IpFilterFragment allowedFrag = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            StartStopListFragment startstopFrag = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
            NotificationsFragment notificationsFrag = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 7));

            // each tab writes its values into the shared servers object
            generalFrag.applyFormTo(servers);
            // An unparsable port on the Specific tab is stored as 465; see writeToServers.
            specificFrag.writeToServers(servers);
            sslFrag.applySslSettings(servers);
            rulesFrag.applyRules(servers);
            usersFrag.shareUsers(servers);
            allowedFrag.copyAllowedIps(servers);
            startstopFrag.shareStartStopRules(servers);
            notificationsFrag.attachNotifications(servers);

            // statistics_created is set only while it is below 1, so the first save records the
            // creation time and later saves keep it. statistics_edited is refreshed on every save,
            // and both hold milliseconds from Date.getTime.
            if (servers.statistics_created < 1)
                servers.statistics_created = (new Date()).getTime();
            servers.statistics_edited = (new Date()).getTime();

            // The caller receives the filled record and the server type. setResult comes before
            // finish, so the result is delivered with the closing activity.
            Intent a = new Intent();
            a.putExtra("_DataSaveServers", servers);
            a.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, a);
            finish();
        } catch (Exception e2) {
            // On failure only the alert appears; no result is set and the activity stays open.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e2.getMessage());
        }
    }

    /**
     * Prompts only when some tab reports changes. Save validates first; if that fails, the button
     * has already dismissed the dialog, but the activity stays open for correction. Disregard and
     * the no-change path both finish with RESULT_CANCELED and no data.
     */
    public void closeWithPrompt() {
        if (hasChanges()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (!validate())
                                save();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create();
            dialog.show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Reads its own servers from its arguments in onCreate, builds the form from it in onCreateView, and
     * later either compares the form against it in hasChanges or copies the form into the
     * activity's record in writeToServers.
     */
    public static class SpecificTabFragment extends Fragment {

        ViewFactory factory = new ViewFactory();
        /**
         * Supplies the starting values of the form. It is replaced by the _DataSaveServers
         * argument in onCreate, or by a new record if that is missing.
         */
        DataSaveServers servers = null;

        /**
         * Holds the host, port, username and password rows. It is visible only while
         * customEmailCheckBox is checked.
         */
        LinearLayout emailLayout;

        CheckBox httpCheckBox;
        CheckBox customEmailCheckBox;

        EditText mailHostField, mailPortField, mailUsernameField, mailPasswordField;

        /**
         * Only delegates to the superclass.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
            // The outer layout wraps a ScrollView whose only child, l, holds every row, with 10 dp
            // of padding, converted to pixels, on the left and right.
            LinearLayout outer = factory.createVerticalLayout(getActivity());;
            ScrollView s = factory.createScrollView(getActivity());

            LinearLayout l = factory.createVerticalLayout(getActivity());
            l.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            s.addView(l);
            outer.addView(s);
            // emailLayout is created before the checkbox listener is attached, so the listener
            // always has a layout to show or hide. It is added to l only at the end, which places
            // it below the checkbox.
            emailLayout = factory.createVerticalLayout(getActivity());

            l.addView(factory.createSectionHeader(getActivity(), "General"));
            httpCheckBox = factory.createCheckBox(getActivity(), "Allow HTTP access", servers._sms_starthttp);
            l.addView(httpCheckBox);

            l.addView(factory.createSpacer(getActivity()));
            l.addView(factory.createSectionHeader(getActivity(), "Email"));
            customEmailCheckBox = factory.createCheckBox(getActivity(), "Use custom email server", servers._sms_usecustomemailserver);
            l.addView(customEmailCheckBox);
            // Toggling the box shows or hides the email rows at once. The listener fires only on
            // later changes, so the starting visibility is set from the stored flag further down.
            customEmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton i, boolean b) {
                    if (b) {
                        emailLayout.setVisibility(View.VISIBLE);
                    } else {
                        emailLayout.setVisibility(View.GONE);
                    }
                }
            });
            emailLayout.addView(factory.createTextView(getActivity(), "Host"));
            mailHostField = factory.createEditText(getActivity(), servers._sms_mail_host);
            emailLayout.addView(mailHostField);

            emailLayout.addView(factory.createSpacer(getActivity()));
            emailLayout.addView(factory.createTextView(getActivity(), "Port"));
            // createRangeIntEdit receives the stored port together with the bounds 0 and 999999.
            mailPortField = factory.createRangeIntEdit(getActivity(), servers._sms_mail_port, 0, 65535);
            emailLayout.addView(mailPortField);

            emailLayout.addView(factory.createSpacer(getActivity()));
            emailLayout.addView(factory.createTextView(getActivity(), "Username"));
            mailUsernameField = factory.createEditText(getActivity(), servers._sms_mail_username);
            emailLayout.addView(mailUsernameField);

            emailLayout.addView(factory.createSpacer(getActivity()));
            emailLayout.addView(factory.createTextView(getActivity(), "Password"));
            mailPasswordField = factory.createEditText(getActivity(), servers._sms_mail_password);
            mailPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            emailLayout.addView(mailPasswordField);

            if (!servers._sms_usecustomemailserver)
                emailLayout.setVisibility(View.GONE);

            l.addView(emailLayout);


            return outer;
        }

        /**
         * Loads servers from the bundle returned by getArguments(). A missing bundle or a failed cast leaves
         * a new DataSaveServers, so onCreateView always has fields to read.
         */
        @Override
        public void onCreate(Bundle b) {
            super.onCreate(b);

            try {
                if (getArguments() != null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                }
            } catch (Exception e) {
            }

            if (servers == null)
                servers = new DataSaveServers();
        }

        /**
         * As in the activity's validate, true means a problem. Host and port are required only
         * while the custom email box is checked, and a value made only of whitespace counts as
         * empty. An unchecked box accepts whatever the fields contain.
         */
        public boolean validateTab() {
            try {
                if (customEmailCheckBox.isChecked()) {
                    if (mailHostField.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email host on the 'Specific' tab.");
                        return true;
                    }
                    if (mailPortField.getText().toString().trim().equals("")) {
                        NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email port on the 'Specific' tab.");
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                // Exceptions, such as a field that was never created, produce this alert and then
                // fall through to return true.
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
            }
            return true;
        }

        /**
         * Compares every control with the stored record, using the same trimming and port parsing
         * as writeToServers. For example, with a stored port of 465 and a cleared port field, both
         * sides give 465, so the port alone does not count as a change.
         */
        public boolean hasChanges() {
            // falls back to 465 when the port field can't be parsed
            int mPort = 465;
            try {
                mPort = Integer.parseInt(mailPortField.getText().toString());
            } catch (Exception e) {
            }

            try {
                if (httpCheckBox.isChecked() != servers._sms_starthttp ||
                        customEmailCheckBox.isChecked() != servers._sms_usecustomemailserver ||
                        !mailHostField.getText().toString().trim().equals(servers._sms_mail_host) ||
                        mPort != servers._sms_mail_port ||
                        !mailUsernameField.getText().toString().trim().equals(servers._sms_mail_username) ||
                        !mailPasswordField.getText().toString().trim().equals(servers._sms_mail_password))
                    return true;
            } catch (Exception e) {
            }
            // Any exception in the comparison is swallowed and reported as unchanged.
            return false;
        }

        /**
         * Copies the form into s and returns that same object. Text is trimmed, so leading and
         * trailing spaces in host, username and password are dropped. The port text is parsed as a
         * whole, and anything unparsable, such as an empty field or 12a, becomes 465.
         */
        public DataSaveServers writeToServers(DataSaveServers s) {
            int mPort = 465;
            try {
                mPort = Integer.parseInt(mailPortField.getText().toString());
            } catch (Exception e) {
            }

            try {
                s._sms_starthttp = httpCheckBox.isChecked();
                s._sms_usecustomemailserver = customEmailCheckBox.isChecked();
                s._sms_mail_host = mailHostField.getText().toString().trim();
                s._sms_mail_port = mPort;
                s._sms_mail_username = mailUsernameField.getText().toString().trim();
                s._sms_mail_password = mailPasswordField.getText().toString().trim();
            } catch (Exception e) {
            }

            // If a read fails partway through, the fields assigned before it keep their new values
            // and the rest keep their old ones.
            return s;
        }

    }

}
