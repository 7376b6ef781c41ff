/*
 * The state with id 11. It needs no injected fields and does not register with the event bus, so
 * posted events do not reach it.
 */
package com.synotor.sdk.inner.player.states;

import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.fsm.IStateMachine;
import com.synotor.sdk.inner.fsm.base.AState;

/**
 * The player while the app is in the background: bridge calls are not answered until it is back.
 */
public class StatePlayerBackground extends AState {

    public StatePlayerBackground(IStateMachine stateMachine) {
        super(11, stateMachine);
    }

    @Override
    public void inject(SynoTorComponent component) {
    }

    @Override
    protected boolean shouldRegisterWithBus() {
        return false;
    }
}
