/*
 * Routes each incoming push payload to a handler chosen by the payload's action value. Building a
 * manager registers five handlers in a static map that all instances share, so a manager must be
 * constructed before handleAction can find any handler. Building another manager replaces each
 * entry with a new handler under the same key.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationActionManager {
    private static final String TAG;
    /**
     * Shared by every instance; an initial capacity of 0 means the map grows on the first put.
     */
    private static final HashMap<String, ActionHandler> handlers;

    static {
        TAG = "PushNotificationActionManager";
        handlers = new HashMap<>(0);
    }

    public PushNotificationActionManager() {
        registerDefaultHandlers();
    }

    private void registerDefaultHandlers() {
        registerHandler("sendSettingsPing", new SendSettingsPingActionHandler());
        registerHandler("noTripsReceived", new NoTripsReceivedActionHandler());
        registerHandler("update-badge-count", new BadgeNotificationActionHandler());
        registerHandler("tripsPendingConfirm", new PendingTripsNotificationActionHandler());
        registerHandler("friendInvite", new FriendInviteNotificationActionHandler());
    }

    public void handleAction(Context context, Map<String, String> data) {
        // The whole payload is written to the debug log before any routing.
        ExternalLogger.d(context, TAG, "Message data payload: " + data);

        // Payloads with no action key, or a blank action, are dropped with only the debug dump
        // above.
        if (data.containsKey("action")) {
            final String action = data.get("action");
            if (!StringUtils.isNullOrWhiteSpace(action)) {
                // The lookup is exact and case-sensitive; for example, "update-badge-count"
                // reaches the badge handler but "Update-Badge-Count" does not.
                ActionHandler handler = handlers.get(action);
                if (handler != null) {
                    handler.handleAction(context, data);
                } else
                    // the payload names an action that has no registered handler
                    ExternalLogger.i(context, "There is no handler setup for this action: " + action);
            }
        }
    }

    private void registerHandler(String action, ActionHandler handler) {
        // put overwrites any existing entry for the same action.
        handlers.put(action, handler);
    }
}
