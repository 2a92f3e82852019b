/*
 * Lets the user watch multicast DNS services on the local network and save the search type as
 * named profiles. The setup panel holds a saved-profile picker, a spinner of predefined types and
 * a free-text type field. Start swaps in the running panel and launches a background thread that
 * takes a Wi-Fi multicast lock, creates a JmDNS instance and logs service events until the shared
 * running flag goes false. That thread never touches views itself: every line goes through
 * appendOutput, which posts to a main-thread Handler that prepends it to outputText and the
 * on-screen TextView. The options menu and the back key both read running and panel visibility, so
 * each state change is followed by invalidateOptionsMenu.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class viewMulticastDNS extends androidx.appcompat.app.AppCompatActivity  {
	
	ViewFactory viewFactory = new ViewFactory();
	
	/**
	 * Set by serviceConnection once bound and cleared on disconnect; onCreate and onResume only
	 * bind while it is null.
	 */
	serviceAll service = null;
	DataSaveSettings settings = null;	
	
	/**
	 * True from Start until a stop. The UI thread clears it through stopListening, and the
	 * listener thread polls it to decide when to tear down.
	 */
	boolean running = false;
	/**
	 * Counts spinner callbacks so that the first onItemSelected, fired by the initial layout, does
	 * not overwrite typeEdit.
	 */
	int spinnerInitCount = 0;
	
	
	/**
	 * Tag stored in general_profiletype. Every profile lookup skips entries with another tag, so
	 * profiles of other screens in the shared list are left alone.
	 */
	String profileType = "viewMulticastDNS";


	LinearLayout savedProfilesPanel;
	LinearLayout setupPanel;
	LinearLayout runningPanel;
	LinearLayout outputContainer;
	
	Spinner profileSpinner;
	Spinner typeSpinner;
	/**
	 * Parallel with profileNames and rebuilt by refreshProfileList: index 0 is the '--Select--'
	 * entry with an empty id, and each later index pairs a profile name with its unique id.
	 */
	String[] profileNames;
	String[] profileIds;
	Button saveButton;
	Button removeButton;
	EditText typeEdit;
	EditText profileNameEdit;

	/**
	 * Parallel with typeValues, both from ServerTypes.getPredefinedServices: the label at index i
	 * maps to the type string typeValues[i].
	 */
	String[] typeLabels;
	String[] typeValues;
	
	ArrayList<DataSaveProfiles> profiles;
	 
	@Override
	public void onBackPressed() {
	   handleBack();
	  return;
	}
	
	/**
	 * Handles three states in order. While running, it asks for confirmation and then only clears
	 * running through stopListening. When the setup panel is hidden because results remain after a
	 * stop, it returns to setup. Otherwise it closes the activity. The back key, the home item and
	 * the Stop item all land here.
	 */
	public void handleBack() {
		if(running) {
			new AlertDialog.Builder(this)
			.setTitle("Stop")
			.setMessage("Are you sure you want to stop the request?")
			.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopListening();
				}
			})
			.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(true)
			.create().show();
		} else if(setupPanel.getVisibility()==View.GONE) {
			runningPanel.setVisibility(View.GONE);
			setupPanel.setVisibility(View.VISIBLE);
			// Rebuilds the menu so that Start replaces Copy and Email.
			invalidateOptionsMenu();
			getSupportActionBar().setSubtitle(null);
			return;
		} else {
			finish();
		}
	}

	/**
	 * running is set before the thread starts so that the menu rebuilt below shows Stop.
	 */
	public void startRequest() {
		setupPanel.setVisibility(View.GONE);
		runningPanel.setVisibility(View.VISIBLE);
		running = true;
		
		startListening();
		
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features must be asked for before any
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);			 
		ThemeUtils.applyTheme(this);
	    super.onCreate(savedInstanceState);
	    
		// Starting the service as well as binding keeps it alive after this activity unbinds in
		// onPause or onDestroy.
		if(NetworkUtils.isServiceRunning(this)==false)
			startService(new Intent(this, serviceAll.class));
		// Settings come from the launching intent first. A saved instance state, when present,
		// replaces them, and an empty DataSaveSettings is the fallback, so settings is never null
		// afterwards.
		try {
			if (getIntent().getExtras() != null)
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
		} catch (Exception e) {}
		if (savedInstanceState != null) {
			try {
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		if (settings == null)
			settings = new DataSaveSettings(); 
		if(service==null) {
			try {
				Intent serviceIntent = new Intent(this, serviceAll.class);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception | Error e) {}	 	    
		}


		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Multicast DNS");
		getSupportActionBar().setSubtitle(null);
		setSupportProgressBarIndeterminateVisibility(false);			


		// View tree: complete > base > scrollView > innerLayout. innerLayout holds setupPanel and
		// runningPanel, and only one of the two is visible at a time.
		LinearLayout base = viewFactory.createVerticalLayout(this);
		ScrollView scrollView = viewFactory.createScrollView(this);
		LinearLayout innerLayout = viewFactory.createVerticalLayout(this);
		
		innerLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);

		scrollView.addView(innerLayout);
		base.addView(scrollView);
		
		LinearLayout complete = viewFactory.createVerticalLayout(this);
		complete.addView(base);
		
		
		
		savedProfilesPanel = viewFactory.createVerticalLayout(this);
		
		setupPanel = viewFactory.createVerticalLayout(this);
		runningPanel = viewFactory.createVerticalLayout(this);
		
		outputContainer = viewFactory.createVerticalLayout(this);
		
		
		setupPanel.addView(savedProfilesPanel);
		
		
		setupPanel.addView(viewFactory.createSpacer(this));
		setupPanel.addView(viewFactory.createSectionHeader(this, "Type"));
		setupPanel.addView(viewFactory.createTextView(this, "Leave empty to list everything"));

		typeSpinner = new Spinner(this);

		// Index 0 of the result holds the labels and index 1 the matching type values.
		ArrayList<ArrayList<String>> pre = ServerTypes.getPredefinedServices(this);
		typeLabels = pre.get(0).toArray(new String[0]);
		typeValues = pre.get(1).toArray(new String[0]);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeLabels);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the first call comes from the initial layout, not from the user
				try {
					if(spinnerInitCount==0) {
						spinnerInitCount++;
						return;
					}
				} catch(Exception e) {}
				try {
					// The chosen row is matched by its label text, so with duplicate labels the
					// first one wins. The value 'custom' leaves typeEdit as it is so the user can
					// type their own.
					TextView textView = (TextView)view;
					for(int i=0; i<typeLabels.length; i++) {
						if(typeLabels[i].equals(textView.getText())) {
							String get = typeValues[i];
							if(!get.equals("custom"))
								typeEdit.setText(get);
							return;
						}
					}
				} catch(Exception e) {}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setupPanel.addView(typeSpinner);
		
		
		typeEdit = viewFactory.createEditText(this, "");
		setupPanel.addView(typeEdit);
		
		
		setupPanel.addView(viewFactory.createSpacer(this));
		
		
		runningPanel.addView(outputContainer);
		
		
		innerLayout.addView(setupPanel);
		innerLayout.addView(runningPanel);
		
		// The results panel starts hidden; startRequest and handleBack swap the two panels.
		runningPanel.setVisibility(View.GONE);
		
		setContentView(complete);
		
		// Fills savedProfilesPanel, which was already added at the top of setupPanel.
		refreshProfileList();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu follows the state: Stop (id 14) while running, Start (13) on the setup panel,
		// and Copy (15) and Email (16) once results remain after a stop. onOptionsItemSelected
		// dispatches on the same ids.
		if(running) {
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Stop").setIcon(R.drawable.icon_menu_stop_dark),5);
		} else if(setupPanel.getVisibility()!=View.GONE) {
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Start").setIcon(R.drawable.icon_menu_play_dark),5);
		} else {
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark),5);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark),5);
		}
		return true;
	}


    @Override
    public void onDestroy() {
		running = false;
		// Failures are swallowed because onPause may already have unbound the connection, and
		// unbinding twice throws.
		try{unbindService(serviceConnection);}catch(Exception | Error e){}
    	super.onDestroy();
    }

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==13) {
			startRequest();
		} else if(item.getItemId()==14) {
			//stop
			handleBack();
		} else if(item.getItemId()==15) {
			//copy
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {   
				// Before API 11 only the older text ClipboardManager exists; later releases use
				// ClipData.
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				clipboard.setText(outputText); 
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				android.content.ClipData clip = android.content.ClipData.newPlainText("Multicast DNS", outputText);
				clipboard.setPrimaryClip(clip); 
			}
	  		try{Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();}catch(Exception e){};
		} else if(item.getItemId()==16) {
			//email
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The recipient list is empty, so the user fills in the address in the chosen mail
				// app.
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Multicast DNS");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"+outputText);
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "How to send"));
			} catch(Exception e) {}			
		} else if (item.getItemId()==android.R.id.home) {
			handleBack();
		} else {
		    return super.onOptionsItemSelected(item);
		}
  		return true;
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
		// Unbinds whenever the activity leaves the foreground; onResume binds again.
		try{unbindService(serviceConnection);}catch(Exception | Error e){}
		service = null;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		try {
			if(NetworkUtils.isServiceRunning(this)==false)
				try{startService(new Intent(this, serviceAll.class));}catch(Exception | Error e){}
			// Binding is skipped while a service reference is still held.
			if(service!=null)
				return;
		} catch(Exception e) {
			return;
		}
		try {
			Intent serviceIntent = new Intent(this, serviceAll.class);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception | Error e) {}	    
    }
	
	/**
	 * Receives the bound service: the binder is cast to the app's LocalBinder to reach the
	 * serviceAll instance.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        com.seldetra.serversultimate.serviceAll.LocalBinder localBinder = (com.seldetra.serversultimate.serviceAll.LocalBinder) binder;
	        service = localBinder.getService();
	    }
	
		@Override
	    public void onServiceDisconnected(ComponentName className) {
	        service = null;
	    }
	};

	
	/**
	 * Runs a whole listening session on a new thread: it takes the lock, registers the listeners,
	 * waits on running, tears everything down, and finally refreshes the menu on the UI thread.
	 * Each event callback formats its event with describeEvent and logs it with appendOutput.
	 */
	public void startListening() {
		// Clears the log text but not the view. The next handled message sets the view to the new,
		// shorter text.
		outputText = "";
		listenerThread = new Thread(new Runnable() {
			public void run() {
				try {
					running = true;
					
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					// Read once when the thread starts, so edits made while listening do not
					// affect this run.
					String type = typeEdit.getText().toString().trim();
	
					appendOutput("Getting multicast lock...");
					try {
						android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						// Android Wi-Fi drops multicast packets unless a multicast lock is held,
						// so mDNS replies would not arrive without it. With reference counting on,
						// each acquire needs one release, and the lock is released once after the
						// loop.
						multicastLock = wifi.createMulticastLock("ExampleStudioMulticastLock");
						try{multicastLock.setReferenceCounted(true);}catch(Exception e){}
						try{multicastLock.acquire();}catch(Exception e){}
					} catch (Exception e) {
						appendOutput("Error getting multicast lock: " + e.getMessage() + "...");
					}
					
					
					appendOutput("Preparing multipart DNS...");
					try {
						// Binds JmDNS to the address from NetworkUtils.getLocalInetAddress. Any
						// failure here or while adding listeners lands in the two catches below.
						jmDns = JmDNS.create(NetworkUtils.getLocalInetAddress(viewMulticastDNS.this));
	
						// An empty type means browse everything: a type listener reports each
						// service type found and then attaches a service listener for that type.
						if(type.equals("")) {
		
							appendOutput("Adding service listener for all types...");							
							jmDns.addServiceTypeListener(new ServiceTypeListener() {
								@Override
								public void serviceTypeAdded(ServiceEvent event) {
									appendOutput(dateFormat.format(new Date()) + " - Service type '" + event.getType() + "' added" + "\n" + describeEvent(event));
									appendOutput("");
									jmDns.addServiceListener(event.getType(), new ServiceListener() {
										@Override
										public void serviceAdded(ServiceEvent event) {
											appendOutput(dateFormat.format(new Date()) + " - Service added" + "\n" + describeEvent(event));
											appendOutput("");
											// Requesting service info makes JmDNS resolve the
											// service. The result arrives as serviceResolved with
											// a filled-in ServiceInfo, which describeEvent prints
											// in full.
											jmDns.requestServiceInfo(event.getType(), event.getName());
										}
										@Override
										public void serviceRemoved(ServiceEvent event) {
											appendOutput(dateFormat.format(new Date()) + " - Service removed" + "\n" + describeEvent(event));
											appendOutput("");
										}
										@Override
										public void serviceResolved(ServiceEvent event) {
											appendOutput(dateFormat.format(new Date()) + " - Service resolved" + "\n" + describeEvent(event));
											appendOutput("");
										}
									});
								}
								@Override
								public void subTypeForServiceTypeAdded(ServiceEvent event) {
									appendOutput(dateFormat.format(new Date()) + " - Sub type for service type '" + event.getType() + "' added" + "\n" + describeEvent(event));
									appendOutput("");
								}
							});
							
						} else {
		
							appendOutput(dateFormat.format(new Date()) + " - Adding service listener for '" + type + "'...");
							jmDns.addServiceListener(type, new ServiceListener() {
								@Override
								public void serviceAdded(ServiceEvent event) {
									appendOutput(dateFormat.format(new Date()) + " - Service added" + "\n" + describeEvent(event));
									appendOutput("");
									// Triggers resolution, as in the browse-all branch, so that
									// details follow the plain 'added' entry.
									jmDns.requestServiceInfo(event.getType(), event.getName());
								}
								@Override
								public void serviceRemoved(ServiceEvent event) {
									appendOutput(dateFormat.format(new Date()) + " - Service removed" + "\n" + describeEvent(event));
									appendOutput("");
								}
								@Override
								public void serviceResolved(ServiceEvent event) {
									appendOutput(dateFormat.format(new Date()) + " - Service resolved" + "\n" + describeEvent(event));
									appendOutput("");
								}
							});
							
						}
						
						appendOutput(dateFormat.format(new Date()) + " - Listening...");
						appendOutput("");
					} catch(Exception e) {
						// Clearing running makes the wait loop exit at once, so the cleanup below
						// still runs.
						running = false;
						appendOutput("Error listening: " + e.getMessage() + "...");
					} catch(Error e) {
						running = false;
						appendOutput("Error listening: " + e.getMessage() + "...");
					}
					
					
					// keep listening until the user stops the request
					while(running==true) {
						try{Thread.sleep(500);}catch(InterruptedException e){}
					}
					
					appendOutput("Stopping");
					
					// Teardown order: release the lock, unregister and close JmDNS, then drop the
					// reference so that the next run creates a new instance.
					if(multicastLock!=null) {
						appendOutput("Removing multicast lock...");
						try{multicastLock.release();}catch(Exception e){}
					}
					
					if(jmDns!=null) {
						appendOutput("Removing multicast DNS listener...");
						try{jmDns.unregisterAllServices();}catch(Exception e){appendOutput("Multicast DNS unregister error: " + e.getMessage());}
						try{jmDns.close();}catch(Exception e){appendOutput("Multicast DNS close error: "+ e.getMessage());}
						try{jmDns = null;}catch(Exception e){}
					}
					
					if(running)
						appendOutput("Done...");
					else
						appendOutput("Stopped...");
					// stopListening runs on the UI thread because it rebuilds the options menu,
					// which here switches to Copy and Email.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopListening();
					    }
					});
				} catch(Exception e) {
					try {
						// Kept in a field so that the UI-thread runnable can read it.
						errorMessage = "Error: " + e.getMessage();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									running = false;
									appendOutput(errorMessage);
									stopListening();
								} catch(Exception e) {}
					        }
						});
					} catch(Exception e2){}
				}
			}
		});
		listenerThread.start();  	
	}
	/**
	 * Holds only the latest listener thread. Stopping works through running, not by interrupting
	 * this thread.
	 */
	Thread listenerThread = null;
	String errorMessage = "";


	/**
	 * Only flips the flag and rebuilds the menu. The listener thread notices within one poll and
	 * does the teardown itself.
	 */
	public void stopListening() {
		running = false;
		invalidateOptionsMenu();
	}


	public void refreshProfileList() {
		// Rebuilt from scratch on every call: the spinner, name field and buttons are new objects
		// each time, and the fields that point at them are replaced.
		savedProfilesPanel.removeAllViews();
		
		ArrayList<String> name = new ArrayList<String>();
		ArrayList<String> id = new ArrayList<String>();
		
		// Sentinel entry at index 0; an empty id means no saved profile is selected.
		name.add("--Select--");
		id.add("");
		
		// profiles keeps the full list of every tag, because saving writes the whole list back.
		profiles = DataSaveUtils.loadProfiles(this);
		for(DataSaveProfiles profile : profiles) {
			if(!profile.general_profiletype.equals(profileType))
				continue;
			
			name.add(profile.general_name);
			id.add(profile.general_uniqueid);
		}
		
		profileNames = name.toArray(new String[0]);		
		profileIds = id.toArray(new String[0]);
		
		
		savedProfilesPanel.addView(viewFactory.createSectionHeader(this, "Saved profiles"));
		
		profileSpinner = new Spinner(this);
		ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);			
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// Selecting the sentinel hides Remove and leaves the form fields as they are.
				if(profileIds[position].equals("")) {
					if(removeButton!=null)
						try{removeButton.setVisibility(View.GONE);}catch(Exception e){}
					return;
				}
				for(DataSaveProfiles profile : profiles) {
					if(!profile.general_profiletype.equals(profileType))
						continue;
					
					// A match copies the profile's name and type into the form and shows Remove.
					if(profile.general_uniqueid.equals(profileIds[position])) {
						try{profileNameEdit.setText(profile.general_name);}catch(Exception e){}
						try{removeButton.setVisibility(View.VISIBLE);}catch(Exception e){}
						typeEdit.setText(profile._multicastdns_type);
						
						return;
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		savedProfilesPanel.addView(profileSpinner);
		// Selects the sentinel, which is index 0 as built above.
		for(int i=0; i<profileIds.length; i++)
			if(profileIds[i].equals("")) {
				profileSpinner.setSelection(i);
				break;
			}
		
		
		profileNameEdit = viewFactory.createEditText(this, "");
		savedProfilesPanel.addView(profileNameEdit);
		
		//buttons
		RelativeLayout lllayBut = viewFactory.createRelativeLayout(this);
		
		saveButton = viewFactory.createRelativeButton(this);
		saveButton.setText("Save current");
		saveButton.setOnClickListener(new SaveProfileListener());
		RelativeLayout.LayoutParams relParamsb1 = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
		relParamsb1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		saveButton.setLayoutParams(relParamsb1);
		
		removeButton = viewFactory.createRelativeButton(this);
		removeButton.setText("Remove");
		removeButton.setOnClickListener(new RemoveProfileListener());
		RelativeLayout.LayoutParams relParamsb2 = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
		relParamsb2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeButton.setLayoutParams(relParamsb2);
		
		lllayBut.addView(saveButton);
		lllayBut.addView(removeButton);
		
		savedProfilesPanel.addView(lllayBut);
		
		// Hidden until a saved profile is picked in the spinner.
		removeButton.setVisibility(View.GONE);
	}

	/**
	 * Deletes every entry with this screen's tag whose id equals the selected one. It then writes
	 * the whole list back and rebuilds the picker, which resets it to the sentinel.
	 */
	final class RemoveProfileListener implements View.OnClickListener {
		@Override
	    public void onClick(View v) {
	    	
	    	
	    	//een profile mag altijd verwijderd worden
	    	
	    	if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
	    		removeButton.setVisibility(View.GONE);
	    		return;
	    	}
			
			// An explicit Iterator lets entries be removed during the loop without a
			// ConcurrentModificationException.
			for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext();) {
				DataSaveProfiles profile = iterator.next();
				if (!profile.general_profiletype.equals(profileType))
					continue;
				
				if(profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
					iterator.remove();
			}
			
			DataSaveUtils.saveProfiles(viewMulticastDNS.this, profiles);
			refreshProfileList();
	  		try{Toast.makeText(viewMulticastDNS.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();}catch(Exception e){}
	    }
	}
			
	/**
	 * Saves the form. A blank name is refused. With the sentinel selected, a name already used by
	 * this screen's profiles is refused. With a saved profile selected, the user chooses between
	 * overwriting it and adding a new one.
	 */
	final class SaveProfileListener implements View.OnClickListener {
		@Override
	    public void onClick(View v) {
	    	
	    	
	    	//controleren bij Overwriting of bij nieuwe profiles (dubbele namen mogen niet)
	    	
	    	if(profileNameEdit.getText().toString().trim().equals("")) {
	    		NetworkUtils.showAlert(viewMulticastDNS.this, "Information", "You first need to enter a profile name above the button before you can continue.");
	    		return;
	    	}
			
	    	if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {

				for (DataSaveProfiles profile : profiles) {
					if (!profile.general_profiletype.equals(profileType))
						continue;
					
					if(profile.general_name.equals(profileNameEdit.getText().toString().trim())) {
			    		NetworkUtils.showAlert(viewMulticastDNS.this, "Information", "There is already another profile with the same name.");
			    		return;
					}
		    	}
				
				saveProfile();
				
	    	} else {

				new AlertDialog.Builder(viewMulticastDNS.this)
				.setTitle("Overwrite")
				.setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
				.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String selectedId = profileIds[profileSpinner.getSelectedItemPosition()];
						for (DataSaveProfiles other : profiles) {
							if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(selectedId) && other.general_name.equals(profileNameEdit.getText().toString().trim())) {
								NetworkUtils.showAlert(viewMulticastDNS.this, "Information", "There is already another profile with the same name.");
								return;
							}
						}

						// Removing the selected entry first lets saveProfile's name check pass
						// when the name is unchanged. The replacement gets fresh ids rather than
						// the old ones.
						for (Iterator<DataSaveProfiles> iterator = profiles.iterator(); iterator.hasNext();) {
							DataSaveProfiles profile = iterator.next();
							if (!profile.general_profiletype.equals(profileType))
								continue;
							
							if(profile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
								iterator.remove();
						}
						
						saveProfile();
					}
				})
				.setNegativeButton("New", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saving as new under the selected profile's own name is refused by the
						// duplicate check in saveProfile.
						saveProfile();
					}
				})
				.setCancelable(true)
				.create().show();
	    		
	    	}
			
	    }
	}
	
	/**
	 * Checks the name again, because the Overwrite and New paths arrive here without the
	 * listener's check. The new entry gets ids from DataSaveUtils, computed over the current list,
	 * is appended, and the whole list is saved.
	 */
	public void saveProfile() {
		for (DataSaveProfiles existing : profiles) {
			if (existing.general_profiletype.equals(profileType) && existing.general_name.equals(profileNameEdit.getText().toString().trim())) {
				NetworkUtils.showAlert(viewMulticastDNS.this, "Information", "There is already another profile with the same name.");
				return;
			}
		}
		
		DataSaveProfiles profile = new DataSaveProfiles();
		
		profile.general_profiletype = profileType;			
		profile.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
		profile.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
		profile.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
		profile.general_name = profileNameEdit.getText().toString().trim();
		profile._multicastdns_type = typeEdit.getText().toString().trim();
		
		profiles.add(profile);
		DataSaveUtils.saveProfiles(viewMulticastDNS.this, profiles);
		refreshProfileList();
		
		// refreshProfileList created a new, empty name field, so the saved name is put back into
		// it.
		try{profileNameEdit.setText(profile.general_name);}catch(Exception e){}
				
  		try{Toast.makeText(viewMulticastDNS.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();}catch(Exception e){}

    	
	}


	/**
	 * Builds multi-line, tab-indented text for the log. Name and type are always included. When
	 * the event carries ServiceInfo, it also adds addresses, URLs, subtype, server fields, flags
	 * and TXT entries. An exception is added as an ERROR line instead of being thrown, so a
	 * listener callback always gets a string.
	 */
	public String describeEvent(ServiceEvent event) {
        StringBuilder desc = new StringBuilder();
        
        try {
            desc.append("***service event***");
            desc.append("\n\tname: '" + event.getName() + "'");
            desc.append("\n\ttype: '" + event.getType() + "'");
            
            if(event.getInfo() != null) {
                ServiceInfo info = event.getInfo();
                desc.append("\n***service info***");
                
                desc.append("\n\taddress: '");
                // Each address is printed as address:port. With no addresses, the port is still
                // shown after '(null):'.
                int len = info.getInetAddresses().length;
                if(len > 0) {
                    for(InetAddress address : info.getInetAddresses()) {
                        desc.append(address).append(':').append(info.getPort()).append(' ');
                    }
                } else {
                    desc.append("(null):").append(info.getPort());
                }
                desc.append("'");
                
                String[] urls = info.getURLs();
                if(urls != null) {
                    for(String url : urls) {
                        desc.append("\n\turl: '" + url + "'");
                    }
                }
                if(info != null && info.getSubtype().length() > 0) {
                    desc.append("\n\tsubtype: '" + info.getSubtype() + "'");
                    desc.append("\n\ttype with subtype: '" + info.getTypeWithSubtype() + "'");
                }
                
                desc.append("\n\tserver: '" + info.getServer() + "'");
                desc.append("\n\tapplication: '" + info.getApplication() + "'");
                desc.append("\n\tdomain: '" + info.getDomain() + "'");
                desc.append("\n\tweight: '" + info.getWeight() + "'");
                desc.append("\n\tpriority: '" + info.getPriority() + "'");
                desc.append("\n\tprotocol: '" + info.getProtocol() + "'");                
                
                if(info.isPersistent())
                    desc.append("\n\tpersistent: 'yes'");
                else
                    desc.append("\n\tpersistent: 'no'");
                
                if(info.hasData())
                    desc.append("\n\tdata: 'yes'");
                else
                    desc.append("\n\tdata: 'no'");
                
                // TXT bytes are decoded by parseTextRecords. An empty map from it is shown as
                // 'empty'.
                if(info.getTextBytes().length > 0) {
                	desc.append("\n***data***");
                	
                	Map<String, byte[]> textRecords = parseTextRecords(info);
                	if(!textRecords.isEmpty()) {
                		for(String key : textRecords.keySet())
                			desc.append("\n\t"+key+": '"+new String(textRecords.get(key))+"'");                	
                	} else {
                		desc.append("\n\tempty");
                	}
                }
                
            }
        } catch (Exception e) {
            desc.append("\n\tERROR:" + e.getMessage());
        }
        return desc.toString();
    }
    
	/**
	 * Created and cleared by the listener thread; the listener callbacks read jmDns and
	 * dateFormat.
	 */
	JmDNS jmDns = null;
	WifiManager.MulticastLock multicastLock = null;

	SimpleDateFormat dateFormat = null;

    /**
     * Decodes DNS TXT data: a run of entries, each made of one length byte followed by that many
     * bytes of key or key=value. For example, the bytes 5,'a','=','x','y','z' give len 5, n 1, key
     * 'a' and the 3-byte value 'xyz'. A zero length, an entry running past the end, or a key that
     * fails to decode empties the map. An exception stops parsing and keeps the entries read so
     * far.
     */
    synchronized Map<String, byte[]> parseTextRecords(ServiceInfo si) throws Exception {
        Hashtable<String, byte[]> map = new Hashtable<String, byte[]>();
        byte [] data;
        int n;
        if(si.getTextBytes() != null) {
        	int off = 0;
        	try {
	            while(off < si.getTextBytes().length) {
	                int len = (si.getTextBytes()[off++]& 0xFF);
	                if (len == 0 || off+len>si.getTextBytes().length) {
	                    map.clear();
	                    return map;
	                }
	                // find the length of the key
	                n = 0;
	                while(n < len && si.getTextBytes()[off+n] != '=') 
	                    n++;
	                
	                // get the key
	                String key = readDnsString(si.getTextBytes(), off, n);
	                if(key == null) {
	                    map.clear();
	                    return map;                	
	                }
	                // n == len if no '=' is found.
	                if(n == len) {
	                    // A key with no '=' maps to the bytes of the marker 'NOVALUE'.
	                    map.put(key, "NOVALUE".getBytes());
	                } else {
	                	// key,data token non-null since n is between 0&len-1.
	                    data = new byte[len - n - 1];
	                    System.arraycopy(si.getTextBytes(), off + n + 1, data, 0, len - n - 1);
	                    map.put(key, data);
	                }
	                // Moves past this entry's bytes; the length byte itself was already skipped
	                // when it was read.
	                off += len;
	            }
        	} catch(Exception e) {}
        }
        return map;
    }
	
    /**
     * Decodes len bytes starting at off, UTF-8 style, one char at a time, choosing the form from
     * the top four bits of the lead byte. Bytes below 0x80 give one char. A high nibble of 12 or
     * 13 takes two bytes, so 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. A nibble of 14 takes three
     * bytes. null is returned when the length check before a multi-byte form fails, and
     * parseTextRecords then empties its map.
     */
    String readDnsString(byte[] bytes, int off, int len) throws Exception {
        StringBuffer buf = new StringBuffer();
        int end = off + len;
        while(off < end) {
            int ch, j;
            switch((ch = bytes[off++] & 0xFF) >> 4) {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    ch &= 0x7F;
                    break;
                case 12: case 13:
                    if(off >= end) {
                        // malformed
                        return null;
                    }
                    ch = (ch & 0x1F) << 6 | (bytes[off++] & 0x3F);
                    break;
                case 14:
                    if(off+1 >= end) {
                        // malformed
                        return null;
                    }
                    ch = (ch & 0xF) << 12 | (bytes[off++] & 0x3F) << 6;
                    ch |= (bytes[off++] & 0x3F);
                    break;
                default:
                    if(off >= end) {
                        // malformed
                        return null;
                    }
                    ch = (ch & 0x3F) << 4 | (bytes[off++] & 0xf);
                    break;
            }
            buf.append((char) ch);
        }
        return buf.toString();
    	
    }
	
	/**
	 * The whole log, newest line first; Copy and Email send it as it is.
	 */
	String outputText = "";
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
        @SuppressLint("NewApi")
		public void handleMessage(Message msg) {
        	try {
                if (msg.what==0) {
        			Bundle res = msg.getData();
        			String data = res.getString("_data");
        			outputText = data + "\n" + outputText;
        			
        			if(outputView==null) {
            			outputView = viewFactory.createTextView(viewMulticastDNS.this, outputText);
                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                			outputView.setTextIsSelectable(true);
                		outputContainer.addView(outputView);
        			} else
        				outputView.setText(outputText);
        		}
        	} catch(Exception e) {
        	}
        }
    };
	
	/**
	 * Only posts a message, so any thread can call it. It always returns false.
	 */
	public boolean appendOutput(String content) {
		try {
        	Message msg = new Message();
            msg.what = 0;
            Bundle data = new Bundle();
            data.putString("_data", content);
            msg.setData(data);
            handler.sendMessage(msg);			
			
		} catch(Exception e) {
			String error = "Error 2: " + e.getMessage();
		}
		return false;
	}
	
	
	/**
	 * Null until the first line arrives; the handler then creates it and adds it to
	 * outputContainer.
	 */
	TextView outputView = null;
	

}
