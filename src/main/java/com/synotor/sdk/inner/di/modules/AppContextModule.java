/*
 * Exposes the application as the Context binding, so injected classes hold the long-lived
 * application context rather than an activity.
 */
package com.synotor.sdk.inner.di.modules;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
public class AppContextModule {
    private final Application application;

    public AppContextModule(Application application) {
        this.application = application;
    }

    @Provides
    public Context provideContext() {
        return application;
    }
}
