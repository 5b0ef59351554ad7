/*
 * Tests that the SDK's notifications are posted with the expected text and that tapping or acting
 * on them reaches JS or the backend. Notifications are found by id among the NotificationManager's
 * active ones, and tap() follows one's content intent into its activity. Scripts run through Start
 * against a per-test backend; timed work is moved on with scripted waits, WorkManager's test
 * driver or repeated settle calls.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.Vanguard;
import com.rallevio.risk.telematics.vanguard.sdk.VanguardService;
import com.talvaria.android.vanguard.alarm.AskLoginAlarmReceiver;
import com.talvaria.android.vanguard.alarm.VanguardAlarmManager;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class NotificationsTest {

    /**
     * INIT keeps the {url} placeholder; where it is played outside run, the backend URL is filled
     * in by hand.
     */
    private static final String INIT = "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}";
    private static final String LOGIN = "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"";

    private BackendServer server;
    private Application app;
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Start whose printed
     * starts empty.
     */
    private final Start start = new Start();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Notification posted(int id) {
        // The first active notification with this id, or null; tags are not compared.
        for (StatusBarNotification s : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (s.getId() == id) return s.getNotification();
        }
        return null;
    }

    private String text(int id) {
        Notification n = posted(id);
        // Title and text joined by " | ", or null when nothing with that id is shown, so tests can
        // compare whole strings.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Taps the notification: starts the activity its content intent names. */
    private void tap(int id) throws Exception {
        // The content intent must name its activity explicitly, since its component's class name
        // is what gets loaded and launched; setup() takes the activity through create, start and
        // resume.
        Intent intent = shadowOf(posted(id).contentIntent).getSavedIntent();
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Battery optimisation on, then a permission taken away: both notifications open the permissions screen in JS. */
    @Test
    public void permissionAndBatteryNotificationsRouteToJs() throws Exception {
        start.run(Arrays.asList(INIT, LOGIN, "ReactNativeVanguardSdk startLocationServices"), server.getUrl());
        // Taps 30586, then, after fine location is denied and the service notification refreshed,
        // taps that one; each tap must print one permissionsHome event, two in all.
        tap(30586);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        VanguardService.updateNotification(app);
        start.settle(null);
        // The service notification's id comes from settings rather than a fixed number.
        tap(SdkSettingUtil.getIntegerSetting(app, SdkSetting.VANGUARD_SERVICE_ID));
        assertEquals(2, Collections.frequency(start.printed, "event permissionsHome null"));
    }

    /** Shown at start while nobody is logged in, again when its alarm fires, and cleared by the login. */
    @Test
    public void askLoginReminderRepeatsUntilLogin() throws Exception {
        start.run(Arrays.asList("ReactNativeVanguardSdk logout"), server.getUrl());
        SdkSettingUtil.setBooleanSetting(app, SdkSetting.VGDSettingScheduledLoginNotificationsEnabled, true);
        // A 60000 ms interval, and a last-shown time of 0 so the reminder is due as soon as its
        // alarm is set up.
        SdkSettingUtil.setLongSetting(app, SdkSetting.VGDSettingsSecheduledLoginNotificationInterval, 60000);
        SdkSettingUtil.setLongSetting(app, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP, 0);
        AskLoginAlarmReceiver.setupAskLoginAlarm(app); // as the app's start does
        assertEquals("Driver: please log in | Log in to Driver so that your journeys are recorded.", text(70238472));
        long shown = SdkSettingUtil.getLongSetting(app, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP);

        List<NativeModule> js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules();
        // 61 s is past the 60 s interval, so the alarm must fire again and move the timestamp on.
        start.play(js, "wait 61");
        assertTrue(SdkSettingUtil.getLongSetting(app, SdkSetting.LAST_ASKLOGIN_ALARM_TIMESTAMP) > shown);
        // Initialize and login again, which must cancel the reminder.
        start.play(js, INIT.replace("{url}", server.getUrl()));
        start.play(js, LOGIN);
        assertEquals(null, posted(70238472));
    }

    /** The daily work of the journey validation alarm posts how many journeys wait for the driver's role. */
    @Test
    public void journeyValidationNotificationCountsJourneysAwaitingRole() throws Exception {
        start.run(Arrays.asList(INIT, LOGIN), server.getUrl());
        ContentValues journey = new ContentValues();
        // A journey is inserted straight through the provider, without recording, for the
        // validation work to count.
        journey.put("a", 1600000000000L);
        journey.put("j", 7);
        journey.put("k", 0);
        journey.put("z", -1);
        journey.put("ab", 0);
        journey.put("ac", 0);
        app.getContentResolver().insert(ProviderJourneys.getJourneyInsertNew(app), journey);

        // The test WorkManager is set up before the alarm enqueues its work, so the work lands
        // where the test driver can run it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        VanguardAlarmManager.SetJourneyValidationAlarm(app);
        // Constraints and initial delay are marked met for every work with the alarm's tag, so it
        // runs now instead of waiting.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("alarm_manager_journey_validation_alarm_tag").get()) {
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        }
        // Up to 50 settle rounds until notification 30552 appears; on failure the assertion
        // message shows its text, or null.
        for (int i = 0; i < 50 && posted(30552) == null; i++) {
            start.settle(null);
        }
        assertTrue(text(30552), text(30552).startsWith("Driver: journeys need attention | "));
    }

    /** Each push action the SDK handles does its part. */
    @Test
    public void pushActionsAreHandled() throws Exception {
        start.run(Arrays.asList(INIT, LOGIN), server.getUrl());
        // Pings already stored are counted first, so only the one the push adds is checked.
        int pings = server.getStored("devices/current/events/settingsping").size();
        push("sendSettingsPing");
        start.settle(null);
        start.settle(null); // the ping waits 30 s for a network fix that never comes here
        assertEquals(pings + 1, server.getStored("devices/current/events/settingsping").size());

        // titleLocKey and locKey name string resources; the notification shows their text.
        push("noTripsReceived", "titleLocKey", "general_error", "locKey", "no_internet_connection");
        assertEquals("Something went wrong. Please try again. | No internet connection", text(34969));
        push("tripsPendingConfirm", "titleLocKey", "app_name", "locKey", "no_devices");
        // tripsPendingConfirm and friendInvite both post id 30584, so the second replaces the
        // first and text reads the latest.
        assertEquals("Driver | No paired devices", text(30584));
        push("friendInvite", "titleLocKey", "app_name", "locKey", "no_valid_user");
        assertEquals("Driver | No valid user", text(30584));
    }

    private void push(String action, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        data.put("action", action);
        // Arguments are taken as key, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a later duplicate key, even "action", overwrites the
        // earlier value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Vanguard.handlePushNotification(app, data);
    }
}
