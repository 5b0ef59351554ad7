/*
 * Builds one statistics snapshot by issuing up to seven GET requests in a fixed order: stats,
 * latest driver score, at most one journey from the past year, that journey's details, the
 * leaderboard, badges and the full user record. fetchBody turns any failed or non-200 request into
 * an exception. Each request in fetch sits in its own try, so a failure is logged and replaced by
 * an empty list or a default-constructed object without stopping the rest. The result also records
 * whether the network was used and whether a session is active.
 */
package com.talvaria.android.vanguard.journeys.statistics;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.dataobjects.journey.statistics.JourneyStatisticsDataObject;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.ConfigClientBadgeDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.DriverUserDetailsFullDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.DriverUserLatestScoreResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.JourneyDetailsResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.JourneyMetadataResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.LeaderBoardResponseDto;
import com.talvaria.android.vanguard.dataobjects.webservice.responses.UserStat;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Get statistics and journey data from web service and return data object
 */

public class GetJourneyStatistics {


    private final static String LOG_TAG = GetJourneyStatistics.class.getSimpleName();

    /**
     * Prefixes the relative path with the service base URL and a slash, so "user/me" becomes
     * "<base>/user/me". Only status 200 with no recorded exception returns the body; everything
     * else throws, so callers handle HTTP failure and bad JSON in the same catch.
     */
    private static String fetchBody(Context context, String url) throws Exception {
        url = SettingsUtils.getServiceBaseUrl(context) + "/" + url;
        HTTPRequestResult httpRequestResult = HTTPUtils.processGETRequest(context, url, false, true, true);
        // Check if request was successful
        if (httpRequestResult != null && httpRequestResult.getException() == null && httpRequestResult.getStatusCode() == 200) {
            // Successfully received responses from the server
            String responseMsg = StringUtils.convertStreamToString(context, httpRequestResult.getStream(), "UTF-8");
            return responseMsg;
        } else {
            // Something went wrong
            throw new Exception("We got bad response from the server for " + url);
        }
    }

