/*
 * Edits the settings bundle for a plug-in action that another app launches and reads back. The
 * user picks one of 22 action codes, plus either local server ids or a remote device and its
 * server ids, and Save returns them in the result intent. onCreate loads any earlier bundle into
 * fields, builds the form and binds to serviceAll. Once the service connects, updateServerViews
 * fills the remote-device spinner and shows the sections that fit the saved action. Local choices
 * come from the service's list; remote ones are fetched over HTTP on a worker thread. Both feed
 * the same multi-choice dialog, which shares serverItems, checked and check12, so each run clears
 * them first.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ProgressHelper;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An activity that edits the plug-in settings and returns them through setResult, with no
 * persistence of its own beyond the returned bundle.
 */
public class viewLocale extends AppCompatActivity {
	ViewFactory viewFactory = new ViewFactory();
	ProgressHelper progressHelper;
	
	/**
	 * "switchserver" local
	 * "startserver" local
	 * "stopserver" local
	 * "restartserver" local
	 * "switchallservers" local
	 * "startallservers" local
	 * "stopallservers" local
	 * "restartallservers" local
	 * "sendlog" local
	 * 
	 * "switchremoteserver" remote
	 * "startremoteserver" remote
	 * "stopremoteserver" remote
	 * "restartremoteserver" remote
	 * "switchallremoteservers" remote
	 * "startallremoteservers" remote
	 * "stopallremoteservers" remote
	 * "restartallremoteservers" remote
	 * "sendremotelog" remote
	 * 
	 * "switchservice" local
	 * "startservice" local
	 * "stopservice" local
	 * "exit" local
	 */
	Bundle localeBundle;
	/**
	 * Holds the saved action code from the incoming bundle. It is not updated when the spinner
	 * changes; Save reads the spinner directly.
	 */
	String doWhat = "";
	
	/**
	 * Unique ids of the local servers ticked in the dialog. It is replaced in place on Apply and
	 * written into the result under SETT_LOCALSERVERS_SERVERS.
	 */
	ArrayList<String> localServerIds = new ArrayList<String>();
	
	/**
	 * Saved unique id of the chosen remote device. updateServerViews uses it only to preselect
	 * that device in remoteSpinner.
	 */
	String remoteServerId = "";
	ArrayList<String> remoteServerIds = new ArrayList<String>();

	/**
	 * actionLabels and actionCodes are parallel: index i of the spinner maps to both the shown
	 * label and the stored code.
	 */
	String[] actionLabels = new String[0];
	String[] actionCodes = new String[0];
	
	Spinner actionSpinner;
	/**
	 * Counts the selection events to ignore; only the first one is skipped.
	 */
	int spinnerSkipCount = 0;
	
	LinearLayout loadingLayout, localServersLayout, remoteLayout, remoteServersLayout;
	
	TextView localSelectedText, remoteSelectedText;
	Spinner remoteSpinner;
	/**
	 * Parallel to the remote spinner's entries, in the same order as service.remoteServers, so one
	 * spinner position indexes all three.
	 */
	String[] remoteServerNames = new String[0];
	String[] remoteServerUniqueIds = new String[0];
			
