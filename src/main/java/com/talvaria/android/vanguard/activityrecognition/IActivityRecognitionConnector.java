package com.talvaria.android.vanguard.activityrecognition;

import android.os.Bundle;

/**
 * com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
 * com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
 *
 */
public interface IActivityRecognitionConnector {
    /**
     * 用于创建ApiClient.
     * @return Object
     */
    public Object getConnectorStud();

    /**
     * 与{@link ConnectionCallbacks#onConnected}相同
     * @param connectionHint 
     */
    public void onConnected(Bundle connectionHint);

    /**
     * 与{@link ConnectionCallbacks#onConnectionSuspended}相同
     * @param cause
     */
    public void onConnectionSuspended(int cause);

    /**
     * 与 {@link OnConnectionFailedListener#onConnectionFailed}相同.
     * @param result
     */
    public void onConnectionFailed(VanguardActivityRecognitionResult result);
}
