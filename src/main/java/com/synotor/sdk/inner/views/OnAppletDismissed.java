package com.synotor.sdk.inner.views;

/**
 * Posted when an applet has faded out.
 */
public final class OnAppletDismissed {
}
