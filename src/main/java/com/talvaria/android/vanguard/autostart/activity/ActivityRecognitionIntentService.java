/*
 * Runs queued activity recognition work off the broadcast thread and turns it into a start request
 * for ActivityRecognitionService. With recognition type 1, it reads the API result and picks the
 * IN_VEHICLE or ON_FOOT entry with the highest confidence. With any other type, it forwards the
 * activity type carried in a geofence extra. The chosen type travels to the service as intent
 * extras.
 */
package com.talvaria.android.vanguard.autostart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.activityrecognition.VanguardActivityRecognitionResult;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class ActivityRecognitionIntentService extends JobIntentService
{

	/**
	 * Extra key that the non-type-1 branch reads; if it is absent, the type defaults to UNKNOWN.
	 */
	public static final String GEOFENCE_DETECTED_ACTIVITY_TYPE = "geofence-detected-activity-type";

	static final int REQUEST_CODE = 1239978065;

	/**
	 * Uses one fixed job id, so every enqueued intent joins the same work queue.
	 */
	public static void enqueueWork(Context context, Intent work)
	{
		enqueueWork(context, ActivityRecognitionIntentService.class, REQUEST_CODE, work);
	}

	@Override
	protected void onHandleWork(Intent intent) 
	{
		// Type 1: results come from the activity recognition API
		if (SdkSettingUtil.getIntegerSetting(this, SdkSetting.ACTIVITY_RECOGNITION_TYPE).intValue() == 1) {
			if (ActivityRecognitionResult.hasResult(intent)) {
				if (ActivityRecognitionResult.hasResult(intent)) {
					ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
					// Confidence starts at 0, so only an entry with confidence above 0 can be
					// chosen, and on a tie the earlier entry wins. For example, IN_VEHICLE 70,
					// ON_FOOT 20 and STILL 10 give IN_VEHICLE at 70.
					DetectedActivity activity = null;
					int confidence = 0;

					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

					// Log the activities and pick the most likely one
					for (DetectedActivity act : result.getProbableActivities()) {
						ActivityLogger.writeLogFor(this, this, act.toString());
						if (powerManager != null) {
							ActivityLogger.writeLogFor(this, this, "isIgnoringBatteryOptimizations: " + powerManager.isIgnoringBatteryOptimizations(this.getPackageName()) + " isDeviceIdleMode: " + powerManager.isDeviceIdleMode() + " isPowerSaveMode:" + powerManager.isPowerSaveMode());
						}
						if (act.getType() == DetectedActivity.IN_VEHICLE || act.getType() == DetectedActivity.ON_FOOT) {
							ActivityLogger.writeLogFor(this, this, String.format(LocaleUtils.getLocale(), "Detected: %s (%d%%)", AutoStartUtils.getActivityTypeString(act.getType()), act.getConfidence()));

							if (act.getConfidence() > confidence) {
								confidence = act.getConfidence();
								activity = act;
							}
						}
					}

					// Stays null when no IN_VEHICLE or ON_FOOT entry has positive confidence, and
					// then nothing is started.
					if (activity != null) {
						Intent i = new Intent(this, ActivityRecognitionService.class);
						i.putExtra("extra-detected-activity-type", activity.getType());
						i.putExtra("extra-detected-activity-confidence", activity.getConfidence());
						VanguardService.start(getApplicationContext(), i);
					}
				}
			}
		}else{
			// This branch forwards only the type, with no confidence extra, and the service's
			// non-type-1 path does not need one.
			int geofenceActivityType = intent.getIntExtra(GEOFENCE_DETECTED_ACTIVITY_TYPE, DetectedActivity.UNKNOWN);

			VanguardActivityRecognitionResult result = new VanguardActivityRecognitionResult();
			result.setType(geofenceActivityType);
			Intent serviceIntent = new Intent(this, ActivityRecognitionService.class);
			serviceIntent.putExtra("extra-detected-activity-type",
					result.getType());

			VanguardService.start(this, serviceIntent);
			ExternalLogger.v(getApplicationContext(), "ActivityRecognitionIntentService", "start ARService and send type= " + result.getType());
		}
	}
}
