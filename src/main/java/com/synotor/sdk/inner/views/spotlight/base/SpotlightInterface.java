/*
 * Hooks that SpotlightBase calls on itself: onBeforeShow before attaching, onBeforeDraw on each
 * draw beneath the overlay bitmap, and onAfterShow once the fade-in ends.
 */
package com.synotor.sdk.inner.views.spotlight.base;

import android.graphics.Canvas;

public interface SpotlightInterface {

    void onBeforeShow();
    void onBeforeDraw(Canvas canvas);
    void onAfterShow();
}
