package com.talvaria.android.vanguard.permissions;

import android.content.Context;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDPermissionType;
import com.talvaria.android.vanguard.R;

import java.util.Arrays;

/**
 * Describes permission objects that can be exercised on the SDK
 *
 */
@SuppressWarnings("unused")
public enum PermissionDescription {

  /**
   * BATTERY maps a settings action string, not a runtime permission, so the manifest and grant
   * checks treat it like any other name.
   */
  BATTERY(VGDPermissionType.BATTERY, new OSPermission[]{new OSPermission("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", 23)},
      R.string.permission_BATTERY_title, R.string.permission_BATTERY_desc,
      R.drawable.baseline_battery_white_36, false),
  BLUETOOTH(VGDPermissionType.BLUETOOTH ,new OSPermission[]{new OSPermission("android.permission.BLUETOOTH", 1),new OSPermission("android.permission.BLUETOOTH_ADMIN", 1)},
      R.string.permission_BLUETOOTH_title, R.string.permission_BLUETOOTH_desc,
      R.drawable.baseline_bluetooth_white_36, true),
  /**
   * The icon id is 0 here, so callers of getIconId must not treat the value as a valid drawable.
   */
  CAMERA(VGDPermissionType.CAMERA, new OSPermission[]{new OSPermission("android.permission.CAMERA", 1)},
      R.string.permission_CAMERA_title, R.string.permission_CAMERA_desc,
      0, true),
  CONTACTS(VGDPermissionType.CONTACTS, new OSPermission[]{new OSPermission("android.permission.READ_CONTACTS", 1),new OSPermission("android.permission.GET_ACCOUNTS", 1)},
      R.string.permission_CONTACTS_title,R.string.permission_CONTACTS_desc,
      R.drawable.baseline_contacts_white_36, true),
  PHONE(VGDPermissionType.PHONE, new OSPermission[]{new OSPermission("android.permission.READ_PHONE_STATE", 1)},
      R.string.permission_PHONE_title, R.string.permission_PHONE_desc,
      R.drawable.baseline_smartphone_white_36, true),
  /**
   * Location also covers activity recognition, but only from API level 29; below that only fine
   * location is checked.
   */
  LOCATION(VGDPermissionType.LOCATION, new OSPermission[]{new OSPermission("android.permission.ACCESS_FINE_LOCATION", 1),new OSPermission("android.permission.ACTIVITY_RECOGNITION", 29)},
      R.string.permission_LOCATION_title,R.string.permission_LOCATION_desc,
      R.drawable.baseline_room_white_36, true),
  BACKGROUND_LOCATION(VGDPermissionType.BACKGROUND_LOCATION, new OSPermission[]{new OSPermission("android.permission.ACCESS_BACKGROUND_LOCATION", 29)},
      R.string.permission_BACKGROUND_LOCATION_title, R.string.permission_BACKGROUND_LOCATION_desc,
      R.drawable.baseline_room_white_36, true),
  /**
   * With an empty permission list, hasPermission is always true and isAvailable is always false
   * for these entries.
   */
  NOTIFICATIONS(VGDPermissionType.NOTIFICATIONS, new OSPermission[]{}, // no Android permission mapped
      R.string.permission_NOTIFICATON_title, R.string.permission_NOTIFICATONS_desc,
      R.drawable.baseline_priority_high_white_36, true),
  MOTION(VGDPermissionType.MOTION, new OSPermission[]{}, // no Android permission mapped
      R.string.permission_na, R.string.permission_na,
      R.drawable.baseline_sd_storage_white_36, true),
  BACKGROUND(VGDPermissionType.BACKGROUND, new OSPermission[]{}, // no Android permission mapped
      R.string.permission_BACKGROUND_title,R.string.permission_BACKGROUND_desc,
      R.drawable.ic_baseline_settings_power_white_36, true);

  private final VGDPermissionType type;
  private final OSPermission[] permission;
  private final int titleId;
  private final int descriptionId;
  private final int iconId;
  private final boolean requiredForRecording;

  PermissionDescription(VGDPermissionType vgdPermissionType, OSPermission[] permissions, int titleId, int descriptionId, int icon, boolean required) {
    this.type = vgdPermissionType;
    this.permission = permissions;
    this.titleId = titleId;
    this.descriptionId = descriptionId;
    this.iconId = icon;
    this.requiredForRecording = required;
  }

  /**
   * Pass access to the resource id for the permission description
   *
   * @return the resource id
   */
  private int getDescriptionId() {
    return descriptionId;
  }

  /**
   * Pass access to the resource id for the permission title
   *
   * @return the resource id
   */
  private int getTitleId() {
    return titleId;
  }

  /**
   * Returns the description that maps the given Android permission, or null if none does.
   *
   * @param permissions Android permission string, compared ignoring case
   * @return the matching description, or null
   */
  public static PermissionDescription fromPermission(String permissions) {

    // Enum declaration order decides which description wins when one Android permission is mapped
    // more than once.
    for(PermissionDescription perm : values()){
        // Matching ignores case, so differently cased strings still resolve to the same
        // description.
        for(OSPermission osPermission : perm.getPermissions())
          if(osPermission.getPermission().equalsIgnoreCase(permissions)) {
            return perm;
          }

    }
    return null;
  }

  /**
   * Returns the localized description of the permission.
   *
   * @param context The application context
   * @return the Localized language string of permission.
   */
  public String getDescription(Context context) {
    return context.getString(getDescriptionId());
  }

  /**
   * Passes access to the id required to retrieve the permission's icon
   *
   * @return id of related bitmap
   */
  public int getIconId() {
    return iconId;
  }

  /**
   * Returns the Android permissions mapped to this description.
   *
   * @return the OS permissions
   */
  public OSPermission[] getPermissions() {
    return permission;
  }

  /**
   * Is required for a recording to commence
   * @return true if required, otherwise false
   */
  public boolean getRequiredForRecording(){
    return requiredForRecording;
  }

  /**
   * Returns the localized title of the permission.
   *
   * @param context The application context
   * @return the Title String For any supported Permission
   */
  public String getTitle(Context context) {
    return context.getString(getTitleId());
  }

  /**
   * Returns the Vanguard permission type.
   *
   * @return the PermissionType For any supported Permission
   */
  public VGDPermissionType getType() {
    return type;
  }

  /**
   * Returns the descriptor with embedded localized strings
   *
   * @param context Context to provide access to translated strings
   * @return the Permission details
   */
  public String toString(Context context) {
    // Each call resolves the string resources again, so the context must be able to read this
    // module's resources.
    return "Permission{" +
        " type=" + getType() +
        ", permission[]='" + Arrays.toString(getPermissions()) + '\'' +
        ", descId=" + getDescription(context) +
        ", titleId=" + getTitle(context) +
        ", iconId=" + getIconId() +
        '}';
  }
}
