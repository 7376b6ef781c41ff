/*
 * Fills a StateRecorder's dependency fields from six providers. injectMembers first runs the
 * AState injector for the inherited fields, then assigns context, screensMap, gson, requestQueue
 * and config, calling each provider's get once per call. create is a static factory that passes
 * its arguments straight to the constructor.
 */
package com.synotor.sdk.inner.capture.state;

import android.content.Context;

import com.google.gson.Gson;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.fsm.base.AState;
import com.android.volley.RequestQueue;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StateRecorder_MembersInjector implements MembersInjector<StateRecorder> {
  /**
   * Injector for the AState superclass, run before this class's own fields are set.
   */
  private final MembersInjector<AState> supertypeInjector;
  private final Provider<Context> appContextProvider;
  private final Provider<ScreensMap> activitiesMapProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<RequestQueue> requestQueueProvider;
  private final Provider<SynoTorConfig> configProvider;

  public StateRecorder_MembersInjector(
      MembersInjector<AState> supertypeInjector,
      Provider<Context> mAppContextProvider,
      Provider<ScreensMap> mActivitiesMapProvider,
      Provider<Gson> mGsonProvider,
      Provider<RequestQueue> mRequestQueueProvider,
      Provider<SynoTorConfig> mConfigProvider) {
    // These asserts run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails later, at the first injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAppContextProvider != null;
    this.appContextProvider = mAppContextProvider;
    assert mActivitiesMapProvider != null;
    this.activitiesMapProvider = mActivitiesMapProvider;
    assert mGsonProvider != null;
    this.gsonProvider = mGsonProvider;
    assert mRequestQueueProvider != null;
    this.requestQueueProvider = mRequestQueueProvider;
    assert mConfigProvider != null;
    this.configProvider = mConfigProvider;
  }

  @Override
  public void injectMembers(StateRecorder instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass runs first, so AState's fields are already set when the subclass fields are
    // assigned.
    supertypeInjector.injectMembers(instance);
    // The fields are assigned directly, so StateRecorder must expose them to this package.
    instance.context = appContextProvider.get();
    instance.screensMap = activitiesMapProvider.get();
    instance.gson = gsonProvider.get();
    instance.requestQueue = requestQueueProvider.get();
    instance.config = configProvider.get();
  }

  public static MembersInjector<StateRecorder> create(
      MembersInjector<AState> supertypeInjector,
      Provider<Context> appContextProvider,
      Provider<ScreensMap> activitiesMapProvider,
      Provider<Gson> gsonProvider,
      Provider<RequestQueue> requestQueueProvider,
      Provider<SynoTorConfig> configProvider) {
    return new StateRecorder_MembersInjector(supertypeInjector, appContextProvider, activitiesMapProvider, gsonProvider, requestQueueProvider, configProvider);
  }
}
