/*
 * Stand-in for the retired Google Maps v1 add-on's MapActivity (the add-on is not served by any
 * registry): a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Unlike the add-on's MapActivity, this has no abstract isRouteDisplayed.
 */
public abstract class MapActivity extends Activity {
}
