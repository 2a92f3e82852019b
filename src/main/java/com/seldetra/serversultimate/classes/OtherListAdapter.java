/*
 * Renders DataOther entries as rows with two lines of text and an optional tinted icon. It
 * inflates the layout id passed to the constructor and reuses recycled views. Rows are filled only
 * from the entry's _start_ fields, and each icon branch resets whatever a recycled row may still
 * be showing.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class OtherListAdapter extends ArrayAdapter<DataOther> {
	
	private ArrayList<DataOther> items;
    /**
     * The layout inflated for new rows; the same id is given to ArrayAdapter as its text view
     * resource.
     */
    int layoutRes;
        
    public OtherListAdapter(Context context, int textViewResourceId, ArrayList<DataOther> objects) {
    	super(context, textViewResourceId, objects);
        this.items = objects;
        this.layoutRes = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(layoutRes, null);
            }
            
            final DataOther o = items.get(position);
            if (o != null) {
                    TextView tv1 = (TextView) v.findViewById(R.id.text1);
                    TextView tv2 = (TextView) v.findViewById(R.id.text2);
                    ImageViewColor iv = (ImageViewColor) v.findViewById(R.id.image1);
                    if (tv1 != null) {
                          tv1.setText(o._start_txt1);
                    }
                    if (tv2 != null) {
                    	tv2.setText(o._start_txt2);
                    }
                    if(iv != null) {
                    	// An image id of 0 means no icon: the drawable and the tint are both
                    	// cleared, so a reused row shows nothing from its previous item.
                    	if(o._start_image1!=0) {
                    		iv.setImageResource(o._start_image1);
	                    	// Likewise, a color of 0 means untinted, and clearing the filter
	                    	// removes any tint left on a recycled view.
	                    	if(o._start_image1_color!=0) {
	                    		ColorStateList csl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},new int[] {o._start_image1_color});
		                    	iv.setColorFilter(csl);
	                    	} else {
	                    		iv.clearColorFilter();
	                    	}
                    	} else {
                    		iv.setImageDrawable(null);
                    		iv.clearColorFilter();
                    	}
                    }
            }
            return v;
    }
    
}
