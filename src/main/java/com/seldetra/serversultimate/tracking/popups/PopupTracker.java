/*
 * Counts, per popup name, how often the app has shown a popup (prefs "myPrefs", key
 * "popup_shown_<name>"), with the time of the last one ("popup_lasttime_<name>").
 */
package com.seldetra.serversultimate.tracking.popups;

import android.content.Context;

import com.seldetra.serversultimate.classes.PrefsStore;

public class PopupTracker {

    public PopupTracker(Context context) {
        this(context, "popup_alert");
    }

    public PopupTracker(Context context, String name) {
        try {
            PrefsStore prefs = new PrefsStore(context);
            prefs.putLong("popup_shown_" + name, prefs.getLong("popup_shown_" + name, 0) + 1);
            prefs.putLong("popup_lasttime_" + name, System.currentTimeMillis());
        } catch (Exception e) {
        }
    }
}
