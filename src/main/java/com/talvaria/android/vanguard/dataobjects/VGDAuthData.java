/*
 * Holds one user's login, password, user token, and access and refresh tokens with their expiry,
 * keyed by a numeric user id where -1 means no particular user. Instance methods hand the object
 * to the shared VGDAuthDataCache, which stores it as Gson JSON under a key built from the user id.
 * So set, get and deleteOthers all depend on userId being set first.
 */
package com.talvaria.android.vanguard.dataobjects;

import android.content.Context;

import com.talvaria.android.wunelliutilities.StringUtils;

public class VGDAuthData {
    private String login;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private Long tokenExpireDate;
    public Long getTokenExpireDate() {
        return tokenExpireDate;
    }

    public void setTokenExpireDate(Long tokenExpireDate) {
        this.tokenExpireDate = tokenExpireDate;
    }

    private String userToken;

    public long getUserId() {
        return userId;
    }

    /**
     * Runs the no-argument constructor first for the empty defaults, then sets the id.
     */
    public VGDAuthData(long userId) {
        this();
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    private long userId;

    /**
     * Every string field starts as an empty string, the id as -1 and the expiry as 0, so getters
     * return non-null values until a setter stores null.
     */
    public VGDAuthData() {
        setUserId(-1);
        setUserToken("");
        setPassword("");
        setLogin("");

        setAccessGuid("");
        setAccessToken("");
        setRefreshToken("");
        setTokenExpireDate(0L);
    }

    public VGDAuthData(String userToken) {
        this();
        // A null token becomes an empty string here, unlike login and password in the next
        // constructor, which are stored as given.
        this.userToken = userToken == null ? "" : userToken;
    }

    public VGDAuthData(String login, String password) {
        this();
        this.login = login;
        this.password = password;
    }

    private String accessGuid;
    public String getAccessGuid() {
        return this.accessGuid;
    }
    public void setAccessGuid(String accessGuid) {
        this.accessGuid = accessGuid;
    }

    private String accessToken;
    public String getAccessToken() {
        return this.accessToken;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private String refreshToken;
    public String getRefreshToken() {
        return this.refreshToken;
    }
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Returns a new object decoded from the cache, not this one; with userId -1 it is the first
     * non-empty cached entry found.
     */
    public VGDAuthData get(Context context) {
        return VGDAuthDataCache.getInstance(context).getAuth(userId);
    }

    /**
     * Ignores this object's fields and returns the id of the cached entry whose token equals the
     * argument, or -1 if none does. The argument must be non-null.
     */
    public int findByToken(Context context, String userToken) {
        return VGDAuthDataCache.getInstance(context).findByToken(userToken);
    }

    /**
     * Stores this object under its current userId, replacing any entry for that id; an id left at
     * -1 is stored under the key for -1.
     */
    public void set(Context context) {
        VGDAuthDataCache.getInstance(context).putAuth(userId, this);
    }

    /**
     * Removes every cached entry except the one for this object's userId.
     */
    public void deleteOthers(Context context) {
        VGDAuthDataCache.getInstance(context).deleteOthers(userId);
    }

    /**
     * Valid when a user token is present, or when both access and refresh tokens are, with null
     * and whitespace-only strings counting as absent. For example, a blank user token, a set
     * access token and a blank refresh token give false.
     */
    public boolean hasValidServiceInfo(Context context) {

        VGDAuthData auth;

        // With no user id the check runs on the first cached entry instead of this object, and
        // fails when the cache holds none.
        if (userId == -1)
        {
            auth = VGDAuthDataCache.getInstance(context).getFirst();

            if (auth != null) {
                boolean result = true;
                if (StringUtils.isNullOrWhiteSpace(auth.getUserToken())
                        && (StringUtils.isNullOrWhiteSpace(auth.getAccessToken()) || StringUtils.isNullOrWhiteSpace(auth.getRefreshToken()))) {
                    result = false;
                }
                return result;
            } else {
                return false;
            }
        } else {

            boolean result = true;
            if (StringUtils.isNullOrWhiteSpace(userToken)
                    && (StringUtils.isNullOrWhiteSpace(accessToken) || StringUtils.isNullOrWhiteSpace(refreshToken))) {
                result = false;
            }
            return result;
        }
    }
}
