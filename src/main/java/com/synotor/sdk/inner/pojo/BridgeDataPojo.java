/*
 * Holds one bridge request parsed from JSON by Gson and carries out its action on an Activity.
 * checkConditions picks the action by its string and routes to openUrl, openApp, openStore or the
 * nested BridgeEmailPojo. These methods chain: a failed app launch can fall back to the store, and
 * a store that cannot be opened falls back to its web URL in a Custom Tab. getContextCondition
 * reports whether the androidApp package has a launch intent on the device. The object can also be
 * passed between components as a Parcelable, and setters attach a view path and applet config
 * after parsing.
 */
package com.synotor.sdk.inner.pojo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.util.TypedValue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;
import timber.log.Timber;
import com.synotor.sdk.inner.utils.IntentStoreByInstallerType;
import com.synotor.sdk.inner.views.AppletConfig;

import java.lang.ref.WeakReference;

public final class BridgeDataPojo implements Parcelable {

    // region Members
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("html")
    @Expose
    private String html;

    @SerializedName("varName")
    @Expose
    private String varName;

    @SerializedName("viewType")
    @Expose
    private int viewType;

    /**
     * Filled from the JSON key androidApp; the shorter openApp and openStore overloads and the
     * context condition all read this package.
     */
    @SerializedName("androidApp")
    @Expose
    private String packageName;

    @SerializedName("emailData")
    @Expose
    private BridgeEmailPojo email;

    @Expose private ViewPathWrapperPojo viewPath;
    @Expose private AppletConfig appletConfig;

    /** Script run after the reply to this request. */
    @SerializedName("callback")
    @Expose
    private String callback;

    private WeakReference<Activity> activityRef;

    // endregion

    public BridgeDataPojo() {
    }

    public void openUrl(WeakReference<Activity> activityRef) {
        openUrl(activityRef, url);
    }

    /**
     * Tries Chrome by package first; if Chrome is absent, the ActivityNotFoundException clears the
     * package so the system picks any handler for the URI. The second launch is not inside a try,
     * so a device with no handler at all throws to the caller. activityRef must still hold an
     * Activity, because get() is dereferenced without a check.
     */
    public void openUrl(WeakReference<Activity> activityRef, String url) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent launcher = builder.build();
        Uri uri = Uri.parse(url);
        launcher.intent.setData(uri);

