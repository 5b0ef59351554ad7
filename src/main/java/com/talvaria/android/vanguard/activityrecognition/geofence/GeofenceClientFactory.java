/*
 * Builds a new AmapGeofenceClientImpl on every call, returned as IGeofenceClient so callers depend
 * only on the interface.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence;

import android.content.Context;

import com.talvaria.android.vanguard.activityrecognition.geofence.geofenceImpl.AmapGeofenceClientImpl;

public class GeofenceClientFactory {
    /**
     * 创建新的围栏客户端对象
     */
    public static IGeofenceClient getGeofenceClient(Context context) {
        return new AmapGeofenceClientImpl(context);
    }
}
