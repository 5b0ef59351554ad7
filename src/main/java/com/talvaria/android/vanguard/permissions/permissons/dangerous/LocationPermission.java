/*
 * Represents the foreground-location requirement. As in the background variant, enable starts an
 * asynchronous Play services settings check for a high-accuracy request, and a nested listener
 * opens the resolution dialog when the failure is resolvable. Unlike that variant, isEnabled
 * returns a cached GPS flag, which the constructor seeds from LocationUtils and setLastGPSState
 * overwrites. This class never refreshes the cache itself, so isEnabled follows GPS changes only
 * when other code pushes them through the setter.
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
import com.talvaria.android.wunelliutilities.LocationUtils;

public class LocationPermission extends PermissionBase {
    /**
     * Last known GPS on/off state. isEnabled reads it, and only the constructor and
     * setLastGPSState write it.
     */
    private boolean lastGpsState;

    public LocationPermission(Context context) {
        super(context, PermissionDescription.LOCATION, true, 100);

        // Seeding the flag at construction gives isEnabled an answer before any update arrives.
        this.lastGpsState = LocationUtils.isGpsEnabled(context);
    }

    private void requestLocationSettings(Activity activity) {
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        final SettingsClient client = LocationServices.getSettingsClient(activity);

        final Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());

        // Only failures are observed; a result showing the settings already pass triggers nothing.
        task.addOnFailureListener(activity, new ResolutionFailureListener(activity));
    }

    @Override
    public boolean enable(Activity activity) {
        requestLocationSettings(activity);
        // The settings check finishes later, so enable cannot report success at this point.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return lastGpsState;
    }

    /**
     * Without calls to this setter, isEnabled keeps returning the value read at construction.
     */
    public void setLastGPSState(boolean lastGpsState) {
        this.lastGpsState = lastGpsState;
    }

    private static class ResolutionFailureListener implements OnFailureListener {
        private final Activity activity;

        ResolutionFailureListener(@NonNull Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // Failures that are not resolvable are dropped silently.
            if (e instanceof ResolvableApiException) {
                final ResolvableApiException resolvable = (ResolvableApiException) e;

                try {
                    // Request code 0 is handed back to the activity's result callback.
                    resolvable.startResolutionForResult(activity, 0);
                } catch (IntentSender.SendIntentException intentSenderException) {
                    // A launch failure is only logged, and the caller of enable is not told.
                    ExternalLogger.w(activity, "LocationPermission", "Vanguard error trying to get location permission: " + intentSenderException);
                }
            }
        }
    }
}
