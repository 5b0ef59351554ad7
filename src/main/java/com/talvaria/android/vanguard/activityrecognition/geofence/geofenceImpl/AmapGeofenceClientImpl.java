/*
 * Watches the device location through the platform LocationManager and tells listeners when the
 * user moves out of a circle set where watching began. start checks permissions, stores the fence
 * and its exit listener, picks a provider, registers a network receiver and then posts the update
 * request to the main thread. Every fix goes to one anonymous listener, which sets the centre
 * once, calls the add listener and later asks the exit listener whether to stop. stop undoes the
 * registrations, calls the remove listener and clears the flag so start can run again. All of this
 * shares the instance fields, so one instance tracks one fence at a time.
 */
package com.talvaria.android.vanguard.activityrecognition.geofence.geofenceImpl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceAddListener;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceBase;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceListener;
import com.talvaria.android.vanguard.activityrecognition.geofence.GeofenceRemoveListener;
import com.talvaria.android.vanguard.activityrecognition.geofence.IGeofenceClient;
import com.talvaria.android.vanguard.permissions.PermissionsManager;
import com.talvaria.android.vanguard.utils.NetworkChecker;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.LocationUtils;

import java.util.Objects;

/**
 * Geofence client on the best enabled provider: its first fix is the fence's centre, and a later
 * fix farther than the radius from it is reported as the fence's exit.
 */
