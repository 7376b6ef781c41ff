/*
 * Starts and stops the SDK as one process-wide instance. Each startSynoTor overload builds a
 * SynoTorConfig, then the main one takes the class lock and refuses to start while the flag or the
 * running SynoTorService shows an earlier start. Otherwise it sets up logging and builds the
 * instance. The constructor wires the Dagger component and a private EventBus, registers an
 * activity lifecycle listener and starts the service. stopSynoTor undoes the service start and the
 * listener registration and clears the flag, so a later start can go ahead. Other SDK code reaches
 * the component and the bus through getInstance.
 */
package com.synotor.sdk.api;

import android.app.Application;
import android.support.annotation.NonNull;

import com.synotor.sdk.inner.di.DaggerSynoTorComponent;
import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.di.modules.ActivitiesModule;
import com.synotor.sdk.inner.di.modules.AppContextModule;
import com.synotor.sdk.inner.di.modules.ConfigModule;
import com.synotor.sdk.inner.di.modules.JSInterfaceModule;
import com.synotor.sdk.inner.di.modules.UtilsModule;
import com.synotor.sdk.inner.fsm.SynoTorService;
import timber.log.Timber;
import com.synotor.sdk.inner.lifecycle.context.ActivitiesLifeCycleListener;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.utils.Tracker;

import org.greenrobot.eventbus.EventBus;

public class SynoTor {

    /**
     * Set by a successful start and cleared by stop; it is read and written only while the class
     * lock is held.
     */
    private static boolean isRunning = false;

    /**
     * Replaced on each successful start and never cleared by stop, so after stop getInstance still
     * returns the previous instance.
     */
    public static SynoTor instance;
    private final ActivitiesLifeCycleListener mActivitiesLifeCycleListener;
    private final SynoTorComponent mSynoTorComponent;
    private final EventBus mEventBus;

    /**
     * Reads under the same lock that start writes under, so a caller sees either the previous
     * value or a fully built instance.
     */
    public static SynoTor getInstance() {
        synchronized (SynoTor.class) {
            return instance;
        }
    }

    public static void startSynoTor(@NonNull Application application, String guid) {
        startSynoTor(application, new SynoTorConfig(guid));
    }

    /**
     * The varargs must hold an environment String at index 0 and a SynoTorServerType at index 1,
     * or the casts throw.
     */
    public static void startSynoTor(@NonNull Application application, String guid, Object... config) {
        startSynoTor(application, new SynoTorConfig(guid, (String) config[0], (SynoTorServerType) config[1]));
    }

    public static void startSynoTor(@NonNull Application application, @NonNull SynoTorConfig synoTorConfig) {
        // Avoid a case where multiple instances of SynoTor are being created.
        synchronized (SynoTor.class) {
            // Either check blocks a new start: the service check catches a SynoTorService that is
            // still running even when the flag reads false.
            boolean isServiceRunningCheck = AndroidUtils.isServiceRunning(application, SynoTorService.class);
            if (isServiceRunningCheck || isRunning) {
                SynoTorDebug.log("Current session of SynoTor is already running.", true);
                Timber.e("startSynoTor() SynoTor is already running. is running param? %s. is service running check? %s",
                        isRunning, isServiceRunningCheck);

                return;
            }

            isRunning = true;

            // Logging is set up before the instance exists, tagged with the config's guid.
            SynoTorDebug.initLogging(application, synoTorConfig.getGuid());
            instance = new SynoTor(application, synoTorConfig);
        }
    }

    public static void stopSynoTor(@NonNull final Application application) {
        instance.stop(application);
    }

    public static void shouldDisplayDebugLogs(boolean shouldDisplayLogs) {
        SynoTorDebug.debugLogsEnabled = shouldDisplayLogs;
    }

    public static final String getSDKVersion() {
        return "1.0.6";
    }

    public static final int getSDKVersionCode() {
        return 6;
    }

    private SynoTor(Application application, @NonNull SynoTorConfig synoTorConfig) {
        // The same ScreensMap goes to the activities module and to the lifecycle listener, so both
        // work on one map.
        ScreensMap screensMap = new ScreensMap();

        mSynoTorComponent = DaggerSynoTorComponent.builder()
                .appContextModule(new AppContextModule(application))
                .configModule(new ConfigModule(synoTorConfig))
                .utilsModule(new UtilsModule())
                .activitiesModule(new ActivitiesModule(screensMap))
                .jSInterfaceModule(new JSInterfaceModule(application))
                .build();

        // eventInheritance(false) delivers an event only to subscribers of its exact class, not to
        // subscribers of its supertypes.
        mEventBus = EventBus.builder()
                .logNoSubscriberMessages(false)
                .logSubscriberExceptions(false)
                .eventInheritance(false)
                .build();

        mActivitiesLifeCycleListener = new ActivitiesLifeCycleListener(screensMap);
        application.registerActivityLifecycleCallbacks(mActivitiesLifeCycleListener);
        SynoTorService.start(application);
        Tracker.init(application);
    }

    /**
     * Clears only the flag, the service and the lifecycle callbacks; the component and the bus
     * stay reachable through the old instance.
     */
    private void stop(@NonNull final Application application) {
        synchronized (SynoTor.class) {
            SynoTorDebug.log("stopSynoTor() was called. stopping SynoTor.", false);
            SynoTorService.stop(application);
            application.unregisterActivityLifecycleCallbacks(mActivitiesLifeCycleListener);
            isRunning = false;
        }
    }

    /**
     * Returns the Dagger component of this SynoTor instance.
     *
     * @return a {@link SynoTorComponent} instance.
     */
    public final SynoTorComponent getSynoTorComponent() {
        return mSynoTorComponent;
    }

    public final EventBus getBus() {
        return mEventBus;
    }
}
