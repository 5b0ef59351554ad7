/*
 * Reacts to connection events from an activity-recognition API client. On connect it asks for
 * activity updates every 30 seconds, delivered to the client's pending intent, and on suspension
 * it removes them. GoogleApiClientImpl creates it, calls onConnected from its connect and calls
 * onConnectionSuspended from its disconnect. Both failure callbacks only log or do nothing.
 */
package com.talvaria.android.vanguard.activityrecognition.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionConnector;
import com.talvaria.android.vanguard.activityrecognition.VanguardActivityRecognitionResult;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class GoogleActivityRecognitionConnector implements IActivityRecognitionConnector, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so the sequence numbers run across all instances. For example, the third message is
     * logged as "0003  GoogleActivityRecognitionConnector: ...".
     */
    private static int logCount = 0;
    private final IActivityRecognitionApiClient apiClient;
    private final Context context;

    public GoogleActivityRecognitionConnector(Context context, IActivityRecognitionApiClient apiClient) {
        super();
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
        ExternalLogger.d(context,"GoogleActivityRecognitionConnector","call GoogleActivityRecognitionConnector construction");
    }

    private static void logMessage(Context context,Class clazz, String message) {
        // %04d pads the count to four digits, and from 10000 on it prints more digits.
        ExternalLogger.v(context,"GoogleActivityRecognitionConnector",String.format("%04d  %s: %s", ++logCount, clazz.getSimpleName(), message));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        ExternalLogger.d(context,"GoogleActivityRecognitionConnector","connected to activity recognition client and start activity updates request ");
        // Being connected to the client, schedule for activity recognition
        if ((apiClient == null) || !apiClient.isConnected() || !PermissionsManager.hasAllPermissions(context, true)) {
            // Abort, can't proceed further
            logMessage(context,this, "Unable to start sampling due to disconnected API client");
        } else {
            // 30 * 1000 is a 30000 ms detection interval. The request goes through the client's
            // IActivityRecognition, which is GoogleActivityRecognitionImpl in GoogleApiClientImpl.
            apiClient.getActivityRecognition().requestActivityUpdates(apiClient, 30 * 1000, apiClient.getPendingIntent());

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        logMessage(context,this, "onConnectionSuspended");
        // GoogleApiClientImpl.disconnect clears its flag before calling this, so this branch is
        // skipped on that path. That method removes the updates from its client itself.
        if (apiClient.isConnected()) {
            // Remove previously requested activity updates
            apiClient.getActivityRecognition().removeActivityUpdates(apiClient, apiClient.getPendingIntent());
            ExternalLogger.d(context,"GoogleActivityRecognitionConnector","Activity recognition updates has been removed . ");
        }
    }

    @Override
    public void onConnectionFailed(VanguardActivityRecognitionResult result) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ExternalLogger.d(context,"GoogleActivityRecognitionConnector","onConnectionFailed ");
    }

    /**
     * Passing this picks this overload rather than the Class one, and it logs the runtime class
     * name.
     */
    private static void logMessage(Context context,Object source, String message) {
        logMessage(context,source.getClass(), message);
    }

    @Override
    public Object getConnectorStud() {
        return this;
    }
}
