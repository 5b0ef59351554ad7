/*
 * Represents one leaderboard entry that is serializable and sorts so that higher Rank values come
 * first. The public constructors build an entry from a rank and an alias and fill the remaining
 * fields themselves: a random telematics id and user id, the region "Test", 10 for both value and
 * top percentage, and the alias reused as the name. Setters can overwrite any field afterwards.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class DriverRank implements Serializable, Comparable<DriverRank> {
    private String  telematicsId;
    private Long    userId;
    private String  leaderboardAlias;
    private String  region;
    /**
     * Rank is boxed and compareTo unboxes it through Long.compareTo, so both entries must have a
     * non-null Rank before they can be compared.
     */
    private Long    Rank;
    private Float   topPercentage;
    private Float   Value;
    private String  Name;
    private boolean isUser;
    private String friendshipId;

    /**
     * Reachable only inside this class. The public constructors chain into it, so code outside the
     * class must always supply a rank and an alias.
     */
    private DriverRank() {
    }

    public String getFriendshipId() {
        return friendshipId;
    }

    public String getLeaderboardAlias() {
        return leaderboardAlias;
    }

    public String getName() {
        return Name;
    }

    public Long getRank() {
        return Rank;
    }

    public String getRegion() {
        return region;
    }

    public String getTelematicsId() {
        return telematicsId;
    }

    public Float getTopPercentage() {
        return topPercentage;
    }

    public Long getUserId() {
        return userId;
    }

    public Float getValue() {
        return Value;
    }

    public boolean isIsUser() {
        return isUser;
    }

    public void setFriendshipId(String friendshipId) {
        this.friendshipId = friendshipId;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setLeaderboardAlias(String leaderboardAlias) {
        this.leaderboardAlias = leaderboardAlias;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setRank(Long rank) {
        Rank = rank;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTelematicsId(String telematicsId) {
        this.telematicsId = telematicsId;
    }

    public void setTopPercentage(Float topPercentage) {
        this.topPercentage = topPercentage;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setValue(Float value) {
        Value = value;
    }

    @Override
    public String toString() {
        return "DriverRank{" +
                "telematicsId='" + telematicsId + '\'' +
                ", userId=" + userId +
                ", leaderboardAlias='" + leaderboardAlias + '\'' +
                ", region='" + region + '\'' +
                ", Rank=" + Rank +
                ", topPercentage=" + topPercentage +
                ", Value=" + Value +
                ", Name='" + Name + '\'' +
                ", isUser=" + isUser +
                ", friendshipId='" + friendshipId + '\'' +
                '}';
    }

    /**
     * Delegates with isCurrentUser set to false, so the entry is not marked as the user.
     */
    public DriverRank(long rank, String leaderboardAlias) {
        this(rank, leaderboardAlias, false);
    }

    /**
     * Compares the argument's rank against this one, which reverses natural order. For this=3 and
     * argument=7 it returns 7.compareTo(3), which is positive, so a sort places 7 before 3.
     */
    @Override
    public int compareTo(DriverRank driverRank) {
        return driverRank.getRank().compareTo(getRank());
    }

    public DriverRank(long rank, String leaderboardAlias, boolean isCurrentUser) {
        this();
        // A random UUID string, so two entries built with the same alias still differ in
        // telematicsId.
        this.telematicsId = UUID.randomUUID().toString();
        // Any long can come out here, including negative values.
        this.userId = ThreadLocalRandom.current().nextLong();
        this.leaderboardAlias = leaderboardAlias;
        this.region = "Test";
        this.Rank = rank;
        // The chained assignment gives Value and topPercentage the same value, 10.
        this.Value = this.topPercentage = 10f;
        this.Name = leaderboardAlias;
        // Only this constructor and setIsUser can set isUser to true.
        this.isUser = isCurrentUser;
    }
}
