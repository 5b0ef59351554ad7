/*
 * Sends HTTP requests described by a VGDHttpRequest through one shared OkHttp client and wraps the
 * outcome in a VGDHttpTaskResult. The first call builds the client, with an optional logging
 * interceptor and an encrypted disk cache. Each later call derives a copy of it that uses the
 * request's timeout. Default API, version, user-agent and authorization headers go on before the
 * request's own headers, and a body is attached only for methods that require or permit one.
 * Responses with a 4xx status are passed to HttpStatusChecker before the result is returned, and
 * IO failures become error results.
 */
package com.talvaria.android.vanguard.utils;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDProgressListener;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpTaskResult;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDMultipartData;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPAuthenticator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Okhttp3Cache;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;
import okhttp3.logging.HttpLoggingInterceptor;

public class RestApi {

    private static final String logTag = RestApi.class.getSimpleName();
    /**
     * Shared by all calls and null until the first call builds it; each call derives its own copy
     * from it rather than changing it.
     */
    private static OkHttpClient httpClient = null;

    /**
     * Calls a url resource using the requests method, headers and post body.
     *
     * @param context     context
     * @param vgdHttpRequest request, url resource, method, headers and post body
     * @return result
     */
    public static VGDHttpTaskResult call(Context context, VGDHttpRequest vgdHttpRequest) {
        // Sends authorization headers and reports no progress.
        return call(context, vgdHttpRequest, true, null);
    }

