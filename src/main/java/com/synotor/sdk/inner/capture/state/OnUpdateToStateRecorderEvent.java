/*
 * Carries the editor's link as a Uri, set once when the event is built and read back unchanged
 * through getUri.
 */
package com.synotor.sdk.inner.capture.state;

import android.net.Uri;

/**
 * Switches the running SDK to recording with the editor link.
 */
public final class OnUpdateToStateRecorderEvent {
    private final Uri uri;

    public OnUpdateToStateRecorderEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
