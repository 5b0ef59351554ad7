/*
 * Pairs a VGDJourneyErrorReason with a message. The fields change only through the two public set
 * overloads, since the single-field setters are private. The no-argument constructor leaves both
 * fields null until set is called.
 */
package com.rallevio.risk.telematics.vanguard.sdk.errors;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;

public class VGDJourneyError {

    private VGDJourneyErrorReason error;
    private String message;

    public VGDJourneyError() { }

    public VGDJourneyError(final VGDJourneyErrorReason error, final String message) {
        this.error = error;
        this.message = message;
    }

    public VGDJourneyErrorReason getError() {
        return error;
    }

    private void setError(VGDJourneyErrorReason error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    private void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Copies reason and message from another instance. A null argument is ignored and leaves the
     * current values unchanged.
     */
    public void set(final VGDJourneyError error) {
        if (error != null) {
            setError(error.getError());
            setMessage(error.getMessage());
        }
    }

    /**
     * Unlike the copy overload, this accepts null values and stores them as given.
     */
    public void set(final VGDJourneyErrorReason error, final String message) {
        setError(error);
        setMessage(message);
    }
}
