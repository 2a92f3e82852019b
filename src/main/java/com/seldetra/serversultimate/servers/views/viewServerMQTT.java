/*
 * Edits the settings of one MQTT server entry across six tabs and hands the edited entry back to
 * the caller. onCreate gets the server, connection info, server list and settings from the
 * launching intent or saved state, and fills in defaults for a new server. It passes all four
 * objects to every tab through one shared argument bundle. Validating, change checks and saving
 * each find the six tab fragments by the pager's tags and ask them in tab order. On save, each tab
 * writes its values into the same server object, which is then returned as the activity result.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class viewServerMQTT extends AppCompatActivity {
	ViewPager pager;
	TabPagerAdapter tabAdapter;
	String title = "MQTT Server";
    /**
     * Written into a new server's general_servertype and returned with the result under
     * "_servertype".
     */
    String serverType = "mqtt1";
	/**
	 * Null means a local server. When set, onCreate picks a different default storage path and
	 * SpecificFragment skips its local file checks.
	 */
	DataSaveServers connectInfo = null;
    DataSaveServers server = null;
    DataSaveSettings settings = null;
    ArrayList<DataSaveServersMini> miniServers = null;

    
    // The tab fragments are looked up by the tags the pager gives them
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment users = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment filter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            // The tabs are asked left to right and the first true ends the chain. A later tab is
            // then never asked and shows no dialog of its own.
            if (general.validateForm()) {
                return true;
            } else if (specific.hasErrors()) {
                return true;
            } else if (users.validateUsers()) {
                return true;
            } else if (filter.isRestricted()) {
                return true;
            } else if (startStop.hasErrors()) {
                return true;
            } else if (notifications.checkRequirements()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
    }
    
    /**
     * Uses the same tag lookups as hasValidationErrors and returns true as soon as one tab reports
     * an edit. If anything throws, the empty catch falls through to false, so confirmClose closes
     * without prompting.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment users = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment filter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            if (general.hasFormChanges()) {
                return true;
            }
            if (specific.hasChanges()) {
                return true;
            }
            if (users.isModified()) {
                return true;
            }
            if (filter.isDataChanged()) {
                return true;
            }
            if (startStop.isModified()) {
                return true;
            }
            if (notifications.hasChanges()) {
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    
    @Override
    public void onBackPressed() {
        // Back goes through confirmClose, so pending edits bring up the save-or-disregard prompt
        // instead of closing straight away.
        confirmClose();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so it is in place before any view is
    	// inflated.
    	ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try {
    		if (getIntent().getExtras()!=null) {
    			connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
    			server = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
    			miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
    			settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
    		}
    	} catch (Exception ex) {}
		
		// Saved state is read after the intent extras, so after recreation its values replace the
		// intent's.
		if (savedInstanceState!=null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				server = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ex) {}
		}
		
		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();
		// A missing server means a new entry. It gets the type and port defaults from ServerTypes,
		// then a storage file path.
		if (server==null) {
			server = new  DataSaveServers();
			server.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, server);
            // A local server's file lands in the app storage directory, e.g. storage path +
            // "mqttsubscriptionstorage.temp". A remote one gets the fixed
            // "/mqttsubscriptionstorage.temp". If the storage path throws, _mqtt_storagefile keeps
            // its default.
            if (connectInfo == null) {
                try {
                    server._mqtt_storagefile = FileUtils.getStoragePath(this) + "mqttsubscriptionstorage.temp";
                } catch (Exception ex) {}
            } else {
                server._mqtt_storagefile = "/mqttsubscriptionstorage.temp";
            }
		}
		if (settings==null) {
			settings = new DataSaveSettings();
		}
    	
    	getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
	    getSupportActionBar().setTitle(title);
	    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    pager = new ViewPager(this);
		pager.setId(R.id.pager);
	    // A limit of 20 is far above the five non-visible pages, so all six tab fragments stay
	    // alive. The tag lookups in validation, change checks and save depend on that.
	    pager.setOffscreenPageLimit(20);
		setContentView(pager);
		        
	    tabAdapter = new TabPagerAdapter(this, pager);
	    // The one bundle is handed to every tab, so each fragment reads the same four objects
	    // under the same keys used for the intent and saved state.
	    Bundle args = new Bundle();
	    args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		args.putSerializable("_DataSaveServers", server);
		args.putSerializable("_DataSaveServersMini_Array", miniServers);
		args.putSerializable("_DataSaveSettings", settings);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, args);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, args);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
	    tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);
	    
	    if (savedInstanceState!=null) {
			// Restores the tab index stored by onSaveInstanceState. If that fails, the pager stays
			// on its first tab.
			try {getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));} catch (Exception ex) {}
		}
		
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 3 is the value onOptionsItemSelected matches to trigger saving.
    	MenuItem item_save = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
    	MenuItemCompat.setShowAsAction(item_save, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmClose();
				return true;
			case 3:
				// Save runs only when every tab passes. A failing tab has already shown its own
				// error dialog.
				if (!hasValidationErrors())
					save();	    
			   return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        try {
        	// The selected tab and the four data objects are stored so onCreate can rebuild the
        	// same screen after recreation.
        	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	        outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
	        outState.putSerializable("_DataSaveServers", server);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ex) {}
		super.onSaveInstanceState(outState);
	}
	

    public void save() {
        try {
            ServerGeneralFragment general = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment specific = (SpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            UsersListFragment users = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            IpFilterFragment filter = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment startStop = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment notifications = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
            // Each tab copies its own fields into the single server object. An exception from any
            // tab aborts the rest, and the catch shows a dialog instead of finishing.
            general.applyFormTo(server);
            specific.applyTo(server);
            users.shareUsers(server);
            filter.copyAllowedIps(server);
            startStop.shareStartStopRules(server);
            notifications.attachNotifications(server);
            // A value below 1 marks a never-saved entry. It gets the creation time once, while
            // statistics_edited is refreshed on every save.
            if (server.statistics_created<1)
                server.statistics_created = new Date().getTime();
            server.statistics_edited = new Date().getTime();
            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", server);
            intent.putExtra("_servertype", serverType);
            // The edited server and its type go back to the caller with RESULT_OK, and the
            // activity closes.
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }
    
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                .setTitle(("Save"))
                .setMessage(("Do you want to save or disregard all the made changes and close?"))
                .setPositiveButton(("Save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing Save still validates first. On failure the dialog is gone but
                        // the activity stays open with the error shown.
                        if (!hasValidationErrors()) {
                            save();
                        }
                    }
                })
                .setNegativeButton(("Disregard"), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 is RESULT_CANCELED with no data, so the caller receives no server and
                        // the edits are dropped.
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
     * The MQTT-specific tab holds the connection timeout and the subscription storage file, with a
     * file browser for picking the path. It reads the server from the shared argument bundle,
     * builds its fields from that server's values, and later compares the field contents against
     * those values to report errors or changes. applyTo copies the field values into the object
     * the activity saves.
     */
    public static class SpecificFragment extends Fragment {
        
        EditText timeoutField;
        EditText storageField;
        
        ViewFactory viewFactory = new ViewFactory();
        ServerBrowser fileChooser = new ServerBrowser();
        /**
         * servers is the copy read from the tab arguments and is the baseline for change
         * detection. connectInfo non-null marks a remote server.
         */
        DataSaveServers connectInfo = null, servers = null;
        AlertDialog browseDialog = null;
        
    	@Override
    	public void onDestroy() {
    		super.onDestroy();
    	}
        
        @Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		ScrollView scrollView;
            LinearLayout layout = viewFactory.createVerticalLayout(this.getActivity());
            scrollView = viewFactory.createScrollView(this.getActivity());
            
            LinearLayout layout1 = viewFactory.createVerticalLayout(this.getActivity());
            layout1.setPadding(NetworkUtils.dpToPx(this.getActivity(), 10), 0, NetworkUtils.dpToPx(this.getActivity(), 10), 0);
            scrollView.addView(layout1);
            layout.addView(scrollView);
            
            layout1.addView(viewFactory.createTextView(this.getActivity(), "Connection timeout"));
            timeoutField = viewFactory.createRangeIntEdit(this.getActivity(), servers._mqtt_connecttimeout, 0, 99999);
            layout1.addView(timeoutField);

            layout1.addView(viewFactory.createSpacer(this.getActivity()));
            
            layout1.addView(viewFactory.createTextView(this.getActivity(), "Database storage file"));
            storageField = viewFactory.createEditText(this.getActivity(), servers._mqtt_storagefile);
            layout1.addView(storageField);
            
            Button browseButton = viewFactory.createWeightedButton(this.getActivity());
            browseButton.setText("Browse");
            browseButton.setOnClickListener(new BrowseClickListener());
            layout1.addView(browseButton);
            
            // Remote servers keep their own storage path
            if (connectInfo != null) {
                storageField.setEnabled(false);
            }
            
    		return layout;
    	}
        
        @Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		
    		try {
    			if (getArguments()!=null) {
    				servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
    				connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
    			}
    		} catch (Exception ex) {}
    		
    		if (servers==null)
    			servers = new  DataSaveServers();
    	}
    	
    	public boolean hasErrors() {
            try {
                // A blank path is always an error. For a local server the parent directory must
                // also exist: "/sdcard/x/db.temp" needs "/sdcard/x". A bare name such as "db.temp"
                // has no parent, so the check throws and the catch reports it as an error.
                if (storageField.getText().toString().trim().equals("") || (!new File(storageField.getText().toString().trim()).getParentFile().exists() && connectInfo == null)) {
                    NetworkUtils.showAlert(this.getActivity(), "Error", "You need to enter a valid existing database storage file on the 'Specific' tab.");
                    return true;
                } else if (timeoutField.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(this.getActivity(), "Error", "You need to enter a valid timeout on the 'Specific' tab.");
                    return true;
                }
                return false;
            } catch (Exception ex) {
                NetworkUtils.showAlert(this.getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
                return true;
            }
    	}
        
        public boolean hasChanges() {
            try {
                // An unparseable timeout falls back to the stored one. For example, "abc" leaves
                // timeout equal to _mqtt_connecttimeout, so no change is reported, while "45"
                // against a stored 30 counts as a change.
                int timeout = servers._mqtt_connecttimeout;
                try {
                    timeout = Integer.parseInt(timeoutField.getText().toString());
                } catch (Exception ex) {}
                if (timeout != servers._mqtt_connecttimeout) {
                    return true;
                } else if (!storageField.getText().toString().trim().equals(servers._mqtt_storagefile)) {
                    return true;
                }
            } catch (Exception ex) {}
            return false;
        }
    	
    	public DataSaveServers applyTo(DataSaveServers serverConfig) {
            try {
                int timeout = servers._mqtt_connecttimeout;
                try {
                    // The text is parsed untrimmed. Any parse failure keeps the value from servers
                    // rather than writing zero, while the storage path is always written trimmed.
                    timeout = Integer.parseInt(timeoutField.getText().toString());
                } catch (Exception ex) {}
                serverConfig._mqtt_connecttimeout = timeout;
                serverConfig._mqtt_storagefile = storageField.getText().toString().trim();
            } catch (Exception ex) {}
            return serverConfig;
    	}
    	
        
        /**
         * Opens a save-file chooser that starts from the current field text and suggests
         * "subscriptionstorage.temp". The chosen directory plus file name goes into the storage
         * field.
         */
        final class BrowseClickListener implements View.OnClickListener {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = fileChooser.createSaveFileDialog(getActivity(), "Storage file", "subscriptionstorage.temp", null, storageField.getText().toString().trim(), connectInfo);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = fileChooser.filenameField.getText().toString();
                        String fullPath = fileChooser.getCurrentDir() + fileName;
                        // The writability check applies only to local servers. For a remote server
                        // the path is accepted without it.
                        if (!FileUtils.canWriteFile(fileChooser.getCurrentDir()) && connectInfo == null) {
                            NetworkUtils.showAlert(getActivity(), "Error", "It seems like the directory isn't writable.");
                        } else {
                            storageField.setText(fullPath);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (browseDialog != null) {
                            browseDialog.dismiss();
                        }
                    }
                });
                // The shown dialog is kept so the Cancel button can dismiss it explicitly.
                browseDialog = builder.show();
            }
        }
        
    }

	
}
