/*
 * Carries one journey record between the app and a web service as a Gson data object: each
 * @SerializedName value is the JSON key, mostly PascalCase such as "TotalDistance", while the Java
 * field keeps its own name. Nested Event and SubScoreKeyValuePair lists hold the per-journey
 * detail. The class has no logic beyond getters and setters that hand back and store the same
 * references.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only the implicit no-argument constructor, so Gson can run the field initializers below
 * before filling in the keys present in the JSON.
 */
public class Journey {

    @Expose
    @SerializedName("ADNAPostThreshold")
    private Boolean adnapostthreshold;

    @Expose
    @SerializedName("EndPoint")
    private String endPoint;

    @Expose
    @SerializedName("Events")
    private List<Event> events = new ArrayList<>(0);


    @Expose
    @SerializedName("Feedback")
    private List<String> feedback = new ArrayList<>(0);

    @Expose
    @SerializedName("InvalidReason")
    private String invalidReason;

    @Expose
    @SerializedName("InvalidReasonEnum")
    private int invalidReasonEnum;

    @Expose
    @SerializedName("LocalEndDate")
    private String localEndDate;

    @Expose
    @SerializedName("LocalStartDate")
    private String localStartDate;

    @Expose
    @SerializedName("PhoneJourneyID")
    private long phoneJourneyID;

    @Expose
    @SerializedName("Polyline")
    private String polyline;

    @Expose
    @SerializedName("StartPoint")
    private String startPoint;

    @Expose
    @SerializedName("Status")
    private long status;

    @Expose
    @SerializedName("SubScores")
    private List<SubScoreKeyValuePair> subscores = new ArrayList<>(0);

    @Expose
    @SerializedName("TotalDistance")
    private double totalDistance;

    @Expose
    @SerializedName("TotalDuration")
    private long totalDuration;

    public Boolean getADNAPostThreshold() {
        return adnapostthreshold;
    }

    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this object.
     */
    public List<Event> getEvents() {
        return events;
    }

    public List<String> getFeedback() {
        return feedback;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public int getInvalidReasonEnum() {
        return invalidReasonEnum;
    }

    public String getLocalEndDate() {
        return localEndDate;
    }

    public String getLocalStartDate() {
        return localStartDate;
    }

    public long getPhoneJourneyID() {
        return phoneJourneyID;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public long getStatus() {
        return status;
    }

    public List<SubScoreKeyValuePair> getSubscores() {
        return subscores;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setADNAPostThreshold(Boolean aDNAPostThreshold) {
        adnapostthreshold = aDNAPostThreshold;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setFeedback(List<String> feedback) {
        this.feedback = feedback;
    }

    public void setInvalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }

    public void setInvalidReasonEnum(int invalidReasonEnum) {
        this.invalidReasonEnum = invalidReasonEnum;
    }

    public void setLocalEndDate(String localEndDate) {
        this.localEndDate = localEndDate;
    }

    public void setLocalStartDate(String localStartDate) {
        this.localStartDate = localStartDate;
    }

    public void setPhoneJourneyID(long phoneJourneyID) {
        this.phoneJourneyID = phoneJourneyID;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public void setSubscores(List<SubScoreKeyValuePair> subscores) {
        this.subscores = subscores;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }
}
