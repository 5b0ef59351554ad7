/*
 * Long-running service that decides on journey start and on-foot stop from detected activities.
 * onCreate builds a PendingIntent aimed at ActivityRecognitionReceiver and connects the
 * recognition client. Results come back through the receiver and the intent service as extras on
 * onStartCommand, which checks confidence thresholds (type 1) or the bare type (other types).
 * Journeys start only when AutoStartUtils reports OK. The static helpers start or stop the
 * service, and both keep it alive while a recording needs on-foot monitoring.
 */
package com.talvaria.android.vanguard.autostart.activity;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.DetectedActivity;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.activityrecognition.ActivityRecognitionClientFactory;
import com.talvaria.android.vanguard.activityrecognition.IActivityRecognitionApiClient;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.autostart.conditions.Result;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.system.Detect;
import com.talvaria.android.wunelliutilities.BroadcastManager;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class ActivityRecognitionService extends Service
{

	/**
	 * Both are created in onCreate and used in onDestroy and startSampling; the PendingIntent
	 * sends updates to ActivityRecognitionReceiver.
	 */
	private IActivityRecognitionApiClient apiClient;
	private PendingIntent pendingIntent;

	private static Intent createIntent(Context context)
	{
		return new Intent(context, ActivityRecognitionService.class);
	}

	/**
	 * Both the Detect.checkApp gate and an OK result from AutoStartUtils are needed; any other
	 * result is only logged with its message.
	 */
	private void startJourneyIfConditionsMet() {
		if(!Detect.checkApp(this)) {
			return;
		}	

		Result autoStartResult = AutoStartUtils.isAutoStartConditionsReached(this, false, false);
		if (autoStartResult == Result.OK) {
			ServiceRecordJourney.start(this,VGDJourneyStartType.AUTO);
		} else {
			ActivityLogger.writeLogFor(this, this, "ActivityRecognition tried to start a trip but we didn't reach autoStart conditions. " + autoStartResult.getMessage());
		}
	}

	/**
	 * Sends a local broadcast only while a journey is recording and on-foot monitoring is enabled;
	 * otherwise an ON_FOOT result has no effect.
	 */
	private void notifyOnFootStop(){
		if( ServiceRecordJourney.isRecording() && SdkSettingUtil.getBooleanSetting(this, SdkSetting.ENABLE_ON_FOOT_MONITORING)){
			Intent intent = new Intent("com.talvaria.android.vanguard.recording_notification_on_foot_stop");
			BroadcastManager.sendLocal(this, intent);
		}
	}

	public static ComponentName start(Context context)
	{
		Intent serviceIntent = createIntent(context);
		return VanguardService.start(context, serviceIntent);
	}

	public static boolean stop(Context context)
	{
		return context.stopService(createIntent(context));
	}


	/**
	 * Returns false without stopping while a recording is monitored for on-foot, so an ON_FOOT
	 * result can still end it.
	 */
	public static boolean stopConditional(Context context){
		if(SettingsUtils.isMonitoringOnFoot(context) && ServiceRecordJourney.isRecording())
		{
			return false;
		}
		return stop(context);
	}

	/**
	 * Because && binds tighter than ||, this starts when the conditions return OK, or when on-foot
	 * monitoring and recording are both true.
	 */
	public static void startIfConditions(Context context)
	{
		if(AutoStartUtils.isAutoStartConditionsReached(context, false, false) == Result.OK || SettingsUtils.isMonitoringOnFoot(context) && ServiceRecordJourney.isRecording())
		{
			start(context);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		ActivityLogger.writeLogFor(this, this, "onCreate");

		Intent intent = new Intent(this, ActivityRecognitionReceiver.class); 
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated onCreate calls reuse one
		// PendingIntent instead of piling up new ones.
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		apiClient = ActivityRecognitionClientFactory.getRecognitionApiClient(this, pendingIntent);

		if (!apiClient.isConnected())
		{
			apiClient.connect();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		ActivityLogger.writeLogFor(this, this, "onDestroy");
		
		// Updates are removed only on a connected client. apiClient is assumed non-null because
		// onCreate always sets it.
		if (apiClient.isConnected())
		{
			apiClient.getActivityRecognition().removeActivityUpdates(apiClient, pendingIntent);
			apiClient.disconnect();
		}

		ActivityLogger.writeLogFor(this, this, "onDestroy OK");

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		ExternalLogger.d(this, this.getClass().getSimpleName(), "onLowMemory called");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ActivityLogger.writeLogFor(this, this, "onStartCommand " + (intent != null ? intent.getAction() : "No Action"));

		// While recording without on-foot monitoring, recognition has nothing to do, so the
		// service stops and asks not to be restarted.
		if (ServiceRecordJourney.isRecording() && !SdkSettingUtil.getBooleanSetting(this, SdkSetting.ENABLE_ON_FOOT_MONITORING))
		{
			ActivityLogger.writeLogFor(this, this, "We detected that we are already recording a trip. No need to use ActivityRecognition. Stopping self.");
            stopSelf();
            return START_NOT_STICKY;
		}else {
			// A start intent without the type extra, such as the one from start() or a null sticky
			// restart, only keeps the service running.
			if (intent != null && intent.hasExtra("extra-detected-activity-type")) {
				// Type 1: results come from the activity recognition API
				if (SdkSettingUtil.getIntegerSetting(this, SdkSetting.ACTIVITY_RECOGNITION_TYPE).intValue() == 1) {
					int activityType = intent.getIntExtra("extra-detected-activity-type", DetectedActivity.UNKNOWN);
					int confidence = intent.getIntExtra("extra-detected-activity-confidence", 0);
					boolean inVehicle = activityType == DetectedActivity.IN_VEHICLE;
					boolean onFoot = activityType == DetectedActivity.ON_FOOT;
					// Example: a required confidence of 75 with a reported 70 returns early, and
					// no journey start is tried. Activity types other than IN_VEHICLE and ON_FOOT
					// fall through without effect.
					if (inVehicle) {
						int requiredConfidence = SdkSettingUtil.getIntegerSetting(this, SdkSetting.AUTOSTART_CONFIDENCE_REQUIRED_PERCENT);

						if (confidence < requiredConfidence) {
							return START_NOT_STICKY;
						}

						ActivityLogger.writeLogFor(this, this, String.format(LocaleUtils.getLocale(), "Confidence achieved to start recording(%d%% >= %d%%). Starting ServiceRecordJourney...", confidence, requiredConfidence));
						startJourneyIfConditionsMet();
					} else if (onFoot) {
						int requiredConfidence = SdkSettingUtil.getIntegerSetting(this, SdkSetting.AUTOSTOP_CONFIDENCE_REQUIRED_PERCENT);

						if (confidence < requiredConfidence) {
							return START_NOT_STICKY;
						}

						ActivityLogger.writeLogFor(this, this, String.format(LocaleUtils.getLocale(), "Confidence achieved to stop journey due ON_FOOT activity detected. (%d%% >= %d%%). Stopping ServiceRecordJourney...", confidence, requiredConfidence));
						notifyOnFootStop();
					}
				} else {
					int activityType = intent.getIntExtra("extra-detected-activity-type", DetectedActivity.UNKNOWN);
					ActivityLogger.writeLogFor(this, this, "activityType=" + activityType);
					// In this mode IN_VEHICLE tries a journey start, and any other type requests
					// recognition updates instead.
					if (activityType == DetectedActivity.IN_VEHICLE) {
						startJourneyIfConditionsMet();
					} else {
						startSampling();
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		ExternalLogger.d(this, this.getClass().getSimpleName(), "onTaskRemoved called");
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		ExternalLogger.d(this, this.getClass().getSimpleName(), "onTrimMemory called " + level);
	}

	private void startSampling() {
		if (apiClient != null && apiClient.isConnected()) {
			// Asks for updates every 30000 ms, which reach this service through the receiver and
			// the intent service.
			apiClient.getActivityRecognition().requestActivityUpdates(apiClient, 30 * 1000, pendingIntent);
		} else {
			ActivityLogger.writeLogFor(this, this, "Unable to start sampling due to disconnected API client");
		}
	}
}
