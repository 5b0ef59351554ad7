/*
 * Holds a driver's latest overall score together with fourteen sub-score figures: seven raw values
 * and seven matching values prefixed uiPct. Every field is a nullable Float with a getter only;
 * the class defines no setter or constructor that assigns them, so they stay null unless filled by
 * Java deserialization or written reflectively. toString reports all fifteen fields for logging.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

/**
 * Object to hold latest userTD02SubScore.
 */
public class LatestDriverUserTD02SubScore implements Serializable {

    /**
     * driverScore sits alongside the sub-scores, but nothing here derives it from them or checks
     * that they agree.
     */
    private Float driverScore;
    private Float adjHardBraking;
    private Float nightTimeDriving;
    private Float eveningDriving;
    private Float weekendMorningDriving;
    private Float adjHighwaySpeeding;
    private Float adjTurnFrequency;
    private Float uiPctAdjHardBraking;
    private Float uiPctNightTimeDriving;
    private Float uiPctEveningDriving;
    private Float uiPctWeekendMorningDriving;
    private Float uiPctAdjHighwaySpeeding;
    private Float uiPctAdjTurnFrequency;
    /**
     * adjLocalSpeeding and its uiPct counterpart are declared after the other pairs, so toString
     * prints them last.
     */
    private Float adjLocalSpeeding;
    private Float uiPctAdjLocalSpeeding;

    /**
     * Getters return the stored reference or null; unboxing a null result to float throws
     * NullPointerException.
     */
    public Float getAdjHardBraking() {
        return adjHardBraking;
    }

    public Float getAdjHighwaySpeeding() {
        return adjHighwaySpeeding;
    }

    public Float getAdjLocalSpeeding() {
        return adjLocalSpeeding;
    }

    public Float getAdjTurnFrequency() {
        return adjTurnFrequency;
    }

    public Float getDriverScore() {
        return driverScore;
    }

    public Float getEveningDriving() {
        return eveningDriving;
    }

    public Float getNightTimeDriving() {
        return nightTimeDriving;
    }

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

    public Float getWeekendMorningDriving() {
        return weekendMorningDriving;
    }

    /**
     * Output follows field declaration order, with null printed for any value never filled in.
     */
    @Override
    public String toString() {
        return "LatestDriverUserTD02SubScore{" +
                "driverScore=" + driverScore +
                ", adjHardBraking=" + adjHardBraking +
                ", nightTimeDriving=" + nightTimeDriving +
                ", eveningDriving=" + eveningDriving +
                ", weekendMorningDriving=" + weekendMorningDriving +
                ", adjHighwaySpeeding=" + adjHighwaySpeeding +
                ", adjTurnFrequency=" + adjTurnFrequency +
                ", uiPctAdjHardBraking=" + uiPctAdjHardBraking +
                ", uiPctNightTimeDriving=" + uiPctNightTimeDriving +
                ", uiPctEveningDriving=" + uiPctEveningDriving +
                ", uiPctWeekendMorningDriving=" + uiPctWeekendMorningDriving +
                ", uiPctAdjHighwaySpeeding=" + uiPctAdjHighwaySpeeding +
                ", uiPctAdjTurnFrequency=" + uiPctAdjTurnFrequency +
                ", adjLocalSpeeding=" + adjLocalSpeeding +
                ", uiPctAdjLocalSpeeding=" + uiPctAdjLocalSpeeding +
                '}';
    }
}
