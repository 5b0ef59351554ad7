/*
 * Builds and posts the app's notifications: the persistent status notification for the recording
 * service, user message notifications, and a battery-optimization reminder. Message notifications
 * go through showMessageNotification. It registers both channels, sets the sound, posts a group
 * summary under id 30585 and then posts the message itself. All notifications share
 * GROUP_KEY_MAIN, so they bundle under that summary. generateMainAppNotification only builds and
 * returns a Notification without posting it, and takes its text, icons and tap target from the
 * first matching state: power-save mode, missing permissions, no valid recording, or an active
 * recording. Fixed ids 30584 and 30586 let later calls replace or cancel the same message.
 */
package com.talvaria.android.vanguard.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.vanguard.autostart.conditions.Result;
import com.talvaria.android.vanguard.battery.Battery;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.journeys.StartRecordingReceiver;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.BatteryPermission;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.PendingIntentToLocalBroadcast;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

public class NotificationUtil {
    /**
     * Channel ids are the keys Android stores channels under, so changing either value registers a
     * new channel instead of reusing the old one.
     */
    public static final String CHANNEL_STATUS_ID = "CHANNEL_STATUS_ID";
    public static final String CHANNEL_MESSAGE_ID = "CHANNEL_MESSAGE_ID";
    /**
     * Shared by the status, message and summary notifications so the system bundles them together
     * under the summary.
     */
    public static final String GROUP_KEY_MAIN = "com.talvaria.android.vanguard.notifications.group.main";

    /**
     * Returns without posting when the context is null or the message is blank. A blank title
     * falls back to the app name, but pendingClass falls back to MESSAGE_READY_CLASS only when it
     * is null, not when it is blank.
     */
    private static void showMessageNotification(Context context, String title, String messageText, int notificationId, String pendingClass) {
        if (context == null || StringUtils.isNullOrWhiteSpace(messageText))
            return;
        ExternalLogger.i(context, "Service Push notifyUserMessageNotification");

        if (StringUtils.isNullOrWhiteSpace(title)) {
            title = SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME);
        }

        if (pendingClass == null) {
            pendingClass = SdkSettingUtil.getStringSetting(context, SdkSetting.MESSAGE_READY_CLASS);
        }

        Intent resultIntent = new Intent();
        resultIntent.setClassName(context, pendingClass);

        // Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching PendingIntent
        // instead of creating a second one.
        PendingIntent pi = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGE_ID);

        builder.setContentIntent(pi)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(messageText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                .setTicker(messageText)
                .setGroup(GROUP_KEY_MAIN);

        // This must run before setSound, because on API 26+ setSound fetches the message channel
        // by id and needs it to exist already.
        createNotificationChannel(context);

        Notification n = builder.build();
        // Called after build() because the pre-O path writes defaults onto the built Notification.
        // On API 26+ it configures the channel instead.
        setSound(context, n);

        // Auto-cancel removes the message when tapped. Only-alert-once keeps a re-post under the
        // same id from sounding again.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        int smallIcon = android.R.drawable.ic_dialog_info;
        // The summary is posted before the child so the group has its header when the message
        // arrives.
        addGroupNotification(context, smallIcon);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, n);
    }

    /**
     * Only on API 24+ does this post a group summary on the status channel. A smallIcon of 0 falls
     * back to the autostart icon, and below API 24 nothing is posted.
     */
    public static void addGroupNotification(Context context, int smallIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (smallIcon == 0)
                smallIcon = R.drawable.ic_notify_autostart;
            Notification summaryNotification =
                    new NotificationCompat.Builder(context, CHANNEL_STATUS_ID)
                            .setSmallIcon(smallIcon)
                            .setStyle(new NotificationCompat.InboxStyle()
                                    .setSummaryText(SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME)))
                            .setGroup(GROUP_KEY_MAIN)
                            .setGroupSummary(true)
                            .build();
            // The fixed id means repeated calls replace the one summary instead of stacking new
            // ones.
            NotificationManagerCompat.from(context).notify(30585, summaryNotification);
        }
    }

    /**
     * Creating a channel that already exists keeps its user-chosen importance, so this can be
     * called before every post. Status uses low importance, which is silent, and messages use
     * default importance.
     */
    public static void createNotificationChannel(Context context) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL_STATUS_ID,
                    context.getResources().getString(R.string.notification_status_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(CHANNEL_MESSAGE_ID,
                    context.getResources().getString(R.string.notification_message_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the foreground-service notification. requestCode is reused for the content
     * PendingIntents so that each caller's intent updates in place.
     */
    public static Notification generateMainAppNotification(Context context, int requestCode) {
        // Newlines in the app name become spaces so the name reads as one line inside the title
        // and ticker strings.
        final String appName = SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME).replaceAll("\n", " ");

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, CHANNEL_STATUS_ID);

        Intent intent = new Intent();
        intent.setClassName(context, SdkSettingUtil.getStringSetting(context, SdkSetting.MAIN_CLASS));
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity instance forward instead of
        // stacking a new one.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Computed once and reused for both the title and the content text below.
        Result ar = AutoStartUtils.isAutoStartConditionsReached(context, true, false);

        // Only when recording is enabled do the title, ticker, tap intent and ongoing state get
        // set. Otherwise only the branches below add content.
        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording)) {
            builder.setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setContentTitle((ar == Result.OK) ? context.getString(R.string.notification_autostart_title, appName) : context.getString(R.string.notification_autostart_disabled_title, appName))
                    .setTicker(context.getString(R.string.notification_autostart_ticker, appName))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_autostart))
                    .setSmallIcon(R.drawable.ic_notify_autostart)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setGroup(GROUP_KEY_MAIN)
                    .setSortKey("0");
        }
        // No bigText is given, so the expanded view shows the content text set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setStyle(new NotificationCompat.BigTextStyle());
        }

        // The branches are exclusive and checked in order, so power-save mode wins over missing
        // permissions, which wins over the recording state. Here the tap target becomes the
        // battery saver settings screen.
        if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode()) {
            try {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_notify_error))
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(context.getResources().getText(R.string.batterysavemode_notification_message));
                Intent batterySaveSettings = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                batterySaveSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(context, requestCode, batterySaveSettings, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception ex) {
                // A failure is logged and the notification is still built with whatever the
                // builder already holds.
                ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon error");
                ExternalLogger.ex(context, "NotificationUtil", ex);
                ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon failure: builder = " + builder + ", context = " + context + ", context text = " + context.getResources().getText(R.string.batterysavemode_notification_message));
            }
        } else if (!PermissionsManager.hasAllPermissions(context, true)) {
            // Content changes only when recording is enabled. Otherwise the notification keeps
            // whatever the recording block above set.
            try {
                if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording)) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_notify_error))
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setContentText(context.getResources().getText(R.string.permissions_notification_message));
                    // Falls back to MAIN_CLASS when PERMISSION_CLASS is blank, so the tap always
                    // targets some activity.
                    String className = StringUtils.isNullOrWhiteSpace(SdkSettingUtil.getStringSetting(context, SdkSetting.PERMISSION_CLASS)) ? SdkSettingUtil.getStringSetting(context, SdkSetting.MAIN_CLASS) : SdkSettingUtil.getStringSetting(context, SdkSetting.PERMISSION_CLASS);
                    // Reuses the main intent, so its CLEAR_TOP and SINGLE_TOP flags carry over to
                    // the permission screen.
                    intent.setClassName(context, className);
                    builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            } catch (Exception ex) {
                ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon error");
                ExternalLogger.ex(context, "NotificationUtil", ex);
                ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon failure: builder = " + builder + ", context = " + context + ", context text = " + context.getResources().getText(R.string.batterysavemode_notification_message));
            }
        } else if (!ServiceRecordJourney.isValidRecording()) {
            // The generic autostart message appears when the conditions are OK or when error
            // display is turned off. For example, ar not OK with the error setting true shows the
            // text from getConditionError instead.
            builder.setContentText(ar == Result.OK || !SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingShowAutostartErrorNotification) ?
                    context.getResources().getString(R.string.notification_autostart_message) : AutoStartUtils.getConditionError(context, ar));

            // The manual record button needs a debug key or the manual-start setting, plus an
            // active session and a battery level that is not low.
            if ((SystemUtils.isUsingDebugKey(context) || SdkSettingUtil.getBooleanSetting(context, SdkSetting.SETTING_MANUALSTART_IN_NOTIFICATION))
                    && UserUtils.hasActiveSession(context, -1L) && !new Battery(context).isBatteryLevelLow()) {
                Intent intent1 = new Intent(context, StartRecordingReceiver.class);
                intent1.setAction("com.talvaria.android.vanguard.journeys.StartRecordingReceiver.START_RECORDING");
                // Fixed request code 122 keeps a single start-recording broadcast PendingIntent.
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 122, intent1, 0);
                builder.addAction(R.drawable.ic_action_play, context.getString(R.string.notification_autostart_action_record), pendingIntent2);
            }
        } else try {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notify_recording))
                    .setSmallIcon(R.drawable.ic_notify_recording)
                    .setContentText(context.getResources().getString(R.string.notification_recording_message))
                    .setContentTitle(context.getString(R.string.notification_recording_title, appName));
            // The stop button appears only for a known, non-EXTERNAL start type and when the
            // setting allows the notification to stop recording.
            if ((ServiceRecordJourney.getJourneyStartType() != null) && (ServiceRecordJourney.getJourneyStartType() != VGDJourneyStartType.EXTERNAL)
                    && SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingNotificationCanStopRecording)) {
                Intent stopIntent = new Intent(context, PendingIntentToLocalBroadcast.class);
                stopIntent.setAction("com.talvaria.android.vanguard.recording_notification_stop");
                PendingIntent pendingStopIntent2 = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
                builder.addAction(R.drawable.ic_action_stop, context.getResources().getString(R.string.notification_recording_action_stop), pendingStopIntent2);
            }
        } catch (Exception ex) {
            // As above, a failure is logged and the notification is still built with what the
            // builder already holds.
            ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon error");
            ExternalLogger.ex(context, "NotificationUtil", ex);
            ExternalLogger.i(context, "NotificationUtil", "builder.setLargeIcon failure: builder = " + builder + ", context = " + context + ", context text = " + context.getResources().getText(R.string.batterysavemode_notification_message));
        }
        Notification notification = builder.build();
        // Foreground-service, no-clear and ongoing flags keep the user from swiping the
        // notification away.
        notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Uses the fixed id 30584, so each new message replaces the previous one instead of adding
     * another.
     */
    public static void notifyUserMessageNotification(Context context, String title, String messageText) {
        showMessageNotification(context, title, messageText, 30584, null);
    }

    /**
     * On API 26+ the sound belongs to the message channel, so the notification argument is ignored
     * there. Earlier versions set it on the notification itself.
     */
    public static void setSound(Context context, Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Returns the channel that createNotificationChannel registered. Callers must have run
            // that first.
            NotificationChannel chan = nm.getNotificationChannel(CHANNEL_MESSAGE_ID);
            chan.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
        } else {
            setSoundOld(n);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setSoundOld(Notification n) {
        // Assigns rather than ORs, so any defaults already on n are replaced by sound and vibrate.
        n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    }

    /**
     * Shows the reminder only when the battery permission is not enabled and recording is enabled.
     * For example, permission enabled gives true inside, which negates to false, so the reminder
     * is cancelled.
     */
    public static void updateSecondaryNotifications(Context context) {
        // if battery optimization not enabled and recording is enabled, show it
        if (!(new BatteryPermission(context).isEnabled() || !SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDEnableRecording))) {
            String pendingClass = SdkSettingUtil.getStringSetting(context, SdkSetting.BATTERY_OPT_CLASS);
            // A blank value becomes null so that showMessageNotification substitutes
            // MESSAGE_READY_CLASS, since it checks only for null.
            if (StringUtils.isNullOrWhiteSpace(pendingClass)) {
                pendingClass = null;
            }

            showMessageNotification(context,
                    context.getResources().getString(R.string.notification_battery_optimization_title),
                    context.getResources().getString(R.string.notification_battery_optimization_message),
                    30586,
                    pendingClass
            );
        } else {
            // Cancels by the same id 30586 used when posting, so the reminder disappears once the
            // condition no longer holds.
            NotificationManagerCompat.from(context).cancel(30586);
        }
    }
}
