/*
 * Edits the settings of one test-protocol server entry in a screen of six swipeable tabs and hands
 * the edited entry back as an activity result. onCreate gathers the entry, its connection info,
 * the list of other entries and the app settings from the launching intent or from saved state,
 * then gives all six tab fragments one shared argument bundle. Saving and closing look each tab
 * fragment up by its pager tag and position. They first ask each tab to validate or report
 * changes, then pass a single DataSaveServers through every tab's apply method in tab order. The
 * nested SpecificFragment owns the protocol choice and the TCP/UDP switches.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity extending AppCompatActivity whose tab positions 0 to 5 must stay in step with the order of the addTab
 * calls in onCreate, because every lookup below finds a fragment by that position alone.
 */
public class viewServerTest extends AppCompatActivity {

	/**
	 * Tab at pager position 1; it loads the entry in onCreate and builds its form in onCreateView, and later
	 * answers validate, hasChanges and applyTo for the activity, all of which read the widgets
	 * created in onCreateView.
	 */
	public static class SpecificFragment extends Fragment {
		/**
		 * ViewFactory used only to build this tab's layouts, section headers, spacer and
		 * checkboxes.
		 */
		ViewFactory prepareLayout=new ViewFactory();
		/**
		 * Entry whose _test_ fields seed the widgets and serve as the baseline in hasChanges; it
		 * is never null once onCreate has run.
		 */
		DataSaveServers servers=null;
	    
		/**
		 * The spinner's selected position is the stored server type, indexed the same way as
		 * service_options.
		 */
		Spinner serprot;
		CheckBox spec_enabletcp,spec_enableudp;
		
		/**
		 * Labels in stored order: position 0 Echo, 1 Discard, 2 Character Generator, 3 QOTD.
		 */
		String[] service_options;
		
		// The first selection event comes from the initial setSelection() and shows no information
		int onselect=0;
		
