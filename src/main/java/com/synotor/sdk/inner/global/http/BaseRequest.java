/*
 * Holds the target URL and the shared queue; a subclass builds a VolleyRequest and passes it to
 * setRequest to send it on that queue's threads.
 */
package com.synotor.sdk.inner.global.http;

import com.android.volley.RequestQueue;

/**
 * A request to one URL, sent on the SDK's queue.
 */
public abstract class BaseRequest {
    private final RequestQueue requestQueue;
    private final String url;

    public BaseRequest(RequestQueue requestQueue, String url) {
        this.requestQueue = requestQueue;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Queues the request: it is sent from here on.
     */
    protected void setRequest(VolleyRequest request) {
        requestQueue.add(request);
    }
}
