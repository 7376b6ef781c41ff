/*
 * Names an activity that has just been created, kept as an immutable string.
 */
package com.synotor.sdk.inner.lifecycle.events;

public final class OnActivityCreatedEvent {
    private final String activityName;

    public OnActivityCreatedEvent(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }
}
