/*
 * Carries seven sub-score values as nullable Float fields, each with a plain getter and setter,
 * plus a toString that lists them all. Nothing is computed or validated here: values keep whatever
 * range they were given, and a field stays null until its setter runs. Since every field is a
 * Float, instances can go through Java serialization without extra work.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

/**
 * Object to map the journey sub scores
 */
public class JourneySubScoresDto implements Serializable {

    /**
     * All fields are boxed Float, so an unset sub-score is null and unboxing it to float throws
     * NullPointerException.
     */
    private Float uiPctAdjHardBraking;
    private Float uiPctNightTimeDriving;
    private Float uiPctEveningDriving;
    private Float uiPctWeekendMorningDriving;
    private Float uiPctAdjHighwaySpeeding;
    private Float uiPctAdjTurnFrequency;
    private Float uiPctAdjLocalSpeeding;


    public Float getUiPctAdjHardBraking() {
        return uiPctAdjHardBraking;
    }

    public Float getUiPctAdjHighwaySpeeding() {
        return uiPctAdjHighwaySpeeding;
    }

    public Float getUiPctAdjLocalSpeeding() {
        return uiPctAdjLocalSpeeding;
    }

    public Float getUiPctAdjTurnFrequency() {
        return uiPctAdjTurnFrequency;
    }

    public Float getUiPctEveningDriving() {
        return uiPctEveningDriving;
    }

    public Float getUiPctNightTimeDriving() {
        return uiPctNightTimeDriving;
    }

    public Float getUiPctWeekendMorningDriving() {
        return uiPctWeekendMorningDriving;
    }

    /**
     * Setters accept null and any float, including NaN or negative values; no range check is done.
     */
    public void setUiPctAdjHardBraking(Float uiPctAdjHardBraking) {
        this.uiPctAdjHardBraking = uiPctAdjHardBraking;
    }

    public void setUiPctAdjHighwaySpeeding(Float uiPctAdjHighwaySpeeding) {
        this.uiPctAdjHighwaySpeeding = uiPctAdjHighwaySpeeding;
    }

    public void setUiPctAdjLocalSpeeding(Float uiPctAdjLocalSpeeding) {
        this.uiPctAdjLocalSpeeding = uiPctAdjLocalSpeeding;
    }

    public void setUiPctAdjTurnFrequency(Float uiPctAdjTurnFrequency) {
        this.uiPctAdjTurnFrequency = uiPctAdjTurnFrequency;
    }

    public void setUiPctEveningDriving(Float uiPctEveningDriving) {
        this.uiPctEveningDriving = uiPctEveningDriving;
    }

    public void setUiPctNightTimeDriving(Float uiPctNightTimeDriving) {
        this.uiPctNightTimeDriving = uiPctNightTimeDriving;
    }

    public void setUiPctWeekendMorningDriving(Float uiPctWeekendMorningDriving) {
        this.uiPctWeekendMorningDriving = uiPctWeekendMorningDriving;
    }

    /**
     * Fields print in declaration order, which differs from the alphabetical order of the
     * accessors; a null field prints as null.
     */
    @Override
    public String toString() {
        return "JourneySubScoresDto{" +
                "uiPctAdjHardBraking=" + uiPctAdjHardBraking +
                ", uiPctNightTimeDriving=" + uiPctNightTimeDriving +
                ", uiPctEveningDriving=" + uiPctEveningDriving +
                ", uiPctWeekendMorningDriving=" + uiPctWeekendMorningDriving +
                ", uiPctAdjHighwaySpeeding=" + uiPctAdjHighwaySpeeding +
                ", uiPctAdjTurnFrequency=" + uiPctAdjTurnFrequency +
                ", uiPctAdjLocalSpeeding=" + uiPctAdjLocalSpeeding +
                '}';
    }
}
