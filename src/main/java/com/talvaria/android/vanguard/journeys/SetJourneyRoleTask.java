/*
 * Reports the user's role in one journey to the web service and then updates or removes that
 * journey locally. The constructor captures the journey id, the role and an optional callback.
 * doInBackground checks connectivity, posts a SetJourneyRoleRequest to "/journey/setrole", and on
 * result code 1 either marks the journey row (for either driver role) or deletes the journey
 * through JourneyUtils. Every failure path returns a pair whose code is not 1, together with a
 * message. onPostExecute maps code 1 to onSuccess and anything else to onFailure.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.GenericResponse;
import com.talvaria.android.vanguard.webservicepojo.SetJourneyRoleRequest;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

class SetJourneyRoleTask extends TaskRunner<Context, Void, Pair<Integer, String>> {

    /**
     * Receives the pair's message: onSuccess when the code is 1, onFailure otherwise.
     */
    interface SetJourneyRoleCallback {
        void onSuccess(final String message);
        void onFailure(final String error);
    }

    private final WeakReference<Context> contextRef;
    private final long phoneJourneyId;
    private final int userRole;
    private final SetJourneyRoleCallback callback;

    public SetJourneyRoleTask(final Context context, final long phoneJourneyId, final int userRole, final SetJourneyRoleCallback callback) {
        // Only the application context is kept, behind a weak reference, so the task does not hold
        // the caller alive.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.phoneJourneyId = phoneJourneyId;
        this.userRole = userRole;
        this.callback = callback;
    }

    @Override
    protected Pair<Integer, String> doInBackground(final Context... params) {
        final SetJourneyRoleRequest request = new SetJourneyRoleRequest();
        final Gson gson = new Gson();

        ExternalLogger.i(contextRef.get(), "AsyncTaskSetJourneyRole", "AsyncTaskSetJourneyRole started");

        // Check HTTP connection
        if (!HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false)) {
            ExternalLogger.w(contextRef.get(), "AsyncTaskSetJourneyRole", "AsyncTaskSetJourneyRole aborting due to no internet connection");
            // The code 98304 is not 1, so a supplied callback receives onFailure with the
            // localised no-connection text.
            return new Pair<Integer, String>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
        }

        // Set request details
        request.setPhoneJourneyId(phoneJourneyId);
        request.setJourneyUserRole(userRole);

        if (!UserUtils.isOAuth2Enable(contextRef.get())) {
            // The token goes into the body only when OAuth2 is off.
            request.setUsertoken(UserUtils.getActiveUserToken(contextRef.get()));
        }

        final String jsonRequest = gson.toJson(request);
        if (!StringUtils.isNullOrWhiteSpace(jsonRequest)) {
            final String url = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/journey/setrole";
            final HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(contextRef.get(), url, false, false, jsonRequest, true);
            if (httpResult != null && httpResult.getException() == null) {
                if (httpResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final String jsonResponse = StringUtils.convertStreamToString(contextRef.get(), httpResult.getStream(), "UTF-8");
                    HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), jsonResponse);
                    final GenericResponse response = gson.fromJson(jsonResponse, GenericResponse.class);
                    // An empty or unparseable reply that yields null is reported with the generic
                    // localised error.
                    if (response == null)
                        return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.general_error));
                    if (response.getResultcode() == 1) {
                        // If the journey is driver or assumed driver, keep it and update its local record
                        if ((userRole == JourneyUtils.eUserRole.DRIVER_VERIFIED.getValue()) || (userRole == JourneyUtils.eUserRole.DRIVER_ASSUMED.getValue())) {
                            // Update the journey record
                            ContentValues values = new ContentValues();
                            // Sets "aa" to 1 and "j" to 5 on the one journey row addressed by the
                            // id URI, for example "<base>/42" for id 42.
                            values.put("aa", 1);
                            values.put("j", 5);

                            contextRef.get().getContentResolver().update(Uri.parse(ProviderJourneys.getJourneyGetById(contextRef.get()) + "/" + phoneJourneyId), values, null, null);

                            ExternalLogger.i(contextRef.get(), String.format("Notify of role %1$s in journey id: %2$s - success", userRole, phoneJourneyId));
                        }
                        else {
                            // All other user roles mean the journey was not driven, so delete it locally
                            ExternalLogger.i(contextRef.get(), String.format("Notify of role %1$s in journey id: %2$s - success. Deleting journey as this was not driven.", userRole, phoneJourneyId));
                            // Deletion is delegated to JourneyUtils with the same phone journey
                            // id.
                            JourneyUtils.deleteJourney(contextRef.get(), phoneJourneyId);
                        }
                    }
                    else {
                        // A non-1 result code is logged and returned to the caller as a failure.
                        ExternalLogger.w(contextRef.get(), String.format("Notify of role %1$s in journey id: %2$s - failed - message: %3$s", userRole, phoneJourneyId, response.getResultmessage()));
                        // The server's own message goes to the log only; the caller receives this
                        // fixed text.
                        return new Pair<Integer, String>(0, "Server rejected journey role");
                    }
                }
                else {
                    ExternalLogger.e(contextRef.get(), "HTTP Status code not ok");
                    return new Pair<Integer, String>(0, "HTTP Status code not ok");
                }
            }
            else {
                ExternalLogger.e(contextRef.get(), "Exception on HTTP call");
                return new Pair<Integer, String>(0, "Exception on HTTP call");
            }
        }
        else {
            ExternalLogger.e(contextRef.get(), "httpResult is null");
            // Reached when serialisation produced an empty string; the caller receives the generic
            // localised error.
            return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.general_error));
        }

        // Reached only after a result code of 1, whichever local action was taken.
        return new Pair<Integer, String>(1, "AsyncTaskSetJourneyRole success");
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Nothing is dispatched if the application context has been collected or no callback was
        // given.
        if (contextRef.get() != null && callback != null) {
            // result.first is unboxed for the comparison, so 0 or 98304 both lead to onFailure.
            if (result.first == 1) {
                this.callback.onSuccess(result.second);
            } else {
                this.callback.onFailure(result.second);
            }
        }
    }
}
