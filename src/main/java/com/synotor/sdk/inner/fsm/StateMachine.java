/*
 * Finite state machine that owns one hidden web view and a dedicated FSM thread, and keeps a
 * single current AState that it exits before replacing and enters after. Every state-changing call
 * reposts itself onto the FSM thread when called elsewhere, so transitions run one at a time in
 * posting order, while web view calls are reposted to the main thread. start() registers for bus
 * events and picks the first state: either a recorder restored from saved preferences or the init
 * state. Bus events then drive moves between player, background player, recorder and de-init
 * states, and stop() tears everything down.
 */
package com.synotor.sdk.inner.fsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.Keys;
import com.synotor.sdk.inner.capture.state.OnUpdateToStateRecorderEvent;
import com.synotor.sdk.inner.capture.state.StateRecorder;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.init.WebViewManager;
import com.synotor.sdk.inner.init.state.StateDeInit;
import com.synotor.sdk.inner.init.state.StateInit;
import timber.log.Timber;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;
import com.synotor.sdk.inner.lifecycle.events.AppAliveStateEvent;
import com.synotor.sdk.inner.lifecycle.events.AppForegroundStateChangedEvent;
import com.synotor.sdk.inner.player.states.StatePlayer;
import com.synotor.sdk.inner.player.states.StatePlayerBackground;

