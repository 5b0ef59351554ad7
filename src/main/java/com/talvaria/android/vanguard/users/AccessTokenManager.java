/*
 * Supplies an access token to callers, taking the stored one while it is still valid and otherwise
 * posting the stored refresh token to the authentication server's /token endpoint and storing the
 * tokens it returns. The blocking getValidToken(Context) takes a shared lock and checks the stored
 * token. If that token is not valid, it falls through to fetchValidToken, which refuses the main
 * thread and then calls refreshAccessToken. The listener form of getValidToken runs that blocking
 * path inside a TokenFetchTask and reports either the token or a session error to a
 * CompleteListener.
 */
package com.talvaria.android.vanguard.users;

import android.content.Context;
import android.os.Looper;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VanguardError;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpPostRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpTaskResult;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDMultipartData;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.HttpStatusChecker;
import com.talvaria.android.vanguard.utils.RestApi;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AccessTokenManager {
    /**
     * Shared by all callers of getValidToken(Context), so only one thread at a time checks the
     * stored token and, when needed, refreshes it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private static AccessTokenManager instance = null;

    private AccessTokenManager() {
        // private constructor
    }


    /**
     * Posts a refresh-token grant and returns the new access token, or null when there is no
     * refresh token or the request fails; with no connection it returns the stored refresh token
     * unchanged.
     */
    private static String refreshAccessToken(Context appContext) {
        String tag = "TokenManager";

        ExternalLogger.i(appContext, tag, "AccessTokenManager Started");

        VGDAuthData auth = UserUtils.getAuth(appContext, -1L);
        // Holds the refresh token at first and is replaced by the new access token only when the
        // response succeeds.
        String accessToken = auth.getRefreshToken();
        if (StringUtils.isNullOrWhiteSpace(accessToken)) {
            ExternalLogger.e(appContext, tag, "User without a valid refresh token. Returning");
            return null;
        }

        if (HTTPUtils.isHTTPConnectionPossible(appContext, false)) {
            // The trailing slash is stripped so that a base ending in /auth/ yields /auth/token
            // rather than a double slash.
            String url = StringUtils.removeTrailingSlash(SettingsUtils.getAuthenticationURL(appContext)) + "/token";

            Map<String, String> headers = new HashMap<>(0);
            headers.put("accept", "application/json");
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // These values are sent as a URL-encoded form body, which matches the Content-Type
            // header set above.
            Map<String, String> parameters = new HashMap<>(0);
            parameters.put("grant_type", "refresh_token");
            parameters.put("refresh_token", auth.getRefreshToken());
            parameters.put("device_id", DeviceUtils.getDeviceID(appContext));

            List<VGDMultipartData> params = new ArrayList<>(0);
            params.add(new VGDMultipartData("grant_type", "refresh_token"));
            params.add(new VGDMultipartData("refresh_token", auth.getRefreshToken()));
            params.add(new VGDMultipartData("device_id", DeviceUtils.getDeviceID(appContext)));

            VGDHttpTaskResult result = RestApi.call(appContext, new VGDHttpPostRequest(url, headers, RestApi.formatAsUrlEncodedString(parameters).getBytes()), false, null);

            // Success needs all three conditions: a response, status 200 and no error; any other
            // combination takes the failure branch.
            if ((result.getResponse() != null) && (HttpURLConnection.HTTP_OK == result.getResponse().getStatusCode()) && (result.getError() == null)) {
                ExternalLogger.i(appContext, tag, "HTTP_OK");
                String response = new String(result.getResponse().getBody());
                HTTPLogger.logResult(appContext, SettingsUtils.getHttpLogger(appContext), response);
                // UserUtils.setAuthTokens parses the response body, and the new access token is
                // read from the user it returns.
                VGDUser user = UserUtils.setAuthTokens(appContext, response);
                accessToken = user.getAuthData().getAccessToken();
            } else {
                String response = "no response";
                // Only 400 and 404 bodies are logged; every other failure, including a missing
                // response, logs the text "no response".
                if ((result.getResponse() != null) && ((HttpURLConnection.HTTP_BAD_REQUEST == result.getResponse().getStatusCode()) || (HttpURLConnection.HTTP_NOT_FOUND == result.getResponse().getStatusCode()))) {
                    response = new String(result.getResponse().getBody());
                }
                HTTPLogger.logResult(appContext, SettingsUtils.getHttpLogger(appContext), response);
                ExternalLogger.i(appContext, tag, ((result.getError() == null) ? "Fail" : "Exception") + " to retrieve new access token.");
                accessToken = null;

                // The status checker runs only when a response exists, so a failure with no
                // response at all skips it.
                HttpStatusChecker statusChecker = new HttpStatusChecker(appContext);
                if (result.getResponse() != null) {
                    statusChecker.handleBadStatusCode(result.getResponse().getStatusCode(), result.getResponse().getHeaders(), result.getResponse().getBody(), "UTF-8");
                }
            }

        } else {
            // No connection: return the currently stored refresh token
            ExternalLogger.i(appContext, tag, "No connection - Returning VGDUser with the latest available token (invalid).");
        }

        return accessToken;
    }
 /**
     * It will call the WebService API in order to refresh the access token
     *
     * @param appContext: mandatory android context. We're retrieving settings and variables from the App Context.
     * @return a valid access token, or an empty string if none could be retrieved
     * @throws WrongThreadException if it tries to make this operation within the MainThread
     */
    private static String fetchValidToken(Context appContext) throws WrongThreadException {
        String tag = "TokenManager";

        ExternalLogger.i(appContext, tag, "Trying to get the access token from the servers");
        // True only when the current thread is not the main looper's thread and its looper is not
        // the main looper; for example, a plain worker thread has no looper, so both tests pass
        // and the call proceeds.
        boolean isNotMainThread = (Looper.getMainLooper().getThread() != Thread.currentThread()) && (Looper.myLooper() != Looper.getMainLooper());
        if (!isNotMainThread) {
            ExternalLogger.e(appContext, tag, "This method can not be retrieved from main UI Thread.");
            throw new WrongThreadException();
        }

        String accessToken = refreshAccessToken(appContext);

        // A non-null token is still rejected unless UserUtils.isValidToken accepts it, and every
        // failure returns an empty string instead of null.
        if ((accessToken != null) && UserUtils.isValidToken(appContext)) {
            return accessToken;
        } else {
            ExternalLogger.e(appContext, tag, "We could not retrieve a valid access token from the server");
            return "";
        }
    }

    /**
     * Carries the background outcome to onPostExecute; doInBackground always sets either a token
     * with no error or an error with a null token.
     */
    static class TokenResult {
        final VGDError error;
        final String token;

        TokenResult(VGDError error, String token) {
            this.error = error;
            this.token = token;
        }
    }

    /**
     * Creates the single instance the first time it is called.
     */
    public static AccessTokenManager getInstance() {
        if (instance == null) {
            instance = new AccessTokenManager();
        }
        return instance;
    }

    /**
     * Receives the outcome of getValidToken(Context, CompleteListener): onComplete gets the token,
     * which may be empty, and onError gets a session error.
     */
    public interface CompleteListener {
        void onComplete(String token);

        void onError(VGDError error);
    }

    private static class TokenFetchTask extends TaskRunner<Void, Void, TokenResult> {
        /**
         * Holds the context weakly so that a pending task does not keep it alive.
         */
        private final WeakReference<Context> contextRef;
        private final CompleteListener listener;

        TokenFetchTask(Context appContext, CompleteListener listener) {
            this.contextRef = new WeakReference<>(appContext);
            this.listener = listener;
        }

        @Override
        protected TokenResult doInBackground(Void... voids) {
            try {
                // Calls the blocking static getValidToken; a WrongThreadException becomes a
                // Session error instead of propagating.
                return new TokenResult(null, getValidToken(contextRef.get()));
            } catch (WrongThreadException ex) {
                ExternalLogger.ex(contextRef.get(), "TokenManager", "Error getting valid token ", ex);
                return new TokenResult(new VGDError(VanguardError.Session.ordinal(), "Error getting valid token "), null);
            }
        }

        @Override
        protected void onPostExecute(TokenResult result) {
            super.onPostExecute(result);

            VGDError err = result.error;
            // The branch depends on the error alone, so a null error counts as success even when
            // the token is empty.
            if (err == null) {
                listener.onComplete(result.token);
            } else {
                listener.onError(err);
            }
        }
    }

    /**
     * Returns at once; the listener is called from onPostExecute when the task finishes.
     */
    public void getValidToken(Context appContext, CompleteListener listener) {
        new TokenFetchTask(appContext, listener).execute();
    }

    /**
     * It will retrieve a valid access token; if there isn't a valid one in the local database, it will call the
     * WebService API in order to refresh the access token
     *
     * @param appContext: mandatory android context. We're retrieving settings and variables from the App Context.
     * @return a valid access token
     * @throws WrongThreadException if it tries to make this operation within the MainThread
     */
    // NOTE: This method should be called within a thread.
    public static String getValidToken(Context appContext) throws WrongThreadException {

        // The check and the refresh both run under the lock, so concurrent callers never refresh
        // at the same time.
        synchronized (lock) {
            // Read before the validity check; its access token is returned only when that check
            // passes.
            VGDAuthData auth = UserUtils.getAuth(appContext, -1L);

            if (UserUtils.isValidToken(appContext)) {
                ExternalLogger.i(appContext, "TokenManager", "Get valid access token");

                return auth.getAccessToken();
            }

            ExternalLogger.i(appContext, "TokenManager", "Get valid access token from server");

            return fetchValidToken(appContext);
        }
    }
}
