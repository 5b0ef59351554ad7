/*
 * Sends one HTTP request per call over HttpURLConnection and returns an HTTPRequestResult. The
 * public entry points choose the method, content type and body, and hand a fresh header map to
 * process. process adds the defaults and authorization from addDefaultHeaders, writes the body,
 * and buffers the whole response so it can be read after the connection is closed.
 * getAuthenticator picks bearer or basic credentials by the OAuth2 flag, and
 * isHTTPConnectionPossible lets callers skip a request when no network is up.
 */
package com.talvaria.android.vanguard.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpPostRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.talvaria.android.vanguard.VANGUARD;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.users.AccessTokenManager;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.users.WrongThreadException;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPAuthenticator;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP requests to the service, with the same default headers and authorization as RestApi.
 * A result always comes back: the status, headers and body, or the exception that stopped the
 * request. Bodies are sent as given: no call site turns encryption on, and encoding only for GETs,
 * which have no body.
 */
public class HTTPUtils {

    private static final String LOG_TAG = HTTPUtils.class.getSimpleName();

    public static HTTPRequestResult processJSONRequest(Context context, String url, boolean isDeviceEncryptionOn, boolean isDeviceEncoded, String json, boolean authenticate) {
        // The wrapped request adds no headers here, as its header map is empty.
        return processJSONRequest(context, url, isDeviceEncryptionOn, isDeviceEncoded, json, new VGDHttpPostRequest(url, new HashMap<String, String>(0), null), authenticate);
    }

    /**
     * POSTs the JSON with the headers of the given request added.
     */
    public static HTTPRequestResult processJSONRequest(Context context, String url, boolean isDeviceEncryptionOn, boolean isDeviceEncoded, String json, VGDHttpPostRequest request, boolean authenticate) {
        // Copied so the caller's map is not changed when defaults and authorization are added; the
        // "Content-Type" check is an exact-key match, so a header named "content-type" would not
        // stop the default from being added.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        if (!headers.containsKey("Content-Type"))
            headers.put("Content-Type", "application/json; charset=UTF-8");
        return process(context, "POST", url, headers, json.getBytes(StandardCharsets.UTF_8), authenticate);
    }

    /**
     * POSTs the fields form-urlencoded, without authorization.
     */
    public static HTTPRequestResult processPOSTRequest(Context context, String url, HashMap<String, String> postFields, HashMap<String, String> headers, boolean isDeviceEncryptionOn, boolean isDeviceEncoded) {
        Map<String, String> allHeaders = new HashMap<>(headers);
        if (!allHeaders.containsKey("Content-Type"))
            allHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // authenticate is false, so no Authorization header is added unless the caller puts one in
        // headers.
        return process(context, "POST", url, allHeaders, RestApi.formatAsUrlEncodedString(postFields).getBytes(StandardCharsets.UTF_8), false);
    }

    public static HTTPRequestResult processGETRequest(Context context, String url, boolean isDeviceEncryptionOn, boolean authenticate) {
        return processGETRequest(context, url, isDeviceEncryptionOn, false, authenticate);
    }

    public static HTTPRequestResult processGETRequest(Context context, String url, boolean isDeviceEncryptionOn, boolean isDeviceEncoded, boolean authenticate) {
        // A null body means process never opens the output stream, so the request goes out as a
        // plain GET.
        return process(context, "GET", url, new HashMap<String, String>(0), null, authenticate);
    }

