/*
 * Base Application that prepares the telematics SDK when the process starts. onCreate installs a
 * crash handler and stores the static application context that the private helpers read. When the
 * app version differs from the stored one, it rebuilds settings from the subclass hooks
 * defaultSettings and requiredSettings. It then sets up notifications, a significant-motion
 * trigger, Bluetooth scanning, auto-start, optional OAuth migration, an app-update device check,
 * battery monitoring, alarms and receivers. checkAppVersionUpdate and registerBatteryMonitor read
 * appContext, so they must run only after onCreate has set it.
 */
package com.talvaria.android.vanguard;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.PowerManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.alarm.AskLoginAlarmReceiver;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.autostart.bluetooth.BTScannerService;
import com.talvaria.android.vanguard.battery.BatteryMonitorReceiver;
import com.talvaria.android.vanguard.devices.AsyncTaskUpdateDevice;
import com.talvaria.android.vanguard.logging.VANGUARDUncaughtExceptionHandler;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.ServicePingSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.OAuthMigrationManager;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

public abstract class VANGUARD extends Application {

    private final String tag = VANGUARD.class.getSimpleName();

    // Hold reference to application context.
    private static Context appContext;

    /**
     * Check if the app has been updated.
     * <p>
     * If the app has been updated perform update flow tasks.
     */
    private void checkAppVersionUpdate() {
        // A missing key reads as the empty string, so a fresh install counts as an update. These
        // prefs live in a file named after the package, apart from the SDK settings.
        try {
            final SharedPreferences prefs = getSharedPreferences(
                    appContext.getPackageName(), 0);

            final String KEY_APP_VERSION = "APP_VERSION_UPDATE_CHECK";

            String storedVersion = prefs.getString(KEY_APP_VERSION, "");
            final String currentVersion = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0).versionName;

            // For example, a stored empty string against any non-empty version name enters the
            // update branch, while equal strings skip all the work.
            if (!storedVersion.equals(currentVersion)) {
                // App has been updated

                if (!UserUtils.hasActiveSession(appContext, -1L)) {
                    // User is not logged in, so just store version and return
                    prefs.edit().putString(KEY_APP_VERSION, currentVersion).commit();
                } else {
                    // User is logged in, do update flow procedures

                    ExternalLogger.i(appContext, tag, "Update process | AsyncTaskUpdateDevice");

                    // With an active session the version is stored only in onDeviceCreated. If the
                    // device update fails, the stored version stays old and the whole flow runs
                    // again on the next onCreate.
                    AsyncTaskUpdateDevice task =
                            new AsyncTaskUpdateDevice(this,
                                    new AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener() {
                                        @Override
                                        public void onDeviceCreated(String device_id) {
                                            prefs.edit().putString(
                                                    KEY_APP_VERSION, currentVersion).commit();

                                            ExternalLogger.i(appContext, tag, "Update process | " +
                                                    "AsyncTaskUpdateDevice - Device created");
                                        }

                                        @Override
                                        public void onDeviceCreationFailed(int errorCode, String errorMessage) {
                                        }
                                    });

                    // The update runs asynchronously, so this method returns before either
                    // callback fires.
                    task.execute();
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Only the package info lookup throws this, and in that case nothing is stored.
            ExternalLogger.e(appContext, tag, "Exception retrieving shared preferences");
            ex.printStackTrace();
        }
    }

    /**
     * Register the receiver for the battery and power mode changes.
     */
    private void registerBatteryMonitor() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state right after it is registered.
        final IntentFilter filter = new IntentFilter();

        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        appContext.registerReceiver(new BatteryMonitorReceiver(), filter);
    }

    /**
     * Subclass hook that fills declaredDefaultSettings with default values and may add raw values
     * to defaultSettings. It runs only when the app version changes.
     */
    public abstract void defaultSettings(
            SettingsValues declaredDefaultSettings, ContentValues defaultSettings);

    /**
     * Subclass hook for settings that are always overwritten on a version change. It receives the
     * same ContentValues given to defaultSettings, so a key put by both hooks keeps the later
     * value.
     */
    public abstract void requiredSettings(
            SettingsValues updateOnlySettings, ContentValues requiredSettings);

