package com.talvaria.android.vanguard.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;

/**
 * Battery state as given by the sticky ACTION_BATTERY_CHANGED broadcast, read once at
 * construction.
 */
public class Battery {

    public enum ChargeType { NONE, AC, USB, WIRELESS, DOCK }

    private final Context context;
    private final Intent batteryStatus;

    public Battery(Context context) {
        this.context = context;
        // Registering a null receiver only returns the last sticky broadcast.
        this.batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Low means the battery monitor is enabled and the charge in percent is at or below its
     * threshold. An unknown level never counts as low.
     */
    public boolean isBatteryLevelLow() {
        // batteryStatus is null when no sticky battery broadcast exists; the battery then never
        // counts as low.
        if (batteryStatus == null || !SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled)) {
            return false;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra reads as -1, and a zero scale would divide by zero, so both count as not
        // low.
        if (level < 0 || scale <= 0) {
            return false;
        }
        // Integer division rounds down: level 31 of scale 200 is 15.5%, taken as 15, which is low
        // when the threshold is 15.
        return level * 100 / scale <= SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold);
    }

    public ChargeType getChargeType() {
        // With no battery status, the charge type is NONE.
        int plugged = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC: return ChargeType.AC;
            case BatteryManager.BATTERY_PLUGGED_USB: return ChargeType.USB;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: return ChargeType.WIRELESS;
            case BatteryManager.BATTERY_PLUGGED_DOCK: return ChargeType.DOCK;
            default: return ChargeType.NONE;
        }
    }
}
