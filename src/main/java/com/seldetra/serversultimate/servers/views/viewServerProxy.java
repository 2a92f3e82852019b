/*
 * Edits the settings of one proxy server entry in a seven-tab pager and hands the result back to
 * the calling activity. onCreate restores the server record, settings and mini-server list from
 * saved state or intent extras, builds one shared argument bundle and registers the tab fragments
 * in a fixed order. The save, change and validation methods later find those fragments again by
 * pager position 0 to 6, so that order must stay in step everywhere. Save runs only when
 * validation reports no error; it folds each tab's values into the record in turn, stamps times
 * and returns the record with RESULT_OK, while closing without saving returns RESULT_CANCELED.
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.IpFilterFragment;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.RulesFragment;
import com.seldetra.serversultimate.views.SslSettingsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

public class viewServerProxy extends androidx.appcompat.app.AppCompatActivity {

	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;
	/**
	 * Passed as the title during onCreate.
	 */
	String title = "Proxy Server";
	/**
	 * Written into a new record's general_servertype in onCreate and returned as the _servertype
	 * extra by save, so both places carry the same type string.
	 */
	String serverType = "proxy1";

	/**
	 * The four data fields come from intent extras or saved state and are carried through
	 * onSaveInstanceState; onCreate replaces any missing one with a default except connectInfo,
	 * which may stay null.
	 */
	DataSaveServers connectInfo = null;
	DataSaveServers servers = null;
	DataSaveSettings settings = null;
	ArrayList<DataSaveServersMini> miniServers = null;

	/**
	 * Asks each tab in pager order whether its input blocks saving; the first tab answering true
	 * stops the scan, so later tabs show no alerts of their own. Any exception, including a tab
	 * fragment that is not found, shows an alert and counts as an error, which keeps save from
	 * running.
	 */
	public boolean hasValidationErrors() {
		try {
			// The position passed to getSwitcherTag must match the order tabs are added in
			// onCreate; a mismatched position yields a different fragment type, and the failed
			// cast is caught below.
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			RulesFragment rulesTab = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
			
			if (generalTab.validateForm())
				return true;
			if (specificTab.hasInvalidInput())
				return true;
			if (sslTab.validateSslSettings())
				return true;
			if (rulesTab.validateRules())
				return true;
			if (ipFilterTab.isRestricted())
				return true;
			if (startStopTab.hasErrors())
				return true;
			if (notificationsTab.checkRequirements())
				return true;
			
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}
		return false;
	}

	/**
	 * Reports whether any tab's fields differ from the stored record, stopping at the first tab
	 * that says so. Unlike the validation check, an exception here is swallowed and reads as no
	 * changes, so confirmClose then closes without asking.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			RulesFragment rulesTab = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));

			if (generalTab.hasFormChanges())
				return true;
			if (specificTab.hasChanges())
				return true;
			if (sslTab.hasSslSettingsChanged())
				return true;
			if (rulesTab.isChanged())
				return true;
			if (ipFilterTab.isDataChanged())
				return true;
			if (startStopTab.isModified())
				return true;
			if (notificationsTab.hasChanges())
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Routes the back key through the same save-or-discard prompt as the home button.
	 */
	@Override
    public void onBackPressed() {
		confirmClose();
    }

	/**
	 * Extras are read first and saved state second, so after a recreation the saved copies win
	 * over the original intent.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		try {
			if (getIntent().getExtras()!=null) {
				connectInfo		= (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
				servers			= (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
				miniServers		= (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
				settings		= (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		try {
			if (savedInstanceState!=null) {
				miniServers		= (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
				connectInfo		= (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
				servers			= (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
				settings		= (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
			}
		} catch (Exception e) {}
		
		// These defaults ensure every tab receives non-null data, except connectInfo.
		if (miniServers==null) {
			miniServers = new ArrayList<DataSaveServersMini>();
		}
		// A missing record means a new server: it is typed with serverType and passed through
		// ServerTypes.applyPortSettings together with connectInfo and the mini-server list. The
		// returned object replaces the new one.
		if (servers==null) {
			servers = new DataSaveServers();
			servers.general_servertype = serverType;
			servers = ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
		}
		if (settings==null) {
			settings = new DataSaveSettings();
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

		viewPager = new ViewPager(this);
		viewPager.setId(R.id.pager);
		// A limit of 20 exceeds the seven tabs, so ViewPager keeps every tab fragment alive. The
		// lookups by position in save and in the checks depend on all of them existing, not just
		// the visible one.
		viewPager.setOffscreenPageLimit(20);
		setContentView(viewPager);

		//Create the Tabs
		pagerAdapter = new TabPagerAdapter(this, viewPager);

		// One bundle is shared by all seven tabs, so each fragment receives the same record under
		// the same keys.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", settings);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("General"), ServerGeneralFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Specific"), SpecificTab.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("SSL"), SslSettingsFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Rules"), RulesFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Allowed IP"), IpFilterFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Start/Stop"), StartStopListFragment.class, bundle);
		pagerAdapter.addTab(getSupportActionBar().newTab().setText("Notifications"), NotificationsFragment.class, bundle);
		
		// The saved tab index is restored only after every tab exists; a failure leaves the
		// default tab selected.
		if (savedInstanceState!=null)
			try { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab")); } catch (Exception e) {}
        
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 3 is the one onOptionsItemSelected treats as the save action.
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saving is skipped while any tab reports an error; that tab has already shown its alert,
		// and the activity stays open.
		if (item.getItemId()==3) {
			if (!hasValidationErrors())
				save();
		} else if (item.getItemId()==android.R.id.home) {
        	confirmClose();
        } else {
			return super.onOptionsItemSelected(item);
		}
        return true;
    }

    /**
     * Stores the current tab under "tab" for onCreate to restore, plus the four data objects. The
     * stored record holds no pending tab edits, since only save copies them into servers.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    		outState.putSerializable("_DataSaveServersConnectInfo", connectInfo);
    		outState.putSerializable("_DataSaveServers", servers);
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
    	} catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Each tab copies its fields into the record and returns the record to use next. The calls
     * therefore run as a chain in pager order, and a later tab may overwrite a field set by an
     * earlier one.
     */
    public void save() {
    	try {
			ServerGeneralFragment generalTab = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
			SpecificTab specificTab = (SpecificTab) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
			SslSettingsFragment sslTab = (SslSettingsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
			RulesFragment rulesTab = (RulesFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
			IpFilterFragment ipFilterTab = (IpFilterFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			StartStopListFragment startStopTab = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 5));
			NotificationsFragment notificationsTab = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 6));
    		
			servers = generalTab.applyFormTo(servers);
    		servers = specificTab.writeTo(servers);
			servers = sslTab.applySslSettings(servers);
			servers = rulesTab.applyRules(servers);
			servers = ipFilterTab.copyAllowedIps(servers);
			servers = startStopTab.shareStartStopRules(servers);
			servers = notificationsTab.attachNotifications(servers);

			// The created time is set only while it is still 0 or negative, as on a brand-new
			// record; the edit time is refreshed on every save.
			if (servers.statistics_created < 1)
				servers.statistics_created = new Date().getTime();
			servers.statistics_edited = new Date().getTime();

    		// The caller receives the updated record and the type string; nothing is persisted
    		// here.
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
	 * With no detected changes the activity closes at once as cancelled. Otherwise a dialog offers
	 * Save, which still goes through validation and stays open on error, or Disregard, which
	 * cancels. Dismissing the cancelable dialog does nothing and leaves the editor open.
	 */
	public void confirmClose() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
				.setTitle("Save")
				.setMessage("Do you want to save or disregard all the made changes and close?")
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!hasValidationErrors())
							save();
					}
				})
				.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, null);
		    			finish();
					}
				})
				.setCancelable(true)
				.create()
				.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * Tab at pager position 1 holding the proxy-only fields: connection timeout, HTTPS and
	 * keep-alive switches, and optional forwarding to a fixed host and port. Its copy of the
	 * record comes from the argument bundle. It supplies the initial field values, the baseline
	 * for hasChanges and the parse fallback in writeTo.
	 */
	public static class SpecificTab extends Fragment {
		ViewFactory viewBuilder = new ViewFactory();
	
		DataSaveServers servers = null;
		
		CheckBox allowHttpsCheck;
		CheckBox keepAliveCheck;
		EditText timeoutEdit;
		CheckBox forwardCheck;
		EditText forwardHostEdit;
		EditText forwardPortEdit;
	
		/**
		 * Shown only while forwardCheck is ticked. The fields inside keep their text while hidden,
		 * and writeTo still saves it.
		 */
		LinearLayout forwardContainer;
	
		/**
		 * A public no-argument constructor lets the fragment be created from its class; its data
		 * arrives through the argument bundle instead.
		 */
		public SpecificTab() {} 
	
		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    		LinearLayout mainLayout = viewBuilder.createVerticalLayout(getActivity());

			ScrollView rootScroll = viewBuilder.createScrollView(getActivity());
			
			LinearLayout rootLayout = viewBuilder.createVerticalLayout(getActivity());
			rootLayout.setPadding(NetworkUtils.dpToPx(getActivity(),10), 0, NetworkUtils.dpToPx(getActivity(),10), 0);
			rootScroll.addView(rootLayout);
			
			mainLayout.addView(rootScroll);
			
			// holds the forward host and port fields
			forwardContainer = viewBuilder.createVerticalLayout(getActivity());
			
			rootLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Connection timeout (seconds)"));
			// Bounds 1 and 999999 are handed to the factory, with the stored timeout as the
			// starting value.
			timeoutEdit = viewBuilder.createRangeIntEdit(getActivity(), servers._proxy_connectiontimeout, 1, 999999);
			rootLayout.addView(timeoutEdit);

			rootLayout.addView(viewBuilder.createSpacer(getActivity()));
			rootLayout.addView(viewBuilder.createSectionHeader(getActivity(), "More"));
			allowHttpsCheck = viewBuilder.createCheckBox(getActivity(), "Allow HTTPS requests", servers._proxy_allowhttps);
			rootLayout.addView(allowHttpsCheck);
			// Only unticking triggers the note; ticking is silent.
			allowHttpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        if (!isChecked)
							NetworkUtils.showAlert(getActivity(), "Information", "By disabling this checkbox connections over SSL will not work.");
			    }
			});
			keepAliveCheck = viewBuilder.createCheckBox(getActivity(), "Keep connection alive", servers._proxy_keepconnectionalive);
			rootLayout.addView(keepAliveCheck);

			rootLayout.addView(viewBuilder.createSpacer(getActivity()));
			rootLayout.addView(viewBuilder.createSectionHeader(getActivity(), "Forward"));
			forwardCheck = viewBuilder.createCheckBox(getActivity(), "Forward all requests to the same host", servers._proxy_forward);
			rootLayout.addView(viewBuilder.createTextView(getActivity(), "When disabled requests are read and the destination host is extracted, that causes only GET, POST and CONNECT methods to work. When this option is enabled requests will be forwarded immediately and it will work for more protocols."));
			// Attaching the listener does not fire it, so the starting visibility is applied
			// separately below.
			forwardCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        if (isChecked) {
			        	forwardContainer.setVisibility(View.VISIBLE);
			        } else {
			        	forwardContainer.setVisibility(View.GONE);
			        }
			    }
			});
			rootLayout.addView(forwardCheck);
			forwardContainer.addView(viewBuilder.createSectionHeader(getActivity(), "Forward to host"));
			forwardHostEdit = viewBuilder.createEditText(getActivity(), servers._proxy_forward_host);
			forwardContainer.addView(forwardHostEdit);
			forwardContainer.addView(viewBuilder.createSectionHeader(getActivity(), "Forward to port"));
			forwardPortEdit = viewBuilder.createRangeIntEdit(getActivity(), servers._proxy_forward_port, 1, 65535);
			forwardContainer.addView(forwardPortEdit);
			// Matches the starting visibility to the stored flag, because the listener only reacts
			// to later changes.
			if (!servers._proxy_forward)
				forwardContainer.setVisibility(View.GONE);
			rootLayout.addView(forwardContainer);
			

		    return mainLayout;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				if (getArguments()!=null)
					servers = (DataSaveServers)getArguments().getSerializable("_DataSaveServers");
			} catch (Exception e) {}
			if (servers==null)
				servers = new DataSaveServers();
		}
		
		/**
		 * Checks run in order and stop at the first failure, showing one alert that names the tab.
		 * Host and port are required only while forwarding is on; the timeout is always required.
		 * Only emptiness after trimming is tested, so a field holding just spaces fails.
		 */
		public boolean hasInvalidInput() {
			try {
				if (forwardCheck.isChecked() && forwardHostEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a forward host name or uncheck the forward option on the 'Specific' tab.");
					return true;
				}

				if (forwardCheck.isChecked() && forwardPortEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a port or uncheck the forward option on the 'Specific' tab.");
					return true;
				}

				if (timeoutEdit.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a timeout on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
		    	NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
		    	return true;
			}
			
			return false;
		}
		
		/**
		 * Text that does not parse as an int falls back to the stored value, so an emptied timeout
		 * field counts as unchanged rather than changed. The host is compared after trimming. Any
		 * exception reads as no change.
		 */
		public boolean hasChanges() {
			try {
				int num1 = servers._proxy_connectiontimeout;
				try { num1 = Integer.parseInt(timeoutEdit.getText().toString()); } catch (Exception e) {}
				int num2 = servers._proxy_forward_port;
				try { num2 = Integer.parseInt(forwardPortEdit.getText().toString()); } catch (Exception e) {}
				
				return allowHttpsCheck.isChecked() != servers._proxy_allowhttps
						|| keepAliveCheck.isChecked() != servers._proxy_keepconnectionalive
						|| num1 != servers._proxy_connectiontimeout
						|| forwardCheck.isChecked() != servers._proxy_forward
						|| !forwardHostEdit.getText().toString().trim().equals(servers._proxy_forward_host)
						|| num2 != servers._proxy_forward_port;
			} catch (Exception e) {
				
			}
			
			return false;
		}
		
		/**
		 * Copies this tab's widgets into dssCopy and returns it. Unparsable timeout or port text
		 * keeps the value from this tab's own record, not from dssCopy; for example, empty port
		 * text with a stored port of 8080 writes 8080. An exception partway leaves the earlier
		 * fields written and still returns dssCopy.
		 */
		public DataSaveServers writeTo(DataSaveServers dssCopy) {
			try {
				int num1 = servers._proxy_connectiontimeout;
				try { num1 = Integer.parseInt(timeoutEdit.getText().toString()); } catch (Exception e) {}
				int num2 = servers._proxy_forward_port;
				try { num2 = Integer.parseInt(forwardPortEdit.getText().toString()); } catch (Exception e) {}
				
				dssCopy._proxy_allowhttps = allowHttpsCheck.isChecked();
				dssCopy._proxy_keepconnectionalive = keepAliveCheck.isChecked();
				dssCopy._proxy_connectiontimeout = num1;
				dssCopy._proxy_forward = forwardCheck.isChecked();
				// The host is trimmed before storing, which matches the trimmed comparison in
				// hasChanges.
				dssCopy._proxy_forward_host = forwardHostEdit.getText().toString().trim();
				dssCopy._proxy_forward_port = num2;
			} catch (Exception e) {
				
			}
			
			return dssCopy;
		}

	}
	
}
