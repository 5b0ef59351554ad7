/*
 * Ties each journey status to the integer code from TableHelperJourneys that marks a journey's
 * state in the journeys table. This lets the journey manager's queries and counts filter by enum
 * constant instead of by raw code.
 */
package com.rallevio.risk.telematics.vanguard.sdk;

import com.talvaria.android.vanguard.sqlite.TableHelperJourneys;

/**
 * Journey statuses, one for each status code stored in the journeys table.
 */
public enum VGDJourneyStatus {

    INVALIDATED(TableHelperJourneys.JOURNEY_STATUS_INVALIDATED),
    IN_PROGRESS(TableHelperJourneys.JOURNEY_STATUS_IN_PROGRESS),
    INCOMPLETE(TableHelperJourneys.JOURNEY_STATUS_INCOMPLETE),
    COMPLETE(TableHelperJourneys.JOURNEY_STATUS_COMPLETE),
    SENDING(TableHelperJourneys.JOURNEY_STATUS_SENDING),
    SENT_FOR_SCORING(TableHelperJourneys.JOURNEY_STATUS_SENT_FOR_SCORING),
    RETRIEVED(TableHelperJourneys.JOURNEY_STATUS_RETRIEVED),
    RETRIEVED_NOT_SCORED(TableHelperJourneys.JOURNEY_STATUS_RETRIEVED_NOT_SCORED);

    /**
     * This is a table status code; it is private, and only the constructor reads or writes it.
     */
    private final int status;

    VGDJourneyStatus(final int status) {
        this.status = status;
    }
}
