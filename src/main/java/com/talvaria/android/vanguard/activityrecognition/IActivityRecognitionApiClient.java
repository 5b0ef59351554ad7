/*
 * Abstracts an activity-recognition client so that callers can connect, disconnect and check the
 * connection. It also gives access to the recognition operations, the connector, the underlying
 * client object and the PendingIntent that receives updates, whichever provider backs it.
 */
package com.talvaria.android.vanguard.activityrecognition;

import android.app.PendingIntent;

public interface IActivityRecognitionApiClient {

    // 连接ApiClient
    public void connect();
    // 取消ApiClient
    public void disconnect();
    // IActivityRecognitionApiClient 是否连接着
    public boolean isConnected();
    // IActivityRecognition
    public IActivityRecognition getActivityRecognition();
    // 用于创建ActivityRecognitionClient的context
    public IActivityRecognitionConnector getConnector();
    // 返回ApiClient实例.
    public Object getApiClientStud();
    // Activity更新对应的PendingIntent.
    public PendingIntent getPendingIntent();

}
