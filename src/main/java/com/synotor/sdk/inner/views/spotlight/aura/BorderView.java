/*
 * A full-size view that draws the target's outline with a stroke paint; the shape itself comes
 * from the target view's drawSpotlight, which receives this view's canvas and paint.
 */
package com.synotor.sdk.inner.views.spotlight.aura;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.synotor.sdk.inner.views.spotlight.SpotlightTargetView;

/**
 * Solid outline of the spotlight's hole, over the whole spotlight.
 */
public class BorderView extends View {
    private final SpotlightTargetView targetView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderView(Context context, SpotlightTargetView targetView, int color, int stroke) {
        super(context);
        this.targetView = targetView;
        // Stroke style draws only the outline, at the given width in pixels; for example, 4 gives
        // a 4-pixel line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        targetView.drawSpotlight(canvas, paint);
    }
}
