package com.rallevio.risk.telematics.vanguard.sdk.settings;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SettingsValues;

/**
 * Applies the SDK's default settings. It runs before every settings update, so a default is only
 * written where the stored value still equals the setting's own default: values set by the app or
 * the server are kept.
 */
public class VGSdkDefaultSettings {

    /**
     * @param defaultSettings defaults to apply, or null for none.
     */
    public static void set(Context context, SettingsValues defaultSettings) {
        if (defaultSettings != null) {
            // Suppose a setting's own default is 60. A default of 120 is written only while 60 is
            // stored; a value of 30 set by the server is kept.
            SdkSettingUtil.updateIfEqualsToDefault(context, defaultSettings);
        }

        // The flag is set even when no defaults were given.
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.INITIALIZED_CLIENT_SETTINGS, true);
    }
}
