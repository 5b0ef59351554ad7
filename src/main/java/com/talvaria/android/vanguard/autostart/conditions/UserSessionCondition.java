/*
 * Passes only when UserUtils reports an active session; otherwise it yields ERROR_INVALID_USER_ID.
 * The session is checked when getResult runs, not when the condition is built.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import android.content.Context;

import com.talvaria.android.vanguard.users.UserUtils;

class UserSessionCondition implements ICondition {

    private final Context context;

    public UserSessionCondition(final Context context) {
        this.context = context;
    }

    @Override
    public Result getResult() {
        return Result.evaluate(UserUtils.hasActiveSession(context, -1), Result.ERROR_INVALID_USER_ID);
    }
}
