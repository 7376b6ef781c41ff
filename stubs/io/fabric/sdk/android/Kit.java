/*
 * Stand-in for Fabric's Kit (the crash-reporting service's SDK is not served by any registry):
 * a service that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
