/*
 * Schedules daily background work through WorkManager and runs it. SetJourneyValidationAlarm and
 * SetProcessingAlarm compute an initial delay to a calendar time from
 * CalendarUtils.GetRandomCalendar. Each then enqueues a 24-hour periodic request that carries a
 * tag and needs a connected network. When the work runs, doWork reads those tags to decide what to
 * start. Building the worker already starts VanguardService, so processing-tagged work has only
 * that effect.
 */
package com.talvaria.android.vanguard.alarm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.wunelliutilities.CalendarUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VanguardAlarmManager extends Worker{
    private final static String logTag = "VanguardAlarmManager";

    Context appContext;
    WorkerParameters workerParams;

    public VanguardAlarmManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.appContext = context.getApplicationContext();
        this.workerParams = workerParams;

        // Every run starts VanguardService with a null intent before doWork, whatever the tag.
        VanguardService.start(context, null);
    }

    /**
     * Removes every enqueued request with the processing tag, however many SetProcessingAlarm
     * calls created.
     */
    public static void CancelProcessingAlarm(Context c){
        WorkManager.getInstance(c).cancelAllWorkByTag("alarm_manager_processing_alarm_tag");
    }

    public static void SetJourneyValidationAlarm(Context c) {
        int hour = com.talvaria.android.vanguard.settings.SettingsUtils.getADNANotificationHour(c);

        // The configured hour minus and plus one are passed as bounds; an hour of 20 gives 19 and
        // 21.
        final Calendar alarmCalendar = CalendarUtils.GetRandomCalendar(hour - 1, hour + 1);
        final java.util.Calendar timeNow = java.util.Calendar.getInstance();
        final long timeInMillis = timeNow.getTimeInMillis();

        ExternalLogger.i(c, "Setting journey validation alarm for " + alarmCalendar.getTime().toString());

        // The initial delay is the chosen calendar time minus the current time in milliseconds.
        createPeriodic24HourWorkRequest(c, alarmCalendar.getTimeInMillis() - timeInMillis, "alarm_manager_journey_validation_alarm_tag");
    }

    public static void SetProcessingAlarm(Context c) {
        final Calendar alarmCalendar = CalendarUtils.GetRandomCalendar(3, 4);
        final java.util.Calendar timeNow = java.util.Calendar.getInstance();
        final long timeInMillis = timeNow.getTimeInMillis();

        ExternalLogger.i(c, "Setting overnight processing alarm for " + alarmCalendar.getTime().toString());

        createPeriodic24HourWorkRequest(c, alarmCalendar.getTimeInMillis() - timeInMillis, "alarm_manager_processing_alarm_tag");
    }

    public static void createPeriodic24HourWorkRequest(Context c, long delay, String tag){
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(VanguardAlarmManager.class, 24, TimeUnit.HOURS, 300000L, TimeUnit.MILLISECONDS);

        PeriodicWorkRequest alarmRequest =
                builder.setConstraints(getNetworkContraints())
                        .addTag(tag)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // enqueue does not replace existing work, so calling a setter twice leaves two periodic
        // requests with the same tag.
        WorkManager.getInstance(c).enqueue(alarmRequest);
    }

    public static Constraints getNetworkContraints(){
        return new Constraints.Builder()
               .setRequiredNetworkType(NetworkType.CONNECTED)
               .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        final Set<String> tags = workerParams.getTags();

        //if VanguardAlarmManager was called to handle a JourneyValdiation then do that
        if(tags.contains("alarm_manager_journey_validation_alarm_tag")){
            Intent serviceIntent = new Intent(appContext, ServiceJourneyValidationNotification.class);
            ExternalLogger.i(appContext,logTag,"Starting ServiceJourneyValidationNotification");
            VanguardService.start(appContext, serviceIntent);
        }
        // Success is returned in every case, so WorkManager does not retry and the next period
        // stays scheduled.
        return Result.success();
    }
}
