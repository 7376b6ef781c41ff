/*
 * Stand-in for Google Play services' maps (Maps v2): no release of play-services-maps that is built on
 * the support libraries is served, and the later ones need androidx. Makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // This never throws; the real factory throws before maps are initialized.
        return new CameraUpdate(latLng, zoom);
    }
}
