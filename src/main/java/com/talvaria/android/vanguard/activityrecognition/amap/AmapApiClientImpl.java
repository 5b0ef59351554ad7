/*
 * Ties together a geofence client, the recognition implementation and the connector, and hands out
 * the shared pending intent. connect sets the connected flag before calling the connector's
 * onConnected, which then starts updates through this client. disconnect calls
 * onConnectionSuspended first and clears the flag afterward, so the connector still sees the
 * client as connected and removes the updates. No remote connection is made here: the flag
 * reflects only calls to these two methods.
 */
package com.talvaria.android.vanguard.activityrecognition.amap;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionConnector;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceClientFactory;
import com.talvaria.android.vanguard.activityrecognition.geofence.IGeofenceClient;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class AmapApiClientImpl implements IActivityRecognitionApiClient {
    private final Context context;
    private final IGeofenceClient geofenceClient;
    private final IActivityRecognition activityRecognition;
    private boolean connected;
    private final IActivityRecognitionConnector connector;
    private final PendingIntent pendingIntent;

    public AmapApiClientImpl(Context context, PendingIntent pendingIntent) {
        this.connected = false;
        this.context = context.getApplicationContext();
        this.pendingIntent = pendingIntent;
        // Each API client gets its own geofence client from the factory. The factory receives the
        // caller's context, not the application context.
        this.geofenceClient = GeofenceClientFactory.getGeofenceClient(context);
        this.activityRecognition = new AmapActivityRecognitionImpl(context);
        // The connector only stores this reference in its constructor and uses it later, when
        // connect is called.
        this.connector = new AmapActivityRecognitionConnector(context, this);
    }

    @Override
    public void connect() {
        ExternalLogger.d(context, "AmapApiClientImpl", "connecting activity recognition client...");
        if (null != connector) {
            Bundle bundle = new Bundle();
            // The flag is set before onConnected so that any isConnected check made while updates
            // start sees true.
            connected = true;
            connector.onConnected(bundle);
            ExternalLogger.d(context, "AmapApiClientImpl", "connected activity recognition client...");
        }
    }

    @Override
    public void disconnect() {
        ExternalLogger.d(context, "AmapApiClientImpl", "disconnect");
        if (connector != null) {
            connector.onConnectionSuspended(0);
            // Clearing the flag after the callback is what lets the connector's isConnected guard
            // pass during disconnect.
            connected = false;
        }
    }

    @Override
    public IActivityRecognition getActivityRecognition() {
        return this.activityRecognition;
    }

    @Override
    public Object getApiClientStud() {
        return this.geofenceClient;
    }

    @Override
    public IActivityRecognitionConnector getConnector() {
        return this.connector;
    }

    @Override
    public PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }
}
