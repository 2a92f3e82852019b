/*
 * Builds the rows of a list of stored rule records, showing different text depending on the
 * record's server-type string. For each position getView reuses the recycled row or inflates a new
 * one, then fills a first and second text line and an icon from the matching record fields. At the
 * end it tints the icon with the theme's primary color. The items list is the same reference
 * handed to the ArrayAdapter superclass, so the adapter and this class always read the same
 * records.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class ServerRulesAdapter extends ArrayAdapter<DataSaveServersRules> {
    /**
     * Same list object given to the superclass constructor, so changes made through the adapter
     * are seen here too.
     */
    private ArrayList<DataSaveServersRules> items;

    public ServerRulesAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersRules> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).general_servertype.equals("pf1") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Position indexes straight into items, so it must be within 0 to size-1 as the ListView
        // supplies it.
        DataSaveServersRules o = items.get(position);
        // A row is inflated only when nothing is recycled; pf1 records get list_item2, every other
        // type gets list_item1.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (o.general_servertype.equals("pf1"))
                view = vi.inflate(R.layout.list_item2, null);
            else
                view = vi.inflate(R.layout.list_item1, null);

        }
        if (o != null) {

            // findViewById returns null when the inflated layout lacks an id, which is why every
            // setter below is guarded.
            TextView textView1db = (TextView) view.findViewById(R.id.text1);
            TextView textView2db = (TextView) view.findViewById(R.id.text2);
            ImageViewColor imageView1db = (ImageViewColor) view.findViewById(R.id.image1);

            // dns1 and proxy1 render the same as the final default branch: hostname on top, and
            // either the forward host or "Blocked" below.
            if (o.general_servertype.equals("dns1") || o.general_servertype.equals("proxy1") ) {

                if (textView1db != null) {
                    textView1db.setText(o.general_hostname);
                }
                if (textView2db != null) {
                    if (!o.general_block)
                        textView2db.setText("Forward: "+o.general_forward_host);
                    else
                        textView2db.setText("Blocked");
                }
                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }
            } else if (o.general_servertype.equals("pf1")) {

                if (o.general_type.equals("easy")) {
                    if (textView1db != null)
                        if (o._pf_dest_doexternal) {
                            textView1db.setText("Port " + o._pf_source_port + " -> " + o._pf_dest_host + ":" + o._pf_dest_port);
                        } else {
                            textView1db.setText("Port " + o._pf_source_port + " -> " + o._pf_dest_port);
                        }
                } else if (o.general_type.equals("custom")) {
                    if (textView1db != null)
                        textView1db.setText("Custom commands");
                } else if (textView1db != null) {
                    textView1db.setText("");
                }
                if (textView2db != null) {
                    textView2db.setText("");
                }
                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }

            } else if (o.general_servertype.equals("sms1")) {

                // The sender filter and body filter are joined with " - "; an empty filter still
                // leaves the separator.
                if (textView1db != null)
                    textView1db.setText(o._sms_contains_from + " - " + o._sms_contains_body);

                if (textView2db != null) {
                    if (!o._sms_deletefromphone)
                        textView2db.setText("Forward");
                    else
                        textView2db.setText("Forward/Delete");
                }

                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }
            } else if (o.general_servertype.equals("radiusproxy1")) {

                if (textView1db != null)
                    textView1db.setText(o._radiusproxy_ip);

                if (textView2db != null) {
                    String tmp_forwardto = "";
                    // An empty packet type shows as "all". With host h and port 1812 the line
                    // reads "all -> h:1812"; if either host or port is empty the arrow part is
                    // dropped.
                    if (!o._radiusproxy_packettype.equals("")) {
                        tmp_forwardto += o._radiusproxy_packettype;
                    } else {
                        tmp_forwardto += "all";
                    }

                    if (!o._radiusproxy_dest_host.equals("") && !o._radiusproxy_dest_port.equals("")) {
                        tmp_forwardto += " -> " + o._radiusproxy_dest_host + ":" + o._radiusproxy_dest_port;
                    }
                    textView2db.setText(tmp_forwardto);
                }

                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }
            } else if (o.general_servertype.equals("trigger1")) {

                if (textView1db != null)
                    textView1db.setText(o.general_name);

                if (textView2db != null) {
                    // The trigger event and its action are shown joined by an arrow.
                    textView2db.setText(o._trigger_on + " -> " + o._trigger_dowhat);
                }

                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }
            } else {

                if (textView1db != null) {
                    textView1db.setText(o.general_hostname);
                }
                if (textView2db != null) {
                    if (!o.general_block)
                        textView2db.setText("Forward: "+o.general_forward_host);
                    else
                        textView2db.setText("Blocked");
                }
                if (imageView1db != null) {
                    imageView1db.setImageResource(R.drawable.icon2_link);
                }

            }

            // tint the icon with the theme color
            if (imageView1db != null) {
                // The ColorStateList maps only the enabled state to the primary color.
                imageView1db.setColorFilter(
                        new ColorStateList(new int[][]{new int[]{ android.R.attr.state_enabled }}, new int[]{ThemeUtils.getPrimaryColor(getContext())}));
            }


        }

        return view;
    }

}
