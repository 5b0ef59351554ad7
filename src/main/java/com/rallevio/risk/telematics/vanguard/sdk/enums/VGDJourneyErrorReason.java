/*
 * Journey error reasons, each tied to a fixed integer code that getValue returns. The codes are
 * hex literals and are not contiguous: 0x0d is never assigned, and the last four jump to 0x64,
 * 0x65, 0x3E7 and 0x3E8.
 */
package com.rallevio.risk.telematics.vanguard.sdk.enums;

public enum VGDJourneyErrorReason {

    GeneralError(0x01),
    TrainDetected(0x02),
    DurationTooShort(0x03),
    DistanceTooShort(0x04),
    SpoofingDetected(0x05),
    DNAMismatch(0x06),
    TimezoneMismatch(0x07),
    GPSInaccurate(0x08),
    NOGPS(0x09),
    SpoofingAppDetected(0x0a),
    NoFastEnoughPulses(0x0b),
    NotEnoughPulses(0x0c),
    FerryDetected(0x0e),
    ConcurrentJourney(0x0f),
    AirplaneDetected(0x10),
    TooFarFromRoad(0x11),
    PulseProcessingOnly(0x12),
    PreDNARoleUnknown(0x13),
    HasLowBattery(0x14),
    NoRecordingSettings(0x15),
    InternalTripProcessingFail(0x16),
    BackgroundAppRefreshDisabled(0x17),
    PolicyStatus(0x64),
    VehicleStatus(0x65),
    NoInternetSettings(0x3E7),
    PermissionsError(0x3E8);

    /**
     * Set once per constant by the constructor. No lookup from an int back to a constant is
     * defined here, so code that maps raw values must search values() itself.
     */
    private final int value;

    VGDJourneyErrorReason(final int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

}
