/*
 * Home-screen widget that starts or stops a chosen set of servers. Each widget has an entry in the
 * data_widgets preference, written by viewWidgetConfig: appWidgetId#a#key#a#name#a#inputs, entries
 * joined by #XX#, inputs being server unique ids joined by #b# (remote ones remoteId#rc#command). A
 * tap sends type=widget, what=startstop and the appWidgetId to serviceAll, which toggles the
 * servers and reports their state back through updateWidgetState.
 */
package com.seldetra.serversultimate.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

public class providerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            String[] entry = getEntry(context, id);
            if (entry != null)
                updateWidget(context, id, entry[2], false);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds)
            removeEntry(context, id);
    }

    /** The saved entry of a widget split on #a#, or null when it has none (or an incomplete one). */
    static String[] getEntry(Context context, int appWidgetId) {
        for (String saved : new PrefsStore(context).getString("data_widgets", "").split("#XX#")) {
            if (saved.startsWith(appWidgetId + "#a#")) {
                String[] entry = saved.split("#a#");
                return entry.length > 3 ? entry : null;
            }
        }
        return null;
    }

    /** Drops the entry of a widget from data_widgets. */
    static void removeEntry(Context context, int appWidgetId) {
        PrefsStore prefs = new PrefsStore(context);
        String kept = "";
        for (String saved : prefs.getString("data_widgets", "").split("#XX#"))
            if (!saved.trim().equals("") && !saved.startsWith(appWidgetId + "#a#"))
                kept = kept + saved + "#XX#";
        prefs.putString("data_widgets", kept);
    }

    /** Shows the name and state of a widget and sets its tap to ask serviceAll to start or stop. */
    static void updateWidget(Context context, int appWidgetId, String name, boolean started) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_servers);
        views.setTextViewText(R.id.widget_text1, name);
        views.setTextViewText(R.id.widget_text2, started ? "started" : "stopped");
        views.setImageViewResource(R.id.widget_image1, started ? R.drawable.icon1_stop2_white : R.drawable.icon1_start2_white);

        Intent intent = new Intent(context, serviceAll.class);
        intent.putExtra("type", "widget");
        intent.putExtra("what", "startstop");
        intent.putExtra("appWidgetId", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Called by serviceAll when a local server started or stopped. serversStarted lists the running
     * servers as #XX#id#XX#...; a widget shows started when all of its servers run.
     */
    public static void updateWidgetState(Context context, String serversStarted, String serverUniqueId, boolean started) {
        for (String saved : new PrefsStore(context).getString("data_widgets", "").split("#XX#")) {
            String[] entry = saved.split("#a#");
            if (entry.length <= 3 || entry[3].contains("#rc#") || !entry[3].contains(serverUniqueId))
                continue;
            boolean allStarted = true;
            for (String id : entry[3].split("#b#"))
                if (!id.equals(""))
                    allStarted &= id.equals(serverUniqueId) ? started : serversStarted.contains("#XX#" + id + "#XX#");
            try {
                updateWidget(context, Integer.parseInt(entry[0]), entry[2], allStarted);
            } catch (Exception e) { }
        }
    }

    /** Called by serviceAll with the answer of a remote device to a widget's start/stop. */
    public static void updateWidgetState(Context context, int appWidgetId, String key, boolean started) {
        String[] entry = getEntry(context, appWidgetId);
        if (entry != null && entry[1].equals(key))
            updateWidget(context, appWidgetId, entry[2], started);
    }
}
