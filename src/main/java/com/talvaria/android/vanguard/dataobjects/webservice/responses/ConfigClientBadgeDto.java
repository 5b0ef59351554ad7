/*
 * Holds one badge's configuration and progress as a serializable bean and orders badges by when
 * their last level was achieved. compareTo turns the LastLevelAchievedDTM string on each side into
 * epoch milliseconds through the private parser and compares those numbers, so sorting a list puts
 * the earliest achievement first. Only the DTM string affects ordering; every other field is just
 * stored and returned by its setter and getter.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ConfigClientBadgeDto implements Serializable, Comparable<ConfigClientBadgeDto> {
    private int BadgeID;
    private int BadgeType;
    private double Progress;
    /**
     * PctComplete and IsImperial are boxed, so they stay null until set, while the int, long and
     * double fields read 0 until set.
     */
    private Integer PctComplete;
    private long LastLevelJourneyID;
    private long LastLevelSourceJourneyId;
    private String LastLevelAchievedDTM;
    /**
     * The setters store these list references as given and the getters return the same references,
     * so a change made through either is seen by this object.
     */
    private List<Double> BadgeLevels;
    private List<Integer> BadgeDependencies;
    private Boolean IsImperial;

    /**
     * Parses the DTM string with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ, where Z expects a numeric
     * offset such as +0100. It returns 0 when the string is null or does not match, so such badges
     * sort before any badge whose date parses.
     */
    private Long getLastLevelAchievedTimeStamp(){
        // A new formatter is built on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", LocaleUtils.getLocale());
        // Starts at 0 so that any failure in the try block leaves this default as the result.
        Long result = 0L;

        try {
            // A null DTM string makes parse throw NullPointerException, which the catch below
            // handles like a ParseException.
            Date resultDate = sdf.parse(getLastLevelAchievedDTM());

            // getTime gives milliseconds since the epoch with the parsed offset already applied,
            // so badges stamped in different offsets still compare by real time.
            result = resultDate.getTime();
        }catch (ParseException | NullPointerException error) {
            error.getMessage();
        }

        return result;
    }

    public List<Integer> getBadgeDependencies() {
        return BadgeDependencies;
    }

    public int getBadgeID() {
        return BadgeID;
    }

    public List<Double> getBadgeLevels() {
        return BadgeLevels;
    }

    public int getBadgeType() {
        return BadgeType;
    }

    public Boolean getImperial() {
        return IsImperial;
    }

    public String getLastLevelAchievedDTM() {
        return LastLevelAchievedDTM;
    }

    public long getLastLevelJourneyID() {
        return LastLevelJourneyID;
    }

    public long getLastLevelSourceJourneyId() {
        return LastLevelSourceJourneyId;
    }

    public Integer getPctComplete() {
        return PctComplete;
    }

    public double getProgress() {
        return Progress;
    }

    public void setBadgeDependencies(List<Integer> badgeDependencies) {
        BadgeDependencies = badgeDependencies;
    }

    public void setBadgeID(int badgeID) {
        BadgeID = badgeID;
    }

    public void setBadgeLevels(List<Double> badgeLevels) {
        BadgeLevels = badgeLevels;
    }

    public void setBadgeType(int badgeType) {
        BadgeType = badgeType;
    }

    public void setImperial(Boolean imperial) {
        IsImperial = imperial;
    }

    public void setLastLevelAchievedDTM(String lastLevelAchievedDTM) {
        LastLevelAchievedDTM = lastLevelAchievedDTM;
    }

    public void setLastLevelJourneyID(long lastLevelJourneyID) {
        LastLevelJourneyID = lastLevelJourneyID;
    }

    public void setLastLevelSourceJourneyId(long lastLevelSourceJourneyId) {
        LastLevelSourceJourneyId = lastLevelSourceJourneyId;
    }

    public void setPctComplete(Integer pctComplete) {
        PctComplete = pctComplete;
    }

    public void setProgress(double progress) {
        Progress = progress;
    }

    @Override
    public String toString() {
        return "ConfigClientBadgeDto{" +
                "BadgeID=" + BadgeID +
                ", BadgeType=" + BadgeType +
                ", Progress=" + Progress +
                ", PctComplete=" + PctComplete +
                ", LastLevelJourneyID=" + LastLevelJourneyID +
                ", LastLevelSourceJourneyId=" + LastLevelSourceJourneyId +
                ", LastLevelAchievedDTM='" + LastLevelAchievedDTM + '\'' +
                ", BadgeLevels=" + BadgeLevels +
                ", BadgeDependencies=" + BadgeDependencies +
                ", IsImperial=" + IsImperial +
                '}';
    }

    /**
     * Two badges whose dates both fail to parse both map to 0 and compare as equal, so their
     * relative order after a sort depends on the sort itself.
     */
    @Override
    public int compareTo(ConfigClientBadgeDto compareToBadge) {
        // Orders badges by the time their last level was achieved
        return getLastLevelAchievedTimeStamp().compareTo(compareToBadge.getLastLevelAchievedTimeStamp());
    }
}
