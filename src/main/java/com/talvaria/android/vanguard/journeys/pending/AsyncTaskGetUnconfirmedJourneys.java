/*
 * Fetches the number of journeys awaiting user confirmation from the service and shows it as the
 * launcher icon badge. doInBackground checks the badge setting and connectivity, GETs the
 * notifications endpoint and parses the body with Gson, returning null on any failure.
 * onPostExecute writes the count only when a notifications object arrived. Both steps read the
 * application context through a weak reference.
 */
package com.talvaria.android.vanguard.journeys.pending;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;

public class AsyncTaskGetUnconfirmedJourneys extends TaskRunner<Void, Void, UnconfirmedTripsResponseObject.UnconfirmedTripsResponse> {

    private static final String LOG_TAG = AsyncTaskGetUnconfirmedJourneys.class.getSimpleName();

    /**
     * The context
     */
    private final WeakReference<Context> contextRef;

    public AsyncTaskGetUnconfirmedJourneys(Context context) {
        super();
        // Only the application context is held, and only weakly; if it has been collected, get()
        // returns null and the badge helpers treat that as disabled or do nothing.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected UnconfirmedTripsResponseObject.UnconfirmedTripsResponse doInBackground(Void... voids) {
        // check if enabled
        if(!BadgeNotificationUtils.isBadgeNotificationUnconfirmedJourneysEnabled(contextRef.get()))
            return null;

        ExternalLogger.v(contextRef.get(), LOG_TAG, LOG_TAG + " started");
        if (HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false)) {
            String url = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/user/me/notifications";
            HTTPRequestResult httpRequestResult = HTTPUtils.processGETRequest(contextRef.get(), url, false, true, true);
            // Check if request was successful
            if (httpRequestResult != null && httpRequestResult.getException() == null && httpRequestResult.getStatusCode() == 200) {
                // Successfully received responses from the server
                String responseMsg = StringUtils.convertStreamToString(contextRef.get(), httpRequestResult.getStream(), "UTF-8");
                try {
                    // A JSON object without a notifications member parses without error and leaves
                    // that field null.
                    return new Gson().fromJson(responseMsg, UnconfirmedTripsResponseObject.UnconfirmedTripsResponse.class);
                } catch (JsonSyntaxException jex) {
                    ExternalLogger.e(contextRef.get(), LOG_TAG, "Unknown response from the server" + responseMsg + ".");
                }
            } else {
                // Something went wrong
                ExternalLogger.e(contextRef.get(), LOG_TAG, "We got bad response from the server.");
            }
        } else {
            ExternalLogger.i(contextRef.get(), LOG_TAG, "HttpConnection is not available to perform UnconfirmedJourneys request!");
        }
        // Shared exit for a parse failure, a failed or non-200 request, and no connectivity, so
        // each of these leaves the badge as it is.
        return null;
    }

    @Override
    protected void onPostExecute(UnconfirmedTripsResponseObject.UnconfirmedTripsResponse unconfirmedTripsResponse) {
        // A response without a "notifications" object leaves the badge unchanged, like a failure.
        if (unconfirmedTripsResponse != null && unconfirmedTripsResponse.getNotifications() != null) {
            // The count is a primitive int, so a notifications object without
            // journeysPendingConfirm yields 0 and clears the badge. setBadgeNotificationValue
            // still applies it only with an active session and the setting enabled.
            int pendingTrips = unconfirmedTripsResponse.getNotifications().getJourneysPendingConfirm();
            BadgeNotificationUtils.setBadgeNotificationValue(contextRef.get(), pendingTrips);
            ExternalLogger.i(contextRef.get(), LOG_TAG, "We got pending trips to be confirmed: " + pendingTrips );
        }
    }
}
