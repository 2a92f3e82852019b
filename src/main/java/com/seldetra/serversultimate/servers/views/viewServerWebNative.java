/*
 * Builds the create-or-edit screen for one web server entry of type "webnative1" and returns the
 * edited entry to the caller. onCreate restores the entry, connectInfo, the mini-server list and
 * the settings from saved state or intent extras, or, for a new entry, fills in defaults and a
 * starter MIME list. It then hands all four objects in one Bundle to six tab fragments. validate,
 * hasChanges and save find those fragments again by pager position, so tab order and the casts in
 * these methods must stay in step. save passes the entry through each fragment's apply method in
 * tab order, stamps the timestamps and finishes with RESULT_OK; closing without saving finishes
 * with RESULT_CANCELED.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerWebNative extends AppCompatActivity {

    /**
     * Shown as the action bar title.
     */
    String title = "Web Native Server";
	/**
	 * Stored as general_servertype on a new entry and returned to the caller under "_servertype"
	 * by save.
	 */
	String serverType = "webnative1";

	/**
	 * The entry being edited; save replaces it with the value each fragment's apply step returns.
	 */
	DataSaveServers servers = null;
	/**
	 * When null, root detection and the document root default refer to this device; when set, its
	 * _info_isrooted flag and "/" are used instead.
	 */
	DataSaveServers connectInfo = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;

	public viewServerWebNative() {
		new ServerBrowser();
	}
	
	/**
	 * Returns true when there are errors, so callers save only on false. Fragments are checked in
	 * tab order and the first one that returns true stops the chain, so at most one fragment's
	 * alert is shown per attempt.
	 */
	public boolean validate()
	{
		try {
			// Tags come from NetworkUtils.getSwitcherTag with the pager id and the page index;
			// index 0 to 5 must match the order addTab is called in onCreate, or the casts throw.
			ServerGeneralFragment frm0 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment frm1 = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));            
			OtherFragment frm2 = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment frm3 = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment frm4 = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment frm5 = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			if (frm0.validateForm())
				return true;
			if (frm1.validate())
				return true;            
			if (frm2.checkRequirements())
				return true;
			if (frm3.isRestricted())
				return true;
			if (frm4.hasErrors())
				return true;
			if (frm5.checkRequirements())
				return true;

		} catch (Exception ex) {
			// Any exception, including a ClassCastException or a null fragment, is shown to the
			// user and counted as an error, so save is never reached.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reports true as soon as any tab reports an unsaved edit, checked in tab order; confirmClose
	 * uses the result to decide between closing at once and asking first.
	 */
	public boolean hasChanges()
	{
		try {
			ServerGeneralFragment frm0 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment frm1 = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));            
			OtherFragment frm2 = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment frm3 = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment frm4 = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment frm5 = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));


			if (frm0.hasFormChanges())
				return true;
			if (frm1.hasChanges())
				return true;           
			if (frm2.hasChanges())
				return true;
			if (frm3.isDataChanged())
				return true;
			if (frm4.isModified())
				return true;
			if (frm5.hasChanges())
				return true;
			
		} catch (Exception ex) {
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the same unsaved-changes check as the home button.
		confirmClose();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in place before any view is created.
		ThemeUtils.applyTheme(this);	
		super.onCreate(savedInstanceState);
		
		new PrefsStore(this);

		
		try {
			if (getIntent().getExtras()!=null)
			{
				// Intent extras give the starting values when the screen is first opened.
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) { 
		}
		
		try {
			// Read after the extras, so after recreation the saved copies win over what the intent
			// carried.
			if (savedInstanceState!=null)
			{
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) { 
		}
		
		// An empty list keeps later code and the fragments from getting null for this key.
		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();

		// Defaults are filled in only for a new entry; an existing entry passed in keeps all its
		// values.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			// ServerTypes.applyPortSettings receives connectInfo and the existing mini servers and
			// returns the entry that is kept from here on.
			servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			
			// Root defaults to on when this device looks rooted (no connectInfo), or when
			// connectInfo itself reports root; otherwise off.
			if ((connectInfo==null && RootUtils.isDeviceRooted(this)) || (connectInfo!=null && connectInfo._info_isrooted))
				servers.general_useroot = true;
			else
				servers.general_useroot = false;
			
			if (connectInfo==null) {
				try {
					// External storage path with a trailing slash; if reading it throws,
					// general_docroot keeps whatever DataSaveServers starts with.
					servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception ex) {
				}
			} else {
				// With connectInfo set, the local storage path does not apply, so the filesystem
				// root is used.
				servers.general_docroot = "/";
			}
			
			// Daemonize and inetd start off and verbose starts on; the Specific tab shows these as
			// its initial checkbox states.
			servers.general_daemonize = false;
			servers.general_mode_inetd = false;
			servers.general_mode_verbose = true;
			
			
			// Each createOther call derives its ids from general_data_other as it stands, so every
			// entry must be added before the next call; building them all first and adding later
			// would hand each the same starting list.
			servers.general_data_other.add(createOther(servers, ".htm", "text/html"));
			servers.general_data_other.add(createOther(servers, ".html", "text/html"));
			servers.general_data_other.add(createOther(servers, ".jpg", "image/jpeg"));
			servers.general_data_other.add(createOther(servers, ".jpeg", "image/jpeg"));
			servers.general_data_other.add(createOther(servers, ".gif", "image/gif"));
			servers.general_data_other.add(createOther(servers, ".png", "image/png"));
			servers.general_data_other.add(createOther(servers, ".txt", "text/plain"));
			servers.general_data_other.add(createOther(servers, ".h", "text/plain"));
			servers.general_data_other.add(createOther(servers, ".c", "text/plain"));
			servers.general_data_other.add(createOther(servers, ".cc", "text/plain"));
			servers.general_data_other.add(createOther(servers, ".cpp", "text/plain"));
			servers.general_data_other.add(createOther(servers, ".css", "text/css"));
			servers.general_data_other.add(createOther(servers, ".wav", "audio/wav"));
			servers.general_data_other.add(createOther(servers, ".avi", "video/x-msvideo"));
			servers.general_data_other.add(createOther(servers, ".qt", "video/quicktime"));
			servers.general_data_other.add(createOther(servers, ".mov", "video/quicktime"));
			servers.general_data_other.add(createOther(servers, ".mpe", "video/mpeg"));
			servers.general_data_other.add(createOther(servers, ".mpeg", "video/mpeg"));
			servers.general_data_other.add(createOther(servers, ".mid", "audio/midi"));
			servers.general_data_other.add(createOther(servers, ".midi", "audio/midi"));
			servers.general_data_other.add(createOther(servers, ".mp3", "audio/mpeg"));
			servers.general_data_other.add(createOther(servers, ".ipk", "application/octet-stream"));
		}
		
		// The fragments get a non-null settings object even when none was passed in.
		if (settings==null)
			settings = new DataSaveSettings();
		
		
	    getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
    	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The pager is built in code rather than inflated, so it needs R.id.pager set explicitly;
		// the fragment tags that validate, hasChanges and save look up are built from that id.
		viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is above the five neighbours of any page, so all six fragments are created
        // and kept; otherwise a tab far from the current one could have no fragment and the
        // lookups by tag would return null.
        viewPager.setOffscreenPageLimit(20);

        setContentView(viewPager);

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        // One Bundle is shared by every tab, so each fragment starts from the same connectInfo,
        // entry, mini-server list and settings.
        Bundle data = new Bundle();
        data.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        data.putSerializable("_DataSaveServers", servers);
        data.putSerializable("_DataSaveServersMini_Array", miniServers);
        data.putSerializable("_DataSaveSettings", settings);
        
        // general
        ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
        tabGeneral.setText("General");
        // addTab order fixes the page index each fragment is found under later: General 0,
        // Specific 1, MIME 2, Allowed IP 3, Start/Stop 4, Notifications 5.
        pagerAdapter.addTab(tabGeneral, ServerGeneralFragment.class, data);

        // specific
        ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
        tabSpecific.setText("Specific");
        pagerAdapter.addTab(tabSpecific, SpecificFragment.class, data);
        
        // mime
        ActionBar.Tab tabMime = getSupportActionBar().newTab();
        tabMime.setText("MIME");
        pagerAdapter.addTab(tabMime, OtherFragment.class, data);

        // ip filter
        ActionBar.Tab tabIpFilter = getSupportActionBar().newTab();
        tabIpFilter.setText("Allowed IP");
        pagerAdapter.addTab(tabIpFilter, IpFilterFragment.class, data);

        // auto start & stop
        ActionBar.Tab tabAutoStartStop = getSupportActionBar().newTab();
        tabAutoStartStop.setText("Start/Stop");
        pagerAdapter.addTab(tabAutoStartStop, StartStopListFragment.class, data);

        // notifications
        ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
        tabNotifications.setText("Notifications");
        pagerAdapter.addTab(tabNotifications, NotificationsFragment.class, data);
        
		
		if (savedInstanceState!=null) {
			try {
				// Passes the tab index stored under "tab" by onSaveInstanceState; a failure here
				// is ignored and the screen stays on its default tab.
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch(Exception ex) { }
		}
		
    }
	
	/**
	 * Builds one MIME mapping for the entry: file extension, MIME type, ids derived from the
	 * entry's current general_data_other list, and the entry's server type. The server is only
	 * read here; the caller adds the result.
	 */
	public static DataSaveServersOther createOther(DataSaveServers server, String sExt, String sType) {
		DataSaveServersOther dssO = new DataSaveServersOther();
		dssO._webnative_ext = sExt;
		dssO._webnative_mime = sType;
		dssO.general_uniqueid = DataSaveUtils.generateOtherId(server.general_data_other);
		dssO.general_uniqueid_short = DataSaveUtils.generateOtherShortId(server.general_data_other);
		dssO.general_uniqueid_number = DataSaveUtils.nextOtherNumber(server.general_data_other);
		dssO.general_servertype = server.general_servertype;
		return dssO;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the id onOptionsItemSelected checks to trigger validate and save.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
    	return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			// validate returns true on errors, so save runs only when every tab passes; otherwise
			// the tab's alert is shown and the screen stays open.
			if (!validate())
				save();
		} else if (item.getItemId() == android.R.id.home) {
			confirmClose();
		} else {
	        // Items not handled here go to the superclass, and only that branch returns its
	        // result; the two handled cases report true.
	        return super.onOptionsItemSelected(item);
		}
        return true;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Only the current tab index and the four objects are stored; servers holds edits only
			// once save has applied them.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
		    outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		    outState.putSerializable("_DataSaveServers", servers);
		    outState.putSerializable("_DataSaveServersMini_Array", miniServers);
	        outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ex) { }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The "Specific" tab: root, daemonize, verbose and inetd flags, the document root, the
	 * authentication realm and an optional custom config file path. The activity calls validate,
	 * hasChanges and applyTo on it by pager index 1.
	 */
	public static class SpecificFragment extends Fragment {

		ViewFactory tabFactory = new ViewFactory();

		/**
		 * One browser instance serves both Browse buttons; its current directory, list and
		 * filename field are read back in the dialog callbacks.
		 */
		ServerBrowser serverBrowser = new ServerBrowser();
        DataSaveServers servers = null;
        DataSaveServers connectInfo = null;
		/**
		 * Holds whichever browse dialog was shown last, so item clicks and Cancel can dismiss it.
		 */
		AlertDialog dlgFolderOpen = null;
		
		CheckBox rootCheck;
		CheckBox daemonizeCheck;
		CheckBox inetdCheck;
		CheckBox verboseCheck;
		
		EditText docRootEdit;
		EditText authRealmEdit;
		CheckBox customConfigCheck;
		EditText configLocationEdit;
		LinearLayout configLocationLayout;

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        LinearLayout layMain;
	        
	        // here we generate the view using our own factory, it's based on a vertical LinearLayout
			layMain = tabFactory.createVerticalLayout(getActivity());

			// All settings sit in a padded vertical layout inside a scroll view so long content
			// stays reachable.
			ScrollView scrlContent = tabFactory.createScrollView(getActivity());

			LinearLayout laySettings = tabFactory.createVerticalLayout(getActivity());
			laySettings.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrlContent.addView(laySettings);
			layMain.addView(scrlContent);
			
			// Created before the custom-config checkbox listener is set, because that listener
			// toggles its visibility; it is added to the screen only after its own children are in
			// place.
			configLocationLayout = tabFactory.createVerticalLayout(getActivity());
			
			laySettings.addView(tabFactory.createSectionHeader(getActivity(), "General"));
			// Reads servers, which must already be non-null when the view is built.
			rootCheck = tabFactory.createCheckBox(getActivity(), "Enable root", servers.general_useroot);
			laySettings.addView(rootCheck);
        	
            rootCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	// Only warns when root is switched on without being detected (on this device
                	// if connectInfo is null, else from connectInfo's flag); the box stays checked
                	// either way.
                	if (isChecked) {
						if ((connectInfo==null && RootUtils.isDeviceRooted(getActivity())) || (connectInfo!=null && connectInfo._info_isrooted))
						{}
						else
							NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
                	}
                }
            });
			
			daemonizeCheck = tabFactory.createCheckBox(getActivity(), "Enable daemonize", servers.general_daemonize);
			laySettings.addView(daemonizeCheck);
			// inetd mode is kept in the settings but not shown
			inetdCheck = tabFactory.createCheckBox(getActivity(), "Enable mode inetd", servers.general_mode_inetd);
			verboseCheck = tabFactory.createCheckBox(getActivity(), "Enable mode verbose", servers.general_mode_verbose);
			laySettings.addView(verboseCheck);
			
			laySettings.addView(tabFactory.createSpacer(getActivity()));
			laySettings.addView(tabFactory.createSectionHeader(getActivity(), "Document root"));
			
			// document root
        	docRootEdit = tabFactory.createEditText(getActivity(), servers.general_docroot);
        	laySettings.addView(docRootEdit);

        	Button btnFolderOpen = tabFactory.createWeightedButton(getActivity());
			btnFolderOpen.setText("Browse");
			btnFolderOpen.setOnClickListener(new DocRootBrowseListener());
			laySettings.addView(btnFolderOpen);
				

			laySettings.addView(tabFactory.createSpacer(getActivity()));
			laySettings.addView(tabFactory.createSectionHeader(getActivity(), "Authentication REALM"));
			
			// authentication realm
        	authRealmEdit = tabFactory.createEditText(getActivity(), servers._web_auth_realm);
        	laySettings.addView(authRealmEdit);

			laySettings.addView(tabFactory.createSpacer(getActivity()));
			laySettings.addView(tabFactory.createSectionHeader(getActivity(), "Other"));
			
			customConfigCheck = tabFactory.createCheckBox(getActivity(), "Set custom location config file", servers.general_customlocationconfig_enable);
			laySettings.addView(customConfigCheck);
			
            customConfigCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                	if (isChecked) {
	                	NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPort\nListen on network interface\nAll specific settings\nMimes\nAllowed IP's");
	                } else {
	                	NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
	                }
                	// Shows the config path controls only while the option is on, and they appear
                	// just below the checkbox.
                	if (isChecked)
                		configLocationLayout.setVisibility(View.VISIBLE);
	                else
	                	configLocationLayout.setVisibility(View.GONE);
                }
            });
            

			configLocationLayout.addView(tabFactory.createSpacer(getActivity()));
			configLocationLayout.addView(tabFactory.createTextView(getActivity(), "Config location"));
			
			configLocationEdit = tabFactory.createEditText(getActivity(), servers.general_customlocationconfig_location);
			configLocationLayout.addView(configLocationEdit);

			Button btnConfigLoactionOpen = tabFactory.createWeightedButton(getActivity());
			btnConfigLoactionOpen.setText("Browse");
			btnConfigLoactionOpen.setOnClickListener(new ConfigLocationBrowseListener());
			configLocationLayout.addView(btnConfigLoactionOpen);

			configLocationLayout.addView(tabFactory.createSpacer(getActivity()));
			
			
			laySettings.addView(configLocationLayout);
			
			// Matches the initial visibility to the stored flag, since the listener only fires on
			// later changes.
			if (servers.general_customlocationconfig_enable==false)
				configLocationLayout.setVisibility(View.GONE);
			
			
		    return layMain;
	    }

		
        /**
         * Reads this tab's arguments into servers and connectInfo; if they are missing or fail to
         * cast, servers falls back to an empty DataSaveServers so building the view does not hit
         * null.
         */
        @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	         try {
	             if (getArguments()!=null) {
	     			servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
	     			connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
	     		}
	
	         } catch (Exception ex) { }
	         
	         if (servers==null)
	        	 servers = new DataSaveServers();
	         
	     }
        
		/**
		 * Opens a folder picker that starts at the saved document root, not at the text currently
		 * in the field.
		 */
		final class DocRootBrowseListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				AlertDialog.Builder bld = serverBrowser.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_docroot, connectInfo);
				bld.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Copies the browser's current directory into the field; nothing is saved
						// until the activity's save runs.
						docRootEdit.setText(serverBrowser.getCurrentDir());
					}
				});
				bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dlgFolderOpen!=null)
							dlgFolderOpen.dismiss();
					}
				});
				// Kept so the Cancel button can dismiss the same dialog.
				dlgFolderOpen = bld.show();
			}
		}
		
		/**
		 * Opens a save-file picker preset to "httpd.conf" in the stored config location, and lets
		 * the user either pick an existing file or type a new name in the current folder.
		 */
		final class ConfigLocationBrowseListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v) {
				AlertDialog.Builder bld = serverBrowser.createSaveFileDialog(getActivity(), "Save", "httpd.conf", null, servers.general_customlocationconfig_location, connectInfo);
				
				// Replaces the browser's list click so tapping a folder browses into it, while
				// tapping a file selects it and closes the dialog.
				serverBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						DataOther _dO = serverBrowser.fileItems.get(position);
						if (!_dO._filelist_file_isfile)
						{
							try
							{
								// Browses by the item's own path first; if that throws, the path
								// at the same position in filePaths is used instead.
								serverBrowser.browseFolder(_dO._filelist_file_path);
							}
							catch (Exception ex)
							{
								serverBrowser.browseFolder(serverBrowser.filePaths.get(position));
							}
						}
						else
						{
							// The full path of the tapped file comes from filePaths, which is read
							// at the same position as fileItems.
							String file = serverBrowser.filePaths.get(position);
							configLocationEdit.setText(file);
							if (dlgFolderOpen!=null)
								dlgFolderOpen.dismiss();
						}
					}
				});
				bld.setPositiveButton("Save here", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String filename = serverBrowser.filenameField.getText().toString();
						// Joins the current directory and the typed filename with no separator
						// added, so the result has a slash between them only if getCurrentDir
						// returns one; for "/sdcard/" and "httpd.conf" it gives
						// "/sdcard/httpd.conf".
						String pathname = serverBrowser.getCurrentDir() + filename;
						configLocationEdit.setText(pathname);
					}
				});
				bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dlgFolderOpen!=null)
							dlgFolderOpen.dismiss();
					}
				});
				dlgFolderOpen = bld.show();
			}
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
		}
		
	    /**
	     * Returns true when the tab has errors, following the activity's convention; each failure
	     * shows its own alert first.
	     */
	    public boolean validate()
	    {
		    try {
				
				// An empty root always fails; an existence check runs only when connectInfo is
				// null, so with connectInfo set any non-empty path passes.
				if (docRootEdit.getText().toString().trim().equals("") || (!FileUtils.fileExists(docRootEdit.getText().toString().trim()) && connectInfo==null)) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid root.");
					return true; // contains errors!
				}
				
				// A config path is required only while the custom location option is checked; an
				// empty path with the option off is accepted.
				if (customConfigCheck.isChecked() && configLocationEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid config location on the 'Specific' tab.");
					return true; // contains errors!
				}
				
	    	} catch (Exception ex) {
	    		// Any exception, for example widgets not yet built, is reported and counted as an
	    		// error so the activity will not save.
	    		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
	    		return true; // contains errors!
	    	}
	
	    	return false; // no errors
	    	
	    }
	    
	    /**
	     * Compares each widget with the stored entry and stops at the first difference; an
	     * exception gives false.
	     */
	    public boolean hasChanges()
	    {
	    	try {
		    	if (rootCheck.isChecked()!=servers.general_useroot) return true;
		    	if (daemonizeCheck.isChecked()!=servers.general_daemonize) return true;
		    	if (inetdCheck.isChecked()!=servers.general_mode_inetd) return true;
		    	if (verboseCheck.isChecked()!=servers.general_mode_verbose) return true;
		    	
		    	// Text is trimmed before comparing, so "/sdcard/" edited to "/sdcard/ " compares
		    	// equal and counts as unchanged.
		    	if (!docRootEdit.getText().toString().trim().equals(servers.general_docroot)) return true;
		    	if (!authRealmEdit.getText().toString().trim().equals(servers._web_auth_realm)) return true;
		    	if (customConfigCheck.isChecked()!=servers.general_customlocationconfig_enable) return true;
		    	if (!configLocationEdit.getText().toString().trim().equals(servers.general_customlocationconfig_location)) return true;
	    	} catch (Exception ex) { }
	    	
	    	return false;
	    }
	    
	    /**
	     * Writes every widget value into the given entry and returns that same object, so the
	     * activity can chain it with the other tabs' apply steps.
	     */
	    public DataSaveServers applyTo(DataSaveServers _server) {
	    	try {
		    	_server.general_useroot = rootCheck.isChecked();
		    	_server.general_daemonize = daemonizeCheck.isChecked();
		    	// Saved from the hidden inetd checkbox, so the stored flag is written back with
		    	// whatever value it was loaded with.
		    	_server.general_mode_inetd = inetdCheck.isChecked();
		    	_server.general_mode_verbose = verboseCheck.isChecked();
		    	
		    	// Stored trimmed, the same form hasChanges compares against.
		    	_server.general_docroot = docRootEdit.getText().toString().trim();
		    	_server._web_auth_realm = authRealmEdit.getText().toString().trim();
		    	_server.general_customlocationconfig_enable = customConfigCheck.isChecked();
		    	_server.general_customlocationconfig_location = configLocationEdit.getText().toString().trim();
	    	} catch (Exception ex) { }
	    	
	    	return _server;
	    }
	
	}
	
	/**
	 * Closes at once with RESULT_CANCELED when nothing changed; otherwise asks whether to save or
	 * discard.
	 */
	public void confirmClose()
	{
		if (!hasChanges()) {
        	setResult(RESULT_CANCELED, null);
			finish();
		} else {
			final AlertDialog.Builder alertbox = new AlertDialog.Builder(viewServerWebNative.this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
					// On validation errors the tab's alert is shown and the screen stays open;
					// save itself finishes the activity on success.
					if (!validate()) {
						save();
					}
		        }
		    })
		    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
		        	setResult(RESULT_CANCELED, null);
					finish();
			    }
			}).setCancelable(true);
			alertbox.create().show();
		}
	}
	
	/**
	 * Collects every tab's values into servers, stamps the timestamps and returns the entry with
	 * RESULT_OK; callers run validate first.
	 */
	public void save()
	{
		try {
			ServerGeneralFragment frm0 = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment frm1 = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));            
			OtherFragment frm2 = (OtherFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment frm3 = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment frm4 = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment frm5 = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			// Order follows the tabs; each step receives the entry returned by the previous one,
			// so a later tab overwrites any field an earlier one also sets.
			servers = frm0.applyFormTo(servers);
			servers = frm1.applyTo(servers);
			servers = frm2.attachOther(servers);
			servers = frm3.copyAllowedIps(servers);
			servers = frm4.shareStartStopRules(servers);
			servers = frm5.attachNotifications(servers);
			
			// A value below 1 marks an entry that was never saved, so the creation time is set
			// only once, while the edit time is refreshed on every save.
			if (servers.statistics_created<1)
	   			servers.statistics_created = new Date().getTime();
	   		servers.statistics_edited = new Date().getTime();
			
			// The caller receives the updated entry under "_DataSaveServers" and the server type
			// under "_servertype".
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception ex) {
			// On failure the alert is shown and the activity stays open without a result, so no
			// partial entry is returned.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
			return;
		}
	}
	
}
