/*
 * Carries a driver's latest score. It inherits the transaction id, result code and result message
 * from GenericResponseDto and adds two score type labels, a display score, a creation date string
 * and a nested sub-score object. Each field has a plain getter and setter with no validation.
 */
package com.talvaria.android.vanguard.dataobjects.webservice.responses;

import java.io.Serializable;

public class DriverUserLatestScoreResponseDto extends GenericResponseDto implements Serializable {
    private String                      scoreType;
    private String                      subScoreType;
    /**
     * Boxed Float, so a score that was never set stays null rather than reading 0.
     */
    private Float                       uiDriverScore;
    /**
     * The creation date is kept as an unparsed string.
     */
    private String                      createDate;
    private LatestDriverUserTD02SubScore      scoreDetails;

    public String getCreateDate() {
        return createDate;
    }

    public LatestDriverUserTD02SubScore getScoreDetails() {
        return scoreDetails;
    }

    public String getScoreType() {
        return scoreType;
    }

    public String getSubScoreType() {
        return subScoreType;
    }

    public Float getUiDriverScore() {
        return uiDriverScore;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setScoreDetails(LatestDriverUserTD02SubScore scoreDetails) {
        this.scoreDetails = scoreDetails;
    }

    public void setScoreType(String scoreType) {
        this.scoreType = scoreType;
    }

    public void setSubScoreType(String subScoreType) {
        this.subScoreType = subScoreType;
    }

    public void setUiDriverScore(Float uiDriverScore) {
        this.uiDriverScore = uiDriverScore;
    }

    /**
     * Prints only the fields declared here. The inherited transaction id, result code and message
     * are not included, since this method does not call super.toString().
     */
    @Override
    public String toString() {
        return "DriverUserLatestScoreResponseDto{" +
                "scoreType='" + scoreType + '\'' +
                ", subScoreType='" + subScoreType + '\'' +
                ", uiDriverScore=" + uiDriverScore +
                ", createDate='" + createDate + '\'' +
                ", scoreDetails=" + scoreDetails +
                '}';
    }
}
