/*
 * What this build is: its names, its package names (the prefix of the app's broadcasts and the ids
 * of its store pages), its store and its edition. This build is the unpaid edition: every
 * paid/pro/full/premium/unlocked answer is false and the trial applies.
 */
package com.seldetra.serversultimate.store;

import android.content.Context;

import com.seldetra.serversultimatepro.R;

public class AppInfo {

    /** The package of the free edition. */
    private static final String PACKAGE_FREE = "com.seldetra.serversultimate";

    /* Edition */

    public static boolean isPro() {
        return false;
    }

    public static boolean isProVersion() {
        return isPro();
    }

    public static boolean isFullVersion() {
        return isPro();
    }

    public static boolean isPremium() {
        return isPro();
    }

    public static boolean isPaid() {
        return isPro();
    }

    public static boolean isPaidBuild() {
        return isPro();
    }

    public static boolean isUnlocked() {
        return isPro();
    }

    public static boolean isPaidVersion(Context context) {
        return isPro();
    }

    public static boolean isTrialVersion() {
        return !isPro();
    }

    /** The unpaid edition shows ads, so it asks for ad consent. */
    public static boolean isAdsConsentEnabled(Context context) {
        return !isPro();
    }

    /* Package names: "" (or any other variant) this app, "free" the free edition, "paid" the paid one */

    /**
     * The package name for variant. The one for "" is the prefix of the app's broadcasts
     * (prefix + ".log", ".status", ".action"), which serviceAll registers.
     */
    public static String getPackageNameFor(Context context, String variant) {
        if ("free".equals(variant))
            return PACKAGE_FREE;
        if ("paid".equals(variant))
            return context.getString(R.string.package_name_paid);
        return context.getPackageName();
    }

    public static String getIntentPrefix(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getActionPrefix(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getBroadcastPrefix(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getAppPrefix(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getAppId(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getAppPackageName(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    /* Store: the id of the app's page in the store (see StoreLinks) */

    public static String getDistribution() {
        return "play";
    }

    public static String getFlavor() {
        return getDistribution();
    }

    public static String getStoreName() {
        return getDistribution();
    }

    public static String getStoreLink(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getStoreUrl(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getStorePackage(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    public static String getAppUrl(Context context, String variant) {
        return getPackageNameFor(context, variant);
    }

    /* Names: "paid" the paid edition's name, any other variant this edition's */

    public static String getAppName(Context context, String variant) {
        String name = context.getString(R.string.app_name);
        return "paid".equals(variant) ? name : name.replace(" Pro", "");
    }

    public static String getAppLabel(Context context, String variant) {
        return getAppName(context, variant);
    }

    public static String getInfo(Context context, String variant) {
        return getAppName(context, variant);
    }

    public static String getSetting(Context context, String variant) {
        return getAppName(context, variant);
    }

    public static String getAppText(Context context, String variant) {
        return getAppName(context, variant);
    }

    /** The title string resource (for ActionBar.setTitle(int)). */
    public static int getAppTitle(String variant) {
        return R.string.app_name;
    }

    public static int getActionBarBackground(String variant) {
        return getAppTitle(variant);
    }

    /** The name of the app's folder on external storage (DataSaveUtils.getSdBackupDir). */
    public static String getAppVersion(Context context, String androidId) {
        return getAppName(context, "");
    }

    /** The app's private files plus the package name, as a path prefix. */
    public static String getBasePath(Context context, String variant) {
        return context.getFilesDir() + "/" + getPackageNameFor(context, variant);
    }

    public static int getIconResource(String variant) {
        return R.drawable.ic_launcher_white;
    }

    public static String getSupportEmail(Context context) {
        return "support@appdev.example";
    }
}
