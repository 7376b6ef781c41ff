/*
 * Base of a full-window overlay added to the activity's decor view. Each draw fills an offscreen
 * bitmap with the config's background colour, clears the target's shape out of it with a CLEAR
 * paint and draws the bitmap over the screen. show drives the life cycle: the subclass's
 * onBeforeShow, attaching to the decor view, a fade-in, and once the fade ends onAfterShow with
 * taps enabled. A tap released inside the target clicks the target view; one released outside does
 * not. Both notify the click listener once and dismiss the overlay.
 */
package com.synotor.sdk.inner.views.spotlight.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.AppletInterface;
import com.synotor.sdk.inner.views.AppletUtils;
import com.synotor.sdk.inner.views.OnAppletClicked;
import com.synotor.sdk.inner.views.OnAppletHasNoRoom;
import com.synotor.sdk.inner.views.spotlight.SpotlightTargetView;

public abstract class SpotlightBase extends RelativeLayout implements AppletInterface, SpotlightInterface {

    //Attributes
    @Nullable
    private OnAppletHasNoRoom noRoomListener;
    @Nullable
    private OnAppletClicked clickListener;

    //Objects
    private final SpotlightTargetView targetView;
    private final Paint clearPaint;
    private final ViewGroup decorView;
    private final AppletConfig config;

    //Private and final fields
    private final boolean enabled = true;
    /**
     * Offscreen overlay, created on the first draw at the target view's full width and height,
     * then reused.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;

    //Toggles
    private boolean viewReadyToShow = false;
    /**
     * Set when the fade-in ends; until then a tap release does nothing.
     */
    private boolean shown;

    protected SpotlightBase(Activity activity, View targetView, AppletConfig config) {
        super(activity);
        this.targetView = new SpotlightTargetView(activity, targetView);
        this.decorView = (ViewGroup) activity.getWindow().getDecorView();

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.config = config;

        setWillNotDraw(false);
        setVisibility(View.INVISIBLE);

        // On devices reported below 2 GB of memory, animations are turned off on the config object
        // before any subclass reads shouldShowAnimations.
        if (this.config.shouldShowAnimations() && AndroidUtils.getTotalMemoryGb(getContext()) < 2) {
            this.config.disableAnimations();
        }
    }

    @Override
    public void setOnAppletHasNoRoom(OnAppletHasNoRoom onHasNoRoom) {
        this.noRoomListener = onHasNoRoom;
    }

    @Override
    public void setOnAppletClicked(OnAppletClicked onClicked) {
        this.clickListener = onClicked;
    }

    public AppletConfig getConfig() {
        return config;
    }

    public SpotlightTargetView getTargetView() {
        return targetView;
    }

    /**
     * Null until the first onDraw.
     */
    public Canvas getCanvas() {
        return cacheCanvas;
    }

    public boolean isViewReadyToShow() {
        return viewReadyToShow;
    }

    public void reportSpotlightHasNoRoom() {
        if (this.noRoomListener != null) {
            this.noRoomListener.onHasNoRoom();
        }
    }

    @Override
    public void show() {
        // Runs before the overlay is attached, so a subclass can add children and set their layout
        // params first.
        onBeforeShow();

        decorView.addView(this);
        AppletUtils.fadeIn(this, new AppletUtils.AnimationListener() {
            @Override
            public void onStart(Animation animation) {

            }

            @Override
            public void onEnd(Animation animation) {
                shown = true;
                onAfterShow();
            }
        }, true);

        // Set right after the fade starts rather than when it ends, so the overlay draws during
        // the fade-in.
        viewReadyToShow = true;
    }

    public void dismiss() {
        AppletUtils.fadeOut(this, decorView, true);
    }

    public void dismissWithoutAnimation() {
        setVisibility(View.GONE);
        if (getParent() != null) {
            decorView.removeView(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (!viewReadyToShow) {
            return;
        }

        // The size is read only when the bitmap is created, so later draws keep the first size.
        if (cacheBitmap == null || c == null) {

            if (cacheBitmap != null) {
                cacheBitmap.recycle();
            }
            cacheBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }

        // Wipes the previous frame and refills it with the background colour; drawSpotlight then
        // uses the CLEAR paint to cut the target's shape back to transparent.
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cacheCanvas.drawColor(config.getBackgroundColor());
        targetView.drawSpotlight(cacheCanvas, clearPaint);

        // The hook draws on the real canvas beneath the bitmap, so its output shows only through
        // the cleared area.
        onBeforeDraw(c);
        c.drawBitmap(cacheBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Starts true, so DOWN and UP are consumed even when nothing else happens; other actions
        // fall back to RelativeLayout.
        boolean donotCallFurther = true;

        float x = e.getX();
        float y = e.getY();
        // The touch point is in this view's coordinates and is tested against the target's bounds.
        boolean isClickInSpot = targetView.getBounds().contains(x, y);

        switch (e.getAction()) {

            case MotionEvent.ACTION_DOWN:

                if (enabled && isClickInSpot) {
                    // Shows pressed feedback on the real target, which is visible through the
                    // hole.
                    targetView.getTargetView().setPressed(true);
                    targetView.getTargetView().invalidate();
                }

                break;

            case MotionEvent.ACTION_UP:

                if (enabled && shown) {

                    if (isClickInSpot) {
                        // Clicks the real target, then sets its pressed state on and off.
                        targetView.getTargetView().performClick();
                        targetView.getTargetView().setPressed(true);
                        targetView.getTargetView().invalidate();
                        targetView.getTargetView().setPressed(false);
                        targetView.getTargetView().invalidate();
                        if (this.clickListener != null) {
                            this.clickListener.onTargetClicked();
                            // The listener is cleared after one call, so it fires at most once.
                            this.clickListener = null;
                        }
                    } else {
                        if (this.clickListener != null) {
                            this.clickListener.onOutsideClicked();
                            this.clickListener = null;
                        }
                    }

                    // Any release after the fade-in dismisses the overlay, whether it lands inside
                    // or outside the target.
                    dismiss();
                }

                break;

            default:
                donotCallFurther = super.onTouchEvent(e);
                break;
        }

        return donotCallFurther;
    }
}
