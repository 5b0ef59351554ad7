/*
 * Handles the badge-count push action by passing the context and payload unchanged to
 * BadgeUtils.handleAction.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.talvaria.android.vanguard.badges.BadgeUtils;

import java.util.Map;

public class BadgeNotificationActionHandler implements ActionHandler {
    public BadgeNotificationActionHandler() {
    }

    @Override
    public void handleAction(Context context, Map<String, String> data) {
        BadgeUtils.handleAction(context, data);
    }
}
