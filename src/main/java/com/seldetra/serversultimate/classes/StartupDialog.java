/*
 * The "what's new" dialog shown once after the app was installed or updated (viewStart1) and on
 * demand (AboutFragment). The version last shown is kept in the prefs ("myPrefs",
 * "startupdialog_version"); closing the dialog stores the current one.
 */
package com.seldetra.serversultimate.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.seldetra.serversultimate.store.AppInfo;

public class StartupDialog {

    private final Activity activity;
    private final PrefsStore prefs;

    public StartupDialog(Activity activity) {
        this.activity = activity;
        this.prefs = new PrefsStore(activity);
    }

    public String getStoredVersion() {
        return prefs.getString("startupdialog_version", "");
    }

    public String getCurrentVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public AlertDialog.Builder createDialog() {
        WebView webView = new WebView(activity);
        webView.loadData("<html><body><h3>" + AppInfo.getAppName(activity, "") + " " + getCurrentVersion()
                + "</h3><p>Thank you for installing this version.</p></body></html>", "text/html", "UTF-8");
        return new AlertDialog.Builder(activity).setTitle("What's new").setView(webView).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.putString("startupdialog_version", getCurrentVersion());
                    }
                });
    }
}
