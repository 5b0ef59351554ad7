/*
 * Passes when the battery level is acceptable. The builder supplies the negation of the provider's
 * low-battery check.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class BatteryLevelCondition implements ICondition {

	private final boolean batteryLevelOk;

	public BatteryLevelCondition(final boolean batteryLevelOk) {
		this.batteryLevelOk = batteryLevelOk;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(batteryLevelOk, Result.ERROR_BATTERY_LEVEL_LOW);
	}
}
