/*
 * Shows the notification rules held in a DataSaveServers object and lets the user add, edit and
 * remove them through the viewTabNotificationPopUp activity. onActivityCreated reads the connection info,
 * server, settings and mini-list objects from the object returned by getArguments() under fixed string keys,
 * and replaces any that are missing with fresh instances. Adding and editing both start the pop-up
 * with the same request code, and onActivityResult merges the returned rule back into
 * servers.general_data_notifications by matching unique id. The changed flag, hasChanges and
 * attachNotifications let the owner see whether the list was altered and copy it into another
 * DataSaveServers.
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

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.NotificationAdapter;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationsFragment extends ListFragment {
    ServerBrowser upgradeDialog;

    public NotificationsFragment() {
        new ViewFactory();
        upgradeDialog = new ServerBrowser();
        connectInfo = null;
        servers = null;
        settings = null;
        notifications = null;
        // Add and edit share request code 19, so onActivityResult cannot tell them apart and
        // relies on matching unique ids instead.
        requestCode = 19;
        changed = false;
        // The order matters: showItemMenu treats index 0 as edit and index 1 as remove.
        menuItems = new String[]{"Edit", "Remove"};
        selectedPosition = 0;
    }

    DataSaveServers connectInfo;
    DataSaveServers servers;
    DataSaveSettings settings;
    ArrayList<DataSaveServersMini> notifications;
    int requestCode;
    /**
     * Set by any accepted result or removal and never reset in this class.
     */
    boolean changed;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        try {
            if (requestCode == this.requestCode) {
                // A result code of 0 (RESULT_CANCELED) leaves the list untouched.
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                DataSaveServersNotification dss = (DataSaveServersNotification) intent
                        .getSerializableExtra("_DataSaveServersNotification");
                if (dss == null) {
                    NetworkUtils.showAlert(getActivity(), "Error",
                            "Something went wrong receiving the data, please try again.");
                    return;
                }
                this.changed = true;
                // Dropping any entry with the same unique id before adding makes an edit replace
                // the old rule, while a rule with no match is simply appended; a replaced rule
                // moves to the end, e.g. editing B in [A, B, C] gives [A, C, B'].
                for (Iterator<DataSaveServersNotification> iterator = this.servers.general_data_notifications
                        .iterator(); iterator.hasNext(); ) {
                    if (iterator.next().general_uniqueid.equals(dss.general_uniqueid))
                        iterator.remove();
                }
                // Ids that are null or shorter than 3 characters after trimming count as
                // unassigned, and a new one is generated against the list after the old copy is
                // gone.
                if (dss.general_uniqueid == null
                        || dss.general_uniqueid.trim().length() < 3)
                    dss.general_uniqueid = DataSaveUtils.generateNotificationId(this.servers.general_data_notifications);
                if (dss.general_uniqueid_short == null
                        || dss.general_uniqueid_short.trim().length() < 2)
                    dss.general_uniqueid_short = DataSaveUtils.generateNotificationShortId(this.servers.general_data_notifications);
                // A number of 0 counts as unassigned.
                if (dss.general_uniqueid_number == 0)
                    dss.general_uniqueid_number = DataSaveUtils.nextNotificationNumber(this.servers.general_data_notifications);
                this.servers.general_data_notifications.add(dss);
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
        // Errors while reading the arguments are ignored; the null checks below then supply empty
        // defaults.
        try {
            if (getArguments() != null) {
                this.connectInfo = (DataSaveServers) getArguments().getSerializable(
                        "_DataSaveServersConnectInfo");
                this.servers = (DataSaveServers) getArguments().getSerializable(
                        "_DataSaveServers");
                this.notifications = (ArrayList<DataSaveServersMini>) getArguments().getSerializable(
                        "_DataSaveServersMini_Array");
                this.settings = (DataSaveSettings) getArguments().getSerializable(
                        "_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Guarantees that servers and its notification list are non-null, which refreshList and
        // onActivityResult depend on.
        if (this.servers == null) {
            this.servers = new DataSaveServers();
        }
        if (this.servers.general_data_notifications == null) {
            this.servers.general_data_notifications = new ArrayList<DataSaveServersNotification>();
        }
        if (this.notifications == null) {
            this.notifications = new ArrayList<DataSaveServersMini>();
        }
        if (this.settings == null) {
            this.settings = new DataSaveSettings();
        }

        setEmptyText("No notification rules yet");
        setHasOptionsMenu(true);
        setListShown(false);
        refreshList();

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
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
                editNotification(position);
            }
        });

    }

    int selectedPosition = 0;

    /**
     * Remembers the position and sends the selected rule together with the context objects; a
     * position outside the list throws and is reported in a dialog.
     */
    public void editNotification(int pos) {
        selectedPosition = pos;

        try {
            Intent mainIntent;
            mainIntent = new Intent(getActivity(), viewTabNotificationPopUp.class);
            mainIntent.putExtra("_DataSaveServersConnectInfo",
                    this.connectInfo);
            mainIntent.putExtra("_DataSaveServers", this.servers);
            mainIntent.putExtra("_DataSaveSettings", this.settings);
            mainIntent.putExtra("_DataSaveServersNotification", this.servers.general_data_notifications.get(selectedPosition));
            startActivityForResult(mainIntent, requestCode);
        } catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error",
                    "An error occured: " + e.getMessage());
        }


    }

    /**
     * Handles only item id 1, the Add item created in onCreateOptionsMenu, and returns true when
     * it consumed the click, including when the upgrade dialog is shown instead of the pop-up.
     */
    public boolean addNotification(int itemid) {
        if (itemid == 1) {

            try {
                // the free version allows only a limited number of rules
                if (!AppInfo.isProVersion() && this.servers.general_data_notifications.size() >= com.seldetra.serversultimate.classes.Limits.getFreeItemLimit()) {

                    upgradeDialog.showLimitDialog(getActivity());
                    return true;
                }
                Intent mainIntent;
                mainIntent = new Intent(getActivity(), viewTabNotificationPopUp.class);
                mainIntent.putExtra("_DataSaveServersConnectInfo",
                        this.connectInfo);
                mainIntent.putExtra("_DataSaveServers", this.servers);
                mainIntent.putExtra("_DataSaveSettings", this.settings);
                this.startActivityForResult(mainIntent, this.requestCode);

                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    String menuItems[] = new String[]{"Edit", "Remove"};

    /**
     * The position is stored in selectedPosition before the dialog opens, and the click handler
     * reads that field rather than pos.
     */
    public void showItemMenu(final int pos) {
        selectedPosition = pos;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                try {
                    if (item == 0) {
                        //edit
                        Intent mainIntent;
                        mainIntent = new Intent(getActivity(), viewTabNotificationPopUp.class);
                        mainIntent.putExtra("_DataSaveServersConnectInfo",
                                connectInfo);
                        mainIntent.putExtra("_DataSaveServers", servers);
                        mainIntent.putExtra("_DataSaveSettings", settings);
                        mainIntent.putExtra("_DataSaveServersNotification", servers.general_data_notifications.get(selectedPosition));
                        startActivityForResult(mainIntent, requestCode);
                    } else if (item == 1) {
                        //remove
                        changed = true;
                        servers.general_data_notifications.remove(selectedPosition);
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
     * A new NotificationAdapter over the live list is built on every call, so the view follows
     * each add, edit or removal; the list color is read from ColorSettings each time.
     */
    public void refreshList() {

        int inpcol = ThemeUtils.getPrimaryColor(getActivity());
        NotificationAdapter adapter = new NotificationAdapter(getActivity(), R.layout.list_item1, servers.general_data_notifications, inpcol);
        setListAdapter(adapter);

    }

    /**
     * Gives addNotification the first chance at the item and falls back to the superclass when it
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (addNotification(item.getItemId())) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the value addNotification checks for.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Add");
        item.setIcon(R.drawable.icon_menu_new_dark);
        MenuItemCompat.setShowAsAction(item, 1 | 4);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Assigns the same list reference rather than a copy; if dss is null the exception is
     * swallowed and null is returned.
     */
    public DataSaveServers attachNotifications(DataSaveServers dss) {
        try {
            dss.general_data_notifications = this.servers.general_data_notifications;
        } catch (Exception e) {
        }
        return dss;
    }

    /**
     * Always returns false; in OtherFragment, true means a requirement is not met.
     */
    public boolean checkRequirements() {
        return false;
    }
}
