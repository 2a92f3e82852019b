/*
 * Shows root folder entries as list_item1 rows, each with a folder icon tinted in the theme's
 * primary color. webnative1 entries show the username over the document root. Other entries show
 * their document name over the root, or only the root as the title when no name is set.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class RootsAdapter extends ArrayAdapter<DataSaveServersRoots> {

    private ArrayList<DataSaveServersRoots> servers;

    public RootsAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersRoots> servers) {
        super(context, textViewResourceId, servers);
        this.servers = servers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a null convertView is inflated; a recycled row keeps its views.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item1, null);
        }

        // Row data comes from the list reference given to the constructor.
        DataSaveServersRoots s = servers.get(position);
        if (s != null) {
            TextView tt = (TextView) v.findViewById(R.id.text1);
            TextView bt = (TextView) v.findViewById(R.id.text2);
            ImageViewColor iv = (ImageViewColor) v.findViewById(R.id.image1);


            // general_servertype and general_docname are dereferenced here, so neither may be
            // null.
            if (s.general_servertype.equals("webnative1")) {
                if (tt != null) {
                    tt.setText(s.general_username);
                }
                if (bt != null) {
                    bt.setText(s.general_docroot);
                }
                if (iv != null) {
                    iv.setImageResource(R.drawable.icon2_folder);
                }

            } else {
                if (!s.general_docname.equals("")) {
                    if (tt != null)
                        tt.setText(s.general_docname);
                    if (bt != null)
                        bt.setText(s.general_docroot);
                    if (iv != null)
                        iv.setImageResource(R.drawable.icon2_folder);
                } else {
                    // Without a name, the root moves to the title and text2 is cleared.
                    if (tt != null)
                        tt.setText(s.general_docroot);
                    if (bt != null)
                        bt.setText("");
                    if (iv != null)
                        iv.setImageResource(R.drawable.icon2_folder);
                }
            }


            if (iv != null) {
                // A one-entry list keyed on state_enabled, so an enabled icon takes the primary
                // color from ThemeUtils.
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
