/*
 * Hosts one remote-control panel full screen. It reads the start tag, URL data, connection record
 * and an optional server record from the intent, and titles the action bar with the connection
 * name. It then places the panel chosen by the tag into android.R.id.content under that tag, using
 * the same tag-to-panel mapping as viewRCConnected1.selectItem.
 */
package com.seldetra.serversultimate.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

public class viewRCConnected2 extends AppCompatActivity {

    String urlData = "";
    String startWhat = "";
    DataSaveServers connectInfo = null;
    /**
     * Optional server record from the '_DataSaveServers' extra. Only the log panel receives it,
     * and it stays null when the extra is absent.
     */
    DataSaveServers servers = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Missing extras or failed casts are ignored by the empty catch and leave the field
        // defaults in place.
        try {
            if (getIntent().getExtras()!=null) {
                connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                startWhat = getIntent().getExtras().getString("_start_what");
                urlData = getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception p) {

        }

        // Missing strings become empty so that equals can be called on startWhat and the panels
        // never receive null URL data.
        if (startWhat==null)
            startWhat = "";

        if (urlData==null)
            urlData = "";

        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Remote Control");
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityPadding(this) + connectInfo.general_name);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment ff = null;
        // For example, an intent without '_start_what' leaves startWhat empty, which falls through
        // to the last branch and shows the servers panel.
        if (startWhat.equals("rcserver")) {
            ff = RemoteControlServersFragment.newInstance(urlData, connectInfo);
        } else if (startWhat.equals("rclog")) {
            ff = RemoteControlLogFragment.newInstance(urlData, servers, connectInfo);
        } else if (startWhat.equals("rcinformation")) {
            ff = ServerInfoFragment.newInstance(urlData, connectInfo);
        } else if (startWhat.equals("rcsettings")) {
            ff = RemoteSettingsFragment.newInstance(urlData, connectInfo);
        } else {
            ff = RemoteControlServersFragment.newInstance(urlData, connectInfo);
        }

        transaction.replace(android.R.id.content , ff, startWhat);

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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
