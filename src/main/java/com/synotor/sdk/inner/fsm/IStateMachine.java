/*
 * Contract that states use to switch machine state by id, drive the web view and schedule work on
 * either thread.
 */
package com.synotor.sdk.inner.fsm;

/**
 * State Machine interface.
 */
public interface IStateMachine {
    void changeState(int state);
    void executeScript(String js);
    void loadHtml(String html);
    void runOnMainThread(Runnable runnable);
    void runInBackground(Runnable runnable);
}
