/*
 * Edits one NZB downloader entry, held as a `DataSaveServers` record, across four tabs in a
 * ViewPager: general, specific, start/stop and notifications. onCreate takes the record, its
 * connect info, the mini-server list and the settings from the intent or from saved state, and
 * fills defaults when no record was passed. It then hands one shared Bundle to every tab fragment.
 * On save, each tab writes its fields into the shared `servers` object, timestamps are set and the
 * record is returned as the activity result. Closing first asks every tab for unsaved changes and
 * offers to save or discard. Fragments are found by pager position 0 to 3, so the tab order in
 * onCreate must match those lookups.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerNZBDownloader extends AppCompatActivity {


	ViewPager pager;
	TabPagerAdapter pagerAdapter;
	
	
	/**
	 * Shown as the screen title. `servertype` is stamped into new records and returned to the
	 * caller as the "_servertype" extra.
	 */
	String servertitle = "NZB Downloader";
	String servertype = "nzbdownloader1";
	
	/**
	 * When non-null, new records get "/" as every folder, the path fields are disabled, folder
	 * existence checks are skipped and the file browser gets it as its target.
	 */
	DataSaveServers connectInfo = null;
	
    // Variables for data given on create
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Never left null after onCreate; an empty list replaces a missing one before it is used for
     * port settings and put into the tab Bundle.
     */
    ArrayList<DataSaveServersMini> miniServers = null;
	
	/**
	 * Also owns `dontShowAgainBox`, which the information dialog reads when Continue is pressed.
	 */
	ServerBrowser dialogs  = new ServerBrowser();
	PrefsStore prefs;
	
	@Override
	public void onBackPressed() {
		// Back goes through the same unsaved-changes check as the Up button, so edits are never
		// dropped without a prompt.
		closeWithPrompt();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate and setContentView so the views created below pick up the
    	// chosen theme.
    	ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		prefs = new PrefsStore(viewServerNZBDownloader.this);
		
		// Intent extras are read first. The saved-state block after it overwrites them, so a
		// recreated activity uses the objects it saved itself rather than the original intent
		// values. Any cast or read failure leaves nulls, which the checks below replace.
		try {
			if(getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		try {
			if(savedInstanceState != null) {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
			
		// Make sure variables are not null
		if(miniServers == null)
			miniServers = new ArrayList<DataSaveServersMini>();
			
		// Only a record that was not passed in gets defaults: its type, port settings chosen by
		// ServerTypes.applyPortSettings from the connect info and the mini-server list, and the
		// three folders.
		if(servers == null) {
	    	servers = new DataSaveServers();
	    	servers.general_servertype = servertype;
	    	ServerTypes.applyPortSettings(viewServerNZBDownloader.this, connectInfo, miniServers, servers);
	    	// Without connect info, all three folders default to the external storage root with a
	    	// trailing slash. If that lookup throws, the field keeps whatever DataSaveServers gave
	    	// it.
	    	if(connectInfo == null) {
		    	try {
		    		servers._nzbdownloader_folder_savepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
				} catch (Exception e) {}
		    	
		    	try {
					servers._nzbdownloader_folder_cachepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
				} catch (Exception e) {}
		    	
		    	try {
					servers._nzbdownloader_folder_loadpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
				} catch (Exception e) {}
	    	} else {
	    		servers._nzbdownloader_folder_savepath = "/";
	    		servers._nzbdownloader_folder_cachepath = "/";
	    		servers._nzbdownloader_folder_loadpath = "/";
	    	}
    	}
		
		if(settings == null)
			settings = new DataSaveSettings();
		
		
		// Setup action bar
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(servertitle);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		
		pager = new ViewPager(this);
		// The fixed id matters: fragment tags come from NetworkUtils.getSwitcherTag(R.id.pager,
		// index), and saveServers, hasInvalidInput and hasUnsavedChanges look tabs up by that tag.
		pager.setId(R.id.pager);
		// A limit of 20 is well above the four tabs, so every tab fragment and its views stay
		// alive. The tag lookups then find all four, and their form fields can be read even when
		// the tab is off screen.
		pager.setOffscreenPageLimit(20);
	    setContentView(pager);
		
		
		pagerAdapter = new TabPagerAdapter(viewServerNZBDownloader.this, pager);
		// One Bundle is shared by all four tabs. Each reads its input from the same keys the
		// activity saves in onSaveInstanceState.
		Bundle mBundle = new Bundle();
	    mBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
	    mBundle.putSerializable("_DataSaveServers", servers);
	    mBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
	    mBundle.putSerializable("_DataSaveSettings", settings);
		
		
		// The order of addTab calls fixes the pager positions: general 0, specific 1, start/stop
		// 2, notifications 3. The fragment lookups in the methods below depend on this order.
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, mBundle);
		
		ActionBar.Tab specificTab = getSupportActionBar().newTab();
		specificTab.setText("Specific");
		pagerAdapter.addTab(specificTab, SpecificTabFragment.class, mBundle);
		
		ActionBar.Tab startStopTab = getSupportActionBar().newTab();
		startStopTab.setText("Start/Stop");
		pagerAdapter.addTab(startStopTab, StartStopListFragment.class, mBundle);
		
		ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, mBundle);


		
		// On recreation the saved "tab" index is restored. On a fresh start the information dialog
		// is shown unless the preference flag is already true.
		if(savedInstanceState != null) {
			try {
				Integer i = savedInstanceState.getInt("tab");
				getSupportActionBar().setSelectedNavigationItem(i);
			} catch (Exception e) {}
		} else {
			if(!prefs.getBoolean("nzbdownloader1_ef32r3r", false)) {
				AlertDialog.Builder builder = dialogs.createMessageDialog(viewServerNZBDownloader.this, "Information", "The NZB Downloader is not really a server, but for easy management we listed it in the servers list.\n\n" +
						"When you start the server it will load NZB files from the given folder and will start downloading them.");
				// Continue stores the checkbox state, so leaving it unchecked writes false and the
				// dialog appears again on the next fresh start.
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	boolean cBox = dialogs.dontShowAgainBox.isChecked();
				    	prefs.putBoolean("nzbdownloader1_ef32r3r", cBox);
				    }
				});
				builder.show();
			}
		}
		
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem;
		
		// Item id 3 is the value matched by onOptionsItemSelected to trigger saving.
		menuItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case 3:
	    		// Save validates every tab first. On failure the validator has already shown a
	    		// message and the activity stays open; the item counts as handled either way.
	    		if(!hasInvalidInput())
	    			saveServers();
			return true;
	        // The Up button is routed through closeWithPrompt, the same as back.
	        case android.R.id.home:
	        	// app icon in action bar clicked; goto parent activity.
	        	closeWithPrompt();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// Tab handling
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the tab index and the four objects under the keys onCreate reads back. `servers`
		// here is the record as held by the activity; form edits are only copied into it by
		// saveServers.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
		    outState.putSerializable("_DataSaveServersMini_Array", miniServers);
		    outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		
	    super.onSaveInstanceState(outState);
	}
	
	
	
	/**
	 * Form for the NZB-specific fields. It is built from the record in its Bundle; fillServers
	 * copies the form back, hasChanges compares against the record and hasInvalidInput checks the
	 * fields. It is a public static nested class, as fragments must be, so the framework can
	 * recreate it.
	 */
	public static class SpecificTabFragment extends Fragment  {
		
		ViewFactory viewFactory = new ViewFactory();
		
		ServerBrowser dialogs  = new ServerBrowser();
		
		EditText hostField;
		EditText portField;
		EditText maxConnectionsField;
		CheckBox sslCheckBox;
		
		EditText usernameField;
		EditText passwordField;
		
		EditText loadPathField;
		CheckBox folderListenerCheckBox;
		CheckBox includeSubfoldersCheckBox;
		CheckBox timerCheckBox;
		EditText refreshTimeoutField;
		
		EditText savePathField;
		EditText cachePathField;
		
		EditText extensionField;
		
		CheckBox detailedLogCheckBox;
		
		CheckBox deleteDecodedCheckBox;
		CheckBox removeNzbCheckBox;
		
		/**
		 * Holds the refresh-timeout field. Its visibility follows timerCheckBox, and
		 * hasInvalidInput checks the timeout only while the field is shown.
		 */
		LinearLayout timerLayout;
		
		DataSaveServers connectInfo = null;
		
		DataSaveServers servers = null;
		
		/**
		 * The most recently shown folder browser, kept so that Cancel can dismiss it.
		 */
		AlertDialog dialog = null;
		
		// Get data passed into fragment
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if(getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}
			
			if(servers == null)
				servers = new DataSaveServers();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// Structure: layout_1 holds a ScrollView holding scrollLayout, padded 10dp left and
			// right, and every field is added to scrollLayout.
			LinearLayout layout_1 = viewFactory.createVerticalLayout(getActivity());
			
			// Create scrollview
			ScrollView scrollView = viewFactory.createScrollView(getActivity());
			LinearLayout scrollLayout = viewFactory.createVerticalLayout(getActivity());
			// Add padding to left, right
			
			scrollLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(scrollLayout);
			layout_1.addView(scrollView);
			
			
			// Created up front but added after the timer checkbox, so the timeout field appears
			// directly beneath it.
			timerLayout = viewFactory.createVerticalLayout(getActivity());
			LinearLayout serverLayout = viewFactory.createVerticalLayout(getActivity());
			
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "Server"));
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "Host"));
			// Each field starts from the stored record, and those stored values are the baseline
			// that hasChanges compares against.
			hostField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_server_host);
			scrollLayout.addView(hostField);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "Port"));
			// The bounds 1 and 999999 go to ViewFactory.createRangeIntEdit. Text that does not
			// parse as an integer falls back to the stored port in hasChanges and fillServers.
			portField = viewFactory.createRangeIntEdit(getActivity(), servers._nzbdownloader_server_port, 1, 65535);
			scrollLayout.addView(portField);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "Max connections"));
			maxConnectionsField = viewFactory.createRangeIntEdit(getActivity(), servers._nzbdownloader_server_maxconnections, 1, 999999);
			scrollLayout.addView(maxConnectionsField);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "SSL"));
			sslCheckBox = viewFactory.createCheckBox(getActivity(), "Enable SSL", servers._nzbdownloader_server_enablessl);
			scrollLayout.addView(sslCheckBox);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "Username"));
			usernameField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_server_username);
			scrollLayout.addView(usernameField);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createTextView(getActivity(), "Password"));
			passwordField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_server_password);
			// Masks the typed password; the value is still read and trimmed like any other text
			// field.
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			scrollLayout.addView(passwordField);
			
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "Load folder"));
			
			loadPathField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_folder_loadpath);
			scrollLayout.addView(loadPathField);
			
			Button loadPathFieldButton = viewFactory.createWeightedButton(getActivity());
			loadPathFieldButton.setText("Browse");
			loadPathFieldButton.setOnClickListener(new LoadPathClickListener());
			scrollLayout.addView(loadPathFieldButton);
			
			includeSubfoldersCheckBox = viewFactory.createCheckBox(getActivity(), "Include sub-folders", servers._nzbdownloader_folder_inclsubfolders);
			scrollLayout.addView(includeSubfoldersCheckBox);
			
			folderListenerCheckBox = viewFactory.createCheckBox(getActivity(), "Enable folder listener", servers._nzbdownloader_folder_folderlistener);
			scrollLayout.addView(folderListenerCheckBox);
			
			timerCheckBox = viewFactory.createCheckBox(getActivity(), "Enable timer to check for new files", servers._nzbdownloader_folder_checktimeout);
			scrollLayout.addView(timerCheckBox);
			timerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked)
						timerLayout.setVisibility(View.VISIBLE);
					else
						timerLayout.setVisibility(View.GONE);
				}
			});
			
			timerLayout.addView(viewFactory.createSpacer(getActivity()));
			timerLayout.addView(viewFactory.createTextView(getActivity(), "Check every (seconds)"));
			refreshTimeoutField = viewFactory.createRangeIntEdit(getActivity(), servers._nzbdownloader_folder_refreshtimeout, 1, 999999);
			timerLayout.addView(refreshTimeoutField);
			scrollLayout.addView(timerLayout);
			// Matches the initial visibility to the stored flag. Example: a stored flag of false
			// hides the timer section, so the timeout is not validated until the box is ticked.
			if(!servers._nzbdownloader_folder_checktimeout)
				timerLayout.setVisibility(View.GONE);
			
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "Save folder"));
			
			savePathField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_folder_savepath);
			scrollLayout.addView(savePathField);
			
			Button savePathFieldButton = viewFactory.createWeightedButton(getActivity());
			savePathFieldButton.setText("Browse");
			savePathFieldButton.setOnClickListener(new SavePathClickListener());
			scrollLayout.addView(savePathFieldButton);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "Cache folder"));
			
			cachePathField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_folder_cachepath);
			scrollLayout.addView(cachePathField);
			
			Button cachePathFieldButton = viewFactory.createWeightedButton(getActivity());
			cachePathFieldButton.setText("Browse");
			cachePathFieldButton.setOnClickListener(new CachePathClickListener());
			scrollLayout.addView(cachePathFieldButton);
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "NZB extension"));
			
			extensionField = viewFactory.createEditText(getActivity(), servers._nzbdownloader_nzbextension);
			scrollLayout.addView(extensionField);

			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "Log"));
			
			detailedLogCheckBox = viewFactory.createCheckBox(getActivity(), "Enable detailed download status log", servers._nzbdownloader_log_enabledetailed);
			scrollLayout.addView(detailedLogCheckBox);
			
			
			scrollLayout.addView(viewFactory.createSpacer(getActivity()));
			scrollLayout.addView(viewFactory.createSectionHeader(getActivity(), "More"));
			
			deleteDecodedCheckBox = viewFactory.createCheckBox(getActivity(), "Remove part files after decoded", servers._nzbdownloader_deletedecodefiles);
			scrollLayout.addView(deleteDecodedCheckBox);
			
			removeNzbCheckBox = viewFactory.createCheckBox(getActivity(), "Remove NZB after successfully completed", servers._nzbdownloader_removenzbafterdone);
			scrollLayout.addView(removeNzbCheckBox);
			
			
			// Disabling only blocks typing. The Browse buttons stay active and still fill these
			// fields through setText, so with connect info the paths can only be chosen through
			// the browser.
			if(connectInfo != null) {
				loadPathField.setEnabled(false);
				savePathField.setEnabled(false);
				cachePathField.setEnabled(false);
			}
			
			return layout_1;
		}
		
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		
		
		
		
		
		/**
		 * Opens the folder browser at the stored load path, not the field's current text, passing
		 * the connect info. "Select folder" copies the browser's current directory into the field.
		 */
		final class LoadPathClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = dialogs.createFileBrowserDialog(getActivity(), "Select folder", null, servers._nzbdownloader_folder_loadpath, connectInfo);
		    	builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	loadPathField.setText(dialogs.getCurrentDir());
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	if(dialog != null)
				    		dialog.dismiss();
				    }
				});
				// Kept in the shared field so the Cancel handler can dismiss it; each Browse click
				// replaces it.
				dialog = builder.show();
		    }
		}

		/**
		 * Same flow as the load-path browser, starting at the stored save path and writing into
		 * savePathField.
		 */
		final class SavePathClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = dialogs.createFileBrowserDialog(getActivity(), "Select folder", null, servers._nzbdownloader_folder_savepath, connectInfo);
		    	builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	savePathField.setText(dialogs.getCurrentDir());
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	if(dialog != null)
				    		dialog.dismiss();
				    }
				});
				dialog = builder.show();
		    }
		}

		/**
		 * Same flow again, starting at the stored cache path and writing into cachePathField.
		 */
		final class CachePathClickListener implements View.OnClickListener {
		    @Override
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = dialogs.createFileBrowserDialog(getActivity(), "Select folder", null, servers._nzbdownloader_folder_cachepath, connectInfo);
		    	builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	cachePathField.setText(dialogs.getCurrentDir());
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface di, int whichButton) {
				    	if(dialog != null)
				    		dialog.dismiss();
				    }
				});
				dialog = builder.show();
		    }
		}
		
		
		
		/**
		 * Returns true when the form is invalid. Checks run in field order and stop at the first
		 * problem, so only one message is shown. Folder existence is checked only without connect
		 * info.
		 */
		public boolean hasInvalidInput() {
			try {
				if(hostField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid server host on the 'Specific' tab.");
					return true;
				}
				
				if(portField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid server port on the 'Specific' tab.");
					return true;
				}
				
				if(maxConnectionsField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid server maximum connections value on the 'Specific' tab.");
					return true;
				}
				
				if(loadPathField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid load path on the 'Specific' tab.");
					return true;
				}
				// A local path that is not an existing folder is rejected. With connect info, any
				// non-empty text passes.
				if(!FileUtils.fileExists(loadPathField.getText().toString().trim()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid load path on the 'Specific' tab.");
					return true;
				}
				
				// Checked only while the timer section is visible. Example: with the timer
				// unticked the section is GONE, isShown is false, an empty timeout passes, and
				// fillServers then keeps the previously stored timeout because parsing fails.
				if(refreshTimeoutField.isShown() && refreshTimeoutField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid refresh timeout on the 'Specific' tab.");
					return true;
				}
				
				
				
				if(savePathField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid save path on the 'Specific' tab.");
					return true;
				}
				if(!FileUtils.fileExists(savePathField.getText().toString().trim()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid save path on the 'Specific' tab.");
					return true;
				}
				
				if(cachePathField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid cache path on the 'Specific' tab.");
					return true;
				}
				if(!FileUtils.fileExists(cachePathField.getText().toString().trim()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid cache path on the 'Specific' tab.");
					return true;
				}
				
				
				if(extensionField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid extension on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e2) {
				// Any exception, for example fields not yet created, is reported and treated as
				// invalid so saving does not go ahead.
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e2.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Compares every form field with the stored record and returns true at the first
		 * difference.
		 */
		public boolean hasChanges() {
			try {
				// Numbers that fail to parse fall back to the stored value and so count as
				// unchanged. Example: stored port 563 with the field emptied gives i_port 563, so
				// no change is reported.
				int i_refreshtimeout = servers._nzbdownloader_folder_refreshtimeout;
				try {
					i_refreshtimeout = Integer.parseInt(refreshTimeoutField.getText().toString());
				} catch (Exception e) {}
				
				int i_port = servers._nzbdownloader_server_port;
				try {
					i_port = Integer.parseInt(portField.getText().toString());
				} catch (Exception e) {}
				
				int i_maxconnections = servers._nzbdownloader_server_maxconnections;
				try {
					i_maxconnections = Integer.parseInt(maxConnectionsField.getText().toString());
				} catch (Exception e) {}
				
				// Text is trimmed before comparison, so trailing spaces alone do not count as a
				// change.
				if( !hostField.getText().toString().trim().equals(servers._nzbdownloader_server_host)) return true;
				if(i_port!=servers._nzbdownloader_server_port) return true;
				if(i_maxconnections!=servers._nzbdownloader_server_maxconnections) return true;
				if(sslCheckBox.isChecked()!=servers._nzbdownloader_server_enablessl) return true;
				if(!usernameField.getText().toString().trim().equals(servers._nzbdownloader_server_username)) return true;
				if(!passwordField.getText().toString().trim().equals(servers._nzbdownloader_server_password)) return true;
				if(detailedLogCheckBox.isChecked()!=servers._nzbdownloader_log_enabledetailed) return true;
				if(!loadPathField.getText().toString().trim().equals(servers._nzbdownloader_folder_loadpath)) return true;
				if(includeSubfoldersCheckBox.isChecked()!=servers._nzbdownloader_folder_inclsubfolders) return true;
				if(folderListenerCheckBox.isChecked()!=servers._nzbdownloader_folder_folderlistener) return true;
				if(timerCheckBox.isChecked()!=servers._nzbdownloader_folder_checktimeout) return true;
				if(!extensionField.getText().toString().trim().equals(servers._nzbdownloader_nzbextension)) return true;
				if(i_refreshtimeout!=servers._nzbdownloader_folder_refreshtimeout) return true;
				if(!savePathField.getText().toString().trim().equals(servers._nzbdownloader_folder_savepath)) return true;
				if(!cachePathField.getText().toString().trim().equals(servers._nzbdownloader_folder_cachepath)) return true;
				if(deleteDecodedCheckBox.isChecked()!=servers._nzbdownloader_deletedecodefiles) return true;
				if(removeNzbCheckBox.isChecked()!=servers._nzbdownloader_removenzbafterdone) return true;
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Writes the form into `servers_given` and returns that same object. Unparseable numbers
		 * fall back to this fragment's own copy of the record, not to `servers_given`.
		 */
		public DataSaveServers fillServers(DataSaveServers servers_given) {
			try {
				int i_refreshtimeout = servers._nzbdownloader_folder_refreshtimeout;
				try {
					i_refreshtimeout = Integer.parseInt(refreshTimeoutField.getText().toString());
				} catch (Exception e) {}
				
				int i_port = servers._nzbdownloader_server_port;
				try {
					i_port = Integer.parseInt(portField.getText().toString());
				} catch (Exception e) {}
				
				int i_maxconnections = servers._nzbdownloader_server_maxconnections;
				try {
					i_maxconnections = Integer.parseInt(maxConnectionsField.getText().toString());
				} catch (Exception e) {}
				
				servers_given._nzbdownloader_server_host = hostField.getText().toString().trim();
				servers_given._nzbdownloader_server_port = i_port;
				servers_given._nzbdownloader_server_maxconnections = i_maxconnections;
				servers_given._nzbdownloader_server_enablessl = sslCheckBox.isChecked();
				servers_given._nzbdownloader_server_username = usernameField.getText().toString().trim();
				servers_given._nzbdownloader_server_password = passwordField.getText().toString().trim();
				servers_given._nzbdownloader_log_enabledetailed = detailedLogCheckBox.isChecked();
				servers_given._nzbdownloader_folder_loadpath = loadPathField.getText().toString().trim();
				servers_given._nzbdownloader_folder_inclsubfolders = includeSubfoldersCheckBox.isChecked();
				servers_given._nzbdownloader_folder_folderlistener = folderListenerCheckBox.isChecked();
				servers_given._nzbdownloader_folder_checktimeout = timerCheckBox.isChecked();
				servers_given._nzbdownloader_folder_refreshtimeout = i_refreshtimeout;
				servers_given._nzbdownloader_nzbextension = extensionField.getText().toString().trim();
				servers_given._nzbdownloader_folder_savepath = savePathField.getText().toString().trim();
				servers_given._nzbdownloader_folder_cachepath = cachePathField.getText().toString().trim();
				servers_given._nzbdownloader_deletedecodefiles = deleteDecodedCheckBox.isChecked();
				servers_given._nzbdownloader_removenzbafterdone = removeNzbCheckBox.isChecked();
			} catch (Exception e) {}
			return servers_given;
		}
		
	}
	
	
	
	
	
	
	
    
    
    
    
    
    
    // Methods
    public void saveServers() {
		try {
			// All four tabs are found by the pager tags. A missing one makes its call below throw,
			// which shows the error and keeps the activity open.
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopListTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			// Each tab writes its part into the same `servers` object in pager order, before the
			// timestamps are set and the record is returned.
			generalTab.applyFormTo(servers);
			specificTab.fillServers(servers);
			startStopListTab.shareStartStopRules(servers);
			notificationsTab.attachNotifications(servers);
			
			// The created time is set only when it is still below 1, for example 0 on a new
			// record; the edited time is updated on every save.
			if(servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			// The caller receives RESULT_OK with the filled record and the server type, and the
			// activity closes.
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", servertype);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(viewServerNZBDownloader.this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * With no unsaved changes, closes at once with RESULT_CANCELED. Otherwise it asks: Save
	 * validates first and stays open on invalid input; Disregard closes with RESULT_CANCELED.
	 * Cancelling the dialog leaves the activity open.
	 */
	public void closeWithPrompt() {
		if(!hasUnsavedChanges()) {
			setResult(RESULT_CANCELED, null);
    		finish();
			return;
		}
		
		new AlertDialog.Builder(viewServerNZBDownloader.this).setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(!hasInvalidInput())
						saveServers();
				}
	    	}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}).setCancelable(true).create().show();
	}
	
	/**
	 * Asks the tabs in pager order and stops at the first problem. As used here, each tab method
	 * returns true when its input is invalid. An exception counts as invalid and is reported.
	 */
	public boolean hasInvalidInput() {
		
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopListTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if(generalTab.validateForm())
				return true;
			
			if(specificTab.hasInvalidInput())
				return true;
			
			if(startStopListTab.hasErrors())
				return true;
			
			if(notificationsTab.checkRequirements())
				return true;
			
		} catch (Exception e) {
			NetworkUtils.showAlert(viewServerNZBDownloader.this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		
		
		return false;
	}
	
	/**
	 * True if any tab reports edits, checked in pager order. An exception, such as a tab not
	 * found, yields false, so closeWithPrompt then closes without prompting.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificTab = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStopListTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if(generalTab.hasFormChanges())
				return true;
			
			if(specificTab.hasChanges())
				return true;
			
			if(startStopListTab.isModified())
				return true;
			
			if(notificationsTab.hasChanges())
				return true;
			
		} catch (Exception e) {}
		
		return false;
	}
	
	
}
