/*
 * Shows the log of a remote device in a scrollable list. refreshLog downloads the whole log over
 * HTTP from the host, port and credentials in connectServer, then deserializes it into logItems.
 * updateLogView then filters that list by server and search text on a worker thread and rebuilds
 * the TextViews on the UI thread. Two fields, refreshing and lastRefreshTime, are shared by the
 * menu, the optional Timer and the worker threads, and together they keep timer ticks from
 * stacking up. The refresh interval in seconds is stored under "remote_log_timer_refresh", where 0
 * means manual, and onCreate schedules the timer from it again. Clear, copy, email and search act
 * on the same data: logText for copy and email, and sendAction for clear.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RemoteControlLogFragment extends Fragment {

	String urlData = "";

	ServerBrowser dialogs = new ServerBrowser();
	ViewFactory viewFactory = new ViewFactory();

	PrefsStore prefs = null;

	DataSaveServers connectServer = null;
	DataSaveServers server = null;

	/**
	 * Plain-text copy of the lines currently shown, rebuilt by updateLogView with error lines
	 * wrapped in "**". The copy and email menu items send this text.
	 */
	String logText = "";
	boolean connected;
	/**
	 * Replaced as a whole by the fetch thread after each successful download; updateLogView copies
	 * it before iterating.
	 */
	public ArrayList<HashMap<String, String>> logItems = new ArrayList<HashMap<String, String>>();

	/**
	 * True from the start of a fetch until its result is rendered or fails. In timer mode,
	 * refreshLog returns early while it is set.
	 */
	boolean refreshing = false;
    /**
     * Millisecond time of the last fetch or render start or end; the one-second gate in refreshLog
     * compares against it.
     */
    long lastRefreshTime = 0;
	/**
	 * Stays null until a non-manual interval is chosen or restored from prefs.
	 */
	Timer refreshTimer = null;
	/**
	 * Used only for the first scheduling in onCreate; later rescheduling uses newRefreshTask,
	 * because a TimerTask that was scheduled once cannot be scheduled again.
	 */
	TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() { 
			// Timer callbacks run on the Timer's own thread, so refreshLog is moved onto the UI
			// thread, where it touches views and starts its own fetch thread.
			getActivity().runOnUiThread(new Runnable() {
	            public void run()
	            {
	            	if (logItems != null)
	            		refreshLog();
	            }
	        });
		}
	};

	/**
	 * Builds a fresh task each time the interval changes, since the previous task belonged to a
	 * cancelled Timer and cannot be rescheduled.
	 */
	private TimerTask newRefreshTask() {
		return new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (logItems != null)
							refreshLog();
					}
				});
			}
		};
	}

	LinearLayout logLayout = null;
	String errorMessage = "";
	String searchText = "";

	/**
	 * Called when a fetch or action starts and when it ends; both bodies are empty here.
	 */
	public void onRequestStarted() {	  }
	public void onRequestFinished() { }

	/**
	 * Stores the arguments under the keys onCreate reads back. dataSaveServers selects the server
	 * whose lines are shown, and null shows all servers. connectDataSaveServers supplies the host,
	 * port and credentials.
	 */
	static RemoteControlLogFragment newInstance(String url_data_string, DataSaveServers dataSaveServers, DataSaveServers connectDataSaveServers) {
		RemoteControlLogFragment f = new RemoteControlLogFragment();
		
        Bundle args = new Bundle();
        args.putSerializable("_DataSaveServers", dataSaveServers);
        args.putSerializable("_DataSaveServersConnectInfo", connectDataSaveServers);
        args.putString("_url_data_string", url_data_string);
        f.setArguments(args);
		
        return f;
    }
	
	@Override
	public void onDestroy() {
		// The catch also covers manual mode, where refreshTimer was never created and is still
		// null.
		try {
			refreshTimer.cancel();
		} catch (Exception e) {
        }
		super.onDestroy();
	}
	
	/**
	 * Item ids match those added in onCreateOptionsMenu: 13 clear, 14 refresh, 15 copy, 16 email,
	 * 17 interval, 18 search. Any exception is swallowed and the item still counts as handled.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
	    	if (item.getItemId() == android.R.id.home) {
	            getActivity().onBackPressed();
	        } else if (item.getItemId() == 15) {
				//copy data
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Before Honeycomb only the older text clipboard exists, so logText is set
					// directly instead of through a ClipData.
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
					clipboard.setText(logText);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("Log", logText);
					clipboard.setPrimaryClip(clip);
				}
				
				Toast.makeText(getActivity(), "Log has been copied to clipboard!", Toast.LENGTH_SHORT).show();
	        } else if (item.getItemId() == 16) {
				//send by email
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The recipient is left empty for the user to fill in; the subject is built from
				// the app label.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppLabel(getActivity(), "") + " - Log");
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						"\n\n" + logText);
				// The message/rfc822 type limits the chooser to apps that handle email messages.
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, "How to send"));
	        } else if (item.getItemId() == 17) {
	        	AlertDialog.Builder builder_single = new AlertDialog.Builder(getActivity());
		        // The chosen label is matched by string below, so labels in refreshOptions must
		        // equal those compared here.
		        builder_single.setItems(refreshOptions, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		try {
		        			// A cancelled Timer cannot be reused, so a new Timer and a new task
		        			// are created before scheduling again; manual mode leaves the new
		        			// timer unscheduled.
		        			refreshTimer.cancel();
		        		} catch (Exception e) {
		                }
						refreshTask = newRefreshTask();
							try { refreshTimer = new Timer(); } catch (Exception e) { }
		        		
						try {
							// Example: picking "5 sec" schedules the task with a first delay and
							// period of 5000 ms and stores 5, which onCreate turns back into the
							// same 5000 ms schedule.
							if (refreshOptions[which].equals("Manual")) {
								prefs.putInt("remote_log_timer_refresh", 0);
							} else if (refreshOptions[which].equals("1 sec")) {
								try { refreshTimer.scheduleAtFixedRate(refreshTask, 1000, 1000); } catch (Exception e) { }
								prefs.putInt("remote_log_timer_refresh", 1);
							} else if (refreshOptions[which].equals("2 sec")) {
								try { refreshTimer.scheduleAtFixedRate(refreshTask, 2000, 2000); } catch (Exception e) { }
								prefs.putInt("remote_log_timer_refresh", 2);
							} else if (refreshOptions[which].equals("5 sec")) {
								try { refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 5000); } catch (Exception e) { }
								prefs.putInt("remote_log_timer_refresh", 5);
							} else if (refreshOptions[which].equals("10 sec")) {
								try { refreshTimer.scheduleAtFixedRate(refreshTask, 10000, 10000); } catch (Exception e) { }
								prefs.putInt("remote_log_timer_refresh", 10);
							}

							// The toast reads the stored value back, so it reports the setting
							// actually saved. A value of 1 uses the singular "second".
							if (prefs.getInt("remote_log_timer_refresh", 0)!=0)
							{
								String second = "seconds";
								if (prefs.getInt("remote_log_timer_refresh", 0)==1)
									second = "second";

								Toast.makeText(getActivity(), "Refresh mode: " + prefs.getInt("remote_log_timer_refresh", 0) + " " + second, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "Refresh mode: manual", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) { }
		        	}
		        });
		        AlertDialog alert = builder_single.create();
		        alert.show();
	        } else if (item.getItemId() == 14) {
	        	refreshLog();
	        } else if (item.getItemId() == 13) {
	        	clearLog();
	        }  else if (item.getItemId() == 18) {
	        	// The dialog is prefilled with the current filter, and the typed text is read from
	        	// dialogs.inputField when Search is pressed.
	        	AlertDialog.Builder dialog = dialogs.createTextDialog(getActivity(), "Search for", searchText);
				dialog.setPositiveButton("Search", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						searchText = dialogs.inputField.getText().toString();
						// An empty search string turns filtering off; updateLogView reads
						// searchText on its worker thread.
						updateLogView();
						// The subtitle shows the active search, or otherwise the connected
						// server's name.
						if (searchText.equals(""))
							if (connectServer!=null)
								((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(RemoteControlLogFragment.this) + connectServer.general_name);
							else
								((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
						else
							((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(RemoteControlLogFragment.this) + "Searching: " + searchText);
						NetworkUtils.showAlert(getActivity(), "Information", "If you want disable the search fill in an empty value on the search for popup.");
					}
				});
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	}
				});
				dialog.show();
	        } else {
	    		return super.onOptionsItemSelected(item);
	        }
        } catch (Exception e) {
        	 
        }
        return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        try
        {
        	if (getArguments()!=null) {
        		// Reads the same keys newInstance wrote; a missing bundle leaves the field
        		// defaults in place.
        		connectServer = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
        		server = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
        		urlData = getArguments().getString("_url_data_string");
        	}
        } catch (Exception e) { }

	    try {
	    	if (server==null)
    			server = null;
    		
	    	// An empty DataSaveServers keeps later reads of connectServer fields from hitting
	    	// null; server is left null, which means every server's lines.
	    	if (connectServer==null)
	    		connectServer = new DataSaveServers();
	    	
	    	if (urlData==null)
	    		urlData= "";
    		
			prefs = new PrefsStore(getActivity());

			// The title is set only when the activity has no view with id fragment_right.
			if (((AppCompatActivity)getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right)==null) { ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Log"); }
			if (connectServer!=null)
				((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(RemoteControlLogFragment.this) + connectServer.general_name);

			setHasOptionsMenu(true);
			
			lastRefreshTime = 0;
	   		refreshing = false;
			// Restores the saved interval. Example: a stored 10 gives a first delay and period of
			// 10 * 1000 = 10000 ms on the original refreshTask.
			if (prefs.getInt("remote_log_timer_refresh", 0)!=0)
			{
				try { if (refreshTimer!=null) refreshTimer.cancel(); } catch (Exception e) { }
				if (refreshTimer==null)
					try { refreshTimer = new Timer(); } catch (Exception e) { }
				try { refreshTimer.scheduleAtFixedRate(refreshTask, prefs.getInt("remote_log_timer_refresh", 0) * 1000, prefs.getInt("remote_log_timer_refresh", 0) * 1000); } catch (Exception e) { }

				String second = "seconds";
				if (prefs.getInt("remote_log_timer_refresh", 0)==1)
					second = "second";

				Toast.makeText(getActivity(), "Refresh mode: " + prefs.getInt("remote_log_timer_refresh", 0) + " " + second, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "Refresh mode: manual", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

        }
	}


	/**
	 * Asks the remote server to clear its log (action "clearall", empty server id); sendAction
	 * refreshes the view afterwards.
	 */
	public void clearLog()
	{
		sendAction("clearall", "");
	}

	public void refreshLog()
	{
		// Example: in 5-second timer mode with the last refresh at 10000 ms, a tick at 10500 ms is
		// skipped. In manual mode, each call fetches.
		long currentTime = new Date().getTime();
		// skip while a refresh is running or the last one was less than a second ago, unless in manual mode
		if ((refreshing==true || currentTime-lastRefreshTime<1000) && prefs.getInt("remote_log_timer_refresh", 0)!=0)
			return;
		// Both flags are set before the thread starts, so a timer tick arriving meanwhile is
		// skipped.
		refreshing = true;
		lastRefreshTime = new Date().getTime();
		
		onRequestStarted();
		fetchThread = new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
		    		// Requests the whole log (action=alllog) with the username and password
		    		// URL-encoded as UTF-8.
		    		String url = "http://" + connectServer.general_ip + ":" + connectServer.general_port1 + "/log/download/?action=alllog&username=" + URLEncoder.encode(connectServer.general_username, "UTF-8") + "&password=" + URLEncoder.encode(connectServer.general_password, "UTF-8") + "&conntype=app";

					URL u = new URL(url);
					
					try {
						// Connects first to tell an unreachable server apart from bad data; on
						// failure it shows the connection alert and frees the gate.
						u.openConnection().connect();
			    	} catch(Exception e) {
			    		getActivity().runOnUiThread(new Runnable() {
				            public void run()
				            {
				            	try {
					        		connected = false;
									onRequestFinished();
									NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
				            	} catch (Exception e) { }
				            }
				        });
						// Both flags are reset here on the fetch thread, because no rendering
						// follows.
						refreshing = false;
						lastRefreshTime = new Date().getTime();
			    		return;
			    	}
					
					// The whole response is read into memory in 1024-byte chunks before
					// deserializing.
					InputStream in_s = new BufferedInputStream(u.openStream());
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					
			        byte[] buffer = new byte[1024];
			        int len;
			        try {
			        while ((len = in_s.read(buffer)) != -1) {
			            byteArrayOutputStream.write(buffer, 0, len);
			        }
			        } finally { in_s.close(); }
			        byteArrayOutputStream.flush();
			        byte[] bytes = byteArrayOutputStream.toByteArray();
			        
			        in_s.close();
			        byteArrayOutputStream.close();
			        
			        // The result is accepted when it is an ArrayList that is empty or whose first
			        // element is a HashMap; later elements are not checked.
			        Object test = DataSaveUtils.deserialize(bytes);
	    			if (test instanceof ArrayList && (((ArrayList<HashMap<String, String>>) test).size()==0 || ((ArrayList<HashMap<String, String>>) test).get(0) instanceof HashMap))
	    			{
	    				// The new list is assigned on this thread and then rendered by
	    				// updateLogView through the UI thread.
	    				logItems = (ArrayList<HashMap<String, String>>) test;
	    				
	    				getActivity().runOnUiThread(new Runnable() {
				            public void run()
				            {
				            	try {
					        		connected = true;
									onRequestFinished();
									updateLogView();
					        	} catch (Exception e) { }
				            	refreshing = false;
								lastRefreshTime = new Date().getTime();
				            }
				        });		    				
	    			} else {
	    				// The server answered but with unusable data, so connected stays true
	    				// while the error alert is shown.
	    				getActivity().runOnUiThread(new Runnable() {
				            public void run()
				            {
				            	try {
					        		connected = true;
									onRequestFinished();
									NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
					        	} catch (Exception e) { }
				            }
				        });
	    				refreshing = false;
	    				lastRefreshTime = new Date().getTime();
	    			}
				} catch (Exception e) {
					// Catches URL, stream and deserialize errors; the inner try also guards the UI
					// hop when the fragment is no longer attached.
					try {
						getActivity().runOnUiThread(new Runnable() {
				            public void run()
				            {												
				            	try {
				            		onRequestFinished();
									NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
				            	} catch (Exception e) { }
				            }
				        });
					} catch (Exception e1) {	}
					refreshing = false;
					lastRefreshTime = new Date().getTime();
				}
			}
		});
		fetchThread.start();
	}

	/**
	 * Holds the latest render worker; each updateLogView call replaces it.
	 */
	Thread processThread = null;
	/**
	 * The filtered lines, with error lines prefixed "err_". The worker fills the list and the UI
	 * runnable reads it, both while synchronized on the list.
	 */
	ArrayList<String> displayedLines = new ArrayList<String>();

	/**
	 * Builds logText and displayedLines on a worker thread, then replaces every view in logLayout
	 * on the UI thread. With no layout yet, it only frees the refresh gate.
	 */
	public void updateLogView()
	{
		if (logLayout==null) {
			refreshing = false;
			lastRefreshTime = new Date().getTime();
			return;
		}
		
		refreshing = true;
		lastRefreshTime = new Date().getTime();
		
		processThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Iterates over a copy so a new list assigned by the fetch thread does not
					// change this pass. The copy is reversed, so lines appear in the opposite
					// order to the server's list.
					ArrayList<HashMap<String, String>> logItemsR = new ArrayList<HashMap<String, String>>(logItems);
					Collections.reverse(logItemsR);
					
					// The list is cleared and refilled under the same lock the UI runnable takes,
					// so the UI never draws a half-built list.
					synchronized (displayedLines) {
					displayedLines.clear();
					logText = "";
					for (HashMap<String, String> oneLog : logItemsR) {
						// With a server selected, only entries whose server_uniqueid matches it
						// are kept; with server null, all entries pass.
						if (server==null || server.general_uniqueid.equals(oneLog.get("server_uniqueid"))) {
							// do nothing
						} else {
							continue;
						}
						
						long dataTime = 0;
						String from = "";
						String serveruniqueid = "";
						String servername = "";
						String servertype = "";
						String connectionip = "";
						String datatype = "";
						String datamessage = "";
						String datadate = "";
						
						// A time that is missing or does not parse stays 0 and is formatted as the
						// epoch.
						try { dataTime = Long.parseLong(oneLog.get("time")); } catch (Exception e) { }
						try { from = oneLog.get("from"); } catch (Exception e) { }
						try { serveruniqueid = oneLog.get("server_uniqueid"); } catch (Exception e) { }
						try { servername = oneLog.get("server_name"); } catch (Exception e) { }
						try { servertype = oneLog.get("server_type"); } catch (Exception e) { }
						try { connectionip = oneLog.get("connection_ip"); } catch (Exception e) { }
						try { datatype = oneLog.get("data_type"); } catch (Exception e) { }
						try { datamessage = oneLog.get("data_message"); } catch (Exception e) { }
						
						// Formats the time as yyyy-MM-dd HH:mm:ss in the device's default time
						// zone.
						datadate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dataTime);
						
						// The server name is added only when showing every server, giving lines
						// shaped like "<time> [name] - <ip> - <message>".
						if (server==null) {
							datadate = datadate + " [" + servername + "]";
						}
						
						if (!connectionip.equals(""))
							datadate = datadate + " - " + connectionip;
						
						String oneline = datadate + " - " + datamessage;

						// error lines are marked with an "err_" prefix
						if (datatype.equals("error") || datatype.equals("error_stop")) {
							oneline = "err_" + oneline;
						}
						
						// Three cases: with no search text, every line is kept. Otherwise a line
						// is kept if any raw field contains the text case-sensitively, or else if
						// the built line contains it ignoring case.
						if (searchText.equals(""))
						{
							if (oneline.startsWith("err_")) {
								// Drops the four-character "err_" prefix and marks the line with
								// "**" for the plain-text copy.
								String newtext = oneline.substring(4, oneline.length());
								logText += "**" + newtext + "**\n";
							} else {
								logText += oneline + "\n";
							}
							displayedLines.add(oneline);
						} else if (from.contains(searchText) || serveruniqueid.contains(searchText) || servername.contains(searchText) || servertype.contains(searchText) || connectionip.contains(searchText) || datatype.contains(searchText) || datamessage.contains(searchText)) {
							if (oneline.startsWith("err_")) {
								String newtext = oneline.substring(4, oneline.length());
								logText += "**" + newtext + "**\n";
							} else {
								logText += oneline + "\n";
							}
							displayedLines.add(oneline);	
						} else if (oneline.toLowerCase().contains(searchText.toLowerCase())) {
							if (oneline.startsWith("err_")) {
								String newtext = oneline.substring(4, oneline.length());
								logText += "**" + newtext + "**\n";
							} else {
								logText += oneline + "\n";
							}
							displayedLines.add(oneline);
						}
					}
					
					}
					// The flags are cleared at the end of the UI runnable even if building views
					// throws.
					try {
						getActivity().runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
				            public void run()
				            {
				            	try {
				            		logLayout.removeAllViews();
				            		
				            		synchronized (displayedLines) {
				            		// An empty filtered list shows a placeholder instead of a
				            		// blank area.
				            		if (displayedLines.size()==0) {
				    					TextView textview = viewFactory.createTextView(getActivity(), "No log items yet...");
				    					logLayout.addView(textview);
				            		} else {
										for (String oneline : displayedLines) {
					    					// The prefix selects error styling and is stripped
					    					// before display.
					    					if (oneline.startsWith("err_")) {
					    						TextView textview = viewFactory.createErrorText(getActivity(), oneline.substring(4, oneline.length()));

												// setTextIsSelectable exists only from Honeycomb on.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						    					    textview.setTextIsSelectable(true);
					    						logLayout.addView(textview);
					    					} else {
												TextView textview = viewFactory.createTextView(getActivity(), oneline);

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						    					    textview.setTextIsSelectable(true);
												logLayout.addView(textview);
											}
					    				}
				            		}
				            		}
				            	} catch (Exception e) { }
			    				refreshing = false;
			    				lastRefreshTime = new Date().getTime();
				            }
				        });
					} catch (Exception e) {   
						refreshing = false;
	    				lastRefreshTime = new Date().getTime();
					}
				} catch (Exception e) {   
					// On failure, the layout is replaced by a single line holding the exception
					// message.
					try {
						errorMessage = "Error: " + e.getMessage();
						getActivity().runOnUiThread(new Runnable() {
				            public void run() {
				            	try {
				            		logLayout.removeAllViews();
				            		logLayout.addView(viewFactory.createTextView(getActivity(), errorMessage));
				            	} catch (Exception e) { }
				            }
				        });
					} catch (Exception e1) { }
    				refreshing = false;
    				lastRefreshTime = new Date().getTime();
				}
			}
		});	
		processThread.start();
	}
	
	/**
	 * Only these three labels appear in the interval dialog; the handler maps them to 0, 5 and 10
	 * seconds.
	 */
	String[] refreshOptions = {"Manual", "5 sec", "10 sec"};

	/**
	 * Nests logLayout in a ScrollView in two vertical layouts. logLayout must exist before
	 * refreshLog runs, or updateLogView would skip rendering.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layoutBackground = viewFactory.createVerticalLayout(getActivity());
		LinearLayout layoutBase = viewFactory.createVerticalLayout(getActivity());

		try {
			ScrollView sclayout1 = viewFactory.createScrollView(getActivity());
			
			// 10dp padding on all sides of the log lines; the outer layout gets 5dp left and right
			// below.
			logLayout = viewFactory.createVerticalLayout(getActivity());
			logLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));
			sclayout1.addView(logLayout);
			layoutBase.addView(sclayout1);
			layoutBackground.addView(layoutBase);
			
			TextView textview = viewFactory.createTextView(getActivity(), "Loading...");
			logLayout.addView(textview);
			// The first fetch starts here and replaces the "Loading..." text once it is rendered.
			refreshLog();

			layoutBackground.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);
		} catch (Exception e) {
		}

		return layoutBackground;
	}

	/**
	 * The ids here are the ones onOptionsItemSelected dispatches on. Refresh and Clear go in the
	 * action bar if there is room; the rest lack IF_ROOM and stay in the overflow menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    { 
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Refresh").setIcon(R.drawable.icon_menu_refresh_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Clear").setIcon(R.drawable.icon_menu_discard_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 17, Menu.NONE, "Refresh timeout").setIcon(R.drawable.icon_menu_time_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 18, Menu.NONE, "Search").setIcon(R.drawable.icon_menu_search_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Holds the latest fetch thread; each refreshLog call replaces it.
     */
    Thread fetchThread = null;

	/**
	 * Name, server id and parsed reply are kept in fields because the action thread and its UI
	 * runnables read them.
	 */
	Thread actionThread = null;
	String actionName = "";
	String actionServerId = "";
	JSONObject actionResult = null;
	/**
	 * Posts one log action to the remote server and expects a JSON reply with "status" and
	 * "message". It shows the message, then calls refreshLog.
	 */
	public void sendAction(String name, String serverId)
	{
		onRequestStarted();
		actionName = name;
		actionServerId = serverId;
		
		actionThread = new Thread(new Runnable() {
            public void run() {
	    		try {
		    		// The action name and server id go into the query as given; only the
		    		// credentials are URL-encoded.
		    		String url = "http://" + connectServer.general_ip + ":" + connectServer.general_port1 + "/log/action/?action=" + actionName + "&serveruniqueid=" + actionServerId + "&username=" + URLEncoder.encode(connectServer.general_username, "UTF-8") + "&password=" + URLEncoder.encode(connectServer.general_password, "UTF-8") + "&conntype=app";
	    			
		    		// The request sends no body and no extra parameters; only the raw reply text
		    		// is used.
		    		LocationClient.ApiResponse response = LocationClient.requestPost(url,
		                    null,
		                    null,
		                    null);
	    				
    			    String data = response.getRawBody();
    			    // Reset first, so a reply that fails to parse leaves null and takes the error
    			    // branch below.
    			    actionResult = null;
	    			
    			    try {
    			    	actionResult = new JSONObject(data);
    			    } catch (Exception e) {	}

		    		// A reply that is not JSON counts as a connection problem: an alert is shown
		    		// and no refresh follows.
		    		if (actionResult==null) {
		    			getActivity().runOnUiThread(new Runnable() {
				            public void run() {
				            	try {
					        		connected = false;
									onRequestFinished();
									NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
				            	} catch (Exception e) { }
				            }
				        });
		    			return;
		    		}
		    		
		    		connected = true;
		    		// Both branches show the server's "message"; the status only picks the branch.
		    		if (actionResult.getString("status").equals("ok")) {
		    			getActivity().runOnUiThread(new Runnable() {
				            public void run() {
				            	try {
					            	Toast.makeText(getActivity(), actionResult.getString("message"), Toast.LENGTH_SHORT).show();
				            	} catch (Exception e) {	}
				            }
				        });

		    		} else {
		    			getActivity().runOnUiThread(new Runnable() {
				            public void run() {
				            	try {
					            	Toast.makeText(getActivity(), actionResult.getString("message"), Toast.LENGTH_SHORT).show();
				            	} catch (Exception e) {	}
				            }
				        });		    			
		    		}
		    		
		    		// The log is reloaded after each answered action, so a clear is visible at
		    		// once.
		    		getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			            	try {
			            		refreshLog();
			            	} catch (Exception e) {	}
			            }
			        });
		    	} catch (Exception e) {
		    		// Reached when, for example, the reply lacks "status" and getString throws.
		    		getActivity().runOnUiThread(new Runnable() {
			            public void run() {												
			            	try {
			            		onRequestFinished();
								NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
			            	} catch (Exception e) {	}
			            }
			        });
		    	}
			}
	    });
		actionThread.start();
	}
}
