/*
 * Carries a push token, its token type and a user token as plain strings with getters and setters;
 * nothing is validated or derived. The fields pushtoken and usertoken are lower-case, while the
 * setter parameters are camel-case.
 */
package com.talvaria.android.vanguard.webservicepojo;

public class UpdatePushRequest {

    private String pushTokenType;
    private String pushtoken;
    private String usertoken;

    public String getPushTokenType() {
        return pushTokenType;
    }

    public String getPushtoken() {
        return pushtoken;
    }

    public String getUsertoken() {
        return usertoken;
    }

    public void setPushTokenType(String pushTokenType) {
        this.pushTokenType = pushTokenType;
    }

    public void setPushtoken(String pushToken) {
        this.pushtoken = pushToken;
    }

    public void setUsertoken(String userToken) {
        this.usertoken = userToken;
    }
}
