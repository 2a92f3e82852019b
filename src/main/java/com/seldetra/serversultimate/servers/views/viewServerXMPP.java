/*
 * Edits the settings of one XMPP server entry across six tabs and returns the result to the
 * calling activity. onCreate gathers the server, connection info, server list and app settings
 * from the intent or saved state, fills in defaults, and hands them to every tab fragment through
 * one bundle. Validation, change detection and saving each look up the six fragments by pager
 * position and ask them in order; the first error or change ends the walk. Saving writes each
 * tab's fields into the shared server object, stamps its times and returns it with RESULT_OK,
 * while leaving without saving returns RESULT_CANCELED.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerXMPP extends AppCompatActivity {
	
	ViewPager pager;
    TabPagerAdapter pagerAdapter;
	String title = "XMPP Server";
    /**
     * Written into a new server as general_servertype and returned as the _servertype extra when
     * saving.
     */
    String serverType = "xmpp1";
	
	/**
	 * Filled in onCreate from the intent or saved state and stored again in onSaveInstanceState
	 * under the same keys; server is the object every tab edits and saveServer returns.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers server = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;
	
	
    /**
     * Returns true when anything blocks saving, so callers save only on false. Tabs are checked in
     * pager order 0 to 5, and the first failing check returns at once, so only that tab's alert is
     * shown. Any exception, such as a null fragment or a wrong cast, shows an error alert and also
     * counts as a failure.
     */
    public boolean hasValidationErrors() {
        try {
            // Fragments are found by a tag built from the pager id and the position given by
            // addTab in onCreate, so the positions here must match the tab order there: 0 General,
            // 1 Specific, 2 SSL, 3 Users, 4 Start/Stop, 5 Notifications.
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentUsers = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragmentGeneral.validateForm())
                return true;
            if (fragmentSpecific.validateDomain())
                return true;
            if (fragmentSsl.validateSslSettings())
                return true;
            if (fragmentUsers.validateUsers())
                return true;
            if (fragmentStartStop.hasErrors())
                return true;
            if (fragmentNotifications.checkRequirements())
                return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(
                    this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

/**
 * Builds the Specific tab: the server's domain name and five module switches, read from and
 * written back to a DataSaveServers object.
 */
public static class SpecificFragment extends Fragment {
	
	ViewFactory builder = new ViewFactory();
	
	/**
	 * The values the widgets start from; set in onCreate from the arguments, or a new DataSaveServers
	 * when none is there.
	 */
	DataSaveServers servers = null;
	
	EditText domainEdit;
	CheckBox pingBox; 
	CheckBox entityTimeBox;
	CheckBox adhocCommandsBox;
	CheckBox inbandRegistrationBox;
	CheckBox serviceAdminBox;
	
	public SpecificFragment() {
		// Created without keeping a reference.
		new ServerBrowser();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Widgets are built in code with ViewFactory rather than from a layout, and each starting
		// value comes from servers, so servers must be non-null here.
		LinearLayout mainLayout = builder.createVerticalLayout(getActivity());
		ScrollView scr = builder.createScrollView(getActivity());
		LinearLayout settings = builder.createVerticalLayout(getActivity());
		// Ten dp of side padding, converted to pixels, is applied to the inner layout only, so the
		// scroll view itself stays full width.
		settings.setPadding(NetworkUtils.dpToPx(getActivity(),10), 0, NetworkUtils.dpToPx(getActivity(),10), 0);
		scr.addView(settings);
		mainLayout.addView(scr);
		
		settings.addView(builder.createSectionHeader(getActivity(),"Domain name"));
		// Each widget is kept in a field because validateDomain, hasChanges and applyTo read it
		// later.
		domainEdit = builder.createEditText(getActivity(), servers._xmpp_domainname);
		settings.addView(domainEdit);
		
		settings.addView(builder.createSpacer(getActivity()));
		settings.addView(builder.createSectionHeader(getActivity(),"Modules"));
		entityTimeBox = builder.createCheckBox(getActivity(), "Enable module entity time", servers._xmpp_module_entitytime);
		settings.addView(entityTimeBox);
		pingBox = builder.createCheckBox(getActivity(), "Enable module ping", servers._xmpp_module_ping);
		settings.addView(pingBox);
		adhocCommandsBox = builder.createCheckBox(getActivity(), "Enable module adhoc commands", servers._xmpp_module_adhoccommands);
		settings.addView(adhocCommandsBox);
		inbandRegistrationBox = builder.createCheckBox(getActivity(), "Enable module inband registration", servers._xmpp_module_inbandregistration);
		settings.addView(inbandRegistrationBox);
		serviceAdminBox = builder.createCheckBox(getActivity(), "Enable module service administration", servers._xmpp_module_serviceasdministration);
		settings.addView(serviceAdminBox);
		
		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing or wrongly typed argument is swallowed here and then replaced by an empty
		// DataSaveServers below, so servers is never null after this method.
		try {
			if(getArguments()!=null) {
				servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
			}
		} catch (Exception e) {}
		if(servers==null) 
			servers = new DataSaveServers();
	}
	
    /**
     * Returns true on error, matching the sense of the other tab checks. Only emptiness after
     * trimming is tested, so a field of just spaces fails while any non-blank text passes. An
     * exception, such as the view not being built yet, also counts as an error.
     */
    public boolean validateDomain() {
        try {
            if (domainEdit.getText().toString().trim().equals("")) {
                NetworkUtils.showAlert(getActivity(),
                                       "Error",
                                       "You need to enter a valid domain name on the 'Specific' "
                                               + "tab.");
                return true;
            }

        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(),
                                   "Error",
                                   "An error occured during the validation of the 'Specific' tab: "
                                           + e.getMessage());
            return true;
        }

        return false;
    }

	/**
	 * Compares the trimmed field to the stored domain and each box to its stored flag, returning
	 * true at the first difference. Example: a stored 'host1' and a typed 'host1 ' trim to the
	 * same text, so no change is reported. If any read throws, the method falls through to false.
	 */
	public boolean hasChanges() {
		try {
			if(!domainEdit.getText().toString().trim().equals(servers._xmpp_domainname)) return true;
			if(entityTimeBox.isChecked()!=servers._xmpp_module_entitytime) return true;
			if(pingBox.isChecked()!=servers._xmpp_module_ping) return true;
			if(adhocCommandsBox.isChecked()!=servers._xmpp_module_adhoccommands) return true;
			if(inbandRegistrationBox.isChecked()!=servers._xmpp_module_inbandregistration) return true;
			if(serviceAdminBox.isChecked()!=servers._xmpp_module_serviceasdministration) return true;
			
			
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Writes the trimmed domain and the five flags into the given object in place and returns that
	 * same object, so saveServer can ignore the return value. If a read throws partway, the
	 * earlier fields stay written and the rest keep their old values.
	 */
	public DataSaveServers applyTo(DataSaveServers server) {
		try {
			server._xmpp_domainname = domainEdit.getText().toString().trim();
			
			server._xmpp_module_entitytime = entityTimeBox.isChecked();
			server._xmpp_module_ping = pingBox.isChecked();
			server._xmpp_module_adhoccommands = adhocCommandsBox.isChecked();
			server._xmpp_module_inbandregistration = inbandRegistrationBox.isChecked();
			server._xmpp_module_serviceasdministration = serviceAdminBox.isChecked();
					
		} catch (Exception e) {}
		return server;
	}
}
	
    /**
     * Mirrors hasValidationErrors but uses each tab's change check, in the same pager order, and
     * returns true at the first tab that reports a change. Here an exception is swallowed and
     * counts as no change, so confirmExit then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentUsers = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));

            if (fragmentGeneral.hasFormChanges())
                return true;
            if (fragmentSpecific.hasChanges())
                return true;
            if (fragmentSsl.hasSslSettingsChanged())
                return true;
            if (fragmentUsers.isModified())
                return true;
            if (fragmentStartStop.isModified())
                return true;
            if (fragmentNotifications.hasChanges())
                return true;

        } catch (Exception e) { }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the home button.
        confirmExit();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in place before any view is built.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		try {
			if(getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				server = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		// Saved state is read after the intent extras and overwrites them, so after recreation the
		// objects stored by onSaveInstanceState take precedence.
		if (savedInstanceState != null) {
			try {
				miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				server = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) { }
		}

        if (miniServers == null)
            miniServers = new ArrayList<DataSaveServersMini>();

        // A missing server means a new entry. Its type is set before applyPortSettings, which
        // receives connectInfo and the list of known servers alongside it.
        if (server == null) {
            server = new DataSaveServers();
            server.general_servertype = serverType;

            ServerTypes.applyPortSettings(
                    this, connectInfo, miniServers, server);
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
		// A limit of 20 is above the six tabs, so the pager keeps every tab fragment alive and the
		// tag lookups in the validation, change and save code find all six.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		pagerAdapter = new TabPagerAdapter(this, pager);
		
		Bundle bundle;
		ActionBar.Tab tab = null;
		
		// One argument bundle is shared by all tabs.
		bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", server);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", settings);
		tab = getSupportActionBar().newTab();
		tab.setText("General");
		// The order of these addTab calls fixes each fragment's pager position, and the tag
		// lookups elsewhere depend on that position.
		pagerAdapter.addTab(tab, ServerGeneralFragment.class, bundle);
		
		tab = getSupportActionBar().newTab();
		tab.setText("Specific");
		pagerAdapter.addTab(tab, SpecificFragment.class, bundle);
		
		tab = getSupportActionBar().newTab();
		tab.setText("SSL");
		pagerAdapter.addTab(tab, SslSettingsFragment.class, bundle);
		
		tab = getSupportActionBar().newTab();
		tab.setText("Users");
		pagerAdapter.addTab(tab, UsersListFragment.class, bundle);
		
		tab = getSupportActionBar().newTab();
		tab.setText("Start/Stop");
		pagerAdapter.addTab(tab, StartStopListFragment.class, bundle);

        tab = getSupportActionBar().newTab();
        tab.setText("Notifications");
        pagerAdapter.addTab(tab, NotificationsFragment.class, bundle);
		
		// The index saved under 'tab' is passed back only after all six tabs have been added.
		if (savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) { }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the Save action handled in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),
                                         MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs only when no tab reports an error; otherwise the failing tab's alert is shown
		// and the activity stays open.
		if (item.getItemId() == 3) {
            if (!hasValidationErrors())
                saveServer();
        } else if (item.getItemId() == android.R.id.home) {
            // The home button asks about unsaved changes just as Back does.
            confirmExit();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// These keys match the ones read back in onCreate, so the edited server, its context
			// and the selected tab survive recreation.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", server);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) { }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Each tab writes its fields into the one server object in pager order. If any step throws, an
	 * alert is shown and the activity stays open, but the tabs already applied have changed
	 * server.
	 */
	public void saveServer() {
        try {
            ServerGeneralFragment fragmentGeneral = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 0));
            SpecificFragment fragmentSpecific = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            SslSettingsFragment fragmentSsl = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 2));
            UsersListFragment fragmentUsers = (UsersListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            StartStopListFragment fragmentStartStop = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 4));
            NotificationsFragment fragmentNotifications = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(
                    NetworkUtils.getSwitcherTag(R.id.pager, 5));

            fragmentGeneral.applyFormTo(server);
            fragmentSpecific.applyTo(server);
            fragmentSsl.applySslSettings(server);
            fragmentUsers.shareUsers(server);
            fragmentStartStop.shareStartStopRules(server);
            fragmentNotifications.attachNotifications(server);

            // The creation time is set only while it is still below 1, so a new entry (0) gets the
            // current time in milliseconds once and an existing entry keeps its own. The edit time
            // is updated on every save.
            if (server.statistics_created < 1)
                server.statistics_created = (new Date()).getTime();
            server.statistics_edited = (new Date()).getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataSaveServers", server);
            returnIntent.putExtra("_servertype", serverType);

            // The caller receives the edited server and the type 'xmpp1' under _servertype.
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {
            NetworkUtils.showAlert(
                    this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }
    
    /**
     * With no unsaved changes, the activity closes at once with RESULT_CANCELED. Otherwise a
     * dialog offers two choices. Save still runs validation first and leaves the activity open on
     * error. Disregard closes without returning data. Cancelling the dialog keeps the activity
     * open.
     */
    public void confirmExit() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Save")
                 .setMessage("Do you want to save or disregard all the made changes and close?")
            // Add the buttons
                 .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) {
                         if (!hasValidationErrors())
                             saveServer();
                     }
                 })
                 .setNegativeButton("Disregard", new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int id) {
                         setResult(RESULT_CANCELED, null);

                         finish();
                     }
                 })
                 .setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
