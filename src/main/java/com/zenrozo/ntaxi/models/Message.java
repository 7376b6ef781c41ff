/*
 * A mutable pair of strings; both stay null until their setters run.
 */
package com.zenrozo.ntaxi.models;

/**
 * A preset message for the driver: its code and its text.
 */
public class Message {

    private String id, title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
