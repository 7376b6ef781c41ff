/*
 * Stand-in for Google Play services' maps (Maps v2): no release of play-services-maps that is built on
 * the support libraries is served, and the later ones need androidx. The map renderer is a Play
 * services host that is not here: this map only records what it is told (my-location layer, UI
 * settings, the last camera move).
 */
package com.google.android.gms.maps;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    public boolean myLocationEnabled;
    public CameraUpdate camera;

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here; the Maps SDK throws SecurityException without a
        // location permission.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
