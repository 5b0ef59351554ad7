/*
 * Runs as queued background work that asks the server for the processed result of one locally
 * recorded journey and applies it to local storage. doServiceWork first reads the journey's owner
 * and retry state from the journeys provider. It stops early if the owner is not the active user,
 * or if the back-off window has not passed and the request did not come from a push. Otherwise it
 * posts a JSON request to the service's journey/get endpoint. Depending on the returned status it
 * stores or deletes the journey, broadcasts that a journey was retrieved and refreshes badges, or
 * bumps the retry counters for a later attempt.
 */
package com.talvaria.android.vanguard.journeys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.badges.AsyncTaskGetAllBadges;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ContentProviderVanguard;
import com.talvaria.android.vanguard.sqlite.ProviderFeedback;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.sqlite.ProviderMetrics;
import com.talvaria.android.vanguard.sqlite.ProviderSubScores;
import com.talvaria.android.vanguard.users.ServiceSyncUser;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.HttpStatusChecker;
import com.talvaria.android.vanguard.webservicepojo.Event;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysRequest;
import com.talvaria.android.vanguard.webservicepojo.GetJourneysResponse;
import com.talvaria.android.vanguard.webservicepojo.Journey;
import com.talvaria.android.vanguard.webservicepojo.SubScoreKeyValuePair;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Each queued intent names a single journey by id; retrieveJourney builds such intents and the
 * base class calls doServiceWork for each one.
 */
public class ServiceRetrieveJourney extends JobIntentServiceBase {
	
	/**
	 * Local broadcast action sent after a status 1 or -40 response, with "result_type_key" set to
	 * 1.
	 */
	public static final String JOURNEY_RETRIEVED_BROADCAST = "journey_retrieved_broadcast";
	
	public static final String JOURNEY_RECEIVED_KEY = "journeys_received_key";
	public static final String JOURNEY_RECEIVED_BROADCAST = "journeys_received_broadcast";
	
	/**
	 * Extra key for the journey id, used both in the incoming intent and in every feedback bundle
	 * sent to the receiver.
	 */
	public static final String TAG_JOURNEY_ID = "journey_id";

	/**
	 * Extra key that carries the phone journey id on the intent opened when the journey-ready
	 * notification is tapped.
	 */
	public static final String TAG_JOURNEY_READY_NOTIFICATION_JID = "journey_ready_notification_jid";
	
	public static final String TAG_JSON_RESULT_CODE = "res";
	public static final String TAG_REFRESH_BADGES_COUNT = "tag_refresh_badges_count";
	
	private static final String LOG_TAG = ServiceRetrieveJourney.class.getSimpleName();
	
