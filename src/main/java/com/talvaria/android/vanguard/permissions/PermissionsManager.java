package com.talvaria.android.vanguard.permissions;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDPermissionType;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.LocationPermission;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Determines which permissions objects are available in this android version
 * Provides a static list of all permissions support by this adaptation
 * Provides helper to check that all required permissions have been enabled
 * Provides access to a given permission.
 *
 */
@SuppressWarnings("WeakerAccess")
public class PermissionsManager {
  /**
   * Each permission subclass supplies its own code to the base class, so this value is only a
   * default for dialog results.
   */
  public static final int DEFAULT_REQUEST_PERMISSIONS_CODE = 100 ;
  private static PermissionsManager instance;
  private final List<PermissionBase> basePermissions = new ArrayList<>(0);
  private final Context context;

  /**
   * The list is built once here; manifest-based availability is not rechecked unless
   * buildPermissions is called again.
   */
  private PermissionsManager(Context context) {
    this.context = context.getApplicationContext();
    buildPermissions();
  }

  private List<PermissionBase> getBasePermissionList() {
    return basePermissions;
  }

  private IVGDPermission[] getPermissionArray() {
    return basePermissions.toArray(Empty.permissionArray);
  }
  /**
   * Scans the list of permission to identify those UI specific permissions
   * that should be requested.
   */
  private String[] collectRequiredPermissions() {
    List<String> uiPermissions = new ArrayList<>(0);
    // This reads the shared singleton list, the same list as basePermissions on this instance.
    for (PermissionBase perm : PermissionsManager.getBasePermissions(context)) {
      // Notifications are excluded because they have no Android permission to request. A
      // permission that is granted but disabled still adds its strings, so the result can contain
      // already granted permissions.
      if (perm.isUiRequired() && (!perm.hasPermission() || !perm.isEnabled())
      && perm.getPermissionDescription().getType() != VGDPermissionType.NOTIFICATIONS) {
        for(OSPermission osPerm : perm.getPermissionDescription().getPermissions()){
          if (Build.VERSION.SDK_INT >= osPerm.getAPILevel()) {
            uiPermissions.add(osPerm.getPermission());
          }
        }
      }
    }
    return uiPermissions.toArray(Empty.stringArray);
  }
  /**
   * Check if all permissions are enabled - if session is not active
   * we can bail true, otherwise we will look into all permissions for uac.
   *
   * @param context Application or application Context
   * @return true if all permisssions are enabled, otherwise false
   */
  public static boolean check(Context context) {
    // With no active session this returns true without checking any permission.
    return !UserUtils.hasActiveSession(context,-1L) || hasAllPermissions(context, true);
  }

  /**
   * Returns all the known permissions available on the device.
   * This list may differ for each platform
   * This list may differ from installed is these are read out
   * configuration, not implemented, etc.
   *
   * @param context Context by which to access the collection
   * @return the List of permission objects available on this device
   */
  public static List<PermissionBase> getBasePermissions(Context context) {
    return getInstance(context).getBasePermissionList();
  }

  /**
   * Returns all the known permissions that are not enabled.
   * This list may differ for each platform.
   * This list may differ from installed is these are read out
   * configuration, not implemented, etc.
   *
   * @param context Context by which to access the collection
   * @return the List of permission objects available on this device
   */
  public static List<PermissionBase> getDisabledBasePermissions(Context context) {
    // The cast holds because only PermissionBase objects are ever added to the list.
    List<PermissionBase> Permissions = new ArrayList<>(0);
    for (IVGDPermission abstractPerm : PermissionsManager.getInstance(context).getPermissionArray()) {
      PermissionBase base = (PermissionBase)abstractPerm;
      if (!base.isEnabled()) {
        Permissions.add(base);
      }
    }
    return Permissions;
  }

