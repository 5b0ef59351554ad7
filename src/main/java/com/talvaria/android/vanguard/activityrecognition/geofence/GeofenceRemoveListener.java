/*
 * Callback interface that receives the fence involved in a remove event.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence;

public interface GeofenceRemoveListener {
    /**
     * 响应移出围栏完成回调
     * @param geofenceBase 移除的围栏
     */
    void onGeofenceRemove(GeofenceBase geofenceBase);
}
