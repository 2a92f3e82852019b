/*
 * The "tools" section of the main menu: a list of the network tools and the remote-control client.
 * A tapped row starts its tool activity, which needs no extras.
 */
package com.seldetra.serversultimate.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.classes.OtherListAdapter;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

/**
 * ListFragment that fills two lists side by side through addTool, so that the row at a given
 * position always matches the activity class at the same position in toolClasses.
 */
public class ToolsFragment extends ListFragment {

    /**
     * Set from the "_url_data_string" argument in onActivityCreated; after that it is never null,
     * and is "" when the argument is missing.
     */
    String urlData = "";

    /**
     * Row i opens toolClasses.get(i).
     */
    ArrayList<DataOther> menuItems = new ArrayList<DataOther>();
    /**
     * Matches menuItems index for index; addTool is the only place that appends to either list, so
     * both always have the same size and order.
     */
    ArrayList<Class<?>> toolClasses = new ArrayList<Class<?>>();

    /**
     * Puts the URL data into the arguments bundle rather than a field, so the value is still there
     * when the system recreates the fragment with its no-argument constructor.
     */
    static ToolsFragment newInstance(String _url_data_string) {
        ToolsFragment f = new ToolsFragment();

        Bundle args = new Bundle();
        args.putString("_url_data_string", _url_data_string);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is null when the fragment was made without newInstance; the catch covers
        // that case and the null check covers a missing key, so both end as "".
        try { urlData = getArguments().getString("_url_data_string"); } catch (Exception e) { }
        if (urlData == null)
            urlData = "";

        // The title changes only when there is an action bar and the activity has no
        // fragment_right view; in a layout with that pane the title is left unchanged.
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right) == null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Tools");

        // onActivityCreated can run more than once on the same instance, and without these clears
        // every run would append a second copy of each row.
        menuItems.clear();
        toolClasses.clear();
        // Read once and given to every row, so all the tool icons share the theme's primary color.
        int color = ThemeUtils.getPrimaryColor(getActivity());
        addTool("Ping", "Ping a host and see the round trip times.", viewPing.class, R.drawable.icon2_link, color);
        addTool("Traceroute", "Follow the route packets take to a host.", viewTraceroute.class, R.drawable.icon2_router, color);
        addTool("Whois", "Ask a whois server about a domain.", viewWhois.class, R.drawable.icon2_report, color);
        addTool("Lookup", "Look up the addresses of a host.", viewLookup.class, R.drawable.icon2_link, color);
        addTool("Wake On LAN", "Remotely start a computer.", viewWOL.class, R.drawable.icon2_laptop, color);
        addTool("IP Calculator", "Calculate subnets and address ranges.", viewIPCalculator.class, R.drawable.icon2_resize, color);
        addTool("Raw socket", "Send raw data over TCP or UDP.", viewSocketRaw.class, R.drawable.icon2_link, color);
        addTool("HTTP Headers", "See the headers a web server sends.", viewHTTPHeaders.class, R.drawable.icon_browser, color);
        addTool("Network speed", "Measure the speed of your network.", viewNetworkSpeed.class, R.drawable.icon2_wifi, color);
        addTool("Multicast DNS", "Browse the services announced on your network.", viewMulticastDNS.class, R.drawable.icon2_router, color);
        addTool("UPnP Port Mapper", "View and change the port mappings of your router.", viewUPnPPortMapper.class, R.drawable.icon2_router, color);
        addTool("MySQL Monitor", "Run queries on a MySQL server.", viewMySQLMonitor.class, R.drawable.icon2_database, color);
        addTool("Command Line", "Run shell commands on this device.", viewCommandLine.class, R.drawable.icon2_laptop, color);
        addTool("Connectability", "Check whether a port can be reached from the internet.", viewConnectability.class, R.drawable.icon2_firewall, color);
        addTool("Generate keys", "Create keystores, certificates and SSH keys.", viewGenerateKeys.class, R.drawable.icon_menu_key_dark, color);
        addTool("Remote Control", "Control this app on another device.", viewRC.class, R.drawable.icon1_cloud_white, color);
        // The adapter is given menuItems itself, so row i shows menuItems.get(i), and
        // onListItemClick can use the same i to index toolClasses.
        setListAdapter(new OtherListAdapter(getActivity(), R.layout.list_item1, menuItems));

        // Height 0 and a null drawable together remove the dividers between rows.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
    }

    /**
     * Appends a row and its class together; the row's third field is the class's simple name, for
     * example "viewPing" for viewPing.class.
     */
    void addTool(String name, String text, Class<?> tool, int icon, int color) {
        menuItems.add(new DataOther(name, text, tool.getSimpleName(), icon, color));
        toolClasses.add(tool);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes toolClasses directly, which works only because addTool keeps it matched
        // with menuItems; the Intent carries no extras.
        startActivity(new Intent(getActivity(), toolClasses.get(position)));
    }
}
