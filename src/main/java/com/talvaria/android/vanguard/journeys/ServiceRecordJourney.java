/*
 * Runs one journey recording at a time as an Android service: it starts on an intent or a local
 * broadcast, requests location updates every second from the GPS provider or the best enabled one,
 * and records each accepted pulse in metrics under a journey id that is the start time in
 * milliseconds. Recording state lives in static fields, so other code reads it through the static
 * getters without binding to the service. Every stop path goes through stopRecording, which closes
 * the journey and resets that state. Journeys started neither manually nor externally enter a
 * monitoring period: five fast, accurate pulses confirm them, and a timeout deletes them. While
 * recording, an exact wake-up alarm stops the journey after the autostop time without GPS, and a
 * check on each pulse stops it after the same time without movement.
 */
package com.talvaria.android.vanguard.journeys;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStopType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.battery.Battery;
import com.talvaria.android.vanguard.journeys.watchers.WatcherManager;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.notifications.NotificationHandler;
import com.talvaria.android.vanguard.settings.ServiceUpdateSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.tracking.Tracking;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.widgets.VanguardWidgetManager;
import com.talvaria.android.wunelliutilities.BroadcastManager;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.LocationUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.util.Locale;
import java.util.TimeZone;

public class ServiceRecordJourney extends Service implements LocationListener {

    private static final String TAG = "ServiceRecordJourney";

    public static final String RECORDING_STATE_CHANGED_BROADCAST = "com.talvaria.android.vanguard.recording_state_changed_broadcast";
    public static final String BROADCAST_LOCATION_CHANGED = "com.talvaria.android.vanguard.recording_location_changed";
    public static final String BROADCAST_NOTIFICATION_STOP = "com.talvaria.android.vanguard.recording_notification_stop";
    public static final String BROADCAST_NOTIFICATION_ON_FOOT_STOP = "com.talvaria.android.vanguard.recording_notification_on_foot_stop";
    public static final String BROADCAST_UI_STOP = "com.talvaria.android.vanguard.recording_ui_stop";
    private static final String BROADCAST_RECORDING_START = "com.talvaria.android.vanguard.recording_start";
    private static final String BROADCAST_RECORDING_STOP = "com.talvaria.android.vanguard.recording_stop";
    private static final String BROADCAST_AUTOSTOP_ENABLED = "com.talvaria.android.vanguard.broadcast_autostop_enabled";

    public static final String EXTRA_IS_RECORDING = "is_recording";
    public static final String EXTRA_STATE_CHANGED_TYPE = "state_changed_type";
    public static final String EXTRA_DELETE_JOURNEY = "delete_journey";
    public static final String EXTRA_ACTIONED_OUTSIDE_ACTIVITY = "actioned_outside_activity";
    public static final String EXTRA_IS_MOVEMENT_MONITORING = "is_movement_monitoring";
    private static final String EXTRA_START_TYPE = "journey_start_type";
    private static final String EXTRA_STOP_TYPE = "journey_stop_type";
    private static final String EXTRA_DESTROY_SERVICE = "extra_destroy_service";
    private static final String EXTRA_TRIM_FINAL_PULSES = "extra_trim_final_pulses";
    private static final String EXTRA_AUTOSTOP_ENABLED = "extra_autostop_enabled";

    public static final String TAG_START_TYPE = "start_type";

    public static final int AUTOSTOP_REQUIRED = 73809;
    public static final int RECORDING_STARTED = 73810;
    public static final int RECORDING_STOPPED = 73811;

    /**
     * Read from the RECORDING_START_SERVICE_ID setting at each recording start; the literal here
     * only holds until then.
     */
    private static int serviceId = 2000000; // Default
    private static ServiceRecordJourney instance;
    /**
     * Set to the current time when recording starts and reset to -1 on stop. onLocationChanged,
     * processLocation and checkSpeedAutoStop treat -1 as not recording, so resetting it first in
     * stopRecording makes them ignore late pulses.
     */
    private static long journeyId = -1;
    /**
     * recordingActive marks that a journey is open, and authRecording marks it as confirmed.
     * Manual and external starts are confirmed at once; other starts are confirmed only after
     * finishAutostartMonitoringPeriod passes them.
     */
    private static boolean recordingActive = false;
    private static boolean authRecording = false;
    private static boolean hadGPS = false;
    private static Location latestLocation;
    private static double journeyDistance = 0;
    /**
     * Set to this service once location updates have been requested, so other code can reach the
     * listener through getLocationListener.
     */
    private static LocationListener locationListener;
    /**
     * Static, so the value from one journey carries into the next; the instance setAutoStopEnabled
     * stores it and also arms or cancels the alarm.
     */
    private static boolean autoStopEnabled = true;
    private static VGDJourneyStartType journeyStartType;
    private Context appContext;
    private int userId = -1;

	private boolean ready = true;

	private LocationManager locationManager;
    private String provider;
    /**
     * Replaced in onCreate by the movement monitoring period setting; monitoringTimeout fires
     * after this many milliseconds for journeys in the monitoring period.
     */
    private long monitoringPeriodMs = 30000L;
    /**
     * Counts monitoring-period pulses that are faster than autoStopSpeedMs and more accurate than
     * accuracyFilter; five of them end the period as passed.
     */
    private int monitoringPulseCount = 0;
    private int accuracyFilter = 0;
    /**
     * elapsedBaseMs and firstPulseTime anchor the rebasing of pulse times in onLocationChanged; a
     * firstPulseTime of 0 means no pulse has arrived since startRecording cleared both.
     */
    private long elapsedBaseMs = 0;
    private long firstPulseTime = 0;
    private boolean inMonitoringPeriod = false;
    private Location lastLocation;
    private Handler monitoringHandler;
    /**
     * Autostop thresholds and the pulse speed cap are read once in onCreate; autoStopTimeMs is the
     * setting in seconds times 1000, so 300 becomes 300000.
     */
    private double autoStopSpeedMs;
    private long autoStopTimeMs;
    private float maxJourneySpeed;
    private int autoStopMinAccuracy;

