/*
 * Plain value holder: all six fields are private and final and are set once by the constructor, so
 * an instance never changes after creation.
 */
package com.talvaria.android.wunelliui.uipojo;

/**
 * One journey event (time, position, limit and recorded value, type) for display.
 */
public class SimpleEventObject {

    private final long eventTime;
    private final double lat;
    private final double lng;
    private final double eventLimit;
    private final double eventActual;
    private final int eventType;

    public SimpleEventObject(long eventTime, double lat, double lng, double eventLimit, double eventActual, int eventType) {
        this.eventTime = eventTime;
        // lat and lng are stored as given, without any range check.
        this.lat = lat;
        this.lng = lng;
        this.eventLimit = eventLimit;
        this.eventActual = eventActual;
        this.eventType = eventType;
    }
}
