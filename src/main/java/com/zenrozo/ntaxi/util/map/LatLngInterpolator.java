/*
 * Spherical turns both points into unit vectors, weights them by sines of the angle between them,
 * and turns the weighted sum back into latitude and longitude, so the point follows the great
 * circle.
 */
package com.zenrozo.ntaxi.util.map;

import com.google.android.gms.maps.model.LatLng;

/** A point between a and b, at fraction 0..1 of the way. */
public interface LatLngInterpolator {

	LatLng interpolate(float fraction, LatLng a, LatLng b);

	/** Along the great circle through a and b. */
	class Spherical implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			double[] p = toVector(a), q = toVector(b);
			// Clamping stops rounding above 1 from turning acos into NaN.
			double angle = Math.acos(Math.min(1, p[0] * q[0] + p[1] * q[1] + p[2] * q[2]));
			if (angle < 1E-9) {
				return new LatLng(a.latitude + (b.latitude - a.latitude) * fraction,
						a.longitude + (b.longitude - a.longitude) * fraction);
			}
			// Example: (0,0) to (0,90) at 0.5 has angle π/2 and both weights 0.707, giving (0,45);
			// nearly equal points took the linear path above, avoiding division by a near-zero
			// sine.
			double wa = Math.sin((1 - fraction) * angle) / Math.sin(angle);
			double wb = Math.sin(fraction * angle) / Math.sin(angle);
			double x = wa * p[0] + wb * q[0], y = wa * p[1] + wb * q[1], z = wa * p[2] + wb * q[2];
			return new LatLng(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)));
		}

		private static double[] toVector(LatLng point) {
			double lat = Math.toRadians(point.latitude), lng = Math.toRadians(point.longitude);
			return new double[] { Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat) };
		}
	}
}