    /**
     * Re-entry guard for processLocation, set while one pulse is being processed.
     */
    private boolean processingLocation = false;
    /**
     * pulseCount counts recorded pulses and only limits the autostop log to every 30th.
     * lastMovementTime is the wall-clock time of the last fast, accurate pulse and starts at the
     * journey id. lastGpsTime is when the last pulse of any kind arrived, and stays 0 until the
     * first.
     */
    private int pulseCount = 0;
    private long lastMovementTime = 0;
    private long lastGpsTime = 0;

    /**
     * Posted on the main-looper handler when an unconfirmed journey starts; if it runs, the
     * monitoring period ran out without five qualifying pulses, so the journey is stopped and
     * deleted.
     */
    private final Runnable monitoringTimeout = new Runnable() {
        @Override
        public void run() {
            finishAutostartMonitoringPeriod(true);
        }
    };

	private AlarmManager alarmManager = null;

    /**
     * metricsUtils lives as long as the service and is bound to the user id read in onCreate;
     * watcherManager is rebuilt for each journey in startRecording, and the later uses in
     * onLocationChanged and stopRecording are reached only once a journey has started.
     */
    private MetricsUtils metricsUtils;
    private WatcherManager watcherManager;
    private NotificationHandler notificationHandler;

    public ServiceRecordJourney() {
    }

    /**
     * Writes buffered metrics for the open journey through the live instance; does nothing when no
     * service instance exists or no journey is recording.
     */
    public static void flushMetrics(Context context) {
        if (instance != null && isRecording()) {
            instance.metricsUtils.insertRemainingMetrics(getCurrentJourneyID());
        }
    }

    public static long getCurrentJourneyID() {
        return journeyId;
    }

    public static double getJourneyDistance() {
        return journeyDistance;
    }

    public static VGDJourneyStartType getJourneyStartType() {
        return journeyStartType;
    }

    public static Location getLatestLocation() {
        return latestLocation;
    }

    public static LocationListener getLocationListener() {
        return locationListener;
    }

    public static boolean hasHadGPS() {
        return hadGPS;
    }

    public static boolean isRecording() {
        return recordingActive;
    }

    public static boolean isValidRecording() {
        return authRecording;
    }

    /**
     * Registers an outside receiver for the location-changed action and the three stop actions;
     * the stop actions are the same ones the service handles, so such a receiver sees them too.
     */
    public static void registerRecordingReceiver(Context context, BroadcastReceiver recordingReceiver) {
        BroadcastManager.registerLocal(context, recordingReceiver,
                BROADCAST_LOCATION_CHANGED,
                BROADCAST_NOTIFICATION_STOP,
                BROADCAST_NOTIFICATION_ON_FOOT_STOP,
                BROADCAST_UI_STOP
        );
    }

    /**
     * Starts the service class chosen by settings, passing the start type that onStartCommand
     * reads back; an intent without it counts as MANUAL there.
     */
    public static void start(Context context, VGDJourneyStartType startType) {
        Intent serviceIntent = new Intent(context, SettingsUtils.getJourneyRecordServiceDependency(context));
        serviceIntent.putExtra(TAG_START_TYPE, startType);
        context.startService(serviceIntent);
    }

    protected MetricsUtils getMMetricsUtils() {
        return metricsUtils;
    }

    public boolean isAutoStopEnabled() {
        return autoStopEnabled;
    }

