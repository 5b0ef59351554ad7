/*
 * Decides whether automatic journey start may run and turns each blocking Result into a
 * user-facing message. It also manages the pieces that feed that decision: a receiver for
 * device-state broadcasts, a wake-up alarm for when a snooze ends, and the detector services.
 * onSettingsChanged refreshes notifications and permissions, then queues an autostart refresh
 * through AutoStartIntentService, at most once per two-second window. The class holds only static
 * members. Its single shared state is the static lastRefreshTime used by that throttle.
 */
package com.talvaria.android.vanguard.autostart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DetectedActivity;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.autostart.activity.ActivityRecognitionService;
import com.talvaria.android.vanguard.autostart.conditions.AutoStartConditions;
import com.talvaria.android.vanguard.autostart.conditions.AutoStartConditionsBuilder;
import com.talvaria.android.vanguard.autostart.conditions.AutoStartConditionsProvider;
import com.talvaria.android.vanguard.autostart.conditions.BatchSettings;
import com.talvaria.android.vanguard.autostart.conditions.ICondition;
import com.talvaria.android.vanguard.autostart.conditions.Result;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.utils.NetworkChecker;
import com.talvaria.android.wunelliutilities.Calendar;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Auto-start logic helper
 */
public class AutoStartUtils {

    // Last refresh times in milliseconds used to determine if autostart needs to be refreshed.
    private static long lastRefreshTime;

    private AutoStartUtils() {
    }

    /**
     * Maps a condition Result to a localized string; most messages take the app name from SDK
     * settings as their format argument.
     */
    public static String getConditionError(Context context, Result result) {
        switch (result) {
        case ERROR_WIFI_CONNECTED:
            return context.getString(R.string.notification_autostart_message_wifi);

        case ERROR_BATTERY_LEVEL_LOW:
            return context.getResources().getString(R.string.notification_lowbattery_message);

        case ERROR_BLUETOOTH_SWITCHED_OFF:
            return context.getString(R.string.notification_nobluetooth_message,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        case ERROR_GPS_DISABLED:
            return context.getString(R.string.notification_nogps_message,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        // A Bluetooth adapter that is off and a device that is not connected produce the same
        // text.
        case ERROR_BLUETOOTH_NOT_CONNECTED:
            return context.getString(R.string.notification_nobluetooth_message,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        case ERROR_SNOOZE_ACTIVE:
            return context.getString(R.string.notification_under_snooze,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        case ERROR_AIRPLANE_MODE_ON:
            return context.getString(R.string.notification_autostart_disabled_airplane_message,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        // Any Result without its own case, including ERROR_ALREADY_RECORDING, falls through to the
        // generic autostart-disabled message.
        case ERROR_AUTOSTART_DISABLE:
        default:
            return context.getString(R.string.notification_autostart_disabled_message,
                    SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));
        }
    }

    /**
     * Two checks run before any condition is built. If the autostart setting is off, the result is
     * ERROR_AUTOSTART_DISABLE. If a journey is already recording and withHookedRecording is false,
     * the result is ERROR_ALREADY_RECORDING. When withHookedRecording is true, the conditions are
     * evaluated even during a recording.
     */
    public static Result isAutoStartConditionsReached(final Context context, boolean withHookedRecording,
                                                      boolean checkBluetoothConditions) {

        if (!SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingJourneyAutostartEnabled))
            return new ICondition() {
                @Override public Result getResult() {
                    return Result.ERROR_AUTOSTART_DISABLE;
                }
            }.getResult();

        if (ServiceRecordJourney.isRecording() && !withHookedRecording)
            return new ICondition() {
                @Override public Result getResult() {
                    return Result.ERROR_ALREADY_RECORDING;
                }
            }.getResult();

        /**
         * Settings are only fetched once for all builders
         */
        BatchSettings batchSettings = new BatchSettings().fetchSettings(context);
        // The single BatchSettings instance is shared by the provider, so every condition reads
        // from one snapshot of settings.
        AutoStartConditionsProvider conditionsProvider = new AutoStartConditionsProvider(context, batchSettings);

        AutoStartConditionsBuilder builder = new AutoStartConditionsBuilder(conditionsProvider)
                .buildConditions(context, checkBluetoothConditions); // Run all conditions
        // The builder evaluates the conditions, with the Bluetooth ones included only when
        // checkBluetoothConditions is true. AutoStartConditions then reduces them to one Result.
        AutoStartConditions conditions = new AutoStartConditions(builder.getConditions()); // Get all conditions

        return conditions.getResult(); // Find errors between conditions
    }

    public static boolean isAutoStartSnoozeEnable(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.AUTOSTART_SNOOZE_FEATURE);
    }

    /**
     * Returns true when Play services report SUCCESS. Otherwise the answer depends only on the
     * installed APK version, so a non-success status with a new enough APK still counts as
     * connected.
     */
    public static boolean isGooglePlayServicesConnected(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());

        if (result == ConnectionResult.SUCCESS)
            return true;

        int apiVersion = GoogleApiAvailability.getInstance().getApkVersion(context);
        // Versions below this threshold are treated as unusable and logged as too low.
        if (apiVersion < 3100000) {
            AutoStartLogger.writeLog(context, AutoStartUtils.class, "Google Play services version is too low.");
            return false;
        }

        AutoStartLogger.writeLog(context, AutoStartUtils.class,
                "Google Play services are out of date, but compatible.");

        return true;
    }

    /**
     * Notifications and permissions are rebuilt on every call, even when the throttle below then
     * skips the refresh.
     */
    public static void onSettingsChanged(Context context) {
        NotificationUtil.updateSecondaryNotifications(context);
        PermissionsManager.getInstance(context.getApplicationContext()).buildPermissions();

        // Eliminates next Broadcast if it would happen within 2 seconds of the last one.
        long currentTime = Calendar.INSTANCE.currentTime();
        // Suppose the last refresh ran at 10,000 ms. A call at 11,500 ms stops here because 12,000
        // >= 11,500, and a call at exactly 12,000 also stops. A call at 12,500 proceeds.
        // lastRefreshTime starts at 0, so the first call is normally let through.
        if ((lastRefreshTime + 2000) >= currentTime) {
            return;
        }
        // The timestamp is updated only when a refresh actually runs, so skipped calls do not
        // extend the window.
        AutoStartUtils.lastRefreshTime = currentTime;

        AutoStartUtils.refreshAutoStart(context);
    }

    public static void refreshAutoStart(Context context) {
        // this is a job run once for autostart boot and for any autostart refresh
        AutoStartIntentService.enqueueWork(context, new Intent());
    }

    /**
     * Registers a new AutoStartReceiver instance with an action set that depends on the API level.
     */
    public static void registerAutoStartReceiver(Context context) {
        // enable network broadcast receiver
        NetworkChecker.getInstance(context);

        // Android 8.0 blocked some implicit actions [from 26 api it is necessary for broadcast receive to be
        // registered dynamically], so now for each build version I create suitable AutoStartReceiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter dynamicFilter = new IntentFilter();
            dynamicFilter.addAction(NetworkChecker.NETWORK_CHANGED);
            dynamicFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            dynamicFilter.addAction(Intent.ACTION_BATTERY_LOW);
            dynamicFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            dynamicFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            dynamicFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            dynamicFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

            // From API 26, seven actions are registered: network change, airplane mode, battery
            // low and okay, Bluetooth state, and power connected and disconnected.
            context.registerReceiver(new AutoStartReceiver(), dynamicFilter);
        } else {
            IntentFilter dynamicFilter = new IntentFilter();
            dynamicFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            dynamicFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            dynamicFilter.addAction(NetworkChecker.NETWORK_CHANGED);

            // Below API 26, only the power and network actions are registered here.
            context.registerReceiver(new AutoStartReceiver(), dynamicFilter);
        }
    }

