/*
 * Lets autostart proceed only when the autostart setting is enabled; otherwise it yields
 * ERROR_SETTING_DISABLED.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class AutoStartSettingCondition implements ICondition {

	private final boolean autostartEnabled;

	public AutoStartSettingCondition(final boolean autostartEnabled) {
		this.autostartEnabled = autostartEnabled;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(autostartEnabled, Result.ERROR_SETTING_DISABLED);
	}
}
