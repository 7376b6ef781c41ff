package com.synotor.sdk.inner.lifecycle.events;

/**
 * Posted (sticky) when the app's first activity is created.
 */
public final class OnFirstActivityCreatedEvent {
}
