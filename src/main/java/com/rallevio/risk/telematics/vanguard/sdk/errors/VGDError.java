/*
 * A mutable error holder made of a numeric code, a message and a domain. The shorter constructors
 * chain to the three-argument one and fill any missing text with an empty string. getVanguardError
 * turns the stored code into a VanguardError through VanguardError.fromOrdinal, and toString
 * prints all three fields for logging.
 */
package com.rallevio.risk.telematics.vanguard.sdk.errors;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VanguardError;

@SuppressWarnings({"WeakerAccess", "unused"})
public class VGDError {

    private Integer errorCode;
    private String errorMessage;
    private String errorDomain;

    // The message and domain become empty strings rather than null, so callers reading them after
    // this constructor get non-null text.
    public VGDError(final Integer errorCode) {
        this(errorCode, "", "");
    }

    public VGDError(final Integer errorCode, final String errorMsg) {
        this(errorCode, errorMsg, "");
    }

    public VGDError(final Integer errorCode, final String errorMsg, final String errorDomain) {
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
        this.errorDomain = errorDomain;
    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public String getErrorDomain() {
        return this.errorDomain;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    // Computed on each call from the current errorCode, so it follows any later setErrorCode.
    public VanguardError getVanguardError() {
        return VanguardError.fromOrdinal(getErrorCode());
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDomain(String errorDomain) {
        this.errorDomain = errorDomain;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Wraps message and domain in single quotes, so an empty string shows as '' and can be
        // told apart from null.
        return "VGDError{" +
               "errorCode=" + errorCode +
               ", errorMessage='" + errorMessage + '\'' +
               ", errorDomain='" + errorDomain + '\'' +
               '}';
    }
}
