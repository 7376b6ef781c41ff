/*
 * Stand-in for Crashlytics (the crash-reporting service's SDK is not served by any registry):
 * a kit that reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
