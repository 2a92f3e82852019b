/*
 * Shows the remote-control menu for one connected device. The activity reads the connection record
 * and URL data from its intent, sets the action bar, inflates start_panels and puts a
 * RemoteControlListFragment into fragment_left. The fragment lists four fixed sections, each with
 * a start tag. Choosing one opens the matching panel in fragment_right when the layout has that
 * container. Otherwise it starts viewRCConnected2 with the tag, the connection record and the URL
 * data as extras.
 */
package com.seldetra.serversultimate.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.classes.OtherListAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class viewRCConnected1 extends AppCompatActivity {

    /**
     * Row to select when the two-pane layout starts. It is restored from the saved 'tab' value,
     * defaults to 0 and is handed to the list fragment as its 'tab' argument.
     */
    int tab = 0;
    String urlData = "";
    /**
     * Connection record for the remote device. It is replaced by an empty DataSaveServers when the
     * intent has none, so the subtitle can always read general_name.
     */
    DataSaveServers connectInfo = null;

    public static class RemoteControlListFragment extends ListFragment {

        /**
         * Rows in display order. The list position given to selectItem indexes this list directly,
         * so row 0 is Servers and row 3 is Settings.
         */
        ArrayList<DataOther> items = new ArrayList<DataOther>();
        public int selectedIndex = 0;
        String urlData = "";
        DataSaveServers connectInfo = null;

        /**
         * Packs the start row, URL data and connection record into a Bundle under the same three
         * keys that onActivityCreated reads back, then passes it to setArguments.
         */
        static RemoteControlListFragment newInstance(int num, String urlData, DataSaveServers connectInfo) {
            RemoteControlListFragment f = new RemoteControlListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("tab", num);
            args.putString("_url_data_string", urlData);
            args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A failure reading the bundle from getArguments() is swallowed and leaves the field defaults.
            // The null checks below then give connectInfo and urlData usable values.
            try {
                if (getArguments()!=null) {
                    selectedIndex = getArguments().getInt("tab");
                    connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                    urlData = getArguments().getString("_url_data_string");
                }
            } catch (Exception p) {

            }

            if (connectInfo == null)
                connectInfo = new DataSaveServers();

            if (urlData == null)
                urlData = "";

            setEmptyText("Loading...");

            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Remote Control");
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(ThemeUtils.getFragmentPadding(this) + connectInfo.general_name);


            // The list is cleared first so that a repeated call does not add the four rows a
            // second time.
            items.clear();


            int color = ThemeUtils.getPrimaryColor(getActivity());
            items.add(new DataOther("Servers", "View all servers and their status.", "rcserver", R.drawable.icon1_cloud_white , color));
            items.add(new DataOther("Log", "Extensive logging data for all the servers.", "rclog", R.drawable.icon1_menu1_white , color));
            items.add(new DataOther("Information", "General and network information from your remote device.", "rcinformation", R.drawable.icon1_eye_white , color));
            items.add(new DataOther("Settings", "General settings for the app.", "rcsettings", R.drawable.icon1_settings_white , color));


            OtherListAdapter mAdapter = new OtherListAdapter(getActivity(), R.layout.list_item1_activated, items);
            setListAdapter(mAdapter);




            // Each tag a row can open is looked up as a fragment. Any match on which isAdded() returns
            // true is passed to remove in its own transaction before a panel is chosen below.
            for (DataOther item : items) {
                Fragment existing = getActivity().getSupportFragmentManager().findFragmentByTag(item._start_tag1);
                if (existing!=null)
                    if (existing.isAdded()) {

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(existing);
                        transaction.commit();


                    }
            }



            // Only a layout with fragment_right gets single choice mode and an automatic
            // selection; for example, tab 2 opens the Information panel. A one-pane layout waits
            // for a tap, because selectItem would otherwise start a new activity at once.
            if (getActivity().findViewById(R.id.fragment_right) != null) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                selectItem(selectedIndex);
            }

        }

        /**
         * Records the row, then either launches viewRCConnected2 with the row's tag or fills
         * fragment_right in place. index must be 0 to 3, since items.get throws for anything else.
         */
        public void selectItem(int index) {
            selectedIndex = index;
            final DataOther item = items.get(index);

            if (getActivity().findViewById(R.id.fragment_right) == null) {
                Intent x = new Intent(getActivity(), viewRCConnected2.class);
                x.putExtra("_start_what", item._start_tag1);
                x.putExtra("_DataSaveServersConnectInfo", connectInfo);
                x.putExtra("_url_data_string", urlData);
                startActivity(x);
            } else {
                getListView().setItemChecked(index, true);

                Fragment existing = getActivity().getSupportFragmentManager().findFragmentByTag(item._start_tag1);
                if (existing != null)
                    if (existing.isAdded()) {

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.remove(existing);
                        transaction.commit();

                    }

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                Fragment ff = null;
                // Maps the row tag to a panel. The log panel receives null for its server record,
                // which matches viewRCConnected2, because this class never sends
                // '_DataSaveServers'.
                if (item._start_tag1.equals("rcserver")) {
                    ff = RemoteControlServersFragment.newInstance(urlData, connectInfo);
                } else if (item._start_tag1.equals("rclog")) {
                    ff = RemoteControlLogFragment.newInstance(urlData, null, connectInfo);
                } else if (item._start_tag1.equals("rcinformation")) {
                    ff = ServerInfoFragment.newInstance(urlData, connectInfo);
                } else if (item._start_tag1.equals("rcsettings")) {
                    ff = RemoteSettingsFragment.newInstance(urlData, connectInfo);
                } else {
                    ff = RemoteControlServersFragment.newInstance(urlData, connectInfo);
                }

                // The new panel is registered under the row's tag, which is the tag that the
                // lookups above find on the next selection.
                transaction.replace(R.id.fragment_right, ff, item._start_tag1);


                transaction.commit();
            }

        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {

            selectItem(position);

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);


        try {
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                urlData = getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception p) {

        }

        if (connectInfo==null)
            connectInfo = new DataSaveServers();

        if (urlData==null)
            urlData = "";


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(AppInfo.getActionBarBackground("current"));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Remote Control");
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityPadding(this) + connectInfo.general_name);


        setContentView(R.layout.start_panels);


        // Only a recreated activity restores the row; a fresh launch starts at row 0.
        if (savedInstanceState!=null) {
            try {
                tab = savedInstanceState.getInt("tab");
            } catch (Exception p) {

            }
        }


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment ff = RemoteControlListFragment.newInstance(tab, urlData, connectInfo);

        // The list fragment is registered under 'Remote Control Saved', the tag that
        // onSaveInstanceState looks up.
        transaction.replace(R.id.fragment_left, ff, "Remote Control Saved");


        transaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Looks up the fragment under that tag as a RemoteControlListFragment and saves its
            // selectedIndex.
            // Any exception is swallowed, in which case no 'tab' is written and onCreate falls
            // back to 0.
            RemoteControlListFragment f = (RemoteControlListFragment)getSupportFragmentManager().findFragmentByTag("Remote Control Saved");
            if (f!=null)
                outState.putInt("tab", f.selectedIndex);
        } catch (Exception k) {

        }

        super.onSaveInstanceState(outState);
    }

}
