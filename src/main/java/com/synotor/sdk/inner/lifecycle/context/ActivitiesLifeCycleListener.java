/*
 * Turns Android activity callbacks into bus events. Activities that the screens map accepts are
 * counted as they are created and destroyed, and resumes and pauses are counted separately for all
 * activities. When the created count rises from zero, the app is reported alive, and 500 ms after
 * a destroy that leaves zero activities it is reported not alive. A pause schedules a 500 ms check
 * that reports background if nothing has resumed by then, and the next resume reports foreground.
 * A quick destroy then create, or pause then resume, such as a screen switch, leaves the counts
 * above zero when the check runs, so no state change is posted.
 */
package com.synotor.sdk.inner.lifecycle.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.lifecycle.events.AppAliveStateEvent;
import com.synotor.sdk.inner.lifecycle.events.AppForegroundStateChangedEvent;
import com.synotor.sdk.inner.lifecycle.events.OnActivityCreatedEvent;
import com.synotor.sdk.inner.lifecycle.events.OnActivityDestroyedEvent;
import com.synotor.sdk.inner.lifecycle.events.OnFirstActivityCreatedEvent;

/**
 * ActivitiesLifeCycleListener class posts app lifecycle events
 * (activity created/destroyed, alive state, foreground state) to the SynoTor bus.
 */
public final class ActivitiesLifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Resumes minus pauses over every activity, including ignored ones; zero means no screen is in
     * the foreground.
     */
    private volatile int resumedCount;
    /**
     * Activities accepted by the screens map that are created and not yet destroyed.
     */
    private volatile int activityCount;
    /**
     * Set when activityCount leaves zero and cleared by the delayed alive check, so
     * AppAliveStateEvent is never posted twice in a row with the same value.
     */
    private volatile boolean appAlive;
    /**
     * Starts false, so the very first resume posts nothing; only a resume that follows a posted
     * background event reports foreground.
     */
    private volatile boolean backgroundNotified;

    private final Handler resumeHandler = new Handler();
    /**
     * Runs the delayed alive and background checks.
     */
    private final Handler lifecycleHandler = new Handler();
    /**
     * Pending not-alive check; replaced on each destroy and cancelled on each create.
     */
    private Runnable aliveCheckTask;
    /**
     * Pending background check; replaced on each pause.
     */
    private Runnable backgroundCheckTask;

    /**
     * Create and destroy act only when this map accepts the activity.
     */
    private ScreensMap screensMap;

    public ActivitiesLifeCycleListener(ScreensMap activitiesMap) {
        this.screensMap = activitiesMap;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Post event every time a new activity is created (only if it isn't ignored by the screens map)
        if (screensMap.addActivity(activity)) {

            SynoTor.getInstance().getBus().post(new OnActivityCreatedEvent(activity.getClass().getCanonicalName()));

            // Cancelling here means that destroying the last activity and creating another within
            // 500 ms posts no alive-state change.
            if (aliveCheckTask != null) {
                lifecycleHandler.removeCallbacks(aliveCheckTask);
            }

            activityCount++;

            // Only the step from no accepted activities posts alive; for example, 0 to 1 with
            // appAlive false posts it, but 1 to 2 does not.
            if (activityCount > 0 && !appAlive) {
                appAlive = true;
                SynoTor.getInstance().getBus().post(new AppAliveStateEvent(true));
                if (activityCount == 1) { // Only the first activity created will trigger this event.
                    SynoTor.getInstance().getBus().postSticky(new OnFirstActivityCreatedEvent());
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        if (screensMap.removeActivity(activity)) {

            SynoTor.getInstance().getBus().post(new OnActivityDestroyedEvent(activity.getClass().getCanonicalName()));

            if (aliveCheckTask != null) {
                lifecycleHandler.removeCallbacks(aliveCheckTask);
            }

            activityCount--;

            aliveCheckTask = new Runnable() {
                @Override
                public void run() {

                    // The counter is read when the task runs, not when it was posted.
                    if (activityCount == 0 && appAlive) {

                        appAlive = false;
                        SynoTor.getInstance().getBus().post(new AppAliveStateEvent(false));
                    }
                }
            };

            // Grace period before the app is declared not alive.
            lifecycleHandler.postDelayed(aliveCheckTask, 500);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        if (backgroundCheckTask != null) {
            resumeHandler.removeCallbacks(backgroundCheckTask);
        }

        resumedCount++;
        // For example, after a background event, a resume taking the count from 0 to 1 posts
        // foreground and resets the flag.
        if (resumedCount > 0 && backgroundNotified) {

            SynoTor.getInstance().getBus().post(new AppForegroundStateChangedEvent(true));
            backgroundNotified = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if (backgroundCheckTask != null) {
            lifecycleHandler.removeCallbacks(backgroundCheckTask);
        }

        resumedCount--;
        // Each pause replaces the pending check, so the 500 ms window restarts from the latest
        // pause.
        backgroundCheckTask = new Runnable() {
            @Override
            public void run() {
                // A resume within the window leaves resumedCount above zero, so nothing is posted.
                if (resumedCount == 0 && !backgroundNotified) {
                    SynoTor.getInstance().getBus().post(new AppForegroundStateChangedEvent(false));
                    backgroundNotified = true;
                }
            }
        };

        lifecycleHandler.postDelayed(backgroundCheckTask, 500);
    }

    /**
     * Started, stopped and save-state feed no counter.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