    public static JourneyStatisticsDataObject fetch(Context context) {
        List<UserStat> userStats;
        DriverUserLatestScoreResponseDto driverLatestScore;

        List<JourneyMetadataResponseDto> journeysList;
        JourneyDetailsResponseDto journeyDetails;
        LeaderBoardResponseDto leaderboard;
        List<ConfigClientBadgeDto> badges;
        DriverUserDetailsFullDto driverScoreAndDetailsFull;

        // Stays true whenever a connection was possible, even if every endpoint fell back to
        // defaults; only the outer catch sets it to false.
        boolean statsFromWebService = true;
        try {
            ExternalLogger.d(context, LOG_TAG, LOG_TAG + " started");
            if(HTTPUtils.isHTTPConnectionPossible(context, false)) {
                Gson gson = new Gson();

                try {
                    userStats = gson.fromJson(fetchBody(context,"user/me/stats?stats=1,2,5,6"), new TypeToken<List<UserStat>>() { }.getType());
                    // Gson returns null for an empty body instead of throwing. Turning that into
                    // an exception routes it to the same fallback as a failed request.
                    if (userStats == null)  {
                        throw new Exception("user/me/stats?stats=1,2,5,6 returned null");
                    }
                } catch (Exception e) {
                    ExternalLogger.ex(context, LOG_TAG, e);
                    userStats = new ArrayList<UserStat>(0);
                }

                try {
                    driverLatestScore = gson.fromJson(fetchBody(context,"user/me/driverscore"), DriverUserLatestScoreResponseDto.class);
                    if (driverLatestScore == null)  {
                        throw new Exception("user/me/driverscore returned null");
                    }
                } catch (Exception e) {
                    ExternalLogger.ex(context, LOG_TAG, e);
                    driverLatestScore = new DriverUserLatestScoreResponseDto();
                }

                // get list of Journeys
                Calendar from = Calendar.getInstance();
                // The journey query starts one year before now, formatted as yyyy-MM-dd in the US
                // locale so the digits and separators do not depend on the device language.
                from.add(Calendar.YEAR, -1);
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime());
                try {
                    String journeys = fetchBody(context,String.format(LocaleUtils.getLocale(), "user/me/journeys?date_type=Local&max_results=1&start_date=%s&return_polyline=false", date));

                    // Defaults are set before parsing, so an empty body or a literal "[]" leaves
                    // an empty list and empty details without making a second request.
                    journeysList = new ArrayList<JourneyMetadataResponseDto>(0);
                    journeyDetails = new JourneyDetailsResponseDto();
                    if (!journeys.isEmpty() && !journeys.equals("[]")) {

                        journeysList = gson.fromJson(journeys, new TypeToken<List<JourneyMetadataResponseDto>>() { }.getType());
                        if (journeysList == null)  {
                            throw new Exception("user/me/journeys?date_type=Local&max_results=1&start_date=%s&return_polyline=false returned null");
                        }

                        // Nested try: if the details request fails, the journey list already
                        // parsed is kept and only the details fall back. An empty parsed list
                        // makes get(0) throw, which also lands here.
                        try {
                            String routString = fetchBody(context,String.format(LocaleUtils.getLocale(), "users/me/journeys/%s", journeysList.get(0).getJourneyId()));
                            journeyDetails = gson.fromJson(routString, JourneyDetailsResponseDto.class);
                            if (journeyDetails == null)  {
                                throw new Exception("users/me/journeys/%s returned null");
                            }
                        } catch (Exception e) {
                            ExternalLogger.ex(context, LOG_TAG, e);
                            journeyDetails = new JourneyDetailsResponseDto();
                        }
                    }
                } catch (Exception e) {
                    // Reached when the list request or its parsing fails. Both journey values are
                    // reset, which covers the case where Gson returned a null list.
                    ExternalLogger.ex(context, LOG_TAG, e);
                    journeysList = new ArrayList<JourneyMetadataResponseDto>(0);
                    journeyDetails = new JourneyDetailsResponseDto();
                }

                try {
                    leaderboard = gson.fromJson(fetchBody(context,"user/me/leaderboard/all/Score?max_top_results=5&max_neighbour_results=2"), LeaderBoardResponseDto.class);
                    if (leaderboard == null)  {
                        throw new Exception("user/me/leaderboard/all/Score?max_top_results=5&max_neighbour_results=2 returned null");
                    }
                } catch (Exception e) {
                    ExternalLogger.ex(context, LOG_TAG, e);
                    leaderboard = new LeaderBoardResponseDto();
                }

                try {
                    badges = gson.fromJson(fetchBody(context,"user/me/badges"), new TypeToken<List<ConfigClientBadgeDto>>() { }.getType());
                    if (badges == null)  {
                        throw new Exception("user/me/badges returned null");
                    }
                } catch (Exception e) {
                    ExternalLogger.ex(context, LOG_TAG, e);
                    badges = new ArrayList<ConfigClientBadgeDto>(0);
                }

                try {
                    driverScoreAndDetailsFull = gson.fromJson(fetchBody(context,"user/me"), DriverUserDetailsFullDto.class);
                    if (driverScoreAndDetailsFull == null)  {
                        throw new Exception("user/me returned null");
                    }
                } catch (Exception e) {
                    ExternalLogger.ex(context, LOG_TAG, e);
                    driverScoreAndDetailsFull = new DriverUserDetailsFullDto();
                }
            } else {
                // Throwing here sends the offline case to the outer catch, which replaces every
                // value and marks the result as not from the web service.
                throw new Exception("HttpConnection is not available to perform AsyncTaskGetJourneyStatistics request!");
            }
        } catch (Exception e) {
            // Also catches anything thrown outside the inner blocks, such as the date formatting.
            // Values fetched earlier in this call are discarded and replaced by defaults.
            ExternalLogger.ex(context, LOG_TAG, e);
            userStats = new ArrayList<UserStat>(0);
            driverLatestScore = new DriverUserLatestScoreResponseDto();
            journeysList = new ArrayList<JourneyMetadataResponseDto>(0);
            journeyDetails = new JourneyDetailsResponseDto();
            leaderboard = new LeaderBoardResponseDto();
            badges = new ArrayList<ConfigClientBadgeDto>(0);
            driverScoreAndDetailsFull = new DriverUserDetailsFullDto();

            statsFromWebService = false;

        }
        // The session check runs on every path, including offline, so the result reports sign-in
        // state separately from the fetch outcome.
        boolean userSignedIn = UserUtils.hasActiveSession(context, -1);
        // Each of the seven values is non-null on every path above, and the method ends by
        // constructing the object, so it does not return null.
        return new JourneyStatisticsDataObject(userStats, driverLatestScore, journeysList, journeyDetails, leaderboard, badges, driverScoreAndDetailsFull, statsFromWebService, userSignedIn);
    }
}
