/*
 * Base for events that carry an error flag and message; these appear only in toString, under the
 * concrete class's simple name.
 */
package com.synotor.sdk.inner.global.base;

public abstract class BaseEvent {
    private final boolean isError;
    private final String error;

    public BaseEvent(boolean isError, String error) {
        this.isError = isError;
        this.error = error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{isError=" + isError + ", error='" + error + "'}";
    }
}
