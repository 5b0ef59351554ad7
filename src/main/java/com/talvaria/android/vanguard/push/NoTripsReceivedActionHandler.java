/*
 * Shows a message notification for a no-trips-received push. It resolves the body from locKey with
 * the pipe-separated locKeyArgs, and the title from titleLocKey with the app name as its argument.
 * It then shows a GenericNotification on the message channel, built with the MAIN_CLASS setting,
 * and adds a group notification. If either text is blank, it only writes a log line.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.notifications.GenericNotification;
import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.Map;

public class NoTripsReceivedActionHandler implements ActionHandler {
    public NoTripsReceivedActionHandler() {
    }

    @Override
    public void handleAction(Context context, Map<String, String> data) {
        // Context and data are used with no null checks, so callers must pass both.
        ExternalLogger.i(context, "NoTripsReceivedActionHandler handles it");

        final String locKey = data.get("locKey");
        final String titleLocKey = data.get("titleLocKey");
        final String locKeyArgs = data.get("locKeyArgs");

        // Splitting on the pipe gives one format argument per segment; for example, "2|7" yields
        // ["2", "7"].
        final String[] locKeyArgsList = locKeyArgs == null ? null : locKeyArgs.split("\\|");

        final String message = StringUtils.getStringByName(context, locKey, locKeyArgsList);
        // The app name from the SDK settings is the only format argument for the title string.
        final String title = StringUtils.getStringByName(context, titleLocKey, SdkSettingUtil.getStringSetting(context, SdkSetting.APP_NAME));

        // Both texts must be non-blank; a single missing resource suppresses the whole
        // notification.
        if (!StringUtils.isNullOrWhiteSpace(title) && !StringUtils.isNullOrWhiteSpace(message)) {
            // The launcher icon, the MAIN_CLASS setting and the fixed value 34969 are passed
            // together with the resolved texts.
            new GenericNotification(context, "CHANNEL_MESSAGE_ID", R.mipmap.ic_launcher,
                    title, message, null, SdkSettingUtil.getStringSetting(context, SdkSetting.MAIN_CLASS),
                    34969, true).show();

            // The group notification is added only after the individual one is shown, using the
            // system error icon.
            NotificationUtil.addGroupNotification(context, android.R.drawable.stat_notify_error);
        } else {
            ExternalLogger.i(context, "No message or title available");
        }
    }
}
