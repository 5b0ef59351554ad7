package com.rallevio.risk.telematics.vanguard.sdk.enums;

/**
 * SDK error kinds. The ordinal is the error code of a VGDError, so it reaches the JavaScript side
 * as "VGDError-<ordinal>": 0 is the code of a general failure, and the React Native login drops 3,
 * the permissions error that precedes the device step's answer.
 */
public enum VanguardError {

    /**
     * The declaration order is the error code, so reordering or inserting a constant changes the
     * codes JavaScript sees.
     */
    General,
    Credentials,
    Session,
    Permissions;

    /**
     * @return the error with this ordinal, or null when no error has it.
     */
    public static VanguardError fromOrdinal(Integer ordinal) {
        VanguardError[] values = values();
        // A null ordinal fails on unboxing; any value out of range gives null.
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return null;
    }
}
