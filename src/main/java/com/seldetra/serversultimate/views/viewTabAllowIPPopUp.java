/*
 * Edits one allowed-IP rule on its own screen. onCreate reads the rule, its server and the app
 * settings from the launching intent's extras, builds a scrolling form, and fills each widget from
 * the rule's stored values. The Save menu item and the back and home paths all run validate, which
 * returns true when input is rejected, and then save, which writes the widget values back into the
 * same rule object and returns it as the activity result. hasChanges compares the widgets with
 * that object, so confirmClose can ask before edits are dropped.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

public class viewTabAllowIPPopUp extends androidx.appcompat.app.AppCompatActivity {
	
	ViewFactory viewFactory = new ViewFactory();
	
	/**
	 * These three objects are filled from the intent in onCreate and replaced with new defaults
	 * when absent, so code after onCreate's fallbacks can read them without null checks.
	 */
	DataSaveServers serverData = null;
	DataSaveSettings settings = null;
	DataSaveServersAllowedIP allowedIp = null;
	
	/**
	 * actionLabels and actionValues are parallel arrays: a spinner position indexes both, so the
	 * label shown at position i is stored as actionValues[i].
	 */
	String[] actionLabels;
	String[] actionValues;
	
	EditText ipEdit;
	Spinner actionSpinner;
	CheckBox emailCheck;
	EditText emailEdit;
	TextView emailHint;
	CheckBox smsCheck;
	EditText smsEdit;
	TextView smsHint;
	CheckBox notifCheck;
	CheckBox vibrateCheck;
	CheckBox toastCheck;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
		// Any failure while reading extras, such as a failed cast, is swallowed, and the null
		// fallbacks below supply defaults.
		try {
	        if (getIntent().getExtras()!=null) {
	    		allowedIp = (DataSaveServersAllowedIP)getIntent().getExtras().getSerializable("_DataSaveServersAllowedIP");
	    		DataSaveServers serverData2 = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
	    		serverData = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
	    		settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
	    	}
        	
        } catch(Exception ex) {}

        if(serverData==null) { serverData = new DataSaveServers(); }
        if(settings==null) { settings = new DataSaveSettings(); }
        // A new rule inherits the server type from serverData, so serverData must be resolved
        // before this point.
        if(allowedIp==null) {
            allowedIp = new DataSaveServersAllowedIP();
            allowedIp.general_servertype = serverData.general_servertype;
        }

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Add IP");

		LinearLayout mainLayout = viewFactory.createVerticalLayout(this);

		ScrollView scrollView = viewFactory.createScrollView(this);
		LinearLayout scrollLayout = viewFactory.createVerticalLayout(this);
		scrollLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        scrollView.addView(scrollLayout);
		mainLayout.addView(scrollView);
		
		LinearLayout innerMain = viewFactory.createVerticalLayout(this);
        innerMain.addView(mainLayout);
		
		scrollLayout.addView(viewFactory.createSectionHeader(this, "IP"));
        // For servers of type "smbnative1" the range hint is left out, and the help button below
        // is also hidden for them and for "webnative1".
        if(!serverData.general_servertype.equals("smbnative1")) { scrollLayout.addView(viewFactory.createTextView(this, "Enter an IP or a range below."));}
		ipEdit = viewFactory.createEditText(this, allowedIp.general_ip);
		scrollLayout.addView(ipEdit);
		
		Button helpBtn = viewFactory.createWeightedButton(this);
		helpBtn.setText("Help");
		helpBtn.setOnClickListener(new HelpClickListener());
		if(!serverData.general_servertype.equals("smbnative1") && !serverData.general_servertype.equals("webnative1")) { scrollLayout.addView(helpBtn); }
		scrollLayout.addView(viewFactory.createSpacer(this));

		scrollLayout.addView(viewFactory.createSectionHeader(this, "Action"));
		scrollLayout.addView(viewFactory.createTextView(this, "What should be done with the above mentioned IP."));
		actionSpinner = new Spinner(this);
		
		actionLabels = new String[] {"Only allow", "Block", "Do nothing"};
		actionValues = new String[] {"onlyallow", "block", "donothing"};
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(viewTabAllowIPPopUp.this, android.R.layout.simple_spinner_item, actionLabels);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionSpinner.setAdapter(spinnerArrayAdapter);
		scrollLayout.addView(actionSpinner);
		// Fires when the user picks an action and checks it against every other rule on the same
		// server.
		actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The spinner reports its starting selection once on first layout; that call is skipped.
			boolean initialSelectionReported = false;
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				if(!initialSelectionReported) { initialSelectionReported = true; return; }
				// Warn when another rule already uses the opposite action
				boolean allow = false;
				// Rules are matched by general_uniqueid, so the rule being edited is skipped when
				// it already sits in the list. Example: another rule holds "block" and the user
				// picks position 0 ("onlyallow"). The values differ and neither is "donothing", so
				// allow becomes true and the 'Blocked' notice is shown. Picking "Do nothing" never
				// warns.
				for (DataSaveServersAllowedIP elementnar: serverData.general_data_allowedip) {
					if(!elementnar.general_uniqueid.equals(allowedIp.general_uniqueid)) {
						if(!actionValues[position].equals(elementnar.general_allowblockip) && !actionValues[position].equals("donothing") && !elementnar.general_allowblockip.equals("donothing")) { allow = true; }
					}
				}
				// Only positions 0 and 1 have a message. The flag means a conflicting rule exists,
				// not that the choice is permitted.
				if(allow) {
					if(position==0) {
						NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Information", "There already has been added an IP which has the action 'Blocked', so by selecting this option that rule is not necessary since only this IP is allowed.");
					} else if(position==1) {
						NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Information", "There already has been added an IP which has the action 'Only allow' so all other IP's besided that one are blocked automatically, so you don't need to specify a blocked IP here.");
					}
				}
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) { }
	    });
		// Preselects the stored action by value. For "block" the loop stops at index 1. An unknown
		// or missing value matches nothing and leaves the spinner at its first entry.
		for (int xx=0; xx<actionValues.length; xx++) {
            if(actionValues[xx].equals(allowedIp.general_allowblockip)) {
	            actionSpinner.setSelection(xx);
                break;
            }
        }
		
		emailCheck = viewFactory.createCheckBox(this, "Email when IP connects", allowedIp.general_emailconnip);
		emailCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
	        @Override
	        public void onCheckedChanged(CompoundButton arg0, boolean arg1)
	        {
				// Checking the box reveals the address field and warns when email sending is off
				// in settings. The rule's value is not changed until save.
				if(arg1) { emailHint.setVisibility(View.VISIBLE); emailEdit.setVisibility(View.VISIBLE); if(!settings.settings_email_enable) { NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Information", "You havn't enabled the sending of email on the settings page of this app. The sending of email will not work till you enable it manually."); }}
				else { emailHint.setVisibility(View.GONE); emailEdit.setVisibility(View.GONE); }
	        }
	    });
		emailHint = viewFactory.createTextView(this, "Fill in multiple emails seperated with ';'");
		emailEdit = viewFactory.createEditText(this, allowedIp.general_emailconnip_data);
		// Sets the starting visibility to match the stored flag, since the listener only reacts to
		// later toggles.
		if(!allowedIp.general_emailconnip) { emailHint.setVisibility(View.GONE); emailEdit.setVisibility(View.GONE); }

		smsCheck = viewFactory.createCheckBox(this, "SMS when IP connects", allowedIp.general_smsconnip);
		smsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
	        @Override
	        public void onCheckedChanged(CompoundButton arg0, boolean arg1)
	        {
				if(arg1) { smsHint.setVisibility(View.VISIBLE); smsEdit.setVisibility(View.VISIBLE); if(!settings.settings_sms_enable) { NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Information", "You havn't enabled the sending of sms on the settings page of this app. The sending of sms will not work till you enable it manually."); }}
				else { smsHint.setVisibility(View.GONE); smsEdit.setVisibility(View.GONE); }
	        }
	    });
		smsHint = viewFactory.createTextView(this, "Fill in multiple numbers seperated with ';'");
		smsEdit = viewFactory.createEditText(this, allowedIp.general_smsconnip_data);
		if(!allowedIp.general_smsconnip) { smsHint.setVisibility(View.GONE); smsEdit.setVisibility(View.GONE); }

		notifCheck = viewFactory.createCheckBox(this, "Notify when IP connects", allowedIp.general_notifconnip);
		vibrateCheck = viewFactory.createCheckBox(this, "Vibrate when IP connects", allowedIp.general_vibrconnip);
		toastCheck = viewFactory.createCheckBox(this, "Show toast when IP connects", allowedIp.general_toastconnip);

		// Notification widgets are always built and read by save and hasChanges, but for
		// "webnative1" servers they are never attached. Their stored values then pass through
		// unchanged.
		if(!serverData.general_servertype.equals("webnative1")) {
			scrollLayout.addView(viewFactory.createSpacer(this));

			scrollLayout.addView(viewFactory.createSectionHeader(this, "Notifications"));
			scrollLayout.addView(emailCheck);
			scrollLayout.addView(emailHint);
			scrollLayout.addView(emailEdit);
			scrollLayout.addView(smsCheck);
			scrollLayout.addView(smsHint);
			scrollLayout.addView(smsEdit);
			scrollLayout.addView(notifCheck);
			scrollLayout.addView(vibrateCheck);
			scrollLayout.addView(toastCheck);
		}
		
		// innerMain wraps mainLayout, which holds the scroll view, so the whole form becomes the
		// content.
		setContentView(innerMain);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 13 is the id that onOptionsItemSelected checks for Save.
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), 5);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       	if(item.getItemId()==13) {
    		// validate returns true on failure, so save runs only when the input passed.
    		if(!validate()) { save(); }
    	} else if (item.getItemId() == android.R.id.home) {
			confirmClose();
        } else {
			return super.onOptionsItemSelected(item);
		}
    	return true;
    }

    /**
     * Returns true when the input is rejected, after an alert has been shown. Checks stop at the
     * first failure: an empty IP, then an empty email list while email is checked, then an empty
     * number list while SMS is checked. Whitespace-only input counts as empty because of trim.
     */
    public boolean validate() {
		try {
			if(ipEdit.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Error", "Please enter an IP.");
				return true;
			}
			
			if(emailCheck.isChecked() && emailEdit.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Error", "You need to add at least one email.");
				return true;
			}
			
			if(smsCheck.isChecked() && smsEdit.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Error", "You need to add at least one number.");
				return true;
			}
			
		} catch(Exception e) { NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Error", "An error occured during the validation: " + e.getMessage()); return true; }
		return false;
    }

    /**
     * Writes every widget into the rule object received in onCreate, not into a copy, and sends it
     * back under the same key it arrived with. On any exception the activity stays open and shows
     * the error.
     */
    public void save() {
    	try {
    		allowedIp.general_ip = ipEdit.getText().toString().trim();
    		// Turns the spinner position back into its stored value through the parallel arrays.
    		allowedIp.general_allowblockip = actionValues[actionSpinner.getSelectedItemPosition()];
    		allowedIp.general_emailconnip = emailCheck.isChecked();
    		allowedIp.general_emailconnip_data = emailEdit.getText().toString().trim();
    		allowedIp.general_smsconnip = smsCheck.isChecked();
    		allowedIp.general_smsconnip_data = smsEdit.getText().toString().trim();
    		allowedIp.general_notifconnip = notifCheck.isChecked();
    		allowedIp.general_vibrconnip = vibrateCheck.isChecked();
    		allowedIp.general_toastconnip = toastCheck.isChecked();

			// The caller gets RESULT_OK with the edited rule; both close paths in confirmClose
			// give RESULT_CANCELED with no data.
			Intent result = new Intent();
			result.putExtra("_DataSaveServersAllowedIP", allowedIp);
			setResult(RESULT_OK, result);
			finish();
       } catch(Exception e) {
    	   NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Error", "An error occured during the saving: " + e.getMessage());
       }
    }

    /**
     * Returns true at the first field that differs from the rule object, comparing text after
     * trimming, so added spaces alone do not count as a change.
     */
    public boolean hasChanges() {
    	try {
    		if(!ipEdit.getText().toString().trim().equals( allowedIp.general_ip )) { return true; }
    		// A stored action that matched no spinner entry still differs from the preselected
    		// first value, so such a rule reports a change even when untouched.
    		if(!actionValues[actionSpinner.getSelectedItemPosition()].equals( allowedIp.general_allowblockip)) { return true; }
    		if(emailCheck.isChecked() != allowedIp.general_emailconnip) { return true; }
    		if(!emailEdit.getText().toString().trim().equals( allowedIp.general_emailconnip_data )) { return true; }
    		if(smsCheck.isChecked() != allowedIp.general_smsconnip) { return true; }
    		if(!smsEdit.getText().toString().trim().equals( allowedIp.general_smsconnip_data )) { return true; }
    		if(notifCheck.isChecked() != allowedIp.general_notifconnip) { return true; }
    		if(vibrateCheck.isChecked() != allowedIp.general_vibrconnip) { return true; }
    		if(toastCheck.isChecked() != allowedIp.general_toastconnip) { return true; }
    	} catch(Exception e) {}
		return false;
    }
	
	@Override
	public void onBackPressed() {
		// Back is routed through the same confirmation as the toolbar home button.
		confirmClose();
    }

    public void confirmClose() {
    	// Unchanged forms close at once. Otherwise the dialog offers Save, which still goes
    	// through validate and keeps the screen open if input is rejected, or Disregard.
    	if(hasChanges()) {
    		new AlertDialog.Builder(viewTabAllowIPPopUp.this)
		        .setTitle("Save")
		        .setMessage("Do you want to save or disregard all the made changes and close?")
		        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	if(!validate()) { save(); }
		            }
		         })
		        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Shows a fixed text with examples of the IP formats: single, semicolon list, range, wildcard,
     * CIDR and IPv6. The parsing itself is not done on this screen.
     */
    final class HelpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            NetworkUtils.showAlert(viewTabAllowIPPopUp.this, "Information", "You can add a single IP like this:"+"\n\n"+"192.168.1.42"+"\n\nOr add multiple like this:"+"\n\n"+"192.168.1.40;192.168.1.41;192.168.1.42"+"\n\nOr you can add a range like this:"+"\n\n"+"192.168.1.20-192.168.1.60"+"\n\nOr you can use a * for all options like this:"+"\n\n"+"192.168.*.2"+"\n\nOr you can add a CIDR range like this:"+"\n\n"+"192.168.1.0/24"+"\n\nIPv6 is also supported if your Android version supports it, just give it a try!");
        }
    }

}
