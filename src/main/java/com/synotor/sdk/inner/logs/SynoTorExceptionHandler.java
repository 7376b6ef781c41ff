/*
 * Writes a crash record (time, assert level, thread name and stack trace) into the same store as
 * the log lines, then passes the crash on.
 */
package com.synotor.sdk.inner.logs;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an uncaught exception in {@link LogPref}, then hands it to the handler it replaced.
 */
public final class SynoTorExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final LogPref pref;
    /**
     * Read at construction: whichever default handler is set at that moment is the one chained to.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public SynoTorExceptionHandler(LogPref pref) {
        this.pref = pref;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            pref.addToPref(new JSONObject().put("time", System.currentTimeMillis()).put("level", Log.ASSERT)
                    .put("thread", thread.getName()).put("crash", Log.getStackTraceString(e)).toString());
        } catch (JSONException ignored) {
            // not stored
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
