/*
 * Shows a capture bar as three separate WindowManager windows: a full-screen clickable overlay, a
 * thin accent strip in the primary colour and the inflated bar layout. show adds all three once,
 * and hide slides the views out and removes whichever windows are attached. setReselectMode swaps
 * which controls and labels are visible, and animateReselect starts or stops an endless
 * up-and-down motion of the reselect layout. The Context is held only weakly, but every use
 * dereferences it without a null check, so the caller must keep it alive for as long as the bar is
 * used.
 */
package com.synotor.sdk.inner.capture.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.utils.AndroidUtils;

import java.lang.ref.WeakReference;

/**
 * Build a bar which has "cancel" and "approve" actions.
 */
@UiThread
public class CaptureBarView {

    /**
     * Weak, so the bar does not keep the Context alive; contextRef.get() is called with no null
     * check.
     */
    private final WeakReference<Context> contextRef;
    private final ViewHolder holder;

    /**
     * Full-screen, clickable and GONE at first; while showOverlay has it VISIBLE it takes the
     * touches meant for the screen below.
     */
    private final View overlayView;
    private final View accentView;
    private final WindowManager windowManager;
    /**
     * Kept as a field so setExpanded can change the bar's height and re-apply it to the attached
     * window.
     */
    private final WindowManager.LayoutParams barLayoutParams;
    private final View reselectLayout;
    /**
     * Loops the reselect layout's translationY; it is only started in animateReselect(true).
     */
    private ObjectAnimator animator;

