/*
 * Shows allowed-IP rules in a list. The adapter keeps the same list it hands to ArrayAdapter, and
 * getView fills each row from the rule at that position: the address, a readable label for its
 * action, and a firewall icon tinted with the theme's primary color from ThemeUtils.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class IpListAdapter extends ArrayAdapter<DataSaveServersAllowedIP> {
	
	private ArrayList<DataSaveServersAllowedIP> items;
        
    public IpListAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersAllowedIP> objects) {
    	super(context, textViewResourceId, objects);
        this.items = objects;
    }
    
    /**
     * Maps the stored action code to its display text. Any code other than the three known ones
     * shows "Error", and value must not be null because equals is called on it.
     */
    public String getActionLabel(String value) {
    	if(value.equals("onlyallow"))
    		return "Only allow";
    	else if(value.equals("block"))
    		return "Block";
    	else if(value.equals("donothing"))
    		return "Do nothing";
    	else
    		return "Error";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                    // Always inflates list_item1, whatever resource id the constructor got; a
                    // recycled convertView is reused as it is.
                    v = vi.inflate(R.layout.list_item1, null);
            }
            
            final DataSaveServersAllowedIP o = items.get(position);
            // A null entry leaves the row as it was inflated or recycled.
            if (o != null) {
                    TextView tv1 = (TextView) v.findViewById(R.id.text1);
                    TextView tv2 = (TextView) v.findViewById(R.id.text2);
                    ImageViewColor iv = (ImageViewColor) v.findViewById(R.id.image1); 
                    if (tv1 != null) {
                          tv1.setText(o.general_ip);
                    }
                    if (tv2 != null) {
                    	tv2.setText(getActionLabel(o.general_allowblockip));
                    }
                    if(iv != null) {
                    	iv.setImageResource(R.drawable.icon2_firewall);
                    }
                    if(iv != null) {
                    	// A one-state list holding only the theme color, so the icon tint follows
                    	// the current theme, which is white on dark themes.
                    	ColorStateList csl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},new int[] {ThemeUtils.getPrimaryColor(getContext())});
                    	iv.setColorFilter(csl);
                    }
            }
            return v;
    }
    
}
