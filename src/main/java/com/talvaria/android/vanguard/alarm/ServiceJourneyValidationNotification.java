/*
 * Builds and posts the notification that asks the user to set roles on pending journeys. Each
 * start command is passed as a message to a background HandlerThread created in onCreate. The
 * handler counts journeys through ADNAUtils.GetJourneysRequiringAttentionCount, posts the
 * notification when the count is above zero, and then calls stopSelf with that start id. Tapping
 * the notification opens the configured journey-validation activity, or the main activity when
 * none is set.
 */
package com.talvaria.android.vanguard.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.adna.ADNAUtils;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.wunelliutilities.StringUtils;

public class ServiceJourneyValidationNotification extends Service{

    /**
     * Both fields are set in onCreate, which runs before any onStartCommand, so the handler exists
     * when messages are sent.
     */
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;

    private final class ServiceHandler extends Handler{

        ServiceHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            showJourneyValidationNotification();
            // stopSelf(startId) stops the service only if no later start has arrived, so queued
            // starts still run; it is reached even when nothing was shown.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only started.
        return null;
    }

    private void showJourneyValidationNotification(){
        NotificationCompat.Builder builder;
        PendingIntent pendingIntent;

        int GetJourneysRequiringAttentionCount = ADNAUtils.GetJourneysRequiringAttentionCount(this);
        // With nothing to report the method returns early, leaving any earlier notification as it
        // was.
        if (GetJourneysRequiringAttentionCount == 0){
            return;
        }

        // The count both selects the plural form and fills its format argument.
        String msg = getResources().getQuantityString(R.plurals.notification_adna_message, GetJourneysRequiringAttentionCount, GetJourneysRequiringAttentionCount);

        // Newlines in the app name become spaces so the title and ticker stay on one line.
        final String appName = SdkSettingUtil.getStringSetting(this, SdkSetting.APP_NAME).replaceAll("\n", " ");
        String tickerText = appName + " - " + msg;

        Intent notificationIntent = new Intent();
        String journeyValidationClass = SdkSettingUtil.getStringSetting(this, SdkSetting.JOURNEY_VALIDATION_CLASS);
        // Falls back to MAIN_CLASS when JOURNEY_VALIDATION_CLASS is null or whitespace.
        String className = StringUtils.isNullOrWhiteSpace(journeyValidationClass) ? SdkSettingUtil.getStringSetting(this, SdkSetting.MAIN_CLASS) : journeyValidationClass;

        final String JOURNEY_VALIDATION_TAG = "tag_journey_validation_tag";

        notificationIntent.putExtra(JOURNEY_VALIDATION_TAG, true);
        notificationIntent.setClassName(getApplicationContext(), className);
        // If the activity already runs in the task, CLEAR_TOP with SINGLE_TOP clears what sits
        // above it and delivers this intent to that instance instead of starting a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the new
        // extras take effect.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = "CHANNEL_MESSAGE_ID";

        builder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setContentTitle(getResources().getString(R.string.notification_adna_title, appName))
                .setContentText(msg)
                .setTicker(tickerText)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_complete))
                .setSmallIcon(R.drawable.ic_notify_complete)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_STATUS);

        builder.setGroup("com.talvaria.android.vanguard.notifications.group.main");

        // The channel is created before notify so that the channel id passed to the builder
        // exists.
        NotificationUtil.createNotificationChannel(this);

        Notification notification = builder.build();

        if(com.talvaria.android.vanguard.settings.SettingsUtils.getUseNotificationSounds(this)){
            // Sound is added to the built Notification, and only when the user's setting allows
            // it.
            NotificationUtil.setSound(this, notification);
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 30552 makes each new notification replace the previous one rather than
        // stack.
        notificationManager.notify(30552, notification);
    }
}
