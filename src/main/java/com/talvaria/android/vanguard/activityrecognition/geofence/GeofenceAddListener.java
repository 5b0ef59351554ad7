/*
 * Callback interface that receives the fence involved in an add event.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence;

public interface GeofenceAddListener {
    void onGeofenceAdd(GeofenceBase geofenceBase);
}
