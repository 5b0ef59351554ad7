package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;

/**
 * Completion callback of an SDK operation; the error is null on success.
 */
public interface ICompleteListener {

    /**
     * A non-null error means the operation failed.
     */
    void onComplete(VGDError error);
}
