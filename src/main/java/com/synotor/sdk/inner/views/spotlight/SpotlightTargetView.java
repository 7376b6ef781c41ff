/*
 * Captures a target view's on-screen position and size once, when it is constructed, and derives
 * from them what is needed to cut a spotlight around it: whether the highlight is a rounded
 * rectangle or a circle, and its center, padding, bounds and circle radius. The constructor runs
 * the compute steps in a fixed order because the radius step reads the bounds field through
 * getBounds(). Both draw methods read only these cached values, so a target that later moves or
 * resizes is still drawn at its old place. drawSpotlightInset draws the same shape grown outward
 * by a given offset.
 */
package com.synotor.sdk.inner.views.spotlight;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.views.TargetScreen;

public final class SpotlightTargetView extends TargetScreen {

    private final View targetView;
    /**
     * Screen coordinates of the target's top-left corner, read once from getLocationOnScreen;
     * every shape below is placed from these.
     */
    private final int screenX, screenY;
    private final boolean rectangular;
    private final Point center;
    /**
     * Corner radius of the rounded rectangle and also the lower limit for padding; as a field
     * initializer it is set before the constructor body calls computePadding.
     */
    public final int cornerRadius = AndroidUtils.dpToPx(8);
    private final int padding;
    private final RectF bounds;
    private final int radius;

    public SpotlightTargetView(final Activity activity, final View targetView) {
        super(activity);
        this.targetView = targetView;
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        screenX = location[0];
        screenY = location[1];
        rectangular = computeRectangular();
        center = new Point(
                screenX + (targetView.getWidth() / 2),
                screenY + (targetView.getHeight() / 2));
        padding = computePadding();
        // Must be set before computeRadius runs, since that method reads it through getBounds();
        // swapping these two lines would hand it a null RectF.
        bounds = computeBounds();
        radius = computeRadius();
    }

    /**
     * Half of the larger side times sqrt(2), which is the half-diagonal of a square built on that
     * side; e.g. a 100x60 target gives max(50, 30) = 50, times about 1.414, cast to 70.
     */
    private int computeRadius() {
        final RectF bounds = getBounds();
        return (int) (Math.max(
                (int) bounds.width() / 2,
                (int) bounds.height() / 2) * (Math.sqrt(2) / 2) * 2);
    }

    private RectF computeBounds() {
        return new RectF(
                screenX,
                screenY,
                screenX + targetView.getWidth(),
                screenY + targetView.getHeight());
    }

    /**
     * One twentieth of the shorter side, raised to cornerRadius when smaller; e.g. a 400x200
     * target gives 10, so on a screen where 8dp is 16px the padding becomes 16.
     */
    private final int computePadding() {
        final int bestPadding = (targetView.getWidth() > targetView.getHeight() ?
                targetView.getHeight() : targetView.getWidth()) / 20;
        return (bestPadding < cornerRadius) ? cornerRadius : bestPadding;
    }

    /**
     * Targets averaging under 40dp per side always get a circle. Larger ones are rectangular only
     * when each side lies outside the 0.8 to 1.2 band around the other: 200x100 fails both tests
     * and is rectangular, while 100x110 passes and gets a circle.
     */
    private boolean computeRectangular() {
        final int width = targetView.getWidth();
        final int height = targetView.getHeight();
        final int size = (width + height) / 2;
        if (size < AndroidUtils.dpToPx(40)) {
            return false;
        }
        boolean isNotSquareByWidth = (!(width * 1.2 > height && height > width * 0.8));
        boolean isNotSquareByHeight = (!(height * 1.2 > width && width > height * 0.8));
        return (isNotSquareByWidth && isNotSquareByHeight);
    }

    public Point getCenter() {
        return center;
    }

    /**
     * Fills the hole with circlePaint: either a rounded rectangle grown by padding on every side,
     * or a circle at the center whose radius adds half the padding.
     */
    public void drawSpotlight(final Canvas canvas, final Paint circlePaint) {
        if (isRectangular()) {
            RectF rectf = new RectF(screenX - padding,
                    screenY - padding,
                    screenX + targetView.getWidth() + padding,
                    screenY + targetView.getHeight() + padding);
            canvas.drawRoundRect(rectf,
                    cornerRadius, cornerRadius, circlePaint);
        } else {
            final int radius = getRadius() + (padding / 2);
            canvas.drawCircle(
                    getCenter().x,
                    getCenter().y,
                    radius,
                    circlePaint);
        }
    }

    /**
     * Same shapes as drawSpotlight, with each rectangle side or the circle radius pushed outward
     * by offset more pixels.
     */
    public void drawSpotlightInset(final Canvas canvas, final Paint insetPaint, int offset) {
        if (isRectangular()) {
            final RectF rectf = new RectF(
                    screenX - padding - offset,
                    screenY - padding - offset,
                    screenX + targetView.getWidth() + padding + offset,
                    screenY + targetView.getHeight() + padding + offset);
            canvas.drawRoundRect(rectf,
                    cornerRadius, cornerRadius, insetPaint);
        } else {
            int radius = getRadius() + offset + (padding / 2);
            canvas.drawCircle(
                    getCenter().x,
                    getCenter().y,
                    radius,
                    insetPaint);
        }
    }

    public int getRadius() {
        return radius;
    }

    public View getTargetView() {
        return targetView;
    }

    public RectF getBounds() {
        return bounds;
    }

    public boolean isRectangular() {
        return rectangular;
    }

    public int getScreenX() {
        return screenX;
    }

    public int getScreenY() {
        return screenY;
    }

    public int getPadding() {
        return padding;
    }
}
