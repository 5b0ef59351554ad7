/*
 * Fills a reusable list with conditions in a fixed order, using values from the provider.
 * AutoStartConditions reports the first failing condition, so this order decides which error wins
 * when several apply. Calling buildConditions again clears and refills the same list, and
 * getConditions hands back that list itself.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AutoStartConditionsBuilder {

    private final List<ICondition> conditions;
    private final AutoStartConditionsProvider provider;

    public AutoStartConditionsBuilder(final AutoStartConditionsProvider provider) {
        // 12 is only the initial capacity. Between nine and eleven conditions are added, depending
        // on the wifi and hours branches.
        this.conditions = new ArrayList<>(12);
        this.provider = provider;
    }

    public AutoStartConditionsBuilder buildConditions(final Context context, final boolean ignoreWifi) {
        conditions.clear();

        // User Session
        conditions.add(new UserSessionCondition(context));

        // Autostart setting
        conditions.add(new AutoStartSettingCondition(provider.getUseAutostart(context)));

        // Battery level
        conditions.add(new BatteryLevelCondition(!provider.isBatteryLevelLow(context)));

        // Airplane mode
        conditions.add(new AirplaneModeCondition(provider.isAirplaneModeOn(context)));

        // GPS
        conditions.add(new GpsCondition(provider.isGpsEnabled(context)));

        // Wifi settings
        final boolean wifiDisabled = provider.getDisableAutoStartOnWifi(context);
        // Both wifi values are read even when ignoreWifi is true, but they are only used to build
        // a condition when it is false.
        final boolean isConnectedToWifi = provider.isWifiConnected(context);

        if (!ignoreWifi) {
            conditions.add(new WifiCondition(wifiDisabled, isConnectedToWifi));
        }

        // Bluetooth settings
        final boolean useBTAutostart = provider.getUseBTAutostart(context);
        final boolean bluetoothOn = provider.isBluetoothSwitchedOn(context);
        final String btAddress = provider.getBTAutostartDeviceAddress(context);
        // This is the device list the provider captured when it was constructed, not a fresh
        // query.
        final List<String> connectedDevices = provider.getBluetoothConnectedDevices();
        conditions.add(new BluetoothCondition(useBTAutostart, bluetoothOn, btAddress, connectedDevices));

        // Recording setting
        conditions.add(new RecordingCondition(provider.getIsRecordingDisabled(context)));

        // Hours setting
        final boolean hoursDisabled = provider.getDisableAutoStartOutOfHours(context);
        // The hours check is added only when the restriction is on, so with it off the active
        // hours are never consulted.
        if (hoursDisabled) {
            final boolean withinHours = provider.isWithinHours(context);

            final String message = "disableOutOfHours:" + hoursDisabled + "-isWithinHours:" + withinHours;

            conditions.add(new OutOfHoursCondition(hoursDisabled, withinHours));
        }

        // Snooze setting
        final long snoozeTime = provider.getAutostartSnoozeEpoch(context);
        conditions.add(new SnoozeCondition(snoozeTime));

        // Permissions
        conditions.add(new PermissionsCondition(provider.hasPermissions(context)));

        return this;
    }

    public List<ICondition> getConditions() {
        return conditions;
    }
}
