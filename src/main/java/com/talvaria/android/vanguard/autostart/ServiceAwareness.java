/*
 * Runs a background service that watches Google Awareness activity fences and starts journey
 * recording when the device is detected in a vehicle. onCreate registers an in-app receiver for a
 * package-scoped action. onStartCommand checks location permission and then registers four fences
 * (vehicle starting, vehicle stopping, during vehicle, during on foot), each delivering to that
 * action through its own PendingIntent. FenceReceiver reads the fence key and state from each
 * broadcast. A TRUE start or during-vehicle fence launches the configured recording service with
 * an AUTO start type, and a TRUE on-foot fence sends a local on-foot broadcast while recording.
 * onDestroy removes the fences and the receiver. The fenceRegistered flag, set from asynchronous
 * task callbacks, keeps repeated start commands from registering the fences again.
 */
package com.talvaria.android.vanguard.autostart;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResponse;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.BroadcastManager;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Service responsible for registering Awareness API fences. Used as an Autostart component.
 * <p>
 * Important log tags to look for:
 * - fence registered/unregistered
 * - Start recording from start_driving_fence_key / Fence change from start_driving_fence_key
 */
public class ServiceAwareness extends Service {

    private final String logTag = getClass().getSimpleName();

    /**
     * All four fence PendingIntents carry this action, and onCreate registers the receiver for it;
     * the two must stay identical.
     */
    private final String fenceReceiverAction = "com.talvaria.android.vanguardFENCE_RECEIVER_ACTION";

    /**
     * These keys are used both to add fences in registerFences and to remove them in
     * unregisterFences. They are also matched against FenceState keys in FenceReceiver, so
     * renaming one needs all three places to agree.
     */
    private final String startDrivingFenceKey = "start_driving_fence_key";
    private final String stopDrivingFenceKey = "stop_driving_fence_key";
    private final String duringDrivingFenceKey = "during_driving_fence_key";
    private final String onFootFenceKey = "on_foot_fence_key";

    private FenceReceiver fenceReceiver;
    /**
     * Becomes true only after the post-registration fence query completes, whether or not the
     * query succeeded. It is cleared on registration failure and in onDestroy.
     */
    private boolean fenceRegistered = false;

    /**
     * Simple helper method used to send opaque broadcast message to SDK of potential leaving vehicle
     * situation.
     */
    private void sendOnFootStopNotification() {
        // Sends the broadcast only when a journey is recording and on-foot monitoring is enabled;
        // otherwise the on-foot fence has no effect.
        if (ServiceRecordJourney.isRecording()
                && SdkSettingUtil.getBooleanSetting(this, SdkSetting.ENABLE_ON_FOOT_MONITORING))
            BroadcastManager.sendLocal(this,
                    new Intent("com.talvaria.android.vanguard.recording_notification_on_foot_stop"));
    }

    /**
     * Returns whatever ComponentName VanguardService.start returns for the explicit service
     * intent.
     */
    public static ComponentName start(Context context) {
        return VanguardService.start(context, createServiceIntent(context));
    }

    public static boolean stop(Context context) {
        return context.stopService(createServiceIntent(context));
    }

    /**
     * Returns false without stopping while on-foot monitoring is active during a recording, so the
     * on-foot fence keeps delivering. Otherwise it returns the result of stopService.
     */
    public static boolean stopConditional(Context context) {
        if (SettingsUtils.isMonitoringOnFoot(context) && ServiceRecordJourney.isRecording())
            return false;

        return stop(context);
    }

