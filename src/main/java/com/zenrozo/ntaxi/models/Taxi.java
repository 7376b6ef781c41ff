/*
 * Represents one car on the map with an id, coordinates and a status code. It is built directly or
 * from a JSON object with carnumber, lat, lng and status keys. Equality and hash both use only the
 * id, so two instances at different positions count as the same taxi in sets and maps.
 */
package com.zenrozo.ntaxi.models;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Taxi {

    private int id = 0;
    private LatLng point = null;
    private int status = 0;

    public Taxi(int id, LatLng point, int status) {
        this.id = id;
        this.point = point;
        this.status = status;
    }

    public Taxi(JSONObject taxi) {
        // A missing or malformed key stops parsing at that point and the error is ignored. For
        // example, a missing lng leaves point null and status 0, while id is already set.
        try {
            this.id = taxi.getInt("carnumber");
            double lat = taxi.getDouble("lat");
            double lng = taxi.getDouble("lng");
            this.point = new LatLng(lat, lng);
            this.status = taxi.getInt("status");
        } catch (JSONException e) {

        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Taxi) {
            return ((Taxi) other).getId() == this.id;
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        return this.id;
    }

}
