/*
 * Deactivates the current device's user on the server in the background and reports the outcome to
 * a result receiver. doInBackground builds a request holding the configured client id and this
 * device's id and serialises it with Gson. If a connection is possible, it posts the request to
 * the service base URL plus "/user/deactivate" and turns the reply into an (int code, message)
 * pair. onPostExecute puts that pair into a Bundle and sends it under code 1005515.
 * UserSessionManager treats that code as a deactivation result and counts a code of 1 as success.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.content.res.Resources;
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
import com.talvaria.android.vanguard.webservicepojo.GenericRequest;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.lang.ref.WeakReference;

/**
 * De-activates the user on the server
 */
class DeactivateUserTask extends TaskRunner<Void, Void, Pair<Integer, String>> {

    /**
     * Holds the application context weakly, so the task does not keep it alive. Every step reads
     * the context through get().
     */
    private final WeakReference<Context> contextRef;
    private final TalvariaResultReceiver resultReceiver;
    private static final String LOG_TAG = "a";


    /**
     * Stores the application context rather than the caller's context, so an Activity passed in is
     * not the one referenced.
     */
    public DeactivateUserTask(Context context, TalvariaResultReceiver aReceiver) {
        this.resultReceiver = aReceiver;
        contextRef = new WeakReference<>(context.getApplicationContext());
    }


    /**
     * Every path returns a pair. The server's result code and message are passed on as they come;
     * 0 with the general error string means a transport or parse failure; 98304 with the
     * no-connection string means no request was sent.
     */
    @Override
    protected Pair<Integer, String> doInBackground(Void... voids) {

        ExternalLogger.d(contextRef.get(), LOG_TAG, "AsyncTaskDeactivateUser started");

        GenericRequest req = new GenericRequest();
        int clientId = SdkSettingUtil.getIntegerSetting(contextRef.get(), SdkSetting.CLIENT_ID);
        req.setClientid(clientId);
        req.setDeviceid(DeviceUtils.getDeviceID(contextRef.get()));

        Gson gson = new Gson();

        String jsonString = gson.toJson(req);

        ExternalLogger.d(contextRef.get(), LOG_TAG, "jsonString:" + jsonString);

        // A blank JSON string skips the request and falls through to the same 98304 result used
        // when there is no connection.
        if (!StringUtils.isNullOrWhiteSpace(jsonString)) {
            // The connection check takes the journey-upload Wi-Fi-only setting, so with that
            // setting on, a mobile-only connection takes the no-connection path.
            boolean isHttpConnectionPossible = HTTPUtils.isHTTPConnectionPossible(contextRef.get(), SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get()));
            if (isHttpConnectionPossible) {
                String url = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/deactivate";
                HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(contextRef.get(), url, false, false, jsonString, true);

                // Set only when the result has no exception and its status is 200. A null result,
                // an exception or any other status all lead to the general-error pair below.
                boolean proceed = false;

                if (httpResult != null) {
                    if (httpResult.getException() != null) {

                        ExternalLogger.v(contextRef.get(), LOG_TAG, "httpResult failure");
                    } else {
                        if (httpResult.getStatusCode() == 200) { //move this to a ENum to be shared
                            proceed = true;
                        } else {

                            ExternalLogger.v(contextRef.get(), LOG_TAG, "HttpURLConnection failure");
                        }
                    }
                } else {

                    ExternalLogger.v(contextRef.get(), LOG_TAG, "httpResult failure");
                }

                if (proceed) {
                    // httpResult is known to be non-null here, because proceed is only set inside
                    // the non-null branch.
                    String responseString = StringUtils.convertStreamToString(contextRef.get(), httpResult.getStream(), "UTF-8");
                    //Log Server Comms
                    HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), responseString);

                    ExternalLogger.d(contextRef.get(), LOG_TAG, "resultString:" + responseString);

                    // Gson returns null for an empty body, and that case gets the general error
                    // with code 0.
                    GenericResponse srvResp = gson.fromJson(responseString, GenericResponse.class);
                    if (srvResp == null)
                        return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));

                    int resultCode = srvResp.getResultcode();

                    // Both branches return the server's own code and message. The split only
                    // chooses which line is logged, and 1 is the code UserSessionManager counts as
                    // success.
                    if (resultCode == 1) {

                        ExternalLogger.v(contextRef.get(), LOG_TAG, "SUCCESS");

                        return new Pair<>(srvResp.getResultcode(), srvResp.getResultmessage());
                    } else {

                        ExternalLogger.v(contextRef.get(), LOG_TAG, "failure");

                        return new Pair<>(srvResp.getResultcode(), srvResp.getResultmessage());
                    }
                } else {

                    Resources resources = contextRef.get().getResources();
                    ExternalLogger.v(contextRef.get(), LOG_TAG, resources.getString(R.string.general_error));

                    return new Pair<>(0, contextRef.get().getResources().getString(R.string.general_error));
                }
            } else {

                ExternalLogger.v(contextRef.get(), LOG_TAG, "no internet");

                return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
            }
        } else {

            ExternalLogger.v(contextRef.get(), LOG_TAG, "no internet");

            return new Pair<>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
        }
    }

    /**
     * Sends nothing once the application context has been collected or when no receiver was given.
     */
    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        if (contextRef.get() != null) {
            if (resultReceiver != null) {
                //Return result
                Bundle output = new Bundle();
                // The keys match the ones UserSessionManager.onReceiveResult reads, where
                // "result_type_key" picks success or failure.
                output.putInt("result_type_key", result.first);
                output.putString("result_message_key", result.second);

                resultReceiver.send(1005515, output);
            }
        }
    }
}
