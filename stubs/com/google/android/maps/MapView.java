/*
 * Stand-in for the retired Google Maps v1 add-on's MapView (the add-on is not served by any
 * registry): a plain view; the add-on's map renderer is not here.
 */
package com.google.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
