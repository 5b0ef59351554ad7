/*
 * Defines the journey operations the SDK offers. These are paged and date-bounded queries filtered
 * by lists of VGDJourneyStatus, lookups of one journey by id or position, counts in total or by
 * status, and checks on recording. Its list methods take a reverse flag for the order of results.
 */
package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourneyStatus;

import java.util.Date;
import java.util.List;

/**
 * Journey queries and recording control.
 */
public interface IVGDJourneyManager {

    List<VGDJourney> fetchPageWithStatuses(int page, int pageSize, List<VGDJourneyStatus> statusFilters, boolean reverse);

    List<VGDJourney> fetchWithMaxRecordsWithStatuses(int maxRecords, Date startDate, Date endDate, List<VGDJourneyStatus> statusFilters, boolean reverse);

    VGDJourney getCurrentJourney();

    VGDJourney getEarliestJourney();

    VGDJourney getJourneyWithID(long journeyId);

    VGDJourney getLatestJourney();

    int getTotalJourneysRecorded();

    int getTotalJourneysRecordedByStatus(VGDJourneyStatus status);

    boolean isRecording();

    /**
     * The timeout is given in seconds.
     */
    void stopRecordingJourneyAutostartTimeout(long timeoutSeconds);
}
