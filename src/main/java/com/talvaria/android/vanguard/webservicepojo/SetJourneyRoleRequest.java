/*
 * Carries the three values needed to set a user's role on one journey: the phone journey id, the
 * user token and an integer role, sent under their field names as JSON keys.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

public class SetJourneyRoleRequest {
    @Expose
    private long phoneJourneyId;
    @Expose
    private String usertoken;
    /**
     * Primitive int, so an unset role is sent as 0.
     */
    @Expose
    private int journeyUserRole;

    public int getJourneyUserRole() {
        return journeyUserRole;
    }

    public long getPhoneJourneyId() {
        return phoneJourneyId;
    }

    public String getUsertoken() {
        return usertoken;
    }

    public void setJourneyUserRole(int journeyUserRole) {
        this.journeyUserRole = journeyUserRole;
    }

    public void setPhoneJourneyId(long phoneJourneyId) {
        this.phoneJourneyId = phoneJourneyId;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
    }
}
