/*
 * Ways a journey can stop, each carrying a fixed integer code from 1 to 7 that getValue exposes;
 * KILLED and the two incident constants sit between AUTO and EXTERNAL.
 */
package com.rallevio.risk.telematics.vanguard.sdk.enums;

public enum VGDJourneyStopType {

    MANUAL(0x01),
    AUTO(0x02),
    KILLED(0x03),
    INCIDENT_WITHOUT_POWERLOSS(0x04),
    EXTERNAL(0x05),
    HEAD_UNIT(0x06),
    INCIDENT_WITH_POWERLOSS(0x07);

    private final int value;

    VGDJourneyStopType(final int newValue) {
        this.value = newValue;
    }

    public int getValue() {
        return value;
    }
}
