package com.synotor.sdk.api;

import android.app.Application;
import android.util.Log;

import timber.log.Timber;
import com.android.volley.VolleyLog;
import com.synotor.sdk.inner.logs.LogPref;
import com.synotor.sdk.inner.logs.SynoTorExceptionHandler;
import com.synotor.sdk.inner.logs.SynoTorTree;

public class SynoTorDebug {

    static boolean debugLogsEnabled = false;

    static void initLogging(Application application, String guid){
        VolleyLog.DEBUG = false;
        LogPref pref = new LogPref(application);
        Timber.plant(new SynoTorTree(pref, guid));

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
