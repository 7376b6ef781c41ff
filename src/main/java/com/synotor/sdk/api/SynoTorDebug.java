/*
 * Controls SDK logging. initLogging runs once per successful SynoTor start and plants a Timber
 * tree and a crash handler, both backed by LogPref. log writes to Logcat under the SynoTorSDK tag
 * only while debugLogsEnabled is set.
 */
package com.synotor.sdk.api;

import android.app.Application;
import android.util.Log;

import timber.log.Timber;
import com.android.volley.VolleyLog;
import com.synotor.sdk.inner.logs.LogPref;
import com.synotor.sdk.inner.logs.SynoTorExceptionHandler;
import com.synotor.sdk.inner.logs.SynoTorTree;

public class SynoTorDebug {

    /**
     * Package-private, so only SynoTor.shouldDisplayDebugLogs changes it; it is false until then.
     */
    static boolean debugLogsEnabled = false;

    static void initLogging(Application application, String guid){
        // Turns off Volley's own debug output.
        VolleyLog.DEBUG = false;
        LogPref pref = new LogPref(application);
        // A start after stopSynoTor replaces the earlier start's tree and keeps its handler, so no
        // line or crash is stored twice.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof SynoTorTree) Timber.uproot(tree);
        }
        Timber.plant(new SynoTorTree(pref, guid));

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SynoTorExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new SynoTorExceptionHandler(pref));
    }

    public static void log(String message, boolean isWarning){
        if (debugLogsEnabled){
            if (isWarning) {
                Log.w("SynoTorSDK", message);
            } else {
                Log.d("SynoTorSDK", message);
            }
        }
    }
}
