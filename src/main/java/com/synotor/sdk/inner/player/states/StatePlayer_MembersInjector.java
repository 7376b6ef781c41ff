/*
 * Dagger members injector for StatePlayer. It first lets the AState injector fill the base-class
 * members, then assigns each @Inject field of StatePlayer from its own provider. It keeps one
 * provider per field and calls get() on each one at every injection, so whether instances are
 * shared depends on how the providers are bound.
 */
package com.synotor.sdk.inner.player.states;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.synotor.sdk.api.SynoTorConfig;
import com.synotor.sdk.inner.fsm.base.AState;
import com.synotor.sdk.inner.lifecycle.context.ScreensMap;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StatePlayer_MembersInjector implements MembersInjector<StatePlayer> {
  private final MembersInjector<AState> supertypeInjector;
  private final Provider<Context> appContextProvider;
  private final Provider<ScreensMap> activitiesMapProvider;
  private final Provider<SharedPreferences> prefProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<SynoTorConfig> configProvider;

  public StatePlayer_MembersInjector(
      MembersInjector<AState> supertypeInjector,
      Provider<Context> mAppContextProvider,
      Provider<ScreensMap> mActivitiesMapProvider,
      Provider<SharedPreferences> mPrefProvider,
      Provider<Gson> mGsonProvider,
      Provider<SynoTorConfig> mConfigProvider) {
    // These asserts only run when assertions are enabled; otherwise a null provider is accepted
    // here and fails later, when injectMembers calls it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mAppContextProvider != null;
    this.appContextProvider = mAppContextProvider;
    assert mActivitiesMapProvider != null;
    this.activitiesMapProvider = mActivitiesMapProvider;
    assert mPrefProvider != null;
    this.prefProvider = mPrefProvider;
    assert mGsonProvider != null;
    this.gsonProvider = mGsonProvider;
    assert mConfigProvider != null;
    this.configProvider = mConfigProvider;
  }

  @Override
  public void injectMembers(StatePlayer instance) {
    // This explicit check always applies, unlike the constructor's asserts.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype is injected first so AState's members are set before this class's fields.
    supertypeInjector.injectMembers(instance);
    instance.context = appContextProvider.get();
    instance.screensMap = activitiesMapProvider.get();
    instance.preferences = prefProvider.get();
    instance.gson = gsonProvider.get();
    instance.config = configProvider.get();
  }

  /**
   * Static factory that takes the same six arguments and simply forwards them to the constructor.
   */
  public static MembersInjector<StatePlayer> create(
      MembersInjector<AState> supertypeInjector,
      Provider<Context> appContextProvider,
      Provider<ScreensMap> activitiesMapProvider,
      Provider<SharedPreferences> prefProvider,
      Provider<Gson> gsonProvider,
      Provider<SynoTorConfig> configProvider) {
    return new StatePlayer_MembersInjector(
        supertypeInjector,
        appContextProvider,
        activitiesMapProvider,
        prefProvider,
        gsonProvider,
        configProvider);
  }
}
