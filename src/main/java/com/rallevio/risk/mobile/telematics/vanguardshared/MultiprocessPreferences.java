package com.rallevio.risk.mobile.telematics.vanguardshared;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingsPreferences;

/**
 * Preferences that every process sees alike: they are stored through the settings content
 * provider by SdkSettingsPreferences.
 */
public class MultiprocessPreferences {

    /**
     * Each call builds a new SdkSettingsPreferences rather than returning a cached instance.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return new SdkSettingsPreferences(context);
    }
}
