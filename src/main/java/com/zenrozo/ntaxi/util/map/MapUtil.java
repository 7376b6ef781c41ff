/*
 * Reads only cached positions and never waits for a new one.
 */
package com.zenrozo.ntaxi.util.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MapUtil {

	/** The last known GPS fix, else the network fix, as {lat, lng}; 0/0 when there is none. */
	public static double[] getUserPosition(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Any exception, such as the SecurityException thrown without location permission, leaves
		// location null, so the result is 0/0.
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception ex) {}
		return location == null ? new double[] { 0, 0 }
				: new double[] { location.getLatitude(), location.getLongitude() };
	}
}
