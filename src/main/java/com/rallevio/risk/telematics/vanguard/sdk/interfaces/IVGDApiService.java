package com.rallevio.risk.telematics.vanguard.sdk.interfaces;

import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;

/**
 * Sends web-service requests and hands the result to a listener.
 */
public interface IVGDApiService {

    void sendRequest(VGDHttpRequest request, IVGDHttpCompleteListener listener);

    /**
     * The result still arrives through the listener, as with sendRequest, and never as a return
     * value.
     */
    void sendSyncronousRequest(VGDHttpRequest request, IVGDHttpCompleteListener listener);
}
