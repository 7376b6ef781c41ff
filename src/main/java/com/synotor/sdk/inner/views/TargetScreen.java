/*
 * Takes a snapshot of the decor view's size and the display's size when it is built; later layout
 * or rotation does not update it.
 */
package com.synotor.sdk.inner.views;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The room an applet has: its window (the decor view it is drawn over) and the display.
 */
public class TargetScreen {
    private final int width, height, screenWidth, screenHeight;

    public TargetScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Zero if the decor view has not been laid out yet, even though the display size is
        // already known.
        width = decorView.getWidth();
        height = decorView.getHeight();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
