/*
 * One callback through which a shown shout-out learns of a close request.
 */
package com.synotor.sdk.inner.so;

/**
 * A shout-out on screen, closed by the library through {@link SOClosedByLibEvent}.
 */
public interface ISO {
    void onEventClosedByLib(SOClosedByLibEvent event);
}
