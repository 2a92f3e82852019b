/*
 * Renders each start/stop trigger rule as one list row. getView reuses or inflates a row, takes
 * the item at that position and uses its general_type ("wifi", "sms", "call", "power" or
 * "cronjob") to fill a heading, a summary line and an icon. connectionStateText and actionText
 * turn the stored keywords into display labels. Every row's icon is then tinted with the theme's
 * primary color. The adapter indexes the same list it hands to the superclass, so rows show
 * whatever that list holds when they are drawn.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class ServerStartStopAdapter extends ArrayAdapter<DataSaveServersStartStop> {

    /**
     * The same list object passed to the superclass; getView reads it directly by position.
     */
    private ArrayList<DataSaveServersStartStop> items;

    public ServerStartStopAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersStartStop> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    /**
     * Maps a stored state keyword to a label. Matching is exact, so any other value, including a
     * different letter case, yields "Error". A null argument throws NullPointerException because
     * equals is called on it.
     */
    public String connectionStateText(String string) {
        if (string.equals("connect"))
            return "Connected";
        if (string.equals("disconnect"))
            return "Disconnected";
        else
            return "Error";
    }

    /**
     * Maps a stored action keyword to a label; for example "restartserver" gives "Restart server".
     * Unknown keywords give "Error", and null throws as in connectionStateText.
     */
    public String actionText(String string) {
        if (string.equals("startserver"))
            return "Start server";
        if (string.equals("stopserver"))
            return "Stop server";
        if (string.equals("switchserver"))
            return "Switch server";
        if (string.equals("restartserver"))
            return "Restart server";
        else
            return "Error";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // convertView is non-null when the list recycles a row, and then no inflation happens.
        // Rows of every trigger type share the list_item1 layout.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item1, null);
        }

        DataSaveServersStartStop o = items.get(position);
        if (o != null) {
            TextView text1 = (TextView) v.findViewById(R.id.text1);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            ImageViewColor image1 = (ImageViewColor) v.findViewById(R.id.image1);
            
            // Types are compared exactly. An unrecognized type sets no text or icon, so the row
            // keeps what the inflated or recycled view already held.
            if(o.general_type.equals("wifi")) {
                if (text1 != null)
                    text1.setText(("WIFI network: " + o.general_wifi_wifinetwork));
                if (text2 != null)
                    text2.setText((connectionStateText(o.general_wifi_onconndisconn) + " -> " + actionText(o.general_wifi_dostartstop)));
                if (image1 != null)
                    image1.setImageResource(R.drawable.icon2_repeat);
            } else if(o.general_type.equals("sms")) {
                if (text1 != null)
                    text1.setText(("Receive SMS: " + o.general_sms_contains_from));
                if (text2 != null)
                    text2.setText((actionText(o.general_sms_dostartstop)));
                if (image1 != null)
                    image1.setImageResource(R.drawable.icon2_repeat);
            } else if(o.general_type.equals("call")) {
                if (text1 != null)
                    text1.setText(("Call from: " + o.general_call_contains_from));
                if (text2 != null)
                    text2.setText((actionText(o.general_call_dostartstop)));
                if (image1 != null)
                    image1.setImageResource(R.drawable.icon2_repeat);
            } else if(o.general_type.equals("power")) {
                if (text1 != null)
                    text1.setText(("Power: " + connectionStateText(o.general_power_onconndisconn)));
                if (text2 != null)
                    text2.setText((actionText(o.general_power_dostartstop)));
                if (image1 != null)
                    image1.setImageResource(R.drawable.icon2_repeat);
            } else if(o.general_type.equals("cronjob")) {
                if (text1 != null)
                    text1.setText(("Cronjob: " + o.general_cronjob_rule));
                if (text2 != null)
                    text2.setText((actionText(o.general_cronjob_dostartstop)));
                if (image1 != null)
                    image1.setImageResource(R.drawable.icon2_repeat);
            }

            // The tint runs for every row, whatever its type. The single state_enabled entry maps
            // to the primary color, so an enabled image is drawn in that color.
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
