/*
 * Configuration screen of providerWidget, opened by the launcher when a widget is added. It lists
 * the local servers of the bound serviceAll, then those of each saved remote connection (downloaded
 * as RemoteControlServersFragment.loadServers downloads them), with a checkbox each (ServerListAdapter in its
 * "viewWidgetConfig" mode); Save writes the widget's entry into the data_widgets preference
 * (appWidgetId#a#key#a#name#a#ids joined by #b#, a remote one as remoteId#rc#serverId) and hands
 * the widget id back to the launcher.
 */
package com.seldetra.serversultimate.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ServerListAdapter;
import com.seldetra.serversultimate.classes.StringIntCallback;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.net.URLEncoder;

/**
 * onCreate sets a canceled result and binds serviceAll; the connection callback builds the list,
 * background downloads append the remote servers, and Save turns the checked rows into one
 * data_widgets entry.
 */
public class viewWidgetConfig extends AppCompatActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launcher passes no id, and onCreate then finishes at
     * once.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    serviceAll service = null;
    ListView listView;
    ServerListAdapter adapter = null;
    /**
     * The adapter's rows: local servers first, then each remote connection's block. Positions in
     * this list are the keys of remoteIds and of adapter.checkedItems.
     */
    ArrayList<DataSaveServers> servers = new ArrayList<DataSaveServers>();
    /** The "remoteId#rc#" of each row that lists a remote connection's server. */
    HashMap<Integer, String> remoteIds = new HashMap<Integer, String>();

    /**
     * Runs on the main thread after bindService, and rebuilds the whole list each time the service
     * connects.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((serviceAll.LocalBinder) binder).getService();
            servers.clear();
            remoteIds.clear();
            // addAll copies the references into this activity's own list, so appending remote rows
            // never changes service.servers.
            servers.addAll(service.servers);
            // The callback does nothing; saveWidget reads the checked rows from
            // adapter.checkedItems instead.
            adapter = new ServerListAdapter(viewWidgetConfig.this, R.layout.widgetconfig_item, servers, "viewWidgetConfig", new StringIntCallback() {
                public void onStringIntEvent(String originalText, int value) { }
            });
            listView.setAdapter(adapter);
            // One thread per saved connection; they can finish in any order, so remote blocks
            // appear in arrival order, but each block's rows are added together on the UI thread.
            for (final DataSaveServers remote : service.remoteServers)
                new Thread(new Runnable() {
                    public void run() { loadRemoteServers(remote); }
                }).start();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Backing out leaves the widget unplaced.
        try { appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); } catch (Exception e) { }
        // Set before the id check, so even the early finish returns a result that carries the id.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Widget");
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityPadding(this) + "Select the servers to start/stop");

        listView = new ListView(this);
        setContentView(listView);

        // Started explicitly so that serviceAll keeps running after onDestroy unbinds; a
        // BIND_AUTO_CREATE binding alone ends with the unbind.
        if (!NetworkUtils.isServiceRunning(this))
            startService(new Intent(this, serviceAll.class));
        bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws when no binding exists, for example after the early finish for an
        // invalid id; the exception is ignored.
        try { unbindService(serviceConnection); } catch (Exception e) { }
        super.onDestroy();
    }

    /** Adds the servers of a saved remote connection, downloaded from its /servers/download/?action=allservers. */
    void loadRemoteServers(final DataSaveServers remote) {
        // Username and password are URL-encoded into the query. Any failure, such as no connection
        // or an answer of the wrong type, is swallowed, so that connection adds no rows.
        try (InputStream raw = new URL("http://" + remote.general_ip + ":" + remote.general_port1 + "/servers/download/?action=allservers&username=" + URLEncoder.encode(remote.general_username, "UTF-8") + "&password=" + URLEncoder.encode(remote.general_password, "UTF-8") + "&conntype=app").openStream()) {
            final ArrayList<DataSaveServers> list = (ArrayList<DataSaveServers>) new DataSaveUtils.AppDataInputStream(raw).readObject();
            runOnUiThread(new Runnable() {
                public void run() {
                    for (DataSaveServers item : list) {
                        // The key is servers.size() before the add, which is the index the item
                        // gets; for example, with 3 local servers the first remote row is 3.
                        remoteIds.put(servers.size(), remote.general_uniqueid + "#rc#");
                        // For example, "Web" from a connection named "Office" becomes "Web
                        // (Office)", and that text is what saveWidget puts into the widget's name.
                        item.general_name = item.general_name + " (" + remote.general_name + ")";
                        servers.add(item);
                    }
                    // adapter is non-null here because onServiceConnected sets it before it starts
                    // any download thread.
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) { }
    }

    /** Writes the widget's entry for the checked servers, all of one device; false when none is checked. */
    boolean saveWidget() {
        String ids = "";
        String name = "";
        // Starts true and is ANDed with each checked row, so the widget first shows started only
        // if every chosen server reports general_is_started.
        boolean started = true;
        // The prefix of the first checked row ("" for local); a later row with a different prefix
        // aborts the save.
        String device = null;
        if (adapter != null)
            for (int position : adapter.checkedItems.keySet()) {
                // Local rows have no remoteIds entry, so their prefix is "".
                String rc = remoteIds.containsKey(position) ? remoteIds.get(position) : "";
                if (device != null && !device.equals(rc)) {
                    NetworkUtils.showAlert(this, "Error", "Select the servers of one device only.");
                    return false;
                }
                device = rc;
                // For example, local a1 and b2 give "a1#b#b2#b#", and server s3 of connection r9
                // gives "r9#rc#s3#b#".
                ids = ids + rc + servers.get(position).general_uniqueid + "#b#";
                name = name + (name.equals("") ? "" : ", ") + servers.get(position).general_name;
                started &= servers.get(position).general_is_started;
            }
        // ids stays empty when no row is checked, and also when adapter is still null because the
        // service has not connected yet.
        if (ids.equals("")) {
            NetworkUtils.showAlert(this, "Error", "Select at least one server.");
            return false;
        }

        // The old entry for this widget id is dropped first, so saving again leaves one entry
        // instead of two.
        providerWidget.removeEntry(this, appWidgetId);
        PrefsStore prefs = new PrefsStore(this);
        // Stored as the entry's second field; providerWidget.updateWidgetState updates a remote
        // widget only when the key it receives matches this one.
        String key = NetworkUtils.randomAlphaNumeric(21);
        // Appends the entry with a trailing #XX#, for example "42#a#KEY#a#Web,
        // FTP#a#a1#b#b2#b##XX#".
        prefs.putString("data_widgets", prefs.getString("data_widgets", "") + appWidgetId + "#a#" + key + "#a#" + name + "#a#" + ids + "#XX#");

        // Draws the widget at once with the state computed above, before serviceAll reports
        // anything.
        providerWidget.updateWidget(this, appWidgetId, name, started);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark);
        androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            if (saveWidget()) {
                // The launcher places the widget only with RESULT_OK and the id, and this is set
                // only after saveWidget succeeds.
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
