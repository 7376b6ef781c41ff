/*
 * Event payload carrying one public long id, set by its only constructor.
 */
package com.zenrozo.ntaxi.events;

public class CancelRide {
    public long id = 0;

    public CancelRide(long id) {
        this.id = id;
    }
}
