/*
 * Dispatches on the host of the launching intent's data URI. One host expects the path segments
 * jwt and an encoded token, and another host only starts a fetch of settings from the server. The
 * token is URL-decoded, checked against the public key of the certificate asset, and its claims
 * are copied into a map for applyRemoteSettings. applyRemoteSettings writes each claim it knows
 * through SettingsUtils or SdkSettingUtil, shows and logs each step, then deactivates other users,
 * marks a first run and ends the process after relaunching the activity. An exception thrown
 * before applyRemoteSettings starts leaves every setting unchanged and only shows and logs the
 * message.
 */
package com.talvaria.android.vanguard.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.ThreadSafeToast;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies settings passed to the app through a deep link. It looks for a JSON Web Token in the intent data,
 * verifies it against the bundled public certificate and applies the settings found in the token,
 * then restarts the application.
 */
public class SchemaConfigureSettings {
    /**
     * The tag is the simple class name, used for every log entry this class writes.
     */
    private final String logTag = SchemaConfigureSettings.class.getSimpleName();

    /**
     * Each message goes both to a long toast and to the debug log under the same tag.
     */
    private void showAndLog(Context context, String text) {
        ThreadSafeToast.toast(context, text, Toast.LENGTH_LONG);
        ExternalLogger.d(context, logTag, text);
    }

    /**
     * Check intent for a JWT that might exist and apply the values found. These values are then used as needed. Restart the app when a JWT is found.
     */
    public static void check(Activity context) {
        // All the work happens in the constructor, and the created object is not kept.
        new SchemaConfigureSettings(context);
    }

    private SchemaConfigureSettings(Activity context) {
        // An intent without data does nothing.
        Uri data = context.getIntent().getData();
        if (data != null) {
            List<String> params = data.getPathSegments();
            String host = data.getHost();

            // For a URI whose host matches app_schema_param_change and whose path is /jwt/<token>,
            // params is ["jwt", "<token>"]. Any other first segment is ignored.
            if (host.equals(context.getString(R.string.app_schema_param_change))) {
                if (params.get(0).equals("jwt")) {
                    try {
                        CertificateFactory fact = CertificateFactory.getInstance("X.509");
                        // The X.509 certificate is read from the DER asset on every call, and only
                        // its public key is used.
                        Certificate certificate = fact.generateCertificate(context.getAssets().open("jwt_public_certificate.der"));
                        PublicKey publicKey = certificate.getPublicKey();

                        // With a signing key set, parseClaimsJws throws for a token that is
                        // malformed, unsigned, signed with another key or expired. Each of these
                        // cases reaches the catch below.
                        JwtParser parser = Jwts.parser().setSigningKey(publicKey);

                        // The second path segment is decoded again as UTF-8 with URLDecoder before
                        // it is parsed.
                        String token = URLDecoder.decode(params.get(1), "UTF-8");
                        Jwt<?, ?> jwt = parser.parseClaimsJws(token);

                        // The claims body is treated as a String-to-Object map and copied into a
                        // HashMap. Claim values keep their JSON types, for example Boolean for the
                        // two flag claims.
                        applyRemoteSettings(context, new HashMap<>((Map<String, Object>) jwt.getBody()));
                    } catch (Exception e) {
                        // The message includes the exception text, so the toast shows why the
                        // token was rejected.
                        String value = "Could not switch Urls. JWT was invalid! " + e.getMessage();
                        showAndLog(context, value);
                        ExternalLogger.e(context, logTag, value);
                    }
                }
            } else if (host.equals(context.getString(R.string.app_schema_param_getsettings))) {
                // This branch only starts the server fetch and shows a toast. It does not restart
                // the app.
                ServiceUpdateSettings.updateSettings(context);

                String value = "Fetching settings from server";
                showAndLog(context, value);
            }
        }
    }

    /**
     * applyRemoteSettings - Apply settings passed via JWT
     */
    private void applyRemoteSettings(Activity context, HashMap<String, Object> settings) {

        // set that URL has been configured via deep link
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        // commit writes synchronously, so the flag is on disk before Runtime.exit ends the process
        // at the end of this method.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CUSTOM_URL_ENABLE", true);
        editor.commit();

        boolean success;

        String value;
        // success is reassigned by every block. Only the settings block below reads it. A claim
        // that is present but not of the cast type throws ClassCastException, which stops the
        // later keys and the restart and reaches the catch in the constructor.
        if (success = settings.containsKey("openDashboardURL")) {
            SettingsUtils.setOpenDashboardURL(context, (String)settings.get("openDashboardURL"));
            value = String.format("Applied %s:%s.", "openDashboardURL", settings.get("openDashboardURL"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("webserviceUrl")) {
            SettingsUtils.setServiceBaseUrl(context, (String)settings.get("webserviceUrl"));
            value = String.format("Applied %s:%s.", "webserviceUrl", settings.get("webserviceUrl"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("authServiceUrl")) {
            SettingsUtils.setAuthenticationURL(context, (String)settings.get("authServiceUrl"));
            value = String.format("Applied %s:%s.", "authServiceUrl", settings.get("authServiceUrl"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("authenticateDashboardURL")) {
            SettingsUtils.setDashboardAuthenticationURL(context, (String)settings.get("authenticateDashboardURL"));
            value = String.format("Applied %s:%s.", "authenticateDashboardURL", settings.get("authenticateDashboardURL"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("envName")) {
            SettingsUtils.setEnvironmentName(context, (String)settings.get("envName"));
            value = String.format("Applied %s:%s.", "envName", settings.get("envName"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("canSideLoad")) {
            // The flag is inverted. canSideLoad true turns app verification off, and false turns
            // it on.
            SettingsUtils.setAppVerificationEnabled(context, !(Boolean)settings.get("canSideLoad"));
            value = String.format("Applied %s:%s.", "canSideLoad", settings.get("canSideLoad"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("canLogHttp")) {
            SettingsUtils.setLogHttpConversationEnabled(context, (Boolean)settings.get("canLogHttp"));
            value = String.format("Applied %s:%s.", "canLogHttp", settings.get("canLogHttp"));
            showAndLog(context, value);
        }
        if (success = settings.containsKey("sdkkey")) {
            // The claim value is passed as an Object without a cast.
            SdkSettingUtil.set(context, SdkSetting.API_KEY, settings.get("sdkkey"));
            // the api key itself is not shown or logged
            value = String.format("Applied %s.", "sdkkey");
            showAndLog(context, value);
        }
        // The settings claim must be a string that holds a JSON object. If it cannot be parsed,
        // success becomes false and the message reads "Failed settings:" followed by the raw
        // value.
        if (success = settings.containsKey("settings")) {
            try {
                JSONObject json = new JSONObject((String) settings.get("settings"));
                ServiceUpdateSettings.updateSettings(context, json);
            } catch (JSONException e) {
                success = false;
                ExternalLogger.ex(context, "Error loading settings", e);
            }
            value = String.format(success ? "Applied %s:%s." : "Failed %s:%s.", "settings", settings.get("settings"));
            showAndLog(context, value);
        }

        // deactivate the other users and mark the next start as a first run
        UserUtils.deactivateOtherUsers(context, 999);
        SettingsUtils.setIsFirstRun(context, true);

        // restart the activity in a fresh task and exit the process
        Intent mStartActivity = new Intent(context, context.getClass());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The order is finish, then start the new task, then exit(0). Code that follows check() in
        // the caller never runs once a token has been applied.
        context.finish();
        context.startActivity(mStartActivity);
        Runtime.getRuntime().exit(0);
    }
}
