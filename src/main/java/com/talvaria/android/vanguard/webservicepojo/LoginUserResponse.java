/*
 * Models a login reply on top of GenericResponse, adding the access id, client name, statistics
 * list, full user details and user token that Gson fills from the JSON.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;

import java.util.List;

public class LoginUserResponse extends GenericResponse {
    @Expose
    private String accessguid;

    @Expose
    private String clientName;

    @Expose
    private List<StatKeyValuePair> stats;

    @Expose
    private UserDetailsFull user;

    @Expose
    private String usertoken;

    public String getAccessGuid() {
        return accessguid;
    }

    public String getClientName() {
        return clientName;
    }

    public List<StatKeyValuePair> getStats() {
        return stats;
    }

    public UserDetailsFull getUser() {
        return user;
    }

    public String getUsertoken() {
        return usertoken;
    }

    public void setAccessGuid(String accessGuid) {
        this.accessguid = accessGuid;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setStats(List<StatKeyValuePair> stats) {
        this.stats = stats;
    }

    public void setUser(UserDetailsFull user) {
        this.user = user;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
    }
}
