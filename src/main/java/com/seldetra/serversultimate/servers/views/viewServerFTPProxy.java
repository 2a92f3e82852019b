/*
 * Hosts the editor for one FTP proxy server entry as six pager tabs that all edit the same
 * DataSaveServers object. onCreate takes that object, the settings and the mini-server list from
 * the launching intent or from saved state, creates any that are missing, and hands all of them to
 * every tab in one shared argument bundle. Saving first runs validateAllTabs, where the first tab
 * that reports a problem stops the save. saveAndFinish then lets each tab write its fields into
 * the object in tab order and returns it with RESULT_OK. Back, the home button and the Save dialog
 * all go through confirmClose, which asks only when some tab reports unsaved edits.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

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
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * The loaded server data lives in fields so it can be stored through onSaveInstanceState and
 * passed to every tab in the argument bundle.
 */
public class viewServerFTPProxy extends androidx.appcompat.app.AppCompatActivity
{
	/** The ViewPager and its tab adapter */
	TabPagerAdapter tabsAdapter;
	/**
	 * Created in onCreate with id R.id.pager. The tab fragments are later looked up by this id
	 * together with their position, so the id and the tab order must stay as they are.
	 */
	ViewPager viewPager;

	/**
	 * Shown as the activity title.
	 */
	String serverTitle = "FTP Proxy Server";
	/**
	 * Written into general_servertype of a new server and returned as the "_servertype" result
	 * extra.
	 */
	String serverType = "ftpproxy1";
	/**
	 * May stay null: it is only read from the intent or saved state and passed on, never created
	 * here.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The one object all tabs read and write. It is replaced by a fresh DataSaveServers when none
	 * arrives, so it is non-null once onCreate has run.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	/**
	 * Defaults to an empty list in onCreate, so applyPortSettings and the tabs never receive null
	 * for it.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;
	
	
	
	// validation...
	public boolean validateAllTabs()
	{
		// Returns true when something is wrong and false when everything passes; callers save only
		// on false. Each tab is fetched by pager position 0 to 5, the order in which onCreate adds
		// them, and the tabs are asked in turn. Only the first failing tab shows its message. A
		// missing fragment or a wrong cast lands in the catch, which shows the exception message
		// and also counts as a failure.
		try {
			ServerGeneralFragment terminalTab = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment aboutTab = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslsettingsTab = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment ipfilterTab = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startstopTab = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationTab = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			

			// Every tab check is read the same way whatever its name: true means that tab found a
			// problem and the save must stop.
			if(terminalTab.validateForm())
				return true;
			
			if(aboutTab.validateSpecificTab())
				return true;
			
			if(sslsettingsTab.validateSslSettings())
				return true;
			
			if(ipfilterTab.isRestricted())
				return true;
			
			if(startstopTab.hasErrors())
				return true;
			
			if(notificationTab.checkRequirements())
				return true;
		
		} catch (Exception e) {
			// Returning true here keeps a lookup failure from falling through to a save.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}
	
	
	
	
	// checking for changes
	public boolean hasUnsavedChanges()
	{
		// Uses the same position-based lookup as validateAllTabs, and the first tab that reports
		// an edit ends the scan with true.
		try {
			ServerGeneralFragment terminalTab = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment aboutTab = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslsettingsTab = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment ipfilterTab = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startstopTab = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationTab = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));

			if(terminalTab.hasFormChanges())
				return true;
			
			if(aboutTab.hasUnsavedChanges())
				return true;
			
			if(sslsettingsTab.hasSslSettingsChanged())
				return true;
			
			if(ipfilterTab.isDataChanged())
				return true;
			
			if(startstopTab.isModified())
				return true;
			
			if(notificationTab.hasChanges())
				return true;
			
		} catch (Exception e) {
		
		}
		
		// Also reached when any lookup or check throws, because the catch is empty. An error here
		// therefore reads as no edits, and confirmClose closes without asking.
		return false;
	}
	
	
	
	// BACK
	@Override
	public void onBackPressed() {
        // Back never leaves directly; confirmClose decides whether to ask, save or discard.
        confirmClose();
    }
	
	
	
	// START
	@Override
	protected void onCreate(final Bundle savedInstanceState)
    {
		// The theme is applied before super.onCreate so the activity is created with it.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Intent extras supply the starting values when the editor is opened.
		try {
			if(getIntent().getExtras()!=null) {
				this.connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				this.servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				this.miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				this.settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {
		
		}
		try {
			// Saved state is read after the extras, so on recreation the saved copies replace
			// whatever the intent carried. A missing key yields null, which the defaults below
			// then fill.
			if(savedInstanceState!=null) {
				this.miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				this.connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				this.servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				this.settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {
		
		}
		
		
		
		// MINISERVER
		if(this.miniServers==null)
			this.miniServers = new ArrayList<DataSaveServersMini>();

		// SERVER
        if(this.servers==null) {
			// A new server is marked with this type before applyPortSettings runs. That call
			// therefore receives a server already set to ftpproxy1, along with the connect info
			// and the mini-server list.
			this.servers = new DataSaveServers();
			DataSaveServers currentServer = this.servers;
			currentServer.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, this.connectInfo, this.miniServers, currentServer);
			this.servers = currentServer;
		}

		// SETTINGS
		if(this.settings==null)
			this.settings = new DataSaveSettings();
		
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
        getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

		// The pager is built in code and used as the whole content view, so no layout file is
		// involved.
		this.viewPager = new ViewPager(this);
		this.viewPager.setId(R.id.pager);
		// With a limit of 20 and only six tabs, every tab fragment stays alive while the editor is
		// open. validateAllTabs, hasUnsavedChanges and saveAndFinish rely on this, because they
		// fetch all six fragments at once.
		this.viewPager.setOffscreenPageLimit(20);
		
		setContentView(this.viewPager);
        this.tabsAdapter = new TabPagerAdapter(this, this.viewPager);
		
		// all tabs share the same arguments
		Bundle args = new Bundle();
		// All six tabs get the same objects under the same keys, so each of them edits the one
		// server.
		args.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
		args.putSerializable("_DataSaveServers", this.servers);
		args.putSerializable("_DataSaveServersMini_Array", this.miniServers);
		args.putSerializable("_DataSaveSettings", this.settings);
		
		// The order of these calls sets the pager positions 0 to 5 that every lookup by position
		// assumes. Reordering or inserting a tab here means changing each of those lookups too.
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, args);
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, args);
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, args);
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, args);
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, args);
		this.tabsAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, args);
        
		// Restores the tab index stored under "tab" by onSaveInstanceState; any failure keeps the
		// default tab.
		if(savedInstanceState!=null)
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) { }
		
    }
	
	
	
	// INFLATE MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the value onOptionsItemSelected matches for Save, so the two numbers must
		// stay equal.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save")
			.setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	
	
	// ON OPTIONS ITEM SELECTED
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Save proceeds only when validateAllTabs returns false. On a problem the message has
		// already been shown and the editor stays open.
		if(item.getItemId()==3) {
			if(!validateAllTabs())
				saveAndFinish();
	    } else if (item.getItemId() == android.R.id.home) {
			// The home button behaves exactly like Back.
			confirmClose();
		} else {
			// Other items go to the superclass; items handled here fall through to return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	
	
	// SAVE
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try {
			// Stores the current tab and the four data objects under the same keys onCreate reads
			// back. No tab writes into servers here; only saveAndFinish calls the tabs' apply
			// methods.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			
			outState.putSerializable("_DataSaveServersConnectInfo", this.connectInfo);
			outState.putSerializable("_DataSaveServers", this.servers);
			outState.putSerializable("_DataSaveServersMini_Array", this.miniServers);
			outState.putSerializable("_DataSaveSettings", this.settings);
		} catch (Exception e) {  } 
		// super runs even if storing fails, since the catch is empty.
		super.onSaveInstanceState(outState);
	}
	
	
	
	// OK & CLOSE
	public void saveAndFinish() {
		// Each tab writes its fields into the same servers object in tab order, so a field set by
		// two tabs keeps the value from the later tab. Each reassignment puts the same reference
		// back. Any exception shows its message and leaves the activity open with no result set.
		try {
			ServerGeneralFragment terminalTab = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment aboutTab = (SpecificTabFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslsettingsTab = (SslSettingsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment ipfilterTab = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startstopTab = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationTab = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));


			DataSaveServers currentServer = this.servers;
			terminalTab.applyFormTo(currentServer);
			this.servers = currentServer;
			
			DataSaveServers currentServer2 = this.servers;
			aboutTab.applyToServers(currentServer2);
			this.servers = currentServer2;
			
			DataSaveServers sslsettingsservers = this.servers;
			sslsettingsTab.applySslSettings(sslsettingsservers);
			this.servers = sslsettingsservers;
			
			DataSaveServers currentServer3 = this.servers;
			ipfilterTab.copyAllowedIps(currentServer3);
			this.servers = currentServer3;
			
			DataSaveServers currentServer4 = this.servers;
			startstopTab.shareStartStopRules(currentServer4);
			this.servers = currentServer4;
			
			DataSaveServers currentServer5 = this.servers;
			notificationTab.attachNotifications(currentServer5);
			this.servers = currentServer5;
			
			
			// The creation time is stamped only once. When statistics_created is below 1, for
			// instance still 0, it gets the current milliseconds. statistics_edited is refreshed
			// on every save.
			if(this.servers.statistics_created<1)
				this.servers.statistics_created = new Date().getTime();
			this.servers.statistics_edited = new Date().getTime();
			
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", this.servers);
			intent.putExtra("_servertype", serverType);
			// -1 is Activity.RESULT_OK; the caller receives the edited server and the type string.
			setResult(RESULT_OK, intent);
			finish();
		
		} catch (Exception e) {
			// The editor stays open after this message, so the form can be corrected and saved
			// again.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	
	
	
	
	// CONFIRM
	public void confirmClose()
	{
		// With no detected edits the editor closes at once with result 0, which is
		// RESULT_CANCELED, and no data.
		if(hasUnsavedChanges())
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Save");
			ad.setMessage("Do you want to save or disregard all the made changes and close?");
			ad.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface arg0, final int arg1) {
					// Save from the dialog follows the same validate-then-save rule as the menu.
					// On a problem the dialog has closed, but the editor stays open with the error
					// shown.
					if(!validateAllTabs())
						saveAndFinish();
				}
			});
			ad.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(final DialogInterface arg0, final int arg1) {
					// Discards every edit: nothing is written back and the caller gets
					// RESULT_CANCELED.
					setResult(RESULT_CANCELED, null);
					finish();
             }
			});
			// Cancelling the dialog neither saves nor closes, so the editor stays open.
			ad.setCancelable(true);
			ad.create().show();
		
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	
	
	// SPECIFIC FRAGMENT
  
	public static class SpecificTabFragment extends Fragment {
		/**
		 * SpecificTabFragment is tab 1. It builds the proxy options form from servers, validates
		 * the form, compares it with servers and copies it into a given DataSaveServers. Those
		 * methods read the view fields created in onCreateView(...), so they work only after that view has
		 * been built.
		 */
		ViewFactory vf = new ViewFactory();
		/**
		 * Set from the argument bundle in onCreate(...), or to a new DataSaveServers when missing. onCreateView(...)
		 * dereferences it directly, so it must be set before the view is built.
		 */
		DataSaveServers servers;


