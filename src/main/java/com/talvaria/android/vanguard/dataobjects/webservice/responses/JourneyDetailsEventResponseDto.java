/*
 * Describes one event recorded during a journey: its type as text and as a numeric id, its
 * position, a local time string, and a limit beside the actual value measured.
 * JourneyDetailsResponseDto holds a list of these, and code outside this package cannot name the
 * type because it is package-private.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

class JourneyDetailsEventResponseDto implements Serializable {
    private String  eventType;
    /**
     * Latitude and longitude are floats and keep about seven significant digits, which is coarser
     * than the double fields limit and actual.
     */
    private float   lat;
    private float   lng;
    private long    eventId;
    private int     eventTypeId;
    /**
     * The local date stays an unparsed string, and no time zone is attached here.
     */
    private String  localDate;
    /**
     * limit and actual are primitives, so they read 0.0 when never set, which looks the same as a
     * real zero.
     */
    private double  limit;
    private double  actual;

    public double getActual() {
        return actual;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public int getEventTypeId() {
        return eventTypeId;
    }

    public float getLat() {
        return lat;
    }

    public double getLimit() {
        return limit;
    }

    public float getLng() {
        return lng;
    }

    public String getLocalDate() {
        return localDate;
    }

    public void setActual(double actual) {
        this.actual = actual;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEventTypeId(int eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public void setLocalDate(String localDate) {
        this.localDate = localDate;
    }

    @Override
    public String toString() {
        // The output lists id, date and type id first, which differs from the order the fields are
        // declared in.
        return "JourneyDetailsEventResponseDto{" +
                "eventId=" + eventId +
                ", localDate='" + localDate + '\'' +
                ", eventTypeId=" + eventTypeId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", limit=" + limit +
                ", actual=" + actual +
                ", eventType='" + eventType + '\'' +
                '}';
    }
}
