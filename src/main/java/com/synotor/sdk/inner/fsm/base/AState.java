/*
 * Base for machine states: each state injects its own dependencies from the SDK component, carries
 * a fixed id and its owning machine, and registers with the event bus on enter and unregisters on
 * exit when the subclass opts in. The machine decides transitions by comparing ids, so two state
 * types sharing an id count as the same state.
 */
package com.synotor.sdk.inner.fsm.base;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.di.ILifecycleComponentInjector;
import com.synotor.sdk.inner.fsm.IStateMachine;

/**
 * Abstract State with helper API.
 */
public abstract class AState implements ILifecycleComponentInjector, IState {

    private final int id;
    private final boolean registersWithBus;
    private final IStateMachine stateMachine;

    /**
     * inject and shouldRegisterWithBus run inside this constructor, before any subclass
     * constructor body, so overrides must not rely on fields the subclass sets there; the bus
     * choice is read once and fixed.
     */
    public AState(int id, IStateMachine stateMachine) {
        inject(SynoTor.getInstance().getSynoTorComponent());

        this.id = id;
        this.stateMachine = stateMachine;
        this.registersWithBus = shouldRegisterWithBus();
    }

    public IStateMachine getStateMachine() {
        return stateMachine;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * enter and exit must be paired: a second enter without an exit would register the same
     * subscriber again.
     */
    public void enter() {
        if (registersWithBus) {
            SynoTor.getInstance().getBus().register(this);
        }
    }

    public void exit() {
        if (registersWithBus) {
            SynoTor.getInstance().getBus().unregister(this);
        }
    }

    /**
     * No-op hooks that subclasses override when they react to foreground changes or enabling.
     */
    public void onForegroundChanged(boolean isForeground) {
        /* nothing to do */
    }

    public void setEnabled(boolean enabled) {
        /* nothing to do */
    }

    protected abstract boolean shouldRegisterWithBus();
}
