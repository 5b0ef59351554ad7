/*
 * Pulls this device's settings from the service as queued background work and applies them.
 * updateSettings(Context) enqueues the job. doServiceWork then checks the disable flag and
 * connectivity, and POSTs a GetSettingsRequest built from stored settings. Only on HTTP 200 with
 * resultcode 1 does it hand the "settings" object to updateSettings(Context, JSONObject), which
 * stores the values and then sends the local broadcast.
 */
package com.talvaria.android.vanguard.settings;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.telematics.vanguard.sdk.VGDSettingsManager;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.webservicepojo.GetSettingsRequest;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the settings that the server holds for this device, stores them and tells the app that
 * settings were updated.
 */
public class ServiceUpdateSettings extends JobIntentServiceBase {

    private static final String LOG_TAG = ServiceUpdateSettings.class.getSimpleName();

    public static void updateSettings(Context context) {
        // The intent carries no extras; doServiceWork reads everything it needs from stored
        // settings and device state.
        enqueueWork(context, new Intent(), ServiceUpdateSettings.class);
    }

    /**
     * Stores the given settings through the SDK settings manager, keyed by their stored name or
     * their SdkSetting name (unknown keys are skipped), then sends the "settings updated" broadcast.
     */
    public static void updateSettings(Context context, JSONObject settings) {
        SettingsValues values = new SettingsValues();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            SdkSetting setting = SdkSetting.fromString(key);
            if (setting != null) {
                // opt keeps the raw JSON value, which may be a String, a number, a boolean or
                // JSONObject.NULL; no conversion happens here.
                values.put(setting, settings.opt(key));
            } else {
                ExternalLogger.w(context, LOG_TAG, "Unknown setting " + key);
            }
        }
        // Storing comes before the broadcast, so a receiver that reads settings on
        // "settings_updated" sees the new values.
        new VGDSettingsManager(context).updateSettings(context, values);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvaria.android.vanguard.settings_updated"));
    }

    @Override
    protected boolean doServiceWork(ResultReceiver resultReceiver, Intent intent) {
        // With updates disabled the method returns true, as for a success, without touching the
        // network.
        if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.disableSettingsUpdates)) {
            ExternalLogger.v(this, LOG_TAG, "Settings updates are disabled");
            return true;
        }
        // Without a network that has internet access, the method returns false and no request is
        // attempted.
        if (!HTTPUtils.isHTTPConnectionPossible(this, false)) {
            return false;
        }

        GetSettingsRequest request = new GetSettingsRequest();
        request.setClientid(SdkSettingUtil.getIntegerSetting(this, SdkSetting.CLIENT_ID));
        request.setDeviceid(DeviceUtils.getDeviceID(this));
        request.setTimestamp(SdkSettingUtil.getStringSetting(this, SdkSetting.SETTINGS_SYNC_TIMESTAMP));
        // With OAuth2 the user token is left out, and the request is authenticated by the bearer
        // header that processJSONRequest adds because authenticate is true.
        if (!UserUtils.isOAuth2Enable(this))
            request.setUsertoken(UserUtils.getActiveUserToken(this));

        String requestURL = SettingsUtils.getServiceBaseUrl(this) + "/devices/current/settings";
        HTTPRequestResult result = HTTPUtils.processJSONRequest(this, requestURL, false, false, new Gson().toJson(request), true);
        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (result == null || result.getException() != null || result.getStatusCode() != HttpURLConnection.HTTP_OK) {
            ExternalLogger.w(this, LOG_TAG, "Settings request failed");
            return false;
        }

        String response = StringUtils.convertStreamToString(this, result.getStream(), "UTF-8");
        HTTPLogger.logResult(this, SettingsUtils.getHttpLogger(this), response);
        try {
            // The settings object carries the server's "timestamp" too, which is stored as
            // SETTINGS_SYNC_TIMESTAMP and sent with the next request.
            JSONObject answer = new JSONObject(response);
            // optInt yields 0 for a missing or non-numeric resultcode, so an answer without one is
            // rejected.
            if (answer.optInt("resultcode") != 1) {
                ExternalLogger.w(this, LOG_TAG, "Settings not updated: " + answer.optString("resultmessage"));
                return false;
            }
            // getJSONObject throws JSONException when "settings" is missing or not an object,
            // which ends in the catch below and returns false.
            updateSettings(this, answer.getJSONObject("settings"));
            return true;
        } catch (JSONException e) {
            ExternalLogger.ex(this, LOG_TAG, "Invalid settings answer", e);
            return false;
        }
    }
}