	/**
	 * Parses server date strings whose last six characters are a zone offset; the code reuses
	 * those six characters, so "+01:00" becomes the zone string "GMT+01:00".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", LocaleUtils.getLocale());

	@Override
	protected boolean doServiceWork(ResultReceiver talvariaResultReceiver, Intent intent) {
		// Set to true only when the server answered with status 1, -999 or -40; other paths that
		// reach the end return false.
		boolean returnValue = false;
		
		// getLong returns 0 when the extra is absent.
		long vgdJourneyId = intent.getExtras().getLong(TAG_JOURNEY_ID);
		boolean wasFromPush = intent.getExtras().getBoolean("from_push");
		boolean returnPulses = intent.getExtras().getBoolean("get_pulses");
		// These defaults remain when the journey row is not found, so userId stays -1.
		long dealWithFrequencyAfterTimeSeconds = -1;
		int retrievalFrequencyScore = 0;
		int userId = -1;
		
		// Column l holds the time of the last retrieval attempt and is compared against the
		// millisecond clock, m counts attempts, and s is the owning user.
		String[] projection = {"l", "m", "s"};
		
		//check when the journey was retrieved before

		Cursor c = getContentResolver().query(Uri.parse(ProviderJourneys.getJourneyGetById(this) + "/" + vgdJourneyId), projection, null, null, null);
		Calendar currentTime = Calendar.INSTANCE;
		long currentTimeMillis = currentTime.currentTime();
		
		try {
			// With no matching row the defaults above are kept and the user check below decides
			// what happens.
			if (c.moveToFirst()) {
				dealWithFrequencyAfterTimeSeconds = c.getLong(c.getColumnIndex("l"));
				retrievalFrequencyScore = c.getInt(c.getColumnIndex("m"));
				userId = c.getInt(c.getColumnIndex("s"));
				}
		}
		catch (Exception e) {
			ExternalLogger.ex(this, "ServiceRetrieveJourney", e);
			// The exception is logged and rethrown, so the job fails; the finally block still
			// closes the cursor.
			throw e;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	
		//User Check
		int currentUserId = UserUtils.getActiveUserId(this);
		
		// A missing row (userId -1) fails this check whenever a user is logged in; if no user is
		// logged in either, both are -1 and processing continues.
		if(userId != currentUserId){
			Bundle resultData2 = new Bundle();
			resultData2.putString("service_name", LOG_TAG);
			resultData2.putLong(TAG_JOURNEY_ID, vgdJourneyId);
			// Every feedback message from this class uses code 20480 with the service name and
			// journey id.
			sendServiceFeedback(talvariaResultReceiver, 20480, resultData2);
			String userMessage = "Aborting retrieval for JourneyID " + vgdJourneyId + 
					" - " + ((currentUserId == -1)? "No user logged in" : "Journey not recorded by active user ID");
			ExternalLogger.d(this, LOG_TAG, userMessage);  
			
			// Returns true, the same as a handled retrieval, without contacting the server.
			return true;
		}
		
		// Decides whether enough time has passed since the last attempt; a push request ignores
		// this result.
		boolean waitTooShort = true;
		
		// A journey never retried must be at least 120000 ms (two minutes) past its stored time
		// before retrieval.
		if (retrievalFrequencyScore == 0 && currentTimeMillis - dealWithFrequencyAfterTimeSeconds > 120000) {	//Just stored, do soon-ish
			waitTooShort = false;
		}
		if (retrievalFrequencyScore > 0) {																		//Not just stored, start backing off
			// The wait grows by two minutes per earlier attempt, for example score 3 gives 3 ×
			// 60000 × 2 = 360000 ms, six minutes.
			long timeTillTry = retrievalFrequencyScore * 60000L * 2L;

			// From score 30 upward the wait is capped at 3600000 ms, one hour.
			if (timeTillTry >= 3600000L) {
				timeTillTry = 3600000L;
			}
			if (currentTimeMillis - dealWithFrequencyAfterTimeSeconds > timeTillTry) {
				waitTooShort = false;
			}
		}
		
		// Only a push request or an elapsed back-off window reaches the network.
		if(wasFromPush || !waitTooShort){
		
			//create and serialise the request
	
			GetJourneysRequest request = new GetJourneysRequest();
			// The user token is placed in the request body only when OAuth2 is disabled.
			if(!UserUtils.isOAuth2Enable(this))
				request.setUsertoken(UserUtils.getActiveUserToken(this));
			// The request always asks for exactly one journey, so a valid response must contain
			// exactly one.
			List<Long> requestedJourneys = new ArrayList<Long>(0);
			requestedJourneys.add(vgdJourneyId);
			request.setJourneysRequestType(GetJourneysRequest.JOURNEYS_REQUEST_TYPE_RETRIEVE);
			request.setRequestedPhoneJourneyIds(requestedJourneys);
			request.setReturnPulses(returnPulses);
			// Asks the server for the sub score types this app needs; they are stored per journey
			// in storeJourney.
			request.setSubScoreTypes(JourneyUtils.getRequiredSubScoreTypes(this));
	
			Gson gson = new Gson();
			String requestJSONString = gson.toJson(request);
	
			//send the request over HTTP
	
			if (!StringUtils.isNullOrWhiteSpace(requestJSONString) && HTTPUtils.isHTTPConnectionPossible(this,SettingsUtils.getJourneyUploadUseWifiOnly(this))) {
	
				HTTPRequestResult httpResult = null;
				// The endpoint is derived from the configured service base URL each time.
				String journeyRetrievalURL = SettingsUtils.getServiceBaseUrl(this) + "/journey/get";
				httpResult = HTTPUtils.processJSONRequest(this, journeyRetrievalURL, false, false, requestJSONString, true);
	
				// A null result or a transport exception ends processing silently, with no
				// feedback, no retry counter update and a false return.
				if (httpResult != null && httpResult.getException() == null) {
	
					if (httpResult.getStatusCode() == 200) {
						//Valid Status Code
						String sensitiveJSONResponseString = StringUtils.convertStreamToString(this, httpResult.getStream(), "UTF-8");
						String jsonResponseString = sensitiveJSONResponseString;
	
						// The raw response body is passed to the configured HTTP logger before
						// parsing.
						HTTPLogger.logResult(this, SettingsUtils.getHttpLogger(this), jsonResponseString);
	
						GetJourneysResponse response = gson.fromJson(jsonResponseString, GetJourneysResponse.class);
	
						ContentValues cv = new ContentValues();
						// The response is used only if the result code is 1 and exactly one
						// journey came back; otherwise nothing is updated and false is returned.
						if (response != null && response.getResultcode() == 1 && response.getJourneys() != null && response.getJourneys().size() == 1) {
						
							//The request was successful, so now we can process the response.
	
							Journey journey = response.getJourneys().get(0);
	
							// The long status is cast to int so it can select a case.
							switch ((int) journey.getStatus()) {
							// Status 1 is a completed journey: it triggers a user sync, sends
							// feedback, then stores the data or deletes it.
							case 1:
								//Sync the user from the server again.
								JobIntentServiceBase.enqueueWork(this, new Intent(), ServiceSyncUser.class);
								//copy all the data across
								ExternalLogger.i(this, LOG_TAG, String.format("Journey ID %1$s response code %2$s", journey.getPhoneJourneyID(), journey.getStatus()));
								
								//send feedback to the receiver
								Bundle resultData = new Bundle();
								resultData.putString("service_name", LOG_TAG);
								resultData.putLong(TAG_JOURNEY_ID, vgdJourneyId);
	
								sendServiceFeedback(talvariaResultReceiver, 20480, resultData);
								
								// In lite mode the result is not kept, and all local data for the
								// journey is removed instead.
								if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.IS_VANGUARD_LITE)) {
									deleteJourneyData(vgdJourneyId);
								}
								else {
									storeJourney(journey, wasFromPush);
								}
								
								// Flag that a journey has been retrieved
								Bundle resultDataJourneyRetrieved = new Bundle();
								// Listeners learn that a journey changed through this local
								// broadcast, which does not carry the journey id.
								Intent intentJourneyRetrieved = new Intent(JOURNEY_RETRIEVED_BROADCAST);
								resultDataJourneyRetrieved.putInt("result_type_key", 1);
								intentJourneyRetrieved.putExtras(resultDataJourneyRetrieved);
								LocalBroadcastManager.getInstance(this).sendBroadcast(intentJourneyRetrieved);
							
								returnValue = true;
	
								break;
							// Status -999 removes the journey and its related rows and sets the
							// failed-journeys flag, without feedback or broadcast.
							case -999:
								//delete the journey and any associated pulses/metrics
								
								ExternalLogger.i(this, LOG_TAG, String.format("Journey ID %1$s response code JOURNEY_TO_BE_REMOVED - journey will be deleted", journey.getPhoneJourneyID()));
	
								deleteJourneyData(vgdJourneyId);
	
								SettingsUtils.setHasFailedJourneys(this, true);
								
								returnValue = true;
								break;
								
							// Status -40 follows the same steps as status 1, but storeJourney then
							// treats it as an invalid journey because its status is not 1.
							case -40:
								//Sync the user from the server again.
								JobIntentServiceBase.enqueueWork(this, new Intent(), ServiceSyncUser.class);
								ExternalLogger.i(this, LOG_TAG, String.format("Journey ID %1$s response code %2$s", journey.getPhoneJourneyID(), journey.getStatus()));
								//send feedback to the receiver
								Bundle resultData2 = new Bundle();
								resultData2.putString("service_name", LOG_TAG);
								resultData2.putLong(TAG_JOURNEY_ID, vgdJourneyId);
								sendServiceFeedback(talvariaResultReceiver, 20480, resultData2);
								
								if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.IS_VANGUARD_LITE)) {
									deleteJourneyData(vgdJourneyId);
								}
								else {
									storeJourney(journey, wasFromPush);
								}
								
								// Flag that a journey has been retrieved
								Bundle resultDataJourneyRetrieved2 = new Bundle();
								Intent intentJourneyRetrieved2 = new Intent(JOURNEY_RETRIEVED_BROADCAST);
								resultDataJourneyRetrieved2.putInt("result_type_key", 1);
								intentJourneyRetrieved2.putExtras(resultDataJourneyRetrieved2);
								LocalBroadcastManager.getInstance(this).sendBroadcast(intentJourneyRetrieved2);
							
								returnValue = true;
								break;
							// Any other status means the result is not ready, so the attempt time
							// and count are stored to lengthen the next wait.
							default:
								//Update the number of retrieval attempts
								cv.put("l", currentTime.currentTime());
								// Pre-increment stores the raised count, for example 2 becomes 3,
								// so the next wait is six minutes.
								cv.put("m", ++retrievalFrequencyScore);
									
								getContentResolver().update(Uri.parse(ProviderJourneys.getJourneyGetById(this) + "/" + vgdJourneyId), cv, null, null);
							}
						}
					}
					else {
						// Retrieval failed.
						ExternalLogger.w(this, LOG_TAG, "httpResult invalid status code");
						(new HttpStatusChecker(this)).handleBadStatusCode(httpResult.getStatusCode(), httpResult.getHeaders(), httpResult.getBytes(), "UTF-8");
					}
				}
			}
		}
		else {
			//message for over-frequent retrieval attempt
			Bundle resultData = new Bundle();
			resultData.putString("service_name", LOG_TAG);
			resultData.putLong(TAG_JOURNEY_ID, vgdJourneyId);
			sendServiceFeedback(talvariaResultReceiver, 20480, resultData);
			String userMessage = "Aborting retrieval for JourneyID " + vgdJourneyId + " as last retrieval was too recent and this is not from a push";
			ExternalLogger.d(this, LOG_TAG, userMessage);  
			
			return true;
		}
		
		// Badges are refreshed only after a handled status and only outside lite mode.
		if (returnValue) {
			//Not Vanguard Lite
			if (!SdkSettingUtil.getBooleanSetting(this, SdkSetting.IS_VANGUARD_LITE)) {
				//refresh the badges
				AsyncTaskGetAllBadges badgeTasks = new AsyncTaskGetAllBadges(this, null); 
				badgeTasks.execute();
			}
		}
		
		return returnValue;
	}

	/**
	 * Queues a retrieval, but only when a context is given and the id is positive; otherwise it
	 * just logs.
	 */
	public static void retrieveJourney(Context context, TalvariaResultReceiver talvariaResultReceiver, long vgdJourneyID, boolean isPush, boolean returnPulses) {
		
		ExternalLogger.d(context, LOG_TAG, "Retrieve Journey ID " + vgdJourneyID); 
		
		if(context != null && vgdJourneyID > 0){
			Intent intent = new Intent();
			intent.putExtra("service_receiver", talvariaResultReceiver);
			intent.putExtra(TAG_JOURNEY_ID, vgdJourneyID);
			intent.putExtra("from_push", isPush);
			intent.putExtra("get_pulses", returnPulses);
			// The work runs later on the job service, so this call returns before any network
			// activity.
			JobIntentServiceBase.enqueueWork(context, intent, ServiceRetrieveJourney.class);
		}
	}

