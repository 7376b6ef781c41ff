/*
 * Shows one applet preview at a time, built from the applet config held by the connector pojo.
 * show first clears any earlier preview, then builds an arrow spotlight, an aura spotlight or a
 * tooltip from the config's spotlight type, passes it the no-room listener and displays it. remove
 * dismisses the preview and forgets it. showPreview and clearPreview only delegate to show and
 * remove.
 */
package com.synotor.sdk.inner.capture.view.preview;

import android.app.Activity;
import android.view.View;

import com.synotor.sdk.inner.capture.pojo.ConnectorBasePojo;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.OnAppletHasNoRoom;
import com.synotor.sdk.inner.views.spotlight.arrow.ArrowSpotlightView;
import com.synotor.sdk.inner.views.spotlight.aura.AuraSpotlightView;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;
import com.synotor.sdk.inner.views.tooltip.Tooltip;

import java.lang.ref.WeakReference;

/**
 * Shows the editor's applet (by its config's type) on a view, as the player would, and reports
 * when it has no room.
 */
public final class LivePreviewManager {
    private final AppletConfig config;
    /**
     * Read only when show builds a preview, so set it before show; a later change does not reach
     * the preview already on screen.
     */
    private OnAppletHasNoRoom noRoomListener;
    private SpotlightBase preview;

    public LivePreviewManager(ConnectorBasePojo data) {
        config = data.getConfig();
    }

    public void setOnAppletHasNoRoom(OnAppletHasNoRoom listener) {
        noRoomListener = listener;
    }

    public void show(WeakReference<Activity> activityRef, WeakReference<View> viewRef) {
        // Runs first so that a show that gives up (null config, or a collected activity or view)
        // still leaves no earlier preview on screen.
        remove();
        Activity activity = activityRef.get();
        View view = viewRef.get();
        if (config == null || activity == null || view == null) {
            return;
        }
        // Type 1 builds an arrow and 2 an aura; any other value, for example 0, falls back to a
        // tooltip.
        switch (config.getSpotlightType()) {
            case 1:
                preview = new ArrowSpotlightView(activity, view, config);
                break;
            case 2:
                preview = new AuraSpotlightView(activity, view, config);
                break;
            default:
                preview = new Tooltip(activity, view, config);
        }
        preview.setOnAppletHasNoRoom(noRoomListener);
        preview.show();
    }

    public void showPreview(WeakReference<Activity> activityRef, WeakReference<View> viewRef) {
        show(activityRef, viewRef);
    }

    public void remove() {
        if (preview != null) {
            preview.dismiss();
            preview = null;
        }
    }

    public void clearPreview() {
        remove();
    }
}
