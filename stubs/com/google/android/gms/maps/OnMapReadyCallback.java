/*
 * Stand-in for Google Play services' maps (Maps v2): no release of play-services-maps that is built on
 * the support libraries is served, and the later ones need androidx.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
