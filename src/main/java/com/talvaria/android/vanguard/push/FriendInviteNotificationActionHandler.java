/*
 * Turns a friend-invite push into a user message notification, resolving both title and body from
 * string resource names carried in the payload.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.talvaria.android.vanguard.notifications.NotificationUtil;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.Map;

public class FriendInviteNotificationActionHandler implements ActionHandler{
    public FriendInviteNotificationActionHandler() {
    }

    @Override
    public void handleAction(Context context, Map<String, String> data) {
        // A null context or payload ends handling silently, before anything is logged.
        if (context == null || data == null) return;

        ExternalLogger.i(context, "FriendInviteNotificationActionHandler handles it");

        final String locKey = data.get("locKey");
        final String titleLocKey = data.get("titleLocKey");
        final String locKeyArgs = data.get("locKeyArgs");

        // locKeyArgs is split on the pipe character; for example, "A|3" becomes ["A", "3"], which
        // serve as format arguments for the body string.
        final String[] locKeyArgsList = locKeyArgs == null ? null : locKeyArgs.split("\\|");

        // The title is resolved with a single null argument, while the body receives the split
        // arguments, or null when locKeyArgs is missing.
        NotificationUtil.notifyUserMessageNotification(context, StringUtils.getStringByName(context, titleLocKey, (Object)null), StringUtils.getStringByName(context, locKey, locKeyArgsList));
    }
}
