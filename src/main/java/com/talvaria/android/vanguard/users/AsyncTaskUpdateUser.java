/*
 * Sends the fields of an already modified user to the service's /user/update endpoint in the
 * background and reports the outcome through an optional result receiver. doInBackground builds an
 * UpdateUserDetailsFullRequest from the user's non-null fields, serializes it with Gson and sends
 * it. When the server answers with result code 1, it marks the user as registered and saves the
 * user on the device. It returns a code and message pair, which onPostExecute packs into a Bundle
 * with the upgrade flag and sends under TASK_CODE.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.vanguard.webservicepojo.UpdateUserDetailsFullRequest;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class AsyncTaskUpdateUser extends TaskRunner<Void, Void, Pair<Integer, String>> {

    /**
     * Result code passed to resultReceiver.send so the receiver can tell this task's results apart
     * from others.
     */
    public static final int TASK_CODE = 1722074;
    private final WeakReference<Context> contextRef;
    private final TalvariaResultReceiver resultReceiver;
    private final VGDUser user;
    /**
     * Bundle key under which the isUpgrade flag is passed back to the receiver unchanged.
     */
    public static final String IS_UPGRADE = "is_upgrade";
    private final boolean isUpgrade;

    /**
     *
     * @param appContext:    Context: mandatory application context
     * @param resultReceiver TalvariaResultReceiver: Optional resultReceiver. It will be called if completed
     * @param user           VGDuser: User to be updated (it needs to be pre modified)
     */
    public AsyncTaskUpdateUser(Context appContext, TalvariaResultReceiver resultReceiver, VGDUser user, boolean isUpgrade) {
        // Only the application context is kept, and it is held weakly.
        this.contextRef = new WeakReference<>(appContext.getApplicationContext());
        this.resultReceiver = resultReceiver;
        this.user = user;
        this.isUpgrade = isUpgrade;
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... voids) {
        // Run as a sub thread

        UpdateUserDetailsFullRequest updateUserDetails = new UpdateUserDetailsFullRequest();

        // Each field is copied only when set, so fields the caller left null are never set on the
        // request; the date of birth is converted from its epoch form by
        // ConversionUtils.EpochToUtc.
        if (user.getDob() != null) {
            updateUserDetails.setDob(ConversionUtils.EpochToUtc(user.getDob()));
        }
        if (user.getEmail() != null) {
            updateUserDetails.setEmail(user.getEmail());
        }
        if (user.getFirstName() != null) {
            updateUserDetails.setFirstname(user.getFirstName());
        }
        if (user.getGender() != null) {
            updateUserDetails.setGender(user.getGender());
        }
        if (user.getAuthData().getLogin() != null) {
            updateUserDetails.setLogin(user.getAuthData().getLogin());
        }
        if (user.getPostCode() != null) {
            updateUserDetails.setPostcode(user.getPostCode());
        }
        if (user.getRegion() != null) {
            updateUserDetails.setRegion(user.getRegion());
        }
        if (user.getSurName() != null) {
            updateUserDetails.setSurname(user.getSurName());
        }
        if (user.getVrm() != null) {
            updateUserDetails.setVrm(user.getVrm());
        }
        if (user.getLoyaltyNumber() != null) {
            updateUserDetails.setLoyaltynumber(user.getLoyaltyNumber());
        }
        // The user token is added only when OAuth2 is not enabled.
        if (!UserUtils.isOAuth2Enable(contextRef.get())) {
            updateUserDetails.setUsertoken(UserUtils.getActiveUserToken(contextRef.get()));
        }

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(updateUserDetails);

        // A blank JSON string or no possible connection skips the call and returns code 98304 with
        // the no-internet message.
        if ((!StringUtils.isNullOrWhiteSpace(jsonRequest)) && HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false)) {
            // Call the WebService
            String targetUrl = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/update";

            HTTPRequestResult result = HTTPUtils.processJSONRequest(contextRef.get(), targetUrl, false, false, jsonRequest, true);

            // Success needs a result, no exception and status 200; anything else returns code 0
            // with the general error text.
            if ((result != null) && (result.getException() == null) && (result.getStatusCode() == HttpURLConnection.HTTP_OK)) {
                String response = StringUtils.convertStreamToString(contextRef.get(), result.getStream(), "UTF-8");
                HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), response);

                GenericResponse responseObject = gson.fromJson(response, GenericResponse.class);
                // Gson returns null for an empty body, and that case is reported as a general
                // error.
                if (responseObject == null)
                    return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
                // Check the result and persist those details

                if (responseObject.getResultcode() == 1) {
                    // Update the user to a registered user
                    user.setIsAnonUser(false);
                    // The user is marked as no longer anonymous and saved only after the server
                    // reports code 1, so on any other code the device copy is not updated.
                    UserUtils.updateUserOnDevice(contextRef.get(), user);

                    // Both branches pass on the server's own code and message, for example code 1
                    // and its message on success.
                    return new Pair<>(responseObject.getResultcode(), responseObject.getResultmessage());
                } else {
                    // Return with an error
                    return new Pair<>(responseObject.getResultcode(), responseObject.getResultmessage());
                }

            } else {
                return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
            }
        } else {
            return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
        }

    }

    /**
     * Sends nothing when the context has been released or no receiver was given.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Do anything on the UI Thread here to complete the task
        if ((contextRef.get() != null) && (resultReceiver != null)) {
            // Return the result back to the service handler
            Bundle registrationResult = new Bundle();
            // result.first is the code (1, 0, 98304 or any other code from the server) and
            // result.second is its message.
            registrationResult.putInt("result_type_key", result.first);
            registrationResult.putString("result_message_key", result.second);
            registrationResult.putBoolean(IS_UPGRADE, isUpgrade);

            resultReceiver.send(TASK_CODE, registrationResult); // Send the task back to the registered service.
        }
    }
}
