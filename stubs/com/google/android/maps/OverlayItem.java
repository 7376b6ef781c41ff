/*
 * Stand-in for the retired Google Maps v1 add-on's OverlayItem (the add-on is not served by any
 * registry): an item holding its marker drawable.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * This has no point, title or snippet, which the add-on's OverlayItem is built from.
 */
public class OverlayItem {
    private Drawable marker;

    public Drawable getMarker(int stateBitset) {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
