package com.synotor.sdk.inner.fsm;

/**
 * State Machine interface.
 */
public interface IStateMachine {
    void changeState(int state);
    void evaluateJs(String js);
    void loadHtml(String html);
    void runOnMainThread(Runnable runnable);
    void runOnFsmThread(Runnable runnable);
}
