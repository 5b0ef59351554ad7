package com.talvaria.android.vanguard.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.autostart.AutoStartUtils;
import com.talvaria.android.wunelliutilities.Calendar;
import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Refreshes autostart, and with it the notification, when the battery level, the power save mode
 * or the device idle mode changes, so both follow the low battery and battery saver states.
 */
public class BatteryMonitorReceiver extends BroadcastReceiver {

    /**
     * The throttle lasts only as long as this instance; it starts at 0, so the first level
     * broadcast is always acted on.
     */
    private long lastBatteryCheckTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // Battery level broadcasts come often, so they are acted on at most once per check
        // interval; power save and idle mode changes always are.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            long now = Calendar.INSTANCE.currentTime();
            // An interval of 300 seconds is 300000 ms, so level broadcasts within five minutes of
            // the last one acted on are ignored.
            if (now < lastBatteryCheckTime + SdkSettingUtil.getLongSetting(context, SdkSetting.AUTOSTART_BATTERY_MONITOR_CHECK_INTERVAL_SECONDS) * 1000)
                return;
            lastBatteryCheckTime = now;
        }

        ExternalLogger.d(context, "BatteryMonitorReceiver", "Battery monitor hit with " + intent.getAction());
        AutoStartUtils.refreshAutoStart(context);
    }
}
