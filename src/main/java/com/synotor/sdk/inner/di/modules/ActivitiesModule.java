/*
 * Hands out the one ScreensMap given at construction, so every injected class shares that same
 * map.
 */
package com.synotor.sdk.inner.di.modules;

import com.synotor.sdk.inner.lifecycle.context.ScreensMap;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the ScreensMap that the SDK's ActivitiesLifeCycleListener fills.
 */
@Module
public class ActivitiesModule {
    private final ScreensMap screensMap;

    public ActivitiesModule(ScreensMap screensMap) {
        this.screensMap = screensMap;
    }

    @Provides
    public ScreensMap provideScreensMap() {
        return screensMap;
    }
}
