package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;

/**
 * Completion callback of a web-service request; the error is null on success.
 */
public interface IVGDHttpCompleteListener {

    /**
     * Callers check the error before using the response.
     */
    void onComplete(VGDHttpResponse response, VGDError error);
}
