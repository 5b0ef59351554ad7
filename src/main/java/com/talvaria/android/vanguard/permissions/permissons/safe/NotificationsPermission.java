/*
 * Represents the notifications requirement, which has no runtime request dialog here.
 * askPermission sends the user to this app's system details screen and, when the IS_SHOW_TOAST SDK
 * setting is on, also shows a long toast with a hint on how to grant it. hasPermission asks
 * NotificationManagerCompat whether notifications are enabled, and isEnabled reuses that answer,
 * so both change only when the user toggles notifications. enable and isAvailable return true.
 */
package com.talvaria.android.vanguard.permissions.permissons.safe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;
import com.talvaria.android.wunelliutilities.ThreadSafeToast;

public class NotificationsPermission extends PermissionBase {

    public NotificationsPermission(Context context) {
        super(context, PermissionDescription.NOTIFICATIONS, false, 100);
    }

    @Override
    public void askPermission(Activity activity) {
        // The package URI built from the activity's own package name targets this app's details
        // page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // The screen starts for a result under the base class's dialog code, so the activity's
        // result callback receives that same code when the user returns.
        activity.startActivityForResult(intent, getPermissionsDialogCode());

        // The toast appears only when the SDK setting allows it; the settings screen opens either
        // way.
        if (SdkSettingUtil.getBooleanSetting(context, SdkSetting.IS_SHOW_TOAST))
            ThreadSafeToast.toast(activity, activity.getString(R.string.permissions_notification_grant), Toast.LENGTH_LONG);
    }

    @Override
    public boolean hasPermission() {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public boolean isEnabled() {
        return hasPermission();
    }

    @Override
    public boolean enable(Activity activity) {
        return true;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }
}