		// MASQUERADE
		CheckBox masqueradeEnable;
		EditText masqueradeHost;
		/**
		 * Each group LinearLayout holds the fields of one option group and is visible only while
		 * that group's checkbox is ticked.
		 */
		LinearLayout masqueradeLayout;
		
		// TRANSPARENT GATEWAY
		CheckBox transparentGatewayEnable;
		EditText transparentGatewayHost, transparentGatewayPort;
		CheckBox onlyAllowTransparentGateway;
		LinearLayout transparentGatewayLayout;
		
		// ACTIVE / PASSIVE
		CheckBox customActivePassiveEnable;
		EditText activeHosts, passiveHosts;
		LinearLayout activePassiveLayout;
		
		// BIND PORTS
		CheckBox customBindPortsEnable;
		EditText serverBindPorts, clientBindPorts;
		LinearLayout bindPortsLayout;
		
		// URL SYNTAX
		CheckBox urlSyntaxEnable;
		
		// ACCESS CONTROL
		CheckBox accessControlEnable;
		EditText denyTo, denyFrom, allowTo, allowFrom;
		LinearLayout accessControlLayout;
		
		// CUSTOM MESSAGES
		CheckBox customMessagesEnable;
		EditText connectMessage, originAccessDenied, destinationAccessDenied, incorrectSyntax, internalError, masqueradeDnsError;
		LinearLayout messagesLayout;
		
		
		/**
		 * servers starts null and is filled only by onCreate(...).
		 */
		public SpecificTabFragment() {
			new ServerBrowser();
			servers = null;
		}
		
		
		@Override
		public void onDestroy() {
			 super.onDestroy();
		}
		
		
		
		
		
