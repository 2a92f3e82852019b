/*
 * The "what's new" dialog shown once after the app was installed or updated (viewStart1) and on
 * demand (AboutFragment). The version last shown is kept in the prefs ("myPrefs",
 * "startupdialog_version"); closing the dialog stores the current one. The changes of the current
 * version are the lines of the string array "changelog".
 */
package com.seldetra.serversultimate.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.WebView;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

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
        String changes = "";
        for (String line : activity.getResources().getStringArray(R.array.changelog))
            changes += "<li>" + TextUtils.htmlEncode(line) + "</li>";
        WebView webView = new WebView(activity);
        webView.loadData("<html><body><h3>" + AppInfo.getAppName(activity, "") + " " + getCurrentVersion()
                + "</h3><ul>" + changes + "</ul></body></html>", "text/html", "UTF-8");
        return new AlertDialog.Builder(activity).setTitle("What's new").setView(webView).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.putString("startupdialog_version", getCurrentVersion());
                    }
                });
    }
}