    private static HTTPRequestResult process(Context context, String method, String url, Map<String, String> headers, byte[] body, boolean authenticate) {
        HTTPRequestResult result = new HTTPRequestResult();
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, which lands in the
            // catch and is stored in the result.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The same constant limits both connecting and each read.
            connection.setConnectTimeout(VGDHttpRequest.DEFAULT_TIMEOUT_SOCKET);
            connection.setReadTimeout(VGDHttpRequest.DEFAULT_TIMEOUT_SOCKET);
            addDefaultHeaders(context, headers, authenticate);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                // setDoOutput must be set before getOutputStream; otherwise HttpURLConnection
                // refuses to provide the stream.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            result.setStatusCode(connection.getResponseCode());
            // getResponseCode is cached after the first call. Below 400 the body is read from
            // getInputStream, otherwise from getErrorStream, which may be null and then gives an
            // empty body; a 404, for example, reads the error stream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The body is copied into memory because the connection is disconnected in the finally
            // before the caller reads the stream.
            result.setStream(new ByteArrayInputStream(in == null ? new byte[0] : IOUtils.toByteArray(in)));
            Map<String, String> responseHeaders = new HashMap<>(0);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped; for repeated headers
                // only the first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty())
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
            }
            result.setHeaders(responseHeaders);
        } catch (IOException | RuntimeException e) {
            ExternalLogger.ex(context, LOG_TAG, e);
            result.setException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * The defaults of RestApi; a header the caller supplies is kept.
     */
    private static void addDefaultHeaders(Context context, Map<String, String> headers, boolean authenticate) {
        putIfAbsent(headers, "X-Api-Key", SdkSettingUtil.getStringSetting(context, SdkSetting.API_KEY));
        putIfAbsent(headers, "X-API-Service-Version", "1.0");
        putIfAbsent(headers, "X-API-Version", "1.0");
        putIfAbsent(headers, "User-Agent", getCustomUserAgent(context));
        // An Authorization header from the caller wins; with no credentials (a null authenticator)
        // the request goes out without one.
        if (authenticate && !headers.containsKey("Authorization")) {
            HTTPAuthenticator authenticator = getAuthenticator(context);
            if (authenticator != null) {
                if (UserUtils.isOAuth2Enable(context)) {
                    headers.put("Authorization", "Bearer " + authenticator.getAccessToken());
                } else {
                    // The user name and password are joined with ":" and Base64-encoded with
                    // NO_WRAP so no line break ends up in the header; getBytes uses the platform
                    // default charset.
                    headers.put("Authorization", "Basic " + Base64.encodeToString((authenticator.getUserName() + ":" + authenticator.getPassword()).getBytes(), Base64.NO_WRAP));
                }
            }
        }
    }

    private static void putIfAbsent(Map<String, String> headers, String name, String value) {
        if (!headers.containsKey(name))
            headers.put(name, value);
    }

    /**
     * The credentials of the active user: with OAuth2 a valid access token (refreshed when it has
     * expired, so this must not run on the main thread), otherwise user token and access GUID.
     * Null when there are none.
     */
    public static HTTPAuthenticator getAuthenticator(Context context) {
        if (UserUtils.isOAuth2Enable(context)) {
            try {
                // A WrongThreadException from getValidToken is logged and yields null, as does a
                // blank token, so an authenticated request then goes out without Authorization.
                String accessToken = AccessTokenManager.getValidToken(context);
                return StringUtils.isNullOrWhiteSpace(accessToken) ? null : new HTTPAuthenticator(accessToken);
            } catch (WrongThreadException e) {
                ExternalLogger.ex(context, LOG_TAG, e);
                return null;
            }
        }
        VGDAuthData auth = UserUtils.getAuth(context, -1);
        return StringUtils.isNullOrWhiteSpace(auth.getUserToken()) ? null : new HTTPAuthenticator(auth.getUserToken(), auth.getAccessGuid());
    }

    /**
     * "<package>/<version name> Vanguard/<library version> (Android <release>; <manufacturer> <model>)"
     */
    public static String getCustomUserAgent(Context context) {
        String versionName;
        try {
            // A missing package entry falls back to "unknown" rather than failing the request.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
        }
        return String.format("%s/%s Vanguard/%s (Android %s; %s %s)", context.getPackageName(), versionName, VANGUARD.libVersion(), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Whether a network with internet access is up; with wifiOnly it must be Wi-Fi.
     */
    public static boolean isHTTPConnectionPossible(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the capabilities are null, and the method returns false.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // For example, a mobile network with internet gives true when wifiOnly is false and false
        // when it is true.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (!wifiOnly || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    }

    public static String convertStreamToString(InputStream stream) throws IOException {
        // Reads the stream to its end as UTF-8; closing it is left to the caller.
        return IOUtils.toString(stream, StandardCharsets.UTF_8);
    }
}
