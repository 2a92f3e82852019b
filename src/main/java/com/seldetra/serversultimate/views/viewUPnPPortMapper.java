/*
 * Android screen that lets the user pick a UPnP gateway and an action, then runs that action on a
 * background thread and shows the results as a running log. onCreate builds the form (saved
 * profiles, gateway spinner, action spinner, command box) and starts a thread that discovers
 * gateways and then refills the gateway spinner on the UI thread. Start hides the form and shows
 * the log, and runCommands starts a worker that finds the gateway again through selectGateway and
 * calls the list, remove, add, check or info helpers. Every helper reports through appendOutput,
 * which hands lines to logHandler on the UI thread. The shared running flag lets the list and
 * remove-all loops stop early and decides which menu items appear.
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

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.UpnpInterface;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * Holds all state for the screen; onCreate fills the fields, and both the UI thread and the worker
 * threads read them.
 */
public class viewUPnPPortMapper extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Created in onCreate on the main thread, so runnables that the discovery thread posts here
	 * run on the UI thread.
	 */
	public Handler uiHandler;
	ViewFactory uiBuilder = new ViewFactory();
	
	
	/**
	 * actionLabels and actionKeys are parallel arrays indexed by the action spinner's position;
	 * gatewayLabels/gatewayValues and profileNames/profileIds are parallel in the same way.
	 */
	String[] actionLabels;
	String[] actionKeys;
	String[] gatewayLabels;
	String[] gatewayValues;
	String[] profileNames;
	String[] profileIds;
	
	
	EditText commandsInput;
	
	LinearLayout profilesLayout;
	
	LinearLayout loadingLayout;
	LinearLayout gatewayLayout;
	LinearLayout commandsLayout;
	LinearLayout outputLayout;
	LinearLayout formLayout;
	
	
	Spinner actionSpinner = null;
	Spinner gatewaySpinner;
	Spinner profileSpinner;
	
	EditText profileNameInput;
	
	Button saveButton;
	Button removeButton;
	
	
	/**
	 * The full profile list from storage, including profiles of other types; save and remove write
	 * the whole list back, so foreign entries must stay in it.
	 */
	ArrayList<DataSaveProfiles> profiles;
	
	
	/*
	 * gateway discovery
	 */
	Thread discoverThread;
	
	
	/*
	 * service connection
	 */
	serviceAll service = null;
	
	/*
	 * settings
	 */
	DataSaveSettings settings = null;
	
	/*
	 * running status
	 */
	boolean running = false;
	
	
	/**
	 * Only profiles whose general_profiletype equals this string are shown, matched, removed or
	 * checked for duplicate names.
	 */
	String profileType = "viewUPnPPortMapper";
	
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cname, IBinder ibinder) {
			service = ((serviceAll.LocalBinder) ibinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName cname) {
			service = null;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set, so this call comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		
		// Starts the service when it is not running, so the bind further down finds it.
		if (!NetworkUtils.isServiceRunning(viewUPnPPortMapper.this)) {
			startService(new Intent(this,serviceAll.class));
		}
		
		
		try {
			uiHandler = new Handler();
		} catch (Exception e) {
		}
		
		
    	/*
    	 * Get the settings passed to this view.
    	 */
    	try {
    		if (getIntent().getExtras()!=null) {
    			settings=(DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
    		}
    	} catch (Exception e) {
    	}
		
		// A saved instance state overrides the settings taken from the intent extras just above.
		if (savedInstanceState!=null)
			try {
				settings=(DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e1) {}
		
		
		/*
		 * SETTINGS
		 */
		//////////////////////////////////////////////////////
		if (settings==null)
			settings = new DataSaveSettings();
		
		
		/*
		 * SERVICE
		 */
		//////////////////////////////////////////////////////
		if (service==null) {
			// Binding is asynchronous; service stays null until onServiceConnected runs.
			try {
				bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		
		
		/*
		 * ACTIONBAR
		 */
		//////////////////////////////////////////////////////
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "UPnP Port Mapper");
        getSupportActionBar().setSubtitle(null);
		setSupportProgressBarIndeterminateVisibility(false);
		
		
		/*
		 * UI ELEMENTS CREATION
		 */
		//////////////////////////////////////////////////////
		LinearLayout sv1 = uiBuilder.createVerticalLayout(this);
		// Nesting is sv1 > scroll view sv0 > padded sv2, and sv2 later receives both formLayout
		// and outputLayout, so the form and the log scroll together.
		ScrollView sv0 = uiBuilder.createScrollView(this);
		LinearLayout sv2 = uiBuilder.createVerticalLayout(this);
		sv2.setPadding(NetworkUtils.dpToPx(this,10), 0, NetworkUtils.dpToPx(this,10), 0);
		sv0.addView(sv2);
		sv1.addView(sv0);
		
		
		loadingLayout = uiBuilder.createVerticalLayout(this);
		gatewayLayout = uiBuilder.createVerticalLayout(this);
		commandsLayout = uiBuilder.createVerticalLayout(this);
    	
		LinearLayout topLayout = uiBuilder.createVerticalLayout(this);
		topLayout.addView(sv1);
		
		
		profilesLayout = uiBuilder.createVerticalLayout(this);
		formLayout = uiBuilder.createVerticalLayout(this);
		outputLayout = uiBuilder.createVerticalLayout(this);
		// logContainer must exist before any log message arrives, because logHandler adds the
		// output TextView to it.
		logContainer = uiBuilder.createVerticalLayout(this);
		
		
		/*
		 * PROFILES 
		 */
		//////////////////////////////////////////////////////
        formLayout.addView(profilesLayout);
		formLayout.addView(uiBuilder.createSpacer(this));
        
		
		/*
		 * GATEWAYS
		 */
		//////////////////////////////////////////////////////
		loadingLayout.addView(uiBuilder.createTextView(this,"Loading..."));
		// at initial, add default gateway
		try {
			// An empty discovery list yields only the "None" and "Default" entries, so the spinner
			// has content before discovery finishes.
			populateGateways(new ArrayList<DataOther>());
		} catch (Exception e) {
		}
		try {
			gatewaySpinner = new Spinner(this);
	        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,gatewayLabels);
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        gatewaySpinner.setAdapter(spinnerArrayAdapter);
	        // Selects the "default" entry, which populateGateways always places at index 1.
	        for (int i=0;i<gatewayValues.length;i++) {
				if (gatewayValues[i].equals("default")) {
					gatewaySpinner.setSelection(i);
					break;
				}
			}
	        gatewayLayout.addView(gatewaySpinner);
		} catch (Exception e1) {
		}
		formLayout.addView(uiBuilder.createSectionHeader(this, "Select UPnP gateway"));
		formLayout.addView(loadingLayout);
		formLayout.addView(gatewayLayout);
		// The spinner stays hidden behind "Loading..." until the discovery thread posts its result
		// and swaps the two layouts.
		gatewayLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		// Runs after gatewaySpinner exists, because the runnable posted on success replaces that
		// spinner's adapter.
		discoverGateways();
		
		
		/*
		 * SELECT ACTION
		 */
		//////////////////////////////////////////////////////
        actionLabels = new String[]{ "Gateway information", "Add / Remove / Check commands", "List all (TCP/UDP)", "List all (TCP)", "List all (UDP)", "Remove all (TCP/UDP)", "Remove all (TCP)", "Remove all (UDP)" };
        actionKeys = new String[]{ "gatewayinformation","addremovecheckcommands","listallboth","listalltcp","listalludp","removeallboth","removealltcp","removealludp" };
        formLayout.addView(uiBuilder.createSpacer(this));
        formLayout.addView(uiBuilder.createSectionHeader(this, "Do what"));
        actionSpinner = uiBuilder.createSpinner(this,actionLabels);
        formLayout.addView(actionSpinner);
		actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				
				// Only the command action shows the command box; startPortMapping uses
				// commandsInput.isShown() to decide whether commands are required.
				boolean showaddcommand = actionKeys[position].equals("addremovecheckcommands");
				try {
					if (showaddcommand)
						commandsLayout.setVisibility(View.VISIBLE);
					else
						commandsLayout.setVisibility(View.GONE);
				} catch (Exception e) {
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		/*
		 * COMMANDS
		 */
		//////////////////////////////////////////////////////
        commandsLayout.addView(uiBuilder.createSpacer(this));
        commandsLayout.addView(uiBuilder.createSectionHeader(this, "Commands"));
        commandsInput = uiBuilder.createMultilineEdit(this,"",4);
        commandsLayout.addView(commandsInput);
        Button infodatabasecolumnsBtn = uiBuilder.createWeightedButton(this);
        infodatabasecolumnsBtn.setText("Help");
        infodatabasecolumnsBtn.setOnClickListener(new HelpClickListener());
		commandsLayout.addView(infodatabasecolumnsBtn);
		// Starts hidden; the action spinner's listener shows it once "addremovecheckcommands" is
		// selected.
		commandsLayout.setVisibility(View.GONE);
		formLayout.addView(commandsLayout);
		
		
        // ADD THE OUTPUT/LOG
		outputLayout.addView(logContainer);
        
		
		///////////////////////////////////////////
		sv2.addView(formLayout);
		sv2.addView(outputLayout);
		// The log stays hidden until startPortMapping swaps it with the form.
		outputLayout.setVisibility(View.GONE);
		setContentView(topLayout);
		
		
		// Runs last because selecting a profile writes into gatewaySpinner, actionSpinner and
		// commandsInput, which must already exist.
		refreshProfiles();
		
	}
	
	
	/**
	 * Whole log text with the newest line first; the Copy and Email menu items send this string.
	 */
	String output = "";
	TextView outputView = null;
	
	
	LinearLayout logContainer;
	@SuppressLint("HandlerLeak")
	Handler logHandler = new Handler() {
		@Override
    	@SuppressLint("NewApi") 
        public void handleMessage(Message msg) {
    		try {

    			if (msg.what==0) {
    				String nline = msg.getData().getString("_data");
    				// Prepends each line, so the newest line is on top: after "A" and then "B",
    				// output is "B\nA\n".
    				output = nline + "\n" + output;
    				// The first message creates the TextView; later ones only replace its text.
    				// runCommands clears output, so the first line of a new run replaces the old
    				// log.
    				if (outputView==null) {
    					outputView = uiBuilder.createTextView(viewUPnPPortMapper.this, output);
    					if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
    						outputView.setTextIsSelectable(true);
    					logContainer.addView(outputView);
    				} else {
    					outputView.setText(output);
    				}
    			}
  				
    		} catch (Exception e) {
    		}
        }
    };
	
    
    /**
     * Only packs the text into a Message for logHandler, so workers can call it; it always returns
     * false.
     */
    public boolean appendOutput(String moreOutput) {
    	try {
			Message msg = new Message();
			msg.what=0;
			Bundle b = new Bundle();
			b.putString("_data", moreOutput);
			msg.setData(b);
			logHandler.sendMessage(msg);
		} catch (Exception e) {
			String error = "Error 2: " + e.getMessage();
		}
    	return false;
    }
    
    
	@SuppressWarnings("deprecation")
	public String resolveIpVariable(String addressIp) {
		
		if (addressIp.trim().equals("%ip_default%")) {
			addressIp = NetworkUtils.getLocalIpAddressString(viewUPnPPortMapper.this);
		} else if (addressIp.trim().equals("%ip_wifi%")) {
			addressIp = NetworkUtils.getLocalIpAddressString(viewUPnPPortMapper.this);
		} else if (addressIp.trim().startsWith("%ip_ipv4_") && addressIp.trim().endsWith("%")) {
			addressIp = NetworkUtils.getInterfaceAddressString(addressIp.trim().substring(9,addressIp.trim().length()-1),true);
		} else if (addressIp.trim().startsWith("%ip_ipv6_") && addressIp.trim().endsWith("%")) {
			addressIp = NetworkUtils.getInterfaceAddressString(addressIp.trim().substring(9,addressIp.trim().length()-1),false);
		}
		
		return addressIp;
		
	}
	
	
	/*
	 * GATEWAYS
	 */
	Object discoveredDevices = null;
	public void discoverGateways() {
		
		
		discoverThread = new Thread(new Runnable() {
			public void run() {
	            try {
	            	
            		ArrayList<DataOther> discoveredDevices_ = new ArrayList<DataOther>();
	            	
	                // Sets the standard org.xml.sax.driver property so SAX reader creation uses
	                // the XmlPull driver class; selectGateway sets it again before each discovery.
	                System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
	        		GatewayDiscover gatewayDiscover = new GatewayDiscover();
	        		// Each discovered gateway is copied into a plain DataOther record, so the UI
	        		// thread only handles these copies and not the device objects.
	        		Map<InetAddress, GatewayDevice> devices = gatewayDiscover.discover();
	        		if (!devices.isEmpty()) {
	        			for (GatewayDevice gw : devices.values()) {
	        				DataOther gatewaydata = new DataOther();
	        				gatewaydata._interfacelist_name = UpnpInterface.of(gw)._interfaceListName;
	        				gatewaydata._interfacelist_hostaddress = gw.getLocalAddress().getHostAddress();
	        				gatewaydata._interfacelist_isipv4 = UpnpInterface.of(gw)._isipv4;
	        				gatewaydata._upnp_modelname = gw.getModelName();
	        				gatewaydata._upnp_modelnumber = gw.getModelNumber();
	        				gatewaydata._upnp_manufacturer = gw.getManufacturer();
	        				discoveredDevices_.add(gatewaydata);
	        			}
	        		}
	        		
	        		// Stored in the field so the anonymous runnable posted below can read the
	        		// list.
	        		discoveredDevices = discoveredDevices_;
	        		if (discoveredDevices instanceof ArrayList && (((ArrayList<?>)discoveredDevices).size()==0 || ((ArrayList<?>)discoveredDevices).get(0) instanceof DataOther)) {
						uiHandler.post(new Runnable() {
			           		 public void run() {
			           			// Rebuilds the arrays and the adapter and selects "Default" again,
			           			// so a choice made while loading is reset.
			           			populateGateways((ArrayList<DataOther>)discoveredDevices);
			           			try {
			           				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(viewUPnPPortMapper.this, android.R.layout.simple_spinner_item,gatewayLabels);
				                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				                    gatewaySpinner.setAdapter(spinnerArrayAdapter);
				        	        for (int i=0;i<gatewayValues.length;i++) {
				        				if (gatewayValues[i].equals("default")) {
				        					gatewaySpinner.setSelection(i);
				        					break;
				        				}
				        			}
			           			} catch (Exception e) {
								}
		        				// Swaps the "Loading..." text for the now filled gateway spinner.
		        				gatewayLayout.setVisibility(View.VISIBLE);
		        				loadingLayout.setVisibility(View.GONE);
			           		 }
						});
	        		}
	        		
	            } catch (Exception e) {
	            	
					// On any discovery failure the "Loading..." text stays and the spinner stays
					// hidden, but it still holds the None and Default entries from onCreate.
					uiHandler.post(new Runnable() {
		           		 public void run() {
		           			NetworkUtils.showAlert(viewUPnPPortMapper.this, "Error", "The data returned for the UPnP devices it not valid. Do you have a stable internet connection for this device?");
		           		 }
					});
					
				}
			}
		});
		discoverThread.start();
		
	}
	
	/**
	 * Shared by back, home and the Stop item: while running it asks to stop; from the log view it
	 * returns to the form; from the form it closes the screen.
	 */
	public void handleBackOrStop() {
		
		if (running) {
			new AlertDialog.Builder(viewUPnPPortMapper.this).setTitle("Stop").setMessage("Are you sure you want to stop the request?").setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only clears the flag; the list and remove-all loops notice it between
					// entries, but the other actions run to their end.
					setStopped();
				} }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(true).create().show();
		} else {
			
			// A hidden form means the log view is showing, so back returns to the form instead of
			// finishing.
			if (formLayout.getVisibility()==View.GONE) {
				outputLayout.setVisibility(View.GONE);
				formLayout.setVisibility(View.VISIBLE);
				// Rebuilds the menu, because its items depend on running and on form visibility.
				invalidateOptionsMenu();
				getSupportActionBar().setSubtitle(null);
				
			} else {
				finish();
			}
			
		}
		
	}
    
    @Override
	public void onBackPressed() {
    	handleBackOrStop();
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item ids 13 Stop, 14 Start, 15 Copy and 16 Email must match the ids that
		// onOptionsItemSelected checks; only one state's items appear at a time.
		if (running)
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Stop").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark), 5);
		else if (formLayout.getVisibility()!=View.GONE)
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Start").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark), 5);
		else {
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_copy_dark), 5);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_email_dark), 5);
		}
		
		return true;
		
	}
	
	@Override
	public void onDestroy() {
		try {
			// onPause already unbinds, so this call can find no binding; the catch absorbs the
			// resulting exception.
			unbindService(serviceConnection);
		} catch (Exception e) {
		} catch (Error e) {
		}
		super.onDestroy();
	}
	
	
	@SuppressLint("NewApi") 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
			
		if (item.getItemId()==14) {
			startPortMapping();
		} else if (item.getItemId()==13) {
			handleBackOrStop();
		} else if (item.getItemId()==15) {
			
			// Below API 11 only the older text clipboard exists; newer versions store the log as a
			// labelled ClipData.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(output);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = android.content.ClipData.newPlainText("UPnP Port Mapper",output);
				clipboard.setPrimaryClip(clip);
			}
			
			try {
		    	Toast.makeText(viewUPnPPortMapper.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
			
		} else if (item.getItemId()==16) {
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// Leaves the recipient empty for the user to fill in and puts two blank lines
				// before the log text.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - UPnP Port Mapper");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + output);
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, "How to send"));
			} catch (Exception e) {}
			
		} else if (item.getItemId()==android.R.id.home) {
			
			// The action-bar home button behaves exactly like back.
			handleBackOrStop();
			
            return true;
        } else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// Paired with the bind in onResume; the service field is cleared below.
			unbindService(serviceConnection);
		} catch (Exception e) {
		} catch (Error e) {
		}
		service = null;
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// If the running check itself throws, the method returns without trying to bind.
			if (!NetworkUtils.isServiceRunning(viewUPnPPortMapper.this)) {
				try {
					startService(new Intent(this,serviceAll.class));
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
		} catch (Exception e) {
			return;
		}
		
		try {
			if (service==null) {
				try {
					bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		
	}
	
	
	Thread workerThread = null;
	/**
	 * Validates the form, switches to the log view and starts the worker; the empty gatewayValues
	 * entry is the "None" choice.
	 */
	public void startPortMapping() {
		
		// isShown is true only when the command box is visible, that is, when the command action
		// is selected.
		if (commandsInput.isShown() && commandsInput.getText().toString().trim().equals("")) {
			NetworkUtils.showAlert(viewUPnPPortMapper.this, "Error", "You need to enter a valid command.");
			return;
        } else if (gatewayValues[gatewaySpinner.getSelectedItemPosition()].equals("")) {
			NetworkUtils.showAlert(viewUPnPPortMapper.this, "Error", "You need to select a valid UPnP device.");
			return;
		}
		
    	// Sets running before invalidating the menu, so the rebuilt menu shows Stop instead of
    	// Start.
    	formLayout.setVisibility(View.GONE);
    	outputLayout.setVisibility(View.VISIBLE);
		running = true;
		runCommands();
		invalidateOptionsMenu();
		
	}
	
	
	String lastError = "";
	
	
	/**
	 * Clears the log and runs the chosen action on a new thread, so discovery and gateway requests
	 * stay off the main thread; every exit path calls setStopped on the UI thread.
	 */
	public void runCommands() {
		output = "";
		running = true;
		workerThread = new Thread(new Runnable() { public void run() {
		    try {
		    	
		    	running = true;
		    	
				appendOutput("Connecting to UPnP device...");
		        
		    	// get gateway
		    	GatewayDevice gw = selectGateway();
		    	if (gw == null) {
			    	appendOutput("No valid gateway device could be found...");
					appendOutput("Stopped...");
					runOnUiThread(new Runnable() { public void run() { 
						setStopped();
					}});
					return;
				}
		    	
		    	// Logs the gateway's model, interface and local address, and says whether the
		    	// interface is IPv4 or IPv6.
		    	if (UpnpInterface.of(gw)._isipv4)
		    		appendOutput("Connected to: " + gw.getModelName() + " - " + UpnpInterface.of(gw)._interfaceListName + " - IPv4 ("+gw.getLocalAddress().getHostAddress()+")...");
		    	else
		    		appendOutput("Connected to: " + gw.getModelName() + " - " + UpnpInterface.of(gw)._interfaceListName + " - IPv6 ("+gw.getLocalAddress().getHostAddress()+")...");
		    	
		    	// The worker reads the action spinner's position directly and compares the key
		    	// against each action string in turn.
		    	if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("gatewayinformation")) {
		    		
		    		appendOutput("Getting gateway information...");
		    		logGatewayInfo(gw);
		    		
		    	} else if ( actionKeys[actionSpinner.getSelectedItemPosition()].equals("listallboth") || actionKeys[actionSpinner.getSelectedItemPosition()].equals("listalltcp") || actionKeys[actionSpinner.getSelectedItemPosition()].equals("listalludp") ) {
		    		
		    		appendOutput("Getting list...");
		    		if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("listallboth")) {
		    			listMappings(gw,"both");
		    		} else if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("listalltcp")) {
		    			listMappings(gw,"tcp");
		    		} else if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("listalludp")) {
		    			listMappings(gw,"udp");
		    		}
		    		
		    	} else if ( actionKeys[actionSpinner.getSelectedItemPosition()].equals("removeallboth") || actionKeys[actionSpinner.getSelectedItemPosition()].equals("removealltcp") || actionKeys[actionSpinner.getSelectedItemPosition()].equals("removealludp") ) {
		    		
		    		appendOutput("Removing...");
		    		if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("removeallboth")) {
		    			removeMappings(gw,"both");
		    		} else if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("removealltcp")) {
		    			removeMappings(gw,"tcp");
		    		} else if (actionKeys[actionSpinner.getSelectedItemPosition()].equals("removealludp")) {
		    			removeMappings(gw,"udp");
		    		}
		    		
		    	} else if ( actionKeys[actionSpinner.getSelectedItemPosition()].equals("addremovecheckcommands")) {
		    		
		    		// One command per line. Example "+80->host:85 tcp": the suffix check strips
		    		// "tcp", the "+" picks add, and "->" splits source 80 from "host:85".
		    		String[] commands = commandsInput.getText().toString().trim().split("\n");
		    		
		    		for (String cmd : commands) {
		    			
		    			cmd = cmd.trim();
		    			
		    			try {

		    				String protocol = "both";
		    						
		    				// The suffix test is case-insensitive; a line without "both", "tcp" or
		    				// "udp" at its end keeps the default "both".
		    				if (cmd.toLowerCase().endsWith("both")) {
		    					cmd = cmd.substring(0,cmd.length()-4).trim();
		    					protocol = "both";
		    				} else if (cmd.toLowerCase().endsWith("tcp")) {
		    					cmd = cmd.substring(0,cmd.length()-3).trim();
		    					protocol = "tcp";
		    				} else if (cmd.toLowerCase().endsWith("udp")) {
		    					cmd = cmd.substring(0,cmd.length()-3).trim();
		    					protocol = "udp";
		    				}
		    				
		    				if (cmd.startsWith("+")) {
		    					
		    					cmd = cmd.substring(1,cmd.length()).trim();
				    			
				    			// add
				    			String[] removesplit = cmd.split("->");
								String from_ = removesplit[0].trim();
								String to_ = removesplit[1].trim();
								String to_ip = "";
								// "ip:port" gives a separate destination port; without a colon the
								// whole text is the IP and the destination port equals the source,
								// so "+8080->host" maps 8080 to 8080.
								if (to_.contains(":")) {
									String[] to_ip_s = to_.split(":");
									to_ip = to_ip_s[0].trim();
									to_ = to_ip_s[1].trim();
								} else {
									// no destination port given, use the source port
									to_ip = to_;
									to_ = from_;
								}
								
								// Both sides are ranges. Example "+70-90->host:80-100": both span
								// 20, so 70 maps to 80, 71 to 81, up to 90 to 100.
								if (from_.contains("-") && to_.contains("-")) {
									String[] from_split = from_.split("\\-");
				    				int from_start = Integer.parseInt(from_split[0]);
				    				int from_end = Integer.parseInt(from_split[1]);
				    				
									String[] to_split = to_.split("\\-");
				    				int to_start = Integer.parseInt(to_split[0]);
				    				int to_end = Integer.parseInt(to_split[1]);
				    				
				    				// The span check comes first: "90-70" with "100-80" has equal
				    				// spans of -20, so only the second check throws.
				    				if ( (from_end-from_start)!=(to_end-to_start) ) {
				    					throw new Exception("Source and destination port ranges don't have the same amount of ports.");
				    				} else if (from_end<from_start) {
				    					throw new Exception("The start source port is higher than the stop source port.");
				    				}
				    				
				    				for (int i=from_start;i<=from_end;i++) {
				    					
				    					// from_current always equals i; to_current adds the same
				    					// offset to to_start.
				    					int from_current = from_start+(i-from_start);
				    					int to_current = to_start+(i-from_start);
										addMapping(gw,from_current,to_current,protocol,resolveIpVariable(to_ip));
				    					
				    				}
									
								} else if (from_.contains("-")) {
				    				
									int to_start = Integer.parseInt(to_);
									
									String[] from_split = from_.split("\\-");
				    				int from_start = Integer.parseInt(from_split[0]);
				    				int from_end = Integer.parseInt(from_split[1]);
				    				
				    				if (from_end<from_start) {
				    					throw new Exception("The start source port is higher than the stop source port.");
				    				}
				    				
				    				for (int i=from_start;i<=from_end;i++) {
				    					
				    					int from_current = from_start+(i-from_start);
										addMapping(gw,from_current,to_start,protocol,resolveIpVariable(to_ip));
				    					
				    				}
				    				
								} else {
									
									// Any non-numeric port makes parseInt throw, which the
									// per-line catch reports before the loop moves to the next
									// line.
									addMapping(gw,Integer.parseInt(from_),Integer.parseInt(to_),protocol,resolveIpVariable(to_ip));
									
								}
		    					
		    				} else if (cmd.startsWith("-")) {
		    					
		    					// After the leading "-" is removed, any remaining "-" marks a
		    					// range, so "-80-90 udp" removes ports 80 to 90 for UDP.
		    					cmd = cmd.substring(1,cmd.length()).trim();

		    					if (cmd.contains("-")) {
			    					String[] removesplit = cmd.trim().split("-");
			    					int from_port = Integer.parseInt(removesplit[0].trim());
			    					int to_port = Integer.parseInt(removesplit[1].trim());
			    					// Inclusive range; a reversed range such as 90-80 runs no
			    					// iterations and removes nothing.
			    					for (int i=from_port;i<=to_port;i++) {
			    						int curport = from_port+(i-from_port);
										removeMapping(gw,curport,protocol);
			    					}
		    					} else {
			    					int one_port = Integer.parseInt(cmd.trim());
									removeMapping(gw,one_port,protocol);
		    					}
		    					
		    				} else if (cmd.startsWith("?")) {
		    					
		    					cmd = cmd.substring(1,cmd.length()).trim();
		    					// One entry object is reused for every check; each gateway query
		    					// overwrites it.
		    					PortMappingEntry ime_ = new PortMappingEntry();

		    					if (cmd.contains("-")) {
			    					String[] removesplit = cmd.trim().split("-");
			    					int from_port = Integer.parseInt(removesplit[0].trim());
			    					int to_port = Integer.parseInt(removesplit[1].trim());
			    					for (int i=from_port;i<=to_port;i++) {
			    						int curport = from_port+(i-from_port);
										checkMapping(gw,ime_,curport,protocol);
			    					}
		    					} else {
			    					int one_port = Integer.parseInt(cmd.trim());
									checkMapping(gw,ime_,one_port,protocol);
		    					}
		    					
		    				} else {
		    					throw new Exception("No add, remove or check sign found."); 
		    				}
		    			} catch (Exception e) {
		    				
		    				appendOutput("Parsing line: '" + cmd + "'...");
		    				appendOutput("Error, wrong format. For adding use '+port1->ip2:port2 protocol' and for removing use '-port1 protocol'...");
		    				if (!e.getMessage().equals(""))
		    					appendOutput("Error: '" + e.getMessage() + "'...");
		    				
						}
		    			
		    		}
		    		
		    	}
		    	
		    	
		    	// Reached only when the action finishes without an uncaught exception; setStopped
		    	// must run on the UI thread because it touches the menu.
		    	appendOutput("Done...");

				runOnUiThread(new Runnable() { public void run() { 
					setStopped();
				}});
		    
			} catch (Exception e) {
		
				try {
					// Stored in a field so the UI runnable below can log it after this catch block
					// ends.
					lastError = "Error: " + e.getMessage();
				
					runOnUiThread(new Runnable() { public void run() { 
						
						try {
							
							running = false;
							appendOutput(lastError);
							
							setStopped();
							
						} catch (Exception e1) {
						}
					
					}});
				} catch (Exception e1) {}

			}
			
		}});
		workerThread.start();
	
	}
	
	
	/**
	 * Leaves the log view showing; the user returns to the form with back or home.
	 */
	public void setStopped() {
		running = false;
		invalidateOptionsMenu();
	}
	
	
	/**
	 * "default" lets the discovery pick a valid gateway. Otherwise the value "name##ipv4" or
	 * "name##ipv6" is split, and the first discovered gateway whose trimmed interface name matches
	 * and whose IP version fits is returned; null means none matched.
	 */
	public GatewayDevice selectGateway() throws Exception  {
		
		GatewayDevice ngw = null;
		if (gatewayValues[gatewaySpinner.getSelectedItemPosition()].equals("default")) {
			
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			GatewayDiscover gatewayDiscover = new GatewayDiscover();
			gatewayDiscover.discover();
			ngw = gatewayDiscover.getValidGateway();
			
		} else {
			
			String[] splitte = gatewayValues[gatewaySpinner.getSelectedItemPosition()].split("##");
			if (splitte.length>=2) {
				
				String name = splitte[0];
				String ipver = splitte[1];
				
				System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
				GatewayDiscover gatewayDiscover = new GatewayDiscover();
				Map<InetAddress, GatewayDevice> devices = gatewayDiscover.discover();
				if (!devices.isEmpty()) {
					for (GatewayDevice gw : devices.values())  {
						
				        if (name.trim().equals(UpnpInterface.of(gw)._interfaceListName.trim())) {
				        	// An IPv4 gateway is accepted unless IPv6 was asked for, and an IPv6
				        	// gateway unless IPv4 was asked for; the map's iteration order decides
				        	// ties.
				        	if ((UpnpInterface.of(gw)._isipv4 && !ipver.equals("ipv6")) || (!UpnpInterface.of(gw)._isipv4 && !ipver.equals("ipv4"))) {
				        		ngw = gw;
				        		break;
				        	}
				        }
						
					}
				}
				
			} else {
				// "None" stores an empty value, which splits into a single element and ends here;
				// startPortMapping already rejects that choice.
				ngw = null;
			}
		}
		return ngw;
		
	}
	
	
	/**
	 * Rebuilds the whole profile block from storage each time, creating new spinner, name field
	 * and button instances and replacing the profiles field.
	 */
	public void refreshProfiles() {
		
		profilesLayout.removeAllViews();
		
		ArrayList<String> profiles_names = new ArrayList<String>();
		ArrayList<String> profiles_ids = new ArrayList<String>();
		
		// Index 0 is a placeholder with an empty id; the listeners read an empty id as "no profile
		// selected".
		profiles_names.add("--Select--");
		profiles_ids.add("");

		for (DataSaveProfiles item : profiles=DataSaveUtils.loadProfiles(viewUPnPPortMapper.this)) {
			if (item.general_profiletype.equals(profileType)) {
				profiles_names.add(item.general_name);
				profiles_ids.add(item.general_uniqueid);
			}
		}
		
		profileNames = profiles_names.toArray(new String[0]);
		profileIds = profiles_ids.toArray(new String[0]);
		
		
		profilesLayout.addView(uiBuilder.createSectionHeader(viewUPnPPortMapper.this, "Saved profiles"));
    	profileSpinner = new Spinner(viewUPnPPortMapper.this);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(viewUPnPPortMapper.this, android.R.layout.simple_spinner_item,profileNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(spinnerArrayAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				
				// Choosing the placeholder only hides Remove; the current form values stay.
				if (profileIds[position].equals("")) {
					try {
						removeButton.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				} else {
					// Copies the profile into the form. A stored gateway value missing from the
					// current gatewayValues, such as an undiscovered interface, leaves the gateway
					// selection unchanged.
					for (DataSaveProfiles item : profiles) {
						if (item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[position])) {
							
							try {
								profileNameInput.setText(item.general_name);
							} catch (Exception e) {
							}
							
							try {
								removeButton.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
							
							for (int idm=0;idm<gatewayValues.length;idm++) {
								if (gatewayValues[idm].equals(item._upnpportmapper_defaultgateway)) {
									gatewaySpinner.setSelection(idm);
									break;
								}
							}
							
							for (int idm=0;idm<actionKeys.length;idm++) {
								if (actionKeys[idm].equals(item._upnpportmapper_type)) {
									// Changing the action selection fires the action listener,
									// which shows or hides the command box to match.
									actionSpinner.setSelection(idm);
									break;
								}
							}
							
							commandsInput.setText(item._upnpportmapper_commands);
							return;
							
						}
					}
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		profilesLayout.addView(profileSpinner);
		
		// Starts on the placeholder, which keeps Remove hidden until a real profile is chosen.
		for (int i=0;i<profileIds.length;i++) {
			if (profileIds[i].equals("")) {
				profileSpinner.setSelection(i);
				break;
			}
		}
		

		// The name field is recreated on every refresh, so saveProfile sets the saved name back
		// into it afterwards.
		profileNameInput = uiBuilder.createEditText(viewUPnPPortMapper.this, "");
		
		profilesLayout.addView(profileNameInput);
		
    	RelativeLayout relativeLayout = uiBuilder.createRelativeLayout(this);
    	
        saveButton = uiBuilder.createRelativeButton(this);
        saveButton.setText("Save current");
        saveButton.setOnClickListener(new SaveProfileClickListener());
    	RelativeLayout.LayoutParams saveButtonPrams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
    	saveButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	saveButton.setLayoutParams(saveButtonPrams);
    	
    	removeButton = uiBuilder.createRelativeButton(this);
    	removeButton.setText("Remove");
    	removeButton.setOnClickListener(new RemoveProfileClickListener());
		RelativeLayout.LayoutParams removeButtonPrams = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
		removeButtonPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	removeButton.setLayoutParams(removeButtonPrams);
		
		relativeLayout.addView(saveButton);
		relativeLayout.addView(removeButton);
		
		profilesLayout.addView(relativeLayout);
		
		removeButton.setVisibility(View.GONE);
		
	}
	
	
    /**
     * Removes every entry of this profile type with the selected id, writes the whole list back,
     * and rebuilds the block, which returns the selection to the placeholder.
     */
    final class RemoveProfileClickListener implements View.OnClickListener {    	
        @Override
        public void onClick(View vv) {
        	
        	// With the placeholder selected there is nothing to remove, so the button just hides
        	// itself.
        	if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
				removeButton.setVisibility(View.GONE);
        		return;
        	}
        	
        	
			Iterator<DataSaveProfiles> iter = profiles.iterator();
			while (iter.hasNext()) {
			    DataSaveProfiles item = iter.next();
			    if (item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
			        iter.remove();
				}
			}

			DataSaveUtils.saveProfiles(viewUPnPPortMapper.this,profiles);
			refreshProfiles();

			try {
		    	Toast.makeText(viewUPnPPortMapper.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
         	
        } }
	
	
	final class SaveProfileClickListener implements View.OnClickListener {    	
        @Override
        public void onClick(View vv) {
        	
        	if (profileNameInput.getText().toString().trim().equals("")) {
        		NetworkUtils.showAlert(viewUPnPPortMapper.this, "Information", "You first need to enter a profile name above the button before you can continue.");
        		return;
        	}
        	
        	// With no profile selected this is a new profile, and the name must not clash with one
        	// of the same type.
        	if (profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {

        		//check if double
        		boolean nodoubles = true;
        		for (DataSaveProfiles item : profiles) {
        			if (item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameInput.getText().toString().trim())) {
        				NetworkUtils.showAlert(viewUPnPPortMapper.this, "Information", "There is already another profile with the same name.");
                		nodoubles = false;
                		return;
        			}
        		}
        		
        		if (nodoubles)
        			saveProfile();
        	} else {
            	// "Overwrite" drops the selected entry and saves the form as a new entry with
            	// fresh ids, so keeping the same name passes saveProfile's duplicate check; "New"
            	// adds alongside it and is rejected if the name already exists.
            	new AlertDialog.Builder(viewUPnPPortMapper.this).setTitle("Overwrite")
    	        .setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
    	        .setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
    	        	public void onClick(DialogInterface dialog, int whichButton) {
    	        		for (DataSaveProfiles other : profiles) {
    	        			if (other.general_profiletype.equals(profileType) && !other.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]) && other.general_name.equals(profileNameInput.getText().toString().trim())) {
    	        				NetworkUtils.showAlert(viewUPnPPortMapper.this, "Information", "There is already another profile with the same name.");
    	        				return;
    	        			}
    	        		}
    	        		
    	        		Iterator<DataSaveProfiles> iter = profiles.iterator();
    	        		while (iter.hasNext()) {
    	        		    DataSaveProfiles item = iter.next();
    	        		    if (item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()])) {
    	        		        iter.remove();
    	        			}
    	        		}

    	    			saveProfile();
    	        
        	        }}).setNegativeButton("New", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	            	saveProfile();
        	            }
        			}).setCancelable(true).create().show();
        	}

        }
	}
	
	
	/**
	 * Rejects a duplicate name, builds a profile from the current selections with ids generated
	 * against the current list, saves the whole list and rebuilds the block.
	 */
	public void saveProfile() {
		
		for (DataSaveProfiles existing : profiles) {
			if (existing.general_profiletype.equals(profileType) && existing.general_name.equals(profileNameInput.getText().toString().trim())) {
				NetworkUtils.showAlert(viewUPnPPortMapper.this, "Information", "There is already another profile with the same name.");
				return;
			}
		}
		
		DataSaveProfiles item = new DataSaveProfiles();
		item.general_profiletype = profileType;
		item.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
		item.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
		item.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
		item.general_name = profileNameInput.getText().toString().trim();
		
		// Stores the gateway value, not its label, because loading matches it against
		// gatewayValues.
		item._upnpportmapper_defaultgateway = gatewayValues[gatewaySpinner.getSelectedItemPosition()];
		item._upnpportmapper_type = actionKeys[actionSpinner.getSelectedItemPosition()];
		item._upnpportmapper_commands = commandsInput.getText().toString().trim();
		
		profiles.add(item);
		
		DataSaveUtils.saveProfiles(viewUPnPPortMapper.this,profiles);
		refreshProfiles();
		
		try {
			profileNameInput.setText(item.general_name);
		} catch (Exception e) {
		}

		try {
	    	Toast.makeText(viewUPnPPortMapper.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {}
    	
	}
	
	
	/**
	 * Always places "None" (empty value) at index 0 and "Default" ("default") at index 1, followed
	 * by one "name##ipv4" or "name##ipv6" entry per device; two devices give four entries. Only
	 * the arrays change, so callers must rebuild the spinner adapter.
	 */
	public void populateGateways(ArrayList<DataOther> discoveredDevices) {
		
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		labels.add("None");
		values.add("");
		labels.add("Default");
		values.add("default");
		
		for (DataOther item : discoveredDevices) {
			if (item._interfacelist_isipv4) {
				labels.add(item._upnp_modelname + " - " + item._interfacelist_name + " - IPv4 (" + item._interfacelist_hostaddress + ")");
				values.add(item._interfacelist_name + "##ipv4");
			} else {
				labels.add(item._upnp_modelname + " - " + item._interfacelist_name + " - IPv6 (" + item._interfacelist_hostaddress + ")");
				values.add(item._interfacelist_name + "##ipv6");
			}
		}
		
		gatewayLabels = labels.toArray(new String[0]);
		gatewayValues = values.toArray(new String[0]);
		
	}
	
	
	/**
	 * Walks the gateway's mapping table by index until getGenericPortMappingEntry returns false.
	 * Example with [TCP a, UDP b, TCP c] and "tcp": index 0 deletes a, index 0 skips b, index 1
	 * deletes c, then index 1 finds nothing and the loop ends.
	 */
	public String[] removeMappings(GatewayDevice gw,String protocoll) throws Exception {
		
		PortMappingEntry ime_ = new PortMappingEntry();int ime_at = 0;
		int rii = 0;
		while(gw.getGenericPortMappingEntry(ime_at,ime_)) {
			boolean ide__ = false;
			if ((protocoll.equals("both") || protocoll.equals("tcp")) && ime_.getProtocol().equalsIgnoreCase("tcp")) 
				ide__=true;
			else if ((protocoll.equals("both") || protocoll.equals("udp")) && ime_.getProtocol().equalsIgnoreCase("udp"))
				ide__=true;
			
			if (ide__) {
				// a removed entry shifts the next one to the same index
				if (gw.deletePortMapping(ime_.getExternalPort(),ime_.getProtocol())) {
					rii++;
					appendOutput("Removed "+ime_.getProtocol()+": "+ime_.getExternalPort()+"->"+ime_.getInternalClient()+":"+ime_.getInternalPort()+" ('"+ime_.getPortMappingDescription()+"')...");
				} else {
					// A failed delete leaves the entry in place, so the index must advance or the
					// loop would retry the same entry forever.
					ime_at++;
					appendOutput("Error removing "+ime_.getProtocol()+": "+ime_.getExternalPort()+"->"+ime_.getInternalClient()+":"+ime_.getInternalPort()+" ('"+ime_.getPortMappingDescription()+"')...");
				}
			} else {
				ime_at++;
			}
			
			// Checked after each entry, so Stop ends the walk between two gateway requests.
			if (!running) {
				break;
			}
		}
		if (rii==0) {
			appendOutput("Nothing removed...");
		}
		
		// Always returns two empty strings; the log is the only result.
		return new String[]{ "","" }; 
		
	}
	
	
	/**
	 * Adds one mapping for TCP, UDP or both, using the app name as the description. Example: with
	 * "both", TCP succeeding and UDP failing logs "Added: 'TCP:80->h:85'" and "Error adding:
	 * 'UDP:80->h:85'". A zero port skips both requests.
	 */
	public String[] addMapping(GatewayDevice gw,int from_port,int to_port,String protocoll,String to_ip) throws Exception {
		
		String dodatotablo_light = "";
		String dodatotablo_light_error = "";
		
		if (from_port!=0 && to_port!=0) {
				
            if (protocoll.equals("both") || protocoll.equals("tcp")) {
            	
		    	try {
		    		
			        // An exception from the gateway puts that protocol in the error string,
			        // as a refusal does.
			        if (!gw.addPortMapping(from_port,to_port,to_ip,"TCP", AppInfo.getAppName(this, ""))) {
			        	dodatotablo_light_error+="TCP:"+from_port+"->"+to_ip+":"+to_port+"/";
			        } else {
			        	dodatotablo_light+="TCP:"+from_port+"->"+to_ip+":"+to_port+"/";
			        }
			        
            	} catch (Exception e) { dodatotablo_light_error+="TCP:"+from_port+"->"+to_ip+":"+to_port+"/"; }
		    }
		    if (protocoll.equals("both") || protocoll.equals("udp")) {
		    	try {
		    		
		        if (!gw.addPortMapping(from_port,to_port,to_ip,"UDP", AppInfo.getAppName(this, ""))) {
		        	dodatotablo_light_error+="UDP:"+from_port+"->"+to_ip+":"+to_port+"/";
		        } else {
		        	dodatotablo_light+="UDP:"+from_port+"->"+to_ip+":"+to_port+"/";
		        }
		        
		    	} catch (Exception e) { dodatotablo_light_error+="UDP:"+from_port+"->"+to_ip+":"+to_port+"/"; }
		    }
			
		}
		
		
		// Each part ends with "/", so only the final separator is trimmed off.
		if (dodatotablo_light.endsWith("/"))
			dodatotablo_light = dodatotablo_light.substring(0, dodatotablo_light.length()-1);
		if (dodatotablo_light_error.endsWith("/"))
			dodatotablo_light_error = dodatotablo_light_error.substring(0, dodatotablo_light_error.length()-1);
		
		if (dodatotablo_light_error.equals("")) {
			appendOutput("Added: '"+dodatotablo_light+"'...");
		} else if (dodatotablo_light.equals("")) {
			appendOutput("Error adding: '"+dodatotablo_light_error+"'...");
		} else {
			appendOutput("Added: '"+dodatotablo_light+"'...");
			appendOutput("Error adding: '"+dodatotablo_light_error+"'...");
		}
		

		return new String[]{ dodatotablo_light,dodatotablo_light_error }; 
	
	}
	
	
	/**
	 * Deletes one external port for TCP, UDP or both, collecting successes and failures as
	 * "TCP:80/UDP:80" before logging.
	 */
	public String[] removeMapping(GatewayDevice gw,int from_port,String protocoll) throws Exception {

		String dodatotablo_light = "";
		String dodatotablo_light_error = "";
				
		if (from_port!=0) {
				
            if (protocoll.equals("both") || protocoll.equals("tcp")) {
            	
		    	try {
		    		
			        if (!gw.deletePortMapping(from_port,"TCP")) {
			        	dodatotablo_light_error+="TCP:"+from_port+"/";
			        } else {
			        	dodatotablo_light+="TCP:"+from_port+"/";
			        }
			        
            	} catch (Exception e) { dodatotablo_light_error+="TCP:"+from_port+"/"; }
		    }
		    if (protocoll.equals("both") || protocoll.equals("udp")) {
		    	try {
		    		
		        if (!gw.deletePortMapping(from_port,"UDP")) {
		        	dodatotablo_light_error+="UDP:"+from_port+"/";
		        } else {
		        	dodatotablo_light+="UDP:"+from_port+"/";
		        }
		        
		    	} catch (Exception e) { dodatotablo_light_error+="UDP:"+from_port+"/"; }
		    }
			
		}
		
		
		if (dodatotablo_light.endsWith("/"))
			dodatotablo_light = dodatotablo_light.substring(0, dodatotablo_light.length()-1);
		if (dodatotablo_light_error.endsWith("/"))
			dodatotablo_light_error = dodatotablo_light_error.substring(0, dodatotablo_light_error.length()-1);
		
		if (dodatotablo_light_error.equals("")) {
			appendOutput("Removed: '"+dodatotablo_light+"'...");
		} else if (dodatotablo_light.equals("")) {
			appendOutput("Error removing: '"+dodatotablo_light_error+"'...");
		} else {
			appendOutput("Removed: '"+dodatotablo_light+"'...");
			appendOutput("Error removing: '"+dodatotablo_light_error+"'...");
		}
		

		return new String[]{ dodatotablo_light,dodatotablo_light_error }; 
	
	}
	
	
	/**
	 * Wraps each getter separately, so one failing field does not hide the rest; the returned
	 * strings are always empty.
	 */
	public String[] logGatewayInfo(GatewayDevice gw) throws Exception { 
		String dodatotablo = "";
		String dodatotablo_light = "";
		try {
			appendOutput("Control URL: " + gw.getControlURL());
		} catch (Exception e) {
		}
		try {
			appendOutput("Control URL CIF: " + gw.getControlURLCIF());
		} catch (Exception e) {
		}
		
		try {
			appendOutput("Device type: " + gw.getDeviceType());
		} catch (Exception e) {}
		try {
			appendOutput("Device type CIF: " + gw.getDeviceTypeCIF());
		} catch (Exception e) {}
		
		try {
			appendOutput("Event sub URL: " + gw.getEventSubURL());
		} catch (Exception e) {}
		try {
			appendOutput("Event sub URL CIF: " + gw.getEventSubURLCIF());
		} catch (Exception e) {}
		
		try {
			appendOutput("External IP: " + gw.getExternalIPAddress());
		} catch (Exception e) {
		}
		try {
			appendOutput("Friendly name: " + gw.getFriendlyName());
		} catch (Exception e) {
		}
		try {
			appendOutput("Interface name: " + UpnpInterface.of(gw)._interfaceListName);
		} catch (Exception e) {
		}
		try {
			appendOutput("Interface local address: " + UpnpInterface.of(gw).localAddress.getHostAddress());
		} catch (Exception e) {
		}
		try {
			appendOutput("Local address: " + gw.getLocalAddress().getHostAddress());
		} catch (Exception e) {
		}
		try {
			appendOutput("Location: " + gw.getLocation());
		} catch (Exception e) {
		}
		try {
			appendOutput("Manufacturer: " + gw.getManufacturer());
		} catch (Exception e) {
		}
		try {
			appendOutput("Model description: " + gw.getModelDescription());
		} catch (Exception e) {
		}
		try {
			appendOutput("Model name: " + gw.getModelName());
		} catch (Exception e) {
		}
		try {
			appendOutput("Model number: " + gw.getModelNumber());
		} catch (Exception e) {
		}
		try {
			Integer nen = gw.getPortMappingNumberOfEntries();
			// A null count from the gateway is logged as "unknown" rather than as "null".
			if (nen==null)
				appendOutput("Port mapping number of entries: unknown");
			else
				appendOutput("Port mapping number of entries: " + nen);
		} catch (Exception e) {
		}
		try {
			appendOutput("Presentation URL: " + gw.getPresentationURL());
		} catch (Exception e) {
		}
		try {
			appendOutput("SCPD URL: " + gw.getSCPDURL());
		} catch (Exception e) {
		}
		try {
			appendOutput("SCPD URL CIF: " + gw.getSCPDURLCIF());
		} catch (Exception e) {
		}

		try {
			appendOutput("Service type: " + gw.getServiceType());
		} catch (Exception e) {
		}

		try {
			appendOutput("Service type CIF: " + gw.getServiceTypeCIF());
		} catch (Exception e) {
		}

		try {
			appendOutput("St: " + gw.getSt());
		} catch (Exception e) {
		}

		try {
			appendOutput("URL base: " + gw.getURLBase());
		} catch (Exception e) {
		}
		
		
		return new String[]{ dodatotablo,dodatotablo_light }; 
	
	}
	
	
	/**
	 * Lists entries by index; nothing is deleted here, so the index always advances. A gateway
	 * exception propagates to runCommands' outer catch.
	 */
	public String[] listMappings(GatewayDevice gw,String protocoll) throws Exception {
		
		PortMappingEntry ime_ = new PortMappingEntry();int ime_at = 0;
		int rii = 0;
		while(gw.getGenericPortMappingEntry(ime_at,ime_)) {

			if (((protocoll.equals("both") || protocoll.equals("tcp")) && ime_.getProtocol().equalsIgnoreCase("tcp")) 
			||   ((protocoll.equals("both") || protocoll.equals("udp")) && ime_.getProtocol().equalsIgnoreCase("udp"))
			) {
				rii++;
				appendOutput(ime_.getProtocol()+": "+ime_.getExternalPort()+"->"+ime_.getInternalClient()+":"+ime_.getInternalPort()+" ('"+ime_.getPortMappingDescription()+"')...");
			}
			ime_at++;
			
			if (!running) {
				break;
			}
			
		}
		if (rii==0) {
			appendOutput("Nothing found...");
		}
		
		return new String[]{ "","" }; 
	
	}
	
	
	/**
	 * Queries one external port per protocol, filling the shared entry, and returns the found
	 * protocols as "TCP:65/UDP:65", or "" if none were found.
	 */
	public String checkMapping(GatewayDevice gw,PortMappingEntry ime_,int from_port,String protocoll) throws Exception {
		
		String dodatotablo_light = "";
		
		if (from_port!=0) {
				
            if (protocoll.equals("both") || protocoll.equals("tcp")) {
            	
		    	try {
		    		
			        if (gw.getSpecificPortMappingEntry(from_port,"TCP",ime_)) {
			        	dodatotablo_light+="TCP:"+from_port+"/";
			        }
			        
            	} catch (Exception e) {}
		    }
		    if (protocoll.equals("both") || protocoll.equals("udp")) {
		    	try {
		    		
		        if (gw.getSpecificPortMappingEntry(from_port,"UDP",ime_)) {
		        	dodatotablo_light+="UDP:"+from_port+"/";
		        }
		        
		    	} catch (Exception e) {}
		    }
			
		}
		
		
		if (dodatotablo_light.endsWith("/"))
			dodatotablo_light = dodatotablo_light.substring(0, dodatotablo_light.length()-1);
		
		if (dodatotablo_light.equals("")) {
			// The message uses the requested protocol word, for example "Nothing found for
			// both:80...".
			appendOutput("Nothing found for "+protocoll+":"+from_port+"...");
		} else {
			appendOutput("Found: '"+dodatotablo_light+"'...");
		}

		return dodatotablo_light; 
	
	}
	
	
	/**
	 * Shows the command syntax accepted by the parser in runCommands; the help text must be kept
	 * in step with that parser.
	 */
	final class HelpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String helptext = "You can use a command to add, remove or check a port forwarding on a single line.\n\nFor example to add:\n\n+80->192.168.1.6:85 BOTH\nThis will forward external port 80 to port 85 on 192.168.1.6 for TCP and UDP.\n\nTo remove:\n\n-80 TCP\nThis will remove the forwarding rule for external port 80 on TCP.\n\nAnd to check:\n\n?65 UDP\nThis will check whether a forwarding rule exists for external port 65 on UDP.\n\nYou can also use port ranges on the place of the ports. Make sure that the amount of ports for the external and internal port correspond or that the internal port is only one so all external ports will forwarded to the same internal port. For example:\n\n+70-90->192.168.1.6:80-100 UDP\nThis will forward the port range 70-90 to the port range 80-100 (so port 70 to 80, 71 to 81, etc) for the UDP protocol.\n\n+70-90->192.168.1.6:80 TCP\nThis will forward the port range 70-90 to port 80 for the TCP protocol.\n\nYou can enter a destination IP or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%";
			NetworkUtils.showAlert(viewUPnPPortMapper.this, "Information", helptext);
		}
	}
	
}
