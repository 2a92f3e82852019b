/*
 * Shows the user accounts of a server in a list. When getView must inflate a new row, it picks the
 * layout from the item's server type: list_item1 for "ftp1", "ssh1" and "dchub1", and list_item2
 * otherwise. It then fills in the username and either an Admin/Guest role (for "dchub1") or the
 * document root. Finally it sets a user icon tinted with the theme's primary color.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<DataSaveServersUsers> {

    private ArrayList<DataSaveServersUsers> items;

    public UserListAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersUsers> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataSaveServersUsers o = items.get(position);

        View v = convertView;
        // The layout is chosen only here, on inflation. A recycled convertView is used as it is,
        // so a row can keep the layout chosen for an earlier item of another server type.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (o.general_servertype.equals("ftp1") || o.general_servertype.equals("ssh1") || o.general_servertype.equals("dchub1")) {
                v = vi.inflate(R.layout.list_item1, null);
            } else {
                v = vi.inflate(R.layout.list_item2, null);
            }
        }

        if (o != null) {
            TextView text1 = (TextView) v.findViewById(R.id.text1);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            ImageViewColor image1 = (ImageViewColor) v.findViewById(R.id.image1);

            // For "dchub1" users the second line shows the role derived from general_isadmin
            // instead of a path. For example, general_isadmin false shows "Guest".
            if (o.general_servertype.equals("dchub1")) {
                if (text1 != null)
                    text1.setText((o.general_username));
                if (text2 != null) {
                    if (o.general_isadmin)
                        text2.setText(("Admin"));
                    else {
                        text2.setText(("Guest"));
                    }
                }
            } else {
                if (text1 != null)
                    text1.setText((o.general_username));
                if (text2 != null)
                    text2.setText((o.general_docroot));
            }

            // Every server type gets the same user icon. The tint below recolors it with the
            // primary color for the enabled state.
            if(image1!=null)
                image1.setImageResource(R.drawable.icon2_user);

            if(image1!=null) {
                ColorStateList colorList = new ColorStateList(
                    (new int[][]{
                        new int[]{android.R.attr.state_enabled} //enabled
                    }),
                    (new int[]{
                        ThemeUtils.getPrimaryColor(getContext())
                    })
                );
                image1.setColorFilter(colorList);
            }
        }
        return v;
    }
}
