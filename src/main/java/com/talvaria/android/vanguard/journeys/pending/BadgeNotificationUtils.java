package com.talvaria.android.vanguard.journeys.pending;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.users.UserUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * All methods accept a null context and do nothing, or report disabled, instead of throwing.
 */
public class BadgeNotificationUtils {

    /**
     * Remove the application launcher icon count
     *
     * @param context The context
     */
    public static void clearBadgeNotification(Context context) {
        // A count of 0 removes the badge.
        if (context == null)
            return;
            ShortcutBadger.applyCount(context, 0);
    }

    /**
     * Check if the setting for badge icon with unconfirmed journeys is enabled
     *
     * @param context The context
     * @return <code>TRUE</code> if the application launcher icon badge count is enabled
     * <code>FALSE</code> otherwise
     */
    public static boolean isBadgeNotificationUnconfirmedJourneysEnabled(Context context) {
        if (context == null)
            return false;
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.ENABLE_BADGE_NOTIFICATION_UNCONFIRMED_JOURNEYS);
    }

    /**
     *  Set the application launcher count to match the number of unconfirmed journeys for the user
     *
     * @param context The context
     * @param unconfirmedTrips The number of unconfirmed journeys stored on the backend not manually confirmed by the user
     */
    public static void setBadgeNotificationValue(Context context, int unconfirmedTrips) {
        // The count is applied only while the user has an active session and the setting is still
        // enabled. The setting is checked again here because it may change between the fetch and
        // this call.
        if (context == null)
            return;

        // only in case if the user has a session
        if (UserUtils.hasActiveSession(context, -1) && isBadgeNotificationUnconfirmedJourneysEnabled(context))
            ShortcutBadger.applyCount(context, unconfirmedTrips);
    }
}
