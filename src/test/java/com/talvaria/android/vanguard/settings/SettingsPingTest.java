/*
 * Checks the settings-ping path from end to end: the backend holds a ping interval, the app
 * fetches it after login, arms an alarm for ServicePingSettingsReceiver, and the receiver's ping
 * reaches the server's event store. The Start harness plays scripted bridge commands and waits
 * against the server's URL.
 */
package com.talvaria.android.vanguard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import backend.BackendServer;
import com.rallevio.risk.mobile.telematics.driver.Start;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class SettingsPingTest {

    /**
     * The server's new ping interval comes with the settings update after login; its broadcast
     * arms the ping alarm for that interval, and when it fires the receiver's ping is answered 204.
     */
    @Test
    public void serverIntervalIsFetchedAppliedAndPingedOnItsAlarm() throws Exception {
        // The server is local to this test, and the finally block stops it even when an assertion
        // fails.
        BackendServer server = BackendServer.start(0);
        try {
            // A null first argument stores the value without tying it to one device or user; the
            // app should pick it up after login.
            server.putSetting(null, "sendsettingspingintervalsecs", "600");
            Context app = RuntimeEnvironment.getApplication();
            Start start = new Start();
            // The {url} placeholder in the command is filled with the server URL that run
            // receives.
            start.run(Arrays.asList(
                    "ReactNativeVanguardSdk logout", // whoever an earlier test left logged in
                    "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                    "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                    "wait 1"), server.getUrl()); // a ping waits 30 s for the network fix that never comes here
            // 600 seconds from the server replaces whatever interval the settings held before.
            assertEquals(600, SdkSettingUtil.getLongSetting(app, SdkSetting.VGDSettingsSendSettingsPingIntervalSecs));
            long pingAlarm = Long.MAX_VALUE;
            // Alarms without a PendingIntent are skipped; of the ping alarms, the earliest trigger
            // time is kept.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ServicePingSettingsReceiver.class.getName())) {
                    pingAlarm = Math.min(pingAlarm, alarm.getTriggerAtMs());
                }
            }
            // The alarm must fire within 600000 ms of the current elapsed time, which is the
            // interval armed.
            assertTrue(pingAlarm + " " + SystemClock.elapsedRealtime(), pingAlarm <= SystemClock.elapsedRealtime() + 600000);

            // Counting the stored pings first means pings sent during login do not count toward
            // the check.
            int pings = server.getStored("devices/current/events/settingsping").size();
            // Waiting 601 seconds passes the alarm; the extra second lets the ping request finish.
            start.run(Arrays.asList("wait 601", "wait 1"), server.getUrl());
            assertTrue(server.getStored("devices/current/events/settingsping").size() > pings);
        } finally {
            server.stop();
        }
    }
}
