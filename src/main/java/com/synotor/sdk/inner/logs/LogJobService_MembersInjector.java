/*
 * Fills the injected field of a LogJobService. The JobService part goes to the supertype injector
 * first, then the request queue is taken from its provider at injection time; create() is a static
 * factory with the constructor's arguments.
 */
package com.synotor.sdk.inner.logs;

import android.app.job.JobService;

import com.android.volley.RequestQueue;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LogJobService_MembersInjector implements MembersInjector<LogJobService> {
  private final MembersInjector<JobService> supertypeInjector;

  private final Provider<RequestQueue> mRequestQueueProvider;

  public LogJobService_MembersInjector(
      MembersInjector<JobService> supertypeInjector,
      Provider<RequestQueue> mRequestQueueProvider) {
    // These checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mRequestQueueProvider != null;
    this.mRequestQueueProvider = mRequestQueueProvider;
  }

  @Override
  public void injectMembers(LogJobService instance) {
    // A null target fails at once instead of being skipped.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.mRequestQueue = mRequestQueueProvider.get();
  }

  public static MembersInjector<LogJobService> create(
      MembersInjector<JobService> supertypeInjector,
      Provider<RequestQueue> mRequestQueueProvider) {
    return new LogJobService_MembersInjector(supertypeInjector, mRequestQueueProvider);
  }
}
