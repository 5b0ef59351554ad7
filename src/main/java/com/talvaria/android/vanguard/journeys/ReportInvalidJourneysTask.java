/*
 * Uploads each locally stored invalid journey to the web service and deletes the local row once
 * the server accepts it. doInBackground first checks connectivity, then queries every row through
 * the invalid-journeys provider. For each row it builds an InvalidJourneyRequest, serialises it
 * with Gson, posts it to the base URL plus "/journey/reportinvalid", and deletes the row by id
 * only when the reply carries result code 1. Any other outcome leaves the row in place for a later
 * run. The context is held as an application context behind a weak reference, and the result pair
 * is ignored by onPostExecute.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderInvalidJourneys;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.InvalidJourneyRequest;
import com.talvaria.android.vanguard.webservicepojo.InvalidJourneyResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.MathUtils;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

class ReportInvalidJourneysTask extends TaskRunner<Void, Void, Pair<Integer, String>> {
    private final WeakReference<Context> contextRef;

    public ReportInvalidJourneysTask(final Context context) {
        // The application context is stored rather than the caller's, so the task does not keep an
        // Activity alive; the weak reference adds no further hold on it.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    protected Pair<Integer, String> doInBackground(final Void... params) {
        ExternalLogger.i(contextRef.get(), "AsyncTaskReportInvalid started");

        // Check HTTP connection
        if (!HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false)) {
            ExternalLogger.w(contextRef.get(), "AsyncTaskReportInvalid aborting due to no internet connection");
            // Returns before any database query. The pair carries the code 98304 and the localised
            // no-connection text, but onPostExecute discards it.
            return new Pair<Integer, String>(98304, contextRef.get().getResources().getString(R.string.no_internet_connection));
        }

        // Get journeys from database
        final Gson gson = new Gson();
        Cursor cursor = null;
        try {
            // A null cursor or an empty table skips the loop entirely and reaches the success
            // return at the end.
            cursor = contextRef.get().getContentResolver().query(ProviderInvalidJourneys.getInvalidJourneysGetAll(contextRef.get()), null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                // Each row is uploaded on its own. A failed upload or a rejected reply only logs
                // and moves on; only a failed serialisation ends the loop early.
                while (!cursor.isAfterLast()) {
                    // Extract the journey id
                    final int journeyId = cursor.getInt(cursor.getColumnIndex("_id"));

                    // Extract all journey details for the invalid journeys request
                    final InvalidJourneyRequest request = new InvalidJourneyRequest();
                    request.setUsertoken(cursor.getString(cursor.getColumnIndex("a")));
                    request.setEndLatitude(cursor.getDouble(cursor.getColumnIndex("b")));
                    request.setEndLongitude(cursor.getDouble(cursor.getColumnIndex("c")));
                    // The reason code is read as an int and then boxed to a Long, because that is
                    // the type the request setter takes.
                    request.setInvalidJourneyReasonCode(Long.valueOf(cursor.getInt(cursor.getColumnIndex("d"))));
                    request.setLocalEndDate(cursor.getString(cursor.getColumnIndex("e")));
                    request.setLocalStartDate(cursor.getString(cursor.getColumnIndex("f")));
                    request.setPhoneJourneyId(cursor.getLong(cursor.getColumnIndex("g")));
                    request.setStartLatitude(cursor.getDouble(cursor.getColumnIndex("h")));
                    request.setStartLongitude(cursor.getDouble(cursor.getColumnIndex("i")));
                    // The distance is rounded to two decimal places before sending.
                    request.setTotalDistance(MathUtils.RoundDouble(cursor.getDouble(cursor.getColumnIndex("j")), 2));
                    // The stored value is divided by 1000 and then rounded to a whole number. For
                    // example, 125400 becomes 125.4, which rounds to 125.
                    request.setTotalDuration(Math.round(cursor.getDouble(cursor.getColumnIndex("k")) / 1000));
                    request.setValueActual(MathUtils.RoundDouble(cursor.getDouble(cursor.getColumnIndex("l"))));
                    request.setValueRequired(MathUtils.RoundDouble(cursor.getDouble(cursor.getColumnIndex("m"))));

                    // Send to web service
                    final String jsonRequest = gson.toJson(request);
                    if (!StringUtils.isNullOrWhiteSpace(jsonRequest)) {
                        final String url = SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/journey/reportinvalid";
                        final HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(contextRef.get(), url, false, false, jsonRequest, true);
                        // Only a call with no exception and HTTP 200 is examined. Any other
                        // status, or a null result, leaves the row in the table, so the next run
                        // of this task sends it again.
                        if (httpResult != null && httpResult.getException() == null && httpResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            final String jsonResponse = StringUtils.convertStreamToString(contextRef.get(), httpResult.getStream(), "UTF-8");
                            HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), jsonResponse);
                            final InvalidJourneyResponse response = gson.fromJson(jsonResponse, InvalidJourneyResponse.class);
                            // A reply that does not parse, or that carries any result code other
                            // than 1, is logged together with the raw response text and keeps the
                            // row.
                            if ((response == null) || (response.getResultcode() != 1)) {
                                ExternalLogger.w(contextRef.get(), "Notify of invalid journey id: " + journeyId + " - failed");
                                ExternalLogger.w(contextRef.get(), "Invalid failed: " + jsonResponse);
                            }
                            else {
                                // Delete from the database
                                contextRef.get().getContentResolver().delete(Uri.parse(ProviderInvalidJourneys.getInvalidJourneysGetById(contextRef.get()) + "/" + journeyId), null, null);

                                ExternalLogger.i(contextRef.get(), "Notify of invalid journey id: " + journeyId + " - success");
                            }
                        }
                    }
                    else {
                        ExternalLogger.e(contextRef.get(), "Unable to create JSON string");
                        // Returning here still closes the cursor in the finally block, but the
                        // rows after this one are not sent.
                        return new Pair<Integer, String>(0, contextRef.get().getResources().getString(R.string.general_error));
                    }

                    // Continue to next journey
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ExternalLogger.ex(contextRef.get(), "AsyncTaskReportInvalid", ex);
            // The exception is logged and then rethrown, so the task runner sees the failure. The
            // finally block still closes the cursor.
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // All done
        return new Pair<Integer, String>(1, "AsyncTaskReportInvalid success");
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        // Do nothing
    }
}