    @Override
    public void onCreate() {
        // Installed first so that exceptions thrown during the rest of startup reach the handler.
        installCrashHandler(this, false);

        appContext = getApplicationContext();

        // Applies the stored log level before super.onCreate, so all later startup logging follows
        // it.
        ExternalLogger.setLogLevel(SettingsUtils.getLogLevel(this));

        super.onCreate();

        // Get the app version
        String appVersion;
        try {
            appVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ExternalLogger.w(this, "Not able to get version name.");
            appVersion = "";
        }

        // If we didn't manage to retrieve the version name, then just use the library version as a default.
        if (StringUtils.isNullOrWhiteSpace(appVersion)) {
            // Covers a missing or blank versionName so that the version comparison below always
            // has a non-empty value.
            appVersion = libVersion();
        }

        // update settings if app version has changed
        if (!SdkSettingUtil.match(appContext, SdkSetting.APP_VERSION, appVersion)) {
            ExternalLogger.v(this, "VANGUARD", "Performing Settings DB procedures for version:" + appVersion);
            final SettingsValues defaultSettings = new SettingsValues();
            final SettingsValues requiredSettings = new SettingsValues();

            // Overwrite/Update Defaults and Required Settings
            ContentValues cvDefaults = new ContentValues();
            defaultSettings(defaultSettings, cvDefaults);
            requiredSettings(requiredSettings, cvDefaults);

            // Update default settings that still hold their default value
            SdkSettingUtil.updateIfEqualsToDefault(this, defaultSettings);

            requiredSettings.put(SdkSetting.INITIALIZED_CLIENT_SETTINGS, true);
            // Required values overwrite whatever is stored, and the INITIALIZED_CLIENT_SETTINGS
            // marker is saved with them. cvDefaults is applied afterwards, so on a shared key its
            // entry wins.
            SdkSettingUtil.update(this, requiredSettings);

            // Updates all the required settings
            SdkSettingUtil.update(this, cvDefaults);

            // If you set up default values that should be check and validated
            // then please add validation here for those required settings
            SdkSettingUtil.validateMustOverrideSettings(this);

            // store the version just after updating settings
            SdkSettingUtil.setStringSetting(appContext, SdkSetting.APP_VERSION, appVersion);
        }

        NotificationUtil.createNotificationChannel(appContext);

        VanguardService.updateNotification(this);

        ExternalLogger.updateSettings(this);

        ExternalLogger.v(this, "VANGUARD", "Application Created " + this.getPackageName());

        final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {

            // Significant motion is a one-shot trigger sensor that disables itself after firing,
            // so onTrigger requests it again to keep getting events.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

            TriggerEventListener triggerEventListener = new TriggerEventListener() {
                @Override
                public void onTrigger(TriggerEvent event) {

                    ExternalLogger.d(VANGUARD.this, "VANGUARD", "Significant motion detected " + event.sensor.toString());

                    // Try to trigger events again
                    sensorManager.requestTriggerSensor(this, sensor);
                }
            };

            // getDefaultSensor returns null on devices without this sensor, and then no trigger is
            // requested.
            if (sensor != null) {
                sensorManager.requestTriggerSensor(triggerEventListener, sensor);
            }
        }

        BTScannerService.start(this);

        AutoStartUtils.refreshAutoStart(this);

        // Migration is checked only when the ENABLE_OAUTH2 setting is true.
        if (SdkSettingUtil.getBooleanSetting(this, SdkSetting.ENABLE_OAUTH2)) {
            OAuthMigrationManager.getInstance(this).checkMigration();
        }

        // Runs after the settings refresh above and after appContext has been set.
        checkAppVersionUpdate();

        registerBatteryMonitor();

        ServicePingSettings.setupServicePingAlarm(appContext);

        AskLoginAlarmReceiver.setupAskLoginAlarm(appContext);

        ServicePingSettings.registerSettingsUpdatedReceiver(appContext);

        AutoStartUtils.registerAutoStartReceiver(appContext);
        PermissionsManager.registerLocationProviderChanged(appContext);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ExternalLogger.d(this, getClass().getSimpleName(), "onLowMemory called");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ExternalLogger.d(this, getClass().getSimpleName(), "onTerminate called");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ExternalLogger.d(this, getClass().getSimpleName(), "onTrimMemory called " + level);
    }

    /**
     * Replaces the process-wide default handler, which serves every thread that has no handler of
     * its own.
     */
    private static void installCrashHandler(final Context context, final boolean printStackTrace) {
        Thread.setDefaultUncaughtExceptionHandler(new VANGUARDUncaughtExceptionHandler(context, printStackTrace));
    }

    /**
     * @return The builded version of this library.
     */
    public static String libVersion() {
        // Fixed build string that onCreate uses when the app's versionName is blank.
        return "30.2.10.1.6900816";
    }
}
