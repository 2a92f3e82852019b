/*
 * Edits one ICAP server entry through a five-tab pager screen and returns the result to the
 * calling activity. onCreate gathers the server record, the mini server list, connection info and
 * settings from the launching intent or the saved state, fills any gaps with defaults, and gives
 * one shared argument bundle to the General, Specific, Allowed IP, Start/Stop and Notifications
 * fragments. Save, Back and Home all follow the same pattern: tabs are found by pager position 0
 * to 4, checked in order, and then each tab writes its fields into the shared servers record
 * before it is returned with RESULT_OK. The nested SpecificTabFragment holds the two ICAP header
 * fields.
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
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerICAP extends AppCompatActivity
{
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	/**
	 * title is shown on the action bar; serverType is stamped on newly created records and
	 * returned as "_servertype" on save, so the caller knows which editor produced the result.
	 */
	String title="ICAP Server";
    String serverType="icap1";

	/**
	 * These four objects are loaded in onCreate and written back in onSaveInstanceState under the
	 * same keys; servers is the record that saveServers fills and returns, and the others are
	 * passed on to the tabs unchanged.
	 */
	DataSaveServers connectInfo=null;
	DataSaveServers servers=null;
    DataSaveSettings settings=null;
	ArrayList<DataSaveServersMini> serversMini=null;

    /**
     * Returns true when saving must be blocked. Each tab is found by the tag that
     * NetworkUtils.getSwitcherTag builds from the pager id and the tab's position, so the
     * positions here must match the addTab order in onCreate. The checks run from General onward
     * and stop at the first tab that returns true, so only that tab's problem is reported.
     */
    public boolean hasValidationErrors() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment specificTab = (com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalTab.validateForm())
                return true;
            if (specificTab.hasValidationErrors())
                return true;
            if (ipFilterTab.isRestricted())
                return true;
            if (startStopTab.hasErrors())
                return true;
            if (notificationsTab.checkRequirements())
                return true;

            return false;
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Uses the same tag lookups as hasValidationErrors, but asks each tab whether its fields
     * differ from the loaded record; the first true answer ends the check.
     */
    public boolean hasUnsavedChanges() {
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment specificTab = (com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            if (generalTab.hasFormChanges())
                return true;
            if (specificTab.hasUnsavedChanges())
                return true;
            if (ipFilterTab.isDataChanged())
                return true;
            if (startStopTab.isModified())
                return true;
            if (notificationsTab.hasChanges())
                return true;

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Back goes through confirmClose, so unsaved edits trigger the save-or-disregard prompt
     * instead of closing the screen directly.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it is in place before any view is
        // created.
        ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		// Intent extras supply the starting values; a missing key leaves its field null, and a
		// read or cast failure is swallowed so the defaults below take over.
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) getIntent().getExtras().getSerializable("_DataSaveServers");
				serversMini = (ArrayList<DataSaveServersMini>) getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}		
		
		// After recreation the saved bundle overrides the intent values with what
		// onSaveInstanceState wrote; a key absent from the bundle becomes null here and then falls
		// back to the defaults.
		if(savedInstanceState != null) {
			try {				
				serversMini = (ArrayList<DataSaveServersMini>) savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers = (DataSaveServers) savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		if (serversMini==null)
			serversMini = new ArrayList<DataSaveServersMini>();
		// A missing record means a new server: it gets serverType "icap1" and is passed to
		// ServerTypes.applyPortSettings together with connectInfo and serversMini before any tab
		// sees it. A record from the intent or saved state skips this step, so its stored type and
		// ports stay as they are.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype=serverType;
			ServerTypes.applyPortSettings(this, connectInfo, serversMini, servers);
		}
        if (settings == null) {
            settings = new DataSaveSettings();
        }

		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The pager is built in code and given R.id.pager because getSwitcherTag derives the
		// fragment tags from that id. An offscreen limit of 20 covers all five pages, so every tab
		// fragment stays alive and can be found by tag even if the user never opened it.
		viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
		this.pagerAdapter = new TabPagerAdapter(this, viewPager);
		
		// Create args for the fragments
		Bundle addArgs = new Bundle();
		// One bundle is shared by all five tabs, so each fragment reads the same servers,
		// connectInfo, serversMini and settings objects under these keys.
		addArgs.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		addArgs.putSerializable("_DataSaveServers", servers);
		addArgs.putSerializable("_DataSaveServersMini_Array", serversMini);
        addArgs.putSerializable("_DataSaveSettings", settings);

		// Tabs are added in position order 0 to 4; hasValidationErrors, hasUnsavedChanges and
		// saveServers look them up by these positions, so reordering the tabs here requires
		// changing those lookups too.
		ActionBar.Tab generalTabHeader = getSupportActionBar().newTab();
		generalTabHeader.setText("General");
		pagerAdapter.addTab(generalTabHeader, ServerGeneralFragment.class, addArgs);
		ActionBar.Tab specificTabHeader = getSupportActionBar().newTab();
		specificTabHeader.setText("Specific");
		pagerAdapter.addTab(specificTabHeader, SpecificTabFragment.class, addArgs);
		ActionBar.Tab ipFilterTabHeader = getSupportActionBar().newTab();
		ipFilterTabHeader.setText("Allowed IP");
        pagerAdapter.addTab(ipFilterTabHeader, IpFilterFragment.class, addArgs);
		ActionBar.Tab startStopTabHeader = getSupportActionBar().newTab();
		startStopTabHeader.setText("Start/Stop");
        pagerAdapter.addTab(startStopTabHeader, StartStopListFragment.class, addArgs);
		ActionBar.Tab notificationsTabHeader = getSupportActionBar().newTab();
		notificationsTabHeader.setText("Notifications");
        pagerAdapter.addTab(notificationsTabHeader, NotificationsFragment.class, addArgs);

		// The saved "tab" integer is passed back only after all five tabs exist.
		if(savedInstanceState != null) {
			try {
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch (Exception e) {}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Save item uses id 3, which is the id that onOptionsItemSelected matches.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark),MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save proceeds only when no tab reports an error; a failed check leaves the screen open
		// with the alert shown. Home (the up arrow) goes through the same close prompt as Back,
		// and any other item is left to the superclass.
		if (item.getItemId()==3) {
            if (!hasValidationErrors()) {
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
		// Writes the current tab and the four state objects under the keys that onCreate reads
		// back; a failure is swallowed so that the superclass call below still runs.
		try {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
			outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", serversMini);
            outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) {}
	    super.onSaveInstanceState(outState);
	}	
	
	/**
	 * Holds the inputs for the _icap_header_via and _icap_header_istag fields. servers is filled
	 * from the argument bundle in onCreate(Bundle), and onCreateView reads both header values from it, so
	 * onCreate must have run before the view is built; right after construction servers is null.
	 */
	public static class SpecificTabFragment extends Fragment {
		ViewFactory viewBuilder = new ViewFactory();

		DataSaveServers servers;

        EditText viaHeaderInput;
        EditText tagHeaderInput;

		public SpecificTabFragment() {
			new ServerBrowser();
			servers = null;
		}

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Layout nesting: items holds a ScrollView, which holds mainLayout with 10 dp side
			// padding. All inputs go into mainLayout, and items is returned as the fragment's
			// view.
			LinearLayout items = viewBuilder.createVerticalLayout(getActivity());
			ScrollView scrollView = viewBuilder.createScrollView(getActivity());

			LinearLayout mainLayout = viewBuilder.createVerticalLayout(getActivity());
			mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollView.addView(mainLayout);
			items.addView(scrollView);

            mainLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Via header"));
            // The inputs start with the stored header values, which are the baseline that
            // hasUnsavedChanges compares against.
            viaHeaderInput = viewBuilder.createEditText(getActivity(), servers._icap_header_via);

            mainLayout.addView(viaHeaderInput);
            mainLayout.addView(viewBuilder.createSpacer(getActivity()));

            mainLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Tag header"));
            tagHeaderInput = viewBuilder.createEditText(getActivity(), servers._icap_header_istag);
            mainLayout.addView(tagHeaderInput);

			return items;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Only the "_DataSaveServers" entry is kept; a missing bundle, a missing key or a
			// failed cast leaves servers null, and the line below then substitutes an empty
			// record.
			try {				
				if (getArguments()!=null) {
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
					DataSaveServers connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				}
			} catch (Exception e) {}
			
			servers = servers==null?new DataSaveServers():servers;
		}

        /**
         * Returns true and shows an alert when either header is blank after trimming; for example,
         * "   " trims to "" and fails. Via is checked first, so when both are blank only the Via
         * message appears. An exception, such as one raised because the inputs are not built yet,
         * is also reported as an error.
         */
        public boolean hasValidationErrors() {
            try {
                if (viaHeaderInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid via header on the 'Specific' tab.");
                    return true;
                }

                if (tagHeaderInput.getText().toString().trim().equals("")) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Fill in a valid tag header on the 'Specific' tab.");
                    return true;
                }

                return false;
            } catch (Exception e) {
                NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares the trimmed input with the stored values: with a stored "x", the input " x "
         * counts as unchanged and the input "y" counts as a change. A stored null never equals the
         * text, so it always reads as changed. An exception counts as unchanged.
         */
        public boolean hasUnsavedChanges() {
            try {
                if (!viaHeaderInput.getText().toString().trim().equals(servers._icap_header_via))
                    return true;
                if (!tagHeaderInput.getText().toString().trim().equals(servers._icap_header_istag))
                    return true;
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        /**
         * Copies the trimmed header texts into the given record and returns that same object; if
         * reading the inputs throws, the record keeps its earlier values.
         */
        public DataSaveServers writeToServers(DataSaveServers servers) {
            try {
                servers._icap_header_via = viaHeaderInput.getText().toString().trim();
                servers._icap_header_istag = tagHeaderInput.getText().toString().trim();
            } catch (Exception e) {
            }
            return servers;
        }
	}

	/**
	 * Runs only after validation has passed. Each tab copies its inputs into the shared servers
	 * record in the fixed order General, Specific, Allowed IP, Start/Stop, Notifications, and then
	 * the timestamps are set and the result is returned.
	 */
	public void saveServers() {
		// Pull out the fragments.
        try {
            ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
            com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment specificTab = (com.seldetra.serversultimate.servers.views.viewServerICAP.SpecificTabFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
            IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
            StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
            NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));

            generalTab.applyFormTo(servers);
            specificTab.writeToServers(servers);
            ipFilterTab.copyAllowedIps(servers);
            startStopTab.shareStartStopRules(servers);
            notificationsTab.attachNotifications(servers);

            // statistics_created is set only while it is below 1, so a record holding 0 gets the
            // current time once and later saves keep that value; statistics_edited is refreshed on
            // every save.
            if (servers.statistics_created < 1)
                servers.statistics_created = (new Date()).getTime();
            servers.statistics_edited = (new Date()).getTime();

			// The caller receives the filled record under "_DataSaveServers" and the type under
			// "_servertype" with RESULT_OK, and then the activity closes.
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
        } catch (Exception e) {
            NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
	}

    /**
     * Shared by Back and Home. With no changes the screen closes at once with RESULT_CANCELED.
     * Otherwise a dialog offers Save, which still runs hasValidationErrors and keeps the screen
     * open if a tab fails, or Disregard, which cancels and closes; dismissing the cancelable
     * dialog leaves the screen open with the edits intact.
     */
    public void confirmClose() {
		if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!hasValidationErrors())
                                saveServers();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
