/*
 * Represents the background-location requirement on top of PermissionBase, passing the
 * BACKGROUND_LOCATION description, a true flag and 100 to the base class. Calling enable starts an
 * asynchronous Play services check of the device location settings for a high-accuracy request,
 * and it returns false at once because any outcome arrives later. If the check fails with a
 * resolvable error, the nested listener opens the system resolution dialog from the same activity,
 * and other failures are ignored. isEnabled returns true in every case, so readiness is not read
 * from device state here.
 */
package com.talvaria.android.vanguard.permissions.permissons.dangerous;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.talvaria.android.vanguard.permissions.PermissionBase;
import com.talvaria.android.vanguard.permissions.PermissionDescription;
import com.talvaria.android.wunelliutilities.ExternalLogger;

public class BackgroundLocationPermission extends PermissionBase {

    public BackgroundLocationPermission(Context context) {
        super(context, PermissionDescription.BACKGROUND_LOCATION, true, 100);
    }

    /**
     * Builds a query holding one high-accuracy request, so the platform checks whether the current
     * location settings can satisfy it; only the failure path of the check is observed.
     */
    private void requestLocationSettings(Activity activity) {
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        final SettingsClient client = LocationServices.getSettingsClient(activity);

        final Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());

        // Tying the listener to the activity scopes the callback to that activity's lifecycle
        // under the Tasks API. No success listener is added, so settings that already pass produce
        // no action.
        task.addOnFailureListener(activity, new ResolutionFailureListener(activity));
    }

    @Override
    public boolean enable(Activity activity) {
        requestLocationSettings(activity);
        // False means enabling did not finish synchronously; the user may still see the resolution
        // dialog afterwards.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private static class ResolutionFailureListener implements OnFailureListener {
        private final Activity activity;

        ResolutionFailureListener(@NonNull Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // Only a resolvable failure can be fixed through a user dialog; any other exception is
            // dropped without a log entry.
            if (e instanceof ResolvableApiException) {
                final ResolvableApiException resolvable = (ResolvableApiException) e;

                try {
                    // Request code 0 is the code the activity's result callback receives for this
                    // resolution.
                    resolvable.startResolutionForResult(activity, 0);
                } catch (IntentSender.SendIntentException intentSenderException) {
                    // If the dialog cannot be launched, the failure is only logged, and enable's
                    // caller never learns of it.
                    ExternalLogger.w(activity, "BackgroundLocationPermission", "Vanguard error trying to get background location permission: " + intentSenderException);
                }
            }
        }
    }
}
