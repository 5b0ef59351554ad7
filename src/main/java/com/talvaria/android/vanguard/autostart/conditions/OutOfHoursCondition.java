/*
 * Yields OK only when the hours restriction is on and the current time is within the active hours.
 * The builder adds this condition only when the restriction is on, so in practice the outcome
 * follows withinHours.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class OutOfHoursCondition implements ICondition {

	private final boolean disableOutsideHours;
	private final boolean withinHours;

	public OutOfHoursCondition(final boolean disableOutsideHours, final boolean withinHours) {
		this.disableOutsideHours = disableOutsideHours;
		this.withinHours = withinHours;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(disableOutsideHours && withinHours, Result.ERROR_OUTSIDE_HOURS);
	}
}
