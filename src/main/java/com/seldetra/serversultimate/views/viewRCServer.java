/*
 * Hosts a form for editing one remote-control connection record and returns the edited record to
 * the caller. The activity reads the record, a list of records and settings from intent extras or
 * saved state, fills in defaults, then shows a RemoteControlServerFragment built from the record
 * under the tag "Remote Control Server". Save, Back and the home button all go through the
 * fragment: validateFields blocks bad input, isModified decides whether closing asks first, and
 * applyInputs copies the fields onto the record. A successful save returns RESULT_OK with the
 * record and its type, and any other close returns RESULT_CANCELED.
 */
package com.seldetra.serversultimate.views;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewRCServer extends AppCompatActivity {

    /**
     * Written onto new records in onCreate and sent back with every saved result as "_servertype".
     */
    String serverType = "rcconnectto1";
    /**
     * Applies only when no record arrives, so records passed in keep their own port.
     */
    int defaultPort = 8182;

    /**
     * The three fields below stay null until onCreate, which always ends with a non-null value in
     * each.
     */
    DataSaveServers server = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServers> serverList = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("_DataSaveServersConnectInfo_Array", serverList);
        outState.putSerializable("_DataSaveServersConnectInfo", server);
        outState.putSerializable("_DataSaveSettingsConnectInfo", settings);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same prompt as the home button, so unsaved edits are never
        // dropped without asking.
        closeWithConfirmation();
    }

    /**
     * True means "do not save": either a field failed the fragment's checks or an exception
     * occurred, in which case an alert is shown. False is the only value that lets callers go on
     * to saveServer.
     */
    public boolean validateInput() {
        boolean breaked = false;
        try {
            breaked = ((RemoteControlServerFragment)getSupportFragmentManager().findFragmentByTag("Remote Control Server")).validateFields();
            if (breaked) return true;
        } catch(Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }
        return breaked;
    }
    /**
     * Any exception, such as the fragment not being found, is swallowed and gives false, so the
     * activity then closes without a prompt.
     */
    public boolean hasUnsavedChanges() {
        boolean breaked = false;
        try {
            breaked = ((RemoteControlServerFragment)getSupportFragmentManager().findFragmentByTag("Remote Control Server")).isModified();
            if (breaked) return true;
        } catch(Exception e) {}
        return breaked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first, and a bad cast or missing key just leaves the field
            // null for the defaults below.
            if (getIntent().getExtras()!=null) {
                server = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                serverList = (ArrayList<DataSaveServers>)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo_Array");
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettingsConnectInfo");
            }
        } catch(Exception e) { }

        // When a saved state exists, its values replace the extras, and a missing key there sets
        // the field back to null, which the defaults below then fill.
        if (savedInstanceState!=null){
            try {
                serverList = (ArrayList<DataSaveServers>)savedInstanceState.getSerializable("_DataSaveServersConnectInfo_Array");
                server = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettingsConnectInfo");
            } catch(Exception e) { }
        }

        // A fresh record gets only the type and port 8182; its other fields stay at their
        // constructor values.
        if (server==null) {
            server = new DataSaveServers();
            server.general_servertype = serverType;
            server.general_port1 = defaultPort;
        }
        if (serverList==null)
            serverList = new ArrayList<DataSaveServers>();
        if (settings==null)
            settings = new DataSaveSettings();

        // action bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Remote Control App");

        if (savedInstanceState!=null && getSupportFragmentManager().findFragmentByTag("Remote Control Server")!=null)
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment fra;
        // The fragment gets the record through its arguments bundle under the same key the
        // activity uses.
        fra = RemoteControlServerFragment.newInstance(server);
        // The tag given here is the one validateInput, hasUnsavedChanges and saveServer use to
        // find the fragment again.
        transaction.replace(android.R.id.content, fra, "Remote Control Server");

        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Id 3 is the value onOptionsItemSelected matches to run the save.
        MenuItem save = menu.add(Menu.NONE, 3, Menu.NONE, "Save");
        save.setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        if (item.getItemId() == 3){
            // Validation failure leaves the activity open with the alert shown, and the item still
            // counts as handled.
            if (!validateInput())
                saveServer();
        }  else if (item.getItemId() == android.R.id.home){

            closeWithConfirmation();

        }   else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void saveServer() {
        try {
            // The fragment writes its inputs onto this record and returns the same object, so the
            // activity's field holds the edited values.
            server = ((RemoteControlServerFragment)getSupportFragmentManager().findFragmentByTag("Remote Control Server")).applyInputs(server);

            // Only a record whose created stamp is still below 1 gets the current time in
            // milliseconds, so later saves keep the first stamp while the edited stamp changes on
            // every save.
            if (server.statistics_created<1) {
                server.statistics_created = (new Date().getTime());
            }

            server.statistics_edited = (new Date().getTime());

            Intent intent = new Intent();
            intent.putExtra( "_DataSaveServersConnectInfo", server );
            intent.putExtra( "_servertype", serverType );
            setResult( Activity.RESULT_OK, intent );
            finish();
        } catch(Exception e) {
            // Any failure while applying or packing the result keeps the activity open with an
            // alert, and no result is set.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Choosing Save runs the same validation as the menu item, so invalid
                            // input shows its alert and the activity stays open.
                            if (!validateInput())
                                saveServer();
                        }
                    })
                    .setNegativeButton( "Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(Activity.RESULT_CANCELED, null );
                            finish();
                        }
                    } )
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null );
            finish();
        }
    }

    /**
     * Holds the form views and the record they were filled from, and the activity reads and writes
     * the form only through validateFields, isModified and applyInputs.
     */
    public static class RemoteControlServerFragment extends Fragment {

        ViewFactory formBuilder = new ViewFactory();
        /**
         * The form's baseline, which isModified compares against; it is set from the arguments
         * bundle, or left as an empty record if that fails.
         */
        DataSaveServers servers = null;

        //inputs
        EditText name, ip, port, username, password;
        CheckBox allowAuth;
        LinearLayout layoutAuth;

        static RemoteControlServerFragment newInstance(DataSaveServers servers_static) {
            RemoteControlServerFragment f = new RemoteControlServerFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("_DataSaveServersConnectInfo", servers_static);
            f.setArguments(bundle);

            return f;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout main = formBuilder.createVerticalLayout(getActivity());
            ScrollView scrollMain = formBuilder.createScrollView(getActivity());
            LinearLayout layoutMain = formBuilder.createVerticalLayout(getActivity());
            layoutAuth = formBuilder.createVerticalLayout(getActivity());

            scrollMain.addView(layoutMain);
            main.addView(scrollMain);



            layoutMain.addView(formBuilder.createSectionHeader(getActivity(), "Server name"));
            // Each input starts with the matching field of the record, so an unchanged form
            // compares equal in isModified.
            name = formBuilder.createEditText(getActivity(), servers.general_name);
            layoutMain.addView(name);

            layoutMain.addView(formBuilder.createSpacer(getActivity()));
            layoutMain.addView(formBuilder.createSectionHeader(getActivity(), "Connect information"));
            layoutMain.addView(formBuilder.createTextView(getActivity(), "IP"));
            ip = formBuilder.createEditText(getActivity(), servers.general_ip);
            layoutMain.addView(ip);
            layoutMain.addView(formBuilder.createTextView(getActivity(), "Port"));
            // The stored port and the two bounds 1 and 65535 are handed to ViewFactory to build
            // the number input.
            port = formBuilder.createRangeIntEdit(getActivity(), servers.general_port1, 1, 65535);
            layoutMain.addView(port);

            layoutMain.addView(formBuilder.createSpacer(getActivity()));
            layoutMain.addView(formBuilder.createSectionHeader(getActivity(), "Authentication"));
            allowAuth = formBuilder.createCheckBox(getActivity(), "Authentication required", servers.general_enableuserpassauth);
            // Ticking shows the username and password section and unticking hides it, but the
            // fields keep their text either way.
            allowAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    if (isChecked) {
                        layoutAuth.setVisibility(View.VISIBLE);
                    } else {
                        layoutAuth.setVisibility(View.GONE);
                    }
                }
            });
            layoutMain.addView(allowAuth);

            layoutAuth.addView(formBuilder.createTextView(getActivity(), "Username"));
            username = formBuilder.createEditText(getActivity(), servers.general_username);
            layoutAuth.addView(username);
            layoutAuth.addView(formBuilder.createTextView(getActivity(), "Password"));
            password = formBuilder.createEditText(getActivity(), servers.general_password);
            // Masks the typed password while keeping the field a plain text input.
            password.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layoutAuth.addView(password);
            layoutMain.addView(layoutAuth);

            // The listener only reacts to later changes, so the section's starting visibility has
            // to be set here from the stored flag.
            if (!servers.general_enableuserpassauth)
                layoutAuth.setVisibility(View.GONE);



            return main;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // An absent bundle or a bad cast falls back to a blank record, so the form builder
            // never reads a null record.
            try {
                if (getArguments()!=null)
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
            } catch(Exception e) {}
            if (servers==null)
                servers = new DataSaveServers();
        }
        /**
         * Returns true and shows one alert for the first empty field, checked in the order name,
         * IP, port, username, password. The text is trimmed first, so whitespace counts as empty,
         * and credentials are only required while the checkbox is ticked.
         */
        public boolean validateFields() {
            if (name.getText().toString().trim().equals("")==true) {
                NetworkUtils.showAlert(getActivity(),"Error", "You need to fill in a name.");
                return true;
            } else if (ip.getText().toString().trim().equals("")==true) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in an IP to connect to.");
                return true;
            } else if (port.getText().toString().trim().equals("")==true) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a port to connect to.");
                return true;
            } else if (allowAuth.isChecked() && username.getText().toString().trim().equals("")==true) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a username for the authentication.");
                return true;
            } else if (allowAuth.isChecked() && password.getText().toString().trim().equals("")==true) {
                NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a password for the authentication.");
                return true;
            }
            return false;
        }
        public boolean isModified() {
            try {
                // An empty or non-numeric port leaves iport at 4536, so typing "abc" into a record
                // stored with port 4536 counts as unchanged.
                int iport = 4536;
                try {
                    iport = Integer.parseInt(port.getText().toString());
                } catch(Exception e) { }

                // The text fields are trimmed before comparing, and any difference in a field, the
                // port or the checkbox counts as a change.
                if (name.getText().toString().trim().equals(servers.general_name)==false
                        || ip.getText().toString().trim().equals(servers.general_ip)==false
                        || iport!=servers.general_port1
                        || allowAuth.isChecked()!=servers.general_enableuserpassauth
                        || username.getText().toString().trim().equals(servers.general_username)==false
                        || password.getText().toString().trim().equals(servers.general_password)==false) {
                    return true;
                }

            } catch(Exception e) {}
            return false;
        }

        /**
         * The parameter hides the fragment's own record, so only the object passed in is changed
         * and the baseline used by isModified stays the same.
         */
        public DataSaveServers applyInputs(DataSaveServers servers) {
            try {
                // Same port fallback as isModified: if "abc" is entered, 4536 is stored.
                int iport = 4536;
                try {
                    iport = Integer.parseInt(port.getText().toString());
                } catch(Exception e) { }

                servers.general_name = name.getText().toString().trim();
                servers.general_ip = ip.getText().toString().trim();
                servers.general_port1 = iport;
                servers.general_enableuserpassauth = allowAuth.isChecked();
                // Username and password are saved even when authentication is unticked, so turning
                // it back on restores them.
                servers.general_username = username.getText().toString().trim();
                servers.general_password = password.getText().toString().trim();

            } catch(Exception e) {}
            return servers;
        }
    }

}
