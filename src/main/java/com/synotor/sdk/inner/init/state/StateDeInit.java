/*
 * The state with id 2. It needs no injected fields and does not register with the event bus, so no
 * posted event reaches it.
 */
package com.synotor.sdk.inner.init.state;

import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.fsm.IStateMachine;
import com.synotor.sdk.inner.fsm.base.AState;

/**
 * The SDK is off: disabled, failed, or the app is gone. Nothing is played.
 */
public class StateDeInit extends AState {

    public StateDeInit(IStateMachine stateMachine) {
        super(2, stateMachine);
    }

    @Override
    public void inject(SynoTorComponent component) {
    }

    @Override
    protected boolean shouldRegisterWithBus() {
        return false;
    }
}
