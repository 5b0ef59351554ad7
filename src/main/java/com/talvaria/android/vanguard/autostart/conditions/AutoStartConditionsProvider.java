/*
 * Gathers the inputs the builder turns into conditions. Most settings come from a BatchSettings
 * snapshot. Snooze time, permissions, battery, airplane mode, GPS, wifi, Bluetooth state and
 * active hours are read live on each call. Connected Bluetooth devices are captured once in the
 * constructor, and only when Bluetooth autostart is enabled in stored settings; otherwise the list
 * stays null, which BluetoothCondition treats as not connected. Methods that read the snapshot
 * ignore their Context argument.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.talvaria.android.vanguard.autostart.AutoStartTimerUtils;
import com.talvaria.android.vanguard.autostart.bluetooth.BTManager;
import com.talvaria.android.vanguard.battery.Battery;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.DeviceUtils;
import com.talvaria.android.wunelliutilities.LocationUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoStartConditionsProvider {

	/**
	 * Static and filled on first use, so the debug-key check runs once per process and later calls
	 * reuse that answer.
	 */
	private static AtomicBoolean usingDebugKey;

	private final Context context;
	private final BatchSettings settings;
	private final AutoStartTimerUtils timerUtils;
	private List<String> bluetoothDevices;

	public AutoStartConditionsProvider(final Context context, final BatchSettings settings) {
		// Holds the application context rather than the caller's context, so the provider does not
		// keep an activity or service alive.
		this.context = context.getApplicationContext();
		this.settings = settings;
		this.timerUtils = new AutoStartTimerUtils();

		refreshBluetoothDevices();
	}

	private void refreshBluetoothDevices() {
		// Reads the stored setting directly, not the BatchSettings snapshot. When it is off, the
		// manager is never queried and the device list stays null.
		if (SettingsUtils.getUseBTAutostart(context)) {
			setBluetoothDevices(BTManager.getInstance().getConnectedDevices());
		}
	}

	public long getAutostartSnoozeEpoch(final Context context) {
		return SettingsUtils.getAutostartSnoozeTime(context);
	}

	public String getBTAutostartDeviceAddress(final Context context) {
		return settings.getBTAutostartDeviceAddress();
	}

	public List<String> getBluetoothConnectedDevices() {
		// Returns the list captured at construction, or null, so repeated calls give the same
		// snapshot.
		return bluetoothDevices;
	}

	public boolean getDisableAutoStartOnWifi(final Context context) {
		return settings.getDisableAutostartOnWifi();
	}

	public boolean getDisableAutoStartOutOfHours(final Context context) {
		return settings.getDisableAutostartOutOfHours();
	}

	public boolean getIsRecordingDisabled(final Context context) {
		return settings.getRecordingDisabled();
	}

	public boolean getUseAutostart(final Context context) {
		return settings.getUseAutostart();
	}

	public boolean getUseBTAutostart(final Context context) {
		return settings.getUseBTAutostart();
	}

	public boolean hasPermissions(final Context context) {
		return PermissionsManager.check(context);
	}

	public boolean isAirplaneModeOn(final Context context) {
		return SystemUtils.isAirplaneModeOn(context);
	}

	public boolean isBatteryLevelLow(final Context context) {
		return new Battery(context).isBatteryLevelLow();
	}

	public boolean isBluetoothSwitchedOn(final Context context) {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			return bluetoothAdapter.isEnabled();
		}
		// A missing adapter means the device has no Bluetooth, which is reported as switched off.
		return false;
	}

	public boolean isGpsEnabled(final Context context) {
		return LocationUtils.isGpsEnabled(context);
	}

	public boolean isUsingDebugKey(final Context context) {
		if (usingDebugKey == null) {
			usingDebugKey = new AtomicBoolean(SystemUtils.isUsingDebugKey(context));
		}
		return usingDebugKey.get();
	}

	public boolean isWifiConnected(final Context context) {
		return DeviceUtils.isWifiConnected(context);
	}

	public boolean isWithinHours(final Context context) {
		return timerUtils.isAutostartCurrentlyActive(context);
	}

	private void setBluetoothDevices(final List<String> bluetoothDevices) {
		this.bluetoothDevices = bluetoothDevices;
	}
}
