/*
 * Gives three ZoomButtonsController setters empty bodies under Robolectric, so the calls to enable
 * zooming in or out, or to show the controller, change nothing and raise nothing.
 */
package com.zenrozo.ntaxi;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow builds no zoom buttons, so the platform's setters that osmdroid's
 * MapView calls would fail on them; here they do nothing, as hidden buttons would.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    /**
     * Visibility changes are dropped too, so the controller never reports itself shown.
     */
    @Implementation
    protected void setVisible(boolean visible) {
    }
}
