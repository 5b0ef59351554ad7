/*
 * Gets OAuth tokens synchronously with the password grant and stores them through
 * UserUtils.setAuthTokens. performOAuthLogin posts form fields with the login, password, device
 * id, the DRV scope and, when configured, the client id to the authentication URL's token path,
 * asking for JSON. A 200 status stores the response body as the tokens and reports code 1 with
 * "Success"; any other status is reported as the code itself, with "HTTP Error". RegisterUserTask
 * treats any code other than 1 as a failed login.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.HashMap;

class OAuthLoginTask extends BaseUserTask {
    /**
     * Stored as passed in; unlike the other user tasks, it is not switched to the application
     * context.
     */
    private final Context context;
    private final String login;
    private final String password;

    OAuthLoginTask(Context context, String login, String password) {
        this.context = context;
        this.login = login;
        this.password = password;
    }

    public Bundle performOAuthLogin() {
        Pair<Integer, String> results;

        // With no connection, the result is code 98304 and no request is made.
        if (!HTTPUtils.isHTTPConnectionPossible(context, false)) {
            results = new Pair<>(98304,
                    context.getResources().getString(R.string.no_internet_connection));

        } else {
            String URL = SettingsUtils.getAuthenticationURL(context) + "/token";

            // Form fields for the password grant, sent as a POST body rather than JSON.
            HashMap<String, String> postFields = new HashMap<>(0);
            postFields.put("grant_type", "password");
            postFields.put("username", login);

            // client_id is added only when the integer setting exists; its value is read as a
            // string for the form.
            if (SdkSettingUtil.getIntegerSetting(context, SdkSetting.CLIENT_ID) != null) {
                postFields.put("client_id", SdkSettingUtil.getStringSetting(context, SdkSetting.CLIENT_ID));
            }

            postFields.put("password", password);
            postFields.put("device_id", DeviceUtils.getDeviceID(context));
            postFields.put("scope", "DRV");

            HashMap<String, String> headerFields = new HashMap<>(0);
            headerFields.put("accept", "application/json");

            HTTPRequestResult result = HTTPUtils.processPOSTRequest(context, URL, postFields, headerFields,
                    false, false);

            // When the result carries an exception, its status code and the exception's message
            // are returned as they are.
            if (result == null || result.getException() != null) {
                // A null result has no status code and reports the "HTTP Error" text.
                results = new Pair<>(result == null ? 0 : result.getStatusCode(),
                        result != null && result.getException() != null ? result.getException()
                        .getMessage() : "HTTP Error");
            } else {
                ExternalLogger.v(context, "AsyncTaskOauthUserLogin", "status code:" + result.getStatusCode());

                String response;
                int resultCode;
                if (result.getStatusCode() == 200) {
                    response = StringUtils.convertStreamToString(context, result.getStream(), "UTF-8");
                    HTTPLogger.logResult(context, SettingsUtils.getHttpLogger(context), response);
                    // The whole response body goes to setAuthTokens and is replaced by "Success"
                    // in the result, so callers never see the tokens.
                    UserUtils.setAuthTokens(context, response);
                    resultCode = 1;
                    response = "Success";

                } else {
                    // A non-200 status becomes the result code; for example, 401 gives code 401,
                    // which callers can tell apart from 1.
                    resultCode = result.getStatusCode();
                    response = "HTTP Error";
                }
                results = new Pair<>(resultCode, response);
            }
        }

        return toResultBundle(results);
    }
}
