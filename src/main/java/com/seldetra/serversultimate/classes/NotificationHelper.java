/*
 * Posts notifications on behalf of a serviceAll. showNotification builds a notification and makes
 * the service foreground with it under notificationId. The static showSimpleNotification posts an
 * ordinary notification that can open a given activity. Both derive a channel id from the
 * package_name string and the title, and on API 26 and later create that channel first. Exceptions
 * are logged under the "notifico" tag and never rethrown. showToast shows a toast from any thread.
 */
package com.seldetra.serversultimate.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import java.util.Random;

public class NotificationHelper {

    /**
     * Stays 0 until generateNotificationId runs. startForeground does not accept id 0, so call
     * generateNotificationId before showNotification.
     */
    private int notificationId = 0;

    public serviceAll service;

    public NotificationHelper(serviceAll service_p) {
        service = service_p;
    }

    /**
     * nextInt(40753636) returns 0 through 40753635, so after the offset the id falls between
     * 5753636 and 46507271.
     */
    public void generateNotificationId() {
        try {
            Random rand = new Random();
            notificationId = rand.nextInt(40753636) + 5753636;
        } catch (Exception e) {
        }
    }

    public void showNotification(String title, String barText, boolean vibrate) {

        try {

            // Lowercases the title and strips its spaces; for example, "Web Server" gives
            // package_name + ".webserver". The same string names the channel created below.
            String idString = service.getString(R.string.package_name) + "." + title.toLowerCase().replace(" ", "");
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(service, idString);
            builder.setContentTitle(title);
            // An empty barText skips this builder call.
            if (!barText.equals(""))
                builder.setContentText(barText);
            builder.setSmallIcon(R.drawable.ic_launcher_white);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId(idString);
            builder.setShowWhen(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setWhen(System.currentTimeMillis() + 500);
            builder.setOngoing(true);
            Intent resultIntent2 = new Intent();
            androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(service);
            stackBuilder.addNextIntent(resultIntent2);
            PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);

            Notification builtNotification = builder.build();
            // DEFAULT_VIBRATE is OR-ed into defaults after building, so any defaults already set
            // are kept.
            if (vibrate)
                builtNotification.defaults |= Notification.DEFAULT_VIBRATE;

            // NotificationChannel exists only from API 26, so older versions skip this. The
            // channel is created with badges disabled and no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel nc = new NotificationChannel(idString, title, NotificationManager.IMPORTANCE_DEFAULT);
                nc.setShowBadge(false);
                nc.setSound(null, null);
                mNotificationManager.createNotificationChannel(nc);
            }

            // Posts the notification and promotes the service to the foreground, which requires a
            // running service.
            service.startForeground(notificationId, builtNotification);
        } catch (Exception e) {
            try {
                Log.e("notifico", "addNotification err", e);
            } catch (Exception e2) {
                Log.e("notifico", "addNotification err", e2);
            }
        }
    }

    /**
     * Needs only a Context, not the service. activity may be null.
     */
    public static void showSimpleNotification(Context context, Class<?> activity, String title, String barText, String cntText) {

        try {

            String idString = context.getString(R.string.package_name) + "." + title.toLowerCase().replace(" ", "");
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, idString);
            builder.setContentTitle((title));
            if (!barText.equals(""))
                builder.setContentText(barText);
            builder.setSmallIcon(R.drawable.ic_launcher_white);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId(idString);
            builder.setShowWhen(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(System.currentTimeMillis() + 500);
            builder.setOngoing(false);
            PendingIntent pending = null;
            // Without an activity, no PendingIntent is built and the builder call after it is
            // skipped.
            if (activity != null) {
                Intent resultIntent2 = new Intent(context, activity);
                androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(context);
                stackBuilder.addParentStack(activity);
                stackBuilder.addNextIntent(resultIntent2);
                pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pending);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel nc = new NotificationChannel(idString, title, NotificationManager.IMPORTANCE_DEFAULT);
                nc.setShowBadge(false);
                nc.setSound(null, null);
                mNotificationManager.createNotificationChannel(nc);
            }

            // Each call draws a fresh id between 5753636 and 46507271, so a new notification
            // replaces an earlier one only if the random ids collide.
            int notificationId = new Random().nextInt(40753636) + 5753636;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Log.e("notifico", "setSimpleNotif err", e);
        }

    }

    /** A long toast; posted to the main looper, as server threads have no Looper of their own. */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

}
