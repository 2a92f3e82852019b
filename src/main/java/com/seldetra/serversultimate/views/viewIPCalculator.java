/*
 * Builds an IP calculator screen that reads an address, an optional netmask and a mode, then
 * prints IPv4/IPv6 subnet details or IPv4 decimal/binary/hex conversions into a growing text area.
 * Every result line goes through appendOutput, which posts a message to messageHandler; the
 * handler appends it to outputText and shows it in outputView, and the Copy and Email menu items
 * reuse that same text. Saved profiles are loaded from and written to one shared store through
 * DataSaveUtils, filtered by profileType, and selecting one fills the form fields. The background
 * serviceAll is started if needed and bound in onCreate and onResume, then unbound in onPause and
 * onDestroy.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.IpAddressParser;
import com.seldetra.serversultimate.classes.Ipv4Subnet;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class viewIPCalculator extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Builds every view on this screen, including the views that reloadProfiles rebuilds each time
     * it runs.
     */
    ViewFactory uiFactory = new ViewFactory();

    /**
     * Set by serviceConnection once binding completes and cleared again in onServiceDisconnected.
     */
    serviceAll service = null;
    /**
     * Filled from the "_DataSaveSettings" extra or the saved instance state in onCreate, and a
     * default object is created when neither supplies one.
     */
    DataSaveSettings settings = null;

    LinearLayout savedProfilesLayout;
    LinearLayout formLayout;
    /**
     * The selected position indexes both typeLabels and typeCodes, so those two arrays must stay
     * the same length and in the same order.
     */
    Spinner typeSpinner = null;



	/**
	 * Pairs an IPv6 multicast address, written as text, with the label that showIpv6Subnet adds to
	 * its Info line when the entered address matches it.
	 */
	class MulticastGroup {
		String address;
		String label;
		public MulticastGroup(String address, String label) {
			this.address = address;
			this.label = label;
		}
	}
	
	/**
	 * Each entry is parsed and compared by host address, so any spelling of the same address (for
	 * example with leading zeros) still matches its entry.
	 */
	MulticastGroup multicastGroups[] = new MulticastGroup[] {
			new MulticastGroup("ff02::1", "All nodes"),
			new MulticastGroup("ff02::2", "All routers"),
			new MulticastGroup("ff02::9", "All RIP routers"),
		    new MulticastGroup("ff05::101", "All NTP servers"),
		    new MulticastGroup("ff05::1:3", "All DHCP servers")
	};



    // ***** Saved profiles *****
    ArrayList<DataSaveProfiles> profiles;
    /**
     * profileNames and profileIds are parallel arrays. Index 0 is always the "--Select--"
     * placeholder with an empty id, so a spinner position can index both arrays directly.
     */
    String[] profileNames;
    String[] profileIds;
    EditText profileNameEdit;
    Spinner profileSpinner;
    Button saveButton;
    Button removeButton;
    /**
     * Tags the profiles that belong to this screen inside the shared profile list; every lookup,
     * duplicate check and removal filters on it.
     */
    String profileType = "viewIPCalculator";

    EditText ipEdit;
    EditText netmaskEdit;
    String[] typeLabels;
    String[] typeCodes;

    /**
     * Rebuilds the whole saved-profiles section from storage: it clears the layout, creates a new
     * spinner, a new name field and new Save/Remove buttons, and replaces the fields that point to
     * them. It runs at the end of onCreate and after every save or remove, so afterwards the
     * spinner is back on the placeholder and the name field is empty.
     */
    public void reloadProfiles() {
        savedProfilesLayout.removeAllViews();
        ArrayList<String> namesList = new ArrayList<String>();
        ArrayList<String> idsList = new ArrayList<String>();
        namesList.add("--Select--");
        idsList.add("");

        // Holds every stored profile of every type, not only this screen's. Save and remove write
        // this full list back so that other screens' profiles are kept.
        profiles = DataSaveUtils.loadProfiles(viewIPCalculator.this);
        for (DataSaveProfiles item : profiles) {
            if (item.general_profiletype.equals(profileType)) {
                namesList.add(item.general_name);
                idsList.add(item.general_uniqueid);
            }
        }
        profileNames = namesList.toArray(new String[0]);
        profileIds = idsList.toArray(new String[0]);


        savedProfilesLayout.addView(uiFactory.createSectionHeader(viewIPCalculator.this, "Saved profiles"));
        profileSpinner = new Spinner(viewIPCalculator.this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(viewIPCalculator.this, android.R.layout.simple_spinner_item, profileNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);
        // When a real profile is chosen, this copies its name, IP, netmask and type into the form
        // and shows the Remove button.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The placeholder carries an empty id: it only hides Remove and leaves the current
                // form values alone.
                if (profileIds[pos].equals("")) {
                    try {
                        // The try guards against removeButton not being assigned yet, because it
                        // is created further down in reloadProfiles than this listener.
                        removeButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    return;
                }
                // Matches on both type and id, and stops at the first match.
                for (DataSaveProfiles p : profiles) {
                    if (p.general_profiletype.equals(profileType) && p.general_uniqueid.equals(profileIds[pos])) {
                        try {
                            profileNameEdit.setText(p.general_name);
                        } catch (Exception e) {
                        }
                        try {
                            removeButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                        ipEdit.setText(p._ipcalculator_ip);
                        netmaskEdit.setText(p._ipcalculator_netmask);
                        // Restores the mode by finding the stored code in typeCodes. If the stored
                        // code is not in the array, the spinner keeps its current selection.
                        for (int i=0;i<typeCodes.length; i++) {
                            if (typeCodes[i].equals(p._ipcalculator_type)) {
                                typeSpinner.setSelection(i);
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        savedProfilesLayout.addView(profileSpinner);
        // The placeholder is added first, so this always selects position 0.
        for (int i = 0; i < profileIds.length; i++) {
            if (profileIds[i].equals("")) {
                profileSpinner.setSelection(i);
                break;
            }
        }
        
        // A new, empty name field replaces the old one, which is why saveProfile writes the name
        // back after reloading.
        profileNameEdit = uiFactory.createEditText(viewIPCalculator.this, "");
        savedProfilesLayout.addView(profileNameEdit);

        RelativeLayout rl = uiFactory.createRelativeLayout(viewIPCalculator.this);
        saveButton = uiFactory.createRelativeButton(viewIPCalculator.this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveClickListener());
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(params2);

        removeButton = uiFactory.createRelativeButton(viewIPCalculator.this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveClickListener());
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)removeButton.getLayoutParams();
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(params3);

        rl.addView(saveButton);
        rl.addView(removeButton);
        savedProfilesLayout.addView(rl);

        // Remove stays hidden until the spinner listener sees a real profile selected.
        removeButton.setVisibility(View.GONE);
    }
    /**
     * Saving needs a non-blank name. With the placeholder selected, it saves a new profile after a
     * duplicate-name check. With a stored profile selected, it asks whether to overwrite that
     * profile or add a new one.
     */
    final class SaveClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (profileNameEdit.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewIPCalculator.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            // An empty id means the placeholder is selected, so there is nothing to overwrite.
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                for (DataSaveProfiles p : profiles) {
                    if (p.general_profiletype.equals(profileType) && p.general_name.equals(profileNameEdit.getText().toString().trim())) {
                        NetworkUtils.showAlert(viewIPCalculator.this, "Information", "There is already another profile with the same name.");
                        return;
                    }
                }
                saveProfile();
            } else {
                // Both dialog buttons end in saveProfile. Overwrite first drops the selected
                // entry, while New keeps it and relies on saveProfile's duplicate-name check.
                new AlertDialog.Builder(viewIPCalculator.this).setTitle("Overwrite")
                     .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                     .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() { @Override
                     public void onClick(DialogInterface dialog, int which) {
                         for (DataSaveProfiles other : profiles) {
                             if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameEdit.getText().toString().trim())) {
                                 NetworkUtils.showAlert(viewIPCalculator.this, "Information", "There is already another profile with the same name.");
                                 return;
                             }
                         }
                         // The old entry is removed before saveProfile runs, so saving again under
                         // the same name passes the duplicate check. For example, overwriting
                         // "home" with the name "home" works, while New with "home" is refused.
                         for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext();) {
                             DataSaveProfiles p = iterator.next();
                             if (p.general_profiletype.equals(profileType)
                                     && p.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                                 iterator.remove();
                             }
                         }
                         saveProfile();
                     }})
                     .setNegativeButton("New", new DialogInterface.OnClickListener() { @Override
                     public void onClick(DialogInterface dialog, int which) {saveProfile();}})
                     .setCancelable(true)
                     .create().show();
            }
        }
    }
    /**
     * Deletes every entry of this type with the selected id, saves the list and rebuilds the
     * section.
     */
    final class RemoveClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // The placeholder has nothing to delete, so the button is only hidden again.
            if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
                return;
            }

            // Removal goes through the iterator so the list can shrink while it is being walked
            // without a ConcurrentModificationException.
            for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext();) {
                DataSaveProfiles p = iterator.next();
                if (p.general_profiletype.equals(profileType)
                        && p.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                    iterator.remove();
                }
            }
            // The list is written before reloadProfiles reads it back, so the rebuilt spinner no
            // longer shows the deleted entry.
            DataSaveUtils.saveProfiles(viewIPCalculator.this, profiles);
            reloadProfiles();
            try {Toast.makeText(viewIPCalculator.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();} catch (Exception e) {}
        }
    }
    /**
     * Creates a new profile from the current form and appends it. A trimmed name that matches
     * another profile of this type stops the save, even when it comes from the dialog's New
     * button.
     */
    public void saveProfile() {
        for (DataSaveProfiles p : profiles)
            if (p.general_profiletype.equals(profileType) && p.general_name.equals(profileNameEdit.getText().toString().trim())) {
                NetworkUtils.showAlert(viewIPCalculator.this, "Information", "There is already another profile with the same name.");
                return;
            }

        final DataSaveProfiles item = new DataSaveProfiles();
        item.general_profiletype = profileType;
        // The id, short id and number are all generated from the existing list; saveProfile never
        // reuses the selected profile's id.
        item.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        item.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        item.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        item.general_name = profileNameEdit.getText().toString().trim();
        item._ipcalculator_ip = ipEdit.getText().toString().trim();
        item._ipcalculator_netmask = netmaskEdit.getText().toString().trim();
        // Stores the mode code rather than its label, which is what the spinner listener matches
        // against typeCodes.
        item._ipcalculator_type = typeCodes[typeSpinner.getSelectedItemPosition()];

        profiles.add(item);
        DataSaveUtils.saveProfiles(viewIPCalculator.this, profiles);
        // Reloading resets the name field, so the next line puts the saved name back into the new
        // field.
        reloadProfiles();
        try {profileNameEdit.setText(item.general_name);} catch (Exception e) {}
        try {Toast.makeText(viewIPCalculator.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();} catch (Exception e) {}
    }
    // ***** Saved profiles *****



    // ***** Results *****
    String outputText = "";
    /**
     * Created by messageHandler on the first output line and updated after that. It is never
     * removed, so later calculations reuse it.
     */
    TextView outputView = null;

    // ***** Results *****



    ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is assumed to be serviceAll.ServiceBinder; any other binder type would throw
        // a ClassCastException here.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((serviceAll.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };


    @Override
	public void onBackPressed() {
		// Back and the action-bar home item both end the activity through closeView.
		closeView();
	}

    public void closeView() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this call comes first,
    	// even before super.onCreate.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The theme is applied before super.onCreate so the window is created with it.
		ThemeUtils.applyTheme(viewIPCalculator.this);
        super.onCreate(savedInstanceState);

        // Starting the service, not only binding it, keeps it running after this screen unbinds.
        if (!NetworkUtils.isServiceRunning(viewIPCalculator.this)) {
            startService(new Intent(viewIPCalculator.this, serviceAll.class));
        }

        // The intent extra is read first; saved instance state, when present, replaces it.
        // Failures are ignored and the null check below then supplies a default.
        try {if (getIntent().getExtras()!=null) {settings=(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");}} catch (Exception e) {}
    	if (savedInstanceState!=null) {try {settings=(DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");} catch (Exception e) {}}
        if (settings == null) settings = new DataSaveSettings();

        if (service == null) {
            try {bindService(new Intent(viewIPCalculator.this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch (Exception e) {} catch (Error e) {}
        }

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// The title is the gap text from ThemeUtils followed by "IP Calculator".
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(viewIPCalculator.this)+"IP Calculator");
		getSupportActionBar().setSubtitle(null);
		setSupportProgressBarIndeterminateVisibility(false);

        // Nesting: mainLayout holds mainll, which holds scrollView, which holds ll. ll holds
        // formLayout, and formLayout holds the profile section, the inputs, the buttons and
        // finally outputLayout.
        LinearLayout mainll = uiFactory.createVerticalLayout(viewIPCalculator.this);

        scrollView = uiFactory.createScrollView(viewIPCalculator.this);
        LinearLayout ll = uiFactory.createVerticalLayout(viewIPCalculator.this);
        // Adds 10dp of horizontal padding, converted to pixels for this screen.
        ll.setPadding(NetworkUtils.dpToPx(this,10),0,NetworkUtils.dpToPx(this,10),0);
        scrollView.addView(ll);

        mainll.addView(scrollView);


        LinearLayout mainLayout = uiFactory.createVerticalLayout(viewIPCalculator.this);
        mainLayout.addView(mainll);
        savedProfilesLayout = uiFactory.createVerticalLayout(viewIPCalculator.this);
        formLayout = uiFactory.createVerticalLayout(viewIPCalculator.this);
        outputLayout = uiFactory.createVerticalLayout(viewIPCalculator.this);


        // Stays empty until reloadProfiles runs at the end of onCreate.
        formLayout.addView(savedProfilesLayout);
        formLayout.addView(uiFactory.createSpacer(viewIPCalculator.this));

        formLayout.addView(uiFactory.createSectionHeader(viewIPCalculator.this, "IP"));
        ipEdit = uiFactory.createEditText(viewIPCalculator.this, "");
        formLayout.addView(ipEdit);

        formLayout.addView(uiFactory.createSpacer(viewIPCalculator.this));
        formLayout.addView(uiFactory.createSectionHeader(viewIPCalculator.this, "Netmask"));
        netmaskEdit = uiFactory.createEditText(viewIPCalculator.this, "");
        formLayout.addView(netmaskEdit);

        formLayout.addView(uiFactory.createSpacer(viewIPCalculator.this));
        formLayout.addView(uiFactory.createSectionHeader(viewIPCalculator.this, "Type"));
        // typeCodes are the values that CalculateClickListener branches on and that profiles
        // store. typeLabels are only shown in the spinner, at the same positions.
        typeLabels = new String[]{"Calculate (IPv4/IPv6)", "From IPv4 decimal to binary/hex", "From IPv4 binary to decimal/hex", "From IPv4 hex to binary/decimal"};
        typeCodes = new String[]{"ipv4ipv6calculate", "ipv4dectobinhex", "ipv4bintodechex", "ipv4hextobindec"};
        typeSpinner = uiFactory.createSpinner(viewIPCalculator.this, typeLabels);
        formLayout.addView(typeSpinner);

        RelativeLayout relativeLayout1 = uiFactory.createRelativeLayout(viewIPCalculator.this);
        Button b1 = uiFactory.createRelativeButton(viewIPCalculator.this);
        b1.setText("Calculate");
        b1.setOnClickListener(new CalculateClickListener());
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)b1.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        b1.setLayoutParams(params2);

        Button b2 = uiFactory.createRelativeButton(viewIPCalculator.this);
        b2.setText("Help");
        b2.setOnClickListener(new HelpClickListener());
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)b2.getLayoutParams();
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        b2.setLayoutParams(params3);

        relativeLayout1.addView(b1);
        relativeLayout1.addView(b2);
        formLayout.addView(relativeLayout1);
        // Output sits below the buttons, so new results appear at the bottom of the scroll view;
        // CalculateClickListener scrolls down after each run.
        formLayout.addView(outputLayout);

        ll.addView(formLayout);

        setContentView(mainLayout);
        // This runs last because the profile spinner listener writes to ipEdit, netmaskEdit and
        // typeSpinner, which must already exist.
        reloadProfiles();
    }

    final class HelpClickListener implements View.OnClickListener {
    	public void onClick(View view) {
            // Says that a CIDR suffix on the IP takes precedence over the netmask field, which
            // matches the branch order in CalculateClickListener.
            NetworkUtils.showAlert(viewIPCalculator.this, "Information", "You can enter IP's with their corresponding netmask or you can enter the CIDR format like this:\n\n192.168.1.12.20/29\n\nYou can do the same for IPv6. If a CIDR mask mask is entered behind the IP the netmask is not used, otherwise the netmask is used.\n\nFor conversion to decimal, hex and binary you need to only enter an IPv4 address.");
    	}
    }
    /**
     * Reads the three inputs, picks the branch from the mode code and prints the results. Any
     * exception is turned into one error line, and the view then scrolls to the bottom after a
     * delay.
     */
    final class CalculateClickListener implements View.OnClickListener {
    	public void onClick(View view) {
            try {
                // Only the text is reset. The old text stays on screen until the first new line
                // arrives through messageHandler and replaces it.
                outputText = "";
                String ipval = ipEdit.getText().toString().trim();
                String netmaskval = netmaskEdit.getText().toString().trim();
                String typeval = typeCodes[typeSpinner.getSelectedItemPosition()];

                if (ipval.equals("")) {
                    NetworkUtils.showAlert(viewIPCalculator.this, "Error", "You need to enter a valid IP before you can continue.");
                    return;
                }

                boolean isipv4 = false;

                String ipvalonly = "";
                if (ipval.contains("/")) {
                    ipvalonly = ipval.split("/")[0].trim();
                } else {
                    ipvalonly = ipval.trim();
                }

                // In the calculate mode, any input that is not IPv4 takes the IPv6 branch.
                isipv4 = NetworkUtils.isIpv4Address(ipvalonly);

                // This catches input such as "/24", where the part before the slash is empty even
                // though the whole field is not.
                if (ipvalonly.equals("")) {
                    NetworkUtils.showAlert(viewIPCalculator.this, "Error", "You need to enter a valid IP before you can continue.");
                    return;
                }

                if (typeval.equals("ipv4ipv6calculate")) {

                    if (isipv4) {
                        Ipv4Subnet net;
                        // A suffix on the IP wins over the netmask field. With no suffix and no
                        // netmask, "/0" is appended, so the network covers the whole address
                        // space.
                        if (ipval.contains("/")) {
                            net = new Ipv4Subnet(ipval);
                        } else {
                            if (netmaskval.equals("")) {
                                net = new Ipv4Subnet(ipval + "/0");
                            } else {
                                net = new Ipv4Subnet(ipval, netmaskval);
                            }
                        }
                        appendOutput("Type: IPv4");
                        appendOutput("IP: " + net.getAddressString());
                        appendOutput("Netmask: " + net.getNetmaskString());
                        appendOutput("CIDR: " + net.toCidrString());
                        appendOutput("Address range: " + net.getHostAddressRange());
                        appendOutput("Available hosts: " + net.getHostCount());
                        appendOutput("Wildcard mask: " + net.getWildcardMask());
                        appendOutput("Broadcast address: " + net.getBroadcastAddress());
                        appendOutput("Netmask binary: " + net.getNetmaskBinary());
                        appendOutput("IP binary: " + net.getAddressBinary());
                        // These two lines print the raw integer fields of Ipv4Subnet rather than
                        // formatted text.
                        appendOutput("Netmask integer: " + net.netmask);
                        appendOutput("IP integer: " + net.address);
                    } else {
                        com.googlecode.ipv6.IPv6Network ip6;
                        // The IPv6 input follows the same three choices as IPv4: the suffix from
                        // the IP, "/0" when the netmask field is empty, or the netmask field as a
                        // separate value.
                        if (ipval.contains("/")) {
                            ip6 = com.googlecode.ipv6.IPv6Network.fromString(ipval);
                        } else {
                            if (netmaskval.equals("")) {
                                ip6 = com.googlecode.ipv6.IPv6Network.fromString(ipval + "/0");
                            } else {
                                ip6 = com.googlecode.ipv6.IPv6Network.fromAddressAndMask(com.googlecode.ipv6.IPv6Address.fromString(ipval), com.googlecode.ipv6.IPv6NetworkMask.fromAddress(com.googlecode.ipv6.IPv6Address.fromString(netmaskval)));
                            }
                        }
                        // The address lines use ipvalonly, without the suffix, while the netmask
                        // and range lines use the value built above, which includes the prefix.
                        com.googlecode.ipv6.IPv6Address ip6_p = com.googlecode.ipv6.IPv6Address.fromString(ipvalonly);
                        appendOutput("Type: IPv6");
                        appendOutput("IP (short): " + ip6_p.toString());
                        appendOutput("IP (long): " + ip6_p.toLongString());
                        appendOutput("Netmask prefix: " + ip6.getNetmask().asPrefixLength());
                        appendOutput("Netmask (short): " + ip6.getNetmask().asAddress().toString());
                        appendOutput("Netmask (long): " + ip6.getNetmask().asAddress().toLongString());
                        appendOutput("Address range (short): " + ip6.getFirst().toString() + " - " + ip6.getLast().toString());
                        appendOutput("Address range (long): " + ip6.getFirst().toLongString() + " - " + ip6.getLast().toLongString());

                        // The text printed as the long form, together with the prefix printed
                        // above, feeds the extra IPv6 lines for address count and address classes.
                        showIpv6Subnet(ip6_p.toLongString(), ip6.getNetmask().asPrefixLength());
                    }
                } else if (typeval.equals("ipv4dectobinhex")) {
                    // Only the decimal mode checks isipv4. The binary and hex modes take other
                    // formats, which their own methods check by length and parsing.
                    if (!isipv4) {
                        NetworkUtils.showAlert(viewIPCalculator.this, "Error", "You can only convert an IPv4.");
                        return;
                    }
                    showDecimalIp(ipvalonly);
                } else if (typeval.equals("ipv4bintodechex")) {
                    showBinaryIp(ipvalonly);
                } else if (typeval.equals("ipv4hextobindec")) {
                    showHexIp(ipvalonly);
                }
            } catch (Exception e) {
                // Any exception thrown by parsing or formatting becomes a single output line
                // instead of ending the click.
                appendOutput("Error calculating: " + e.getMessage());
            }
            // The Timer thread waits one second so the queued output messages and the layout can
            // finish first. It then posts the scroll to scrollView, because views may only be
            // changed on the main thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }, 1000);
    	}
    }


    /**
     * Adds the address count and the address-class labels for an IPv6 address and its prefix. The
     * prefix is turned into a host mask with BigInteger, and the first and last addresses of the
     * network are checked to fit into 16 bytes.
     */
    public void showIpv6Subnet(String ipStr, int prefixLength) {
        byte[] ipBytes;
        InetAddress ip;

        try {
            // A null result means IpAddressParser could not read the text, and that is reported as
            // a bad IP.
            ipBytes = IpAddressParser.parseIpAddress(ipStr);
			if (ipBytes == null) {
                appendOutput("Error, bad IP: cannot convert text to numeric format IPv6");
                return;
			}
            ip = InetAddress.getByAddress(ipBytes);
            if (!(ip instanceof Inet6Address)) {
                appendOutput("Error, bad IP: not an instance of IPv6");
                return;
            }

            // The 16 bytes are read as a signed two's-complement number, so an address with its
            // top bit set (such as ff02::1) becomes negative. The bitwise and and or below still
            // work bit by bit on the same 128 bits.
            BigInteger ipInt = new BigInteger(ip.getAddress());
            // Sets the low 128 - prefixLength bits. For example, prefix 64 gives 2^64 - 1, which
            // is the host part of the address.
            BigInteger mask = BigInteger.ONE.shiftLeft(128 - prefixLength).subtract(BigInteger.ONE);
            // XOR with 128 one-bits flips the host mask into the network mask. For prefix 64, that
            // is the top 64 bits set and the low 64 bits clear.
            BigInteger invertedMask = mask.xor(new BigInteger("ffffffffffffffffffffffffffffffff", 16));
            BigInteger minAddr = ipInt.and(invertedMask);
            // Validates that the first and last address fit into 16 bytes
            toIpv6Address(minAddr);
            BigInteger maxAddr = ipInt.or(mask);
            toIpv6Address(maxAddr);
            // The count is mask - 1. For example, prefix 64 gives 2^64 - 2, prefix 127 gives 0,
            // and prefix 128 (mask zero) also gives 0.
            BigInteger adrCount =
               mask.equals(BigInteger.ZERO)
	           ? BigInteger.ZERO
	           : mask.subtract(BigInteger.ONE);

            // Collects every matching class label in test order, comma separated, and may stay
            // empty when nothing matches.
            String info = "";
            if (ip.isAnyLocalAddress()) {
                info = joinLabels("", "Any local");
            }
            if (ip.isLinkLocalAddress()) {
                info = joinLabels(info, "Link local");
            }
            if (ip.isLoopbackAddress()) {
                info = joinLabels(info, "Loopback");
            }
            if (ip.isMCGlobal()) {
                info = joinLabels(info, "Multicast global");
            }
            if (ip.isMCLinkLocal()) {
                info = joinLabels(info, "Multicast link local");
            }
            if (ip.isMCNodeLocal()) {
                info = joinLabels(info, "Multicast node local");
            }
            if (ip.isMCOrgLocal()) {
                info = joinLabels(info, "Multicast org local");
            }
            if (ip.isMCSiteLocal()) {
                info = joinLabels(info, "Multicast site local");
            }
            // After the generic "Multicast" label, the address is compared with the
            // multicastGroups table and only the first matching label is added.
            if (ip.isMulticastAddress()) {
                info = joinLabels(info, "Multicast");
                for (int i=0; i < multicastGroups.length; i++) {
                    InetAddress mip = InetAddress.getByAddress(IpAddressParser.parseIpAddress(multicastGroups[i].address));
                    if (ip.getHostAddress().equals(mip.getHostAddress())) {
                        info = joinLabels(info, multicastGroups[i].label);
                        break;
                    }
                }
            }
            // This check works on the text of the address, not on the parsed bytes.
            if (IpAddressParser.isIpv4Mapped(ipStr)) {
                info = joinLabels(info, "Mapped IPv4");
            }

            appendOutput("Maximum addresses: " + adrCount.toString());
            appendOutput("Info: " + info);
        } catch (UnknownHostException e) {appendOutput("Error, bad IP: " + e.getMessage());return;} catch (NumberFormatException e) {appendOutput("Error, bad IP: " + e.getMessage());return;}
    }
    /**
     * Turns a BigInteger into exactly 16 address bytes. toByteArray gives the minimal
     * two's-complement form: 17 bytes with a leading zero byte when a positive value has its top
     * bit set, and fewer than 16 bytes for small values.
     */
    private static InetAddress toIpv6Address(BigInteger addr) throws UnknownHostException {
        byte[] add = new byte[16];
        byte[] addrArr = addr.toByteArray();
        
        // More than 16 bytes is only allowed for the 17-byte case, where the extra first byte is
        // the zero sign byte.
        if (addrArr.length > 16
         && (addrArr.length != 17 || addrArr[0] != 0)) 
        {
            throw new UnknownHostException("invalid IPv6 address (too big)");
        }
        
        if (addrArr.length == 16) {
            return InetAddress.getByAddress(addrArr);
        }
        
        // The 17-byte case drops the sign byte. A shorter array is copied to the end, which
        // zero-fills the front: the value 1 gives [1], which lands in byte 15.
        if (addrArr.length == 17) {
            System.arraycopy(addrArr, 1, add, 0, 16);
        } else {
            int srcOff = 0;
            int dstOff = 16 - addrArr.length;
            for (int i = 0; i < addrArr.length; i++) {
                add[dstOff + i] = addrArr[srcOff + i];
            }
        }
        return InetAddress.getByAddress(add);
    }
    /**
     * Puts ", " between labels only. For example, "" plus "Loopback" gives "Loopback", and adding
     * "Multicast" gives "Loopback, Multicast".
     */
    private String joinLabels(String info, String label) {
        String separator = info.length() != 0 ? ", " : "";
        return info + separator + label;
    }




	/**
	 * Restarts the service if it has stopped, and binds again unless a service reference is
	 * already held.
	 */
	@Override
    protected void onResume() {
        super.onResume();

        try {
            if (!NetworkUtils.isServiceRunning(viewIPCalculator.this)) {
                try {startService(new Intent(this, serviceAll.class));} catch (Error e) {} catch (Exception e) {}
            }

            // Returns before bindService when a service reference is already held.
            if (service != null) return;
        } catch (Exception e) {
            return;
        }
        try {bindService(new Intent(viewIPCalculator.this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch (Exception e) {} catch (Error e) {}
    }
	@Override
    protected void onPause() {
        super.onPause();
        // Unbinds on every pause. An exception from unbinding when no binding exists is ignored.
        try {unbindService(serviceConnection);} catch (Exception e) {} catch (Error e) {}
        service = null;
    }
    @Override
    public void onDestroy() {
        // Runs after onPause has already unbound, so any exception from unbinding again is
        // ignored.
        try {unbindService(serviceConnection);} catch (Exception e) {}
        super.onDestroy();
    }


    // ***** Option menu *****
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 13 (Copy) and 14 (Email) are the values onOptionsItemSelected checks.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }
    @SuppressLint("NewApi") @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Below API 11 only the older text clipboard exists; from API 11 the ClipData clipboard is
        // used. Both copy outputText, which starts with a newline.
        if (item.getItemId() == 13) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipboard.setText(outputText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("IP Calculator", outputText);
                clipboard.setPrimaryClip(clip);
            }
            try {Toast.makeText(viewIPCalculator.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();} catch (Exception e2) {}
        } else if (item.getItemId() == 14) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The recipient list holds one empty string, so the user fills in the address in
                // the mail app.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                i.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(viewIPCalculator.this, "") + " - IP Calculator");
                i.putExtra(Intent.EXTRA_TEXT, "\n\n" + outputText);
                // The message/rfc822 type limits the chooser to apps that handle mail.
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "How to send"));
            } catch (Exception e) {}
        } else if (item.getItemId() == android.R.id.home) {
        	closeView();
        } else {
            // Unhandled ids go to the superclass; every handled id returns true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    // ***** Option menu *****



    LinearLayout outputLayout;
    ScrollView scrollView;
    
    
    
    
    /**
     * Created during construction, so it handles messages on the main thread. It is the only place
     * where output text and views change. Messages are handled in the order they were sent, and
     * only what == 0 is acted on.
     */
    @SuppressLint("HandlerLeak") Handler messageHandler = new Handler() {
        @SuppressLint("NewApi") public void handleMessage(Message message) {
            try {
                if (message.what==0) {
                    String _data = message.getData().getString("_data");
                    // Every line is added with a leading newline, so outputText always starts with
                    // "\n" once there is output.
                    outputText += "\n" + _data;
                    // The TextView is created on the first line and added under the form. Later
                    // lines only replace its text with the full outputText.
                    if (outputView==null) {
                        outputView = uiFactory.createTextView(viewIPCalculator.this, outputText);
                        // Text selection in a TextView exists only from Honeycomb on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) outputView.setTextIsSelectable(true);
                        outputLayout.addView(outputView);
                    } else {
                        outputView.setText(outputText);
                    }
                }
            } catch (Exception e) {}
        }
    };
    /**
     * Queues one output line for messageHandler so that result lines keep their order and reach
     * the view on the main thread. It always returns false.
     */
    public boolean appendOutput(String text) {try {
        Message msg = new Message();msg.what = 0;
        Bundle data = new Bundle();data.putString("_data", text);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    } catch (Exception e) {String data_new = "Error 2: " + e.getMessage();} return false;}




	public static int parseDottedIp(String address) throws Exception {
		// The limit of 4 keeps any text after a fourth dot inside the last part, so "1.2.3.4.5"
		// has the last part "4.5", and parseInt then fails on it.
		String[] p = address.split("\\.", 4);
		if (p.length != 4) {
            throw new Exception();
		}
		int r = 0;
		for (int i = 0; i < p.length; i++) {
			if (p[i].length() < 1) {
                throw new Exception();
            }
			int q;
			try {
				q = Integer.parseInt(p[i]);
			} catch (NumberFormatException e) {
                throw new Exception();
            }
			if (q > 255) {
                throw new Exception();
			}
			// After four shifts all 32 bits are used, so a first octet of 128 or more makes the
			// result negative.
			r = (r << 8) | q;
		}
		return r;
	}
	/**
	 * Integer.toBinaryString reads the int as unsigned, so negative results from parseDottedIp
	 * format correctly. Padding to 32 digits keeps the four 8-bit groups aligned: 10 becomes
	 * "00000000.00000000.00000000.00001010".
	 */
	public static String toBinaryDotted(int bits) {
		String b = Integer.toBinaryString(bits);
		int n = b.length();
		if (n < 32) {
			int nz = 32 - n;
			for (int i = 0; i < nz; i++) {
                b = "0" + b;
            }
		}
		return b.substring(0, 8) + "." + b.substring(8, 16) + "." + b.substring(16, 24) + "." + b.substring(24, 32);
	}
	public static String toHexDotted(int address) {
       	String h = Integer.toHexString(address);
       	// we need to fill the 0's
       	int n = h.length();
       	if (n < 8) {
       		int nz = 8 - n;
       		for(int i = 0; i < nz; i++)
       			h = "0" + h;
       	}
       	return h.substring(0, 2) + "." + h.substring(2, 4) + "." + h.substring(4, 6) + "." + h.substring(6, 8);
	}
	/**
	 * Converts dotted decimal to dotted binary and dotted hex. A parse failure becomes one error
	 * line.
	 */
	private void showDecimalIp(String ip) {
		int a;
       	try {
           	a = parseDottedIp(ip);
       	} catch (Exception e) {
            appendOutput("Error, bad IP: " + e.getMessage());
            return;
       	}
       	appendOutput("Binary IP: " + toBinaryDotted(a));
       	appendOutput("Hex IP: " + toHexDotted(a));
    }
	private void showBinaryIp(String ip) {
		if (ip.length() < 32) {
            appendOutput("Error, bad IP, not long enough (<32).");
            return;
		}
        // try to convert
        try {
            String s1 = ip.substring(0, 8);
            String s2 = ip.substring(9, 17);
            String s3 = ip.substring(18, 26);
            String s4 = ip.substring(27, 35);
            int zz1 = Integer.parseInt(s1, 2);
            long z1 = zz1;
            int zz2 = Integer.parseInt(s2, 2);
            long z2 = zz2;
            int zz3 = Integer.parseInt(s3, 2);
            long z3 = zz3;
            int zz4 = Integer.parseInt(s4, 2);
            long z4 = zz4;
            String ip_new = z1+"."+z2+"."+z3+"."+z4;
            appendOutput("Decimal IP: " + ip_new);
            // The decimal text is parsed again so the shared hex formatter can be used. Eight
            // binary digits never exceed 255, so that parse cannot fail on range.
            appendOutput("Hex IP: " + toHexDotted(parseDottedIp(ip_new)));
        } catch(NumberFormatException ne) {
            appendOutput("IP error: " + ne.getMessage());
        } catch(StringIndexOutOfBoundsException se) {
            appendOutput("IP error: " + se.getMessage());
        } catch(Exception e) {
            appendOutput("IP error: " + e.getMessage());
        }
    }
	private void showHexIp(String ip) {
		if (ip.length() < 11) {
            appendOutput("Error, bad IP, not long enough (<11).");
            return;
		}
		try {
			String s1 = ip.substring(0, 2);
			String s2 = ip.substring(3, 5);
			String s3 = ip.substring(6, 8);
			String s4 = ip.substring(9, 11);
			int zz1 = Integer.parseInt(s1, 16);
			long z1 = zz1;
			int zz2 = Integer.parseInt(s2, 16);
			long z2 = zz2;
			int zz3 = Integer.parseInt(s3, 16);
			long z3 = zz3;
			int zz4 = Integer.parseInt(s4, 16);
			long z4 = zz4;
			String ip_new = z1+"."+z2+"."+z3+"."+z4;
			appendOutput("Decimal IP: " + ip_new);
			// Two hex digits are at most 255, so the decimal text always passes parseDottedIp
			// before it is formatted as binary.
			appendOutput("Binary IP: " + toBinaryDotted(parseDottedIp(ip_new)));
		} catch(NumberFormatException ne) {
			appendOutput("IP error: " + ne.getMessage());
		} catch(StringIndexOutOfBoundsException se) {
			appendOutput("IP error: " + se.getMessage());
		} catch(Exception e) {
			appendOutput("IP error: " + e.getMessage());
		}
	}

}
