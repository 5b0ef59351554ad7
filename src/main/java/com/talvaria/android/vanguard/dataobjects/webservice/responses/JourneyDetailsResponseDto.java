/*
 * Holds the full record of one journey: two identifiers, local start and end times as strings,
 * place names and coordinates, duration and distance, a route polyline, several status codes, the
 * list of events and a sub-score object. Every field is a reference type, so each reads null until
 * its setter is called, and no setter validates or copies its argument. The events list holds
 * JourneyDetailsEventResponseDto elements, which are package-private, so code outside this package
 * can hold the list but cannot name its element type.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;
import java.util.List;

public class JourneyDetailsResponseDto implements Serializable {
    /**
     * journeyId and journeyUUID are separate string identifiers, and nothing here links them or
     * checks one against the other.
     */
    private String                              journeyId;
    /**
     * displayStatus, invalidReason, nightTime and idleTime are boxed Integers, so null marks a
     * value that was never set and must be checked before unboxing.
     */
    private Integer                             displayStatus;
    private String                              localStartDate;
    private String                              localEndDate;
    private String                              startPoint;
    private String                              endPoint;
    private LatLngDto                           startCoordinate;
    private LatLngDto                           endCoordinate;
    /**
     * Duration and distance are held as Integer, so they hold whole values only and are null until
     * set.
     */
    private Integer                             durationSeconds;
    private Integer                             distanceMeters;
    /**
     * The route polyline is kept as an opaque string, and no decoding happens in this class.
     */
    private String                              routePolyline;
    private Integer                             invalidReason;
    private Integer                             nightTime;
    private Integer                             idleTime;
    /**
     * The field is named isSuppressible but its accessors are getSuppressible and setSuppressible,
     * so tools that derive property names from accessors see "suppressible", while toString prints
     * "isSuppressible".
     */
    private Boolean                             isSuppressible;
    /**
     * The text reason is stored independently of the numeric invalidReason, and nothing keeps the
     * two consistent.
     */
    private String                              displayInvalidReason;
    private String                              journeyUUID;
    /**
     * The list reference is stored exactly as passed to setEvents.
     */
    private List<JourneyDetailsEventResponseDto>      events;
    private JourneySubScoresDto                 subScores;

    public String getDisplayInvalidReason() {
        return displayInvalidReason;
    }

    public Integer getDisplayStatus() {
        return displayStatus;
    }

    public Integer getDistanceMeters() {
        return distanceMeters;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public LatLngDto getEndCoordinate() {
        return endCoordinate;
    }

    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes events changes this object.
     * It returns null if setEvents was never called.
     */
    public List<JourneyDetailsEventResponseDto> getEvents() {
        return events;
    }

    public Integer getIdleTime() {
        return idleTime;
    }

    public Integer getInvalidReason() {
        return invalidReason;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public String getJourneyUUID() {
        return journeyUUID;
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

    public LatLngDto getStartCoordinate() {
        return startCoordinate;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public JourneySubScoresDto getSubScores() {
        return subScores;
    }

    public Boolean getSuppressible() {
        return isSuppressible;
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

    public void setEndCoordinate(LatLngDto endCoordinate) {
        this.endCoordinate = endCoordinate;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setEvents(List<JourneyDetailsEventResponseDto> events) {
        this.events = events;
    }

    public void setIdleTime(Integer idleTime) {
        this.idleTime = idleTime;
    }

    public void setInvalidReason(Integer invalidReason) {
        this.invalidReason = invalidReason;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId = journeyId;
    }

    public void setJourneyUUID(String journeyUUID) {
        this.journeyUUID = journeyUUID;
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

    public void setRoutePolyline(String routePolyline) {
        this.routePolyline = routePolyline;
    }

    public void setStartCoordinate(LatLngDto startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public void setSubScores(JourneySubScoresDto subScores) {
        this.subScores = subScores;
    }

    public void setSuppressible(Boolean suppressible) {
        isSuppressible = suppressible;
    }

    /**
     * Nested values such as the coordinates, the events and the sub-scores print through their own
     * toString methods, so each event appears with its full JourneyDetailsEventResponseDto text.
     */
    @Override
    public String toString() {
        return "JourneyDetailsResponseDto{" +
                "journeyId='" + journeyId + '\'' +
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
                ", nightTime=" + nightTime +
                ", idleTime=" + idleTime +
                ", isSuppressible=" + isSuppressible +
                ", displayInvalidReason='" + displayInvalidReason + '\'' +
                ", journeyUUID='" + journeyUUID + '\'' +
                ", events=" + events +
                ", subScores=" + subScores +
                '}';
    }
}
