package com.talvaria.android.vanguard.permissions;

/**
 * Android specific permissions that are mapped to a Vanguard permission
 * type as some permission might be poked for using multiple OS specific permission.
 */
public class OSPermission {

  /**
   * The permission string is compared against the manifest and the runtime grant state, so it must
   * be an exact Android permission name.
   */
  String permission;
  /**
   * Minimum SDK_INT at which this permission applies; below it, the permission is skipped by every
   * check.
   */
  int apiLevel;

  public OSPermission(String permission, int apiLevel) {
    this.permission = permission;
    this.apiLevel = apiLevel;
  }

  public int getAPILevel() {
    return apiLevel;
  }

  public String getPermission() {
    return permission;
  }

  public void setAPILevel(int apiLevel) {
    this.apiLevel = apiLevel;
  }

  public void setPermission(String permission) {
    this.permission = permission;
  }


}
