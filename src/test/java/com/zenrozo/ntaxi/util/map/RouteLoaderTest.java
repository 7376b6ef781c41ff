/*
 * Checks RouteLoader's distance text, in kilometres with a decimal comma and two decimals, and its
 * travel time in whole minutes, for points on one meridian.
 */
package com.zenrozo.ntaxi.util.map;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;

import org.junit.Test;

public class RouteLoaderTest {

	/** 0.0025° of latitude is 278 m: "0,28" km, which the follow screen reads as 280 m; 1 minute. */
	@Test
	public void distanceInKilometresWithCommaAndTimeInMinutes() {
		GeoPoint taxi = new GeoPoint(-23550000, -46633000), user = new GeoPoint(-23547500, -46633000);
		assertEquals("0,28", RouteLoader.getDistance(taxi, user));
		assertEquals(280f, Float.parseFloat(RouteLoader.getDistance(taxi, user).replace(",", ".")) * 1000, 0.01f);
		assertEquals("1", RouteLoader.getDistanceTime(taxi, user));
		// A point about 10 km north is expected to read as 20 minutes.
		assertEquals("20", RouteLoader.getDistanceTime(taxi, new GeoPoint(-23460000, -46633000)));
	}
}
