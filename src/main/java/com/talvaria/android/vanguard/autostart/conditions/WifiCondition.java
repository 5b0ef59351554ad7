/*
 * Blocks autostart only when the disable-on-wifi setting is on and wifi is connected. If either is
 * false, it yields OK.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class WifiCondition implements ICondition {

	private final boolean disableOnWifi;
	private final boolean wifiConnected;
	
	public WifiCondition(final boolean disableOnWifi, final boolean wifiConnected) {
		this.disableOnWifi = disableOnWifi;
		this.wifiConnected = wifiConnected;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(!disableOnWifi || !wifiConnected, Result.ERROR_WIFI_CONNECTED);
	}
}
