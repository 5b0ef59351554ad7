/*
 * Adapts IActivityRecognition calls to the platform ActivityRecognitionClient. Each method takes
 * the client held inside the passed API client and forwards the request or removal with the given
 * pending intent, then logs. The two calls must use the same pending intent, since removal is
 * matched by it.
 */
package com.talvaria.android.vanguard.activityrecognition.google;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class GoogleActivityRecognitionImpl implements IActivityRecognition {
    private final Context context;
    public GoogleActivityRecognitionImpl(Context context) {
        super();
        this.context =context.getApplicationContext();
        ExternalLogger.d(context,"GoogleActivityRecognitionImpl","call GoogleActivityRecognitionImpl construction");
    }

    @Override
    public void removeActivityUpdates(IActivityRecognitionApiClient apiClient, PendingIntent pendingIntent) {
        // The cast holds only when getApiClientStud returns an ActivityRecognitionClient, as
        // GoogleApiClientImpl does; any other object throws ClassCastException.
        ActivityRecognitionClient client = (ActivityRecognitionClient) apiClient.getApiClientStud();
        client.removeActivityUpdates(pendingIntent);
        ExternalLogger.d(context,"GoogleActivityRecognitionImpl","Activity recognition updates has stopped . ");
    }

    @Override
    public void requestActivityUpdates(IActivityRecognitionApiClient apiClient, long intervalms, PendingIntent pendingIntent) {
        ActivityRecognitionClient client = (ActivityRecognitionClient) apiClient.getApiClientStud();
        // intervalms is in milliseconds. The Task returned here is not observed, so the log below
        // records only that the request was issued.
        client.requestActivityUpdates(intervalms, pendingIntent);
        ExternalLogger.d(context,"GoogleActivityRecognitionImpl","Activity recognition updates has started . ");
    }
}
