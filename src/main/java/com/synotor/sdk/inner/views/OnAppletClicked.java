/*
 * Two callbacks that tell a tap on the applet's target apart from a tap outside it.
 */
package com.synotor.sdk.inner.views;

/**
 * A tap that closes an applet: on its target or outside it.
 */
public interface OnAppletClicked {
    void onTargetClicked();

    void onOutsideClicked();
}
