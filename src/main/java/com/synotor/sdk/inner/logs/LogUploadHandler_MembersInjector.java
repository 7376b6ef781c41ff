/*
 * Sets the request queue and config fields of a LogUploadHandler, each taken from its provider
 * when injectMembers runs. No supertype injector is involved, and create() is a static factory
 * with the constructor's arguments.
 */
package com.synotor.sdk.inner.logs;

import com.synotor.sdk.api.SynoTorConfig;
import com.android.volley.RequestQueue;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LogUploadHandler_MembersInjector implements MembersInjector<LogUploadHandler> {
  private final Provider<RequestQueue> mRequestQueueProvider;

  private final Provider<SynoTorConfig> mConfigProvider;

  public LogUploadHandler_MembersInjector(
      Provider<RequestQueue> mRequestQueueProvider,
      Provider<SynoTorConfig> mConfigProvider) {
    // These checks run only when Java assertions are enabled.
    assert mRequestQueueProvider != null;
    this.mRequestQueueProvider = mRequestQueueProvider;
    assert mConfigProvider != null;
    this.mConfigProvider = mConfigProvider;
  }

  @Override
  public void injectMembers(LogUploadHandler instance) {
    // A null target fails at once with a NullPointerException instead of being skipped.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // LogUploadHandler injects at the start of its constructor, before it builds and queues its
    // upload request, so both fields are set by then.
    instance.mRequestQueue = mRequestQueueProvider.get();
    instance.mConfig = mConfigProvider.get();
  }

  public static MembersInjector<LogUploadHandler> create(
      Provider<RequestQueue> mRequestQueueProvider,
      Provider<SynoTorConfig> mConfigProvider) {
    return new LogUploadHandler_MembersInjector(mRequestQueueProvider, mConfigProvider);
  }
}
