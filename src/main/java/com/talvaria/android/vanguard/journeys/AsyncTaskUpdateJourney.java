/*
 * Refreshes one locally stored journey from the journey web service on a background thread and
 * reports the outcome to a listener. doInBackground builds a retrieve request for the single
 * journey id and posts it as JSON to the service's /journey/get endpoint. Depending on the status
 * of the one returned journey, it either deletes the local journey with its events and pulses, or
 * overwrites its row, subscores and events with the server's data. The result travels as a Pair
 * whose first value is 1 for success or 0 for failure and whose second is a message, and
 * onPostExecute turns it into a listener callback.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ContentProviderVanguard;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.vanguard.sqlite.ProviderSubScores;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.Event;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysRequest;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysResponse;
import com.talvaria.android.vanguard.webservicepojo.Journey;
import com.talvaria.android.vanguard.webservicepojo.SubScoreKeyValuePair;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Params and progress are unused; the Pair result carries the status code and message from
 * doInBackground to onPostExecute.
 */
public class AsyncTaskUpdateJourney extends TaskRunner<Void, Void, Pair<Integer, String>> {
    /**
     * At most one of these fires per run. Neither fires when the context has been collected or no
     * listener was given.
     */
    public interface IAsyncTaskUpdateJourneyListener {
        void onJourneyUpdated(String sMessage);
        void onJourneyUpdateFailed(String sMessage);
    }

    // Field: HTTP Date Time Format
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", LocaleUtils.getLocale());

    // Fields
    private final WeakReference<Context> contextRef;
    /**
     * Local phone journey id that is sent to the server and used as the key for the -999 deletes.
     */
    private final long journeyId;
    /**
     * May be null, in which case onPostExecute skips the callbacks.
     */
    private final IAsyncTaskUpdateJourneyListener listener;

