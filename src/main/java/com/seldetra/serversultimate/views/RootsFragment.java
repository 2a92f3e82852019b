/*
 * Keeps and edits the list of roots held in servers.general_data_roots for one server, shown as a
 * list with an Add action, tap-to-edit and a long-press Edit/Remove menu. Setup in onActivityCreated reads
 * connectInfo, servers and settings from serializable arguments. Adding or editing sends them,
 * with the chosen root when editing, to viewTabRootsPopUp under requestCode, and the root that
 * comes back is merged in onActivityResult. Every change sets rootsChanged and rebuilds the
 * adapter, and callers can then use validateRoots, isChanged and applyRoots to check and collect
 * the edited list.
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

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.RootsAdapter;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.Iterator;

public class RootsFragment extends ListFragment
{
    /**
     * Shows the limit dialog when a non-premium user tries to add more roots than allowed.
     */
    ServerBrowser limitDialog = new ServerBrowser();
    /**
     * Replaced in onActivityCreated by the matching arguments; servers and settings fall back to new empty
     * objects so later code can use them without null checks.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    
    /**
     * Sent with every pop-up launch and compared when a result arrives; results carrying any other
     * code are ignored.
     */
    int requestCode = 19;
    /**
     * Set on any add, edit or removal and never reset in this class, so isChanged stays true once
     * anything was touched.
     */
    boolean rootsChanged = false;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    // Replaces the root with the same unique id by the one returned from the pop-up.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent _data)
    {
        try
        {
            // A result code of 0 ends handling with no change to the list or to rootsChanged.
            if (requestCode==this.requestCode) {
                if (resultCode==Activity.RESULT_CANCELED) {
                    return;
                }
                
                // A missing extra yields null and shows the alert; an extra of another type throws
                // a ClassCastException, which the catch turns into the same alert.
                DataSaveServersRoots tmp = (DataSaveServersRoots)_data.getSerializableExtra("_DataSaveServersRoots");
                if (tmp==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                    return;
                }
                rootsChanged = true;
                
                // Drops every stored root whose id equals the returned one, and the returned root
                // is then appended, so an edited root moves to the bottom of the list. A null
                // returned id matches nothing, because equals(null) is false.
                Iterator<DataSaveServersRoots> itr = servers.general_data_roots.iterator();
                while(itr.hasNext()) {
                    DataSaveServersRoots td = itr.next();
                    if (td.general_uniqueid.equals(tmp.general_uniqueid))
                        itr.remove();
                }
                
                // Ids are filled only when missing or too short, computed from the list after the
                // old copy was removed; an id such as "ab" trims to length 2, is under 3, and is
                // replaced by a fresh one.
                if (tmp.general_uniqueid==null || tmp.general_uniqueid.trim().length()<3)
                    tmp.general_uniqueid = DataSaveUtils.generateRootsId(servers.general_data_roots);
                if (tmp.general_uniqueid_short==null || tmp.general_uniqueid_short.trim().length()<2)
                    tmp.general_uniqueid_short = DataSaveUtils.generateRootsShortId(servers.general_data_roots);
                // A number of 0 counts as unset and gets a generated one.
                if (tmp.general_uniqueid_number==0)
                    tmp.general_uniqueid_number = DataSaveUtils.nextRootsNumber(servers.general_data_roots);
                
                servers.general_data_roots.add(tmp);
                
                refreshList();
            }
        }
        catch (Exception e)
        {
            NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }
    
    @Override
    public void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);
        
        try
        {
            // Any failure while reading the arguments is swallowed, leaving the fields null for
            // the defaults below.
            if (getArguments()!=null) {
                connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e1) {}
        
        if (servers==null)
            servers = new DataSaveServers();
        if (settings==null)
            settings = new DataSaveSettings();
        
        // The empty-list text depends on the server type: webnative1 and cvs1 each get their own
        // wording.
        if (servers.general_servertype.equals("webnative1"))
            setEmptyText("No authentication yet");
        else if (servers.general_servertype.equals("cvs1"))
            setEmptyText("No repositories yet");
        else
            setEmptyText("No roots yet");
        setHasOptionsMenu(true);
        setListShown(false);
        
        refreshList();
        
        // Returning true consumes the long press, so it opens only the Edit/Remove menu and not
        // the editor as well.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                showRootMenu(pos);
                return true;
            }
        });
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                openRoot(pos);
            }
        });
    }
    
    /**
     * selectedIndex carries the chosen position from openRoot or showRootMenu into the dialog
     * callback; the order of menuItems decides which action each dialog index refers to.
     */
    int selectedIndex = 0;
    String[] menuItems = {"Edit", "Remove"};
    /**
     * Opens the pop-up to edit the root at pos, passing the whole server and settings along with
     * that root.
     */
    public void openRoot(int pos) {
        selectedIndex = pos;
        try
        {
            Intent intent3 = new Intent(getActivity(), viewTabRootsPopUp.class);
            intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
            // An out-of-range pos makes get throw, and the catch reports it in an alert instead of
            // crashing.
            intent3.putExtra("_DataSaveServersRoots", servers.general_data_roots.get(selectedIndex));
            intent3.putExtra("_DataSaveServers", servers);
            intent3.putExtra("_DataSaveSettings", settings);
            startActivityForResult(intent3, requestCode);
        }
        catch (Exception e)
        {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }
    
    public void showRootMenu(int pos) {
        selectedIndex = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {              
                try {
                    // The branches compare the label text, so they keep working if menuItems is
                    // reordered.
                    if (menuItems[which].equals("Edit")) {
                        Intent intent3 = new Intent(getActivity(), viewTabRootsPopUp.class);
                        intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
                        intent3.putExtra("_DataSaveServersRoots", servers.general_data_roots.get(selectedIndex));
                        intent3.putExtra("_DataSaveServers", servers);
                        intent3.putExtra("_DataSaveSettings", settings);
                        startActivityForResult(intent3, requestCode);
                    }
                    else if (menuItems[which].equals("Remove")) {
                        rootsChanged = true;
                        // Removal happens at once, with no confirmation, at the index captured
                        // when the menu opened.
                        servers.general_data_roots.remove(selectedIndex);
                        refreshList();
                    }
                }
                catch (Exception e) {
                    NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Returns true when there is a problem, after alerting the user, and false when the roots are
     * acceptable; webnative1 servers need no roots, so they always pass.
     */
    public boolean validateRoots() {
        if (servers.general_servertype.equals("webnative1"))
            return false;
        
        if (servers.general_data_roots.size()==0) {
            NetworkUtils.showAlert(getActivity(), "Error", "You need to fill in a root for the server on the 'Roots' tab.");
            return true;
        }
        
        return false;
    }
    
    public boolean isChanged() {
        try {
            if (rootsChanged)
                return true;
        }
        catch (Exception e) {
        }
        return false;
    }
    
    public void refreshList()
    {
        // A new adapter is built over servers.general_data_roots on every call, so the list shows
        // the state after each add, edit or removal.
        RootsAdapter adapter = new RootsAdapter(getActivity(), R.layout.list_item1, servers.general_data_roots);
        setListAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        openRoot(position);
    }
    
    /**
     * Returns true when tag was handled here; only "Add" is recognised.
     */
    public boolean handleMenuAction(String tag)
    {
        try
        {
            if (tag.equals("Add")) {

                // Without premium the number of roots is limited.
                if (!AppInfo.isPremium() && servers.general_data_roots.size()>=TrialManager.getDataVersion()) {
                    limitDialog.showLimitDialog(getActivity());
                    return true;
                }

                // Unlike editing, no _DataSaveServersRoots extra is sent.
                Intent intent3 = new Intent(getActivity(), viewTabRootsPopUp.class);
                intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
                intent3.putExtra("_DataSaveServers", servers);
                intent3.putExtra("_DataSaveSettings", settings);
                startActivityForResult(intent3, requestCode);
                return true;
            }
        }
        catch (Exception e) {
        }
        // Any exception, including a null tag, falls through to false so the caller uses default
        // handling.
        return false;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The title "Add" is what onOptionsItemSelected and handleMenuAction match on, so renaming it here
        // stops the action from firing.
        MenuItem menuItem = menu.add(Menu.NONE, 5, 0, "Add").setIcon(R.drawable.icon_menu_new_dark);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Puts this fragment's root list into tmpServers and returns it. The list object itself is
     * assigned, so tmpServers and servers share it and later edits here show up there too; a null
     * tmpServers is caught and returned as null.
     */
    public DataSaveServers applyRoots(DataSaveServers tmpServers) {
        try {
            tmpServers.general_data_roots = servers.general_data_roots;
        }
        catch (Exception e) {
        }
        return tmpServers;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Dispatch goes by the item's title text, not by its id.
        String tag = item.getTitle().toString();

        if (handleMenuAction(tag))
            return true;

        return super.onOptionsItemSelected(item);
    }
}
