/*
 * Edits one Multicast DNS server entry on a five-tab screen and returns the result to the caller.
 * onCreate takes the server, connect info, server list and settings from the intent or the saved
 * state, fills in defaults, and passes the same bundle to every tab fragment. On Save, validateAll
 * runs, then saveAndClose lets each tab write its fields into the DataSaveServers object in turn
 * and returns it with RESULT_OK. Leaving goes through closeWithPrompt, which asks only when some
 * tab reports changes. Tabs are found again by pager position, so the order they are added in
 * fixes the indices 0 to 4 used throughout.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.OtherFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerMulticastDNS extends AppCompatActivity {

	/**
	 * Returns true when something is wrong, so callers save only on false. Each tab's check shows
	 * its own alert and returns true on failure. The chain stops at the first failing tab, so the
	 * user sees one message at a time. Tabs are fetched by pager position, 0 General through 4
	 * Notifications, matching the addTab order in onCreate.
	 */
	public boolean validateAll() {
		try {
			ServerGeneralFragment t_general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment t_specific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			OtherFragment t_other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment t_startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment t_notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			if (t_general.validateForm()) return true;
			if (t_specific.validate()) return true;
			if (t_other.checkRequirements()) return true;
			if (t_startstop.hasErrors()) return true;
			if (t_notifications.checkRequirements()) return true;
		} catch (Exception ex) {
			// Any failure to fetch or cast a tab fragment counts as a failed validation, which
			// blocks saving.
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
			return true;
		}

		// Cross-references
		try {
			// This runs only after every tab passed on its own. The two tabs are fetched again
			// because the earlier variables belong to the first try block.
			SpecificTabFragment t_specific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			OtherFragment t_other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			// Can't have both a description on the Specific tab and properties on the Properties tab
			if (!t_specific.descriptionField.getText().toString().equals("") && t_other.servers.general_data_other.size() > 0) {
				NetworkUtils.showAlert(this, "Error", "You can't set both the description on the 'Specific' tab and properties on the 'Properties' tab. Clear the description field or remove all properties.");
				return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Returns true as soon as any tab reports an edit; the order only decides which tab is asked
	 * first. If a lookup throws, the method reports no changes, so closeWithPrompt closes without
	 * asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment t_general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment t_specific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			OtherFragment t_other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment t_startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment t_notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			if (t_general.hasFormChanges()) return true;
			if (t_specific.hasChanges()) return true;

			if (t_other.hasChanges()) return true;
			if (t_startstop.isModified()) return true;
			if (t_notifications.hasChanges()) return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Back goes through the same unsaved-changes prompt as the home button instead of finishing
	 * directly.
	 */
	@Override
	public void onBackPressed() {
		closeWithPrompt();
	}

	/**
	 * Shown as the action bar title.
	 */
	String title = "Multicast DNS";
	/**
	 * Type key stored in a new entry and returned with the result as _servertype.
	 */
	String serverType = "multicastdns1";

	/**
	 * These four objects move between the caller, the saved state and every tab under the same
	 * bundle keys. servers is the entry being edited and is replaced by saveAndClose.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;

	TabPagerAdapter tabsHelper;
	ViewPager viewPager;

	public viewServerMulticastDNS() {
		new ServerBrowser();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		new PrefsStore(this);

		try {
			// Intent extras give the starting values. An extra that is missing or of the wrong
			// type is skipped and stays null for the defaults below.
			if (getIntent().getExtras() != null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception ex) {
		}

		// On recreation the saved state overrides the intent values, so the copies stored by
		// onSaveInstanceState win over what the caller first sent.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ex) {
			}
		}
		if (miniServers == null)
			miniServers = new ArrayList<DataSaveServersMini>();
		// Only a brand-new entry gets the server type and port settings applied; an entry passed
		// in keeps its own values.
		if (servers == null) {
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
		// Tabs navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// A limit of 20 is above the five tabs, so the pager keeps every tab fragment alive.
		// validateAll, hasUnsavedChanges and saveAndClose need all five to be found by tag, even
		// for tabs the user never opened.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);

		tabsHelper = new TabPagerAdapter(this, viewPager);

		// One bundle is shared by all tabs, so each fragment starts from the same servers object
		// and the same settings.
		Bundle extras = new Bundle();
		extras.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		extras.putSerializable("_DataSaveServers", servers);
		extras.putSerializable("_DataSaveServersMini_Array", miniServers);
		extras.putSerializable("_DataSaveSettings", settings);

		// The order of these calls sets the positions 0 to 4 that every tag lookup in this class
		// relies on. Reordering tabs means changing those indices too.
		tabsHelper.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, extras);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTabFragment.class, extras);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Properties"), OtherFragment.class, extras);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, extras);
		tabsHelper.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, extras);

		// Restores the tab that was showing, using the int stored under tab in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the one onOptionsItemSelected treats as Save.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving goes ahead only when validateAll returns false, meaning no tab reported a
		// problem. On failure the alert is already shown and the screen stays open.
		if (item.getItemId() == 3) {
			if (!validateAll()) {
				saveAndClose();
			}
		} else if (item.getItemId() == android.R.id.home) {
			closeWithPrompt();
		} else {
			// Other items go to the default handling, which decides the return value.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Keys match those read in onCreate. These are the objects as the activity holds them;
			// edits on the tabs reach servers only through saveAndClose.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception ex) {
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each tab writes its part into servers and returns the object, which is then passed to the
	 * next tab, so later tabs build on earlier ones. Callers run validateAll first; this method
	 * does no validation itself.
	 */
	public void saveAndClose() {
		try {
			ServerGeneralFragment t_general = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTabFragment t_specific = (SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			OtherFragment t_other = (OtherFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			StartStopListFragment t_startstop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			NotificationsFragment t_notifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

			
			servers = t_general.applyFormTo(servers);
			servers = t_specific.saveTo(servers);
			servers = t_other.attachOther(servers);
			servers = t_startstop.shareStartStopRules(servers);
			servers = t_notifications.attachNotifications(servers);


			// The creation time is set once: a stored value below 1 means the entry has never been
			// saved, so it gets the current epoch milliseconds, while an existing entry keeps its
			// own. The edit time is refreshed on every save.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();

			// The caller receives the edited entry under _DataSaveServers together with the server
			// type key.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", servers);
			returnIntent.putExtra("_servertype", serverType);

			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception ex) {
			// If any tab fails while writing, nothing is returned and the activity stays open with
			// an alert.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
		}
	}

	/**
	 * Without changes the screen closes at once with RESULT_CANCELED. With changes a dialog offers
	 * both paths. Save must still pass validateAll, so a failing check leaves the screen open with
	 * the error alert shown.
	 */
	public void closeWithPrompt() {
		if (hasUnsavedChanges()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!validateAll())
						saveAndClose();
				}
			}).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Discarding returns no data, so the caller keeps its previous entry.
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}).setCancelable(true);

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * Tab at position 1 holding the service fields. Name, port, type and the other text fields
	 * accept several values separated by semicolons, and validate checks them part by part.
	 * descriptionField is public so the activity can read it for its cross-check with the
	 * Properties tab.
	 */
	public static class SpecificTabFragment extends Fragment {

		EditText nameField, portField, typeField, subtypeField, priorityField, weightField;
		public EditText descriptionField;
		CheckBox persistentCheckBox;

		Spinner typeSpinner;
		/**
		 * Parallel arrays: typeLabels[i] is shown in the spinner, and typeValues[i] is the type
		 * string copied into typeField for that label.
		 */
		String[] typeLabels, typeValues;

		/**
		 * The entry read from the fragment's bundle. The form fields are filled from it, and
		 * hasChanges compares against it.
		 */
		DataSaveServers servers = null;
		ArrayList<DataSaveServersMini> miniServers = null;

		ViewFactory layoutBuilder = new ViewFactory();
		/**
		 * Counts spinner callbacks so the first one, fired when the spinner is set up, can be
		 * ignored.
		 */
		int spinnerInitCount = 0;

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The form is a padded vertical list inside a scroll view, which is wrapped in an
			// outer vertical layout that gets returned.
			ScrollView root = layoutBuilder.createScrollView(getActivity());
			LinearLayout container_linearlayout = layoutBuilder.createVerticalLayout(getActivity());

			LinearLayout content = layoutBuilder.createVerticalLayout(getActivity());
			content.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);

			root.addView(content);

			container_linearlayout.addView(root);


			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Name"));
			nameField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_name);
			content.addView(nameField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Port"));
			portField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_port);
			content.addView(portField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Type"));

			typeSpinner = new Spinner(getActivity());
			// Row 0 holds the labels and row 1 the matching values, in the same order.
			ArrayList<ArrayList<String>> predefinedServices = ServerTypes.getPredefinedServices(getActivity());
			typeLabels = predefinedServices.get(0).toArray(new String[0]);
			typeValues = predefinedServices.get(1).toArray(new String[0]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeLabels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(adapter);

			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					try {
						// The first selection event comes from the spinner's initial selection,
						// not from the user. Skipping it stops the first list entry from
						// overwriting the stored type in typeField when the tab is built.
						if (spinnerInitCount == 0) {
							spinnerInitCount++;
							return;
						}
					} catch (Exception e) {
					}

					// Get value, AS IN: typeValues[x]
					try {
						// The position is found by matching the shown label text against
						// typeLabels, and the value at that index is used. For example, picking
						// the label at index 2 puts typeValues[2] into typeField.
						TextView selectedView = ((TextView) view);
						for (int i = 0; i < typeLabels.length; i++) {
							if (typeLabels[i].equals(selectedView.getText())) {
								String selectedValue = typeValues[i];

								// A value of custom leaves typeField as it is, so the user can
								// type their own.
								if (!selectedValue.equals("custom"))
									typeField.setText(selectedValue);
								break;
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			content.addView(typeSpinner);

			// Placed below the spinner, so the spinner works as a picker that fills this free-text
			// field.
			typeField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_type);
			content.addView(typeField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Subtype"));
			subtypeField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_subtype);
			content.addView(subtypeField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Description"));
			descriptionField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_description);
			content.addView(descriptionField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Priority"));
			priorityField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_priority);
			content.addView(priorityField);
			content.addView(layoutBuilder.createSpacer(getActivity()));

			content.addView(layoutBuilder.createSectionHeader(getActivity(), "Weight"));
			weightField = layoutBuilder.createEditText(getActivity(), servers._multicastdns_weight);
			content.addView(weightField);

			persistentCheckBox = layoutBuilder.createCheckBox(getActivity(), "Set as persistent", servers._multicastdns_persistent);

			return container_linearlayout;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Reads the objects the activity put in the bundle, under the same keys. Falling back
			// to new objects keeps servers non-null, since building the form reads its fields.
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					DataSaveServers connectServer = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
					miniServers = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
				}
			} catch (Exception ex) {
			}
			if (servers == null)
				servers = new DataSaveServers();
			if (miniServers == null)
				miniServers = new ArrayList<DataSaveServersMini>();
		}

		/**
		 * Same convention as the activity: true means invalid, and an alert has already been
		 * shown. Name, port and type are required; the other fields are checked only when filled
		 * in.
		 */
		public boolean validate() {
			try {
				if (nameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a name on the 'Specific' tab.");
					return true;
				}
				if (portField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a port on the 'Specific' tab.");
					return true;
				}
				if (typeField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a type on the 'Specific' tab.");
					return true;
				}

				// Validation: splitting
				for (String i_name : nameField.getText().toString().trim().split(";")) {
					if (i_name.trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the name is empty on the 'Specific' tab.");
						return true;
					}
				}

				for (String i_port : portField.getText().toString().trim().split(";")) {
					if (i_port.trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the port is empty on the 'Specific' tab.");
						return true;
					}
					// Is a whole number
					try {
						// The part passes if Integer.parseInt accepts it after trimming. For
						// example, 8080 passes while 80a or 99999999999 fail.
						int portNumber = Integer.parseInt(i_port.trim());
						if (portNumber < 0 || portNumber > 65535)
							throw new NumberFormatException();
					} catch (Exception e) {
						NetworkUtils.showAlert(getActivity(), "Error", "Make sure '" + i_port.trim() + "' is a valid number for the port on the 'Specific' tab.");
						return true;
					}
				}

				for (String i_type : typeField.getText().toString().trim().split(";")) {
					if (i_type.trim().equals("")) {
						NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the type is empty on the 'Specific' tab.");
						return true;
					}
				}

				// Optional fields are split only when non-empty, because an empty string splits
				// into one empty part, which the loop would reject.
				if (!subtypeField.getText().toString().trim().equals("")) {
					for (String i_item : subtypeField.getText().toString().trim().split(";")) {
						if (i_item.trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the subtype is empty on the 'Specific' tab.");
							return true;
						}
					}
				}
				if (!descriptionField.getText().toString().trim().equals("")) {
					for (String i_item : descriptionField.getText().toString().trim().split(";")) {
						if (i_item.trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the description is empty on the 'Specific' tab.");
							return true;
						}
					}
				}

				// Priority and weight follow the port rule: each semicolon-separated part must
				// parse as an int.
				if (!priorityField.getText().toString().trim().equals("")) {
					for (String i_item : priorityField.getText().toString().trim().split(";")) {
						if (i_item.trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the priority is empty on the 'Specific' tab.");
							return true;
						}
						// Is a whole number
						try {
							int itemNumber = Integer.parseInt(i_item.trim());
						} catch (Exception e) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure '" + i_item.trim() + "' is a valid number for the priority on the 'Specific' tab.");
							return true;
						}
					}
				}

				if (!weightField.getText().toString().trim().equals("")) {
					for (String i_item : weightField.getText().toString().trim().split(";")) {
						if (i_item.trim().equals("")) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure no part for the weight is empty on the 'Specific' tab.");
							return true;
						}
						// Is a whole number
						try {
							int itemNumber = Integer.parseInt(i_item.trim());
						} catch (Exception e) {
							NetworkUtils.showAlert(getActivity(), "Error", "Make sure '" + i_item.trim() + "' is a valid number for the weight on the 'Specific' tab.");
							return true;
						}
					}
				}
			} catch (Exception ex) {
				// Unexpected errors, such as a form field not yet created, count as invalid.
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + ex.getMessage());
				return true;
			}
			return false;
		}

		/**
		 * Compares the trimmed text with the stored value, so adding only surrounding spaces
		 * counts as no change. A stored value that is null or itself padded reports a change. If
		 * anything throws, no change is reported.
		 */
		public boolean hasChanges() {
			try {
				if (!nameField.getText().toString().trim().equals(servers._multicastdns_name))
					return true;
				if (!portField.getText().toString().trim().equals(servers._multicastdns_port))
					return true;
				if (!typeField.getText().toString().trim().equals(servers._multicastdns_type))
					return true;
				if (!subtypeField.getText().toString().trim().equals(servers._multicastdns_subtype))
					return true;
				if (!descriptionField.getText().toString().trim().equals(servers._multicastdns_description))
					return true;
				if (!priorityField.getText().toString().trim().equals(servers._multicastdns_priority))
					return true;
				if (!weightField.getText().toString().trim().equals(servers._multicastdns_weight))
					return true;
				if (persistentCheckBox.isChecked() != servers._multicastdns_persistent)
					return true;
			} catch (Exception ex) {
			}
			return false;
		}

		/**
		 * Writes the trimmed form values into the given object and returns it, so the activity can
		 * chain the tabs. If an error occurs partway, the fields written before it keep their new
		 * values and the object is still returned.
		 */
		public DataSaveServers saveTo(DataSaveServers servers) {
			try {
				servers._multicastdns_name = nameField.getText().toString().trim();
				servers._multicastdns_port = portField.getText().toString().trim();
				servers._multicastdns_type = typeField.getText().toString().trim();

				servers._multicastdns_subtype = subtypeField.getText().toString().trim();
				servers._multicastdns_description = descriptionField.getText().toString().trim();
				servers._multicastdns_priority = priorityField.getText().toString().trim();
				servers._multicastdns_weight = weightField.getText().toString().trim();
				servers._multicastdns_persistent = persistentCheckBox.isChecked();
			} catch (Exception ex) {
			}
			return servers;
		}
	}
}
