/*
 * Built from the cursor's current row, so the cursor must already be positioned on a row. Columns
 * are looked up by name. Plain ones are read first, and the JSON ones are decoded and parsed
 * inside one try block.
 */
package com.zenrozo.ntaxi.models;

import android.database.Cursor;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * A ride as stored in the myorder table. The address, driver and car columns hold URL-encoded
 * JSON; driver and car are empty until the ride ends.
 */
public class Order {

    private int id, rideId;
    private JSONObject address;
    private String number, payment, observation, carType, destiny, bring, inserted;
    private double latitude, longitude;
    private Driver driver;
    private Car car;

    public Order(Cursor c) {
        // Plain columns are read outside the try, so they are set even when a JSON column fails.
        id = c.getInt(c.getColumnIndex("id"));
        rideId = c.getInt(c.getColumnIndex("ride_id"));
        number = c.getString(c.getColumnIndex("number"));
        payment = c.getString(c.getColumnIndex("payment"));
        observation = c.getString(c.getColumnIndex("observation"));
        carType = c.getString(c.getColumnIndex("cartype"));
        destiny = c.getString(c.getColumnIndex("destiny"));
        bring = c.getString(c.getColumnIndex("bring"));
        latitude = c.getDouble(c.getColumnIndex("latitude"));
        longitude = c.getDouble(c.getColumnIndex("longitude"));
        try {
            // The column text is URL-decoded as UTF-8 before parsing, so a plus sign in it becomes
            // a space.
            address = new JSONObject(URLDecoder.decode(c.getString(c.getColumnIndex("address")), "UTF-8"));

            String json = c.getString(c.getColumnIndex("driver"));
            // An empty or null column leaves driver null, which is how a ride without a driver
            // reads back.
            if (json != null && json.length() > 0) driver = new Driver(new JSONObject(URLDecoder.decode(json, "UTF-8")));

            json = c.getString(c.getColumnIndex("car"));
            if (json != null && json.length() > 0) car = new Car(new JSONObject(URLDecoder.decode(json, "UTF-8")));

        } catch (Exception e) {
            // One failure ends the block: if address cannot be parsed, driver and car are not read
            // and stay null.
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getRideId() {
        return rideId;
    }

    public JSONObject getAddress() {
        return address;
    }

    public String getNumber() {
        return number;
    }

    public String getPayment() {
        return payment;
    }

    public String getObservation() {
        return observation;
    }

    public String getCarType() {
        return carType;
    }

    public String getDestiny() {
        return destiny;
    }

    public String getBring() {
        return bring;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Driver getDriver() {
        return driver;
    }

    public Car getCar() {
        return car;
    }

    public String getInserted() {
        return inserted;
    }

    public void setInserted(String inserted) {
        this.inserted = inserted;
    }
}
