/*
 * Takes a URL, fetches it on a background thread and lists every response header, with named
 * profiles that store the URL for reuse. onCreate builds a form layout and a hidden result layout.
 * startRequest swaps the two, and fetchHeaders sends each output line through appendOutput to the
 * handler, which updates one shared text view on the UI thread. The requesting flag and the form's
 * visibility together decide which menu actions appear and what back does, so the screen rebuilds
 * its menu after changing them. Profiles are shown in a spinner backed by parallel name and id
 * arrays; saving or removing one writes the whole list back and rebuilds the profile controls.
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
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class viewHTTPHeaders extends androidx.appcompat.app.AppCompatActivity {
	
	ViewFactory viewFactory = new ViewFactory();
	serviceAll service = null;
	DataSaveSettings settings = null;
	
	/**
	 * Set by startRequest and cleared by onRequestFinished. The worker thread reads it at the end
	 * to print Done or Stopped.
	 */
	boolean requesting = false;
	
	//Profiles
	String profileType = "viewHTTPHeaders";
	Spinner profileSpinner;
	/**
	 * Parallel to profileIds and indexed by spinner position; index 0 is always the "--Select--"
	 * placeholder.
	 */
	String[] profileNames;
	/**
	 * Index 0 holds the empty id, which every listener treats as "no profile selected".
	 */
	String[] profileIds;
	EditText profileNameEdit;
	Button saveButton;
	Button removeButton;
	/**
	 * Holds every stored profile of every type, not only this screen's. Each use filters by
	 * profileType, and the whole list is saved back so other types survive.
	 */
	ArrayList<DataSaveProfiles> _profiles;
	
	LinearLayout profilesLayout;
	LinearLayout formLayout;
	LinearLayout resultLayout;
	/**
	 * Receives the single output view the handler creates on its first message.
	 */
	LinearLayout _handlerOutputLayout;
	
	EditText urlEditText;
	
	/**
	 * The service field is set only through this connection. onCreate and onResume bind only while
	 * it is still null.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder localbinder) {
			service = ((serviceAll.LocalBinder)localbinder).getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};
	
	Thread requestThread = null;
	String errorMessage = "";
	/**
	 * Accumulated output, newest line first. The Copy and Email actions use it, and fetchHeaders
	 * resets it at each request.
	 */
	String headersText = "";
	/**
	 * Created lazily by the handler and kept for later requests, so each later request only
	 * replaces its text.
	 */
	TextView outputView = null;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			try {
				// what 0 is the only message kind, and only appendOutput sends it.
				if (msg.what == 0) {
					Bundle b = msg.getData();
					String outputError = b.getString("_data");
					
					// Prepends, so the newest line is on top: starting from "", appending "A" then
					// "B" gives "A\n" and then "B\nA\n".
					headersText = outputError + "\n" + headersText;
					
					// The first message creates the view and attaches it; every later message just
					// resets its text to the whole buffer.
					if (outputView==null) {
						outputView = viewFactory.createTextView(viewHTTPHeaders.this, headersText);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							outputView.setTextIsSelectable(true);
						_handlerOutputLayout.addView(outputView);
					} else {
						outputView.setText(headersText);
					}
				}
			} catch (Exception e) {
			}				
		}
	};
	
	/**
	 * Wraps the line in a message so the worker thread never touches views itself. It always
	 * returns false.
	 */
	public boolean appendOutput(String _message) {
		try {
			Message msg = new Message();
			msg.what = 0;
			Bundle b = new Bundle();
			b.putString("_data", _message);
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (Exception e) {
			String errorText = "Error 2: " + e.getMessage();
		}
		return false;
	}
	
    protected void onCreate(Bundle savedInstanceState) {
    	// A window feature has to be requested before any content is set, so this stays ahead of
    	// the theme, super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        
		if (!NetworkUtils.isServiceRunning(this))
			startService(new Intent(this, serviceAll.class));
		
		try {
			if (getIntent().getExtras()!=null)
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
		} catch (Exception e) {
		}
        // Saved instance state, when present, overrides the intent extras. If neither gives
        // settings, a default is created, so settings is never null after this.
        if (savedInstanceState!=null)
			try {
        	settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
        } catch (Exception e) {
        }
        if (settings==null)
        	settings = new DataSaveSettings();
			
		if (service==null) {
			try {
				Intent serviceIntent = new Intent(this, serviceAll.class);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"HTTP Headers");
        getSupportActionBar().setSubtitle(null);
        setSupportProgressBarIndeterminateVisibility(false);
		
		// Builds the tree ll2 > ll > scroll view > padded ll_content, which holds formLayout
		// (profiles and URL) and resultLayout (output).
		LinearLayout ll = viewFactory.createVerticalLayout(this);
		
		ScrollView ll_top = viewFactory.createScrollView(this);
		LinearLayout ll_content = viewFactory.createVerticalLayout(this);
		ll_content.setPadding(NetworkUtils.dpToPx(viewHTTPHeaders.this, 10), 0, NetworkUtils.dpToPx(viewHTTPHeaders.this, 10), 0);
		ll_top.addView(ll_content);
		
		ll.addView(ll_top);
		
		
		LinearLayout ll2 = viewFactory.createVerticalLayout(viewHTTPHeaders.this);
		ll2.addView(ll);
		
		formLayout = viewFactory.createVerticalLayout(viewHTTPHeaders.this);
		resultLayout = viewFactory.createVerticalLayout(viewHTTPHeaders.this);
		profilesLayout = viewFactory.createVerticalLayout(viewHTTPHeaders.this);
		_handlerOutputLayout = viewFactory.createVerticalLayout(viewHTTPHeaders.this);
		
		formLayout.addView(profilesLayout);
		formLayout.addView(viewFactory.createSpacer(viewHTTPHeaders.this));
		
		formLayout.addView(viewFactory.createSectionHeader(viewHTTPHeaders.this, "URL"));
		urlEditText = viewFactory.createEditText(viewHTTPHeaders.this, "");
		formLayout.addView(urlEditText);
		formLayout.addView(viewFactory.createSpacer(viewHTTPHeaders.this));
		
		resultLayout.addView(_handlerOutputLayout);
		
		ll_content.addView(formLayout);
		ll_content.addView(resultLayout);
		
		// Only the form shows at first. startRequest reveals the result and hides the form, and
		// onBackAction reverses it.
		resultLayout.setVisibility(View.GONE);
		
		setContentView(ll2);
		
		// Fills profilesLayout, which is already placed at the top of formLayout.
		refreshProfiles();		
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids: 23 Stop while a request runs, 24 Start on the form, 25 Copy and 26 Email on the
		// result view. onItemSelected dispatches on these same numbers.
		if (requesting) {
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 23, Menu.NONE,"Stop").setIcon(R.drawable.icon_menu_stop_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			if (formLayout.getVisibility()==View.GONE) {
				androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 25, Menu.NONE,"Copy").setIcon(R.drawable.icon_menu_copy_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 26, Menu.NONE,"Email").setIcon(R.drawable.icon_menu_email_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else
				androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 24, Menu.NONE,"Start").setIcon(R.drawable.icon_menu_play_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	    return true;
	}
	
    /**
     * Returns true for every id handled here and leaves other items to the superclass.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId()==24) {
        	//start
        	startRequest();
        } else if (item.getItemId()==23) {
        	//stop
			onBackAction();
        } else if (item.getItemId()==25) {
        	//copy
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Before Honeycomb only the older text clipboard exists, and it takes plain text
				// directly.
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(headersText);
			} else {
				// From Honeycomb on, text goes in as a labelled ClipData; the whole output buffer
				// is copied.
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData.newPlainText("HTTP Headers", headersText);
				clipboard.setPrimaryClip(clip);
			}
			try { Toast.makeText(viewHTTPHeaders.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show(); } catch(Exception e) {}
        } else if (item.getItemId()==26) {
        	//email
        	try {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
				// One empty recipient, so the user picks the address in the mail app.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "" });   
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(viewHTTPHeaders.this, "")+" - HTTP Headers");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"+headersText);
	        	// The rfc822 type steers the chooser toward apps that handle email.
	        	emailIntent.setType("message/rfc822");
	        	startActivity(Intent.createChooser(emailIntent, "How to send"));
        	} catch(Exception e) {
        	}
        } else if (item.getItemId()==android.R.id.home) {
        	onBackAction();
        } else {
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
	public void onBackPressed() {
		onBackAction();
	}
    
    /**
     * Three cases: while requesting, ask before stopping; on the result view, return to the form;
     * on the form, close the screen.
     */
    public void onBackAction() {
		if (requesting) {
			new AlertDialog.Builder(this)
			.setTitle("Stop")
			.setMessage("Are you sure you want to stop the request?")
			.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stopping only clears the flag and rebuilds the menu. The worker keeps
					// running, and if it finishes it prints "Stopped..." instead of "Done...".
					onRequestFinished();
				}
			})
			.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(true)
			.create()
			.show();
		} else {
			// The result layout is hidden but its output view is kept, so the next request reuses
			// it.
			if (formLayout.getVisibility()==View.GONE) {
				resultLayout.setVisibility(View.GONE);
				formLayout.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
				
		        getSupportActionBar().setSubtitle(null);
			} else {
				finish();
			}
		}
    }
    
    public void startRequest() {
    	// Rejects an empty or whitespace-only URL. Other URL problems show up only where the
    	// request is built, and that exception goes through the worker's error path.
    	if (urlEditText.getText().toString().trim().equals("")) {
    		NetworkUtils.showAlert(viewHTTPHeaders.this, "Error", "You need to enter a valid URL.");
    		return;
    	}
    	
    	// The layouts swap before the fetch starts, so the first output lines land in a visible
    	// layout.
    	formLayout.setVisibility(View.GONE);
    	resultLayout.setVisibility(View.VISIBLE);
    	requesting = true;
    	fetchHeaders();
    	
		invalidateOptionsMenu();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
		try {
	        // Unbinds on every pause. Unbinding a connection that is no longer bound throws, for
	        // example in onDestroy after a pause, and the catches absorb that.
	        unbindService(serviceConnection);	        
		} catch (Exception e) {
		} catch (Error e) {
		}
		service = null;
    }

    @Override
    public void onDestroy() {
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
		} catch (Error e) {
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        try {
			if (!NetworkUtils.isServiceRunning(this)) {
				try {
					startService(new Intent(this, serviceAll.class));
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
			
			// Binds again only while service is still null.
			if (service==null) {
				try {
					Intent serviceIntent = new Intent(this, serviceAll.class);
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
		} catch (Exception e) {
			
		}
    }
    
    public void fetchHeaders() {
    	// Clears the buffer. The existing output view keeps the old text until the first new
    	// message replaces it.
    	headersText = "";
    	
		requestThread = new Thread(new Runnable() {
			public void run() {
				final Thread self = Thread.currentThread();
				try {	
					requesting = true;
					appendOutput("Requesting headers ('"+urlEditText.getText().toString().trim()+"')...");
					appendOutput("Please wait...");
					appendOutput("");

		    		// HTTP client with 3 second timeouts
		    		OkHttpClient.Builder builderClient;
		    		builderClient = new OkHttpClient.Builder();
		            builderClient.connectTimeout(3, TimeUnit.SECONDS);
		            builderClient.writeTimeout(3, TimeUnit.SECONDS);
		            builderClient.readTimeout(3, TimeUnit.SECONDS);
		            
		            OkHttpClient client = builderClient.build();
		            
		    		Request.Builder builder = new Request.Builder();
		    		builder.url(urlEditText.getText().toString().trim());
		    		
		    		Request request = builder.build();
		    		
		    		// Print every value of every response header
		    		Response response = client.newCall(request).execute();
		    		Headers headers = response.headers();
		    		response.close();
		    		for(Map.Entry<String, List<String>> entry : headers.toMultimap().entrySet()) {
		    		    // A header name can carry several values, and each prints on its own
		    		    // "Name: value" line, so two Set-Cookie values give two lines.
		    		    for(String value : entry.getValue()) {
		    		    	if (requestThread == self) appendOutput(entry.getKey()+": "+value);
		    		    }
		    		}
					
		    		if (requestThread != self) return;
		    		appendOutput("");
		    		
					// Still true unless the user confirmed Stop during the request.
					if (requesting) {
						appendOutput("Done...");
					} else {
						appendOutput("Stopped...");
					}
					
					// Finishing rebuilds the menu, so it has to run on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (requestThread == self) onRequestFinished();
						}
					});
				} catch (final Exception e) {
					try {
						// Kept in a field so the UI runnable can read it. An exception without a
						// message gives "Error: null".
						if (requestThread != self) return;
						errorMessage = "Error: "+e.getMessage();
						runOnUiThread(new Runnable() {
							public void run() {
								try {	
									// Cleared before onRequestFinished, which clears it again and
									// shows Start or Copy/Email instead of Stop.
									if (requestThread != self) return;
									viewHTTPHeaders.this.requesting = false;
									appendOutput(errorMessage);
									onRequestFinished();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e2) {
					}
				}
			}
		});
		requestThread.start();
    }
    
    /**
     * Ends a request from both the worker and the Stop dialog. The menu becomes Copy/Email because
     * the form is still hidden.
     */
    public void onRequestFinished() {
    	requesting = false;
		invalidateOptionsMenu();
    }
    
    /**
     * Throws away and rebuilds all profile controls, so the spinner, name field and buttons are
     * new objects after each call.
     */
    public void refreshProfiles() {
    	profilesLayout.removeAllViews();
    	
    	ArrayList<String> spinnerArray = new ArrayList<String>();
    	ArrayList<String> spinnerArrayIds = new ArrayList<String>();
    	// The placeholder entry and its empty id are added first, which keeps the two arrays the
    	// same length and aligned.
    	spinnerArray.add("--Select--");
    	spinnerArrayIds.add("");
    	_profiles = DataSaveUtils.loadProfiles(this);
    	for (DataSaveProfiles current : _profiles) {
    		// Only this screen's profile type is listed; other entries stay in _profiles
    		// untouched.
    		if (current.general_profiletype.equals(profileType)) {
    			spinnerArray.add(current.general_name);
    			spinnerArrayIds.add(current.general_uniqueid);
    		}
    	}
    	
    	profileNames = spinnerArray.toArray(new String[0]);
    	profileIds = spinnerArrayIds.toArray(new String[0]);
    	
    	profilesLayout.addView(viewFactory.createSectionHeader(viewHTTPHeaders.this, "Saved profiles"));
    	
    	profileSpinner = new Spinner(viewHTTPHeaders.this);
    	
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(viewHTTPHeaders.this, android.R.layout.simple_spinner_item, profileNames);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	profileSpinner.setAdapter(spinnerArrayAdapter);
    	profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	        // Placeholder selected. removeButton may not exist yet while the spinner is first
    	        // set up, hence the try.
    	        if (profileIds[position].equals("")) {
    	        	 try { removeButton.setVisibility(View.GONE); } catch (Exception e) {}
    	        	 return;
    	        }
    	         
    	        for (DataSaveProfiles current : _profiles) {
    	        	if (!current.general_profiletype.equals(profileType)) continue;
    	        	if (!current.general_uniqueid.equals(profileIds[position])) continue;
     	        	 	
    	        	try { profileNameEdit.setText(current.general_name); } catch (Exception e) {}
    	        	try { removeButton.setVisibility(View.VISIBLE); } catch (Exception e) {}
    	        
    	        	// Loading a profile fills the URL field; the name field was filled just above
    	        	// so the profile can be saved over.
    	        	urlEditText.setText(current._httpheaders_url);
     	        	break;
    	        }
    	    }
    	    
    	    public void onNothingSelected(AdapterView<?> parent) {
    	    }
    	});
    	
    	profilesLayout.addView(profileSpinner);
    	
    	// Index 0 is always the empty id, so this selects the placeholder after every rebuild.
    	for (int i=0; i<profileIds.length; i++) {
    		if (profileIds[i].equals("")) {
    			profileSpinner.setSelection(i);
    			break;
    		}
    	}
    	
    	profileNameEdit = viewFactory.createEditText(viewHTTPHeaders.this, "");
    	profilesLayout.addView(profileNameEdit);
    	
    	RelativeLayout buttonRelativeLayout = viewFactory.createRelativeLayout(this);
    	
    	saveButton = viewFactory.createRelativeButton(this);
    	saveButton.setText("Save current");
    	saveButton.setOnClickListener(new SaveProfileListener());
    	RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
    	rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	saveButton.setLayoutParams(rlp2);
    	
    	removeButton = viewFactory.createRelativeButton(this);
    	removeButton.setText("Remove");
    	removeButton.setOnClickListener(new DeleteProfileListener());
    	RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)removeButton.getLayoutParams();
    	rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	removeButton.setLayoutParams(rlp);
    	
    	buttonRelativeLayout.addView(saveButton);
    	buttonRelativeLayout.addView(removeButton);
    	profilesLayout.addView(buttonRelativeLayout);
    	
    	// Shown only when a saved profile is selected in the spinner.
    	removeButton.setVisibility(View.GONE);				
    }
    
    final class DeleteProfileListener implements View.OnClickListener {
    	public void onClick(View buttonView) {
    		// With the placeholder selected there is nothing to delete, so the button is just
    		// hidden.
    		if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
    			removeButton.setVisibility(View.GONE);				
    		} else {
    			Iterator<DataSaveProfiles> iter = _profiles.iterator();
    			while(iter.hasNext()){
    				DataSaveProfiles current = iter.next();

    				// Removes every entry of this type with the selected id, in case there are
    				// duplicates.
    				if (current.general_profiletype.equals(profileType) && current.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
    					iter.remove();
    				}
    			}
    			
    			// Writes the full list, including other profile types, and then rebuilds the
    			// spinner back at the placeholder.
    			DataSaveUtils.saveProfiles(viewHTTPHeaders.this, _profiles);
    			refreshProfiles();
    			
    			try { Toast.makeText(viewHTTPHeaders.this, "Profile has been removed!", Toast.LENGTH_SHORT).show(); } catch(Exception e) {}
    		}
    	}
    }
    
    final class SaveProfileListener implements View.OnClickListener {
    	public void onClick(View buttonView) {
    		// A profile name is required. It is compared after trimming, so "  a " and "a" count
    		// as the same name.
    		if (profileNameEdit.getText().toString().trim().equals("")) {
    			NetworkUtils.showAlert(viewHTTPHeaders.this, "Information", "You first need to enter a profile name above the button before you can continue.");
    			return;
    		}
    		
    		// No profile selected: reject a name already used by this type, then add a new
    		// profile.
    		if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
	    		for (DataSaveProfiles current : _profiles) {
	    			if (current.general_profiletype.equals(profileType) && current.general_name.equals(profileNameEdit.getText().toString().trim())) {
	        			NetworkUtils.showAlert(viewHTTPHeaders.this, "Information", "There is already another profile with the same name.");
	        			return;	        			
	    			}
	    		}
	    		saveProfile();
    		} else {
            	new AlertDialog.Builder(viewHTTPHeaders.this)
                .setTitle("Overwrite")
                .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
                .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
        			    for (DataSaveProfiles current : _profiles) {
        			    	if (current.general_profiletype.equals(profileType) && !current.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && current.general_name.equals(profileNameEdit.getText().toString().trim())) {
        			    		NetworkUtils.showAlert(viewHTTPHeaders.this, "Information", "There is already another profile with the same name.");
        			    		return;
        			    	}
        			    }
        			    Iterator<DataSaveProfiles> iter = _profiles.iterator();
        			    while(iter.hasNext()){
        			    	DataSaveProfiles current = iter.next();

        			    	// Overwrite removes the selected profile from the list before saving,
        			    	// so keeping its name does not trip the duplicate check.
        			    	if (current.general_profiletype.equals(profileType) && current.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
        			        	iter.remove();
        			        }
        			    }
	        			saveProfile();	
                    }
                })
                .setNegativeButton("New", new DialogInterface.OnClickListener() {
                    // New keeps the selected profile. If the name was left unchanged, saveProfile
                    // rejects it as a duplicate.
                    public void onClick(DialogInterface dialog, int which) {
            			saveProfile();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    		}
    	}
    }
    
    /**
     * Repeats the duplicate-name check because the dialog paths reach here without it.
     */
    public void saveProfile() {
		for (DataSaveProfiles current : _profiles) {
			if (current.general_profiletype.equals(profileType) && current.general_name.equals(profileNameEdit.getText().toString().trim())) {
				NetworkUtils.showAlert(viewHTTPHeaders.this, "Information", "There is already another profile with the same name.");
				return;
			}
		}
		
		DataSaveProfiles pro = new DataSaveProfiles();
	    pro.general_profiletype = profileType;
	    // The id, short id and number are all derived from the current list before the new entry
	    // is added to it.
	    pro.general_uniqueid = DataSaveUtils.generateProfileId(_profiles);
	    pro.general_uniqueid_short = DataSaveUtils.generateProfileShortId(_profiles);
	    pro.general_uniqueid_number = DataSaveUtils.nextProfileNumber(_profiles);
	    pro.general_name = profileNameEdit.getText().toString().trim();
	    
    	pro._httpheaders_url = urlEditText.getText().toString().trim();
	    
	    _profiles.add(pro);
	    DataSaveUtils.saveProfiles(viewHTTPHeaders.this, _profiles);
	    // Rebuilding resets the spinner and creates an empty name field, so the saved name is
	    // written back into it afterwards.
	    refreshProfiles();
	    
	    try { profileNameEdit.setText(pro.general_name); } catch (Exception e) {}
	    try { Toast.makeText(viewHTTPHeaders.this, "Profile has been saved!", Toast.LENGTH_SHORT).show(); } catch(Exception e) {}
    }
}
