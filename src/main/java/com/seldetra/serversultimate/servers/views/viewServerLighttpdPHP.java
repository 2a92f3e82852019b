/*
 * Builds the editor screen for a combined Lighttpd and PHP server entry and hands the edited
 * record back to the calling activity. onCreate takes the server records from the intent extras or
 * the saved state, fills defaults for a new entry, and adds six tab pages that all get the same
 * bundle. Save and close gather the pages by pager index, validate them, let each page write into
 * the shared _DS record, and return it with RESULT_OK. The tab order sets those indexes, so
 * hasErrors, hasUnsavedChanges and saveServers must use the same order.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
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

public class viewServerLighttpdPHP extends AppCompatActivity {
	
	String serverTitle = "Lighttpd + PHP Server";
	String serverType = "lighttpdphp1";
	
	ViewPager _ViewPager;
	TabPagerAdapter mTabsAdapter;

	ServerBrowser dialogs = new ServerBrowser();

	PrefsStore _prefsStore;
	
	/**
	 * When non-null, its _info_cpuabi takes the place of this device's ABI in the warning check,
	 * and a new entry's document root becomes "/" rather than external storage.
	 */
	DataSaveServers _DSC = null;
	DataSaveServers _DS = null;
	DataSaveSettings _DSS = null;
	ArrayList<DataSaveServersMini> _DSM = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
	
		_prefsStore = new PrefsStore(viewServerLighttpdPHP.this);
		
		try {
			if (getIntent().getExtras()!=null) {
				_DSC = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				_DS = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				_DSM = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				_DSS = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		
		// Saved state is read after the intent extras, so after recreation it replaces them. Any
		// exception leaves the fields as they were, and the null checks below supply defaults.
		try {
			if (savedInstanceState != null){
				_DSM = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				_DSC = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				_DS = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				_DSS = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) { }
		
		// set defaults if not filled
		if(_DSM==null)
			_DSM = new ArrayList<DataSaveServersMini>();
		// Defaults apply only when no record was passed in, so editing an existing server keeps
		// its stored values.
		if(_DS==null) {

			_DS = new DataSaveServers();
			
			_DS.general_servertype = serverType;
			
			// Called before the document root and engine flags are set. It receives _DSC and _DSM,
			// which may still be null or empty here.
			ServerTypes.applyPortSettings(viewServerLighttpdPHP.this, _DSC, _DSM, _DS);

			// With no connect info, the root is the external storage path plus a trailing slash.
			// If that lookup throws, the field keeps whatever DataSaveServers set.
			if(_DSC==null) {
				try { _DS._lighttpd_documentroot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; } catch (Exception e) { }
			} else {
				_DS._lighttpd_documentroot = "/";
			}
			
            _DS._lighttpd_enable = true;
			// These command templates are stored with the %locationconfig% and %port% placeholders
			// unchanged. Nothing in this class replaces them.
			_DS._lighttpd_customstartcommand_data = "-D -f %locationconfig%";
            _DS._lighttpd_php_type = "php_server_selected";
            _DS._lighttpd_php_server = "server_this";

			_DS._php_enable = true;
			_DS._php_customstartcommand_data = "-a -b 127.0.0.1:%port% -c %locationconfig%";
			_DS._php_mysql_type = "disabled";
			
			_DS._msmtp_type = "gmail";
		}

		if(_DSS==null)
			_DSS = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		getSupportActionBar().setTitle(serverTitle);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
		_ViewPager = new ViewPager(viewServerLighttpdPHP.this);
		_ViewPager.setId(R.id.pager);
		// A limit of 20 keeps all six pages alive. The tag lookups in hasErrors, hasUnsavedChanges
		// and saveServers depend on that. A destroyed page would make its lookup fail, and the
		// surrounding catch would then take over.
		_ViewPager.setOffscreenPageLimit(20);
		setContentView(_ViewPager);
		mTabsAdapter = new TabPagerAdapter(this, _ViewPager);
	      
	    Bundle _bundle = new Bundle();
		_bundle.putSerializable("_DataSaveServersConnectInfo", _DSC);
		_bundle.putSerializable("_DataSaveServers", _DS);
		_bundle.putSerializable("_DataSaveServersMini_Array", _DSM);
		_bundle.putSerializable("_DataSaveSettings", _DSS);

		// Pages get index 0 to 5 in the order they are added here. This must match the indexes
		// passed to NetworkUtils.getSwitcherTag further down.
		androidx.appcompat.app.ActionBar.Tab _tab = getSupportActionBar().newTab();
		_tab.setText("General");
        mTabsAdapter.addTab(_tab, ServerGeneralFragment.class,  _bundle);
		_tab = getSupportActionBar().newTab();
		_tab.setText("Lighttpd");
		mTabsAdapter.addTab(_tab, viewServerLighttpd.LighttpdPage.class, _bundle);
		_tab = getSupportActionBar().newTab();
		_tab.setText("PHP");
	    mTabsAdapter.addTab(_tab, viewServerPHP.PhpConfigFragment.class,  _bundle);
		_tab = getSupportActionBar().newTab();
		_tab.setText("MSMTP");
	    mTabsAdapter.addTab(_tab, viewServerPHP.MsmtpConfigFragment.class,  _bundle);
		_tab = getSupportActionBar().newTab();
		_tab.setText("Start/Stop");
 	    mTabsAdapter.addTab(_tab, StartStopListFragment.class,  _bundle);
		_tab = getSupportActionBar().newTab();
		_tab.setText("Notifications");
 	    mTabsAdapter.addTab(_tab, NotificationsFragment.class,  _bundle);


		// On recreation only the saved "tab" value is passed back and the ABI check is skipped.
		// The warning can therefore appear only on a fresh launch.
		if (savedInstanceState != null)
	    	try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
		else {

			// Before Lollipop the single CPU_ABI is used; from Lollipop on, the first
			// SUPPORTED_ABIS entry is used. The result is lowercased so the substring tests ignore
			// case.
			String abi = "";
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				abi = Build.CPU_ABI;
			else
				abi = Build.SUPPORTED_ABIS[0];

			abi = abi.toLowerCase();

			// && binds tighter than ||, so only one ABI is tested: the local one when _DSC is
			// null, otherwise _DSC._info_cpuabi. For example, a local "arm64-v8a" contains "arm"
			// and shows nothing, while "mips" falls through to the stored-preference check.
			if(_DSC==null && (abi.contains("arm") || abi.contains("x86")) || _DSC!=null && (_DSC._info_cpuabi.toLowerCase().contains("arm") || _DSC._info_cpuabi.toLowerCase().contains("x86"))) {
				// arm/intel, no warnings...
			} else if(!_prefsStore.getBoolean("lighttpdphp1_efwerewr", false)) {

				// The dialog comes from dialogs.createMessageDialog, which also provides the
				// dontShowAgainBox read in the Continue handler. Storing true under the preference
				// key skips this dialog on later launches.
				AlertDialog.Builder d = dialogs.createMessageDialog(viewServerLighttpdPHP.this, "Information", "It looks like your device is not 'ARM' or 'x86' based but '" + (_DSC != null ? _DSC._info_cpuabi.toLowerCase() : abi) + "' based, which means that this server will probably not work on your device. If you continue you might get errors and/or crashes.");
				d.setPositiveButton("Continue", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						boolean ischecked = dialogs.dontShowAgainBox.isChecked();
						_prefsStore.putBoolean("lighttpdphp1_efwerewr", ischecked);
					}
				});
				d.show();

			}

		}

	}
		
    /**
     * Uses the same keys that onCreate reads, plus "tab". An exception skips the remaining puts,
     * but super is still called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
	    	outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	    	outState.putSerializable("_DataSaveServersConnectInfo", _DSC);
	    	outState.putSerializable("_DataSaveServers", _DS);
	    	outState.putSerializable("_DataSaveServersMini_Array", _DSM);
	    	outState.putSerializable("_DataSaveSettings", _DSS);
    	} catch (Exception e) {}
	    super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onBackPressed() {
		closeWithConfirmation();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the value onOptionsItemSelected checks for saving.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving happens only when validation passes. Home goes through the same confirmation path
		// as Back.
		if (item.getItemId() == 3) {
			if(!hasErrors())
				saveServers();
		} else if (item.getItemId() == android.R.id.home) {
			closeWithConfirmation();
		} else {
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
    /**
     * Returns true at the first page that reports a problem, so later pages are not checked. Any
     * exception, such as a page missing from the fragment lookup, shows an alert and also counts
     * as an error, which blocks saving.
     */
    public boolean hasErrors() {
    	try {

			ServerGeneralFragment _page1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			viewServerLighttpd.LighttpdPage _page2 = (viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment _page3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment _page4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment _page5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment _page6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			// each page returns true when its input has errors
			if(_page1.validateForm())
				return true;

			if(_page2.validate())
				return true;

			if(_page3.validate())
				return true;

			if(_page4.validate())
				return true;

			if(_page5.hasErrors())
				return true;

			if(_page6.checkRequirements())
				return true;

    	} catch (Exception e) {
    		NetworkUtils.showAlert(viewServerLighttpdPHP.this, "Error", "An error occured during the validation: " + e.getMessage());
    		return true;
    	}
    	
    	return false;
    }

	/**
	 * Unlike hasErrors, an exception here is swallowed and gives false. A failed lookup therefore
	 * closes the screen without asking.
	 */
	public boolean hasUnsavedChanges() {

		try {
			ServerGeneralFragment _page1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			viewServerLighttpd.LighttpdPage _page2 = (viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment _page3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment _page4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment _page5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment _page6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			if(_page1.hasFormChanges())
				return true;

			if(_page2.hasChanges())
				return true;

			if(_page3.hasChanges())
				return true;

			if(_page4.hasChanges())
				return true;

			if(_page5.isModified())
				return true;

			if(_page6.hasChanges())
				return true;

		} catch (Exception e) { }

		return false;
	}
	
	/**
	 * Each page writes its fields into the same _DS object in tab order. A field written by two
	 * pages keeps the later page's value.
	 */
	public void saveServers() {

    	try {

			ServerGeneralFragment _page1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			viewServerLighttpd.LighttpdPage _page2 = (viewServerLighttpd.LighttpdPage) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			viewServerPHP.PhpConfigFragment _page3 = (viewServerPHP.PhpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			viewServerPHP.MsmtpConfigFragment _page4 = (viewServerPHP.MsmtpConfigFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment _page5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment _page6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));


			_page1.applyFormTo(_DS);
			_page2.fillServers(_DS);
			_page3.saveTo(_DS);
			_page4.saveTo(_DS);
			_page5.shareStartStopRules(_DS);
			_page6.attachNotifications(_DS);


			// statistics_created is set only while it is below 1, which means on the first save.
			// statistics_edited is refreshed on every save.
			if (_DS.statistics_created<1)
				_DS.statistics_created = (new Date()).getTime();
        	_DS.statistics_edited = (new Date()).getTime();

    		// The caller receives the updated record and serverType. On an exception the alert is
    		// shown and the activity stays open with its edits.
    		Intent i = new Intent();
    		i.putExtra("_DataSaveServers", _DS);
    		i.putExtra("_servertype", serverType);
    		setResult(RESULT_OK, i);
    		finish();
    	} catch (Exception e) {
    		NetworkUtils.showAlert(viewServerLighttpdPHP.this, "Error", "An error occured during the saving: " + e.getMessage());
    	}
	}

	/**
	 * Asks only when a page reports changes. If Save is chosen but validation fails, the dialog
	 * closes and the activity stays open so the input can be corrected. Disregard finishes with
	 * RESULT_CANCELED and no data.
	 */
	public void closeWithConfirmation() {
		
    	if(hasUnsavedChanges()) {
    		new AlertDialog.Builder(viewServerLighttpdPHP.this)
    			.setTitle("Save")
    			.setMessage("Do you want to save or disregard all the made changes and close?")
    			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					if(!hasErrors())
    						saveServers();
    				}
    			})
    			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					setResult(RESULT_CANCELED, null);
    					finish();
    				}
				}).setCancelable(true)
				.create().show();
    	} else {
    		setResult(RESULT_CANCELED, null);
    		finish();
    	}
	}

}
