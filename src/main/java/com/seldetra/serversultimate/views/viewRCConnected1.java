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
         * keys that b(Bundle) reads back, then passes it to m.
         */
        static RemoteControlListFragment newInstance(int num, String urlData, DataSaveServers connectInfo) {
            RemoteControlListFragment f = new RemoteControlListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("tab", num);
            args.putString("_url_data_string", urlData);
            args.putSerializable("_DataSaveServersConnectInfo", connectInfo);
            f.m(args);

            return f;
        }

        @Override
        public void Q() {
            super.Q();
        }

        @Override
        public void b(Bundle savedInstanceState) {
            super.b(savedInstanceState);

            // A failure reading the bundle from k() is swallowed and leaves the field defaults.
            // The null checks below then give connectInfo and urlData usable values.
            try {
                if (k()!=null) {
                    selectedIndex = k().getInt("tab");
                    connectInfo = (DataSaveServers) k().getSerializable("_DataSaveServersConnectInfo");
                    urlData = k().getString("_url_data_string");
                }
            } catch (Exception p) {

            }

            if (connectInfo == null)
                connectInfo = new DataSaveServers();

            if (urlData == null)
                urlData = "";

            a("Loading...");

            ((AppCompatActivity)f()).k().b(ThemeUtils.getFragmentGap(this) + "Remote Control");
            ((AppCompatActivity)f()).k().a(ThemeUtils.getFragmentPadding(this) + connectInfo.general_name);


            // The list is cleared first so that a repeated call does not add the four rows a
            // second time.
            items.clear();


            int color = ThemeUtils.getPrimaryColor(f());
            items.add(new DataOther("Servers", "View all servers and their status.", "rcserver", R.drawable.icon1_cloud_white , color));
            items.add(new DataOther("Log", "Extensive logging data for all the servers.", "rclog", R.drawable.icon1_menu1_white , color));
            items.add(new DataOther("Information", "General and network information from your remote device.", "rcinformation", R.drawable.icon1_eye_white , color));
            items.add(new DataOther("Settings", "General settings for the app.", "rcsettings", R.drawable.icon1_settings_white , color));


            OtherListAdapter mAdapter = new OtherListAdapter(f(), R.layout.list_item1_activated, items);
            a(mAdapter);




            // Each tag a row can open is looked up as a fragment. Any match on which H() returns
            // true is passed to b in its own transaction before a panel is chosen below.
            for (DataOther item : items) {
                Fragment dd1 = f().g().a(item._start_tag1);
                if (dd1!=null)
                    if (dd1.H()) {

                        FragmentTransaction transaction = f().g().a();
                        transaction.b(dd1);
                        transaction.a();


                    }
            }



            // Only a layout with fragment_right gets single choice mode and an automatic
            // selection; for example, tab 2 opens the Information panel. A one-pane layout waits
            // for a tap, because selectItem would otherwise start a new activity at once.
            if (f().findViewById(R.id.fragment_right) != null) {
                m0().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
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

            if (f().findViewById(R.id.fragment_right) == null) {
                Intent x = new Intent(f(), viewRCConnected2.class);
                x.putExtra("_start_what", item._start_tag1);
                x.putExtra("_DataSaveServersConnectInfo", connectInfo);
                x.putExtra("_url_data_string", urlData);
                a(x);
            } else {
                m0().setItemChecked(index, true);

                Fragment dd1 = f().g().a(item._start_tag1);
                if (dd1 != null)
                    if (dd1.H()) {

                        FragmentTransaction transaction = f().g().a();
                        transaction.b(dd1);
                        transaction.a();

                    }

                FragmentTransaction transaction = f().g().a();

                Fragment ff = null;
                // Maps the row tag to a panel. The log panel receives null for its server record,
                // which matches viewRCConnected2, because this class never sends
                // '_DataSaveServers'.
                if (item._start_tag1.equals("rcserver")) {
                    ff = ServersFragment2.newInstance(urlData, connectInfo);
                } else if (item._start_tag1.equals("rclog")) {
                    ff = LogFragment2.newInstance(urlData, null, connectInfo);
                } else if (item._start_tag1.equals("rcinformation")) {
                    ff = ServerInfoFragment.newInstance(urlData, connectInfo);
                } else if (item._start_tag1.equals("rcsettings")) {
                    ff = RemoteSettingsFragment.newInstance(urlData, connectInfo);
                } else {
                    ff = ServersFragment2.newInstance(urlData, connectInfo);
                }

                // The new panel is registered under the row's tag, which is the tag that the
                // lookups above find on the next selection.
                transaction.b(R.id.fragment_right, ff, item._start_tag1);


                transaction.a();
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


        k().g(true);
        k().b(AppInfo.getActionBarBackground("current"));
        k().f(true);
        k().b(ThemeUtils.getActivityGap(this) + "Remote Control");
        k().a(ThemeUtils.getActivityPadding(this) + connectInfo.general_name);


        setContentView(R.layout.start_panels);


        // Only a recreated activity restores the row; a fresh launch starts at row 0.
        if (savedInstanceState!=null) {
            try {
                tab = savedInstanceState.getInt("tab");
            } catch (Exception p) {

            }
        }


        FragmentTransaction transaction = g().a();

        Fragment ff = RemoteControlListFragment.newInstance(tab, urlData, connectInfo);

        // The list fragment is registered under 'Remote Control Saved', the tag that
        // onSaveInstanceState looks up.
        transaction.b(R.id.fragment_left, ff, "Remote Control Saved");


        transaction.a();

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
            // Looks up the fragment under that tag as a MainFragment and saves its selectedTab.
            // Any exception is swallowed, in which case no 'tab' is written and onCreate falls
            // back to 0.
            MainFragment f = (MainFragment)g().a("Remote Control Saved");
            if (f!=null)
                outState.putInt("tab", f.selectedTab);
        } catch (Exception k) {

        }

        super.onSaveInstanceState(outState);
    }

}
