/*
 * Ties the state machine's life to an Android service. start and stop only send intents. onCreate
 * builds and starts the machine and schedules the log upload, and onDestroy stops the machine
 * before the service is torn down.
 */
package com.synotor.sdk.inner.fsm;

import android.app.Application;
import android.content.Intent;

import com.synotor.sdk.inner.global.base.BaseService;
import com.synotor.sdk.inner.logs.LogUploadHandler;

/**
 * Runs the SDK's state machine from its creation to its destruction.
 */
public final class SynoTorService extends BaseService {

    private StateMachine stateMachine;

    /**
     * Repeated starts reach the running service without creating a second machine, because
     * onCreate runs once per service instance.
     */
    public static void start(Application application) {
        application.startService(new Intent(application, SynoTorService.class));
    }

    public static void stop(Application application) {
        application.stopService(new Intent(application, SynoTorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stateMachine = new StateMachine();
        stateMachine.start();
        // Each start of the SDK schedules the bulk upload of its stored log lines (sent once there are enough).
        LogUploadHandler.newInstance(this);
    }

    /**
     * Not restarted by the system: the app's start of the SDK starts it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stateMachine.stop();
        super.onDestroy();
    }
}
