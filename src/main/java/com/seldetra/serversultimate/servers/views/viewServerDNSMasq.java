/*
 * Edits one DNSMasq server entry in an activity with four tabbed fragments and hands the finished
 * record back to the caller. onCreate takes the server record, connection info, server list and
 * settings from the launching intent or from saved state. For a new record it fills in defaults:
 * root use, forwarding ports, a TFTP root and a DHCP range derived from the local IPv4 address. It
 * then passes all four objects to every tab in one bundle. Save, Back and Home all go through
 * validation and change checks that look up the four tab fragments by pager tag. saveServer folds
 * each tab's edits into the record in tab order and returns it with RESULT_OK, while closing
 * without saving returns RESULT_CANCELED.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the record being edited and the context passed to the tabs. All four tab fragments must
 * exist in the pager before validation, change detection or saving run, since each of these looks
 * them up by tag and casts them.
 */
public class viewServerDNSMasq extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * serverType is stamped into a new record, keys the port definitions looked up in onCreate,
	 * and is returned to the caller under "_servertype".
	 */
	String serverTitle = "DNSMasq Server", serverType = "dnsmasq1";
	TabPagerAdapter pagerAdapter;
	ViewPager viewPager;
	PrefsStore prefs;
	/**
	 * Used only by showDependencyInfo, which reads the don't-show-again checkbox of the dialog it
	 * builds.
	 */
	ServerBrowser dialogHelper = new ServerBrowser();

	/**
	 * connectInfo may stay null. When it is null, defaults and checks use this device (root
	 * detection, external storage, local IP, file existence); when it is set, its _info_isrooted
	 * flag decides root instead and the TFTP path existence check is skipped.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;

	/**
	 * Never null once onCreate has run; passed to the port setup and to every tab.
	 */
	ArrayList<DataSaveServersMini> miniServers = null;


    /**
     * Returns true when any tab reports an error. It checks General, Specific, Start/Stop and
     * Notifications in that order and stops at the first failure; each tab shows its own message.
     * Any exception, such as a failed cast, is shown and also counted as an error, so saving never
     * proceeds on a check that did not complete.
     */
    public boolean hasValidationErrors() {
		try {
			// Tags are built from the pager id and the tab position, so positions 0 to 3 must
			// match the addTab order in onCreate.
			ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tabSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment tabStart = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment tabNotif = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if (tabGeneral.validateForm()) return true;
			if (tabSpecific.validateSpecific()) return true;
			if (tabStart.hasErrors()) return true;
			if (tabNotif.checkRequirements()) return true;
			
		} catch (Exception ex) { 
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+ex.getMessage());
			return true;
		}

        return false;
    }

	/**
	 * Returns true if any tab differs from its stored values. Unlike validation, an exception here
	 * is swallowed and yields false, so closeEditor then finishes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tabSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment tabStart = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment tabNotif = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			if (tabGeneral.hasFormChanges()) return true;
			if (tabSpecific.hasChanges()) return true;
			if (tabStart.isModified()) return true;
			if (tabNotif.hasChanges()) return true;
			
		} catch (Exception ex) { }
        return false;
    }

	
	/**
	 * Back goes through the same save-or-discard prompt as the Home button.
	 */
	@Override
	public void onBackPressed() {
		closeEditor();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views created
		// afterwards.
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		
		// Intent extras are read first. Any missing key leaves its field null, and a failed cast
		// is ignored.
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) { }
		// Saved state is read after the extras, so on recreation the copies stored by
		// onSaveInstanceState replace those from the intent.
		try {
			if (savedInstanceState!=null) {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) { }

		if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();

		// A null record means a new server: it gets this editor's type and defaults. An existing
		// record from the intent or saved state is left unchanged.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
				
				ServerTypes.applyPortSettings(viewServerDNSMasq.this, connectInfo, miniServers, servers);

            try {
				// The three forwarding ports come from the definition registered for serverType.
				// If the lookup fails or the array has fewer than three entries, the catch stops
				// the assignments there; ports already assigned keep their new values.
				servers.general_port1_portforwarding = ServerTypes.getServerDefinitions(viewServerDNSMasq.this).get(servers.general_servertype).forwardedPorts[0];
				servers.general_port2_portforwarding = ServerTypes.getServerDefinitions(viewServerDNSMasq.this).get(servers.general_servertype).forwardedPorts[1];
				servers.general_port3_portforwarding = ServerTypes.getServerDefinitions(viewServerDNSMasq.this).get(servers.general_servertype).forwardedPorts[2];
			} catch (Exception ex) {}

			// Root use and port forwarding default together. They are on when the local device is
			// rooted and connectInfo is null, or when connectInfo reports _info_isrooted, and off
			// otherwise. The middle branch can only see connectInfo==null for a rooted device,
			// because the first branch already took the unrooted case.
			if (connectInfo==null && !RootUtils.isDeviceRooted(viewServerDNSMasq.this)) {
				servers.general_useroot = false;
				servers.general_ports_portforwarding = false;
			} else if (connectInfo==null || connectInfo._info_isrooted) {
				servers.general_useroot = true;
				servers.general_ports_portforwarding = true;
			} else {
				servers.general_useroot = false;
				servers.general_ports_portforwarding = false;
			}

			// These defaults apply only without connectInfo. The TFTP root becomes the external
			// storage path plus a trailing slash, and the DHCP range is derived from the device's
			// own address.
			if (connectInfo==null) {
				try {
					servers._dnsmasq_tftp_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception ex) { }

				try {
				//client ip
				String igef = NetworkUtils.getLocalIpAddressString(viewServerDNSMasq.this);
				
				//try the ip
				if (NetworkUtils.isIpv4Address(igef)) {
					String[] seperated = igef.split("\\.");
					
					String tmpi = "";
					for (int iu = 0; iu < seperated.length - 1; iu++) {
						tmpi += seperated[iu] + ".";
					}
					
					servers._dnsmasq_dhcp_iprange_begin = tmpi + "20";
					servers._dnsmasq_dhcp_iprange_end = tmpi + "255";
				} else {
					// A non-IPv4 address, or any exception while reading it, falls back to this
					// same fixed range.
					servers._dnsmasq_dhcp_iprange_begin = "192.168.1.20";
					servers._dnsmasq_dhcp_iprange_end = "192.168.1.255";
				}
				} catch (Exception ex) { 
					servers._dnsmasq_dhcp_iprange_begin = "192.168.1.20";
					servers._dnsmasq_dhcp_iprange_end = "192.168.1.255";
				}
					
				} else {
					// With connectInfo present, the TFTP root defaults to "/" and the DHCP range
					// fields are left as the new record has them.
					servers._dnsmasq_tftp_root = "/";
			}
        }
		
		// settings is never null past this point, so the tabs always receive an object.
		if (settings==null) {
			settings = new DataSaveSettings();
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
		
		// The pager is the whole content view and needs the fixed id R.id.pager, because every
		// fragment tag used for lookup is derived from that id.
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// A limit well above the four tabs keeps every tab fragment alive. This lets the tag
		// lookups in validation, change detection and saving reach tabs the user never opened.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);
		
		pagerAdapter = new TabPagerAdapter(this, viewPager);

		// One bundle carries all four objects to every tab, and each fragment reads what it needs
		// from it.
		Bundle bundle0 = new Bundle();
		bundle0.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle0.putSerializable("_DataSaveServers", servers);
		bundle0.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle0.putSerializable("_DataSaveSettings", settings);

		// The order of these calls fixes the positions 0 to 3 used by every getSwitcherTag lookup
		// in this class.
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle0);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, bundle0);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle0);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle0);
		
		// On recreation, the tab index saved under "tab" is restored and the dependency notice is
		// not offered again. On a fresh start the notice may appear.
		if (savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ex) { }
		} else {
			showDependencyInfo();
		}
		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the Save action that onOptionsItemSelected checks for.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving proceeds only when no tab reports an error; otherwise the editor stays open with
        // the failing tab's message shown.
        if (item.getItemId() == 3) {
			if (!hasValidationErrors()) saveServer(); 
		} else if (item.getItemId() == android.R.id.home) {
			closeEditor();
		} else
			return super.onOptionsItemSelected(item);
	// Returning true marks Save and Home as handled; other items go to the superclass.
	return true;
    }
	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Stores the selected tab and the four objects as held in the fields. servers is the
		// record as last assigned, not the values currently in the tab controls.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ex) { }
		
        super.onSaveInstanceState(outState);
    }
	
	
	/**
	 * Each tab's saveTo receives the record and returns it, General through Notifications in
	 * order. A field written by more than one tab therefore keeps the value from the last tab that
	 * writes it.
	 */
	public void saveServer() {
		try {
			ServerGeneralFragment tabGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tabSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment tabStart = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment tabNotif = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			
			servers = tabGeneral.applyFormTo(servers);
			servers = tabSpecific.saveTo(servers);
			servers = tabStart.shareStartStopRules(servers);
			servers = tabNotif.attachNotifications(servers);
			
			// statistics_created is stamped only while it is below 1. A new record holding 0 gets
			// the current time on its first save and keeps it on later saves, while
			// statistics_edited is refreshed on every save.
			if (servers.statistics_created<1) servers.statistics_created = new Date().getTime();
            servers.statistics_edited = new Date().getTime();
            
            // The caller receives the merged record and the server type with RESULT_OK, and the
            // activity finishes.
            Intent intent = new Intent();
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, intent);
            finish();
			
		} catch (Exception ex) { 
			// On failure the message is shown and the activity stays open with the edits still in
			// the tabs.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+ex.getMessage());
		}
	}
	
	/**
	 * With unsaved changes, the user picks Save or Disregard. Save still validates first and keeps
	 * the editor open on errors; Disregard cancels and finishes. Dismissing the dialog leaves the
	 * editor open. Without changes the editor cancels and finishes straight away.
	 */
	public void closeEditor() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
				.setTitle("Save")
				.setMessage("Do you want to save or disregard all the made changes and close?")
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						if (!hasValidationErrors()) saveServer(); 
					}
				})
				.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, null);
						finish();
					}
				})
				.setCancelable(true)
				.create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	
	
	/**
	 * Builds the DNSMasq-specific controls from the record in its bundle and answers the
	 * activity's error, change and save calls. The servers field is the baseline that hasChanges
	 * compares against. The views must exist before validateSpecific, hasChanges or saveTo run;
	 * otherwise the catch blocks decide the result.
	 */
	public static class SpecificFragment extends Fragment {
		ViewFactory viewFactory = new ViewFactory();
		ServerBrowser fileDialogHelper = new ServerBrowser();

		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
		/**
		 * Holds the last shown browse dialog. Both browse listeners share it so that list taps and
		 * Cancel can dismiss it.
		 */
		AlertDialog currentDialog = null;
		
		CheckBox keepInForegroundBox, daemonizeBox, enableRootBox;
		LinearLayout dnsLayout;
		CheckBox enableDnsBox, dnsQueriesLogBox, resolvNoresolvBox;
		LinearLayout dhcpLayout;
		CheckBox enableDhcpBox, dhcpLogBox, deleteLeaseBox;
		EditText dhcpRangeBeginEdit, dhcpRangeEndEdit;
		LinearLayout tftpLayout;
		CheckBox enableTftpBox;
		EditText tftpRootEdit;
		LinearLayout configLayout;
		CheckBox customConfigBox;
		EditText configLocationEdit;
		LinearLayout commandLayout;
		CheckBox customCommandBox;
		EditText startCommandEdit;
		
		/**
		 * Reads the record and connectInfo through getArguments(). A missing record is replaced by an empty
		 * one, so the view builder can always read its fields.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
				try {
					if (getArguments()!=null) {
						servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
						connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
					}
				} catch (Exception ex) { }

			if (servers==null) servers=new DataSaveServers();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout layout = viewFactory.createVerticalLayout(getActivity());
			ScrollView sview = viewFactory.createScrollView(getActivity());
			LinearLayout layoutInner = viewFactory.createVerticalLayout(getActivity());
			layoutInner.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			sview.addView(layoutInner);
			layout.addView(sview);
			
			// The section sub-layouts are created up front because the checkbox listeners below
			// refer to them.
			dhcpLayout = viewFactory.createVerticalLayout(getActivity());
			dnsLayout = viewFactory.createVerticalLayout(getActivity());
			tftpLayout = viewFactory.createVerticalLayout(getActivity());
			configLayout = viewFactory.createVerticalLayout(getActivity());
			commandLayout = viewFactory.createVerticalLayout(getActivity());

			//General
			layoutInner.addView(viewFactory.createSectionHeader(getActivity(), "General"));
			
			keepInForegroundBox = viewFactory.createCheckBox(getActivity(), "Keep in foreground", servers._dnsmasq_keepinforeground);
			layoutInner.addView(keepInForegroundBox);

			daemonizeBox = viewFactory.createCheckBox(getActivity(), "Daemonize", servers._dnsmasq_daemonize);
			layoutInner.addView(daemonizeBox);

			// Checking Enable root only warns when no root is detected, either on this device
			// without connectInfo or through connectInfo's _info_isrooted flag. The box stays
			// checked either way.
			enableRootBox = viewFactory.createCheckBox(getActivity(), "Enable root", servers.general_useroot);
			layoutInner.addView(enableRootBox);
			enableRootBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (connectInfo==null && !RootUtils.isDeviceRooted(getActivity()))
							NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
						else if (connectInfo!=null && !connectInfo._info_isrooted)
							NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
					}
				}});
			
			layoutInner.addView(viewFactory.createSpacer(getActivity()));
			
			
			//DNS
			layoutInner.addView(viewFactory.createSectionHeader(getActivity(), "DNS"));

			enableDnsBox = viewFactory.createCheckBox(getActivity(), "Enable DNS", servers._dnsmasq_dns_enable);
			layoutInner.addView(enableDnsBox);
			enableDnsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						dnsLayout.setVisibility(View.VISIBLE);
					} else {
						dnsLayout.setVisibility(View.GONE);
					}
				}});
			
			dnsQueriesLogBox = viewFactory.createCheckBox(getActivity(), "Enable queries log", servers._dnsmasq_dns_queries_log);
			dnsLayout.addView(dnsQueriesLogBox);
			
			resolvNoresolvBox = viewFactory.createCheckBox(getActivity(), "Disable resolve file", servers._dnsmasq_resolv_noresolv);
			dnsLayout.addView(resolvNoresolvBox);

			layoutInner.addView(dnsLayout);
			// The initial visibility follows the stored flag, because the listener only fires on
			// later toggles.
			if (!servers._dnsmasq_dns_enable) {
				dnsLayout.setVisibility(View.GONE);
			}
			
			layoutInner.addView(viewFactory.createSpacer(getActivity()));
			
			
			//DHCP
			layoutInner.addView(viewFactory.createSectionHeader(getActivity(), "DHCP"));

			enableDhcpBox = viewFactory.createCheckBox(getActivity(), "Enable DHCP", servers._dnsmasq_dhcp_enable);
			layoutInner.addView(enableDhcpBox);
			enableDhcpBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						dhcpLayout.setVisibility(View.VISIBLE);
					} else {
						dhcpLayout.setVisibility(View.GONE);
					}
				}});
			
			dhcpLogBox = viewFactory.createCheckBox(getActivity(), "Enable log", servers._dnsmasq_dhcp_log);
			dhcpLayout.addView(dhcpLogBox);
			
			deleteLeaseBox = viewFactory.createCheckBox(getActivity(), "Delete lease file when stopped", servers._dnsmasq_dhcp_lease_delete);
			dhcpLayout.addView(deleteLeaseBox);
			
			dhcpLayout.addView(viewFactory.createSpacer(getActivity()));
			
			dhcpLayout.addView(viewFactory.createTextView(getActivity(), "IP range begin"));
			
			// The DHCP range fields hold free text; validateSpecific only checks that they are not
			// empty.
			dhcpRangeBeginEdit = viewFactory.createEditText(getActivity(), servers._dnsmasq_dhcp_iprange_begin);
			dhcpLayout.addView(dhcpRangeBeginEdit);
			
			dhcpLayout.addView(viewFactory.createSpacer(getActivity()));
			
			dhcpLayout.addView(viewFactory.createTextView(getActivity(), "IP range end"));
			
			dhcpRangeEndEdit = viewFactory.createEditText(getActivity(), servers._dnsmasq_dhcp_iprange_end);
			dhcpLayout.addView(dhcpRangeEndEdit);

			layoutInner.addView(dhcpLayout);
			if (!servers._dnsmasq_dhcp_enable) {
				dhcpLayout.setVisibility(View.GONE);
			}

			layoutInner.addView(viewFactory.createSpacer(getActivity()));
			
			
			//TFTP
			layoutInner.addView(viewFactory.createSectionHeader(getActivity(), "TFTP"));

			enableTftpBox = viewFactory.createCheckBox(getActivity(), "Enable TFTP", servers._dnsmasq_tftp_enable);
			layoutInner.addView(enableTftpBox);
			enableTftpBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						tftpLayout.setVisibility(View.VISIBLE);
					} else {
						tftpLayout.setVisibility(View.GONE);
					}
				}});
			
			tftpLayout.addView(viewFactory.createSpacer(getActivity()));
			
			tftpLayout.addView(viewFactory.createTextView(getActivity(), "Root"));
			
			tftpRootEdit = viewFactory.createEditText(getActivity(), servers._dnsmasq_tftp_root);
			tftpLayout.addView(tftpRootEdit);
			
			// Browse opens a folder picker that writes the chosen directory into tftpRootEdit.
			Button tftpRootBut = viewFactory.createWeightedButton(getActivity());
			tftpRootBut.setText("Browse");
            tftpRootBut.setOnClickListener(new BrowseFolderClickListener());
			tftpLayout.addView(tftpRootBut);

			layoutInner.addView(tftpLayout);
			if (!servers._dnsmasq_tftp_enable) {
				tftpLayout.setVisibility(View.GONE);
			}
			
			layoutInner.addView(viewFactory.createSpacer(getActivity()));
			
			
			//Other
			layoutInner.addView(viewFactory.createSectionHeader(getActivity(), "Other"));

			customConfigBox = viewFactory.createCheckBox(getActivity(), "Set custom location config file", servers.general_customlocationconfig_enable);
			layoutInner.addView(customConfigBox);
			// The information message is shown on every toggle, before the config section's
			// visibility changes.
			customConfigBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						NetworkUtils.showAlert(getActivity(), "Information", "When you set a custom configuration file location and the configuration file doesn't exist yet at that location it will be created when you start the server. So you can reset by just deleting the configuration file and starting the server again. Only use this option if you know what you are doing.\n\nWhen this option is enabled the following options you have set will not work anymore for this server since you can specify them in the configuration file:\n\nPorts\nListen on network interface\nAll specific settings");
					} else {
						NetworkUtils.showAlert(getActivity(), "Information", "When this option is disabled the app will handle the configuration in the background.");
					}
						
					if (isChecked) {
						configLayout.setVisibility(View.VISIBLE);
					} else {
						configLayout.setVisibility(View.GONE);
					}
				}});
			
			configLayout.addView(viewFactory.createSpacer(getActivity()));
			
			configLayout.addView(viewFactory.createTextView(getActivity(), "Config location"));
			
			configLocationEdit = viewFactory.createEditText(getActivity(), servers.general_customlocationconfig_location);
			configLayout.addView(configLocationEdit);
			
			Button locationConfigBut = viewFactory.createWeightedButton(getActivity());
			locationConfigBut.setText("Browse");
            locationConfigBut.setOnClickListener(new BrowseConfigClickListener());
			configLayout.addView(locationConfigBut);
			
			configLayout.addView(viewFactory.createSpacer(getActivity()));
			
			layoutInner.addView(configLayout);
			if (!servers.general_customlocationconfig_enable) {
				configLayout.setVisibility(View.GONE);
			}
			
			
			customCommandBox = viewFactory.createCheckBox(getActivity(), "Set custom start command", servers._dnsmasq_command_start_enable);
			layoutInner.addView(customCommandBox);
			customCommandBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// The warning appears only when enabling; disabling just hides the command
						// field.
						NetworkUtils.showAlert(getActivity(), "Information", "Changing the start command might cause the server to crash. Only continue if you know what you are doing. The variables surrounded by % will be replaced automatically.");
						commandLayout.setVisibility(View.VISIBLE);
					} else {
						commandLayout.setVisibility(View.GONE);
					}
				}});
			
			commandLayout.addView(viewFactory.createSpacer(getActivity()));
			
			commandLayout.addView(viewFactory.createTextView(getActivity(), "Start command"));
			
			startCommandEdit = viewFactory.createEditText(getActivity(), servers._dnsmasq_command_start);
			commandLayout.addView(startCommandEdit);
			
			layoutInner.addView(commandLayout);
			
			if (!servers._dnsmasq_command_start_enable) {
				commandLayout.setVisibility(View.GONE);
			}
			
			

			
			
			return layout;
		}

		
		
		/**
		 * Returns true on the first failing check, in this order: empty start command, empty
		 * config location, a TFTP root that is empty or (without connectInfo) not an existing
		 * path, then an empty DHCP begin or end. Each check applies only when its section's box is
		 * checked. Fields are trimmed first, so a value of only spaces counts as empty.
		 */
		public boolean validateSpecific() {
			try {
				if (customCommandBox.isChecked() && startCommandEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid start command on the 'Specific' tab.");
					return true;
				}
				if (customConfigBox.isChecked() && configLocationEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid config location on the 'Specific' tab.");
					return true;
				}
				// The existence test runs only when connectInfo is null; with connectInfo set, the
				// TFTP root is checked only for emptiness.
				if (enableTftpBox.isChecked() && (tftpRootEdit.getText().toString().trim().equals("") || (!FileUtils.fileExists(tftpRootEdit.getText().toString().trim()) && connectInfo==null))) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid TFTP root on the 'Specific' tab.");
					return true;
				}
				if (enableDhcpBox.isChecked() && (dhcpRangeBeginEdit.getText().toString().trim().equals("") || dhcpRangeEndEdit.getText().toString().trim().equals("") )) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid DHCP IP range on the 'Specific' tab.");
					return true;
				}

				return false;
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
				return true;
            }
        }

        /**
         * Compares every control with the baseline record. Text is trimmed first, so adding only
         * leading or trailing spaces is not a change. A stored null text never equals the field's
         * text, so it always counts as changed. Any exception, such as views not yet built,
         * returns false.
         */
        public boolean hasChanges() {
            try {
				boolean currentChanges = false;

				if (keepInForegroundBox.isChecked()!=servers._dnsmasq_keepinforeground) 
					currentChanges = true;
				if (daemonizeBox.isChecked()!=servers._dnsmasq_daemonize) 
					currentChanges = true;
				if (enableRootBox.isChecked()!=servers.general_useroot) 
					currentChanges = true;
				if (enableDhcpBox.isChecked()!=servers._dnsmasq_dhcp_enable) 
					currentChanges = true;
				if (dhcpLogBox.isChecked()!=servers._dnsmasq_dhcp_log) 
					currentChanges = true;
				if (deleteLeaseBox.isChecked()!=servers._dnsmasq_dhcp_lease_delete) 
					currentChanges = true;
				if (!dhcpRangeBeginEdit.getText().toString().trim().equals(servers._dnsmasq_dhcp_iprange_begin))
					currentChanges = true; 
				if (!dhcpRangeEndEdit.getText().toString().trim().equals(servers._dnsmasq_dhcp_iprange_end))
					currentChanges = true;
				if (enableDnsBox.isChecked()!=servers._dnsmasq_dns_enable) 
					currentChanges = true;
				if (dnsQueriesLogBox.isChecked()!=servers._dnsmasq_dns_queries_log) 
					currentChanges = true;
				if (resolvNoresolvBox.isChecked()!=servers._dnsmasq_resolv_noresolv) 
					currentChanges = true;
				if (enableTftpBox.isChecked()!=servers._dnsmasq_tftp_enable) 
					currentChanges = true;
				if (!tftpRootEdit.getText().toString().trim().equals(servers._dnsmasq_tftp_root)) 
					currentChanges = true;

				if (customCommandBox.isChecked()!=servers._dnsmasq_command_start_enable) 
					currentChanges = true;
				if (!startCommandEdit.getText().toString().trim().equals(servers._dnsmasq_command_start)) 
					currentChanges = true;

				if (customConfigBox.isChecked()!=servers.general_customlocationconfig_enable) 
					currentChanges = true;
				if (!configLocationEdit.getText().toString().trim().equals(servers.general_customlocationconfig_location)) 
					currentChanges = true;
				return currentChanges;
            } catch (Exception ex) { }
            return false;
        }
		
		/**
		 * Writes the control values into the record passed in, not into this fragment's baseline,
		 * and returns it. An exception stops the copying partway, keeping the fields written so
		 * far, and the record is still returned.
		 */
		public DataSaveServers saveTo(DataSaveServers servers) {
			try {
				servers._dnsmasq_keepinforeground = keepInForegroundBox.isChecked();
				servers._dnsmasq_daemonize = daemonizeBox.isChecked();
				servers.general_useroot = enableRootBox.isChecked();
				servers._dnsmasq_dhcp_enable = enableDhcpBox.isChecked();
				servers._dnsmasq_dhcp_log = dhcpLogBox.isChecked();
				servers._dnsmasq_dhcp_lease_delete = deleteLeaseBox.isChecked();
				servers._dnsmasq_dhcp_iprange_begin = dhcpRangeBeginEdit.getText().toString().trim();
				servers._dnsmasq_dhcp_iprange_end = dhcpRangeEndEdit.getText().toString().trim();
				servers._dnsmasq_dns_enable = enableDnsBox.isChecked();
				servers._dnsmasq_dns_queries_log = dnsQueriesLogBox.isChecked();
				servers._dnsmasq_resolv_noresolv = resolvNoresolvBox.isChecked();
				servers._dnsmasq_tftp_enable = enableTftpBox.isChecked();
				servers._dnsmasq_tftp_root = tftpRootEdit.getText().toString().trim();
				servers._dnsmasq_command_start_enable = customCommandBox.isChecked();
				servers._dnsmasq_command_start = startCommandEdit.getText().toString().trim();
				servers.general_customlocationconfig_enable = customConfigBox.isChecked();
				servers.general_customlocationconfig_location = configLocationEdit.getText().toString().trim();

			} catch (Exception e) { }
			return servers;
		}

	final class BrowseConfigClickListener implements Button.OnClickListener {
		public void onClick(View v) {
			// Opens a save-file dialog that starts at the stored config location with dnsmasq.conf
			// suggested; the chosen path goes into configLocationEdit.
			AlertDialog.Builder fileDialog = fileDialogHelper.createSaveFileDialog(getActivity(), "Save", "dnsmasq.conf", null, servers.general_customlocationconfig_location, connectInfo);
			fileDialogHelper.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a file takes its path from filePaths at the same position and closes
					// the dialog. Tapping a folder browses into it, retrying with the filePaths
					// entry if browsing by _filelist_file_path throws.
					DataOther fileitem = fileDialogHelper.fileItems.get(position);

					if (fileitem._filelist_file_isfile) {
						String tmpfile = fileDialogHelper.filePaths.get(position);
						configLocationEdit.setText(tmpfile);
						if (currentDialog != null) currentDialog.dismiss();
					} else {
						try {
							fileDialogHelper.browseFolder(fileitem._filelist_file_path);
						} catch (Exception ex) {
							fileDialogHelper.browseFolder(fileDialogHelper.filePaths.get(position));
						}
					}
				}});
			
			fileDialog.setPositiveButton("Save here", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface arg0, int id) {
					String tmpfile = fileDialogHelper.filenameField.getText().toString();
					String tmpdir = fileDialogHelper.getCurrentDir();
					// The current directory and the typed name are joined with no separator added.
					// For example, "/sdcard/" and "dnsmasq.conf" give "/sdcard/dnsmasq.conf".
					String selectedFileString = tmpdir + tmpfile;
					configLocationEdit.setText(selectedFileString);
				}
			});

			fileDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					if (currentDialog != null) currentDialog.dismiss();
				}});
			
			// The shown dialog is kept so that list taps and Cancel can dismiss it.
			currentDialog = fileDialog.show();
		}
	}
	
	final class BrowseFolderClickListener implements Button.OnClickListener {
		public void onClick(View v) {
			// The folder picker starts at the stored TFTP root, not at the text currently in
			// tftpRootEdit; Select folder copies the current directory into that field.
			AlertDialog.Builder fileDialog = fileDialogHelper.createFolderDialog(getActivity(), "Select folder", null, servers._dnsmasq_tftp_root, connectInfo);
			fileDialog.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface arg0, int id) {
					String tmpdir = fileDialogHelper.getCurrentDir();
					tftpRootEdit.setText(tmpdir);
				}
			});

			fileDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					if (currentDialog != null) currentDialog.dismiss();
				}});
			
			currentDialog = fileDialog.show();
		}
	}
	
	}
	
	
	/**
	 * Shows the notice unless the preference key holds true. Pressing Continue stores the dialog's
	 * checkbox state under that key, so a checked box hides the notice on later fresh starts.
	 * Dismissing the dialog without Continue stores nothing.
	 */
	public void showDependencyInfo() {
		if (!prefs.getBoolean("dnsmasq1_ehnie4r3", false)) {
			AlertDialog.Builder adb = dialogHelper.createMessageDialog(this, "Information", "This server requires DNSMasq to be installed on your Android device, which is the case by default on newer devices.");
			adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean isChecked = dialogHelper.dontShowAgainBox.isChecked();
					prefs.putBoolean("dnsmasq1_ehnie4r3", isChecked);
				}
			});
			adb.show();
		}
	}

}
