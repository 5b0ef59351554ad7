/*
 * Geofence type with no members of its own; the client's createGeofence returns it.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence.geofenceImpl;

import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceBase;

class AmapGeofence extends GeofenceBase
{
    public AmapGeofence(){}
}
