/*
 * Runs shell commands typed one per line, with or without root, and shows the results in one
 * growing text block with the newest entries on top. The Send listener trims and splits the text,
 * echoes each command, and runs all of them through one ShellCommand call. Every piece of output
 * goes through appendOutput to outputHandler, which prepends it to outputText and refreshes a
 * single TextView. A profile section above the form saves, loads, overwrites and removes named
 * sets of command text and checkbox states; these are kept in the shared profile list and filtered
 * by profileType. The activity starts the background service if it is not running, binds on create
 * and resume, and unbinds on pause and destroy; the menu copies or emails the whole output text.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds its whole layout in code through ViewFactory instead of from a layout resource.
 */
public class viewCommandLine extends AppCompatActivity {

    ViewFactory viewFactory = new ViewFactory();
    serviceAll service = null;
    DataSaveSettings settings = null;

    LinearLayout profileSection;
    Spinner profileSpinner;
    EditText profileNameField;
    Button saveButton;
    Button removeButton;
    
    LinearLayout formLayout;
    LinearLayout outputLayout;
    EditText commandField;
    CheckBox useRootBox;
    CheckBox clearCommandBox;

    ScrollView scrollView;
    boolean scrollScheduled = false;
    
    /**
     * Holds every saved profile of every type, so writing it back through
     * DataSaveUtils.saveProfiles keeps profiles that belong to other screens.
     */
    ArrayList<DataSaveProfiles> profiles;
    /**
     * profileLabels and profileIds are parallel arrays indexed by spinner position; index 0 is
     * always the "--Select--" placeholder with the id "".
     */
    String[] profileLabels;
    String[] profileIds;
    /**
     * Tags the profiles created here, and every list, match or removal filters on it so only this
     * screen's profiles are touched.
     */
    String profileType = "viewCommandLine";


















    /**
     * Keeps the bound service reference in the service field; onResume checks that field to decide
     * whether to bind again.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((com.seldetra.serversultimate.serviceAll.LocalBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    
    
    
    
    
    
   
    /**
     * Holds all output with the newest entry first; the copy and email menu actions send exactly
     * this text.
     */
    String outputText = "";
    /**
     * Created on the first output message and reused afterwards, so the output area only ever
     * contains this one view.
     */
    TextView outputView = null;

    /**
     * Hands the text to outputHandler instead of touching views, so it can be called from any
     * thread. The message is queued, so text sent from a click shows only after that click handler
     * returns. It returns false on every path.
     */
    public boolean appendOutput(String data) {
        try {
            Message msg = new Message();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putString("_data",data);
            msg.setData(b);
            outputHandler.sendMessage(msg);

        } catch (Exception e) { String error = "Error 2: "+e.getMessage(); }
        return false;
    }

