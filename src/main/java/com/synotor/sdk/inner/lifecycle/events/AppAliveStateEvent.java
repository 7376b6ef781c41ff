/*
 * Reports whether the app is alive, as one immutable flag read through isAlive.
 */
package com.synotor.sdk.inner.lifecycle.events;

public final class AppAliveStateEvent {
    private final boolean alive;

    public AppAliveStateEvent(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