    @UiThread
    public CaptureBarView(Context appContext, boolean isBottomAnchored) {
        contextRef = new WeakReference<>(appContext);
        // The holder must exist before reselectLayout is read from it further down.
        holder = new ViewHolder(appContext,isBottomAnchored);
        // contextRef must already be set, because getWindowManager reads it.
        windowManager = getWindowManager();
        barLayoutParams = createLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,isBottomAnchored);
        accentView = new View(appContext);
        accentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        accentView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.synotor_primary));
        overlayView = new View(appContext);
        overlayView.setClickable(true);
        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView.setVisibility(View.GONE);
        reselectLayout = getHolder().reselectLayout;

        // With distance = 210 px, for example, the layout moves between 105 (integer distance / 2)
        // and 252 (1.2 × 210), then back again, forever.
        int distance = AndroidUtils.dpToPx(70);
        animator = ObjectAnimator.ofFloat(reselectLayout, "translationY", distance / 2, (int)((1.2) * distance));
        animator.setDuration(contextRef.get().getResources().getInteger(R.integer.anim_duration_long));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
    }

    public ViewHolder getHolder() {
        return holder;
    }

    public ViewGroup getRootView() {
        return holder.rootLayout;
    }

    public void show() {
        // The lock is on the class, so add and remove calls from all instances are serialised.
        synchronized (CaptureBarView.class) {
            // Show only if it's not opened already.
            if (getHolder().rootLayout.getParent() == null) {
                // Show blocking view.
                windowManager.addView(overlayView, createLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,false));
                // The accent strip is always bottom-anchored, whatever isBottomAnchored the bar
                // was built with, and its height is the size_015 dimension.
                windowManager.addView(accentView, createLayoutParams(
                        (int) contextRef.get().getResources().getDimension(R.dimen.size_015),true));
                windowManager.addView(getHolder().rootLayout, barLayoutParams);
            }
        }
    }

    public void hide() {
        synchronized (CaptureBarView.class) {
            // The slide-out animations start, but the windows below are removed straight away
            // rather than at the end of the animations.
            slideViews(true);
            // Each removal checks for a parent first, because removeView on a view that is not
            // attached throws; hide is therefore harmless before show or when called twice.
            if (overlayView.getParent() != null) {
                windowManager.removeView(overlayView);
            }

            if (accentView.getParent() != null) {
                windowManager.removeView(accentView);
            }

            if (getHolder().rootLayout.getParent() != null) {
                windowManager.removeView(getHolder().rootLayout);
            }
        }
    }

    public void animateReselect(boolean reselectMode) {
        // clearAnimation stops only view Animations, not ObjectAnimators such as animator.
        reselectLayout.clearAnimation();
        if (reselectMode) {
            // The listener slides the container out, which ends with the container GONE, and
            // resets the layout's offset when the loop starts.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    slideView(getHolder().containerLayout, true);
                    reselectLayout.setTranslationY(0);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            });
            animator.start();
        } else {
            slideView(getHolder().containerLayout, false);
            getHolder().containerLayout.clearAnimation();
            // Removing the listeners first means a later start does not run earlier listeners; end
            // and then cancel stop the loop.
            animator.removeAllListeners();
            animator.end();
            animator.cancel();
            // slideViews(false) slides both views back in and makes the root layout VISIBLE again.
            slideViews(false);
            reselectLayout.setTranslationY(0);
        }
    }

    public void setReselectMode(boolean reselect) {
        // Reselect mode hides approve and navigate, shows the logo and cancel, and clears both
        // reselect labels; the other mode reverses all of this.
        if (reselect) {
            getHolder().approveLayout.setVisibility(View.GONE);
            getHolder().logoIcon.setVisibility(View.VISIBLE);
            getHolder().cancelLayout.setVisibility(View.VISIBLE);
            getHolder().navigateLayout.setVisibility(View.GONE);
            getHolder().reselectBottomText.setText("");
            getHolder().reselectTopText.setText("");
        } else {
            getHolder().approveLayout.setVisibility(View.VISIBLE);
            getHolder().logoIcon.setVisibility(View.GONE);
            getHolder().cancelLayout.setVisibility(View.GONE);
            getHolder().navigateLayout.setVisibility(View.VISIBLE);
            getHolder().reselectBottomText.setText("Reselect");
            getHolder().reselectTopText.setText("Reselect");
        }
    }

    public void setExpanded(boolean isExpanded) {
        // updateViewLayout throws for a view that is not attached, so a call made before show is
        // ignored.
        if (getHolder().rootLayout.getParent() != null) {
            // Expanded sets the bar window's height to 0; collapsed lets it wrap its content.
            barLayoutParams.height = isExpanded ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            windowManager.updateViewLayout(getHolder().rootLayout, barLayoutParams);

        }
    }

    public void setButtonsEnabled(boolean enabled) {
        getHolder().cancelIcon.setEnabled(enabled);
        getHolder().logoIcon.setEnabled(enabled);
        getHolder().reselectButtonIcon.setEnabled(enabled);
        // Enabled controls get white labels and disabled ones primary_dark; the approve and
        // navigate controls are not changed.
        int colorId = enabled ? R.color.synotor_white : R.color.synotor_primary_dark;
        getHolder().cancelText.setTextColor(ContextCompat.getColor(contextRef.get(), colorId));
        getHolder().reselectBottomText.setTextColor(ContextCompat.getColor(contextRef.get(), colorId));
        getHolder().reselectTopText.setTextColor(ContextCompat.getColor(contextRef.get(), colorId));
    }

    /**
     * Update bar status.
     *
     * @param isHidden status to change the bar to.
     */
    public void setBarShown(final boolean isHidden) {
        // Despite its name, the method hides the bar when the argument is true. Showing the bar
        // again does not restore the overlay, which needs showOverlay.
        if (isHidden) {
            accentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            animator.end();
            getHolder().rootLayout.setVisibility(View.GONE);
        } else {
            accentView.setVisibility(View.VISIBLE);
            slideViews(false);
        }
    }

    public void slideViews(boolean slideOut) {
        // The reselect layout hides itself, while the container's slide-out ends by hiding the
        // whole root layout.
        slideView(reselectLayout,slideOut);
        slideViewAndHide(getHolder().containerLayout,slideOut,getRootView());
    }

    /**
     * The same view is both moved and hidden.
     */
    private void slideView(final View view,boolean slideOut) {
        slideViewAndHide(view,slideOut,view);
    }

    /**
     * Moves viewToHide along translationY between 0 and the integer value of anim_duration_medium.
     * Sliding out goes from 0 to that value and then sets target GONE. Sliding in makes target
     * VISIBLE first and then moves back to 0. Each call builds a new 400 ms animator.
     */
    private void slideViewAndHide(final View viewToHide,boolean slideOut,final View target) {
        float startPoint = 0;
        float endPoint = 0;
        Animator.AnimatorListener listener = null;
        // This does not stop an ObjectAnimator that is already running on the view; the new one
        // runs alongside it.
        viewToHide.clearAnimation();
        if (slideOut) {
            endPoint = viewToHide.getContext().getResources().getInteger(R.integer.anim_duration_medium);
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    target.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            };
        } else {
            startPoint = viewToHide.getContext().getResources().getInteger(R.integer.anim_duration_medium);
            target.setVisibility(View.VISIBLE);
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewToHide, "translationY", startPoint, endPoint);
        if (listener != null) {
            objectAnimator.addListener(listener);
        }
        objectAnimator.setDuration(400);
        objectAnimator.start();
    }

    public void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
    }


    /**
     * isBottomAnchored only chooses the gravity: true is bottom, false is top. Every window is full
     * width, translucent and not focusable, so key input goes to the app underneath.
     */
    private WindowManager.LayoutParams createLayoutParams(int height,boolean isBottomAnchored) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = height;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.TRANSLUCENT;
        if (isBottomAnchored) {
            params.gravity = Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.TOP;
        }
        // A zero offset keeps each window flush against the edge its gravity picks.
        params.y = 0;
        params.x = 0;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return params;
    }

    /**
     * Looks up every child view once after inflation, so the bar never searches the view tree
     * again.
     */
    public static class ViewHolder {

        public final LinearLayout rootLayout;
        public final FrameLayout barFrame;
        public final LinearLayout containerLayout;

        public final LinearLayout cancelLayout;
        private final TextView cancelText;
        private final ImageView cancelIcon;

        public final LinearLayout approveLayout;
        private final TextView approveText;
        private final ImageView approveIcon;

        public final LinearLayout navigateLayout;
        private final TextView navigateText;
        private final ImageView navigateIcon;

        public final ImageView logoIcon;
        public final LinearLayout reselectLayout;
        public final ImageView reselectButtonIcon;
        public final TextView reselectTopText;
        public final TextView reselectBottomText;

        private ViewHolder(Context context,boolean isBottomAnchored) {
            // No parent is passed, because the root is added directly as a window with its own
            // LayoutParams.
            rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.recorder_bar_view,null,false);
            barFrame = rootLayout.findViewById(R.id.mVgBar);
            containerLayout = rootLayout.findViewById(R.id.mLlContainer);
            cancelLayout = rootLayout.findViewById(R.id.mLlCancel);
            cancelText = rootLayout.findViewById(R.id.mTvCancel);
            cancelIcon = rootLayout.findViewById(R.id.mIvCancel);
            approveLayout = rootLayout.findViewById(R.id.mLlApprove);
            approveText = rootLayout.findViewById(R.id.mTvApprove);
            approveIcon = rootLayout.findViewById(R.id.mIvApprove);
            navigateLayout = rootLayout.findViewById(R.id.mLlNavigate);
            navigateText = rootLayout.findViewById(R.id.mTvNavigate);
            navigateIcon = rootLayout.findViewById(R.id.mIvNavigate);
            logoIcon = rootLayout.findViewById(R.id.mIvLogo);
            reselectLayout = rootLayout.findViewById(R.id.mLlReselect);
            reselectButtonIcon = rootLayout.findViewById(R.id.mBtnReselect);
            reselectTopText = rootLayout.findViewById(R.id.mTvReselectTop);
            reselectBottomText = rootLayout.findViewById(R.id.mTvReselectBottom);
            // For a top-anchored bar the container is pinned to the top, and the top reselect
            // label replaces the bottom one. The params object is changed in place, before the
            // view is attached, so it takes effect at the first layout.
            if (!isBottomAnchored) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
                params.gravity = Gravity.TOP;
                reselectBottomText.setVisibility(View.GONE);
                reselectTopText.setVisibility(View.VISIBLE);
            }

        }
    }

}
