/*
 * Draws an arrow as a Drawable: a chain of straight segments from a list of points, a dot near the
 * chain's start, and a two-wing head whose tip sits at the target point. The constructor appends
 * the two wing segments to the caller's list, so that list must be mutable, and it places the dot
 * using the first segments. Drawing is progressive: an ObjectAnimator sweeps factorX and factorY
 * from 0 to 1 once per segment, its repeat callback advances pointIndex, and draw() renders every
 * earlier segment in full plus the current one scaled by the factors. Without animation, the
 * constructor leaves the index past the last segment so that draw() shows the whole chain at once.
 */
package com.synotor.sdk.inner.views.spotlight.arrow;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.synotor.sdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ArrowPointDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener {

    private final Paint paint;
    private final List<ArrowPointPojo> points;
    private final ObjectAnimator animator;
    private final Path path;

    private ArrowPointPojo currentPoint;

    private float factorX, factorY;
    private int pointIndex;
    private int circleX, circleY;
    private Animator.AnimatorListener listener;

    /**
     * View.setBackground exists only from API 16 (JELLY_BEAN), so older releases use the
     * deprecated setBackgroundDrawable.
     */
    public static void setBackgroundDrawable(View view, ArrowPointDrawable drawable) {
        //noinspection deprecation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Tags the int direction codes read by the constructor switch: 1 makes the tip point left, 2
     * right, 3 up, and any other value down. With SOURCE retention the tag has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ArrowDirection {
    }

    protected ArrowPointDrawable(final Context context, @NonNull final Paint paint,
                                 @NonNull final List<ArrowPointPojo> points, final boolean shouldAnimate,
                                 @ArrowPointDrawable.ArrowDirection final int where,
                                 final int targetX, final int targetY,
                                 final int arrowLength, final boolean isTargetLeftFromText) {
        this.path = new Path();
        int endX, endY, endX2, endY2;
        // Both wing ends lie arrowLength behind the tip and arrowLength to either side of it; e.g.
        // a tip pointing up at (100, 50) with length 12 gives ends (112, 62) and (88, 62).
        switch (where) {
            case 1: {
                //tip points left
                endY = targetY + arrowLength;
                endX = targetX + arrowLength;
                endY2 = targetY - arrowLength;
                endX2 = targetX + arrowLength;
                break;
            }
            case 2: {
                //tip points right
                endY = targetY + arrowLength;
                endX = targetX - arrowLength;
                endY2 = targetY - arrowLength;
                endX2 = targetX - arrowLength;
                break;
            }
            case 3: {
                //tip points up
                endY = targetY + arrowLength;
                endX = targetX + arrowLength;
                endY2 = targetY + arrowLength;
                endX2 = targetX - arrowLength;
                break;
            }
            default: {
                //tip points down
                endY = targetY - arrowLength;
                endX = targetX + arrowLength;
                endY2 = targetY - arrowLength;
                endX2 = targetX - arrowLength;
                break;
            }
        }
        this.paint = paint;
        this.points = points;
        // Runs before the wings are appended, so indices 0 and 1 still refer to the caller's own
        // segments.
        calcCircleArrow(isTargetLeftFromText);
        this.points.add(new ArrowPointPojo(targetX, targetY, endX, endY));
        this.points.add(new ArrowPointPojo(targetX, targetY, endX2, endY2));
        if (shouldAnimate) {
            animator = getLineAnim(context);
        } else {
            animator = null;
            // Steps pointIndex up to points.size() and leaves currentPoint on the last wing.
            // Because factorX and factorY stay 0, draw() gets the full chain from drawLine and its
            // partial segment has zero length.
            for (int i = 0; i < this.points.size(); i++) {
                currentPoint = this.points.get(pointIndex);
                pointIndex++;
            }
        }
    }

    /**
     * Calculates the position of the dot drawn at the start of the first line segment.
     *
     * @param isTargetLeftFromText selects the side of the dot's x offset from the line
     */
    private void calcCircleArrow(final boolean isTargetLeftFromText) {
        final int strokeWidth = (int) paint.getStrokeWidth();
        int strokeHalf = strokeWidth;
        int curX = (int) this.points.get(0).getCurX();
        int moveX = (int) this.points.get(0).getMoveX();
        //snap a nearly vertical first segment to exactly vertical
        if (curX - 5 < moveX && moveX < curX + 5) {
            // Both ends take moveX; e.g. curX 100 and moveX 103 both become 103, so the test below
            // treats the segment as vertical.
            this.points.get(0).setCurX(moveX);
            this.points.get(0).setMoveX(moveX);
            curX = (int) this.points.get(0).getCurX();
            moveX = (int) this.points.get(0).getMoveX();
        } else if (moveX - 5 < curX && curX < moveX + 5) {
            this.points.get(0).setCurX(curX);
            this.points.get(0).setMoveX(curX);
            curX = (int) this.points.get(0).getCurX();
            moveX = (int) this.points.get(0).getMoveX();
        }

        // Sign of the dot's horizontal shift: -1 moves it left when isTargetLeftFromText is true,
        // and +1 moves it right.
        final int textPosition = isTargetLeftFromText ? -1 : 1;
        if (curX != moveX) {
            //first segment is not vertical
            final float curY = this.points.get(0).getCurY();
            // The dot sits at the height of the first segment's start, one stroke width left or
            // right of that start's x.
            circleX = curX + (strokeHalf * textPosition);
            circleY = (int) (curY);
        } else {
            //first segment is vertical
            final float curY = this.points.get(1).getCurY();
            final float moveY = this.points.get(1).getMoveY();
            // The dot sits one stroke width beyond the second segment's start, on the side away
            // from where that segment heads; e.g. a start at y 500 heading down to 700 with width
            // 9 puts it at 491.
            circleY = (int) (curY + ((moveY > curY ? -1 : 1) * strokeWidth));

            // The bracket is the int half of the width minus its float half, which is under one
            // pixel, so the cast yields 0 and circleX equals curX; e.g. width 3 gives 1 - 1.5 =
            // -0.5, which becomes 0.
            strokeHalf = (int) ((strokeHalf / 2 - paint.getStrokeWidth() / 2) * textPosition);
            circleX = curX + strokeHalf;
        }
    }

    public float getFactorY() {
        return factorY;
    }

    /**
     * The ObjectAnimator in getLineAnim calls this setter by reflection for the property name
     * "factorY", and calls setFactorX for "factorX", so both names and their public visibility
     * must stay as they are.
     */
    public void setFactorY(final float mFactorY) {
        this.factorY = mFactorY;
    }

    public float getFactorX() {
        return factorX;
    }

    public void setFactorX(final float mFactorX) {
        this.factorX = mFactorX;
    }

    public void setListener(@NonNull final Animator.AnimatorListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * A running animation is cancelled first so that start() begins again at segment 0 through
     * onAnimationStart. When there is no animator, as when animations are off, this does nothing.
     */
    public void play() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator.start();
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame changes the factors, and invalidateSelf asks the host view, reached through
        // the drawable callback set when the drawable becomes its background, to redraw.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (currentPoint != null) {
            // The path is rebuilt on every frame: rewind drops the old segments, finished segments
            // are then added whole, and the current segment is added only up to factorX and
            // factorY of its length.
            path.rewind();
            final float currentX = currentPoint.getCurX();
            final float currentY = currentPoint.getCurY();
            final float moveX = currentPoint.getMoveX();
            final float moveY = currentPoint.getMoveY();

            drawLine(points, 0, pointIndex);

            path.moveTo(currentX, currentY);
            // An axis where start and end agree takes the end value directly; otherwise the point
            // moves that factor of the way, e.g. from x 100 to 300 at factor 0.25 it reaches 150.
            path.lineTo((currentX != moveX ? currentX + ((moveX - currentX) * factorX) : moveX),
                    (currentY != moveY ? currentY + ((moveY - currentY) * factorY) : moveY));

            // The dot's radius equals the paint's stroke width.
            canvas.drawCircle(circleX, circleY, paint.getStrokeWidth(), paint);
            canvas.drawPath(path, paint);
        } else {
            // currentPoint is null only before the animation first starts, while the path is still
            // empty, so only the dot appears.
            canvas.drawCircle(circleX, circleY, paint.getStrokeWidth(), paint);
            canvas.drawPath(path, paint);
        }
    }

    private ObjectAnimator getLineAnim(Context context) {
        // One run per segment: the medium duration resource is divided by points.size() - 1, and
        // the animation repeats that many times, giving points.size() runs. For example, three
        // segments plus two wings give 5 runs of a quarter each. The divisor is at least 2,
        // because the constructor appends two wings to a list that already holds a segment.
        int numOfPoints = points.size() - 1;
        int animationDuration = context.getResources().getInteger(R.integer.anim_duration_medium) / numOfPoints;
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("factorY",
                        0f, 1f),
                PropertyValuesHolder.ofFloat("factorX",
                        0f, 1f)
        ).setDuration(animationDuration);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(numOfPoints);
        animator.addUpdateListener(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setAutoCancel exists from API 18; it makes starting this animator cancel other
            // ObjectAnimators running on the same target with the same properties.
            animator.setAutoCancel(true);
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Start resets to the first segment and each repeat moves on to the next one; the
                // caller's listener, if any, is called after this state changes.
                pointIndex = 0;
                currentPoint = points.get(pointIndex);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                pointIndex++;
                currentPoint = points.get(pointIndex);
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        return animator;
    }

    /**
     * Adds the segments from pointIndex up to, but not including, animPointIndex as separate
     * moveTo/lineTo pairs, so they are not joined into one polyline.
     */
    private void drawLine(final List<ArrowPointPojo> points, int pointIndex, final int animPointIndex) {
        for (; pointIndex < animPointIndex; pointIndex++) {
            final ArrowPointPojo pointPojo = points.get(pointIndex);
            path.moveTo(pointPojo.getCurX(), pointPojo.getCurY());
            path.lineTo(pointPojo.getMoveX(), pointPojo.getMoveY());
        }
    }
}
