/*
 * Downloads the active user's journey history from the web service and writes the journeys, their
 * subscores and their events into the local content provider. doServiceWork builds a
 * GetJourneysRequest from user, settings and local journey data, and posts it to "/journey/get"
 * when a connection is allowed. On result code 1 it stores each journey whose status is 1 through
 * insertJourney, starts a badge refresh, and sends a local broadcast with result_type_key set to
 * 1. A parsed reply that is null or carries another code is broadcast with -1. HTTP or transport
 * failures return false and send no broadcast. All date parsing shares one static formatter.
 */
package com.talvaria.android.vanguard.journeys;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.badges.AsyncTaskGetAllBadges;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ContentProviderVanguard;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderSubScores;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.webservicepojo.Event;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysRequest;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysResponse;
import com.talvaria.android.vanguard.webservicepojo.Journey;
import com.talvaria.android.vanguard.webservicepojo.SubScoreKeyValuePair;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ServiceSyncJourneys extends JobIntentServiceBase
{
    // ************************************************************************************
    // **************************************************************** Service information
    // ************************************************************************************
    public final static int SERVICE_CODE = 250941543;
    public final static String JOURNEYS_SYNCD_BROADCAST = "journeys_syncd_broadcast";
    public final static String JOURNEYS_SYNCD_KEY       = "journeys_syncd_key";

    // ************************************************************************************
    // ********************************************************************* Date formatter
    // ************************************************************************************
    private static final SimpleDateFormat journeyDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", LocaleUtils.getLocale());


    // ************************************************************************************
    // ******************************* Insert Journey into database ********************************
    // ************************************************************************************
    private boolean insertJourney(Journey journey)
    {
        // Take the start time string and construct a Date, and then time count from it
        long   startTime;
        long   endTime;
        String startTimeZone;
        String endTimeZone;

        try
        {
            // getTime gives epoch milliseconds, with the zone from the string already applied.
            startTime = journeyDateFormat.parse(journey.getLocalStartDate()).getTime();
            // The zone label is "GMT" followed by the string's last six characters. For example, a
            // date ending in "+01:00" gives "GMT+01:00".
            startTimeZone = "GMT" + journey.getLocalStartDate().substring(journey.getLocalStartDate().length() - 6);
        }
        catch(ParseException e)
        {
            ExternalLogger.ex(this, "ServiceSyncJourneys", "Date String Parsing Exception on Start Time: " + journey.getLocalStartDate(), e);
            // A start date that will not parse stops the method before anything is inserted. The
            // caller does not check the false result.
            return false;
        }

        try
        {
            endTime = journeyDateFormat.parse(journey.getLocalEndDate()).getTime();
            endTimeZone = "GMT" + journey.getLocalEndDate().substring(journey.getLocalEndDate().length() - 6);
        }
        catch(ParseException e)
        {
            ExternalLogger.ex(this, "ServiceSyncJourneys", "Date String Parsing Exception on End Time: " + journey.getLocalEndDate(), e);
            return false;
        }

        // The journey row sets "j", "k", "z", "ab", "ac" and "q" to the same values for every
        // synced journey, with "z" holding the DRIVER_VERIFIED role value.
        ContentValues cv = new ContentValues();
        cv.put("a", journey.getPhoneJourneyID());
        cv.put("b", startTime);
        cv.put("c", startTimeZone);
        cv.put("e", endTime);
        cv.put("f", endTimeZone);
        cv.put("d", journey.getStartPoint());
        cv.put("g", journey.getEndPoint());
        cv.put("h", journey.getTotalDuration());
        cv.put("i", journey.getTotalDistance());
        cv.put("j", 6);
        cv.put("t", journey.getPolyline());
        cv.put("k", 1);
        cv.put("z", JourneyUtils.eUserRole.DRIVER_VERIFIED.getValue());
        cv.put("ab", 0);
        cv.put("ac", 0);
        cv.put("q", 0);

        // The journey is inserted before its subscores and events. Those rows link to it through
        // the phone journey id, not through the URI returned here.
        getContentResolver().insert(ProviderJourneys.getJourneyInsertNew(this), cv);

        // Now if we have subscores, add them
        if (journey.getSubscores() != null && journey.getSubscores().size() > 0)
        {
            ContentValues cvSubscore = new ContentValues();
            for (SubScoreKeyValuePair subScore : journey.getSubscores())
            {
                // The single subscore ContentValues is cleared for each pair, so each insert holds
                // exactly the three keys set below.
                cvSubscore.clear();
                cvSubscore.put("a", subScore.getKey());
                cvSubscore.put("b", subScore.getValue());
                cvSubscore.put("c", journey.getPhoneJourneyID());

                getContentResolver().insert(ProviderSubScores.getUriInsertSubScore(this), cvSubscore);
            }
        }

        // If we have events, add them
        if (journey.getEvents() != null)
        {
            for (Event event : journey.getEvents())
            {
                // The journey's ContentValues is reused for events. Clearing it first keeps
                // journey-only columns, such as "t", out of the event rows.
                cv.clear();
                long eventDate;
                String eventDateTimeZone;

                try {
                    eventDate = journeyDateFormat.parse(event.getLocalDTM()).getTime();
                    eventDateTimeZone = "GMT" + event.getLocalDTM().substring(event.getLocalDTM().length() - 6);
                } catch (ParseException e) {
                    ExternalLogger.ex(this, "ServiceSyncJourneys", "Unable to Parse Date String from JSON Point String", e);
                    // An unparseable event date skips only that event; the remaining events and
                    // the journey itself stay stored.
                    continue;
                }

                cv.put("a", journey.getPhoneJourneyID());
                cv.put("e", eventDate);
                cv.put("f", eventDateTimeZone);
                cv.put("c", event.getLatitude());
                cv.put("d", event.getLongitude());
                cv.put("b", Long.valueOf(event.getEventType()));
                cv.put("g", event.getLimit());
                cv.put("h", event.getActual());

                getContentResolver().insert(ContentProviderVanguard.CONTENT_URI_EVENTS, cv);
            }
        }

        // Returns true once the journey row has been inserted, even if some events were skipped.
        return true;
    }

    @Override
    protected boolean doServiceWork(ResultReceiver res, Intent intent)
    {
        // Request the journeys of the active user
        final GetJourneysRequest request = new GetJourneysRequest();

        if (!UserUtils.isOAuth2Enable(this))
        {
            // The user token goes into the body only when OAuth2 is off; otherwise the field is
            // left unset.
            request.setUsertoken(UserUtils.getActiveUserToken(this));
        }

        request.setMaxAgeDays(SdkSettingUtil.getIntegerSetting(this, SdkSetting.JOURNEY_HISTORY_TO_FETCH_IN_DAYS));
        // Sends the phone journey ids already stored for the active user in the request's
        // exclusion list.
        request.setExcludePhoneJourneyIds(JourneyUtils.getJourneyIdsForActiveUser(this));
        request.setJourneysRequestType(GetJourneysRequest.JOURNEYS_REQUEST_TYPE_SYNC);
        request.setReturnPulses(true);
        request.setSubScoreTypes(JourneyUtils.getRequiredSubScoreTypes(this));

        // Serialise the request
        Gson gson = new Gson();
        final String jsonRequest = gson.toJson(request);
        if (!StringUtils.isNullOrWhiteSpace(jsonRequest))
        {
            // If we can connect, then connect, either through cell or wi-fi
            if (HTTPUtils.isHTTPConnectionPossible(this, SettingsUtils.getJourneyUploadUseWifiOnly(this)))
            {
                // Get the url from the settings
                final String url = SettingsUtils.getServiceBaseUrl(this) + "/journey/get";
                final HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(this, url, false, false, jsonRequest, true);
                // A null result or an exception falls through to the final return false, with no
                // broadcast.
                if (httpResult != null && httpResult.getException() == null)
                {
                    // Get the response and see if succeeded
                    if (httpResult.getStatusCode() == HttpURLConnection.HTTP_OK)
                    {
                        String jsonResponse = StringUtils.convertStreamToString(this, httpResult.getStream(), "UTF-8");

                        HTTPLogger.logResult(this, SettingsUtils.getHttpLogger(this), jsonResponse);

                        GetJourneysResponse response = gson.fromJson(jsonResponse, GetJourneysResponse.class);

                        Intent broadcastIntent = new Intent(JOURNEYS_SYNCD_BROADCAST);

                        // Only result code 1 stores journeys and reports success.
                        if(response != null && response.getResultcode() == 1)
                        {
                            Bundle bundle = new Bundle();

                            if(response.getJourneys() != null)
                            {
                                for(Journey journey : response.getJourneys())
                                {
                                    // Journeys with any status other than 1 are not stored.
                                    if(journey.getStatus() == 1L)
                                    {
                                        insertJourney(journey);
                                    }
                                }
                                // The flag is true when the server sent at least one journey,
                                // counted before the status filter. For example, three journeys
                                // with none at status 1 still give true.
                                bundle.putBoolean(JOURNEYS_SYNCD_KEY, response.getJourneys().size() > 0);

                                // Get the updated badges after the journeys have updated
                                new AsyncTaskGetAllBadges(this, null).execute();
                            }
                            // Result type 1 is also sent when the journey list is null; in that
                            // case JOURNEYS_SYNCD_KEY is absent from the bundle.
                            bundle.putInt("result_type_key", 1);
                            broadcastIntent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                            return true;
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            // A null parse or a non-1 result code is broadcast as -1, and the
                            // method then falls through to return false.
                            bundle.putInt("result_type_key", -1);
                            broadcastIntent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A non-200 status returns false without sending a broadcast.
                        return false;
                    }
                }
            }
        }

        return false;
    }
}