  /**
   * Returns a single instance of the Permission Mgr for this session instance
   *
   * @param context to access certain Android data
   * @return the instance
   */
  public static synchronized PermissionsManager getInstance(Context context) {
    // Synchronized, so concurrent first calls create a single instance; later context arguments
    // are ignored.
    if (instance == null) {
      instance = new PermissionsManager(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Returns all the permissions available on the device.
   * This list may differ for each platform depending upon how  profile the apps requirements for a given flavor.
   *
   * @return the Array of permission objects available on this device
   */
  public static IVGDPermission[] getPermissions(Context context) {
    return getInstance(context).getPermissionArray();
  }

  /**
   * Exercises this apps emphasis on UI resources that can be prompted for
   * by Android and returns an array of Android Permission String tokens that
   * are mapped from Vanguard names
   *
   * @param context Application or application Context
   * @return the Android permission strings that still need to be requested
   */
  public static String[] getRequiredPermissions(Context context) {
    return getInstance(context).collectRequiredPermissions();
  }

  /**
   * Checks all permissions if they are currently in the enabled state.
   *
   * @param context the access context
   * @param checkRecordingPermissionOnly if this is true, then we ignore non critical permissions e.g Background
   * @return true if all are enabled, otherwise false if they aren't (or on an exception notified)
   **/
  @SuppressWarnings("SimplifiableIfStatement")
  public static boolean hasAllPermissions(Context context, boolean checkRecordingPermissionOnly) {
    if (context != null) {
      IVGDPermission[] perms = getInstance(context).getPermissionArray();
      // An empty or null list counts as success, so the method returns true when nothing is
      // available.
      if (perms != null && perms.length > 0) {
        for (IVGDPermission perm : perms) {
          if (perm != null) {
            boolean hasPermission = perm.hasPermission();
            if (!hasPermission || !perm.isEnabled()) {
              // In recording-only mode, a missing or disabled permission that recording does not
              // need is skipped instead of failing the check.
              if(checkRecordingPermissionOnly){
                // Don't be concerned about non-critical permissions.
                if(!perm.isRequiredForRecording()){
                  continue;
                }
              }
              // Both log lines may fire for one permission before the method returns false.
              if(!hasPermission)
                ExternalLogger.e(context, "Permission error "+perm.getPermissionType());
              if(!perm.isEnabled())
                ExternalLogger.e(context, "Permission Enabled error "+perm.getPermissionType());
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Checks all permissions if they are currently in the Has state.
   *
   * @param context the access context
   * @return true if all are enabled, otherwise false if they aren't (or on an exception notified)
   **/
  @SuppressWarnings("SimplifiableIfStatement")
  public static boolean hasAllPermissionsIgnoreEnable(Context context) {
    // A null context skips every check and returns true.
    if (context != null) {
      IVGDPermission[] perms = getInstance(context).getPermissionArray();
      if (perms != null && perms.length > 0) {
        for (IVGDPermission perm : perms) {
          if (perm != null) {
            boolean hasPermission = perm.hasPermission();
            if (!hasPermission) {
              ExternalLogger.e(context, "Permission error "+perm.getPermissionType());
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Checks whether a newly created location permission reports itself as enabled.
   *
   * @param context the access context
   * @return true if location is enabled, otherwise false
   */
  public static boolean isLocationPermissionEnabled(Context context) {
    // A new object is created rather than the managed one, so any GPS state set by the receiver on
    // the shared object is not consulted here.
    return new LocationPermission(context).isEnabled();
  }

  /**
   * Register broadcast receiver to handle changes in GPS state of periphery device(s)
   *
   * @param context context on which the receiver is registered
   */
  public static void registerLocationProviderChanged(Context context) {
    // Each call registers a new receiver with no unregister path here, so calling it repeatedly
    // delivers duplicate broadcasts.
    context.registerReceiver(new PermissionsLocationProviderChangedReceiver(), new IntentFilter("android.location.PROVIDERS_CHANGED"));
  }

  /**
   * Refresh the permissions state based on the current state of the device
   */
  public void buildPermissions() {
    // Clearing first makes a rebuild replace the list instead of appending duplicates.
    basePermissions.clear();
    IVGDPermission[] definedPerms = new PermissionsDefined(context).toArray(Empty.permissionArray);
    for (IVGDPermission perm : definedPerms) {
      PermissionBase base = (PermissionBase)perm;
      // Only permissions whose strings appear in the manifest are kept, so undeclared ones are
      // invisible to every check.
      if (base.isAvailable()) {
        basePermissions.add(base);
      }
    }
  }

  /**
   * Returns the Permission object
   *
   * @return PermissionBase object that describes the requested PermissionType
   */
  public PermissionBase getPermissionObject(PermissionDescription permissionDescription){
    for(PermissionBase perm : getBasePermissionList()){
      // Identity comparison is exact because enum constants are singletons.
      if(perm.getPermissionDescription() == permissionDescription)
        return perm;
    }
    return null;
  }

}
