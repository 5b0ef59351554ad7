/*
 * Listener for recording events. A successful start, a failed start and a stop each have their own
 * callback, and a stop also carries a VGDJourneyError.
 */
package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;

/**
 * Told when journey recording starts, fails to start or stops.
 */
public interface IVGDJourneyRecording {

    void didStartWithType(VGDJourneyStartType startType);

    void failedToStartWithError(VGDJourneyError error);

    void didStopWithType(VGDJourneyStopType stopType, VGDJourneyError error);
}
