/*
 * Checks whether ports on this device can be reached from outside by calling a remote check for
 * each port, optionally with a local listening socket open on that port while it runs. The UI
 * thread swaps between an input pane (portsLayout) and a results pane (scanLayout). startScanning
 * runs a background thread that calls testPort once per port and sends result lines back through
 * appendResult and handler, while a Timer reports progress. The scanning flag, the counters and
 * serverRunning are shared by the UI, scan and listener threads, and stopScanning ends a scan from
 * either side. Saved profiles keep the port string and checkbox state, listed in a spinner that
 * refreshProfileList rebuilds.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.threads.ServerManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class viewConnectability extends androidx.appcompat.app.AppCompatActivity
{
	ViewFactory viewFactory = new ViewFactory();

	/**
	 * Created once in onCreate and reused for every port; testPort replaces its headers before
	 * each remote call.
	 */
	LocationClient connectabilityRunner = null;
	
	/**
	 * Non-null only after onServiceConnected; RunningPortsListener reads the running servers from
	 * it, so that button needs the service bound.
	 */
	serviceAll serviceRef = null;
	DataSaveSettings settings = null;

	/**
	 * Written by the UI thread and the scan thread: startScan and the scan thread set it true,
	 * while stopScanning, the error path and a failed remote reply set it false. The scan loops
	 * read it only between ports, so a stop takes effect after the current testPort returns.
	 */
	boolean scanning = false;
	boolean anyConnectionMade = false;

	/**
	 * testPort increments scannedCount, and the scan thread computes totalPorts before testing;
	 * the Timer shows both as "scanned / total".
	 */
	int scannedCount = 0;
	int totalPorts = 0;

	/**
	 * Holds every result line, newest first; the Copy and Email menu items send this text.
	 */
	String resultText = "";

	Timer timer = null;
	
	EditText portsInput;
	
	/**
	 * Only profiles with this type are listed, matched, overwritten or removed here, so other
	 * screens' profiles in the same store are left alone.
	 */
	String profileType = "viewConnectability";
	
	LinearLayout profileLayout;
	CheckBox setupHttpCheckBox;
	
	/**
	 * profileNames and profileIds are parallel arrays indexed by spinner position; index 0 is the
	 * "--Select--" placeholder with an empty id.
	 */
	String[] profileNames;
	String[] profileIds;
	ArrayList<DataSaveProfiles> profiles;
	EditText profileNameInput;
	Spinner profileSpinner;
	Button saveButton;
	Button removeButton;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState)
    {
		// Window features must be requested before any content is set, so this and the theme come
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeUtils.applyTheme(this);
		connectabilityRunner = new LocationClient(this);

        super.onCreate(savedInstanceState);
		
        if (!NetworkUtils.isServiceRunning(this))
	    	this.startService(new Intent(this, serviceAll.class));
				
        // Settings come from the launch extras first, then from savedInstanceState, which wins if
        // present; a failed cast is swallowed and leaves the earlier value.
        try {
    	    if (getIntent().getExtras()!=null)
    	    	settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        } catch (Exception ex) { }
        
    	if (savedInstanceState!=null) {
	    	try {
	    		settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ex) { }
	    }

    	if (settings==null)
	    	settings = new DataSaveSettings();
    	// Binding delivers serviceRef through serviceConnection; onResume repeats this after
    	// onPause has unbound.
    	if (serviceRef==null)
    	try {
    		this.bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
    	} catch (Exception ex) { } catch (Error ex2) { }
    	
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Connectability");
        getSupportActionBar().setSubtitle(null);

        setSupportProgressBarIndeterminateVisibility(false);		
	
		LinearLayout mainLinearLayout = viewFactory.createVerticalLayout(this);
		ScrollView scrollView = viewFactory.createScrollView(this);
		LinearLayout mainLinearLayoutInside = viewFactory.createVerticalLayout(this); mainLinearLayoutInside.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
		
		scrollView.addView(mainLinearLayoutInside);
		mainLinearLayout.addView(scrollView);
		
		LinearLayout mainLinearLayout2 = viewFactory.createVerticalLayout(this);
		mainLinearLayout2.addView(mainLinearLayout);
		
		//////////////////////

		profileLayout = viewFactory.createVerticalLayout(this);

		// Only one of portsLayout and scanLayout is visible at a time, and which one is visible
		// decides the menu items and what back does.
		portsLayout = viewFactory.createVerticalLayout(this);
		scanLayout = viewFactory.createVerticalLayout(this);
		resultLayout = viewFactory.createVerticalLayout(this);

		portsLayout.addView(profileLayout);

	    portsLayout.addView(viewFactory.createSpacer(this));

		portsLayout.addView(viewFactory.createSectionHeader(this, "Ports"));
		portsLayout.addView(viewFactory.createTextView(this, "Seperate ports with ; or add a range by using -"));
		portsInput = viewFactory.createEditText(this, "");
		portsLayout.addView(portsInput);
		
		Button runningServers = viewFactory.createWeightedButton(this);
		runningServers.setText("Running server ports");
		runningServers.setOnClickListener(new RunningPortsListener());
		portsLayout.addView(runningServers);
		
		portsLayout.addView(viewFactory.createSpacer(this));
		
		portsLayout.addView(viewFactory.createSectionHeader(this, "Test servers"));
		setupHttpCheckBox = viewFactory.createCheckBox(this, "Setup test http servers on ports for testing", false);
		portsLayout.addView(setupHttpCheckBox);
		
		portsLayout.addView(viewFactory.createSpacer(this));


		
		scanLayout.addView(resultLayout);
		
		mainLinearLayoutInside.addView(portsLayout);
		mainLinearLayoutInside.addView(scanLayout);
		
		scanLayout.setVisibility(View.GONE);
		
		//////////////////////

		this.setContentView(mainLinearLayout2);

		// Fills profileLayout, which was already added at the top of portsLayout above.
		refreshProfileList();
    }
	
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
        	serviceRef = ((serviceAll.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	serviceRef = null;
        }
    };
    
    @Override
	protected void onResume()
	{
		super.onResume();
		try {
			if (!NetworkUtils.isServiceRunning(this)) {
				try {
					this.startService(new Intent(this, serviceAll.class));
				} catch (Exception ex) {
				} catch (Error ex2) {
				}
			}
	    	if (serviceRef==null)
	    		this.bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) { } catch (Error ex2) { }
	}   
    
	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, which the
	 * catch absorbs; onDestroy may unbind again for the same reason.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		serviceRef = null;
		try {
			this.unbindService(serviceConnection);
		} catch (Exception ex) { } catch (Error ex2) { }
	}	
	
	@Override
    public void onDestroy()
    {
		scanning = false;
		serverRunning = false;
		scanThread = null;
		try {
	    	timer.cancel();
    	} catch (Exception ex) { }
		try {
			serverSocket.close();
		} catch (Exception ex) { }
		try {
			this.unbindService(serviceConnection);
		} catch (Exception ex) { } catch (Error ex2) { }
	    
		super.onDestroy();
    }
	
    @Override
	public void onBackPressed()
	{
    	// Back follows confirmStop, so it asks before stopping a scan and returns from results to
    	// input instead of closing.
    	confirmStop();
	}

    
    LinearLayout portsLayout;
	LinearLayout scanLayout;
    LinearLayout resultLayout;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The ids are shared with onOptionsItemSelected: 21 stop, 22 start, 23 copy, 24 email.
    	// Stop shows while scanning, copy and email show on the finished results pane, and start
    	// shows on the input pane.
    	if (scanning)
    	{
	    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 21, Menu.NONE, "Stop scan")
	    			.setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_stop_dark), 5);
    	}
    	else if (portsLayout.getVisibility() == View.GONE)
    	{
	    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 23, Menu.NONE, "Copy")
	    			.setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_copy_dark), 5);
	    	
	    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 24, Menu.NONE, "Email")
	    			.setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_email_dark), 5);
    	}
    	else
    	{
   	    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 22, Menu.NONE, "Start scan")
	    			.setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_play_dark), 5);
   	    }
    	
    	return true;
    }
    
    @Override
    @SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 22)
        {
        	startScan();
        }
        else if (item.getItemId() == 21)
        {    	
        	confirmStop();
        }
        else if (item.getItemId() == 23)
        {
        	// Devices below API 11 only have the older text clipboard, so the platform class is
        	// chosen at run time.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        		clipboard.setText(resultText);
        	} else {
        		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        		ClipData clip = ClipData.newPlainText("Connectability", resultText);
        		clipboard.setPrimaryClip(clip);
        	}	
        	try {
        		Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
        	} catch (Exception ex) { }
        }
        else if (item.getItemId() == 24)
        {
        	try {
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		    // EXTRA_EMAIL holds one empty address, leaving the recipient for the user to fill
    		    // in the mail app.
    		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
    		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "")+" - Connectability");
    		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" +resultText);
    		    emailIntent.setType("message/rfc822");
    		    startActivity(Intent.createChooser(emailIntent, "How to send"));
        	} catch (Exception ex) { }
        }
        else if (item.getItemId() == android.R.id.home)
    	{
        	confirmStop();
    	}
        else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    public void confirmStop()
    {
    	// Three states: while scanning it asks before calling stopScanning, on the results pane it
    	// goes back to the input pane, and on the input pane it closes the activity.
    	if (scanning)
    	{
    		final viewConnectability a = this;
			new AlertDialog.Builder(this)
			.setTitle("Stop")
			.setMessage("Are you sure you want to stop the scanning?")
			.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					a.stopScanning();
				}
		    })
			.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
                }
            })
			.setCancelable(true)
		    .create()
		    .show();
    	}
    	else if (portsLayout.getVisibility() == View.GONE)
    	{
        	scanLayout.setVisibility(View.GONE);
        	portsLayout.setVisibility(View.VISIBLE);
        	getSupportActionBar().invalidateOptionsMenu();
			getSupportActionBar().setSubtitle(null);
    	}
    	else
    	{
    		finish();
    	}
    }
    
    public void startScan()
    {
    	if (portsInput.getText().toString().trim().equals(""))
		{
			NetworkUtils.showAlert(this, "Error", "You need to enter a valid port.");
			return;
		}
		
		// Counts ports the same way as the scan thread: a part with "-" adds endport minus
		// startport, any other part adds one, and an unparseable number becomes 0. For example
		// "80;8000-8005" gives 1 + 5 = 6, which passes the check below.
		String[] portsString = portsInput.getText().toString().trim().split("\\;");
		int tempports = 0;
		for (String s : portsString) {
			if (s.contains("-"))
			{
				String portsStringsplit[] = s.split("\\-");
				
				int startport = 0; try { startport = Integer.parseInt(portsStringsplit[0]); } catch (Exception ex) { }
				int endport = 0; try { endport = Integer.parseInt(portsStringsplit[1]); } catch (Exception ex) { }
				
				tempports += (endport-startport);
			}
			else
				tempports++;
		}
		// Each port costs at least one remote call plus a one-second sleep in testPort, so the
		// input is capped before any work starts.
		if (tempports > 10)
		{
			NetworkUtils.showAlert(this, "Error", "The amount of ports given should be below 15.");
			return;
		}
		
    	resultText = "";
	    
	    portsLayout.setVisibility(View.GONE);
	    scanLayout.setVisibility(View.VISIBLE);
	    
	    // timer is null before the first scan, so cancel throws NullPointerException there, and
	    // the catch absorbs it.
	    try {
	    	timer.cancel();
    	} catch (Exception ex) { }
	    
	    scannedCount = 0;
        totalPorts = 0;

    	scanning = true;

    	startScanning();
    	getSupportActionBar().invalidateOptionsMenu();
    }
    
    /**
     * Called from the scan and listener threads, so it hands the line to handler instead of
     * touching views. It always returns false.
     */
    public boolean appendResult(String line)
    {
    	try {
    		Message msg = new Message();
    		msg.what = 0;
    		Bundle bundle = new Bundle();
    		bundle.putString("_data", line);
    		msg.setData(bundle);
    		handler.sendMessage(msg);
    	} catch (Exception ex) {
	    	String errorMessage = "Error 2: " + ex.getMessage();
    	}
    	return false;
    }

    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
    	@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
    		try {
	    		Bundle b;
	    		switch(msg.what) {
	    			case 0:
	    	    		b = msg.getData();
	    				String lineData = b.getString("_data");
	    				// newest lines go on top
	    				resultText = lineData + "\n" + resultText;
	    				// The text view is made on the first line and then reused; startScan
	    				// clears resultText, so a new scan replaces the old text.
	    				if (resultView==null) {
	    					resultView = viewFactory.createTextView(viewConnectability.this, resultText);
	    					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    				resultView.setTextIsSelectable(true);
	    					resultLayout.addView(resultView);
	    				} else
	    					resultView.setText(resultText) ;
	    	    		break;
	    		}
    		} catch (Exception ex) {}
    	}
    };
    
    Thread scanThread = null;
    
    String errorMessage = "";
    
    public void startScanning()
    {
        scannedCount = 0;
        totalPorts = 0;
    	try {
	    	timer.cancel();
    	} catch (Exception ex) { }
        timer = new Timer();
        // Starts after one second and repeats every 1500 ms (150 * 10), posting the current
        // counters to the UI thread until stopScanning cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    	getSupportActionBar().setSubtitle(ThemeUtils.getActivityGap(viewConnectability.this)+scannedCount+" / "+totalPorts);
                    }
                });
            }
        }, 1 * 1000, 150 * 10);
        
        // The remote calls and sleeps block, so all per-port work runs here, off the UI thread.
        scanThread = new Thread(new Runnable(){
        	public void run(){
                try {
                	resultText = "";

    				scannedCount = 0;
    		        totalPorts = 0;

    		    	scanning = true;
                	
                	appendResult("Only open ports will be listed here...");
                	appendResult("Running...");
                	
                	scannedCount = 0;
                	totalPorts = 0;
                	
                	anyConnectionMade = false;
                	
            		// The first pass only fills totalPorts for the progress display, using the
            		// same rules as startScan; the second pass does the testing.
            		String[] portsString = portsInput.getText().toString().trim().split("\\;");
            		for (String s : portsString) {
            			if (s.contains("-"))
            			{
            				String portsStringsplit[] = s.split("\\-");
            				
            				int startport = 0; try { startport = Integer.parseInt(portsStringsplit[0]); } catch (Exception ex) { }
            				int endport = 0; try { endport = Integer.parseInt(portsStringsplit[1]); } catch (Exception ex) { }
            				
            				totalPorts += (endport-startport);
            			}
            			else
            				totalPorts++;
            		}

            		for (String s : portsString) {
            			if (s.contains("-"))
            			{
            				String portsStringsplit[] = s.split("\\-");
            				
            				int startport = 0; try { startport = Integer.parseInt(portsStringsplit[0]); } catch (Exception ex) { }
            				int endport = 0; try { endport = Integer.parseInt(portsStringsplit[1]); } catch (Exception ex) { }

							// Ranges include both ends: "8000-8002" tests 8000, 8001 and 8002. The
							// break here leaves the range, and the check below leaves the outer
							// loop.
							for(int i=startport;i<=endport;i++) {
			    				testPort(i);
			    				if (!scanning || scanThread != Thread.currentThread())
			    					break;
							}
            			}
            			else
            			{
            				// An unparseable single part is parsed as port 0 and still passed to
            				// testPort.
            				int tempport = 0; try { tempport = Integer.parseInt(s); } catch (Exception ex) { }
                			testPort(tempport);
            			}
			    		if (!scanning || scanThread != Thread.currentThread())
            				break;
            		}
                	
            		// A newer scan or a destroyed screen has replaced this thread, so it ends quietly.
            		if (scanThread != Thread.currentThread())
            			return;

            		// Stops any listener left by the last testPort; closing the socket unblocks
            		// its accept call.
            		serverRunning = false;
            		try {
            			serverSocket.close();
	    			} catch (Exception ex) { }
            		
	                // By this point scanning is still true only if the loops ran to the end, so
	                // this tells a full run from a stop.
	                if (scanning)
	                	appendResult("Done...");
	                else
	                	appendResult("Stopped...");
	                
	                if (!anyConnectionMade)
	                {
	                	appendResult("No connections could be made, please check whether you're behind a firewall or need port forwarding...");
	                }
	                
                    // stopScanning touches the menu and bar, so it is run on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                			stopScanning();
                        }
                    });
                	
                } catch (Exception ex) {
                	try {
                		// Stored in a field so the Runnable below can read it after this catch
                		// block has ended.
                		errorMessage = "Error: "+ex.getMessage();
                		
                        runOnUiThread(new Runnable() {
                            public void run() {
                            	try {
	                				scannedCount = 0;
	                    	    	scanning = false;
	                    	    	
	                        		appendResult(errorMessage);
	                        		
	                    			stopScanning();
                            	} catch (Exception ex) { }
                            }
                        });
                	} catch (Exception ex2) { }
                }
        	}
        });
    	scanThread.start();
    }
    
    /**
     * Can be called from the stop dialog or from the scan thread's posted Runnable, so it always
     * runs on the UI thread.
     */
    public void stopScanning() {
        try {
	    	timer.cancel();
    	} catch (Exception ex) { }
    	
        // runOnUiThread runs at once when already on the UI thread, so the final "scanned / total"
        // is shown before the counters are reset below.
        runOnUiThread(new Runnable() {
        	@Override
            public void run() {
                try {
                	getSupportActionBar().setSubtitle(ThemeUtils.getActivityGap(viewConnectability.this)+scannedCount+" / "+totalPorts);
            	} catch (Exception ex) { }
            }
        });
        
        scannedCount = 0;
        totalPorts = 0;
    	scanning = false;

		// Ends a listener thread still waiting in accept; testPort also closes it after each port.
		try {
			serverSocket.close();
		} catch (Exception ex) { }

    	getSupportActionBar().invalidateOptionsMenu();
    }
    
    ServerSocket serverSocket;
    Thread serverThread;
    boolean serverRunning = false;
    /**
     * Copied from testPort's argument so the listener thread, which cannot see that local, knows
     * which port to bind.
     */
    int port = 8000;
    TextView resultView = null;

    // Optionally listens on the port locally, then asks the remote check whether the port is reachable.
    public void testPort(int port) throws Exception
    {
    	// Must be set before the listener thread starts, because that thread reads the field and
    	// not the parameter.
    	this.port = port;
    	
    	if (setupHttpCheckBox.isChecked())
    	{
        	// Set before the thread starts so its loop runs; testPort clears it again after the
        	// remote reply.
        	serverRunning = true;
    		serverThread = new Thread(new Runnable(){
        		public void run(){
		            try {
				        serverSocket = new ServerSocket();
						try {
							serverSocket.setReuseAddress(true);
				        } catch (Exception ex) { }
				        // Binds on all local addresses so the remote check can reach the socket
				        // from outside.
				        serverSocket.bind(new InetSocketAddress(viewConnectability.this.port));
		
						while (serverRunning)
						{
							 // Each accepted connection is closed at once; only having a listener
							 // on the port matters, and no HTTP is ever served.
							 Socket client = serverSocket.accept();
							 client.setSoTimeout(1000);
							 client.close();
						}
		            } catch (Exception ex) {
		            	// After testPort sets serverRunning false and closes the socket, accept
		            	// throws, and this check keeps that expected exception out of the results.
		            	if (serverRunning)
		            		appendResult("Error setting up webserver (port "+viewConnectability.this.port+"): "+ex.getMessage());
		            }
        		}
    		});
    		serverThread.start();
    	}
    	
    	HashMap<String,String> headers = new HashMap<String,String>();
    	// The port to check goes to the remote service as the "load_port" header.
    	headers.put("load_port", ""+port);
    	connectabilityRunner.setHeaders(headers);
    	LocationClient.ApiResponse apiResponse = connectabilityRunner.fetchLocation("internet.connectability");
    	if (apiResponse.isSuccess()) {
	    	JSONObject jObject = apiResponse.getDataObject();

	    	// getBoolean and getString throw JSONException if a field is missing, and that
	    	// exception ends the scan through the thread's catch block.
	    	anyConnectionMade = anyConnectionMade || jObject.getBoolean("socketopen");
	    	appendResult(jObject.getString("readable"));
	    	
    	} else {
        	appendResult("Error loading, please try again later");
        	// A failed remote call also ends the whole scan, since the loops check scanning after
        	// each port.
        	scanning = false;
    	}
    	
    	serverRunning = false;
		try {
			serverSocket.close();
		} catch (Exception ex) { }

    	scannedCount++;
    	
    	try {
    		// Spaces the remote calls at least one second apart, which with the port cap sets how
    		// long a scan takes.
    		Thread.sleep(1000);
    	} catch (Exception ex) { }
    }
    
    public void refreshProfileList()
    {
    	// Rebuilds every profile control from scratch, so it is safe to call again after each save
    	// or remove.
    	profileLayout.removeAllViews();
    	
    	ArrayList<String> profileNamesArray = new ArrayList<String>();
    	ArrayList<String> profileIdsArray = new ArrayList<String>();
    	
    	profileNamesArray.add("--Select--");
    	profileIdsArray.add("");

    	// Reloads from storage each time, so profiles always matches what was last saved.
    	profiles = DataSaveUtils.loadProfiles(this);

    	for (DataSaveProfiles tempProfile : profiles)
		{
			if (tempProfile.general_profiletype.equals(profileType))
			{
				profileNamesArray.add(tempProfile.general_name);
				profileIdsArray.add(tempProfile.general_uniqueid);
			}
		}
    	
    	profileNames = profileNamesArray.toArray(new String[0]);
    	profileIds = profileIdsArray.toArray(new String[0]);

		profileLayout.addView(viewFactory.createSectionHeader(this, "Saved profiles"));
		profileSpinner = new Spinner(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(adapter);
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the placeholder only hides Remove; removeButton is still null during
				// the first build, hence the check.
				if (profileIds[position].equals(""))
				{
					if (removeButton!=null)
						try { removeButton.setVisibility(View.GONE); } catch (Exception ex) { }
					return;
				}
				// Copies the stored port string and checkbox into the form; the name field is
				// filled so that Save can overwrite this profile.
				for (DataSaveProfiles tempProfile : profiles)
				{
					if (tempProfile.general_profiletype.equals(profileType) && tempProfile.general_uniqueid.equals(profileIds[position]))
					{
						try { profileNameInput.setText(tempProfile.general_name); } catch (Exception ex) { }
						try { removeButton.setVisibility(View.VISIBLE); } catch (Exception ex) { }
						portsInput.setText(tempProfile._connectability_port1_string);
						setupHttpCheckBox.setChecked(tempProfile._connectability_setuphttpserver);
						break;
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		profileLayout.addView(profileSpinner);
		
		// Selects the placeholder, which is always index 0, so a rebuilt list starts with no
		// profile chosen.
		for (int i=0; i<profileIds.length; i++)
		{
			if (profileIds[i].equals(""))
			{
				profileSpinner.setSelection(i);
				break;
			}
		}
		
		// A new, empty name field is made on each rebuild, so saveProfile writes the saved name
		// back into it afterwards.
		profileNameInput = viewFactory.createEditText(this, "");
		profileLayout.addView(profileNameInput);
		
		RelativeLayout rlParent = viewFactory.createRelativeLayout(this);
		saveButton = viewFactory.createRelativeButton(this);
		saveButton.setText("Save current");
		saveButton.setOnClickListener(new SaveProfileListener());
		RelativeLayout.LayoutParams saveLayout = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
		saveLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		saveButton.setLayoutParams(saveLayout);
		removeButton = viewFactory.createRelativeButton(this);
		removeButton.setText("Remove");
		removeButton.setOnClickListener(new RemoveProfileListener());
		RelativeLayout.LayoutParams removeLayout = (RelativeLayout.LayoutParams) removeButton.getLayoutParams();
		removeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeButton.setLayoutParams(removeLayout);
		rlParent.addView(saveButton);
		rlParent.addView(removeButton);
		profileLayout.addView(rlParent);

		removeButton.setVisibility(View.GONE);
    }
    
    /**
     * With the placeholder selected it saves a new profile if the name is free; with a profile
     * selected it asks whether to overwrite it or add a new one.
     */
    final class SaveProfileListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
        	if (profileNameInput.getText().toString().trim().equals(""))
        	{
        		NetworkUtils.showAlert(viewConnectability.this, "Information", "You first need to enter a profile name above the button before you can continue.");
        		return;
        	}
        	if (profileIds[profileSpinner.getSelectedItemPosition()].equals(""))
        	{
            	for (DataSaveProfiles tempProfile : profiles)
        		{
                	if (tempProfile.general_profiletype.equals(profileType) && tempProfile.general_name.equals(profileNameInput.getText().toString().trim()))
                	{
                		NetworkUtils.showAlert(viewConnectability.this, "Information", "There is already another profile with the same name.");
                		return;
                	}
        		}
            	
            	saveProfile();
        	}
        	else
        	{
    			new AlertDialog.Builder(viewConnectability.this)
    			.setTitle("Overwrite")
    			.setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.")
    			.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    	            	// Removes the selected profile from the list first, so that saveProfile's
    	            	// same-name check does not reject a save under its current name.
    	            	Iterator<DataSaveProfiles> iter = profiles.iterator();
    	    	        while (iter.hasNext()) {
    	    	        	DataSaveProfiles tempProfile = iter.next();
    	    	        	if (tempProfile.general_profiletype.equals(profileType))
    	    	        		if (tempProfile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
    	    	        			iter.remove();
    	    	        }
    	            	
    	            	saveProfile();
    				}
    		    })
    			.setNegativeButton("New", new DialogInterface.OnClickListener() {
    	            @Override
    				public void onClick(DialogInterface dialog, int which) {
    	            	// "New" still goes through saveProfile's name check, so it fails if the
    	            	// name is left the same as the selected profile's.
    	            	saveProfile();
    	            }
    	        })
    			.setCancelable(true)
    		    .create()
    		    .show();
        	}
        }
    }
    
    public void saveProfile()
    {
    	// Rejects a name already used by a profile of this type.
    	for (DataSaveProfiles tempProfile : profiles)
		{
        	if (tempProfile.general_profiletype.equals(profileType) && tempProfile.general_name.equals(profileNameInput.getText().toString().trim()))
        	{
        		NetworkUtils.showAlert(viewConnectability.this, "Information", "There is already another profile with the same name.");
        		profiles = DataSaveUtils.loadProfiles(this);
        		return;
        	}
		}
    	
    	DataSaveProfiles profileData = new DataSaveProfiles();
    	profileData.general_profiletype = profileType;
    	// The id, short id and number are derived from the current list, so they are worked out
    	// before the new profile is added to it.
    	profileData.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
    	profileData.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
    	profileData.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
    	profileData.general_name = profileNameInput.getText().toString().trim();
    	profileData._connectability_port1_string = portsInput.getText().toString().trim();
    	profileData._connectability_setuphttpserver = setupHttpCheckBox.isChecked();

		profiles.add(profileData);
		DataSaveUtils.saveProfiles(this, profiles);
		
		// The rebuild resets the spinner to the placeholder and clears the name field; the next
		// step puts the name back.
		refreshProfileList();
		try {
			profileNameInput.setText(profileData.general_name);
    	} catch (Exception ex) { }
		
		try {
			Toast.makeText(viewConnectability.this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
    	} catch (Exception ex) { }
	}

    final class RemoveProfileListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
        	// The placeholder has no stored profile, so there is nothing to remove.
        	if (profileIds[profileSpinner.getSelectedItemPosition()].equals(""))
    		{
        		removeButton.setVisibility(View.GONE);
    			return;
    		}
        	
        	// Removes through the iterator, because removing from the list inside a for-each loop
        	// would throw ConcurrentModificationException.
        	Iterator<DataSaveProfiles> iter = profiles.iterator();
	        while (iter.hasNext()) {
	        	DataSaveProfiles tempProfile = iter.next();
	        	if (tempProfile.general_profiletype.equals(profileType))
	        		if (tempProfile.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
	        			iter.remove();
	        }
	        
	        DataSaveUtils.saveProfiles(viewConnectability.this, profiles);
	        
	        refreshProfileList();
			try {
				Toast.makeText(viewConnectability.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
	    	} catch (Exception ex) { }
        }
    }
    final class RunningPortsListener implements View.OnClickListener {
        @Override
		public void onClick(View v) {
        	String getPortsText = "";
        	if (serviceRef == null)
        	{
        		NetworkUtils.showAlert(viewConnectability.this, "Information", "The service is not connected yet, please try again.");
        		return;
        	}
        	// Joins each running server's first port with ";" and skips zero ports; for ports 21
        	// and 80 the loop builds "21;80;" and the trailing ";" is removed below.
        	for (ServerManager tempRunner : serviceRef.runners)
			{
				if (tempRunner.servers.general_port1!=0)
					getPortsText += tempRunner.servers.general_port1+";";
			}
        	if (getPortsText.endsWith(";"))
        		getPortsText = getPortsText.substring(0, getPortsText.length()-1);
        	if (getPortsText.equals(""))
        	{
        		NetworkUtils.showAlert(viewConnectability.this, "Information", "No servers are running, so no ports could be found.");
        		return;
        	}
        	portsInput.setText(getPortsText);
        }
    }
}
