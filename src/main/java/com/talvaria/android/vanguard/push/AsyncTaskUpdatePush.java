/*
 * Registers the device's current push token with the backend and records success locally.
 * updatePush collects the push token and, unless OAuth2 is enabled, the active user token, then
 * serialises them with the configured token type into JSON. When a connection is allowed, it posts
 * that JSON to the service's /user/updatepush endpoint. A response with resultcode 1 updates the
 * local devices provider, and every outcome comes back as a pair of a status code and a message.
 * doInBackground runs the same method on the TaskRunner worker, while onPostExecute ignores the
 * pair, so only direct callers of updatePush see the result.
 */
package com.talvaria.android.vanguard.push;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderDevices;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.vanguard.webservicepojo.UpdatePushRequest;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class AsyncTaskUpdatePush extends TaskRunner<Void, Void, Pair<Integer, String>> {

    /**
     * Holds the application context weakly and dereferences it again at every step.
     */
    private final WeakReference<Context> contextRef;

    public AsyncTaskUpdatePush(Context context) {
        // Converting to the application context means a passed activity is never the object
        // referenced.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public Pair<Integer, String> updatePush() {
        ExternalLogger.i(contextRef.get(), "AsyncTaskUpdatePush started");

        final UpdatePushRequest updatePushRequest = new UpdatePushRequest();
        final String gcmToken = DeviceUtils.getGCMToken(contextRef.get());

        // With OAuth2 enabled, the request carries no user token. Otherwise a blank user token
        // stops the method before any network work.
        final boolean isOAuth2Enable = UserUtils.isOAuth2Enable(contextRef.get());
        if (!isOAuth2Enable) {
            final String usertoken = UserUtils.getActiveUserToken(contextRef.get());
            if (StringUtils.isNullOrWhiteSpace(usertoken)) {
                ExternalLogger.w(contextRef.get(), "AsyncTaskUpdatePush invalid input params");
                return new Pair<>(0, "AsyncTaskUpdatePush invalid input params");
            }

            updatePushRequest.setUsertoken(usertoken);
        }

        // The push token is checked after the user token, so a missing user token is reported
        // first. Both failures return code 0 with the same message text.
        if (StringUtils.isNullOrWhiteSpace(gcmToken)) {
            ExternalLogger.w(contextRef.get(), "AsyncTaskUpdatePush invalid pushtoken");
            return new Pair<>(0, "AsyncTaskUpdatePush invalid input params");
        }

        updatePushRequest.setPushtoken(gcmToken);
        updatePushRequest.setPushTokenType(SdkSettingUtil.getStringSetting(contextRef.get(), SdkSetting.PUSH_TOKEN_TYPE));
        final Gson gson = new Gson();
        final String updatePushRequestJson = gson.toJson(updatePushRequest);

        // Both flags stay false and are passed straight to processJSONRequest alongside the JSON
        // body.
        final boolean isDeviceEncryptionOn = false;
        final boolean isDeviceEncoded = false;

        // The connectivity check follows the journey-upload Wi-Fi-only setting. Failing it, or
        // producing an empty body, returns 98304 with the no-connection string instead of the 0
        // used for other failures.
        if (StringUtils.isNullOrWhiteSpace(updatePushRequestJson) || !HTTPUtils.isHTTPConnectionPossible(contextRef.get(), SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get())))
            // no request body or no usable connection
            return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));

        // The path is appended to the base URL; for example, a base ending in /api gives
        // /api/user/updatepush.
        final String requestURL = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/" + "updatepush";

        final HTTPRequestResult httpRequestResult = HTTPUtils.processJSONRequest(contextRef.get(), requestURL, isDeviceEncryptionOn, isDeviceEncoded, updatePushRequestJson, true);
        // A null result, a transport exception or any status other than 200 all end in code 0 with
        // the generic error string, and the body is never read in those cases.
        if (httpRequestResult == null || httpRequestResult.getException() != null || httpRequestResult.getStatusCode() != HttpURLConnection.HTTP_OK)
            return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));

        // The body is decoded as UTF-8 and sent to the configured HTTP logger before the blank
        // check and the parse.
        String response = StringUtils.convertStreamToString(contextRef.get(), httpRequestResult.getStream(), "UTF-8");

        HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), response);

        if (StringUtils.isNullOrWhiteSpace(response))
            return new Pair<>(0, "Empty response for update/push - Returning");

        GenericResponse genericResponse;
        // Malformed JSON is caught and treated like a null parse, so both end in the generic
        // error.
        try {
            genericResponse = gson.fromJson(response, GenericResponse.class);
        } catch (JsonParseException e) {
            genericResponse = null;
        }
        if (genericResponse == null)
            return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));

        // Only resultcode 1 counts as success; any other value returns 0 with the server's
        // resultmessage.
        if (genericResponse.getResultcode() == 1) {
            final ContentValues values = new ContentValues();

            // Column i is set to 1 and column h to 1 or 0 from the DeviceUtils check. The update
            // passes no selection or arguments, so it applies to whatever the update URI
            // addresses.
            final boolean passCanary = DeviceUtils.deviceUpdatedWithVulcan(contextRef.get());
            values.put("i", 1);
            values.put("h", passCanary ? 1 : 0);

            contextRef.get().getContentResolver().update(ProviderDevices.getDevicesUpdateLocal(contextRef.get()), values, null, null);

            ExternalLogger.i(contextRef.get(), "AsyncTaskUpdatePush success");

            // A successful pair carries a null message, so callers should not assume the second
            // element is set.
            return new Pair<>(1, null);
        }

        ExternalLogger.i(contextRef.get(), "AsyncTaskUpdatePush failed");

        return new Pair<>(0, genericResponse.getResultmessage());
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... params) {
        return updatePush();
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
    }
}
