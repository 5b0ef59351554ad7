/*
 * A vehicle record mapped to and from JSON by Gson. Each annotated field carries its JSON key
 * through @SerializedName, and @Expose marks it for Gson instances built to include only exposed
 * fields. userId has no annotations, so it stays out of JSON under that mode and must be set in
 * code.
 */
package com.rallevio.risk.telematics.vanguard.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a user vehicle object
 */
@SuppressWarnings({"WeakerAccess", "unused", "NullableProblems"})
public class VGDVehicle {
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("externalReferenceId")
    @Expose
    private String externalReferenceId;
    // A primitive long, so a JSON object without id leaves it at 0 instead of null.
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("licensePlateNo")
    @Expose
    private String licensePlateNo;
    @SerializedName("make")
    @Expose
    private String make;
    // Held as a String, so the year is not checked or converted as a number.
    @SerializedName("manufacturedYear")
    @Expose
    private String manufacturedYear;
    @SerializedName("model")
    @Expose
    private String model;
    @SerializedName("nickname")
    @Expose
    private String nickname;
    // Not exposed to JSON serialization
    private int userId;
    // The JSON key is exactly "vehicleUUID", so the case must match the payload.
    @SerializedName("vehicleUUID")
    @Expose
    private String vehicleUUID;
    @SerializedName("vin")
    @Expose
    private String vin;

    public String getColor() {
        return color;
    }

    public String getExternalReferenceId() {
        return externalReferenceId;
    }

    public long getId() {
        return id;
    }

    public String getLicensePlateNo() {
        return licensePlateNo;
    }

    public String getMake() {
        return make;
    }

    public String getManufacturedYear() {
        return manufacturedYear;
    }

    public String getModel() {
        return model;
    }

    public String getNickname() {
        return nickname;
    }

    // Returns 0 unless setUserId was called, because JSON mapping never fills this field when only
    // exposed fields are used.
    public int getUserId() {
        return userId;
    }

    public String getVehicleUUID() {
        return vehicleUUID;
    }

    public String getVin() {
        return vin;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setExternalReferenceId(final String externalReferenceId) {
        this.externalReferenceId = externalReferenceId;
    }

    // Setters perform no validation; any value, including null strings, is stored as given.
    public void setId(final long id) {
        this.id = id;
    }

    public void setLicensePlateNo(final String licensePlateNo) {
        this.licensePlateNo = licensePlateNo;
    }

    public void setMake(final String make) {
        this.make = make;
    }

    public void setManufacturedYear(final String manufacturedYear) {
        this.manufacturedYear = manufacturedYear;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public void setVehicleUUID(final String vehicleUUID) {
        this.vehicleUUID = vehicleUUID;
    }

    public void setVin(final String vin) {
        this.vin = vin;
    }

}
