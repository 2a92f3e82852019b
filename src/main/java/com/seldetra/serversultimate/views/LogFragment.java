/*
 * Shows the log kept by the background service as a scrollable list of lines. The list can be
 * narrowed to one server and to a search string. The fragment starts the service if it is not
 * running and binds to it in onStart and onResume. Every path that has the service (the connection
 * callback, resume, timer ticks and menu actions) calls refreshLog. refreshLog copies the
 * service's entries on a worker thread and rebuilds logItems and logText, then posts back to the
 * UI thread to replace the views in logContainer. A Timer driven by the stored "log_timer_refresh"
 * seconds can repeat refreshes, and menu items copy, email, clear, search or change that interval.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LogFragment extends Fragment {
    /**
     * Filled from the "_url_data_string" argument in onCreate and set to "" when that argument is
     * missing.
     */
    String urlData = "";

    /**
     * Builds the search prompt; the Search button handler reads this same instance's inputField,
     * so the dialog must come from this object.
     */
    ServerBrowser dialogs = new ServerBrowser();
    
    ViewFactory viewFactory = new ViewFactory();

    PrefsStore settings = null;
    
    /**
     * Set by serviceConnection when binding succeeds and cleared on disconnect; refreshLog returns
     * at once while this is null.
     */
    serviceAll service = null;

    /**
     * When non-null, only entries whose server_uniqueid equals its general_uniqueid are shown and
     * the server name column is left out; null shows every server.
     */
    DataSaveServers servers = null;

    /**
     * Plain-text copy of the visible lines, rebuilt on each refresh with the newest first and
     * error lines wrapped in "**"; the copy and email items send this text.
     */
    String logText = "";
    
    /**
     * Throttle state for refreshLog: set when a refresh starts, cleared with a new timestamp once
     * the worker thread has finished.
     */
    boolean refreshing = false;
    long lastRefreshTime = 0;
    Timer refreshTimer = null;

    /**
     * Timer callbacks run on the Timer's own thread, so the task posts to the UI thread before
     * touching service and the views.
     */
    TimerTask refreshTask = new TimerTask() {
        public void run() {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (service != null)
                        refreshLog();
                }
            });
        }
    };

    private TimerTask newRefreshTask() {
        return new TimerTask() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (service != null)
                            refreshLog();
                    }
                });
            }
        };
    }

    
    /**
     * Inner vertical layout of the scroll view; null until onCreateView runs, and refreshLog does
     * nothing before then.
     */
    LinearLayout logContainer = null;

    /**
     * Casts the binder to LocalBinder to reach the service and refreshes right away, so the log
     * appears as soon as binding completes.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((serviceAll.LocalBinder) binder).getService();
            if (service != null)
                refreshLog();
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    String errorText = "";
    String searchQuery = "";
    
    Thread refreshThread = null;

    /**
     * Lines to display, rebuilt on the worker thread and read on the UI thread; error lines keep
     * the "err_" prefix so the UI can choose the error style.
     */
    ArrayList<String> logItems = new ArrayList<String>();

    
    /**
     * Argument keys here must match the ones read back in onCreate.
     */
    static LogFragment newInstance(String url_data_string, DataSaveServers _DataSaveServers) {
        LogFragment newFragment = new LogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataSaveServers", _DataSaveServers);
        bundle.putString("_url_data_string", url_data_string);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starting the service makes it run independently of this fragment's binding, so unbinding
        // in onPause or onStop does not end it.
        if (!NetworkUtils.isServiceRunning(getActivity())) {
            Intent intent = new Intent(getActivity(), serviceAll.class);
            getActivity().startService(intent);        	
        }
        
        try{
            if(this.getArguments()!=null){
               	servers = (DataSaveServers)this.getArguments().getSerializable("_DataSaveServers");
                urlData = this.getArguments().getString("_url_data_string");
            }
        } catch(Exception e){}
        
        if(servers == null)
            servers = null;
        
        if(urlData == null)
            urlData = "";
        
        settings = new PrefsStore(getActivity());
        
    	// The title is only set when the activity has no fragment_right container, so a second
    	// pane keeps its own title.
    	if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null){
    		//if the right container is found, don't do this
    		if(getActivity().findViewById(R.id.fragment_right)==null)
    			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Log");
    	}
 
        if(servers!=null)
        	((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + servers.general_name);

        setHasOptionsMenu(true);
        
        
        lastRefreshTime = 0;
        refreshing = false;
        
        // The stored value is the refresh period in seconds, and 0 means manual; for example 5
        // gives a first tick after 5000 ms and then one every 5000 ms.
        if(settings.getInt("log_timer_refresh", 0)!=0){
	        
	        try{
	        	if(refreshTimer!=null)
	        		refreshTimer.cancel();
	        } catch(Exception e){}
	        
	        if(refreshTimer == null){
	            try{
	            	refreshTimer = new Timer();
	   	        } catch(Exception e){}    	
	        }
	        
	        try{
	            refreshTimer.scheduleAtFixedRate(refreshTask, settings.getInt("log_timer_refresh", 0)*1000, settings.getInt("log_timer_refresh", 0)*1000);
	        } catch(Exception e){}
            
			String s = "";
			// Picks the singular unit only for a one-second period, giving "Refresh mode: 1
			// second" versus "Refresh mode: 5 seconds".
			if(settings.getInt("log_timer_refresh", 0)==1) s = "second";
			else s = "seconds";
			
			try{
				Toast.makeText(getActivity(), "Refresh mode: " + settings.getInt("log_timer_refresh", 0) + " " + s, Toast.LENGTH_SHORT).show();
			} catch(Exception e){}
        } else{
	        try{
	        	Toast.makeText(getActivity(), "Refresh mode: manual", Toast.LENGTH_SHORT).show();
	        } catch(Exception e){}    	
        }

    }

    
    
	/**
	 * BIND_AUTO_CREATE lets the bind create the service if needed; Errors as well as Exceptions
	 * are swallowed so a failed bind leaves service null.
	 */
	public void onStart() {
        super.onStart();
        
        try{
            Intent intent = new Intent(getActivity(), serviceAll.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e){} catch(Error e){}
    }
    
    /**
     * Unbinding also happens in onPause, so this call can find the connection already unbound;
     * unbindService then throws IllegalArgumentException, which the catch absorbs.
     */
    public void onStop() {
        super.onStop();
        try{
	        getActivity().unbindService(serviceConnection);
        } catch(Exception e){}
    }
    
    public void onPause() {
        super.onPause();

        try{
	        getActivity().unbindService(serviceConnection);
	    } catch(Exception e){} catch(Error e){}
    }

    /**
     * onPause unbinds, so on resume the fragment binds again, unless it still holds a service
     * reference, in which case it refreshes directly.
     */
    public void onResume() {
        super.onResume();
        
        try{
	        if (!NetworkUtils.isServiceRunning(getActivity())) {
	        	try{
	                Intent intent = new Intent(getActivity(), serviceAll.class);
	                getActivity().startService(intent);
	            } catch(Exception e){} catch(Error e){}
	        }
	        
	        if (service != null)
	            refreshLog();
	        else
	            try{
	                Intent intent = new Intent(getActivity(), serviceAll.class);
	                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	            } catch(Exception e){} catch(Error e){}
        } catch(Exception e){}
    }

    /**
     * Cancelling the timer stops further ticks from calling getActivity after the fragment is
     * gone.
     */
    public void onDestroy() {
    	try{
    		getActivity().unbindService(serviceConnection);
        } catch(Exception e){} catch(Error e){}
        try{
        	refreshTimer.cancel();
        } catch(Exception e){}
        super.onDestroy();
    }
    
    
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == 15) { //copy
            // Below API 11 only the older android.text clipboard exists; newer versions take a
            // ClipData labelled "Log".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setText(logText);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Log", logText);
                clipboard.setPrimaryClip(clip);
            }
            
            try{
            	Toast.makeText(getActivity(), "Log has been copied to clipboard!", Toast.LENGTH_SHORT).show();
            } catch(Exception e){}
        } else if (item.getItemId() == 16) {//email send
        	try{
	            Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            // The recipient list is left empty for the user to fill in, and the message/rfc822
	            // type steers the chooser toward email apps.
	            String aEmailList[] = { "" };
	            emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(getActivity(), "") + " - Log");
	            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + logText);
	            emailIntent.setType("message/rfc822");
	            startActivity(Intent.createChooser(emailIntent, "How to send"));
        	} catch(Exception e){}
        } else if (item.getItemId() == 17) {//refresh timeout
           	// Shows the interval labels; the chosen label is matched by text, scheduled as a
           	// fixed-rate period and stored in seconds under "log_timer_refresh".
           	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setItems(refreshOptions, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {

					try{
				        refreshTimer.cancel();
					} catch(Exception e){}
					refreshTimer = null;
					refreshTask = newRefreshTask();
        			
        			if(refreshTimer == null){
        	            try{
        	            	refreshTimer = new Timer();
        		        } catch(Exception e){}      				
        			}

        			try{
			        	// "Manual" only stores 0 and schedules nothing.
			        	if(refreshOptions[which].equals("Manual")){
		        			settings.putInt("log_timer_refresh", 0);
			        	}else if(refreshOptions[which].equals("1 sec")){
			        		try{
			        			refreshTimer.scheduleAtFixedRate(refreshTask, 1000, 1000);
	        		        } catch(Exception e){}     
		        			settings.putInt("log_timer_refresh", 1);
			        	}else if(refreshOptions[which].equals("2 sec")){
			        		try{
			        			refreshTimer.scheduleAtFixedRate(refreshTask, 2000, 2000);
	        		        } catch(Exception e){}     
		        			settings.putInt("log_timer_refresh", 2);
			        	}else if(refreshOptions[which].equals("5 sec")){
			        		try{
			        			refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 5000);
	        		        } catch(Exception e){}     
		        			settings.putInt("log_timer_refresh", 5);
			        	}else if(refreshOptions[which].equals("10 sec")){
			        		try{
			        			refreshTimer.scheduleAtFixedRate(refreshTask, 10000, 10000);
	        		        } catch(Exception e){}     
		        			settings.putInt("log_timer_refresh", 10);
			        	}
        			
						// Reads the stored value back so the toast reflects what was saved.
						if(settings.getInt("log_timer_refresh", 0)!=0){
							String st = "";
							if(settings.getInt("log_timer_refresh", 0)==1) st = "second"; else st = "seconds";
							Toast.makeText(getActivity(), "Refresh mode: " + settings.getInt("log_timer_refresh", 0) + " " + st, Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(getActivity(), "Refresh mode: manual", Toast.LENGTH_SHORT).show();
        					
					} catch(Exception e){}

        	  }
        	});
        	builder.create().show();
        } else if (item.getItemId() == 14) {//refresh
        	refreshLog();
        	
			try{
				Toast.makeText(getActivity(), "Log has been refreshed!", Toast.LENGTH_SHORT).show();
			} catch(Exception e){}
			
        } else if (item.getItemId() == 13) {//clear
            // Empties the service's whole list, including entries of other servers when a server
            // filter is active, then redraws.
            if (service != null)
                service.logEntries.clear();
            refreshLog();
            
            try{
            	Toast.makeText(getActivity(), "Log has been cleared!", Toast.LENGTH_SHORT).show();
            } catch(Exception e){}
            
        } else if (item.getItemId() == 18) {//search
			// The prompt is prefilled with the current query, so the user can edit it or clear it.
			AlertDialog.Builder dia = dialogs.createTextDialog(getActivity(), "Search for", searchQuery);
			dia.setPositiveButton("Search", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dia, int whichButton) {
	            	searchQuery = dialogs.inputField.getText().toString();
	        	    refreshLog();
	        	    // An empty query ends the search and restores the subtitle to the server name,
	        	    // or removes it when no server is set.
	        	    if(searchQuery.equals("")){
	        	    	if(servers!=null)
	        	    		((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(LogFragment.this) + servers.general_name);
	        	    	else
	        	    		((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
	        	    } else
	        	    	((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(LogFragment.this) + "Searching: " + searchQuery);
            		NetworkUtils.showAlert(getActivity(), "Information", "If you want disable the search fill in an empty value on the search for popup.");
	            }
	        });
			dia.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dia, int whichButton) {
	            }
	        });
			dia.show();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    
	/**
	 * The picker handler compares these labels by exact text, so a label and its branch there must
	 * match.
	 */
	String refreshOptions[] = { "Manual", "2 sec", "5 sec", "10 sec"
	};
	
    /**
     * Item ids 13 to 18 are the values dispatched on in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 14, Menu.NONE, "Refresh")
                .setIcon(R.drawable.icon_menu_refresh_dark), 5);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Clear")
                .setIcon(R.drawable.icon_menu_discard_dark), 5);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 15, Menu.NONE, "Copy")
                .setIcon(R.drawable.icon_menu_copy_dark), 4);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 16, Menu.NONE, "Email")
                .setIcon(R.drawable.icon_menu_email_dark), 4);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 17, Menu.NONE, "Refresh timeout")
                .setIcon(R.drawable.icon_menu_time_dark), 4);
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 18, Menu.NONE, "Search")
                .setIcon(R.drawable.icon_menu_search_dark), 4);
        super.onCreateOptionsMenu(menu, inflater);
    }

    
    public void refreshLog() {
        if (logContainer == null || service == null)
            return;
    	
			long curtime = new Date().getTime();
			// The throttle only applies in timer mode, so manual refreshes always run. For
			// example, with a 1 second period, a refresh finishing at 300 ms sets lastRefreshTime
			// to 300; a tick at 1000 ms sees 700 < 1000 and is skipped.
			if((refreshing || curtime-lastRefreshTime<1*1000) && settings.getInt("log_timer_refresh", 0)!=0)
				return;

			refreshing = true;
			lastRefreshTime = new Date().getTime();
			
			refreshThread = new Thread(new Runnable() {
			        public void run() {
			        	
                        try {
                        	// Works on a copy so the loop does not walk the service's list
                        	// directly; reversing puts the newest entries first.
                        	ArrayList<HashMap<String, String>> logEntries = new ArrayList<HashMap<String, String>>(service.logEntries);
        					Collections.reverse(logEntries);
        					
        					final ArrayList<String> logItems = new ArrayList<String>();
        					String logText = "";
        					
        					Iterator<HashMap<String, String>> entries = logEntries.iterator();
                            while (entries.hasNext()) {
                            	HashMap<String, String> log = entries.next();

                            	// With a server filter, entries from other servers are dropped
                            	// before any formatting.
                            	if(servers!=null && !servers.general_uniqueid.equals(log.get("server_uniqueid")))
                					continue;

                				// A missing or unparsable time leaves 0, which formats as the
                				// epoch.
                				long ldate = 0;
                                try{
                					ldate = Long.parseLong(log.get("time"));
                    			} catch(Exception e){}
                                
                                String ip_user = log.get("from");
                                String server_uniqueid = log.get("server_uniqueid");
                                String server_name = log.get("server_name");
                                String server_type = log.get("server_type");
                                String ip = log.get("connection_ip");
                                String log_type = log.get("data_type");
                                String log_text = log.get("data_message");
                                
                				// "HH" is the 24-hour clock.
                				String txtline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ldate);
                			
                				if(servers==null)
                					txtline += " [" + server_name + "]";
                				if(!ip.equals(""))
                					txtline += " - " + ip;
                				
                				
                				txtline += " - " + log_text;

                				// The "err_" marker tags error lines for both the text copy and
                				// the UI, and is stripped before display.
                				if(log_type.equals("error") || log_type.equals("error_stop"))
                					txtline = "err_" + txtline;
                				
                				if(searchQuery.equals("")){
	                				if(txtline.startsWith("err_")) {
	                					String t = txtline.substring(4);
	                					logText += "**" + t + "**\n";
	                				} else
	                					logText += txtline + "\n";
	                				logItems.add(txtline);
                				} else{
                					// Raw fields are matched case-sensitively, while the formatted
                					// line is matched ignoring case; for example "TIMEOUT" finds a
                					// message containing "timeout" through txtline.
                					if(ip_user.contains(searchQuery) || server_uniqueid.contains(searchQuery) || server_name.contains(searchQuery)
                							|| server_type.contains(searchQuery) || ip.contains(searchQuery) || log_type.contains(searchQuery) 
                							|| log_text.contains(searchQuery) || txtline.toLowerCase().contains(searchQuery.toLowerCase())){
                    	                if(txtline.startsWith("err_")) {
                						String t = txtline.substring(4);
                	                	logText += "**" + t + "**\n";
                				    	} else 
                				    		logText += txtline + "\n";
                    	                logItems.add(txtline);                						
                					}
                				}
                            }
        					
                            final String builtText = logText;
                            try{
                                // Views may only be changed on the UI thread; refreshing is
                                // cleared there, after the rebuild, so the throttle covers the
                                // whole refresh.
                                getActivity().runOnUiThread(new Runnable() {
            						public void run() {
			    		            	LogFragment.this.logItems = logItems;
			    		            	LogFragment.this.logText = builtText;
			    		            	try{
			
			    		            		logContainer.removeAllViews();
			    
			    		                    if (logItems.size() == 0) {
			    								logContainer.addView(viewFactory.createTextView(getActivity(), "No log items yet..."));
			    		                    } else {
			    		                        for (String logItem : logItems) {
				    									if(logItem.startsWith("err_")) {
				    										TextView tv = viewFactory.createErrorText(getActivity(), logItem.substring(4));
				    										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    											tv.setTextIsSelectable(true);
				    										logContainer.addView(tv);
				    									} else {
				    										TextView tv = viewFactory.createTextView(getActivity(), logItem);
			    									    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    									    		tv.setTextIsSelectable(true);
				    										logContainer.addView(tv);
				    									}
			    		                        }
			    		                    }
			    		            	} catch(Exception e){}
                                        		
                                        refreshing = false;
            							lastRefreshTime = new Date().getTime();
            						}
                                });
                            } catch(Exception e){
                                refreshing = false;
                                lastRefreshTime = new Date().getTime();
                            }
						} catch (Exception e) {
							try{
								// Any failure while reading or formatting entries replaces the
								// list with a single error line showing the exception message.
								errorText = "Error: " + e.getMessage();
								getActivity().runOnUiThread(new Runnable() {
								public void run() {
				    		            try{
				    		            	logContainer.removeAllViews();
											logContainer.addView(viewFactory.createTextView(getActivity(), errorText));
				    		            } catch(Exception e){}
								}});
							} catch(Exception e2){}
							// Resetting here as well means a failed refresh never leaves
							// refreshing stuck at true.
							refreshing = false;
                            lastRefreshTime = new Date().getTime();
						}
			        }
				});
			refreshThread.start();
    }

	
	/**
	 * Builds a vertical layout holding a scroll view whose inner layout becomes logContainer; the
	 * "Loading..." line stays until the first refresh replaces it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		LinearLayout main_layout = viewFactory.createVerticalLayout(getActivity());
		
        ScrollView scrollView = viewFactory.createScrollView(getActivity());
        logContainer = viewFactory.createVerticalLayout(getActivity());

        scrollView.addView(logContainer);
        main_layout.addView(scrollView);
        
        LinearLayout mainlayoutall = viewFactory.createVerticalLayout(getActivity());
        mainlayoutall.addView(main_layout);        
        
        
        // dpToPx converts the padding from density-independent pixels so the spacing looks the
        // same across screen densities.
        logContainer.setPadding(NetworkUtils.dpToPx(getActivity(),10), NetworkUtils.dpToPx(getActivity(),10), NetworkUtils.dpToPx(getActivity(),10), NetworkUtils.dpToPx(getActivity(),10));
        logContainer.addView(viewFactory.createTextView(getActivity(), "Loading..."));
        
        mainlayoutall.setPadding(NetworkUtils.dpToPx(getActivity(),5), 0, NetworkUtils.dpToPx(getActivity(),5), 0);

		return mainlayoutall;
	}

}
