/*
 * Re-evaluates, as a background job, whether automatic journey detection should run: it refreshes
 * the service notification and gives up on a permission failure or while a journey is recording.
 * Otherwise it starts or stops the detectors by the auto-start conditions and, when the
 * disable-out-of-hours setting is on, re-arms the next schedule alarm.
 */
package com.talvaria.android.vanguard.autostart;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;

public class AutoStartIntentService extends JobIntentService {

    static final int JOB_ID = -200690842;

    /**
     * Work is dropped without notice when no user session is active, so callers cannot assume it
     * will run.
     */
    public static void enqueueWork(Context context, Intent work) {
        if (UserUtils.hasActiveSession(context, -1L))
            enqueueWork(context, AutoStartIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        VanguardService.updateNotification(this);

        if (!PermissionsManager.check(this)) {
            AutoStartLogger.writeLogFor(this, this, "Permissions error");
            return;
        }

        AutoStartLogger.writeLogFor(this, this, "AutoStartIntenetService onHandleIntent " + ((intent != null) ? intent.getAction() : "No Action"));

        // An active recording leaves the detectors untouched and skips the alarm re-arm below.
        if (ServiceRecordJourney.isRecording()) {
            AutoStartLogger.writeLogFor(this, this, "ServiceRecordJourney is recording - stopping AutoStartIntentService");
            return;
        }

        com.talvaria.android.vanguard.autostart.conditions.Result result = AutoStartUtils.isAutoStartConditionsReached(this, false, false);
        if (result == com.talvaria.android.vanguard.autostart.conditions.Result.OK)
            AutoStartUtils.startDetectors(this);
        else
            AutoStartUtils.stopDetectors(this);

        // The alarm broadcasts to AutoStartReceiver, which enqueues this job again.
        if (SettingsUtils.getDisableAutoStartOutOfHours(this)) {
            AutoStartTimerUtils autoStartTimerUtils = new AutoStartTimerUtils();
            autoStartTimerUtils.setAutoStartAlarm(this);
        }
    }
}
