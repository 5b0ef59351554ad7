/*
 * Starts a journey from GPS movement. start launches this service only on a HUAWEI 8.1.0 device or
 * a debug-key build. onCreate loads the distance, speed, accuracy and interval settings and
 * registers for fused location updates, and onStartCommand takes a partial wake lock. Each fix
 * goes through onLocationChanged, which adds up the distance travelled. Once the distance, speed
 * and accuracy limits are all met, the service starts the journey recording service once and stops
 * itself. onDestroy removes the updates and releases the wake lock.
 */
package com.talvaria.android.vanguard.autostart;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyStartType;
import com.talvaria.android.vanguard.battery.Battery;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.SystemUtils;

/**
 *  GPS based autostart.
 *  It will check to ensure the user is moving and will start the journey.
 */


public class ServiceMovingAutostart extends Service implements LocationListener {

	private final static String logTag = ServiceMovingAutostart.class.getSimpleName();
	private final boolean autoStartEnabled = true;

	/**
	 * These tuning values are static and are reloaded from settings on each onCreate, so they hold
	 * whatever the last created instance read.
	 */
	private static int autostartDistanceMeters;
	private static int locationAccuracy;
	private static double autostartSpeedMS;
	private static int timeCheckSeconds;
    private LocationManager locationManager = null;
	private FusedLocationProviderClient fusedClient;
    private Location lastLocation = null;
    private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
    /**
     * Set once the limits are met, so later fixes are ignored and startRecording runs at most once
     * per instance.
     */
    private boolean triggered;
    private static float totalDistance;



	/**
	 * Only an exact manufacturer string "HUAWEI" and release "8.1.0" match, so "8.1" or a
	 * different case does not.
	 */
	private static boolean isHuaweiAndroid81()
	{
		return Build.MANUFACTURER.equals("HUAWEI") && Build.VERSION.RELEASE.equals("8.1.0");
	}

	/**
	 * Returns null without starting anything unless the device check or the debug-key check
	 * passes.
	 */
	public static ComponentName start(Context context)
	{
		Intent serviceIntent = createIntent(context);

		if (isHuaweiAndroid81() || isDebugBuild(context))
		{
			return VanguardService.start(context, serviceIntent);
		}
		else return null;
	}

	public static boolean stop(Context context)
	{
		return context.stopService(createIntent(context));
	}

	private static boolean isDebugBuild(Context context)
	{
		return SystemUtils.isUsingDebugKey(context);
	}

	private static Intent createIntent(Context context)
	{
		return new Intent(context, ServiceMovingAutostart.class);
	}

