package com.rallevio.risk.mobile.telematics.vanguardshared.settings;

import android.content.ContentValues;
import android.content.Context;

/**
 * SDK settings that can be set by the used SDK Flavor.
 * 
 */

public interface IFlavorInitialSettings {

    /**
     * A method to set {@link com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting}
     * values.
     * 
     * @param context - Caller's context
     * @param fileSettings - Settings values
     * @param initialSettings - Initial Default Settings
     */
    void set(Context context, SettingsValues fileSettings, final ContentValues initialSettings);
}
