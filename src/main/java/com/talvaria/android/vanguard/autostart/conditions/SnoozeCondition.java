/*
 * Blocks autostart while the snooze time lies in the future.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import com.talvaria.android.wunelliutilities.Calendar;

class SnoozeCondition implements ICondition {

	private final long snoozeEpoch;
	
	public SnoozeCondition(final long snoozeEpoch) {
		this.snoozeEpoch = snoozeEpoch;
	}

	@Override
	public Result getResult() {
		Result result = Result.OK;
		
		// Zero or a negative value means no snooze is set, so the clock is not read at all.
		if (snoozeEpoch > 0) {
			final long now = Calendar.INSTANCE.currentTime();
			// Once the current time reaches the snooze time, the condition passes again.
			if (now < snoozeEpoch) {
				result = Result.ERROR_SNOOZE_ACTIVE;
			}
		}

		return result;
	}
}
