/*
 * Fades an applet view in or out, either with a short AlphaAnimation whose duration comes from the
 * anim_duration_short resource or instantly. fadeIn forwards the animation's start and end to an
 * optional listener. fadeOut hides the view, detaches it from a given parent and, only on the
 * animated path, posts OnAppletDismissed on the SDK bus.
 */
package com.synotor.sdk.inner.views;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.synotor.sdk.R;
import com.synotor.sdk.api.SynoTor;

public class AppletUtils {

    public static void fadeIn(final View view, @Nullable final AnimationListener listener, boolean animated) {
        if (animated) {
            final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(view.getContext().getResources().getInteger(R.integer.anim_duration_short));
            // Keeps the final alpha applied after the animation ends instead of snapping back.
            fadeInAnimation.setFillAfter(true);

            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    if (listener != null) listener.onStart(animation);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    if (listener != null) listener.onEnd(animation);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });

            // Visibility is left untouched here, unlike the instant path below, which sets
            // VISIBLE.
            view.startAnimation(fadeInAnimation);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1.0f);
        }
    }



    /**
     * Receives the fade-in animation's start and end; fadeIn accepts null for it.
     */
    public interface AnimationListener {
        void onStart(final Animation animation);
        void onEnd(final Animation animation);
    }



    public static void fadeOut(final View view, final ViewGroup parent,
                               boolean animated) {
        if (animated) {
            final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(view.getContext().getResources().getInteger(R.integer.anim_duration_short));
            fadeOutAnimation.setFillAfter(true);

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The dismissal event is posted before the view is hidden and removed; the
                    // instant path below posts none.
                    SynoTor.getInstance().getBus().post(new OnAppletDismissed());
                    view.setVisibility(View.GONE);
                    // Parent may be null, in which case the view stays attached but GONE.
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });

            view.startAnimation(fadeOutAnimation);
        } else {
            view.setVisibility(View.GONE);
            if (parent != null) {
                parent.removeView(view);
            }
        }

    }

}
