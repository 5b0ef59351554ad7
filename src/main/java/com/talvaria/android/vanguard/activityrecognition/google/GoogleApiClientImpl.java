/*
 * Wraps an ActivityRecognitionClient with its pending intent, recognition adapter and connector.
 * It models the connection with a boolean flag rather than a real handshake. Building an instance
 * connects at once, so the connector's onConnected runs inside the constructor and requests
 * activity updates. disconnect clears the flag, removes updates straight from the client and then
 * tells the connector.
 */
package com.talvaria.android.vanguard.activityrecognition.google;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionConnector;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class GoogleApiClientImpl implements IActivityRecognitionApiClient {
    private final PendingIntent pendingIntent;
    private final IActivityRecognition activityRecognition;
    private final IActivityRecognitionConnector connector;
    private final Context context;
    private ActivityRecognitionClient client;
    private boolean connected = false;

    public GoogleApiClientImpl(Context context, PendingIntent pendingIntent) {
        ExternalLogger.d(context,"GoogleApiClientImpl","call GoogleApiClientImpl class construction");
        this.context =context.getApplicationContext();
        this.pendingIntent = pendingIntent;
        activityRecognition = new GoogleActivityRecognitionImpl(context);
        connector = new GoogleActivityRecognitionConnector(context, this);
        client = ActivityRecognition.getClient(this.context);
        // Called last because onConnected calls back into getActivityRecognition, getPendingIntent
        // and getApiClientStud, which need activityRecognition, pendingIntent and client already
        // set.
        connect();
    }

    @Override
    public void connect() {
        //to notify connector for client connected
        ExternalLogger.d(context,"GoogleApiClientImpl","connected activity recognition client...");
        // Set before notifying, because the connector checks isConnected and would otherwise
        // request nothing.
        connected = true;
        connector.onConnected(new Bundle());
    }

    @Override
    public void disconnect() {
        ExternalLogger.d(context,"GoogleApiClientImpl","disconnect");
        connected = false;
        // Removes the updates here directly, because the connector's own removal is skipped once
        // connected is false.
        client.removeActivityUpdates(pendingIntent);
        connector.onConnectionSuspended(0);
    }

    @Override
    public Object getApiClientStud() {
        return client;
    }

    @Override
    public IActivityRecognition getActivityRecognition() {
        ExternalLogger.d(context,"GoogleApiClientImpl","getActivityRecognition()");
        return activityRecognition;
    }

    @Override
    public IActivityRecognitionConnector getConnector() {
        return connector;
    }

    @Override
    public PendingIntent getPendingIntent() {
        ExternalLogger.d(context,"GoogleApiClientImpl","getPendingIntent()");
        return pendingIntent;
    }

    @Override
    public boolean isConnected() {
        ExternalLogger.d(context,"GoogleApiClientImpl","isConnected()");
        // Reflects only the last connect or disconnect call on this object, not the state of the
        // platform client.
        return connected;
    }

}
