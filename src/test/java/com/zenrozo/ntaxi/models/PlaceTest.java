/*
 * Checks Place's two ways in from JSON. The first is a round trip through toJson and the
 * JSONObject constructor. The second is fromVenue, which parses a venue object. A new Place starts
 * out invalid and becomes valid only from complete data. fromVenue returns false and leaves the
 * place invalid when the venue has no location.
 */
package com.zenrozo.ntaxi.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceTest {

    /** What LoadActivity stores and FollowOrderActivity/FavoriteAdapder read back. */
    @Test
    public void jsonRoundTripKeepsTheAddressAndMakesItValid() throws Exception {
        Place place = new Place();
        assertFalse(place.isValid());
        place.setStreet("Rua A");
        place.setNumber(12);
        place.setNeighborhood("Centro");
        place.setCity("Recife");
        place.setLat(-8.05);
        place.setLng(-34.9);
        // Reparsing the text builds a new object, so the checks see what a stored string yields,
        // not the live object toJson returned.
        JSONObject json = new JSONObject(place.toJson().toString());
        // The cast unboxes the stored value, so it also requires the number to be held as an
        // Integer under "addressnumber".
        assertEquals(12, (int) json.get("addressnumber"));
        assertEquals(-8.05, (double) json.get("lat"), 0);

        Place back = new Place(json);
        assertTrue(back.isValid());
        assertEquals("Rua A", back.getStreet());
        assertEquals("Centro", back.getNeighborhood());
        assertEquals("Recife", back.getCity());
        // Longitude is held in micro-degrees: -34.9 × 1,000,000 = -34,900,000.
        assertEquals(-34900000, back.getPoint().getLongitudeE6());
    }

    @Test
    public void venueWithoutLocationIsRejected() throws Exception {
        Place place = new Place();
        // Without geometry.location the call returns false, even though reference, name and
        // vicinity are present.
        assertFalse(place.fromVenue(new JSONObject("{\"reference\":\"r\",\"name\":\"Bar\",\"vicinity\":\"Rua B\"}")));
        assertFalse(place.isValid());
        assertTrue(place.fromVenue(new JSONObject("{\"reference\":\"r\",\"name\":\"Bar\",\"vicinity\":\"Rua B\","
                + "\"geometry\":{\"location\":{\"lat\":1.5,\"lng\":2.5}}}")));
        assertEquals("r", place.getId());
        // The venue's name lands in the neighbourhood field and its vicinity in the street field.
        assertEquals("Bar", place.getNeighborhood());
        assertEquals("Rua B", place.getStreet());
    }
}
