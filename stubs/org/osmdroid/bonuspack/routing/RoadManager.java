/*
 * Stand-in for osmbonuspack's RoadManager (osmbonuspack is not served by any registry): asks for a
 * road through waypoints and draws a road as an osmdroid Polyline.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline line = new Polyline();
        line.setColor(color);
        line.setWidth(width);
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