	    /**
	     * Reads the serialized entry under "_DataSaveServers" from the bundle returned by getArguments(). A
	     * missing bundle, a missing key or a failed cast leaves servers null, and the fallback
	     * below then supplies a new DataSaveServers so onCreateView never reads through null.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        
			try {
		        if(getArguments()!=null)
		        	servers=(DataSaveServers)getArguments().getSerializable("_DataSaveServers");
			} catch (Exception e) {}
			
			if(servers==null) {
				servers=new DataSaveServers();
			}
	        
	    }

	    
	    /**
	     * Builds a vertical layout holding a scroll view, whose padded inner area holds the type
	     * spinner and the two checkboxes. Every widget starts from the values in servers, so this
	     * must run after onCreate.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
	    	LinearLayout ll = prepareLayout.createVerticalLayout(getActivity());
	        ScrollView sv = prepareLayout.createScrollView(getActivity());
		    LinearLayout mainArea = prepareLayout.createVerticalLayout(getActivity());
		    // Adds 10 dp of padding on the left and right only, converted to pixels for the
		    // current screen.
		    mainArea.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
		    sv.addView(mainArea);
		    ll.addView(sv);
	    	
		    
		    mainArea.addView(prepareLayout.createSectionHeader(getActivity(), "Server type"));
		   	
		   	serprot = new Spinner(getActivity());
	    	service_options=new String[]{"Echo Protocol","Discard Protocol","Character Generator Protocol","Quote of the day (QOTD)"};
		    
		    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,service_options);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serprot.setAdapter(adapter1);
	    	
	    	mainArea.addView(serprot);
	    	// Each selection after the first shows a description of the chosen protocol; a
	    	// position outside 0 to 3 shows nothing.
	    	serprot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> paret, View view, int position,long id) {
					// The counter moves from 0 to 1 once and is never reset, so every later
					// selection reaches the alert branch.
					if(onselect==0) {onselect++;}
					else {
						if(position==0)
							NetworkUtils.showAlert(getActivity(), "Information", "This server sends back an identical copy of the data it receives. Normally the Echo Protocol runs on port 7 but because of limitations of Android you can only pick a port >1024.");
						else if(position==1)
							NetworkUtils.showAlert(getActivity(), "Information", "This server will simple discard all data received. Normally the Discard Protocol runs on port 9 but because of limitations of Android you can only pick a port >1024.");
						else if(position==2)
							NetworkUtils.showAlert(getActivity(), "Information", "Upon opening a TCP connection, the server starts sending arbitrary characters to the connecting host and continues until the host closes the connection. In the UDP implementation of the protocol, the server sends a UDP datagram containing a random number (between 0 and 512) of characters every time it receives a datagram from the connecting host. Any data received by the server is discarded. Normally the Character Generator Protocol runs on port 19 but because of limitations of Android you can only pick a port >1024.");
						else if(position==3)
							NetworkUtils.showAlert(getActivity(), "Information", "This server send a random quote when it received data. Any data received by the server is discarded. Normally the Quote Of The Day (QOTD) protocol runs on port 17 but because of limitations of Android you can only pick a port >1024.");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}});
			// Restores the stored type; for example, a value of 2 selects Character Generator
			// Protocol.
			serprot.setSelection(servers._test_servertype);
		    
		    mainArea.addView(prepareLayout.createSpacer(getActivity()));
		    
		    
			mainArea.addView(prepareLayout.createSectionHeader(getActivity(), "Servers"));
			
			// Both checkboxes start from the stored flags, which are the same values hasChanges
			// compares against.
			spec_enabletcp=prepareLayout.createCheckBox(getActivity(), "Enable TCP server", servers._test_enabletcp);
			mainArea.addView(spec_enabletcp);

			spec_enableudp=prepareLayout.createCheckBox(getActivity(), "Enable UDP server", servers._test_enableudp);
			mainArea.addView(spec_enableudp);
	    	
		    return ll;

	    }

	    
	    // ########## ########## ########## ##########
	    // ########## ########## VALIDATE ########## ##########
	    // ########## ########## ########## ##########
	    public boolean validate() {

	    	// Returns true when this tab has a problem, which matches the activity's rule that
	    	// true stops the save. With TCP and UDP both unchecked it alerts and returns true;
	    	// with either one checked it returns false. Any exception, such as widgets not yet
	    	// created, is shown in an alert and also counts as a problem.
	    	try {
				
				if(!spec_enabletcp.isChecked() && !spec_enableudp.isChecked()) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enable at least one server (TCP or UDP) on the 'Specific' tab.");
					return true;
					}

	    		return false;
	    	} catch (Exception e) {
	    		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
	    		return true;
	    	}
	    	}

	    
	    
	    // ########## ########## ########## ##########
	    // ########## ########## HAS CHANGES ########## ##########
	    // ########## ########## ########## ##########
	    public boolean hasChanges() {

	    	// Compares each widget with the value loaded in onCreate and returns true at the first
	    	// difference. For example, stored type 0 with the spinner on 3 returns true without
	    	// looking at the checkboxes. An exception, such as a null widget before onCreateView has run,
	    	// falls through to false.
	    	try {
	    		
	    		if(serprot.getSelectedItemPosition()!=servers._test_servertype)
	    			return true;
				if(spec_enabletcp.isChecked()!=servers._test_enabletcp)
					return true;
				if(spec_enableudp.isChecked()!=servers._test_enableudp)
					return true;
				

				return false;
	    	} catch (Exception e) {
	    		}
	    	return false;

	    	}

	    
	    // ########## ########## ########## ##########
	    // ########## ########## APPLY TO ########## ##########
	    // ########## ########## ########## ##########
	    public DataSaveServers applyTo(DataSaveServers servers_int) {

	    	// Writes the three widget values into the given object and returns that same object,
	    	// so the activity can chain the tabs; selecting Discard Protocol, for example, stores
	    	// 1. If a widget is null the exception is swallowed, and the object comes back holding
	    	// only the fields set before it.
	    	try {
	    		servers_int._test_servertype=serprot.getSelectedItemPosition();
	    		servers_int._test_enabletcp=spec_enabletcp.isChecked();
	    		servers_int._test_enableudp=spec_enableudp.isChecked();
	    		
	    	} catch (Exception e) {
	    		}

	    	return servers_int;

	    	}
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	}
	
	
	
	
	
	/**
	 * Pager holding the six tab pages; its id R.id.pager is part of every fragment tag looked up
	 * below.
	 */
	ViewPager mViewPager;
    /**
     * Receives the tabs in onCreate, and the order of its addTab calls fixes each fragment's
     * position.
     */
    TabPagerAdapter mTabsAdapter;

    /**
     * Title passed to setTitle in onCreate.
     */
    String defaultTitle="Test Server";
    /**
     * Given to a newly created entry as its type, and returned as "_servertype" on every save, for
     * new and existing entries alike.
     */
    String defaultServerType="test1";
    