	/**
	 * Forwards the newest fix of each fused result into onLocationChanged, so both location paths
	 * share one decision routine.
	 */
	private final LocationCallback locationCallback = new LocationCallback() 
	{
		@Override
		public void onLocationResult(LocationResult locationResult) 
		{
			if (locationResult != null && locationResult.getLastLocation() != null)
			{
				onLocationChanged(locationResult.getLastLocation());
			}
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		// Never bound
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ExternalLogger.i(this, logTag, "onCreate");

        // This is where we put in the distance
        autostartDistanceMeters = SettingsUtils.getAutostartDistanceMeters(this);
        // The accuracy setting is rounded to whole meters, so 12.6 becomes 13, and fixes are later
        // compared against that whole number.
        locationAccuracy = Math.round(SettingsUtils.getLocationAccuracy(this));
        autostartSpeedMS = SettingsUtils.getAutostartSpeedMS(this);
		timeCheckSeconds = SdkSettingUtil.getIntegerSetting(this, SdkSetting.VGDMovingAutoStartTimeCheckSeconds);

        ExternalLogger.d(this, logTag, String.format("Parameters: AutoStartDistanceMeters: %d AutoStartAccuracy: %d AutoStartSpeedMS: %f, AutoStartTimeCheckSeconds: %d",
				autostartDistanceMeters, locationAccuracy, autostartSpeedMS, timeCheckSeconds));
        triggered = false;
        totalDistance = 0;

        try {
            fusedClient = LocationServices.getFusedLocationProviderClient(ServiceMovingAutostart.this);

            LocationRequest locationRequest = LocationRequest.create();
            // The interval is converted from seconds to milliseconds and used for the normal
            // interval, fastest interval and max wait alike, so a setting of 10 gives 10000 ms
            // each and fixes arrive unbatched about every 10 s.
            locationRequest.setInterval(timeCheckSeconds * 1000);
            locationRequest.setFastestInterval(timeCheckSeconds * 1000);
            locationRequest.setMaxWaitTime(timeCheckSeconds * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


			// Any exception from removing a callback that may not be registered is swallowed, so
			// the registration below still runs.
			try{
				fusedClient.removeLocationUpdates(locationCallback);
			}
			catch (Exception e)
			{

			}


            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// The lock is only created here; onStartCommand acquires it. If permission is denied,
			// this line is skipped and wakeLock stays null, which the null checks elsewhere allow
			// for.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
			ExternalLogger.i(this, logTag, "started service");

        }
        catch (SecurityException e)
        {

			// Reached when location permission is missing. The notification is refreshed and the
			// service stops without registering for updates.
			ExternalLogger.i(this, logTag, "Can't start service GPS permission denied");
			VanguardService.updateNotification(this);
			stopSelf();
        }
	}

	@Override
	public void onDestroy()
	{
		if(null !=locationManager)
		{
			locationManager.removeUpdates(this);
		}

		if(null != fusedClient)
		{
			fusedClient.removeLocationUpdates(locationCallback);
		}

		// The held check avoids releasing a lock that onStartCommand never acquired.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ExternalLogger.i(this, logTag, "onStartCommand");
		// The first start command acquires the lock without a timeout; later ones leave the held
		// lock as it is, so the single release in onDestroy frees it.
		if (wakeLock != null && !wakeLock.isHeld())
		{
			wakeLock.acquire();
		}
		return START_STICKY;
	}

	/**
	 * Trigger example with settings of 100 m, 5 m/s and 20 m: a fix at 8 m/s with 12 m accuracy,
	 * arriving after a running total of 150 m, passes every test and starts recording. Accuracy 0
	 * means the fix has no accuracy value, and such a fix never triggers.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if(null == location || triggered)
		{
			return;
		}

		ExternalLogger.d(this, logTag, "Recieved Location : " + location.toString());
		logBatteryState(this);
		float dist = 0; //meters
		// On the first fix the location is compared with itself, so it adds 0 m.
		if (lastLocation == null)
		{
			lastLocation = location;
		}

		dist = location.distanceTo(lastLocation);
		// totalDistance is static; it is reset when the service is created and is never reset here.
		totalDistance += dist;
		ExternalLogger.d(this, logTag, String.format(" dist %.02f, totalDist %.02f speed %.02f, accuracy %.02f", dist, totalDistance, location.getSpeed(), location.getAccuracy()));

		if(totalDistance >autostartDistanceMeters && (location.getSpeed() > autostartSpeedMS) && (location.getAccuracy() > 0) && (location.getAccuracy() < locationAccuracy))
		{
		    triggered = true;
			startRecording();
		}
		// The reference point moves on every accepted fix, so each call adds only the step since
		// the previous fix.
		lastLocation = location;
	}

	/**
	 * Relies on powerManager from onCreate. This path only runs after a successful update
	 * registration, which also sets powerManager.
	 */
	private void logBatteryState(Context context)
	{
		// Log the screen, power saving and battery state
		ExternalLogger.d(this, logTag, String.format("isScreenOn: %b IsDeviceIdleMode: %b isPowerSavingMode: %b isIgnoringBatteryOptimizations: %b Battery: %s",
				powerManager.isInteractive(), powerManager.isDeviceIdleMode(), powerManager.isPowerSaveMode(), powerManager.isIgnoringBatteryOptimizations(getPackageName()), new Battery(context).getChargeType().toString()));
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	/**
	 * If a journey is already recording, the service just stops. Otherwise it starts the
	 * configured journey service with an AUTO start type and stops itself, so autostart fires once
	 * per service run.
	 */
	private void startRecording() {

		if(ServiceRecordJourney.isRecording())
		{
			ExternalLogger.i(this, logTag, "We detected that we are already recording a trip. No need to use Moving autostart.");
			stopSelf ();
			return;
		}

		ExternalLogger.i(this, logTag, "startRecording");
		Intent startIntent = new Intent(this, SettingsUtils.getJourneyRecordServiceDependency(this));
		startIntent.putExtra("start_type", VGDJourneyStartType.AUTO);
		startService(startIntent);
		stopSelf();
	}
}
