/*
 * Gives the state machine one background thread with a handler, so posted work runs one item at a
 * time, in the order it was posted.
 */
package com.synotor.sdk.inner.fsm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The state machine's own thread; {@link #initHandler()} must follow {@link #start()}.
 */
public final class FsmThreadHandler extends HandlerThread {
    private Handler handler;

    public FsmThreadHandler() {
        super("SynoTorFsm");
    }

    public void initHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * The thread's looper, also once it has quit (a state's exit may still post a change then; it is dropped).
     */
    @Override
    public Looper getLooper() {
        return handler != null ? handler.getLooper() : super.getLooper();
    }

    public void post(Runnable runnable) {
        // Throws a NullPointerException if initHandler has not run yet.
        handler.post(runnable);
    }
}