    @Override public void onCreate() {
        super.onCreate();
        ExternalLogger.i(this, logTag, "onCreate");
        fenceReceiver = new FenceReceiver();
        // On Android 13+ the receiver is registered as not exported, so only this app can deliver
        // the fence action. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(fenceReceiver, new IntentFilter(fenceReceiverAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(fenceReceiver, new IntentFilter(fenceReceiverAction));
        }
    }

    private Intent createFenceIntent() {
        // Setting the package makes each fence broadcast explicit to this app.
        return new Intent(fenceReceiverAction).setPackage(getPackageName());
    }

    @Override public void onDestroy() {
        // Fences are removed before the receiver is unregistered, and the flag is reset so a
        // future instance registers them again.
        unregisterFences();

        if (fenceReceiver != null) {
            unregisterReceiver(fenceReceiver);
            fenceReceiver = null;
        }

        fenceRegistered = false;
        super.onDestroy();
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ExternalLogger.i(this, logTag, "onStartCommand");

        // Without location permission the service stops itself. START_NOT_STICKY keeps the system
        // from recreating it.
        if (!PermissionsManager.check(this)) {
            ExternalLogger.i(this, logTag, "No location permission");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // fenceRegistered is set only once the registration query completes, so a start command
        // that arrives before then registers the fences again.
        if (! fenceRegistered)
            registerFences();

        // START_STICKY lets the system restart the service, and on restart the fences are
        // registered again.
        return START_STICKY;
    }


    /**
     * Register Awareness API fences
     */
    private void registerFences() {
        // IN_VEHICLE yields three fences: one for the transition into the activity, one for the
        // transition out, and one that holds while the activity continues.
        AwarenessFence startDriving = DetectedActivityFence.starting(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence stopDriving = DetectedActivityFence.stopping(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence duringDriving = DetectedActivityFence.during(DetectedActivityFence.IN_VEHICLE);
        AwarenessFence inVehicle_NotStarting = AwarenessFence.not(duringDriving);
        DetectedActivityFence.starting(DetectedActivityFence.ON_FOOT);
        // The nested and() wraps a single fence, so the result is equivalent to the during-ON_FOOT
        // fence alone.
        AwarenessFence duringWalking = AwarenessFence.and(
                AwarenessFence.and(DetectedActivityFence.during(DetectedActivityFence.ON_FOOT)));

        // Existing fences under the same keys are removed first, so re-registration replaces them.
        unregisterFences();

        // Each fence gets its own request code, 0 to 3, so the four PendingIntents are distinct.
        // All of them share the same action, so the receiver tells them apart by the fence key in
        // FenceState.
        Task<Void> task = Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder()
                .addFence(startDrivingFenceKey, startDriving, PendingIntent.getBroadcast(this, 0,
                        createFenceIntent(), 0))
                .addFence(stopDrivingFenceKey, stopDriving, PendingIntent.getBroadcast(this, 1,
                        createFenceIntent(), 0))
                .addFence(duringDrivingFenceKey, duringDriving, PendingIntent.getBroadcast(this, 2,
                        createFenceIntent(), 0))
                .addFence(onFootFenceKey, duringWalking, PendingIntent.getBroadcast(this, 3,
                        createFenceIntent(), 0))
                .build());

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // query the registered fences to log them
                Awareness.getFenceClient(ServiceAwareness.this).queryFences(FenceQueryRequest.all())
                        .addOnCompleteListener(new OnCompleteListener<FenceQueryResponse>() {
                            @Override public void onComplete(@NonNull Task<FenceQueryResponse> task) {
                                // If the fences were added but the query fails, registration still
                                // counts as done. Only the log of fence keys is lost.
                                if (!task.isSuccessful()) {
                                    ExternalLogger.ex(ServiceAwareness.this, logTag,
                                            "Registered fences could not be queried", task.getException());
                                    fenceRegistered = true;
                                    return;
                                }

                                // create a list of registered fences;
                                StringBuilder allRegisteredFences = new StringBuilder(0);

                                // dump to log
                                for (String key : task.getResult().getFenceStateMap().getFenceKeys())
                                    allRegisteredFences.append(allRegisteredFences.toString().equals("")
                                            ? key : ", " + key);
                                // The loop above joins the keys with ", " and prepends no
                                // separator to the first key. Keys a and b, for example, log as
                                // "a, b".
                                ExternalLogger.d(ServiceAwareness.this, logTag,
                                        "Fence was successfully registered. Monitoring for "
                                                + allRegisteredFences.toString());
                                fenceRegistered = true;
                            }
                        });
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                ExternalLogger.ex(ServiceAwareness.this, logTag, "Fence could not be registered", e);
                // Clearing the flag makes the next onStartCommand try the registration again.
                fenceRegistered = false;
            }
        });
    }

    /**
     * Send recording intent with instruction to start journey recording
     */
    private void startRecording() {
        if (ServiceRecordJourney.isRecording()
                && !SdkSettingUtil.getBooleanSetting(this, SdkSetting.ENABLE_ON_FOOT_MONITORING)) {
            ExternalLogger.i(this, logTag, "We detected that we are already recording a trip. " +
                    "No need to use awareness autostart.");
            stopSelf();
        }

        ExternalLogger.i(this, logTag, "startRecording");
        // The target service class is read from settings. The "start_type" extra set to AUTO asks
        // it to begin a recording.
        Intent startRecordingIntent = new Intent(this, SettingsUtils.getJourneyRecordServiceDependency(this));
        startRecordingIntent.putExtra("start_type", VGDJourneyStartType.AUTO); //This will request the recording start
        startService(startRecordingIntent);
    }

    private static Intent createServiceIntent(Context context) {
        return new Intent(context, ServiceAwareness.class);
    }

    private void unregisterFences() {
        // Removal is by key alone, and its outcome is only logged. The update is asynchronous, so
        // removal may still be pending when registerFences adds the same keys.
        Task<Void> task = Awareness.getFenceClient(this).updateFences(new FenceUpdateRequest.Builder()
                .removeFence(startDrivingFenceKey)
                .removeFence(stopDrivingFenceKey)
                .removeFence(duringDrivingFenceKey)
                .removeFence(onFootFenceKey)
                .build());

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ExternalLogger.d(ServiceAwareness.this, logTag, "Fence was successfully unregistered.");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                ExternalLogger.ex(ServiceAwareness.this, logTag, "Fence could not be unregistered", e);
            }
        });
    }

    /**
     * Gives a readable label for a fence state in logs. An unrecognized state code becomes
     * "unknown value".
     */
    private String describeFenceState(FenceState fenceState) {
        switch(fenceState.getCurrentState()) {
            case FenceState.TRUE:
                return "true";
            case FenceState.FALSE:
                return "false";
            case FenceState.UNKNOWN:
                return "unknown";
            default:
                return "unknown value";
        }
    }

    /**
     * An inner class, so it reads the outer service's keys and action and calls its startRecording
     * and sendOnFootStopNotification.
     */
    public class FenceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            // Any broadcast that does not carry the fence action is logged as an error and
            // ignored.
            if (!TextUtils.equals(fenceReceiverAction, intent.getAction())) {
                ExternalLogger.e(ServiceAwareness.this, logTag,
                        "Received an unsupported action in FenceReceiver: action="
                                + intent.getAction());
                return;
            }

            FenceState fenceState = FenceState.extract(intent);

            // A broadcast that holds no fence state is logged and dropped.
            if (fenceState == null) {
                ExternalLogger.w(ServiceAwareness.this, logTag, "fenceState is null. Returning.");
                return;
            }

            ExternalLogger.d(ServiceAwareness.this, logTag, fenceState.getFenceKey()
                    + " Fence state: " + describeFenceState(fenceState));

            // Only TRUE states lead to any action. FALSE and UNKNOWN are only logged above.
            if (fenceState.getCurrentState() == FenceState.TRUE) {

                // Both the start and the during-vehicle fence trigger a recording start, so a
                // vehicle activity already under way also starts one.
                if (TextUtils.equals(startDrivingFenceKey, fenceState.getFenceKey())
                        || TextUtils.equals(duringDrivingFenceKey, fenceState.getFenceKey())) {
                    String logMessage = "Start recording from " + fenceState.getFenceKey();
                    ExternalLogger.d(context, logTag, logMessage);

                    startRecording();
                }

                // The else branch logs every non-on-foot key that reaches here, including start
                // and during after startRecording. A TRUE stop-driving fence is only logged.
                if (TextUtils.equals(onFootFenceKey, fenceState.getFenceKey()))
                    sendOnFootStopNotification();
                else {
                    String logMessage = "Fence change from " + fenceState.getFenceKey();
                    ExternalLogger.d(context, logTag, logMessage);
                }
            }
        }
    }
}
