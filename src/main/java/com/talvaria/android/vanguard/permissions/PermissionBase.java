package com.talvaria.android.vanguard.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDPermissionType;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDPermission;
import com.talvaria.android.wunelliutilities.Empty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds and describes an Android permission, which may be in an enabled (or
 * disabled) state.
 *
 */
public abstract class PermissionBase implements IVGDPermission, Serializable {
  protected final Context context;
  private final PermissionDescription permissionDescription;
  private final boolean uiRequired; // boolean to determine if UI needs to be requested
  private final int permissionsDialogCode;

  /**
   * The application context is stored rather than the caller's, so holding this object cannot keep
   * an Activity alive.
   */
  protected PermissionBase(Context context, PermissionDescription description, boolean uiRequired,int code) {
    this.context = context.getApplicationContext();
    this.permissionDescription = description;
    this.uiRequired = uiRequired;
    this.permissionsDialogCode = code;
  }

  /**
   * This is the generic to ask for all permissions that this object describes.
   * Will return the dialog results by defined code
   *
   * @param activity activity that is asking
   */
  @Override
  public void askPermission(Activity activity) {
    // Only permissions that apply to this SDK level and are not yet granted are collected, so the
    // dialog never re-asks for granted ones.
    List<String> toAsk = new ArrayList<>(0);
    boolean canAsk = false;
    for (OSPermission perm : permissionDescription.getPermissions()) {
      if (Build.VERSION.SDK_INT >= perm.getAPILevel())
        if (ContextCompat.checkSelfPermission(context, perm.getPermission()) != PackageManager.PERMISSION_GRANTED) {
          toAsk.add(perm.getPermission());
          canAsk = true;
        }
    }
    // With an empty or fully granted permission list no request is made, so no dialog result
    // arrives for this code.
    if (canAsk) {
      ActivityCompat.requestPermissions(activity,
          toAsk.toArray(Empty.stringArray),
          getPermissionsDialogCode()
      );
    }
  }

  /**
   * Pass access to the permission Description that this object encapsulates
   *
   * @return the permission
   */
  public PermissionDescription getPermissionDescription() {
    return permissionDescription;
  }

  @Override
  public VGDPermissionType getPermissionType() {
    return permissionDescription.getType();
  }

  /**
   * The default code to use for the request dialog
   *
   * @return the code
   */
  protected int getPermissionsDialogCode() {
    return permissionsDialogCode;
  }

  /**
   * Check if every OS permission applicable to this API level is granted.
   *
   * @return true if all are granted, otherwise false
   */
  @Override
  public boolean hasPermission() {
    // An empty permission list, or one whose entries all need a newer API level, returns true.
    for (OSPermission osPerm : permissionDescription.getPermissions()) {
      if (Build.VERSION.SDK_INT >= osPerm.getAPILevel())
        if (ContextCompat.checkSelfPermission(context, osPerm.getPermission()) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
    }
    return true;
  }

  /**
   * Is this permission available.
   *
   * @return true if any applicable OS permission is requested by the app's manifest, otherwise false
   */
  protected boolean isAvailable() {
    // A missing package yields false, so the permission is left out rather than failing
    // construction.
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (pi != null) {
        // A manifest declaring no permissions may leave requestedPermissions null, which
        // Arrays.asList would reject with an exception.
        List<String> requestList = Arrays.asList(pi.requestedPermissions);
        // Any one applicable permission declared in the manifest is enough; unlike hasPermission
        // this is an "any" test, not "all".
        for (OSPermission osPerm : permissionDescription.getPermissions()) {
          if (Build.VERSION.SDK_INT >= osPerm.getAPILevel())
            if (requestList.contains(osPerm.getPermission())) {
              return true;
            }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
        return false;
    }
    return false;
  }

  /**
   * Is permission required for a recording.
   *
   * @return true if required, otherwise false
   */
  @Override
  public boolean isRequiredForRecording() {
    return permissionDescription.getRequiredForRecording();
  }

  /**
   * Is the enforcement of UI required for this permission
   *
   * @return true if required
   */
  public boolean isUiRequired() {
    return uiRequired;
  }

  /**
   * Returns printable description of permission
   *
   * @return Human readable String describing this permission
   */
  @Override
  public String toString() {
    //noinspection StringBufferReplaceableByString
    StringBuilder sb = new StringBuilder();
    sb.append("PermissionBase{");
    sb.append("permission=");
    sb.append(permissionDescription.getType());
    sb.append(", permissionDescriptions=");
    sb.append(permissionDescription.getDescription(context));
    sb.append('}');
    return sb.toString();
  }

  /**
   * Called to begin the permission enablement process. (Differs from Request Permission in that this
   * assumes the Permission has been granted already and is now being enabled).
   *
   * @param activity {@link Activity} on which to base the enable permission.
   *
   * @return result of the enablement request
   */
  @Override
  public abstract boolean enable(@NonNull Activity activity);

  /**
   * Is this permission enabled.
   *
   * @return true if enabled, otherwise false
   */
  @Override
  public abstract boolean isEnabled();

}
