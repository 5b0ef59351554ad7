/*
 * Bundles several response objects: user stats, the latest score, a journey list, one journey's
 * details, a leaderboard, badges and the user's details, plus flags for valid data and login
 * state. The full constructor fills everything at once. The no-arg constructor gives an empty
 * instance whose members are all non-null, and setters can replace single parts afterwards. The
 * class is Serializable, so writing it with Java serialization needs every referenced DTO and list
 * element to be serializable too.
 */
package com.talvaria.android.vanguard.dataobjects.journey.statistics;

import com.talvaria.android.vanguard.dataobjects.webservice.responses.ConfigClientBadgeDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.DriverUserDetailsFullDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.DriverUserLatestScoreResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.JourneyDetailsResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.JourneyMetadataResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.LeaderBoardResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.UserStat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JourneyStatisticsDataObject implements Serializable
{
    private List<UserStat> userStats;
    private DriverUserLatestScoreResponseDto driverUserLatestScore;
    private List<JourneyMetadataResponseDto> journeys;
    private JourneyDetailsResponseDto journey;

    private LeaderBoardResponseDto leaderboard;
    private List<ConfigClientBadgeDto> badges;
    private DriverUserDetailsFullDto user;

    /**
     * Set from the isLoggedIn constructor argument; toString prints validData but not this flag.
     */
    private boolean loggedIn;
    /**
     * False in the no-arg constructor, so an instance built that way reads as not yet holding
     * valid data.
     */
    private boolean validData;

    /**
     * References are stored as given, nulls included, so unlike the no-arg constructor this one
     * can leave getters returning null. validData comes before isLoggedIn and both are boolean, so
     * swapping the two arguments still compiles.
     */
    public JourneyStatisticsDataObject(List<UserStat> userStats, DriverUserLatestScoreResponseDto driverUserLatestScore, List<JourneyMetadataResponseDto> journeys, JourneyDetailsResponseDto journey, LeaderBoardResponseDto leaderboard, List<ConfigClientBadgeDto> badges, DriverUserDetailsFullDto user, boolean validData, boolean isLoggedIn)
    {
        this.userStats = userStats;
        this.driverUserLatestScore = driverUserLatestScore;
        this.journeys = journeys;
        this.journey = journey;
        this.leaderboard = leaderboard;
        this.badges = badges;
        this.user = user;
        this.validData = validData;
        this.loggedIn = isLoggedIn;
    }

    public List<ConfigClientBadgeDto> getBadges()
    {
        return badges;
    }

    public DriverUserLatestScoreResponseDto getDriverUserLatestScore()
    {
        return driverUserLatestScore;
    }

    public JourneyDetailsResponseDto getJourney()
    {
        return journey;
    }

    public List<JourneyMetadataResponseDto> getJourneys()
    {
        return journeys;
    }

    public LeaderBoardResponseDto getLeaderboard()
    {
        return leaderboard;
    }

    public DriverUserDetailsFullDto getUser()
    {
        return user;
    }

    public List<UserStat> getUserStats()
    {
        return userStats;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public boolean isValidData()
    {
        return validData;
    }

    public void setBadges(List<ConfigClientBadgeDto> badges)
    {
        this.badges = badges;
    }

    public void setDriverUserLatestScore(DriverUserLatestScoreResponseDto driverUserLatestScore)
    {
        this.driverUserLatestScore = driverUserLatestScore;
    }

    public void setJourney(JourneyDetailsResponseDto journey)
    {
        this.journey = journey;
    }

    public void setJourneys(List<JourneyMetadataResponseDto> journeys)
    {
        this.journeys = journeys;
    }

    public void setLeaderboard(LeaderBoardResponseDto leaderboard)
    {
        this.leaderboard = leaderboard;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public void setUser(DriverUserDetailsFullDto user)
    {
        this.user = user;
    }

    public void setUserStats(List<UserStat> userStats)
    {
        this.userStats = userStats;
    }

    public void setValidData(boolean validData)
    {
        this.validData = validData;
    }

    /**
     * Relies on each member's own toString, so how much detail it shows depends on the DTO
     * classes.
     */
    @Override
    public String toString()
    {
        return "JourneyStatisticsDataObject{" +
                "userStats=" + userStats +
                ", driverUserLatestScore=" + driverUserLatestScore +
                ", journeys=" + journeys +
                ", journey=" + journey +
                ", leaderboard=" + leaderboard +
                ", badges=" + badges +
                ", user=" + user +
                ", validData=" + validData +
                '}';
    }

    /**
     * Each list starts empty and each DTO is a new empty instance, so callers can read lists and
     * DTOs without null checks before real data arrives.
     */
    public JourneyStatisticsDataObject()
    {
        this.userStats = new ArrayList<UserStat>(0);
        this.driverUserLatestScore = new DriverUserLatestScoreResponseDto();
        this.journeys = new ArrayList<JourneyMetadataResponseDto>(0);
        this.journey = new JourneyDetailsResponseDto();
        this.leaderboard = new LeaderBoardResponseDto();
        this.badges = new ArrayList<ConfigClientBadgeDto>(0);
        this.user = new DriverUserDetailsFullDto();
        this.validData = false;
        this.loggedIn = false;
    }
}
