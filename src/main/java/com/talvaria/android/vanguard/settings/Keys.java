/*
 * Resolves the setting key strings from string resources once, at construction, and keeps each one
 * in a field and in one array in field order.
 */
package com.talvaria.android.vanguard.settings;

import android.content.Context;
import android.content.res.Resources;

import com.talvaria.android.vanguard.R;

public class Keys {

    final String dataUseMobileDataKey;
    final String dataWifiOnlyUploadKey;
    final String autostartUseKey;
    final String autostartDontStartOnWifiKey;
    final String autostartBluetoothKey;
    final String autostartDeviceKey;
    final String unitsKey;
    final String sendLogsKey;
    final String deleteLogsKey;
    final String versionKey;
    final String currentUserKey;
    /**
     * The PREF_ fields are public and readable outside the package. The other keys are
     * package-private, so only code in the settings package can read them.
     */
    public final String PREF_TELEMATICS_DEVICE_CONNECT;
    public final String PREF_TELEMATICS_DEVICE_DETAILS;
    final String logoutKey;
    public final String PREF_EULA;
    public final String PREF_PRIVACY;
    public final String PREF_ACKNOWLEDGMENTS;

    private final String[] allKeys;

    /**
     * The constructor is package-private. Each key is looked up in the Resources of the given
     * context when the object is built, so a Keys object needs a context whose resources are
     * available.
     */
    Keys(Context context) {
        Resources res = context.getResources();
        dataUseMobileDataKey = res.getString(R.string.setting_data_use_mobile_data);
        dataWifiOnlyUploadKey = res.getString(R.string.setting_data_wifi_only_upload);
        autostartUseKey = res.getString(R.string.setting_autostart_use_autostart);
        autostartDontStartOnWifiKey = res.getString(R.string.setting_autostart_dont_start_on_wifi);
        autostartBluetoothKey = res.getString(R.string.setting_autostart_use_bluetooth);
        autostartDeviceKey = res.getString(R.string.setting_autostart_device);
        unitsKey = res.getString(R.string.setting_general_units);
        sendLogsKey = res.getString(R.string.setting_general_send_logs);
        deleteLogsKey = res.getString(R.string.setting_general_delete_logs);
        versionKey = res.getString(R.string.setting_version);
        currentUserKey = res.getString(R.string.setting_current_user);
        PREF_TELEMATICS_DEVICE_CONNECT = res.getString(R.string.setting_telematics_device_connect);
        PREF_TELEMATICS_DEVICE_DETAILS = res.getString(R.string.setting_telematics_device_details);
        logoutKey = res.getString(R.string.setting_general_logout);
        PREF_EULA = res.getString(R.string.setting_about_eula);
        PREF_PRIVACY = res.getString(R.string.setting_about_privacy);
        PREF_ACKNOWLEDGMENTS = res.getString(R.string.setting_about_acknowledgments);

        // The array holds all 17 keys in field order. A new key must be added both as a field and
        // here, or getAllKeys will not return it.
        allKeys = new String[]{
                dataUseMobileDataKey,
                dataWifiOnlyUploadKey,
                autostartUseKey,
                autostartDontStartOnWifiKey,
                autostartBluetoothKey,
                autostartDeviceKey,
                unitsKey,
                sendLogsKey,
                deleteLogsKey,
                versionKey,
                currentUserKey,
                PREF_TELEMATICS_DEVICE_CONNECT,
                PREF_TELEMATICS_DEVICE_DETAILS,
                logoutKey,
                PREF_EULA,
                PREF_PRIVACY,
                PREF_ACKNOWLEDGMENTS
        };
    }

    /**
     * Returns the internal array itself rather than a copy, so a caller that changes an element
     * changes it for every later caller too.
     */
    public String[] getAllKeys() {
        return allKeys;
    }

}
