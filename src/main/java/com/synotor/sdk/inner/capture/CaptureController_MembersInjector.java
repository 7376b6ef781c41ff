/*
 * Fills a CaptureController's context, config and screensMap fields from three providers.
 * injectMembers() casts its argument and delegates to injectFields(), and create() builds the same
 * injector as the constructor.
 */
package com.synotor.sdk.inner.capture;

import android.content.Context;

import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptureController_MembersInjector implements MembersInjector {
    private final Provider<Context> contextProvider;
    private final Provider<SynoTorConfig> configProvider;
    private final Provider<ScreensMap> screensMapProvider;

    @Override
    public void injectMembers(Object instance) {
        // The raw MembersInjector accepts any object; anything other than a CaptureController
        // throws ClassCastException here.
        injectFields((CaptureController) instance);
    }

    public CaptureController_MembersInjector(Provider<Context> mAppContextProvider
            ,Provider<SynoTorConfig> mConfigProvider
            ,Provider<ScreensMap> mActivitiesMapProvider
    ) {
        // These asserts run only with assertions enabled; otherwise a null provider is stored and
        // fails at its first get().
        assert mAppContextProvider != null;
        contextProvider = mAppContextProvider;
        assert mConfigProvider != null;
        configProvider = mConfigProvider;
        assert mActivitiesMapProvider != null;
        screensMapProvider = mActivitiesMapProvider;
    }

    public void injectFields(CaptureController instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each injection calls get() again, so the values are whatever the providers return at
        // that time.
        instance.context = contextProvider.get();
        instance.config = configProvider.get();
        instance.screensMap = screensMapProvider.get();
    }

    public static MembersInjector<CaptureController> create(Provider<Context> mAppContextProvider
            ,Provider<SynoTorConfig> mConfigProvider
            ,Provider<ScreensMap> mActivitiesMapProvider
    ) {
        return new CaptureController_MembersInjector(mAppContextProvider, mConfigProvider, mActivitiesMapProvider);
    }
}
