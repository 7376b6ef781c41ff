package com.synotor.sdk.inner.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import timber.log.Timber;

import java.lang.ref.WeakReference;

/**
 * Sends the user to the store the app was installed from, depending on the installer source.
 * We currently support only Google Play Store and Amazon store.
 */
public final class IntentStoreByInstallerType {

    /** installer type: google play store / amazon store / unknown (default to google) */
    private final Installer installer;

    /** the app package name */
    private final String appPackageName;

    /**
     * App installer source.
     *
     * <br>
     *     Google play version: <code>com.android.vending</code>
     * <br>
     *     Amazon version: <code>com.amazon.venezia</code>
     */
    private enum Installer {
        /**
         * Each entry pairs a web URL prefix with an app URL scheme prefix. The app package name is
         * appended to either.
         */
        GOOGLE("com.android.vending",
                "http://play.google.com/store/apps/details?id=",
                "market://details?id="),
        AMAZON("com.amazon.venezia",
                "http://www.amazon.com/gp/mas/dl/android?p=",
                "amzn://apps/android?p="),
        UNKNOWN("unknown",
                "http://play.google.com/store/apps/details?id=",
                "market://details?id=") ;

        /** store package name */
        private final String packageName;

        /** store url */
        private final String storeUrl;

        /** store url-scheme */
        private final String urlScheme;

        private Installer(String packageName, String storeUrl, String urlScheme) {
            this.packageName = packageName;
            this.storeUrl = storeUrl;
            this.urlScheme = urlScheme;
        }
    }

    public IntentStoreByInstallerType(String appPackageName, String installerName) {
        this.appPackageName = appPackageName;

        // select installer by parsing installer name
        if (installerName == null) {
            // A null installer name, as for side-loaded installs, falls back to Google Play.
            this.installer = Installer.GOOGLE;
        } else {
            // The match is exact and case-sensitive against the installer's package name.
            if (installerName.equals(Installer.AMAZON.packageName)) {
                this.installer = Installer.AMAZON;
            } else if(installerName.equals(Installer.GOOGLE.packageName)) {
                this.installer = Installer.GOOGLE;
            } else {
                // if not supported, default to google
                Timber.e("IntentStoreByInstallerType() unknown installer source! source: %s. " +
                        "using google source instead.", installerName);
                this.installer = Installer.GOOGLE;
            }
        }

    }


    /**
     * Gets the store url base on the app installer type.
     *
     * @return the store relevant url
     */
    public final String getStoreUrl() {
        // Returns the web form, e.g. the Play details URL prefix followed by the package name,
        // usable in a browser.
        return this.installer.storeUrl + this.appPackageName;
    }

    /**
     * Redirect the user to the app store (using an intent)
     *
     * @param activityRef a reference to an Activity
     *
     * @return false if failed to redirect the user to store (e.g. Google Play or Amazon)
     */
    public final boolean openStore(WeakReference<Activity> activityRef) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uses the store app's own URL scheme. If no installed app handles it, startActivity
            // throws and the method returns false.
            intent.setData(Uri.parse(this.installer.urlScheme + this.appPackageName));
            // Starts the store in its own task, so it is not stacked onto the app's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityRef.get().startActivity(intent);
            return true;
        } catch (Exception e) {
            Timber.e("intentAmazonStore() ActivityNotFoundException: %s", e.getMessage());
            return false;
        }
    }

}
