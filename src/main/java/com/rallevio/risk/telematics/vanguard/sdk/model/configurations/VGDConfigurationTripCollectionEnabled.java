package com.rallevio.risk.telematics.vanguard.sdk.model.configurations;

import android.content.Context;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDConfiguration;

/**
 * Turns the collection of journeys on or off; recording checks this setting before it starts.
 */
public class VGDConfigurationTripCollectionEnabled extends VGDConfiguration {

    public VGDConfigurationTripCollectionEnabled(Context context) {
        // Reads and writes go through the setting passed here, so this configuration and the
        // setting share one stored value.
        super(context, SdkSetting.VGDSettingJourneyCollectionEnabled);
    }
}
