/*
 * Hosts the settings editor for one Minecraft server entry as five swipeable tabs, and returns the
 * edited record to the caller. onCreate rebuilds the server record, the connection info, the
 * mini-server list and the settings from saved state or the launching intent, filling in defaults
 * for a new server. It then hands all four to every tab in one shared argument bundle. Save and
 * close both find each tab's fragment by pager position: first they check for errors or unsaved
 * changes, then each tab writes its fields into the record in turn.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerMineCraft extends androidx.appcompat.app.AppCompatActivity {
	TabPagerAdapter tabsHelper;
	ViewPager pager;
	String serverTitle = "Minecraft Server";
	/**
	 * Written into general_servertype of a new record and returned beside the record in the result
	 * intent, so the caller can tell which editor produced it.
	 */
	String serverType = "minecraft1";
	/**
	 * Stays null unless the caller or saved state supplies it; the default save folder, the folder
	 * field's enabled state and the folder-existence check all depend on whether it is null.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Intent extras are read first; any failure in the casts is swallowed, leaving the fields
		// null so the defaults below apply.
		try {
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {
		}

		// Saved state is read after the extras, so after a recreation the edited copies win over
		// the values the caller first passed in.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {
			}
		}

		if (miniServers == null) {
			miniServers = new ArrayList<DataSaveServersMini>();
		}
		// A null record means a new server: it gets the type and port settings, then a save folder
		// of the external storage root plus "/" when there is no connection info, or just "/"
		// otherwise.
		if (servers == null) {
			servers = new DataSaveServers();

			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(viewServerMineCraft.this, connectInfo, miniServers, servers);

			if (connectInfo == null) {
				try {
					servers._minecraft_savefolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception e) {
				}
			} else {
				servers._minecraft_savefolder = "/";
			}


		}
		if (settings == null) {
			settings = new DataSaveSettings();
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(serverTitle);
		// tab navigation mode
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

		// An offscreen limit of 20 covers all five pages, so every tab's fragment stays created
		// and the tag lookups in hasErrors, hasUnsavedChanges and save can find it even if it was
		// never shown.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		tabsHelper = new TabPagerAdapter(this, pager);

		// Every tab receives this same bundle, so each one starts from the same record, connection
		// info, list and settings.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", settings);


		tabsHelper.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTab.class, bundle);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bundle);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);


		// Restores the tab index stored under "tab" by onSaveInstanceState; a failure just leaves
		// the default tab.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The four objects are stored under the same keys onCreate reads, so a recreated activity
		// keeps the edits made so far rather than the caller's originals.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Item id 3 is the Save item added in onCreateOptionsMenu; saving only goes ahead when
			// no tab reports an error, otherwise the activity stays open with the tab's alert
			// showing.
			case 3: //save
				if (hasErrors() == false) {
					save();
				}
				return true;
			// The home button follows the same confirm-before-close path as the back key.
			case android.R.id.home:
				closeWithConfirmation();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//check for errors
	public boolean hasErrors() {
		try {
			// Each fragment is found by a tag built from the pager id and its position 0 to 4, so
			// the positions must match the order of addTab calls in onCreate.
			ServerGeneralFragment fra1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fra2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fra3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fra4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fra5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			// The checks run in tab order and stop at the first one that returns true, so only
			// that tab's alert is shown.
			if (fra1.validateForm()) {
				return true;
			}
			if (fra2.hasFolderError()) {
				return true;
			}
			if (fra3.isRestricted()) {
				return true;
			}
			if (fra4.hasErrors()) {
				return true;
			}
			if (fra5.checkRequirements() == true) {
				return true;
			}
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}

		return false;
	}

	//check for unsaved changes
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment fra1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fra2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fra3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fra4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fra5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			// Any tab reporting a change is enough to make closeWithConfirmation ask before
			// closing.
			if (fra1.hasFormChanges()) {
				return true;
			}
			if (fra2.hasChanges()) {
				return true;
			}
			if (fra3.isDataChanged()) {
				return true;
			}
			if (fra4.isModified()) {
				return true;
			}
			if (fra5.hasChanges()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Edits the Minecraft-specific fields of the record: world type, whether saving is enabled and
	 * the save folder.
	 */
	public static class SpecificTab extends Fragment {

		ViewFactory vf = new ViewFactory();
		String[] worldTypeNames;
		String[] worldTypeValues;
		Spinner worldTypeSpinner;
		CheckBox saveEnabledBox;
		EditText saveFolderInput;
		ServerBrowser serverBrowser = new ServerBrowser();
		android.app.AlertDialog dialogServerBrowser = null;

		DataSaveServers servers = null;
		DataSaveServers connectInfo = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null) {
					// Reads the record and connection info from the shared bundle; without them a
					// blank record is used, so the view code below can still dereference servers.
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {
			}
			if (servers == null) {
				servers = new DataSaveServers();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
			LinearLayout linlay1 = vf.createVerticalLayout(getActivity());
			ScrollView scrollView1 = vf.createScrollView(getActivity());
			LinearLayout linlay2 = vf.createVerticalLayout(getActivity());
			linlay2.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView1.addView(linlay2);
			linlay1.addView(scrollView1);

			linlay2.addView(vf.createSectionHeader(getActivity(), "World type"));
			// The display names and stored values are parallel arrays: the spinner shows names,
			// while the record keeps the value at the same index.
			worldTypeNames = new String[]{
					"Forest World",
					"Flat Grass World"};
			worldTypeValues = new String[]{
					"forestworldgen",
					"flatgrassworldgen"};
			worldTypeSpinner = vf.createSpinner(getActivity(), worldTypeNames);
			linlay2.addView(worldTypeSpinner);
			// Selects the entry whose stored value matches the record; for example
			// "flatgrassworldgen" selects index 1. With no match the spinner keeps its default
			// selection.
			for (int i = 0; i < worldTypeValues.length; i++) {
				if (worldTypeValues[i].equals(servers._minecraft_worldtype)) {
					worldTypeSpinner.setSelection(i);
					break;
				}
			}

			linlay2.addView(vf.createSpacer(getActivity()));


			linlay2.addView(vf.createSectionHeader(getActivity(), "Save folder"));

			saveEnabledBox = vf.createCheckBox(getActivity(), "Enable saving", servers._minecraft_saveenabled);
			linlay2.addView(saveEnabledBox);

			saveFolderInput = vf.createEditText(getActivity(), servers._minecraft_savefolder);
			linlay2.addView(saveFolderInput);

			Button button1 = vf.createWeightedButton(getActivity());
			button1.setText("Browse");
			button1.setOnClickListener(new BrowseFolderListener());
			linlay2.addView(button1);

			// With connection info present the folder can only be changed through the Browse
			// dialog, not by typing.
			if (connectInfo != null) {
				saveFolderInput.setEnabled(false);
			}



			return linlay1;
		}

		public boolean hasFolderError() {
			try {
				// A blank entry is always an error, since "   " trims to "". A folder that does
				// not exist is an error only when there is no connection info; with connection
				// info only emptiness is checked.
				if (saveFolderInput.getText().toString().trim().equals("") ||
						(FileUtils.fileExists(saveFolderInput.getText().toString().trim()) == false && connectInfo == null)) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid save folder on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
			return false;
		}


		public boolean hasChanges() {
			try {
				// Compares the trimmed field with the stored folder, so added surrounding spaces
				// alone do not count as a change. An exception, for example if the view was never
				// built, reads as no change.
				if (worldTypeValues[worldTypeSpinner.getSelectedItemPosition()].equals(servers._minecraft_worldtype) == false ||
						saveEnabledBox.isChecked() != servers._minecraft_saveenabled ||
						saveFolderInput.getText().toString().trim().equals(servers._minecraft_savefolder) == false) {
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * Writes the three fields into the record passed in and returns that same object so save
		 * can chain the tabs. A failure part way leaves the earlier fields written and the rest
		 * unchanged.
		 */
		public DataSaveServers applyTo(DataSaveServers servers) {
			try {
				servers._minecraft_worldtype = worldTypeValues[worldTypeSpinner.getSelectedItemPosition()];
				servers._minecraft_saveenabled = saveEnabledBox.isChecked();
				servers._minecraft_savefolder = saveFolderInput.getText().toString().trim();
			} catch (Exception e) {
			}
			return servers;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		final class BrowseFolderListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// The browser opens at the folder stored in the record, not the text currently in
				// the field, and receives the connection info.
				android.app.AlertDialog.Builder builder = serverBrowser.createFileBrowserDialog(getActivity(), "Select folder", null, servers._minecraft_savefolder, connectInfo);
				builder.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Copies the browser's current directory into the field; the record itself
						// changes only when save calls applyTo.
						saveFolderInput.setText(serverBrowser.getCurrentDir());
					}
				});
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (dialogServerBrowser != null) {
							dialogServerBrowser.dismiss();
						}
					}
				});
				// The shown dialog is kept so the Cancel handler can dismiss it.
				dialogServerBrowser = builder.show();
			}
		}
	}


	public void save() {
		try {
			ServerGeneralFragment fra1 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab fra2 = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			IpFilterFragment fra3 = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment fra4 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment fra5 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			// Each tab writes into the record in turn and returns it, so later tabs build on what
			// earlier tabs wrote.
			servers = fra1.applyFormTo(servers);
			servers = fra2.applyTo(servers);
			servers = fra3.copyAllowedIps(servers);
			servers = fra4.shareStartStopRules(servers);
			servers = fra5.attachNotifications(servers);

			// The creation time is set only while it is still below 1, for example 0 on a new
			// record, so editing an existing server keeps its original creation time. The edit
			// time is refreshed on every save.
			if (servers.statistics_created < 1) {
				servers.statistics_created = new Date().getTime();
			}
			servers.statistics_edited = new Date().getTime();

			// The caller receives the updated record and the server type with RESULT_OK. If any
			// step throws, an alert is shown and the activity stays open.
			Intent i = new Intent();
			i.putExtra("_DataSaveServers", servers);
			i.putExtra("_servertype", serverType);
			setResult(Activity.RESULT_OK, i);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		closeWithConfirmation();
	}

	/**
	 * With unsaved changes the user chooses between saving and discarding; with none the activity
	 * closes right away as cancelled.
	 */
	public void closeWithConfirmation() {
		if (hasUnsavedChanges()) {
			new android.app.AlertDialog.Builder(this)
					.setTitle("Save")
					.setMessage("Do you want to save or disregard all the made changes and close?")
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Saving from this dialog still goes through hasErrors, so invalid
							// input closes only the dialog and leaves the editor open.
							if (hasErrors() == false) {
								save();
							}
						}
					})
					.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Discarding returns RESULT_CANCELED with no data, so the caller
							// receives none of the edits.
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					})
					.setCancelable(true)
					.create().show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
