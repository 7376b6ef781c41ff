/*
 * Stand-in for Fabric (the crash-reporting service's SDK is not served by any registry): it
 * starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        // The real Fabric.with returns a singleton.
        return new Fabric();
    }
}
