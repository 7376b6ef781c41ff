/*
 * A plain holder filled through setters. The length bounds tighten as masks are added, and the
 * flag file name and URL are derived from the iso code on each call.
 */
package com.zenrozo.ntaxi.models;

import java.util.ArrayList;

/**
 * A country from countryInformation: iso code (id), dialling code, name and its phone masks.
 */
public class Country {

    /** Where CountryLoader downloads the flags from (CrashReport sets it from flags_url). */
    public static String FLAG_URL = "http://app1.fleet.example:80/ws/images/flag/";

    private String id, code, title;
    private ArrayList<String> masks = new ArrayList<String>();
    /**
     * Zero means no mask length has been seen yet.
     */
    private int minLenght = 0, maxLenght = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getMasks() {
        // Returns the list held here, so changes made through it change this country's masks.
        return masks;
    }

    public void setMasks(ArrayList<String> masks) {
        this.masks = masks;
    }

    public int getMinLenght() {
        return minLenght;
    }

    /**
     * CountryLoader calls this with each mask's length, so the shortest one is kept.
     */
    public void setMinLenght(int minLenght) {
        // With mask lengths 10, 8 and 12 in that order, 0 becomes 10, then 8 because 8 < 10, and
        // 12 is ignored, leaving 8.
        if (this.minLenght == 0 || minLenght < this.minLenght)
            this.minLenght = minLenght;
    }

    /**
     * CountryLoader calls this with each mask's length, so the longest one is kept.
     */
    public void setMaxLenght(int maxLenght) {
        if (maxLenght > this.maxLenght)
            this.maxLenght = maxLenght;
    }

    /**
     * The flag's file name, both on the server and in the files dir.
     */
    public String getFlagName() {
        // Lower-cases the iso code, so id "BR" gives "br.png"; a null id throws.
        return id.toLowerCase() + ".png";
    }

    public String getIcon() {
        // FLAG_URL is read at each call, so a later change to it moves every icon.
        return FLAG_URL + getFlagName();
    }
}