		// VALIDATE
		public boolean validateSpecificTab()
		{
			try {
				
				if(masqueradeEnable.isChecked() && masqueradeHost.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid masquerade host on the 'Specific' tab.");
					return true;
				}
				// Unlike the groups below, where one filled field is enough, the gateway fails if
				// either its host or its port is blank.
				if(transparentGatewayEnable.isChecked() && (transparentGatewayHost.getText().toString().trim().equals("") || transparentGatewayPort.getText().toString().trim().equals(""))) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid transparent gateway on the 'Specific' tab.");
					return true;
				}
				if(customActivePassiveEnable.isChecked() && activeHosts.getText().toString().trim().equals("") && passiveHosts.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid value for the passive or active field on the 'Specific' tab.");
					return true;
				}
				if(customBindPortsEnable.isChecked() && serverBindPorts.getText().toString().trim().equals("") && clientBindPorts.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid value for the server or client field on the 'Specific' tab.");
					return true;
				}
				// Access control needs at least one of its four lists; fails only when all four
				// are blank.
				if(accessControlEnable.isChecked() && denyTo.getText().toString().trim().equals("") && denyFrom.getText().toString().trim().equals("") && allowTo.getText().toString().trim().equals("") && allowFrom.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid value for the deny to, deny from, allow to, allow from field on the 'Specific' tab.");
					return true;
				}
				// Custom messages need at least one of the six texts to be non-blank.
				if(customMessagesEnable.isChecked() && connectMessage.getText().toString().trim().equals("") && originAccessDenied.getText().toString().trim().equals("") && destinationAccessDenied.getText().toString().trim().equals("") && incorrectSyntax.getText().toString().trim().equals("") && internalError.getText().toString().trim().equals("") && masqueradeDnsError.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid value for the messages fields on the 'Specific' tab.");
					return true;
				}
			
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
			
			return false;
		}
		
		
		
