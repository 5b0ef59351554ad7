/*
 * Lets autostart proceed only when airplane mode is off; otherwise it yields
 * ERROR_AIRPLANE_MODE_ON.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class AirplaneModeCondition implements ICondition {

	private final boolean airplaneModeOn;

	public AirplaneModeCondition(final boolean airplaneModeOn) {
		this.airplaneModeOn = airplaneModeOn;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(!airplaneModeOn, Result.ERROR_AIRPLANE_MODE_ON);
	}
}
