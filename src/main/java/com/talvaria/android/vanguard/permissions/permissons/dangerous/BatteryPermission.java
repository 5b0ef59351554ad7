/*
 * Represents the battery-optimisation exemption. enable opens the system screen that lists
 * battery-optimisation settings, and isEnabled asks PowerManager whether this package is exempt.
 * hasPermission and isAvailable are fixed at true, so the exemption is the only state that varies.
 */
package com.talvaria.android.vanguard.permissions.permissons.dangerous;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;

public class BatteryPermission extends PermissionBase {

    public BatteryPermission(Context context) {
        super(context, PermissionDescription.BATTERY, true, 100);
    }

    @Override
    public boolean enable(Activity activity) {
        Intent intent = new Intent();
        // This opens the general list rather than a request for this package, so the user must
        // find the app in it; enable returns true regardless of what the user then does.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        activity.startActivity(intent);

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean isEnabled() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }
}
