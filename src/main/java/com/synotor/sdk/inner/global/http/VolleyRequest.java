/*
 * A string request that hands the decoded body to its callback inside parseNetworkResponse, so the
 * work runs on Volley's network thread and nothing is delivered afterwards.
 */
package com.synotor.sdk.inner.global.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;

/**
 * A request whose text body goes to an {@link IVolleyBackgroundResponse} on the network thread.
 */
public class VolleyRequest extends Request<String> {
    private final IVolleyBackgroundResponse<String> response;
    private final Priority priority;

    /**
     * Defaults to a GET at normal priority.
     */
    public VolleyRequest(String url, IVolleyBackgroundResponse<String> response, Response.ErrorListener errorListener) {
        this(Method.GET, Priority.NORMAL, url, response, errorListener);
    }

    public VolleyRequest(int method, Priority priority, String url, IVolleyBackgroundResponse<String> response, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.response = response;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        // The charset comes from the Content-Type header and falls back to UTF-8; for example, a
        // header with charset=ISO-8859-1 decodes with that charset instead.
        String body = new String(networkResponse.data, Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8")));
        response.onResponseBackgroundThread(body);
        // The cache headers are parsed so Volley can store the response; the body has already been
        // handled above.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(String body) {
        /* handled on the network thread in parseNetworkResponse */
    }
}
