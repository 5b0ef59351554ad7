/*
 * Starts and stops geofence-based activity updates in response to connection events from the API
 * client. On connect it asks the client's recognition object to request updates at a 30000 ms
 * interval, using the client's pending intent. On suspension it removes those updates, but only
 * while the client still reports itself connected. AmapApiClientImpl builds this connector and
 * drives these callbacks from its connect and disconnect methods.
 */
package com.talvaria.android.vanguard.activityrecognition.amap;

import android.content.Context;
import android.os.Bundle;

import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionConnector;
import com.talvaria.android.vanguard.activityrecognition.VanguardActivityRecognitionResult;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class AmapActivityRecognitionConnector implements IActivityRecognitionConnector {

    private final Context context;


    private final IActivityRecognitionApiClient apiClient;


    public AmapActivityRecognitionConnector(Context context, IActivityRecognitionApiClient apiClient) {
        // Stores the application context rather than the caller's context, so the connector does
        // not keep a shorter-lived context alive.
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
    }


    @Override
    public void onConnected(Bundle bundle) {
        ExternalLogger.d(context, "AmapActivityRecognitionConnector", "connected to activity recognition client and start activity updates request ");
        IActivityRecognition activityRecognition = apiClient.getActivityRecognition();
        // AmapActivityRecognitionImpl sets the 30000 ms value as the interval of the new fence.
        activityRecognition.requestActivityUpdates(apiClient, 30000L, apiClient.getPendingIntent());
    }


    @Override
    public void onConnectionSuspended(int i) {
        ExternalLogger.d(context, "AmapActivityRecognitionConnector", "onConnectionSuspended");
        // AmapApiClientImpl clears its connected flag only after this callback returns, so during
        // a disconnect this check sees true and the removal runs.
        if (apiClient.isConnected()) {
            //关闭围栏
            apiClient.getActivityRecognition().removeActivityUpdates(apiClient, apiClient.getPendingIntent());
            ExternalLogger.d(context, "AmapActivityRecognitionConnector", "Activity recognition updates has been removed . ");
        }
    }


    @Override
    public void onConnectionFailed(VanguardActivityRecognitionResult result) {

    }


    @Override
    public Object getConnectorStud() {
        return this;
    }
}