    /**
	 * Triggered by the autostop alarm; stops the journey if no GPS pulse arrived within the autostop time
	 */
	private final BroadcastReceiver autoStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // The alarm intent's action is this receiver's class name
            if (intent != null && getClass().getName().equals(intent.getAction())) {
                // An alarm that fires after autostop was switched off, or after the journey ended,
                // does nothing.
                if (!autoStopEnabled || !recordingActive) {
                    return;
                }

                // Measures from the last pulse, or from the journey start when no pulse has
                // arrived yet, since the journey id is the start time.
                long lastTime = lastGpsTime == 0 ? journeyId : lastGpsTime;
                long currentTime = Calendar.INSTANCE.currentTime();
                ExternalLogger.d(getBaseContext(), "ServiceRecordJourney" + "CHECK AUTOSTOP. currentTime" + currentTime + " remaining " + (currentTime - lastTime) + " > " + autoStopTimeMs);
                // Example: with autoStopTimeMs 300000 and the last pulse at 1000000, an alarm at
                // 1200000 sees a gap of 200000, so it re-arms for the remaining 100000 ms; a gap
                // over 300000 stops the journey as AUTO and destroys the service.
                if (currentTime - lastTime > autoStopTimeMs) {
                    String message = String.format("AutoStop Triggered due to %1$s mins without receiving GPS pulses", autoStopTimeMs / 1000f / 60f);
                    if (!hadGPS) {
                        message += ". Journey had no GPS!";
                    }
                    ExternalLogger.i(getBaseContext(), "ServiceRecordJourney" + "-mNoGPSRunnable", message);
                    stopRecording(VGDJourneyStopType.AUTO, true, true, false, false);
                } else {
                    cancelAlarm(autoStopReceiver);
                    long remaining = autoStopTimeMs - (currentTime - lastTime);
                    scheduleAlarm(autoStopReceiver, remaining);
                    ExternalLogger.i(getBaseContext(), "ServiceRecordJourney" + "-mNoGPSRunnable was called by mistake. Canceling autostop attempt. Last Received GPS: " + lastGpsTime + ". Task reschduled to be executed in " + remaining + " miliseconds.");
                }
            }
		}
	};

    /**
     * Runs after each recorded pulse and stops the journey when lastMovementTime has not moved for
     * longer than autoStopTimeMs, asking stopRecording to trim the final pulses. Example: with
     * 300000 ms and lastMovementTime 1000000, a pulse processed at 1300001 triggers the stop.
     */
    private void checkSpeedAutoStop() {
        if (journeyId != -1 && autoStopEnabled) {
            long currentTime = Calendar.INSTANCE.currentTime();
            // The check runs on every pulse; only its log line is limited to every 30th pulse,
            // counting from 0.
            if (pulseCount % 30 == 0) {
                ExternalLogger.d(this, TAG,
                        String.format("Performing AutoStop Check. Current Time %1$s, Last speed over threshold: %2$s, Variance is %3$ss, Max allowed interval is %4$ss", currentTime, lastMovementTime, (currentTime - lastMovementTime) / 1000, autoStopTimeMs / 1000));
            }
            if (currentTime - lastMovementTime > autoStopTimeMs) {
                ExternalLogger.i(this, TAG,
                        String.format("AutoStop has detected no movement at greater than %1$sm/s in the last %2$smins. Triggering AutoStop", autoStopSpeedMs, autoStopTimeMs / 1000f / 60f));
                String message = String.format("AutoStop Triggered due to %1$s mins without movements greater than %2$sm/s", autoStopTimeMs / 1000f / 60f, autoStopSpeedMs);
                ExternalLogger.i(getBaseContext(), "ServiceRecordJourney" + "-checkSpeedAutoStop", message);
                stopRecording(VGDJourneyStopType.AUTO, true, true, false, true);
            }
        }
    }

    /**
     * Listen for Control Broadcasts. Start or stop recording as requested
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        // Each action maps to one stopRecording or startRecording call on this instance.
        // Notification and UI stops fix their flags here, while BROADCAST_RECORDING_STOP reads
        // them from extras written by the static stopRecording. A missing extra defaults to
        // destroy and outside-activity true, and to delete and trim false.
        @Override
        public void onReceive(Context context, Intent intent) {
            VGDJourneyStopType stopType;
            String action = intent.getAction();

            Bundle extras;
            // onCreate registers this receiver and each start registers it again, while
            // stopRecording unregisters it. After a stop, these actions, BROADCAST_RECORDING_START
            // included, reach the service only once onStartCommand or a new onCreate registers it
            // again.
            switch (action) {
                case BROADCAST_NOTIFICATION_STOP:
                    ExternalLogger.i(appContext, TAG, "Received STOPPED broadcast from Recording Notification");
                    stopRecording(VGDJourneyStopType.MANUAL, true, true, false, false);
                    break;

                case BROADCAST_NOTIFICATION_ON_FOOT_STOP:
                    ExternalLogger.i(ServiceRecordJourney.this, TAG, "Received STOPPED broadcast. ON_FOOT activity detected.");
                    stopRecording(VGDJourneyStopType.AUTO, true, true, false, false);
                    break;

                case BROADCAST_UI_STOP:
                    ExternalLogger.i(appContext, TAG, "Received STOPPED broadcast from UI");
                    // Only the UI stop lets the caller delete the journey, and it marks the stop
                    // as made inside an activity.
                    stopRecording(VGDJourneyStopType.MANUAL, true, false, intent.getBooleanExtra(EXTRA_DELETE_JOURNEY, false), false);
                    break;

                case BROADCAST_RECORDING_STOP:
                    extras = intent.getExtras();
                    // A stop request without extras is dropped; the static stopRecording always
                    // adds them.
                    if (extras != null) {
                        stopType = VGDJourneyStopType.MANUAL;
                        if (extras.containsKey(EXTRA_STOP_TYPE)) {
                            stopType = (VGDJourneyStopType) intent.getSerializableExtra(EXTRA_STOP_TYPE);
                        }
                        ExternalLogger.i(appContext, TAG, "Received STOP Recording Notification " + stopType);
                        stopRecording(
                                stopType,
                                intent.getBooleanExtra(EXTRA_DESTROY_SERVICE, true),
                                intent.getBooleanExtra(EXTRA_ACTIONED_OUTSIDE_ACTIVITY, true),
                                intent.getBooleanExtra(EXTRA_DELETE_JOURNEY, false),
                                intent.getBooleanExtra(EXTRA_TRIM_FINAL_PULSES, false)
                        );
                    }
                    break;

                case BROADCAST_RECORDING_START:
                    extras = intent.getExtras();
                    // As with stop, a start without extras is dropped, and a present extras bundle
                    // without the start type means MANUAL.
                    if (extras != null) {
                        VGDJourneyStartType startType = VGDJourneyStartType.MANUAL;
                        if (extras.containsKey(EXTRA_START_TYPE)) {
                            startType = (VGDJourneyStartType) intent.getSerializableExtra(EXTRA_START_TYPE);
                        }
                        ExternalLogger.i(appContext, TAG, "Received START Recording Notification " + startType);
                        startRecording(startType);
                    }
                    break;

                // Reached through the static setAutoStopEnabled, so code without the instance can
                // switch autostop and its alarm.
                case BROADCAST_AUTOSTOP_ENABLED:
                    if (intent.getExtras() != null) {
                        setAutoStopEnabled(intent.getBooleanExtra(EXTRA_AUTOSTOP_ENABLED, true));
                    }
                    break;
            }
        }
    };

    /**
     * Listen for Location Replay Broadcast
     */
    private final BroadcastReceiver replayReceiver = new BroadcastReceiver() {
        // Registered globally rather than locally, so the location replay stop action can arrive
        // from outside this app's local broadcasts and end the journey as a manual stop.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.warbitech.android.locationreplay.stoppingreplay":
                    ExternalLogger.i(appContext, TAG, "Received STOPPED broadcast from Location Replay");
                    stopRecording(VGDJourneyStopType.MANUAL, true, true, false, false);
                    break;
            }
        }
    };

    /**
     * The service is started, not bound: binding returns no interface.
     */
    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    /**
     * Sets up state that holds across journeys: the static instance used by flushMetrics, the
     * alarm manager needed by scheduleAlarm and cancelAlarm, thresholds read once from settings,
     * and the control receivers. Settings changed later take effect only when the service is
     * created again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        instance = this;
        alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

        monitoringPeriodMs = SdkSettingUtil.getLongSetting(appContext, SdkSetting.MOVEMENT_MONITORING_PERIOD);
        autoStopMinAccuracy = SettingsUtils.getAutostopMinAccuracy(appContext);
        accuracyFilter = SdkSettingUtil.getIntegerSetting(appContext, SdkSetting.VGDSettingJourneyMonitoringAccuracyFilter);
        getPackageManager();
        autoStopSpeedMs = SettingsUtils.getAutostopSpeedMS(this);
        autoStopTimeMs = SettingsUtils.getAutostopTimeSeconds(this) * 1000;
        maxJourneySpeed = SettingsUtils.getMaximumJourneySpeedMs(this);

        userId = UserUtils.getActiveUserId(this);
        metricsUtils = new MetricsUtils(this, userId);

        registerReceivers();
    }

	/**
	 * Closes any open journey as KILLED without asking to stop the service, which is already going
	 * away. The receivers are unregistered here as well, because with no open journey
	 * stopRecording returns before doing so.
	 */
	@Override
	public void onDestroy() {
        ExternalLogger.i(this, TAG, "Service Destroyed");
        stopRecording(VGDJourneyStopType.KILLED, false, false, false, false);
        BroadcastManager.unregisterLocal(this, controlReceiver);
        BroadcastManager.unregisterGlobal(this, replayReceiver);
		super.onDestroy();
	}

    @Override
    public void onLocationChanged(Location location) {
        // Drops pulses that arrive before a journey id exists or after stopRecording has reset it
        // to -1.
        if (location == null || journeyId == -1) {
            return;
        }

        ExternalLogger.d(appContext, String.format(Locale.US, "Got a location with time: %s(%d), elapsed time: %d, accuracy: %f, speed: %f, Lat: %f, Long: %f, Provider: %s",
                ConversionUtils.EpochToLocalTime(location.getTime(), TimeZone.getDefault()), location.getTime(), location.getElapsedRealtimeNanos(),
                location.getAccuracy(), location.getSpeed(), location.getLatitude(), location.getLongitude(), location.getProvider()));

        // Pulse times are rebased on the first pulse's time plus the elapsed realtime since that pulse
        lastGpsTime = Calendar.INSTANCE.currentTime();
        // Example: a first pulse with time 1000000 and elapsed realtime 500000000 ns sets the base
        // to 500 ms. A later pulse at 3500000000 ns gets time 1000000 + (3500 - 500) = 1003000,
        // whatever clock time the provider reported.
        if (firstPulseTime == 0) {
            lastLocation = location;
            firstPulseTime = location.getTime();
            elapsedBaseMs = location.getElapsedRealtimeNanos() / 1000000;
            ExternalLogger.d(appContext, "Refreshed mFirstPulseUTC to " + firstPulseTime);
        } else {
            long elapsedDiff = location.getElapsedRealtimeNanos() / 1000000 - elapsedBaseMs;
            location.setTime(firstPulseTime + elapsedDiff);
        }

        // Outside debug-key builds, a mock pulse ends and deletes the journey as KILLED. The
        // method carries on afterwards, but journeyId is now -1, so processLocation records
        // nothing.
        if (!SystemUtils.isUsingDebugKey(this) && location.isFromMockProvider()) {
            ExternalLogger.w(getBaseContext(), "ServiceRecordJourney", "Mock location detected. Journey Halted.");
            Intent mockDetected = new Intent("com.talvaria.android.vanguard.mocklocations.detected");
            sendLocalBroadcast(mockDetected);
            stopRecording(VGDJourneyStopType.KILLED, true, true, true, false);
        }

        // latestLocation and the broadcast expose every pulse, including ones that processLocation
        // then drops for speed.
        latestLocation = location;

        Intent i = new Intent(BROADCAST_LOCATION_CHANGED);
        sendLocalBroadcast(i);
        hadGPS = true;

        // processLocation sets and clears the flag itself; this check only skips a pulse that
        // arrives while another is still being processed.
        if (!processingLocation) {
            processLocation(location);
            watcherManager.check();
        }

        // Battery is checked after the pulse has been stored, so the last pulse is kept before a
        // low-battery AUTO stop.
        boolean isLowBattery = new Battery(this).isBatteryLevelLow();
        if(isLowBattery){
            ExternalLogger.v(getBaseContext(), "ServiceRecordJourney" + "Detected low battery level");
            stopRecording(VGDJourneyStopType.AUTO, true, true, false, false);
        }

        //clear autostop alarm and schedule new one
        cancelAlarm(autoStopReceiver);
        // Each pulse pushes the no-GPS alarm a full autoStopTimeMs ahead. After any stop in this
        // method recordingActive is false, so the alarm stays cancelled.
        if (!isLowBattery && autoStopEnabled && recordingActive) {
            scheduleAlarm(autoStopReceiver, autoStopTimeMs);
        }
    }

    @Override
    public void onLowMemory() {
        ExternalLogger.w(this, TAG, "Memory is Low");
        super.onLowMemory();
    }

    /**
     * Only losing the provider chosen in startRecording stops the journey; other providers turning
     * off are ignored.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(this.provider)) {
            stopRecording(VGDJourneyStopType.AUTO, true, true, false, false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * With a low battery the start is refused before the intent is read, so journeyStartType and
     * any open journey stay untouched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Battery battery = new Battery(this);
        if(battery.isBatteryLevelLow()){
            // Return START_NOT_STICKY so that it won't start again
            return START_NOT_STICKY;
        }

        // Intents without the extra, including a null intent, count as MANUAL.
        VGDJourneyStartType startType;
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey(TAG_START_TYPE)) {
            startType = (VGDJourneyStartType) intent.getSerializableExtra(TAG_START_TYPE);
        } else {
            startType = VGDJourneyStartType.MANUAL;
        }
        // Overwritten even while a journey records, so getJourneyStartType reports the latest
        // start request.
        journeyStartType = startType;

        // If the service is not recording start it, otherwise end the monitoring period unless the start was automatic
        if (!recordingActive && startType != VGDJourneyStartType.EXTERNAL) {
            // EXTERNAL never opens a journey here; it falls to the next branch like MANUAL does
            // while recording, and that branch ends the monitoring period as passed. An AUTO
            // request during recording changes nothing.
            startRecording(startType);
        } else if (journeyStartType != VGDJourneyStartType.AUTO) {
            finishAutostartMonitoringPeriod(false);
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ExternalLogger.w(this, TAG, "Task Removed");
        super.onTaskRemoved(rootIntent);
    }    

	/**
	 * Stores the flag for all callers through the static field, then arms the alarm for a full
	 * autoStopTimeMs or cancels it.
	 */
	protected void setAutoStopEnabled(boolean autoStopEnabled) {
        ExternalLogger.i(this, TAG, "setAutoStopEnabled " + autoStopEnabled);
		ServiceRecordJourney.autoStopEnabled = autoStopEnabled;
        if (autoStopEnabled) {
            scheduleAlarm(autoStopReceiver, autoStopTimeMs);
        } else {
            cancelAlarm(autoStopReceiver);
        }
	}    

    /**
     * Start recording by creating a journey record and setting the appropriate status.
     */
    @SuppressLint("InlinedApi")
    protected synchronized void startRecording(final VGDJourneyStartType startType) {
        // If we are already recording, just log it and leave it at that
        if (recordingActive) {
            // startRecording is synchronized with stopRecording, so a start and a stop on
            // different threads do not interleave; a second start while recording keeps the open
            // journey.
            ExternalLogger.d(this, "Tried to start recording but we were already recording. startType: " + (startType.name() != null ? startType.name() : "unknown"));
            return;
        }

        // A server-side disable refuses the start without sending any state broadcast.
        if (SettingsUtils.getRecordingDisabled(this)) {
            ExternalLogger.e(this, "Recording is disabled from the server.");
            return;
        }
        ExternalLogger.d(this, "Started recording. startType: " + (startType.name() != null ? startType.name() : "unknown"));

        // Each time we recommence recording re-register (and thus refresh) the control/replay receivers.
        BroadcastManager.unregisterLocal(this, controlReceiver);
        // Registering again undoes the unregister done by the previous stopRecording, so control
        // broadcasts reach this instance for the new journey.
        BroadcastManager.unregisterGlobal(this, replayReceiver);
        registerReceivers();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // GPS is used whenever it is enabled; otherwise the best enabled provider for the shared
        // criteria is chosen.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = locationManager.getBestProvider(LocationUtils.getLocationCriteria(), true);
        }
        // With no provider the start fails before any recording state changes, and listeners
        // receive a not-recording state change that carries the start type.
        if (provider == null) {
            ExternalLogger.i(this, TAG, "No location providers found! GPS may be disabled");
            Intent stateIntent = new Intent(RECORDING_STATE_CHANGED_BROADCAST);
            stateIntent.putExtra(EXTRA_STATE_CHANGED_TYPE, startType);
            stateIntent.putExtra(EXTRA_IS_RECORDING, false);
            stateIntent.putExtra(EXTRA_ACTIONED_OUTSIDE_ACTIVITY, true);
            sendLocalBroadcast(stateIntent);
            return;
        }
        ExternalLogger.v(this, TAG, "Recording using provider: " + provider);

        Tracking.getTracker(this, Tracking.TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_category_recording))
                        .setAction(getString(R.string.analytics_action_recording_start))
                        .setLabel("Start type: " + startType.toString())
                        .build());

        // From here the journey counts as open and the static state is reset. The journey id
        // doubles as the start time in milliseconds, which lastMovementTime and the no-GPS alarm
        // fall back to.
        recordingActive = true;
        authRecording = false;
        hadGPS = false;
        journeyDistance = 0;
        latestLocation = null;
        journeyId = Calendar.INSTANCE.currentTime();
        inMonitoringPeriod = false;
        monitoringPulseCount = 0;
        processingLocation = false;

        ExternalLogger.i(this, TAG, "ServiceRecordJourney running, new JourneyID: " + journeyId);

        // Stop the motion detector recording while the journeyID is recording
        AutoStartUtils.stopDetectors(this);

        // A new WatcherManager is built for each journey and bound to the new journey id.
        watcherManager = new WatcherManager(this, metricsUtils, getCurrentJourneyID());

        serviceId = SdkSettingUtil.getIntegerSetting(appContext, SdkSetting.RECORDING_START_SERVICE_ID);

        Intent stateIntent = new Intent(RECORDING_STATE_CHANGED_BROADCAST);
        stateIntent.putExtra(EXTRA_IS_RECORDING, true);
        stateIntent.putExtra(EXTRA_STATE_CHANGED_TYPE, startType);

        JourneyUtils.eUserRole userRole = JourneyUtils.eUserRole.UNKNOWN;
        // MANUAL gives a verified driver and EXTERNAL an assumed driver, and both are confirmed at
        // once. Any other start type keeps the UNKNOWN role and must pass the monitoring period.
        if (startType == VGDJourneyStartType.MANUAL) {
            ExternalLogger.d(this, "Manual start, journey role set to DRIVER_VERIFIED");
            userRole = JourneyUtils.eUserRole.DRIVER_VERIFIED;
            authRecording = true;
        } else if (startType == VGDJourneyStartType.EXTERNAL) {
            ExternalLogger.d(this, "External start, journey role set to DRIVER_ASSUMED");
            userRole = JourneyUtils.eUserRole.DRIVER_ASSUMED;
            authRecording = true;
        } else { // Auto
		    // Autostop is switched on for these journeys by broadcast, so controlReceiver applies
		    // it through the instance setter.
		    setAutoStopEnabled(this, true);
            ExternalLogger.w(this, "Auto start, Journey role set to UNKNOWN");
            inMonitoringPeriod = true;
            monitoringPulseCount = 0;
            // An existing handler is cleared of any earlier timeout. Otherwise a new one is made
            // on the main looper, since finishAutostartMonitoringPeriod sets it to null.
            if (monitoringHandler != null) {
                monitoringHandler.removeCallbacksAndMessages(null);
            } else {
                monitoringHandler = new Handler(Looper.getMainLooper());
            }

            // Example: with a 30000 ms period, the journey is stopped and deleted 30 seconds after
            // the start unless five qualifying pulses arrive first.
            monitoringHandler.postDelayed(monitoringTimeout, monitoringPeriodMs);
            notificationHandler = new NotificationHandler();
            notificationHandler.clearWarnings(this);
            stateIntent.putExtra(EXTRA_IS_MOVEMENT_MONITORING, true);
        }

        // The journey record is created before any pulse can be recorded, because location updates
        // are requested only further down.
        JourneyUtils.createNewJourney(this, journeyId, startType, userRole);

        // lastMovementTime starts at the journey start, so the speed autostop counts its first
        // autoStopTimeMs from the start.
        pulseCount = 0;
        lastMovementTime = journeyId;

        // The no-GPS alarm is reset so that it counts from this start.
        cancelAlarm(autoStopReceiver);
        if (autoStopEnabled) {
            scheduleAlarm(autoStopReceiver, autoStopTimeMs);
        }

        sendLocalBroadcast(stateIntent);
        VanguardWidgetManager.UpdateStartStopWidget(this, false);

        // Clearing firstPulseTime makes the next pulse the new base for time rebasing.
        elapsedBaseMs = 0;
        firstPulseTime = 0;
        ready = true;

        if (SettingsUtils.isMonitoringOnFoot(this)) {
            AutoStartUtils.startDetectors(this);
        }

        if (locationManager != null) {
            try {
                // Requests updates every 1000 ms with no minimum distance. Without location
                // permission the journey is closed as KILLED but the service keeps running, and
                // the calls below still run after that stop.
                locationManager.requestLocationUpdates(provider, 1000L, 0, this);
                locationListener = this;

            } catch (SecurityException e) {
                ExternalLogger.e(this, TAG, "Recording ended because of permission error.");
                VanguardService.updateNotification(this);
                stopRecording(VGDJourneyStopType.KILLED, false, false, false, false);
            }
        }

        VanguardService.updateNotification(this);
        watcherManager.check();
    }    

    /**
     * Stop recording by closing the journey record and turning off the GPS.
     *
     * @param stopType      The type to mark the stop as
     * @param destroyService Whether to stop the {@link android.app.Service}
     * @param actionedOutsideActivity Whether the journey was stopped from outside an activity
     */
    protected synchronized boolean stopRecording(VGDJourneyStopType stopType, boolean destroyService,
                                           boolean actionedOutsideActivity, boolean deleteJourney, boolean trimLastPulses) {
        // Can't stop recording if we aren't recording!
        if (!recordingActive) {
            // Returns whether the journey received any pulse; with no open journey it returns the
            // flag left by the last journey and does nothing else.
            return hadGPS;
        }
        ExternalLogger.i(this, TAG, "Stop recording - JourneyID: " + journeyId + ", stopType: " + (stopType.name() != null ? stopType.name() : "unknown")
                + ", destroyService: " + destroyService + ", actionedOutsideActivity: " + actionedOutsideActivity + ", deleteJourney: " + deleteJourney);

        // The id is saved and then reset first, so pulses that arrive during the stop are ignored
        // while the rest of the stop uses oldJourneyId.
        long oldJourneyId = journeyId;
        journeyId = -1;
        authRecording = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        BroadcastManager.unregisterLocal(this, controlReceiver);
        BroadcastManager.unregisterGlobal(this, replayReceiver);

        // Buffered metrics are written before the trim and before the stop is recorded, so the
        // trim sees every pulse.
        metricsUtils.insertRemainingMetrics(oldJourneyId);
        if (trimLastPulses) {
            // Delete the trailing locations from the end of the journey
            MetricsUtils.deleteLocationsFromEndOfJourney(this, oldJourneyId, userId);
        }

        // Listeners learn of the stop, with its type and where it was actioned, before the journey
        // record is updated.
        Intent stateIntent = new Intent(RECORDING_STATE_CHANGED_BROADCAST);
        stateIntent.putExtra(EXTRA_IS_RECORDING, false);
        stateIntent.putExtra(EXTRA_ACTIONED_OUTSIDE_ACTIVITY, actionedOutsideActivity);
        stateIntent.putExtra(EXTRA_STATE_CHANGED_TYPE, stopType);
        sendLocalBroadcast(stateIntent);

        SettingsUtils.setClientShouldRefreshAfterJourney(this, true);
        
        // The stop and distance are written even when the journey is deleted right after.
        JourneyUtils.updateJourneyStop(this, oldJourneyId, stopType, journeyDistance);
        watcherManager.stop();
        if (deleteJourney) {
            ExternalLogger.i(this, TAG, "Deleting JourneyID " + oldJourneyId);
            JourneyUtils.deleteJourney(this, oldJourneyId);
        }

        journeyDistance = 0;
        lastLocation = null;

        // Cancels the no-GPS alarm and any pending monitoring timeout, so neither fires for a
        // closed journey.
        cancelAlarm(autoStopReceiver);
        if (monitoringHandler != null) {
            monitoringHandler.removeCallbacks(monitoringTimeout);
        }

        ExternalLogger.v(this, TAG, "Triggering Bulk Processing");
        // Bulk processing and a settings update start after every stop, deleted journeys included.
        ServiceBulkProcess.start(this, false);

        // Update the user's settings
        ServiceUpdateSettings.updateSettings(this);

        Tracking.getTracker(this, Tracking.TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_category_recording))
                        .setAction(getString(R.string.analytics_action_recording_stop))
                        .setLabel("Stop type: " + stopType.toString())
                        .build());
        VanguardWidgetManager.UpdateStartStopWidget(this, true);

        // recordingActive is cleared only near the end, so isRecording stays true while the stop
        // runs; because the method is synchronized, a new start waits until the stop finishes.
        recordingActive = false;

        // Stop the motion detector from recording
        AutoStartUtils.stopDetectors(this);

        // The service stops itself now, and the autostart refresh runs 2 seconds later on the main
        // thread using the application context rather than this service.
        if (destroyService) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExternalLogger.v(getApplicationContext(), "ServiceRecordJourney", "Recording service requesting restart of autostart...");
                    AutoStartUtils.refreshAutoStart(getApplicationContext());
                }
            }, 2000);
            stopSelf();
        }
        VanguardService.updateNotification(this);
        return hadGPS;
    }    

    /**
     * Each receiver class gets one PendingIntent, matched by its action and request code 0, so
     * cancelling it here replaces any earlier alarm. The receiver is registered on the base
     * context for that action, and an exact RTC wake-up alarm fires timeout ms from now, even in
     * idle mode. Without an alarm manager nothing is scheduled.
     */
    private void scheduleAlarm(BroadcastReceiver alarmReceiver, long timeout) {
        ExternalLogger.d(getBaseContext(), TAG, "ENABLE ALARM " + alarmReceiver.getClass().getName());

        Intent intent = new Intent(alarmReceiver.getClass().getName());
        PendingIntent pending = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);

        if (alarmManager != null) {
            alarmManager.cancel(pending);

            java.util.Calendar now = java.util.Calendar.getInstance();
            getBaseContext().registerReceiver(alarmReceiver, new IntentFilter(alarmReceiver.getClass().getName()));
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.getTimeInMillis() + timeout, pending);
        }
    }    

    /**
     * Sends the autostop switch as a local broadcast, which controlReceiver handles only while it
     * is registered.
     */
    public static void setAutoStopEnabled(Context context, boolean enabled) {
        Intent intent = new Intent(BROADCAST_AUTOSTOP_ENABLED);
        intent.putExtra(EXTRA_AUTOSTOP_ENABLED, enabled);
        BroadcastManager.sendLocal(context, intent);
    }    

    /**
     * Cancels the pending alarm and unregisters the receiver. The IllegalArgumentException thrown
     * for a receiver that is not registered is ignored, so this may run before any schedule or
     * twice in a row.
     */
    private void cancelAlarm(BroadcastReceiver alarmReceiver) {
        ExternalLogger.d(getBaseContext(), TAG, "DISABLE ALARM " + alarmReceiver.getClass().getName());

        Intent intent = new Intent(alarmReceiver.getClass().getName());
        PendingIntent pending = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);

        if (alarmManager != null) {
            alarmManager.cancel(pending);

            try {
                getBaseContext().unregisterReceiver(alarmReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Filters one pulse and records it under the journey id; a pulse with negative speed, or speed
     * at or above maxJourneySpeed, is dropped unrecorded. Example: with maxJourneySpeed 70, a
     * pulse at 75 m/s is ignored and one at 10 m/s is stored.
     */
    @SuppressLint("NewApi")
	private void processLocation(Location location) {
        // Mutex processGPS calls. Don't allow 2 calls to process @ at one time
        if (processingLocation || journeyId == -1) {
            return;
        }
        processingLocation = true;

        long time = journeyId;
        float speed = location.getSpeed();

        if (speed < 0 || speed >= maxJourneySpeed) {
            ExternalLogger.i(getApplicationContext(), TAG, String.format(LocaleUtils.getLocale(), "Ignoring pulse as the the speed %1$f was not >0 and <%2$f)", location.getSpeed(), maxJourneySpeed));
            processingLocation = false;
            return;
        }

        // Only pulses faster than autoStopSpeedMs count as movement. They refresh lastMovementTime
        // when accuracy is within autoStopMinAccuracy, and during monitoring they count toward the
        // five needed when accuracy is below accuracyFilter. The two accuracy checks are
        // independent, so a pulse may pass one and fail the other.
        if (speed > autoStopSpeedMs) {
            if (location.getAccuracy() <= autoStopMinAccuracy) {
                lastMovementTime = Calendar.INSTANCE.currentTime();
            }

            if (inMonitoringPeriod && location.getAccuracy() < accuracyFilter) {
                monitoringPulseCount++;
                // The fifth qualifying pulse confirms the journey; the count is reset only when a
                // new journey starts.
                if (monitoringPulseCount >= 5) {
                    finishAutostartMonitoringPeriod(false);
                }
            }
        }
        // The journey id is passed as the journey key and the rebased pulse time as the point
        // time.
        metricsUtils.recordSingleLocation(location, time, location.getTime());

        processingLocation = false;
        pulseCount++;
        // The speed autostop is checked only as pulses are recorded; the no-GPS alarm covers gaps
        // with no pulses.
        checkSpeedAutoStop();
    }

    /**
     * Control actions are registered as local broadcasts, and the replay stop as a global
     * registration.
     */
    private void registerReceivers() {
        BroadcastManager.registerLocal(this, controlReceiver,
                BROADCAST_NOTIFICATION_STOP,
                BROADCAST_NOTIFICATION_ON_FOOT_STOP,
                BROADCAST_UI_STOP,
                BROADCAST_RECORDING_START,
                BROADCAST_RECORDING_STOP,
                BROADCAST_AUTOSTOP_ENABLED
        );

        BroadcastManager.registerGlobal(this, replayReceiver,
                "com.warbitech.android.locationreplay.stoppingreplay"
        );
    }



	private void sendLocalBroadcast(Intent i) {
		LocalBroadcastManager.getInstance(ServiceRecordJourney.this).sendBroadcast(i);
	}

    /**
     * Ends the monitoring period either way and drops the handler with all its callbacks. A
     * cancelled period, from the timeout, stops the journey as AUTO, destroys the service and
     * deletes the journey. A passed period, from five pulses or a later non-AUTO start, confirms
     * the journey and tells listeners that monitoring is over.
     */
    private void finishAutostartMonitoringPeriod(boolean cancelled) {
	    inMonitoringPeriod = false;
        if (monitoringHandler != null) {
            monitoringHandler.removeCallbacksAndMessages(null);
            monitoringHandler = null;
        }

        if (cancelled) {
            String message = String.format("New journey cancelled due to lack of movement within %s secs", monitoringPeriodMs / 1000f);
            if (!hadGPS) {
                message += ". No GPS points received.";
            }
            ExternalLogger.i(getBaseContext(), "ServiceRecordJourney: finishAutostartMonitoringPeriod", message);
            stopRecording(VGDJourneyStopType.AUTO, true, true, true, false);
        } else {
            ExternalLogger.i(getBaseContext(), "ServiceRecordJourney: finishAutostartMonitoringPeriod. User was able to pass through the monitoring period.");
            authRecording = true;
            Intent stateIntent = new Intent(RECORDING_STATE_CHANGED_BROADCAST);
            stateIntent.putExtra(EXTRA_IS_MOVEMENT_MONITORING, false);
            stateIntent.putExtra(EXTRA_STATE_CHANGED_TYPE, journeyStartType);
            stateIntent.putExtra(EXTRA_IS_RECORDING, true);
            sendLocalBroadcast(stateIntent);
            VanguardService.updateNotification(this);
        }
    }

    /**
     * Asks the running service to stop through a local broadcast that carries every stop flag;
     * controlReceiver handles it only while registered.
     */
    public static void stopRecording(Context context, VGDJourneyStopType stopType, boolean destroyService,
                                     boolean actionedOutsideActivity, boolean deleteJourney, boolean trimFinalPulses)
    {
        Intent intent = new Intent(BROADCAST_RECORDING_STOP);
        intent.putExtra(EXTRA_STOP_TYPE, stopType);
        intent.putExtra(EXTRA_DESTROY_SERVICE, destroyService);
        intent.putExtra(EXTRA_ACTIONED_OUTSIDE_ACTIVITY, actionedOutsideActivity);
        intent.putExtra(EXTRA_DELETE_JOURNEY, deleteJourney);
        intent.putExtra(EXTRA_TRIM_FINAL_PULSES, trimFinalPulses);
        BroadcastManager.sendLocal(context, intent);
    }

    /**
     * Local-broadcast counterpart for starting; controlReceiver reads the start type from
     * EXTRA_START_TYPE.
     */
    public static void startRecording(Context context, VGDJourneyStartType startType) {
        Intent intent = new Intent(BROADCAST_RECORDING_START);
        intent.putExtra(EXTRA_START_TYPE, startType);
        BroadcastManager.sendLocal(context, intent);
    }
}
