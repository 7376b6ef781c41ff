/*
 * Reports a change of the app's foreground state; true means it has come to the foreground.
 */
package com.synotor.sdk.inner.lifecycle.events;

public final class AppForegroundStateChangedEvent {
    private final boolean foreground;

    public AppForegroundStateChangedEvent(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }
}