	serviceAll service = null;
	/**
	 * onServiceConnected runs on the main thread, so it can touch views directly. Until it runs,
	 * service stays null and both Select buttons do nothing.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			service 				= null;
		};
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			com.seldetra.serversultimate.serviceAll.LocalBinder binder 		= (com.seldetra.serversultimate.serviceAll.LocalBinder) iservice;
			service 				= binder.getService();
			updateServerViews();
		};
	};
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		new PrefsStore(this);
		progressHelper = new ProgressHelper(this, true);
		
		ThemeUtils.applyTheme(this);
		// Asks for the split action bar on narrow screens, which places the Save and Cancel items
		// at the bottom.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}
        
        super.onCreate(savedInstanceState);
        
        // Starts the service so it keeps running on its own, not only while this activity is bound
        // to it.
        if (!NetworkUtils.isServiceRunning(this))
        	startService(new Intent(this, serviceAll.class));
        
        // Conf action bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+AppInfo.getInfo(this, "current"));
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		// Reads the bundle that the launching app passes back from an earlier Save. Any failure
		// leaves it null, and the empty bundle that replaces it makes every lookup below return
		// null so the defaults apply.
		if (getIntent().getExtras()!=null)
			try { localeBundle		= getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"); } catch(Exception e) { }
        if (localeBundle==null)
        	localeBundle = new Bundle();

        //get defaults
        doWhat = localeBundle.getString("SETT_DOWHAT");
        // A new action with no saved settings starts as "startserver".
        if (doWhat==null)
        	doWhat = "startserver";
        
    	localServerIds = localeBundle.getStringArrayList("SETT_LOCALSERVERS_SERVERS");
    	if (localServerIds==null)
    		localServerIds = new ArrayList<String>();
    	
    	remoteServerId = localeBundle.getString("SETT_REMOTESERVERS_SERVER_REMOTE");
    	if (remoteServerId==null)
    		remoteServerId = "";
    	remoteServerIds = localeBundle.getStringArrayList("SETT_REMOTESERVERS_SERVERS");
    	if (remoteServerIds==null)
    		remoteServerIds = new ArrayList<String>();
	    
		
		
		
		
		// Nests a scroll view in an outer layout; the padded mainlayout inside it receives every
		// section below.
		LinearLayout ll1 = viewFactory.createVerticalLayout(this);
		ScrollView sv1 = viewFactory.createScrollView(this);
		LinearLayout mainlayout = viewFactory.createVerticalLayout(this);
		mainlayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
		sv1.addView(mainlayout);
		ll1.addView(sv1);
		
		
		viewFactory.createVerticalLayout(this);
		loadingLayout = viewFactory.createVerticalLayout(this);
		localServersLayout = viewFactory.createVerticalLayout(this);
		remoteLayout = viewFactory.createVerticalLayout(this);
		remoteServersLayout = viewFactory.createVerticalLayout(this);

		// Labels and codes are appended in lockstep, so their positions must stay aligned when an
		// action is added or reordered.
		ArrayList<String> temp111 = new ArrayList<String>(); 
		ArrayList<String> temp222 = new ArrayList<String>();
		try {
			temp111.add("Switch server (start/stop)");
				temp222.add("switchserver");
			temp111.add("Start server");
				temp222.add("startserver");
			temp111.add("Stop server");
				temp222.add("stopserver");
			temp111.add("Restart server");
				temp222.add("restartserver");
			temp111.add("Switch all servers");
				temp222.add("switchallservers");
			temp111.add("Start all servers");
				temp222.add("startallservers");
			temp111.add("Stop all servers");
				temp222.add("stopallservers");
			temp111.add("Restart all servers");
				temp222.add("restartallservers");
			temp111.add("Send log");
				temp222.add("sendlog");
			temp111.add("Switch remote server (start/stop)");
				temp222.add("switchremoteserver");
			temp111.add("Start remote server");
				temp222.add("startremoteserver");
			temp111.add("Stop remote server");
				temp222.add("stopremoteserver");
			temp111.add("Restart remote server");
				temp222.add("restartremoteserver");
			temp111.add("Switch all remote servers");
				temp222.add("switchallremoteservers");
			temp111.add("Start all remote servers");
				temp222.add("startallremoteservers");
			temp111.add("Stop all remote servers");
				temp222.add("stopallremoteservers");
			temp111.add("Restart all remote servers");
				temp222.add("restartallremoteservers");
			temp111.add("Send remote log");
				temp222.add("sendremotelog");
			temp111.add("Switch service (start/stop)");
				temp222.add("switchservice");
			temp111.add("Start service");
				temp222.add("startservice");
			temp111.add("Stop service");
				temp222.add("stopservice");
			temp111.add("Exit");
				temp222.add("exit");
		} catch(Exception e) {}
		actionLabels = temp111.toArray(new String[0]);
		actionCodes = temp222.toArray(new String[0]);
		
		mainlayout.addView(viewFactory.createSectionHeader(this, "Action"));
		actionSpinner = viewFactory.createSpinner(this, actionLabels);
		mainlayout.addView(actionSpinner);
		
		// Shows only the sections that the chosen action needs. Local single-server actions show
		// the server picker; every remote action shows the device spinner; the four single
		// remote-server actions also show the remote server picker.
		actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onNothingSelected(AdapterView<?> arg0) { }
			@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// the first selection event comes from the initial setup
				try {
					// Because this first event is skipped, the sections stay hidden behind
					// "Loading" until updateServerViews sets them from doWhat.
					if (spinnerSkipCount==0) { spinnerSkipCount++; return; }
				} catch(Exception e) { }
				
				try {
					localServersLayout.setVisibility(View.GONE);
					remoteLayout.setVisibility(View.GONE);
					remoteServersLayout.setVisibility(View.GONE);
					
					// pos is the spinner index, which matches actionCodes because both arrays were
					// built from the same lists.
					String acc = actionCodes[pos];
					if (acc.equals("switchserver") || acc.equals("startserver") || acc.equals("stopserver") || acc.equals("restartserver")) {
						localServersLayout.setVisibility(View.VISIBLE);
					}
					else if (acc.equals("switchremoteserver") || acc.equals("startremoteserver") || acc.equals("stopremoteserver") || acc.equals("restartremoteserver") || 
							 acc.equals("switchallremoteservers") || acc.equals("startallremoteservers") || acc.equals("stopallremoteservers") || acc.equals("restartallremoteservers") || 
							 acc.equals("sendremotelog")) {
						remoteLayout.setVisibility(View.VISIBLE);
						if (acc.equals("switchremoteserver") || acc.equals("startremoteserver") || acc.equals("stopremoteserver") || acc.equals("restartremoteserver"))
							remoteServersLayout.setVisibility(View.VISIBLE);
					}
					
				} catch(Exception e) { }
			}
		});
		
		// Preselects the saved action. An unknown code leaves the spinner at index 0, while doWhat
		// keeps the unknown value.
		try {
			for (int i=0; i<actionCodes.length; i++) {
				if (actionCodes[i].equals(doWhat)) {
					actionSpinner.setSelection(i);
					break;
				}
			}
		} catch(Exception e) { }
		
		
		// The loading text stays visible until updateServerViews hides it after the service
		// connects.
		loadingLayout.addView(viewFactory.createSpacer(this));
		loadingLayout.addView(viewFactory.createTextView(this, "Loading"));
		mainlayout.addView(loadingLayout);
		
		localServersLayout.addView(viewFactory.createSpacer(this));
		localServersLayout.addView(viewFactory.createSectionHeader(this, "Servers"));
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflates a row holding a text and a button. The text shows how many local servers are
		// ticked; the button opens the local chooser.
		View tempView222 = layoutInflater.inflate(com.seldetra.serversultimatepro.R.layout.part_textviewbutton1, localServersLayout, false);
		localSelectedText = (TextView) tempView222.findViewById(com.seldetra.serversultimatepro.R.id.TextView01);
		localSelectedText.setText("Selected: " + localServerIds.size());
		Button localSelectButton = ((Button) tempView222.findViewById(com.seldetra.serversultimatepro.R.id.Button01));
		localSelectButton.setText("Select");
		localSelectButton.setOnClickListener(new LocalSelectListener());
		localServersLayout.addView(tempView222);
		mainlayout.addView(localServersLayout);
		localServersLayout.setVisibility(View.GONE);
		
		
		remoteLayout.addView(viewFactory.createSpacer(this));
		remoteLayout.addView(viewFactory.createSectionHeader(this, "Remote server"));
		// Left empty here and filled by updateServerViews once the service's remote-server list is
		// available.
		remoteSpinner = new Spinner(this); 
		remoteLayout.addView(remoteSpinner);
		mainlayout.addView(remoteLayout);
		remoteLayout.setVisibility(View.GONE);
		
		remoteServersLayout.addView(viewFactory.createSpacer(this));
		remoteServersLayout.addView(viewFactory.createSectionHeader(this, "Servers"));
		View tempView333 = layoutInflater.inflate(com.seldetra.serversultimatepro.R.layout.part_textviewbutton1, remoteServersLayout, false);
		remoteSelectedText = (TextView) tempView333.findViewById(com.seldetra.serversultimatepro.R.id.TextView01);
		remoteSelectedText.setText("Selected: " + remoteServerIds.size());
		Button remoteSelectButton = ((Button) tempView333.findViewById(com.seldetra.serversultimatepro.R.id.Button01));
		remoteSelectButton.setText("Select");
		remoteSelectButton.setOnClickListener(new RemoteSelectListener());
		remoteServersLayout.addView(tempView333);
		// The remote server picker sits inside remoteLayout, so hiding remoteLayout hides it too.
		remoteLayout.addView(remoteServersLayout);
		remoteServersLayout.setVisibility(View.GONE);
		
		
		setContentView(ll1);
		
		// Binding last means updateServerViews can find every layout and spinner it changes
		// already built.
		if (service==null)
			try { bindService(new Intent(this, serviceAll.class), serviceConnection, BIND_AUTO_CREATE); } catch (Exception e) { } catch (Error e) { }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unbinds on every pause. The catch absorbs the error that unbindService raises when the
		// connection is already unregistered.
		try { unbindService(serviceConnection); } catch (Exception e) { } catch (Error e) { }
	}
	@Override
	protected void onDestroy() {
		// Also unbinds here; if onPause already did it, the resulting exception is caught.
		try { unbindService(serviceConnection); } catch (Exception e) { } catch (Error e) { }
		super.onDestroy();
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	try {
    		if (!NetworkUtils.isServiceRunning(this))
    			try { startService(new Intent(this, serviceAll.class)); } catch (Exception e) { } catch (Error e) { }
    		// Rebinds only while service is null, which is set only by onServiceDisconnected.
    		if (service==null)
    			try { bindService(new Intent(this, serviceAll.class), serviceConnection, BIND_AUTO_CREATE); } catch (Exception e) { } catch (Error e) { }
    	} catch (Exception e) { } 
    }
    
    /**
     * Builds the remote-device spinner from service.remoteServers, preselects the saved device and
     * then shows the sections for doWhat. The sections are chosen the same way as in the spinner
     * listener, and the loading text is hidden in every branch.
     */
    public void updateServerViews() {
		// With no remote devices, remoteLayout is rebuilt to hold only a header and a hint. This
		// drops the spinner and the remote server picker from the layout.
		if (service.remoteServers.size()==0) {
			remoteLayout.removeAllViews();
			remoteServersLayout.removeAllViews();
			remoteLayout.addView(viewFactory.createSpacer(this));
			remoteLayout.addView(viewFactory.createSectionHeader(this, "Remote server"));
			remoteLayout.addView(viewFactory.createTextView(this, "No remote control servers found. You can go to Tools->Remote Control Client->Add to add new remote control servers. Make sure that on your destination device the remote control server is running."));
		}
    	
    	// Copies names and unique ids in list order. For example, devices [X, Y] give names
    	// {X.name, Y.name} and ids {X.id, Y.id}, so spinner position 1 maps to Y.
    	ArrayList<String> temp111 = new ArrayList<String>();    
    	ArrayList<String> temp222 = new ArrayList<String>();
    	for(DataSaveServers rs1:service.remoteServers) {
    		temp111.add(rs1.general_name);
    		temp222.add(rs1.general_uniqueid);
    	}
    	remoteServerNames = temp111.toArray(new String[0]);
    	remoteServerUniqueIds = temp222.toArray(new String[0]);
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, remoteServerNames);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	remoteSpinner.setAdapter(adapter);
    	// Selects the device whose unique id equals the saved remoteServerId; with no match the
    	// adapter's default first entry stays selected.
    	for (int i=0; i<remoteServerUniqueIds.length; i++) {
    		if (remoteServerUniqueIds[i].equals(remoteServerId)) {
    			remoteSpinner.setSelection(i);
    			break;
    		}
    	}
    	
