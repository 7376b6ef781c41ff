/*
 * The state with id 1. On entry it starts InitAsync with the injected context, queue and config,
 * and onResponse then picks the next state from whether the answer says the SDK is enabled. Fields
 * must be injected before enter, since enter reads them.
 */
package com.synotor.sdk.inner.init.state;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.fsm.IStateMachine;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.init.InitAsync;

import javax.inject.Inject;

/**
 * Reads the settings; when enabled, boots the script into the web view and goes on to the player
 * (10), otherwise (disabled or failing) to {@link StateDeInit} (2).
 */
public class StateInit extends AState implements InitAsync.Response {

    @Inject
    Context context;
    @Inject
    RequestQueue requestQueue;
    @Inject
    SynoTorConfig config;
    // Set once the machine has left (or stopped) this state: a late answer then changes nothing.
    private volatile boolean left;

    public StateInit(IStateMachine stateMachine) {
        super(1, stateMachine);
    }

    @Override
    public void inject(SynoTorComponent component) {
        component.inject(this);
    }

    @Override
    protected boolean shouldRegisterWithBus() {
        return false;
    }

    @Override
    public void enter() {
        super.enter();
        // The InitAsync object is not kept; its reply arrives through this state's onResponse.
        new InitAsync(context, requestQueue, config, this);
    }

    @Override
    public void exit() {
        left = true;
        super.exit();
    }

    @Override
    public void onResponse(InitAsync.Event event) {
        if (left) {
            return;
        }
        if (event.isEnabled()) {
            // The snippet is loaded before the change, so the HTML load is requested before the
            // machine moves to the player state (10).
            getStateMachine().loadHtml(event.getSnippet());
            getStateMachine().changeState(10);
        } else {
            getStateMachine().changeState(2);
        }
    }
}
