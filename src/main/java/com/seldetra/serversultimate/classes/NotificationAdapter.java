/*
 * Shows notification rules as list rows. getView inflates a row or reuses a recycled one. It
 * builds the title from the type and rule labels, found through the parallel value and label
 * arrays of viewTabNotificationPopUp, and picks a description according to the rule. The row also
 * gets an alarm icon, tinted when a tint color was given.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.views.viewTabNotificationPopUp;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<DataSaveServersNotification> {

    int layoutResId = 0;
    /**
     * Zero means no tint is applied to the icon.
     */
    int tintColor = 0;
    private ArrayList<DataSaveServersNotification> notifications;

    public NotificationAdapter(Context context, int textViewResourceId, ArrayList<DataSaveServersNotification> friends, int tint) {
        super(context, textViewResourceId, friends);
        this.notifications = friends;
        this.layoutResId = textViewResourceId;
        this.tintColor = tint;
    }

    /**
     * Linear search of RULE_VALUES; the matching index picks the label from RULE_LABELS, so the
     * two arrays must stay aligned. An unknown or null rule gives "-".
     */
    public String getRuleLabel(DataSaveServersNotification k) {
        String value = k.general_rule;
        for (int i = 0; i < viewTabNotificationPopUp.RULE_VALUES.length; i++) {
            if (viewTabNotificationPopUp.RULE_VALUES[i].equals(value))
                return viewTabNotificationPopUp.RULE_LABELS[i];
        }
        return "-";
    }

    /**
     * Same lookup over TYPE_VALUES and TYPE_LABELS, returning "-" when nothing matches.
     */
    public String getTypeLabel(DataSaveServersNotification k) {
        String value = k.general_type;
        for (int i = 0; i < viewTabNotificationPopUp.TYPE_VALUES.length; i++) {
            if (viewTabNotificationPopUp.TYPE_VALUES[i].equals(value))
                return viewTabNotificationPopUp.TYPE_LABELS[i];
        }
        return "-";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; only a null convertView is inflated from layoutResId.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }
        DataSaveServersNotification s = notifications.get(position);
        if (s != null) {
            TextView tt = (TextView) v.findViewById(R.id.text1);
            TextView bt = (TextView) v.findViewById(R.id.text2);
            ImageViewColor iv = (ImageViewColor) v.findViewById(R.id.image1);
            // A type label A and a rule label B give "A -> B"; either part is "-" when unknown.
            String title = getTypeLabel(s) + " -> " + getRuleLabel(s);
            String desc = "-";
            // general_rule is dereferenced here, so it must not be null. A rule other than these
            // five keeps the description "-".
            if (s.general_rule.equals("email"))
                desc = "'" + s.general_email_to + "' and '" + s.general_email_subject + "'";
            else if (s.general_rule.equals("sms"))
                desc = "'" + s.general_sms_to + "' and '" + s.general_sms_body + "'";
            else if (s.general_rule.equals("notification"))
                desc = "'" + s.general_notif_line1 + "' and '" + s.general_notif_line2 + "'";
            else if (s.general_rule.equals("toast"))
                desc = "'" + s.general_toast_text + "'";
            else if (s.general_rule.equals("sound")) {
                // An empty path is shown as 'default' in quotes; any other path is shown quoted.
                if (s.general_path.equals(""))
                    desc = "'default'";
                else
                    desc = "'" + s.general_path + "'";
            }
            if (tt != null) tt.setText(title);
            if (bt != null) bt.setText(desc);
            if (iv != null) {
                iv.setImageResource(R.drawable.icon2_alarm);
                if (tintColor != 0) {
                    // A one-entry list keyed on state_enabled: enabled views get tintColor, and
                    // any other state falls back to 0 in ImageViewColor's lookup.
                    ColorStateList csl = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_enabled}, //enabled
                            },
                            new int[]{
                                    tintColor //enabled
                            }
                    );
                    iv.setColorFilter(csl);
                }
            }
        }
        return v;
    }


}
