package com.talvaria.android.vanguard.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.notifications.NotificationHandler;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.Date;

/**
 * Receives the ask login alarm and displays the AskLogin notification to the user
 */

public class AskLoginAlarmReceiver extends BroadcastReceiver {

    /**
     * Register local broadcast to listen for login events from the Sdk
     */
    private static void registerLoginStateReceiver(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvaria.android.vanguard.users.user_state_changed_broadcast");

        // A new receiver is registered on every call and none is ever unregistered, so repeated
        // setup calls add more listeners.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                String dataType = intent.getStringExtra("datatype");

                // Switching on a String throws a NullPointerException when the "datatype" extra is
                // missing.
                switch (dataType) {
                    case "login":
                        ExternalLogger.v(context, "AskLoginAlarmReceiver", "LOGGED IN, Clear ask login notification");
                        // STOP_ASK_LOGIN is reset to false on login, so onReceive's check of that
                        // flag does not block notifications after a later logout.
                        SdkSettingUtil.setBooleanSetting(context,SdkSetting.STOP_ASK_LOGIN, false);
                        new NotificationHandler().clearAskLoginNotification(context);
                        break;
                }
            }
        }, filter);
    }

    /**
     * This Will show ask login notification to user with the next alarm to fire after predefined timed interval. Show immediately
     * If this is the first time this method is called.
     */
    public static void setupAskLoginAlarm(Context context){

        long lastTimeStampAlarmFire = SdkSettingUtil.getLongSetting(context, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP);

        ExternalLogger.v( context, "AskLoginAlarmReceiver","AskLoginAlarm last fired at " + new Date(lastTimeStampAlarmFire));
        long delay = 0;

        // set next fire, show immediately if this is the first time
        if( SdkSettingUtil.getBooleanSetting( context, SdkSetting.VGDSettingScheduledLoginNotificationsEnabled)
                && !UserUtils.hasActiveSession(context, -1)    // vgd users must not be logged in in order for this notification to be active.
                && lastTimeStampAlarmFire == 0)         // must be first time called
        {
            ExternalLogger.v(context, "AskLoginAlarmReceiver", "AskLogin Notification is first time shown: " + new Date());
            NotificationHandler notificationHandler = new NotificationHandler();
            notificationHandler.clearAskLoginNotification(context);
            notificationHandler.showAskLoginNotification(context);
            SdkSettingUtil.setLongSetting(context, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP, Calendar.INSTANCE.currentTime());
            // This reuses the current time so the delay below counts a full interval from this
            // showing.
            lastTimeStampAlarmFire = Calendar.INSTANCE.currentTime();
        }

        // calculate delay before the next AskLogin should be shown based on pre-defined delay interval
        delay = lastTimeStampAlarmFire + SdkSettingUtil.getLongSetting( context, SdkSetting.VGDSettingsSecheduledLoginNotificationInterval) - Calendar.INSTANCE.currentTime();

        // if delay time is already passed
        if(delay < 0)
        {
            ExternalLogger.v(context, "AskLoginAlarmReceiver", delay + " < 0, AskLoginAlarm time already past, set next interval to 0 to fire now");
            delay = 0;
        }
        else if(delay > SdkSettingUtil.getLongSetting( context, SdkSetting.VGDSettingsSecheduledLoginNotificationInterval))
        {
            ExternalLogger.v(context, "AskLoginAlarmReceiver", (delay/1000) + " seconds > defined INTERVAL, Device time was adjust backward?  set next interval to 0 to fire now");
            delay = 0;
        }

        scheduleAskLoginAlarm(context, delay);
        // The login listener is registered whether or not the notification was shown.
        registerLoginStateReceiver(context);
        ExternalLogger.v(context, "AskLoginAlarmReceiver", "AskLoginAlarm is set and listening to user state change");
    }

    /**
     * Shows the ask login notification when the alarm fires and schedules the next one
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ExternalLogger.i( context, "AskLoginAlarmReceiver", "AskLoginAlarm Fired: " + new Date(Calendar.INSTANCE.currentTime()));

        // All three conditions must hold for the notification to show. If any fails, no new alarm
        // is scheduled, so the repeating chain stops until setupAskLoginAlarm runs again.
        if(SdkSettingUtil.getBooleanSetting( context, SdkSetting.VGDSettingScheduledLoginNotificationsEnabled)
                && !SdkSettingUtil.getBooleanSetting( context, SdkSetting.STOP_ASK_LOGIN)
                && !UserUtils.hasActiveSession(context, -1))
        {
            ExternalLogger.v(context, "AskLoginAlarmReceiver", "Show ask login notification");
            NotificationHandler notificationHandler = new NotificationHandler();

            notificationHandler.clearAskLoginNotification(context);
            notificationHandler.showAskLoginNotification(context);
            SdkSettingUtil.setLongSetting(context, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP, Calendar.INSTANCE.currentTime());
            scheduleAskLoginAlarm(context, SdkSettingUtil.getLongSetting( context, SdkSetting.VGDSettingsSecheduledLoginNotificationInterval));
        }
        else{
            ExternalLogger.v(context, "AskLoginAlarmReceiver","Alarm fired but conditions not met, Do not show ask login notification. ");
        }
    }

    /**
     * Cancels any pending ask login alarm and schedules it to fire after the given delay in milliseconds
     */
    private static void scheduleAskLoginAlarm(final Context context, long delay){
        final AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AskLoginAlarmReceiver.class), 0);

        if (alarmMgr != null) {
            // The same request code and intent give an equal PendingIntent, so cancel replaces any
            // earlier pending alarm instead of adding a second one.
            alarmMgr.cancel(alarmIntent);
            ExternalLogger.v(context, "AskLoginAlarmReceiver", "AskLoginAlarm will fire in " + (delay/1000) + " seconds");
            // Elapsed-realtime time is not affected by wall-clock changes, and the wakeup type
            // fires even in Doze.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmIntent);
        }
    }
}
