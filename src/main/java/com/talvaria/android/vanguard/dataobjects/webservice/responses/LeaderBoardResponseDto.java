/*
 * Extends GenericResponseDto with leaderboard data: a list of top ranks, a list of user ranks, the
 * user's own rank and the total size, each behind a plain getter and setter. toString lists only
 * these four fields, not any inherited from GenericResponseDto.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;
import java.util.List;

/**
 * Data transfer object for a leader board response.
 */
public class LeaderBoardResponseDto extends GenericResponseDto implements Serializable {

    // top ranks
    private List<DriverRank> TopRanks;
    // individual user ranks.
    private List<DriverRank> UserRanks;
    // the users rank.
    private DriverRank UserRank;
    // total size of the leaderboard
    private int LeaderboardSize;

    /**
     * Primitive int, so an unset size reads as 0, not null.
     */
    public int getLeaderboardSize() {
        return LeaderboardSize;
    }

    public List<DriverRank> getTopRanks() {
        return TopRanks;
    }

    public DriverRank getUserRank() {
        return UserRank;
    }

    public List<DriverRank> getUserRanks() {
        return UserRanks;
    }

    public void setLeaderboardSize(int leaderboardSize) {
        LeaderboardSize = leaderboardSize;
    }

    /**
     * The list reference is stored as given, not copied, so later edits to the caller's list
     * change this object too.
     */
    public void setTopRanks(List<DriverRank> topRanks) {
        TopRanks = topRanks;
    }

    public void setUserRank(DriverRank userRank) {
        UserRank = userRank;
    }

    public void setUserRanks(List<DriverRank> userRanks) {
        UserRanks = userRanks;
    }

    @Override
    public String toString() {
        return "LeaderBoardResponseDto{" +
                "TopRanks=" + TopRanks +
                ", UserRanks=" + UserRanks +
                ", UserRank=" + UserRank +
                ", LeaderboardSize=" + LeaderboardSize +
                '}';
    }
}
