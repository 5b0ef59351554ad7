/*
 * Passes only when GPS is enabled; otherwise it reports ERROR_GPS_DISABLED.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class GpsCondition implements ICondition {

	private final boolean gpsEnabled;

	public GpsCondition(final boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(gpsEnabled, Result.ERROR_GPS_DISABLED);
	}
}
