/*
 * Stores and reads the SDK start time in the SDK's private preferences file, the same file that
 * UtilsModule provides.
 */
package com.synotor.sdk.inner.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.synotor.sdk.inner.Keys;

/**
 * Keeps the time (ms) the SDK was started, for the script's timing.
 */
public final class Tracker {

    public static void init(Application application) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value from memory.
        prefs(application).edit().putLong(Keys.GEN.VAR_STARTING_TIME.getValue(), System.currentTimeMillis()).apply();
    }

    public static long getSdkStartTime(Context context) {
        // Returns 0 if init has never run.
        return prefs(context).getLong(Keys.GEN.VAR_STARTING_TIME.getValue(), 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Keys.GEN.FILE_NAME.getValue(), Context.MODE_PRIVATE);
    }
}