    /**
     * Joins the entries in the map's iteration order as key=value pairs separated by '&', each
     * part URL-encoded as UTF-8. A null value writes the key alone with no '='. For example, a="x
     * y" followed by b=null gives "a=x+y&b", and an empty map gives "".
     */
    public static String formatAsUrlEncodedString(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        int paramCount = 0;
        for (String key : params.keySet()) {
            // The separator goes before every entry except the first.
            if (paramCount > 0) {
                stringBuilder.append('&');
            }
            try {
                stringBuilder.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()));
            } catch (UnsupportedEncodingException | IllegalCharsetNameException e) {
                // If encoding fails, the raw key is written unencoded; the value below falls back
                // the same way.
                stringBuilder.append(key);
            }
            if (params.get(key) != null) {
                stringBuilder.append('=');
                try {
                    stringBuilder.append(URLEncoder.encode(params.get(key), StandardCharsets.UTF_8.toString()));
                } catch (UnsupportedEncodingException | IllegalCharsetNameException e) {
                    stringBuilder.append(params.get(key));
                }
            }
            paramCount++;
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the shared client. The logging interceptor is attached only when
     * SettingsUtils.getHttpLogger returns non-null.
     */
    private static void initClient(final Context context) throws InvalidKeySpecException, NoSuchAlgorithmException {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NonNull String message) {
                // Messages longer than 1000 characters are cut to their first 800. A
                // 1000-character message is logged whole, and a 1001-character one is logged as
                // 800.
                if (message != null && message.length() > 1000) {
                    ExternalLogger.d(context, logTag, "OkHttp: " + message.substring(0, 800));
                } else {
                    ExternalLogger.d(context, logTag, "OkHttp: " + message);
                }
            }

        });

        // keep credentials out of the log output
        loggingInterceptor.redactHeader("Authorization");
        loggingInterceptor.redactHeader("X-Api-Key");
        // BODY level logs headers and full bodies, which is why the two credential headers above
        // are redacted.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);


        if (SettingsUtils.getHttpLogger(context) != null) {
            builder.addInterceptor(loggingInterceptor);
        }

        // The cache holds 1024 * 1024 * 100 = 104,857,600 bytes in "httpCache" under the app cache
        // directory, stored through EncryptedFileSystem.
        httpClient = builder.cache(Okhttp3Cache.newInstance(new File(context.getCacheDir(), "httpCache"), 1024L * 1024L * 100L, new EncryptedFileSystem(context)))
                .build();
    }

    /**
     * Calls a url resource using the requests method, headers and post body.
     *
     * @param context     context
     * @param vgdHttpRequest request, url resource, method, headers and post body
     * @return result
     */
    public static VGDHttpTaskResult call(final Context context, VGDHttpRequest vgdHttpRequest, boolean auth, final IVGDProgressListener progressListener) {
        // Failure to build the client is logged and returned as an error result with code -1
        // rather than thrown.
        try {
            if (httpClient == null) {
                initClient(context);
            }
        } catch (Exception ex) {
            ExternalLogger.ex(context, logTag, ex);
            return new VGDHttpTaskResult(null, new VGDError(-1, "Client Exception on HTTP Request " + ex.toString()));
        }

        // All three timeouts take the request's value; the shared client keeps its own settings.
        OkHttpClient client = httpClient.newBuilder()
                .connectTimeout(vgdHttpRequest.getTimeoutInSeconds(), TimeUnit.SECONDS)
                .writeTimeout(vgdHttpRequest.getTimeoutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(vgdHttpRequest.getTimeoutInSeconds(), TimeUnit.SECONDS)
                .build();

        final String url = vgdHttpRequest.getUrl(context);

        Request.Builder request = new Request.Builder();
        request.url(url);

        // Defaults go on first. addDefaultHeaders skips any name the request sets itself, so the
        // loop below adds the request's value without a duplicate.
        addDefaultHeaders(context, vgdHttpRequest, request, auth);

        for (String key : vgdHttpRequest.getHeaders().keySet()) {
            request.addHeader(key, vgdHttpRequest.getHeaders().get(key));
        }

        RequestBody body = null;
        if (HttpMethod.requiresRequestBody(vgdHttpRequest.getMethod().name()) ||
                HttpMethod.permitsRequestBody(vgdHttpRequest.getMethod().name())) {
            // For body-capable methods, a body and a Content-Type header must come together. A
            // mismatch throws IllegalArgumentException out of call instead of returning an error
            // result.
            if (vgdHttpRequest.getBody() == null && vgdHttpRequest.getHeaders().containsKey("Content-Type")) {
                throw new IllegalArgumentException("method " + vgdHttpRequest.getMethod().name() + " must have a body.");
            } else if (vgdHttpRequest.getBody() != null && !vgdHttpRequest.getHeaders().containsKey("Content-Type")) {
                throw new IllegalArgumentException("method " + vgdHttpRequest.getMethod().name() + " must have a Content-Type.");
            }
            // Multipart data takes precedence over a plain body; its parts are added as form-data
            // in list order.
            if (vgdHttpRequest.getVGDMultipartData() != null) {
                MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
                multipartBodyBuilder.setType(MultipartBody.FORM);
                for (VGDMultipartData data : vgdHttpRequest.getVGDMultipartData()) {
                    multipartBodyBuilder.addPart(data.getPart());
                }
                body = multipartBodyBuilder.build();
            } else if (vgdHttpRequest.getBody() != null && vgdHttpRequest.getHeaders().containsKey("Content-Type")) {
                body = RequestBody.create(MediaType.parse(vgdHttpRequest.getHeaders().get("Content-Type")), vgdHttpRequest.getBody());
            }
        }
        // Only a built body is wrapped with the progress listener, which may be null. Without a
        // body the method is set with null.
        request.method(vgdHttpRequest.getMethod().name(), body != null ? new ProgressRequestBody(body, progressListener) : null);

        try {
            // execute runs synchronously, so this call blocks its thread until the response
            // arrives or an IOException is thrown.
            final Response response = client.newCall(request.build()).execute();
            new Thread() {
                @Override
                public void run() {
                    // A response with no network response is logged as served from the cache.
                    ExternalLogger.d(context, logTag, "Response handled by " + (response.networkResponse() == null && response.cacheControl() != null ? "cache." : "network."));
                }
            }.start();
            // The whole body is read into memory; a response without a body throws
            // NullPointerException here.
            byte[] contents = Objects.requireNonNull(response.body()).bytes();

            // Only codes 400 to 499, such as 401 or 404, go to HttpStatusChecker, along with the
            // headers and raw bytes decoded as UTF-8. The response is returned to the caller
            // either way.
            if (response.code() >= 400 && response.code() < 500) {
                new HttpStatusChecker(context).handleBadStatusCode(response.code(), toHeaderArray(response.headers()), contents, "UTF-8");
            }
            return new VGDHttpTaskResult(VGDHttpResponse.responseFrom(url, response, contents), null);
        } catch (IOException ex) {
            ExternalLogger.ex(context, logTag, ex);

            // When a connection looks possible, the error carries code -1 and the exception text;
            // otherwise it carries code 98304 and the no-internet message.
            if (HTTPUtils.isHTTPConnectionPossible(context, false)) {
                return new VGDHttpTaskResult(null, new VGDError(-1, "IO Exception on HTTP Request " + ex.toString()));
            } else {
                return new VGDHttpTaskResult(null, new VGDError(98304, context.getResources().getString(R.string.no_internet_connection)));
            }
        }
    }

    /**
     * Builds one Header per distinct name. OkHttp's Headers.get returns the last value for a name,
     * so repeated headers collapse to their last value. Null headers give an empty array.
     */
    private static Header[] toHeaderArray(Headers headers) {
        List<Header> list = new ArrayList<>(0);

        if (headers != null) {
            for (String key : headers.names()) {
                if (key != null && headers.get(key) != null) {
                    list.add(new Header(key, headers.get(key)));
                }
            }
        }
        return list.toArray(Empty.httpHeaderArray);
    }

    private static void addDefaultHeaders(Context context, VGDHttpRequest vgdHttpRequest, Request.Builder request, boolean usesAuth) {

        // don't override any of the request's own headers
        if (!vgdHttpRequest.getHeaders().containsKey("X-Api-Key")) {
            request.addHeader("X-Api-Key", SdkSettingUtil.getStringSetting(context, SdkSetting.API_KEY));
        }
        if (!vgdHttpRequest.getHeaders().containsKey("X-API-Service-Version")) {
            request.addHeader("X-API-Service-Version", "1.0");
        }
        if (!vgdHttpRequest.getHeaders().containsKey("X-API-Version")) {
            request.addHeader("X-API-Version", "1.0");
        }
        if (!vgdHttpRequest.getHeaders().containsKey("User-Agent")) {
            request.addHeader("User-Agent", HTTPUtils.getCustomUserAgent(context));
        }

        // Authorization is added only when usesAuth is set, the request has none of its own and an
        // authenticator exists. It uses Bearer with the access token when OAuth2 is enabled, and
        // otherwise Basic with "user:password" Base64-encoded without line breaks; user "a" with
        // password "b" gives "Basic YTpi".
        if (usesAuth && !vgdHttpRequest.getHeaders().containsKey("Authorization")) {
            HTTPAuthenticator authenticator = HTTPUtils.getAuthenticator(context);
            if (authenticator != null) {
                if (UserUtils.isOAuth2Enable(context)) {
                    request.addHeader("Authorization", "Bearer " + authenticator.getAccessToken());
                } else {
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString((authenticator.getUserName() + ":" + authenticator.getPassword()).getBytes(), Base64.NO_WRAP));
                }
            }
        }
    }
}
