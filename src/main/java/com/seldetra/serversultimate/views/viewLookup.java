/*
 * Activity screen that lets the user enter a value, choose one of four lookup kinds, and send it
 * through LocationClient on a background thread. The readable reply is shown in a scrolling text
 * area, and the menu can copy it or email it. Output travels from the worker thread through
 * appendOutput into a Handler on the main thread, which collects it in outputText and a single
 * TextView. Saved profiles of type "viewLookup" are listed in a spinner and can be saved,
 * overwritten or removed; each change writes the whole list through DataSaveUtils and then
 * rebuilds the profile widgets. While visible, the activity starts serviceAll if it is not running
 * and binds to it.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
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
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class viewLookup extends androidx.appcompat.app.AppCompatActivity {
    
    /**
     * formLayout holds the inputs, resultLayout sits at its end and receives the single result
     * TextView, and profileContainer is cleared and refilled by rebuildProfileList.
     */
    LinearLayout formLayout, resultLayout, profileContainer;
    EditText lookupDataEdit;
    Spinner lookupTypeSpinner;
    Button saveButton, removeButton;
    
    ViewFactory uiFactory = new ViewFactory();
    LocationClient client;
    ScrollView resultScroll;
    
    EditText profileNameEdit;
    Spinner profileSpinner;
    
    /**
     * Parallel arrays: lookupTypeLabels are shown in the spinner and lookupTypes holds the code at
     * the same index, so spinner position i maps to lookupTypes[i] when saving or sending.
     */
    String[] lookupTypes, lookupTypeLabels;
    
    DataSaveSettings settings = null;
    /**
     * Parallel to the profile spinner positions; index 0 is the "--Select--" entry with an empty
     * id, which every handler treats as no profile selected.
     */
    String[] profileNames;
    String[] profileIds;
    ArrayList<DataSaveProfiles> profiles;
    /**
     * Only profiles whose general_profiletype equals this value are listed, matched or removed;
     * other profiles in the shared list are left as they are but written back along with it.
     */
    String profileType = "viewLookup";
    
    /**
     * Holds the latest worker thread; a new one is created for each Lookup click.
     */
    Thread lookupThread = null;
    
    @Override
    public void onBackPressed() {
        closeView();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, so it and the theme are
        // applied before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        client = new LocationClient(this);
        
        super.onCreate(savedInstanceState);
        
	    if(!com.seldetra.serversultimate.classes.NetworkUtils.isServiceRunning(viewLookup.this))
	    	startService(new Intent(this, com.seldetra.serversultimate.serviceAll.class));
        // Settings come from the launching intent first and are replaced by the saved instance
        // state when present; read or cast failures are ignored, and the fallback below guarantees
        // settings is never null afterwards.
        try { if(getIntent().getExtras() != null) settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch(Exception e) {}
        if(savedInstanceState != null) try { settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings"); } catch(Exception e) {}
        if(settings == null) settings = new DataSaveSettings();
        
        // In a new instance boundService is still null here; serviceConnection fills it in
        // asynchronously, so it may remain null while the UI is built.
        if (boundService == null) {
            try{bindService(new Intent(viewLookup.this, serviceAll.class), serviceConnection , Context.BIND_AUTO_CREATE);}catch(Exception e){}catch(Error e){}
        }
        
        // Enables the Up affordance, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Lookup");
        getSupportActionBar().setSubtitle(null);
        setSupportProgressBarIndeterminateVisibility(false);
        
        
        
        // View tree: newLayout2 > newLayout > resultScroll > resultScrollLayout (10dp side
        // padding) > formLayout, so the whole form and its results scroll as one.
        LinearLayout newLayout = uiFactory.createVerticalLayout(this);
        
        resultScroll = uiFactory.createScrollView(this);
        LinearLayout resultScrollLayout = uiFactory.createVerticalLayout(this);
		resultScrollLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
        resultScroll.addView(resultScrollLayout);
        newLayout.addView(resultScroll);
        
        
        
        LinearLayout newLayout2 = uiFactory.createVerticalLayout(this);
        newLayout2.addView(newLayout);
        
        profileContainer = uiFactory.createVerticalLayout(this);
        formLayout = uiFactory.createVerticalLayout(this);
        resultLayout = uiFactory.createVerticalLayout(this);
        
        
        formLayout.addView(profileContainer);
        formLayout.addView(uiFactory.createSpacer(this));
        
        
        
        formLayout.addView(uiFactory.createSectionHeader(this, "Data"));
                
        lookupDataEdit = uiFactory.createEditText(this, "");
        formLayout.addView(lookupDataEdit);
        
        
        
        
        // Labels and codes must stay the same length and order; a new type needs an entry in both
        // arrays and a branch in LookupClickListener.
        lookupTypeLabels = new String[]{
                "Host to IP",
                "IP to Host",
                "DNS",
                "Mac to Vendor",
        };       
        lookupTypes = new String[]{
                "hosttoip",
                "iptohost",
                "dnslookup",
                "mactovendor",
        };
        
        lookupTypeSpinner = uiFactory.createSpinner(this, lookupTypeLabels);
        formLayout.addView(lookupTypeSpinner);
        
        
        
        
        Button btn = uiFactory.createRelativeButton(this);
        btn.setText("Lookup");
        btn.setOnClickListener(new LookupClickListener());
        formLayout.addView(btn);
        
        
        
        
        // resultLayout is added last, so output appears below the Lookup button.
        formLayout.addView(resultLayout);
        
        resultScrollLayout.addView(formLayout);

        setContentView(newLayout2);
        
        // Fills profileContainer, which was already placed at the top of formLayout.
        rebuildProfileList();

    }
    
    /**
     * Reloads all profiles from storage, filters them by profileType, and rebuilds the header,
     * spinner, name field and Save/Remove buttons from scratch. It replaces profiles,
     * profileNames, profileIds, profileSpinner, profileNameEdit, saveButton and removeButton, so
     * references taken before a call are stale after it.
     */
    public void rebuildProfileList() {
        profileContainer.removeAllViews();

        ArrayList<String> profileNames2 = new ArrayList<String>();
        ArrayList<String> profileIds2 = new ArrayList<String>();

        // Placeholder at position 0 with an empty id; with two saved lookup profiles the arrays
        // become ["--Select--", A, B] and ["", idA, idB].
        profileNames2.add("--Select--");
        profileIds2.add("");
        
        profiles = DataSaveUtils.loadProfiles(this);
        for(DataSaveProfiles item : profiles) {
            if(item.general_profiletype.equals(profileType)) {
                profileNames2.add(item.general_name);
                profileIds2.add(item.general_uniqueid);
            }
        }

        profileNames = profileNames2.toArray(new String[0]);
        profileIds = profileIds2.toArray(new String[0]);

        profileContainer.addView(uiFactory.createSectionHeader(this, "Saved profiles"));

        profileSpinner = new Spinner(this);
        ArrayAdapter<CharSequence> spinnerProfile = new ArrayAdapter(this, android.R.layout.simple_spinner_item, profileNames);
        spinnerProfile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(spinnerProfile);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder only hides Remove; the data, type and name fields keep
                // their contents.
                if(profileIds[position].equals("")) {
                    try{removeButton.setVisibility(View.GONE);}catch(Exception e){}
                } else  {
                    // Finds the chosen profile by id in the full list and copies its name, data
                    // and type into the form; if its stored type code matches no entry of
                    // lookupTypes, the type spinner keeps its current position.
                    for(DataSaveProfiles item : profiles) {
                        if(item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[position])) {                            
                            try{profileNameEdit.setText(item.general_name);}catch(Exception e){}

                            try{removeButton.setVisibility(View.VISIBLE);}catch(Exception e){}
                            
                            lookupDataEdit.setText(item._lookup_data);
							for (int i=0; i < lookupTypes.length; i++) {
							    if(lookupTypes[i].equals(item._lookup_type))
							    	lookupTypeSpinner.setSelection(i);
							}

                            break;
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });        
        profileContainer.addView(profileSpinner);

        // Selects the placeholder, which is always index 0 because it is added first.
        for(int i=0; i<profileIds.length; i++) {
            if(profileIds[i].equals("")) {
                profileSpinner.setSelection(i);
                break;
            }
        }
        
        // A fresh, empty name field is created on every rebuild, so callers that want to keep a
        // name must set it again afterwards, as saveProfile does.
        profileNameEdit = uiFactory.createEditText(this, "");
        profileContainer.addView(profileNameEdit);

        RelativeLayout bOverview = uiFactory.createRelativeLayout(this);
        saveButton = uiFactory.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveClickListener());
        // The cast here and for Remove relies on createRelativeButton returning a button with
        // RelativeLayout params; Save is pinned left and Remove right in the same row.
        RelativeLayout.LayoutParams paramsLeft1 = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        paramsLeft1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveButton.setLayoutParams(paramsLeft1);
        
        removeButton = uiFactory.createRelativeButton(this);
        removeButton.setText("Remove");
        removeButton.setOnClickListener(new RemoveClickListener());
        RelativeLayout.LayoutParams paramsLeft2 = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
        paramsLeft2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeButton.setLayoutParams(paramsLeft2);
        
        bOverview.addView(saveButton);
        bOverview.addView(removeButton);
        profileContainer.addView(bOverview);
        
        // Remove starts hidden and is shown only when a saved profile is selected in the spinner.
        removeButton.setVisibility(View.GONE);
    }

    /**
     * Keeps the service instance obtained from the binder; the cast expects a
     * serviceAll.ServiceBinder.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            boundService = ((serviceAll.LocalBinder) rawBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            boundService = null;
        }
    };
    
    /**
     * Starts the service again if it is not running, and binds only when no service reference is
     * held; any exception during that check skips the bind.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
		    if(!com.seldetra.serversultimate.classes.NetworkUtils.isServiceRunning(viewLookup.this)) {
		    	try{
		    		startService(new Intent(this, com.seldetra.serversultimate.serviceAll.class));
		    	} catch(Exception e) {}catch(Error e) {}
		    }
		    if(boundService!=null)
		    	return;
        } catch(Exception e) { return; }
        try{
			bindService(new Intent(viewLookup.this, serviceAll.class), serviceConnection , Context.BIND_AUTO_CREATE);
        }catch(Exception e){}catch(Error e){}               
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds on every pause; errors such as unbinding a connection that is not bound are
        // swallowed.
        try{unbindService(serviceConnection);}catch(Exception e){}catch(Error e){}        
        boundService = null;
    }
    
    @Override
    public void onDestroy() {
        // Unbinds again before super.onDestroy; if onPause already unbound, the resulting
        // exception is swallowed.
        try{unbindService(serviceConnection);}catch(Exception e){}catch(Error e){}        
        super.onDestroy();
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 13 (Copy) and 14 (Email) are the ones handled in onOptionsItemSelected, and
        // both act on outputText.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), 5);
        return true;
    }
    
    serviceAll boundService = null;
    
    

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copies the collected outputText; below API 11 it uses the older text clipboard,
        // otherwise a plain-text ClipData labelled "Lookup".
        if(item.getItemId()==13) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
                clipboard.setText(outputText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Lookup", outputText);
                clipboard.setPrimaryClip(clip);
            }
            try{Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();}catch(Exception e){}
        } else if(item.getItemId()==14) {
            try{
	            // Builds an email share intent with an empty recipient, a subject of the app name
	            // plus " - Lookup", and the output preceded by two newlines; the chooser lets the
	            // user pick the app, and a failure to start it is ignored.
	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
	            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, com.seldetra.serversultimate.store.AppInfo.getAppName(this, "") + " - Lookup");
			    String sendText = "\n\n"+outputText;
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);  
			    intent.setType("message/rfc822");  
			    startActivity(Intent.createChooser(intent, "How to send"));
            } catch(Exception e) { }
		} else if(item.getItemId()==android.R.id.home) {
            closeView();
        } else
            return super.onOptionsItemSelected(item);     
            
        return true; 
    }
    
    public void closeView() {
        finish();
    }
    
    /**
     * Adds a new profile built from the current form to the shared list, saves it and rebuilds the
     * profile UI. Duplicate names within this profile type are rejected first. DataSaveUtils
     * derives the id, short id and number from the existing list, so they are computed before the
     * new entry is added.
     */
    public void saveProfile() {

        for(DataSaveProfiles item : profiles) {
            if(item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameEdit.getText().toString().trim())) {
                NetworkUtils.showAlert(viewLookup.this, "Information", "There is already another profile with the same name.");
                return;
            }               
        }

        DataSaveProfiles newProfile = new DataSaveProfiles();
        newProfile.general_profiletype = profileType;
        newProfile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
        newProfile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
        newProfile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
        newProfile.general_name = profileNameEdit.getText().toString().trim();
        newProfile._lookup_data = lookupDataEdit.getText().toString().trim();
        // Stores the type code rather than the label, so it can be matched back to a spinner
        // position when loaded.
        newProfile._lookup_type = lookupTypes[lookupTypeSpinner.getSelectedItemPosition()];

        profiles.add(newProfile);
        DataSaveUtils.saveProfiles(this, profiles);

        
        // The rebuild clears the name field, so the saved name is written back afterwards.
        rebuildProfileList();
        try{profileNameEdit.setText(newProfile.general_name);}catch(Exception e){}
        try{Toast.makeText(this, "Profile has been saved!", Toast.LENGTH_SHORT).show();}catch(Exception e){}
    }
    
    /**
     * outputText collects every displayed result line and is the text copied or emailed;
     * resultText is created on the first message and only updated after that.
     */
    String lastMessage = "";
    String outputText = "";
    TextView resultText = null;
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
    	@Override
    	@SuppressLint("NewApi") public void handleMessage(Message msg){
    		try{
    			// Runs on the main thread; each message appends "\n" plus its text to outputText
    			// and shows the whole string, so an empty message adds a blank line.
    			if(msg.what==0) {
		    		Bundle b = msg.getData();
		    		String message = b.getString("_data");
		    		outputText += "\n"+message;

		    		if(resultText==null){
						resultText = uiFactory.createTextView(viewLookup.this, outputText);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							resultText.setTextIsSelectable(true);
						}
						resultLayout.addView(resultText);
					} else
						resultText.setText(outputText);
				}
			}catch(Exception e){}
    	}
    };
    
    /**
     * Passes a line to messageHandler so worker threads never touch views; it always returns
     * false, and a failure to send is swallowed.
     */
    public boolean appendOutput(String text) {
    	try{
    		Message msg = new Message();
	        msg.what = 0;
	        Bundle b = new Bundle();
	        b.putString("_data", text);
	        msg.setData(b);
	        messageHandler.sendMessage(msg);		        
    	} catch(Exception e){ String errorMessage="Error 2: "+e.getMessage(); }
    	return false;
    }
    
    final class LookupClickListener implements View.OnClickListener {    
        public void onClick(View v) {
            // Empty or whitespace-only input is rejected before any thread starts.
            if(lookupDataEdit.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewLookup.this, "Error", "You need to enter valid data before you can continue.");
                return;
            }
                
            // The handler runs only after this click returns, so outputText is reset first and the
            // new output begins as "\nLoading..", followed by the result lines.
            appendOutput("Loading..");
            outputText = "";
            
            lookupThread = new Thread(new Runnable() {
                public void run() {
                	try{
			    		// The request parameters travel as a header map: platform, app name, the
			    		// selected type code and the trimmed input.
			    		HashMap<String, String> h = new HashMap<String, String>(); 
			    		h.put("platform", "android");
			    		h.put("app", AppInfo.getAppName(viewLookup.this, ""));
			    		if(lookupTypes[lookupTypeSpinner.getSelectedItemPosition()].equals("hosttoip"))
			    			h.put("lookup_type", "hosttoip");
                        else if(lookupTypes[lookupTypeSpinner.getSelectedItemPosition()].equals("iptohost"))
                            h.put("lookup_type", "iptohost");
                        else if(lookupTypes[lookupTypeSpinner.getSelectedItemPosition()].equals("dnslookup"))
                            h.put("lookup_type", "dnslookup");
                        else if(lookupTypes[lookupTypeSpinner.getSelectedItemPosition()].equals("mactovendor"))
                            h.put("lookup_type", "mactovendor");
			    		h.put("lookup_data", lookupDataEdit.getText().toString().trim());			    		
			    		
			    		client.setHeaders(h);
			    		client.setTimeoutSeconds(15);
			    		
			    		// Blocking call on this worker thread with a 15 second timeout. On
			    		// failure, the status message is shown if the body parses as JSON;
			    		// otherwise the text is "Error loading".
			    		LocationClient.ApiResponse resp = client.fetchLocation("internet.lookuphost");
			    		if(!resp.isSuccess()) {
			    			if(resp.parseJson()==null)			    				
			    				lastMessage = "Error loading";
			    			else
			    				lastMessage = resp.getStatusMessage();
			    			appendOutput(lastMessage);
							return;
						}
						
						// On success only the "readable" field of the data object is shown; if the
						// field is missing, JSONException is thrown and the catch below turns it
						// into an "Error: ..." line.
						JSONObject dt = resp.getDataObject();
						appendOutput(dt.getString("readable"));
			    		appendOutput("");
						
		    		} catch(Exception e) { Log.e("aaa", "bbb", e); try {appendOutput("Error: "+e.getMessage());} catch(Exception e1) {}		    		
			    	} 

                	
                	// After a success or a caught exception, a timer waits one second and then
                	// posts a scroll to the bottom on the UI thread so the newest output is
                	// visible; the failure branch returns before reaching this.
                	Timer timer = new Timer();
                	TimerTask timerTask = new TimerTask() {       
		                    @Override
		                    public void run() {
		                    	      resultScroll.post(new Runnable() {
		                    	         @Override
		                    	         public void run() {
		                                     resultScroll.fullScroll(View.FOCUS_DOWN);
		                    	         }
		                    	      });
		                    	}  
	    	        };
	    	        
	    	        timer.schedule(timerTask, 1000);
                }
            });
            lookupThread.start();
        }
    }
    
    final class SaveClickListener implements View.OnClickListener {    
        public void onClick(View v) {

            // A profile name is required before anything is saved.
            if(profileNameEdit.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(viewLookup.this, "Information", "You first need to enter a profile name above the button before you can continue.");
                return;
            }

            // With the placeholder selected the profile is always new; saveProfile repeats the
            // same name check, so this one only stops early.
            if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {

                for(DataSaveProfiles item : profiles) {
                    if(item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameEdit.getText().toString().trim())) {
                        NetworkUtils.showAlert(viewLookup.this, "Information", "There is already another profile with the same name.");
                        return;
                    }               
                }

                saveProfile();
            } else {
                // With a saved profile selected, the user chooses Overwrite, which removes the
                // selected entry from the list before saving a new one with a fresh id, or New,
                // which keeps it. Both go through saveProfile's duplicate-name check, so
                // overwriting under the same name passes only because the old entry was removed
                // first.
                new AlertDialog.Builder(viewLookup.this).setTitle("Overwrite").setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.").
                setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String selectedId = profileIds[profileSpinner.getSelectedItemPosition()];
                        for(DataSaveProfiles item : profiles) {
                            if(item.general_profiletype.equals(profileType) && !item.general_uniqueid.equals(selectedId) && item.general_name.equals(profileNameEdit.getText().toString().trim())) {
                                NetworkUtils.showAlert(viewLookup.this, "Information", "There is already another profile with the same name.");
                                return;
                            }
                        }

                        for(Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                            DataSaveProfiles profile = iter.next();
                            if(profile.general_profiletype.equals(profileType) && profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                                iter.remove();
                            }
                        }
                        
                        saveProfile();
                    }  
                }).  
                setNegativeButton("New", new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveProfile();
                    }  
                }).  
                setCancelable(true).  
                create().  
                show();
            }
        }
    }
    
    final class RemoveClickListener implements View.OnClickListener {    
        public void onClick(View v) {
            // With the placeholder selected there is nothing to remove, so the button is only
            // hidden.
            if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
                removeButton.setVisibility(View.GONE);
            } else  {
                // Removes every entry of this type with the selected id, writes the whole list
                // back, and rebuilds the section, which resets the spinner to the placeholder.
                for(Iterator<DataSaveProfiles> iter = profiles.iterator(); iter.hasNext(); ) {
                    DataSaveProfiles profile = iter.next();
                    if(profile.general_profiletype.equals(profileType) && profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
                        iter.remove();
                    }
                }

                DataSaveUtils.saveProfiles(viewLookup.this, profiles);
                
                rebuildProfileList();

                try{Toast.makeText(viewLookup.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();}catch(Exception e){}
            }
        }
    }
        
}
