/*
 * An immutable pair of scripts that a bridge call returns; the one-argument constructor leaves the
 * callback null, so only the result runs.
 */
package com.synotor.sdk.inner.player;

/**
 * The scripts a bridge call answers with: the request's own callback (may be null) runs first,
 * then the result.
 */
public final class BridgeResponse {
    private final String result;
    private final String callback;

    public BridgeResponse(String result) {
        this(result, null);
    }

    public BridgeResponse(String result, String callback) {
        this.result = result;
        this.callback = callback;
    }

    public String getResult() {
        return result;
    }

    public String getCallback() {
        return callback;
    }
}
