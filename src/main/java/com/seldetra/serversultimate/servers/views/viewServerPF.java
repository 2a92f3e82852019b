/*
 * Provides the editing screen for a port-forwarder server entry, titled "Port Forwarder", with
 * five tab fragments in a ViewPager. The server, connection info, server list and settings come
 * from intent extras or saved state, and every tab receives them in one shared bundle. On save,
 * each fragment writes its fields into the shared servers object, which goes back to the caller as
 * the activity result. Validation, change detection and saving all find fragments by pager
 * position, so the tab order built in onCreate must stay fixed. The nested fragment edits the one
 * setting specific to this server type, a forced internal-iptables checkbox.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerPF extends AppCompatActivity {
	
	String title = "Port Forwarder";
	/**
	 * Written into every newly created server and sent back as the "_servertype" extra on save.
	 */
	String serverType = "pf1";
	TabPagerAdapter tabAdapter;
	ViewPager pager;
	PrefsStore prefs;
	/**
	 * Builds the root warning dialog and owns the dontShowAgainBox that the Continue handler reads
	 * afterwards.
	 */
	ServerBrowser dialogs = new ServerBrowser();

	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	

	/**
	 * Returns true as soon as any tab reports a problem, checking tabs in order 0 to 4. Any
	 * exception counts as invalid and shows an alert, so a missing fragment or a wrong cast blocks
	 * saving instead of crashing.
	 */
	public boolean hasInvalidInput() {
		try {
			// Each fragment is fetched by the tag that NetworkUtils.getSwitcherTag builds from the
			// pager id and position, so each cast relies on the order of the addTab calls in
			// onCreate.
			ServerGeneralFragment invgen = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			PortForwardOptionsFragment invspec = (PortForwardOptionsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RulesFragment invrules = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment invstartst = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment invnotific = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if (invgen.validateForm())
				return true;
			if (invspec.validate())
				return true;
			if (invrules.validateRules())
				return true;
			if (invrules.validateRules())
				return true;
			if (invstartst.hasErrors())
				return true;
			if (invnotific.checkRequirements())
				return true;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	
	/**
	 * Unlike hasInvalidInput, this swallows exceptions and reports no changes, so a lookup failure
	 * lets the screen close without the save prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment invgen = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			PortForwardOptionsFragment invspec = (PortForwardOptionsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RulesFragment invrules = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment invstartst = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment invnotific = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if (invgen.hasFormChanges())
				return true;
			if (invspec.hasChanges())
				return true;
			if (invrules.isChanged())
				return true;
			if (invstartst.isModified())
				return true;
			if (invnotific.hasChanges())
				return true;
		} catch (Exception e) {}
		return false;
	}

	@Override
	public void onBackPressed() {
		closeWithConfirmation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ThemeUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		
		prefs = new PrefsStore(this);
		
		try {
			// Intent extras are read first, and saved state then replaces them, so a recreated
			// activity keeps the edits it saved rather than the original input.
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) this.getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) this.getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) this.getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		// Both the server list and the settings fall back to empty objects, so the tab bundle and
		// ServerTypes.applyPortSettings never receive null for them.
		if (miniServers==null)
			miniServers = new ArrayList<DataSaveServersMini>();
		
		// A null servers value means a new entry: its type is fixed to serverType and it passes
		// through ServerTypes.applyPortSettings with the connection info and the existing server
		// list before any tab sees it.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		if (settings == null)
			settings = new DataSaveSettings();
		
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit of 20 exceeds the five pages, so the ViewPager keeps every tab's fragment alive
		// and the tag lookups in validation, change detection and saving find all of them even if
		// the user never opened a tab.
		pager.setOffscreenPageLimit(20);
		
		setContentView(pager);
		
		tabAdapter = new TabPagerAdapter(this, pager);

		// All tabs share the same arguments
		Bundle tabArgs = new Bundle();
		// These keys must match the ones the fragments read, for example "_DataSaveServers" in
		// PortForwardOptionsFragment.
		tabArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		tabArgs.putSerializable("_DataSaveServers", servers);
		tabArgs.putSerializable("_DataSaveServersMini_Array", miniServers);
		tabArgs.putSerializable("_DataSaveSettings", settings);

		// Tabs are added at positions 0 to 4 in this order, and the methods that fetch fragments
		// by index depend on it. Reordering makes a cast fail, which hasInvalidInput reports as a
		// validation error.
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		tabAdapter.addTab(generalTab, ServerGeneralFragment.class, tabArgs);

		ActionBar.Tab specificTab = getSupportActionBar().newTab();
		specificTab.setText("Specific");
		tabAdapter.addTab(specificTab, PortForwardOptionsFragment.class, tabArgs);

		ActionBar.Tab rulesTab = getSupportActionBar().newTab();
		rulesTab.setText("Rules");
		tabAdapter.addTab(rulesTab, RulesFragment.class, tabArgs);

		ActionBar.Tab startStopTab = getSupportActionBar().newTab();
		startStopTab.setText("Start/Stop");
		tabAdapter.addTab(startStopTab, StartStopListFragment.class, tabArgs);
		
		ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		tabAdapter.addTab(notificationsTab, NotificationsFragment.class, tabArgs);
		
		// The root warning appears only on a fresh start. After recreation, the saved tab index is
		// restored instead.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		} else {
			// Warn when the target (remote info if given, else this device) is not rooted
			if (connectInfo == null ? !RootUtils.isDeviceRooted(this) : !connectInfo._info_isrooted) {
				// The stored flag suppresses the warning. Only pressing Continue writes the
				// checkbox state, so dismissing the dialog any other way keeps showing it on later
				// visits.
				if (!prefs.getBoolean("pf1_sfe3r", false)) {
					AlertDialog.Builder dialog = dialogs.createMessageDialog(viewServerPF.this, "Information", "It seems like the device isn't rooted so the port forwarder will probably not work. Only continue if you know what you are doing.");
					dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							boolean dontSH = dialogs.dontShowAgainBox.isChecked();
							prefs.putBoolean("pf1_sfe3r", dontSH);
						}
					});
					dialog.show();
				}
			}
		}
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item id 3 is the value onOptionsItemSelected matches to start a save.
		MenuItem saveItem = menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The Save item is consumed whether or not the input is valid. When input is invalid, the
		// activity stays open with the fragments' own error feedback.
		if (item.getItemId() == 3) {
			if (!hasInvalidInput())
				saveAndFinish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			closeWithConfirmation();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Holds a single checkbox bound to _pf_forceuseinternaliptables. The value read from the
	 * shared bundle is the baseline for change detection, and applyTo copies the checkbox into the
	 * server being saved.
	 */
	public static class PortForwardOptionsFragment extends Fragment {

		DataSaveServers serverData = null;
		
		ViewFactory viewFactory = new ViewFactory();
		CheckBox internalIptablesBox;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView scroll = viewFactory.createScrollView(getActivity());
			LinearLayout scrollLayout = viewFactory.createVerticalLayout(getActivity());
			scrollLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scroll.addView(scrollLayout);
			mainLayout.addView(scroll);
			
			// The checkbox starts from serverData, so hasChanges is false until the user toggles
			// it.
			internalIptablesBox = viewFactory.createCheckBox(getActivity(), "Force using internal IPTables", serverData._pf_forceuseinternaliptables);
			scrollLayout.addView(internalIptablesBox);
			// Only checking the box shows the explanation, and unchecking is silent. The listener
			// never writes to serverData, so the baseline stays the loaded value.
			internalIptablesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "This app comes with it's own built-in iptables and checks automatically whether it works on your device. If you have installed your own iptables on your device and want to use it or if our built-in iptables doesn't work, please check this option."); 
				}
			});

			return mainLayout;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Reads the server from the bundle returned by getArguments() and falls back to a new
			// DataSaveServers. onCreateView dereferences serverData, so this must have run first.
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments() != null)
					serverData = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
			} catch (Exception e) {}
			
			if (serverData==null)
				serverData = new DataSaveServers();
		}
		
		
		/**
		 * Compares the current checkbox against the loaded value. For example, loaded false and
		 * now checked gives true. If the checkbox does not exist yet, the exception is caught and
		 * the result is false.
		 */
		public boolean hasChanges() {
			try {
				if (internalIptablesBox.isChecked()!=serverData._pf_forceuseinternaliptables)
					return true;
			} catch (Exception e) {}
			return false;
		}
		
		/**
		 * Mutates and returns the same object it receives. If the checkbox is unavailable, the
		 * object is returned unchanged.
		 */
		public DataSaveServers applyTo(DataSaveServers orgServer) {
			try {
				orgServer._pf_forceuseinternaliptables = internalIptablesBox.isChecked();
			} catch (Exception e) {}
			return orgServer;
		}

		/**
		 * Always returns false, so this tab never blocks a save.
		 */
		public boolean validate() {
			return false;
		}
	}
	
	
	/**
	 * Saves the current tab index and the four objects under the same keys onCreate reads. Any
	 * failure is ignored, and super still runs.
	 */
	protected void onSaveInstanceState(Bundle save) { 
		try {
			save.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			save.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			save.putSerializable("_DataSaveServers", servers);
			save.putSerializable("_DataSaveServersMini_Array", miniServers);
			save.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		super.onSaveInstanceState(save); 
	}
	
	
	/**
	 * Each fragment writes into the shared servers object in tab order, and only then are the
	 * timestamps stamped and the result set. An exception shows an alert and leaves the activity
	 * open, possibly with servers already partly updated.
	 */
	public void saveAndFinish () {
		try {
			ServerGeneralFragment invgen = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			PortForwardOptionsFragment invspec = (PortForwardOptionsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RulesFragment invrules = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment invstartst = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment invnotific = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			invgen.applyFormTo(servers);
			invspec.applyTo(servers);
			invrules.applyRules(servers);
			invstartst.shareStartStopRules(servers);
			invnotific.attachNotifications(servers);

			
			// A value below 1 means the creation time was never set. A new server saved for the
			// first time gets the same time in created and edited, while later saves update only
			// edited.
			if (servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();

			Intent resultIntent = new Intent();
			resultIntent.putExtra("_DataSaveServers", servers);
			resultIntent.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * With no detected changes, the activity closes at once as cancelled. Otherwise the dialog
	 * offers to save or to disregard.
	 */
	public void closeWithConfirmation () {
		if (hasUnsavedChanges()) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			AlertDialog alert2 = builder2.setTitle("Save")
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// An invalid form on Save still dismisses the dialog but leaves the
							// activity open, so the user can correct the input and save again.
							if (hasInvalidInput()) {
								return;
							} else
								saveAndFinish();
						}
					})
					.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					})
					.setCancelable(true)
					.create();
			alert2.show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
