/*
 * Lets the user edit one SMB server record across six tabbed fragments and hands the finished
 * record back to the caller as the activity result. The record, its connection info, the list of
 * other servers and the settings come from intent extras, or from saved state after recreation,
 * and missing ones are replaced by defaults. The same four entries go to every tab. Saving asks
 * each tab in turn to write its fields into the record, stamps the times and finishes with
 * RESULT_OK. Leaving asks first when any tab reports edits. On a first start, information dialogs
 * are chained, chosen by root status and CPU ABI, and each can be switched off with a preference
 * flag.
 */
package com.seldetra.serversultimate.servers.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.seldetra.serversultimate.views.RootsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerSMB extends AppCompatActivity {
	
	ViewPager viewPager;
	TabPagerAdapter tabAdapter;
	
	PrefsStore preferences;
	
	
	String title = "SMB Server";
	/**
	 * Written into a newly created record's general_servertype and returned beside the saved
	 * record under "_servertype".
	 */
	String serverType = "smb1";
	ServerBrowser dialogs = new ServerBrowser();
	
	
	
	
	
	/**
	 * When non-null, its _info_isrooted and _info_cpuabi are used in onCreate instead of checking
	 * the local device.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;

	/**
	 * Tabs are found by the tag built from the pager id and their position, so positions 0 to 5
	 * must match the addTab order in onCreate. Each tab's check returns true on a problem, and the
	 * else-if chain stops at the first one, so only one tab reports per attempt. Any exception,
	 * such as a tab not found and left null, shows an alert and counts as invalid, which blocks
	 * saving.
	 */
	public boolean hasInvalidInput() {
		try {
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tab2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RootsFragment tab3 = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment tab4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			if(tab1.validateForm()==true) 							{ return true; }
			else if(tab2.hasValidationErrors()==true) 				{ return true; }
			else if(tab3.validateRoots()==true) 					{ return true; }
			else if(tab4.validateUsers()==true) 					{ return true; }
			else if(tab5.hasErrors()==true) 						{ return true; }
			else if(tab6.checkRequirements()==true) 				{ return true; }
		} catch(Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}
	/**
	 * Same lookup as hasInvalidInput, but here true means some tab holds edits. An exception
	 * returns false, so confirmExit then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {			
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tab2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RootsFragment tab3 = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment tab4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			if(tab1.hasFormChanges()==true) 						{ return true; }
			else if(tab2.hasChanges()==true) 						{ return true; }
			else if(tab3.isChanged()==true) 						{ return true; }
			else if(tab4.isModified()==true) 						{ return true; }
			else if(tab5.isModified()==true) 						{ return true; }
			else if(tab6.hasChanges()==true) 						{ return true; }
		} catch(Exception e) {
			return false;
		}
		return false;
	}
	
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the theme is in place before any view is created.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		preferences = new PrefsStore(viewServerSMB.this);
		
		// Extras are read first and saved state below overrides them. The empty catches leave a
		// field null, and the null checks that follow fill in defaults.
		try {
			if(getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) { }
		// re-add the data
		try {				
			if(savedInstanceState!=null) {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch(Exception e) { }
		
		if(miniServers==null)		miniServers = new ArrayList<DataSaveServersMini>();
		
		// Only a freshly created record gets the server type and goes through
		// ServerTypes.applyPortSettings, so a record received from the caller keeps the values it
		// came with.
		if(servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		if(settings==null)				settings = new DataSaveSettings();
		
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		// tab navigation
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// A limit of 20 is above the six pages, so every tab fragment stays created and the tag
		// lookups in the validate, change and save methods can reach tabs the user never opened.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);
		
		tabAdapter = new TabPagerAdapter(this, viewPager);
		
		// All six tabs get the same bundle, and each reads only the keys it needs.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", settings);
		
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificFragment.class, bundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Roots"), RootsFragment.class, bundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, bundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);
		
		// After recreation only the saved tab index is restored under "tab". The information
		// dialogs run only on a first start, so rotating does not show them again.
		if(savedInstanceState!=null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch(Exception e) {}
		} else {
			// Primary ABI in lower case, taken from SUPPORTED_ABIS[0] on API 21 and up and from
			// CPU_ABI on older releases.
			String abi = "";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				abi = Build.SUPPORTED_ABIS[0].toLowerCase();
			} else {
				abi = Build.CPU_ABI.toLowerCase();
			}     			
			
			// Root status comes from the local device when connectInfo is null and from
			// connectInfo._info_isrooted otherwise. For example, with no connectInfo, a rooted
			// device whose ABI is "x86_64" lacks "arm" and goes straight to showServerWarning. An
			// "arm64-v8a" device instead gets the native-server hint first, unless "smb1_dwerwer"
			// is set.
			if((connectInfo==null && RootUtils.isDeviceRooted(this)==true)
					|| (connectInfo!=null && connectInfo._info_isrooted==true)) {
				
				if((connectInfo==null && !abi.contains("arm"))
						|| (connectInfo!=null && !connectInfo._info_cpuabi.toLowerCase().contains("arm"))) {
					showServerWarning();
				} else {
					if(!preferences.getBoolean("smb1_dwerwer", false)) {
						AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information", "If this server doesn't work try the 'SMB Native Server'.");
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The checkbox state is stored only when Continue is pressed, and
								// the general warning is chained from here so the two dialogs
								// never overlap.
								boolean checkBoxResult = dialogs.dontShowAgainBox.isChecked();
								preferences.putBoolean("smb1_dwerwer", checkBoxResult);
								showServerWarning();
							}
						});
						builder.show();
					} else
						showServerWarning();
				}
			} else {
				// Path for a device that is not rooted, gated by its own flag "smb1_df34" and then
				// chained to the same general warning.
				if(!preferences.getBoolean("smb1_df34", false)) {
					AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information", "It seems like your device isn't rooted so the SMB server will not work with Linux or Windows, only Mac. This is because of security limitation regarding the ports on Android.");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean checkBoxResult = dialogs.dontShowAgainBox.isChecked();
							preferences.putBoolean("smb1_df34", checkBoxResult);
							showServerWarning();
						}
					});
					builder.show();
				} else
					showServerWarning();
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// Item id 3 is the id onOptionsItemSelected matches to start saving.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 3) {
			// When validation fails, the failing check has already shown its alert, and the
			// activity stays open.
			if(hasInvalidInput()==false)
				saveServers();
			return true;
		} else if(item.getItemId() == android.R.id.home) {
			confirmExit();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the tab index and the four objects under the same keys onCreate reads back. servers
	 * holds only what was received or last saved, because tab edits reach it only through
	 * saveServers.
	 */
	protected void onSaveInstanceState(Bundle outState) {		
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch(Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	
	/*** START CUSTOM METHODS ***/
	public void saveServers() {
		// Tabs write into servers in tab order. The Specific tab returns the record, and that
		// return value replaces the field, so the later tabs write into whatever it returned.
		try {
			ServerGeneralFragment tab1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificFragment tab2 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			RootsFragment tab3 = (RootsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			UsersListFragment tab4 = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment tab5 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment tab6 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			tab1.applyFormTo(servers);
			servers = tab2.saveTo(servers);
			tab3.applyRoots(servers);
			tab4.shareUsers(servers);
			tab5.shareStartStopRules(servers);
			tab6.attachNotifications(servers);
			
			// The creation time is set only while it is below 1. A record with 0 gets the current
			// time, a record saved before keeps its value, and the edit time is refreshed on every
			// save.
			if(servers.statistics_created<1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers",servers);
			returnIntent.putExtra("_servertype",serverType);
			// The caller receives the full record under "_DataSaveServers" together with the
			// server type.
			setResult(RESULT_OK,returnIntent);
			finish();
		} catch(Exception e) {
			// Any failure while collecting shows the message and leaves the activity open with
			// nothing returned.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	public void confirmExit() {
		// With no edits, or when the change check fails, the activity closes straight away as
		// cancelled. Otherwise the user chooses between saving and discarding.
		if(hasUnsavedChanges()) {
			new AlertDialog.Builder(viewServerSMB.this)
		    .setTitle("Save")
		    .setMessage("Do you want to save or disregard all the made changes and close?")
		    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Saving from this dialog runs the same validation as the menu item, so
		        	// invalid input keeps the activity open behind the alert.
		        	if(hasInvalidInput()==false)
		    			saveServers();
		        }
		     })
		     .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// Discarding returns RESULT_CANCELED with no data intent.
			        	setResult(RESULT_CANCELED,null);
			    		finish();
			        }
			     })
		     .setCancelable(true)
		     .create().show();		            
		} else {
			setResult(RESULT_CANCELED,null);
			finish();
		}
	}
	
	public void showServerWarning() {
		// Final dialog in every first-start chain, skipped once "smb1_ehfui3" is set through its
		// checkbox. Errors while building it are ignored, so the activity still opens.
		if(!preferences.getBoolean("smb1_ehfui3", false)) {
			try {
				// The message names the device's external storage root as an example of a folder
				// that can be written.
				String message = "The SMB Server is quite advanced and may contain some bugs. On Windows it's quite hard to get it working, have a look at the help documentation inside this app."
						+"\n\nIf you get a write error you need to mount a writeable folder like '"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/', writing to a folder like that should work.";
				AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information", message);
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean checkBoxResult = dialogs.dontShowAgainBox.isChecked();
						preferences.putBoolean("smb1_ehfui3", checkBoxResult);
					}
				});
				builder.show();
			} catch(Exception e) {}
		}
	}
	/*** END CUSTOM METHODS ***/
	
	
	/*** START TAB ***/
	public static class SpecificFragment extends Fragment {
		/**
		 * The Specific tab edits the SMB-only fields of the record. It reads its data from its
		 * arguments and has its fields checked, compared and written back by the activity.
		 */
		ViewFactory formBuilder = new ViewFactory();
		ServerBrowser dialogs = new ServerBrowser();
		DataSaveServers servers = null;
		ArrayList<DataSaveServersMini> miniServers = null;
		
		/**
		 * Built in onCreateView, then read by hasValidationErrors, hasChanges and saveTo, which catch the
		 * exception thrown if the view does not exist yet.
		 */
		EditText hddNameField;
		EditText domainField;
		EditText broadcastMaskField;
		CheckBox multicastCheckBox;
		
		LinearLayout multicastLayout;
		
		String[] iconNames;
		String[] iconValues;
		Spinner iconSpinner;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Builds a padded scrolling form whose fields are prefilled from servers, which onCreate
			// fills from the argument bundle.
			LinearLayout rootLayout = formBuilder.createVerticalLayout(getActivity());
			
			ScrollView scrollView = formBuilder.createScrollView(getActivity());
			LinearLayout mainLayout = formBuilder.createVerticalLayout(getActivity());
			mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(mainLayout);
			rootLayout.addView(scrollView);
			
			// Created before the checkbox so that the listener below can hide and show it. It
			// holds the HDD icon spinner.
			multicastLayout = formBuilder.createVerticalLayout(getActivity());
			
			
			mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Domain name"));
			domainField = formBuilder.createEditText(getActivity(), servers._smb_domainname);
			mainLayout.addView(domainField);
			mainLayout.addView(formBuilder.createSpacer(getActivity()));
			

			mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Broadcast mask"));
			broadcastMaskField = formBuilder.createEditText(getActivity(), servers._smb_broadcastmask);
			mainLayout.addView(broadcastMaskField);
			mainLayout.addView(formBuilder.createSpacer(getActivity()));
						
			mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "HDD name"));
			hddNameField = formBuilder.createEditText(getActivity(), servers._smb_hddname);
			mainLayout.addView(hddNameField);
			mainLayout.addView(formBuilder.createSpacer(getActivity()));
			
			mainLayout.addView(formBuilder.createSectionHeader(getActivity(), "Multicast DNS"));
			multicastCheckBox = formBuilder.createCheckBox(getActivity(), "Enable multicast DNS", servers._smb_multicastdns_enable);
			mainLayout.addView(multicastCheckBox);
			// Multicast DNS on shows the icon section and off hides it.
			multicastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        if(isChecked)
			        	multicastLayout.setVisibility(View.VISIBLE);
			        else if(!isChecked)
			        	multicastLayout.setVisibility(View.GONE);
			    }
			  });
			
			
			// iconNames and iconValues are parallel. The spinner shows the names, and its selected
			// position indexes iconValues for saving and comparing.
			iconNames = new String[] {"AirPort Express","AirPort Extreme","Apple TV","iMac","iPad","iPhone","iPhone 3G","iPhone 3GS","iPhone 4","iPod touch","Laptop","Mac","MacBook","MacBook Black","MacBook Pro","MacBook Air","Macmini","Macmini Unibody","Macmini CD","MacPro","PowerMac","PowerMac G5","Time Capsule","Tower","Windows","Xserve"};
			iconValues = new String[] {"AirPort4","AirPort","AppleTV","iMac","iPad","iPhone1,1","iPhone1,2","iPhone2,1","iPhone3,1","iPod4,1","Laptop","Macintosh","MacBook1,1","MacBook1,1,Black","MacBookPro5,2","MacBookAir3,1","Macmini","Macmini4,1","Macmini1,1","MacPro","PowerMac","PowerMac7,2","AirPort6","Tower","Windows","Xserve"};
			
			multicastLayout.addView(formBuilder.createSpacer(getActivity()));
			multicastLayout.addView(formBuilder.createSectionHeader(getActivity(), "HDD icon"));
			iconSpinner = formBuilder.createSpinner(getActivity(), iconNames);
			multicastLayout.addView(iconSpinner);
			// Selects the entry whose value equals the stored icon. For example, "Macmini" selects
			// position 16, "Macmini". A stored value with no match leaves the spinner's default
			// selection.
			for(int i = 0;i<iconValues.length;i++) {
				if(iconValues[i].equals(servers._smb_servericon)) {
					iconSpinner.setSelection(i);
					break;
				}
			}
			
			
			mainLayout.addView(multicastLayout);
			
			// Sets the starting visibility from the stored flag, because the listener only fires
			// when the box changes.
			if(!servers._smb_multicastdns_enable)
				multicastLayout.setVisibility(View.GONE);
			
			return rootLayout;
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Reads the record and the server list from the argument bundle under the keys the
			// activity used. A missing bundle or entry ends in new empty objects below.
			try {
				if(getArguments()!=null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					miniServers = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
					DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch(Exception e) { }
			// create new if needed
			if(servers==null) {
				servers = new DataSaveServers();				
			}
			if(miniServers==null) {
				miniServers = new ArrayList<DataSaveServersMini>();	
			}
			
		}
		

		
		/*** CUSTOM METHODS ***/
		public boolean hasValidationErrors() {
			// Checks HDD name, then domain name, then broadcast mask, and stops at the first field
			// that is empty after trimming. For example, a HDD name of "  " trims to "" and is
			// reported. An exception also counts as an error.
			try {
				if(hddNameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a HDD name for the server on the 'Specific' tab.");
					return true;
				} else if(domainField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a domain name for the server on the 'Specific' tab.");
					return true;
				} else if(broadcastMaskField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a broadcast mask for the server on the 'Specific' tab.");
					return true;
				}
			} catch(Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
				return true;
			}
			return false;
		}
		public boolean hasChanges() {
			try {
				// Text is trimmed before comparing, so adding only leading or trailing spaces is
				// not a change. The icon is compared by its value, not its shown name. An
				// exception counts as no change.
				if(!hddNameField.getText().toString().trim().equals(servers._smb_hddname) || 
					!domainField.getText().toString().trim().equals(servers._smb_domainname) || 
					!broadcastMaskField.getText().toString().trim().equals(servers._smb_broadcastmask) || 
					multicastCheckBox.isChecked()!=servers._smb_multicastdns_enable || 
					!iconValues[iconSpinner.getSelectedItemPosition()].equals(servers._smb_servericon) 
					)
					return true;
			} catch(Exception e) { }
			return false;
		}
		
		public DataSaveServers saveTo(DataSaveServers servers) {
			
			try {
				// Writes the trimmed field values into the object passed in and returns that same
				// object. If an exception stops it partway, fields already written stay written
				// and the rest keep their old values.
				servers._smb_hddname = hddNameField.getText().toString().trim();
				servers._smb_domainname = domainField.getText().toString().trim();
				servers._smb_broadcastmask = broadcastMaskField.getText().toString().trim();
				servers._smb_multicastdns_enable = multicastCheckBox.isChecked();
				servers._smb_servericon = iconValues[iconSpinner.getSelectedItemPosition()];
			} catch(Exception e) { }
			return servers;
		}
		/*** CUSTOM METHODS ***/

	}
	/*** END TAB ***/
	
	
    
	
}
