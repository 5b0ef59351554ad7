package com.talvaria.android.vanguard.permissions.permissons.dangerous;

import android.app.Activity;
import android.content.Context;

import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;

/**
 * Phone state access, used to count calls during a journey. Once granted there is nothing
 * further to enable.
 */
public class PhonePermission extends PermissionBase {

    public PhonePermission(Context context) {
        super(context, PermissionDescription.PHONE, true, 100);
    }

    @Override
    public boolean enable(Activity activity) {
        // Nothing exists beyond the grant, so only hasPermission decides whether this permission
        // is usable.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
