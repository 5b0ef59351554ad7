/*
 * Copies the stored autostart settings into fields in one pass, so a single evaluation reads one
 * consistent snapshot. fetchSettings must run before the getters, which otherwise return false and
 * null. Later changes to the stored settings are not seen until fetchSettings is called again.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import android.content.Context;

import com.talvaria.android.vanguard.settings.SettingsUtils;

public class BatchSettings {

	private String bluetoothAutostartAddress;
	private boolean disableAutoStartOnWifi, disableAutoStartOutOfHours;
	private boolean recordingDisabled;
	private boolean useAutostart, useBluetoothAutostart;

	/**
	 * Returns this so construction and fetching can be chained in one expression.
	 */
	public BatchSettings fetchSettings(final Context context) {
		useAutostart = SettingsUtils.getUseAutostart(context);
		disableAutoStartOnWifi = SettingsUtils.getDisableAutoStartOnWifi(context);
		useBluetoothAutostart = SettingsUtils.getUseBTAutostart(context);
		bluetoothAutostartAddress = SettingsUtils.getBTAutostartDeviceAddress(context);
		recordingDisabled = SettingsUtils.getRecordingDisabled(context);
		disableAutoStartOutOfHours = SettingsUtils.getDisableAutoStartOutOfHours(context);
		return this;
	}

	public String getBTAutostartDeviceAddress() {
		return bluetoothAutostartAddress;
	}

	public boolean getDisableAutostartOnWifi() {
		return disableAutoStartOnWifi;
	}

	public boolean getDisableAutostartOutOfHours() {
		return disableAutoStartOutOfHours;
	}

	public boolean getRecordingDisabled() {
		return recordingDisabled;
	}

	public boolean getUseAutostart() {
		return useAutostart;
	}

	public boolean getUseBTAutostart() {
		return useBluetoothAutostart;
	}

}
