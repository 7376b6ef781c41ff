/*
 * Stand-in for osmbonuspack's Road (osmbonuspack is not served by any registry): the route through
 * the waypoints, leg by leg along the great circle (no routing server is here), with its length in
 * km, its duration in s at a city speed, and its bounding box.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    static final double CITY_SPEED_KMH = 30;

    public ArrayList<GeoPoint> mRouteHigh;
    public double mLength;
    public double mDuration;
    public BoundingBox mBoundingBox;

    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<GeoPoint>(waypoints);
        for (int i = 1; i < waypoints.size(); i++) {
            mLength += waypoints.get(i - 1).distanceTo(waypoints.get(i)) / 1000.0;
        }
        mDuration = mLength / CITY_SPEED_KMH * 3600;
        mBoundingBox = BoundingBox.fromGeoPoints(waypoints);
    }
}
