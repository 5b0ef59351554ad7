/*
 * A job service that reports app and device state to the server. It posts app identity, an
 * optional network location fix, autostart and battery settings, radio states and permission
 * grants as JSON to the settingsping endpoint. Each run past the zero-interval check re-arms a
 * one-shot exact alarm for the configured ping interval. sendSettings enqueues one run when the
 * interval is positive. A local broadcast receiver enqueues a run and re-arms the alarm when the
 * stored interval differs from the last value it saw. lastLocation and lock connect the location
 * callback on the main looper with the worker thread that waits for it.
 */
package com.talvaria.android.vanguard.settings;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.appupdate.AppUpdateManager;
import com.talvaria.android.vanguard.base.JobIntentServiceBase;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.BatteryPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.LocationPermission;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.PhonePermission;
import com.talvaria.android.vanguard.permissions.permissons.safe.NotificationsPermission;
import com.talvaria.android.vanguard.permissions.permissons.toggle.BluetoothPermission;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.webservicepojo.PingSettingsRequest;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.LocationUtils;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServicePingSettings extends JobIntentServiceBase  implements LocationListener {

    private LocationManager locationManager;
    /**
     * Written by onLocationChanged on the main looper and read by the worker in populateRequest.
     * It is null when no fix is available.
     */
    private Location lastLocation;
    /**
     * The monitor that the worker waits on and that onLocationChanged notifies.
     */
    private final Object lock = new Object();

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix before waking the waiting thread, so the worker reads the new location
        // once its wait returns.
        lastLocation = location;
        ExternalLogger.d(this, "ServicePingSettings", "onLocationChanged() " + location.toString());
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocks the calling thread for up to 30 seconds. The update is delivered on the main looper,
     * so calling this on the main thread would block the looper that has to deliver the fix, and
     * the wait would run to its timeout.
     */
    private void requestLocationFix() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // getBestProvider with enabledOnly true returns null when no matching provider is enabled.
        // In that case the fix is cleared and no update is requested.
        String provider = locationManager.getBestProvider(LocationUtils.getLocationCriteria(), true);
        if (locationManager == null || provider == null){
            lastLocation = null;
            return;
        }

        // Without fine location permission, no update is requested and the fix is cleared.
        int fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (fine != PackageManager.PERMISSION_GRANTED) {
            this.lastLocation = null;
            return;
        }
        // The best provider only decides whether to go on. The single update is always requested
        // from the network provider.
        provider = LocationManager.NETWORK_PROVIDER;
        locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());

        // wait up to 30 seconds for onLocationChanged
        try {
            synchronized (lock) {
                // The wait ends on notifyAll or after 30000 ms. After a timeout, lastLocation
                // keeps its earlier value, which is null on an instance that has had no fix.
                lock.wait(30000);
            }
        } catch (Exception ignored) {
            // An interrupted wait clears the fix.
            lastLocation = null;
        }
    }

    /**
     * Every settings_updated local broadcast starts a new thread that runs SettingsPingTask. The
     * receiver is never unregistered, so calling this twice makes each broadcast handled twice.
     */
    public static void registerSettingsUpdatedReceiver(@NonNull Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvaria.android.vanguard.settings_updated");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new Thread(new SettingsPingTask(context)).start();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * An interval of zero or less enqueues nothing and only logs. The work is enqueued with an
     * empty intent.
     */
    public static void sendSettings(@NonNull Context context) {
        long pingIntervalSecs = SdkSettingUtil.getLongSetting(context, SdkSetting.VGDSettingsSendSettingsPingIntervalSecs);
        if (pingIntervalSecs > 0)
            enqueueWork(context, new Intent(), ServicePingSettings.class);
        else
            ExternalLogger.i(context, "pingIntervalSecs is <= 0");
    }

    /**
     * For an interval of 900 s, the alarm fires at elapsedRealtime + 900000 ms and wakes the
     * device. Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
     * setExact replaces the pending alarm instead of adding a second one. An interval of zero or
     * less arms nothing.
     */
    public static void setupServicePingAlarm(@NonNull Context context) {

        final long pingIntervalSecs = SdkSettingUtil.getLongSetting(context, SdkSetting.VGDSettingsSendSettingsPingIntervalSecs);
        ExternalLogger.d(context, "ServicePingSettings", "pingIntervalSecs is: " + pingIntervalSecs);
        if (pingIntervalSecs > 0) {
            AlarmManager alarmMgr;
            PendingIntent alarmIntent;

            alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ServicePingSettingsReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            final long requestTime = SystemClock.elapsedRealtime() + 1000 * pingIntervalSecs;
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, requestTime, alarmIntent);
        }
    }

    @Override
    protected boolean doServiceWork(ResultReceiver resultReceiver, Intent intent) {

        boolean ret = true;
        // Without an active session nothing is sent, but the alarm is still re-armed so the
        // schedule keeps running.
        if(!UserUtils.hasActiveSession(this, -1)) {
            ExternalLogger.v(this, "ServicePingSettings", "No active user");
            setupServicePingAlarm(getApplicationContext());
            return true;
        }

        final long pingIntervalSecs = SdkSettingUtil.getLongSetting(this, SdkSetting.VGDSettingsSendSettingsPingIntervalSecs);
        // Only an interval of exactly 0 stops here, and it returns without re-arming the alarm. A
        // negative interval goes on and sends, but setupServicePingAlarm then arms nothing.
        if (pingIntervalSecs == 0){
            ExternalLogger.v(this, "ServicePingSettings", "pingIntervalSecs is 0, do not send anything");
            return true;
        }

        ExternalLogger.v(this, "ServicePingSettings", "Start sending settings");

        PingSettingsRequest req = new PingSettingsRequest();
        // Can block for up to 30 seconds while waiting for a location fix.
        populateRequest(req);
        Gson gson = new Gson();
        String requestData = gson.toJson(req);
        // When either check fails, no request is sent, but the alarm is still re-armed below.
        if (StringUtils.isNullOrWhiteSpace(requestData) || !HTTPUtils.isHTTPConnectionPossible(this, false)) {
            ret = false;
        } else {
            String requestURL = SettingsUtils.getServiceBaseUrl(this)+ "/devices/current/events/settingsping";
            ExternalLogger.d(this, "ServicePingSettings", "Send request to " + requestURL);
            ExternalLogger.d(this, "ServicePingSettings", requestData);

            HTTPRequestResult result = HTTPUtils.processJSONRequest(this, requestURL, false, false, requestData, true);
            if (result == null || result.getException() != null) {
                ExternalLogger.w(this, "ServicePingSettings", "http exception");
                ret = false;
            } else {
                // Only 204 No Content counts as success. For example, a 200 answer is logged as
                // "statusCode not ok:200" and returns false.
                if (result.getStatusCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                    ret = false;
                    ExternalLogger.w(this, "ServicePingSettings", "statusCode not ok:" + result.getStatusCode());
                } else {
                    ExternalLogger.d(this, "ServicePingSettings", "Request is successful, statusCode:" + result.getStatusCode());
                }
            }
        }

        // Every path past the zero-interval check reaches this line, so a failed ping is tried
        // again after one interval.
        setupServicePingAlarm(getApplication());
        return ret;
    }

    private void populateRequest(PingSettingsRequest req) {

        PingSettingsRequest.App app = new PingSettingsRequest.App();
        app.setType("Android");
        app.setPkg(getPackageName());
        app.setVersion(SdkSettingUtil.getStringSetting(this, SdkSetting.APP_VERSION));
        app.setBuild(AppUpdateManager.getCurrentAppVersionCode(this));
        app.setSdkVersion(SystemUtils.getSdkVersion(this));

        // Must run before the location block reads lastLocation. Without a fix, the location
        // object is sent with its fields unset.
        requestLocationFix();

        PingSettingsRequest.Location loc = new PingSettingsRequest.Location();
        if (lastLocation != null) {
            loc.setLatitude(lastLocation.getLatitude());
            loc.setLongitude(lastLocation.getLongitude());
            loc.setAccuracy(lastLocation.getAccuracy());
        }

        PingSettingsRequest.Settings.App appSettings = new PingSettingsRequest.Settings.App();
        appSettings.setDisableAutoStartOnWifi(SettingsUtils.getDisableAutoStartOnWifi(this));
        appSettings.setEnableBatteryMonitor(SettingsUtils.getUseBatteryMonitoring(this));
        // The setter name is used as spelled in PingSettingsRequest.
        appSettings.setBatteyThreshold(SettingsUtils.getBatteryMonitoringThreshold(this));
        appSettings.setBluetoothAutoStart(SettingsUtils.getUseBTAutostart(this));

        PingSettingsRequest.Settings.Device deviceSettings = new PingSettingsRequest.Settings.Device();
        deviceSettings.setLocationSvcEnabled(LocationUtils.isGpsEnabled(this));
        deviceSettings.setNotificationEnabled(new NotificationsPermission(this).isEnabled());
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, and that case reports
        // Bluetooth as off.
        deviceSettings.setBluetoothEnabled(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());

        Object o = getApplicationContext().getSystemService(WIFI_SERVICE);
        // The WifiManager comes from the application context, and a missing service reports Wi-Fi
        // as off.
        boolean wifiEnabled = o != null && (((WifiManager)o).isWifiEnabled());
        deviceSettings.setWifiEnabled(wifiEnabled);

        LocationPermission locationPermission = new LocationPermission(this);
        BluetoothPermission bluetoothPermission = new BluetoothPermission(this);
        PhonePermission phonePermission = new PhonePermission(this);
        BatteryPermission batteryPermission = new BatteryPermission(this);
        // A permission counts as granted only when it is both held and enabled. The battery entry
        // uses isEnabled alone.
        deviceSettings.setLocationPermGranted(locationPermission.hasPermission() && locationPermission.isEnabled());
        deviceSettings.setAndroidBluetoothPermGranted(bluetoothPermission.hasPermission() && bluetoothPermission.isEnabled());
        deviceSettings.setAndroidPhoneStatePemGranted(phonePermission.hasPermission() && phonePermission.isEnabled());
        deviceSettings.setAndroidBatteryOptimizationPermGranted(batteryPermission.isEnabled());

        PingSettingsRequest.Settings settings = new PingSettingsRequest.Settings();
        settings.setApp(appSettings);
        settings.setDevice(deviceSettings);

        // The pattern gives local time with a numeric zone offset such as +0100, formatted with
        // the locale from LocaleUtils.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtils.getLocale());
        req.setLocalDatetime(sdf.format(new Date()));
        req.setApp(app);
        req.setLocation(loc);
        req.setSettings(settings);
    }

    /**
     * Runs on its own thread for each settings_updated broadcast. It compares the current ping
     * interval with the OLD_SETTINGS_PING_INTERVAL setting and acts only when they differ. For
     * example, old 0 and new 600 enqueue a run at once, arm an alarm 600 s ahead and store 600.
     */
    private static class SettingsPingTask implements Runnable {

        private final Context context;

        SettingsPingTask(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            final long pingIntervalSecs = SdkSettingUtil.getLongSetting(context, SdkSetting.VGDSettingsSendSettingsPingIntervalSecs);
            final long oldPingIntervalSecs = SdkSettingUtil.getLongSetting(context, SdkSetting.OLD_SETTINGS_PING_INTERVAL);
            if (pingIntervalSecs != oldPingIntervalSecs) {
                ExternalLogger.d(context, "ServicePingSettings", "ping interval changed from "+oldPingIntervalSecs+" to "+pingIntervalSecs);

                Intent i = new Intent();
                // The run is enqueued even when the new interval is 0. doServiceWork then returns
                // early and no new alarm is armed.
                enqueueWork(context, i, ServicePingSettings.class);

                setupServicePingAlarm(context);

                // The new value is stored last, so a later broadcast with the same interval does
                // nothing.
                SdkSettingUtil.setLongSetting(context, SdkSetting.OLD_SETTINGS_PING_INTERVAL, pingIntervalSecs);
            }
        }
    }

}
