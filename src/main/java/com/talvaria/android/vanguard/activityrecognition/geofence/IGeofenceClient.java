package com.talvaria.android.vanguard.activityrecognition.geofence;

public interface IGeofenceClient {
    /**
     * 创建指定的围栏
     * @return 返回创建的围栏
     */
    GeofenceBase createGeofence();

    /**
     * 获取服务商名字
     * @return 名字
     */
    String getName();

    /**
     * 设置添加围栏回调
     * @param geofenceAddListener 添加围栏的回调
     */
    void setmGeofenceAddListener(GeofenceAddListener geofenceAddListener);

    /**
     * 设置移除围栏回调
     * @param geofenceRemoveListener 移除围栏的回调
     */
    void setmGeofenceRemoveListener(GeofenceRemoveListener geofenceRemoveListener);

    /**
     * 开始指定围栏
     * @param geofenceBase 围栏
     * @param geofenceListener 监听回调
     */
    void start(GeofenceBase geofenceBase, GeofenceListener geofenceListener);

    /**
     * 停止指定围栏
     * @param fenceId 围栏
     */

    void stop(String fenceId);

    /**
     * Stops every fence started by this client, whatever its id.
     */
    void stopAllFences();
}
