/*
 * Maps named, typed getters and setters onto the SDK setting store, each one a single
 * SdkSettingUtil call on a fixed SdkSetting key with no state kept in this class. The few methods
 * with logic build on those reads. getRecordingDisabled inverts the collection flag, and
 * getHttpLogger creates a logger only when HTTP logging is on. getJourneyRecordServiceDependency
 * loads a class named by a setting, and toMap dumps every setting as a string.
 */
package com.talvaria.android.vanguard.settings;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.wunelliutilities.HTTPLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed access to the SDK settings. Each accessor reads or writes one SdkSetting through
 * SdkSettingUtil, so booleans are stored as "1" or "0".
 */
public class SettingsUtils {

    /**
     * Getters return whatever SdkSettingUtil yields for the key on each call; nothing is cached
     * here, so each call sees the store as it is at that moment.
     */
    public static boolean getAppVerificationEnabled(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_APP_VERIFICATION);
    }

    public static String getAuthenticationURL(Context context) {
        return SdkSettingUtil.getStringSetting(context, SdkSetting.AUTH_URL);
    }

    /**
     * Also decides whether getHttpLogger below returns a logger or null.
     */
    public static boolean getLogHttpConversationEnabled(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_HTTP_LOGGING);
    }

    /**
     * Paired with setLoggingLevel, which writes the same VGDSettingsDebugLogLevel key.
     */
    public static int getLogLevel(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingsDebugLogLevel);
    }

    /**
     * ServiceUpdateSettings appends "/devices/current/settings" directly, so a stored base "X"
     * yields "X/devices/current/settings"; a trailing slash in X would give a double slash.
     */
    public static String getServiceBaseUrl(Context context) {
        return SdkSettingUtil.getStringSetting(context, SdkSetting.BASE_SERVICE_URL);
    }

    /**
     * Read as an int through OAUTH2_MIGRATED; setOAuthMigrationState writes the same key.
     */
    public static int getOAuthMigrationState(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.OAUTH2_MIGRATED);
    }

    public static boolean getJourneyUploadUseWifiOnly(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.JOURNEY_UPLOAD_USE_WIFI_ONLY);
    }

    public static boolean getShowImperial(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.SHOW_IMPERIAL);
    }

    public static boolean getUseMaps(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_MAPS);
    }

    public static boolean getUseNotificationSounds(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_NOTIFICATION_SOUNDS);
    }

    public static boolean getUseAutostart(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_AUTOSTART);
    }

    public static boolean getUseBTAutostart(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_BLUETOOTH_AUTOSTART);
    }

    /**
     * Returns the stored string for BLUETOOTH_AUTOSTART_DEVICE_ADDRESS unparsed; getUseBTAutostart
     * is the separate on/off flag.
     */
    public static String getBTAutostartDeviceAddress(Context context) {
        return SdkSettingUtil.getStringSetting(context, SdkSetting.BLUETOOTH_AUTOSTART_DEVICE_ADDRESS);
    }

    public static boolean getDisableAutoStartOnWifi(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingsAutostartDisabledOnWifi);
    }

    public static boolean getDisableAutoStartOutOfHours(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_DISABLE_AUTOSTART_OUT_OF_HOURS);
    }

    /**
     * A long value, written by setAutostartSnoozeTime under the same AUTOSTART_SNOOZE_AWAKEN_TIME
     * key.
     */
    public static long getAutostartSnoozeTime(Context context) {
        return SdkSettingUtil.getLongSetting(context, SdkSetting.AUTOSTART_SNOOZE_AWAKEN_TIME);
    }

    public static boolean isMonitoringOnFoot(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.ENABLE_ON_FOOT_MONITORING);
    }

    /**
     * The autostart and autostop getters below mix types: distances and durations come back as
     * int, speeds as double.
     */
    public static int getAutostartDistanceMeters(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyAutostartDistance);
    }

    /**
     * Returns the double as stored, unlike getMaximumJourneySpeedMs and getLocationAccuracy, which
     * narrow to float.
     */
    public static double getAutostartSpeedMS(Context context) {
        return SdkSettingUtil.getDoubleSetting(context, SdkSetting.VGDSettingJourneyAutostartMinimumSpeed);
    }

    public static int getAutostopTimeSeconds(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyAutostopMinimumDuration);
    }

    public static double getAutostopSpeedMS(Context context) {
        return SdkSettingUtil.getDoubleSetting(context, SdkSetting.VGDSettingJourneyAutostopMinimumSpeed);
    }

    public static int getAutostopMinAccuracy(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.AUTOSTOP_MIN_ACCURACY);
    }

    /**
     * The stored double is narrowed to float, so a value such as 0.1 comes back as the nearest
     * float, 0.100000001...
     */
    public static float getMaximumJourneySpeedMs(Context context) {
        return (float) SdkSettingUtil.getDoubleSetting(context, SdkSetting.MAXIMUM_JOURNEY_SPEED_MS);
    }

    /**
     * The journey validation thresholds are each read on every call; none are checked against each
     * other here.
     */
    public static int getMinimumJourneyTimeSeconds(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumDuration);
    }

    public static int getMinimumPulses(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumLocationCount);
    }

    public static double getMinimumSpeed(Context context) {
        return SdkSettingUtil.getDoubleSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumSpeed);
    }

    public static int getMinimumJourneyDistanceMeters(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumDistance);
    }

    public static int getMinimumAccuracyPercent(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumAccuracyPercentage);
    }

    public static int getMinimumPulseGrouping(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumAccuracyGroup);
    }

    /**
     * Same double-to-float narrowing as getMaximumJourneySpeedMs, on the
     * VGDSettingJourneyValidationMinimumAccuracy key.
     */
    public static float getLocationAccuracy(Context context) {
        return (float) SdkSettingUtil.getDoubleSetting(context, SdkSetting.VGDSettingJourneyValidationMinimumAccuracy);
    }

    public static boolean getUseBatteryMonitoring(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingsRecordingBatteryMonitorEnabled);
    }

    public static int getBatteryMonitoringThreshold(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.VGDSettingsRecordingBatteryMonitorThreshold);
    }

    public static boolean getADNAEnabled(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.ADNA_ENABLED);
    }

    public static long getADNAJourneyDelayHours(Context context) {
        return SdkSettingUtil.getLongSetting(context, SdkSetting.ADNA_DELAY);
    }

    public static int getADNANotificationHour(Context context) {
        return SdkSettingUtil.getIntegerSetting(context, SdkSetting.ADNA_NOTIFICATION_HOUR);
    }

    public static boolean getDoNotDeleteServerInvalidatedJourneys(Context context) {
        return SdkSettingUtil.getBooleanSetting(context, SdkSetting.DO_NOT_DELETE_SERVER_INVALIDATED_JOURNEYS);
    }

    /**
     * Returns the boxed Long type, paired with setBadgeDefinitionTimestamp, which takes a
     * primitive long for the same key.
     */
    public static Long getBadgeDefinitionTimestamp(Context context) {
        return SdkSettingUtil.getLongSetting(context, SdkSetting.BADGE_DEFINITION_TIMESTAMP);
    }

    /**
     * Setters write through the same SdkSetting keys the getters read; booleans go through
     * setBooleanSetting, so their stored form is chosen by SdkSettingUtil.
     */
    public static void setAppVerificationEnabled(Context context, boolean value) {
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.USE_APP_VERIFICATION, value);
    }

    public static void setAuthenticationURL(Context context, String value) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.AUTH_URL, value);
    }

    public static void setLogHttpConversationEnabled(Context context, boolean value) {
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.USE_HTTP_LOGGING, value);
    }

    public static void setLoggingLevel(Context context, int value) {
        SdkSettingUtil.setIntegerSetting(context, SdkSetting.VGDSettingsDebugLogLevel, value);
    }

    public static void setServiceBaseUrl(Context context, String value) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.BASE_SERVICE_URL, value);
    }

    public static void setOAuthMigrationState(Context context, int value) {
        SdkSettingUtil.setIntegerSetting(context, SdkSetting.OAUTH2_MIGRATED, value);
    }

    /**
     * This class offers setters only for FIRST_RUN, DASHBOARD_URL, DASHBOARD_AUTH_URL,
     * ENVIRONMENT_NAME, HAS_FAILED_JOURNEYS and CLIENT_SHOULD_REFRESH_AFTER_JOURNEY, with no
     * matching getters here.
     */
    public static void setIsFirstRun(Context context, boolean value) {
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.FIRST_RUN, value);
    }

    public static void setOpenDashboardURL(Context context, String value) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.DASHBOARD_URL, value);
    }

    public static void setDashboardAuthenticationURL(Context context, String value) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.DASHBOARD_AUTH_URL, value);
    }

    public static void setEnvironmentName(Context context, String value) {
        SdkSettingUtil.setStringSetting(context, SdkSetting.ENVIRONMENT_NAME, value);
    }

    public static void setAutostartSnoozeTime(Context context, long value) {
        SdkSettingUtil.setLongSetting(context, SdkSetting.AUTOSTART_SNOOZE_AWAKEN_TIME, value);
    }

    public static void setHasFailedJourneys(Context context, boolean value) {
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.HAS_FAILED_JOURNEYS, value);
    }

    public static void setClientShouldRefreshAfterJourney(Context context, boolean value) {
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.CLIENT_SHOULD_REFRESH_AFTER_JOURNEY, value);
    }

    public static void setBadgeDefinitionTimestamp(Context context, long value) {
        SdkSettingUtil.setLongSetting(context, SdkSetting.BADGE_DEFINITION_TIMESTAMP, value);
    }

    /**
     * Recording is disabled when journey collection is switched off, by the server ("collecttrips")
     * or by the app's trip collection configuration.
     */
    public static boolean getRecordingDisabled(Context context) {
        // A stored true (collection on) returns false, and a stored false returns true.
        return !SdkSettingUtil.getBooleanSetting(context, SdkSetting.VGDSettingJourneyCollectionEnabled);
    }

    /**
     * @return a logger for the HTTP conversation, or null when HTTP logging is off.
     */
    public static HTTPLogger getHttpLogger(Context context) {
        // A new HTTPLogger is made on each call; the null returned when logging is off is passed
        // on as is, for example to HTTPLogger.logResult in ServiceUpdateSettings.
        if (getLogHttpConversationEnabled(context)) {
            return new HTTPLogger(context);
        }
        return null;
    }

    /**
     * @return the service class that records journeys, named by RECORD_JOURNEY_IMPLEMENTATION.
     */
    public static Class<?> getJourneyRecordServiceDependency(Context context) {
        // The setting must hold a fully qualified class name; Class.forName with a null name
        // throws NullPointerException, which is not caught here.
        String className = SdkSettingUtil.getStringSetting(context, SdkSetting.RECORD_JOURNEY_IMPLEMENTATION);
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown unchecked, so callers need no
            // try/catch, but a bad name fails at run time with the name in the message.
            throw new IllegalStateException("Journey recording service not found: " + className, e);
        }
    }

    /**
     * @return every setting's stored value, keyed by the name it is stored under.
     */
    public static Map<String, String> toMap(Context context) {
        // One entry per SdkSetting constant, each value read as a string whatever its type;
        // settings sharing a column name would leave only the last one read.
        Map<String, String> map = new HashMap<>(0);
        for (SdkSetting setting : SdkSetting.values()) {
            map.put(setting.getColumnName(), SdkSettingUtil.getStringSetting(context, setting));
        }
        return map;
    }
}
