/*
 * Stores pending log lines in one private SharedPreferences file, keyed by millisecond timestamp,
 * and keeps their count and a session counter in a second file. addToPref appends an entry and
 * raises the stored count, removeLogs deletes uploaded keys and recounts, and resetLogs empties
 * both. addToPref and removeLogs share a class-wide lock, so separate LogPref instances do not
 * interleave their count updates.
 */
package com.synotor.sdk.inner.logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.WorkerThread;

import com.synotor.sdk.inner.Keys;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public final class LogPref {

    /**
     * Log entries: the key is the timestamp as a decimal string, the value is the log text.
     */
    private final SharedPreferences mPrefLogs;
    /**
     * Holds the stored log count and the session counter.
     */
    private final SharedPreferences mPrefData;

    public LogPref(final Context appContext){
        mPrefLogs = getLogs(appContext);
        mPrefData = getData(appContext);
    }

    public SharedPreferences getPrefLogs() {
        return mPrefLogs;
    }

    public Map<String, ?> getLogs() {
        return mPrefLogs.getAll();
    }

    @WorkerThread
    public void resetLogs() {
        // Commits synchronously, hence the worker-thread rule; the count is zeroed to match the
        // now empty log file.
        mPrefLogs.edit().clear().commit();
        mPrefData.edit().putInt(Keys.LOGZ.VAR_LOGZ_SIZE.getValue(), 0).commit();
    }

    @WorkerThread
    public void removeLogs(Set<String> keys) {
        // Only the given entries go; the count becomes the entries left, e.g. those added meanwhile.
        // The lock is shared with addToPref of every LogPref, so no entry is counted halfway.
        synchronized (LogPref.class) {
            SharedPreferences.Editor editor = mPrefLogs.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.commit();
            mPrefData.edit().putInt(Keys.LOGZ.VAR_LOGZ_SIZE.getValue(), mPrefLogs.getAll().size()).commit();
        }
    }

    public void addToPref(String data) {
        synchronized (LogPref.class) {
            long timeStamp = Calendar.getInstance().getTimeInMillis();
            // A second log within the same millisecond takes the next free one, so no entry is overwritten.
            while (mPrefLogs.contains(timeStamp + "")) timeStamp++;
            // The new count is the stored value plus one, not a recount of entries; for example, a
            // stored 9 becomes 10.
            int currentPrefSize = getSize() + 1;
            mPrefData.edit()
                     .putInt(Keys.LOGZ.VAR_LOGZ_SIZE.getValue(),
                                     currentPrefSize).apply();
            mPrefLogs.edit()
                     .putString(timeStamp + "", data).apply();
        }
    }

    public int getSession() {
        // Each call raises, saves and returns the session number; on a fresh file the default 0
        // makes the first call return 1.
        int currentSession = mPrefData.getInt(Keys.LOGZ.VAR_LOGZ_SESSION.getValue(), 0) + 1;
        mPrefData.edit()
                 .putInt(Keys.LOGZ.VAR_LOGZ_SESSION.getValue(),
                                 currentSession)
                 .apply();
        return currentSession;
    }

    public int getSize() {
        return mPrefData.getInt(Keys.LOGZ.VAR_LOGZ_SIZE.getValue(), 0);
    }

    //////////
    // static
    //////////

    public static int getSize(Context appContext) {
        // Reads the same stored count without building an instance.
        return getData(appContext).getInt(Keys.LOGZ.VAR_LOGZ_SIZE.getValue(), 0);
    }

    private final static SharedPreferences getData(final Context appContext) {
        return appContext.getSharedPreferences(Keys.LOGZ.FILE_NAME_DATA.getValue(), Context.MODE_PRIVATE);
    }

    private final static SharedPreferences getLogs(final Context appContext) {
        return appContext.getSharedPreferences(Keys.LOGZ.FILE_NAME_LOGS.getValue(), Context.MODE_PRIVATE);
    }
}
