/*
 * Edits one PXE server entry across five tabs and returns it to the caller. onCreate reads the
 * entry from the launching intent or from saved state, and builds defaults if there is none. It
 * then hands the same bundle to the General, Specific, Allowed IP, Start/Stop and Notifications
 * fragments. Saving or closing finds each fragment by its pager position, checks all five for
 * errors or changes, and copies their values into servers. Only then is servers placed in the
 * result intent with RESULT_OK.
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
import android.widget.Spinner;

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
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

/**
 * Each tab's fragment is found by the tag NetworkUtils.getSwitcherTag builds from R.id.pager and
 * its position. So positions 0 to 4 in the lookup methods must match the order in which onCreate
 * adds the tabs.
 */
public class viewServerPXE extends androidx.appcompat.app.AppCompatActivity {
	
    ViewPager pager;
    TabPagerAdapter tabHelper;
    
    String title = "PXE Server";
	/**
	 * Written into general_servertype for a new entry and sent back as the "_servertype" result
	 * extra.
	 */
	String serverType = "pxe1";
	
	ArrayList<DataSaveServersMini> miniServers = null;
	DataSaveSettings settings = null;
	
	/**
	 * Non-null when the intent or saved state supplies one; it makes the default TFTP paths "/"
	 * and relaxes path checks in SpecificTab.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The entry being edited. Tab edits reach it only inside saveServers, so until then it keeps
	 * the values the screen opened with.
	 */
	DataSaveServers servers = null;
	
