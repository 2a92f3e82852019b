/*
 * Hosts the editor screen for one DC hub server record: it loads the record and its companion data
 * from the launching intent or from saved state, builds a six-tab pager, and hands the edited
 * record back to the caller. Every tab fragment gets the same Bundle of records. Validation,
 * change detection and saving each look up the fragments by their pager position tag and query
 * them in tab order. The nested DCHubSpecificFragment edits the hub, broadcast, bot, line-length
 * and protocol fields. Saving writes every tab into servers and finishes with RESULT_OK, while
 * closing any other way finishes with RESULT_CANCELED, after a confirmation dialog if there are
 * changes.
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

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Owns the four data objects for its whole lifetime and passes them to each tab and back through
 * the result intent.
 */
public class viewServerDCHub  extends AppCompatActivity {

	/**
	 * Its tab order sets the position index that validate, hasUnsavedChanges and save use to find
	 * each fragment.
	 */
	TabPagerAdapter pagerAdapter;
	ViewPager pager;
	
	String title = "DC Hub Server";
	/**
	 * Written into a newly created record and into the result intent under "_servertype", so the
	 * caller can tell which editor produced the result.
	 */
	String serverType = "dchub1";
	
	/**
	 * All four start as null and are filled in onCreate, which replaces any that are still missing
	 * with fresh objects, apart from connectInfo.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so whatever it changes is in place before the base activity
		// setup and before any view is built.
		ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
			// Failed casts or missing extras are swallowed and leave the fields null, and the
			// fallbacks below then take over.
			if(getIntent().getExtras() != null)
			{
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
        } catch (Exception ex) {}

        // Read after the intent extras, so after a recreation these saved copies win, including
        // edits made before the restart. A key missing from the bundle comes back as null and
        // triggers the fallback below.
        if(savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception ex) {}
		}

		if(miniServers == null)
			miniServers = new ArrayList<DataSaveServersMini>();
		// No record was supplied, so a new DC hub server is set up: its type is set, ports are
		// filled in from the other known servers, the bot is on by default, and one administrator
		// user is added.
		if(servers == null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			servers._dchub_bot_enable = true;
			try {
				DataSaveServersUsers dspu = new DataSaveServersUsers();
				dspu.general_servertype = servers.general_servertype;
				// The id, short id and number are all derived from the current user list, which at
				// this point still holds only what the new DataSaveServers began with.
				dspu.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
				dspu.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
				dspu.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);		
				dspu.general_username = "admin";
				dspu.general_password = "admin";
				dspu.general_isadmin = true;
				servers.general_data_users.add(dspu);
			} catch (Exception e) {}
		}
		if(settings == null)
			settings = new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);  
		getSupportActionBar().setTitle(title);	  
		// tab navigation mode
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The pager is created in code, so it is given R.id.pager explicitly; the fragment tags
		// built from that id depend on it.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// With a limit of 20, all six pages stay alive. Without it, pages far from the current one
		// could be destroyed, the tag lookups in validate, hasUnsavedChanges and save would return
		// null, and the casts or calls would throw.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);

		pagerAdapter = new TabPagerAdapter(this, pager);
		
		
		// One Bundle is shared by all tabs, so each fragment starts from the same server record.
		Bundle bData = new Bundle();
		bData.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bData.putSerializable("_DataSaveServers", servers);
		bData.putSerializable("_DataSaveServersMini_Array", miniServers);
		bData.putSerializable("_DataSaveSettings", settings);


        // The position of each addTab call is the index passed to getSwitcherTag elsewhere;
        // reordering these lines means changing every lookup to match.
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bData);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), DCHubSpecificFragment.class, bData);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Users"), UsersListFragment.class, bData);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bData);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bData);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bData);


        // Restores the tab stored by onSaveInstanceState only after all tabs exist; without the
        // saved key, getInt returns 0, the first tab.
        if(savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception ex) {}
		}
		
	}

    /**
     * Returns true when any tab reports a problem and false when everything passes, which is why
     * callers save only on false. The checks stop at the first tab that returns true, so the user
     * sees one alert at a time.
     */
    public boolean validate() {
        try {
			ServerGeneralFragment ssgf = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			DCHubSpecificFragment ssf = (DCHubSpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment ulf = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment aipf = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment sslf = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			
			if(ssgf.validateForm()) { return true; }
			if(ssf.validateInput()) { return true; }
			if(ulf.validateUsers()) { return true; }		
			if(aipf.isRestricted()) { return true; }
			if(sslf.hasErrors()) { return true; } 
			if(NotificationsFragment.checkRequirements()) { return true; }
        } catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true as soon as one tab reports a change. Any exception, such as a missing fragment,
	 * falls through to false, and the activity then closes without asking.
	 */
	public boolean hasUnsavedChanges() {	
        try {
			ServerGeneralFragment ssgf = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			DCHubSpecificFragment ssf = (DCHubSpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment ulf = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment aipf = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment sslf = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));	
			
			if(ssgf.hasFormChanges()) { return true; }
			if(ssf.isModified()) { return true; }
			if(ulf.isModified()) { return true; }
			if(aipf.isDataChanged()) { return true; }
			if(sslf.isModified()) { return true; }	
			if(NotificationsFragment.hasChanges()) { return true; }	
		} catch (Exception ex) {}
		return false;
	}

    @Override
    public void onBackPressed() {
		closeWithConfirmation();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the value onOptionsItemSelected checks to trigger a save.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			// validate has already shown its own alert when it returns true, so nothing more is
			// done here on failure.
			if(!validate())
				save();
        } else if (item.getItemId() == android.R.id.home) {
            // called if back-button in top left is pressed
            closeWithConfirmation();
        } else {
			// Only unhandled items go to the superclass; both handled branches fall through to
			// return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
        try {
			// The tab index and all four objects are stored so onCreate can rebuild the same
			// screen after recreation.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception ex) {}
		super.onSaveInstanceState(outState);  
	}

	/**
	 * Each tab writes its part into the shared servers object in tab order, then the timestamps
	 * are set and the record goes back to the caller. Any exception shows an alert and leaves the
	 * activity open with no result set.
	 */
	public void save() {
        try {
			ServerGeneralFragment ssgf = (ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			DCHubSpecificFragment ssf = (DCHubSpecificFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			UsersListFragment ulf = (UsersListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			IpFilterFragment aipf = (IpFilterFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			StartStopListFragment sslf = (StartStopListFragment)getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			NotificationsFragment NotificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			ssgf.applyFormTo(servers);		
			ssf.saveTo(servers);	
			ulf.shareUsers(servers);
			aipf.copyAllowedIps(servers);
			sslf.shareStartStopRules(servers);
			NotificationsFragment.attachNotifications(servers);
			// A new record holds 0 here, so the creation time is set only on its first save, while
			// the edit time below changes on every save.
			if(servers.statistics_created < 1) {
				servers.statistics_created = new Date().getTime();
			}
			servers.statistics_edited = new Date().getTime();
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			// The caller gets the full record under "_DataSaveServers" together with the server
			// type string.
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}

    /**
     * With unsaved changes a cancelable dialog is shown. Save runs the same validate-then-save
     * path as the menu, and Disregard finishes without a result. Dismissing the dialog keeps the
     * editor open.
     */
    public void closeWithConfirmation() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // First check validation
                    if (!validate()) {
                        // Everything ok, save
                        save();
                    }
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // RESULT_CANCELED with a null intent tells the caller nothing was changed.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            // Without changes the screen closes straight away with the same cancelled result as
            // Disregard.
            setResult(RESULT_CANCELED, null);
            finish();
        }
	}

	/**
	 * Edits the DC-hub-specific fields of the record it reads from its Bundle. It builds the form
	 * from that record, reports empty required fields, compares the form against the record, and
	 * copies the form into a given record.
	 */
	public static class DCHubSpecificFragment extends Fragment {

		EditText hubNameField, hubVersionField;
		
		CheckBox anonymousCheckBox, privateCheckBox;
		
		LinearLayout botLayout;
		CheckBox botEnableCheckBox;
		EditText botNameField, botDescriptionField;
		
		
		CheckBox protocolExtCheckBox;

		EditText maxLineLengthField;

		ViewFactory formBuilder = new ViewFactory();
		/**
		 * Set in onCreate from the "_DataSaveServers" entry, or to a fresh record if that is missing.
		 * onCreateView reads it directly, so onCreate has to run first or building the form throws.
		 */
		DataSaveServers servers = null;
		
		@Override
		public void onDestroy() {
			super.onDestroy();

		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container,
								 Bundle savedInstanceState) {
			// A vertical layout holds a ScrollView, which in turn holds contentLayout with 10dp
			// side padding; every form row goes into contentLayout.
			LinearLayout mainLayout = formBuilder.createVerticalLayout(getActivity());
			ScrollView scrollView = formBuilder.createScrollView(getActivity());

			LinearLayout contentLayout = formBuilder.createVerticalLayout(getActivity());
			contentLayout.setPadding(NetworkUtils.dpToPx(getActivity(),10),0,NetworkUtils.dpToPx(getActivity(),10),0);
			scrollView.addView(contentLayout);
			mainLayout.addView(scrollView);
						
			// botLayout is created early so the checkbox listener below can refer to it. Its name
			// and description rows are added to it, and the layout itself goes into contentLayout
			// after them.
			botLayout = formBuilder.createVerticalLayout(getActivity());
			
			
			contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Hub"));			
			contentLayout.addView(formBuilder.createSpacer(getActivity()));
			
			contentLayout.addView(formBuilder.createTextView(getActivity(), "Name"));
			hubNameField = formBuilder.createEditText(getActivity(), servers._dchub_hub_name);
			contentLayout.addView(hubNameField);
			contentLayout.addView(formBuilder.createSpacer(getActivity()));
			
			contentLayout.addView(formBuilder.createTextView(getActivity(), "Version"));
			hubVersionField = formBuilder.createEditText(getActivity(), servers._dchub_hub_version);
			contentLayout.addView(hubVersionField);			
			contentLayout.addView(formBuilder.createSpacer(getActivity()));
			
			contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Broadcast"));
			
			anonymousCheckBox = formBuilder.createCheckBox(getActivity(), "Anonymous", servers._dchub_broadcast_anonym);
			contentLayout.addView(anonymousCheckBox);
			
			privateCheckBox = formBuilder.createCheckBox(getActivity(), "Private", servers._dchub_broadcast_private);
			contentLayout.addView(privateCheckBox);					
			contentLayout.addView(formBuilder.createSpacer(getActivity()));


			
			contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Bot"));
			
			botEnableCheckBox = formBuilder.createCheckBox(getActivity(), "Enable bot", servers._dchub_bot_enable);
			contentLayout.addView(botEnableCheckBox);
			// Toggling the checkbox shows or hides the bot rows. GONE also makes isShown false, so
			// validateInput skips the bot fields while the bot is off.
			botEnableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override 
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							botLayout.setVisibility(View.VISIBLE);
						} else {
							botLayout.setVisibility(View.GONE);
						}
					}
				});	
				
			botLayout.addView(formBuilder.createSpacer(getActivity()));
			
			botLayout.addView(formBuilder.createTextView(getActivity(), "Name"));
			botNameField = formBuilder.createEditText(getActivity(), servers._dchub_bot_name);
			botLayout.addView(botNameField);
			botLayout.addView(formBuilder.createSpacer(getActivity()));
			
			botLayout.addView(formBuilder.createTextView(getActivity(), "Description"));
			botDescriptionField = formBuilder.createEditText(getActivity(), servers._dchub_bot_descr);
			botLayout.addView(botDescriptionField);
			
			
			contentLayout.addView(botLayout);
			// Sets the starting visibility to match the stored flag, because the listener only
			// fires on later changes.
			if(!servers._dchub_bot_enable) {
				botLayout.setVisibility(View.GONE);
			}
			
			contentLayout.addView(formBuilder.createSpacer(getActivity()));
			
			
			contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "Maximum line length"));
			// Bounded to the range 1 to 999999 by the factory method; validateInput checks only
			// that the field is not empty.
			maxLineLengthField = formBuilder.createRangeIntEdit(getActivity(), servers._dchub_maxlinelength, 1, 999999);
			contentLayout.addView(maxLineLengthField);
			contentLayout.addView(formBuilder.createSpacer(getActivity()));
			
			
			contentLayout.addView(formBuilder.createSectionHeader(getActivity(), "More"));
			
			protocolExtCheckBox = formBuilder.createCheckBox(getActivity(), "Use protocol extension", servers._dchub_protocol_ext);
			contentLayout.addView(protocolExtCheckBox);
			
			
			return mainLayout;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments() != null) {
					servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
				}
			} catch (Exception e) {}
			if (servers == null) servers = new DataSaveServers();
		}

		/**
		 * Returns true after showing an alert for the first empty field. The fields are checked in
		 * form order: name, version, bot name, bot description, then line length. Whitespace-only
		 * text counts as empty.
		 */
		public boolean validateInput() {
			try {
				if (hubNameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid hub name on the 'Specific' tab.");
					return true;
				}
				if (hubVersionField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid hub version on the 'Specific' tab.");
					return true;
				}
				// The bot fields are required only while they are shown. For example, with "Enable
				// bot" unchecked and an empty bot name, no alert appears.
				if (botNameField.isShown() && botNameField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid bot name on the 'Specific' tab.");
					return true;
				}
				if (botDescriptionField.isShown() && botDescriptionField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid bot description on the 'Specific' tab.");
					return true;
				}
				if (maxLineLengthField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum line length on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
				NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}
			return false;
		}	
		
		public boolean isModified() {
			try {
				
				
				// An unparsable entry keeps the stored value; for example, with 512 stored and
				// "abc" typed, maxLineLength stays 512 and no change is reported for this field.
				int maxLineLength = servers._dchub_maxlinelength;
				try { maxLineLength = Integer.parseInt(maxLineLengthField.getText().toString()); } catch(Exception e) {}
				
				
				// Text is trimmed before comparing, so stored "Hub" against a typed "Hub  " is no
				// change. A null stored string never equals the text, so it always counts as
				// changed.
				if(!hubNameField.getText().toString().trim().equals(servers._dchub_hub_name)) {
					return true;
				} else if(!hubVersionField.getText().toString().trim().equals(servers._dchub_hub_version)) {
					return true;
				}else if(anonymousCheckBox.isChecked()!=servers._dchub_broadcast_anonym) {
					return true;
				}else if(privateCheckBox.isChecked()!=servers._dchub_broadcast_private) {
					return true;
				}else if(botEnableCheckBox.isChecked()!=servers._dchub_bot_enable) {
					return true;
				}else if(!botNameField.getText().toString().trim().equals(servers._dchub_bot_name)) {
					return true;
				}else if(!botDescriptionField.getText().toString().trim().equals(servers._dchub_bot_descr)) {
					return true;
				}else if(protocolExtCheckBox.isChecked()!=servers._dchub_protocol_ext) {
					return true;
				}else if(maxLineLength!=servers._dchub_maxlinelength) {
					return true;
				}
			} catch (Exception e) {}
			return false;
		}


		/**
		 * Copies the form into the given record, trimming text fields, and returns that same
		 * record. Any exception stops the copy partway and still returns the record.
		 */
		public DataSaveServers saveTo(DataSaveServers servers) {
			try {

				// The fallback comes from this fragment's own record, not from the parameter. So
				// with 512 loaded, "abc" typed and a target record holding 100, the target ends up
				// with 512.
				int maxLineLength = this.servers._dchub_maxlinelength;
				try{maxLineLength = Integer.parseInt(maxLineLengthField.getText().toString());}catch(Exception e){}
				
				servers._dchub_hub_name = hubNameField.getText().toString().trim();
				servers._dchub_hub_version = hubVersionField.getText().toString().trim();
				servers._dchub_broadcast_anonym = anonymousCheckBox.isChecked();
				servers._dchub_broadcast_private = privateCheckBox.isChecked();
				servers._dchub_bot_enable = botEnableCheckBox.isChecked();
				servers._dchub_bot_name = botNameField.getText().toString().trim();
				servers._dchub_bot_descr = botDescriptionField.getText().toString().trim();
				servers._dchub_protocol_ext = protocolExtCheckBox.isChecked();

				servers._dchub_maxlinelength = maxLineLength;
			} catch (Exception e) {}
			return servers;
		}
	}
	
}
