/*
 * Builds the JSON body of a ride request from a Place plus booking extras. toJson starts from the
 * place's own JSON and adds the date and time, each formatted separately, then the feature list,
 * the free-text details and the driver numbers under ignoreddenied. Features and denied drivers
 * accumulate through setFeature and addDenied. These methods skip empty input and duplicates
 * respectively.
 */
package com.zenrozo.ntaxi.models;

import com.zenrozo.ntaxi.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    private ArrayList<String> features = new ArrayList<String>();
    private ArrayList<Integer> denied = new ArrayList<Integer>();
    /**
     * Both default to the moment of construction. toJson keeps only dd/MM/yyyy from date and
     * HH:mm:ss from time, so the two parts may come from different Date objects.
     */
    private Date date = new Date(), time = new Date();
    private Place place;
    private String details;

    public Request(Place place, String details) {
        this.place = place;
        this.details = details;
    }

    public JSONObject toJson() throws JSONException {
        // Fields are added onto the place's object, so a same-named key it already holds, such as
        // "details", would be overwritten.
        JSONObject result = getPlace().toJson();
        result.put("date", DateFormatter.format("dd/MM/yyyy", getDate()));
        result.put("time", DateFormatter.format("HH:mm:ss", getTime()));
        result.put("features", new JSONArray(getFeatures()));
        result.put("details", getDetails());
        result.put("ignoreddenied", new JSONArray(getDenied()));
        return result;
    }

    public void setFeature(String feature) {
        // Only the exact empty string is skipped; a duplicate or whitespace-only feature is still
        // added. feature must not be null, since equals is called on it.
        if (!feature.equals("")) getFeatures().add(feature);
    }

    public void setFeature(ArrayList<String> features) {
        // Appends without checking for duplicates, and an empty list leaves features unchanged.
        if (!features.isEmpty()) getFeatures().addAll(features);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * A linear scan keeps the list free of duplicates, so adding 12 twice leaves a single 12. Each
     * Integer is unboxed for the comparison, so values are compared, not references.
     */
    public void addDenied(int drivernumber) {
        boolean found = false;
        for (int deniedNumber : getDenied()) {
            if (deniedNumber == drivernumber) {
                found = true;
                break;
            }
        }
        if (!found) {
            getDenied().add(drivernumber);
        }
    }

    public ArrayList<Integer> getDenied() {
        return denied;
    }

    public void setDenied(ArrayList<Integer> denied) {
        this.denied = denied;
    }

    public ArrayList<String> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }
}
