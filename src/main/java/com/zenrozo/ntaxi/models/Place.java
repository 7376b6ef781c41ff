/*
 * Holds an address with coordinates and a valid flag. It is filled from its own JSON form, from a
 * Places search result, or through setters, and written back with toJson. The valid flag is set
 * only by the JSON constructor, by a successful fromVenue, or by setValid.
 */
package com.zenrozo.ntaxi.models;

import com.google.android.maps.GeoPoint;
import com.zenrozo.ntaxi.util.CoordinateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address with its coordinates. Its JSON form is what the orders store and what the dispatch
 * request is built on.
 */
public class Place {

    /**
     * Every text field starts empty rather than null, so toJson writes strings even for a new
     * place.
     */
    private String id = "", street = "", complement = "", neighborhood = "", city = "";
    private int number = 0;
    private double lat = 0, lng = 0;
    /**
     * A new place is invalid until something fills it.
     */
    private boolean valid = false;

    public Place() {
    }

    /**
     * Reads the form written by toJson. Only places that were valid are stored or sent, so the
     * result is valid; a missing street throws.
     */
    public Place(JSONObject place) throws JSONException {
        street = place.getString("street");
        // Missing optional keys fall back: optInt gives 0 and optString gives an empty string.
        number = place.optInt("addressnumber");
        complement = place.optString("complement");
        neighborhood = place.optString("neighborhood");
        city = place.optString("city");
        // Missing coordinates become 0.
        lat = place.optDouble("lat", 0);
        lng = place.optDouble("lng", 0);
        valid = true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // The id is not written, so a place rebuilt from this object has an empty id.
        result.put("street", street);
        result.put("addressnumber", number);
        result.put("complement", complement);
        result.put("neighborhood", neighborhood);
        result.put("city", city);
        result.put("lat", lat);
        result.put("lng", lng);
        return result;
    }

    /**
     * Fills this place from one Google Places search result: the reference is the id for the
     * details lookup, the name is shown as the title (neighborhood) and the vicinity below it
     * (street). Returns false when the result lacks any of them.
     */
    public boolean fromVenue(JSONObject venue) {
        try {
            // Reads in order and stops at the first missing key. Fields assigned before that key
            // keep their new values, valid is left as it was, and number, complement and city are
            // never touched.
            JSONObject location = venue.getJSONObject("geometry").getJSONObject("location");
            id = venue.getString("reference");
            lat = location.getDouble("lat");
            lng = location.getDouble("lng");
            neighborhood = venue.getString("name");
            street = venue.getString("vicinity");
            valid = true;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public GeoPoint getPoint() {
        // A new point is built from the current lat and lng on every call, so the setters take
        // effect at once.
        return CoordinateUtil.getPointFromCoordenate(lat, lng);
    }

    public String getId() {
        return id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