public class AmapGeofenceClientImpl implements IGeofenceClient {
    private final Context context;
    private GeofenceAddListener addListener = null;
    private GeofenceRemoveListener removeListener = null;
    private PendingIntent pendingIntent = null;
    private GeofenceBase geofence = null;
    private GeofenceListener geofenceListener = null;
    /**
     * Bound to the main looper so that requestLocationUpdates runs on a thread with a Looper,
     * which the listener-only overload of LocationManager.requestLocationUpdates needs to deliver
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int status = 1;
    /**
     * Set by the fix that fixes the centre, so the add listener fires once per start; stop()
     * resets it so a later start can report again.
     */
    private boolean locationFetched = false;
    private LocationManager locationManager;
    private String provider;
    private LocationListener locationListener;
    /**
     * Set only by the first fix and never replaced, so it stays the centre that later fixes are
     * measured from.
     */
    private Location lastLocation;
    private String fenceId;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, NetworkChecker.NETWORK_CHANGED)) {
                Bundle bundle = intent.getExtras();
            }
        }
    };

    public AmapGeofenceClientImpl(Context context) {
        // Keeps the application context, so the receiver registration and the system service
        // lookups are not tied to the component that built this client.
        this.context = context.getApplicationContext();
    }

    @Override
    public GeofenceBase createGeofence() {
        return new AmapGeofence();
    }

    @Override
    public void setmGeofenceAddListener(GeofenceAddListener listener) {
        this.addListener = listener;
    }

    @Override
    public void setmGeofenceRemoveListener(GeofenceRemoveListener listener) {
        this.removeListener = listener;
    }

    /**
     * Without permissions it only logs and returns, so no listener is called. The geofence must be
     * non-null because its id is read at once.
     */
    @Override
    public void start(GeofenceBase geofence, GeofenceListener geofenceListener) {
        if(!PermissionsManager.check(context)) {
            ExternalLogger.d(context, "AmapGeofenceClientImpl", "Permissions error.");
            return;
        }

        ExternalLogger.d(context, "AmapGeofenceClientImpl", "Start AmapGeofence");
        this.geofence = geofence;
        this.geofenceListener = geofenceListener;
        this.fenceId = geofence.getFenceId();
        this.initLocationManager();
        // The request is posted instead of called directly, so updates start after start returns,
        // on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AmapGeofenceClientImpl.this.requestLocationUpdates();
            }
        });
        ExternalLogger.d(context, "AmapGeofenceClientImpl", "Start to fetch location");
    }

    /**
     * The fence id argument is not used; everything this instance registered is torn down.
     */
    @Override
    public void stop(String s) {
        this.status = 0;

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if start stopped at the permission check. It is caught here so the rest of
        // stop still runs.
        try {
            this.context.unregisterReceiver(this.networkReceiver);
        } catch (Exception exception) {
            ExternalLogger.e(context, exception.getMessage());
        }

        // This runs even if start never got past its permission check, so the listener can then
        // receive a null geofence.
        if (this.removeListener != null) {
            this.removeListener.onGeofenceRemove(this.geofence);
        }

        // locationListener stays null until the posted request has run, and in that case there is
        // nothing to remove.
        if (this.locationListener != null) {
            ExternalLogger.d(context, "AmapGeofenceClientImpl", "stop to listen the location changed");
            this.locationManager.removeUpdates(this.locationListener);
        }

        // Clearing the flag lets the next start take a new centre and call the add listener again.
        this.locationFetched = false;
        ExternalLogger.d(context, "AmapGeofenceClientImpl", "Stop AmapGeofence");
    }

    /**
     * A single fence is all this client holds, so stopping everything is the same as stop.
     */
    @Override
    public void stopAllFences() {
        ExternalLogger.d(context, "AmapGeofenceClientImpl", "stopAllFences");
        this.stop("");
    }

    /**
     * Builds the listener first, then registers it with the chosen provider. It asks for a fix
     * about every 1000 ms with a minimum distance of 0 m, so fixes arrive even when the device is
     * still.
     */
    private void requestLocationUpdates() {

        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix, including the first, is logged before the branches below.
                ExternalLogger.e(context,"AmapGeofenceClientImpl","call onLocationChanged()");
                // The first non-null fix sets the centre; later ones are checked against the radius.
                if (location != null && !locationFetched) {
                    locationFetched = true;
                    // Logged once per start, with the fix that becomes the centre and the fence
                    // radius.
                    logLocation(location);

                    lastLocation = location;
                    // The first fix is the fence's centre.
                    geofence.setLatitude(location.getLatitude());
                    geofence.setLongitude(location.getLongitude());
                    // The add listener is optional. If none is set, the centre is still recorded.
                    if (addListener != null) {
                        addListener.onGeofenceAdd(geofence);
                        ExternalLogger.e(context,"AmapGeofenceClientImpl","add gf success");
                    }
                } else if (location == null) {
                    ExternalLogger.e(context,"AmapGeofenceClientImpl"," location is null");

                } else if (location.distanceTo(lastLocation) > geofence.getRadius() && geofenceListener.onExit(geofence, location)) {
                    // Updates are dropped once a fix outside the fence has been consumed.
                    try {
                        // Reached only when the fix is farther than the radius from the centre and
                        // onExit returned true. For example, with a radius of 100 m, a fix 120 m
                        // away calls onExit. A false result keeps updates running so the next fix
                        // is tested again, and a fix at exactly 100 m is not outside. After
                        // removal locationFetched stays true, so only stop followed by start
                        // resumes tracking.
                        locationManager.removeUpdates(locationListener);
                    } catch (SecurityException exception) {
                        ExternalLogger.ex(context,"No permission of Location",exception);
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
                ExternalLogger.e(context,"AmapGeofenceClientImpl","onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                ExternalLogger.e(context,"AmapGeofenceClientImpl","onProviderDisabled");
            }
        };
        try {
            long loc_min_time = 1000;
            float loc_min_distance = 0;//meters

            try {
                // If getBestProvider found no enabled provider, provider is null and this call
                // throws IllegalArgumentException. The outer catch logs it as a bad value.
                locationManager.requestLocationUpdates(this.provider, loc_min_time, loc_min_distance, this.locationListener);
            } catch (SecurityException exception) {
                ExternalLogger.ex(context,"No permission of Location",exception);
            }

            ExternalLogger.d(context,"AmapGeofenceClientImpl","update location info");
        } catch (Exception e) {
            ExternalLogger.d(context, "AmapGeofenceClientImpl","Unable to start GPS provider. Bad value. " + e.getMessage());
        }
    }

    /**
     * getBestProvider with enabledOnly true returns null when no provider matching the criteria is
     * enabled. That null is passed on to requestLocationUpdates.
     */
    private void initLocationManager() {
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = locationManager.getBestProvider(LocationUtils.getLocationCriteria(), true);
        ExternalLogger.v(context, "AmapGeofenceClientImpl","Recording using provider: " + provider);

        //init network receiver .
        IntentFilter networkIntentFilter = new IntentFilter(NetworkChecker.NETWORK_CHANGED);
        // This registration is undone in stop.
        context.registerReceiver(this.networkReceiver, networkIntentFilter);
        NetworkChecker.getInstance(context);
        Intent intent = new Intent(NetworkChecker.NETWORK_CHANGED);
        pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
    }

    private void logLocation(Location location) {
        ExternalLogger.d(context, "AmapGeofenceClientImpl",
                "add the mGeofence.Location:LatLng:speed::accuracy=" + location.getLatitude() + "," + location.getLongitude() + ","
                        + location.getSpeed() + "," + location.getAccuracy() + ",radius=" + this.geofence.getRadius()
        );
    }

    @Override
    public String getName() {
        return "AmapGeofenceClientImpl";
    }
}
