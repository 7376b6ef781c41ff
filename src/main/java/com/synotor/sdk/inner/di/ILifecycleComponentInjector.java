/*
 * A single hook through which an implementer asks the component to fill its own fields.
 */
package com.synotor.sdk.inner.di;

/**
 * Implemented by the SDK's states and activities, which inject themselves from the component.
 */
public interface ILifecycleComponentInjector {
    void inject(SynoTorComponent component);
}
