/*
 * Shows an editing screen for a TFTP native server record, taking the record, connection info, a
 * list of server summaries and settings from the launching intent or from saved state, and filling
 * in defaults when no record was passed. Four tabbed fragments all receive the same bundle of
 * these objects. Validation, change detection and saving find the fragments by pager tags for
 * positions 0 to 3, so the order in which tabs are added must match those indexes. Saving has each
 * fragment write its input into the record, stamps the created and edited times, and returns the
 * record as the activity result. Back and Up both go through confirmAndClose, which only asks the
 * user when some tab reports changes.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerTFTPNative extends androidx.appcompat.app.AppCompatActivity {
	ViewPager pager;
    TabPagerAdapter tabsAdapter;
	
	/**
	 * serverType is written into new records and returned under "_servertype" alongside the saved
	 * record.
	 */
	String serverTitle = "TFTP Native Server";
	String serverType = "tftpnative1";
	/**
	 * A null connectInfo means the record targets this device; when it is set, root follows its
	 * _info_isrooted flag, the default document root is "/", and the document root's existence is
	 * not checked.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	
	ArrayList<DataSaveServersMini> miniServers = null;
	
	public viewServerTFTPNative() {
		new ServerBrowser();
	}
	
	@Override
	public void onBackPressed() {
		confirmAndClose();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		ThemeUtils.applyTheme(viewServerTFTPNative.this);
		
		super.onCreate(savedInstanceState);
		new PrefsStore(this);
        
		// Intent extras are read first, and any read or cast failure is swallowed, leaving nulls
		// that the defaults below replace.
		try {
			if(getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			} 	
		} catch (Exception e) {}
		// Saved state is read second, so after recreation it overrides whatever the intent
		// carried.
		try {
			if(savedInstanceState != null) {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		if(miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();
        // Defaults are filled in only for a new record; a record passed in is left as it was.
        if(servers==null) {
        	servers = new DataSaveServers();
        	servers.general_servertype = serverType;
        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
        	
        	// Root defaults to connectInfo's _info_isrooted when connectInfo is set, otherwise to
        	// the local root check; for example, a null connectInfo on a rooted device gives true,
        	// and a connectInfo with _info_isrooted false gives false.
        	if(connectInfo!=null || RootUtils.isDeviceRooted(this)) {
        		if(connectInfo!=null && !connectInfo._info_isrooted)
        			servers.general_useroot = false;
        		else
        			servers.general_useroot = true;
        	} else {
        		servers.general_useroot = false;
        	}
        	// For the local device the document root is the external storage path with a trailing
        	// slash; if that lookup throws, the record keeps its own default.
        	if(connectInfo==null) {
        		try {
        			servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        		} catch (Exception e) {}
        	} else {
        		servers.general_docroot = "/";
        	}
        }
        if(settings==null)
        	settings = new DataSaveSettings();
        
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
    	
		pager = new ViewPager(viewServerTFTPNative.this);
        // This id feeds NetworkUtils.getSwitcherTag in every fragment lookup, so the two must stay
        // the same.
        pager.setId(R.id.pager);
        // A limit above the tab count keeps every page built, since validation and saving read the
        // widgets of all four fragments and not only the visible one.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabsAdapter = new TabPagerAdapter(this, pager);
        
        // One bundle is shared by all tabs, so each fragment starts from the same serialized
        // record and connection info.
        Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", settings);
        
        androidx.appcompat.app.ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText("General");
		tabsAdapter.addTab(tab, ServerGeneralFragment.class, bundle);
		
		androidx.appcompat.app.ActionBar.Tab tab2 = getSupportActionBar().newTab();
		tab2.setText("Specific");
		tabsAdapter.addTab(tab2, SpecificFragment.class, bundle);
		
		androidx.appcompat.app.ActionBar.Tab tab3 = getSupportActionBar().newTab();
		tab3.setText("Start/Stop");
		tabsAdapter.addTab(tab3, StartStopListFragment.class, bundle);
		
		androidx.appcompat.app.ActionBar.Tab tab5 = getSupportActionBar().newTab();
		tab5.setText("Notifications");
		tabsAdapter.addTab(tab5, NotificationsFragment.class, bundle);
		
		// Restores the tab index stored under "tab" by onSaveInstanceState; a failure leaves the
		// default tab.
		if(savedInstanceState!=null)
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the id that onOptionsItemSelected treats as Save.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    return true;
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
	          case android.R.id.home:
	        	  confirmAndClose();
	              return true;
	          case 3:
	        	  // Save runs only when no tab reports an error; the failing check shows its own
	        	  // alert.
	        	  if(!hasErrors()) save();
	        	  return true;
		      default:
		    	return super.onOptionsItemSelected(item);
        }
    }
	
    @Override
	protected void onSaveInstanceState(Bundle toSave) {
		try {
			// Any failure while storing is swallowed, and the super call still runs.
			toSave.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			toSave.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			toSave.putSerializable("_DataSaveServers", servers);
			toSave.putSerializable("_DataSaveServersMini_Array", miniServers);
			toSave.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
        super.onSaveInstanceState(toSave);
    }
    
    
	/**
	 * Returns false only when all four checks come back false, and it stops at the first one that
	 * comes back true, so at most one tab's alert appears. Any exception, including a fragment
	 * lookup that returns null, shows an alert and counts as an error.
	 */
	public boolean hasErrors() {
				
		try {
			ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
	
			if(!general.validateForm()) { 
				if(!specific.hasInvalidRoot()) { 
					if(!startStop.hasErrors()) { 
						if(!notifications.checkRequirements()) { 
							return false;
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			NetworkUtils.showAlert(viewServerTFTPNative.this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
    
    /**
     * Returns true as soon as one tab reports a change; if a lookup or check throws, it returns
     * false, and confirmAndClose then closes without asking.
     */
    public boolean hasChanges() {
		
		try {
			ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if(general.hasFormChanges()) { return true; }
			if(specific.hasChanges()) { return true; }
			if(startStop.isModified()) { return true; }
			if(notifications.hasChanges()) { return true; }
		} catch (Exception e) {}
		return false;
	}
    
    /**
     * Holds the root switch, document root, upload and file-creation permissions, and simultaneous
     * connection limit; hasInvalidRoot, hasChanges and applyTo read its widgets, so they need its
     * view to have been built.
     */
    public static class SpecificFragment extends Fragment {
		
		ViewFactory ll = new ViewFactory();
		/**
		 * sb builds the folder browser and afterwards supplies the folder the user ended on.
		 */
		ServerBrowser sb = new ServerBrowser();
		/**
		 * Kept so the browser's Cancel button can dismiss the dialog it belongs to.
		 */
		AlertDialog alertDialog = null;
		
		
		DataSaveServers servers = null;
		DataSaveServers connectInfo = null;
		
		CheckBox root, allowupload, allowfilecreation;
		EditText docRoot,c_simult;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		
		/**
		 * Reads the shared bundle; servers falls back to a fresh record so that building the form
		 * never reads a null record, while connectInfo may stay null.
		 */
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
		
		/**
		 * Builds a scroll view holding a vertical column with 10 dp side padding, and sets each
		 * widget's starting value from servers.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
	        LinearLayout mainll = ll.createVerticalLayout(getActivity());
	        
	        ScrollView sv = ll.createScrollView(getActivity());
	        LinearLayout generalll = ll.createVerticalLayout(getActivity());
	        generalll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
	        sv.addView(generalll);
	        mainll.addView(sv);
	        
	        
	        generalll.addView(ll.createSectionHeader(getActivity(), "General"));
	        
	        root = ll.createCheckBox(getActivity(), "Enable root", servers.general_useroot);
	        generalll.addView(root);
	        // Only warns, and the box stays checked either way. The warning is skipped when
	        // connectInfo is set and rooted, or when it is null and the device is rooted; a
	        // connectInfo with _info_isrooted false always warns. Unchecking never warns.
	        root.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb, boolean newval) {
					if(newval) { // checkmark
						
						if(connectInfo!=null || RootUtils.isDeviceRooted(getActivity())) {
			        		if(connectInfo==null || connectInfo._info_isrooted) {
			        			return;
			        		}
						}
						NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
						
					}
					
				}
			});
	        generalll.addView(ll.createSpacer(getActivity()));
	        generalll.addView(ll.createSectionHeader(getActivity(), "Document root"));
	        
	        allowupload = ll.createCheckBox(getActivity(), "Allow upload", servers.general_allowupload);
	        generalll.addView(allowupload);
	        
	        allowfilecreation = ll.createCheckBox(getActivity(), "Allow file creation", servers.general_allowfilecreation);
	        generalll.addView(allowfilecreation);
	        
	        generalll.addView(ll.createSpacer(getActivity()));
	        generalll.addView(ll.createTextView(getActivity(), "Document root"));
	        docRoot = ll.createEditText(getActivity(), servers.general_docroot);
	        generalll.addView(docRoot);
	        
	        Button docbrowse = ll.createWeightedButton(getActivity());
	        docbrowse.setText("Browse");
	        docbrowse.setOnClickListener(new BrowseClickListener());
	        generalll.addView(docbrowse);
	        
	        generalll.addView(ll.createSpacer(getActivity()));
	        generalll.addView(ll.createSectionHeader(getActivity(), "Connections"));
	        
	        generalll.addView(ll.createSpacer(getActivity()));
	        generalll.addView(ll.createTextView(getActivity(), "Simultaneous connections"));
	        // The field is limited to the range 0 to 999999.
	        c_simult = ll.createRangeIntEdit(getActivity(), servers.general_connections_simult, 0, 999999);
	        generalll.addView(c_simult);
	        
		
			return mainll;
		}
		
		
		final class BrowseClickListener implements View.OnClickListener {
			
			
		    public BrowseClickListener() { }

		    public void onClick(View v) {
		    	// The browser opens at the record's stored document root rather than at the text
		    	// now in the field.
		    	AlertDialog.Builder alert_select = sb.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_docroot, connectInfo);
				alert_select.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Copies the chosen folder only into the text field; the record changes
						// when applyTo runs.
						docRoot.setText(sb.getCurrentDir());
					}
				});
				alert_select.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(alertDialog!=null)
							alertDialog.dismiss();
					}
				});
				// The shown dialog is stored so the Cancel handler can dismiss it.
				alertDialog = alert_select.show();
		    }
		}
		
		/**
		 * Returns true, after an alert, when the trimmed path is empty, or when the target is
		 * local and FileUtils reports that the path does not exist. For example, "  " always
		 * fails, and a missing local path passes only when connectInfo is set.
		 */
		public boolean hasInvalidRoot() {
			try {
				if(docRoot.getText().toString().trim().equals("") || (!FileUtils.fileExists(docRoot.getText().toString().trim()) && connectInfo==null)) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid root.");
					return true;
				}
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
				return true;
			}
			return false;
		}
		
		/**
		 * Compares each widget with the record loaded from the bundle; any exception counts as no
		 * change.
		 */
		public boolean hasChanges() {
			
			try {
				int _c_simult = servers.general_connections_simult;
				// Text that does not parse as a number falls back to the stored value, so an empty
				// field counts as unchanged.
				try { _c_simult = Integer.parseInt(c_simult.getText().toString()); } catch (Exception e) {}
				
				
				if(root.isChecked()!=servers.general_useroot) return true;
				if(!docRoot.getText().toString().trim().equals(servers.general_docroot)) return true;
				if(allowupload.isChecked()!=servers.general_allowupload) return true;
				if(allowfilecreation.isChecked()!=servers.general_allowfilecreation) return true;
				if(_c_simult!=servers.general_connections_simult) return true;
				
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Writes the widget values into servers_t and returns the same object. If a step throws,
		 * the fields written before it stay written and the rest keep their old values.
		 */
		public DataSaveServers applyTo(DataSaveServers servers_t) {
			
			try {
				int _c_simult = servers.general_connections_simult;
				// Text that does not parse as a number keeps this fragment's own stored value, not
				// the value already in servers_t.
				try { _c_simult = Integer.parseInt(c_simult.getText().toString()); } catch (Exception e) {}
				
				
				servers_t.general_useroot = root.isChecked();
				servers_t.general_docroot = docRoot.getText().toString().trim();
				servers_t.general_allowupload = allowupload.isChecked();
				servers_t.general_allowfilecreation = allowfilecreation.isChecked();
	
				servers_t.general_connections_simult = _c_simult;
				
			} catch (Exception e) {}
			return servers_t;
		}
	}
    
    /**
     * general writes into servers in place, while specific's result is assigned back; start/stop
     * rules and notifications are then added to the same record. Any exception shows an alert and
     * leaves the screen open with no result set.
     */
    public void save() {
		try {
			ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			general.applyFormTo(servers);
			servers = specific.applyTo(servers);
			startStop.shareStartStopRules(servers);
			notifications.attachNotifications(servers);
			
			// The created time is set only when it is still below 1, so it is stamped on the first
			// save; the edited time is set on every save.
			if(servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			Intent kdata=new Intent();
			kdata.putExtra("_DataSaveServers", servers);
			kdata.putExtra("_servertype", serverType);
			setResult(RESULT_OK, kdata);
			finish();
			
		} catch (Exception e) {
			NetworkUtils.showAlert(viewServerTFTPNative.this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
    
    /**
     * When a tab reports changes, asks whether to save or discard. Choosing Save still validates
     * first, so on an error the activity stays open. Discard, like the no-change path, finishes
     * with RESULT_CANCELED.
     */
    public void confirmAndClose() {
		
		if(hasChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(viewServerTFTPNative.this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!hasErrors())
						save();
				}
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}).setCancelable(true);
			AlertDialog ad = builder.create();
			ad.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
}
