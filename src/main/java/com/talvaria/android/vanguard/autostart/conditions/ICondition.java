/*
 * One check in the autostart decision, returning OK or the error that blocks autostart.
 */
package com.talvaria.android.vanguard.autostart.conditions;

public interface ICondition {

	Result getResult();

}