	/**
	 * Returns true when saving must be blocked. Checks run tab by tab and stop at the first
	 * fragment reporting a problem; each fragment shows its own alert. Any exception, such as a
	 * fragment that is not found and so is null, shows an error alert and also blocks the save.
	 */
	public boolean hasValidationErrors() {
		try {
			ServerGeneralFragment fragArr1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fragArr2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragArr3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragArr4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragArr5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if(fragArr1.validateForm()==true) return true;
			
			if(fragArr2.validate()==true) return true;
			
			if(fragArr3.isRestricted()==true) return true;
			
			if(fragArr4.hasErrors()==true) return true;
			
			if(fragArr5.checkRequirements()==true) return true;
			
			return false;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
	}
	
	/**
	 * Returns true as soon as any tab reports edited values, checked in tab order. An exception
	 * here yields false, so confirmClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment fragArr2 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fragArr1 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragArr3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragArr4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragArr5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			if(fragArr2.hasFormChanges()==true) return true;
			
			if(fragArr1.hasChanges()==true) return true;
			
			if(fragArr3.isDataChanged()==true) return true;
			
			if(fragArr4.isModified()==true) return true;
			
			if(fragArr5.hasChanges()==true) return true;
			
			return false;
		} catch (Exception e) { }
		return false;
	}
	
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
		
		try {
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
        } catch (Exception e) { }
		
		// Saved state is read after the intent extras, so on recreation it replaces whatever the
		// intent supplied.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) { }
		}
		
		if(miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
		
		// No entry was passed, so a new one is built: the type is set first so
		// ServerTypes.applyPortSettings can use it along with connectInfo and the other servers.
		if(servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			
			servers._dhcp_pxe_file = "pxelinux.0";
			
			// Without connectInfo the TFTP roots default to the external storage path with a
			// trailing "/". SpecificTab.validate joins root and boot file as a path, e.g.
			// "/storage/emulated/0/" + "pxelinux.0".
			if(connectInfo==null) {
				try { servers._tftp_path_read = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; } catch (Exception e) { }
				try { servers._tftp_path_write = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; } catch (Exception e) {	}
			} else {
				servers._tftp_path_read = "/";
				servers._tftp_path_write = "/";
			}
			
			// The placeholder %ip_default% is one of the variables listed in the Specific tab's
			// help dialog.
			servers._dhcp_pxe_ownip = "%ip_default%";
			servers._dhcp_pxe_nextserverip = "%ip_default%";
			servers._dhcp_pxe_file = "pxelinux.0";
			servers._dhcp_pxe_vendorname = "PXEServer";
			servers._dhcp_pxe_usebuiltinfiles = true;
		}
		
		if(settings==null) settings = new DataSaveSettings();
		
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
        
		pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 covers all five tabs, so every fragment stays created. The lookups in
        // hasValidationErrors, hasUnsavedChanges and saveServers rely on all of them existing.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        
		tabHelper = new TabPagerAdapter(this, pager);
		
		// One bundle carries the four objects to every tab's arguments.
		Bundle b1 = new Bundle();
		b1.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		b1.putSerializable("_DataSaveServers", servers);
		b1.putSerializable("_DataSaveServersMini_Array", miniServers);
		b1.putSerializable("_DataSaveSettings", settings);

		androidx.appcompat.app.ActionBar.Tab tabA = getSupportActionBar().newTab();
		tabA.setText("General");
		tabHelper.addTab(tabA, ServerGeneralFragment.class, b1);
		
		tabA = getSupportActionBar().newTab();
		tabA.setText("Specific");
		tabHelper.addTab(tabA, SpecificTab.class, b1);
		
		tabA = getSupportActionBar().newTab();
		tabA.setText("Allowed IP");
		tabHelper.addTab(tabA, IpFilterFragment.class, b1);
		
		tabA = getSupportActionBar().newTab();
		tabA.setText("Start/Stop");
		tabHelper.addTab(tabA, StartStopListFragment.class, b1);
		
		tabA = getSupportActionBar().newTab();
		tabA.setText("Notifications");
		tabHelper.addTab(tabA, NotificationsFragment.class, b1);
		
        // Restores the tab index stored under "tab" by onSaveInstanceState; an invalid or missing
        // value is ignored.
        if (savedInstanceState != null) {
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the id onOptionsItemSelected tests to trigger a save.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs only when validation passes; otherwise the screen stays open with the alert
		// from the failing tab.
		if (item.getItemId() == 3) {
			if(hasValidationErrors()) {
			} else {
				saveServers();
			}
        } else if (item.getItemId() == android.R.id.home) {
			confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) { }
        super.onSaveInstanceState(outState);
	}
	
	/**
	 * Each tab writes its own fields into the one servers object, in tab order, before it is
	 * returned. If any step throws, an alert is shown and the activity stays open with no result
	 * set.
	 */
	public void saveServers() {
		try {
			ServerGeneralFragment fragArr1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fragArr2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fragArr3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fragArr4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fragArr5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			
			fragArr1.applyFormTo(servers);
			fragArr2.applyTo(servers);
			fragArr3.copyAllowedIps(servers);
			fragArr4.shareStartStopRules(servers);
			fragArr5.attachNotifications(servers);
			
			// The creation time is set only on the first save, while it is still below 1; the edit
			// time is refreshed on every save.
			if(servers.statistics_created<1) servers.statistics_created = (new java.util.Date()).getTime();
			servers.statistics_edited = (new java.util.Date()).getTime();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}
	
	/**
	 * Shared by the back key and the home button. It asks only when some tab reports changes;
	 * otherwise it finishes at once with RESULT_CANCELED.
	 */
	public void confirmClose() {
		if(hasUnsavedChanges()) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle("Save");
			myAlertDialog.setMessage("Do you want to save or disregard all the made changes and close?");
			
			myAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// If validation fails, the dialog still closes and the activity stays open, so
					// the user can correct the field the alert names.
					if(hasValidationErrors()) {
					} else {
						saveServers();
					}
				}
			});
			myAlertDialog.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					setResult(RESULT_CANCELED, null);
					finish();
				}});
			myAlertDialog.setCancelable(true);
			myAlertDialog.create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * Specific tab: the DHCP proxy fields (own IP, boot file, vendor name) and the TFTP fields
	 * (server mode, root, max timeout retries). The controls are built from servers, and their
	 * current values are read by validate, hasChanges and applyTo.
	 */
	public static class SpecificTab extends Fragment {
		
		Spinner serverModeSpinner;
		/**
		 * The two arrays run in parallel: the spinner shows the labels, and the value at the same
		 * index is what gets stored and compared.
		 */
		String[] serverModeLabels;
		String[] serverModeValues;
		
		ViewFactory viewFactory = new ViewFactory();
		ServerBrowser folderPicker = new ServerBrowser();
		
		/**
		 * Copied from the fragment arguments in onCreate; when non-null the root field is locked and
		 * files are not checked for existence.
		 */
		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
		
		/**
		 * Kept so the Cancel button of the folder picker can dismiss the dialog it belongs to.
		 */
		android.app.AlertDialog folderDialog = null;
		
		EditText ownIpField;
		CheckBox useBuiltinCheck;
		EditText bootFileField;
		EditText vendorNameField;
		
		EditText rootField;
		EditText retriesField;
		
		@Override
		public void onDestroy() {
		    super.onDestroy();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Reads the entry and connectInfo from the arguments the activity put in its bundle.
			// Without an entry, a blank DataSaveServers keeps the view code from failing on null
			// fields.
			super.onCreate(savedInstanceState);
			
			try {
				if (getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
            } catch (Exception e) {}
			
			if(servers==null) servers = new DataSaveServers();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout topLL = viewFactory.createVerticalLayout(getActivity());
			
			ScrollView ScrollView = viewFactory.createScrollView(getActivity());
			
			LinearLayout examplesll = viewFactory.createVerticalLayout(getActivity());
			examplesll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			ScrollView.addView(examplesll);
			topLL.addView(ScrollView);
			
			examplesll.addView(viewFactory.createSectionHeader(getActivity(), "DHCP Proxy"));
			examplesll.addView(viewFactory.createSpacer(getActivity()));
			
			examplesll.addView(viewFactory.createTextView(getActivity(), "Own IP"));
			ownIpField = viewFactory.createEditText(getActivity(), servers._dhcp_pxe_ownip);
			examplesll.addView(ownIpField);
			
			Button HelpB = viewFactory.createWeightedButton(getActivity());
			HelpB.setText("Help");
			HelpB.setOnClickListener(new HelpClickListener());
			examplesll.addView(HelpB);
			
			examplesll.addView(viewFactory.createSpacer(getActivity()));
			
			examplesll.addView(viewFactory.createTextView(getActivity(), "Boot file"));
			
			useBuiltinCheck = viewFactory.createCheckBox(getActivity(), "Use built-in PXE Linux", servers._dhcp_pxe_usebuiltinfiles);
			examplesll.addView(useBuiltinCheck);
			// The listener only uses bootFileField when the box is toggled, after the field has
			// been assigned below. Ticking the box locks the field and resets it to "pxelinux.0";
			// unticking only unlocks it. The state on first display is handled after the layout is
			// built.
			useBuiltinCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked==true) {
						bootFileField.setEnabled(false);
						bootFileField.setText("pxelinux.0");
					} else {
						bootFileField.setEnabled(true);
					}
				}
			});
			
			bootFileField = viewFactory.createEditText(getActivity(), servers._dhcp_pxe_file);
			examplesll.addView(bootFileField);
			
			examplesll.addView(viewFactory.createSpacer(getActivity()));
			
			examplesll.addView(viewFactory.createTextView(getActivity(), "Vendor name"));
			vendorNameField = viewFactory.createEditText(getActivity(), servers._dhcp_pxe_vendorname);
			examplesll.addView(vendorNameField);
			
			
			
			examplesll.addView(viewFactory.createSpacer(getActivity()));
			examplesll.addView(viewFactory.createSectionHeader(getActivity(), "TFTP"));
			examplesll.addView(viewFactory.createSpacer(getActivity()));
			
			serverModeLabels = new String[] {"Get and Put", "Get only"};
			serverModeValues = new String[] {"getandput", "getonly" };
			
			examplesll.addView(viewFactory.createTextView(getActivity(), "Server mode"));
			serverModeSpinner = viewFactory.createSpinner(getActivity(), serverModeLabels);
			examplesll.addView(serverModeSpinner);
			// Selects the spinner entry whose value matches the stored mode. If nothing matches,
			// the spinner keeps its default first position, "Get and Put".
			for(int i = 0; i < serverModeValues.length; i++){
				if(serverModeValues[i].equals(servers._tftp_servermode)) {
					serverModeSpinner.setSelection(i);
					break;
				}
			}


			examplesll.addView(viewFactory.createSpacer(getActivity()));
			
			examplesll.addView(viewFactory.createTextView(getActivity(), "Root"));
			rootField = viewFactory.createEditText(getActivity(), servers._tftp_path_read);
			examplesll.addView(rootField);
			
			Button BrowseB = viewFactory.createWeightedButton(getActivity());
			BrowseB.setText("Browse");
			BrowseB.setOnClickListener(new BrowseClickListener());
			examplesll.addView(BrowseB);
			
			examplesll.addView(viewFactory.createSpacer(getActivity()));
				
			examplesll.addView(viewFactory.createTextView(getActivity(), "Max timeout retries"));
			// The number field is set up with a range of 0 to 999999.
			retriesField = viewFactory.createRangeIntEdit(getActivity(), servers.general_maxtimeoutretries, 0, 999999);
			examplesll.addView(retriesField);
			

			// With connectInfo set, the root can only come from the stored value or the Browse
			// picker, not from typing.
			if(connectInfo!=null) rootField.setEnabled(false);
			
			// Needed because the check box listener is attached after the box gets its initial
			// state, so it does not run for that state.
			if(servers._dhcp_pxe_usebuiltinfiles==true) bootFileField.setEnabled(false);
			
			return topLL;
		}
		
		final class HelpClickListener implements View.OnClickListener {
			public void onClick(View view ) {
				NetworkUtils.showAlert(getActivity(), "Information", "You can enter an IP or use one of the following variables:\n\n%ip_default%\n%ip_wifi%\n%ip_ipv4_INTERFACENAME%\n%ip_ipv6_INTERFACENAME%");
			}
		}
		
		/**
		 * Returns true, after showing an alert that names the field, at the first failed check.
		 * Empty text after trimming always fails. The existence checks on root and boot file apply
		 * only when connectInfo is null. Any exception also returns true.
		 */
		public boolean validate() {
			try {
				if(ownIpField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid own IP on the 'Specific' tab.");
					return true;
				}
				if(useBuiltinCheck.isChecked()==false && bootFileField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid boot file on the 'Specific' tab.");
					return true;
				}
				if(vendorNameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid vendor name on the 'Specific' tab.");
					return true;
				}
				
				// a local root must exist; a remote root is only checked for being filled in
				if(rootField.getText().toString().trim().equals("") || (!FileUtils.fileExists(rootField.getText().toString().trim()) && connectInfo==null)) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid read root on the 'Specific' tab.");
					return true;
				}
				if(retriesField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a maximum timeout retries on the 'Specific' tab.");
					return true;
				}
				
				// Root and boot file are joined as a path, so "/sdcard/tftp" or "/sdcard/tftp/"
				// with "pxelinux.0" both give "/sdcard/tftp/pxelinux.0".
				if(useBuiltinCheck.isChecked()==false && !FileUtils.fileExists(new java.io.File(rootField.getText().toString().trim(), bootFileField.getText().toString().trim()).getPath()) && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "It seemd like the boot file you gave does not exist inside the given TFTP root, please edit it on the 'Specific' tab.");
					return true;
				}
				
				return false;
			} catch(Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
		}
		
		/**
		 * Compares trimmed field values with the stored entry. Retries text that does not parse
		 * keeps the stored number, so it counts as unchanged. Any exception results in false.
		 */
		public boolean hasChanges() {
			try {
				int general_maxtimeoutretries = servers.general_maxtimeoutretries;
				try {general_maxtimeoutretries = Integer.parseInt(retriesField.getText().toString());} catch (Exception e) {}
				
				
				if(
				!ownIpField.getText().toString().trim().equals(servers._dhcp_pxe_ownip) ||
				useBuiltinCheck.isChecked()!=servers._dhcp_pxe_usebuiltinfiles ||
				!bootFileField.getText().toString().trim().equals(servers._dhcp_pxe_file) ||
				!vendorNameField.getText().toString().trim().equals(servers._dhcp_pxe_vendorname) ||
				!rootField.getText().toString().trim().equals(servers._tftp_path_read) ||
				general_maxtimeoutretries!=servers.general_maxtimeoutretries ||
				!serverModeValues[serverModeSpinner.getSelectedItemPosition()].equals(servers._tftp_servermode)) return true;
			} catch (Exception e) {}
				
			return false;
		}
		
		/**
		 * Writes the field values into the object passed in and returns that same object. The own
		 * IP is also used as the next-server IP, and the root as both the read and the write path.
		 * If a step throws, the fields set before it stay written.
		 */
		public DataSaveServers applyTo(DataSaveServers dataPXEServer) {
			
			try {
				int general_maxtimeoutretries = servers.general_maxtimeoutretries;
				// Retries text that does not parse falls back to the stored value instead of
				// failing the save.
				try {general_maxtimeoutretries = Integer.parseInt(retriesField.getText().toString());} catch (Exception e) {}
				
				
				dataPXEServer._dhcp_pxe_ownip = ownIpField.getText().toString().trim();
				dataPXEServer._dhcp_pxe_nextserverip = ownIpField.getText().toString().trim();
				dataPXEServer._dhcp_pxe_usebuiltinfiles = useBuiltinCheck.isChecked();
				dataPXEServer._dhcp_pxe_file = bootFileField.getText().toString().trim();
				dataPXEServer._dhcp_pxe_vendorname = vendorNameField.getText().toString().trim();
				dataPXEServer._tftp_path_read = rootField.getText().toString().trim();
				dataPXEServer._tftp_path_write = rootField.getText().toString().trim();
				dataPXEServer._tftp_servermode = serverModeValues[serverModeSpinner.getSelectedItemPosition()];
				dataPXEServer.general_maxtimeoutretries = general_maxtimeoutretries;
			} catch(Exception e) { }

			return dataPXEServer;
		}
		
		final class BrowseClickListener implements View.OnClickListener {
			public void onClick(View view ) {
				// The picker starts at the stored read root, not the text now in the field, and is
				// given connectInfo. Choosing a folder replaces the root field text with the
				// picked path.
				android.app.AlertDialog.Builder usB = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers._tftp_path_read, connectInfo);
				usB.setPositiveButton("Select folder", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						rootField.setText(folderPicker.getCurrentDir());
						}
					});
				usB.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(folderDialog!=null) folderDialog.dismiss(); }
					});
				folderDialog = usB.show();
			}
		}
	}
}
