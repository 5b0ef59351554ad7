/*
 * Chooses the activity-recognition client from the ACTIVITY_RECOGNITION_TYPE setting, read on
 * every call, and logs which one it built. Both implementations receive the same context and
 * PendingIntent.
 */
package com.talvaria.android.vanguard.activityrecognition;

import android.app.PendingIntent;
import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.activityrecognition.amap.AmapApiClientImpl;
import com.talvaria.android.vanguard.activityrecognition.google.GoogleApiClientImpl;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * 获取相对应的ActivityRecognitionClient,根据开关{@link SdkSetting#ACTIVITY_RECOGNITION_TYPE}
 */
public class ActivityRecognitionClientFactory {

	public static IActivityRecognitionApiClient getRecognitionApiClient(Context mContext,PendingIntent pendingIntent){

		IActivityRecognitionApiClient iActivityRecognitionApiClient;

		// Only the value 0 selects the Amap client; any other value, such as 1 or -1, falls
		// through to the Google client.
		if(SdkSettingUtil.getIntegerSetting(mContext,SdkSetting.ACTIVITY_RECOGNITION_TYPE) == 0){
			iActivityRecognitionApiClient = new AmapApiClientImpl(mContext,pendingIntent);
			ExternalLogger.d(mContext,"ActivityRecognitionClientFactory","AmapApiClientImpl");
		}else {
			iActivityRecognitionApiClient = new GoogleApiClientImpl(mContext,pendingIntent);
			ExternalLogger.d(mContext,"ActivityRecognitionClientFactory","GoogleApiClientImpl");
		}
		return iActivityRecognitionApiClient;
	}

}
