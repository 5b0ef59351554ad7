/*
 * Syncs the active user's details and stats with the server as a job service. It posts a sync
 * request to the service base URL plus "/user/sync", and only on an HTTP 200 does it parse the
 * reply. If HttpStatusChecker says the result code should deactivate the user, it logs the user
 * out and stops. On result code 1 it copies the server's user fields onto the current user, saves
 * them and stores any returned stats. It broadcasts USER_SYNCD_BROADCAST locally with a result
 * type of 1 after stats are stored, or -1 on a non-success code, and returns whether the sync
 * succeeded.
 */
package com.talvaria.android.vanguard.users;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.HttpStatusChecker;
import com.talvaria.android.vanguard.webservicepojo.SyncUserRequest;
import com.talvaria.android.vanguard.webservicepojo.SyncUserResponse;
import com.talvaria.android.vanguard.webservicepojo.UserDetailsFull;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

/**
 * Intent Service to sync the user details and stats with the server
 */
public class ServiceSyncUser extends JobIntentServiceBase {

    private static final String LOG_TAG = ServiceSyncUser.class.getSimpleName();

    /**
     * Retrieves the user details and stats from the server and stores them on the device.
     *
     * @param receiver helper for async. intent service
     * @param intent   information for service to action
     */
    @Override
    protected boolean doServiceWork(ResultReceiver receiver, Intent intent) {

        // Starts as true, and each failure path below clears it. A sync with code 1 whose reply
        // carries no stats still returns true, though no broadcast is sent.
        boolean success = true;

        SyncUserRequest req = new SyncUserRequest();
        // With OAuth2 enabled, the user token is left out of the request body.
        if (!UserUtils.isOAuth2Enable(this)) {
            req.setUsertoken(UserUtils.getActiveUserToken(this));
        }
        // The stat types asked for come from UserUtils, and only the returned stats are stored
        // below.
        req.setStats(UserUtils.getRequiredStatTypes(this));


        Gson gson = new Gson();

        String jsonString = gson.toJson(req);

        if (!StringUtils.isNullOrWhiteSpace(jsonString)) {
            // Wi-Fi-only is passed as false here, so any available connection is allowed.
            boolean isHttpConnectionPossible = HTTPUtils.isHTTPConnectionPossible(this, false);
            if (isHttpConnectionPossible) {
                String url = SettingsUtils.getServiceBaseUrl(this) + "/user/sync";
                HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(this, url, false, false, jsonString, true);

                boolean proceed = false;

                if (httpResult != null) {
                    if (httpResult.getException() == null) {
                        // Any status other than 200 is logged with its value, and neither a
                        // broadcast nor a local change follows.
                        if (httpResult.getStatusCode() == 200) {
                            proceed = true;
                        } else {
                            ExternalLogger.e(this, LOG_TAG, "Http Status Code Fail:" + httpResult.getStatusCode());
                            success = false;
                        }
                    } else {
                        proceed = false;
                        success = false;
                        ExternalLogger.e(this, LOG_TAG, "httpResult exception");
                    }
                } else {
                    success = false;
                    ExternalLogger.e(this, LOG_TAG, "httpResult exception");
                }

                if (proceed) {
                    String responseString = StringUtils.convertStreamToString(this, httpResult.getStream(), "UTF-8");


                    //Log Server Comms
                    HTTPLogger.logResult(this, SettingsUtils.getHttpLogger(this), responseString);

                    // The reply is read only after the status check; a body Gson maps to null
                    // is treated like a result code that is not success.
                    SyncUserResponse srvResp = gson.fromJson(responseString, SyncUserResponse.class);

                    // Created up front but sent only on two paths: after stats are stored, or on a
                    // non-success result code.
                    Intent bcastIntent = new Intent(USER_SYNCD_BROADCAST);
                    //Response data will be put on the bcastIntent as Extras

                    HttpStatusChecker hsc = new HttpStatusChecker(this);
                    // The deactivation check runs before the success check, so a code that the
                    // checker flags always logs the user out, even if it were also 1.
                    boolean userLogout = srvResp != null && hsc.shouldDeactivateUser(srvResp.getResultcode());

                    if (userLogout) {
                        hsc.logoutUser(srvResp.getResultcode());
                        ExternalLogger.w(this, LOG_TAG, "User deactivation triggered. Abort.");
                        success = false;
                    } else if (srvResp != null && srvResp.getResultcode() == 1) {

                        // A reply with no user object skips the profile update but still goes on
                        // to the stats.
                        UserDetailsFull srvUser = srvResp.getUser();
                        if (srvUser != null) {

                            // Server values overwrite the login, email, first name, region,
                            // surname and score narrative. Registration date is overwritten only
                            // when the server sends one, which keeps the stored date otherwise.
                            VGDUser activedUser = VGDUserManager.getCurrentUser(this);
                            VGDAuthData auth = activedUser.getAuthData();
                            auth.setLogin(srvUser.getLogin());
                            activedUser.setEmail(srvUser.getEmail());
                            activedUser.setFirstName(srvUser.getFirstname());
                            activedUser.setRegion(srvUser.getRegion());

                            activedUser.setSurName(srvUser.getSurname());
                            if (srvUser.getRegistrationDate() != null) {
                                // The server's UTC timestamp, with milliseconds and no zone suffix
                                // in the pattern, is turned into epoch time for storage.
                                long registrationEpoch = ConversionUtils.UTCToEpoch(this, srvUser.getRegistrationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS");
                                activedUser.setRegistrationDate(registrationEpoch);
                            }
                            activedUser.setScoreNarrative(srvUser.getScoreNarrative());

                            UserUtils.updateUserOnDevice(this, activedUser);
                        }

                        // The broadcast with result type 1 is tied to stats being present, so
                        // listeners hear nothing after a user-only update.
                        if (srvResp.getStats() != null) {
                            UserUtils.insertUpdateStats(this, srvResp.getStats());

                            Bundle bdl = new Bundle();
                            bdl.putInt("result_type_key", 1);
                            bcastIntent.putExtras(bdl);

                            LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
                        }
                    } else {
                        // Result code is not success
                        ExternalLogger.w(this, LOG_TAG, "getResultcode not success.");

                        // A null reply also lands here, along with any code other than 1 that did
                        // not trigger deactivation.
                        Bundle bdl = new Bundle();
                        bdl.putInt("result_type_key", -1);
                        bcastIntent.putExtras(bdl);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);

                        success = false;
                    }
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }


    //////////////Broadcast//////////////

    public static final String USER_SYNCD_BROADCAST = "user_syncd_broadcast";
    public static final String USER_SYNCD_KEY = "user_syncd_key";

    ///////////Static Info/////////////
    public static final int SERVICE_CODE = 250941543;
}
