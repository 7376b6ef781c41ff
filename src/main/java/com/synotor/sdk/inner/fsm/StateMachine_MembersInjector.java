/*
 * Dagger members injector for StateMachine: it keeps one provider per injected field and, in
 * injectMembers, sets context and screensMap from fresh provider calls. StateMachine needs this
 * done before its constructor uses context, and create is a static factory for the same object.
 */
package com.synotor.sdk.inner.fsm;

import android.content.Context;

import com.synotor.sdk.inner.lifecycle.context.ScreensMap;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StateMachine_MembersInjector implements MembersInjector<StateMachine> {
    private final Provider<Context> contextProvider;
    private final Provider<ScreensMap> screensMapProvider;

    public StateMachine_MembersInjector(Provider<Context> mAppContextProvider, Provider<ScreensMap> mActivitiesMapProvider) {
        // These asserts run only when Java assertions are enabled; otherwise a null provider fails
        // later, inside injectMembers.
        assert mAppContextProvider != null;
        this.contextProvider = mAppContextProvider;
        assert mActivitiesMapProvider != null;
        this.screensMapProvider = mActivitiesMapProvider;
    }

    public void injectMembers(StateMachine instance) {
        // A null target fails at once with a NullPointerException instead of a silent skip.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.context = this.contextProvider.get();
            instance.screensMap = this.screensMapProvider.get();
        }
    }

    public static MembersInjector<StateMachine> create(Provider<Context> mAppContextProvider, Provider<ScreensMap> mActivitiesMapProvider) {
        return new StateMachine_MembersInjector(mAppContextProvider, mActivitiesMapProvider);
    }
}
