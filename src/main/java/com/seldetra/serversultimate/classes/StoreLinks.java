/*
 * Picks an app store from the distribution string that AppInfo reports, then names that store,
 * opens an app's page in it, or builds a web URL for that page. All three methods check the same
 * distribution values in the same order and fall back to the platform's Play store when none
 * match. Every exception is caught, so none of them throws to the caller.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldetra.serversultimate.store.AppInfo;

public class StoreLinks {

    /**
     * "Play" is also returned when getDistribution throws or returns null, because the resulting
     * exception is caught before dist is changed.
     */
    public static String getStoreName(Context mainclass) {
        String dist = "Play";
        try {
            if (AppInfo.getDistribution().equals("amazon")) {
                dist = "Amazon";
            } else if (AppInfo.getDistribution().equals("slideme")) {
                dist = "SlideME";
            } else if (AppInfo.getDistribution().equals("getjar")) {
                dist = "GetJar";
            } else if (AppInfo.getDistribution().equals("ouya")) {
                dist = "Ouya";
            }
        } catch (Exception e) {
        }
        return dist;
    }

    /**
     * string is the app id that goes into each store URI. FLAG_ACTIVITY_NEW_TASK is set on every
     * Intent because starting an activity from a Context that is not an Activity requires it.
     */
    public static void openStorePage(final Context mainclass, final String string) {
        try {
            if (AppInfo.getDistribution().equals("amazon")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + string));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainclass.startActivity(intent);
            } else if (AppInfo.getDistribution().equals("slideme")) {
                // If no installed app handles this store's own URI scheme, startActivity throws
                // and the catch opens a web page instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?id=" + string));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainclass.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/slideme-marketplace"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainclass.startActivity(intent);
                }
            } else if (AppInfo.getDistribution().equals("getjar")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.getjar.com/" + string));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainclass.startActivity(intent);
            } else if (AppInfo.getDistribution().equals("ouya")) {
                // For this distribution nothing is launched, and the user only sees an alert.
                NetworkUtils.showAlert(mainclass, "Information", "Unfortunately we can't forward you automatically to the app for now. Please search for the app on the Ouya store.");
            } else {
                // Tries the market: scheme first. If no app can handle it, startActivity throws
                // and the same app page is opened over the web.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + string));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainclass.startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + string));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainclass.startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    public static String getStoreUrl(Context mainclass, final String string) {
        // This default is returned unchanged for the branch that shows an alert and whenever an
        // exception is thrown.
        String url = "http://www.appmaker.example/";
        try {
            if (AppInfo.getDistribution().equals("amazon")) {
                url = "http://www.amazon.com/gp/mas/dl/android?p=" + string;
            } else if (AppInfo.getDistribution().equals("slideme")) {
                url = "http://slideme.org/application/slideme-marketplace";
            } else if (AppInfo.getDistribution().equals("getjar")) {
                url = "http://www.getjar.com/" + string;
            } else if (AppInfo.getDistribution().equals("ouya")) {
                // Calling this only to get a URL still pops up this alert as a side effect.
                NetworkUtils.showAlert(mainclass, "Information", "Unfortunately we can't forward you automatically to the app for now. Please search for the app on the Ouya store.");
            } else {
                url = "https://play.google.com/store/apps/details?id=" + string;
            }
        } catch (Exception e) {
        }
        return url;
    }

}
