/*
 * Mutable holder for one driving event: its time, type and position, plus a limit value and an
 * actual value, filled row by row by DalJourney from the events provider.
 */
package com.talvaria.android.vanguard.dataobjects;

public class EventDataObject {
    private long eventTime;
    private int eventType;
    private double eventLimit;
    private double eventActual;
    private double lat;
    private double lng;

    /**
     * The parameter order is time, lat, lng, limit, actual, type, which differs from the field
     * order; callers must pass limit before actual, as DalJourney does with columns g and h.
     */
    public EventDataObject (long eventTime, double lat, double lng, double eventLimit, double eventActual, int eventType) {
        this.eventTime = eventTime;
        this.lat = lat;
        this.lng = lng;
        this.eventLimit = eventLimit;
        this.eventActual = eventActual;
        this.eventType = eventType;
    }

    public double getEventActual() {
        return eventActual;
    }

    public double getEventLimit() {
        return eventLimit;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setEventActual(double eventActual) {
        this.eventActual = eventActual;
    }

    public void setEventLimit(double eventLimit) {
        this.eventLimit = eventLimit;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
