/*
 * Lets the user edit one server start/stop rule: the trigger (WIFI connect or disconnect, incoming
 * call, power connect or disconnect, or a cron-style schedule), its matching fields and the action
 * to run. The rule, the server record holding all existing rules, connection info and settings
 * arrive as serializable intent extras in onCreate, which fills defaults and then builds every
 * view in code from the rule's current values. Saving first runs validateRule against the server's
 * other rules and only then copies the screen back into the rule with saveRule and returns it.
 * Back, the home arrow and Save all go through these two checks, and the WIFI picker fills the
 * network field from a scan list.
 */
package com.seldetra.serversultimate.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Predictor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result is RESULT_OK with the edited rule under the same extra key it arrived with, or
 * RESULT_CANCELED with no data. No layout resource is used: every section is assembled from
 * ViewFactory calls and plain Spinners.
 */
public class viewTabStartStopPopUp extends AppCompatActivity {

	/**
	 * Builds the layouts, headers, text fields, checkboxes, spinners and buttons that make up the
	 * screen.
	 */
	final ViewFactory viewFactory = new ViewFactory();
    /**
     * Supplies the network picker's dialog, its list view, the parallel ssids and bssids lists,
     * and the receiver that the picker's handlers unregister.
     */
    final ServerBrowser wifiScanner = new ServerBrowser();
	
    /**
     * Only passed on to the picker dialog.
     */
    DataSaveServers connectInfo = null;
    /**
     * Its general_data_startstop list holds the rules checked for duplicates and overlapping
     * schedules, and it gives a new rule its server type.
     */
    DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * The rule being edited; the setup methods read its fields to prefill the views, and saveRule
	 * writes the screen back into this same object.
	 */
	DataSaveServersStartStop ruleData =  null;
	   
	/**
	 * Each Spinner below has a labels array for display and a values array for storage, indexed in
	 * parallel. Validation, change detection and saving look up values[getSelectedItemPosition()],
	 * so the two arrays must keep the same length and order.
	 */
	Spinner typeSpinner; 
	String[] typeLabels;
	String[] typeValues;
	LinearLayout wifiLayout;
	EditText wifiNetworkField;
	Spinner wifiOnSpinner; 
	String[] wifiOnLabels;
	String[] wifiOnValues;
	Spinner wifiActionSpinner; 
	String[] wifiActionLabels;
	String[] wifiActionValues;
	LinearLayout smsLayout;
	CheckBox smsMatchLowercaseBox;
	EditText smsFromField;
	EditText smsBodyField;
	CheckBox smsDeleteBox;
	Spinner smsActionSpinner; 
	String[] smsActionLabels;
	String[] smsActionValues;
	LinearLayout callLayout;
	EditText callFromField;
	Spinner callActionSpinner; 
	String[] callActionLabels;
	String[] callActionValues;
	LinearLayout powerLayout;
	Spinner powerSpinner; 
	String[] powerLabels;
	String[] powerValues;
	Spinner powerActionSpinner; 
	String[] powerActionLabels;
	String[] powerActionValues;
	LinearLayout cronjobLayout;
	EditText cronjobRuleField;
	Spinner cronjobActionSpinner;
	String[] cronjobActionLabels;
	String[] cronjobActionValues;
	
	/**
	 * Goes from 0 to 1 on the first type-selection callback and never changes again, so only that
	 * one callback is ignored.
	 */
	int setupDoneCounter = 0;

    /**
     * The network picker currently on screen, kept so the list, Refresh and Close handlers can
     * dismiss it.
     */
    AlertDialog pickerDialog = null;

    /**
     * Reused for the SSID/BSSID chooser; its entries are rewritten on every list tap.
     */
    String[] ssidOptions = new String[] {"SSID",  "BSSID" };
    /**
     * Position tapped in the scan list, stored so the later chooser callback can index ssids and
     * bssids with it.
     */
    int selectedNetworkIndex=0;
	
