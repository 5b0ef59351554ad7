package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.DriverUserDetailsFullDto;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.net.HttpURLConnection;

/**
 * This service will obtain user information stored on the remote server and will update the
 * local software information to reflect this (if applicable).
 * <p/>
 * This service runs in background and will report its result back to the UI thread using the
 * ResultReceiver class.
 */

public class ServiceGetUserInformation extends JobIntentServiceBase {
    private static final String tag = ServiceGetUserInformation.class.getSimpleName(); // Log tag
    /**
     * A static flag, so it holds only within this process. It is not synchronised, so two calls at
     * once could both enqueue the work.
     */
    private static boolean inProgress = false;

    /**
     * Used to initiate the JobIntentService. Ensures that if the service is already running the
     * start request will be ignored
     * @param appContext
     */
    public static void start(Context appContext) {
        // Start the service
        if (!inProgress) {
            inProgress = true;

            Intent intent = new Intent();

            // And send it
            JobIntentServiceBase.enqueueWork(appContext.getApplicationContext(), intent, ServiceGetUserInformation.class);
        }
    }

    @Override
    protected boolean doServiceWork(ResultReceiver resultReceiver, Intent intent) {
        // The work will be done on this calling thread

        boolean result = true;
        if (HTTPUtils.isHTTPConnectionPossible(this, false)) {
            String targetUrl = SettingsUtils.getServiceBaseUrl(this) + "/user/me";

            HTTPRequestResult requestResult = HTTPUtils.processGETRequest(this, targetUrl, false, true);

            if ((requestResult != null) && (requestResult.getException() == null) && (requestResult.getStatusCode() == HttpURLConnection.HTTP_OK)) {
                String response = StringUtils.convertStreamToString(this, requestResult.getStream(), "UTF-8");

                Gson gson = new Gson();
                DriverUserDetailsFullDto userResult = gson.fromJson(response, DriverUserDetailsFullDto.class);
                // Update the user details

                VGDUser user = VGDUserManager.getCurrentUser(this);
                // Server fields overwrite the local ones, null values included. The telematics id
                // becomes the user token.
                if ((user != null) && (userResult != null)) {
                    user.setRegion(userResult.getRegion());
                    user.setPostCode(userResult.getPostcode());
                    user.getAuthData().setLogin(userResult.getLoginId());
                    user.setEmail(userResult.getEmail());
                    user.setFirstName(userResult.getFirstname());
                    user.setSurName(userResult.getSurname());
                    user.getAuthData().setUserToken(userResult.getTelematicsid());

                    // A null or -1 id means the user is not stored on this device yet, so it is
                    // inserted; otherwise it is updated.
                    if ((user.getUserId() == null) || (user.getUserId() == -1)) {
                        // We have to add the user to the device
                        UserUtils.addUserToDevice(this, user);
                    } else {
                        // Update the user to reflect the latest information held on the remote server
                        UserUtils.updateUserOnDevice(this, user);
                    }

                } else {
                    result = false;
                    // The server returned an OK response but with no information for the user
                    ExternalLogger.e(this, tag, "We got wrong response or the user is not registered yet");
                }

            } else {
                result = false;

                ExternalLogger.e(this, tag, "We got bad response from the server " + (requestResult != null ? requestResult.getStatusCode() : "no response"));

            }

        } else {
            result = false;
            ExternalLogger.w(this, tag, "HttpConnection is not available!");
        }


        if (resultReceiver != null) {
            // Return the result back to the service handler
            Bundle registrationResult = new Bundle();
            if (result) {
                // 1 means success and -1 means any failure; the result is sent with code 5314712.
                registrationResult.putInt("result_type_key", 1);
            } else {
                registrationResult.putInt("result_type_key", -1);
            }


            resultReceiver.send(5314712, registrationResult); // Send the task back to the registered active receiver
            ExternalLogger.d(this, tag, "UserInformation is logged.");
        }

        // Service is no longer in progress and can be called again
        inProgress = false;

        return result;
    }
}
