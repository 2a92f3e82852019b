/*
 * Edits one torrent-tracker server entry across six tabs and returns it to the caller. onCreate
 * gathers the server, connection info, server list and settings from the Intent or from saved
 * state, and fills defaults for a new entry. It then hands one shared Bundle to every tab. Save
 * runs hasValidationErrors over all tabs in pager order; saveServers then passes one
 * DataSaveServers object through each tab's writer and returns it with RESULT_OK. Back and Up both
 * go through closeEditor, which asks the user only when some tab reports unsaved changes.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.Activity;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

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
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerTT extends AppCompatActivity {

	ViewPager viewPager;
	TabPagerAdapter tabAdapter;

	String title = "Torrent Tracker";
	/**
	 * Written into a newly created entry and sent back in the result under "_servertype".
	 */
	String serverType = "tt1";

	/**
	 * When non-null, a new entry's root defaults to "/", and the Specific tab disables its root
	 * field and skips the local existence check.
	 */
	DataSaveServers connectInfo = null;
	/**
	 * The entry being edited; saveServers replaces it with whatever each tab's writer returns.
	 */
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;


	
	/**
	 * Returns true when saving must be blocked. Checks run in tab order and stop at the first one
	 * returning true. Positions 0 to 5 must match the addTab order in onCreate, or a cast fails.
	 * Any exception, including a failed cast, shows an alert and counts as an error.
	 */
	public boolean hasValidationErrors() {
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			TorrentFragment specificTab = (TorrentFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			// General
			if(generalTab.validateForm())
				return true;
			
			// Specific
			if(specificTab.hasRootError())
				return true;
			
			// SSL
			if(sslTab.validateSslSettings())
				return true;
			
			if(allowedIpTab.isRestricted())
				return true;
			
			if(startStopTab.hasErrors())
				return true;

			// Notifications
			if(notificationsTab.checkRequirements())
				return true;
			
			return false;
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
	}
	
	/**
	 * Same tab lookup as hasValidationErrors, but any exception is swallowed and the method falls
	 * through to false, so closeEditor then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			TorrentFragment specificTab = (TorrentFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			// General
			if(generalTab.hasFormChanges())
				return true;
			
			// Specific
			if(specificTab.hasUnsavedChanges())
				return true;
			
			// SSL
			if(sslTab.hasSslSettingsChanged())
				return true;
			
			if(allowedIpTab.isDataChanged())
				return true;
			
			if(startStopTab.isModified())
				return true;
			
			// Notifications
			if(notificationsTab.hasChanges())
				return true;
			
		} catch (Exception e) {}
		
		
		return false;
	}
	


	/**
	 * Routed through closeEditor so that pending edits trigger the save-or-disregard prompt
	 * instead of being dropped.
	 */
	@Override
	public void onBackPressed() {
		closeEditor();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in effect when the activity builds its
		// views.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		//General data
		try {
			if(getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		// Read after the Intent extras, so after a recreation the saved copies replace the ones
		// the Intent carried.
		if(savedInstanceState!=null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		if(miniServers==null)
			miniServers=new ArrayList<DataSaveServersMini>();
			
		// Only a new entry, one with no "_DataSaveServers" passed in, gets defaults; an existing
		// entry keeps its own root and ports.
		if(servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			
			// applyPortSettings receives the connection info and the existing server list along
			// with the blank entry, and its returned object replaces servers.
			DataSaveServers tempRes = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			servers = tempRes;
			
			// Local entries start at the external storage root with a trailing slash. If that
			// lookup throws, general_root keeps whatever the entry already had.
			if(connectInfo==null) {
				try {
					servers.general_root=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception e) {}
			} else {
				servers.general_root="/";
			}
		}

		if(settings==null)
			settings=new DataSaveSettings();
			
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		
		//generate the tabs
		viewPager = new ViewPager(this);
		// The id must be R.id.pager, because every tab lookup builds its tag from this id plus the
		// position.
		viewPager.setId(R.id.pager);
		// With only six tabs, a limit of 20 keeps every page alive, so validation and save can
		// read the fields of tabs the user never opened.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);		
        
		tabAdapter = new TabPagerAdapter(this,viewPager);

		
		// One Bundle is shared by all six tabs, so each tab reads the same servers and connectInfo
		// objects.
		Bundle tBundle = new Bundle();
		//pass the general data 
		tBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		tBundle.putSerializable("_DataSaveServers", servers);
		tBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		tBundle.putSerializable("_DataSaveSettings", settings);
		
		
		// This order fixes the positions 0 to 5 that hasValidationErrors, hasUnsavedChanges and
		// saveServers cast against.
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, tBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), TorrentFragment.class, tBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, tBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, tBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, tBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, tBundle);

		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The Save item is added with id 3, which is the value onOptionsItemSelected tests.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Save button
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			//validate
			if(!hasValidationErrors()) {
				// If validation fails, nothing is saved and the activity stays open on the current
				// tabs.
				saveServers();
			}
			
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			closeEditor();
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Stored under the same "tab" key that onCreate reads back.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			// servers still holds the entry as loaded, because only saveServers copies tab edits
			// into it.
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Threads one DataSaveServers object through each tab's writer in tab order and assigns each
	 * returned object back to servers. Specific runs after General, so its general_root is the
	 * value kept if both tabs set that field.
	 */
	public void saveServers() {
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			TorrentFragment specificTab = (TorrentFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment allowedIpTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			// General
			DataSaveServers tServer = servers;
			tServer = generalTab.applyFormTo(tServer);
			servers = tServer;
			
			// Specific
			tServer = servers;
			tServer = specificTab.saveToServers(tServer);
			servers = tServer;
			
			// SSL
			tServer = servers;
			tServer = sslTab.applySslSettings(tServer);
			servers = tServer;
			
			tServer = servers;
			tServer = allowedIpTab.copyAllowedIps(tServer);
			servers = tServer;
			
			tServer = servers;
			tServer = startStopTab.shareStartStopRules(tServer);
			servers = tServer;
			
			tServer = servers;
			tServer = notificationsTab.attachNotifications(tServer);
			servers = tServer;
			
			//update the real values of the server
			if(servers.statistics_created<1)
				servers.statistics_created=new Date().getTime();
			// statistics_edited is stamped on every save. statistics_created, above, is stamped
			// only while it is still below 1 (for example 0 on a new entry), so the first save
			// fixes it.
			servers.statistics_edited=new Date().getTime();
			
			// The caller gets the edited entry plus serverType, so it can tell which kind of
			// server came back.
			Intent i = new Intent();
			i.putExtra("_DataSaveServers", servers);
			i.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, i);
			finish();
		} catch (Exception e) {
			// On failure no result is set and the activity stays open.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * With no reported changes it cancels straight away; otherwise the dialog offers Save, which
	 * validates first, or Disregard, which cancels. setCancelable(true) lets the user dismiss the
	 * dialog and keep editing.
	 */
	public void closeEditor() {
		if(hasUnsavedChanges()==false) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//validate
					if(!hasValidationErrors()) {
						// A failed validation leaves the editor open once the dialog has closed.
						saveServers();
					}
				}
			}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(Activity.RESULT_CANCELED, null);
					finish();
				}
			}).setCancelable(true).create().show();
		}
	}
	
	
	
	/**
	 * The Specific tab holds the torrent directory, announce URL, version data, torrent extension
	 * and three folder-watch flags. It reads its entry from the shared Bundle, compares its fields
	 * against that entry to detect changes, and writes the trimmed values into whatever entry it
	 * is given.
	 */
	public static class TorrentFragment extends Fragment {
		
		ViewFactory viewFactory = new ViewFactory();
		
		EditText rootField;
		EditText announceUrlField;
		EditText versionDataField;
		EditText torrentExtensionField;
		CheckBox folderListenerBox;
		CheckBox subFoldersBox;
		CheckBox rereadBox;
		
		/**
		 * Keeps the directory the user browsed to, which the Select button reads back through
		 * getCurrentDir.
		 */
		ServerBrowser folderPicker = new ServerBrowser();
		
		DataSaveServers connectInfo = null;
		DataSaveServers servers = null;
		
		/**
		 * Holds the shown browse dialog so that Cancel can dismiss it.
		 */
		AlertDialog folderDialog = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		/**
		 * Every field is seeded from servers, so servers must be set before this runs; onCreate replaces
		 * a missing entry with an empty DataSaveServers.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout layoutMain = viewFactory.createVerticalLayout(getActivity());
			ScrollView sVTab = viewFactory.createScrollView(getActivity());
			
			LinearLayout layoutTab = viewFactory.createVerticalLayout(getActivity());
			layoutTab.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			
			sVTab.addView(layoutTab);
			layoutMain.addView(sVTab);
			
			viewFactory.createVerticalLayout(getActivity());
			
			
			//Torrent directory
			layoutTab.addView(viewFactory.createSectionHeader(getActivity(), "Torrent directory"));
			
			rootField = viewFactory.createEditText(getActivity(), servers.general_root);
			layoutTab.addView(rootField);
			
			Button button1 = viewFactory.createWeightedButton(getActivity());
			button1.setText("Browse");
			button1.setOnClickListener(new BrowseClickListener());
			layoutTab.addView(button1);
			layoutTab.addView(viewFactory.createSpacer(getActivity()));
			
			
			//Announce URL
			layoutTab.addView(viewFactory.createSectionHeader(getActivity(), "Announce URL"));
			
			announceUrlField = viewFactory.createEditText(getActivity(), servers._tt_announceurl);
			layoutTab.addView(announceUrlField);
			layoutTab.addView(viewFactory.createSpacer(getActivity()));
			
			//versiondata
			layoutTab.addView(viewFactory.createSectionHeader(getActivity(), "Version data"));
			
			versionDataField = viewFactory.createEditText(getActivity(), servers._tt_versiondata);
			layoutTab.addView(versionDataField);
			layoutTab.addView(viewFactory.createSpacer(getActivity()));
			
			//torrentextension
			layoutTab.addView(viewFactory.createSectionHeader(getActivity(), "Torrent extension"));
			
			torrentExtensionField = viewFactory.createEditText(getActivity(), servers._tt_torrentextension);
			layoutTab.addView(torrentExtensionField);
			layoutTab.addView(viewFactory.createSpacer(getActivity()));
			
			//torrentfolderlistener
			folderListenerBox = viewFactory.createCheckBox(getActivity(), "Enable folder listener (for new or created torrents)", servers._tt_enablefolderlistener);
			layoutTab.addView(folderListenerBox);
			
			// Only checking the box shows the notice; unchecking it does nothing.
			folderListenerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						NetworkUtils.showAlert(getActivity(), "Information", "On some devices the folder listener does not listen on sub folders. If this happens please enable the reread option.");
				}
			});
			
			subFoldersBox = viewFactory.createCheckBox(getActivity(), "Include sub folders", servers._tt_inclsubfolders);
			layoutTab.addView(subFoldersBox);
			
			//torrentfolderreread
			rereadBox = viewFactory.createCheckBox(getActivity(), "Reread torrent folder every 10 minutes", servers._tt_reread);
			layoutTab.addView(rereadBox);
			
			
			
			// A non-null connectInfo locks the root field, so its value stays whatever the entry
			// or the caller's defaults supplied.
			if(connectInfo!=null) {
				rootField.setEnabled(false);
			}
			
			return layoutMain;
		}

		/**
		 * Reads the entry and connection info from the Bundle the activity supplied. Any failure
		 * leaves them null, and servers then falls back to a new empty entry.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			try {
				if(getArguments()!=null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}
			
			if(servers==null)
				servers = new DataSaveServers();
		}
		

		/**
		 * Returns true on error after alerting. Input of "   " trims to "" and fails the first
		 * check. A non-empty path fails only if FileUtils.fileExists rejects it and no
		 * connectInfo is set; with connectInfo, any non-empty text passes.
		 */
		public boolean hasRootError() {
			try {
				if(rootField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid root on the 'Specific' tab.");
					return true;
				}
				if(FileUtils.fileExists(rootField.getText().toString().trim())==false && connectInfo==null) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid root on the 'Specific' tab.");
					return true;
				}
				return false;
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
				return true;
			}
		}
		
		public boolean hasUnsavedChanges() {
			try {
				// Text is trimmed before comparing, so a stored value with surrounding spaces
				// always counts as changed. A null stored string also counts as changed, because
				// equals(null) is false.
				if(!rootField.getText().toString().trim().equals(servers.general_root))
					return true;
				
				if(!announceUrlField.getText().toString().trim().equals(servers._tt_announceurl))
					return true;
				
				if(!versionDataField.getText().toString().trim().equals(servers._tt_versiondata))
					return true;
				
				if(!torrentExtensionField.getText().toString().trim().equals(servers._tt_torrentextension))
					return true;
				
				if(folderListenerBox.isChecked()!=servers._tt_enablefolderlistener)
					return true;
				
				if(subFoldersBox.isChecked()!=servers._tt_inclsubfolders)
					return true;
				
				if(rereadBox.isChecked()!=servers._tt_reread)
					return true;
				
				return false;
			} catch (Exception e) {}
			
			// Reached only after an exception, which is reported as no changes.
			return false;
		}
		
		/**
		 * The parameter shadows the field, so the values go into the caller's object and the
		 * fragment's own servers stays as loaded. If a read throws midway, the fields already
		 * written stay set and the same object is still returned.
		 */
		public DataSaveServers saveToServers(DataSaveServers servers) {
			try {
				//save the data
				servers.general_root=rootField.getText().toString().trim();
				
				servers._tt_announceurl=announceUrlField.getText().toString().trim();
				servers._tt_versiondata=versionDataField.getText().toString().trim();
				servers._tt_torrentextension=torrentExtensionField.getText().toString().trim();
				servers._tt_enablefolderlistener=folderListenerBox.isChecked();
				servers._tt_inclsubfolders=subFoldersBox.isChecked();
				servers._tt_reread=rereadBox.isChecked();
			} catch (Exception e) {}
			
			return servers;
		}
		
		
		/**
		 * The browse dialog opens at the stored general_root, not at the current text of
		 * rootField.
		 */
		final class BrowseClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = folderPicker.createFolderDialog(getActivity(), "Select folder", null, servers.general_root, connectInfo);
				ad.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the text field changes; the entry itself is updated later by
						// saveToServers.
						rootField.setText(folderPicker.getCurrentDir());
					}
				});
				ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// folderDialog is null only if Cancel runs before show() has returned.
						if(folderDialog!=null)
							folderDialog.dismiss();
					}
				});
				
				folderDialog = ad.show();
			}
		}
	}
}
