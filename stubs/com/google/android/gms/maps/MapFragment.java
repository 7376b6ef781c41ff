/*
 * Stand-in for Google Play services' maps (Maps v2): no release of play-services-maps that is built on
 * the support libraries is served, and the later ones need androidx. The platform-fragment
 * map, named by the code only as a type.
 */
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