    public AsyncTaskUpdateJourney(Context context, long journeyId, IAsyncTaskUpdateJourneyListener listener) {
        // Only the application context is held, through a weak reference, so the task does not
        // keep an Activity alive; every later use goes through contextRef.get().
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.journeyId = journeyId;
        this.listener = listener;
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... voids) {
        // Create a get journey request
        GetJourneysRequest getJourneysRequest = new GetJourneysRequest();
        // The user token goes in the body only when OAuth2 is off; with OAuth2 on it is left
        // unset.
        if (!UserUtils.isOAuth2Enable(contextRef.get())) {
            getJourneysRequest.setUsertoken(UserUtils.getActiveUserToken(contextRef.get()));
        }
        // The service takes a list of ids, but here the list only ever holds this journey.
        List<Long> phoneJourneyIds = new ArrayList<>(1);
        phoneJourneyIds.add(journeyId);
        getJourneysRequest.setJourneysRequestType(GetJourneysRequest.JOURNEYS_REQUEST_TYPE_RETRIEVE);
        getJourneysRequest.setRequestedPhoneJourneyIds(phoneJourneyIds);
        // Pulses are asked for along with the journey, and the subscore types come from the
        // resource array read by JourneyUtils.getRequiredSubScoreTypes.
        getJourneysRequest.setReturnPulses(true);
        getJourneysRequest.setSubScoreTypes(JourneyUtils.getRequiredSubScoreTypes(contextRef.get()));

        // Serialize request
        Gson gson = new Gson();
        String jsonBody = gson.toJson(getJourneysRequest);

        // Nothing to do without a request body or a usable connection
        if (
                StringUtils.isNullOrWhiteSpace(jsonBody) ||
                        !HTTPUtils.isHTTPConnectionPossible(contextRef.get(), SettingsUtils.getJourneyUploadUseWifiOnly(contextRef.get()))
        ) {
            // No connection, or no Wi-Fi when uploads are Wi-Fi only, is reported as success code
            // 1 with nothing changed, so onJourneyUpdated still fires.
            return new Pair<>(1, "AsyncTaskUpdateJourney success");
        }

        // Generate the full URL
        String journeyGetUrl = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/journey/get";

        // Execute HTTP Request
        HTTPRequestResult httpRequestResult = HTTPUtils.processJSONRequest(contextRef.get(), journeyGetUrl, false, false, jsonBody, true);

        // Handle any errors at HTTP level
        if (
                httpRequestResult == null ||
                        httpRequestResult.getException() != null
        ) {
            // A null result or a caught exception counts as failure, code 0.
            return new Pair<>(0, "HTTP Request failed");
        }
        if (httpRequestResult.getStatusCode() != HttpURLConnection.HTTP_OK) {
            // Any status other than 200, including other 2xx codes, is treated as failure.
            return new Pair<>(0, "HTTP Bad Request");
        }

        // Convert Stream to String
        String jsonResponse = StringUtils.convertStreamToString(contextRef.get(), httpRequestResult.getStream(), "UTF-8");

        // Log HTTP Request And Response
        HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), jsonResponse);

        // Convert JSON to Object
        GetJourneysResponse getJourneysResponse = gson.fromJson(jsonResponse, GetJourneysResponse.class);
        // Gson returns null for an empty body, which this catches; malformed JSON throws instead
        // of reaching this check.
        if (getJourneysResponse == null) {
            return new Pair<>(0, "Empty response");
        }

        // Only a successful response with exactly one journey is handled
        if (getJourneysResponse.getResultcode() != 1 || getJourneysResponse.getJourneys() == null || getJourneysResponse.getJourneys().size() != 1) {
            // A result code other than 1, or zero or several journeys, still returns success code
            // 1 and leaves the local data as it is.
            return new Pair<>(1, "AsyncTaskUpdateJourney success");
        }

        // Grab the journey object
        Journey server_journey = getJourneysResponse.getJourneys().get(0);
        // The server status is a long and is cast to int only to drive the switch; for any status
        // other than -999, 1 or -40 nothing is written and success is still returned.
        int nServerStatus = (int) server_journey.getStatus();

        // Status -999 removes the journey locally; statuses 1 and -40 store the server's journey data
        switch (nServerStatus) {
            case -999 -> {
                // Delete all events for the journey
                final String sWhere = "a = " + journeyId;
                contextRef.get().getContentResolver().delete(
                        ContentProviderVanguard.CONTENT_URI_EVENTS,
                        sWhere,
                        null);

                // Delete the pulses bearing that journey id
                contextRef.get().getContentResolver().delete(
                        Uri.parse(ProviderMetrics.getGetPulsesForJourney(contextRef.get()) + "/" + journeyId),
                        null,
                        null);

                // Delete it from the journeys table
                contextRef.get().getContentResolver().delete(
                        Uri.parse(ProviderJourneys.getJourneyGetById(contextRef.get()) + "/" + journeyId),
                        null,
                        null);

                // Raise the flag that a journey has failed
                SettingsUtils.setHasFailedJourneys(contextRef.get(),true);
            }
            case 1, -40 -> {

                Bundle serviceBundle = new Bundle();
                serviceBundle.putString("service_name", "AsyncTaskUpdateJourney");
                serviceBundle.putLong("journey_id", journeyId);

                // Parse the dates and take the GMT offset from the date strings
                long start_date, end_date;
                String start_date_timezone, end_date_timezone;
                // Both dates are parsed before any write, so a bad date returns failure code 0
                // with the local row, pulses and events untouched.
                try {
                    start_date = dateTimeFormat.parse(server_journey.getLocalStartDate()).getTime();
                    // The offset is the last six characters of the raw string: for a value ending
                    // in +01:00 the stored zone is GMT+01:00. The end date below follows the same
                    // rule.
                    start_date_timezone = "GMT" + server_journey.getLocalStartDate().substring(server_journey.getLocalStartDate().length() - 6);
                } catch (ParseException e) {
                    ExternalLogger.ex(contextRef.get(), "AsyncTaskUpdateJourney", "Date String Parsing Exception on Start Time: " + server_journey.getLocalStartDate(), e);
                    return new Pair<>(0, "Failed to parse start time");
                }

                try {
                    end_date = dateTimeFormat.parse(server_journey.getLocalEndDate()).getTime();
                    end_date_timezone = "GMT" + server_journey.getLocalEndDate().substring(server_journey.getLocalEndDate().length() - 6);
                } catch (ParseException e) {
                    ExternalLogger.ex(contextRef.get(), "AsyncTaskUpdateJourney", "Date String Parsing Exception on End Time: " + server_journey.getLocalEndDate(), e);
                    return new Pair<>(0, "Failed to parse end time");
                }

                ContentValues contentValues = new ContentValues();

                // The row is written with the id the server returns; k is reset to 0 on every
                // server update.
                contentValues.put("a", server_journey.getPhoneJourneyID());
                contentValues.put("b", start_date);
                contentValues.put("c", start_date_timezone);
                contentValues.put("e", end_date);
                contentValues.put("f", end_date_timezone);
                contentValues.put("d", server_journey.getStartPoint());
                contentValues.put("g", server_journey.getEndPoint());
                contentValues.put("h", server_journey.getTotalDuration());
                contentValues.put("i", server_journey.getTotalDistance());
                contentValues.put("k", 0);

                if (!StringUtils.isNullOrWhiteSpace(server_journey.getPolyline())) {
                    ExternalLogger.v(contextRef.get(), "AsyncTaskUpdateJourney", "Polyline fetched from server");

                    // Store the returned polyline
                    contentValues.put("t", server_journey.getPolyline());

                    // Since we got a polyline down from the server we don't need our local copy of the pulses anymore
                    JourneyUtils.deletePulses(contextRef.get(), server_journey.getPhoneJourneyID());
                } else {
                    // minimisePulsesToPolyline stores its own polyline in column t and deletes the
                    // pulses. Because contentValues holds no t in this branch, the later row
                    // update keeps that local polyline.
                    ExternalLogger.w(contextRef.get(), "AsyncTaskUpdateJourney", "No Polyline received from server!");

                    // Polyline not received! Generate an encoded polyline from the local pulses
                    JourneyUtils.minimisePulsesToPolyline(contextRef.get(), server_journey.getPhoneJourneyID());
                }

                // Both branches set j to 6; only a status other than 1 (here -40) also stores the
                // server's invalid reason code and text in w and x.
                if (server_journey.getStatus() == 1L) {
                    contentValues.put("j", 6);
                } else {
                    contentValues.put("j", 6);
                    contentValues.put("w", server_journey.getInvalidReasonEnum());
                    contentValues.put("x", server_journey.getInvalidReason());

                    // Request another sync when the journey was rejected as concurrent
                    if (server_journey.getInvalidReasonEnum() == VGDJourneyErrorReason.ConcurrentJourney.getValue()) {
                        // An empty Intent is enough to queue ServiceSyncJourneys as background
                        // work.
                        JobIntentServiceBase.enqueueWork(contextRef.get(), new Intent(), ServiceSyncJourneys.class);
                    }
                }

                // Add the subscores if applicable
                if (
                        server_journey.getSubscores() != null &&
                                server_journey.getSubscores().size() > 0
                ) {
                    // Create the content values
                    ContentValues tmp_contentValues = new ContentValues();

                    // Loop through and add to database
                    for (SubScoreKeyValuePair subScoreKeyValuePair : server_journey.getSubscores()) {
                        // One ContentValues is reused for every pair, and clear() stops values
                        // from the previous pair carrying into the next insert.
                        tmp_contentValues.clear();
                        tmp_contentValues.put("a", subScoreKeyValuePair.getKey());
                        tmp_contentValues.put("b", subScoreKeyValuePair.getValue());
                        tmp_contentValues.put("c", server_journey.getPhoneJourneyID());

                        // Insert into content provider
                        contextRef.get().getContentResolver().insert(
                                ProviderSubScores.getUriInsertSubScore(contextRef.get()),
                                tmp_contentValues
                        );
                    }
                }

                // Update the journey
                contextRef.get().getContentResolver().update(
                        Uri.parse(ProviderJourneys.getJourneyGetById(contextRef.get()) + "/" + server_journey.getPhoneJourneyID()),
                        contentValues,
                        null,
                        null
                );

                // Delete events for the journey
                final String sWhere = "a = " + server_journey.getPhoneJourneyID();
                // Events are cleared and then rebuilt from the server list, so the table ends up
                // holding only the server's events. If the server sends no event list, the journey
                // is left with none.
                contextRef.get().getContentResolver().delete(
                        ContentProviderVanguard.CONTENT_URI_EVENTS,
                        sWhere,
                        null);

                // Save events for the journey
                // Parse the date time's
                if (server_journey.getEvents() != null) {
                    for (Event event : server_journey.getEvents()) {
                        long lEventTime;
                        String sEventTimeZone;
                        ContentValues eventContentValues = new ContentValues();
                        try {
                            // An event whose time fails to parse is logged and skipped; the
                            // remaining events are still stored.
                            lEventTime = dateTimeFormat.parse(event.getLocalDTM()).getTime();
                            sEventTimeZone = "GMT" + event.getLocalDTM().substring(event.getLocalDTM().length() - 6);
                        } catch (ParseException e) {
                            ExternalLogger.ex(
                                    contextRef.get(),
                                    "AsyncTaskUpdateJourney",
                                    String.format("Unable to Parse Date String from JSON Event: %s, expecting format: %s", event.getLocalDTM(), dateTimeFormat.toPattern()),
                                    e);
                            continue;
                        }

                        // Insert the events
                        eventContentValues.put("a", server_journey.getPhoneJourneyID());
                        eventContentValues.put("e", lEventTime);
                        eventContentValues.put("f", sEventTimeZone);
                        eventContentValues.put("c", event.getLatitude());
                        eventContentValues.put("d", event.getLongitude());
                        eventContentValues.put("b", event.getEventType());
                        eventContentValues.put("g", event.getLimit());
                        eventContentValues.put("h", event.getActual());
                        contextRef.get().getContentResolver().insert(
                                ContentProviderVanguard.CONTENT_URI_EVENTS,
                                eventContentValues);
                    }
                }

            }
        }

        //Return success
        return new Pair<>(1, "AsyncTaskUpdateJourney success");
    }
    @Override
    protected void onPostExecute(Pair<Integer, String> syncJourneyResult) {
        // Once the application context has been collected the weak reference is empty, and no
        // callback is made.
        if (contextRef.get() == null) {
            return;
        }

        if (listener != null) {
            // Code 1 goes to onJourneyUpdated and any other code to onJourneyUpdateFailed; both
            // receive the message.
            if (syncJourneyResult.first == 1) {
                listener.onJourneyUpdated(syncJourneyResult.second);
            } else {
                listener.onJourneyUpdateFailed(syncJourneyResult.second);
            }
        }
    }
}