	/**
	 * Returns true when the rule is rejected, always after showing an alert, and false when it may
	 * be saved. Only the selected type is checked. Every duplicate search skips the entry whose
	 * unique id equals ruleData's, so re-saving an unchanged existing rule does not clash with
	 * itself. Any exception thrown on the way also counts as a rejection.
	 */
	public boolean validateRule() { 
		try {
			
			// The selected type is re-read from the spinner on each comparison, so it always
			// reflects the current screen.
			if(typeValues[typeSpinner.getSelectedItemPosition()].equals("wifi")) {
				// error if no SSID or BSSID is given
				if(wifiNetworkField.getText().toString().trim().equals("")) { 
					NetworkUtils.showAlert(this, "Error", "Please enter a WIFI SSID or BSSID."); 
					return true;
				}
				// error if another rule has a matching type and a matching network and matching on/off
				boolean double_rule = false;
				// Two WIFI rules clash when both the trimmed network text, compared
				// case-sensitively, and the connect/disconnect choice match. The action is not
				// compared, so the same network and event with a different action is still
				// refused.
				for(DataSaveServersStartStop item : servers.general_data_startstop) {
					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && item.general_wifi_wifinetwork.equals(wifiNetworkField.getText().toString().trim()) && item.general_wifi_onconndisconn.equals(wifiOnValues[wifiOnSpinner.getSelectedItemPosition()])) {
						double_rule = true;
					};
				};
				if(double_rule) {
					NetworkUtils.showAlert(this, "Error", "You already have a rule like this."); 
					return true;
				};
			} else if(typeValues[typeSpinner.getSelectedItemPosition()].equals("sms")) {
				// error if another rule has a matching type and a matching from and a matching body and matching lowercase
				boolean double_rule = false;
				for(DataSaveServersStartStop item : servers.general_data_startstop) {
					// A text rule clashes only when the sender text, the body text and the
					// lowercase flag all match exactly.
					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && item.general_sms_contains_from.equals(smsFromField.getText().toString().trim()) && item.general_sms_contains_body.equals(smsBodyField.getText().toString().trim()) && item.general_sms_matchonlowercase==smsMatchLowercaseBox.isChecked()) {
						double_rule = true;
					};
				};
				if(double_rule) {
					NetworkUtils.showAlert(this, "Error", "You already have a rule like this."); 
					return true;
				};
			} else if(typeValues[typeSpinner.getSelectedItemPosition()].equals("call")) {
				// error if another rule has a matching type and a matching from
				boolean double_rule = false;
				for(DataSaveServersStartStop item : servers.general_data_startstop) {
					// A call rule clashes on the number text alone, so an empty number clashes
					// with any other call rule whose number is also empty.
					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && item.general_call_contains_from.equals(callFromField.getText().toString().trim())) {
						double_rule = true;
					};
				};
				if(double_rule) {
					NetworkUtils.showAlert(this, "Error", "You already have a rule like this."); 
					return true;
				};
			} else if(typeValues[typeSpinner.getSelectedItemPosition()].equals("power")) {
				// error if another rule has a matching type and matching on/off
				boolean double_rule = false;
				for(DataSaveServersStartStop item : servers.general_data_startstop) {
					// Only one rule per power event is allowed, whatever its action.
					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && item.general_power_onconndisconn.equals(powerValues[powerSpinner.getSelectedItemPosition()])) {
						double_rule = true;
					};
				};
				if(double_rule) {
					NetworkUtils.showAlert(this, "Error", "You already have a rule like this."); 
					return true;
				};
			} else if(typeValues[typeSpinner.getSelectedItemPosition()].equals("cronjob")) {
				// error if no cronjob rule is given
				if(cronjobRuleField.getText().toString().trim().equals("")) { 
					NetworkUtils.showAlert(this, "Error", "Please enter a cronjob rule."); 
					return true;
				}
				
				// error if the format is invalid
				try { SchedulingPattern cp = new SchedulingPattern(cronjobRuleField.getText().toString().trim()); } catch(Exception e) { NetworkUtils.showAlert(this, "Error", "Cronjob format error: " + e.getMessage()); return true; };
				
				// error if one of the next 100 dates of a rule is the same as a date of another rule
				String error_message = "";
				boolean error_todb = false;
				Map<String, String> extra = new HashMap();
				
				// first this one
				Predictor cp = new Predictor(cronjobRuleField.getText().toString().trim());
				for(int i=0; i<100; i++) {
					Date date = cp.nextMatchingDate();
					// Formatting to whole seconds means two predictions match only when they fall
					// on exactly the same second.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    String formattedDate = sdf.format(date);
				    if(extra.get(formattedDate)!=null) {
						error_message = "'" + cronjobRuleField.getText().toString().trim() + "' and '" + extra.get(formattedDate) + "' match on '" + formattedDate + "'";
						error_todb = true;
					} else {
						extra.put(formattedDate, cronjobRuleField.getText().toString().trim());
					}
					
					// Stops at the first collision so error_message keeps the first pair found.
					if(error_todb) { break; };
				};
				
				// then all others
				boolean double_rule = false;
				// Existing cronjob rules are checked in two ways: identical rule text gives the
				// duplicate error, and otherwise their first 100 times are merged into the same
				// map. Only a time that one of them shares with the edited rule rejects the
				// save.
				for(DataSaveServersStartStop item : servers.general_data_startstop) {

					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && item.general_cronjob_rule.equals(cronjobRuleField.getText().toString().trim())) {
						double_rule = true;
					};

					if(!item.general_uniqueid.equals(ruleData.general_uniqueid) && item.general_type.equals(typeValues[typeSpinner.getSelectedItemPosition()]) && !error_todb) {
						cp = new Predictor(item.general_cronjob_rule);
						for(int i=0; i<100; i++) {
							Date date = cp.nextMatchingDate();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    String formattedDate = sdf.format(date);
						    if(extra.get(formattedDate)!=null && extra.get(formattedDate).equals(cronjobRuleField.getText().toString().trim())) {
								error_message = "'" + item.general_cronjob_rule + "' and '" + extra.get(formattedDate) + "' match on '" + formattedDate + "'";
								error_todb = true;
							} else {
								extra.put(formattedDate, item.general_cronjob_rule);
							}
							
							if(error_todb) { break; };
						};
					};
				}
				
				// An identical rule is reported before an overlap, even when both were found.
				if(double_rule) {
					NetworkUtils.showAlert(this, "Error", "You already have a cronjob rule like this."); 
					return true;
				};
				
				if(error_todb) {
					NetworkUtils.showAlert(this, "Error", "Another cronjob rule has the same overlapping date. " + error_message); 
					return true;
				};
			}; 
		} catch(Exception e) { 
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage()); 
			return true; 
		}; 
		// Reaching here means no check in the selected type's branch failed.
		return false;
	};
	
	/**
	 * Compares every field of every section with ruleData, not only the visible section, so an
	 * edit made under a type that is now hidden still counts. Text is trimmed the same way
	 * saveRule trims it, so added surrounding spaces alone are not a change. Checking stops at the
	 * first difference. If an exception is thrown, returnval stays false and confirmClose closes
	 * without asking.
	 */
	public boolean hasUnsavedChanges() { 
		boolean returnval = false;
		try {
			if(!typeValues[typeSpinner.getSelectedItemPosition()].equals(ruleData.general_type)) { returnval = true; }
			else if(!wifiNetworkField.getText().toString().trim().equals(ruleData.general_wifi_wifinetwork)) { returnval = true; }
			else if(!wifiOnValues[wifiOnSpinner.getSelectedItemPosition()].equals(ruleData.general_wifi_onconndisconn)) { returnval = true; }
			else if(!wifiActionValues[wifiActionSpinner.getSelectedItemPosition()].equals(ruleData.general_wifi_dostartstop)) { returnval = true; }
			else if(!smsBodyField.getText().toString().trim().equals(ruleData.general_sms_contains_body)) { returnval = true; }
			else if(!smsFromField.getText().toString().trim().equals(ruleData.general_sms_contains_from)) { returnval = true; }
			else if(smsDeleteBox.isChecked()!=ruleData.general_sms_deletefromphone) { returnval = true; }
			else if(smsMatchLowercaseBox.isChecked()!=ruleData.general_sms_matchonlowercase) { returnval = true; }
			else if(!smsActionValues[smsActionSpinner.getSelectedItemPosition()].equals(ruleData.general_sms_dostartstop)) { returnval = true; }
			else if(!callFromField.getText().toString().trim().equals(ruleData.general_call_contains_from)) { returnval = true; }
			else if(!callActionValues[callActionSpinner.getSelectedItemPosition()].equals(ruleData.general_call_dostartstop)) { returnval = true; }
			else if(!powerValues[powerSpinner.getSelectedItemPosition()].equals(ruleData.general_power_onconndisconn)) { returnval = true; }
			else if(!powerActionValues[powerActionSpinner.getSelectedItemPosition()].equals(ruleData.general_power_dostartstop)) { returnval = true; }
			else if(!cronjobRuleField.getText().toString().trim().equals(ruleData.general_cronjob_rule)) { returnval = true; }
			else if(!cronjobActionValues[cronjobActionSpinner.getSelectedItemPosition()].equals(ruleData.general_cronjob_dostartstop)) { returnval = true; }
		} catch(Exception ex) {};
		return returnval; 
	};

	/**
	 * The hardware back button takes the same save-or-discard path as the home arrow.
	 */
	@Override public void onBackPressed() {
		confirmClose();
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is already in effect when the window is
		// created.
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        try {
        	// A missing or wrongly typed extra leaves its field null, because the cast exception
        	// is swallowed; the defaults below then take over.
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		ruleData = (DataSaveServersStartStop) extras.getSerializable("_DataSaveServersStartStop");
        		connectInfo = (DataSaveServers) extras.getSerializable("_DataSaveServersConnectInfo");
        		servers = (DataSaveServers) extras.getSerializable("_DataSaveServers");
        		settings = (DataSaveSettings) extras.getSerializable("_DataSaveSettings");
        	} 
        } catch(Exception ex) {};
        
        // These defaults must be in place before the setup methods run, since they read ruleData
        // fields directly. A brand-new rule copies the server type from the server record.
        if(servers==null) { servers = new DataSaveServers(); }; 
		if(settings==null) { settings = new DataSaveSettings(); };
		if(ruleData==null) { ruleData = new DataSaveServersStartStop(); ruleData.general_servertype = servers.general_servertype; };

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Add Rule");
         
        // Nesting is outer column, then scroll view, then padded column newLayoutB, which receives
        // every header, field and section.
        LinearLayout newLayoutA = viewFactory.createVerticalLayout(this);
        ScrollView newScrollView = viewFactory.createScrollView(this);
        LinearLayout newLayoutB = viewFactory.createVerticalLayout(this); 
        // Adds 10dp of side padding, converted to pixels for this screen's density.
        newLayoutB.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        newScrollView.addView(newLayoutB);
        
        newLayoutA.addView(newScrollView);

        LinearLayout newLayout = viewFactory.createVerticalLayout(this);
        newLayout.addView(newLayoutA);
          

			// The five section layouts are created before the type listener and the visibility
			// block, because both reference them.
			wifiLayout = viewFactory.createVerticalLayout(this);  
			smsLayout = viewFactory.createVerticalLayout(this);  
			callLayout = viewFactory.createVerticalLayout(this);  
			powerLayout = viewFactory.createVerticalLayout(this);  
			cronjobLayout = viewFactory.createVerticalLayout(this);  
			  
			// Spinner order follows these arrays; position 0 is what stays selected when the
			// stored type matches none of the values.
			typeLabels = new String[] { "WIFI", "Call", "Power", "Cronjob", };
			typeValues = new String[] { "wifi", "call", "power", "cronjob", };
			newLayoutB.addView(viewFactory.createSectionHeader(this, "Type"));
			this.typeSpinner = viewFactory.createSpinner(this, typeLabels);
			newLayoutB.addView(typeSpinner); 
			// Shows the section for the newly chosen type and hides the other four.
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(android.widget.AdapterView<?> arg0, android.view.View arg1, int arg2,	long arg3) {
					
					// skip the first call
					if( setupDoneCounter == 0 ) {
						setupDoneCounter++;
						return;
					};

					if(typeValues[arg2].equals("wifi")) {
						wifiLayout.setVisibility(View.VISIBLE);
						smsLayout.setVisibility(View.GONE);
						callLayout.setVisibility(View.GONE);
						powerLayout.setVisibility(View.GONE);
						cronjobLayout.setVisibility(View.GONE);
					} else if(typeValues[arg2].equals("sms")) {
						wifiLayout.setVisibility(View.GONE);
						smsLayout.setVisibility(View.VISIBLE);
						callLayout.setVisibility(View.GONE);
						powerLayout.setVisibility(View.GONE);
						cronjobLayout.setVisibility(View.GONE);
					} else if(typeValues[arg2].equals("call")) {
						wifiLayout.setVisibility(View.GONE);
						smsLayout.setVisibility(View.GONE);
						callLayout.setVisibility(View.VISIBLE);
						powerLayout.setVisibility(View.GONE);
						cronjobLayout.setVisibility(View.GONE);
					} else if(typeValues[arg2].equals("power")) {
						wifiLayout.setVisibility(View.GONE);
						smsLayout.setVisibility(View.GONE);
						callLayout.setVisibility(View.GONE);
						powerLayout.setVisibility(View.VISIBLE);
						cronjobLayout.setVisibility(View.GONE);
					} else if(typeValues[arg2].equals("cronjob")) {
						wifiLayout.setVisibility(View.GONE);
						smsLayout.setVisibility(View.GONE);
						callLayout.setVisibility(View.GONE);
						powerLayout.setVisibility(View.GONE);
						cronjobLayout.setVisibility(View.VISIBLE);					
					};
					return;
				};	@Override public void onNothingSelected(android.widget.AdapterView<?> arg0) {
				};
			});
			
			// Moves the spinner to the stored type; if no value matches, it stays at position 0.
			for(int i2 = 0; i2<typeValues.length; i2++) { if(typeValues[i2].equals(this.ruleData.general_type)) { typeSpinner.setSelection(i2); break; } };
			
			newLayoutB.addView(viewFactory.createSpacer(this));

			// standard hide all except the needed
			if(ruleData.general_type.equals("wifi")) {
				smsLayout.setVisibility(View.GONE);
				callLayout.setVisibility(View.GONE);
				powerLayout.setVisibility(View.GONE);
				cronjobLayout.setVisibility(View.GONE);
			} else if(ruleData.general_type.equals("sms")) {
				wifiLayout.setVisibility(View.GONE);
				callLayout.setVisibility(View.GONE);
				powerLayout.setVisibility(View.GONE);
				cronjobLayout.setVisibility(View.GONE);
			} else if(ruleData.general_type.equals("call")) {
				wifiLayout.setVisibility(View.GONE);
				smsLayout.setVisibility(View.GONE);
				powerLayout.setVisibility(View.GONE);
				cronjobLayout.setVisibility(View.GONE);
			} else if(ruleData.general_type.equals("power")) {
				wifiLayout.setVisibility(View.GONE);
				smsLayout.setVisibility(View.GONE);
				callLayout.setVisibility(View.GONE);
				cronjobLayout.setVisibility(View.GONE);
			} else if(ruleData.general_type.equals("cronjob")) {
				wifiLayout.setVisibility(View.GONE);
				smsLayout.setVisibility(View.GONE);
				callLayout.setVisibility(View.GONE);
				powerLayout.setVisibility(View.GONE);
			};
			
			// The setup methods run after ruleData is final, because each one prefills its views
			// from it. The order of the addView calls below, not the order of these calls, sets
			// the on-screen order of the sections.
			setupCronjobFields();
			setupPowerFields();
			setupCallFields();
			setupSmsFields();
			setupWifiFields();

			newLayoutB.addView(wifiLayout);
			newLayoutB.addView(smsLayout);
			newLayoutB.addView(callLayout);
			newLayoutB.addView(powerLayout);
			newLayoutB.addView(cronjobLayout);

        // The finished tree is attached last, so the whole screen appears at once.
        setContentView(newLayout);

    };
    
    /**
     * Adds the single Save action; its id must match the one onOptionsItemSelected checks.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu_action) {
        MenuItemCompat.setShowAsAction(menu_action.add(0, MENU_ITEM_SAVE, 0, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_save_dark), 5);
        return true;
    };

	/**
	 * Save writes only when validateRule reports no problem; otherwise the alert from validation
	 * is left showing and editing continues.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_ITEM_SAVE) { 
			if(!validateRule()) { saveRule() ;}
		} else if(item.getItemId() == android.R.id.home) {
			confirmClose();
		} else { return super.onOptionsItemSelected(item); };
		return true;
	}; 

	/**
	 * Item id shared by menu creation and click handling.
	 */
	private final static int MENU_ITEM_SAVE = 13;

	/**
	 * Copies every section's values into ruleData, whatever the selected type, so the returned
	 * rule also carries values for the hidden sections. Text fields are stored trimmed. If an
	 * assignment throws, the fields already copied stay changed on ruleData and the activity stays
	 * open with an error alert.
	 */
	public void saveRule() {
		try {
			ruleData.general_type = typeValues[typeSpinner.getSelectedItemPosition()];
			ruleData.general_wifi_wifinetwork = wifiNetworkField.getText().toString().trim();
			ruleData.general_wifi_onconndisconn = wifiOnValues[wifiOnSpinner.getSelectedItemPosition()];
			ruleData.general_wifi_dostartstop = wifiActionValues[wifiActionSpinner.getSelectedItemPosition()];
			ruleData.general_sms_contains_body = smsBodyField.getText().toString().trim();
			ruleData.general_sms_contains_from = smsFromField.getText().toString().trim();
			ruleData.general_sms_deletefromphone = smsDeleteBox.isChecked();
			ruleData.general_sms_matchonlowercase = smsMatchLowercaseBox.isChecked();
			ruleData.general_sms_dostartstop = smsActionValues[smsActionSpinner.getSelectedItemPosition()];
			ruleData.general_call_contains_from = callFromField.getText().toString().trim();
			ruleData.general_call_dostartstop = callActionValues[callActionSpinner.getSelectedItemPosition()];
			ruleData.general_power_onconndisconn = powerValues[powerSpinner.getSelectedItemPosition()];
			ruleData.general_power_dostartstop = powerActionValues[powerActionSpinner.getSelectedItemPosition()];
			ruleData.general_cronjob_rule = cronjobRuleField.getText().toString().trim();
			ruleData.general_cronjob_dostartstop = cronjobActionValues[cronjobActionSpinner.getSelectedItemPosition()];

			// The rule goes back under the same extra key that onCreate read it from.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServersStartStop", ruleData);
			setResult(Activity.RESULT_OK,returnIntent);     
			finish();
		} catch(Exception e) { 
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage()); 
		};
	};

	/**
	 * With no changes the activity closes as cancelled right away. Otherwise a dialog offers Save,
	 * which validates first and keeps the screen open if validation fails, or Disregard, which
	 * closes without a result. Cancelling the dialog just returns to editing.
	 */
	public void confirmClose() {
		if(hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
	        .setTitle("Save")
	        .setMessage("Do you want to save or disregard all the made changes and close?")
	        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
	            @Override public void onClick(DialogInterface dialog, int which) { 
	            	if(!validateRule()) { saveRule(); };
	            }
	         })  
	        .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
	            @Override public void onClick(DialogInterface dialog, int which) { 
	            	setResult(Activity.RESULT_CANCELED, null);
	                finish();
	            }
	         })
	        .setCancelable(true) 
	        .create()
	        .show();
		} else {
			setResult(Activity.RESULT_CANCELED, null); 
			finish();
		};
	};
	
	/**
	 * Builds the number text field and the action spinner, both prefilled from ruleData. If the
	 * stored action is not in the values, the spinner stays on the first action.
	 */
	public void setupCallFields() {  
		callLayout.addView(viewFactory.createTextView(this, "When you leave the following field empty all text messages will be parsed accoring to this rule."));
		callLayout.addView(viewFactory.createSpacer(this));
		callLayout.addView(viewFactory.createSectionHeader(this, "Number contains"));
		// Prefilled with the stored text; an empty value is accepted here and in validation.
		callFromField = viewFactory.createEditText(this, ruleData.general_call_contains_from);
		callLayout.addView(callFromField);
		callLayout.addView(viewFactory.createSpacer(this));
		callLayout.addView(viewFactory.createSectionHeader(this, "Do this"));
		// The action spinners are built directly with a platform ArrayAdapter, unlike the type
		// spinner, which comes from the factory.
		callActionSpinner = new Spinner(this);
		this.callActionLabels = new String[] { "Start server", "Stop server", "Switch status", "Restart server", }; 
		this.callActionValues = new String[] { "startserver", "stopserver", "switchserver", "restartserver", };  
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, callActionLabels);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		callActionSpinner.setAdapter(adapter2);  
		callLayout.addView(callActionSpinner);  
		for(int i = 0; i<callActionValues.length; i++) { if(callActionValues[i].equals(ruleData.general_call_dostartstop)) { callActionSpinner.setSelection(i); break; } };
	};
	
	/**
	 * Builds the rule field, a row with Validate and Help buttons, and the action spinner.
	 * Validate runs the same parser and predictor as validateRule but only reports; it never
	 * blocks saving or changes ruleData.
	 */
	public void setupCronjobFields() {
		cronjobLayout.addView(viewFactory.createSectionHeader(this, "Cronjob rule"));

		cronjobRuleField = viewFactory.createEditText(this, ruleData.general_cronjob_rule);
		cronjobLayout.addView(cronjobRuleField); 

		// button row
		RelativeLayout buttonRow = viewFactory.createRelativeLayout(this);
		
		Button button1 = viewFactory.createRelativeButton(this);
		button1.setText("Validate");
		button1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { 
				String message = ""; 
				try { 
					// Parsing first means a syntax error is reported before any prediction is
					// attempted.
					new SchedulingPattern(cronjobRuleField.getText().toString().trim());
					message = "Valid cronjob rule! Execution prediction for the next 30 times:\n";
					Predictor cp = new Predictor(cronjobRuleField.getText().toString().trim());
					// Lists the next 30 predicted run times, one per line, each formatted to the
					// second.
					for(int i=0; i<30; i++) {
						Date date = cp.nextMatchingDate();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					    String formattedDate = sdf.format(date);
						message += "\n" + formattedDate;
					};
				} catch(Exception e) { message = "Cronjob format error: " + e.getMessage(); };				
				NetworkUtils.showAlert(viewTabStartStopPopUp.this, "Validate" , message); 
			};
		});
		// Pins Validate to the row's left edge; Help is pinned to the right edge below, so the two
		// buttons sit at opposite ends.
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) button1.getLayoutParams(); 
		p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE); 
		button1.setLayoutParams(p1);
		
		Button button2 = viewFactory.createRelativeButton(this);
		button2.setText("Help");
		button2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// Static help text describing the pattern syntax, including the pipe-joined form
				// that combines several patterns into one rule.
				NetworkUtils.showAlert(viewTabStartStopPopUp.this, "Help" , 
						"A crontab-like pattern is a string split in five space separated parts. Each part is intended as:" + "\n" + 
						"\n" + 
						"Minutes sub-pattern." + "\n" + 
						"During which minutes of the hour should the task been launched? The values range is from 0 to 59." + "\n" + 
						"\n" + 
						"Hours sub-pattern." + "\n" + 
						"During which hours of the day should the task been launched? The values range is from 0 to 23." + "\n" + 
						"\n" + 
						"Days of month sub-pattern." + "\n" + 
						"During which days of the month should the task been launched? The values range is from 1 to 31. The special value \"L\" can be used to recognize the last day of month." + "\n" + 
						"\n" + 
						"Months sub-pattern." + "\n" + 
						"During which months of the year should the task been launched? The values range is from 1 (January) to 12 (December), otherwise this sub-pattern allows the aliases \"jan\", \"feb\", \"mar\", \"apr\", \"may\", \"jun\", \"jul\", \"aug\", \"sep\", \"oct\", \"nov\" and \"dec\"." + "\n" + 
						"\n" + 
						"Days of week sub-pattern." + "\n" + 
						"During which days of the week should the task been launched? The values range is from 0 (Sunday) to 6 (Saturday), otherwise this sub-pattern allows the aliases \"sun\", \"mon\", \"tue\", \"wed\", \"thu\", \"fri\" and \"sat\"." + "\n" + 
						"\n" + 
						"The star wildcard character is also admitted, indicating \"every minute of the hour\", \"every hour of the day\", \"every day of the month\", \"every month of the year\" and \"every day of the week\", according to the sub-pattern in which it is used." + "\n" + 
						"\n" + 
						"Once the scheduler is started, a task will be launched when the five parts in its scheduling pattern will be true at the same time." + "\n" + 
						"\n" + 
						"Some examples:" + "\n" + 
						"\n" + 
						"5 * * * *" + "\n" + 
						"This pattern causes a task to be launched once every hour, at the begin of the fifth minute (00:05, 01:05, 02:05 etc.)." + "\n" + 
						"\n" + 
						"* * * * *" + "\n" + 
						"This pattern causes a task to be launched every minute." + "\n" + 
						"\n" + 
						"* 12 * * Mon" + "\n" + 
						"This pattern causes a task to be launched every minute during the 12th hour of Monday." + "\n" + 
						"\n" + 
						"* 12 16 * Mon" + "\n" + 
						"This pattern causes a task to be launched every minute during the 12th hour of Monday, 16th, but only if the day is the 16th of the month." + "\n" + 
						"\n" + 
						"Every sub-pattern can contain two or more comma separated values." + "\n" + 
						"\n" + 
						"59 11 * * 1,2,3,4,5" + "\n" + 
						"This pattern causes a task to be launched at 11:59AM on Monday, Tuesday, Wednesday, Thursday and Friday." + "\n" + 
						"\n" + 
						"Values intervals are admitted and defined using the minus character." + "\n" + 
						"\n" + 
						"59 11 * * 1-5" + "\n" + 
						"This pattern is equivalent to the previous one." + "\n" + 
						"\n" + 
						"The slash character can be used to identify step values within a range. It can be used both in the form */c and a-b/c. The subpattern is matched every c values of the range 0,maxvalue or a-b." + "\n" + 
						"\n" + 
						"*/5 * * * *" + "\n" + 
						"This pattern causes a task to be launched every 5 minutes (0:00, 0:05, 0:10, 0:15 and so on)." + "\n" + 
						"\n" + 
						"3-18/5 * * * *" + "\n" + 
						"This pattern causes a task to be launched every 5 minutes starting from the third minute of the hour, up to the 18th (0:03, 0:08, 0:13, 0:18, 1:03, 1:08 and so on)." + "\n" + 
						"\n" + 
						"*/15 9-17 * * *" + "\n" + 
						"This pattern causes a task to be launched every 15 minutes between the 9th and 17th hour of the day (9:00, 9:15, 9:30, 9:45 and so on... note that the last execution will be at 17:45)." + "\n" + 
						"\n" + 
						"All the fresh described syntax rules can be used together." + "\n" + 
						"\n" + 
						"* 12 10-16/2 * *" + "\n" + 
						"This pattern causes a task to be launched every minute during the 12th hour of the day, but only if the day is the 10th, the 12th, the 14th or the 16th of the month." + "\n" + 
						"\n" + 
						"* 12 1-15,17,20-25 * *" + "\n" + 
						"This pattern causes a task to be launched every minute during the 12th hour of the day, but the day of the month must be between the 1st and the 15th, the 20th and the 25, or at least it must be the 17th." + "\n" + 
						"\n" + 
						"Finally you can combine more scheduling patterns into one, with the pipe character:" + "\n" + 
						"\n" + 
						"0 5 * * *|8 10 * * *|22 17 * * *" + "\n" + 
						"This pattern causes a task to be launched every day at 05:00, 10:08 and 17:22." 
				);
			};
		});
		RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) button2.getLayoutParams(); 
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); 
		button2.setLayoutParams(p2);
		
		// add buttons to row
		buttonRow.addView(button1);
		buttonRow.addView(button2);
		 
		// add to main layout
		cronjobLayout.addView(buttonRow);

		// The action choices are the same four as in every other section, so the stored values
		// stay comparable across types.
		cronjobLayout.addView(viewFactory.createSpacer(this));
		cronjobLayout.addView(viewFactory.createSectionHeader(this, "Do this"));
		cronjobActionSpinner = new Spinner(this);
		this.cronjobActionLabels = new String[] { "Start server", "Stop server", "Switch status", "Restart server", }; 
		this.cronjobActionValues = new String[] { "startserver", "stopserver", "switchserver", "restartserver", };  
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cronjobActionLabels);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		cronjobActionSpinner.setAdapter(adapter2);  
		cronjobLayout.addView(cronjobActionSpinner);  
		// Selects the stored action by value; if it is unknown, the first action stays selected.
		for(int i = 0; i<cronjobActionValues.length; i++) { if(cronjobActionValues[i].equals(ruleData.general_cronjob_dostartstop)) { cronjobActionSpinner.setSelection(i); break; } };
	};
		
	/**
	 * Builds two spinners: which power event triggers the rule, and which action runs. Both are
	 * preselected from ruleData by matching the stored values.
	 */
	public void setupPowerFields() { 
		powerLayout.addView(viewFactory.createSectionHeader(this, "When power")); 
		powerSpinner = new Spinner(this);  
		this.powerLabels = new String[] { "Connected", "Disconnected", }; 
		this.powerValues = new String[] { "connect", "disconnect", };  
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, powerLabels);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		powerSpinner.setAdapter(adapter2);  
		powerLayout.addView(powerSpinner);  
		// The stored event value must be "connect" or "disconnect" to be preselected; any other
		// value leaves "Connected" selected.
		for(int i = 0; i<powerValues.length; i++) { if(powerValues[i].equals(ruleData.general_power_onconndisconn)) { powerSpinner.setSelection(i); break; } };
		
		powerLayout.addView(viewFactory.createSpacer(this));

		powerLayout.addView(viewFactory.createSectionHeader(this, "Do this"));
		powerActionSpinner = new Spinner(this);
		this.powerActionLabels = new String[] { "Start server", "Stop server", "Switch status", "Restart server", }; 
		this.powerActionValues = new String[] { "startserver", "stopserver", "switchserver", "restartserver", };  
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, powerActionLabels);  
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		powerActionSpinner.setAdapter(adapter3);  
		powerLayout.addView(powerActionSpinner);  
		for(int i = 0; i<powerActionValues.length; i++) { if(powerActionValues[i].equals(ruleData.general_power_dostartstop)) { powerActionSpinner.setSelection(i); break; } };
	};

	/**
	 * Builds sender and body text fields, the lowercase-matching and do-not-store checkboxes, and
	 * the action spinner, all prefilled from ruleData. These fields are compared and saved even
	 * while the section is hidden.
	 */
	public void setupSmsFields() {
		smsLayout.addView(viewFactory.createTextView(this, "When you leave the following two fields empty all text messages will be parsed accoring to this rule."));
		smsLayout.addView(viewFactory.createSpacer(this));
		smsLayout.addView(viewFactory.createSectionHeader(this, "From contains"));
		smsFromField = viewFactory.createEditText(this, ruleData.general_sms_contains_from);
		smsLayout.addView(smsFromField);
		smsLayout.addView(viewFactory.createSpacer(this));
		smsLayout.addView(viewFactory.createSectionHeader(this, "Body contains"));
		smsBodyField = viewFactory.createEditText(this, ruleData.general_sms_contains_body);
		smsLayout.addView(smsBodyField);
		smsLayout.addView(viewFactory.createSpacer(this));
		// Both checkboxes start from the rule's booleans, and saveRule reads them back with
		// isChecked.
		smsMatchLowercaseBox = viewFactory.createCheckBox(this, "Match the containing fields on lowercase", ruleData.general_sms_matchonlowercase);
		smsLayout.addView(smsMatchLowercaseBox);
		smsDeleteBox = viewFactory.createCheckBox(this, "Do not store the received message on the phone", ruleData.general_sms_deletefromphone);
		smsLayout.addView(smsDeleteBox);
		smsLayout.addView(viewFactory.createSpacer(this));
		smsLayout.addView(viewFactory.createSectionHeader(this, "Do this"));
		smsActionSpinner = new Spinner(this);
		this.smsActionLabels = new String[] { "Start server", "Stop server", "Switch status", "Restart server", }; 
		this.smsActionValues = new String[] { "startserver", "stopserver", "switchserver", "restartserver", };  
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, smsActionLabels);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		smsActionSpinner.setAdapter(adapter2);  
		smsLayout.addView(smsActionSpinner);  
		for(int i = 0; i<smsActionValues.length; i++) { if(smsActionValues[i].equals(ruleData.general_sms_dostartstop)) { smsActionSpinner.setSelection(i); break; } };
	};
	
	/**
	 * Builds the network text field, a button that opens the scan picker, the connect/disconnect
	 * spinner and the action spinner. The field can be typed in directly or filled by the picker.
	 */
	public void setupWifiFields() {
		wifiLayout.addView(viewFactory.createSectionHeader(this, "WIFI Network"));
		wifiLayout.addView(viewFactory.createTextView(this, "Fill in the WIFI BSSID or SSID."));
		wifiNetworkField = viewFactory.createEditText(this, ruleData.general_wifi_wifinetwork);
		wifiLayout.addView(wifiNetworkField);

		// Opens showWifiNetworkPicker through the named listener class below.
		Button button1 = viewFactory.createWeightedButton(this);
		button1.setText("Select network");
		button1.setOnClickListener(new SelectNetworkClickListener());

		wifiLayout.addView(button1);
		 
		wifiLayout.addView(viewFactory.createSpacer(this));
		wifiLayout.addView(viewFactory.createSectionHeader(this, "When"));
		wifiOnSpinner = new Spinner(this);  
		this.wifiOnLabels = new String[] { "Connected", "Disconnected", }; 
		this.wifiOnValues = new String[] { "connect", "disconnect", };  
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wifiOnLabels);  
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		wifiOnSpinner.setAdapter(adapter1);  
		wifiLayout.addView(wifiOnSpinner);  
		// Selects the stored event; an unknown value leaves "Connected" selected.
		for(int i = 0; i<wifiOnValues.length; i++) { if(wifiOnValues[i].equals(ruleData.general_wifi_onconndisconn)) { wifiOnSpinner.setSelection(i); break; } };
		
		wifiLayout.addView(viewFactory.createSpacer(this));
		
		wifiLayout.addView(viewFactory.createSectionHeader(this, "Do this"));
		wifiActionSpinner = new Spinner(this);
		this.wifiActionLabels = new String[] { "Start server", "Stop server", "Switch status", "Restart server", }; 
		this.wifiActionValues = new String[] { "startserver", "stopserver", "switchserver", "restartserver", };  
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wifiActionLabels);  
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		wifiActionSpinner.setAdapter(adapter3);  
		wifiLayout.addView(wifiActionSpinner);  
		for(int i = 0; i<wifiActionValues.length; i++) { if(wifiActionValues[i].equals(ruleData.general_wifi_dostartstop)) { wifiActionSpinner.setSelection(i); break; } };

	};

    /**
     * Only forwards the click to showWifiNetworkPicker.
     */
    final class SelectNetworkClickListener implements View.OnClickListener {
    	@Override public void onClick(View arg0) { showWifiNetworkPicker(); };
    }
    
    /**
     * Requires WIFI to be on and, from API 23, coarse location permission, which Android requires
     * before scan results are returned. When the permission is missing it is requested and the
     * method returns, so the user has to tap again after granting it. Otherwise it shows the scan
     * dialog; tapping a network opens a second chooser that copies either its SSID or its BSSID
     * into the text field.
     */
    public void showWifiNetworkPicker() {
    	
        // Taken from the application context, not the activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE); 
        if(!wifiManager.isWifiEnabled()) { NetworkUtils.showAlert(this, "Information", "It looks like your WIFI is disabled. Please enable it and try again."); return; };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 		                
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {                	
                List<String> pp = new ArrayList<String>();      
                pp.add(Manifest.permission.ACCESS_COARSE_LOCATION);      
                if(pp.size()>0) {
                    String permissions[] = pp.toArray(new String[0]);
                    // Nothing else happens on this path; no picker is shown until the method runs
                    // again.
                    ActivityCompat.requestPermissions(this, permissions, 9);           
                    return;                  
                };                  
            };
        };	
        
		// Builds the dialog along with the list view and the ssids, bssids and wifiReceiver that
		// the handlers below use.
		AlertDialog.Builder alert = wifiScanner.createWifiDialog(this, connectInfo, "Select a WIFI network");
		
		// choose wifi network
		wifiScanner.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(android.widget.AdapterView<?> arg0, android.view.View arg1, int arg2, long arg3) {
			    
			    // Saved so the chooser callback, which runs later, knows which row was tapped.
			    selectedNetworkIndex=arg2;
			    
			    // The plain labels are reset first, so a failed lookup shows "SSID" and "BSSID"
			    // rather than the previous network's values.
			    ssidOptions[0] = "SSID";
			    ssidOptions[1] = "BSSID";
				try { 
					ssidOptions[0] = "SSID (" + wifiScanner.ssids.get(selectedNetworkIndex)  + ")"; 
					ssidOptions[1] = "BSSID (" + wifiScanner.bssids.get(selectedNetworkIndex)  + ")"; 
				} catch(Exception ex) { };

				AlertDialog.Builder builder = new AlertDialog.Builder(viewTabStartStopPopUp.this);  
                builder.setItems(ssidOptions, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    	// put the chosen SSID or BSSID into the field
                    	try {
	                        // Item 0 copies the SSID and item 1 the BSSID. If the stored index is
	                        // out of range, the exception is swallowed and the field keeps its
	                        // text.
	                        if(which == 0) { wifiNetworkField.setText(wifiScanner.ssids.get(selectedNetworkIndex)); } else if(which == 1) { wifiNetworkField.setText(wifiScanner.bssids.get(selectedNetworkIndex)); };
                    	} catch(Exception ex) { }
                    	
                    	// dismiss everything
                    	try { unregisterReceiver(wifiScanner.wifiReceiver); } catch(Exception ex) { };
                    	if(pickerDialog!=null) { pickerDialog.dismiss(); };
                    }
                });  
                
                builder.create().show();	
                
			};	

		});

		
		// Refresh closes the current picker and runs the whole method again, including the WIFI
		// and permission checks; the new dialog replaces pickerDialog.
		alert.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {  
		    	if(pickerDialog!=null) { pickerDialog.dismiss(); };
		    	showWifiNetworkPicker();
			}
		});
		// Close stops listening for scan results and dismisses the picker.
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
		    	try { unregisterReceiver(wifiScanner.wifiReceiver); } catch(Exception ex) { };
		    	if(pickerDialog!=null) { pickerDialog.dismiss(); };
			}
		});
		// Back or a tap outside only needs to unregister the receiver, because a cancelled dialog
		// is dismissed by the framework.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
		    	try { unregisterReceiver(wifiScanner.wifiReceiver); } catch(Exception ex) { };
			}
		});
		
		// show builds and displays the dialog and returns it, so the handlers above can dismiss
		// this instance.
		pickerDialog = alert.show(); 
    };
}