		if (doWhat.equals("switchserver") || doWhat.equals("startserver") || doWhat.equals("stopserver") || doWhat.equals("restartserver")) {
			loadingLayout.setVisibility(View.GONE);
			localServersLayout.setVisibility(View.VISIBLE);
		}
		else if (doWhat.equals("switchremoteserver") || doWhat.equals("startremoteserver") || doWhat.equals("stopremoteserver") || doWhat.equals("restartremoteserver") || 
				 doWhat.equals("switchallremoteservers") || doWhat.equals("startallremoteservers") || doWhat.equals("stopallremoteservers") || doWhat.equals("restartallremoteservers") || 
				 doWhat.equals("sendremotelog")) {
			loadingLayout.setVisibility(View.GONE);
			remoteLayout.setVisibility(View.VISIBLE);
			if (doWhat.equals("switchremoteserver") || doWhat.equals("startremoteserver") || doWhat.equals("stopremoteserver") || doWhat.equals("restartremoteserver"))
				remoteServersLayout.setVisibility(View.VISIBLE);
		}
		else {
	    	// Actions with no server section, such as "sendlog" or "exit", only need the loading
	    	// text removed.
	    	loadingLayout.setVisibility(View.GONE);
		}
    }

	
	
	
    /**
     * Tick state handed to the multi-choice dialog, one entry per serverItems element.
     */
    boolean[] checked;
    /**
     * Indexes into serverItems of the ticked rows. Apply turns them into unique ids.
     */
    ArrayList<Integer> check12 = new ArrayList<Integer>();

    /**
     * One row of a chooser dialog: display name, unique id and whether it was ticked when the
     * dialog opened.
     */
    public class ServerItem {
    	String name  = "";
    	String uniqueId  = "";
    	boolean checked = false;
    	
    	public ServerItem(String name, String uniqueId, boolean checked) {
    		this.name 		= name;
    		this.uniqueId 	= uniqueId;
    		this.checked 	= checked;
    	}
    }
    
    ArrayList<ServerItem> serverItems = new ArrayList<ServerItem>();
    
    /**
     * Opens the local server chooser from service.servers, pre-ticking those whose ids are in
     * localServerIds.
     */
    final class LocalSelectListener implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
    		// Without a bound service there is no server list, so the click is ignored.
    		if(service==null) return;
    		
    		if(service.servers.size()==0) {
    			NetworkUtils.showAlert(viewLocale.this, "Information", "No servers found.");
    			return;
    		}
    		
    		// serverItems and check12 are shared with the remote chooser, so they are cleared
    		// before this run refills them.
    		serverItems.clear();
    		check12.clear();
    		
    		// Marks each server as ticked when its unique id appears in localServerIds. Ids saved
    		// earlier for servers no longer in the list are dropped once Apply runs.
    		for (DataSaveServers server1:service.servers) {
    			boolean checked1 = false;
    			for (String server11:localServerIds)
    				if (server11.equals(server1.general_uniqueid))
    					{ checked1 = true; break; }
    			serverItems.add(new ServerItem(server1.general_name, server1.general_uniqueid, checked1));
    		}
			
			// checked is sized and filled from serverItems, so dialog row index equals serverItems
			// index.
			checked = new boolean[serverItems.size()];
		    
			ArrayList<String> temp111 = new ArrayList<String>();

			int sc1=0;
			for (ServerItem server:serverItems) {
				checked[sc1] = server.checked;
				temp111.add(server.name);
				sc1++;
			}
			
		    // check12 was just cleared, so this loop collects each pre-ticked index once, in
		    // ascending order. The cast to Object on remove deletes the Integer value rather than
		    // the element at position sc.
		    for (int sc=0; sc<checked.length; sc++) {
		        if(check12.contains(sc)) check12.remove((Object)sc);        
		        if(checked[sc]) check12.add(sc);
		    }
		    
		    // For example, servers [A, B, C] with B saved give checked {false, true, false} and
		    // check12 [1]. Ticking C makes check12 [1, 2], and Apply stores the ids of B and C and
		    // shows "Selected: 2".
		    AlertDialog.Builder builder = new AlertDialog.Builder(viewLocale.this);
		    builder
		        .setTitle("Servers")
		        .setMultiChoiceItems(temp111.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
		                // Removing before a conditional add keeps each index at most once,
		                // whatever order the taps come in.
		                if(check12.contains(whichButton)) {
		                    check12.remove((Object)whichButton);
		                }         
		                if(isChecked) check12.add(whichButton);
		            }
		        })
		        .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
		            // Replaces localServerIds with the ids behind the ticked indexes; Cancel
		            // leaves it unchanged.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	localServerIds.clear();
		            	for(int is:check12)
		            		localServerIds.add(serverItems.get(is).uniqueId);
		            	
		            	localSelectedText.setText("Selected: " + localServerIds.size());
		            }
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) { }
		        });
		    builder.create();
		    try { builder.show(); } catch(Exception e) { }
		    	
    	}
    }
    
    /**
     * Fetches the server list of the remote device currently chosen in remoteSpinner, then shows
     * the chooser.
     */
    final class RemoteSelectListener implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
    		if (service==null) return;
    		serverItems.clear();
    		check12.clear();
    		// The spinner position indexes service.remoteServers directly, because
    		// updateServerViews built the spinner in that list's order.
    		loadRemoteServers(service.remoteServers.get(remoteSpinner.getSelectedItemPosition()));
    	}
    }
    
    
    Thread loaderThread = null;
    
    /**
     * The device being queried. The worker thread reads this field, not the method argument.
     */
    DataSaveServers remoteServer = null;
    ArrayList<DataSaveServers> remoteServerList = null;
    /**
     * Shows progress and starts a worker thread that downloads and deserializes the device's
     * server list. Every outcome goes back to the UI thread, either to the chooser or to an alert,
     * and hides the progress dialog.
     */
    public void loadRemoteServers(DataSaveServers server) {
    	remoteServer = server;
    	showProgress();
    	loaderThread = new Thread(new Runnable() {
    		public void run() {
    			try {
    				// Builds an HTTP GET to the device's port1 under /servers/download/.
    				// Credentials are passed as URL-encoded query parameters, so characters such
    				// as & or spaces in them do not break the query.
    				String tempurl999 = "http://"+remoteServer.general_ip+":"+remoteServer.general_port1+"/servers/download/?action=allservers&username="+URLEncoder.encode(remoteServer.general_username, "UTF-8")+"&password="+URLEncoder.encode(remoteServer.general_password, "UTF-8")+"&conntype=app";
    				URL url = new URL(tempurl999);
    				// Probes the connection first, so an unreachable device gets its own message
    				// instead of the generic invalid-data one.
    				try { url.openConnection().connect(); }
    				catch (Exception e1) {
    					runOnUiThread(new Runnable() {
    						public void run() { 
    							try {
    								hideProgress();
    								NetworkUtils.showAlert(viewLocale.this, "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
    							} catch(Exception e) { }
    						}
    					});
    					return;
    				}
    					
    				InputStream input1 = new BufferedInputStream(url.openStream());
    				ByteArrayOutputStream output1 = new ByteArrayOutputStream();
    				
    				// Reads the response in 1024-byte chunks until end of stream, buffering it all
    				// in memory before deserializing.
    				byte data[] = new byte[1024];
		            int count;
		            try {
		            	while ((count = input1.read(data)) != -1)
		            		output1.write(data, 0, count);
		            } finally {
		            	input1.close();
		            }

		            output1.flush();
		            byte[] totalbyte = output1.toByteArray();
		            
		            input1.close();
		            output1.close();
		            
    				Object deserialized = DataSaveUtils.deserialize(totalbyte);
    				// Accepts only an ArrayList that is empty or whose first element is a
    				// DataSaveServers. Only the first element is checked before the cast.
    				if(deserialized instanceof ArrayList<?>&&(((ArrayList<?>)deserialized).size()==0||((ArrayList<?>)deserialized).get(0) instanceof DataSaveServers)){
    					remoteServerList = (ArrayList<DataSaveServers>)deserialized;
    					// The chooser must run on the UI thread because it builds a dialog.
    					runOnUiThread(new Runnable() {
    						public void run() {
    							try {
		    						showServerChooser(remoteServerList);
		    						hideProgress();
	        					} catch(Exception e) { }
    						}
    					});
    				} else {
    					runOnUiThread(new Runnable() {
    						public void run() {
    							try {
        							hideProgress();
        							NetworkUtils.showAlert(viewLocale.this, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
        						} catch(Exception e) { }
    						}
    					});
    				}
    				
    			} catch (final Exception e) {
    				// Any failure in building the URL, reading or deserializing ends here with the
    				// invalid-data alert.
    				try {
    					runOnUiThread(new Runnable() {
    						public void run() { 
    							try {
    								hideProgress();
    								NetworkUtils.showAlert(viewLocale.this, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
    							} catch(Exception e) { }
    						}
    					});
    				} catch(Exception er) { } catch(Error err) { }
    			}
    		}
    	});
    	loaderThread.start();
    }
    
    /**
     * Fills serverItems from the downloaded list, pre-ticking those whose ids are in
     * remoteServerIds, then shows the shared multi-choice dialog. It relies on
     * RemoteSelectListener having cleared serverItems and check12.
     */
    public void showServerChooser(ArrayList<DataSaveServers> servers) {
    	remoteServerList = servers;
    	// An empty list only shows an alert; the caller still hides the progress dialog
    	// afterwards.
    	if(remoteServerList.size()==0) {
			NetworkUtils.showAlert(viewLocale.this, "Information", "No remote servers found.");
			return;
		}
    	
    	for(DataSaveServers remoteServer12:remoteServerList) {
			boolean in2 = false;
			for(String server12:remoteServerIds)
				if(server12.equals(remoteServer12.general_uniqueid)) {
					in2 = true;
					break;
				}
			
			serverItems.add(new ServerItem(remoteServer12.general_name, remoteServer12.general_uniqueid, in2));
		}
		
		checked = new boolean[serverItems.size()];
	    
		ArrayList<String> temp111 = new ArrayList<String>();

		int sc1=0;
		for (ServerItem server:serverItems) {
			checked[sc1] = server.checked;
			temp111.add(server.name);
			sc1++;
		}
		
	    // Same collection step as the local chooser: ascending indexes of pre-ticked rows, each
	    // once.
	    for (int sc=0; sc<checked.length; sc++) {
	        if(check12.contains(sc)) check12.remove((Object)sc);        
	        if(checked[sc]) check12.add(sc);
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(viewLocale.this);
	    builder
	        .setTitle("Servers")
	        .setMultiChoiceItems(temp111.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
	                if(check12.contains(whichButton)) {
	                    check12.remove((Object)whichButton);
	                }         
	                if(isChecked) check12.add(whichButton);
	            }
	        })
	        .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
	            // Replaces remoteServerIds with the ids of the ticked rows and updates the count
	            // shown beside the Select button.
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	remoteServerIds.clear();
	            	for(int is:check12)
	            		remoteServerIds.add(serverItems.get(is).uniqueId);
	            	
	            	remoteSelectedText.setText("Selected: " + remoteServerIds.size());
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) { }
	        });
	    builder.create();
	    try { builder.show(); } catch(Exception e) { }
    }
    
    public void showProgress() {
        try { progressHelper.showDialog(); } catch(Exception e) { }
    }
    public void hideProgress() { 
    	try { progressHelper.hideDialog(); progressHelper.dismissDialog(); } catch(Exception e) { }
    }
	
    
    /**
     * Leaving with Back returns RESULT_CANCELED, so the launching app keeps its previous settings.
     */
    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
    
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// onPrepareOptionsMenu calls this method each time the menu is prepared. Removing ids
			// 1 and 2 first stops Save and Cancel from being added again.
			menu.removeItem(1);
			menu.removeItem(2);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Save").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_accept_dark), 5);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE, "Cancel").setIcon(com.seldetra.serversultimatepro.R.drawable.icon_menu_cancel_dark), 5);
		} catch(Exception e) { }
        
        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(menu);
    }
	
	/**
	 * Home and Cancel (id 2) return RESULT_CANCELED. Save (id 1) checks the selections, builds the
	 * result bundle and returns RESULT_OK.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		try {
		    final int id = item.getItemId();
		    if (id == android.R.id.home) {
		    	
		    	setResult(RESULT_CANCELED);
				finish();
		    	
		    	return true;
		    } else if (id==1) {
		    	// Reads the chosen action from the spinner, not from doWhat, so the current
		    	// selection is what gets saved.
		    	String a = actionCodes[actionSpinner.getSelectedItemPosition()];
		    	
		    	String b1 = "";
		    	// b1 stays empty when no remote devices exist, which fails the remote-device check
		    	// below.
		    	if (remoteServerUniqueIds.length>0) b1 = remoteServerUniqueIds[remoteSpinner.getSelectedItemPosition()];
		    
		    	// Keys match the ones onCreate reads, so a saved bundle reopens with the same
		    	// choices.
		    	final Bundle result = new Bundle();
		        result.putInt("CUSTOM_VERSION", 1);

		        if (actionCodes.length>0)
		            result.putString("SETT_DOWHAT", actionCodes[actionSpinner.getSelectedItemPosition()]);
		        result.putStringArrayList("SETT_LOCALSERVERS_SERVERS", localServerIds);
		        
		        // The remote device id is stored only when the spinner has entries; otherwise the
		        // key is left out and onCreate falls back to an empty id.
		        if (remoteServerUniqueIds.length>0)
		        	result.putString("SETT_REMOTESERVERS_SERVER_REMOTE", remoteServerUniqueIds[remoteSpinner.getSelectedItemPosition()]);
		        result.putStringArrayList("SETT_REMOTESERVERS_SERVERS", remoteServerIds);

		        final Intent intent = new Intent();
		        
		        intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", result);
		        
		        // Validation returns true without finishing, so the activity stays open after the
		        // alert. Blurb example: "Start server" with two servers gives "Start
		        // server\nSelected: 2".
		        if (a.equals("switchserver") || a.equals("startserver") || a.equals("stopserver") || a.equals("restartserver")) {
		        	if (localServerIds.size()==0) {
		        		NetworkUtils.showAlert(viewLocale.this, "Information", "You need to select at least one server.");
						return true;
		        	} else {
		        		intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionLabels[actionSpinner.getSelectedItemPosition()]+"\nSelected: "+localServerIds.size());
		        	}
		        } else if (a.equals("switchremoteserver") || a.equals("startremoteserver") || a.equals("stopremoteserver") || a.equals("restartremoteserver") || 
		        		   a.equals("switchallremoteservers") || a.equals("startallremoteservers") || a.equals("stopallremoteservers") || a.equals("restartallremoteservers") ||
		        		   a.equals("sendremotelog")) {
		        	// Every remote action needs a device. The four single-server remote actions
		        	// also need at least one ticked remote server.
		        	if (b1.equals("")) {
		        		NetworkUtils.showAlert(viewLocale.this, "Information", "You need to select a remote server. ");
						return true;
		        	} else if (a.equals("switchremoteserver") || a.equals("startremoteserver") || a.equals("stopremoteserver") || a.equals("restartremoteserver")) {
		        		if (remoteServerIds.size()==0) {
		        			NetworkUtils.showAlert(viewLocale.this, "Information", "You need to select at least one server.");
							return true;
		        		} else
		        			intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionLabels[actionSpinner.getSelectedItemPosition()]+"\nSelected: "+remoteServerIds.size());
		        	} else
		        		intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionLabels[actionSpinner.getSelectedItemPosition()]);
		        	
		        } else		        
		        	intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", actionLabels[actionSpinner.getSelectedItemPosition()]);
		        

		        // The result intent carries the settings bundle and a short blurb, both under the
		        // plug-in host's extra keys.
		        setResult(RESULT_OK, intent);
				finish();
				
		    	return true;
		    } else if (id==2) {
		    	setResult(RESULT_CANCELED);
				finish();
		    	return true;
		    }
		} catch(Exception e) {
			// Any exception while handling the item is logged, and the item then falls through to
			// the default handling below.
			Log.e("aa", "bb", e);
		}
        return super.onOptionsItemSelected(item);
    }

    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
