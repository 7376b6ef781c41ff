/*
 * Holds the fragment weakly so the event does not keep it alive; isValid is true only while the
 * fragment has not been collected.
 */
package com.synotor.sdk.inner.lifecycle.events;

import java.lang.ref.WeakReference;

public final class NewFragmentEvent {
    private final WeakReference<Object> fragmentRef;

    public NewFragmentEvent(Object fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public boolean isValid() {
        return fragmentRef.get() != null;
    }

    public WeakReference<Object> getFragmentRef() {
        return fragmentRef;
    }
}
