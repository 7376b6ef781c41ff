/*
 * Single callback for a parsed response; it runs off the main thread, so it must not touch views.
 */
package com.synotor.sdk.inner.global.http;

/**
 * A response handed over on Volley's network thread, before it is delivered to the main thread.
 */
public interface IVolleyBackgroundResponse<T> {
    void onResponseBackgroundThread(T response);
}
