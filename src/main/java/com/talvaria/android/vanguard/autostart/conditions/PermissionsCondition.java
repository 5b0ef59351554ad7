/*
 * Passes only when the provider's permission check succeeded; otherwise it yields
 * ERROR_PERMISSIONS_MISSING.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class PermissionsCondition implements ICondition {

	private final boolean permissionsGranted;

	public PermissionsCondition(final boolean permissionsGranted) {
		this.permissionsGranted = permissionsGranted;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(permissionsGranted, Result.ERROR_PERMISSIONS_MISSING);
	}
}
