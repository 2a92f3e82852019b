/*
 * Builds the start menu of app sections, keeps the running-count text set through getSupportActionBar().setSubtitle in step
 * with how many servers the bound serviceAll holds, and routes a chosen entry either to a new
 * activity or into the fragment_right container when that view exists. Setup in onActivityCreated starts the
 * service if needed, registers statusReceiver and binds through serviceConnection. Once connected,
 * the service reference feeds the count text, the password prompt and the exit path.
 * statusReceiver, onResume and onServiceConnected all write the same text from service.runners. onDestroy and onPause
 * release the binding, and onDestroy also drops the receiver, each inside its own try block.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.OtherListAdapter;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.viewStart1;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class MainFragment extends ListFragment {

	/**
	 * Created in onActivityCreated and used there for the launch counter, the generated id and the apphacked flag.
	 */
	PrefsStore prefs;
    EditText passwordInput;
    ViewFactory inputFactory = new ViewFactory();

    /**
     * Passed unchanged to every section fragment and to the viewStart2 intent.
     */
    String urlData = "";

    /**
     * List position equals the index used by selectTab and onListItemClick, so the order in which
     * onActivityCreated adds entries decides what each row opens.
     */
    ArrayList<DataOther> menuItems = new ArrayList<DataOther>();
	private BroadcastReceiver statusReceiver;
	/**
	 * Stays null until onServiceConnected assigns it and is reset by onServiceDisconnected, so
	 * every reader either checks for null or runs inside a try block.
	 */
	serviceAll service = null;
    /**
     * Starts at 0, is read from the "tab" bundle entry in onActivityCreated and is overwritten by every selectTab
     * call, including the Exit entry.
     */
    public int selectedTab = 0;

	public static MainFragment newInstance(int selectedTab) {
        MainFragment f = new MainFragment();

        // Supply the tab index as an argument.
        Bundle args = new Bundle();
        // onActivityCreated reads this back with getInt("tab") from getArguments().
        args.putInt("tab", selectedTab);

        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onDestroy() {		
		// Each release has its own try, so a receiver that was never registered does not stop the
		// unbind that follows.
		try { getActivity().unregisterReceiver(statusReceiver); } catch (Exception | Error e) { }
		try { getActivity().unbindService(serviceConnection); } catch (Exception | Error e) { }
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the binding is released here; the receiver stays registered until onDestroy.
		try { getActivity().unbindService(serviceConnection); } catch (Exception | Error e) { }
		service = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
            // Restarts the service if NetworkUtils reports it stopped. It then either refreshes
            // the text from the existing reference or binds to get one, in which case
            // onServiceConnected updates the text.
            if (!NetworkUtils.isServiceRunning(getActivity())) { try { getActivity().startService(new Intent(getActivity(), serviceAll.class)); } catch (Exception | Error e) {} }
            if (service != null) {
                // With 0 runners the text is cleared by passing null; with 3 it becomes the
                // padding prefix followed by "3 running...".
                if (service.runners.size() == 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + service.runners.size() + " running...");
                }
            } else {
                try { getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch (Exception | Error e) {}
            }
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The service is started, not only bound, so it keeps running after this fragment unbinds
        // in onPause or onDestroy.
        if (!NetworkUtils.isServiceRunning(getActivity())) { getActivity().startService(new Intent(getActivity(), serviceAll.class)); }

		prefs = new PrefsStore(getActivity());

        try {
            // Falls back to tab 0 when no bundle was supplied or reading it fails.
            if (getArguments() != null) { selectedTab = getArguments().getInt("tab"); }
        } catch (Exception e) {}
			
		setHasOptionsMenu(true);
		// Both placeholders stay until the adapter is set below and the service connection
		// replaces the count text.
		setEmptyText("Loading...");
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + AppInfo.getSetting(getActivity(), "current"));
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + "loading...");

		// Cleared first so a repeated onActivityCreated does not append a second copy. Each entry's third argument
		// is its tag, used both as the fragment tag and as the _start_what extra. Exit gets a
		// fixed color instead of the theme primary.
		menuItems.clear();
        int primaryColor = ThemeUtils.getPrimaryColor(getActivity());
        menuItems.add(new DataOther("Simple", "Start / stop servers really easy and fast!", "simple", R.drawable.icon1_simple_white, primaryColor));
        menuItems.add(new DataOther("Servers", "Advanced add or view servers and their status.", "servers", R.drawable.icon1_cloud_white, primaryColor));
        menuItems.add(new DataOther("Log", "Extensive logging data for all the servers.", "log", R.drawable.icon1_menu1_white, primaryColor));
        menuItems.add(new DataOther("Information", "General and network information from your device.", "information", R.drawable.icon1_eye_white, primaryColor));
        menuItems.add(new DataOther("Tools", "Handy network tools.", "tools", R.drawable.icon1_toolbox_white, primaryColor));
        menuItems.add(new DataOther("Settings", "General settings for the app.", "settings", R.drawable.icon1_settings_white, primaryColor));
        menuItems.add(new DataOther("Help", "Read howto's and more.", "help", R.drawable.icon1_questionmark_white, primaryColor));
        menuItems.add(new DataOther("About", "Information over this app.", "about", R.drawable.icon1_mark1_white, primaryColor));
        menuItems.add(new DataOther("Exit", "Completely exit the app and service.", "exit",  R.drawable.icon1_power_white, 0xFFE20E37));
        /* refresh the view */
		setListAdapter(new OtherListAdapter(getActivity(), R.layout.list_item1_activated, menuItems));
		
		// The action is the app's intent prefix plus ".status". A failure is ignored, leaving the
		// receiver unregistered.
		try { getActivity().registerReceiver(statusReceiver, new IntentFilter(AppInfo.getIntentPrefix(getActivity(), "") + ".status")); } catch (Exception e) { }

        // Binding only when no reference exists avoids a second bind; otherwise the text is
        // refreshed directly.
        if (service == null) {
            try { getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch (Exception | Error e) { }
        } else {
            try {
                if (service.runners.size() == 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + service.runners.size() + " running...");
                }
            } catch (Exception e) { }
        }

		// For each entry's tag, any fragment found under it for which isAdded() is true is removed in
		// its own transaction, so none remains before selectTab adds a fresh one.
		for (int i = 0; i < menuItems.size(); i++) {
			Fragment fragmentStart1 = getActivity().getSupportFragmentManager().findFragmentByTag(menuItems.get(i)._start_tag1);
			if (fragmentStart1 != null && fragmentStart1.isAdded()) {
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragmentStart1);
				fragmentTransaction.commit();
			}
		}
	
		getListView().setDividerHeight(0);
		getListView().setDivider(null);

        // When fragment_right is present, rows stay checked in single-choice mode and the stored
        // tab opens at once; without it nothing opens until a click.
        if (getActivity().findViewById(R.id.fragment_right) != null) {
            getListView().setSelector(new StateListDrawable());
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            selectTab(selectedTab);
        }

        // Counts launches only on a fresh creation, not on a restore with saved state.
        if (savedInstanceState == null) {
            try { prefs.putInt("started_app", prefs.getInt("started_app", 0) + 1); } catch (Exception e) { }
        }

        try {
            // Generated once: when no id is stored, a random 21-character alphanumeric string is
            // saved and reused afterwards.
            if (prefs.getString("unique_id_gen", "").equals(""))
            { String uid = NetworkUtils.randomAlphaNumeric(21); prefs.putString("unique_id_gen", uid); }
        } catch (Exception e) { }

        try {
            getActivity().runOnUiThread(new Runnable() { public void run() {
                // When the apphacked preference is true, the same shutdown as the Exit dialog runs
                // without asking: stop servers, save, stop the service, release the receiver and
                // binding, then finish.
                if (prefs.getBoolean("apphacked", false)) {
                    try { Toast.makeText(getActivity(), "Closing...", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
                    try { service.stopServers(null); } catch (Exception e) {  }
                    try { service.saveData(); } catch (Exception e) { }
                    try { getActivity().stopService(new Intent(getActivity(), serviceAll.class)); } catch (Exception e) { }
                    try { getActivity().unregisterReceiver(statusReceiver); } catch (Exception e) { }
                    try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
                    try { getActivity().finish(); } catch (Exception e) { }
                }
            } });
        } catch (Exception e) { }
	}

    /**
     * Has three outcomes: the exit tag opens a confirm dialog, no fragment_right starts
     * viewStart2, and otherwise the entry's fragment goes into fragment_right.
     */
    public void selectTab(int position) {
        selectedTab = position;

        // position must be a valid index into menuItems, or get throws.
        DataOther dOM_sel = menuItems.get(position);
        if (dOM_sel._start_tag1.equals("exit")) {
            new AlertDialog.Builder(getActivity())
                .setTitle("Exit")
                .setMessage("When exiting the app like this the service will be stopped, including all running servers. If you want to keep the app running in the background use the back key on the start screen.")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int arg1) {
                    try { Toast.makeText(getActivity(), "Closing...", Toast.LENGTH_SHORT).show(); } catch (Exception e) { }
                    // Servers are stopped and data saved while the bound service is still
                    // reachable, before the service is stopped and the binding dropped. If
                    // stopServers or saveData throws, the remaining steps, finish included, are
                    // skipped.
                    try {
                        if (service != null) {
                            service.stopServers(null);
                            service.saveData();
                        }
                        try { getActivity().stopService(new Intent(getActivity(), serviceAll.class)); } catch (Exception e) { }
                        try { getActivity().unregisterReceiver(statusReceiver); } catch (Exception e) { }
                        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
                        getActivity().finish();
                    } catch (Exception e) { }
                } })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int arg1) {} })
                .setCancelable(true)
                .create()  // create the object
                .show();   // display the dialog
        } else if (getActivity().findViewById(R.id.fragment_right) == null) {
            // The section tag and urlData travel as extras, so viewStart2 receives the same choice
            // this pane would have shown.
            Intent intent = new Intent(getActivity(), viewStart2.class);
            intent.putExtra("_start_what", dOM_sel._start_tag1);
            intent.putExtra("_url_data_string", urlData);
            startActivity(intent);
        } else {
            // Checks the row so single-choice mode shows which section is open.
            getListView().setItemChecked(position, true);

            // An existing fragment under this tag for which isAdded() is true is removed in its own
            // transaction before the new one is put in place.
            Fragment fragmentStart1 = getActivity().getSupportFragmentManager().findFragmentByTag(dOM_sel._start_tag1);
            if (fragmentStart1 != null && fragmentStart1.isAdded()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragmentStart1);
                fragmentTransaction.commit();
            }

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment f = newSection(dOM_sel._start_tag1, urlData, null);

            // Passing the entry's tag is what lets the lookups by tag here and in onActivityCreated find this
            // fragment later.
            fragmentTransaction.replace(R.id.fragment_right, f, dOM_sel._start_tag1);
            fragmentTransaction.commit();
        }
    }

    /**
     * Maps each section tag to its fragment, here and in viewStart2; an unknown tag falls back to
     * ServersFragment, and LogFragment gets server (null for the log of every server).
     */
    static Fragment newSection(String tag, String urlData, DataSaveServers server) {
        return tag.equals("simple") ? SimpleServersFragment.newInstance(urlData) :
                tag.equals("servers") ? ServersFragment.newInstance(urlData) :
                tag.equals("about") ? AboutFragment.newInstance(urlData) :
                tag.equals("log") ? LogFragment.newInstance(urlData, server) :
                tag.equals("information") ? ServerInfoFragment.newInstance(urlData, null) :
                tag.equals("tools") ? ToolsFragment.newInstance(urlData) :
                tag.equals("settings") ? ServerSettingsFragment.newInstance(urlData) :
                tag.equals("help") ? HelpFragment.newInstance(urlData) :
                tag.equals("exit") ? ServerInfoFragment.newInstance(urlData, null) :
                ServersFragment.newInstance(urlData);
    }

    /**
     * A non-cancelable prompt checked against service.settings.settings_protect_password. A
     * mismatch opens a fresh dialog, a match just closes it, and Exit finishes getActivity(). passwordInput
     * is replaced on each call, so Apply always reads the newest field.
     */
    public void showPasswordDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Password");
        LinearLayout linearLayout1 = new LinearLayout(getActivity());
        linearLayout1.setOrientation(LinearLayout.VERTICAL);

        passwordInput = inputFactory.createEditText(getActivity(), "");
        // Masks the typed text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        linearLayout1.addView(passwordInput);

        b.setView(linearLayout1);

        b.setPositiveButton("Apply", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
            String value = passwordInput.getText().toString();

            // Exact, case-sensitive comparison. It reads service, which onServiceConnected sets
            // before opening this dialog.
            if (!value.equals(service.settings.settings_protect_password))
                showPasswordDialog();
        } });

        b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try { getActivity().finish(); } catch (Exception e) { }
            }
        });

        b.setCancelable(false);
        b.show();
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectTab(position);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any existing item with id 2 first, so repeated calls do not add duplicates. If
		// removal fails, it logs and defers to super without adding.
		try { menu.removeItem(2); } catch (Exception e) { Log.e("MainFrag", "err", e); super.onCreateOptionsMenu(menu, inflater); return; }
		try {
			// Added only when consent is enabled, getActivity() is a viewStart1 and it reports that ads can
			// be shown.
			if (AppInfo.isAdsConsentEnabled(getActivity()) && getActivity() instanceof viewStart1 && ((viewStart1)getActivity()).canShowAds()) {
                MenuItem menuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.ads_consent)
                        .setIcon(R.drawable.ic_lock_open_black_24dp)
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                ThemeUtils.tintMenuIconWhite(menuItem);
            }
		} catch (Exception e) { }
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu through onCreateOptionsMenu using the menu inflater of getActivity().
		MenuInflater inflater = ((AppCompatActivity)getActivity()).getMenuInflater();
		onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean isConsentItem;
		try {
			// Id 2 matches the consent item. It is consumed even when getActivity() is not a viewStart1,
			// while all other ids go to super.
			isConsentItem = menuItem.getItemId() == 2;
		} catch (Exception e) {
			isConsentItem = false;
		}
		if (isConsentItem) {
			try {
                if (getActivity() instanceof viewStart1)
				    ((viewStart1)getActivity()).showGdprDialog();
			} catch (Exception e) { }
			return true;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}

    {
        new ServerBrowser();
    }

    /**
     * On connect, stores the service taken from the LocalBinder, sets the count text and opens the
     * password prompt when settings_protect_enable is set.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                service = ((serviceAll.LocalBinder)iBinder).getService();
                int size = service.runners.size();
                try {
                    if (size == 0) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence) null);
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(MainFragment.this) + service.runners.size() + " running...");
                    }
                } catch (Exception e) { }

                if (service.settings.settings_protect_enable) {
                    showPasswordDialog();
                }
            } catch (Exception e){ }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Only clears the reference; the count text keeps its last value.
            service = null;
        }
    };
	
	{
		// Handles each broadcast with the ".status" action registered in onActivityCreated. It waits 100 ms, then
		// writes the same count text as onResume.
		statusReceiver = new BroadcastReceiver() {
		         @Override
		         public void onReceive(Context context, Intent intent) {
		        	 
		        	 try { Thread.sleep(100); } catch (Exception e) { }
		        	 try {
		        		 
		        		 if (service.runners.size() == 0) {
		        			 ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle((CharSequence)null);
		        		 } else {
		        			 ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(MainFragment.this) + service.runners.size() + " running...");
		        		 }

		        	 } catch (Exception e) { }

		         }
		};
	}
}
