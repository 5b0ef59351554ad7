/*
 * Represents the contacts requirement with fixed answers: the base class receives the CONTACTS
 * description, a true flag and 100, and enable and isEnabled both return true without reading
 * device state.
 */
package com.talvaria.android.vanguard.permissions.permissons.dangerous;

import android.app.Activity;
import android.content.Context;

import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;

public class ContactsPermission extends PermissionBase {

    public ContactsPermission(Context context) {
        super(context, PermissionDescription.CONTACTS, true, 100);
    }

    @Override
    public boolean enable(Activity activity) {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
