/*
 * Each state has an id used to switch to it, plus hooks for entry, exit and foreground changes.
 */
package com.synotor.sdk.inner.fsm.base;

/**
 * A state of the state machine.
 */
public interface IState {
    int getId();

    void enter();

    void exit();

    void onForegroundChanged(boolean isForeground);
}
