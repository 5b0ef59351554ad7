/*
 * Posts a user message notification for a pending-trips push, resolving title and body from
 * resource names in the payload without format arguments.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.Map;

public class PendingTripsNotificationActionHandler implements ActionHandler{
    public PendingTripsNotificationActionHandler() {
    }

    @Override
    public void handleAction(Context context, Map<String, String> data) {
        // Returns without acting when either the context or the payload is null.
        if (context == null || data == null) return;

        final String titleLocKey = data.get("titleLocKey");
        final String locKey = data.get("locKey");

        // Both strings receive a single null argument, so any locKeyArgs in the payload are
        // ignored.
        NotificationUtil.notifyUserMessageNotification(context, StringUtils.getStringByName(context, titleLocKey, (Object)null),
                StringUtils.getStringByName(context, locKey, (Object)null));
    }
}
