package com.rallevio.risk.mobile.telematics.driver;

import android.content.ContentValues;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.rallevio.risk.mobile.telematics.R;
import com.rallevio.risk.mobile.telematics.driver.router.notification.Permission;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;
import com.rallevio.risk.sdk.rn.ReactNativeVanguardSdkPackage;
import com.reactlibrary.RNLntdJwtPackage;
import com.talvaria.android.vanguard.VANGUARD;

import java.util.Arrays;
import java.util.List;

/**
 * The driver app: the SDK's Application with the React Native host and its packages. MainActivity
 * is the app's only screen, so every screen the SDK opens from a notification is MainActivity,
 * except the permission and battery-optimisation actions, which go through the Permission router.
 */
public class MainApplication extends VANGUARD implements ReactApplication {

    /**
     * One host is created with the application and returned by getReactNativeHost, so every caller
     * shares the same React instance manager.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // The developer menu and packager loading are on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // These are the native modules JavaScript can call: the SDK module and the JWT module.
            return Arrays.<ReactPackage>asList(
                    new ReactNativeVanguardSdkPackage(),
                    new RNLntdJwtPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * The service URL until JS initializes the SDK with its own: the "serviceUrl" system property,
     * else the backend on this machine. The server may change both later, so they are defaults.
     */
    @Override
    public void defaultSettings(SettingsValues declaredDefaultSettings, ContentValues defaultSettings) {
        String serviceUrl = System.getProperty("serviceUrl", "http://127.0.0.1:8765");
        declaredDefaultSettings.put(SdkSetting.BASE_SERVICE_URL, serviceUrl + "/driver");
        declaredDefaultSettings.put(SdkSetting.DASHBOARD_URL, serviceUrl);
    }

    /**
     * Screens are stored as canonical names, e.g.
     * "com.rallevio.risk.mobile.telematics.driver.MainActivity". Every screen setting gets
     * MainActivity except the permission and battery-optimisation ones.
     */
    @Override
    public void requiredSettings(SettingsValues updateOnlySettings, ContentValues requiredSettings) {
        String mainClass = MainActivity.class.getCanonicalName();
        String permissionClass = Permission.class.getCanonicalName();
        updateOnlySettings.put(SdkSetting.APP_NAME, getString(R.string.app_name));
        updateOnlySettings.put(SdkSetting.APP_SCHEMA, getString(R.string.app_schema));
        updateOnlySettings.put(SdkSetting.MAIN_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.RECORDING_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.MESSAGE_READY_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.JOURNEY_READY_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.JOURNEY_VALIDATION_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.PRIVACY_POLICY_CLASS, mainClass);
        updateOnlySettings.put(SdkSetting.PERMISSION_CLASS, permissionClass);
        updateOnlySettings.put(SdkSetting.BATTERY_OPT_CLASS, permissionClass);
    }
}
