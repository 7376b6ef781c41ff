/*
 * Carries the id of the shout-out to close, fixed at construction.
 */
package com.synotor.sdk.inner.so;

/**
 * Closes the shout-out with this id, or all of them for "close.all.sos".
 */
public final class SOClosedByLibEvent {
    private final String id;

    public SOClosedByLibEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
