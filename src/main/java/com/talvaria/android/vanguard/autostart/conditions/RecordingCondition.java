/*
 * Passes unless recording is disabled in settings, in which case it yields
 * ERROR_RECORDING_DISABLED.
 */
package com.talvaria.android.vanguard.autostart.conditions;

class RecordingCondition implements ICondition {

	private final boolean recordingDisabled;

	public RecordingCondition(final boolean recordingDisabled) {
		this.recordingDisabled = recordingDisabled;
	}

	@Override
	public Result getResult() {
		return Result.evaluate(!recordingDisabled, Result.ERROR_RECORDING_DISABLED);
	}
}
