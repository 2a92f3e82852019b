/*
 * Shows the user accounts held in the servers object's general_data_users list and lets the user
 * add, edit or remove them. The connect-info, servers and settings objects come from the argument
 * bundle, and each add or edit forwards them to viewTabUsersPopUp. The returned user comes back
 * under "_DataSaveServersUsers" and replaces any stored user with the same general_uniqueid. The
 * text shown for an empty list depends on general_servertype. Callers use validateUsers to block
 * saving when a server type needs at least one user, isModified to detect changes and shareUsers
 * to copy the list into their own object.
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

import androidx.fragment.app.ListFragment;

import androidx.core.view.MenuItemCompat;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.classes.UserListAdapter;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.Iterator;

public class UsersListFragment extends ListFragment {
    /**
     * Used only to show the limit dialog when a non-full version reaches the user limit on "Add".
     */
    ServerBrowser upgradeHelper = new ServerBrowser();
    DataSaveServers connectInfo=null;
    DataSaveServers servers=null;
    DataSaveSettings settings=null;

    /**
     * Request code 19 keeps results from this fragment's popup apart from other results that reach
     * the handler below; the start/stop list uses 9.
     */
    int requestCode = 19;
    /**
     * Set on any returned user or removal and never reset here; isModified reports it.
     */
    boolean modified=false;
    /**
     * Matched by text in the dialog listener, so these labels and the comparisons must change
     * together.
     */
    String[] contextOptions= {"Edit","Remove"};
    /**
     * Kept as a field because the dialog callback reads it after showItemMenu has returned.
     */
    int selectedPosition=0;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == this.requestCode) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    DataSaveServersUsers dnew = (DataSaveServersUsers) data.getSerializableExtra("_DataSaveServersUsers");
                    if(dnew!=null) {
                        modified=true;
                        //check old:
                        Iterator<DataSaveServersUsers> iter = servers.general_data_users.iterator();
                        while (iter.hasNext()) {
                            DataSaveServersUsers t = iter.next();
                            if (t.general_uniqueid.equals(dnew.general_uniqueid))
                                iter.remove();
                        }
                        // Missing or short ids are filled in from the current list: an id needs 3
                        // trimmed characters, a short id 2, and a number of 0 means unset. For
                        // example, an empty id and number 0 both get new values.
                        if(dnew.general_uniqueid==null || dnew.general_uniqueid.trim().length()<3)
                            dnew.general_uniqueid = DataSaveUtils.generateUsersId(servers.general_data_users);
                        if(dnew.general_uniqueid_short==null || dnew.general_uniqueid_short.trim().length()<2)
                            dnew.general_uniqueid_short = DataSaveUtils.generateUsersShortId(servers.general_data_users);
                        if(dnew.general_uniqueid_number==0)
                            dnew.general_uniqueid_number = DataSaveUtils.nextUsersNumber(servers.general_data_users);

                        servers.general_data_users.add(dnew);
                        refreshList();
                    } else {
                        NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                    }
                }
            }
        } catch (Exception ex){
            NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read failures are ignored, and servers and settings are replaced by new objects if
        // absent. connectInfo can stay null and is still forwarded to the popup.
        try {
            if(getArguments()!=null) {
                connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e){ }
        if(servers==null)
            servers = new DataSaveServers();
        if(settings==null)
            settings = new DataSaveSettings();

        // Picks the empty-list text by server type: "cvs1", "dchub1" and "vpn1" have their own
        // wording, and every other type says authentication is disabled.
        if(servers.general_servertype.equals("cvs1"))
            setEmptyText("No users yet");
        else if(servers.general_servertype.equals("dchub1"))
            setEmptyText("No users yet so all users will be guests");
        else if(servers.general_servertype.equals("vpn1"))
            setEmptyText("No users yet, so authentication is disabled. Client certificate authentication is required though if set.");
        else
            setEmptyText("No users yet, so authentication is disabled");
        setHasOptionsMenu(true);
        setListShown(false);
        refreshList();

        // A long press opens the Edit/Remove dialog and consumes the event, while a tap opens the
        // editor directly.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {	showItemMenu(position); return true; }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) { editItem(position); }
        });
    }

    /**
     * Sends the selected user plus the shared objects. An invalid position or other exception is
     * shown to the user with its message.
     */
    public void editItem(int position){
        selectedPosition=position;
        try {
            Intent intent = new Intent(getActivity(), viewTabUsersPopUp.class);
            intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
            intent.putExtra("_DataSaveServersUsers", servers.general_data_users.get(selectedPosition));
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_DataSaveSettings", settings);
            startActivityForResult(intent, requestCode);
        } catch (Exception e){
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }

    public void showItemMenu(int position){
        selectedPosition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(contextOptions, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                try {
                    if(contextOptions[which].equals("Edit")) {
                        Intent intent = new Intent(getActivity(), viewTabUsersPopUp.class);
                        intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
                        intent.putExtra("_DataSaveServersUsers", servers.general_data_users.get(selectedPosition));
                        intent.putExtra("_DataSaveServers", servers);
                        intent.putExtra("_DataSaveSettings", settings);
                        startActivityForResult(intent, requestCode);
                    } else if(contextOptions[which].equals("Remove")) {
                        // Removes the user by index with no confirmation, then rebuilds the list.
                        modified=true;
                        servers.general_data_users.remove(selectedPosition);
                        refreshList();
                    }
                } catch (Exception e){
                    NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when saving must be blocked, not when the users are valid. For example, type
     * "email1" with 0 users shows the alert and returns true, and any exception also returns true.
     */
    public boolean validateUsers(){
        try {
            // Only "cvs1", "napster1" and "email1" need at least one user; other types pass with
            // an empty list.
            if((servers.general_servertype.equals("cvs1") || servers.general_servertype.equals("napster1") || servers.general_servertype.equals("email1")) && servers.general_data_users.size()==0){
                NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one user on the 'Users' tab before you can save.");
                return true;
            }
        } catch (Exception e){
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Users' tab: " + e.getMessage());
            return true;
        }

        return false;
    }

    /**
     * Reports whether any user was added, edited or removed since the fragment was created.
     */
    public boolean isModified(){
        try{
            if(modified) return true;
        } catch (Exception e){ }
        return false;
    }

    public void refreshList(){
        // A fresh adapter is built over the live list on every change.
        UserListAdapter adapter = new UserListAdapter(getActivity(), R.layout.list_item1, servers.general_data_users);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        editItem(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds menu item id 5 titled "Add". handleMenuAction matches the title, so the text must
        // stay "Add".
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, "Add").setIcon(R.drawable.icon_menu_new_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles only "Add", returning true even when the limit dialog blocks it. Other titles and
     * exceptions return false so the item falls through to super.
     */
    public boolean handleMenuAction(String title){
        try {
            if (title.equals("Add")) {
                // check the item limit
                if(!AppInfo.isFullVersion() && servers.general_data_users.size()>=TrialManager.getDataVersion()){
                    upgradeHelper.showLimitDialog(getActivity());
                    return true;
                }

                // The user extra is left out, which is how the popup is opened for a new user
                // rather than an existing one.
                Intent intent = new Intent(getActivity(), viewTabUsersPopUp.class);
                intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
                intent.putExtra("_DataSaveServers", servers);
                intent.putExtra("_DataSaveSettings", settings);
                startActivityForResult(intent, requestCode);
                return true;
            }
        } catch (Exception ex){ }
        return false;
    }

    /**
     * Hands over the same list object, so usedata and this fragment then share it. Exceptions such
     * as a null usedata are swallowed and the argument is returned.
     */
    public DataSaveServers shareUsers(DataSaveServers usedata){
        try{
            usedata.general_data_users=servers.general_data_users;
        } catch (Exception e){ }
        return usedata;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true if handleMenuAction took the item, otherwise the result of super.
        if (handleMenuAction(item.getTitle().toString())){ }
        else{ return super.onOptionsItemSelected(item); }
        return true;
    }
}
