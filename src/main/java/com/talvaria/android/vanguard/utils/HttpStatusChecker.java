package com.talvaria.android.vanguard.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Reacts to service answers: a result code equal to the USER_DEACTIVATE_CODE setting deactivates
 * the active user on this device.
 */
public class HttpStatusChecker {

    private static final String LOG_TAG = HttpStatusChecker.class.getSimpleName();
    private final Context context;

    public HttpStatusChecker(Context context) {
        // Only the application context is held, so a checker kept past an activity does not retain
        // it.
        this.context = context.getApplicationContext();
    }

    /**
     * Logs a failed request; if its body is a service reply whose result code asks for it, the
     * user is deactivated. The headers are not read.
     */
    public void handleBadStatusCode(int statusCode, Header[] headers, byte[] body, String charset) {
        handleBadStatusCode(statusCode, body, charset);
    }

    public void handleBadStatusCode(int statusCode, Map<String, String> headers, byte[] body, String charset) {
        handleBadStatusCode(statusCode, body, charset);
    }

    private void handleBadStatusCode(int statusCode, byte[] body, String charset) {
        // A null body becomes empty text, which Gson parses to a null response, so nothing is
        // deactivated.
        String content = body == null ? "" : new String(body, Charset.forName(charset));
        ExternalLogger.w(context, LOG_TAG, "HTTP status " + statusCode + ": " + content);
        try {
            // Text that is not JSON of this shape throws JsonSyntaxException and is ignored below;
            // a missing resultcode reads as 0.
            GenericResponse response = new Gson().fromJson(content, GenericResponse.class);
            if (response != null && shouldDeactivateUser(response.getResultcode()))
                logoutUser(response.getResultcode());
        } catch (JsonSyntaxException e) {
            // not a service reply
        }
    }

    public boolean shouldDeactivateUser(int resultCode) {
        Integer deactivateCode = SdkSettingUtil.getIntegerSetting(context, SdkSetting.USER_DEACTIVATE_CODE);
        // With no configured code, no result code deactivates the user; the Integer is unboxed
        // only after the null check.
        return deactivateCode != null && deactivateCode == resultCode;
    }

    public void logoutUser(int resultCode) {
        ExternalLogger.w(context, LOG_TAG, "Result code " + resultCode + " deactivates the user");
        // Deactivates whichever user is active when the reply is handled, not necessarily the one
        // who made the request.
        UserDeactivator.deactivateUser(context, UserUtils.getActiveUserId(context));
    }
}
