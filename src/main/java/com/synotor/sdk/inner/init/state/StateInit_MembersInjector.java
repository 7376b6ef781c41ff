/*
 * Fills StateInit's three package-private @Inject fields from providers, calling each provider on
 * every injection, so cached bindings give shared objects and the others may give new ones.
 */
package com.synotor.sdk.inner.init.state;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.synotor.sdk.api.SynoTorConfig;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StateInit_MembersInjector implements MembersInjector<StateInit> {
    private final Provider<Context> contextProvider;
    private final Provider<RequestQueue> requestQueueProvider;
    private final Provider<SynoTorConfig> configProvider;

    public StateInit_MembersInjector(Provider<Context> contextProvider, Provider<RequestQueue> requestQueueProvider, Provider<SynoTorConfig> configProvider) {
        this.contextProvider = contextProvider;
        this.requestQueueProvider = requestQueueProvider;
        this.configProvider = configProvider;
    }

    @Override
    public void injectMembers(StateInit instance) {
        // Assigns the fields directly, which is why this class lives in StateInit's package and
        // the fields are not private.
        instance.context = contextProvider.get();
        instance.requestQueue = requestQueueProvider.get();
        instance.config = configProvider.get();
    }

    /**
     * Factory the component calls once; the injector it returns is reused for every StateInit.
     */
    public static MembersInjector<StateInit> create(Provider<Context> contextProvider, Provider<RequestQueue> requestQueueProvider, Provider<SynoTorConfig> configProvider) {
        return new StateInit_MembersInjector(contextProvider, requestQueueProvider, configProvider);
    }
}
