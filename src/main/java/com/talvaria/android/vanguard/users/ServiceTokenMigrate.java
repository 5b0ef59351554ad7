/*
 * Migrates a user from token authentication to OAuth2 tokens. It reads the stored auth data and
 * requires valid service info, a user token and an access GUID. It form-posts the token and GUID
 * to the authentication URL plus "/token_migrate". On HTTP 200 it passes the reply body to
 * UserUtils.setAuthTokens, and then reports 1 for success or -1 for failure to the caller's
 * receiver under SERVICE_OATUH_MIGRATE_CODE.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.HashMap;

/**
 * This is the entry point for migrating from the TOKEN Authentication to OAuth2
 */
public class ServiceTokenMigrate extends JobIntentServiceBase {
    public static final int SERVICE_OATUH_MIGRATE_CODE = 13290427;
    /**
     * UserSessionManager.userLogin compares the stored migration state with this value to decide
     * whether to use the OAuth2 login task.
     */
    public static final int OAUTH2_MIGRATION_STATUS_MIGRATED = -1;

    // Maximum number of OAuth2 migration attempts
    public static final int OAUTH2_MIGRATION_ATTEMPT_MAX = 2;

    private static final String LOG_TAG = ServiceTokenMigrate.class.getSimpleName();

    @Override
    protected boolean doServiceWork(ResultReceiver receiver, Intent intent) {
        String tag = LOG_TAG;

        ExternalLogger.d(this, tag, "AccessTokenManager Started");

        // Reads the auth data for the id -1L, the same id UserSessionManager uses when checking
        // for an active session.
        VGDAuthData authData = UserUtils.getAuth(this, -1L);

        // Returns false before any network call, and without notifying the receiver, when any of
        // the three values is missing or blank.
        if (!authData.hasValidServiceInfo(this) || StringUtils.isNullOrWhiteSpace(authData.getUserToken()) || StringUtils.isNullOrWhiteSpace(authData.getAccessGuid())) {
            ExternalLogger.e(this, tag, "User without a valid userToken or AccessGuid value. Returning");
            return false;
        }

        boolean success = false;
        boolean proceed = false;

        boolean isHttpConnectionPossible = HTTPUtils.isHTTPConnectionPossible(this, false);
        if (isHttpConnectionPossible) {

            // Removing the trailing slash first stops a base URL that ends in "/" from turning
            // into a double slash before "token_migrate".
            String serviceUrl = StringUtils.removeTrailingSlash(SettingsUtils.getAuthenticationURL(this));
            String url = serviceUrl + "/" + "token_migrate";

            // These entries form the url-encoded form body that matches the Content-Type header
            // below.
            HashMap<String, String> postParams = new HashMap<>(3);
            postParams.put("user_token", authData.getUserToken());//user_token
            postParams.put("access_token", authData.getAccessGuid());//access_token
            postParams.put("Accept", "application/json");//Accept

            HashMap<String, String> headers = new HashMap<>(1);
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            Context activeContext = getApplicationContext();
            HTTPRequestResult httpResult = HTTPUtils.processPOSTRequest(activeContext, url, postParams, headers, false, false);
            if (httpResult != null) {
                if (httpResult.getException() == null) {
                    // Only a 200 leads on to storing tokens. Any other status, an exception or a
                    // null result leaves success false.
                    if (httpResult.getStatusCode() == 200) { //move this to a ENum to be shared
                        ExternalLogger.i(this, tag, "HTTP_OK");
                        proceed = true;
                    } else {
                        success = false;
                        ExternalLogger.i(this, tag, "Fail to retrieve new access token.");
                    }
                } else {
                    success = false;
                    ExternalLogger.i(this, tag, "Exception to retrieve new access token.");
                }
            } else {
                success = false;
                ExternalLogger.i(this, tag, "Exception to retrieve new access token.");
            }

            if (proceed) {
                String responseString = StringUtils.convertStreamToString(this, httpResult.getStream(), "UTF-8");

                //Log Server Comms
                HTTPLogger.logResult(this, SettingsUtils.getHttpLogger(this), responseString);

                // The raw reply body goes straight to UserUtils for parsing, and no status or
                // result code inside the body is checked here.
                UserUtils.setAuthTokens(this, responseString);
                ExternalLogger.i(this, tag, "Token migrated");
                success = true;
            }
        } else {
            success = false;
            ExternalLogger.i(this, tag, "No connection - Return null");
        }


        // Without a receiver, nothing is sent and the method returns false whatever happened
        // above.
        if (receiver != null) {

            Bundle output = new Bundle();
            if (success) {
                output.putInt("result_type_key", 1);
            } else {
                output.putInt("result_type_key", -1);
            }

            receiver.send(SERVICE_OATUH_MIGRATE_CODE, output);

            return success;
        } else {
            return false;
        }
    }
}
