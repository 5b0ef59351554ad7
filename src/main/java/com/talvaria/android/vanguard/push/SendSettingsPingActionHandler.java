/*
 * Handles the settings-ping push by logging the event and calling
 * ServicePingSettings.sendSettings; the payload contents play no part.
 */
package com.talvaria.android.vanguard.push;

import android.content.Context;

import com.talvaria.android.vanguard.settings.ServicePingSettings;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.Map;

public class SendSettingsPingActionHandler implements ActionHandler {
    public SendSettingsPingActionHandler() {
    }

    @Override
    public void handleAction(Context context, Map<String, String> data) {
        ExternalLogger.i(context, "SendSettingsPingActionHandler handles it");

        ServicePingSettings.sendSettings(context);
    }
}
