/*
 * Carries the script to run after a shout-out closes, fixed when the event is built.
 */
package com.synotor.sdk.inner.so;

/**
 * A shout-out was closed; carries the script to run for it.
 */
public final class SOClosedByUserEvent {
    private final String callback;

    public SOClosedByUserEvent(String callback) {
        this.callback = callback;
    }

    public String getCallback() {
        return callback;
    }
}
