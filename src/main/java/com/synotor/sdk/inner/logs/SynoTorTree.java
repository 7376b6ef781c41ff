/*
 * A Timber tree that turns every logged line, at any priority, into one JSON record tagged with
 * the guid and the session.
 */
package com.synotor.sdk.inner.logs;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Stores each log line as a JSON object in {@link LogPref}, for the bulk upload.
 */
public final class SynoTorTree extends Timber.Tree {
    private final LogPref pref;
    private final String guid;
    private final int session;

    public SynoTorTree(LogPref pref, String guid) {
        this.pref = pref;
        this.guid = guid;
        // Read once, so every line this tree logs keeps this session number even if the stored
        // session changes later.
        this.session = pref.getSession();
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {
            pref.addToPref(new JSONObject().put("guid", guid).put("session", session).put("time", System.currentTimeMillis())
                    .put("level", priority).put("tag", tag).put("message", message).toString());
        } catch (JSONException e) {
            // not stored
        }
    }
}
