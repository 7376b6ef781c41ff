package com.synotor.sdk.inner.lifecycle.context;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.synotor.sdk.api.SynoTorEditorActivity;
import timber.log.Timber;
import com.synotor.sdk.inner.so.SOAlert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class keeps weak references of the
 * application's created screens (activities),
 * except the ignored ones.
 */
public final class ScreensMap {

    /**
     * Matched by canonical name; activities of these classes are never tracked, so they trigger no
     * lifecycle events.
     */
    private final String[] ignoredClassNames = {
            SOAlert.class.getCanonicalName(), SynoTorEditorActivity.class.getCanonicalName()
    };

    /**
     * Kept in creation order; the last entry is taken as the current screen. Weak references do
     * not keep destroyed activities in memory.
     */
    private final List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    private final boolean isIgnoredActivity(Activity activity) {

        String className = activity.getClass().getCanonicalName();
        boolean ignored = false;

        for (String ignoredClassName : ignoredClassNames) {
            if (className.equals(ignoredClassName)) {
                ignored = true;
                break;
            }
        }

        return ignored;
    }

    protected final boolean addActivity(Activity activity) {

        // Locks on the class object, so every ScreensMap instance shares this one lock.
        synchronized (ScreensMap.class) {
            if (!isIgnoredActivity(activity)) {
                activityRefs.add(new WeakReference<>(activity));
                return true;
            } else {
                return false;
            }
        }
    }

    protected final boolean removeActivity(Activity activity) {

        synchronized (ScreensMap.class) {

            if (!isIgnoredActivity(activity)) {
                WeakReference<Activity> ref;
                // Scans from newest to oldest, removing every cleared reference it meets, until it
                // removes the entry of this activity.
                for (int i = activityRefs.size() - 1; i > -1; i--) {

                    ref = activityRefs.get(i);
                    if (ref.get() == null) { // GC released Activity this weak reference points to. remove it from list.

                        activityRefs.remove(ref);

                    } else {

                        if (ref.get() == activity) {
                            activityRefs.remove(ref);
                            break;
                        }
                    }
                }
                // True for any non-ignored activity, even when no entry matched.
                return true;

            } else {

                return false;
            }
        }
    }

    /**
     * Null when nothing is tracked; the returned reference may already be cleared.
     */
    public final WeakReference<Activity> getLastActivityRef() throws NullPointerException {

        synchronized (ScreensMap.class) {
            return (activityRefs.size() > 0) ? activityRefs.get(activityRefs.size() - 1) : null;
        }
    }

    /**
     * Blocks the calling thread with sleeps, so it must not run on the main thread. Null if no
     * live activity appears after the last try.
     */
    @WorkerThread
    @Nullable
    public static WeakReference<Activity> getActivityRef(ScreensMap map) {

        WeakReference<Activity> target = null;
        for (int i = 0; i < 4; i++) { // we'll check 4 times (up to 2 seconds) that the yet-to-be created activity is created
            if (map.getLastActivityRef() != null && map.getLastActivityRef().get() != null) {
                target = map.getLastActivityRef();
                break;
            } else {
                // Wait for a while, then check if the activity has been created yet
                try {
                    Thread.sleep(500); //Wait half a second for the activity to potentially be created
                } catch (Exception sleepFail) {
                    Timber.e("getActivity() sleep error: %s", sleepFail.getMessage());
                }
            }
        }

        return target;
    }

    @WorkerThread
    @Nullable
    public static Activity getActivity(ScreensMap map) {

        Activity target = null;
        for (int i = 0; i < 4; i++) { // we'll check 4 times (up to 2 seconds) that the yet-to-be created activity is created
            if (map.getLastActivityRef() != null && map.getLastActivityRef().get() != null) {
                target = map.getLastActivityRef().get();
                break;
            } else {
                // Wait for a while, then check if the activity has been created yet
                try {
                    Thread.sleep(500); //Wait half a second for the activity to potentially be created
                } catch (Exception sleepFail) {
                    Timber.e("getActivity() sleep error: %s", sleepFail.getMessage());
                }
            }
        }

        return target;
    }
}