		// CHECK CHANGES
		public boolean hasUnsavedChanges()
		{
			// Compares every form value with the loaded servers and returns true at the first
			// difference, trimming the text first. Text is compared with String.equals, so a
			// stored null counts as changed against any text. A typed " host " against a stored
			// "host" counts as unchanged. Any exception is swallowed and reported as no change.
			try {
				
				// TRANSPARENTGATEWAY PORT
				int tgport = servers._ftpproxy_transparentgateway_port;
				// The port starts as the stored value and changes only if the text parses. A blank
				// or non-numeric field, such as "" or "21a", therefore compares as unchanged,
				// while "2121" against a stored 21 counts as a change.
				try { tgport = Integer.parseInt(transparentGatewayPort.getText().toString()); } catch (Exception e) { }
				
				// The fields are checked in the same order applyToServers writes them. A form
				// value added there needs a matching comparison here, or edits to it will not
				// trigger the close dialog.
				if(	
					masqueradeEnable.isChecked() != servers._ftpproxy_masquerade_enable ||
					!masqueradeHost.getText().toString().trim().equals(servers._ftpproxy_masquerade_host) ||
					transparentGatewayEnable.isChecked() != servers._ftpproxy_transparentgateway_enable ||
					!transparentGatewayHost.getText().toString().trim().equals(servers._ftpproxy_transparentgateway_host) ||
					tgport != servers._ftpproxy_transparentgateway_port ||
					onlyAllowTransparentGateway.isChecked() != servers._ftpproxy_transparentgateway_onlyallowthis ||
					
					customActivePassiveEnable.isChecked() != servers._ftpproxy_customactivepassive_enable ||
					!activeHosts.getText().toString().trim().equals(servers._ftpproxy_customactivepassive_active) ||
					!passiveHosts.getText().toString().trim().equals(servers._ftpproxy_customactivepassive_passive) ||
					
					customBindPortsEnable.isChecked() != servers._ftpproxy_custombindports_enable ||
					!serverBindPorts.getText().toString().trim().equals(servers._ftpproxy_custombindports_server) ||
					!clientBindPorts.getText().toString().trim().equals(servers._ftpproxy_custombindports_client) ||

					urlSyntaxEnable.isChecked() != servers._ftpproxy_urlsyntax_enable ||
					
					accessControlEnable.isChecked() != servers._ftpproxy_accesscontrol_enable ||
					!denyTo.getText().toString().trim().equals(servers._ftpproxy_accesscontrol_denyto) ||
					!denyFrom.getText().toString().trim().equals(servers._ftpproxy_accesscontrol_denyfrom) ||
					!allowTo.getText().toString().trim().equals(servers._ftpproxy_accesscontrol_allowto) ||
					!allowFrom.getText().toString().trim().equals(servers._ftpproxy_accesscontrol_allowfrom) ||
					
					customMessagesEnable.isChecked() != servers._ftpproxy_custommssg_enable ||
					!connectMessage.getText().toString().trim().equals(servers._ftpproxy_custommssg_connect) ||
					!originAccessDenied.getText().toString().trim().equals(servers._ftpproxy_custommssg_originaccessdenied) ||
					!destinationAccessDenied.getText().toString().trim().equals(servers._ftpproxy_custommssg_destinationaccessdenied) ||
					!incorrectSyntax.getText().toString().trim().equals(servers._ftpproxy_custommssg_incorrectsyntax) ||
					!internalError.getText().toString().trim().equals(servers._ftpproxy_custommssg_internalerror) ||
					!masqueradeDnsError.getText().toString().trim().equals(servers._ftpproxy_custommssg_masqeradehostnamednserror)
				) return true;
				
			} catch (Exception e) {
			
			}
			
			return false;
		}
		
		
		// APPLY
		public DataSaveServers applyToServers(DataSaveServers servers)
		{
			// Writes every form value into the passed object and returns it. The parameter shadows
			// the field, so this.servers is read only for the port default. Values are written
			// even for groups whose checkbox is off. If a view is missing, the catch stops the
			// copy partway with the earlier fields already written, and the object is still
			// returned without an error.
			try {
				
				// TRANSPARENTGATEWAY PORT (defaults to the loaded value)
				int tgport = this.servers._ftpproxy_transparentgateway_port;
				try { tgport = Integer.parseInt(transparentGatewayPort.getText().toString()); } catch (Exception e) { }
				
									
				servers._ftpproxy_masquerade_enable = masqueradeEnable.isChecked();
				servers._ftpproxy_masquerade_host = masqueradeHost.getText().toString().trim();
				servers._ftpproxy_transparentgateway_enable = transparentGatewayEnable.isChecked();
				servers._ftpproxy_transparentgateway_host = transparentGatewayHost.getText().toString().trim();
				servers._ftpproxy_transparentgateway_port = tgport;
				servers._ftpproxy_transparentgateway_onlyallowthis = onlyAllowTransparentGateway.isChecked();
				
				servers._ftpproxy_customactivepassive_enable = customActivePassiveEnable.isChecked();
				servers._ftpproxy_customactivepassive_active = activeHosts.getText().toString().trim();
				servers._ftpproxy_customactivepassive_passive = passiveHosts.getText().toString().trim();
				
				servers._ftpproxy_custombindports_enable = customBindPortsEnable.isChecked();
				servers._ftpproxy_custombindports_server = serverBindPorts.getText().toString().trim();
				servers._ftpproxy_custombindports_client = clientBindPorts.getText().toString().trim();
				
				servers._ftpproxy_urlsyntax_enable = urlSyntaxEnable.isChecked();
				
				servers._ftpproxy_accesscontrol_enable = accessControlEnable.isChecked();
				servers._ftpproxy_accesscontrol_denyto = denyTo.getText().toString().trim();
				servers._ftpproxy_accesscontrol_denyfrom = denyFrom.getText().toString().trim();
				servers._ftpproxy_accesscontrol_allowto = allowTo.getText().toString().trim();
				servers._ftpproxy_accesscontrol_allowfrom = allowFrom.getText().toString().trim();
				
				servers._ftpproxy_custommssg_enable = customMessagesEnable.isChecked();
				servers._ftpproxy_custommssg_connect = connectMessage.getText().toString().trim();
				servers._ftpproxy_custommssg_originaccessdenied = originAccessDenied.getText().toString().trim();
				servers._ftpproxy_custommssg_destinationaccessdenied = destinationAccessDenied.getText().toString().trim();
				servers._ftpproxy_custommssg_incorrectsyntax = incorrectSyntax.getText().toString().trim();
				servers._ftpproxy_custommssg_internalerror = internalError.getText().toString().trim();
				servers._ftpproxy_custommssg_masqeradehostnamednserror = masqueradeDnsError.getText().toString().trim();
				
			} catch (Exception e) {
			
			}
			
			// Returns the object it was given; saveAndFinish ignores this value and keeps its own
			// reference.
			return servers;
		}
		
		
		// CREATE
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
		{
			// MAIN
			LinearLayout main = vf.createVerticalLayout(getActivity());

			// LINEARLAYOUT MAIN
			ScrollView mainScroll = vf.createScrollView(getActivity());
			// Every option group below follows one pattern: a checkbox seeded from servers, then a
			// layout holding the group's fields and a Help button, hidden while the checkbox is
			// off.
			LinearLayout mainLayout = vf.createVerticalLayout(getActivity());
			mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), (0), NetworkUtils.dpToPx(getActivity(), 10), 0);
			mainScroll.addView(mainLayout);
			main.addView(mainScroll);
				
				// create hidden views
				masqueradeLayout = vf.createVerticalLayout(getActivity());
				transparentGatewayLayout = vf.createVerticalLayout(getActivity());
				activePassiveLayout = vf.createVerticalLayout(getActivity());
				bindPortsLayout = vf.createVerticalLayout(getActivity());
				accessControlLayout = vf.createVerticalLayout(getActivity());
				messagesLayout = vf.createVerticalLayout(getActivity());

				
				// MASQUERADE
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Masquerade"));
				mainLayout.addView(masqueradeEnable = vf.createCheckBox(getActivity(), "Enable masquerade", servers._ftpproxy_masquerade_enable));
				masqueradeEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// This listener reacts only to later changes, so the starting visibility
						// is set separately once the group is filled.
						if (isChecked) masqueradeLayout.setVisibility(View.VISIBLE);
						else masqueradeLayout.setVisibility(View.GONE);
					}
				});
				masqueradeLayout.addView(vf.createSpacer(getActivity()));
				masqueradeLayout.addView(vf.createTextView(getActivity(), "Host"));
				masqueradeLayout.addView(masqueradeHost = vf.createEditText(getActivity(), servers._ftpproxy_masquerade_host));
				masqueradeLayout.addView(vf.createSpacer(getActivity()));
				Button btnMasqueradeH = vf.createWeightedButton(getActivity());
				btnMasqueradeH.setText("Help");
				btnMasqueradeH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "If you want the IP-address returned by the proxy in response to a PASV command, insert the IP-address or hostname here. This can be used to provide external access to a ftp server behind a NAT firewall or through SSH tunnelling.\n\nExample:\n127.0.0.1");
					}
				});
				masqueradeLayout.addView(btnMasqueradeH);
				// Matches the starting visibility to the stored flag, because the listener does
				// not run for the initial state.
				if(servers._ftpproxy_masquerade_enable==false) masqueradeLayout.setVisibility(View.GONE);
				mainLayout.addView(masqueradeLayout);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// TRANSPARENT GATEWAY
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Transparent gateway"));
				mainLayout.addView(transparentGatewayEnable = vf.createCheckBox(getActivity(), "Enable transparent gateway", servers._ftpproxy_transparentgateway_enable));
				transparentGatewayEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked) transparentGatewayLayout.setVisibility(View.VISIBLE);
						else transparentGatewayLayout.setVisibility(View.GONE);
					}
				});
				transparentGatewayLayout.addView(vf.createSpacer(getActivity()));
				transparentGatewayLayout.addView(vf.createTextView(getActivity(), "Host"));
				transparentGatewayLayout.addView(transparentGatewayHost = vf.createEditText(getActivity(), servers._ftpproxy_transparentgateway_host));
				transparentGatewayLayout.addView(vf.createSpacer(getActivity()));
				transparentGatewayLayout.addView(vf.createTextView(getActivity(), "Port"));
				// The port EditText is seeded with the stored int. hasUnsavedChanges and
				// applyToServers parse its text back, keeping the stored value when parsing fails.
				transparentGatewayLayout.addView(transparentGatewayPort = vf.createRangeIntEdit(getActivity(), servers._ftpproxy_transparentgateway_port, 1, 65535));
				transparentGatewayLayout.addView(vf.createSpacer(getActivity()));
				transparentGatewayLayout.addView(onlyAllowTransparentGateway = vf.createCheckBox(getActivity(), "Only allow this transparent gateway", servers._ftpproxy_transparentgateway_onlyallowthis));
				transparentGatewayLayout.addView(vf.createSpacer(getActivity()));
				Button btnTransparentGatewayH = vf.createWeightedButton(getActivity());
				btnTransparentGatewayH.setText("Help");
				btnTransparentGatewayH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "If you want the proxy to act as a transparent gateway to an FTP server on some other computer, then set host to the IP-address or hostname of that computer here. If you wish to connect to a port other than the default  port (21), you should set the port as well.\n\nExample:\nhost.domain.tld\n21");
					}
				});
				transparentGatewayLayout.addView(btnTransparentGatewayH);
				if(servers._ftpproxy_transparentgateway_enable==false) transparentGatewayLayout.setVisibility(View.GONE);
				mainLayout.addView(transparentGatewayLayout);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// ACTIVE / PASSIVE
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Active / Passive"));
				mainLayout.addView(customActivePassiveEnable = vf.createCheckBox(getActivity(), "Enable custom active/passive hosts", servers._ftpproxy_customactivepassive_enable));
				customActivePassiveEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked) activePassiveLayout.setVisibility(View.VISIBLE);
						else activePassiveLayout.setVisibility(View.GONE);
					}
				});
				activePassiveLayout.addView(vf.createSpacer(getActivity()));
				activePassiveLayout.addView(vf.createTextView(getActivity(), "Use active on hosts"));
				activePassiveLayout.addView(activeHosts = vf.createEditText(getActivity(), servers._ftpproxy_customactivepassive_active));
				activePassiveLayout.addView(vf.createSpacer(getActivity()));
				activePassiveLayout.addView(vf.createTextView(getActivity(), "Use passive on hosts"));
				activePassiveLayout.addView(passiveHosts = vf.createEditText(getActivity(), servers._ftpproxy_customactivepassive_passive));
				activePassiveLayout.addView(vf.createSpacer(getActivity()));
				Button btnActivePassiveH = vf.createWeightedButton(getActivity());
				btnActivePassiveH.setText("Help");
				btnActivePassiveH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "If you need the proxy to connect to some (or all) hosts using passive mode (e.g. if the proxy runs behind a NAT'ed firewall), you can specify these here. This only concerns traffic between the proxy and FTP servers. Whether to use passive mode between the client and the proxy is determined by the client. If neither passive nor active is set, all connections are made in active mode. If only passive is set, all connections are made in active mode, except connections to the hosts mentioned in passive. If only active is set, all connections are made in passive mode, except connections to hosts mentioned in active. If both passive and active are set, all connections are made in passive mode, except connections to hosts mentioned in active but not in passive. If you want all connections to be made in passive mode, you should specify an empty string for active (it should not be commented out).\n\nThe format of the settings is a comma-seperated list of IP-addresses/subnets. These may be formatted as either a single IP-adresse, e.g. 123.45.67.89, or as a subnet written like either 123.45.67.89/255.255.254.0 or 123.45.67.89/23.\n\nExample:\n192.168.0.0/16,172.16.0.0/12,10.0.0.1/8,127.0.0.1");
					}
				});
				activePassiveLayout.addView(btnActivePassiveH);
				if(servers._ftpproxy_customactivepassive_enable==false) activePassiveLayout.setVisibility(View.GONE);
				mainLayout.addView(activePassiveLayout);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// BIND PORTS
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Bind ports"));
				mainLayout.addView(customBindPortsEnable = vf.createCheckBox(getActivity(), "Enable custom bind ports", servers._ftpproxy_custombindports_enable));
				customBindPortsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked) bindPortsLayout.setVisibility(View.VISIBLE);
						else bindPortsLayout.setVisibility(View.GONE);
					}
				});
				bindPortsLayout.addView(vf.createSpacer(getActivity()));
				bindPortsLayout.addView(vf.createTextView(getActivity(), "Server bind ports"));
				bindPortsLayout.addView(serverBindPorts = vf.createEditText(getActivity(), servers._ftpproxy_custombindports_server));
				bindPortsLayout.addView(vf.createSpacer(getActivity()));
				bindPortsLayout.addView(vf.createTextView(getActivity(), "Client bind ports"));
				bindPortsLayout.addView(clientBindPorts = vf.createEditText(getActivity(), servers._ftpproxy_custombindports_client));
				bindPortsLayout.addView(vf.createSpacer(getActivity()));
				Button btnBindPortsH = vf.createWeightedButton(getActivity());
				btnBindPortsH.setText("Help");
				btnBindPortsH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "When using passive mode between the client and the proxy and when using active mode between the proxy and the server, the proxy chooses a port number to listen for data connections. If this port number cannot be chosen freely, e.g. due to firewall limititations between the client and the proxy or proxy and the server, you can here specify a list of ports that may be used when listening for data connections from the server and the client respectively. Note that these port ranges are only used when the proxy is listening for data connections, i.e. not when running in active mode between the client and the proxy or in passive mode between the proxy and the server. The format is a comma-seperated list of port numbers or port ranges written in the format xxxx-yyyy inclusive. Note that some servers will refuse to connect to privileged ports, i.e. port numbers < 1024. If only one port is specified, a slightly different technique for binding is used. Hence if you have only specified a few ports, you might experience better results if you only specify one. However, you cannot have more simultaneous connections than there are ports available.\n\nExample:\n1111,2222-3333,4444-5555");
					}
				});
				bindPortsLayout.addView(btnBindPortsH);
				if(servers._ftpproxy_custombindports_enable==false) bindPortsLayout.setVisibility(View.GONE);
				mainLayout.addView(bindPortsLayout);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// URL SYNTAX
				mainLayout.addView(vf.createSectionHeader(getActivity(), "URL syntax"));
				// URL syntax has only a checkbox and no hidden group, so its Help button sits
				// directly in mainLayout and is always visible.
				mainLayout.addView(urlSyntaxEnable = vf.createCheckBox(getActivity(), "Enable URL syntax", servers._ftpproxy_urlsyntax_enable));
				Button btnUrlSyntaxH = vf.createWeightedButton(getActivity());
				btnUrlSyntaxH.setText("Help");
				btnUrlSyntaxH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "If you want to use the proxy with your webbrowser you need to enable URL syntax. However, this might cause trouble using the proxy by means of a regular FTP client in the (unusual) event that you have a username containing an asterix.");
					}
				});
				mainLayout.addView(btnUrlSyntaxH);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// ACCESS CONTROL
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Access control"));
				mainLayout.addView(accessControlEnable = vf.createCheckBox(getActivity(), "Enable access control", servers._ftpproxy_accesscontrol_enable));
				accessControlEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) accessControlLayout.setVisibility(View.VISIBLE);
						else accessControlLayout.setVisibility(View.GONE);
					}
				});
				accessControlLayout.addView(vf.createSpacer(getActivity()));
				accessControlLayout.addView(vf.createTextView(getActivity(), "Deny to"));
				accessControlLayout.addView(denyTo = vf.createEditText(getActivity(), servers._ftpproxy_accesscontrol_denyto));
				accessControlLayout.addView(vf.createSpacer(getActivity()));
				accessControlLayout.addView(vf.createTextView(getActivity(), "Deny from"));
				accessControlLayout.addView(denyFrom = vf.createEditText(getActivity(), servers._ftpproxy_accesscontrol_denyfrom));
				accessControlLayout.addView(vf.createSpacer(getActivity()));
				accessControlLayout.addView(vf.createTextView(getActivity(), "Allow to"));
				accessControlLayout.addView(allowTo = vf.createEditText(getActivity(), servers._ftpproxy_accesscontrol_allowto));
				accessControlLayout.addView(vf.createSpacer(getActivity()));
				accessControlLayout.addView(vf.createTextView(getActivity(), "Allow from"));
				accessControlLayout.addView(allowFrom = vf.createEditText(getActivity(), servers._ftpproxy_accesscontrol_allowfrom));
				accessControlLayout.addView(vf.createSpacer(getActivity()));
				Button btnaccessControlH = vf.createWeightedButton(getActivity());
				btnaccessControlH.setText("Help");
				btnaccessControlH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NetworkUtils.showAlert(getActivity(), "Help", "Using 'deny from' and 'allow from' you can restrict which clients are allowed to connect to the proxy. Using 'deny to' and 'allow to' you can restrict which hosts clients are allowed to connect to. If neither 'deny from' nor 'allow from' is set, everybody is allowed to connect. If only 'deny from' is set, everybody is allowed to connect, except those mentioned in 'deny from'. If only 'allow from' is set, only the clients mentioned in 'allow from' are allowed to connect. If both 'deny from' and 'allow from' are set, only clients that are mentioned in 'allow from' but not in 'deny from' are allowed to connect. The same logic applies to 'deny to' and 'allow to'. The format is the same as for 'use passive' and 'use active'.\n\nExample:\n192.168.0.0/16,172.16.0.0/12,10.0.0.1/8,127.0.0.1");
					}
				});
				accessControlLayout.addView(btnaccessControlH);
				if(servers._ftpproxy_accesscontrol_enable==false) accessControlLayout.setVisibility(View.GONE);
				mainLayout.addView(accessControlLayout);
				mainLayout.addView(vf.createSpacer(getActivity()));
				
				
				
				// CUSTOM MESSAGES
				mainLayout.addView(vf.createSectionHeader(getActivity(), "Messages"));
				mainLayout.addView(customMessagesEnable = vf.createCheckBox(getActivity(), "Enable custom messages", servers._ftpproxy_custommssg_enable));
				customMessagesEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) messagesLayout.setVisibility(View.VISIBLE);
						else messagesLayout.setVisibility(View.GONE);
					}
				});
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Connect"));
				messagesLayout.addView(connectMessage = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_connect));
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Origin access denied"));
				messagesLayout.addView(originAccessDenied = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_originaccessdenied));
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Destination access denied"));
				messagesLayout.addView(destinationAccessDenied = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_destinationaccessdenied));
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Incorrect syntax"));
				messagesLayout.addView(incorrectSyntax = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_incorrectsyntax));
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Internal error"));
				messagesLayout.addView(internalError = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_internalerror));
				messagesLayout.addView(vf.createSpacer(getActivity()));
				messagesLayout.addView(vf.createTextView(getActivity(), "Masqerade hostname DNS error"));
				messagesLayout.addView(masqueradeDnsError = vf.createEditText(getActivity(), servers._ftpproxy_custommssg_masqeradehostnamednserror));
				// The messages group is the last item of the form and, unlike the others, has no
				// Help button.
				if(servers._ftpproxy_custommssg_enable==false) messagesLayout.setVisibility(View.GONE);
				mainLayout.addView(messagesLayout);
			
			
			// Returns the outer layout, which holds the scroll view wrapping the whole form.
			return main;
		}
		
		
		
		
		// START
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Loads servers from the bundle returned by getArguments() under "_DataSaveServers", the key
			// onCreate uses for every tab. A missing bundle or key, or a wrong type, leaves a
			// fresh DataSaveServers, so servers is always non-null once this has run.
			super.onCreate(savedInstanceState);	

			try {
				if(getArguments()!=null) {
					this.servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
					DataSaveServers connectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {
			
			}
			
			if(this.servers==null)
				this.servers = new DataSaveServers();
		}
		
	}  
 }
