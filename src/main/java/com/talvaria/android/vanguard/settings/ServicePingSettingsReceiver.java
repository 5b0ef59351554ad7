package com.talvaria.android.vanguard.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvaria.android.wunelliutilities.ExternalLogger;

/**
 * Target of the settings ping alarm armed by ServicePingSettings: sends the ping, and the service
 * arms the next alarm once it has run.
 */
public class ServicePingSettingsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged before sending, so each alarm firing shows in the external log even if sending
        // throws.
        ExternalLogger.d(context, "ServicePingSettingsReceiver", "Settings ping alarm");

        ServicePingSettings.sendSettings(context);
    }
}
