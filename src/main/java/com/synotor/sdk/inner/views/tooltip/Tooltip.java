/*
 * Positions the spotlight's text bubble beside the target. onBeforeShow sizes the bubble from the
 * text container's content plus padding, keeps it inside the width that getTargetView() reports,
 * and picks a side. Only then does it show the container; when neither side fits, the spotlight
 * reports this and removes itself.
 */
package com.synotor.sdk.inner.views.tooltip;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.spotlight.SpotlightTextContainer;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;

/**
 * The title and description in a bubble below the target, or above it when there is no room
 * below; taps and dismissal as every spotlight.
 */
public class Tooltip extends SpotlightBase {
    private final SpotlightTextContainer textContainer;

    public Tooltip(Activity activity, View targetView, AppletConfig config) {
        super(activity, targetView, config);
        // The container's text is limited to the tooltip_max_width dimension, so the content width
        // read later never exceeds it.
        textContainer = new SpotlightTextContainer(this, getConfig(), getResources().getDimensionPixelSize(R.dimen.tooltip_max_width));
    }

    @Override
    public void onBeforeShow() {
        // One dimension serves both as the bubble's inner padding and as the distance between
        // bubble and target.
        int gap = getResources().getDimensionPixelSize(R.dimen.tooltip_pointer);
        LinearLayout bubble = textContainer.getContainer();
        bubble.setBackgroundResource(R.drawable.drawable_tooltip_bg);
        bubble.setPadding(gap, gap, gap, gap);
        // The padding is the same gap on every side, so each size is the content plus 2 * gap.
        int width = textContainer.getContentWidth() + 2 * gap;
        int height = textContainer.getContentHeight() + 2 * gap;
        RectF target = getTargetView().getBounds();
        LayoutParams params = new LayoutParams(width, height);
        // Centres the bubble on the target, then clamps it. With width 300 and an area 1080 wide,
        // centerX 100 gives max(0, min(-50, 780)) = 0, and centerX 1000 gives 780.
        params.leftMargin = Math.max(0, Math.min((int) target.centerX() - width / 2, getTargetView().getWidth() - width));
        if (target.bottom + gap + height <= getTargetView().getHeight()) {
            params.topMargin = (int) target.bottom + gap;
        } else if (target.top - gap - height >= 0) {
            params.topMargin = (int) target.top - gap - height;
        } else {
            // With no room on either side, the bubble is never laid out or shown.
            reportSpotlightHasNoRoom();
            dismiss();
            setVisibility(GONE);
            return;
        }
        bubble.setLayoutParams(params);
        textContainer.show();
    }

    @Override
    public void onBeforeDraw(Canvas canvas) {
    }

    @Override
    public void onAfterShow() {
    }
}