	/**
	 * Returns false without writing anything if the start or end date cannot be parsed; otherwise
	 * it writes the journey and its details and returns true.
	 */
	private boolean storeJourney(Journey journey, boolean isPushNotification) {
		boolean returnValue = false;
		
        ContentValues cv = new ContentValues();
		long journeyStartTimeMilliseconds = 0;
		String journeyStartTimeZone = null;
		
		try {
			journeyStartTimeMilliseconds = DATE_FORMAT.parse(journey.getLocalStartDate()).getTime();
			// Keeps the offset text from the date string so the local zone can be rebuilt for
			// display.
			journeyStartTimeZone = "GMT" + journey.getLocalStartDate().substring(journey.getLocalStartDate().length() - 6);
		}
		catch (ParseException e) {
			//unable to parse the start date, so this journey data is useless
			ExternalLogger.e(this, LOG_TAG, String.format("Date String Parsing Exception on Start Time: %1$s, expecting format: %2$s", journey.getLocalStartDate(), DATE_FORMAT.toPattern()));
			
			return returnValue;
		}

		long journeyEndTimeMilliseconds = 0;
		String journeyEndTimeZone = null;
		
		try {
			journeyEndTimeMilliseconds = DATE_FORMAT.parse(journey.getLocalEndDate()).getTime();
			journeyEndTimeZone = "GMT" + journey.getLocalEndDate().substring(journey.getLocalEndDate().length() - 6);
		}
		catch (ParseException e) {
			//unable to parse the end date, so this journey data is useless
			ExternalLogger.e(this, LOG_TAG, String.format("Date String Parsing Exception on End Time: %1$s, expecting format: %2$s", journey.getLocalEndDate(), DATE_FORMAT.toPattern()));
			
			return returnValue;
		}
		
		// The ADNA threshold is updated only when the server sent one, and it is applied to the
		// user who owns this journey.
		Boolean newADNAThreshold = journey.getADNAPostThreshold();
		if(newADNAThreshold != null) {				
			final int userId = JourneyUtils.getUserIdForJourney(this, journey.getPhoneJourneyID());
			UserUtils.setUserPostADNAThreshold(this, newADNAThreshold, userId);
		}
		
		//Set when the journey was rejected for a DNA mismatch
		boolean isMobileOrScannerDriving = false;
		
		// Status 1 marks the journey with state 6 and the verified-driver role.
		if (journey.getStatus() == 1L) {		//Good journey
			cv.put("j", 6);
			cv.put("z", JourneyUtils.eUserRole.DRIVER_VERIFIED.getValue());
		}
		else if (SettingsUtils.getADNAEnabled(this) && journey.getInvalidReasonEnum() == VGDJourneyErrorReason.DNAMismatch.getValue()) {		//Bad journey due to DNA Mismatch
			// A DNA mismatch with ADNA enabled gives state 7, stores the reason and unknown role,
			// and suppresses the ready notification.
			cv.put("j", 7);
			
			cv.put("w", journey.getInvalidReasonEnum());
			cv.put("x", journey.getInvalidReason());
			cv.put("z", JourneyUtils.eUserRole.UNKNOWN.getValue());
			
			isMobileOrScannerDriving = true;
		}
		else {			//All other invalid journeys
			// Other invalid journeys are deleted unless the setting to keep them is on, in which
			// case they get state -1 with the reason.
			if (!SettingsUtils.getDoNotDeleteServerInvalidatedJourneys(this)) {
				JourneyUtils.deleteJourney(this,journey.getPhoneJourneyID());
			}
			else {
				cv.put("j", -1);
				cv.put("w", journey.getInvalidReasonEnum());
				cv.put("x", journey.getInvalidReason());
			}
			
			//A concurrent journey error triggers a journey sync
			if (journey.getInvalidReasonEnum() == VGDJourneyErrorReason.ConcurrentJourney.getValue()) {
				// Resend
				JobIntentServiceBase.enqueueWork(this, new Intent(), ServiceSyncJourneys.class);
			}
			
			//The journey was deleted, so there is nothing more to store
			if (!SettingsUtils.getDoNotDeleteServerInvalidatedJourneys(this)) {
				// After deletion nothing else is written, so true is returned here.
				return true;
			}
		}
		
		// Fields below are written for status 1, DNA mismatch, and kept invalid journeys alike.
		cv.put("a", journey.getPhoneJourneyID());
		cv.put("b", journeyStartTimeMilliseconds);
		cv.put("c", journeyStartTimeZone);
		cv.put("e", journeyEndTimeMilliseconds);
		cv.put("f", journeyEndTimeZone);
		cv.put("d", journey.getStartPoint());
		cv.put("g", journey.getEndPoint());
		cv.put("h", journey.getTotalDuration());
		cv.put("i", journey.getTotalDistance());
		// Column k is reset to 0 on every store.
		cv.put("k", 0);
		
		// A server polyline replaces the local pulses, which are then deleted; without one, a
		// polyline is built from the stored pulses.
		if (!StringUtils.isNullOrWhiteSpace(journey.getPolyline())) {
			//This journey was received with a polyline. Update the polyline string, and delete the pulse data.
			
			ExternalLogger.v(this, LOG_TAG, "Polyline fetched from server");
			
			cv.put("t", journey.getPolyline());
			
			JourneyUtils.deletePulses(this, journey.getPhoneJourneyID());
		}
		else {
			ExternalLogger.v(this, LOG_TAG, "No Polyline received from server, generating own from pulses");
			
			//generate a polyline string from the pulses
			JourneyUtils.minimisePulsesToPolyline(this, journey.getPhoneJourneyID());
		}
		
		// Each sub score becomes its own row linked to the journey; the ContentValues object is
		// cleared and reused per row.
		if (journey.getSubscores() != null && journey.getSubscores().size() > 0) {
			ContentValues subscoreCV = new ContentValues();
			
			for (SubScoreKeyValuePair value : journey.getSubscores()) {
				subscoreCV.clear();
				subscoreCV.put("a", value.getKey());
				subscoreCV.put("b", value.getValue());
				subscoreCV.put("c", journey.getPhoneJourneyID());
				
				getContentResolver().insert(ProviderSubScores.getUriInsertSubScore(this), subscoreCV);
			}
		}
		
		// Update this journey
		getContentResolver().update(Uri.parse(ProviderJourneys.getJourneyGetById(this) + "/" + journey.getPhoneJourneyID()), cv, null, null);
		
		// Existing events for the journey are deleted first, so a repeated retrieval replaces them
		// rather than adding duplicates.
		String eventWhereClause = "a = " + journey.getPhoneJourneyID();
		getContentResolver().delete(ContentProviderVanguard.CONTENT_URI_EVENTS, eventWhereClause, null);
		
		if (journey.getEvents() != null) {
			// Add all events
			
			for (Event event : journey.getEvents()) {
				// cv still holds the journey fields, so it must be cleared before each event row.
				cv.clear();
				
				long eventDateTime = 0;
				String eventLocalTimeZone = null;
				
				try {
					eventDateTime = DATE_FORMAT.parse(event.getLocalDTM()).getTime();
					eventLocalTimeZone = "GMT" + event.getLocalDTM().substring(event.getLocalDTM().length() - 6);
				}
				catch (ParseException e) {
					//Unable to Parse Date string from JSON Object. Event will be skipped.
					ExternalLogger.e(this, LOG_TAG, String.format("Unable to Parse Date String from JSON Event: %1$s, expecting format: %2$s", event.getLocalDTM(), DATE_FORMAT.toPattern()));
					
					// An event with an unparseable time is skipped; the rest are still inserted.
					continue;
				}
				
				cv.put("a", journey.getPhoneJourneyID());
				cv.put("e", eventDateTime);
				cv.put("f", eventLocalTimeZone);
				cv.put("c", event.getLatitude());
				cv.put("d", event.getLongitude());
				cv.put("b", event.getEventType());
				cv.put("g", event.getLimit());
				cv.put("h", event.getActual());
				
				getContentResolver().insert(ContentProviderVanguard.CONTENT_URI_EVENTS, cv);
			}
		}

		if (journey.getFeedback() != null && journey.getFeedback().size() > 0) {
			//This journey was received with some feedback
			ExternalLogger.d(this, LOG_TAG, "Feedback count:" + journey.getFeedback().size());
			
			// A null feedback URI means no feedback provider is configured, so feedback is logged
			// and dropped.
			if (ProviderFeedback.getFeedbackInsert(this) == null) {
				//No FeedbackProvider has been defined
				ExternalLogger.w(this, LOG_TAG, "No provider for feedback");
			}
			else {
				for (String feedback : journey.getFeedback()) {
					//add one feedback record to the provider
					cv.clear();
					
					cv.put("a", journey.getPhoneJourneyID());
					cv.put("b", feedback);
				
					getContentResolver().insert(ProviderFeedback.getFeedbackInsert(this), cv);
				}
			}
		}
		
		// The notification appears only for push-triggered retrievals, not for DNA mismatches, and
		// only if the user enabled it.
		if (isPushNotification && !isMobileOrScannerDriving) {
			if (UserUtils.getShowJourneyReadyNotification(this)) {
				showJourneyReadyNotification(journey.getPhoneJourneyID(), journeyStartTimeMilliseconds, journeyStartTimeZone, journey.getEndPoint());
			}
		}
		
		returnValue = true;
		
		return returnValue;
	}
	
