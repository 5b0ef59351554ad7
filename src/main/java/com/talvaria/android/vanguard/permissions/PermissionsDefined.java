package com.talvaria.android.vanguard.permissions;

import android.content.Context;

import com.talvaria.android.vanguard.permissions.permissons.dangerous.BackgroundLocationPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.BatteryPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.ContactsPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.LocationPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.PhonePermission;
import com.talvaria.android.vanguard.permissions.permissons.safe.BackgroundPermission;
import com.talvaria.android.vanguard.permissions.permissons.safe.MotionPermission;
import com.talvaria.android.vanguard.permissions.permissons.safe.NotificationsPermission;
import com.talvaria.android.vanguard.permissions.permissons.toggle.BluetoothPermission;

import java.util.ArrayList;

/**
 * Helper to organize and simplify construction of our definition of permission objects.
 *
 */
public class PermissionsDefined extends ArrayList<PermissionBase> {

  /**
   * Constructs the list of permission objects defined for this platform.
   *
   * @param context Android context for accessing Android resources
   */
  public PermissionsDefined(Context context) {
    // The order of adds sets the order in which permissions are checked and reported.
    // Notifications and Bluetooth are left out here, so they never enter the manager's list.
    add(new ContactsPermission(context));
    add(new LocationPermission(context));
      add(new BackgroundLocationPermission(context));
    add(new PhonePermission(context));
      add(new BatteryPermission(context));
      add(new BackgroundPermission(context));
      add(new MotionPermission(context));
  }

  /**
   * Creates the permission object for the given description, or null if none is defined
   *
   * @param context Android context
   * @param permission description of the requested permission
   * @return a new permission object, or null
   */
  public static PermissionBase get(Context context, PermissionDescription permission){
    // Unlike the constructor, this creates a new object for every description, including
    // Notifications and Bluetooth; each call returns a fresh object that is not shared with the
    // manager's list.
    switch(permission){
      case CONTACTS:
        return new ContactsPermission(context);
        case LOCATION: return new LocationPermission(context);
        case BACKGROUND_LOCATION: return new BackgroundLocationPermission(context);
        case PHONE: return new PhonePermission(context);
        case BACKGROUND: return new BackgroundPermission(context);
        case MOTION: return new MotionPermission(context);
        case NOTIFICATIONS: return new NotificationsPermission(context);
        case BLUETOOTH: return new BluetoothPermission(context);
        case BATTERY: return new BatteryPermission(context);
    }
    // Reached only for a description with no case above, so callers must handle null.
    return null;
  }
}
