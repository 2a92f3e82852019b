/*
 * Measures download speed from a URL: the form takes a URL and an update threshold in
 * milliseconds, validateAndStart swaps the form for a progress area, and startDownload reads the
 * response byte by byte on a worker thread. The worker reports through postMessage, which hands
 * each line to messageHandler on the UI thread. The handler shows a live status line and a log
 * with the newest lines first in outputLayout, and outputText keeps that log for the copy and
 * email actions. The running flag and the visibility of formLayout together choose the menu items
 * and what going back does. Saved profiles holding a URL and threshold, filtered by profileType,
 * are listed, loaded, saved and removed through DataSaveUtils.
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

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class viewNetworkSpeed extends AppCompatActivity {

	LinearLayout profilesLayout;
	LinearLayout formLayout;
	LinearLayout progressLayout;
	LinearLayout outputLayout;
	Button saveButton;
	Button removeButton;
	EditText profileNameInput;
	Spinner profileSpinner;
	/**
	 * Parallel arrays rebuilt by refreshProfiles, where each spinner position indexes both;
	 * position 0 is always the "--Select--" entry with an empty id.
	 */
	String[] profileNames;
	String[] profileIds;
	/**
	 * Holds every stored profile of every type, as loaded. Only entries whose general_profiletype
	 * matches profileType are shown, but the whole list is written back on save or remove, so
	 * profiles of other types are kept.
	 */
	ArrayList<DataSaveProfiles> profiles;

	EditText urlEdit;
	EditText thresholdEdit;

	ViewFactory viewFactory = new ViewFactory();

	/**
	 * Set when binding completes and cleared on disconnect; onCreate and onResume bind only while
	 * it is null.
	 */
	serviceAll service = null;

	DataSaveSettings settings = null;

	/**
	 * True from validateAndStart until stopDownload or an error. It selects the Stop menu item,
	 * makes going back ask for confirmation, and at the end of a run chooses between "Done..." and
	 * "Stopped...".
	 */
	boolean running = false;
	/**
	 * Created lazily by messageHandler on the first status message, so it is null before the first
	 * run; the try in startDownload covers that.
	 */
	TextView statusView = null;

	/**
	 * Stored in general_profiletype so that this screen lists and matches only its own profiles.
	 */
	String profileType = "viewNetworkSpeed";

    ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,	IBinder binder) {
			service = ((serviceAll.LocalBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	Thread workerThread = null;
    /**
     * Built on the worker thread and read by the Runnable posted to the UI thread, so the text
     * survives the hop between threads.
     */
    String errorMessage = "";

    /**
     * Handles three cases: a running download asks before stopping, visible results return to the
     * form, and otherwise the activity finishes.
     */
    public void goBack() {
		if(running) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Stop");
			alertbox.setMessage("Are you sure you want to stop the request?");
			alertbox.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					stopDownload();
				}
			});
			alertbox.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertbox.setCancelable(true);
			alertbox.create().show();
		} else {
			// The form is hidden only while results are shown, so this branch brings the form back
			// and rebuilds the menu so that Start appears again.
			if(formLayout.getVisibility()==View.GONE)
			{
				progressLayout.setVisibility(View.GONE);
				formLayout.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
				getSupportActionBar().setSubtitle(null);
			} 
			else
				finish();
		}
	}
	
	/**
	 * Only checks that both fields are not blank. A threshold that fails to parse later falls back
	 * to 300 ms inside the worker.
	 */
	public void validateAndStart() {
		//validate
        if(urlEdit.getText().toString().trim().equals("")) {
			NetworkUtils.showAlert(this, "Error", "You need to enter a valid URL.");
			return;
		}
        if(thresholdEdit.getText().toString().trim().equals("")) {
			NetworkUtils.showAlert(this, "Error", "You need to enter a valid update threshold.");
			return;
		}
	
		// running is set before the menu is rebuilt, so onCreateOptionsMenu offers Stop rather
		// than Start.
		formLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		running = true;
		startDownload();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, and the theme is applied
		// before super.onCreate so that it takes effect for this activity.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		if (!NetworkUtils.isServiceRunning(this))
			startService(new Intent(this, serviceAll.class));
		// Settings come from the launching intent first; a saved instance state then replaces
		// them, and if both are missing or fail a fresh default is used.
		try {
			if (getIntent().getExtras() != null)
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
		} catch (Exception e) {}
		try {if (savedInstanceState != null)
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
		} catch (Exception e) {}
		if (settings == null) 
			settings = new DataSaveSettings();
		
		if (service==null) {
				try {
					bindService(new Intent(viewNetworkSpeed.this, serviceAll.class),
						serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
				} catch (Error e) { }
		}
			
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(viewNetworkSpeed.this) + "Network speed");
        getSupportActionBar().setSubtitle(null);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The view tree runs ll, then rl, then scroll, then layout. layout holds formLayout and
		// progressLayout, only one of which is visible at a time, and progressLayout hosts
		// outputLayout, where messageHandler adds its views.
		LinearLayout rl = viewFactory.createVerticalLayout(this);
		ScrollView scroll = viewFactory.createScrollView(this);
		LinearLayout layout = viewFactory.createVerticalLayout(this);

        layout.setPadding(NetworkUtils.dpToPx(viewNetworkSpeed.this, 10), 0, NetworkUtils.dpToPx(viewNetworkSpeed.this, 10), 0);
        scroll.addView(layout);

		rl.addView(scroll);
		
		LinearLayout ll = viewFactory.createVerticalLayout(this);
		ll.addView(rl);
		profilesLayout = viewFactory.createVerticalLayout(this);
		formLayout = viewFactory.createVerticalLayout(this);
		progressLayout = viewFactory.createVerticalLayout(this);
		outputLayout = viewFactory.createVerticalLayout(this);

		formLayout.addView(profilesLayout);
		formLayout.addView(viewFactory.createSpacer(this));

		formLayout.addView(viewFactory.createSectionHeader(this, "URL"));
		urlEdit = viewFactory.createEditText(this, "");
		formLayout.addView(urlEdit);
		formLayout.addView(viewFactory.createSpacer(this));
		formLayout.addView(viewFactory.createSectionHeader(this, "Update threshold (ms)"));
        // Starts at 300 with the range 1 to 999999 passed to the factory.
        thresholdEdit = viewFactory.createRangeIntEdit(this, 300, 1, 999999);
        formLayout.addView(thresholdEdit);
        formLayout.addView(viewFactory.createSpacer(this));

		progressLayout.addView(outputLayout);
		layout.addView(formLayout);
		layout.addView(progressLayout);

		progressLayout.setVisibility(View.GONE);
		setContentView(ll);
		// Must come after urlEdit and thresholdEdit exist, because the spinner listener it
		// installs writes the chosen profile into them.
		refreshProfiles();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 13 Start, 14 Stop, 15 Copy and 16 Email are matched in onOptionsItemSelected.
		// invalidateOptionsMenu is called after each state change so that this method runs again.
		if(running) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Stop").setIcon(R.drawable.icon_menu_stop_dark), 5);
		} else if(formLayout.getVisibility()!=View.GONE)
        {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Start").setIcon(R.drawable.icon_menu_play_dark), 5);
		} else
		{
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), 5);
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		try {
			// unbindService throws when the connection is not bound, for example after onPause has
			// already unbound it, so both catches absorb that.
			unbindService(serviceConnection);
		} catch (Exception e)
		{} catch (Error e) { }
		if (workerThread != null)
			workerThread.interrupt();
		try {
			downloadStream.close();
		} catch (Exception e)
		{}
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 13) {
			validateAndStart();
		} else if (item.getItemId() == 14) {
			goBack();
		} else if (item.getItemId() == 15) {
			//copy
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(outputText);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Network Speed", outputText);
				clipboard.setPrimaryClip(clip);
			}
			try {
				Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
			} catch (Exception e)
			{}
		} else if (item.getItemId() == 16) {
			//email
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The recipient is left empty for the user to fill, and the body is the full log
				// after two blank lines.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Network Speed");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + outputText);
				emailIntent.setType("message/rfc822");
				
				startActivity(Intent.createChooser(emailIntent, "How to send"));
			} catch(Exception e) {
			}
		} else if (item.getItemId() == android.R.id.home) {
			goBack();
		} else {
            return super.onOptionsItemSelected(item);
        }
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		service = null;
		try{unbindService(serviceConnection);
		} catch (Exception e)
		{} catch (Error e) { }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if(!NetworkUtils.isServiceRunning(this))
				try {
					startService(new Intent(this, serviceAll.class));
				} catch(Exception e) {
				} catch(Error e) {  }
			if(service==null)
				try {
					bindService(new Intent(viewNetworkSpeed.this, serviceAll.class),
						serviceConnection, Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
				} catch (Error e) { }
		} catch (Exception e) {
		}
	}
	

	public void startDownload() {

		// Resets the saved log so that the first new line replaces whatever outputTextView still
		// shows.
		outputText = "";
		try {
			statusView.setText("");
		} catch (Exception e)
		{}
		workerThread = new Thread(new Runnable() {
			public void run() {
		        try {
		            running = true;

					// Parsed on the worker thread; a blank or non-numeric value keeps 300.
					int updateThreshold = 300;
					try {
						updateThreshold = Integer.parseInt(thresholdEdit.getText().toString().trim());
					} catch(Exception e) {	}

					postMessage("Requesting file ('" + urlEdit.getText().toString().trim() + "' - '" + updateThreshold + "')...", false);
					postMessage("", false);
		            
		            String urlString = urlEdit.getText().toString().trim();

					long serverResponseStartTime = System.currentTimeMillis();

		            URL url = new URL(urlString);
		            URLConnection urlConnection = url.openConnection();
		            urlConnection.setUseCaches(false);

					long serverResponseTime = System.currentTimeMillis() - serverResponseStartTime;

		            // Kept in a field so that stopDownload, running on the UI thread, can close it
		            // and end the read loop.
		            final InputStream stream = urlConnection.getInputStream();
		            downloadStream = stream;
		            if (Thread.currentThread().isInterrupted())
		                stream.close();

		            int bytesRead = 0;
		            int bytesReadThreshold = 0;

		            long downloadStart = System.currentTimeMillis();
		            long lastEvalTime = System.currentTimeMillis();
		            long elapsedSinceEval = 0;

		            // Reads one byte per call. bytesRead totals the whole download, while
		            // bytesReadThreshold counts only the bytes since the last report.
		            while(stream.read() != -1) {
		                ++bytesRead;
		                ++bytesReadThreshold;

		                // elapsedSinceEval is updated after this check, so a report fires on the
		                // first byte read once the threshold has passed. Example: with a threshold
		                // of 300, reading 60000 bytes in 300 ms gives 200 bytes/ms, 200000
		                // bytes/s, then 1562.5 kbit/s.
		                if(elapsedSinceEval >= updateThreshold) {
		                	// we have at least waited the update threshold in ms - this
		                	// is the time to update the result view.
	                	
		                	SpeedResult speedResult = computeSpeed(elapsedSinceEval, bytesReadThreshold);

		                	postMessage(speedResult.kbitPerSecond + " kbit / second (" + bytesRead + " bytes)", true);

		                	lastEvalTime = System.currentTimeMillis();
		                	bytesReadThreshold = 0;
		                }
                    
		                elapsedSinceEval = System.currentTimeMillis() - lastEvalTime;
		            }

		            long downloadFinished = System.currentTimeMillis();
		            long downloadDuration = downloadFinished - downloadStart;

		            // Raises a download that finished within one millisecond to 1 ms, so that
		            // computeSpeed never divides by zero.
		            if(downloadDuration == 0) {
		                downloadDuration = 1;
		            }

		            SpeedResult speedResult = computeSpeed(downloadDuration, bytesRead);

					// An empty status line clears the live speed before the summary is appended to
					// the log.
					postMessage("", true);
		            postMessage("Total size: " + bytesRead + " bytes", false);
		            postMessage("Download time: " + downloadDuration + " ms", false);
		            postMessage("Average speed: " + speedResult.kbitPerSecond + " kbit / second", false);
		            postMessage("", false);
		            // running is still true here unless stopDownload cleared it while the stream
		            // was still ending normally.
		            if(running) {
						postMessage("Done...", false);
					} else {
						postMessage("Stopped...", false);
					}
		            
		            // stopDownload rebuilds the menu, so it is posted to the UI thread; the stream
		            // it closes has already finished.
		            runOnUiThread(new Runnable() {
						public void run() {
							stopDownload();
						}
					});
		            
		        } catch (Exception e) {
					// Any failure in opening, connecting or reading ends up here. running is
					// cleared before the error is logged, and the run is then stopped on the UI
					// thread.
					// A read ended by stopDownload is reported as a stop rather than an error.
					if (Thread.currentThread().isInterrupted()) {
						postMessage("", true);
						postMessage("Stopped...", false);
						return;
					}
					try {
		        		errorMessage = "Error: " + e.getMessage();
		        		runOnUiThread(new Runnable() {
							public void run() {
								try {
									running = false;
									postMessage(errorMessage, false);
									stopDownload();
			        			} catch (Exception e) {}						
							}
						});
					} catch (Exception e2) {}
		        }
			}
		});
		workerThread.start();
	}
	
	InputStream downloadStream = null;
	public void stopDownload() {
		running = false;
		if (workerThread != null)
			workerThread.interrupt();
		try {
			downloadStream.close();
		} catch (Exception e)
		{}
		invalidateOptionsMenu();
	}

	/**
	 * A mutable holder for the single computed rate.
	 */
	private static class SpeedResult {
        public double kbitPerSecond = 0;
    }

    // bytes per millisecond -> bytes per second -> kbit per second (8 / 1024)
    private SpeedResult computeSpeed(long downloadDuration, long bytesRead) {
        // Example: 10000 bytes over 500 ms gives 20 bytes/ms, then 20000 bytes/s, then 156.25
        // kbit/s. The final call always passes a duration of at least 1.
        SpeedResult speedResult = new SpeedResult();
        speedResult.kbitPerSecond = (double) bytesRead / downloadDuration * 1000;
        speedResult.kbitPerSecond *= 0.0078125;
        return speedResult;
    }
	/**
	 * The full log with the newest line first. It is built by messageHandler and read by the copy
	 * and email actions.
	 */
	String outputText = "";
	TextView outputTextView = null;
	/**
	 * A no-argument Handler uses the looper of the thread that constructs the activity, so
	 * messages sent by the worker are handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			try {
				// what 0 prepends a line to the log and creates its text view on first use; what 1
				// replaces the single status line.
				if (msg.what == 0) {
					Bundle b = msg.getData();
					String line = b.getString("_data");

					outputText = line + "\n" + outputText;

					if (outputTextView==null) {
						outputTextView = viewFactory.createTextView(viewNetworkSpeed.this, outputText);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
							outputTextView.setTextIsSelectable(true);
						outputLayout.addView(outputTextView);
					} else
						outputTextView.setText(outputText);
				} else if (msg.what == 1) {
					Bundle b = msg.getData();
					String status = b.getString("_data");
					
					if (statusView==null) {
						statusView = viewFactory.createTextView(viewNetworkSpeed.this, status);
						outputLayout.addView(statusView);
					} else
						statusView.setText(status);
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * isStatus chooses the message kind that messageHandler switches on. The method always returns
	 * false, and no caller here uses the result.
	 */
	public boolean postMessage(String text, boolean isStatus) {
		try {
			Message msg = new Message();
			if (isStatus) {
				msg.what = 1;
			} else {
				msg.what = 0;
			}
			Bundle b = new Bundle();
			b.putString("_data", text);
			msg.setData(b);
			messageHandler.sendMessage(msg);
		} catch (Exception e) {
			String everything = "Error 2: " + e.getMessage();
		}
		return false;
	}

	/**
	 * Rebuilds the whole profile section on every call: the spinner, the name input and both
	 * buttons. This replaces the fields that point to them, along with their listeners.
	 */
	public void refreshProfiles() {
		profilesLayout.removeAllViews();
		
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		names.add("--Select--");
		ids.add("");
		
		profiles = DataSaveUtils.loadProfiles(this);
		for(DataSaveProfiles item:profiles)
			if(item.general_profiletype.equals(profileType)) {
				names.add(item.general_name);
				ids.add(item.general_uniqueid);
			}
		
		profileNames = names.toArray(new String[0]);
		profileIds = ids.toArray(new String[0]);
		
		profilesLayout.addView(viewFactory.createSectionHeader(this, "Saved profiles"));
		profileSpinner = new Spinner(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profileNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(adapter);
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Choosing the placeholder only hides Remove; the form fields keep their current
				// values.
				if(profileIds[arg2].equals("")) {
					if(removeButton!=null)
						try {removeButton.setVisibility(View.GONE);	} catch (Exception e) {}
					return;
				}
				// Finds the profile by type and id, then copies its name, URL and threshold into
				// the form and shows Remove.
				for(DataSaveProfiles item:profiles)
					if(item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[arg2])) {
						DataSaveProfiles aData = item;
						
						try {profileNameInput.setText(aData.general_name); } catch (Exception e) {}
						try {removeButton.setVisibility(View.VISIBLE);	} catch (Exception e) {}
						
						urlEdit.setText(aData._networkspeed_url);
                        thresholdEdit.setText(""+aData._networkspeed_updatethreshold);
						
						break;
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}		
		});
		profilesLayout.addView(profileSpinner);
		
		// Selects the placeholder, which is index 0 as built above, so a refresh never leaves a
		// real profile chosen.
		for(int i=0;i<profileIds.length;i++) {
			if(profileIds[i].equals("")) {
				profileSpinner.setSelection(i);
				break;
			}
		}
		
		profileNameInput = viewFactory.createEditText(this, "");
		profilesLayout.addView(profileNameInput);
		
		RelativeLayout rl = viewFactory.createRelativeLayout(this);
		
		saveButton = viewFactory.createRelativeButton(this);
		saveButton.setText("Save current");
		saveButton.setOnClickListener(new SaveProfileListener());
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		saveButton.setLayoutParams(rp);

		removeButton = viewFactory.createRelativeButton(this);
		removeButton.setText("Remove");
		removeButton.setOnClickListener(new RemoveProfileListener());
		rp = (RelativeLayout.LayoutParams)removeButton.getLayoutParams();
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeButton.setLayoutParams(rp);
		
		rl.addView(saveButton);
		rl.addView(removeButton);
		
		profilesLayout.addView(rl);
		
		// Remove stays hidden until the spinner selects a real profile.
		removeButton.setVisibility(View.GONE);
	}

    final class SaveProfileListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Handles three cases: a blank name is refused; with no profile selected, a new
			// profile is added unless its name is taken; with a profile selected, the user chooses
			// between overwriting it and adding a new one.
			if(profileNameInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewNetworkSpeed.this, "Information", "You first need to enter a profile name above the button before you can continue.");
			} else if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
				boolean found = false;
				for(DataSaveProfiles item:profiles)
					if(item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameInput.getText().toString().trim()))
						found = true;

				if(found) {
					NetworkUtils.showAlert(viewNetworkSpeed.this, "Information", "There is already another profile with the same name.");
					return;
				}
				
				saveProfile();
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(viewNetworkSpeed.this);
				alertbox.setTitle("Overwrite");
				alertbox.setMessage("Do you want to overwrite the selected profile or do you want to add it as a new one.");
				alertbox.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String selectedId = profileIds[profileSpinner.getSelectedItemPosition()];
						for(DataSaveProfiles item:profiles)
							if(item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameInput.getText().toString().trim()) && !item.general_uniqueid.equals(selectedId)) {
								NetworkUtils.showAlert(viewNetworkSpeed.this, "Information", "There is already another profile with the same name.");
								return;
							}
						// Removes the selected entry from the in-memory list before saveProfile
						// runs, so its own name no longer counts as a duplicate. The replacement
						// is added with a freshly generated id.
						Iterator<DataSaveProfiles> iter = profiles.iterator();	  
						while(iter.hasNext()) {
							DataSaveProfiles item = iter.next();
							if(item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
								iter.remove();
						}
						saveProfile();
					}
				});
				alertbox.setNegativeButton("New", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Keeps the selected profile; saveProfile refuses the new one if its name
						// already exists for this type.
						saveProfile();
					}
				});
				alertbox.setCancelable(true);
				alertbox.create().show();
			}
		}
	}
    final class RemoveProfileListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides Remove and does nothing when the placeholder is selected.
			if(profileIds[profileSpinner.getSelectedItemPosition()].equals("")) {
				removeButton.setVisibility(View.GONE);
				return;
			}
				
			Iterator<DataSaveProfiles> iter = profiles.iterator();	  
			while(iter.hasNext()) {
				DataSaveProfiles item = iter.next();
				if(item.general_profiletype.equals(profileType) && item.general_uniqueid.equals(profileIds[profileSpinner.getSelectedItemPosition()]))
					iter.remove();
			}
			// Writes the whole list, then reloads it through refreshProfiles, which resets the
			// spinner to the placeholder.
			DataSaveUtils.saveProfiles(viewNetworkSpeed.this, profiles);
			refreshProfiles();
			try {
				Toast.makeText(viewNetworkSpeed.this, "Profile has been removed!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
		}
	}

	/**
	 * Refuses a name already used by a profile of this type. Otherwise it builds a new entry with
	 * ids from DataSaveUtils, persists the whole list and rebuilds the profile section.
	 */
	public void saveProfile() {
		//check
		boolean found = false;
		for(DataSaveProfiles item:profiles)
			if(item.general_profiletype.equals(profileType) && item.general_name.equals(profileNameInput.getText().toString().trim()))
                found = true;

		if(found) {
			NetworkUtils.showAlert(this, "Information", "There is already another profile with the same name.");
			return;
		}
		
		// Falls back to 300 ms when the field does not parse.
		int updateThreshold = 300;
		try {
			updateThreshold = Integer.parseInt(thresholdEdit.getText().toString());
		} catch(Exception e)
		{}

		DataSaveProfiles saveData = new DataSaveProfiles();
		saveData.general_profiletype = profileType;
		saveData.general_uniqueid = DataSaveUtils.generateProfileId(profiles);
		saveData.general_uniqueid_short = DataSaveUtils.generateProfileShortId(profiles);
		saveData.general_uniqueid_number = DataSaveUtils.nextProfileNumber(profiles);
		saveData.general_name = profileNameInput.getText().toString().trim();
		
		saveData._networkspeed_url = urlEdit.getText().toString().trim();
        saveData._networkspeed_updatethreshold = updateThreshold;
    
		profiles.add(saveData);
		DataSaveUtils.saveProfiles(this, profiles);

        refreshProfiles();
		try {
			// refreshProfiles replaced profileNameInput with a new empty field, so the saved name
			// is written back into it.
			profileNameInput.setText(saveData.general_name);
		} catch (Exception e)
		{}
		try {
			Toast.makeText(this, "Profile has been saved!", Toast.LENGTH_SHORT).show();
		} catch (Exception e)
		{}
	}
	
}