    /**
     * Function for triggering alarm to wake up autostart when Driving Detection is snoozed
     */
    public static void setAutostartSnoozeWakeupAlarm(Context context) {
        long expirationTime = SettingsUtils.getAutostartSnoozeTime(context);
        // The alarm fires 5 seconds after the stored snooze expiry. For example, an expiry of
        // 1,000,000 ms gives an alarm at 1,005,000 ms.
        expirationTime += 5000;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 3 and an explicit intent to AutoStartReceiver identify this PendingIntent.
        // The cancel below therefore replaces any earlier snooze alarm instead of adding a second
        // one.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 3, new Intent(context, AutoStartReceiver.class), 0);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(expirationTime);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. The Calendar round
            // trip leaves expirationTime unchanged.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        Date expirationDate = new Date(expirationTime);
        // Formats the wake-up time as HH:mm:ss in the SDK locale, for the log only.
        String wakeupTime = new SimpleDateFormat("HH:mm:ss", LocaleUtils.getLocale()).format(expirationDate);
        AutoStartLogger.writeLog(context, AutoStartUtils.class, "User selected Snooze for " + wakeupTime);
    }

    /**
     * Start autostart detectors
     *
     * @param context of the method
     */
    public static void startDetectors(Context context) {
        // Each optional detector is started when its setting is on and explicitly stopped when it
        // is off. A later call after a settings change therefore shuts down a detector that was
        // switched off.
        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_ACTIVITY_RECOGNITION_AUTOSTART)) {
            AutoStartLogger.writeLogFor(context, context, "Started Activity Recognition service");
            ActivityRecognitionService.start(context);
        } else {
            ActivityRecognitionService.stop(context);
        }

        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_AWARENESS_AUTOSTART)) {
            AutoStartLogger.writeLogFor(context, context, "Started Awareness Recognition service");
            ServiceAwareness.start(context);
        } else {
            ServiceAwareness.stop(context);
        }

        // ServiceMovingAutostart is started in every case
        ServiceMovingAutostart.start(context);
    }

    /**
     * Stop autostart detectors
     *
     * @param context In which function is called
     */
    public static void stopDetectors(Context context) {
        // Activity recognition and Awareness go through stopConditional, which can leave them
        // running. For ServiceAwareness that happens while a journey records with on-foot
        // monitoring on. The moving detector is stopped unconditionally.
        AutoStartLogger.writeLogFor(context, context, "Stop detectors");

        ActivityRecognitionService.stopConditional(context);
        ServiceAwareness.stopConditional(context);
        ServiceMovingAutostart.stop(context);
    }

    /**
     * Converts a DetectedActivity type constant to its name for logging. A type not listed here
     * yields an empty string.
     */
    public static String getActivityTypeString(int detectedActivityType) {
        switch (detectedActivityType) {
        case DetectedActivity.ON_BICYCLE:
            return "ON_BICYCLE";
        case DetectedActivity.ON_FOOT:
            return "ON_FOOT";
        case DetectedActivity.WALKING:
            return "WALKING";
        case DetectedActivity.RUNNING:
            return "RUNNING";
        case DetectedActivity.STILL:
            return "STILL";
        case DetectedActivity.TILTING:
            return "TILTING";
        case DetectedActivity.UNKNOWN:
            return "UNKNOWN";
        case DetectedActivity.IN_VEHICLE:
            return "IN_VEHICLE";
        default:
            return "";
        }
    }

}
