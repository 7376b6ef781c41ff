/*
 * Reads a car from server JSON key by key, keeping defaults for missing keys. toJSON writes it
 * back under the same key names, so a car survives the round trip through the car column that
 * Order reads.
 */
package com.zenrozo.ntaxi.models;

import com.google.android.maps.GeoPoint;
import com.zenrozo.ntaxi.util.CoordinateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car of a ride, read from the rideInformation "cardata" object like Driver reads
 * "driverinfo". The point is null until a position (lat, lng) comes with it.
 */
public class Car {

    /**
     * Text fields default to empty strings; picture stays null when no carpictureurl is sent.
     */
    private String brand = "", model = "", year = "", detail = "", picture;
    /**
     * A car sent without a rating gets 5.
     */
    private float rate = 5;
    private double lat = 0, lng = 0;
    private GeoPoint point;

    public Car(JSONObject car) {
        try {

            if (car.has("brand")) brand = car.getString("brand");

            if (car.has("model")) model = car.getString("model");

            if (car.has("year")) year = car.getString("year");

            if (car.has("detail")) detail = car.getString("detail");

            // The rating arrives as a double and is narrowed to float.
            if (car.has("rating")) rate = (float) car.getDouble("rating");

            if (car.has("carpictureurl")) picture = car.getString("carpictureurl");

            // Both coordinates are needed; with only one, lat and lng stay 0 and point stays null.
            if (car.has("lat") && car.has("lng")) {
                lat = car.getDouble("lat");
                lng = car.getDouble("lng");
                point = CoordinateUtil.getPointFromCoordenate(lat, lng);
            }

        } catch (Exception e) {
            // A value of the wrong type stops the parse at that key. Fields read before it keep
            // their values, and later ones keep their defaults.
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("brand", brand);
        result.put("model", model);
        result.put("year", year);
        result.put("detail", detail);
        result.put("rating", rate);
        // put with a null value leaves the key out, so a car without a picture is written without
        // carpictureurl.
        result.put("carpictureurl", picture);
        // Coordinates are written only when a point exists, matching the constructor's rule, so
        // reading the output back gives the same point state.
        if (point != null) {
            result.put("lat", lat);
            result.put("lng", lng);
        }
        return result;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getYear() {
        return year;
    }

    public String getDetail() {
        return detail;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public String getPicture() {
        return picture;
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

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }
}
