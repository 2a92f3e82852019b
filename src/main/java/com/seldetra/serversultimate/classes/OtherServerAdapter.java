/*
 * Shows entries of many server kinds as list rows, switching on general_servertype. When a new row
 * has to be inflated, the item's type picks one of two layouts. The same type then decides which
 * fields fill text1 and text2 and which icon is shown. Finally the icon is tinted with the primary
 * color from ThemeUtils.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class OtherServerAdapter extends ArrayAdapter<DataSaveServersOther> {

    private ArrayList<DataSaveServersOther> servers;

    public OtherServerAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersOther> servers) {
        super(context, textViewResourceId, servers);
        this.servers = servers;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        String t = servers.get(position).general_servertype;
        return (t.equals("email1") || t.equals("git1") || t.equals("loadbalancer1") || t.equals("upnpportmapper1")) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is read before inflation because its type chooses the layout.
        DataSaveServersOther sd = servers.get(position);
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // email1, git1, loadbalancer1 and upnpportmapper1 use list_item2, and every other type
            // uses list_item1. A recycled convertView already has the layout of its view type.
            if (sd.general_servertype.equals("email1") || sd.general_servertype.equals("git1") || sd.general_servertype.equals("loadbalancer1") || sd.general_servertype.equals("upnpportmapper1"))
                v = vi.inflate(R.layout.list_item2, null);
            else
                v = vi.inflate(R.layout.list_item1, null);
        }
        if (sd != null) {
            TextView tt = (TextView) v.findViewById(R.id.text1);
            TextView bt = (TextView) v.findViewById(R.id.text2);
            ImageViewColor iv = (ImageViewColor) v.findViewById(R.id.image1);
            // The email, git, upnp and load balancer branches set only the title and icon; text2
            // is not set by them.
            if (sd.general_servertype.equals("email1")) {
                if (tt != null) {
                    tt.setText(sd.general_domain);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_email);
                }
            } else if (sd.general_servertype.equals("git1")) {
                if (tt != null) {
                    tt.setText(sd._git_mapping);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_database);
                }
            } else if (sd.general_servertype.equals("upnpportmapper1")) {
                if (tt != null) {
                    // For example, external port 8080, internal port 80 and protocol TCP give
                    // "8080 -> " followed by toip and ":80 (TCP)".
                    tt.setText(sd._upnpportmapper_port_external + " -> " + sd._upnpportmapper_toip + ":" + sd._upnpportmapper_port_internal + " (" + sd._upnpportmapper_protocol + ")");
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("loadbalancer1")) {
                if (tt != null) {
                    // Shown as host:port; for example, host "lb" and port 8000 give "lb:8000".
                    tt.setText(sd.general_host + ":" + sd.general_port1);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_router);
                }
            } else if (sd.general_servertype.equals("gopher1")) {
                if (tt != null) {
                    // Gopher rows show the transaction and type as the title, with the regex as
                    // the subtitle.
                    tt.setText(sd._gopher_transaction + " - " + sd._gopher_type);
                }
                if (bt != null) {
                    bt.setText(sd._gopher_regex);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("socks1")) {
                String name = sd.general_host;
                // Port 0 is shown as 1080; for example, host "proxy" with port 0 gives
                // "proxy:1080".
                if (sd.general_port1 == 0)
                    name += ":1080";
                else
                    name += ":" + sd.general_port1;

                String type = "";
                // The first two branches both append just the username. The subtitle is therefore
                // the username whenever it is non-empty and "No login" otherwise, and the password
                // never appears.
                if (!sd.general_username.equals("") && !sd.general_password.equals(""))
                    type += sd.general_username;
                else if (!sd.general_username.equals(""))
                    type += sd.general_username;
                else
                    type = "No login";

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_resize);
                }
            } else if (sd.general_servertype.equals("rsync1")) {
                // Rsync rows show the name over the path.
                String name = sd.general_name;
                String type = sd.general_path;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("ogg1")) {
                // Ogg rows show the source over the local mount.
                String name = sd._ogg_source;
                String type = sd._ogg_local_mount;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("icecast1")) {
                String name = sd._icecast_queuename;
                // For example, mountpoint "/live" and folder "music" give "/live - music" under
                // the queue name.
                String type = sd._icecast_mountpoint + " - " + sd._icecast_folder;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("napster1")) {
                String name = sd.general_name;
                // For example, a limit of 50 and level "1" give "User limit: 50 - 1".
                String type = "User limit: " + sd._napster_userlimit + " - " + sd._napster_level;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("multicastdns1")) {
                // Multicast DNS rows show the key over the value, as DHCP rows do with general_key
                // and general_value.
                String name = sd._multicastdns_key;
                String type = sd._multicastdns_value;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("dhcpnativeipv41")) {
                String name = sd.general_key;
                String type = sd.general_value;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("dnsnative1")) {
                // DNS rows pair the host with the IP; web rows below pair the extension with the
                // MIME type.
                String name = sd._dnsnative_host;
                String type = sd._dnsnative_ip;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            } else if (sd.general_servertype.equals("webnative1")) {
                String name = sd._webnative_ext;
                String type = sd._webnative_mime;

                if (tt != null) {
                    tt.setText(name);
                }
                if (bt != null) {
                    bt.setText(type);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_arrow_up);
                }
            }

            // Applied to every row whatever its type. A type matching none of the branches above
            // gets only this tint, with no text or icon set by this method. The list is rebuilt on
            // each call from the current primary color.
            if (iv != null) {
                ColorStateList csl = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}, //enabled
                        },
                        new int[]{
                                ThemeUtils.getPrimaryColor(getContext()) //enabled
                        }
                );
                iv.setColorFilter(csl);
            }
        }
        return v;
    }
}
