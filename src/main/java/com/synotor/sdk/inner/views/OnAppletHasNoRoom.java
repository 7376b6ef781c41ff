/*
 * A single callback a spotlight or tooltip is given to report that it lacks space.
 */
package com.synotor.sdk.inner.views;

/**
 * The applet found no room on screen around its target.
 */
public interface OnAppletHasNoRoom {
    void onHasNoRoom();
}
