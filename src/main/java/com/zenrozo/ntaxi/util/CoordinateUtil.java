/*
 * Converts degree coordinates into integer microdegrees, the form GeoPoint takes, by multiplying
 * by one million and truncating toward zero.
 */
package com.zenrozo.ntaxi.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class CoordinateUtil {
  public static int[] getCoordinatesFromLocation(Location location) {
    // A null location yields {0, 0} rather than an exception.
    int[] coordinates = { 0, 0 };
    if (location != null) {
      coordinates[0] = (int) (location.getLatitude() * 1E6);
      coordinates[1] = (int) (location.getLongitude() * 1E6);
    }
    return coordinates;
  }

  public static GeoPoint getPointFromCoordenate(double latitude, double longitude) {
    return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
  }
}
