/*
 * Builds one notification at construction and later posts or removes it under a single id: show
 * runs channel setup through NotificationUtil and posts, and cancel removes it. The id is a fresh
 * value from NotificationIdGenerator unless givenNotificationId is supplied, and it doubles as the
 * request code of the tap PendingIntent.
 */
package com.talvaria.android.vanguard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

public class GenericNotification
{
    private int notificationId;
    private final Context appContext;
    private final Notification notification;

    public GenericNotification (Context context,
                                String channelId,
                                int largeIconId,
                                String title,
                                String message,
                                String ticker,
                                String notificationClass,
                                Integer givenNotificationId,
                                boolean autoCancel)
    {
        // nextId is called even when an id is given; the given id then replaces the generated one.
        notificationId = NotificationIdGenerator.nextId();
        appContext = context.getApplicationContext();
        if (givenNotificationId != null)
        {
            notificationId = givenNotificationId;
        }

        Intent notificationIntent = new Intent();
        // Tapping opens the activity named by notificationClass; CLEAR_TOP with SINGLE_TOP brings
        // an existing instance forward, clearing activities above it, and delivers the intent to
        // it instead of creating a new one.
        notificationIntent.setClassName(context.getApplicationContext(), notificationClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id as request code keeps the PendingIntents of different notifications
        // apart, and FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
        PendingIntent launchIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(context, channelId)
            .setContentIntent(launchIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setTicker(ticker)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true) // So it does not play a sound each time.
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(autoCancel)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setGroup("com.talvaria.android.vanguard.notifications.group.main")
            .build();
    }

    /**
     * Does nothing when no notification service is available; the id must match the one used by
     * show.
     */
    public void cancel ()
    {
        if (appContext != null && appContext.getSystemService(Context.NOTIFICATION_SERVICE) != null)
        {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    public void show()
    {
        // Channel setup runs on every show, before notify.
        NotificationUtil.createNotificationChannel(appContext);
        if (appContext != null && appContext.getSystemService(Context.NOTIFICATION_SERVICE) != null)
        {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }
}
