/*
 * Describes a settings ping sent to the server as JSON: the app identity, the device's local
 * date-time string, a location fix and a settings block of app options and device permission and
 * radio states. The caller builds all four parts as separate nested objects and attaches them
 * through setters; nothing here fills them in. With Gson's default settings a part left null is
 * omitted from the output, while the primitive fields inside a part that is set are written as 0
 * or false when unset.
 */
package com.talvaria.android.vanguard.webservicepojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PingSettingsRequest {

    /**
     * Sent under the top-level "app" key; this is the outer App class with build number, package
     * and version strings, not Settings.App.
     */
    @Expose
    @SerializedName("app")
    private App app;


    @Expose
    @SerializedName("localDatetime")
    private String localDatetime;

    @Expose
    @SerializedName("location")
    private Location location;

    @Expose
    @SerializedName("settings")
    private Settings settings;

    public App getApp() {
        return app;
    }

    public String getLocalDatetime() {
        return localDatetime;
    }

    public Location getLocation() {
        return location;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setLocalDatetime(String localDatetime) {
        this.localDatetime = localDatetime;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Fields are package-private, so other classes in this package can read and write them without
     * the accessors.
     */
    public static class App {
        @Expose
        @SerializedName("build")
        int build;

        @Expose
        @SerializedName("package")
        String pkg;

        @Expose
        @SerializedName("sdkVersion")
        String sdkVersion;

        /**
         * type, version and sdkVersion are free strings; nothing here checks their content.
         */
        @Expose
        @SerializedName("type")
        String type;

        @Expose
        @SerializedName("version")
        String version;

        public int getBuild() {
            return build;
        }

        public String getPkg() {
            return pkg;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public void setBuild(int build) {
            this.build = build;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }

        public void setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * All three values are primitives, so a Location created but never filled sends latitude 0.0,
     * longitude 0.0 and accuracy 0.0.
     */
    public static class Location {
        @Expose
        @SerializedName("accuracy")
        private float accuracy;

        @Expose
        @SerializedName("latitude")
        private double latitude;

        @Expose
        @SerializedName("longitude")
        private double longitude;

        /**
         * Accuracy is a float while the coordinates are doubles, so it carries less precision in
         * the JSON.
         */
        public float getAccuracy() {
            return accuracy;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setAccuracy(float accuracy) {
            this.accuracy = accuracy;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    /**
     * Groups app options and device state under the "settings" key as two nested objects, each
     * null, and so omitted by default, until set.
     */
    public static class Settings {
        /**
         * Inside Settings the name App means Settings.App below, which shadows the outer
         * PingSettingsRequest.App; code outside must write Settings.App to reach this one.
         */
        @Expose
        @SerializedName("app")
        private App app;

        @Expose
        @SerializedName("device")
        private Device device;

        public App getApp() {
            return app;
        }

        public Device getDevice() {
            return device;
        }

        public void setApp(App app) {
            this.app = app;
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        /**
         * Holds the app-level options; it is a different type from the outer App, so the two
         * cannot be swapped even though they share a simple name.
         */
        public static class App {

            @Expose
            @SerializedName("batteyThreshold")
            private int batteyThreshold;

            @Expose
            @SerializedName("bluetoothAutoStart")
            private boolean bluetoothAutoStart;

            @Expose
            @SerializedName("disableAutoStartOnWifi")
            private boolean disableAutoStartOnWifi;

            @Expose
            @SerializedName("enableBatteryMonitor")
            private boolean enableBatteryMonitor;

            public int getBatteyThreshold() {
                return batteyThreshold;
            }

            public boolean isBluetoothAutoStart() {
                return bluetoothAutoStart;
            }

            public boolean isDisableAutoStartOnWifi() {
                return disableAutoStartOnWifi;
            }

            public boolean isEnableBatteryMonitor() {
                return enableBatteryMonitor;
            }

            public void setBatteyThreshold(int batteyThreshold) {
                this.batteyThreshold = batteyThreshold;
            }

            public void setBluetoothAutoStart(boolean bluetoothAutoStart) {
                this.bluetoothAutoStart = bluetoothAutoStart;
            }

            public void setDisableAutoStartOnWifi(boolean disableAutoStartOnWifi) {
                this.disableAutoStartOnWifi = disableAutoStartOnWifi;
            }

            public void setEnableBatteryMonitor(boolean enableBatteryMonitor) {
                this.enableBatteryMonitor = enableBatteryMonitor;
            }
        }

        /**
         * Nine booleans, all false until set, so a check that was never run looks the same in the
         * JSON as one that found the feature off or the permission denied.
         */
        public static class Device {
            @Expose
            @SerializedName("isAndroidBatteryOptimizationPermGranted")
            private boolean isAndroidBatteryOptimizationPermGranted;

            @Expose
            @SerializedName("isAndroidBluetoothPermGranted")
            private boolean isAndroidBluetoothPermGranted;

            @Expose
            @SerializedName("isAndroidPhoneStatePemGranted")
            private boolean isAndroidPhoneStatePemGranted;

            @Expose
            @SerializedName("isAndroidScardRWPermGranted")
            private boolean isAndroidScardRWPermGranted;

            @Expose
            @SerializedName("isBluetoothEnabled")
            private boolean isBluetoothEnabled;

            @Expose
            @SerializedName("isLocationPermGranted")
            private boolean isLocationPermGranted;

            @Expose
            @SerializedName("isLocationSvcEnabled")
            private boolean isLocationSvcEnabled;

            @Expose
            @SerializedName("isNotificationEnabled")
            private boolean isNotificationEnabled;

            @Expose
            @SerializedName("isWifiEnabled")
            private boolean isWifiEnabled;

            public boolean isAndroidBatteryOptimizationPermGranted() {
                return isAndroidBatteryOptimizationPermGranted;
            }

            public boolean isAndroidBluetoothPermGranted() {
                return isAndroidBluetoothPermGranted;
            }

            public boolean isAndroidPhoneStatePemGranted() {
                return isAndroidPhoneStatePemGranted;
            }

            public boolean isAndroidScardRWPermGranted() {
                return isAndroidScardRWPermGranted;
            }

            public boolean isBluetoothEnabled() {
                return isBluetoothEnabled;
            }

            public boolean isLocationPermGranted() {
                return isLocationPermGranted;
            }

            public boolean isLocationSvcEnabled() {
                return isLocationSvcEnabled;
            }

            public boolean isNotificationEnabled() {
                return isNotificationEnabled;
            }

            public boolean isWifiEnabled() {
                return isWifiEnabled;
            }

            /**
             * Setters drop the is prefix of the field, which does not affect the JSON because Gson
             * reads the fields, not these accessors.
             */
            public void setAndroidBatteryOptimizationPermGranted(boolean androidBatteryOptimizationPermGranted) {
                isAndroidBatteryOptimizationPermGranted = androidBatteryOptimizationPermGranted;
            }

            public void setAndroidBluetoothPermGranted(boolean androidBluetoothPermGranted) {
                isAndroidBluetoothPermGranted = androidBluetoothPermGranted;
            }

            public void setAndroidPhoneStatePemGranted(boolean androidPhoneStatePemGranted) {
                isAndroidPhoneStatePemGranted = androidPhoneStatePemGranted;
            }

            public void setAndroidScardRWPermGranted(boolean androidScardRWPermGranted) {
                isAndroidScardRWPermGranted = androidScardRWPermGranted;
            }

            public void setBluetoothEnabled(boolean bluetoothEnabled) {
                isBluetoothEnabled = bluetoothEnabled;
            }

            public void setLocationPermGranted(boolean locationPermGranted) {
                isLocationPermGranted = locationPermGranted;
            }

            public void setLocationSvcEnabled(boolean locationSvcEnabled) {
                isLocationSvcEnabled = locationSvcEnabled;
            }

            public void setNotificationEnabled(boolean notificationEnabled) {
                isNotificationEnabled = notificationEnabled;
            }

            public void setWifiEnabled(boolean wifiEnabled) {
                isWifiEnabled = wifiEnabled;
            }
        }
    }
}
