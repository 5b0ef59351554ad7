/*
 * Listens for location provider change broadcasts and, when GPS state differs from what the shared
 * location permission object reports, stores the new state on it and refreshes the service
 * notification. The object comes from the PermissionsManager singleton, so all its users see the
 * update.
 */
package com.talvaria.android.vanguard.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.LocationPermission;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.LocationUtils;

/**
 * Keeps the State of GPS in the ui notification
 *
 */
public class PermissionsLocationProviderChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
      // Returns null if LOCATION was left out as unavailable; the instanceof check below also
      // rejects null.
      PermissionBase perm = PermissionsManager.getInstance(context).getPermissionObject(PermissionDescription.LOCATION);
      if ((perm instanceof LocationPermission)) {
        LocationPermission location = (LocationPermission) perm;
        boolean isEnabled = LocationUtils.isGpsEnabled(context);
        // Acts only on a real change, so repeated broadcasts with the same GPS state do nothing.
        if (location.isEnabled() != isEnabled) {
          ExternalLogger.i(context, "PermissionsLocationProviderChangedReceiver", "Updating GPS State on LocationPermission to : " + isEnabled);
          location.setLastGPSState(isEnabled);
          // now force an update of the notification to keep the icon accurate
          VanguardService.updateNotification(context);
        }
      }
    }
  }
}
