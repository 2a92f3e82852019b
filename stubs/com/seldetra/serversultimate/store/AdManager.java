/*
 * Stand-in for the ad service (banner and interstitial ads and the ad-consent state), which is not
 * part of this build: it shows no ad and only keeps what its callers set. It answers that the user's
 * consent applies (as for a user in the EU), so the app's consent dialog and menu item are offered.
 */
package com.seldetra.serversultimate.store;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    /** Told when the consent state changes. */
    public interface AdCallback {
        void onCallback(boolean value);
    }

    private AdCallback callback;
    public boolean consent = false;
    public boolean personalized = false;

    public AdManager(Activity activity) {
    }

    public static void initialize(Context context) {
    }

    public void loadBanner(Context context, LinearLayout layout, String placement) {
    }

    public void displayBanner() {
    }

    public void setupInterstitial(Activity activity, String placement, boolean a, boolean b, boolean c) {
    }

    public void loadInterstitial() {
    }

    public void showInterstitial() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void release() {
    }

    public boolean isConsentNeeded() {
        return true;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
        if (callback != null)
            callback.onCallback(consent);
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }
}
