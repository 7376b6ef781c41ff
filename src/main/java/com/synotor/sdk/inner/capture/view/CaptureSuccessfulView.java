/*
 * Adds an inflated success layout as a child of the given ViewGroup and fades it in. dismiss fades
 * the same view out and removes it from the parent only when the fade ends. The parent and its
 * Context are held weakly, and show dereferences both without a null check.
 */
package com.synotor.sdk.inner.capture.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.synotor.sdk.R;

import java.lang.ref.WeakReference;

public class CaptureSuccessfulView {

    /**
     * Weak, so the view does not keep its parent alive.
     */
    private WeakReference<ViewGroup> rootRef;
    private View successView;
    private WeakReference<Context> contextRef;

    public CaptureSuccessfulView(ViewGroup root) {
        contextRef = new WeakReference<>(root.getContext());
        rootRef = new WeakReference<>(root);
    }

    @UiThread
    public synchronized void show(@Nullable View.OnClickListener ctaListener) {
        // Passing the parent supplies its layout params, while attachToRoot false leaves the add
        // to the explicit addView below.
        successView = LayoutInflater.from(contextRef.get())
                .inflate(R.layout.record_dialog_successful_capture,rootRef.get(),false);

        if (ctaListener != null) {
            successView.findViewById(R.id.mCta).setOnClickListener(ctaListener);
        }

        rootRef.get().addView(successView);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(contextRef.get().getResources().getInteger(R.integer.anim_duration_short));
        // fillAfter keeps the view at full opacity once the fade ends.
        fadeIn.setFillAfter(true);
        successView.startAnimation(fadeIn);
    }

    @UiThread
    public synchronized void dismiss() {
        // Does nothing unless a view from show is still attached and its parent is still
        // reachable.
        if (this.successView != null && successView.getParent() != null) {

            if (rootRef.get() != null && rootRef.get().indexOfChild(successView) != -1) {
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(contextRef.get().getResources().getInteger(R.integer.anim_duration_short));
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal happens here at the end of the fade, so the view stays attached
                        // and touchable while it fades out.
                        rootRef.get().removeView(successView);
                        successView = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                successView.startAnimation(fadeOut);
            }

        }
    }

}
