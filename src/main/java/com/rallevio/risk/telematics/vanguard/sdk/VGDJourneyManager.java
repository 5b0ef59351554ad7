package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDJourneyManager;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.dal.DalJourney;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.Calendar;

import java.util.Date;
import java.util.List;

/**
 * Journey queries and recording control for the SDK. Most query methods are not available and
 * always throw.
 */
public class VGDJourneyManager implements IVGDJourneyManager {

	private Context appContext;
	
	
	public VGDJourneyManager(Context context) {
		// Ensure we get the global application context.
		this.appContext = context.getApplicationContext();
	}
	
	
	
	/**
	 * Fetches a page of journeys filtered by statuses. Not available yet;
	 * always throws a RuntimeException.
	 * 
	 * @param page The page to retrieve.
	 * @param pageSize The page size.
	 * @param statusFilters One or more VGDJourneyStatus enums to filter by.
	 * @param reverse Whether to sort in reverse date order.
	 * 
	 * @return Never returns.
	 */
	@Override
	public List<VGDJourney> fetchPageWithStatuses(int page, int pageSize, List<VGDJourneyStatus> statusFilters, boolean reverse) {
		throw new RuntimeException("Method not available yet");
	}
	
	
	/**
	 * Fetches journeys filtered by dates, number of records and statuses.
	 * Not available yet; always throws a RuntimeException.
	 * 
	 * @param maxRecords The maximum number of records to return.
	 * @param startDate The oldest date of the earliest journey to return.
	 * @param endDate The newest date of the latest journey to return.
	 * @param statusFilters Statuses to filter by.
	 * @param reverse Whether to sort in reverse date order.
	 * 
	 * @return Never returns.
	 */
	@Override
	public List<VGDJourney> fetchWithMaxRecordsWithStatuses(int maxRecords, Date startDate, Date endDate, List<VGDJourneyStatus> statusFilters, boolean reverse) {
		throw new RuntimeException("Method not available yet");
	}

	

	/**
	 * Returns the journey that is currently being recorded.
	 * 
	 * @return The current journey or null if none is being recorded.
	 */
	@Override
	public VGDJourney getCurrentJourney() {
		long currentJourneyID = ServiceRecordJourney.getCurrentJourneyID();
		// -1 marks that no journey is being recorded.
		if (currentJourneyID != -1) {
			return DalJourney.getJourney(appContext, currentJourneyID);
		} else {
			return null;
		}
	}
	
	

	/**
	 * Returns the earliest recorded journey. Not available yet;
	 * always throws a RuntimeException.
	 * 
	 * @return Never returns.
	 */
	@Override
	public VGDJourney getEarliestJourney() {
		throw new RuntimeException("Method not available yet");
	}



	/**
	 * Fetches a journey with a given ID. Not available yet;
	 * always throws a RuntimeException.
	 * 
	 * @param journeyId The ID of the journey to look up.
	 * @return Never returns.
	 */
	@Override
	public VGDJourney getJourneyWithID(long journeyId) {
		throw new RuntimeException("Method not available yet");
	}



	/**
	 * Returns the most recently started journey. Not available yet;
	 * always throws a RuntimeException.
	 * 
	 * @return Never returns.
	 */
	@Override
	public VGDJourney getLatestJourney() {
		throw new RuntimeException("Method not available yet");
	}
	


	/**
	 * Returns the number of recorded journeys. Not available yet;
	 * always throws a RuntimeException.
	 * 
	 * @return Never returns.
	 */
	@Override
	public int getTotalJourneysRecorded() {
		throw new RuntimeException("Method not available yet");
	}
	


	/**
	 * Returns the number of recorded journeys with a matching status.
	 * Not available yet; always throws a RuntimeException.
	 * 
	 * @return Never returns.
	 */
	@Override
	public int getTotalJourneysRecordedByStatus(VGDJourneyStatus status) {
		throw new RuntimeException("Method not available yet");
	}
	
	
	
	/**
	 * Indicates whether a journey is currently being recorded.
	 * 
	 * @return True if the system is recording a journey, otherwise false.
	 */
	@Override
	public boolean isRecording() {
		// Delegates to isValidRecording, which may differ from ServiceRecordJourney.isRecording
		// used elsewhere.
		return ServiceRecordJourney.isValidRecording();
	}



	/**
	 * Instructs the system to stop recording/auto starting any journeys for x seconds. This method stops the recording,
	 * so if a journey is recording, it it done so immediately.
	 * 
	 * @param timeoutSeconds The number of seconds to stop recording for.
	 */
	@Override
	public void stopRecordingJourneyAutostartTimeout(long timeoutSeconds) {
		// The snooze deadline is an absolute time in milliseconds: now plus timeoutSeconds times
		// 1000. For example, 60 s means now + 60000 ms.
		long snoozeTime = Calendar.INSTANCE.currentTime();
		snoozeTime += (timeoutSeconds * 1000);
		// The deadline is saved before the wakeup alarm is scheduled, which suggests the alarm
		// reads the stored value.
		SettingsUtils.setAutostartSnoozeTime(appContext, snoozeTime);
		AutoStartUtils.setAutostartSnoozeWakeupAlarm(appContext);
		// Recording is stopped only after autostart has been snoozed, so the stopped journey is
		// not immediately restarted.
		if(isRecording()) {
			ServiceRecordJourney.stopRecording(appContext, VGDJourneyStopType.MANUAL, true, true, false, false);
		}	
	}
}
