/*
 * Shows servers.general_data_other, whose entries mean different things depending on
 * servers.general_servertype (domains, proxies, modules, streams and so on), and lets the user
 * add, edit and remove them through the viewTabOtherPopUp activity. onActivityCreated reads the connection
 * info, server and settings objects from the object returned by getArguments() and picks the empty-list text
 * by server type. Every add or edit is a round trip with request code 19, and onActivityResult
 * puts the returned entry back by unique id. checkRequirements enforces that certain server types
 * have at least one entry, while hasChanges and attachOther hand the result to the owner. Add is
 * recognised by the menu item's title rather than its id.
 */
package com.seldetra.serversultimate.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.OtherServerAdapter;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.Iterator;

public class OtherFragment extends ListFragment {
    ServerBrowser upgradeDialog = new ServerBrowser();

    public OtherFragment() {
        connectInfo = null;
        servers = null;
        settings = null;
        // One request code serves both add and edit; onActivityResult tells them apart only by
        // unique id.
        requestCode = 19;
        changed = false;
        menuItems = new String[]{"Edit", "Remove"};
        selectedPosition = 0;
    }

    DataSaveServers connectInfo;
    /**
     * Public, so other code can read the edited server object directly.
     */
    public DataSaveServers servers;
    DataSaveSettings settings;
    int requestCode;
    boolean changed;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == this.requestCode) {
                // A result code of 0 (RESULT_CANCELED) discards the pop-up's result.
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                DataSaveServersOther dss = (DataSaveServersOther) intent.getSerializableExtra("_DataSaveServersOther");
                if (dss == null) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Something went wrong receiving the data, please try again.");
                    return;
                }
                changed = true;
                // Removing the entry with the same unique id first turns an edit into a
                // replacement; the replaced entry ends up at the end of the list.
                for (Iterator<DataSaveServersOther> iterator = servers.general_data_other.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().general_uniqueid.equals(dss.general_uniqueid))
                        iterator.remove();
                }
                // Null or too-short ids (under 3 characters for the full id, under 2 for the short
                // id) are regenerated from the current list, as is a number of 0.
                if (dss.general_uniqueid == null
                        || dss.general_uniqueid.trim().length() < 3)
                    dss.general_uniqueid = DataSaveUtils.generateOtherId(servers.general_data_other);
                if (dss.general_uniqueid_short == null
                        || dss.general_uniqueid_short.trim().length() < 2)
                    dss.general_uniqueid_short = DataSaveUtils.generateOtherShortId(servers.general_data_other);
                if (dss.general_uniqueid_number == 0)
                    dss.general_uniqueid_number = DataSaveUtils.nextOtherNumber(servers.general_data_other);
                servers.general_data_other.add(dss);
                refreshList();

            }
        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error",
                    "Something went wrong receiving the data, please try again.");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            if (getArguments() != null) {
                this.connectInfo = (DataSaveServers) getArguments().getSerializable(
                        "_DataSaveServersConnectInfo");
                this.servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                this.settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        if (this.servers == null) {
            this.servers = new DataSaveServers();
        }
        if (this.settings == null) {
            this.settings = new DataSaveSettings();
        }
        // The empty-list text depends on general_servertype; a type not listed here gets no call
        // at all. For socks1 the text notes that proxy chaining is off while the list is empty.
        if (servers.general_servertype.equals("email1")) {
            setEmptyText("No domains yet");
        } else if (servers.general_servertype.equals("socks1")) {
            setEmptyText("No proxies yet, so proxy chaining has been disabled");
        } else if (servers.general_servertype.equals("rsync1")) {
            setEmptyText("No modules yet");
        } else if (servers.general_servertype.equals("ogg1")) {
            setEmptyText("No streams yet");
        } else if (servers.general_servertype.equals("git1")) {
            setEmptyText("No repositories yet");
        } else if (servers.general_servertype.equals("icecast1")) {
            setEmptyText("No queues yet");
        } else if (servers.general_servertype.equals("napster1")) {
            setEmptyText("No channels yet");
        } else if (servers.general_servertype.equals("loadbalancer1")) {
            setEmptyText("No servers yet");
        } else if (servers.general_servertype.equals("gopher1")) {
            setEmptyText("No extensions yet");
        } else if (servers.general_servertype.equals("upnpportmapper1")) {
            setEmptyText("No port mappings yet");
        } else if (servers.general_servertype.equals("multicastdns1")) {
            setEmptyText("No properties yet");
        } else if (servers.general_servertype.equals("dhcpnativeipv41")) {
            setEmptyText("No options yet");
        } else if (servers.general_servertype.equals("dnsnative1")) {
            setEmptyText("No hosts yet");
        } else if (servers.general_servertype.equals("webnative1")) {
            setEmptyText("No MIME's yet");
        }
        setHasOptionsMenu(true);
        setListShown(false);
        refreshList();
        // A long click opens the Edit/Remove menu for that row, and a plain click goes straight to
        // editOther.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                showItemMenu(position);
                return true;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                editOther(position);
            }

        });
    }

    int selectedPosition = 0;

    /**
     * Sends the selected entry under "_DataSaveServersOther" together with the context objects; a
     * stale or out-of-range position throws and is reported in a dialog.
     */
    public void editOther(int position) {
        selectedPosition = position;
        try {
            Intent mainIntent;
            mainIntent = new Intent(getActivity(), viewTabOtherPopUp.class);
            mainIntent.putExtra("_DataSaveServersConnectInfo", connectInfo);
            mainIntent.putExtra("_DataSaveServersOther", servers.general_data_other.get(selectedPosition));
            mainIntent.putExtra("_DataSaveServers", servers);
            mainIntent.putExtra("_DataSaveSettings", settings);
            startActivityForResult(mainIntent, this.requestCode);
        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }

    /**
     * The click handler matches these labels as strings, so renaming an entry here changes which
     * branch runs.
     */
    String menuItems[] = new String[]{"Edit", "Remove"};

    public void showItemMenu(final int pos) {
        selectedPosition = pos;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                try {
                    // Matching on the label instead of the index keeps the behaviour tied to the
                    // text "Edit" or "Remove" whatever order the array uses.
                    if (menuItems[item].equals("Edit")) {
                        //edit
                        Intent mainIntent;
                        mainIntent = new Intent(getActivity(), viewTabOtherPopUp.class);
                        mainIntent.putExtra("_DataSaveServersConnectInfo", connectInfo);
                        mainIntent.putExtra("_DataSaveServersOther", servers.general_data_other.get(selectedPosition));
                        mainIntent.putExtra("_DataSaveServers", servers);
                        mainIntent.putExtra("_DataSaveSettings", settings);
                        startActivityForResult(mainIntent, requestCode);
                    } else if (menuItems[item].equals("Remove")) {
                        //remove
                        changed = true;
                        servers.general_data_other.remove(selectedPosition);
                        refreshList();
                    }
                } catch (Exception e) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "An error occured: " + e.getMessage());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true and shows a dialog when a requirement fails, and false otherwise. Only the
     * types checked here need at least one entry: for example email1 with an empty list shows the
     * Domains message and returns true. socks1, multicastdns1, dhcpnativeipv41, dnsnative1,
     * webnative1 and any other type always pass.
     */
    public boolean checkRequirements() {
        if (servers.general_servertype.equals("email1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a domain for the server on the 'Domains' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("rsync1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a module for the server on the 'Modules' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("ogg1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a stream for the server on the 'Streams' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("git1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a repository for the server on the 'Respositories' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("icecast1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a queue for the server on the 'Queues' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("napster1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a channel for the server on the 'Channels' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("loadbalancer1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a server on the 'Servers' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("gopher1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add an extension on the 'Extensions' tab.");
                return true;
            }
        } else if (servers.general_servertype.equals("upnpportmapper1")) {
            if (servers.general_data_other.size() == 0) {
                NetworkUtils.showAlert(getActivity(), "Error",
                        "You need to add a port map on the 'Port Mappings' tab.");
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether an accepted pop-up result or a removal has happened since construction.
     */
    public boolean hasChanges() {
        try {
            if (changed) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Rebuilds the adapter over the live list on each call, so the view always matches
     * general_data_other.
     */
    public void refreshList() {
        OtherServerAdapter adapter = new OtherServerAdapter(getActivity(), R.layout.list_item1, servers.general_data_other);
        setListAdapter(adapter);
    }

    /**
     * Routes to editOther as well, the same target as the item click listener set in onActivityCreated.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int pos, long id) {
        editOther(pos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 5 is not checked anywhere; onOptionsItemSelected recognises this item by its title, so the
        // title must stay "Add".
        MenuItem item = menu.add(Menu.NONE, 5, Menu.NONE, "Add");
        item.setIcon(R.drawable.icon_menu_new_dark);
        MenuItemCompat.setShowAsAction(item, 1 | 4);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shares the list reference with dss rather than copying it; a null dss is swallowed and
     * returned as is.
     */
    public DataSaveServers attachOther(DataSaveServers dss) {
        try {
            dss.general_data_other = this.servers.general_data_other;
        } catch (Exception e) {
        }
        return dss;
    }

    /**
     * Returns true when the action was consumed, either by opening the pop-up or by showing the
     * upgrade dialog once the free limit is reached. Any other title, or an exception, yields
     * false.
     */
    public boolean handleAction(String action) {
        try {
            if (action.equals("Add")) {
                // the free version allows only a limited number of entries
                if (!AppInfo.isProVersion() && servers.general_data_other.size() >= com.seldetra.serversultimate.classes.Limits.getFreeItemLimit()) {

                    upgradeDialog.showLimitDialog(getActivity());
                    return true;
                }
                Intent mainIntent;
                mainIntent = new Intent(getActivity(), viewTabOtherPopUp.class);
                mainIntent.putExtra("_DataSaveServersConnectInfo", connectInfo);
                mainIntent.putExtra("_DataSaveServers", servers);
                mainIntent.putExtra("_DataSaveSettings", settings);
                startActivityForResult(mainIntent, requestCode);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title string is the dispatch key, so changing the "Add" label in onCreateOptionsMenu
        // would stop handleAction from handling it.
        if (handleAction(item.getTitle().toString())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
