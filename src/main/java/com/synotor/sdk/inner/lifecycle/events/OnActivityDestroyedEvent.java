/*
 * Carries the name of an activity that has been destroyed.
 */
package com.synotor.sdk.inner.lifecycle.events;

public final class OnActivityDestroyedEvent {
    private final String activityName;

    public OnActivityDestroyedEvent(String activityName) {
        this.activityName = activityName;
    }
}
