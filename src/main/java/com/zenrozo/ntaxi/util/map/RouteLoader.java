/*
 * Both public methods go through kilometres, a haversine over the E6 coordinates, so no route
 * service is asked and the distance is a straight line.
 */
package com.zenrozo.ntaxi.util.map;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

/**
 * Distance and driving time between two points, computed from their coordinates (great-circle
 * distance, driven at a city speed), in the text forms the follow screen shows and parses.
 */
public class RouteLoader {

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double CITY_SPEED_KMH = 30.0;

	/** Kilometres with two decimals and a decimal comma, such as "0,25". */
	public static String getDistance(GeoPoint from, GeoPoint to) {
		// Locale.US then a swap makes the comma independent of the device locale: 0.254 km gives
		// "0.25", then "0,25".
		return String.format(Locale.US, "%.2f", kilometres(from, to)).replace('.', ',');
	}

	/** Whole minutes, such as "12". */
	public static String getDistanceTime(GeoPoint from, GeoPoint to) {
		// At 30 km/h a kilometre takes 2 minutes: 6 km gives "12", and 0.2 km rounds 0.4 to "0".
		return Long.toString(Math.round(kilometres(from, to) / CITY_SPEED_KMH * 60));
	}

	private static double kilometres(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.getLatitudeE6() / 1E6), lat2 = Math.toRadians(to.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1, dLng = Math.toRadians((to.getLongitudeE6() - from.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
	}
}
