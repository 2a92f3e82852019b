/*
 * Keeps and edits the list of rules held in servers.general_data_rules for one server, shown as a
 * list with an Add action, tap-to-edit and a long-press Edit/Remove menu. Setup in onActivityCreated reads
 * connectInfo, servers, miniRules and settings from serializable arguments. Adding or editing
 * sends them, with the chosen rule when editing, to viewTabRulesPopUp under requestCode, and the
 * rule that comes back is merged in onActivityResult. Every change sets rulesChanged and
 * rebuilds the adapter, and callers can then use validateRules, isChanged and applyRules to check
 * and collect the edited list.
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
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerRulesAdapter;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Iterator;

public class RulesFragment extends ListFragment
{
    /**
     * Shows the limit dialog when a non-premium user tries to add more rules than allowed.
     */
    ServerBrowser limitDialog = new ServerBrowser();
    /**
     * Replaced in onActivityCreated by the matching arguments; servers, miniRules and settings fall back
     * to new empty objects so later code can use them without null checks.
     */
    DataSaveServers connectInfo = null;
    DataSaveServers servers = null;
    /**
     * Not used by this class itself; it is only forwarded to the pop-up with every add or edit.
     */
    ArrayList<DataSaveServersMini> miniRules = null;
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
    boolean rulesChanged = false;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    // Replaces the rule with the same unique id by the one returned from the pop-up.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent _data)
    {
        try
        {
            if (requestCode==this.requestCode) {
                // A result code of 0 ends handling with no change to the list or to rulesChanged.
                if (resultCode==Activity.RESULT_CANCELED) {
                    return;
                }
                
                // A missing extra yields null and shows the alert; an extra of another type throws
                // a ClassCastException, which the catch turns into the same alert.
                DataSaveServersRules tmp = (DataSaveServersRules)_data.getSerializableExtra("_DataSaveServersRules");
                if (tmp==null) {
                    NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                    return;
                }
                rulesChanged = true;
                
                // Drops every stored rule whose id equals the returned one, and the returned rule
                // is then put where the first dropped one was, or appended when none matched, so
                // an edited rule keeps its place. A null returned id matches nothing, because
                // equals(null) is false.
                int insertAt = -1;
                int idx = 0;
                Iterator<DataSaveServersRules> itr = servers.general_data_rules.iterator();
                while(itr.hasNext()) {
                    DataSaveServersRules td = itr.next();
                    if (td.general_uniqueid.equals(tmp.general_uniqueid)) {
                        if (insertAt<0)
                            insertAt = idx;
                        itr.remove();
                    }
                    else
                        idx++;
                }
                
                // Ids are filled only when missing or too short, computed from the list after the
                // old copy was removed; an id such as "ab" trims to length 2, is under 3, and is
                // replaced by a fresh one.
                if (tmp.general_uniqueid==null || tmp.general_uniqueid.trim().length()<3)
                    tmp.general_uniqueid = DataSaveUtils.generateRulesId(servers.general_data_rules);
                if (tmp.general_uniqueid_short==null || tmp.general_uniqueid_short.trim().length()<2)
                    tmp.general_uniqueid_short = DataSaveUtils.generateRulesShortId(servers.general_data_rules);
                // A number of 0 counts as unset and gets a generated one.
                if (tmp.general_uniqueid_number==0)
                    tmp.general_uniqueid_number = DataSaveUtils.nextRulesNumber(servers.general_data_rules);
                
                if (insertAt>=0)
                    servers.general_data_rules.add(insertAt, tmp);
                else
                    servers.general_data_rules.add(tmp);
                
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
            // Any failure while reading the arguments, including a bad cast of the mini list, is
            // swallowed and leaves the fields null for the defaults below.
            if (getArguments()!=null) {
                connectInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                // The cast is unchecked: only the outer ArrayList type is verified here, not the
                // type of its elements.
                miniRules = (ArrayList<DataSaveServersMini>) getArguments().getSerializable("_DataSaveServersMini_Array");
                settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e1) {}
        
        if (servers==null)
            servers = new DataSaveServers();
        if (miniRules==null)
            miniRules = new ArrayList<DataSaveServersMini>();
        if (settings==null)
            settings = new DataSaveSettings();
        
        setEmptyText("No rules yet");
        setHasOptionsMenu(true);
        setListShown(false);
        
        refreshList();
        
        // Returning true consumes the long press, so it opens only the Edit/Remove menu and not
        // the editor as well.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                showRuleMenu(pos);
                return true;
            }
        });
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                openRule(pos);
            }
        });
    }
    
    /**
     * selectedIndex carries the chosen position from openRule or showRuleMenu into the dialog
     * callback; the order of menuItems decides which action each dialog index refers to.
     */
    int selectedIndex = 0;
    String[] menuItems = {"Edit", "Remove"};
    /**
     * Opens the pop-up to edit the rule at pos, passing the whole server, the mini list and
     * settings along with that rule.
     */
    public void openRule(int pos) {
        selectedIndex = pos;
        try
        {
            Intent intent3 = new Intent(getActivity(), viewTabRulesPopUp.class);
            intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
            // An out-of-range pos makes get throw, and the catch reports it in an alert instead of
            // crashing.
            intent3.putExtra("_DataSaveServersRules", servers.general_data_rules.get(selectedIndex));
            intent3.putExtra("_DataSaveServers", servers);
            intent3.putExtra("_DataSaveServersMini_Array", miniRules);
            intent3.putExtra("_DataSaveSettings", settings);
            startActivityForResult(intent3, requestCode);
        }
        catch (Exception e)
        {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }
    
    public void showRuleMenu(int pos) {
        selectedIndex = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {              
                try {
                    // The branches compare the label text, so they keep working if menuItems is
                    // reordered.
                    if (menuItems[which].equals("Edit")) {
                        Intent intent3 = new Intent(getActivity(), viewTabRulesPopUp.class);
                        intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
                        intent3.putExtra("_DataSaveServersRules", servers.general_data_rules.get(selectedIndex));
                        intent3.putExtra("_DataSaveServers", servers);
                        intent3.putExtra("_DataSaveServersMini_Array", miniRules);
                        intent3.putExtra("_DataSaveSettings", settings);
                        startActivityForResult(intent3, requestCode);
                    }
                    else if (menuItems[which].equals("Remove")) {
                        rulesChanged = true;
                        // Removal happens at once, with no confirmation, at the index captured
                        // when the menu opened.
                        servers.general_data_rules.remove(selectedIndex);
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
     * Returns true when saving must be blocked, after alerting the user. Only trigger1 and pf1
     * servers must have at least one rule, and any exception during the check also counts as a
     * failure.
     */
    public boolean validateRules() {
        try {
            if (servers.general_servertype.equals("trigger1") || servers.general_servertype.equals("pf1")) {
                if (servers.general_data_rules.size()==0) {
                    NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one rule on the 'Rules' tab before you can save.");
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Rules' tab: " + e.getMessage());
            return true;
        }
    }
    
    public boolean isChanged() {
        try {
            if (rulesChanged)
                return true;
        }
        catch (Exception e) {
        }
        return false;
    }
    
    public void refreshList()
    {
        // A new adapter is built over servers.general_data_rules on every call, so the list shows
        // the state after each add, edit or removal.
        ServerRulesAdapter adapter = new ServerRulesAdapter(getActivity(), R.layout.list_item1, servers.general_data_rules);
        setListAdapter(adapter);
    }
    
    /**
     * Returns true when tag was handled here; only "Add" is recognised.
     */
    public boolean handleMenuAction(String tag)
    {
        try
        {
            if (tag.equals("Add")) {
            
                // Without premium the number of rules is limited.
                if (!AppInfo.isPremium() && servers.general_data_rules.size()>=TrialManager.getDataVersion()) {
                    limitDialog.showLimitDialog(getActivity());
                    return true;
                }

                // Unlike editing, no _DataSaveServersRules extra is sent.
                Intent intent3 = new Intent(getActivity(), viewTabRulesPopUp.class);
                intent3.putExtra("_DataSaveServersConnectInfo", connectInfo);
                intent3.putExtra("_DataSaveServers", servers);
                intent3.putExtra("_DataSaveServersMini_Array", miniRules);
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
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        openRule(position);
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
     * Puts this fragment's rule list into tmpServers and returns it. The list object itself is
     * assigned, so tmpServers and servers share it and later edits here show up there too; a null
     * tmpServers is caught and returned as null.
     */
    public DataSaveServers applyRules(DataSaveServers tmpServers) {
        try {
            tmpServers.general_data_rules = servers.general_data_rules;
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
