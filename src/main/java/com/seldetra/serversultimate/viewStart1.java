/*
 * Start-screen activity that starts and binds a background service. Once the binding delivers the
 * service, it runs a startup chain: onServiceReady, a trial-expiry check, the storage-permission
 * request, an SSL notice on API level 8, and finally showPromos, which shows a trial countdown, an
 * update dialog or one promotional popup. It hosts a MainFragment whose selected tab survives
 * recreation through the "tab" key, and it forwards lifecycle events to an AdManager that fills
 * the bottom banner. The service reference and ad manager are shared by the lifecycle methods, and
 * most calls swallow exceptions so a failing step does not stop the activity.
 */
package com.seldetra.serversultimate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.RateDialogHelper;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.SocialMediaPrompt;
import com.seldetra.serversultimate.classes.StartupDialog;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.store.AdManager;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.ui.dialogs.popups.AlertPopup;
import com.seldetra.serversultimate.ui.dialogs.popups.ConsentPopup;
import com.seldetra.serversultimate.views.MainFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class viewStart1 extends AppCompatActivity {

    PrefsStore prefs;
    /**
     * Set only by the connection callback and cleared only by onServiceDisconnected; onCreate and
     * onResume bind only while it is null.
     */
    serviceAll service = null;
    AdManager adManager;
    RateDialogHelper promoPopup = new RateDialogHelper();
    SocialMediaPrompt promoPopupAlt = new SocialMediaPrompt();
    ServerBrowser dialogs = new ServerBrowser();
    StartupDialog startupDialog;

    /**
     * Tab restored from the saved bundle under "tab" and handed to MainFragment.newInstance; it is
     * 0 on a fresh start.
     */
    int tabIndex = 0;

    LinearLayout bannerLayout = null;

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The cast assumes the binder came from serviceAll. The startup chain then begins, so
            // it runs again on every new connection.
            service = ((serviceAll.LocalBinder) localBinder).getService();
            onServiceReady();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        // Applied before super.onCreate and setContentView, so it comes before the layout is
        // inflated.
        com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
        prefs = new PrefsStore(this);

        super.onCreate(b);

        //startService
        if(!NetworkUtils.isServiceRunning(this))
            startService(new Intent(this, serviceAll.class));

        adManager = new AdManager(this);

        try {
            // Initialization failures are ignored; the instance created above is still used for
            // banners and lifecycle calls.
            AdManager.initialize(this);
        } catch (Exception e) { }

        // Dialog shown when the app was updated to a new version
        startupDialog = new StartupDialog(this);

        if (b!=null){
            // The bundle is present only when the activity is recreated; the value was written by
            // onSaveInstanceState.
            try { tabIndex = b.getInt("tab"); } catch (Exception e) { }
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle( AppInfo.getAppTitle("current") );
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityPadding(this) + AppInfo.getAppLabel( this, "current" ) );
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityGap(this) + "loading...");

        setContentView(R.layout.start_panels);

        try {
           bannerLayout = (LinearLayout) findViewById(R.id.StartllHoriz14);
        } catch (Exception e) { }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The "Start" string must match the one onSaveInstanceState passes when it looks up this
        // MainFragment.
        transaction.replace( R.id.fragment_left, MainFragment.newInstance(tabIndex) , "Start" );
        transaction.commit();


        // Needs bannerLayout, so it runs after setContentView and the lookup above.
        showBanner();

        // Binding is asynchronous, so the startup chain continues in onServiceConnected rather
        // than here.
        if (service ==null)
		try {
			bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {

		} catch (Error e) {

		}
        else
            onServiceReady();
    }

    @Override
    public void onDestroy(){
        // destroy and release sit in separate guards so a failure in one does not skip the other.
        // adManager is then nulled, so later calls hit their null checks or catch blocks.
        try {
            if (adManager!=null) {
                adManager.destroy();
            }
        } catch (Exception e) {
        }
        try {
            try {
                adManager.release();
            } catch (Exception e) {
            }
            adManager = null;
        } catch (Error e) { }

        try {
            // onPause has usually unbound already; unbinding a connection that is not bound throws
            // IllegalArgumentException, which the catch absorbs.
            unbindService(serviceConnection);
        } catch (Exception e) {

        } catch (Error e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 9 is the one requestStoragePermissions uses. Only the first result continues to
            // showSslWarning, and grantResults is not inspected, so the chain goes on whether or
            // not access was granted. A repeated result does not replay the SSL notice and promos.
            case 9:
                permissionRequests++;
                if (permissionRequests>1) break;

                showSslWarning();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (adManager!=null) {
                adManager.resume();
            }
        } catch (Exception e) { }

        try {
            // Restarts the service if it stopped while paused. Binding again happens only when the
            // reference is null, which the unbind in onPause does not change.
            if(!NetworkUtils.isServiceRunning(this))
                try {
                    startService(new Intent(this, serviceAll.class));
                } catch (Exception e) { } catch (Error e) { }

            if (service ==null)
                bindService(new Intent(this, serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    @Override
    protected void onPause() {
        try {
            if (adManager!=null) {
                adManager.pause();
            }
        } catch (Exception e) { }

        super.onPause();

        // Unbinds on every pause. service keeps its old value because onServiceDisconnected is not
        // called for a deliberate unbind.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Looks up the fragment by the "Start" string from onCreate and saves its selectedTab
            // under "tab", the key onCreate reads back.
            MainFragment mf = (MainFragment) getSupportFragmentManager().findFragmentByTag("Start");
            if (mf!=null){
                outState.putInt("tab", mf.selectedTab);
            }
        } catch (Exception e) { }
        super.onSaveInstanceState(outState);
    }

    /**
     * Ensures setupAds runs at most once per activity instance, even if showBanner is called
     * again.
     */
    boolean bannerShown = false;
    public void showBanner(){
        try {
            // Loads only into an empty container, so a repeated call does not add a second banner.
            if (bannerLayout!=null && bannerLayout.getChildCount()==0) {
                adManager.loadBanner(this, bannerLayout, "banner_bottom_start");
                adManager.displayBanner();
            }
        }catch(Exception | Error e){
        }

        if(bannerShown == false){
            bannerShown = true;
            setupAds();
        }
    }
    public void onBannerLoaded(){
    }

    public void setupAds() {
        try {
            // Registers the callback only when isPaidVersion reports true; if that check throws,
            // the callback is still registered.
            if (!AppInfo.isPaidVersion(this)) return;
        } catch (Exception e) { }

        try {
            adManager.setCallback(new AdManager.AdCallback() {
                @Override
                public void onCallback(boolean value) {
                    boolean callbackOk = value;
                    String callbackState = "a callbackOk:" + (callbackOk ? "true" : "false");

                    try {
                        if (viewStart1.this==null) return;
                        // Posted with runOnUiThread so the menu refresh happens on the UI thread,
                        // whichever thread calls onCallback; below API 11 supportInvalidateOptionsMenu is used
                        // instead of invalidateOptionsMenu.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            if (viewStart1.this==null) return;
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        viewStart1.this.invalidateOptionsMenu();
                                    } else {
                                        viewStart1.this.supportInvalidateOptionsMenu();
                                    }
                                } catch (Exception e) { }
                            return;
                            }
                        });
                    } catch (Exception e) { }
                }
            });
        } catch (Exception e) { }
    }


    public void showGdprDialog() {
        try {
            boolean isConsentNeeded = adManager.isConsentNeeded();
            // The popup is built only when the ad manager reports that consent is needed. It is
            // kept in a field so the button listeners can dismiss it.
            if (isConsentNeeded == true) {
                progressDialog = new ConsentPopup(this);
                progressDialog.getBuilder().setTitle(getString( R.string.gdpr ));
                progressDialog.setItems(dialogItems);
                progressDialog.setState(1);
                // Positive records consent with personalized ads, neutral records consent with
                // non-personalized ads, and negative opens the paid package's store page without
                // recording consent.
                progressDialog.setPositiveButton(getString( R.string.loading ), new AlertPopup.ResultListener() {
                    @Override
                    public void onResult(HashMap<String, Object> result) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) { }

                        try {
                            adManager.setPersonalized(true);
                            adManager.setConsent(true);
                            onBannerLoaded();
                        } catch (Exception e) { }
                    }
                });
                progressDialog.setNeutralButton(getString( R.string.loading ), new AlertPopup.ResultListener() {
                    @Override
                    public void onResult(HashMap<String, Object> result) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) { }

                        try {
                            adManager.setPersonalized(false);
                            adManager.setConsent(true);
                            onBannerLoaded();
                        } catch (Exception e) { }
                    }
                });
                progressDialog.setNegativeButton(getString( R.string.loading ), new AlertPopup.ResultListener() {
                    @Override
                    public void onResult(HashMap<String, Object> result) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) { }

                        try {
                            StoreLinks.openStorePage(viewStart1.this, getString(R.string.package_name_paid));
                        } catch (Exception e) { }
                    }
                });
                progressDialog.show();
            }
        } catch (Exception e) { }
    }


    public void onServiceReady(){
    	// Unpaid builds stop here with the trial-ended dialog once the trial has expired, so
    	// permissions and later prompts never run; paid builds go straight to permissions.
    	if (!AppInfo.isPaidBuild()){
            if (TrialManager.isTrialExpired(this)) {
                dialogs.showTrialEndedDialog(this);
                return;
            } else {
                requestStoragePermissions();
            }
        }else{
            requestStoragePermissions();
        }
    }

    public void showSslWarning(){
        // Only API level 8 gets the notice, and only until the user closes it with the
        // don't-show-again box ticked; every path ends in showPromos.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            if (!prefs.getBoolean("start1_df4t43t",false)) {
                AlertDialog.Builder dialog = dialogs.createMessageDialog(this, "Information", "Your device is running android Froyo (2.2) which unfortunately has a bug regarding SSL. If you add a server which uses SSL and you try to stop it the app will hang. This is because of a bug in Android Froyo which causes us not to be able to close a SSL server, so keep that in mind.");
                dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saves the box state as it stands, so closing with the box unticked shows
                        // the notice again on the next start.
                        boolean dontshow = dialogs.dontShowAgainBox.isChecked();
                        prefs.putBoolean("start1_df4t43t", dontshow);
                        showPromos();
                    }
                });
                dialog.show();
            } else {
                showPromos();
            }
        } else {
            showPromos();
        }
    }

    /**
     * Counts results for request code 9 so that only the first continues the startup chain.
     */
    int permissionRequests = 0;
    public void requestStoragePermissions(){
        // Below API 23 the method does nothing, so neither showSslWarning nor showPromos is
        // reached from this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsNeeded = new ArrayList<String>();

            // When this check for WRITE_EXTERNAL_STORAGE does not return PERMISSION_GRANTED, both
            // READ (API 17 and up) and WRITE are queued together.
            if (androidx.core.content.ContextCompat.checkSelfPermission(viewStart1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }


            // With nothing queued, the chain continues straight to showSslWarning; otherwise the
            // array goes out with request code 9, the code onRequestPermissionsResult handles.
            if (permissionsNeeded.size()>0){
                String[] permissionsArray = new String[permissionsNeeded.size()];
                permissionsArray = permissionsNeeded.toArray(permissionsArray);

                androidx.core.app.ActivityCompat.requestPermissions(viewStart1.this, permissionsArray, 9);
            } else {
                showSslWarning();
            }
        }
    }

    ArrayList<HashMap<String, Object>> dialogItems = new ArrayList<HashMap<String, Object>>();
    ConsentPopup progressDialog = null;

    public boolean canShowAds(){
        return adManager.isConsentNeeded();
    }

    public void showPromos(){
    	// For unpaid builds the prompts below appear only when checkTrial showed no trial dialog;
    	// paid builds skip the trial check. In both cases the update dialog comes first, then
    	// promoPopup, then promoPopupAlt, and at most one is shown.
    	if (!AppInfo.isPaidBuild()){
            if (!checkTrial()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The update dialog needs a stored version that differs from the current
                        // one and isWebViewAvailable to be true; showing it returns before any
                        // promo popup.
                        if (!startupDialog.getStoredVersion().equals(startupDialog.getCurrentVersion()) && NetworkUtils.isWebViewAvailable(viewStart1.this)) {
                            startupDialog.createDialog().show();
                            return;
                        }

                        if (promoPopup.shouldShow(viewStart1.this)) {
                            try {
                                promoPopup.show(viewStart1.this);
                            } catch (Exception ignored) {
                            }
                        } else if (promoPopupAlt.shouldShow(viewStart1.this)) {
                            try {
                                promoPopupAlt.showPrompt(viewStart1.this);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        }else{
            if (AppInfo.isPaidBuild()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!startupDialog.getStoredVersion().equals(startupDialog.getCurrentVersion()) && NetworkUtils.isWebViewAvailable(viewStart1.this)) {
                            startupDialog.createDialog().show();
                            return;
                        }

                        if (promoPopup.shouldShow(viewStart1.this)) {
                            try {
                                promoPopup.show(viewStart1.this);
                            } catch (Exception ignored) {
                            }
                        } else {
                            if (promoPopupAlt.shouldShow(viewStart1.this)) {
                                try {
                                    promoPopupAlt.showPrompt(viewStart1.this);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a trial countdown at most once per time band and returns whether one was due, which
     * showPromos uses to hold back its other prompts.
     */
    public boolean checkTrial(){
        boolean show = true;

        String tim_ = "7 days";

        try {
            long time_now = new java.util.Date().getTime();
            long time_trialstarted = prefs.getLong("_time_trialstarted",0);

            // A stored start below 1000 ms, including the default 0, counts as unset, so the first
            // call records the current time as the trial start.
            if(time_trialstarted<1000){
                prefs.putLong("_time_trialstarted",time_now);
                time_trialstarted = time_now;
            }

            // Elapsed milliseconds plus 7 days, as the bands below count to 14 days; Math.abs lets a
            // start time in the future, such as after a clock change, fall into the same bands.
            long tim0 = Math.abs(time_now - time_trialstarted) + 604800000L;

            // Bands of elapsed time in days are 0–1, 2–3, 4–5, 5–6 and 6–7, with exclusive
            // bounds. Each is tied to a stored _time_trialpopup value from 1 to 5, so the dialog
            // appears once per band. Outside every band, or when the band is already recorded,
            // show becomes false.
            if(Math.abs(tim0)>604800000L && Math.abs(tim0)<691200000L && prefs.getInt("_time_trialpopup",0)!=1){
                // If storing the band fails, true is returned without the dialog being shown.
                try { prefs.putInt("_time_trialpopup",1); } catch(Exception e){ return show; }
            }else if(Math.abs(tim0)>777600000L && Math.abs(tim0)<864000000L && prefs.getInt("_time_trialpopup",0)!=2){
                tim_ = "5 days";
                try { prefs.putInt("_time_trialpopup",2); } catch(Exception e){ return show; }
            }else if(Math.abs(tim0)>950400000L && Math.abs(tim0)<1036800000L && prefs.getInt("_time_trialpopup",0)!=3){
                tim_ = "3 days";
                try { prefs.putInt("_time_trialpopup",3); } catch(Exception e){ return show; }
            }else if(Math.abs(tim0)>1036800000L && Math.abs(tim0)<1123200000L && prefs.getInt("_time_trialpopup",0)!=4){
                tim_ = "2 days";
                try { prefs.putInt("_time_trialpopup",4); } catch(Exception e){ return show; }
            }else if(Math.abs(tim0)>1123200000L && Math.abs(tim0)<1209600000L && prefs.getInt("_time_trialpopup",0)!=5){
                // In the last band the text becomes the time left until 7 days, as hh:mm:ss; e.g.
                // 6.5 days elapsed leaves 43200000 ms, giving 12:00:00.
                long tim1 = 1209600000L-Math.abs(tim0);
                long tim1_secs = (tim1 / 1000) % 60 ;
                long tim1_minutes = (tim1 / (1000 * 60)) % 60;
                long tim1_hours = (tim1 / (1000 * 60 * 60)) % 24;
                tim_ = NetworkUtils.padLeft(tim1_hours+"","0",2) + ":" + NetworkUtils.padLeft(tim1_minutes+"","0",2) + ":" + NetworkUtils.padLeft(tim1_secs+"","0",2);
                try { prefs.putInt("_time_trialpopup",5); } catch(Exception e){ return show; }
            }else{
                show = false;
            }
        }catch(Exception e){
            // Any failure while reading or comparing times makes the method return false, so
            // showPromos carries on with its other prompts.
            return false;
        }

        try {
            // The dialog cannot be cancelled, so it closes only through a button: Continue just
            // closes it, and the other button opens the paid app's store page.
            if(show==true) {
                new AlertDialog.Builder(this)
                        .setTitle("Trial")
                        .setMessage("You only have less than " + tim_ + " left before " + AppInfo.getAppLabel(this,"") + " will stop working. In order to continue using "+ AppInfo.getAppLabel(this,"") + " you must buy " + AppInfo.getAppLabel(this,"paid") + " from " + StoreLinks.getStoreName(this) + ".\n\nUnfortunately we can't offer a free version since we would be losing money and would not be able to implement all the servers. If you have questions or comments you can always contact us at android@apps.example")
                        .setPositiveButton("Show on " + StoreLinks.getStoreName(this), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StoreLinks.openStorePage(viewStart1.this, AppInfo.getStorePackage(viewStart1.this, "paid"));
                            }
                        })
                        .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }catch(Exception e){
        }

        return show;
    }
}
