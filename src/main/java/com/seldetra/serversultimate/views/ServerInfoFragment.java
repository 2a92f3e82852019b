/*
 * Shows a device's general information as labelled rows, either for this device itself (when no
 * connection info is passed) or downloaded over HTTP from a remote device's server. newInstance
 * packs the arguments, onCreate unpacks them and decides local or remote mode, and onCreateView
 * builds the scrolling container and starts the first load. refreshData works on a background
 * thread and posts its result to the main-thread handler, where showInformation rebuilds the rows,
 * the copy/email text and the stored IP values, then adds WIFI, Apps and Directories buttons. The
 * options menu copies or emails that text or reloads it.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.remotecontrol.RemoteControlThread;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class ServerInfoFragment extends Fragment {
	
	/**
	 * One helper is shared by all three dialog buttons; each listener sets the click handler on
	 * mainList right after its create call, so it acts on the list of the dialog built last.
	 */
	ServerBrowser dialogHelper = new ServerBrowser();
	ViewFactory viewFactory = new ViewFactory();

	/**
	 * Raw argument string: onCreate sets it to "" when null, to the re-serialized JSON when it
	 * parses, and otherwise leaves it as given.
	 */
	String urlDataString = "";
	/**
	 * Stays null until onCreate; with no connect info it becomes an empty DataSaveServers and
	 * localDevice is set to true.
	 */
	DataSaveServers serverInfo = null;
    /**
     * Written by the background thread and read later inside a posted Runnable, so it holds the
     * most recently deserialized download.
     */
    Object resultData = null;
    JSONObject jsonData = null;
    /**
     * Each refreshData call starts a new thread and overwrites this reference without stopping or
     * joining the earlier one.
     */
    Thread refreshThread;
	/**
	 * Null until onCreateView runs, and reloadData does nothing while it is null.
	 */
	LinearLayout contentLayout = null;
	/**
	 * Created in onCreate on the thread that runs it, so Runnables posted from background threads
	 * update views on that thread.
	 */
	public Handler handler;

    /**
     * Holds the last dialog shown by any of the three buttons, and the Close and Refresh buttons
     * dismiss whatever is stored here.
     */
    AlertDialog currentDialog = null;
	
	/**
	 * Stores both values under the keys onCreate reads back, so they survive fragment recreation;
	 * passing null connect info selects local-device mode.
	 */
	static ServerInfoFragment newInstance(String url_data_string, DataSaveServers DataSaveServersConnectInfo) {
		ServerInfoFragment f = new ServerInfoFragment();

		Bundle args = new Bundle();
		args.putSerializable("_DataSaveServersConnectInfo", DataSaveServersConnectInfo);
		args.putString("_url_data_string", url_data_string);
		
		
		f.setArguments(args);

		return f;
	}
	

	
	/**
	 * Arguments must be read before the localDevice test. The action-bar calls cast the activity
	 * to AppCompatActivity, and any exception there also skips setHasOptionsMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			handler = new Handler();
		} catch(Exception e) {}
		
		try {
			if(getArguments()!=null) {
				serverInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
				urlDataString = getArguments().getString("_url_data_string");
			}
		} catch(Exception e) {
		}
		
		try {
			// no connect info: the information of this device itself, and its own WIFI, apps and directories
			localDevice = serverInfo==null;
			if(serverInfo==null) { serverInfo = new DataSaveServers(); }
			if(urlDataString==null) { urlDataString = ""; } else {
                try {
                    // Parsing and re-serializing normalizes formatting, for example "{ \"a\" : 1
                    // }" becomes "{\"a\":1}"; on a parse failure the string stays unchanged and
                    // jsonData stays null.
                    jsonData = new JSONObject(urlDataString);
                    urlDataString = jsonData.toString();
                } catch(Exception e) {}
            }
			
			// set the title for the action bar
			if(((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar()!=null && getActivity().findViewById(R.id.fragment_right)==null) { ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Information"); }
			// The subtitle is set whether or not the right-hand pane exists, while the title line
			// above is skipped when R.id.fragment_right is present.
			if(((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar()!=null) { ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + serverInfo.general_name); }
			
			// for menu actions
			setHasOptionsMenu(true);
		} catch(Exception e) {}
	}
	
	/**
	 * Fixed in onCreate; it picks the local generalInformation call over the HTTP download, and
	 * makes the dialogs receive null instead of serverInfo.
	 */
	boolean localDevice = false;
	/**
	 * Filled by showInformation only from rows whose key exactly matches; they are not reset
	 * between loads, so a key missing from a later list keeps its old value.
	 */
	String publicIp = "";
	String wifiIp = "";
	String ethernetIp = "";
	/**
	 * Plain-text copy of all rows used by the Copy and Email actions; reloadData and
	 * showInformation both reset it before rebuilding.
	 */
	String infoText = "";
	
	/**
	 * Both the local and remote paths deliver results through handler.post, so showInformation and
	 * the alerts run on the handler's thread, never on the worker.
	 */
	public void refreshData() {
		this.onLoadStarted();
		
		// ask the remote server to refresh its data, then download the information list
		refreshThread = new Thread(new Runnable() { public void run() {
			if(localDevice) {
				// The local list is gathered on the worker thread, using the activity as context.
				final ArrayList<DataOther> rows = RemoteControlThread.generalInformation(getActivity());
				handler.post(new Runnable() { public void run() { try { showInformation(rows); onLoadComplete(); } catch(Exception e) {} } });
				return;
			}
			try {
				// String.valueOf turns a null username or password into the text "null" before
				// encoding.
				String user = URLEncoder.encode(String.valueOf(serverInfo.general_username), "UTF-8");
				String pass = URLEncoder.encode(String.valueOf(serverInfo.general_password), "UTF-8");

                // The first request's response is ignored; a fixed 200 ms pause separates it from
                // the download request that follows.
                LocationClient.requestPost("http://" + serverInfo.general_ip + ":" + serverInfo.general_port1 + "/other/action/?action=refreshalldata&username="+user+"&password="+pass+"&conntype=app", null, null, null);
                try{Thread.sleep(200);}catch(Exception e__){}
				String url = "http://" + serverInfo.general_ip + ":" + serverInfo.general_port1 + "/other/download/?action=generalinformationlist&username="+user+"&password="+pass+"&conntype=app";

				URL url2 = new URL(url);
				URLConnection conn = null;
				// A failed connect ends the load with a connection alert and returns without
				// touching the displayed rows.
				try {
					conn = url2.openConnection();
					conn.connect();
				} catch(Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onLoadComplete();
								NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
							} catch(Exception e) {}
						}
					});

					return;
				}
				
				InputStream in = new BufferedInputStream(conn.getInputStream());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies the stream in 1024-byte chunks until read returns -1; the finally block
				// closes the input even if a read throws.
				try {
					byte[] buffer = new byte[1024];
					int n = 0;
					while (-1!=(n=in.read(buffer)))
					{
						out.write(buffer, 0, n);
					}	
					out.flush();
				} finally {
					in.close();
				}
				byte[] full_data = out.toByteArray();
				out.close();
				
				// The deserialized object is type-checked below before any cast.
				resultData = DataSaveUtils.deserialize(full_data);

				// Rejects anything that is not an ArrayList, and any non-empty list whose first
				// element is not DataOther; only that first element is checked. An empty list
				// passes and shows just the "More information" section.
				if(!(resultData instanceof ArrayList) || (((ArrayList)resultData).size()>0 && !(((ArrayList)resultData).get(0) instanceof DataOther))) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onLoadComplete();
								NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
							} catch(Exception e) {}
						}
					});
					return;
				}
				
				handler.post(new Runnable() {
					@Override	
					public void run() {
						try {
							// Reads the shared field rather than a local copy.
							ArrayList<DataOther> temp_other = (ArrayList<DataOther>)resultData;
							showInformation(temp_other);
							onLoadComplete();
						} catch(Exception e) {}
					}
				});
					
			} catch (Exception e) {
				try {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onLoadComplete();
								NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
							} catch(Exception e) {}
						}
					});
				} catch(Exception e_) {}
			}
		}});
		refreshThread.start();
	}
	
	/**
	 * Opens the WIFI dialog through showWifiNetworks so the dialog's Refresh button can reuse the
	 * same method.
	 */
	final class WifiClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			showWifiNetworks();
    	}
	}
	
	/**
	 * Refresh dismisses the stored dialog and calls this method again, building a fresh dialog in
	 * place of the old one.
	 */
	public void showWifiNetworks() {
		try {
			AlertDialog.Builder builder = dialogHelper.createWifiDialog(getActivity(), localDevice ? null : serverInfo, "Available WIFI networks");
			
			dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View ev, int pos, long id) {
					
				}
			});
			
	        builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	       			if(currentDialog!=null) { currentDialog.dismiss(); }
					showWifiNetworks();
        		}});
	        
	        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	       			if(currentDialog!=null) { currentDialog.dismiss(); }
	        	}});
	        
	        currentDialog = builder.show();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Opens the installed-apps dialog with only a Close button; list item clicks do nothing.
	 */
	final class AppsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = dialogHelper.createAppListDialog(getActivity(), localDevice ? null : serverInfo, "Installed apps");
				
				dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View ev, int pos, long id) {

					}
				});
				
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {
		       			if(currentDialog!=null) { currentDialog.dismiss(); }
		        	}});
				
		        currentDialog = builder.show();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Opens the folder browser dialog, starting from the helper's default since the path arguments
	 * are null.
	 */
	final class DirectoriesClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = dialogHelper.createFolderDialog(getActivity(), "All directories", null, null, localDevice ? null : serverInfo);
				
				dialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View ev, int pos, long id) {
						try {
							// Only folder entries navigate. If browsing the item's own path
							// throws, it retries with filePaths at the same position.
							DataOther item = dialogHelper.fileItems.get(pos);
							if(item._filelist_file_isfile==false) {
								try {
									dialogHelper.browseFolder(item._filelist_file_path);
								} catch(Exception e) {
									dialogHelper.browseFolder(dialogHelper.filePaths.get(pos));
								}
							}
						} catch(Exception e) {}
					}
				});
				
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {
		       			if(currentDialog!=null) { currentDialog.dismiss(); }
		        	}});
				
		        currentDialog = builder.show();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Builds contLayout > mainLayout > scrollView > contentLayout. The "Loading..." placeholder is
	 * removed by showInformation, and reloadData is called only after contentLayout is set, so its
	 * null guard passes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
		LinearLayout contLayout = viewFactory.createVerticalLayout(getActivity());
		
		try {
            ScrollView scrollView = viewFactory.createScrollView(getActivity());

            
            contentLayout = viewFactory.createVerticalLayout(getActivity());
            // 10 dp padding on every side of the rows; the outer layout adds 5 dp left and right.
            contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));
	        
            scrollView.addView(contentLayout);
            
            mainLayout.addView(scrollView);
	        
	        contLayout.addView(mainLayout);

	        contentLayout.addView(viewFactory.createTextView(getActivity(), "Loading..."));
            reloadData();
            
            contLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);
		} catch(Exception e) {
		}
		
		return contLayout;
	}
	
	public void reloadData() {
		try {
            if(contentLayout == null) return;
			
			// Clearing the text before the load means copy or email during loading sees an empty
			// string.
			infoText = "";
			refreshData();
		} catch(Exception e) {}
	}
	
	/**
	 * Rebuilds all views and infoText from scratch, then appends the fixed "More information"
	 * section with the three buttons.
	 */
	public void showInformation(ArrayList<DataOther> dotherArray) {
		try {
			contentLayout.removeAllViews();
			infoText = "";
			
			// Makes every title except the first get a spacer and an extra blank line before it.
			boolean first = true;
			for (DataOther dotherItem : dotherArray) {
				try {
					// Null keys and values become "" so the equals checks below cannot throw.
					if(dotherItem._generalinfo_key==null) { dotherItem._generalinfo_key = ""; }
					if(dotherItem._generalinfo_value==null) { dotherItem._generalinfo_value = ""; }
					
					
					if(dotherItem._generalinfo_istitle) {
						if(!first) {
							infoText = infoText + "\n";
							contentLayout.addView(viewFactory.createSpacer(getActivity()));
						}
						infoText = infoText + "\n" + dotherItem._generalinfo_key;
						contentLayout.addView(viewFactory.createSectionHeader(getActivity(), dotherItem._generalinfo_key));
						first = false;
					} else {
						// An empty key appends ";value" to the current line, an empty value adds
						// the key alone, and otherwise "key: value" is added. For example, title
						// "Device" then key "Model", value "X1" gives "\nDevice\nModel: X1".
						if(dotherItem._generalinfo_key.equals("")) {
							infoText = infoText + ";" + dotherItem._generalinfo_value;
						} else if(dotherItem._generalinfo_value.equals("")) {
							infoText = infoText + "\n" + dotherItem._generalinfo_key;
						} else {
							infoText = infoText + "\n" + dotherItem._generalinfo_key + ": " + dotherItem._generalinfo_value;
						}
						
						// Every non-title entry gets a view row whatever text branch was taken
						// above; a row that fails to build is skipped by the per-item catch.
						contentLayout.addView(this.createInfoRow(getActivity(), dotherItem._generalinfo_key, dotherItem._generalinfo_value));
						if(dotherItem._generalinfo_key.equals("WIFI IP")) {
							wifiIp = dotherItem._generalinfo_value;
						} else if(dotherItem._generalinfo_key.equals("Ethernet IP")) {
							ethernetIp = dotherItem._generalinfo_value;
						} else if(dotherItem._generalinfo_key.equals("Public IP")) {
							publicIp = dotherItem._generalinfo_value;
						}
					}
				} catch(Exception e) {}
			}
			
			// This section is added after the rows on every successful call, including for an
			// empty list.
			contentLayout.addView(viewFactory.createSpacer(getActivity()));
			contentLayout.addView(viewFactory.createSectionHeader(getActivity(), "More information"));
	        contentLayout.addView(viewFactory.createTextView(getActivity(), "Below you can use the buttons to browse the available WIFI list of the remote device, the available apps on the remote device and you can view the directories available on the remote device."));
	        
	        contentLayout.addView(viewFactory.createSpacer(getActivity()));
	        
	        RelativeLayout relLayout = viewFactory.createRelativeLayout(getActivity());
	        
	        // Add buttons.
	        Button b_wifi = viewFactory.createRelativeButton(getActivity());
	        b_wifi.setText("WIFI");
	        b_wifi.setOnClickListener(new WifiClickListener());
	        
	        Button b_apps = viewFactory.createRelativeButton(getActivity());
	        b_apps.setText("Apps");
	        b_apps.setOnClickListener(new AppsClickListener());
	        
	        // The cast needs createRelativeButton to give RelativeLayout.LayoutParams; WIFI is
	        // pinned left and Apps right within the same row.
	        RelativeLayout.LayoutParams params = null;
	        params = (RelativeLayout.LayoutParams)b_wifi.getLayoutParams();
	        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        b_wifi.setLayoutParams(params);
	        params = (RelativeLayout.LayoutParams)b_apps.getLayoutParams();
	        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        b_apps.setLayoutParams(params);
	        
	        relLayout.addView(b_wifi);
	        relLayout.addView(b_apps);
	        
	        contentLayout.addView(relLayout);
	        
	        // The Directories button sits below the WIFI/Apps row, directly in contentLayout.
	        Button b_dirs = viewFactory.createWeightedButton(getActivity());
	        b_dirs.setText("Directories");
	        b_dirs.setOnClickListener(new DirectoriesClickListener());
	        
	        contentLayout.addView(b_dirs);
			
		} catch (Exception e) {
		}
	}

	/**
	 * Empty hook called at the start of each refreshData, on the calling thread.
	 */
	public void onLoadStarted() {

	}

	/**
	 * Empty hook posted to the handler at the end of every local, remote, success and error path.
	 */
	public void onLoadComplete() {

	}
	
	/**
	 * The value takes weight 0.4 against the key's 0.6 in the row built by createLabeledRow.
	 * Returns null if building fails, and the caller's addView then throws into its catch.
	 */
	public LinearLayout createInfoRow(Context context, String key, String val) {
		try {
	        TextView valText = viewFactory.createTextView(context, val);
	        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
	        valText.setLayoutParams(wrapParams);

	        return this.createLabeledRow(context, key, valText);
		} catch(Exception e) {}
		return null;
	}

	/**
	 * Builds a horizontal, full-width row with the bold key on the left and the given value view
	 * on the right.
	 */
	public LinearLayout createLabeledRow(Context context, String key, TextView valText) {
		try {
			LinearLayout ll = new LinearLayout(context);
	        ll.setOrientation(LinearLayout.HORIZONTAL);

	        TextView keytext = viewFactory.createTextView(context, key);
            keytext.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f);
            
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            keytext.setLayoutParams(keyParams);
	        ll.addView(keytext);
	        
	        ll.addView(valText);
	        
	        return ll;
		} catch(Exception e) {}
		return null;
	}
	
	 /**
	  * Positions match the dialog's which index, but the handler compares the strings, so renaming
	  * an entry needs the same change there.
	  */
	 String[] copyOptions = {"Public IP", "WIFI IP", "Ethernet IP", "All information"};
	 
	 @SuppressLint("NewApi")
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 try {
		 	// IDs 15, 16 and 17 are the ones added in onCreateOptionsMenu.
		 	if (item.getItemId() == 15) {
		        AlertDialog.Builder jBuilder = new AlertDialog.Builder(getActivity());
		        jBuilder.setItems(copyOptions, new AlertDialog.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	String clip_text = "";
		            	if(copyOptions[which].equals("Public IP")) {
		            		// An empty IP value means the row was never loaded, so a toast is
		            		// shown and nothing is copied.
		            		if(publicIp.equals("")) {
		            			try {
		            				Toast.makeText(getActivity(), "IP not yet loaded, try again...", Toast.LENGTH_SHORT).show();
		            			} catch(Exception e) {
		            			}
		            			return;
		            		} else { clip_text = publicIp; }
		            	} else if(copyOptions[which].equals("WIFI IP")) {
		            		if(wifiIp.equals("")) {
		            			try {
		            				Toast.makeText(getActivity(), "WIFI IP not yet loaded, try again...", Toast.LENGTH_SHORT).show();
		            			} catch(Exception e) {
		            			}
		            			return;
		            		} else { clip_text = wifiIp; }
		            	} else if(copyOptions[which].equals("Ethernet IP")) {
		            		if(ethernetIp.equals("")) {
		            			try {
		            				Toast.makeText(getActivity(), "Ethernet IP not yet loaded, try again...", Toast.LENGTH_SHORT).show();
		            			} catch(Exception e) {
		            			}
		            			return;
		            		} else { clip_text = ethernetIp; }
		            	} else if(copyOptions[which].equals("All information")) {
		            		// Copies infoText even when it is empty, for example while a load is
		            		// running.
		            		clip_text = infoText;
		            	}
		            	
		            	try {
		            		// Before HONEYCOMB the android.text clipboard takes plain text; later
		            		// versions set a ClipData labelled "Copied data".
		            		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		            			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
		                		clipboard.setText(clip_text);
		            		} else {
		            			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
				            	android.content.ClipData clip = android.content.ClipData.newPlainText("Copied data", clip_text);
				            	clipboard.setPrimaryClip(clip);
		            		}
		            		
		            		if(copyOptions[which].equals("All information")) {
			            		Toast.makeText(getActivity(), "Copied!", Toast.LENGTH_SHORT).show();
			            	} else {
			            		Toast.makeText(getActivity(), "Copied: '"+clip_text+"'!", Toast.LENGTH_SHORT).show();
			            	}
	            		} catch(Exception e) {}
		            }
		        }).setTitle("Copy");
		        jBuilder.create().show();
		 	} else if (item.getItemId() == 16) {
		 		// Sends a message/rfc822 intent with a single empty recipient and infoText after
		 		// two blank lines, through a chooser titled "How to send".
		 		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{""});
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppInfo.getAppName(getActivity(), "") + " - Information");
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"+infoText);
		        emailIntent.setType("message/rfc822");
		        startActivity(Intent.createChooser(emailIntent, "How to send"));
		 	} else if (item.getItemId() == 17) {
		 		// The toast appears at once, before the background load has finished.
		 		reloadData();
		 		try {
            		Toast.makeText(getActivity(), "Refreshed!", Toast.LENGTH_SHORT).show();
            	} catch(Exception e) {}
		 	} else {
		 		// Unknown IDs go to the superclass; handled IDs return true even if they threw.
		 		return super.onOptionsItemSelected(item);
		 	}
		} catch(Exception e) {}
	 	return true;
	 }
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		 
		MenuItem mi;
		
		// Only Copy may appear as an action button when there is room; Email and Refresh have no
		// IF_ROOM flag, so they stay in the overflow menu.
		mi = menu.add(Menu.NONE, 15, Menu.NONE, "Copy");
		mi.setIcon(R.drawable.icon_menu_copy_dark);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		mi = menu.add(Menu.NONE, 16, Menu.NONE, "Email");
		mi.setIcon(R.drawable.icon_menu_email_dark);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		mi = menu.add(Menu.NONE, 17, Menu.NONE, "Refresh");
		mi.setIcon(R.drawable.icon_menu_refresh_dark);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}
}
