/*
 * Hosts the editor for one native FTP server entry as four pager tabs: General, Specific,
 * Start/Stop and Notifications. onCreate builds or restores the shared DataSaveServers and hands
 * it to every tab through one Bundle. Saving walks a fixed path: hasValidationErrors asks each tab
 * in turn, then saveAndFinish lets each tab write its fields into servers and returns the result
 * as RESULT_OK. Closing through back or home goes through confirmClose, which compares every tab
 * with the stored values and offers save or discard only when something differs.
 * SpecificTabFragment owns the root, document root, timeout and connection limit fields.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerFTPNative extends androidx.appcompat.app.AppCompatActivity {

	String title = "FTP Native Server";
	/**
	 * Written into new entries as general_servertype and returned as "_servertype" with the saved
	 * result.
	 */
	String serverType = "ftpnative1";

	ViewPager viewPager;
	TabPagerAdapter tabAdapter;

	/**
	 * Non-null when the entry belongs to a remote device; it switches the root check, the default
	 * document root and the document root validation to their remote forms.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;

	public viewServerFTPNative() {
		new ServerBrowser();
	}

	/**
	 * Returns true when saving must be blocked. Tabs are looked up by pager position 0 to 3,
	 * matching the addTab order in onCreate, and asked in that order; the first tab that reports a
	 * problem stops the chain, so only its alert shows. A missing fragment makes the call throw,
	 * and the catch turns that into an alert and a blocking true.
	 */
	public boolean hasValidationErrors() {
		boolean startStopValidation = false;
		try {
			ServerGeneralFragment serverFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startFragment1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

			if (serverFragment.validateForm()) {
				return true;
			}
			if (specificFragment.validateRoot()) {
				return true;
			}
			startStopValidation = startFragment1.hasErrors();
			if (startStopValidation) {
				return true;
			}
			startStopValidation = notificationsFragment.checkRequirements();
			if (startStopValidation) {
				return true;
			}
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return startStopValidation;
	}

	/**
	 * Any tab reporting a difference is enough to return true. If a lookup or comparison throws,
	 * the result is false, so the activity closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment serverFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startFragment1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

			if (serverFragment.hasFormChanges()) {
				return true;
			}
			if (specificFragment.hasChanges()) {
				return true;
			}
			if (startFragment1.isModified()) {
				return true;
			}
			if (notificationsFragment.hasChanges()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly; it goes through the same unsaved-changes check as the home
		// button.
		confirmClose();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in place before any window
		// content is created.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		new PrefsStore(this);

		try {
			// Intent extras are read first; a failed cast or read is swallowed and leaves the
			// fields null for the defaults below.
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {
		}
		// After a recreation the saved state overrides the intent, so values kept in
		// onSaveInstanceState take precedence over the ones the caller first sent.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {
			}
		}
		if (miniServers == null)
			miniServers = new ArrayList<>();

		// Defaults are built only for a new entry. Root follows the device for a local entry and
		// connectInfo._info_isrooted for a remote one. For example, with no connectInfo on a
		// device where isDeviceRooted is true, general_useroot becomes true.
		if (servers == null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);

			if ((connectInfo == null && !RootUtils.isDeviceRooted(this)) || (connectInfo != null && !connectInfo._info_isrooted)) {
				servers.general_useroot = false;
			} else {
				servers.general_useroot = true;
			}
			// A local entry starts at the external storage path plus "/"; a remote one starts at
			// "/". If the storage lookup throws, general_docroot keeps the value DataSaveServers
			// gives it.
			if (connectInfo == null) {
				try {
					servers.general_docroot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				} catch (Exception e) {
				}
			} else {
				servers.general_docroot = "/";
			}
		}
		if (settings == null)
			settings = new DataSaveSettings();


		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);


		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// With four tabs, a limit of 20 keeps every page alive, so the position-based fragment
		// lookups used for validation, change detection and saving can find all four tabs even
		// when they are off screen.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);

		tabAdapter = new TabPagerAdapter(this, viewPager);

		//bundle
		Bundle setBundle = new Bundle();
		setBundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		setBundle.putSerializable("_DataSaveServers", servers);
		setBundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		setBundle.putSerializable("_DataSaveSettings", settings);

		//tabs
		tabAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, setBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, setBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, setBundle);
		tabAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, setBundle);

		// Restores the selected tab from the "tab" value written in onSaveInstanceState; a failure
		// leaves the default tab.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {
			}
		}

	}


	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Item id 3 is the only custom item; onOptionsItemSelected matches on this number.
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == 3) {
			// Saving happens only when no tab reports a validation problem; otherwise the alert is
			// shown and the activity stays open.
			if (!hasValidationErrors()) {
				saveAndFinish();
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
			// The keys match those read in onCreate, so a recreated activity gets the same objects
			// back, along with the current tab index.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each tab writes its own fields into the single servers object in pager order, so a later tab
	 * overwrites any field an earlier one also set. If any step throws, an alert is shown and the
	 * activity does not finish.
	 */
	public void saveAndFinish() {
		try {
			ServerGeneralFragment serverGeneralFragment = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment specificFragment = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			StartStopListFragment startFragment1 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));

			serverGeneralFragment.applyFormTo(servers);
			specificFragment.applySettings(servers);
			startFragment1.shareStartStopRules(servers);
			notificationsFragment.attachNotifications(servers);

			// statistics_created is set only on the first save, while it is still below 1;
			// statistics_edited is refreshed on every save. For example, a new entry with
			// statistics_created 0 gets the current time in both fields.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();


			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}


	public void confirmClose() {
		// With no changes the activity closes at once with RESULT_CANCELED. Otherwise the dialog
		// offers Save, which still runs validation and leaves the activity open if a tab fails, or
		// Disregard, which cancels and drops all edits.
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this).
					setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").
					setPositiveButton("Save", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (!hasValidationErrors()) {
								saveAndFinish();
							}
						}
					}).
					setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(RESULT_CANCELED, null);
							finish();
						}
					}).
					setCancelable(true).create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}


	/**
	 * Edits the settings specific to this server type. It keeps its own servers and connectInfo
	 * taken from the shared bundle, fills its views from them, and compares against them in
	 * hasChanges. applySettings writes the view values into whatever object the activity passes
	 * in.
	 */
	public static class SpecificTabFragment extends Fragment {

		ViewFactory vf = new ViewFactory();
		ServerBrowser serverBrowser = new ServerBrowser();

		/**
		 * Baseline values: the fields are filled from these, and hasChanges and applySettings fall
		 * back to them when a number cannot be parsed.
		 */
		DataSaveServers servers = null;
		DataSaveServers connectInfo = null;

		CheckBox rootCheckbox, verboseCheckbox, uploadCheckbox;
		EditText docrootField, timeoutIdleField, timeoutAbsoluteField, connectionsSimultaneousField, connectionPerIpMaxField, connectionPerIpMaxMessageField;

		/**
		 * Kept so the Cancel button of the folder browser can dismiss the dialog it belongs to.
		 */
		AlertDialog dialog = null;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The whole form sits in a scroll view with 10 dp side padding; onCreate runs before
			// this method, so servers is never null here.
			LinearLayout ll_main = vf.createVerticalLayout(getActivity());

			ScrollView scrollView = vf.createScrollView(getActivity());
			LinearLayout ll_sc = vf.createVerticalLayout(getActivity());
			ll_sc.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(ll_sc);
			ll_main.addView(scrollView);


			TextView textHeaderGeneral = vf.createSectionHeader(getActivity(), "General");
			ll_sc.addView(textHeaderGeneral);

			rootCheckbox = vf.createCheckBox(getActivity(), "Enable root", servers.general_useroot);
			ll_sc.addView(rootCheckbox);

			// Enabling root without detected root only shows a warning; the box stays checked and
			// the value is still saved.
			rootCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if ((connectInfo == null && !RootUtils.isDeviceRooted(getActivity())) || (connectInfo != null && !connectInfo._info_isrooted))
							NetworkUtils.showAlert(getActivity(), "Error", "No root was detected on your device so this might give an error.");
					}
				}
			});

			verboseCheckbox = vf.createCheckBox(getActivity(), "Enable mode verbose", servers.general_mode_verbose);
			ll_sc.addView(verboseCheckbox);


			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textHeaderStartupAndExit = vf.createSectionHeader(getActivity(), "Document root");
			ll_sc.addView(textHeaderStartupAndExit);

			uploadCheckbox = vf.createCheckBox(getActivity(), "Allow upload", servers.general_allowupload);
			ll_sc.addView(uploadCheckbox);

			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textDocRoot = vf.createTextView(getActivity(), "Document root");
			ll_sc.addView(textDocRoot);
			docrootField = vf.createEditText(getActivity(), servers.general_docroot);
			ll_sc.addView(docrootField);
			Button buttonBrowseFolder = vf.createWeightedButton(getActivity());
			buttonBrowseFolder.setText("Browse");
			buttonBrowseFolder.setOnClickListener(new BrowseButtonListener());
			ll_sc.addView(buttonBrowseFolder);


			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textHeaderTimeout = vf.createSectionHeader(getActivity(), "Timeout");
			ll_sc.addView(textHeaderTimeout);

			ll_sc.addView(vf.createSpacer(getActivity()));
			TextView textTimeoutIdle = vf.createTextView(getActivity(), "Idle timeout (ms)");
			ll_sc.addView(textTimeoutIdle);
			// Every numeric field takes values from 0 to 999999 as set up by createRangeIntEdit;
			// the same range applies to the three fields below.
			timeoutIdleField = vf.createRangeIntEdit(getActivity(), servers.general_timeout_idle, 0, 999999);
			ll_sc.addView(timeoutIdleField);


			ll_sc.addView(vf.createSpacer(getActivity()));
			TextView textTimeoutAbsolute = vf.createTextView(getActivity(), "Absolute idle timeout (ms)");
			ll_sc.addView(textTimeoutAbsolute);
			timeoutAbsoluteField = vf.createRangeIntEdit(getActivity(), servers.general_timeout_absolute, 0, 999999);
			ll_sc.addView(timeoutAbsoluteField);


			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textHeaderConnections = vf.createSectionHeader(getActivity(), "Connections");
			ll_sc.addView(textHeaderConnections);
			ll_sc.addView(vf.createSpacer(getActivity()));
			TextView textConnectionsSimultaneous = vf.createTextView(getActivity(), "Simultaneous connections");
			ll_sc.addView(textConnectionsSimultaneous);
			connectionsSimultaneousField = vf.createRangeIntEdit(getActivity(), servers.general_connections_simult, 0, 999999);
			ll_sc.addView(connectionsSimultaneousField);


			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textHeaderConnectionsPerIp = vf.createSectionHeader(getActivity(), "Connections IP");
			ll_sc.addView(textHeaderConnectionsPerIp);
			ll_sc.addView(vf.createSpacer(getActivity()));

			TextView textConnectionsPerIpSimultaneous = vf.createTextView(getActivity(), "Maximum connections per IP");
			ll_sc.addView(textConnectionsPerIpSimultaneous);
			connectionPerIpMaxField = vf.createRangeIntEdit(getActivity(), servers.general_connections_perip_max, 0, 999999);
			ll_sc.addView(connectionPerIpMaxField);


			ll_sc.addView(vf.createSpacer(getActivity()));


			TextView textConnectionsPerIpMessage = vf.createTextView(getActivity(), "Maximum connections per IP message");
			ll_sc.addView(textConnectionsPerIpMessage);
			connectionPerIpMaxMessageField = vf.createEditText(getActivity(), servers.general_connections_perip_max_message);
			ll_sc.addView(connectionPerIpMaxMessageField);


			// the document root of a remote device cannot be edited here
			if (connectInfo != null) {
				// The field still shows the value and is still read by validateRoot and
				// applySettings; it just cannot be typed into.
				docrootField.setEnabled(false);
			}

			return ll_main;
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null) {
					// Reads the same keys the activity puts in setBundle; if a read fails, servers
					// falls back to an empty DataSaveServers below.
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {
			}

			if (servers == null)
				servers = new DataSaveServers();
		}

		/**
		 * Returns true when the document root is invalid, after showing the alert. The trimmed
		 * path must be non-empty and, for a local entry, must exist. For example, an empty field
		 * fails everywhere, while a non-empty path that does not exist locally fails locally but
		 * passes for a remote entry, because its existence is not checked.
		 */
		public boolean validateRoot() {
			try {
				boolean validateDocRoot = false;
				if (!docrootField.getText().toString().trim().equals("") && (FileUtils.fileExists(docrootField.getText().toString().trim()) || connectInfo != null)) {
					validateDocRoot = false;
				} else {
					validateDocRoot = true;
				}
				if (validateDocRoot) {
					NetworkUtils.showAlert(getActivity(), "Error", "Please enter a valid root.");
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
		}

		public boolean hasChanges() {
			try {
				// Text that does not parse as an int, such as an empty field, falls back to the
				// stored value, so it never counts as a change.
				int valueTimeoutIdle = servers.general_timeout_idle;
				try {
					valueTimeoutIdle = Integer.parseInt(timeoutIdleField.getText().toString());
				} catch (Exception e) {
				}
				int valueTimeoutAbsolute = servers.general_timeout_absolute;
				try {
					valueTimeoutAbsolute = Integer.parseInt(timeoutAbsoluteField.getText().toString());
				} catch (Exception e) {
				}
				int valueConnectionsSimultaneous = servers.general_connections_simult;
				try {
					valueConnectionsSimultaneous = Integer.parseInt(connectionsSimultaneousField.getText().toString());
				} catch (Exception e) {
				}
				int valueConnectionsPerIpSimultaneous = servers.general_connections_perip_max;
				try {
					valueConnectionsPerIpSimultaneous = Integer.parseInt(connectionPerIpMaxField.getText().toString());
				} catch (Exception e) {
				}

				// Text fields are trimmed before comparison, so added surrounding spaces alone do
				// not count as a change.
				return !(rootCheckbox.isChecked() == servers.general_useroot
						&& verboseCheckbox.isChecked() == servers.general_mode_verbose
						&& docrootField.getText().toString().trim().equals(servers.general_docroot)
						&& uploadCheckbox.isChecked() == servers.general_allowupload
						&& valueTimeoutIdle == servers.general_timeout_idle
						&& valueTimeoutAbsolute == servers.general_timeout_absolute
						&& valueConnectionsSimultaneous == servers.general_connections_simult
						&& valueConnectionsPerIpSimultaneous == servers.general_connections_perip_max
						&& connectionPerIpMaxMessageField.getText().toString().trim().equals(servers.general_connections_perip_max_message)
				);
			} catch (Exception e) {
				// An exception here reports no changes, which lets the activity close without
				// asking.
				return false;
			}
		}


		/**
		 * The parameter shadows the field: defaults come from this.servers, and the results go
		 * into the parameter object, which is also the return value. For example, "abc" in the
		 * idle timeout field keeps this.servers.general_timeout_idle. An exception partway through
		 * leaves the earlier fields written and the later ones unchanged.
		 */
		public DataSaveServers applySettings(DataSaveServers servers) {
			try {
				int valueTimeoutIdle = this.servers.general_timeout_idle;
				try {
					valueTimeoutIdle = Integer.parseInt(timeoutIdleField.getText().toString());
				} catch (Exception e) {
				}
				int valueTimeoutAbsolute = this.servers.general_timeout_absolute;
				try {
					valueTimeoutAbsolute = Integer.parseInt(timeoutAbsoluteField.getText().toString());
				} catch (Exception e) {
				}
				int valueConnectionsSimultaneous = this.servers.general_connections_simult;
				try {
					valueConnectionsSimultaneous = Integer.parseInt(connectionsSimultaneousField.getText().toString());
				} catch (Exception e) {
				}
				int valueConnectionsPerIpSimultaneous = this.servers.general_connections_perip_max;
				try {
					valueConnectionsPerIpSimultaneous = Integer.parseInt(connectionPerIpMaxField.getText().toString());
				} catch (Exception e) {
				}


				servers.general_useroot = rootCheckbox.isChecked();
				// Stored trimmed, matching the trimmed comparison in hasChanges and validateRoot.
				servers.general_docroot = docrootField.getText().toString().trim();
				servers.general_mode_verbose = verboseCheckbox.isChecked();
				servers.general_allowupload = uploadCheckbox.isChecked();

				servers.general_timeout_idle = valueTimeoutIdle;
				servers.general_timeout_absolute = valueTimeoutAbsolute;
				servers.general_connections_simult = valueConnectionsSimultaneous;
				servers.general_connections_perip_max = valueConnectionsPerIpSimultaneous;
				servers.general_connections_perip_max_message = connectionPerIpMaxMessageField.getText().toString().trim();
			} catch (Exception e) {
			}
			return servers;
		}


		final class BrowseButtonListener implements View.OnClickListener {
			public void onClick(View v) {
				// The browser opens at the stored document root, not at the text currently in the
				// field, and is given connectInfo.
				AlertDialog.Builder b = serverBrowser.createFileBrowserDialog(getActivity(), "Select folder", null, servers.general_docroot, connectInfo);
				b.setPositiveButton("Select folder", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						// Only the field is updated here; the new path reaches servers when
						// applySettings runs on save.
						docrootField.setText(serverBrowser.getCurrentDir());
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						if (dialog != null)
							dialog.dismiss();
					}
				});
				dialog = b.show();
			}
		}

	}


}
