/*
 * Public entry point of the SDK. The constructor keeps the application context, builds the journey
 * manager and seeds default settings. After that, initialize stores the API key and the derived
 * service URLs, then starts one-off background setup on a new thread. startLocationServices checks
 * the session, GPS and battery, starts settings, bulk-processing and pending-journey work, and
 * registers two local broadcast receivers. Their references are kept in fields so a repeat call
 * can swap them and finalize can unregister them. Recording is driven through local broadcasts,
 * and RecordingStateReceiver turns recording-state broadcasts back into listener callbacks.
 */
package com.rallevio.risk.telematics.vanguard.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.ICompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDJourneyManager;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDJourneyRecording;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVanguard;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.alarm.AskLoginAlarmReceiver;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.battery.Battery;
import com.talvaria.android.vanguard.crashlytics.CrashlyticsLogger;
import com.talvaria.android.vanguard.devices.AsyncTaskUpdateDevice;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.journeys.ServiceBulkProcess;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.journeys.StartRecordingReceiver;
import com.talvaria.android.vanguard.journeys.pending.AsyncTaskGetUnconfirmedJourneys;
import com.talvaria.android.vanguard.journeys.statistics.ServiceGetJourneyStatistics;
import com.talvaria.android.vanguard.logging.ServiceSendLogs;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.push.PushNotificationActionManager;
import com.talvaria.android.vanguard.sdk.SdkHelper;
import com.talvaria.android.vanguard.sdk.SdkModule;
import com.talvaria.android.vanguard.settings.ServicePingSettings;
import com.talvaria.android.vanguard.settings.ServiceUpdateSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.LocationUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;
import com.talvaria.android.wunelliutilities.TalvariaResultReceiver;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.Map;

/**
 * Vanguard's main entry point.
 * To create an instance:
 * `new Vanguard(appContext)`
 * Within your application onCreate method.
 */
public class Vanguard implements IVanguard {

    /**
     * Set only by startLocationServices, so the getter returns null until that method has run at
     * least once.
     */
    private BroadcastReceiver settingsChangedReceiver = null;

    /**
     * Holds the receiver bound to the latest recording listener, so a later startLocationServices
     * or finalize can unregister it before it is replaced or dropped.
     */
    private BroadcastReceiver recordingStateReceiver = null;

    /**
     * Always the result of getApplicationContext on the constructor argument, so this object holds
     * the application context rather than the caller's own context.
     */
    private final Context appContext;

    private final IVGDJourneyManager journeyManager;

    public Vanguard(Context context) {
        appContext = context.getApplicationContext();

        journeyManager = new VGDJourneyManager(appContext);

        //initialize default settings
        VGDSettingsManager.initializeSettings(appContext);
    }

    /**
     * Processes Vanguard push
     */
    public static void handlePushNotification(Context context, Map<String, String> data) {
        // A new manager is created for each push, and this static method needs only the context
        // and the push payload map, not an SDK instance.
        PushNotificationActionManager pushNotificationActionManager = new PushNotificationActionManager();
        pushNotificationActionManager.handleAction(context, data);
    }

    /**
     * Get a broadcast receiver to grab when settings have changed.
     *
     * @return the settings changed receiver, or null if not registered yet.
     */
    public BroadcastReceiver GetSettingsChangedBroadcastReceiver() {
        return settingsChangedReceiver;
    }

    /**
     * Unregisters whichever local receivers exist when the instance is collected; each is
     * null-checked because both are created only by startLocationServices.
     */
    @Override
    protected void finalize() {
        if (recordingStateReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(recordingStateReceiver);
            recordingStateReceiver = null;
        }

        if (settingsChangedReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(settingsChangedReceiver);
            settingsChangedReceiver = null;
        }
    }

    /**
     * Journey Management interface.
     */
    @Override
    public IVGDJourneyManager getJourneyManager() {
        return journeyManager;
    }

    /**
     * @return SDK Version details.
     */
    @Override
    public String getSdkVersion() {
        return SystemUtils.getSdkVersion(appContext);
    }

