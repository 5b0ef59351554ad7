/*
 * Sends two requests through VGDApiService and reports each result to an ICompleteListener as null
 * for success or a VGDError. adminLogin posts an OAuth2 client-credentials form signed with the
 * stored login and password of a user, stores the returned body as the auth tokens, then gets a
 * valid access token on a background task before it reports success. validateApiKey saves the
 * given key first, asks the service about it and stores the returned client number as the client
 * id setting. In both methods a transport error, a non-200 status, a missing response or a bad
 * body becomes a VGDError with code -1.
 */
package com.talvaria.android.vanguard.sdk;

import android.content.Context;
import android.util.Base64;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VGDApiService;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.ICompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDHttpCompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.users.AccessTokenManager;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.users.WrongThreadException;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkHelper {

    private static final String logTag = "SdkHelper";

    /**
     * The Basic credentials come from UserUtils.getAuth for userId, and the token is requested for
     * externalUserReference. Results come back asynchronously through the VGDApiService callback,
     * so the caller must not expect the tokens to be stored when this method returns.
     */
    public static void adminLogin(final Context context, final long userId, final String externalUserReference, final ICompleteListener listener) {
        final VGDAuthData auth = UserUtils.getAuth(context, userId);

        // The body is written in form-urlencoded style to match the Content-Type header below,
        // with the scope, the external reference and the grant type as three key=value pairs
        // joined by '&'.
        String body = "scope=DRV"
                + "&external_user_unique_reference_id=" + externalUserReference
                + "&grant_type=client_credentials";

        Map<String, String> headers = new HashMap<>(3);
        headers.put("accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The header value is Base64 of "login:password". For example, login "a" and password "b"
        // give "a:b", which encodes to "YTpi". NO_WRAP keeps line breaks out of the header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString((auth.getLogin() + ":" + auth.getPassword()).getBytes(), Base64.NO_WRAP));

        VGDHttpRequest request = new VGDHttpRequest(VGDHttpRequest.Method.POST, "oauth2/sdk/v1/token", headers, body.getBytes(), 30);
        new VGDApiService(context).sendRequest(request, new IVGDHttpCompleteListener() {
            @Override
            public void onComplete(VGDHttpResponse httpResponse, VGDError error) {
                // A transport error takes precedence. A response is only inspected when error is
                // null.
                if (error != null) {
                    listener.onComplete(error);
                } else if (httpResponse != null) {
                    if (httpResponse.getStatusCode() == 200) {
                        // The whole response body is stored unparsed as the token string. new
                        // String decodes it with the platform default charset.
                        String tokens = new String(httpResponse.getBody());
                        UserUtils.setAuthTokens(context, tokens);
                        // getValidToken runs in doInBackground, off the thread that later runs
                        // onPostExecute. If it throws WrongThreadException, the exception is
                        // logged and passed to the listener as a VGDError.
                        class GetValidTokenTask extends TaskRunner<Void, Void, Void> {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    AccessTokenManager.getValidToken(context);
                                } catch (WrongThreadException e) {
                                    ExternalLogger.ex(context, logTag, "Error getting real token", e);
                                    listener.onComplete(new VGDError(-1, "Error getting real token " + e.getMessage()));
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Runs after the background token lookup has finished, so the
                                // listener hears of success only after getValidToken has returned.
                                listener.onComplete(null);
                            }
                        }
                        new GetValidTokenTask().execute();
                    } else {
                        // For example, a 401 answer produces "Error 401 getting sdk refresh
                        // token".
                        listener.onComplete(new VGDError(-1, "Error " + httpResponse.getStatusCode() + " getting sdk refresh token"));
                    }
                } else {
                    // Covers the case where the callback delivers neither an error nor a response.
                    listener.onComplete(new VGDError(-1, "No error or response getting sdk refresh token"));
                }
            }
        });
    }

    /**
     * apiKey is written to the API_KEY setting before the request is sent, so it stays stored even
     * when the check fails. The GET to driver/apikey counts as valid only on status 200 with a
     * JSON body.
     */
    public static void validateApiKey(final Context context, String apiKey, final ICompleteListener listener) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.API_KEY, apiKey);

        Map<String, String> headers = new HashMap<>(3);
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("accept", "application/json");
        // The cache seconds setting is read as a string and placed into the header unchanged.
        String maxAcceptedCache = SdkSettingUtil.getStringSetting(context, SdkSetting.VGDOfflineCacheSeconds);
        // With a cache seconds setting of 3600 the header is "max-age=3600,max-stale=3600", which
        // allows a cached answer up to that age instead of a network call.
        headers.put("Cache-Control", String.format("max-age=%s,max-stale=%s", maxAcceptedCache, maxAcceptedCache));

        VGDHttpRequest request = new VGDHttpRequest(VGDHttpRequest.Method.GET, "driver/apikey", headers, null, 30);
        new VGDApiService(context).sendRequest(request, new IVGDHttpCompleteListener() {
            @Override
            public void onComplete(VGDHttpResponse httpResponse, VGDError error) {
                if (error != null) {
                    listener.onComplete(error);
                } else if (httpResponse != null) {
                    if (httpResponse.getStatusCode() == 200) {
                        String response = new String(httpResponse.getBody());
                        try {
                            JSONObject root = new JSONObject(response);
                            // In org.json, isNull is true both for a missing key and for a JSON
                            // null, so either case stores the literal text "null" as the client
                            // id.
                            if (root.isNull("clientNumber")) {
                                SdkSettingUtil.setStringSetting(context, SdkSetting.CLIENT_ID, "null");
                            } else {
                                String clientNumber = root.getString("clientNumber");
                                SdkSettingUtil.setStringSetting(context, SdkSetting.CLIENT_ID, clientNumber);
                            }
                            listener.onComplete(null);
                        } catch (JSONException e) {
                            // A body that is not a JSON object ends up here. The client id setting
                            // is left unchanged in that case.
                            ExternalLogger.ex(context, logTag, "Error parsing client number checking api key.", e);
                            listener.onComplete(new VGDError(-1, "Error parsing client number checking api key."));
                        }
                    } else {
                        // Any status other than 200 is reported with its code, for example "Error
                        // 404 checking api key".
                        listener.onComplete(new VGDError(-1, "Error " + httpResponse.getStatusCode() + " checking api key"));
                    }
                } else {
                    listener.onComplete(new VGDError(-1, "No error or response checking api key"));
                }
            }
        });
    }
}
