package com.talvaria.android.vanguard.activityrecognition;

import android.app.PendingIntent;

/**
 * Activity的相关操作.
 */
public interface IActivityRecognition {
    /**
     * 添加Activity更新
     * @param apiclient ApiClient
     * @param detectionIntervalMillis 更新间隔 单位：毫秒
     * @param callbackIntent  更新对应的pending intent
     */
    public void requestActivityUpdates(IActivityRecognitionApiClient apiclient, long detectionIntervalMillis,
                                       PendingIntent callbackIntent);

    /**
     * 去除对应的Activity更新
     * @param apiclient ApiClient
     * @param callbackIntent 更新对应的pending intent
     */
    public void removeActivityUpdates(IActivityRecognitionApiClient apiclient, PendingIntent callbackIntent);

}
