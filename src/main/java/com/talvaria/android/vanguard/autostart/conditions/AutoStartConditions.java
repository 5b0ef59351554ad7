/*
 * Combines a list of conditions into one result: the first non-OK result in list order, or OK when
 * every condition passes.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import java.util.List;

public class AutoStartConditions implements ICondition {

    private final List<ICondition> conditions;

    public AutoStartConditions(final List<ICondition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public Result getResult() {
        // A null or empty list returns Result.NULL rather than OK, because the loop never assigns
        // a result.
        Result result = Result.NULL;

        if (conditions != null) {
            for (final ICondition condition : conditions) {
                result = condition.getResult();
                if (result != Result.OK) {
                    break;
                }
            }
        }

        return result;
    }
}
