package com.talvaria.android.vanguard.permissions.permissons.safe;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;

/**
 * Background activity of the app: enabled unless the user has restricted it in the system
 * settings (possible from API 28), which would stop recording in the background.
 */
public class BackgroundPermission extends PermissionBase {

    public BackgroundPermission(Context context) {
        super(context, PermissionDescription.BACKGROUND, false, 100);
    }

    @Override
    public boolean enable(Activity activity) {
        // The restriction can only be lifted by the user on the app's settings page.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
        // true means the settings page was opened, not that the restriction was lifted; isEnabled
        // reports the actual state.
        return true;
    }

    @Override
    public boolean isEnabled() {
        // isBackgroundRestricted exists only from API 28, so the version check must come first.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || !((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
    }

    @Override
    protected boolean isAvailable() {
        // Available on every API level; isEnabled covers devices below API 28.
        return true;
    }
}
