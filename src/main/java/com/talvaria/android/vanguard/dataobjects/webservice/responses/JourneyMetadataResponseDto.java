/*
 * Holds one journey's metadata: identifiers, display and validity codes, local start and end dates
 * as text, place names and coordinates, duration and distance figures, an encoded route and timing
 * totals. Each of the nineteen fields has a plain getter and setter with no checks or conversion,
 * and toString joins them all into one line for logging or debugging. Apart from sourceJourneyId,
 * a primitive long that defaults to 0, every field is an object reference that stays null until
 * set, so callers must null-check before unboxing. Serializing an instance with coordinates set
 * throws NotSerializableException unless LatLngDto is itself serializable.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

/**
 * Response for the journey metadata.
 */
public class JourneyMetadataResponseDto implements Serializable {

    // journey ID
    private String journeyId;
    // long source Journey ID
    private long sourceJourneyId;
    // the display status
    private Integer displayStatus;
    // the local start date
    private String localStartDate;
    // the local end date
    private String localEndDate;
    // the start location
    private String startPoint;
    // the end location
    private String endPoint;
    // the start coordinate
    private LatLngDto startCoordinate;
    // the end coordinate
    private LatLngDto endCoordinate;
    // journey duration - measured in seconds
    private Integer durationSeconds;
    // distance in meters
    private Integer distanceMeters;
    // an encoded polyline
    private String routePolyline;
    // the reason why the drive is invalid.
    private Integer invalidReason;
    // scoring duration in seconds
    private Integer scoringDurationSeconds;
    // scoring distance in meters
    private Integer scoringDistanceMeters;
    // night time
    private Integer nightTime;
    // idle time
    private Integer idleTime;
    // is journey suppressible?
    private Boolean isSuppressible;
    // display reason why journey is invalid.
    private String displayInvalidReason;

    /**
     * Returns null when no display reason was set; this free-text String is kept apart from the
     * numeric invalidReason code, and nothing here keeps the two consistent.
     */
    public String getDisplayInvalidReason() {
        return displayInvalidReason;
    }

    /**
     * Boxed Integer: assigning the result to an int throws NullPointerException when no status was
     * set.
     */
    public Integer getDisplayStatus() {
        return displayStatus;
    }

    public Integer getDistanceMeters() {
        return distanceMeters;
    }

    /**
     * Duration and distance getters hand back the raw values as set; no unit conversion or
     * rounding happens here, so seconds and meters reach callers unchanged.
     */
    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public LatLngDto getEndCoordinate() {
        return endCoordinate;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public Integer getIdleTime() {
        return idleTime;
    }

    public Integer getInvalidReason() {
        return invalidReason;
    }

    /**
     * Boolean, not boolean: a null result means the value was never set, and using it directly in
     * an if condition unboxes it and throws NullPointerException.
     */
    public Boolean getIsSuppressible() {
        return isSuppressible;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public String getLocalEndDate() {
        return localEndDate;
    }

    public String getLocalStartDate() {
        return localStartDate;
    }

    public Integer getNightTime() {
        return nightTime;
    }

    public String getRoutePolyline() {
        return routePolyline;
    }

    /**
     * Scoring distance and duration are stored separately from distanceMeters and durationSeconds;
     * nothing in this class links, derives or compares the two pairs.
     */
    public Integer getScoringDistanceMeters() {
        return scoringDistanceMeters;
    }

    public Integer getScoringDurationSeconds() {
        return scoringDurationSeconds;
    }

    /**
     * The only primitive field, so an unset value reads as 0 rather than null, and callers cannot
     * tell an absent id from a real zero.
     */
    public long getSourceJourneyId() {
        return sourceJourneyId;
    }

    public LatLngDto getStartCoordinate() {
        return startCoordinate;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setDisplayInvalidReason(String displayInvalidReason) {
        this.displayInvalidReason = displayInvalidReason;
    }

    public void setDisplayStatus(Integer displayStatus) {
        this.displayStatus = displayStatus;
    }

    public void setDistanceMeters(Integer distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * Stores the given LatLngDto reference itself without copying, so later changes to that object
     * are visible through this one.
     */
    public void setEndCoordinate(LatLngDto endCoordinate) {
        this.endCoordinate = endCoordinate;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setIdleTime(Integer idleTime) {
        this.idleTime = idleTime;
    }

    public void setInvalidReason(Integer invalidReason) {
        this.invalidReason = invalidReason;
    }

    public void setIsSuppressible(Boolean isSuppressible) {
        this.isSuppressible = isSuppressible;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId = journeyId;
    }

    public void setLocalEndDate(String localEndDate) {
        this.localEndDate = localEndDate;
    }

    public void setLocalStartDate(String localStartDate) {
        this.localStartDate = localStartDate;
    }

    public void setNightTime(Integer nightTime) {
        this.nightTime = nightTime;
    }

    /**
     * The polyline string is stored and returned verbatim; decoding it into points is left to
     * callers.
     */
    public void setRoutePolyline(String routePolyline) {
        this.routePolyline = routePolyline;
    }

    public void setScoringDistanceMeters(Integer scoringDistanceMeters) {
        this.scoringDistanceMeters = scoringDistanceMeters;
    }

    public void setScoringDurationSeconds(Integer scoringDurationSeconds) {
        this.scoringDurationSeconds = scoringDurationSeconds;
    }

    /**
     * Takes a primitive long, so passing a null Long auto-unboxes and throws NullPointerException
     * before the field is touched.
     */
    public void setSourceJourneyId(long sourceJourneyId) {
        this.sourceJourneyId = sourceJourneyId;
    }

    public void setStartCoordinate(LatLngDto startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    /**
     * String fields are wrapped in single quotes while numbers and coordinates are not; a null
     * field prints as the word null, so an unset journeyId appears as journeyId='null', and
     * coordinates use LatLngDto's own toString.
     */
    @Override
    public String toString() {
        return "JourneyMetadataResponseDto{" +
                "journeyId='" + journeyId + '\'' +
                ", sourceJourneyId=" + sourceJourneyId +
                ", displayStatus=" + displayStatus +
                ", localStartDate='" + localStartDate + '\'' +
                ", localEndDate='" + localEndDate + '\'' +
                ", startPoint='" + startPoint + '\'' +
                ", endPoint='" + endPoint + '\'' +
                ", startCoordinate=" + startCoordinate +
                ", endCoordinate=" + endCoordinate +
                ", durationSeconds=" + durationSeconds +
                ", distanceMeters=" + distanceMeters +
                ", routePolyline='" + routePolyline + '\'' +
                ", invalidReason=" + invalidReason +
                ", scoringDurationSeconds=" + scoringDurationSeconds +
                ", scoringDistanceMeters=" + scoringDistanceMeters +
                ", nightTime=" + nightTime +
                ", idleTime=" + idleTime +
                ", isSuppressible=" + isSuppressible +
                ", displayInvalidReason='" + displayInvalidReason + '\'' +
                '}';
    }
}
