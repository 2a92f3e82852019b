/*
 * Edits one server's settings across six tabbed fragments and returns the result to the calling
 * activity. Setup data arrives as serializable extras, is replaced by saved instance state when
 * present, gets defaults when absent, and is handed to every tab in one shared Bundle. On save,
 * each tab fragment is found by the pager id plus its position. Each checks its own fields in tab
 * order, then writes them into the same server object in turn. That object is stamped with times
 * and sent back with RESULT_OK. Back, home and the Save prompt all go through one close path that
 * asks first only when a tab reports changes.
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

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class viewServerFlashPolicy extends AppCompatActivity {
	
	/**
	 * Builds the tabs on the pager; the tab order set in onCreate fixes the positions 0 to 5 that
	 * hasErrors, hasUnsavedChanges and saveServers use to find each fragment.
	 */
	TabPagerAdapter tabAdapter;
	/**
	 * Its id must stay R.id.pager, because every fragment lookup builds its tag from that id and
	 * the tab position.
	 */
	ViewPager pager;	
	
	String title = "Flash Policy Server";
    /**
     * Written into a newly created server and returned as the "_servertype" result extra, so the
     * caller receives it with the saved object.
     */
    String serverType = "flashpolicy1";
    
    /**
     * When non-null, a new server gets the path "/default_policy.xml", the policy path field is
     * disabled and the Specific tab skips its file-exists check.
     */
    DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	/**
	 * Returns true when any tab has an error, false when all pass. Tabs are checked in positions 0
	 * to 5 and the first true stops the scan, so the user sees at most one alert. Any exception,
	 * such as a failed cast of a looked-up fragment, shows its own alert and also counts as an
	 * error, so saving never goes ahead after a failure here.
	 */
	public boolean hasErrors() {
    	
    	try {
		    ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
		    SpecificTabFragment fragmentSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
		    SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
		    IpFilterFragment fragmentAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
		    StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
		    NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
		    
			if(fragmentGeneral.validateForm())
				return true;
    		if(fragmentSpecific.validate())
				return true;
			if(fragmentSsl.validateSslSettings())
				return true;
			if(fragmentAllowedIp.isRestricted())
				return true;	
			if(fragmentStartStop.hasErrors())
				return true;
			if(fragmentNotifications.checkRequirements())
				return true;
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    	}
    	
    	return false;
    	
    }
    
    /**
     * Same lookup as hasErrors, but an exception is swallowed and yields false, so a failed lookup
     * lets the activity close without asking to save.
     */
    public boolean hasUnsavedChanges() {
    	
    	try {
		    ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
		    SpecificTabFragment fragmentSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
		    SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
		    IpFilterFragment fragmentAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
		    StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
		    NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
		    
			if(fragmentGeneral.hasFormChanges())
				return true;
    		if(fragmentSpecific.hasChanges())
				return true;
			if(fragmentSsl.hasSslSettingsChanged())
				return true;
			if(fragmentAllowedIp.isDataChanged())
				return true;	
			if(fragmentStartStop.isModified())
				return true;
			if(fragmentNotifications.hasChanges())
				return true;
    	} catch (Exception e) {}
    	
    	return false;
    	
    }
	
	@Override
	public void onBackPressed() {
		// Routes back navigation through the same prompt as the home button, so unsaved edits are
		// never dropped silently.
		closeWithPrompt();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate, while no views have been created yet.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
				
		try {
			// Intent extras load first; a non-null savedInstanceState then overwrites all four
			// fields, and any key missing from that Bundle leaves its field null.
			if(getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		if(savedInstanceState!=null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		// Null fields get fresh objects here, so later code and the tab Bundle never see a null
		// list, server or settings object.
		if(miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();
		
		// Only a server that arrived without data gets defaults; an edited server keeps every
		// stored field, including its policy path.
		if(servers == null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			// applyPortSettings returns the object to keep, so its result replaces servers rather
			// than relying on changes made in place.
			servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			
			if(connectInfo==null) {
				// Without connectInfo the default path is absolute under external storage; if
				// building that path throws, the field keeps whatever the new object held.
				try { servers._flashpolicy_policyfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/default_policy.xml"; } catch (Exception e) {} 
			} else {
				servers._flashpolicy_policyfile = "/default_policy.xml";
			}
			
		}
		
		if(settings==null)
			settings = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tabs navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		pager = new ViewPager(this);
		pager.setId(com.seldetra.serversultimatepro.R.id.pager);
		// A limit of 20 is above the six tabs, so every tab fragment stays created and the lookups
		// by position can find tabs the user never opened.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		tabAdapter = new TabPagerAdapter(this, pager);
		
        // One Bundle is shared by all six tabs, so each fragment reads the same four keys at
        // creation.
        Bundle newFragArgs = new Bundle();
        newFragArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        newFragArgs.putSerializable("_DataSaveServers", servers);
        newFragArgs.putSerializable("_DataSaveServersMini_Array", miniServers);
        newFragArgs.putSerializable("_DataSaveSettings", settings);
		
		// Adding, removing or reordering tabs here shifts the positions 0 to 5 and must be matched
		// by the casts in hasErrors, hasUnsavedChanges and saveServers.
		androidx.appcompat.app.ActionBar.Tab tabGeneral = getSupportActionBar().newTab();
		tabGeneral.setText("General");
		tabAdapter.addTab(tabGeneral, ServerGeneralFragment.class, newFragArgs);
		androidx.appcompat.app.ActionBar.Tab tabSpecific = getSupportActionBar().newTab();
		tabSpecific.setText("Specific");
		tabAdapter.addTab(tabSpecific, SpecificTabFragment.class, newFragArgs);
		androidx.appcompat.app.ActionBar.Tab tabSsl = getSupportActionBar().newTab();
		tabSsl.setText("SSL");
		tabAdapter.addTab(tabSsl, SslSettingsFragment.class, newFragArgs);
		androidx.appcompat.app.ActionBar.Tab tabAllowedIp = getSupportActionBar().newTab();
		tabAllowedIp.setText("Allowed IP");
		tabAdapter.addTab(tabAllowedIp, IpFilterFragment.class, newFragArgs);
		androidx.appcompat.app.ActionBar.Tab tabStartStop = getSupportActionBar().newTab();
		tabStartStop.setText("Start/Stop");
		tabAdapter.addTab(tabStartStop, StartStopListFragment.class, newFragArgs);
		androidx.appcompat.app.ActionBar.Tab tabNotifications = getSupportActionBar().newTab();
		tabNotifications.setText("Notifications");
		tabAdapter.addTab(tabNotifications, NotificationsFragment.class, newFragArgs);
	
		if(savedInstanceState!=null) {
			// Restores the selected tab index stored under "tab" in onSaveInstanceState; a failure
			// keeps the default tab.
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Item id 3 is the id that onOptionsItemSelected matches to trigger a save.
		MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==3) {
			// hasErrors already showed an alert for the first failing tab, so a failed check
			// simply keeps the activity open.
			if(!hasErrors())
				saveServers();
		} else if(item.getItemId()==android.R.id.home) {
	    	closeWithPrompt();
		} else {
			// Only items not handled here go to super; the save and home branches fall through to
			// return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// These keys mirror those read back in onCreate, so a recreated activity restores the
			// same objects and tab.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}
    
    /**
     * Passes servers through each tab in tab order. Every apply method receives the current object
     * and returns the one to keep, so a later tab's fields win if two tabs write the same one. Any
     * exception shows an alert and the activity stays open with no result set.
     */
    public void saveServers() {
    	
    	try {

		    ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
		    SpecificTabFragment fragmentSpecific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
		    SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
		    IpFilterFragment fragmentAllowedIp = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
		    StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
		    NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
		    
			servers = fragmentGeneral.applyFormTo(servers);
			servers = fragmentSpecific.applyToServers(servers);
			servers = fragmentSsl.applySslSettings(servers);
			servers = fragmentAllowedIp.copyAllowedIps(servers);
			servers = fragmentStartStop.shareStartStopRules(servers);
			servers = fragmentNotifications.attachNotifications(servers);

	    	// A new server has statistics_created below 1 (for example 0), so it gets the current
	    	// time once; an existing creation time is kept while statistics_edited is refreshed on
	    	// every save.
	    	if(servers.statistics_created<1)
	    		servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
	    	Intent data = new Intent();
			data.putExtra("_DataSaveServers", servers);
			data.putExtra("_servertype", serverType); 
			setResult(RESULT_OK, data);
	    	finish();

    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
    	}
    	
    }
    
    /**
     * Closes at once with RESULT_CANCELED when no tab reports changes; otherwise asks first. Save
     * still runs hasErrors, so an invalid form keeps the activity open after its alert. Dismissing
     * the cancelable dialog leaves everything as it was.
     */
    public void closeWithPrompt() {
    	
    	if(hasUnsavedChanges()) {
    		
    		new AlertDialog.Builder(this).setTitle("Save")
    		.setMessage("Do you want to save or disregard all the made changes and close?")
    		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(!hasErrors())
						saveServers();
				}
	       })
    		
           .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
           	public void onClick(DialogInterface dialog, int whichButton) {
				setResult(RESULT_CANCELED, null);
           		finish();
           	}
       }).setCancelable(true).create().show();
    		
    	} else {
    		
    		setResult(RESULT_CANCELED, null);
    		finish();
    		
    	}
    }
    
    
    
    /**
     * Specific tab holding the built-in policy flag, policy file path, connection timeout and
     * policy request data. It reads its server data from its arguments, builds its fields from
     * those values, and the activity later calls validate, hasChanges and applyToServers. Like the
     * other tabs, validate returns true when there is an error.
     */
    public static class SpecificTabFragment extends Fragment {
    	
	    ViewFactory viewFactory = new ViewFactory();
	    
	    /**
	     * Holds the path field and Browse button, so one visibility change shows or hides both.
	     */
	    LinearLayout filePathRow;
	    CheckBox useBuiltinCheckBox;
	    EditText policyFileField;
	    EditText  timeoutField;
	    EditText  requestDataField;
	    
	    ServerBrowser fileBrowser = new ServerBrowser();
	    
	    DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
	    
	    /**
	     * Kept so the list item listener can dismiss the open dialog once a file is chosen; it
	     * stays null until the first show.
	     */
	    AlertDialog fileDialog = null;

    	@Override
	    public void onDestroy() {
	    	super.onDestroy();
	    } 

    	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    LinearLayout allLayout = viewFactory.createVerticalLayout(getActivity());
		    
		    ScrollView mainscrollview = viewFactory.createScrollView(getActivity());
		    LinearLayout container1 = viewFactory.createVerticalLayout(getActivity());
		    container1.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
		    mainscrollview.addView(container1);
		    allLayout.addView(mainscrollview);
		    
		    filePathRow = viewFactory.createVerticalLayout(getActivity());
		    
		    container1.addView(viewFactory.createSectionHeader(getActivity(), "Policy data"));
		    
		    useBuiltinCheckBox = viewFactory.createCheckBox(getActivity(), "Use built-in policy data.", servers._flashpolicy_usebuiltinpolicyfile);
		    // Toggles the path row on later changes only, so the row is shown only while the
		    // built-in data is not used.
		    useBuiltinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	if(isChecked) {
                		filePathRow.setVisibility(LinearLayout.GONE);
                	} else {
                		filePathRow.setVisibility(LinearLayout.VISIBLE);
                	}
                }
            });
		    container1.addView(useBuiltinCheckBox);
		    
		    policyFileField = viewFactory.createEditText(getActivity(), servers._flashpolicy_policyfile);
		    filePathRow.addView(policyFileField);
		    
		    Button browse = viewFactory.createWeightedButton(getActivity());
		    browse.setText("Browse");
		    browse.setOnClickListener(new BrowseClickListener());
		    filePathRow.addView(browse);
		    container1.addView(filePathRow);
		    
		    // Hides the row for a stored built-in setting; the listener was attached after the
		    // checkbox was created, so it never fired for the initial value.
		    if(servers._flashpolicy_usebuiltinpolicyfile)
		    	filePathRow.setVisibility(LinearLayout.GONE);
		    	
		    container1.addView(viewFactory.createSpacer(getActivity()));
		    container1.addView(viewFactory.createSectionHeader(getActivity(), "Connection timeout (seconds)"));
		    
		    // Starts with the stored timeout and is passed the bounds 0 and 999999.
		    timeoutField = viewFactory.createRangeIntEdit(getActivity(), servers._flashpolicy_connectiontimeout, 0, 999999);
		    container1.addView(timeoutField);
		    
		    container1.addView(viewFactory.createSpacer(getActivity()));
		    container1.addView(viewFactory.createSectionHeader(getActivity(), "Policy request data"));
		    container1.addView(viewFactory.createTextView(getActivity(), "Changing this might cause the server not to respond to valid policy requests."));
		    requestDataField = viewFactory.createEditText(getActivity(), servers._flashpolicy_policyrequestdata);
		    container1.addView(requestDataField);
		    
		    // With connectInfo the path is locked to what the server was given, matching the
		    // skipped file-exists check in validate.
		    if(connectInfo!=null)
		    	policyFileField.setEnabled(false);
		    
			return allLayout;
	    }
	    
    	@Override
	    public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    
		    try {
		    	if(getArguments()!=null) {
		    		servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
		    		connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
		    	}
		    } catch (Exception e) {}
		    
		    if(servers==null)
    			servers = new DataSaveServers();

	    }

	    public boolean validate() {
	    	
	    	try {
	        	// The file must exist only when built-in data is off and there is no connectInfo;
	        	// with either one, any path passes.
	        	if(!useBuiltinCheckBox.isChecked() && !FileUtils.fileExists(policyFileField.getText().toString().trim()) && connectInfo==null) {
	        		NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid policy file on the 'Specific' tab.");
	        		return true;
	        	}
	        	if(timeoutField.getText().toString().trim().equals("")) {
	        		NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid connection timeout on the 'Specific' tab.");
	        		return true;
	        	}
	        	if(requestDataField.getText().toString().trim().equals("")) {
	        		NetworkUtils.showAlert(getActivity(), "Error", "Fill in valid policy data on the 'Specific' tab.");
	        		return true;
	        	}
	    	} catch (Exception e) {
	    		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
	    		return true;
	    	}
	    	return false;
	    	
	    }
	    /**
	     * A timeout that does not parse falls back to the stored value, so text such as "abc"
	     * counts as unchanged for that field. Text fields are trimmed before comparing, so "x "
	     * equals a stored "x". Any exception reports no changes.
	     */
	    public boolean hasChanges() {
	    	
	    	try {
	    		int connectiontimeout = servers._flashpolicy_connectiontimeout;
    			try { connectiontimeout = Integer.parseInt(timeoutField.getText().toString()); } catch (Exception e) {}
    		
	    		return (useBuiltinCheckBox.isChecked()!=servers._flashpolicy_usebuiltinpolicyfile ||
        			!policyFileField.getText().toString().trim().equals(servers._flashpolicy_policyfile) ||
        			connectiontimeout!=servers._flashpolicy_connectiontimeout ||
        			!requestDataField.getText().toString().trim().equals(servers._flashpolicy_policyrequestdata));
	    	} catch (Exception e) {}
	    	return false;
	    	
	    }
	    /**
	     * Writes into the object passed in, not this fragment's own copy, and returns it. The
	     * timeout falls back to this fragment's stored value when the text does not parse: "30"
	     * stores 30, while an empty field keeps the old value. If a step throws, the fields
	     * written before it stay set and the object is still returned.
	     */
	    public DataSaveServers applyToServers(DataSaveServers servers) {
	    	
	    	try {
	    		
    			int connectiontimeout = this.servers._flashpolicy_connectiontimeout;
    			try { connectiontimeout = Integer.parseInt(timeoutField.getText().toString()); } catch (Exception e) {}
    			
	    		servers._flashpolicy_usebuiltinpolicyfile = useBuiltinCheckBox.isChecked();
	    		servers._flashpolicy_policyfile = policyFileField.getText().toString().trim();
	    		servers._flashpolicy_connectiontimeout = connectiontimeout;
	    		servers._flashpolicy_policyrequestdata = requestDataField.getText().toString().trim();
	    		
	    	} catch (Exception e) {}
	    	
	    	return servers;
	    }
	    
	    /**
	     * Opens a file browser starting at the current path text. Its list listener enters
	     * readable folders, alerts for unreadable ones, and for a file fills the path field and
	     * closes the dialog.
	     */
	    final class BrowseClickListener implements View.OnClickListener {
			  @Override
			  public void onClick(View v) {
				  
				  AlertDialog.Builder ab = fileBrowser.createFolderDialog(getActivity(), "Select file", null, policyFileField.getText().toString().trim(), null);
				  
				  fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  	   @Override
				  	   public void onItemClick(AdapterView<?> l, View vv, int i, long id) {
				  		   try {
				  			   // The clicked position i indexes filePaths, so the list rows and
				  			   // that list must stay in the same order.
				  			   File file = new File(fileBrowser.filePaths.get(i));
				  			   if(file.isDirectory()) {
				  				   if(file.canRead())
				  				  	fileBrowser.browseFolder(fileBrowser.filePaths.get(i));
				  	            else 
				  	            	NetworkUtils.showAlert(getActivity(), "Error", "\"" + file.getName() + "\" folder can't be read.");
				  			   } else {
				  				   String file1 = fileBrowser.filePaths.get(i);
				  				   policyFileField.setText(file1);
				  				   if(fileDialog!=null)
				  					   fileDialog.dismiss();
				  			   }
				  		   } catch (Exception e) {}
				  	   }
				  });
				  // Cancelling only shows an alert; the path field keeps its previous text.
				  ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
					  	@Override
					  	public void onCancel(DialogInterface dialog) {
		  		 		  	try {
		  		 		  		NetworkUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
		  		 		    } catch (Exception e) {}
					  }
				  });
				  
				  // Stored only after show returns, which is why the item listener checks
				  // fileDialog for null before dismissing.
				  fileDialog = ab.show();

			  }
	    }
	    
    }

}