        TypedValue typedValue = new TypedValue();
        activityRef.get().getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        builder.setToolbarColor(typedValue.data);
        try {
            launcher.intent.setPackage("com.android.chrome");
            launcher.launchUrl(activityRef.get(), uri);
        } catch (ActivityNotFoundException e) {
            launcher.intent.setPackage(null);
            launcher.launchUrl(activityRef.get(), uri);
        }
    }

    public boolean openApp(WeakReference<Activity> activityRef, String installerName) {
        return openApp(activityRef, packageName, installerName);
    }

    /**
     * Returns true once the launch intent was started. Any failure is logged and, when
     * installerName is given, falls back to openStore; without one it returns false.
     */
    public boolean openApp(WeakReference<Activity> activityRef, String packageName, String installerName) {
        boolean isAppOpened = false;

        try {
            // Any exception from looking up the launch intent or starting it lands in the catch
            // below, so isAppOpened stays false unless startActivity returns normally.
            Intent appIntent = activityRef.get().getPackageManager().getLaunchIntentForPackage(packageName);
            activityRef.get().startActivity(appIntent);
            isAppOpened = true;

        } catch (Exception e) {
            Timber.e("toAnotherApp() activity not found error: %s. package name: %s", e.getMessage(), packageName);

            if (installerName != null) {
                // Example: with the package not installed and installerName set, the result is
                // whatever openStore returns, which is false when only the web fallback ran.
                isAppOpened = openStore(activityRef, packageName, installerName);
            }
        }

        return isAppOpened;
    }

    public boolean openStore(WeakReference<Activity> activityRef, String installerName) {
        return openStore(activityRef, packageName, installerName);
    }

    /**
     * Returns true only when IntentStoreByInstallerType opened a store. When it did not, the store
     * URL still opens in a Custom Tab but the result stays false.
     */
    public boolean openStore(WeakReference<Activity> activityRef, String packageName, String installerName) {
        IntentStoreByInstallerType intentStore = new IntentStoreByInstallerType(packageName, installerName);
        boolean isStoreOpened = intentStore.openStore(activityRef);

        if (!isStoreOpened) {
            openUrl(activityRef, intentStore.getStoreUrl());
        }

        return isStoreOpened;
    }

    /**
     * Does the action on the last activity: "url" opens url, "app" the app androidApp (else its
     * store page), "store" its store page, "email" the e-mail of emailData. Returns whether it was done.
     */
    public boolean checkConditions(WeakReference<Activity> activityRef, String installerName) {
        // Each action string is compared with the constant first, so a null action falls through
        // to the final line and yields false instead of throwing. The url branch reports true
        // unconditionally because openUrl returns nothing.
        if ("url".equals(action)) {
            openUrl(activityRef);
            return true;
        }
        if ("app".equals(action)) return openApp(activityRef, installerName);
        if ("store".equals(action)) return openStore(activityRef, installerName);
        // Any other action, including null or an unknown string, gives false; email also needs a
        // parsed emailData object.
        return "email".equals(action) && email != null && email.sendEmail(activityRef.get());
    }

    /** Whether the app androidApp is on the device. */
    public boolean checkApplet(WeakReference<Activity> activityRef, String installerName) {
        // Runs the same condition that getContextCondition returns, evaluated on the current
        // Activity.
        return getContextCondition().isSatisfied(activityRef.get());
    }

    public ContextCondition getContextCondition() {
        // The lambda keeps a reference to this object and reads packageName when evaluated. A null
        // package is unsatisfied without touching the PackageManager.
        return context -> packageName != null && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public interface ContextCondition {
        boolean isSatisfied(Context context);
    }

    public void setActivity(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public String getCallback() {
        return callback;
    }

    //region Getters
    public BridgeEmailPojo getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getHtml() {
        return html;
    }

    public String getStorageQuery() {
        return varName;
    }

    public int getViewType() {
        return viewType;
    }

    public void setIdentifyPath(ViewPathWrapperPojo viewPath) {
        this.viewPath = viewPath;
    }

    public void setDeployableConfig(AppletConfig appletConfig) {
        this.appletConfig = appletConfig;
    }

    public AppletConfig getAppletConfig() {
        return appletConfig;
    }

    public ViewPathWrapperPojo getViewPath() {
        return viewPath;
    }
    //endregion

    @Override
    public String toString() {
        return "BridgeDataPojo{" +
                "mType=" + viewType +
                ", mId='" + id + '\'' +
                ", mName='" + varName + '\'' +
                ", mAction='" + action + '\'' +
                ", mUrl='" + url + '\'' +
                ", mHtml='" + html + '\'' +
                ", mPackageName='" + packageName + '\'' +
                ", mEmail=" + email +
                '}';
    }

    //region Parcelable

    protected BridgeDataPojo(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them (id, action, url,
        // varName, html, viewType); reordering either side shifts every later value.
        id = in.readString();
        action = in.readString();
        url = in.readString();
        varName = in.readString();
        html = in.readString();
        viewType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this list and its order in step with the Parcel constructor.
        dest.writeString(id);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(varName);
        dest.writeString(html);
        dest.writeInt(viewType);
    }

    @SuppressWarnings("unused")
    public static final Creator<BridgeDataPojo> CREATOR = new Creator<BridgeDataPojo>() {
        @Override
        public BridgeDataPojo createFromParcel(Parcel in) {
            return new BridgeDataPojo(in);
        }

        @Override
        public BridgeDataPojo[] newArray(int size) {
            return new BridgeDataPojo[size];
        }
    };
    //endregion
}
