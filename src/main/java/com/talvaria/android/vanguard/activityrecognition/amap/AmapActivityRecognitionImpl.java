/*
 * Turns geofence exits into activity-type work for a background service. requestActivityUpdates
 * builds a fence and starts it on the client's geofence client. The fence gets a random id, the
 * configured autostart distance as its radius, a 30-minute expiry and the caller's interval. When
 * the fence reports an exit, the listener takes the location's speed and classifies it with
 * ActivityRecognitionUtils. It then enqueues an intent carrying that type to
 * ActivityRecognitionIntentService. removeActivityUpdates stops every fence held by the client's
 * geofence client.
 */
package com.talvaria.android.vanguard.activityrecognition.amap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.talvaria.android.vanguard.activityrecognition.IActivityRecognition;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.activityrecognition.VanguardActivityRecognitionResult;
import com.talvaria.android.vanguard.activityrecognition.amap.utils.ActivityRecognitionUtils;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceBase;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceListener;
import com.talvaria.android.vanguard.activityrecognition.geofence.IGeofenceClient;
import com.talvaria.android.vanguard.autostart.activity.ActivityRecognitionIntentService;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.UUID;

public class AmapActivityRecognitionImpl implements IActivityRecognition {
    private final Context context;

    public AmapActivityRecognitionImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void requestActivityUpdates(IActivityRecognitionApiClient apiClient, long detectionIntervalMillis, PendingIntent pendingIntent) {
        // The client hands back its geofence client as a plain Object, so the instanceof check
        // below decides whether any fence is started. If the check fails, nothing is requested,
        // yet the "started" message below is still logged.
        Object geofenceClient = apiClient.getApiClientStud();
        ExternalLogger.d(context, "AmapActivityRecognitionImpl", "Request to startup activity recognition updates");
        if (geofenceClient instanceof IGeofenceClient) {
            IGeofenceClient iGeofenceClient = (IGeofenceClient) geofenceClient;
            GeofenceBase geofenceBase = iGeofenceClient.createGeofence();
            // Removing the dashes from the random UUID leaves a 32-character hexadecimal id.
            geofenceBase.setFenceId(UUID.randomUUID().toString().replaceAll("-", ""));
            // get the autostart distance
            double distance = SettingsUtils.getAutostartDistanceMeters(context);
            geofenceBase.setRadius(distance);
            // 30 * 60 * 1000 = 1,800,000 ms, so the fence expires after 30 minutes.
            geofenceBase.setExpireTime(30 * 60 * 1000L);
            geofenceBase.setInterval(detectionIntervalMillis);
            iGeofenceClient.start(geofenceBase, new GeofenceIntentListener(pendingIntent));
        }
        ExternalLogger.d(context, "AmapActivityRecognitionImpl", "Activity recognition updates has started . ");
    }

    @Override
    public void removeActivityUpdates(IActivityRecognitionApiClient apiClient, PendingIntent pendingIntent) {
        Object clientStud = apiClient.getApiClientStud();
        // stopAllFences stops every fence on the geofence client, not only the one this object
        // started. The call is skipped when the pending intent is null.
        if (pendingIntent != null && clientStud instanceof IGeofenceClient) {
            ((IGeofenceClient) clientStud).stopAllFences();
        }
        ExternalLogger.d(context, "AmapActivityRecognitionImpl", "Activity recognition updates has stopped . ");
    }

    /**
     * The speed goes into a Bundle under ActivityRecognitionUtils.SPEED because the classifier
     * reads it from there, widened from float to double. The method returns true in every case, so
     * onExit always reports the exit as consumed.
     */
    private boolean recognizeAndEnqueue(PendingIntent pendingIntent, float speed) {
        Bundle bundle = new Bundle();
        bundle.putDouble(ActivityRecognitionUtils.SPEED, speed);
        VanguardActivityRecognitionResult result = ActivityRecognitionUtils.recogniteActivity(context, bundle);
        ExternalLogger.d(context, "AmapActivityRecognitionImpl", "the activity name is " + result.getName() + ",type=" + result.getType());
        Intent intent = new Intent();
        // The detected type reaches the service only through this extra. The intent sets no action
        // or data.
        intent.putExtra("geofence-detected-activity-type", result.getType());
        ActivityRecognitionIntentService.enqueueWork(context, intent);
        return true;
    }

    private class GeofenceIntentListener implements GeofenceListener {

        private final PendingIntent pendingIntent;

        GeofenceIntentListener(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }

        @Override
        public boolean onEnter(GeofenceBase geofenceBase, Location location) {
            // Entering a fence triggers no recognition, but it is still reported as consumed.
            return true;
        }

        /**
         * This method is called when we received a geofence exit message.
         *
         * @param geofenceBase The geofence that was triggered
         * @param location     The location
         * @return {@code true} if fence exit is been consumed. {@code false} otherwise
         */
        @Override
        public boolean onExit(GeofenceBase geofenceBase, Location location) {
            // Starting at 0 means a null location is classified with speed 0, which the classifier
            // maps to UNKNOWN.
            float moving = 0;
            if (null != location) {
                ExternalLogger.d(context, "AmapActivityRecognitionImpl", "geofence onExit . ");
                // Location.getSpeed is in meters per second and returns 0.0 when the fix carries
                // no speed, which also leads to UNKNOWN.
                moving = location.getSpeed();
            } else {
                ExternalLogger.d(context, "AmapActivityRecognitionImpl", "location is null,geofence onExit . ");
            }
            return recognizeAndEnqueue(pendingIntent, moving);
        }
    }
}
