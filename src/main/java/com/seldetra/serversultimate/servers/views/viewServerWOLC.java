/*
 * Edits the settings of one Wake On LAN client entry in a four-tab pager (General, Specific,
 * Start, Notifications) and hands the edited DataSaveServers back to the caller as the activity
 * result. The server object, connection info, mini server list and settings come from the intent
 * extras, or from saved state after a restart, and go to every tab through one shared Bundle.
 * Saving and closing look up each tab's fragment by its pager position, check them for errors or
 * changes, and then have each tab write its fields into the shared server object. The Specific tab
 * can also run a short-lived WOLCServerThread and show its log broadcasts in a dialog.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.threads.WOLCServerThread;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class viewServerWOLC extends androidx.appcompat.app.AppCompatActivity {
	PrefsStore settings;
	String title="Wake On LAN";
	String serverType="wolc1";
	ServerBrowser dialogs = new ServerBrowser();
	ViewPager pager;
	TabPagerAdapter pagerAdapter;

	DataSaveServers connectInfo=null;
	DataSaveServers servers=null;
	DataSaveSettings serverSettings=null;
	ArrayList<DataSaveServersMini> miniServers=null;

	/**
	 * Returns true when saving must not go ahead. Each tab's check returns true on a problem, and
	 * the chain stops at the first tab that reports one. Fragments are found by the tag built from
	 * the pager id and positions 0 to 3, so the tab order added in onCreate must stay the same. A
	 * missing fragment or any other exception shows an alert and also counts as an error.
	 */
	public boolean hasValidationErrors() {
		try {
			ServerGeneralFragment generalServerFragment=(ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 0) );
			SpecificTabFragment specificTabFragment=(SpecificTabFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 1) );
			StartStopListFragment startStopFragment=(StartStopListFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 2) );
			NotificationsFragment notificationsFragment=(NotificationsFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 3) );

			if (generalServerFragment.validateForm())
				return true;
			if (specificTabFragment.validateSpecific())
				return true;
			if (startStopFragment.hasErrors())
				return true;
			if (notificationsFragment.checkRequirements())
				return true;
		} catch (Exception e) {
			 NetworkUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
			return true;
		}

		return false;
	}

	/**
	 * Returns true if any tab reports edits, checking in tab order. Unlike validation, an
	 * exception here is swallowed and reads as "no changes", so the activity then closes without a
	 * prompt.
	 */
	public boolean hasUnsavedChanges() {
		try {
			ServerGeneralFragment generalServerFragment=(ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 0) );
			SpecificTabFragment specificTabFragment=(SpecificTabFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 1) );
			StartStopListFragment startStopFragment=(StartStopListFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 2) );
			NotificationsFragment notificationsFragment=(NotificationsFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 3) );

			if (generalServerFragment.hasFormChanges())
				return true;
			if (specificTabFragment.hasChanges())
				return true;
			if (startStopFragment.isModified())
				return true;
			if (notificationsFragment.hasChanges())
				return true;
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back always goes through the same prompt as the home button, so unsaved edits are never
		// dropped silently.
		closeWithPrompt();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in effect when the activity
		// builds its window.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		settings = new PrefsStore(this);

		// Intent extras are read first, and saved state is read after them, so after a restart the
		// saved copies replace whatever the intent carried.
		try{
			if(this.getIntent().getExtras()!=null) {
				connectInfo=((DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo"));
				servers=((DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers"));
				miniServers=((ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array"));
				serverSettings=((DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings"));
			}
		} catch(Exception e) {}

		try{
			if (savedInstanceState!=null) {
				miniServers=((ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array"));
				connectInfo=((DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo"));
				servers=((DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers"));
				serverSettings=((DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings"));
			}
		} catch(Exception e) {}

		if (miniServers==null)
			miniServers=new ArrayList<DataSaveServersMini>();
		// A new entry starts as this client type. The port string is set after applyPortSettings,
		// so it replaces any port string that call writes.
		if (servers==null) {
			servers=new DataSaveServers();
			servers.general_servertype=serverType;
			ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers);
			servers.general_port1_string="6";
		}
		if (serverSettings==null)
			serverSettings=new DataSaveSettings();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);

		// The pager is built in code and takes R.id.pager, because the fragment tags used for
		// lookup are derived from this id.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A page limit far above the four tabs keeps every page instantiated, so the lookups in
		// validation, change checks and saving can find all four fragments even when the user
		// never opened a tab.
		pager.setOffscreenPageLimit(20);
		this.setContentView(pager);

		pagerAdapter = new TabPagerAdapter(this, pager);

		// One Bundle carries the same four values to every tab, so all tabs start from the same
		// server data.
		Bundle bundle = new Bundle();
		bundle.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		bundle.putSerializable("_DataSaveServers", servers);
		bundle.putSerializable("_DataSaveServersMini_Array", miniServers);
		bundle.putSerializable("_DataSaveSettings", serverSettings);

		androidx.appcompat.app.ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		pagerAdapter.addTab(
				generalTab,
				ServerGeneralFragment.class,
				bundle);

		androidx.appcompat.app.ActionBar.Tab specificTab = getSupportActionBar().newTab();
		specificTab.setText("Specific");
		pagerAdapter.addTab(
				specificTab,
				SpecificTabFragment.class,
				bundle);

		androidx.appcompat.app.ActionBar.Tab startTab = getSupportActionBar().newTab();
		startTab.setText("Start");
		pagerAdapter.addTab(
				startTab,
				StartStopListFragment.class,
				bundle);

		androidx.appcompat.app.ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		pagerAdapter.addTab(
				notificationsTab,
				NotificationsFragment.class,
				bundle);

		// On a restart, the previously selected tab index stored by onSaveInstanceState is
		// restored. Only a first launch can show the information dialog.
		if (savedInstanceState!=null) {
			try{
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			} catch(Exception e) {}
		} else {
			// The preference stays false until the user ticks the don't-show-again box and presses
			// Continue. Dismissing the dialog in any other way leaves it false, so the dialog
			// appears again next time.
			if (!settings.getBoolean("wolc1_rg4t43ty", false)) {
				AlertDialog.Builder builder = dialogs.createMessageDialog(this, "Information", "The Wake On Lan Client is not really a server, but for easy management we listed it in the servers list. You can specify a mac, ip, etc which will receive the WOL packet when this 'server' has been started.\n\nWhen you start the server it will send the WOL packets and will stop after it's done, so normally you don't see the status 'Running'.");
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean hidebox=dialogs.dontShowAgainBox.isChecked();
						settings.putBoolean("wolc1_rg4t43ty", hidebox);
					}
				}); 
				builder.show();
			}
		}
	}

	/**
	 * The Specific tab holds the MAC, IP or domain, port list, broadcast flag and send-multiple
	 * settings. It validates them, compares them with the stored values, copies them into a
	 * DataSaveServers, and can send a test run.
	 */
	public static class SpecificTabFragment extends Fragment {
		ViewFactory uiFactory=new ViewFactory();
		DataSaveServers servers=null;
		DataSaveServers connectInfo=null;
		DataSaveSettings settings=null;
		ArrayList<DataSaveServersMini> miniServers=null;

		EditText macField, ipField, portField, amountField, timeoutField;
		CheckBox broadcastCheck, sendMultipleCheck;
		LinearLayout sendMultipleLayout;
		TextView logView;
		// unique id of the temporary test server, used to pick its log broadcasts
		String testUniqueId="testwolcewuiothu4";
		Dialog dialog;

		@Override
		public void onDestroy() {
			try { if (testRunner!=null) testRunner.stop(); } catch(Exception e) { }
			try { getActivity().unregisterReceiver(logReceiver); } catch(Exception e) {}
			try { if (dialog!=null) dialog.dismiss(); } catch(Exception e) {}
			super.onDestroy();
		}

		/**
		 * Registers the log receiver before the dialog opens. TestClickListener starts the thread
		 * only after this returns, so log broadcasts from the start of the test are caught. If
		 * registration fails, the later unregister calls throw and are ignored.
		 */
		public void showTestDialog(final Context context) {
			try{
				getActivity().registerReceiver(logReceiver, new IntentFilter(AppInfo.getBroadcastPrefix(getActivity(), "")+".log"));
			} catch(Exception e) {}

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
			builder.setTitle("Wake On LAN Client Test");

			LinearLayout maint=uiFactory.createVerticalLayout(context);
			LinearLayout main=uiFactory.createVerticalLayout(context);
			ScrollView scrollv=uiFactory.createScrollView(context);

			scrollv.addView(main);
			maint.addView(scrollv);

			// The text view is kept in a field so the receiver can add lines to it. The custom
			// text style is applied only when the theme setting is not dark.
			logView=new TextView(context);
			if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark"))
				logView.setTextAppearance(context, R.style.AlertDialogCustom);
			logView.setText("Starting test...");
			main.addView(logView);

			builder.setView(maint);

			// Close and cancel do the same cleanup: stop the test thread, unregister the receiver,
			// and dismiss the dialog. Each step has its own try, so one failure does not skip the
			// others.
			builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					try { testRunner.stop(); } catch(Exception e) { }
					try { getActivity().unregisterReceiver(logReceiver); } catch(Exception e) {}
					try{dialog.dismiss();} catch(Exception e) {}
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					try { testRunner.stop(); } catch(Exception e) { }
					try { getActivity().unregisterReceiver(logReceiver); } catch(Exception e) {}
					try{dialog.dismiss();} catch(Exception e) {}
				}
			});
			dialog=builder.show();
		}
		
		/**
		 * Accepts only broadcasts whose server_uniqueid equals testUniqueId, so logs from other
		 * running servers do not appear in the test dialog. A missing id throws inside the try and
		 * drops the broadcast.
		 */
		private BroadcastReceiver logReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					if (!intent.getStringExtra("server_uniqueid").equals(testUniqueId))
						return;

					long timestamp_millisec=0;
					try{
						timestamp_millisec=intent.getLongExtra("time", 0);
					} catch(Exception e) {}

					String server_uniqueid=intent.getStringExtra("server_uniqueid");
					String server_name=intent.getStringExtra("server_name");
					String connection_ip=intent.getStringExtra("connection_ip");
					String message=intent.getStringExtra("data_message");

					// The pattern uses HH, a 24-hour clock. A missing time
					// extra gives 0, which formats as the epoch.
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp_millisec);
					String previous=logView.getText().toString();

					// New lines go on top. With an empty connection_ip the line reads "time [TEST
					// WOL] - message". Otherwise the IP comes between the name and the message. A
					// null connection_ip throws and the line is dropped.
					if (connection_ip.equals(""))
						logView.setText(time+" ["+server_name+"] - "+message+"\n"+previous);
					else
						logView.setText(time+" ["+server_name+"] - "+connection_ip+" - "+message+"\n"+previous);
				} catch(Exception e) {}
			}
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try{
				if (getArguments()!=null) {
					miniServers=((ArrayList<DataSaveServersMini>)getArguments().getSerializable("_DataSaveServersMini_Array"));
					connectInfo=(DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
					servers=(DataSaveServers)getArguments().getSerializable("_DataSaveServers");
					settings=(DataSaveSettings)getArguments().getSerializable("_DataSaveSettings");
				}
			} catch(Exception e) {}

			if (servers==null)
				servers=new DataSaveServers();
			if (settings==null)
				settings=new DataSaveSettings();
			if (miniServers==null)
				miniServers=new ArrayList<DataSaveServersMini>();
		}

		/**
		 * Returns true and shows one alert for the first problem found. The order is: empty MAC,
		 * IP or port, then empty amount or timeout, but those two are checked only while send
		 * multiple is on.
		 */
		public boolean validateSpecific() {
			try {
				if (macField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid MAC on the 'Specific' tab.");
					return true;
				}
				if (ipField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid IP on the 'Specific' tab.");
					return true;
				}
				if (portField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'Specific' tab.");
					return true;
				}

				if (sendMultipleCheck.isChecked() && amountField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid amount on the 'Specific' tab.");
					return true;
				}
				if (sendMultipleCheck.isChecked() && timeoutField.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid timeout on the 'Specific' tab.");
					return true;
				}

				// Text that does not parse as an integer falls back to the stored value, so the
				// range checks below then test the stored number instead.
				int amount=servers._wolc_sendmultiple_amount;
				try{ amount=Integer.parseInt(amountField.getText().toString()); } catch(Exception e) { }
				int timeout=servers._wolc_sendmultiple_timeout;
				try{ timeout=Integer.parseInt(timeoutField.getText().toString()); } catch(Exception e) { }

				// These ranges are narrower than the 0 to 999999 the number fields allow, and they
				// apply only while send multiple is ticked.
				if (sendMultipleCheck.isChecked() && (amount>10 || amount<0)) {
					NetworkUtils.showAlert(getActivity(), "Error", "The amount of packages needs to between 0-10 on the 'Specific' tab.");
					return true;
				}
				if (sendMultipleCheck.isChecked() && (timeout>2000 || timeout<0)) {
					NetworkUtils.showAlert(getActivity(), "Error", "The timeout needs to between 0-2000 on the 'Specific' tab.");
					return true;
				}
				
				// check for port
				int counter=0;
				for (String current: portField.getText().toString().trim().split("\\;")) {
					if (current.contains("-")) {
						String[] split_ports=current.split("\\-");
						int range_start=0;
						int range_end=0;
						
						try{ range_start=Integer.parseInt(split_ports[0]); } catch(Exception e) { }
						try{ range_end=Integer.parseInt(split_ports[1]); } catch(Exception e) { }
						
						counter=counter+Math.abs(range_end-range_start)+1;
					} else {
						counter=counter+1;
					}
				}
				if (counter>20) {
					NetworkUtils.showAlert(getActivity(), "Error", "The amount of ports given should be below 20 on the 'Specific' tab.");
					return true;
				}
			} catch (Exception e) {
				 NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: " + e.getMessage());
				return true;
			}

			return false;
		}
		
		/**
		 * Compares each trimmed field with the stored value. An amount or timeout that does not
		 * parse falls back to the stored number, so it never counts as a change. Any exception,
		 * for example before the views exist, makes the method report no changes.
		 */
		public boolean hasChanges() {
			try {
				int amount=servers._wolc_sendmultiple_amount;
				try{ amount=Integer.parseInt(amountField.getText().toString()); } catch(Exception e) { }
				int timeout=servers._wolc_sendmultiple_timeout;
				try{ timeout=Integer.parseInt(timeoutField.getText().toString()); } catch(Exception e) { }
				
				
				if (!macField.getText().toString().trim().equals(servers.general_mac))
					return true;
				if (!ipField.getText().toString().trim().equals(servers.general_ip))
					return true;
				if (!portField.getText().toString().trim().equals(servers.general_port1_string))
					return true;
				if (broadcastCheck.isChecked()!=servers._wolc_broadcast)
					return true;
				if (sendMultipleCheck.isChecked()!=servers._wolc_sendmultiple)
					return true;
				if (amount!=servers._wolc_sendmultiple_amount)
					return true;
				if (timeout!=servers._wolc_sendmultiple_timeout)
					return true;
			} catch (Exception e) {
			}

			return false;
		}

		/**
		 * The examples match the formats that the port count in validateSpecific understands: a
		 * single port, a list split on semicolons, and a range split on a hyphen.
		 */
		final class HelpClickListener implements View.OnClickListener {
			public void onClick(View v) {
				NetworkUtils.showAlert(getActivity(), "Information", 
						"You can add a single port like this:"+
						"\n\n" +
						"6"+
						"\n\n" +
						"Or add multiple like this:"+
						"\n\n" +
						"6;7"+
						"\n\n" +
						"Or you can add a range like this:"+
						"\n\n" +
						"6-9"
						);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout maint=uiFactory.createVerticalLayout(getActivity());
			ScrollView scrollv=uiFactory.createScrollView(getActivity());
			LinearLayout main=uiFactory.createVerticalLayout(getActivity());
			main.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
			scrollv.addView(main);
			maint.addView(scrollv);
			
			sendMultipleLayout=uiFactory.createVerticalLayout(getActivity());
			
			
			main.addView(uiFactory.createSectionHeader(getActivity(), "Information"));
			
			main.addView(uiFactory.createTextView(getActivity(), "MAC"));
			macField=uiFactory.createEditText(getActivity(), servers.general_mac);
			main.addView(macField);
			main.addView(uiFactory.createSpacer(getActivity()));

			main.addView(uiFactory.createTextView(getActivity(), "IP or domain"));
			ipField=uiFactory.createEditText(getActivity(), servers.general_ip);
			main.addView(ipField);
			main.addView(uiFactory.createSpacer(getActivity()));
			
			main.addView(uiFactory.createTextView(getActivity(), "The port number"));
			portField=uiFactory.createEditText(getActivity(), servers.general_port1_string);
			main.addView(portField);
			Button addValueButton=uiFactory.createWeightedButton(getActivity());
			addValueButton.setText("Help");
			addValueButton.setOnClickListener(new HelpClickListener());
			main.addView(addValueButton);
			main.addView(uiFactory.createSpacer(getActivity()));
			
			broadcastCheck=uiFactory.createCheckBox(getActivity(), "Send also broadcast packet", servers._wolc_broadcast);
			main.addView(broadcastCheck);
			main.addView(uiFactory.createSpacer(getActivity()));
			
			main.addView(uiFactory.createSectionHeader(getActivity(), "Send multiple"));
			sendMultipleCheck=uiFactory.createCheckBox(getActivity(), "Send multiple WOL packets", servers._wolc_sendmultiple);
			main.addView(sendMultipleCheck);
			sendMultipleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						sendMultipleLayout.setVisibility(View.VISIBLE);
					else
						sendMultipleLayout.setVisibility(View.GONE);
				}
			});
			// Sets the starting visibility to match the stored flag. After that, the change
			// listener keeps it in step with the checkbox.
			if (!servers._wolc_sendmultiple)
				sendMultipleLayout.setVisibility(View.GONE);
			main.addView(sendMultipleLayout);
			
			sendMultipleLayout.addView(uiFactory.createSpacer(getActivity()));
			sendMultipleLayout.addView(uiFactory.createTextView(getActivity(), "Amount to send"));
			amountField=uiFactory.createRangeIntEdit(getActivity(), servers._wolc_sendmultiple_amount, 0, 999999);
			sendMultipleLayout.addView(amountField);
			
			sendMultipleLayout.addView(uiFactory.createSpacer(getActivity()));
			sendMultipleLayout.addView(uiFactory.createTextView(getActivity(), "Timeout between (in ms)"));
			timeoutField=uiFactory.createRangeIntEdit(getActivity(), servers._wolc_sendmultiple_timeout, 0, 999999);
			sendMultipleLayout.addView(timeoutField);
			
			Button testButton=uiFactory.createWeightedButton(getActivity());
			testButton.setText("Test");
			testButton.setOnClickListener(new TestClickListener());
			
			// The test button is added only when connectInfo is null.
			if (connectInfo==null) {
				main.addView(uiFactory.createSpacer(getActivity()));
				main.addView(uiFactory.createSectionHeader(getActivity(), "Send test package"));
				main.addView(testButton);
			}
			
			return maint;
		}

		/**
		 * Validation runs first, so a test never starts with an empty MAC, IP or port, or with
		 * out-of-range values. The test uses a separate DataSaveServers so the entry being edited
		 * is not changed by running a test.
		 */
		final class TestClickListener implements View.OnClickListener {
			public void onClick(View v) {
				if (validateSpecific())
					return;

				showTestDialog(getActivity());
				
				DataSaveServers servers = new DataSaveServers();
				servers.general_servertype=SpecificTabFragment.this.servers.general_servertype;
				servers.general_logging="all";
				// The fixed testUniqueId is what the log receiver filters on. The short id and
				// number are drawn from the mini server list.
				servers.general_uniqueid=testUniqueId;
				servers.general_uniqueid_short=DataSaveUtils.generateMiniShortId(SpecificTabFragment.this.miniServers);
				servers.general_uniqueid_number=DataSaveUtils.nextMiniNumber(SpecificTabFragment.this.miniServers);
				servers.general_name="TEST WOL";

				applyTo(servers);

				// The running thread is kept in a field so the dialog's close and cancel handlers
				// can stop it.
				testRunner = new WOLCServerThread(getActivity(), settings, servers);
				testRunner.start();
			}
		}

		WOLCServerThread testRunner=null;

		/**
		 * Writes the tab's current fields into the given object and returns that same object.
		 * Saving uses it on the shared server and the test uses it on a fresh one. If an exception
		 * occurs partway, the fields written before it stay set.
		 */
		public DataSaveServers applyTo(DataSaveServers tempServers) {
			try{
				int amount=servers._wolc_sendmultiple_amount;
				try{ amount=Integer.parseInt(amountField.getText().toString()); } catch(Exception e) { }
				int timeout=servers._wolc_sendmultiple_timeout;
				try{ timeout=Integer.parseInt(timeoutField.getText().toString()); } catch(Exception e) { }
				
				tempServers.general_mac=macField.getText().toString().trim();
				tempServers.general_ip=ipField.getText().toString().trim();
				tempServers.general_port1_string=portField.getText().toString().trim();
				
				tempServers._wolc_broadcast=broadcastCheck.isChecked();
				tempServers._wolc_sendmultiple=sendMultipleCheck.isChecked();
				tempServers._wolc_sendmultiple_amount=amount;
				tempServers._wolc_sendmultiple_timeout=timeout;
			} catch(Exception e) {}
			return tempServers;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 3 is the value onOptionsItemSelected checks to trigger a save.
		MenuItem saveItem=menu.add(Menu.NONE, 3, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save runs only when no tab reports a validation error. Otherwise the activity stays open
		// after the alert.
		if (item.getItemId() == 3) {
			if(!hasValidationErrors()) {
				saveServers();
			}
        } else if (item.getItemId() == android.R.id.home) {
        	closeWithPrompt();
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
			outState.putSerializable("_DataSaveSettings", serverSettings);
		} catch(Exception e) {}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each tab writes its part into the shared servers object in tab order. The creation time is
	 * set only on the first save, when it is still below 1, while the edit time is refreshed every
	 * time. The result code -1 is Activity.RESULT_OK, and the intent carries the server and its
	 * type. Any exception keeps the activity open and shows an alert.
	 */
	public void saveServers() {
		try{
			ServerGeneralFragment generalServerFragment=(ServerGeneralFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 0) );
			SpecificTabFragment specificTabFragment=(SpecificTabFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 1) );
			StartStopListFragment startStopFragment=(StartStopListFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 2) );
			NotificationsFragment notificationsFragment=(NotificationsFragment)getSupportFragmentManager().findFragmentByTag( NetworkUtils.getSwitcherTag( R.id.pager, 3) );

			generalServerFragment.applyFormTo(servers);
			specificTabFragment.applyTo(servers);
			startStopFragment.shareStartStopRules(servers);
			notificationsFragment.attachNotifications(servers);

			if (servers.statistics_created<1)
				servers.statistics_created=new Date().getTime();
			servers.statistics_edited=new Date().getTime();
			
			Intent intent = new Intent();
			intent.putExtra("_DataSaveServers", servers);
			intent.putExtra("_servertype", serverType);
			setResult(RESULT_OK, intent);
			finish();
		} catch(Exception e) {
			 NetworkUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
		}
	}

	/**
	 * Without changes, the activity closes at once as cancelled. With changes, Save still has to
	 * pass validation before it finishes, Disregard closes as cancelled, and cancelling the prompt
	 * leaves the editor open.
	 */
	public void closeWithPrompt() {
		if (hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
			.setTitle("Save")
			.setMessage("Do you want to save or disregard all the made changes and close?")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!hasValidationErrors())
						saveServers();
				}
			})
			.setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_CANCELED, null);
					finish();
				}
			})
			.setCancelable(true)
			.create().show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
}
