/*
 * Hosts one main section full screen on a one-pane (phone) layout. MainFragment, ServersFragment
 * and SimpleServersFragment start it with the section tag, the URL data and, for a per-server log,
 * the server record. It places the fragment that MainFragment.selectTab would put into
 * fragment_right into android.R.id.content under that tag; each section sets its own title.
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
import com.seldetra.serversultimate.store.AppInfo;

public class viewStart2 extends AppCompatActivity {

    String urlData = "";
    String startWhat = "";
    /**
     * Optional server record from the '_DataSaveServers' extra. Only the log section receives it;
     * null shows the log of all servers.
     */
    DataSaveServers servers = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras()!=null) {
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
                startWhat = getIntent().getExtras().getString("_start_what");
                urlData = getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception p) {

        }

        if (startWhat==null)
            startWhat = "";

        if (urlData==null)
            urlData = "";

        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + AppInfo.getAppLabel(this, "current"));

        // A recreated activity gets its section back from the fragment manager.
        if (savedInstanceState!=null)
            return;

        Fragment fragment = MainFragment.newSection(startWhat, urlData, servers);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment, startWhat);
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

}
