/*
 * Holds one geofence's settings: id, center latitude and longitude, radius, expiry and interval.
 * The fields are plain, with getters and setters and no validation. Concrete instances come from
 * IGeofenceClient.createGeofence. AmapActivityRecognitionImpl sets the id, the radius in autostart
 * meters, and the expiry and interval in milliseconds. It does not set latitude or longitude, so
 * those keep Java's 0.0 default unless the client sets them.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence;

public abstract class GeofenceBase {
    private String fenceId;
    private double latitude;
    private double longitude;

    private double radius;
    private long expireTime;
    private long interval;

    public long getExpireTime() {
        return this.expireTime;
    }

    public String getFenceId() {
        return this.fenceId;
    }

    public long getInterval() {
        return this.interval;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getRadius() {
        return this.radius;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
