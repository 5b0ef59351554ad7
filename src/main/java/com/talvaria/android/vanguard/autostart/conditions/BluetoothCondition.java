/*
 * Lets autostart proceed when Bluetooth autostart is off. When it is on, Bluetooth must be
 * switched on and the chosen device's address must appear among the connected devices.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import java.util.List;

class BluetoothCondition implements ICondition {

	private final boolean useBluetoothAutostart, bluetoothSwitchedOn;
	private final String deviceAddress;
	private final List<String> connectedDevices;

	public BluetoothCondition(final boolean useBluetoothAutostart, final boolean bluetoothSwitchedOn, final String deviceAddress, final List<String> connectedDevices) {
		this.useBluetoothAutostart = useBluetoothAutostart;
		this.bluetoothSwitchedOn = bluetoothSwitchedOn;
		this.deviceAddress = deviceAddress;
		this.connectedDevices = connectedDevices;
	}

	@Override
	public Result getResult() {
		if (useBluetoothAutostart) {
			if (bluetoothSwitchedOn) {
				// A null chosen address, a null device list or an empty device list all yield
				// ERROR_BLUETOOTH_NOT_CONNECTED.
				if (deviceAddress != null && connectedDevices != null && connectedDevices.size() != 0) {
					for (final String connectedDeviceAddress : connectedDevices) {
						// The match ignores case, so an address stored in lower case still matches
						// one reported in upper case.
						if (deviceAddress.equalsIgnoreCase(connectedDeviceAddress)) {
							return Result.OK;
						}
					}
					return Result.ERROR_BLUETOOTH_NOT_CONNECTED;

				} else {
					return Result.ERROR_BLUETOOTH_NOT_CONNECTED;
				}

			} else {
				return Result.ERROR_BLUETOOTH_SWITCHED_OFF;
			}
		}

		return Result.OK;
	}
}
