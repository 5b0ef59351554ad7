package com.talvaria.android.vanguard.activityrecognition.geofence;

import android.location.Location;

/**
 * 围栏接收处理围栏监听类
 *
 */
public interface GeofenceListener {
    /**
     * 处理围栏进入
     * @param geofenceBase 进入的围栏
     * @param location 当前坐标
     * @return 是否处理消除围栏
     */
    boolean onEnter(GeofenceBase geofenceBase, Location location);
    /**
     * 处理围栏出去
     * @param geofenceBase 出去的围栏
     * @param location 当前坐标
     * @return 是否处理消除围栏
     */
    boolean onExit(GeofenceBase geofenceBase, Location location);
}
