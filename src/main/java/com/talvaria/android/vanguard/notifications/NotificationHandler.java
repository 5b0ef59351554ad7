/*
 * Posts and clears the notification that asks the user to log in, and clears a separate warning
 * notification once permissions are granted. Show and clear share the fixed id 70238472, so a
 * repeated show replaces the earlier notification and clear removes it. clearWarnings cancels id
 * 1234469251.
 */
package com.talvaria.android.vanguard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;

public class NotificationHandler
{

    public void showAskLoginNotification(Context context)
    {
        // Newlines in the configured app name become spaces before it goes into the title, text
        // and ticker strings.
        String appName = SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME).replaceAll("\n", " ");

        PendingIntent launchIntent;

        Intent notificationIntent = new Intent();
        // Tapping opens the class named by the MAIN_CLASS setting; the flags bring an existing
        // instance forward rather than stacking a new one.
        String launchClass = SdkSettingUtil.getStringSetting(context, SdkSetting.MAIN_CLASS);
        notificationIntent.setClassName(context, launchClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request code 100 with FLAG_UPDATE_CURRENT means every show reuses one
        // PendingIntent and updates its intent.
        launchIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // VISIBILITY_SECRET keeps the notification off the lock screen, and the big-text style
        // shows the full message when expanded.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "CHANNEL_MESSAGE_ID")
            .setContentIntent(launchIntent)
            .setContentTitle(context.getString(R.string.notification_asklogin_title, appName))
            .setContentText(context.getString(R.string.notification_asklogin_message, appName))
            .setTicker(context.getString(R.string.notification_asklogin_ticker, appName))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_asklogin_message, appName)))
            .setGroup("com.talvaria.android.vanguard.notifications.group.main");

        NotificationUtil.createNotificationChannel(context);

        Notification notification = notificationBuilder.build();
        // Sound is added to the built notification only when the user setting allows it.
        if (SettingsUtils.getUseNotificationSounds(context))
        {
            NotificationUtil.setSound(context, notification);
        }
        // Dismiss the notification once the user taps it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(70238472, notification);
    }

    public void clearAskLoginNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(70238472);
    }

    public void clearWarnings(Context context)
    {
        // The warning is cancelled only once the permissions check passes, so it stays while any
        // checked permission is missing.
        if (PermissionsManager.hasAllPermissions(context, true))
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1234469251);
        }
    }
}
