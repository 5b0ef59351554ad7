package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

/**
 * Told how many bytes of a request body have been sent so far.
 */
public interface IVGDProgressListener {

    /**
     * contentLength is the full body size, and bytesWritten counts up towards it.
     */
    void onProgress(long bytesWritten, long contentLength);
}