	/**
	 * Builds and posts a tappable notification that opens the app at the retrieved journey.
	 */
	private void showJourneyReadyNotification(long phoneJourneyId, long journeyStartTimeMilliseconds, String journeyStartTimeZone, String endPoint) {
		
		ExternalLogger.v(this, LOG_TAG, "Showing Journey Ready Notification");
		
		//format the journey start time into a human readable string
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM HH:mm", LocaleUtils.getLocale());
		// Uses the zone rebuilt from the server string, so the shown time is the journey's local
		// start time.
		sdf.setTimeZone(TimeZone.getTimeZone(journeyStartTimeZone));
		String journeyStartTimeTring = sdf.format(new Date(journeyStartTimeMilliseconds));
		
		String finalEndPoint = "";
		// An end point that is null or the literal text "null" is left out of the ticker text.
		if(endPoint != null && !endPoint.equals("null"))
		{
			finalEndPoint = getString(R.string.notification_journeyready_goingto, endPoint);
			
		}
		
		// Newlines in the app name are replaced with spaces so the title and ticker stay on one
		// line.
		String appName = SdkSettingUtil.getStringSetting(this, SdkSetting.APP_NAME).replaceAll("\n", " ");
		String messageTickerText = getString(R.string.notification_journeyready_ticker, 
				appName,
				journeyStartTimeTring, 
				finalEndPoint);
		
		//specify which activity to call when the notification is clicked
		Intent notifyIntent = new Intent();
		
		String journeyReadyClass = SdkSettingUtil.getStringSetting(this, SdkSetting.JOURNEY_READY_CLASS);
		// Opens the main screen when maps are disabled, otherwise the configured journey-ready
		// screen.
		String useThisClass = (!SettingsUtils.getUseMaps(this))? SdkSettingUtil.getStringSetting(this, SdkSetting.MAIN_CLASS) : journeyReadyClass;
		notifyIntent.putExtra(TAG_JOURNEY_READY_NOTIFICATION_JID
				, phoneJourneyId);
		
		notifyIntent.setClassName(getApplicationContext(), useThisClass);
		
		// These flags reuse an existing instance of the target activity instead of stacking a new
		// one.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		//the pendingintent is used for when the user clicks on the notification
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder messageNotificationBuilder = 
				new NotificationCompat.Builder(this, "CHANNEL_MESSAGE_ID")
		.setContentIntent(pendingIntent)
		
		.setContentTitle(getResources().getString(R.string.notification_journeyready_title
				, appName))
		.setContentText(getResources().getString(R.string.notification_journeyready_message))
		.setTicker(messageTickerText)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_complete))
		.setSmallIcon(R.drawable.ic_notify_complete)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

		.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

        .setCategory(NotificationCompat.CATEGORY_EVENT)
        .setGroup("com.talvaria.android.vanguard.notifications.group.main");

		// Creates the notification channel before the notification is posted.
		NotificationUtil.createNotificationChannel(this);

		Notification notification = messageNotificationBuilder.build();

		if (SettingsUtils.getUseNotificationSounds(this)) {
			NotificationUtil.setSound(this, notification);
		}
		
		// The notification is dismissed when tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
	    NotificationManager messageNotifcationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id 30578 means a new journey-ready notification replaces the previous one
	    // rather than adding another.
	    messageNotifcationManager.notify(30578, notification);
	}
  
	/**
	 * Removes events, feedback and pulses for the journey before deleting the journey row itself.
	 */
	private void deleteJourneyData(long phoneJourneyId) {
		final String eventWhereClause = "a = " + phoneJourneyId;
		getContentResolver().delete(ContentProviderVanguard.CONTENT_URI_EVENTS, eventWhereClause, null);

		getContentResolver().delete(Uri.parse(ProviderFeedback.getFeedbackDeleteByJourneyId(this) + "/" + phoneJourneyId), null, null);

		getContentResolver().delete(Uri.parse(ProviderMetrics.getGetPulsesForJourney(this) + "/" + phoneJourneyId), null, null);

		getContentResolver().delete(Uri.parse(ProviderJourneys.getJourneyGetById(this) + "/" + phoneJourneyId), null, null);
	}
}
