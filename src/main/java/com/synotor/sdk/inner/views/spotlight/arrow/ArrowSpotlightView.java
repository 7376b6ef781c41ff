/*
 * Shows a spotlight whose title and message are placed in free screen space and linked to the
 * target by an arrow drawn with ArrowPointDrawable. Before the show, onBeforeShow measures the
 * text and tries up to five positions in a fixed order. For each one it checks that the text box
 * avoids the target, stays on screen and leaves room for an arrow; the first match fixes the
 * text's margins and the arrow. With no match, the spotlight reports that it has no room and
 * dismisses itself. The text and arrow appear at once when animations are off, and otherwise in
 * onAfterShow; the glow border is added only when the arrow animation ends.
 */
package com.synotor.sdk.inner.views.spotlight.arrow;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.spotlight.SpotlightTextContainer;
import com.synotor.sdk.inner.views.spotlight.aura.GlowingBorderView;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrowSpotlightView extends SpotlightBase {
    private final SpotlightTextContainer textContainer;

    private final GlowingBorderView glowBorder;

    /**
     * Passed to the drawable as the wing length and used in the spacing checks; the paint's actual
     * stroke is half of this value.
     */
    protected final int arrowStrokeWidth = AndroidUtils.dpToPx(6);
    private final Paint arrowPaint;
    /**
     * arrowMargin is part of the gap kept between the arrow tip and the target. edgeMargin sets
     * the distance from the screen edge for the edge positions, and textPadding, half of
     * edgeMargin, pads the text box.
     */
    public final int arrowMargin = AndroidUtils.dpToPx(16);
    public final int edgeMargin = AndroidUtils.dpToPx(50);
    public final int textPadding = edgeMargin / 2;

    /**
     * Set only when drawTextContainerAndArrows finds a working position; otherwise it stays null.
     */
    private ArrowPointDrawable arrowDrawable;


    public ArrowSpotlightView(final Activity context, final View target, final AppletConfig config) {
        super(context, target, config);

        //max text width: configured factor times a tenth of the screen width
        double horizontalSpaceWidthScale = getResources().getInteger(R.integer.spotlight_default_width_percent);
        horizontalSpaceWidthScale = horizontalSpaceWidthScale * (getTargetView().getScreenWidth() / 10);

        // e.g. a factor of 6 on a 1080 px wide screen allows 6 * 108 = 648 px of text width.
        final int maxTextWidth = (int) horizontalSpaceWidthScale;
        textContainer = new SpotlightTextContainer(this,
                getConfig(),
                maxTextWidth);
        arrowPaint = new Paint();
        arrowPaint.setColor(getConfig().getPrimaryColor());
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(arrowStrokeWidth / 2);
        arrowPaint.setDither(true);
        arrowPaint.setStrokeCap(Paint.Cap.SQUARE);
        arrowPaint.setStrokeJoin(Paint.Join.BEVEL);

        // The glow border exists only when animations are on; showContent adds it under the same
        // check, so a null border is never added.
        if (getConfig().shouldShowAnimations()) {
            glowBorder = new GlowingBorderView(getContext(),
                    getTargetView(),
                    getConfig().getSecondaryColor(),
                    10, 2, false);
        } else {
            glowBorder = null;
        }
    }

    @Override
    public void onBeforeDraw(final Canvas canvas) {
        //Nothing. All drawings drawn by setBackground to the lines-view
    }

    @Override
    public void onBeforeShow() {
        // Horizontal padding is textPadding and vertical padding is half of it. The box is the
        // measured text plus both paddings, e.g. 300x120 text with a padding of 50 gives a 400x170
        // box.
        int textHorizontalPadding = textPadding;
        int textVerticalPadding = textHorizontalPadding / 2;

        textContainer.setTextGravity(Gravity.CENTER_HORIZONTAL);
        textContainer.getContainer().setPadding(textHorizontalPadding, textVerticalPadding,
                textHorizontalPadding, textVerticalPadding);

        final RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
                (textHorizontalPadding * 2) + textContainer.getContentWidth(),
                (textVerticalPadding * 2) + textContainer.getContentHeight());

        // On success, containerLayout already holds the chosen position's margins, written by
        // drawTextContainerAndArrows. The top and left rules anchor the box to this layout's
        // top-left corner, so the margins act as its x and y.
        boolean hasRoom = drawTextContainerAndArrows(containerLayout, true);
        if (hasRoom) {
            containerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            containerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textContainer.getContainer().setLayoutParams(containerLayout);
            if (arrowDrawable != null) {
                createArrowLinesView();
            }
        } else {
            // No position fits both the text and an arrow, so the spotlight reports this and
            // removes itself.
            reportSpotlightHasNoRoom();
            dismiss();
            setVisibility(GONE);
        }
        // With animations off the content is shown here; otherwise onAfterShow shows it once the
        // spotlight is up.
        if (!getConfig().shouldShowAnimations()) {
            showContent();
        }
    }

    @Override
    public void onAfterShow() {
        if (getConfig().shouldShowAnimations()) {
            showContent();
        }
    }

    /**
     * Without animations the drawable has no animator, so play() does nothing, the end callback
     * never fires and no glow appears. With animations, the glow is added and started only after
     * the arrow's last segment finishes.
     */
    private void showContent() {
        textContainer.show();
        if (arrowDrawable != null) {
            arrowDrawable.play();
            arrowDrawable.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getConfig().shouldShowAnimations()) {
                        addView(glowBorder);
                        glowBorder.startGlow();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Tries the positions in this order: centered, top, bottom, right, left. Each one is written
     * into textLayout's margins and mirrored into textRect. The first position whose box clears
     * the target and the screen edges, and whose arrow can be built, is kept in arrowDrawable, and
     * textLayout keeps its margins.
     */
    private boolean drawTextContainerAndArrows(final RelativeLayout.LayoutParams textLayout, final boolean shouldDrawLines) {
        final RectF textRect = new RectF(0, 0, 0, 0);

        //CENTERED:
        int leftRightMargin = ((getTargetView().getScreenWidth() - textContainer.getContentWidth()) / 2) - textPadding;
        int topMargin = ((getTargetView().getScreenHeight() - textContainer.getContentHeight()) / 2) - textPadding;

        textLayout.topMargin = topMargin;
        textLayout.leftMargin = leftRightMargin;

        resetRectUsingLayoutParams(textRect, textLayout);
        if (shouldDrawTextContainer(textRect) && shouldDrawLines) {
            ArrowPointDrawable drawable = createArrowPointDrawable(textRect);
            if (drawable != null) {
                arrowDrawable = drawable;
                return true;
            }
        }

        //TOP
        topMargin = edgeMargin;//more edge text padding
        leftRightMargin = ((getTargetView().getScreenWidth() - textContainer.getContentWidth()) / 2) - textPadding;

        textLayout.topMargin = topMargin;
        textLayout.leftMargin = leftRightMargin;

        resetRectUsingLayoutParams(textRect, textLayout);
        if (shouldDrawTextContainer(textRect) && shouldDrawLines) {
            ArrowPointDrawable drawable = createArrowPointDrawable(textRect);
            if (drawable != null) {
                arrowDrawable = drawable;
                return true;
            }
        }
        //BOTTOM
        topMargin = getTargetView().getScreenHeight() - edgeMargin - textContainer.getContentHeight();//more edge text padding
        leftRightMargin = ((getTargetView().getScreenWidth() - textContainer.getContentWidth()) / 2) - textPadding;

        textLayout.topMargin = topMargin;
        textLayout.leftMargin = leftRightMargin;

        resetRectUsingLayoutParams(textRect, textLayout);
        if (shouldDrawTextContainer(textRect) && shouldDrawLines) {
            ArrowPointDrawable drawable = createArrowPointDrawable(textRect);
            if (drawable != null) {
                arrowDrawable = drawable;
                return true;
            }
        }

        //RIGHT
        topMargin = ((getTargetView().getScreenHeight() - textContainer.getContentHeight()) / 2) - textPadding;
        // e.g. screen 1080, edge 100, content 300 and padding 50 give a left of 680 and a right of
        // 1080, flush with the screen. This still passes, because only a right edge greater than
        // the screen width is rejected.
        leftRightMargin = getTargetView().getScreenWidth() - edgeMargin - textContainer.getContentWidth();//more edge text padding

        textLayout.topMargin = topMargin;
        textLayout.leftMargin = leftRightMargin;

        resetRectUsingLayoutParams(textRect, textLayout);
        if (shouldDrawTextContainer(textRect) && shouldDrawLines) {
            ArrowPointDrawable drawable = createArrowPointDrawable(textRect);
            if (drawable != null) {
                arrowDrawable = drawable;
                return true;
            }
        }

        //LEFT
        topMargin = ((getTargetView().getScreenHeight() - textContainer.getContentHeight()) / 2) - textPadding;
        leftRightMargin = edgeMargin;//more edge text padding

        textLayout.topMargin = topMargin;
        textLayout.leftMargin = leftRightMargin;

        resetRectUsingLayoutParams(textRect, textLayout);
        if (shouldDrawTextContainer(textRect) && shouldDrawLines) {
            ArrowPointDrawable drawable = createArrowPointDrawable(textRect);
            if (drawable != null) {
                arrowDrawable = drawable;
                return true;
            }
        }

        // When shouldDrawLines is false, every check above fails its last operand, so the nested
        // call only rewrites textLayout with the positions again and returns false. The method
        // therefore reports room only when some position also produced an arrow.
        return shouldDrawLines && drawTextContainerAndArrows(textLayout, false);
    }

    /**
     * Copies the margins and the explicit pixel width and height into textRect, so the params must
     * hold real sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    private void resetRectUsingLayoutParams(final RectF textRect,
                                            final RelativeLayout.LayoutParams textLayout) {
        textRect.left = textLayout.leftMargin;
        textRect.top = textLayout.topMargin;
        textRect.right = textLayout.leftMargin + textLayout.width;
        textRect.bottom = textLayout.topMargin + textLayout.height;
    }

    /**
     * True when the box does not overlap the target's bounds and lies within 0 to screen width and
     * 0 to screen height. RectF.intersects uses strict comparisons, so a box that only touches the
     * target counts as clear. The target bounds are compared directly with the box's layout
     * margins.
     */
    private boolean shouldDrawTextContainer(final RectF textRect) {
        final RectF abridgeTargetRect = getTargetView().getBounds();
        return !textRect.intersects(
                abridgeTargetRect.left, abridgeTargetRect.top,
                abridgeTargetRect.right, abridgeTargetRect.bottom) &&
                !abridgeTargetRect.intersects(textRect.left, textRect.top,
                        textRect.right, textRect.bottom) &&
                !(textRect.top < 0) && !(textRect.left < 0)
                && !(textRect.right > getTargetView().getScreenWidth()) && !(textRect.bottom > getTargetView().getScreenHeight());
    }

    /**
     * Returns null when neither a vertical arrow nor a side arrow fits. The start is the text
     * box's center and the end is the target's center; both are moved toward the facing edges
     * before the room checks.
     */
    private ArrowPointDrawable createArrowPointDrawable(final RectF textRect) {
        boolean doesArrowsHasRoom;

        final RectF abridgeTargetRect = getTargetView().getBounds();

        int targetH_2 = getTargetView().getTargetView().getHeight() / 2;
        int textH_2 = ((int) textRect.height() / 2);
        int arrowStart_X = (int) textRect.centerX();
        int arrowEnd_X = (int) abridgeTargetRect.centerX();
        int arrowStart_Y = (int) textRect.centerY();
        int arrowEnd_Y = (int) abridgeTargetRect.centerY();
        int arrowDirection, arrowMidStart_X, arrowMidStart_Y,
                arrowMidEnd_X, arrowMidEnd_Y, arrowEnd_YPadd;
        //Is the text below the target?
        boolean doesHasBottomOrTopSpace = textRect.top > abridgeTargetRect.bottom;
        if (doesHasBottomOrTopSpace) {
            //arrow tip points up
            arrowDirection = 3;
            // Up case: the start moves to the box's top edge. The tip stops below the target's
            // center by half its height, the padding, a quarter of the radius for circles, half of
            // arrowMargin and a twentieth of its height; e.g. center 400, height 100, padding 16
            // and margin 32 on a rectangle give 400 + 50 + 16 + 16 + 5 = 487.
            arrowStart_Y -= textH_2;// text - text-half-height;
            arrowMidEnd_Y = arrowStart_Y;

            arrowEnd_Y += targetH_2/*target-half-height*/ + getTargetView().getPadding();
            if (!getTargetView().isRectangular()) {
                arrowEnd_Y += (getTargetView().getRadius() / 4);
            }
            arrowEnd_Y += (arrowMargin / 2);
            arrowEnd_Y += (getTargetView().getTargetView().getHeight() / 20);

            // The shaft ends half a stroke unit short of the tip, on the text side.
            arrowEnd_YPadd = arrowEnd_Y + (arrowStrokeWidth / 2);
            // Room needs a full arrowMargin plus the stroke unit between the tip and the text;
            // e.g. tip 487, margin 32 and stroke unit 12 need the text top to be below 531.
            doesArrowsHasRoom = arrowEnd_Y + arrowMargin + arrowStrokeWidth < arrowStart_Y;
        } else {
            //arrow tip points down
            arrowDirection = 4;
            // Down case, used whenever the text top is not below the target: it mirrors the up
            // case from the box's bottom edge but subtracts a full arrowMargin rather than half.
            arrowStart_Y += textH_2;
            arrowMidEnd_Y = arrowStart_Y;

            arrowEnd_Y -= targetH_2 + getTargetView().getPadding();
            if (!getTargetView().isRectangular()) {
                arrowEnd_Y -= (getTargetView().getRadius() / 4);
            }
            arrowEnd_Y -= arrowMargin;
            arrowEnd_Y -= (getTargetView().getTargetView().getHeight() / 20);

            arrowEnd_YPadd = arrowEnd_Y - (arrowStrokeWidth / 2);
            doesArrowsHasRoom = arrowEnd_Y - arrowMargin - arrowStrokeWidth > arrowStart_Y;
        }
        if (!doesArrowsHasRoom) {
            //Is place available for side arrow?
            boolean doesHasRightOrLeftSpace = textRect.right > abridgeTargetRect.left;
            if ((doesHasRightOrLeftSpace ? arrowStart_X - arrowEnd_X : arrowEnd_X - arrowStart_X) <= arrowMargin) {
                //draw nothing
                return null;
            }
            //side arrows start at the text's bottom edge and end at the target's vertical center
            arrowStart_Y = (int) textRect.centerY() + textH_2;
            arrowMidStart_Y = arrowStart_Y;
            arrowMidEnd_Y = (int) abridgeTargetRect.centerY();
            arrowEnd_Y = arrowMidEnd_Y;
            if (doesHasRightOrLeftSpace) {
                // The shaft runs from the box's bottom center sideways to half a textPadding past
                // the box's left edge, then up or down to the target's center height, then across
                // to the tip. The tip stands beyond the target's right side by half its width, the
                // padding, a quarter of the radius for circles, and arrowMargin.
                arrowMidStart_X = arrowStart_X - (int) (textRect.width() / 2) - (textPadding / 2);
                arrowEnd_X += (getTargetView().getTargetView().getWidth() / 2) + getTargetView().getPadding();
                if (!getTargetView().isRectangular()) {
                    arrowEnd_X += (getTargetView().getRadius() / 4);
                }
                arrowEnd_X += arrowMargin;
                arrowMidEnd_X = arrowEnd_X + (arrowStrokeWidth / 2);
                //arrow tip points left
                arrowDirection = 1;

                //rerun the validation on the new arrow's offsets
                doesArrowsHasRoom = arrowEnd_X + (arrowMargin / 2) + arrowStrokeWidth < arrowMidStart_X;
            } else {
                arrowMidStart_X = arrowStart_X + (int) (textRect.width() / 2) + (textPadding / 2);
                arrowEnd_X -= getTargetView().getTargetView().getWidth() / 2;
                arrowEnd_X -= getTargetView().getPadding();
                if (!getTargetView().isRectangular()) {
                    arrowEnd_X -= (getTargetView().getRadius() / 4);
                }
                arrowEnd_X -= arrowMargin;
                arrowMidEnd_X = arrowEnd_X - (arrowStrokeWidth / 2);
                //arrow tip points right
                arrowDirection = 2;

                //rerun the validation on the new arrow's offsets
                doesArrowsHasRoom = arrowEnd_X - (arrowMargin / 2) - arrowStrokeWidth > arrowMidStart_X;
            }
            if (doesArrowsHasRoom) {
                final ArrowPointPojo point1 = new ArrowPointPojo(
                        arrowStart_X, arrowStart_Y, arrowMidStart_X, arrowMidStart_Y);
                final ArrowPointPojo point2 = new ArrowPointPojo(
                        arrowMidStart_X, arrowMidStart_Y, arrowMidStart_X, arrowMidEnd_Y);
                final ArrowPointPojo point3 = new ArrowPointPojo(
                        arrowMidStart_X, arrowMidEnd_Y, arrowMidEnd_X, arrowMidEnd_Y);

                final List<ArrowPointPojo> points = new ArrayList<>();
                // Copied into an ArrayList because the drawable appends its wing segments to this
                // list, which the fixed-size Arrays.asList list would reject.
                points.addAll(Arrays.asList(point1, point2, point3));

                return new ArrowPointDrawable(
                        getContext(),
                        arrowPaint,
                        points,
                        getConfig().shouldShowAnimations(),
                        arrowDirection,
                        arrowEnd_X, arrowEnd_Y,//arrow tip, next to the target
                        arrowStrokeWidth,
                        !doesHasRightOrLeftSpace);
            } else {
                //draw nothing
                return null;
            }
        } else {
            // Straight case: one horizontal segment along the box's edge from its center to the
            // target's center x, then one vertical segment ending half a stroke unit short of the
            // tip.
            final ArrowPointPojo point1 = new ArrowPointPojo(
                    arrowStart_X, arrowStart_Y, arrowEnd_X, arrowMidEnd_Y);
            final ArrowPointPojo point2 = new ArrowPointPojo(
                    arrowEnd_X, arrowMidEnd_Y, arrowEnd_X, arrowEnd_YPadd);
            final List<ArrowPointPojo> points = new ArrayList<>();
            points.addAll(Arrays.asList(point1, point2));
            return new ArrowPointDrawable(
                    getContext(),
                    arrowPaint,
                    points,
                    getConfig().shouldShowAnimations(),
                    arrowDirection,
                    arrowEnd_X,
                    arrowEnd_Y,
                    arrowStrokeWidth,
                    arrowStart_X < arrowEnd_X);
        }
    }

    private void createArrowLinesView() {
        // Makes the arrow drawable the background of a plain View that takes no clicks or focus
        // and adds it to this layout; this also gives the drawable the callback that its
        // invalidateSelf calls need.
        View linesView = new View(getContext());
        linesView.setClickable(false);
        linesView.setFocusable(false);
        linesView.setFocusableInTouchMode(false);
        ArrowPointDrawable.setBackgroundDrawable(linesView, arrowDrawable);
        addView(linesView);

        int left = getTargetView().getTargetView().getLeft();
        int top = getTargetView().getTargetView().getTop();
        int w = getTargetView().getTargetView().getWidth();
        int h = getTargetView().getTargetView().getHeight();
        // These params are the target's size grown by 20% and shifted by half of the growth from
        // its parent-relative left and top; e.g. a 200x100 target at left 30, top 60 gives 240x120
        // with a top margin of 70 and a left margin of 10.
        double factorW = .2;
        double factorH = .2;
        int gw = (int) (w * factorW);
        int gh = (int) (h * factorH);
        final RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(w + gw, h + gh);
        bgParams.topMargin = top + (gh / 2);
        bgParams.leftMargin = left - (gw / 2);
    }
}
