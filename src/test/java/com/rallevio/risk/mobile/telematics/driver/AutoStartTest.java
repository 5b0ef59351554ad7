/*
 * Robolectric tests of autostart. The first drives the app with a scripted Start run, boot
 * broadcasts, scripted waits and GPS lines, and after each step checks whether the geofence client
 * listens to LocationManager; the journey events and promise results JS saw are then read from
 * Start's printed lines, in order. The second arms the weekly autostart alarm and reads it back
 * from the shadow AlarmManager.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.talvaria.android.vanguard.activityrecognition.geofence.geofenceImpl.AmapGeofenceClientImpl;
import com.talvaria.android.vanguard.autostart.AutoStartReceiver;
import com.talvaria.android.vanguard.autostart.AutoStartTimerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class AutoStartTest {

    /**
     * The autostart receiver and service start the detectors once the conditions hold; moving fixes
     * from LocationManager (the activity recognition that needs no Google Play services) start a
     * journey; JS's snooze stops it and holds the detectors off until its alarm.
     */
    @Test
    public void movementStartsJourneyAndSnoozeHoldsAutostartOff() throws Exception {
        // The backend's URL is handed to the script so initialize and login reach it; the finally
        // block stops it even when an assertion fails.
        BackendServer server = BackendServer.start(0);
        Start start = new Start();
        try {
            start.run(Arrays.asList(
                    "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                    "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                    "ReactNativeVanguardSdk startLocationServices"), server.getUrl());
            Application app = RuntimeEnvironment.getApplication();
            List<NativeModule> js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules();
            // Bluetooth autostart is on by default and the device's Bluetooth is off
            assertFalse(detecting(app));

            SdkSettingUtil.setBooleanSetting(app, SdkSetting.USE_BLUETOOTH_AUTOSTART, false);
            SdkSettingUtil.setIntegerSetting(app, SdkSetting.ACTIVITY_RECOGNITION_TYPE, 0);
            // setClass makes the broadcast explicit, so it goes straight to AutoStartReceiver.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AutoStartReceiver.class));
            start.play(js, "wait 0");
            assertTrue(detecting(app));

            // A fix at 51.5, then six fixes one scripted second apart from 51.503 to 51.5035,
            // 0.0001 apart, with the third number 12 instead of 0; this movement must start the
            // journey that the final check expects.
            start.play(js, "gps 51.5 -0.1 0 5");
            for (int i = 0; i < 6; i++) {
                start.play(js, "wait 1");
                start.play(js, "gps " + (51.503 + i * 0.0001) + " -0.1 12 5");
            }
            start.play(js, "ReactNativeVanguardSdk isRecording");
            // The snooze is 60; after 2 s a fresh boot broadcast must still leave the detectors
            // off, and 70 more, 72 s in all, is past the 60, so they must be back.
            start.play(js, "ReactNativeVanguardSdk stopRecordingJourneyAutoStartTimeout 60");
            start.play(js, "wait 2");
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AutoStartReceiver.class));
            start.play(js, "wait 0");
            assertFalse(detecting(app));
            start.play(js, "wait 70");
            assertTrue(detecting(app));

            // Only journey event lines and isRecording answers are kept, in printed order, so
            // other output can change without breaking the check.
            assertEquals(Arrays.asList("event didStartWithType 2", "ReactNativeVanguardSdk.isRecording resolve true",
                    "event didStopWithType 1"),
                    start.printed.stream().filter(line -> line.startsWith("event did") || line.contains("isRecording resolve"))
                            .collect(java.util.stream.Collectors.toList()));
        } finally {
            server.stop();
        }
    }

    /** Today's autostart window has closed and no other day is set: its alarm is a week ahead. */
    @Test
    public void closedWindowOfTodayIsArmedAWeekAhead() {
        Application app = RuntimeEnvironment.getApplication();
        AutoStartTimerUtils timer = new AutoStartTimerUtils();
        Calendar expected = Calendar.getInstance();
        int day = expected.get(Calendar.DAY_OF_WEEK);
        // Only today's weekday is true, so only today is set; the expected alarm at midnight seven
        // days on is built on the window given by the trailing four numbers.
        timer.insertAutostartTime(app, timer.calculateBitwise(day == Calendar.MONDAY, day == Calendar.TUESDAY,
                day == Calendar.WEDNESDAY, day == Calendar.THURSDAY, day == Calendar.FRIDAY,
                day == Calendar.SATURDAY, day == Calendar.SUNDAY), 0, 0, 0, 1);

        timer.setAutoStartAlarm(app);

        // The milliseconds are left as now, which is why the comparison below works in whole
        // seconds.
        expected.add(Calendar.DATE, 7);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        // The autostart alarm is picked out by its PendingIntent's request code; if none has it,
        // the test fails with an AssertionError.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() == 424242)
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
    }

    /** The activity recognition's geofence listens to LocationManager. */
    private static boolean detecting(Context context) {
        // A prefix match on the class name also counts nested and anonymous listener classes of
        // AmapGeofenceClientImpl, whose names add a $ suffix.
        for (LocationListener listener : shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
            if (listener.getClass().getName().startsWith(AmapGeofenceClientImpl.class.getName())) return true;
        }
        return false;
    }
}