    /**
     * Initialize the SDK with your credentials.
     *
     * @param apiKey     Your Vanguard API key associated with this app.
     * @param serviceURL Your Vanguard API URL associated with this app.
     */
    @Override
    public void initialize(String apiKey, String serviceURL) {
        // Throws InvalidParameterException for a null key or URL before anything is written, so a
        // rejected call leaves stored settings as they were; empty strings pass.
        validateCredentials(apiKey, serviceURL);

        //initialize
        saveServiceUrls(serviceURL);
        // The key is stored as given, with no server check, unlike the deprecated overload further
        // down.
        SdkSettingUtil.setStringSetting(appContext, SdkSetting.API_KEY, apiKey);
        // Runs after the URLs and key are saved; each call to initialize starts another setup
        // thread.
        startBackgroundSetup();
    }

    /**
     * Send Vanguard logs.
     *
     * @param comment            Comment to send with log.
     * @param onCompleteListener Called once the log has been sent.
     */
    @Override
    public void sendLogs(String comment, final ICompleteListener onCompleteListener) {
        // Results arrive on the main looper, so the listener runs on the UI thread wherever the
        // log service finishes.
        TalvariaResultReceiver resultReceiver = new TalvariaResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.setReceiver(new TalvariaResultReceiver.ITalvariaResultReceiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // -1 is kept when no bundle comes back, so a missing bundle is reported the same
                // way as an unable-to-send result.
                int serviceResult = -1;
                if (resultData != null) {
                    serviceResult = resultData.getInt("result_type_key");
                }

                // Results with any other code are ignored, as are result types other than 1, -1,
                // -55 and -60; in those cases the listener is never called.
                if (resultCode == ServiceSendLogs.SERVICE_CODE) {
                    if (serviceResult == 1) {
                        if (onCompleteListener != null)
                            onCompleteListener.onComplete(null);

                    } else if (serviceResult == -1) {
                        if (onCompleteListener != null)
                            onCompleteListener.onComplete(new VGDError(0, appContext.getString(R.string.unable_send_log)));

                    } else if (serviceResult == -55) {
                        if (onCompleteListener != null)
                            onCompleteListener.onComplete(new VGDError(0, appContext.getString(R.string.no_internet)));

                    } else if (serviceResult == -60) {
                        // This is the only branch that reports error code 1, paired with the
                        // sending-log message.
                        if (onCompleteListener != null)
                            onCompleteListener.onComplete(new VGDError(1, appContext.getString(R.string.sending_log)));
                    }
                }
            }
        });

        // The intent has no component of its own; enqueueWork receives the service class, and the
        // receiver and comment travel as extras for that service to read.
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("service_receiver", resultReceiver);
        serviceIntent.putExtra("user_comments", comment);
        JobIntentServiceBase.enqueueWork(appContext, serviceIntent, ServiceSendLogs.class);
    }

    /**
     * Start Vanguard
     * @param recordingListener Journey recording listener, call when a journey started or stopped.
     */
    @Override
    public void startLocationServices(final IVGDJourneyRecording recordingListener) {
        // The main service is started before any check below, so it is asked to run even when this
        // method then reports a failure; start itself does nothing without an active session.
        VanguardService.start(appContext, null);

        PermissionsManager.registerLocationProviderChanged(appContext);

        // The listener must not be null, since these checks call it directly. Without a session
        // the listener gets NoRecordingSettings and nothing else is set up, not even the
        // receivers.
        if (!UserUtils.hasActiveSession(appContext, -1)) {
            recordingListener.failedToStartWithError(new VGDJourneyError(VGDJourneyErrorReason.NoRecordingSettings, appContext.getResources().getString(R.string.no_valid_user)));
            return;
        } else if (!PermissionsManager.hasAllPermissions(appContext, true) && UserUtils.hasActiveSession(appContext, -1))
            recordingListener.failedToStartWithError(new VGDJourneyError(VGDJourneyErrorReason.PermissionsError, appContext.getResources().getString(R.string.permissions_error)));

        // The permission failure above is reported but setup continues. GPS being off, or auto
        // start enabled with a low battery, ends the method before any background work is started.
        if (!LocationUtils.isGpsEnabled(appContext)) {
            recordingListener.failedToStartWithError(new VGDJourneyError(VGDJourneyErrorReason.NOGPS, appContext.getResources().getString(R.string.gps_not_enabled)));
            return;
        } else if (SdkSettingUtil.getBooleanSetting(appContext, SdkSetting.VGDSettingJourneyAutostartEnabled) && new Battery(appContext).isBatteryLevelLow()) {
            recordingListener.failedToStartWithError(new VGDJourneyError(VGDJourneyErrorReason.HasLowBattery, appContext.getResources().getString(R.string.low_battery)));
            return;
        }
        // Device update runs asynchronously; only a failure with a non-null message reaches the
        // listener, as a GeneralError, and success is ignored.
        if (!DeviceUtils.deviceUpdatedWithVulcan(appContext)) {
            (new AsyncTaskUpdateDevice(appContext, new AsyncTaskUpdateDevice.IAsyncTaskUpdateDeviceListener() {
                @Override
                public void onDeviceCreated(String deviceID) {

                }

                @Override
                public void onDeviceCreationFailed(int errorCode, String errorMessage) {
                    if (recordingListener != null && errorMessage != null) {
                        recordingListener.failedToStartWithError(new VGDJourneyError(VGDJourneyErrorReason.GeneralError, appContext.getResources().getString(R.string.update_devices_failed)));
                    }
                }
            })).execute();
        }

        // Each successful call starts a settings refresh, bulk processing and the
        // unconfirmed-journey fetch, plus a statistics fetch when FETCH_AUTO_STATISTICS is on.
        ServiceUpdateSettings.updateSettings(appContext);

        ServiceBulkProcess.start(appContext, false);

        (new AsyncTaskGetUnconfirmedJourneys(appContext)).execute();

        if (SdkSettingUtil.getBooleanSetting(appContext, SdkSetting.FETCH_AUTO_STATISTICS))
            ServiceGetJourneyStatistics.fetchStatistics(appContext);

        // The previous receiver is removed first, so repeated calls do not leave several receivers
        // delivering the same broadcast to old and new listeners.
        if (recordingStateReceiver != null)
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(recordingStateReceiver);

        // The receiver captures this listener, so recording callbacks go to the listener passed in
        // the most recent call that got this far.
        recordingStateReceiver = new RecordingStateReceiver(recordingListener);
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(
                recordingStateReceiver, new IntentFilter("com.talvaria.android.vanguard.recording_state_changed_broadcast"));

        // Same swap as for the recording receiver, keeping at most one settings receiver
        // registered by this instance.
        if (settingsChangedReceiver != null)
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(settingsChangedReceiver);

        settingsChangedReceiver = new SettingsChangedReceiver();
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(
                settingsChangedReceiver, new IntentFilter("com.talvaria.android.vanguard.settings_updated"));
        AutoStartUtils.refreshAutoStart(appContext);
    }

    /**
     * Only GPS is checked here; session, permissions and battery are left to whatever handles the
     * start broadcast.
     */
    @Override
    public void startRecording() throws Exception {
        if (!LocationUtils.isGpsEnabled(appContext))
            throw new Exception("GPS is not active, can't start journey.");

        StartRecordingReceiver.sendStartRecordingBroadcast(appContext);
    }

    /**
     * Treats the current journey ID as the start time in milliseconds: with ID 1,000,000 and a
     * current time of 1,045,000, the duration is 45.0 s. An ID of -1 means no journey, and then
     * nothing is sent.
     */
    @Override
    public void stopRecording() {
        // retrieve journey
        Context context = appContext;
        long journeyId = ServiceRecordJourney.getCurrentJourneyID();
        int durationToStop = SettingsUtils.getMinimumJourneyTimeSeconds(context);
        long start = journeyId;
        long now = Calendar.INSTANCE.currentTime();
        float durationOfJourney = (now - start) / 1000f;

        // Ensure journey was started
        if (journeyId != -1L) {

            boolean hasHadGPS = ServiceRecordJourney.hasHadGPS();

            Intent recordingStopIntent = new Intent("com.talvaria.android.vanguard.recording_ui_stop");

            // Deletion is requested when hasHadGPS is false or the duration is below the minimum;
            // with a 60 s minimum, a 45.0 s journey is deleted even with GPS.
            if (!hasHadGPS || durationOfJourney < durationToStop)
                recordingStopIntent.putExtra("delete_journey", true);
            // Stop recording
            LocalBroadcastManager.getInstance(context).sendBroadcast(recordingStopIntent);

        }
    }

    /**
     * Initialize module for use of any public methods.
     *
     * @param sdkModules Name of classes to include.
     * @throws ClassNotFoundException If a specified module class cannot be found.
     */
    @Override
    public void use(String... sdkModules) throws ClassNotFoundException {
        // Names are resolved and initialised in order; a missing class throws
        // ClassNotFoundException and stops the loop, leaving earlier modules already initialised.
        for (String sdkModule : sdkModules) {
            Class<?> sdkModuleClass = Class.forName(sdkModule);
            use(sdkModuleClass);
        }
    }

    /**
     * Rejects only null values; empty strings pass through to the stored settings.
     */
    private void validateCredentials(String apiKey, String serviceURL) {
        if (apiKey == null) {
            throw new InvalidParameterException("Missing API Key");
        }

        if (serviceURL == null) {
            throw new InvalidParameterException("Missing service URL");
        }
    }

    /**
     * Initialize module for use of any public methods.
     *
     * @param sdkModules module classes to include.
     * @throws ClassCastException if a class does not extend SdkModule.
     * @throws RuntimeException   if unable to initialize the specified module.
     */
    @Override
    public void use(Class<?>... sdkModules) {
        for (Class<?> sdkModule : sdkModules) {
            // Checked before any reflection, so a class that is not a module fails with
            // ClassCastException naming both classes.
            if (!SdkModule.class.isAssignableFrom(sdkModule)) {
                throw new ClassCastException("Class " + sdkModule.getSimpleName() + " must extend " + SdkModule.class.getSimpleName());
            }
            try {
                // Picks the initialize(Activity) or initialize(Context) overload; invoke is given
                // a null receiver, so the module's method must be static.
                if (appContext instanceof Activity) {
                    Method initialize = sdkModule.getMethod("initialize", Activity.class);
                    initialize.invoke(null, (Activity) appContext);
                } else {
                    Method initialize = sdkModule.getMethod("initialize", Context.class);
                    initialize.invoke(null, appContext);
                }
            } catch (Exception e) {
                // Any reflection failure, including a missing method or an exception thrown inside
                // initialize, becomes a RuntimeException carrying only the message, and later
                // modules in the array are skipped.
                throw new RuntimeException("Exception loading module " + sdkModule.getSimpleName() + " " + e.getMessage());
            }
        }
    }

    private void saveServiceUrls(String serviceURL) {
        // remove the suffix of the / if its there eg "https://example.com"
        String baseURL = serviceURL.replaceAll("/*$", "");
        // The pattern strips every trailing slash, so a URL ending in "//" and the same URL with
        // no slash give the same base and the same derived URLs.
        String authenticationURL = baseURL + "/oauth2/v1";
        // Compared with the stored value before the next line overwrites it, so only a change of
        // authentication URL marks the next run as a first run.
        if (!authenticationURL.equals(SettingsUtils.getAuthenticationURL(appContext))) {
            SettingsUtils.setIsFirstRun(appContext, true);
        }
        SettingsUtils.setAuthenticationURL(appContext, authenticationURL);

        String serviceBaseUrl = baseURL + "/driver";
        SettingsUtils.setServiceBaseUrl(appContext, serviceBaseUrl);
    }

    /**
     * Initialize SDK for use of public methods.
     *
     * @param apiKey             Your Vanguard API key.
     * @param serviceURL         Your servers base URL.
     * @param onCompleteListener Will be called once the SDK has initialized successfully or if any error occured.
     *                           VGDErrors will only be supplied when the apiKey was invalid or missing.
     * @Deprecated SDK uses initialize(String apiKey, String serviceURL);
     */
    @Override
    @Deprecated
    public void initialize(final String apiKey, String serviceURL, final ICompleteListener onCompleteListener) {
        // The listener is required because every outcome, including a missing key, is reported
        // through it rather than thrown.
        if (onCompleteListener == null) {
            throw new java.security.InvalidParameterException("A completeListener must be provided.");
        }

        //initialise
        saveServiceUrls(serviceURL);

        // A null key is reported as an error and skips background setup; a non-null key always
        // leads to setup, whatever the validation outcome.
        if (apiKey != null) {
            // Validation runs only while the stored key still has its default value; once a key is
            // stored, later calls report success at once without checking or storing the new key.
            if (SdkSettingUtil.getStringSetting(appContext, SdkSetting.API_KEY).equals(SdkSetting.API_KEY.getDefaultValue())) {
                SdkHelper.validateApiKey(appContext, apiKey, new ICompleteListener() {
                    @Override
                    public void onComplete(VGDError vgdError) {
                        if (vgdError == null) {
                            SdkSettingUtil.setStringSetting(appContext, SdkSetting.API_KEY, apiKey);
                            onCompleteListener.onComplete(null);
                        } else {
                            // On failure the stored key is reset to its default, so the next call
                            // validates again.
                            SdkSettingUtil.setStringSetting(appContext, SdkSetting.API_KEY, SdkSetting.API_KEY.getDefaultValue());
                            onCompleteListener.onComplete(vgdError);
                        }
                    }
                });
            } else {
                onCompleteListener.onComplete(null);
            }

            // Called right after validation is started, so background setup does not wait for the
            // validation callback.
            startBackgroundSetup();
        } else {
            onCompleteListener.onComplete(new VGDError(0, "Missing API Key"));
        }
    }

    private void startBackgroundSetup() {
        // The steps run in sequence on one new thread, off the caller's thread; each further
        // initialize starts another thread that repeats them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CrashlyticsLogger.initialize(appContext);

                NotificationUtil.createNotificationChannel(appContext);

                AutoStartUtils.registerAutoStartReceiver(appContext);

                ServicePingSettings.setupServicePingAlarm(appContext);

                ServicePingSettings.sendSettings(appContext);

                AskLoginAlarmReceiver.setupAskLoginAlarm(appContext);
                ServicePingSettings.registerSettingsUpdatedReceiver(appContext);
            }
        }).start();
    }

    /**
     * Handles the settings-updated local broadcast by running the auto-start settings handler on a
     * new thread, keeping that work off the main thread where local broadcasts are delivered.
     */
    private static class SettingsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && ("com.talvaria.android.vanguard.settings_updated".equals(intent.getAction()))) {
                new Thread(new SettingsChangedTask(context)).start();
            }
        }

        /**
         * Static and holding only the context, so the thread keeps no reference to the receiver or
         * to the SDK instance.
         */
        private static class SettingsChangedTask implements Runnable {
            private final Context context;

            SettingsChangedTask(Context context) {
                this.context = context;
            }

            @Override
            public void run() {
                AutoStartUtils.onSettingsChanged(context);
            }
        }
    }

    /**
     * Turns recording-state broadcasts into listener callbacks: a start is reported only when
     * recording without movement monitoring, and every stop is reported, with or without a
     * too-short error.
     */
    private static class RecordingStateReceiver extends BroadcastReceiver {
        final private IVGDJourneyRecording listener;

        public RecordingStateReceiver(IVGDJourneyRecording listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.talvaria.android.vanguard.recording_state_changed_broadcast".equals(intent.getAction())) {
                boolean recording = intent.getBooleanExtra("is_recording", false);
                boolean monitoring = intent.getBooleanExtra("is_movement_monitoring", false);
                Serializable sType = intent.getSerializableExtra("state_changed_type");
                // Both types default to MANUAL; the extra overrides at most one of them, depending
                // on which enum class it is.
                VGDJourneyStartType startType = VGDJourneyStartType.MANUAL;
                VGDJourneyStopType stopType = VGDJourneyStopType.MANUAL;
                if (sType instanceof VGDJourneyStartType) {
                    startType = (VGDJourneyStartType) sType;
                } else if (sType instanceof VGDJourneyStopType) {
                    stopType = (VGDJourneyStopType) sType;
                }
                // With a null listener the broadcast is parsed and then dropped.
                if (listener == null) return;
                if (recording) {
                    // A recording broadcast with movement monitoring on produces no callback.
                    if (!monitoring) {
                        ExternalLogger.d(context, "Received Journey Start Recording");
                        listener.didStartWithType(startType);
                    }
                } else {
                    ExternalLogger.d(context, "Received Journey Stop Recording");
                    // retrieve journey
                    long journeyId = ServiceRecordJourney.getCurrentJourneyID();
                    int durationToStop = SettingsUtils.getMinimumJourneyTimeSeconds(context);

                    long start = journeyId;
                    long now = Calendar.INSTANCE.currentTime();
                    float durationOfJourney = (now - start) / 1000f;

                    // Ensure journey was started
                    if (journeyId != -1L && durationOfJourney < durationToStop) {
                        // With a 60 s minimum and a journey ID 30,000 ms before now, 30.0 < 60, so
                        // the stop carries a DistanceTooShort error that states the required
                        // seconds.
                        listener.didStopWithType(stopType, new VGDJourneyError(VGDJourneyErrorReason.DistanceTooShort, "Journey is too short. You must travel " + durationToStop + " seconds."));
                    } else {
                        // Long enough journeys, or no journey at all, report the received stop
                        // type without an error.
                        listener.didStopWithType(stopType, null);
                    }

                }
            }
        }
    }
}
