/*
 * Builds a screen for sending Wake On LAN packets, stores the form's values as named profiles, and
 * shows a live log of each send. onCreate builds the form, binds to serviceAll and loads the saved
 * profiles. Choosing Start runs validateAndStart and then startRequest, which registers two
 * broadcast receivers and starts a WOLCServerThread on a temporary DataSaveServers built from the
 * form. Both receivers keep only broadcasts tagged with serverUniqueId and pass lines through
 * appendOutput to a Handler, which prepends them to outputText on the main thread. The form and
 * output panels swap visibility, and the options menu is rebuilt from running and that visibility
 * each time either changes.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.threads.WOLCServerThread;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class viewWOL extends AppCompatActivity {
	//region fields
	ViewFactory viewFactory = new ViewFactory();
	/**
	 * Besides building the information dialog, its dontShowAgainBox is read when the user presses
	 * Continue on that dialog.
	 */
	ServerBrowser dialogs = new ServerBrowser();	
	/**
	 * Set by serviceConnection once binding completes and cleared on disconnect; startRequest
	 * reads service.settings, so the bind must have finished before Start is chosen.
	 */
	serviceAll service = null;	
	/**
	 * Holds the flag that stops the first-run information dialog from appearing again.
	 */
	PrefsStore prefs;	
	//endregion
	//region views
	EditText macInput;
	EditText ipInput;
	EditText portInput;
	CheckBox broadcastCheckBox;
	CheckBox multipleCheckBox;
	EditText amountInput;
	EditText timeoutInput;
	//endregion
	//region layout
	LinearLayout formLayout;
	LinearLayout multipleLayout;
	LinearLayout outputLayout;
	LinearLayout outputContainer;
	LinearLayout profilesLayout;
	//endregion
	//region profiles
	EditText profileNameInput;
	Spinner profileSpinner;
	Button saveButton;
	Button removeButton;
	/**
	 * Holds every stored profile of every type; only entries whose general_profiletype equals
	 * profileType are shown or changed here.
	 */
	ArrayList<DataSaveProfiles> profiles;
	/**
	 * Parallel to profileIds; index 0 is always the "--Select--" placeholder.
	 */
	String[] profileNames;
	/**
	 * Index 0 holds an empty id, which the listeners treat as "no saved profile selected".
	 */
	String[] profileIds;	
	/**
	 * Profiles are filtered, matched, overwritten and removed only when their type equals this
	 * value.
	 */
	String profileType = "viewWOL";
	//endregion
	//region runner
	boolean running = false;
	WOLCServerThread wolRunner = null;	
	/**
	 * The newest line comes first, because outputHandler prepends each message.
	 */
	String outputText = "";
	/**
	 * Passed to the temporary server as its id; both receivers drop any broadcast whose
	 * server_uniqueid differs.
	 */
	String serverUniqueId = "toolswolcsd456365";
	//endregion
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes ahead of
		// the theme, super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 		
		ThemeUtils.applyTheme(this);		
		super.onCreate(savedInstanceState);
		
		// A started service is not destroyed when this activity unbinds in onPause.
		if(!NetworkUtils.isServiceRunning(this)) {
    		startService(new Intent(this, serviceAll.class));
    		}		
		prefs = new PrefsStore(this);
		// Bind failures are swallowed, and service then stays null until onServiceConnected runs.
		if (service==null) {try { bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);} catch (Exception e) { } catch (Error e) { }}
       
		getSupportActionBar().setHomeButtonEnabled(true);;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Wake On LAN");
		getSupportActionBar().setSubtitle(null);		
		setSupportProgressBarIndeterminateVisibility(false);
				
		LinearLayout llcont = viewFactory.createVerticalLayout(this);
        ScrollView scrollme = viewFactory.createScrollView(this);
        LinearLayout llscrollme = viewFactory.createVerticalLayout(this);
        // Adds 10 dp of padding on the left and right of the scrolling content.
        llscrollme.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        scrollme.addView(llscrollme);
        llcont.addView(scrollme);        
		LinearLayout mainlay = viewFactory.createVerticalLayout(this); mainlay.addView(llcont);
				
		// Empty for now; loadProfiles fills it and rebuilds it after every save or removal.
		profilesLayout = viewFactory.createVerticalLayout(this);
		multipleLayout = viewFactory.createVerticalLayout(this);
		formLayout = viewFactory.createVerticalLayout(this);
		outputLayout = viewFactory.createVerticalLayout(this);
		// Gets its single TextView lazily, the first time outputHandler handles a message.
		outputContainer = viewFactory.createVerticalLayout(this);
				
		formLayout.addView(profilesLayout);
		formLayout.addView(viewFactory.createSpacer(this));
			
		formLayout.addView(viewFactory.createSectionHeader(this, "Information"));
			formLayout.addView(viewFactory.createTextView(this, "MAC"));
				macInput = viewFactory.createEditText(this, "");
				formLayout.addView(macInput);
			formLayout.addView(viewFactory.createSpacer(this));
			
			formLayout.addView(viewFactory.createTextView(this, "IP or domain"));
				ipInput = viewFactory.createEditText(this, "");
				formLayout.addView(ipInput);
			formLayout.addView(viewFactory.createSpacer(this));
			
			formLayout.addView(viewFactory.createTextView(this, "The port number"));
				// Defaults to port 6. The field takes a single port, ports separated by ";" or a
				// range with "-", which validateAndStart counts.
				portInput = viewFactory.createEditText(this, "6");
				formLayout.addView(portInput);
				Button restart5 = viewFactory.createWeightedButton(this); restart5.setText("Help");
        		restart5.setOnClickListener(new HelpClickListener());
				formLayout.addView(restart5);
			formLayout.addView(viewFactory.createSpacer(this));
			
			broadcastCheckBox = viewFactory.createCheckBox(this, "Send also broadcast packet", true);
			formLayout.addView(broadcastCheckBox);
			formLayout.addView(viewFactory.createSpacer(this));
			
			formLayout.addView(viewFactory.createSectionHeader(this, "Send multiple"));
				multipleCheckBox = viewFactory.createCheckBox(this, "Send multiple WOL packets", false);
					formLayout.addView(multipleCheckBox);
					// Shows the amount and timeout fields only while sending multiple packets is
					// enabled. It also fires when a profile sets the box.
					multipleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked==true) {
								multipleLayout.setVisibility(View.VISIBLE);
								} else { multipleLayout.setVisibility(View.GONE); }							
							}});
				// Hidden at first to match the checkbox, which starts unchecked.
				multipleLayout.setVisibility(View.GONE);
				formLayout.addView(multipleLayout);
				
					multipleLayout.addView(viewFactory.createSpacer(this));
					
					multipleLayout.addView(viewFactory.createTextView(this, "Amount to send"));
						// Defaults to 10 and the field allows 0 to 999999, but validateAndStart
						// accepts only 0 to 10.
						amountInput = viewFactory.createRangeIntEdit(this, 10, 0, 999999);
						multipleLayout.addView(amountInput);
						
					multipleLayout.addView(viewFactory.createSpacer(this));
					
					multipleLayout.addView(viewFactory.createTextView(this, "Timeout between (in ms)"));
						// Defaults to 500 ms; validateAndStart accepts only 0 to 2000.
						timeoutInput = viewFactory.createRangeIntEdit(this, 500, 0, 999999);
						multipleLayout.addView(timeoutInput);	
				
		outputLayout.addView(outputContainer);	
		
		
		//initialize	
		llscrollme.addView(formLayout);
		llscrollme.addView(outputLayout);
		// The output panel stays hidden until validateAndStart swaps it in for the form.
		outputLayout.setVisibility(View.GONE);
			
		this.setContentView(mainlay);
			
		// Only on a fresh start, so recreating the activity after a configuration change does not
		// show the dialog again.
		if(savedInstanceState==null) {
			if(!prefs.getBoolean("toolswol1_ewr32rde", false)) {
				AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information", "You can use this tool to remotely start a computer which supports Wake On LAN. On the servers page of this app you can also add a 'Wake On LAN Client' which allows you to add specify rules on the server which will then start a set computer.");
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		// The checkbox is read when Continue is pressed; leaving it unchecked
		        		// stores false, so the dialog shows again next time.
		        		boolean checkboxValue = dialogs.dontShowAgainBox.isChecked();
						prefs.putBoolean("toolswol1_ewr32rde", checkboxValue);
		        		}});
				builder.show();
				}
			}
			
		// Runs last because it fills profilesLayout, which is already attached to the form.
		loadProfiles();
		}	
	
	/**
	 * Three states: while running only Stop (13); with the form showing only Start (14); with the
	 * results showing Copy (15) and Email (16). Each state change calls invalidateOptionsMenu so
	 * this runs again.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		if(running==true) {
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Stop").setIcon(R.drawable.icon_menu_stop_dark), 5);
			} else if(formLayout.getVisibility()!=View.GONE) {
				MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Start").setIcon(R.drawable.icon_menu_play_dark), 5);
				} else {
					MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
					MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), 5);
					}
		return true;
		}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
		// These ids must match the ones added in onCreateOptionsMenu.
		if(item.getItemId()==14) {
	    	validateAndStart();
			} else if(item.getItemId()==13) {
	    		// Stop goes through goBack, so the user is asked to confirm before the send is
	    		// stopped.
	    		goBack();
				} else if(item.getItemId()==15) {    		
					// Below API 11 only the older android.text.ClipboardManager exists, so the
					// clipboard type is chosen by SDK level.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(outputText);
					    } else {
					    	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
					    	android.content.ClipData clip = android.content.ClipData.newPlainText("Wake On LAN", outputText);
					    	clipboard.setPrimaryClip(clip);
					    	}
					// A duration of 0 is Toast.LENGTH_SHORT.
					try { Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
					
					} else if(item.getItemId()==16) {					
						try {
		        		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);		        		
		        		// The recipient is left empty for the user to fill in the mail app.
		        		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
		        		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, com.seldetra.serversultimate.store.AppInfo.getAppName(this, "") + " - " + "Wake On LAN");
	                	// Sends outputText as the body, newest line first, after two blank lines.
	                	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + outputText);
		        		sendIntent.setType("message/rfc822");
		        		startActivity(Intent.createChooser(sendIntent, "How to send"));
						} catch (Exception e) { }  
						
						} else if (item.getItemId() == android.R.id.home) {
							goBack();							
				            	
							} else { return super.onOptionsItemSelected(item); }
		return true;
		}	
	
	/**
	 * While running, asks before stopping. With the output shown, returns to the form. Otherwise
	 * closes the screen. stopRequest leaves the output visible, so stopping takes one back press
	 * and returning to the form takes another.
	 */
	public void goBack() {
		if(running==true) {
			new AlertDialog.Builder(this).setTitle("Stop").setMessage("Are you sure you want to stop the request?")
			.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                	stopRequest();
            }}).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }}).setCancelable(true).create().show();
			} else if(formLayout.getVisibility()==View.GONE) {
				outputLayout.setVisibility(View.GONE);
				formLayout.setVisibility(View.VISIBLE);						
				// Rebuilds the menu so that Start shows again.
				invalidateOptionsMenu();
				getSupportActionBar().setSubtitle(null);
				} else {
					finish();
					}
		}
	
    class HelpClickListener implements View.OnClickListener
    { public void onClick(View v)
        {
    		// Lists the three port formats that validateAndStart counts.
    		NetworkUtils.showAlert(viewWOL.this, "Information", "You can add a single port like this:\n\n"+"6\n\n"+
    				"Or add multiple like this:\n\n"+"6;7\n\n"+
    				"Or you can add a range like this:\n\n"+"6-9");
    		}
    }
    
    /**
     * Requires a profile name. With the placeholder selected, it rejects a name already used by
     * this type and saves. With a saved profile selected, it asks whether to overwrite that
     * profile or add a new one.
     */
    class SaveClickListener implements View.OnClickListener
    { public void onClick(View v)
        {
    		if(profileNameInput.getText().toString().trim().equals("")==true) {
				NetworkUtils.showAlert(viewWOL.this, "Information", "You first need to enter a profile name above the button before you can continue.");
				return;
				}
    		// The spinner position indexes into profileIds; position 0 is the empty placeholder
    		// id.
    		if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")==true) {
    			for(DataSaveProfiles curLine : profiles) {
    				if(curLine.general_profiletype.equals(profileType)==true &&
    						curLine.general_name.equals(profileNameInput.getText().toString().trim())) {
    					NetworkUtils.showAlert(viewWOL.this, "Information", "There is already another profile with the same name.");
    					return;
    					}
        		}    				
    			saveProfile();
    			} else {
    				AlertDialog.Builder builder = new AlertDialog.Builder(viewWOL.this);
    				builder.setTitle("Overwrite");
    				builder.setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.");
    				builder.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
              			public void onClick(DialogInterface dialog, int id) {
              				for (DataSaveProfiles other : profiles) {
              					if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameInput.getText().toString().trim())) {
              						NetworkUtils.showAlert(viewWOL.this, "Information", "There is already another profile with the same name.");
              						return;
              					}
              				}
              				
              				// Removing through the iterator avoids the
              				// ConcurrentModificationException that removing inside a for-each loop
              				// would raise.
              				Iterator<DataSaveProfiles> itr = profiles.iterator();
              				while (itr.hasNext()) {
              					DataSaveProfiles curLine = itr.next();
              				   if(curLine.general_profiletype.equals(profileType)==true && 
                				   curLine.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                	            	itr.remove();
                	            	}
            				}
            				// The old entry is gone from the list first, so keeping the same name
            				// passes the duplicate check. saveProfile gives the entry fresh ids,
            				// so the profile is replaced rather than edited in place.
            				saveProfile();
            				}});                			
            			builder.setNegativeButton("New", new DialogInterface.OnClickListener() {
              			public void onClick(DialogInterface dialog, int id) {
              				// Keeps the selected profile; the duplicate-name check in saveProfile
              				// still applies, so "New" with an unchanged name is rejected.
              				saveProfile();
              				}});
            			builder.setCancelable(true);
            			builder.create().show();
            			}
    		}
    }
    
    class RemoveClickListener implements View.OnClickListener
    { public void onClick(View v)
        {
    		// With the placeholder selected there is nothing to delete, so the button is simply
    		// hidden.
    		if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")==true) {
    			removeButton.setVisibility(View.GONE);
    			return;
    			}
    		Iterator<DataSaveProfiles> itr = profiles.iterator();
    		while (itr.hasNext()) {
    			DataSaveProfiles curLine = itr.next();
			if(curLine.general_profiletype.equals(profileType)==true && 
					curLine.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
					itr.remove();
					}
			}
    		// Writes the shortened list, then rebuilds the section, which resets the spinner to
    		// the placeholder and hides Remove again.
    		DataSaveUtils.saveProfiles(viewWOL.this, profiles);    		
			loadProfiles();
			try { Toast.makeText(viewWOL.this, "Profile has been removed!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
    		}
    }
    
    /**
     * Rebuilds the whole profiles section from storage each time: spinner, name field and both
     * buttons are new objects. Any text typed in the old name field is therefore lost, which is
     * why saveProfile writes the name back afterwards.
     */
    public void loadProfiles() {
    	profilesLayout.removeAllViews();    		
		ArrayList<String> itemsIds = new ArrayList<String>();
		ArrayList<String> itemsNames = new ArrayList<String>();
		// Placeholder entry at index 0, paired with an empty id.
		itemsNames.add("--Select--"); itemsIds.add("");					
		profiles = DataSaveUtils.loadProfiles(this);
		for(DataSaveProfiles curLine : profiles) {
			if(curLine.general_profiletype.equals(profileType)==false) { continue; }
			itemsNames.add(curLine.general_name); itemsIds.add(curLine.general_uniqueid);
    		}    		    	
    	profileNames = itemsNames.toArray(new String[0]);
    	profileIds = itemsIds.toArray(new String[0]);    		
        
    	profilesLayout.addView(viewFactory.createSectionHeader(this, "Saved profiles"));
        	profileSpinner = new Spinner(this);
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	profileSpinner.setAdapter(adapter);
        	// Picking a saved profile copies its stored values into the form and shows Remove;
        	// picking the placeholder hides Remove and leaves the form unchanged.
        	profileSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) { 
					if(profileIds[position].equals("")==true) {
						// Guarded in case the button has not been created yet.
						if(removeButton!=null) { try { removeButton.setVisibility(View.GONE); } catch (Exception e) { } }
						return;
						}
					for(DataSaveProfiles curLine : profiles) {
						if(curLine.general_profiletype.equals(profileType)==true && 
			    				curLine.general_uniqueid.equals(profileIds[position])) {
			    				//do the loading
			    				try { profileNameInput.setText(curLine.general_name); } catch (Exception e) {}
			    				try { removeButton.setVisibility(View.VISIBLE); } catch (Exception e) {}
			    				macInput.setText(curLine._wol_mac);
			    					ipInput.setText(curLine._wol_ip);
			    					// The stored port is a string, since saveProfile copies the
			    					// raw field text; the +"" turns it into text for setText.
			    					portInput.setText(curLine._wol_port+"");
			    					broadcastCheckBox.setChecked(curLine._wol_enablebroadcast);
			    					// This fires multipleCheckBox's listener, so multipleLayout is
			    					// shown or hidden to match the profile.
			    					multipleCheckBox.setChecked(curLine._wol_enablemultiple);
			    					amountInput.setText(curLine._wol_multiple_amount+"");
			    					timeoutInput.setText(curLine._wol_multiple_timeout+"");
			    					break;
			    				}    							
						}				
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
				});
        	profilesLayout.addView(profileSpinner);
        	
        // The placeholder is always at index 0, so this selects position 0.
        for(int i = 0; i < profileIds.length; i++) {
    		if(profileIds[i].equals("")==true) { profileSpinner.setSelection(i); break; }
    		}
            	
        profileNameInput = viewFactory.createEditText(this, "");
        profilesLayout.addView(profileNameInput);
        
        RelativeLayout rl = viewFactory.createRelativeLayout(this);
        	saveButton = viewFactory.createRelativeButton(this); saveButton.setText("Save current");
	        	saveButton.setOnClickListener(new SaveClickListener());
	        	RelativeLayout.LayoutParams buttPar = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
	        	buttPar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	saveButton.setLayoutParams(buttPar);
        	removeButton = viewFactory.createRelativeButton(this); removeButton.setText("Remove");
	        	removeButton.setOnClickListener(new RemoveClickListener());
	        	RelativeLayout.LayoutParams buttPar1 = (RelativeLayout.LayoutParams)removeButton.getLayoutParams();
	        	buttPar1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	removeButton.setLayoutParams(buttPar1);
        	rl.addView(saveButton);
        	rl.addView(removeButton);
    	profilesLayout.addView(rl);
    	// Remove stays hidden until a saved profile is selected.
    	removeButton.setVisibility(View.GONE);
    	}
    
    /**
     * Rejects a name already used by a profile of this type. Otherwise it builds a new profile
     * from the form with fresh ids from DataSaveUtils, appends it, writes the list and reloads the
     * section.
     */
    public void saveProfile() {
		for(DataSaveProfiles curLine : profiles) {
			if(curLine.general_profiletype.equals(profileType)==true &&
    				curLine.general_name.equals(profileNameInput.getText().toString().trim())) {
				NetworkUtils.showAlert(viewWOL.this, "Information", "There is already another profile with the same name.");
				return;
				}
    		}				
		// Non-numeric text falls back to the defaults; for example, an empty amount field is saved
		// as 10.
		int amount = 10; try { amount = Integer.parseInt(amountInput.getText().toString()); } catch (Exception e) { }
		int timeout = 500; try { timeout = Integer.parseInt(timeoutInput.getText().toString()); } catch (Exception e) { }		
		    		
		DataSaveProfiles newProfile = new DataSaveProfiles();
    		newProfile.general_profiletype = profileType;
    		newProfile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
    		newProfile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
    		newProfile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
    		newProfile.general_name = profileNameInput.getText().toString().trim();
    		newProfile._wol_mac = macInput.getText().toString().trim();
    		newProfile._wol_ip = ipInput.getText().toString().trim();
    		newProfile._wol_port = portInput.getText().toString().trim();
    		newProfile._wol_enablebroadcast = broadcastCheckBox.isChecked();
    		newProfile._wol_enablemultiple = multipleCheckBox.isChecked();
    		newProfile._wol_multiple_amount = amount;
    		newProfile._wol_multiple_timeout = timeout;    		
    	profiles.add(newProfile); 
    	DataSaveUtils.saveProfiles(viewWOL.this, profiles);    		
    	loadProfiles();
    	// The reload emptied the name field, so the saved name is put back; the spinner itself is
    	// left on the placeholder.
    	try { profileNameInput.setText(newProfile.general_name); } catch (Exception e) { }    		
    	try { Toast.makeText(viewWOL.this, "Profile has been saved!", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
    	}
    
    /**
     * Runs the checks in order, and the first failure shows an alert and returns. Amount and
     * timeout are checked only when sending multiple packets is enabled. Only when every check
     * passes does it swap the panels and start the send.
     */
    public void validateAndStart() {
		try {
			if(macInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(this, "Error", "You need to enter a valid MAC.");
				return;
				}			
			if(ipInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(this, "Error", "You need to enter a valid IP.");
				return;
				}
			if(portInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(this, "Error", "You need to enter a valid port.");
				return;
				}
			if(multipleCheckBox.isChecked() && amountInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(this, "Error", "You need to enter a valid amount.");
				return;
				}
			if(multipleCheckBox.isChecked() && timeoutInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(this, "Error", "You need to enter a valid timeout.");
				return;
				}			
			
			// Parsed again so that the range checks below see numbers; fields that fail to parse
			// get 10 and 500.
			int amount = 10; try { amount = Integer.parseInt(amountInput.getText().toString()); } catch (Exception e) {}
			int timeout = 500; try { timeout = Integer.parseInt(timeoutInput.getText().toString()); } catch (Exception e) { }
			if(multipleCheckBox.isChecked() && (amount>10 || amount<0)) {
				NetworkUtils.showAlert(this, "Error", "The amount of packages needs to between 0-10.");
				return;
				}
			if(multipleCheckBox.isChecked() && (timeout>2000 || timeout<0)) {
				NetworkUtils.showAlert(this, "Error", "The timeout needs to between 0-2000.");
				return;
				}			
					
			// Counts the ports: each ";" entry adds 1, and a range adds every port it covers. For
			// example, "6;7;10-12" counts 1 + 1 + 3 = 5, and a range bound that fails to
			// parse counts as 0.
			String[] ports = portInput.getText().toString().trim().split("\\;");
			int allports = 0;
			for(String curport : ports) {
				if(curport.contains("-")) {
					String[] parts = curport.split("\\-");
					int startPort = 0;
					try { startPort = Integer.parseInt(parts[0]); } catch (Exception e) { }
					int endPort = 0;
					try { endPort = Integer.parseInt(parts[1]); } catch (Exception e) { }					
					allports += Math.abs(endPort-startPort)+1;	
					} else {
						allports++;
						}
				}
			// A total above 20 is rejected, so exactly 20 is still allowed.
			if(allports>20) {
				NetworkUtils.showAlert(this, "Error", "The amount of ports given should be below 20.");
				return;
				}
			} catch (Exception e1) {
				NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e1.getMessage());
				return;
				}
			
		// The output panel is shown before startRequest so the first log lines have somewhere to
		// appear.
		formLayout.setVisibility(View.GONE);
		outputLayout.setVisibility(View.VISIBLE);
		// Must be set before invalidateOptionsMenu, otherwise the rebuilt menu would show Start
		// instead of Stop.
		running = true;
		startRequest();
		invalidateOptionsMenu();
    	}
    
    @Override
    protected void onResume() {
        // Starts the service again if it has stopped, and binds only when no service reference is
        // held.
        super.onResume();        
        try
		{
			if(!NetworkUtils.isServiceRunning(viewWOL.this)) {
	    		try { startService(new Intent(viewWOL.this, serviceAll.class)); } catch (Exception e3) { } catch (Error e5) { }
	    		}
	    	// A service reference is already held, so no new bind is made.
	    	if(service!=null) { return; }
        } catch (Exception e4) { return; }
        try { try { bindService(new Intent(viewWOL.this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch (Exception e1) { } catch (Error e2) { }
		} catch (Exception e) { } catch (Error e) { }
        }

    @Override
    protected void onPause() {
        // Unbind errors, for example when the bind never happened, are ignored.
        super.onPause();
        try { try { unbindService(serviceConnection); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
        service = null;
        }
    
    @Override
    public void onDestroy() {
    	// Either receiver may never have been registered, or may already be removed by
    	// stopRequest, so the exceptions from unregistering are swallowed.
    	try { try { unbindService(serviceConnection); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
		try { try { unregisterReceiver(logReceiver); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
		try { try { unregisterReceiver(statusReceiver); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
		super.onDestroy();
    	}
    
    @Override
    public void onBackPressed() {
    	// Routing back through goBack keeps a running send from being left without confirmation.
    	goBack();
    	}
   
    /**
     * Keeps service in step with the binding; startRequest depends on it being set.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to LocalBinder to get the service object directly.
			service = ((com.seldetra.serversultimate.serviceAll.LocalBinder)binder).getService();
			}
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			}
		};
	    
	/**
	 * Registers the receivers under the app's action prefix with ".log" and ".status", clears the
	 * log, and fills a temporary DataSaveServers of type "wolc1" with logging "all" and the fixed
	 * ids. It then copies the form values and starts WOLCServerThread with the bound service's
	 * settings.
	 */
	public void startRequest() {
		try { registerReceiver(logReceiver, new IntentFilter(com.seldetra.serversultimate.store.AppInfo.getActionPrefix(this, "") + ".log")); }catch (Exception e) { } 
	   	try { registerReceiver(statusReceiver, new IntentFilter(com.seldetra.serversultimate.store.AppInfo.getActionPrefix(this, "") + ".status")); }catch (Exception e) { }
	   	
		// Clears the previous run's log so Copy and Email hold only this run.
		outputText = "";
		appendOutput("Starting...");
		// Adds a blank line under the first message.
		appendOutput("");
		
		DataSaveServers tmpserver = new DataSaveServers();
		tmpserver.general_servertype = "wolc1";
		tmpserver.general_logging = "all";		
		tmpserver.general_uniqueid = serverUniqueId;
		tmpserver.general_uniqueid_short = serverUniqueId + "short";
		tmpserver.general_uniqueid_number = 0;		
		tmpserver.general_name = "TEST WOL";		
		
		// Fields that fail to parse fall back to 10 packets and 500 ms, which also covers empty
		// fields when multiple sending is off.
		int amount = 10; try { amount = Integer.parseInt(amountInput.getText().toString()); } catch (Exception e) {}
		int timeout = 500; try { timeout = Integer.parseInt(timeoutInput.getText().toString()); } catch (Exception e) { }
		tmpserver.general_mac = macInput.getText().toString().trim();
		tmpserver.general_ip = ipInput.getText().toString().trim();
		tmpserver.general_port1_string = portInput.getText().toString().trim();
		tmpserver._wolc_broadcast = broadcastCheckBox.isChecked();
		tmpserver._wolc_sendmultiple = multipleCheckBox.isChecked();
		tmpserver._wolc_sendmultiple_amount = amount;
		tmpserver._wolc_sendmultiple_timeout = timeout;
		
		// start the server	
		wolRunner = new WOLCServerThread(this, service.settings, tmpserver);
		// From here on progress arrives only through the two receivers, matched on serverUniqueId.
		wolRunner.start();				
		}
	
	/**
	 * Called both after the user confirms Stop and when statusReceiver sees "stopped", so it can
	 * run twice; failures on the second pass are swallowed. It leaves the panels as they are, so
	 * the log stays visible for Copy and Email.
	 */
	public void stopRequest() {
		running = false;
		try { wolRunner.stop(); } catch (Exception e) { }
		
		try { try { unregisterReceiver(logReceiver); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
		try { try { unregisterReceiver(statusReceiver); } catch (Exception e1) { }
		} catch (Exception e) { } catch (Error e) { }
		
		invalidateOptionsMenu();
		}
	
	/**
	 * Only a "stopped" status for this screen's server id ends the run. A missing extra throws
	 * inside the try, and the broadcast is ignored.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			try {
				String data_type = arg1.getStringExtra("data_type");
				String server_uniqueid = arg1.getStringExtra("server_uniqueid");
				if(data_type.equals("stopped") && server_uniqueid.equals(serverUniqueId)) {
					appendOutput("");
					appendOutput("Stopped...");
					stopRequest();
					}
			} catch (Exception e) { }
    	}
	};
	
	/**
	 * Formats each log broadcast for this server as "date [server name] - message", adding the
	 * connection IP when one is present.
	 */
	private BroadcastReceiver logReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			try {
				String server_uniqueid = arg1.getStringExtra("server_uniqueid");
				if(server_uniqueid.equals(serverUniqueId)) {
					// Milliseconds since the epoch; 0 is used when the extra is absent.
					long time = 0; try { time = arg1.getLongExtra("time", 0); } catch (Exception e) { }	
					server_uniqueid = arg1.getStringExtra("server_uniqueid");
					String server_name = arg1.getStringExtra("server_name");
					String connection_ip = arg1.getStringExtra("connection_ip");
					String data_message = arg1.getStringExtra("data_message");
								
					// "HH" is the 24-hour clock, so 14:05:09 shows as 14:05:09.
					String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
					// A missing connection_ip throws, and the catch drops that log line.
					if(connection_ip.equals("")) {
						appendOutput(date+" ["+server_name+"] - "+data_message);
						} else {
							appendOutput(date+" ["+server_name+"] - "+connection_ip+" - "+data_message);
							}
					}
			} catch (Exception e) { }
    	}
	};
	
	/**
	 * Created on the first message and then only updated, so the container always holds a single
	 * TextView.
	 */
	TextView outputView = null;
    @SuppressLint("HandlerLeak")
	Handler outputHandler = new Handler() {
        @SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {
        	try {
        	if(msg.what==0) {
        		String _data = msg.getData().getString("_data");
        		// Prepends the new line; after "Starting..." and then "", the text reads
        		// "\nStarting...".
        		outputText = _data + "\n" + outputText;

            	if(outputView==null) {
            		outputView = viewFactory.createTextView(viewWOL.this, outputText);
            			// Selectable text is available only from API 11.
            			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ outputView.setTextIsSelectable(true); }
            		outputContainer.addView(outputView);
            			} else {
            				outputView.setText(outputText);
            				}        		
        		}
        	} catch (Exception e) { }
        	}
        };        

   /**
    * Wraps the line in a message with what = 0 under the key "_data" and queues it for
    * outputHandler. It always returns false.
    */
   public boolean appendOutput(String data) {
   		try {
   			Message msg = new Message();
   				msg.what = 0;
   				Bundle b = new Bundle();
   				b.putString("_data", data);
   			msg.setData(b);
   		outputHandler.sendMessage(msg);
       } catch (Exception e2) {
       	String error = "Error 2: " + e2.getMessage();
       	}
       return false;
   		}

}
