/*
 * A non-interactive view that draws the target's outline as a blurred stroke, either a rounded
 * rectangle or a circle depending on the target's shape, and pulses it by scaling and fading. The
 * constructor sizes and positions the view with RelativeLayout margins so the outline is centred
 * on the target. It stays invisible until startGlow makes it visible and starts the repeating
 * AnimatorSet. That set is cancelled when the view leaves the window.
 */
package com.synotor.sdk.inner.views.spotlight.aura;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.synotor.sdk.inner.views.spotlight.SpotlightTargetView;

import java.util.ArrayList;
import java.util.List;

public class GlowingBorderView extends View {

    private final SpotlightTargetView targetView;
    private RectF glowBounds;

    private final Paint glowPaint;
    private int glowRadius;

    private final AnimatorSet animator;

    /**
     * Defaults to the reverse pulse, which runs 600 ms back and forth.
     */
    public GlowingBorderView(Context context, SpotlightTargetView targetView, int color, int stroke, int paddingTextGlow) {
        this(context, targetView, color, stroke, paddingTextGlow, true);
    }

    public GlowingBorderView(Context context, SpotlightTargetView targetView, int color, int stroke, int paddingTextGlow, boolean isReverse) {
        super(context);
        this.targetView = targetView;
        // Built before the paint; it sets the scale to 0, so the view stays collapsed until the
        // animator runs.
        this.animator = createAnimator(isReverse);

        this.glowPaint = new Paint();
        this.glowPaint.setStyle(Paint.Style.STROKE);
        this.glowPaint.setColor(color);
        this.glowPaint.setStrokeWidth(stroke);

        // The blur radius equals the stroke width, so the glow spreads about one stroke beyond the
        // line. BlurMaskFilter needs the software layer set below.
        this.glowPaint.setMaskFilter(new BlurMaskFilter(stroke, BlurMaskFilter.Blur.NORMAL));

        //Setup layout params
        RelativeLayout.LayoutParams params;

        // When isRectangular() is true a rounded rectangle is drawn, otherwise a circle.
        if (this.targetView.isRectangular()) {
            // The rect is inset by stroke at the top-left and spans the target size plus
            // paddingTextGlow plus twice the target padding; the view is 3 * stroke larger than
            // that span, leaving room for the blur. Example: stroke 4, width 100, paddingTextGlow
            // 20 and padding 8 give a rect from 4 to 140 in a 148 px view.
            this.glowBounds = new RectF(stroke, stroke, (this.targetView.getTargetView().getWidth() + stroke + paddingTextGlow + (this.targetView.getPadding() * 2)), (this.targetView.getTargetView().getHeight() + stroke + paddingTextGlow + (this.targetView.getPadding() * 2)));
            params = new RelativeLayout.LayoutParams(stroke * 3 + this.targetView.getTargetView().getWidth() + (paddingTextGlow) + this.targetView.getPadding() * 2, stroke * 3 + this.targetView.getTargetView().getHeight() + (paddingTextGlow) + this.targetView.getPadding() * 2);
            // The shift of stroke + paddingTextGlow / 2 + padding cancels the rect's stroke inset,
            // so the rect starts paddingTextGlow / 2 + padding before the target and is centred on
            // it.
            params.topMargin = targetView.getScreenY() - stroke - (paddingTextGlow / 2) - this.targetView.getPadding();
            params.leftMargin = targetView.getScreenX() - stroke - (paddingTextGlow / 2) - this.targetView.getPadding();
        } else {
            // The circle radius is the target's radius plus its padding plus half the glow
            // padding. The view extends by that radius on each side of the target, and onDraw
            // centres the circle in it.
            this.glowRadius = this.targetView.getRadius() + this.targetView.getPadding() + (paddingTextGlow / 2);
            params = new RelativeLayout.LayoutParams((this.targetView.getTargetView().getWidth() + (this.glowRadius * 2)), (this.targetView.getTargetView().getHeight() + (this.glowRadius * 2)));

            params.topMargin = targetView.getScreenY() - this.glowRadius;
            params.leftMargin = targetView.getScreenX() - this.glowRadius;
        }
        setLayoutParams(params);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setWillNotDraw(false);
        setVisibility(View.INVISIBLE);
        setClickable(false);
        // Overridden once startGlow runs, because the alpha animator starts at 0.7.
        setAlpha(0.45f);
    }

    private AnimatorSet createAnimator(boolean isReverse) {
        List<Animator> list = new ArrayList<>();
        float scale = 1.05f;
        float alpha = 0.7f;
        float endAlpha;
        int duration;
        int mode;
        // Reverse mode bounces scale and alpha back and forth, 600 ms each way, between 0.7 and
        // 0.3 alpha. Restart mode fades to 0 over 1200 ms, then jumps back to scale 1 and alpha
        // 0.7.
        if (isReverse) {
            endAlpha = 0.3f;
            duration = 600;
            mode = ObjectAnimator.REVERSE;
        } else {
            endAlpha = 0f;
            duration = 1200;
            mode = ObjectAnimator.RESTART;
        }
        // Scale 0 keeps the view collapsed until the scale animators start it from 1.
        setScaleX(0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "ScaleX", 1f, scale);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(mode);
        objectAnimator.setDuration(duration);
        list.add(objectAnimator);

        setScaleY(0f);
        objectAnimator = ObjectAnimator.ofFloat(this, "ScaleY", 1f, scale);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(mode);
        objectAnimator.setDuration(duration);
        list.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(this, "Alpha", alpha, endAlpha);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(mode);
        objectAnimator.setDuration(duration);
        list.add(objectAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        // AnimatorSet.setDuration overrides each child's duration, so all three animators stay in
        // step.
        animatorSet.setDuration(duration);
        animatorSet.playTogether(list);
        animatorSet.setInterpolator(new LinearInterpolator());
        return animatorSet;
    }

    /**
     * The view must already be in a parent; AuraSpotlightView adds it just before calling this.
     */
    public void startGlow() {
        setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * The pulse repeats forever, so it ends when the spotlight is dismissed and takes this view off
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.targetView.isRectangular()) {
            canvas.drawRoundRect(glowBounds, this.targetView.cornerRadius, this.targetView.cornerRadius, glowPaint);
        } else {
            // The centre is half the view size, using integer division, which lands on the
            // target's centre.
            canvas.drawCircle((this.targetView.getTargetView().getWidth() + (this.glowRadius * 2)) / 2, (this.targetView.getTargetView().getHeight() + (this.glowRadius * 2)) / 2, this.glowRadius, this.glowPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
