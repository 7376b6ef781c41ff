/*
 * Static helpers that query the Android framework: the activity's content root, total device
 * memory in whole gigabytes, whether a service class of this app is running, a system-info JSON
 * string and dp-to-pixel conversion. The system-info string is built once and stored in
 * SharedPreferences, so later calls return that first snapshot.
 */
package com.synotor.sdk.inner.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.synotor.sdk.inner.Keys;

public class AndroidUtils {

    public static ViewGroup getContentView(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public static int getTotalMemoryGb(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Integer division to whole mebibytes, then rounding to the nearest gigabyte:
        // 3,000,000,000 bytes gives 2861 MB, then 2.79, then 3.
        long totalMegs = mi.totalMem / 1048576L;
        return Math.round(totalMegs / 1024f);
    }

    public static final boolean isServiceRunning(final Context context, final Class<?> serviceClass) {
        final String className = serviceClass.getName();
        final String processName = context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Only services whose process name equals the package name, the app's default process,
            // are matched, and then the class name must be equal exactly.
            if (service.process.equals(processName) ) {
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a JSON String with system information and screen information.
     * (requires using a SharedPreferences object so this info can be saved).
     */
    public static String getSystemInfo(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(Keys.GEN.VAR_SYSTEM_INFO.getValue(), Context.MODE_PRIVATE);
        String systemInfoJSON = sp.getString(Keys.GEN.VAR_SYSTEM_INFO.getValue(), null);

        // Built only on the first call. The same key names both the preferences file and the
        // entry, and apply() writes it asynchronously, so the screen size and release stay as
        // first recorded.
        if (systemInfoJSON == null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            systemInfoJSON = "{"
                    + "\"deviceSystemName\":\"Android\""
                    + ",\"deviceSystemVersion\":" + "\"" + Build.VERSION.RELEASE + "\""
                    + ",\"deviceType\":" + "\"" + Build.MODEL + "\""
                    + ",\"deviceScreenSize\":"
                    + "{"
                    + "\"height\":" + displayMetrics.heightPixels + ","
                    + "\"width\":" + displayMetrics.widthPixels
                    + "}"
                    + "}";
            sp.edit().putString(Keys.GEN.VAR_SYSTEM_INFO.getValue(), systemInfoJSON).apply();
        }

        return systemInfoJSON;
    }

    /*
     * Converts dp unit into its equivalent px unit
     * Example: dpToPx(16) returns the value in px when converting 16dp into px
     */
    public static int dpToPx(int dp) {
        // Uses the system display density and rounds up: 15dp at density 1.5 is 22.5, giving 23px.
        return (int) Math.ceil(dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
