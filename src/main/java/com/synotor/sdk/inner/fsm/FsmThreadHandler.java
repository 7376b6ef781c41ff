package com.synotor.sdk.inner.fsm;

import android.os.Handler;
import android.os.HandlerThread;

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

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