    /**
     * The four values here come from the intent or saved state in onCreate, go into every tab's
     * arguments, and are written back in onSaveInstanceState under the same keys.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;
	
	
    /**
     * Returns true if any tab reports a problem. It asks the tabs in position order and stops at
     * the first one, so the user sees only that tab's alert. A fragment missing from the manager
     * casts to null and makes the call throw; that is shown as a validation error and also returns
     * true.
     */
    public boolean validateAll() {
    	try {
            	
	        	ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
	            SpecificFragment tempSpec = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
	        	SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
	        	IpFilterFragment tempAllo = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	        	StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
	        	NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
	        	
	            if(tempGene.validateForm())
	        		return true;
	            if(tempSpec.validate())
	        		return true;
	            if(tempSSL.validateSslSettings())
	        		return true;
	            if(tempAllo.isRestricted())
	        		return true;
	        	if(tempStar.hasErrors())
	        		return true;
	        	if(tempNoti.checkRequirements())
	        		return true;
	        	
    	} catch (Exception e) {
    		NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    		}
    	return false;
    	}
    
    
    /**
     * Returns true as soon as any tab reports a change, checking the tabs in position order.
     * Unlike validateAll, any exception here, including one from a missing fragment, yields false,
     * so confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {

    	try {
    		

        	ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment tempSpec = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
        	SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
        	IpFilterFragment tempAllo = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
        	StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
        	NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
        	
        	if(tempGene.hasFormChanges())
        		return true;
        	if(tempSpec.hasChanges())
        		return true;
        	if(tempSSL.hasSslSettingsChanged())
        		return true;
        	if(tempAllo.isDataChanged())
        		return true;
        	if(tempStar.isModified())
        		return true;
        	if(tempNoti.hasChanges())
        		return true;
        	
	    	return false;
    	} catch (Exception e) {
    		}
    	return false;

    	}
    
	
	/**
	 * Sends the back key through the same unsaved-changes prompt as the home button instead of
	 * finishing directly.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before the content view is set, so any theme it applies
		// is in place when the pager is created.
		ThemeUtils.applyTheme(this);
		
        super.onCreate(savedInstanceState);

        try {
        	
        	// Launch extras are read first. A failed cast stops the remaining reads and leaves
        	// those fields null.
        	if(getIntent().getExtras()!=null) {
	        	connectInfo=(DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
	        	servers=(DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
	        	miniServers=(ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
	        	settings=(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
        	}
        } catch (Exception e) {
        	}
        	
        // After a recreation, the saved bundle overrides the extras for all four fields, including
        // with null where a key holds no value; the checks below then fill any null field.
        if(savedInstanceState!=null) {
        	try {
        		miniServers=(ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
        		connectInfo=(DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
        		servers=(DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
        		settings=(DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
        	} catch (Exception e) {
            	}
        }

        if(miniServers==null)
        	miniServers=new ArrayList<DataSaveServersMini>();
        // Only a brand-new entry gets the default type "test1" and is passed to
        // ServerTypes.applyPortSettings together with connectInfo and miniServers; an entry
        // passed in keeps its own fields.
        if(servers==null) {
        	servers=new DataSaveServers();
        	servers.general_servertype=defaultServerType;
        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        }
        if(settings==null)
        	settings=new DataSaveSettings();
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(defaultTitle);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);

        // Keeps up to 20 pages besides the current one, more than the six tabs, so every tab
        // fragment stays alive. This lets the lookups in validateAll, hasUnsavedChanges and
        // saveServers find pages the user has not visited.
        mViewPager.setOffscreenPageLimit(20);
        setContentView(mViewPager);
        
        mTabsAdapter=new TabPagerAdapter(this, mViewPager);
        
        // One bundle is given to all six tabs, so each starts from the same entry, connection
        // info, list and settings.
        Bundle args=new Bundle();
        args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        args.putSerializable("_DataSaveServers", servers);
        args.putSerializable("_DataSaveServersMini_Array", miniServers);
        args.putSerializable("_DataSaveSettings", settings);
        
        // Tabs must be added in this order: General 0, Specific 1, SSL 2, Allowed IP 3, Start/Stop
        // 4, Notifications 5, matching the positions used in every fragment lookup.
        androidx.appcompat.app.ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("General");
        mTabsAdapter.addTab(tab, ServerGeneralFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Specific");
        mTabsAdapter.addTab(tab, SpecificFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("SSL");
        mTabsAdapter.addTab(tab, SslSettingsFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Allowed IP");
        mTabsAdapter.addTab(tab, IpFilterFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Start/Stop");
        mTabsAdapter.addTab(tab, StartStopListFragment.class, args);
        tab = getSupportActionBar().newTab();
        tab.setText("Notifications");
        mTabsAdapter.addTab(tab, NotificationsFragment.class, args);
        
        // Passes the index saved under "tab" to setSelectedNavigationItem; any failure is ignored.
        if(savedInstanceState!=null) {
        	try {
        		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        	} catch (Exception e) {
            	}
        }
        
    }

	/**
	 * Adds a single Save item with id 3, the id onOptionsItemSelected checks; returning true lets
	 * the menu be shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem x=menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        MenuItemCompat.setShowAsAction(x, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    
    /**
     * Save (id 3) saves only when validateAll reports no problem; otherwise the activity stays
     * open showing that tab's alert. The home button goes through confirmClose. Both branches
     * return true to mark the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if(item.getItemId() == 3) {
            	boolean hasErrors=validateAll();
            	if(!hasErrors) {
	            	saveServers();
            	}
                return true;
            } else if (item.getItemId() == android.R.id.home) {
            	confirmClose();
        		return true;
        	}
            return super.onOptionsItemSelected(item);
    }
    
    /**
     * Stores the current tab index and the four fields under the keys onCreate reads. Edits made
     * in the tabs are not gathered by this method.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        	
        	outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
        	outState.putSerializable("_DataSaveServers", servers);
        	outState.putSerializable("_DataSaveServersMini_Array", miniServers);
        	outState.putSerializable("_DataSaveSettings", settings);
    	} catch (Exception e) {
        	}
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Merges the tabs into servers in position order, each apply method taking the object and
     * returning the one passed to the next. It then stamps the times and returns the entry with
     * RESULT_OK. This method does not validate; its callers run validateAll first.
     */
    public void saveServers() {
    	try {
	    		
    		ServerGeneralFragment tempGene = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    		SpecificFragment tempSpec = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    		SslSettingsFragment tempSSL = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    		IpFilterFragment tempAllo = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    		StartStopListFragment tempStar = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    		NotificationsFragment tempNoti = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
    		
	    		servers=tempGene.applyFormTo(servers);
	    		servers=tempSpec.applyTo(servers);
	    		servers=tempSSL.applySslSettings(servers);
	    		servers=tempAllo.copyAllowedIps(servers);
	    		servers=tempStar.shareStartStopRules(servers);
	    		servers=tempNoti.attachNotifications(servers);
	    		// A value below 1, such as 0 on an entry never saved, is replaced by the current
	    		// time in milliseconds. An existing creation time is kept, while the edit time is
	    		// refreshed on every save.
	    		if(servers.statistics_created<1)
	    			servers.statistics_created=new Date().getTime();
	    		servers.statistics_edited=new Date().getTime();
			
	    	// The caller receives the merged entry under "_DataSaveServers" and "test1" under
	    	// "_servertype".
	    	Intent returnIntent = new Intent();
	        returnIntent.putExtra("_DataSaveServers", servers);
	        returnIntent.putExtra("_servertype", defaultServerType);
	        setResult(RESULT_OK, returnIntent);
	        finish();
	        
    	} catch (Exception e) {
            // The activity stays open, and servers may already hold values from tabs merged before
            // the failure.
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
    	}
    }
	
	/**
	 * Closes at once with RESULT_CANCELED when no tab reports a change; otherwise it asks whether
	 * to save or discard.
	 */
	public void confirmClose() {
    	if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(this)
            .setTitle("Save")
            .setMessage("Do you want to save or disregard all the made changes and close?")
            .setPositiveButton("Save", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) { 
                	
        			// Save validates first; on a problem the dialog closes and the activity stays
        			// open with that tab's alert.
        			boolean hasErrors=validateAll();
        			if(!hasErrors) {
                    	saveServers();
                	}
                	
                } })
            .setNegativeButton("Disregard", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) { 

                	// Discard ends with RESULT_CANCELED and no data, so the caller receives none
                	// of the edits.
                	setResult(RESULT_CANCELED, null);
        	        finish();
                	
                } })
            .setCancelable(true)
            .create()
            .show();
    	} else {
    		setResult(RESULT_CANCELED, null);
            finish();
    	}
	}
	
}
