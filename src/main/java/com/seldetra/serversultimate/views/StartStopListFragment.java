/*
 * Shows the start/stop rules held in the servers object's general_data_startstop list and lets the
 * user add, edit or remove them. The connect-info, servers and settings objects arrive in the
 * argument bundle under fixed keys, and every add or edit sends all three on to
 * viewTabStartStopPopUp. The returned rule comes back under "_DataSaveServersStartStop" and
 * replaces any stored rule with the same general_uniqueid. Each change rebuilds the list adapter
 * through refreshList and sets modified. Callers then read that flag through isModified and take
 * the edited list through shareStartStopRules.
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
import com.seldetra.serversultimate.classes.ServerStartStopAdapter;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.Iterator;

public class StartStopListFragment  extends ListFragment {
    /**
     * Used only to show the limit dialog when a non-full version reaches the rule limit on "Add".
     */
    ServerBrowser upgradeHelper = new ServerBrowser();
    DataSaveServers connectInfo=null;
    DataSaveServers servers=null;
    DataSaveSettings settings=null;

    /**
     * Tags every popup launched here, so the result handler ignores results that carry any other
     * code; UsersListFragment uses 19 for the same purpose.
     */
    int requestCode = 9;
    /**
     * Set when a rule comes back or is removed and never cleared in this class, so it stays true
     * for the rest of the fragment's life.
     */
    boolean modified=false;
    /**
     * The dialog's click handler branches on these label strings, so a label renamed here must
     * also be renamed in that handler.
     */
    String[] contextOptions= {"Edit","Remove"};
    /**
     * Stored before the dialog opens because the dialog's listener runs later and reads the index
     * from here.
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
                    DataSaveServersStartStop dnew = (DataSaveServersStartStop) data.getSerializableExtra("_DataSaveServersStartStop");
                    if(dnew!=null) {
                        modified=true;
                        //check old:
                        Iterator<DataSaveServersStartStop> iter = servers.general_data_startstop.iterator();
                        while (iter.hasNext()) {
                            DataSaveServersStartStop t = iter.next();
                            if (t.general_uniqueid.equals(dnew.general_uniqueid))
                                iter.remove();
                        }
                        // Ids are generated only when missing or too short; for example " ab "
                        // trims to "ab", length 2 < 3, so a new id is made from the list as it
                        // stands after the removal above. The short id needs at least 2
                        // characters, and a number of 0 counts as unset.
                        if(dnew.general_uniqueid==null || dnew.general_uniqueid.trim().length()<3)
                            dnew.general_uniqueid = DataSaveUtils.generateStartStopId(servers.general_data_startstop);
                        if(dnew.general_uniqueid_short==null || dnew.general_uniqueid_short.trim().length()<2)
                            dnew.general_uniqueid_short = DataSaveUtils.generateStartStopShortId(servers.general_data_startstop);
                        if(dnew.general_uniqueid_number==0)
                            dnew.general_uniqueid_number = DataSaveUtils.nextStartStopNumber(servers.general_data_startstop);

                        servers.general_data_startstop.add(dnew);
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

        // Any failure while reading the arguments is swallowed. servers and settings then fall
        // back to new objects so the list code can run, while connectInfo may stay null and is
        // passed on unchanged.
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

        setEmptyText("No Start/Stop rules yet");
        setHasOptionsMenu(true);
        setListShown(false);
        // The adapter must exist before the listeners below act on rows by position.
        refreshList();


        // A long press opens the Edit/Remove dialog and returns true, which marks the event as
        // handled. A plain tap goes straight to editing.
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
     * Sends the rule at the tapped position along with the three shared objects. An out-of-range
     * position or other exception is shown in an alert with its message.
     */
    public void editItem(int position){
        selectedPosition=position;
        try {
            Intent intent = new Intent(getActivity(), viewTabStartStopPopUp.class);
            intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
            intent.putExtra("_DataSaveServers", servers);
            intent.putExtra("_DataSaveSettings", settings);
            intent.putExtra("_DataSaveServersStartStop", servers.general_data_startstop.get(selectedPosition));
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
                        Intent intent = new Intent(getActivity(), viewTabStartStopPopUp.class);
                        intent.putExtra("_DataSaveServersConnectInfo", connectInfo);
                        intent.putExtra("_DataSaveServers", servers);
                        intent.putExtra("_DataSaveSettings", settings);
                        intent.putExtra("_DataSaveServersStartStop", servers.general_data_startstop.get(selectedPosition));
                        startActivityForResult(intent, requestCode);
                    } else if(contextOptions[which].equals("Remove")) {
                        // Removes by index without asking for confirmation, then rebuilds the
                        // adapter so the list view matches.
                        modified=true;
                        servers.general_data_startstop.remove(selectedPosition);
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
     * This tab has no checks of its own, so it never blocks saving.
     */
    public boolean hasErrors(){ return false; }

    public boolean isModified(){
        try{
            if(modified) return true;
        } catch (Exception e){ }
        return false;
    }

    public void refreshList(){
        // A new adapter is built over the live list on every change instead of updating the
        // existing one.
        ServerStartStopAdapter adapter = new ServerStartStopAdapter(getActivity(), R.layout.list_item1, servers.general_data_startstop);
        setListAdapter(adapter);
    }

    /**
     * Returns true for "Add" even when the limit dialog blocks the add. It returns false for any
     * other title or on an exception, so the menu handler passes the item to super.
     */
    public boolean handleMenuAction(String title){
        try {
            if (title.equals("Add")) {
                // check the item limit
                if(!AppInfo.isFullVersion() && servers.general_data_startstop.size()>=TrialManager.getDataVersion()){
                    upgradeHelper.showLimitDialog(getActivity());
                    return true;
                }

                // No rule extra is sent here, which is what sets an add apart from an edit for the
                // popup.
                Intent intent = new Intent(getActivity(), viewTabStartStopPopUp.class);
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
     * Assigns the same list object rather than a new list, so later changes here also show in
     * usedata. An exception such as a null usedata is swallowed and the argument is returned
     * unchanged.
     */
    public DataSaveServers shareStartStopRules(DataSaveServers usedata){
        try{
            usedata.general_data_startstop=servers.general_data_startstop;
        } catch (Exception e){ }
        return usedata;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        editItem(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds menu item id 5 titled "Add". handleMenuAction matches on the title text, not the
        // id, so the title must stay "Add".
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, "Add").setIcon(R.drawable.icon_menu_new_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when handleMenuAction handled the item, otherwise the result of super.
        if (handleMenuAction(item.getTitle().toString())){ }
        else{ return super.onOptionsItemSelected(item); }
        return true;
    }
}
