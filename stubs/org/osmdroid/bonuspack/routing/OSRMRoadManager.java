/*
 * Stand-in for osmbonuspack's OSRMRoadManager (osmbonuspack is not served by any registry): the
 * OSRM routing server is not here, so the road is built from the waypoints themselves (see Road).
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {
    public OSRMRoadManager(Context context) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
