package com.talvaria.android.vanguard.journeys.watchers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.journeys.VanguardPhoneStateListener;
import com.talvaria.android.vanguard.metrics.LNTMetricType;
import com.talvaria.android.vanguard.metrics.MetricsUtils;
import com.talvaria.android.vanguard.permissions.permissons.dangerous.PhonePermission;

/**
 * Watches the phone's call state for the length of one journey: each change seen at a check is
 * recorded as a call state metric, and the call counts are saved against the journey on stop.
 */
public class WatcherManager {

    private final MetricsUtils metricsUtils;
    private final long journeyId;
    private final TelephonyManager telephonyManager;
    /**
     * Stays null when monitoring was not started, and check and stop then do nothing.
     */
    private VanguardPhoneStateListener phoneStateListener;
    /**
     * It starts at 0, TelephonyManager.CALL_STATE_IDLE, so being idle at the start records no
     * metric.
     */
    private int lastCallState;

    public WatcherManager(Context context, MetricsUtils metricsUtils, long journeyId) {
        this.metricsUtils = metricsUtils;
        this.journeyId = journeyId;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Call monitoring needs the setting, a telephony service and the phone state permission.
        if (telephonyManager != null && SdkSettingUtil.getBooleanSetting(context, SdkSetting.USE_CALL_MONITORING)
                && new PhonePermission(context).hasPermission()) {
            phoneStateListener = new VanguardPhoneStateListener(context);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void check() {
        if (phoneStateListener != null) {
            int callState = phoneStateListener.getCurrentCallState();
            // Only changes are recorded; repeated checks in the same state add nothing.
            if (callState != lastCallState) {
                lastCallState = callState;
                // The state is stored as text, e.g. "2" for CALL_STATE_OFFHOOK.
                metricsUtils.insertMetric(journeyId, LNTMetricType.CALL_STATE, String.valueOf(callState));
            }
        }
    }

    public void stop() {
        if (phoneStateListener != null) {
            // Unregistering, saving and then nulling the listener makes a second stop do nothing.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener.saveCalls(journeyId);
            phoneStateListener = null;
        }
    }
}
