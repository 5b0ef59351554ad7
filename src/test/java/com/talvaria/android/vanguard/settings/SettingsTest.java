/*
 * Robolectric tests for the settings layer. The first test checks that values written through
 * SettingsUtils and SdkSettingUtil read back the same way, and that user-scoped settings are kept
 * apart. The second feeds ServiceUpdateSettings a server answer and checks four things: named keys
 * are applied, an unknown key causes no failure, settings the answer leaves out keep their value,
 * and a local broadcast is sent. Both tests run after setUp gives the device a fixed ANDROID_ID.
 */
package com.talvaria.android.vanguard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.model.configurations.VGDConfigurationTripCollectionEnabled;
import com.talvaria.android.vanguard.journeys.ServiceRecordJourney;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Fixes ANDROID_ID before each test, so any code that reads it sees the same value on
        // every run.
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void settingsUtilsRulesJobsRestOn() {
        // Switching trip collection off through the SDK configuration object must show in both
        // layers: SettingsUtils reports recording as disabled, and the shared SDK setting holds
        // the string "0".
        new VGDConfigurationTripCollectionEnabled(context).setValue(false);
        assertTrue(SettingsUtils.getRecordingDisabled(context));
        assertEquals("0", SdkSettingUtil.getStringSetting(context, SdkSetting.VGDSettingJourneyCollectionEnabled));

        // The HTTP logger exists only while HTTP conversation logging is switched on.
        SettingsUtils.setLogHttpConversationEnabled(context, false);
        assertNull(SettingsUtils.getHttpLogger(context));
        SettingsUtils.setLogHttpConversationEnabled(context, true);
        assertNotNull(SettingsUtils.getHttpLogger(context));

        assertEquals(ServiceRecordJourney.class, SettingsUtils.getJourneyRecordServiceDependency(context));
        // 1234567890123 is above Integer.MAX_VALUE (2147483647), so this round trip shows the
        // snooze time is kept as a long. toMap returns it as a decimal string.
        SettingsUtils.setAutostartSnoozeTime(context, 1234567890123L);
        assertEquals(1234567890123L, SettingsUtils.getAutostartSnoozeTime(context));
        assertEquals("1234567890123", SettingsUtils.toMap(context).get("AUTOSTART_SNOOZE_AWAKEN_TIME"));

        // a setting stored for one user is not read back for another
        SdkSettingUtil.setStringSetting(context, 1, SdkSetting.APP_NAME, "Fleet");
        assertEquals("Fleet", SdkSettingUtil.getStringSetting(context, 1, SdkSetting.APP_NAME));
        // User 2 never stored APP_NAME, so the read falls back to the setting's default rather
        // than user 1's "Fleet".
        assertEquals(SdkSetting.APP_NAME.getDefaultValue(), SdkSettingUtil.getStringSetting(context, 2, SdkSetting.APP_NAME));
    }

    @Test
    public void serverAnswerIsAppliedAndAnnounced() throws Exception {
        // A one-element array lets the anonymous receiver record the call, because it can only
        // capture effectively final locals.
        final boolean[] announced = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                announced[0] = true;
            }
        }, new IntentFilter("com.talvaria.android.vanguard.settings_updated"));
        // Switched on before the update so the later assertion can show that the server answer,
        // which does not name this setting, leaves it alone.
        SettingsUtils.setLogHttpConversationEnabled(context, true);

        // "collecttrips":1 must turn recording on. "nosuchsetting" must be skipped without an
        // exception aborting the rest of the answer.
        ServiceUpdateSettings.updateSettings(context, new JSONObject(
                "{\"collecttrips\":1,\"minjourneyduration\":90,\"autostartminspeed\":6.5,\"USE_AUTOSTART\":false,"
                        + "\"timestamp\":\"2024-05-01T08:30:00.000\",\"nosuchsetting\":1}"));
        // LocalBroadcastManager delivers through a main-looper handler, so the queue is run here
        // before the receiver's flag is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SettingsUtils.getRecordingDisabled(context));
        assertEquals(90, SettingsUtils.getMinimumJourneyTimeSeconds(context));
        // A delta of 0.0 demands that 6.5 is stored and read back exactly.
        assertEquals(6.5, SettingsUtils.getAutostartSpeedMS(context), 0.0);
        assertFalse(SettingsUtils.getUseAutostart(context));
        assertEquals("2024-05-01T08:30:00.000", SdkSettingUtil.getStringSetting(context, SdkSetting.SETTINGS_SYNC_TIMESTAMP));
        // what the server does not name keeps the value the app set
        assertTrue(SettingsUtils.getLogHttpConversationEnabled(context));
        assertTrue(announced[0]);
    }
}
