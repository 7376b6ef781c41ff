/*
 * Stand-in for osmbonuspack's NominatimPOIProvider (osmbonuspack is not served by any registry):
 * the Nominatim server is not here, so it answers from no server: no points of interest (an empty
 * list).
 */
package org.osmdroid.bonuspack.location;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class NominatimPOIProvider {
    public NominatimPOIProvider(String service) {
    }

    public ArrayList<POI> getPOICloseTo(GeoPoint position, String type, int maxResults, double maxDistance) {
        return new ArrayList<POI>();
    }
}
