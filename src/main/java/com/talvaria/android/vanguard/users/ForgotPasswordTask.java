/*
 * Sends a forgotten-password request for a login and email to the server in the background and
 * returns the outcome through a result receiver. doInBackground fills the request with the client
 * id, device id, login, email and, only when it is positive, the app id. It serialises the request
 * with Gson and posts it to "/user/forgotpassword" when a connection is possible. The reply
 * becomes an (int code, message) pair, and onPostExecute sends it under code 1379758, which
 * UserSessionManager routes to its forgot-password success or failure callbacks.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.ForgotPasswordRequest;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * Sends a forgotten password request for the user to the server
 */
class ForgotPasswordTask extends TaskRunner<Void, Void, Pair<Integer, String>> {

    /**
     * Weakly held application context. The login and email fields are copied into the request just
     * as they were passed in.
     */
    private final WeakReference<Context> contextRef;
    private final TalvariaResultReceiver resultReceiver;
    private final String login;
    private final String email;

    public ForgotPasswordTask(Context context, TalvariaResultReceiver aReceiver, String aLogin, String aEmail) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.resultReceiver = aReceiver;
        login = aLogin;
        email = aEmail;
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... voids) {

        ForgotPasswordRequest req = new ForgotPasswordRequest();
        int clientId = SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.CLIENT_ID);
        req.setClientid(clientId);
        req.setDeviceid(DeviceUtils.getDeviceID(contextRef.get()));
        req.setLogin(login);
        req.setEmail(email);

        int appId = SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.APP_ID);
        // An app id of 0 or less is left off the request, so a missing setting does not send a
        // zero.
        if (appId > 0) {
            req.setAppid(appId);
        }

        Gson gson = new Gson();

        String jsonString = gson.toJson(req);

        if (!StringUtils.isNullOrWhiteSpace(jsonString)) {
            boolean isHttpConnectionPossible = HTTPUtils.isHTTPConnectionPossible(contextRef.get(), SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get()));
            if (isHttpConnectionPossible) {
                String url = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/forgotpassword";
                // Same call shape as the deactivate request, except that the final flag is false.
                HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(contextRef.get(), url, false, false, jsonString, false);

                boolean proceed = false;

                // Unlike the deactivate task, an exception or a non-200 status returns the general
                // error at once, with code 0. A null result leaves proceed false and reaches the
                // same general error further down.
                if (httpResult != null) {
                    if (httpResult.getException() != null) {
                        return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
                    } else {
                        if (httpResult.getStatusCode() == 200) { //move this to a ENum to be shared
                            proceed = true;
                        } else {
                            return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
                        }
                    }
                }

                if (proceed) {
                    String responseString = StringUtils.convertStreamToString(contextRef.get(), httpResult.getStream(), "UTF-8");
                    //Log Server Comms
                    HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), responseString);

                    // An empty body gives null from Gson and is reported as the general error with
                    // code 0.
                    GenericResponse srvResp = gson.fromJson(responseString, GenericResponse.class);
                    if (srvResp == null)
                        return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));

                    // The server's code and message are passed on unchanged. The receiver counts a
                    // code of 1 as success, and any other value, including 0, as failure.
                    return new Pair<>(srvResp.getResultcode(), srvResp.getResultmessage());
                } else {
                    return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
                }
            } else {
                // 98304 with the no-connection string is returned both here and for a blank
                // request body, so both cases look the same to the receiver.
                return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
            }
        } else {
            return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Nothing is sent once the context is gone or when no receiver was supplied.
        if (contextRef.get() != null) {
            if (resultReceiver != null) {
                //Return result
                Bundle output = new Bundle();
                output.putInt("result_type_key", result.first);
                output.putString("result_message_key", result.second);

                // 1379758 is the code UserSessionManager.onReceiveResult handles as a
                // forgot-password outcome.
                resultReceiver.send(1379758, output);
            }
        }
    }
}