import java.net.URISyntaxException;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateMachine implements IStateMachine {

    /* init with api - global */
    @Inject
    Context context;
    @Inject
    ScreensMap screensMap;


    /* members */
    private WebViewManager webViewManager;
    /**
     * Posts to the looper of the thread that built this object, so runOnMainThread, executeScript
     * and loadHtml reach the main thread only if the constructor ran there.
     */
    private final Handler handler;
    private final FsmThreadHandler fsmThreadHandler;
    /**
     * Volatile because bus callbacks on EventBus background threads read the current state while
     * the FSM thread replaces it; it stays null until start() has chosen a first state.
     */
    private volatile AState state;

    public StateMachine() {
        // Injection must come first, because the WebViewManager built next needs the injected
        // context.
        SynoTor.getInstance().getSynoTorComponent().inject(this);
        webViewManager = new WebViewManager(context, null);
        handler = new Handler();
        fsmThreadHandler = new FsmThreadHandler();
        // The FSM thread is started and its handler initialised here, so start() and every other
        // method can post to it right away.
        fsmThreadHandler.start();
        fsmThreadHandler.initHandler();
    }

    public void start() {
        // Repost pattern used throughout: off the FSM thread the same call is queued there and
        // this invocation returns, so the body always runs on the FSM thread.
        if (!isOnFsmThread()) {
            fsmThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
            return;
        }

        // Locks on the class rather than the instance, so start and stop bodies never interleave,
        // even across StateMachine instances.
        synchronized (StateMachine.class) {
            SynoTor.getInstance().getBus().register(this);

            // A saved capture URI under the recording key means recording must resume;
            // restoreRecording deletes the key so it is used only once.
            SharedPreferences pref = context.getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE);
            String metaData = pref.getString(Keys.RECORDING.VAR_CAPTURE_DATA.getValue(), null);
            if (metaData != null) {
                restoreRecording(pref, Uri.parse(metaData));

            } else {
                initState();
            }
        }
    }

    public void stop() {
        if (!isOnFsmThread()) {
            fsmThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
            return;
        }

        synchronized (StateMachine.class) {
            // Unregistering first keeps this object's bus handlers from being called during
            // teardown.
            SynoTor.getInstance().getBus().unregister(this);
            state.exit();

            // The WebView must be destroyed on the thread that owns it, so this is queued to the
            // handler instead of running on the FSM thread.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewManager != null) {
                        webViewManager.destroy();
                    }
                }
            });

            // quitSafely, from API 18, still runs messages already due; older platforms use quit,
            // which drops every pending message.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fsmThreadHandler.quitSafely();
            } else {
                fsmThreadHandler.quit();
            }
        }
    }

    public void setState(final AState newState) {
        if (!isOnFsmThread()) {
            fsmThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    setState(newState);
                }
            });
            return;
        }

        // Exit before the swap so the old state unregisters from the bus before the new one
        // registers.
        state.exit();
        state = newState;
        state.enter();
    }

    @Override
    public void changeState(final int stateId) {
        if (!isOnFsmThread()) {
            fsmThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeState(stateId);
                }
            });
            return;
        }

        // Asking for the current id is a no-op, so the state is not exited and re-entered.
        if (stateId == state.getId()) {
            return;
        }

        state.exit();

        // Ids map to states: 1 gives StateInit, 2 StateDeInit, 10 StatePlayer, 11
        // StatePlayerBackground; each new state receives this machine as its IStateMachine.
        switch (stateId) {
            case 1:
                state = new StateInit(this);
                break;

            case 2:
                state = new StateDeInit(this);
                break;

            case 10:
                state = new StatePlayer(this);
                break;

            case 11:
                state = new StatePlayerBackground(this);
                break;
        }
        state.enter();
    }

    public final boolean isState(int stateId) {
        return state.getId() == stateId;
    }

    @Override
    public void executeScript(final String script) {
        // WebView calls must run on the main thread; off it, the call is reposted through handler
        // and runs again there.
        if (!isOnMainThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executeScript(script);
                }
            });
            return;
        }

        webViewManager.evaluateJavascript(script);
    }

    @Override
    public void loadHtml(final String html) {
        if (!isOnMainThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadHtml(html);
                }
            });
            return;
        }

        webViewManager.loadHtmlContent(html);
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        // A plain post with no thread check, so the runnable always runs later, even when already
        // on the handler's thread.
        handler.post(runnable);
    }

    @Override
    public void runInBackground(Runnable runnable) {
        fsmThreadHandler.post(runnable);
    }

    private boolean isOnFsmThread() {
        // Looper.isCurrentThread exists only from API 23, so older versions compare the looper's
        // thread with the current thread.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) ? fsmThreadHandler.getLooper().isCurrentThread() : fsmThreadHandler.getLooper().getThread() == Thread.currentThread();
    }

    private boolean isOnMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /* helpers */
    private void initState() {
        state = new StateInit(this);
        state.enter();
    }

    private void restoreRecording(SharedPreferences pref, Uri uri) {
        // The key is removed before the state is built, so a failing restore is not repeated on
        // the next start.
        pref.edit().remove(Keys.RECORDING.VAR_CAPTURE_DATA.getValue()).apply();
        // Example: a URI whose query holds url=U and groupId=G gives StateRecorder(this, G, U); a
        // missing parameter arrives as null.
        String url = uri.getQueryParameter("url");
        String groupId = uri.getQueryParameter("groupId");
        try {
            state = new StateRecorder(this, groupId, url);
            state.enter();
        } catch (URISyntaxException e) {
            Timber.e("handleStartStateMachineInRecordingState() URISyntaxException error. message: %s", e.getMessage());
            initState();
        }
    }


    /* events */
    //<editor-fold desc="Bus Events - onEvent" defaultstate="collapsed">
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventSwitchToRecordingMode(final OnUpdateToStateRecorderEvent event) {
        // EventBus delivers this on a background thread, so it is reposted to the FSM thread like
        // the other transitions.
        if (!isOnFsmThread()) {
            fsmThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEventSwitchToRecordingMode(event);
                }
            });
            return;
        }

        // If the current state's id is 20 the event is logged and dropped.
        if (isState(20)) {
            Timber.e("onEventSwitchToRecordingMode() can't switch to the same state! metadata: %s", event.getUri());
            return;
        }

        // Unlike start(), the URI comes from the event; the preferences are passed so
        // restoreRecording can clear any saved capture key.
        SharedPreferences pref = context.getSharedPreferences(Keys.RECORDING.FILE_NAME.getValue(), Context.MODE_PRIVATE);
        Uri uri = event.getUri();
        // The old state is exited here because restoreRecording only enters the new one.
        state.exit();
        restoreRecording(pref, uri);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventAppForegroundStateChanged(AppForegroundStateChangedEvent event) {
        // Not reposted: it reads the volatile state and calls onForegroundChanged on the EventBus
        // thread, while changeState below queues the real transition.
        if (state != null) {
            final boolean isForeground = event.isForeground();
            state.onForegroundChanged(isForeground);
            // Example: in state 10, going to background calls changeState(11) and swaps in
            // StatePlayerBackground; in 11, returning to foreground goes back to 10. Other states
            // only get onForegroundChanged.
            switch (state.getId()) {
                case 10:
                    if (!isForeground) {
                        changeState(11);
                    }
                    break;
                case 11:
                    if (isForeground) {
                        changeState(10);
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventAppAliveStateChanged(AppAliveStateEvent event) {
        Timber.e("onEventAppAliveStateChanged() was called. current state: %s. is app alive? %s", (state != null ? state.getId() : "noId"), event.isAlive());

        // An app that is no longer alive moves the machine to state 2, StateDeInit; alive events
        // are only logged.
        if (!event.isAlive()) {
            changeState(2);
        }
    }
    //</editor-fold>
}
