/*
 * Response body of an access-token request read by Gson: each field carries the JSON key it maps
 * to, alongside whatever GenericResponse adds.
 */
package com.talvaria.android.vanguard.dataobjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;

public class GetAccessTokenResponse extends GenericResponse {
    /**
     * Expose matters only when the Gson instance excludes unannotated fields. The empty-string and
     * zero initial values stay in place when the JSON lacks a key, as long as Gson builds the
     * object through the implicit no-argument constructor.
     */
    @Expose
    @SerializedName("access_token")
    private String access_token = "";
    @Expose
    @SerializedName("token_type")
    private String token_type = "";
    @Expose
    @SerializedName("user_token")
    private String user_token = "";
    @Expose
    @SerializedName("expires_in")
    private int expires_in = 0;
    @Expose
    @SerializedName("refresh_token")
    private String refresh_token = "";

    public String getAccessToken() {
        return access_token;
    }

    /**
     * Holds whatever integer the server sends under expires_in; no unit conversion is applied
     * here.
     */
    public int getExpires_in() {
        return expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public String getUserToken() {
        return user_token;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setTokenType(String token_type) {
        this.token_type = token_type;
    }

    public void setUserToken(String user_token) {
        this.user_token = user_token;
    }
}
