/*
 * Registers a full user with the service synchronously and returns a result Bundle instead of
 * running as a task. registerFullUser copies device identity and the user's non-null profile and
 * login fields into a request, then posts it as JSON to the registered activation endpoint. On
 * result code 1 it updates the same user object with the returned token and access guid, marks it
 * as not anonymous and stores it on the device. The Bundle comes from the base class helper and
 * carries the code with either the user token or the server's message. RegisterUserTask calls it
 * from its background doInBackground.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.webservicepojo.ActivateUserResponse;
import com.talvaria.android.vanguard.webservicepojo.UserDetailsFullRequest;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

/**
 * This class is responsible for registering a full user. The request runs
 * synchronously on the calling thread.
 */
class FullUserRegistration extends BaseUserTask {

    /**
     * Application context taken in the constructor and used for settings, resources and HTTP
     * calls.
     */
    private final Context context;
    /**
     * The user being registered; on success this same instance is changed and stored, so the
     * caller's object shows the new token and flags.
     */
    private final VGDUser user;

    FullUserRegistration(Context context, VGDUser user) {
        this.context = context.getApplicationContext();
        this.user = user;
    }

    public Bundle registerFullUser() {
        Pair<Integer, String> results;

        // Set mandatory data
        //
        UserDetailsFullRequest request = new UserDetailsFullRequest();
        // The client id is set only when the setting exists, so a missing setting leaves the
        // request field unset instead of passing null.
        if (SdkSettingUtil.getIntegerSetting(context, SdkSetting.CLIENT_ID) != null)
            request.setClientid(SdkSettingUtil.getIntegerSetting(context, SdkSetting.CLIENT_ID));
        request.setDeviceid(DeviceUtils.getDeviceID(context));
        request.setPushtoken(DeviceUtils.getGCMToken(context));

        // Set other data
        //
        request.setCustomItems(user.getCustomItems());
        // The policy number is copied even when null, unlike the fields below, which are set only
        // when the user has a value.
        request.setPolicynumber(user.getPolicyNumber());
        // The stored date of birth is an epoch value and is converted to the service's UTC form
        // before sending.
        if (user.getDob() != null)
            request.setDob(ConversionUtils.EpochToUtc(user.getDob()));
        if (user.getEmail() != null)
            request.setEmail(user.getEmail());
        if (user.getFirstName() != null)
            request.setFirstname(user.getFirstName());
        if (user.getGender() != null)
            request.setGender(user.getGender());
        // Login and password come from the user's auth data, not from its profile fields.
        if (user.getAuthData().getLogin() != null)
            request.setLogin(user.getAuthData().getLogin());
        if (user.getAuthData().getPassword() != null)
            request.setPassword(user.getAuthData().getPassword());
        if (user.getPostCode() != null)
            request.setPostcode(user.getPostCode());
        if (user.getRegion() != null)
            request.setRegion(user.getRegion());
        if (user.getSurName() != null)
            request.setSurname(user.getSurName());
        if (user.getVrm() != null)
            request.setVrm(user.getVrm());

        if (user.getLoyaltyNumber() != null)
            request.setLoyaltynumber(user.getLoyaltyNumber());

        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);

        // Check the request is not empty and a connection is possible
        //
        if (StringUtils.isNullOrWhiteSpace(jsonRequest) || !HTTPUtils.isHTTPConnectionPossible(context, false)) {
            // Code 98304 with the no-internet text covers both an empty JSON request and no usable
            // connection; WiFi is not required here, unlike in anonymous activation.
            results = new Pair<>(98304, context.getResources()
                    .getString(R.string.no_internet_connection));

        } else {
            // The endpoint is the configured base URL with the registered activation path
            // appended.
            String URL = SettingsUtils.getServiceBaseUrl(context) + "/user/activate/registered";

            // Post user details to service
            //
            HTTPRequestResult result = HTTPUtils.processJSONRequest(context, URL,
                    false, false, jsonRequest, true);

            // A missing result, or one carrying an exception, becomes code 0 with the general
            // error text; the status code is logged only once a usable result exists.
            if (result == null || result.getException() != null) {
                results = new Pair<>(0, context.getResources().getString(R.string.general_error));
            } else {
                ExternalLogger.v(context, "AsyncTaskRegisterFullUser", "status code:" + result.getStatusCode());

                // Only status 200 is parsed; any other status yields code 0 and the general error
                // text.
                if (result.getStatusCode() == 200) {
                    String responseString = StringUtils.convertStreamToString(context, result.getStream(), "UTF-8");
                    HTTPLogger.logResult(context, SettingsUtils.getHttpLogger(context), responseString);

                    String message;
                    ActivateUserResponse response = gson.fromJson(responseString, ActivateUserResponse.class);
                    // An empty body makes Gson return null, so this returns early through the same
                    // helper with code 0.
                    if (response == null)
                        return toResultBundle(new Pair<>(0, context.getResources().getString(R.string.general_error)));
                    int resultCode = response.getResultcode();
                    if (resultCode == 1) {
                        user.getAuthData().setUserToken(response.getUsertoken());
                        user.getAuthData().setAccessGuid(response.getAccessGuid());
                        // Clears the anonymous flag, so the stored user is marked as registered
                        // even if the object was anonymous before.
                        user.setIsAnonUser(Boolean.FALSE);

                        // When no login was supplied, the email becomes the login. For example, a
                        // user with only an email set is stored with that email as its login, and
                        // RegisterUserTask then passes this login to the OAuth2 step.
                        if (StringUtils.isNullOrWhiteSpace(user.getAuthData().getLogin()))
                            user.getAuthData().setLogin(user.getEmail());

                        // The user is stored after the token, guid and login are filled in, so the
                        // stored copy includes them.
                        UserUtils.addUserToDevice(context, user);

                        // On success the message is the user token, not text for display.
                        message = response.getUsertoken();

                    } else {
                        message = response.getResultmessage();
                    }

                    results = new Pair<>(resultCode, message);

                } else {
                    results = new Pair<>(0, context.getResources().getString(R.string.general_error));
                }
            }
        }

        // Every path ends in the shared helper, so callers always read the same two Bundle keys.
        return toResultBundle(results);
    }
}
