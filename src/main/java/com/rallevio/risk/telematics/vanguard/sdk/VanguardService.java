/*
 * Foreground service that shows the main notification and relays other service intents. Callers go
 * through the static start helper, which requires an active session. On Android O and later it
 * wraps the intent to forward as an extra. onStartCommand then spawns a ForegroundNotificationTask
 * that calls startForeground and either starts that intent at once or queues it until the service
 * is marked running. The queue and the running flag are shared between these threads, and queue
 * access is guarded by the class lock.
 */
package com.rallevio.risk.telematics.vanguard.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.Util;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main Vanguard foreground service
 */

public class VanguardService extends Service {

    /**
     * Created lazily on the first onStartCommand; until then queuePendingService and
     * startPendingServices do nothing.
     */
    private LinkedBlockingQueue<Intent> pendingServiceQueue;

    /**
     * Set by the foreground task after startForeground and cleared in onDestroy; decides whether a
     * forwarded intent starts now or waits in the queue.
     */
    private boolean isRunning = false;

    /**
     * Per instance, so the channel is created at most once for each service instance and again
     * after the service is recreated.
     */
    private boolean notificationChannelCreated = false;

    /**
     * Returns null and starts nothing without an active session. On O and later the optional
     * intent is wrapped as an extra and started from inside the service; before O it is started
     * directly, followed by a plain start of this service.
     */
    public static ComponentName start(Context context, Intent serviceIntent) {
        Context applicationContext = context.getApplicationContext();

        if (UserUtils.hasActiveSession(context, -1)) {
            NotificationUtil.addGroupNotification(applicationContext, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(applicationContext, VanguardService.class);
                if (serviceIntent != null) {
                    intent.putExtra("EXTRA_SERVICE_INTENT", serviceIntent);
                }
                return applicationContext.startForegroundService(intent);
            }

            if (serviceIntent != null) {
                Util.startService(applicationContext, serviceIntent);
            }
            return applicationContext.startService(new Intent(context, VanguardService.class));
        } else {
            ExternalLogger.i(applicationContext, "VanguardService", "User not registered yet. Can't start Vanguard main service");
            return null;
        }
    }

    public static boolean stop(Context context) {
        return context.stopService(new Intent(context, VanguardService.class));
    }

    /**
     * Starting again re-runs onStartCommand, which refreshes the foreground notification;
     * secondary notifications are updated only when a session exists.
     */
    public static void updateNotification(Context context) {
        VanguardService.start(context, null);

        if (UserUtils.hasActiveSession(context, -1)) {
            NotificationUtil.updateSecondaryNotifications(context);
        }
    }

    /**
     * Uses the compat start, which skips the session check in start(), so the service is still
     * started after logout.
     */
    public static void updateNotificationOnLogout(Context context) {
        VanguardService.startForegroundCompat(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isRunning = false;
        ExternalLogger.i(this, getClass().getSimpleName(), "Service Destroyed");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();

        if (pendingServiceQueue == null) {
            pendingServiceQueue = new LinkedBlockingQueue<>();
        }

        // Foreground work runs on a new thread, so onStartCommand returns without waiting for
        // startForeground.
        new Thread(new ForegroundNotificationTask(intent, context)).start();

        // With recording disabled the system is told not to recreate the service after killing it;
        // otherwise the service is sticky.
        if (!SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording))
            return START_NOT_STICKY;


        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unlike start(), this performs no session check, adds no group notification and forwards no
     * intent.
     */
    private static ComponentName startForegroundCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.getApplicationContext().startForegroundService(new Intent(context, VanguardService.class));
        else
            return context.getApplicationContext().startService(new Intent(context, VanguardService.class));
    }

    /**
     * The intent must carry a component, whose class name is logged. The class lock is shared with
     * startPendingServices, and an intent is dropped if the queue was never created.
     */
    private void queuePendingService(final Context context, Intent serviceIntent) {
        ExternalLogger.i(context, getClass().getSimpleName(),
                "Adding " + serviceIntent.getComponent().getClassName() + " to the pendingServiceQueue");
        synchronized (VanguardService.class) {
            if (pendingServiceQueue != null) {
                pendingServiceQueue.add(serviceIntent);
            }
        }
    }

    /**
     * Drains every queued intent in FIFO order while holding the class lock, so
     * queuePendingService cannot add an intent partway through the drain.
     */
    private void startPendingServices(final Context context) {
        synchronized (VanguardService.class) {
            if (pendingServiceQueue != null) {
                while (!pendingServiceQueue.isEmpty()) {
                    Intent serviceIntent = pendingServiceQueue.poll();
                    ExternalLogger.i(context, getClass().getSimpleName(),
                            "Starting pending service from VanguardService: " + serviceIntent.getComponent().getClassName());
                    Util.startService(context, serviceIntent);
                }
            }
        }
    }

    /**
     * Puts the service into the foreground and starts any queued services.
     */
    private class ForegroundNotificationTask implements Runnable {
        private final Intent intent;
        private final Context context;

        ForegroundNotificationTask(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void run() {
            // Forwarded intents and channel creation are handled only on O and later, matching
            // start(), which wraps the intent only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (intent != null) {
                    Intent serviceIntent = intent.getParcelableExtra("EXTRA_SERVICE_INTENT");
                    if (serviceIntent != null) {
                        // If an earlier run already reached startForeground, the intent starts at
                        // once; otherwise it waits in the queue for the drain below.
                        if (isRunning) {
                            Util.startService(getApplicationContext(), serviceIntent);
                        } else {
                            queuePendingService(context, serviceIntent);
                        }
                    }
                }

                if (!notificationChannelCreated) {
                    NotificationUtil.createNotificationChannel(context);
                    notificationChannelCreated = true;
                }
            }

            // startForeground is called on every start command and every API level, with the
            // notification ID read from settings.
            int notificationId = SdkSettingUtil.getIntegerSetting(context, SdkSetting.VANGUARD_SERVICE_ID);

            ExternalLogger.i(context, ForegroundNotificationTask.class.getSimpleName(), "Checking service notification");

            startForeground(notificationId,
                    NotificationUtil.generateMainAppNotification(context, notificationId));

            // Set only after startForeground and before the drain, so queued intents are started
            // once the service is already in the foreground.
            isRunning = true;

            startPendingServices(context);
        }
    }
}
