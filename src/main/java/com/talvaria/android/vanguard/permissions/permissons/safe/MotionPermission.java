package com.talvaria.android.vanguard.permissions.permissons.safe;

import android.app.Activity;
import android.content.Context;

import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;

/**
 * Motion has no Android permission of its own (activity recognition is checked with location),
 * so it is never available and the manager leaves it out.
 */
public class MotionPermission extends PermissionBase {

    public MotionPermission(Context context) {
        super(context, PermissionDescription.MOTION, false, 100);
    }

    @Override
    public boolean enable(Activity activity) {
        // There is nothing to enable, so enable and isEnabled both report success.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