    /**
     * Built on the thread that constructs the activity, so handleMessage runs on the UI thread and
     * can change views.
     */
    @SuppressLint("HandlerLeak")
    Handler outputHandler = new Handler()
    {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg)
        {
            try {
                if (msg.what==0) {
                    String data = msg.getData().getString("_data");
                    // newest output goes on top
                    outputText = data+"\n"+outputText;

                    if (outputView==null) {
                        outputView = viewFactory.createTextView(viewCommandLine.this, outputText);
                        // setTextIsSelectable exists only from API level 11, so older devices get
                        // plain text that cannot be selected.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            outputView.setTextIsSelectable(true);
                        outputLayout.addView(outputView);
                    } else {
                        outputView.setText(outputText);
                    }
                }

            } catch (Exception e) { }
        }
    };
    
        

    /**
     * Echoes the commands, runs them, appends the result, optionally clears the input, and on the
     * first click only schedules a scroll to the bottom.
     */
    final class SendClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	
            try {
            	ArrayList<String> newcmds = new ArrayList<String>();
            	// Example: "  ls\n\n pwd " trims to "ls\n\n pwd" and splits into "ls", "" and
            	// "pwd"; the blank line is dropped, so ">ls" and then ">pwd" are appended and two
            	// commands run.
            	for (String s1 : commandField.getText().toString().trim().split("\n")) {
            		if (!s1.trim().equals("")) {
            			newcmds.add(s1.trim());
                		appendOutput(">"+s1.trim());
            		}
            	}
            	String[] newcmds_s = newcmds.toArray(new String[0]);
            	
            	// Stops before ShellCommand is called when the input is empty or only whitespace.
            	if (newcmds_s.length==0) {
            		appendOutput("Commands length is 0, so nothing has been executed.");
            		return;
            	}
            	
            	
            	// All commands go in one call; its exitCode, errorMessage and outputText fields
            	// are read below.
            	// They run on a background thread, so a long command does not hold the UI thread; the
            	// result and the clearing of the field go back to the UI thread.
            	new Thread(new Runnable() { public void run() { try {
            	ShellCommand r = ShellCommand.start(newcmds_s, useRootBox.isChecked(), true);
            	int r_exitcode = r.exitCode;
            	String r_errormessage = r.errorMessage;
            	String r_outputText = r.outputText;
            	
            	
            	runOnUiThread(new Runnable() { public void run() {
            	// Counts as success only with no error message and exit code 0. Example: code 1
            	// with error "x" gives the text followed by "(Exit code: 1/ Error: x)".
            	if (r_errormessage==null && r_exitcode==0) {
                	String out_1 = r_outputText+"\n"+"(Exit code: "+r_exitcode+")";
                	viewCommandLine.this.appendOutput(out_1);
                	if (clearCommandBox.isChecked())
                		commandField.setText("");

            	} else {
                	String out_1 = r_outputText+"\n"+"(Exit code: "+r_exitcode+"/ Error: "+r_errormessage+")";
                	viewCommandLine.this.appendOutput(out_1);
                	if (clearCommandBox.isChecked())
                		commandField.setText("");

            	}
            	}});
            	} catch (Exception e) { viewCommandLine.this.appendOutput("Error sending: "+e.getMessage()); }
            	} }).start();
                
            } catch (Exception e) {
            	// The command field is left as it was on this path, even when the clear box is
            	// checked.
            	viewCommandLine.this.appendOutput("Error sending: "+e.getMessage());
            }
            
            // scrollScheduled is never reset, so the scroll runs once for each activity instance.
            if (!scrollScheduled) {
            	scrollScheduled = true;
                final Timer timer = new Timer();
                // The TimerTask runs one second later on the Timer's own thread, so the scroll is
                // posted back to the ScrollView's thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scrollView.post(new Runnable() {
                            public void run()
                            {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }, 1000);
            }
        }
    }

    
    /**
     * Back and the home menu item both end here, which finishes the activity.
     */
    public void closeScreen() {
    	finish();
    }
    
    @Override
    public void onBackPressed() {
    	closeScreen();
    }


    
    
    
    
    
    
    
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        
        //applyTheme
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        if (!NetworkUtils.isServiceRunning(this))
            startService(new Intent(this, serviceAll.class));
        
        // Settings arrive as a serializable extra; a failed cast is swallowed and the default
        // below is used instead.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                settings = (DataSaveSettings)extras.getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {}
        
        try {
            // A saved instance state, when present, replaces the value from the intent.
            if (savedInstanceState != null) {
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {}

        if (settings==null) {
            settings = new DataSaveSettings();
        }

        // On a new instance the field is still null here, so this always binds during creation.
        if (service == null) {
        	try {
        	    bindService(new Intent(this, serviceAll.class), serviceConnection, 0x01);
        	} catch (Exception _ex2) {
            } catch (Error _err) { }
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Command Line");
        getSupportActionBar().setSubtitle(null);

        setSupportProgressBarIndeterminateVisibility(false);
        
        // Nesting is linearLayout > linearLayout2 > scrollView > linearLayout3 (10 dp side
        // padding) > formLayout, so the whole form scrolls as one.
        LinearLayout linearLayout2 = viewFactory.createVerticalLayout(this);
        scrollView = viewFactory.createScrollView(this);
        LinearLayout linearLayout3 = viewFactory.createVerticalLayout(this);
        linearLayout3.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        scrollView.addView(linearLayout3);
        linearLayout2.addView(scrollView);
        
        LinearLayout linearLayout = viewFactory.createVerticalLayout(this);
        linearLayout.addView(linearLayout2);
        
        
        
        
        
        
        
        // Left empty here and filled by buildProfileSection once the rest of the form exists.
        profileSection = viewFactory.createVerticalLayout(this);
        
        formLayout = viewFactory.createVerticalLayout(this);
        outputLayout = viewFactory.createVerticalLayout(this);
        
        formLayout.addView(profileSection);
        formLayout.addView(viewFactory.createSpacer(this));
        formLayout.addView(viewFactory.createSectionHeader(this, "Commands"));
        
        commandField = viewFactory.createMultilineEdit(this, "", 2);
        formLayout.addView(commandField);
        
        useRootBox = viewFactory.createCheckBox(this, "Use root", false);
        formLayout.addView(useRootBox);
        
        // Only warns; the box stays checked, and unchecking never shows the alert.
        useRootBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (!RootUtils.isDeviceRooted(viewCommandLine.this) && isChecked)
            		NetworkUtils.showAlert(viewCommandLine.this, "Warning", "It seems like your device isn't rooted, so by enabling this option you might start to see errors. Only enable this if you know what you are doing.");
            }
        });

        clearCommandBox = viewFactory.createCheckBox(this, "Clear command field", true);
        formLayout.addView(clearCommandBox);
        
        Button submit = viewFactory.createWeightedButton(this);
        submit.setText("Send command");
        submit.setOnClickListener(new SendClickListener());
        formLayout.addView(submit);
        
        // Added last so results appear below the Send button.
        formLayout.addView(outputLayout);
        
        linearLayout3.addView(formLayout);
        

 
        
        setContentView(linearLayout);

        
    	// Called after the command field and both checkboxes exist, because the spinner listener
    	// writes into them.
    	buildProfileSection();
    }
    
    
    
    
    
    
    
    

    
    
    
    
    
    
    
    
    
    
    /**
     * Rebuilds the profile controls from stored data and resets the selection to the placeholder;
     * it runs on create and again after every save and remove.
     */
    public void buildProfileSection() {
    	profileSection.removeAllViews();
    	
    	
    	ArrayList<String> profileLabels1 = new ArrayList<String>();
    	ArrayList<String> profileIds1 = new ArrayList<String>();

    	// placeholder entry that selects no profile
    	profileLabels1.add("--Select--");
    	profileIds1.add("");
    	
    	// Reloads from storage each time, replacing the in-memory list.
    	profiles = DataSaveUtils.loadProfiles(this);
    	for (DataSaveProfiles item_profile : profiles) {
    		if (item_profile.general_profiletype.equals(profileType)) {
        		profileLabels1.add(item_profile.general_name);
        		profileIds1.add(item_profile.general_uniqueid);
    		}
    	}
    	
    	profileLabels = profileLabels1.toArray(new String[0]);
    	profileIds = profileIds1.toArray(new String[0]);

        
    	
    	profileSection.addView(viewFactory.createSectionHeader(this, "Saved profiles"));
    	profileSpinner = new Spinner(this);
    	ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileLabels);
    	dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	profileSpinner.setAdapter(dataAdapter1);
    	
    	profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing the placeholder only hides Remove; the form and the name field keep
				// what they already show.
				if (profileIds[position].equals("")) {
					if (removeButton!=null)
						try {
							removeButton.setVisibility(View.GONE);
						} catch (Exception e) { }

					return;
				}
				
				// Fills the name, command and both checkboxes from the first profile of this type
				// whose id matches, and shows Remove.
				for (DataSaveProfiles item_profile : profiles) {
					if (item_profile.general_profiletype.equals(profileType) && item_profile.general_uniqueid.equals(profileIds[position])) {
						try {
			                profileNameField.setText(item_profile.general_name);
						} catch (Exception e) { }
						
						try {
							removeButton.setVisibility(View.VISIBLE);
						} catch (Exception e) { }
						
						commandField.setText(item_profile._commandline_command);
						useRootBox.setChecked(item_profile._commandline_useroot);
                        clearCommandBox.setChecked(item_profile._commandline_clearcommand);
						break;
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
    	
    	profileSection.addView(profileSpinner);
    	
    	// The placeholder is always added first, so this selects index 0.
    	for (int i=0;i<profileIds.length;i++) {
    		if (profileIds[i].equals("")) {
    			profileSpinner.setSelection(i);
    			break;
    		}
    	}
    	
    	
    	// A new empty field is made on each rebuild, which is why saveNewProfile puts the name
    	// back afterwards.
    	profileNameField = viewFactory.createEditText(this, "");
    	profileSection.addView(profileNameField);

        RelativeLayout relLayout = viewFactory.createRelativeLayout(this);
        
        saveButton = viewFactory.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveClickListener());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        // Save sits on the left and Remove on the right of the same row.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(params);
        
        removeButton = viewFactory.createRelativeButton(this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveClickListener());
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(params2);

        relLayout.addView(saveButton);
        relLayout.addView(removeButton);
        
        profileSection.addView(relLayout);
        // Hidden until a real profile is selected in the spinner.
        removeButton.setVisibility(View.GONE);
    	
    	
    	
    }
    
    /**
     * Rejects a name already used by a profile of this type. Otherwise it appends a profile with
     * fresh ids and number taken from the current list, saves the whole list and rebuilds the
     * section.
     */
    public void saveNewProfile() {
    	for (DataSaveProfiles item_profile : profiles) {
    		if (item_profile.general_profiletype.equals(profileType) && item_profile.general_name.equals(profileNameField.getText().toString().trim())) {
    			NetworkUtils.showAlert(viewCommandLine.this, "Information", "There is already another profile with the same name.");
    			return;
    		}
    	}
    	
    	DataSaveProfiles newProfile = new DataSaveProfiles();
    	newProfile.general_profiletype = profileType;
    	newProfile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
    	newProfile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
    	newProfile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);

    	newProfile.general_name = profileNameField.getText().toString().trim();
    	
    	// Stores the trimmed text, so leading and trailing blank lines are not saved.
    	newProfile._commandline_command = commandField.getText().toString().trim();
    	newProfile._commandline_useroot = useRootBox.isChecked();
    	newProfile._commandline_clearcommand = clearCommandBox.isChecked();

    	profiles.add(newProfile);
    	DataSaveUtils.saveProfiles(this, profiles);
    	
        buildProfileSection();

        // The rebuild replaced the name field with an empty one, so the saved name is written
        // back.
        try {
            profileNameField.setText(newProfile.general_name);
        } catch (Exception e) { }

        
        try {
            Toast.makeText(this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {}
    }
    
    /**
     * Requires a non-blank name. With the placeholder selected it saves directly; with a profile
     * selected it asks whether to overwrite that profile or add a new one.
     */
    final class SaveClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (profileNameField.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewCommandLine.this, "Information", "You first need to enter a profile name above the button before you can continue.");
				return;
			}
				
			// Repeats saveNewProfile's duplicate-name check, so the alert appears before anything
			// else happens.
			if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")){
				for (DataSaveProfiles item_profile : profiles) {
					if (item_profile.general_profiletype.equals(profileType) && item_profile.general_name.equals(profileNameField.getText().toString().trim())) {
						NetworkUtils.showAlert(viewCommandLine.this, "Information", "There is already another profile with the same name.");
						return;
					}
				}
				
				saveNewProfile();
			} else {
				new AlertDialog.Builder(viewCommandLine.this)
				.setTitle("Overwrite").setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	for (DataSaveProfiles other : profiles) {
                    		if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameField.getText().toString().trim())) {
                    			NetworkUtils.showAlert(viewCommandLine.this, "Information", "There is already another profile with the same name.");
                    			return;
                    		}
                    	}
                    	// Removes the selected profile from the list first, so reusing its own
                    	// name passes the duplicate check; the replacement gets a new unique id.
                    	for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext(); ) {
	                		DataSaveProfiles item_profile = iterator.next();
	        				if (item_profile.general_profiletype.equals(profileType) && item_profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
	        					iterator.remove();
	        				}
	        			}

	        			saveNewProfile();
                    }
                })
                .setNegativeButton("New", new DialogInterface.OnClickListener() {
                    // Keeps the selected profile, so saveNewProfile refuses when the name field
                    // still holds that profile's name.
                    public void onClick(DialogInterface dialog, int whichButton) {
	        			saveNewProfile();
                    }
                })
				.setCancelable(true)
                .create()
                .show();
			}
			
		}
    }

    /**
     * Removes every profile of this type with the selected id, saves the list, and rebuilds the
     * section back to the placeholder.
     */
    final class RemoveClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Nothing to remove with the placeholder selected, so the button is just hidden.
			if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")){
				removeButton.setVisibility(View.GONE);
				return;
			}
			

			for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext(); ) {
    			DataSaveProfiles item_profile = iterator.next();
				if (item_profile.general_profiletype.equals(profileType) && item_profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
					iterator.remove();
				}
			}
			
			
			DataSaveUtils.saveProfiles(viewCommandLine.this, profiles);
			buildProfileSection();

	        try {
	            Toast.makeText(viewCommandLine.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
	        } catch (Exception e) { }
		}
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 17 and 18 must match the ids that onOptionsItemSelected checks.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 17, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 18, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), 5);
        return true;
    }

    @Override
    public void onDestroy() {
    	try {
	        // unbindService throws IllegalArgumentException when the connection is not bound, as
	        // after onPause, so failures are caught.
	        unbindService(serviceConnection);
        } catch (Exception ex) {
        } catch (Error _err) { }

        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copies the whole output, newest first; devices before Honeycomb only have the older
        // text-based ClipboardManager.
        if (item.getItemId() == 17) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(outputText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Command Line", outputText);
                clipboard.setPrimaryClip(clip);
            }

        	try {
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
        	} catch (Exception e) { }
        } else if (item.getItemId() == 18) {
        	try {
        		// The empty recipient leaves the address to the user, and the message/rfc822 type
        		// limits the chooser to mail-capable apps.
        		final Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
        		mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, com.seldetra.serversultimate.store.AppInfo.getAppName(this, "")+" - Command Line");
        		mEmailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"+outputText);
                mEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(mEmailIntent, "How to send"));

        	} catch (Exception e) { }
        } else if (item.getItemId() == android.R.id.home) {
            closeScreen();
        } else
        	return super.onOptionsItemSelected(item);

        return true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

        try {	
	        // Unbinds on every pause; onDestroy unbinds again and relies on its catch when this
	        // already happened.
	        unbindService(serviceConnection);
        } catch (Exception ex) {
        } catch (Error _err) { }
        service = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        try {
            // check if service is running
            if (!NetworkUtils.isServiceRunning(this)) {
            	try {
                    startService(new Intent(this, serviceAll.class));
            	} catch(Exception e) { } catch(Error err) { }
            }
        	
            // Skips rebinding while a service reference is still held from an earlier connection.
            if (service!=null)
            	return;
        } catch (Exception ex1) {
            return;
        }
            
    	try {
    	    bindService(new Intent(this, serviceAll.class), serviceConnection, 0x01);
    	} catch (Exception _ex2) {
        } catch (Error _err) { }
    }
    
}
