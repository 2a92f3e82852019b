/*
 * Hosts the editor for one NFS server record as six tabs, each a fragment that gets the same
 * bundle with the record, its connection info, the list of other servers and the settings. The
 * record comes from the intent extras or from saved state, or is built fresh, and is handed to the
 * tabs at creation. Edits stay inside the fragments until Save, when saveServers finds each tab by
 * its pager position, passes the record through every tab in turn and returns it to the caller as
 * the activity result. Back, Up and Save all go through validateBeforeSave, hasUnsavedChanges and
 * confirmClose, which find the tabs by the same positions.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * The record and its context live in fields, so onCreate, onSaveInstanceState and saveServers
 * share them, while the nested NfsSpecificFragment supplies the NFS-only tab.
 */
public class viewServerNFS extends androidx.appcompat.app.AppCompatActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        // Called ahead of super.onCreate and setContentView, so whatever theme it sets applies to
        // the pager and tabs built below.
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		prefs = new com.seldetra.serversultimate.classes.PrefsStore(this);

		// Intent extras are read first; a failed read or cast is swallowed and leaves the field
		// null, which the defaults below then fill in.
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (com.seldetra.serversultimate.library.dataserializable.DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) {}

		// These reads run after the intent reads, so saved state overrides the extras; a key that
		// is missing here yields null and gets a default below.
		if(savedInstanceState != null) {
			try {
				miniServers = (ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (com.seldetra.serversultimate.library.dataserializable.DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (com.seldetra.serversultimate.library.dataserializable.DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch(Exception e) {}
		}
		if (miniServers==null)
			miniServers = new ArrayList<com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini>();
		// A record is built only when none was supplied: it is tagged with serverType ("nfs1") and
		// handed to applyPortSettings with connectInfo and the existing server list before any tab
		// sees it.
		if (servers==null) {
			servers = new com.seldetra.serversultimate.library.dataserializable.DataSaveServers();
			servers.general_servertype = serverType;
			com.seldetra.serversultimate.classes.ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		if (settings==null)
			settings = new com.seldetra.serversultimate.library.dataserializable.DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

        // The id matters because getSwitcherTag(R.id.pager, i) builds the lookup tags from it, and
        // a limit of 20 is above the six tabs, so the pager keeps every tab fragment alive for the
        // lookups.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        pager.setOffscreenPageLimit(20);
        
        setContentView(pager);

        tabAdapter = new com.seldetra.serversultimate.classes.TabPagerAdapter(this, pager);

        // One bundle goes to every tab, so all six start from the same record, connection info,
        // server list and settings.
        Bundle b = new Bundle();
        b.putSerializable("_DataSaveServersConnectInfo",connectInfo);
        b.putSerializable("_DataSaveServers",servers);
        b.putSerializable("_DataSaveServersMini_Array",miniServers);
        b.putSerializable("_DataSaveSettings",settings);

        // The order of addTab fixes positions 0 to 5, which the lookup methods below hard-code
        // with matching casts; adding or reordering a tab means updating all three lookups.
        tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), com.seldetra.serversultimate.views.ServerGeneralFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), NfsSpecificFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Roots"), com.seldetra.serversultimate.views.RootsFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), com.seldetra.serversultimate.views.IpFilterFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), com.seldetra.serversultimate.views.StartStopListFragment.class, b);
        tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), com.seldetra.serversultimate.views.NotificationsFragment.class, b);
        
        // On a restore only the selected tab is restored (getInt gives 0 if the key is absent);
        // the root warning is shown only on a fresh start, so it does not reappear on recreation.
        if (savedInstanceState!=null) {
        	try {
	            int ind = savedInstanceState.getInt("tab");
	            getSupportActionBar().setSelectedNavigationItem(ind);
        	} catch(Exception e) {}
        } else {
        	// warn when neither this device nor the connected one is rooted
        	if ((connectInfo==null && !com.seldetra.serversultimate.classes.RootUtils.isDeviceRooted(this))
        			|| (connectInfo!=null && !connectInfo._info_isrooted)) {
				// The flag stays false until the user confirms with the checkbox ticked; once true
				// the warning is skipped for good.
				if (!prefs.getBoolean("smb1_df34", false)) {
					android.app.AlertDialog.Builder alert = dialogs.createMessageDialog(this, "Information", "It seems like your device isn't rooted so the NFS server will not work with the default port.");
					alert.setPositiveButton("Continue", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The checkbox state is stored either way, so confirming with it
							// unticked writes false and the warning shows again next time.
							boolean value = dialogs.dontShowAgainBox.isChecked();
							prefs.putBoolean("smb1_df34", value);
						}
					});
					alert.show();
				}
        	}
        }
	}
	
	ViewPager pager;
	TabPagerAdapter tabAdapter;
	/**
	 * Shown as the bar title.
	 */
	String serverTitle = "NFS Server";
	/**
	 * Stored on newly built records and returned with the result as "_servertype".
	 */
	String serverType = "nfs1";
	/**
	 * Builds the root warning dialog and owns the checkbox the Continue handler reads.
	 */
	ServerBrowser dialogs = new ServerBrowser();
	
	/**
	 * Null when no connection info was passed, in which case the root warning checks the local
	 * device instead.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * Holds only what onCreate produced or the last save applied; tab edits reach it only in
	 * saveServers.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	PrefsStore prefs;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 3 is the value onOptionsItemSelected matches to trigger the save.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
        	.setIcon(R.drawable.icon_menu_save_dark),
            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateBeforeSave returns true when something blocks the save, so saving happens only
        // on false; either way the event is reported as handled.
        if (item.getItemId() == 3) {
        	if(!validateBeforeSave())
            	saveServers();
        } else if (item.getItemId() == android.R.id.home) {
			confirmClose();
			return true;
		} else
            return super.onOptionsItemSelected(item);

        return true;
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Stores the selected tab and the four objects; servers does not include unsaved tab
		// edits, so those rely on the fragments' own state.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch(Exception e) {}
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * A true result means do not save: the tabs are checked in position order and the first one
	 * that reports a problem stops the rest. A missing tab or failed cast throws, shows an alert
	 * and also returns true, so nothing is saved.
	 */
	public boolean validateBeforeSave() {
        try {
			ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
			NfsSpecificFragment fS = ((NfsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
			RootsFragment fR = ((RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
			IpFilterFragment f1 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
			StartStopListFragment f3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
			NotificationsFragment f4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));

			if(f0.validateForm())
				return true;
			if(fS.hasValidationErrors())
				return true;
			if(fR.validateRoots())
				return true;
			if(f1.isRestricted())
				return true;
			if(f3.hasErrors())
				return true;
			if(f4.checkRequirements())
				return true;
        }catch (Exception e) {
        	NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
        	return true;
        }
        return false;
    }

    /**
     * Returns true at the first tab that reports a change; any exception is swallowed and gives
     * false, which makes confirmClose close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
        	ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
        	NfsSpecificFragment fS = ((NfsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
        	RootsFragment fR = ((RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
        	IpFilterFragment f1 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
        	StartStopListFragment f3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
        	NotificationsFragment f4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));

			if(f0.hasFormChanges())
				return true;
			if(fS.isServerTypeChanged())
				return true;
			if(fR.isChanged())
				return true;
			if(f1.isDataChanged())
				return true;
			if(f3.isModified())
				return true;
			if(f4.hasChanges())
				return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
       
		// Back goes through the same save-or-discard check as Up instead of simply finishing.
		confirmClose();
    }
	
	/**
	 * Each tab receives the record returned by the one before and writes its own fields into it,
	 * so the final record holds every tab's edits.
	 */
	public void saveServers(){
		try {
	        ServerGeneralFragment f0 = ((ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0)));
	        NfsSpecificFragment fS = ((NfsSpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1)));
	        RootsFragment fR = ((RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2)));
	        IpFilterFragment f1 = ((IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3)));
	        StartStopListFragment f3 = ((StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4)));
	        NotificationsFragment f4 = ((NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5)));

	        servers = f0.applyFormTo(servers);
	        servers = fS.applyServerType(servers);
	        servers = fR.applyRoots(servers);
	        servers = f1.copyAllowedIps(servers);
	        servers = f3.shareStartStopRules(servers);
	        servers = f4.attachNotifications(servers);

			// The creation time is set only while it is below 1: a new record with 0 gets the
			// current time, while an existing record keeps its time.
			if(servers.statistics_created<1)
	            servers.statistics_created = (new Date()).getTime();
	            
	        servers.statistics_edited = (new Date()).getTime();
	
	        // The caller receives the updated record and the type tag, then the activity closes.
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("_DataSaveServers",servers);
	        returnIntent.putExtra("_servertype",serverType);
	        setResult(RESULT_OK,returnIntent);
	        finish();
        }catch (Exception e) {
        	NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
	}
	
	/**
	 * Closes at once with RESULT_CANCELED when no tab reports a change; otherwise asks whether to
	 * save or discard.
	 */
	public void confirmClose(){
		if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(this)
    		    .setTitle("Save")
    		    .setMessage("Do you want to save or disregard all the made changes and close?")
    		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int which) { 
    		            // The dialog closes either way; if a tab blocks the save, the activity
    		            // stays open with the edits kept.
    		            if(!validateBeforeSave()){
	    		        	saveServers();
    		            }
    		        }
    		     })
    		     .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
    		         public void onClick(DialogInterface dialog, int which) { 
    					// A discard returns no intent, so the caller gets no record back.
    					setResult(RESULT_CANCELED, null);
    					finish();
    		        }
    		     })
    		    .setCancelable(true)
    		    .create()
    		    .show();
    	} else {
    			setResult(RESULT_CANCELED, null);
				finish();
    	}
	}
	
	/**
	 * Supplies the NFS type tab: it reads its copy of the record in onCreate, sets the spinner from it in
	 * onCreateView, and compares and writes the chosen type when the activity asks.
	 */
	public static class NfsSpecificFragment extends Fragment  {
	    
	    public NfsSpecificFragment(){}

	    /**
	     * Builds the layouts, header, text and spinner for the page.
	     */
	    ViewFactory formBuilder = new ViewFactory();
	    ServerBrowser dialogs = new ServerBrowser();
	    
	    Spinner serverTypeSpinner;
	    
	    /**
	     * typeLabels and typeValues are parallel: the spinner position indexes both, so the label
	     * shown at a position matches the value stored from it.
	     */
	    String[] typeLabels;
	    String[] typeValues;
	    
	    /**
	     * The record from the bundle is used only to preselect the spinner and to detect changes;
	     * it is not what gets saved.
	     */
	    DataSaveServers servers = null;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try {
	        	if (getArguments() != null) {
		            servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
		            ArrayList<DataSaveServersMini> miniServers = (ArrayList<DataSaveServersMini>)getArguments().getSerializable("_DataSaveServersMini_Array");
		            DataSaveServers connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
	        	}
	        }catch (Exception e) {}
	        
	        if (servers==null)
	        	servers = new DataSaveServers();
	           
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    	// The scroll view sits inside an outer vertical layout, and the items go into an inner
	    	// layout inside the scroll view.
	    	LinearLayout pageContent = formBuilder.createVerticalLayout(getActivity());
	        ScrollView scrollPage = formBuilder.createScrollView(getActivity());
	        LinearLayout pageContentItems = formBuilder.createVerticalLayout(getActivity());
			// Adds 10 dp of padding on the left and right, converted to pixels for the current
			// display.
			pageContentItems.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
	        scrollPage.addView(pageContentItems);
	        pageContent.addView(scrollPage);
	        
	        pageContentItems.addView(formBuilder.createSectionHeader(getActivity(), "Server type"));
	        pageContentItems.addView(formBuilder.createTextView(getActivity(), "If you have problems with the NFS server being detected by your devices you can change this setting."));
			typeLabels = new String[]{"Type 1", "Type 2"};
			typeValues = new String[]{"type1", "type2"};
			serverTypeSpinner = formBuilder.createSpinner(getActivity(),typeLabels);
            pageContentItems.addView(serverTypeSpinner);
	        
	        // Selects the position whose value matches the stored type, e.g. a stored "type2"
	        // selects position 1; a null or unknown value leaves the spinner at its default.
	        for (int cc=0; cc<typeValues.length; cc++) {
	        	if (servers._nfs_servertype!=null && typeValues[cc].equals(servers._nfs_servertype)) {
	        		serverTypeSpinner.setSelection(cc);
	        		break;
	        	}
	        }
	        
	        return pageContent;
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }


		/**
		 * Always returns false, so this tab never blocks a save.
		 */
		public boolean hasValidationErrors() {
			boolean showerror = false;
			return showerror;
		}

		/**
		 * Compares the selected value with the stored one: with nothing stored, the selected value
		 * never equals null, so this reports a change. Any exception, such as the view not being
		 * built yet, is treated as no change.
		 */
		public boolean isServerTypeChanged() {
			try {
				if (!typeValues[serverTypeSpinner.getSelectedItemPosition()].equals(servers._nfs_servertype))
					return true;
			}catch (Exception e) {}
			return false;
		}

		/**
		 * The parameter shadows the field, so the chosen value is written into the record passed
		 * in by saveServers and the fragment's own copy stays unchanged; on an exception the
		 * record is returned as it was.
		 */
		public DataSaveServers applyServerType(DataSaveServers servers) {
			try {
				servers._nfs_servertype = typeValues[serverTypeSpinner.getSelectedItemPosition()];
			}catch (Exception e) {}
			return servers;
		}
	}
}
