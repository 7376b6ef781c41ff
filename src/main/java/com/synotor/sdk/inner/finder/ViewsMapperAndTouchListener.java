package com.synotor.sdk.inner.finder;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.sdk.R;
import timber.log.Timber;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts one shared touch listener on every view under the activity's decor view. Each view's
 * previous listener is kept in the R.id.onTouch tag so it can be restored.
 */
public class ViewsMapperAndTouchListener {

    private final WeakReference<Activity> activityRef;
    private final WeakReference<View.OnTouchListener> touchListenerRef;
    private final List<WeakReference<View>> mappedViews;

    public ViewsMapperAndTouchListener(WeakReference<Activity> activityRef, View.OnTouchListener onTouchListener) {
        this.activityRef = activityRef;
        touchListenerRef = new WeakReference<>(onTouchListener);
        mappedViews = new ArrayList<>();
    }

    /**
     * Returns false if the activity was collected, if the decor view is not a ViewGroup, or if it
     * has no children.
     */
    public boolean attachTouchListeners() {
        final ViewGroup root = getDecorViewGroup();

        boolean attached = false;

        if (root != null && root.getChildCount() >= 1) {
            attachToChildren(root);
            attached = true;
        }

        return attached;
    }

    /**
     * Views that have already been collected are skipped. The list is cleared either way, so a
     * second call restores nothing.
     */
    public void detachTouchListeners() {
        int n = 0;
        while (n < mappedViews.size()) {
            View v = mappedViews.get(n).get();
            if (v != null) {
                restoreListener(v);
            }
            ++n;
        }
        mappedViews.clear();
    }

    @Nullable
    private final ViewGroup getDecorViewGroup() {
        if (activityRef.get() == null) {
            return null;
        }
        final View decorView = activityRef.get().getWindow().getDecorView();
        return decorView instanceof ViewGroup ? ((ViewGroup) decorView) : null;
    }

    /**
     * Depth first: every descendant is recorded in mappedViews and gets the listener, nested
     * groups included.
     */
    private void attachToChildren(final ViewGroup parent) {
        int n = 0;
        final int childCount = parent.getChildCount();

        while (n < childCount) {
            final View child = parent.getChildAt(n);

            mappedViews.add(new WeakReference<>(child));
            attachListener(child);

            if (child instanceof ViewGroup) {
                final ViewGroup childGroup = (ViewGroup)child;
                attachToChildren(childGroup);
            }

            ++n;
        }
    }

    /**
     * The existing listener is read by reflection because View exposes no getter for it. It is
     * stored only when non-null. If the shared listener has been collected, null is set.
     */
    private void attachListener(@NonNull View v) {
        View.OnTouchListener rc = getOnTouchListener(v);
        // Storing original listener
        if (rc != null) {
            v.setTag(R.id.onTouch, rc);
        }

        v.setOnTouchListener(touchListenerRef.get());

        if (v instanceof TextView) {
            final String father = activityRef.get().getClass().getSimpleName();
            final String name = ((TextView) v).getText().toString();
        }
    }

    /**
     * Without a stored original, the listener is cleared to null. The tag is reset after a restore
     * so it is not applied twice.
     */
    private void restoreListener(@NonNull View v) {
        // Restoring original listener
        final View.OnTouchListener extractedListener = (View.OnTouchListener) v.getTag(R.id.onTouch);
        if (extractedListener != null) {
            v.setOnTouchListener(extractedListener);
            v.setTag(R.id.onTouch, null);
        } else {
            v.setOnTouchListener(null);
        }
    }

    /**
     * Reads View.mListenerInfo and then ListenerInfo.mOnTouchListener. Returns null when the view
     * has no listener info, or when one of the caught reflection errors occurs; those errors are
     * logged.
     */
    @Nullable
    private static View.OnTouchListener getOnTouchListener(@NonNull final View v) {
        View.OnTouchListener rc = null;

        try {
            final String cn = "android.view.View";
            final Class<?> c = Class.forName(cn);
            final Field f = c.getDeclaredField("mListenerInfo");
            Object li = null;

            if (f != null) {
                f.setAccessible(true);
                li = f.get(v);
            }

            final Field f2 = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            if (f2 != null && li != null) {
                f2.setAccessible(true);
                rc = (View.OnTouchListener) f2.get(li);
            } else {
                rc = null;
            }

        } catch (NoSuchFieldException ex) {
            Timber.e("getOnTouchListener() No Such Field. %s", ex.getMessage());
        } catch (IllegalAccessException ex) {
            Timber.e("getOnTouchListener() Illegal Access. %s", ex.getMessage());
        } catch (ClassNotFoundException ex) {
            Timber.e("getOnTouchListener() Class Not Found. %s", ex.getMessage());
        }

        return rc;
    }
}
