/*
 * Ways a journey can start, each carrying a fixed integer code from 1 to 3 that getValue exposes.
 */
package com.rallevio.risk.telematics.vanguard.sdk.enums;

public enum VGDJourneyStartType {

    MANUAL(0x01),
    AUTO(0x02),
    EXTERNAL(0x03);

    private final int value;

    VGDJourneyStartType(final int newValue) {
        this.value = newValue;
    }

    public int getValue() {
        return this.value;
    }
}
