package com.rallevio.risk.telematics.vanguard.sdk.model;

import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;

import java.io.Serializable;

/**
 * Either field may be null. Callers decide success from whichever of the response or the error is
 * set. The class is marked Serializable while its field types are not.
 */
public class VGDHttpTaskResult implements Serializable {
    private VGDHttpResponse response;
    private VGDError error;

    public VGDHttpTaskResult(
            final VGDHttpResponse response,
            final VGDError error) {

        this.response = response;
        this.error = error;
    }

    /**
     * <p>
     * Getter for the field error.
     * </p>
     *
     * @return VGDError
     */
    public VGDError getError() {
        return error;
    }

    /**
     * <p>
     * Getter for the field response.
     * </p>
     *
     * @return VGDHttpResponse
     */
    public VGDHttpResponse getResponse() {
        return response;
    }

    /**
     * <p>
     * Setter for the field error.
     * </p>
     *
     * @param result VGDError value for the error
     */
    public void setError(final VGDError result) {
        this.error = result;
    }


    /**
     * <p>
     * Setter for the field response.
     * </p>
     *
     * @param result VGDHttpResponse value for the response
     */
    public void setResponse(final VGDHttpResponse result) {
        this.response = result;
    }
}
