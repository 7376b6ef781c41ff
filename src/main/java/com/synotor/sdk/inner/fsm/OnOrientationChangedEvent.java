package com.synotor.sdk.inner.fsm;

/**
 * The device's orientation changed.
 */
public final class OnOrientationChangedEvent {
}
